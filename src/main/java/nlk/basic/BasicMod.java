package nlk.basic;

import core.base.Core;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.base.MenuParams;
import core.event.MenuItemChosenEvt;
import core.event.WndActivatedEvt;
import core.event.WndClosedEvt;
import core.event.WndEvt;
import core.util.I18N;

import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.SwingUtilities;

import nlk.base.AccountPassword;
import nlk.base.LocaleList;
import nlk.base.ObjectId;
import nlk.resio.RequestHandler;
import nlk.util.ServerList;
import us.quadenia.net.ssl.PKIParams;
import nlk.event.profile.AddProfilePanelEvt;
import nlk.profile.ProfileMod;
import nlk.util.ACLXcpHelper;
import nlk.util.CMapSettings;
import nlk.util.IconMapper;
import nlk.util.JarMappingsLoader;
import nlk.util.MIMETypeFileInfoMapper;
import nlk.util.UserInfo;

/**
 * The basic application module. It knows which window the user works in (the window activated
 * last, which parents the dialogs of modules that have no window of their own), asks the user
 * for an account and password when a place requires them (promptForAccountPassword), asks for
 * the user's name, organisation, e-mail, user id and password on first start, adds the user-information, directory
 * account and update-check pages to the preferences, and offers File/Exit.
 */
public class BasicMod implements core.base.Module
{
   /**
    * The menu path is also the key handleExit is registered under in addEvtHandlers.
    */
   public static final String MENU_EXIT = "File/Exit";

   public BasicMod()
   {
   }

   /** The window activated last that is still open, or null. */
   public static CoreWnd getActiveCoreWnd()
   {
      // Read once into a local: _activeWnd is volatile and may be cleared on another thread
      // between the check and the return.
      CoreWnd w = _activeWnd;
      if (w != null && w.isClosed())
         return null;
      return w;
   }

   /**
    * Asks the user for the account and password that the operation helper describes needs on
    * folder folderId of server serverId (requiredPerm names the permission), in a modal dialog
    * over the active window. Returns null when the helper does not allow prompting or the user
    * cancels. promptedBefore says an earlier answer was refused, which the message then says.
    */
   public static AccountPassword promptForAccountPassword(ACLXcpHelper helper, ObjectId serverId, ObjectId folderId,
                                                          String requiredPerm, boolean promptedBefore)
   {
      // A helper that forbids prompting wins; a null helper still allows a prompt, only with no
      // message and no default account.
      if (helper != null && !helper._promptUser)
         return null;
      // With no display to show a dialog on, the answer is the same as a cancel.
      if (GraphicsEnvironment.isHeadless())
         return null;
      // The static instance is copied to a final local so the Runnable sees the one current at the
      // call.
      final BasicMod mod = _instance;
      String message = (helper == null) ? null : helper.getUserMessage(serverId, folderId, requiredPerm);
      if (promptedBefore)
      {
         String retry = _i18n.getString("accountRefused");
         // Example: refusal text R and message M give "R M"; with no message just R.
         message = (message == null) ? retry : retry + " " + message;
      }
      final String msg = message;
      final String account = (helper == null) ? null : helper.getDefaultAccount();
      // A one-element array is the only way the Runnable can hand the answer back to this thread.
      final AccountPassword[] result = new AccountPassword[1];
      Runnable r = new Runnable() {
         public void run()
         {
            // Before any BasicMod is initialized, the default Core is used.
            Core core = (mod == null) ? Core.getDefaultCore() : mod._core;
            UserInfo ui = null;
            // User information is read only from CMapSettings; other settings give the dialog a
            // null UserInfo.
            if (core != null && core.getAppSettings() instanceof CMapSettings)
               ui = UserInfo.getUserInfo((CMapSettings)core.getAppSettings());
            AccountPasswordDialog dlg = new AccountPasswordDialog(msg, getActiveCoreWnd(), core, mod, ui, serverId,
                                                                  folderId);
            if (account != null)
               dlg.setAccount(account);
            dlg.centerOnScreen();
            if (dlg.showDlg() == AccountPasswordDialog.OK_SELECTED)
               result[0] = dlg.getAccountPassword();
            // Disposed after the answer has been read from it.
            dlg.dispose();
         }
      };
      try
      {
         // SwingUtilities.invokeAndWait throws an Error when called from the event dispatch
         // thread, so there the dialog runs inline; any other thread waits here for the answer.
         if (SwingUtilities.isEventDispatchThread())
            r.run();
         else
            SwingUtilities.invokeAndWait(r);
      }
      catch (Exception xcp)
      {
         // An interrupted wait or a failure inside the dialog is treated as a cancel.
         xcp.printStackTrace();
         return null;
      }
      return result[0];
   }

   // ------------------------------------------------------------------ Module

   /**
    * Also starts building the list of locales the dialogs offer (nlk.base.LocaleList), cached
    * in the profile's working directory.
    */
   public void initialize(Core core) throws Exception
   {
      _core = core;
      // _instance is static: the BasicMod initialized last is the one promptForAccountPassword
      // uses.
      _instance = this;
      String dir = (core.getAppSettings() instanceof CMapSettings)
         ? ((CMapSettings)core.getAppSettings()).getWorkingDirectory() : null;
      try
      {
         // Falls back to the system temporary directory when the settings are not CMapSettings or
         // give no working directory.
         LocaleList.init(dir == null ? System.getProperty("java.io.tmpdir") : dir);
      }
      catch (IllegalStateException xcp)
      {
         // started already, by an earlier Core in this program
      }
      // the client's MIME types, file types and icons, as the CmapServer loads them at its start
      JarMappingsLoader mappings = new JarMappingsLoader("mappings.txt");
      IconMapper.load(mappings, false);
      MIMETypeFileInfoMapper.load(mappings, false);
   }

   public String getName()
   {
      return _i18n.getString("Module_Name");
   }

   public String getVersion()
   {
      return "1.0";
   }

   public String getDescription()
   {
      return _i18n.getString("Module_Description");
   }

   public String getAuthorAddress()
   {
      return "";
   }

   public void registerDSTypes() throws Exception
   {
   }

   public void registerPopupTypes() throws Exception
   {
   }

   public void getFromCore() throws Exception
   {
   }

   public void addDSInstances() throws Exception
   {
   }

   /**
    * Orders the menu bars of the map and Views windows: File, Edit, (Format,) Tools, Window,
    * Help; the modules that describe Edit, Format or Tools themselves use the same places.
    */
   public void addMenus() throws Exception
   {
      // The order leaves this item after the items other modules add with lower orders.
      _core.addApplicationMenuItem(this, MENU_EXIT, new MenuItemParams(_i18n.getString("ExitMenu"), 10000));
      // The map windows and the Views window get the same menu bar.
      String[] wndTypes = { "CMapWnd", "FolderBrowserWnd" };
      for (String type : wndTypes)
      {
         // The orders 500, 1000, 5000, 8000 and 9000 leave gaps, so menus of other modules
         // (Format) can fall between Edit and Tools.
         _core.addWndMenu(this, type, "File", new MenuParams(_i18n.getString("FileMenu"), 500, KeyEvent.VK_F));
         _core.addWndMenu(this, type, "Edit", new MenuParams(_i18n.getString("EditMenu"), 1000, KeyEvent.VK_E));
         _core.addWndMenu(this, type, "Tools", new MenuParams(_i18n.getString("ToolsMenu"), 5000, KeyEvent.VK_T));
         _core.addWndMenu(this, type, "Window", new MenuParams(_i18n.getString("WindowMenu"), 8000, KeyEvent.VK_W));
         _core.addWndMenu(this, type, "Help", new MenuParams(_i18n.getString("HelpMenu"), 9000, KeyEvent.VK_H));
      }
   }

   /** Follows the activation of every window type the Core knows. */
   public void addEvtHandlers() throws Exception
   {
      // Runs asynchronously and off the Swing thread, so the menu's event is done with before
      // termination begins.
      _core.registerForApplicationMenuItemEvt(this, MENU_EXIT, new MenuItemChosenEvt(), this, "handleExit",
                                              Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD);
      Properties types = new Properties();
      // The window types are the property names of this resource; a missing resource leaves the
      // table empty and no window's activation is followed.
      try (java.io.InputStream in = BasicMod.class.getClassLoader().getResourceAsStream(Core.WND_TYPES_RESOURCE))
      {
         if (in != null)
            types.load(in);
      }
      for (Enumeration en = types.propertyNames(); en.hasMoreElements(); )
      {
         String type = (String)en.nextElement();
         // Synchronous on any thread, so _activeWnd is current as soon as the activation has been
         // handled.
         _core.registerForWndEvt(this, type, new WndActivatedEvt(), this, "handleWndActivated",
                                 Core.EXEC_SYNC | Core.EXEC_ANY_THREAD);
         _core.registerForWndEvt(this, type, new WndClosedEvt(), this, "handleWndClosed",
                                 Core.EXEC_SYNC | Core.EXEC_ANY_THREAD);
      }
   }

   /**
    * Adds the user-information, directory-account and update-check pages to the preferences and,
    * on first start, asks for the user's information.
    */
   public void initCompleted()
   {
      // Without CMapSettings there are no pages, no local account and no first-start dialog.
      if (!(_core.getAppSettings() instanceof CMapSettings))
         return;
      CMapSettings settings = (CMapSettings)_core.getAppSettings();
      try
      {
         // Positions 3, 4 and 5 on the general tab, in that order.
         _core.postModuleEvt(new AddProfilePanelEvt(this, new UserInfoProfilePanel(this, settings),
                                                    ProfileMod.GENERAL_PROFILE_TAB, 3));
         _core.postModuleEvt(new AddProfilePanelEvt(this, new DirectoryUserProfilePanel(_core, this, settings),
                                                    ProfileMod.GENERAL_PROFILE_TAB, 4));
         _core.postModuleEvt(new AddProfilePanelEvt(this, new UpdateCheckProfilePanel(this, settings),
                                                    ProfileMod.GENERAL_PROFILE_TAB, 5));
      }
      catch (Exception xcp)
      {
         // A failed page also leaves the pages after it unadded; the rest of the start goes on.
         xcp.printStackTrace();
      }
      useLocalPlaceAccount(settings);
      // No stored UserInfo marks a first start; a headless run skips the dialog, so the question
      // comes again at the next start.
      if (UserInfo.getUserInfo(settings) == null && !GraphicsEnvironment.isHeadless())
         askUserInfo(settings);
   }

   /**
    * The local place (My Cmaps) is the user's own: its requests carry the account its root
    * folder was given (the settings root.folder.account and root.folder.password), so the user
    * may write there.
    */
   protected void useLocalPlaceAccount(CMapSettings settings)
   {
      Object account = settings.get("root.folder.account");
      Object password = settings.get("root.folder.password");
      // Both settings are needed; with either missing the local place gets no account.
      if (account == null || password == null)
         return;
      try
      {
         ObjectId localId = ServerList.getServerList().getLocalServerId();
         // The setting holds the password encrypted; it is decrypted before being handed to
         // RequestHandler.
         RequestHandler.addTransientAccount(localId, account.toString(),
                                            PKIParams.decryptPassword(password.toString()));
      }
      catch (Exception xcp)
      {
         // A failure (no server list, no local server id) is only logged and the start goes on.
         System.err.println("BasicMod: no local place: " + xcp);
      }
   }

   /** The first-start dialog: keeps the name, organisation, e-mail, user id and password the user gives. */
   protected void askUserInfo(final CMapSettings settings)
   {
      // invokeLater: initCompleted returns without waiting for the user's answer.
      SwingUtilities.invokeLater(new Runnable() {
         public void run()
         {
            WelcomeDialog dlg = new WelcomeDialog(null);
            // A cancelled dialog stores nothing, so the dialog shows again at the next start.
            if (dlg.showDlg() == WelcomeDialog.OK_SELECTED)
               UserInfo.setUserInfo(new UserInfo(dlg.getName(), dlg.getOrganization(), dlg.getEmail(), dlg.getAccount(),
                                                 dlg.getPassword()), settings);
         }
      });
   }

   public boolean okToTerminate()
   {
      return true;
   }

   public void preliminaryCleanup() throws Exception
   {
   }

   public void finalCleanup()
   {
      // Clears the static references; _instance only while it is still this module, since a later
      // Core's module may have replaced it.
      _activeWnd = null;
      if (_instance == this)
         _instance = null;
   }

   // ------------------------------------------------------------------ handlers

   public void handleWndActivated(WndActivatedEvt evt)
   {
      // An event without a window keeps the window known before.
      if (evt._coreWnd != null)
         _activeWnd = evt._coreWnd;
   }

   public void handleWndClosed(WndEvt evt)
   {
      // Closing any other window leaves the active one as it is.
      if (evt._coreWnd == _activeWnd)
         _activeWnd = null;
   }

   public void handleExit(MenuItemChosenEvt evt)
   {
      _core.terminate();
   }

   // ------------------------------------------------------------------ fields

   protected static I18N _i18n = new I18N("nlk.basic.encodings.BasicMod");
   /**
    * Volatile: written by the window handlers and read by promptForAccountPassword on other
    * threads.
    */
   protected static volatile CoreWnd _activeWnd = null;
   /**
    * The module initialized last; null again after its finalCleanup.
    */
   protected static BasicMod _instance = null;
   protected Core _core;
}
