/*
 * Module that owns one ProfileTabbedPane for the life of the module and collects the preference
 * panels other modules send through AddProfilePanelEvt. It opens those panels in a ProfileDialog
 * from the Edit/Preferences menu item. initialize must run first, since it creates the pane, the
 * localized strings and the static instance. addMenus and addEvtHandlers then hook the menu item
 * and the event to handler methods named by string. When the dialog closes with OK, the events
 * produced by the panels are posted to the core one by one.
 */
package nlk.profile;

import core.base.Core;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.event.MenuItemChosenEvt;
import core.event.ModuleEvt;
import core.util.I18N;

import java.util.Vector;

import nlk.event.profile.AddProfilePanelEvt;
import nlk.event.profile.AddProfilePanelRepEvt;

public class ProfileMod implements core.base.Module {
   /**
    * Replaced in initialize by the localized title. ProfileTabbedPane compares tab titles against
    * it to put this tab first in its list, so panels should only be added after initialize.
    */
   public static String GENERAL_PROFILE_TAB = "General";
   private static ProfileMod _instance;
   private Core _core;
   private ProfileMod _thisModule = this;
   private String _moduleInfo = "Profile Module";
   private String _version = "$Revision$";
   private String _description = "The profile stores user specific settings "
      + "and information in memory and on disk. The location of the profile "
      + "is wherever the operating system stores user data.";
   private String _authorEmailAddress = "module-dev@lists.example";
   private I18N _i18N;
   private ProfileTabbedPane _tabbedPane;

   public void initialize(Core c) throws Exception {
      _instance = this;
      _i18N = new I18N("nlk.profile.encodings.ProfileMod");
      _core = c;
      _tabbedPane = new ProfileTabbedPane();
      GENERAL_PROFILE_TAB = _i18N.getString("generalTab");
   }
   public String getName() {
      return _moduleInfo;
   }
   public String getVersion() {
      return _version;
   }
   public String getDescription() {
      return _description;
   }
   public void registerDSTypes() throws Exception {
      // no types to register
   }
   public void registerPopupTypes() throws Exception {
      // no popup items to register
   }
   public void addMenus() throws Exception {
      MenuItemParams menuItemParams;
      menuItemParams = new MenuItemParams(_i18N.getString("preferences"), 6500, 70);
      _core.addWndMenuItem(this, "FolderBrowserWnd", "Edit/Preferences", menuItemParams);
   }
   public void addEvtHandlers() throws Exception {
      // The handlers are named here by string, so renaming handleAddProfilePanel or
      // handleEditProfile means changing these strings too.
      _core.registerForModuleEvt(this, (new AddProfilePanelEvt()), this, "handleAddProfilePanel",
                                 Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
      _core.registerForWndMenuItemEvt(this, "FolderBrowserWnd", "Edit/Preferences",
                                       new MenuItemChosenEvt(), this, "handleEditProfile",
                                       Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
   }
   public void addDSInstances() throws Exception {
      // nothing to add
   }
   public void getFromCore() throws Exception {
      // nothing needed
   }
   public void initCompleted() {
   }
   public boolean okToTerminate() {
      return true;
   }
   public void preliminaryCleanup() throws Exception {
   }
   public void finalCleanup() {
   }
   public String getAuthorAddress() {
      return _authorEmailAddress;
   }
   // -------------------------------------------------------------------------
   // Module listeners
   // -------------------------------------------------------------------------
   public void handleAddProfilePanel(AddProfilePanelEvt evt) {
      try {
         _tabbedPane.addProfilePanel(evt._panel, evt._tabTitle, evt._gbc);
         // reply that we received event
         AddProfilePanelRepEvt repEvt = new AddProfilePanelRepEvt(_thisModule, null);
         // The reply carries no payload and is sent only when the panel was added. On an exception
         // the sender gets no reply, and only the console output names the sending module's class.
         evt.reply(repEvt);
      } catch (Exception ex) {
         System.out.println("ProfileMod::handleAddProfilePanel:: received request from module "
                            + evt.getOwnerModule().getClass().toString());
         ex.printStackTrace();
      }
   }
   public static ProfileMod getInstance() {
      return _instance;
   }
   public void handleEditProfileForTab(String tabTitle, CoreWnd coreWnd) {
   	// A new dialog is built for each opening but wraps the same tabbed pane, so panels and their
   	// order carry over between openings.
   	ProfileDialog dlg = new ProfileDialog(_tabbedPane, coreWnd);
      Vector profilePanels = _tabbedPane.getProfilePanels();
      
      for (int i=0; i < profilePanels.size(); i++) {
         ProfilePanel pp = (ProfilePanel)profilePanels.elementAt(i);
         // Each panel is asked to load its current values before the dialog appears.
         pp.initializeValues(dlg);
      }
      if (tabTitle!=null) {
      	_tabbedPane.setSelectedTitle(tabTitle);
      }
      dlg.setModal(true);
      dlg.centerOnScreen();
      // Returns only after the modal dialog is hidden.
      int selection = dlg.showDlg();

      if (selection == ProfileDialog.OK_SELECTED) {
         Vector evts = dlg.getEvents();

         // A failing post is printed and skipped, so the remaining events are still posted.
         for (int i=0; i < evts.size(); i++) {
            try {
               _core.postModuleEvt((ModuleEvt)evts.elementAt(i));
            }
            catch(Exception xcp) {
               xcp.printStackTrace();
            }
         }
      }
   }   
   public void handleEditProfile(MenuItemChosenEvt mice) {
   	CoreWnd coreWnd = null;
      
      // When the menu does not belong to a CoreWnd, the dialog gets a null parent.
      if (mice.menuContainer instanceof CoreWnd) {
      	coreWnd = (CoreWnd)mice.menuContainer;
      }
      
      handleEditProfileForTab(null, coreWnd); 
   }
}
