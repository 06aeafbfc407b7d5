package nlk.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import nlk.base.DrawingContext;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalNode;


/**
 *  Handy/useful methods of virtually unlimited utility.
 *
 */
public class GeneralUtils {
	public final static String tiny = "";

	public static Font FONT_TAHOMA_11 = null;  //@trim
	public static Font FONT_TAHOMA_9  = null;  //@trim
	public static Font FONT_TAHOMA_10 = null;  //@trim
	public static Font FONT_TAHOMA_12 = null;  //@trim
	public static Font FONT_TAHOMA_13 = null;  //@trim

	static {
		try {
			Class labelClass = Class.forName("javax.swing.JLabel");
			Object label = labelClass.newInstance();
			Method getFontMethod = labelClass.getMethod("getFont", (Class[]) null);
			Object fontObj = getFontMethod.invoke(label, (Object[]) null);
			FONT_TAHOMA_11 = (Font) fontObj;
		} catch (Throwable xcp) {
			xcp.printStackTrace();
			FONT_TAHOMA_11 = new Font("Tahoma", Font.PLAIN, 11);
		}

		FONT_TAHOMA_9  = new Font(FONT_TAHOMA_11.getName(), FONT_TAHOMA_11.getStyle(),
								  FONT_TAHOMA_11.getSize() - 2);
		FONT_TAHOMA_10 = new Font(FONT_TAHOMA_11.getName(), FONT_TAHOMA_11.getStyle(),
								  FONT_TAHOMA_11.getSize() - 1);
		FONT_TAHOMA_12 = new Font(FONT_TAHOMA_11.getName(), FONT_TAHOMA_11.getStyle(),
								  FONT_TAHOMA_11.getSize() + 1);
		FONT_TAHOMA_13 = new Font(FONT_TAHOMA_11.getName(), FONT_TAHOMA_11.getStyle(),
								  FONT_TAHOMA_11.getSize() + 2);
	}

	public final static char CHAR_ZERO = (char) 0x20;
	public final static char CHAR_TAB  = "\t".charAt(0);
	public final static char CHAR_CR   = (char) 0x0D;

	public final static String LINE_BREAK = System.getProperty("line.separator");
	public final static String EOL        = LINE_BREAK;

	public final static char CASE_TO_LOWER = '_';
	public final static char CASE_INTACT   = '~';
	public final static char CASE_TO_UPPER = '^';

	public final static boolean BY_LINES = true;
	public final static boolean BY_WORDS = false;

	public final static int MAX_TRACE = 3;
	public final static int MED_TRACE = 2;
	public final static int MIN_TRACE = 1;
	public final static int NO_TRACE  = 0;

	public final static int STTT_EOF  = StreamTokenizer.TT_EOF;  // -1
	public final static int STTT_WORD = StreamTokenizer.TT_WORD; // -3

	public final static short[] bit = new short[] {
		0x0001, 0x0002, 0x0004, 0x0008,  0x0010, 0x0020, 0x0040, 0x0080,
		0x0100, 0x0200, 0x0400, 0x0800,  0x1000, 0x2000, 0x4000, (short) 0x8000
	};

	public static void log(String msg, String serviceKind, String command, String requestedBy)
	{
		try {
			StringBuffer logMsg = new StringBuffer();
			logMsg   .append("[").append(_dateFormatter.format(new Date()));
			logMsg   .append("] ");
			if (requestedBy != null)
				logMsg.append(requestedBy).append(" ");
			logMsg   .append(msg);
			if (serviceKind != null)
				logMsg.append(" to service: ").append(serviceKind);
			if (command != null)
				logMsg.append(", command: ").append(command);
			System.out.println(logMsg);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public static void log(String msg, String requestedBy)
	{ log(msg, null, null, requestedBy); }

	protected static String adjustWordCase(String word, int caseMode) {
		if (caseMode == CASE_TO_LOWER) return word.toLowerCase();
		if (caseMode == CASE_TO_UPPER) return word.toUpperCase();
		return word;
	}

	public static String[] readFile(String fname, boolean byLines, char setcase, int trace)
				throws FileNotFoundException, IOException {
		return readFile(fname, byLines, setcase, trace, DEFAULT_ENCODING);
	}

	public static String[] readFile(String fname, boolean byLines, char setcase, int trace,
								String encoding)
						throws FileNotFoundException, IOException {
		if (trace > NO_TRACE) System.out.println("Loading [ " + fname + " ]");

		File file = new File(fname);
		long filesize = file.length();
		FileInputStream fis = new FileInputStream(file);
		try {
		InputStreamReader isr = new InputStreamReader(fis, encoding);
		BufferedReader in = new BufferedReader(isr);
		Vector lines = new Vector((int) (10 + file.length() / 8));
		int count = 0;

		if (byLines) {
			String line = in.readLine();
			while (line != null) {
				count++;
				if (setcase == CASE_TO_LOWER) line = line.toLowerCase();
				else if (setcase == CASE_TO_UPPER) line = line.toUpperCase();

				if (trace > MIN_TRACE) System.out.println(line);

				lines.addElement(line);
				line = in.readLine();
			}
		} else {

			StreamTokenizer stok = new StreamTokenizer(in);
			stok.resetSyntax();
			stok.wordChars(0,255);
			stok.whitespaceChars(' ', ' ');
			stok.whitespaceChars('\t', '\r');
			boolean EOF = false;

			while (!EOF) {
				int tokenType;
				try { tokenType = stok.nextToken(); } catch (IOException e) { break; }

				switch (tokenType) {

					case STTT_WORD:
						count++;
						String w = stok.sval.trim();
						if (setcase == CASE_TO_LOWER) w = w.toLowerCase();
						else if (setcase == CASE_TO_UPPER) w = w.toUpperCase();

						if (trace > MIN_TRACE) System.out.println(w);

						lines.addElement(w);
						break;

					case STTT_EOF:
						EOF = true;
						break;
				}
			}
		}

		String[] sarray = new String[count];
		lines.copyInto(sarray);

		return sarray;
		} finally {
			fis.close();
		}
	}

	public final static String FPS     = File.separator;
	public final static String DEFAULT_ENCODING = System.getProperty("file.encoding"); // for reading files


	private static long memTotal, memFree, prevMemTotal, prevMemFree, memChange;
	private static Runtime runtime = Runtime.getRuntime();

	static {
		memTotal = runtime.totalMemory();
		memFree = runtime.freeMemory();
	}

	public static void memSnapshot(String sourceTag) {
		prevMemTotal = memTotal;
		prevMemFree = memFree;
		memTotal = runtime.totalMemory();
		memFree = runtime.freeMemory();
		memChange = prevMemTotal - prevMemFree - (memTotal - memFree);
		System.out.println("Mem: "+ MemToStr(memFree, 'm') +"/"+ MemToStr(memTotal, 'm') +"\tChg: "+ MemToStr(memChange, 'k') +"\t| "+ sourceTag);
	}

	public static String MemToStr(float x, char units) {
		float factor = (units == 'm' ? 1000000 : (units == 'k' ? 1000 : 1));
		return units(x, factor, " " + units + "b");
	}

	public static String MemToStr(float x, String unit_letter) {
		float factor = (unit_letter.indexOf("m") >= 0 ? 1000000 :
				(unit_letter.indexOf("k") >= 0 ? 1000 : 1));
		return units(x, factor, unit_letter + "b");
	}

	public static String units(double x, double factor, String tag) {
		String s = Double.toString(x / (factor == 0 ? 1.0 : factor) + 0.0005);
		int p = s.indexOf('.');
		if (p < 0) return s + tag;

		if (s.indexOf('E') > 0)
			p = s.length();
		else {
			p += 4;
			if (p > s.length()) p = s.length();
		}
		return s.substring(0, p) + tag;
	}

	public final static String STR_ST_DELIMS = " " + CHAR_TAB + CHAR_CR;

	public static int binSearch(Object[] sortedArray, String key) {
		String w;
		int low = -1, high = sortedArray.length, mid;

		while ((high - low) > 1) {
			mid = (low + high) / 2;
			w = sortedArray[mid].toString();
			int c = key.compareTo(w);
			if (c <= 0)
				high = mid;
			else
				low = mid;
		}

		return high;
	}

	public static int binSearch(Vector sortedVector, String key) {
		String w;
		int low = -1, high = sortedVector.size(), mid = 0;

		while ((high - low) > 1) {
			mid = (low + high) / 2;
			w = sortedVector.elementAt(mid).toString();
			int c = key.compareTo(w);
			if (c <= 0)
				high = mid;
			else
				low = mid;
		}

		return high;
	}

	private static BufferedReader _keyboard;

	public static String getUserInput(String msg) throws IOException {
		if (_keyboard == null) _keyboard = new BufferedReader(new InputStreamReader(System.in));
		BufferedReader keyboard = _keyboard;
		System.out.println(msg);
		return keyboard.readLine().trim();
	}

	public final static SimpleDateFormat _dateFormatter = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss");

	public static int findLargerPrime(int n) {
        if (n < 1) return 1;
        int p=n + (n % 2 == 0 ? 1 : 2);
        while (!isPrime(p)) p += 2;
        return p;
   }

   public static int findSmallerPrime(int n) {
        if (n < 4) return n == 3 ? 2 : 1;
        int p=n - (n % 2 == 0 ? 1 : 2);
        while (!isPrime(p)) p -= 2;
        return p;
   }

   public static boolean isPrime(int n) {
        if (((n % 2) != 0) && (n > 1) || n == 2) {
        	int p = 3;
        	while (p*p <= n)
				if ((n % p) != 0)
					p += 2;
				else
					return false;
			return true;
        } else return false;
   }

    /**
     *  Globally returns a string with all occurrences of the substring lookFor
     *  in the given text changed to the replacement string.
     */
    public static String replace(String text, String lookFor, String replacement) {
		StringBuffer sb = new StringBuffer(1 + (text.length() + replacement.length()) * 2 );
		int lookForLength = lookFor.length();
		int start = 0;
		int index = text.indexOf(lookFor);

		while (index >= 0) {
			sb.append( text.substring(start, index) );
			sb.append(replacement);
			start = index + lookForLength;
			index = text.indexOf(lookFor, start);
		}
		sb.append( text.substring(start) );

		return sb.toString();
	}

	public static String appendSpaces(String s, int ns) {
    	return appendSpaces(s, ns, false);
    }

	public static String appendSpaces(String s, int ns, boolean before) {
        String result = "" + (s == null ? "" : s);

        if (before)
			while (result.length() < ns) result = " " + result;
		else
			while (result.length() < ns) result += " ";

        return result;
    }

	public static String noLongerThan(String s, int nn) {
        int length = (s == null) ? 0 : s.length();
        if (nn < length) {
            if (nn <= 0) return "";
            return (nn >= 3) ? s.substring(0,  nn-3) + "..." : "" + "...".substring(0, nn);
        }

        return (s == null ? "" : s);
	}

    public static String wrapText(String txt, int maxLineLength) {
        try {
            if (txt == null) return "";
            if (maxLineLength <= 0) return txt;

            StringTokenizer st = new StringTokenizer(txt, STR_ST_DELIMS);
            StringBuffer wrappedText = new StringBuffer( txt.length() + 10 );
            boolean moreWords = st.hasMoreTokens();
            int addSum = 0;

            while (st.hasMoreElements()) {
                String t = st.nextToken();
                int addLen = t.length();

                while (((addSum + addLen + 1) < maxLineLength)) {
                    if (addSum > 0) {
						wrappedText.append(" " + t);
						addSum += 1 + addLen;
                    }
                    else {
						wrappedText.append(t);
						addSum += addLen;
					}

                    if (!st.hasMoreTokens()) { moreWords = false;  break; }
                    else                     t = st.nextToken();
                    addLen = t.length();
                }

                if (!moreWords) break;
                if (addSum > 0) wrappedText.append(EOL);

                while (addLen > maxLineLength) {
					wrappedText.append(t.substring(0, maxLineLength) + EOL);
					t = t.substring(maxLineLength);
					addLen = t.length();
                }

                wrappedText.append(t);
                addSum = addLen;
            }

            return wrappedText.toString();
        } catch (Exception xcp) {
			System.out.println("Exception wrapping text :");
			xcp.printStackTrace();
			return txt;
		}
    }

	public final static int BY_COORDS_FUZZY     = 0;
	public final static int BY_COORDS_PRECISE   = 1;
	public final static int BY_IDS              = 2;


	public static Vector sortNodesByCoords(Vector nodesOrEntities, boolean byYthenX, int sortBy, DrawingContext dc) {
		return sortEntitysByCoords(nodesOrEntities, byYthenX, sortBy, dc);
	}


	public static Vector sortEntitysByCoords(Vector entities, boolean sortFuzzyByYthenX, int sortBy, DrawingContext dc)
	{
		final int nn = entities.size();

		DrawingContext dcGood = dc;
		if (dcGood == null) {
			dcGood = new DrawingContext();
		}

		SortableVector SV = new SortableVector(nn + 1);

		if (sortBy == BY_IDS)
		{
			GraphicalEntity ge;
			String id, si;
			for (int i=0; i < nn; i = i + 1) {
				ge = (GraphicalEntity) entities.elementAt(i);
				id = ge.getId().toString().substring(0, 12);
				si = Integer.toString(i);
				SV.addElement(id + si);
			}
		}
		else
		{
			final String blanks = "     ";
			final boolean fuzzy = (sortBy == BY_COORDS_FUZZY);
			GraphicalEntity nj;
			for (int i=0; i < nn; i = i + 1) {
				nj = (GraphicalEntity) entities.elementAt(i);
				if (nj != null) {
					Rectangle r = nj.getBounds(dcGood);
					int cx = 0, cy = 0;
					if (r != null) {
						cx = (int) r.getCenterX();
						cy = (int) r.getCenterY();
					}
					else {
						if (nj instanceof GraphicalNode) {
							GraphicalNode gn = (GraphicalNode) nj;
							cx = gn.getX() + gn.getWidth() / 2;
							cy = gn.getY() + gn.getHeight() / 2;
						}
					}

					if (fuzzy) {
						cy -= cy % 60;
						cx -= cx % 60;
					}

					// Offset and clamp the coordinates so each fits in six non-negative digits.
					int sortY = Math.max( 0, Math.min(999999, cy + 500000) );
					int sortX = Math.max( 0, Math.min(999999, cx + 500000) );
					String coords;

					if (sortFuzzyByYthenX) {
						coords = String.format("%06d%06d%06d", sortY, sortX, i);
					} else {
						coords = String.format("%06d%06d%06d", sortX, sortY, i);
					}
					SV.addElement(coords);
				}
			}
		}

		SV.sort();

		Vector result = new Vector(nn + 1);

		for (int i=0; i < SV.size(); i = i + 1) {
			String coords = (String) SV.elementAt(i);
			int idx = Integer.parseInt(coords.substring(12).trim());
			result.addElement(entities.elementAt(idx));
		}

		if (dcGood != dc) {
			GraphicalEntity ge;
			for (int i=0; i < nn; i = i + 1) {
				ge = (GraphicalEntity) entities.elementAt(i);
				if (ge != null)
					ge.clearComputedData(dcGood);
			}
		}

		return result;
	}

	public final static Dimension BUTTON_SIZE = new Dimension(73, 25);

	public static void setFontTahoma11(java.awt.Component c) {
		if (c == null) return;
		c.setFont(FONT_TAHOMA_11);
	}

	public static String HashtableToString_keysSorted(Hashtable ht) {
		if (ht == null) return "";
		StringBuffer sb = new StringBuffer((ht.size()*20));
		Enumeration keys = ht.keys();
		SortableVector sv = new SortableVector(keys);
		sv.sort();
		Object key, elm;
		for (int i=0; i<sv.size(); i=i+1) {
			key = sv.elementAt(i);
			elm = ht.get(key);
			sb.append(key);
			sb.append("=\t");
			sb.append(elm);
			sb.append(LINE_BREAK);
		}

		return sb.toString();
	}


	public static String HashtableToString_elemsSorted(Hashtable ht) {
		if (ht == null) return "";
		Enumeration keys = ht.keys();
		SortableVector sv = new SortableVector(ht.size());

		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object elm = ht.get(key);
			sv.addElement(elm +"_:::_"+ key);
		}

		sv.sort();
		StringBuffer sb = new StringBuffer((ht.size()*20));

		for (int i=0; i<sv.size(); i=i+1) {
			String txt = (String) sv.elementAt(i);
			int index = txt.indexOf("_:::_");
			String elm = txt.substring(0, index);
			String key = txt.substring(index + 5, txt.length());
			sb.append(key);
			sb.append("=\t");
			sb.append(elm);
			sb.append(LINE_BREAK);
		}

		return sb.toString();
	}


	public static String VectorToString(Vector v) {
		if (v == null) return "";
		String s = "";
		for (int i=0; i<v.size(); i=i+1) s += " " + v.elementAt(i).toString() + "\n";
		return s;
	}

	public static String EnumerationToString(Enumeration e) {
		if (e == null) return "";
		String s = "";
		while (e.hasMoreElements()) s += " " + e.nextElement().toString() + "\n";
		return s;
	}


	/**
	 * Case insensitive (fuzzy) 'contains' based on squeezed (normalized) strings
	 */
	public static boolean fuzzyStringContains(String txt, String toFind) {
		return normalizeString(txt).indexOf(normalizeString(toFind)) >= 0;
	}


	public static String normalizeString(String txt) {
		return normalizeString(txt, true);
	}


	public static String normalizeString(String txt, boolean toLower) {
		// Fancy up the case
		if (txt == null) return "";
		String lowercaseTxt = toLower ? txt.toLowerCase() : txt;

		// Get rid of all manner of white space
		String noCrLfs    = replace(lowercaseTxt, GeneralUtils.LINE_BREAK, " ");          // kill CR/LFs
		       noCrLfs    = replace(noCrLfs, "\n", " ");                                  // kill raw LFs
		String noCrLfsTabs = replace(noCrLfs, "" + GeneralUtils.CHAR_TAB, " ");           // kill TABs

		// Condense multiple blanks to a single blank
		String condensed = "" + noCrLfsTabs;
		While_BlanksLeft:
		while (true) {
			condensed = replace(noCrLfsTabs, "  ", " ");      // condense double spaces
			if (condensed.equals(noCrLfsTabs)) break While_BlanksLeft;
			noCrLfsTabs = "" + condensed;
		}
		return condensed.trim();
	}


    /**
	 * Returns the hard-coded developer version number.
	 */
	public int getDeveloperVersion() {
		return Integer.parseInt(DEVELOPER_VERSION);
	}


	/**
	 * Returns the map of known legacy version strings to their build numbers.
	 */
	public static Hashtable getBuildNumbersMap() {
		return _builds;
	}

	/** Emulates a 3rd component build number based on the Major version integer of a version */
	public static String createArtificialBuildNumber(String vers_str) {
		int ver = 0;
		String int_str = null;
		try {
			int decimal = vers_str.indexOf('.');
			if (decimal > 0)
				int_str = vers_str.substring(0, decimal);
			else
				int_str = vers_str;
			ver = Integer.parseInt(int_str);
		} catch (Exception fatal) {
			ver = 0;
		}
		return ver + ".00.00.00";
	}

	/**
	 * A valid build number is leading digits followed by three ".##" parts,
	 * for example "4.15.09.27".
	 */
	public static boolean isValidBuildNumber(String str)
	{
		int strlen = str.length();

		int i = 0;
		char c = str.charAt(0);
		while ((c>='0') && (c<='9') && (i < (strlen - 1))) {
			i++;
			c = str.charAt(i);
		}

		if ((i == 0) || (i == strlen) || (c != '.')) return false;
		str = str.substring(i);
		if (str.length() != 9) return false;
		for (int j=0; j < 9; j=j+3) {
			if (str.charAt(j) != '.') return false;
			c = str.charAt(j + 1);
			if ((c < '0') || (c > '9')) return false;
			c = str.charAt(j + 2);
			if ((c < '0') || (c > '9')) return false;
		}

		return true;
	}

	public final static String LOWEST_BUILD_NUMBER       = "3.00.00.99";
	public final static String SERVER_VERSION_5_03 = "5.03";
	public final static String BUILD_NUMBER_KEY           = "server.build.number";
	public final static String DEVELOPER_SERVER_VERSION_KEY      = "developer.server.version";
	public final static String DEVELOPER_CLIENT_VERSION_KEY      = "developer.client.version";
	public final static String DEVELOPER_VERSION          = "8";
	private static Hashtable _builds = new Hashtable();
	static {
		_builds.put("3.0fap",         "3.00.00.01");
		_builds.put("3.0fkp",         "3.00.00.01");
		_builds.put("3.10c",          "3.10.00.01");
		_builds.put("4.06a",          "4.06.00.01");
		_builds.put("4.07 RC1",       "4.07.00.01");
		_builds.put("4.07 RC2",       "4.07.00.02");
		_builds.put("4.07 RC3",       "4.07.00.03");
		_builds.put("4.07 RC4",       "4.07.00.04");
		_builds.put("4.10 RC1",       "4.10.00.01");
		_builds.put("4.10 RC2",       "4.10.00.02");
	}

	public final static int SHORT_URL_VERSION_0  = 5;
	public final static int SHORT_URL_VERSION_1  = 6;
	public final static int SHORT_URL_VERSION_MAX = SHORT_URL_VERSION_1;
	public final static int HOME_FOLDERS_VERSION = 7;
	public final static int FORCE_INHERIT_PERM   = 8;

	public static String versionToBuildNumber(String version) {
		if (version == null)
			throw new NullPointerException("version");
		String origVersion = version;
		version = version.trim();
		String leftPart = null;
		String rightPart = null;
		String buildNumber = (String)_builds.get(version);

		if (buildNumber != null)
			return buildNumber;

		if (isValidBuildNumber(version)) {
			return version;
		}

		int beta = version.indexOf('b');
		if (beta < 0)
			beta = version.indexOf('B');

		if (beta < 0) {
			leftPart = version;
			rightPart = "99";
		} else {
			// The 'b' must start the word "beta"
			String betaStr = version.substring(beta, beta + "beta".length());
			if (!betaStr.equalsIgnoreCase("beta"))
				throw new NumberFormatException("The version string \"" + origVersion
												+ "\" contains the character '"
												+ version.charAt(beta)
												+ "' but it does not"
												+ " contain the string \"Beta\" or \"beta\". It seems to contain \""
												+ betaStr + "\"");

			leftPart = version.substring(0, beta);
			rightPart = version
						.substring(beta	+ "beta".length());
			if (rightPart == null)
				rightPart = "";
			rightPart = rightPart.trim();
			if (rightPart.equals("99")) // that is reserved for major releases
				throw new NumberFormatException("In version \""
												+ version
												+ "\" there can only be integers from"
												+ " 0 to 98 after \"Beta\"");
		}

		if (leftPart == null)
			leftPart = "";
		leftPart = leftPart.trim();
		int leftPartLength = leftPart.length();
		if (leftPartLength == 0)
			throw new NumberFormatException("Version \""
											+ version
											+ "\" must begin with a digit.");

		char firstChar = leftPart.charAt(0);
		if ((firstChar >= '0')
			&& (firstChar <= '9'))
		{
			// Skip the major numeric part
			int i;
			for(i = 0; i < leftPartLength; i++) {
				char c = leftPart.charAt(i);
				if (!(((c >= '0') && (c <= '9')) || (c == '.')))
					break;
			}

			// Drop trailing '.' characters, as in "4."
			while((i > 1) && (leftPart.charAt(i - 1) == '.'))
				i--;
			leftPart = leftPart.substring(0, i);

			// Split the numbers and put them in a vector
			Vector integers = new Vector();
			int pos = 0;
			{
				String s = leftPart;
				int j = s.indexOf('.');
				while (j >= 0) {
					String t = s.substring(0, j);
					integers.addElement(t);
					s = s.substring((j+1));
					j = s.indexOf('.');
				}
				integers.addElement(s);
			}

			int numIntegers = integers.size();
			if (numIntegers == 0)
				throw new NumberFormatException(
						"Version \""
						+ version
						+ "\" appears to contain no version number.");

			if (numIntegers > 3)
				throw new NumberFormatException(
						"Version \""
						+ version
						+ "\" contains too many '.' characters.");

			// pad with '0' as necessary
			while (numIntegers < 3) {
				integers.addElement("00");
				numIntegers++;
			}

			// parse the integers, show an error if non-numeric, pad with '0' if necessary
			String newLeftPart = "";
			for (int j=0; j<numIntegers; j=j+1) {
				String s = (String)integers.elementAt(j);

				// parse and process error if non-numeric
				try {
					Integer.parseInt(s);
				} catch (Exception parseInt_xcp) {
					throw new NumberFormatException(
							"In version \"" + version + "\" the portion \""
							+ leftPart + "\" is not valid.");
				}

				// Pad with '0' if necessary
				if (j == 0)
					newLeftPart = s;
				else {
					if (s.length() == 1)
						newLeftPart += ".0" + s;
					else if (s.length() == 2)
						newLeftPart += "." + s;
					else
						throw new NumberFormatException("In version \"" + version + "\" the portion \"" + s + "\" can only contain 2 digits.");
				}
			}

			// Leading '0' for beta parts if necessary
			if (rightPart == null)
				rightPart = "";
			String newRightPart = rightPart.trim();

			// Validate that the beta portion is all digits like "##"
			try {
				Integer.parseInt(newRightPart);
			} catch (Exception xcp) {
				throw new NumberFormatException("In version \"" + version + "\" there can only be integers from 0 to 98 after \"Beta\"");
			}

			// pad if necessary
			if (newRightPart.length() == 1)
				newRightPart = ".0" + newRightPart;
			else if (newRightPart.length() == 2)
				newRightPart = "." + newRightPart;
			else
				throw new NumberFormatException("In version \"" + version + "\" the portion \"" + newRightPart + "\" can only contain 2 digits.");

			// At this point, buildNumber should contain something like "##.##.##.##"
			buildNumber = newLeftPart + newRightPart;

			if (isValidBuildNumber(buildNumber))
				return buildNumber;

			System.out.println("\u0007\u0007\u0007BIG ERROR!!!! Converted version " + origVersion + " to invalid buildNumber " + buildNumber);
			throw new NumberFormatException("Converted version " + origVersion + " to invalid buildNumber " + buildNumber);
		}

		throw new NumberFormatException("Version \""
										+ version
										+ "\" must begin with a digit.");

	}
}
