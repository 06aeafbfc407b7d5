package nlk.indexer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

import nlk.resio.PrivServer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.Term;

/**
 * Records index changes as serialized IndexChangeDocuments in one of two queue files,
 * ictqueue1.obj and ictqueue2.obj. New changes go to the current queue while the other one is
 * being sent, and getSendFileAndSwitch swaps the two roles.
 */
public class IndexChangeTracker {
    
    
    public static Logger logger = Logger.getLogger(IndexChangeTracker.class);
    
    private String _cacheDirectory;
    private String _ICTFileName;
    
    private String _name1 = "ictqueue1.obj";
    private String _name2 = "ictqueue2.obj";
    /**
     * true means _ICTFileName names queue 1. switchQueues and getOtherQueue read this flag
     * together with the file name, so the two must change as a pair.
     */
    private boolean _using1 = true;
    
    // operation types for IndexChangeDocuments
    public static final String ADD  = "add";
    public static final String DEL  = "del";
    public static final String MACL = "macl";
    
    // concurrency control
    private ReentrantLock _lock = new ReentrantLock();
    
    /**
     * Uses the default working directory.
     */
    public IndexChangeTracker() {
        this(PrivServer.getWorkingDirectory());
    }
    
    /**
     * Creates an IndexChangeTracker using cacheDir as the working directory.
     */
    public IndexChangeTracker(String cacheDir) {
        // This sets DEBUG on the shared class logger, which affects every instance, not just this
        // one.
        logger.setLevel(Level.DEBUG);
        _cacheDirectory = cacheDir;
        _ICTFileName = _cacheDirectory + File.separator + _name1;
        
        // empty the queue at ICTFileName
        clear();
        
        // empty the queue associated with the sent queue.
        clearSentQueue();
        
        logger.debug("Writing server changes to " + _ICTFileName);
    }
    
    /**
     * Writes an object documenting adding d doc to the index.
     */
    public void add(Document d) { writeDoc(new IndexChangeDocument(ADD, d, new Date())); }
    
    /**
     * Writes an object documenting deleting the table row associated with
     * the document referenced in d
     */
    public void del(Document d) { writeDoc(new IndexChangeDocument(DEL, d, new Date())); }
    
    /**
     * Writes an object documenting deleting the document associated with
     * term t
     */
    public void del(Term t) { writeDoc(new IndexChangeDocument(DEL, t, new Date())); }
    
    /**
     * Writes an object documenting deleting the document associated with
     * an InfoTable key
     */
    public void del(IndexChangeDocument d) { writeDoc(d); }

    /**
     * Writes an object documenting adding the document associated with
     * an InfoTable key
     */
    public void add(IndexChangeDocument d) { writeDoc(d); }

    /**
     * Write a new object off to disk, locking as long as writing.
     */
    private void writeDoc(IndexChangeDocument d) {
        // Holding the lock makes every write land in whole objects in the file that is current,
        // and stops a switch from happening partway through a write.
        _lock.lock();
        try {
            internalWriteDoc(_ICTFileName,d);
        } finally {
            _lock.unlock();
        }
    }
    
    /**
     * Writes IndexChangeDocument d to filename.  This method does not use
     * concurrency control, so it should be called while holding the lock.
     */
    private void internalWriteDoc(String filename, IndexChangeDocument d) {
        try {
            File file = new File(filename);
            // A new stream is opened and closed for each document. The file therefore holds one
            // stream header followed by many appended object blocks.
            ObjectOutputStream oos = appendableObjectOutputStream(file);
            
            oos.writeObject(d);
            oos.flush();
            oos.close();
        }
        catch (FileNotFoundException e) {
            logger.error("Could not find the file " + filename, e);
        }
        catch (IOException e) {
            logger.error("IO exception opening file " +filename, e);
        }
    }
    
    /**
     * Returns an object output stream for the File f that appends to it.
     * The stream header is only written when the file is empty.
     */
    public ObjectOutputStream appendableObjectOutputStream(File f) throws IOException  {
        FileOutputStream fos = new FileOutputStream(f, true);
        // The length is checked after the FileOutputStream is created, and opening in append mode
        // creates the file if it is missing. A missing file and an empty file therefore both get a
        // full stream header, which ObjectInputStream requires at the start.
        boolean append =  f.exists() && f.length() > 0;
        if (append) {
            return new ObjectOutputStream(fos) {
                protected void writeStreamHeader() throws IOException {
                    // Instead of writing a second header, reset() writes only a reset marker,
                    // which a single reader across the whole file accepts.
                    reset();
                }
            };
        } else {
            return new ObjectOutputStream(fos);
        }
    }
    
    /**
     * Switches the queues and returns the name of the file to send.
     */
    public String getSendFileAndSwitch() {
        // Returns the file that was current before the switch. Later writes go to the other file,
        // which is not cleared here.
        String res = "";
        _lock.lock();
        try {
            res = getCurrentQueueName();
            switchQueues();
        } finally {
            _lock.unlock();
        }
        return res;
    }
    
    /**
     * alternates between which files are being used.
     */
    private void switchQueues() {
        if(_using1) {
            _ICTFileName = _cacheDirectory + File.separator + _name2;
            _using1 = false;
        } else {
            _ICTFileName = _cacheDirectory + File.separator + _name1;
            _using1 = true;
        }
    }
    
    /**
     * Recovers from an error when sending by sending the full index.
     */
    public void recoverFromSendError() {
        // This calls a static on CMIndex, so it needs CMIndex._isf to be set by the time it runs.
        CMIndex._isf.sendFullIndex();
    }
    
    /**
     * Clears the queue that is not currently in use.
     */
    public boolean clearSentQueue()
    {
        File file = getOtherQueue();
        try {
            // Opening without append truncates the file to zero length, or creates it empty if it
            // is missing.
            FileOutputStream fos = new FileOutputStream(file);
            fos.close();
            // If we get here, the write finished. Return true.
            return true;
        } catch(IOException e) {
            e.printStackTrace();
            // The write failed, so we return false.
            return false;
        }
    }
    
    /**
     * Returns the file not being used.
     */
    private File getOtherQueue() {
        File file;
        if(_using1)
            file = new File(_cacheDirectory + File.separator + _name2);
        else
            file = new File(_cacheDirectory + File.separator + _name1);
        return file;
    }
    
    /**
     * Returns the name of the queue on the front.
     */
    public String getCurrentQueueName() {
        return _ICTFileName;
    }
    
    /**
     * Removes the current queue's content.
     */
    public boolean clear()
    {
        File file = new File(_ICTFileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.close();
            // If we get here, the write finished. Return true.
            return true;
        } catch(IOException e) {
            e.printStackTrace();
            // The write failed, so we return false.
            return false;
        }
    }
    
    private class NoHeaderOutputStream extends ObjectOutputStream {
        public NoHeaderOutputStream(OutputStream out) throws IOException {
            super(out);
        }
        protected void writeStreamHeader() throws IOException {
            // do not write a header
        }
    }
    
    /**
     * Prints the index change operations in the current queue.
     */
    public void showQueue() {
        showQueue(getCurrentQueueName());
    }
    
    public void showQueue(String filename) {
        try {
            FileInputStream fis = new FileInputStream(filename);
            ObjectInputStream ois = new ObjectInputStream(fis);
            int  numaddread = 0;
            int  numdelread = 0;
            
            // available() is used as the end-of-data test, so reading stops once the buffered file
            // bytes run out.
            while (fis.available() > 0) {
                IndexChangeDocument ictd = (IndexChangeDocument)ois.readObject();
                
                if(ictd.getOperation().equals(ADD)) {
                    logger.debug("Change operation is ADD");
                    ++numaddread;
                    Document d = ictd.getDoc();
                    String id = d.get("rid");
                    String flabel = d.get("title");
                    logger.debug( "read in " + ictd.getOperation() + "id = "
                            + id + " and title = " + flabel
                            + " time " + DateFormat.getDateTimeInstance().format(ictd.getTime()));
                } else if(ictd.getOperation().equals(DEL)) {
                    logger.debug("Change operation is DEL");
                    ++ numdelread;
                    Term t = ictd.getSearch();
                    String term;
                    if(t != null)
                        term = t.text();
                    else term = "searchTerm";
                    logger.debug( "read in " + ictd.getOperation()
                            + " isSearch = " + ictd.isSearch()
                            + " and term = " + term + " time "
                            + DateFormat.getDateTimeInstance().format(ictd.getTime()));
                } else if(ictd.getOperation().equals(MACL)) {
                    logger.debug("Change operation is MACL");
                } else {
                    logger.debug("Unknown operation: " + ictd.getOperation());
                }
            }
            ois.close();
            logger.debug("added " + numaddread + " and deleted " + numdelread);
        }
        catch (FileNotFoundException e)  {
            // A missing file and a file with no stream header both end up here and are reported as
            // empty. Counts for any records already read are not logged.
            logger.debug("file " + filename + " is empty.");
        }
        catch (IOException e) {
            logger.debug("File " + filename + " is empty." );
        }
        catch (ClassNotFoundException e) {
            logger.debug("could not find the document class stored on disk ",e);
        }
        
    }
    
    /**
     * Test stub.
     *
     * @param args Not used.
     */
    public static void main(String[] args) {
        IndexChangeTracker ict = new IndexChangeTracker(".");
        int numadd = 0;
        int numdel = 0;
        for(int i = 0; i < 10; ++ i){
            Document d = new Document();
            d.add(new Field("id", "" + i, Field.Store.YES, Field.Index.TOKENIZED));
            d.add(new Field("f", "asdf" + i, Field.Store.YES, Field.Index.TOKENIZED));
            if (i % 2 == 0) {
                ++numadd;
                ict.add(d);
            }
            else {
                ++numdel;
                ict.del(new Term("words","delterm" + i));
            }
            
        }
        
        logger.debug("added " + numadd + " docs and deleted " + numdel +" docs");
        
        logger.debug("Startup");
        logger.debug("queueu1 is ");
        ict.showQueue(ict.getCurrentQueueName());
        logger.debug("queue2 is ");
        // getName() drops the directory, so this path only resolves when the cache directory is
        // the working directory, as it is with ".".
        ict.showQueue(ict.getOtherQueue().getName());
        
        logger.debug("pretending to send " + ict.getCurrentQueueName());
        String sendFile = ict.getSendFileAndSwitch();
        logger.debug("Sending ");
        ict.showQueue(sendFile);
        
        Document d = new Document();
        d.add(new Field("id", "" + 10, Field.Store.YES, Field.Index.TOKENIZED));
        d.add(new Field("f", "asdf" + 10, Field.Store.YES, Field.Index.TOKENIZED));
        ict.add(d);
        d = new Document();
        d.add(new Field("id", "" + 11, Field.Store.YES, Field.Index.TOKENIZED));
        d.add(new Field("f", "asdf" + 11, Field.Store.YES, Field.Index.TOKENIZED));
        ict.add(d);
        
        logger.debug("queueu1 is " + ict.getCurrentQueueName());
        ict.showQueue(ict.getCurrentQueueName());
        logger.debug("queue2 is " + ict.getOtherQueue().getName());
        ict.showQueue(ict.getOtherQueue().getName());
        
        // The queues are left untouched by this call. It only triggers a full index send through
        // CMIndex.
        ict.recoverFromSendError();
        logger.debug("Recover from error");
        logger.debug("queueu1 is " + ict.getCurrentQueueName());
        ict.showQueue(ict.getCurrentQueueName());
        logger.debug("queue2 is " + ict.getOtherQueue().getName());
        ict.showQueue(ict.getOtherQueue().getName());
        
        // get the file to send and switch queues.
        logger.debug("Sending file " + ict.getSendFileAndSwitch());
        logger.debug("Send the queue");
        // this is assumed to be a successful send: we just clear it
        ict.clearSentQueue();
        // since this is a good send, we add some content to
        // the current queue.
        d = new Document();
        d.add(new Field("id", "" + 12, Field.Store.YES, Field.Index.TOKENIZED));
        d.add(new Field("f", "asdf" + 12, Field.Store.YES, Field.Index.TOKENIZED));
        ict.add(d);
        d = new Document();
        d.add(new Field("id", "" + 13, Field.Store.YES, Field.Index.TOKENIZED));
        d.add(new Field("f", "asdf" + 13, Field.Store.YES, Field.Index.TOKENIZED));
        ict.add(d);
        
        logger.debug("queue1 is " + ict.getCurrentQueueName());
        ict.showQueue(ict.getCurrentQueueName());
        logger.debug("queue2 is " + ict.getOtherQueue().getName());
        ict.showQueue(ict.getOtherQueue().getName());
        
    }
    
}
