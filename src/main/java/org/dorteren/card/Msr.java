package org.dorteren.card;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.awt.Frame;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

/**
* Class to manage the card reader.<br>
* Saves coercivity and Dragoncode location in the program preferences.
*/
public class Msr
	{
	private Frame parent;					//Parent Frame, to center the boxes.
	private Preferences prefs;

	private SerialPort port;				//Port variables
	String portName;
	private boolean portOpen = false;
	private InputStream portInput;
	private OutputStream portOutput;

	private boolean flushData = true;		//Used by event listener to determine if input is to be flushed.

	private MsrSetupWindow setup;			//Msr setup box.
	private PseSwipeWindow swipe;			//Reminder window, swipe card.

	//Preferences
	int coercivity;
	int location;

	/**
  * Creates an Msr object and tries to open the card reader.
	*/
	public Msr()
		{
		setup = new MsrSetupWindow(null, true, this);
		swipe = new  PseSwipeWindow(null, false);
		initialize();
		}

	/**
	* Creates an Msr object and tries to open the card reader; dialogs
  * are shown relative to the parent frame.
	*
	* @param parent Parent Frame.
	*/
	public Msr(Frame parent)
		{
		setup = new MsrSetupWindow(parent, true, this);
		swipe = new  PseSwipeWindow(parent, false);

		this.parent = parent;

		initialize();
		}

	/**
	* Starts needed variables and opens the card reader.
	*/
	private synchronized void initialize()
		{
		prefs = Preferences.userRoot().node("");

		portName = prefs.get("port", "");
		coercivity = prefs.getInt("coercivity", 0);
		location = prefs.getInt("Dragoncode location", 3);

		this.openMsr();
		}

	/**
	* Opens the card reader and checks that it is an MSR. Sets coercivity too.
	*
	* @return True if MSR is ready, false otherwise.
	*/
	private boolean openMsr()
		{
		portOpen = this.openPort();

		// Short pause after opening the port.
		try { Thread.sleep(100); } catch (InterruptedException e) { }
		
		if (portOpen == false) return false;
		// If it won't identify it means we found a non-msr serial port.
		if (this.identify() == false) { port.close(); portOpen = false; return false; }

		//If it is open, send the coercivity setting.
		try
			{
			if (coercivity == 0) portOutput.write("\033y".getBytes());
			else portOutput.write("\033x".getBytes());
			}
		catch (Exception e) { }

		//If it all works well, return true.
		return true;
		}

	/**
	* Close card reader if openned.
	*/
	public void close()
		{
		if (portOpen) { port.close(); portOpen = false; }
		}

	/**
	* Identifies card reader being sure it is an MSR.
	*/
	private synchronized boolean identify()
		{
		byte[] data = new byte[5];
		int n;

		try
			{
			flushData = false;
			portOutput.write("\033e".getBytes());
			wait(1000);

			if (portInput.available() > 0)
				{
				n = portInput.read(data);
				if (n == 1)
					{
					// The answer may be split between a couple of reads.
					if (data[0] != 27) { flushData = true; return false; }
					wait(5000);
					if ((portInput.available() > 0) && (portInput.read() == 'y')) { flushData = true; return true; }
					}
				else if (n == 2)
					{
					if ((data[0] == 27) && (data[1] == 'y')) { flushData = true; return true; }
					}
				}

			flushData = true;
			return false;
			}
		catch (Exception e) { return false; }
		}


	/**
	* Configures the reader: sets coercivity, if dragoncode is stored in the card
	* front or the back, and port to use.
	*/
	public void configure()
		{
		setup.setVisible(true);


		if (setup.getReturnStatus() == 1)
			{
			location = setup.getDCLocation();
			coercivity = setup.getCoercivity();

			//If port was changed in settings, reset the port.
			if (!setup.getPortID().equals(portName))
				{
				if (portOpen) this.close();
				portName = setup.getPortID();
				this.openMsr();
				}
			else if (portOpen)
				{
				try
					{
					if (coercivity == 0) portOutput.write("\033y".getBytes());
					else portOutput.write("\033x".getBytes());
					}
				catch (Exception e) { }
				}

			//Finally, save preferences.
			prefs.putInt("coercivity", coercivity);
			prefs.putInt("Dragoncode location", location);
			prefs.put("port", portName);
			}
		}

	/**
	* Opens the serial port with the configured name.
	*
	* @return True if successfull, false if failed.
	*/
	@SuppressWarnings("unchecked")
	private boolean openPort()
		{
		if (portOpen) return false;

		try
			{
			Enumeration<CommPortIdentifier> ports = CommPortIdentifier.getPortIdentifiers();
			CommPortIdentifier portID;			// Will contain port identifier.

			while (ports.hasMoreElements())		// Loop through ports while not found.
				{
				portID = ports.nextElement();
				if (portID.getName().equals(portName))	// Only do anything when the name matches.
					{
					port = (SerialPort) portID.open("Dragoncode", 500);		// Get a true port object
					portInput = port.getInputStream();			// Get input stream...
					portOutput = port.getOutputStream();		// ...and output stream
					port.addEventListener(new  serialPortEventListener());
					port.notifyOnDataAvailable(true);
					port.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
					port.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
					portOpen = true;
					return true;
					}
				}												// end of while
			}														// end of try
			catch (Exception e)
				{
				if (port != null) port.close();
				return false;
				}

		return false;
		}

	/**
	* Returns true if port is open, false overwise.
	*/
	public boolean isOpen()
		{
		return portOpen;
		}

	/**
	* Waits for a card to be swiped and reads its contents. Uses MSR.
	*
	* @return String with card contents or null if operation was cancelled or failed.
  * @throws IOException If the port is closed.
	*/
	public synchronized String read() throws IOException
		{
		if (portOpen == false) throw new IOException("Port not open");

		do {
			String result = new String();	// string for data storage
			byte[] data = new byte[512];	// read buffer
			int n;							// number of data read

			swipe.setVisible(true);			// enable and show the swipe card window
			flushData = false;				// while we wait, events wake us up instead of flushing

			try
				{	// wait and read section
				portOutput.write("\033r".getBytes());
				while (true)
					{
					wait();
					n = portInput.read(data);
					result += new String(data, 0, n);
					try { if (result.substring(result.length()-4, result.length()-1).equals("?\034\033")) break; }
						catch (StringIndexOutOfBoundsException e) { }
					}
				}	// end read section
				catch (Exception e) {  swipe.setVisible(false); flushData = true; return null; }

			// After reading the card input may need to be flushed.
			swipe.setVisible(false);
			flushData = true;

			// If read worked, return
			if (result.endsWith("\0330"))
				{
				Toolkit.getDefaultToolkit().beep();
				return result.replaceAll(".*\033" + (char) location + "[%;]?([^?\033]*).*", "$1");
				}
			}	while (JOptionPane.showConfirmDialog(parent, "Error reading card.\nTry again?", "Read", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION);

		return null;
		}

	/**
	* Writes data contained in the byte array in the magnetic strip.
	*
	* @param code Byte array with the code to write.
	* @throws IOException If the port is closed.
	*/
	public synchronized void write(byte[] code) throws IOException
		{
		if (portOpen == false) throw new IOException("Port not open.");

		String command;		//Data string sent to MSR.
		String response;	//MSR reply.
		byte[] data;		//Byte buffer holding characters read.
		int n;				//Number of characters read

		while (true)		//Repeats while the user asks to retry after a write error.
			{
			swipe.setVisible(true);	//Show swipe card window
			// Assemble command string
			command = "\033w\033s\033" + (char) location;
			if (location == 1) command += new BigInteger(code).toString(16).toUpperCase();
			else command += new BigInteger(code).toString();
			command += "?\034";

			flushData = false;

			try
				{
				response = new String();
				data = new byte[5];

				portOutput.write(command.getBytes());	// Send data in the command

				do {
					wait();
					n = portInput.read(data);
					response += new String(data, 0, n);
					} while (response.length() < 2);	// Until a full response is received.

				flushData = true;
				swipe.setVisible(false);

				//Check response. If failed, ask whether to write again.
				if (response.startsWith("\0330")) break;	//If OK break from while loop and return from write.
				else if (JOptionPane.showConfirmDialog(parent, "Write error.\nTry again?", "Write", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) break;
				}
			catch (Exception e)
				{
				flushData = true;
				swipe.setVisible(false);
				JOptionPane.showMessageDialog(parent, "Communication error!", "Write", JOptionPane.ERROR_MESSAGE);
				break;
				}
			} // end of while
		} // end of function

	/**
	* Serial port event listener.
	*/
	private  class  serialPortEventListener implements SerialPortEventListener
		{
		/**
		* Serial port event: flushes input or wakes up read-write methods.
		*/
		public  void serialEvent(SerialPortEvent e)
			{
			synchronized (Msr.this)
				{
				if (flushData)
					try
						{
						int n = portInput.available();
						portInput.skip(n);
						}
					catch (IOException f) {}
				else Msr.this.notify();
				}
			}		// end of serialEvent
		}			// end of class serialPortEventListener

}
