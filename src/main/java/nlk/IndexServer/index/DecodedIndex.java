package nlk.IndexServer.index;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * Unpacks a jar produced by EncodedIndex into a directory and strips each entry's path down to the
 * part that begins at cmindex.luc.
 */
public class DecodedIndex {
    private String dirName;
    private String jarName;

    public DecodedIndex(String jarFileName, String expandedDirName) {
        jarName = jarFileName;
        dirName = expandedDirName;
    }

    /**
     * Example: "/a/b/cmindex.luc/seg1" becomes "cmindex.luc/seg1". Names without that marker, such
     * as macl.obj, are kept unchanged.
     */
    public String lastDirectory(String name) {
        if (name.indexOf("cmindex.luc") >= 0) {
            return name.substring(name.indexOf("cmindex.luc"));
        } else {
            return name;
        }
    }

    public boolean decode() {
        boolean result = false;

        try {
            // open the jar file for reading
            System.out.println("Going to open jarfile " + jarName);
            FileInputStream is = new FileInputStream(jarName);
            JarInputStream jis = new JarInputStream(is);

            if (dirName == null) {
                // With no target directory given, the output goes into newIdx next to the jar.
                // Only '/' is treated as a separator here, so a jar name without one yields a
                // relative "newIdx".
                String workingDir = jarName.substring(0, jarName.lastIndexOf("/") + 1);
                System.out.println("Index directory for " + jarName + " goes to " + workingDir + " newIdx li = " + jarName.lastIndexOf("/"));
                dirName = workingDir + "newIdx";
            }
            System.out.println("Dir name is " + dirName);
            File indexDir = new File(dirName);
            if (!indexDir.exists()) {
                if (!indexDir.mkdirs()) {
                    System.out.println("We had a problem creating the decoded index directory \n" +
                            dirName + "\n- aborting...");
                    // Ends the whole JVM with status 0 rather than returning false, so callers
                    // cannot recover from this.
                    System.exit(0);
                } else {
                    System.out.println("Made the directory " + indexDir.getAbsolutePath());
                }

            }
            String indexDirPath = indexDir.getCanonicalPath() + File.separator;
            int bytes_read = 0;
            int readSize = 32768;
            byte[] buffer = new byte[readSize];
            JarEntry je;
            String newFileName = "";
            while ((je = jis.getNextJarEntry()) != null) {
                newFileName = dirName + File.separator + lastDirectory(je.getName());
                File of = new File(newFileName);
                // Entries whose resolved path falls outside the target directory, for example
                // through "..", are skipped rather than written.
                if (!of.getCanonicalPath().startsWith(indexDirPath)) {
                    System.out.println("Skipping jar entry " + je.getName() + " outside of " + dirName);
                    continue;
                }
                File of2 = new File(of.getParent());
                if (!of2.exists()) {
                    if (!of2.mkdirs()) {
                        System.out.println("file " + of2.getAbsolutePath() + " could not be created");
                    }
                }
                int writeLoop = 0;
                FileOutputStream fos = new FileOutputStream(newFileName);
                BufferedOutputStream bos = new BufferedOutputStream(fos, readSize);
                // JarInputStream returns -1 at the end of the current entry, so this loop copies
                // exactly one entry.
                while ((bytes_read = jis.read(buffer, 0, readSize)) != -1) {
                    bos.write(buffer, 0, bytes_read);
                    writeLoop++;
                }
                bos.flush();
                bos.close();
            }
            jis.close();
            System.out.println("Done writing out jar file for " + newFileName);
            result = true;
        } catch (IOException ioe) {
            System.out.println("IOException unjarring file " + jarName);
            System.out.println("  Exception is " + ioe.toString());
            ioe.printStackTrace();
        }

        return result;
    }

    public static void main(String[] args) {
        DecodedIndex di = new DecodedIndex(args[0], "mynewdir");
        di.decode();
    }

    public String getDirName() {
        return dirName;
    }

    public void setDirName(String dirName) {
        this.dirName = dirName;
    }

    public String getJarName() {
        return jarName;
    }

    public void setJarName(String jarName) {
        this.jarName = jarName;
    }
}
