/*
 * Specializes NodeTable by supplying localized headers and preferred widths for its first three
 * columns and its own selection model type. The bundle is created once on first call and reused
 * afterwards.
 */
package nlk.listView.gui;

import core.util.I18N;

import javax.swing.DefaultListSelectionModel;
import javax.swing.table.TableColumnModel;

public class LinkingPhraseTable extends NodeTable {

	protected synchronized void initI18N() {
		if (_i18n == null) {
			String bundlePath = "nlk.listView.encodings.ListViewMod";

			_i18n = new I18N(bundlePath);
		}
	}

	protected void setupColumns() {
		// Set header values
		TableColumnModel cm = getTableHeader().getColumnModel();
		// Assumes the column model already holds at least three columns and that initI18N has
		// created the bundle.
		cm.getColumn(0).setHeaderValue(_i18n.getString("LPhraseTable_Header_Concept"));
		cm.getColumn(1).setHeaderValue(_i18n.getString("LPhraseTable_Header_Links_In"));
		cm.getColumn(2).setHeaderValue(_i18n.getString("LPhraseTable_Header_Links_Out"));

		// Set preferred column widths
		cm.getColumn(0).setPreferredWidth(150);
		// The two count columns get a third of the first column's preferred width, 50 against 150.
		cm.getColumn(1).setPreferredWidth(50);
		cm.getColumn(2).setPreferredWidth(50);
	}

	protected DefaultListSelectionModel getTableSelectionModel() {
		return new LinkingPhraseTableSelectionModel();
	}

	/*
	 * SubClasses
	 */
	public static class LinkingPhraseTableSelectionModel extends DefaultListSelectionModel {
	}
}
