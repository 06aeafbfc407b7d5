/*
 * Converts between non-negative longs and a base-31 text form. The digits are 0 to 9 followed by
 * 21 letters from the lookup table, and reverse_lookup maps both letter cases back to digit
 * values. main decodes its arguments, or with none prints powers of 31 in both forms.
 */
package nlk.util;

public class Base31
{
	/**
	 * With no arguments, each power i is printed with i and i-1 encoded, so 31 shows as "10"
	 * beside "Z". The loop stops before the next power would pass Long.MAX_VALUE.
	 */
	public static void main(String[] args)
	{
		if(args.length > 0)
		{
			for(int i = 0; i < args.length; i++)
			{
				System.out.println(args[i] + " == " + fromString(args[i]));
			}
			System.exit(0);
		}
		System.out.println(Long.MAX_VALUE + " " + toString(Long.MAX_VALUE));
		for(long i = 1; true; i *= 31)
		{
			System.out.println(i + "  " + toString(i) + "   " + toString(i-1));
			if(multiplyWouldExceed(i,Long.MAX_VALUE)) break;
		}
	}
	
	/**
	 * Tells whether 31*l exceeds maxValue by subtracting l up to 31 times, stopping early once the
	 * result turns negative. With l=10, maxValue 300 ends at -10 (true) and 310 ends at 0 (false).
	 */
	public static boolean multiplyWouldExceed(long l, long maxValue)
	{
		if(l > maxValue) return true;

		int i = 0;
		for(i = 0; i < 31 && maxValue >= 0; i++)
		{
			maxValue -= l;
		}
		if(maxValue < 0) return true;
		
		
		return false;
	}
	
	public static String toString(long l)
	{
		if(l < 0) throw new IllegalArgumentException(l + " cannot be negative.");
		
		// Values below 31 return one digit at once; this also covers 0, for which the loop below
		// would return an empty string.
		if(l < 31) return ("" +  lookup[(int)l]);
		
		String result = "";
	
		while(l > 0)
		{
			// Remainders are taken least significant first and prepended. 100 = 3*31 + 7 gives
			// "37".
			long rem = l - (l/31) * 31;
			result = lookup[(int)rem] + result;
			l = l/31;
		}
		return result;
	}

	/**
	 * Each digit is multiplied by 31 once for each position to its right, so "37" gives 3*31 + 7 =
	 * 100. Lower-case letters decode the same as upper-case ones, and an empty string gives 0.
	 */
	public static long fromString(String numberStr)
		throws NumberFormatException
	{
		int len = numberStr.length();
		long sum = 0;
		for(int i = 0; i < len; i++)
		{
			char ch = numberStr.charAt(i);
			// Characters at or above 128, and any not in the table, map to -1 and are rejected.
			long val = ch < reverse_lookup.length ? reverse_lookup[ch] : -1;
			if(val < 0)
				throw new NumberFormatException("Invalid character '" + ch +
					"' at position " + i + " in Base31 string " + numberStr);
			long toAdd = val;
			for(int j = 0; j < len-1-i; j++)
			{
				toAdd *= 31;
			}
			sum += toAdd;
		}
		return sum;
	}
	
	public static boolean isValid(String numberStr)
	{
		int len = numberStr.length();
		// An empty string is invalid here, although fromString turns it into 0.
		if(len <= 0) return false;
		for(int i = 0; i < len; i++)
		{
			char ch = numberStr.charAt(i);
			long val = ch < reverse_lookup.length ? reverse_lookup[ch] : -1;
			if(val < 0) return false;
		}
		return true;
	}				
	
	// notice that 'A' is not included in this list
	public static char lookup[] = {'0','1','2','3','4','5','6','7',
		'8','9','B','C','D','F','G','H','J',
		'K','L','M','N','P','Q','R','S','T',
		'V','W','X','Y','Z'};
		
	/**
	 * Entries stay -1 except those set below.
	 */
	public static int[] reverse_lookup = new int[128];
	static
	{
		for(int i = 0; i < 128; i++) reverse_lookup[i] = -1;
			reverse_lookup['0'] = 0;
			reverse_lookup['1'] = 1;
			reverse_lookup['2'] = 2;
			reverse_lookup['3'] = 3;
			reverse_lookup['4'] = 4;
			reverse_lookup['5'] = 5;
			reverse_lookup['6'] = 6;
			reverse_lookup['7'] = 7;
			reverse_lookup['8'] = 8;
			reverse_lookup['9'] = 9;
			reverse_lookup['B'] = 10; reverse_lookup['b'] = 10;
			reverse_lookup['C'] = 11; reverse_lookup['c'] = 11;
			reverse_lookup['D'] = 12; reverse_lookup['d'] = 12;
			reverse_lookup['F'] = 13; reverse_lookup['f'] = 13;
			reverse_lookup['G'] = 14; reverse_lookup['g'] = 14;
			reverse_lookup['H'] = 15; reverse_lookup['h'] = 15;
			reverse_lookup['J'] = 16; reverse_lookup['j'] = 16;
			reverse_lookup['K'] = 17; reverse_lookup['k'] = 17;
			reverse_lookup['L'] = 18; reverse_lookup['l'] = 18;
			reverse_lookup['M'] = 19; reverse_lookup['m'] = 19;
			reverse_lookup['N'] = 20; reverse_lookup['n'] = 20;
			reverse_lookup['P'] = 21; reverse_lookup['p'] = 21;
			reverse_lookup['Q'] = 22; reverse_lookup['q'] = 22;
			reverse_lookup['R'] = 23; reverse_lookup['r'] = 23;
			reverse_lookup['S'] = 24; reverse_lookup['s'] = 24;
			reverse_lookup['T'] = 25; reverse_lookup['t'] = 25;
			reverse_lookup['V'] = 26; reverse_lookup['v'] = 26;
			reverse_lookup['W'] = 27; reverse_lookup['w'] = 27;
			reverse_lookup['X'] = 28; reverse_lookup['x'] = 28;
			reverse_lookup['Y'] = 29; reverse_lookup['y'] = 29;			
			reverse_lookup['Z'] = 30; reverse_lookup['z'] = 30;			
	}
}
