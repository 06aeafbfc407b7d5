/*
 * Plugs the search UI into the host in two places: as a folder-browser tab and as a side-panel
 * button. The constructor loads the string bundle. initialize stores the core, loads three icons
 * and builds the tab's SearchPanel. addEvtHandlers subscribes to side-panel events, so each
 * created side panel gets its own mode 2 SearchPanel. initCompleted posts the event that registers
 * this object as a tab, whose getters return the icons and panel built in initialize.
 */
package nlk.searchView;

import core.base.Core;
import core.base.Module;
import core.exception.EvtHandlersFailedXcp;
import core.exception.ImageNotFoundXcp;
import core.exception.InvalidParameterXcp;
import core.util.I18N;
import core.util.ImageLoader;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

import nlk.cmapSidePanel.CMapSidePanel;
import nlk.event.cmapSidePanel.CMapSidePanelCreatedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelEvt;
import nlk.event.folderBrowser.AddFolderBrowserTabEvt;
import nlk.exception.DuplicateElementXcp;
import nlk.folderBrowser.FolderBrowserTab;

public 
class SearchViewMod implements Module,
                               FolderBrowserTab
{

  public 
  SearchViewMod() 
    { _i18N = new I18N("nlk.searchView.encodings.SearchView"); }

	public String getAuthorAddress()
	{ return "author@mail.example"; }

  public String getName()
    { return _i18N.getString("Module_Name"); }

  /**
   * The literal as shown is 10 characters, under 13, so it comes back unchanged. A longer string
   * loses its first 11 and last 2 characters.
   */
  public String getVersion()
    { String version = "$Revision$";
      if (version.length() >= 13)
        version = version.substring(11, version.length() - 2);
      return version; }

  public String getDescription()		 
		{ return _i18N.getString("Module_Description"); }

  public void initialize(Core c) throws Exception 
    {
      _core = c; 

      // icons
      try
      {
        _smallIcon = ImageLoader.getImageAsImageIcon(this, "smallSearchIcon.gif");
        _bigIcon = ImageLoader.getImageAsImageIcon(this, "bigSearchIcon.gif");
        _sidePanelIcon = ImageLoader.getImageAsImageIcon(this, "titleSearchIcon.gif");
      }
      catch (ImageNotFoundXcp imageNotFoundXcp) 
      { 
        // One missing image clears all three icons, so the tab and the side-panel button both get
        // null icons.
        _smallIcon = null;
        _bigIcon = null;
        _sidePanelIcon = null;
      }

      // the view panel
      _searchPanel = new SearchPanel(_i18N, null, _core, _thisMod); 
    }

  /**
   * The remaining lifecycle hooks do nothing.
   */
  public void registerDSTypes() throws Exception { }
  public void registerPopupTypes() throws Exception { }
  public void addDSInstances() throws Exception { }
  public void getFromCore() throws Exception { }
  public void addMenus() throws Exception { }

  public void addEvtHandlers() throws Exception
  {
    // The handler is named by string, so renaming HndlCMapSidePanelEvt breaks the registration. It
    // runs asynchronously, off the Swing thread.
    _core.registerForModuleEvt(this,
                               new CMapSidePanelEvt(),
                               this,
                               "HndlCMapSidePanelEvt", Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD);
  }

  /**
   * Ignores side-panel events other than creation, and creation events without a panel.
   */
  public void HndlCMapSidePanelEvt(CMapSidePanelEvt evt)
  {
    // is it the right type of evt?
    if (!(evt instanceof CMapSidePanelCreatedEvt))
      return;

    // get the side panel
    CMapSidePanelCreatedEvt spc = (CMapSidePanelCreatedEvt)evt;
    CMapSidePanel sp = spc.getCMapSidePanel();
    if (sp == null)
      return;

    // ok, now lets splice our button in to the panel and add our panel
    SearchPanel searchPanel = new SearchPanel(_i18N, null, _core, _thisMod, 2);
    try
    {
      sp.addSidePanelButton(_sidePanelIcon, _sidePanelIcon, _sidePanelIcon, 
                            _i18N.getString("SidePanelTitle"), "SEARCH_PANEL", 
										searchPanel, this, 2);
    } catch (DuplicateElementXcp e)
    {
      // A duplicate button is only printed; the side panel is left as it was.
      e.printStackTrace();
    }
  } 

  public void initCompleted()
  {
    // fire event to register self as a folder browser tab
    AddFolderBrowserTabEvt afbte = new AddFolderBrowserTabEvt(this, this, 5);
    try
    {
      // Posting failures are only printed, which leaves the module without its folder-browser tab.
      _core.postModuleEvt(afbte);
    }
    catch (EvtHandlersFailedXcp e)
    { e.printStackTrace(); }
    catch (InvalidParameterXcp e)
    { e.printStackTrace(); }
  }

  /**
   * Always allows termination.
   */
  public boolean okToTerminate()
    { return true; }

  public void preliminaryCleanup() throws Exception { }
  public void finalCleanup() { }


  // ---------------------------------------------------------
	
  public Icon getBigIcon()
  { return _bigIcon; }

  public Icon getSmallIcon()
  { return _smallIcon; }

  public String getIconLabel()
  { return _i18N.getString("ViewsWindowRolloverText"); }

  public String getTitle()
  { return null; }

  public Icon getTitleIcon()
  { return null; }

  public JComponent getTitlebarComponent()
  { return null; }

  public int getTitlebarComponentAnchor()
  { return 13; }

  /**
   * Returns the panel built in initialize; null before initialize runs.
   */
  public JComponent getDisplayComponent()
  { return _searchPanel; }

  /**
   * Only logs the change; the panel is not touched.
   */
  public void tabSelectionChanged(boolean bSelected)
  {
    String selected = bSelected ? "" : "Not"; 
    System.out.println("Tab Selection Changed and I am " + selected + " Selected");
  }

  // ---------------------------------------------------------
	
  // Instance vars:
  protected I18N          _i18N;
  protected Core          _core;
  /**
   * Same object as this, passed wherever a Module is expected.
   */
  protected Module        _thisMod = this;

  protected ImageIcon     _bigIcon = null;
  protected ImageIcon     _smallIcon = null;
  protected ImageIcon     _sidePanelIcon = null;

  protected SearchPanel   _searchPanel = null;

}
