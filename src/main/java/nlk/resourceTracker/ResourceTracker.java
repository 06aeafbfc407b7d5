package nlk.resourceTracker;

import core.exception.InvalidParameterXcp;
import core.exception.NoReplyEvtXcp;
import core.util.CoreProgressDialog;
import core.util.I18N;

import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReference;
import nlk.exception.resio.ResioXcp;
import nlk.indexer.CMQuery;
import nlk.indexer.ResourceSearchResult;
import nlk.indexer.SearchResult;
import nlk.resio.PrivServer;
import nlk.resourceTracker.data.ResourceLinkEntry;
import nlk.resourceTracker.data.TrackedEntry;

/**
 * Builds indexer queries scoped to one resource's contents and turns the hits into TrackedEntry
 * objects with in- and out-links.
 */
public class ResourceTracker
{
    public static final String QUERY_ALL = "all";               // Everything
    public static final String QUERY_AUDIO = "audio";           // Every audio file
    public static final String QUERY_CMAPS = "cmap";            // Every user cmap
    public static final String QUERY_CONCEPT_RESOURCE = "conceptResource:";   // Everything to which this resource is explicitly linked
    public static final String QUERY_DISCUSSION_THREADS = "discussionThread"; // Every discussion thread
    public static final String QUERY_HTML = "html";             // Every html file
    public static final String QUERY_IMAGES = "image";          // Every image
    public static final String QUERY_KNOWLEDGE_SOUPS = "soup";  // Every knowledge soup
    public static final String QUERY_MAPS_OF_CMAPS = "mom";     // Every map of cmaps
    public static final String QUERY_MS_WORD_DOCS = "msword";   // Every Microsoft Word document
    public static final String QUERY_PARENTS = "parents:";      // Everything in this project
    public static final String QUERY_PDF_FILES = "pdf";         // Every Adobe Portable Document Format file
    /**
     * Queries join terms as "+<field><value>", for example "+parents:<id> +image:x".
     */
    public static final String QUERY_PLUS = "+";
    public static final String QUERY_SHORTCUTS = "alias";       // Every shortcut
    public static final String QUERY_STYLE_SHEETS = "styleSheet"; // Every style sheet
    public static final String QUERY_STYLE_SHEET_GROUPS = "styleSheetGroup"; // Every group of style sheets
    public static final String QUERY_TEXT = "text";             // Every text file 
    public static final String QUERY_UNKNOWN = "unknown";       // Every unknown file type
    public static final String QUERY_URL = "url";               // Every URL
    /**
     * Appended to a type name to make it a query term, e.g. "movie" gives "movie:x".
     */
    public static final String QUERY_X = ":x"; 
    public static final String QUERY_XML = "xml";               // Every xml file
    public static final String QUERY_VIDEO = "movie";           // Every video file
    
    public static final String INDEXED_DATA_KEY_FOLDERPATH = "folderPath";
        
    private static final String CLASS_NAME = "ResourceTracker";
    private static final String BUNDLE_PATH = "nlk.resourceTracker.encodings.ResourceTracker";
    private static I18N _I18N;
    
    private ResourceInfo _kmResourceInfo;
    private ResourceTrackerMod _rtMod; 
    
    public ResourceTracker(ResourceTrackerMod rtMod, ResourceInfo kmResourceInfo)
    {
        if (rtMod == null)
            throw new NullPointerException("rtMod");
        if (kmResourceInfo == null)
            throw new NullPointerException("kmResourceInfo");
        
        _rtMod = rtMod;
        _kmResourceInfo = kmResourceInfo;
        // The bundle is shared by all instances and is loaded by the first constructor.
        if (_I18N == null)
            _I18N = new I18N(BUNDLE_PATH);
    }
    
    /**
     * Feeds sample entries, including an empty node label, a comma in the label and a longer
     * comma-separated form, through the parser; nothing reads the results.
     */
    private void parsingTests()
    {
        String noNodeLabel = "||1071249571230_1038458244_7926 1048806506890_2053791122_0*1064009639055_709634251_26793*1064009642310_2133993471_26823 CmapTools Web Site Home Cmap";
        parseConceptResource(noNodeLabel, "name", null);
        String commaInResLabel = "||1071249571230_1038458244_7926 1048806506890_2053791122_0*1064009639055_709634251_26793*1064009642310_2133993471_26823 CmapTools, Web Site Home Cmap";
        parseConceptResource(commaInResLabel, "name", null);
        String good= "|Searching|1071248031315_616055752_6021 1048806506890_2053791122_0*1064009638975_888435180_26788*1064009710027_1576087599_27073 Searching in CmapTools";
        parseConceptResource(good, "name", null);
        
        String oldCR = "|Potential Landing  Sites|1025200797801_21615725_117067 S:1020525380137_1287360074_7344*1025199916126_1018621563_1184*1025200797964_646764642_1981 Landing Site Selection";
        parseConceptResource(oldCR, "name", null);
        
        String newCR= "|Nuclear Reactor (Uranium Fission)|1025200012116_441252126_92029,1107372000106_493971054_0*1107372167172_1757788111_882*1107372185657_361496337_1263,|Power, SP100 -- Glenn RC|,|null|,text/x-url";
        parseConceptResource(newCR, "name", null);
    }
   
    /**
     * Returns the ResourceInfo of the resource that was used to create this 
     * ResourceTracker.
     *
     * @return The ResourceInfo of the resource that was used to create this 
     * ResourceTracker.
     */
    public ResourceInfo getKMResourceInfo()
    {
        // funcname is never used here.
        String funcname = "getKMResourceInfo";
        
        return _kmResourceInfo;
    }
    
    /**
     * Queries the indexer for all the contents of this item. If a 
     * CoreProgressDialog is passed in then the progress
     * of this method will be updated in the CoreProgressDialog.
     *
     * @return All of the resources contained within this item.
     */
    public Vector getAllResources(CoreProgressDialog cpd)
    {
        String funcname = "getAllResources";
        long t = System.currentTimeMillis();
        ResourceTrackerUtils.debug(CLASS_NAME, funcname, "Getting All Resources");
        
        // Determine if progress should be updated
        boolean useCPD = false;
        if (cpd != null)
            useCPD = true;
        if (useCPD)
        {
            cpd.updateStatusMessage(_I18N.getString("CoreProgressDialog_Msg_TrackingAllResources"));
        }
        
        // Do a query on every resource affected by this one
        String query = QUERY_PLUS + ResourceTracker.QUERY_PARENTS + _kmResourceInfo.getResourceId();
        Vector hits = getIndexerQueryResults(query, new Vector(), cpd);
        ResourceTrackerUtils.debug(CLASS_NAME, funcname, "Got All Resources in " + (System.currentTimeMillis() - t) + " ms");
        ResourceTrackerUtils.debug(CLASS_NAME, funcname, "hits size = " + hits.size());
        
        // Convert the search results into appropriate data types
        return convertSearchResultsToTrackedEntries(hits, cpd);
    }

    /**
     * Queries the indexer and returns all resources of the type specified in
     * the String parameter.  Example: "audio", "cmap", "image", "movie".
     */
    private Vector getResources(String resourceType, CoreProgressDialog cpd)
    {
        String funcname = "getResources(String)";
        long t = System.currentTimeMillis();
        ResourceTrackerUtils.debug(CLASS_NAME, funcname, "Getting Resources for " + 
                           resourceType);
        
        // Determine if progress should be updated
        boolean useCPD = false;
        if (cpd != null)
            useCPD = true;
        
        if (useCPD)
        {
            String[] args = new String[] { resourceType };
            
            cpd.updateStatusMessage(_I18N.getString(
                "CoreProgressDialog_Msg_TrackingResourceType", args));
        }
        
        // Do a query on every resource affected by this one
        String query = QUERY_PLUS + ResourceTracker.QUERY_PARENTS + _kmResourceInfo.getResourceId() 
                       + " +" + resourceType + QUERY_X;
        Vector hits = getIndexerQueryResults(query, new Vector(), cpd);
        ResourceTrackerUtils.debug(CLASS_NAME, funcname, "Got Resources in " + 
                           (System.currentTimeMillis() - t) + " ms");
        ResourceTrackerUtils.debug(CLASS_NAME, funcname, "hits size = " + hits.size());
        return hits;
    }
    
    /**
     * Queries the indexer and returns all resources of the type specified in
     * the List parameter.  Example: "audio", "cmap", "image", "movie".
     */
    public Vector getResources(List resourceTypes, CoreProgressDialog cpd)
    {
        String funcname = "getResources(Vector)";
        long t = System.currentTimeMillis();
        ResourceTrackerUtils.debug(CLASS_NAME, funcname, "Getting Resources for " + 
                           resourceTypes);
        // Each type runs its own query and the hits are joined; a resource matching two types
        // appears twice.
        Vector hits = new Vector();
        Iterator iter = resourceTypes.iterator();
        String resourceType;
        while (iter.hasNext())
        {
            resourceType = (String)iter.next();
            hits.addAll(getResources(resourceType, cpd));
        }
        ResourceTrackerUtils.debug(CLASS_NAME, funcname, "Got Resources in " + 
            (System.currentTimeMillis() - t) + " ms");
        ResourceTrackerUtils.debug(CLASS_NAME, funcname, "hits size = " + 
            hits.size());
        return convertSearchResultsToTrackedEntries(hits, cpd);
    }
    
    /**
     * The hits argument is only returned as-is for a remote search; a local search replaces it
     * with a new vector.
     */
    private Vector getIndexerQueryResults(String query, Vector hits, 
        CoreProgressDialog cpd)
    {
        String funcname = "getIndexerQueryResults";
        
        // Determine if progress should be updated
        boolean useCPD = false;
        if (cpd != null)
            useCPD = true;
        CoreProgressDialog cpd2 = null;
        if (useCPD)
        {
            // The caller's dialog is hidden and a temporary one is shown while the query blocks,
            // then the original is shown again.
            cpd.setVisible(false);
            cpd2 = new CoreProgressDialog(cpd.getTitle(), "", "", 
                1, cpd.getParentWnd(), true, 0, 0, false);
            cpd2.updateStatusMessage(_I18N.getString(
                    "CoreProgressDialog_Msg_CompilingResourceInformation"));
            cpd2.showDialog(1, true);
        }
      
        // Run the query locally or on the remote server
        String serverId = _kmResourceInfo.getCachedServerId().toString();
        // Resources cached from this machine's own server are searched locally; the rest are sent
        // to their server by id.
        if (PrivServer.getPrivServer().getServerId().equals(
            _kmResourceInfo.getCachedServerId()))
        {
            hits = CMQuery.submitLocal(query);
        }
        else
        {
            CMQuery.searchServer(serverId, query, hits);
        }
        
        // Update progress
        if (useCPD)
        {
            cpd2.dispose();
            cpd.showDialog(1, true);
        }
        return hits;
    }
    
    /**
     * Given a vector of search results (hits), creates a vector of TrackedEntry
     * with info such as ResourceInfo and in- and out-links.
     */
    private Vector convertSearchResultsToTrackedEntries(Vector hits, CoreProgressDialog cpd)
    {
        String funcname = "convertSearchResultsToTrackedEntries";
        long t = System.currentTimeMillis();
        ResourceTrackerUtils.debug(CLASS_NAME, funcname, "Getting ResourceInfos");
        
        // Determine if progress should be updated
        boolean useCPD = false;
        if (cpd != null)
            useCPD = true;
        
        // Non-resource hits and projects are skipped, so the result may be smaller than numHits.
        int numHits = hits.size();
        Vector teVector = new Vector(numHits);
        if (useCPD)
        {
            cpd.updateStatusMessage(_I18N.getString(
                "CoreProgressDialog_Msg_CompilingResourceInformation"));
            cpd.setRange(0, numHits);
        }
        ResourceSearchResult rsr;
        for (int i = 0; i < numHits; ++i)
        {
            SearchResult sr = (SearchResult)hits.elementAt(i);
            if (sr instanceof ResourceSearchResult)
            {
                // Check for abort
                if (useCPD && cpd.checkAbort())
                    return teVector;
            
                // Get the resourceInfo from that resourceId
                rsr = (ResourceSearchResult)sr;
                
                // Ignore projects.
                if (! rsr.getMIMEType().getMajorType().equals(ResourceTrackerUtils.PROJECT_MAJOR_MIMETYPE))
                {
                    try
                    { // The server id from the search may start with S- instead of S:, so check for that.
                        String sid = rsr.getSid();
                        // Both "S-" and "S:" forms are normalized to "S:" before building the
                        // ObjectId.
                        if (sid.startsWith("S-"))
                            sid = "S:" + sid.substring(2);
                        String pid = rsr.getPid();
                        String rid = rsr.getRid();
                        ResourceInfo ri = _rtMod.getResourceInfo(new ObjectId(sid), 
                            new ObjectId(pid), new ObjectId(rid), null);
       
                        TrackedEntry te = new TrackedEntry(null, null, ri, rsr.getIndexedData(INDEXED_DATA_KEY_FOLDERPATH));
                        
                        // Get InLink Resources
                        Vector inLinks = getInLinks(rid, te);
                        te.setInLinkVector(inLinks);
                        ResourceTrackerUtils.debug(CLASS_NAME, funcname, "inLinks = " + inLinks);
                        
                        // Get OutLink Resources
                        Vector outLinks = getOutLinks(rsr, te);
                        te.setOutLinkVector(outLinks);
                        ResourceTrackerUtils.debug(CLASS_NAME, funcname, "outLinks = " + outLinks);
                        
                        teVector.add(te);
                    }
                    catch (InvalidParameterXcp ex1)
                    {
                        
                        ex1.printStackTrace();
                    }
                    catch (NoReplyEvtXcp ex1)
                    {
                        
                        ex1.printStackTrace();
                    }
                    catch (ResioXcp ex1)
                    {
                        
                        ex1.printStackTrace();
                    }
                    
                    // Update progress
                    if (useCPD)
                    {
                        // Reports the index i, so the last step shows numHits-1 of numHits.
                        String[] args = new String[] { "" + i, "" + numHits };
                        cpd.updateLowerMessage(_I18N.getString(
                            "CoreProgressDialog_Msg_Retrieved", args));
                        cpd.updateUnitsCompleted(i, numHits);
                    }
                }
            } // if is ResourceSearchResult
        } // for all results
        ResourceTrackerUtils.debug(CLASS_NAME, funcname, "Got ResourceInfos in " + 
            (System.currentTimeMillis() - t) + " ms");
        ResourceTrackerUtils.debug(CLASS_NAME, funcname, "teVector size = " + 
            teVector.size());
        return teVector;
    }

    /**
     * Finds cmaps inside this item whose concept-resource entries point at rid, and returns one
     * entry per such link.
     */
    private Vector getInLinks(String rid, TrackedEntry te)
    {
        String funcname = "getInLinks";
        
        // The query is "+parents:<kmResourceId> +conceptResource:<rid>"
        String query = QUERY_PLUS + ResourceTracker.QUERY_PARENTS + _kmResourceInfo.getResourceId() 
                              + " +" + QUERY_CONCEPT_RESOURCE  + rid;
        
        ResourceTrackerUtils.debug(CLASS_NAME, funcname, "query = " + query);
        Vector hits = getIndexerQueryResults(query, new Vector(), null);
        int numHits = hits.size();
        Vector inLinks = new Vector(numHits);
        Vector conceptResources = new Vector(numHits);
        for (int i = 0; i < numHits; ++i)
        {
            SearchResult sr = (SearchResult)hits.elementAt(i);
            if (sr instanceof ResourceSearchResult)
            {
                ResourceSearchResult rsr = (ResourceSearchResult)sr;
                conceptResources = rsr.getConceptResources();
                int numLinks = conceptResources.size();
                String major = rsr.getMIMEType().getMajorType();
                // Only cmaps have concept-resource entries; other types cannot link in.
                boolean isCmap = major.equals(ResourceTrackerUtils.CMAP_MAJOR_MIMETYPE);
                if (isCmap)
                {
                    if (numLinks != 0)
                    {    
                        for (int j = 0; j < numLinks; ++j)
                        {   
                            String s = (String)conceptResources.elementAt(j);
                            // Get the ResourceLinkEntry associated with this link
                            ResourceLinkEntry rle = parseConceptResource(s, rsr.getName(), te);
                            // Determine if the link to the resource is in this entry
                           if (rle.getResourceReference().getResourceId().toString().equals(rid))
                           { // This concept resource entry pertains to the resource we are finding in-links for.
                               rle.setMIMEType(rsr.getMIMEType().toString());
                               // The reference is rebuilt to point at the linking cmap (rsr's rid)
                               // while keeping the server and project parsed from the entry.
                               ResourceReference rr = new ResourceReference(
                                new ObjectId(rle.getResourceReference().getServerId().toString()), 
                                new ObjectId(rle.getResourceReference().getProjectId().toString()), 
                                new ObjectId(rsr.getRid()));
                               rle.setResourceReference(rr);
                               // 0 marks an in-link; parseConceptResource creates entries with 1
                               // for out-links.
                               rle.setLinkType(ResourceLinkEntry.IN_LINK);
                               inLinks.add(rle);
                           } // if concept resource entry pertains to resource
                        } // for all concept resource entries in cmap
                        // Clears and re-pads the vector that rsr returned; the next hit assigns a
                        // new one anyway.
                        conceptResources.setSize(0);
                        conceptResources.setSize(numHits);
                    } // if cmap resource contains concept resource entries
                } // if mime type is cmap resource
            } // if ResourceSearchResult
        } // for all "hits"
        return inLinks;
    }
    
    private Vector getOutLinks(ResourceSearchResult rsr, TrackedEntry te)
    {   
        String funcname = "getOutLinks";
        
        // Only cmaps have out-links; other types get the shared empty vector, which callers must
        // not change.
        if (!rsr.getMIMEType().getMajorType().equals(ResourceTrackerUtils.CMAP_MAJOR_MIMETYPE))
            return ResourceTrackerUtils.EMPTY_VECTOR;
        
        Vector v = rsr.getConceptResources();
        int numLinks = v.size();
        if (numLinks == 0)
            return ResourceTrackerUtils.EMPTY_VECTOR;
        Vector outLinks = new Vector(numLinks);
        for (int i = 0; i < numLinks; ++i)
        {
            String s = (String)v.elementAt(i);
            ResourceLinkEntry rle = parseConceptResource(s, rsr.getName(), te);
            // Older entries have no MIME type field, so the type is looked up from the target
            // resource; if that fails the entry is kept with an empty type.
            if (rle.getMIMEType().equals(ResourceTrackerUtils.EMPTY))
            {
                try
                {
                    ResourceReference rr = rle.getResourceReference();
                    ResourceInfo ri = _rtMod.getResourceInfo(rr.getServerId(), 
                        rr.getProjectId(), rr.getResourceId(), null);
                    rle.setMIMEType(ri.getResourceMIMETypeRef().toString());
                }
                catch (InvalidParameterXcp ex1)
                {
                    
                    ex1.printStackTrace();
                }
                catch (NoReplyEvtXcp ex1)
                {
                    
                    ex1.printStackTrace();
                }
                catch (ResioXcp ex1)
                {
                    
                    ex1.printStackTrace();
                }
            }
            outLinks.add(rle);
        }
        return outLinks;
    }
    
    /**
     * Expects at least two characters; shorter input makes charAt(1) throw.
     */
    private ResourceLinkEntry parseConceptResource(String conceptResource, String resourceName, TrackedEntry te)
    {
        String funcname = "parseConceptResource";
        ResourceTrackerUtils.debug(CLASS_NAME, funcname, "concept resource = \n" + conceptResource);
        
        // Tokens read from a concept resource entry, in order:
        // node label, node id, server id, project id, resource id,
        // label, resource name and mimetype.
        //
        // An empty node label ("||...") gets a blank inserted so it still
        // yields a token.
        if (conceptResource.charAt(1) == '|')
        {
           // With an empty label, "||id ..." becomes "| |id ...", so the label still forms a token
           // and the later fields keep their order.
           conceptResource = "|" + ResourceTrackerUtils.SPACE + conceptResource.substring(1);
        }
        // The "," delimiter passed here is replaced by every parseToken call, since each call
        // gives its own delimiters.
        StringTokenizer st = new StringTokenizer(conceptResource, ",");
        ResourceTrackerUtils.debug(CLASS_NAME, funcname, "concept resource = \n" + conceptResource);
        String node = parseToken(st, "|");
        // Delimiters differ per field because the older form separates the node id with a space
        // and the newer form uses commas.
        String nid = parseToken(st, "|, ");
        String sid  = parseToken(st, " ,*");
        if (sid.startsWith("S-"))
            sid = "S:" + sid.substring(2);
        String pid = parseToken(st, "*");
        String rid = parseToken(st, "*, |");
        String label = parseToken(st, "|");
        if (label.startsWith(ResourceTrackerUtils.SPACE))
        {
            label = label.substring(1);
        }
        else if (label.equals(","))
        {
            label = parseToken(st, "|");
        }
        String resName = parseToken(st, "|,");
        String mimetype = parseToken(st, "|,");
        
        ResourceTrackerUtils.debug(CLASS_NAME, funcname, "\n" +
                           node +  "q" + "\n" +
                           nid +  "q" + "\n" +
                           sid +  "q" + "\n" +
                           pid +  "q" + "\n" +
                           rid +  "q" + "\n" +
                           label +  "q" + "\n" +
                           resName +  "q" + "\n" +
                           mimetype +  "q" 
                           );
        ResourceReference rr = new ResourceReference(new ObjectId(sid), new ObjectId(pid), 
            new ObjectId(rid));
        ResourceLinkEntry rle = new ResourceLinkEntry(te, rr, resourceName,  
            node, nid, label, resName, mimetype, ResourceLinkEntry.OUT_LINK);
        return rle;
    }
    
    /**
     * Returns "" once input runs out, so the older, shorter form leaves resName and mimetype empty
     * rather than failing.
     */
    private String parseToken(StringTokenizer st, String delim)
    {
        String funcname = "parseToken";
        if (st.hasMoreTokens())
        {
            return st.nextToken(delim);
        }
        return ResourceTrackerUtils.EMPTY;
    }
}
