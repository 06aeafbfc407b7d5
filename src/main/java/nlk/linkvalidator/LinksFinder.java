/*
 * Scans concept maps for resource links and hands each one to the shared LinksWorkShop queue for
 * validation, running on its own thread. When built with a ResourceInfo, run handles only that
 * map; otherwise it walks every entry in the module's selected set, scanning a project folder's
 * contents depth-first or treating any other entry as a single map. Each map comes from an open
 * map window if one shows it, or else is read through a resource reader obtained by a synchronous
 * event exchange. After each top-level entry the workshop is told that no more links are coming
 * from it.
 */
package nlk.linkvalidator;

import core.base.Core;
import core.util.EventSynchronizer;

import java.util.Enumeration;
import java.util.Vector;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.ObjectId;
import nlk.base.ResourceGroup;
import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;
import nlk.base.ResourceReader;
import nlk.event.folderBrowser.GetSelectedViewNodeEvt;
import nlk.event.folderBrowser.GetSelectedViewNodeRepEvt;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.util.CMapComponentWndInterface;
import nlk.util.FolderFetcher;

/**
 * A thread that collects resources links. it starts from the selected folders and maps
 * and following them down searches for resource links. every resource link is put in the link workShop
 * queue to be validated
 *
 */
public class LinksFinder extends Thread{

	/**
	 * Receives one ResourceLinkBuilder per link found; it is also polled for cancellation while
	 * folders are walked.
	 */
	protected LinksWorkShop _linksWorkShop;
	private LinkValidatorMod _mod;
	private Core _core;
	/**
	 * When non-null, run processes only this resource instead of the module's selection.
	 */
	private ResourceInfo _ri;

	/**
	 * validate all the resources cmap/folders in the focus...
	 */
	
	public LinksFinder(LinksWorkShop linksWorkShop, LinkValidatorMod mod,Core core){
		_mod=mod;
		_linksWorkShop=linksWorkShop;
		_core=core;
		_ri=null;
		setName("LinkSFinder");
	}
	/**
	 * start resource will validate the ink in its groups
	 *
	 */
	public LinksFinder(LinksWorkShop linksWorkShop, LinkValidatorMod mod,Core core,ResourceInfo ri){
		_mod = mod;
		_linksWorkShop=linksWorkShop;
		_core=core;
		_ri=ri;
	}
	
	
	public void run(){

		// Single-resource mode queues that map's links, signals the end of production and clears
		// _ri, so a later run call would take the selection path.
		if(_ri!=null){
			validateResourceLinksInCMaps(_ri.getCachedServerId(),
					_ri.getCachedProjectId(),
					_ri.getResourceId());
			_linksWorkShop.setEndPuttingResourcesToValidate();
			_ri=null;	
			return;
		}
		GetSelectedViewNodeRepEvt gsvnre =null;
		try {	
			GetSelectedViewNodeEvt gsvne= new GetSelectedViewNodeEvt(_mod);



			// Posts the request and blocks until one reply arrives; the timeout is -1 and
			// execution is synchronous off the Swing thread.
			EventSynchronizer eventSync = new EventSynchronizer(_core,_mod);
			eventSync.reset();
			eventSync.addEventToPost(gsvne);
			eventSync.addExpectedReplyEvent(new GetSelectedViewNodeRepEvt());
			eventSync.setNrExpectedReplies(1);
			eventSync.setTimeout(-1);
			eventSync.go(0L,Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
			gsvnre =  (GetSelectedViewNodeRepEvt)  eventSync.getReplyEvent();

		}catch(Exception ex){ex.printStackTrace();}




		//  if project then start a rercturie search in all the sub directories   
		//	if resorce is not a project (a leaf) then parce its cmap, and procces it.
		//	id, folder, resource
		ResourceInfo rInf ;

		// With two selected entries, setEndPuttingResourcesToValidate is called twice, once after
		// each entry finishes.
		for (Enumeration selected = _mod._selectedFB.elements();selected.hasMoreElements() ;) {
			rInf=(ResourceInfo) selected.nextElement();
			if(rInf.getResourceMIMETypeRef().getMajorType().equalsIgnoreCase("x-nlk-project")){
				ObjectId serverId=rInf.getCachedServerId();
				ObjectId folderId=rInf.getCachedProjectId();
				ObjectId resourceId=rInf.getResourceId();
				validateResourceLinksInFolder(serverId,resourceId);
				_linksWorkShop.setEndPuttingResourcesToValidate();
			}
			else {
				ObjectId serverId=rInf.getCachedServerId();
				ObjectId folderId=rInf.getCachedProjectId();
				ObjectId resourceId=rInf.getResourceId();
				ResourceInfo ri=rInf;
				
				validateResourceLinksInCMaps(serverId,
						folderId,
						resourceId);

				_linksWorkShop.setEndPuttingResourcesToValidate();

			}	  
		}
	}

	/**
	 * start resource will validate the ink in its groups
	 *
	 */

	public void validateResourceLinksInCMaps(ObjectId serverId,
			ObjectId folderId,
			ObjectId resourceId){

		// The workshop is notified before loading, so this also happens for a map that then fails
		// to load.
		_linksWorkShop.checkinkgMap();
		//get the cmap get its basic info ,find the node and start.

		ConceptMap cmap = getConeptMap(serverId,
				folderId,
				resourceId);

		// A map that cannot be obtained contributes no links.
		if(cmap==null)return;

		_linksWorkShop.setActualCmap(cmap.getResourceInfoRef().getResourceName());
		Enumeration concepts = cmap.getConceptRefs(),resGroups,rlinks;
		Concept node;
		ResourceGroup rgroup;
		ResourceLink rlink; 
		while(concepts.hasMoreElements()){
			node = (Concept)concepts.nextElement();
			resGroups = node.getResourceGroupRefs();
			while(resGroups.hasMoreElements()){
				rgroup=(ResourceGroup) resGroups.nextElement();
				rlinks=rgroup.getResourceLinkRefs();
				rlinks = getRealResourceLinks(rlinks);

				while(rlinks.hasMoreElements()){
					rlink= (ResourceLink)rlinks.nextElement();
					// A link whose group has no owning concept gets the current concept and the
					// map is saved; after the first such link the group's node is set, so a group
					// with three such links triggers one save.
					if(rlink.getResourceGroupRef().getNodeRef()==null){
						rlink.getResourceGroupRef().setNodeRef(node);	
						new MapSaver(_linksWorkShop,_mod,_core).saveMap(node.getConceptMapRef());
					}
					// Each remaining link is wrapped together with its map before queuing.
					ResourceLinkBuilder rlinkB= new ResourceLinkBuilder(rlink,cmap);
					_linksWorkShop.putResourceToValidate(rlinkB);
					rlink=null;
				}	
				rlinks =null;
			}	
			resGroups =null;
		}
		concepts =null; cmap=null;
	}



	/**
	 * Keeps only links with no "Do Not Validate" property; of three links where one carries it, an
	 * enumeration of two is returned.
	 */
	protected Enumeration getRealResourceLinks(Enumeration resourceLinks){

		Vector realResourceLinks = new Vector(3);
		ResourceLink rlink;

		while(resourceLinks.hasMoreElements()){
			rlink=(ResourceLink)resourceLinks.nextElement();
			if(rlink.get("Do Not Validate")==null)realResourceLinks.addElement(rlink);
		}

		return realResourceLinks.elements();
	}


	protected  void  validateResourceLinksInFolder(ObjectId serverId,ObjectId folderId){

		Vector toc=null;
		try{
			// The folder listing uses guest credentials; if it throws, toc stays null and nothing
			// in the folder is scanned.
			toc = new FolderFetcher(_core,_mod).getFolderTOC(serverId,folderId,"guest","guest",null);
		}catch(Exception e){e.printStackTrace();}

		ResourceInfo ri;
		// Entries are taken from the front; once the workshop reports cancellation the remaining
		// entries, including those in nested folders, are left unprocessed.
		while(toc!=null && toc.size()>0 && !_linksWorkShop.isCaneled()){
			ri = (ResourceInfo)toc.remove(0);

			// Maps of major type x-cmap or x-org are scanned only when their minor type is
			// x-storable; subprojects are walked recursively and other types are ignored.
			if(ri.getResourceMIMETypeRef().getMajorType().equalsIgnoreCase("x-cmap")|
					ri.getResourceMIMETypeRef().getMajorType().equalsIgnoreCase("x-org")){
				
				if(ri.getResourceMIMETypeRef().getMinorType().equalsIgnoreCase("x-storable"))
					validateResourceLinksInCMaps(serverId,
							folderId,
							ri.getResourceId());
				
			}
			else if(ri.getResourceMIMETypeRef().getMajorType().equalsIgnoreCase("x-nlk-project"))
				validateResourceLinksInFolder(serverId,ri.getResourceId());
		}
	}


	/**
	 * if the map is open return it other wise open it using the map server
	 */
	public ConceptMap getConeptMap(ObjectId serverId,ObjectId folderId,ObjectId resourceId){
		Enumeration cmapWnds=null;
		try{
			// Open map windows are checked first so a map already loaded in one is used directly.
			cmapWnds= _core.getAllWndInstances("CMapWnd");

		}catch(Exception e){e.printStackTrace();}
		CMapComponentWndInterface wnd=null;
		while(cmapWnds.hasMoreElements()){
			wnd = (CMapComponentWndInterface)cmapWnds.nextElement();
			ResourceInfo cmapRi=wnd.getCMapComponentInFocus().getGraphicalConceptMapRef()
			.getConceptMapRef().getResourceInfoRef();

			// Matches by resource id against the map in focus in each window.
			if(resourceId.equals(cmapRi.getResourceId()))
				return wnd.getCMapComponentInFocus().getGraphicalConceptMapRef()
				.getConceptMapRef();
		}

		// No open window holds the map, so a resource reader is requested with guest credentials
		// and awaited synchronously.
		GetResourceReaderEvt grre = new GetResourceReaderEvt(_mod, 
				serverId, 
				folderId,
				resourceId,
				"guest",
				"guest", 
				null);


		GetResourceReaderRepEvt grrevt=null;

		try{

			EventSynchronizer eventSync = new EventSynchronizer(_core,_mod);
			eventSync.reset();
			eventSync.addEventToPost(grre);
			eventSync.addExpectedReplyEvent(new GetResourceReaderRepEvt());
			eventSync.setNrExpectedReplies(1);
			eventSync.setTimeout(-1);
			eventSync.go(0L,Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
			grrevt = (GetResourceReaderRepEvt)  eventSync.getReplyEvent();

			if(grrevt ==null){
				return null;
			}
			
			ResourceReader rr = grrevt._resourceReader;
			// The reader's result is cast to ConceptMap; any Exception or Error, a failed cast
			// included, yields null and the caller skips the map.
			return (ConceptMap)rr.readResource();
		}catch(Exception e){e.printStackTrace();return null;}
		catch(Error err){err.printStackTrace(); return null;}
	}

}
