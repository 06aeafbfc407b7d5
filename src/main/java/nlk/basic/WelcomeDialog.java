/*
 * Builds a modal dialog that collects name, organization, email, account and password through a
 * BusinessCardPanel, pre-filling the account from the operating-system user name. showDlg blocks
 * until the OK handler hides the dialog, then returns the selection code; the getters report the
 * collected values afterwards. On failure the OK handler shows the exception message and keeps the
 * dialog open. Only on success does it record account and password and set OK_SELECTED. Closing
 * the window asks for confirmation and, on yes, ends the whole program.
 */
package nlk.basic;

import core.util.CoreOptionPane;
import core.util.I18N;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import nlk.util.BusinessCardPanel;

import us.quadenia.swing.SafeJDialog;

/**
 * Welcome dialog asking the user for personal and account information.
 */
public class WelcomeDialog extends SafeJDialog {

    /**
     * Returned by showDlg after OK succeeded; otherwise _selection keeps its default of 0.
     */
    public static final int OK_SELECTED     = 1;


    public WelcomeDialog(JFrame frame) {
        super(frame);


        setTitle(_i18N.getString("welcomeDialogTitle"));
        // The window listener below decides instead: a yes answer calls System.exit(0), any other
        // answer leaves the dialog open.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                int result = JOptionPane.showConfirmDialog(WelcomeDialog.this, 
                                                           _i18N.getString("exitText"), 
                                                           _i18N.getString("exitTitle"), 
                                                           JOptionPane.YES_NO_OPTION);
                if (result == JOptionPane.YES_OPTION) {
                    System.exit(0);
                }
            }
        });
        // Modality makes setVisible(true) in showDlg block until the OK handler hides the dialog.
        setModal(true);

        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        getContentPane().setLayout(gbl);

        JTextArea explainArea = getPseudoWrappingLabel(_i18N.getString("explainText1") + " " + _i18N.getString("explainText2"));

        String userId = System.getProperty("user.name", "");
        // The login name is offered only if BusinessCardPanel accepts it as an account and it is
        // not the localized administrator name, compared ignoring case; e.g. "Administrator" is
        // cleared when that text is "administrator".
        if (userId == null || !BusinessCardPanel.isAccountValid(userId) || userId.equalsIgnoreCase(_i18N.getString("administrator"))) {
            userId = "";
        }
        _businessCardPanel = new BusinessCardPanel("", "", "", userId, "", true);

        JButton okBtn = new JButton(_i18N.getString("ok"));
        JButton helpBtn  = new JButton(_i18N.getString("help"));
        helpBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                CoreOptionPane.showMessageDialog(WelcomeDialog.this, _i18N.getString("helpText"), _i18N.getString("helpTitle"), JOptionPane.INFORMATION_MESSAGE);
            }
        });

        getRootPane().setDefaultButton(okBtn);
        okBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {

                // Account is checked before password, so only the first invalid field is reported
                // per click; returning leaves _selection unchanged and the dialog visible.
                try { _account = _businessCardPanel.getAccount(); }
                catch (Exception xcp) {
                    CoreOptionPane.showMessageDialog(WelcomeDialog.this, xcp.getMessage(), _i18N.getString("invalidAccountTitle"), JOptionPane.WARNING_MESSAGE);
                    return;
                }

                try { _password = _businessCardPanel.getPassword(); }
                catch (Exception xcp) {
                    CoreOptionPane.showMessageDialog(WelcomeDialog.this, xcp.getMessage(), _i18N.getString("invalidPasswordTitle"), JOptionPane.WARNING_MESSAGE);
                    return;
                }
                
                // Reached only after both values were read without error; hiding the dialog
                // releases the blocked showDlg call.
                _selection = OK_SELECTED;
                setVisible(false);
            }
        });

        JPanel okHelpPanel = new JPanel(new GridBagLayout());
        okHelpPanel.add(okBtn, gbc);
        // Changing insets after adding OK gives only the help button a 5-pixel gap on its left,
        // because the layout copies the constraints when each component is added.
        gbc.insets = new Insets(0, 5, 0, 0);
        okHelpPanel.add(helpBtn, gbc);
        
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.insets = new Insets(13, 13, 5, 13);
        gbl.setConstraints(explainArea, gbc);
        getContentPane().add(explainArea);
        
        gbc.insets = new Insets(5, 13, 5, 13);
        gbc.gridy = 2;
        gbc.weightx = 1;
        gbl.setConstraints(_businessCardPanel, gbc);
        getContentPane().add(_businessCardPanel);
        
        gbc.gridy = 3;
        gbc.anchor = GridBagConstraints.SOUTHEAST;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.insets = new Insets(5, 0, 13, 13);
        gbc.fill = GridBagConstraints.NONE;
        gbl.setConstraints(okHelpPanel, gbc);
        getContentPane().add(okHelpPanel);

        // The second pack, after the layout cache is invalidated, recomputes sizes so the
        // word-wrapping text area's height can follow the width chosen by the first pack.
        pack();
        gbl.invalidateLayout(getContentPane());
        pack();
    }


    /**
     * Shows the dialog.
     *
     */
    public int showDlg() {

        setVisible(true);

        return _selection;
    }

    /**
     * @return the name of user.
     */
    public String getName() {
        // Reads live from the card panel, unlike getAccount and getPassword, which return values
        // captured when OK succeeded.
        return _businessCardPanel.getName();
    }

    /**
     * @return the organization of the user.
     */
    public String getOrganization() {
        return _businessCardPanel.getOrganization();
    }

    /**
     * @return the e-mail address of the user
     */
    public String getEmail() {
        return _businessCardPanel.getEmail();
    }

    /**
     * @return The account name of the user
     */
    public String getAccount() {
        // Null until OK succeeds.
        return _account;
    }

    /**
     * @return The password of the user
     */
    public String getPassword() {
        return _password;
    }

    /**
     * Builds a read-only, transparent, borderless text area with word wrapping and the default
     * JLabel font, so it looks like a label that wraps; 30 columns sets its preferred width.
     */
    public static JTextArea getPseudoWrappingLabel(String label) {

        JLabel                  lbl = new JLabel();
        JTextArea               area = new JTextArea(label);

        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setBorder(null);
        area.setFont(lbl.getFont());
        area.setColumns(30);
        area.setBackground(null);
        area.setOpaque(false);

        return area;
    }

    /*
     * Instance attributes
     */

    private BusinessCardPanel   _businessCardPanel;

    private String              _password;
    private int                 _selection;
    private String              _account;
    
    /**
     * Initialized before the constructor body runs, so the constructor can read texts from it.
     */
    private I18N                _i18N   = new I18N("nlk.basic.encodings.WelcomeDialog");
}
