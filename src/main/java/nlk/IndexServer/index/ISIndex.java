/*
 * Keeps one Lucene index per remote server on disk, each in its own subdirectory of a root index
 * directory, and tracks each one in an ISInfo record in the shared _servers map keyed by server
 * id. Construction loads the known server list, scans the root with init to keep only indexes that
 * have a segments file and were updated within the last 120 minutes, then starts an Updater that
 * receives change and full-update notifications. Full replacements arrive as jar files that
 * addToIndex decodes into a DBTmpDir write directory. Incremental change documents go through
 * updateIndex and processChanges into the read directory. Query and update callers coordinate
 * through a read/write lock around the Updater's current searcher.
 */
package nlk.IndexServer.index;

import edu.cyverix.exception.GenericXcp;
import edu.cyverix.io.RequestSender;
import edu.cyverix.net.HostConnectionInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import nlk.IndexServer.IndexServerStats;
import nlk.IndexServer.updater.Updater;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.indexer.CMapAnalyzer;
import nlk.indexer.CMapSimilarity;
import nlk.indexer.EntryManager;
import nlk.indexer.IndexChangeDocument;
import nlk.indexer.IndexCorruptEvt;
import nlk.indexer.IndexStatistics;
import nlk.indexer.MasterACL;
import nlk.indexer.cbr.MapEntries;
import nlk.serverManager.ServerManager;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MultiSearcher;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * The ISIndex class holds the collection of per-server indexes kept by the
 * index server, one directory per server under the index directory.
 */
public class ISIndex {
	
	/**
	 * Root index directory. The constructor replaces it and ensures it ends with a separator, so
	 * later paths can append names directly.
	 */
	String _indexDirectory = "indicies" + File.separator;
	String _tmpDir = "tmp";
	int _maxDaysIdle = 3;
	
	/**
	 * Server id (the subdirectory name) to ISInfo. Read through getSInfo, which also adds an empty
	 * record for an unknown id, so lookups can grow this map.
	 */
	Map _servers = new HashMap();
	
	/**
	 * Server records from the ServerManager cache, kept in list order so notifyServer can scan
	 * them.
	 */
	Vector _serverInfos;
	/**
	 * The same server records as _serverInfos, keyed by server id for direct lookup in serverName.
	 */
	Hashtable _serverInfoTable = new Hashtable();
	
	MasterIndex _masterIndex;
	
	IndexSearcher[] _searchers = null;

	String testerHost = "10.1.54.2";
	int testerPort = 7000;
	boolean sendNotifications = false;
	boolean ignoreTime = false;
	
	public Updater getUpdater() {
		return _updater;
	}
	
	Updater _updater = null;
	
	/**
	 * Read lock for queries, write lock for swapping the searcher. Any number of query holders may
	 * run together, while the update lock waits for all of them to release.
	 */
	ReentrantReadWriteLock _msLock = new ReentrantReadWriteLock(); 
	
	Vector _corruptIndexPaths = new Vector();
	
	IndexServerStats _iss = new IndexServerStats();
	public IndexServerStats getISS() {return _iss;}
	
	/**
	 * Order matters: the server list and init must finish before the Updater is built with this
	 * instance and started, so the Updater sees the already loaded indexes.
	 */
	public ISIndex(String filename) {
		System.out.println("ISIndex::Constructor " + filename);
		_indexDirectory = filename;
		if(!_indexDirectory.endsWith( File.separator)) {
			_indexDirectory = _indexDirectory + File.separator;
		}
		_tmpDir = _indexDirectory +"tmp";
		
		_serverInfos = new Vector();
		
		try {
			ServerManager slm = ServerManager.getInstance();
			String serviceType = "cmapV3";
			// Only servers offering the "cmapV3" service type are loaded. Any failure is logged
			// and leaves both collections empty or partial instead of stopping construction.
			Enumeration e = slm.getCachedListOfServers(serviceType);
			while (e.hasMoreElements()){
				ServerInfo si = (ServerInfo)e.nextElement();
				_serverInfos.add(si);
				_serverInfoTable.put(si.getServerId(),si);
			}
		} catch (Exception e) {
			System.out.println("Exception getting list of servers " + e);
			e.printStackTrace();
		}
		
		init( filename);
		getStats();
		_updater = new Updater(this);
		_updater.go();
		
	}
	
	public void testerNotification(String notifyMsg) {
		// Does nothing unless sendNotifications is set. Each message opens a new connection,
		// writes the message bytes, half-closes output and closes. An IOException is logged only.
		if(sendNotifications){
		try {
			Socket notifySocket = new Socket(testerHost, testerPort);
			BufferedReader notifyIn = new BufferedReader(new InputStreamReader(notifySocket.getInputStream()));
			OutputStream notifyOut = notifySocket.getOutputStream();
			notifyOut.write(notifyMsg.getBytes());
			notifyOut.flush();
			
			notifySocket.shutdownOutput();
			notifySocket.close();
		} catch (IOException e) {
			System.out.println("\t\t\t\t\tCan't send notifications to IndexServer Tester");
		}
		}
	}
	

        /**
	 * The ISInfo class holds the state kept for one server's index.
	 */
	public class ISInfo {
		public String path;
		public IndexStatistics stats;
		public Date time;
		public Date lastWriteTime;
		public String id;
		public String name;
		public EntryManager entryManager;
		public ServerInfo info;
		public DBTmpDir tmpDir;
		public String nextStatus;
		public String lastShortRep;
	}
	
	/** getQueryLock acquires the read lock on _msLock, which makes sure the multisearcher 
	  * returned by _updater.getCurrentSearcher doesn't change while you have it
	  */
	public void getQueryLock() throws Exception{
		// Callers must pair this with releaseQueryLock on the same thread, since
		// ReentrantReadWriteLock tracks holds per thread.
		_msLock.readLock().lock();
        System.out.println("Got Query Lock");
	}
	
	/** releases the query lock */
	public void releaseQueryLock() {
		_msLock.readLock().unlock();

	}
	/** getUpdateLock acquires the exclusive write lock on _msLock, which keeps out
	 * the holders of the query lock while it is held
	*/
	public void getUpdateLock() {
		// Blocks until every query-lock holder has released. Must be released by the same thread
		// through releaseUpdateLock.
		_msLock.writeLock().lock();
		 System.out.println("Got update lock");
	}
	
	
	/** releases the update lock */
	public void releaseUpdateLock() {
		_msLock.writeLock().unlock();
        System.out.println("Released update lock");
	}
	
	/** getMS returns the current MultiSearcher */
	public MultiSearcher getMS() {
		// Cast to MultiSearcher, so the Updater's current searcher must be of that type or a
		// ClassCastException follows.
		return (MultiSearcher)_updater.getCurrentSearcher();
	}
	
	public String serverName(String sid) {
		// Falls back to the id itself when the server is not in the table, so the result is never
		// null for a non-null sid.
		ServerInfo si =(ServerInfo) _serverInfoTable.get(sid);
		if(si != null) {
			System.out.println("Server Name is " + si.getServerName());
			return si.getServerName();
		} else {
			return sid;
		}
	}
	
	public int numServers() {
		return _servers.size();
	}
	
	public void notifyServer(String sid, Date lastServerUpdate) {
		
		
		// Request parameters: the remote function name and the date of the last update the server
		// is told about.
		Hashtable h = new Hashtable(2);
		h.put("function.name", "sendIndex");
		h.put("isdate", lastServerUpdate);
		boolean sinfoFound = false;
		if(_serverInfos != null){
		    Enumeration e = _serverInfos.elements();
		    while (e.hasMoreElements()) {
			    ServerInfo sinfo = (ServerInfo) e.nextElement();
			    // Ids are matched after replacing ':' with 'a', so a stored id "host:8080" matches
			    // sid "hosta8080". Every matching record gets a request, and a send failure is
			    // logged without stopping the scan.
			    String serverId = sinfo.getServerId().replace(':','a');
			    
			    if ((sinfo != null) && (serverId.equals(sid))) {
				    sinfoFound = true;
				    try {
				    	System.out.println("Sending notification to server " + serverName(sid) + " : " + sid);
				
					    HostConnectionInfo hci = new HostConnectionInfo(sinfo.getIPAddress(),
							    sinfo.getPortNumber(),
							    sinfo.getWebserverPortNumber());
					    RequestSender.sendServiceRequest(hci,"IndexChangeService",h);
				    }catch (GenericXcp genericXcp) {		
					    System.out.println("Some problem with notifying the server "+genericXcp);
				    }
			    }
			
		    }
		    if (! sinfoFound) {
			    System.out.println("Could not find the server info record for " + sid);
		    }
		} else {
			System.out.println("Server info vector is null");
		}
		
	}
	
	/**
	 * containsList returns a Vector of the names of servers that this
	 * class contains and should be considered valid (i.e. contained and
	 * has been updated after now-time limit)
	 * @return Vector
	 */
	public synchronized Vector containsList() {
		// Each valid id is listed once, plus a second copy with ':' replaced by 'a' when it
		// contains a colon. For example, "a:b" yields "a:b" and "aab".
		Vector res = new Vector();
		Vector stored = new Vector(_servers.keySet());
		for (int i =0;i < stored.size();i++) {
			String id = (String) stored.elementAt(i);
			if(contains(id)) {
				res.add(id);
				if(id.indexOf(":") >= 0) {
					res.add(id.replace(':','a'));
				}
			}
		}
		return res;
	}

	
	/**
	 * contains returns true if this servers index is in this class and should be
	 * considered valid (i.e. contained and has been updated after now-time limit)
	 * @param sid
	 * @return boolean
	 */
	public synchronized boolean contains(String sid) {
		boolean result;

		// Presence alone is not enough: the entry must also have a last update within the time
		// limit, and a null time counts as stale.
		if(_servers.get(sid) != null) {
			result = true;
		} else {
			result = false;
		}
		if(result) {
			String name = sid;
			Date now = new Date();
			Date lastUpdate = getLastUpdate(name);
			result=withinTimeLimit(now, lastUpdate);
		}
	    return result;
	}

	public boolean hasMACL(String sid) {
		// Uses getSInfo, so asking about an unknown sid adds an empty record to _servers.
		ISInfo sISInfo = getSInfo(sid);
		 return (sISInfo.tmpDir.getReadACL() != null);
	}

	public void dumpMACL() {
		System.out.println("Dumping list of macls");
		Set macls = _servers.keySet();
		Iterator e = macls.iterator();
		while (e.hasNext())
		{
			String key = (String)e.next();
			if(hasMACL(key)) {
				System.out.println("Key: " + key + " has macl");
			} else {
				System.out.println("Key: " + key + " has NO macl");
			}
		}
	}
	
	public MasterACL getMACL(String sid) {
		// Returns the ACL currently on the read side of the server's DBTmpDir, or null when none
		// has been loaded.
		ISInfo sISInfo = getSInfo(sid);
		return sISInfo.tmpDir.getReadACL();
	}
	/**
	 * numUpToDateServers returns the number of servers contained in this index as of a given date
	 * @param now
	 * @return
	 */
	public int numUpToDateServers(Date now) {
		// Counts only servers that have a fresh update time and a non-null index path. Keys come
		// from the map, so getLastUpdate does not create entries here.
		int res = 0;
		Iterator i = _servers.keySet().iterator();
		while (i.hasNext()) {
			String name = (String)i.next();
			Date lastUpdate = getLastUpdate(name);
			if(withinTimeLimit(now, lastUpdate) && getDir(name) != null) {
				res +=1;
			}
		}
		return res;
	}

	
	private boolean withinTimeLimit(Date now, Date lastUpdate) {
		
		// Test switch that makes every index count as fresh, including ones with a null time.
		if (ignoreTime){
			// Everything will return true no matter how long it has been since it was last update
			return true;
		}
		
		if(now != null && lastUpdate != null)
		{
			// minutes since the last update must be under 120
			long n = (now.getTime() - lastUpdate.getTime()) / 60000;
			return (n < 120);

		}
		else
		{
			System.out.println("Checking " +now+ " and "+lastUpdate);
			
			// A missing date (for example a lastUpdate.txt that could not be read) always counts
			// as outside the limit.
			return false;
		}
	}

	/**
	 * upToDateServerNames returns a vector of server names that are contained as of a given date.
	 * @param now
	 * @return
	 */
	public Vector upToDateServerNames(Date now) {
		// Same test as numUpToDateServers, returning the names instead of the count.
		Vector res = new Vector();
		Iterator i = _servers.keySet().iterator();
		while (i.hasNext()) {
			String name = (String)i.next();
			Date lastUpdate = getLastUpdate(name);
			if((lastUpdate != null) && withinTimeLimit(now,lastUpdate) && getDir(name) != null) {
		    	res.add(name);
		    }
		}
		System.out.println("\n\nThere are " +res.size()+ " servers current\n\n");
		return res;
	}
	public void getStats() {
		Vector currentIndices = new Vector(_servers.keySet());
		int numIndices = currentIndices.size();
		// Sums each server's IndexStatistics into one aggregate for logging. Servers without stats
		// are reported and skipped.
		IndexStatistics global = new IndexStatistics("aggregate");
		for (Enumeration e = currentIndices.elements(); e.hasMoreElements(); ) {
			String sid = (String)e.nextElement();
			ISInfo sISInfo = getSInfo(sid);
			IndexStatistics thisStat = sISInfo.stats;
			if (thisStat != null) {
					global.add(thisStat);
			} else {
				System.out.println("stats for " + sISInfo.id + " are null");
			}

		}
		System.out.println("Report for " + numIndices + " indicies in IndexSever");
		System.out.println(global.report());
	}

	public void mergeIndices() {

		Vector currentIndices = new Vector(_servers.keySet());
		int numIndices = currentIndices.size();
		// Sized for every server, but filled from the front only for servers whose path is set and
		// opens without error.
		FSDirectory[] indexDirs = new FSDirectory[numIndices];
		int numReadersOpened = 0;
		
		for (Enumeration e = currentIndices.elements(); e.hasMoreElements(); ) {
			String serverName = (String)e.nextElement();
			String dir = ((ISInfo)_servers.get(serverName)).path;
			if(dir != null) {
				try {
					indexDirs[numReadersOpened] = FSDirectory.getDirectory(dir, false);
					numReadersOpened++;
				} catch (IOException xcp) {
					xcp.printStackTrace();
				}
			}
		}
		// Merged output goes to a "merge" directory beside the root index directory. The
		// IndexWriter is created with create=true, so any earlier merged index there is replaced.
		String _mergeDir = _indexDirectory + ".." + File.separator + "merge";
		
		try {
			System.out.println("Opening Writer");
			IndexWriter mergeWriter = new IndexWriter(_mergeDir, new CMapAnalyzer(), true);
			System.out.println("adding readers");
			// Copies all listed indexes into the writer, then optimize compacts them into a single
			// optimized index before close.
			mergeWriter.addIndexes(indexDirs);
			System.out.println("optimizing");
			mergeWriter.optimize();
			System.out.println("closing");
			mergeWriter.close();
			System.out.println("Done at " + new Date() + ".");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void dumpConceptsAndLinkingPhrases() { 
		
		try {
			// Three shared output files in the root directory. Each server's EntryManager appends
			// its concepts, links and propositions to the same writers in map iteration order.
			BufferedWriter cw = new BufferedWriter(new FileWriter(_indexDirectory + File.separator + "concepts.out"));
			BufferedWriter lw = new BufferedWriter(new FileWriter(_indexDirectory + File.separator + "links.out"));
			BufferedWriter pw = new BufferedWriter(new FileWriter(_indexDirectory + File.separator + "props.out"));
			
			Iterator i = _servers.keySet().iterator();
			while (i.hasNext()) {
				String sid = (String)i.next();
					ISInfo sISInfo = getSInfo(sid);
					if(sISInfo != null) {
						EntryManager em = sISInfo.entryManager;
						em.dump(cw,lw,pw);
					}
			}
			pw.close();
			cw.close();
			lw.close();
		} catch (IOException ioe) {
			System.out.println("Exception dumping concepts and linking phrases " +ioe);
			ioe.printStackTrace();
		}
	}
	
	public MapEntries getMapEntries(String sid, String pid, String rid) {
		System.out.println("Get map entry for " + sid + ", " + pid + ", " + rid);
		ISInfo sISInfo = getSInfo(sid);
		if(sISInfo != null) {
			EntryManager em = sISInfo.entryManager;
			if(em != null) {
				// Entries are stored under the resource id plus ".dat". Returns null when the
				// server has no EntryManager or no entry for that key.
				return em.get(rid + ".dat");
			}
		}
		return null;
	}
	
	/**
	 * getConceptsEntriesForCMap
	 * retrieve the concept entries for a given cmap
	 *  
	 * @param sid		the serverId
	 * @param pid		the presentationId
	 * @param rid		the resourceId
	 * @return HashSet a hashset of the entries for a given document
	 */
	public HashSet getConceptsEntriesForCMap(String sid, String pid, String rid) {
		// Flattens the per-key vectors of entries into one set, so duplicates across keys
		// collapse. An unknown map yields an empty set rather than null.
		HashSet hs = new HashSet();
		MapEntries me = getMapEntries(sid,pid,rid);
		if(me == null) {
			return hs;
		}
		Iterator i = me.getEntryIterator();
		while(i.hasNext()) {
			Vector res = (Vector)i.next();
			Iterator ri = res.iterator();
			while(ri.hasNext()) {
				hs.add(ri.next());
			}
			
		}
		return hs;
	}
	
	public IndexSearcher getSearcher(String serverId) {
		ISInfo sISInfo = getSInfo(serverId);
		String dir = sISInfo.path;
		
		if(dir == null) {
			System.out.println("Returning none for searcher name ");
			return null;
		} else {
			// A new searcher is opened on every call, set to use CMapSimilarity. An open failure
			// is logged and returns null, just as a missing path does.
			IndexSearcher is = null;
			System.out.println("Found dir for " + sISInfo.name + " at " + dir);
			try {
				is = new IndexSearcher(dir);
				is.setSimilarity(new CMapSimilarity());
			} catch (IOException ioe) {
				System.out.println("IO Exception getting searcher ");
				ioe.printStackTrace();
			}
			return is;
		}
	}
	
	public void init(String filename){
		System.out.println("ISIndex::init " + filename);
		File indexDir = new File(filename);
		// A fresh root only gets the root and tmp directories created. There is nothing to load,
		// so _servers stays empty.
		if(!indexDir.exists()) {
			if(indexDir.mkdir()) {
        	System.out.println("ISIndex::init " + filename + " directory was created");
				File tmpDir = new File(_tmpDir);
				if(tmpDir.mkdir()) {
					System.out.println("ISIndex::init " + _tmpDir + " directory was created");
				} else {
					System.out.println("Directory " + _tmpDir + " could not be created");
				}
			} else {
				System.out.println("Directory " + filename + " could not be created");
			}
		} else {
			System.out.println("Checking for tmp directory " + _tmpDir);
			File tmpDir = new File(_tmpDir);
			if(!tmpDir.exists()) {
				if(tmpDir.mkdir()) {
					System.out.println("ISIndex::init " + _tmpDir + " directory was created");
				}
			} else {
				System.out.println("Tmp dir already exists!");
			}
		
			File[] serverIdList = indexDir.listFiles();
			
			System.out.println("There are " + serverIdList.length + " indices that have been stored.");
			/**
			 * pull out all the servers, one by one with serverId
			 */
						
			for(int i = 0; i < serverIdList.length; i++) {
				System.out.println("\n\n\n*****************************");
				String serverId = serverIdList[i].getName();
				// The tmp directory and names starting with "." are not server indexes.
				if(!serverId.equals("tmp") && !serverId.startsWith(".")) {

					String pathToServerDirectory = serverIdList[i].getPath();
					ISInfo ii = new ISInfo();
					try {
						// A DBTmpDir that cannot be set up ends the whole process with
						// System.exit.
						ii.tmpDir = new DBTmpDir(pathToServerDirectory);
					} catch (IOException e1) {
						System.out.println("Error setting up or finding new current directory");
						e1.printStackTrace();
						System.exit(0);
					}
					
					ii.id = serverId;
					
					File currentDirectory = new File(ii.tmpDir.getReadDir());
					
					// The Lucene segments file is searched for under the current read directory.
					// Its parent becomes the index path.
					File f = findSegmentDir(currentDirectory);
				
					if(f != null) {
						Date d = readTime(currentDirectory.toString());
						Date now = new Date();
						// An index that is too old, or has no readable lastUpdate.txt, has the
						// contents of its read directory deleted. Only entries named by the
						// excludes array are spared, and the server is not registered.
						if (!withinTimeLimit(now, d)) {
							System.out.println(serverId + " is too old, so we're deleting it");
							deleteAll(currentDirectory,new String[] {currentDirectory.toString(),"current"});
						} else {
							System.out.println("Server Time  (" + serverId + ", " + d + ")");						
							ii.time = d;
							ii.lastWriteTime = d;
							String iDir = f.getParent();
							System.out.println("Server Name  (" + serverId + ", " + iDir + ")");						
							ii.path = iDir;
							// The stored id is read and logged only. The record keeps the
							// directory name as its id.
							String id = readId(currentDirectory.toString());
							System.out.println("Server ID (" + id + ", " + currentDirectory + ")");						
							MasterACL macl = readAndCreateMacl(currentDirectory.toString());
							if(macl != null) {
								System.out.println("Found the MACL at startup time for " + serverId);
								ii.tmpDir.setReadACL(macl);
							} else {
								System.out.println("Could not find MACL for " + serverId + " in dir " + currentDirectory.toString());
							}

							// The record must be in the map before finalizeIndex, because
							// updateStatistics looks it up by id to store the stats.
							_servers.put(serverId, ii);
						
							try{	
								if(!finalizeIndex(serverId,iDir)) {
									System.out.println("\n\n\nCould not finalize index for " + serverId);
									// When finalizing fails, the whole server directory is deleted
									// and the record removed, so a bad index is not retried on the
									// next start.
									deleteAll(serverIdList[i]);
									_servers.remove(serverId);
								}
							} catch(Exception e) {
								System.out.println("error initializing index " +serverId);
								e.printStackTrace();
								_servers.remove(serverId);
							}
						}
					} else {
						System.out.println("Could not find segment dir for " + serverId);
						if(!serverId.equals("tmp")) {
							// No segments file means no usable index: the server's directory is
							// removed.
							deleteAll(serverIdList[i]);
						}
					}
				}
			}
		}
	}
	
	private void deleteAll(File f) {
		deleteAll(f,null);
	}
	
	/**
	 * Recursively deletes "f" and everything under it, except the files and
	 * directories whose name matches one of the strings in excludes.
	 * @param f
	 * @param excludes
	 */
	private void deleteAll(File f, String[] excludes) {
		// Children are deleted first so a directory is empty when its own delete runs.
		if(f.isDirectory()) {
			File[] kids = f.listFiles();
			for(int i =0;i< kids.length; i++) {
				deleteAll(kids[i],excludes);
			}
		}
		boolean deleteFile = true;
		if (excludes != null) {
			for (int i=0;i<excludes.length;i++) {
				String exclude = excludes[i];
				// Excludes are compared with the plain file name from getName(). An excluded
				// directory keeps its entry but its children are still deleted. A parent of an
				// excluded entry stays because File.delete fails on a non-empty directory.
				if(exclude.equals(f.getName())) {
					deleteFile = false;
				}
			}
		}
		if(deleteFile) {
			f.delete();
		}
	}
	
	public String getTmpDir() {
		// Returned with a trailing separator so callers can append file names.
		return _tmpDir + File.separator;
	}
	
	public String getIndexDir() {
		return _indexDirectory;
	}

	
	
	public static void main (String args[]) {
		// args[0] is the root index directory. Construction loads the indexes and starts the
		// Updater before all server indexes are merged.
		ISIndex isi = new ISIndex(args[0]);
		isi.mergeIndices();
	}
	
	/**
	 * addToIndex decodes the full index held in the EncodedIndex object into the
	 * server's write directory and finalizes it
	 * 
	 * @return
	 */
	public boolean addToIndex(String serverId, EncodedIndex ei) {

		String jarFile = ei.getJarName();
		String newDir = _indexDirectory;
		boolean finalized = false;
		boolean completed = true;
		
		String sep = new String(File.separator);
		
		if(!newDir.endsWith(File.separator)) {
			newDir = newDir.concat(sep);
		}

		
		// getSInfo creates a record for an unknown server, so a first full index for a new server
		// works.
		DBTmpDir tdir = getSInfo(serverId).tmpDir;
		try {
			// Claims the DBTmpDir directories. The finally block releases them on every path,
			// including decode and finalize failures.
			tdir.useDirs();
			String writingTmpDir = tdir.getWriteDir();
			newDir = writingTmpDir;
			// Empties the write directory before decoding so no files from an earlier index mix
			// with the new one.
			deleteAll(new File(newDir), new String[] {newDir});

		
			DecodedIndex di = new DecodedIndex(jarFile, newDir);
		
			// Unzips a jarfile and writes all the files and directories contained within the jarfile to disk
			if(di.decode()) {
				System.out.println("\nGoing to finalize index...");

				// The decoded jar is expected to hold its Lucene index under "cmindex.luc".
				// Finalizing also stores fresh statistics on the server's record.
				finalized = finalizeIndex(serverId,newDir + sep + "cmindex.luc" + sep);

				if(!finalized) {
					completed = false;
					System.out.println("\n\n\nCould not finalize index for " + serverId);

					System.out.println("Deleting temporary file...");
					deleteAll(new File(newDir), new String[] {newDir});
				}
				System.out.println("Finalization Complete.");
			} else {
				System.out.println("\n\n\nCould not decode index for " + serverId);
				System.out.println("Deleting temporary file...");
				deleteAll(new File(newDir), new String[] {newDir});	
				completed = false;
			}
		} catch (InterruptedException e) {
			System.out.println("Could not get directory to write.  Index not updated");
			e.printStackTrace();
			completed = false;
		} finally {
			tdir.releaseDirs();
		}
		System.out.println("Deleting jar file at " + jarFile);
		// The jar is deleted whatever the outcome, so a failed update must be sent again.
		File jf = new File(jarFile);
		jf.delete();
		if(finalized && !serverId.equals("")) {
			ISInfo ii = (ISInfo)_servers.get(serverId);
			
			// The ACL found in the new write directory is staged as the write-side ACL, alongside
			// the new index.
			MasterACL macl = readAndCreateMacl(newDir);
			if(macl != null) {
				ii.tmpDir.setWriteACL(macl);
				System.out.println("MACL update worked!");
			}
			
			// Change documents cached while this full update was pending are dropped before the
			// Updater is told the full index is ready.
			if (_updater.hasPendingFullUpdate(serverId)) {
				_updater.clearCacheChanges(serverId);
			}			
			_updater.notifyFullUpdate(serverId);
		}
		
		return completed;
	}
	
	private boolean finalizeIndex(String serverId, String directoryName) {
		// Two-argument form used at startup and after a full update.
		return finalizeIndex(serverId, directoryName, true);
	}
	
	/**
	 * finalizeIndex removes stale lock files from the index directory, unlocks the
	 * index and gathers its statistics
	 *
	 * @param directoryName the lucene index directory
	 */
	private boolean finalizeIndex(String serverId, String directoryName, boolean computeStats) {
		// Starts true, so a null directoryName skips all work and reports success.
		boolean success = true;
		Directory iDir=null;

		String indexDir = directoryName;
		
		System.out.println("Directory is " + directoryName);
		if(indexDir!= null) {
			File[] indexFileList = new File(indexDir).listFiles();

			// listFiles returns null for a missing path or one that is not a directory, which is
			// treated as a corrupt index.
			if (indexFileList == null) { // assume this is corrupted!
				return false;	
			}
			
			for(int i = 0; i < indexFileList.length;i++) {
				// Every file whose name ends in "lock" is removed before Lucene's own lock check.
				// A SecurityException is logged and the loop continues.
				if(indexFileList[i].getName().endsWith("lock")) {
					try {
						System.out.println("Deleting an extraneous lock file "+ indexFileList[i].getName());
						indexFileList[i].delete();
					} catch (SecurityException se) {
						System.out.println("Had a security exception removing lucene index lock " +se);
					}
				}
			}

			try {
				iDir = FSDirectory.getDirectory(indexDir, false);
				
				// Clears any Lucene lock still reported on the directory so later readers and
				// writers can open it.
				if(IndexReader.isLocked(iDir)) {
					System.out.println("Index directory "+ directoryName + " was locked, so removing it.");
					IndexReader.unlock(iDir);
				} else {
					System.out.println("Index directory "+ directoryName + " is not locked.");
				}
				// Statistics gathering doubles as a validity check: IndexCorruptEvt or any other
				// exception marks the index as failed.
				IndexStatistics is = updateStatistics(serverId,indexDir);
				System.out.println("Statistics report is " + is.report());
			} catch (IndexCorruptEvt indexCorruptEvt) {
				indexCorruptEvt.printStackTrace();
				success = false;
			} catch (IOException ioe) {
				System.out.println("Error accessing " + directoryName + " " + ioe);
				ioe.printStackTrace();
				success = false;
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
			}
		}
	
		System.out.println("Finalization complete!");
		return success;
	}

	private IndexStatistics updateStatistics(String serverId, String indexDir) throws IndexCorruptEvt {
		IndexStatistics is = new IndexStatistics(indexDir);
		// Passes false to gatherStatistics. A thrown IndexCorruptEvt propagates to finalizeIndex
		// before the record is changed.
		is.gatherStatistics(false);

		ISInfo ii = getSInfo(serverId);
		System.out.println("Storing stats = " + ((is != null)?is.report():"none"));
		ii.stats = is;
		String thisShortRep = is.shortReport();
		// Status is "Good" only when the short report matches lastShortRep. Otherwise it shows
		// both, as "SV:<previous>\nIS:<current>". lastShortRep is not written here, so while it is
		// null the status always shows both reports.
		if(ii.lastShortRep != null && ii.lastShortRep.equals(thisShortRep)){
			ii.nextStatus = "Good";
		} else {
			ii.nextStatus = "SV:"+ii.lastShortRep + "\nIS:"+thisShortRep;
		}
		System.out.println("Next status is " +ii.nextStatus);
		putSInfo(serverId, ii);
		return is;
	}
	
	public ISInfo getSInfo(String serverId) {
		ISInfo ii =(ISInfo) _servers.get(serverId);
		if(ii == null) {
			// Creates and registers an empty record on a miss, so this never returns null. If the
			// DBTmpDir cannot be created, the record keeps a null tmpDir.
			ii = new ISInfo();
			_servers.put(serverId,ii);
			try {
				ii.tmpDir = new DBTmpDir(_indexDirectory + File.separator + serverId);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ii;
	}
	public void putSInfo(String serverId, ISInfo ii) {
		// A null record is ignored, so an existing entry cannot be cleared this way.
		if(ii!=null) {
			_servers.put(serverId,ii);
		}
	}
		
	public void writeTime(String dir, Date d) {
		String newDir = dir;
		String sep = File.separator;
		
		if(!newDir.endsWith(File.separator)) {
			newDir = newDir.concat(sep);
		}
		
		String filename = newDir + "lastUpdate.txt";
		try {
			// Despite the .txt name, the Date is written with Java object serialization, and
			// readTime reads it back the same way.
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(filename));
			oos.writeObject(d);
			oos.close();
		} catch (IOException ioe) {
			System.out.println("Could not write lastUpdate to " + filename);
			System.out.println(ioe);
		}
	}
	

	public Date readTime(String dir) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.HOUR,-2);
		// Stays null when the file is missing or unreadable, which makes withinTimeLimit treat the
		// index as stale.
		Date d=null;
		try {
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(dir + File.separator + "lastUpdate.txt"));
			d = (Date)ois.readObject();
			ois.close();	
			
		} catch(IOException ioe) {
			System.out.println("Could not read lastUpdate from " + dir + File.separator + "lastUpdate.txt");
			System.out.println(ioe);
		} catch (ClassNotFoundException cnfe) {
			System.out.println("Could not read lastUpdate from " + dir + File.separator + "lastUpdate.txt");
			System.out.println("Date class not found.");
			System.out.println(cnfe);
		}
		return d;
	}
	
	
	public void writeId(String dir, String id) {
		String newDir = dir;
		String sep = File.separator;
		
		if(!newDir.endsWith(File.separator)) {
			newDir = newDir.concat(sep);
		}
		
		String filename = newDir + "id.txt";
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(filename));
			bw.write(id);
			bw.close();
		} catch (IOException ioe) {
			System.out.println("Could not write serverid to " + filename);
			System.out.println(ioe);
		}
	}
	
	public String readId(String dir) {
		// Returns "none" when id.txt cannot be read. Any ':' in the result becomes 'a', matching
		// the form notifyServer compares against.
		String id="none";
		try {
			FileReader fr = new FileReader(dir + File.separator + "id.txt");
			if (fr!=null) {
				BufferedReader br = new BufferedReader(fr);
				if(br!= null) {
					id = br.readLine();
					br.close();
				}
			}
		} catch (IOException ioe) {
			System.out.println("Could not read id from " + dir + File.separator + "id.txt");
			System.out.println(ioe);
		} 
		return id.replace(':','a');
	}
	
	public Iterator getServers() {
	    return _servers.keySet().iterator();
	}
    
	public String getDir(String server){
		// Expects a registered server, since the map value is dereferenced directly.
		return ((ISInfo)_servers.get(server)).path;
	}
	
	public Date getLastUpdate(String server) {
	    // Goes through getSInfo, so an unknown server gets an empty record and a null time.
	    ISInfo ii = getSInfo(server);
	    return ii.time;
	}
	
	
	
	public File findSegmentDir(File initialDir) {
		// Depth-first search that returns the first file named "segments", "segments.gen" or
		// "segments_*". Which one is first depends on the order listFiles returns.
		if (initialDir.isFile()) {
			String fname = initialDir.getName();
			if(fname.equals("segments") || fname.equals("segments.gen") ||fname.startsWith("segments_")){
				return initialDir;
			} else {
				return null;
			}
		}
		File[] flist = initialDir.listFiles();
		for (int i =0; i < flist.length;i++) {
			File res = findSegmentDir(flist[i]);
			if(res!=null) return res;
		}
		return null;
	}
	
	public String findMacl(String initialDir) {
		File f = new File(initialDir);
		File[] flist = f.listFiles();
		String res=null;
		for (int i =0; i < flist.length;i++) {
			// Depth-first search for a file named "macl.obj", returning its full path or null.
			if (flist[i].getName().equals("macl.obj")){
				return flist[i].getPath();
			} else if(flist[i].isDirectory()) {
				res = findMacl(flist[i].getPath());
			}
			if(res!=null) return res;
		}
		return null;
	}
	
	public MasterACL readMacl(String dir) {
		MasterACL res = null;
		try {
			// The argument is the full path of the serialized ACL file. Any read or class failure
			// returns null.
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(dir));
			res = (MasterACL)ois.readObject();
		} catch (IOException ioe) {
			System.out.println("Exception reading MACL :" + ioe);
			ioe.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public MasterACL readAndCreateMacl(String initialDir) {
		String newMacl = findMacl(initialDir);
		if(newMacl != null) {
			File f3 = new File(newMacl);
			// Rechecks that the found file exists before reading it.
			if(f3.exists()) {
				return readMacl(newMacl);
			}
		}
		return null;
		
	}
	public File findCBRDir(File initialDir) {
		// Returns the first directory named "cbr" found depth-first, or null when there is none.
		if(initialDir.isDirectory()) {
			if (initialDir.getName().equals("cbr")) {
				return initialDir;
			} else {
				File[] flist = initialDir.listFiles();
				for (int i =0; i < flist.length;i++) {
					File res = findCBRDir(flist[i]);
					if(res!=null) return res;
				}
				return null;
			}
		} else {
			return null;
		}
	}
	/**
	 * updateIndex reads the change documents stored in the given file and applies
	 * them to the live index, or caches them while a full update is pending
	 * 
	 * @return
	 */
	public boolean updateIndex(String serverName, String serverId, String jarName) {
		try {
			FileInputStream fis = new FileInputStream(jarName);
			ObjectInputStream ois = new ObjectInputStream(fis);

				Vector changes = new Vector();
				// Reads serialized change documents while the file still has unread bytes.
				while (fis.available() > 0) {
					IndexChangeDocument ictd = (IndexChangeDocument)ois.readObject();
					changes.add(ictd);
				}
			
				ois.close();
				// While a full update is pending, changes are held by the Updater instead of being
				// applied to an index about to be replaced.
				if(_updater.hasPendingFullUpdate(serverId)) {
					_updater.cacheChangesUntilUpdate(serverId,changes);
				} else {
					processChanges(serverId,changes,true);
				}
				ISInfo isi = (ISInfo)_servers.get(serverId);
				String dir = isi.tmpDir.getReadDir() + File.separator + "cmindex.luc";
				// Re-finalizes the read index after the changes, refreshing locks and statistics.
				// The change file is deleted only on success, so a failure leaves it in place.
				finalizeIndex(serverId,dir,false);
				File f = new File(jarName);
				f.delete();

				return true;
		} catch (FileNotFoundException e) {
			System.out.println("couldn't open add file for reading " +e);
		} catch (IOException e) {
			System.out.println("io error reading add file " + e);
		} catch (ClassNotFoundException e) {
			System.out.println("could not find the document class stored on disk " +e);
		} 
		return false;
	}
	
	public boolean processChanges(String serverId, Vector changes, boolean notify) {
		boolean addedSome = false;
		ISInfo isi = (ISInfo)_servers.get(serverId);
		String dir = isi.tmpDir.getReadDir() + File.separator + "cmindex.luc";
		// Changes go into the live read directory's "cmindex.luc" index.
		ChangeIndex ci = new ChangeIndex(dir, new CMapAnalyzer(), new CMapSimilarity());
		try {
			for (int i=0;i<changes.size();i++) {
				IndexChangeDocument ictd = (IndexChangeDocument)changes.elementAt(i);
				// An ACL change is written to macl.obj in the index path and read back before
				// becoming the read-side ACL. It does not count as an index change.
				if(ictd.getOperation().equals("macl")) {
					ISInfo ii = getSInfo(serverId);
					String maclPath = ii.path + File.separator + "macl.obj";
					writeMACL(ictd.getMACL(),maclPath);
					MasterACL macl = readMacl(maclPath);
					ii.tmpDir.setReadACL(macl);
				} else {
					ci.handleIndexChangeDocument(ictd);
					addedSome=true;
				}
			}		
		} finally {
			// The change index is closed, and the Updater notified, only if at least one document
			// change was handed over. This also runs when a change throws, and the exception then
			// propagates.
			if(addedSome) {
				ci.closeIndex();
				if (notify) {
					_updater.notifyIndexChanged(serverId);			
				}
			}
		}
		return addedSome;
	}
	
	
	private boolean writeMACL(MasterACL macl, String maclPath) {
		
		try {
			// append=false, so any earlier ACL file is overwritten. Returns false on any write
			// failure.
			FileOutputStream fos = new FileOutputStream(maclPath,false);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(macl);
			oos.close();
			fos.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		return false;
		
	}


	
}
