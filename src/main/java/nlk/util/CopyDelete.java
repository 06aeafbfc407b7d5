package nlk.util;

import core.util.CoreProgressDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies files and whole folders on the local file system.
 */
public class CopyDelete
{
    /**
     * Only static helpers; no instances.
     */
    private CopyDelete()
    {
    }

    /**
     * Copies src to dest. When src is a folder, its contents are copied into dest (created when
     * missing), sub-folders included. An existing destination file is replaced only when
     * overwrite is true; otherwise it is left as it is.
     * @param progressDlg when non-null, shows the name of each file being copied, and the copy
     * stops when the user aborts it
     * @throws IOException when src does not exist, a folder cannot be created or a file cannot be
     * copied
     */
    public static void copyFile(File src, File dest, boolean overwrite, CoreProgressDialog progressDlg)
        throws IOException
    {
        if ( ! src.exists() ) {
            throw new IOException("The file " + src.getPath() + " does not exist.");
        }

        // Checked before every file and folder. An abort returns without an exception and leaves
        // the files copied so far in place.
        if ( progressDlg != null && progressDlg.checkAbort() ) {
            return;
        }

        if ( src.isDirectory() ) {
            // mkdirs also fails when dest exists as a plain file, which ends the copy with an
            // exception.
            if ( ! dest.isDirectory() && ! dest.mkdirs() ) {
                throw new IOException("Could not create the folder " + dest.getPath());
            }

            String[] names = src.list();

            // list() returns null on an I/O error rather than throwing.
            if ( names == null ) {
                throw new IOException("Could not list the folder " + src.getPath());
            }

            for ( int i = 0; i < names.length; i++ ) {
                copyFile(new File(src, names[i]), new File(dest, names[i]), overwrite, progressDlg);
            }
            return;
        }

        // A file that is kept is skipped quietly, with no progress message.
        if ( dest.exists() && ! overwrite ) {
            return;
        }

        if ( progressDlg != null ) {
            progressDlg.updateLowerMessage(src.getName());
        }

        // The absolute form gives a parent even for a bare relative name such as "a.txt".
        File parent = dest.getAbsoluteFile().getParentFile();

        if ( parent != null && ! parent.isDirectory() && ! parent.mkdirs() ) {
            throw new IOException("Could not create the folder " + parent.getPath());
        }

        InputStream in = new FileInputStream(src);

        try
        {
            // The output is opened inside the input's try, so the input is closed even when dest
            // cannot be created.
            OutputStream out = new FileOutputStream(dest);

            try
            {
                byte[] buffer = new byte[BUFFER_SIZE];
                int count;

                while ( (count = in.read(buffer)) != -1 ) {
                    out.write(buffer, 0, count);
                }
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }

        // The copy takes the source's modification time. If the file system refuses it, the copy
        // keeps the time it was written.
        dest.setLastModified(src.lastModified());
    }

    private static final int BUFFER_SIZE = 64 * 1024;
}
