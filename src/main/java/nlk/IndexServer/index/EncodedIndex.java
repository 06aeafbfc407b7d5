/*
 * Packs a Lucene index directory into a jar file, in one of two modes chosen by
 * CMIndex._removeHiddenBeforeSend. With the flag set, the index is copied to
 * workingDir/tmp/cmindex.luc, documents whose readStatus is "hidden" are deleted, the copy is
 * optimized, and its files are jarred without any ACL file before the copy is removed. Without the
 * flag, a MasterACL is taken from CMIndex.masterAcl or loaded from the first macl.obj found on
 * disk. That ACL is serialized to workingDir/macl.obj and jarred after the index files. In both
 * modes, statistics are then gathered from the jarred directory into the shared static stats, and
 * their short report is handed to CMIndex.setPrevStats.
 */
package nlk.IndexServer.index;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.channels.FileChannel;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import nlk.indexer.CMIndex;
import nlk.indexer.CMapAnalyzer;
import nlk.indexer.IndexCorruptEvt;
import nlk.indexer.IndexStatistics;
import nlk.indexer.MasterACL;
import nlk.util.GeneralUtils;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;

/**
 * stats is static, so every instance shares the statistics last gathered.
 */
public class EncodedIndex {
    private String jarName;
    private String dirName;
    private String sid;
    private static IndexStatistics stats;

    public EncodedIndex(String indexName, String serverId, String resultingJarName) {
        dirName = indexName;
        // Every ':' becomes 'a', so "srv:7001.jar" turns into "srva7001.jar". A null argument
        // throws here, which means jarName is null in encode only after setJarName(null).
        jarName = resultingJarName.replace(':', 'a');
        sid = serverId;
    }

    /**
     * The copy is flat: only the entries directly inside sourceDir are copied, and each one is
     * opened as a file stream. A subdirectory therefore makes the copy throw. Target files with
     * the same names are overwritten.
     */
    public void copyDirectory(File sourceDir, File targetDir) throws IOException {
        String funcname = "ICS::EncodedIndex::copyDirectory:";
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }
        // mkdirs reports failure only through its result, so existence is checked again to fail
        // with an IOException.
        if (!targetDir.exists()) {
            GeneralUtils.log("Could not create " + targetDir, funcname);
            throw new IOException("Could not create " + targetDir);
        }
        String[] tmpSegments = sourceDir.list();
        for (int i = 0; i < tmpSegments.length; i++) {
           String source = sourceDir.getAbsolutePath() + File.separator + tmpSegments[i];
           String target = targetDir.getAbsolutePath() + File.separator + tmpSegments[i];
           FileChannel sourceChannel = new FileInputStream(source).getChannel();
           FileChannel targetChannel = new FileOutputStream(target).getChannel();
           sourceChannel.transferTo(0, sourceChannel.size(), targetChannel);
           sourceChannel.close();
           targetChannel.close();
        }
    }

    public void prepareIndex(String indexDirectory) {
        String funcname = "ICS::EncodedIndex::prepareIndex:";
        try {
            IndexReader indexReader = IndexReader.open(indexDirectory);
            // walk every document slot, including deleted ones, so none are skipped
            int numDocs = indexReader.maxDoc();
            Document d;
            int numDeleted = 0;
            for (int i = 0; i < numDocs; i++) {
                if (!indexReader.isDeleted(i)) {
                    d = indexReader.document(i);
                    String readStatus = d.get("readStatus");
                    boolean isDocHidden = (readStatus != null && readStatus.equals("hidden"));
                    // The flag is rechecked here, so calling this method with the flag off deletes
                    // nothing.
                    if (CMIndex._removeHiddenBeforeSend && isDocHidden) {
                        indexReader.deleteDocument(i);
                        numDeleted++;
                    }
                }
            }
            GeneralUtils.log("Deleted hidden documents (found it in " + numDeleted + " documents).", funcname);
            // The deletions are flushed before the writer is opened on the same directory.
            indexReader.flush();
            indexReader.close();
            // The index is optimized only when something was deleted, so the deleted documents are
            // dropped from the segments before they are jarred. Every Throwable is only logged,
            // and encode then jars whatever state the copy is left in.
            if (numDeleted > 0) {
                GeneralUtils.log("Preparing Index Start", funcname);
                IndexWriter iw = new IndexWriter(indexDirectory, new CMapAnalyzer(), false);
                iw.commit();
                iw.optimize();
                iw.close();
                GeneralUtils.log("Preparing Index Finish", funcname);
            }
        } catch (Throwable thr) {
            GeneralUtils.log("Caught a throwable in prepareIndex", funcname);
        }
    }

    /**
     * Each entry is visited in listing order. A directory is searched depth-first through
     * findMaclAux, and a plain file is collected and the collected files are checked for the name
     * macl.obj. So the first macl.obj reached, at top level or nested, is returned, and null is
     * returned if none exists.
     */
    public String findDeepMacl(String initialDir) {
        File f = new File(initialDir);
        File[] flist = f.listFiles();
        String res = null;
        Vector topLevelFiles = new Vector();
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                res = findMaclAux(flist[i].getPath());
            } else {
                // check for files here as well
                topLevelFiles.add(flist[i]);
            }
            if (res != null) {
                return res;
            } else {
                // now check the top level files too
                for (int j = 0; j < topLevelFiles.size(); j++) {
                    File file = (File) topLevelFiles.elementAt(j);
                    if (file.getName().equals("macl.obj")) {
                        res = file.getPath();
                    }
                    if (res != null) {
                        return res;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The search is depth-first in listing order. The name is tested before the directory check,
     * so any entry named macl.obj is returned, even a directory.
     */
    public String findMaclAux(String initialDir) {
        File f = new File(initialDir);
        File[] flist = f.listFiles();
        String res = null;
        Vector topLevelFiles = new Vector();
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].getName().equals("macl.obj")) {
                return flist[i].getPath();
            }
            if (flist[i].isDirectory()) {
                res = findMaclAux(flist[i].getPath());
            }
            if (res != null) {
                return res;
            }
        }
        return null;
    }

    public void encode() throws IOException {
        String funcname = "ICS::EncodedIndex::encode:";
        GeneralUtils.log("Preparing Index Start", funcname);

        File indexDir = new File(dirName);
        // The working directory is everything up to and including the last separator. For example,
        // "/data/idx/cmindex.luc" gives "/data/idx/". A bare name gives "", and the macl search
        // then falls back to ".".
        String workingDir = dirName.substring(0, dirName.lastIndexOf(File.separator)+1);
        GeneralUtils.log("Working directory is " + workingDir, funcname);

        if (jarName == null) {
            GeneralUtils.log("Jar file for " + dirName + " goes to " + workingDir + " index.jar li = " + dirName.lastIndexOf("/"), funcname);
            setJarName(workingDir + "index.jar");
        }
        File tmpDir = null;
        File[] segments;
        if (CMIndex._removeHiddenBeforeSend) {
            GeneralUtils.log("Removing hidden documents from index.", funcname);
            // workingDir already ends with a separator, so the path contains a doubled separator,
            // which java.io.File collapses.
            tmpDir = new File(workingDir + File.separator + "tmp" + File.separator + "cmindex.luc");
            GeneralUtils.log("Temp directory is: " + tmpDir, funcname);
            copyDirectory(indexDir, tmpDir);
            prepareIndex(tmpDir.getAbsolutePath());
            segments = tmpDir.listFiles();
        } else {
            MasterACL macl = CMIndex.masterAcl;
            if (macl != null) {
                GeneralUtils.log("MasterIndex is not null", funcname);
            } else {
                GeneralUtils.log("Master Index was null, finding existing one...", funcname);
                String MACLFile = findDeepMacl(workingDir.length() > 0 ? workingDir : ".");
                if (MACLFile != null) {
                    GeneralUtils.log("Found it", funcname);
                    try {
                        ObjectInputStream ois = new ObjectInputStream(new FileInputStream(MACLFile));
                        // If reading fails, macl stays null and null is what gets serialized
                        // below.
                        macl = (MasterACL) ois.readObject();
                    } catch (Exception e) {
                        GeneralUtils.log("Exception caching MACL for  :" + e, funcname);
                        e.printStackTrace();
                    }
                } else {
                    GeneralUtils.log("Could not find it ", funcname);
                }
            }
            // macl.obj is always rewritten in workingDir in this mode, even when no ACL was found.
            FileOutputStream masterOutFOS = new FileOutputStream(workingDir + "macl.obj");
            ObjectOutputStream masterAclOut = new ObjectOutputStream(masterOutFOS);
            masterAclOut.writeObject(macl);
            masterAclOut.close();
            File[] isegments = indexDir.listFiles();
            int isegLength = 0;
            if (isegments != null) {
                isegLength = isegments.length;
            }
            GeneralUtils.log("Encoding " + isegLength + " elements from index.", funcname);
            // One slot is added for macl.obj, which always goes last. For example, 5 index files
            // give 6 jar entries.
            int fileLen = isegLength + 1;
            segments = new File[fileLen];
            for (int i = 0; i < isegLength; i++) {
                segments[i] = isegments[i];
            }
            segments[fileLen - 1] = new File(workingDir + "macl.obj");
        }


        FileOutputStream os = new FileOutputStream(jarName);
        JarOutputStream jos = new JarOutputStream(os);
        int bytes_read=0;
        byte[] buffer = new byte[8192];
        for (int i = 0; i < segments.length; i++) {
            // The full path is used as the entry name, so "/data/idx/cmindex.luc/_0.cfs" is stored
            // under that whole path rather than under "_0.cfs".
            String fn = segments[i].getPath();
            fn = fn.replace(File.separatorChar, '/');
            // Separators are turned into '/' and a drive prefix like "C:" is removed. The file
            // itself is opened from its original path.
            if (fn.charAt(1) == ':') {
                fn = fn.substring(2); // strip the drive letter
            }
            GeneralUtils.log("Jaring: " + fn, funcname);
            jos.putNextEntry(new JarEntry(fn));
            FileInputStream in = new FileInputStream(segments[i]);
            while ((bytes_read = in.read(buffer)) != -1) {
                jos.write(buffer, 0, bytes_read);
            }
            in.close();
        }
        jos.close();
        // Statistics are taken from the temporary copy before it is deleted, so they describe the
        // content that was actually jarred.
        if (CMIndex._removeHiddenBeforeSend && tmpDir != null) {
            setEncodedStatistics(tmpDir.toString());
            // deleteDirectory removes only one level, so the tmp directory can be removed
            // afterwards only if it holds nothing else. A failure there is only logged.
            deleteDirectory(tmpDir);
            tmpDir = new File(workingDir + File.separator + "tmp");
            boolean delResult = tmpDir.delete();
            if (!delResult) {
                GeneralUtils.log("Did not remove temp index directory", funcname);
            }
        } else {
            setEncodedStatistics(indexDir.toString());
        }
        GeneralUtils.log("Preparing Index Finish", funcname);
    }

    /**
     * This replaces the stats shared by all instances before gathering starts. If the index is
     * corrupt, the trace is printed and CMIndex keeps its previous report.
     */
    public static void setEncodedStatistics(String dir) {
        String funcname = "ICS::EncodedIndex::setEncodedStatistics:";
        stats = new IndexStatistics(dir);
        try {
            stats.gatherStatistics(true);
            String newStats = stats.shortReport();
            GeneralUtils.log("New stats are " + newStats, funcname);
            CMIndex.setPrevStats(newStats);
        } catch (IndexCorruptEvt indexCorruptEvt) {
            indexCorruptEvt.printStackTrace();
        }
    }

    /**
     * Only one level is removed. Deletion continues past failures, and the result is false if any
     * child or the directory itself could not be deleted.
     */
    public boolean deleteDirectory(File dir) {
        boolean res = true;
        boolean test = true;
        File[] segments = dir.listFiles();
        for (int i = 0; i < segments.length; i++) {
            test = segments[i].delete();
            if (res) { // keep the first failure
                res = test;
            }
        }
        test = dir.delete();
        return (res && test);

    }

    public String getJarName() {
        return jarName;
    }

    public void setJarName(String jarName) {
        this.jarName = jarName;
    }

    public String getDirName() {
        return dirName;
    }

    public void setDirName(String dirName) {
        this.dirName = dirName;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String newSid) {
        sid = newSid;
    }

    public IndexStatistics getStats() {
        return stats;
    }

    public void setStats(IndexStatistics stats) {
        EncodedIndex.stats = stats;
    }

    /**
     * args[0] is the index directory, and the jar is written to myindex.jar in the current working
     * directory.
     */
    public static void main(String[] args) {
        EncodedIndex ei = new EncodedIndex(args[0], "none", "myindex.jar");
        try {
            ei.encode();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
