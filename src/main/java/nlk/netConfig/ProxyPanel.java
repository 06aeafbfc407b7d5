/*
 * Places ProxyConfigPane on a profile dialog page and moves settings between it and the proxy
 * manager of the NetConfigMod module. initializeValues copies the manager's http and https
 * entries, same-address flag, credentials, direct hosts and mode into the pane. okSelected checks
 * auto detection when that mode is chosen, then hands the pane's values to the manager on a
 * separate thread, which also calls refreshAll.
 */
package nlk.netConfig;

import core.base.CoreDialog;
import core.event.ModuleEvt;
import core.util.I18N;
import core.util.SysUtils;

import edu.cyverix.net.proxy.ProxyManagerException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import nlk.profile.ProfilePanel;
import nlk.util.CMapSettings;

public class ProxyPanel extends ProfilePanel
{
    private ProxyConfigPane _configPane;
    private NetConfigMod _netConfigMod;
    private I18N _i18N;

    public ProxyPanel( core.base.Module module, CMapSettings cmapSettings )
    {
        boolean runningOnWindows = SysUtils.currentOS() == SysUtils.WIN_OS_9X || SysUtils.currentOS() == SysUtils.WIN_OS_NT_2K;
        _i18N = new I18N("nlk.netConfig.encodings.ProxyPanel");
        // The pane receives false here, so its auto radio button is not placed in the layout.
        _configPane = new ProxyConfigPane(false,
                                          _i18N);
        // The module must be a NetConfigMod, otherwise this cast throws ClassCastException.
        _netConfigMod = (NetConfigMod)module;
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets = new Insets(13,13,13,13);
        add(_configPane, gbc);
    }



    public void initializeValues(CoreDialog parent)
    {
        Vector protos = new Vector();
        // Each getInfo result becomes one entry for setProtocolInfos, which applies only
        // three-element vectors of protocol, host and port.
        protos.add(_netConfigMod.proxyManager().getProxy("http").getInfo());
        protos.add(_netConfigMod.proxyManager().getProxy("https").getInfo());
        _configPane.setProtocolInfos(protos);
        // This comes after the host fields are loaded, so turning same-proxy on copies the loaded
        // http values into the https row.
        _configPane.setSameProxyForAllProtocols(_netConfigMod.proxyManager().isSameAddress());
        // Credentials are read from the http proxy, else from the https one. Auth is ticked only
        // when both user name and password are present.
        String username = _netConfigMod.proxyManager().getProxy("http").getUsername();
        String password = _netConfigMod.proxyManager().getProxy("http").getPassword();
        if(username == null || password == null)
        {
            username = _netConfigMod.proxyManager().getProxy("https").getUsername();
            password = _netConfigMod.proxyManager().getProxy("https").getPassword();
        }
        if(username != null && password != null)
        {
            _configPane.setUsername(username);
            _configPane.setPassword(password);
            _configPane.setAuthSelected(true);
        }
        else
        {
            _configPane.setAuthSelected(false);
        }
        _configPane.setDirectHosts(_netConfigMod.proxyManager().getDirectHostsAsString());
        // The mode is set last because each mode setter calls setConfigEnabled, which settles the
        // enabled state of every control the earlier calls touched.
        if(_netConfigMod.proxyManager().isAuto())
        {
            _configPane.setAutoEnable();
        }
        else
        {
            if(_netConfigMod.proxyManager().useProxy())
            {
                _configPane.setNoAutoEnabled();
            }
            else
            {
                _configPane.setNoUseProxy();
            }
        }
    }



    public ModuleEvt okSelected(CoreDialog parent) throws Exception
    {
        if(_configPane.isAutoEnabled())
        {
            try
            {
                // A failure is rethrown as a plain Exception with a localized message and the
                // original as its cause. Because it is thrown before setProxyConfig, nothing is
                // saved.
                _netConfigMod.proxyManager().checkAutoDetection();
            }
            catch(ProxyManagerException pmXcp)
            {
                pmXcp.printStackTrace();
                Exception xcp = new Exception(_i18N.getString("ieError"));
                xcp.initCause(pmXcp);
                throw xcp;
            }
        }
        setProxyConfig();
        // Returns as soon as the save thread is started, without waiting for the manager update or
        // refreshAll.
        return null;
    }

    private void setProxyConfig()
    {
        Runnable r = new Runnable()
        {
            public void run()
            {
                // The pane is read when the thread runs, not when OK was pressed.
                if(_configPane.isAutoEnabled())
                {
                    _netConfigMod.proxyManager().setAuto();
                }
                else if(_configPane.isNoAutoEnabled())
                {
                    _netConfigMod.proxyManager().setUseProxy(true,_configPane.getProxyConfig(), _configPane.getDirectHosts());
                }
                else
                {
                    // In no-proxy mode the entered configuration and direct hosts are still
                    // passed, with the use flag set to false.
                    _netConfigMod.proxyManager().setUseProxy(false,_configPane.getProxyConfig(), _configPane.getDirectHosts());
                }
                // refreshAll runs on the same thread, after the manager has been updated.
                _netConfigMod.refreshAll();
            }
        };
        new Thread(r).start();
    }
}
