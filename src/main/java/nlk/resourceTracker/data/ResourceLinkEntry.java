package nlk.resourceTracker.data;

import nlk.base.ResourceReference;

/**
 * A ResourceLinkEntry is an in-link or out-link for a tracked resource.
 * 
 */
public class ResourceLinkEntry 
{
	/**
	 * IN_LINK and OUT_LINK are the values expected in the link type; the setters do not check that
	 * the value is one of them.
	 */
	public static final int IN_LINK = 0;
	public static final int OUT_LINK = 1;

    /**
     *  An empty constructor
     */
    public ResourceLinkEntry()
    {
    }
    
    /**
     * Constructs a new <code>ResourceLinkEntry</code> object
     * 
     * @param te parent <code>TrackedEntry</code>
     * @param rr link's <code>ResourceReference</code>
     * @param cmapName link's containing cmap name
     * @param nodeLabel link's node's label
     * @param nodeId link's node's id
     * @param resourceLabel the label associated with the link's resource
     * @param resourceName the link's resource name
     * @param mimetype the link's resource mimetype
     * @param linkType the link's type (in or out link)
     */
   	public ResourceLinkEntry(TrackedEntry te, 
   		ResourceReference rr,
   		String cmapName, String nodeLabel, String nodeId,
   		String resourceLabel, String resourceName,
   		String mimetype, int linkType)
   	{
   		// The parent entry is stored as given; it may be null and can be set later with
   		// setTrackedEntry.
   		_te = te;
   		_rr = rr;
   		_cmapName = cmapName;
   		_nodeLabel = nodeLabel;
   		_nodeId = nodeId;
   		_resourceLabel = resourceLabel;
   		_resourceName = resourceName;
   		_MIMEType = mimetype;
   		_linkType = linkType;
   	}  

    /**
     * Equals function for <code>ResourceLinkEntry</code> object
     * 
     * @param obj The object to compare for equality
     * @return True if same class and have equal <code>ResourceReference</code>s
     */
    @Override
    public boolean equals(Object obj)
    {
        boolean equals = false;

        // Comparing exact classes rather than using instanceof keeps equality symmetric if a
        // subclass is ever compared with this class.
        if (obj != null && this.getClass() == obj.getClass())
        {
            // Only the resource references are compared
            ResourceLinkEntry rle = (ResourceLinkEntry)obj;
            // Only the resource reference decides equality, so two links from different cmaps or
            // nodes to the same resource are equal. This throws if this entry's reference is null.
            // hashCode is not overridden, so equal entries may still land in different hash
            // buckets.
            equals = _rr.equals(rle.getResourceReference()); 
        }

        return equals;
    }

	/**
	 * Returns a <code>String</code> representation of this <code>ResourceLinkEntry</code>
	 * 
	 * @return A <code>String</code> representation of this ResourceLinkEntry object.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer(); 
		sb.append("\nCmap Name = ");
		sb.append(_cmapName);
		sb.append("\nNode Label = ");
		sb.append(_nodeLabel);
		sb.append("\nNode Id = ");
		sb.append(_nodeId);
		sb.append("\nResource Label = ");
		sb.append(_resourceLabel);
		sb.append("\nResource Name = ");
		sb.append(_resourceName);
		sb.append("\nMIMEType = ");
		sb.append(_MIMEType);
		sb.append("\nServer Id = ");
		// The reference and its server, project and resource ids must all be non-null here, or
		// toString throws.
		sb.append(_rr.getServerId().toString());
		sb.append("\nProject Id = ");
		sb.append(_rr.getProjectId().toString());
		sb.append("\nResource Id = ");
		sb.append(_rr.getResourceId().toString());
		sb.append("\nLink Type = ");
		// The link type is printed as its raw number, 0 for an in-link and 1 for an out-link.
		sb.append(_linkType );
		
		return sb.toString();
	}
	
	/**
	 * Set the TrackedEntry
	 * 
	 * @param te the tracked entry to set
	 */
	public void setTrackedEntry(TrackedEntry te)
	{
		// This does not add this link to the entry's in-link or out-link vector; the caller keeps
		// the two sides consistent.
		_te = te;
	}
	
	/**
	 * Returns the TrackedEntry
	 * 
	 * @return the tracked entry this link belongs to
	 */
	public TrackedEntry getTrackedEntry()
	{
		return _te;
	}
	
	/**
	 * Set the ResourceReference
	 * 
	 * @param rr the resource reference to set
	 */
	public void setResourceReference(ResourceReference rr)
	{
		// Replacing the reference changes how this entry compares in equals, so it should not be
		// changed while the entry sits in a collection that depends on equality.
		_rr = rr;
	}
	
	/**
	 * Returns the ResourceReference
	 * 
	 * @return the resource reference
	 */
	public ResourceReference getResourceReference()
	{
		return _rr;
	}	
	
	/**
	 * Set the cmap name
	 * 
	 * @param cmapName the cmap name to set
	 */
	public void setCmapName(String cmapName)
	{
		_cmapName = cmapName;
	}

	/**
	 * Returns the containing cmap name
	 * 
	 * @return the containing cmap name
	 */
	public String getCmapName()
	{
		return _cmapName;
	}

	/**
	 * Set the node label
	 * 
	 * @param nodeLabel the node label to set
	 */
	public void setNodeLabel(String nodeLabel)
	{
		_nodeLabel = nodeLabel;
	}

	/**
	 * Returns the containing node label
	 * 
	 * @return the containing node label
	 */
	public String getNodeLabel()
	{
		return _nodeLabel;
	}

	/**
	 * Set the node id
	 * 
	 * @param nodeId the node id to set
	 */
	public void setNodeId(String nodeId)
	{
		_nodeId = nodeId;
	}

	/**
	 * Returns the containing node id
	 * 
	 * @return the containing node id
	 */
	public String getNodeId()
	{
		return _nodeId;
	}

	/**
	 * Set the resource label
	 * 
	 * @param resourceLabel the resource label to set
	 */
	public void setResourceLabel(String resourceLabel)
	{
		_resourceLabel = resourceLabel;
	}

	/**
	 * Returns the containing resource label
	 * 
	 * @return the containing resource label
	 */
	public String getResourceLabel()
	{
		return _resourceLabel;
	}
	
	/**
	 * Set the name of resource corresponding to link
	 * 
	 * @param resourceName the resource name to set
	 */
	public void setResourceName(String resourceName)
	{
		_resourceName = resourceName;
	}

	/**
	 * Returns the name of the resource corresponding to the link
	 * 
	 * @return the name of the resource
	 */
	public String getResourceName()
	{
		return _resourceName;
	}

	/**
	 * Returns the MIMEType of the resource
	 * 
	 * @return the MIMEType
	 */
	public String getMIMEType()
	{
		return _MIMEType;
	}

	/**
	 * Set the MIMEType
	 *
	 * @param mimetype The MIMEType of the resource
	 */
	public void setMIMEType(String mimetype)
	{
		_MIMEType = mimetype;
	}

	/**
	 * Returns the link type
	 * 
	 * @return the link type
	 */
	public int getLinkType()
	{
		return _linkType;
	}

	/**
	 * Sets the link type
	 * 
	 * @param linkType the link's type
	 */
	public void setLinkType(int linkType)
	{
		// Any int is accepted; only IN_LINK and OUT_LINK have a defined meaning.
		_linkType = linkType;
	}
	
	/** <code>ResourceReference</code> of the link object */
	private ResourceReference _rr;
	/** The link's cmap name */
	private String _cmapName;
	/** The link's node label */
	private String _nodeLabel;
	/** The link's node id */
	private String _nodeId;
	/** The link's resource label */
	private String _resourceLabel;
	/** The link's resource name */
	private String _resourceName;
	/** The link's resource mimetype */
	private String _MIMEType;
	/** The link's type */
	private int _linkType;
	/** The <code>TrackedEntry</code> the link belongs to */
	private TrackedEntry _te;
}
