package nlk.folderBrowser;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.util.IconMapper;

//--------------------------------------------------------------------------------------------------
/**
	A ViewNode relating to a resource as opposed to a simple folder
*/

public class ResourceNode extends ViewNode
{

///////////
// methods
///////////

	// ---------------------------------------------------------------------------------------------
	/**
		@exception - NullPointerException if the resourceInfo is null
	*/

	public ResourceNode(ResourceInfo resourceInfo, ObjectId id, ObjectId parentId)
	{
		super(id);

		if (resourceInfo == null)
			throw new NullPointerException("resourceInfo");

		// If the clone fails, the stack trace is printed and this direct reference to the caller's
		// object is kept instead.
		_resourceInfo = resourceInfo;

		try
		{
			// A clone is kept so later changes to the caller's object do not affect this node.
			_resourceInfo = (ResourceInfo)resourceInfo.clone();
		}
		catch (CloneNotSupportedException e ) { e.printStackTrace(); }

		_parentId = parentId;
		// The label and icon are taken from the argument, whose values the clone has copied.
		_label = resourceInfo.getResourceName();
		_nodeIcon = IconMapper.getResourceIcon(resourceInfo);
	}

	// ---------------------------------------------------------------------------------------------
	/**
		@return the resource info for this node
	*/

	public ResourceInfo getResourceInfo()
	{
		return _resourceInfo;
	}

	// ---------------------------------------------------------------------------------------------
	/**
		Sets the ResourceInfo for this node
		@param resourceInfo - the new resourceInfo. Must not be null
		@exception NullPointerException - if resourceInfo is null
	*/

	public void setResourceInfo(ResourceInfo resourceInfo)
	{
		// Null is rejected before any field changes, so the node keeps its previous state.
		if (resourceInfo == null)
			throw new NullPointerException("resourceInfo");

		try
		{
			_resourceInfo = (ResourceInfo)resourceInfo.clone();
			// have to get the modified thumbnail key out of the trans and put it into the cloned one since it's not preserved in the clone
			Object transModThumbnail = resourceInfo.getTrans(ResourceInfo.MODDED_THUMBNAIL_KEY);
			// The value is copied only when present, so an absent entry leaves the clone without
			// it.
			if (transModThumbnail != null)
				_resourceInfo.putTrans(ResourceInfo.MODDED_THUMBNAIL_KEY, transModThumbnail);
		}
		catch (CloneNotSupportedException e ) { e.printStackTrace(); }

		_label = resourceInfo.getResourceName();
		_nodeIcon = IconMapper.getResourceIcon(resourceInfo);
	}

//////////////////
// protected vars
/////////////////

	protected ResourceInfo _resourceInfo;
}

// --------------------------------------------------------------------------------------------------
