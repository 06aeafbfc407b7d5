/*
 * Builds the place manager module's settings page: a scope entry, two check periods in minutes,
 * and buttons for security settings and defaults. initializeValues loads the module's scope,
 * periods and secure mode plus the PKI parameters stored in CMapSettings; okSelected runs
 * applyChanges, which writes the values back, stores and installs PKI socket factories when the
 * security dialog changed them, and refreshes the module when the scope or a period changed. The
 * nested SecuritySettingsDialog edits the SSL-only flag and PKI parameters, returning them only on
 * OK. initializeValues must run before the security button is pressed, because that dialog's
 * parent comes from the saved parent dialog.
 */
package nlk.placeManager.gui;

import core.base.CoreDialog;
import core.base.CoreWnd;
import core.event.ModuleEvt;
import core.util.CoreOptionPane;
import core.util.I18N;
import core.util.SysUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import nlk.placeManager.PlaceManagerMod;
import nlk.profile.ProfilePanel;
import nlk.resio.RequestHandler;
import nlk.util.CMapSettings;
import nlk.util.GeneralUtils;
import nlk.util.IntegerTextField;

import us.quadenia.net.ssl.AuthenticatedSocketFactory;
import us.quadenia.net.ssl.CustomSSLSocketFactory;
import us.quadenia.net.ssl.PKIParams;
import us.quadenia.swing.SafeJDialog;

public class SettingsProfilePanel extends ProfilePanel
{
    /**
     * Wraps either an editable JTextField or a read-only JLabel behind one text API, chosen once
     * at construction; the label form shows the text in double quotes.
     */
    private class MyTextField
    {
        public MyTextField(boolean editable)
        {
            _editable = editable;
            if (_editable)
                _editableFld = new JTextField();
            else
                _nonEditableFld = new JLabel();

            _text = "";
        }

        public javax.swing.JComponent getComponent()
        {
            if (_editable)
                return _editableFld;
            return _nonEditableFld;
        }

        public void setText(String s)
        {
            _text = s;
            if (_editable)
                _editableFld.setText(_text);
            else
                _nonEditableFld.setText("\""+_text+"\"");
        }

        /**
         * Editable form returns the live field content, so user edits count; read-only form
         * returns the last setText value without the quotes, e.g. setText("abc") displays the text
         * in quotes but getText gives abc.
         */
        public String getText()
        {
            if (_editable)
                return _editableFld.getText();

            return _text;
        }

        private JTextField _editableFld;
        private JLabel _nonEditableFld;
        private boolean _editable;
        private String _text;
    }

    public SettingsProfilePanel(core.base.Module module, CMapSettings cmapSettings)
    {
        // Every later step calls place-manager methods on the module, so any other module type is
        // rejected with IllegalArgumentException.
        if( !( module instanceof PlaceManagerMod ) )
        {
            throw new IllegalArgumentException( "module must be an instance of PlaceManagerMod" );
        }

        _pmm = (PlaceManagerMod) module;
        _cmapSettings = cmapSettings;
        // Decides below whether the scope is shown as an editable field or a read-only label.
        _isPublicRelease = _pmm.isPublicVersion();

        setLayout(new GridBagLayout());
        setBorder(new EmptyBorder(new Insets(0,13,0,13)));

        initComponents();
    }

    /**
     * Loads the module's current values into the controls. The old periods are kept unconverted so
     * applyChanges can tell whether a period changed, and _pkiParamsChanged is cleared so only a
     * confirmed security dialog marks the PKI settings for saving.
     */
    public void initializeValues( CoreDialog parent )
    {
        _parentDlg = parent;

        setScope(_pmm.getScope());
        _oldLocationPeriod = _pmm.getLocationPeriod();
        _oldStatusPeriod = _pmm.getStatusPeriod();
        setLocationPeriod( PlaceManagerMod.millisToMinutes(_oldLocationPeriod));
        setStatusPeriod( PlaceManagerMod.millisToMinutes(_oldStatusPeriod));

        _sslOnly = _pmm.getSecureMode();
        if (_sslOnlyBox != null)
            _sslOnlyBox.setSelected(_sslOnly);

        _pkiParams = PKIParams.getPKIParams(_cmapSettings);
        _pkiParamsChanged = false;
    }

    /**
     * Pushes the page's values into the module. Timer periods and secure mode are always set; PKI
     * parameters are stored and socket factories replaced only if the security dialog was
     * confirmed since initializeValues.
     */
    public void applyChanges()
    {
        boolean doRefresh = false;

        if (!_pmm.getScope().equals(getScope()))
        {
            String scopeList = getScope();
            _pmm.setScope(scopeList);
            doRefresh = true;
        }

        // The fields hold minutes, so they are converted back with minutesToMillis before being
        // set and compared with the values saved in initializeValues.
        long locationPeriod = PlaceManagerMod.minutesToMillis(getLocationPeriod());
        long statusPeriod = PlaceManagerMod.minutesToMillis(getStatusPeriod());

        _pmm.setTimerPeriods(locationPeriod, statusPeriod);

        _pmm.setSecureMode(_sslOnly);

        if (_pkiParamsChanged)
        {
            PKIParams.putPKIParams(_pkiParams, _cmapSettings);

            // With no PKI parameters the default HTTPS factory becomes a plain
            // CustomSSLSocketFactory; with parameters it becomes an AuthenticatedSocketFactory
            // built from them. RequestHandler's default factory is reset in both cases.
            if (_pkiParams == null)
            {
                RequestHandler.setDefaultSocketFactory();
                HttpsURLConnection.setDefaultSSLSocketFactory(new CustomSSLSocketFactory());
            }
            else
            {
                RequestHandler.setDefaultSocketFactory();
                // If the authenticated factory cannot be built, the stack trace is printed and the
                // HTTPS default factory stays as it was, though the parameters have already been
                // stored.
                try
                {
                    HttpsURLConnection.setDefaultSSLSocketFactory(new AuthenticatedSocketFactory(_pkiParams));
                }
                catch (Exception xcp)
                {
                    xcp.printStackTrace();
                }
            }
        }

        // Either period differing from the one loaded in initializeValues triggers a refresh, as
        // does a scope change above.
        if (locationPeriod != _oldLocationPeriod || statusPeriod != _oldStatusPeriod)
            doRefresh = true;

        if (doRefresh)
            _pmm.refresh();
    }

    /**
     * Changes are applied at once when the settings dialog's OK is chosen; no ModuleEvt is
     * returned.
     */
    public ModuleEvt okSelected(CoreDialog parent) throws Exception
    {
        applyChanges();
        return null;
    }

    public int getLocationPeriod()
    {
        return _locationPeriodFld.getValue();
    }

    public void setLocationPeriod(int value)
    {
        // Setting text programmatically fires no key event, so the minute label is updated
        // explicitly here.
        _locationPeriodFld.setText("" + value);
        updateLocationPeriodChanged();
    }

    public int getStatusPeriod()
    {
        return _statusPeriodFld.getValue();
    }

    public void setStatusPeriod(int value)
    {
        _statusPeriodFld.setText("" + value);
        updateStatusPeriodChanged();
    }

    /**
     * Trimmed, so spaces around the scope are ignored both when comparing with the module's scope
     * and when storing it.
     */
    public String getScope()
    {
        return _scopeFld.getText().trim();
    }

    public void setScope(String scope)
    {
        _scopeFld.setText(scope);
    }

    public boolean getSSLOnly()
    {
        return _sslOnly;
    }

    /**
     * Restores default periods of 1800000 and 900000 ms (30 and 15 minutes), the module's default
     * scope, and clears SSL-only and PKI parameters; nothing reaches the module until
     * applyChanges.
     */
    private void setDefaults()
    {
        setLocationPeriod(PlaceManagerMod.millisToMinutes(1800000));
        setStatusPeriod(PlaceManagerMod.millisToMinutes(900000));
        setScope(_pmm.getDefaultScope());
        _sslOnly = false;
        _pkiParams = null;
    }

    private void initComponents()
    {
        JPanel newPlacesPanel = new JPanel();
        newPlacesPanel.setLayout(new GridBagLayout());
        JLabel checkNewPlacesLbl = new JLabel(_i18n.getString("newPlacesLbl"));
        _locationPeriodFld = new IntegerTextField(_i18n, 0, 3);
        _locationPeriodFld.addKeyListener( new KeyAdapter()
            {
                public void keyReleased(KeyEvent ke)
                {
                    updateLocationPeriodChanged();
                }
            });
        _locationPeriodFld.setHorizontalAlignment(SwingConstants.RIGHT);
        _newMin = new JLabel(" "+_i18n.getString("minutes"));

        JPanel statusPanel = new JPanel();
        statusPanel.setLayout(new GridBagLayout());
        JLabel checkStatusLbl = new JLabel(_i18n.getString("statusLbl"));
        _statusPeriodFld = new IntegerTextField(_i18n, 0, 3);
        _statusPeriodFld.addKeyListener( new KeyAdapter()
            {
                public void keyReleased(KeyEvent ke)
                {
                    updateStatusPeriodChanged();
                }
            });
        _statusPeriodFld.setHorizontalAlignment(SwingConstants.RIGHT);
        _statusMin = new JLabel(" "+_i18n.getString("minutes"));

        JPanel scopePanel = new JPanel();
        scopePanel.setLayout(new GridBagLayout());
        JLabel scopeLbl = new JLabel(_i18n.getString("scopeLbl"));
        _scopeFld = new MyTextField(!_isPublicRelease); // editable only when not a public release
        // Fixes the editable field's height at 21 while keeping its current width.
        if (!_isPublicRelease)
            _scopeFld.getComponent().setSize(_scopeFld.getComponent().getWidth(), 21);
        JLabel scopeAfterLbl = new JLabel(_i18n.getString("scopeAfterLbl"));
        JLabel scopeUnderLbl = new JLabel(_i18n.getString("scopeUnderLbl"));
        scopeUnderLbl.setFont(GeneralUtils.FONT_TAHOMA_9);

        JButton securityBtn = new JButton(_i18n.getString("securityBtn"));
        securityBtn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    // Opens the security dialog with the page's current choices; on OK its results
                    // replace them and mark the PKI settings for saving in applyChanges, on cancel
                    // nothing changes.
                    SecuritySettingsDialog dlg =
                        new SecuritySettingsDialog(_sslOnly,_pkiParams,_cmapSettings,_parentDlg.getParentWnd());
                    SysUtils.centerDialog(dlg);
                    if (dlg.showDlg() == SecuritySettingsDialog.OK_SELECTED)
                    {
                        _sslOnly = dlg.getSSLOnly();
                        _pkiParams = dlg.getPKIParams();
                        _pkiParamsChanged = true;
                    }
                }
            });

        _defaultBtn = new JButton(_i18n.getString("defaultBtn"));
        _defaultBtn.setMargin(new Insets(_defaultBtn.getMargin().top, 14, _defaultBtn.getMargin().bottom, 14));
        _defaultBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                setDefaults();
            }
        });

        GridBagConstraints gbc;

        // GridBag for "scope" row
        
        gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;

        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(0,0,0,5);
        scopePanel.add(scopeLbl,gbc);

        // Public releases put scope on one row with the trailing label taking the spare width;
        // otherwise the field stretches too and the hint label goes on a second row under the
        // field's column.
        if (_isPublicRelease)
        {
            gbc.insets = new Insets(0,0,0,0);
            scopePanel.add(_scopeFld.getComponent(),gbc);

            gbc.weightx = 1.0;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.insets = new Insets(0,5,0,0);
            scopePanel.add(scopeAfterLbl,gbc);
        }
        else
        {
            gbc.weighty = 1.0;
            gbc.weightx = 1.0;
            gbc.insets = new Insets(0,0,0,0);
            scopePanel.add(_scopeFld.getComponent(),gbc);

            gbc.insets = new Insets(0,5,0,0);
            scopePanel.add(scopeAfterLbl,gbc);

            gbc.gridy = 1;
            gbc.gridx = 1;
            gbc.insets = new Insets(5,0,0,0);
            scopePanel.add(scopeUnderLbl,gbc);
        }

        // GridBag for "new places" row

        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(0,0,0,5);
        newPlacesPanel.add(checkNewPlacesLbl,gbc);
        newPlacesPanel.add(_locationPeriodFld,gbc);
        // gridheight 0 is REMAINDER, and gridwidth REMAINDER ends the row, so the minutes label
        // takes the rest of the row and its spare width.
        gbc.gridheight = 0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(0,0,0,0);
        newPlacesPanel.add(_newMin,gbc);

        // GridBag for "status" row

        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(0,0,0,5);
        statusPanel.add(checkStatusLbl,gbc);
        statusPanel.add(_statusPeriodFld,gbc);
        gbc.gridheight = 0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(0,0,0,0);
        statusPanel.add(_statusMin,gbc);

        // GridBag for the check panel

        JPanel checkPanel = new JPanel();
        checkPanel.setLayout(new GridBagLayout());
        // The leading space keeps the title text off the border line.
        String title = " "+_i18n.getString("checkTitle");
        checkPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(title),
            BorderFactory.createEmptyBorder(13,13,13,13)));
        gbc = new GridBagConstraints();
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        checkPanel.add(scopePanel,gbc);
        gbc.gridy ++;
        gbc.insets = new Insets(10,0,0,0);
        checkPanel.add(newPlacesPanel,gbc);
        gbc.gridy ++;
        checkPanel.add(statusPanel,gbc);

        // The check panel spans both columns of the page and takes all spare space; the security
        // and default buttons share the next row, left and right.
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.gridy = 0;
        add(checkPanel,gbc);

        // securityBtn and _defaultBtn

        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill   = GridBagConstraints.NONE;
        gbc.weighty = 0.0;
        gbc.weightx = 0.0;
        gbc.gridy ++;

        gbc.insets = new Insets(7,0,0,0);
        gbc.gridwidth = 1;
        add(securityBtn,gbc);

        gbc.gridx = 1;
        gbc.anchor = GridBagConstraints.EAST;
        add(_defaultBtn,gbc);
    }

    /**
     * Picks the singular label only for exactly 1; e.g. 1 gives "minute", while 0 and 15 give
     * "minutes".
     */
    private void updateLocationPeriodChanged()
    {
        int value = _locationPeriodFld.getValue();
        if (value == 1)
            _newMin.setText(" "+_i18n.getString("minute"));
        else
            _newMin.setText(" "+_i18n.getString("minutes"));
    }

    private void updateStatusPeriodChanged()
    {
        int value = _statusPeriodFld.getValue();

        if (value == 1)
            _statusMin.setText(" "+_i18n.getString("minute"));
        else
            _statusMin.setText(" "+_i18n.getString("minutes"));
    }

    private IntegerTextField _locationPeriodFld;
    private IntegerTextField _statusPeriodFld;
    private JLabel _newMin;
    private JLabel _statusMin;
    private MyTextField _scopeFld;
    private JButton _defaultBtn;

    /**
     * Static so the static SecuritySettingsDialog can use the same strings, since it cannot reach
     * instance members of the page.
     */
    private static I18N _i18n = new I18N("nlk.placeManager.encodings.PlacesProfilePanel");
    private boolean _isPublicRelease;
    /**
     * _sslOnly and _pkiParams hold the page's working copy, set by initializeValues, the security
     * dialog and setDefaults, and written to the module only in applyChanges.
     */
    private boolean _sslOnly;
    private PKIParams _pkiParams;
    private int _oldLocationPeriod;
    private int _oldStatusPeriod;
    private CoreDialog _parentDlg;
    private CMapSettings _cmapSettings;
    private JCheckBox _sslOnlyBox;
    /**
     * Set only by a confirmed security dialog and cleared by initializeValues; decides whether
     * applyChanges stores and installs PKI parameters.
     */
    private boolean _pkiParamsChanged = false;

    private PlaceManagerMod _pmm;

	/**
	 * Modal dialog for the SSL-only flag and optional PKI parameters. The PKI panel is enabled
	 * only while its checkbox is ticked; showDlg blocks until the dialog hides and returns which
	 * button closed it, and getPKIParams is null unless OK was accepted with PKI enabled.
	 */
	public static class SecuritySettingsDialog extends SafeJDialog
	{
	    public SecuritySettingsDialog(boolean sslOnly, PKIParams pkiParams, CMapSettings cmapSettings, CoreWnd wnd)
	    {
	        // Uses the window's dialog parent frame as owner.
	        this(sslOnly, pkiParams, cmapSettings, wnd.getDialogParentFrame());
	    }

	    public SecuritySettingsDialog(boolean sslOnly, PKIParams pkiParams, CMapSettings cmapSettings, JFrame frame)
	    {
	        super(frame);
	        setModal(true);
	        getContentPane().setLayout(new GridBagLayout());
	        setTitle(_i18n.getString("securitySettingsTitle"));

	        _sslOnlyBox = new JCheckBox(_i18n.getString("sslOnly"));

	        _enablePKIBox = new JCheckBox(_i18n.getString("enablePKI"));
	        _enablePKIBox.addItemListener(
	                new ItemListener()
	                {
	                    public void itemStateChanged(ItemEvent ie)
	                    {
	                        _pkiConfig.setEnabled(_enablePKIBox.isSelected());
	                    }
	                });

	        _pkiConfig = new PKIConfigPanel(cmapSettings,frame);
	        // Starts disabled; setPKIParams below ticks the checkbox for non-null parameters, and
	        // the item listener then enables the panel.
	        _pkiConfig.setEnabled(false);

	        GridBagConstraints gbc = new GridBagConstraints();
	        gbc.anchor = GridBagConstraints.NORTHWEST;
	        gbc.gridx = 0;
	        gbc.gridy = 0;

	        JPanel okCancel = new JPanel(new GridBagLayout());
	        JButton okBtn = new JButton(_i18n.getString("ok"));
	        okBtn.addActionListener(new ActionListener()
	        {
	            public void actionPerformed(ActionEvent ae)
	            {
	                doOKSelected();
	            }
	        });
	        JButton cancelBtn = new JButton(_i18n.getString("cancel"));
	        cancelBtn.addActionListener(new ActionListener()
	        {
	            public void actionPerformed(ActionEvent ae)
	            {
	                // Closing the window any other way also leaves CANCEL_SELECTED, its initial
	                // value, so the caller keeps its own values.
	                _selection = CANCEL_SELECTED;
	                setVisible(false);
	            }
	        });

	        okCancel.add(okBtn,gbc);
	        gbc.gridx++;
	        gbc.insets = new Insets(0,10,0,0);
	        okCancel.add(cancelBtn,gbc);

	        gbc.gridx = 0;
	        gbc.insets = new Insets(13,13,5,13);
	        getContentPane().add(_sslOnlyBox,gbc);

	        gbc.gridy ++;
	        gbc.insets = new Insets(5,13,5,13);
	        getContentPane().add(_enablePKIBox,gbc);

	        gbc.gridy ++;
	        gbc.fill    = GridBagConstraints.BOTH;
	        gbc.weightx = 1.0;
	        gbc.weighty = 1.0;
	        gbc.insets  = new Insets(5,35,5,13);
	        getContentPane().add(_pkiConfig,gbc);

	        gbc.fill    = GridBagConstraints.NONE;
	        gbc.weightx = 0.0;
	        gbc.weighty = 0.0;
	        gbc.gridy ++;
	        gbc.anchor  = GridBagConstraints.SOUTHEAST;
	        gbc.insets  = new Insets(5,13,13,13);
	        getContentPane().add(okCancel,gbc);

	        setSSLOnly(sslOnly);
	        setPKIParams(pkiParams);

	        pack();
	    }

	    public int showDlg()
	    {
	        setVisible(true);
	        // Because the dialog is modal, _selection is read only after OK or Cancel has hidden
	        // it.
	        return _selection;
	    }

	    public boolean getSSLOnly()
	    {
	        return _sslOnlyBox.isSelected();
	    }

	    public void setSSLOnly(boolean sslOnly)
	    {
	        _sslOnlyBox.setSelected(sslOnly);
	    }

	    public PKIParams getPKIParams()
	    {
	        return _pkiParams;
	    }

	    /**
	     * The checkbox change enables or disables the config panel through the item listener; the
	     * parameters, null included, are handed to the panel either way.
	     */
	    public void setPKIParams(PKIParams params)
	    {
	        if (params != null)
	            _enablePKIBox.setSelected(true);
	        else
	            _enablePKIBox.setSelected(false);
	        _pkiConfig.setPKIParams(params);
	    }

	    public static final int OK_SELECTED = 1;
	    public static final int CANCEL_SELECTED = 0;

	    private int _selection = CANCEL_SELECTED;

	    private JCheckBox _sslOnlyBox;
	    private JCheckBox _enablePKIBox;
	    private PKIConfigPanel _pkiConfig;
	    private PKIParams _pkiParams = null;

	    public void doOKSelected()
	    {
	        // With PKI enabled the panel's parameters are read; if that throws, its message is
	        // shown as a warning and the dialog stays open with _selection unchanged, so the user
	        // can correct the entry or cancel. With PKI off, null parameters make applyChanges
	        // install the plain factory.
	        if (_enablePKIBox.isSelected())
	        {
	        	try
	        	{
	        		_pkiParams = _pkiConfig.getPKIParams();
	        	}
	        	catch (Exception xcp)
	        	{
	                CoreOptionPane.showMessageDialog(
	                        this,xcp.getMessage(),
	                        _i18n.getString("securitySettingsErrorTitle"),
	                        JOptionPane.WARNING_MESSAGE);
	        		return;
	        	}
	        }
	        else
	            _pkiParams = null;

	        _selection = OK_SELECTED;
	        setVisible(false);
	    }
	}
}
