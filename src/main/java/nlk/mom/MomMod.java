/*
 * Plugs the map-of-maps feature into Core as a module. The constructor records the instance for
 * getMomMod, and initialize stores the Core and creates the MomSessionManager. addEvtHandlers
 * registers menu items, popup items, and window and module events with Core, naming each handler
 * method by string. Every handler is synchronized on the module and forwards to the session, so
 * addEvtHandlers and the handlers depend on initialize having run first.
 */
package nlk.mom;

import core.base.Core;
import core.base.CoreCnt;
import core.base.MenuItemParams;
import core.base.MenuSeparatorParams;
import core.event.MenuItemChosenEvt;
import core.event.PopupOpeningEvt;
import core.event.WndClosedEvt;
import core.event.WndOpenedEvt;
import core.util.SysUtils;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import nlk.base.ObjectId;
import nlk.cmap.CMapWnd;
import nlk.event.folderBrowser.ViewNodeDeselectedEvt;
import nlk.event.folderBrowser.ViewNodeSelectedEvt;
import nlk.util.CMapSettings;
import nlk.util.i18nWrapper;





public class MomMod extends CoreCnt implements core.base.Module {

  /**
   * Must stay declared before the constants below. MPOPUPTXT loads Mom, whose initializers call
   * back into i18n(), which needs this field already set.
   */
  private static i18nWrapper _i18n = new i18nWrapper("nlk.mom.encodings.MomMod");

  /**
   * Menu paths in addEvtHandlers are built from a literal "File/", not from these constants.
   */
  public static final String FILEMITEM      = "File";
  public static final String FILEMITEM_MENU =  _i18n.getstr("fb_file_mitem");
  public static final String FBMTXT         =  _i18n.getstr("fb_mom_mitem");
  public static final String MPOPUPTXT      = Mom.MOM_TXT + "...";
  public static final String CWMTXT         =  _i18n.getstr("cmapwnd_mom_mitem");
  public static final String CWEDITMITEM    =  "File";
  public static final String CWEDITMITEM_MENU =  _i18n.getstr("cmapwnd_edit_mitem");

  private Core _core = null;

  /**
   * Returned by getMomMod and null until a MomMod is constructed.
   */
  private static MomMod _thisModule = null;

  protected MomSessionManager _session = null;

  protected String _myViewRootNode = "My Cmaps";



  private String _moduleName;
  
  private String _moduleInfo;
  
  private String _version;
  
  private String _description;
  
  private String _authorEmailAddress;

  public MomMod() {

    this._thisModule = this;

    
    _moduleInfo = _i18n.getstr("module_info");
    
    _moduleName = this.getName();
    
    _description = this.getDescription();

    _version = "$Revision$";

    _authorEmailAddress = "dev-list@project.example";
    
    _thisModule = this;
  }

  public static MomMod getMomMod() {
    return _thisModule;
  }


  public void initialize(Core core) throws Exception {

    if (core == null) throw new NullPointerException("core");

    _core = core;

    // Every event handler dereferences _session, so it must be created here before events arrive.
    _session = new MomSessionManager(_core, this);
  }

  public String getName() {
    return _i18n.getstr("module_name");
  }

  public String getVersion() {
    return _version;
  }

  public String getDescription() {
    return _i18n.getstr("module_desc");
  }

  public void registerDSTypes() throws Exception {

  }

  protected static String i18n(String x){
    return _i18n.getstr(x);
  }

  public void registerPopupTypes() throws Exception {


  }

  public void addMenus() throws Exception {



  }

  public void addEvtHandlers() throws Exception {


    // Bitwise OR combines both flags: the handlers run synchronously and off the Swing thread.
    int execType = Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD;



    // All three items share M plus the modifier from SysUtils.metaMask() as their accelerator.
    KeyStroke shortcut = KeyStroke.getKeyStroke(KeyEvent.VK_M,SysUtils.metaMask());

    // These are defaults, used when a localized position string is missing or fails to parse.
    int cwmenupos = 21000;
    int fbmenupos = 3500;
    int fbpopupmpos = 1500;
    int fbpopupspos = 2000;

    // Menu positions may be overridden by the localized resources
    try { fbmenupos = Integer.parseInt(_i18n.getstr("fb_mitem_pos")); } catch(Exception x) {}
    try { cwmenupos = Integer.parseInt(_i18n.getstr("cw_mitem_pos")); } catch(Exception x) {}
    // Both popup positions share one try. If "fb_popup_mpos" parses but "fb_popup_spos" fails, the
    // first keeps its parsed value and the second keeps 2000.
    try { fbpopupmpos = Integer.parseInt(_i18n.getstr("fb_popup_mpos")); 
          fbpopupspos = Integer.parseInt(_i18n.getstr("fb_popup_spos")); } catch(Exception x) {}

    MenuItemParams fbmip  = new MenuItemParams (FILEMITEM_MENU, fbmenupos, KeyEvent.VK_M, shortcut);
    MenuItemParams fbpmip = new MenuItemParams (FBMTXT, fbpopupmpos, KeyEvent.VK_M, shortcut);
    MenuItemParams cwmip  = new MenuItemParams (CWMTXT, cwmenupos, KeyEvent.VK_M, shortcut);
  
    MenuItemChosenEvt mice = new MenuItemChosenEvt();


    // Handlers are named as strings, so each string must stay in step with the matching method
    // name below.
    _core.registerForWndEvt(this, "CMapWnd", new WndOpenedEvt(), this, "CMapWndOpenedEvtHandler", execType);

    _core.registerForWndEvt(this, "CMapWnd", new WndClosedEvt(), this, "CMapWndClosedEvtHandler", execType);

    _core.registerForModuleEvt(this, new ViewNodeSelectedEvt(), this, "ViewNodeSelectedEvtHandler", execType);

    _core.registerForModuleEvt(this, new ViewNodeDeselectedEvt(), this, "ViewNodeDeselectedEvtHandler", execType);

    _core.addWndMenuItem (this, "FolderBrowserWnd", "File/"+FBMTXT, fbmip);

    _core.registerForWndMenuItemEvt (this, "FolderBrowserWnd", "File/"+FBMTXT, mice, this, "FBWndMomMenuItemEvtHandler", execType);

    _core.registerForWndMenuItemEnableVoting (this, "FolderBrowserWnd", "File/"+FBMTXT, false);
      
    _core.addPopupMenuItem(this, "FolderBrowserWndPopup", MPOPUPTXT, fbpmip);
    // The separator is placed at fbpopupspos, apart from the popup item at fbpopupmpos.
    _core.addPopupMenuItem(this, "FolderBrowserWndPopup", "Mom separator", new MenuSeparatorParams(fbpopupspos) );
    _core.registerForPopupMenuItemEvt(this, "FolderBrowserWndPopup", MPOPUPTXT, mice, this, "FBWndPopupMomMenuItemEvtHandler", execType);

    _core.registerForPopupMenuItemEnableVoting(this, "FolderBrowserWndPopup", MPOPUPTXT, true);

    _core.registerForPopupEvt(this,
                              "FolderBrowserWndPopup",
                              new PopupOpeningEvt(),
                              this,
                              "handlePopupOpenEvt", execType);

    _core.addWndMenuItem(this, "CMapWnd", "File/"+CWMTXT, cwmip);

    _core.registerForWndMenuItemEvt(this, "CMapWnd", "File/"+CWMTXT, new MenuItemChosenEvt(), this, "CMapWndMomMenuItemEvtHandler", execType);

  }

  public void addDSInstances() throws Exception {
  }

  public void getFromCore() throws Exception {

    String workingDir = ((CMapSettings)_core.getAppSettings()).getWorkingDirectory();
    msg("Working directory reported by Core: "+workingDir);

  }

  public void initCompleted() {}

  public boolean okToTerminate() {
    return true;
  }

  public void preliminaryCleanup() throws Exception {}

  public void finalCleanup() {}

  public String getAuthorAddress() {
    return _authorEmailAddress;
  }


  /**
   * Synchronizing on the module means no two handlers run at the same time.
   */
  public synchronized void CMapWndOpenedEvtHandler(WndOpenedEvt e) {
    _session.CMapWindowOpened(e);
  }

  public synchronized void CMapWndClosedEvtHandler(WndClosedEvt e) {
    _session.CMapWindowClosed(e);
  }

  public synchronized void ViewNodeSelectedEvtHandler(ViewNodeSelectedEvt sevt) {
    _session.update(sevt);
  }

  public synchronized void ViewNodeDeselectedEvtHandler(ViewNodeDeselectedEvt devt) {
    _session.update(devt);
  }

  public synchronized void handlePopupOpenEvt(PopupOpeningEvt poe) {
    _session.update(poe);
  }


  public synchronized void FBWndMomMenuItemEvtHandler(MenuItemChosenEvt michevt) {
    _session.FBWndMomMenuItemHandler(michevt);
  }

  public synchronized void CMapWndMomMenuItemEvtHandler(MenuItemChosenEvt michevt) {
    _session.CMapWndMomMenuItemHandler(michevt);
  }

  /**
   * The popup item and the File menu item both end up in the same session handler.
   */
  public synchronized void FBWndPopupMomMenuItemEvtHandler(MenuItemChosenEvt michevt) {
    _session.FBWndMomMenuItemHandler(michevt);
  }



  protected static void msg(String m) {
  }


  /**
   * Creates a map of maps for the given folder through the session, bypassing the menu handlers.
   */
  public void createMom(ObjectId folderId, CMapWnd wnd) {
    _session.createMomForFolder(folderId, wnd);
  }



}
