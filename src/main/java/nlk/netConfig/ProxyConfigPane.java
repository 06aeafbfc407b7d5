/*
 * Builds a Swing form that chooses how connections use a proxy and turns that form back into a
 * configuration string. There are three modes: no proxy, an automatic option, or proxy addresses
 * entered by hand. The three mode radio buttons share one ButtonGroup, and each calls
 * setConfigEnabled, which switches the manual section on or off. The same-proxy checkbox and the
 * focus listeners on the address fields call setSameProxy, which mirrors the http row into the
 * https row. The inner ProtocolInfo panel holds one protocol's host and port fields and reports
 * whether both are filled. Callers load values through setProtocolInfos and the setters, then read
 * the result through getProxyConfig, getDirectHosts and the mode queries.
 */
package nlk.netConfig;

import core.util.I18N;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import nlk.util.GeneralUtils;
import nlk.util.IntegerTextField;

public class ProxyConfigPane extends JPanel
{
    JRadioButton _noUseProxyRdBtn;
    JRadioButton _autoRdBtn;
    JRadioButton _noAutoRdBtn;
    ButtonGroup _settingsBtnGrp;
    JCheckBox _sameProxyChkBox;
    JCheckBox _authChkBox;
    JLabel _userLbl;
    JTextField _userFld;
    JLabel _passLbl;
    JPasswordField _passFld;
    JLabel _directHostsLbl;
    JTextArea _directHostsTxtArea;
    JLabel _dhostInst;

    /**
     * Small font for the instruction line under the direct-hosts area; each ProtocolInfo row picks
     * its own fonts instead.
     */
    Font _miniFont;

    /**
     * The http row acts as the master: with same-proxy on, its host and port are copied into the
     * https row, and only its address goes into the "all=" form of getProxyConfig.
     */
    ProtocolInfo _httpInfo;
    ProtocolInfo _httpsInfo;
    
    I18N _i18N; // This should be set through the constructor

    /**
     * Read once, while the constructor lays out the manual section. It starts false, so the auth
     * checkbox and user/password rows are not placed, yet getUsername and getPassword still
     * consult the checkbox.
     */
    boolean _showAuthOption = false;
    
    /**
     * runningOnWindows decides only whether the auto radio button is placed in the layout. A null
     * i18N is rejected up front because every label text is looked up through it.
     */
    public ProxyConfigPane(boolean runningOnWindows, I18N i18N)
    {
        if(i18N==null)
        {
            throw new NullPointerException("i18N");
        }
        _i18N = i18N;
        _miniFont = GeneralUtils.FONT_TAHOMA_9;
        this.setLayout(new GridBagLayout());

        JPanel configPane = new JPanel();
        configPane.setLayout(new GridBagLayout());

        // No-proxy is created selected, and the ButtonGroup below lets only one of the three modes
        // be selected at a time.
        _noUseProxyRdBtn = new JRadioButton(_i18N.getString("noProxyOption"), true);
        _noUseProxyRdBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                // Both no-proxy and auto disable the manual section; only the manual-proxy button
                // enables it.
                setConfigEnabled(false);
            }
        });
        _autoRdBtn = new JRadioButton(_i18N.getString("autoOption"),
                                      false);
        _autoRdBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                setConfigEnabled(false);
            }
        });
        _noAutoRdBtn = new JRadioButton(_i18N.getString("userProxyOption"),
                                        false);
        _noAutoRdBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                setConfigEnabled(true);
            }
        });

        _sameProxyChkBox = new JCheckBox(_i18N.getString("sameProxy"));
        _sameProxyChkBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                // The listener runs after the toggle, so isSelected already holds the new state.
                setSameProxy(_sameProxyChkBox.isSelected());
            }
        });



        _settingsBtnGrp = new ButtonGroup();
        _settingsBtnGrp.add(_noUseProxyRdBtn);
        _settingsBtnGrp.add(_autoRdBtn);
        _settingsBtnGrp.add(_noAutoRdBtn);

        JPanel manualPane = new JPanel();
        manualPane.setLayout(new GridBagLayout());
        manualPane.setBorder(BorderFactory.createEtchedBorder());

        // protoPane stacks three rows: the same-proxy checkbox on row 0, the http row on 1 and the
        // https row on 2.
        JPanel protoPane = new JPanel();
        protoPane.setLayout(new GridBagLayout());
        GridBagConstraints protoGbc = new GridBagConstraints();
        protoGbc.fill = GridBagConstraints.HORIZONTAL;
        protoGbc.anchor = GridBagConstraints.WEST;
        protoGbc.weightx = 1.0;
        protoGbc.gridy = 0;
        protoPane.add(_sameProxyChkBox, protoGbc);
        protoGbc.gridy = 1;
        protoGbc.insets = new Insets(8,8,0,0);
        // The third argument is the protocol key. setProtoInfo matches it case-insensitively, and
        // getProtocolInfo writes it lowercased as the entry prefix.
        _httpInfo = new ProtocolInfo(_i18N.getString("httpProto"), _i18N.getString("httpProxyAddr"), "http");
        protoPane.add(_httpInfo, protoGbc);
        protoGbc.gridy = 2;
        protoGbc.insets = new Insets(5,8,0,0);
        _httpsInfo = new ProtocolInfo(_i18N.getString("httpsProto"), _i18N.getString("httpsProxyAddr"), "https");
        protoPane.add(_httpsInfo, protoGbc);

        _authChkBox = new JCheckBox(_i18N.getString("authOption"));
        _authChkBox.setSelected(false);
        _authChkBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                setAuthEnabled(_authChkBox.isSelected());
            }
        });
        _userLbl = new JLabel(_i18N.getString("username"));
        _userLbl.setHorizontalAlignment(JLabel.CENTER);
        _userFld = new JTextField();
        _userFld.setColumns(12);
        _passLbl = new JLabel(_i18N.getString("password"));
        _passLbl.setHorizontalAlignment(JLabel.CENTER);
        _passFld = new JPasswordField();
        _passFld.setColumns(12);

        // authPane is a two-by-two grid, with labels in column 0 and fields in column 1 taking the
        // extra width.
        JPanel authPane = new JPanel();
        authPane.setLayout(new GridBagLayout());
        GridBagConstraints authGbc = new GridBagConstraints();
        authGbc.fill = GridBagConstraints.NONE;
        authGbc.anchor = GridBagConstraints.WEST;
        authGbc.insets = new Insets(0,0,0,0);
        authPane.add(_userLbl, authGbc);
        authGbc.weightx = 1.0;
        authGbc.gridx = 1;
        authGbc.insets = new Insets(0, 11,0,0);
        authPane.add(_userFld, authGbc);
        authGbc.weightx = 0.0;
        authGbc.gridx = 0;
        authGbc.gridy = 1;
        authGbc.insets = new Insets(10, 0,0,0);
        authPane.add(_passLbl, authGbc);
        authGbc.weightx = 1.0;
        authGbc.gridx = 1;
        authGbc.insets = new Insets(10,11,0,0);
        authPane.add(_passFld, authGbc);

        _directHostsLbl = new JLabel(_i18N.getString("noUseProxyForAddressesLbl"));
        _directHostsTxtArea = new JTextArea();
        // Word wrap combined with no horizontal scroll bar makes a long host list wrap at word
        // boundaries instead of scrolling sideways.
        _directHostsTxtArea.setWrapStyleWord(true);
        _directHostsTxtArea.setLineWrap(true);
        _directHostsTxtArea.setRows(3);
        JScrollPane spDirectHosts = new JScrollPane(_directHostsTxtArea);
        spDirectHosts.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        _dhostInst = new JLabel(_i18N.getString("noUseProxyForAddrInstructionsLbl"));
        _dhostInst.setFont(_miniFont);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        
        // gridy starts at 0 and is incremented before each later row, so rows stay contiguous
        // either way. With the auth rows shown, the direct-hosts label lands on row 3; without
        // them it lands on row 1.
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(13,13,0,13);
        manualPane.add(protoPane, gbc);
        if(_showAuthOption)
        {
            gbc.gridy++;
            gbc.insets = new Insets(20,13,0,13);
            manualPane.add(_authChkBox, gbc);
            gbc.gridy++;
            gbc.insets = new Insets(10,34,0,0);
            manualPane.add(authPane, gbc);
        }
        gbc.gridy++;
        gbc.insets = new Insets(20,13,0,13);
        manualPane.add(_directHostsLbl, gbc);
        gbc.gridy++;
        gbc.fill = GridBagConstraints.BOTH;
        // The scroll pane is the only row with weighty 1.0, so it takes all extra height of the
        // manual section.
        gbc.weighty = 1.0;
        gbc.insets = new Insets(5,13,0,13);
        manualPane.add(spDirectHosts, gbc);
        gbc.gridy++;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(5,13,10,13);
        manualPane.add(_dhostInst, gbc);

        gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weighty = 0.0;
        gbc.weightx = 1.0;
        gbc.gridy = 0;
        configPane.add(_noUseProxyRdBtn, gbc);
        if(runningOnWindows) // There is no auto option for non-windows systems.
        {
            gbc.gridy++;
            gbc.insets = new Insets(0,0,0,0);
            // The auto button remains in the button group even when it is not placed, so
            // setAutoEnable and isAutoEnabled still act on it.
            configPane.add(_autoRdBtn, gbc);
        }
        gbc.gridy++;
        gbc.insets = new Insets(0,0,0,0);
        configPane.add(_noAutoRdBtn, gbc);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridy++;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(0,20,0,0);
        // The manual section is indented 20 pixels under the radio buttons and receives all extra
        // height of configPane.
        configPane.add(manualPane, gbc);
        
        gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        this.add(configPane, gbc);

        // init must run after every component exists, because setConfigEnabled touches all of
        // them.
        this.init();
    }

    public boolean isAutoEnabled()
    {
        return _autoRdBtn.isSelected();
    }
    
    /**
     * setSelected on a Swing button does not fire its ActionListener, so each programmatic mode
     * setter calls setConfigEnabled itself to match the listener's effect.
     */
    public void setAutoEnable()
    {
        _autoRdBtn.setSelected(true);
        setConfigEnabled(false);
    }

    public boolean isNoAutoEnabled()
    {
        return _noAutoRdBtn.isSelected();
    }
    
    public void setNoAutoEnabled()
    {
        _noAutoRdBtn.setSelected(true);
        setConfigEnabled(true);
    }

    public void setNoUseProxy()
    {
        _noUseProxyRdBtn.setSelected(true);
        setConfigEnabled(false);
    }

    /**
     * The checkbox listener does not fire for setSelected, so setSameProxy is called directly to
     * lock or unlock the https row.
     */
    public void setSameProxyForAllProtocols(boolean b)
    {
        _sameProxyChkBox.setSelected(b);
        setSameProxy(b);
    }

    /**
     * Get the proxy configuration from the pane
     */
    public String getProxyConfig()
    {
        // In same-proxy mode the result is "all=" plus the http row's host:port, e.g.
        // "all=proxy:8080", or an empty string when the http row lacks a host or port. Credentials
        // are not appended in this branch.
        if(_sameProxyChkBox.isSelected())
        {
            if(_httpInfo.isConfigured())
            {
                return "all="+_httpInfo.getProxyAddress();
            }
            else
            {
                return "";
            }
        }
        // Trace: http row proxy/8080 and https row sec/3128, with auth checked, user u and
        // password p, give "http=proxy:8080:u:p;https=sec:3128:u:p". With auth unchecked,
        // getUsername returns null and authInfo stays empty. With neither row filled, the result
        // is "".
        Vector protoInfos = new Vector();
        String proxyConfig = "";
        String authInfo = "";
        if(getUsername() != null)
        {
            authInfo = ":"+getUsername()+":"+getPassword();
        }
        if(_httpInfo.isConfigured())
        {
            // getProtocolInfo cannot be null here, because isConfigured applies the same non-empty
            // host and port test as getProxyAddress.
            protoInfos.addElement(_httpInfo.getProtocolInfo() + authInfo);
        }
        if(_httpsInfo.isConfigured())
        {
            protoInfos.addElement(_httpsInfo.getProtocolInfo() + authInfo);
        }

        if(protoInfos.size() != 0)
        {
            Enumeration e = protoInfos.elements();
            while(e.hasMoreElements())
            {
                proxyConfig += (String)e.nextElement();
                // A separator is added only when another entry follows, so there is never a
                // trailing semicolon.
                if(e.hasMoreElements())
                {
                    proxyConfig += ";";
                }
            }
        }
        return proxyConfig;
    }
    
    /**
     * 
     * @param pInfos Vector of Vectors, each holding protocol, host and port.
     * Only the http and https entries are applied to this panel.
     */
    public void setProtocolInfos(Vector pInfos)
    {
        // Entries are applied in order, so a later entry for the same protocol overwrites an
        // earlier one.
        Enumeration e = pInfos.elements();
        while(e.hasMoreElements())
        {
            setProtoInfo((Vector)e.nextElement());
        }
    }

    public void setAuthSelected(boolean b)
    {
        // setSelected does not fire the auth checkbox listener, so the fields are enabled or
        // disabled here explicitly.
        _authChkBox.setSelected(b);
        setAuthEnabled(b);
    }
    public String getUsername()
    {
        // Returns the trimmed name, or null when auth is unchecked; getProxyConfig uses that null
        // to skip credentials. A checked box with empty fields still returns "", so "::" is
        // appended to each entry.
        return (_authChkBox.isSelected())?_userFld.getText().trim():null;
    }

    public void setUsername(String username)
    {
        _userFld.setText(username);
    }
    
    public String getPassword()
    {
        // The password is built from the field's char array and, unlike the user name, is not
        // trimmed.
        return (_authChkBox.isSelected())?new String(_passFld.getPassword()):null;
    }

    public void setPassword(String password)
    {
        _passFld.setText(password);
    }

    public String getDirectHosts()
    {
        return _directHostsTxtArea.getText().trim();
    }

    public void setDirectHosts(String directHosts)
    {
        // The text is trimmed before display; a null argument throws NullPointerException from
        // trim.
        _directHostsTxtArea.setText(directHosts.trim());
    }

    private void init()
    {
        // Disabling comes first because selecting the no-proxy button programmatically fires no
        // listener; this call alone puts the controls in the no-proxy state.
        setConfigEnabled(false);
        _noUseProxyRdBtn.setSelected(true);
    }

    /**
     * Enabled fields get a white background, and disabled ones take this panel's background. The
     * user/password fields are enabled only when both the section is enabled and the auth checkbox
     * is ticked.
     */
    private void setConfigEnabled(boolean b)
    {
        _sameProxyChkBox.setEnabled(b);
        _httpInfo.setInfoEnabled(b);
        _httpsInfo.setInfoEnabled(b);
        _authChkBox.setEnabled(b);
        setAuthEnabled(_authChkBox.isSelected() && b);
        _directHostsLbl.setEnabled(b);
        _directHostsTxtArea.setEnabled(b);
        _directHostsTxtArea.setBackground((b)?Color.WHITE:getBackground());
        _dhostInst.setEnabled(b);
        // setInfoEnabled(true) has just unlocked the https address fields. Reapplying same-proxy
        // locks them again and recopies the http values into them.
        if(_sameProxyChkBox.isSelected())
        {
            setSameProxy(_sameProxyChkBox.isSelected());
        }
    }

    private void setAuthEnabled(boolean b)
    {
        _userLbl.setEnabled(b);
        _userFld.setEnabled(b);
        _userFld.setBackground((b)?Color.WHITE:getBackground());
        _passLbl.setEnabled(b);
        _passFld.setEnabled(b);
        _passFld.setBackground((b)?Color.WHITE:getBackground());
    }

    private void setProtoInfo(Vector pInfo)
    {
        // Only three-element vectors of protocol, host and port are used; other sizes are ignored.
        // Elements are cast to String, so a non-String element throws ClassCastException.
        if(pInfo.size() == 3)
        {
            String proto = (String)pInfo.get(0);
            String host = (String)pInfo.get(1);
            String port = (String)pInfo.get(2);
            // Matching ignores case, so "HTTP" updates the http row; a protocol matching neither
            // row, such as "ftp", changes nothing.
            if(proto.equalsIgnoreCase(_httpInfo.getProto()))
            {
                _httpInfo.setProtocolInfo(host, port);
            }
            if(proto.equalsIgnoreCase(_httpsInfo.getProto()))
            {
                _httpsInfo.setProtocolInfo(host, port);
            }
        }

    }

    private void setSameProxy(boolean b)
    {
        // Turning same-proxy off makes the https fields editable again, and they keep the values
        // last copied into them.
        _httpsInfo.setAddressEnabled(!b);
        if(b)
        {
            // Copies the raw, untrimmed text of both http fields into the https row.
            _httpsInfo.setProtocolInfo(_httpInfo.getProxyHost(), _httpInfo.getProxyPort());
        }
    }

    /**
     * A non-static inner class, because it reads the outer _i18N and _sameProxyChkBox and calls
     * the outer setSameProxy.
     */
    class ProtocolInfo extends JPanel
    {
        private String _proto;
        private JLabel _protoLbl;
        private JTextField _proxyHost;
        private JLabel _instLbl;
        private IntegerTextField _proxyPort;
        private JLabel _portLbl;

        public ProtocolInfo(String label, String subLabel, String proto)
        {
            Font font = GeneralUtils.FONT_TAHOMA_11;
            Font miniFont = GeneralUtils.FONT_TAHOMA_9;
            // One listener is shared by the host and port fields. While same-proxy is on, leaving
            // either field recopies http into https, so https follows edits made in the http row.
            FocusListener fl = new FocusAdapter()
            {
                public void focusLost(FocusEvent evt)
                {
                    if(_sameProxyChkBox.isSelected())
                    {
                        setSameProxy(true);
                    }
                }
            };
            _proto = proto;
            
            _proxyHost = new JTextField();
            _proxyHost.setColumns(18);
            _proxyHost.setFont(font);
            _proxyHost.addFocusListener(fl);

            _proxyPort = new IntegerTextField(_i18N,0,6);
            _proxyPort.setColumns(6);
            _proxyPort.setFont(font);
            _proxyPort.addFocusListener(fl);
            
            _protoLbl = new JLabel(label+":");
            _protoLbl.setFont(font);
            _protoLbl.setHorizontalAlignment(JLabel.RIGHT);
            _portLbl = new JLabel(_i18N.getString("portLbl"));
            _portLbl.setFont(font);
            
            _instLbl = new JLabel(subLabel);
            _instLbl.setFont(miniFont);
            
            // Row 0 holds the protocol label, host field, port label and port field. Row 1 puts
            // the instruction text under the host column.
            GridBagConstraints gbc = new GridBagConstraints();
            this.setLayout(new GridBagLayout());
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.EAST;
            gbc.gridx = 0;
            gbc.weightx = 1.0;
            gbc.insets = new Insets(0,0,0,0);
            this.add(_protoLbl, gbc);
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridx++;
            gbc.weightx = 0.0;
            gbc.insets = new Insets(0,11,0,0);
            this.add(_proxyHost, gbc);
            gbc.gridx++;
            gbc.insets = new Insets(0,10,0,0);
            this.add(_portLbl, gbc);
            gbc.gridx++;
            gbc.insets = new Insets(0,11,0,0);
            this.add(_proxyPort, gbc);
            gbc.gridy = 1;
            gbc.gridx = 1;
            gbc.insets = new Insets(2,11,0,0);
            this.add(_instLbl, gbc);

        }

        /**
         * For example, proto "HTTPS" with host "h" and port "3128" gives "https=h:3128". The
         * result is null when either field is empty after trimming.
         */
        public String getProtocolInfo()
        {
            String proxyAddress = getProxyAddress();
            if(proxyAddress != null)
            {
                return _proto.toLowerCase() + "=" + proxyAddress;
            }
            else
            {
                return null;
            }
        }

        public void setProtocolInfo(String proxyHost, String proxyPort)
        {
            _proxyHost.setText(proxyHost);
            // An empty host clears the port whatever was passed, so a row never shows a port
            // without a host. The host is not trimmed first, so a host of spaces keeps its port.
            if(proxyHost.equalsIgnoreCase(""))
            {
                _proxyPort.setText("");
            }
            else
            {
                _proxyPort.setText(proxyPort);
            }
        }

        public String getProxyHost()
        {
            return _proxyHost.getText();
        }
        
        public String getProxyPort()
        {
            return _proxyPort.getText();
        }
        
        public String getProxyAddress()
        {
            // Both parts are trimmed, so "proxy " and " 80" give "proxy:80".
            String host = _proxyHost.getText().trim();
            String port = _proxyPort.getText().trim();
            if(host.equalsIgnoreCase("") || port.equalsIgnoreCase(""))
            {
                return null;
            }
            else
            {
                return host + ":" + port;
            }
        }

        public String getProto()
        {
            return _proto;
        }

        public void setInfoEnabled(boolean b)
        {
            setAddressEnabled(b);
            _protoLbl.setEnabled(b);
            _portLbl.setEnabled(b);
            _instLbl.setEnabled(b);
        }

        public boolean isInfoEnabled()
        {
            // Reports only the host field's state. The https row reads false while same-proxy
            // locks it, even though its labels are enabled.
            return _proxyHost.isEnabled();
        }

        /**
         * Touches only the two input fields, not the labels, which is why setSameProxy can lock
         * the https address alone.
         */
        public void setAddressEnabled(boolean b)
        {
            _proxyHost.setEnabled(b);
            _proxyHost.setBackground((b)?Color.WHITE:getBackground());
            _proxyPort.setEnabled(b);
            _proxyPort.setBackground((b)?Color.WHITE:getBackground());
        }

        public boolean isConfigured()
        {

            String host = _proxyHost.getText().trim();
            String port = _proxyPort.getText().trim();
            if(host.equalsIgnoreCase("") || port.equalsIgnoreCase(""))
            {
                return false;
            }
            else
            {
                return true;
            }
        }
    }
}
