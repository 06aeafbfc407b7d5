/*
 * Builds a table model over two link entries, then sets a view vector holding only the second one,
 * and checks that the row count and the cell values come from that view rather than from the full
 * list.
 */
package nlk.resourceTracker.gui.entryTable;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

import nlk.resourceTracker.data.ResourceLinkEntry;

public class ResourceLinkEntryTableModelTest
{
    @Test
    public void cellsShowTheFilteredViewRows()
    {
        Vector all = new Vector();
        all.add(new ResourceLinkEntry(null, null, "map A", "node A", "1", "res A", "a.txt", "text/plain", 1));
        all.add(new ResourceLinkEntry(null, null, "map B", "node B", "2", "res B", "b.txt", "text/plain", 1));
        ResourceLinkEntryTableModel model = new ResourceLinkEntryTableModel(all);

        Vector shown = new Vector();
        shown.add(all.get(1));
        model.setViewData(shown);

        assertEquals(1, model.getRowCount());
        // Row 0 of the view is the second entry, so column 1 reads its "map B".
        assertEquals("map B", model.getValueAt(0, 1));
    }
}
