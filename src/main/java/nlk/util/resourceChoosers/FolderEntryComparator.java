/*
 * Orders folder entries for display. Roots or home folders come first, then directories, then
 * everything else, and ties are broken by a locale-aware comparison of names. Both arguments must
 * be of the same entry class, because the second is cast to the first one's type.
 */
package nlk.util.resourceChoosers;

import java.text.Collator;
import java.util.Comparator;

public class FolderEntryComparator implements Comparator {
    /**
     * Uses the default locale's collator, so name order follows that locale's rules rather than
     * raw character codes.
     */
    static Collator _collator = Collator.getInstance();

    public int compare ( Object o1, Object o2 ) {
         boolean state = false;
         int index = -1;
            if ( o1 instanceof FolderEntry ) {
                if ( o1 instanceof FileSystemEntry ) {
                    FileSystemEntry fse  = ( FileSystemEntry ) o1,
                                    fse2 = ( FileSystemEntry ) o2;
                    // For example, a root before a directory gives -1, a directory before a file
                    // gives -1, and a file before a directory gives 1. Two roots, two directories
                    // or two files fall through to the name comparison.
                    if ( fse._isRoot ) {
                        if ( !fse2._isRoot ) return -1;
                    }
                    else if ( fse.isDir() ) {
                        if ( fse2._isRoot ) return 1;
                        else if ( !fse2.isDir() ) return -1;
                    }
                    else if ( fse2.isDir() || fse2._isRoot ) return 1;
                    return _collator.compare( fse.getName(), fse2.getName() );
                }
                else if ( o1 instanceof ViewEntry ) {
                    ViewEntry ve  = ( ViewEntry ) o1,
                              ve2 = ( ViewEntry ) o2;
                    // Home folders take the place of roots here, and isDir(true) decides the
                    // directory rank.
                    if ( ve.isHomeFolder() ) {
                            if ( !ve2.isHomeFolder() ) return -1;
                    }
                    else if ( ve.isDir( true ) ) {
                        if ( ve2.isHomeFolder() ) return 1;
                        else if ( !ve2.isDir( true ) ) return -1;
                    }
                    else if ( ve2.isHomeFolder() || ve2.isDir( true ) ) return 1;
                    return _collator.compare( ve.getName(), ve2.getName() );
                }
            }
            // Returns 0 for other FolderEntry types and for objects that are not folder entries,
            // so such pairs compare as equal.
            return 0;
    } // end of compare method

} // end of FolderEntryComparator class definition
