package us.quadenia.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import us.quadenia.ds.SortableVector;

public class GeneralUtils
{

  public static final char CHAR_SPC = ' ';
  public static final char CHAR_TAB = "\t".charAt(0);
  public static final String LINE_BREAK = System.getProperty("line.separator");
  public static final String EOL = LINE_BREAK;
  public static final String STR_ST_DELIMS = " " + CHAR_TAB;


  // indicate that all characters are to be forced to lower case
  public static final char CASE_TO_LOWER = '_';

  // indicate that the case of all characters is to be left unchanged
  public static final char CASE_INTACT = '~';

  // indicate that all characters are to be forced to upper case
  public static final char CASE_TO_UPPER = '^';



  protected static String adjustWordCase(String word, int vcase)
  {
    if (vcase == CASE_TO_LOWER)
    {
      return word.toLowerCase();
    }
    else if (vcase == CASE_TO_UPPER)
    {
      return word.toUpperCase();
    }

    return word;
  }


  public static final boolean BY_LINES = true;
  public static final boolean BY_WORDS = !BY_LINES;

  public static final int MAX_TRACE = 3;
  public static final int MED_TRACE = 2;
  public static final int MIN_TRACE = 1;
  public static final int NO_TRACE = 0;

  public static String[] readFile(String fname, boolean byLines, char setcase, int trace) throws FileNotFoundException, IOException
  {
    return readFile(fname, byLines, setcase, trace, DEFAULT_ENCODING);
  }


  public static String[] readFile(String fname, boolean byLines, char setcase, int trace, String encoding) throws FileNotFoundException, IOException
  {
    boolean EOF;

    if (trace > NO_TRACE)
    {
      System.out.println("Loading [ " + fname + " ]");
    }

    String[] sarray;
    String l;

    File f = new File(fname);
    long fl = f.length();
    FileInputStream fis = new FileInputStream(f);
    try
    {
    InputStreamReader isr = new InputStreamReader(fis, encoding);
    BufferedReader in = new BufferedReader(isr);

    Vector v = new Vector( (int) (10 + f.length() / 8));
    int n = 0;

    if (byLines)
    {
      l = in.readLine();

      while (l != null)
      {
        n++;
        if (setcase == CASE_TO_LOWER)
        {
          l = l.toLowerCase();
        }
        else if (setcase == CASE_TO_UPPER)
        {
          l = l.toUpperCase();
        }

        if (trace > MIN_TRACE)
        {
          System.out.println(l);
        }

        v.addElement(l);

        l = in.readLine();
      }
    }
    else
    {
      StreamTokenizer stok = new StreamTokenizer(in);


      stok.resetSyntax();
      stok.wordChars(0, 255);
      stok.whitespaceChars('\u0020', '\u0020');
      stok.whitespaceChars('\u0009', '\r');


      EOF = false;
      String w;
      int nt;

      while (!EOF)
      {
        try
        {
          nt = stok.nextToken();
        }
        catch (IOException ioe)
        {
          break;
        }

        switch (nt)
        {
          case StreamTokenizer.TT_EOF:
            EOF = true;
          break;

          case StreamTokenizer.TT_WORD:
            n++;

            w = stok.sval;
            w = w.trim();
            if (setcase == CASE_TO_LOWER)
            {
              w = w.toLowerCase();
            }
            else if (setcase == CASE_TO_UPPER)
            {
              w = w.toUpperCase();
            }

            if (trace > MIN_TRACE)
            {
              System.out.println(w);
            }
            v.addElement(w);
          break;

          default:
        }
      }
    }
    sarray = new String[n];
    v.copyInto(sarray);

    return sarray;
    }
    finally
    {
      fis.close();
    }
  }

  public static int binSearch(Object[] sa, String key)
  {
    int low = -1;
    int high = sa.length;
    int mid;
    String w;
    int c;


    while (high - low > 1)
    {
      mid = (low + high) / 2;
      w = sa[mid].toString();

      c = key.compareTo(w);

      if (c <= 0)
      {
        high = mid;
      }
      else
      {
        low = mid;
      }
    }

    return high;
  }



  public static int binSearch(Vector sa, String key)
  {
    int mid = 0;
    int low = -1;
    int high = sa.size();
    String w;
    int c;


    while (high - low > 1)
    {
      mid = (low + high) / 2;
      w = sa.elementAt(mid).toString();

      c = key.compareTo(w);

      if (c <= 0)
      {
        high = mid;
      }
      else
      {
        low = mid;
      }
    }

    return high;
  }

  private static BufferedReader _kbReader;

  public static String getUserInput(String msg) throws IOException
  {
    if (_kbReader == null)
    {
      _kbReader = new BufferedReader(new InputStreamReader(System.in));
    }
    BufferedReader kb = _kbReader;

    System.out.println(msg);

    return kb.readLine().trim();
  }


  public static final short[] bit =
          {
          0x1, 0x2, 0x4, 0x8,
          0x10, 0x20, 0x40, 0x80,
          0x100, 0x200, 0x400, 0x800,
          0x1000, 0x2000, 0x4000, (short) 0x8000};


  public static int findLargerPrime(int n)
  {
    if (n < 1)
    {
      return 1;
    }

    int x;

    // find next appropriate
    for (x = n + (n % 2 == 0 ? 1 : 2);!isPrime(x); x += 2);

    return x;
  }


  public static int findSmallerPrime(int n)
  {
    if (n < 4)
    {
      return n == 3 ? 2 : 1;
    }

    int x;

    // find next appropriate
    for (x = n - (n % 2 == 0 ? 1 : 2);!isPrime(x); x -= 2);

    return x;
  }


  public static boolean isPrime(int n)
  {
    if (n %
        2 != 0 && n > 1 || n == 2)
    {
      int divisor = 3;

      while (divisor * divisor <= n)
      {
        if (n % divisor == 0)
        {
          return false;
        }

        divisor += 2;
      }

      return true;
    }

    return false;
  }


  public static String replace(String text, String lookFor, String replacement)
  {
    StringBuffer sb = new StringBuffer(1 + (text.length() + replacement.length()) * 2);
    int l = lookFor.length();
    int p;

    int start = 0;

    for (p = text.indexOf(lookFor); p >= 0; p = text.indexOf(lookFor, start))
    {
      sb.append(text.substring(start, p));
      sb.append(replacement);

      start = p + l;
    }

    sb.append(text.substring(start));
    return sb.toString();
  }


  public static String appendSpaces(String s, int ns)
  {
    return appendSpaces(s, ns, false);
  }

  public static String appendSpaces(String s, int ns, boolean before)
  {
    String x = "" + (s == null ? "" : s);

    if (before)
    {
      while (x.length() < ns)
      {
        x = " " + x;
      }
    }
    else
    {
      while (x.length() < ns)
      {
        x += " ";
      }
    }

    return x;
  }

  public static String noLongerThan(String s, int n)
  {
    int l = s == null ? 0 : s.length();

    if (n < l)
    {
      if (n <= 0)
      {
        return "";
      }
      else
      {
        return n >= 3 ? s.substring(0, n - 3) + "..." : ("...").substring(n);
      }
    }
    else
    {
      return s != null ? s : "";
    }
  }


  /**
   * Insert line breaks into text to wrap it at a given number of characters.
   * Does not insert line breaks within words (when they can help it).
   *
   * @param s                     String to be wrapped.
   * @param n                     Wrap to maximum of n characters.
   * @return Text read from input, with line breaks inserted.
   */
  public static String wrapText(String s, int n)
  {
    try
    {

      if (s == null)
      {
        return "";
      }
      else if (n <= 0)
      {
        return s;
      }

      StringTokenizer stknizr = new StringTokenizer(s, STR_ST_DELIMS);
      StringBuffer sball = new StringBuffer(s.length() + 10); // build output in memory. Output length will be slightly larger than input length
      int prevadded = 0; // number of non-line-break characters added to current line
      String cToken;
      int tlen; // length of current token
      boolean keepGoing = stknizr.hasMoreTokens(); // will remain true until we run out of tokens

      while (stknizr.hasMoreElements())
      {

        cToken = stknizr.nextToken();
        tlen = cToken.length();

        // this loop tries to fit more tokens onto the previous line and will break
        // when the tokens don't fit or we run out of tokens and have put the last one
        // on that line.
        while ( (prevadded + tlen + 1) < n)
        {
          if (prevadded > 0)
          {
            sball.append(" " + cToken); // put a space before the token
            prevadded += (1 + tlen);
          }
          else
          {
            sball.append(cToken); // put token at start of line
            prevadded += tlen;
          }

          if (stknizr.hasMoreTokens())
          {
            cToken = stknizr.nextToken();
            tlen = cToken.length();

          }
          else
          {
            keepGoing = false;
            break;
          }
        }

        if (!keepGoing)
        {
          break;
        }

        if (prevadded > 0)
        {
          sball.append(EOL); // add EOL before token that doesn't fit onto previous line
          // a line that won't fit on one line by itself will be split across several, in chunks of n characters
        }

        while (tlen >
               n)
        {
          sball.append(cToken.substring(0, n) + EOL);
          cToken = cToken.substring(n);
          tlen = cToken.length();

        }

        sball.append(cToken); // the token (or its remainder) starts the new line
        prevadded = tlen;       // for next token
      }

      return sball.toString();
    }
    catch (Exception xcp)
    {
      System.out.println("Exception wrapping text :");
      xcp.printStackTrace();

      return s;
    }
  }


  public static String hashtableToString_keysSorted(Hashtable ht)
  {
    if (ht == null)
    {
      return "";
    }

    Vector v = hashtableToSortedVectors(ht);
    Vector keys = (Vector)v.elementAt(0);
    Vector elms = (Vector)v.elementAt(1);

    StringBuffer sb = new StringBuffer(ht.size() * 20);
    for (int i = 0; i < keys.size(); ++i)
    {
      Object key = keys.elementAt(i);
      Object elm = elms.elementAt(i);
      sb.append(key);
      sb.append(":\t");
      sb.append(elm);
      sb.append(LINE_BREAK);
    }

    return sb.toString();
  }

  public static Vector hashtableToSortedVectors(Hashtable ht)
  {
    if (ht == null)
    {
      return null;
    }

    int n = ht.size();
    Vector vkeys = new Vector(n);
    Vector velems = new Vector(n);

    Enumeration ekeys = ht.keys();

    SortableVector svk = new SortableVector(ekeys);
    svk.sort();

    for (int i = 0; i < n; ++i)
    {
      Object key = svk.elementAt(i);
      vkeys.addElement(key);
      velems.addElement(ht.get(key));
    }

    Vector output = new Vector(2);
    output.addElement(vkeys);
    output.addElement(velems);

    return output;
  }


  public static String hashtableToString_elemsSorted(Hashtable ht)
  {
    if (ht == null)
    {
      return "";
    }


    Enumeration eq = ht.keys();
    SortableVector sv = new SortableVector(ht.size());

    while (eq.hasMoreElements())
    {
      Object key = eq.nextElement();
      Object elm = ht.get(key);
      sv.addElement(elm + "_:::_" + key);
    }

    sv.sort();

    StringBuffer sb = new StringBuffer(ht.size() * 20);
    int index;
    for (int i = 0; i < sv.size(); ++i)
    {
      String txt = (String) sv.elementAt(i);
      index = txt.indexOf("_:::_");
      String elm = txt.substring(0, index);
      String key = txt.substring(index + 5, txt.length());

      sb.append(key);
      sb.append("=\t");
      sb.append(elm);
      sb.append(LINE_BREAK);
    }

    return sb.toString();
  }


  /**
   * Whenever we've got a Hashtable containing Doubles, and we want to add to the value for that
   * key.
   * @param ht
   * @param key must be provided; if already present, its value must be a Double.
   * @param value must be provided.
   * @return The resulting Hashtable.
   */
  public static Hashtable addDoubleToHashtableElem(Hashtable ht, String key, Double value)
  {
    if (ht == null)
    {
      throw new NullPointerException("hashtable");
    }

    if (key == null)
    {
      throw new NullPointerException("key");
    }

    if (value == null)
    {
      throw new NullPointerException("value");
    }

    Object objPrevValue = ht.get(key);
    if (objPrevValue == null)
    {
      ht.put(key, value);
    }
    else
    {

      if (!(objPrevValue instanceof Double))
      {
        throw new IllegalArgumentException("\nValue for [" + key + "]==" + objPrevValue + " is a(n) " + objPrevValue.getClass().getName() + ", not a Double");
      }

      // previous value is already double
      double dPrevValue = ((Double) objPrevValue).doubleValue();
      double newValue = dPrevValue + value.doubleValue();
      ht.put(key, newValue);
    }

    return ht;
  }


  public static String vectorToString(Vector v)
  {
    if (v == null)
    {
      return "";
    }

    String s = "";

    for (int i = 0; i < v.size(); ++i)
    {
      Object o = v.elementAt(i);

      if (o instanceof String)
      {
        s += " " + ( (String) o) + "\n";
      }
      else
      {
        s += " " + o.toString() + "\n";
      }
    }

    return s;
  }


  public static String enumerationToString(Enumeration e)
  {

    if (e == null)
    {
      return "";
    }

    String s = "";

    for (int i = 0; e.hasMoreElements(); ++i)
    {
      Object o = e.nextElement();

      if (o instanceof String)
      {
        s += ", " + ( (String) o);
      }
      else
      {
        s += ", " + o.toString();
      }
    }

    s = "(" + (s.length() >= 2 ? s.substring(2) : "") + ")";
    return s;
  }


  public static boolean fuzzyStringContains(String txt, String toFind)
  {
    return (normalizeString(txt).indexOf(normalizeString(toFind)) >= 0) ? true : false;
  }

  public static String normalizeString(String txt)
  {
    if (txt == null)
    {
      return "";
    }
    String temp0 = txt.toLowerCase();
    String temp1 = replace(temp0, LINE_BREAK, " ");
    String temp2 = replace(temp1, CHAR_TAB + "", " ");
    String temp3 = temp2 + "";
    while (true)
    {
      temp3 = replace(temp2, "  ", " ");
      if (temp3.equals(temp2))
      {
        return temp3.trim();
      }
      else
      {
        temp2 = temp3 + "";
      }
    }
  }


  public GeneralUtils()
  {}

  public static final int STTT_EOF = StreamTokenizer.TT_EOF;
  public static final int STTT_WORD = StreamTokenizer.TT_WORD;


  public static final String DEFAULT_ENCODING = System.getProperty("file.encoding");
  public static final String FPS = File.separator;



}
