/*
 * Supplies rows of ResourceLinkEntry objects to an EntryTable as six columns: a link-direction
 * icon, concept map name, node label, resource label, resource group and resource type. Columns 0,
 * 4 and 5 are returned as JLabels so the table's JLabel renderer draws both icon and text. Only
 * the resource label can be edited. An edit finds the matching resource link on the node in the
 * concept map, renames it, saves the map and then updates the entry. Editing needs setEntryTable
 * to have been called and the table's parent window to be a ResourceTrackerWnd.
 */
package nlk.resourceTracker.gui.entryTable;

import core.base.CoreWnd;
import core.exception.InvalidParameterXcp;
import core.exception.NoReplyEvtXcp;
import core.util.I18N;

import edu.cyverix.exception.GenericXcp;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import nlk.base.ConceptMap;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.ResourceGroup;
import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;
import nlk.base.ResourceReference;
import nlk.exception.ItemNotFoundXcp;
import nlk.exception.resio.ResioXcp;
import nlk.resourceTracker.ResourceTrackerUtils;
import nlk.resourceTracker.data.ResourceLinkEntry;
import nlk.resourceTracker.gui.ResourceTrackerWnd;
import nlk.resourceTracker.gui.entryTable.entryTableFilter.NullEntryTableFilter;
import nlk.util.IconMapper;

public class ResourceLinkEntryTableModel extends EntryTableModel {

    private static final String BUNDLE_PATH = "nlk.resourceTracker.encodings.ResourceLinkEntryTableModel";
    /**
     * Static and built lazily in initColumnNames, which the superclass constructor calls before
     * this class's instance fields would be initialized.
     */
    private static I18N _I18N;

    /**
     * No icons are passed, so column 0 shows no icon until setInLinkIcon or setOutLinkIcon is
     * called.
     */
    public ResourceLinkEntryTableModel(Vector data) {
        super(data, null, null);
    }

    /**
     * Sets the column headers used by this TableModel.
     *
     * @return Vector - column headings
     */
    @Override
    protected Vector initColumnNames() {
        if (_I18N == null) {
            _I18N = new I18N(BUNDLE_PATH);
        }

        Vector colNames = new Vector();
        // Blank heading for the icon column.
        colNames.add(" ");
        colNames.add(_I18N.getString("ResourceLinkEntryTableHeader_Cmap"));
        colNames.add(_I18N.getString("ResourceLinkEntryTableHeader_Node"));
        colNames.add(_I18N.getString("ResourceLinkEntryTableHeader_ResourceLabel"));
        colNames.add(_I18N.getString("ResourceLinkEntryTableHeader_ResourceGroup"));
        colNames.add(_I18N.getString("ResourceLinkEntryTableHeader_ResourceType"));
        return colNames;
    }

    @Override
    protected Vector setFilters() {
        Vector v = new Vector();
        // The only filter is at index 0, so applyFilter acts on 0 and ignores every other index.
        v.add(new NullEntryTableFilter(this));
        return v;
    }

    @Override
    public Object getValueAt(int row, int col) {
        if (validateRow(row) || validateColumn(col)) {
            ResourceLinkEntry rle = (ResourceLinkEntry) _viewData.get(row);
            String mimeType = rle.getMIMEType();
            JLabel l = new JLabel();

            switch (col) {
                case 0:
                    l.setText("");
                    // Anything other than IN_LINK is treated as outgoing.
                    if (rle.getLinkType() == ResourceLinkEntry.IN_LINK)
                        l.setIcon(_inLinksIcon);
                    else
                        l.setIcon(_outLinksIcon);
                    l.setHorizontalAlignment(SwingConstants.CENTER);
                    return l;
                case 1:
                    return rle.getCmapName();
                case 2:
                    return rle.getNodeLabel();
                case 3:
                    return rle.getResourceLabel();
                case 4:
                    // The group is found from the MIME type, and then its display name and icon
                    // are found from the group key.
                    String key = IconMapper.getAssociatedResourceGroupKey(mimeType);
                    l.setText(IconMapper.getUserFriendlyName(key));
                    l.setIcon(IconMapper.getAssociatedIcon(key));
                    return l;
                case 5:
                    l.setText(IconMapper.getUserFriendlyName(mimeType));
                    l.setIcon(IconMapper.getAssociatedIcon(mimeType));
                    return l;
                default:
                    break;
            }
        }
        return "";
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        // _table is set only through setEntryTable, so that call must happen before any edit.
        CoreWnd wnd = _table.getParentWnd();
        ResourceLinkEntry rle = (ResourceLinkEntry) _viewData.get(row);
        try {
            ResourceInfo ri = rle.getTrackedEntry().getResourceInfo();
            ResourceReference rr = rle.getResourceReference();
            String newLabel = ResourceTrackerUtils.eliminateWhiteSpace((String) value);

            // Edits are ignored unless the parent window is a ResourceTrackerWnd, whose module
            // does the map lookup and the saving.
            if (!(wnd instanceof ResourceTrackerWnd rtWnd))
                return;

            //get the associated concept map given that this entry may
            //be an incoming link (link type 0) or an outgoing link
            ConceptMap cmap = rle.getLinkType() == ResourceLinkEntry.IN_LINK ?
                    rtWnd.getResourceTrackerMod().getConceptMap(rr, null) :
                    rtWnd.getResourceTrackerMod().getConceptMap(ri, null);

            // Only column 3 changes data, matching isCellEditable.
            switch (col) {
                case 0:
                    return;
                case 1:
                    return;
                case 2:
                    return;
                case 3:
                    Node n = null;
                    try {
                        // The node id may name a concept or a linking phrase. Concepts are tried
                        // first, and if neither is found the edit is dropped.
                        n = cmap.getConceptRef(new ObjectId(rle.getNodeId()));
                    } catch (ItemNotFoundXcp infx) {
                        try {
                            n = cmap.getLinkingPhraseRef(new ObjectId(rle.getNodeId()));
                        } catch (ItemNotFoundXcp inf) {
                            inf.printStackTrace();
                            return;
                        }
                    }

                    // The first link across the node's resource groups whose name equals the
                    // entry's old label is renamed. The return after it means later links with the
                    // same name keep theirs. If nothing matches, the entry is not changed.
                    Enumeration rgs = n.getResourceGroupRefs();
                    while (rgs.hasMoreElements()) {
                        ResourceGroup rg = (ResourceGroup) rgs.nextElement();
                        System.out.println(" * rg " + rg);
                        Enumeration links = rg.getAllResourceLinkRefs();
                        while (links.hasMoreElements()) {
                            ResourceLink rl = (ResourceLink) links.nextElement();
                            if (rl.getResourceName().equals(rle.getResourceLabel())) {
                                rl.setResourceName(newLabel);
                                // The map is saved before the entry is updated, so if saving
                                // throws, the catch blocks run and the entry and its cell keep the
                                // old label.
                                rtWnd.getResourceTrackerMod().saveResource(cmap, null);
                                rle.setResourceLabel(newLabel);
                                fireTableCellUpdated(row, col);
                                return;
                            }
                        }
                    }
                    return;
                case 4:
                    return;
                case 5:
                    return;
                default:
                    return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ResioXcp resioXcp) {
            resioXcp.printStackTrace();
        } catch (NoReplyEvtXcp noReplyEvtXcp) {
            noReplyEvtXcp.printStackTrace();
        } catch (InvalidParameterXcp invalidParameterXcp) {
            invalidParameterXcp.printStackTrace();
        } catch (GenericXcp ge) {
            ge.printStackTrace();
        }
        return;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Only the resource label column accepts edits, which is the one case that setValueAt
        // handles.
        switch (columnIndex) {
            case 0:
                return false;
            case 1:
                return false;
            case 2:
                return false;
            case 3:
                return true;
            case 4:
                return false;
            case 5:
                return false;
            default:
                return false;
        }
    }

}
