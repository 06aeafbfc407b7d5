/*
 * Adds Find and Find Next commands to concept map windows and locates concepts and linking phrases
 * whose text matches a search string. Menu handlers set the target window and reset or reuse
 * shared search state (_textToFind, _textToFindVector, _foundNodes, _visitingFoundNode). The
 * doFind overloads all end in the four-argument doFind, which records the target component and
 * calls nodeFinder to collect matches in coordinate order, starting after the current selection.
 * visitFoundNode then expands collapsed ancestor big nodes, centers the viewport through a
 * one-reply event round trip and posts selection events. When a multi-word findAll has left a
 * result list, doFind(boolean) cycles through that list instead of searching again.
 */
package nlk.findTool;

import core.base.Core;
import core.base.CoreCnt;
import core.base.MenuItemParams;
import core.base.MenuParams;
import core.base.MenuSeparatorParams;
import core.event.MenuItemChosenEvt;
import core.event.ModuleEvt;
import core.event.WndActivatedEvt;
import core.event.WndClosedEvt;
import core.util.EventSynchronizer;
import core.util.SysUtils;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Entity;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalNode;
import nlk.base.LinkingPhrase;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.ResourceGroup;
import nlk.base.ResourceLink;
import nlk.cmap.CMapWnd;
import nlk.event.cmap.CMapCenterViewPortEvt;
import nlk.event.cmap.CMapCenteredViewPortEvt;
import nlk.event.cmap.CMapDeselectAllEntitiesEvt;
import nlk.event.cmap.CMapExpandShrinkBigNode;
import nlk.event.cmap.CMapSelectEntityEvt;
import nlk.event.cmap.CMapSelectVectorOfEntitiesEvt;
import nlk.stopwords.StopWords;
import nlk.util.CMapComponent;
import nlk.util.GeneralUtils;
import nlk.util.i18nWrapper;

public class FindToolMod extends CoreCnt implements core.base.Module {

	/**
	 * Passed as findNextOnly or onlyFindNext: true makes nodeFinder stop at the first match, false
	 * collects every match.
	 */
	public static final boolean FIND_NEXT = true;
	public static final boolean FIND_ALL = false;
	
	protected Core _core;
	
	/**
	 * Set by the constructor, returned by getFindToolMod and used as the source of every posted
	 * event; the most recently constructed instance wins.
	 */
	private static FindToolMod _mod;
	private String _modName, _modInfo, _version, _description, _authorEmailAddress;
	
	protected CMapComponent _cmapComp;
	protected GraphicalConceptMap _gcmap;
	protected ObjectId _gcmapid;
	protected CMapWnd _cmapWindow;
	protected ConceptMap _cmap;

    /**
     * Created in initialize without an owner frame and replaced by CMapWndActivatedEvtHandler, so
     * initialize must run before any menu handler calls methods on it.
     */
    protected FindToolDlg _findDialog;

    /**
     * Last searched text; doFind(boolean) reuses it while the dialog is hidden, and the
     * four-argument doFind overwrites it on every search.
     */
    protected String _textToFind = "";
	
	/**
	 * The menu labels below are static, so they are resolved from this bundle once, when the class
	 * loads.
	 */
	protected static i18nWrapper _i18n = new i18nWrapper("nlk.findTool.encodings.FindToolMod");
	protected static String intl (String key) {
		return _i18n.getstr(key);
	}

	protected static String EDIT = intl("Edit");
	protected static String FIND = intl("Find");
	protected static String FIND_NXT_MITEM = intl("Find_Next");

    /**
     * Terms from parseSearchString, set only by findAll(CMapComponent, String); when non-null, a
     * text matches if it contains any term, and visitFoundNode selects every result at once.
     */
    private Vector _textToFindVector;
	/**
	 * Index into _foundNodes of the entity being shown; doFind(boolean) advances it modulo the
	 * list size and visitFoundNode resets it to 0 when out of range.
	 */
	private int _visitingFoundNode = 0;
	
	/**
	 * Result of the last nodeFinder call; null until a search runs and cleared whenever the Find
	 * dialog is opened.
	 */
	private Vector _foundNodes = null;
	    
	public FindToolMod () {
		_mod = this;
		_modInfo = "Find Tool Module";
		_modName = "FindToolMod: ";
		_version = "$Revision$";
		_description = "Provides a 'Find' tool for CMaps";
		_authorEmailAddress = "findtool-dev@lists.example";
	}

	/**
	  * Module implementation
	  **/
	public void initialize (Core core) throws Exception {
		if (core == null) throw new java.lang.NullPointerException ("core");
		_core = core;
		// The dialog starts with no owner; CMapWndActivatedEvtHandler recreates it owned by the
		// active window's frame.
		_findDialog = new FindToolDlg(null,this);
	}

	public String getName (){
		return _modInfo;		
	}
	
	public String getVersion () { return _version; }	

	public String getDescription (){
		return _modInfo;
	}

	public void registerDSTypes () throws Exception {
	}

	public void registerPopupTypes () throws Exception {
	}

	public static FindToolMod getFindToolMod () { return _mod; }

	public void addMenus () throws Exception {
		// Another module may already have created the Edit menu in CMapWnd; the failure is only
		// logged and the items below go into the existing menu.
		try {
			MenuParams mp = new MenuParams (EDIT, 1000, KeyEvent.VK_E);
			_core.addWndMenu (this, "CMapWnd", "Edit", mp);
		}
		catch (Exception xcp) {
			msg ("Edit menu already created in CMapWnd");
		}

		// The separator's position 29999 places it just before Find (30000) and Find Next (30050).
		MenuItemParams mip = new MenuSeparatorParams (29999);
		_core.addWndMenuItem (this, "CMapWnd", "Edit/-preFind-", mip);
		
        // SysUtils.metaMask supplies the modifier key, giving modifier+F for Find and modifier+G
        // for Find Next.
        KeyStroke shortcut_find = KeyStroke.getKeyStroke(KeyEvent.VK_F, SysUtils.metaMask());
		mip = new MenuItemParams (FIND + "...", 30000, shortcut_find);
		_core.addWndMenuItem (this, "CMapWnd", "Edit/" + FIND + "...", mip);

        KeyStroke shortcut_findnxt = KeyStroke.getKeyStroke(KeyEvent.VK_G, SysUtils.metaMask());
		mip = new MenuItemParams (FIND_NXT_MITEM, 30050, shortcut_findnxt);
		_core.addWndMenuItem (this, "CMapWnd", "Edit/" + FIND_NXT_MITEM, mip);
	}

	public void addEvtHandlers () throws Exception {
		int execType = Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD;

		// These menu paths must match the ones built in addMenus, and the handler names passed as
		// strings must match the public methods below.
		_core.registerForWndMenuItemEvt (this, "CMapWnd", "Edit/" + FIND + "...", 
			new MenuItemChosenEvt (), 
			this, "FindMenuItemHandler", execType);
		
		_core.registerForWndMenuItemEvt (this, "CMapWnd", "Edit/" + FIND_NXT_MITEM, 
			new MenuItemChosenEvt (), 
			this, "FindNextMenuItemHandler", execType);
			
		_core.registerForWndEvt (this, "CMapWnd", new WndClosedEvt(), 
		    this, "CMapWndClosedEvtHandler", execType);
		_core.registerForWndEvt (this, "CMapWnd", new WndActivatedEvt(), 
		    this, "CMapWndActivatedEvtHandler", execType);
	}

	public void addDSInstances () throws Exception {
	}

	public void getFromCore () throws Exception {
	}

	public void initCompleted () {
	}

	public boolean okToTerminate () {
		return true;
	}

	public void preliminaryCleanup () throws Exception {
	}

	public void finalCleanup (){
	}

	public String getAuthorAddress () { 
		return _authorEmailAddress; 
	}

	/**
	 * Menu listeners implementation
	 **/
	public synchronized void FindMenuItemHandler (MenuItemChosenEvt e)  {
		msg ("Find menu item was selected on cmap window");
		_cmapWindow = (CMapWnd) e.menuContainer;
		
		_findDialog._findWhat.selectAll ();
		_findDialog._findWhat.requestFocus ();
		
		if (!_findDialog.isVisible()) {
			SysUtils.centerDialog(_findDialog, _cmapWindow.getDialogParentFrame ());
		}
		
        // Clearing these makes the next doFind(boolean) run a fresh search instead of cycling old
        // results.
        _textToFindVector = null;
        _foundNodes = null;
		_visitingFoundNode = 0;
		
		_findDialog.setVisible(true);
	}

	public synchronized void FindNextMenuItemHandler (MenuItemChosenEvt e)  {
		msg ("Find NEXT menu item was selected on cmap window");
		
		_cmapWindow = (CMapWnd)e.menuContainer;
		// With no cycling state this searches for the next match after the current selection,
		// using the dialog text when the dialog is visible.
		doFind(FIND_NEXT);
	}

	public void CMapWndClosedEvtHandler (WndClosedEvt e) {
		msg("Running CMapWindowClosedEvtHandler ()");
		
		CMapWnd cmapw = (CMapWnd)e._coreWnd;
		// The dialog is hidden only when the closed window is the one the last menu action
		// targeted.
		if (cmapw.equals(_cmapWindow)) {
		    msg("Closing Find dialogue");
			_findDialog.setVisible(false);
		}
	}

	public void CMapWndActivatedEvtHandler (WndActivatedEvt e) {
		CMapWnd cmapw = (CMapWnd)e._coreWnd;
		// Reactivating the targeted window changes nothing; for another window, _cmapWindow is
		// updated only while the dialog is showing.
		if (cmapw.equals(_cmapWindow)) return;
		
		if (_findDialog.isShowing()) {
		    msg("Running CMapWindowActivatedEvtHandler ()");
			Point p = _findDialog.getLocation();
			String t = _findDialog.getSearchText();
			
			// A new FindToolDlg is created so that its parent is the frame
			// of the currently active window
			FindToolDlg newFindDialog = new FindToolDlg(cmapw.getDialogParentFrame(),this);
			// Copying position and text makes the swap invisible to the user; the new dialog is
			// shown before the old one is hidden and disposed.
			newFindDialog.setLocation (p);
			newFindDialog.setSearchText (t);
			newFindDialog.setVisible (_findDialog.isVisible());
			_findDialog.setVisible (false);
			_findDialog.dispose ();
			_findDialog = newFindDialog;
			_cmapWindow = cmapw;
		}
	}

	/**
	 * Posts evt and expects exactly one reply of replyEvt's type; visitFoundNode reads that reply
	 * from the returned synchronizer.
	 */
	protected EventSynchronizer synchronize (ModuleEvt evt, ModuleEvt replyEvt) throws Exception {
		EventSynchronizer es = new EventSynchronizer (_core, _mod);
		es.reset ();
		
		es.addEventToPost (evt);
		es.addExpectedReplyEvent (replyEvt);
		es.setNrExpectedReplies (1);
		es.setTimeout (-1);
		es.go (0L, 1 | 0x10);
		
		return es;
	}

    public void findAll(String text){
        // Goes through doFind(boolean, String), which clears _textToFindVector, so the whole text
        // is matched as one string, unlike findAll(CMapComponent, String).
        doFind(FIND_ALL,text);
    }

    public boolean allSpaces(String target){
        // Compares each byte of the default-charset encoding with a space; an empty string gives
        // true because the loop never runs, " a" gives false.
        byte[] bytes = target.getBytes();
        boolean allSpaces = true;
        for(int i=0;i < bytes.length;i++){
	byte aByte = bytes[i];
	if (aByte != new Integer(' ').byteValue()){
            allSpaces = false;
	}
        }
        return allSpaces;
    }

    /**
     * Method Will tokenize input string by space and quotes.
     *  
     * Words will be added to the returned vector only if they are not included in the StopList.
     * 
     * @param text
     * @return Vector of String
     */
    public Vector parseSearchString(String text){
        // With the third argument true, spaces and double quotes come back as tokens, which lets
        // the loop track quoted phrases.
        StringTokenizer st = new StringTokenizer(text," \"",true);
        String val = "";
        boolean tokenAdded = false;
        boolean quoteStarted = false;
        Vector res = new Vector(); 
        while(st.hasMoreTokens()){
           String tok = st.nextToken();
           // Trace for "big cat" dog with the quotes: the opening quote starts val, big, the space
           // and cat are appended, and the closing quote completes the phrase "big cat" with its
           // quotes kept; the next space is skipped and dog is emitted alone.
           if(tok.equals("\"") || quoteStarted){
        		if(tok.equals("\"")){
        			if(quoteStarted){
        				quoteStarted = false;
        				tokenAdded = true;
        			}
        			else{
						quoteStarted =true;
						tokenAdded =false;	    		
        			}
        		}
				val += tok;	    		   	    		
           }
           else if(tok.equals(" ")){
        	   // Outside quotes a space only ends the current word; it is never part of a term.
        	   tokenAdded = false;
           }
           else{
        	   val = tok;
        	   tokenAdded = true;
           }
    
           // A term is emitted only when complete; text after an unclosed quote never reaches res.
           // The stop-word check sees quoted phrases with their quotes.
           if(tokenAdded && !val.equals("") && !quoteStarted){
//          	 	We're checking the StopList
           	if(!StopWords.isStopWord(val)){
            	// Turns '*', '+' and '-' into spaces and trims, so "+cat" becomes "cat"; a term
            	// made only of these characters becomes "", which matches every text in
            	// matchesSearchString.
            	res.add(val.replace('*',' ').replace('+',' ').replace('-',' ').trim());
            }
           	// val is cleared even when a stop word is dropped, so the next term starts empty.
           	val = "";
           }
        }
        return res;
    }

	// Finds all entities in the given component matching any of the words of text
    public void findAll (CMapComponent cmc, String text) {
        _textToFindVector = null;
	    _textToFindVector = parseSearchString(text);
		// failSilently is true, so no message appears when nothing matches.
		doFind(cmc, FIND_ALL, text, true);
	}
	
	/**
	 *  Moves to the next previously found entity, or starts a new search
	 *  using the text of the Find dialog.
	 **/
	public void doFind(boolean findNextOnly) {
		// Cycling needs all three: a term vector, a non-null and a non-empty result list;
		// otherwise a new search runs.
		if (_textToFindVector != null && _foundNodes != null && _foundNodes.size()!=0) {
			// With 3 results and index 2, the next index is (2 + 1) % 3 = 0, back to the first
			// result.
			_visitingFoundNode = (_visitingFoundNode + 1) % _foundNodes.size();
			try {
				visitFoundNode();
			} catch (Exception xcp2) {
				msg("Xcp trying to find ["+_textToFind+"] in "+xcp2);
			}
		}else{
            _textToFindVector = null;
			//If the Find dialog is visible, try to read search input from the dialog
			if (_textToFind==null || (_findDialog!=null && _findDialog.isVisible())) {
				_textToFind = _findDialog.getSearchText().toLowerCase();
				// With an empty search text, no search runs; the dialog is opened for input
				// instead.
				if (_textToFind.equals("")) {
					msg("Text to find is empty");
					if (!_findDialog.isVisible()) {
						msg("Showing Find dialog for the user to enter a text to find");
						_findDialog._findWhat.selectAll ();
						_findDialog._findWhat.requestFocus ();
						_findDialog.setVisible(true);
					}
					return;
				}
			}
			doFind(findNextOnly, _textToFind);
		}
	}
	
	public void doFind (boolean findNextOnly, String text) {
        _textToFindVector = null;
		// Needs _cmapWindow, which is set by the menu handlers and window activation, and searches
		// the component that has focus there, showing a message if nothing matches.
		doFind(_cmapWindow.getCMapComponentInFocus(), findNextOnly, text, false);
	}

	/**
	* Finds the nodes that match the given text in the given component and
	* visits the first one.  If no such nodes are found and failSilently is
	* false, a message is displayed.
	**/
	public void doFind (CMapComponent cmc, boolean findNextOnly, String text, boolean failSilently) {
		_textToFind = text;
		if (_findDialog!=null) {
			// Mirrors the text into the dialog so reopening it or pressing Find Next uses the same
			// text.
			_findDialog.setSearchText (text);
		}
		_cmapComp = cmc;
		
		// With a null component only the text is updated; otherwise _gcmap, _gcmapid and _cmap are
		// set here, and nodeFinder and ensureVisibleInNestedNodes depend on them.
		if (_cmapComp != null) {
			_gcmap = _cmapComp.getGraphicalConceptMapRef ();
			_gcmapid = _gcmap.getId ();
			_cmap = _gcmap.getConceptMapRef ();
			String mapName = _cmap.getResourceInfoRef ().getResourceName ();
			
			msg ("Trying to find "+  " \"" + _textToFind + "\"  in " + mapName);
			
			try {
				// Reset so visitFoundNode shows the first result, which is the first match after
				// the current selection.
				_visitingFoundNode = 0;
				
				_foundNodes = nodeFinder (findNextOnly);
				
				if (_foundNodes.size() > 0) {
					msg ("Graphical entities with that text found!!!");
					
					msg ("Now posting event to center viewport on first one");
					visitFoundNode();
					
				}else if (!failSilently) {
					couldNotFind (_cmapWindow.getDialogParentFrame (), _textToFind, mapName);
				}
			} catch (Exception xcp2) {
				msg ("Xcp trying to find ["+_textToFind+"] in "+mapName);
				xcp2.printStackTrace ();
				
				couldNotFind (_cmapWindow.getDialogParentFrame (), _textToFind, mapName);
			}
		}
	}

	/** 
	 * If ge is a graphical node that is contained in collapsed big nodes,
	 * it expands those big nodes.
	 **/
	private void ensureVisibleInNestedNodes (GraphicalEntity ge) {
		// Only graphical nodes can sit inside big nodes, so other entities and null return at
		// once.
		if ( (ge == null) || !(ge instanceof GraphicalNode) ) return;
		
		GraphicalNode gn = (GraphicalNode) ge;
		
		// collapsedAncestors list contains the nodes we need to expand
		// in order to show gn
		Vector collapsedAncestors = new Vector ();
		
		GraphicalNode gParent;
		// Inserting at index 0 orders ancestors from outermost down; for gn inside B inside A,
		// both collapsed, the walk finds B then A and the list is [A, B].
		Node currNode = gn.getNodeRef ().getParentBigNodeRef ();
		while (currNode != null) {
			try {
				gParent = (GraphicalNode) currNode.getGraphicalRepRef (_gcmapid);
				if ( (gParent != null) && (!gParent.isExpanded ()) ) {
					collapsedAncestors.add (0, gParent);
				}
			} catch (Exception e) { }
			currNode = currNode.getParentBigNodeRef ();
		}
		
		CMapExpandShrinkBigNode ese;
		
		// now we expand collapsedAncestors (they are in proper order)
		for (int i=0; i < collapsedAncestors.size (); i++) {
			GraphicalNode collapsedBn = (GraphicalNode) collapsedAncestors.elementAt (i);
			// One expand event per collapsed ancestor, posted without waiting for a reply; a
			// failed post is printed and the remaining ones are still posted.
			ese = new CMapExpandShrinkBigNode (_mod);
			ese._bExpand = true;
			ese._ge = collapsedBn;
			ese._cmapComp = _cmapComp;
			try {
				_core.postModuleEvt (ese);
			} catch (Exception xcp) {
				xcp.printStackTrace ();
			}
		}
	}
	
	/**
	 * Centers the view on the current found entity and selects it (or all
	 * found entities when searching for several words).
	 **/
	private void visitFoundNode () throws Exception {
		if (_foundNodes == null || _foundNodes.isEmpty())
			return;
		
		if (_visitingFoundNode < 0 || _visitingFoundNode >= _foundNodes.size()) {
			_visitingFoundNode = 0;
		}
		
		GraphicalEntity ge = (GraphicalEntity) _foundNodes.elementAt(_visitingFoundNode);
		System.out.println ("visiting node "+_visitingFoundNode);
		ensureVisibleInNestedNodes (ge);
		
		// When the drawing context gives no bounds for a node, its stored position and size are
		// used; an entity with no bounds is selected without centering.
		Rectangle r = ge.getBounds(_cmapComp.getDrawingContext());
		if (r == null && ge instanceof GraphicalNode) {
			GraphicalNode gn = (GraphicalNode) ge;
			r = new Rectangle (gn.getX(), gn.getY(), gn.getWidth(), gn.getHeight());
		}
		if (r != null) {
			// For bounds at (100, 40) sized 60 by 20, the center is (130, 50).
			int x = (int) r.getCenterX ();
			int y = (int) r.getCenterY ();
			CMapCenterViewPortEvt cvpe = new CMapCenterViewPortEvt (_mod, _cmapComp, x, y);
			// Waits for a CMapCenteredViewPortEvt reply before the selection events are posted.
			EventSynchronizer evtSync = synchronize (cvpe, new CMapCenteredViewPortEvt ());
			CMapCenteredViewPortEvt centeredEvt = (CMapCenteredViewPortEvt) evtSync.getReplyEvent ();
			msg ("Centering event posted, and reply received");
		}
		msg ("Now posting event to select entity");
		
		// Deselecting first leaves only the found entity, or the whole result set, selected.
		CMapDeselectAllEntitiesEvt devt = new CMapDeselectAllEntitiesEvt (_mod);
		devt._cmapComp = _cmapComp;
		_core.postModuleEvt (devt);
		
		// With a term vector, every result is selected and ge is passed as the current one;
		// otherwise ge alone is selected.
		if (_textToFindVector!=null) {
			CMapSelectVectorOfEntitiesEvt sevt = new CMapSelectVectorOfEntitiesEvt (_mod);
			sevt._cmapComp = _cmapComp;
			sevt._ge = ge;
			sevt._vEntities = _foundNodes;
			_core.postModuleEvt (sevt);
		}else {
			CMapSelectEntityEvt sevt = new CMapSelectEntityEvt (_mod);
			sevt._cmapComp = _cmapComp;
			sevt._ge = ge;
			_core.postModuleEvt (sevt);
		}
		msg ("Select event posted");
	}
	
	/**
	 * Collects labels, non-blank display and hidden comments, and each resource link's cached
	 * name, description and URL, returning true at the first matching text. An exception while
	 * reading resources is ignored, and the texts gathered before it are still checked.
	 */
	private boolean entityMatches (Entity e, String targetText, Vector textVector) {
		if (e == null) return false;
		
		// texts contains not only the text associated with the entity, but also
		// the text belonging to the entity's resources
		Vector texts = new Vector();
		
		if (e instanceof Concept) {
			String label = ((Concept) e).getLabel();
			if (label != null) texts.add(label);
		} else if (e instanceof LinkingPhrase) {
			String label = ((LinkingPhrase) e).getLabel();
			if (label != null) texts.add(label);
		}

		if (e instanceof Node) {
			Node n = (Node) e;
			
			String cDisp = (String) n.get("COMMENT_DISPLAY");
			if (cDisp != null && !cDisp.trim().isEmpty())
				texts.add(cDisp);
			
			String cNotDisp = (String) n.get("COMMENT_NOT_DISPLAY");
			if (cNotDisp != null && !cNotDisp.trim().isEmpty())
				texts.add(cNotDisp);
			
			try {
				Enumeration rgen = n.getResourceGroupRefs();
				
				if (rgen != null) {
					while (rgen.hasMoreElements()) {
						ResourceGroup rg = (ResourceGroup) rgen.nextElement();
						
						Enumeration rlen = rg.getResourceLinkRefs();
						if (rlen != null) {
							while (rlen.hasMoreElements()) {
								ResourceLink rl = (ResourceLink) rlen.nextElement();
								if(rl.getCachedResourceName() != null){
                            		texts.add (rl.getCachedResourceName());
                            	}
								if(rl.getResourceDescription() != null){
                            		texts.add (rl.getResourceDescription());
                            	}
								if(rl.getURLString() != null){
                            		texts.add (rl.getURLString());
                            	}
							}
						}
					}
				}
				
			} catch (Exception xcp) {
			}
		}
		
		for (int i=0; i < texts.size(); i++) {
			String str = (String) texts.elementAt(i);
			if (matchesSearchString(str,targetText,textVector))
				return true;
		}
		return false;
	}

	/**
	 * Case-insensitive: substring test first, then GeneralUtils.fuzzyStringContains on the
	 * original-case strings. In whole-string mode a null or empty target never matches; in term
	 * mode any single matching term is enough.
	 */
	private boolean matchesSearchString(String content, String targetText, Vector textVector) {
		if (content == null) return false;
		
		String lowerContent = content.toLowerCase();
		
		if (textVector == null) {
			if (targetText == null || targetText.isEmpty()) {
				return false;
			}
			String lowerTarget = targetText.toLowerCase();
			if (lowerContent.indexOf(lowerTarget) >= 0) {
				return true;
			}
			// Also try a fuzzy match of the search string
			if (GeneralUtils.fuzzyStringContains(content, targetText)) {
				return true;
			}
		} else {
			// If there are several words in the phrase, search for each of the
			// words in the string.
			for (int j=0; j < textVector.size(); j++) {
				String term = (String) textVector.elementAt(j);
				// Stripping quotes turns a phrase into one contiguous substring: the term "big
				// cat" in quotes matches the content "Big Cats". A lone quote of length 1 is left
				// unchanged.
				if (term.startsWith("\"") && term.endsWith("\"") && term.length()>=2) {
					term = term.substring(1, term.length()-1);
				}
				String lowerTerm = term.toLowerCase();
				
				if (lowerContent.indexOf(lowerTerm) >= 0) {
					return true;
				}
				if (GeneralUtils.fuzzyStringContains(content, term)) {
						return true;
				}
			}
		}
		return false;
	}
	
	/**
	* Finds and returns the graphical entities representing concepts or
	* linking phrases that match _textToFind.
	* Searching starts after the entity currently selected.
	**/
	protected Vector nodeFinder (boolean onlyFindNext) {
		Vector output = new Vector ();
		GraphicalEntity ge;
		try {
			Enumeration concepts = _cmap.getConceptRefs ();
			Enumeration lphrases = _cmap.getLinkingPhraseRefs ();
			// The summed counts only presize the vector; it grows if more elements arrive.
			Vector v = new Vector (_cmap.getNumConcepts () + _cmap.getNumLinkingPhrases () + 13);
			while (concepts.hasMoreElements ()) {
				ge = ((Concept) concepts.nextElement ()).getGraphicalRepRef (_gcmapid);
				if (ge != null) {
					v.addElement (ge);
				}
			}
			while (lphrases.hasMoreElements ()) {
				ge = ((LinkingPhrase) lphrases.nextElement ()).getGraphicalRepRef (_gcmapid);
				if (ge != null) {
					v.addElement (ge);
				}
			}
			Vector vsorted = GeneralUtils.sortNodesByCoords(
									v, true, 1, _cmapComp.getDrawingContext());
			
			GraphicalEntity selge = null;
			int nn;
			
			// Only the first selected concept or linking phrase sets the start point; other
			// selected entities are ignored.
			Enumeration selection = _cmapComp.getSelectedGraphicalEntitys();
			while (selection.hasMoreElements()) {
				Entity e = ((GraphicalEntity) selection.nextElement()).getEntityRef();
				if (e instanceof Concept || e instanceof LinkingPhrase) {
					selge = e.getGraphicalRepRef(_gcmapid);
					break;
				}
			}
			nn = vsorted.size();
			
			// If there is a selected node, try to start sorted list at the node
			// containing selge. If not found, then list will begin at 0th element.
			if (selge != null) {
				int i;
				for (i=0; i < nn; i++) {
					// Compared by identity. For sorted [A, B, C, D] with B selected (i = 1), the
					// rotated list is [C, D, A, B], so the selected entity is checked last.
					if (vsorted.elementAt(i) == selge) {
						break;
					}
				}
				if (i < nn) {
					// v is cleared and refilled with the rotated order; nn still holds the size
					// because rotation keeps every element.
					v.removeAllElements ();
					for (int j=i+1; j<nn; j++)
						v.addElement(vsorted.elementAt(j));
					for (int j=0; j<=i; j++)
						v.addElement(vsorted.elementAt(j));
					vsorted = v;
				}
			}
			
			for (int i=0; i < nn; i++) {
				GraphicalEntity gnode = (GraphicalEntity) vsorted.elementAt (i);
				Entity e = gnode.getEntityRef ();
				if (entityMatches (e, _textToFind, _textToFindVector)) {
					output.addElement(e.getGraphicalRepRef(_gcmapid));
					// In find-next mode the first match is returned at once as a one-element
					// vector.
					if (onlyFindNext)
						return output;
				}
			}
		} catch (Exception xcp) {
			// On an exception the matches gathered so far are returned, possibly none, which
			// callers treat as not found.
			msg ("XCP trying to find node:");
			xcp.printStackTrace ();
		}
		return output;
	}
	
	private void couldNotFind (JFrame pframe, String text, String mapName) {
		// Shows an information dialog owned by pframe that names the search text and the map.
		JOptionPane.showMessageDialog(pframe, 
			intl("Could_not_find") + "  \"" + text + "\"  " + intl("in") + "  [" + mapName +"]", 
			intl("Find_Tool_Message"), 
			JOptionPane.INFORMATION_MESSAGE);
	}
	
	protected static void msg (String msg) {
		// All module logging goes to standard output with this prefix.
		System.out.println ("FindToolMod: " + msg);
	}
}
