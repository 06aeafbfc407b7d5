/*
 * Reads a jar file from disk into admin service replies: getGui returns its raw bytes with a main
 * class name, and getVersion returns the Adler32 checksum of the same bytes. On failure, each
 * method builds a reply with the no-argument constructor and stores a GenericXcp, carrying the
 * original message and stack trace, in the reply's _exception field. Callers therefore inspect the
 * reply instead of catching.
 */
package edu.cyverix.admintool.util;

import edu.cyverix.admintool.service.GetServiceGuiReply;
import edu.cyverix.admintool.service.GetServiceVersionReply;
import edu.cyverix.exception.GenericXcp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.Adler32;

public class AdminUtil
{
  public static GetServiceGuiReply getGui(String fileName, String mainClass)
  {
	File file = new File(fileName);
	byte[] data    = null;

    GetServiceGuiReply rep = null;

    try
    {
      // The buffer is sized from file.length(), which is 0 for a missing file; opening the stream
      // then throws FileNotFoundException, which is an IOException.
      data  = new byte[(int)file.length()];
      try (FileInputStream io = new FileInputStream(file))
      {
        io.read(data);
      }
      rep = new GetServiceGuiReply(data, mainClass);
    }
    catch(IOException e)
    {
       GenericXcp xcp = new GenericXcp(e.getMessage());
       // Copying the stack trace makes the wrapper point at the failing read, not at this catch
       // block.
       xcp.setStackTrace(e.getStackTrace());
       rep = new GetServiceGuiReply();
       rep._exception = xcp;
    }

     return rep;
  }


   /**
      get the gui's version as the Adler32 checksum of the jar file's bytes
   **/

  public static GetServiceVersionReply getVersion(String fileName)
  {
	File file = new File(fileName);
	byte[] data    = null;
	Adler32 adler = null;
    GetServiceVersionReply rep = null;
    try
    {
        adler = new Adler32();
        data  = new byte[(int)file.length()];
        try (FileInputStream io = new FileInputStream(file))
        {
          io.read(data);
        }
        adler.update(data);
        rep = new GetServiceVersionReply(adler);
    }
    catch(Exception e)
    {
      // The no-argument constructor sets the checksum to -1, which the test below relies on.
      rep = new GetServiceVersionReply();
      GenericXcp xcp = new GenericXcp(e.getMessage());
      xcp.setStackTrace(e.getStackTrace());
      rep._exception = xcp;
    }
    // Adler32 values fit in 32 unsigned bits inside a long, so a successful checksum is never
    // negative; only the -1 failure reply prints the message.
    if(rep.getVersionCheckSum() < 0)
    {
	   System.out.println("The GUI jar file: " + fileName + " was not found.");
    }
    return rep;
  }
}
