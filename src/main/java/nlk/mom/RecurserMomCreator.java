package nlk.mom;

import edu.cyverix.ds.graph.Edge;
import edu.cyverix.ds.graph.Graph;
import edu.cyverix.ds.graph.Vertex;
import edu.cyverix.ds.graph.hvInfo;

import java.text.DateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.autolayout.RestoreInfoEdge;
import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.GraphicalConcept;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceGroup;
import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;
import nlk.base.ResourceReference;
import nlk.util.GeneralUtils;

/** 
 * A class that may be used to traverse a folder hierarchy and identify all the resources
 * contained within it. This kind of recursion will look under all "project" MIME types
 * it finds. In addition, it will explore cmaps that it finds AND WILL RECORD ALL LINKS
 * TO ANY MAPS (V3MAPS, at least) WITHIN AND BELOW THE INITIAL FOLDER.
 */
public class RecurserMomCreator extends FolderRecurser
{
	private ObjectId _momResId = null;
	private String _momDescrip = null;
	private Graph   _momg      = null;
	private Hashtable _oidVidMapper = null;
	private CMapWrapper _momWrapper = null;
	private ResourceReference _rootMapRef = null;
        private int _xcpCount;      // exception count
        private int _errCount;      // error count
         private Hashtable _momDirSubFolds=null;
		private int _currentVid;
       
	private static Concept _concept      = new Concept();
	private static GraphicalConcept _gConcept =new GraphicalConcept(_concept);
	private static int _txtW = 0;
	private static int _txtH = 0;
	

	private boolean _showDates = false;
	      
	public RecurserMomCreator(MomSessionManager session, 
							  ResourceInfo vmomfolinfo, 
							  Hashtable vmomDirSubFolds,
							  ObjectId vmomResId,
							  String vmomResname,
							  int maxProgress)
	{
		super(session,vmomfolinfo,maxProgress);
		if(vmomDirSubFolds==null)
			throw new IllegalArgumentException("Null table of subfolder Ids creating RecurserMomCreator");
		// A null id is replaced by a fresh ObjectId.
		_momResId   = vmomResId==null ? new ObjectId() : vmomResId; // if null, make a new one

        _momDescrip = MomMod.i18n("mom_of_folder") +" \"" + _folinfo.getResourceName()+"\"";
		_momg       = new Graph(_momDescrip,0);
		_oidVidMapper = new Hashtable(); // key=objectId of res, data=Vertex id
		_momDirSubFolds= vmomDirSubFolds;
                _xcpCount = 0;
                _errCount = 0;

		msg("===================================================================");
		msg("Creating " +_momDescrip);
		msg("Given MOM Resource Id = " + _momResId);
		msg("===================================================================");

		startRecursion(MomMod.i18n("creating_mom"));
		msg("Recursion finished for the creation of the MOM");
		// Vertex ids are handed out only during recursion. The mapper is dropped once recursion
		// ends.
		_oidVidMapper = null; 

                // Failures are counted rather than thrown. In that case _momWrapper stays null.
                try
		{ 			
			if(vmomResname==null)
				// if no MOM Resource name was provided by caller, build one from this folder's name
				vmomResname = Mom.MOM_RNAME + " " + _folinfo.getResourceName(); 

			String creator = MomMod.i18n("module_info");// creator & owner fields
			String owner   = creator;
			msg("Here's the MOM GRAPH we just created:");
			_momg.dump();
			msg("About to create CMap wrapper");
                        _momWrapper =
			   CMapWrapper.CMapWFromGraph(_momg, 
			   		                  _momDirSubFolds,
									  _folinfo.getCachedServerId(),
									  _folinfo.getResourceId(),
									  _momResId,vmomResname, 
									  _momDescrip,
									  creator,owner,
						                          _rootMapRef);

			msg("Cmap wrapper created successfully");
		}
                catch(Exception xcp)
		{
		   	xcp.printStackTrace();
		  	_xcpCount++;
	         }
		catch(Error err)
		{
		    err.printStackTrace();
                    _errCount++;
		}
	}

	/**
	 * Returns null if building the wrapper failed.
	 */
	public CMapWrapper getMOMWrapper()
	{
		return _momWrapper; 
	}

	@Override
	protected void visitResource(ResourceInfo ri)
	{
		MIMEType mt = ri.getResourceMIMETypeRef();
		// Folder ids are written into the caller's table, which the caller can read after
		// construction.
		if(mt.getMajorType().equals("x-nlk-project"))
			_momDirSubFolds.put(ri.getResourceId().toString(), "");
		else if(mt.equals(Mom.V3CMAP_MT)){
			DateFormat df = DateFormat.getDateTimeInstance();
			/* Skip maps that carry a MOM folder reference. */
	        if (ri.get("momFolderRef") == null) {
				String dispName = ri.getResourceName();
				/* If the user had chosen to see dates, set them here. */
				if(_showDates){
					dispName = ri.getResourceName()+"\n"
							+df.format(ri.getTimeResourceModifiedRef())+"\n"
							+ ri.getResourceAuthor();
				}
				   // The vertex is added before the map is explored. This sets _currentVid, which
				   // addEdgeToMomg uses as the source of every edge.
				   addVertexToMomg( ri.getCachedServerId(), ri.getCachedProjectId(),
							   ri.getResourceId(),
							   dispName, ri.getResourceDescription(), mt);

                   try {
       			      // If loading fails, the map keeps its vertex but gets no edges, and
       			      // recursion goes on.
       			      ConceptMap cmap = _session.loadCMap(ri);  //heavy-duty: loads full map
                      getIntoCMap(cmap);  //explore connections


                   } catch(Exception xcp) {
                      msg("Exception loading/exploring cmap ["+ri.getResourceName()+"]:\n");
		      xcp.printStackTrace();

                   } catch(Error err) {
                      msg("Error loading/exploring cmap ["+ri.getResourceName()+"]:\n");
                      err.printStackTrace();
                   }
			}

			/* Check each resource for the rootMapEntry.  If it matches
			 * the location we're building the mom for, then we note the ref. */
			ResourceReference rootMapKMRef = (ResourceReference)ri.get("rootMapKMRef");
			// This runs for every V3 cmap, including those with momFolderRef. If several match,
			// the last one visited is kept.
			if(rootMapKMRef!=null &&
			   rootMapKMRef.getResourceId().equals(_folinfo.getResourceId()) &&
			   rootMapKMRef.getProjectId().equals(_folinfo.getCachedProjectId()) &&
			   rootMapKMRef.getServerId().equals(_folinfo.getCachedServerId())){
				//If the resources match, we note the current resource
				_rootMapRef = new ResourceReference(ri.getCachedServerId(),
								 ri.getCachedProjectId(),
								 ri.getResourceId());
			}
		}
	}

	@Override
	protected void returnedFromRecursion() { /*Nothing to do here*/}

	/* Expects the given cmap to have been filled with concepts and res.groups.
	 */
    protected void getIntoCMap(ConceptMap cmap)
    {
	    Enumeration concepts = cmap.getConceptRefs();// Here's where we deal with each cmap

	    while(concepts.hasMoreElements()) // for each concept on map
	    {
		    Concept c = (Concept) concepts.nextElement();
		    Enumeration rgroups = c.getResourceGroupRefs();
		    while(rgroups.hasMoreElements()) // for each resgroup on concept
		    {
				ResourceGroup rg = (ResourceGroup)rgroups.nextElement();
				Enumeration rlinks = rg.getResourceLinkRefs();
				while(rlinks.hasMoreElements()) // for each reslink in resgroup
				{
					ResourceLink rl = (ResourceLink) rlinks.nextElement();
					if(linkingToResUnderMomFolder(rl)) // only count reslinks to things under MOM's folder
						addEdgeToMomg(rl);
				}
			}
		}
	}

	/**
	 * Only the MIME type is tested, so any link to a V3 cmap qualifies.
	 */
	private boolean linkingToResUnderMomFolder(ResourceLink rl)
	{
		MIMEType mt       = rl.getCachedResourceMIMEType();
		if(mt.equals(Mom.V3CMAP_MT))
		{
			return true;
		}
		else
			return false;
	}
	/**
	 * Wraps the ids in a ResourceLink so that visited maps and link targets carry the same kind of
	 * object. A failure is logged and the vertex is skipped.
	 */
	private void addVertexToMomg(ObjectId sid, ObjectId pid, ObjectId rid, String rname, String rdescr, MIMEType rtype)
	{
		try {	
			ResourceReference rr = new ResourceReference(sid,pid,rid);
			ResourceLink  rl = new ResourceLink(rr, 
				rname, rdescr,rname, rtype, new Vector());
			addVertexToMomg(rl);
		} catch(Throwable x) {
			msg("Could not add VERTEX to MOM's graph for ["+rname+"]:\n");
			x.printStackTrace();
		}
	}
	private void addVertexToMomg(ResourceLink rl)
	{
		if(rl==null)
			throw new IllegalArgumentException("Trying to add null res.link to mom graph");
		// Names are wrapped at 22 characters before their drawn size is measured.
		String rlname = GeneralUtils.wrapText(rl.getResourceName().trim(),22);
		try {	
			ResourceReference rr = rl.getResourceReferenceRef();
			ObjectId linkedOid = rr.getResourceId();

			/* Now we add a vertex for this link, using its object id as the key. */
			calcTextSize(rlname);
			hvInfo vi = new hvInfo(rl,_txtW,_txtH,_txtW,_txtH,rlname);
			Integer currentInt = (Integer) _oidVidMapper.get(linkedOid);
			if(currentInt==null){
				// Ids are dense and equal the mapper's size. Link nodes also add entries, so with
				// 3 entries the next id is 3 and never reuses one.
				_currentVid = _oidVidMapper.size();
				_oidVidMapper.put(linkedOid,_currentVid);
				_momg.addVertex(_currentVid, vi);
			}else{
				_currentVid = currentInt;
				Vertex v = _momg.getVertex(_currentVid);
				// The vertex already exists when a link reached this map before the map itself was
				// visited.
				v.setFlags((byte) 0);//Set the flags so that we don't drop the color
				vi = (hvInfo)v.getObject();
				/* Given that this reslink is related to resources in existing folders,
				 * we will not use the resource name as seen in this link.  Rather, we'll
				 * take the name as it was when we found the resource in its correct path.
				 */
				rl.setResourceName(((ResourceLink)vi.getObject()).getResourceName());
				vi.setObject(rl);
			}
		} catch(Throwable x) {
			msg("Could not add VERTEX to MOM's graph for ["+rlname+"]:\n");
			x.printStackTrace();
		}
	}

	private void addEdgeToMomg(ResourceLink rl)
	{
		if(rl==null)
			throw new IllegalArgumentException("Trying to add null res.link to mom graph");
		String rlname = GeneralUtils.wrapText(rl.getResourceName().trim(),22);
		try {	
			ResourceReference rr = rl.getResourceReferenceRef();
			ObjectId linkedOid = rr.getResourceId();

			int linkedId = 0;

			/* Now we will either add a vertex for this link, or get the id of the
			 * already-existing vertex, then add an edge from the LINKS2 node to the 
			 * linked vertex.
			 */
			Integer linkedInt = (Integer) _oidVidMapper.get(linkedOid);
			if(linkedInt==null)
			{
				linkedId = _oidVidMapper.size();
				_oidVidMapper.put(linkedOid,linkedId);
				calcTextSize(rlname);
				hvInfo vi = new hvInfo(rl,_txtW,_txtH,_txtW,_txtH,rlname);
				// A vertex created only as a link target is flagged -128. A later visit or another
				// link to it resets the flags to 0.
				byte flags = (byte) -128;
				_momg.addVertex(linkedId, vi, flags);
			}
			else
			{
				linkedId = linkedInt.intValue();	
				_momg.getVertex(linkedId).setFlags((byte)0);
			}
			// Edges run from the map's links node, not from the map vertex. The getEdge check
			// keeps one edge per target.
			int linkingNodeId = getLinkingNodeIdFor(_currentVid);
			if(_momg.getEdge(linkingNodeId,linkedId)==null){ 
			          // CrrtVid node may already connect to link id, so check first
				_momg.addEdge(linkingNodeId,linkedId,new RestoreInfoEdge());
			}
		} catch(Throwable x) {
			msg("Could not add EDGE to MOM's graph for ["+rlname+"]:\n");
			x.printStackTrace();
		}
	}

	/**
	 * A map vertex's only outgoing edge is the one added below to its links node, so the first
	 * out-edge identifies that node.
	 */
	protected int getLinkingNodeIdFor(int vid) throws Exception
	{
		Vertex v = _momg.getVertex(vid);
		Edge e = v.getFirstEdgeOut();
		if(e==null)
		{
			// no link node connected to this vertex yet: make one
			hvInfo lnvi = new hvInfo(Mom.LINKS2_TXT,45,19,45,19, Mom.LINKS2_TXT);
			// The dummy ObjectId keeps the mapper's size equal to the vertex count, so the next id
			// stays unique.
			int lnid = _oidVidMapper.size();
			ObjectId dummy = new ObjectId();
			_oidVidMapper.put(dummy,lnid);
			_momg.addVertex(lnid, lnvi);
			Vertex ln = _momg.getVertex(lnid);
			ln.setFlags((byte) 1);                      
			_momg.addEdge(vid, lnid, null);
			return lnid;
                 }
		else 
		{
			return e.getTarget().getId();  // link node connected to this map node!
	        }
        }

        /**
         * Results go to shared static fields and must be read before the next call.
         */
        private static void calcTextSize(String txt)
		{
			_concept.setLabel(txt);
			_gConcept.computeGraphicalData(Mom.DRWC);
			_txtW = _gConcept.getWidth();
			_txtH = _gConcept.getHeight();
		}

	private void msg(String m){ MomMod.msg("(MomCreator): " + m ); }

}
