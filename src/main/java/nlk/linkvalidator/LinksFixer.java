/*
 * A worker thread takes broken resource links from a shared LinksWorkShop, finds a replacement
 * resource for each one and rewrites the link to point at it. For each entry, run rebuilds the
 * ResourceLink, reusing a concept map the workshop already holds when there is one. It then takes
 * one of three paths: it refreshes only the cached name, it matches by exact name inside the map's
 * own project tree through fixLinkToMyMaps, or it searches by name and major MIME type through
 * fixLink, which can fall back to a resource reader. A fixed link and its concept map go back to
 * the workshop for saving, and a failed entry is recorded as unfixed. Every resource manager
 * lookup is a blocking EventSynchronizer round trip made with guest credentials.
 */
package nlk.linkvalidator;

import core.base.Core;
import core.util.EventSynchronizer;

import edu.cyverix.net.proxy.URLProxyConn;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import nlk.base.ConceptMap;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.PlaceInfo;
import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;
import nlk.base.ResourceReference;
import nlk.event.resourceManager.GetFolderPathToResourceEvt;
import nlk.event.resourceManager.GetFolderPathToResourceRepEvt;
import nlk.event.resourceManager.GetResourceInfoEvt;
import nlk.event.resourceManager.GetResourceInfoPathToResourceEvt;
import nlk.event.resourceManager.GetResourceInfoPathToResourceRepEvt;
import nlk.event.resourceManager.GetResourceInfoRepEvt;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.exception.resio.ResioXcp;
import nlk.indexer.ResourceSearchResult;
import nlk.util.FolderFetcher;

import org.apache.lucene.document.Document;

public class LinksFixer extends Thread{
	
	protected LinksWorkShop _linksWorkShop;
	/**
	 * Loop flag for run. It is only ever set from the workshop's endGettingResourcesToFix answer.
	 */
	private boolean _end;
	protected Core _core;
	protected LinkValidatorMod _mod;
	/**
	 * Scratch result slots that resourceInFolder writes and fixLinkToMyMapsName reads right after.
	 * Both carry state between those two calls on the same instance.
	 */
	private ResourceInfo _resourceFixed;
	private boolean _resourceFound;
	
	/**
	 * Initializes the linksWorkShop
	 */
	public LinksFixer(LinksWorkShop linksWorkShop, LinkValidatorMod mod, Core core){
		_linksWorkShop = linksWorkShop;
		_end = false;
		_mod = mod;
		_core = core;
		this.setName("LinksFixer");
	}
	
	public void run(){ 
		Object[] info;
		// The loop runs until the workshop reports no more work. setEndPuttingMaps after the loop
		// tells the workshop this thread will add no more maps.
		while(!_end){
			
			// Entry layout as used here: index 0 holds an Integer code and index 2 holds the
			// ResourceLinkBuilder. On failure the whole array goes back through putUnfixedLink. A
			// null entry just leads on to the end check.
			info = _linksWorkShop.getResourceToFix();
			if(info != null){		
				try {
					ResourceLinkBuilder rlinkBuilder = (ResourceLinkBuilder)info[2];
					ResourceLink rlink = null;
					// Links from the same map share one cached ConceptMap object, so their fixes
					// are saved together in one map.
					ConceptMap cmapHsTable = _linksWorkShop.getReferencedConceptMap(rlinkBuilder.getMapId());
					
					/**
					 * Getting associated ConceptMap if this was
					 * not done before
					 */
					if(cmapHsTable == null){
						// There is no cached map yet, so the link is built from core and the
						// module. Its map is then read back through the link's group, node and map
						// chain so that later links with this map id can reuse it.
						rlink = rlinkBuilder.getResourceLink(_core, _mod);
						
						cmapHsTable = 
							rlink.getResourceGroupRef().getNodeRef().getConceptMapRef();
					}
					else{
						rlink = rlinkBuilder.getResourceLink(cmapHsTable);
					}
					
					if(rlink != null){	
						
						/**
						 * Shows which link is being fixed
						 */
						_linksWorkShop.setActualFixingLink(rlink.getResourceName());
												
						/**
						 * only the cached resource name needs updating
						 */
						if(((Integer)info[0]).intValue() == -1){
							ResourceReference rref = rlink.getResourceReferenceRef();
				
							String resourceName = getResourceName(rlinkBuilder.getGoodServerId(),
									rlinkBuilder.getGoodProjectId(), rref.getResourceId());
							
							rlink.setCachedResourceName(resourceName);
							_linksWorkShop.putMapsToSave(rlink);
							_linksWorkShop.putReferencedConceptMap(cmapHsTable);
							
							_end = _linksWorkShop.endGettingResourcesToFix();
							continue;		
						}
						else if(!_mod.isLocalMap(rlinkBuilder) && _mod.isLocalResource(rlinkBuilder)
							&& _mod.isResourceInServer(rlinkBuilder)){
							
							if(fixLinkToMyMaps(rlink)){
								_linksWorkShop.putMapsToSave(rlink);
								_linksWorkShop.putReferencedConceptMap(cmapHsTable);
							}
							else{
								_linksWorkShop.putUnfixedLink(info);
							}
						}
						else if(fixLink(rlink)){
								_linksWorkShop.putMapsToSave(rlink);
								_linksWorkShop.putReferencedConceptMap(cmapHsTable);
						}
						else{
							_linksWorkShop.putUnfixedLink(info);							
						}					
										
					}				
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			_end = _linksWorkShop.endGettingResourcesToFix();
		}
        _linksWorkShop.setEndPuttingMaps();
	}


	/**
	 * This method gets the resourceName of the good ResourceReference
	 * @param serverId: ID of the place
	 * @param projectId: ID of the folder that contains the resource
	 * @param resourceId: ID of the resource
	 * @return String: the resourceName
	 */
	public String getResourceName(ObjectId serverId, ObjectId projectId, ObjectId resourceId){
		
		// Returns null when the reply carries no ResourceInfo or when any exception is thrown. A
		// reply exception is only printed, and a ResourceInfo in the same reply is still used.
		String resourceName = null;	    
	    
	     try{
			
			GetResourceInfoEvt evt = new GetResourceInfoEvt(_mod, serverId, projectId,
					resourceId, "guest", "guest", null); 
									
			EventSynchronizer eventSync = new EventSynchronizer(_core, _mod);
			eventSync.addEventToPost(evt);
			eventSync.addExpectedReplyEvent(new GetResourceInfoRepEvt());
			eventSync.setNrExpectedReplies(1);
			eventSync.setTimeout(-1); 
			// EXEC_SYNC makes go return only after the expected reply, so getReplyEvent can be
			// read straight away.
			eventSync.go(0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);	
						                   
			GetResourceInfoRepEvt repEvt = 
				(GetResourceInfoRepEvt)eventSync.getReplyEvent();
			ResourceInfo ri = repEvt._resourceInfo;
			
			if(repEvt._exception != null)
				repEvt._exception.printStackTrace();
			
			if(ri != null)
				resourceName = ri.getResourceName();
						
			return resourceName;
		} 
	    catch(Exception e){
	    	e.printStackTrace();
	    	return null;
		}	
	}
	
	
	/**
	 * Returns true only when the link was rewritten. The search runs in three steps: first the
	 * map's project, or its enclosing knowledge model, searched recursively; then the old
	 * reference's project without recursion; then a resource reader lookup built from the link
	 * itself.
	 */
	public boolean fixLink(ResourceLink rlink) {
		
		ResourceInfo rinfo = null;
		try{
			rinfo = rlink.getResourceGroupRef().getNodeRef()
			.getConceptMapRef().getResourceInfoRef();
		}
		catch(NullPointerException ne){
			return false;
		}
	
		// finnding knowledge model
		ResourceInfo tempRinfo = findKnolegeModel(rinfo);				
		
		ObjectId projectId;
		
		// When a knowledge model folder encloses the map, its id becomes the project to search, so
		// the search covers the whole model instead of only the map's folder.
		if(tempRinfo != null) {
			rinfo = tempRinfo;
			projectId = tempRinfo.getResourceId();
		}
		else
			projectId = rinfo.getCachedProjectId();
		
		ObjectId serverId = rinfo.getCachedServerId();
		
		// first try to fix the link in the map's project, recursively
		Object[] matchResult = findMatchingResources(rlink,serverId,projectId,true,null);
		
		// then in the project of the old reference
		if(matchResult == null){
			ResourceReference rref = rlink.getResourceReferenceRef();
			matchResult = findMatchingResources(rlink,rref.getServerId(),
										rref.getProjectId(),false,null);		
		}
		
		// if in both cases this does not work, then try to find it
		// in the server using the resource reader
		if(matchResult == null || !matchResult[3].toString().equals("good")){
			
			ResourceLinkBuilder rlinkB = new ResourceLinkBuilder(rlink);
			GetResourceReaderRepEvt grevt = _mod.getResourceReaderRep(rlinkB);
			
			if(grevt != null && grevt._resourceReader != null){
				fixLink(rlink,grevt);
				return true;
			}
			
			return false;
			
		}
		else { // if found somewhere	
			ResourceInfo ri = (ResourceInfo) matchResult[2];		
			// Link-like resources (minor type x-url or html) are accepted only if checkURL finds
			// that the address stored in them answers without a 4xx or 5xx code.
			if((ri.getResourceMIMETypeRef().getMinorType().equalsIgnoreCase("x-url") || 
				ri.getResourceMIMETypeRef().getMinorType().equalsIgnoreCase("html")) 
				&& !checkURL(ri)){
					return false;	
					
			}
			else{
				fixLink(rlink,ri);
				return true;
			}
		}		
	}
	
	/**
	 * Uses the same entry checks as fixLink, but matches only by exact name inside the map's
	 * project tree through fixLinkToMyMapsName, with no further fallback.
	 */
	public boolean fixLinkToMyMaps(ResourceLink rlink) {
		
		ResourceInfo rinfo = null;
		try{
			rinfo = rlink.getResourceGroupRef().getNodeRef()
			.getConceptMapRef().getResourceInfoRef();
		}
		catch(NullPointerException ne){
			return false;
		}
	
		// finnding knowledge model
		ResourceInfo tempRinfo = findKnolegeModel(rinfo);				
		
		ObjectId projectId;
		
		if(tempRinfo != null) {
			rinfo = tempRinfo;
			projectId = tempRinfo.getResourceId();
		}
		else
			projectId = rinfo.getCachedProjectId();
		
		ResourceReference rref = rlink.getResourceReferenceRef();
			
		Object[] matchResult = fixLinkToMyMapsName(rlink, null);
		
		if(matchResult == null || !matchResult[3].toString().equals("good")){
			return false;
			
		}
		else { // if found somewhere	
			ResourceInfo ri = (ResourceInfo) matchResult[2];		
			if((ri.getResourceMIMETypeRef().getMinorType().equalsIgnoreCase("x-url") || 
				ri.getResourceMIMETypeRef().getMinorType().equalsIgnoreCase("html")) 
				&& !checkURL(ri) ){
					return false;					
			}
			else{
				fixLink(rlink,ri);
				return true;
			}
		}		
	}
	
	
	/**
	 * Looks for a knowledge model folder on the path to the resource.
	 */
	private ResourceInfo findKnolegeModel(ResourceInfo ri) {
		
		// The path is checked in the order findRlinkPath returns it, and the first ResourceInfo
		// with minor type x-nlk-knowledgemodel wins. PlaceInfo entries are skipped. A failed
		// lookup or a path with no such folder gives null.
		Vector rinfoPath = findRlinkPath(ri.getCachedServerId(), 
		ri.getCachedProjectId(), ri.getResourceId());
		if(rinfoPath == null)
			return null;
		
	    for(int i=0; i < rinfoPath.size(); i++){
	    	if(!(rinfoPath.elementAt(i) instanceof ResourceInfo))
	    		continue;
	    	ResourceInfo folder = (ResourceInfo)rinfoPath.elementAt(i);
	    	if(folder.getResourceMIMETypeRef().getMinorType().equals("x-nlk-knowledgemodel")){
	    		System.out.println("Knolege model found");	    		
	    		return folder;
	    	}
	    }
    	return null;
	}
		
	/**
	 * @param serverId, projectId, resourceId
	 * uses event GetResourceInfoPathToResourceEvt
	 * @return rlinkPath Vector of the objects on the path to the resource
	 */
	public Vector findRlinkPath(ObjectId serverId, ObjectId projectId, ObjectId resourceId){

		try{
		
			GetResourceInfoPathToResourceEvt evt = 
					new GetResourceInfoPathToResourceEvt(_mod, serverId, projectId, resourceId, "guest", "guest");
			
			EventSynchronizer eventSync = new EventSynchronizer(_core, _mod);
			eventSync.addEventToPost(evt);
			eventSync.addExpectedReplyEvent(new GetResourceInfoPathToResourceRepEvt());
			eventSync.setNrExpectedReplies(1);
			eventSync.setTimeout(-1); 
			eventSync.go(0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);						                   
			GetResourceInfoPathToResourceRepEvt repEvt = 
				(GetResourceInfoPathToResourceRepEvt)eventSync.getReplyEvent();
			// The reply path is read backwards from its second-to-last element, so the last
			// element is never copied. For example, a reply [A, B, C] yields B's entries before
			// A's, and C is left out.
			Vector temp = new Vector();
				
			if(repEvt._folderPath != null){
				for(int idx = repEvt._folderPath.size()-2; idx>=0; idx--){
						
					if(repEvt._folderPath.elementAt(idx) instanceof ResourceInfo){
						ResourceInfo rinf = (ResourceInfo)repEvt._folderPath.elementAt(idx);
						temp.add(rinf);
					}
					else if(repEvt._folderPath.elementAt(idx) != null){
						PlaceInfo p =(PlaceInfo)repEvt._folderPath.elementAt(idx);
						temp.add(p);
					}
					temp.add(repEvt._folderPath.elementAt(idx));
				}
			}
			return temp;
		}
		catch(Exception e){
			e.printStackTrace();
			// An exception gives null, while a reply with no path gives an empty vector.
			return null;
		}
	}
	
	
	/**
	 * @param badrl: the link to be fixed
	 * @param goodR: the good resource (search result, document, reader reply or ResourceInfo)
	 */
	public void fixLink(ResourceLink badrl, Object goodR){
		
		// Accepts four shapes of good resource. Anything that is not a search result, Document or
		// reader reply is cast to ResourceInfo, so any other type throws ClassCastException.
		MIMEType type = null;
		
		ResourceInfo rinfo = badrl.getResourceGroupRef().getNodeRef()
								.getConceptMapRef().getResourceInfoRef();
	
		
		ObjectId serverId, projectId, resourceId;
		String resourceName;
		
		if(goodR instanceof ResourceSearchResult){
			System.out.println("==== Fixing with ResourceSearchResult");
			ResourceSearchResult rs = (ResourceSearchResult)goodR;
			serverId = new ObjectId(rs.getSid());
			projectId = new ObjectId(rs.getPid());
			resourceId = new ObjectId(rs.getRid());
			resourceName = rs.getName();		
			type = rs.getMIMEType();
		}
		else if(goodR instanceof Document){
			System.out.println("==== Fixing with Document");
			Document doc = (Document)goodR;
			// Every 'a' in the sid field becomes ':' before it is parsed, for example "1a2"
			// becomes "1:2".
			serverId = new ObjectId(doc.get("sid").replace('a',':'));
			projectId = new ObjectId(doc.get("pid"));
			resourceId = new ObjectId(doc.get("rid"));
			resourceName = doc.get("title");	
			// A mimeType value that cannot be parsed leaves type null, and the link is still
			// rewritten, with a null cached type.
			try{
				type = new MIMEType(doc.get("mimeType"));
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		else if (goodR instanceof GetResourceReaderRepEvt){
		    
			ResourceInfo ri = 
				((GetResourceReaderRepEvt)goodR)._resourceReader.getResourceInfo();
			serverId = ri.getCachedServerId();
			projectId = ri.getCachedProjectId();
			resourceId = ri.getResourceId();
			resourceName = ri.getResourceName();
			type = ri.getResourceMIMETypeRef();
		}
		else{
			ResourceInfo ri = (ResourceInfo)goodR;
			serverId = ri.getCachedServerId();
			projectId = ri.getCachedProjectId();
			resourceId = ri.getResourceId();
			resourceName = ri.getResourceName();
			type = ri.getResourceMIMETypeRef();
		}
						
		
		// The reference, cached name, path and MIME type are all replaced, so nothing from the old
		// target stays cached. The path comes from newPath, which is null if that lookup failed.
		ResourceReference ref = new ResourceReference(serverId, projectId, resourceId);
		badrl.setResourceReferenceRef(ref);
	
		badrl.setCachedResourceName(resourceName);
	
		badrl.setCachedPathToResource(newPath(serverId, projectId, resourceId));
		
		badrl.setCachedResourceMIMEType(type);
	}


	/**
	 * Searches the given folder for a resource with the same name and
	 * major type as the link.
	 * matchResult: [ResourceInfoRef, ResourceLinkRef, correctResourceInfoRef, "good"/"bad"]
	 * @return matchResult, or null if nothing matched
	 */
	public Object[] findMatchingResources(ResourceLink rl, ObjectId serverId,
									ObjectId projectId, boolean recursive, Object[] matchResult){
		
		try{
			FolderFetcher ffetcher = new FolderFetcher(_core,_mod);
			
			String oldName = rl.getCachedResourceName();
			MIMEType oldType = rl.getCachedResourceMIMEType();
			
			// The link's own resource name is used when no name is cached.
			if(oldName == null)
			  oldName = rl.getResourceName();
			
			// A match passed in from an earlier call is returned at once when its resource lies in
			// this project or on this server, and then the folder is not read.
			if((matchResult != null) && (((ResourceInfo)matchResult[2]).getCachedProjectId().equals(projectId)
					|| ((ResourceInfo)matchResult[2]).getCachedServerId().equals(serverId))){
				return matchResult;
			}			

			Vector ftocVector = ffetcher.getFolderTOC(serverId, 
							projectId, "guest", "guest", null);
	
			for(int idx=0; idx<ftocVector.size(); idx++){
				
				ResourceInfo ri = (ResourceInfo)ftocVector.elementAt(idx);
				String newType = ri.getResourceMIMETypeRef().getMajorType();
					
				//entra recursivamente si ri es un folder
				if(newType.equals("x-nlk-project") && recursive)
				    matchResult = findMatchingResources(rl,ri.getCachedServerId(),
																  ri.getResourceId(), true, matchResult);
				
				/**
				 * los nombres son iguales
				 */
				if(ri.getResourceName().equalsIgnoreCase(oldName) && 
						newType.equalsIgnoreCase(oldType.getMajorType())){
					
					// A second match marks the existing result "bad" instead of replacing it,
					// which stops the search at every level.
					if(matchResult != null){
						matchResult[3] = "bad";
						return matchResult;
					}
					else{
						ConceptMap cmap = rl.getResourceGroupRef().getNodeRef().getConceptMapRef();
						
						matchResult = new Object[5];
						matchResult[0] = (Object)cmap.getResourceInfoRef();
						matchResult[1] = (Object)rl;
						matchResult[2] = ri;
						matchResult[3] = "good";
						
						return matchResult;
					}
				}
			}
			
		}
		catch(ResioXcp r){
			System.out.println("=======Error: "+r.getErrMsg()+":"+r.getErrorMsg());

		}
		catch(Exception e){
			System.out.println("=======Error on the Exception: "+e.getMessage());
		}
		
		return matchResult;
	}	
	
	
	/**
	 * @param serverId, projectId, resourceId
	 * uses event GetFolderPathToResourceEvt
	 * @return rlinkPath Vector of folderInfo objects on paths
	 */
	public Vector newPath(ObjectId serverId, ObjectId projectId, ObjectId resourceId){

		try{
		
			GetFolderPathToResourceEvt evt = new GetFolderPathToResourceEvt(_mod, 
							serverId,projectId, resourceId, "guest", "guest",false); 
			
			EventSynchronizer eventSync = new EventSynchronizer(_core, _mod);
			eventSync.addEventToPost(evt);
			eventSync.addExpectedReplyEvent(new GetFolderPathToResourceRepEvt());
			eventSync.setNrExpectedReplies(1);
			eventSync.setTimeout(-1); 
			eventSync.go(0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);						                   
			GetFolderPathToResourceRepEvt repEvt = 
				(GetFolderPathToResourceRepEvt)eventSync.getReplyEvent();
			// The reply path is copied in its own order. It is empty when the reply has no path
			// and null when an exception is thrown.
			Vector temp = new Vector();
			if(repEvt._folderPath != null){
				for(int idx = 0; idx<repEvt._folderPath.size(); idx++){
						temp.add(repEvt._folderPath.elementAt(idx));
				}
			}
			
			return temp;
		}
		catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	
    protected boolean checkURL(ResourceInfo rinfo) {
    	boolean isGood = false;
    	
	   try {
		    GetResourceReaderEvt getResourceReaderEvt = 
		    new GetResourceReaderEvt(_mod, rinfo.getCachedServerId(), rinfo.getCachedProjectId(),
		    		rinfo.getResourceId(), "guest", "guest", null);

		    EventSynchronizer eventSync = new EventSynchronizer(_core, _mod);
			eventSync.addEventToPost(getResourceReaderEvt);
			eventSync.addExpectedReplyEvent(new GetResourceReaderRepEvt());
			eventSync.setNrExpectedReplies(1);
			eventSync.setTimeout(-1); 
			eventSync.go(0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);							                   
			GetResourceReaderRepEvt grevt = 
				(GetResourceReaderRepEvt)eventSync.getReplyEvent();
		    
		    // A missing reply or a reply exception leaves isGood false.
		    if(grevt != null && grevt._exception == null){
		    	URL url = grevt._resourceReader.getURLToResource();
	
				// the resource content holds the target URL on its first line
				InputStream is = url.openStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
		
				String firstLine = br.readLine();
				
				url = new URL(firstLine);
			    
		        HttpURLConnection conn =(HttpURLConnection)URLProxyConn.openConnection(url);
		        int respcode = conn.getResponseCode();
		        String msg = String.valueOf(respcode);
		        // The decision is based on the leading digit of the status code, for example 404
		        // and 503 give false while 200 and 302 give true.
		        if(msg.startsWith("4") || msg.startsWith("5"))
		        	isGood = false;
		        else{
		        	isGood = true;
		        }
		    }
	    }
	    catch (Exception ex) {
	    	ex.printStackTrace();
	    	isGood = false;
	    }	   
	    
	    return isGood;
    }

    /**
     * Returns a new "good" matchResult when a resource with the link's exact name is found in the
     * map's project tree. Otherwise it returns the matchResult passed in unchanged, or null if an
     * exception is thrown.
     */
    public Object[] fixLinkToMyMapsName(ResourceLink rlink, Object[] matchResult){
    	   	
       	ResourceLinkBuilder rlinkB = new ResourceLinkBuilder(rlink);
    	// This is reset before each search because resourceInFolder only ever sets it to true.
    	_resourceFound = false;
	    //get the project
		ResourceInfo ri =  rlink.getResourceGroupRef().getNodeRef()
		.getConceptMapRef().getResourceInfoRef();		    	

    	try{
    	    // The project id is passed as both the folder and the resource id, so the reply
    	    // describes the project folder that is then searched.
    	    GetResourceInfoEvt gfpr = new GetResourceInfoEvt(_mod, ri.getCachedServerId(),
    	    ri.getCachedProjectId(), ri.getCachedProjectId(), "guest", "guest", null); 
    	    
	   		EventSynchronizer eventSyncF = new EventSynchronizer(_core, _mod);
    	    eventSyncF.addEventToPost(gfpr);
    	    eventSyncF.addExpectedReplyEvent(new GetResourceInfoRepEvt());
	    	eventSyncF.setNrExpectedReplies(1);
	    	eventSyncF.setTimeout(-1); 
	    	eventSyncF.go(0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);							                   
	    	GetResourceInfoRepEvt gri = 
	    	(GetResourceInfoRepEvt)eventSyncF.getReplyEvent();
	    	
	    	resourceInFolder(rlinkB, gri._resourceInfo);
	    	
	    	if(_resourceFound){
				ConceptMap cmap = rlink.getResourceGroupRef().getNodeRef().getConceptMapRef();
				
				matchResult = new Object[5];
				matchResult[0] = (Object)cmap.getResourceInfoRef();
				matchResult[1] = (Object)rlink;
				matchResult[2] = _resourceFixed;
				matchResult[3] = "good";	    	    		
	    	}
	    	
	    	return matchResult;
	    	
    	}
		catch ( Exception e) {
	    	e.printStackTrace();
	    	return null;
	    }	
    }
    
    /**
     * Searches depth-first, entering each subfolder as it is met. Folders are never compared by
     * name, and the name comparison here is case-sensitive, unlike findMatchingResources. The
     * return after a match ends only the current level, so an outer level keeps scanning and a
     * later match there overwrites _resourceFixed.
     */
    public void resourceInFolder(ResourceLinkBuilder rlinkB, ResourceInfo project){
    	try{
			FolderFetcher ffetcher = new FolderFetcher(_core,_mod);
	    	
			Vector ftocVector = ffetcher.getFolderTOC(project.getCachedServerId(), 
							project.getResourceId(), "guest", "guest", null);
	
			for(int idx=0; idx<ftocVector.size(); idx++){
				
				ResourceInfo ri = (ResourceInfo)ftocVector.elementAt(idx);
				String newType = ri.getResourceMIMETypeRef().getMajorType();	
				
				if(newType.equals("x-nlk-project")){
					resourceInFolder(rlinkB, ri);
				}
				else if(ri.getResourceName().equals(rlinkB.getRlinkResourceName())){
					_resourceFixed = ri;
					_resourceFound = true;
					return;
				}
				
			}
    	}
		catch ( Exception e) {
	    	e.printStackTrace();
	    	return;
	    }
    }
	
}
