/*
 * Runs one Lucene search over an ISIndex and delivers the hits the caller may see, either as
 * ResourceSearchResult objects or as batches of XML strings. A constructor fixes the query text,
 * index, account list, output stream and paging limits; run() then parses the query, holds the
 * index's query lock and searcher while searching its MultiSearcher, checks restricted hits
 * against a MasterACL, and hands each visible hit to saveObject. The saveObject overloads write to
 * the ObjectOutputStream when one was given; otherwise only single results are kept, in the
 * results vector. After every search attempt, run() releases the index, records timings and
 * appends a log line.
 */
package nlk.IndexServer.search;

import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;

import nlk.IndexServer.index.ISIndex;
import nlk.base.MIMEType;
import nlk.exception.InvalidParameterXcp;
import nlk.indexer.CMDocScore;
import nlk.indexer.CMQueryParser;
import nlk.indexer.CMTopoScore;
import nlk.indexer.CMapSimilarity;
import nlk.indexer.MasterACL;
import nlk.indexer.ResourceSearchResult;
import nlk.indexer.XMLResult;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.MultiSearcher;
import org.apache.lucene.search.Query;

import us.quadenia.util.Base64FormatException;
import us.quadenia.util.Base64Transcoders;

public class ResourceQuery extends ISSearch {
    /**
     * Query parameters copied in by the constructors and read by run(); the servers, type and cm
     * values are not consulted by run().
     */
    public String  queryString;
    public String  cm;
    public String[] includedServers;
    public String indexDir;
    public String searchType;    
	/**
	 * Holds ResourceSearchResult objects only when no output stream was supplied; XML batches
	 * never go here.
	 */
	public Vector results;
    /**
     * When null at run() time, run() builds an ISIndex from indexDir, and stops if indexDir is
     * also null.
     */
    public ISIndex isi = null;
    /**
     * Set by run() to the full hit list of the last search, before any permission filtering or
     * paging.
     */
    public Hits hits = null;
    private Vector _serverList  = null;
    private Hashtable _notifyTime  = new Hashtable();  
    /**
     * When non-null, every saveObject overload writes here instead of keeping results in memory.
     */
    private ObjectOutputStream _oos = null;
    /**
     * Set when run() begins; checkAlive() and the timing statistics measure from it.
     */
    private Date startTime;
    /**
     * Set when the Lucene search returns or fails, splitting search time from delivery time.
     */
    private Date queryFinishTime;
    private boolean _returnXML = false;
    /**
     * Index of the first hit to deliver, for paging through one result list across several runs.
     */
    private int _lastHitNum = 0;
    /**
     * Maximum number of visible results one run delivers; hits hidden by permission checks do not
     * count toward it.
     */
    private int _maxHits = 199;

    /** The account list associated with this query. This is used to filter restricted information */
    protected Vector _accountList;
    
    
    public ResourceQuery () {

	}
    /**
     * Only sets the index directory through ISSearch; every query field stays null, so run()
     * returns at once on its own.
     */
    public ResourceQuery( String id ) {
        super(id);
	}
    /**
     * No ISIndex is given, so run() must build one from _indexDir; XML output is off and paging
     * starts at hit 0 with the default cap.
     */
    public ResourceQuery (String _queryString, String _cm, String[] _includedServers, String _indexDir, String _searchType) {
        queryString = _queryString;
        cm = _cm;
        includedServers = _includedServers;
        indexDir = _indexDir;
        searchType = _searchType;
        results = new Vector();
        isi = null;
        _accountList = null;
    }

    /**
     * Create a resource query
     */

    public ResourceQuery (ISIndex _isi, String _queryString, String _cm, String[] _includedServers, String _indexDir, String _searchType) {
        queryString = _queryString;
        cm = _cm;
        includedServers = _includedServers;
        indexDir = _indexDir;
        searchType = _searchType;
        results = new Vector();
        isi = _isi;
        _accountList = null;
    }
    /**
     * Create a resource query
     */
    
    public ResourceQuery (ISIndex _isi, String _queryString, String _cm, String[] _includedServers, String _indexDir,
                          String _searchType, Vector accountList, Vector serverList, boolean returnXML) {
        queryString = _queryString;
        cm = _cm;
        includedServers = _includedServers;
        indexDir = _indexDir;
        searchType = _searchType;
        results = new Vector();
        isi = _isi;
        _returnXML = returnXML;
        _accountList = accountList;
        _serverList = serverList;
    }

    /**
     * Create a resource query
     */
    
    public ResourceQuery (ISIndex _isi, String _queryString, String _cm, String[] _includedServers, String _indexDir,
                          String _searchType, Vector accountList, Vector serverList,
                          ObjectOutputStream oos, boolean returnXML, int lastHitNum, int maxHits) {
        queryString = _queryString;
        cm = _cm;
        includedServers = _includedServers;
        indexDir = _indexDir;
        searchType = _searchType;
        results = new Vector();
        isi = _isi;
        _oos = oos;
        _returnXML = returnXML;
        _accountList = accountList;
        _serverList = serverList;
        _lastHitNum = lastHitNum;
        _maxHits = maxHits;
    }
    /**
     * Integer division truncates to whole minutes, so this is true only from three full minutes
     * on: 179,999 ms gives 2 and false, 180,000 ms gives 3 and true. Before run() sets startTime
     * the difference is 0, so it is false.
     */
    public synchronized boolean checkAlive() {
        // returns true if this query has been running for too long.
       
        Date now = new Date();
        long timeDiff;
        if ( startTime == null ) { 
            timeDiff = 0;
        } else {
            timeDiff = now.getTime() - startTime.getTime();
        }
        return (timeDiff / (1000 * 60) > 2);
      
    }
    /**
     * Returns false when the stream write fails, which run() treats as a lost client and stops;
     * without a stream the result is appended to results and true is returned.
     */
    public synchronized boolean saveObject(ResourceSearchResult rsr) {
        if ( _oos != null ) {
            try {
                System.out.println("Writing " + rsr.getName() );
                _oos.writeObject(rsr);
            } catch ( IOException ioe ) {
                System.out.println("ResourceQuery::IOException writing to output stream " + ioe );
                ioe.printStackTrace();
                return false;
            }
        } else {
            results.add(rsr);
        }
        return true;
    }
    /**
     * Writes only when a stream exists; without one the document is dropped and true is still
     * returned.
     */
    public synchronized boolean saveObject( Document d ) {
        if ( _oos != null ) {
            try {
                System.out.println("Writing " + d.get("title") );
                _oos.writeObject(d);
            } catch ( IOException ioe ) {
                System.out.println("ResourceQuery::IOException writing to output stream " + ioe );
                ioe.printStackTrace();
                return false;
            }
        } 
        return true;
    }

    /**
     * Orders XML result strings by the number between the first <score> tag and the next "<",
     * highest first; for scores 0.3 and 0.8 it compares 0.8 to 0.3 and so puts 0.8 ahead. Each
     * string needs a <score> element whose text parses as a float, or Float.valueOf throws.
     */
    private Comparator resultComparator = new Comparator<String>() {
        public int compare (String o1, String o2) {
            int s1s = o1.indexOf("<score>")+7;
            String s1 = o1.substring(s1s,s1s+o1.substring(s1s).indexOf("<") );
            int s2s = o2.indexOf("<score>")+7;
            String s2 = o2.substring(s2s,s2s+o2.substring(s2s).indexOf("<") );

            Float f1 = Float.valueOf(s1);
            Float f2 = Float.valueOf(s2);

            return f2.compareTo(f1);
        }
    };
    /**
     * Sorts the vector in place before writing, so each batch is ordered by score within itself
     * only, not across batches. Returns false on a write failure so run() can stop; with no stream
     * the vector is neither sorted nor kept, and true is returned.
     */
    public synchronized boolean saveObject(Vector v) {
        if ( _oos != null ) {

            try {
                // sort the vector.
                Collections.sort(v, resultComparator);
                
                _oos.writeObject(v);
            } catch ( IOException ioe ) {
                System.out.println("ResourceQuery::SaveObject IOException writing to output stream " + ioe );
                System.out.println("ResourceQuery::SaveObject Discontinuing Search");
                return false;
            }
        }
        return true;
    }
    
    /**
     * Appends one comma-separated line to runQueries.txt in the working directory: timestamp,
     * query, result count, then elapsed, query and transmit times in seconds. Write errors are
     * printed and otherwise ignored.
     */
    public synchronized void saveQuery(String query, double elapsedTime, double qTime, double transTime, int numResults) {
        FileWriter fw;
        try {
            fw = new FileWriter("runQueries.txt",true);
            fw.write (new Date() + "," + query + "," + numResults +"," + elapsedTime + "," + qTime + "," + transTime + "\n");
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    
    public void run () {
        int numResults = 0;
        String desc="", docName="",sid="",pid="",rid="",thumbnail="",shorturl="", readStatus = "", oldSid= "";
        Date now = null;
        String sindexDir = "";
        boolean visible = false;
        int freeHits = 0;
        int costHits = 0;
        int noPermHits = 0;
        Vector retVec = null;
        // Number of XML results gathered before a batch is sorted and sent.
        int retSize = 30;
        
        // Set first so checkAlive() sees a running query and every later time is measured from
        // here.
        startTime = new Date(); 
        Query query = null;
        
        // this object can return normalized results the user relevance and domain
        // relevance of the document. 
        CMTopoScore cmts = new CMTopoScore();
        

        // This check and the parse below sit outside the try, so returning here skips the finally
        // block: no lock is taken, no timing recorded, no log line written.
        if ( isi == null ) {
            if ( indexDir == null ) {
                System.out.println("ResourceQuery::The index server index has not been created, and there is not directory, so we will fail");
                return;
            }
            isi = new ISIndex(indexDir);
        }
        now = new Date();

        CMQueryParser parser = new CMQueryParser();
        query = parser.parse(queryString);
        if ( query == null ) {
            return;
        }
        System.out.println("Searching for: " + query.toString("concepts"));
        ResourceSearchResult rsr = null;
        try {
            // From here on every return, including those on a null searcher or a failed write,
            // passes through the finally block that releases the updater's searcher and then the
            // query lock.
            isi.getQueryLock();
                
            // tell the updater that the system is in search mode
            isi.getUpdater().useSearcher();
                
            
            MultiSearcher ms = isi.getMS();

            if ( ms == null ) {
                return;
            }
            // The scoring model is set on the shared searcher before each search, so every search
            // here uses CMapSimilarity.
            ms.setSimilarity( new CMapSimilarity() );
            CMDocScore cmds = new CMDocScore();
            
            
            
            try {
                System.out.print("Going to query...");
                hits = ms.search(query);
                System.out.println("Done.");
                
            } catch ( BooleanQuery.TooManyClauses tmc ) {
                if ( _returnXML ) {
                    String errStr = XMLResult.createErrorResult("tooManyBoolean", "tooManyBooleanDesc" );
                    Vector res = new Vector();
                    res.add(errStr);
                    saveObject(res);
                    return;
                } else {
                    ResourceSearchResult errRsr =
                        ResourceSearchResult.createErrorResult( "tooManyBoolean" , "tooManyBooleanDesc");
                    saveObject(errRsr);
                    return;
                }
            } catch ( Exception tmc ) {
                if ( _returnXML ) {
                    String errStr = XMLResult.createErrorResult("generalParseError","generalParseErrorDesc");
                    Vector res = new Vector();
                    res.add(errStr);
                    saveObject(res);
                    return;
                } else {
                    ResourceSearchResult errRsr =
                        ResourceSearchResult.createErrorResult("generalParseError","generalParseErrorDesc");
                    saveObject(errRsr);
                    return;
                }
                
            } finally {
                // Runs whether the search succeeded or failed, so the query-time figure always
                // covers just the search.
                queryFinishTime = new Date();
            }
             
            MasterACL macl = null;
            if ( hits != null ) {
                
                    
                // Paging check: with 50 hits, a start of 50 runs the loop zero times and still
                // flushes, while a start of 51 returns at once through the finally block.
                int startingHitNumber = _lastHitNum;
                if ( startingHitNumber > hits.length() ) {
                    // there are no values left
                    return;
                }
                System.out.println(" we got " + hits.length() + " hits before filtering.");
                
                // Stops at the end of the hits or once _maxHits visible results are delivered, so
                // with a start of 0 and the default cap at most 199 results leave one run.
                for ( int ii = startingHitNumber; ii < hits.length() && numResults < _maxHits; ii++ ) {
                    Document d = hits.doc(ii);
                    
                    if ( d != null ) {
                        sid = d.get("sid");
                        pid = d.get("pid");
                        // The origrid field is preferred; rid is used only when origrid is absent.
                        rid = d.get("origrid");
                        if ( rid == null ) {
                            rid = d.get("rid");
                        }
                        d.get("url");
                        shorturl = d.get("shorturl");
                        
                        docName = "---";
                        readStatus = d.get("readStatus");
                        // Documents with no readStatus or marked hidden need an access check; any
                        // other status makes the hit visible with no check.
                        if ( readStatus == null || readStatus.equals("hidden") )  { 
                                costHits++;
                                // check to see if we have already asked for this sid in this query
                                
                                if ( !oldSid.equals(sid) ) {
                                    macl = isi.getMACL( sid );
                                    oldSid = sid;
                                }
                                 
                                // A missing ACL hides the hit just as a refused permission does;
                                // noPermHits counts these and is passed on in the XML output.
                                if ( macl != null && macl.checkPermissionForQuery( _accountList, pid)  ) {
                                    visible = true;
                                } else {
                                    // this resource is not visible, we won't notify, 
                                    // but we will have to tell the HittedVector object
                                    // that we filtered out a result.
                                    visible = false;
                                    noPermHits++;
                                }
                        } else {
                            freeHits++;
                            visible = true;
                        }
                                
                    
                                  
                    
                        if (visible) {
                            
                            desc = d.get("desc");
                            docName =  d.get("title");
                            String mimeType = d.get("mimeType");
                            String targetMimeType =  d.get("targetMimeType");
                            thumbnail = d.get("thumbnail");
                            // normalize the current document vs. the rest of the results.
                            // use the CMTopoScore to provide an overall result
                            cmts.reset(d,queryString);
                            Float f = cmts.score(hits.score(ii));

                            String otherinfo = d.get("otherinfo");
                            String targetotherinfo = d.get("targetotherinfo");
                            String tax = d.get("topological.taxonomy.level.value");

                            if ( _returnXML ) {

                                if ( retVec == null ) {
                                    retVec = new Vector(retSize);
                                }
                                // The XML form gets the raw Lucene score, this hit's position, the
                                // total hit count and the filtered-out count so far.
                                retVec.add(XMLResult.toXML(d,hits.score(ii),queryString,ii,hits.length(),noPermHits));
                                // A full batch is sent and a new one started on the next visible
                                // hit; a failed write ends the run, since the client can no longer
                                // be reached.
                                if ( retVec.size() == retSize ) {
                                    boolean saveSuccess = saveObject(retVec);
                                    retVec = null;
                                    if ( !saveSuccess ) {
                                        // there is a problem communicating with the client, so stop the search
                                        // and have the thread die gracefully
                                        return;
                                    }
                                }
                            } else {
                                // Only the location string is sent with the ResourceSearchResult;
                                // the otherinfo, taxonomy and target MIME values read above are
                                // not.
                                String loc = XMLResult.getDefaultRSRInfo(d); 
                                ImageIcon icn = null;
                                byte[] tnBytes = null;
                                // only bother to reconstruct the thumbnail image if we have a thumbnail
                                
                                if ( thumbnail != null ) {
                                    try {
                                        tnBytes = Base64Transcoders.convertB64StringToByteArray(thumbnail);
                                        icn = new ImageIcon(tnBytes);
                                    } catch ( IOException e ) {
                                        e.printStackTrace();
                                    } catch ( Base64FormatException e ) {
                                        e.printStackTrace();
                                    }
                                }
                            
                                MIMEType mt = new MIMEType(mimeType);
                                MIMEType rmt = null;
                            
                                if ( targetMimeType != null ) {
                                    rmt = new MIMEType(targetMimeType);
                                }
                                rsr = new ResourceSearchResult( docName,
                                                                desc,
                                                                mt,
                                                                sid,
                                                                pid,
                                                                rid,
                                                                f,
                                                                icn,
                                                                loc );

                                
                            
                                // A failed write means the client is gone, so the run ends through
                                // the finally block.
                                if ( !saveObject(rsr) ) {
                                    return;
                                }
                            } 
                            // Counts delivered visible results in both modes; it drives the
                            // _maxHits limit and the log line.
                            numResults++;
                        } 
                            
                            
                            
                       
                    } else {
                        System.out.println("Document " + ii + " in the results list " + hits.length() + "  was null ");
                    }
                } 
                    
            } 
                
            else {
                System.out.println("hits was null");
            }
            // Sends the last, partly filled XML batch; a write failure here is not checked.
            if ( retVec != null ) {
                saveObject(retVec);
                retVec = null;
            }
            // Pushes buffered objects to the client so every result written is sent before the
            // stream sits idle.
            if ( _oos != null ) {
                _oos.flush();
            }
            
            System.out.println("\n\nWe now have " + numResults + " total results");
               
        } catch (FileNotFoundException fnfe) {
            System.out.println("Had a problem with "+ sindexDir);
            fnfe.printStackTrace();
            return;
        } catch (IOException ioe) {
            System.out.println("IO exception "+ioe);

            ioe.printStackTrace();
            return;
        } catch (Exception jle) {
            System.out.println("Exception getting results "+jle);
            jle.printStackTrace();
            return;
            
        } finally {
                
            // Searcher then lock are released on every exit from the try, matching the lock and
            // searcher calls at its start.
            isi.getUpdater().releaseSearcher(); 
            isi.releaseQueryLock();
                    
            now = new Date();
                    
                    
            if ( queryFinishTime == null ) {
                // for some unknown reason the finishtime was not set, so set it to be
                // the same as the startime (crude hack).
                queryFinishTime = startTime;
            }
                    
            // Times in milliseconds: start 0, search end 1500 and now 2000 give 1.5 s of query
            // time, 0.5 s of transmission and 2.0 s elapsed.
            long rawQueryPrep = (queryFinishTime.getTime() - startTime.getTime());
            double qTimeDiff = (rawQueryPrep) / (1000.);                    
            long rawTransTime = (now.getTime() - queryFinishTime.getTime());
            double transTime = (rawTransTime) / (1000.);
            long rawElapsedTime = (now.getTime() - startTime.getTime() );
            double elapsedTime = (rawElapsedTime ) / (1000.);
                    
            // record the timing statistics in the index server statistics object
            isi.getISS().queryPrep.update(rawQueryPrep);
            isi.getISS().queryTransmission.update(rawTransTime);
            isi.getISS().query.update(rawElapsedTime);
                
            System.out.println("Query finished...\n   Elapsed Time:  " + elapsedTime + " secs\n   Query Time:    " + qTimeDiff + " secs\n   Transmit Time: " + transTime + " secs\n");
            if ( query != null ) {
                saveQuery( query.toString("concepts"), elapsedTime, qTimeDiff, transTime, numResults);
            }
        }
    }
        
        
    /**
     * Sends one tooBusy error in place of any search results, in the same XML or object form run()
     * would use.
     */
    public void tooBusy () throws InvalidParameterXcp {
        if ( _returnXML ) {
            String errStr = XMLResult.createErrorResult("tooBusy","tooBusyDesc");
            Vector res = new Vector();
            res.add( errStr );
            saveObject(res);
        } else {
            ResourceSearchResult errRsr = ResourceSearchResult.createErrorResult("tooBusy","tooBusyDesc");
            saveObject(errRsr);
        }
    }
    /**
     * Exercises resultComparator: ten strings with random scores are sorted through a list view
     * backed by the array, so the array itself is reordered and printed highest score first.
     */
    public static void main (String args[]) {
        ResourceQuery rq = new ResourceQuery();
        String docs[] =new String[10];
        for (int i=0;i<10;i++) {
            docs[i] = "<xmlresult <abc>asdf</asdf><score>"+Math.random()+"</score><rest>asdfasdfasdf</rest>>";
        }
        Collections.sort(Arrays.asList(docs),rq.resultComparator);
        for (int i=0;i<10;i++) {
            System.out.println(docs[i]);
        }
        
        
    }
    
}
