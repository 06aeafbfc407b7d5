/*
 * Builds an HTTPSocket from a HostConnectionInfo, taking the IP address, target port, webserver
 * port and secure flag from it and passing the caller's timeout through unchanged.
 */
package us.quadenia.net.HTTPSockets;

import edu.cyverix.net.HostConnectionInfo;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import us.quadenia.net.HCISocketFactory;

/*------------------------*
 | class HTTPSocketFactory |
 *------------------------*/

public class HTTPSocketFactory
implements HCISocketFactory {

  /* ---------- public implementation of HCISocketFactory ----------*/

  /* Creates a socket based around HCI info and timeout */
  public Socket createSocket( HostConnectionInfo hci, int timeout )
    throws IOException, UnknownHostException {
    final String funcname= "HTTPSocketFactory::createSocket: ";
    String ipAddress= hci.getIPAddress();
    int webPortnum= hci.getWebserverPortNumber();
    int hostPortnum= hci.getPortNumber();
    debugPrintln( funcname + "(ipAddress==" + ipAddress + 
                  ", hostPortnum==" + hostPortnum + 
                  ",webPortnum==" + webPortnum + 
                  ",timeout==" + timeout + ")" );
    long startTime= System.currentTimeMillis();
    // The timeout only matters if no servlet version is cached for this ipAddress:hostPortnum,
    // since only then does the constructor query the servlet; any exception from that query or
    // from the initial SET_SO_TIMEOUT request propagates to the caller.
    HTTPSocket s= new HTTPSocket( ipAddress, hostPortnum, webPortnum, timeout, hci.secureModeSupported() );
    long endTime= System.currentTimeMillis();
    // Reached only after the constructor returns; integer division truncates the elapsed time to
    // whole seconds, so 2500 ms logs as 2.
    debugPrintln( funcname + "Failed to create an HTTPSocket for ipAddress " + ipAddress + 
		  ", hostPortnum " + hostPortnum + 
		  ",webPortnum " + webPortnum + 
		  ",timeout " + timeout + 
		  ", " + (endTime - startTime)/1000 + " seconds later." );
    return s;
  }

  public void debugPrintln( String str ) {
    if ( _debug ) System.out.println( str ); 
  }

  /**
   * Public and non-static, so each factory instance can switch its own logging on.
   */
  public boolean _debug= false;

} /* end class HTTPSocketFactory */
