/*
 * Drives GeneralUtils from a main method and prints the results. It prints a six-entry hashtable
 * as key and value vectors and as a table. Then it passes two Double entries to
 * addDoubleToHashtableElem and prints that table again.
 */
package us.quadenia.util;

import java.util.Hashtable;
import java.util.Vector;

public class testGeneralUtils
{
    public static void main(String[] args)
    {
        Hashtable ht = new Hashtable();
        ht.put("Walmart", "Creighton");
        ht.put("Albertsons", "9th avenue and Bayou");
        ht.put("Winn Dixie", "Bayou");
        ht.put("Target", "Bayou");
        ht.put("Apple Market", "Scenic Hwy.");
        ht.put("Walgreens", "Cervantes");

        // Elements 0 and 1 of the returned vector are printed below as the keys and the values.
        Vector v = GeneralUtils.hashtableToSortedVectors(ht);

        msg("Keys  : " + v.elementAt(0).toString());
        msg("Values: " + v.elementAt(1).toString());

        msg("\nTabular form:");
        msg(GeneralUtils.hashtableToString_keysSorted(ht));

        msg("\n\nTesting adding double to hashtable:");
        // A fresh table holds only the two Double entries that the calls below target.
        ht = new Hashtable();
        ht.put("k1", new Double(1.0));
        ht.put("k2", new Double(2.0));
        GeneralUtils.addDoubleToHashtableElem(ht, "k1", new Double(2.5));
        GeneralUtils.addDoubleToHashtableElem(ht, "k2", new Double(10.5));
        msg(GeneralUtils.hashtableToString_keysSorted(ht));

    }

    public static void msg(String m)
    {
         System.out.println(m);
    }

}
