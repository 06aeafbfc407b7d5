package nlk.util;

import core.base.Core;
import core.util.I18N;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.Base;
import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.ExtPoint;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.GraphicalResourceGroup;
import nlk.base.GraphicalResourceLink;
import nlk.base.LinkingPhrase;
import nlk.base.MIMEType;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.ResourceGroup;
import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;
import nlk.base.ResourceReference;
import nlk.base.StyleSheet;
import nlk.event.resourceViewerFactory.ShowResourceInWnd_Res_ResInfoEvt;
import nlk.exception.CloneXcp;
import nlk.exception.DuplicateElementXcp;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.InvalidParameterXcp;
import nlk.exception.ItemNotFoundXcp;
import nlk.exception.VersionMismatchXcp;

/**Provides methods to help adding concept maps, concepts, linking
 * phrases etc to later add to the folder browser of the content browser
 */
public class CMapCreationHelper {

    public static GraphicalConceptMap createCmap()
    {
	// The -1 sizes fall back to 500 by 500, and the null style sheet gives a copy of the default
	// sheet.
	return createCmap(null, null, null, null, -1, -1, null,  null, null, null, null);
    }

    public static GraphicalConceptMap createCmap(ResourceInfo ri, 
						 ObjectId gid,
						 String header,
						 String footer,
						 int width,
						 int height,
						 StyleSheet ss,
						 StyleSheet lcss,
						 StyleSheet defaultss,
						 Hashtable htExtraInfo,
						 Hashtable htExtraGInfo)
    {
	// With no ResourceInfo, a fresh id is made and the concept map takes that same resource id.
	if (ri == null) {
		ri = new ResourceInfo(new ObjectId());
	}
	ConceptMap cm = new ConceptMap(ri.getResourceId());
	if (gid == null) {
		gid = new ObjectId("ge:" + ri.getResourceId().toString());
	}
	GraphicalConceptMap gcm = new GraphicalConceptMap(cm);

	gcm.setIdToNewId(gid);

	cm.setResourceInfoRef(ri);

	// Negative width means unset and becomes 500. Zero is passed on unchanged; the same holds for
	// height below.
	if (width < 0) {
		width = 500;
	}
	try {
		gcm.setCanvasWidth(width);
	} catch (InvalidParameterXcp xcp ) {    // Should be OK 
	}

	if (height < 0) {
		height = 500;
	}
	try {
		gcm.setCanvasHeight(height);
	} catch (InvalidParameterXcp xcp ) {    // Should be OK 
	}

	// Without ss the map gets its own copy of the default sheet, so style edits don't reach other
	// maps through shared entries.
	if (ss != null) {
		gcm.setStyleSheet(ss);
	} else {			// set the style sheet to be a brand new default one.
		setDefaultMapStyleSheet(gcm);
	}

	if (lcss != null) {
		gcm.setLastestChangesStyleSheet(lcss);
	}
	if (defaultss != null) {
		gcm.setDefaultNamedStyleSheet(defaultss);
	}

	if (header != null) {
		cm.setHeaderText(header);
	}
	if (footer != null) {
		cm.setFooterText(footer);
	}

	if (htExtraInfo != null) {
	    addExtraHTInfo(cm, htExtraInfo, true);
	}
	if (htExtraGInfo != null) {
	    addExtraHTInfo(gcm, htExtraGInfo, true);
	}

	// The hashtables of all three objects are refreshed before any of them rebuilds its
	// transients.
	ri.updateHashtable();
	cm.updateHashtable();
	gcm.updateHashtable();

	try {
		ri.updateTransients();
		cm.updateTransients();
		gcm.updateTransients();
	} catch (IncompatibleVersionXcp  | EssentialFieldMissingXcp  | VersionMismatchXcp  xcp) {
		// Should not get exception since it was done manually above.  Ignore.
	}

	return gcm;
    }

    /*
     *	Default Names for New Maps
     */
    protected static int mapNum = 1;
    protected static String _DefaultNewMapPrefix = "Untitled";
    protected static String _DefaultNewMapDescription = " ";
    protected static String _DefaultNewMapOwner = "Owner";
    protected static String _DefaultNewMapCreator = "Creator";

    protected static I18N _cmeI18n = null;


    static {
        // Each string is loaded in its own try, so a missing key falls back only for that value.
        // Note the description fallback here is "", not the " " set in its declaration.
        try {
                _cmeI18n = new I18N("nlk.cmap.encodings.CMapEditMod");
                _DefaultNewMapPrefix = _cmeI18n.getString("Default_New_Map_Prefix");
        } catch (Exception xcp) {
                System.out.println("Unable to find the CMapEditMod Encodings file, using Default values.");
                _DefaultNewMapPrefix = "Untitled";
        }

	try {
		_cmeI18n = new I18N("nlk.cmap.encodings.CMapEditMod");
		_DefaultNewMapDescription = _cmeI18n.getString("Default_New_Map_Description");
	} catch (Exception xcp) {
		System.out.println("Unable to find the CMapEditMod Encodings file, using Default values.");
		_DefaultNewMapDescription = "";
	}
	try {
		_cmeI18n = new I18N("nlk.cmap.encodings.CMapEditMod");
		_DefaultNewMapOwner = _cmeI18n.getString("Default_New_Map_Owner");
	} catch (Exception xcp) {
		System.out.println("Unable to find the CMapEditMod Encodings file, using Default values.");
		_DefaultNewMapOwner = "Owner";
	}
	try {
		_cmeI18n = new I18N("nlk.cmap.encodings.CMapEditMod");
		_DefaultNewMapCreator = _cmeI18n.getString("Default_New_Map_Creator");
	} catch (Exception xcp) {
		System.out.println("Unable to find the CMapEditMod Encodings file, using Default values.");
		_DefaultNewMapCreator = "Creator";
	}
    }

    /**The MIME content type of a CMap resource*/
    public static final MIMEType CmapMIMEType = new MIMEType("x-cmap", "x-storable");

    /**The default resource group MIME type*/
    protected static final MIMEType _defaultRGMT = new MIMEType("text",  "html");

    /**The default concept map style sheet*/
    protected static StyleSheet defaultStyleSheet = new StyleSheet();

    /**Creates a new untitled concept map and then launches the map in
     * the content browser
     */
    public static void createAndShowNewCMap(Core core, ObjectId svrId, ObjectId prjId)
    {
	// No module is given as the event source.
	createAndShowNewCMap(null, core, svrId, prjId, null);
    }
    public static void createAndShowNewCMap(core.base.Module mod, Core core, ObjectId svrId, ObjectId prjId) 
    {
	createAndShowNewCMap(mod, core, svrId, prjId, null);
    }

    /**Creates a new untitled concept map and then launches the map in
     * the content browser
     */
    public static void createAndShowNewCMap(core.base.Module mod, Core core, ObjectId svrId, ObjectId prjId, ObjectId resId) 
    {
	// A given resId becomes the map's id; otherwise ConceptMap picks its own.
	ConceptMap cmNew = null;

	/* Create a new CMap */

	if (resId != null) {
	    cmNew = new ConceptMap(resId);
	} else {
	    cmNew = new ConceptMap();
	}

	GraphicalConceptMap gcmNew = new GraphicalConceptMap(cmNew);
	
	/* Clone and save the default style-sheet for the model */

	StyleSheet ssNew = new StyleSheet();
	// Same entry-by-entry copy as setDefaultMapStyleSheet. Values and parent stay shared with
	// defaultStyleSheet.
	for (Enumeration enCMKeys = defaultStyleSheet.getAllKeys(); enCMKeys.hasMoreElements(); )
	{
		final String key = (String)enCMKeys.nextElement();
		final Object value = defaultStyleSheet.get(key);
		if (value != null) {
			ssNew.put(key, value);
		}
	}

	if (defaultStyleSheet.getParent() != null)
		ssNew.setParent(defaultStyleSheet.getParent());

	gcmNew.setStyleSheet(ssNew);

	/* set the width and the height */

	try {
		gcmNew.setCanvasWidth(500);
		gcmNew.setCanvasHeight(500);
	} catch (Exception xcp) {
		System.out.println("stack trace in CMapEditMod::handleFBMenuItemChosenEvents");
		xcp.printStackTrace();
	}

	/* Create new name like "Untitled N" */

	ResourceInfo riNew = new ResourceInfo(cmNew, _DefaultNewMapPrefix + " " + mapNum, _DefaultNewMapDescription, _DefaultNewMapOwner, _DefaultNewMapCreator, new MIMEType("x-cmap", "x-storable"));
	// SAVED_ONCE 0 marks the map as never saved to a server.
	riNew.putTrans("SAVED_ONCE", 0);  // assume it was not previously saved to server

	/* If a serverid & a folder id are passed in then set that */
	try {											
		// Any exception here is swallowed. If caching the server id throws, the project id is not
		// cached.
		if (svrId != null) {										
			riNew.cacheServerId(svrId);									
		}												
		if (prjId != null) {
			riNew.cacheProjectId(prjId);
		}
	} catch (Exception e) {}

	/* Set the new map creator/owner/author info based on current user/settings */

	CMapSettings cmapSettings = (CMapSettings)core.getAppSettings();
	// With no settings or no user info, the creator and owner stay at the localized defaults and
	// no author is set.
	if (cmapSettings != null) {
		UserInfo _userInfo = UserInfo.getUserInfo(cmapSettings);
		if (_userInfo != null ) {	
			riNew.setResourceCreatorInfo(_userInfo.getName(), _userInfo.getEmail(), _userInfo.getOrganization());
			riNew.setResourceOwnerInfo(_userInfo.getName(), _userInfo.getEmail(), _userInfo.getOrganization());
			riNew.setResourceAuthorInfo(_userInfo.getName(), _userInfo.getEmail(), _userInfo.getOrganization());
		}
	}
	// The counter moves on only after the name is built and the user info is applied, whether or
	// not the event is later posted.
	mapNum++;
	cmNew.setResourceInfoRef(riNew);

	/* Open a new resource viewer for this map */

	ShowResourceInWnd_Res_ResInfoEvt srwe = new ShowResourceInWnd_Res_ResInfoEvt(mod);
	srwe.resource = cmNew;
	srwe.resInfo = riNew;
	// The viewer is asked to show the map in the folder browser.
	srwe.viewHints = "FolderBrowser";
	try {
		core.postModuleEvt(srwe);
	} catch (Exception xcp) {
		System.out.println("stack trace in CMapEditMod::handleFBMenuItemChosenEvents");
		xcp.printStackTrace();
	}
    }

    /**Sets CmapInfo when a cmap is created*/
    public static void setCmapInfo(GraphicalConceptMap gcm, String name, String description,	String owner, String creator, String author, String email, String organization, ObjectId resourceId, ObjectId serverId, ObjectId folderId)
    {
	// Email and organization are applied only together with a non-null author. Every other null
	// argument leaves its field unchanged.
	ResourceInfo ri = gcm.getConceptMapRef().getResourceInfoRef();
	if (name != null) ri.setResourceName(name);
	if (description != null) ri.setResourceDescription(description);
	if (owner != null) ri.setResourceOwner(owner);
	if (creator != null) ri.setResourceCreator(creator);
	if (author != null) ri.setResourceAuthorInfo(author, email, organization);
	if (resourceId != null) ri.setNewResourceId(resourceId);
	if (serverId != null) ri.cacheServerId(serverId);
	if (folderId != null) ri.cacheProjectId(folderId);
	return;
    }


    /**Sets CmapStyleSheet
     */
    public static void setCmapStyleSheet(GraphicalConceptMap gcm, StyleSheet ss)
    {
	gcm.setStyleSheet(ss);
	return;
    }

    /**Initializes the default style sheet*/
    protected static void initialize()
    {
	defaultStyleSheet.setName("Default");
	GraphicalConcept.addDefaultStyles(defaultStyleSheet);
	GraphicalConceptMap.addDefaultStyles(defaultStyleSheet);
	GraphicalConnection.addDefaultStyles(defaultStyleSheet);
	GraphicalLinkingPhrase.addDefaultStyles(defaultStyleSheet);
	GraphicalResourceGroup.addDefaultStyles(defaultStyleSheet);
	GraphicalResourceLink.addDefaultStyles(defaultStyleSheet);
    }

    /*
     * Sets the Default Style Sheet for new maps.
     * A null style sheet is ignored.  A copy of the default style-sheet can be
     * retrieved by calling getDefaultStyleSheet.
     */
    public static void setDefaultStyleSheet( StyleSheet ss)
    {
	if (ss != null) {
		// Only the reference is stored, so later changes the caller makes to ss show up in maps
		// created afterwards. A null argument keeps the current sheet.
		defaultStyleSheet = ss;
	}
    }

    /**
     * This field must stay declared after defaultStyleSheet. Static initializers run in textual
     * order, so defaultStyleSheet already exists when the constructor calls initialize() and fills
     * it with the default styles of each graphical type.
     */
    protected static initCMapCreationHelper myInitHelper = new initCMapCreationHelper();
    protected static class initCMapCreationHelper{
	public initCMapCreationHelper()
	{
		CMapCreationHelper.initialize();
	}
    }

    /**Returns a clone of the default style sheet*/
    public static StyleSheet getDefaultStyleSheet()
    {
	// Returns null if the copy fails, so callers must handle a missing sheet.
	try {
		return (StyleSheet)(defaultStyleSheet.copyForGUICutCopyPaste(null) );
	} catch (CloneXcp e) {
		e.printStackTrace();
		return null;
	}
    }


    /**Returns the value associated with the key in the default style
     * sheet which contains default styles for the different graphical
     * components. The method is provided to get the default style from
     * outside
     */
    public static Object defaultStyleSheetGet(String key)
    {
	// Reads the shared default sheet directly, unlike getDefaultStyleSheet, which returns a copy.
	return defaultStyleSheet.get(key);
    }


    /**Add a concept graphically and logically to the map*/
    public static GraphicalConcept addConcept(GraphicalConceptMap gcm, String label)
    {
	// The -1 values leave position and size unset, and false leaves the concept unlocked and
	// collapsed.
	return addConcept(gcm, null, null, label, null, null, null, null, null, false, null, null, null, null, null, -1, -1, -1, -1, null, false, null, null);
    }

    /**Add a concept graphically and logically to the map*/
    public static GraphicalConcept addConcept(GraphicalConceptMap gcm,
					      ObjectId id,
					      ObjectId gid,
					      String label,
					      String matchableSymbol,
					      String tooltip,
					      String extraInfo,
					      ResourceLink shortcut,
					      String uri,
					      boolean editLocked,
					      Integer groupType,
					      Integer groupOrder,
					      Boolean groupConnected,
					      Vector vLocalStyles,
					      StyleSheet ss,
					      int x,
					      int y,
					      int width,
					      int height,
					      GraphicalNode parent,
					      boolean bExpanded,
					      Hashtable htExtraInfo,
					      Hashtable htExtraGInfo)
    {
	if (id == null) {
		id = new ObjectId();
		// "????" is used only when the id was generated here. If the caller supplies an id without
		// a label, the label becomes the id's string.
		if (label == null) {
			label = "????";
		}
	}
	Concept c = new Concept(id);
	if (label != null) {
		c.setLabel(label);
	} else {
		c.setLabel(id.toString());
	}

	c.setNodeLocked(editLocked);
	if (groupType != null) {
		c.setGroupType(groupType.intValue());
	}
	if (groupOrder != null) {
		c.setGroupOrder(groupOrder.intValue());
	}
	if (groupConnected != null) {
		c.setGroupConnected(groupConnected.booleanValue());
	}

	// The graphical id is "ge:" followed by the logical id's string. The same rule is used for
	// maps, linking phrases, connections, groups and links.
	if (gid == null) {
		gid = new ObjectId("ge:" + id.toString());
	}
	GraphicalConcept gc = new GraphicalConcept(gid);
	gc.setConceptRef(c);

	addNode(gcm, gc);
	updateNodeInfo(gc, matchableSymbol, tooltip, extraInfo, shortcut, uri, vLocalStyles, ss, x, y, width, height, parent, bExpanded, htExtraInfo, htExtraGInfo);
	return gc;
    }


    /**Add a linking phrase graphically and logically to the map*/
    public static GraphicalLinkingPhrase addLinkingPhrase(GraphicalConceptMap gcm, String label)
    {
	// Same defaults as the short addConcept.
	return addLinkingPhrase(gcm, null, null, label, null, null, null, null, null, false, null, null, null, null, null, -1, -1, -1, -1, null, false, null, null);
    }

    /**Add a linking phrase graphically and logically to the map*/
    public static GraphicalLinkingPhrase addLinkingPhrase(GraphicalConceptMap gcm,
							  ObjectId id,
							  ObjectId gid,
							  String label,
							  String matchableSymbol,
							  String tooltip,
							  String extraInfo,
							  ResourceLink shortcut,
							  String uri,
							  boolean editLocked,
							  Integer groupType,
							  Integer groupOrder,
							  Boolean groupConnected,
							  Vector vLocalStyles,
							  StyleSheet ss,
							  int x,
							  int y,
							  int width,
							  int height,
							  GraphicalNode parent,
							  boolean bExpanded,
							  Hashtable htExtraInfo,
							  Hashtable htExtraGInfo)
    {
	if (id == null) {
		id = new ObjectId();
		if (label == null) {
			label = "????";
		}
	}
	LinkingPhrase lp = new LinkingPhrase(id);
	if (label != null) {
		lp.setLabel(label);
	} else {
		lp.setLabel(id.toString());
	}

	// Unlike concepts, linking phrases take no group type, order or connected flag.
	lp.setNodeLocked(editLocked);

	if (gid == null) {
		gid = new ObjectId("ge:" + id.toString());
	}
	GraphicalLinkingPhrase gl = new GraphicalLinkingPhrase(gid);
	gl.setLinkingPhraseRef(lp);

	addNode(gcm, gl);
	updateNodeInfo(gl, matchableSymbol, tooltip, extraInfo, shortcut, uri, vLocalStyles, ss, x, y, width, height, parent, bExpanded, htExtraInfo, htExtraGInfo);
	return gl;
    }

    /**Adds the graphical node to the given graphical concept map and logical concept map*/
    public static void addNode(GraphicalConceptMap gcm, GraphicalNode gn)
    {
	Node n = gn.getNodeRef();
	// A node without a node ref is reported and left out of the map with no exception. Only
	// concepts and linking phrases are registered; other node types pass through silently.
	if (n == null) {
		System.out.println("Error adding Node to map gn.getNodeRef() = null");
		return;
	}

	try {
	    if (gn instanceof GraphicalConcept) {
		((Concept)n).addGraphicalRepRef(gcm, gn);	    
		gcm.getConceptMapRef().addConceptRef((Concept)n); 
	    } else if (gn instanceof GraphicalLinkingPhrase)  {
		((LinkingPhrase)n).addGraphicalRepRef(gcm, gn);
		gcm.getConceptMapRef().addLinkingPhraseRef((LinkingPhrase)n); 
	    }
	} catch (DuplicateElementXcp xcp) {
	    // Should be OK 
	    xcp.printStackTrace();
	}
    }

    /**Adds a parent node to the given child*/
    public static void setNodeParent(GraphicalNode node, GraphicalNode parent)
    {
	try {
	    parent.getNodeRef().addNodeToBigNode(node.getNodeRef());
	} catch (DuplicateElementXcp xcp) {    // Should be OK 
	}
    }

    /**Sets the status of the node expanded or collapsed*/
    public static void setNodeExpandedStatus(GraphicalNode node, boolean bExpanded)
    {
	node.setExpandedStatus(bExpanded);
    }
 
    
    /** Updates the node information given the node*/
    protected static void updateNodeInfo(GraphicalNode gn,
				      String matchableSymbol,
				      String tooltip,
				      String extraInfo,
				      ResourceLink shortcut,
				      String uri,
				      Vector vLocalStyles,
				      StyleSheet ss, 
				      int x,
				      int y,
				      int width,
				      int height,
				      GraphicalNode parent,
				      boolean bExpanded,
				      Hashtable htExtraInfo,
				      Hashtable htExtraGInfo)
    {
	Node n = gn.getNodeRef();

	if (matchableSymbol != null) {
		n.setMatchableSymbol(matchableSymbol);
	}

	if (tooltip != null) {
		n.put("COMMENT_DISPLAY", tooltip);
	}
	
	if (extraInfo != null) {
		n.put("COMMENT_NOT_DISPLAY", extraInfo);
	}
	
	if (shortcut != null) {
		try {
			n.setShortCut(shortcut);
		} catch (InvalidParameterXcp xcp) {
			// Should be OK 
		}
	}

	if (uri != null) {
		n.setURI(uri);
	}

	if (ss != null) {
		gn.setStyleSheet(ss);
	}

	if (vLocalStyles != null) {
		gn.setLocalStyles(vLocalStyles);
	}

	// Negative coordinates mean "leave unset". Zero is a valid position and is applied.
	if (x >= 0) {
		try {
			gn.setX(x);
		} catch (InvalidParameterXcp xcp) {
			// Should be OK 
		}
	}
	if (y >= 0) {
		try {
			gn.setY(y);
		} catch (InvalidParameterXcp xcp) {
			// Should be OK 
		}
	}
	// Size is stored in the node's style sheet, created here if absent. Any node that is not a
	// concept uses the linking-phrase key.
	if (width >= 0) {
		StyleSheet nss = gn.getStyleSheet();
		if (nss == null) {
			nss = new StyleSheet();
			gn.setStyleSheet(nss);
		}
		String key = gn	instanceof GraphicalConcept ? "nlk.base.graphicalconcept.width" : "nlk.base.graphicallinkingphrase.width";
		nss.put(key, Integer.valueOf(width));
	}
	if (height >= 0) {
		StyleSheet nss = gn.getStyleSheet();
		if (nss == null) {
			nss = new StyleSheet();
			gn.setStyleSheet(nss);
		}
		String key = gn	instanceof GraphicalConcept ? "nlk.base.graphicalconcept.height" : "nlk.base.graphicallinkingphrase.height";
		nss.put(key, Integer.valueOf(height));
	}

	if (parent != null) {
		setNodeParent(gn, parent);
	}

	// Always applied, so a node created through the short overloads starts with bExpanded false.
	setNodeExpandedStatus(gn, bExpanded);

	if (htExtraInfo != null) {
	    addExtraHTInfo(n, htExtraInfo, true);
	}
	if (htExtraGInfo != null) {
	    addExtraHTInfo(gn, htExtraGInfo, true);
	}
    }


    /*
     * Copies the entries of the Hashtable to the destination Base object,
     * optionally skipping keys that are already set there.
     */
    protected static void addExtraHTInfo(Base obj, Hashtable htExtraInfo, boolean skipExistingKeys)
    {
      	String key = null;
	Object value = null;

        for (Enumeration e = htExtraInfo.keys(); e.hasMoreElements();) {
	    key = (String)e.nextElement();
	    value = htExtraInfo.get(key);

	    // Every caller in this class passes true, so values already on the object win over the
	    // supplied table. Keys must be Strings because of the cast above.
	    if ((skipExistingKeys) && (obj.get(key) != null))	// if the key is already defined then don't copy it.
		continue;

	    obj.put( key, value);
	}
	return;
    }

    /**Adds a connection between two nodes*/
    public static GraphicalConnection addConnection(GraphicalConceptMap gcm,
						    ObjectId firstNodeId,
						    ObjectId secondNodeId,
						    boolean bBidirectional)
    {
	GraphicalNode firstNode = null;
	GraphicalNode secondNode = null;
	Enumeration en;
	Node node = null;
	en = gcm.getConceptMapRef().getConceptRefs();
	// Concepts are searched before linking phrases, and each loop stops once both ends are found.
	// Because of the else-if, equal first and second ids fill only firstNode, so the final call
	// returns null. A node with no graphical representation in this map also returns null.
	while (en.hasMoreElements() && (firstNode == null || secondNode == null))
	{
		node = (Node)en.nextElement();
		try {
			if (node.getId().equals(firstNodeId)) {
				firstNode = (GraphicalNode)node.getGraphicalRepRef(gcm.getGraphicalContainerId());
			} else if (node.getId().equals(secondNodeId)) {
				secondNode = (GraphicalNode)node.getGraphicalRepRef(gcm.getGraphicalContainerId());
			}
		} catch (ItemNotFoundXcp e) {
		    return null;
		}
	}
	en = gcm.getConceptMapRef().getLinkingPhraseRefs();
	while (en.hasMoreElements() && (firstNode == null || secondNode == null))
	{
		node = (Node)en.nextElement();
		try {
			if (node.getId().equals(firstNodeId)) {
				firstNode = (GraphicalNode)node.getGraphicalRepRef(gcm.getGraphicalContainerId());
			} else if (node.getId().equals(secondNodeId)) {
				secondNode = (GraphicalNode)node.getGraphicalRepRef(gcm.getGraphicalContainerId());
			}
		} catch (ItemNotFoundXcp e) {
		    return null;
		}
	}
	return addConnection(firstNode, secondNode, bBidirectional);
    }

    /**Adds a connection between two nodes*/
    public static GraphicalConnection addConnection(GraphicalNode firstNode, GraphicalNode secondNode, boolean bBidirectional)
    {
	// Uses generated ids, connection point 0 on both ends, no style sheet and no control points.
	return addConnection(null, null, firstNode, 0, secondNode, 0, null, bBidirectional, null, null, null);
    }

    /**Adds a connection between two nodes*/
    public static GraphicalConnection addConnection(ObjectId id,
						    ObjectId gid,
						    GraphicalNode firstNode,
						    int firstConnPt,
						    GraphicalNode secondNode,
						    int secondConnPt,
						    StyleSheet ss,
						    boolean bBidirectional,
						    Vector vCtrlPts,
						    Hashtable htExtraInfo,
						    Hashtable htExtraGInfo)
    {
	// Returns null when either end is missing, lacks a node ref, is the same logical node as the
	// other end, or belongs to a different graphical container.
	if (firstNode != null && secondNode != null && firstNode.getNodeRef() != null && secondNode.getNodeRef() != null &&
	    !firstNode.getNodeRef().getId().equals(secondNode.getNodeRef().getId())) {
		if (!firstNode.getGraphicalContainerId().equals(secondNode.getGraphicalContainerId())) {
		    return null;  // they are graphical components of different views.
		}

		GraphicalConceptMap gcm = firstNode.getGraphicalConceptMapRef();
		/* Create new Id for the connection */

		if (id == null) {
			id = new ObjectId();
		}
		Connection conn = null;
		try {
			conn = new Connection(firstNode.getNodeRef(), secondNode.getNodeRef());
		} catch (InvalidParameterXcp xcp) {
			// Should be OK 
		}
		conn.setIdToNewId(id);

		if (gid == null) {
			gid = new ObjectId("ge:" + id.toString());
		}
		GraphicalConnection gConn = new GraphicalConnection(conn);
		gConn.setIdToNewId(gid);
		gConn.setFirstGraphicalNodeRef(firstNode);
		gConn.setSecondGraphicalNodeRef(secondNode);
		gConn.setGraphicalConceptMapRef(gcm);

		// A negative connection point is clamped to 0, which is also what the two-node overload
		// passes.
		if (firstConnPt < 0) {
			firstConnPt = 0;
		}
		if (secondConnPt < 0) {
			secondConnPt = 0;
		}
		gConn.setFirstNodeConnectionPointPos(firstConnPt);
		gConn.setSecondNodeConnectionPointPos(secondConnPt);

		conn.setBidirectional(bBidirectional);

		if (ss != null) {
			gConn.setStyleSheet(ss);
		}

		// Direction is first to second: the first node gets the connection as outgoing and the
		// second gets it as incoming, whatever bBidirectional says.
		try {
			Node n1 = conn.getFirstNodeRef();
			n1.addOutgoingConnectionRef(conn);
		} catch (DuplicateElementXcp xcp) {
			// Should be OK 
		}
		try {
			Node n2 = conn.getSecondNodeRef();
			n2.addIncomingConnectionRef(conn);
		} catch (DuplicateElementXcp xcp) {
			// Should be OK 
		}

		try {
			gcm.getConceptMapRef().addConnectionRef(conn);
		} catch (DuplicateElementXcp xcp) {
			// Should be OK 
		}
		try {
			conn.addGraphicalRepRef(gcm, gConn);
		} catch (DuplicateElementXcp xcp) {
			// Should be OK 
		}

		/* add any control points */
		if (vCtrlPts != null) {

			Enumeration en = vCtrlPts.elements();
			ExtPoint cp = null;
			while (en.hasMoreElements()) {
				cp = (ExtPoint)en.nextElement();
				try {
					gConn.addControlPointRef(cp);
				} catch (DuplicateElementXcp xcp) {
					// Should be OK 
				}
			}
		}

		// add the extra info hashtables, if necessary
		if (htExtraInfo != null)
		    addExtraHTInfo(conn, htExtraInfo, true);	
		if (htExtraGInfo != null)
		    addExtraHTInfo(gConn, htExtraGInfo, true);	

		return gConn;
	}
	return null;
    }

    /**Adds a resource group to the specified node*/
    public static GraphicalResourceGroup addResourceGroup(GraphicalNode gn, MIMEType gmt)
    {
      	// Creates a non-transient group with no extra info; the icon follows the rule in the full
      	// overload.
      	return addResourceGroup(gn, null, null, null, gmt, null, null, null, false);
    }

    /**Adds a resource group to the specified node*/
    public static GraphicalResourceGroup addResourceGroup(GraphicalNode gn,
							  ObjectId id,
							  ObjectId gid,
							  String iconName,
							  MIMEType gmt,
							  StyleSheet ss,
							  Hashtable htExtraInfo,
							  Hashtable htExtraGInfo,
							  boolean bTransient)
    {
	if (gn == null) {
		return null;
	}

	Node n = gn.getNodeRef();
	/* Add a resource group */

	if (id == null) {
		id = new ObjectId();
	}
	ResourceGroup rg = new ResourceGroup(id);
	rg.setNodeRef(n);

	if (gid == null) {
		gid = new ObjectId("ge:" + id.toString());
	}
	GraphicalResourceGroup grg = new GraphicalResourceGroup(gid);
	grg.setResourceGroupRef(rg);
	grg.setGraphicalNodeRef(gn);

	if (gmt != null) {
		grg.setMIMETypeRef(gmt);
	}

	// The default icon is used only when neither a MIME type nor an icon name is given. With a
	// MIME type and no icon name, no icon name is set.
	if (gmt == null && iconName == null) {
		iconName = IconMapper.getAssociatedResourceGroupKey(_defaultRGMT.toString());  // default icon for the resource group
	}

	if (iconName != null) {
		grg.setIconName(iconName);
	}

	if (ss != null) {
		grg.setStyleSheet(ss);
	}

	// Might get an exception if this is a duplicated add? 
	try {
	    rg.addGraphicalRepRef(gn.getGraphicalConceptMapRef(), grg);
	} catch (DuplicateElementXcp xcp) {
	    // Should be OK 
	}

	if (htExtraInfo != null) {
	    addExtraHTInfo(rg, htExtraInfo, true);
	}
	if (htExtraGInfo != null) {
	    addExtraHTInfo(grg, htExtraGInfo, true);
	}

	// bTransient chooses whether the group goes into the node's transient group list or its
	// regular one.
	try {
		if (!bTransient) {
			n.addResourceGroupRef(rg);
		} else {
			n.addTransientResourceGroupRef(rg);
		}
	} catch (DuplicateElementXcp xcp) {
		// Should be OK 
	}
	return grg;
    }


    /**Adds a resource link under the specified resource group*/
    public static GraphicalResourceLink addResourceLink(GraphicalResourceGroup grg,
							ObjectId id,
							ObjectId gid,
							ResourceReference rr,
							String label,
							String description,
							String cachedName,
							String resourceURL,
							MIMEType rlmt,
							ObjectId focus,
							StyleSheet ss,
							Hashtable htExtraInfo,
							Hashtable htExtraGInfo,
							boolean bTransient)
    {


	// Nothing is created unless the group, reference and MIME type are all given.
	if (grg == null || rr == null || rlmt == null) {
		return null;
	}

	if (id == null) {
		id = new ObjectId();
	}
	ResourceLink rl = new ResourceLink(id);
	rl.setResourceReferenceRef(rr);
	// Group links always get a name, "link" if none is given. setNodeShortCut leaves the name
	// unset in that case.
	if (label == null) {
	    label = "link";
	}
	rl.setResourceName(label);

	if (description != null) {
		rl.setResourceDescription(description);
	}
	if (cachedName != null) {
		rl.setCachedResourceName(cachedName);
	}
	rl.setCachedResourceMIMEType(rlmt);

	rl.setURLString(resourceURL);

	rl.setResourceGroupRef(grg.getResourceGroupRef());

	if (focus != null) {
		rl.put("_positionalClue", focus);
	}

	if (gid == null) {
		gid = new ObjectId("ge:" + id.toString());
	}
	GraphicalResourceLink grl = new GraphicalResourceLink(gid);
	grl.setGraphicalResourceGroupRef(grg);
	grl.setMIMETypeRef( rlmt);
	grl.setResourceLinkRef(rl);

	// Might get an exception if this is a duplicated add?
	try {
	    rl.addGraphicalRepRef(grg.getGraphicalNodeRef().getGraphicalConceptMapRef(), grl);
	} catch (DuplicateElementXcp xcp) {
	    // Should be OK 
	}

	if (ss != null) {
		grl.setStyleSheet(ss);
	}


	if (htExtraInfo != null) {
	    addExtraHTInfo(rl, htExtraInfo, true);
	}
	if (htExtraGInfo != null) {
	    addExtraHTInfo(grl, htExtraGInfo, true);
	}


	try {
		if (!bTransient) {
			grg.getResourceGroupRef().addResourceLinkRef(rl);
		} else {
			grg.getResourceGroupRef().addTransientResourceLinkRef(rl);
		}
	} catch (DuplicateElementXcp xcp) {
		// Should be OK 
	}

	return grl;
    }


    /**Sets a shortcut resource link on the specified node*/
    public static ResourceLink setNodeShortCut(GraphicalNode gn,
							ObjectId id,
							ResourceReference rr,
							String label,
							String description,
							String cachedName,
							MIMEType rlmt,
							ObjectId focus,
							Hashtable htExtraInfo)
    {


	if (gn == null || rr == null || rlmt == null) {
		return null;
	}

	if (id == null) {
		id = new ObjectId();
	}
	ResourceLink rl = new ResourceLink(id);
	rl.setResourceReferenceRef(rr);

	if (label != null) {
		rl.setResourceName(label);
	}

	if (description != null) {
		rl.setResourceDescription(description);
	}
	if (cachedName != null) {
		rl.setCachedResourceName(cachedName);
	}
	rl.setCachedResourceMIMEType(rlmt);

	if (focus != null) {
		rl.put("_positionalClue", focus);
	}

	if (htExtraInfo != null) {
	    addExtraHTInfo(rl, htExtraInfo, true);
	}

	try {
	    // Replaces the node's shortcut. The link is not added to any resource group.
	    gn.getNodeRef().setShortCut(rl);
	} catch (InvalidParameterXcp xcp) {
	    // Should be OK 
	}

	return rl;
    }


    /**Adds a resource link under the specified node*/
    public static GraphicalResourceLink addResourceLink(GraphicalNode gn,
							ResourceReference rr,
							String label,
							String description,
							String resourceURL,
							MIMEType rlmt)
    {
	// The label also serves as the cached name. Id, graphical id, focus, style sheet and extra
	// info are left unset, and the link is not transient.
	return addResourceLink(gn, null, null, rr, label, description, label, resourceURL, rlmt, null, null, null, null, false);
    }

    /**Adds a resource link under the specified node*/
    public static GraphicalResourceLink addResourceLink(GraphicalNode gn,
							ObjectId id,
							ObjectId gid,
							ResourceReference rr,
							String label,
							String description,
							String cachedName,
							String resourceURL,
							MIMEType rlmt,
							ObjectId focus,
							StyleSheet ss,
							Hashtable htExtraInfo,
							Hashtable htExtraGInfo,
							boolean bTransient)
    {


	if (gn == null || rr == null || rlmt == null) {
		return null;
	}

	/* Add a resource group */
	/* See if gn already has a resource group with the link type, if so use that one */
	GraphicalResourceGroup grg = null;
	ResourceGroup rg = null;
	Enumeration en = gn.getNodeRef().getResourceGroupRefs();
	// An existing group is reused only if its icon name equals the key for this link's MIME type.
	// Groups with no graphical representation in this map are skipped.
	String rgIconName = IconMapper.getAssociatedResourceGroupKey(rlmt.toString());  // handle different icon for the different types of resources
	while (en.hasMoreElements()) {
		rg = (ResourceGroup)en.nextElement();
		try {
		    grg = (GraphicalResourceGroup)rg.getGraphicalRepRef(gn.getGraphicalConceptMapRef().getGraphicalContainerId());
		} catch (ItemNotFoundXcp e) {
		    grg = null;
		    continue;
		}
		if (grg.getIconName().equals(rgIconName)) {
			break;
		} else {
			grg = null;
			rg = null;
		}
	}
	if (grg == null) {
		// A group created here is always added as non-transient, even when bTransient is true.
		// Only the link itself follows bTransient.
		grg = addResourceGroup(gn, rlmt); // handle different icon for the different types of resources
	}
	return addResourceLink(grg, id, gid, rr, label, description, cachedName, resourceURL, rlmt, focus, ss, htExtraInfo, htExtraGInfo, bTransient);
    }

    /*
     * Gives the map a new style sheet holding a copy of the entries
     * of the default style sheet and the same parent.
     */
    public static void setDefaultMapStyleSheet( GraphicalConceptMap gcm)
    {
	/* Clone and save the default style-sheet for the model */

	StyleSheet ssNew = new StyleSheet();
	// Copies entries one level deep. The values and the parent are shared with defaultStyleSheet,
	// not cloned. Null values are skipped, so the new sheet has no key whose value is null.
	for (Enumeration enCMKeys = defaultStyleSheet.getAllKeys(); enCMKeys.hasMoreElements(); )
	{
		final String key = (String)enCMKeys.nextElement();
		final Object value = defaultStyleSheet.get(key);
		if (value != null) {
			ssNew.put(key, value);
		}
	}
	if (defaultStyleSheet.getParent() != null)
		ssNew.setParent(defaultStyleSheet.getParent());
	gcm.setStyleSheet(ssNew);
    }
}
