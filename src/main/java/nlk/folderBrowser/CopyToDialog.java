/*
 * Chooses a destination for copying or moving resources and adds one checkbox asking whether
 * permissions go along. Each change of the folder combo or the list selection re-reads the
 * destination's server and compares it with the source server, enabling, disabling, forcing or
 * restoring the checkbox. getCopyPerms gives the caller the final choice.
 */
package nlk.folderBrowser;

import core.base.CoreWnd;
import core.util.I18N;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import nlk.acl.gui.ACLDialog;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.util.FolderFetcher;
import nlk.util.resourceChoosers.OpenDialog;
import nlk.util.resourceChoosers.TopEntry;
import nlk.util.resourceChoosers.ViewEntry;

public class CopyToDialog extends OpenDialog
{
  /**
   * isMove sets the wording here; later it decides whether a same-server destination forces
   * permissions to be kept.
   */
  public CopyToDialog (ObjectId srcServerId, FolderFetcher folderFetcher,
                       CoreWnd parent, boolean isMove)
  {
    super (folderFetcher, 2, parent);

    _isMove = isMove;
    _srcServerId = srcServerId;
    if (_isMove)
    {
      _copyPerms.setText (_i18N.getString ("movePerms"));
      setTitle (_i18N.getString ("moveTo"));
    }
    else
    {
      setTitle (_i18N.getString ("copyTo"));
      _copyPerms.setText (_i18N.getString ("copyPerms"));
    }

    _hierarchyNav.addItemListener
    (
      new ItemListener ()
      {
        public void itemStateChanged (ItemEvent ie)
        {
          checkPermsEnabled ();
        }
      }
    );

    _hierarchyViewer.addListSelectionListener
    (
      new ListSelectionListener ()
      {
        public void valueChanged (ListSelectionEvent lse)
        {
          checkPermsEnabled ();
        }
      }
    );

    // Run once so the checkbox matches the destination already shown when the dialog opens.
    checkPermsEnabled ();
  }

  public boolean getCopyPerms ()
  {
    return _copyPerms.isSelected ();
  }

  /**
   * Creates the permissions checkbox and adds it to the dialog's grid bag layout, anchored left
   * and not stretched.
   */
  protected void layoutCustomComponents ()
  {
    _i18N = new I18N ("nlk.folderBrowser.encodings.CopyToDialog");

    _copyPerms = new JCheckBox ();

    GridBagConstraints gbc = new GridBagConstraints ();
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets (5, 13, 2, 13);
    gbc.fill = GridBagConstraints.NONE;
    add (_copyPerms, gbc, 0, 10, 2, 1);
  }

  /**
   * The selected list entry wins, otherwise the combo's current item. A resource entry gives its
   * cached server, a server entry its id, and a TopEntry of type 1 the local ResourceInfo's
   * server.
   */
  private void checkPermsEnabled ()
  {
    ObjectId serverId = null;

    Object o = _hierarchyViewer.getSelectedValue ();
    if (o == null)
      o = _hierarchyNav.getSelectedItem ();

    if (o instanceof ViewEntry)
    {
      ViewEntry ve = (ViewEntry)o;
      ResourceInfo ri = ve.getResourceInfo ();
      if (ri != null)
        serverId = ri.getCachedServerId ();
      else
      {
        ServerInfo si = ve.getServerInfo ();
        if (si != null)
          serverId = new ObjectId (si.getServerId ());
        else
          System.err.println ("checkPermsEnabled: viewEntry " + ve.getName () +
                              " has no ResourceInfo or ServerInfo");
      }
    }
    //local root entry
    else if (o instanceof TopEntry &&
             ((TopEntry)o).getType () == 1)
    {
      // The local root info is fetched once and cached; if fetching throws, the checkbox is left
      // unchanged.
      if (_localRootResourceInfo == null)
      {
        try
        {
          _localRootResourceInfo = _folderFetcher.getLocalInfo ();
        }
        catch (Exception xcp)
        {
          xcp.printStackTrace ();
          return;
        }
      }
      serverId = _localRootResourceInfo.getCachedServerId ();
    }

    // With no known server, permissions can't be judged, so the box is cleared and disabled after
    // saving its state in _oldSelection.
    if (serverId == null)
    {
      _copyPerms.setEnabled (false);
      _oldSelection = _copyPerms.isSelected ();
      _copyPerms.setSelected (false);
    }
    else
    {
      boolean sameServer = serverId.equals (_srcServerId);
      if (sameServer)
      {
        // A move within one server always keeps permissions, so the box is checked and locked. The
        // user's choice is saved only when locking, so repeated events don't overwrite it with the
        // forced true.
        if (_isMove)
        {
          if (_copyPerms.isEnabled ())
          {
            _oldSelection = _copyPerms.isSelected ();
            _copyPerms.setEnabled (false);
          }
          _copyPerms.setSelected (true);
        }
        else if (!_copyPerms.isEnabled ())
        {
          // A copy within one server restores the choice saved when the box was last disabled.
          _copyPerms.setSelected (_oldSelection);
          _copyPerms.setEnabled (true);
        }
      }
      else if (!ACLDialog.supportsUserDirectory (_srcServerId) &&
               ACLDialog.supportsStandardAuth (serverId))
      {
        // Across servers, permissions can be copied only if the source lacks user-directory
        // support and the destination supports standard authentication; otherwise the box is
        // cleared and disabled.
        _copyPerms.setEnabled (true);
        _copyPerms.setSelected (_oldSelection);
      }
      else
      {
        _copyPerms.setEnabled (false);
        _oldSelection = _copyPerms.isSelected ();
        _copyPerms.setSelected (false);
      }
    }
  }

///////////  Variables  ///////////

  //state

  private boolean _oldSelection;

  //ids

  private ObjectId _srcServerId;

  //ui

  private JCheckBox _copyPerms;
  private I18N _i18N = new I18N ("nlk.folderBrowser.encodings.CopyToDialog");

  private boolean _isMove;

}
