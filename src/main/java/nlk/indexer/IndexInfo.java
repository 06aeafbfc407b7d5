/*
 * Keeps the link tables for indexed resources and saves them to one file in the index directory.
 * `_root` maps a parent id to its child ids, and `_parent` holds the reverse. `addNode` and
 * `deleteNode` always change both of them together. `_folder` holds folder membership, `_indexed`
 * lists the ids that have been indexed, and `_names` maps each id to its title. Both constructors
 * build the file path and then either load the five tables or delete the file and start empty.
 * `store` and `read` must write and read the five objects in the same order. `cycleExists` walks
 * `_root` depth first.
 */
package nlk.indexer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;
import nlk.base.ResourceReference;

public class IndexInfo implements Serializable {
  /**
   * The file name is joined to `CMIndex.getIndexDir()` in both constructors, so every instance
   * reads and writes the same file.
   */
  private static String FILE_NAME = "cycle.dat";
  /**
   * Keyed by parent id, with a Vector of child ids as the value. `addNode(String, String)` fills
   * it in step with `_parent`, and `getContained` reads from it.
   */
  private AncestorTree _root    = null;  // all resources under a map or the whole repository
  /**
   * The inverse of `_root`: keyed by child id, listing its parents. Its keys are what `findUsed`
   * reports as used ids.
   */
  private AncestorTree _parent  = null;
  public AncestorTree _folder  = null;  // reflexive relationship of the predefined folder. We need a table for getting map children in the published library map like ancestor tree. 
  /**
   * Ids appended by `addIndexed`, which skips an id already present. `alreadyIndexed` reads this
   * list.
   */
  private Vector         _indexed = null;  // resources with content under a map or the whole repository
  /**
   * Maps an id string to its title. The `addNode` and `addFolderNode` overloads only fill missing
   * titles. `addIndexed` overwrites a title when it differs.
   */
  public Hashtable     _names   = null;  // Record all id with title in the whole repository.
    
  /**
   * The full path built by the constructors. `store()` and `read()` without arguments use it.
   */
  private String       _storedFilename = "";

  /**
   * Set only by `read(String)`, when the file exists but cannot be read back.
   */
  private boolean     _loadingError = false;
  
  /**
   * Loads the stored tables. If the file is absent, the tables start empty.
   */
  public IndexInfo() {
    _storedFilename = CMIndex.getIndexDir() + File.separator + FILE_NAME;
    read();
  }

  /**
   * Create an IndexInfo object.  If the reset boolean is true, then the index is
   * deleted and re-initialized
   * @param reset true if the IndexInfo object should be reinitialized
   */
  public IndexInfo(boolean reset) {
    _storedFilename = CMIndex.getIndexDir() + File.separator + FILE_NAME;
    
    // `reset` deletes the file before reading. `read` then finds no file and takes the empty-table
    // branch.
    if(reset) reset();
    else read();
  }

  /**
   * For each folder key, rebuilds that id's entry in `CMIndex.masterAcl`: the old ACL is removed,
   * then a new `ProjectACLLink` is added under the title from `_names`. The removal happens before
   * the try, so a folder whose link throws `NullPointerException` stays removed. The catch logs it
   * and the loop continues with the next folder.
   */
  public void updateMasterACL() {
    Enumeration keys = _folder.keys();
    while (keys.hasMoreElements()) {
      String pidStr = (String)keys.nextElement();
      ObjectId pid = new ObjectId(pidStr);
      CMIndex.masterAcl.remACL(pid);

      // Add top level maps to the *Project* ACL
          ProjectACLLink pal = null;

          try { 
             pal = new ProjectACLLink(pid);
             CMIndex.masterAcl.addACL(pid, pal, (String)_names.get(pidStr));
	  } catch (NullPointerException npe) {
              System.out.println("Project " + pid + " has no acl ");
	  }
    }
  }
	
  public void reset() {
    File f = new File(_storedFilename);
    if(f.exists()) {
      f.delete();
    }

    read();
  }

  public void store() {
    store(_storedFilename);
  }
  
  public void read () {
    read(_storedFilename);
  }
  
  /**
   * Writes the five tables in a fixed order that `read(String)` must consume in the same order.
   * Any exception is printed and swallowed, so the caller gets no signal of failure.
   */
  public synchronized void store(String filename) {
    ObjectOutputStream oos = null;
    try {
      oos = new ObjectOutputStream (new FileOutputStream (filename));
      oos.writeObject(_root);
      oos.writeObject(_parent);
      oos.writeObject(_folder);
      oos.writeObject(_indexed);
      oos.writeObject(_names);
      oos.close();
    }
    catch (Exception e) {
      System.out.println("IndexInfo::store while writing out IndexInfo file fn:" + filename + " " + e);
      e.printStackTrace();
    }
  }

  // If reading the stored data fails, empty tables are used and
  // _loadingError is set.
  public synchronized void read (String filename) {
    ObjectInputStream ois = null;

    try {
      // The casts expect exactly the order `store` used. A shorter file or a wrong type throws and
      // lands in the generic catch.
      ois = new ObjectInputStream (new FileInputStream (filename));
      _root = (AncestorTree)ois.readObject();  
      _parent = (AncestorTree)ois.readObject();
      _folder = (AncestorTree)ois.readObject();
      _indexed = (Vector)ois.readObject();
      _names = (Hashtable)ois.readObject();
      ois.close();
    }
    catch(FileNotFoundException fnfe) {
      // A missing file is treated as a fresh start, so `_loadingError` is left as it was.
      System.out.println("Could not find file " + filename + ". Initializing a new IndexInfo.");
      _root = new AncestorTree();
      _parent = new AncestorTree();
      _folder = new AncestorTree();
      _indexed = new Vector();
      _names = new Hashtable();
    }
    catch(Exception e) {
      // Some fields may already hold values read before the failure. All five are replaced with
      // empty tables so they stay consistent with each other.
      System.out.println("IndexInfo::read while reading in IndexInfo file " + e);
      e.printStackTrace();

      _root = new AncestorTree();
      _parent = new AncestorTree();
      _folder = new AncestorTree();
      _indexed = new Vector();
      _names = new Hashtable();
      _loadingError = true;
    }
  }

  /**
   * Prints the table sizes, then the contents of each table with ids translated through `_names`,
   * then the unused ids that are not folders.
   */
  public void dump() {
    System.out.println("\n=================== INDEX INFO ===================\n");
    System.out.println("-------------------");
    System.out.println("TABLE\t | ELEMENTS");
    System.out.println("-------------------");
    System.out.println("Root\t | " + _root.size() );
    System.out.println("Parent\t | " + _parent.size());
    System.out.println("Folder\t | " + _folder.size());
    System.out.println("Indexed\t | " + _indexed.size());
    System.out.println("-------------------\n");

    System.out.println("TABLE: Root");
    System.out.println("====================================================");
    Enumeration e = _root.keys();
    String key,name;
    Vector includes;
    
    while (e.hasMoreElements()) {
      key = (String) e.nextElement();
      name = (String) _names.get(key);
      if (name != null) {
        // The `\r` returns the cursor to the line start, so on a terminal the name (cut to 24
        // characters) is printed over the leading tabs. For example, a 30-character title shows
        // its first 24 characters.
        System.out.println("\t\t\t | INCLUDES\r" + name.substring(0,name.length()<24?name.length():24));
      }
      includes = _root.get(key);
      if (includes == null) {
        System.out.println("\t\t\t | It includes no resources." );
      } else {
        for(int j=0; j<includes.size();j++) {
          System.out.println("\t\t\t | " + _names.get(includes.get(j)) );
        }
      }
      System.out.println("----------------------------------------------------");
    }
    
    System.out.println("====================================================\n\n");

    int i=0;

    System.out.println("TABLE: Parent");
    System.out.println("====================================================");
    Enumeration e1 = _parent.keys();
    Vector includedBy ;
    while (e1.hasMoreElements()) {
      key = (String) e1.nextElement();
      name = (String) _names.get(key);
      
      if (name != null) {
        System.out.println("\t\t\t | INCLUDED BY\r" + name.substring(0,name.length()<24?name.length():24));
      }
      
      includedBy = _parent.get(key);
      if (includedBy == null) {
        System.out.println("\t\t\t | It is included by no resource." );
      } else {
        for(int j=0; j<includedBy.size();j++) {
          System.out.println("\t\t\t | " + _names.get(includedBy.get(j)) );
        }
      }
      System.out.println("----------------------------------------------------");
    }
    System.out.println("====================================================\n\n");

    System.out.println("TABLE: Folder");
    System.out.println("====================================================");
    Enumeration e2 = _folder.keys();
    
    while (e2.hasMoreElements()) {
      key = (String) e2.nextElement();
      name = (String) _names.get(key);
      if (name != null ) {
        System.out.println("\t\t\t | INCLUDES\r" + name.substring(0,name.length()<24?name.length():24) );
      }
      includes = _folder.get(key);
      if (includes == null ) {
        System.out.println("\t\t\t | The vector is null.");
      } else if ( includes.size() == 0 ) {
        System.out.println("\t\t\t | The folder is empty.");
      } else {
        for ( int j=0; j<includes.size(); j++) {
          System.out.println("\t\t\t | " + _names.get(includes.get(j)) );
        }
      }
      System.out.println("----------------------------------------------------");
    }
    System.out.println("====================================================\n\n");

    System.out.println("TABLE: Names");
    System.out.println("====================================================");
    System.out.println("OBJECT ID\t | RESOURCE NAME");
    System.out.println("----------------------------------------------------");
    Enumeration e3 = _names.keys();
    while (e3.hasMoreElements()) {
      key = (String) e3.nextElement();
      // Ids longer than 15 characters are shown as "..." plus their last 12 characters. For
      // example, for a 20-character id that is characters 8 to 19.
      if ( key.length()> 15 ) System.out.print("..." + key.substring(key.length()-12));
      else System.out.print( key + "\t");

      name = (String) _names.get(key);
      if (name == null) System.out.println("\t | -> Something is wrong here, it should have a name");
      else System.out.println("\t | " + name);
      System.out.println("----------------------------------------------------");
    }
    System.out.println("====================================================\n\n");

    System.out.println("TABLE: Unused resources");
    System.out.println("====================================================");
    System.out.println("OBJECT ID\t | RESOURCE NAME");
    System.out.println("----------------------------------------------------");
    // Unused ids can include folder keys, which `isFolder` filters out here.
    Vector v = findUnused();
    Enumeration e4 = v.elements();
    while (e4.hasMoreElements()) {
      key = (String) e4.nextElement();
      if ( ! isFolder(key) ) {
        if ( key.length()> 15 ) System.out.print("..." + key.substring(key.length()-12));
        else System.out.print( key + "\t");
        name = (String) _names.get(key);
        if (name == null) System.out.println("\t | -> Something is wrong here, it should have a name");
        else System.out.println("\t | " + name);
        System.out.println("----------------------------------------------------");
      }
    }
    System.out.println("====================================================\n\n");
  }

  public Vector getContained(String id) {
      return _root.get(id);
  }

  public Vector getUsers(String id) {
      return _parent.get(id);
  }

  public Vector getFolderContents(String id) {
      return _folder.get(id);
  }

  /**
   * Copies the folder keys into a new Vector sized to the folder count.
   */
  public Vector getFolders() {
      Vector v = new Vector(_folder.size());
      Enumeration e = _folder.keys();
      while (e.hasMoreElements()) v.add(e.nextElement());
      return v;
  }

  /**
   * Scans every folder key and compares it case-insensitively, stopping at the first match. The
   * cost grows with the number of folders.
   */
  public boolean isFolder(String id) {
    boolean isFolder = false;
    Enumeration e = _folder.keys();
    while (e.hasMoreElements() && ! isFolder) {
      isFolder = e.nextElement().toString().equalsIgnoreCase(id);
    }
    return isFolder;
  }

  public Vector findDuplicates() {

    return null;
  }

  /**
   * Starts from every id in `_names` and removes each id in `findUsed`. For example, names {A, B,
   * C} with `_parent` keys {B} give {A, C}. `Vector.remove` returns false when the id has no
   * title, and that case is logged.
   */
  public Vector findUnused() {
    Vector v = new Vector ();
    Enumeration e = _names.keys();
    while ( e.hasMoreElements() ) v.add(e.nextElement());

    Vector used = findUsed();
    Enumeration e1 = used.elements();
    String usedId;
    while (e1.hasMoreElements() ) {
      usedId = (String) e1.nextElement();
      if ( ! v.remove(usedId) ) {
        System.out.println(usedId + " is an id that is not in the folder list.  This should not happen.");
      }
    }
    
    return v;
  }

  /**
   * Ids that appear as a child of some parent, taken from the keys of `_parent`.
   */
  public Vector findUsed() {
    Vector v = new Vector ();
    Enumeration e = _parent.keys();
    while ( e.hasMoreElements() ) v.add(e.nextElement());
    return v;
  }
    
  /**
   * Ids that have an entry in `_root`, that is, ids recorded as parents.
   */
  public Vector findUses() {
    Vector v = new Vector ();
    Enumeration e = _root.keys();
    while ( e.hasMoreElements() ) v.add((String)e.nextElement());
    return v;
  }

  /**
   * Removes `rid` from both link tables, the folder table, the indexed list and `_names`, then
   * writes the file. `deleteNode` already calls `deleteIndexed`, so the last removal finds nothing
   * left; `Vector.remove` and `Hashtable.remove` accept absent keys.
   */
  public synchronized void clear(String rid) {  // a map
    boolean writeOut = false;
    deleteNode(rid, writeOut);
    deleteFolderNode(rid, writeOut);
    deleteIndexed(rid, writeOut);
    store();
  }

  /**
   * Removes `id` from the children of every folder. Folder keys themselves are left in place.
   */
  public synchronized void resetIdInFolders(String id) {
    Enumeration e = _folder.keys();
    while ( e.hasMoreElements() ) {
      String key = (String) e.nextElement();
      if ( _folder.containsChild(key, id) ) _folder.deleteChild(key, id);
    }
  }

  public synchronized void resetIdInFolder(String folderid, String id) {
      if ( _folder.containsChild(folderid, id) ) _folder.deleteChild(folderid, id);
  }

  /**
   * Appends `id` at most once and sets its title when missing or changed. Nothing is written to
   * disk here.
   */
  public synchronized void addIndexed(String id, String cmapName) { // a map
    boolean modified = false;
    if ( ! _indexed.contains(id) ) {
      _indexed.add(id);
      modified = true;
    }
    if ( _names.get(id) == null || ! _names.get(id).equals(cmapName) ) {
      _names.put(id, cmapName);
      modified = true;
    }
  }

  public void deleteIndexed(String id) {
      deleteIndexed(id, true);
  }

  /**
   * `Vector.remove(Object)` drops only the first occurrence, and `addIndexed` keeps the list free
   * of duplicates.
   */
  public synchronized void deleteIndexed(String id, boolean writeOut) { // a map
    _indexed.remove(id);
    _names.remove(id);
  }

  /**
   * Records the edge in both directions so that `_parent` stays the inverse of `_root`.
   */
  public synchronized void addNode(String id, String childId) {  // indexed map
    _root.addNode(id, childId);
    _parent.addNode(childId, id);
  }

  /**
   * The parent id comes from `pri` and the child id from the link's resource reference. Titles are
   * set only when missing, and "no cache name" is used when the link carries no cached name. With
   * `crl` null, the child id passed on is null.
   */
  public synchronized void addNode(ResourceInfo pri, ResourceLink crl) {
    String id = pri.getResourceId().toString();
    if (_names.get(id) == null) {
        _names.put(id, pri.getResourceName());
    }

    String childId = null;
    if(crl != null) {
	ResourceReference rr = crl.getResourceReferenceRef();
	childId = rr.getResourceId().toString();

	if(_names.get(childId) == null) {
	    if(crl.getCachedResourceName() != null)
		_names.put(childId,crl.getCachedResourceName());
	    else
		_names.put(childId,"no cache name");
	}
    }

    addNode(id,childId);
  }

  /**
   * Replaces all children of `pri`. `deleteNode` first drops the id's edges, its indexed mark and
   * its title. Each link is then re-added, and the title comes back from `pri.getResourceName()`.
   * Every element of `kids` must be a `ResourceLink`, or the cast throws.
   */
  public synchronized void addChildren(ResourceInfo pri, Vector kids) {
    String id = pri.getResourceId().toString();
    deleteNode(id, false);
    Enumeration e = kids.elements();
    while (e.hasMoreElements()) {
      ResourceLink nrl = (ResourceLink)e.nextElement();
      addNode(pri, nrl);
    }
  }

  public void deleteNode(String id) {
      deleteNode(id, true);
  }

  /**
   * Each tree's `deleteNode` is given the other tree. Then the id's own keys are removed from
   * both, and finally its indexed mark and title are dropped.
   */
  public synchronized void deleteNode(String id, boolean writeOut) {
      _root.deleteNode(id, _parent);   // this function might not be enough for cleaning an AncestorTree. 
      _parent.deleteNode(id, _root);
      _root.remove(id);
      _parent.remove(id);
      deleteIndexed(id, false);
  }

  /**
   * With a null `childId`, only the folder key itself is registered.
   */
  public synchronized void addFolderNode(String id, String childId) {  // indexed map
    if ( childId != null ) _folder.addNode(id, childId);
    _folder.addNode(id);
  }

  /**
   * Titles for the folder and its child are taken from the `ResourceInfo` objects, but only when
   * `_names` has none.
   */
  public synchronized void addFolderNode(ResourceInfo pri, ResourceInfo cri) {  
    String id = pri.getResourceId().toString();
    if (_names.get(id) == null) {
        _names.put(id, pri.getResourceName());
    }
    if (cri != null ) {
      String childId = cri.getResourceId().toString();
      if(_names.get(childId) == null)  _names.put(childId, cri.getResourceName());
      _folder.addNode(id, childId);
    }
    _folder.addNode(id);
  }

  public void deleteFolderNode(String id) {
      deleteFolderNode(id, true);
  }

  /**
   * Drops the folder's own entry, its indexed mark and its title. The id is not removed from other
   * folders' children; `resetIdInFolders` does that.
   */
  public synchronized void deleteFolderNode(String id, boolean writeOut) {
    _folder.remove(id);
    deleteIndexed(id, false);
  }
	
  public synchronized boolean alreadyIndexed(String id) {
    return _indexed.contains(id);
  }

  /**
   * Starts the walk with "root" as the notional parent and a fresh marks table. When a cycle is
   * found, the title of the starting id is printed.
   */
  public synchronized boolean cycleExists(String id) {
      Hashtable marks = new Hashtable();
      boolean res = cycleExistsAux(id, "root", marks);
      if (res) {
	  System.out.println("\n\n\n************************************************\n");
	  System.out.println("Cycle found on id " + _names.get(id) );
	  System.out.println("\n\n\n************************************************\n");
      }
      marks.clear();
      marks = null;
      return res;
  }

  /**
   * The table maps each id on the current path to the id it was reached from. Each call clones it,
   * so sibling branches do not see each other's marks. Example: A→B and B→A give `{A:root}`, then
   * `{A:root, B:A}`, and reaching A again returns true. In a diamond where A→B, A→C, B→D and C→D,
   * D is reached twice without being flagged.
   */
  public boolean cycleExistsAux(String id, String fromId, Hashtable ht) {
    if (ht.get(id) != null) { 
	return true;
    }
    
    Vector idChildren = _root.get(id);
    if (idChildren != null) {
      Hashtable old = (Hashtable) ht.clone();
      Iterator e = idChildren.iterator();
      while (e.hasNext()) {
        old.put(id, fromId);
        String childId = (String)e.next();
	if (cycleExistsAux(childId, id, old)) return true;
      }
    }
    
    return false;
  }

  /**
   * Returns false for a null Vector and compares by `equals`. `o` must be a String, or the cast
   * throws.
   */
  protected boolean contains(Vector data, Object o) {
    String id = (String)o;
    int i = 0;
    if (data == null) return false;

    Iterator e = data.iterator();
    while (e.hasNext()) {
      String childId = (String)e.next();
      if (id.equals(childId)) return true;
    }
    return false;
  }

  /**
   * The constructor first loads the default file, then `read(args[0])` replaces all tables. One
   * argument is required.
   */
  public static void main(String[] args) {
    IndexInfo cc = new IndexInfo ();
    cc.read(args[0]);
    System.out.println("Includes list");
    cc._root.contents();
    System.out.println("Included by list ");
    cc._parent.contents();
    
    Vector v = cc.findUsed();
    System.out.println("Number of used ids is " + v.size());
    v = cc.findUnused();
    System.out.println("Number of unused ids is " + v.size());
    v = cc.findUses();
    System.out.println("Number of using ids is " + v.size());
  }
}
