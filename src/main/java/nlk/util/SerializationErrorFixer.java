package nlk.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.security.InvalidParameterException;

/** 
 *  <p> Wraps an object byte stream and replaces a known old byte sequence
 *  with a known new one while reading, so that older serialized data can
 *  be read by the current classes. </p>
 */
public class SerializationErrorFixer extends InputStream {

  // Byte sequence to look for, and the sequence that replaces it.
  public int[] oldbytes = new int[] {106,97,118,97,120,46,115,119,105,110,103,46,73,109,97,103,101,73,99,111,110,7,100,59,102,185,45,131,50};
  public int[] newbytes = new int[] {106,97,118,97,120,46,115,119,105,110,103,46,73,109,97,103,101,73,99,111,110,242,166,53,110,222,12,14,50};


  /**
   * The buffer holds the old sequence minus its first byte, which read() takes from getNextByte()
   * before filling it.
   */
  protected int[] bytesRead = new int[oldbytes.length - 1];
  protected int iCurrentByteRead = 0;
  protected int iBytesRead = 0;

  /** The InputStream you are Wrapping. */
  protected InputStream _is = null;


  /** Construct a new SerializationErrorFixer around the stream. */
  public SerializationErrorFixer(InputStream is) throws InvalidParameterException {
    if (is == null)
      throw new InvalidParameterException("is = null");

    _is = is;
  }

  protected int getNextByte() throws IOException{

    int iNextByte = -1;

    // Bytes still in the ring buffer are returned first, in order, wrapping at the end of the
    // array.
    if (iBytesRead > 0) {
       iNextByte = bytesRead[iCurrentByteRead];
       iBytesRead--;
       iCurrentByteRead++;
       if (iCurrentByteRead >= bytesRead.length)
         iCurrentByteRead = 0;
    }
    else {
       iNextByte = _is.read();
    }

    return iNextByte;

  }

  /** Reads in the next byte, replacing the old byte sequence with the new one. */
  public int read() throws IOException {

    int iNextByte = getNextByte();

    // A byte that cannot start the old sequence is passed through with no buffering.
    if (iNextByte != oldbytes[0])
      return iNextByte;

    // the first byte of the old sequence was found.

    if (iBytesRead + _is.available() < oldbytes.length - 1)
      return iNextByte;

    // read the next bytes.
    while (iBytesRead < bytesRead.length) {
      // Slots are filled after the unread bytes already buffered, wrapping around the ring. A -1
      // from an exhausted stream is stored like any other value and cannot match.
      bytesRead[(iCurrentByteRead + iBytesRead)%bytesRead.length] = _is.read(); 

      iBytesRead++;
    }

    boolean bMatch = true;

    // check them against the bytes...
    for (int i = 0; i < bytesRead.length; i++) {
      // Buffered bytes are compared from the current read position, so bytes pushed back by an
      // earlier partial match are checked again in order.
      if (oldbytes[i+1] != bytesRead[(i + iCurrentByteRead)%bytesRead.length]){
        bMatch = false;
	break;
      }
      
    }


    if (!bMatch){
      return iNextByte;
    }

    // we have a match.
    iNextByte = newbytes[0];

    // refill the buffer with the rest of the new bytes.
    System.arraycopy(newbytes,1, bytesRead, 0, bytesRead.length);

    // replay the buffer from its start.
    iCurrentByteRead = 0;
    // The whole buffer now holds the rest of the new sequence, so the next calls of read() return
    // those bytes before reading _is again.
    iBytesRead = bytesRead.length;
    return iNextByte;
  }

  // We can return less than we are really reading...
  public int available() throws IOException{
    // Bytes held in the ring buffer are not counted, so this can report fewer bytes than read()
    // will still return.
    return _is.available();
  }

  /** Closes the stream. */
  public void close() throws IOException {
	_is.close();
  }

  public boolean markSupported(){
	return false;
  }


 /** Main static method for testing with example files. */
 public static void main(String[] args) {
   // Load an image
   byte[] icon = null;
   byte[] buffer = new byte[1];
   File imageFile = new File("Testing/image.jpg");
   FileInputStream fis = null;
   int iTrueNumBytes = 0;
   try {
     fis = new FileInputStream(imageFile);
     ByteArrayOutputStream bos = new ByteArrayOutputStream();
     while (fis.read(buffer) != -1) {
       iTrueNumBytes++;
       bos.write(buffer);
     }

     icon = bos.toByteArray();
   }
   catch (Exception xcp) {
	   xcp.printStackTrace();
	   System.exit(0);
   }

   System.out.println("ImageByte Array len = " + icon.length + " but should be : " + iTrueNumBytes);

   // Timed runs, with and without the fixer.
   File cmapFile = new File("Testing/OldImageIcon.cmap");
   long lStart = 0l;
   long lTime = 0l;
   int numTries = 1;
   for (int i = 0; i < numTries; i++) {
     try {
       fis = new FileInputStream(cmapFile);
       SerializationErrorFixer fixer = new SerializationErrorFixer(fis);
       // ObjectInputStream reads its header on construction, so the fixer must wrap the file
       // before this point.
       ObjectInputStream ois = new ObjectInputStream(fixer);

       lStart = System.currentTimeMillis();
       ois.readObject();
       lTime += (System.currentTimeMillis() - lStart);
       ois.close();
     }
     catch (Throwable th) {
       th.printStackTrace();
     }
   }

   System.out.printf("It took %dms to read in the map with the fixing code, %f average.\n", lTime, (((double)lTime)/numTries));
   lTime = 0l;
   for (int i = 0; i < numTries; i++) {

     try {
       fis = new FileInputStream(cmapFile);
       ObjectInputStream ois = new ObjectInputStream(fis);

       lStart = System.currentTimeMillis();
       ois.readObject();
       lTime += (System.currentTimeMillis() - lStart);
       ois.close();
     }
     catch (InvalidClassException ice) {
       System.out.println("There was an invalid Class Exception : " + ice.getLocalizedMessage());
       ice.printStackTrace();
     }
     catch (Throwable th) {
       th.printStackTrace();
     }
   }

   System.out.printf("It took %dms to read in the map without the fixing code, %f average.\n", lTime, (((double)lTime)/numTries));


 }



}
