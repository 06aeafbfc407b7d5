/*
 * Keeps two index directories, tmp1 and tmp2, under a base directory, and flips between them so
 * that one is searched while the other is rebuilt. An empty "current" file marks the directory
 * that is read. The constructor creates both directories and moves a flat index found in the base
 * directory into tmp1. It then uses the markers to decide which directory is the read one. Readers
 * bracket their use with useDirs and releaseDirs. switchDirs swaps the two roles under the write
 * side of a shared read/write lock, and also moves the write ACL into the read slot.
 */
package nlk.IndexServer.index;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import nlk.indexer.MasterACL;

public class DBTmpDir {
    /**
     * This starts as tmp1 and trades places with writeDir in checkCurrent and switchDirs.
     */
    String readDir;
    String writeDir;
    /**
     * switchDirs takes the write side, so a swap waits until every useDirs holder has released the
     * read side.
     */
    ReadWriteLock lock;
    String baseDir;

    /**
     * This ACL is paired with readDir. writeACL goes with writeDir and becomes the read ACL on a
     * switch.
     */
    MasterACL readACL;
    MasterACL writeACL;

    public MasterACL getReadACL() {
        return readACL;
    }

    public void setReadACL(MasterACL readACL) {
        this.readACL = readACL;
    }

    public MasterACL getWriteACL() {
        return writeACL;
    }

    public void setWriteACL(MasterACL writeACL) {
        this.writeACL = writeACL;
    }


    public DBTmpDir(String baseDir) throws IOException {
        this.baseDir = baseDir;
        this.readDir = baseDir + File.separator + "tmp1";
        this.writeDir = baseDir + File.separator + "tmp2";
        // Order matters here: checkForExistence may move a legacy index into tmp1 and mark it
        // current, and checkCurrent then honours that marker.
        checkForExistence();
        checkCurrent();
        lock = new ReentrantReadWriteLock();
    }

    private void checkCurrent() {
        File t1C = new File(this.readDir + File.separator + "current");
        File t2C = new File(this.writeDir + File.separator + "current");
        // When tmp1 is marked it wins, and a stray marker in tmp2 is deleted so that one marker
        // remains.
        if (t1C.exists()) {
            if (t2C.exists()) {
                t2C.delete();
            }
        } else {
            // Only tmp2 is marked, so the paths are swapped and readDir becomes tmp2. During
            // construction both ACLs are still null, so the ACL swap only exchanges nulls.
            if (t2C.exists()) {
                String oldReadDir = readDir;
                readDir = writeDir;
                writeDir = oldReadDir;
                MasterACL oldReadACL = readACL;
                readACL = writeACL;
                writeACL = oldReadACL;
            } else {
                // Neither directory is marked, as after a switch stopped between unmarking and
                // marking, so the current readDir is marked.
                writeCurrentFile();
            }
        }
    }

    private void writeCurrentFile() {
        try {
            File t1C = new File(this.readDir + File.separator + "current");
            // The marker is created, along with its directory if needed. An IOException is only
            // printed, so callers cannot see the failure.
            if (!t1C.exists()) {
                File t1D = new File(readDir);
                if (!t1D.exists()) {
                    t1D.mkdirs();
                }
                t1C.createNewFile();
            }
        } catch (IOException e) {
            System.out.println("Error writing current file at " + readDir + File.separator + "current : " + e);
            e.printStackTrace();
        }
    }

    private void removeCurrentFile() {
        File t1C = new File(readDir + File.separator + "current");
        t1C.delete();
    }

    private void checkForExistence() throws IOException {
        File t1File = new File(readDir);
        File t2File = new File(writeDir);
        boolean t1Created = false;
        boolean t2Created = false;
        if (!t1File.exists()) {
            if (!t1File.mkdirs()) {
                System.out.println("Could not create the readDir " + readDir);
                throw new IOException("Could not create the readDir " + readDir);
            } else {
                t1Created = true;
            }
        }
        if (!t2File.exists()) {
            if (!t2File.mkdirs()) {
                System.out.println("Could not create the writeDir " + writeDir);
                throw new IOException("Could not create the writeDir " + writeDir);
            } else {
                t2Created = true;
            }
        }
        // This runs only when both directories were created just now, meaning a first run on a
        // base directory holding an index directly. Every entry except tmp1, tmp2 and tmp is moved
        // into tmp1, and tmp1 is then marked current.
        if (t1Created && t2Created) {
            // We need to move the index over to tmp1...
            File[] files = new File(baseDir).listFiles();
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (!file.getName().equals("tmp1") && !file.getName().equals("tmp2") && !file.getName().equals("tmp")) {
                    File newFile = new File(t1File.toString() + File.separator + file.getName());
                    file.renameTo(newFile);
                }
            }
            File cf = new File(t1File.getPath() + File.separator + "current");
            cf.createNewFile();
        }
    }

    /**
     * Each call must be matched by releaseDirs in the same thread. The lock is reentrant, so
     * nested use works.
     */
    public void useDirs() throws InterruptedException {
        lock.readLock().lock();
    }

    public void releaseDirs() {
        lock.readLock().unlock();
    }

    public String getReadDir() {
        return readDir;
    }

    public void setReadDir(String readDir) {
        this.readDir = readDir;
    }

    public String getWriteDir() {
        return writeDir;
    }

    public void setWriteDir(String writeDir) {
        this.writeDir = writeDir;
    }

    /**
     * Under the write lock this unmarks the old read directory, swaps the paths, promotes the
     * write ACL and clears it, then marks the new read directory. For example, read=tmp1 and
     * write=tmp2 becomes read=tmp2 and write=tmp1, with tmp2/current present. The result is true
     * whenever no unchecked exception escapes, because writeCurrentFile swallows IOException.
     */
    public boolean switchDirs() {
        boolean complete = false;
        lock.writeLock().lock();
        try {
            removeCurrentFile();
            String tmpDir = getReadDir();
            setReadDir(getWriteDir());
            setWriteDir(tmpDir);
            setReadACL(null);
            setReadACL(getWriteACL());
            setWriteACL(null);
            writeCurrentFile();
            complete = true;
        } finally {
            lock.writeLock().unlock();
        }
        return complete;
    }
}
