/*
 * Captures a resource link's identifiers, names and MIME types, together with those of its concept
 * node and of the concept map that holds it, so later checks can run without walking the link
 * again. The constructor reads everything once. If the link cannot reach its map, it takes the map
 * data from a second argument. getConeptMap finds the live map again: first among open map
 * windows, then by reading it through a synchronous resource-manager request. The "good" server
 * and project ids start as null and are filled only through their setters.
 */
package nlk.linkvalidator;

import core.base.Core;
import core.util.EventSynchronizer;

import edu.cyverix.utils.logger.LogAdmin;

import java.util.Enumeration;
import java.util.Vector;

import nlk.base.ConceptMap;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;
import nlk.base.ResourceReader;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.exception.InvalidParameterXcp;
import nlk.exception.ItemNotFoundXcp;
import nlk.util.CMapComponentWndInterface;

/**
 * Keeps the data of a <code>{@link ResourceLink}</code>, of its concept and of the
 * concept map that contains it.
 */
public class ResourceLinkBuilder{

	private ObjectId _cmapId;
	private ObjectId _rlinkId;
	private ObjectId _nodeId;
	private ObjectId _resourceGroupId;
	private String _resourceName;
	private String _cmapName;
	private MIMEType _cmapType;
	
	private String _rlinkRealResourceName;
	private String _conceptName;
	private MIMEType _rlinkMIMEType;
	
	private ObjectId _rrefServerId;
	private ObjectId _rrefProjectId;
	private ObjectId _rrefResourceId;
	private ObjectId _cmapProjectId;
	private ObjectId _cmapServerId;
	private ObjectId _goodServerId;
	private ObjectId _goodProjectId;
	private ObjectId _cmapResourceId;
	private Vector _cachedPathToResource; // Vector of Resource info and Concept place info
	private ResourceLink _rLink;
	
	public ResourceLinkBuilder(ResourceLink rl){
		this(rl,null);
	}
	
	
	/**
	 * Reads the map data through the link's group, node and map chain, using the cached server and
	 * project ids from the map's resource info. A NullPointerException anywhere in that chain,
	 * including a null cached path, switches to the supplied cmap. In that case _nodeId,
	 * _conceptName and the cached path keep whatever was assigned before the failure.
	 */
	public ResourceLinkBuilder(ResourceLink rl, ConceptMap cmap) {
		
		ResourceInfo mapInfo=null;
		try{
			_rLink=rl;
			mapInfo=rl.getResourceGroupRef().getNodeRef().getConceptMapRef().getResourceInfoRef();
			_cmapServerId=mapInfo.getCachedServerId();
			_cmapProjectId=mapInfo.getCachedProjectId();
			_cmapId=mapInfo.getResourceId();
			_nodeId=rl.getResourceGroupRef().getNodeRef().getId();
			_cmapName=mapInfo.getResourceName();
			_cmapType=mapInfo.getResourceMIMETypeRef();
			_conceptName=rl.getResourceGroupRef().getNodeRef().getLabel();
			_cmapResourceId = mapInfo.getResourceId();
			// Copies the elements into a new Vector, so later changes to the link's own path do
			// not reach this builder.
			setCachedPathToResource(rl.getCachedPathToResource());
		}catch(NullPointerException e){
			e.printStackTrace();
			ResourceInfo cmapRi=cmap.getResourceInfoRef();
			LogAdmin.println("The ResourceLinkBuilder could not get a Cmap from the rlink. Using '"+cmapRi.getResourceId() +"' as Cmap Id1");
			_cmapId=cmapRi.getResourceId();
			_cmapServerId=cmapRi.getCachedServerId();
			_cmapProjectId=cmapRi.getCachedProjectId();
			_cmapName=cmapRi.getResourceName();
			_cmapType=cmapRi.getResourceMIMETypeRef();
			_cmapResourceId = cmapRi.getResourceId();
		}
		// These reads sit outside the try, so they run on both the normal and the fallback route.
		_rlinkId=rl.getId();
		_resourceGroupId=rl.getResourceGroupRef().getIdNonTransient();
		_resourceName=rl.getResourceName();		
		_rlinkRealResourceName=rl.getCachedResourceName();
		_rlinkMIMEType=rl.getCachedResourceMIMEType();
		// Falls back to "unknown/unknown" so getRlinkMIMEType has a value even when the link
		// cached none.
		if(_rlinkMIMEType==null){
			try {
				_rlinkMIMEType=new MIMEType("unknown/unknown");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		_rrefServerId=rl.getResourceReferenceRef().getServerId();
		_rrefProjectId=rl.getResourceReferenceRef().getProjectId();
		_rrefResourceId=rl.getResourceReferenceRef().getResourceId();
	
		
		
	}
	
	/**
	 * The map is only checked for null; the stored link is returned whatever map is passed.
	 */
	public ResourceLink getResourceLink(ConceptMap cmap) throws ItemNotFoundXcp, InvalidParameterXcp{
		
		if(cmap==null){
			throw new InvalidParameterXcp("cmap can not be null");
		}
		
		
		return _rLink;
	}
	
	
	public ResourceLink getResourceLink(){
		return _rLink;
	}
	
	/**
	 * Turns the InvalidParameterXcp that a null map causes into a NullPointerException with a
	 * clearer message.
	 */
	public ResourceLink getResourceLink(Core core, core.base.Module mod) throws
			ItemNotFoundXcp, NullPointerException {
			
		ConceptMap cmap=getConeptMap(core,mod);
	try{
		return getResourceLink(cmap);
		}catch(InvalidParameterXcp xcp){
			throw new NullPointerException("Could not get a concept map to look for the resource info");
		}
	}
	
	public ConceptMap getConeptMap(Core core, core.base.Module mod){
	Enumeration cmapWnds = null;
	try{
	cmapWnds=core.getAllWndInstances("CMapWnd");
	}catch(Exception e){
	e.printStackTrace();
	}
	CMapComponentWndInterface wnd =null;
	// Returns the map of the first window whose focused component shows a map with the same
	// resource id as _cmapId.
	while(cmapWnds.hasMoreElements()){
	wnd=(CMapComponentWndInterface)cmapWnds.nextElement();
	ResourceInfo cmapRi=
	wnd.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef().getResourceInfoRef();
	if(_cmapId.equals(cmapRi.getResourceId())){
	return  wnd.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef();
	}
	}
	
	// No open window matched, so this requests a reader for the map by its cached server, project
	// and resource ids, using guest credentials.
	GetResourceReaderEvt grre=new GetResourceReaderEvt(
				mod,
			    this._cmapServerId,
			    this._cmapProjectId,
			    this._cmapId,
				"guest",
				"guest",
		 			null);
	GetResourceReaderRepEvt grrevt = null;
	try {
		EventSynchronizer eventSync = new EventSynchronizer(core,mod);
		eventSync.reset();
		eventSync.addEventToPost(grre);
		eventSync.addExpectedReplyEvent(new GetResourceReaderRepEvt());
		eventSync.setNrExpectedReplies(1);
		eventSync.setTimeout(-1);
		// The reply is read as soon as go returns and is expected to be a single
		// GetResourceReaderRepEvt.
		eventSync.go(0L,Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		grrevt = (GetResourceReaderRepEvt) eventSync.getReplyEvent();
		// A missing reply, or any Exception or Error while reading, yields null instead of a map.
		if(grrevt==null){return null;}
		ResourceReader rr=grrevt._resourceReader;
		return (ConceptMap)rr.readResource();
	}catch (Exception e) {
	e.printStackTrace();
	}catch(Error err){
	err.printStackTrace();
	}
	return null;
	
	}
	
	public String getResourceLinkLabel(){
		return _resourceName;
	}
	
	public String getCmapName() {
		return _cmapName;
	}
	
	public ObjectId getMapId() {
		return _cmapId;
	}
	
	public MIMEType getCmapMimeType(){
		return _cmapType;
	}
	
	public String getRlinkResourceName(){
		return _rlinkRealResourceName;
	}
	public MIMEType getRlinkMIMEType(){
		return _rlinkMIMEType;
	}
	public String getConceptLabel(){
		return _conceptName;
	}
	public ObjectId getResRefServerId(){
		return _rrefServerId;
	}
	
	public ObjectId getResRefProjectId(){
		return _rrefProjectId;
	}
	public ObjectId getResRefResId(){
		return _rrefResourceId;
	}
	
	public ObjectId getCmapProjectId(){
		return _cmapProjectId;
	}
	
	public ObjectId getCmapServerId(){
		return _cmapServerId;
	}
	public ObjectId getCmapResourceId(){
		return _cmapResourceId;
	}
	public ObjectId getGoodServerId() {
			return _goodServerId;
		}

	public void setGoodServerId(ObjectId goodServerId) {
		this._goodServerId = goodServerId;
	}

	public ObjectId getGoodProjectId() {
		return _goodProjectId;
	}

	public void setGoodProjectId(ObjectId goodProjectId) {
		this._goodProjectId = goodProjectId;
	}

	/**
	 * Builds a fresh Vector of the given elements; a null path throws a NullPointerException here.
	 */
	public void setCachedPathToResource(Vector path){
	Enumeration ePath = path.elements();
	_cachedPathToResource= new Vector();
	while(ePath.hasMoreElements()){
	_cachedPathToResource.add(ePath.nextElement());
	}
	}
	public Vector getCachedPathToResource(){
		return _cachedPathToResource;
	}
}
