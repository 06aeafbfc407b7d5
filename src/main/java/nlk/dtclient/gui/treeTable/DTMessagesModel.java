/*
 * Shows a thread's messages as a read-only tree table, with getValueAt reading each node's
 * MessageHeader for subject, sender name and date. sortByColumn records the column and direction,
 * reorders each level of the tree recursively with a comparator built from them and tells
 * listeners the structure changed. insertNodeInto then uses the same comparator to place new
 * nodes; before any sort, nodes go at the index the caller gives.
 */
package nlk.dtclient.gui.treeTable;

import core.util.I18N;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

import nlk.dtclient.gui.treeTable.sorting.SortableTreeTableModel;
import nlk.dtservice.data.message.MessageHeader;
import nlk.dtservice.data.user.DTUser;

/**
 * The messages of a discussion thread as a tree: every node holds a MessageHeader, replies are
 * children of the message they answer. Columns: subject (the tree), sender and date. Once sorted
 * by a column, the model keeps that order for the nodes inserted later.
 */
public class DTMessagesModel extends DefaultTreeModel implements SortableTreeTableModel {

    public static final int SUBJECT_COLUMN = 0;
    public static final int FROM_COLUMN = 1;
    public static final int DATE_COLUMN = 2;

    /**
     * Indexed by the column constants above, so those must stay 0, 1 and 2 in this order.
     */
    private static final String[] COLUMN_KEYS = { "subject", "from", "date" };

    /**
     * Loaded by the first model and shared by all.
     */
    private static I18N _I18N;

    /**
     * Short date and time in the default locale; each model has its own instance.
     */
    private final DateFormat _dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    /** The column of the current order, -1 for the order of insertion. */
    private int _sortColumn = -1;

    private boolean _ascending = true;

    public DTMessagesModel(DefaultMutableTreeNode root) {
        super(root);
        if (_I18N == null)
            _I18N = new I18N("nlk.dtclient.encodings.DTMessagesModel");
    }

    public int getColumnCount() {
        return COLUMN_KEYS.length;
    }

    public String getColumnName(int column) {
        return _I18N.getString(COLUMN_KEYS[column]);
    }

    public Class getColumnClass(int column) {
        // The subject column reports TreeTableModel.class, which a tree table takes as the column
        // that draws the tree; the others are plain strings.
        return column == SUBJECT_COLUMN ? TreeTableModel.class : String.class;
    }

    public Object getValueAt(Object node, int column) {
        MessageHeader header = header(node);
        // Nodes without a MessageHeader, such as a root holding something else, show empty cells.
        if (header == null)
            return null;
        switch (column) {
            case SUBJECT_COLUMN:
                return header.getSubject();
            case FROM_COLUMN:
                return senderName(header.getSender());
            case DATE_COLUMN:
                Date date = header.getReceiveDate();
                return date == null ? "" : _dateFormat.format(date);
            default:
                return null;
        }
    }

    public boolean isCellEditable(Object node, int column) {
        return false;
    }

    public void setValueAt(Object value, Object node, int column) {
        // the message list is read only
    }

    /** Sorts the children of every node by the column and keeps that order for later inserts. */
    public void sortByColumn(int column, boolean ascending) {
        // An index out of range is ignored and the previous order stays.
        if (column < 0 || column >= getColumnCount())
            return;
        _sortColumn = column;
        _ascending = ascending;
        sortChildren((DefaultMutableTreeNode) getRoot(), comparator());
        // Reloads the whole tree from the root, since any level may have moved.
        nodeStructureChanged((DefaultMutableTreeNode) getRoot());
    }

    public int getSortColumn() {
        return _sortColumn;
    }

    public boolean isSortAscending() {
        return _ascending;
    }

    /** With a sort in force, the node goes where the order puts it rather than at index. */
    public void insertNodeInto(MutableTreeNode newChild, MutableTreeNode parent, int index) {
        // With no sort (-1) the caller's index is used unchanged.
        if (_sortColumn >= 0) {
            Comparator c = comparator();
            int count = parent.getChildCount();
            index = count;
            // Takes the first child that sorts after the new node, so equal nodes go after
            // existing ones; e.g. children dated 1, 3, 5 and a new one dated 4 give index 2, while
            // one dated 6 gives 3, the end.
            for (int i = 0; i < count; i++) {
                if (c.compare(newChild, parent.getChildAt(i)) < 0) {
                    index = i;
                    break;
                }
            }
        }
        super.insertNodeInto(newChild, parent, index);
    }

    private void sortChildren(DefaultMutableTreeNode node, Comparator c) {
        int count = node.getChildCount();
        if (count == 0)
            return;
        // Children are copied out, sorted, removed and re-added in order, then each child's own
        // children are sorted the same way; Collections.sort is stable, so equal nodes keep their
        // relative order.
        List children = new ArrayList(count);
        for (Enumeration e = node.children(); e.hasMoreElements();)
            children.add(e.nextElement());
        Collections.sort(children, c);
        node.removeAllChildren();
        for (int i = 0; i < children.size(); i++) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) children.get(i);
            node.add(child);
            sortChildren(child, c);
        }
    }

    private Comparator comparator() {
        // Column and direction are captured now, so a comparator already handed out keeps the
        // order it was made for.
        final int column = _sortColumn;
        final boolean ascending = _ascending;
        return new Comparator() {
            public int compare(Object o1, Object o2) {
                int result = compareHeaders(header(o1), header(o2), column);
                // Descending reverses every result, the arrival-time tie-break included.
                return ascending ? result : -result;
            }
        };
    }

    private static int compareHeaders(MessageHeader h1, MessageHeader h2, int column) {
        if (h1 == null || h2 == null)
            return (h1 == null ? 0 : 1) - (h2 == null ? 0 : 1);
        int result;
        switch (column) {
            case SUBJECT_COLUMN:
                result = h1.getSubject().compareToIgnoreCase(h2.getSubject());
                break;
            case FROM_COLUMN:
                result = senderName(h1.getSender()).compareToIgnoreCase(senderName(h2.getSender()));
                break;
            default:
                Date d1 = h1.getReceiveDate();
                Date d2 = h2.getReceiveDate();
                // A message with no receive date is ordered by its arrival time instead.
                long t1 = d1 == null ? h1.getArriveTime() : d1.getTime();
                long t2 = d2 == null ? h2.getArriveTime() : d2.getTime();
                result = t1 < t2 ? -1 : (t1 > t2 ? 1 : 0);
        }
        // equal keys keep a stable order by arrival
        if (result == 0 && column != DATE_COLUMN)
            result = Long.compare(h1.getArriveTime(), h2.getArriveTime());
        return result;
    }

    private static MessageHeader header(Object node) {
        // Returns null for anything that is not a DefaultMutableTreeNode holding a MessageHeader.
        if (node instanceof DefaultMutableTreeNode) {
            Object obj = ((DefaultMutableTreeNode) node).getUserObject();
            if (obj instanceof MessageHeader)
                return (MessageHeader) obj;
        }
        return null;
    }

    /** The sender's full name, or the user id when the name is empty. */
    private static String senderName(DTUser user) {
        if (user == null)
            return "";
        String name = user.getFullName();
        // A blank full name such as "  " falls back to the user id; a null user or null id gives
        // "".
        if (name == null || name.trim().length() == 0)
            name = user.getUserId();
        return name == null ? "" : name;
    }
}
