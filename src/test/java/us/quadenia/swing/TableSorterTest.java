/*
 * Wraps a four-row model of names and counts in TableSorter and reads the view through names,
 * which joins column 0 in view order. The tests sort by count in both directions, cancel sorting,
 * combine two sort columns, and override getComparator while rows are added to the model.
 */
package us.quadenia.swing;

import static org.junit.Assert.assertEquals;

import java.util.Comparator;

import javax.swing.table.DefaultTableModel;

import org.junit.Test;

/**
 * TableSorter shows the wrapped model's rows in the order of its sorted columns and maps view
 * rows back to model rows.
 */
public class TableSorterTest
{
    private static DefaultTableModel model()
    {
        // pear and fig share a count of 10, so ties show how equal keys are ordered; model rows
        // are 0 pear, 1 Apple, 2 fig, 3 banana.
        return new DefaultTableModel(new Object[][] {
            {"pear", Integer.valueOf(10)},
            {"Apple", Integer.valueOf(2)},
            {"fig", Integer.valueOf(10)},
            {"banana", Integer.valueOf(7)},
        }, new Object[] {"name", "count"});
    }

    private static String names(TableSorter ts)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ts.getRowCount(); i++) {
            // A comma goes before every value except the first; an empty table gives "".
            sb.append(i > 0 ? "," : "").append(ts.getValueAt(i, 0));
        }
        return sb.toString();
    }

    @Test
    public void sortsAscendingDescendingAndBack()
    {
        TableSorter ts = new TableSorter(model());
        assertEquals("pear,Apple,fig,banana", names(ts));

        ts.setSortingStatus(1, TableSorter.ASCENDING);
        // numbers in numeric order; equal counts keep the model's order
        assertEquals("Apple,banana,pear,fig", names(ts));
        // View row 0 is Apple, which is model row 1; view row 1 is banana, which is model row 3.
        assertEquals(1, ts.modelIndex(0));
        assertEquals(3, ts.modelIndex(1));

        ts.setSortingStatus(1, TableSorter.DESCENDING);
        assertEquals("pear,fig,banana,Apple", names(ts));

        ts.cancelSorting();
        assertEquals("pear,Apple,fig,banana", names(ts));
    }

    @Test
    public void secondColumnBreaksTiesOfTheFirst()
    {
        TableSorter ts = new TableSorter(model());
        ts.setSortingStatus(1, TableSorter.DESCENDING);
        // Column 1 was set first and stays the primary key; column 0 only orders the two rows with
        // count 10, putting fig before pear.
        ts.setSortingStatus(0, TableSorter.ASCENDING);

        assertEquals("fig,pear,banana,Apple", names(ts));
    }

    @Test
    public void subclassComparatorDecidesAndModelChangesAreFollowed()
    {
        DefaultTableModel m = model();
        TableSorter ts = new TableSorter(m) {
            protected Comparator getComparator(int column)
            {
                // The same comparator is returned for every column, replacing the default
                // ordering.
                return String.CASE_INSENSITIVE_ORDER;
            }
        };
        ts.setSortingStatus(0, TableSorter.ASCENDING);
        assertEquals("Apple,banana,fig,pear", names(ts));

        // cherry becomes model row 4 and sorts into view row 2, so modelIndex(2) is 4 and
        // viewIndex(4) is 2.
        m.addRow(new Object[] {"cherry", Integer.valueOf(1)});
        assertEquals("Apple,banana,cherry,fig,pear", names(ts));
        assertEquals(4, ts.modelIndex(2));
        assertEquals(2, ts.viewIndex(4));
    }
}
