/*
 * Reconciles the search index with the resource entries. setupIndexHashTables runs first: under
 * the index write locks it reads every live Lucene document and groups document numbers and mime
 * types by stored rid. checkResourceTable then walks the entries, either from the database result
 * set or from the resource table. For each entry it removes that rid from a copy of the index keys
 * and calls checkResourceTableEntry, which issues an add when the rid is absent or duplicated. Any
 * rids left over exist only in the index and are sent to the listener as deletes.
 * checkResourceTableEntry reads the maps, so it gives meaningful results only after
 * setupIndexHashTables has filled them.
 */
package nlk.indexer;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import nlk.base.LogicalOperationInfo;
import nlk.base.ObjectId;
import nlk.base.ResourceReference;
import nlk.exception.resio.ResioXcp;
import nlk.resio.DerbyResourceEntryDB;
import nlk.resio.PrivServer;
import nlk.resio.ProjectManager;
import nlk.resio.ResourceEntry;
import nlk.resio.ResourceTable;
import nlk.util.GeneralUtils;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;

//-----------------------------------------------------------------------------
/** This class iterates through the actual resource table/resources as listed
  * by ResourceEntry and resource, and compares that with the items that are
  * listed in the search index.  If there are things in the resource entry
  * table that are not in the search index, it adds them.  If there are things
  * that are in the search index that are not in the resource entry table
  * it will delete them.  It uses the logicalOperation info to do this
  * rather than direct conversions on the index.
  *
  */
public class CheckConsistency
{
    /**
     * Receives the add and delete notifications; main builds an instance with a null listener and
     * table and only calls setupIndexHashTables.
     */
    IndexChangeService.IndexChangedListener _icl;
    ResourceTable _resourceTable;
    boolean _isRemote;
    /**
     * Key is the stored "origrid" when present, else "rid"; value is a Vector of Integer document
     * numbers, so a rid indexed more than once has several entries.
     */
    Hashtable _ridToDoc;
    /**
     * Same keys as _ridToDoc, with mimeType strings added in the same document order, so
     * elementAt(0) is the type of the first document listed.
     */
    Hashtable _ridToMT;
    /**
     * Chooses the database result set over the _resourceTable enumeration as the source of
     * entries.
     */
    private final boolean _useDb;

    //-------------------------------------------------------------------------
    public CheckConsistency(IndexChangeService.IndexChangedListener icl,
                            ResourceTable rt,
                            boolean remote,
                            boolean useDb){
        _icl = icl;
        _resourceTable = rt;
        _isRemote = remote;
        _ridToDoc = new Hashtable();
        _ridToMT = new Hashtable();
        _useDb = useDb;
    }

    //-------------------------------------------------------------------------
    public void setupIndexHashTables(String filename){
        String funcname = "ICS::CheckConsistency::setupIndexHashTables:";
        Date startTime = new Date();

        // If either lock cannot be taken the method returns before the maps are cleared, so they
        // keep whatever a previous call left in them.
        try {
        	// Get indexMod permission
	    	CMIndex.startWrite();
	    	// Lock search to finish indexing
	    	CMIndex.startSearchWrite();
	    } catch (Throwable thr) {
	    	GeneralUtils.log("Caught a throwable getting write lock", funcname);
	    	thr.printStackTrace();
	    	return;
	    }
        
        try {
            // The writer is closed while both locks are held, before a reader is opened on the
            // same index.
            CMIndex.closeIndexWriter();
	
		    IndexReader ir = null;
		    try{
	            ir = IndexReader.open(filename);
	            // Clearing happens only after the reader opens, so an IOException from open also
	            // leaves the previous map contents in place.
	            _ridToDoc.clear();
	            _ridToMT.clear();
	            // important to note, numDocs does not include deleted documents
	            int numDocs = ir.numDocs();
	            GeneralUtils.log("Number of docs is " + numDocs, funcname);
	            int i;
	
	            // Document numbers run up to maxDoc and include deleted slots, so each one is
	            // tested; with maxDoc 10 and 2 deleted, numDocs logs 8 and the loop logs two
	            // deleted documents.
	            for (i = 0; i < ir.maxDoc(); i++){
	                if (ir.isDeleted(i) == false){
	                    Document d = ir.document(i);
	                    String storedRid = d.get("origrid");
	                    if (storedRid == null){	         
	                        storedRid = d.get("rid");
	                    }
	                    // The maps are cleared once the reader opens, so each call starts from
	                    // the documents now in the index.
	                    Vector ridLocs = (Vector)_ridToDoc.get(storedRid);
	                    if (ridLocs == null)
	                        ridLocs = new Vector();
	                    ridLocs.add(Integer.valueOf(i));
	                    _ridToDoc.put(storedRid, ridLocs); 
	                    
	                    // Also track mimetypes
	                    Vector ridTypes = (Vector)_ridToMT.get(storedRid);
	                    if (ridTypes == null)
	                        ridTypes = new Vector();
	                    // A live document without a mimeType field makes getField return null; the
	                    // exception reaches the outer catch and the maps stay partly built.
	                    ridTypes.add(d.getField("mimeType").stringValue());
	                    _ridToMT.put(storedRid, ridTypes); 
	                    
	                } else 
	                    GeneralUtils.log("DOoc " + i + " is deleted.", funcname);   
	                
	            }  
	        } catch (IOException e){
	            GeneralUtils.log("Could not open the indexsearcher " + e, funcname);
	        } finally {
	            if (ir != null)
	                ir.close();
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	
	    } catch (Throwable thr) {
	    	GeneralUtils.log("Caught a throwable getting write lock",funcname);
	    	thr.printStackTrace();
	    
	    } finally {
	    	// Both locks are released on every path once they were acquired, including after
	    	// exceptions.
	    	CMIndex.finishWrite();
	    	CMIndex.finishSearchWrite();
	    } 
	    
        Date endTime = new Date();
        long elapsedTime = endTime.getTime() - startTime.getTime();
        GeneralUtils.log("Time getting indexTerms " + getTimeString((double)elapsedTime), funcname);
    }    
    //-------------------------------------------------------------------------
    private String getTimeString(double uptime){
        // Under one second the raw fraction is shown, so 250 ms gives "0.25 secs". Longer times
        // show whole minutes and seconds: 125000 ms gives 125 s and 2 minutes, then 5 s remain,
        // producing " 2 mins and 5 secs".
        String timeString = "";
        
        if (uptime >= 1000)
        {
            int elapsedSeconds = (int)(uptime/1000);
            int elapsedMinutes = (elapsedSeconds/60);
            if (elapsedMinutes > 0)
            {
                if (elapsedMinutes > 1)
                    timeString = " " + elapsedMinutes + " mins and ";
                else
                    timeString = " " + elapsedMinutes + " min and ";
                elapsedSeconds = elapsedSeconds - 60*elapsedMinutes;
            }
            
            if (elapsedSeconds > 1)
                timeString = timeString + elapsedSeconds + " secs";
            else
                timeString = timeString + elapsedSeconds + " sec";
        }
        else
            timeString = timeString + uptime/1000 + " secs";
        
        return timeString;
    }
    
    
    //-------------------------------------------------------------------------
    public void checkResourceTableEntry(ObjectId serverId,
                                        ResourceEntry re,
                                        PrivServer privServer,
                                        ObjectId rootFolderId) throws ResioXcp
    {
        // Sorts one entry into one of three cases by its number of index documents. The root
        // folder always gets an ACL and counts as found, without any index lookup. A rid with no
        // document is sent as an add and counted in neither counter. A rid with several documents
        // is re-added and counted in _numOther, unless its first mime type starts with "x-cdt". A
        // rid with exactly one document counts as found.
        String funcname="checkResourceTableEntry";
        ObjectId rid = re.getResourceId();        
        String ridString = rid.toString();
        if (rid.equals(rootFolderId)){
            CMIndex.masterAcl.addACL(rootFolderId, 
                    new ProjectACLLink(rootFolderId), 
                    privServer.getRootResourceInfo().getResourceName());
            _numFound++;
        } else {
            Vector res = (Vector)_ridToDoc.get(ridString);
            if ((res == null)||(res.size() == 0)){
                GeneralUtils.log("Could not find " 
                        + ridString + " named " 
                        + re.getName(), funcname);
                // Source and target references are identical, built from the server id, the
                // entry's parent and its rid.
                LogicalOperationInfo addInfo = new LogicalOperationInfo(
                        "add", 
                        "local", 
                        new ResourceReference(serverId, 
                                re.getParentId(), 
                                rid),
                                new ResourceReference(serverId, 
                                        re.getParentId(), 
                                        rid));
                Hashtable ht = new Hashtable();
                ht.put("logical.operation.info", addInfo);
                _icl.resourceAdded(serverId, 
                        re.getParentId(), 
                        rid, 
                        ht);
            } else if (res.size() != 1) {
                // Only the first recorded mime type decides whether the duplicates are ignored;
                // ignored duplicates count in neither counter.
                Vector types = (Vector)_ridToMT.get(ridString);
                if (((String)types.elementAt(0)).
					startsWith("x-cdt")){
					GeneralUtils.log("Ignoring muliple returns from "
									 + "discussion threads", funcname);
                } else {
                	GeneralUtils.log("Found multiple instances of " 
									 + ridString + " named " 
									 + re.getName(), 
									 funcname);
					LogicalOperationInfo addInfo = new LogicalOperationInfo(
                        "add", 
                        "local",
                        new ResourceReference(serverId, re.getParentId(), rid),
                        new ResourceReference(serverId, re.getParentId(), rid));
					Hashtable ht = new Hashtable();
					ht.put("logical.operation.info", addInfo);
                    _icl.resourceAdded(serverId, re.getParentId(), rid, ht);
                    _numOther++;
                }
            } else {
                // Only on a remote server do matched folders get an ACL; files and local folders
                // are just counted.
                if ((_isRemote)&&(re.isFolder())){
                    CMIndex.masterAcl.addACL(rid, 
                         new ProjectACLLink(rid), 
                         re.getName());
                }
                _numFound++;
            }
        }
    }

    //-------------------------------------------------------------------------
    private int _numOther = 0;
    /**
     * Both counters are reset by checkResourceTable and incremented by checkResourceTableEntry, so
     * their totals cover one run.
     */
    private int _numFound = 0;
    /**
     * Runs the full check: it builds the maps, walks the entries sending adds, then sends deletes
     * for the index-only rids, and finally logs the counts.
     */
    public void checkResourceTable() throws DataAccessException
    {
        String funcname = "ICS::CheckConsistency::checkResourceTable:";
        _numOther = 0;
        _numFound = 0;
        int numTotal = 0;
        try
        {
            PrivServer privServer = PrivServer.getPrivServer();
            ObjectId serverId = privServer.getServerId();
            ObjectId rootFolderId = privServer.getRootFolderId();
            setupIndexHashTables(CMIndex._indexFileName);
            
            ProjectManager.log(funcname, funcname);
            // The walk removes each seen rid from this copy, so whatever remains afterwards has
            // index documents but no resource entry.
            Vector indexRids = new Vector(_ridToDoc.keySet());
            if (_useDb) {
                ResultSet rs = ProjectManager.getResourceEntriesFromDb();
                // A null result set ends the run before any deletes and before the summary log.
                if (rs == null) {
                    System.err.println(funcname + " unable to check consistency, database resultSet is null!");
                    return;
                }
                try {
                    while (rs.next()) {
                        ResourceEntry re = DerbyResourceEntryDB.getResourceEntryFromResultSet(rs);
                        // the table's completion mark is no resource: it has no folder
                        if (re.getParentId() == null && !re.getResourceId().equals(rootFolderId))
                            continue;
                        // The rid is removed before the check, so even entries that trigger an add
                        // are kept out of the delete pass.
                        indexRids.remove(re.getResourceId().toString());
                        checkResourceTableEntry(serverId, re, privServer, rootFolderId);
                        numTotal++;
                    }
                } catch (SQLException sql) {
                    // Returning here skips the delete pass; after a partial walk, indexRids would
                    // still hold rids that do have entries.
                    sql.printStackTrace();
                    return;
                } finally {
                    // The result set is closed on every exit, including the returns inside the
                    // try.
                    DerbyResourceEntryDB.close(null, rs);
                }
            } else {
                Enumeration e = _resourceTable.getResourceEntries();
                while(e.hasMoreElements())
                {
                    ResourceEntry re = (ResourceEntry)e.nextElement();
                    indexRids.remove(re.getResourceId().toString());
                    checkResourceTableEntry(serverId, re, privServer, rootFolderId);
                    numTotal++;
                }
            }
            // Now the rids in indexRids are the ones missing from the resource
            // Table.
            Iterator it = indexRids.iterator();
            while (it.hasNext()){
                // No resource entry supplies a parent, so the rid fills both the parent and
                // resource positions of the reference.
                ObjectId rid = new ObjectId((String)it.next());
                GeneralUtils.log("Did not find "
                                + rid.toString()
                                + " in RID Table ", funcname);
                LogicalOperationInfo addInfo = new LogicalOperationInfo(
                        "delete", 
                        "local",
                        new ResourceReference(serverId, rid, rid),
                        new ResourceReference(serverId, rid, rid));
                Hashtable ht = new Hashtable();
                ht.put("logical.operation.info", addInfo);
                _icl.resourceDeleted(serverId, rid, rid, ht);
            }
        }catch(ResioXcp resioXcp)
        {
            // A ResioXcp stops the walk, but the summary below still logs the counts reached so
            // far.
            resioXcp.printStackTrace();
        }

        // numTotal counts checked entries only; the skipped completion-mark rows are excluded.
        GeneralUtils.log("Total of " + numTotal 
            + " documents had " + _numOther 
            + " other, and " + _numFound 
            + " correctly found.", funcname);
    }
    //-------------------------------------------------------------------------
    public static void main(String args[])
    {
        String funcname = "ICS::CheckConsistency::main:";
        
        // Only the map-building step runs here. The first argument overrides the built-in index
        // path.
        CheckConsistency cc = new CheckConsistency(null, null, false,  ProjectManager.isDbEnabled());
        cc.setupIndexHashTables(args.length > 0 ? args[0]
                                : "C:\\cmap\\nlkExec\\remote\\serverRootFolder\\cmindex.luc");
        Vector keys = new Vector(cc._ridToDoc.keySet());
        // Keys are sorted so the listing comes out in rid order.
        Collections.sort(keys);
        Enumeration e = keys.elements();
        while (e.hasMoreElements()){
            String key = (String)e.nextElement();
            Vector val = (Vector)cc._ridToDoc.get(key);
            // Only rids with more than one document get an extra log line, with either the ignore
            // notice or the first mime type.
            if (val.size() != 1){
                Vector types = (Vector)cc._ridToMT.get(key);
                if (((String)types.elementAt(0)).startsWith("x-cdt")){
                    GeneralUtils.log("Ignoring muliple returns from discussion threads",funcname);
                } else {
                    GeneralUtils.log("Mimetype is " + types.elementAt(0),funcname);
                }
            }
            // Prints the rid followed by its document numbers separated by commas.
            System.out.print("Key: " + key + "\tVal: " + val.elementAt(0));
            for (int i = 1; i < val.size(); i++){
                System.out.print("," + val.elementAt(i));
            }
            GeneralUtils.log("",funcname);
        }
    }
}
