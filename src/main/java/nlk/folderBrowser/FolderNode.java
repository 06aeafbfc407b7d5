/*
 * Tree node for a resource folder that chooses its closed and open icons from its ResourceInfo:
 * home folders get cloud icons, knowledge models get km icons, and the rest get plain folder
 * icons. The six icons are static and loaded once, by the first construction that loads them all
 * without an exception; after a failure they stay incomplete and the next construction retries.
 * The public constructor and setResourceInfo both reject a null ResourceInfo and derive the label,
 * the knowledge-model flag and the icons from it, while the ACL and the expanded state are stored
 * as given.
 */
package nlk.folderBrowser;

import core.util.ImageLoader;

import java.util.Vector;

import javax.swing.ImageIcon;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.util.resourceChoosers.HomeFoldersHelper;

/**
* FolderNode represents a single resource folder in the folder browser.
* It keeps a reference to its parent folder by id.
*/

public class FolderNode extends ViewNode
{
	protected static ImageIcon _homeFolderIcon;
	protected static ImageIcon _homeFolderOpenIcon;
	private static ImageIcon _kmOpenIcon;
	private static ImageIcon _kmClosedIcon;
	private static ImageIcon _folderOpenIcon;
	private static ImageIcon _folderClosedIcon;

	protected FolderNode(ObjectId id,ObjectId parentId)
	{
		super(id);
		
		if(_initIcons==false)
		{
			try
			{
				_kmClosedIcon=
					ImageLoader.getImageAsImageIcon(this,"km_closed.gif");
				_kmOpenIcon=
					ImageLoader.getImageAsImageIcon(this,"km_open.gif");
				_folderClosedIcon=
					ImageLoader.getImageAsImageIcon(this,"folder_closed.gif");
				_folderOpenIcon=
					ImageLoader.getImageAsImageIcon(this,"folder_open.gif");
				_homeFolderIcon=
					ImageLoader.getImageAsImageIcon(this,
						"cloudFolder_closed.png");
				_homeFolderOpenIcon=
					ImageLoader.getImageAsImageIcon(this,
						"cloudFolder_open.png");

				_initIcons=true;
			}
			catch(Exception xcp)
			{
				xcp.printStackTrace();
			}
		}
		
		_parentId=parentId;
		// Plain folder icons as the default; the public constructor replaces them for home folders
		// and knowledge models.
		_nodeIcon=_folderClosedIcon;
		_openIcon=_folderOpenIcon;
	}
	
	public FolderNode(ResourceInfo resourceInfo,Vector acl,
		ObjectId id,ObjectId parentId)
	{
		this(id,parentId);

		if(resourceInfo==null)
			throw new NullPointerException("resourceInfo");
		_resourceInfo=resourceInfo;
		_label=_resourceInfo.getResourceName();
		
		_acl=acl;

		// A knowledge model is recognised by the MIME minor type x-nlk-knowledgemodel.
		_isKnowledgeModel=
			resourceInfo.getResourceMIMETypeRef().getMinorType()
				.equals("x-nlk-knowledgemodel");
		
		// Home-folder status takes precedence over the knowledge-model flag when picking icons.
		if(HomeFoldersHelper.getInstance().isHomeFolder(
			resourceInfo.getCachedServerId(),
			resourceInfo.getResourceId())==true)
		{
			_nodeIcon=_homeFolderIcon;
			_openIcon=_homeFolderOpenIcon;
		}
		else
		{
			if(_isKnowledgeModel==true)
			{
				_nodeIcon=_kmClosedIcon;
				_openIcon=_kmOpenIcon;
			}
		}
	}

	public ImageIcon getIcon(boolean expanded)
	{
		// The argument alone picks the icon; the node's own _expanded flag is not consulted.
		if(expanded==true)
			return _openIcon;

		return _nodeIcon;
	}
	
	public ResourceInfo getResourceInfo()
	{
		return _resourceInfo;
	}
	
	public void setResourceInfo(ResourceInfo resourceInfo)
	{
		if(resourceInfo==null)
			throw new NullPointerException("resourceInfo");
		_resourceInfo=resourceInfo;

		_isKnowledgeModel=
			resourceInfo.getResourceMIMETypeRef().getMinorType()
				.equals("x-nlk-knowledgemodel");
		_label=resourceInfo.getResourceName();

		if(HomeFoldersHelper.getInstance().isHomeFolder(
			resourceInfo.getCachedServerId(),
			resourceInfo.getResourceId())==true)
		{
			_nodeIcon=_homeFolderIcon;
			_openIcon=_homeFolderOpenIcon;
		}
		else
		{
			if(_isKnowledgeModel==true)
			{
				_nodeIcon=_kmClosedIcon;
				_openIcon=_kmOpenIcon;
			}
			else
			{
				// Resets to plain folder icons explicitly, so a node that stops being a home
				// folder or knowledge model loses its special icons.
				_nodeIcon=_folderClosedIcon;
				_openIcon=_folderOpenIcon;
			}
		}
	}

	public Vector getACL()
	{
		return _acl;
	}

	public void setACL(Vector acl)
	{
		_acl=acl;
	}

	public void setExpanded(boolean expanded)
	{
		_expanded=expanded;
	}
	
	public boolean isExpanded()
	{
		return _expanded;
	}

	public boolean isKnowledgeModel()
	{
		return _isKnowledgeModel;
	}

	//------------------------------------------------------
	
	private static boolean _initIcons=false;
	
	protected Vector _acl;
	protected ResourceInfo _resourceInfo;
	protected boolean _expanded=false;
	protected boolean _isKnowledgeModel;
	protected ImageIcon _openIcon;
}
