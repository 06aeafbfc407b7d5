package us.quadenia.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Properties that load from and save to a file named by its path.
 */
public class ExtProperties extends Properties {

    public ExtProperties() {
        super();
    }

    public ExtProperties(Properties defaults) {
        super(defaults);
    }

    /**
     * Loads the properties in filename, adding them to those already held. A file that cannot be
     * read is reported and leaves the table as it was.
     */
    public void load(String filename) {
        InputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(filename));
            // This is Properties.load(InputStream), which reads the file as ISO 8859-1.
            load(is);
        } catch (IOException xcp) {
            // Errors, including a missing file (FileNotFoundException is an IOException), are
            // printed and not thrown.
            System.out.println("ExtProperties :: cannot load " + filename + ": " + xcp.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException xcp) {
                    xcp.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes all the properties to filename, replacing its contents.
     *
     * @throws IOException if the file cannot be written
     * @throws NullPointerException if filename is null
     */
    public synchronized void save(String filename) throws IOException {
        if (filename == null)
            throw new NullPointerException("filename");
        // Opening the file truncates it before anything is written, so a failing store leaves it
        // empty or partial.
        OutputStream os = new BufferedOutputStream(new FileOutputStream(filename));
        try {
            // A null comment writes no comment line, but store still writes its date line.
            store(os, null);
        } finally {
            os.close();
        }
    }
}
