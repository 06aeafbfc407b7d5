package nlk.resourceTracker.data;

import java.util.Vector;

import nlk.base.ResourceInfo;

/**
 * A TrackedEntry object contains a resource's info, its path,
 * and vectors of its in-link and out-link entries.
 *
 */
public class TrackedEntry 
{
    /**
     * Constructs a TrackedEntry object given its link vectors, a ResourceInfo and Path
     * 
     * @param inLinkVector Incoming link vector
     * @param outLinkVector Outgoing link vector
     * @param ri ResourceInfo entry to track
     * @param path Path to the ResourceInfo entry
     */
    public TrackedEntry(Vector inLinkVector, Vector outLinkVector, ResourceInfo ri, String path)
    {
    	// The vectors are kept by reference, not copied, so later changes made by the caller show
    	// up here. Both must be non-null for the link counts and toString to work.
    	_inLinkVector = inLinkVector;
    	_outLinkVector = outLinkVector;
    	_ri = ri;
    	_resourcePath = path;

    }
    
     /**
     * Function for equality of two objects
     * 
     * @param obj Object to compare with for equality
     * @return True if both objects same class and have equal ResourceInfo
     */
    @Override
    public boolean equals(Object obj) 
    {
        boolean equals = false;

        // Only exact class matches can be equal, keeping the relation symmetric with subclasses.
        if (obj != null && this.getClass() == obj.getClass())
        {
            TrackedEntry te = (TrackedEntry)obj;
            // Equality depends only on the resource info, not on the path or the links. This
            // throws if this entry's resource info is null, and hashCode is not overridden to
            // match.
            equals = _ri.equals(te.getResourceInfo()); 
        }

        return equals;
   }

	/**
	 * Returns a <code>String</code> representation of this <code>TrackedEntry</code>
	 * 
	 * @return A String representation of this object.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer(); 
		sb.append("\nResource Name = ");
		sb.append(_ri.getResourceName());
		sb.append("\nResource Id = ");
		// This throws if the resource info or its resource id is null.
		sb.append(_ri.getResourceId().toString());
		sb.append("\nIn Links = ");
		sb.append(this.getInLinkNum());
		sb.append("\nOut Links = ");
		sb.append(this.getOutLinkNum());
		sb.append("\nResource Path = ");
		sb.append(_resourcePath);
		
		return sb.toString();
	}    
	
   /**
    * Function for getting number of incoming links
    * 
    * @return number of incoming links
    */
   public int getInLinkNum()
   {
   		return _inLinkVector.size();
   }
   
   /**
    * Function for getting the incoming link vector
    * 
    * @return incoming link vector
    */
   public Vector getInLinkVector()
   {
   		// The live vector is returned, so callers that change it change this entry.
   		return _inLinkVector;
   }
   
   /**
    * Function for setting the incoming link vector
    * 
    * @param inLinkVector incoming link vector
    */
   public void setInLinkVector(Vector inLinkVector)
   {
   		_inLinkVector = inLinkVector;
   }
     
   /**
    * Function for getting number of outgoing links
    * 
    * @return number of outgoing links
    */
   public int getOutLinkNum()
   {
   		return _outLinkVector.size();
   }

   /**
    * Function for getting the outgoing link vector
    * 
    * @return outgoing link vector
    */
   public Vector getOutLinkVector()
   {
   		return _outLinkVector;
   }
   
   /**
    * Function for setting the outgoing link vector
    * 
    * @param outLinkVector outgoing link vector
    */
   public void setOutLinkVector(Vector outLinkVector)
   {
   		_outLinkVector = outLinkVector;
  	}
   
   /**
    * Function for getting TrackedEntry resource
    * 
    * @return the resource
    */
   public ResourceInfo getResourceInfo()
   {
   		return _ri;
   }
   
   /**
    * Function for setting TrackedEntry resource
    * 
    * @param ri resource to set
    */
   public void setResourceInfo(ResourceInfo ri)
   {
   		_ri = ri;
   }
 
   /**
    * Function for getting the resource's path
    * 
    * @return the path
    */
   public String getPath()
   {
   		return _resourcePath;
   }
   
   /**
    * Function for setting the resource's path
    * 
    * @param path path to set
    */
   public void setPath(String path)
   {
   		_resourcePath = path;
   }

   /** Incoming link vector */
   private Vector _inLinkVector;
   /** Outgoing link vector */
   private Vector _outLinkVector;
   /** The resource */
   private ResourceInfo _ri;
   /** The resource's path */
   private String _resourcePath;
 }
