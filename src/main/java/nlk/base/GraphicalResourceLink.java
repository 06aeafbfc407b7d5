package nlk.base;

import java.awt.Color;
import java.awt.Font;
import java.util.Hashtable;
import java.util.Vector;

import nlk.exception.CircularReferenceXcp;
import nlk.exception.CloneXcp;
import nlk.exception.DuplicateElementXcp;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 *	GraphicalResourceLink linked to a GraphicalResourceGroup.
 */
public class GraphicalResourceLink extends GraphicalEntity implements Cloneable, ButtonTypeEntity
  {
  /**
   *	Create GraphicalResourceLink referring to the given ResourceLink
   *	and having the specified MIMEType.
   *
   *	@see			MIMEType
   *
   */
  public GraphicalResourceLink(ResourceLink rl, MIMEType mimeType)
    {
    // The id is built from rl before the null check below, so a null rl fails here with a
    // NullPointerException from rl.getId() rather than the named one.
    super( new ObjectId("ge:" + rl.getId()), TRANSIENT_VARIABLE_COUNT);
    
    if (null == rl)
    	throw new NullPointerException("rl");
    
    if (null == mimeType)
    	throw new NullPointerException("mimeType");

    setResourceLinkRef(rl);
    _MIMEType = mimeType;
    }
  
  /**
   *	Create GraphicalResourceLink referring to the given ResourceLink,
   *	belonging to the given GraphicalResourceGroup, and
   *	having the specified MIMEType.
   *
   *	@see			MIMEType
   *
   */
  public GraphicalResourceLink(ResourceLink rl, GraphicalResourceGroup grg, MIMEType mimeType)
    {
    // Unlike the two-argument form, this passes no ObjectId to the superclass, so the id is not
    // derived from the ResourceLink.
    super(TRANSIENT_VARIABLE_COUNT);
    
    if (null == rl)
    	throw new NullPointerException("rl");
    
    if (null == grg)
    	throw new NullPointerException("grg");
    
    if (null == mimeType)
    	throw new NullPointerException("mimeType");
    
    setResourceLinkRef(rl);
    // Assigned directly without setModified, as the object is still being built.
    _graphicalResourceGroup = grg;
    _MIMEType = mimeType;
    }
  
  /**
   *	Create GraphicalResourceLink with the given ObjectId.
   */
  public GraphicalResourceLink(ObjectId id)
    { super(id, TRANSIENT_VARIABLE_COUNT); }
  
  /**
   *	Get Collection of keys for the data saved in this GraphicalResourceLink.
   */
  public Vector getDefaultKeys()
    {
    // Appends to the superclass key list, so these three keys follow the inherited ones.
    Vector v = super.getDefaultKeys();
    v.add(ICON_NAME_KEY);
    v.add(MIME_TYPE_KEY);
    v.add(GRAPHICALRESOURCEGROUP_KEY);
    return v;
    }

  /*
   *----------------------------------------------------------------
   * STATIC DECLARATIONS
   *----------------------------------------------------------------
   */

  /**
   *   Add default styles.
   */
  public static void addDefaultStyles(StyleSheet styleSheet)
    {
    // These five keys match _styleSheetKeys; a key added here without adding it there is not
    // reported by getStyleSheetKeys.
    styleSheet.put (RESOURCELINK_BACKGROUND_COLOR,   new ExtColor(Color.lightGray));
    styleSheet.put (RESOURCELINK_TEXT_COLOR,         new ExtColor(Color.black));
    styleSheet.put (RESOURCELINK_TEXT_FONT_NAME,     "SanSerif");
    styleSheet.put (RESOURCELINK_TEXT_FONT_SIZE,     Integer.valueOf(12));
    styleSheet.put (RESOURCELINK_TEXT_FONT_STYLE,    Integer.valueOf(Font.PLAIN));
    }

  /**
   *	Get graphical entity style type string for use when looking up entity-specific
   *	style information.
   */
  public static String getEntityStyleType()
    {
    return "nlk.base.graphicalresourcelink";
    }

  /*
   *----------------------------------------------------------------
   * INSTANCE DECLARATIONS
   *----------------------------------------------------------------
   */

  /**
   *	Get array of style keys used by this object.
   */
  public String[] getStyleSheetKeys()
    {
    // Returns the shared static array itself, so a caller that writes into it changes the keys for
    // every instance.
    return _styleSheetKeys;
    }

  /*
   *----------------------------------------------------------------
   * 	GRAPHICAL ENTITY METHODS
   *----------------------------------------------------------------
   */

  /**
   *	Add shadow (alias) reference to graphical representation of this entity.
   *
   *	This method is designed to be invoked by the GraphicalEntity
   *	that is being shadowed by the given GraphicalEntity.  This
   *	method can also be used for un-shadowing as well.
   *
   *	@throws			CircularReferenceXcp
   *	@throws			DuplicateElementXcp
   *
   */
  protected void addShadowGraphicalRepRef(GraphicalEntity ge)
    throws CircularReferenceXcp, DuplicateElementXcp
    {
    // Narrows the argument so that only another GraphicalResourceLink can shadow this one; any
    // other type is reported as IllegalArgumentException instead of ClassCastException.
    try
      { super.addShadowGraphicalRepRef((GraphicalResourceLink)ge); }
    catch (ClassCastException c)
      { throw new IllegalArgumentException("ge not a GraphicalResourceLink"); }
    }

  /*
   *----------------------------------------------------------------
   * 	ORDINARY OBJECT STATE METHODS
   *----------------------------------------------------------------
   */

  /**
   *	Returns local icon name used for this resource.  If this string
   *	is non-null, then it takes precedence over the other means of
   *	choosing an icon, which means that this string should only
   *	be set intentionally.
   *
   *	@see                    GraphicalResourceLink#setIconName
   *	@see                    GraphicalResourceLink#getMIMETypeRef
   */
  public String getIconName()
    { return _iconName; }
  
  /**
   *	Set local icon name used for this resource.  This name takes
   *	precedence over other means of determining the icon name.
   *
   *	@see                    GraphicalResourceLink#getIconName
   *	@see                    GraphicalResourceLink#setMIMETypeRef
   */
  public void setIconName(String name)
    {
    // Null is rejected here; clearIconName is the only way to go back to no local icon.
    if (null == name)
      throw new NullPointerException("name");
    _iconName = name;
    setModified();
    }
  
  /**
   *	Reset icon name to null.  Now, the icon name used is simply
   *	that specified by the resource type or by the
   *	system-wide MIME type icons cache.
   *
   *	@see                    GraphicalResourceLink#getIconName
   *	@see                    GraphicalResourceLink#setIconName
   */
  public void clearIconName()
    { 
    _iconName = null; 
    setModified();
    }
  
  /**
   *	Return MIMEType of the actual resource pointed to by this object.
   */
  public MIMEType getMIMETypeRef()
    { return _MIMEType; }
  
  /**
   *	Set MIMEType of the actual resource pointed to by this object.
   */
  public void setMIMETypeRef(MIMEType mt)
    {
    if (null == mt)
      throw new NullPointerException("mt");
    _MIMEType = mt;
    setModified();
    }
  
  /**
   *	Clear MIMEType of the actual resource pointed to by this object.
   */
  public void clearMIMEType()
    { 
    // Unlike setMIMETypeRef this allows null, so getMIMETypeRef can return null until
    // updateTransients or ConvertIDsToRefs fills in the default.
    _MIMEType = null;
    setModified();
    }
  
  /**
   *	Return ResourceLink for this GraphicalResourceLink.
   */
  public ResourceLink getResourceLinkRef()
    { return (ResourceLink) super.getEntityRef(); }
  
  /**
   *	Set ResourceLink for this GraphicalResourceLink.
   */
  public void setResourceLinkRef(ResourceLink link)
    {
    if (null == link)
      throw new NullPointerException("link");
    // The ResourceLink is held as the superclass entity reference, and getResourceLinkRef casts it
    // back.
    super.setEntityRef(link);
    }
  
  /**
   *	Return reference to GraphicalResourceGroup.
   */
  public GraphicalResourceGroup getGraphicalResourceGroupRef()
    { return _graphicalResourceGroup; }

  /**
   *	Set reference to GraphicalResourceGroup.
   */
  public void setGraphicalResourceGroupRef(GraphicalResourceGroup group)
    {
    if (null == group)
      throw new NullPointerException("group");
    _graphicalResourceGroup = group;
    setModified(); 
    }
  
  /*
   *----------------------------------------------------------------
   *	PERSISTENCE METHODS
   *----------------------------------------------------------------
   */

  /**
   *      Update transient variables from persistent hashtable.
   *
   *	There may be exceptions this method must throw in order to
   *	handle versioning issues.  They are:
   *	<P>
   *	IncompatibleVersionXcp -- version incompatible<BR>
   *	VersionMismatchXcp -- the old version successfully loads.  The
   *		client <B>MUST</B> set the modified bit, etc. to 
   *		write out the updated version.  This exception
   *		is thrown so that the client is aware that it needs
   *		to re-save this collection in order to update the version.
   *	<P>
   *
   *	@throws		VersionMismatchXcp
   *	@throws		IncompatibleVersionXcp
   *	@throws		EssentialFieldMissingXcp
   *
   */
  public void updateTransients()
    throws IncompatibleVersionXcp,
      EssentialFieldMissingXcp,
      VersionMismatchXcp
    {
    // The superclass transients are read first, so its exceptions leave this object's fields
    // unchanged.
    super.updateTransients();
    
    /* Throw IncompatibleVersionXcp if object is not compatible
     */
    boolean versionMismatch = false;
    try
      {
      _iconName = (String)get(ICON_NAME_KEY);
      _MIMEType = (MIMEType)get(MIME_TYPE_KEY);
      // A missing MIME type is treated as an older saved form: the default is filled in and marked
      // modified so a later save writes the key, and VersionMismatchXcp is thrown after all fields
      // are read.
      if (null == _MIMEType)
      	{
      	versionMismatch = true;
      	_MIMEType = DEFAULT_MIMETYPE;
      	setModified();
      	}
      // A group stored as an id string, as CloneConvertRefsToIDsAndAddToHT can leave it, fails
      // this cast and is reported as IncompatibleVersionXcp.
      _graphicalResourceGroup = (GraphicalResourceGroup)get(GRAPHICALRESOURCEGROUP_KEY);
      }
    catch (ClassCastException e) { throw new IncompatibleVersionXcp(); }
    
    /* Throw VersionMismatchXcp if object is of 
     * same class, but an older version.
     */
    if (versionMismatch)
      throw new VersionMismatchXcp();
    }
  
  /**
   *	Update persistent hashtable from transient variables.
   */
  public void updateHashtable()
    {
    super.updateHashtable();
    // A null field removes its key, so a stale value from an earlier save cannot come back on the
    // next updateTransients.
    if (_iconName != null)
      put(ICON_NAME_KEY, _iconName);
    else
      remove(ICON_NAME_KEY);
    if (_MIMEType != null)
      put(MIME_TYPE_KEY, _MIMEType);
    else
      remove(MIME_TYPE_KEY);
    if (null != _graphicalResourceGroup)
      put(GRAPHICALRESOURCEGROUP_KEY, _graphicalResourceGroup);
    else
      remove(GRAPHICALRESOURCEGROUP_KEY);
    }
  
  /**
   *	Returns a copy of this GraphicalResourceLink for cut, copy and paste.
   *
   *	@param		processedObjects 
   *				Hashtable of objects and their
   *				corresponding copies that have already
   *				been made.
   *
   *	@return		Copy of this GraphicalResourceLink.
   *
   *	@throws		CloneXcp
   *	                Error cloning this collection.
   *
   */
  public Object copyForGUICutCopyPaste(Hashtable processedObjects)
    throws CloneXcp
    {
    if (processedObjects == null)
      processedObjects = new Hashtable(5);
    
    // An object already copied in this pass returns its existing copy, which keeps shared
    // references shared and stops cycles.
    if (processedObjects.containsKey(this))
      return processedObjects.get(this);
    
    GraphicalResourceLink copy = (GraphicalResourceLink) super.copyForGUICutCopyPaste(processedObjects);
    
    // The MIME type is copied so the copy can change it without affecting this object.
    if (_MIMEType != null)
      copy._MIMEType = new MIMEType(_MIMEType);
    
    if (_graphicalResourceGroup != null)
      {
      // Only a group already copied in this pass is used; if the group has not been copied, this
      // sets the copy's group to null.
      copy._graphicalResourceGroup = (GraphicalResourceGroup) processedObjects.get(_graphicalResourceGroup);
      }
      
    /* Re-fill hashtable.
     */
    copy.updateHashtable();
    
    return copy;
    }
    
  /**
   *	Clones this object, creating a copy.  A reference to a
   *	GraphicalResourceGroup that has not been cloned is stored
   *	as its id string in the new object's hashtable.
   *
   *	@see		nlk.base.PersistentCollection#updateHashtable
   *
   *	@param		processedObjects	Hashtable of objects and their
   *					corresponding copies that have already
   *					been made.
   *
   *	@throws		CloneXcp
   *			Problem occurred while executing clone operation.
   */
  public Object CloneConvertRefsToIDsAndAddToHT(Hashtable processedObjects)
    throws CloneXcp
    {
    if (processedObjects == null)
    	processedObjects = new Hashtable(5);
    
    if (processedObjects.containsKey(this))
      return processedObjects.get(this);
      
    // A link with no container borrows its group's container before the superclass clone, which
    // presumably reads the container reference.
    if (getGraphicalContainerRef() == null && getGraphicalResourceGroupRef() != null)
    	setGraphicalContainerRef(getGraphicalResourceGroupRef().getGraphicalContainerRef());
      
    GraphicalResourceLink copy = (GraphicalResourceLink) super.CloneConvertRefsToIDsAndAddToHT(processedObjects);
    
    /* Copy transient variables.
     */
    copy._iconName = null;
    // Clears anything the superclass clone carried over, so each field below is written back only
    // when it is set on this object.
    copy._MIMEType = null;
    copy._graphicalResourceGroup = null;
    copy.remove(ICON_NAME_KEY);
    copy.remove(MIME_TYPE_KEY);
    copy.remove(GRAPHICALRESOURCEGROUP_KEY);

    if (_iconName != null)
      {
      copy._iconName = _iconName;
      copy.put(ICON_NAME_KEY, copy._iconName);
      }
      
    if (_MIMEType != null)
      {
      copy._MIMEType = new MIMEType(_MIMEType);
      copy.put(MIME_TYPE_KEY, copy._MIMEType);
      }
      
    if (_graphicalResourceGroup != null)
      {
      copy._graphicalResourceGroup = (GraphicalResourceGroup) processedObjects.get(_graphicalResourceGroup);
      // A group not copied in this pass is stored by its id string so ConvertIDsToRefs can resolve
      // it later.
      if (copy._graphicalResourceGroup == null)
        copy.put(GRAPHICALRESOURCEGROUP_KEY, _graphicalResourceGroup.getId().toString());
      else
        copy.put(GRAPHICALRESOURCEGROUP_KEY, copy._graphicalResourceGroup);
      }
    
    /* Return finished copy.
     */
    return copy;
    }
    
  /**
   *	Converts from IDs stored in hashtable to references
   *	of proxy objects.
   *
   * @param htIdToRef         Hashtable containing id objects and ref objects.
   * @param processedObjects  Vector of references of objects already visited.
   *
   * @exception VersionMismatchXcp
   * @exception IncompatibleVersionXcp
   * @exception EssentialFieldMissingXcp
   */
  public void ConvertIDsToRefs (Hashtable htIdToRef, Vector processedObjects)
    throws IncompatibleVersionXcp,
           EssentialFieldMissingXcp,
           VersionMismatchXcp
    {
    if (processedObjects == null)
    	processedObjects = new Vector(11);
    // Uses Vector.contains, so each call is a linear search and visited objects are compared with
    // equals.
    if (processedObjects.contains(this)) // already visited
    	return;
    
    super.ConvertIDsToRefs(htIdToRef, processedObjects);
    
    _iconName = (String)get(ICON_NAME_KEY);
    _MIMEType = (MIMEType)get(MIME_TYPE_KEY);
    // Fills in the same default as updateTransients but throws no VersionMismatchXcp here.
    if (null == _MIMEType)
      {
      _MIMEType = DEFAULT_MIMETYPE;
      setModified();
      }

    /* Fill in refs. */
    Object obj = get(GRAPHICALRESOURCEGROUP_KEY);
    // Only an id string is resolved; a reference already stored is left as is. An id with no
    // GraphicalResourceGroup in htIdToRef keeps its string. A resolved group is also set in
    // _graphicalResourceGroup.
    if (obj instanceof String)
      {
      obj = htIdToRef.get(obj);
      if (obj != null && obj instanceof GraphicalResourceGroup)
        put(GRAPHICALRESOURCEGROUP_KEY, obj);
      }
    if (obj instanceof GraphicalResourceGroup)
      _graphicalResourceGroup = (GraphicalResourceGroup)obj;
    }
  
  /**
   * Default used by updateTransients and ConvertIDsToRefs when no MIME type was saved.
   */
  private final static MIMEType DEFAULT_MIMETYPE = new MIMEType("image", "gif");

  /*
   *----------------------------------------------------------------
   * PUBLIC STATIC AND FINAL VARIABLES AND CONSTANTS
   *----------------------------------------------------------------
   */

  /* section for graphicalresourcelink-specific style sheet constants
   */

  public static final String RESOURCELINK_BACKGROUND_COLOR   = "nlk.base.graphicalresourcelink.background.color";
  public static final String RESOURCELINK_TEXT_COLOR         = "nlk.base.graphicalresourcelink.text.color";
  public static final String RESOURCELINK_TEXT_FONT_NAME     = "nlk.base.graphicalresourcelink.text.font.name";
  public static final String RESOURCELINK_TEXT_FONT_SIZE     = "nlk.base.graphicalresourcelink.text.font.size";
  public static final String RESOURCELINK_TEXT_FONT_STYLE    = "nlk.base.graphicalresourcelink.text.font.style";

  protected static String[] _styleSheetKeys =
    {
    RESOURCELINK_BACKGROUND_COLOR,
    RESOURCELINK_TEXT_COLOR,
    RESOURCELINK_TEXT_FONT_NAME,
    RESOURCELINK_TEXT_FONT_SIZE,
    RESOURCELINK_TEXT_FONT_STYLE
    };

  /*
   *----------------------------------------------------------------
   * PROTECTED AND PRIVATE CONSTANTS AND VARIABLES
   *----------------------------------------------------------------
   */
  protected transient String _iconName;
  protected transient MIMEType _MIMEType;
  private transient GraphicalResourceGroup _graphicalResourceGroup;

  /* change key values whenever transient variables change.
   */
  protected static final String ICON_NAME_KEY = "_iconName";
  /**
   * These strings are the hashtable keys in saved data; renaming one leaves that field missing in
   * objects saved earlier.
   */
  protected static final String MIME_TYPE_KEY = "_MIMEType";
  protected static final String GRAPHICALRESOURCEGROUP_KEY = "_graphicalResourceGroup";
 
  /**
   * Passed to the superclass and must equal the number of transient fields this class saves (icon
   * name, MIME type, group).
   */
  private static final int TRANSIENT_VARIABLE_COUNT = 3;  // change count if adding more transient variables.
  private static final long serialVersionUID = -6965078879694136572L;
}
