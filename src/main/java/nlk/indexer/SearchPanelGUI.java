/*
 * Holds the search panel's state and wires its controls: the editable query box and Search button
 * both run doSearch, which records the query in the box's history and then calls the inherited
 * startSearch(true). Stop and Close both pass the inherited _currentSearch to stopSearch. Where to
 * search is cached in three booleans, set either by searchChanged or by the set* methods, while
 * folder, type and field limits are read straight from the RestrictPanel's fields on every call.
 * startProgress and stopProgress switch the progress bar and the Stop button together.
 */
package nlk.indexer;

import core.base.Core;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import nlk.util.CMapComponent;

/**
 * The search panel of the search window: the query field and its buttons over the table of hits.
 * Where to search and what the search is limited to come from the window's RestrictPanel, which
 * tells this panel every change (RestrictPanelListener). The window listens to the panel's
 * show-restrictions and close buttons (SearchPanelListener).
 */
public class SearchPanelGUI extends BaseSearch implements RestrictPanelListener {

    private static final long serialVersionUID = 1L;

    /**
     * Its restriction fields are read anew on each getter call, so a restriction changed in that
     * panel shows up without any notification here.
     */
    private final RestrictPanel _rp;
    /**
     * Each notify method iterates over a clone of this Vector, so a listener added during a
     * callback does not disturb the loop in progress.
     */
    private final Vector _listeners = new Vector();

    private final JComboBox _queryField = new JComboBox();
    private final JButton _searchButton;
    private final JButton _stopButton;
    private final JButton _showButton;
    private final JButton _closeButton;
    private final JLabel _msgLabel = new JLabel(" ");
    private final JProgressBar _progress = new JProgressBar();

    /**
     * By default all three places are searched and no folder limit applies, until searchChanged or
     * a setter replaces these values.
     */
    private boolean _local = true;
    private boolean _places = true;
    private boolean _web = true;
    private boolean _folderRestricted = false;
    private boolean _showingRestrictions = false;

    private String _wsType = "Selection Search";
    private CMapComponent _cmc = null;

    /**
     * @param core the application core
     * @param module the search module
     * @param rp the panel holding the search restrictions
     */
    public SearchPanelGUI(Core core, core.base.Module module, RestrictPanel rp) {
        super(core, module);
        _rp = rp;

        _queryField.setEditable(true);
        _queryField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Swing fires "comboBoxEdited" when Enter confirms the editor text; choosing an
                // entry from the list fires "comboBoxChanged" instead, so picking an old query
                // does not start a search by itself.
                if ("comboBoxEdited".equals(e.getActionCommand())) {
                    doSearch();
                }
            }
        });
        _searchButton = new JButton(_i18n.getString("Search"));
        _searchButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doSearch();
            }
        });
        _stopButton = new JButton(_i18n.getString("Stop"));
        _stopButton.setEnabled(false);
        _stopButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The progress bar is hidden and Stop disabled whatever stopSearch does with the
                // running search.
                stopSearch(_currentSearch);
                stopProgress();
            }
        });
        _showButton = new JButton(_i18n.getString("ShowRestrictions"));
        _showButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The flag flips on each click, and the button text and the listeners' argument
                // both follow its new value.
                _showingRestrictions = !_showingRestrictions;
                _showButton.setText(_i18n.getString(_showingRestrictions ? "HideRestrictions" : "ShowRestrictions"));
                notifyShowClicked(_showingRestrictions);
            }
        });
        _closeButton = new JButton(_i18n.getString("Close"));
        _closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The running search is stopped before listeners learn of the close.
                stopSearch(_currentSearch);
                notifyCloseClicked();
            }
        });

        JPanel queryPanel = new JPanel(new BorderLayout(4, 0));
        queryPanel.add(_queryField, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        buttons.add(_searchButton);
        buttons.add(_stopButton);
        buttons.add(_showButton);
        buttons.add(_closeButton);
        queryPanel.add(buttons, BorderLayout.EAST);
        queryPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        JPanel statusPanel = new JPanel(new BorderLayout(4, 0));
        _progress.setVisible(false);
        statusPanel.add(_msgLabel, BorderLayout.CENTER);
        statusPanel.add(_progress, BorderLayout.EAST);
        statusPanel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));

        setLayout(new BorderLayout());
        add(queryPanel, BorderLayout.NORTH);
        // displayPane is not declared in this class, so it is the results view that BaseSearch
        // provides.
        add(displayPane, BorderLayout.CENTER);
        add(statusPanel, BorderLayout.SOUTH);
    }

    private void doSearch() {
        // A blank query such as "   " trims to length 0 and returns before the history is touched
        // or a search starts.
        if (getQuery().trim().length() == 0) {
            return;
        }
        // The history keeps the query untrimmed, so "cat" and "cat " become two separate entries.
        String q = getQuery();
        // keep the query in the field's history
        boolean known = false;
        // Every entry is compared, and an exact match leaves the history as it is and the old
        // entry where it was; only a new query goes in at index 0, the top.
        for (int i = 0; i < _queryField.getItemCount(); i++) {
            known |= q.equals(_queryField.getItemAt(i));
        }
        if (!known) {
            _queryField.insertItemAt(q, 0);
        }
        startSearch(true);
    }

    //
    // listeners
    //

    public void addListener(SearchPanelListener spl) {
        if (!_listeners.contains(spl)) {
            _listeners.add(spl);
        }
    }

    private void notifyShowClicked(boolean nowShowing) {
        // Each listener is given the state the button text now shows.
        Enumeration e = ((Vector) _listeners.clone()).elements();
        while (e.hasMoreElements()) {
            ((SearchPanelListener) e.nextElement()).showClicked(nowShowing);
        }
    }

    private void notifyCloseClicked() {
        Enumeration e = ((Vector) _listeners.clone()).elements();
        while (e.hasMoreElements()) {
            ((SearchPanelListener) e.nextElement()).closeClicked();
        }
    }

    private void notifyRefresh() {
        Enumeration e = ((Vector) _listeners.clone()).elements();
        while (e.hasMoreElements()) {
            ((SearchPanelListener) e.nextElement()).refreshSearchPanel();
        }
    }

    /** The RestrictPanel changed where to search or what the search is limited to. */
    public void searchChanged(boolean local, boolean places, boolean web, boolean folderRestricted,
                              boolean typeOrFieldRestricted) {
        _local = local;
        _places = places;
        _web = web;
        _folderRestricted = folderRestricted;
        // When both limits are on, the message reads the folder text, then ", ", then the type
        // text; when neither is on it stays "" and the label falls back to a space.
        String msg = "";
        if (folderRestricted) {
            msg = _i18n.getString("sRestrictedFolders");
        }
        if (typeOrFieldRestricted) {
            msg = (msg.length() > 0 ? msg + ", " : "") + _i18n.getString("sRestrictedTypes");
        }
        setSearchMsg(msg);
        // Listeners are asked to refresh after every change, even when the flags are unchanged.
        notifyRefresh();
    }

    //
    // settings given by the search module
    //

    /** @param wsType kind of web search: "Selection Search", "Extension Search" or "CMap Search" */
    public void setWsType(String wsType) {
        _wsType = wsType;
    }

    public String getWsType() {
        return _wsType;
    }

    /** @param encodedCm the map searched from, encoded for the web search, or null */
    public void setEncodedCm(String encodedCm) {
        _encodedCm = encodedCm;
    }

    public void setRootWebQuery(String q) {
        _rootWebQuery = q;
    }

    /** @param cmc the map component the search was started from, or null */
    public void setCMC(CMapComponent cmc) {
        _cmc = cmc;
    }

    public CMapComponent getCMC() {
        return _cmc;
    }

    public void setQueryField(String query) {
        _queryField.setSelectedItem(query);
    }

    //
    // BaseSearch
    //

    public String getQuery() {
        // While the box is editable, text the user has typed lives in the editor and is not yet
        // the selected item, so the editor is read first.
        Object item = _queryField.isEditable() ? _queryField.getEditor().getItem() : _queryField.getSelectedItem();
        if (item == null) {
            item = _queryField.getSelectedItem();
        }
        return (item == null) ? "" : item.toString();
    }

    public boolean setLocal(boolean val) {
        _local = val;
        // Both the cached flag and the RestrictPanel's check box are updated, and the method
        // always reports success.
        _rp._cmapCheckBox.setSelected(val);
        return true;
    }

    public boolean setPlaces(boolean val) {
        _places = val;
        _rp._placesCheckBox.setSelected(val);
        return true;
    }

    public boolean setWeb(boolean val) {
        _web = val;
        _rp._webCheckBox.setSelected(val);
        return true;
    }

    public boolean searchLocal() {
        return _local;
    }

    public boolean searchPlaces() {
        return _places;
    }

    public boolean searchWeb() {
        return _web;
    }

    public boolean isSearchRestricted() {
        return _folderRestricted;
    }

    /** @return the ids (String) of the folders the search is limited to */
    public Vector getRestrictedLocations() {
        // The caller gets a copy, so changing the returned Vector leaves the panel's folder list
        // as it was.
        return (_rp._folderRestriction == null) ? new Vector() : new Vector(_rp._folderRestriction);
    }

    public boolean isPlacesRestriction() {
        return _rp._placesRestriction;
    }

    public boolean isMyCmapsRestriction() {
        return _rp._myCmapsRestriction;
    }

    public boolean isTypeRestricted() {
        // A list that exists but is empty counts as no type restriction.
        return _rp._typeRestriction != null && _rp._typeRestriction.size() > 0;
    }

    public Vector getTypeRestrictions() {
        // Unlike getRestrictedLocations, this returns the panel's own Vector when one is set.
        return (_rp._typeRestriction == null) ? new Vector() : _rp._typeRestriction;
    }

    public boolean isFieldRestricted() {
        return _rp._fieldRestriction != null && _rp._fieldRestriction.size() > 0;
    }

    public Vector getFieldRestrictions() {
        return (_rp._fieldRestriction == null) ? new Vector() : _rp._fieldRestriction;
    }

    public void setSearchMsg(String message) {
        // An empty or null message becomes a single space so the label keeps its height in the
        // status row.
        _msgLabel.setText((message == null || message.length() == 0) ? " " : message);
    }

    public void startProgress() {
        // The bar runs in indeterminate mode because no total is known while a search runs, and
        // Stop is enabled only for as long as the bar is shown.
        _progress.setIndeterminate(true);
        _progress.setVisible(true);
        _stopButton.setEnabled(true);
    }

    public void stopProgress() {
        _progress.setIndeterminate(false);
        _progress.setVisible(false);
        _stopButton.setEnabled(false);
    }
}
