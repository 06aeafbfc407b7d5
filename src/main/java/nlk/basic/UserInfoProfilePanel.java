/*
 * Lets the user view and edit their stored user information through a BusinessCardPanel, and clear
 * saved account passwords. initializeValues records the parent dialog used by the confirmation box
 * and loads the UserInfo kept in CMapSettings into the card fields. okSelected compares the five
 * card fields with that loaded copy and saves a new UserInfo only when something differs. It
 * returns a UserInfoChangedEvt in that case and null otherwise.
 */
package nlk.basic;

import core.base.CoreDialog;
import core.event.ModuleEvt;
import core.util.CoreOptionPane;
import core.util.I18N;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import nlk.acl.xml.XmlProfileHelper;
import nlk.event.basic.UserInfoChangedEvt;
import nlk.profile.ProfilePanel;
import nlk.resio.PrivServer;
import nlk.resio.RequestHandler;
import nlk.util.BusinessCardPanel;
import nlk.util.CMapSettings;
import nlk.util.UserInfo;

public class UserInfoProfilePanel extends ProfilePanel {

    public UserInfoProfilePanel(core.base.Module module, CMapSettings cmapSettings) {
        super();

        _module = module;
        _cmapSettings = cmapSettings;

	    GridBagLayout gbl = new GridBagLayout();
	    GridBagConstraints gbc = new GridBagConstraints();

        setLayout(gbl);

        // Starts with empty fields; real values arrive in initializeValues.
        _businessCardPanel = new BusinessCardPanel("", "", "", "", "");
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(0, 13, 0, 13);
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbl.setConstraints(_businessCardPanel, gbc);
        add(_businessCardPanel);

        // _i18N is usable here because field initializers run before the constructor body.
        JButton clearPasswordsBtn = new JButton(_i18N.getString("clearPasswordsBtn"));
	    clearPasswordsBtn.addActionListener(new ActionListener() {
	        public void actionPerformed(ActionEvent ae) {
	            String[] options = {_i18N.getString("yes"), _i18N.getString("no")};
	            // Proceeds only when the returned choice is 0, the position of the "yes" label in
	            // options; it then clears both the accounts profile stored in the working
	            // directory and the accounts held for the current session.
	            if (0 == CoreOptionPane.showMessage(_parent, _i18N.getString("clearPasswordsTitle"), _i18N.getString("clearPasswordsText"),
		                                                     options, options[0], JOptionPane.ERROR_MESSAGE)) {

                    System.out.println("UserInfoProfilePanel::<init>: Erasing permanently cached accounts/passwords.");
                    XmlProfileHelper.resetAccountsProfile(PrivServer.getWorkingDirectory());

                    System.out.println("UserInfoProfilePanel::<init>: Erasing session accounts/passwords.");
                    RequestHandler.resetTransientAccounts();
		        }
	        }
	    });
	    gbc.anchor = GridBagConstraints.CENTER;
	    gbc.insets = new Insets(8, 13, 0, 13);
	    gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        // Row 1 puts the button under the card panel; zero weights and no fill keep it at its
        // natural size while the card panel takes the spare space.
        gbc.gridy = 1;
	    add(clearPasswordsBtn, gbc);
    }
    
    public void initializeValues(CoreDialog parent) {
        _parent = parent;
        
        // May yield null, in which case the card fields keep their current contents and okSelected
        // treats the values as changed.
        _userInfo = UserInfo.getUserInfo(_cmapSettings);

        if (_userInfo != null) {
            _businessCardPanel.setName(_userInfo.getName());
            _businessCardPanel.setOrganization(_userInfo.getOrganization());
            _businessCardPanel.setEmail(_userInfo.getEmail());
            _businessCardPanel.setAccount(_userInfo.getAccount());
            _businessCardPanel.setPassword(_userInfo.getPassword());
        }
    }


    public ModuleEvt okSelected(CoreDialog parent) throws Exception {
        ModuleEvt evt = null;
        
        // A null _userInfo, meaning nothing was loaded, always counts as a change; otherwise one
        // differing field out of name, organization, email, account and password is enough, e.g. a
        // new password alone still saves the whole record.
        if (_userInfo == null                                                                   ||
                !_userInfo.getName().equals(_businessCardPanel.getName())                       ||
                !_userInfo.getOrganization().equals(_businessCardPanel.getOrganization())       ||
                !_userInfo.getEmail().equals(_businessCardPanel.getEmail())                     ||
                !_userInfo.getAccount().equals(_businessCardPanel.getAccount())                 ||
                !_userInfo.getPassword().equals(_businessCardPanel.getPassword())) {

            _userInfo = new UserInfo(_businessCardPanel.getName(),
                                     _businessCardPanel.getOrganization(),
                                     _businessCardPanel.getEmail(),
                                     _businessCardPanel.getAccount(),
                                     _businessCardPanel.getPassword());
            // Persists into the same settings object read in initializeValues, and the new
            // instance becomes the baseline for the next comparison.
            UserInfo.setUserInfo(_userInfo, _cmapSettings);
            
            evt = new UserInfoChangedEvt(_module);
        }

        return evt;
    }

    /**
     * Set only by initializeValues; used as the owner of the clear-passwords confirmation.
     */
    private CoreDialog _parent;

    private I18N _i18N = new I18N("nlk.basic.encodings.UserInfoProfilePanel");

    private core.base.Module        _module;
    private CMapSettings            _cmapSettings;
    private BusinessCardPanel       _businessCardPanel;     // user info
    private UserInfo                _userInfo;
}
