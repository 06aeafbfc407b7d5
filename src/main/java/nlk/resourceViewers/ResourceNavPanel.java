/*
 * Builds a navigation strip for a resource opened from a concept map: a home icon that reopens the
 * parent map, the resource's description, and one icon per resource group of the parent node, each
 * with a popup of that group's other links. The constructor reads the parent map reference,
 * current graphical link and parent node from the view-object table, then calls initNavigation to
 * lay out the WEST, CENTER and EAST areas. Clicks and menu choices resolve a ResourceReader
 * through a synchronous EventSynchronizer round trip, then post a ShowResourceInWnd_ResReaderEvt.
 * Popup visibility is tracked in one static flag shared by every panel, which drives
 * hover-to-open.
 */
package nlk.resourceViewers;

import core.base.Core;
import core.util.CoreOptionPane;
import core.util.CoreProgressDialog;
import core.util.EventSynchronizer;
import core.util.I18N;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import nlk.base.GraphicalNode;
import nlk.base.GraphicalResourceGroup;
import nlk.base.GraphicalResourceLink;
import nlk.base.ObjectId;
import nlk.base.ResourceGroup;
import nlk.base.ResourceLink;
import nlk.base.ResourceReader;
import nlk.base.ResourceReference;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.event.resourceManager.GetResourceReaderViaHeuristicEvt;
import nlk.event.resourceManager.GetResourceReaderViaHeuristicRepEvt;
import nlk.event.resourceViewerFactory.ShowResourceInWnd_ResReaderEvt;
import nlk.util.GeneralUtils;
import nlk.util.IconMapper;

/**
 * This class provides navigation facilities for a concept map reader.
 * Navigation is built using the resource and resources links of the current
 * resource (with some help from the parent concept map).
 */
public class ResourceNavPanel extends JPanel implements MouseListener, ActionListener, PopupMenuListener{

  /**
   * Keys into the view-object table; the constructor needs PARENT_MAP_KEY present to build
   * navigation, and openResource swaps RES_LINK_KEY when passing the table on.
   */
  public final static String PARENT_MAP_KEY = "RL_PARENT_MAP_REF";
  public final static String RES_LINK_KEY = "RL_GRAPHICAL_REF";
  public final static String PARENT_NODE_KEY = "RL_GRAPHICAL_NODE_PARENT";
  public final static Font _font = GeneralUtils.FONT_TAHOMA_11;

  public static final boolean _debug = false;

  /**
   * Kept so openResource(GraphicalResourceLink) can clone it for the next window.
   */
  protected Hashtable _viewObjects;
  protected ResourceReference _mapRef = null;
  protected GraphicalResourceLink _curResLink = null;
  protected GraphicalNode _parentNode = null;
  protected DefaultResourceViewerMod _drvMod;
  protected Core _core;
  /**
   * Static, so a popup shown by any panel makes hovering group labels in every panel open their
   * popups.
   */
  private static boolean _popupShown = false;
  private JTextArea _descTextArea = null;
  private JScrollPane _descScroller = null;
  protected I18N _i18N = new I18N("nlk.resourceViewers.encodings.ResourceViewers");

  public ResourceNavPanel(Core coreRef, Hashtable viewObjects, String resourceDescription) {

    super(new BorderLayout(),true);

    try{

      // Without a table or parent map there is nothing to navigate, so only the description area
      // is added.
      if(viewObjects == null || viewObjects.get(PARENT_MAP_KEY)== null){
        addDescriptionTextArea(resourceDescription);
        return; // nothing to do
      }

      _viewObjects = viewObjects;
      _mapRef = (ResourceReference)viewObjects.get(PARENT_MAP_KEY);
      _curResLink = (GraphicalResourceLink)viewObjects.get(RES_LINK_KEY);
      _parentNode = (GraphicalNode)viewObjects.get(PARENT_NODE_KEY);
      _core = coreRef;
	      
      //For opening resources:
      _core.getModuleList();
      // Used as the source module of every event this panel posts.
      _drvMod = (DefaultResourceViewerMod) _core.getModule("nlk.resourceViewers.DefaultResourceViewerMod");
            
      initNavigation();

    }catch(Throwable t){
      System.out.println("ResourceNavPanel:failed to initialize due to error. "
      + t.getMessage());
    }
  }

  protected void initNavigation(){

    setBorder(BorderFactory.createMatteBorder(1,0,0,0,Color.black));
    setLayout(new BorderLayout());

    // The same map icon is reused for the home label; the variable is later reassigned per group.
    ImageIcon icon = IconMapper.getAssociatedIcon("rg:x-cmap/x-storable");

    // Create and add the label for going back to the source concept map
    JPanel homeMapPanel = new JPanel(true);    
    String backToMap = _i18N.getString("backToMap");
    JLabel homeMapLabel = new JLabel(icon);
    homeMapLabel.addMouseListener(this);

    // Try to use the name of the container map
    try{
      // Uses the part name "" and no progress dialog; if the lookup throws, the label simply has
      // no tooltip.
      ResourceReader mapRes = getResourceReader(_mapRef.getServerId(),_mapRef.getProjectId(),_mapRef.getResourceId(),"",null);
      homeMapLabel.setToolTipText(backToMap +": "+mapRes.getResourceInfo().getResourceName());
    }catch(Exception e){System.out.println("ResourceNavPanel::initNavigation - error getting the name of the source map: "+e.getMessage()); }

    homeMapPanel.add(homeMapLabel);
    add(homeMapPanel,BorderLayout.WEST);

    String curResDesc = _curResLink.getResourceLinkRef().getResourceDescription();
    addDescriptionTextArea(curResDesc);
   
    // Start creating links to the resource groups - those are lodged in the EAST
    JPanel rgPanel = new JPanel(true);
    add(rgPanel,BorderLayout.EAST);
    RGJLabel rgLabel;
    // Ten placeholder slots, one per iconOrderIdx value 0 to 9, so group icons come out in a fixed
    // type order rather than enumeration order.
    Vector v = new Vector(10);
    for(int i=0;i<10;i++)
      v.add(i);
    Enumeration rgRefsEnum = _parentNode.getNodeRef().getResourceGroupRefs();
    while(rgRefsEnum.hasMoreElements()){
      ResourceGroup rg = (ResourceGroup)rgRefsEnum.nextElement();

      rg.getResourceLinkRefs();
      int groupLinkCnt = rg.getResourceLinkCount();

      // Skip the current resource's group when it holds only the current resource
      if(rg!=_curResLink.getGraphicalResourceGroupRef().getResourceGroupRef() || groupLinkCnt>1){

        String iconName = ((GraphicalResourceGroup)rg.getSelectedGraphicalRepRef()).getIconName();
        
        icon = IconMapper.getAssociatedIcon(iconName);

        rgLabel = new RGJLabel(icon,rg);
        // Replaces the placeholder at the label's slot; if two groups map to the same slot, the
        // later one replaces the earlier and only it is shown.
        v.set(rgLabel.iconOrderIdx,rgLabel);
        rgLabel.addMouseListener(this);
        JPopupMenu rgPopup = new JPopupMenu();

        // Add the resource links
        Enumeration rgLinksEnum = rg.getResourceLinkRefs();
        while(rgLinksEnum.hasMoreElements()){
          ResourceLink rl = (ResourceLink)rgLinksEnum.nextElement();

          // Do not create a link to the current resource
          if(rl != _curResLink.getResourceLinkRef()){
            String rlName = rl.getResourceName();
            RLJMenuItem rlMenuItem = new RLJMenuItem(rlName,rl);
            rlMenuItem.addActionListener(this);
            rgPopup.add(rlMenuItem);
          }
        }

        rgPopup.addPopupMenuListener(this);
        rgLabel._popup = rgPopup;
      }
    }

    // Placeholder Integers are skipped; only slots filled with a group label reach the panel, left
    // to right by index.
    Enumeration vEnum = v.elements();
    while(vEnum.hasMoreElements()){
      Object vElement = vEnum.nextElement();
      if(vElement instanceof RGJLabel){
        rgLabel = (RGJLabel)vElement;
        rgPanel.add(rgLabel);
      }
    }
  }

  /**
   * Skipped when the text is empty or equals, ignoring case, the localized "noDescription" string;
   * a null description throws here.
   */
  public void addDescriptionTextArea(String resourceDescription){

    if(resourceDescription.length()!=0 && !resourceDescription.equalsIgnoreCase(_i18N.getString("noDescription"))){
      _descTextArea = new JTextArea(resourceDescription);

      _descTextArea.setFont(_font);
      _descTextArea.setEnabled(false);
      _descTextArea.setDisabledTextColor(Color.BLACK);
      _descTextArea.setMargin(new Insets(0,5,0,5));
      _descTextArea.setLineWrap(true);
      _descTextArea.setWrapStyleWord(true);
      _descTextArea.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
    
      Dimension textDim = _descTextArea.getPreferredSize();

      _descScroller = new JScrollPane(_descTextArea);      
      // The minimum height fits the text plus 20 pixels of room for the scroller's border.
      _descScroller.setMinimumSize(new Dimension(60,textDim.height+20));

      // Tall text is capped at 100 pixels and scrolls; for example a preferred height of 60 gives
      // a scroller of 80 and no scrolling, while 140 gives 100.
      if(textDim.height>100){
        _descScroller.setPreferredSize(new Dimension(50,100));
      }else{
        _descScroller.setPreferredSize(new Dimension(textDim.width,textDim.height+20));
      }
     
      add(_descScroller,BorderLayout.CENTER);
      add(Box.createVerticalStrut(3),BorderLayout.SOUTH);
      add(Box.createVerticalStrut(3),BorderLayout.NORTH);
    }
  }

  /**
   * Get the Resource Reader from the specified (GRLink) object. This will
   * inspect transparently what is know about the resource and try to ascertain
   * the resource reader.
   */
  protected ResourceReader getResourceReader(GraphicalResourceLink grl, CoreProgressDialog dlg ){

    ResourceLink rl = grl.getResourceLinkRef();

    GetResourceReaderViaHeuristicRepEvt repEvt = null;
    try {
      ResourceReference resRef = rl.getResourceReferenceRef();
      // Both the cached and the current link name are passed as hints for the heuristic lookup.
      String [] names = new String[2];
      names[0] = rl.getCachedResourceName();
      names[1] = rl.getResourceName();
      GetResourceReaderViaHeuristicEvt errvhe = new GetResourceReaderViaHeuristicEvt(_drvMod,_mapRef.getServerId(),_mapRef.getProjectId(),
                                               resRef.getServerId(),resRef.getProjectId(),resRef.getResourceId(),
                                               rl.getCachedResourceMIMEType(),names,"guest","guest",dlg);
      try{
        EventSynchronizer eventSync = new EventSynchronizer(_core, _drvMod);
        eventSync.addEventToPost(errvhe);
        eventSync.addExpectedReplyEvent(new GetResourceReaderViaHeuristicRepEvt());
        // Posts one event and waits for exactly one reply; EXEC_SYNC makes the call return only
        // after the reply or failure.
        eventSync.setNrExpectedReplies(1);
        eventSync.setTimeout(-1);
        eventSync.go(0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
        repEvt = (GetResourceReaderViaHeuristicRepEvt)eventSync.getReplyEvent();
      }catch (Exception xcp) {
        // A failed post or wait returns null without any dialog.
        return null;
      }
     
      // A successful reply carries the reader; otherwise a message dialog is shown and null
      // returned, so callers must check for null.
      if (repEvt != null && repEvt._exception == null) {
        return repEvt._resourceReader;
      } else {
        System.out.println("***>>> Error Openting Resource Link.");
		    I18N textEncoder = new I18N("nlk.cmap.encodings.CMapEditMod");
		    String args[] = { rl.getResourceName() };
		    String msg = textEncoder.getString("OpenResourceLink_ErrorDLG_Message_Default", args);
	      if (repEvt != null) {
		      System.out.println("***>>>    Exception [" + repEvt._exception.getCode() + "] - " + repEvt._exception.getErrorMsg());
		      // Picks a more specific message for the codes handled below; any other code keeps
		      // the default message.
		      switch (repEvt._exception.getCode()) {
		        case 6: // folder
		          msg = textEncoder.getString("OpenResourceLink_ErrorDLG_Message_Folder", args);
		          break;
		        case 25: // server
		          msg = textEncoder.getString("OpenResourceLink_ErrorDLG_Message_Server", args);
		          break;
		        case 39: // resource
		          msg = textEncoder.getString("OpenResourceLink_ErrorDLG_Message_Resource", args);
              break;
            default:            	
		      }
	      }
        CoreOptionPane.showMessage(textEncoder.getString("OpenResourceLink_ErrorDLG_Title"), msg, JOptionPane.INFORMATION_MESSAGE);
        System.out.println("***>>>");
        return null;
      }
    }catch(Exception e){return null;}
  }

  /**
   * Plain lookup by ids; unlike the heuristic overload it throws instead of returning null,
   * raising the reply's own exception or a NullPointerException when no reply arrives.
   */
  protected ResourceReader getResourceReader(ObjectId serverId, ObjectId folderId, ObjectId resourceId, String partName, CoreProgressDialog dlg) throws Exception {

    EventSynchronizer eventSync = new EventSynchronizer(_core, _drvMod);
    GetResourceReaderEvt grre = new GetResourceReaderEvt(_drvMod,serverId,folderId,resourceId,partName,"guest","guest",dlg);
    eventSync.addEventToPost(grre);
    eventSync.addExpectedReplyEvent(new GetResourceReaderRepEvt());
    eventSync.setNrExpectedReplies(1);
    eventSync.setTimeout(-1);
    eventSync.go(0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

    GetResourceReaderRepEvt getResRep = (GetResourceReaderRepEvt) eventSync.getReplyEvent();
    if (getResRep == null) { throw new NullPointerException("FBHelper::getResourceReader:getResRep = null!"); }
    if (getResRep._exception != null) { throw getResRep._exception; }
    return getResRep._resourceReader;
  }


  /**
   * Will launch a request to open the resource for reading.
   */
  protected void openResource(ResourceReference resourceRef) throws Exception {

    new I18N("nlk.cmap.encodings.CMapEditMod");

    try {
	  	// Used for the home label, so the parent map opens with the "FolderBrowser" hint and no
	  	// view objects; failures are printed, not rethrown.
	  	ResourceReader resourceReader = getResourceReader(resourceRef.getServerId(),resourceRef.getProjectId(),resourceRef.getResourceId(),"",null);
		  ShowResourceInWnd_ResReaderEvt showResourceEvt = new ShowResourceInWnd_ResReaderEvt(_drvMod);
		  showResourceEvt.resReader = resourceReader;
		  showResourceEvt.viewHints = "FolderBrowser";
		  _core.postModuleEvt(showResourceEvt);
    } catch (Exception e) {
  	  e.printStackTrace();
    }
  }

  /**
   * Will launch a request to open the resource for reading. The resource reader
   * is obtained through the heuristic before opening the resource.
   */
  protected void openResource(GraphicalResourceLink grLink) throws Exception {

    try {
      grLink.getResourceLinkRef().getResourceReferenceRef();
 	    ResourceReader resourceReader = getResourceReader(grLink,null);
      // A null reader means the lookup already reported its error, so nothing is opened.
      if (resourceReader == null) return;
		  ShowResourceInWnd_ResReaderEvt showResourceEvt = new ShowResourceInWnd_ResReaderEvt(_drvMod);
		  showResourceEvt.resReader = resourceReader;
		  showResourceEvt.viewHints = "CMap";
			// The shallow copy keeps the parent map and node but points RES_LINK_KEY at the newly
			// opened link, so the next window's panel treats that link as current.
			Hashtable nextViewObj = (Hashtable) _viewObjects.clone();
			nextViewObj.remove(RES_LINK_KEY);
			nextViewObj.put(RES_LINK_KEY,grLink);
		  showResourceEvt.viewObjects = nextViewObj;
		  _core.postModuleEvt(showResourceEvt);
    } catch (Exception e) {
  	  e.printStackTrace();
    }
  }

  /**
   * Icon label for one resource group, carrying its popup, a rollover icon and a slot index that
   * sets its position in the group panel.
   */
  private class RGJLabel extends JLabel{

    public ResourceGroup _rg;
    public String _rgName;
    public JPopupMenu _popup;
    public int iconOrderIdx = 0;
    public ImageIcon _icon,_rolloverIcon;

    public RGJLabel(ImageIcon icon, ResourceGroup rg){
      super(icon);
      _rg = rg;
      _rgName = ((GraphicalResourceGroup)rg.getSelectedGraphicalRepRef()).getIconName();
      _icon = icon;
     
      // Text after the first ':' is appended to the rollover prefix; with no ':' indexOf gives -1,
      // so the whole name is used.
      _rolloverIcon = IconMapper.getAssociatedIcon(IconMapper.RG_RO_IDENT+_rgName.substring(_rgName.indexOf(':')+1));

      // Position of the group icon in the panel, chosen from the icon name
      if(_rgName.indexOf("audio")!=-1)
        iconOrderIdx = 0;
      else if(_rgName.indexOf("image")!=-1)
        iconOrderIdx = 1;
      else if(_rgName.indexOf("style")!=-1)
        iconOrderIdx = 2;
      else if(_rgName.indexOf("html")!=-1)
        iconOrderIdx = 3;
      else if(_rgName.indexOf("text")!=-1)
        iconOrderIdx = 4;
      else if(_rgName.indexOf("video")!=-1)
        iconOrderIdx = 5;
      else if(_rgName.indexOf("cdt")!=-1)
        iconOrderIdx = 6;
      else if(_rgName.indexOf("cmap")!=-1)
        iconOrderIdx = 7;
      else if(_rgName.indexOf("soup")!=-1)
        iconOrderIdx = 8;
      else if(_rgName.indexOf("unknown")!=-1)
        iconOrderIdx = 9; // ordering index
    }

    public void showRolloverIcon(){
      setIcon(_rolloverIcon);
    }

    public void showRegularIcon(){
      setIcon(_icon);
    }
  }

  /**
   * Popup entry that remembers which ResourceLink it opens.
   */
  private class RLJMenuItem extends JMenuItem{

    public ResourceLink _rl;

    public RLJMenuItem(String label, ResourceLink rl){
      super(label);
      _rl = rl;
      setFont(_font);
    }
  }

  /**
   * Only the home label and group labels register this listener, so a non-group component means
   * "back to the parent map".
   */
  public void mouseClicked(MouseEvent e){

    if(!(e.getComponent() instanceof RGJLabel)){

      JLabel rgLabel = (JLabel)e.getComponent();

      try{
        openResource(_mapRef);
      }catch(Throwable t){
        System.out.println("ResourceNav:error trying to return to the source cmap."+t.getMessage());
      }

    }else{

      RGJLabel rgLabel = (RGJLabel)e.getComponent();
      // Opens the group's menu just below the label.
      rgLabel._popup.show(rgLabel,0,rgLabel.getHeight());
    }
  }

  public void mouseEntered(MouseEvent e){

    Component c = e.getComponent();
    if(c instanceof RGJLabel){
      RGJLabel rgLabel = (RGJLabel)e.getComponent();
      // Only autoshow a popup if one is already visible
      if(_popupShown)
        rgLabel._popup.show(rgLabel,0,rgLabel.getHeight());
    }
  }

  public void mouseExited(MouseEvent e){

    Component c = e.getComponent();
    if(c instanceof RGJLabel){
      RGJLabel component = (RGJLabel)e.getComponent();
    }
  }

  public void mousePressed(MouseEvent e){}
  public void mouseReleased(MouseEvent e){}
  /**
   * Only RLJMenuItems register this listener; the link's selected graphical representation is
   * opened through the heuristic lookup.
   */
  public void actionPerformed(ActionEvent e){
    try{
      RLJMenuItem rlMenuItem = (RLJMenuItem)e.getSource();
      openResource((GraphicalResourceLink)rlMenuItem._rl.getSelectedGraphicalRepRef());

    }catch(Throwable t){
      System.out.println("ResourceNav:error trying to open a resource link."+t.getMessage());
    }
  }
  public void itemStateChanged(ItemEvent e){}

  public void popupMenuCanceled(PopupMenuEvent e){}
  /**
   * These two callbacks keep the shared popup flag in step with the menus' visibility.
   */
  public void popupMenuWillBecomeInvisible(PopupMenuEvent e){
    _popupShown = false;
  }
  public void popupMenuWillBecomeVisible(PopupMenuEvent e){
    _popupShown = true;
  }
}
