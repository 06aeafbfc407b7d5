/*
 * Modal Swing dialog that collects an administrator name and a password entered twice. The OK
 * button stays disabled until both the name and the first password field are non-empty; OK then
 * checks the optional regex and that both password fields match before closing. showDialog blocks
 * until the dialog is hidden and returns OK_OPTION, or 0 on cancel or close.
 */
package nlk.adminservice.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import us.quadenia.swing.SafeJDialog;

public class UserPassDlg extends SafeJDialog
{
  public static final int OK_OPTION = 1;

  public UserPassDlg(JFrame parent, String title, boolean editMode)
  {
    this(parent, title, editMode, null);
  }

  public UserPassDlg(JFrame parent, String title, boolean editMode, String validatePasswordRegex)
  {
    super(parent);

    setTitle(title);

    _editMode = editMode;
    _validatePasswordRegex = validatePasswordRegex;
    initComponents();

    pack();
  }

  public int showDialog()
  {
    // set the position
    if (getParent() != null) {
      // Centers over the parent; for example a parent at x=100 and 600 wide with a 200-wide dialog
      // gives x=100+(600-200)/2=300.
      int x = getParent().getX() + (getParent().getWidth() - getWidth()) / 2;
      int y = getParent().getY() + (getParent().getHeight() - getHeight()) / 2;

      setLocation(x, y);
    }

    // Reset on every show so that Cancel or closing the window returns 0 and never a stale
    // OK_OPTION.
    _option = 0;

    // clear common fields' scrolled text
    _usernameFld.setCaretPosition(0);
    _passwordFld.setCaretPosition(0);
    _confPassFld.setCaretPosition(0);

    _usernameFld.requestFocus();

    // Enables OK at once when the name and password were filled in beforehand through the setters,
    // since no key release has yet run the check.
    if ((_usernameFld.getText().length() > 0) &&
        (_passwordFld.getPassword().length > 0)) {
      _okBtn.setEnabled(true);
    }

    setModal(true);
    // Blocks here because the dialog is modal, until doOK or Cancel hides it.
    setVisible(true);
    return _option;
  }

  public void setUserName(String username)
  {
    _usernameFld.setText(username);
  }

  public String getUserName()
  {
    return _usernameFld.getText().trim();
  }

  public void setPassword(String password)
  {
    _passwordFld.setText(password);
    // Fills both fields so a preset password already passes the match check.
    _confPassFld.setText(password);
  }

  public String getPassword()
  {
    return new String(_passwordFld.getPassword());
  }

  private void doOK()
  {
    if (checkPassword()) {
      _option = OK_OPTION;
      setVisible(false);
    }
  }

  private boolean checkPassword()
  {
    String password = getPassword();
    String errorMsg = null;

    // Checks the regex first and the match second; either failure shows a message and moves focus
    // back to the password field with its text selected.
    if (validatePassword(password)) {
      if (password.equals(new String(_confPassFld.getPassword()))) {
        return true;
      }
      else {
        errorMsg = "Passwords do not match. Please enter the password again.";
      }
    }
    else {
      errorMsg = "A password cannot begin with a number or contain any unusual characters.";
    }

    if (errorMsg != null) {
      String title = getTitle();
      JOptionPane.showMessageDialog(this,
                                    errorMsg,
                                    title,
                                    JOptionPane.INFORMATION_MESSAGE);
      _passwordFld.requestFocus();
      _passwordFld.selectAll();
    }

    return false;
  }

  private boolean validatePassword(String password)
  {
    if (_validatePasswordRegex == null) {
      return true;
    }

    // String.matches needs the whole password to match, not just part of it.
    if (password.matches(_validatePasswordRegex)) {
      return true;
    }

    return false;
  }

  private void initComponents()
  {
    JPanel pane =  new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();

    JLabel usrLbl   = new JLabel("Administrator:");
    JLabel pwdLbl  = new JLabel("Password:");
    JLabel cpwdLbl = new JLabel("Confirm Password:");

    _usernameFld = new JTextField(20);
    _usernameFld.addKeyListener(new OkKeyListener(true));

    // In edit mode the name cannot be changed, only the password.
    if (_editMode) {
      _usernameFld.setEnabled(false);
    }

    _passwordFld = new JPasswordField(8);
    _passwordFld.addKeyListener(new OkKeyListener(true));

    _confPassFld = new JPasswordField(8);
    // The confirmation field passes false, so typing there does not change whether OK is enabled,
    // although Enter still triggers OK.
    _confPassFld.addKeyListener(new OkKeyListener(false));

    JPanel fldsPane = new JPanel(new GridBagLayout());

    // lbls
    gbc.anchor  = GridBagConstraints.EAST;
    gbc.gridy   = 0;
    gbc.insets  = new Insets(0, 0, 0, 5);
    fldsPane.add(usrLbl, gbc);
    gbc.insets  = new Insets(5, 0, 0, 5);
    gbc.gridy++;
    fldsPane.add(pwdLbl, gbc);
    gbc.gridy++;
    fldsPane.add(cpwdLbl, gbc);

    // fields
    gbc.fill    = GridBagConstraints.HORIZONTAL;
    gbc.anchor  = GridBagConstraints.WEST;
    gbc.weightx = 1;
    gbc.gridy   = 0;
    gbc.gridx   = 1;
    gbc.insets  = new Insets(0, 0, 0, 5);
    fldsPane.add(_usernameFld, gbc);
    gbc.insets  = new Insets(5, 0, 0, 5);
    gbc.gridy++;
    // The name field stretches across the column but the password fields keep their preferred
    // width.
    gbc.fill    = GridBagConstraints.NONE;
    fldsPane.add(_passwordFld, gbc);
    gbc.gridy++;
    fldsPane.add(_confPassFld, gbc);

    // btns
    JPanel btnsPane = new JPanel(new GridBagLayout());

    _okBtn = new JButton("OK");
    _okBtn.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          doOK();
        }
      });
    _okBtn.setEnabled(false);

    _cancelBtn = new JButton("Cancel");
    _cancelBtn.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          setVisible(false);
        }
      });

    gbc        = new GridBagConstraints();
    gbc.weightx = 1;
    gbc.anchor = GridBagConstraints.EAST;
    btnsPane.add(_okBtn, gbc);
    gbc.insets = new Insets(0, 11, 0, 0);
    gbc.gridx = 1;
    btnsPane.add(_cancelBtn, gbc);

    // main pane
    gbc        = new GridBagConstraints();
    gbc.fill   = GridBagConstraints.BOTH;
    gbc.weightx = 1;
    gbc.weighty = 1;
    gbc.insets = new Insets(13, 13, 0, 13);
    pane.add(fldsPane, gbc);
    gbc.gridy = 1;
    gbc.insets = new Insets(20, 13, 13, 13);
    gbc.fill   = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.EAST;
    pane.add(btnsPane, gbc);

    setContentPane(pane);
  }

  private class OkKeyListener extends KeyAdapter
  {
    boolean _validate;

    OkKeyListener(boolean validate)
    {
      _validate = validate;
    }

    public void keyReleased(KeyEvent ke)
    {
      if (_validate) {
        // The name is not trimmed here, so a name made only of spaces still enables OK, though
        // getUserName later trims it.
        _okBtn.setEnabled(
            !_usernameFld.getText().equalsIgnoreCase("") &&
            (_passwordFld.getPassword().length > 0));
      }
    }

    public void keyPressed(KeyEvent ke)
    {
      // Enter acts as OK only while the button is enabled, so it cannot bypass the non-empty rule.
      if (_okBtn.isEnabled() &&
          (ke.getKeyCode() == KeyEvent.VK_ENTER)) {
          doOK();
      }
    }
  }

  public static void main(String[] args)
  {
    UserPassDlg dlg = new UserPassDlg(null, "title", true);
    dlg.setVisible(true);
  }

  JOptionPane p;
  JTextField _usernameFld;
  JPasswordField _passwordFld;
  JPasswordField _confPassFld;

  JButton _okBtn;
  JButton _cancelBtn;
  /**
   * 0 until doOK sets OK_OPTION after a successful check.
   */
  int    _option;
  boolean _editMode;
  private String _validatePasswordRegex;
}
