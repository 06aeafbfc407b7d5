/*
 * Keeps a table from string ids to Vectors of child ids, and addNode keeps each list free of
 * duplicates. deleteNode reads an id's parents from a second tree and removes the id from those
 * parents' lists in this one. Only put, remove, addNode and deleteNode are synchronized.
 */
package nlk.indexer;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * A hash of strings mapping each id to the ids of its children.
 */
public class AncestorTree implements Serializable {
    private Hashtable _table = new Hashtable();
    /**
     * When false, deleteChild drops a parent key whose child list has become empty; the
     * no-argument constructor leaves it false.
     */
    private boolean _allowEmptyVectors=false;
    private static final long serialVersionUID = -5710958780349138906L;

    public AncestorTree(boolean allowEmptyVectors) {
        _allowEmptyVectors = allowEmptyVectors;
    }

    public AncestorTree() {
        _allowEmptyVectors=false;
    }

    public void dump() {
        dumpAux("root");
    }

    public void dumpAux(String id) {
    }

    public void contents() {
        Enumeration e = _table.keys();
        while(e.hasMoreElements()) {
            String id = (String)e.nextElement();
            Vector kids = get(id);
            System.out.print(id + ": ");
            Iterator i = kids.iterator();
            while(i.hasNext()) {
                String nextId = (String)i.next();
                System.out.print(" " + nextId);
            }
            System.out.println();
        }
    }
    public Enumeration keys() {
        return _table.keys();
    }

    public Enumeration elements() {
        return _table.elements();
    }

    public synchronized void put(String id, Vector v) {
        _table.put(id,v);
    }

    public Vector get(String id) {
        return (Vector)_table.get(id);
    }

    public synchronized void remove(String id) {
        _table.remove(id);
    }

    public int size() {
        return _table.size();
    }

    public synchronized void addNode(String id, String childId) {
        Vector res = get(id);
        // A missing key starts a new list, so the first child added for "a" creates the entry "a"
        // -> [child].
        if(res==null) {
            res = new Vector();
        }
        // A child already in the list is skipped without calling put, so adding the same pair
        // twice leaves one entry.
        if(res.contains(childId)==false) {
            res.add(childId);
            put(id,res);
        }
    }

    /**
     * Stores an empty Vector only if the id is absent; an existing list is put back unchanged.
     */
    public synchronized void addNode(String id) {
        Vector res = get(id);
        if(res==null) {
            res = new Vector();
        }
        put(id,res);
    }

    // get the ancestors and remove them in this tree
    public synchronized void deleteNode(String id, AncestorTree other) {
        try {
            // If the other tree holds "c" -> ["a","b"], this removes "c" from the child lists of
            // "a" and "b" here.
            Vector idParents = other.get(id);
            if(idParents != null) {
                Iterator e = idParents.iterator();
                while(e.hasNext()) {
                    String parentId = (String)e.next();
                    deleteChild(parentId, id);
                }
            }
        }
        catch(NullPointerException npe) {
            System.out.println("AncestorTree::deleteNode " + npe);
            npe.printStackTrace();
        }
    }

    /**
     *Determine if the passed in parentId has a child resource of childId
     */
    public boolean containsChild(String parentId, String childId) {
        Vector res = get(parentId);
        if(res != null) {
            return res.contains(childId);
        }
        else
            return false;
    }

    // remove a parent child relationship
    public void deleteChild(String parentId, String childId)
        throws NullPointerException {
        Vector res = get(parentId);
        if(res != null) {
            res.remove(childId);
            // Once the last child is removed with empty vectors disallowed, get(parentId) returns
            // null rather than an empty Vector.
            if(res.size()==0 && _allowEmptyVectors==false)
                _table.remove(parentId);
            else
                put(parentId,res);
        }
        else {
            throw new NullPointerException("Trying to delete a child from a parent with no children P:" + parentId + " C:" + childId);
        }
    }
}
