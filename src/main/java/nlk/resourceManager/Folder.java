package nlk.resourceManager;

import java.util.Vector;

import nlk.base.ExtDate;
import nlk.base.ResourceInfo;

/**
 * This class implements a resource manager folder object.
 */
public class Folder
{
	/**
	 * Constructor for Folder.  Neither the resource info nor the acl may be null.
	 * @param resourceInfo
	 * @param acl
	 */
	public Folder(ResourceInfo resourceInfo, Vector acl)
	{
		if (resourceInfo == null) {
			throw new NullPointerException("resourceInfo");
		}

		if (acl == null) {
			throw new NullPointerException("acl");
		}
		
		_resourceInfo = resourceInfo;
		_acl = acl;
		
		// Name and dates are copied once here; setting a different ACL or resource later does not
		// refresh them.
		_name = _resourceInfo.getResourceName();
		_timeCreated = _resourceInfo.getTimeResourceAddedRef();
		_timeModified = _resourceInfo.getTimeResourceModifiedRef();
	}

	/**
	 * Get the folder access control list (ACL).
	 * @return Returns the acl.
	 */
	public Vector getACL()
	{
		// Returns the stored vector itself, so changes made by the caller affect this folder.
		return _acl;
	}
	
	/**
	 * Set the folder access control list (ACL).
	 * @param acl The acl to set.
	 */
	public void setACL(Vector acl)
	{
		// Unlike the constructor, this does not reject null.
		_acl = acl;
	}
	
	/**
	 * Get the resource info object.  This function will always return a non-null
	 * object.
	 * @return Returns the resourceInfo.
	 */
	public ResourceInfo getResourceInfo()
	{
		return _resourceInfo;
	}
	
	/**
	 * Get the folder name.
	 * @return Returns the name.
	 */
	public String getName()
	{
		return _name;
	}
	
	/**
	 * Get the date the folder was created.
	 * @return Returns the timeCreated.
	 */
	public ExtDate getTimeCreatedRef()
	{
		return _timeCreated;
	}
	
	/**
	 * Get the date the folder was last modified.
	 * @return Returns the timeModified.
	 */
	public ExtDate getTimeModifiedRef()
	{
		return _timeModified;
	}

	protected Vector	_acl;
    protected ResourceInfo	_resourceInfo;
    protected String		_name;
    protected ExtDate		_timeCreated;
    protected ExtDate		_timeModified;
}
