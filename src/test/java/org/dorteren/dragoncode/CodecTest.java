/*
 * Unit tests for Codec. They round-trip a profile with every field set, check the exact bytes of a
 * small profile, test how an unknown race is stored, and check that malformed bytecodes and
 * out-of-range setter values throw IllegalArgumentException.
 */
package org.dorteren.dragoncode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
* Tests encoding a Dragoncode profile to its bytecode and decoding it back.
*/
public class CodecTest
	{
	/**
	* A profile with every field set decodes to the same fields.
	*/
	@Test
	public void roundTripKeepsEveryField()
		{
		Codec codec = new Codec();
		codec.setRace(5);
		codec.setSex_rl(1);
		codec.setSex_vl(2);
		codec.setSize(3);
		codec.setWeight(4);
		codec.setSkin(2);
		codec.setAge(1);
		codec.setBreath_weapon(4);
		codec.setMagic(6);
		codec.setMental(7);
		codec.setTech(5);
		codec.setHome(11);
		codec.setPast(2);
		codec.setMating(3);
		codec.setSexual_orientation(1);
		// Body part 15 in colour 15 packs to 0xFF, the end byte's value.
		int[][] color = {{1, 15}, {15, 15}, {4, 8}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}};
		// Each row is a body part and its colour, with {-1, -1} rows unused. The {15, 15} row
		// shows that decoding does not stop at a colour byte equal to the end byte.
		codec.setColor(color);
		boolean[] missing = {true, false, true, false, true};
		codec.setMissing(missing);

		Codec decoded = new Codec();
		// A fresh Codec, so nothing can carry over from the encoder.
		decoded.setBytecode(codec.getBytecode());

		int[] expected = {5, 1, 2, 3, 4, 2, 1, 4, 6, 7, 5, 11, 2, 3, 1};
		int[] actual = {decoded.getRace(), decoded.getSex_rl(), decoded.getSex_vl(), decoded.getSize(), decoded.getWeight(),
				decoded.getSkin(), decoded.getAge(), decoded.getBreath_weapon(), decoded.getMagic(), decoded.getMental(),
				decoded.getTech(), decoded.getHome(), decoded.getPast(), decoded.getMating(), decoded.getSexual_orientation()};
		assertArrayEquals(expected, actual);
		assertArrayEquals(color, decoded.getColor());
		assertArrayEquals(missing, decoded.getMissing());
		}

	/**
	* A small profile gives the header, the sex and race byte, its items and the end byte.
	*/
	@Test
	public void encodesExactBytes()
		{
		Codec codec = new Codec();
		codec.setRace(3);
		codec.setSex_rl(1);
		codec.setSex_vl(1);
		codec.setSize(2);
		codec.setHome(5);
		codec.setColor(new int[][] {{2, 9}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}});
		codec.setMissing(new boolean[] {true, false, false, false, false});

		// The first three bytes are the header checked by setBytecode, index 3 is the sex and race
		// byte (raceRules reads the race there), and the final -1 is 0xFF, the end byte.
		assertArrayEquals(new byte[] {109, -41, 62, (byte) 0xA3, 0x12, 0x49, (byte) 0x92, (byte) 0x85, (byte) 0xC8, -1}, codec.getBytecode());
		}

	/**
	* No bytecode while no race is set; an unknown race is stored as 31 and read back as -1.
	*/
	@Test
	public void raceRules()
		{
		Codec codec = new Codec();
		// getBytecode gives null before any race is set, even with all other fields at their
		// defaults.
		assertNull(codec.getBytecode());

		codec.setRace(-1);
		byte[] code = codec.getBytecode();
		assertEquals(31, code[3]);
		// A known race is set first, so reading -1 proves that decoding replaced it.
		codec.setRace(7);
		codec.setBytecode(code);
		assertEquals(-1, codec.getRace());
		}

	/**
	* Codes that are not Dragoncodes, and setter values out of range, are refused.
	*/
	@Test
	public void rejectsBadCodesAndValues()
		{
		// Each code keeps the valid header and race byte, except in the header case, so only the
		// named defect can cause the rejection.
		assertRejected(() -> new Codec().setBytecode(new byte[] {109, -41, 63, 3, 0x12, -1}));	// bad header
		assertRejected(() -> new Codec().setBytecode(new byte[] {109, -41, 62, 3, 0x12, 0x20}));	// no end byte
		assertRejected(() -> new Codec().setBytecode(new byte[] {109, -41, 62, 3, 0x68, -1}));	// unknown item
		assertRejected(() -> new Codec().setBytecode(new byte[] {109, -41, 62, 3, (byte) 0xA0, -1}));	// unknown high item
		assertRejected(() -> new Codec().setBytecode(new byte[] {109, -41, 62, 3, 0x4B, 0x12, -1}));	// colours past the end
		// 31 is reserved for an unknown race, so the setter refuses it.
		assertRejected(() -> new Codec().setRace(31));
		assertRejected(() -> new Codec().setSex_vl(4));
		assertRejected(() -> new Codec().setSize(8));
		// Exactly five missing flags are required.
		assertRejected(() -> new Codec().setMissing(new boolean[4]));
		}

	/**
	* Fails unless the action throws IllegalArgumentException.
	*/
	private static void assertRejected(Runnable action)
		{
		// fail throws AssertionError, which the catch below does not swallow.
		try { action.run(); fail("IllegalArgumentException expected"); }
		catch (IllegalArgumentException e) { }
		}
	}
