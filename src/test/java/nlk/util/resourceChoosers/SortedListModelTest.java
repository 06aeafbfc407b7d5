/*
 * Makes a temporary folder with two files and two subfolders, lists it through
 * FileSystemHierarchy, and loads the entries into a SortedListModel ordered by
 * FolderEntryComparator. The expected order puts folders before files and sorts each group by
 * name. Adding one more folder afterwards checks that add puts a single entry in its sorted place
 * rather than at the end.
 */
package nlk.util.resourceChoosers;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A local folder's entries, listed by FileSystemHierarchy, are kept by the choosers' list model
 * in FolderEntryComparator order: folders first, then files, each by name.
 */
public class SortedListModelTest
{
    private File _dir;

    @Before
    public void makeFolder() throws Exception
    {
        // Each run gets a fresh folder, so no earlier entries get into the listing.
        _dir = Files.createTempDirectory("h7-chooser").toFile();
        // "Alpha.cmap" is capitalised and "beta.txt" is not; the expected order puts Alpha first.
        new File(_dir, "beta.txt").createNewFile();
        new File(_dir, "Alpha.cmap").createNewFile();
        new File(_dir, "zeta").mkdir();
        new File(_dir, "gamma").mkdir();
    }

    @After
    public void removeFolder()
    {
        // The subfolders are empty, so deleting each entry empties the folder and lets the folder
        // itself be deleted. This includes "delta", which the test makes.
        File[] files = _dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            files[i].delete();
        }
        _dir.delete();
    }

    @Test
    public void folderEntriesAreListedAndSorted()
    {
        // All four entries come back, both files and both folders.
        FolderEntry[] entries = FileSystemHierarchy.getFolderContent(new FileSystemEntry(_dir, null));
        assertEquals(4, entries.length);

        SortedListModel model = new SortedListModel(new FolderEntryComparator());
        model.addAll(Arrays.asList(entries));
        assertEquals(4, model.getSize());
        assertEquals("gamma", ((FolderEntry) model.getElementAt(0)).getName());
        assertEquals("zeta", ((FolderEntry) model.getElementAt(1)).getName());
        assertEquals("Alpha.cmap", ((FolderEntry) model.getElementAt(2)).getName());
        assertEquals("beta.txt", ((FolderEntry) model.getElementAt(3)).getName());

        // one more entry goes straight to its place
        File delta = new File(_dir, "delta");
        delta.mkdir();
        // "delta" sorts before "gamma" among the folders, so it lands at index 0 and the size
        // grows to 5.
        model.add(FileSystemHierarchy.filesToEntries(new File[] { delta })[0]);
        assertEquals("delta", ((FolderEntry) model.getElementAt(0)).getName());
        assertEquals(5, model.getSize());
    }
}
