/*
 * Tests Msr against the Python script stubs/msr206.py, which serves the reader on the port named
 * by the gnu.io.rxtx.SerialPorts property and keeps the card in target/card.txt. One script
 * process serves all tests. Each test first saves the user preferences that Msr loads when it is
 * constructed. Tests that open dialogs run the blocking Msr call on a separate thread, poll until
 * the window is showing, and drive it on the event queue.
 */
package org.dorteren.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComboBox;

import org.dorteren.dragoncode.Codec;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
* Tests the card reader through the stand-in MSR206 of stubs/, on the port the build names.
*/
public class MsrTest
	{
	/**
	 * The same string is the port name saved for Msr and the device file path waited for at
	 * start-up.
	 */
	private static final String PORT = System.getProperty("gnu.io.rxtx.SerialPorts");
	private static final Preferences prefs = Preferences.userRoot();
	private static Process reader;

	/**
	* Starts the stand-in reader with a blank card.
	*/
	@BeforeClass
	public static void startReader() throws Exception
		{
		File card = new File("target/card.txt");
		// Deleted so that every run starts with a blank card.
		card.delete();
		reader = new ProcessBuilder("python3", "stubs/msr206.py", PORT, card.getPath()).inheritIO().start();
		// Polls up to 50 × 100 ms = 5 s for the device to appear, then continues either way.
		for (int n = 0; n < 50 && !new File(PORT).exists(); n++) Thread.sleep(100);
		}

	/**
	* Stops the stand-in reader.
	*/
	@AfterClass
	public static void stopReader()
		{
		reader.destroy();
		}

	/**
	* Saves the reader preferences that Msr loads.
	*/
	private static void save(String port, int location)
		{
		prefs.put("port", port);
		prefs.putInt("Dragoncode location", location);
		// Always low-co; only configureSavesAndOpens changes it, through the dialog.
		prefs.putInt("coercivity", 0);
		}

	/**
	* The reader opens from the saved port.
	*/
	@Test(timeout = 30000)
	public void opensFromSavedPort()
		{
		save(PORT, 3);
		Msr msr = new Msr();
		assertTrue(msr.isOpen());
		msr.close();
		}

	/**
	* A bytecode written on the back (decimal) and then the front (hex) reads back from each.
	*/
	@Test(timeout = 30000)
	public void writtenCodeReadsBack() throws IOException
		{
		Codec codec = new Codec();
		codec.setRace(12);
		codec.setSex_vl(3);
		codec.setMagic(5);
		codec.setMissing(new boolean[] {false, true, false, false, true});

		// The back (3) is done before the front (1). Each pass constructs a new Msr so that it
		// loads the location just saved.
		for (int location : new int[] {3, 1})
			{
			save(PORT, location);
			Msr msr = new Msr();
			msr.write(codec.getBytecode());
			String data = msr.read();
			msr.close();

			Codec decoded = new Codec();
			// The radix follows the same rule as Example: track 1 is hex, otherwise decimal.
			decoded.setBytecode(new BigInteger(data, (location == 1)? 16 : 10).toByteArray());
			assertEquals(12, decoded.getRace());
			assertEquals(3, decoded.getSex_vl());
			assertEquals(5, decoded.getMagic());
			assertArrayEquals(codec.getMissing(), decoded.getMissing());
			}
		}

	/**
	* Reading or writing through a closed reader throws IOException.
	*/
	@Test(timeout = 30000)
	public void closedReaderThrows()
		{
		save(PORT, 3);
		Msr msr = new Msr();
		msr.close();
		// The empty catches are the pass condition.
		try { msr.read(); fail("read on a closed reader"); } catch (IOException e) { }
		try { msr.write(new byte[] {1}); fail("write on a closed reader"); } catch (IOException e) { }
		}

	/**
	* Closing the retry box with the window's close button after a failed read cancels the read.
	*/
	@Test(timeout = 30000)
	public void closingRetryCancelsRead() throws Exception
		{
		// Without the card file the read fails, which brings up Msr's retry box titled "Read".
		new File("target/card.txt").delete();
		save(PORT, 3);
		Msr msr = new Msr();
		// A one-element array so the lambda can assign it. Starting at "" makes assertNull prove
		// that read returned null, rather than the thread dying on IOException.
		String[] data = {""};
		Thread user = new Thread(() -> { try { data[0] = msr.read(); } catch (IOException e) { } });
		user.start();

		Window retry = showing(w -> w instanceof Dialog && "Read".equals(((Dialog) w).getTitle()));
		// Sends a close-button event on the event thread instead of pressing a button in the box.
		EventQueue.invokeAndWait(() -> retry.dispatchEvent(new WindowEvent(retry, WindowEvent.WINDOW_CLOSING)));
		user.join(5000);
		// Still alive after 5 s would mean the read did not end on closing.
		assertFalse(user.isAlive());
		assertNull(data[0]);
		msr.close();
		}

	/**
	* Choosing the port, the front and hi-co in the setup box saves them and opens the reader.
	*/
	@Test(timeout = 30000)
	public void configureSavesAndOpens() throws Exception
		{
		// An empty saved port leaves this Msr unopened until configure succeeds.
		save("", 3);
		Msr msr = new Msr();
		Thread user = new Thread(msr::configure);
		user.start();

		Window setup = showing(w -> w instanceof MsrSetupWindow);
		List<JComboBox<?>> boxes = new ArrayList<JComboBox<?>>();
		List<JButton> buttons = new ArrayList<JButton>();
		// Collected in add order: port, coercivity and location boxes, then OK and Cancel.
		collect(setup, boxes, buttons);
		EventQueue.invokeAndWait(() ->
			{
			boxes.get(0).setSelectedItem(PORT);
			boxes.get(1).setSelectedIndex(1);
			// Index 0 is the front, so location 1 is expected below.
			boxes.get(2).setSelectedIndex(0);
			buttons.get(0).doClick();
			});
		// No join timeout is needed; the test's 30 s timeout bounds the wait.
		user.join();

		assertEquals(PORT, prefs.get("port", ""));
		assertEquals(1, prefs.getInt("coercivity", 0));
		assertEquals(1, prefs.getInt("Dragoncode location", 3));
		assertTrue(msr.isOpen());
		msr.close();
		}

	/**
	* Waits until a window of the given kind is showing.
	*/
	private static Window showing(Predicate<Window> kind) throws InterruptedException
		{
		while (true)
			{
			Thread.sleep(100);
			// Window.getWindows also returns windows hidden earlier, so isShowing skips stale
			// ones. Without a match, the loop runs until the test timeout.
			for (Window w : Window.getWindows()) if (kind.test(w) && w.isShowing()) return w;
			}
		}

	/**
	* Collects a container's combo boxes and buttons in their order.
	*/
	private static void collect(Container container, List<JComboBox<?>> boxes, List<JButton> buttons)
		{
		for (Component c : container.getComponents())
			{
			// Combo boxes are containers, so they are matched before the Container case. Otherwise
			// their inner arrow button would be collected as an extra JButton.
			if (c instanceof JComboBox) boxes.add((JComboBox<?>) c);
			else if (c instanceof JButton) buttons.add((JButton) c);
			else if (c instanceof Container) collect((Container) c, boxes, buttons);
			}
		}
	}
