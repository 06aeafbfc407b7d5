/*
 * Collects a concept map reported through string-valued set and add methods into holder objects,
 * mostly keyed by ObjectId, then builds a GraphicalConceptMap from them. Several of these methods
 * only fill pending buffers for styles, local styles, rules, control points, resource links and
 * extra properties, which the next owning call claims and replaces, so details must arrive before
 * the element that owns them. fixUpReferences then swaps image placeholders, builds each
 * registered style sheet with its parents and hands extra property tables to their owners, and
 * generateConceptMap uses that state to create nodes, connections, resource groups, parent links
 * and style sheet groups, recording failures in an error flag.
 */
package nlk.xml;

import java.awt.font.TextAttribute;
import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import nlk.base.ConceptMap;
import nlk.base.ExtColor;
import nlk.base.ExtDate;
import nlk.base.ExtIcon;
import nlk.base.ExtInsets;
import nlk.base.ExtPoint;
import nlk.base.ExtVector;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.GraphicalResourceGroup;
import nlk.base.GraphicalResourceLink;
import nlk.base.LocalStyleInfo;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReference;
import nlk.base.StyleSheet;
import nlk.base.StyleSheetGroup;
import nlk.exception.DuplicateElementXcp;
import nlk.exception.InvalidParameterXcp;
import nlk.util.CMapCreationHelper;
import nlk.xml.util.XMLHelper;

public class CmapImportHelper
{
	/**
	 * Only ever set to true in this class, by generateConceptMap, whenever a node, connection,
	 * resource group, resource link, shortcut or parent link cannot be created; nothing here
	 * resets it, so it accumulates over every build run on this instance.
	 */
	protected boolean _bHadErrorParsingCmapInfo = false;
	
	/**
	 * Map-level settings from setMapInfo plus the extra tables that fixUpReferences assigns; width
	 * and height stay -1 unless a non-negative number was given.
	 */
	public class MapInfo {
		public ObjectId rootConcept_id = null;
		public String header = null;
		public String footer = null;
		public int width = -1;
		public int height = -1;
		public StyleSheetInfo defaultNamedStyleSheet = null;
		public StyleSheetInfo styleSheet = null;
		public StyleSheetInfo latestChangesSS = null;		
		public Hashtable htExtraInfo = null;	//<<<Extra Info for Map
		public Hashtable htExtraGInfo = null;	//<<<Extra GraphicalInfo for Map
	};
	
	/**
	 * Resource metadata gathered by the setRes methods and turned into a ResourceInfo by
	 * generateResourceInfo, which fills defaults for a missing title, description, owner name and
	 * creator name; width and height of -1 mean not given.
	 */
	public class MetaInfo {
		public String title = null;
		public String description = null;
		public Vector keywords = null;
		
		
		public String mimetype = null;
		public String otherTypeInfo = null;
		public String owner_name = null;
		public String owner_email = null;
		public String owner_org = null;
		public String creator_name = null;
		public String creator_email = null;
		public String creator_org = null;
		public String author_name = null;
		public String author_email = null;
		public String author_org = null;
		
		
		public ExtDate dateCreated = null;
		public ExtDate dateModified = null;		
		public String language = null;
		public String country = null;
		public String sizeBytesStr = null;
		
		public ObjectId sid = null;
		public ObjectId pid = null;
		public ObjectId rid = null;
		
		public String refURI = null;
		public String locURL = null;
		
		public int width = -1;
		public int height = -1;
	}	
	
	/**
	 * Per-node record shared by concepts and linking phrases; either addNode or addNodeAppearance
	 * may create it, whichever arrives first, and the other fills in the rest. Integer geometry of
	 * -1 means unset, the boxed fields stay null unless the input supplied them, and gn is filled
	 * only when generateConceptMap creates the node.
	 */
	public class NodeInfo {
		public ObjectId id = null;
		public String label = null;
		public ObjectId parent_id = null;
		public String shortComment = null;
		public String longComment = null;
		public String uri = null;
		public boolean editLocked = false;
		public Double weight = null;
		public Boolean weightIsChangeable = null;
		public Integer groupType = null;
		public Integer groupOrder = null;
		public Boolean groupConnected = null;
		public ExtVector vRules = null;
		/**
		 * Set only by fixUpReferences from the graphical extra property "user.set.width.height";
		 * while false, generateConceptMap discards the parsed width and height.
		 */
		public boolean bUserSetWidthHeight = false;
		public int x = -1;
		public int y = -1;
		public int width = -1;
		public int height = -1;
		public int minWidth = -1;
		public int minHeight = -1;
		public boolean bExpanded = false;
		public int drawOrder = 0;
		public StyleSheetInfo styleSheet = null;
		public Vector localStyles = null;
		public ResourceLinkInfo shortcut = null;
		public Vector ResourceGroupInfos = null;
		public Hashtable htExtraInfo = null;	//<<<Extra Info for Node
		public Hashtable htExtraGInfo = null;	//<<<Extra GraphicalInfo for Node
		
		public GraphicalNode gn = null;
	};
	
	/**
	 * Connection record keyed by id in _connections; addConnection supplies the endpoints and
	 * addConnectionAppearance the styling and control points, in either order. Connection points
	 * of -1 are passed unchanged to the creation helper, and gCon is filled during
	 * generateConceptMap.
	 */
	public class ConnectionInfo {
		public ObjectId id = null;
		public ObjectId parent_id = null;
		public ObjectId firstNode_id = null;
		public ObjectId secondNode_id = null;
		public boolean bBidirectional = false;
		public int firstConnPt = -1;
		public int secondConnPt = -1;
		public int drawOrder = 0;
		public StyleSheetInfo styleSheet = null;
		public Vector vCtrlPts = null;
		public Hashtable htExtraInfo = null;	//<<<Extra Info for Connection
		public Hashtable htExtraGInfo = null;	//<<<Extra GraphicalInfo for Connection
		
		public GraphicalConnection gCon = null;
	};
	
	/**
	 * One resource group per accepted addResourceGroup call, owning the resource links that were
	 * pending at that moment; a group whose icon name is "shortcut" becomes its parent node's
	 * shortcut instead of a group.
	 */
	public class ResourceGroupInfo {
		public ObjectId id = null;
		public String iconName = null;
		public ObjectId parent_id = null;
		public Vector vResourceLinkInfos = null;
		public Hashtable htExtraInfo = null;	//<<<Extra Info for ResourceGroup
		public Hashtable htExtraGInfo = null;	//<<<Extra GraphicalInfo for ResourceGroup
		
		public GraphicalResourceGroup grg = null;
	};
	
	/**
	 * Resource link record keyed by id in _resourceLinks; rr is built only from a complete server,
	 * project and resource id triple, resourceURL holds the decoded URL, and grl is filled during
	 * generateConceptMap.
	 */
	public class ResourceLinkInfo {
		public ObjectId id = null;
		public String label = null;
		public String description = null;
		public String cachedName = null;
		public String resourceURL = null;		
		public MIMEType mimeType = null;
		public ResourceReference rr = null;
		public ObjectId focus = null;
		public StyleSheetInfo styleSheet = null;
		public Hashtable htExtraInfo = null;	//<<<Extra Info for ResourceLink
		public Hashtable htExtraGInfo = null;	//<<<Extra GraphicalInfo for ResourceLink
		
		public GraphicalResourceLink grl = null;
	};
	
	public class StyleSheetGroupInfo {
		public ObjectId id = null;
		public String name = null;
		/**
		 * Filled by fixUpReferences with the StyleSheetInfo records named in a map graphical
		 * property, in the order they were listed.
		 */
		public Vector styleSheets = new Vector(3);
		
		protected StyleSheetGroup _ssg = null;
				
		/**
		 * Builds the StyleSheetGroup once and caches it, giving itself a fresh id first if none
		 * was set. Each member's style sheet is built, pointed back at this group and added; a
		 * DuplicateElementXcp from adding is swallowed and the loop goes on with the next member.
		 */
		public StyleSheetGroup getStyleSheetGroup() {
			if (id == null) {
				id = new ObjectId();
			}
			if (_ssg == null) {
				_ssg = new StyleSheetGroup(id);
				if (name != null) {
					_ssg.setName(name);
				}
				if (styleSheets != null) {
					Object[] objs = styleSheets.toArray();
					StyleSheetInfo ssi = null;
					StyleSheet ss = null;
					for (int i=0; i<objs.length; i++) {
						ssi = (StyleSheetInfo)objs[i];
						ss = ssi.getStyleSheet();
						ss.setStyleGroup(_ssg);
						ss.setType("");
						try {
							_ssg.addStyleSheet(ss.getType(), ss);
						} catch (DuplicateElementXcp xcp) {}
					}
				}
			}
			return _ssg;
		}
	};
	
	/**
	 * Style settings for one style sheet before it becomes a real StyleSheet; the styles table may
	 * hold ImageInfo placeholders until fixUpReferences swaps them for images, and parent_ss_id
	 * names the parent by its key in the outer _styleSheets table.
	 */
	public class StyleSheetInfo {
		public ObjectId id = null;
		public String name = null;
		public ObjectId parent_ss_id = null;
		/**
		 * Replaced wholesale by addStyleSheet when styles are pending, so this initial table is
		 * used only by sheets that never receive pending styles.
		 */
		public Hashtable styles = new Hashtable(11);

		protected StyleSheet _ss = null;
		
		public StyleSheet getStyleSheet() {
			return getStyleSheet(null);
		}

		
		/**
		 * Builds the StyleSheet once and caches it in _ss, so later calls return the same object
		 * whatever list they pass. Non-null style values are put into it, then the parent is
		 * looked up in _styleSheets and built recursively. Example: sheet A has parent B and B has
		 * parent A; building A records A, builds B with the list holding A and B, and B finds A
		 * already listed so it gets no parent, while A ends up with B as its parent.
		 */
		public StyleSheet getStyleSheet(Vector vParentStylesSheets) {
			if (_ss == null) {
				_ss = new StyleSheet();
				if (id != null) {
					_ss.setIdToNewId(id);
				}
				if (name != null) {
					_ss.setName(name);
				}
							
				// The table is read at this moment, so the image swap in fixUpReferences has to
				// happen before the first call, or ImageInfo placeholders end up inside the
				// StyleSheet.
				Enumeration en = styles.keys();
				String key = null;
				Object value = null;
				while (en.hasMoreElements()) {
					key = (String)en.nextElement();
					value = styles.get(key);
					if (value != null) {
						_ss.put(key, value);
					}
				}
				if (vParentStylesSheets == null) {
					vParentStylesSheets = new Vector(5);
				}
				
				//remember visited style sheets so that a parent cycle can't recurse forever
				vParentStylesSheets.add(_ss.getId());
				if (parent_ss_id != null && !vParentStylesSheets.contains(parent_ss_id)) {
					// A parent id with no recorded sheet leaves this sheet without a parent rather
					// than failing.
					StyleSheetInfo ssi = (StyleSheetInfo)_styleSheets.get(parent_ss_id);
					if (ssi != null) {
						_ss.setParent(ssi.getStyleSheet(vParentStylesSheets));
					}
				}
			}
			return _ss;
		}
	};
	
	/**
	 * Placeholder shared by every style that names the same bitmap id, kept in _images;
	 * fixUpReferences puts its image into the style tables in its place, or drops the style when
	 * image is still null.
	 */
	public class ImageInfo {
		public ObjectId id = null;
		public ResourceReference rr = null;
		public ExtIcon image = null;
	};
	

	
	/**
	 * Set to the built map at the end of generateConceptMap and returned from there.
	 */
	protected ConceptMap _cmap = null;
	
	protected MapInfo _mi = new MapInfo();
	protected MetaInfo _meta = new MetaInfo();
	
	protected Hashtable _concepts = new Hashtable(11);	//<Oids and NodeInfo
	protected Hashtable _linkingPhrases = new Hashtable(11);	//<Oids NodeInfo
	protected Hashtable _connections = new Hashtable(11);	//<Oids and ConnectionInfo
	protected Vector _resourceGroups = new Vector(11);		//Vector of ResourceGroupInfo
	protected Hashtable _resourceLinks = new Hashtable(11);		//Oids and ResourceLinkInfo
	protected Hashtable _styleSheets = new Hashtable(11);	//<Oids and StyleSheetInfo
	protected Hashtable _images = new Hashtable(5);	//<Oids and ImageInfo
	
	
	protected Hashtable _htExtraProps = new Hashtable(5);	//<Oids and extra property hashtables
	protected Hashtable _htExtraGProps = new Hashtable(5);	//<Oids and extra graphical property hashtables
	
	/**
	 * Style sheet groups parsed by fixUpReferences from the map's graphical properties;
	 * generateConceptMap adds each one to the map.
	 */
	protected Vector _vStyleSheetGroups = new Vector(2);
	protected Hashtable _htStyles = new Hashtable(23); //The current styling as it is defined during the xml stream... 
	protected Vector _vLocalStyles = new Vector(11);  //The localized styling
	protected ExtVector _vRules = new ExtVector();     //The current rules for a concept
	
	protected Vector _vConnectionCtrlPts = new Vector(2);  //Current list of connection control pts, so that when connectionAppearance is declared, we can associate the list of Points...
	protected Vector _vResourceLinks = new Vector(5);        //Used to store resourceLinks for Shortcuts and regular ResourceGroups...
	
	protected Hashtable _htProperties = new Hashtable(5);	//The current list of Properties being parsed. After setResourceId and setGraphicalResourceId, these can be added into the _htExtraProps and _htExtraGProps maps.

	/**
	 * Separates the number from its unit in the string given to setResSize, as in "2048 bytes";
	 * generateResourceInfo reads only the text before its first occurrence.
	 */
	static final public String SIZE_UNITS_DELIMITER = " ";
	
//////////////////////////////////////////////////////////////////////////////////////////////////////
	//in all of these methods, we're using strings instead of typed parameters, so as to allow for
	//b64 encoding, as well as brevity and leniency or valid strings and defaulting upon invalid strings.
	
//////////////////////////////////////////////////////////////////////////////////////////////////////
	//helper method..
	protected ResourceInfo generateResourceInfo() throws InvalidParameterXcp {
		// Defaults are written back into _meta itself, so after this call title, description,
		// owner name and creator name are non-null. The MIME type comes from _meta when set,
		// otherwise the Cmap type; generateConceptMap later sets the Cmap type again on the
		// result.
		MIMEType mt = CMapCreationHelper.CmapMIMEType;
		if (_meta.mimetype != null) {
			mt = new MIMEType(_meta.mimetype);
		}
		if (_meta.title == null) {
			_meta.title = "Untitled";
		}
		if (_meta.description == null) {
			_meta.description = "";
		}
		
		if (_meta.owner_name == null) {
			_meta.owner_name = "";
		}
		if (_meta.creator_name == null) {
			_meta.creator_name = "";
		}
		
		
		ResourceInfo ri = new ResourceInfo(_meta.title,
								_meta.description,
							  	_meta.owner_name,
							  	_meta.creator_name,
							  	mt);
		
		ri.setResourceOwnerInfo(_meta.owner_name, _meta.owner_email, _meta.owner_org);
		ri.setResourceCreatorInfo(_meta.creator_name, _meta.creator_email, _meta.creator_org);
		ri.setResourceAuthorInfo(_meta.author_name, _meta.author_email, _meta.author_org);
		if (_meta.otherTypeInfo != null) {
			ri.setResourceOtherTypeInfo(_meta.otherTypeInfo);
		}
		
		// Each cached id is applied only when setSource or the id setters supplied one.
		if (_meta.rid != null) {
			ri.setNewResourceId(_meta.rid);
		}
		if (_meta.sid != null) {
            ri.cacheServerId(_meta.sid);
        }
        if (_meta.pid != null) {
            ri.cacheProjectId(_meta.pid);
        }
		if (_meta.keywords != null) {
			ri.setKeywords(_meta.keywords);
		}
		// Without a creation date the current time is used, and without a modification date the
		// modification time is taken from the creation time just set.
		if (_meta.dateCreated != null) {
			ri.setTimeResourceAddedRef(_meta.dateCreated);
		} else {
			ri.setTimeResourceAddedRef(new ExtDate());
		}
		if (_meta.dateModified != null) {
			ri.setTimeResourceModifiedRef(_meta.dateModified);
		} else {
			ri.setTimeResourceModifiedRef(ri.getTimeResourceAddedRef());
		}
		// Language and country come from setResLanguage; a country is only used together with a
		// language.
		if (_meta.language != null) {
			Locale l = null;
			if (_meta.country != null) {
				l = new Locale(_meta.language, _meta.country);
			} else {
				l = new Locale(_meta.language);
			}
			ri.setLocale(l);
		}
		// Only the text before the first space is parsed: "2048 bytes" gives 2048, while a string
		// with no space, or one starting with a space, leaves the size at -1, which is still
		// passed on. A non-numeric prefix makes Long.parseLong throw NumberFormatException, which
		// this method does not catch.
		if (_meta.sizeBytesStr != null && _meta.sizeBytesStr.length() > 0) {
			long size = -1;
			int delimloc = _meta.sizeBytesStr.indexOf(SIZE_UNITS_DELIMITER);
			if (delimloc > 0) {
				String numStr = _meta.sizeBytesStr.substring(0, delimloc);
				if (numStr != null && numStr.length() > 0) {
					size = Long.parseLong(numStr);
				}
			}
			ri.setResourceSize(size);
		}
		if (_meta.refURI != null) {
			//TODO: might be some other thing to do here this is just like source.
		}
		if (_meta.locURL != null) {
			//TODO: might need to parse the URL if it is a resource one.
		}
		
		// Sizes from setResMapInfo become transient values only when non-negative, so the default
		// -1 adds nothing.
		if (_meta.width >= 0) {
			ri.putTrans("CMAP_WIDTH", _meta.width);
		}
		if (_meta.height >= 0) {
			ri.putTrans("CMAP_HEIGHT", _meta.height);
		}
		
		//ok, now we need to get the info to the actual ResourceInfo hashtable
		ri.updateHashtable();
		
		return ri;
	}
	
	
	
	//resolves image references, builds the style sheets and hands the extra property tables to their owners
	protected void fixUpReferences() {
		// Runs between parsing and generateConceptMap, which reads the extra tables, user size
		// flags and style sheet groups set here. The image swap must come before the style sheets
		// are built, because building copies each styles table once and caches the result.
		Enumeration en = null;
		Enumeration en2 = null;
		Hashtable ht = null;
		Enumeration enStyles = null;
		
		//value stores the current value for the current map/concept/link/resourcegroup/resourcelink
		//key stores the current key
		String key = null;
		Object value = null;
		ObjectId id = null; //needed for transference between maps
		StyleSheetGroupInfo ssgi = null;
		StyleSheetInfo ssi = null;
		NodeInfo ni = null;
		ConnectionInfo ci = null;
		ResourceLinkInfo rli = null;
		StringTokenizer tok = null;
		
		//here we replace the imageinfo with the actual image. We treat the stylesheets mostly like images for now... if we need to access the stylesheet, we have to replace the imageinfo they may be storing.
		en = _styleSheets.elements();
		while (en.hasMoreElements()) {
			ssi = (StyleSheetInfo)en.nextElement();
			enStyles = ssi.styles.keys();
			while (enStyles.hasMoreElements()) {
				key = (String)enStyles.nextElement();
				value = ssi.styles.get(key);
				// A placeholder whose image is still null removes the style key, so no ImageInfo
				// object is left in the tables of registered sheets.
				if (value instanceof ImageInfo) {
					value = ((ImageInfo)value).image;
					if (value == null) {
						ssi.styles.remove(key);
					} else {
						ssi.styles.put(key, value);
					}
				}
			}
		}
		
		en = _styleSheets.elements();	//let's go from the top down on the style sheet info: fully accumulate the styling... mostly talking parents!
		while (en.hasMoreElements()) {
			ssi = (StyleSheetInfo)en.nextElement();
			// Building each sheet also builds its parents by recursion; a sheet already built as
			// someone's parent just returns its cached object.
			ssi.getStyleSheet();
		}
		
		//fix the hashmaps held in _htExtraProps and _htExtraGProps...
		en = _htExtraProps.keys();
		// Each property table stored by addExtraPropertyList goes to the map when its id equals
		// the resource id, else to the concept, linking phrase, connection or resource link with
		// that id, checked in that order; a table whose id matches none of these is not assigned
		// anywhere here.
		while (en.hasMoreElements()) {
			id = (ObjectId)en.nextElement();
			value = _htExtraProps.get(id);
			if (value == null) {
				continue;
			}
			if (id.equals(_meta.rid)) {
				_mi.htExtraInfo = (Hashtable)value;
			} else if (_concepts.containsKey(id)) {
				ni = (NodeInfo)_concepts.get(id);
				ni.htExtraInfo = (Hashtable)value;
			} else if (_linkingPhrases.containsKey(id)) {
				ni = (NodeInfo)_linkingPhrases.get(id);
				ni.htExtraInfo = (Hashtable)value;
			} else if (_connections.containsKey(id)) {
				ci = (ConnectionInfo)_connections.get(id);
				ci.htExtraInfo = (Hashtable)value;
			} else if (_resourceLinks.containsKey(id)) {
				rli = (ResourceLinkInfo)_resourceLinks.get(id);
				rli.htExtraInfo = (Hashtable)value;
			}

		}
		en = _htExtraGProps.keys();
		while (en.hasMoreElements()) {
			id = (ObjectId)en.nextElement();
			value = _htExtraGProps.get(id);
			// Empty tables are skipped, so an owner's graphical extra info stays null rather than
			// empty.
			if (value == null || ((Hashtable)value).isEmpty()) {
				continue;
			}
			// For the map, each key starting "StyleSheetGroup_" holds a group name followed by
			// member sheet ids, all separated by colons; "Main:ss1:ss2" gives a group named "Main"
			// with the sheets for ss1 and ss2, which getStyleSheetInfo creates if they were never
			// declared. These keys are removed, and the remaining table goes to the map only when
			// something is left.
			if (id.equals(_meta.rid)) {
				//parse for StyleSheetGroupsInfo... 
				ht = ((Hashtable)value);
				en2 = ht.keys();
				while (en2.hasMoreElements()) {
					key = (String)en2.nextElement();
					if (key.startsWith("StyleSheetGroup_")) {
						value = ht.get(key);
						ht.remove(key);
						tok = new StringTokenizer((String)value, ":");
						ssgi = new StyleSheetGroupInfo();
						ssgi.name = tok.nextToken();
						while (tok.hasMoreTokens()) {
							ssi = getStyleSheetInfo(tok.nextToken());
							ssgi.styleSheets.add(ssi);
							
						}
						_vStyleSheetGroups.add(ssgi);
						ssgi.getStyleSheetGroup(); //time to create the actual StyleSheetGroup now.
					}
				}
				if (!ht.isEmpty()) {
					_mi.htExtraGInfo = ht;
				}
				
			} else if (_concepts.containsKey(id)) {
				// Nodes consume the "user.set.width.height" key: only the exact value "true" sets
				// the flag, the key is removed whatever its value, and a table that held only that
				// key leaves htExtraGInfo null.
				ni = (NodeInfo)_concepts.get(id);
				
				ht = ((Hashtable)value);
				en2 = ht.keys();
				while (en2.hasMoreElements()) {
					key = (String)en2.nextElement();
					if (key.equals("user.set.width.height")) {
						value = ht.get(key);
						if (value.equals("true")) {
							ni.bUserSetWidthHeight = true;
						}
						ht.remove(key);
					}
				}
				
				if (!ht.isEmpty()) {
					ni.htExtraGInfo = ht;
				}
				
			} else if (_linkingPhrases.containsKey(id)) {
				ni = (NodeInfo)_linkingPhrases.get(id);
				
				ht = ((Hashtable)value);
				en2 = ht.keys();
				while (en2.hasMoreElements()) {
					key = (String)en2.nextElement();
					if (key.equals("user.set.width.height")) {
						value = ht.get(key);
						if (value.equals("true")) {
							ni.bUserSetWidthHeight = true;
						}
						ht.remove(key);
					}
				}
				
				if (!ht.isEmpty()) {
					ni.htExtraGInfo = ht;
				}
				
			} else if (_connections.containsKey(id)) {
				// Connections and resource links take the table as it is, with no keys removed.
				ci = (ConnectionInfo)_connections.get(id);
				ci.htExtraGInfo = (Hashtable)value;
			} else if (_resourceLinks.containsKey(id)) {
				rli = (ResourceLinkInfo)_resourceLinks.get(id);
				rli.htExtraGInfo = (Hashtable)value;
			}
		}
	}
	
	
	//generateConceptMap
	//
	protected ConceptMap generateConceptMap() {
		// Builds in dependency order: concepts and linking phrases first, since connections and
		// resource groups look up their GraphicalNodes, and parent links after every node exists.
		// Each failure prints a message, sets _bHadErrorParsingCmapInfo and skips that element
		// instead of stopping the build.
		StyleSheet ss, lcss, dss;	
		ss = _mi.styleSheet==null?null: _mi.styleSheet.getStyleSheet();	
	    lcss = _mi.latestChangesSS==null?null:_mi.latestChangesSS.getStyleSheet();	
		dss = _mi.defaultNamedStyleSheet==null?null:_mi.defaultNamedStyleSheet.getStyleSheet();	
		ResourceInfo ri = null;
		
		try {
			ri = generateResourceInfo();
			// Whatever _meta.mimetype said, the map's resource ends up with the Cmap MIME type.
			ri.setResourceMIMETypeRef(CMapCreationHelper.CmapMIMEType);
		} catch (InvalidParameterXcp e1) {
			e1.printStackTrace();
		}
		
		GraphicalConceptMap gcmap = CMapCreationHelper.createCmap(
				ri, 
				null,	//concept_pbid
				_mi.header, 
				_mi.footer, 
				_mi.width, 
				_mi.height, 
				ss, 
				lcss, 
				dss, 
				_mi.htExtraInfo, 
				_mi.htExtraGInfo);
		
		// Turns true when any node has an x or y of at least 0; if it never does, the map is
		// marked at the end as having no position info.
		boolean bHasGraphicalPosInfo = false;
		Enumeration en = null;
		Enumeration en2 = null;
		NodeInfo ni = null;
		NodeInfo niParent = null;
		ConnectionInfo ci = null;
		ResourceGroupInfo rgi = null;
		ResourceLinkInfo rli = null;
		
		GraphicalNode gn1 = null;
		GraphicalNode gn2 = null;
		Object[] objs = null;
		int i = 0;
		Vector localStyles = null;
		
		Vector _vNeedToSetParents = new Vector(11);   //So that we can mark nodes to generate parents... otherwise, they hadn't be created yet!
		
		en = _concepts.elements();
		while (en.hasMoreElements()) {
			ni = (NodeInfo)en.nextElement();
			
			//create concept
			localStyles = ni.localStyles;
			ss = ni.styleSheet==null?null: ni.styleSheet.getStyleSheet();
			// Unless the user set the size, the parsed width and height drop to -1 and the
			// creation helper receives -1 for both.
			if (!ni.bUserSetWidthHeight)
			   { ni.width = -1; ni.height = -1; }
			// For concepts, when both minimum dimensions were given they replace width and height
			// even if the user set them: minWidth 80 and minHeight 40 give an 80 by 40 concept.
			if ((ni.minWidth != -1) && (ni.minHeight != -1))
		       { ni.width = ni.minWidth; ni.height = ni.minHeight; }
			if (ni.x >= 0 || ni.y >= 0) {
				bHasGraphicalPosInfo = true;
			}
			
			ni.gn = CMapCreationHelper.addConcept(gcmap, ni.id, null, ni.label, null, ni.shortComment, ni.longComment, 
			 null, ni.uri, ni.editLocked, ni.groupType, ni.groupOrder, ni.groupConnected, localStyles, ss, ni.x, ni.y, 
			 ni.width, ni.height, null, ni.bExpanded, ni.htExtraInfo, ni.htExtraGInfo);
			
			// A null result is the only failure signal from addConcept; such a node is left out of
			// parent setting, and connections or groups pointing at it find no GraphicalNode.
			if (ni.gn == null) {
				System.out.println("*** CmapImportHelper:GeneratingMap: Error adding Concept: id = "+ni.id);
				_bHadErrorParsingCmapInfo = true;
			} else {
				//and mark for setting it's parent... 
				if (ni.parent_id != null) {
					_vNeedToSetParents.add(ni);
				}
				
				// Weight values go into the node's own table under "_weight" and
				// "_weightIsChangable", spelled as shown, only when the input supplied them.
				if (ni.weight != null) {
					ni.gn.getNodeRef().put("_weight", ni.weight);
				}
				if (ni.weightIsChangeable != null) {
					ni.gn.getNodeRef().put("_weightIsChangable", ni.weightIsChangeable);
				}
			}
		}

		en = _linkingPhrases.elements();	//do the linking phrases	
		while (en.hasMoreElements()) {
			ni = (NodeInfo)en.nextElement(); 
			
			//create linkingPhrase
			localStyles = ni.localStyles;
			ss = ni.styleSheet==null?null: ni.styleSheet.getStyleSheet();
			// Linking phrases drop a size the user did not set, but unlike concepts they never
			// take their minimum dimensions as width and height.
			if (!ni.bUserSetWidthHeight)
			   { ni.width = -1; ni.height = -1; }
			if (ni.x >= 0 || ni.y >= 0) {
				bHasGraphicalPosInfo = true;
			}
			
			ni.gn = CMapCreationHelper.addLinkingPhrase(gcmap, ni.id, null, ni.label, null, ni.shortComment, ni.longComment, 
			 null, ni.uri, ni.editLocked, ni.groupType, ni.groupOrder, ni.groupConnected, localStyles, ss, ni.x, ni.y, 
			 ni.width, ni.height, null, ni.bExpanded, ni.htExtraInfo, ni.htExtraGInfo);
			
			if (ni.gn == null) {
				System.out.println("*** CmapImportHelper:GeneratingMap: Error adding LinkingPhrase: id = "+ni.id);
				_bHadErrorParsingCmapInfo = true;
			} else {
				//and mark for setting it's parent... 
				if (ni.parent_id != null) {
					_vNeedToSetParents.add(ni);
				}
				
				if (ni.weight != null) {
					ni.gn.getNodeRef().put("_weight", ni.weight);
				}
				if (ni.weightIsChangeable != null) {
					ni.gn.getNodeRef().put("_weightIsChangable", ni.weightIsChangeable);
				}
				// Only linking phrases pass their addIfRule rules on to the node; rules recorded
				// on a concept are not used here.
				if (ni.vRules != null) {
					ni.gn.getNodeRef().put("_rulesVector", ni.vRules);
				}
				
				
			}
		}
		
		
		
		//++++++
		en = _connections.elements();
		while (en.hasMoreElements()) {
			// Both endpoints are reset for each connection so a missing end cannot pick up the
			// previous connection's node.
			gn1 = gn2 = null;
			ci = (ConnectionInfo)en.nextElement();
			
			// Each endpoint id is looked up among concepts first, then linking phrases, using the
			// GraphicalNode created above.
			ni = (NodeInfo)_concepts.get(ci.firstNode_id);
			if (ni == null) {
				ni = (NodeInfo)_linkingPhrases.get(ci.firstNode_id);
			}
			if (ni != null) {
				gn1 = ni.gn;
			}
			ni = (NodeInfo)_concepts.get(ci.secondNode_id);
			if (ni == null) {
				ni = (NodeInfo)_linkingPhrases.get(ci.secondNode_id);
			}			
			if (ni != null) {
				gn2 = ni.gn;
			}
			
			
			if (gn1 != null && gn2 != null) {
				ss = ci.styleSheet==null?null: ci.styleSheet.getStyleSheet();
				ci.gCon = CMapCreationHelper.addConnection(
						ci.id,                      //connection_id,
						null,                       //pubId,
						gn1,                        //fromConcept,
						ci.firstConnPt,             //fromConnPt	//<<both -1, means use connection points.. if any...
						gn2,                        //toConcept,
						ci.secondConnPt,            //toConnPt		//<<both -1, means use connection points.. if any
						ss,							//ss
						ci.bBidirectional,          //bidirectional,
				 		ci.vCtrlPts,                //,vPoints
				 		ci.htExtraInfo,	//no reset, so that we keep our current values
				 		ci.htExtraGInfo	//no reset, so that we keep our current values
				 		);
      			
				
				// A null result counts as an error only when the two ends are different nodes; a
				// null result for a connection from a node to itself is not reported.
				if (ci.gCon == null && gn1 != gn2) {
					System.out.println("*** CmapImportHelper:GeneratingMap: Error adding Connection: id = "+ci.id);
					_bHadErrorParsingCmapInfo = true;
				}
			} else {
				if (gn1 == null)
					System.out.println("*** CmapImportHelper:GeneratingMap: Error adding Connection: can't find from = "+ci.firstNode_id);
				if (gn2 == null)
					System.out.println("*** CmapImportHelper:GeneratingMap: Error adding Connection: can't find to = "+ci.secondNode_id);
				_bHadErrorParsingCmapInfo = true;
			}
		}
		//++++++ RESOURCE GROUPS
		en = _resourceGroups.elements();
		while (en.hasMoreElements()) {
			gn1 = null;
			rgi = (ResourceGroupInfo)en.nextElement();
			// Groups whose parent is missing or whose parent node was not created are reported and
			// skipped together with all their links.
			if (rgi.parent_id == null) {
				System.out.println("*** CmapImportHelper:GeneratingMap: Error adding ResGrp: no parent = "+rgi.iconName);
				_bHadErrorParsingCmapInfo = true;
				continue;
			}
			
			//get parent gn...
			ni = (NodeInfo)_concepts.get(rgi.parent_id);
			if (ni == null) {
				ni = (NodeInfo)_linkingPhrases.get(rgi.parent_id);
			}
			if (ni != null) {
				gn1 = ni.gn;
			}
			
			if (gn1 == null) {
				System.out.println("*** CmapImportHelper:GeneratingMap: Error adding ResGrp: can't find parent = "+rgi.parent_id);
				_bHadErrorParsingCmapInfo = true;
				continue;
			}
			
			//shortcuts are set on the node instead of becoming a resource group
			if (rgi.iconName != null && rgi.iconName.trim().toLowerCase().equals("shortcut")) {
				ni.shortcut = (ResourceLinkInfo)rgi.vResourceLinkInfos.firstElement();
				if (ni.shortcut == null) {
					//Can't find the proper resource link for this shortcut.
					System.out.println("*** CmapImportHelper:GeneratingMap: Error setting Shortcut: can't find resLink = "+ni.shortcut);
					_bHadErrorParsingCmapInfo = true;
					continue;
				}
				CMapCreationHelper.setNodeShortCut(ni.gn, ni.shortcut.id, ni.shortcut.rr, ni.shortcut.label, ni.shortcut.description, ni.shortcut.cachedName, ni.shortcut.mimeType, ni.shortcut.focus, ni.shortcut.htExtraInfo);
				
			} else {
				// The group is created with null links; each link is then added below with its own
				// style sheet and extra tables.
				rgi.grg = CMapCreationHelper.addResourceGroup(gn1, 		//parent GraphicalNode
				 											rgi.id,		//id
				 											null,		//pubId
				 											rgi.iconName,		//icon
				 											null,		//ExtIcon
				 											null,		//vResourceLinks
				 											rgi.htExtraInfo,	//extrainfo
				 											rgi.htExtraGInfo, //extragraphicalinfo
				 											false
				 											);
				if (rgi.grg == null) {
					System.out.println("*** CmapImportHelper:GeneratingMap: Error adding ResGrp: id = "+rgi.iconName+":"+rgi.parent_id);
					_bHadErrorParsingCmapInfo = true;
					continue;
				}

			
				//Now for the links inside.. 
				en2 = rgi.vResourceLinkInfos.elements();
				while (en2.hasMoreElements()) {
					rli = (ResourceLinkInfo)en2.nextElement();
					ss = rli.styleSheet==null?null: rli.styleSheet.getStyleSheet();
					rli.grl = CMapCreationHelper.addResourceLink(
							rgi.grg,			//g res grp
							rli.id,		 //ObjectId for link.
							null, //pbid
							rli.rr,		//RR
							rli.label,		//label
							rli.description,		//desc
							rli.cachedName,		//name
							rli.resourceURL,
							rli.mimeType,		//mimeType
							rli.focus,		//focus
							ss,		//stylesheet
							rli.htExtraInfo,	//no reset, so that we keep our current values
							rli.htExtraGInfo,	//no reset, so that we keep our current values
							false
							);
					// A failed link is reported, but the remaining links of the group are still
					// added.
					if (rli.grl == null) {
						System.out.println("*** CmapImportHelper:GeneratingMap: Error adding ResLink: id = "+rli.id);
						_bHadErrorParsingCmapInfo = true;
					}
				}
				
			} //end non-shortcut types
	
		}
		//++++++
		//set parents...
		
		if (!_vNeedToSetParents.isEmpty()) {
			// Parent links are set only now so a child declared before its parent still finds the
			// parent's GraphicalNode; the parent may be a concept or a linking phrase.
			objs = _vNeedToSetParents.toArray();
			for (i=0; i<objs.length; i++) {
				ni = (NodeInfo)objs[i];
	
				niParent = (NodeInfo)_concepts.get(ni.parent_id);
				if (niParent == null) {
					niParent = (NodeInfo)_linkingPhrases.get(ni.parent_id);
				}			
				if (ni.gn != null && niParent != null && niParent.gn != null) {
					CMapCreationHelper.setNodeParent(ni.gn, niParent.gn);
				} else {
					if (ni.gn == null)
						System.out.println("*** CmapImportHelper:GeneratingMap: Error setting Parent: No GraphicalRep = "+ni.id);
					if (niParent == null)
						System.out.println("*** CmapImportHelper:GeneratingMap: Error setting Parent: can't find parent = "+ni.parent_id);
					else if (niParent.gn == null)
						System.out.println("*** CmapImportHelper:GeneratingMap: Error setting Parent: No parent GraphicalRep = "+niParent.id);
					
					_bHadErrorParsingCmapInfo = true;
				}
			}
		}
		
		//now, lastly, do the style sheet groups!!!
		if (!_vStyleSheetGroups.isEmpty()) {
			objs = _vStyleSheetGroups.toArray();
			StyleSheetGroupInfo ssgi = null;
			StyleSheetGroup ssg = null;
			for (i=0; i<objs.length; i++) {
				ssgi = (StyleSheetGroupInfo)objs[i];
				// Groups were already built in fixUpReferences, so this returns the cached object;
				// a DuplicateElementXcp from adding it is ignored.
				ssg = ssgi.getStyleSheetGroup();
				if (ssg != null) {
					try {
						gcmap.addStyleSheetGroup(ssg);
					} catch (DuplicateElementXcp xcp) {
					}
				}
			}
		}
		
		_cmap = gcmap.getConceptMapRef();
		
		// HAS_ANY_POS_INFO is only ever written as false; a map with position data gets no such
		// value here.
		if (!bHasGraphicalPosInfo) {
			_cmap.putTrans("HAS_ANY_POS_INFO", Boolean.FALSE);
		}
		
		return _cmap;
	}
	
	
//////////////////////////////////////////////////////////////////////////////////////////////////////
	
//////////////////////////////////////////////////////////////////////////////////////////
	//Map Declarations...
	
//////////////////////////////////////////////////////////////////////////////////////////	
	
	public void setResTitle(String title) {
		_meta.title = title;
	}
	
	
	public void setResDescription(String description) {
		_meta.description = description;
	}
	
	public void setResOwner(String name, String email, String org) {
		_meta.owner_name = name;
		_meta.owner_email = email;
		_meta.owner_org = org;
	}
	
	public void setResCreator(String name, String email, String org) {
		_meta.creator_name = name;
		_meta.creator_email = email;
		_meta.creator_org = org;
	}
	
	public void setResAuthor(String name, String email, String org) {
		_meta.author_name = name;
		_meta.author_email = email;
		_meta.author_org = org;
	}
	
	public void setResDateCreated(String dateCreated) {
		// parseISO8601Date returns the current time on bad input, so this never leaves the date
		// null.
		_meta.dateCreated = new ExtDate(parseISO8601Date(dateCreated));
	}
	
	public void setResDateModified(String dateModified) {
		_meta.dateModified = new ExtDate(parseISO8601Date(dateModified));
	}	
	
	public void setResDateCreated(long dateCreated) {
		// A negative time clears the date, so generateResourceInfo falls back to the current time
		// for creation, or to the creation time for modification.
		_meta.dateCreated = (dateCreated >= 0 ? new ExtDate(dateCreated): null);
	}
	
	public void setResDateModified(long dateModified) {
		_meta.dateModified = (dateModified >= 0 ? new ExtDate(dateModified): null);
	}	
	
	public void setResLanguage(String language) {
		if (language != null && language.length() > 0) {
			// Only the first two hyphen-separated parts are kept: "en-US" gives language "en" and
			// country "US", and "zh-Hant-TW" gives country "Hant". A null or empty tag leaves
			// earlier values in place.
			String[] args = language.split("-");
			_meta.language = args[0];
			if (args.length > 1) {
				_meta.country = args[1];
			}
		}
	}
	
	public void setResMimeType(String mimetype) {
		_meta.mimetype = mimetype;
	}
	
	public void setResOtherTypeInfo(String otherTypeInfo) {
		_meta.otherTypeInfo = otherTypeInfo;
	}
	
	public void setResServerId(String id) {
		_meta.sid = (id != null?new ObjectId(id):null);
	}
	
	public void setResProjectId(String id) {
		_meta.pid = (id != null?new ObjectId(id):null);
	}

	public void setResId(String id) {
		_meta.rid = (id != null?new ObjectId(id):null);
	}
	
	public void setSource(String source) {//source = 'staticVer':?SID?:?FID?:?RID?			Don't leave spaces around the colons!!!
		if (source == null) {
			return;
		}
		// Anything other than exactly four colon-separated parts is ignored as a whole. A part
		// equal to its placeholder, compared ignoring case, keeps that id as it was:
		// "v:abc:?FID?:xyz" sets the server id from "abc" and the resource id from "xyz" and
		// leaves the project id alone.
		String[] args = source.split(":");
		if (args.length != 4) {
			return;
		}
		if (!args[1].equalsIgnoreCase("?SID?")) {
			_meta.sid = new ObjectId(args[1]);
		}
		
		if (!args[2].equalsIgnoreCase("?FID?")) {
			_meta.pid = new ObjectId(args[2]);
		}
		
		if (!args[3].equalsIgnoreCase("?RID?")) {
			_meta.rid = new ObjectId(args[3]);
		}
	}
	public void setResReferenceURI(String uri) {//sourceLocalID;
		_meta.refURI = uri;
	}
	public void setResLocationURL(String url) {//sourceURL;
		_meta.locURL = url;
	}
	public void setResSize(String sizeStr) {// "size" 	+ SIZE_UNITS_DELIMITER +	"units"
		_meta.sizeBytesStr = sizeStr;
	}
	
	public void setResKeywords(Vector keywords) {
		_meta.keywords = keywords;
	}
	
	public void setResKeywords(String keywords) {
		// Tokens are split at commas and kept as they are, spaces included, so "a, b" gives "a"
		// and " b"; the new list replaces any earlier keywords.
		StringTokenizer tok = new StringTokenizer(keywords, ",");
		_meta.keywords = new Vector(tok.countTokens());
		while (tok.hasMoreTokens()) {
			_meta.keywords.add(tok.nextToken());
		}
		
	}
	
	public void setResMapInfo(String width, String height) {
		// A value starting with '-' or one that fails to parse leaves the metadata size unchanged,
		// so it stays -1 unless a non-negative number arrives; the '-' test looks at the raw
		// string before base64 decoding.
		try {
			if (width != null) {
				if ( width.charAt(0) != '-') {
					_meta.width = Integer.parseInt(XMLHelper.b64decodeIfNeeded(width));
				}
			}
		} catch (NumberFormatException xcp) {
		}
		try {
			if (height != null) {
				if ( height.charAt(0) != '-') {
					_meta.height = Integer.parseInt(XMLHelper.b64decodeIfNeeded(height));
				}
			}
		} catch (NumberFormatException xcp) {
		}
	}
	
	//map stuff...
	
	public void setMapInfo(String rootId, String header, String footer, String width, String height, String defaultStylesheetId) {
		// Sizes here go to the map info, not the metadata, and unlike setResMapInfo a value that
		// fails to parse resets the size to -1.
		if (rootId != null) {
			_mi.rootConcept_id = new ObjectId(rootId);
		}
		_mi.header = XMLHelper.b64decodeIfNeeded(header);
		_mi.footer = XMLHelper.b64decodeIfNeeded(footer);
		try {
			if (width != null) {
				if ( width.charAt(0) != '-') {
					_mi.width = Integer.parseInt(XMLHelper.b64decodeIfNeeded(width));
				}
			}
		} catch (NumberFormatException xcp) {
			_mi.width = -1;
		}
		try {
			if (height != null) {
				if ( height.charAt(0) != '-') {
					_mi.height = Integer.parseInt(XMLHelper.b64decodeIfNeeded(height));
				}
			}
		} catch (NumberFormatException xcp) {
			_mi.height = -1;
		}
		// A null default style sheet id leaves defaultNamedStyleSheet null. The two reserved
		// sheets are looked up or created even if never declared, so a parent id of "_Default_"
		// has a record to resolve to.
		_mi.defaultNamedStyleSheet = getStyleSheetInfo(defaultStylesheetId);
		
		_mi.styleSheet = getStyleSheetInfo("_Default_");
		_mi.latestChangesSS = getStyleSheetInfo("_LatestChanges_");
	}
	

	
	public void addConcept(String id, String parentId, String label, String shortComment, String longComment, String uri, String editLocked, String weight, String weightIsChangeable, String groupType, String groupOrder, String groupConnected) {
		// Concepts and linking phrases share addNode and differ only in the table the record lands
		// in.
		addNode(id, label, parentId, shortComment, longComment, uri, editLocked, _concepts, weight, weightIsChangeable, groupType, groupOrder, groupConnected);
	}

	public void addLinkingPhrase(String id, String parentId, String label, String shortComment, String longComment, String uri, String editLocked, String weight, String weightIsChangeable, String groupType, String groupOrder, String groupConnected) {
		addNode(id, label, parentId, shortComment, longComment, uri, editLocked, _linkingPhrases, weight, weightIsChangeable, groupType, groupOrder, groupConnected);
	}
	
	public void addIfRule(String conditionCheck, String conditionValue, String resultTrue, String resultFalse, String reverseNodes) {
		//rules collect here until the next node declaration takes them
		
		if (conditionCheck == null || conditionValue == null || resultTrue == null) {
			return;
		}
		
		// The rule is stored as one colon-joined string with "NULL" for a missing false result or
		// reverse flag: check "gt", value "5" and true result "A" alone give
		// "IfRule:gt:5:A:NULL:NULL".
		String rule = "IfRule:"+conditionCheck+":"+conditionValue+":"+resultTrue+":"+(resultFalse==null?"NULL":resultFalse)+":"+(reverseNodes==null?"NULL":reverseNodes);
		_vRules.addElement(rule);
		return;
	}
	
	public void addConnection(String id, String parentId, String fromId, String toId, String isBidirectional) {
		// Both endpoints are required; without an id a fresh ObjectId is generated. An existing
		// record is reused so the appearance may come first, and the endpoints are replaced on
		// each call.
		if (fromId == null || toId == null) {
			return;
		}
		ObjectId cid = null;
		if (id == null) {
			cid = new ObjectId();
		} else {
			cid = new ObjectId(id);
		}
		ConnectionInfo ci = (ConnectionInfo)_connections.get(cid);
		if (ci == null) {
			ci = new ConnectionInfo();
			ci.id = cid;
			_connections.put(cid, ci);
		}
		
		ci.firstNode_id = new ObjectId(fromId);
		ci.secondNode_id = new ObjectId(toId);
		
		if (isBidirectional != null) {
			// Only a decoded "true", in any case, sets bidirectional; any other given value clears
			// it.
			ci.bBidirectional = (XMLHelper.b64decodeIfNeeded(isBidirectional).equalsIgnoreCase("true"));
		}
	}
	
	
	public void addResourceGroup(String parentId, String groupType) {
		//the group takes all resource links declared since the last group
		if (parentId == null || _vResourceLinks.isEmpty()) {
			return;
		}
		
		ResourceGroupInfo rgi = new ResourceGroupInfo();
		rgi.parent_id = new ObjectId(parentId);
		rgi.iconName = getResourceGroupType(XMLHelper.b64decodeIfNeeded(groupType));
		// The pending vector itself becomes the group's list and a fresh one is started, so links
		// added later cannot join this group.
		rgi.vResourceLinkInfos = _vResourceLinks;
		_vResourceLinks = new Vector(5);
		_resourceGroups.add(rgi);
	} 
	
	public String getResourceGroupType(String groupType) {
		// Maps a group type word, trimmed and lowercased, to an icon name: "Image" gives
		// "rg:image", while null or an unrecognised word gives "rg:text/html", the same as
		// "text-and-image". The "shortcut" result is the value generateConceptMap checks to turn a
		// group into a node shortcut.
		String retVal = "rg:text/html";
		if (groupType == null) {
			return retVal;
		}
		groupType = groupType.trim().toLowerCase();
		if (groupType.equals("unknown")) { 	retVal = "rg:x-unknown/x-unknown";	} 
		else if (groupType.equals("image")) { 	retVal = "rg:image";	} 
		else if (groupType.equals("soup")) { 	retVal = "rg:x-soup/x-storable";	} 
		else if (groupType.equals("html")) { 	retVal = "rg:x-compositehtml/x-storable";	} 
		else if (groupType.equals("cmap")) { 	retVal = "rg:x-cmap/x-storable";	} 
		else if (groupType.equals("text")) { 	retVal = "rg:text/plain";	} 
		else if (groupType.equals("text-and-image")) { 	retVal = "rg:text/html";	} 
		else if (groupType.equals("audio")) { 	retVal = "rg:audio";	} 
		else if (groupType.equals("video")) { 	retVal = "rg:video";	} 
		else if (groupType.equals("executable")) { 	retVal = "rg:x-exec";	} 
		else if (groupType.equals("discussion-thread")) { 	retVal = "rg:x-cdt/x-mbx";	} 
		else if (groupType.equals("organizer")) { 	retVal = "rg:x-org/x-storable";	} 
		else if (groupType.equals("email")) { 	retVal = "rg:x-orgemail/x-storable";	} 
		else if (groupType.equals("shortcut")) { 	retVal = "shortcut";	} 
		else if (groupType.equals("webaddress")) { 	retVal = "rg:text/x-url";	} 
		return retVal;
	}
	
	
	//Resource Links
	public void addResourceLink(String id, String label, String description, String resourceName, String resourceMIMEType, String resourceServerId, String resourceFolderId, String resourceId, String resourceURL, String focusEntityId) {
		// A link needs either the complete server, project and resource id triple or a URL;
		// anything else is dropped.
		if (
				(resourceServerId == null || resourceFolderId == null || resourceId == null)
				&&
				(resourceURL == null)
			) {
			return;
		}
		ObjectId rlid = null;
		if (id == null) {
			rlid = new ObjectId();
		} else {
			rlid = new ObjectId(id);
		}
		// A link first seen here is queued in _vResourceLinks for the next group; one already
		// recorded under the same id, by this method or by addResourceLinkAppearance, is updated
		// in place and not queued.
		ResourceLinkInfo rli = (ResourceLinkInfo)_resourceLinks.get(rlid);
		if (rli == null) {
			rli = new ResourceLinkInfo();
			rli.id = rlid;
			_resourceLinks.put(rlid, rli);
			
			//If I have ANY input from here, I can add myself to the vector that will need to be parsed 
			//		when a ResourceGroup comes in. (this is so that I can avoid having to control my own need for a ResourceGroup.)
			_vResourceLinks.add(rli);
		}
		
		// Label, description and name are overwritten on every call, so a repeated declaration
		// without them clears them.
		rli.label = XMLHelper.b64decodeIfNeeded(label);
		rli.description = XMLHelper.b64decodeIfNeeded(description);
		rli.cachedName = XMLHelper.b64decodeIfNeeded(resourceName);
		if (resourceMIMEType != null) {
			try {
				// If the MIMEType constructor throws InvalidParameterXcp, the earlier MIME type
				// stays.
				rli.mimeType = new MIMEType(XMLHelper.b64decodeIfNeeded(resourceMIMEType));
			}catch (InvalidParameterXcp xcp) {}
		}
		
		// The reference is built only from a complete triple, without decoding: server "s1",
		// project "p1" and resource "r1" give "serverId=s1;projectId=p1;resourceId=r1;". If
		// ResourceReference throws InvalidParameterXcp, rr keeps its earlier value.
		String refString = "";
		if (resourceServerId != null && resourceFolderId != null && resourceId != null) {
			refString += "serverId="+resourceServerId+";";
			refString += "projectId="+resourceFolderId+";";
			refString += "resourceId="+resourceId+";";
		}
		if (resourceURL != null) {
			rli.resourceURL = XMLHelper.b64decodeIfNeeded(resourceURL);  
		}
		if (refString.length() > 0) {
			try {
				rli.rr = new ResourceReference(refString);
			} catch (InvalidParameterXcp xcp) {}
		}
		
		
		if (focusEntityId != null) {
			rli.focus = new ObjectId(focusEntityId);
		}
	}
	
	
    //Concept Appearance
    public void addConceptAppearance(String id, String x, String y, String width, String height, String minWidth, String minHeight, String maxWidth, String expanded, String drawOrder
    , String fontName, String fontSize, String fontStyle, String fontColor, String fontLeading, String blankLineHeight, String textMargin, String textAlignment
    , String backgroundColor, String backgroundImage, String backgroundImageStyle, String backgroundImageLayout
    , String borderColor, String borderStyle, String borderThickness, String borderShape, String borderShapeRRARC
    , String shadowColor, String stylesheetId, String groupChildSpace, String groupParentSpace) {
				
		// Concept and linking phrase appearances share addNodeAppearance, which picks the style
		// key prefix from the table passed last.
		addNodeAppearance(id, x, y, width, height, minWidth, minHeight, maxWidth, expanded, drawOrder
			    , fontName, fontSize, fontStyle, fontColor, fontLeading, blankLineHeight, textMargin, textAlignment
			    , backgroundColor, backgroundImage, backgroundImageStyle, backgroundImageLayout
			    , borderColor, borderStyle, borderThickness, borderShape, borderShapeRRARC
			    , shadowColor, stylesheetId, groupChildSpace, groupParentSpace, 	
			    _concepts);
	    }
	    
	 
	    
	    //Linking Phrase Appearance
	    public void addLinkingPhraseAppearance(String id, String x, String y, String width, String height, String minWidth, String minHeight, String maxWidth, String expanded, String drawOrder
	    , String fontName, String fontSize, String fontStyle, String fontColor, String fontLeading, String blankLineHeight, String textMargin, String textAlignment
	    , String backgroundColor, String backgroundImage, String backgroundImageStyle, String backgroundImageLayout
	    , String borderColor, String borderStyle, String borderThickness, String borderShape, String borderShapeRRARC
	    , String shadowColor, String stylesheetId, String groupChildSpace, String groupParentSpace) {
	    	
	    	addNodeAppearance(id, x, y, width, height, minWidth, minHeight, maxWidth, expanded, drawOrder
				    , fontName, fontSize, fontStyle, fontColor, fontLeading, blankLineHeight, textMargin, textAlignment
				    , backgroundColor, backgroundImage, backgroundImageStyle, backgroundImageLayout
				    , borderColor, borderStyle, borderThickness, borderShape, borderShapeRRARC
				    , shadowColor, stylesheetId, groupChildSpace, groupParentSpace, 	
				    _linkingPhrases);
		    }

	    //addLocalizedStyles         
		    public void addLocalizedStyle(String begin, String end, String fontName, String fontSize, String fontStyle, String fontColor) {
		    	// Each given attribute becomes its own LocalStyleInfo over the same character
		    	// range, queued until the next node appearance claims the list.
		    	LocalStyleInfo lsi = null;
		    	// A range bound that is missing, starts with '-' or fails to parse stays -99.
		    	int startIndex = -99;
		    	int endIndex = -99;
		    	if (begin != null && begin.charAt(0) != '-') {
		    		try {
		    			startIndex = Integer.parseInt(XMLHelper.b64decodeIfNeeded(begin));
			    	} catch (NumberFormatException xcp) {
			    	}
		    	}
		    	
		    	if (end != null && end.charAt(0) != '-') {
		    		try {
		    			endIndex = Integer.parseInt(XMLHelper.b64decodeIfNeeded(end));
			    	} catch (NumberFormatException xcp) {
			    	}
		    	}
		    	
		    	if (fontName != null) {
			    	lsi = new LocalStyleInfo();
			    	lsi._startIndex = startIndex;
			    	lsi._endIndex = endIndex;
			    	lsi._attrib = TextAttribute.FAMILY;
			    	lsi._value = XMLHelper.b64decodeIfNeeded(fontName);
			    	_vLocalStyles.add(lsi);
		    	}
		    	

		    	// A font size is kept only when it parses and is above zero; "10.5" gives a SIZE
		    	// entry of 10.5f.
		    	if (fontSize != null && fontSize.charAt(0) != '-') {
		    		try {
		    			Float fSize = Float.valueOf(XMLHelper.b64decodeIfNeeded(fontSize));
						if (fSize > 0) {
					    	lsi = new LocalStyleInfo();
					    	lsi._startIndex = startIndex;
					    	lsi._endIndex = endIndex;
					    	lsi._attrib = TextAttribute.SIZE;
					    	lsi._value = fSize;
					    	_vLocalStyles.add(lsi);						
						}
		    			
			    	} catch (NumberFormatException xcp) {
			    	}
		    	}
		    	
		    	if (fontColor != null) {
			    	lsi = new LocalStyleInfo();
			    	lsi._startIndex = startIndex;
			    	lsi._endIndex = endIndex;
			    	lsi._attrib = TextAttribute.FOREGROUND;
			    	lsi._value = getRGBAColor(XMLHelper.b64decodeIfNeeded(fontColor));
			    	_vLocalStyles.add(lsi);
		    	}
		    	
		    	// "plain" resets weight, posture, underline and superscript together; otherwise
		    	// the value is a list split at '|' and each known word adds one entry, so
		    	// "bold|not-italic" gives WEIGHT_BOLD and POSTURE_REGULAR while an unknown word
		    	// adds nothing.
		    	if (fontStyle != null) {
		    		fontStyle = XMLHelper.b64decodeIfNeeded(fontStyle);
		    		if (fontStyle.trim().toLowerCase().equals("plain")) {
		    			lsi = new LocalStyleInfo();
		    			lsi._startIndex = startIndex;
		    			lsi._endIndex = endIndex;
		    			lsi._attrib = TextAttribute.WEIGHT;
		    			lsi._value = TextAttribute.WEIGHT_REGULAR;
		    			_vLocalStyles.add(lsi);
		    			lsi = new LocalStyleInfo();
		    			lsi._startIndex = startIndex;
		    			lsi._endIndex = endIndex;
		    			lsi._attrib = TextAttribute.POSTURE;
		    			lsi._value = TextAttribute.POSTURE_REGULAR;
		    			_vLocalStyles.add(lsi);
		    			lsi = new LocalStyleInfo();
		    			lsi._startIndex = startIndex;
		    			lsi._endIndex = endIndex;
		    			lsi._attrib = TextAttribute.UNDERLINE;
		    			lsi._value = GraphicalNode.UNDERLINE_OFF;
		    			_vLocalStyles.add(lsi);
		    			lsi = new LocalStyleInfo();
		    			lsi._startIndex = startIndex;
		    			lsi._endIndex = endIndex;
		    			lsi._attrib = TextAttribute.SUPERSCRIPT;
		    			lsi._value = GraphicalNode.SUPERSCRIPT_OFF;
		    			_vLocalStyles.add(lsi);
		    		} else {
			    		String[] styles = fontStyle.split("\\|");
			    		String style = "";
			    		for (int i=0; i<styles.length; i++) {
			    			style = styles[i].trim().toLowerCase();
			    			lsi = new LocalStyleInfo();
			    			lsi._startIndex = startIndex;
			    			lsi._endIndex = endIndex;
			    			// The first four words must match exactly and the rest only by prefix,
			    			// so "underline-double" still gives the one-pixel low underline.
			    			if (style.equals("bold")) { lsi._attrib = TextAttribute.WEIGHT; lsi._value = TextAttribute.WEIGHT_BOLD; }
			    			else if (style.equals("not-bold")) { lsi._attrib = TextAttribute.WEIGHT; lsi._value = TextAttribute.WEIGHT_REGULAR; }
			    			else if (style.equals("italic")) { lsi._attrib = TextAttribute.POSTURE; lsi._value = TextAttribute.POSTURE_OBLIQUE; }
			    			else if (style.equals("not-italic")) { lsi._attrib = TextAttribute.POSTURE; lsi._value = TextAttribute.POSTURE_REGULAR; }
			    			else if (style.startsWith("underline")) { lsi._attrib = TextAttribute.UNDERLINE; lsi._value = TextAttribute.UNDERLINE_LOW_ONE_PIXEL; }
			    			else if (style.startsWith("not-underline")) { lsi._attrib = TextAttribute.UNDERLINE; lsi._value = GraphicalNode.UNDERLINE_OFF; }
			    			else if (style.startsWith("superscript")) { lsi._attrib = TextAttribute.SUPERSCRIPT; lsi._value = TextAttribute.SUPERSCRIPT_SUPER; }
			    			else if (style.startsWith("subscript")) { lsi._attrib = TextAttribute.SUPERSCRIPT; lsi._value = TextAttribute.SUPERSCRIPT_SUB; }
			    			else if (style.startsWith("not-supersubscript")) { lsi._attrib = TextAttribute.SUPERSCRIPT; lsi._value = GraphicalNode.SUPERSCRIPT_OFF; }
			    			else { continue; }
			    			_vLocalStyles.add(lsi);
			    		}
		    		}
		    	}
		    }
	    
	    
	  //Connection Appearance
	    public void addConnectionAppearance(String id, String fromPos, String toPos, String drawOrder, String color, String style, String thickness, String type, String arrowhead, String stylesheetId) {
	    	// An id is required because the record is keyed by it; an appearance that comes before
	    	// its addConnection creates the record.
	    	if (id == null) {
				return;
			}
	    	ObjectId cid = new ObjectId(id);
			ConnectionInfo ci = (ConnectionInfo)_connections.get(cid);
			if (ci == null) {
				ci = new ConnectionInfo();
				ci.id = cid;
				_connections.put(cid, ci);
			}
			
			if (fromPos != null) {
				// Unknown position names become 0 through getAlignment.
				ci.firstConnPt = getAlignment(XMLHelper.b64decodeIfNeeded(fromPos));
			}

			if (toPos != null) {
				ci.secondConnPt = getAlignment(XMLHelper.b64decodeIfNeeded(toPos));
			}
			
			// Each appearance gets its own style sheet under a fresh id, registered in
			// _styleSheets so fixUpReferences builds it, with "_Default_" as parent when no sheet
			// is named; a second appearance for the same connection replaces the sheet on the
			// record.
			ci.styleSheet = getConnectionStyleSheet(color, style, thickness, type, arrowhead);
			ci.styleSheet.id = new ObjectId();
			_styleSheets.put(ci.styleSheet.id, ci.styleSheet);
			if (stylesheetId == null) {
				stylesheetId = "_Default_";
			}
			ci.styleSheet.parent_ss_id = new ObjectId(stylesheetId);
			
			// Control points queued by addConnectionPoint since the last appearance go to this
			// connection; with none queued, vCtrlPts keeps its earlier value.
			if (!_vConnectionCtrlPts.isEmpty()) {
				ci.vCtrlPts = _vConnectionCtrlPts;
				_vConnectionCtrlPts = new Vector(2);
			}
		}
	    
	    public static int getAlignment(String text) {
			// Accepts a position word or its digit, trimmed and lowercased, numbered clockwise
			// from top at 1 to top-left at 8: "Right" or "3" give 3, and anything else gives 0.
			// The text must be non-null.
			String sTmp = text.trim().toLowerCase();
			if (sTmp.equals("bottom") || sTmp.equals("5")) {
				return 5;
			}
			if (sTmp.equals("bottom-left") || sTmp.equals("6")) {
				return 6;
			}
			if (sTmp.equals("bottom-right") || sTmp.equals("4")) {
				return 4;
			}
			if (sTmp.equals("left") || sTmp.equals("7")) {
				return 7;
			}
			if (sTmp.equals("right") || sTmp.equals("3")) {
				return 3;
			}
			if (sTmp.equals("top") || sTmp.equals("1")) {
				return 1;
			}
			if (sTmp.equals("top-left") || sTmp.equals("8")) {
				return 8;
			}
			if (sTmp.equals("top-right") || sTmp.equals("2")) {
				return 2;
			}
			
			//unknown alignment
			return 0;
		}
	    
	    
	    
	    //Connection Point source is from cmap xml source!!!
	    public void addConnectionPoint(String x, String y) {
	    	// A null coordinate or one starting with '-' drops the point; otherwise both must
	    	// parse or none is added, so "120" and "45" add ExtPoint(120, 45).
	    	if (x == null || y == null || x.charAt(0)=='-' || y.charAt(0)=='-') {
	    		return;
	    	}
	    	try {
				int ix = Integer.parseInt(XMLHelper.b64decodeIfNeeded(x));
				int iy = Integer.parseInt(XMLHelper.b64decodeIfNeeded(y));
				_vConnectionCtrlPts.add(new ExtPoint(ix, iy));
			} catch (NumberFormatException xcp) {
			}
	    }

	    
	    //Resource Link Appearance
	    public void addResourceLinkAppearance(String id, String fontName, String fontSize, String fontStyle, String fontColor, String backgroundColor, String stylesheetId) {
	    	// An id is required; the record is found or created, but unlike addResourceLink it is
	    	// not queued for a resource group here.
	    	if (id == null) {
				return;
			}
	    	ObjectId rlid = new ObjectId(id);
			ResourceLinkInfo rli = (ResourceLinkInfo)_resourceLinks.get(rlid);
			if (rli == null) {
				rli = new ResourceLinkInfo();
				rli.id = rlid;
				_resourceLinks.put(rlid, rli);
			}
			
			// Each call builds a fresh style sheet with a new id, registers it for fixUpReferences
			// and defaults its parent to "_Default_".
			rli.styleSheet = getResourceLinkStyleSheet(fontName, fontSize, fontStyle, fontColor, backgroundColor);
			rli.styleSheet.id = new ObjectId();
			_styleSheets.put(rli.styleSheet.id, rli.styleSheet);
			if (stylesheetId == null) {
				stylesheetId = "_Default_";
			}
			rli.styleSheet.parent_ss_id = new ObjectId(stylesheetId);
			
		}
	    
	    
	    
	    //<stylesheet
	    //    id="string"
	    //    parentId="string">
	    //
	    public void addStyleSheet(String id, String name, String parentId) {
	    	// Without an id a fresh one is generated; the record is found or created through
	    	// getStyleSheetInfo.
	    	if (id == null) {
	    		id = new ObjectId().toString();
	    	}
	    	StyleSheetInfo ssi = getStyleSheetInfo(id);
	    	if (name != null) {
 				name = XMLHelper.b64decodeIfNeeded(name);
			}
	    	ssi.name = name;

	    	// Every sheet except one named "_Default_" gets "_Default_" as parent when none is
	    	// given, which makes the default sheet the root of the parent chain.
	    	if (parentId == null && (name == null || !name.equals("_Default_"))) {
				parentId = "_Default_";
			}
	    	ssi.parent_ss_id = new ObjectId(parentId);
	    	
	    	// Styles merged into _htStyles by the addStyleSheet style methods since the last sheet
	    	// become this sheet's table; with none pending, the sheet keeps the styles it already
	    	// had.
	    	if (!_htStyles.isEmpty()) {
	    		ssi.styles = _htStyles;
	    		_htStyles = new Hashtable(23);
	    	}
	    }

	    //Style sheet styles...
	    
	    //<stylesheet styles for maps
	    //	    backgroundColor="covered-string"
	    //	    backgroundImage="covered-string"
	    //	    backgroundImageStyle="covered-string"
	    
	    public void addStyleSheetMapStyle(	    
	    		String backgroundColor, 
	    		String backgroundImage, 
	    		String imageStyle, 	    		
	    		String imageTopLeft, 	    		
	    		String imageBottomRight,
	    						 	    		
	    		String width, 
	    		String height) {

	    	// Adds map-level entries to the pending _htStyles, which the next addStyleSheet
	    	// claims.
	    	StringTokenizer tok = null;
	    	if (backgroundColor != null) { 
	    		_htStyles.put("nlk.base.graphicalconceptmap.background.color", getRGBAColor(XMLHelper.b64decodeIfNeeded(backgroundColor)));
	    	}
	    	if (backgroundImage != null) {
	    		if (!backgroundImage.trim().toLowerCase().equals("none")) {
	    			_htStyles.put("nlk.base.graphicalconceptmap.background.bitmap", getImageInfo(backgroundImage));
	    		}
	    	}
	    	if (imageStyle != null) { 
	    		_htStyles.put("nlk.base.graphicalconceptmap.background.bitmap.draw_mode", getImageDrawMode(XMLHelper.b64decodeIfNeeded(imageStyle)));
	    	}
	    	// Top-left and bottom-right are "x,y" pairs; "10,20" sets x1 to 10 and y1 to 20, and a
	    	// part containing "undefine" is skipped. Bottom-right is read only inside this block,
	    	// so it is ignored without a top-left value, and any failure, such as a missing part
	    	// or a non-number, is printed and stops the rest while keeping entries already added.
	    	if (imageTopLeft != null) {
	    		tok = new StringTokenizer(XMLHelper.b64decodeIfNeeded(imageTopLeft), ",");
		    	try {
		    		String sTmp = null;
		    		if ((sTmp = tok.nextToken().trim()) != null) {
		    			if (sTmp.toLowerCase().indexOf("undefine") == -1) {
		    				_htStyles.put("nlk.base.graphicalconceptmap.background.bitmap.x1", Integer.valueOf(sTmp));
		    			}
		    		}
		    		
		    		if ((sTmp = tok.nextToken().trim()) != null) {
		    			if (sTmp.toLowerCase().indexOf("undefine") == -1) {
		    				_htStyles.put("nlk.base.graphicalconceptmap.background.bitmap.y1", Integer.valueOf(sTmp));
		    			}
		    		}
		    		
		    		if (imageBottomRight != null) {
			    		tok = new StringTokenizer(XMLHelper.b64decodeIfNeeded(imageBottomRight), ",");
			    		if ((sTmp = tok.nextToken().trim()) != null) {
			    			if (sTmp.toLowerCase().indexOf("undefine") == -1) {
			    				_htStyles.put("nlk.base.graphicalconceptmap.background.bitmap.x2", Integer.valueOf(sTmp));
			    			}
			    		}
			    		
			    		if ((sTmp = tok.nextToken().trim()) != null) {
			    			if (sTmp.toLowerCase().indexOf("undefine") == -1) {
			    				_htStyles.put("nlk.base.graphicalconceptmap.background.bitmap.y2", Integer.valueOf(sTmp));
			    			}
			    		}
		    		}
		    	} catch (Exception xcp) {
		    		//For now, I don't care to recover from this...
		    		System.out.println("***>>> Error parsing map background position. ("+imageTopLeft+")"+(imageBottomRight==null?"":"("+imageBottomRight+")"));
		    		xcp.printStackTrace();
		    	}
	    	}
	    	// Width and height of exactly "-1" are skipped; other values that fail to parse are
	    	// stored as -1.
	    	if (width != null && !width.trim().equalsIgnoreCase("-1")) { 
	    		_htStyles.put("nlk.base.graphicalconceptmap.width", getInteger(XMLHelper.b64decodeIfNeeded(width), -1));
	    	}
	    	if (height != null && !height.trim().equalsIgnoreCase("-1")) { 
	    		_htStyles.put("nlk.base.graphicalconceptmap.height", getInteger(XMLHelper.b64decodeIfNeeded(height), -1));
	    	}
	    }
	    
	    //backgroundColor="rgba(r,g,b,a)"
	    //backgroundImage="covered-bitmap-identifier-string"
	    //backgroundImageStyle="one-of|not-drawn|tiled|scaled|cropped"
	    //backgroundImageLayout="one-of|topLeft|top|topRight|left|center|right|bottomLeft|bottom|bottomRight"

	    //<stylesheet style for concepts...
	    //    fontName="covered-string"
	    //    fontSize="covered-string"
	    //    fontStyle="plain" or a list like fontStyle="bold|italic|underline|superscript|subscript|not-underline|..."

	    public void addStyleSheetConceptStyle(
	    		
	    	    String fontName, 
	    	    String fontSize, 
	    	    String fontStyle, 
	    	    String fontColor, 

	    	    String fontLeading, 
	    	    
	    	    String blankLineHeight,   
	    	    String textMargin,
	    	    String textAlignment, 
	    	    
	    		String backgroundColor, 
	    		String backgroundImage, 
	    		String backgroundImageStyle, 
	    		String backgroundImageLayout, 

	    		String borderColor, 
	    		String borderStyle, 
	    		
	    		String borderThickness, 
	    		String borderShape, 
	    		
	    		String borderShapeRRARC, 
	    		String shadowColor,
	    		String minWidth,
	    		String minHeight,
	    		String maxWidth,
	    		String groupChildSpace,
	    		String groupParentSpace) {

	    	// Concept styles go into the pending table under the concept style prefix; the linking
	    	// phrase method below does the same under its own prefix.
	    	addStyleSheetNodeStyle(    			    	    
	    	    fontName, 
	    	    fontSize, 
	    	    fontStyle, 
	    	    fontColor, 
	    		fontLeading, 
	    	    blankLineHeight,   
	    	    textMargin,
	    	    textAlignment, 	    	    
	    		backgroundColor, 
	    		backgroundImage, 
	    		backgroundImageStyle, 
	    		backgroundImageLayout, 
	    		borderColor, 
	    		borderStyle, 	    		
	    		borderThickness, 
	    		borderShape, 
	    		borderShapeRRARC, 
	    		shadowColor,
	    		minWidth,
	    		minHeight,
	    		maxWidth,
	    		groupChildSpace,
	    		groupParentSpace,
	    		GraphicalConcept.getEntityStyleType());
	    }
	    
	   
	    //backgroundColor="rgba(r,g,b,a)"
	    //backgroundImage="covered-bitmap-identifier-string"
	    //backgroundImageStyle="one-of|not-drawn|tiled|scaled|cropped"
	    //imageLayoutFlags="one-of|topLeft|top|topRight|left|center|right|bottomLeft|bottom|bottomRight;

	    public void addStyleSheetLinkingPhraseStyle(
	    		
	    	    String fontName, 
	    	    String fontSize, 
	    	    String fontStyle, 
	    	    String fontColor, 

	    	    String fontLeading, 
	    	    
	    	    String blankLineHeight,   
	    	    String textMargin,
	    	    String textAlignment, 
	    	    
	    		String backgroundColor, 
	    		String backgroundImage, 
	    		String backgroundImageStyle, 
	    		String backgroundImageLayout, 

	    		String borderColor, 
	    		String borderStyle, 
	    		
	    		String borderThickness, 
	    		String borderShape, 
	    		
	    		String borderShapeRRARC, 
	    		String shadowColor,
	    		String minWidth,
	    		String minHeight,
	    		String maxWidth,
	    		String groupChildSpace,
	    		String groupParentSpace) {
		    	addStyleSheetNodeStyle(
		    	    	fontName, 
	    	    	    fontSize, 
	    	    	    fontStyle, 
	    	    	    fontColor, 
	    	    		fontLeading, 
	    	    	    blankLineHeight,   
	    	    	    textMargin,
	    	    	    textAlignment, 
	    	    	    
	    	    		backgroundColor, 
	    	    		backgroundImage, 
	    	    		backgroundImageStyle, 
	    	    		backgroundImageLayout, 

	    	    		borderColor, 
	    	    		borderStyle, 
	    	    		
	    	    		borderThickness, 
	    	    		borderShape, 
	    	    		
	    	    		borderShapeRRARC, 
	    	    		shadowColor,
	    	    		minWidth,
	    	    		minHeight,
	    	    		maxWidth,
	    	    		groupChildSpace,
	    	    		groupParentSpace,
	    	    		GraphicalLinkingPhrase.getEntityStyleType());
		    }    

	    //<stylesheet style for propagatable connection styles...
	    
	    public void addStyleSheetConnectionStyle(String color, String style, String thickness, String type, String arrowhead){
	    	// Builds a temporary sheet only to reuse its key naming and merges its entries into
	    	// the pending table; that sheet is never registered.
	    	StyleSheetInfo ssi =  getConnectionStyleSheet(color, style, thickness, type, arrowhead);
	    	_htStyles.putAll(ssi.styles);
	    }
	    
	  //<stylesheet style for propagatable resource link styles...
	    public void addStyleSheetResourceStyle(String fontName, String fontSize, String fontStyle, String fontColor, String backgroundColor){

	    	StyleSheetInfo ssi =  getResourceLinkStyleSheet(fontName, fontSize, fontStyle, fontColor, backgroundColor);
			_htStyles.putAll(ssi.styles);	    	
	    	
	    }
	    
	    
	    /**
	     * The value type is chosen from the key: keys ending "bitmap" get the shared ImageInfo
	     * placeholder for that id, "color" an ExtColor, and "insets" an ExtInsets unless the value
	     * starts with '-'. Other values become a Boolean for exact "true" or "false", an Integer
	     * when Integer.decode accepts them, so "0x10" gives 16 and "010" gives 8, and otherwise
	     * stay strings.
	     */
	    public void addStyleSheetStyle(String key, String value) {
	    	if (key == null || value == null) {
				return;
			}
	    	
	    	if (key.endsWith("bitmap")) {
	    		ObjectId imgId = new ObjectId(value);
				ImageInfo ii = (ImageInfo)_images.get(imgId);
				if (ii == null) {
					ii = new ImageInfo();
					ii.id = imgId;
					_images.put(imgId, ii);
				}
				_htStyles.put(key, ii);
	    	} else if (key.endsWith("color")) {
	    		ExtColor color = new ExtColor(value);
	    		_htStyles.put(key, color);
	    	} else if (key.endsWith("insets") && value.charAt(0) != '-') {
				ExtInsets insets = new ExtInsets(value);
	    		_htStyles.put(key, insets);
	    	} else if (value.equals("false") || value.equals("true")) {
	    		_htStyles.put(key, Boolean.valueOf(value));
	    	} else {
	    		try {
	    			Integer i = Integer.decode(value);
	    			if (i != null) {
	    				_htStyles.put(key, i);
	    			}
	    		} catch (NumberFormatException nfe) {
	    			_htStyles.put(key, value);
	    		}
	    	}
	    }

	    
		/**
		 * Claims the pending property table for the given id; with nothing pending no entry is
		 * made, and a second list for the same id replaces the first.
		 */
		public void addExtraPropertyList(String id) {
			if (_htProperties.isEmpty()) {
				return;
			}
			_htExtraProps.put(new ObjectId(id), _htProperties);
			
			_htProperties = new Hashtable(5);
		}
		
		/**
		 * Works like addExtraPropertyList but stores into the graphical table read by the second
		 * half of fixUpReferences.
		 */
		public void addExtraGraphicalPropertyList(String id) {
			if (_htProperties.isEmpty()) {
				return;
			}
			_htExtraGProps.put(new ObjectId(id), _htProperties);
			
			_htProperties = new Hashtable(5);
			
		}
	    
	    /**
	     * Key and value are decoded first; a value that begins, after trimming and lowercasing,
	     * with an XML declaration is read back into an object with java.beans.XMLDecoder, and on
	     * any failure the text is stored instead. A repeated key replaces the earlier value.
	     */
	    public void addExtraProperty(String key, String value) {
			if (key == null || value == null) {
				return;
			}
			
			key = XMLHelper.b64decodeIfNeeded(key);
			value = XMLHelper.b64decodeIfNeeded(value);
			if (value.trim().toLowerCase().startsWith("<?xml ver")) {
				//decode XML to object...
				try {
					ByteArrayInputStream bais = new ByteArrayInputStream(value.getBytes());
					XMLDecoder xd = new XMLDecoder(bais);
					
					Object oValue = xd.readObject();
					_htProperties.put(key, oValue);
				} catch (Exception xcp) {
					System.out.println("***>>> Tried to decode XML and failed : ["+key+"] = "+value);
					_htProperties.put(key, value);
				}
			} else {
				_htProperties.put(key, value);
			}
		}
	    

/////////////////////////////////
	//Helper methods for initialization
/////////////////////////////////
	    
	    public Date parseISO8601Date(String date) {
	    	// Picks a SimpleDateFormat pattern from the shape of the string; without 'T' the
	    	// hyphen count decides, so "2005" uses yyyy, "2005-06" uses yyyy-MM and more parts use
	    	// yyyy-MM-dd. Any exception, including a null input or a parse failure, prints the
	    	// trace and returns the current time, so the result is never null.
	    	Date d = null;
	    	
	    	try {
		    	String sTmp = date, dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SZ";
		    	String[] args = null;
		    	if (date.indexOf("T") == -1) {
		    		args = date.split("-");
		    		if (args.length == 1) {
		    			dateFormat = "yyyy";
		    		} else if (args.length == 2) {
		    			dateFormat = "yyyy-MM";
		    		} else {
		    			dateFormat = "yyyy-MM-dd";
		    		}
		    	} else {
		    		//drop the colon in the zone offset
		    		sTmp = date.substring(0, date.length()-3)+date.substring(date.length()-2,date.length());;
			    	// After the cut, a time without a fraction is matched by colon count:
			    	// "2005-06-07T19:47-05:00" becomes "2005-06-07T19:47-0500" with two colon
			    	// parts and pattern HH:mmZ, while a time with seconds has three parts and uses
			    	// HH:mm:ssZ.
			    	if (sTmp.indexOf(".") == -1) {
			    		args = sTmp.split(":");
			    		if (args.length == 2) {
			    			dateFormat = "yyyy-MM-dd'T'HH:mmZ";
			    		} else {
			    			dateFormat = "yyyy-MM-dd'T'HH:mm:ssZ";
			    		}
			    	} else {  // in the form 2005-06-07T19:47:27.00Z, which is not what we expect... 
			    		//replace the offset info...
			    		if ((!sTmp.isEmpty()) && (sTmp.endsWith(".00Z"))) {
			    			// An input such as "2005-06-07T19:47:27.000Z" reads "…27.00Z" after
			    			// the earlier cut and becomes "…27Z", parsed with the ISO zone letter
			    			// X.
			    			sTmp = sTmp.replace(".00Z", "Z");
			    			dateFormat = "yyyy-MM-dd'T'HH:mm:ssX";
			    		} else {
			    			// Otherwise one fraction digit and the last five characters are kept:
			    			// "2005-06-07T19:47:27.123-05:00" becomes
			    			// "2005-06-07T19:47:27.1-0500", whose single digit SimpleDateFormat
			    			// reads as 1 millisecond.
			    			sTmp = sTmp.substring(0, sTmp.indexOf(".")+2) + sTmp.substring(sTmp.length()-5,sTmp.length());
			    			dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SZ";
			    		}
			    		
			    		
			    	}
		    	}
		    	
		    	SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		    	d = sdf.parse(sTmp);
		    	
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		d = new Date();
	    	}
	    	return d;
	    }
	    
	    
	    //This is a wrapper for all the methods which expect to have private storage allocations...
	    protected void addNode(String id, String label, String parentId, String shortComment, String longComment, String uri, String editLocked, Hashtable htNodes, String weight, String weightIsChangeable, String groupType, String groupOrder, String groupConnected) {
			// Decodes the text fields, finds or creates the record in the given table and
			// overwrites label, comments, uri and lock flag on every call. Without an id the label
			// serves as the lookup key, or a fresh id when there is no label.
			ObjectId nid = null;
			
			label = XMLHelper.b64decodeIfNeeded(label);
			shortComment = XMLHelper.b64decodeIfNeeded(shortComment);
			longComment = XMLHelper.b64decodeIfNeeded(longComment);
			uri = XMLHelper.b64decodeIfNeeded(uri);
			
			if (id == null) {
				if (label != null) {
					nid = new ObjectId(label);
				} else {
					nid = new ObjectId();
				}
			} else {
				nid = new ObjectId(id);
			}
			NodeInfo ni = (NodeInfo)htNodes.get(nid);
			if (ni == null) {
				ni = new NodeInfo();
				htNodes.put(nid, ni);
			}
			
			ni.label = label;
			if (ni.label == null) {
				ni.label = "";
			}
			ni.id = nid;
			if (id == null) {
				ni.id = new ObjectId();
			}
			if (parentId != null) {
				ni.parent_id = new ObjectId(parentId);
			}
			ni.shortComment = shortComment;
			ni.longComment = longComment;
			ni.uri = uri;
			// Only "true", trimmed and in any case, locks the node.
			ni.editLocked = (editLocked != null && editLocked.trim().equalsIgnoreCase("true"));
			
			// "stack" gives group type 1 and "tree" gives 2; any other word leaves the previous
			// value.
			if (groupType != null) {
				groupType = groupType.trim().toLowerCase();
				if (groupType.equals("stack")) {
					ni.groupType = Integer.valueOf(1);
				} else if (groupType.equals("tree")) {
					ni.groupType = Integer.valueOf(2);
				}
			}
			// A group order, like the weight below, that starts with '-' is skipped and keeps its
			// previous value, while one that fails to parse is cleared to null.
			if (groupOrder != null) {
				if (groupOrder.charAt(0) != '-') {
					try {
						ni.groupOrder = Integer.valueOf(groupOrder.trim());
					} catch (NumberFormatException nfe) {
						ni.groupOrder = null;
					}
				}
			}
			
			
			// Only "true" sets groupConnected; this method never sets it to FALSE, so other values
			// leave it as it was.
			if (groupConnected != null && groupConnected.trim().toLowerCase().equalsIgnoreCase("true")) {
				ni.groupConnected = Boolean.TRUE;
			}
			
			if (weight != null) {
				if (weight.charAt(0) != '-') {
					try {
						ni.weight = Double.parseDouble(weight.trim());
					} catch (NumberFormatException xcp) {
						ni.weight = null;
					}
				}
			}
			
			if (weightIsChangeable != null) {
				weightIsChangeable = weightIsChangeable.trim().toLowerCase();
				// "true" or "yes" gives TRUE and any other given value gives FALSE, while a
				// missing one leaves the field as it was.
				if (weightIsChangeable.equals("true") || weightIsChangeable.equals("yes")) {
					ni.weightIsChangeable = Boolean.TRUE;
				} else {
					ni.weightIsChangeable = Boolean.FALSE;
				}
			}
			
			// Rules queued by addIfRule since the last node attach here for concepts and linking
			// phrases alike, though generateConceptMap passes them on only for linking phrases.
			if (!_vRules.isEmpty()) {
				ni.vRules = _vRules;
				_vRules = new ExtVector();
			}
			
		}
	    

	    //this is a wrapper for all of the methods which expect to find the NodeInfo in a particular location, for example, for the nodeAppearances, we could reference concepts or linking phrase objects
	    protected void addNodeAppearance(String id, String x, String y, String width, String height, String minWidth, String minHeight, String maxWidth, String expanded, String drawOrder
	    , String fontName, String fontSize, String fontStyle, String fontColor, String fontLeading, String blankLineHeight, String textMargin, String textAlignment
	    , String backgroundColor, String backgroundImage, String backgroundImageStyle, String backgroundImageLayout
	    , String borderColor, String borderStyle, String borderThickness, String borderShape, String borderShapeRRARC
	    , String shadowColor, String stylesheetId, String groupChildSpace, String groupParentSpace, 	    
	    Hashtable htNodes) {

			// An id is required; the record is found or created so an appearance may come before
			// its node declaration.
			if (id == null) {
				return;
			}
			ObjectId nid = new ObjectId(id);
			NodeInfo ni = (NodeInfo)htNodes.get(nid);
			if (ni == null) {
				ni = new NodeInfo();
				ni.id = nid;
				htNodes.put(nid, ni);
			}
			
			// Each coordinate or size starting with '-' is skipped and keeps its previous value,
			// initially -1, while one that fails to parse resets it to -1; the '-' test is on the
			// raw, possibly base64, string.
			if (x != null) {
				if ( x.charAt(0) != '-') {
					try {
						ni.x = Integer.parseInt(XMLHelper.b64decodeIfNeeded(x));
					} catch (NumberFormatException nfe) {
						ni.x = -1;
					}
				}
				}
			if (y != null) {
				if ( y.charAt(0) != '-') {
					try {
						ni.y = Integer.parseInt(XMLHelper.b64decodeIfNeeded(y));
					} catch (NumberFormatException nfe) {
						ni.y = -1;
					}
				}
			}		
			
			if (width != null) {
				if ( width.charAt(0) != '-') {
					try {
						ni.width = Integer.parseInt(XMLHelper.b64decodeIfNeeded(width));
					} catch (NumberFormatException nfe) {
						ni.width = -1;
					}
				}
				}
			if (height != null) {
				if ( height.charAt(0) != '-') {
					try {
						ni.height = Integer.parseInt(XMLHelper.b64decodeIfNeeded(height));
					} catch (NumberFormatException nfe) {
						ni.height = -1;
					}
				}
			}		
			if (minWidth != null) {
				if ( minWidth.charAt(0) != '-') {
					try {
						ni.minWidth = Integer.parseInt(XMLHelper.b64decodeIfNeeded(minWidth));
					} catch (NumberFormatException nfe) {
						ni.minWidth = -1;
					}
				}
				}
			if (minHeight != null) {
				if ( minHeight.charAt(0) != '-') {
					try {
						ni.minHeight = Integer.parseInt(XMLHelper.b64decodeIfNeeded(minHeight));
					} catch (NumberFormatException nfe) {
						ni.minHeight = -1;
					}
				}
			}		
			
			if (expanded != null) {
				ni.bExpanded = XMLHelper.b64decodeIfNeeded(expanded).equalsIgnoreCase("true");
			}
			
			// Draw order is parsed without base64 decoding and falls back to 0.
			if (drawOrder != null) {
				if ( drawOrder.charAt(0) != '-') {
					try {
						ni.drawOrder = Integer.parseInt(drawOrder);
					} catch (NumberFormatException nfe) {
						ni.drawOrder = 0;
					}
				}
			}
			
			String stylePrefix = "";
			// The prefix is chosen by identity: only the _concepts table itself gets the concept
			// prefix, and any other table gets the linking phrase prefix.
			if (htNodes == _concepts) {
				stylePrefix = GraphicalConcept.getEntityStyleType();
			} else {
				stylePrefix = GraphicalLinkingPhrase.getEntityStyleType();
			}
			
			// minWidth and minHeight feed both the NodeInfo fields set above and the width and
			// height style keys of this sheet.
			ni.styleSheet = getNodeStyleSheet(fontName, fontSize, fontStyle, fontColor, fontLeading, blankLineHeight, textMargin, textAlignment, backgroundColor, backgroundImage, backgroundImageStyle, backgroundImageLayout, borderColor, borderStyle, borderThickness, borderShape, borderShapeRRARC, shadowColor, minWidth, minHeight, maxWidth, groupChildSpace, groupParentSpace, stylePrefix);
			
			// Each appearance gets its own style sheet under a fresh id, registered so
			// fixUpReferences builds it, with "_Default_" as parent unless another sheet is named.
			ni.styleSheet.id = new ObjectId();
			_styleSheets.put(ni.styleSheet.id, ni.styleSheet);
			if (stylesheetId == null) {
				stylesheetId = "_Default_";
			}
			ni.styleSheet.parent_ss_id = new ObjectId(stylesheetId);
			
			// Local styles from addLocalizedStyle since the last appearance attach here; without
			// any, earlier ones stay on the record.
			if (!_vLocalStyles.isEmpty()) {
				ni.localStyles = _vLocalStyles;
				_vLocalStyles = new Vector(5);
			}
			
	    }
	    
	    
	    public void addStyleSheetNodeStyle(	    
	    	    String fontName, 
	    	    String fontSize, 
	    	    String fontStyle, 
	    	    String fontColor, 

	    		String fontLeading, 
	    	    
	    	    String blankLineHeight,   
	    	    String textMargin,
	    	    String textAlignment, 
	    	    	    
	    		String backgroundColor, 
	    		String backgroundImage, 
	    		String backgroundImageStyle, 
	    		String backgroundImageLayout, 

	    		String borderColor, 
	    		String borderStyle, 
	    		
	    		String borderThickness, 
	    		String borderShape, 
	    		
	    		String borderShapeRRARC, 
	    		String shadowColor,
	    		String minWidth,
	    		String minHeight,
	    		String maxWidth,
	    		String groupChildSpace,
	    		String groupParentSpace,
	    		String NodeStylePrefix) {

	    	// Unlike addNodeAppearance, the sheet built here is not registered; only its entries
	    	// join the pending table for the next addStyleSheet.
	    	StyleSheetInfo ssi = getNodeStyleSheet(fontName, fontSize, fontStyle, fontColor, fontLeading, blankLineHeight, textMargin, textAlignment, backgroundColor, backgroundImage, backgroundImageStyle, backgroundImageLayout, borderColor, borderStyle, borderThickness, borderShape, borderShapeRRARC, shadowColor, minWidth, minHeight, maxWidth, groupChildSpace, groupParentSpace, NodeStylePrefix);
						
	    	_htStyles.putAll(ssi.styles);	    	
	    }
	    
	    
	    /**
	     * Builds an unregistered StyleSheetInfo whose keys all start with the given prefix; only
	     * supplied attributes are stored. A numeric value starting with '-' is skipped, and one
	     * that fails to parse takes a fixed fallback: 12 for font size, 1 for border thickness, 15
	     * for the group spaces, 15.0 for the corner arc and NaN for leading and blank line height.
	     */
	    public StyleSheetInfo getNodeStyleSheet(	    
	    	    String fontName, 
	    	    String fontSize, 
	    	    String fontStyle, 
	    	    String fontColor, 

	    		String fontLeading, 
	    	    
	    	    String blankLineHeight,   
	    	    String textMargin,
	    	    String textAlignment, 
	    	    	    
	    		String backgroundColor, 
	    		String backgroundImage, 
	    		String backgroundImageStyle, 
	    		String backgroundImageLayout, 

	    		String borderColor, 
	    		String borderStyle, 
	    		
	    		String borderThickness, 
	    		String borderShape, 
	    		
	    		String borderShapeRRARC, 
	    		String shadowColor,
	    		String minWidth,
	    		String minHeight,
	    		String maxWidth,
	    		String groupChildSpace,
	    		String groupParentSpace,
	    		String NodeStylePrefix) {
	    
	    	StyleSheetInfo ssi = new StyleSheetInfo();
    		
	    	if (fontName != null) { 
	    		ssi.styles.put(NodeStylePrefix+".text.font.name", XMLHelper.b64decodeIfNeeded(fontName)); 
	    	}
	    	if (fontSize != null && fontSize.charAt(0) != '-') { 
	    		ssi.styles.put(NodeStylePrefix+".text.font.size", getInteger(XMLHelper.b64decodeIfNeeded(fontSize), 12));
	    	}
	    	if (fontStyle != null) { 
	    		ssi.styles.put(NodeStylePrefix+".text.font.style", getNodeFontStyle(XMLHelper.b64decodeIfNeeded(fontStyle)));
	    	}
	    	if (fontLeading != null && fontLeading.charAt(0) != '-') { 
	    		ssi.styles.put(NodeStylePrefix+".text.font.leading", getFloat(XMLHelper.b64decodeIfNeeded(fontLeading), Float.NaN));
	    	}
	    	if (blankLineHeight != null && blankLineHeight.charAt(0) != '-') { 
	    		ssi.styles.put(NodeStylePrefix+".text.blank.line.height", getFloat(XMLHelper.b64decodeIfNeeded(blankLineHeight), Float.NaN));
	    	}
	    	if (fontColor != null) { 
	    		ssi.styles.put(NodeStylePrefix+".text.color", getRGBAColor(XMLHelper.b64decodeIfNeeded(fontColor)));
	    	}
	    	if (textMargin != null && textMargin.charAt(0) != '-') { 
	    		ssi.styles.put(NodeStylePrefix+".insets", getInsets(XMLHelper.b64decodeIfNeeded(textMargin)));
	    	}
	    	// One alignment word sets both axes: "top-left" gives horizontal 2 and vertical 4, and
	    	// "center" gives 1 for each.
	    	if (textAlignment != null) { 
	    		textAlignment = XMLHelper.b64decodeIfNeeded(textAlignment);
	    		ssi.styles.put(NodeStylePrefix+".text.horizontal_alignment", getHorizontalAlignment(textAlignment));
	    		ssi.styles.put(NodeStylePrefix+".text.vertical_alignment", getVerticalAlignment(textAlignment));
	    	}
	    	if (backgroundColor != null) { 
	    		ssi.styles.put(NodeStylePrefix+".background.color", getRGBAColor(XMLHelper.b64decodeIfNeeded(backgroundColor)));
	    	}
	    	if (backgroundImageStyle != null) { 
	    		ssi.styles.put(NodeStylePrefix+".background.bitmap.draw_mode", getImageDrawMode(XMLHelper.b64decodeIfNeeded(backgroundImageStyle)));
	    	}
	    	if (backgroundImage != null && !backgroundImage.trim().toLowerCase().equals("none")) { 
	    		ssi.styles.put(NodeStylePrefix+".background.bitmap", getImageInfo(backgroundImage));
	    	}
	    	if (backgroundImageLayout != null) { 
	    		backgroundImageLayout = XMLHelper.b64decodeIfNeeded(backgroundImageLayout);
	    		// Image layout goes through getTextAlignment, so "bottom-right" gives 3 because
	    		// the right ending is checked first.
	    		ssi.styles.put(NodeStylePrefix+".background.bitmap.layout", getTextAlignment(backgroundImageLayout));
	    	}
	    	if (borderColor != null) { 
	    		ssi.styles.put(NodeStylePrefix+".line.color", getRGBAColor(XMLHelper.b64decodeIfNeeded(borderColor)));
	    	}
	    	if (borderStyle != null) { 
	    		ssi.styles.put(NodeStylePrefix+".line.type", getLineStyle(XMLHelper.b64decodeIfNeeded(borderStyle)));
	    	}
	    	if (borderThickness != null && borderThickness.charAt(0) != '-') { 
	    		ssi.styles.put(NodeStylePrefix+".line.thickness", getInteger(XMLHelper.b64decodeIfNeeded(borderThickness), 1));
	    	}
	    	if (borderShape != null) { 
	    		ssi.styles.put(NodeStylePrefix+".border.shape", getBorderShape(XMLHelper.b64decodeIfNeeded(borderShape)));
	    	}
	    	if (borderShapeRRARC != null && borderShapeRRARC.charAt(0) != '-') { 
	    		ssi.styles.put(NodeStylePrefix+".border.shape.rrarc", getFloat(XMLHelper.b64decodeIfNeeded(borderShapeRRARC), 15.0F));
	    	}
			if (shadowColor != null) {
				shadowColor = XMLHelper.b64decodeIfNeeded(shadowColor);
				    // shadowColor="none" -- OR --
				    // shadowColor="stylesheet-shadow-color" -- OR --
				    // shadowColor="if-stylesheet-has-shadow" followed by a color -- OR --
				    // a plain color
				
				if (shadowColor.equalsIgnoreCase("none")) {
		    		ssi.styles.put(NodeStylePrefix+".border.has.shadow", Boolean.FALSE);
				} else if (shadowColor.equalsIgnoreCase("stylesheet-shadow-color")) {
		    		ssi.styles.put(NodeStylePrefix+".border.has.shadow", Boolean.TRUE);
				} else if (shadowColor.startsWith("if-stylesheet-has-shadow")) {
		    		// The prefix is 24 characters and one separator is skipped, so
		    		// "if-stylesheet-has-shadow rgba(0,0,0,255)" stores only the shadow color and
		    		// sets no has-shadow entry.
		    		ssi.styles.put(NodeStylePrefix+".border.shadow.color", getRGBAColor(shadowColor.substring(25)));
				} else {
		    		ssi.styles.put(NodeStylePrefix+".border.has.shadow", Boolean.TRUE);
		    		ssi.styles.put(NodeStylePrefix+".border.shadow.color", getRGBAColor(shadowColor));
				}
			}
			// The minimum sizes are stored under the plain width and height keys, and maxWidth as
			// a float under text.max.width.
			if (minWidth != null && minWidth.charAt(0) != '-') { 
				ssi.styles.put(NodeStylePrefix+".width", getInteger(XMLHelper.b64decodeIfNeeded(minWidth), -1));
		    }
	    	if (minHeight != null && minHeight.charAt(0) != '-') { 
	    		ssi.styles.put(NodeStylePrefix+".height", getInteger(XMLHelper.b64decodeIfNeeded(minHeight), -1));
	    	}
			if (maxWidth != null && maxWidth.charAt(0) != '-') { 
	    		ssi.styles.put(NodeStylePrefix+".text.max.width", getFloat(XMLHelper.b64decodeIfNeeded(maxWidth), -1));
	    	}
	    	if (groupChildSpace != null && groupChildSpace.charAt(0) != '-') { 
	    		ssi.styles.put(NodeStylePrefix+".group.child_space", getInteger(XMLHelper.b64decodeIfNeeded(groupChildSpace), 15));
	    	}
			if (groupParentSpace != null && groupParentSpace.charAt(0) != '-') { 
	    		ssi.styles.put(NodeStylePrefix+".group.parent_space", getInteger(XMLHelper.b64decodeIfNeeded(groupParentSpace), 15));
	    	}
	    	
	    	return ssi;
	    }
	    
	    
	    /**
	     * Connection styles use the graphicalconnection prefix; a thickness that fails to parse
	     * becomes 1, and type and arrowhead go through getLineType and getArrowheadType.
	     */
	    public StyleSheetInfo getConnectionStyleSheet(String color, String style, String thickness, String type, String arrowhead) {
	    	StyleSheetInfo ssi = new StyleSheetInfo();
	    	
	    	String kPrefix = "nlk.base.graphicalconnection";
	    	if (color != null) { 
	    		ssi.styles.put(kPrefix+".line.color", getRGBAColor(XMLHelper.b64decodeIfNeeded(color)));
	    	}
	    	if (style != null) { 
	    		ssi.styles.put(kPrefix+".line.type", getLineStyle(XMLHelper.b64decodeIfNeeded(style)));
	    	}
	    	if (thickness != null && thickness.charAt(0) != '-') { 
	    		ssi.styles.put(kPrefix+".line.thickness", getInteger(XMLHelper.b64decodeIfNeeded(thickness), 1));
	    	}
	    	if (type != null) { 
	    		ssi.styles.put(kPrefix+".line.style", getLineType(XMLHelper.b64decodeIfNeeded(type)));
	    	}
	    	if (arrowhead != null) { 
	    		ssi.styles.put(kPrefix+".direction", getArrowheadType(XMLHelper.b64decodeIfNeeded(arrowhead)));
	    	}	    	

	    	return ssi;
	    }

	    
	    /**
	     * Resource link styles use the graphicalresourcelink prefix, with font size 12 when it
	     * fails to parse and font style as the same bit mask nodes use.
	     */
	    public StyleSheetInfo getResourceLinkStyleSheet(String fontName, String fontSize, String fontStyle, String fontColor, String backgroundColor){
	    	StyleSheetInfo ssi = new StyleSheetInfo();
	    	
	    	String kPrefix = "nlk.base.graphicalresourcelink";
	    	if (fontName != null) { 
	    		ssi.styles.put(kPrefix+".text.font.name", XMLHelper.b64decodeIfNeeded(fontName)); 
	    	}
	    	if (fontSize != null && fontSize.charAt(0) != '-') { 
	    		ssi.styles.put(kPrefix+".text.font.size", getInteger(XMLHelper.b64decodeIfNeeded(fontSize), 12));
	    	}
	    	if (fontStyle != null) { 
	    		ssi.styles.put(kPrefix+".text.font.style", getNodeFontStyle(XMLHelper.b64decodeIfNeeded(fontStyle)));
	    	}
	    	if (fontColor != null) { 
	    		ssi.styles.put(kPrefix+".text.color", getRGBAColor(XMLHelper.b64decodeIfNeeded(fontColor)));
	    	}
	    	if (backgroundColor != null) { 
	    		ssi.styles.put(kPrefix+".background.color", getRGBAColor(XMLHelper.b64decodeIfNeeded(backgroundColor)));
	    	}
	    	
	    	return ssi;
	    }
	    
	 // helper access methods...
		public Integer getInteger(String text, int defaultValue) {
			// Integer.valueOf rejects null with NumberFormatException, so a null text also gives
			// the default.
			try {
				return Integer.valueOf(text);
			} catch (NumberFormatException e) {
				return Integer.valueOf(defaultValue);
			}
		}	    
		
	    public Float getFloat(String text, float defaultValue) {
			// Follows Float.valueOf, so "1e2" gives 100.0 and a non-number gives the default.
			try {
				return Float.valueOf(text);
			} catch (NumberFormatException e) {
				return Float.valueOf(defaultValue);
			}
		}

	    
	    public static Integer getNodeFontStyle(String fontStyle) {
			// Combines words split at '|' into bits, bold 1, italic 2 and any word starting
			// "underline" 4: "bold|italic" gives 3, while "plain" or unknown words give 0.
			int retVal = 0;	//plain
			String[] styles = fontStyle.split("\\|");
			String style = "";
			for (int i=0; i<styles.length; i++) {
				style = styles[i].trim().toLowerCase();
				if (style.equals("italic")) { retVal |= 2; }
				else if (style.equals("bold")) { retVal |= 1; }
				else if (style.startsWith("underline")) { retVal |= 4; }
			}
			return retVal;
		}

	    public ExtColor getRGBAColor(String color) {
	    	// Accepts "rgba(r,g,b,a)" or bare "r,g,b,a"; fewer than four parts or a non-number
	    	// gives black. Alpha only decides transparency: "rgba(255,0,0,0)" gives a transparent
	    	// red, while any other alpha, such as 128, leaves the transparency flag unset and is
	    	// otherwise dropped.
	    	if (color.toLowerCase().startsWith("rgba(")) {
	    		color = color.substring(5, color.length()-1);
	    	}
	    	
	    	String[] rgba = color.split(",");
			if (rgba.length < 4) {
				return new ExtColor(0,0,0);
			}
			try {
				int r = Integer.parseInt(rgba[0].trim());
				int g = Integer.parseInt(rgba[1].trim());
				int b = Integer.parseInt(rgba[2].trim());
				int a = Integer.parseInt(rgba[3].trim());
				ExtColor retColor = new ExtColor(r,g,b);
				if (a == 0) {
					retColor.setTransparent(true);
				}
				return retColor;
			} catch (NumberFormatException e) { }
			
			return new ExtColor(0,0,0);
		}
	    
	    public ExtInsets getInsets(String textMargin) {
			// Only a single integer is understood and it is applied to all four sides, so "6"
			// gives 6 on each; anything else prints the trace and keeps 4 on each side.
			ExtInsets insets = new ExtInsets(4,4,4,4);
			try {
				int i = Integer.parseInt(textMargin.trim());
 
				insets.top = i;
				insets.bottom = i;
				insets.left = i;
				insets.right = i;
				
			} catch (NumberFormatException xcp) {
				xcp.printStackTrace();
			}
			return insets;
		}
		
	    
	    public static Integer getTextAlignment(String alignment) {
			// Endings are checked in the order right, left, top, bottom, so "bottom-right" gives
			// 3, "top" gives 4 and an unmatched word gives 1 for center.
			int retVal = 1;	//center
			alignment = alignment.trim().toLowerCase();
			if (alignment.endsWith("right")) { retVal = 3; }
			else if (alignment.endsWith("left")) { retVal = 2; }
			else if (alignment.endsWith("top")) { retVal = 4; }
			else if (alignment.endsWith("bottom")) { retVal = 5; }
			return retVal;
		}

	    
	    public static Integer getHorizontalAlignment(String textAlignment) {
			// Horizontal alignment reads the ending of the word and getVerticalAlignment its
			// beginning: "top-right" gives horizontal 3 and vertical 4, and other words give 1.
			int retVal = 1;
			textAlignment = textAlignment.trim().toLowerCase();
			if (textAlignment.endsWith("right")) {
				retVal = 3;
			} else if (textAlignment.endsWith("left")) {
				retVal = 2;
			}
			return retVal;
		}
	    
	    public static Integer getVerticalAlignment(String textAlignment) {
			int retVal = 1;	
			textAlignment = textAlignment.trim().toLowerCase();
			if (textAlignment.startsWith("top")) {	retVal = 4; }
			else if (textAlignment.startsWith("bottom")) { retVal = 5; }
			return retVal;
		}
	    
	    public static Integer getImageDrawMode(String backgroundImageStyle) {
			// Unrecognised styles fall to 5.
			int retVal = 5;
			backgroundImageStyle = backgroundImageStyle.trim().toLowerCase();
			if (backgroundImageStyle.equals("not-drawn")) {
				retVal = 1;
			} else if (backgroundImageStyle.equals("cropped")) {
				retVal = 4;
			} else if (backgroundImageStyle.equals("scaled")) {
				retVal = 3;
			} else if (backgroundImageStyle.equals("tiled")) {
				retVal = 2;
			}
			return retVal;
		}
	    
	    public static Integer getLineStyle(String borderStyle) {
			// Unrecognised styles give 2, the same as solid.
			int retVal = 2;	//solid
			borderStyle = borderStyle.trim().toLowerCase();
			if (borderStyle.equals("none")) {
				retVal = 1;
			} else if (borderStyle.equals("dotted")) {
				retVal = 3;
			} else if (borderStyle.equals("dashed")) {
				retVal = 4;
				
			} else if (borderStyle.equals("dash-dot")) {
				retVal = 5;
				
			} else if (borderStyle.equals("dash-dot-dot")) {
				retVal = 6;
				
			} 
			return retVal;
		}
		
		public static Integer getBorderShape(String shape) {
			// Only "oval" and "rectangle" are recognised; anything else gives the rounded
			// rectangle, 2.
			int retVal = 2;	//rounded rectangle
			shape = shape.trim().toLowerCase();
			if (shape.equals("oval")) {
				retVal = 3;
			} else if (shape.equals("rectangle")) {
				retVal = 1;
			}
			return retVal;
		}
		
		public ImageInfo getImageInfo(String backgroundImage) {
			// Returns the shared placeholder for a bitmap id, creating it on first use, so every
			// style naming the same id holds the same object and one image later fills them all;
			// the id is used as given, without base64 decoding.
			System.out.println("****>>>>CmapImportHelper::getImageInfo("+backgroundImage+")");
	    	
			ObjectId imgId = new ObjectId(backgroundImage);
			ImageInfo ii = (ImageInfo)_images.get(imgId);
			if (ii == null) {
				System.out.println("****>>>>CmapImportHelper::getImageInfo  Generated a new ImageInfo Object.");
				ii = new ImageInfo();
				ii.id = imgId;
				_images.put(imgId, ii);
			}
			
			return ii;
		}

	    
		public static Integer getLineType(String type) {
			// Unrecognised types give 1.
			int retVal = 1;
			type = type.trim().toLowerCase();
			if (type.equals("vector")) {
				retVal = 4;				
			} else if (type.equals("bezier-3pt")) {
				retVal = 2;
				
			} else if (type.equals("bezier-4pt")) {
				retVal = 3;
				
			} else if (type.equals("spline")) {
				retVal = 5;
				
			} 
			return retVal;
		}
	    
		public static Integer getArrowheadType(String arrowhead) {
			// Unrecognised values give 6, the same as "if-to-concept-and-slopes-up".
			int retVal = 6;
			arrowhead = arrowhead.trim().toLowerCase();
			if (arrowhead.equals("yes")) {
				retVal = 1;				
			} else if (arrowhead.equals("no")) {
				retVal = 4;
				
			} else if (arrowhead.equals("if-to-concept")) {
				retVal = 5;
				
			} else if (arrowhead.equals("if-to-concept-and-slopes-up")) {
				retVal = 6;
				
			} 
			return retVal;
		}
		
	    
	    protected StyleSheetInfo getStyleSheetInfo(String id) {
	    	// Finds or creates the record for a sheet id in _styleSheets, so every mention, even
	    	// one before the sheet's declaration, shares one record. The reserved ids "_Default_"
	    	// and "_LatestChanges_" also get their id as name, and a null id gives null.
	    	if (id == null) {
	    		return null;
	    	}
	    	
			ObjectId ssid = new ObjectId(id);
			StyleSheetInfo ssi = (StyleSheetInfo)_styleSheets.get(ssid);
			if (ssi == null) {
				ssi = new StyleSheetInfo();
				ssi.id = ssid;
				_styleSheets.put(ssid, ssi);
			}
			if (id.equals("_Default_")) {
				ssi.name = "_Default_";
			} else if (id.equals("_LatestChanges_")) {
				ssi.name = "_LatestChanges_";
			}
			
			return ssi;
		}
		

}
