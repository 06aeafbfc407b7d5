/*
 * Shows a list of resource identities in a Swing table and lets the user edit them in place or
 * through dialogs. The constructor builds one of two column layouts and records each column's
 * index; the model, renderer, editor and edit handler all dispatch on those indexes. Edits,
 * whether typed into a cell or made in a dialog after a double-click, are written straight into
 * the ResourceIdentity objects held by the model. Project folder rows also carry the relative
 * paths of the rows inside them, so renaming or removing a folder updates or removes every
 * contained row. Buttons registered with the table are enabled only while a row is selected.
 */
package nlk.util.resourceChoosers;

import core.base.CoreDialog;
import core.base.CoreWnd;
import core.util.CoreOptionPane;
import core.util.I18N;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.net.URL;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;
import nlk.importResource.ImportResourceMod;
import nlk.importResource.URLDialog;
import nlk.util.FolderFetcher;
import nlk.util.IconMapper;

/**
 * A stand alone table control that lists and edits resource identities.
 */
public class LinkTable
{
  
  /**
   * Column indexes are given out in order from _columnCount, which starts at 0; columns not used
   * in the chosen layout stay at -1 and never match. With showResourceGroup true: group 0, label
   * 1, description 2, resource 3, count 4. Otherwise: type 0, name 1, description 2, keywords 3,
   * folder 4, count 5. The initial items are copied into the model before the table exists.
   * parentDlg must be non-null, because its parent window is read at once.
   */
  public LinkTable(boolean showResourceGroup, Vector originalItems, ObjectId dstServerId, CoreDialog parentDlg)
  {
    _parentDlg = parentDlg;
    _coreWnd = parentDlg.getParentWnd(); 

    _localServerId = ImportResourceMod.getLocalServerId();
    _dstServerId   = dstServerId;
    
    _i18N = new I18N("nlk.util.resourceChoosers.encodings.LinkTable");      

    _tableModel = new MyTableModel();

    if (originalItems != null)
    {
      for (int i = 0; i < originalItems.size(); i++)    
        addLink((ResourceIdentity)originalItems.elementAt(i));
    }
    
    _table = new MyJTable(_tableModel);
    // Doubled height gives the wrapping description and keyword text areas room for about two
    // lines.
    _table.setRowHeight(_table.getRowHeight()*2);
    _table.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
    _table.getTableHeader().setReorderingAllowed(false);
  
    _showResourceGroup = showResourceGroup;
  
    Vector contents = new Vector();

    if ( _showResourceGroup ) 
    {
      contents.addElement( _i18N.getString("group"));        
      _rgCol       = _columnCount++;

      contents.addElement( _i18N.getString("label"));        
      _labelCol    = _columnCount++;

      contents.addElement( _i18N.getString("description"));        
      _descripCol    = _columnCount++;
      
      contents.addElement( _i18N.getString("resource"));        
      _resourceCol = _columnCount++;
    }
    else
    {
      contents.addElement( _i18N.getString("resourceType"));        
      _resourceTypeCol = _columnCount++;

      contents.addElement( _i18N.getString("resourceName"));        
      _resourceNameCol = _columnCount++;

      contents.addElement( _i18N.getString("description"));        
      _descripCol = _columnCount++;

      contents.addElement( _i18N.getString("keywords"));        
      _keywordsCol = _columnCount++;

      contents.addElement( _i18N.getString("folder"));        
      _folderCol = _columnCount++;

    } 
    
    // These localized header strings are also the column identifiers, so the getColumn lookups
    // below find columns by the same translated text.
    _tableModel.setColumnIdentifiers(contents);
    
    TableColumn column;
   
    /**
     * Set up the renderers, editors and widths of the columns.
     */  
    if ( _showResourceGroup ) 
    {
      column = _table.getColumn(_i18N.getString("group"));
      column.setCellRenderer(new MyTableCellRenderer());
      column.setPreferredWidth(50);

      column = _table.getColumn(_i18N.getString("label"));
      column.setCellRenderer(new MyTableCellRenderer());
      column.setPreferredWidth(150);

      column = _table.getColumn(_i18N.getString("resource"));
      column.setCellRenderer(new MyTableCellRenderer());
      column.setPreferredWidth(175);
    }
    else
    {
      column = _table.getColumn(_i18N.getString("resourceType"));
      column.setCellRenderer(new MyTableCellRenderer());
      column.setPreferredWidth(115);

      column = _table.getColumn(_i18N.getString("resourceName"));
      column.setCellRenderer(new MyTableCellRenderer());
      column.setPreferredWidth(150);

      column = _table.getColumn(_i18N.getString("keywords"));
      column.setCellRenderer(new MyTableCellRenderer());
      column.setCellEditor(new MyTableCellEditor());
      column.setPreferredWidth(150);

      column = _table.getColumn(_i18N.getString("folder"));
      column.setCellRenderer(new MyTableCellRenderer());
      column.setPreferredWidth(100);
    }

    // Description appears in both layouts, so its renderer and editor are set outside the branch.
    column = _table.getColumn(_i18N.getString("description"));
    column.setCellRenderer(new MyTableCellRenderer());
    column.setCellEditor(new MyTableCellEditor());
    column.setPreferredWidth(150);


    // A double-click opens the edit dialog for the selected row; with no selection,
    // editSelection(String) returns without doing anything.
    MouseListener ml = new MouseAdapter()
    {
      public void mouseClicked(MouseEvent me)
      {
        if ( me.getClickCount() == 2 )
          editSelection();
      }
    };
  
    _table.addMouseListener(ml);

  }

  /**
   * Get a table component for the ordered link table.
   */
  public JTable getTableComponent()
  {
    return _table;
  }
  
  public void addLink(ResourceIdentity ident)
  {
    _tableModel.addIdentity(ident);    
  }

  
  /**
   * Removes the selected row; nothing happens if no row is selected.
   */
  public void removeLink()
  {
    int row = _table.getSelectedRow();

    if ( row < 0 ) 
      return;
  
    ResourceIdentity identity  = _tableModel.getIdentityForRow(row);

    ResourceInfo ri = identity._resourceInfo;

    // Removing a project folder row also removes every other row inside that folder: those whose
    // _relPath is the folder's path or lies under it. For example, removing folder "Docs" under
    // relPath "a" drops rows with relPath "a/Docs" and "a/Docs/x", but not those of a sibling
    // such as "a/Docs2".
    if ( ri != null && ri.getResourceMIMETypeRef().getMajorType().equals("x-nlk-project") ) 
    {
      String folder = identity._relPath + File.separator + ri.getResourceName();

      for (int i = 0; i < _tableModel.getRowCount(); i++) 
      {
        if (i != row) 
        { 
          ResourceIdentity other = _tableModel.getIdentityForRow(i);

          if ( other._relPath.equals(folder) || other._relPath.startsWith(folder + File.separator) ) 
          {
            _tableModel.removeIdentity(other);

            // Each removal before the selected row shifts it down by one, so row is decremented to
            // keep the i != row test pointing at the selected entry. For example, with the folder
            // at row 3 and a child at row 1, row becomes 2 after that child is removed.
            if ( i < row ) 
              row--;

            // Removal shifts later rows up, so the same index is checked again on the next pass.
            i--;  
          }
        }
      }    
    }

    _tableModel.removeIdentity(identity);
  }
  
  /**
   * See if there are any links in the table.
   */
  public boolean isEmpty()
  {
    if (_tableModel.getRowCount() == 0)
      return true;

    return false;
  } 

  /**
   * Get the set of links as a vector of ResourceIdentity objects.
   */
  public Vector getData()
  {
    // Returns the model's own vector, not a copy, and first commits any open cell edit.
    return _tableModel.getIdentities();
  }
  

  /**
   * Get the selected ResourceIdentity or null if nothing is selected.
   */
  public ResourceIdentity getSelectedItem()
  {
    int row = _table.getSelectedRow();
   
    if ( row < 0 ) 
      return null;
  
    return _tableModel.getIdentityForRow(row);
  }
  

  /**
   * Edit the current selection. 
   * @return True if the selection change the contents. 
   */
  public boolean editSelection()
  {
     // The cast picks the String overload, which edits the current selection and uses the default
     // title.
     return editSelection((String)null);
  }
  
  
  public boolean editSelection(ResourceIdentity identity)
  {
    return editSelection(identity, null);
  }


  /**
   * Edit the current selection. 
   * @return True if the selection change the contents. 
   */
  public boolean editSelection(String title)
  {
    ResourceIdentity identity = getSelectedItem();

    if ( identity != null )
      return editSelection(identity, title);

    return false;
  }
  
  
  public boolean editSelection(ResourceIdentity identity, String title)
  {
    return editSelection(identity, title, false);
  }
  
  
  /**
   * Picks a dialog from the kind of entry. A row with a _link gets the link dialog. In group mode,
   * a URL resource gets the URL dialog and any other resource gets the resource dialog. In the
   * other mode, there are separate paths for a URL, a project folder and any other resource.
   * Returns true and refreshes the table only when the user confirms.
   */
  public boolean editSelection(ResourceIdentity identity, String title, boolean bBackgroundCapable)  
  {
    // Cancels any open in-cell edit so it cannot write back over the values the dialog is about to
    // change.
    if (_table.getCellEditor() != null)
      _table.getCellEditor().cancelCellEditing();

    boolean okSelected = false;

    if ( identity._link != null )
    {
      boolean showCopyToServer = false;
      
      // The copy-to-server option is offered only when the destination server differs from the
      // local server and the link points to a resource on the local server.
      if (!_dstServerId.equals(_localServerId))
      {
        if (!(identity._link.getResourceReferenceRef().getServerId().equals(_localServerId)))
        {
          showCopyToServer = false;
        }
        else
        {
          showCopyToServer = true;
        }
      }
      
      EditLinkDialog eld = new EditLinkDialog(identity._link.getResourceName(),
                                                identity._link.getCachedResourceName(),
                                                identity._link.getCachedResourceMIMEType().toString(),
                                                null,
                                                identity._link.getCachedPathToResource(),
                                                identity._rgStr,
                                                identity._link.getResourceDescription(),
                                                null,
                                                _coreWnd,
                                                bBackgroundCapable, showCopyToServer, identity._copyResourceToServer);

      if (title != null)
        eld.setTitle(title);

      eld.centerOnCoreWnd();
      
      //Set new Data from process and return True
      if ( eld.showDlg() == EditLinkDialog.OK_SELECTED )
      {
        // Choosing "use as background" only sets the flag; the link's other properties are left
        // unchanged. The flag is never reset here, so once set it stays true.
        if (eld.useAsBackground()) // Set flag that indicates change.
        {
          _bUseAsBackground = true;
        }
        else // Get other new Properties
        {
          EditLinkDialog.Properties props = eld.getInput();
          identity._link.setResourceName(props._label);
          identity._rgStr  = props._resourceGroupType;
          identity._link.setResourceDescription(props._description);
            identity._copyResourceToServer = props._copyResourceToServer;
        }
        okSelected = true;
      }
    }
    else if ( _showResourceGroup )
    {
      // In group mode a row without a link must carry a URL; otherwise this throws instead of
      // opening a dialog.
      if (identity._url == null)
        throw new NullPointerException("identity._url == null && identity._link == null");

      if (identity._resourceInfo.getResourceMIMETypeRef().equals(new MIMEType("text","x-url")))
      {
        URLDialog dlg = new URLDialog(identity._label, identity._rgStr, identity._resourceInfo.getResourceName(), identity._urlString,
                                        identity._resourceInfo.getResourceDescription(), identity._resourceInfo.getKeywords(), null, null, null, _coreWnd);

        dlg.setModal(true);
        dlg.centerOnCoreWnd();
        
        if ( dlg.showDlg() == dlg.OK_SELECTED)
        {
          identity._label                           = dlg.getLabel();
          identity._rgStr                           = dlg.getResourceGroupType();
          identity._urlString                       = dlg.getURL();
          identity._resourceInfo.setResourceName(dlg.getURLTitle());
          identity._resourceInfo.setResourceMIMETypeRef(dlg.getMIMEType());
          identity._resourceInfo.setResourceDescription(dlg.getDescription());
          identity._resourceInfo.setKeywords(dlg.getKeywords());
          okSelected = true;
        }
      }
      else
      {
        // The file URL is passed to the dialog through the resource's transient "FILE_URL" entry.
        // After OK it is read back into _url and removed, so it does not stay on the ResourceInfo.
        if ( identity._resourceInfo != null ) 
        {
          if ( identity._url != null )
            identity._resourceInfo.putTrans("FILE_URL", identity._url);
        }
                                                      
        EditLinkDialog eld = new EditLinkDialog(identity._label,
                                                 identity._resourceInfo.getResourceName(),
                                                 identity._resourceInfo.getResourceMIMETypeRef().toString(),
                                                 identity._resourceInfo.getResourceOtherTypeInfo(),
                                                 identity._rgStr,
                                                 identity._resourceInfo.getResourceDescription(),
                                                 identity._resourceInfo.getKeywords(),
                                                 null,
                                                 null,
                                                 null,
                                                 0L,
                                                 identity._resourceInfo.getLocale(),
                                                 _coreWnd,
                                                 bBackgroundCapable,
                                                 true,
                                                 identity._linkToExternalFile);
      
        eld.setResourceInfo(identity._resourceInfo);
        eld.centerOnCoreWnd();        


        //Set new Data from process and return True
        if ( eld.showDlg() == EditLinkDialog.OK_SELECTED )
        {         
           URL tmpURL = (URL)identity._resourceInfo.getTrans("FILE_URL");
           
           if ( tmpURL != null ) 
           {
             if (!tmpURL.equals(identity._url))
               identity._url = tmpURL;

             identity._resourceInfo.removeTrans("FILE_URL"); 
           }

          if ( eld.useAsBackground() ) // Set flag that indicates change.
            _bUseAsBackground = true;
          else // Get other new Properties
          {
            EditLinkDialog.Properties props = eld.getInput();
            identity._label                           = props._label;
            identity._resourceInfo.setResourceName(props._resourceName);
            // If the dialog's type string does not parse, the old MIME type is kept and the other
            // properties are still applied.
            try {identity._resourceInfo.setResourceMIMETypeRef(new MIMEType(props._resourceMIMEType));} 
            catch (Exception xcp) {xcp.printStackTrace();}
            identity._resourceInfo.setResourceOtherTypeInfo(props._resourceOtherTypeInfo);
            identity._rgStr                           = props._resourceGroupType;
            identity._resourceInfo.setResourceDescription(props._description);
            identity._resourceInfo.setKeywords(props._keywords);
            identity._linkToExternalFile = props._externalLink;
            identity._resourceInfo.setLocale(props._locale);
          }
          okSelected = true;
        } 
      }  
    }
    else
    {
      String creator = identity._resourceInfo.getResourceCreator();
      
      // The creator value "undefined" is shown as no creator.
      if (creator.equals("undefined"))
        creator = null;

      if (identity._resourceInfo.getResourceMIMETypeRef().equals(new MIMEType("text","x-url")))
      {
        URLDialog dlg = new URLDialog(identity._resourceInfo.getResourceName(), identity._urlString,
                                        identity._resourceInfo.getResourceDescription(), identity._resourceInfo.getKeywords(), null, null, null, _coreWnd);
        dlg.setModal(true);
        dlg.centerOnCoreWnd();

        if ( dlg.showDlg()== dlg.OK_SELECTED )
        {
          identity._urlString                       = dlg.getURL();
          identity._resourceInfo.setResourceName(dlg.getURLTitle());
          identity._resourceInfo.setResourceDescription(dlg.getDescription());
          identity._resourceInfo.setResourceMIMETypeRef(dlg.getMIMEType());
          identity._resourceInfo.setKeywords(dlg.getKeywords());
          okSelected = true;
        }
      }
      else
      if (identity._resourceInfo.getResourceMIMETypeRef().getMajorType().equals("x-nlk-project"))
      {
        FolderFetcher ff = null;
        ProjectAclInfo projectAclInfo = null;
        EditLinkDialog eld = new EditLinkDialog( identity._resourceInfo.getResourceName(),
                                                 identity._resourceInfo.getResourceMIMETypeRef().toString(),
                                                 identity._resourceInfo.getResourceOtherTypeInfo(),
                                                 identity._resourceInfo.getResourceDescription(),
                                                 identity._resourceInfo.getKeywords(),
                                                 creator,
                                                 identity._resourceInfo.getTimeResourceAddedRef(),
                                                 identity._resourceInfo.getTimeResourceModifiedRef(),
                                                 identity._resourceInfo.getResourceSize(),
                                                 ff, projectAclInfo, null, false, _coreWnd);

        eld.centerOnCoreWnd();

        // Apply the new properties and rename the paths of contained entries
        if ( eld.showDlg()== EditLinkDialog.OK_SELECTED )
        {
          EditLinkDialog.Properties props = eld.getInput();
          String                    oldName = identity._resourceInfo.getResourceName();

          identity._resourceInfo.setResourceName(props._resourceName);

          try {identity._resourceInfo.setResourceMIMETypeRef(new MIMEType(props._resourceMIMEType));} 
          catch (Exception xcp) {xcp.printStackTrace();}

          identity._resourceInfo.setResourceOtherTypeInfo(props._resourceOtherTypeInfo);
          identity._resourceInfo.setResourceDescription(props._description);
          identity._resourceInfo.setKeywords(props._keywords);

          // Renaming a project folder rewrites the folder prefix of the rows inside it: those whose
          // relPath is the folder's path or lies under it. For example, renaming "Docs" to "Papers"
          // under "a" turns "a/Docs/x" into "a/Papers/x", but leaves a sibling such as "a/Docs2".
          if (!oldName.equals(props._resourceName))
          {              
            // Paths are built with the platform separator, as in removeLink; for example, relPath
            // "a" and name "Docs" give "a/Docs" on Unix-like systems.
            String oldPath = identity._relPath + File.separator + oldName;
            String newPath = identity._relPath + File.separator + props._resourceName;

            for (Iterator it = _tableModel._identities.iterator(); it.hasNext();)
            {
              ResourceIdentity ident = (ResourceIdentity)it.next();
            
              // The folder row itself is skipped, since its own relPath is the parent path and
              // does not change. Only the leading oldPath part is replaced, so a deeper suffix
              // such as "/x/y" is kept.
              if ( !identity.equals(ident) && (ident._relPath.equals(oldPath) || ident._relPath.startsWith(oldPath + File.separator)) ) 
                ident._relPath = newPath + ident._relPath.substring(oldPath.length());
            }
                            
          }

          okSelected = true;
        }
      }
      else
      {
        // Try to edit it.
        boolean[] linkToExternalResult = { false };

        if ( identity._resourceInfo != null ) 
        {
          if ( identity._url != null )
            identity._resourceInfo.putTrans("FILE_URL", identity._url);
        }

        if (EditLinkDialog.editResourceProperties(identity._resourceInfo, true, identity._linkToExternalFile,
                                    linkToExternalResult, _coreWnd) )
        {
          identity._linkToExternalFile = linkToExternalResult[0];

           URL tmpURL = (URL)identity._resourceInfo.getTrans("FILE_URL");
           
           if ( tmpURL != null ) 
           {
             if (!tmpURL.equals(identity._url))
               identity._url = tmpURL;

             identity._resourceInfo.removeTrans("FILE_URL"); 
           }

           okSelected = true;
        }
      }
    }
    // One refresh covers every path, including the relPath rewrites of other rows.
    if ( okSelected )
      _tableModel.fireTableDataChanged();

    return okSelected;
  }

  /**
   * The button is enabled or disabled by MyJTable.valueChanged as the selection changes.
   */
  public void addButtonToEnable(JButton button)
  {
    _table._buttons.addElement(button);
  }

    public boolean useAsBackground()
    {
        return _bUseAsBackground;
    }

  //------------------------------------------------------------------------------------
  // PRIVATE
  //------------------------------------------------------------------------------------
  private CoreDialog _parentDlg;   
  private CoreWnd _coreWnd;
  private MyTableModel         _tableModel;
  private MyJTable             _table;
  private boolean              _showResourceGroup;

  private I18N _i18N;         
  /**
   * Column indexes for the active layout; -1 marks a column not shown, so comparisons against a
   * real column index never match it.
   */
  private int  _rgCol = -1,
               _labelCol = -1,
               _resourceCol = -1,
               _resourceNameCol = -1,
               _resourceTypeCol = -1,
               _descripCol = -1,
               _keywordsCol = -1,
               _folderCol = -1,
               _columnCount;

  /**
   * Set by a confirmed dialog in which the user chose to use the resource as background, and read
   * through useAsBackground().
   */
  private boolean      _bUseAsBackground = false;  
  
  private ObjectId _localServerId;
  private ObjectId _dstServerId;
 
  /**
   * Table subclass that writes finished cell edits directly into the identity objects, and that
   * enables the registered buttons from the selection.
   */
  private class MyJTable extends JTable
  {
    public Vector _buttons = new Vector();

    public MyJTable(TableModel model)
    {
      super(model);
    }
    
    /**
     * Takes the edited value from the editor, stores it on the row's identity, then cancels
     * editing. Cancelling removes the editor without calling the model's setValueAt; setIdentityAt
     * then fires the refresh. Label and name columns use the default editor, which returns a
     * String. Description and keyword columns use MyTableCellEditor, which returns its JTextArea.
     */
    public void editingStopped(ChangeEvent e)
    {
      int row              = getEditingRow();
      int col              = getEditingColumn();
      TableCellEditor editor    = getCellEditor(row, col);
      ResourceIdentity identity      = _tableModel.getIdentityForRow(row);
      
      if ( col == _labelCol )
      {
        String label = (String)editor.getCellEditorValue();

        // For a link row the label is the link's resource name, matching what getValueAt shows for
        // this column.
        if ( identity._link != null )
          identity._link.setResourceName(label);
        else
          identity._label = label;
      }
      else if ( col == _resourceNameCol )
      {
        String resourceName = (String)editor.getCellEditorValue();
        // The name is trimmed before checking, so "  " counts as empty and gets the noName
        // message.
        resourceName = resourceName.trim(); 
        String errMsg = null;
        
        if (resourceName.length() == 0)
          errMsg = _i18N.getString("noName");
        else if (!EditLinkDialog.isResourceNameValid(resourceName))
          errMsg = _i18N.getString("nameContainsInvalidCharacter");

        if (errMsg != null)
        {
          // Invalid names are dropped by cancelling the edit before the message is shown, so the
          // old name stays.
          getCellEditor().cancelCellEditing();
          CoreOptionPane.showMessage(_parentDlg, _i18N.getString("invalidName"),  errMsg, JOptionPane.ERROR_MESSAGE);
          return;
        }
      
        String oldName = identity._resourceInfo.getResourceName();
        identity._resourceInfo.setResourceName(resourceName);

        if (identity._resourceInfo.getResourceMIMETypeRef().getMajorType().equals("x-nlk-project"))
        {
          // A folder rename here rewrites the paths of contained rows in the same way as the
          // project branch of editSelection.
          if ( !oldName.equals(resourceName) ) 
          {
            String oldPath = identity._relPath + File.separator + oldName;
            String newPath = identity._relPath + File.separator + resourceName;

            for (Iterator it = _tableModel._identities.iterator(); it.hasNext();)
            {
              ResourceIdentity ident = (ResourceIdentity)it.next();

              if ( !identity.equals(ident) && (ident._relPath.equals(oldPath) || ident._relPath.startsWith(oldPath + File.separator)) )
                ident._relPath = newPath + ident._relPath.substring(oldPath.length());
            }
          }
        }
      }
      else if ( col == _descripCol )
      {
        // The area is the same one handed to the editor, so its text holds what the user typed.
        JTextArea area = (JTextArea)editor.getCellEditorValue();
        String    description = area.getText().trim();
        
        if (identity._link != null)
          identity._link.setResourceDescription(description);

        if (identity._resourceInfo != null)
          identity._resourceInfo.setResourceDescription(area.getText());
      }
      else if ( col == _keywordsCol )
      {
        JTextArea area = (JTextArea)editor.getCellEditorValue();
        String keywords = area.getText().trim();

        // The typed text is turned back into a keyword vector by EditLinkDialog.getKeywords, the
        // inverse of getKeywordsStr used for display.
        identity._resourceInfo.setKeywords(EditLinkDialog.getKeywords(keywords));
      }

      getCellEditor().cancelCellEditing();

      _tableModel.setIdentityAt(identity, row);
    }

    public void editingCancelled(ChangeEvent e)
    {
       System.out.println("Calling super editing cancelled");
       super.editingCanceled(e);
    }

    /**
     * Runs on each selection change; any selected row enables all registered buttons, and no
     * selection disables them.
     */
    public void valueChanged(ListSelectionEvent e)
    {
      super.valueChanged(e);
              
      boolean enable = false;
      
      if (getSelectedRow() > -1)
        enable = true;

      for (int i = 0; _buttons != null && i < _buttons.size(); i++)
      {
        JButton button = (JButton)_buttons.elementAt(i);
      
        button.setEnabled(enable);
      }
    }
  }

  //----------------------------------------------------------------------------------------------
  //
  // MY TABLE MODEL
  //
  //----------------------------------------------------------------------------------------------
    
  private class MyTableModel extends DefaultTableModel
  {
    public int getRowCount()
    {
      // Guards calls made while the superclass constructor is running, before the _identities
      // field initializer has run.
      if(_identities == null)
        return 0;

      return _identities.size();
    }

    public int getColumnCount()
    { 
      // The count set by the outer constructor; it is still 0 while the initial items are added.
      return _columnCount;
    }

    public Object getValueAt(int row, int column)
    {
      ResourceIdentity identity = (ResourceIdentity)_identities.elementAt(row);

      // Returns a type suited to each column: an Icon for the group, a String for label, name and
      // folder, a JLabel for resource and type, and a new wrapping JTextArea for description and
      // keywords. The renderer and editor rely on these types.
      if ( column == _rgCol )
      {
        return IconMapper.getAssociatedIcon(identity._rgStr);
      }
      else if ( column == _labelCol )
      {
        if ( identity._link != null )
          return identity._link.getResourceName();
        else
          return identity._label;
      }
      else if ( column == _descripCol )
      {
        String description;

        if (identity._link != null)
          description = identity._link.getResourceDescription();
        else
          description = identity._resourceInfo.getResourceDescription();

        JTextArea textArea = new JTextArea(description);
        
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        // Borrows a text field's font so the area matches the table's other text cells.
        textArea.setFont(new JTextField().getFont());

        return textArea;
      }
      else if ( column == _keywordsCol )
      {
        Vector    keywords = identity._resourceInfo.getKeywords();
        JTextArea textArea = new JTextArea(EditLinkDialog.getKeywordsStr(keywords));

        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setFont(new JTextField().getFont());

        return textArea;
      }
      else if ( column == _resourceCol )
      {
        JLabel resourceLabel = new JLabel();

        if ( identity._link != null )
        {
          resourceLabel.setIcon(IconMapper.getAssociatedIcon(identity._link.getCachedResourceMIMEType()));
          resourceLabel.setText(identity._link.getCachedResourceName());
        }
        else
        {
          resourceLabel.setIcon(IconMapper.getAssociatedIcon(identity._resourceInfo.getResourceMIMETypeRef()));
          resourceLabel.setText(identity._resourceInfo.getResourceName());
        }

        return resourceLabel;
      }
      else if ( column == _resourceNameCol )
      {
        return identity._resourceInfo.getResourceName();
      }
      else if ( column == _resourceTypeCol )
      {
        MIMEType mimeType = identity._resourceInfo.getResourceMIMETypeRef(); 
        String   name     = IconMapper.getUserFriendlyName(mimeType.toString());

        return new JLabel(name, IconMapper.getAssociatedIcon(mimeType), SwingConstants.LEFT);
      }
      else if ( column == _folderCol )
      {
        return identity._relPath;
      }
      
      return null;
    }
  
    /**
     * In group mode the label and description cells are editable; in the other mode the name,
     * description and keyword cells are. Unused columns keep index -1, so they never reach this
     * check.
     */
    public boolean isCellEditable(int row, int column)
    {
      if ( column != _rgCol &&  column != _resourceCol && column != _resourceTypeCol && column != _folderCol )
        return true;
      else
        return false;
    }

    public ResourceIdentity getIdentityForRow(int row)
    {
      return (ResourceIdentity)_identities.elementAt(row);
    }

    public void addIdentity(ResourceIdentity identity)
    {
      _identities.addElement(identity);
      fireTableDataChanged();           
    }

    /**
     * Stopping the editor first commits an edit in progress through editingStopped, so the
     * returned identities include it.
     */
    public Vector getIdentities()
    {
      TableCellEditor editor = _table.getCellEditor();
      if (editor != null)
        editor.stopCellEditing();
      
      return _identities;
    }

    public void removeIdentity(ResourceIdentity identity)
    {
      _identities.removeElement(identity);
      fireTableDataChanged();           
    }

    public int getIndexOfIdentity(ResourceIdentity identity)
    {
      return _identities.indexOf(identity);
    }

    /**
     * Used by editingStopped with the same object already at that index; the main effect is the
     * refresh event.
     */
    public void setIdentityAt(ResourceIdentity identity, int index)
    {
      _identities.setElementAt(identity, index);
      fireTableDataChanged();           
    }

    private Vector _identities = new Vector();
  }


  //----------------------------------------------------------------------------------------------
  //
  // Table CELL Renderer
  //
  //----------------------------------------------------------------------------------------------
 
  private class MyTableCellRenderer extends DefaultTableCellRenderer 
    {
        /**
         * Passes false for focus so focused cells draw without a focus border. Text area values
         * are returned directly, coloured for selection unless the table is editing. Other values
         * are copied into the default label: an Icon centred with no text, a String as text, or
         * the icon and text of a JLabel.
         */
        public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean isFocused,
                                                   int row,
                                                   int column)
        {
           Component component = super.getTableCellRendererComponent(table,
                                                                     value,
                                                                     isSelected,
                                                                     false,
                                                                     row,
                                                                     column);

           if ( column == _descripCol || column == _keywordsCol ) 
           {
             JTextArea area = (JTextArea)value;

             if (isSelected && !table.isEditing())
             {
               area.setForeground(table.getSelectionForeground());
               area.setBackground(table.getSelectionBackground());
             }
             else
             {
               area.setForeground(table.getForeground());
               area.setBackground(table.getBackground());
             }

             return area;
           }

           if (value instanceof Icon)
           {
             ((JLabel)component).setText("");
             ((JLabel)component).setIcon((Icon)value);
             ((JLabel)component).setHorizontalAlignment(SwingConstants.CENTER);
           }
           else if (value instanceof String)
           {
             ((JLabel)component).setIcon(null);
             ((JLabel)component).setText((String)value);
           } 
           else if (value instanceof JLabel)
           {
             ((JLabel)component).setIcon(((JLabel)value).getIcon());
             ((JLabel)component).setText(((JLabel)value).getText());
           }

           return component;
       }
  }


 //----------------------------------------------------------------------------------------------
  //
  // Table Cell Editor
  //
  //----------------------------------------------------------------------------------------------
  private class MyTableCellEditor extends DefaultCellEditor
  {
    /**
     * The text field only satisfies the DefaultCellEditor constructor; getTableCellEditorComponent
     * returns its own scroll pane instead.
     */
    public  MyTableCellEditor()
    {
      super(new JTextField());
    }

    /**
     * Returns the JTextArea itself rather than its text; editingStopped casts to JTextArea and
     * reads the text.
     */
    public Object getCellEditorValue()
    {
      return _value;
    }

    /**
     * The value is the JTextArea that getValueAt just built. Reset to the plain table colours and
     * wrapped in a scroll pane with a hidden vertical bar, it becomes the editing component, so
     * typing goes straight into the object that _value holds.
     */
    public Component getTableCellEditorComponent(JTable  table, Object value, boolean isSelected, int row, int column)
    {
      JTextArea area = (JTextArea)value;

      _value = area ; 
      area.setForeground(table.getForeground());
      area.setBackground(table.getBackground());

      JScrollPane pane = new JScrollPane(area);
      pane.getVerticalScrollBar().setVisible(false);

      return pane;
    }

    private JTextArea _value;
  }
}
