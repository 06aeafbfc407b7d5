/*
 * Holds the rows of the claims table, one SoupClaimsTableRowData per claim publisher, built from
 * the soup's published claims. It serves them to a JTable as two columns: the SoupProposition and
 * the publisher id. Rows are rebuilt by generateTableData, added by addSoupClaim or
 * addReplaceSoupClaim, and removed or sorted in place, and each change fires a table event so the
 * view repaints. getPublishersForClaimAt and getClaimsForUseridAt go back to the Soup for their
 * answers instead of reading other rows.
 */
package nlk.soup.editor.gui;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import nlk.base.ExtHashtable;
import nlk.base.ObjectId;
import nlk.base.Soup;
import nlk.soup.common.PublishedSoupClaim;
import nlk.soup.common.PublishedSoupClaimPublisherInfo;
import nlk.soup.common.SoupProposition;

public class SoupClaimsTableModel extends AbstractTableModel {

    private Soup _soup;
    /**
     * Row list in display order; replaced by generateTableData and reordered in place by sort.
     */
    private Vector _soupClaims;
    /**
     * Header texts by column index; must hold at least DEFAULT_COLUMN_COUNT entries for
     * getColumnName.
     */
    private Vector _columnNames;

    /**
     * Fixed at 2, matching SOUP_CLAIMS_COLUMN and PUBLISHERS_COLUMN.
     */
    private static final int DEFAULT_COLUMN_COUNT = 2;

    public static final int SOUP_CLAIMS_COLUMN = 0;
    public static final int PUBLISHERS_COLUMN = 1;

    public SoupClaimsTableModel(Soup soup, Vector columnNames) {
        super();

        if (soup == null) {
            throw new NullPointerException("soup");
        }

        if (columnNames == null) {
            throw new NullPointerException("columnNames");
        }

        _soup = soup;
        _columnNames = columnNames;

        // The initial fill appends one row per publisher entry and keeps duplicates.
        generateTableData(_soup.getSoupInfo().getPublishedSoupClaims(), true);
    }

    public void generateTableData(ExtHashtable soupClaims, boolean addDuplicate) {
        if (soupClaims == null) {
            throw new NullPointerException("soupClaims");
        }

        // The old rows are dropped and the empty state is announced before refilling. So with
        // addDuplicate false, merging only happens among entries of this same hashtable: the same
        // claim text, user and cmapResId appearing twice yields one row.
        _soupClaims = new Vector();
        fireTableDataChanged();

        for (Enumeration claims = soupClaims.elements(); claims.hasMoreElements(); ) {
            PublishedSoupClaim psc = (PublishedSoupClaim)claims.nextElement();
            Vector publishers = psc.getClaimPublishers();

            for (int j = 0; j < publishers.size(); j++) {
                PublishedSoupClaimPublisherInfo ownerInfo = (PublishedSoupClaimPublisherInfo)publishers.elementAt(j);

                SoupProposition claim = ownerInfo.getProposition();
                String userid = ownerInfo
                    .getSoupUserPublicInfo()
                    .getUserid();
                ObjectId cmapResId = ownerInfo.getCmapResId();

                // true appends every entry; false goes through addReplaceSoupClaim, which merges a
                // match instead of adding a row.
                if (addDuplicate) {
                    addSoupClaim(claim, userid, cmapResId, false);
                }
                else {
                    addReplaceSoupClaim(claim, userid, cmapResId);
                }
            }
        }
    }

    public void addSoupClaim(SoupProposition claim, String publisherId, ObjectId cmapResId,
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

        _soupClaims.add(new SoupClaimsTableRowData(claim, publisherId, cmapResId, addedByEditor));
        // Only the appended row is announced: with 4 rows before, the size becomes 5 and row 4 to
        // row 4 is reported inserted.
        fireTableRowsInserted(_soupClaims.size() - 1, _soupClaims.size() - 1);
    }

    /**
     * A row matches when claim text and publisher id are equal ignoring case and cmapResId is
     * equal. The first match has its editor flag cleared and nothing is added. Example: a flagged
     * row "A", "Bob", id X, then "a", "bob", id X, leaves one row, now unflagged. With no match,
     * the claim is passed to addSoupClaim, which applies the null checks.
     */
    public void addReplaceSoupClaim(SoupProposition claim, String publisherId, ObjectId cmapResId) {
        SoupClaimsTableRowData rowData;

        for (int i = 0; i < _soupClaims.size(); i++) {
            rowData = (SoupClaimsTableRowData)_soupClaims.elementAt(i);

            if (rowData
                .getSoupProposition()
                .toString()
                .equalsIgnoreCase(claim.toString()) &&
                rowData
                .getPublisherId()
                .equalsIgnoreCase(publisherId) &&
                rowData.getCmapResId().equals(cmapResId)) {
                rowData.setAddedByEditor(false);

                return;
            }
        }

        // no matching row yet
        addSoupClaim(claim, publisherId, cmapResId, false);
    }

    public SoupClaimsTableRowData removeSoupClaim(int row) {
        // A negative row, such as the -1 that JTable.getSelectedRow gives when nothing is
        // selected, returns null and changes nothing; an index at or past the end throws from
        // Vector.remove.
        if (row < 0) {
            return null;
        }

        SoupClaimsTableRowData rowData = (SoupClaimsTableRowData)_soupClaims
                                            .remove(row);

        // The whole table is reported changed, not just the deleted row.
        fireTableDataChanged();

        return rowData;
    }

    public Object getValueAt(int row, int column) {
        SoupClaimsTableRowData rowData;

        // Out-of-range cells yield an empty string instead of throwing.
        if ((row < 0) || (row >= _soupClaims.size()) || (column < 0) ||
            (column >= DEFAULT_COLUMN_COUNT)) {
            return "";
        }

        rowData = (SoupClaimsTableRowData)_soupClaims.elementAt(row);

        if (column == SOUP_CLAIMS_COLUMN) {
            // Returns the SoupProposition itself, not its text, so SoupClaimsTableCellRenderer can
            // look up its icon.
            return rowData.getSoupProposition();
        }
        else { // column == PUBLISHERS_COLUMN
            return rowData.getPublisherId();
        }
    }

    public SoupClaimsTableRowData getRowAt(int index) {
        // Returns null for any index outside 0 to size minus 1.
        if ((index < 0) || (index >= _soupClaims.size())) {
            return null;
        }
        else {
            return (SoupClaimsTableRowData)_soupClaims.elementAt(index);
        }
    }

    /**
     * Lists the user ids of every publisher of this row's claim, not only the row's own publisher,
     * taken from the soup's PublishedSoupClaim for that proposition. The row must be a valid
     * index.
     */
    public Vector getPublishersForClaimAt(int row) {
        SoupClaimsTableRowData rowData = (SoupClaimsTableRowData)_soupClaims.elementAt(row);
        SoupProposition prop = rowData.getSoupProposition();
        PublishedSoupClaim psc = _soup.getSoupInfo().getPublishedSoupClaim(prop);
        Vector publisherInfos = psc.getClaimPublishers();
        Vector publishersIds = new Vector();

        for (int i = 0; i < publisherInfos.size(); i++) {
            PublishedSoupClaimPublisherInfo publisherInfo = (PublishedSoupClaimPublisherInfo)publisherInfos
                .elementAt(i);
            String userid = publisherInfo
                .getSoupUserPublicInfo()
                .getUserid();

            publishersIds.add(userid);
        }

        return publishersIds;
    }

    /**
     * For each claim the soup lists under this row's publisher, collects the proposition that
     * getProposition returns for the row's cmapResId, in enumeration order.
     */
    public Vector getClaimsForUseridAt(int row) {
        SoupClaimsTableRowData rowData = (SoupClaimsTableRowData)_soupClaims.elementAt(row);
        String userid = rowData.getPublisherId();
        Enumeration claimsByUserId = _soup
                                         .getClaimsByUserId(userid)
                                         .elements();
        Vector claims = new Vector();

        PublishedSoupClaim psc;
        SoupProposition prop;
        while (claimsByUserId.hasMoreElements()) {
            psc = (PublishedSoupClaim)claimsByUserId.nextElement();
            prop = psc.getProposition(rowData.getCmapResId());

            claims.add(prop);
        }

        return claims;
    }

    public void sort(int column) {
        // Collections.sort is stable, so rows with equal keys keep their order; for an unknown
        // column every pair compares equal and the order stays as it is.
        Collections.sort(_soupClaims,
                         new SoupClaimsTableRowData.SoupClaimsTableRowDataComparator(column));

        fireTableDataChanged();
    }

    public int getRowCount() {
        return _soupClaims.size();
    }

    public int getColumnCount() {
        return DEFAULT_COLUMN_COUNT;
    }

    public String getColumnName(int column) {
        // Names are taken from the caller's vector by index; a negative column gives an empty
        // string.
        if ((column < 0) || (column > DEFAULT_COLUMN_COUNT)) {
            return "";
        }
        else {
            return (String)_columnNames.elementAt(column);
        }
    }
}
