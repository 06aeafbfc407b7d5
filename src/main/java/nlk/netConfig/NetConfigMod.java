/*
 * Sets up network configuration, chiefly the HTTP proxy. The core calls initialize first, then
 * getFromCore, then initCompleted, and that order matters: getFromCore needs the stored core, and
 * initCompleted builds the proxy panel from the settings that getFromCore loads. The proxy and
 * server managers are static, so they are shared by every instance and replaced on each call that
 * sets them.
 */
package nlk.netConfig;

import core.base.Core;
import core.util.EventSynchronizer;
import core.util.I18N;

import edu.cyverix.net.proxy.ProxyManager;

import nlk.event.profile.AddProfilePanelEvt;
import nlk.event.profile.AddProfilePanelRepEvt;
import nlk.serverManager.ServerManager;
import nlk.util.CMapSettings;

/**
 * <p>Title: NetConfigMod  </p>
 * <p>Description: This module handles the following functions:
 * <p> + HTTP Proxy manager
 * <p> </p>
 */

public class NetConfigMod implements core.base.Module {

  private Core  _core;
  private core.base.Module _thisModule = this;
  private String _authorAddress;
  private String _description;
  private String _version;
  private String _name = "Network Configuration Module";
  private CMapSettings _cmapSettings;
  private I18N  _i18N;

  /**
   * Set in getFromCore and returned by proxyManager(), which returns null if it is called before
   * that.
   */
  private static ProxyManager _proxyManager;
  private static ServerManager _serverListManager;

  public NetConfigMod()
  {
    _authorAddress = "net-dev@mail.example";
    _description = "This module manages the advanced network settings for CmapTools.";
    _version = "1.0";
    _i18N = new I18N ("nlk.netConfig.encodings.NetConfigMod");
  }

  public void addDSInstances() throws Exception
  {

  }

  public void addEvtHandlers() throws Exception
  {

  }

  public void addMenus() throws Exception
  {
    // N/A
  }

  public void finalCleanup()
  {
    // N/A
  }

  public String getAuthorAddress()
  {
    return _authorAddress;
  }

  public String getDescription()
  {
    return _description;
  }

  public void getFromCore() throws Exception
  {
    _cmapSettings = (CMapSettings)_core.getAppSettings();
    // Failing here stops module setup before initCompleted can build a ProxyPanel with null
    // settings.
    if (_cmapSettings == null)
      throw new NullPointerException ("CMapSettings");

    _proxyManager = ProxyManager.init( _cmapSettings );
  }

  public String getName()
  {
    return _name;
  }

  public String getVersion()
  {
    return _version;
  }

  public void initCompleted()
  {
    // Asks whichever module owns the profile dialog to add the proxy settings panel as a tab with
    // a localized title.
    AddProfilePanelEvt evt = new AddProfilePanelEvt (_thisModule,
                                                     new ProxyPanel(_thisModule, _cmapSettings),
                                                     _i18N.getString ("proxyTabTtl"),
                                                     0);
    try
    {
     // Posts the event and blocks until one AddProfilePanelRepEvt arrives or the timeout ends.
     EventSynchronizer eventSync = new EventSynchronizer (_core, _thisModule);
     eventSync.addEventToPost (evt);
     eventSync.addExpectedReplyEvent (new AddProfilePanelRepEvt());
     eventSync.setNrExpectedReplies(1);
     eventSync.setTimeout (10);
     eventSync.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
     AddProfilePanelRepEvt repEvent
     = (AddProfilePanelRepEvt) eventSync.getReplyEvent ();

      // A missing reply is treated as a failure; the exception is caught below and printed, so
      // initialization goes on.
      if (repEvent == null)
        throw new NullPointerException ("AddProfilePanelRepEvt:ProxyPanel");

      if (repEvent._xcp != null)
        repEvent._xcp.printStackTrace();
    }
    catch (Exception xcp)
    {
      xcp.printStackTrace();
    }

    // Kept in its own try so the server manager is fetched even when adding the panel failed.
    try
    {
      _serverListManager = ServerManager.getInstance ();
    }
    catch(Exception xcp)
    {
      xcp.printStackTrace();
    }

  }

  public void initialize(Core c) throws Exception
  {
    _core = c;
  }

  public boolean okToTerminate()
  {
    return true;
  }

  public void preliminaryCleanup() throws Exception
  {
    // N/A
  }

  public void registerDSTypes() throws Exception
  {
    // N/A
  }

  public void registerPopupTypes() throws Exception
  {
    // N/A
  }

  public void refreshAll ()
  {
    // Depends on initCompleted having set the manager; if it is still null, this throws a
    // NullPointerException.
    _serverListManager.refreshAll();
  }

  public ProxyManager proxyManager () { return _proxyManager; };
}
