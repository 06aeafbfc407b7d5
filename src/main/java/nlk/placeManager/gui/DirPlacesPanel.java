/*
 * Shows a four-column table of directory place entries (enabled flag, host, port, web server
 * port), with buttons to add, edit, remove and move the selected entry, and hands the rows back
 * split by their enabled flag. Callers fill the table through addEnabledDoPs and addNonEnabledDoPs
 * and read it back with getEnabledDoPs and getNonEnabledDoPs. All rows live in the inner
 * MyTableModel, whose Row objects compare equal by their DirPlacesInfo alone, so the add paths
 * skip an entry that is already present. Each button sends an action command that MyActionListener
 * maps to a do...Action method, and every selection change reruns checkSelection to enable only
 * the buttons that fit the current row.
 */
package nlk.placeManager.gui;

import core.base.CoreDialog;
import core.base.Module;
import core.util.CoreOptionPane;
import core.util.I18N;
import core.util.ImageLoader;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import nlk.placeManager.DirPlacesInfo;

/**
 * This class represents a panel for manage and display a DirectoryPlaceObject
 * list, allowing add, remove, edit and reorder actions of DirectoryPlaceObject list elements.
 */

public class DirPlacesPanel extends JPanel
{
    /* Module reference */
    private Module _module;

    /* I18N Class */
    private I18N _i18N;

    /* Parent Dialog */
    private CoreDialog _parent;

    /* Components */
    private JTable _dopTable;
    /**
     * The only store of the rows; the edit, remove and move actions use the table's selected row
     * index directly as an index into this model.
     */
    private MyTableModel _tableModel;

    /**
     * Up and down start disabled and are switched by checkSelection; up stays off at the first row
     * and down stays off at the last.
     */
    private JButton _upBtn;
    private JButton _downBtn;
    /**
     * Add needs no selection and is never disabled; edit and remove need exactly one selected row.
     */
    private JButton _addBtn;
    private JButton _editBtn;
    private JButton _removeBtn;

    /* ---------- Constructors ---------- */

    public DirPlacesPanel(Module module, I18N i18N, CoreDialog parent)
    {
        // The module is used to load the button images, and the parent dialog owns the add and
        // edit dialogs and the remove confirmation.
        _module = module;
        _i18N = i18N;
        _parent = parent;

        // Must run after the fields are set, because building the components reads _module and
        // _i18N.
        initComponents();
    }

    /* ---------- Public Methods ---------- */

    public void setParentDialog(CoreDialog parent)
    {
        // Lets the owner swap the dialog after construction; add, edit and remove read _parent
        // each time they open a dialog.
        _parent = parent;
    }

    public CoreDialog getParentDialog()
    {
        return _parent;
    }

    /**
     * Appends each DirPlacesInfo as a checked row, skipping any that equals a row already in the
     * table, which keeps its own flag. Example: if entry A is in both lists and this runs before
     * addNonEnabledDoPs, A stays enabled and the second call skips it. A null vector is ignored.
     */
    public void addEnabledDoPs(Vector enabledDoPs)
    {
        if (enabledDoPs != null)
        {
            Enumeration e = enabledDoPs.elements();

            while (e.hasMoreElements())
            {
                // Every element must be a DirPlacesInfo, or the cast throws ClassCastException.
                DirPlacesInfo dopInfo = (DirPlacesInfo) e.nextElement();
                Row r = new Row(true, dopInfo);

                if (!_tableModel.contains(r))
                    _tableModel.addRow(r);
            }
        }
    }

    /**
     * Works like addEnabledDoPs, but new rows start unchecked; entries already present keep their
     * current flag.
     */
    public void addNonEnabledDoPs(Vector nonEnabledDoPs)
    {
        if (nonEnabledDoPs != null)
        {
            Enumeration e = nonEnabledDoPs.elements();

            while (e.hasMoreElements())
            {
                DirPlacesInfo dopInfo = (DirPlacesInfo) e.nextElement();
                Row r = new Row(false, dopInfo);

                if (!_tableModel.contains(r))
                    _tableModel.addRow(r);
            }
        }
    }

    /**
     * Collects the DirPlacesInfo of the checked rows in current table order, so moves made with
     * the up and down buttons set the order of the result; an empty table gives an empty vector.
     */
    public Vector getEnabledDoPs()
    {
        Vector v = new Vector();

        for (int i=0; i<_tableModel.getRowCount(); i++)
        {
            Row row = _tableModel.getRow(i);

            if (row._enabled)
                v.add(row._dopInfo);
        }

        return v;
    }

    /**
     * The complement of getEnabledDoPs: between them, the two methods return each row exactly
     * once.
     */
    public Vector getNonEnabledDoPs()
    {
        Vector v = new Vector();

        for (int i=0; i<_tableModel.getRowCount(); i++)
        {
            Row row = _tableModel.getRow(i);

            if (!row._enabled)
                v.add(row._dopInfo);
        }

        return v;
    }

    /**
     * After the model is emptied no row can be selected, so checkSelection runs to turn off up,
     * down, edit and remove.
     */
    public void clear()
    {
        _tableModel.clear();
        checkSelection();
    }

    /* ---------- Private Methods ---------- */

    private void checkSelection()
    {
        // The buttons act on one row, so any selection other than exactly one row disables them.
        // Example with three rows: row 0 selected enables down only (0 < 2), row 2 enables up
        // only, and row 1 enables both.
        boolean isSelected = (_dopTable.getSelectedRowCount() == 1);

        _upBtn.setEnabled(isSelected && (_dopTable.getSelectedRow() > 0));
        _downBtn.setEnabled(isSelected && (_dopTable.getSelectedRow() < _tableModel.getRowCount() - 1));
        _editBtn.setEnabled(isSelected);
        _removeBtn.setEnabled(isSelected);
    }

    private void initComponents()
    {
        this.setLayout(new GridBagLayout());

        /* Table model */

        _tableModel = new MyTableModel();

        /* Table */

        _dopTable = new JTable();
        // Setting the model creates the columns from it, so the lookups below by index 0 to 3
        // follow the column order of getValueAt.
        _dopTable.setModel(_tableModel);

        /* Images */

        ImageIcon downBtnIcon = null;
        ImageIcon upBtnIcon = null;

        // A failed icon load is only printed; the icon then stays null and the up and down buttons
        // fall back to text labels.
        try
        {
            downBtnIcon = ImageLoader.getImageAsImageIcon(_module, "moveDown.gif");
            upBtnIcon = ImageLoader.getImageAsImageIcon(_module, "moveUp.gif");
        }
        catch (Exception xcp)
        {
            xcp.printStackTrace();
        }

        /* Table header renderer */

        FixedTableCellRenderer hRenderer = new FixedTableCellRenderer(_dopTable.getTableHeader().getDefaultRenderer());

        // Each column gets a localized header and a FixedTableCellRenderer that wraps the default
        // renderer for its class. The narrow columns get fixed maximum widths and cannot be
        // resized, which leaves the extra width to the host column.
        TableColumn tc = _dopTable.getColumnModel().getColumn(0);
        tc.setHeaderValue(_i18N.getString("enabledTblClm"));
        tc.setPreferredWidth(60);
        tc.setMaxWidth(60);
        tc.setResizable(false);
        tc.setCellRenderer(new FixedTableCellRenderer(_dopTable.getDefaultRenderer(Boolean.class)));
        tc.setHeaderRenderer(hRenderer);

        tc = _dopTable.getColumnModel().getColumn(1);
        tc.setHeaderValue(_i18N.getString("addrTblClm"));
        tc.setPreferredWidth(100);
        tc.setCellRenderer(new FixedTableCellRenderer(_dopTable.getDefaultRenderer(String.class)));
        tc.setHeaderRenderer(hRenderer);

        tc = _dopTable.getColumnModel().getColumn(2);
        tc.setHeaderValue(_i18N.getString("portTblClm"));
        tc.setPreferredWidth(60);
        tc.setMaxWidth(60);
        tc.setCellRenderer(new FixedTableCellRenderer(_dopTable.getDefaultRenderer(String.class)));
        tc.setHeaderRenderer(hRenderer);
        tc.setResizable(false);

        tc = _dopTable.getColumnModel().getColumn(3);
        tc.setHeaderValue(_i18N.getString("wsPortTblClm"));
        tc.setPreferredWidth(110);
        tc.setMaxWidth(110);
        tc.setResizable(false);
        tc.setCellRenderer(new FixedTableCellRenderer(_dopTable.getDefaultRenderer(String.class)));
        tc.setHeaderRenderer(hRenderer);

        /* Table */

        _dopTable.setRowHeight(18);
        _dopTable.getTableHeader().setReorderingAllowed(false);
        // Single selection matches checkSelection and the actions, which treat getSelectedRow as
        // the one row to act on.
        _dopTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _dopTable.setBorder(null);
        _dopTable.setShowGrid(false);
        // Any selection change, including the one the move actions set, reruns checkSelection
        // through this listener.
        _dopTable.getSelectionModel().addListSelectionListener(new MyListSelectionListener());

        /* Action Listener */

        ActionListener al = new MyActionListener();

        /* Buttons */

        _upBtn = new JButton();

        // With an icon, the localized string becomes a tooltip; without one, the same string is
        // the button text.
        if (upBtnIcon != null)
        {
            _upBtn.setIcon(upBtnIcon);
            _upBtn.setToolTipText(_i18N.getString("upBtn"));
        }
        else
            _upBtn.setText(_i18N.getString("upBtn"));

        _upBtn.setEnabled(false);
        _upBtn.addActionListener(al);
        // The command strings set here must match the ones tested in MyActionListener, or a click
        // does nothing.
        _upBtn.setActionCommand("moveUp");

        _downBtn = new JButton();

        if (downBtnIcon != null)
        {
            _downBtn.setIcon(downBtnIcon);
            _downBtn.setToolTipText(_i18N.getString("downBtn"));
        }
        else
            _downBtn.setText(_i18N.getString("downBtn"));

        _downBtn.setEnabled(false);
        _downBtn.addActionListener(al);
        _downBtn.setActionCommand("moveDown");

        _addBtn = new JButton(_i18N.getString("addBtn"));
        _addBtn.addActionListener(al);
        _addBtn.setActionCommand("add");

        _editBtn = new JButton(_i18N.getString("editBtn"));
        _editBtn.setEnabled(false);
        _editBtn.addActionListener(al);
        _editBtn.setActionCommand("edit");

        _removeBtn = new JButton(_i18N.getString("removeBtn"));
        _removeBtn.setEnabled(false);
        _removeBtn.addActionListener(al);
        _removeBtn.setActionCommand("remove");

        /* Buttons Pane */

        JPanel btnsPane = new JPanel(new GridLayout(2, 1, 10, 10));
        // Up sits above down in a two-row grid with 10-pixel gaps.
        btnsPane.add(_upBtn);
        btnsPane.add(_downBtn);

        /* Buttons Pane 2 */

        GridBagConstraints gbc = new GridBagConstraints();
        JPanel btnsPane2 = new JPanel( new GridBagLayout());

        gbc.anchor = GridBagConstraints.CENTER;

        gbc.insets = new Insets(0, 0, 0, 0);
        btnsPane2.add(_addBtn, gbc);

        gbc.gridx = 1;
        gbc.insets = new Insets(0, 11, 0, 0);
        btnsPane2.add(_editBtn, gbc);

        gbc.gridx = 2;
        gbc.insets = new Insets(0, 11, 0, 0);
        btnsPane2.add(_removeBtn, gbc);

        /* ScrollPane */

        JScrollPane jsPane = new JScrollPane();

        jsPane.setViewportView(_dopTable);
        jsPane.setBorder(null);
        jsPane.setViewportBorder(null);
        jsPane.getViewport().setBackground(Color.WHITE);
        // Makes the viewport 50 pixels narrower than its current preferred width and fixes its
        // preferred height at 120 pixels.
        jsPane.getViewport().setPreferredSize(new Dimension(jsPane.getViewport().getPreferredSize().width - 50,120));
        jsPane.setColumnHeaderView(_dopTable.getTableHeader());

        /* GridBagConstraints */

        gbc = new GridBagConstraints();

        // The scroll pane at cell (0,0) takes all the extra space; the up/down column at (1,0) and
        // the add/edit/remove row at (0,1) keep their preferred sizes.
        gbc.weightx = 1.0D;
        gbc.weighty = 1.0D;
        gbc.fill = GridBagConstraints.BOTH;
        add(jsPane, gbc);

        gbc.weightx = 0.0D;
        gbc.weighty = 0.0D;
        gbc.insets = new Insets(10, 10, 10, 10);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 1;
        add(btnsPane, gbc);

        gbc.insets = new Insets(10, 60, 10, 60);
        gbc.gridy = 1;
        gbc.gridx = 0;
        add(btnsPane2, gbc);
    }

    /**
     * Adds a server entry
     */
    private void doAddAction()
    {
        // Fills in 4748 and 80 as the starting port values for a new entry.
        ServerDialog srvDlg = new ServerDialog(_parent, _i18N.getString("addDlgTitle"));
        srvDlg.setPort(4748);
        srvDlg.setWebServerPort(80);

        int option = srvDlg.showDialog();

        if (option == ServerDialog.OK_OPTION)
        {
            // New entries start enabled; an entry whose DirPlacesInfo equals an existing row is
            // dropped without a message.
            Row r = new Row(true, new DirPlacesInfo(srvDlg.getInetHostName(),
                                                    srvDlg.getPort(),
                                                    srvDlg.getWebServerPort()));

            if (!_tableModel.contains(r))
                _tableModel.addRow(r);
        }

        // The dialog is disposed on both the OK path and the cancel path.
        srvDlg.dispose();
    }

    /**
     * Edits a server entry
     */
    private void doEditAction()
    {
        // This runs only when checkSelection has enabled the edit button, so exactly one row is
        // selected and the index is valid.
        int selectedRow = _dopTable.getSelectedRow();

        ServerDialog srvDlg = new ServerDialog(_parent, _i18N.getString("editDlgTitle"));
        Row row = _tableModel.getRow(selectedRow);

        srvDlg.setInetHostName(row._dopInfo.getInetHostName());
        srvDlg.setPort(row._dopInfo.getPort());
        srvDlg.setWebServerPort(row._dopInfo.getWebServerPort());

        int option = srvDlg.showDialog();

        if (option == ServerDialog.OK_OPTION)
        {
            // The replacement row is built as enabled, so saving an edit re-checks an entry that
            // had been unchecked.
            Row r = new Row(true, new DirPlacesInfo(srvDlg.getInetHostName(),
                                                    srvDlg.getPort(),
                                                    srvDlg.getWebServerPort()));

            // updateRow changes the existing Row in place, so the entry keeps its position in the
            // list.
            _tableModel.updateRow(selectedRow, r);
        }

        srvDlg.dispose();
    }

    /**
     * Removes a selected server entry
     */
    private void doRemoveAction()
    {
        int selectedRow = _dopTable.getSelectedRow();
        Row r = _tableModel.getRow(selectedRow);

        String[] options = new String[] { _i18N.getString("yes"), _i18N.getString("no") };

        // The second option, no, is the default; a return of 0 from showMessage means the first
        // option, yes, was chosen.
        CoreOptionPane pane = new CoreOptionPane(_i18N.getString("remDlgTitle"),
                                                 _i18N.getString("removeMessage", new String[] { r._dopInfo.getInetHostName() }),
                                                 _parent,
                                                 options,
                                                 options[1]);

        if (pane.showMessage() == 0)
            _tableModel.removeRow(selectedRow);
    }

    /**
     * Change position of the selected row in the table
     */
    private void doMoveUpAction()
    {
        // Up is enabled only when the selected index is above 0, so selectedRow - 1 is at least 0.
        int selectedRow = _dopTable.getSelectedRow();

        _tableModel.exchangeRows(selectedRow, selectedRow - 1);
        // Moving the row fires delete and insert events, which disturb the selection, so the new
        // position is selected again. Through the listener this also reruns checkSelection, which
        // turns up off once the row reaches the top.
        _dopTable.getSelectionModel().setSelectionInterval(selectedRow - 1, selectedRow - 1);
    }

    /**
     * Change position of the selected row in the table
     */
    private void doMoveDownAction()
    {
        // Down is enabled only when the selected row is above the last one, so selectedRow + 1
        // stays in range.
        int selectedRow = _dopTable.getSelectedRow();

        _tableModel.exchangeRows(selectedRow, selectedRow + 1);
        _dopTable.getSelectionModel().setSelectionInterval(selectedRow + 1, selectedRow + 1);
    }

    /* ---------- Private Classes ---------- */

    private class MyTableModel extends AbstractTableModel
    {
        /**
         * Row objects in display order; a table row index is an index into this list.
         */
        private Vector _dataList;

        public MyTableModel()
        {
            _dataList = new Vector();
        }

        public int getRowCount()
        {
            return _dataList.size();
        }

        public int getColumnCount()
        {
            return 4;
        }

        /**
         * Column 0 reports Boolean, so JTable shows and edits it as a check box; the other columns
         * are plain strings.
         */
        public Class getColumnClass(int c)
        {
            switch (c)
            {
                case 0:
                    return Boolean.class;
            }

            return String.class;
        }

        /**
         * Only the enabled flag is edited in the table; host and ports change through the edit
         * dialog.
         */
        public boolean isCellEditable(int row, int col)
        {
            if (col == 0)
                return true;

            return false;
        }

        public void setValueAt(Object value, int row, int col)
        {
            Row aRow = (Row) _dataList.get(row);

            if (col == 0)
            {
                // The check box editor supplies a Boolean, which is stored on the row, so
                // getEnabledDoPs sees the change with no further step.
                aRow._enabled = (Boolean) value;
                this.fireTableCellUpdated(row, col);
            }
        }


        public void addRow(Row row)
        {
            _dataList.add(row);
            // A new row always goes last, so the insert event covers only that index.
            this.fireTableRowsInserted(_dataList.size() - 1, _dataList.size() - 1);
        }

        public Row getRow(int index)
        {
            return (Row) _dataList.get(index);
        }

        public void removeRow(int row)
        {
            _dataList.remove(row);
            this.fireTableRowsDeleted(row, row);
        }

        /**
         * Relies on Row.equals, which compares only the DirPlacesInfo, so a row with the same
         * server but a different flag counts as present.
         */
        public boolean contains(Row r)
        {
            return _dataList.contains(r);
        }

        public void clear()
        {
            _dataList.clear();
            this.fireTableDataChanged();
        }

        public void updateRow(int i, Row aRow)
        {
            Row row = (Row) _dataList.get(i);

            row._enabled = aRow._enabled;
            row._dopInfo = aRow._dopInfo;

            this.fireTableRowsUpdated(i, i);
        }

        /**
         * Example: exchangeRows(2, 1) on [A, B, C] removes index 2 to give [A, B], then inserts C
         * at 1 to give [A, C, B]. The delete event fires before the add, so listeners always see a
         * list size that matches each event.
         */
        public void exchangeRows(int sourceIndex, int targetIndex)
        {
            Row r = (Row) _dataList.remove(sourceIndex);

            this.fireTableRowsDeleted(sourceIndex, sourceIndex);
            _dataList.add(targetIndex, r);
            this.fireTableRowsInserted(targetIndex, targetIndex);
        }

        public Object getValueAt(int row, int col)
        {
            Row rowObj = (Row) _dataList.get(row);

            switch (col)
            {
                case 0: // Enabled column
                    // Returns the Boolean itself for the check box renderer; ports are turned into
                    // strings to match the String column class.
                    return rowObj._enabled;

                case 1: // Inetaddress column
                    return rowObj._dopInfo.getInetHostName();

                case 2: // Port column
                    return String.valueOf(rowObj._dopInfo.getPort());

                case 3: // Web Server Port column
                    return String.valueOf(rowObj._dopInfo.getWebServerPort());
            }

            return null;
        }
    }

    /**
     * A mutable pair of the enabled flag and its server info; updateRow and setValueAt change
     * these fields directly.
     */
    private class Row
    {
        public Boolean _enabled;
        public DirPlacesInfo _dopInfo;

        public Row(boolean enabled, DirPlacesInfo dopInfo)
        {
            _enabled = Boolean.valueOf(enabled);
            _dopInfo = dopInfo;
        }

        /**
         * Equality ignores _enabled and compares only _dopInfo, which lets contains find the same
         * server whatever its flag.
         */
        public boolean equals(Object o)
        {
            if (o == null)
                return false;

            if (o == this)
                return true;

            if (o instanceof Row)
            {
                Row aRow = (Row) o;

                if (aRow._dopInfo.equals(_dopInfo))
                    return true;
            }

            return false;
        }
    }

    private class MyListSelectionListener implements ListSelectionListener
    {
        public void valueChanged(ListSelectionEvent e)
        {
            // Waits until the selection settles, so the buttons are updated once per change.
            if (!e.getValueIsAdjusting())
                checkSelection();
        }
    }

    private class MyActionListener implements ActionListener
    {
        public void actionPerformed(ActionEvent ae)
        {
            // Each command maps to one action method; the commands come from setActionCommand in
            // initComponents.
            if (ae.getActionCommand().equals("add"))
                doAddAction();

            if (ae.getActionCommand().equals("edit"))
                doEditAction();

            if (ae.getActionCommand().equals("remove"))
                doRemoveAction();

            if (ae.getActionCommand().equals("moveUp"))
                doMoveUpAction();

            if (ae.getActionCommand().equals("moveDown"))
                doMoveDownAction();
        }
    }

    private class FixedTableCellRenderer implements TableCellRenderer
    {
        /**
         * The wrapped renderer does all the painting; this class only adjusts the enabled state of
         * the component it returns.
         */
        TableCellRenderer _tcr;

        public FixedTableCellRenderer(TableCellRenderer tcr)
        {
            _tcr = tcr;
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int column)
        {
            // Delegates first, so the component carries the default look for the value, selection
            // and focus.
            Component c = _tcr.getTableCellRendererComponent(table, value, selected, focused, row, column);

            // disables the renderers according to panel status
            c.setEnabled(!selected && table == null || table.isEnabled());

            return c;
        }
    }
}
