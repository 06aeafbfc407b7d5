package nlk.soup.editor;

import core.base.Core;
import core.base.CorePopup;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.event.MenuItemChosenEvt;
import core.event.PopupOpeningEvt;
import core.exception.EvtHandlersFailedXcp;
import core.exception.InvalidWndTypeXcp;
import core.exception.NoReplyEvtXcp;
import core.exception.WndCreationXcp;
import core.util.CoreOptionPane;
import core.util.CoreProgressDialog;
import core.util.EventSynchronizer;
import core.util.I18N;
import core.util.ProgressReporter;

import edu.cyverix.exception.GenericXcp;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

import nlk.base.ExtVector;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.Resource;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.base.Soup;
import nlk.event.folderBrowser.GetSelectedViewNodeEvt;
import nlk.event.folderBrowser.GetSelectedViewNodeRepEvt;
import nlk.event.folderBrowser.ViewNodeDeselectedEvt;
import nlk.event.folderBrowser.ViewNodeSelectedEvt;
import nlk.event.resourceManager.SaveResourceEvt;
import nlk.event.resourceManager.SaveResourceRepEvt;
import nlk.event.resourceViewerFactory.RegisterResourceViewerEvt;
import nlk.event.serviceRequest.ServiceRequestEvt;
import nlk.event.soup.SoupCreatedEvt;
import nlk.event.soup.SoupServiceEvt;
import nlk.event.soup.SoupServiceRepEvt;
import nlk.exception.InvalidParameterXcp;
import nlk.exception.resio.ResioXcp;
import nlk.exception.soup.SoupXcp;
import nlk.resourceViewers.ResourceViewer;
import nlk.resourceViewers.ResourceWnd;
import nlk.soup.common.SoupDTInfo;
import nlk.soup.common.SoupLocationInfo;
import nlk.soup.common.SoupModification;
import nlk.soup.common.SoupModificationConfirmation;
import nlk.soup.common.SoupUser;
import nlk.soup.editor.gui.SoupPropertiesPanel;
import nlk.soup.editor.gui.SoupPropertiesPanelHandler;
import nlk.soup.editor.gui.SoupPropertiesWnd;
import nlk.soup.utils.ExceptionsDialog;
import nlk.soup.utils.SoupUtils;
import nlk.util.CMapSettings;

/**
 * SoupEditorMod
 *
 * <br>SUMMARY:<br>
 *
 * This module implements the Soup Editor. It handles creating new Soups,
 * editing existing ones and resources shared among Soup operations.
 *
 */
public class SoupEditorMod implements core.base.Module, ResourceViewer, SoupPropertiesPanelHandler
{
  /** Handle to the application. */
  private Core _core;

  /** Object handling all the strings displayed to the user. */
  private I18N _i18n;

  /** Cmap settings which are retrieved in initCompleted. */
  private CMapSettings _cmapSettings;

  /** Specifies whether the File|NewSoup in the FolderBrowser should be enabled or not,
      based on what is selected in the FolderBrowser. */
  private boolean _soupFBMenuItemEnabled;

  /** Defines the MIME Type used for a Soup resource. */
  public static final String SOUP_MIME_TYPE_STR = "x-soup/x-storable";
  /** Name of the FolderBrowser Wnd. Used to register for events. */
  private static final String FOLDER_BROWSER_WND = "FolderBrowserWnd";
  /** Name of the FolderBrowser Wnd's popup menu. Used to register for events. */
  private static final String FOLDER_BROWSER_POPUP_WND = "FolderBrowserWndPopup";
  /** Name of the FolderBrowserWnd menu item. Used to register for events. */
  private static final String SOUP_FB_MENU_ITEM = "File/NewSoup";
  /** Name of the FolderBrowserWnd popup menu item. Used to register for events. */
  private static final String SOUP_FB_POPUP_MENU_ITEM = "New/NewSoup";

  private static final int SOUP_FB_MENU_VAL = 1500;
  /**
   * The popup item uses the same value as the menu item, so both map to the same action.
   */
  private static final int SOUP_FB_POPUP_MENU_VAL = SOUP_FB_MENU_VAL;

  /** Timer period used when getting the soup modification history. */
  public static final int GET_SOUP_MODIFICATION_HISTORY_TIMER_PERIOD = 30000;


  /**
   * Initializes this module with a handle to the application core object
   * and resource strings.
   * <br>
   * NOTE: initialize is called before any of the registration methods
   * (e.g., addMenus and addEvtHandlers)
   *
   * @param c Handle to the application.
   * @throws NullPointerException If c is null.
   */
  public void initialize(Core c) throws Exception
  {
    if (c == null)
      throw new NullPointerException("c");

    _core = c;
    _i18n = new I18N("nlk.soup.editor.encodings.SoupEditorMod");
  }

  /**
   * Registers the DS types used by this module.
   *
   * @throws Exception
   */
  public void registerDSTypes() throws Exception
  {
    // There are no DSbuffers used in this module.
  }

  /**
   * Registers the the types of popup menus that are used by this module.
   *
   * @throws Exception
   */
  public void registerPopupTypes() throws Exception
  {
    // There are no popup menus defined in this module.
  }

  /**
   * Adds the menu items that are uniquely defined and added by this module.
   *
   * @throws Exception
   */
  public void addMenus() throws Exception
  {
    // Add the File|NewSoup menu item to the folder browser.
    MenuItemParams mip = new MenuItemParams(_i18n.getString("soupFBMenuItem") + "...", SOUP_FB_MENU_VAL);
    _core.addWndMenuItem(this, FOLDER_BROWSER_WND, SOUP_FB_MENU_ITEM, mip);

    // Add the New>>NewSoup menu item to the folder browser popup menu.
    mip = new MenuItemParams(_i18n.getString("soupFBPopupMenuItem") + "...", SOUP_FB_POPUP_MENU_VAL);
    _core.addPopupMenuItem(this,
                           FOLDER_BROWSER_POPUP_WND,
                           SOUP_FB_POPUP_MENU_ITEM,
                           mip);
  }

  /**
   * Register for the events handled by this module.
   *
   * @throws Exception
   */
  public void addEvtHandlers() throws Exception
  {
    // Instantiate an event to pass in for the registration of menu items and wnd types.
    MenuItemChosenEvt mice = new MenuItemChosenEvt();
    // The same execution type, 17, is used for every registration here and for every
    // EventSynchronizer.go call in this module.
    int execType = 17;

    // Register to receive ViewNodeSelectedEvt's. This event is posted
    // by the FolderBrowser whenever the selection in a FolderBrowser wnd
    // changes. This event is used to determine whether the FolderBrowser's
    // File|NewSoup menu item should be enabled or disabled.
    _core.registerForModuleEvt(this,
                               new ViewNodeSelectedEvt(),
                               this,
                               "handleViewNodeSelectedEvt",
                               execType);

    // Register to receive ViewNodeDeselectedEvt's. This event is posted
    // by the FolderBrowser whenever the selection in a FolderBrowser wnd
    // changes. This event is used to determine whether the FolderBrowser's
    // File|NewSoup menu item should be enabled or disabled.
    _core.registerForModuleEvt(this,
                               new ViewNodeDeselectedEvt(),
                               this,
                               "handleViewNodeDeselectedEvt",
                               execType);

    // Register to receive MenuItemChosenEvt's when the File|NewSoup menu item in any folder browser
    // instance is selected.
    _core.registerForWndMenuItemEvt(this,
                                    FOLDER_BROWSER_WND,
                                    SOUP_FB_MENU_ITEM,
                                    mice,
                                    this,
                                    "handleNewSoupMenuItemEvt",
                                    execType);

    // Register to receive MenuItemChosenEvt's when the folder browser's
    // New>>NewSoup menu item is selected
    _core.registerForPopupMenuItemEvt(this,
                                      FOLDER_BROWSER_POPUP_WND,
                                      SOUP_FB_POPUP_MENU_ITEM,
                                      mice,
                                      this,
                                      "handleNewSoupMenuItemEvt",
                                      execType);

    // This module needs to be able to enable/disable the File|NewSoup menu item.
    _core.registerForWndMenuItemEnableVoting(this, FOLDER_BROWSER_WND, SOUP_FB_MENU_ITEM, false);

    // This module needs to be able to enable/disable the New>>NewSoup menu item.
    _core.registerForPopupMenuItemEnableVoting(this,
                                               FOLDER_BROWSER_POPUP_WND,
                                               SOUP_FB_POPUP_MENU_ITEM,
                                               false);

    // The popup menu opening event is posted whenever the folder browser popup
    // menu is going to be displayed. This module takes advantage of this event
    // to enable/disable the New>>NewSoup menu item.
    _core.registerForPopupEvt(this,
                              FOLDER_BROWSER_POPUP_WND,
                              new PopupOpeningEvt(),
                              this,
                              "handlePopupOpeningEvt",
                              execType);
  }

  /**
   * Registers the DSInstances defined by this module.
   *
   * @throws Exception
   */
  public void addDSInstances() throws Exception
  {
  }

  /**
   * Nothing.
   *
   * @throws Exception
   */
  public void getFromCore() throws Exception
  {
  }

  /**
   * Registers this module as a resource viewer (it handles
   * resource of the SOUP_MIME_TYPE_STR MIME type).
   *
   */
  public void initCompleted()
  {
    // The cast assumes the application's settings object is a CMapSettings. The value is cached
    // for getCMapSettings.
    _cmapSettings = (CMapSettings) _core.getAppSettings();

    // Register as a viewer for Soups.
    try
    {
      // This module registers itself as the viewer for the soup MIME type. A failure is only
      // printed, and in that case soups will not open in this module.
      RegisterResourceViewerEvt rrve = new RegisterResourceViewerEvt(this);
      rrve.mt = new MIMEType(SOUP_MIME_TYPE_STR);
      rrve.resViewer = this;
      _core.postModuleEvt(rrve);
    }
    catch (InvalidParameterXcp ipx)
    {
      ipx.printStackTrace();
    }
    catch (core.exception.InvalidParameterXcp ipx)
    {
      ipx.printStackTrace();
    }
    catch (EvtHandlersFailedXcp ehfx)
    {
      ehfx.printStackTrace();
    }
  }

  /**
   * Returns the name of this module.
   *
   * @return Module name.
   */
  public String getName()
  {
    return "Soup Editor Module";
  }

  /**
   * Get the Module version number.
   *
   * @return The current version number of this module, taken from
   * "$Revision$".
   */
  public String getVersion()
  {
    String version = "$Revision$";
    // The substring drops the first 11 characters and the last 2 characters of the keyword string.
    // It needs a string of at least 13 characters, so a shorter one is returned as it is.
    if (version.length() >= 13)
      version = version.substring(11, version.length() - 2);
    return version;
  }

  /**
   * Returns description of this module.
   *
   * @return Module description.
   */
  public String getDescription()
  {
    return "SoupEditorMod module handles interaction with Soup resources.";
  }


  /**
   * Each open Soup Properties window is offered a save before shutdown. A window whose save fails
   * is not reported back here, because termination is allowed in every case.
   */
  public boolean okToTerminate()
  {
    Enumeration wnds = null;
    try
    {
      wnds = _core.getAllWndInstances(SoupPropertiesWnd.getStaticWndType());
    }
    catch (InvalidWndTypeXcp iwtx)
    {
      iwtx.printStackTrace();
    }


    // If getAllWndInstances throws, wnds stays null and this loop throws a NullPointerException.
    while (wnds.hasMoreElements())
    {
      SoupPropertiesWnd spw = (SoupPropertiesWnd) wnds.nextElement();
      int val = JOptionPane.showConfirmDialog(spw.getContentPane(),
                                              _i18n.getString("saveConfirmationMessage"),
                                              _i18n.getString("saveConfirmationTitle"),
                                              JOptionPane.YES_NO_OPTION);

      if (val != JOptionPane.YES_OPTION)
        continue;

      // Panel mode 0 is creation, 1 is editing.
      SoupPropertiesPanel spp = spw.getSoupPropertiesPanel();
      // Any panel mode other than 0 or 1 is skipped without a save.
      if (spp.getPanelMode() == SoupPropertiesPanel.CREATE_SOUP_MODE)
        handleCreateSoup(spp);
      else if (spp.getPanelMode() == SoupPropertiesPanel.EDIT_SOUP_MODE)
        handleEditSoup(spp);
    }

    // Always allow termination.
    return true;
  }

  /**
   * Takes care of any cleanup required prior to un-registration from the
   * event cache, but after module un-registration.
   *
   */
  public void preliminaryCleanup() throws Exception
  {
    // No cleanup for this module
  }

  /**
   * Takes care of any cleanup required after un-registration from the
   * event cache.
   *
   */
  public void finalCleanup()
  {
    // No cleanup for this module.
  }

  /**
   * Gets the Email Address of the author of this module.
   *
   * @return the email address of the author of this module.
   */
  public String getAuthorAddress()
  {
    return "module.author@soup.example";
  }


  /*****************************************************************************************************
   * RESOURCE VIEWER IMPLEMENTATION
   *****************************************************************************************************/

  public JComponent getComponentWithDisplayedResource(URL url,
                                                      MIMEType mt,
                                                      ProgressReporter progressListener,
                                                      String viewHint,
                                                      Hashtable viewObjects)
  {
    // Not supported.
    return null;
  }

  public JComponent getComponentWithDisplayedResource(URL url,
                                                      ResourceInfo resInfo,
                                                      ProgressReporter progressReporter,
                                                      String viewHint,
                                                      Hashtable viewObjects)
  {
    // Not supported.
    return null;
  }

  public JComponent getComponentWithDisplayedResource(Resource resource,
                                                      MIMEType mt,
                                                      ProgressReporter progressReporter,
                                                      String viewHint,
                                                      Hashtable viewObjects)
  {
    // Only Soup resources are displayed. Any other resource gives null, and so does every overload
    // that starts from a URL.
    if (!(resource instanceof Soup))
      return null;

    return createSoupPropertiesPanel((Soup) resource);
  }

  public JComponent getComponentWithDisplayedResource(Resource resource,
                                                      ResourceInfo resInfo,
                                                      ProgressReporter progressReporter,
                                                      String viewHint,
                                                      Hashtable viewObjects)
  {
    if (!(resource instanceof Soup))
      return null;

    return createSoupPropertiesPanel((Soup) resource);
  }

  public JComponent getComponentWithDisplayedResource(ResourceReader resReader,
                                                      ProgressReporter progressReporter,
                                                      String viewHint,
                                                      Hashtable viewObjects)
  {
    try
    {
      ResourceInfo resInfo = resReader.getResourceInfo();
      Resource res = resReader.readResource();

      // Reading a resource is delegated to the Resource overload. Any failure while reading gives
      // null instead of an exception.
      return getComponentWithDisplayedResource(res, resInfo, progressReporter, viewHint, viewObjects);
    }
    catch (Exception xcp)
    {
      xcp.printStackTrace();
      return null;
    }
  }

  public ResourceWnd getWindowWithDisplayedResource(URL url,
                                                    ResourceInfo resInfo,
                                                    ProgressReporter progressReporter,
                                                    String viewHint,
                                                    Hashtable viewObjects)
  {
    // Not supported.
    return null;
  }

  public ResourceWnd getWindowWithDisplayedResource(Resource resource,
                                                    ResourceInfo resInfo,
                                                    ProgressReporter progressReporter,
                                                    String viewHint,
                                                    Hashtable viewObjects)
  {
    if (!(resource instanceof Soup))
      return null;

    try
    {
      Soup soup = (Soup) resource;
      SoupPropertiesPanel propertiesPanel = createSoupPropertiesPanel(soup);
      SoupPropertiesWnd propertiesWnd = (SoupPropertiesWnd)
                                        _core.createWnd("SoupPropertiesWnd", false);

      // Wnd mode 1 shows the properties of an existing soup.
      String soupName = soup.getResourceInfoRef().getResourceName();
      // Mode 1 shows an existing soup under its resource name. The window is returned without
      // being made visible, which is left to the caller.
      propertiesWnd.setWndMode(SoupPropertiesWnd.EDIT_SOUP_WND, soupName);
      propertiesWnd.setSoupPropertiesComponent(propertiesPanel);

      return propertiesWnd;
    }
    catch (InvalidWndTypeXcp iwtx)
    {
      iwtx.printStackTrace();
    }
    catch (WndCreationXcp wcx)
    {
      wcx.printStackTrace();
    }

    return null;
  }

  public ResourceWnd getWindowWithDisplayedResource(ResourceReader resReader,
                                                    ProgressReporter progressReporter,
                                                    String viewHint,
                                                    Hashtable viewObjects)
  {
    try
    {
      ResourceInfo resInfo = resReader.getResourceInfo();
      Resource res = resReader.readResource();

      return getWindowWithDisplayedResource(res, resInfo, progressReporter, viewHint, viewObjects);
    }
    catch (Exception xcp)
    {
      xcp.printStackTrace();
    }

    return null;
  }


  /*****************************************************************************************************
   * CALLBACKS
   *****************************************************************************************************/
  /** This listener gets invoked whenever the selection in a folder browser changes. This method's
      sole job is to enable the folder browser's File|NewSoup menu item when the selected node
      in the folder browser tree is not a local node.
      @param vnse ViewNodeSelectedEvt that is used to determine whether the folder browser's
      NewSoup menu item should be enabled. */
  public void handleViewNodeSelectedEvt(ViewNodeSelectedEvt vnse) throws Exception
  {
    // Local nodes leave the menu vote as it is. Only a ViewNodeDeselectedEvt turns the vote off.
    if (vnse._isLocal)
      return;

    CoreWnd folderBrowserWnd = vnse._folderBrowserWnd;

    folderBrowserWnd.setMenuItemEnableVote(this, SOUP_FB_MENU_ITEM, true);
    // The cached flag lets the popup's New>>NewSoup item mirror the File|NewSoup vote when the
    // popup opens, because the popup is voted separately. The flag is one field shared by all
    // FolderBrowser windows, so the most recent selection event from any window sets it.
    _soupFBMenuItemEnabled = true;
  }

  /** This listener gets invoked whenever no items in a tree are selected. It disables the
      folder browser's File|NewSoup menu item.
      @param vnde ViewNodeDeselectedEvt notifying the listener that no items are selected in
      a folder browser tree. It carries the folder browser wnd.
      @throws Exception - any execption in processing the event is caught and handled by Core. */
  public void handleViewNodeDeselectedEvt(ViewNodeDeselectedEvt vnde) throws Exception
  {
    CoreWnd folderBrowserWnd = vnde._folderBrowserWnd;

    folderBrowserWnd.setMenuItemEnableVote(this, SOUP_FB_MENU_ITEM, false);
    _soupFBMenuItemEnabled = false;
  }

  /** When any popup is opened this listener is invoked. If the popup is a folder browser's
      popup menu, the New>>NewSoup menu item is voted enabled or disabled to match the
      state of the File|NewSoup menu item.
      @param poe PopupOpeningEvt from which the source popup can be retrieved. */
  public void handlePopupOpeningEvt(PopupOpeningEvt poe)
  {
    CorePopup cp = poe._corePopup;
    // The registration is for the FolderBrowser popup only, and this check repeats that condition
    // before the vote.
    if (cp.getContainerType().equals(FOLDER_BROWSER_POPUP_WND))
      try
      {
        cp.setMenuItemEnableVote(this, SOUP_FB_POPUP_MENU_ITEM, _soupFBMenuItemEnabled);
      }
      catch (Exception xcp)
      {
        xcp.printStackTrace();
      }
  }

  /** Opens a Soup Properties window for creating a new soup.
      @param mice MenuItemChosenEvt */
  public void handleNewSoupMenuItemEvt(MenuItemChosenEvt mice)
  {
    try
    {
      // A creation panel is built with no soup. It becomes the content of a window in mode 0,
      // which has no name.
      SoupPropertiesPanel propertiesPanel = new SoupPropertiesPanel(_core, this, this);
      SoupPropertiesWnd creationWnd = (SoupPropertiesWnd) _core.createWnd(
        "SoupPropertiesWnd",
        false);

      // Wnd mode 0 is the creation mode.
      creationWnd.setWndMode(SoupPropertiesWnd.CREATE_SOUP_WND, null);
      creationWnd.setSoupPropertiesComponent(propertiesPanel);
      creationWnd.setVisible(true);
    }
    catch (InvalidWndTypeXcp iwtx)
    {
      iwtx.printStackTrace();
    }
    catch (WndCreationXcp wcx)
    {
      wcx.printStackTrace();
    }
  }

  /**
   * Implemented from SoupPropertiesPanelHandler.
   *
   * @param propertiesPanel
   */
  public void handleCreateSoup(SoupPropertiesPanel propertiesPanel)
  {
    // The soup comes from the panel. The overload below throws NullPointerException if it is null.
    Soup soup = propertiesPanel.getSoup();
    CoreWnd parent = null;
    if (propertiesPanel.getParentWnd() instanceof CoreWnd)
      parent = (CoreWnd) propertiesPanel.getParentWnd();

    // The creation window is destroyed only when the soup was actually created, so a failed
    // attempt leaves the panel open for another try.
    if (handleCreateSoup(soup, parent))
      propertiesPanel.destroyParentWnd();
  }

  /**
   * Creates a soup. First it gets the server id and folder id
   * from FolderBrowser using <code>GetSelectedViewNodeEvt</code>.
   * It then tells the resource server to create the resource and
   * returns whether or not it was successful.
   *
   * @param soup The soup object to create on the server.
   * @param parent The parent which this method will use as the
   *               parent for the created warning dialog if saving
   *               fails.
   * @return True if the soup was created on the server, false
   * 	    otherwise.
   * @exception NullPointerException Thrown when soup is null.
   */
  private boolean handleCreateSoup(Soup soup, CoreWnd parent)
  {
    if (soup == null)
      throw new NullPointerException("soup");

    CoreProgressDialog cpd = null;

    try
    {
      // Start off by getting the server and resource id
      // of the folder in which the soup will be created.
      GetSelectedViewNodeEvt gsv = new GetSelectedViewNodeEvt(this);
      EventSynchronizer es = new EventSynchronizer(_core, this);
      es.addEventToPost(gsv);
      es.addExpectedReplyEvent(new GetSelectedViewNodeRepEvt());
      es.setNrExpectedReplies(1);
      es.setTimeout(-1);

      // Post the event, and wait for a GetSelectedViewNodeRepEvt event.
      es.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

      // Retrieve the reply; it is null if none was received.
      GetSelectedViewNodeRepEvt gsvnre = (GetSelectedViewNodeRepEvt) es.getReplyEvent();

      // Without a reply the server location is unknown. Report an error.
      if (gsvnre == null)
      {
        CoreOptionPane.showMessage(parent,
                                   _i18n.getString("createSoupErrorTitle"),
                                   _i18n.getString("createSoupServerErrorMessage"),
                                   JOptionPane.ERROR_MESSAGE);
        return false;
      }

      // Put the server id in the soup object.
      soup.getResourceInfoRef().cacheServerId(gsvnre._serverId);

      // If the selected node is a resource inside a folder, the soup goes into that folder. If the
      // selected node is itself a folder, or has no folder id, the node's own resource id is used
      // as the project.
      if (gsvnre._folderId != null && !gsvnre._isFolder)
        soup.getResourceInfoRef().cacheProjectId(gsvnre._folderId);
      else
        soup.getResourceInfoRef().cacheProjectId(gsvnre._resourceId);

      ResourceInfo ri = soup.getResourceInfoRef();

      // The parent is checked for null before it is used here.
      // handleCreateSoup(SoupPropertiesPanel) passes null when the panel's parent window is not a
      // CoreWnd. When the parent is not showing, cpd stays null and no progress dialog is shown.
      if (parent != null && parent.isShowing())
      {
        cpd = new CoreProgressDialog(_i18n.getString("creatingSoupMessage"),
                                     _i18n.getString("creatingSoupMessage") + " " + ri.getResourceName(),
                                     "", 1, parent, true);
        cpd.showDialog(1, true);
      }

      // Create the resource on the server. It is synchronous, so we will block here.
      // The author and provider are both set to "guest".
      SaveResourceEvt sre = new SaveResourceEvt(this,
                                                ri.getCachedServerId(),
                                                ri.getCachedProjectId(),
                                                ri,
                                                "guest",
                                                "guest",
                                                soup,
                                                cpd);

      // The arguments are the event to post, the expected reply type, a timeout of -1 and one
      // expected reply, which matches the setup used for the folder lookup above.
      es = new EventSynchronizer(_core, this, sre, new SaveResourceRepEvt(),
                                 -1, 1);
      es.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

      // remove the dialog
      if (cpd != null)
      {
        cpd.setVisible(false);
        cpd.dispose();
        cpd = null;
      }

      SaveResourceRepEvt srre = (SaveResourceRepEvt) es.getReplyEvent();
      if (srre == null)
      {
        System.out.println("SoupEditorMod::handleCreateSoup: ERROR - did not receive reply saving soup");
        CoreOptionPane.showMessage(parent,
                                   _i18n.getString("createSoupErrorTitle"),
                                   _i18n.getString("createSoupErrorMessage"),
                                   JOptionPane.ERROR_MESSAGE);
        return false;
      }

      // Did we get an exceptions while creating the resource
      if (srre._exception != null)
      {
        GenericXcp xcp = srre._exception;
        String errMsg = xcp.getErrMsg();

        xcp.printStackTrace();

        // If they sent a 'duplicate document' code, display a special message
        if (xcp instanceof ResioXcp && xcp.getCode() == ResioXcp.DUPLICATE_RESOURCE)
          errMsg = _i18n.getString("duplicateSoupErrorMessage");
        else if (errMsg == null)
          errMsg = _i18n.getString("createSoupErrorMessage");

        CoreOptionPane.showMessage(parent,
                                   _i18n.getString("createSoupErrorTitle"),
                                   errMsg,
                                   JOptionPane.ERROR_MESSAGE);
        return false;
      }

      // The soup has been created. Fire a SoupCreatedEvt.
      ObjectId serverId = soup.getResourceInfoRef().getCachedServerId();
      ObjectId resourceId = soup.getResourceInfoRef().getResourceId();
      long creationTime = System.currentTimeMillis();
      SoupCreatedEvt evt = new SoupCreatedEvt(this, serverId, resourceId, creationTime);
      _core.postModuleEvt(evt);

      return true;
    }
    catch (Exception e)
    {
      if (cpd != null)
      {
        cpd.setVisible(false);
        cpd.dispose();
      }

      System.out.println("SoupEditorMod::handleCreateSoup: ERROR - failed to save soup");
      e.printStackTrace();

      CoreOptionPane.showMessage(parent,
                                 _i18n.getString("createSoupErrorTitle"),
                                 _i18n.getString("createSoupErrorMessage"),
                                 JOptionPane.ERROR_MESSAGE);
      return false;
    }
  }

  /**
   * Implemented from SoupPropertiesPanelHandler.
   *
   * @param propertiesPanel
   */
  public void handleEditSoup(SoupPropertiesPanel propertiesPanel)
  {
    CoreWnd parent = null;
    if (propertiesPanel.getParentWnd() instanceof CoreWnd)
      parent = (CoreWnd) propertiesPanel.getParentWnd();

    // The progress dialog is created and shown before the request is sent, so it is open on every
    // path through this method. Exceptions that are not GenericXcp are not caught here, and in
    // that case the dialog is not disposed.
    CoreProgressDialog cpd = new CoreProgressDialog(_i18n.getString("applyingModificationsDialogTitle"),
                                                    _i18n.getString("applyingModificationsDialogMessage"),
                                                    "", 1, parent, true);
    cpd.showDialog(1, true);

    Vector modifications = propertiesPanel.getModifications();
    ObjectId serverId = propertiesPanel.getSoupLocationInfo().getServerId();
    ObjectId soupResId = propertiesPanel.getSoupLocationInfo().getSoupResId();
    SoupUser soupOwnerUser = propertiesPanel.getSoupOwnerUser();
    ObjectId soupOwnerCmapId = propertiesPanel.getSoupOwnerCmapId();

    // The progress dialog goes in with the event. The same dialog is hidden and disposed either on
    // the normal path or in the GenericXcp handler.
    SoupServiceEvt evt = new SoupServiceEvt(new SoupServiceRepEvt(this), this, serverId, soupResId, soupOwnerUser, soupOwnerCmapId, cpd);
    evt.addModifications(modifications);

    try
    {
      SoupServiceRepEvt repEvt = sendRequestToService(evt);

      if (cpd != null)
      {
        cpd.setVisible(false);
        cpd.dispose();
      }

      // An exception for the whole request is rethrown into the GenericXcp handler below. No
      // modification is removed from the list in that case.
      if (repEvt._exception != null)
        throw repEvt._exception;

      // Handle modification confirmations.
      Vector exceptions = new Vector();
      // The size is read on every pass because entries are removed inside the loop. For example,
      // with three modifications where the first succeeds, the first is removed, i goes back to 0,
      // and the next pass looks at the one that was second. Each modification is matched to its
      // confirmation by its sequence number, so the order of the confirmations does not matter
      // here.
      for (int i = 0; i < modifications.size(); i++)
      {
        SoupModification mod = (SoupModification) modifications.get(i);
        int sequenceNum = mod.getSequenceNumber();
        SoupModificationConfirmation modCon =
          repEvt.getModificationConfirmation(sequenceNum);

        // Each of these service functions has one error code that is ignored.
        if (modCon._exception == null
            ||
            (
                (modCon.getServiceFunction().equalsIgnoreCase("publish_claim")
                 && modCon._exception.getCode() == SoupXcp.CLAIM_ALREADY_PUBLISHED)

                ||

                (modCon.getServiceFunction().equalsIgnoreCase("unpublish_claim")
                 && modCon._exception.getCode() == SoupXcp.CANNOT_UNPUBLISH_NON_PUBLISHED_CLAIMS)

                ||

                (modCon.getServiceFunction().equalsIgnoreCase("add_user")
                 && modCon._exception.getCode() == SoupXcp.USERID_ALREADY_REGISTERED)

                ||

                (modCon.getServiceFunction().equalsIgnoreCase("remove_user")
                 && modCon._exception.getCode() == SoupXcp.USER_NOT_REGISTERED)
              ))
        {

          // Remove any discussion thread that should be removed as a result of
          // the execution of the modification.
          if (mod.getServiceFunction().equalsIgnoreCase("remove_discussion_thread") ||
              mod.getServiceFunction().equalsIgnoreCase("remove_claim") ||
              mod.getServiceFunction().equalsIgnoreCase("unpublish_claim"))
          {
            SoupDTInfo dtInfoToDelete = modCon.getSoupDTInfoToDelete();
            if (dtInfoToDelete != null)
              SoupUtils.removeDiscussionThread(dtInfoToDelete, this, _core);
          }

          // Ditto the above comment, except that these modification confirmations
          // may have several discussion threads to delete.
          if (mod.getServiceFunction().equalsIgnoreCase("remove_user") ||
              mod.getServiceFunction().equalsIgnoreCase("unpublish_cmaps_claims")
              )
          {
            ExtVector dtInfosToDelete = modCon.getSoupDTInfosToDelete();
            if (dtInfosToDelete != null)
              for (int j = 0; j < dtInfosToDelete.size(); j++)
              {
                SoupDTInfo dtInfoToDelete = (SoupDTInfo) dtInfosToDelete.elementAt(j);
                SoupUtils.removeDiscussionThread(dtInfoToDelete, this, _core);
              }
          }


          // Modification was successful or failed with an ignored error code.
          // So, remove that mod so that it doesn't get re-applied.
          modifications.remove(mod);
          // Step back so the next modification is not skipped.
          i--;
        }
        else
          exceptions.add(getErrorMessage(mod, modCon._exception));
      }

      // When any modification failed, the window is left open and the failed modifications stay in
      // the panel, so the user can try the save again. The window is destroyed only when every
      // modification succeeded or was ignored.
      if (exceptions.size() > 0)
      {
        // There were some exceptions to display, so display them.
        ExceptionsDialog dlg = new ExceptionsDialog(parent, exceptions);
        dlg.showDlg();
        return;
      }

      // Successfully saved the modifications so kill the panel.
      propertiesPanel.destroyParentWnd();
    }
    catch (GenericXcp xcp)
    {
      String errMsg = xcp.getErrMsg();
      if (errMsg == null || errMsg.equalsIgnoreCase(""))
        errMsg = _i18n.getString("saveModificationsErrorMessage");

      CoreOptionPane.showMessage(parent,
                                 _i18n.getString("saveModificationsErrorTitle"),
                                 errMsg,
                                 JOptionPane.ERROR_MESSAGE);

      System.out.println("SoupEditorMod::handleEditSoup: ERROR - saving soup " + xcp.getErrMsg());
      xcp.printStackTrace();

      if (cpd != null)
      {
        cpd.setVisible(false);
        cpd.dispose();
      }
    }
  }

  /**
   * Generates an error message from a generic exception for an unsuccessful
   * soup modification.
   *
   * @param mod - the Soup modification to generate the error message for.
   * @param xcp - the exceptions that occurred while trying to execute the
   *              modification.
   * @return A string containing an error message to display to the user.
   * @exception NullPointerException Thrown when mod is null.
   */
  private String getErrorMessage(SoupModification mod, GenericXcp xcp)
  {
    // The message is built by service function name. Unknown functions fall back to the bare
    // exception message, and xcp must not be null.
    if (mod == null)
      throw new NullPointerException("sm");

    String serviceFunction = mod.getServiceFunction();
    String because = _i18n.getString("because");

    if (serviceFunction.equalsIgnoreCase("rename_soup"))
    {
      return _i18n.getString("changeSoupNameErrorMessage") + " " +
             because + " " + xcp.getErrMsg() + ".";
    }
    else if (serviceFunction.equalsIgnoreCase("change_days_until_soup_expires"))
    {
      return _i18n.getString("changeDaysUntilSoupExpiresErrorMessage") + " " +
             because + " " + xcp.getErrMsg() + ".";
    }
    else if (serviceFunction.equalsIgnoreCase("modify_soup_description"))
    {
      return _i18n.getString("changeSoupDescriptionErrorMessage") + " " +
             because + " " + xcp.getErrMsg() + ".";
    }
    else if (serviceFunction.equalsIgnoreCase("change_filter_type"))
    {
      return _i18n.getString("changeSoupFilterTypeErrorMessage") + " " +
             because + " " + xcp.getErrMsg() + ".";
    }
    else if (serviceFunction.equalsIgnoreCase("add_user"))
    {
      return _i18n.getString("addUserErrorMessage") + " " + mod.getUserid() +
             " " + because + " " + xcp.getErrMsg() + ".";
    }
    else if (serviceFunction.equalsIgnoreCase("remove_user"))
    {
      return _i18n.getString("removeUserErrorMessage") + " " + mod.getUserid() +
             " " + because + " " + xcp.getErrMsg() + ".";
    }
    else if (serviceFunction.equalsIgnoreCase("change_user_type"))
    {
      return _i18n.getString("changeUserTypeErrorMessage") + " " + mod.getUserid() +
             " " + because + " " + xcp.getErrMsg() + ".";
    }
    else if (serviceFunction.equalsIgnoreCase("publish_claim"))
    {
      return _i18n.getString("addClaimErrorMessage") + " " + mod.getUserid() +
             " " + because + " " + xcp.getErrMsg() + ".";
    }
    else if (serviceFunction.equalsIgnoreCase("unpublish_claim")
             || serviceFunction.equalsIgnoreCase("remove_claim"))
    {
      return _i18n.getString("removeClaimErrorMessage") + " " + mod.getClaim() +
             " " + because + " " + xcp.getErrMsg() + ".";
    }
    else if (serviceFunction.equalsIgnoreCase("add_discussion_thread"))
    {
      return _i18n.getString("addDTErrorMessage") + " " + mod.getClaim() +
             " " + because + " " + xcp.getErrMsg() + ".";
    }
    else if (serviceFunction.equalsIgnoreCase("remove_discussion_thread"))
    {
      return _i18n.getString("removeDTErrorMessage") + " " + mod.getClaim() +
             " " + because + " " + xcp.getErrMsg() + ".";
    }
    else if (serviceFunction.equalsIgnoreCase("change_non_members_join_permission"))
    {
      return _i18n.getString("changeNonMembersJoinPermissionErrorMessage") +
             " " + because + " " + xcp.getErrMsg() + ".";
    }
    else if (serviceFunction.equalsIgnoreCase("change_anonymous_participation_permission"))
    {
      return _i18n.getString("changeAnonymousParticipationPermissionErrorMessage") +
             " " + because + " " + xcp.getErrMsg() + ".";
    }
    else if (serviceFunction.equalsIgnoreCase("change_user_unpublish_claims_permission"))
    {
      return _i18n.getString("changeUserUnpublishClaimsPermissionErrorMessage") +
             " " + because + " " + xcp.getErrMsg() + ".";
    }
    else if (serviceFunction.equalsIgnoreCase("change_retain_withdrawn_cmaps_claims_flag"))
    {
      return _i18n.getString("changeRetainWithdrawnCmapsClaimsFlagErrorMessage") +
             " " + because + " " + xcp.getErrMsg() + ".";
    }

    return xcp.getErrMsg();
  }

  /**
   * Creates a new Discussion Thread and displays it.
   *
   * @param dtName	Name of the Discussion Thread that is to be added.
   * @param locationInfo Location information for this Discussion Thread.
   * @return DTInfo object representing the DTI that was added.
   * @exception GenericXcp - if the DTI could not be added a descriptive
   * 		exception is thrown.
   */
  public SoupDTInfo handleAddDiscussionThread(String dtName,
                                              SoupLocationInfo locationInfo)
    throws GenericXcp
  {
    SoupDTInfo dtInfo = SoupUtils.createNewDiscussionThread(dtName,
                                                            locationInfo,
                                                            this, _core);
    SoupUtils.displayDiscussionThread(dtInfo, this, _core, true);

    return dtInfo;
  }

  /**
   * Opens a Discussion Thread.
   *
   * @param dtInfo - the Discussion Thread information that specifies where
   * 		   the desired Discussion Thread is located.
   */
  public void handleOpenDiscussionThread(SoupDTInfo dtInfo)
  {
    SoupUtils.displayDiscussionThread(dtInfo, this, _core, false);
  }

  /**
   * Creates a SoupPropertiesPanel for the given soup.
   *
   * @param soup The soup whose properties will be displayed.
   * @return The newly created Soup Properties Panel.
   */
  private SoupPropertiesPanel createSoupPropertiesPanel(Soup soup)
  {
    // The value -1 is passed to the panel when the soup is not set to expire, and the server is
    // asked only when the soup is set to expire. If that request fails, the value 0 is returned
    // instead, so 0 and -1 mean different things to the panel.
    int daysUntilSoupExpires = -1;
    if (soup.isSoupSetToExpire())
    {
      // Ask the Soup server for the actual amount of days until the soup expires.
      ObjectId serverId = soup.getResourceInfoRef().getCachedServerId();
      ObjectId folderId = soup.getResourceInfoRef().getCachedProjectId();
      ObjectId soupId = soup.getResourceInfoRef().getResourceId();
      SoupLocationInfo locationInfo = new SoupLocationInfo(serverId, folderId, soupId);

      daysUntilSoupExpires = getActualDaysUntilSoupExpires(soup.getSoupOwnerUser(),
                                                           soup.getSoupOwnerCmapResId(),
                                                           locationInfo);
    }

    return new SoupPropertiesPanel(_core, this, this, soup, daysUntilSoupExpires);
  }

  /**
   * Asks the server for the days until the given soup expires. This method
   * does not check the soup's expires flag.
   *
   * @return The days until the given soup expires as determined by the server, or
   * 	     0 if the value could not be retrieved.
   */
  private int getActualDaysUntilSoupExpires(SoupUser user, ObjectId cmapResId,
                                            SoupLocationInfo locationInfo)
  {
    try
    {
      SoupServiceEvt evt = new SoupServiceEvt(new SoupServiceRepEvt(this),
                                              this,
                                              locationInfo.getServerId(),
                                              locationInfo.getSoupResId(),
                                              user,
                                              cmapResId,
                                              null);

      // The confirmation of this modification carries the amount of days
      // until the soup expires.
      SoupModification modification = new SoupModification();
      modification.setGetActualDaysUntilSoupExpiresModification();
      evt.addModification(modification);

      SoupServiceRepEvt repEvt = sendRequestToService(evt);
      // The request holds a single modification, so the default confirmation carries the answer.
      // No progress dialog is passed, because this request runs while the panel is still being
      // built.
      return repEvt.getDefaultModificationConfirmation().getDaysUntilSoupExpires();
    }
    catch (GenericXcp xcp)
    {
      xcp.printStackTrace();
    }

    return 0;
  }

  /**
   * Sends an event to a Soup server and waits for a reply.
   *
   * @param evt The service request event to send to the server.
   * @return The service reply event that was returned by the server if there
   *	     was no exceptions.
   * @exception SoupXcp when anything goes wrong.
   */
  public SoupServiceRepEvt sendRequestToService(ServiceRequestEvt evt) throws GenericXcp
  {
    try
    {
      EventSynchronizer eventSync = new EventSynchronizer(_core, this);

      // The reply must be a SoupServiceRepEvt, and only one reply is expected. A timeout of -1 is
      // passed to setTimeout.
      eventSync.reset();
      eventSync.addEventToPost(evt);
      eventSync.addExpectedReplyEvent(new SoupServiceRepEvt());
      eventSync.setNrExpectedReplies(1);
      eventSync.setTimeout(-1);

      // Post the event, and wait for a SoupServiceRepEvt event.
      eventSync.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

      // Retrieve the reply; it is null if none was received.
      SoupServiceRepEvt repEvt = (SoupServiceRepEvt) eventSync.getReplyEvent();

      // Throw an exception if no reply was received.
      if (repEvt == null)
        throw new SoupXcp(SoupXcp.NO_RESPONSE_RECEIVED_FROM_SOUP_SERVICE);

      // Throw the exception that occurred while talking to the server.
      if (repEvt._exception != null)
        throw repEvt._exception;

      // The service was successfully processed. Continue as usual.
      return repEvt;
    }
    catch (core.exception.InvalidParameterXcp ipx)
    {
      // Invalid parameters in the event synchronizer surface as SoupXcp 28 and keep the original
      // exception as the cause.
      throw new SoupXcp(SoupXcp.FAILED_TO_SEND_REQUEST_TO_SOUP_SERVICE, ipx);
    }
    catch (NoReplyEvtXcp nrex)
    {
      throw new SoupXcp(SoupXcp.NO_RESPONSE_RECEIVED_FROM_SOUP_SERVICE, nrex);
    }
    catch (SoupXcp sxcp)
    {
      // Codes 22 and 23 are wrapped into code 33.
      if (sxcp.getCode() == SoupXcp.FAILED_TO_RETRIEVE_SOUP ||
          sxcp.getCode() == SoupXcp.FAILED_TO_SAVE_SOUP)
      {
        throw new SoupXcp(SoupXcp.COULD_NOT_ACCESS_SOUP, sxcp);
      }

      throw sxcp;
    }
  }

  public CMapSettings getCMapSettings()
  {
    return _cmapSettings;
  }
}
