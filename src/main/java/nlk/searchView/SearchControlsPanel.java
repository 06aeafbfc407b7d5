/*
 * Builds the search input strip for the search view: a query field, a Search/Cancel button and two
 * icon pickers, one for where to search and one for which resource type. SearchPanel constructs it
 * with a location, a type and a mode, registers itself through addActionListener, and on each
 * action reads getQuery, getSearchBounds and getSearchType. While a search runs in the background,
 * SearchPanel's DoSearch calls setSearchStatus(true) and later setSearchStatus(false), so the same
 * button reads Cancel during a search and Search afterwards. Label texts are kept in static fields
 * that every instance shares.
 */
package nlk.searchView;

import core.exception.ImageNotFoundXcp;
import core.util.I18N;
import core.util.ImageLoader;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import nlk.util.IconButtonInfo;
import nlk.util.IconPickerButton;

/**
 * Places its controls in one BorderLayout child box, arranged according to the mode passed to the
 * constructor.
 */
public class SearchControlsPanel extends JComponent {

    /**
     * Pressing Enter here fires the same listeners as the button (see addActionListener), and its
     * trimmed text is the query.
     */
    protected JTextField _jtfQuery = new JTextField(10);
    protected JButton _btnSearch = new JButton("Search");
    /**
     * Each entry's value is a SearchPanel ST_ constant, which getSearchBounds reads back as an
     * Integer.
     */
    protected IconPickerButton _ipbWhereToSearch = null;
    /**
     * Each entry's value is a SearchPanel RT_ constant, which getSearchType reads back.
     */
    protected IconPickerButton _ipbWhatToSearchFor = null;

    protected Vector _vLastResults = null;

    protected I18N _i18N = null;

    /**
     * Shared by every instance, so the title image is loaded only until a load succeeds; a failed
     * load leaves it null and the next mode 0 construction tries again.
     */
    protected static ImageIcon _titleIcon = null;


    /**
     * These texts are static, so a constructor given an I18N overwrites them for all instances,
     * including panels built later with a null I18N.
     */
    protected static String _BTN_TXT_SEARCH = "Search";
    protected static String _BTN_TXT_CANCEL = "Cancel";

    // locations
    protected static String _VIEWS_ROLLOVER = "Search";
    protected static String _LOC_MY_CMAPS = "My CMaps";
    protected static String _LOC_MY_PLACES = "My Places";
    protected static String _LOC_ALL_PLACES = "All Places";
    // MIME Types
    protected static String _MT_ANY = "Any Resource";
    protected static String _MT_CMAPS = "Cmaps";
    protected static String _MT_CLIP_ART = "Clip Art";
    protected static String _MT_IMAGES = "Images";
    protected static String _MT_TEXT = "Text";
    protected static String _MT_VIDEO = "Video";
    protected static String _MT_AUDIO = "Audio";


    protected static String _SIDEPANEL_LABEL = "Clip Art Search";

    /**
     * Uses mode 0 with location 0 and type 0, which gives the two-row layout with a title label.
     */
    public SearchControlsPanel(I18N i18N) {
        this(i18N, 0, 0, 0);
    }

    /**
     * iDefaultLocation and iDefaultMT go to the two pickers as their initial selection, and iMode
     * picks the layout in the switch below. SearchPanel passes 1 and 3 for modes 1 and 3, 1 and 2
     * for mode 2, and 0 and 0 otherwise.
     */
    public SearchControlsPanel(I18N i18N, int iDefaultLocation, int iDefaultMT, int iMode) {
        int i = 0;
        _i18N = i18N;

        // With a null I18N, the English defaults stay in use, or the texts an earlier instance
        // loaded.
        if (_i18N != null) {
            // Buttons
            _BTN_TXT_SEARCH = _i18N.getString("SearchButtonSearchLabel");
            _BTN_TXT_CANCEL = _i18N.getString("SearchButtonCancelLabel");
            // Location Text
            _VIEWS_ROLLOVER = _i18N.getString("ViewsWindowRolloverText");
            _LOC_MY_CMAPS = _i18N.getString("LocationMyCmaps");
            _LOC_MY_PLACES = _i18N.getString("LocationMyPlaces");
            _LOC_ALL_PLACES = _i18N.getString("LocationAllPlaces");
            // MIME Type Text
            _MT_ANY = _i18N.getString("MIMETypeAny");
            _MT_CMAPS = _i18N.getString("MIMETypeCmaps");
            _MT_CLIP_ART = _i18N.getString("MIMETypeClipArt");
            _MT_IMAGES = _i18N.getString("MIMETypeImages");
            _MT_TEXT = _i18N.getString("MIMETypeText");
            _MT_VIDEO = _i18N.getString("MIMETypeVideo");
            _MT_AUDIO = _i18N.getString("MIMETypeAudio");

            _SIDEPANEL_LABEL = _i18N.getString("SidePanelTitle");
        }

        JLabel jlSearch = null;

        // initialize static data; the title label is only used in the default mode
        if (iMode == 0) {
            // ImageLoader is asked only when no earlier load has filled the cached icon.
            if (_titleIcon == null) {
                _titleIcon = new ImageIcon();
                try {
                    _titleIcon = ImageLoader.getImageAsImageIcon(this, "titleSearchIcon.gif");
                } catch (ImageNotFoundXcp e) {
                    _titleIcon = null;
                }
            }

            // Only mode 0 creates this label, and the default branch of the layout switch below
            // puts it in the title row.
            jlSearch = new JLabel(_BTN_TXT_SEARCH);

            if (_titleIcon != null) {
                jlSearch.setIcon(_titleIcon);
            }
        }

        // Create the where to search for icon buttons data
        int iNumBtnInfosRequired = 3;
        IconButtonInfo[] btnInfos = new IconButtonInfo[iNumBtnInfosRequired];

        for (i = 0; i < iNumBtnInfosRequired; i++) {
            btnInfos[i] = new IconButtonInfo();
        }

        // All three loads share one try, so a missing image skips the loads after it. Only a stack
        // trace is printed, and construction carries on.
        try {
            btnInfos[0].buttonIcon = ImageLoader.getImageAsImageIcon(this, "myCmaps.gif");
            btnInfos[1].buttonIcon = ImageLoader.getImageAsImageIcon(this, "myPlaces.gif");
            btnInfos[2].buttonIcon = ImageLoader.getImageAsImageIcon(this, "allPlaces.gif");
        } catch (ImageNotFoundXcp e) {
            e.printStackTrace();
        }

        // The popup list shows the same icon as the button face.
        btnInfos[0].popupIcon = btnInfos[0].buttonIcon;
        btnInfos[1].popupIcon = btnInfos[1].buttonIcon;
        btnInfos[2].popupIcon = btnInfos[2].buttonIcon;

        // values
        btnInfos[0].value = SearchPanel.ST_MY_CMAPS;
        // Each value equals its array index (ST_MY_CMAPS 0, ST_MY_PLACES 1, ST_ALL_PLACES 2).
        // DoSearch switches on these to decide whether local, server or both queries are built;
        // this picker offers no ST_WEB entry.
        btnInfos[1].value = SearchPanel.ST_MY_PLACES;
        btnInfos[2].value = SearchPanel.ST_ALL_PLACES;

        // texts
        btnInfos[0].text = _LOC_MY_CMAPS;
        btnInfos[1].text = _LOC_MY_PLACES;
        btnInfos[2].text = _LOC_ALL_PLACES;

        // tooltips
        btnInfos[0].toolTip = btnInfos[0].text;
        // The tooltip repeats the possibly localized entry text.
        btnInfos[1].toolTip = btnInfos[1].text;
        btnInfos[2].toolTip = btnInfos[2].text;

        // create the where to search for component
        _ipbWhereToSearch = new IconPickerButton(btnInfos, iDefaultLocation, null);
        // Makes the picker transparent and unfocused-looking, with a 3 pixel top and 4 pixel right
        // gap, so it sits flat on the panel background.
        _ipbWhereToSearch.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 4));
        _ipbWhereToSearch.setContentAreaFilled(false);
        _ipbWhereToSearch.setFocusPainted(false);

        // Create the what to search for icon button component
        iNumBtnInfosRequired = 7;
        // Holds seven entries ordered so each index equals its RT_ value, from RT_ANY 0 to
        // RT_AUDIO 6. DoSearch adds no type clause for RT_ANY and a clause such as +(image:x) for
        // the others.
        btnInfos = new IconButtonInfo[iNumBtnInfosRequired];

        for (i = 0; i < iNumBtnInfosRequired; i++) {
            btnInfos[i] = new IconButtonInfo();
        }

        try {
            // These loads also share one try, so a missing image skips every load after it.
            btnInfos[0].buttonIcon = ImageLoader.getImageAsImageIcon(this, "type_any.gif");
            btnInfos[1].buttonIcon = ImageLoader.getImageAsImageIcon(this, "type_cmap.gif");
            btnInfos[2].buttonIcon = ImageLoader.getImageAsImageIcon(this, "type_clipart.gif");
            btnInfos[3].buttonIcon = ImageLoader.getImageAsImageIcon(this, "type_image.gif");
            btnInfos[4].buttonIcon = ImageLoader.getImageAsImageIcon(this, "type_text.gif");
            btnInfos[5].buttonIcon = ImageLoader.getImageAsImageIcon(this, "type_video.gif");
            btnInfos[6].buttonIcon = ImageLoader.getImageAsImageIcon(this, "type_audio.gif");
        } catch (ImageNotFoundXcp e) {
            e.printStackTrace();
        }

        btnInfos[0].popupIcon = btnInfos[0].buttonIcon;
        btnInfos[1].popupIcon = btnInfos[1].buttonIcon;
        btnInfos[2].popupIcon = btnInfos[2].buttonIcon;
        btnInfos[3].popupIcon = btnInfos[3].buttonIcon;
        btnInfos[4].popupIcon = btnInfos[4].buttonIcon;
        btnInfos[5].popupIcon = btnInfos[5].buttonIcon;
        btnInfos[6].popupIcon = btnInfos[6].buttonIcon;

        // values
        btnInfos[0].value = SearchPanel.RT_ANY;
        btnInfos[1].value = SearchPanel.RT_CMAP;
        btnInfos[2].value = SearchPanel.RT_CLIP_ART;
        btnInfos[3].value = SearchPanel.RT_IMAGE;
        btnInfos[4].value = SearchPanel.RT_TEXT;
        btnInfos[5].value = SearchPanel.RT_MOVIE;
        btnInfos[6].value = SearchPanel.RT_AUDIO;

        // texts
        btnInfos[0].text = _MT_ANY;
        btnInfos[1].text = _MT_CMAPS;
        btnInfos[2].text = _MT_CLIP_ART;
        btnInfos[3].text = _MT_IMAGES;
        btnInfos[4].text = _MT_TEXT;
        btnInfos[5].text = _MT_VIDEO;
        btnInfos[6].text = _MT_AUDIO;

        // tooltips
        btnInfos[0].toolTip = btnInfos[0].text;
        btnInfos[1].toolTip = btnInfos[1].text;
        btnInfos[2].toolTip = btnInfos[2].text;
        btnInfos[3].toolTip = btnInfos[3].text;
        btnInfos[4].toolTip = btnInfos[4].text;
        btnInfos[5].toolTip = btnInfos[5].text;
        btnInfos[6].toolTip = btnInfos[6].text;

        // create the what to search for for component
        _ipbWhatToSearchFor = new IconPickerButton(btnInfos, iDefaultMT, null);
        _ipbWhatToSearchFor.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 4));
        _ipbWhatToSearchFor.setContentAreaFilled(false);
        _ipbWhatToSearchFor.setFocusPainted(false);

        // Uses the same background colour as SearchPanel, so the strip blends into the tab.
        setBackground(SearchViewMod.TAB_BACKGROUND_COLOR);

        Box bMain;
        Box b;

        setLayout(new BorderLayout());

        bMain = Box.createVerticalBox();
        b = null;

        // Modes 1 and 2 show only the query row. Mode 3 puts the query, the button and both
        // pickers in one row. Any other mode stacks the title and pickers above the query row.
        switch (iMode) {
            case 1:
            case 2:
                b = Box.createHorizontalBox();
                b.add(_jtfQuery);
                b.add(Box.createHorizontalStrut(1));
                // Sets the button text from the possibly localized label, not the literal given
                // when the field was created.
                _btnSearch.setText(_BTN_TXT_SEARCH);
                b.add(_btnSearch);
                bMain.add(b);
                // Leaves a 2 pixel bottom gap between the strip and the results component below
                // it.
                bMain.setBorder(new EmptyBorder(0, 0, 2, 0));
                break;
            case 3:
                b = Box.createHorizontalBox();
                b.add(_jtfQuery);
                b.add(Box.createHorizontalStrut(1));
                _btnSearch.setText(_BTN_TXT_SEARCH);
                b.add(_btnSearch);
                b.add(_ipbWhereToSearch);
                b.add(_ipbWhatToSearchFor);
                bMain.add(b);
                bMain.setBorder(new EmptyBorder(0, 0, 2, 0));
                break;
            default:
                // Keeps the title label at the top, with glue below it, so it stays top-aligned
                // when the pickers make the row taller.
                Box bSearchIcon = Box.createVerticalBox();
                bSearchIcon.add(Box.createVerticalStrut(3));
                bSearchIcon.add(jlSearch);
                bSearchIcon.add(Box.createVerticalGlue());

                b = Box.createHorizontalBox();
                b.add(Box.createHorizontalStrut(3));
                b.add(bSearchIcon);
                // The glue pushes both pickers to the right edge.
                b.add(Box.createHorizontalGlue());
                b.add(_ipbWhereToSearch);
                b.add(_ipbWhatToSearchFor);
                b.add(Box.createHorizontalStrut(3));
                bMain.add(b);

                b = Box.createHorizontalBox();
                b.add(Box.createHorizontalStrut(3));
                b.add(_jtfQuery);
                _btnSearch.setText(_BTN_TXT_SEARCH);
                b.add(_btnSearch);
                b.add(Box.createHorizontalStrut(3));
                bMain.add(b);
                break;
        }

        // The box becomes the BorderLayout centre, so it stretches with the panel.
        add(bMain);
    }

    /**
     * Shows Cancel while a search runs; SearchPanel.actionPerformed treats the next action during
     * a running search as a request to stop it.
     */
    public void setSearchStatus(boolean bSearching) {
        if (bSearching) {
            _btnSearch.setText(_BTN_TXT_CANCEL);
        } else {
            _btnSearch.setText(_BTN_TXT_SEARCH);
        }
    }

    /**
     * Registers the listener on both the button and the field, so a click and Enter raise the same
     * action; SearchPanel registers itself here.
     */
    public void addActionListener(ActionListener al) {
        _btnSearch.addActionListener(al);
        _jtfQuery.addActionListener(al);
    }

    public String getQuery() {
        // Drops surrounding whitespace; SearchPanel replaces an empty query with *.
        return _jtfQuery.getText().trim();
    }

    public int getSearchBounds() {
        // Casts to Integer because the constructor stores boxed SearchPanel ST_ ints as the picker
        // values.
        return ((Integer) _ipbWhereToSearch.getSelectedValue()).intValue();
    }

    public int getSearchType() {
        // Likewise unboxes the RT_ constant of the selected type entry.
        return ((Integer) _ipbWhatToSearchFor.getSelectedValue()).intValue();
    }
}
