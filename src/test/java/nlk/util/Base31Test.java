/*
 * Checks that Base31 values round-trip, that lower case reads as upper case, and which strings are
 * refused.
 */
package nlk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Base 31 numbers, written with the digits and the consonants (no vowels), read back to the
 * same value.
 */
public class Base31Test
{
	@Test
	public void numbersRoundTrip()
	{
		// The values cover the digit-count edges: 30 is the largest one-digit value, 31 the first
		// two-digit one, 961 = 31 × 31 the first three-digit one, and Long.MAX_VALUE the largest.
		long[] values = { 0, 1, 30, 31, 961, 123456789L, Long.MAX_VALUE };
		for (int i = 0; i < values.length; i++)
			assertEquals(values[i], Base31.fromString(Base31.toString(values[i])));
		assertEquals("10", Base31.toString(31));
		assertEquals("Z", Base31.toString(30));
		// 31 × 31 − 1 = 960 = 30 × 31 + 30, so both digits are the top digit "Z".
		assertEquals("ZZ", Base31.toString(31 * 31 - 1));
	}

	@Test
	public void lowerCaseReadsAsUpperAndVowelsAreRefused()
	{
		assertEquals(Base31.fromString("BCD"), Base31.fromString("bcd"));
		assertTrue(Base31.isValid("239W2LPVP"));
		assertFalse(Base31.isValid("ABC"));
		assertFalse(Base31.isValid(""));
		try {
			// fromString throws NumberFormatException on a character that is not a digit.
			Base31.fromString("CAT");
			fail("'A' is no Base31 digit");
		}
		catch (NumberFormatException expected) {
		}
	}
}
