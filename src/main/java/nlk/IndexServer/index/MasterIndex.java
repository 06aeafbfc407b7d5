package nlk.IndexServer.index;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import nlk.indexer.CMapAnalyzer;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.FSDirectory;

/**
 * Process-wide singleton that merges the up-to-date server indexes into one of two directories,
 * merge0 and merge1, and tracks which one is current.
 */
public class MasterIndex {
    private static MasterIndex ourInstance = new MasterIndex();
    private ISIndex _isi = null;  // Index Service Index
    private String _masterIndexPath;
    /**
     * 0 or 1 selects the current merge directory, and -1 means neither has a finished merge.
     */
    private int _currentDirNum = 0;
    private String _mergePathnameZero = "/merge0";
    private String _mergePathnameOne = "/merge1";

    public static MasterIndex getInstance() {
        return ourInstance;
    }

    private MasterIndex() {
        
    }

    public void init(ISIndex isi) {
        _isi = isi;
        _currentDirNum = 0;
        _mergePathnameZero = _isi._indexDirectory + "/merge0";
        _mergePathnameOne = _isi._indexDirectory + "/merge1";

        File f0 = new File(_mergePathnameZero);
        File f1 = new File(_mergePathnameOne);

        // lastModified returns 0 for a missing file, and the comparison below only runs when both
        // directories exist.
        long f0update = f0.lastModified();
        long f1update = f1.lastModified();

        File f0Done = new File(_mergePathnameZero + "/done");
        File f1Done = new File(_mergePathnameOne + "/done");

        if (f0.exists()) {
            if (f1.exists()) {
                if (f0Done.exists()) {
                    if (f1Done.exists()) {
                        // With both marked done, the newer directory is used; on equal timestamps
                        // merge1 is chosen.
                        if (f0update > f1update) {
                            _currentDirNum = 0;
                        } else {
                            _currentDirNum = 1;
                        }
                    } else {
                        // f1 has no done flag, so f0 wins
                        _currentDirNum = 0;
                    }
                } else if (f1Done.exists()) {
                    // f0 is still merging, but f1 is waiting to go
                    _currentDirNum = 1;
                } else {
                    // no indices are good, neither has the done flag
                    _currentDirNum = -1;
                }
            } else {
                // no f1
                if (f0Done.exists()) {
                    _currentDirNum = 0;
                } else {
                    // no f1, but the f0 isn't quite ready yet
                    _currentDirNum = -1;
                }
            }
        } else if (f1.exists()) {
            // no f0, perhaps there is a f1 ready for us...
            if (f1Done.exists()) {
                _currentDirNum = 1;
            } else {
                _currentDirNum = -1;
            }
        } else {
            // neither merge directory exists yet
            _currentDirNum = -1;
        }
    }

    /**
     * Before init is called this returns true, since the counter starts at 0.
     */
    public boolean isReady() {
        return (_currentDirNum >= 0);
    }

    /**
     * Merges into whichever directory is not current, so readers of the current one are not
     * disturbed.
     */
    public class ThreadedMergeIndices extends Thread {
        String _mergeDir;
        public ThreadedMergeIndices() {
            // A -1 state also selects merge0 as the target.
            if (_currentDirNum == 0) {
                _mergeDir = _mergePathnameOne;
            } else {
                _mergeDir = _mergePathnameZero;
            }
        }

        public void run() {
            Vector currentIndices = _isi.upToDateServerNames(new Date());
            int numIndices = currentIndices.size();
            FSDirectory[] indexDirs = new FSDirectory[numIndices];
            int numReadersOpened = 0;
            String serverName;
            for(Enumeration e=currentIndices.elements(); e.hasMoreElements() ;) {
                serverName = (String) e.nextElement();
                String dir = (String) _isi._servers.get(serverName);
                if (dir != null) {
                    try {
                        indexDirs[numReadersOpened] = FSDirectory.getDirectory(dir, false);
                        numReadersOpened++;
                    } catch (IOException e1) {
                        // could not open this directory, skip to the next one
                        e1.printStackTrace();
                    }
                }
            }
            // only pass the directories that were actually opened
            FSDirectory[] openedDirs = new FSDirectory[numReadersOpened];
            System.arraycopy(indexDirs, 0, openedDirs, 0, numReadersOpened);
            IndexWriter mergeWriter = null;
            try {
                System.out.println("Opening Writer");
                // create=true wipes the target directory first. A "done" file is written once the
                // writer has closed, so init on a later start can find this output through its marker check.
                new File(_mergeDir + "/done").delete();
                mergeWriter = new IndexWriter(_mergeDir, new CMapAnalyzer(), true);
                System.out.println("adding readers");
                mergeWriter.addIndexes(openedDirs);
                System.out.println("optimizing");
                mergeWriter.optimize();
                System.out.println("closing");
                mergeWriter.close();
                mergeWriter = null;
                new File(_mergeDir + "/done").createNewFile();
                System.out.println("Done.");
                // The current directory flips only after close succeeds, so a failed merge leaves
                // the previous index in use.
                if (_currentDirNum == 0) {
                    _currentDirNum = 1;
                } else {
                    _currentDirNum = 0;
                }
            } catch (IOException e1) {
                System.out.println("Error merging the files to the master index " + e1);
                e1.printStackTrace();
                if (mergeWriter != null) {
                    try {
                        mergeWriter.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }
    }

}
