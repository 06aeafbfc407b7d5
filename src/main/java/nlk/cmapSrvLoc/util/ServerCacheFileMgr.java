/*
 * Stores ServerInfo entries in a PropsTable file, each as a record of three plain sections holding
 * the service type, the IP address and the port as text. Servers added through addServer become
 * records that PropsTable de-duplicates. getServers and removeServer find records by exact,
 * case-sensitive section values. loadList replaces the whole table from a file and remembers the
 * file's name so that saveList() can write back to it.
 */
package nlk.cmapSrvLoc.util;

import java.util.Enumeration;
import java.util.Vector;

import nlk.cmapSrvLoc.ServerInfo;

public class ServerCacheFileMgr 
{
  private static final String SERV_TYPE = "ServiceType";
  private static final String IP_ADDRESS = "IPAddress";
  private static final String SERV_PORT = "Port";
  
  private String _filename = null;
  
  private PropsTable _table = new PropsTable();
  /**
   * The table created by the field initializer is replaced by the one loadList builds from
   * filename.
   */
  public ServerCacheFileMgr(String filename)
  {
    super();
    loadList(filename);
  }
  
  public ServerCacheFileMgr()
  {
    super();
    this._table = new PropsTable();
  }
  
  public Enumeration getServers(String serviceType)
  {
    // The service type is matched exactly and case-sensitively.
    Enumeration en = this._table.getRecords(SERV_TYPE, serviceType);
    Vector vAux = new Vector();
    while (en.hasMoreElements())
    {
      PropsTableRecord ptr = (PropsTableRecord) en.nextElement();
      ServerInfo sInfo = toServerInfo(ptr);
      vAux.add(sInfo);
    }
    en = vAux.elements();
    return en;
  }
  
  public void addServer(ServerInfo sInfo)
  {
    PropsTableRecord ptr = toPropsTableRecord(sInfo);
    // A server with the same type, address and port as one already held is not added again.
    _table.addRecord(ptr);
  }

  public void addServers(Vector vector)
  {
    for (int i=0; i<vector.size(); i++)
    {
      ServerInfo sInfo = (ServerInfo) vector.get(i);
      addServer(sInfo);
    }
  }
  
  public void removeServer(String serviceType, 
                           String ipAddress,
                           String port)
  {
    Vector vAux = new Vector();
    Enumeration en = _table.getRecords(SERV_TYPE, serviceType);
    while (en.hasMoreElements())
    {
      PropsTableRecord ptr = (PropsTableRecord) en.nextElement();
      // Values are compared as text, so port "80" does not match a record holding "080".
      if ((ptr.sectionMatches(IP_ADDRESS, ipAddress)) 
          && (ptr.sectionMatches(SERV_PORT, port)) )
      {
        vAux.add(ptr);
      }
    }
    en = vAux.elements();
    while (en.hasMoreElements())
    {
      PropsTableRecord ptr = (PropsTableRecord) en.nextElement();
      _table.removeRecord(ptr);
    }
  }
  
  public void removeServers(String serviceType)
  {
    Vector vAux = new Vector();
    Enumeration en = _table.getRecords(SERV_TYPE, serviceType);
    while (en.hasMoreElements())
    {
      vAux.add(en.nextElement());
    }
    
    en = vAux.elements();
    while (en.hasMoreElements())
    {
      PropsTableRecord ptr = (PropsTableRecord) en.nextElement();
      _table.removeRecord(ptr);
    }
  }
  
  public void saveList()
  {
    if (_filename==null)
    {
      // Only loadList, or the constructor that takes a filename, sets _filename; after the
      // no-argument constructor this throws.
      throw new IllegalArgumentException
                         ("The filename has not been defined");
    }
    saveList(_filename);
  }
  
  public void saveList(String filename)
  {
    System.out.println(
      "ServerCacheFileMgr :: saveList >> saving list in [" 
           + filename + "].");
    
    if (this._table!=null)
    {
      this._table.saveFile(filename);
    }
  }
  
  public void loadList(String filename)
  {
    _filename = filename;
    // A missing file yields an empty table while _filename is still set, so a later saveList()
    // creates the file.
    PropsTable pt = new PropsTable(filename);
    _table = pt;
  }
  
  public ServerInfo toServerInfo(PropsTableRecord ptr)
  {
    ServerInfo sInfoAux = null;
    // Each record needs all three sections and a numeric port. A missing section makes toString
    // throw NullPointerException, and a non-numeric port makes parseInt throw
    // NumberFormatException.
    String ipAdd = ptr.getSectionContent(IP_ADDRESS).toString();
    String serviceType = ptr.getSectionContent(SERV_TYPE).toString();
    String sport = ptr.getSectionContent(SERV_PORT).toString();
    
    int port = Integer.parseInt(sport);
    sInfoAux = new ServerInfo(ipAdd, port, serviceType);
    return sInfoAux;
  }
  
  public PropsTableRecord toPropsTableRecord(ServerInfo sInfo)
  {
    PropsTableRecord ptr = new PropsTableRecord();
    ptr.addSection(SERV_TYPE, sInfo.getServiceType());
    ptr.addSection(IP_ADDRESS, sInfo.getIPAddress());
    String port = Integer.toString(sInfo.getPortNumber());
    ptr.addSection(SERV_PORT, port);
    return ptr;
  }
}
