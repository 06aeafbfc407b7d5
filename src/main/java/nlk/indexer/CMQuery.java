/*
 * Runs keyword searches over the local Lucene index, over remote index servers and over private
 * servers, and returns the hits as result objects or XML strings. For a local search, submitLocal
 * checks that the index is ready and parses the query. submitLocal2 then takes a searcher under a
 * read lock from CMIndex, applies an optional date filter and hands the hits to hitsToVector,
 * which scores them and drops documents the account list may not read. For a remote search,
 * submitAll sends a rewritten query to the index servers and the original query to the private
 * servers that getPrivateServers picks out by comparing the place list with what each index server
 * holds. The static _needInit flag is passed to CMIndex whenever a searcher is taken, and
 * searchServerXML keeps per-site paging counts in a PrivateServerSearchWorker between calls.
 */
package nlk.indexer;

import core.util.I18N;

import java.io.IOException;
import java.security.Principal;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;

import nlk.IndexServer.ISRHClient;
import nlk.acl.NewCmapACLManager;
import nlk.acl.xml.XmlProfileHelper;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.exception.resio.ResioXcp;
import nlk.indexer.search.PrivateServerSearchWorker;
import nlk.resio.PrivServer;
import nlk.resio.RequestHandler;
import nlk.serverManager.ServerManager;
import nlk.util.GeneralUtils;
import nlk.util.ServerList;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.RangeFilter;
import org.apache.lucene.search.TermQuery;

import us.quadenia.util.Base64Transcoders;

public class CMQuery {
    /**
     * Name of the index file. It keeps this default until the first init call that gets past its
     * readiness check.
     */
    protected static String _indexFileName = "cmindex.luc";
    /**
     * Set by the first init call that passes the readiness check, so later calls no longer change
     * _indexFileName.
     */
    private static boolean _initialized = false;
    /**
     * Passed to CMIndex.getSearcherAndSearchReadLock each time a searcher is taken. init and
     * setNeedInit set it to true, and no method here sets it back to false.
     */
    private static boolean _needInit;
    public static Date _lastDate = null;

    /**
     * Chooses whether hitsToVector builds ResourceSearchResult objects (standard) or XML strings
     * (xml). Any other value makes it stop and return what it has so far.
     */
    private static final String STANDARD_RESULT_TYPE = "standard";
    private static final String XML_RESULT_TYPE = "xml";

	// Constants for querying servers
	public static final String INDEX_SELECTED = "index.selected";
	public static final String LOCAL_SELECTED = "local.selected";

    /**
     * Uses CMIndex's file name and does nothing at all unless CMIndex reports that the index is
     * ready.
     */
    public static void init() {
    	init(CMIndex.getIndexFileName(), false);
    }

	/**
	 * Unless skipCMIndexInit is true, returns without effect while the index is not ready. Only
	 * the first call that passes this check records indexFN; every call that passes it sets
	 * _needInit.
	 */
	public static void init(String indexFN, boolean skipCMIndexInit) {
		if (!skipCMIndexInit && !CMIndex.isReady()) {
			return;
		}

		if (!_initialized) {
			_initialized = true;
			_indexFileName = indexFN;
		}
	
		_needInit = true;
	
	}

	/**
	 * Turns up to limit hits into results; a limit of zero or less means all hits. A null
	 * accountList skips permission checks. Each document denied to the accounts adds one to
	 * noPermHits and raises limit by one so a later hit can take its place, but only while limit +
	 * 1 is below hits.length() - 1. For example, with 10 hits the extension stops once limit
	 * reaches 8. Any exception is logged, and the results built before it are still returned.
	 */
	private static Vector hitsToVector(Hits hits, String queryString, int limit, Vector accountList, CMScore cms, String resultType) {
		Vector results = new Vector();
		int noPermHits = 0;
	
		try{
			if (hits != null) {
				if (limit > 0) {
					limit = Math.min(limit,hits.length());
				} else {
					limit = hits.length();
				}
				for (int ii = 0; ii < limit; ii++) {
					Document d = hits.doc(ii);
					ImageIcon icn = null;
					
					// A null document is skipped without extending limit, so it uses up one of the
					// requested slots.
					if (d == null) {
						System.out.println("CMQuery::hitsToVector: Document " + ii + " in the results list " + hits.length() + "  was null."); 
						continue;
					}				
					
					String sid = d.get("sid");
					String pid = d.get("pid");
				
					// origrid is preferred over rid when the document has both.
					String rid = d.get("origrid");
					if (rid == null) {
						rid = d.get("rid");
					}
				
					//If we are passed an accountList we check for permissions
					//If it is null we assume it is local query
					if ((accountList != null) && !checkPermission(accountList, pid)) {
						//do nothing for this doc and go onto next one
						noPermHits = noPermHits + 1;
						if ((limit + 1) < (hits.length() - 1)){
							limit = limit + 1;
						}
					} else {
					
						String desc = d.get("desc");
						String name = d.get("title");
						String mimeType = d.get("mimeType");
						String targetMimeType = d.get("targetMimeType");
						String thumbnail = d.get("thumbnail");
					
						// The scorer is reset with each document and the query before it adjusts
						// the raw Lucene score, so a CMScore holds state for one document at a
						// time.
						cms.reset(d, queryString);
						Float f = cms.score(hits.score(ii));
				
						if (resultType.equals(XML_RESULT_TYPE)) {
							// The XML form also carries the hit position, the total hit count and
							// the number of permission-denied hits skipped up to this point.
							results.add(XMLResult.toXML(d, f.floatValue(), queryString, ii, hits.length(), noPermHits));
						} else if (resultType.equals(STANDARD_RESULT_TYPE)) {
							byte[] tnBytes = null;
							if (thumbnail != null) {
								// The thumbnail is stored as Base64 text. The decoded bytes feed
								// the icon and are also kept on the result so they can be reused
								// later.
								tnBytes = Base64Transcoders.convertB64StringToByteArray(thumbnail);
								icn = new ImageIcon(tnBytes);
							}
									
							MIMEType mt = new MIMEType(mimeType);
							MIMEType rmt = null;
							
							if (targetMimeType != null) {
								rmt = new MIMEType(targetMimeType);
							}
							
							
							ResourceSearchResult rsr = new ResourceSearchResult(name, desc, mt, sid, pid, rid, f, icn, d.toString());
							if (tnBytes != null) {
								rsr.setThumbnailBytes(tnBytes);
							}											
							results.add(rsr);
						} else {
							System.out.println("Unknown result type: " + resultType);
							return results;
						}
					}
				}
			}
		}catch(Exception e){
			GeneralUtils.log("Exception getting local results "+e.getMessage(),"CMQuery::hitsToVector");
			e.printStackTrace();
    	}
		return (results);			
		}
	
    /**
     * Returns every hit, with no permission check, as standard results scored by a CMDocScore that
     * has no searcher bound to it.
     */
    private static Vector hitsToVector(Hits hits, String queryString) {
		return hitsToVector(hits, queryString, -1, null, (IndexSearcher)null);
    	}

    /**
     * Builds a fresh CMDocScore bound to the given searcher for this one conversion.
     */
    private static Vector hitsToVector(Hits hits, String queryString, int limit, Vector accountList, IndexSearcher is) {
		CMScore cms = new CMDocScore();
		cms.setIndexSearcher(is);
		return hitsToVector(hits, queryString, limit, accountList, cms);
    }

    private static Vector hitsToVector(Hits hits, String queryString, int limit, Vector accountList, CMScore cms) {
    	return hitsToVector(hits, queryString, limit, accountList, cms, STANDARD_RESULT_TYPE);
    }
    
    /**
     * Same conversion as the standard form, but each entry is an XML string from XMLResult.toXML.
     */
    private static Vector hitsToXMLVector(Hits hits, String queryString, int limit, Vector accountList, CMScore cms) {
    	return hitsToVector(hits, queryString, limit, accountList, cms, XML_RESULT_TYPE);
    }
    
    /**
     * Grants access when NewCmapACLManager returns a principal with read permission on pid. A
     * ResioXcp also means no access, but only codes other than ACCESS_DENIED are logged, because a
     * denial is an expected outcome.
     */
    private static boolean checkPermission(Vector accountsList, String pid){
		try {
		Principal p =  NewCmapACLManager.checkPermission(accountsList, "read", new ObjectId(pid));
			if (p == null) {
				return false;
			} else {
				return true;
			}
		} catch (ResioXcp xcp) {
			if (xcp.getCode() != ResioXcp.ACCESS_DENIED) {
				GeneralUtils.log("Error checking permissions for folder id: " + pid + " " + xcp.getMessage(),"CMQuery::checkPermissions");
				xcp.printStackTrace();
			}
			return false;
		}
    }

	/**
	 * Defaults: no date filter, no result limit (-1), no permission check, default scoring, no
	 * wildcard expansion and standard results.
	 */
	public static Vector submitLocal(String queryString) {
		return submitLocal(queryString, null, -1, null, null);
    	}
	
    public static Vector submitLocal(String queryString, Date startTime, int maxResults, Vector accountList, CMScore cms) {
		return submitLocal(queryString, startTime, maxResults, accountList, cms, false);
    }

	public static Vector submitLocal(String queryString, Date startTime, int maxResults, Vector accountList, CMScore cms, boolean expandWithWildcards) {
		return submitLocal(queryString, startTime, maxResults, accountList, cms, expandWithWildcards, false);
	}
	
	/**
	 * Same defaults as submitLocal, but the results are XML strings.
	 */
	public static Vector submitLocalXML(String queryString) {
		return submitLocalXML(queryString, null, -1, null, null);
	}
    
	public static Vector submitLocalXML(String queryString, Date startTime, int maxResults, Vector accountList, CMScore cms) {
		return submitLocalXML(queryString, startTime, maxResults, accountList, cms, false);
	}
	
	public static Vector submitLocalXML(String queryString, Date startTime, int maxResults, Vector accountList, CMScore cms, boolean expandWithWildcards) {
		return submitLocal(queryString, startTime, maxResults, accountList, cms, expandWithWildcards, true);
	}
	
	/**
	 * The guards run in order: index readiness, empty query, then parse failure. Each failure
	 * returns a vector holding one error entry, an XML string or a ResourceSearchResult to match
	 * returnXML. When every guard passes, the result comes from submitLocal2, which can be null.
	 */
	private static Vector submitLocal(String queryString, Date startTime, int maxResults, Vector accountList, CMScore cms, boolean expandWithWildcards, boolean returnXML) {
		Query query;
		Vector results = new Vector();
	
		boolean indexIsReady = nlk.indexer.CMIndex.isReady();
		
		if (indexIsReady == false) {
			if (returnXML) {
				String errStr = XMLResult.createErrorResult("reindexWait", "reindexWaitDesc");
				results.add(errStr);
			} else {
				try {
					ResourceSearchResult errRsr = ResourceSearchResult.createErrorResult("reindexWait", "reindexWaitDesc");
					results.add(errRsr);						
				} catch (Exception xcp) {
				    xcp.printStackTrace();
				}
			}
			return (results);
		}
	
		// Only the empty string counts as an empty query. A null queryString throws a
		// NullPointerException here.
		boolean quoteQueryString = queryString.equals("");
	
		//check for empty queries
		if (quoteQueryString) {
			if (returnXML) {
				String errStr = XMLResult.createErrorResult("emptyQuoteQuery", "emptyQuoteQueryDesc");
				results.add(errStr);
			} else {
				try {
					ResourceSearchResult errRsr = ResourceSearchResult.createErrorResult("emptyQuoteQuery", "emptyQuoteQueryDesc");
					results.add(errRsr);						
				} catch (Exception xcp) {
				    xcp.printStackTrace();
				}
			}
			return (results);
		}
	
		CMQueryParser parser;
		
		// The wildcard parser is a CMQueryParser subtype, so the same parse call serves both
		// modes.
		if (expandWithWildcards == true) {
			parser = new CMQueryWildcardParser();
		} else {
			parser = new CMQueryParser();
		}

		query = parser.parse(queryString);
	
		if (query == null) {
			if (returnXML) {
				String errStr = XMLResult.createErrorResult("generalParseError", "generalParseErrorDesc");
				results.add(errStr);
			} else {
				try {
					ResourceSearchResult errRsr = ResourceSearchResult.createErrorResult("generalParseError", "generalParseError");
					results.add(errRsr);						
				} catch (Exception xcp) {
				    xcp.printStackTrace();
				}
			}
			return (results);
		}
	
		// With no scorer supplied, CMLuceneScore is used.
		if (cms == null) {
			cms = new CMLuceneScore();
		}
	

		// If submitLocal2 throws TooManyClauses, the assignment never happens, so results is still
		// the empty vector from the start. The error entry is added to it, and any other exception
		// returns it empty.
		try{
			results = submitLocal2(queryString, query, startTime, maxResults, accountList, returnXML, cms);
		} catch (BooleanQuery.TooManyClauses tmc) {
			GeneralUtils.log("Too many booleans : get rid of small words", "CMQuery::submitLocal");
			if (returnXML) {
				String errStr = XMLResult.createErrorResult("tooManyBoolean", "tooManyBooleanDesc");
				results.add(errStr);
			} else {
				try {
					ResourceSearchResult errRsr = ResourceSearchResult.createErrorResult("tooManyBoolean", "tooManyBooleanDesc");
					results.add(errRsr);
				} catch (Exception xcp) {
				    xcp.printStackTrace();
				}
			}
		} catch (Exception e) {
			GeneralUtils.log("Exception getting submitLocal results " + e.getMessage(), "CMQuery::submitLocal");
			e.printStackTrace();
		}

		return results;
	}
	
	/**
	 * Takes the searcher together with a search read lock and binds the scorer to it. Returns null
	 * when the lock cannot be taken, when the searcher is null, or on any Throwable other than
	 * TooManyClauses.
	 */
	private static Vector submitLocal2(String queryString, Query query, Date startTime, int maxResults, Vector accountList, boolean returnXML, CMScore cms) {
		IndexSearcher is = null;
		Vector results = null;
		
		try {
			is = CMIndex.getSearcherAndSearchReadLock(_needInit);
		}
	    catch (Throwable thr) {
			GeneralUtils.log("Caught a throwable", "CMQuery::findDocuments");
			thr.printStackTrace();
			return null;
		}
        
	    try{
	    	
		    if (is == null) {
		    	GeneralUtils.log("Searcher is null, returning null", "CMQuery::submitLocal2");
		    	return null;
		    }
		    
		    if (cms != null) {
		      	cms.setIndexSearcher(is);
		    }
		
		    Hits hits;
		    if (startTime != null) {
		      	// Keeps only documents whose addtime field falls within the Less range bounded by
		      	// startTime. Both values are compared as DateTools strings at minute resolution.
		      	RangeFilter dateFilter = RangeFilter.Less("addtime", DateTools.dateToString(startTime, DateTools.Resolution.MINUTE));
		      	hits = is.search(query, dateFilter);
		    } else {
		      	hits = is.search(query);
		    }
		    
		    GeneralUtils.log("Returning "+hits.length()+" hits.", "CMQuery::submitLocal2");
		    
		    if (returnXML) {
		    	results = hitsToXMLVector(hits, queryString, maxResults, accountList, cms);
		    } else {
		    	results = hitsToVector(hits, queryString, maxResults, accountList, cms);
		    }
		    		    
	    }catch (BooleanQuery.TooManyClauses tmc) {
			throw tmc;
	    }catch (Throwable thr) {
			GeneralUtils.log("Caught a throwable", "CMQuery::findDocuments");
			thr.printStackTrace();
			return null;
		}finally{
			// Releases the read lock on every path once the searcher has been taken, including the
			// early return when the searcher is null.
			CMIndex.finishSearchRead();
		}
		
		return results;
	}

	/**
	 * Returns the raw Lucene Hits for a query parsed without wildcard expansion. Returns null when
	 * the searcher is null, when the query does not parse, or when any exception occurs.
	 */
	public static Hits getLocalHits(String queryString){
		try{
			if (_needInit) init();

			IndexSearcher is = CMIndex.getSearcherAndSearchReadLock(_needInit);
			
		    if (is == null) return null;
		    
      		CMQueryParser parser = new CMQueryParser();

		    Query query = parser.parse(queryString);
		    
		    if (query == null) return null;

		    return is.search(query);

		} catch (Exception e) {
			System.err.println("CMQuery.getLocalHits errored: "+e);
			e.printStackTrace();
			return null;
		} finally{
			CMIndex.finishSearchRead();
		}
	}
    
  /** 
   * <code>findDocuments</code> finds Documents that match the Term in the CMIndex
   * and returns them in a Vector.
   *
   * @param t a <code>Term</code>
   * @return a <code>Vector</code> of matching documents
   */
  public static Vector findDocuments(Term t) {
    IndexSearcher is = null;

		try {
			is = CMIndex.getSearcherAndSearchReadLock(_needInit);
		}
	    catch (Throwable thr) {
			GeneralUtils.log("Caught a throwable", "CMQuery::findDocuments");
			thr.printStackTrace();
			return null;
		}

	    try{
		    if (is == null) {
		    	GeneralUtils.log("Searcher is null, returning null", "CMQuery::findDocuments");
		    	return null;
		    }
		
		    Hits hits = is.search(new TermQuery(t));
		
		    // When nothing matches, null is returned rather than an empty vector, so callers must
		    // check for null.
		    if (hits == null || hits.length() == 0) {
		      	return null;
		    } else {
		    	// An empty query string is given to the scorer because a term lookup has no query
		    	// text.
		    	return hitsToVector(hits, "");
		    }	    	
	    } catch (IOException ioe) {
	    	GeneralUtils.log("CMQuery::IO exception getting hits in findDocument(Term t) "+t.toString()+" "+ioe.getMessage(), "CMQuery::findDocuments");
			ioe.printStackTrace();
			return null;	    	
	    } catch (Throwable thr) {
			GeneralUtils.log("Caught a throwable", "CMQuery::findDocuments");
			thr.printStackTrace();
			return null;
		} finally{
			CMIndex.finishSearchRead();
		}	    
	    
  }
    
  
  /**
   * Holds no state to release, since each search takes and releases its own read lock.
   */
  public static void close() {
  }

	/**
	 * Searches the index servers and all private servers with no selection limits and no listener.
	 */
	public static int submitAll(String queryString, Vector results) {
		return submitAll(queryString, results, null, false, true, null);
	}

  /**
   * Returns the count from searchIndexServer plus the number of results the private servers added.
   * Results are appended to the caller's vector.
   */
  public static int submitAll(String queryString, Vector results, Vector serverIdStrs, boolean restrictSelected, boolean searchPrivateServers, ResultListener rl) {
		
		//modify the query string so that the index server query excludes
		//servers that are contacted directly: add an AND !(sid:serverIdStr) for each

		//the queryString only changes when searchPrivateServers is true
		String is_queryString = queryString;
		// Fetched even when private servers are not searched, because this call also writes the
		// LOCAL_SELECTED marks on each ServerInfo that the loop below reads.
		Vector privServers = getPrivateServers();

		if( searchPrivateServers == true ){

			Enumeration e = privServers.elements();
			
			while (e.hasMoreElements()) {
				ServerInfo si = (ServerInfo) e.nextElement();
				String localSelected = (String) si.get(LOCAL_SELECTED);
				if (localSelected != null && localSelected.equals("true")) {
					// For example, a locally selected server with id X turns query q into "q AND
					// !(sid:X)". This stops the index server from returning hits for servers that
					// are searched directly.
					is_queryString = is_queryString + " AND !(sid:" + si.getServerId() + ")";
				}
			}
		}
		
		//do the index server query
		int numServer = searchIndexServer("Index Server", is_queryString, results, rl);
		
		//do the private servers query
		int numPri = 0;

		if (searchPrivateServers) {	
			try {
				// Private servers receive the original query without the sid exclusions.
				RunQuery rq = new RunQuery(queryString, rl);
				Vector v = rq.searchPrivateServers(serverIdStrs, restrictSelected, privServers);
				if (v != null) {
					GeneralUtils.log("\n\nAdding " + v.size() + " results from private servers", "CMQuery::submitAll");
					numPri += v.size();
					results.addAll(v);
				} else {
					GeneralUtils.log("\n\nPrivate servers returned no results", "CMQuery::submitAll");
				}
			} catch (Exception e) {
				GeneralUtils.log("CMQuery::submitall: Exception contacting private servers "+e.getMessage(), "CMQuery::submitAll");
				e.printStackTrace();
			}
		}
		return (numServer + numPri);
	}

  public static Vector getPrivateServers() {
	return getPrivateServers(true);
  }

  /**
   * First marks every place as private ("false" in resTable) and clears both selection flags on
   * it. Each index server then reports the server ids it holds. A listed place that strips hidden
   * data, or one that was found by broadcast and is up (when includeLocalServers is true), stays
   * private and is flagged for direct contact. Any other listed place is marked "true", meaning it
   * is covered by the index server. The places still "false" are returned, in Hashtable order
   * rather than place-list order.
   */
  public static Vector getPrivateServers(boolean includeLocalServers) {
	GeneralUtils.log("CMQuery::getPrivateServers", "CMQuery::getPrivateServers");
	ServerManager slm = null;

	try {	//figure out local servers
		slm = ServerManager.getInstance();
	} catch (Exception xcp) {
		xcp.printStackTrace();
	}
	
	Hashtable resTable = new Hashtable();
	Vector res = new Vector();
	Vector serverList  = ServerList.getServerList().getPlacesList();
	Enumeration en = serverList.elements();
	
	while (en.hasMoreElements()) {
	    ServerInfo si = (ServerInfo)en.nextElement();
		si.put(INDEX_SELECTED, "false");
		si.put(LOCAL_SELECTED, "false");
	    resTable.put(si, "false");
	}
	
	Enumeration e = CMIndex.getIndexServerClients();
	while (e.hasMoreElements()) {
	    ISRHClient isc = (ISRHClient) e.nextElement();
	    Vector 	serversOnIsc = null;
	    try {
	    	serversOnIsc = isc.indexContainsList();
	    } catch (Exception xcp) {
			// If an index server cannot be reached, its list stays null, so none of the places it
			// holds are taken off the private list.
			GeneralUtils.log ("Error in communication with indexserver, assume they are all private." + xcp.getMessage(), "CMQuery::getPrivateServers");
			CMIndex.checkIndexServerStatus(isc);
	    }
	    if (serversOnIsc != null) {
			Enumeration en1 = serverList.elements();
			while (en1.hasMoreElements()) {
		    	ServerInfo si = (ServerInfo)en1.nextElement();
		    	String sid = si.getServerId();
					String removeHidden = (String) si.get("sendtoindexserver.removeHidden");
		    	// A server id matches in its given form or with each ':' replaced by 'a'.
		    	if (serversOnIsc.contains(sid) || serversOnIsc.contains(sid.replace(':','a'))) {
		    		try {
							if (removeHidden != null && removeHidden.equals("true")) {
								si.put(INDEX_SELECTED, "true");	//we will contact these directly
								System.out.println("Making " + sid + " a directly contacted server because it does not send protected data");
								resTable.put(si, "false");
							} else if (includeLocalServers && slm != null && slm.isFoundViaBroadcast(si) == true && si.getStatus().equals("up")) {
								si.put(LOCAL_SELECTED, "true");	//we will contact these directly
								System.out.println("Making " + sid + " a directly contacted server because it is on the same network");
								resTable.put(si, "false");
							} else {
								resTable.put(si, "true");
							}
		    		} catch (Exception xcp) {
						xcp.printStackTrace();
		    		}
		    	}
			}
	    }
	}

	Enumeration j = resTable.keys();
	while (j.hasMoreElements()) {
	    ServerInfo si = (ServerInfo)j.nextElement();
	    String present = (String) resTable.get(si);
	    if (present != null && present.equals("false")) {
			res.add(si);
	    }
	}
	
	String stats = "There are " + serverList.size() + " servers and " + res.size() + " private servers";
	GeneralUtils.log(stats, "CMQuery::getPrivateServers");
	System.out.println(stats);
	    
    return res;
  }
 
  /**
   * Sends the query to every index server client. With a listener, hits are streamed through
   * socketQuery and numRes holds the count from the last server queried. Without one, hits are
   * gathered in qres. An empty query or having no clients produces an error entry. An empty qres
   * adds a noPlacesResults error and returns 1.
   */
  private static int searchIndexServer(String serverName, String queryString, Vector results, ResultListener rl){	   
    I18N i18n = IndexerMod.getIndexerMod()._i18n;  
		
	int numRes = 0;
	  
	ServerList.getServerList();
	ISRHClient isc = null;
		
	Vector qres = new Vector();
	
	GeneralUtils.log("****Search Index Server****", "CMQuery::searchIndexServer");
	
	try {		
		if (queryString.equals("")) {
	    	qres.add(ResourceSearchResult.createErrorResult(i18n.getString("empQuery"), i18n.getString("empQuery2")));
	    } else {
			Enumeration e = CMIndex.getIndexServerClients();
			
			GeneralUtils.log("There are "+e.hasMoreElements()+" index servers to search.", "CMQuery::searchIndexServer");
						
			if (e.hasMoreElements()) {
				while (e.hasMoreElements()) {			
					isc = (ISRHClient) e.nextElement();					
					try {					
						GeneralUtils.log("going to query on indexserver "+ isc._isHost, "CMQuery::searchIndexServer");
						if (rl != null) {
							numRes = isc.socketQuery(queryString, rl);
						} else {
							Vector v = isc.query(queryString);
							if (v != null) {
	  							qres.addAll(v);
							}
						}					
					} catch (Exception xcp) {
						GeneralUtils.log("Could not connect to index server " + isc._isHost, "CMQuery::searchIndexServer");
						CMIndex.checkIndexServerStatus(isc);
	    			}	    
	    		}
			} else {
				qres.add(ResourceSearchResult.createErrorResult(i18n.getString("connectionRetry"), i18n.getString("connectionRetry2"))); 
			}		
		}
		
	  	if (qres == null || qres.size() == 0) {
	  		GeneralUtils.log("qres is null, returning no places results", "CMQuery::searchIndexServer");
	    	results.add(ResourceSearchResult.createErrorResult(i18n.getString("noPlacesResults"),""));
	    	return 1;
	  	}	  		
  	} catch (Exception e) {
  		GeneralUtils.log("An exception ocurred while querying index servers: "+e.getMessage(), "CMQuery::searchIndexServer");
  		e.printStackTrace();
  	}

	// Only resource, web and CBR results are copied into results; entries of any other type are
	// dropped.
	SearchResult sr = null;
			
	for (int i = 0; i < qres.size(); i++) {
    	sr = (SearchResult) qres.get(i);
    	if (sr instanceof ResourceSearchResult) {
			ResourceSearchResult rsr = (ResourceSearchResult) sr;
			results.add(rsr);
   	 	} else if (sr instanceof WebSearchResult){
			WebSearchResult wsr = (WebSearchResult) sr;
			results.add(wsr);
    	} else if (sr instanceof CBRSearchResult){
			CBRSearchResult csr = (CBRSearchResult) sr;
			results.add(csr);
    	}
	}        	
	return numRes;
  }

    /**
     * Queries one index server for a page of hits starting after lastHitNum, up to maxHits, and
     * returns the size of that page. A failed connection gives 0 and triggers a status check on
     * that server. -1 is returned only if that handling itself throws. A null thisISC is rejected
     * before anything else runs.
     */
    public static int submitToIS(final String queryString, ISRHClient thisISC, ResultListener rl, int lastHitNum,
                                 int maxHits, CMQueryToken queryToken) {

		if (thisISC == null) throw new NullPointerException("thisISC");
		System.out.println("In CMQuery::submitToIS");

		ISRHClient isc = null;
		int numRes = 0;

		try {
			try {
				isc = thisISC;
				System.out.println("going to query on indexserver "+ isc._isHost);
				Vector thisRes = isc.query(queryString, rl, lastHitNum, maxHits, queryToken);
				numRes = thisRes.size();
			}catch (Exception xcp) {
				System.out.println("Could not connect to " + isc._isHost);
				CMIndex.checkIndexServerStatus(isc);
			}
		}
		catch (Exception xcp2) {
				System.out.println("An error ocurred when query index server: " + isc._isHost);
				xcp2.printStackTrace();
				numRes = -1;
		
		}
		
		return numRes;
	}
	  
  public static int searchServer(String s_sid, String queryString, Vector results){
	return searchServer(s_sid, queryString, results, null);
  }

  /**
   * Sends a QueryLocalIndexServerReq to the server sid through the IndexChangeService. A reply of
   * either event type is accepted, its hits are appended to results, and their count is returned.
   * No reply, a failed request or a reply without hits returns 0.
   */
  public static int searchServer(String s_sid, String queryString, Vector results, CMQueryToken token){
		
		ObjectId sid = new ObjectId(s_sid);
		IndexServiceReqEvt reqEvt = new IndexServiceReqEvt(
                    new IndexServiceReqRepEvt(),
                    SearchMod.getModule(),
                    sid, 
                    "SearchService",
                    "QueryLocalIndexServerReq",
                    null,
                    queryString);
		
		IndexServiceReqRepEvt repEvt = null;
		
		try {
			Object returnObj = RequestHandler.sendServerRequest(sid, "IndexChangeService", reqEvt, token);

			if (returnObj instanceof IndexServiceBoundedReqRepEvt) {
				repEvt = (IndexServiceBoundedReqRepEvt)returnObj;
			} else if (returnObj instanceof IndexServiceReqRepEvt) {
				repEvt = (IndexServiceReqRepEvt)returnObj;
			} else {
				repEvt = null;
			}
		} catch (Exception xcp) {
			System.out.println("Search Server: Error in serverRequest " + s_sid + " " + queryString);
			xcp.printStackTrace();
		}

		int numHits = 0;

		if (repEvt != null && repEvt._hits!=null){
			numHits = repEvt._hits.size();
			results.addAll(repEvt._hits);
		}
		
		return numHits;
  }
	
	public static int searchServerXML(String s_sid, String queryString, Vector results, PrivateServerSearchWorker pssw) {
		return searchServerXML(s_sid, queryString, results, pssw, (CMQueryToken)null);
	}
	
	/**
	 * Pages through one site's hits, 200 at a time, using the counts stored in pssw for that site.
	 * It returns 0 without sending a request once the total is known and enough hits have been
	 * retrieved; for example, with 500 total, 20 without permission and 480 retrieved, it stops.
	 * This server's principals go along as "accountlist" so the remote side can filter by
	 * permission.
	 */
	public static int searchServerXML(String s_sid, String queryString, Vector results, PrivateServerSearchWorker pssw, CMQueryToken token) {

		int lastHitNum = 0;
		int maxHits = 200;
		
		lastHitNum = pssw.getLastHitNumber(pssw.getSiteName());
		int noPermNum = pssw.getNoPermNumber(pssw.getSiteName());
		int totalHits = pssw.getTotalHitNumber(pssw.getSiteName());
		int numRetrieved = pssw.getNumHits(pssw.getSiteName());
		
		boolean totalSet = pssw.getTotalSet(pssw.getSiteName());
		
		//check to see if we've already retrieved as many as possible if total has been set
		if (totalSet && (numRetrieved >= (totalHits - noPermNum))) {
			System.out.println("Already retrieved max num from " + pssw.getSiteName());
			return 0;
		}

		ObjectId sid = new ObjectId(s_sid);
		IndexServiceBoundedReqEvt reqEvt = new IndexServiceBoundedReqEvt (
                    new IndexServiceBoundedReqRepEvt(),
                    SearchMod.getModule(),
                    sid, 
                    "SearchService",
                    "QueryLocalIndexServerReq2",
                    null,
                    queryString,
                    lastHitNum,
                    maxHits);
		
		IndexServiceReqRepEvt repEvt = null;
			
		XmlProfileHelper xph = XmlProfileHelper.getXmlProfileHelper(PrivServer.getWorkingDirectory());
		Vector accountsList = xph.getPrincipals(PrivServer.getPrivServer().getServerId());

		reqEvt.put("accountlist", accountsList);

		try {
			Object returnObj = RequestHandler.sendServerRequest(sid, "IndexChangeService", reqEvt, token);

			if (returnObj instanceof IndexServiceBoundedReqRepEvt) {
				repEvt = (IndexServiceBoundedReqRepEvt)returnObj;
			} else if (returnObj instanceof IndexServiceReqRepEvt) {
				repEvt = (IndexServiceReqRepEvt)returnObj;
			} else {
				repEvt = null;
			}			
		} catch (Exception xcp) {
			System.out.println("SearchServerXML:Error in serverRequest " + s_sid + " " + queryString);
			xcp.printStackTrace();
		}

		// -1 means no usable reply or an empty page. Only a bounded reply updates the paging
		// counts in pssw, so a plain reply adds hits without moving the page forward.
		int numHits = -1;
		
		if (repEvt != null && repEvt._hits!=null){
			numHits = repEvt._hits.size();
			if (numHits > 0) {
				results.addAll(repEvt._hits);
				if (repEvt instanceof IndexServiceBoundedReqRepEvt) {
					IndexServiceBoundedReqRepEvt boundEvt = (IndexServiceBoundedReqRepEvt) repEvt;
					pssw.setLastHitNumber(pssw.getSiteName(), boundEvt.getLastHitNum());
					pssw.setNoPermNumber(pssw.getSiteName(), boundEvt.getNoPermHits());
					pssw.setTotalHitNumber(pssw.getSiteName(), boundEvt.getTotalHitNum());					
					pssw.incNumHits(pssw.getSiteName(), numHits);					
				}
			} else {
				numHits = -1;
			}
		}

		return numHits;
		
	}
	
	/**
	 * Same paging as the token variant, but with maxHits of -1, the request name
	 * QueryLocalIndexServerReq3, and the CMDocScore sent along for remote scoring. It passes no
	 * cancel token, so cancelQuery cannot stop this request.
	 */
	public static int searchServerXML(String s_sid, String queryString, Vector results, PrivateServerSearchWorker pssw, CMDocScore cmds) {
		
		int lastHitNum = 0;
		int maxHits = -1;
		
		lastHitNum = pssw.getLastHitNumber(pssw.getSiteName());
		int noPermNum = pssw.getNoPermNumber(pssw.getSiteName());
		int totalHits = pssw.getTotalHitNumber(pssw.getSiteName());
		int numRetrieved = pssw.getNumHits(pssw.getSiteName());
		
		boolean totalSet = pssw.getTotalSet(pssw.getSiteName());
		
		//stop once the maximum for that server has been retrieved
		if (totalSet && (numRetrieved >= (totalHits - noPermNum))) {
			System.out.println("Already retrieved max num from " + pssw.getSiteName());
			return 0;
		}

		ObjectId sid = new ObjectId(s_sid);
		IndexServiceBoundedReqEvt reqEvt = new IndexServiceBoundedReqEvt (
                    new IndexServiceBoundedReqRepEvt(),
                    SearchMod.getModule(),
                    sid, 
                    "SearchService",
                    "QueryLocalIndexServerReq3",
                    null,
                    queryString,
                    lastHitNum,
                    maxHits,
                    cmds);
		
		IndexServiceReqRepEvt repEvt = null;
			
		XmlProfileHelper xph = XmlProfileHelper.getXmlProfileHelper(PrivServer.getWorkingDirectory());
		Vector accountsList = xph.getPrincipals(PrivServer.getPrivServer().getServerId());

		reqEvt.put("accountlist", accountsList);

		try {
			Object returnObj = RequestHandler.sendServerRequest(sid, "IndexChangeService", reqEvt);

			if (returnObj instanceof IndexServiceBoundedReqRepEvt) {
				repEvt = (IndexServiceBoundedReqRepEvt)returnObj;
			} else if (returnObj instanceof IndexServiceReqRepEvt) {
				repEvt = (IndexServiceReqRepEvt)returnObj;
			} else {
				repEvt = null;
			}			
		} catch (Exception xcp) {
			System.out.println("searchServerXML2:Error in serverRequest " + s_sid + " " + queryString);
			xcp.printStackTrace();
		}

		int numHits = -1;
		
		if (repEvt != null && repEvt._hits!=null){
			numHits = repEvt._hits.size();
			if (numHits > 0) {
				results.addAll(repEvt._hits);
				if (repEvt instanceof IndexServiceBoundedReqRepEvt) {
					IndexServiceBoundedReqRepEvt boundEvt = (IndexServiceBoundedReqRepEvt) repEvt;
					pssw.setLastHitNumber(pssw.getSiteName(), boundEvt.getLastHitNum());
					pssw.setNoPermNumber(pssw.getSiteName(), boundEvt.getNoPermHits());
					pssw.setTotalHitNumber(pssw.getSiteName(), boundEvt.getTotalHitNum());					
					pssw.incNumHits(pssw.getSiteName(), numHits);
				}
			} else {
				numHits = -1;
			}
		}

		return numHits;
		
	}
	
	/**
	 * A null token means there is nothing to cancel; otherwise the pending server request tied to
	 * the token is cancelled.
	 */
	public static void cancelQuery(CMQueryToken token) {
		
		if (token != null) {
			RequestHandler.cancelRequest(token);
		}
		
	}

  public static void setNeedInit(boolean b) {
  	_needInit = true;
  }
  
  public static boolean getNeedInit() {
  	return _needInit;
  }
}
