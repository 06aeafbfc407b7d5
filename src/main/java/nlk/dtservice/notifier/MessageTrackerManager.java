package nlk.dtservice.notifier;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import nlk.base.ObjectId;

/**
 * Keeps one message tracker per discussion thread and project pair, persisted as a dt-index file
 * plus one data file per tracker inside the DTs directory.
 */
public class MessageTrackerManager {
    /** name of the default directory location **/
    private static final String DEFAULT_DIR = "DTs";

    /** name of the DT index file **/
    private static final String INDEX_FILE_NAME = "dt-index";

    /** DT index file header **/
    private static final String DT_INDEX_FILE_HEADER = "*[dt-index-file]*";

    /** directory where the index file and the tracker files are located **/
    protected File _cacheDirectory;

    /** file that maintains a list of the the existing message trackers **/
    protected File _indexFile;

    /** map with key: discussion thread id; project id value:
        MessageTracker. This map represents the list of message
        trackers that currently exist **/
    private HashMap _trackerIndex;


    /** class constructor **/
    public MessageTrackerManager (File workingDir) throws IOException {
        // All tracker files and the index live under workingDir/DTs, and index lines store only
        // the file name relative to this directory.
        _cacheDirectory = new File (workingDir, DEFAULT_DIR);

        _indexFile = new File (_cacheDirectory, INDEX_FILE_NAME);

        _trackerIndex = new HashMap ();

        // If mkdirs fails or DTs exists as a plain file, the isDirectory check below skips both
        // loading and saving, leaving the index empty.
        if (!_cacheDirectory.exists ()) {
            _cacheDirectory.mkdirs ();
        }

        if (_cacheDirectory.isDirectory ()) {
            // A missing index file is created with just the header; an existing one is read
            // instead.
            if (!(_indexFile.exists () && _indexFile.isFile ())) {
                saveIndex ();
            }else {
                loadIndex ();
            }
        }
    }


    /**
     * The key must have the form "dtId/projectId" built by makeKey; returns null when no tracker
     * exists and never creates one.
     */
    public MessageTracker getMessageTracker (String key) throws Exception {
        return (IndexEntry)_trackerIndex.get (key);
    }


    /** method to get the message tracker for the specified discussion
        thread in and parent project. If it does not exist a new record
        with the specified discussion thread id and project id is
        returned. **/
    public MessageTracker getMessageTracker (ObjectId dtId, ObjectId projectId) throws Exception {
        return getMessageTracker (dtId, projectId, true);
    }


    /** method to get the message tracker for the specified discussion
        thread in and parent project. If the message tracker does not
        exist and the parameter newIfDoNotExist is true, then a new
        record with the specified discussion thread id and project id is
        returned; otherwise null is returned. **/
    public MessageTracker getMessageTracker (ObjectId dtId, ObjectId projectId, boolean newIfDoNotExist) throws Exception {
        MessageTracker tracker = null;
        String key = makeKey (dtId, projectId);
        IndexEntry entry = (IndexEntry)_trackerIndex.get (key);

        // Checked once without the lock for speed, then again under the lock so two threads cannot
        // create two trackers for the same key.
        if (entry == null && newIfDoNotExist) {
            synchronized (_trackerIndex) {
                entry = (IndexEntry)_trackerIndex.get (key);

                if (entry == null) {
                    String fileName = generateFileName ();
                    File dtFile = new File (_cacheDirectory, fileName);
                    boolean fileNameOk = false;

                    // Retries random names until one is not already on disk, so a new tracker
                    // never overwrites another tracker's file.
                    while (!fileNameOk) {
                        if (!dtFile.exists ()) {
                            fileNameOk = true;
                        }else {
                            fileName = generateFileName ();
                            dtFile = new File (_cacheDirectory, fileName);
                        }
                    }

                    // Passing true writes a header-only data file right away, so the file exists
                    // before the index points to it.
                    entry = new IndexEntry (dtId, projectId, dtFile, true);
                    _trackerIndex.put (entry.getKey (), entry);

                    // The index is rewritten in full on every new tracker so a restart can find
                    // it.
                    saveIndex ();
                }
            }
        }

        return entry;
    }


    /** method to get an iterator of the message trackers that currently exist **/
    public Iterator getMessageTrackers () throws Exception {
        // Iterates a copy of the map values taken under its lock, so trackers created or freed
        // meanwhile do not affect the iteration.
        synchronized (_trackerIndex) {
            return new Vector (_trackerIndex.values ()).iterator ();
        }
    }


    /** method to generate a file name **/
    private String generateFileName () {
        Random rnd = new Random ();
        int nchars = 1 + rnd.nextInt (8);
        char [] name = new char [nchars];

        for (int i = 0; i < nchars; i++) {
            name[i] = (char)('a' + rnd.nextInt (26));
        }

        return new String (name);
    }


    /** method to load the index of message trackers **/
    private void loadIndex () throws IOException {
        if (_indexFile != null && _indexFile.exists () && _indexFile.isFile ()) {
            BufferedReader reader = new BufferedReader (new FileReader (_indexFile));
            String indexLine, headerLine;

            headerLine = reader.readLine ();

            // A file without the exact header line is ignored as a whole and leaves the map empty.
            if (DT_INDEX_FILE_HEADER.equals (headerLine)) {
                for (indexLine = reader.readLine (); indexLine != null; indexLine = reader.readLine ()) {
                    try {
                        IndexEntry entry = null;

                        // Passing false means the entry is kept only if its data file exists and
                        // still holds ids; an empty data file is deleted there and the entry
                        // dropped.
                        entry = new IndexEntry (indexLine, false);
                    
                        synchronized (_trackerIndex) {
                            if (entry != null) {
                                // For duplicate keys in the file, the first line wins.
                                if (!_trackerIndex.containsKey (entry.getKey ())) {
                                    _trackerIndex.put (entry.getKey (), entry);
                                }
                            }
                        }
                    }catch (Exception e) {
                        // invalid or empty entries are skipped
                    }
                }
            }

            reader.close ();
        }
    }


    /** method to make a key string with specified dtId ans projectId **/
    private String makeKey (ObjectId dtId, ObjectId projectId) {
        // Must match the key format built inside IndexEntry, or lookups miss entries created
        // there.
        return dtId.toString () + "/" + projectId.toString ();
    }


    /** method to write index information to file **/
    private void saveIndex () throws IOException {
        if (_indexFile != null && !_indexFile.isDirectory ()) {
            synchronized (_trackerIndex) {
                Iterator iterator;
                // Truncates and rewrites the whole index under the map lock, so the file mirrors
                // the map at the moment of writing.
                BufferedWriter writer = new BufferedWriter (new FileWriter (_indexFile));
                IndexEntry entry;

                iterator = _trackerIndex.values ().iterator ();
            
                // The header must come first; loadIndex ignores any file whose first line differs.
                writer.write (DT_INDEX_FILE_HEADER);
                writer.write ('\n');

                while (iterator.hasNext ()) {
                    entry = (IndexEntry)iterator.next ();

                    writer.write (entry.toString ());
                    writer.write ('\n');
                }

                writer.close ();
            }
        }
    }


    /** inner class that represents an entry in the list of message trackers **/
    private class IndexEntry implements MessageTracker {
        /** class constructor **/
        public IndexEntry (ObjectId dtId, ObjectId projectId, File file, boolean newTracker) throws Exception {
            _dtId = dtId;
            _projectId = projectId;
            _file = file;
            _key = _dtId + "/" + _projectId;

            // New trackers start with a header-only file; reloaded ones must have a non-empty file
            // or are rejected, the file being deleted.
            if (newTracker == true) {
                saveList (null);
            }else {
                if (!file.exists ()) {
                    throw new Exception ("file does not exist");
                }
                if (!hasMoreMessageIds ()) {
                    _file.delete ();

                    throw new Exception ("empty file");
                }
            }
        }


        /** class constructor for the specified index string
            representation **/
        public IndexEntry (String strRep, boolean newTracker) throws Exception {
            // Expects "dtId projectId fileName" separated by spaces, the format toString writes;
            // fewer than three tokens throws IllegalArgumentException.
            _strRep = strRep;

            StringTokenizer tok = new StringTokenizer (strRep, " ");

            if (tok.hasMoreTokens ()) {
                _dtId = new ObjectId (tok.nextToken ());

                if (tok.hasMoreTokens ()) {
                    _projectId = new ObjectId (tok.nextToken ());
                    
                    if (tok.hasMoreTokens ()) {
                        _file = new File (_cacheDirectory, tok.nextToken ());

                        _key = _dtId + "/" + _projectId;

                        if (newTracker) {
                            saveList (null);
                        }else {
                            if (!_file.exists ()) {
                                throw new Exception ("file does not exist");
                            }
                            if (!hasMoreMessageIds ()) {
                                _file.delete ();

                                throw new Exception ("empty file");
                            }
                        }
                    }else {
                        throw new IllegalArgumentException ("strRep");
                    }
                }else {
                    throw new IllegalArgumentException ("strRep");
                }
            }else {
                throw new IllegalArgumentException ("strRep");
            }
        }


        /** method to add a message id to the list **/
        public synchronized void addMessageId (String messageId) throws Exception {
            // Once freed, the tracker ignores additions; duplicate ids are never queued twice.
            if (!_empty) {
                Vector msgIds = getMessageIds ();

                if (!msgIds.contains (messageId)) {
                    msgIds.add (messageId);
                    saveList (msgIds);
                }
            }
        }


        /** method to free record **/
        public void free () throws Exception {
            // Index lock taken before this entry's lock, the same order saveIndex uses when it
            // reads entries.
            synchronized (_trackerIndex) {
                synchronized (this) {
                    // Only a tracker with no pending ids is removed; a non-empty one stays untouched.
                    if (!hasMoreMessageIds ()) {
                        _trackerIndex.remove (_key);

                        _file.delete ();

                        saveIndex ();

                        /** release fields **/
                        _empty = true;
                        _dtId = null;
                        _projectId = null;
                        _key = null;
                        _strRep = null;
                    }
                }
            }
        }


        /** method to get discussion thread id **/
        public synchronized ObjectId getDiscussionThreadId () {
            if (_empty) {
                return null;
            }else {
                return _dtId;
            }
        }


        /** method to get project id **/
        public synchronized ObjectId getProjectId () {
            if (_empty) {
                return null;
            }else {
                return _projectId;
            }
        }


        /** method to get the tracked key string of this record **/
        public synchronized String getKey () {
            if (_empty) {
                return null;
            }else {
                return _key;
            }
        }


        /** method to get the vector of message ids **/
        private Vector getMessageIds () throws Exception {
            Vector msgIds = null;

            // The id list is held softly and reread from the file when the collector clears it;
            // the file holds every change, so nothing is lost.
            if (_msgTrackerRef == null || (msgIds = (Vector)_msgTrackerRef.get ()) == null) {
                msgIds = loadListOfNewMessages ();
                _msgTrackerRef = new SoftReference (msgIds);
            }

            return msgIds;
        }


        /** check to see if there are more messages that can be forwarded
            to members **/
        public synchronized boolean hasMoreMessageIds () throws Exception {
            return !getMessageIds ().isEmpty ();
        }


        /** method to load the file the list of new messages **/
        private Vector loadListOfNewMessages () throws Exception {
            Vector msgIds = null;

            if (_file != null && _file.exists () && _file.isFile ()) {
                BufferedReader reader = new BufferedReader (new FileReader (_file));
                String nextMsgId;

                // A data file without the header, or an empty one where readLine returns null,
                // fails here.
                if (!reader.readLine ().equals (DT_FILE_HEADER)) {
                    throw new IOException ("File is not dt file");
                }

                msgIds = new Vector ();

                for (nextMsgId = reader.readLine ();nextMsgId != null; nextMsgId = reader.readLine ()) {
                    if (!msgIds.contains (nextMsgId)) {
                        msgIds.add (nextMsgId);
                    }
                }

                reader.close ();
            }

            // Returns null when the file is missing, which makes hasMoreMessageIds throw a
            // NullPointerException.
            return msgIds;
        }


        /** method to obtain the first id in the list **/
        public synchronized String nextMessageId () throws Exception  {
            String msgId = null;
            Vector msgIds = null;

            if (!_empty) {
                if (hasMoreMessageIds ()) {
                    msgIds = getMessageIds ();

                    // Ids leave in FIFO order and the shortened list is written back at once, so a
                    // taken id is not handed out again after a restart.
                    msgId = (String)msgIds.remove (0);

                    saveList (msgIds);
                }
            }

            return msgId;
        }


        /** method to save list of message ids to the file **/
        private synchronized void saveList (Vector msgIds) throws Exception {
            // Always rewrites the whole file; a null list writes only the header.
            if (_file != null && !_file.isDirectory ()) {
                Iterator iterator;
                BufferedWriter writer = new BufferedWriter (new FileWriter (_file));
    
                writer.write (DT_FILE_HEADER);
                writer.write ('\n');
    
                if (msgIds != null) {
                    iterator = msgIds.iterator ();
                    while (iterator.hasNext ()) {
                        writer.write (iterator.next ().toString ());
                        writer.write ('\n');
                    }
                }

                writer.close ();
            }
        }


        /** method to set discussion thread id **/
        public synchronized void setDiscussionThreadId (ObjectId dtId) throws Exception {
            if (!_empty) {
                // The entry is re-keyed under the index lock so lookups never see both keys or
                // neither, then the index is saved.
                synchronized (_trackerIndex) {
                    _trackerIndex.remove (_key);
    
                    _dtId = dtId;
                    _key = _dtId + "/" + _projectId;
    
                    _trackerIndex.put (_key, this);
                    // Clears the cached line so toString rebuilds it with the new id.
                    _strRep = null;
    
                    saveIndex ();
                }
            }
        }


        /** method to set project id **/
        public synchronized void setProjectId (ObjectId projectId) throws Exception {
            if (!_empty) {
                synchronized (_trackerIndex) {
                    _trackerIndex.remove (_key);
    
                    _projectId = projectId;
                    _key = _dtId.toString () + "/" + _projectId.toString ();
    
                    _trackerIndex.put (_key, this);
                    _strRep = null;
    
                    saveIndex ();
                }
            }
        }


        /** method to get the string representation of this object **/
        public synchronized String toString () {
            if (_empty) {
                return null;
            }else {
                // Cached line, also used by saveIndex, in the form "dtId projectId fileName", for
                // example "a1 p7 qkz".
                if (_strRep == null) {
                    StringBuffer buf = new StringBuffer ();
    
                    buf.append (_dtId.toString ());
                    buf.append (' ');
                    buf.append (_projectId.toString ());
                    buf.append (' ');
                    buf.append (_file.getName ());
    
                    _strRep = buf.toString ();
                }
    
                return _strRep;
            }
        }




        /** file header to identify data files **/
        public static final String DT_FILE_HEADER = "*[dt-file]*";

        /** if this table entry has been empty **/
        private boolean _empty = false;

        /** discussion thread id **/
        private ObjectId _dtId;

        /** project id **/
        private ObjectId _projectId;

        /** associated file **/
        private File _file;

        /** key that identifies the index entry record **/
        private String _key;

        /** soft reference to the cached list of message ids **/
        private Reference _msgTrackerRef;

        /** string representation of the index entry **/
        private String _strRep;
    }
}
