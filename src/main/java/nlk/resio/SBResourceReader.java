/*
 * Reads a stored resource identified by a token, sending every server call either to the
 * in-process PrivServer, when its server id equals _serverId, or to ResourceServiceComm for
 * another server. Raw bytes can be pulled in chunks with readResourceBytes, which
 * readResource(String) copies to a file, or as a stream through the inner ResourceInputStream,
 * which readObject deserializes. readResource() instead fetches whole parts and decodes them into
 * a Resource. These three readers release the token through closeResource when they finish, which
 * sets _resourceAlreadyClosed, and the stream refuses reads once that flag is set.
 */
package nlk.resio;

import edu.cyverix.utils.AppSettings;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.Resource;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.base.SerializingObjectDefroster;
import nlk.exception.DefrostXcp;
import nlk.exception.resio.ResioXcp;
import nlk.util.SerializationErrorFixer;
import nlk.xml.CXLImporter;
import nlk.xml.JSONImporter;

public class SBResourceReader implements ResourceReader, Serializable
{
public SBResourceReader (
	  String	urlString,
	  ObjectId	tokenId,
	  ObjectId	serverId,
	  ObjectId	folderId,
	  ResourceInfo	resourceInfo,
	  String	partName
	)
{
  // Passes -1, meaning the length is unknown until getResourceLength asks the server.
  this(urlString, tokenId, serverId, folderId, resourceInfo, partName, -1L);
}

public SBResourceReader (
	  String	urlString,
	  ObjectId	tokenId,
	  ObjectId	serverId,
	  ObjectId	folderId,
	  ResourceInfo	resourceInfo,
	  String	partName,
	  long		resourceLength
	)
{
  _urlString = urlString;
  _tokenId = tokenId;
  _resourceInfo = resourceInfo;
  _partName = partName;
  _serverId = serverId;
  _folderId = folderId;
  _resourceLength = resourceLength;
}

/**
 * Fetches the next chunk of at most len bytes for _tokenId and copies the whole chunk into b
 * starting at off. It returns the chunk length, or -1 when the server returns null, which
 * readResource(String) treats as the end of data. Any Throwable, including an
 * IndexOutOfBoundsException when the chunk does not fit after off, is wrapped in a ResioXcp.
 */
public int
readResourceBytes (
    byte[]	b,		// A byte array of length len.
    int		off,		// N # bytes read will start at b(off).
    int		len		// # bytes to read.
  )
  throws IOException, ResioXcp
{
try {
  byte[] srcBytes = null;
  PrivServer privServer = PrivServer.getPrivServer();
  // Matching server ids select the local server; every server call below repeats this same test.
  if (privServer.getServerId().equals(_serverId)) {
    srcBytes = privServer.readResourceBytes(_tokenId, len);
  } else {
    srcBytes = ResourceServiceComm.readResourceBytes(_serverId, _tokenId, len);
  }
  if (srcBytes == null) {
    return -1;
  }

// This is inefficient to copy again but it needs to be put into b[].
// Fix this later; if the buffer is large enough then just copy to it instead of
// creating a new one and copying from that.

  System.arraycopy(srcBytes, 0, b, off, srcBytes.length);
  return srcBytes.length;

} catch (Throwable t) {
  throw new ResioXcp(t);
}
}

public void
readResource (String filename)
  throws IOException, ResioXcp
{
  if (filename == null) {
    throw new NullPointerException("filename");
  }
  try {
    FileOutputStream sfos = new FileOutputStream(filename);
    // 1024 * 512 = 524288 bytes, passed as len, so each server chunk is at most that size.
    byte[] b = new byte[1024 * 512];
    int numBytesRead;
    int bufsize = b.length;
    // Only -1 ends the loop; a zero-length chunk writes nothing and asks again.
    while ((numBytesRead = readResourceBytes(b, 0, bufsize)) >= 0) {
      sfos.write(b, 0, numBytesRead);
    }
    sfos.flush();
    sfos.close();

  } catch (Exception xcp) {
    xcp.printStackTrace();
    // Exceptions other than ResioXcp and IOException are only printed, so the method then returns
    // normally.
    if (xcp instanceof ResioXcp) {
      throw (ResioXcp)xcp;
    } else if (xcp instanceof IOException) {
      throw (IOException)xcp;
    }

  } finally {
    // Releases the token whether or not the copy succeeded.
    closeResource();
  }
}

public URL
getURLToResource () throws MalformedURLException
{
  // A malformed string fails here with MalformedURLException, not when it is stored.
  return new URL(_urlString);
}

public void
setResourceInfoRef (ResourceInfo resourceInfo)
{
  _resourceInfo = resourceInfo;
}

public ResourceInfo
getResourceInfo ()
{
  return _resourceInfo;
}

public void setURLString (String urlString)
{
  if (urlString == null) {
    throw new NullPointerException("urlString");
  }
  _urlString = urlString;
}

/**
Returns the resource length in bytes, asking the server for it the
first time it is needed.  Stays negative if the length cannot be found.
*/
public long getResourceLength() throws ResioXcp
{
  // Once a non-negative length is cached, no more server calls are made; a failure is only printed
  // and leaves -1, so the next call retries.
  if (_resourceLength < 0) {
    try {
      PrivServer privServer = PrivServer.getPrivServer();
      if (privServer.getServerId().equals(_serverId)) {
        _resourceLength = privServer.getResourceLength(_tokenId);
      } else {
        _resourceLength = ResourceServiceComm.getResourceLength(_serverId, _tokenId);
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }
  return _resourceLength;
}

public void closeResource ()
{
  closeResource(_tokenId);
}

/**
 * Releases the given token on whichever server owns it; the read paths call it once per part
 * token.
 */
public void closeResource (ObjectId tokenId)
{
final String funcname =
"SBR::closeResource: ";
  if (_resourceAlreadyClosed) {
  }
  // Setting the flag before the release means a failed release still marks the reader closed for
  // ResourceInputStream.
  _resourceAlreadyClosed = true;
  try {
    PrivServer privServer = PrivServer.getPrivServer();
    if (privServer.getServerId().equals(_serverId)) {
      privServer.releaseResourceToken(tokenId);
    } else {
      ResourceServiceComm.releaseResourceToken(_serverId, tokenId);
    }
  } catch (Throwable t) {
    t.printStackTrace();
  }
}

/**
 * Prints every key of the secondary reader table, then returns the token of the reader stored
 * under partname, or null when the table or that entry is missing.
 */
private ObjectId getSecondaryToken(String partname)
{
final String funcname =
"SBR::getSecondaryToken: ";
  ObjectId tokenId = null;
  Hashtable h = getSecondaryResourceReaders();
  if (h == null) {
    System.out.println(funcname + "Didn't find a ResourceReader specifically for " + partname);
    return null;
  }
  System.out.println(funcname + "here are the secondary resource readers.");
  Enumeration e = h.keys();
  while (e.hasMoreElements()) {
    System.out.println(funcname + e.nextElement());
  }
  // Values in the table must be ResourceReaders, or this cast throws.
  ResourceReader rr = (ResourceReader)h.get(partname);
  if (rr == null) {
    System.out.println(funcname + "Didn't find a ResourceReader specifically for " + partname);
    return null;
  }
  return rr.getTokenId();
}

/**
Returns a vector containing ObjectIds and partnames, two at a time
(alternating ObjectId then partname), for example:
	vector[0] == ObjectId1
	vector[1] == "xmltext"
	vector[2] == ObjectId2
	vector[3] == "cmap"
The "xmltext" part is only included when "cmap.representation" is
"xml" or "both" and a secondary reader for it exists; the "cmap" part
is always last.
*/

private Vector getTokensAndPartnames()
{
String funcname =
"SBR::getTokensAndPartnames: ";
  Vector tokens = new Vector();
  AppSettings appSettings = PrivServer.getAppSettings();
  // A missing setting defaults to "serialized", which yields only the cmap pair. With "xml" or
  // "both" and an xmltext reader, the vector becomes [xmlToken, "xmltext", _tokenId, "cmap"], so
  // the XML part is tried first.
  String cmapRepresentation = (String)appSettings.get("cmap.representation");
  if (cmapRepresentation == null) {
    cmapRepresentation = "serialized";
    debugPrintln(funcname + "cmapRepresentation == null; changing it to " + cmapRepresentation);
  } else {
    debugPrintln(funcname + "cmapRepresentation == " + cmapRepresentation);
  }
  if (cmapRepresentation.equalsIgnoreCase("xml") ||
      cmapRepresentation.equalsIgnoreCase("both")) {
    ObjectId tokenId = getSecondaryToken("xmltext");
    if (tokenId != null) {
      tokens.addElement(tokenId);
      tokens.addElement("xmltext");
    }
  }
  tokens.addElement(_tokenId);
  tokens.addElement("cmap");

  // Check the tokens vector before returning.
  if (tokens.size() > 0) {
    debugPrintln(funcname + "The tokens are: ");
    // Steps by two because entries are stored as token, partname pairs.
    for (int i = 0; i < tokens.size(); i += 2) {
      debugPrintln(tokens.elementAt(i) + ":" + tokens.elementAt(i+1));
    }
  } else {
    System.out.println(funcname + "There are no tokens!");
    Thread.dumpStack();
  }
  return tokens;
}

private boolean isJSONFormat(byte[] bytes)
{
  // Only the first byte is checked; an empty array is never treated as JSON.
  if (bytes.length > 0 && bytes[0] == '{')
    return true;
  else
    return false;
}

/**
Reads the parts in turn and returns the resource from the first part
that can be decoded; each part's token is released after it is tried.
*/

public Resource readResource ()
	throws IOException, ResioXcp
{
final String funcname =
"SBR::readResource(): ";

  Resource res = null;
  PrivServer privServer = PrivServer.getPrivServer();
  // Holds the failure of the part tried most recently; it is thrown only after every part has
  // failed.
  ResioXcp lastXcp = null;
  Vector tokens = getTokensAndPartnames();
  int numParts = tokens.size();
  for (int i = 0; i < numParts; i += 2) {
    ObjectId tid = (ObjectId)tokens.elementAt(i);
    String partname = (String)tokens.elementAt(i+1);
    debugPrintln(funcname + "Attempting to read the " + partname + " part.");
    lastXcp = null;
    try {
      byte[] bytes = null;
      long startTime = System.currentTimeMillis();
      // Unlike readResourceBytes, each part is fetched whole, with no length limit.
      if (privServer.getServerId().equals(_serverId)) {
        bytes = privServer.readResourceBytes(tid);
      } else {
        bytes = ResourceServiceComm.readResourceBytes(_serverId, tid);
      }
      debugPrintln(funcname + "Successfully read the " + bytes.length + " bytes of the " + partname + " part.");
      ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
      // The JSON check runs before the part name is considered, so any part starting with '{' goes
      // to JSONImporter.
      if (isJSONFormat(bytes)) {
	// Detected JSON format, attempting to parse
          debugPrintln(funcname + "Detected JSON format, attempting to parse.");
          res = JSONImporter.getDecodedMap(bais);
	  System.out.println(funcname + "Successfully parsed JSON data into cmap.");
      } else if (partname.equalsIgnoreCase("cmap")) {
        SerializingObjectDefroster sdefroster =
          new SerializingObjectDefroster(bais);
        // On a DefrostXcp caused by InvalidClassException, decoding is retried once with the
        // stream wrapped in SerializationErrorFixer. Any other DefrostXcp is rethrown to the outer
        // catch, which moves on to the next part.
        try {
          res = (Resource)sdefroster.loadObject();
        } catch (DefrostXcp xcp) {
          if (xcp.getCause() instanceof InvalidClassException) {
            System.out.println("IMAGEICON SVUID FIX: SBResourceReader 1");
            // A fresh stream is needed because the failed attempt already consumed part of bais.
            bais = new ByteArrayInputStream(bytes);
            sdefroster = new SerializingObjectDefroster(new SerializationErrorFixer(bais));
            res = (Resource)sdefroster.loadObject();
          } else {
            throw xcp;
          }
        }
        debugPrintln(funcname + "Successfully deserialized the " + partname + " part.");
      } else if (partname.equalsIgnoreCase("xmltext")) {
        res = CXLImporter.getDecodedMap(bais);
        debugPrintln(funcname + "Successfully resolved the " + partname + " part into a cmap.");
      }
      // A null result, for example from a part name that matches no branch, becomes an exception
      // so the catch below records it and the next part is tried.
      if (res == null) {
	throw new NullPointerException("The resource appears to be null.");
        // already caught below outer try,
        // which caches lastXcp
      }
      long endTime = System.currentTimeMillis();
      debugPrintln(funcname + "READ: " + partname + ": " + (endTime - startTime) + ": " + bytes.length + ": " + _resourceInfo.getResourceName());
      res.setResourceInfoRef(_resourceInfo);
      // When the xmltext part succeeds, the loop never reaches the cmap entry, so the primary
      // token must be released here.
      if (tid != _tokenId) {
        // The primary part was not read; release its token as well.
        closeResource(_tokenId);
      }
      debugPrintln(funcname + "Returning res " + res + ", having gotten the cmap via its " + partname + " part.");
      // The finally block still releases tid before this return completes.
      return res;
    } catch (Throwable t) {
      System.out.println(funcname + "Failed to read the bytes of the resource " + _resourceInfo.getResourceName() + " with URL " + _urlString + " throwable == " + t);
      t.printStackTrace();
      // Only recorded; the loop goes on to the next pair.
      lastXcp = new ResioXcp(ResioXcp.READ_RESOURCE_FAILED, t);
    } finally {
      // Errors from the release are swallowed so they cannot replace the returned resource or the
      // stored failure.
      try {
	// Even if successful, release the token.
	closeResource(tid);
      } catch (Throwable t) {
      }
    }
  }
  // The cmap pair is always present, so the loop runs at least once and lastXcp is set when every
  // part has failed.
  throw lastXcp;
}

/**
Reads the file containing a single object serialized and returns that object.
Puts the token to rest after reading the object.
*/
public Object readObject () throws IOException, ResioXcp
{
final String funcname =
"SBResourceReader::readObject: ";
  Object object = null;
  try {
    InputStream in = getInputStream();
    // Standard Java deserialization runs over ResourceInputStream, which pulls the bytes chunk by
    // chunk.
    ObjectInputStream ois = new ObjectInputStream(in);
    object = ois.readObject();
    ois.close();
  } catch (Throwable t) {
    if (t instanceof InvalidClassException) {
      System.out.println("IMAGEICON SVUID FIX: SBResourceReader 1 !!! I DO NEED TO ADD THE FIX HERE!!!");
    }
    t.printStackTrace();
    // Any failure becomes READ_RESOURCE_FAILED carrying the resource name; the original throwable
    // is only printed.
    ResioXcp resioXcp = new ResioXcp(ResioXcp.READ_RESOURCE_FAILED, _resourceInfo.getResourceName());
    throw resioXcp;
  } finally {
    // ois.close() already calls ResourceInputStream.close and so releases the token; this covers
    // the paths where that did not happen.
    if (!_resourceAlreadyClosed) {
      closeResource();
    }
  }
  return object;
}

public InputStream getInputStream () throws IOException, ResioXcp
{
final String funcname =
"SBResourceReader::getInputStream: ";
  // Each call creates a new, empty buffer, but every stream shares the reader's token and closed
  // flag.
  return new ResourceInputStream();
}

public void putSecondaryResourceReaders(Hashtable hashtable)
{
  put("secondary.Resource.Readers", hashtable);
}

public Hashtable getSecondaryResourceReaders()
{
  return (Hashtable)get("secondary.Resource.Readers");
}

/**
 * Hashtable throws NullPointerException for a null key or value.
 */
public Object put(Object key, Serializable serializable)
{
  return _hashtable.put(key, serializable);
}

public Object get(Object key)
{
  return _hashtable.get(key);
}

public ObjectId getTokenId() { return _tokenId; }
/**
 * _debug starts as true, so these messages print unless it is changed.
 */
private void debugPrintln(String str)
{ if (_debug) { System.out.println(str); } }

/**
The InputStream returned by getInputStream(), reading the resource
in chunks of up to 8192 bytes.
*/

private class ResourceInputStream extends InputStream
{
  /**
   * _buf holds the current chunk, _count the number of valid bytes in it, and _pos the next byte
   * to return.
   */
  byte[] _buf;
  int _count;
  int _pos;

public synchronized int read() throws IOException
{
  if (_resourceAlreadyClosed) {
    throw new IOException("resource already closed");
  }

  int avail = _count - _pos;
  if (avail <= 0) {

    // refill the buffer
    _pos = 0;
    _count = 0;

    try {
      PrivServer privServer = PrivServer.getPrivServer();
      if (privServer.getServerId().equals(_serverId)) {
        // The local path reuses one 8192-byte buffer and reads into it repeatedly until it is full
        // or read returns 0 or -1.
        if (_buf == null) {
          _buf = new byte[8192];
        }
        InputStream is = privServer.getInputStream(_tokenId);
        int bytesRead;
        while (_count < _buf.length &&
		(bytesRead = is.read(_buf, _count, _buf.length - _count)) > 0) {
          _count += bytesRead;
        }
      } else {
        // The remote path replaces _buf with the returned array, whose length becomes _count; null
        // means end of data.
        if ((_buf = ResourceServiceComm.readResourceBytes(_serverId, _tokenId, 8192)) == null) {
          return -1;
        } else {
          _count = _buf.length;
        }
      }
    } catch (Exception xcp) {
      // Wrapped so that callers of InputStream see only an IOException, with the original as its
      // cause.
      IOException ioXcp = new IOException();
      ioXcp.initCause(xcp);
      throw ioXcp;
    }
  }

  // A refill that produced no bytes ends the stream.
  if ((_count - _pos) <= 0) {

    // don't return 0 as that confuses the deserialization process
    return -1;

  } else {
    // The mask maps bytes to 0–255, so 0xFF returns 255 and is not confused with -1.
    return _buf[_pos++] & 0xff;
  }
}

public int available() throws IOException
{
  if (_resourceAlreadyClosed) {
    throw new IOException("resource already closed");
  }
  // Counts only the bytes already buffered, not what remains on the server.
  return _count - _pos;
}

public void close() throws IOException
{
  // Closing the stream releases the reader's token.
  SBResourceReader.this.closeResource();
}
} /* end of inner class ResourceInputStream */

/**
 * -1 marks the length as not yet known; see getResourceLength.
 */
private long _resourceLength = -1;
private ResourceInfo _resourceInfo;
private String _partName;
private String _urlString;
/**
 * General-purpose map; the secondary reader table is stored in it under
 * "secondary.Resource.Readers".
 */
private Hashtable _hashtable = new Hashtable();
/**
 * Token of the primary "cmap" part; readResource() compares part tokens against it by reference.
 */
public ObjectId _tokenId;
private ObjectId _serverId;
private ObjectId _folderId;
private boolean _resourceAlreadyClosed = false;
private boolean _debug = true;
private static final long serialVersionUID = 2762890250387031379L;
} /* end of public class SBResourceReader */
