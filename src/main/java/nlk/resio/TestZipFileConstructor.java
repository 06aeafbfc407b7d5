package nlk.resio;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Checks that a resource file of a folder opens as the zip file of parts the server stores a
 * resource in, and prints what it holds (used by DefrostProject while it lists a folder). A
 * folder is only named as such.
 */
public class TestZipFileConstructor
{
    private TestZipFileConstructor()
    {
    }

    public static void main(String[] args)
    {
        // With no arguments only the usage line is printed and nothing is processed.
        if (args.length == 0)
        {
            System.out.println("Usage: java nlk.resio.TestZipFileConstructor <file> ...");
            return;
        }
        for (int i = 0; i < args.length; i++)
            processFile(args[i]);
    }

    /**
     * Opens the file as a zip file and prints its parts (name and size), or why it cannot be
     * opened.
     *
     * @return whether the file is a folder or a readable zip file
     */
    public static boolean processFile(String filename)
    {
        File f = new File(filename);
        // A folder counts as success and is never opened as a zip file.
        if (f.isDirectory())
        {
            System.out.println(filename + ": folder");
            return true;
        }
        // Checked before opening, so a missing file is reported as missing rather than as an
        // unreadable zip.
        if (!f.exists())
        {
            System.out.println(filename + ": MISSING FILE");
            return false;
        }
        // The zip file is closed on every path, including the early return inside the block.
        try (ZipFile zf = new ZipFile(f))
        {
            System.out.println(filename + ": zip file with " + zf.size() + " part(s)");
            for (Enumeration e = zf.entries(); e.hasMoreElements();)
            {
                ZipEntry ze = (ZipEntry) e.nextElement();
                // getSize gives -1 for a part whose size is not recorded.
                System.out.println("    " + ze.getName() + " (" + ze.getSize() + " bytes)");
            }
            return true;
        }
        catch (IOException xcp)
        {
            System.out.println(filename + ": NOT A READABLE ZIP FILE (" + xcp.getMessage() + ")");
            return false;
        }
    }
}
