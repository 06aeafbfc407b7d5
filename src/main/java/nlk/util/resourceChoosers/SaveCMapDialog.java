/*
 * A modal "Save As" dialog for a concept map: the user picks a target folder through an embedded
 * ResourceChooser and edits the name, focus question, keywords, language and author details. The
 * constructor builds the widgets, wires their listeners, lays them out and then points the chooser
 * at the resource's cached server and project. handleSave checks the name, works out the server
 * and folder ids from the current folder, and lists that folder to detect a same-named resource of
 * the same MIME type. It then builds the resulting ResourceInfo, records SAVE_SELECTED and hides
 * the dialog. Callers block in showDlg until the dialog is hidden, then read
 * getResultingResourceInfo.
 */
package nlk.util.resourceChoosers;

import core.base.CoreDialog;
import core.base.CoreWnd;
import core.util.CoreOptionPane;
import core.util.I18N;
import core.util.SysUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import nlk.base.LocaleList;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.util.FolderFetcher;

/**
 * Holds the source ResourceInfo, which is read but not modified, and a separate result that
 * handleSave builds. Labels and messages live in static fields shared by every instance.
 */
public class SaveCMapDialog extends CoreDialog
    {

    ////////////////////////////////////////////////////////////////////////////

    public static int SAVE_SELECTED = 0;
    /**
     * Values returned by showDlg; getResultingResourceInfo is only filled in by a save that
     * succeeds.
     */
    public static int CANCEL_SELECTED = 1;

    ////////////////////////////////////////////////////////////////////////////
    public SaveCMapDialog(FolderFetcher folderFetcher, ResourceInfo resourceInfo,
                          String defaultAuthor, String defaultOrg,
                          String defaultEmail, CoreWnd coreWnd)
        {
        // The true flag makes the dialog modal, which is what lets showDlg block in
        // setVisible(true) until save or cancel hides it.
        super(coreWnd, true);

        // Must run before any widget is built, because the button and label texts are read from
        // the static fields it fills.
        initI18N();

        // to make sure we got something.
        System.out.println("SD: Id of the five ri " + resourceInfo.getCachedProjectId());

        _resourceInfo = resourceInfo;

        _folderFetcher = folderFetcher;
        // The chooser supplies the navigator combo, the folder list and the navigation buttons
        // used below, and tracks the current folder that handleSave saves into.
        _rc = new ResourceChooser(folderFetcher, this);
        // Starts as cancel, so closing the window any other way than Save still makes showDlg
        // report CANCEL_SELECTED.
        _selection = CANCEL_SELECTED;

        _hierarchyViewer = _rc.getViewerComponent();
        _hierarchyViewerPane = new JScrollPane(_hierarchyViewer);
        _hierarchyNav = _rc.getNavigatorComponent();
        // Runs on each navigator change, so the Save button's enabled state follows the selected
        // place; any selection that is not a TopEntry leaves saving enabled.
        _hierarchyNav.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
                {
                // saving is only allowed into top entries of type 1 (local) or 4 (cloud)
                if (_hierarchyNav.getSelectedItem() instanceof TopEntry &&
                    ((TopEntry) _hierarchyNav.getSelectedItem()).getType() != TopEntry.MY_CMAPS &&
                    ((TopEntry) _hierarchyNav.getSelectedItem()).getType() != TopEntry.CLOUD_FOLDER)
                    _saveBtn.setEnabled(false);
                else
                    _saveBtn.setEnabled(true);
                }
        });

        // Author, organization and email start from the resource's own values.
        String author = resourceInfo.getResourceAuthor();
        String organization = resourceInfo.getResourceAuthorOrganization();
        String email = resourceInfo.getResourceAuthorEmail();
        Locale locale = resourceInfo.getLocale();

        // The three fields are replaced together, keyed only on the author, so a resource with no
        // author takes all three defaults even if it has its own organization or email.
        if (author == null)
            {
            author = defaultAuthor;
            organization = defaultOrg;
            email = defaultEmail;
            }

        // Prepare the locale combo box
        if (_localeList == null)
            {
            int i = 0;
            // The locale list is static and built once, by the first dialog created, then shared
            // by every later instance and combo box.
            Vector locals = LocaleList.getLocaleList();
            _localeList = new Vector(locals.size());
            LocaleListItem lli = null;
            for (i = 0; i < locals.size(); i++)
                {
                lli = new LocaleListItem();
                lli._locale = (Locale) locals.elementAt(i);
                lli._displayName = lli._locale.getDisplayName();
                // Locales whose display name is null or empty are left out of the list.
                if (lli._displayName != null  && lli._displayName.length() > 0)
                    {
                    // Capitalizes the first character, for example "français" becomes "Français";
                    // sorting uses the case-sensitive String.compareTo, in which all capital
                    // letters come before all lowercase ones, so without this a lowercase name
                    // would sort after every capitalized one.
                    lli._displayName =
                            lli._displayName.substring(0, 1).toUpperCase() +
                            lli._displayName.substring(1, lli._displayName.length());
                    _localeList.add(lli);
                    }
                }
            // Sorting uses LocaleListItem.compareTo, which orders the entries alphabetically by
            // display name.
            Collections.sort(_localeList);
            }

        // The combo box is built on the shared Vector itself, so it lists exactly the entries
        // prepared above.
        _localeSelector = new JComboBox(_localeList);
        _localeSelector.setEditable(false);

        // If the resource has no locale, or its locale was dropped from the list, the combo box
        // keeps its default selection.
        if (locale != null)
            {
            LocaleListItem lli = null;
            for (int i = 0; i < _localeList.size(); i++)
                {
                lli = (LocaleListItem) _localeList.elementAt(i);
                // Matching uses Locale.equals, so language, country and variant must all agree.
                if (lli._locale.equals(locale))
                    {
                    _localeSelector.setSelectedItem(lli);
                    break;
                    }
                }
            }

        _saveBtn = new JButton(_saveBtnTxt);
        _saveBtn.setDefaultCapable(true);
        // Making Save the root pane's default button lets Enter in any text field trigger
        // handleSave.
        getRootPane().setDefaultButton(_saveBtn);

        _cancelBtn = new JButton(_cancelBtnTxt);
        _saveNameFld =
                new JTextField(_resourceInfo.getResourceName());
        // Selecting the whole current name means the first keystroke replaces it instead of
        // appending to it.
        _saveNameFld.selectAll();
        _descriptionFld = new JTextField(resourceInfo.getResourceDescription());

        // The keywords are turned into one editable string here; handleSave splits the edited text
        // back into keywords with EditLinkDialog.getKeywords.
        _keywordsFld =
                new JTextField(EditLinkDialog.getKeywordsStr(resourceInfo.
                getKeywords()));

        _authorFld = new JTextField(author);
        _organizationFld = new JTextField(organization);
        _emailFld = new JTextField(email);
        // Wraps the dialog's existing policy so that focus starts in the name field; see
        // MyFocusTraversalPolicy.
        setFocusTraversalPolicy(new MyFocusTraversalPolicy(getFocusTraversalPolicy()));
        // Selecting an existing map in the folder list copies its name into the name field, so the
        // name collision check in handleSave can find it.
        _hierarchyViewer.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
                {
                FolderEntry entry = (FolderEntry) _hierarchyViewer.getSelectedValue();
                if (entry instanceof ViewEntry)
                    {
                    ViewEntry ve = (ViewEntry) entry;
                    // Folders never change the name field; the true argument is passed to isDir as
                    // is.
                    if (!ve.isDir(true))
                        {
                        _saveNameFld.setText(ve.getName());
                        }
                    }
                else if (entry instanceof FileSystemEntry)
                    {
                    FileSystemEntry fse = (FileSystemEntry) entry;
                    // Root entries and directories on the file system side are ignored in the same
                    // way.
                    if (!fse._isRoot && !fse.isDir())
                        _saveNameFld.setText(fse.getName());
                    }
                }
        });

        // These buttons belong to the chooser and are only placed into this dialog's layout.
        _parentDir = _rc.getParentDirBtn();
        _myView = _rc.getMyViewBtn();
        _placesView = _rc.getPlacesViewBtn();
        _cloudViewBtn = _rc.getCloudViewBtn();

        _saveBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
                {
                // The save runs on the event thread, even though it lists the target folder, which
                // may be remote, so its dialogs and Swing state changes stay on that thread.
                handleSave();
                }
        });
        // Cancel hides the dialog without touching _resultingResourceInfo.
        _cancelBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
                {
                // Set explicitly because an earlier showDlg on the same dialog may have left
                // SAVE_SELECTED.
                _selection = CANCEL_SELECTED;
                setVisible(false);
                }
        });

        // Runs after every field and button exists, because the layout adds each one to the
        // content pane.
        layoutNormal();      // normal GUI

        // Places the dialog 20 pixels right of and below the owner's corner; the chooser is
        // pointed at the resource's cached server and project only after every listener is
        // attached and the layout is packed.
        Point pt = coreWnd.getLocation();
        setLocation(pt.x + 20, pt.y + 20);

        // set the location of the file chooser.
        _rc.go(resourceInfo.getCachedServerId(), resourceInfo.getCachedProjectId());
        }

    ////////////////////////////////////////////////////////////////////////////
    /**
     * Validates the entered name and target folder and builds the resulting
     * resource info; hides the dialog on success.
     */
    public void handleSave()
        {
        // The name is trimmed, so a name made only of spaces counts as empty.
        String newName = _saveNameFld.getText().trim();
        String errMsg = null;
        // The empty-name check runs first, so an empty name shows the "enter a name" message
        // instead of the invalid-characters message.
        if ((newName == null) || (newName.length() <= 0))
            errMsg = _ErrMsgNoNameEnteredMsgTxt;
        else if (!EditLinkDialog.isResourceNameValid(newName))
            errMsg = _ErrMsgNameContainsInvalidChar;
        // On a bad name the dialog stays open and nothing else is checked.
        if (errMsg != null)
            {
            CoreOptionPane.showMessage(this, _ErrMsgInvalidName, errMsg,
                                        JOptionPane.ERROR_MESSAGE);
            return;
            }
        // Only ViewEntry and TopEntry folders yield ids; any other entry leaves sid and fid null
        // and ends in the "select a folder" message at the end.
        FolderEntry fe = _rc.getCurrentFolder();
        ObjectId fid = null;
        ObjectId sid = null;
        // For a browsed folder, the server comes from the folder's cached server id and the target
        // folder is the folder resource's own id.
        if (fe instanceof ViewEntry)
            {
            ViewEntry ve = (ViewEntry) fe;
            sid = ve.getResourceInfo().getCachedServerId();
            fid = ve.getResourceInfo().getResourceId();

            }
        else if (fe instanceof TopEntry)
            {
            TopEntry te = (TopEntry) fe;
            // Within the top entries only My CMaps and the cloud folder are targets; this mirrors
            // the navigator listener that disables Save for the others.
            if (te.getType() == TopEntry.MY_CMAPS)
                {
                try
                    {
                    // If the local root info cannot be read, the ids stay null and the save falls
                    // through to the "select a folder" message.
                    ResourceInfo rootInfo = _folderFetcher.getLocalInfo();
                    sid = rootInfo.getCachedServerId();
                    fid = rootInfo.getCachedProjectId();
                    }
                catch (Exception xcp)
                    {
                    xcp.printStackTrace();
                    }
                }
            else if (te.getType() == TopEntry.CLOUD_FOLDER)
                {
                // The cloud target comes from the chooser's cloud folder reference instead of from
                // the entry itself.
                sid = _rc.getCloudFolderRef().getServerId();
                fid = _rc.getCloudFolderRef().getResourceId();
                }
            else
                {
                // Any other top entry, such as the general places view, is refused and the dialog
                // stays open.
                CoreOptionPane.showMessage(this, _ErrMsgBadFolderTitleTxt, _ErrMsgBadFolderMsgTxt,
                                            JOptionPane.INFORMATION_MESSAGE);
                return;
                }
            }
        // Both ids are needed; on success this block hides the dialog, and on failure it shows the
        // exception text and leaves the dialog open.
        if ((sid != null) && (fid != null))
            {
            ResourceInfo ri = null;
            boolean bNewMap = false;
            Vector resourceInfos;

            // Reads the transient SAVED_ONCE value; only an explicit 0 marks the map as never
            // saved, and a missing value counts as already saved.
            Integer iSavedOnce = (Integer) _resourceInfo.getTrans("SAVED_ONCE");
            bNewMap = (iSavedOnce != null) && (iSavedOnce.intValue() == 0);

            try
                {
                // Lists the target folder's contents, which the loop below searches for a name
                // collision.
                resourceInfos = _folderFetcher.getFolderTOC(sid, fid, "guest", "guest", null);

                ri = null;
                String mt = _resourceInfo.getResourceMIMETypeRef().toString();
                // Starts true only for a map already saved, so saving such a map under a new name
                // gives the copy a new id; a map never saved keeps its id.
                boolean bNeedNewId = !bNewMap;

                if(resourceInfos!=null)
                    {for (int i = 0; i < resourceInfos.size(); i++)
                        {
                        // A match needs the name and the MIME type to be equal ignoring case, so
                        // "Map" and "map" of the same type collide, while a same-named resource of
                        // another type does not.
                        ri = (ResourceInfo) resourceInfos.elementAt(i);
                        // For example, saving "Notes" when the folder holds "notes" with the same
                        // MIME type matches here and ends the loop with ri set to that entry.
                        if ((SysUtils.compareToIgnoreCase(newName, ri.getResourceName()) == 0) &&
                            (SysUtils.compareToIgnoreCase(mt, ri.getResourceMIMETypeRef().toString()) == 0))
                            {
                            // the file names match and the types match.
                            // if the resources id's also match, everything is good.
                            // but if they don't match, we have a problem...

                            if (_resourceInfo.getResourceId().
                                    toString().compareTo(ri.getResourceId().
                                    toString()) != 0)
                                {
                                // not the same resource.
                                System.out.println("***>>>SaveDialog: Trying to replace an existing Resource.");

                                // ask the user whether it's ok to overwrite.
                                String[] options = new String[2];
                                options[0] = _OverWriteYesOptionTxt;
                                options[1] = _OverWriteNoOptionTxt;
                                int rc =
                                        CoreOptionPane.showMessage(this,
                                        _OverWriteTitleTxt,
                                        _OverWriteMsgTxt, options,
                                        _OverWriteNoOptionTxt);
                                // Any answer other than the first option, including closing the
                                // prompt, returns with the dialog still open so the user can
                                // choose another name.
                                if (rc != 0) // not yes, so just stay in the dlg
                                    return;

                                // After the user agrees to overwrite, the result becomes the
                                // existing folder entry and keeps that entry's id.
                                bNeedNewId = false;
                                }
                            else
                                {
                                // A match on the resource's own id is a plain re-save, so the id
                                // is kept and no prompt is shown.
                                bNeedNewId = false;
                                System.out.println("***>>>SaveDialog: Trying to replace itself.");
                                }

                            // Leaves ri pointing at the match.
                            break;
                            }
                        // Clears ri after each entry that does not match, so after the loop ri is
                        // non-null only when the break above was taken.
                        ri = null;
                        }
                    }

                // With a match, the listed entry itself is edited and returned, so it keeps the
                // listed resource's id and its other stored fields.
                _resultingResourceInfo = ri;
                // With no match, a new info is built from the source resource's owner, creator and
                // MIME type.
                if (ri == null)
                    {
                    // did not find a resource with the same name, so lets create it,
                    // keeping the original id
                    _resultingResourceInfo = new ResourceInfo(newName, _descriptionFld.getText().trim(),
                                                              _resourceInfo.getResourceOwner(),
                                                              _resourceInfo.getResourceCreator(),
                                                              _resourceInfo.getResourceMIMETypeRef());
                    // The new info starts with the source resource's id; the bNeedNewId step below
                    // may replace it.
                    _resultingResourceInfo.setNewResourceId(_resourceInfo.getResourceId());
                    }
                else
                    {
                    // Only the name and description are updated here; the other fields are set
                    // below for both branches.
                    _resultingResourceInfo.setResourceName(newName);
                    _resultingResourceInfo.setResourceDescription(_descriptionFld.getText().trim());
                    }

                // support changing of guid for duplicated maps
                if (bNeedNewId)
                    {
                    // Reached only when no match was found and the map had been saved before, for
                    // example SAVED_ONCE equal to 1 and a fresh name, so the saved copy gets its
                    // own id.
                    _resultingResourceInfo.setNewResourceId(new ObjectId());
                    System.out.println("***>>>  Setting New ResourceId to : " + _resultingResourceInfo.getResourceId());
                    }

                // The fields from here on are set on both the new and the matched info, so the
                // dialog's values and the source owner and creator win either way.
                _resultingResourceInfo.setKeywords(EditLinkDialog.
                        getKeywords(_keywordsFld.getText().trim()));
                // Owner and creator come from the source resource, not from the dialog; only the
                // author fields are editable.
                _resultingResourceInfo.setResourceOwnerInfo(_resourceInfo.getResourceOwner(),
                        _resourceInfo.getResourceOwnerEmail(), _resourceInfo.getResourceOwnerOrganization());
                _resultingResourceInfo.setResourceCreatorInfo(_resourceInfo.getResourceCreator(),
                        _resourceInfo.getResourceCreatorEmail(), _resourceInfo.getResourceCreatorOrganization());
                // Each author field is trimmed before it is stored.
                _resultingResourceInfo.setResourceAuthorInfo(_authorFld.getText().trim(),
                        _emailFld.getText().trim(), _organizationFld.getText().trim());
                // Caching the target folder and server on the result tells the caller where the
                // save goes.
                _resultingResourceInfo.cacheProjectId(fid);
                _resultingResourceInfo.cacheServerId(sid);
                // Takes the locale of whichever item the combo box shows at this moment.
                Locale locale = ((LocaleListItem) _localeSelector.getSelectedItem())._locale;
                _resultingResourceInfo.setLocale(locale);
                // The selection must be set before setVisible(false), because hiding the modal
                // dialog returns control to showDlg, which reads it.
                _selection = SAVE_SELECTED;
                setVisible(false);
                }
            catch (Exception xcp)
                {
                // Any failure while listing or building the result lands here; the dialog stays
                // open and shows the exception text.
                System.out.println("Printing stack trace in " + "SaveCMapDialog" +
                                   "::" + "handleSave");
                xcp.printStackTrace();
                CoreOptionPane.showMessage(this, _ErrMsgBadFolder2TitleTxt, xcp.toString(),
                                            JOptionPane.ERROR_MESSAGE);
                }
            // Returns here whether the save worked or failed, so the message below only shows when
            // a folder id or server id is missing.
            return;
            }
        // Reached when the current folder gave no ids: an entry of another type or a local root
        // that could not be read.
        CoreOptionPane.showMessage(this, _ErrMsgBadFolder2TitleTxt, _ErrMsgBadFolder2MsgTxt,
                                    JOptionPane.INFORMATION_MESSAGE);
        }

    ////////////////////////////////////////////////////////////////////////////
    public ResourceInfo getResultingResourceInfo()
        {
        // Null until a save succeeds; after an overwrite it is the folder's existing entry,
        // changed in place.
        return _resultingResourceInfo;
        }

    ////////////////////////////////////////////////////////////////////////////
    public int showDlg()
        {
        // Blocks here because the dialog is modal, until save or cancel hides it.
        setVisible(true);
        // The value left by the button that closed the dialog, or CANCEL_SELECTED when it was
        // closed some other way.
        return _selection;
        }

    ////////////////////////////////////////////////////////////////////////////
    // the "normal" layout
    //
    private void layoutNormal()
        {
        // Lays out a single GridBagLayout, with a navigation row, the folder list, the metadata
        // fields, the author fields and the button row from top to bottom.
        setTitle(_SaveAsTitleTxt);
        GridBagLayout gbl = new GridBagLayout();
        getContentPane().setLayout(gbl);
        // One constraints object is reused; the add helper overwrites only position and span, so
        // anchor, fill, insets and weights carry over from the previous call until they are
        // changed or the object is replaced.
        GridBagConstraints gbc = new GridBagConstraints();

        JLabel locationLbl = new JLabel(_navLblTxt);
        // Labels in column 0 align right, against the fields in columns 1 and 2.
        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets = new Insets(13, 13, 0, 5);
        add(locationLbl, gbc, 0, 0, 1, 1);

        // A fixed preferred and minimum size keep the navigator combo from resizing with its
        // content.
        _hierarchyNav.setPreferredSize(new Dimension(250, 24));
        _hierarchyNav.setMinimumSize(new Dimension(250, 24));
        gbc.insets = new Insets(13, 5, 0, 5);
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 0;
        gbc.weighty = 0;
        add(_hierarchyNav, gbc, 1, 0, 1, 1);

        JPanel navButtons = new JPanel();
        navButtons.add(_parentDir);
        navButtons.add(_myView);
        navButtons.add(_cloudViewBtn);
        navButtons.add(_placesView);
        gbc.insets = new Insets(11, 9, 0, 5);
        // The navigation buttons span three columns from column 2 on the first row.
        add(navButtons, gbc, 2, 0, 3, 1);
        // The minimum size lets the list shrink to 200 pixels wide when the dialog is made
        // smaller.
        _hierarchyViewerPane.setPreferredSize((new Dimension(350, 150)));
        _hierarchyViewerPane.setMinimumSize((new Dimension(200, 150)));
        gbc.insets = new Insets(2, 5, 2, 13);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        // These weights are far larger than any other in the layout, so most extra space from
        // resizing goes to the folder list.
        gbc.weightx = 100;
        gbc.weighty = 100;
        // Row numbers are spaced out (0, 10, 11, 20 and so on); GridBagLayout gives empty rows no
        // height, so the gaps only leave room to insert rows.
        add(_hierarchyViewerPane, gbc, 1, 10, 2, 1);

        JLabel hvInfoLbl = new JLabel(_hvInfoLblTxt);
        // A plain 9 point Dialog font is shared by every hint label and by the author fields
        // below.
        Font smallFont = new Font("Dialog",
                Font.PLAIN, 9);
        hvInfoLbl.setFont(smallFont);
        gbc.insets = new Insets(1, 5, 0, 13);
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        add(hvInfoLbl, gbc, 1, 11, 2, 1);

        // ---------- labels
        gbc = new GridBagConstraints(); // create a new one to reset the settings
        // The fresh constraints object above clears the weights and fill left over from the folder
        // list.
        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets = new Insets(5, 13, 0, 5);
        JLabel saveNameLbl = new JLabel(_saveNameLabelTxt);
        add(saveNameLbl, gbc, 0, 20, 1, 1);
        JLabel descriptionLbl = new JLabel(_descriptionLblTxt);
        gbc.insets = new Insets(5, 13, 0, 5);
        add(descriptionLbl, gbc, 0, 30, 1, 1);
        JLabel keywordsLbl = new JLabel(_keywordsLblTxt);
        add(keywordsLbl, gbc, 0, 40, 1, 1);

        JLabel languageLbl = new JLabel(_locLblTxt);
        add(languageLbl, gbc, 0, 45, 1, 1);

        // Replaced again so that fields start with west alignment, horizontal fill and width
        // weight instead of the label settings.
        gbc = new GridBagConstraints(); // create a new one to reset the settings
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(5, 5, 0, 13);
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        // Each field spans columns 1 and 2, and its small hint label sits on the row just below
        // it.
        add(_saveNameFld, gbc, 1, 20, 2, 1);
        JLabel saveNameInfoLbl = new JLabel(_saveNameInfoLblTxt);
        saveNameInfoLbl.setFont(smallFont);
        gbc.insets = new Insets(1, 5, 0, 13);
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        add(saveNameInfoLbl, gbc, 1, 21, 2, 1);

        gbc.insets = new Insets(5, 5, 0, 13);
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(_descriptionFld, gbc, 1, 30, 2, 1);
        JLabel descriptionInfoLbl = new JLabel(_descriptionInfoLblTxt);
        descriptionInfoLbl.setFont(smallFont);
        gbc.insets = new Insets(1, 5, 0, 13);
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        add(descriptionInfoLbl, gbc, 1, 31, 2, 1);

        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(5, 5, 0, 13);
        add(_keywordsFld, gbc, 1, 40, 2, 1);
        JLabel keywordsInfoLbl = new JLabel(_keywordsInfoLblTxt);
        keywordsInfoLbl.setFont(smallFont);
        gbc.insets = new Insets(1, 5, 0, 13);
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        add(keywordsInfoLbl, gbc, 1, 41, 2, 1);

        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(5, 5, 0, 13);
        add(_localeSelector, gbc, 1, 45, 2, 1);

        JLabel localeInfo = new JLabel(_locInfoLblTxt);
        localeInfo.setFont(smallFont);

        // The bottom inset of 3 adds a little space above the separator that follows.
        gbc.insets = new Insets(1, 5, 3, 13);
        gbc.weighty = 0;
        add(localeInfo, gbc, 1, 46, 2, 1);

        // horizontal line.
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(5, 13, 0, 13);
        // The separator spans all three columns between the metadata and author sections.
        add(new JSeparator(), gbc, 0, 50, 3, 1);

        // 2nd set of lables
        gbc.anchor = GridBagConstraints.EAST; // restore the original alignment
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        // Clears the span left by the separator, though add sets the span again anyway.
        gbc.gridwidth = 1;

        gbc.insets = new Insets(5, 13, 0, 5);
        JLabel authorLbl = new JLabel(_authorLblTxt);
        authorLbl.setFont(smallFont);
        add(authorLbl, gbc, 0, 60, 1, 1);

        JLabel organizationLbl = new JLabel(_organizationLblTxt);
        organizationLbl.setFont(smallFont);
        add(organizationLbl, gbc, 0, 70, 1, 1);

        JLabel emailLbl = new JLabel(_emailLblTxt);
        emailLbl.setFont(smallFont);
        add(emailLbl, gbc, 0, 80, 1, 1);

        // 2nd set of fields.
        gbc.anchor = GridBagConstraints.WEST; // restore the original alignment
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(5, 5, 0, 13);

        _authorFld.setFont(smallFont);
        add(_authorFld, gbc, 1, 60, 2, 1);
        _organizationFld.setFont(smallFont);
        add(_organizationFld, gbc, 1, 70, 2, 1);
        _emailFld.setFont(smallFont);
        add(_emailFld, gbc, 1, 80, 2, 1);

        // horizontal line.
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(5, 13, 0, 13);
        add(new JSeparator(), gbc, 0, 90, 3, 1);

        // buttons
        JPanel btnPanel = new JPanel();
        // Save comes before Cancel in the panel.
        btnPanel.add(_saveBtn);
        btnPanel.add(_cancelBtn);
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        // The button panel spans all columns and is anchored to the bottom right.
        gbc.anchor = GridBagConstraints.SOUTHEAST;
        gbc.insets = new Insets(5, 5, 13, 13);
        add(btnPanel, gbc, 0, 100, 3, 1);

        // pack sizes the dialog from the preferred sizes set above.
        pack();
       }

    private void add(Component c, GridBagConstraints gbc, int x, int y, int w,
                     int h)
        {
        // GridBagLayout copies the constraints when the component is added, so changing gbc
        // afterwards does not move components already placed.
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = w;
        gbc.gridheight = h;
        getContentPane().add(c, gbc);
        }

    ////////////////////////////////////////////////////////////////////////////
    // I18N
    //
    protected void initI18N()
        {
        // The static flag makes the bundle load only once, for the first dialog created.
        if (_bI18NInited)
            return;

        _bI18NInited = true;
        // Each key read below replaces the matching static default.
        I18N i18n = new I18N("nlk.util.resourceChoosers.encodings.SaveCMapDialog");
        // button texts
        _saveBtnTxt = i18n.getString("saveBtn");
        _cancelBtnTxt = i18n.getString("cancelBtn");
        // rc buttons
        _placesViewIconName = i18n.getString("placesViewIconName");
        _placesViewRolloverIconName = i18n.getString(
                "placesViewRolloverIconName");
        _placesViewPressedIconName = i18n.getString(
                "placesViewPressedIconName");
        _placesViewToolTipTxt = i18n.getString("placesViewToolTip");
        _myViewIconName = i18n.getString("myViewIconName");
        _myViewRolloverIconName = i18n.getString("myViewRolloverIconName");
        _myViewPressedIconName = i18n.getString("myViewPressedIconName");
        _myViewToolTipTxt = i18n.getString("myViewToolTip");
        _parentDirIconName = i18n.getString("parentDirIconName");
        _parentDirRolloverIconName = i18n.getString(
                "parentDirRolloverIconName");
        _parentDirPressedIconName = i18n.getString(
                "parentDirPressedIconName");
        _parentDirToolTipTxt = i18n.getString("parentDirToolTip");
        // error messages
        _ErrMsgInvalidName = i18n.getString("ErrMsgInvalidName");
        _ErrMsgNoNameEnteredMsgTxt = i18n.getString(
                "ErrMsgNoNameEnteredMsg");
        _ErrMsgNameStartsWithDot = i18n.getString(
                "ErrMsgNameStartsWithDot");
        // The invalid-characters message is formatted with the displayable list of characters that
        // EditLinkDialog rejects.
        String[] args =
                {EditLinkDialog.getInvalidCharacterStringForDisplay()};
        _ErrMsgNameContainsInvalidChar = i18n.getString(
                "ErrMsgNameContainsInvalidChar", args);
        _ErrMsgBadFolderTitleTxt = i18n.getString("ErrMsgBadFolderTitle");
        _ErrMsgBadFolderMsgTxt = i18n.getString("ErrMsgBadFolderMsg");
        _ErrMsgBadFolder2TitleTxt = i18n.getString("ErrMsgBadFolder2Title");
        _ErrMsgBadFolder2MsgTxt = i18n.getString("ErrMsgBadFolder2Msg");
        _OverWriteTitleTxt = i18n.getString("OverWriteTitle");
        _OverWriteMsgTxt = i18n.getString("OverWriteMsg");
        _OverWriteYesOptionTxt = i18n.getString("OverWriteYesOption");
        _OverWriteNoOptionTxt = i18n.getString("OverWriteNoOption");

        // labels
        _SaveAsTitleTxt = i18n.getString("SaveAsTitle");
        _saveNameLabelTxt = i18n.getString("saveNameLabel");
        _saveNameInfoLblTxt = i18n.getString("saveNameInfoLbl");
        _descriptionLblTxt = i18n.getString("descriptionLbl");
        _descriptionInfoLblTxt = i18n.getString("descriptionInfoLbl");
        _keywordsLblTxt = i18n.getString("keywordsLbl");
        _keywordsInfoLblTxt = i18n.getString("keywordsInfoLbl");
        _authorLblTxt = i18n.getString("authorLbl");
        _organizationLblTxt = i18n.getString("organizationLbl");
        _emailLblTxt = i18n.getString("emailLbl");
        _hvInfoLblTxt = i18n.getString("hvInfoLbl");
        _navLblTxt = i18n.getString("navLbl");
        _locLblTxt = i18n.getString("language");
        _locInfoLblTxt = i18n.getString("languageInfo");
        }

    ////////////////////////////////////////////////////////////////////////////
    // I18N
    //
    private static boolean _bI18NInited = false;
    /**
     * Static defaults that are used until initI18N first runs, when each is replaced by the value
     * read from the bundle.
     */
    private static String _saveBtnTxt = "Save";
    private static String _cancelBtnTxt = "Cancel";
    private static String _placesViewIconName = "places.gif";
    private static String _placesViewRolloverIconName =
            "places_rollover.gif";
    private static String _placesViewPressedIconName =
            "places_pressed.gif";
    private static String _placesViewToolTipTxt = "Places";
    private static String _myViewIconName = "myview.gif";
    private static String _myViewRolloverIconName = "myview_rollover.gif";
    private static String _myViewPressedIconName = "myview_pressed.gif";
    private static String _myViewToolTipTxt = "My CMaps";
    private static String _parentDirIconName = "parent.gif";
    private static String _parentDirRolloverIconName =
            "parent_rollover.gif";
    private static String _parentDirPressedIconName =
            "parent_pressed.gif";
    private static String _parentDirToolTipTxt = "Up";

    private static String _ErrMsgInvalidName = "Invalid Resource Name";
    private static String _ErrMsgNoNameEnteredMsgTxt =
            "Please enter a name for this resource.";
    private static String _ErrMsgNameStartsWithDot =
            "A resource name may not begin with a period.";
    private static String _ErrMsgNameContainsInvalidChar =
            "The resource name contains invalid characters.";
    private static String _ErrMsgBadFolderTitleTxt = "Invalid Folder selected";
    private static String _ErrMsgBadFolderMsgTxt =
            "You can't save to the general places view.  You must save to a place.";
    private static String _ErrMsgBadFolder2TitleTxt =
            "Invalid Folder selected";
    private static String _ErrMsgBadFolder2MsgTxt =
            "Please select a folder or place in which to save this resource.";

    private static String _OverWriteTitleTxt = "Overwrite Resource";
    private static String _OverWriteMsgTxt =
            "A Resource with this name already exists in this folder, do you want to overwrite it?";
    private static String _OverWriteYesOptionTxt = "Yes";
    private static String _OverWriteNoOptionTxt = "No";

    private static String _SaveAsTitleTxt = "Save As...";
    private static String _saveNameLabelTxt = "Name:";
    private static String _saveNameInfoLblTxt = "the name shown in the views";
    private static String _descriptionLblTxt = "Focus Question:";
    private static String _descriptionInfoLblTxt =
            "what question does this concept map answer?";
    private static String _keywordsLblTxt = "Keywords:";
    private static String _keywordsInfoLblTxt = "separated by commas";
    private static String _authorLblTxt = "Author(s):";
    private static String _organizationLblTxt = "Organization:";
    private static String _emailLblTxt = "Email:";
    private static String _hvInfoLblTxt =
            "where will this concept map be located?";
    private static String _navLblTxt = "Location:";
    private static String _locLblTxt = "Language:";
    private static String _locInfoLblTxt = "the language of the Cmap";

    ////////////////////////////////////////////////////////////////////////////

    private ResourceChooser _rc;
    /**
     * The navigator combo box and folder list come from the ResourceChooser; their selections
     * drive the Save button state and the name field.
     */
    private JComboBox _hierarchyNav;
    private JList _hierarchyViewer;
    private JScrollPane _hierarchyViewerPane;

    private JButton _saveBtn;
    private JButton _cancelBtn;
    private JButton _parentDir;
    private JButton _placesView;
    private JButton _myView;
    private JTextField _saveNameFld;
    private JTextField _descriptionFld;
    private JTextField _keywordsFld;
    private JComboBox _localeSelector;
    private JTextField _authorFld;
    private JTextField _emailFld;
    private JTextField _organizationFld;
    /**
     * The resource being saved, read for its id, name, owner, creator and MIME type.
     */
    private ResourceInfo _resourceInfo;
    /**
     * Built only by handleSave and read by the caller through getResultingResourceInfo.
     */
    private ResourceInfo _resultingResourceInfo;
    private JButton _cloudViewBtn;
    private FolderFetcher _folderFetcher;
    /**
     * Either SAVE_SELECTED or CANCEL_SELECTED, as returned by showDlg.
     */
    private int _selection;
    /**
     * Shared by all instances; null until the first constructor fills it.
     */
    private static Vector _localeList = null;

    /**
     * A locale paired with its capitalized display name, which is the text the combo box shows and
     * the key for sorting.
     */
    private class LocaleListItem implements Comparable
        {
        public Locale _locale = null;
        public String _displayName = "";

        public String toString()
            {
            return _displayName;
            }

        /**
         * Compares with the other item's toString, which for another item is its display name; the
         * comparison is case-sensitive.
         */
        public int compareTo(Object other)
            {
            return _displayName.compareTo(other.toString());
            }
        }

    /**
     * Passes every focus query to the wrapped policy except the initial component.
     */
    private class MyFocusTraversalPolicy extends FocusTraversalPolicy
        {
        private FocusTraversalPolicy _policy;

        public MyFocusTraversalPolicy(FocusTraversalPolicy policy)
            {
            _policy = policy;
            }

        public Component getComponentAfter(Container focusCycleRoot,
                                           Component component)
            {
            return _policy.getComponentAfter(focusCycleRoot, component);
            }

        public Component getComponentBefore(Container focusCycleRoot,
                                            Component component)
            {
            return _policy.getComponentBefore(focusCycleRoot, component);
            }

        public Component getDefaultComponent(Container focusCycleRoot)
            {
            return _policy.getDefaultComponent(focusCycleRoot);
            }

        public Component getFirstComponent(Container focusCycleRoot)
            {
            return _policy.getFirstComponent(focusCycleRoot);
            }

        /**
         * Makes the name field take focus when the dialog first opens, so the selected name can be
         * retyped at once.
         */
        public Component getInitialComponent(Window window)
            {
            return _saveNameFld;
            }

        public Component getLastComponent(Container focusCycleRoot)
            {
            return _policy.getLastComponent(focusCycleRoot);
            }
        }
    }
