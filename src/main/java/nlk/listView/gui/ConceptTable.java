/*
 * Sets up the concept table on top of NodeTable. It gives three columns localized headers and
 * preferred widths, and supplies its own selection model type.
 */
package nlk.listView.gui;

import core.util.I18N;

import javax.swing.DefaultListSelectionModel;
import javax.swing.table.TableColumnModel;

public class ConceptTable extends NodeTable {


    protected synchronized void initI18N() {

        // The bundle is created only when the field is still null. The method is synchronized, so
        // two callers cannot both build it.
        if (_i18n == null) {
            String bundlePath = "nlk.listView.encodings.ListViewMod";
            _i18n = new I18N(bundlePath);
        }

    }


    protected void setupColumns() {

        TableColumnModel cm = getTableHeader().getColumnModel();
        // Column indexes 0, 1 and 2 are the concept, the incoming links and the outgoing links.
        // The table must have at least three columns.
        cm.getColumn(0).setHeaderValue(_i18n.getString("ConceptTable_Header_Concept"));
        cm.getColumn(1).setHeaderValue(_i18n.getString("ConceptTable_Header_Links_In"));
        cm.getColumn(2).setHeaderValue(_i18n.getString("ConceptTable_Header_Links_Out"));

        // The concept column asks for three times the width of each link column: 150 against 50.
        cm.getColumn(0).setPreferredWidth(150);
        cm.getColumn(1).setPreferredWidth(50);
        cm.getColumn(2).setPreferredWidth(50);

    }


    //**********************************************************************
    //************************* SELECTION MANAGEMENT ***********************
    //**********************************************************************

    /**
     * Selection model
     */
    protected DefaultListSelectionModel getTableSelectionModel() {
        // Each call returns a new instance. The subclass adds nothing to
        // DefaultListSelectionModel.
        return new ConceptTableSelectionModel();
    }

    public static class ConceptTableSelectionModel extends DefaultListSelectionModel {
    }

}
