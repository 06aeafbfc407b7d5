package nlk.util;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts Java source files: plain files whose name ends with ".java".
 */
public class JavaFilter
    implements FileFilter
{
    public JavaFilter()
    {
    }

    public boolean accept(File file)
    {
        // isFile leaves out directories, even one named "x.java". The name match is
        // case-sensitive.
        return file.isFile() && file.getName().endsWith(".java");
    }
}
