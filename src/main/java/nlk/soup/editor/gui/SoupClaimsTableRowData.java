/*
 * Holds one row of the claims table: a claim, its publisher id and its cmapResId, all required and
 * fixed at construction. It also holds an addedByEditor flag, which can change later and makes the
 * renderers draw the row in bold. The nested comparator orders rows for SoupClaimsTableModel.sort
 * by the chosen column.
 */
package nlk.soup.editor.gui;

import java.util.Comparator;

import nlk.base.ObjectId;
import nlk.soup.common.SoupProposition;

public class SoupClaimsTableRowData {

    private SoupProposition _claim;
    private String _publisherId;
    private ObjectId _cmapResId;
    /**
     * Set for rows the editor added; addReplaceSoupClaim clears it when the same claim arrives
     * from published data.
     */
    private boolean _addedByEditor;

    public SoupClaimsTableRowData(SoupProposition claim, String publisherId, ObjectId cmapResId,
                                  boolean addedByEditor) {
        if (claim == null) {
            throw new NullPointerException("claim");
        }
        if (publisherId == null) {
            throw new NullPointerException("publisherId");
        }
        if (cmapResId == null) {
            throw new NullPointerException("cmapResId");
        }

        _claim = claim;
        _publisherId = publisherId;
        _cmapResId = cmapResId;
        _addedByEditor = addedByEditor;
    }

    public void setAddedByEditor(boolean addedByEditor) {
        _addedByEditor = addedByEditor;
    }

    public SoupProposition getSoupProposition() {
        return _claim;
    }

    public String getPublisherId() {
        return _publisherId;
    }

    public ObjectId getCmapResId() {
        return _cmapResId;
    }

    public boolean addedByEditor() {
        return _addedByEditor;
    }

    static public class SoupClaimsTableRowDataComparator implements Comparator {

        private int _column;

        public SoupClaimsTableRowDataComparator(int column) {
            super();

            _column = column;
        }

        /**
         * Both arguments must be SoupClaimsTableRowData, or the cast throws ClassCastException.
         * Comparison ignores case, so "apple" sorts before "Banana" and "Bob" equals "bob"; the
         * claim column compares toString text.
         */
        public int compare(Object obj1, Object obj2) {
            SoupClaimsTableRowData row1 = (SoupClaimsTableRowData)obj1;
            SoupClaimsTableRowData row2 = (SoupClaimsTableRowData)obj2;

            switch (_column) {
                case SoupClaimsTableModel.SOUP_CLAIMS_COLUMN:
                    return row1
                          .getSoupProposition()
                          .toString()
                          .compareToIgnoreCase(row2.
                                               getSoupProposition().
                                               toString());

                case SoupClaimsTableModel.PUBLISHERS_COLUMN:
                    return row1
                          .getPublisherId()
                          .compareToIgnoreCase(row2.getPublisherId());

                // Any other column makes every pair equal, so sorting keeps the current order.
                default:
                    return 0;
            }
        }
    }
}
