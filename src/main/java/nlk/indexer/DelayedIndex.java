/*
 * Records that indexing one resource is waiting on another resource. The missing resource is
 * identified either by its ResourceInfo or by server, parent and resource ids, and toString
 * reports whichever form was given. Each instance also keeps a growing list of the resources that
 * wait on it.
 */
package nlk.indexer;

import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;

public class DelayedIndex {
    /**
     * Null when the id-based constructors are used; toString then reports mRid instead of a name.
     */
    ResourceInfo missingResource;
    ResourceInfo indexingResource;
    
    /**
     * Starts with indexingResource; addIndexingResource appends without checking for duplicates,
     * and containsIndexingResource relies on ResourceInfo equality.
     */
    Vector listOfIndexingResources;
    
    ObjectId mSid;
    ObjectId mPid;
    ObjectId mRid;
    /**
     * Starts at 0 in every constructor and is not changed in this class.
     */
    int     retries;
    boolean indexMissing;
	boolean recurse;
	/**
	 * The ResourceInfo constructors default this to "", while the id constructors never set it, so
	 * it stays null there.
	 */
	String  extraWords;
    
    /**
     * Defaults are indexMissing false and recurse true; the three-argument form keeps recurse
     * true.
     */
    public DelayedIndex(ResourceInfo indexing, ResourceInfo missing)
    {
    	this(indexing,missing,false,true);
    }
    public DelayedIndex(ResourceInfo indexing, ResourceInfo missing, boolean im)
    {
        this(indexing, missing, im, true);
    }
    
    public DelayedIndex(ResourceInfo indexing, ResourceInfo missing, boolean im, boolean rec)
    {
        this(indexing, missing, im, rec, "");
    }
    
    public boolean containsIndexingResource(ResourceInfo ri){
        return listOfIndexingResources.contains(ri);
    }
    
    public void addIndexingResource(ResourceInfo ri){
        listOfIndexingResources.add(ri);
    }

    public DelayedIndex(ResourceInfo indexing, ResourceInfo missing, boolean im, boolean rec, String extra)
    {
        missingResource = missing;
        indexingResource = indexing;
        
        // In this form the missing resource is held as a ResourceInfo, so the id fields stay null.
        mSid = mPid = mRid = null;
        
        retries = 0;
        indexMissing = im;
        recurse = rec;
		extraWords = extra;
        listOfIndexingResources = new Vector();
        listOfIndexingResources.add(indexingResource);
    }
    
    public DelayedIndex(ResourceInfo indexing, ObjectId sid, ObjectId pid, ObjectId rid) {
		this(indexing, sid, pid, rid, false);
	}
	
    public DelayedIndex(ResourceInfo indexing, ObjectId sid, ObjectId pid, ObjectId rid, boolean im) {
		this(indexing, sid, pid, rid, im, true);
	}
	
    public DelayedIndex(ResourceInfo indexing, ObjectId sid, ObjectId pid, ObjectId rid, boolean im, boolean rec) {
    	indexingResource = indexing;
    	missingResource = null;
    	
    	mSid = sid;
    	mPid = pid;
    	mRid = rid;
    	
    	retries = 0;
    	indexMissing = im;
    	recurse = rec;
    	listOfIndexingResources = new Vector();
    	listOfIndexingResources.add(indexingResource);
    }
    
    
    
    @Override
    public String toString() {
        // Uses mRid whenever missingResource is null, so an id-based record prints the rid rather
        // than a name.
        if (missingResource == null)
            return new String("Resource " + indexingResource.getResourceName() + " is missing resource " + mRid);
        else
            return new String("Resource " + indexingResource.getResourceName() + " is missing resource " + missingResource.getResourceName());
    }
    
    
}//end of class DelayedIndex
