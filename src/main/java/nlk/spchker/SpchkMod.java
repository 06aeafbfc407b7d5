package nlk.spchker;

import core.base.Core;
import core.base.CoreCnt;
import core.event.MenuItemChosenEvt;
import core.event.ModuleEvt;
import core.util.EventSynchronizer;
import core.util.SysUtils;

import java.awt.Point;
import java.io.File;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;

import nlk.base.GraphicalConceptMap;
import nlk.cmap.CMapWnd;
import nlk.event.cmap.CMapDSChangedEvt;
import nlk.event.spchk.SpchkReqEvt;
import nlk.util.CMapComponent;
import nlk.util.CMapSettings;
import nlk.util.IconMapper;
import nlk.util.i18nWrapper;

////////////////////////
/**
* The Bridge <-> Spell check Module.
*<P>
* This mediates between the spell checker and the application.
* It holds the Spchker, the dictionary loader and the dialogs
* used to talk to the user.
*/

public class SpchkMod extends CoreCnt  implements core.base.Module, SpchkerCaller {

    protected Core             _core;
    private   SpchkMod         _thisMod;
    private   String           _modName;
    private   String           _modInfo;
    private   String           _version;
    private   String           _description;
    private   String           _authorEmailAddress;
    protected CMapComponent    _CMComp;
    protected GraphicalConceptMap _GCMap;

    protected spchkerLoader   _DLoader;
    /**
     * These flags are written by the loader thread and read on the event thread without
     * synchronization.
     */
    private   boolean         _dictioLoaded = false;  // to avoid calls b4 Loaded
    private   boolean         _dictioLoadErr = false; // or load initialization
    private   boolean         _loadInitiated = false; // was not initiated.
    protected Spchker         _SPCHK;

    private int  _prefDlgX = 0;
    private int  _prefDlgY = 0;
    protected ImageIcon       _icon;
    protected JFrame          _frame = null;

    
    /**  Localized String Wrapper **/
    protected  static  i18nWrapper  _i18n = new i18nWrapper("nlk.spchker.encodings.SpchkMod");
    /**
     * Resolved once, when the class is loaded, in the locale in use at that time.
     */
    protected final static String TOOLS_TXT   = i18n("tools");
    protected final static String SPELLING_TXT  = i18n("spelling");
	protected final static String SPELLING_OPTS  = i18n("spell_options");

    /**
     * Sets the fixed module name, version and description strings, and picks the icon.
     */
    public SpchkMod () {
    _thisMod            = this ;
    _modInfo                     = "Spchk Module";
    _modName            = "SpchkMod: ";
    _version            = "$Revision$";        
    _description  = "Provides spell-checking functionality";
    _authorEmailAddress = "spchk-dev@mail.example";
    _icon                     = IconMapper.getCMapHeadIcon();
    }

    public void initialize(Core core) throws Exception {
    if (core == null ) {
            throw new NullPointerException("core");
    }
    _core  = core;
    }

    public String getName() {
    return  _modInfo;
    }

    public String getVersion() {
        return _version;
    }

    public String getDescription() {
    return  _modInfo;
    }

    public void registerDSTypes() throws Exception {
    // not needed in this Module
    }
    public void registerPopupTypes() throws Exception {
    // No Popups in this Module.
    }
    public void addMenus() throws Exception {
    // no top menus in this Module
    }
    public void addEvtHandlers() throws Exception {

    int execType=Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD ;
    _core.registerForModuleEvt(this, new SpchkReqEvt(), this, "SpchkReqEvtHandler", execType);
    }

    public void addDSInstances() throws Exception {
    // There are no Data Structures in this Module.
    }

    public void getFromCore() throws Exception {
    // Nothing to be got from the Core in this Module.
    }

    public void initCompleted() {
    // The dictionaries are preloaded in the background; the handlers below wait for the flags.
    _DLoader = new spchkerLoader("SpchkMod dictionary loader");
    _DLoader.start();
    }


    /**
    * This module can always be terminated.
    */
    public boolean okToTerminate() {
    return true;
    }

    /**
    * Nothing to clean up on pre termination status.
    */
    public void preliminaryCleanup() throws Exception {
    // This module do nothing when the program is being terminated.
    }

    /**
    * No  class-level resources were allocated, so nothing to dealloc.
    */
    public void finalCleanup() {  }

    public String getAuthorAddress() { 
        return _authorEmailAddress;
    }

    //////////////////////////////////////////////////////////////
    //                                                          //
    // Overiden methods for Menus and Popups of this Module     //
    //                                                          //
    //////////////////////////////////////////////////////////////

    public void OpMenuItemHandler(MenuItemChosenEvt e) {
		
		//catch a req for a the Spell check Options dialog 
		if (!_loadInitiated) {
               msg (i18n("cant_check"), "Dictionary load not initiated");
        return;
        }
	
		// Checks are ordered: a load not begun, then a failed load, then one still running.
		if (!_dictioLoaded) {
               if (_dictioLoadErr) {
                msg (i18n("err_load"), i18n("cant_check"));
                } else {
                msg (i18n("still_loading"),i18n("try_again"));
                }
        return;
        }
		
		// The menu container is assumed to be a CMapWnd. Any other container throws
		// ClassCastException.
		CMapWnd cw      = (CMapWnd)e.menuContainer;
		JFrame jf = cw.getDialogParentFrame () ;
		_frame   = jf;
	
		OptionsDialog opDialog = new OptionsDialog(jf,_SPCHK);
		SysUtils.centerDialog(opDialog);
        System.out.println(_modName + "Opening SPCHKER Options dialog");
        opDialog.setVisible(true);
        System.out.println(_modName + "Returned from SPCHKER Options dialog");
    }

	
    public void MenuItemHandler(MenuItemChosenEvt e) {

        // initCompleted() starts the loader thread, which sets _loadInitiated; until the load ends
        // the checks below report "still loading".
        if (!_loadInitiated) { // this should never be called if initCompleted and
        initCompleted();   // loadInitiated worked!
        }

        // abort if there was a load error or if not finished yet
        if (_dictioLoadErr) {
            msg (i18n("err_load"), i18n("cant_check"));
        return;
        }
        if (!_dictioLoaded) {
            msg (i18n("still_loading"),i18n("try_again"));
        return;
        }

        CMapWnd cw      = (CMapWnd)e.menuContainer;
JFrame pf = cw.getDialogParentFrame () ;
        _frame   = pf;
        _CMComp = cw.getCMapComponentInFocus ();
        _GCMap  = _CMComp.getGraphicalConceptMapRef ();
    
    Point p = cw.getLocation();
        // Offsets the preferred dialog position 30 px right and down from the map window.
        _prefDlgX = p.x +30;
        _prefDlgY = p.y +30;

    Vector v = new Vector ();
    v.addElement (new SpchkableCMapWrapper (_CMComp, this));

    try {
            System.out.println(_modName + "invoking Spell checker");
        _SPCHK.check (v);
        // A change event goes out only when the check changed at least one word, so listeners are
        // not refreshed for nothing.
        if (_SPCHK.numChanges () > 0 ) {
        CMapDSChangedEvt cmapchev  = new CMapDSChangedEvt(_thisMod);
                cmapchev._cmapComp = _CMComp;
        try {
        _core.postModuleEvt (cmapchev);
        }
        catch (Exception xcp) { xcp.printStackTrace(); }
    }
    }
    catch (Exception xcp) { SpchkerXcp  (xcp); }
    }

    public void SpchkReqEvtHandler(SpchkReqEvt e ) {
    if (!_loadInitiated) { // this should never be called if initCompleted and
        initCompleted ();    // loadInitiated worked!
    }

    // abort if there was a load error or if not finished yet
    if (_dictioLoadErr) {
        msg (i18n("err_load"), i18n("cant_check"));
        return;
    }
    if (!_dictioLoaded) {
        msg (i18n("still_loading"), i18n("try_again"));
        return;
    }

    _frame  = e._cWnd.getDialogParentFrame ();

    Vector v = new Vector (1);
    v.addElement (e._spchkable);

    try {
        System.out.println(_modName + "invoking Spell checker");
        _SPCHK.check (v);
    }
    catch (Exception xcp) { SpchkerXcp (xcp); }
    }

    public void SpchkerXcp (Exception xcp) {
        System.out.println(_modName + "Exception running Spellchecker:");
        xcp.printStackTrace();
        msg (i18n("xcp_msg") + ":" , xcp.toString ());
        // Hides the dialog and clears _checking so a later check can start after the failure.
        _SPCHK._dialog.setVisible (false);
        _SPCHK._checking = false;
    }


    public void  SpchkerDone () {
    if (_SPCHK.numChanges()>0) {
                    System.out.println(_modName + "Spell check finished, " +
                       _SPCHK.numChanges () + " change(s) made.");
             } else {
                    System.out.println(_modName + "Spell check finished, no changes made.");
             }
    }

    public void SpchkerCannotRun(String msg) {
    System.out.println (msg);
    msg (msg);
    }

    public void centerSpchkDialog (JDialog spchkdlg) {
        SysUtils.centerDialog(spchkdlg, getParentFrame());
    }

    /** Post Loading:
        This is invoked when  The Spchker is Loaded. at this point
        we can center and position it.
    */
    public void SpchkerDLoaded () {
        SysUtils.centerDialog (_SPCHK._loaderDlg);
    }

///////////////////////////////////////////////////
//                                               //
// the Thread used to preload the spell checker  //
// Dicts.                                        //
//                                               //
///////////////////////////////////////////////////

private class spchkerLoader extends Thread {

public spchkerLoader(String name){
    super(name);
    }

public void run(){
    // Set before loading so the handlers can tell a load in progress from one never started.
    _loadInitiated  = true;
    _dictioLoadErr  = false;
    _dictioLoaded   = false;
    String sep = File.separator;
        try {
                CMapSettings cs = (CMapSettings) _core.getAppSettings ();
      // Three locations are tried in turn: the build directory, the Mac bundle resources, then the
      // source tree. The first Spchker built without an exception is kept.
      try { // Build Version
                String userDictioPath    = cs.getWorkingDirectory()+sep;
                String mainDictioPath    = ".."+sep+"dict" + sep;
                _SPCHK   = new Spchker (mainDictioPath,
                                  userDictioPath, _thisMod );
                System.out.println(_modName + "Dictionaries FOUND in Build location.");

            } catch (Exception   NoBuildVersXcp) {
                System.out.println(_modName + "Dictionaries not in Build location:\n" + NoBuildVersXcp);
                try { // for MAC's
                String mainDictioPath    = "Contents"+sep+"Resources"+sep+"dict" + sep;
                String userDictioPath      = cs.getWorkingDirectory()+sep;
                _SPCHK   = new Spchker (mainDictioPath,
                                      userDictioPath, _thisMod );
                System.out.println(_modName + "Dictionaries FOUND in Mac Bundle location.");
            } catch (Exception   NoMacBundleXcp) {
                System.out.println(_modName + "Dictionaries not in Mac Bundle location:\n" + NoMacBundleXcp);
          // source tree location
          String path = SysUtils.locatePackagedFile("nlk" + sep + "spchker"+ sep + "dict").getPath() + sep;
          // In the source-tree location, the main and user dictionaries share one directory.
          _SPCHK   = new Spchker (path,
                                  path , _thisMod );
          System.out.println(_modName + "Dictionaries FOUND in cvs location.");
            }
            }

            System.out.println(_modName + "Spchker Object created in " + _SPCHK.dictioLoadTime() + " msecs");
            // Set only after _SPCHK is assigned, so a handler that sees the flag finds the checker
            // ready.
            _dictioLoaded = true;
            SpchkerDLoaded ();

        } catch (Exception NoDictioFoundXcp){
            _dictioLoadErr = true;
            msg (i18n("err_crea"));
            System.out.println(_modName + "Coudn't find dictionary files:\n" + NoDictioFoundXcp);
    NoDictioFoundXcp.printStackTrace();
            }
    }
}

///////////////////////
//                   //
// Getters           //
//                   //
///////////////////////

public int  getPrefDlgX () {
     return _prefDlgX;
    }
    public int  getPrefDlgY () {
        return _prefDlgY;
    }
    public  JFrame getParentFrame () {
        return  _frame;
    }

    ////////////////////////////////////
    //                                //
    // private or uneeded             //
    //                                //
    ////////////////////////////////////


    /**
    * Posts evt through an EventSynchronizer and waits for one reply
    * of the kind of replyEvt.
    */
    protected EventSynchronizer synchronize(ModuleEvt evt, ModuleEvt replyEvt)
                                    throws Exception {
    // use the EventSynchronizer to send the event synchronously:
    EventSynchronizer es = new EventSynchronizer(_core, _thisMod);
    es.reset();
    es.addEventToPost(evt);
    es.addExpectedReplyEvent(replyEvt);
    es.setNrExpectedReplies(1);
    // -1 means wait with no time limit for the single expected reply.
    es.setTimeout(-1);       // no timeout
    es.go(0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
    return es;
    }

    /** quick and easy pop up message **/
    private void msg (String msg) {
        MsgDialog md = new MsgDialog (_frame,i18n("msg_dlg_title"),msg,true) ;
        md.setVisible(true);
    }
    /** quick and easy pop up message **/
    private void msg (String msg1,String msg2) {
        MsgDialog md = new MsgDialog (_frame,i18n("msg_dlg_title"),msg1,msg2,true) ;
        md.setVisible(true);
    }
    
    protected  static String i18n(String s) {
      return _i18n.getstr(s);
    }

}
