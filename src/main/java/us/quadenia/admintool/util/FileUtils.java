package us.quadenia.admintool.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File helpers for the admin service.
 */
public class FileUtils
{
    /**
     * Writes the given files, each under its own name, into a new zip file zipFileName
     * (replacing any file of that name).
     *
     * @return true when every file was written; false otherwise, and the partial zip is deleted
     */
    public static boolean compressFiles(String zipFileName, File[] files)
    {
        File zipFile = new File(zipFileName);
        byte[] buf = new byte[8192];

        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (int i = 0; i < files.length; i++) {
                // Entries are named by bare file name; two files of the same name make the stream
                // throw on the duplicate entry, and the whole zip is dropped.
                out.putNextEntry(new ZipEntry(files[i].getName()));
                try (InputStream in = new FileInputStream(files[i])) {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                }
                out.closeEntry();
            }
        }
        catch (IOException xcp) {
            System.out.println("FileUtils::compressFiles: could not write " + zipFileName + ": "
                               + xcp.getMessage());
            // The catch runs after the streams are closed, so the partial file can be deleted.
            zipFile.delete();
            return false;
        }
        return true;
    }
}
