/*
 * Builds a three-message thread on the Swing event thread, wraps it in a JTreeTable and checks how
 * table rows map to tree nodes. The first test covers selection passed through
 * JTreeTableSelectionNotifier and how row counts change on collapse and when the root is shown.
 * The second covers sorting through TreeTableSortableColumnList and TreeTableMouseHandler, both
 * called directly and by a simulated header click. Every touch of Swing state goes through edt,
 * and each test calls build first, which leaves the rows as Ann, her reply from Bob, then Carl.
 */
package nlk.dtclient.gui.treeTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import nlk.dtclient.gui.treeTable.sorting.TreeTableMouseHandler;
import nlk.dtclient.gui.treeTable.sorting.TreeTableSortableColumnList;
import nlk.dtservice.data.message.MessageHeader;
import nlk.dtservice.data.user.DTUser;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The message tree of a discussion thread in a JTreeTable: rows follow the tree, the table's
 * selection is the tree's, and the header handler sorts the messages by the clicked column.
 */
public class JTreeTableTest {

    /**
     * The table is never shown in a window, so no display is needed.
     */
    @BeforeClass
    public static void headless() {
        System.setProperty("java.awt.headless", "true");
    }

    private DefaultMutableTreeNode _root;
    private DTMessagesModel _model;
    private JTreeTable _table;
    private DefaultMutableTreeNode _carl, _ann, _bob;

    /**
     * The user id is the lower-cased display name, and the time in milliseconds serves both as the
     * Date and as the long field.
     */
    private static MessageHeader header(String id, String subject, String from, long time, String replyId) {
        return new MessageHeader(new DTUser(from.toLowerCase(), from), id, subject, replyId, new Date(time), time, false);
    }

    /**
     * Unlike Runnable, a Step may throw checked exceptions, so steps can call code that declares
     * them.
     */
    private interface Step {
        void run() throws Exception;
    }

    /** Runs the step on the event thread, as Swing wants; the updates it queues run before the next step. */
    private static void edt(final Step step) throws Exception {
        // One-slot arrays carry the throwable out of the anonymous Runnable, whose captured locals
        // must be effectively final.
        final Exception[] failed = new Exception[1];
        final Error[] error = new Error[1];
        // Catching inside run keeps invokeAndWait from wrapping the throwable in an
        // InvocationTargetException, so a failed assertion, which is an Error, reaches JUnit as
        // itself.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    step.run();
                } catch (Exception xcp) {
                    failed[0] = xcp;
                } catch (Error err) {
                    error[0] = err;
                }
            }
        });
        if (error[0] != null)
            throw error[0];
        if (failed[0] != null)
            throw failed[0];
    }

    /**
     * Expanding is a separate step from building, so it runs only after the work queued by the
     * inserts.
     */
    private void build() throws Exception {
        edt(() -> buildModel());
        edt(() -> _table.getTree().expandPath(new TreePath(_ann.getPath())));
    }

    private void buildModel() {
        // The root carries a header with no id and is hidden below, so only the messages make
        // rows.
        _root = new DefaultMutableTreeNode(header(null, null, "root", 0, null));
        _model = new DTMessagesModel(_root);
        _table = new JTreeTable(_model);
        _table.getTree().setRootVisible(false);
        _table.getTree().setShowsRootHandles(true);
        _table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        _carl = new DefaultMutableTreeNode(header("c", "Charlie topic", "Carl", 3000, null));
        _ann = new DefaultMutableTreeNode(header("a", "Alpha topic", "Ann", 1000, null));
        _bob = new DefaultMutableTreeNode(header("b", "Re: Alpha topic", "Bob", 2000, "a"));
        // inserted as DTPanel does it: each at index 0
        _model.insertNodeInto(_carl, _root, 0);
        _model.insertNodeInto(_ann, _root, 0);
        _model.insertNodeInto(_bob, _ann, 0);
    }

    /**
     * Reads the table model row by row across all visible rows; a null cell becomes the string
     * "null".
     */
    private List<String> column(int column) {
        List<String> values = new ArrayList<String>();
        for (int row = 0; row < _table.getRowCount(); row++)
            values.add(String.valueOf(_table.getModel().getValueAt(row, column)));
        return values;
    }

    @Test
    public void rowsFollowTheTreeAndShareItsSelection() throws Exception {
        build();
        final List<Object> selected = new ArrayList<Object>();
        edt(() -> {
            // There are three rows because the root is hidden and Ann is expanded.
            assertEquals(3, _table.getRowCount());
            assertEquals(List.of("Alpha topic", "Re: Alpha topic", "Charlie topic"), column(DTMessagesModel.SUBJECT_COLUMN));
            assertEquals(List.of("Ann", "Bob", "Carl"), column(DTMessagesModel.FROM_COLUMN));

            JTreeTableSelectionNotifier notifier = new JTreeTableSelectionNotifier(_table);
            _table.getTree().addTreeSelectionListener(notifier);
            notifier.addSelectionListener(new SelectionListener() {
                public void selectionChanged(Object obj) { selected.add(obj); }
                public void allUnselected() { selected.add("none"); }
            });

            // Selecting table row 1 must select Bob's node in the tree, and the listener receives
            // Bob's user object, his MessageHeader.
            _table.setRowSelectionInterval(1, 1);
            assertSame(_bob, _table.getTree().getSelectionPath().getLastPathComponent());
            assertSame(_bob.getUserObject(), selected.get(selected.size() - 1));

            // collapsing the thread hides the reply
            _table.getTree().collapsePath(new TreePath(_ann.getPath()));
        });
        edt(() -> {
            // With Ann collapsed, only Ann and Carl remain.
            assertEquals(2, _table.getRowCount());
            assertEquals(List.of("Alpha topic", "Charlie topic"), column(DTMessagesModel.SUBJECT_COLUMN));
            // Showing the root adds one row: root, Ann, Carl.
            _table.getTree().setRootVisible(true);
        });
        edt(() -> assertEquals(3, _table.getRowCount()));
    }

    @Test
    public void headerClicksSortTheMessages() throws Exception {
        build();
        final TreeTableSortableColumnList sortList = new TreeTableSortableColumnList();
        final TreeTableMouseHandler handler = new TreeTableMouseHandler(_table, sortList);
        edt(() -> {
            // Row 2 is Carl. He is selected before sorting so the check below can show that the
            // selection follows the node rather than the row.
            _table.setRowSelectionInterval(2, 2);
            // date, newest first (a second click on the same column turns the order round)
            sortList.columnClicked(DTMessagesModel.DATE_COLUMN);
            // Top-level dates are Carl 3000 and Ann 1000, so newest first gives Carl and then Ann.
            // Bob stays under Ann even though his own time of 2000 is later.
            sortList.columnClicked(DTMessagesModel.DATE_COLUMN);
            handler.sort();
        });
        edt(() -> {
            assertEquals(List.of("Carl", "Ann", "Bob"), column(DTMessagesModel.FROM_COLUMN));
            // the expanded thread stays expanded and the selection stays on the same message
            assertSame(_carl, _table.getTree().getSelectionPath().getLastPathComponent());
            // Carl moved from row 2 to row 0 and stays selected.
            assertEquals(0, _table.getSelectedRow());

            // a header click on the subject column sorts by subject, ascending
            int view = _table.convertColumnIndexToView(DTMessagesModel.SUBJECT_COLUMN);
            java.awt.Rectangle r = _table.getTableHeader().getHeaderRect(view);
            handler.mouseClicked(new MouseEvent(_table.getTableHeader(), MouseEvent.MOUSE_CLICKED, 0, 0,
                                                r.x + r.width / 2, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
        });
        edt(() -> {
            assertEquals(DTMessagesModel.SUBJECT_COLUMN, sortList.getSortedColumn());
            // Ascending subjects put Alpha before Charlie, with Bob's reply still under Alpha.
            assertEquals(List.of("Alpha topic", "Re: Alpha topic", "Charlie topic"), column(DTMessagesModel.SUBJECT_COLUMN));

            // a later message goes where the order puts it
            DefaultMutableTreeNode beta = new DefaultMutableTreeNode(header("d", "Beta topic", "Dora", 4000, null));
            // The node is inserted at index 0 but expected as the third row, between Alpha's reply
            // and Charlie, so the model places new nodes by the current sort rather than by the
            // index given.
            _model.insertNodeInto(beta, _root, 0);
        });
        edt(() -> assertEquals(List.of("Alpha topic", "Re: Alpha topic", "Beta topic", "Charlie topic"),
                               column(DTMessagesModel.SUBJECT_COLUMN)));
    }
}
