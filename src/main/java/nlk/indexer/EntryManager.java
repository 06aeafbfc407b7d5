/*
 * Stores and reloads MapEntries objects as serialized files in a "cbr" subdirectory of the path
 * given to the constructor. The constructor and initialize both make sure that directory exists.
 * addAndStore hands the directory path to MapEntries.store, and get reads back the file named
 * after a key. dump deserializes every file in the directory and writes each entry to three
 * writers. clearContents empties the directory, while removeCbrDir also deletes it, so initialize
 * must run again before entries can be stored there.
 */
package nlk.indexer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Hashtable;

import nlk.indexer.cbr.MapEntries;

public class EntryManager {
    // create a temp directory if needed to hold all the MapEntries

    private Hashtable entries = null;
    private String _cbrPath;

    public EntryManager (String path) {
        File cbrDir = null;
        entries = new Hashtable();

        // For a path of "/data" on a Unix-like system this gives "/data/cbr".
        _cbrPath = path+File.separator+"cbr";
        cbrDir = new File(_cbrPath);
        if (!cbrDir.exists()) {
            // mkdir creates only the last path element, so if the parent path does not exist it
            // fails, and the failure is only printed.
            if (!cbrDir.mkdir())
                System.out.println("EntryManager::<create> Could not make the directory: "+_cbrPath);
            else 
                System.out.println("EntryManager::<create> Created the cbr directory at "+_cbrPath);
        }
    }
    

    /**
     * Repeats the constructor's directory check, which recreates the directory after removeCbrDir
     * has deleted it.
     */
    public void initialize () {
        File cbrDir = null;
        try {
            System.out.println("CBR directory to read is "+_cbrPath);

            cbrDir = new File(_cbrPath);
            if (!cbrDir.exists()) {
                if (!cbrDir.mkdir())
                    System.out.println("Could not make the directory: "+_cbrPath);
                else 
                    System.out.println("Created the cbr directory at "+_cbrPath);
            }
	} catch (Exception e) {
	    System.out.println("EntryManager: initialize error "+e);
            e.printStackTrace();
	}
    }
   
    public void addNOTUSED (MapEntries me) {
        String key=me.getKey();
        System.out.println("Storing map entry key "+key);
        // A second entry with the same key replaces the first.
        entries.put(key, me);
    }

    public void addAndStore (MapEntries me) {
         me.store(_cbrPath);
    }


    /**
     * The key is used directly as the file name inside the cbr directory. A missing file returns
     * null without a message, and read or class errors print and also return null, so callers
     * cannot tell "absent" from "unreadable".
     */
    public MapEntries get (String key) {
        try { 
            ObjectInputStream ois = new ObjectInputStream (new FileInputStream(_cbrPath+File.separator+key));
            MapEntries me = (MapEntries) ois.readObject();
            ois.close();
            return me;
        } catch (FileNotFoundException fnfe) {
            return null;
        } catch (IOException ioe) {
            System.out.println("EntryManager: initialize error "+ioe);
            return null;
        } catch (ClassNotFoundException cnfe) {
            System.out.println("EntryManager: initialize error "+cnfe);
            return null;
        }
    }


    public void remove (String key) {
        // Affects only the in-memory table; the file on disk stays, so get still returns the entry
        // afterwards.
        entries.remove(key);
    }

    public void removeCbrDir () {
        System.out.println("EntryManager::removeCbrDir - removing "+_cbrPath);
        File f = new File(_cbrPath);
        try {
            System.out.println("     First delete all entries");
            // Only direct children are deleted; a nested directory that is not empty will fail to
            // delete, and File.delete reports that only through its return value.
            File [] subs = f.listFiles();
            for (int i = 0; i < subs.length; i++)
                subs[i].delete();

            System.out.println("     Then delete the directory");
            // File.delete fails on a directory that is not empty, which is why the children are
            // deleted first.
            if (!f.delete()) {
                System.out.println("     Could not delete the directory "+f);
            }
        } catch (Exception e) {
            System.out.println("EntryManger::removeCbrDir had an exception "+e);
        }
    }

    public void clearContents () {
        System.out.println("EntryManager::clearContents - clearing contents of "+_cbrPath);
        File f = new File(_cbrPath);
        try {
            System.out.println("     Clearing all entries");
            // Unlike removeCbrDir this keeps the directory, so addAndStore can be called next
            // without initialize.
            File [] subs = f.listFiles();
            for (int i = 0; i < subs.length; i++) {
                subs[i].delete();
            }
        } catch (Exception e) {
            System.out.println("EntryManger::removeCbrDir had an exception "+e);
        }
    }



    /**
     * Each file in the directory must hold one serialized MapEntries. The first file that fails to
     * read or cast jumps to the catch, so the files after it are not dumped.
     */
    public void dump (BufferedWriter cw, BufferedWriter lw, BufferedWriter pw) {
        File f = new File(_cbrPath);
        try {
            File [] subs = f.listFiles();
            for (int i = 0; i < subs.length; i++) {
                ObjectInputStream ois = new ObjectInputStream (new FileInputStream(subs[i]));
                Object obj = ois.readObject();

                MapEntries me = (MapEntries) obj;
                ois.close();
                me.dump(cw, lw, pw);
            }
        } catch (Exception e) {
            System.out.println("EntryManger::dump had an exception "+e);
            e.printStackTrace();
        }
    }
}
