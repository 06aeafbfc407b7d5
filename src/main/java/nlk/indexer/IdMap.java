/*
 * Builds a two-level Swing tree from a Hashtable that maps String keys to Vectors of search
 * results. The root carries rootLabel, each key becomes an IdGroup labelled "key:count", and each
 * ResourceSearchResult or WebSearchResult becomes a leaf node whose user object is an
 * IdMapCellRenderer. Groups are ordered by makeIdTopLevel using sortKeys, and any group holding a
 * web result is moved after all other groups. IdEntry is a separate node type that makeIdTopLevel
 * does not use.
 */
package nlk.indexer;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

public class IdMap {
    
    private IdGroup root;
    
    public IdMap(Hashtable ht, String rootLabel) {
        root = makeIdTopLevel(ht,rootLabel);
    }
    
    public IdGroup getRoot() {
        return root;
    }

    /**
     * Largest Vector first, and equal sizes fall back to alphabetical key order; with "b" holding
     * 5 items and "a" and "c" holding 3 each, the order is b, a, c. Every value must be a Vector
     * and every key a String, or the casts throw.
     */
    public Vector sortKeys(final Hashtable ht) {
        Vector res = new Vector();
        for (Enumeration e = ht.keys();e.hasMoreElements();) {
            String key = (String) e.nextElement();
            res.add(key);
        }
        Collections.sort(res,new Comparator() {
            public int compare(Object o1,Object o2) {
                String key1 = (String) o1;
                int s1 = ((Vector) ht.get(key1)).size();
                String key2 = (String) o2;
                int s2 = ((Vector) ht.get(key2)).size();
                if (s1 < s2)
                    return 1;
                else if (s1 == s2)
                    return key1.compareTo(key2);
                return -1;
            }
        });
        return res;
    }
    
    public IdGroup makeIdTopLevel(Hashtable ht, String rootLabel) {
        IdGroup res = new IdGroup(rootLabel);
        // put all of the web sites at the end
        Vector webSites = new Vector();
        Vector keysInOrder = sortKeys(ht);
        for (Enumeration e = keysInOrder.elements();e.hasMoreElements();) {
            String key = (String) e.nextElement();
            Vector kids = (Vector) ht.get(key);
            // The count includes every element of the Vector, even elements of other types that
            // the loop below skips; "news" with three items becomes "news:3".
            IdGroup parent = new IdGroup(key + ":" + kids.size());
            boolean add = true;
            for (Enumeration k = kids.elements();k.hasMoreElements();) {
                Object name = k.nextElement();
                if (name instanceof ResourceSearchResult) {
                    ResourceSearchResult rsr = (ResourceSearchResult) name;
                    DefaultMutableTreeNode dmtn = new DefaultMutableTreeNode(new IdMapCellRenderer(new CellTextDSD(rsr.getName(),rsr.getDesc(),rsr.getLocation(),rsr.getScore()),rsr.getIcon(),rsr),true);
                    parent.add(dmtn);
                }
                else if (name instanceof WebSearchResult) {
                    WebSearchResult wsr = (WebSearchResult) name;
                    DefaultMutableTreeNode dmtn = new DefaultMutableTreeNode(new IdMapCellRenderer(new CellTextDSD(wsr.getName(),wsr.getDesc(),wsr.getLocation(),wsr.getScore()),wsr.getIcon(),wsr),true);
                    parent.add(dmtn);
                    // One web result is enough to send the whole group to the end.
                    add = false;
                }
            }
            if (add)
                res.add(parent);
            else
                webSites.add(parent); // add to end group
        }
        // now add the web sites
        for (Enumeration e = webSites.elements();e.hasMoreElements();) {
            res.add((IdGroup) e.nextElement());
        }
        return res;
    }

    /**
     * The name is stored as the node's user object, which IdMapPanel's renderer shows when it is a
     * String.
     */
    public static class IdGroup extends DefaultMutableTreeNode {
        
        public IdGroup (String name) {
            super(name);
        }
        

public void setName(Object name) {
setUserObject(name);
}

public Object getName() {
return getUserObject();
}
}

public static class IdEntry extends DefaultMutableTreeNode {
/**
 * Kept in this field rather than in the user object, so a tree renderer reading getUserObject does
 * not see it.
 */
private Object name;
private Object sr;

public IdEntry(Object name) {
    this.name = name;
}

public void setName(Object name) {
    this.name = name;
}

public Object getName() {
    // For a ResourceSearchResult a new renderer is built on every call, with the location taken
    // from ResultTableModel.getLocation instead of from the result itself.
    Object value = name;
    if (value instanceof ResourceSearchResult) {
        ResourceSearchResult rsr = (ResourceSearchResult) value;
        return new IdMapCellRenderer(new CellTextDSD(rsr.getName(),rsr.getDesc(),ResultTableModel.getLocation(rsr),rsr.getScore()),rsr.getIcon(),rsr);
    }
    else if (value instanceof String) {
        return value;
    }
    return name;
}

public void setSearchResult(String sr) {
    // The String stored here is what getLocation returns.
    this.sr = sr;
}

public Object getLocation() {
    return sr;
}
public String toString() {
    return getName().toString();
}
}

}
