/*
 * Builds a Swing panel where the user narrows a search with two collection checkboxes, a
 * "restrict" radio button that enables a table of chosen folders, and a button that opens a
 * SelectionFrame for type and field filters. User events reach three inner dispatchers (SymItem,
 * SymMouse, SymAction), which route by source to handler methods. Folder add and remove work is
 * posted to the event thread as FolderThread runnables. The panel keeps the parallel vectors
 * _folderRestriction and _serverRestriction plus flags derived from them, and after each change
 * notifySearchChanged pushes five booleans to every registered RestrictPanelListener; the
 * SelectionFrame reports back through itemChanged.
 */
package nlk.indexer;

import core.base.Core;
import core.util.I18N;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.table.TableColumn;

import nlk.base.MIMEType;
import nlk.resio.PrivServer;
import nlk.util.FolderFetcher;
import nlk.util.GeneralUtils;
import nlk.util.resourceChoosers.OpenMultipleDialog;
import nlk.util.resourceChoosers.ViewEntry;

/**
 * Panel that holds the search restriction state; as a SelectionFrameListener it receives
 * itemChanged callbacks from the SelectionFrame it creates in the constructor.
 */
public class RestrictPanel extends JPanel implements SelectionFrameListener {

    /**
     * Guard so that addNotify grows the panel by its insets and menu bar only the first time it is
     * attached, not on every re-parenting.
     */
    boolean frameSizeAdjusted = false;

    JPanel restrictPanel = new JPanel();
    JPanel midPanel = new JPanel();

    JLabel whereLabel = new JLabel();
    JLabel placeIcon = new JLabel();
    JLabel myCmapIcon = new JLabel();
    JLabel webIcon = new JLabel();

    ImageIcon _placeIcon;
    ImageIcon _mycmapIcon;
    ImageIcon _webIcon;

    /**
     * Its item events toggle the enabled state of the table, scroll pane and buttons, and the
     * folder restrictions only count toward the search while it is selected.
     */
    public JRadioButton restrictSearchButton = new JRadioButton();

    public JScrollPane _locScroll;
    public JTable _locationTable;

    JButton addButton = new JButton();
    JButton removeButton = new JButton();

    public JCheckBox _placesCheckBox = new JCheckBox();
    public JCheckBox _cmapCheckBox = new JCheckBox();
    public JCheckBox _webCheckBox = new JCheckBox();

    public JCheckBox _searchPrivateCheckBox = new JCheckBox();

    JLabel whatToLabel = new JLabel();
    JButton changeButton = new JButton();

    I18N _i18n;

    Core _core;
    core.base.Module _module;
    SearchWnd _sWnd;

    /**
     * Parallel to _folderRestriction: index i holds the server id string of the folder at index i
     * there, so both vectors must always be added to and removed from at the same index.
     */
    public Vector _serverRestriction = null;
    /**
     * Resource id strings of the folders chosen through the Add dialog, in the order they were
     * added.
     */
    public Vector _folderRestriction = null;
    /**
     * Localized type labels sorted in by specializeQuery; cleared and rebuilt on each itemChanged.
     */
    public Vector _typeRestriction = null;
    /**
     * Localized field labels sorted in by specializeQuery; a non-empty type or field vector makes
     * the fifth notifySearchChanged argument true.
     */
    public Vector _fieldRestriction = null;

    /**
     * Maps each localized label to an internal token, for example the label for sAll maps to the
     * empty string; keys are translated text, so two labels that translate identically collapse to
     * one entry.
     */
    public Hashtable _fieldTransTable = null;

    /**
     * True while at least one folder restriction lives on the local server, meaning its id equals
     * PrivServer's server id; recomputed from _serverRestriction after removals.
     */
    public boolean _myCmapsRestriction = false;
    /**
     * True while at least one folder restriction lives on a server other than the local one.
     */
    public boolean _placesRestriction = false;
    public boolean _privatePlacesRestriction = false;

    public SelectionFrame _sf = null;

    protected String _resName = "";
    protected String _resDesc = "";
    protected MIMEType _resMIMEType = null;

    /**
     * RestrictPanelListener objects, notified in registration order by notifySearchChanged.
     */
    protected Vector _listeners = new Vector();

    public Font mainFont = GeneralUtils.FONT_TAHOMA_11;
    /**
     * Bold variant of mainFont with the same face and size, used for the section labels.
     */
    public Font BOLD = new Font(mainFont.getName(), Font.BOLD, mainFont.getSize());

    /**
     * Builds the widgets top to bottom on a GridBag grid (rows 0 to 14), sets their initial
     * disabled and selected states, and only then attaches the listeners, so none of the initial
     * setSelected or setEnabled calls produce notifications.
     */
    public RestrictPanel(SearchWnd sWnd, Core core, core.base.Module m) {

        _sWnd = sWnd;
        _core = core;
        _module = m;

        // Strings come from the module's shared I18N, so it must exist before anything below asks
        // for labels.
        _i18n = ((SearchMod)SearchMod.getModule())._i18n;

        _serverRestriction = new Vector();
        _folderRestriction = new Vector();
        _typeRestriction = new Vector();
        _fieldRestriction = new Vector();

        _myCmapsRestriction = false;
        _placesRestriction = false;
        _privatePlacesRestriction = false;

        _fieldTransTable = new Hashtable();
        _fieldTransTable.put(_i18n.getString("sAll"), "");
        _fieldTransTable.put(_i18n.getString("sCMap"), "cmap");
        _fieldTransTable.put(_i18n.getString("sImage"), "image");
        _fieldTransTable.put(_i18n.getString("sSound"), "audio");
        _fieldTransTable.put(_i18n.getString("sMovie"), "movie");
        _fieldTransTable.put(_i18n.getString("sText"), "text");
        _fieldTransTable.put(_i18n.getString("sProject"), "project");
        _fieldTransTable.put(_i18n.getString("sKnowledgeModel"),"knowledgeModel");
        _fieldTransTable.put(_i18n.getString("sConcept"), "concepts");
        _fieldTransTable.put(_i18n.getString("sLinkingPhrase"), "links");
        _fieldTransTable.put(_i18n.getString("sTitle"), "title");
        _fieldTransTable.put(_i18n.getString("sDescription"), "desc");
        _fieldTransTable.put(_i18n.getString("sKeyword"), "keyword");
        _fieldTransTable.put(_i18n.getString("sDisplayedComment"),
                             "dispComment");
        _fieldTransTable.put(_i18n.getString("sHiddenComment"), "hidComment");
        _fieldTransTable.put(_i18n.getString("sCreator"), "creator");

        setLayout(new GridBagLayout());
        setSize(270, 410);
        setMinimumSize(new Dimension(270, 250));
        whereLabel.setText(_i18n.getString("Where"));
        whereLabel.setFont(BOLD);
        add(whereLabel,
            new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(13, 13, 13, 0), 0, 0));
        // The class is looked up by name only to reach its resources; if lookup fails the icons
        // stay null and the labels show no image.
        try {
            Class cl = Class.forName("nlk.indexer.RestrictPanel");

            _placeIcon = new ImageIcon(cl.getResource(
                    "encodings/places_search.gif"));
            _mycmapIcon = new ImageIcon(cl.getResource(
                    "encodings/mycmaps_search.gif"));
            _webIcon = new ImageIcon(cl.getResource("encodings/www.gif"));
        } catch (ClassNotFoundException cnfe) {
            System.out.println("Couldn't find the restrictpanel class");
        }
        myCmapIcon.setIcon(_mycmapIcon);
        add(myCmapIcon,
            new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                   GridBagConstraints.NONE, new Insets(0, 13, 5, 0), 0,
                                   0));
        placeIcon.setIcon(_placeIcon);
        add(placeIcon,
            new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                   GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        webIcon.setIcon(_webIcon);

        _cmapCheckBox.setText(_i18n.getString("MyCMaps"));
        _cmapCheckBox.setFont(mainFont);
        add(_cmapCheckBox,
            new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                   GridBagConstraints.NONE, new Insets(0, 13, 0, 0), 0, 0));
        _placesCheckBox.setFont(mainFont);
        _placesCheckBox.setText(_i18n.getString("Places"));
        add(_placesCheckBox,
            new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                   GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
                                   0));
        _webCheckBox.setFont(mainFont);
        _webCheckBox.setText("Web");

        restrictSearchButton.setFont(mainFont);
        restrictSearchButton.setText(_i18n.getString("Restrict"));
        restrictSearchButton.setActionCommand("Restrict search to these locations");
        add(restrictSearchButton,
            new GridBagConstraints(0, 3, 3, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0, 13, 0, 13), 0, 0));
        restrictSearchButton.setForeground(Color.black);

        _locScroll = new JScrollPane();
        _locationTable = new JTable();
        // Column 0 is the location and column 1 holds the specifics, and setColumnWidths relies on
        // that order.
        _locationTable.setModel(new LocationTableModel(_i18n));
        _locationTable.setShowGrid(false);
        _locationTable.setRowHeight(20);
        // Waits for the selection to stop adjusting, then enables Remove only when rows are
        // selected and Add is enabled, Add being enabled only while restrict mode is on.
        _locationTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    if (_locationTable.getSelectedRowCount() <= 0)
                        removeButton.setEnabled(false);
                    else if (addButton.isEnabled())
                        removeButton.setEnabled(true);
                }
            }
        });

        // The table starts disabled, in step with the unselected restrict button and the disabled
        // Add and Remove buttons; the restrict handler flips each of these rather than setting
        // them, so they must start in agreement.
        enableTable(false);
        setColumnWidths();

        _locScroll.getViewport().add(_locationTable);

        _locScroll.getViewport().setBackground(Color.white);

        midPanel.setLayout(new BorderLayout());
        midPanel.add(_locScroll, "Center");

        JPanel np = new JPanel();

        // Spans three columns and rows 4 to 11 with both weights 1.0, so it takes all extra space;
        // the 35 px left inset indents it under the radio button.
        add(midPanel,
            new GridBagConstraints(0, 4, 3, 8, 1.0, 1.0,
                                   GridBagConstraints.CENTER,
                                   GridBagConstraints.BOTH,
                                   new Insets(0, 35, 0, 13), 0, 0));
        addButton.setFont(mainFont);
        addButton.setText(_i18n.getString("Add"));
        addButton.setActionCommand("jbutton");
        addButton.setMargin(new Insets(2, 12, 2, 12));
        np.add(addButton);
        addButton.setEnabled(false);

        removeButton.setFont(mainFont);
        removeButton.setText(_i18n.getString("Remove"));
        removeButton.setActionCommand("jbutton");
        removeButton.setEnabled(false);
        removeButton.setMargin(new Insets(2, 12, 2, 12));
        np.add(removeButton);
        midPanel.add(np, BorderLayout.SOUTH);

        whatToLabel.setFont(BOLD);
        whatToLabel.setText(_i18n.getString("SelectWhat"));
        add(whatToLabel,
            new GridBagConstraints(0, 13, 3, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(13, 13, 5, 0), 0, 0));
        changeButton.setFont(mainFont);
        changeButton.setText(_i18n.getString("Change"));
        add(changeButton,
            new GridBagConstraints(0, 14, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                   GridBagConstraints.NONE,
                                   new Insets(0, 0, 13, 0), 0, 0));

        // Private servers checkbox (not added to the layout)
        _searchPrivateCheckBox.setFont(mainFont);
        // SymItem has no branch for this box, so its item events reach no handler.
        _searchPrivateCheckBox.setText("Search Private Servers");
        _searchPrivateCheckBox.setMargin(new Insets(2, 12, 2, 12));
        // Set it to be selected by default
        _searchPrivateCheckBox.setSelected(true);

        // A single instance of each dispatcher serves all its sources and picks the handler by
        // comparing the event source.
        SymItem lSymItem = new SymItem();
        _placesCheckBox.addItemListener(lSymItem);
        _cmapCheckBox.addItemListener(lSymItem);
        _webCheckBox.addItemListener(lSymItem);
        _searchPrivateCheckBox.addItemListener(lSymItem);
        SymMouse aSymMouse = new SymMouse();
        placeIcon.addMouseListener(aSymMouse);
        myCmapIcon.addMouseListener(aSymMouse);
        webIcon.addMouseListener(aSymMouse);
        SymAction lSymAction = new SymAction();
        addButton.addActionListener(lSymAction);
        removeButton.addActionListener(lSymAction);
        changeButton.addActionListener(lSymAction);
        restrictSearchButton.addItemListener(lSymItem);
        // The SelectionFrame is created once and reused; registering this panel routes its
        // callbacks to itemChanged.
        _sf = new SelectionFrame(_sWnd, _i18n);
        _sf.addListener(this);
    }

    /**
     * Fixes column 0 to its header text width plus 20 px of padding, for example a 60 px header
     * gives an 80 px column that cannot be resized; column 1 gets a preferred 80 px and the
     * table's resize mode spreads the rest. Called again after each add or remove.
     */
    private void setColumnWidths( ) {

        // Calculate width of "Location" column header.
        String headerText = _locationTable.getColumnName( 0 );

        JLabel defaultLabel = new JLabel( headerText );
        Font font = defaultLabel.getFont();
        FontMetrics fontMetrics = defaultLabel.getFontMetrics( font );
        int maxWidth = SwingUtilities.computeStringWidth( fontMetrics, headerText );

        maxWidth += 20;

        // Force Location column to be fixed size.
        TableColumn stc = null;
        stc = _locationTable.getColumnModel().getColumn( 0 );
        stc.setMaxWidth( maxWidth );
        stc.setMinWidth( maxWidth );
        stc.setPreferredWidth( maxWidth );
        stc.setResizable( false );

        // Set Specifics column to occupy remaining space.
        stc = _locationTable.getColumnModel().getColumn( 1 );
        stc.setPreferredWidth( 80 );
    }

/**
 * Reads the size before super.addNotify, then once only adds the insets and any menu bar height,
 * for example 270x410 with zero insets and a 20 px menu bar becomes 270x430.
 */
public void addNotify() {
		Dimension size = getSize();

		super.addNotify();

		if (frameSizeAdjusted)
			return;
		frameSizeAdjusted = true;
		Insets insets = getInsets();
		JMenuBar menuBar = getRootPane().getJMenuBar();
		int menuBarHeight = 0;
		if (menuBar != null)
			menuBarHeight = menuBar.
							getPreferredSize().height;
		setSize(insets.left + insets.right + size.width, insets.top + insets.bottom + size.height + menuBarHeight);
	}
    /**
     * Routes both checkboxes and the web box to the shared checkbox handler and the radio button
     * to its own handler.
     */
    class SymItem implements java.awt.event.ItemListener {
        public void itemStateChanged(ItemEvent event) {
            Object object = event.getSource();
            if (object == _placesCheckBox) {
                checkBox_itemStateChanged(event);
            } else if (object == _cmapCheckBox) {
                checkBox_itemStateChanged(event);
            } else if (object == _webCheckBox) {
                checkBox_itemStateChanged(event);
            } else if (object == restrictSearchButton) {
                restrictSearchButton_itemStateChanged(event);
            }
        }
    }

    void checkBox_itemStateChanged(ItemEvent event) {

        checkBox_itemStateChanged_Interaction1(event);
    }

    void checkBox_itemStateChanged_Interaction1(ItemEvent event) {

        // Listeners are notified only when the change was allowed; a refused check is undone
        // inside legalCheck instead.
        if (legalCheck(event))
            notifySearchChanged();
    }

    /**
     * Refuses to check the places or cmaps box while restrict mode is on and a folder restriction
     * already covers that collection. The setSelected(false) fires a nested ItemEvent
     * synchronously; in that call the box is unchecked, so legalCheck returns true and listeners
     * are notified once, while the outer call returns false and does not notify again.
     */
    boolean legalCheck(ItemEvent event) {
        Object object = event.getSource();
        // Don't allow checking of places or cmaps box if the
        // corresponding restictions are contained in the folder
        // restrictions list
        if (object == _placesCheckBox) {
            if ( (_placesCheckBox.isSelected()) && (_placesRestriction)
                && (restrictSearchButton.isSelected())) {
                _placesCheckBox.setSelected(false);
                return false;
            }
        } else if (object == _cmapCheckBox) {
            if ( (_cmapCheckBox.isSelected()) && (_myCmapsRestriction)
                && (restrictSearchButton.isSelected())) {
                _cmapCheckBox.setSelected(false);
                return false;
            }
        }
        return true;
    }

    /**
     * Makes each icon act as a click on its checkbox.
     */
    class SymMouse
        extends java.awt.event.MouseAdapter {
        public void mouseReleased(MouseEvent event) {
            Object object = event.getSource();
            if (object == placeIcon) {
                placeIcon_mouseReleased(event);
            } else if (object == myCmapIcon) {
                myCmapIcon_mouseReleased(event);
            } else if (object == webIcon) {
                webIcon_mouseReleased(event);
            }
        }
    }

    void placeIcon_mouseReleased(MouseEvent event) {

        placeIcon_mouseReleased_Interaction1(event);
    }

    void placeIcon_mouseReleased_Interaction1(MouseEvent event) {

        try {
            // doClick goes through the same item listener path as a real click, so legalCheck
            // still applies.
            _placesCheckBox.doClick();
        } catch (Exception e) {
        }
    }

    void myCmapIcon_mouseReleased(MouseEvent event) {

        myCmapIcon_mouseReleased_Interaction1(event);
    }

    void myCmapIcon_mouseReleased_Interaction1(MouseEvent event) {

        try {
            System.out.println("Executed a simulated mouse click on cmapCheckBox");
            _cmapCheckBox.doClick();
        } catch (Exception e) {
        }
    }

    void webIcon_mouseReleased(MouseEvent event) {

        webIcon_mouseReleased_Interaction1(event);
    }

    void webIcon_mouseReleased_Interaction1(MouseEvent event) {

        try {
            _webCheckBox.doClick();
        } catch (Exception e) {
        }
    }

    /**
     * Routes Add, Remove and Change clicks by event source.
     */
    class SymAction
        implements java.awt.event.ActionListener {
        public void actionPerformed(ActionEvent event) {
            Object object = event.getSource();
            if (object == addButton) {
                addButton_actionPerformed(event);
            } else if (object == removeButton) {
                removeButton_actionPerformed(event);
            } else if (object == changeButton) {
                changeButton_actionPerformed(event);
            }
        }
    }

    void addButton_actionPerformed(ActionEvent event) {

        addButton_actionPerformed_Interaction1(event);
    }

    void addButton_actionPerformed_Interaction1(ActionEvent event) {

        // Each click queues the work on the event thread, so the button handler returns before the
        // folder dialog is done.
        FolderThread ft = new FolderThread("add");
        SwingUtilities.invokeLater(ft);

    }

    void removeButton_actionPerformed(ActionEvent event) {

        removeButton_actionPerformed_Interaction1(event);
    }

    void removeButton_actionPerformed_Interaction1(ActionEvent event) {

        // Removal is also deferred to the event queue, and the rows to drop are read from the
        // table selection when the runnable runs.
        FolderThread ft = new FolderThread("rem");
        SwingUtilities.invokeLater(ft);

    }

    void changeButton_actionPerformed(ActionEvent event) {

        changeButton_actionPerformed_Interaction1(event);

        // Listeners are notified as soon as setVisible returns; selections are reported again
        // later through itemChanged.
        notifySearchChanged();
    }

    void changeButton_actionPerformed_Interaction1(ActionEvent event) {
        try {
            // Hands the SelectionFrame the current field and type restrictions before showing it;
            // any exception here is swallowed and the frame may not appear.
            _sf.setBoxes(this._fieldRestriction, this._typeRestriction);
            _sf.setVisible(true);
        } catch (Exception e) {
        }
    }

    /**
     * Adds the given search type to the type or field restrictions,
     * depending on which kind it is.
     *
     */

    public void specializeQuery(String searchType) {

        // Every call unchecks the web box, which fires an item event and a notification if it was
        // checked. Labels found in neither list, for example the one for sAll, are ignored, and a
        // repeated label is added again without any check.
        _webCheckBox.setSelected(false);
        if ( (searchType.equals(_i18n.getString("sCMap"))) ||
            (searchType.equals(_i18n.getString("sImage"))) ||
            (searchType.equals(_i18n.getString("sSound"))) ||
            (searchType.equals(_i18n.getString("sMovie"))) ||
            (searchType.equals(_i18n.getString("sText"))) ||
            (searchType.equals(_i18n.getString("sProject")))
            || (searchType.equals(_i18n.getString("sKnowledgeSoup")))
            || (searchType.equals(_i18n.getString("sDT")))
            || (searchType.equals(_i18n.getString("sProp")))
            || (searchType.equals(_i18n.getString("sMOM")))
            || (searchType.equals(_i18n.getString("sKnowledgeModel")))) {

            _typeRestriction.add(searchType);

        } else if ( (searchType.equals(_i18n.getString("sConcept"))) ||
                   (searchType.equals(_i18n.getString("sLinkingPhrase"))) ||
                   (searchType.equals(_i18n.getString("sTitle"))) ||
                   (searchType.equals(_i18n.getString("sDescription"))) ||
                   (searchType.equals(_i18n.getString("sKeyword"))) ||
                   (searchType.equals(_i18n.getString("sDisplayedComment"))) ||
                   (searchType.equals(_i18n.getString("sCreator"))) ||
                   (searchType.equals(_i18n.getString("sHiddenComment")))

            ) {
            _fieldRestriction.add(searchType);
        }

        return;
    }

    /**
     * Rebuilds both restriction vectors from scratch from the SelectionFrame's current selection
     * and then notifies once. For example, selecting the Concept and Image labels leaves Image in
     * the type list and Concept in the field list.
     */
    public void itemChanged() {
        _typeRestriction.removeAllElements();
        _fieldRestriction.removeAllElements();

        Vector sels = _sf.getSelected();
        for (int i = 0; i < sels.size(); i++) {
            specializeQuery( (String) sels.get(i));
        }
        notifySearchChanged();
    }

    void restrictSearchButton_itemStateChanged(ItemEvent event) {

        restrictSearchButton_itemStateChanged_Interaction1(event);
    }

    /**
     * Flips the scroll pane, table and Add button to the opposite of their current state instead
     * of reading the radio button, so it depends on all of them having started in step with it.
     */
    void restrictSearchButton_itemStateChanged_Interaction1(ItemEvent event) {

        try {
            _locScroll.setEnabled(!_locScroll.isEnabled());
            enableTable(!_locationTable.isEnabled());
            addButton.setEnabled(! (addButton.isEnabled()));
            // When turning on, Remove is enabled only if rows are already selected; when turning
            // off, it is always disabled.
            if (removeButton.isEnabled() == false) {
                if (_locationTable.getSelectedRowCount() > 0)
                    removeButton.setEnabled(true);
            } else {
                removeButton.setEnabled(false);
            }

            // Disable any checked search boxes for places and myCmaps
            // if corresponding restriction set for those.
            if (! (_folderRestriction.isEmpty()) &&
                (restrictSearchButton.isSelected())) {
                if (_placesRestriction) {
                    _placesCheckBox.setSelected( ! (_placesRestriction));
                }
                if (_myCmapsRestriction) {
                    _cmapCheckBox.setSelected( ! (_myCmapsRestriction));
                }
            }

            notifySearchChanged();
        } catch (Exception e) {}
    }

    /**
     * Greys the table and its header using Metal's inactive text colour, and restores the normal
     * control text colour when enabled again.
     */
    public void enableTable(boolean enabled) {
        Color fg;

        fg = enabled ? MetalLookAndFeel.getControlTextColor() :
            MetalLookAndFeel.getInactiveControlTextColor();
        _locationTable.setForeground(fg);
        _locationTable.setSelectionForeground(fg);
        _locationTable.setEnabled(enabled);
        _locationTable.getTableHeader().setForeground(fg);
        _locationTable.getTableHeader().setEnabled(enabled);
    }

    /**
     * Allow objects to register with this panel
     *
     */

    public void addListener(RestrictPanelListener rpl) {
        // No duplicate check is made, so a listener registered twice is called twice per change.
        _listeners.add(rpl);
    }

    /**
     * Notify all objects who want to know when the search
     * restrictions have changed.
     *
     */

    public void notifySearchChanged() {
        // The arguments are: cmaps included (box checked, or local folders restricted with
        // restrict on); places included (the same rule for remote folders); web checked; folder
        // restriction active (folders exist and restrict on); and type or field filters present.
        // For example, with the cmap box off, _myCmapsRestriction true and restrict on, the first
        // argument is true, and with restrict off it becomes false.
        System.out.println("Going to notify");
        Enumeration e = _listeners.elements();
        while (e.hasMoreElements()) {
            System.out.println("Notify.....");
            RestrictPanelListener rpl = (RestrictPanelListener) e.nextElement();
            rpl.searchChanged((_cmapCheckBox.isSelected() ||
                               ((_myCmapsRestriction) &&
                                (restrictSearchButton.isSelected()))),
                              (_placesCheckBox.isSelected() ||
                               ((_placesRestriction) &&
                                (restrictSearchButton.isSelected()))),
                              _webCheckBox.isSelected(),
                              ((_folderRestriction.size() > 0) &&
                               (restrictSearchButton.isSelected())),
                              ((_fieldRestriction.size() > 0) ||
                               (_typeRestriction.size() > 0)));
        }
    }

    /**
     * Used only as a Runnable passed to SwingUtilities.invokeLater, so run executes on the event
     * dispatch thread and can touch the Swing components directly.
     */
    public class FolderThread
        extends java.lang.Thread {
        /**
         * Either "add" or "rem"; any other value makes run do nothing.
         */
        String _action = "";

        public FolderThread(String action) {
            super();
            _action = action;
        }

        public void run() {
            // Saved so the wait cursor set below can be restored afterwards.
            Cursor oldCursor = getCursor();
            LocationTableModel model = (LocationTableModel) _locationTable.
                getModel();

            if (_action.equals("add")) {

                System.out.println("Selecting a folder:");
                OpenMultipleDialog od = new OpenMultipleDialog(new
                    FolderFetcher(_core, _module),
                    OpenMultipleDialog.FOLDER_SELECTION_MODE, _sWnd, true);

                Toolkit t = Toolkit.getDefaultToolkit();
                Dimension d = t.getScreenSize();
                // Places the dialog's top-left corner at the screen centre minus 225 by 135 px,
                // for example 735,405 on a 1920x1080 screen.
                od.setLocation(d.width / 2 - 225, d.height / 2 - 135);

                int res = od.showDlg();
                // Only OK_SELECTED adds anything. Any other result leaves the lists and the
                // cursor untouched.
                if (res == OpenMultipleDialog.OK_SELECTED) {
                    setCursor(new Cursor(Cursor.WAIT_CURSOR));
                    Vector selected = od.getSelectedItems();

                    System.out.println("Got results from Open..");
                    if (selected != null) {
                        System.out.println("There are " + selected.size() +
                                           " elements");
                    } else {
                        System.out.println("Selected is null");
                    }
                    Enumeration e = selected.elements();
                    while (e.hasMoreElements()) {
                        ViewEntry ve = (ViewEntry) e.nextElement();
                        String veRID =
                            ve.getResourceInfo().getResourceId().toString();
                        String veSID =
                            ve.getResourceInfo().getCachedServerId().toString();
                        String localSID = PrivServer.getPrivServer().
                            getServerId().toString();
                        // A folder counts as already listed only when its id is found and the
                        // server id stored at that same index matches; the same folder id coming
                        // from a different server is added as a new entry.
                        int frPos = _folderRestriction.indexOf(veRID);
                        if ( (frPos < 0) ||
                            ( (frPos >= 0) &&
                             (!_serverRestriction.get(frPos).equals(veSID)))) {
                            model.addLocation(new SearchLocation(ve, _core,
                                _module));

                            // Both vectors are appended together so that their indexes stay
                            // aligned.
                            _folderRestriction.add(veRID);
                            _serverRestriction.add(veSID);
                            System.out.println(veSID + " == " + localSID +
                                               " is " + veSID.equals(localSID));
                            // A folder on the local server marks the cmaps restriction and one
                            // elsewhere marks places, and the matching checkbox is cleared because
                            // the folder restriction now covers that collection.
                            if (veSID.equals(localSID)) {
                                _myCmapsRestriction = true;
                                _cmapCheckBox.setSelected(false);
                            } else {
                                _placesRestriction = true;
                                _placesCheckBox.setSelected(false);
                            }
                        } else {
                            System.out.println("Selection " +
                                               ve.getResourceInfo().
                                               getResourceId().toString() +
                                               " was already in the list");
                        }
                    }

                    // Recomputes the column widths after the table contents change.
                    setColumnWidths();
                    notifySearchChanged();

                    setCursor(oldCursor);
                }
            } else if (_action.equals("rem")) {
                // Rows are sorted and then reversed to descending order, for example a selection
                // of 1, 4, 2 becomes 4, 2, 1, so that each removal leaves the lower indexes still
                // to be removed valid.
                int[] ascendingSelectedRows = _locationTable.getSelectedRows();
                Arrays.sort(ascendingSelectedRows);
                int[] selectedRows = new int[ascendingSelectedRows.length];
                int pos = 0;

                // We want to delete from the end of the table on up so we don't bork our indexes
                for (int j = ascendingSelectedRows.length - 1; j >= 0; j--) {
                    selectedRows[pos] = ascendingSelectedRows[j];
                    pos++;
                }

                if (selectedRows != null) {
                    setCursor(new Cursor(Cursor.WAIT_CURSOR));

                    System.out.println("\n\nThere are " + selectedRows.length
                                       + " rows selected to remove. There are "
                                       + model.getRowCount() +
                                       " elements in the table.");
                    for (int i = 0; i < selectedRows.length; i++) {
                        System.out.println("Selected row " + i + ":" +
                            selectedRows[i]);
                    }
                    String frs;
                    String srs;
                    for (int i = 0; i < selectedRows.length; i++) {
                        System.out.println("Removing row " + i + ":" +
                                           selectedRows[i]);
                        // remLocation returns the removed row's SearchLocation; its resource id
                        // locates the matching folder entry, and the server entry at the same
                        // index is dropped with it.
                        SearchLocation sl = model.remLocation(selectedRows[i]);
                        int frpos = _folderRestriction.indexOf(sl.
                            getResourceId().
                            toString());
                        if (frpos >= 0) {
                            frs = (String) _folderRestriction.remove(frpos);
                            srs = "No server Restriction";
                            // Guards against a server vector shorter than the folder vector, in
                            // which case a placeholder text is only logged.
                            if (_serverRestriction.size() > frpos)
                                srs = (String) _serverRestriction.remove(frpos);
                            System.out.println("Removed " + frs + " " + srs);

                        }

                    }
                    // Both flags are recomputed from the remaining server ids, since the removed
                    // folder may have been the only one of its kind.
                    String thisID = PrivServer.getPrivServer().getServerId().
                        toString();
                    _myCmapsRestriction = false;
                    _placesRestriction = false;
                    Enumeration e = _serverRestriction.elements();
                    while (e.hasMoreElements()) {
                        String srID = (String) e.nextElement();
                        if (srID.equals(thisID)) {
                            System.out.println(
                                "Found a local cmap folder restriction");
                            _myCmapsRestriction = true;
                        } else {
                            System.out.println(
                                "Found a server folder restriction");
                            _placesRestriction = true;
                        }
                    }

                    // Check if we have any folder restrictions remaining,
                    // if not, then deselect the "restrict search" button.
                    if (_serverRestriction.size() == 0) {
                        // Deselecting fires the restrict handler synchronously, which flips the
                        // table and Add button back off; re-checking the two boxes then passes
                        // legalCheck because restrict is already off, and each of these changes
                        // notifies listeners.
                        restrictSearchButton.setSelected(false);
                        _placesCheckBox.setSelected(true);
                        _cmapCheckBox.setSelected(true);
                    }

                    setColumnWidths();

                }

                // Listeners are notified even when no row was selected, and the cursor is put back
                // in every case.
                notifySearchChanged();

                setCursor(oldCursor);

            } // if action.equals 'rem'
        } // run()
    } // inner class

}
