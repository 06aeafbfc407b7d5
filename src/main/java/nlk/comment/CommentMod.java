/*
 * Lets users attach two texts to concept-map nodes: one shown as an HTML tooltip when the mouse is
 * over the node, and one stored but never shown. The texts are kept in each node's property map
 * under the keys COMMENT_DISPLAY and COMMENT_NOT_DISPLAY. Window activation records the current
 * CMapWnd, which the selection, menu and dialog code then read. Choosing the menu or popup entry
 * opens a dialog whose OK button posts one modify event per selected unlocked node.
 * hndlModifyCommentInfo applies each event and replies with an undo event that holds the previous
 * texts.
 */
package nlk.comment;

import core.base.Core;
import core.base.CoreDialog;
import core.base.MenuItemParams;
import core.event.MenuItemChosenEvt;
import core.event.WndActivatedEvt;
import core.util.CoreOptionPane;
import core.util.I18N;
import core.util.SysUtils;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.EmptyBorder;

import nlk.base.GraphicalEntity;
import nlk.base.GraphicalNode;
import nlk.base.ObjectId;
import nlk.cmap.CMapWnd;
import nlk.event.cmap.CMapEntitySelectionEvt;
import nlk.event.cmap.CMapMouseMovedEvt;
import nlk.event.comment.CMapEntityCommentInfoModifiedEvt;
import nlk.event.comment.CMapModifyEntityCommentInfoEvt;
import nlk.exception.InvalidParameterXcp;
import nlk.util.CMapComponent;

public class CommentMod  
implements core.base.Module
{  
    /**
     * Property key for the comment shown in the tooltip; handleMouseMoved reads it on every mouse
     * move.
     */
    public static String COMMENT_DISPLAY = "COMMENT_DISPLAY";
    /**
     * Property key for the comment that is stored and edited in the dialog but never shown in a
     * tooltip.
     */
    public static String COMMENT_NOT_DISPLAY = "COMMENT_NOT_DISPLAY";
   

    /**
     * Must run before any other method, because all of them use _core or _i18N.
     */
    public void initialize(Core core)
	throws Exception 
    {
	_core = core;
	_i18N = new I18N("nlk.comment.encodings.CommentMod");
    }

    public void registerDSTypes()
	throws Exception 
    { }


    public void registerPopupTypes()
	throws Exception
    { }

    

    public void addMenus()
	throws Exception 
    { 

	// The order value is parsed from a localized string, so a non-numeric entry makes addMenus
	// throw NumberFormatException.
	MenuItemParams mip = new MenuItemParams(
	    _i18N.getString("commentMenuText"),
	    Integer.parseInt(_i18N.getString("commentMenuItemOrder")),
	    SysUtils.getKeyCode(_i18N.getString("commentMenuMnenomic")));
	_core.addWndMenuItem(this, "CMapWnd", "Tools/Comment", mip);

	// The concept popup and the linking-phrase popup reuse the menu label and mnemonic but take
	// their order from commentPopupOrder.
	mip = new MenuItemParams(_i18N.getString("commentMenuText"),
				 Integer.parseInt(_i18N.getString("commentPopupOrder")), 
				 SysUtils.getKeyCode(_i18N.getString("commentMenuMnenomic")));
	_core.addPopupMenuItem(this,"CMapWndConceptPopup","Comment",mip); 
    

	mip = new MenuItemParams(_i18N.getString("commentMenuText"),
				 Integer.parseInt(_i18N.getString("commentPopupOrder")), 
				 SysUtils.getKeyCode(_i18N.getString("commentMenuMnenomic")));
	_core.addPopupMenuItem(this,"CMapWndLinkingPhrasePopup","Comment",mip); 


	// The Tools menu item starts disabled; handleCMapSelection casts the later enable votes.
	_core.registerForWndMenuItemEnableVoting(
	    this, "CMapWnd", "Tools/Comment", false);

    }
	


    public void addEvtHandlers()
	throws Exception 
    { 

	// Every handler is registered synchronous and off the Swing thread.
	_core.registerForModuleEvt(this, new CMapMouseMovedEvt(),
				   this, "handleMouseMoved", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);



	_core.registerForWndEvt(this, "CMapWnd",  
				new WndActivatedEvt(), 
				this, 
				"handleCMapWndActivated",  
				Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);


	_core.registerForModuleEvt(this, new CMapEntitySelectionEvt(),
				   this, "handleCMapSelection", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

	// The Tools menu item and both popup items all route to handleComment.
	_core.registerForWndMenuItemEvt(this, "CMapWnd", "Tools/Comment",
					new MenuItemChosenEvt(), 
					this, 
					"handleComment", 
					Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

	_core.registerForPopupMenuItemEvt(this, "CMapWndConceptPopup", "Comment",
					new MenuItemChosenEvt(),
					this,
					"handleComment", 
					Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

	_core.registerForPopupMenuItemEvt(this, "CMapWndLinkingPhrasePopup", "Comment",
					  new MenuItemChosenEvt(),
					  this,
					  "handleComment", 
					  Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);	

	// Receives the events posted by the dialog's OK button, and also the undo events that
	// hndlModifyCommentInfo builds, since both have the same type.
	_core.registerForModuleEvt(this, new CMapModifyEntityCommentInfoEvt(),
				   this, "hndlModifyCommentInfo", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
    }

    public void addDSInstances()
	throws Exception 
    { }

    
    public void getFromCore()
	throws Exception 
    { }


    public void initCompleted() 
    { }


    public String getName()
    { return "CommentMod"; }


    public String getVersion()
    { return "1.0"; }

    
    public String getDescription()
    { return "Allows a user to add comments to a node in a cmap"; }


    public boolean okToTerminate()
    { return true; }

    public void preliminaryCleanup()
	throws Exception
    {  }

    public void finalCleanup()
    { }


    public String getAuthorAddress()
    { return "author@mail.example"; }




    /**
     * Enables the comment menu item only while an unlocked node is selected
     **/
    public void handleCMapSelection(CMapEntitySelectionEvt cmce)
	throws Exception
    {
	// With no activated window or no focused component, no vote is cast and the previous vote
	// stays in effect.
	if (_cmapWnd == null ||
	    _cmapWnd.getCMapComponentInFocus() == null) 
	    return;

	
	// The first unlocked node found enables the item and ends the scan; a selection of only locked
	// nodes or non-node entities votes false.
	Enumeration entities =  ((_cmapWnd.getCMapComponentInFocus()).getSelectedGraphicalEntitys());
	while (entities.hasMoreElements()) {
	    Object obj = entities.nextElement(); 
	    if ((obj instanceof GraphicalNode) && 
		!(((GraphicalNode)obj).getNodeRef().getNodeLocked())) {
		_cmapWnd.setMenuItemEnableVote(this, "Tools/Comment", true);
		return;
	    }
	}

	_cmapWnd.setMenuItemEnableVote(this, "Tools/Comment", false);

    }


    /**
     * Sets the mouse tool tip to the comment entered
     *
     **/
    public void handleMouseMoved(CMapMouseMovedEvt cmme)
	throws Exception
    { 
	GraphicalEntity ge = cmme._ge;
	if (ge instanceof GraphicalNode) {
	    String comment = (String)((GraphicalNode)ge).getNodeRef().get(COMMENT_DISPLAY);
	    // A node with no comment, or an empty one, clears the tip and restores the saved
	    // delay.
	    if (comment == null || comment.length() <= 0) {
		ToolTipManager.sharedInstance().setDismissDelay(_normalTipDelay);
		cmme._cmapComp.setToolTipText(null);
		return;
	    }
	    // A very long dismiss delay keeps long comments on screen; it stays in effect until the
	    // mouse reaches an entity without a comment.
	    ToolTipManager.sharedInstance().setDismissDelay(1000000);
	    
	    String token = comment;            

	    // escape HTML special characters
	    token = token.replaceAll("&","&amp;");           
	    token = token.replaceAll("<","&lt;");
	    token = token.replaceAll(">","&gt;");
	    token = token.replaceAll("\"", "&quot;");
	    
	    // turn line breaks into separate <br> tokens
	    token = token.replaceAll("\r\n", "<br>");
	    token = token.replaceAll("\r", " <br> ");
	    token = token.replaceAll("\n", " <br> ");

	    // wrap the text once a line exceeds about 30 characters
	    StringTokenizer st = new StringTokenizer(token);           
	    String toolTipStr = "<HTML> <BODY> ";
	    int count = 0;
	    while (st.hasMoreTokens()) {
		token = st.nextToken();
		if (token.equalsIgnoreCase("<br>")) {
		    toolTipStr = toolTipStr + token;
		    count = 0;
		} else {
		    toolTipStr += (token + " " );
		    // The length is tested before the current word is counted, so the break comes one word
		    // late: with 10-letter words the counts go 10, 20, 30, then 40, and the fifth word is
		    // followed by <br>, giving about 54 characters on the line.
		    if (count > 30) {
			toolTipStr += "<br>";
			count = 0;
		    }else
			count += token.length(); 
		}
		
	    }
	    toolTipStr += "</BODY></HTML>";
	    cmme._cmapComp.setToolTipText(toolTipStr);
	}else {
	    ToolTipManager.sharedInstance().setDismissDelay(_normalTipDelay);
	    cmme._cmapComp.setToolTipText(null);
	}

    }
  

    
    /**
     * Remembers the activated cmap window
     *
     **/
    public void handleCMapWndActivated(WndActivatedEvt wae)
	throws Exception
    {
	// The cast holds because this handler is registered only for windows named CMapWnd.
	_cmapWnd = (CMapWnd)wae._coreWnd;
    }
    


    /**
     * Shows a dialog for editing the comments of the selected unlocked
     * nodes and posts a modify event for each of them on OK.
     *
     **/
    public void handleComment(MenuItemChosenEvt ce)
	throws Exception
    { 
       
	// The loop keeps the texts of the last unlocked node in the selection; a null comment leaves
	// the matching text area empty.
	String defText1 = "";
	String defText2 = "";
	int numNodes = 0;	

	Enumeration entities = 
	    ((_cmapWnd.getCMapComponentInFocus()).getSelectedGraphicalEntitys()); 
	GraphicalEntity locGe = null;
	while (entities.hasMoreElements()) {
	    GraphicalEntity ge = (GraphicalEntity)entities.nextElement(); 
	    if ((ge instanceof GraphicalNode) &&
		(!((GraphicalNode)ge).getNodeRef().getNodeLocked())){
		numNodes++;
		 defText1 = (String)((GraphicalNode)ge).getNodeRef().get(COMMENT_DISPLAY);
		 defText2 = (String)((GraphicalNode)ge).getNodeRef().get(COMMENT_NOT_DISPLAY);
		 locGe = ge;
	    }
	}

	if (numNodes == 0)
	    return;

	
	// With several nodes the fields start blank, and whatever is entered then replaces the
	// comments of all of them.
	if (numNodes > 1) {
	    defText1 = "";
	    defText2 = "";
	    CoreOptionPane.showMessage(_cmapWnd, 
				       _i18N.getString("userInfoDialogTitle"),
				       _i18N.getString("userInfoDialogInfo"),
				       JOptionPane.WARNING_MESSAGE);
	}else {	    
	    Rectangle bounds = locGe.
		getBounds((_cmapWnd.getCMapComponentInFocus()).getDrawingContext());
	    Point tmp = bounds.getLocation();
	    SwingUtilities.convertPointToScreen(tmp, 
						_cmapWnd.getCMapComponentInFocus());	    
	}
	
	
	// The dialog is modal, so setVisible(true) at the end blocks until OK or Cancel hides it.
	_dialog = new CoreDialog(_cmapWnd, 
				 _i18N.getString("dialogTitle"),
				  true);
	
	// The text areas are fields so that the OK listener can read them after the dialog is built.
	_jta = new JTextArea(defText1);
	_jta.setFont( new Font( "Serif", Font.PLAIN, 12 ) );
	_jta.setLineWrap(true);
	_jta.setWrapStyleWord(true);
	JScrollPane jsp1 = new JScrollPane(_jta);
	_jtaNotVisible = new JTextArea(defText2);
	_jtaNotVisible.setFont( new Font( "Serif", Font.PLAIN, 12 ) );
	_jtaNotVisible.setLineWrap(true);
	_jtaNotVisible.setWrapStyleWord(true);
	JScrollPane jsp2 = new JScrollPane(_jtaNotVisible);

	JButton okBtn = new JButton(_i18N.getString("ok"));
	JButton cancelBtn = new JButton(_i18N.getString("cancel"));
		
	JLabel commentDspLbl = new JLabel(_i18N.getString("commentDisplayLabel"));	
	commentDspLbl.setHorizontalAlignment(SwingConstants.LEFT);
	commentDspLbl.setHorizontalTextPosition(SwingConstants.LEFT);
	commentDspLbl.setVerticalAlignment(SwingConstants.TOP);

	JLabel commentNotDspLbl = new JLabel(_i18N.getString("commentNotDisplayLabel"));
	commentNotDspLbl.setHorizontalAlignment(SwingConstants.LEFT);
	commentNotDspLbl.setHorizontalTextPosition(SwingConstants.LEFT);
	commentNotDspLbl.setVerticalAlignment(SwingConstants.TOP);

	Font desFont = new Font("Dialog", Font.PLAIN, 9);
	JLabel commentDspDesLbl = new JLabel(_i18N.getString("displayDes"));
	commentDspDesLbl.setFont(desFont);
	
	JLabel commentNotDspDesLbl = new JLabel(_i18N.getString("notDisplayDes"));
	commentNotDspDesLbl.setFont(desFont);

	JPanel pMain = new JPanel(new BorderLayout());
	pMain.setBorder(new EmptyBorder(13,13,13,13));
	_dialog.getContentPane().setLayout(new BorderLayout());
	_dialog.getContentPane().add(pMain);
	
	Box bSouth = Box.createHorizontalBox();
	bSouth.setBorder(new EmptyBorder(10,0,0,0));
	bSouth.add(Box.createHorizontalGlue());
	bSouth.add(okBtn);
	bSouth.add(Box.createHorizontalStrut(11));
	bSouth.add(cancelBtn);
	pMain.add(bSouth, "South");
	
	// A two-row grid gives the shown and the hidden comment sections equal height.
	JPanel pCenter = new JPanel(new GridLayout(2,1));
	JPanel bTTop = new JPanel(new BorderLayout());
	bTTop.add(commentDspLbl, "North");
	commentDspLbl.setBorder(new EmptyBorder(0,0,4,0));
	Box bTop = Box.createHorizontalBox();
	bTop.add(Box.createHorizontalStrut(11));
	JPanel pTop = new JPanel(new BorderLayout());
	pTop.add(jsp1, "Center");
	commentDspDesLbl.setBorder(new EmptyBorder(4,0,12,0));
	pTop.add(commentDspDesLbl, "South");
	bTop.add(pTop);
	bTTop.add(bTop);
	pCenter.add(bTTop);
	
	JPanel bBBottom = new JPanel(new BorderLayout());
	bBBottom.add(commentNotDspLbl, "North");
	commentNotDspLbl.setBorder(new EmptyBorder(0,0,4,0));
	Box bBottom = Box.createHorizontalBox();
	bBottom.add(Box.createHorizontalStrut(11));
	JPanel pBottom = new JPanel(new BorderLayout());
	pBottom.add(jsp2, "Center");
	commentNotDspDesLbl.setBorder(new EmptyBorder(4,0,7,0));
	pBottom.add(commentNotDspDesLbl, "South");
	
	bBottom.add(pBottom);
	bBBottom.add(bBottom);
	pCenter.add(bBBottom);
	
	pMain.add(pCenter, "Center");
	
	
	// The selection is read again when OK is clicked, not taken from the nodes counted earlier.
	// Every event from one click carries the same ObjectId.
	okBtn.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
		    CMapModifyEntityCommentInfoEvt cmeci = null;
		    ObjectId actionId = new ObjectId();
		    CMapComponent cmc = _cmapWnd.getCMapComponentInFocus();
		    Enumeration en = cmc.getSelectedGraphicalEntitys();
		    while(en.hasMoreElements()){
			GraphicalEntity ge = (GraphicalEntity)en.nextElement();
			if (ge instanceof GraphicalNode &&
			    !((GraphicalNode)ge).getNodeRef().getNodeLocked()) {

			    cmeci = new CMapModifyEntityCommentInfoEvt(CommentMod.this);
			    cmeci._actionId = actionId;
			    cmeci._cmapComp = cmc;
			    cmeci._ge = ge;
			    // The texts are trimmed and are never null here, so clearing a field stores an
			    // empty string instead of removing the key.
			    cmeci._displayText = _jta.getText().trim();
			    cmeci._doNoDisplayText = _jtaNotVisible.getText().trim();
			    try {
				_core.postModuleEvt(cmeci);
			    }catch(Exception xcp) {
				// A failed post is printed, and the loop goes on to the remaining nodes.
				xcp.printStackTrace();
			    }


			}
		    }
		    _dialog.setVisible(false);
		}
	    });
	
	cancelBtn.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
		    _dialog.setVisible(false);
		}
	    });


	_dialog.setSize(400,350);
	_dialog.centerOnScreen();
	_dialog.setVisible(true);
    }
	
    

    /**
     * Stores the new comments on the node and replies with an event
     * carrying the undo information
     **/
    public void hndlModifyCommentInfo(CMapModifyEntityCommentInfoEvt mecie)
     {
	 // The identity fields are copied before any check, so error replies carry them as well.
	 CMapEntityCommentInfoModifiedEvt ecime = new CMapEntityCommentInfoModifiedEvt(this);	
	 ecime._ge = mecie._ge;
	 ecime._cmapComp = mecie._cmapComp;
	 ecime._name =  mecie._name;
	 ecime._actionId = mecie._actionId;

	 // A null or non-node entity gets an error reply, and nothing is changed.
	 if (mecie._ge == null ||
	     !(mecie._ge instanceof GraphicalNode)){
	     ecime._xcp = new InvalidParameterXcp("_ge null or not a GraphicalNode.");
	 }else {
	  
	     String oldText1 = (String)((GraphicalNode)mecie._ge).getNodeRef().get(COMMENT_DISPLAY);
	     String oldText2 = (String)((GraphicalNode)mecie._ge).getNodeRef().get(COMMENT_NOT_DISPLAY);
	     // Null matches only null, so old text "a" with new text "" counts as a change. When both
	     // texts are unchanged, the reply carries an error and no undo event.
	     if (((oldText1 == null && mecie._displayText == null) ||

		  oldText1 != null &&
		  oldText1.equals(mecie._displayText)) && 
		 ((oldText2 == null && mecie._doNoDisplayText == null) ||
		  (oldText2 != null && 
		   oldText2.equals(mecie._doNoDisplayText)))){
		 //no need to modify
		 ecime._xcp = new InvalidParameterXcp("Same as old text.");  
	     }else{ 
		 // The undo event holds the old texts; when it is handled here in turn, it puts them back,
		 // and a null old text removes the key.
		 CMapModifyEntityCommentInfoEvt undoEvt = 
		     new CMapModifyEntityCommentInfoEvt(this);
		 undoEvt._actionId = mecie._actionId;
		 undoEvt._cmapComp = mecie._cmapComp;
		 undoEvt._displayText = oldText1;
		 undoEvt._doNoDisplayText = oldText2;
		 undoEvt._ge = mecie._ge;
		 undoEvt._name = mecie._name;
		 ecime._undoEvents.add(undoEvt);
		 // Null removes the property, while an empty string is stored as it is.
		 if (mecie._displayText != null) 
		     ((GraphicalNode)mecie._ge).getNodeRef().
			 put(COMMENT_DISPLAY, mecie._displayText);
		 else
		     ((GraphicalNode)mecie._ge).getNodeRef().
			 remove(COMMENT_DISPLAY);

		 if (mecie._doNoDisplayText != null) 
		     ((GraphicalNode)mecie._ge).getNodeRef().
			 put(COMMENT_NOT_DISPLAY, mecie._doNoDisplayText);
		 else 
		     ((GraphicalNode)mecie._ge).getNodeRef().
			 remove(COMMENT_NOT_DISPLAY);
	     }
	 }
	 //send reply
	 mecie.reply(ecime);	        
     }



    private Core _core = null;
    private JTextArea _jta;
    private JTextArea _jtaNotVisible;
    /**
     * The most recently built dialog; the OK and Cancel listeners hide it.
     */
    private CoreDialog _dialog;
    /**
     * Set only by handleCMapWndActivated; the selection, menu and dialog code all read it.
     */
    private CMapWnd _cmapWnd;
    private I18N _i18N;
    /**
     * Captured when the module is constructed and restored whenever no comment tooltip is shown.
     * The ToolTipManager is shared, so the long delay set in handleMouseMoved affects every
     * tooltip in the application until then.
     */
    private int _normalTipDelay = 
	ToolTipManager.sharedInstance().getDismissDelay();

}
