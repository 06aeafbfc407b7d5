/*
 * Shows the current concept map's named style sheets and style-sheet groups in an editable tree,
 * and lets the user add, rename, delete, import and save them. Each map keeps its own tree model
 * in a transient property under NAMED_STYLESHEETS_TREE_MODEL. getStylesFromMap either swaps that
 * model into the tree or builds it from the map's groups, its ungrouped group and its default
 * sheet. Mouse and key listeners set the enable flags on the StyleSheetMod that drive its menus
 * and popup, and they apply a clicked style. The renderer shows the default sheet in bold italic,
 * and the editor with its listener checks renames through isValidName. initComponents must run
 * first because it creates the tree and model, and setFeedBack must be called before the hide
 * button or the add action is used.
 */
package nlk.styleSheets;

import core.base.Core;
import core.base.CoreDialog;
import core.base.CorePopup;
import core.base.CoreWnd;
import core.exception.ImageNotFoundXcp;
import core.util.CoreOptionPane;
import core.util.EventSynchronizer;
import core.util.I18N;
import core.util.ImageLoader;
import core.util.SysUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import nlk.base.GraphicalConceptMap;
import nlk.base.ObjectId;
import nlk.base.PlaceInfo;
import nlk.base.ResourceInfo;
import nlk.base.StyleSheet;
import nlk.base.StyleSheetGroup;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.event.folderBrowser.GetSelectedViewNodeEvt;
import nlk.event.folderBrowser.GetSelectedViewNodeRepEvt;
import nlk.event.resourceManager.GetPlaceInfoEvt;
import nlk.event.resourceManager.GetPlaceInfoRepEvt;
import nlk.exception.DuplicateElementXcp;
import nlk.util.CMapComponent;
import nlk.util.FolderFetcher;
import nlk.util.ServerList;
import nlk.util.resourceChoosers.EditLinkDialog;
import nlk.util.resourceChoosers.OpenDialog;
import nlk.util.resourceChoosers.ViewEntry;

/**
 * Every node in the model is treated as an SSLeaf: a style sheet node has _ss set, a group node
 * has _ssg set, and group nodes sit only directly under the hidden root. The fields _styleMod,
 * _model, _top and _tree are shared by all the inner listeners, dialogs, the renderer and the
 * editor.
 */
public class SSPanel extends JPanel {

  /**
   * The bundle is stored in the static _i18n field, so constructing another panel replaces the
   * bundle used by every instance and by the inner classes.
   */
  public SSPanel( StyleSheetMod mod){
    _styleMod = mod;
    _core = _styleMod._core;
    _i18n = _styleMod._i18nNamedSS;
    initComponents();
  } 

  /**
   * The panel ends up hidden; the hide listener and the feedback view switch between the two. The
   * tree starts on its own model with an empty root, and getStylesFromMap later replaces it with
   * the model stored on the current map.
   */
  public void initComponents(){    
    Font font1 = new Font ("Dialog",Font.BOLD,11); 
    Font font = new Font ("Dialog",Font.PLAIN,10);
    _buttonPane   = new JPanel();
    _treePanel    = new JPanel();
    _panelTitle   = new JPanel();
    _hide         = new JButton();
    _edit         = new JButton();
    _add2         = new JButton();
    _import       = new JButton();
    _export       = new JButton();
    _title        = new JPanel();
    _scrollTree   = new JScrollPane();
    // Edit and Save start disabled; the mouse adapter enables Save once a row is clicked.
    _edit.setEnabled(false);

    _top          = new SSLeaf();
    _model        = new DefaultTreeModel(_top);
    _tree         = new SSTree(_model, _styleMod, this );
    JLabel    label   = new JLabel(_i18n.getString("SSPanelTitle"));
    JPanel hideAlignment    = new JPanel();

    label.setFont(font1);
    label.setForeground(new Color(51,51, 51));
    _export.setEnabled(false);
    _add2.setFont(font);
    _edit.setFont(font);
    _import.setFont(font);
    _export.setFont(font);
    // The panel is laid out vertically: a title row, a 6 px gap, the scrolling tree, a 5 px gap,
    // and the button row.
    this.setPreferredSize(new java.awt.Dimension(181, 200));
    hideAlignment.setLayout(new BoxLayout(hideAlignment, BoxLayout.Y_AXIS));
    _title.setLayout(new BoxLayout(_title, BoxLayout.X_AXIS));
    _panelTitle.setLayout(new BoxLayout(_panelTitle, BoxLayout.X_AXIS));
    this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    _buttonPane.setLayout(new BoxLayout(_buttonPane, BoxLayout.X_AXIS));
    _title.add(label);
    _title.add(Box.createHorizontalGlue());
    _title.setPreferredSize(new Dimension(4,15));
    _edit.setText(_i18n.getString("editButton"));
    _add2.setText(_i18n.getString("addStyleButton"));
    _import.setText(_i18n.getString("OpenButton"));
    _export.setText(_i18n.getString("SaveButton"));
    
    // The icon prefix comes from the bundle. The icons are static and loaded only while _hideIcn
    // is still null, so later panels reuse them.
    String path = _i18n.getString("icons");
    // If any image fails to load, the exception skips the rest of this block, so the tree keeps
    // Swing's default renderer and editor and the hide button has no icon.
    try{
      StyleTreeCellRenderer render;
      if(_hideIcn == null){
        _hideIcn = ImageLoader.getImageAsImageIcon(this,path + "hide.gif");
        _folderIcon = ImageLoader.getImageAsImageIcon(this,path + "stylegroup.gif");
        // Open and closed groups use the same image.
        _openFolder = ImageLoader.getImageAsImageIcon(this,path + "stylegroup.gif");
        _styleSheetIcon = ImageLoader.getImageAsImageIcon(this, path + "styleSheet.gif");
      }
      _hide.setIcon(_hideIcn);
      render = new StyleTreeCellRenderer();
      render.setOpenIcon(_openFolder);
      render.setClosedIcon(_folderIcon);
      render.setLeafIcon(_styleSheetIcon);
      _tree.setCellRenderer(render);
      // With this set, leaving an edit (for example by selecting another row) commits it through
      // stopCellEditing, so the value still passes through StyleCellEditorListener.editingStopped
      // and its name check.
      _tree.setInvokesStopCellEditing (true);
      _tree.setCellEditor(new StyleTreeCellEditor(_tree, render));
      _tree.setAutoscrolls( true );
    }catch(ImageNotFoundXcp infe){
      infe.printStackTrace();
    }

    _hide.setMargin(new Insets(0,0,0,0));
    _hide.setBorder(new EmptyBorder(0,0,0,0));
    _hide.addActionListener(new hideListener());
    _edit.setMargin(new Insets(0,0,0,0));
    _add2.setMinimumSize(new java.awt.Dimension(57, 17));
    _add2.setMargin(new Insets(0,0,0,0));
    _add2.addActionListener(new addListener());
    _import.setMargin(new Insets(0,0,0,0));
    _import.addActionListener(new importListener());
    _export.setMargin(new Insets(0,0,0,0));
    _export.addActionListener(new exportListener());
    // The root is hidden, so groups and ungrouped sheets appear as the top level; root handles let
    // those top-level groups be expanded.
    _tree.setRootVisible(false);
    _tree.setShowsRootHandles(true);
    _tree.setRowHeight(18);
    _selectionModel = _tree.getSelectionModel();
    // Discontiguous selection lets several nodes be picked with modifier keys. removeElements acts
    // on all of them, and mouseReleased collapses a multi-selection unless Shift or Control is
    // held.
    _selectionModel.setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
    _tree.setEditable(true);
    _tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

    MouseListener ml = new MyMouseAdapter();
	  // The key listener is kept in a field because MyMouseAdapter.mouseReleased reads its
	  // _multipleSelection flag.
	  _keyListener = new MyKeyListener();
	  _tree.addMouseListener(ml); 
	  _tree.addKeyListener(_keyListener);
	 
    _scrollTree.setViewportView(_tree);
    hideAlignment.add(_hide);
    _panelTitle.add(hideAlignment);
    _panelTitle.add(Box.createRigidArea(new Dimension(4, 0)));
    _panelTitle.add(_title);
    _buttonPane.add(Box.createHorizontalGlue());
    _buttonPane.add(_add2);
    _buttonPane.add(Box.createRigidArea(new Dimension(4, 0)));
    _buttonPane.add(_import);
    _buttonPane.add(Box.createRigidArea(new Dimension(4, 0)));
    _buttonPane.add(_export);
    add(_panelTitle);
    add(Box.createRigidArea(new Dimension(0, 6))); 
    add(_scrollTree);    
    add(Box.createRigidArea(new Dimension(0, 5)));
    add(_buttonPane);
    setVisible(false);
  }

  /**
   * Must be set before the hide button or addActionFired is used, because both call _feedBack.
   */
  public void setFeedBack(SSFeedBack feedBack){
      _feedBack = feedBack;
  }


  /**
   * Adds a style sheet to the map's data and inserts its node at index under parent. A parent that
   * is not a group node (the root, or an SSLeaf without _ssg) sends the sheet to the map's
   * ungrouped group and clears its group link. Otherwise the sheet joins the parent's group. The
   * map is marked modified only when isMapModified is true and the group accepted the sheet. The
   * new node is inserted and selected even if the group rejected it as a duplicate.
   */
  public void addStyle(StyleSheet ss, DefaultMutableTreeNode parent, int index, boolean isMapModified){    
    StyleSheetGroup namedStyleGrp = null;
    SSLeaf ml = new SSLeaf(ss);

    // The type is the key passed to addStyleSheet below, so a null type is replaced with an empty
    // string first.
    if(ss.getType() == null)
      ss.setType("");

    GraphicalConceptMap gcm = _styleMod.getCurrentGraphicalConceptMap();
    if( !(parent instanceof SSLeaf) || ((SSLeaf)parent)._ssg == null ){
      // The ungrouped group is looked up by this exact name; getStylesFromMap uses the same
      // literal and skips that group when listing groups.
      namedStyleGrp = gcm.getStyleSheetGroupByName("//*@!#$%%^&*()() No Grouped StyleSheets @");
      if(namedStyleGrp == null){
        ss.setStyleGroup(null);
        // This is a lookup under a second name literal. A group found there is removed and
        // re-added under the first name, so later lookups by the first name find it. If neither
        // name matches, a new group is created.
        namedStyleGrp = gcm.getStyleSheetGroupByName("//*@\u00ef\u00bf\u00bd!#$%%^&*()() No Grouped StyleSheets @\u00ef\u00bf\u00bd");
        try{      
          if(namedStyleGrp == null)
            namedStyleGrp = new StyleSheetGroup();
          else{
            gcm.removeStyleSheetGroup(namedStyleGrp);
          }
          namedStyleGrp.setName("//*@!#$%%^&*()() No Grouped StyleSheets @");
          gcm.addStyleSheetGroup(namedStyleGrp);
        }catch(Exception xcp){
          xcp.printStackTrace();
        }
      }
    } else {
      namedStyleGrp = ((SSLeaf)parent)._ssg;
      ss.setStyleGroup(namedStyleGrp);
    }
    try{
      // A DuplicateElementXcp from either call is swallowed, and in that case setMapAsModified is
      // also skipped.
      namedStyleGrp.addStyleSheet(ss.getType(), ss);
      if (isMapModified)
        setMapAsModified(gcm);
    }catch(DuplicateElementXcp xcp){
    }         
    // The tree node is inserted regardless of whether the group accepted the sheet, so the tree
    // and the map's group stay in step only when the sheet was new or already present.
    _model.insertNodeInto(ml,parent,index);
    _tree.setSelectionPath( new TreePath ( ml.getPath() ) ); 
  }
  
  /**
   * Registers a group with the map and inserts a group node at index under the root, or at the end
   * when index is -1, then selects it. A null name prompts the user through getUserInput, and
   * Cancel adds nothing. A given name is made unique among top-level groups (ignoring case) by
   * appending "(n)". The group node gets one child per style sheet the group holds.
   */
  public void addStyleGroup(StyleSheetGroup styleGroup, int index, boolean isMapModified){
    int localIndex = index; 
    if(styleGroup.getName() == null){
      String inputValue = getUserInput(  _styleMod.getCurrentCMapComponent().getContainingCoreWnd(),
                                         _i18n.getString("newStyleGroupTitle"),
                                         _i18n.getString("newGroupMessage"),
                                         _i18n.getString("defaultGroupName"),
                                         (DefaultMutableTreeNode) _model.getRoot() );
      if (inputValue.equalsIgnoreCase(CANCEL))
        return ;
      styleGroup.setName(inputValue);
    } else {
      DefaultMutableTreeNode parent = (DefaultMutableTreeNode) _model.getRoot();
      // Each pass rescans every root child with the current candidate. For example, if "Colors"
      // and "Colors(1)" both exist, the first pass finds "Colors" and tries "Colors(1)", the
      // second pass finds that and tries "Colors(2)", and the third pass finds no clash.
      int iTries=0;
      String name=styleGroup.getName();
      boolean bFoundOne=true;

      while(bFoundOne) {
        iTries++;
        bFoundOne=false;
        for(Enumeration children = parent.children(); children.hasMoreElements();) {
          // Every root child is cast to SSLeaf, so the root must hold only SSLeaf nodes. Sheet
          // nodes are skipped because their _ssg is null.
          SSLeaf leaf = ((SSLeaf)children.nextElement());
          if(leaf._ssg!=null && leaf._ssg.getName()!=null && leaf._ssg.getName().equalsIgnoreCase(name)) {
            name = styleGroup.getName() + "(" + iTries + ")";
            bFoundOne=true;
            break;
          }
        }
      }
      styleGroup.setName(name);
    }
    try{
      GraphicalConceptMap gcm = _styleMod.getCurrentGraphicalConceptMap();
      // A DuplicateElementXcp is swallowed, and it also skips the modified flag. The node is still
      // inserted into the tree.
      gcm.addStyleSheetGroup(styleGroup);
      if (isMapModified)
        setMapAsModified(gcm);
    }catch(DuplicateElementXcp xcp){
    }
    SSLeaf newStyleGroup = new SSLeaf(styleGroup);
    // Children are built from the group's own sheets in its enumeration order, so a rebuilt group
    // node always matches the group's contents.
    Enumeration temp = styleGroup.getAllStyleSheets();
    while(temp.hasMoreElements()){
      StyleSheet ss = (StyleSheet)temp.nextElement();
      SSLeaf ml = new SSLeaf(ss);
      newStyleGroup.add(ml);       
    }
    if( localIndex == -1 )
      localIndex = _model.getChildCount(_model.getRoot());
    _model.insertNodeInto(newStyleGroup,(MutableTreeNode)_model.getRoot(), localIndex);
    TreePath path = new TreePath(newStyleGroup.getPath());
    _tree.setSelectionPath(path);      
  }
    
    
  /**
   * Sets the transient MAP_MODIFIED entry to 1 on the resource info of the map's concept map
   * reference.
   */
  protected void setMapAsModified(GraphicalConceptMap gcm) {
    ResourceInfo ri = gcm.getConceptMapRef().getResourceInfoRef();
    ri.putTrans("MAP_MODIFIED", 1);
  }

  /**
   * Shows a modal UserInputDlg repeatedly until the user cancels, which returns CANCEL, or enters
   * a name that isValidName accepts for parent's children. After an error message, the dialog
   * reopens with the rejected text as its default so the user can correct it.
   */
  public String getUserInput(CoreWnd parentWnd, String dialogTitle, String dialogMessage,
                 String defaultValue, DefaultMutableTreeNode parent){
    while(true){
      UserInputDlg dlg = new UserInputDlg(parentWnd, dialogTitle, dialogMessage, defaultValue);
      dlg.centerOnScreen(); 
      dlg.setVisible( true );
      if (dlg.bCanceled)
        return CANCEL;
      String inputValue = dlg.input;
      // Trimming happens before validation, so "  Blue " is checked and returned as "Blue", and an
      // all-blank entry becomes "" and gets the invalidName message.
      inputValue = inputValue.trim();
      String errMsg = isValidName(inputValue, parent);
      if (errMsg == null)
        return inputValue;
      CoreOptionPane.showMessage(parentWnd, _i18n.getString("invalidNameTitle"), errMsg, JOptionPane.ERROR_MESSAGE);
      defaultValue = inputValue;
    }
  }
   

    /**
     * Modal single-field prompt. bCanceled starts true and only the OK button clears it, so
     * closing the window any other way reads as cancel. The caller reads input and bCanceled after
     * setVisible(true) returns.
     */
    public class UserInputDlg extends CoreDialog implements ActionListener {
    public UserInputDlg(CoreWnd parent, String title, String dialogRequest, String defaultValue) {
      super(parent, title, true);
      initdialog(dialogRequest, defaultValue);
      addWindowListener(
          new WindowAdapter() {
              // Selecting the default text and focusing the field on open lets typing replace the
              // default at once.
              public void windowOpened(WindowEvent e) {
                  _jtf.selectAll();
                  _jtf.requestFocus();
                }
            });
    }

    public void initdialog(String dialogRequest, String defaultValue){
      Container cnt = getContentPane();
      cnt.setLayout(new BorderLayout());

      JPanel pMain = new JPanel(new BorderLayout());
      pMain.setBorder(new EmptyBorder(13,13,13,13));
      cnt.add(pMain);

      // The button labels come from StyleSheetMod's static bundle, not from this panel's _i18n.
      JButton bOk  = new JButton(StyleSheetMod._i18n.getString("okLabel"));
      bOk.setActionCommand("ok");
      bOk.addActionListener(this);
      bOk.setDefaultCapable(true);

      JButton bCancel = new JButton(StyleSheetMod._i18n.getString("cancelLabel"));
      bCancel.setActionCommand("cancel");
      bCancel.addActionListener(this);

      Box bBtns = Box.createHorizontalBox();
      bBtns.setBorder(new EmptyBorder(17,0,0,0));
      bBtns.add(Box.createHorizontalGlue());
      bBtns.add(bOk);
      bBtns.add(Box.createHorizontalStrut(11));
      bBtns.add(bCancel);
      pMain.add(bBtns, BorderLayout.SOUTH);

      JLabel msg = new JLabel(dialogRequest);
      msg.setHorizontalAlignment(SwingConstants.RIGHT);

      _jtf = new JTextField(defaultValue, 20);
      Box bTop = Box.createHorizontalBox();
      bTop.add(msg);
      bTop.add(Box.createHorizontalStrut(11));
      bTop.add(_jtf);
      pMain.add(bTop, BorderLayout.CENTER);

      pack();
      setResizable(false);
    }

    /**
     * Any command other than "ok" only disposes the dialog, leaving bCanceled true and input
     * empty.
     */
    public void actionPerformed(ActionEvent e) {
      if (e.getActionCommand().equalsIgnoreCase("ok")) {
        input = _jtf.getText();
        bCanceled = false;
      }
      dispose();
    }

    protected JTextField _jtf;
    public boolean bCanceled = true;
    public String  input = "";
  }

  /**
   * Modal prompt for a new style name plus a check box, read by getUserInput2 as "include
   * background styles". Its results are valid only after setVisible(true) returns, and both the
   * name and the check box are taken only when OK is pressed.
   */
  public class GetNewStyleSheetInfoDLG extends CoreDialog implements ActionListener {
    public GetNewStyleSheetInfoDLG(CoreWnd parent, String title, String dialogMessage, String defaultValue) {
      super(parent, title, true);
      initdialog(dialogMessage, defaultValue);
      addWindowListener(
          new WindowAdapter() {
              public void windowOpened(WindowEvent e) {
                  _jtf.selectAll();
                  _jtf.requestFocus();
                }
            });
    }

    public void initdialog(String dialogMessage, String defaultValue){
      Container cnt = getContentPane();
      cnt.setLayout(new BorderLayout());

      JPanel pMain = new JPanel(new BorderLayout());
      pMain.setBorder(new EmptyBorder(13,13,13,13));
      cnt.add(pMain);

      JButton bOk  = new JButton(StyleSheetMod._i18n.getString("okLabel"));
      bOk.setActionCommand("ok");
      bOk.addActionListener(this);
      bOk.setDefaultCapable(true);

      JButton bCancel = new JButton(StyleSheetMod._i18n.getString("cancelLabel"));
      bCancel.setActionCommand("cancel");
      bCancel.addActionListener(this);

      Box bBtns = Box.createHorizontalBox();
      bBtns.setBorder(new EmptyBorder(17,0,0,0));
      bBtns.add(Box.createHorizontalGlue());
      bBtns.add(bOk);
      bBtns.add(Box.createHorizontalStrut(11));
      bBtns.add(bCancel);
      pMain.add(bBtns, BorderLayout.SOUTH);

      JLabel msg = new JLabel(dialogMessage);
      msg.setHorizontalAlignment(SwingConstants.RIGHT);
      msg.setVerticalAlignment(SwingConstants.TOP);
      // The maximum width is held at the label's preferred width, so inside the horizontal Box
      // only its height may grow.
      Dimension d = msg.getPreferredSize();
      d.height = 3000; // let the label grow vertically as needed
      msg.setMaximumSize(d);

      _jtf = new JTextField(defaultValue, 20);
      _jcb = new JCheckBox(_i18n.getString("includeBackgroundStylesToo"), false);
      _jcb.setBorder(new EmptyBorder(10,0,0,0));
      _jcb.setVerticalAlignment(SwingConstants.TOP);
      _jcb.setHorizontalAlignment(SwingConstants.LEFT);

      JPanel pCenter = new JPanel(new BorderLayout());
      pCenter.add(_jtf, BorderLayout.NORTH);
      pCenter.add(_jcb, BorderLayout.CENTER);

      Box bTop = Box.createHorizontalBox();
      bTop.add(msg);
      bTop.add(Box.createHorizontalStrut(11));
      bTop.add(pCenter);
      pMain.add(bTop, BorderLayout.CENTER);

      pack();
      setResizable(false);
    }

    /**
     * On cancel _bCopyBackgroundStyle stays false, whatever the check box shows.
     */
    public void actionPerformed(ActionEvent e) {
      if (e.getActionCommand().equalsIgnoreCase("ok")) {
        styleName = _jtf.getText();
        _bCopyBackgroundStyle = _jcb.isSelected();
        bCanceled = false;
      }
      dispose();
    }

    protected JTextField _jtf;
    protected JCheckBox _jcb;
    public boolean bCanceled = true;
    public boolean _bCopyBackgroundStyle = false;
    public String  styleName = "Unnamed Style";
  }

  /**
   * Carries the check-box choice from getUserInput2 back to addActionFired, which resets it before
   * each prompt.
   */
  private boolean _bCopyBackgroundStyle = false;
  
  /**
   * Shows a GetNewStyleSheetInfoDLG once and returns CANCEL or a trimmed name that is valid among
   * parent's children. On an invalid name it shows the error and calls itself again with the
   * original default, not the rejected text, so each retry opens a fresh dialog.
   */
  public String getUserInput2(String dialogTitle,
                              String dialogMessage,
                              String defaultValue,
                              DefaultMutableTreeNode parent)
  {
    GetNewStyleSheetInfoDLG dlg = new GetNewStyleSheetInfoDLG(_styleMod._coreWnd, dialogTitle, dialogMessage, defaultValue);
    dlg.centerOnScreen(); 
    dlg.setVisible( true );
    // Copied before the cancel check, and overwritten by each retry, so the last dialog shown
    // decides the flag.
    _bCopyBackgroundStyle = dlg._bCopyBackgroundStyle;
    if (dlg.bCanceled)
      return CANCEL;
    String inputValue = dlg.styleName;
    inputValue = inputValue.trim();
    String errMsg = isValidName(inputValue, parent);
    if (errMsg != null) {
      CoreOptionPane.showMessage(_i18n.getString("invalidNameTitle"), errMsg, JOptionPane.ERROR_MESSAGE);
      inputValue = getUserInput2(dialogTitle, dialogMessage, defaultValue, parent);
    }
    return inputValue;
  }


  /**
   * Deletes the selected nodes after a yes/no confirmation whose default is "no". If the selection
   * holds only nodes without a named sheet or a group, such as the nameless map default sheet, it
   * returns without asking. Otherwise every selected node is handed to removeStyles, including the
   * default sheet if it was selected along with others.
   */
  public void removeElements(){
    Vector nodes=new Vector();
    TreePath[]slctPath=_tree.getSelectionPaths();
    if(slctPath==null)
      return;
    boolean bDefaultOnly=true;
    for(int i=0;i<slctPath.length;i++){
      SSLeaf node=(SSLeaf)slctPath[i].getLastPathComponent();
      if((node._ss!=null && node._ss.getName()!=null)||(node._ss==null && node._ssg!=null))
        bDefaultOnly=false;
    }
    // if only the unnamed default style is selected, there is nothing to delete
    if(bDefaultOnly) 
      return;
    String []options={_i18n.getString("yes"),_i18n.getString("no")};
    CoreOptionPane pane=new CoreOptionPane(_i18n.getString("deleteMsgTittle"),
					   _i18n.getString("deleteMsg"),
					   _styleMod._coreWnd,options,options[1]);
    // Only an explicit NO_OPTION stops the delete.
    if(pane.showMessage()==JOptionPane.NO_OPTION)
      return;
    for(int i=0;i<slctPath.length;i++){
      nodes.add((MutableTreeNode)slctPath[i].getLastPathComponent());
    }
    _styleMod.removeStyles(nodes.elements());
  }

  /**
   * Points the tree at the current map's stored model, or builds and stores one. Before switching,
   * each top-level group node records in _isVisible whether it is expanded. The flag lives on the
   * node, so it survives while that model is swapped out and is used to re-expand groups when the
   * model returns. A new model lists groups first, then the default sheet, then the ungrouped
   * sheets.
   */
  public void getStylesFromMap(){
    GraphicalConceptMap gcm = _styleMod.getCurrentGraphicalConceptMap();
    DefaultTreeModel gcmModel = (DefaultTreeModel)gcm.getTrans(NAMED_STYLESHEETS_TREE_MODEL);
    // This pass saves the expansion state of the model being left.
    if (_model != null  &&  _top != null) {
      Enumeration kids = _top.children();
      while (kids.hasMoreElements()) {
	SSLeaf kid = ((SSLeaf)kids.nextElement());
	if (kid._ssg != null &&  _tree.isExpanded(new TreePath(kid.getPath())))
	  kid._isVisible = true;
	else
	  kid._isVisible = false;
      }
    }
    if (gcmModel != null) {
      if (_model == gcmModel) {
      }
      _model = gcmModel;
      _top = (DefaultMutableTreeNode)_model.getRoot();
      _tree.setModel(_model);
      // Restores expansion only for group nodes, using the flags saved the last time this model
      // was left.
      if (_model != null  &&  _top != null) {
	Enumeration kids = _top.children();
	while (kids.hasMoreElements()) {
	  SSLeaf kid = ((SSLeaf)kids.nextElement());
	  if (kid._ssg != null &&  kid._isVisible)
	    _tree.expandPath(new TreePath(kid.getPath()));
	}
      }
      return;
    }
    System.out.println("***>>>       No tree model yet for this map so creating a new one.");
    gcmModel = new DefaultTreeModel(new SSLeaf());
    // The model is stored on the map before it is filled, so later calls for this map reuse it
    // instead of rebuilding.
    gcm.putTrans(NAMED_STYLESHEETS_TREE_MODEL, gcmModel);
    _model = gcmModel;
    _top    = (DefaultMutableTreeNode)_model.getRoot();
    _tree.setModel(_model);

    Enumeration allSsg = gcm.getAllStyleSheetGroups();
    StyleSheetGroup noGrouped = gcm.getStyleSheetGroupByName("//*@!#$%%^&*()() No Grouped StyleSheets @");
    // The same two-step lookup as in addStyle, so the ungrouped group exists under the first name
    // before the loop below.
    if(noGrouped == null){
      noGrouped = gcm.getStyleSheetGroupByName("//*@\u00ef\u00bf\u00bd!#$%%^&*()() No Grouped StyleSheets @\u00ef\u00bf\u00bd");
      try{  
        if(noGrouped == null)
          noGrouped = new StyleSheetGroup();
        else{
          gcm.removeStyleSheetGroup(noGrouped);
        }
        noGrouped.setName("//*@!#$%%^&*()() No Grouped StyleSheets @");
        gcm.addStyleSheetGroup(noGrouped);
      }catch(Exception xcp){
        xcp.printStackTrace();
      }
    }
    while(allSsg.hasMoreElements()){
      StyleSheetGroup ssg = (StyleSheetGroup)allSsg.nextElement();
      String name  = ssg.getName();
      // The ungrouped group gets no group node; its sheets are placed directly under the root at
      // the end of this method. getName() is called without a null check, so every group must have
      // a name here.
      if(!(name.equalsIgnoreCase("//*@!#$%%^&*()() No Grouped StyleSheets @"))){
        // Index -1 appends each group in the map's enumeration order, and false keeps loading from
        // marking the map modified.
        addStyleGroup(ssg, -1, false);
      }
    }
    
    DefaultMutableTreeNode root = (DefaultMutableTreeNode) _top.getRoot();
    StyleSheet defaultSs = gcm.getStyleSheet();
    if(defaultSs == null){  // the map has no default style sheet yet, so create one
      defaultSs = new StyleSheet();
      // A freshly created default sheet is filled with the standard default styles before it is
      // attached to the map.
      GraphicalConceptMap.addDefaultStyles(defaultSs);
      try{
        gcm.setStyleSheet(defaultSs);
      }catch(Exception xcp){
        xcp.printStackTrace();
      }
    }
    // The default sheet is kept nameless, and the code keys on that: the renderer shows the
    // localized default name, removeElements skips it, isCellEditable refuses it, and the
    // right-click menu disables delete, cut and rename for it.
    if(defaultSs.getName() != null)
      defaultSs.clearName();
    SSLeaf defLef = new SSLeaf(defaultSs);
    // The default sheet is appended after all group nodes, so it comes before the ungrouped sheets
    // added below.
    _model.insertNodeInto(defLef,root,root.getChildCount());
    _model.reload();
    if (noGrouped == null) {
      noGrouped = new StyleSheetGroup();
      noGrouped.setName("//*@!#$%%^&*()() No Grouped StyleSheets @");
      try {
	gcm.addStyleSheetGroup(noGrouped);
      } catch (DuplicateElementXcp dex) {
	System.out.println("imposible to add the style group NO_GROUPED_STYLE_SHEETS to the map");
	dex.printStackTrace();
      }
    } else {
      Enumeration allSs = noGrouped.getAllStyleSheets();
      while (allSs.hasMoreElements()) {
	StyleSheet tempSs = (StyleSheet) allSs.nextElement();
	// Because the root is not a group node, addStyle sends each sheet back to the ungrouped group.
	// A DuplicateElementXcp there is swallowed and the node is still appended.
	addStyle(tempSs, root, root.getChildCount(),false);
      }
    }
  }

  /**
   * Asks for a name, creates a style sheet through _styleMod, inserts it, marks the map modified,
   * shows it in the feedback view and applies it. If nothing is selected, the sheet is appended to
   * the root. If a sheet leaf is selected, the new sheet takes that leaf's index in its parent, so
   * a leaf at index 2 moves to 3. Otherwise it is appended to the selected node's children.
   */
  public void addActionFired(){
    TreePath   slctPath  =  _tree.getSelectionPath();
    DefaultMutableTreeNode parent;
    int      index       = 0;

    if(slctPath == null){
      parent = (DefaultMutableTreeNode) _top.getRoot();
      index = parent.getChildCount();
    }else{
      DefaultMutableTreeNode node = 
        (DefaultMutableTreeNode) slctPath.getLastPathComponent();
      // isLeaf alone would also be true for a childless node that allows children; checking
      // getAllowsChildren makes such a node count as a container rather than a sheet.
      if(node.isLeaf() && !node.getAllowsChildren()){
        parent = (DefaultMutableTreeNode) node.getParent();
        index = parent.getIndex(node);
      }else{  //is a group
        parent = node;
        index = parent.getChildCount();
      }
    }
    // Reset so a canceled or failed prompt cannot leave an earlier choice in place.
    _bCopyBackgroundStyle = false;
    String inputValue = getUserInput2( _i18n.getString("addStyleTitle"),
                                      _i18n.getString("addStyleMessage"),
                                      _i18n.getString("defaultStyleName"),
                                      parent);
    // The name was already checked against the siblings of the chosen parent.
    if( inputValue.equalsIgnoreCase(CANCEL)) 
      return;
    StyleSheet style = null;
    
    style = _styleMod.createNewStyleSheet(_bCopyBackgroundStyle);
    // A null sheet from createNewStyleSheet ends the action with nothing added.
    if(style == null)
      return;
    style.setName(inputValue);
    addStyle( style, parent, index, true );
    _feedBack.showMessage(style, null, 1);
    _styleMod.applyStyle(style);
  }

  /**
   * Returns the insertion index by the same rule as addActionFired: the child count of the root
   * when nothing is selected, the selected leaf's index in its parent, or the child count of a
   * selected container.
   */
  public int getIndexAndParentActualSelection(DefaultMutableTreeNode parent){
    TreePath   slctPath  =  _tree.getSelectionPath();
    int index = 0;
    
    if(slctPath == null){
      parent = (DefaultMutableTreeNode) _top.getRoot();
      index = parent.getChildCount();
    }else{
      DefaultMutableTreeNode node = 
        (DefaultMutableTreeNode) slctPath.getLastPathComponent();
      if(node.isLeaf() && !node.getAllowsChildren()){
        parent = (DefaultMutableTreeNode) node.getParent();
        index = parent.getIndex(node);
      }else{  //is a group
        parent = node;
        index = parent.getChildCount();
      }
    }
    return index;
  }

  /**
   * Returns true when any row is selected; otherwise shows a warning and returns false.
   */
  public boolean isPathSelected(){
    TreePath   slctPath  =  _tree.getSelectionPath();
    if( slctPath != null )
      return true;
    
    CoreOptionPane pane=new CoreOptionPane(_i18n.getString("errorMsgNoStyleSelectedTittle"),
					   _i18n.getString("errorMsgNoStyleSelected"),
					   JOptionPane.WARNING_MESSAGE);
    pane.showMessage();
    return false;
  }

  /**
   * Also sets the style module's save flag and the tree's editability to match the buttons.
   */
  protected void setAllEnabled(boolean value){
    _add2.setEnabled(value);
    _export.setEnabled(value);
    _styleMod._enableSaveStyle = value;
    _import.setEnabled(value);
    _scrollTree.setEnabled(value);
    _tree.setEditable(value);
  }  

  // Return null if the name is valid, else return an error msg explaining why the name is not valid.
  //
  public String isValidName(String name, DefaultMutableTreeNode parent) { 
    // A null current means no child is skipped, so every sibling is compared.
    return isValidName(name, parent, null); 
  }

  /**
   * Returns null for a valid name, otherwise the localized reason. An empty name and names
   * rejected by EditLinkDialog.isResourceNameValid fail first. Then any sibling sheet or group
   * under parent with the same name, ignoring case, fails, except current. For example, "blue"
   * clashes with a sibling "Blue". name must not be null, and every child of parent must be an
   * SSLeaf.
   */
  public String isValidName(String name, DefaultMutableTreeNode parent, DefaultMutableTreeNode current) {  
    if (name.length() == 0) {
      return _i18n.getString("invalidName");
    }
    else if (!EditLinkDialog.isResourceNameValid(name)) {
      return _i18n.getString("msgNameInvalidCharacter");
    }
    Enumeration children = parent.children();
    while (children.hasMoreElements()) {
      SSLeaf leaf = (SSLeaf)children.nextElement();
      // Skipping the node being renamed lets it keep its own name.
      if (leaf == current)
	continue;
      if (leaf._ss != null  &&  leaf._ss.getName() != null && leaf._ss.getName().equalsIgnoreCase(name)) {
        return _i18n.getString("msgDuplicateStyleSheetName");
      } else {
	if (leaf._ssg != null  &&  leaf._ssg.getName() != null && leaf._ssg.getName().equalsIgnoreCase(name)) {
	  return _i18n.getString("msgDuplicateStyleSheetGroupName");
	}
      }
    }
    return null;
  }


  /**
   * Hides the tree panel and shows the feedback view, then packs the palette window so it resizes
   * to the newly shown content.
   */
  class hideListener implements ActionListener{
    public void actionPerformed(ActionEvent e){   
      setVisible(false);
      _feedBack.setVisible(true);
      _styleMod._stylePalette.pack();
    }
  }//hideListener

  class addListener implements ActionListener{
    public void actionPerformed(ActionEvent e){
      addActionFired();
    }
  }//addListener

  /**
   * Opens a chooser for stored style sheets or groups and loads the chosen one. It first asks,
   * through a synchronous event, which node is selected in the folder view, so the chooser can
   * start in that folder. Each lookup failure is swallowed; if all fail, the chooser starts from a
   * null entry.
   */
  class importListener implements ActionListener{
    public void actionPerformed(ActionEvent e) {
      FolderFetcher ff  = new FolderFetcher(_core, _styleMod );
      OpenDialog odlg   = new OpenDialog(ff, OpenDialog.STYLE_SELECTION_MODE, _styleMod._coreWnd);
      ObjectId serverId = null;
      ObjectId folderId = null;
      ObjectId resourceId = null;
      try{
        EventSynchronizer eventSync = new EventSynchronizer(_core,_styleMod);
        GetSelectedViewNodeEvt gsvne = new GetSelectedViewNodeEvt(_styleMod);
        eventSync.addEventToPost(gsvne);
        eventSync.addExpectedReplyEvent(new GetSelectedViewNodeRepEvt());
        eventSync.setNrExpectedReplies(1);
        eventSync.setTimeout(-1);
        // EXEC_SYNC makes go wait for the reply, so getReplyEvent can be read right after it.
        eventSync.go(0L,Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
        GetSelectedViewNodeRepEvt repEvt = (GetSelectedViewNodeRepEvt)  eventSync.getReplyEvent();
        serverId = repEvt._serverId;
        folderId = repEvt._folderId;
        resourceId = repEvt._resourceId;
        // When the selected node is itself a folder, its resource id is the folder to open.
        if(repEvt._isFolder){
          folderId  = repEvt._resourceId;
        }
      }catch(Exception e1){}
      
      ResourceInfo ri = null;
      ViewEntry folderEntry = null;
      try{
        // The primary attempt reads the folder's info using the folder id for both id arguments.
        ri = ff.getResourceInfo(serverId, folderId, folderId, "guess", "guess",null);
        folderEntry = new ViewEntry(ri);
      }catch(Exception xcp){
        //maybe the map is not saved
        try{
          // The fallback uses local info when its cached server id has the same string form as the
          // selected server id; otherwise it asks the selected server for its place info. Any
          // exception here, including one from a null id, leaves folderEntry null.
          ri = ff.getLocalInfo();
          ObjectId cmapId = null;
          cmapId = ri.getCachedServerId();
          ObjectId myCmapsId = null;
          myCmapsId = serverId;
          String cmapIds = cmapId.toString();
          String myCmapsIds = myCmapsId.toString();
          if(cmapIds.equals(myCmapsIds)){
            folderEntry = new ViewEntry(ri);
          }else{
            ServerList slist = ServerList.getServerList();
            ServerInfo server = slist.getServerInfo(serverId);
            GetPlaceInfoEvt gpie = new GetPlaceInfoEvt(_styleMod,server,"guess","guess",null);
            EventSynchronizer eventSync = new EventSynchronizer(_core,_styleMod);
            eventSync.addEventToPost(gpie);
            eventSync.addExpectedReplyEvent(new GetPlaceInfoRepEvt());
            eventSync.setNrExpectedReplies(1);
            eventSync.setTimeout(-1);
            eventSync.go(0L,Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
            GetPlaceInfoRepEvt gpire = (GetPlaceInfoRepEvt) eventSync.getReplyEvent();
            PlaceInfo placeInfo = gpire._placeInfo;
            folderEntry = new ViewEntry(placeInfo);
          }
        }catch(Exception e1){
        }
      }
      odlg.setTitle(_i18n.getString("selectStyles"));
      odlg.setName(_i18n.getString("openStyle"));
      odlg.centerOnCoreWnd();
      // The chooser opens at folderEntry before the dialog is shown.
      odlg.getResourceChooser().go(folderEntry);
      if(odlg.showDlg() == OpenDialog.OK_SELECTED){
        ResourceInfo newRi = odlg.getSelectedItem();
        if(newRi == null)
          return;
        // Only the two style MIME types pass, compared ignoring case; any other choice only gets a
        // warning.
        if(!(newRi.getResourceMIMETypeRef().toString().equalsIgnoreCase("x-cmapstylesheet/x-storable")
		       || newRi.getResourceMIMETypeRef().toString().equalsIgnoreCase("x-cmapstylesheetgroup/x-storable"))
          ){
          CoreOptionPane pane = new CoreOptionPane(_i18n.getString("errorMsgOpenTittle"),
					   _i18n.getString("errorMsgOpen1") + 
					   newRi.getResourceName() + 
					   _i18n.getString("errorMsgOpen2"),
					   JOptionPane.WARNING_MESSAGE);
          pane.showMessage();
          
        }else{
          TreePath path = _tree.getSelectionPath();
          // The current selection path, which may be null, tells LoadResource where in the tree
          // the loaded styles belong.
          LoadResource loadR = new LoadResource(_core, newRi, _styleMod, path, _tree);
          loadR.start();
        }
      }
    }  
  }//importListener

  /**
   * Saves only when a row is selected; the save runs on its own thread so the listener returns at
   * once.
   */
  class exportListener implements ActionListener{
    public void actionPerformed(ActionEvent e){
	  if (isPathSelected()) {
		// save on a separate thread
		Thread t = new Thread( "SSPanel-SaveStyle" ) {
						public void run() {
								_styleMod.saveStyle();
						}
					};
		t.start();
	  }
	}
   }//exportListener


  /**
   * Checks that something is selected before removing it.
   */
  class removeListener implements ActionListener{
    public void actionPerformed(ActionEvent e) {
      if( isPathSelected() )
        removeElements();
    }
  }//removeListener

  class MyMouseAdapter extends MouseAdapter {
    /**
     * Updates the style module's enable flags for the clicked spot and, on a right click, shows
     * the "StyleSheetTreePopup" menu. A single left click on a row enables the node actions and
     * applies a clicked sheet. A left click on empty space clears the selection and leaves only
     * "new group" enabled. Double clicks change nothing.
     */
    public void mousePressed(MouseEvent e) {
       int selRow = _tree.getRowForLocation(e.getX(), e.getY());
      TreePath selPath = _tree.getPathForLocation(e.getX(), e.getY());
      
      if (SysUtils.isLeftClick(e) ) { 
	if(selRow != -1) {
	  if(e.getClickCount() == 1) {
	    DefaultMutableTreeNode node = (DefaultMutableTreeNode) _tree.
	      getLastSelectedPathComponent();
            // The selection can still be empty at this point; returning leaves every flag
            // unchanged.
            if (node == null) return;
	    _export.setEnabled(true);
	    _styleMod._enableNewStyle = true;
	    _styleMod._enableSaveStyle = true;
	    _styleMod._enableNewGroup = false;
	    _styleMod._enableCopy = true;
	    _styleMod._enableCut = true;
	    _styleMod._enableDelete = true;
	    _styleMod._enableRename = true;
	    // Set-default is enabled only for sheet nodes, not for groups.
	    if( (node instanceof SSLeaf) && ((SSLeaf)node)._ss != null ){
		StyleSheet tempSs = ((SSLeaf)node)._ss;
		// The line-style entry is removed from the sheet stored in the tree before it is applied,
		// so that property is dropped from the sheet itself and never applied from it.
		tempSs.remove("nlk.base.graphicalconnection.line.style");
		_styleMod.applyStyle(tempSs);
		_styleMod._enableSetDefault = true;
	    }
	    else 
		_styleMod._enableSetDefault = false;
	  } else if(e.getClickCount() == 2) { 
	  }
	} else {
	  _tree.setSelectionPath(null); 
	  _export.setEnabled(false);
	  _styleMod._enableNewGroup = true;
	  _styleMod._enableNewStyle = false;
	  _styleMod._enableSaveStyle = false;
	  _styleMod._enableCopy = false;
	  _styleMod._enableCut = false;
	  _styleMod._enableDelete = false;
	  _styleMod._enableSetDefault = false;
	  _styleMod._enableRename = false;
	}
      } else if (SysUtils.isRightClick(e)) {
	CMapComponent cmc = _styleMod.getCurrentCMapComponent();
	// The popup is handled only when the map's window has a displayable dialog parent frame;
	// otherwise a right click does nothing here.
	if (cmc != null 
	    && cmc.getContainingCoreWnd() != null 
	    && cmc.getContainingCoreWnd().getDialogParentFrame() != null 
	    && cmc.getContainingCoreWnd().getDialogParentFrame().isDisplayable()) {
	  if(selPath != null) {
	    // Right-clicking an unselected row replaces the selection with that row, while
	    // right-clicking inside a multi-selection keeps it.
	    if(!_tree.isPathSelected(selPath))
	      _tree.setSelectionRow(selRow);
	    
	    _styleMod._enableDelete = true;
	    _styleMod._enableCut = true;
	    TreePath[] paths = _tree.getSelectionPaths();
	    // With several rows selected, rename and set-default are disabled. A single sheet allows
	    // set-default, except that the nameless default sheet also loses delete, cut and rename. A
	    // single container allows a new style.
	    if(paths.length == 1){
	            _styleMod._enableRename = true;
		    DefaultMutableTreeNode node = (DefaultMutableTreeNode) _tree.
		      getLastSelectedPathComponent();
		    if( node.isLeaf() && !node.getAllowsChildren()){
		      _styleMod._enableSetDefault = true;
		      if((((SSLeaf)node)._ss != null) && ((SSLeaf)node)._ss.getName()==null){
		        _styleMod._enableDelete = false;
		        _styleMod._enableCut = false;
		    	  _styleMod._enableRename = false;
		      }
		    }
	            else{
		      _styleMod._enableNewStyle = true;
		      _styleMod._enableSetDefault = false;
	            }
	    }
	    else {
	      _styleMod._enableSetDefault = false;
	      _styleMod._enableRename = false;
	    }
	    _styleMod._enableNewGroup = false;
	    _styleMod._enableCopy = true;
	  } else {
	    // A right click on empty space clears the selection and allows only new style and new
	    // group.
	    _tree.setSelectionPath(null);
	    _export.enable(false);
	    _styleMod._enableNewStyle = true;
	    _styleMod._enableSaveStyle = false;
	    _styleMod._enableNewGroup = true;
	    _styleMod._enableCopy = false;
	    _styleMod._enableCut = false;
	    _styleMod._enableDelete = false;
	    _styleMod._enableSetDefault = false;
	    _styleMod._enableRename = false;
	  }
	  try {
	    CorePopup cp = _core.createPopup(_styleMod._coreWnd, _styleMod._coreWnd.getViewInFocus(), "StyleSheetTreePopup", e.getComponent());
	    cp.show(e.getComponent(), e.getX(), e.getY());
	  } catch (Exception xcp) {
	    System.out.println("Printing stack trace in StylePalette::MyMouseAdapter");
	    xcp.printStackTrace();
	  }
	}
      }
    }
    
    /**
     * When Shift or Control is not held, as tracked by MyKeyListener, releasing the mouse over a
     * multi-selection narrows it to the row under the pointer, or clears it if there is none.
     */
    public void mouseReleased(MouseEvent e) {
      if(_keyListener._multipleSelection)
	return;
      if(_tree.getSelectionCount() > 1){
	TreePath selPath = _tree.getPathForLocation(e.getX(), e.getY());
	_tree.setSelectionPath(null);
	if(selPath != null)
	  _tree.setSelectionPath(selPath);
      }
    }
  }//MyMouseAdapter

   /**
    * Records whether Shift or Control is held for the mouse adapter and maps tree shortcuts to the
    * style module. Control+C copies, X and V call cut and paste, and Delete runs removeElements
    * with its confirmation.
    */
   private class MyKeyListener implements KeyListener{
	 public MyKeyListener(){
	 }
	 
	 public void keyPressed(KeyEvent evt){
	   if(!(evt.isShiftDown()|| evt.isControlDown()))
		 _multipleSelection = false;
	   else
		 _multipleSelection = true;
	   if(evt.isControlDown() && (evt.getKeyCode() == KeyEvent.VK_C))
	     _styleMod.handleStyleTreeCopy();
	   if(evt.getKeyCode() == KeyEvent.VK_X)
	     _styleMod.handleStyleTreeCut();
	   if(evt.getKeyCode() == KeyEvent.VK_V)
	     _styleMod.handleStyleTreePaste();
	   if(evt.getKeyCode() == KeyEvent.VK_ENTER)
	     System.out.println("edit style");
	   if(evt.getKeyCode() == KeyEvent.VK_DELETE)
	     removeElements();
	  }
	  
	 public void keyTyped(KeyEvent evt){
	 }
	 
	 public void keyReleased(KeyEvent evt){
	   if(!(evt.isShiftDown()|| evt.isControlDown()))
		 _multipleSelection = false;
	   else
		 _multipleSelection = true;
	 }
	 
	 boolean _multipleSelection = false;
   }
	
   /**
    * Labels each SSLeaf with its sheet or group name, using the localized default-map-style name
    * when that is null or empty. A sheet is drawn bold italic when it is the map's default named
    * sheet, or, if the map has none, when it is nameless. For example, the nameless sheet added by
    * getStylesFromMap is shown bold italic when no default named sheet is set.
    */
   private class StyleTreeCellRenderer extends DefaultTreeCellRenderer {
    
    public StyleTreeCellRenderer(){
    }

    public Component getTreeCellRendererComponent(JTree     tree,
                  Object    value,
                  boolean   sel,
                  boolean   expanded,
                  boolean   leaf,
                  int       row,
                  boolean   hasFocus){
         
      super.getTreeCellRendererComponent(tree, value, sel, 
                 expanded, leaf, row, hasFocus);
      // The two fonts are static and derived once from the first cell's font, so every panel
      // shares them.
      if(defFont == null){
        Font f = getFont();
        defFont = new Font(f.getFontName(), Font.BOLD | Font.ITALIC, f.getSize());
        nonDefFont = new Font(f.getFontName(), Font.PLAIN, f.getSize());
      }

      if(value instanceof SSLeaf){
        SSLeaf ml = (SSLeaf)value;
        String label = new String();
        GraphicalConceptMap gcm = _styleMod.getCurrentGraphicalConceptMap();
        StyleSheet defaultSS = null;
        if(gcm != null)
          defaultSS = gcm.getDefaultNamedStyleSheet();
        boolean isDefault = false;

        if(ml._ss != null){
          label = ml._ss.getName();
          if( (defaultSS == ml._ss) || ((defaultSS == null) && 
          (label == null || label.length() == 0))){
            isDefault = true;
          }
        } else {
          if( ml._ssg != null ) {
            label = ml._ssg.getName();
          }
        }
        if(label == null || label.length() == 0 )
            label = _i18n.getString("defaultMapStyleName");
        if(isDefault)
          setFont(defFont);
        else
        setFont(nonDefFont);
        setText(label);
      }
      return this;
    }
    
  }//StyleTreeCellRenderer

   /**
    * Edits node names in place. When editing begins, the node is handed to
    * StyleCellEditorListener, so the commit knows which sheet or group to rename.
    */
   private class StyleTreeCellEditor extends DefaultTreeCellEditor{
    private StyleCellEditorListener _mcel;
    
    public StyleTreeCellEditor(JTree t, DefaultTreeCellRenderer renderer){
      super(t, renderer);
      _mcel = new StyleCellEditorListener();
      addCellEditorListener(_mcel); 
    }
    
    public Component getTreeCellEditorComponent(JTree tree,
                Object value,
                boolean isSelected,
                boolean expanded,
                boolean leaf,
                int row){
      Component component = null;
      String label = null;
      if(value instanceof SSLeaf){
        SSLeaf ml = (SSLeaf)value;
        _mcel.setSSLeaf(ml);
        label = ml.getLabel();
      }
      
      // The editing text starts fully selected. This relies on the first child of the returned
      // container being the text field. A node without a label stops editing and returns null.
      if(label != null){
	isSelected = true;
	component = super.getTreeCellEditorComponent(tree,
						     label,
						     isSelected,
						     expanded,
						     leaf,
						     row);
	JTextField text = (JTextField)((Container)component).getComponent(0);     	
	text.selectAll();  
      }else{
        stopCellEditing();      
      }

      return component;
    }
    
    /**
     * Checks the last selected node, not the node under the event. A sheet with a null or empty
     * name, the map default, is never editable; every other node follows the default editor's
     * rules.
     */
    public boolean isCellEditable(EventObject event){
      SSLeaf leaf = (SSLeaf) 
        SSPanel.this._tree.getLastSelectedPathComponent();
      if( leaf != null && leaf._ss != null){
        StyleSheet ss = leaf._ss;
        if( ss.getName() != null && 
               !ss.getName().equalsIgnoreCase("") ){
          return super.isCellEditable(event);
        } else {
	        return false;
        }
      }
      return super.isCellEditable(event);
    }
  }//StyleTreeCellEditor

   /**
    * Applies or rejects a finished rename for the node recorded by setSSLeaf.
    */
   private class StyleCellEditorListener implements CellEditorListener{
    private SSLeaf _ml;

    /**
     * Sheet leaves are checked against their parent's children and every other node against the
     * root's, since groups live only at the top level. An invalid trimmed name shows an error and
     * restores the node. A name equal to the old one, ignoring case, is dropped, so "blue" to
     * "Blue" changes nothing. Otherwise the sheet or group is renamed, the node is refreshed and
     * the map is marked modified.
     */
    public void editingStopped(ChangeEvent e){
      StyleSheet ss           = null;
      StyleSheetGroup ssg   = null;
      TreePath path       = SSPanel.this._tree.getSelectionPath();
      MutableTreeNode node  = (MutableTreeNode) path.getLastPathComponent();
      MutableTreeNode parent;
      int index          = 0;
      TreePath selPath   = null;
      
      if( node.isLeaf() && !node.getAllowsChildren()){
        parent = (MutableTreeNode) node.getParent();
        index = parent.getIndex(node);
      }else{
        parent = (MutableTreeNode) SSPanel.this._model.getRoot();
        index = parent.getIndex(node);
      }
      
      AbstractCellEditor cellEditor = (AbstractCellEditor) e.getSource();
      String newLabel = (String) cellEditor.getCellEditorValue();
      newLabel = newLabel.trim();
      // The node itself is passed as current so it is not counted as a duplicate of its own name.
      String errMsg = isValidName(newLabel, (DefaultMutableTreeNode) parent, (DefaultMutableTreeNode) node);
      if (errMsg != null) {
        CoreOptionPane.showMessage(_i18n.getString("invalidNameTitle"), errMsg, JOptionPane.ERROR_MESSAGE);
        fixNode();
        return;
      }
      if( _ml.getLabel().equalsIgnoreCase(newLabel))
        return;
      if( node.isLeaf() && !node.getAllowsChildren()){
        _ml._ss.setName(newLabel);
      }else{
        _ml._ssg.setName(newLabel);
      }
      ((DefaultTreeModel)SSPanel.this._tree.getModel()).nodeChanged(node);
      GraphicalConceptMap gcm = _styleMod.getCurrentGraphicalConceptMap();
      setMapAsModified(gcm);
    }

    /**
     * A canceled edit goes through the same node restore as a rejected one.
     */
    public void editingCanceled(ChangeEvent e){
      fixNode();
    }
    
    /**
     * Replaces the edited node with a fresh one built from the sheet or group recorded when
     * editing began. A sheet gets a new leaf at the same index and is reselected. A group node is
     * removed and rebuilt through addStyleGroup at its old index. That also recreates its children
     * from the group and reselects it, but without marking the map modified.
     */
    public void fixNode(){
      StyleSheet ss           = null;
      StyleSheetGroup ssg   = null;
      TreePath path       = _tree.getSelectionPath();
      MutableTreeNode node  = (MutableTreeNode) path.getLastPathComponent();
      int index          = 0;
      TreePath selPath   = null;
    
      if( node.isLeaf() && !node.getAllowsChildren()){
        MutableTreeNode parent = (MutableTreeNode) node.getParent();
        index = parent.getIndex(node);
        
        ss = _ml._ss;
        SSLeaf newLeaf = new SSLeaf(ss);
        _model.removeNodeFromParent(node);
        _model.insertNodeInto(newLeaf,parent,index);
        selPath = new TreePath( newLeaf.getPath() );
        _tree.setSelectionPath( selPath );
        
      }else{  //is a group 
        MutableTreeNode parent = (MutableTreeNode) _model.getRoot();
        index = parent.getIndex(node);
        
        ssg = _ml._ssg;
        _model.removeNodeFromParent(node);
        addStyleGroup(ssg, index, false);
      }
    }
    
    public void setSSLeaf(SSLeaf ml){
      _ml = ml;
    }
  }//StyleCellEditorListener


  /**
   * Bold italic marks the default sheet and plain marks the others; both are shared by all
   * renderers.
   */
  public static Font defFont = null;
  public static Font nonDefFont = null;
  protected StyleSheetMod         _styleMod;
  protected Core                  _core;
  protected SSTree                _tree;
  private JPanel            _buttonPane;
  private JPanel            _treePanel;
  private JPanel            _panelTitle;
  protected JPanel                _title;
  private JButton           _hide;
  private JButton           _edit;
  private JButton           _add2;
  private JButton           _export;
  private JButton           _import;
  private JScrollPane       _scrollTree;
  private MyKeyListener             _keyListener;
  /**
   * The icons are static, loaded by the first panel and reused by later ones.
   */
  private static ImageIcon  _hideIcn;
  protected static ImageIcon      _folderIcon; 
  protected static ImageIcon      _openFolder;  
  protected static ImageIcon      _styleSheetIcon;
  /**
   * This is the root of _model; getStylesFromMap replaces both whenever the map changes.
   */
  protected DefaultMutableTreeNode          _top; 
  protected DefaultTreeModel                _model;
  private TreeSelectionModel  _selectionModel;
  protected SSFeedBack                _feedBack;
  private static I18N             _i18n;
  /**
   * getUserInput and getUserInput2 return this value when the user cancels.
   */
  public final static String CANCEL = "cancel";
  /**
   * Key of the map's transient property that holds its style tree model.
   */
  public final static String NAMED_STYLESHEETS_TREE_MODEL = "named.stylesheets.tree.model";
}
