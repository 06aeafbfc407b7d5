package edu.cyverix.gnutella;

import java.net.InetAddress;
import java.util.Vector;

/**
 * This is a packaged structure holding hit information.
 */

public class QueryHit {

  private int _fileCount;
  private int _port;
  private String _ip;
  private int _speed;
  private String _id;
  private int _fileIndex;
  private int _fileSize;
  private String _fileName;

  public int getFileCount() {
    return(_fileCount);
  }

  public int getPort(){
    return(_port);
  }

  public String getIP(){
    return(_ip);
  }

  public int getSpeed(){
    return(_speed);
  }

  public String getServentId(){
    return(this._id);
  }
  public int getFileIndex(){
    return(this._fileIndex);
  }
  public int getFileSize(){
    return(this._fileSize);
  }
  public String getFileName(){
    return(this._fileName);
  }

  /* Constructor */
  QueryHit(int fileCount, int port, String ip, int speed, String serventId, Vector results, int index){
    // Each element of results is a byte array: a 4-byte index, a 4-byte size, then the name. A
    // 12-byte element gives a 4-byte name. Elements under 8 bytes throw.
    _fileCount = fileCount;
    _port = port;
    _ip = ip;
    _speed = speed;
    _id = serventId;
    Vector resultSet = results;

    byte[] rs = (byte[])resultSet.get(index); // get the index data
    byte[] temp = new byte[4];

    System.arraycopy(rs, 0, temp, 0, 4); // byte segment of file index
    _fileIndex = Util.byteArrayToInt(temp); // convert to interger
    System.arraycopy(rs, 4, temp,0,4); // byte segment of file size
    _fileSize = Util.byteArrayToInt(temp); // convert to interger
    byte[] name = new byte[rs.length-8]; // after index and size is the name
    System.arraycopy(rs, 8, name, 0, rs.length-8); // stored as String
    // The name is decoded with the platform default charset.
    _fileName = new String(name);
  }

  /* Constructor */
  QueryHit(QueryResult result, int numOfHits){
    // Builds a local hit that always advertises port 6380 and speed 1.
    _fileCount = numOfHits;
    _port = 6380;
    try{
      _ip = InetAddress.getLocalHost().getHostAddress();
    } catch(Exception e) {}
    _speed = 1;
    _id = new String(Util.getClientIdentifier());
    _fileIndex = result.getIndex(); // the index of the file, first 4 bytes
    _fileName = result.getName(); // the file name
    _fileSize = result.getSize(); // the file size, second 4 bytes
  }
}
