package nlk.spchker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.util.Vector;

public class Utils {
    
    public static final String tiny = "";

    public static final char   CHAR_ZERO   = (char) 32;  //- zero are defined as ' '

    public static final char   CHAR_TAB    = '\t';
    
    public static final char   CHAR_CR     = '$' ;
        
    public static final char   CASE_TO_LOWER  = '_';
    public static final char   CASE_INTACT    = '~';
    public static final char   CASE_TO_UPPER  = '^';

    public static final boolean BY_LINES     = true;
    public static final boolean BY_WORDS     = false;

    public static final int MAX_TRACE  = 3;
    public static final int MED_TRACE  = 2;
    public static final int MIN_TRACE  = 1;
    public static final int NO_TRACE   = 0;

    /**
     * bit[i] is 2 to the power i. 32768 does not fit in a short, so bit[15] is -32768.
     */
    public static final short bit[] = {(short)1,   (short)2,    (short)4,     (short)8,     (short)16,
      (short)32,  (short)64,   (short)128,   (short)256,   (short)512, 
      (short)1024,(short)2048, (short)4096,  (short)8192,  (short)16384, 
      (short)32768};

    /**
     * The literals match CASE_TO_LOWER and CASE_TO_UPPER; any other value leaves the word
     * unchanged.
     */
    protected static String adjustWordCase(String word, int vcase)
    {
        if (vcase == '_')
            return word.toLowerCase();

        if (vcase == '^')
            return word.toUpperCase();
        
        return word;
    }

    /**
     * Loads a text file and returns an array of its lines or words.
     *
     *  @param  fname    Name of the file to be loaded
     *  @param  byLines  Indicates if lines or words are to be returned:
     *                   BY_LINES or BY_WORDS
     *  @param  setcase  Case conversion to be performed before returning:
     *                   CASE_TO_LOWER: convert to lower case;
     *                   CASE_TO_UPPER: convert to upper case;
     *                   CASE_INTACT:   returned intact.
     *  @param  trace    Shows the file name if above 0,
     *                   and each line or word if above 1.
     *  @return          The array of lines or words read
     */
    
    public static String[] readFile(String  fname, 
                                    boolean byLines, 
                                    char    setcase, 
                                    int     trace) 
      throws FileNotFoundException, IOException 
    {
        if (trace > NO_TRACE)
            System.out.println("Loading [ " + fname + " ]");

        File f = new File(fname);
        long len = f.length();

        BufferedReader in = new BufferedReader (new FileReader(f));
        try {
        // Initial capacity is guessed from the file size. For example, 800 bytes gives 110 slots.
        Vector v = new Vector((int)(10 + len / 8));
        String l;
        int  n = 0;
        
        if (byLines) {
            for (l = in.readLine(); l != null; l = in.readLine()) {
                n++;
                if (setcase == CASE_TO_LOWER)
                    l = l.toLowerCase();
                else if (setcase == CASE_TO_UPPER)
                    l = l.toUpperCase();

                if (trace>MIN_TRACE)
                    System.out.println(l);

                v.addElement(l);
            }
        }
        else {
            String w;
            StreamTokenizer stok = new StreamTokenizer (in);
            // After the reset, chars 0-255 are word chars except space and tab through CR, so a
            // word is any run of other characters, punctuation included. Quotes and comments get
            // no special handling.
            stok.resetSyntax();
            stok.wordChars(0, 255);
            stok.whitespaceChars(' ', ' ');
            stok.whitespaceChars('\t', '\r'); 
            boolean EOF = false;
            int nt;

            while (true && !EOF) {
                try {
                    nt = stok.nextToken();
                } 
                catch (IOException e) {
                    EOF = true;
                    break;
                }
                switch(nt) {
                case StreamTokenizer.TT_EOF:
                    EOF = true;
                    break;
                case StreamTokenizer.TT_WORD:
                    n++;
                    w = stok.sval.trim();
                    
                    if (setcase == CASE_TO_LOWER)
                        w = w.toLowerCase();
                    else if (setcase == CASE_TO_UPPER)
                        w = w.toUpperCase();

                    if (trace>MIN_TRACE)
                        System.out.println(w);

                    v.addElement(w);
                }
            }
        }
        
        // n counts exactly the elements added, so the array is filled with no nulls.
        String sarray[] = new String [n];
        v.copyInto(sarray); //-- Copies the components of this vector into 
                            //   the specified array.
        return sarray;   
        } finally {
            in.close();
        }
    }  
    
    
    /**
     * Initial snapshot taken at class load, so the first memSnapshot reports the change since
     * then.
     */
    private static  Runtime rto          = Runtime.getRuntime();
    private static  long    MemTot       = rto.totalMemory();
    private static  long    MemFree      = rto.freeMemory();
    private static  long    PrevMemTot, PrevMemFree, MemChg;
    
    
    public static void memSnapshot(String s) {
        

          PrevMemTot   = MemTot;
          PrevMemFree  = MemFree;
          MemTot       = rto.totalMemory();
          MemFree      = rto.freeMemory();
          // Used memory before minus used memory now; a positive value means memory was freed. For
          // example, 50 MB used, then 60 MB, gives -10 MB.
          MemChg      = PrevMemTot - PrevMemFree - (MemTot - MemFree);
         System.out.println("Mem: " 
           + MemToStr(MemFree,'m') + "/" + MemToStr(MemTot,'m') +
           "\tChg: " + MemToStr(MemChg,'k')
           + "\t| "   + s);
    }
    


    public static String MemToStr(float x, char units) {
        
        // Decimal units: 'm' divides by 1000000, not 2 to the power 20.
        float divisor = units=='m'? 1000000: units=='k'? 1000: 1;
        return units(x,divisor," "+units+"b");
    }
    
    public static String MemToStr(float x, String units) {
    
        float divisor = units.indexOf("m")>=0? 1000000: units.indexOf("k")>=0? 1000: 1;
        return units (x, divisor, units+"b");
    }

    public static String units(double x, double divisor, String magnitude) {
      
        // Adding 0.0005 and then keeping three decimals rounds to the nearest thousandth. For
        // example, 1234567 / 1e6 gives "1.235". Exponent notation is kept whole.
        String s = Double.toString((x/(divisor==0? 1:divisor)) + 0.0005);
        int p = s.indexOf('.');
        if (p<0) 
          return s+magnitude;
        if (s.indexOf('E')>0) p=s.length();
      
        else p=Math.min(p+4,s.length());
        return s.substring(0,p) + magnitude;
    }

    /**
     *
     * Binary search to find the position in an array where a certain target
     * String should fit in order to preserve the lexicographical ordering
     *
     * @param sa  The array of String's that have been sorted lowest->highest
     *            according to the ASCII table using String.compareTo()
     * @param key The String to search for
     * @return    The offset of the first element that is greater than or equal to key, 
     *            or sa.length (one larger than the highest index in the array) 
     *            if there is no such element.
     */

    public static int binSearch(Object[] sa, String key) {
        
        // low and high start one past each end and are never indexed. Elements at or below low are
        // less than key, and elements at or above high are at least key. An empty array gives 0,
        // and duplicates give the first match.
        int low    = -1;
        int high   =  sa.length;
        int mid, c;
        String w;
        
        while (high - low > 1) {
            
            mid = (low + high) / 2;
            w   = sa[mid].toString();
            c   = key.compareTo(w);

            if (c <= 0) high = mid;
            else        low  = mid;
        }
        
        return high;
    }

    
        
    public static int binSearch(Vector sa, String key) {
        
        int low    = -1;
        int high   =  sa.size();
        int mid = 0, c;
        String w;
        
        while (high - low > 1) {
            
            mid = (low + high) / 2;
            w   = sa.elementAt(mid).toString();
            c   = key.compareTo(w);

            if (c <= 0) high = mid;
            else        low  = mid;
        }
        
        return high;
    }

    
    private static BufferedReader _kb;

    public static String getUserInput(String msg) throws IOException {

        if (_kb == null) _kb = new BufferedReader (new InputStreamReader(System.in));
        BufferedReader kb = _kb;
        System.out.println(msg);

        // At end of input readLine returns null, and trim then throws NullPointerException.
        return kb.readLine().trim();
     }
     
    /**
     * Returns the next odd number above n that isPrime accepts. For example, 7 goes to 9, which is
     * rejected, then 11. Below 1 it gives 1.
     */
    public static int findLargerPrime(int n) {

        if (n < 1) return 1;

        int x = n + ((n % 2 == 0)? 1: 2);
        
        while (!isPrime(x)) x += 2 ;

        return x;
    }
    

    /**
     * Returns the next prime below n; 1 when there is none. For example, 3 gives 2.
     */
    public static int findSmallerPrime(int n) {

        if (n < 4) return (n == 3)? 2: 1;

        int x = n - ((n % 2 == 0)? 1: 2);
        
        while (!isPrime(x)) x -= 2 ;

        return x;
    }

    
    /**
     * 2 is accepted, other even numbers and 1 are rejected; only odd divisors up to the
     * square root are tried.
     */
    public static boolean isPrime(int n) {

        if (n == 2) return true;
        if (n % 2 == 0 || n <= 1) return false;

        int divisor = 3;
        
        while( divisor * divisor <= n) {
            
            if (n % divisor == 0)
                return false;
            else
                divisor += 2;
        }
        
        return true;
    }
    
    /**
     * Packs two chars into one, relying on native unicode.  Will be 2x shorter with only 1-byte chars
     */

    public static String ZStr(String s) {

     // The first char goes to the high byte and the second is added, so this is lossless only for
     // chars below 256. For example, "ab" becomes 0x6162, and the odd "abc" adds 0x6320 with a
     // space as low-byte pad.
     int l  = s.length();
     int ol = l/2;
     StringBuffer out= new StringBuffer(ol+1);
     int i, cc;
     int j = 0;
     for (i=0; i<ol ; i++) {
         cc = s.charAt(j) << 8; j++;
         out.append((char)(cc + s.charAt(j))); j++;
     }
     if (l%2 != 0) {
         out.append((char)((s.charAt(j) << 8)  | ' '));
     }
     return out.toString();
    }
    
    /**
     * Inverse of ZStr; a trailing pad space is dropped.
     */
    
    public static String unZStr(String s) {

     int l  = s.length();
     if (l==0) return "";
     int cc, i;
     StringBuffer out= new StringBuffer(2*l);
     for (i=0, l--; i<l; i++) {
         cc = s.charAt(i);
         // A zero high byte is skipped, so a packed char below 256 yields one char.
         if ((cc>>8) != (char)0)
         out.append((char)(cc>>8));
         out.append((char)(cc&255));
     }
     cc = s.charAt(i);
     out.append((char)(cc>>8));
     cc&=255;
     // A real trailing space at an even length is dropped too. For example, "a " packs to 0x6120
     // and unpacks to "a".
     if (cc != ' ')
     out.append((char)(cc));
     return out.toString();
    }
    
    
    /**
     * Replaces every occurrence of lookFor in text with replacement
     */
    
    public static String replace (String text, String lookFor, String replacement) {
        
        StringBuffer sb  = new StringBuffer(1 + (text.length() + replacement.length())*2);
        int          l   = lookFor.length();
        int          p, start = 0;
        
        for (p = text.indexOf(lookFor); p>=0; p = text.indexOf(lookFor, start)) {
            
            sb.append(text.substring(start, p));
            sb.append(replacement);
            // The search resumes after the replaced text, so matches never overlap or get
            // rescanned. For example, replace("aaa","aa","b") gives "ba".
            start = p+l;
        }
        
        sb.append(text.substring(start));
        
        return sb.toString();
    }
  
}
