package nlk.spchker;

public class WordSetSB {	
    
    public static boolean SHOW_KEYS = true;
    public static boolean USE_TABS  = true;
    
    public static boolean NO_KEYS = false;
    public static boolean NO_TABS = false;
    
    static final char tab = '\t';

    /**
     * Counts every put, so duplicates count too.
     */
    int          size; 
    StringBuffer sbuf;
    
    public WordSetSB() { 
        sbuf = new StringBuffer(); 
        size = 0;
    }
    
    public WordSetSB(String s) {
        sbuf = new StringBuffer(s+tab); 
        size = 1;
    }
    
    /**
     * Each key is followed by a TAB, e.g. "a\tb\t"; duplicates are not checked.
     */
    public void put(String key) {
        sbuf.append(key+tab);
        size++;
    }
    
    public int size() {
        return size;
    }
    
    /**
     * Prints the heading, if not empty, followed by the TAB-separated keys
     *
     * @param heading to be printed first
     * @param usetabs not used
     */  
    
    public void dumpKeys(String heading, boolean usetabs) {
        
        // heading must not be null.
        if (!heading.equals("")) System.out.print(heading);
        System.out.println(sbuf.toString());
    }
    
    public void dumpKeys(String heading) {
        dumpKeys(heading, true);
    }
    
    /**
     * Returns the StringBuffer as a String (TAB-delimited)
     */
    
    public String toString()
    { return sbuf.toString(); }
    
    /**
     * Returns the StringBuffer object
     */
    
    public StringBuffer getSBOContents()
    { return sbuf; }
    
    /**
     * Returns true or false according to whether w is one of the keys
     */
    
    public boolean containsKey(String w) {
        // A match must start the buffer or follow a TAB, and end with a TAB, so only whole keys
        // match. For example, "cat" is not found in "bobcat\t".
        String s = sbuf.toString(); 
        int p = -1;
        do {
            p = s.indexOf(w+tab, p+1);
            if (p<0) return false;
        }
        while (p!=0 && s.charAt(p-1) != tab);
        return true;
    }      
}
