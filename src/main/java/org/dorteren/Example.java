/*
 * Reads a Dragoncode from a card and prints every field, or builds one from NAME=VALUE arguments
 * and writes it to the card. Codec fields are reached by reflection, so each name in FIELDS and
 * each argument name must match a Codec getter or int setter after "get" or "set". The reader is
 * configured first when it is not open or when "setup" is asked for. After a read or a write, the
 * reader is closed and the JVM exits. IllegalArgumentException and IOException are printed as
 * messages rather than stopping the program early.
 */
package org.dorteren;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.prefs.Preferences;

import org.dorteren.card.Msr;
import org.dorteren.dragoncode.Codec;

/**
* Example: writes a Dragoncode on a card, or reads one back and prints it.<br>
* Arguments: none to read; "write NAME=VALUE ..." to write; "setup" to configure the reader.
*/
public class Example
	{
	// Codec fields with int setters, by the name of their getter and setter.
	private static final String[] FIELDS = {"Race", "Sex_rl", "Sex_vl", "Size", "Weight", "Skin", "Age", "Breath_weapon",
			"Magic", "Mental", "Tech", "Home", "Past", "Mating", "Sexual_orientation"};

	/**
	* Runs the example.
	*
	* @param args Command line arguments.
	*/
	public static void main(String[] args) throws Exception
		{
		Msr msr = new Msr();
		// A first argument of "setup" only configures the reader, since neither branch below
		// matches it. Any other unknown first argument does nothing at all.
		if (!msr.isOpen() || (args.length > 0 && args[0].equals("setup"))) msr.configure();

		Codec codec = new Codec();
		try
			{
			if (args.length > 0 && args[0].equals("write"))
				{
				// Arguments are applied in order, so a repeated name keeps its last value. Race
				// must be among them, because getBytecode returns null until a race is set.
				for (int n = 1; n < args.length; n++) set(codec, args[n]);
				msr.write(codec.getBytecode());
				}
			else if (args.length == 0)
				{
				// Null means no card data, for example when the retry box is closed (see MsrTest),
				// and nothing is printed.
				String data = msr.read();
				if (data != null)
					{
					// Msr writes hex on the front (track 1), decimal on the back.
					int radix = (Preferences.userRoot().getInt("Dragoncode location", 3) == 1)? 16 : 10;
					// The header byte 109 (0x6D) has its top bit clear, so toByteArray adds no
					// leading sign byte and returns the bytes as written.
					codec.setBytecode(new BigInteger(data, radix).toByteArray());
					// Each getter's boxed result is printed in FIELDS order.
					for (String name : FIELDS) System.out.println(name + " = " + Codec.class.getMethod("get" + name).invoke(codec));
					System.out.println("Color = " + Arrays.deepToString(codec.getColor()));
					System.out.println("Missing = " + Arrays.toString(codec.getMissing()));
					}
				}
			}
		catch (IllegalArgumentException | IOException e) { System.out.println(e.getMessage()); }

		msr.close();
		System.exit(0);		// The reader's windows would keep the program running.
		}

	/**
	* Sets one Codec field from a NAME=VALUE argument.
	*
	* @param codec Codec to set.
	* @param field NAME=VALUE argument.
	*/
	private static void set(Codec codec, String field) throws Exception
		{
		// The limit of 2 keeps any later '=' in the value: "Race=1=2" gives "1=2", which parseInt
		// then refuses.
		String[] pair = field.split("=", 2);
		// A non-numeric value throws NumberFormatException, an IllegalArgumentException, so main
		// prints its message.
		try { Codec.class.getMethod("set" + pair[0], int.class).invoke(codec, Integer.parseInt(pair[1])); }
		catch (NoSuchMethodException e) { throw new IllegalArgumentException("Unknown field " + pair[0]); }
		catch (InvocationTargetException e) { throw (Exception) e.getCause(); }
		}
	}
