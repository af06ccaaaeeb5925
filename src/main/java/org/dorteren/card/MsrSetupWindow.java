/*
 * Modal setup dialog for the card reader: the serial port, low-co or hi-co coercivity, and which
 * track holds the Dragoncode. Each time it is shown, it relists the serial ports and loads its
 * choices from the Msr fields portName, coercivity and location. OK and Cancel record a return
 * status and hide the dialog, so a blocked modal caller resumes and can read the getters. Track 1
 * maps to the first location entry and any other track to the second.
 */
package org.dorteren.card;

import gnu.io.CommPortIdentifier;

import java.awt.Frame;
import java.awt.GridLayout;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
* Card reader setup box: serial port, coercivity and where the Dragoncode is stored.
*/
public class MsrSetupWindow extends JDialog
	{
	private final Msr msr;					// Reader whose settings are shown.
	/**
	 * Reset on every showing, so closing with the title bar after an earlier OK still reports 0.
	 */
	private int returnStatus = 0;			// 1 after OK, 0 after Cancel or closing.

	private JComboBox<String> portBox = new JComboBox<String>();
	/**
	 * The index order is the coercivity value itself, 0 for low-co and 1 for hi-co, in both
	 * directions.
	 */
	private JComboBox<String> coercivityBox = new JComboBox<String>(new String[] {"Low-co", "Hi-co"});
	/**
	 * Index 0 is track 1 and index 1 is track 3; setVisible and getDCLocation convert between
	 * them.
	 */
	private JComboBox<String> locationBox = new JComboBox<String>(new String[] {"Front (track 1)", "Back (track 3)"});

	/**
	* Creates the setup box.
	*
	* @param parent Parent Frame, to center the box.
	* @param modal True if the box blocks until closed.
	* @param msr Card reader whose settings are shown.
	*/
	public MsrSetupWindow(Frame parent, boolean modal, Msr msr)
		{
		super(parent, "Card reader setup", modal);
		this.msr = msr;

		JButton ok = new JButton("OK");
		JButton cancel = new JButton("Cancel");
		ok.addActionListener(e -> close(1));
		cancel.addActionListener(e -> close(0));

		// Four rows of two cells, filled left to right in add order. MsrTest relies on that order
		// to find the boxes and buttons.
		JPanel panel = new JPanel(new GridLayout(4, 2, 5, 5));
		panel.add(new JLabel("Serial port"));		panel.add(portBox);
		panel.add(new JLabel("Coercivity"));		panel.add(coercivityBox);
		panel.add(new JLabel("Dragoncode on"));		panel.add(locationBox);
		panel.add(ok);								panel.add(cancel);
		add(panel);
		}

	/**
	* Lists the serial ports and fills the fields from the reader before showing the box.
	*
	* @param visible True to show the box, false to hide it.
	*/
	@Override
	@SuppressWarnings("unchecked")
	public void setVisible(boolean visible)
		{
		if (visible)
			{
			returnStatus = 0;
			// Cleared first so that showing the dialog again does not list the ports twice.
			portBox.removeAllItems();
			Enumeration<CommPortIdentifier> ports = CommPortIdentifier.getPortIdentifiers();
			while (ports.hasMoreElements())
				{
				CommPortIdentifier portID = ports.nextElement();
				if (portID.getPortType() == CommPortIdentifier.PORT_SERIAL) portBox.addItem(portID.getName());
				}
			// A saved port that is not listed leaves the first listed port selected, because the
			// box is not editable.
			portBox.setSelectedItem(msr.portName);
			// The coercivity must be 0 or 1 to match an entry.
			coercivityBox.setSelectedIndex(msr.coercivity);
			// Any location other than 1 shows the back.
			locationBox.setSelectedIndex((msr.location == 1)? 0 : 1);
			// Packed after filling, so the box is wide enough for the port names.
			pack();
			setLocationRelativeTo(getParent());
			}
		super.setVisible(visible);
		}

	/**
	* Hides the box with the given return status.
	*/
	private void close(int status)
		{
		returnStatus = status;
		// Hiding goes through the override with false, which skips the refill.
		setVisible(false);
		}

	/**
	* Gets how the box was closed.
	*
	* @return 1 after OK, 0 after Cancel or closing the window.
	*/
	public int getReturnStatus()
		{
		return returnStatus;
		}

	/**
	* Gets the chosen serial port.
	*
	* @return Port name, "" if there is none.
	*/
	public String getPortID()
		{
		// The selection is null when no serial port was found.
		return (portBox.getSelectedItem() == null)? "" : (String) portBox.getSelectedItem();
		}

	/**
	* Gets the chosen coercivity.
	*
	* @return 0 for low-co, 1 for hi-co.
	*/
	public int getCoercivity()
		{
		return coercivityBox.getSelectedIndex();
		}

	/**
	* Gets the track holding the Dragoncode.
	*
	* @return 1 for the card front, 3 for the back.
	*/
	public int getDCLocation()
		{
		return (locationBox.getSelectedIndex() == 0)? 1 : 3;
		}
	}
