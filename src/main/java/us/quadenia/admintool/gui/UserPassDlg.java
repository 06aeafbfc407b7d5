package us.quadenia.admintool.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The account dialog of nlk.adminservice.gui.UserPassDlg (user name, password twice) with the
 * account's e-mail address as well, shown between the fields and the buttons.
 */
public class UserPassDlg extends nlk.adminservice.gui.UserPassDlg
{
    public UserPassDlg(JFrame parent, String title, boolean editMode)
    {
        super(parent, title, editMode);

        _emailFld = new JTextField(20);

        JPanel emailPane = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets = new Insets(0, 0, 0, 5);
        emailPane.add(new JLabel("E-mail:"), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        emailPane.add(_emailFld, gbc);

        // The base pane holds the fields in row 0 and the buttons in row 1; the buttons move to
        // row 2 and the e-mail row takes row 1.
        JPanel pane = (JPanel)getContentPane();
        GridBagLayout layout = (GridBagLayout)pane.getLayout();
        // The buttons are taken as the last component of the content pane, so this must run before
        // the e-mail pane is added below, which would then be last.
        Component buttons = pane.getComponent(pane.getComponentCount() - 1);
        // GridBagLayout hands out a copy of the constraints, so the change takes effect only
        // through setConstraints.
        GridBagConstraints btnGbc = layout.getConstraints(buttons);
        btnGbc.gridy = 2;
        layout.setConstraints(buttons, btnGbc);

        gbc = new GridBagConstraints();
        gbc.gridy = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(5, 13, 0, 13);
        pane.add(emailPane, gbc);

        // Packed again so the dialog grows to fit the e-mail row.
        pack();
    }

    public void setEmail(String email)
    {
        _emailFld.setText(email);
    }

    public String getEmail()
    {
        return _emailFld.getText().trim();
    }

    private final JTextField _emailFld;
}
