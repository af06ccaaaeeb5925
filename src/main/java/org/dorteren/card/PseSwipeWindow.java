/*
 * Small undecorated-content dialog that shows "Please swipe the card." centred on its parent.
 */
package org.dorteren.card;

import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JLabel;

/**
* Reminder window shown while the card reader waits for a card.
*/
public class PseSwipeWindow extends JDialog
	{
	/**
	* Creates the reminder window.
	*
	* @param parent Parent Frame, to center the window.
	* @param modal True if the window blocks until closed.
	*/
	public PseSwipeWindow(Frame parent, boolean modal)
		{
		super(parent, "Card reader", modal);
		add(new JLabel("Please swipe the card.", JLabel.CENTER));
		setSize(250, 100);
		// Centred after setSize, so the final 250×100 size is used.
		setLocationRelativeTo(parent);
		}
	}
