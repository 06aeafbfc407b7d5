/*
 * FilenameFilter that accepts every name in every directory.
 */
package nlk.util;

import java.io.File;
import java.io.FilenameFilter;

public class
AllFilesFilter
    implements
        FilenameFilter
{



public boolean
accept (File dir, String name)
{
    return (true);
}



}
