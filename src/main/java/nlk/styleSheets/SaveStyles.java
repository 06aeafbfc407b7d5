package nlk.styleSheets;

import core.base.Core;
import core.util.CoreOptionPane;
import core.util.CoreProgressDialog;
import core.util.EventSynchronizer;
import core.util.I18N;

import edu.cyverix.exception.GenericXcp;

import javax.swing.JOptionPane;

import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.StyleSheet;
import nlk.base.StyleSheetGroup;
import nlk.cmap.CMapWnd;
import nlk.event.resourceManager.SaveResourceEvt;
import nlk.event.resourceManager.SaveResourceRepEvt;
import nlk.exception.resio.ResioXcp;
import nlk.util.CMapComponent;
import nlk.util.CMapSettings;
import nlk.util.FolderFetcher;
import nlk.util.UserInfo;
import nlk.util.resourceChoosers.SaveDialog;

/**
 * Saves a style sheet or a style sheet group to a server.
 */
public class SaveStyles {

    /** The selected StyleSheet */
    private StyleSheet _ss;

    /** The selected StyleSheetGroup */
    private StyleSheetGroup _ssg;

    /** Reference to the StyleSheetMod */
    private StyleSheetMod _styleMod;

    /** The id of the server to save to. */
    private ObjectId _serverId;

    /**
     * The id of the folder in the server specified in serverId to save to.
     */
    private ObjectId _folderId;

    /**
     * The internationalization string tables.
     */
    private I18N _i18n;

    /**
     * This constructor is used when saving a StyleSheet or a StyleSheetGroup
     * without a preset server and folder.
     */
    public SaveStyles(StyleSheet ss, StyleSheetMod styleMod) {
        _ss = ss;
        _ssg = null;
        _styleMod = styleMod;
        _i18n = styleMod._i18nNamedSS;
    }

    public SaveStyles(StyleSheetGroup ssg, StyleSheetMod styleMod) {
        _ss = null;
        _ssg = ssg;
        _styleMod = styleMod;
        _i18n = styleMod._i18nNamedSS;
    }

    /**
     * This constructor is used when saving a StyleSheet or a StyleSheetGroup
     * in a particular server and folder without opening the SaveDialog.
     */
    public SaveStyles(StyleSheet ss, StyleSheetMod styleMod, ObjectId serverId, ObjectId folderId) {
        _ss = ss;
        _ssg = null;
        _styleMod = styleMod;
        _serverId = serverId;
        _folderId = folderId;
        _i18n = styleMod._i18nNamedSS;
    }

    public SaveStyles(StyleSheetGroup ssg, StyleSheetMod styleMod, ObjectId serverId, ObjectId folderId) {
        _ss = null;
        _ssg = ssg;
        _styleMod = styleMod;
        _serverId = serverId;
        _folderId = folderId;
        _i18n = styleMod._i18nNamedSS;
    }

    /**
     * Display the SaveDialog and when the user hits the save button, have the
     * style sheet or style sheet group saved to the Server.
     */
    public void saveAs() throws Exception {
        //--- Get The Owner / Creator ---//
        CMapComponent currentMap = _styleMod._currentCMap;
        // With no map in focus the last one used still supplies the owner window and resource
        // info, so saving works after focus has left the maps.
        if (currentMap == null) {
            currentMap = _styleMod._lastCMap;
        }
        // Without any map there is no window or resource info to work from, so the save is dropped
        // without a dialog.
        if (currentMap == null) {
            return;
        }

        CMapWnd wnd = (CMapWnd) currentMap.getContainingCoreWnd();

        // get the creator & owner name
        CMapSettings cmapSettings = (CMapSettings) _styleMod._core.getAppSettings();
        UserInfo ui = UserInfo.getUserInfo(cmapSettings);
        // These placeholder names are used only when the settings yield no user or a user without
        // a name. Owner and creator always end up the same.
        String Creator = "Creator";
        String Owner = "Owner";
        if (ui != null && ui.getName() != null) {
            Owner = ui.getName();
            Creator = Owner;
        }

        //--- Create a Resource Info Object ---//
        // get the resource info from the concept map...
        ResourceInfo ri = currentMap.getGraphicalConceptMapRef()
                .getConceptMapRef().getResourceInfoRef();

        ResourceInfo riss = null;
        String name = null;

        // create a resource info for a style sheet
        if (_ss != null) {
            // get the name of the style sheet
            name = _ss.getName();
            // An unnamed sheet gets a localized copy-style name built from the default map style
            // name, so the dialog and the resource never start with a null name.
            if (name == null) {
                String[] ss = { _styleMod._i18nNamedSS.getString("defaultMapStyleName") };
                String[] args = ss;
                name = _styleMod._i18nNamedSS.getString("appendNameOnCopy", args);
            }

            riss = new ResourceInfo(name, "A StyleSheet", Owner, Creator, new MIMEType(
                    "x-cmapstylesheet", "x-storable"));
        }
        // create a resource info for the style sheet group
        else if (_ssg != null) {
            // get the name
            name = _ssg.getName();

            // A group name is passed on as is, with no fallback, unlike a sheet name.
            riss = new ResourceInfo(name, "A StyleSheetGroup", Owner, Creator, new MIMEType(
                    "x-cmapstylesheetgroup", "x-storable"));
        }

        // The new resource starts in the same project and server as the map in focus, so the
        // dialog opens on the map's location.
        riss.cacheProjectId(ri.getCachedProjectId());
        riss.cacheServerId(ri.getCachedServerId());
        FolderFetcher ff = new FolderFetcher(_styleMod._core, _styleMod);
        SaveDialog sdlg = new SaveDialog(ff, riss, _styleMod._coreWnd);
        // Only an explicit save choice writes anything. Closing or cancelling the dialog leaves
        // the sheet and the group untouched.
        if (sdlg.showDlg() == SaveDialog.SAVE_SELECTED) {
            ResourceInfo newRI = sdlg.getResultingResourceInfo();
            try {
                if (_ss != null) {
                    // A copy is saved so the resource gets its own id and name while the sheet
                    // shown in the editor keeps its old identity.
                    _ss = (StyleSheet) _ss.copyForGUICutCopyPaste(null);
                    _ss.setName(newRI.getResourceName());
                    // The id must come from the dialog's resource info so the object and its
                    // resource info point at each other before Save runs.
                    _ss.setIdToNewId(newRI.getResourceId());
                    _ss.setResourceInfoRef(newRI);
                    newRI.cacheResourceRef(_ss);

                    System.out.println(">>> new StyleSheet ri = " + newRI.getResourceId());
                } else {
                    _ssg = (StyleSheetGroup) _ssg.copyForGUICutCopyPaste(null);
                    _ssg.setName(newRI.getResourceName());
                    _ssg.setIdToNewId(newRI.getResourceId());
                    _ssg.setResourceInfoRef(newRI);
                    newRI.cacheResourceRef(_ssg);

                    System.out.println(">>> new StyleSheetGroup ri = " + newRI.getResourceId());
                }

                // Any failure while building the copy or saving is only printed. The caller sees
                // no exception and the user sees no message.
                Save(newRI);
            } catch (Exception xcp) {
                System.out.println("Error Trying to set the ResourceRef of the New ResourceInfo.");
                System.out.println("stack trace in AtyleSheetMod::SaveAs");
                xcp.printStackTrace();
            }
        }
    }

    /**
     * Save the style sheet or style sheet group to the Server without raising
     * the SaveDialog.
     */
    public void saveAsResource() {
        // get the creator & owner name
        CMapSettings cmapSettings = (CMapSettings) _styleMod._core.getAppSettings();
        UserInfo ui = UserInfo.getUserInfo(cmapSettings);
        String Creator = "Creator";
        String Owner = "Owner";
        if (ui != null && ui.getName() != null) {
            Owner = ui.getName();
            Creator = Owner;
        }

        //--- Create a Resource Info Object ---//
        ResourceInfo newRI = null;
        // This path uses the server and folder given to the constructor in place of the dialog, so
        // both must be set before calling.
        try {
            // create a new resource for the style sheet
            if (_ss != null) {
                String name = _ss.getName();
                if (name == null) {
                    String[] ss = { _styleMod._i18nNamedSS.getString("defaultMapStyleName") };
                    String[] args = ss;
                    name = _styleMod._i18nNamedSS.getString("appendNameOnCopy", args);
                }
                newRI = new ResourceInfo(name, "A StyleSheet", Owner, Creator, new MIMEType(
                        "x-cmapstylesheet", "x-storable"));

                // The folder id goes into the project slot, which Save later reads as the target
                // folder.
                newRI.cacheProjectId(_folderId);
                newRI.cacheServerId(_serverId);

                _ss = (StyleSheet) _ss.copyForGUICutCopyPaste(null);
                _ss.setName(name);
                _ss.setIdToNewId(newRI.getResourceId());
                _ss.setResourceInfoRef(newRI);
                // The resource name is copied back from the object so both hold the same name
                // after the copy.
                newRI.setResourceName(_ss.getName());
                newRI.cacheResourceRef(_ss);

                System.out.println(">>> new StyleSheet ri = " + newRI.getResourceId());
            }
            // create a new resource for the style sheet group
            else if (_ssg != null) {
                // The group is copied before the resource info is built, so the name comes from
                // the copy.
                _ssg = (StyleSheetGroup) _ssg.copyForGUICutCopyPaste(null);

                // create a new resource for the style sheet group
                newRI = new ResourceInfo(_ssg.getName(), "A StyleSheetGroup", Owner, Creator,
                        new MIMEType("x-cmapstylesheetgroup", "x-storable"));

                newRI.cacheProjectId(_folderId);
                newRI.cacheServerId(_serverId);

                // Set the id to the id of the resource info
                _ssg.setIdToNewId(newRI.getResourceId());

                // refresh the resource info object to the resource
                _ssg.setResourceInfoRef(newRI);

                newRI.setResourceName(_ssg.getName());

                // re-cache the object reference
                newRI.cacheResourceRef(_ssg);

                System.out.println(">>> new StyleSheetGroup ri = " + newRI.getResourceId());
            }

            // If neither a sheet nor a group is set, newRI stays null and the failure lands in the
            // catch below.
            Save(newRI);
        } catch (Exception xcp) {
            System.out.println("Error Trying to set the ResourceRef of the New ResourceInfo.");
            System.out.println("stack trace in AtyleSheetMod::SaveAs");
            xcp.printStackTrace();
        }
    }

    /**
       * Saves the style sheet or style sheet group via EventSynchronizer to the server.
       * @param ri The ResourceInfo that refers to the resource to be saved.
       */
    public void Save(ResourceInfo ri) {
        //--- Send A Save To The Server ---//
        ObjectId sid = ri.getCachedServerId();
        // The target comes only from the cached ids, so callers must cache both before calling.
        ObjectId fid = ri.getCachedProjectId();
        CoreProgressDialog cpd = new CoreProgressDialog("Saving Style", "Saving Style "
                + ri.getResourceName(), "", CoreProgressDialog.TYPE_INDETERMINATE, _styleMod._coreWnd, true);
        cpd.showDialog(1, true);

        SaveResourceEvt sre = null;

        // A group takes priority. The sheet is sent only when no group is set.
        if (_ssg == null)
            sre = new SaveResourceEvt(_styleMod, sid, fid, ri, "guest", "guest", _ss,
                    cpd);
        else
            sre = new SaveResourceEvt(_styleMod, sid, fid, ri, "guest", "guest", _ssg,
                    cpd);
        try {
            EventSynchronizer es = new EventSynchronizer(_styleMod._core, _styleMod, sre,
                    new SaveResourceRepEvt(), -1, 1);
            // This blocks until a reply arrives or the wait ends. The progress dialog is closed
            // right after in both cases.
            es.go(0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

            cpd.setVisible(false);
            cpd.dispose();
            cpd = null;

            SaveResourceRepEvt srre = (SaveResourceRepEvt) es
                    .getReplyEvent();
            // A null reply means no answer came back, which is shown as a generic save error.
            if (srre == null) {
                System.out.println("*** Error Saving the Style: srre = null");
                CoreOptionPane pane;
                pane = new CoreOptionPane(_i18n.getString("toolsName"), _i18n
                        .getString("errorMsgSaving")
                        + ri.getResourceName() + _i18n.getString("errorMsgSaving1"),
                        JOptionPane.WARNING_MESSAGE, _styleMod._coreWnd);
                pane.showMessage();
            } else if (srre._exception != null) {
                GenericXcp xcp = srre._exception;
                System.out.println("*** Error Saving the style: " + xcp.getCode());
                // the resource already exists: offer to overwrite it
                if (xcp.getCode() == ResioXcp.DUPLICATE_RESOURCE) {
                    String[] options;
                    options = new String[] { _i18n.getString("yes"), _i18n.getString("no") };
                    CoreOptionPane pane;
                    pane = new CoreOptionPane(_i18n.getString("msgOverwriteTitle"), _i18n
                            .getString("msgOverwrite1")
                            + ri.getResourceName() + _i18n.getString("msgOverwrite2"),
                            _styleMod._coreWnd, options, options[0]);
                    int option = pane.showMessage();
                    // Yes is option 0. The retry reuses the id sent back with the exception, so
                    // the existing resource is overwritten in place. Each further conflict asks
                    // again.
                    if (option == 0) {
                        ObjectId newId = new ObjectId(xcp.getInformation());
                        ri.setNewResourceId(newId);
                        Save(ri);
                    }
                } else {
                    CoreOptionPane pane;
                    pane = new CoreOptionPane(_i18n.getString("toolsName"), _i18n
                            .getString("errorMsgSaving")
                            + xcp.getMessage(), JOptionPane.WARNING_MESSAGE, _styleMod._coreWnd);
                    pane.showMessage();
                }
            }

        } catch (Exception xcp) {
            // Errors during sending or reply handling close the dialog and show an error message.
            if (cpd != null) {
                cpd.setVisible(false);
                cpd.dispose();
            }
            xcp.printStackTrace();
            CoreOptionPane pane;
            pane = new CoreOptionPane(_i18n.getString("toolsName"), _i18n
                    .getString("errorMsgSaving")
                    + xcp.getMessage(), JOptionPane.WARNING_MESSAGE, _styleMod._coreWnd);
            pane.showMessage();
        }
    }
}
