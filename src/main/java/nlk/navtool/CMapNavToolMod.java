package nlk.navtool;

import core.base.Core;
import core.base.CoreCnt;
import core.base.MenuItemParams;
import core.base.MenuParams;
import core.event.MenuItemChosenEvt;
import core.event.WndActivatedEvt;
import core.event.WndClosedEvt;
import core.event.WndOpenedEvt;
import core.util.ScreenInfo;
import core.util.SysUtils;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.GraphicalConceptMap;
import nlk.cmap.CMapWnd;
import nlk.event.cmap.CMapDSChangedEvt;
import nlk.event.cmap.CMapEntityLocationModifiedEvt;
import nlk.event.cmap.CMapVectorEvtInterface;
import nlk.util.CMapComponent;
import nlk.util.CMapComponentWndInterface;
import nlk.util.i18nWrapper;

/**
 * <p>Title: CMapNavToolMod.java </p>
 * <p>Description: Module that controls the 'Navigation Tool' utility. </p>
 * @version $Revision$
 */

public class CMapNavToolMod extends CoreCnt implements core.base.Module {
	/**
	 * Module that opens one floating navigation window per CMapWnd and keeps it in step with that
	 * map's data changes.
	 */
	private Core          _core;
  private CMapNavToolMod _thisModule;
  private String        _moduleName;
  private String        _moduleInfo;
  private String        _version;
  private String        _description;
  private String        _authorEmailAddress;
  /**
   * Maps CMapWnd to the pair of its NavToolWnd and the CMapComponent that was in focus when the
   * tool opened.
   */
  private Hashtable     _CMapWindowsHT;
  /**
   * Reverse lookup from NavToolWnd to its CMapWnd, used when the tool window itself is closed.
   */
  private Hashtable     _NavTWindowsHT;
  /**
   * Maps CMapComponent to CMapWnd so data-change events, which carry only the component, can find
   * the tool window.
   */
  private Hashtable     _CMComponentHT;
  /**
   * Most recent location-change event, used to drop all but the last of a rapid burst of moves.
   */
  private volatile CMapDSChangedEvt _lastLocChangeEvt = null;

  protected static i18nWrapper _i18n = new i18nWrapper("nlk.navtool.encodings.CMapNavToolMod");
  protected static String intl(String key) { return _i18n.getstr(key); }


  public static final String WINDOW_MITEM_TXT = intl("Window");
	public static final String SHOW_NAVTOOL_TXT = intl("Show_Navigation_Tool");


	public CMapNavToolMod() {
    _thisModule = this;
    _moduleInfo = "Navigation Tool Module";
    _moduleName = "NavTool: ";
    _version    = "$Revision$";
    _description = "Floating window with navigation tool for CMaps";
    _authorEmailAddress = "dev-list@mail.example";
  }

  /**
   * The three tables are created here, so no handler may run before initialize.
   */
  public void initialize(Core core) throws Exception {
    if (core == null)
      throw new NullPointerException("core");
    _core = core;
    _CMapWindowsHT = new Hashtable();
    _NavTWindowsHT = new Hashtable();
    _CMComponentHT = new Hashtable();
  }

	public String getName() {
		return _moduleInfo;
	}      // get module name
	public String getVersion() {
    return _version;
  }
  public String getDescription() {
    return _moduleInfo;
	}
	public void getFromCore() throws Exception {}  // get what we need from core

  public void registerDSTypes() throws Exception {}
  public void registerPopupTypes() throws Exception {}

  public void addMenus() throws Exception {
    try {
      // add a 'Window' menu item to all CMapWnds, with a 'Show Nav Tool' submenu item
      MenuParams mp = new MenuParams(WINDOW_MITEM_TXT,
                                     2000,
                                     KeyEvent.VK_T);
      // Adding the same menu twice throws; the catch lets a second copy of this module still add
      // its item.
      _core.addWndMenu(_thisModule, "CMapWnd", "Window", mp);

    } catch (Exception xcp) {
      // exception has probably to do with calling addWndMenu twice
      // with the same containerType and menu name, usually caused
      // by adding this module twice
      msg("'Window' menu already added to CMapWnd's");
    }

    // add menu item to 'Window' menu
    MenuItemParams mip = new MenuItemParams(SHOW_NAVTOOL_TXT,
                                            3000,
                                            KeyEvent.VK_N);
    _core.addWndMenuItem(_thisModule, "CMapWnd", "Window/" + SHOW_NAVTOOL_TXT, mip);
	}

  public void addEvtHandlers() throws Exception {
    int execType = Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD;

    // for Window/Show Navigation Tool menu item
    _core.registerForWndMenuItemEvt(this, "CMapWnd", "Window/" + SHOW_NAVTOOL_TXT,
                                    new MenuItemChosenEvt(), this,
                                    "MenuItemChosenEvtHandler", execType);
    _core.registerForWndEvt(_thisModule, "CMapWnd", new WndOpenedEvt(),
                            _thisModule, "WndOpenedEvtHandler", execType);
    _core.registerForWndEvt(_thisModule, "CMapWnd", new WndActivatedEvt(),
                            _thisModule, "WndActivatedEvtHandler", execType);
    _core.registerForWndEvt(_thisModule, "CMapWnd", new WndClosedEvt(),
                            _thisModule, "WndClosedEvtHandler", execType);

    // When a CMap's data changes the NavToolWnd is updated here
    _core.registerForModuleEvt(_thisModule, new CMapDSChangedEvt(),
                               _thisModule, "CMapDSChangedEvtHandler",
                               Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD);
	}

	public void addDSInstances() throws Exception {}  // add data source instances to core

	public void initCompleted() {} // called when Core's initialization is done

	public boolean okToTerminate() {
    // add here code to determine if module can be terminated or not
    // return false if module is waiting on some critical action to complete

    return true;      	// return true if it is ok to terminate
	}
	public void preliminaryCleanup() throws Exception {}	// called b4 finalCleanup
  public void finalCleanup() {}          // called b4 application exits

  public String getAuthorAddress() { return _authorEmailAddress; }

  // ===== menu handling functions =====

	public void MenuItemChosenEvtHandler(MenuItemChosenEvt e) {
    // called when Show Navigation Tool menu item is chosen
    System.out.println("Nav Tool Menu Item selected");
    // Menus from other container types are ignored.
    if (!(e.menuContainer instanceof CMapComponentWndInterface))
      return;

    CMapComponentWndInterface cwi = (CMapComponentWndInterface)e.menuContainer;
    CMapComponent cmc = cwi.getCMapComponentInFocus();
    CMapWnd cw = (CMapWnd)cmc.getContainingCoreWnd();
    pair vpair = (pair)_CMapWindowsHT.get(cw);
    // Only one tool window per map: a repeat request just brings the existing one forward.
    if (vpair != null) { // already processed CMap show'ing
      NavToolWnd ntw = vpair.ntw;
      ntw.toFront();
      return;
    }

    newNavToolWnd(cw);
  }

  public void WndOpenedEvtHandler(WndOpenedEvt e) {
    try {
      CMapWnd cmapw = (CMapWnd) e._coreWnd;
      GraphicalConceptMap gcmap = cmapw.getCMapComponentInFocus().getGraphicalConceptMapRef();
      // A SAVED_ONCE value of 0 marks a map never saved, and no tool is opened for it; a missing
      // value does not stop the check.
      Integer INewMap = (Integer) gcmap.getConceptMapRef().getResourceInfoRef().getTrans("SAVED_ONCE");
      if (INewMap != null && INewMap.intValue() == 0)
        return;
      // open the tool only when the map is larger than the usable screen area
      Point pt = cmapw.getLocation();
      ScreenInfo si = SysUtils.getScreenContaining(pt);
      // Opens only when the usable screen area is no more than 85% of the canvas in either
      // direction, e.g. a 1000-wide screen against a canvas 1200 wide (1000 <= 1020). Linux
      // never gets the automatic tool.
      if ((si.rUsableBnds.width <= gcmap.getCanvasWidth() * 0.85 ||
           si.rUsableBnds.height <= gcmap.getCanvasHeight() * 0.85) &&
           SysUtils.currentOS() != SysUtils.LIN_OS) {
        newNavToolWnd(cmapw);
      }
    } catch (Exception xcp) {
    }
  }

  /**
   * All three tables must be filled together; the close handlers remove from all three.
   */
  private void newNavToolWnd(CMapWnd cmapw) {
    NavToolWnd ntw = new NavToolWnd(_thisModule, cmapw);
    ntw.setSize(140, 140);
    CMapComponent cmc = cmapw.getCMapComponentInFocus();
    _CMapWindowsHT.put(cmapw, new pair(ntw, cmc));
    _NavTWindowsHT.put(ntw, cmapw);
    _CMComponentHT.put(cmc, cmapw);
    SysUtils.centerDialog(ntw);
    ntw.setVisible(true);
  }

  public void WndActivatedEvtHandler(WndActivatedEvt e) {
    pair p = (pair)_CMapWindowsHT.get((CMapWnd)e._coreWnd);
    if (p != null && p.ntw != null) {
    }
  }

  /**
   * Closing the map hides the tool and forgets it in all three tables; a map with no tool is
   * ignored.
   */
  public void WndClosedEvtHandler(WndClosedEvt e) {
    CMapWnd cw = (CMapWnd)e._coreWnd;
    pair p = (pair)_CMapWindowsHT.get(cw);
    if (p != null) {
      p.ntw.setVisible(false);
      _NavTWindowsHT.remove(p.ntw);
      _CMComponentHT.remove(p.cmc);
      _CMapWindowsHT.remove(cw);
    }
  }

  /**
   * Handler for when a close event occurs for a NavToolWnd.
   */
  public void NavToolWndClosedEvtHandler(NavToolWnd ntw) {
    // Removes by the component in focus now, which may differ from the one stored in the pair if
    // focus has moved.
    CMapWnd cw = (CMapWnd)_NavTWindowsHT.get(ntw);
    _NavTWindowsHT.remove(ntw);
    _CMapWindowsHT.remove(cw);
    _CMComponentHT.remove(cw.getCMapComponentInFocus());
    ntw.setVisible(false);
    ntw.dispose();
  }

  /**
   * Handler for when a DS change occurs for a CMap.
   */
  public void CMapDSChangedEvtHandler(CMapDSChangedEvt e) {
    CMapComponent cmc = e._cmapComp;
    CMapWnd cw = (CMapWnd)_CMComponentHT.get(cmc);
    if (cw == null)
      return;

    // Every location event waits 250 ms and then runs only if no newer location event has arrived
    // in the meantime, so a drag repaints once rather than per step.
    if (e instanceof CMapEntityLocationModifiedEvt) {
      _lastLocChangeEvt = e;
      try {
        Thread.sleep(250);
      } catch (InterruptedException e1) {
      }
      if (e != _lastLocChangeEvt) {
        return;
      }
    }
    try {
      pair p = (pair)_CMapWindowsHT.get(cw);
      if (p != null && p.ntw != null) {
        Vector vGes = new Vector(1);
        // Vector events redraw the whole concept map; others pass only the changed element.
        if (e instanceof CMapVectorEvtInterface)
          vGes.add(cmc.getGraphicalConceptMapRef());
        else
          vGes.add(e._ge);
        if (vGes != null) {
          p.ntw.updateMap(vGes);
          p.ntw.repaint();
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  protected static void msg(String m) {
  }


  /**
   * Links a tool window to the component it was opened for.
   */
  private class pair {
    NavToolWnd   ntw;
    CMapComponent cmc;

    public pair(NavToolWnd n, CMapComponent c) { ntw = n; cmc = c; }
  }
}
