/*
 * Holds a set of words as the keys of its parent table, storing null as every value. It adds
 * union, sorted listing and conversion to a tab-separated WordSetSB. Sorting copies the keys into
 * a SortableVector, so each sorted call rebuilds the order from scratch.
 */
package nlk.spchker;

import java.util.Enumeration;

public class WordSetHT extends Set {	
    
    public static boolean SHOW_KEYS = true;
    public static boolean USE_TABS  = true;
    
    public static boolean NO_KEYS = false;
    public static boolean NO_TABS = false;
    
    public WordSetHT () { 
        super(); 
    }

    public WordSetHT (int capac) { 
        super(capac); 
    }

    public WordSetHT (int capac, float lf) { 
        super(capac, lf); 
    }

    public void put (Object obj) {
        put (obj, null);
    }
    
    /**
     * The copy is a new set filled through union, so it holds the same key objects in a separate
     * table.
     */
    public Object clone() 
    {
        WordSetHT ws = new WordSetHT();
        ws.union(this);
        return ws;
    }
    
    /**
     * Each key of A is put with a null value, the same way put(obj) stores a word.
     */
    public void union (WordSetHT A) {
        Enumeration keys = A.keys();
        while (keys.hasMoreElements()) {
            Object w = keys.nextElement();
            put (w, null);
    }       
    }
    
    /**
     * 
     * Generates Enumeration of words in sorted order
     */
    
    public Enumeration sortedKeys () {
        
        SortableVector SV = new SortableVector (this.keys(), this.size());
        SV.sort();
        return SV.elements();
    }
    
    /**
     *
     * Converts to a TAB-separated WordSetSB holding the words in sorted order
     */
    
    public WordSetSB convertToSB() {
        
        Enumeration words = sortedKeys(); 
        WordSetSB sb = new WordSetSB();
        
        // A word that fails, such as a non-String key failing the cast, is printed and skipped, so
        // the remaining words are still converted.
        while (words.hasMoreElements()) {
            try {
                sb.put((String)words.nextElement());
            } 
            catch(Exception e) {
                e.printStackTrace();
            } 
        }
        return sb;
    }

    public String toString()
    { return convertToSB().toString(); }
    
    public void dumpKeys(String heading) {
        
        if (heading != null && !heading.equals("")) System.out.print(heading);

        Enumeration words = sortedKeys();

        while (words.hasMoreElements()) {
            System.out.print((String)words.nextElement() + " ");
        }
        System.out.println();
    }
}
