/*
 * Renders a resource group as an icon. The icon name is the explicit name if one is set, else the
 * one IconMapper maps from the MIME type, else "x-unknown/x-unknown". Normal and rollover images
 * are cached in transient storage, and a bounding rectangle is cached per DrawingContext. That
 * rectangle is sized to at least the icon and is built lazily by computeGraphicalData whenever
 * getBounds, setBounds, drawEntity or moveBy find nothing cached. The three transient fields
 * mirror hashtable entries: updateHashtable writes them, and updateTransients or ConvertIDsToRefs
 * read them back. Copying takes one of two paths: a GUI copy, or a copy that may store the node as
 * an id string until ConvertIDsToRefs resolves it.
 */
package nlk.base;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.Vector;

import nlk.exception.CircularReferenceXcp;
import nlk.exception.CloneXcp;
import nlk.exception.DuplicateElementXcp;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.util.IconMapper;

// The graphical representation of a ResourceGroup. It is drawn as an icon chosen from its icon name or,
// when no icon name is set, from its MIME type, and is tied to the GraphicalNode acting as its proxy.
public class GraphicalResourceGroup extends GraphicalEntity implements Cloneable, ButtonTypeEntity
{
	protected transient String                   _iconName;						// Explicit icon name; when unset the MIME type decides the icon
	protected transient MIMEType                 _MIMEType;                     // MIME type associated with the content behind this Node
	/**
	 * Besides linking the two, this node also controls visibility: isVisible reports false
	 * whenever the node is not visible.
	 */
	protected transient GraphicalNode            _graphicalNode;                // The Node that is the 'proxy' of this Resource Group

	/**
	 * Hashtable keys under which updateHashtable stores the transient fields; updateTransients,
	 * ConvertIDsToRefs and CloneConvertRefsToIDsAndAddToHT read or rewrite the same keys.
	 */
	protected static final String                ICON_NAME_KEY		="_iconName";
	protected static final String                MIME_TYPE_KEY		="_MIMEType";
	protected static final String                GRAPHICALNODE_KEY	="_graphicalNode";

	// Transient variable count passed to the superclass constructor
	private static final int  TRANSIENT_VARIABLE_COUNT = 3;

    /**
	 * Method addDefaultStyles().
	 * 
	 * @param styleSheet
	 */
	public static void addDefaultStyles(StyleSheet styleSheet)
	{
		// The default background is white but flagged transparent, so drawEntity skips the fill
		// unless a style sheet supplies a non-transparent color.
		ExtColor cBackground = new ExtColor(Color.white); 
		cBackground.setTransparent(true);

		styleSheet.put(RESOURCEGROUP_BACKGROUND_COLOR, cBackground);
		styleSheet.put(RESOURCEGROUP_PLACEMENT, Integer.valueOf(5));		
	}
 
	/**
	 * Constructor for GraphicalResourceGroup.
	 * @param rg ResourceGroup
	 * @param gn GraphicalNode
	 */
	public GraphicalResourceGroup(ResourceGroup rg, GraphicalNode gn)
	{
		// The entity id is the group id with "ge:" in front, so a group whose id prints as "42"
		// yields "ge:42".
		super( new ObjectId( "ge:"+rg.getId().toString()), TRANSIENT_VARIABLE_COUNT);
		if(null == rg)
		{
			throw new NullPointerException("rg");
		}
		if(null == gn)
		{
			throw new NullPointerException("gn");
		}		
		// The group goes into the superclass entity reference, while the node stays only in the
		// transient field until updateHashtable copies it into the table.
		setResourceGroupRef(rg);
		_graphicalNode=gn;
	}

	/**
	 * Constructor for GraphicalResourceGroup.
	 * @param id ObjectId
	 */
	public GraphicalResourceGroup(ObjectId id)
	{
		// Used when rebuilding from stored data; the transient fields stay null until
		// updateTransients or ConvertIDsToRefs reads them from the table.
		super( id, TRANSIENT_VARIABLE_COUNT);
	}

	public Vector getDefaultKeys()
	{
		// Appends the three keys of this class to whatever the superclass reports.
		Vector v=super.getDefaultKeys();
		v.add(ICON_NAME_KEY);
		v.add(MIME_TYPE_KEY);
		v.add(GRAPHICALNODE_KEY);
		return v;
	}

	/**
	 * Method getEntityStyleType.
	 * @return String
	 */
	public static String getEntityStyleType()
	{
		return "nlk.base.graphicalresourcegroup";
	}

	/**
	 * Method addShadowGraphicalRepRef().
	 * 
	 * @param ge
	 */
	protected void addShadowGraphicalRepRef( GraphicalEntity ge) throws CircularReferenceXcp, DuplicateElementXcp
	{
		try
		{
			// The cast makes the shadow of a resource group a resource group as well; any other
			// GraphicalEntity subclass is turned into an IllegalArgumentException.
			super.addShadowGraphicalRepRef( ( GraphicalResourceGroup)ge);
		}
		catch( ClassCastException c)
		{
			throw new IllegalArgumentException( "ge not a GraphicalResourceGroup");
		}
	}

	/**
	 * Method getIconName.
	 * @return String
	 */
	public String getIconName() 
	{
		// With no explicit name, the MIME type is looked up through IconMapper. If there is no
		// MIME type or no mapping, the default "x-unknown/x-unknown" is returned, so the result is
		// never null.
		if(_iconName==null)
		{
			MIMEType mt=getMIMETypeRef();
			if(mt!=null)
			{
				String key=IconMapper.getAssociatedResourceGroupKey( mt.toString());
				if(key!=null)
				{
					return key;
				}
			}
			return "x-unknown/x-unknown";	
		}
		return _iconName;
	}

	/**
	 * Method setIconName.
	 * @param name String
	 */
	public void setIconName(String name)
	{
		if(null == name)
		{
			throw new NullPointerException("name");
		}
		// The icon and MIME setters and clearers, and setGraphicalNodeRef, call setModified;
		// setResourceGroupRef only delegates to setEntityRef.
		_iconName=name;
		setModified();
	}

	/**
	 * Method clearIconName.
	 */
	public void clearIconName()
	{
		// After clearing, getIconName falls back to the MIME type mapping.
		_iconName=null;
		setModified();
	}

	/**
	 * Method getMIMETypeRef.
	 * @return MIMEType
	 */
	public MIMEType getMIMETypeRef()
	{
		return _MIMEType;
	}

	/**
	 * Method setMIMETypeRef.
	 * @param mt MIMEType
	 */
	public void setMIMETypeRef(MIMEType mt)
	{
		if(null == mt)
		{
			throw new NullPointerException("mt");
		}
		_MIMEType=mt;
		setModified();
	}

	/**
	 * Method clearMIMEType.
	 */
	public void clearMIMEType()
	{
		_MIMEType=null;
		setModified();
	}

	/**
	 * Method getResourceGroupRef.
	 * @return ResourceGroup
	 */
	public ResourceGroup getResourceGroupRef()
	{
		// The cast relies on the entity reference being a ResourceGroup, as the constructor and
		// setResourceGroupRef store it.
		return (ResourceGroup)super.getEntityRef();
	}

	/**
	 * Method setResourceGroupRef.
	 * @param r ResourceGroup
	 */
	public void setResourceGroupRef(ResourceGroup r)
	{
		if(null == r)
		{
			throw new NullPointerException("r");
		}
		super.setEntityRef(r);
	}

	/**
	 * Method getGraphicalNodeRef.
	 * @return GraphicalNode
	 */
	public GraphicalNode getGraphicalNodeRef()
	{
		return _graphicalNode;
	}

	/**
	 * Method setGraphicalNodeRef.
	 * @param gn GraphicalNode
	 */
	public void setGraphicalNodeRef(GraphicalNode gn)
	{
		if(null == gn)
		{
			throw new NullPointerException("gn");
		}
		_graphicalNode=gn;
		setModified();
	}

	/**
	 * Method updateTransients.
	 * @throws IncompatibleVersionXcp
	 * @throws VersionMismatchXcp
	 * @throws EssentialFieldMissingXcp
	 */
	public void updateTransients() throws IncompatibleVersionXcp, VersionMismatchXcp, EssentialFieldMissingXcp
	{
		// The superclass state is restored first. A stored value of the wrong type raises
		// ClassCastException, which is reported as IncompatibleVersionXcp.
		super.updateTransients();
		boolean versionMismatch=false;
		try
		{
			_iconName=( String)get(ICON_NAME_KEY);
			_MIMEType=(MIMEType)get(MIME_TYPE_KEY);
			_graphicalNode=( GraphicalNode)get(GRAPHICALNODE_KEY);
		}
		catch(ClassCastException e)
		{
			throw new IncompatibleVersionXcp();
		}
		if(versionMismatch)
		{
			throw new VersionMismatchXcp();
		}
	}

	/**
	 * Method updateHashtable.
	 */
	public void updateHashtable() 
	{
		// Each field is either written or removed, so clearing a field also drops its stale entry
		// from the table.
		super.updateHashtable();
		if(_iconName!=null)
		{
			put(ICON_NAME_KEY, _iconName);
		}
		else
		{
			remove(ICON_NAME_KEY);
		}
		if(_MIMEType!=null)
		{
			put(MIME_TYPE_KEY, _MIMEType);
		}
		else
		{
			remove(MIME_TYPE_KEY);
		}
		if(_graphicalNode!=null)
		{
			put(GRAPHICALNODE_KEY, _graphicalNode);
		}
		else
		{
			remove(GRAPHICALNODE_KEY);
		}
	}

	/**
	 * Method getGroupIcons.
	 * @param dc DrawingContext
	 */
	protected void getGroupIcons(DrawingContext dc)
	{
		String iconName=getIconName();
		// The name last loaded is cached under RG_ICON_NAME, so the images are fetched again only
		// when the resolved name changes.
		String oldIconName=(String)getTrans(RG_ICON_NAME);
		// Reload the icons only when there is no previous icon name or it has changed.
		if(oldIconName==null||(!iconName.equals(oldIconName)))
		{
			ExtImageIcon icon    =null;
			ExtImageIcon icon2   =null;
			// The resolved name is recorded before any fallback below, so a name with no icon is
			// not looked up again on every call.
			putTrans(RG_ICON_NAME,iconName);
			icon   =IconMapper.getAssociatedIcon(iconName);
			// The rollover name swaps the RG_IDENT prefix for RG_RO_IDENT and keeps the rest;
			// names without that prefix get no rollover image of their own.
			if(iconName.startsWith(IconMapper.RG_IDENT))
			{
				String rolloverName=IconMapper.RG_RO_IDENT+iconName.substring(IconMapper.RG_IDENT.length());
				icon2=IconMapper.getAssociatedIcon(rolloverName);
			}
			if(icon==null)
			{
				// Bad/Bogus hashKey. Fill it with a default icon
				iconName="x-unknown/x-unknown";
				// The fallback looks up the prefixed default key for both the normal and the
				// rollover image.
				icon  =IconMapper.getAssociatedIcon(IconMapper.RG_IDENT+iconName);
				icon2=IconMapper.getAssociatedIcon(IconMapper.RG_RO_IDENT+iconName);
			}
			// Without a rollover image, both states show the same picture.
			if(icon2==null)
			{
				icon2=icon;
			}
			// If even the default icon is missing, RG_ICON and RG_ICON2 keep whatever they held
			// before.
			if(icon!=null)
			{
				putTrans(RG_ICON,icon.getImage());
				putTrans(RG_ICON2,icon2.getImage());
			}
		}
	}

	/**
	 * Method prepareImagesForRendering.
	 * @param dc DrawingContext
	 */
	public void prepareImagesForRendering(DrawingContext dc)
	{
		// Each image is drawn once at the origin to start AWT loading. drawImage returns false
		// while an image is still loading, so only such images stay in vUnfinishedImages.
		getGroupIcons(dc);
		Image imgIcon      =(Image)getTrans(RG_ICON);
		Image imgIcon2     =(Image)getTrans(RG_ICON2);
		if(imgIcon!=null)
		{
			dc.vUnfinishedImages.add(imgIcon);
			boolean bDrawn=dc.graphics.drawImage(imgIcon,0,0,dc.imgObserver);
			if(bDrawn)
			{
				dc.vUnfinishedImages.remove(imgIcon);
			}
			dc.vUnfinishedImages.add(imgIcon2);
			bDrawn=dc.graphics.drawImage(imgIcon2,0,0,dc.imgObserver);
			if(bDrawn)
			{
				dc.vUnfinishedImages.remove(imgIcon2);
			}
		}
	}

	/**
	 * Method computeGraphicalData.
	 * @param dc DrawingContext
	 * @return Hashtable
	 */
	public Hashtable computeGraphicalData(DrawingContext dc)
	{
		Rectangle r=new Rectangle(0,0,0,0);
		// When a rectangle is already cached for this context, it is replaced by a copy that keeps
		// its position and size as the starting point.
		Hashtable ht=(Hashtable)getTrans(dc);
		if(ht!=null)
		{
			r=new Rectangle((Rectangle)ht.get(BOUNDING_RECT));
		}
		else
		{
			ht=new Hashtable(3);
		}
		StyleSheet ss=getStyleSheet();
		Integer iPlacement=(Integer)dc.get(RESOURCEGROUP_PLACEMENT,ss);
		if(iPlacement==null)
		{
			iPlacement=5;
		}
		else
		{
			if(iPlacement.intValue()!=5)
			if(iPlacement.intValue()!=3)
			if(iPlacement.intValue()!=2)
			{
				iPlacement=5;
			}
		}


		getGroupIcons(dc);
		Image imgIcon=(Image)getTrans(RG_ICON);
		Image imgIcon2=(Image)getTrans(RG_ICON2);
		if(imgIcon == null)
		{
			System.out.println("***>>> Error Icon is null");
		}
		else
		{
			// The rectangle only grows: with a cached 40x10 rectangle and a 32x32 icon the result
			// is 40x32. A width or height of -1, which AWT returns while unknown, causes no
			// growth.
			int width=imgIcon.getWidth(null);
			int height=imgIcon.getHeight(null);
			if(width>r.width)
			{
				r.width=width;
			}
			if(height>r.height)
			{
				r.height=height;
			}
		}
		// The result is cached per DrawingContext, which lets the later getTrans(dc) calls skip
		// recomputation.
		ht.put(BOUNDING_RECT,r);
		putTrans(dc,ht);
		return ht;
	}

	/**
	 * Method clearComputedData.
	 * @param dc DrawingContext
	 */
	public void clearComputedData(DrawingContext dc)
	{
		Hashtable ht=(Hashtable)getTrans(dc);
		// With nothing cached for this context there is nothing to clear, so the superclass is not
		// called.
		if(ht==null) return;
		super.clearComputedData(dc);
	}

	/**
	 * Method moveBy.
	 * @param dc DrawingContext
	 * @param dx int
	 * @param dy int
	 */
	public void moveBy(DrawingContext dc, int dx, int dy)
	{
		Hashtable ht=(Hashtable)getTrans(dc);
		if(ht==null)
		{
			// Computing here creates the cached rectangle that later moves shift; the offsets of
			// this call are not applied in this branch.
			computeGraphicalData(dc); // do not remove
		}
		else
		{
			Rectangle r=(Rectangle)ht.get(BOUNDING_RECT);
			if(r!=null)
			{
				// The cached rectangle is shifted in place, so the next getBounds sees the new
				// position.
				r.x+=dx;
				r.y+=dy;
			}
		}
	}

	/**
	 * Method drawEntity.
	 * @param dc DrawingContext
	 */
	public void drawEntity(DrawingContext dc)
	{
		if(isVisible()==false)
		{
			return;
		}

		// The whole entity is drawn with the level from getTransparencyLevel, and the composite is
		// reset to opaque at the end so later drawing on the shared graphics is unaffected.
		AlphaComposite transparency=AlphaComposite.getInstance(AlphaComposite.SRC_OVER,(getTransparencyLevel()));
		dc.graphics.setComposite(transparency);

		StyleSheet ss=getStyleSheet();
		ExtColor  cBackground=(ExtColor  )dc.get(RESOURCEGROUP_BACKGROUND_COLOR,ss);
		if(cBackground==null)
		{
			cBackground=new ExtColor(Color.white);
			cBackground.setTransparent(true);
		}

		Hashtable ht=(Hashtable)getTrans(dc);
		if(ht==null)
		{
			ht=computeGraphicalData(dc);
		}
		Rectangle r=new Rectangle((Rectangle)ht.get(BOUNDING_RECT));
		Image imgIcon;
		// When this entity has rollover focus, it shows the RG_ICON2 image.
		if(dc.geRolloverFocus==this)
		{
			imgIcon=(Image)getTrans(RG_ICON2);
		}
		else
		{
			imgIcon=(Image)getTrans(RG_ICON);
		}
		// The fill happens only for a non-transparent background, which is not the default.
		if(!cBackground.isTransparent())
		{
			dc.graphics.setColor(cBackground);
			dc.graphics.fillRect(r.x,r.y,r.width,r.height);
		}
		if( imgIcon != null)
		{
			Dimension d=new Dimension(imgIcon.getWidth(null),imgIcon.getHeight(null));
			dc.graphics.setColor(Color.lightGray);
			// The raised backing is centered like the icon but offset by 2 and shrunk by 5 on each
			// axis. For a 32x32 icon in the rectangle (10,10,40,40), the icon sits at (14,14) and
			// the backing at (16,16) with size 27x27.
			dc.graphics.fill3DRect(r.x+(r.width /2)-(d.width /2)+2,
							       r.y+(r.height/2)-(d.height/2)+2,
									d.width-1-4,
									d.height-1-4,
									true);

			// The check keeps the image from being listed twice across repeated draws.
			if(!dc.vUnfinishedImages.contains(imgIcon))
			{
				dc.vUnfinishedImages.add(imgIcon);
			}
			boolean bDrawn=dc.graphics.drawImage(imgIcon,
			                                     r.x     +(r.width /2)-(d.width /2),
									       			 r.y     +(r.height/2)-(d.height/2),
													 dc.imgObserver);
			if(bDrawn)
			{
				dc.vUnfinishedImages.remove(imgIcon);
			}
		}
		else
		{
			// Without an icon, a box with a diagonal cross marks the area.
			dc.graphics.setColor(Color.black);
			dc.graphics.drawRect(r.x,r.y,r.width,r.height);
			dc.graphics.drawLine(r.x,r.y,r.x+r.width,r.y+r.height);
			dc.graphics.drawLine(r.x+r.width,r.y,r.x,r.y+r.height);
		}
		transparency=AlphaComposite.getInstance(AlphaComposite.SRC_OVER,(float)1);
		dc.graphics.setComposite(transparency);
	}

	/**
	 * Method drawCtrlPoints.
	 * @param dc DrawingContext
	 */
	public void drawCtrlPoints(DrawingContext dc)
	{
	}

	/**
	 * Method isVisible.
	 * @return boolean
	 */
	public boolean isVisible()
	{
		// A hidden proxy node hides this entity; otherwise the superclass decides.
		if(_graphicalNode != null && _graphicalNode.isVisible()==false)
		{
			return false;
		}
		return super.isVisible();
	}

	/**
	 * Method getBounds.
	 * @param dc DrawingContext
	 * @return Rectangle
	 */
	public Rectangle getBounds(DrawingContext dc)
	{
		Hashtable ht=(Hashtable)getTrans(dc);
		if(ht==null)
		{
			ht=computeGraphicalData(dc);
		}
		// A copy is returned so callers cannot change the cached rectangle.
		return new Rectangle((Rectangle)ht.get(BOUNDING_RECT));
	}

	/**
	 * Method setBounds.
	 * @param dc DrawingContext
	 * @param bounds Rectangle
	 */
	public void setBounds(DrawingContext dc, Rectangle bounds)
	{
		Hashtable ht=(Hashtable)getTrans(dc);
		if(ht==null)
		{
			ht=computeGraphicalData(dc);
		}
		// The cached rectangle is changed in place rather than replaced.
		Rectangle r=(Rectangle)ht.get(BOUNDING_RECT);
		r.x=bounds.x;
		r.y=bounds.y;
		r.width=bounds.width;
		r.height=bounds.height;
	}

	public void setBounds(DrawingContext dc, Rectangle2D.Float bounds)
	{
		Hashtable ht=(Hashtable)getTrans(dc);
		if(ht==null)
		{
			ht=computeGraphicalData(dc);
		}
		Rectangle r=(Rectangle)ht.get(BOUNDING_RECT);
		// The int casts truncate toward zero, so 3.7 becomes 3 and -1.5 becomes -1.
		r.x=(int)bounds.x;
		r.y=(int)bounds.y;
		r.width=(int)bounds.width;
		r.height=(int)bounds.height;
	}
	/**
	 * Method isPtSelectingCtrlPoint().
	 * 
	 * @return int
	 */
 	public int isPtSelectingCtrlPoint(DrawingContext dc, int x, int y)
 	{
 		// -1 reports that no control point is hit, matching drawCtrlPoints, which draws none.
 		return -1;
 	}

	/**
	 * Method copyForGUICutCopyPaste.
	 * @param processedObjects Hashtable
	 * @return Object
	 */
	public Object copyForGUICutCopyPaste( Hashtable processedObjects) throws CloneXcp
	{
		// processedObjects maps each original to its copy; returning the stored copy keeps shared
		// or cyclic references pointing to a single copy.
		if(processedObjects==null)
		{
			processedObjects = new Hashtable( 5);
		}
		if ( processedObjects.containsKey(this))
		{
			return processedObjects.get(this);
		}
		GraphicalResourceGroup copy=(GraphicalResourceGroup)super.copyForGUICutCopyPaste(processedObjects);

		if(_MIMEType!=null)
		{
			// The copy gets its own MIME type object, and its node is whatever copy
			// processedObjects holds for the original node, which may be none.
			copy._MIMEType=new MIMEType(_MIMEType);
		}
		if(_graphicalNode!=null)
		{			
			copy._graphicalNode=(GraphicalNode)processedObjects.get(_graphicalNode);
		}
		copy.updateHashtable();
		return copy;
	}

	/**
	 * Method CloneConvertRefsToIDsAndAddToHT.
	 * @param processedObjects Hashtable
	 * @return Object
	 */
	public Object CloneConvertRefsToIDsAndAddToHT( Hashtable processedObjects) throws CloneXcp
	{
		if(processedObjects==null)
		{
			processedObjects = new Hashtable( 5);
		}
		if ( processedObjects.containsKey(this))
		{
			return processedObjects.get(this);
		}
		// When this entity has no container, it takes its node's container before cloning; this
		// changes the original, not the copy.
		if(getGraphicalContainerRef()==null&&getGraphicalNodeRef()!=null)
		{
			setGraphicalContainerRef(getGraphicalNodeRef().getGraphicalContainerRef());
		}
		GraphicalResourceGroup copy=(GraphicalResourceGroup)super.CloneConvertRefsToIDsAndAddToHT(processedObjects);
		// The copy's three entries are cleared and then rebuilt only from the fields that are set
		// on the original.
		copy._graphicalNode=null;
		copy._MIMEType=null;
		copy.remove(GRAPHICALNODE_KEY);
		copy.remove(MIME_TYPE_KEY);
		copy.remove(ICON_NAME_KEY);
		if(_MIMEType!=null)
		{
			copy._MIMEType=new MIMEType(_MIMEType);
			copy.put(MIME_TYPE_KEY,copy._MIMEType);
		}
		if(_iconName!=null)
		{
			copy._iconName=_iconName;
			copy.put(ICON_NAME_KEY,copy._iconName);
		}		
		if(_graphicalNode!=null)
		{			
			copy._graphicalNode=(GraphicalNode)processedObjects.get(_graphicalNode);
			// A node not yet copied is stored as its id string, which ConvertIDsToRefs later
			// resolves through htIdToRef.
			if(copy._graphicalNode==null)
			{
				copy.put(GRAPHICALNODE_KEY,_graphicalNode.getId().toString());
			}
			else
			{
				copy.put(GRAPHICALNODE_KEY,copy._graphicalNode);
			}
		}
		return copy;
	}

	/**
	 * Method ConvertIDsToRefs.
	 * @param htIdToRef Hashtable
	 * @param processedObjects Vector
	 * @throws IncompatibleVersionXcp
	 * @throws EssentialFieldMissingXcp
	 * @throws VersionMismatchXcp
	 */
	public void ConvertIDsToRefs(Hashtable htIdToRef, Vector processedObjects)throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp
	{
		if(processedObjects==null)
		{
			processedObjects = new Vector( 11);
		}
		if ( processedObjects.contains(this))
		{
			return;
		}
		super.ConvertIDsToRefs(htIdToRef, processedObjects);
		_iconName=(String)get(ICON_NAME_KEY);
		_MIMEType=(MIMEType)get(MIME_TYPE_KEY);
		Object obj=get(GRAPHICALNODE_KEY);
		// A string id that htIdToRef does not map to a GraphicalNode leaves _graphicalNode
		// unchanged and the string in the table.
		if(obj instanceof String)
		{
			obj=htIdToRef.get(obj);
			if(obj!=null&&obj instanceof GraphicalNode)
			{
				_graphicalNode=(GraphicalNode)obj;
				put(GRAPHICALNODE_KEY,obj);
			}
		}
		else if(obj instanceof GraphicalNode)
		{
			_graphicalNode=(GraphicalNode)obj;
		}
	}

	public String[] getStyleSheetKeys()
	{
		// The static array itself is returned, so every instance and caller shares it.
		return _styleSheetKeys;
	}


	public static final String RESOURCEGROUP_BACKGROUND_COLOR = "nlk.base.graphicalresourcegroup.background.color";
	public static final String RESOURCEGROUP_PLACEMENT        = "nlk.base.graphicalresourcegroup.placement";

	protected static String[] _styleSheetKeys=
	{
		RESOURCEGROUP_BACKGROUND_COLOR,
		RESOURCEGROUP_PLACEMENT
	};


	
	/**
	 * Transient-storage keys: the per-context bounding rectangle, the normal and rollover images,
	 * and the last loaded icon name.
	 */
	public final static String BOUNDING_RECT     ="bounding_rect";
	public final static String RG_ICON           ="rg_icon";
	public final static String RG_ICON2          ="rg_icon2";
	public final static String RG_ICON_NAME      ="rg_iconname";

	private static final long serialVersionUID = 8093987430439261279L;
}
