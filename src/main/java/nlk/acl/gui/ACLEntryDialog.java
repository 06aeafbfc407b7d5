/*
 * Provides a modal Swing dialog for creating or editing one access-control entry: a user identity
 * plus a set of folder permission strings. The constructor builds one of two layouts. A new entry
 * gets a user-type combo box that switches the editable fields; an existing entry shows the fixed
 * user. It then checks the permission boxes from the given vector and attaches listeners that keep
 * the boxes consistent. showDlg blocks until OK or Cancel hides the dialog. OK validates on a
 * background thread, resolves directory names through the static getPrincipal lookup, rebuilds
 * _permissions and leaves the results in public fields for the caller. Nested dialogs choose among
 * several directory matches or enter a new password, and PrincipalLabel shows a chosen principal
 * with an icon.
 */
package nlk.acl.gui;

import core.base.CoreDialog;
import core.base.CoreWnd;
import core.util.CoreOptionPane;
import core.util.CoreProgressDialog;
import core.util.I18N;
import core.util.ImageLoader;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import nlk.acl.directory.SearchFilter;
import nlk.acl.directory.TooManyResultsXcp;
import nlk.acl.directory.ldap.LDAPPrincipal;
import nlk.base.ObjectId;
import nlk.exception.resio.ResioXcp;
import nlk.exception.resio.ResioXcpHelper;
import nlk.util.BusinessCardPanel;
import nlk.util.FolderFetcher;

import us.quadenia.security.acl.Group;

/**
 * Callers construct the dialog, call showDlg, and on OK_SELECTED read _userId, _principal,
 * _newPassword and _permissions; which of these carry a value depends on the user type chosen and
 * on whether the entry is new.
 */
public class ACLEntryDialog extends CoreDialog
{
  //==========================================================================
  public ACLEntryDialog(String userId,
                        Vector permissions,
                        CoreWnd parent,
                        boolean newEntry,
                        boolean showCreator)
  {
    // No server id is passed, so both capability flags keep their field defaults (directory off,
    // standard on), and a new entry offers only the new-user, anonymous and optional creator
    // types.
    this(userId, null, permissions, parent, newEntry, showCreator, null, null);
  }

  //==========================================================================
  public ACLEntryDialog(String userId,
                        Vector permissions,
                        CoreWnd parent,
                        boolean showCreator,
                        ObjectId serverId)
  {
    // Always opens in edit mode (newEntry false) for an existing user id, with directory and
    // standard support read from the given server.
    this(userId, null, permissions, parent, false, showCreator, null, serverId);
  }

  //==========================================================================
  public ACLEntryDialog(Principal principal,
                        Vector permissions,
                        CoreWnd parent,
                        boolean newEntry,
                        boolean showCreator,
                        FolderFetcher ff,
                        ObjectId serverId)
  {
    // userId is passed as null here; the edit-mode layout checks principal != null before touching
    // _userId, so a non-null principal is needed when newEntry is false.
    this(null, principal, permissions, parent, newEntry, showCreator, ff, serverId);
  }

  //==========================================================================
  private ACLEntryDialog(String userId,
                         Principal principal,
                         Vector permissions,
                         CoreWnd parent,
                         boolean newEntry,
                         boolean showCreator,
                         FolderFetcher ff,
                         ObjectId serverId)
  {
    super(parent);

    _ff = ff;
    _serverId = serverId;
    // The caller's vector is left as it was; OK rewrites only this copy, which the caller reads
    // back through _permissions.
    _permissions = new Vector(permissions);
    _principal = principal;
    // The capability flags are only queried when a server id exists; otherwise the field defaults
    // stay in force.
    if(_serverId != null)
    {
      _directoryEnabled = ACLDialog.supportsUserDirectory(_serverId);
      _standardEnabled = ACLDialog.supportsStandardAuth(_serverId);
    }
    _userId = userId;
    _newEntry = newEntry;
    _thisDlg = this; 
    // Modal, so showDlg's setVisible(true) does not return until an OK or Cancel handler hides the
    // dialog.
    _thisDlg.setModal(true);

    JLabel userLbl = new JLabel(_i18N.getString("userLbl"));
    JLabel userInfoLbl = new JLabel(_i18N.getString("userInfoLbl"));
    Font smallFont = new Font("Dialog", Font.PLAIN, 9);
    userInfoLbl.setFont(smallFont);
    JLabel passwordLbl = new JLabel(_i18N.getString("passwordLbl"));
    JLabel confirmPasswordLbl = new JLabel(_i18N.getString("passwordConfirmLbl"));
    _passwordFld = new JPasswordField(10);
    _confirmPasswordFld = new JPasswordField(10);
    _userTypeBox = new JComboBox();
    _userTypeBox.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent ie)
      {
        // Both boxes are re-enabled before the type is examined, so switching away from anonymous
        // undoes the restriction applied in that branch below.
        _adminBox.setEnabled(true);
        _addFolderBox.setEnabled(true);
        boolean newUserSelected = false;
        boolean directoryUserSelected = false;
        if(_userTypeBox.getSelectedItem().equals(_i18N.getString("newUserBtn")))
        {
          _userFld.setText("");
          newUserSelected = true;
        }
        else if(_userTypeBox.getSelectedItem().equals(_i18N.getString("directoryUserBtn")))
        {
          directoryUserSelected = true;
          _userFld.setText("");
        }
        else if(_userTypeBox.getSelectedItem().equals(_i18N.getString("allDirectoryUsers")))
          _userFld.setText(_i18N.getString("allDirectoryUsers"));
        else if(_userTypeBox.getSelectedItem().equals(_i18N.getString("anonymous")))
        {
          _userFld.setText(_i18N.getString("anonymous"));
          // Without standard authentication, the anonymous user may neither add folders nor
          // administer, so those boxes are cleared and locked.
          if(!_standardEnabled)
          {
            _addFolderBox.setSelected(false);
            _addFolderBox.setEnabled(false);
            _adminBox.setSelected(false);
            _adminBox.setEnabled(false);
          }
        }
        else if(_userTypeBox.getSelectedItem().equals(_i18N.getString("creatorOfFolder")))
          _userFld.setText(_i18N.getString("creatorOfFolder"));
        // Only the new-user and directory-user types let the name be typed; the other types fill
        // the field with a fixed localized label.
        _userFld.setEditable(newUserSelected || directoryUserSelected);
        _passwordFld.setText("");
        _confirmPasswordFld.setText("");
        _browseUsersBtn.setVisible(directoryUserSelected);
        // _newUserComponents holds the two password fields, so they are enabled only for the
        // new-user type and cleared on every type change.
        Iterator it = _newUserComponents.iterator();
        while(it.hasNext())
          ((Component)it.next()).setEnabled(newUserSelected);
      }
    });    
    
    _adminBox = new JCheckBox(_i18N.getString("adminPerm"));
    _adminBox.setToolTipText(_i18N.getString("adminBoxTooltip"));
    _readBox  = new JCheckBox(_i18N.getString("readPerm"));

    _writeResourceBox = new JCheckBox(_i18N.getString("writeResourcesPerm"));
    _writeFolderBox = new JCheckBox(_i18N.getString("writeFolderPerm"));

    
    _addFolderBox = new JCheckBox(_i18N.getString("addFolderPerm"));
    _annotateBox = new JCheckBox(_i18N.getString("annotatePerm"));
    _forceInheritBox = new JCheckBox(_i18N.getString("forceInheritPerm"));
    _forceInheritBox.setToolTipText(_i18N.getString("forceInheritTooltip"));
    
    
    JLabel permissionsLbl = new JLabel(_i18N.getString("permissionsLbl"));
    _userFld = new JTextField(13);
    if(userId != null)
    {
      // The raw id is converted for display; the guest id gets the same admin and add-folder lock
      // as the anonymous type when standard authentication is off.
      _userFld.setText(ACLDialog.getUserIdForDisplay(userId));
      if(userId.equalsIgnoreCase("guest"))
        if(!_standardEnabled)
        {
          _adminBox.setEnabled(false);
          _addFolderBox.setEnabled(false);
        }
    }
    // An existing entry's identity cannot be renamed here, only its permissions or password
    // changed.
    if(!newEntry) _userFld.setEditable(false);

    // only one of _principalLbl and _userFld is ever visible at one time. the label is used when
    // - displaying a principal who has previously been assigned permissions
    // - creating a new entry based on a principal found in the directory
    // _userFld is used in all other cases
    _principalLbl = new PrincipalLabel();
    _principalLbl.setVisible(false);
      
    // Fires only when read is cleared; the options array puts "no" at index 1, so answering no
    // re-checks the box, and re-checking fires this listener again without prompting.
    _readBox.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent ie)
      {
        if(!_readBox.isSelected())
        {
          String[] options = {_i18N.getString("yes"),
                              _i18N.getString("no")};
          int choice = CoreOptionPane.showMessage(ACLEntryDialog.this,
                                                  _i18N.getString("uncheckReadPermTitle"),
                                                  _i18N.getString("uncheckReadPermText"),
                                                  options,
                                                  options[1]);
          if(choice == 1) _readBox.setSelected(true);
        }
      }
    });

    // give full privs if admin selected
    _adminBox.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent ce)
      {
        // Admin implies every other permission: when admin is checked, all other boxes except
        // force inherit are checked and locked. When it is unchecked, read stays checked but the
        // rest are cleared and unlocked.
        boolean isSelected = _adminBox.isSelected();
        _readBox.setSelected(true);
        _readBox.setEnabled(!isSelected);
        _writeResourceBox.setSelected(isSelected);
        _writeResourceBox.setEnabled(!isSelected);
        _writeFolderBox.setSelected(isSelected);
        _writeFolderBox.setEnabled(!isSelected);
        _addFolderBox.setSelected(isSelected);
        _addFolderBox.setEnabled(!isSelected);
        _annotateBox.setSelected(isSelected);
        _annotateBox.setEnabled(!isSelected);
        _forceInheritBox.setEnabled(!isSelected);     
        // force inherit is not selected here; its enabling is left to setForceInheritPermEnabled
      }
    });

    // Runs after the listeners are attached, so selecting admin here triggers the cascade above.
    // The loop stops at admin. For ["read","admin","force_inherit"], read is checked, admin checks
    // and locks the rest, and force_inherit is never reached, so it stays unchecked.
    for(int i = 0; i < _permissions.size(); i++)
    {
      String permission = (String)_permissions.elementAt(i);
      if(permission.equals("admin"))
      {
        _adminBox.setSelected(true);
        break;
      }
      else if(permission.equals("read"))
        _readBox.setSelected(true);
      else if(permission.equals("add_modify_delete_resources"))
        _writeResourceBox.setSelected(true);
      else if(permission.equals("add_folder"))
        _addFolderBox.setSelected(true);
      else if(permission.equals("modify_delete_folder"))
        _writeFolderBox.setSelected(true);
      else if(permission.equals("annotate"))
        _annotateBox.setSelected(true);
      else if(permission.equals("force_inherit"))
        _forceInheritBox.setSelected(true);
    }

    JButton passwordBtn = new JButton(_i18N.getString("passwordBtn"));
    JButton cancelBtn = new JButton(_i18N.getString("cancel"));
    JButton okBtn  = new JButton(_i18N.getString("ok"));
    _browseUsersBtn = new JButton(_i18N.getString("browse"));
    // The search dialog is built per click with the current server and fetcher; a construction
    // failure is reported and nothing is selected.
    _browseUsersBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        PrincipalSearchDialog searchDlg;
        try
        {
          searchDlg = new PrincipalSearchDialog(_serverId, _ff, ACLEntryDialog.this);
        }
        catch(ResioXcp xcp)
        {
          CoreOptionPane.showMessage(ACLEntryDialog.this,
                                     _i18N.getString("getPrincipalErrorTitle"),
                                     _i18N.getString("getPrincipalErrorText") + " " + ResioXcpHelper.getErrorMsg(xcp),
                                     JOptionPane.ERROR_MESSAGE);
          return;
        }
        searchDlg.centerOnScreen();
        if(searchDlg.showDlg() == PrincipalSearchDialog.OK_SELECTED)
        {
          Principal p = searchDlg.getSelection();
          // the selection is also put in the username field, so that on OK
          // an edited name can be told apart from the selected principal
          _userFld.setText(PrincipalSearchDialog.getDisplayName(p));
          // The label stores the chosen principal for doOKBtnPressed even though, in the new-entry
          // layout, it stays hidden behind the visible text field.
          _principalLbl.setPrincipal(p);
        }
      }
    });

    // a previously saved principal has been found in the directory
    // and we should display this (previously assigned) account
    if(principal != null)
    {
      // A principal given at construction replaces the text field with the principal label, and
      // directory browsing is hidden because the identity is fixed.
      _userFld.setVisible(false);
      _principalLbl.setPrincipal(principal);
      _principalLbl.setVisible(true);
      _browseUsersBtn.setVisible(false);
    }
    
    passwordBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        // On OK the trimmed password is held in _newPassword; cancelling leaves any earlier value
        // in place.
        NewPasswordDialog npd = new NewPasswordDialog(_parent);
        npd.centerOnScreen();
        if(npd.showDlg() == OK_SELECTED)
          _newPassword = npd._passwordFld.getText().trim();
      }
    });

    okBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        // Validation and lookup happen in doOKBtnPressed, which decides whether the dialog closes.
        doOKBtnPressed();
      }
    });

    cancelBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        // Cancel returns CANCEL_SELECTED without touching _userId, _principal or _permissions.
        _selection = CANCEL_SELECTED;
        _thisDlg.setVisible(false);
      }
    });


    GridBagLayout layout = new GridBagLayout();
    _thisDlg.getContentPane().setLayout(layout);
    GridBagConstraints gbc = new GridBagConstraints();
    
    JPanel okCancel = new JPanel(new GridBagLayout());
    okCancel.add(okBtn, gbc);    
    gbc.gridx = 1;
    gbc.insets = new Insets(0, 10, 0, 0);
    okCancel.add(cancelBtn, gbc);    

    // Row indices are spaced (0, 10, 11, 20, 30) and GridBagLayout gives empty rows no height, so
    // only their order matters.
    if(newEntry)
    {
      JLabel userTypeLbl = new JLabel(_i18N.getString("userType"));

      gbc = new GridBagConstraints();
      gbc.insets = new Insets(13, 13, 5, 5);
      gbc.anchor = GridBagConstraints.EAST;
      add(userTypeLbl, gbc, 0, 0, 1, 1);

      gbc.insets = new Insets(5, 13, 5, 5);
      add(userLbl, gbc, 0, 10, 1, 1);
      
      // Password labels appear only when the server supports standard authentication.
      if(_standardEnabled)
      {
        add(passwordLbl, gbc, 0, 20, 1, 1);
        add(confirmPasswordLbl, gbc, 0, 30, 1, 1);      
      }
      
      gbc.anchor = GridBagConstraints.WEST;
     
      gbc.insets = new Insets(13, 5, 5, 13);
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 1;
      add(_userTypeBox, gbc, 1, 0, 1, 1);

      gbc.insets = new Insets(5, 5, 0, 13);
      add(_userFld, gbc, 1, 10, 1, 1);
      // a principal found in the directory is shown in the same cell as the user field
      gbc.insets = new Insets(5, 5, 0, 13);
      add(_principalLbl, gbc, 1, 10, 1, 1);
      gbc.insets = new Insets(2, 5, 5, 13);
      add(userInfoLbl, gbc, 1, 11, 1, 1);
      gbc.insets = new Insets(5, 5, 5, 13);
      add(_passwordFld, gbc, 1, 20, 1, 1);
      add(_confirmPasswordFld, gbc, 1, 30, 1, 1);

      if(_directoryEnabled)
      {
        gbc.insets = new Insets(5, 0, 0, 13);
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        // The browse button sits in the third column beside the user field and is shown only while
        // the directory-user type is selected.
        add(_browseUsersBtn, gbc, 2, 10, 1, 1);
        // to make dialog appear symmetric when directory is enabled
        JPanel panel = new JPanel();
        panel.setPreferredSize(_browseUsersBtn.getPreferredSize());
        panel.setOpaque(false);
        add(panel, gbc, 2, 10, 1, 1);
      }

      // Must be filled before the first addItem below: adding the first item to an empty combo box
      // selects it and fires the item listener, which iterates this vector.
      _newUserComponents = new Vector();
      _newUserComponents.addElement(_passwordFld);
      _newUserComponents.addElement(_confirmPasswordFld);

      // the options are shown in this order
      if(_directoryEnabled)
        _userTypeBox.addItem(_i18N.getString("directoryUserBtn"));
      if(_standardEnabled)
        _userTypeBox.addItem(_i18N.getString("newUserBtn"));
      if(_directoryEnabled)
        _userTypeBox.addItem(_i18N.getString("allDirectoryUsers"));
      _userTypeBox.addItem(_i18N.getString("anonymous"));
      if(showCreator)
        _userTypeBox.addItem(_i18N.getString("creatorOfFolder"));
    }
    else
    {
      gbc.insets = new Insets(13, 13, 5, 5);
      gbc.fill = GridBagConstraints.NONE;
      gbc.anchor = GridBagConstraints.EAST;
      gbc.weightx = 0;
      gbc.weighty = 0;
      add(userLbl, gbc, 0, 0, 1, 1);

      gbc.anchor = GridBagConstraints.WEST;

      // no password change for directory principals, the anonymous user or the folder creator
      if(principal != null ||
         _userId.equalsIgnoreCase("guest") ||
         _userId.equalsIgnoreCase("dummy_owner"))
      {
        // Directory principals, guest and dummy_owner get no password button and no third column
        // in the user row.
        gbc.insets = new Insets(13, 5, 5, 13);
      }
      else
      {
        gbc.insets = new Insets(13, 5, 5, 13);
        // A standard account can have its password reset; the button takes the third column of the
        // user row.
        add(passwordBtn, gbc, 2, 0, 1, 1);
        gbc.insets = new Insets(13, 5, 5, 5);
      }
      
      gbc.weightx = 1;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.anchor = GridBagConstraints.WEST;
      // Text field and principal label share cell (1,0); the constructor keeps exactly one of them
      // visible.
      add(_userFld, gbc, 1, 0, 1, 1);
      add(_principalLbl, gbc, 1, 0, 1, 1);
    }

    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.EAST;
    gbc.insets = new Insets(5, 13, 5, 5);
    // Permission rows start at 50, below every identity row used in either layout.
    add(permissionsLbl, gbc, 0, 50, 1, 1);

    gbc.insets = new Insets(0, 5, 0, 13);
    gbc.anchor = GridBagConstraints.WEST;
    // Each checkbox spans two columns, so it lines up under both the user field and the browse or
    // password column.
    add(_readBox, gbc, 1, 50, 2, 1);
    add(_annotateBox, gbc, 1, 55, 2, 1);
    add(_writeResourceBox, gbc, 1, 60, 2, 1);
    add(_addFolderBox, gbc, 1, 65, 2, 1);
    add(_writeFolderBox, gbc, 1, 70, 2, 1);    
    add(_forceInheritBox, gbc, 1, 71, 2, 1);    
    add(_adminBox, gbc, 1, 75, 2, 1);
    gbc.insets = new Insets(13, 5, 13, 13);
    gbc.anchor = GridBagConstraints.SOUTHEAST;
    // OK/Cancel spans all three columns and sits in the bottom-right corner.
    add(okCancel, gbc, 0, 90, 3, 1);

    // determine minimum size of dialog
    _minHeight = _thisDlg.getContentPane().getPreferredSize().height;
    // The content pane's preferred size is recorded and applied before pack, which then sizes the
    // dialog to its layout.
    _minWidth = _thisDlg.getContentPane().getPreferredSize().width;
    _thisDlg.setSize(_minWidth, _minHeight);
    _thisDlg.pack();
  }

  //==========================================================================
  public void setForceInheritPermEnabled(boolean enabled)
  {
    // The admin listener also sets this box's enabled state, so whichever of the two runs last
    // decides it.
    _forceInheritBox.setEnabled(enabled);
  }
  
  //==========================================================================
  public int showDlg()
  {
    // Returns OK_SELECTED or CANCEL_SELECTED once a handler has hidden the modal dialog.
    setVisible(true);
    return _selection;
  }

  //==========================================================================
  private void doOKBtnPressed()
  {
    // The work runs on a new thread, so the button handler returns at once while the lookup and
    // its progress and message dialogs run. Each failure path returns without hiding the dialog,
    // leaving it open for correction.
    new Thread()
    {
      public void run()
      {
        // In edit mode the identity is fixed, so only the permission list is rebuilt.
        if(_newEntry)
        {
          String userType = (String)_userTypeBox.getSelectedItem();
          if(userType.equals(_i18N.getString("directoryUserBtn")))
          {
            // use the principal selected in the directory, if any
            Principal p = _principalLbl.getPrincipal();
            // Nothing was picked through browsing, so the typed name must be non-empty and is
            // resolved through the directory.
            if(p == null)
            {
              if(_userFld.getText().trim().length() == 0)
              {
                CoreOptionPane.showMessage(ACLEntryDialog.this,
                                           _i18N.getString("noAccountTitle"),
                                           _i18N.getString("noAccountText"),
                                           JOptionPane.INFORMATION_MESSAGE);
                return;
              }
              p = getPrincipal(_userFld.getText().trim());
            }
            else
            {
              // A browsed principal is used only if the field still shows its display id; any edit
              // discards it and triggers a fresh lookup of the typed text.
              String name = ACLDialog.getUserIdForDisplay(p);
              if(!_userFld.getText().trim().equals(name))
              {
                // id has changed, so look up this id instead of using the one selected in the directory
                p = getPrincipal(_userFld.getText().trim());
              }
            }
            // A null here means the lookup failed, found nothing, or the user declined;
            // getPrincipal has already shown any message.
            if(p == null) return;
            _principal = p;
          }
          else if(userType.equals(_i18N.getString("newUserBtn")))
          {
            String account = _userFld.getText().trim();
            String password = _passwordFld.getText().trim();
            String confirmPassword = _confirmPasswordFld.getText().trim();

            // will display any necessary warnings for the user
            if(!ACLDialog.checkAccountPassword(_thisDlg, account, password, confirmPassword))
              return;
          
            // Only after checkAccountPassword accepts the pair are the account and password stored
            // for the caller.
            _userId = account;
            _newPassword = password;
          }
          else if(userType.equals(_i18N.getString("anonymous")))
          {
            // Fixed sentinel ids stand for the special types; guest and dummy_owner are the ids
            // that edit mode recognizes to hide the password button.
            _userId = "guest";
            _newPassword = "guest";
          }
          else if(userType.equals(_i18N.getString("creatorOfFolder")))
          {
            _userId = "dummy_owner";
            _newPassword = "dummy_owner";
          }
          else if(userType.equals(_i18N.getString("allDirectoryUsers")))
          {
            _userId = "directory_guest";
            _newPassword = "directory_guest";
          }
          else
          {
            // Reached only if the combo holds an item matching none of the known localized labels;
            // the dialog stays open.
            System.err.println("unknown user type: " + userType);
            return;
          }
        }
        // The permission list is rebuilt from scratch, so a permission whose box is unchecked
        // disappears from the result.
        _permissions.removeAllElements();
        // Admin alone is stored even though the other boxes are also checked. Otherwise names are
        // added in a fixed order, e.g. read plus annotate gives ["read","annotate"].
        if(_adminBox.isSelected())
        {
          _permissions.addElement("admin");
        }
        else
        {
          if(_readBox.isSelected())
            _permissions.addElement("read");
          if(_writeResourceBox.isSelected())
            _permissions.addElement("add_modify_delete_resources");
          if(_addFolderBox.isSelected())
            _permissions.addElement("add_folder");
          if(_writeFolderBox.isSelected())
            _permissions.addElement("modify_delete_folder");
          if(_annotateBox.isSelected())
            _permissions.addElement("annotate");
          if(_forceInheritBox.isSelected())
            _permissions.addElement("force_inherit");
        }
        // refuse an empty permission set, or one holding only force_inherit
        if(_permissions.size() == 0 ||
           (_permissions.size() == 1 && "force_inherit".equals(_permissions.get(0))))
        {
          CoreOptionPane.showMessage(_thisDlg,
                                     _i18N.getString("emptyPermissionsTitle"),
                                     _i18N.getString("emptyPermissionsText"),
                                     JOptionPane.INFORMATION_MESSAGE);
          return;
        }
        // Reached only after identity and permissions have both passed; the caller's showDlg then
        // returns OK_SELECTED.
        _selection = OK_SELECTED;
        _thisDlg.setVisible(false);
      }
    }.start();
  }
  
  //==========================================================================
  private Principal getPrincipal(String name)
  {
    // Delegates with this dialog's server, fetcher and itself as parent for the progress and
    // message dialogs.
    return getPrincipal(name, _serverId, _ff, this);
  }

  //==========================================================================
  // looks up the Principal for a typed user name, asking the user to choose
  // or confirm when the match is not exact.
  public static Principal getPrincipal(String name,
                                       ObjectId serverId,
                                       FolderFetcher ff,
                                       CoreDialog parent)
  {
    // The indeterminate progress dialog is shown while the fetcher searches; both the success and
    // the ResioXcp paths dispose it before any message appears.
    CoreProgressDialog cpdlg = new CoreProgressDialog(_i18N.getString("getPrincipalTitle"),
                                                      _i18N.getString("getPrincipalText", new String[]{name}),
                                                      null,
                                                      CoreProgressDialog.TYPE_INDETERMINATE,
                                                      parent.getParentWnd(),
                                                      true);
    SearchFilter sf = new SearchFilter();
    // The search uses only the userId key, with the name as typed.
    sf.put("userId", name);
    cpdlg.showDialog(0, true);
    try
    {
      Enumeration e = ff.getPrincipals(serverId, sf, null);
      cpdlg.dispose();
      // The enumeration is copied into a list so it can be counted, iterated and indexed below.
      ArrayList list = Collections.list(e);
      if(list.isEmpty())
      {
        CoreOptionPane.showMessage(parent,
                                   _i18N.getString("principalNotFoundTitle"),
                                   _i18N.getString("principalNotFoundText", new String[]{name}),
                                   JOptionPane.ERROR_MESSAGE);
        return null;
      }

      // multiple matches
      if(list.size() > 1)
      {
        // if one user id matches ignoring case, use that without confirmation
        Iterator it = list.iterator();
        while(it.hasNext())
        {
          Principal p2 = (Principal)it.next();
          // With several matches, the first whose display id equals the name ignoring case wins
          // without a dialog. For "jsmith" against "JSmith" and "jsmith2", "JSmith" is returned.
          if(name.equalsIgnoreCase(ACLDialog.getUserIdForDisplay(p2)))
            return p2;
        }
        
        // otherwise display a dialog allowing the user to select the principal
        SelectPrincipalDialog spd = new SelectPrincipalDialog(name, list, parent);
        // The user picks from all matches; cancelling yields null.
        spd.centerOnScreen();
        if(spd.showDlg() == OK_SELECTED)
          return spd.getSelection();
        return null;
      }
      
      // Exactly one match remains at this point.
      Principal p = (Principal)list.get(0);

      String userId = ACLDialog.getUserIdForDisplay(p);
      // a match that differs only in case needs no confirmation
      if(name.equalsIgnoreCase(userId))
        return p;
      // An LDAP match is also accepted silently when the name equals its full name, ignoring case.
      if(p instanceof LDAPPrincipal)
        if(name.equalsIgnoreCase(((LDAPPrincipal)p).getFullName()))
          return p;
      
      // A single match that is neither an id nor a full-name match, e.g. "jsmith2" for "jsmith",
      // needs the user's yes before it is returned.
      int choice = CoreOptionPane.showConfirmDialog(parent,
                                                    _i18N.getString("confirmUserIdText",
                                                                    new String[]{name,
                                                                                 PrincipalSearchDialog.getDisplayName(p)}));
      if(choice != JOptionPane.YES_OPTION) return null;
      return p;
    }
    catch(ResioXcp xcp)
    {
      cpdlg.dispose();
      // a search yielding too many results is reported as principal not found
      if((xcp.getCode() == ResioXcp.DIRECTORY_ERROR) && xcp.getCause() instanceof TooManyResultsXcp)
      {
        // The "too many results" case is shown as not found, naming the typed name, rather than as
        // a directory error.
        CoreOptionPane.showMessage(parent,
                                   _i18N.getString("principalNotFoundTitle"),
                                   _i18N.getString("principalNotFoundText", new String[]{name}),
                                   JOptionPane.ERROR_MESSAGE);
      }
      else if(xcp.getCode() != ResioXcp.ACCESS_DENIED)
      {
        CoreOptionPane.showMessage(parent,
                                   _i18N.getString("getPrincipalErrorTitle"),
                                   _i18N.getString("getPrincipalErrorText") + " " + ResioXcpHelper.getErrorMsg(xcp),
                                   JOptionPane.ERROR_MESSAGE);
      }
      // ACCESS_DENIED produces no message, and every error path returns null to the caller.
      return null;
    }
    
  }

  //------------------------------------------------------------------------
  private void add(Component c, GridBagConstraints gbc, int x, int y, int w, int h)
  {
    // Sets all four grid fields on the shared constraints object, so other settings such as
    // insets, fill and anchor carry over from earlier calls.
    gbc.gridx = x; gbc.gridy = y; gbc.gridwidth = w; gbc.gridheight = h;
    _thisDlg.getContentPane().add(c, gbc);
  }

  //==========================================================================
  public static class SelectPrincipalDialog extends CoreDialog
  {
    /**
     * Shows the matching principals for the typed name and lets the user choose one; the static
     * getPrincipal reads the choice after showDlg.
     */
    public SelectPrincipalDialog(String name, List principals, CoreDialog parent)
    {
      super(parent.getParentWnd(), _i18N.getString("selectPrincipalTitle"), true);

      // The list gets its own vector built from the principals; single selection means
      // getSelection returns at most one principal.
      _principalList = new JList(new Vector(principals));
      _principalList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      _principalList.setCellRenderer(new PrincipalSearchDialog.PrincipalCellRenderer());
      JScrollPane scrollPane = new JScrollPane(_principalList);
      _principalList.addListSelectionListener(new ListSelectionListener()
      {
        public void valueChanged(ListSelectionEvent lse)
        {
          // OK is enabled only while something is selected, so an OK result always has a non-null
          // selection.
          _okBtn.setEnabled(!_principalList.isSelectionEmpty());
        }
      });

      _okBtn = new JButton(_i18N.getString("ok"));
      _okBtn.setEnabled(false);
      _okBtn.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent ae)
        {
          _selection = OK_SELECTED;
          setVisible(false);
        }
      });
      JButton cancelBtn = new JButton(_i18N.getString("cancel"));
      cancelBtn.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent ae)
        {
          _selection = CANCEL_SELECTED;
          setVisible(false);
        }
      });
      JPanel okCancel = new JPanel(new GridBagLayout());
      GridBagConstraints gbc2 = new GridBagConstraints();
      gbc2.gridx = 0;
      okCancel.add(_okBtn, gbc2);
      gbc2.gridx = 1;
      gbc2.insets = new Insets(0, 10, 0, 0);
      okCancel.add(cancelBtn, gbc2);

      // The label is never added to the layout; it only supplies the default label font for the
      // wrapped text area.
      JLabel explanationLbl = new JLabel(_i18N.getString("selectPrincipalText",
                                                         new String[]{name}));
      JTextArea explanationArea = new JTextArea(_i18N.getString("selectPrincipalText",
                                                                new String[]{name}));
      explanationArea.setEditable(false);
      explanationArea.setLineWrap(true);
      explanationArea.setWrapStyleWord(true);
      explanationArea.setBorder(null);
      explanationArea.setFont(explanationLbl.getFont());
      // A null background and border let the text area blend in as plain wrapped text.
      explanationArea.setBackground(null);
      explanationArea.setColumns(30);

      getContentPane().setLayout(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.WEST;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 1.0;
      gbc.gridx = 0;
      gbc.insets = new Insets(13, 13, 5, 13);
      gbc.gridy = 5;
      getContentPane().add(explanationArea, gbc);
      gbc.fill = GridBagConstraints.BOTH;
      gbc.weightx = 1.0;
      gbc.weighty = 1.0;
      // The list row is the only one with vertical weight, so it absorbs any extra height when the
      // dialog is resized.
      gbc.gridy = 10;
      gbc.insets = new Insets(5, 13, 5, 13);
      getContentPane().add(scrollPane, gbc);
      gbc.gridy = 20;
      gbc.fill = GridBagConstraints.NONE;
      gbc.weightx = 0.0;
      gbc.weighty = 0.0;
      gbc.anchor = GridBagConstraints.EAST;
      gbc.insets = new Insets(5, 13, 13, 13);
      getContentPane().add(okCancel, gbc);
      pack();
    }

    public int showDlg()
    {
      setVisible(true);
      return _selection;
    }

    public Principal getSelection()
    {
      // Returns null when nothing is selected, which only happens after Cancel.
      return (Principal)_principalList.getSelectedValue();
    }

    /**
     * Starts as cancel, so closing the window without a button press also reads as cancel.
     */
    private int _selection = CANCEL_SELECTED;
    private JList _principalList;
    private JButton _okBtn;    
  }
  
  //==========================================================================
  public static final int CANCEL_SELECTED = 0;
  public static final int OK_SELECTED     = 1;  

  //==========================================================================
  private static I18N _i18N = new I18N("nlk.acl.gui.encodings.ACLDialog");

  /**
   * Public result of the dialog, read after showDlg; it stays CANCEL_SELECTED unless OK succeeds.
   */
  public int _selection = CANCEL_SELECTED;
  /**
   * Null unless a new password was entered: through the password button in edit mode, or on OK for
   * new-user, anonymous, creator and all-directory-users types.
   */
  public String _newPassword = null;
  /**
   * Set on OK for every new-entry type except directory user; in edit mode it keeps the id passed
   * in.
   */
  public String _userId;
  public Vector _permissions;
  /**
   * Holds the directory principal from construction, or the one resolved on OK for the
   * directory-user type.
   */
  public Principal _principal;
  /**
   * Defaults used when no server id is given: directory features off, standard authentication on.
   */
  private boolean _directoryEnabled = false;
  private boolean _standardEnabled = true;
  
  private int _minWidth;
  private int _minHeight;
  /**
   * Refers to this dialog; the nested password dialog declares its own field of the same name,
   * which shadows this one inside it.
   */
  private CoreDialog _thisDlg; 
  private JTextField _userFld;
  private JTextField _passwordFld;
  private JTextField _confirmPasswordFld;
  private JPanel _newUserPanel;  
  private JCheckBox _adminBox;
  private JCheckBox _readBox;
  private JCheckBox _writeResourceBox;
  private JCheckBox _addFolderBox;
  private JCheckBox _writeFolderBox;
  private JCheckBox _annotateBox;
  private JCheckBox _forceInheritBox;
  private boolean _newEntry;
  /**
   * Exists only for new entries; holds the components enabled solely for the new-user type.
   */
  private Vector _newUserComponents;
  /**
   * Carries the principal as state, not just display: doOKBtnPressed reads it back to decide
   * whether a browsed selection can be used.
   */
  private PrincipalLabel _principalLbl;
  private JButton _browseUsersBtn;  
  private ObjectId _serverId;
  private FolderFetcher _ff;
  private JComboBox _userTypeBox;
  
  //==========================================================================
  private class NewPasswordDialog extends CoreDialog
  {
    //------------------------------------------------------------------------
    public NewPasswordDialog(CoreWnd parent)
    {
      // Inside this inner class, _thisDlg, _passwordFld, _selection and the size fields are its
      // own, shadowing the outer dialog's. _thisDlg is initialized to this before the body runs.
      super(parent);

      // Titled and made modal here, so the password button's showDlg blocks until OK or Cancel.
      _thisDlg.setTitle(_i18N.getString("newPasswordTitle"));
      _thisDlg.setModal(true);

      JButton cancelBtn = new JButton(_i18N.getString("cancel"));
      JButton okBtn  = new JButton(_i18N.getString("ok"));
      JLabel passwordLbl = new JLabel(_i18N.getString("passwordLbl"));
      JLabel passwordConfirmLbl = new JLabel(_i18N.getString("passwordConfirmLbl"));
      _passwordFld = new JPasswordField(10);
      _passwordConfirmFld = new JPasswordField(10);

      okBtn.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent ae)
        {
          // Checks run in order: non-empty, format accepted by BusinessCardPanel, then
          // confirmation. The first failure shows a message and keeps the dialog open.
          String password = _passwordFld.getText().trim();
          if(password.length() == 0)
          {
            CoreOptionPane.showMessage(_thisDlg,
                                         _i18N.getString("noPasswordTitle"),
                                         _i18N.getString("noPasswordText"),
                                         JOptionPane.INFORMATION_MESSAGE);
            return;
          }
          if(!BusinessCardPanel.isPasswordValid(password))
          {
            CoreOptionPane.showMessage(_thisDlg,
                                       _i18N.getString("invalidPasswordTitle"),
                                       _i18N.getString("invalidPasswordText"),
                                       JOptionPane.INFORMATION_MESSAGE);
            return;
          }
          // The confirmation comparison ignores case.
          if(!password.equalsIgnoreCase(_passwordConfirmFld.getText().trim()))
          {
            CoreOptionPane.showMessage(_thisDlg,
                                         _i18N.getString("passwordsDontMatchTitle"),
                                         _i18N.getString("passwordsDontMatchText"),
                                         JOptionPane.INFORMATION_MESSAGE);        
            // On a mismatch both fields are cleared and focus returns to the first, so the user
            // re-enters both.
            _passwordFld.setText("");
            _passwordConfirmFld.setText("");
            _passwordFld.requestFocus();
          }
          else
          {
            // The caller reads _passwordFld itself after showDlg returns OK_SELECTED.
            _selection = OK_SELECTED;
            _thisDlg.setVisible(false);
          }
        }
      });

      cancelBtn.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent ae)
        {
          _selection = CANCEL_SELECTED;
          _thisDlg.setVisible(false);
        }
      });

      GridBagLayout layout = new GridBagLayout();
      _thisDlg.getContentPane().setLayout(layout);
      GridBagConstraints gbc = new GridBagConstraints();

      gbc.insets = new Insets(13, 13, 0, 5);
      gbc.fill = GridBagConstraints.NONE;
      gbc.anchor = GridBagConstraints.EAST;
      gbc.weightx = 0;
      gbc.weighty = 0;
      add(passwordLbl, gbc, 0, 0, 1, 1);  

      gbc.insets = new Insets(10, 13, 0, 5);
      add(passwordConfirmLbl, gbc, 0, 1, 1, 1);      
      
      gbc.insets = new Insets(13, 5, 0, 13);
      gbc.weightx = 1;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      add(_passwordFld, gbc, 1, 0, 1, 1);
      gbc.insets = new Insets(10, 5, 0, 13);
      add(_passwordConfirmFld, gbc, 1, 1, 1, 1);

      gbc.fill = GridBagConstraints.NONE;
      gbc.weightx = 0;
      gbc.weighty = 0;

      // BEGIN okCancel
      JPanel okCancel = new JPanel(new GridBagLayout());
      GridBagConstraints gbc2 = new GridBagConstraints();
      gbc2.gridx = 0;
      okCancel.add(okBtn, gbc2);
      gbc2.gridx = 1;
      gbc2.insets = new Insets(0, 10, 0, 0);
      okCancel.add(cancelBtn, gbc2);
      // END okCancel

      gbc.insets = new Insets(13, 5, 13, 13);
      gbc.anchor = GridBagConstraints.EAST;
      add(okCancel, gbc, 1, 2, 1, 1);

      // determine minimum size of dialog
      _minHeight = _thisDlg.getContentPane().getPreferredSize().height;
      // The packed preferred size becomes the minimum that the resize listener below enforces.
      _minWidth = _thisDlg.getContentPane().getPreferredSize().width;
      _thisDlg.setSize(_minWidth, _minHeight);
      _thisDlg.pack();

      // Any resize that makes the dialog smaller than the recorded minimum in either direction is
      // pushed back to that minimum and re-packed.
      _thisDlg.getContentPane().addComponentListener(new ComponentAdapter()
      {
        public void componentResized(ComponentEvent e)
        {
          if(_thisDlg.getSize().width < _minWidth)
          {
            _thisDlg.setSize(_minWidth, _thisDlg.getSize().height);
            _thisDlg.pack();
          }
          if(_thisDlg.getSize().height < _minHeight)
          {
            _thisDlg.setSize(_thisDlg.getSize().width, _minHeight);
            _thisDlg.pack();
          }
        }
      });
    }
    //------------------------------------------------------------------------
    public int showDlg()
    {
      // Blocks as a modal dialog and then reports which button closed it.
      _thisDlg.setVisible(true);
      return _selection;
    }
    //------------------------------------------------------------------------
    private void add(Component c, GridBagConstraints gbc, int x, int y, int w, int h)
    {
      gbc.gridx = x; gbc.gridy = y; gbc.gridwidth = w; gbc.gridheight = h;
      getContentPane().add(c, gbc);
    }
    //------------------------------------------------------------------------
    public int _selection = CANCEL_SELECTED;
    private int _minWidth;
    private int _minHeight;
    private CoreDialog _thisDlg = this; 
    /**
     * Public so the outer password button handler can read the entered text.
     */
    public JPasswordField _passwordFld;
    private JPasswordField _passwordConfirmFld;
  }

  //==========================================================================
  public static class PrincipalLabel extends JLabel
  {
    //------------------------------------------------------------------------
    public PrincipalLabel()
    {
      // A text-field border plus padding lets this label sit in the user field's cell and look
      // like that field.
      setBorder(new CompoundBorder(new JTextField().getBorder(), new EmptyBorder(1, 4, 2, 4)));
      
      // The icons are static and loaded on the first construction; if loading throws, they stay
      // null and loading is tried again by the next instance.
      if(_individualIcon == null)
      {
        try
        {
          _individualIcon = ImageLoader.getImageAsImageIcon(this, "user_individual.gif");
          _groupIcon = ImageLoader.getImageAsImageIcon(this, "user_group.gif");
        }
        catch(Exception xcp){xcp.printStackTrace();}
      }      
    }
    //------------------------------------------------------------------------
    public void setPrincipal(Principal p)
    {
      // Stored before the null check, so passing null clears both the display and what
      // getPrincipal returns.
      _p = p; // the principal represented
      if(p == null)
      {
        setText("");
        setIcon(null);
        return;
      }
            
      // Groups get the group icon; any other principal gets the individual icon.
      if(p instanceof Group)
        setIcon(_groupIcon);
      else
        setIcon(_individualIcon);

      // Shows the same display id that doOKBtnPressed compares against the text field.
      String name = ACLDialog.getUserIdForDisplay(p);
      setText(name);
    }
    //------------------------------------------------------------------------
    public Principal getPrincipal()
    {
      return _p;
    }
    //------------------------------------------------------------------------
    private Principal _p;
    
    /**
     * Shared by every PrincipalLabel instance; either can be null if image loading failed, which
     * leaves that label without an icon.
     */
    public static Icon _individualIcon = null;
    public static Icon _groupIcon = null;    
  }
}
