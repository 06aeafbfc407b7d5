/*
 * Describes a reply that is streamed as raw bytes: an input stream, an optional file name, a
 * starting byte offset and a flag that marks the file as temporary. getInputStream skips the
 * offset once before handing out the stream, and close closes the stream and deletes the file when
 * it is removable. ConnManager copies the stream to the socket and then calls close.
 */
package edu.cyverix.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class SerializableObject implements AutoCloseable {

  
  public SerializableObject(int offset, boolean removable){
    _offset = offset;
    _removable = removable;          
  }
  
  public SerializableObject(int offset, String filename, boolean removable){
    _offset = offset;
    _filename = filename;
    _removable = removable;
  }
  /**
   * A constructor that gets no stream leaves _inputStream null, so getInputStream then returns
   * null; nothing here opens the named file.
   */
  public SerializableObject(int offset, InputStream inputStream, boolean removable){
    _offset = offset;
    _inputStream = inputStream;
    _removable = removable;
  }
  public SerializableObject(int offset, InputStream inputStream, String filename, boolean removable){
    _offset = offset;
    _inputStream = inputStream;
    _filename = filename;
    _removable = removable;
  }
  
  
  public String getFilename(){
    return _filename;
  }
  public int getOffset(){
    return _offset;
  }
  
  public InputStream getInputStream() throws IOException {
    // The skip runs once because _offsetHandled is set afterwards; later calls return the stream
    // as it stands.
    if( _offsetHandled==false && _offset!=0 && _inputStream!=null ){
      long remaining = _offset;
      while( remaining > 0 ){
        long n = _inputStream.skip(remaining);
        // skip may return 0 without reaching the end, so one byte is read instead; end of stream
        // stops early. With offset 10 and skip returning 4, then 0, remaining goes 10, 6, 5 and
        // onward.
        if( n <= 0 ){
          if( _inputStream.read() < 0 ) break;
          n = 1;
        }
        remaining -= n;
      }
      _offsetHandled = true;
    }
    return _inputStream;
  }

  /**
   * close all open files/streams associated with this object
   * and delete temporary storage (if any)
   */
  @Override
  public void close(){ 
    if(_inputStream!= null ){
      try{ _inputStream.close(); }
      catch(Exception ign){}
    }

    // Only a removable object with a file name deletes anything; a file that is already gone is
    // not reported.
    if( _removable && _filename!=null ){
      try{
        File f = new File(_filename);
        if( f.exists() && f.delete() == false ){
          System.out.println("SerializableObject::close: Unexpected error: failed to delete tempfile "+_filename);
        }
      }
      catch(Exception xcp){
        xcp.printStackTrace();
      }
    }
  }
  
  private boolean _offsetHandled = false;
  private boolean _removable = true; // for temporary file storage
  public String _filename;
  public int _offset = 0;
  public InputStream _inputStream;
}
