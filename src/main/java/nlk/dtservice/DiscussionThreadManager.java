/*
 * Creates and hands out discussion threads that all share one local DAO built from the PrivServer.
 * Lookups go through a map from resource id string to soft reference, so an unused thread can be
 * reclaimed by the garbage collector and rebuilt from storage on the next request. Creation
 * persists a new thread and then returns it through the same lookup, and release drops the map
 * entry.
 */
package nlk.dtservice;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.HashMap;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.dtservice.data.dt.DTProperties;
import nlk.exception.dt.DTXcp;
import nlk.resio.PrivServer;

public class DiscussionThreadManager
{
	
	public DiscussionThreadManager(PrivServer privServer) throws DTXcp
	{
		this._privServer=privServer;
		
		_dtDAO=new DiscussionThreadDAOLocalImpl(_privServer);
	}
	public DiscussionThread createDiscussionThread(ObjectId projectId,ResourceInfo dtResourceInfo, DTProperties properties) throws DTXcp
	{
		if(_dtDAO==null)
			throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR, "Must initialized DAO object");
		DiscussionThread discussionThread=null;
		// Returns null when the DAO reports that creation failed. Otherwise the new thread is
		// loaded and cached by the lookup.
		if(_dtDAO.create(projectId, dtResourceInfo, properties))
		{
			discussionThread=getDiscussionThread(projectId, dtResourceInfo);
		}
		return discussionThread;
	}
	public DiscussionThread getDiscussionThread(ObjectId projectId,ResourceInfo dtResourceInfo) throws DTXcp
	{

		if(_dtDAO==null)
			throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR, "Must initialized DAO object");
		DiscussionThread discussionThread=null;
		// The key is the resource id as a string, so id 42 becomes "42".
		String key=""+dtResourceInfo.getResourceId();
		
		// threads are cached through soft references keyed by resource id
		Reference ref;
		synchronized (_discussionThreads)
		{
			ref=(Reference) _discussionThreads.get(key);
		}
		if (ref!=null )
		{
			if( (discussionThread=(DiscussionThread)ref.get())!=null)
			{
				// On a cache hit the cached thread takes the caller's current resource name.
				discussionThread.getResourceInfo().setResourceName(dtResourceInfo.getResourceName());
			}
		}
		if(discussionThread==null)
		{
			// Checks again under the lock so that two callers who both miss do not each build and
			// cache a thread. If the constructor throws, the map is left unchanged.
			synchronized (_discussionThreads)
			{
				ref=(Reference) _discussionThreads.get(key);
				if ( ref==null || (discussionThread=(DiscussionThread)ref.get())==null)
				{
					discussionThread=new DiscussionThreadImpl(projectId,dtResourceInfo,_dtDAO);
					ref=new SoftReference(discussionThread);
					_discussionThreads.put(key, ref);
				}
			}
		}
		return discussionThread;
	}
	/**
	 * Drops the cached thread of a removed resource, so a later get loads it from storage again.
	 */
	public void releaseDiscussionThread(ResourceInfo dtResourceInfo)
	{
		synchronized (_discussionThreads)
		{
			_discussionThreads.remove(""+dtResourceInfo.getResourceId());
		}
	}
	
	/**
	 * Maps key string to SoftReference and is guarded by synchronizing on itself.
	 */
	protected HashMap _discussionThreads=new HashMap();
	
	protected DiscussionThreadDAO _dtDAO;
	protected PrivServer _privServer;
	
}
