/*
 * Holds where a concept map lives (its server, project and resource ids) together with its project
 * and map names.
 */
package nlk.cbr.services.category.dataModel;

import nlk.base.ObjectId;

public class CMapInfo extends nlk.cbr.services.category.dataModel.DocumentInfo implements Cloneable
{
	private ObjectId _serverId;
	private ObjectId _projectId;
	private ObjectId _resourceId;
	private String _cmapName;
	private String _projectName;

	public CMapInfo(ObjectId serverId, ObjectId projectId, ObjectId resourceId, String projectName, String cmapName)
	{
		_serverId = serverId;
		_projectId = projectId;
		_resourceId = resourceId;
		_projectName = projectName;
		_cmapName = cmapName;
	}

	public ObjectId getServerId()
	{
		return _serverId;
	}

	public ObjectId getProjectId()
	{
		return _projectId;
	}

	public ObjectId getResourceId()
	{
		return _resourceId;
	}

	public String getProjectName()
	{
		return _projectName;
	}

	public String getName()
	{
		return _cmapName;
	}

	/**
	 * The resource id also serves as the document id.
	 */
	public ObjectId getId()
	{
		return _resourceId;
	}

	/**
	 * Each ObjectId is rebuilt from its string form, so the copy shares no id object with the
	 * original. All three ids must be non-null, or toString throws NullPointerException; the
	 * strings are shared.
	 */
	public Object clone()
	{
		CMapInfo clone = (CMapInfo) super.clone();
		clone._serverId = new ObjectId(_serverId.toString());
		clone._projectId = new ObjectId(_projectId.toString());
		clone._resourceId = new ObjectId(_resourceId.toString());
		clone._cmapName = _cmapName;
		clone._projectName = _projectName;
		return clone;
	}
}
