/*
 * Keeps a file-backed cache of known servers, grouped by service type and keyed by each
 * ServerEntry's key, with per-entry status, response time, usage rank, location rank and
 * timestamp. Callers add or refresh entries with cacheServerEntry, record outcomes through the
 * update methods, and read an ordered list from getCachedServerEntries, where servers whose status
 * is "up" come first. persistChange rewrites the whole XML file through a temporary file, and
 * loadFromFile parses it back into the same tables and then reconciles the result with the default
 * server list. checkExpiredEntries removes nothing itself; it reports stale or low-ranked entries
 * to the CacheListener. Most public methods lock this instance, while the nested Cache and
 * CacheEntry classes hold the tables and the statistics.
 */
package nlk.serverManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import nlk.cmapSrvLoc.ServerInfo;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axiom.om.OMXMLParserWrapper;

/**
 * The file format is fixed by the tag and attribute constants below, shared by the writer
 * (CacheEntry.toXML) and the readers (parseDocument, parseServerEntry).
 */
public class ServerCache
{
  /**
   * Written into every saved file; on load, a version element with any other number is reported
   * through handleParserError instead of being stored in _version.
   */
  public static final int VERSION = 1;
  /**
   * Renaming any of these tags or attributes changes the on-disk format, so files saved before the
   * change would no longer be read back.
   */
  private static final String SERVER_CACHE_TAG =  "server-cache";
  private static final String VERSION_TAG = "version";
  private static final String SERVER_ENTRY_TAG =  "server-entry";
  private static final String SERVICE_TYPE_ATTR = "serviceType";
  private static final String IP_ATTR = "ip";
  private static final String PORT_ATTR = "port";
  private static final String TIMESTAMP_ATTR = "timestamp";
  private static final String USER_ADDED_ATTR = "userAdded";
  private static final String SINFO_ATTR_TAG =  "sinfo-attr";
  private static final String NAME_ATTR = "name";
  private static final String ENTRY_ATTR_TAG =  "entry-attr";
  private static final String SI_ID = "id";
  private static final String SI_NAME = "name";
  private static final String SI_HOST_NAME = "hostName";
  private static final String SI_SERV_ORG = "servOrg";
  private static final String SI_SERVICES = "services";
  private static final String SI_IS_PREFERRED = "isPreferred";
  private static final String SI_HIDE_IN_MY_PLACES = "hideInMyPlaces";
  private static final String SI_IP_ADDRESS = "ipAddress";
  private static final String SE_LAST_STATUS = "lastStatus";
  private static final String SE_LAST_RESPONSE_TIME = "lastResponseTime";
  private static final String SE_LAST_USAGE_RANK = "lastUsageRank";
  private static final String SE_LAST_LOCATION_RANK = "lastLocationRank";

  /**
   * The file is not read here; loadFromFile must be called for that. When the file is missing, an
   * empty cache file with only the root and version elements is written at once. new File rejects
   * a null filename, so filename must be set.
   */
  public ServerCache(String filename, long lifetime, CacheListener cacheListener)
  {
    _filename = filename;
    _lifetime = lifetime;
    _cacheListener = cacheListener;
    _cache = new Cache();

    checkAndCreateEmptyCache();
  }

  /**
   * Stays 0 until loadFromFile reads a file whose version element matches VERSION.
   */
  public int version()
  {
    return _version;
  }

  /**
   * Update the entry if it has already been cached.
   * Add it into the cache if it doesn't exist yet.
   */
  public synchronized void cacheServerEntry(ServerEntry se)
  {
    // Copies the registration date into the "serverStartup" attribute of the ServerInfo before the
    // entry is stored or replaced.
    fixUpStartupDate(se);
    // getEntries creates and registers an empty table for an unseen service type, so this lookup
    // never returns null.
    Hashtable entries = _cache.getEntries(se.getServiceType());
    CacheEntry ce = (ServerCache.CacheEntry)entries.get(se.getKey());
    if(ce != null)
    {
      // Replacing an existing entry keeps its cached status, response time, ranks and timestamp;
      // only the ServerEntry and its userAdded flag change.
      ce.setServerEntry(se);
    }
    else
    {
      // A new CacheEntry copies its statistics from the ServerEntry and takes the current time as
      // its timestamp.
      entries.put(se.getKey(), new CacheEntry(se));
    }
  }

  public synchronized void checkExpiredEntries(String serviceType)
  {
    // The shallow clone lets the listener change the live table, for example by uncaching an
    // entry, without affecting this loop; the CacheEntry objects themselves are shared.
    Hashtable entries = (Hashtable)(_cache.getEntries(serviceType).clone());
    long currentTime = System.currentTimeMillis();
    for(Enumeration e = entries.elements(); e.hasMoreElements();)
    {
      ServerCache.CacheEntry ce = (ServerCache.CacheEntry)e.nextElement();
      // Both values are milliseconds: with a lifetime of 3600000, an entry stamped two hours ago
      // gives 7200000 > 3600000 and counts as expired.
      boolean timeExpired = (currentTime - ce.getTimestamp()) > _lifetime;
      // Only preferred servers can expire by age; any entry, preferred or not, is also reported
      // once its location rank falls below MIN_LOCATION_RANK.
      if ( ( (ce.getServerEntry().getServerInfoRef().isPreferred()
               && timeExpired)) ||
           /*Also notify listener that a server has lost all of its location ranking.*/
          (ce.getLastLocationRank() < ServerEntry.MIN_LOCATION_RANK) )
      {
    	// The callback runs while this instance is locked; Java monitors are reentrant, so the
    	// listener may call back into this cache's synchronized methods from the same thread.
    	_cacheListener.entryHasExpired(ce.getServerEntry());
      }
    }
  }

  /**
   * Entries with status "up" come first, then all others; each group is ordered by MY_COMPARATOR.
   * Example: A (usage 5, 200 ms), B (usage 5, 100 ms), C (usage 7, 900 ms) all up give C, B, A.
   */
  public Enumeration getCachedServerEntries(String serviceType)
  {     
    Vector cse = new Vector();
    Vector downServers = new Vector();
    // Locks the Cache object rather than this instance, and only for the two copying passes; the
    // sorting runs outside any lock.
    synchronized( _cache ) 
    {
        Hashtable entries = _cache.getEntries(serviceType);
        for(Enumeration e = entries.elements(); e.hasMoreElements();)
        {
            ServerCache.CacheEntry ce = (ServerCache.CacheEntry) e.nextElement();
            // Only the exact string "up" counts as up; "unknown", the value given to entries
            // parsed without a status, goes to the second group.
            if (ce.getLastStatus().equals("up")) 
            {
                cse.add(ce);
            }
            else
            {
                downServers.add(ce);
            }
        }
    }
    // Collections.sort is stable, so entries that compare equal keep the Hashtable's enumeration
    // order.
    Collections.sort(cse, MY_COMPARATOR);
    Collections.sort(downServers, MY_COMPARATOR);

    cse.addAll(downServers);
    Vector v = new Vector( cse.size() );

    synchronized( _cache )
    {
        Enumeration list = cse.elements();
        while(list.hasMoreElements())
        {
            ServerCache.CacheEntry ce = (ServerCache.CacheEntry)(list.nextElement());
            v.add(ce.getServerEntry());
        }
    }
    // The Enumeration walks a fresh Vector, so later changes to the cache do not alter what the
    // caller sees.
    return v.elements();
  }

  public synchronized void unCacheServerEntry(ServerEntry se)
  {
  	String serviceType = se.getServiceType();
    Hashtable entries = _cache.getEntries(serviceType);
  	entries.remove(se.getKey());
  	// Drops the service type's table once it is empty, so saveToFile and later lookups no longer
  	// see it.
  	_cache.checkEntries(serviceType);
  }

  public synchronized void updateLastResponseTime(ServerEntry se, long responseTime)
  {
    Hashtable entries = _cache.getEntries(se.getServiceType());
    ServerCache.CacheEntry ce = (ServerCache.CacheEntry)entries.get(se.getKey());
    if(ce != null)
    {
      ce.setLastResponseTime(responseTime);
    }
  }

  public synchronized void updateLastStatus(ServerEntry se, String status)
  {
      Hashtable entries = _cache.getEntries(se.getServiceType());
      CacheEntry ce = (ServerCache.CacheEntry)entries.get(se.getKey());
      if(ce != null)
      {
          ce.setLastStatus(status);
      }
  }

  public synchronized void updateLastUsageRank(ServerEntry se)
  {
    Hashtable entries = _cache.getEntries(se.getServiceType());
    ServerCache.CacheEntry ce = (ServerCache.CacheEntry)entries.get(se.getKey());
    if(ce != null)
    {
      // Counts one more use; a higher usage rank sorts an entry earlier in getCachedServerEntries.
      ce.setLastUsageRank(ce.getLastUsageRank() + 1);
    }
  }

/*Raises the location rank of a cached entry when the server was located,
 *otherwise lowers it. The entry stays in the cache either way.
 */
  public synchronized void updateLastLocationRank(ServerEntry se, boolean located)
  {
    Hashtable entries = _cache.getEntries(se.getServiceType());
    ServerCache.CacheEntry ce = (ServerCache.CacheEntry)entries.get(se.getKey());
    if(ce != null)
    {
    	// Lowering subtracts the distance to MAX_LOCATION_RANK, but at least 1, so repeated misses
    	// fall faster and faster: if the maximum were 10, a rank of 10 would go to 9, 8, 6, 2, and
    	// then 0, since 2 minus 8 is clamped.
    	int rank = ce.getLastLocationRank();
    	if(located) 
    	{
            rank += ServerEntry.INC_LOCATION_RANK;
	    	/*Make sure the maximum rank is not exceeded.*/
	    	rank = java.lang.Math.min(rank, ServerEntry.MAX_LOCATION_RANK);
    	}
    	else
    	{
    		/*Lower the rank, but never below 0.*/
    		rank = rank  - java.lang.Math.max(1,( ServerEntry.MAX_LOCATION_RANK - rank ));
    		rank = java.lang.Math.max(rank, 0);
    	}
    	ce.setLastLocationRank(rank);
    }
  }

  public synchronized void updateTimeStamp(ServerEntry se)
  {
    Hashtable entries = _cache.getEntries(se.getServiceType());
    ServerCache.CacheEntry ce = (ServerCache.CacheEntry)entries.get(se.getKey());
    if(ce != null)
    {
      // Restarts the lifetime clock that checkExpiredEntries measures against.
      ce.setTimestamp(System.currentTimeMillis());
    }
  }

  /**
   * Rewrites the whole cache, not only the entries that changed.
   */
  public synchronized void persistChange()
  {
    saveToFile(_filename);
  }

  protected synchronized void loadFromFile()
  {
    loadFromFile(true);
  }

  protected synchronized void loadFromFile(boolean recoverFileIfNeeded)
  {
    String funcname = "ServerCache::loadFromFile: ";
    BufferedReader in = null;
    XMLStreamReader reader = null;
    // DTD support and external entity resolution are switched off on the factory before any reader
    // is created from it.
    XMLInputFactory factory = XMLInputFactory.newInstance();
    // the cache file needs neither a DTD nor external entities
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    File f = new File(_filename);

    try
    {
      in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF8"));
      if(f.exists())
      {
        // Axiom builds its element tree from this StAX reader; the reader and the input stream are
        // closed in the finally block below.
        reader = factory.createXMLStreamReader(in);

        //create document builder from the reader
        OMXMLParserWrapper parser = OMXMLBuilderFactory.createStAXOMBuilder(OMAbstractFactory.getOMFactory(), reader);
        //get the document element
        OMElement document =  parser.getDocumentElement();
        // Parsed entries are merged into the tables already in memory; an entry whose key is
        // already present replaces the earlier one.
        parseDocument(document);
        // Runs only after all entries are in place, because it compares every cached entry with
        // the defaults.
        sanitizeDefaultEntries();
      }
    }
    catch(Exception xcp)
    {
      // Any failure, including one while opening the file, goes to handleParserError, which on the
      // first error per instance renames the file aside.
      handleParserError(xcp);
    }
    finally
    {
      if(reader != null) try { reader.close(); }catch(Exception e) {}
      if(in != null) try { in.close(); }catch(Exception e) {}
    }
  }

  /**
   * For each default server with a name, cached entries of the same service type with that name
   * (ignoring case) are either removed, when their key differs from the default's, or have their
   * host name refreshed, when the keys match.
   */
  public synchronized void sanitizeDefaultEntries()
  {
    boolean changed = false;
    // Only the "cmapV3" service type is reconciled against the default list.
    String[] serviceTypes = { "cmapV3" };
    for (int i = 0 ; i < serviceTypes.length ; i++)
    {
      String st = serviceTypes[i];
      Enumeration defs = DefaultList.getDefaultListOfServers(st);
      while(defs.hasMoreElements())
      {
        ServerEntry defSE = (ServerEntry) defs.nextElement();
        String defName = defSE.getServerInfoRef().getServerName();
        if(defName == null)
        {
          continue;
        }

        Hashtable entries = _cache.getEntries(st);
        if(entries == null)
        {
          continue;
        }

        // Keys are collected first and removed after the enumeration has finished, so the table is
        // not changed while it is being walked.
        Vector keysToRemove = new Vector();
        for(Enumeration ke = entries.keys(); ke.hasMoreElements();)
        {
          String key = (String) ke.nextElement();
          ServerCache.CacheEntry ce = (ServerCache.CacheEntry)entries.get(key);
          if(ce != null && ce.getServerEntry() != null)
          {
            ServerInfo cachedSI = ce.getServerEntry().getServerInfoRef();
            String cachedName = cachedSI.getServerName();
            if(defName.equalsIgnoreCase(cachedName))
            {
              // Example: a default "Alpha" with key k1 against cached entries "alpha" under k0 and
              // k1 removes k0 and keeps k1.
              if(!defSE.getKey().equals(key))
              {
                // server name matches, but keys don't match - these (old) entries must be removed
                System.out.println("ServerCache::sanitizeDefaultEntries: Purging obsolete cached default entry for '" + cachedName + "' with key " + key + " (new key: " + defSE.getKey() + ")");
                keysToRemove.add( key );
              }
              else
              {
                // update the cached host name from the default entry
                String defHost = defSE.getServerInfoRef().getHostName();
                // A null or blank default host name never overwrites the cached one, and a
                // case-insensitive match counts as no change.
                if(defHost != null && defHost.trim().isEmpty() == false && !defHost.equalsIgnoreCase(cachedSI.getHostName()))
                {
                  System.out.println("ServerCache::sanitizeDefaultEntries: Updating host name for '" + cachedName + "' from " + cachedSI.getHostName() + " to " + defHost);
                  cachedSI.setHostName(defHost);
                  changed = true;
                }
              }
            }
          }
        } // end inner for loop

        // remove the old, cached entries that have the same name but non-matching keys:
        for(int k = 0; k < keysToRemove.size(); k++)
        {
          entries.remove( (String)keysToRemove.get(k) );
          changed = true;
        }
      }
    }
    // The file is rewritten only when something was removed or updated.
    if(changed)
    {
      persistChange();
    }
  }

  /**
   * Writes the whole cache to filename plus "~", deletes the old file and renames the temporary
   * file into its place. Errors are printed, not thrown, and the in-memory cache is left as it
   * was.
   */
  protected void saveToFile(String filename)
  {
    File file = new File(filename);
    // The temporary file sits beside the target, so the rename stays within one directory.
    File tempFile = new File(file.getAbsoluteFile() + "~");
    Writer out = null;
    boolean keepTempFile = false;
    try
    {
      out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "UTF8"));
      out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      out.write(NEWLINE);
      out.write("<" + SERVER_CACHE_TAG + ">");
      out.write(NEWLINE);

      out.write("\t<" + VERSION_TAG + ">" + VERSION + "</" + VERSION_TAG + ">");
      out.write(NEWLINE);
      // Service types are walked through Cache.keys; an empty table writes nothing.
      for (Enumeration e = _cache.keys(); e.hasMoreElements() ;)
      {
        String serviceType = (String) e.nextElement();
        Hashtable entries = _cache.getEntries(serviceType);
        for(Enumeration ej = entries.elements(); ej.hasMoreElements();)
        {
          ServerCache.CacheEntry ce = (ServerCache.CacheEntry)ej.nextElement();
          out.write(ce.toXML());
          // Flushing after each entry sends finished entries to disk before a later entry can
          // fail.
          out.flush();
        }
      }
      out.write("</" + SERVER_CACHE_TAG + ">");
      out.write(NEWLINE);
      out.close();
      // Between this delete and the rename below no cache file exists at the path; if the rename
      // fails, the new content is left in the temporary file.
      file.delete();
      if(!tempFile.renameTo(file))
      {
        System.out.println("ServerCache::saveToFile: could not save file '" + file + "'");
        // Keeping the temporary file preserves the only copy of the data just written.
        keepTempFile = true;
      }
    }
    catch(Throwable t)
    {
      System.out.println("ServerCache::saveToFile: could not save temporary file '" + tempFile + "'");
      t.printStackTrace();
    }
    finally
    {
      if(out != null) try { out.close(); } catch(IOException ioXcp) { ioXcp.printStackTrace(); }
      // After a successful rename there is no file left at this path. After a write failure, this
      // removes the partial temporary file.
      if(!keepTempFile) tempFile.delete();
    }
  }

  /**
   * A root other than server-cache throws to loadFromFile, which reports it; below that, an error
   * in one child is reported and the loop moves on, so one bad entry does not lose the others.
   */
  private void parseDocument(OMElement doc) throws ServerCacheException
  {
    if(!doc.getQName().getLocalPart().equals(SERVER_CACHE_TAG))
    {
      throw new ServerCacheException("invalid format");
    }
    Iterator it = doc.getChildElements();
    while(it.hasNext())
    {
      try
      {
        OMElement child = (OMElement) it.next();
        if(child.getQName().getLocalPart().equals(VERSION_TAG))
        {
          // The version element's text must be a bare integer; anything else throws and is
          // reported by the catch below.
          int ver = Integer.parseInt(child.getText());
          if(ver != VERSION)
          {
            throw new ServerCacheException("unsupported cache version: " + ver);
          }
          else
          {
            _version = ver;
          }
        }
        // The entry is filed under its own service type and key, creating the type's table when
        // needed.
        if(child.getQName().getLocalPart().equals(SERVER_ENTRY_TAG))
        {
          ServerCache.CacheEntry ce = parseServerEntry(child);
          if(ce != null)
          {
            Hashtable entries = _cache.getEntries(ce.getServerEntry().getServiceType());
            entries.put(ce.getServerEntry().getKey(), ce);
          }
        }
      }
      catch(Exception xcp)
      {
        handleParserError(xcp);
      }

    }
  }

  /**
   * Builds a CacheEntry from one server-entry element. Statistics missing from the element keep
   * the defaults set here: status "unknown", response time Long.MAX_VALUE (which sorts last),
   * usage rank 0, and the default location rank.
   */
  private ServerCache.CacheEntry parseServerEntry(OMElement e)
  {
    String lastStatus = "unknown".intern();
    long lastResponseTime = Long.MAX_VALUE;
    long lastUsageRank = 0;
    /*Start from the default location rank.*/
    int lastLocationRank = ServerEntry.DEF_LOCATION_RANK;

    String serviceType = e.getAttributeValue(new javax.xml.namespace.QName(SERVICE_TYPE_ATTR));
    String ipAddress = e.getAttributeValue(new javax.xml.namespace.QName(IP_ATTR));
    String sPort = e.getAttributeValue(new javax.xml.namespace.QName(PORT_ATTR));
    // A missing or non-numeric port or timestamp throws here; parseDocument catches it and the
    // entry is left out.
    int port = Integer.parseInt(sPort);
    String sts = e.getAttributeValue(new javax.xml.namespace.QName(TIMESTAMP_ATTR));
    long timestamp = Long.parseLong(sts);
    String sUserAdded = e.getAttributeValue(new javax.xml.namespace.QName(USER_ADDED_ATTR));
    // Only "true", in any case, sets the flag; a missing attribute throws and the entry is left
    // out.
    boolean userAdded = (sUserAdded.equalsIgnoreCase("true") ? true : false);
    Hashtable siAttrs = new Hashtable();

    Iterator it = e.getChildElements();
    while(it.hasNext())
    {
      OMElement child = (OMElement)it.next();
      String name = child.getAttributeValue(new javax.xml.namespace.QName(NAME_ATTR));
      String value = child.getText();
      if(child.getQName().getLocalPart().equals(SINFO_ATTR_TAG))
      {
        // If the same name occurs twice, the later value replaces the earlier one.
        siAttrs.put(name, value);
      }
      else if(child.getQName().getLocalPart().equals(ENTRY_ATTR_TAG))
      {
        if(name.equals(SE_LAST_STATUS)) lastStatus = (value != null ? value.intern() : "unknown".intern());
        if(name.equals(SE_LAST_RESPONSE_TIME)) lastResponseTime = (value != null ? Long.parseLong(value) : Long.MAX_VALUE);
        if(name.equals(SE_LAST_USAGE_RANK)) lastUsageRank = (value != null ? Long.parseLong(value) : 0L);
        // A named element whose value is null gives rank 0, while a missing element keeps
        // DEF_LOCATION_RANK.
        if(name.equals(SE_LAST_LOCATION_RANK)) lastLocationRank = (value != null ? Integer.parseInt(value) : 0);
      }
    } // while iterating OMElement

    SourceInfo sourceInfo = new SourceInfo();
    sourceInfo.setFoundViaUserAdded(userAdded);
    // The well-known attributes are removed from siAttrs as they are read, so that the map passed
    // to ServerInfo below holds only the extra attributes.
    String isPreferredStr = (String)siAttrs.remove(SI_IS_PREFERRED);
    boolean isPreferred = false;
    if(isPreferredStr != null && isPreferredStr.equals("true"))
    {
      isPreferred = true;
    }

    String hideInMyPlacesStr = (String)siAttrs.remove(SI_HIDE_IN_MY_PLACES);
    boolean hideInMyPlaces = false;
    if(hideInMyPlacesStr != null && hideInMyPlacesStr.equals("true"))
    {
      hideInMyPlaces = true;
    }

    // extract the well-known attributes that are passed to ServerInfo separately
    String siId = (String)siAttrs.remove(SI_ID);
    String siName = (String)siAttrs.remove(SI_NAME);
    String siServOrg = (String)siAttrs.remove(SI_SERV_ORG);
    String siHostName = (String)siAttrs.remove(SI_HOST_NAME);
    // A missing services attribute gives an empty Vector.
    Vector services = servicesStringToVector((String)siAttrs.remove(SI_SERVICES));
    String siIpAddress = (String)siAttrs.remove(SI_IP_ADDRESS);

    // The address passed here comes from the ip attribute of the server-entry element, not from
    // the ipAddress sinfo-attr handled below.
    ServerInfo serverInfo = new ServerInfo(siName, siServOrg, siHostName, ipAddress, port, siId, services, serviceType, siAttrs);
    serverInfo.setPreferred(isPreferred);
    serverInfo.setHideInMyPlaces(hideInMyPlaces);
    if(siIpAddress != null)
    {
      serverInfo.setValidIpAddr(siIpAddress);
    }

    ServerEntry se = new ServerEntry(serverInfo, sourceInfo, lastStatus, lastResponseTime, lastUsageRank, lastLocationRank);
    ServerCache.CacheEntry ce = new ServerCache.CacheEntry(se);
    // Replaces the current time set by the CacheEntry constructor, so expiry goes on counting from
    // the saved time.
    ce.setTimestamp(timestamp);
    return ce;
  }

  /**
   * Prints the error; on the first call per instance it also moves the cache file aside, and later
   * errors only print.
   */
  private void handleParserError(Throwable t)
  {
    String funcname = "ServerCache::handleParserError ";
    System.out.println( funcname + "error parsing existing file" + (t.getMessage() != null ? ": " + t.getMessage() : ""));
    if(_firstTimeError)
    {

      if(_filename != null)
      {
        File f = new File(_filename);
        // The "~~" suffix differs from the "~" suffix of saveToFile's temporary file, so a later
        // save does not overwrite the moved file.
        File nf = new File(f.getAbsolutePath() + "~~");
        if(f.renameTo(nf))
        {
          System.out.println(funcname + "file was renamed to: " + nf.getAbsolutePath());
        }
      }
      _firstTimeError = false;
    }

  }

  /**
   * Splits on commas and skips empty tokens: "a,,b" gives [a, b], and null or "" gives an empty
   * Vector.
   */
  private Vector servicesStringToVector(String str)
  {
    if(str == null) str = "";

    Vector v = new Vector();
    StringTokenizer stoken = new StringTokenizer(str, ",");
    while(stoken.hasMoreTokens())
    {
      v.add(stoken.nextToken().intern());
    }
    return v;
  }

  /**
   * Joins with commas and no trailing separator, the format servicesStringToVector reads back.
   */
  private static String servicesEnumToString(Enumeration e)
  {
    StringBuffer sbuffer = new StringBuffer();
    while(e.hasMoreElements())
    {
      sbuffer.append((String)e.nextElement());
      if(e.hasMoreElements())
      {
        sbuffer.append(",");
      }
    }
    return sbuffer.toString();
  }

  private void fixUpStartupDate(ServerEntry se)
  {
    long dateOfReg = se.getServerInfoRef().getDateOfReg();
    se.getServerInfoRef().put("serverStartup", String.valueOf(dateOfReg));
  }

  /**
   * Called only from the constructor, so a new cache always has a file to rewrite later.
   */
  private void checkAndCreateEmptyCache()
  {
    File f = new File(_filename);
    if(!f.exists())
    {
      persistChange();
    }
  }

  /**
   * Two-level table holding every cached entry; its methods lock at most the outer Hashtable,
   * while callers hold the ServerCache or Cache lock.
   */
  private class Cache
  {
    private Hashtable _cache = new Hashtable<String, Hashtable<String, ServerCache.CacheEntry>>();// serviceType(String) -> Hashtable(key(String) -> CacheEntry)
    public Cache()
    {

    }

    public Enumeration keys()
    {
      return _cache.keys();
    }

    /**
     * Never returns null: an unknown service type gets a new empty table, which stays registered
     * even if nothing is added to it.
     */
    public Hashtable getEntries(String serviceType)
    {
      synchronized(_cache)
      {
        Hashtable entries = (Hashtable)_cache.get(serviceType);
        if(entries == null)
        {
          entries = new Hashtable();
          _cache.put(serviceType, entries);
        }
        return entries;
      }
    }

    /**
     * Removes the service type only when its table exists and is empty; types holding entries are
     * left alone.
     */
    public void checkEntries(String serviceType)
    {
    	Hashtable entries = (Hashtable)_cache.get(serviceType);
    	if(entries != null)
    	{
    		if(entries.size() == 0)
    		{
    			_cache.remove(serviceType);
    		}
    	}
    }
  } // class Cache

  /**
   * Holds the statistics apart from the ServerEntry, so replacing the ServerEntry through
   * setServerEntry keeps them.
   */
  private class CacheEntry
  {
    private ServerEntry _se;
    private long _timestamp;
    private boolean _userAdded;
    private String _lastStatus;
    private long _lastResponseTime;
    private long _lastUsageRank;
    private int _lastLocationRank;

    public CacheEntry(ServerEntry se)
    {
      _se = se;
      _lastStatus = _se.getLastStatus();
      _lastResponseTime = _se.getLastResponseTime();
      _lastUsageRank = _se.getLastUsageRank();
      _lastLocationRank = _se.getLastLocationRank();
      // The timestamp starts at creation; reset then takes the userAdded flag from the entry's
      // SourceInfo.
      _timestamp = System.currentTimeMillis();
      reset();
    }

    public void setServerEntry(ServerEntry se)
    {
      _se = se;
      reset();
    }

    public ServerEntry getServerEntry()
    {
      return _se;
    }

    public void setLastStatus(String lastStatus)
    {
      _lastStatus = lastStatus;
    }

    public String getLastStatus()
    {
      return _lastStatus;
    }

    public void setLastResponseTime(long responseTime)
    {
      _lastResponseTime = responseTime;
    }

    public long getLastResponseTime()
    {
      return _lastResponseTime;
    }

    public void setLastUsageRank(long rank)
    {
      _lastUsageRank = rank;
    }

    public long getLastUsageRank()
    {
      return _lastUsageRank;
    }
    
    public void setLastLocationRank(int rank)
    {
    	_lastLocationRank = rank;
    }
    
    public int getLastLocationRank()
    {
    	return _lastLocationRank;
    }
    
    public void setTimestamp(long time)
    {
      _timestamp = time;
    }

    public long getTimestamp()
    {
      return _timestamp;
    }

    /**
     * Produces one server-entry element with serviceType, ip, port, userAdded and timestamp
     * attributes, followed by one sinfo-attr child per ServerInfo field and one entry-attr child
     * per statistic, each written as name="..." with the value as text.
     */
    public String toXML()
    {
      StringBuffer sbuf = new StringBuffer();
      sbuf.append("\t<").append(SERVER_ENTRY_TAG).append(" ");
      sbuf.append(SERVICE_TYPE_ATTR).append("=\"").append(_se.getServiceType()).append("\" ");
      sbuf.append(IP_ATTR).append("=\"").append(_se.getServerInfoRef().getRegIPAddress()).append("\" ");
      sbuf.append(PORT_ATTR).append("=\"").append(_se.getServerInfoRef().getPortNumber()).append("\" ");
      sbuf.append(USER_ADDED_ATTR).append("=\"").append(_userAdded).append("\" ");
      sbuf.append(TIMESTAMP_ATTR).append("=\"").append(_timestamp).append("\" ");
      sbuf.append(">");
      sbuf.append(NEWLINE);
      appendServerInfoAttrs(_se.getServerInfoRef(), sbuf);
      appendCacheEntryAttrs(sbuf);
      sbuf.append("\t</").append(SERVER_ENTRY_TAG).append(">");
      sbuf.append(NEWLINE);
      return sbuf.toString();
    }

    private void appendServerInfoAttrs(ServerInfo sinfo, StringBuffer sbuf)
    {
      // Works on a copy, so the removals below leave the ServerInfo's own attributes unchanged.
      Hashtable attrs = new Hashtable();
      attrs.putAll(sinfo.getAttributes());

      if(sinfo.getServerId() != null)
      {
        attrs.remove(SI_ID);
        appendNamedElement(SINFO_ATTR_TAG, SI_ID, sinfo.getServerId(), sbuf);
      }

      if(sinfo.getServerName() != null)
      {
        attrs.remove(SI_NAME);
        appendNamedElement(SINFO_ATTR_TAG, SI_NAME, sinfo.getServerName(), sbuf);
      }

      if(sinfo.getHostName() != null)
      {
        attrs.remove(SI_HOST_NAME);
        appendNamedElement(SINFO_ATTR_TAG, SI_HOST_NAME, sinfo.getHostName(), sbuf);
      }

      if(sinfo.getServerOrg() != null)
      {
        attrs.remove(SI_SERV_ORG);
        appendNamedElement(SINFO_ATTR_TAG, SI_SERV_ORG, sinfo.getServerOrg(), sbuf);
      }

      Enumeration services = sinfo.getServices();
      if(services != null && services.hasMoreElements())
      {
        appendNamedElement(SINFO_ATTR_TAG, SI_SERVICES, servicesEnumToString(services), sbuf);
      }

      // Both flags are always written, so parseServerEntry reads back an explicit "true" or
      // "false".
      appendNamedElement(SINFO_ATTR_TAG, SI_IS_PREFERRED, (sinfo.isPreferred() ? "true" : "false"), sbuf);
      appendNamedElement(SINFO_ATTR_TAG, SI_HIDE_IN_MY_PLACES, (sinfo.getHideInMyPlaces() ? "true" : "false"), sbuf);
      if(sinfo.getValidIpAddr() != null)
      {
    	appendNamedElement(SINFO_ATTR_TAG, SI_IP_ADDRESS, sinfo.getIPAddress(), sbuf);
      }

      // Any attribute not removed above is written under its own name; parseServerEntry hands
      // these back to ServerInfo as extra attributes.
      if(attrs != null)
      {
        for(Enumeration eList = attrs.keys();eList.hasMoreElements();)
        {
          String attrId = (String)eList.nextElement();
          String attrValue = attrs.get(attrId).toString();
          appendNamedElement(SINFO_ATTR_TAG, attrId, attrValue, sbuf);
        }
      }
    }

    /**
     * Writes the four statistics that parseServerEntry reads back as entry-attr elements.
     */
    private void appendCacheEntryAttrs(StringBuffer sbuf)
    {
      appendNamedElement(ENTRY_ATTR_TAG, SE_LAST_STATUS, _lastStatus, sbuf);
      appendNamedElement(ENTRY_ATTR_TAG, SE_LAST_RESPONSE_TIME, String.valueOf(_lastResponseTime), sbuf);
      appendNamedElement(ENTRY_ATTR_TAG, SE_LAST_USAGE_RANK, String.valueOf(_lastUsageRank), sbuf);
      appendNamedElement(ENTRY_ATTR_TAG, SE_LAST_LOCATION_RANK, String.valueOf(_lastLocationRank), sbuf);
    }

    private void appendNamedElement(String tag, String attrId, String attrValue, StringBuffer sbuf)
    {
      sbuf.append("\t\t<").append(tag).append(" ");
      sbuf.append(NAME_ATTR).append("=\"").append(xmlEscapeString(attrId)).append("\">");
      sbuf.append(xmlEscapeString(attrValue));
      sbuf.append("</").append(tag).append(">");
      sbuf.append(NEWLINE);
    }

    /**
     * None of these five characters is special in replaceAll's pattern or replacement syntax, so
     * each is matched and replaced literally.
     */
    private String xmlEscapeString(String s)
    {
      // "&" is escaped first. Otherwise the ampersands of the entities added below would be
      // escaped again, turning "<" into "&amp;lt;".
      s = s.replaceAll("&", "&amp;");
      s = s.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
      s = s.replaceAll("\"", "&quot;").replaceAll("'", "&apos;");
      return s;
    }

    /**
     * Takes userAdded from the current ServerEntry, so it follows each replacement through
     * setServerEntry.
     */
    private void reset()
    {
      _userAdded = _se.getSourceInfoRef().isFoundViaUserAdded();
    }
  } // class CacheEntry


  /**
   * Orders by usage rank, highest first, and breaks ties by response time, fastest first; entries
   * equal in both compare as 0.
   */
  private static class MyComparator implements Serializable, Comparator {
    @Override
    public int compare(Object o1, Object o2) {
      CacheEntry ce1 = (CacheEntry)o1;
      CacheEntry ce2 = (CacheEntry)o2;
      if(ce1.getLastUsageRank() < ce2.getLastUsageRank()) return 1;
      if(ce1.getLastUsageRank() > ce2.getLastUsageRank()) return -1;
      if(ce1.getLastResponseTime() < ce2.getLastResponseTime()) return -1;
      if(ce1.getLastResponseTime() > ce2.getLastResponseTime()) return 1;
      return 0;
    }
  };
  
  private static final Comparator MY_COMPARATOR = new MyComparator();

  /**
   * The platform line separator, used for every line break in the saved file.
   */
  private static final String NEWLINE = System.getProperty("line.separator");
  private String _filename;
  /**
   * In milliseconds, compared against the age of each entry's timestamp.
   */
  private long _lifetime;
  private CacheListener _cacheListener;
  private Cache _cache;
  private int _version = 0;
  /**
   * Cleared by the first call to handleParserError, so the file is moved aside at most once per
   * instance.
   */
  private boolean _firstTimeError = true;
    private static boolean _debug = false;

}
