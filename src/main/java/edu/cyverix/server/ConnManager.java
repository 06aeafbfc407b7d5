/*
 * Serves one client socket for a service server: it reads a text command, hands the request to the
 * ServiceManager, writes the reply back and then closes or keeps the socket for another request. A
 * ProcessServiceRequest command carries a service name and a serialized request; the reply goes
 * out as an object, or as raw bytes when it is a SerializableObject. A TalkToService command gives
 * the socket to the named Service after an "OK". A repeatable request keeps the loop running, with
 * a shorter idle timeout, and a "Still there?" probe between requests starts a new log line. Every
 * request's events gather in one ConnectionLogger line, printed on flush.
 */
package edu.cyverix.server;

import edu.cyverix.io.CommHelper;
import edu.cyverix.net.socket.GenericTCPServer;
import edu.cyverix.server.exception.ServiceXcp;
import edu.cyverix.utils.NullObject;
import edu.cyverix.utils.SharedInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class ConnManager implements GenericTCPServer.ConnHandler {
  
 
  public ConnManager(ServiceManager serviceManager) {
    if (serviceManager == null)
      throw new NullPointerException("serviceManager");
    _serviceManager = serviceManager;
  }

  public void handleConnection(Socket s) {
 
    String command = null;
    String serviceName = null;
    boolean isRepeatable = false;
    long bytesToSend = 0;
    long totalBytesSent = 0;
    CommHelper commHelper = new CommHelper();
    
    
    String requester = null;
    
    // getInetAddress is null for a socket that is not connected, so such a socket is tagged as a
    // pseudo-socket.
    if( s.getInetAddress()!=null ){ 
      requester = "["+Thread.currentThread().getName()+"] " + "("+s.getInetAddress().getHostAddress()+":"+s.getPort()+")";
    }
    else{
      requester = "["+Thread.currentThread().getName()+"] " + "(pseudo-socket)";
    }
    SharedInfo.setRequester(requester);
    
    ConnectionLogger connLog = new ConnectionLogger(requester);
    connLog.init();
    
    // Each early return inside this try still runs the finally block, so every path prints the
    // accumulated log line.
    try { 
      // Timeouts are in milliseconds; with the default 5*60*1000 a client has five minutes to send
      // its first command.
      s.setSoTimeout(_requestReadTimeout);
      try{
        commHelper.initSocket(s);
      }
      catch(Exception xcp){ 
        connLog.log(xcp.toString());
        connLog.log("PORT SCANNER?");
        connLog.log("CLOSED");
        commHelper.closeConnection();
        return;
      }

      while (true) {

        // Reset on every pass so the outer catch never logs the name or command of an earlier
        // request.
        serviceName = command = null;
        Object reply = null;
        Serializable serviceRequest = null;

         // ---- read command request from client 
        try {
          command = commHelper.receiveLine();
        }
        catch ( Exception xcp ){
          // isRepeatable still holds the previous request's value here, so a failed read after a
          // repeatable request counts as the client going idle, not as an error.
          if (isRepeatable){
            connLog.log("CLOSED");
            connLog.log("Thread released");
          }
          else{
            connLog.log(xcp.toString());
            connLog.log("Could not read command");
            connLog.log("CLOSED");          
          }
          commHelper.closeConnection();
          return;
        }
         // ----- is it part of still there sequence?
        if( command.equals("Still there?") ){
          try {
             commHelper.sendLine("Still here.");
             connLog.flush(totalBytesSent);
             connLog.init();
             totalBytesSent = bytesToSend = 0;
             connLog.log("Reused");
             s.setSoTimeout(_requestReadTimeout);
             command = commHelper.receiveLine(); 
          }
          catch(Exception xcp) {
            connLog.log(xcp.toString());
            connLog.log("Could not exchange \"Still there - Still here\"");
            connLog.log("CLOSED");
            commHelper.closeConnection();
            return;
          }
        }//still there
        
        // Cleared before dispatch, so only a ProcessServiceRequest the ServiceManager marks
        // repeatable can keep the connection open.
        isRepeatable = false;
        
        if (command.startsWith("ProcessServiceRequest")) { // ---------------------- PROCESS SERVICE REQUEST
          try {

             // ---------------------- extract serviceName 
            serviceName = command.substring(1 + command.indexOf(':'));
            connLog.log(serviceName);
             // ----------------------reads in serializable object and pass it to the service
            try {
              long beforeReceivingObject = System.currentTimeMillis();
              serviceRequest = (Serializable) commHelper.receiveObject();
              SharedInfo.setWriteTime( System.currentTimeMillis() - beforeReceivingObject);
              isRepeatable = _serviceManager.isRepeatableRequest(serviceName, serviceRequest);
              
              // The static type is Serializable, so this picks the overload that logs a function
              // name, not the String one.
              connLog.log(serviceRequest); 
              reply = _serviceManager.requestToService(serviceName, serviceRequest, /*isLocalRequest*/false);
              // A null result is replaced so the client always gets an object to read.
              if( reply==null ) reply = new NullObject();
            }//end try read in serializable object
            catch(Exception xcp){
              xcp.printStackTrace();
              connLog.log("Send REQUEST_TO_SERVICE_FAILED to client");
              connLog.log( (xcp.getMessage()!=null)?xcp.getMessage():"(empty exception message)" );
              // Failures are sent back to the client as a ServiceXcp reply rather than ending the
              // connection.
              reply = new ServiceXcp(ServiceXcp.REQUEST_TO_SERVICE_FAILED, xcp, serviceName);
            }

             // ---------------------- Return results back to client
            if( reply instanceof SerializableObject){
                connLog.log("Send SerializableObject");
            }
            else if( reply instanceof  byte[] ){
               bytesToSend = ( (byte[]) reply ).length;
               connLog.log( "Send "+bytesToSend +" bytes" );
            }
            else{
                connLog.log("Send reply");
            }
            if(reply instanceof SerializableObject ){
              final int bufsize = 1024;
              byte buffer [] = new byte[bufsize];
              SerializableObject sObject = (SerializableObject)reply;
              
              // The object stream is reset and flushed so whatever it has buffered reaches the
              // socket before raw bytes are written past it.
              commHelper._objectOutputStream.reset();
              commHelper._objectOutputStream.flush();
              
              OutputStream os = s.getOutputStream();
              InputStream is = sObject.getInputStream();
              int nbytes = 0;
              // Copies until read returns -1, in chunks of at most 1024 bytes, counting every byte
              // sent.
              while ( (nbytes = is.read(buffer,0,bufsize))>=0 ){
                os.write(buffer,0,nbytes);
                totalBytesSent += nbytes;
              }
              
              try{
                is.close();
              }
              catch(Exception ign){
              }
              
              try{
                os.flush();
              }
              catch(Exception ign){
              }
              
              try{ sObject.close(); }catch(Exception ign){}
             } //is reply a SerializableObject 
           else{
             commHelper.sendObject( reply );
             // Only byte[] replies set bytesToSend, so only they add a byte count to the log.
             if( bytesToSend>0 )
               totalBytesSent = bytesToSend;
           }

           if( isRepeatable==false ){     
             commHelper.closeConnection();
             connLog.log("CLOSED");
           }
         } //try catch
         catch (Throwable t) {
            // Wrapped and rethrown to the outer catch, which closes the socket and logs the root
            // cause.
            throw new ServiceXcp(ServiceXcp.REQUEST_TO_SERVICE_FAILED, t, serviceName);
         }
        }// process service request
        else if ( command.equals( "TalkToService" ) ) { // ---------------------- TALK TO SERVICE
          try {
             // extract serviceName 
            serviceName = commHelper.receiveLine();
            connLog.log("TalkToService");
            connLog.log(serviceName);
            Service service = _serviceManager.getService(serviceName);
            if (service == null) {
              connLog.log("ERROR:Send exception back to client: NO SUCH SERVICE: "+serviceName);
              reply = new ServiceXcp(ServiceXcp.NO_SUCH_SERVICE, serviceName);
              commHelper.sendObject(reply);
              commHelper.closeConnection();
              connLog.log("CLOSED");
              return;
            }
             // reply with OK to send protocol ...
            commHelper.sendObject( "OK" );
            // A timeout of 0 means reads never time out, since the service now controls how long
            // the exchange lasts.
            s.setSoTimeout(0);
             // the service takes over the connection from here
            service.handleRequest(commHelper, isRepeatable );
          }
          catch (Throwable t) {
            throw new ServiceXcp(ServiceXcp.TALK_TO_SERVICE_FAILED, t, serviceName);
          }
        }
        else { // ---------------------- UNKNOWN REQUEST      
          connLog.log("Unknown protocol");
          connLog.log("serviceName == '"+serviceName+"'" );
          connLog.log("command == '"+command+"'");
          throw new ServiceXcp(ServiceXcp.UNKNOWN_PROTOCOL, command);
        }
    
        if (isRepeatable){ 
          // Between repeatable requests the client has this lifetime (10 seconds by default) to
          // send the next command before the read fails and the connection closes.
          s.setSoTimeout(_persistentConnectionLifetime);
        }
        else{ // no repeat
          break;
        }
      }//while true
    }// main try
    catch (Throwable e) {    
      Throwable t = e;
      commHelper.closeConnection();
      // Walks to the innermost cause so the log shows the original failure instead of the
      // ServiceXcp wrapper.
      while (t.getCause() != null){
        t = t.getCause();
      }
      String msg = ( t.getMessage()!=null) ? t.getMessage() : t.getClass().getName() ;
      connLog.log( "ERROR: "+msg );
      connLog.log( "serviceName == '"+serviceName+"'" );
      connLog.log( "command == '"+command+"'");
      connLog.log("CLOSED");
     } 
    finally{
       connLog.flush(totalBytesSent);
    }
   
    return;
  }
  
  
  /**
   * Sets the read timeout in milliseconds for the first command and for the command after a "Still
   * there?" probe; 0 means no timeout, negatives are rejected.
   */
  public void setRequestReadTimeout(int timeout ){
    if( timeout<0 )
      throw new IllegalArgumentException("timeout < 0");
    _requestReadTimeout = timeout;
  }
  public int getRequestReadTimeout(){ return _requestReadTimeout; }
  
  /**
   * Sets the idle timeout in milliseconds used between repeatable requests; 0 means no timeout,
   * negatives are rejected.
   */
  public void setPersistentConnectionLifetime(int lifetime ){
    if( lifetime<0 )
      throw new IllegalArgumentException("lifetime < 0");
    _persistentConnectionLifetime = lifetime;
  }
  public int getPersistentConnectionLifetime(){ return _persistentConnectionLifetime; }
  
  
  /**
   * Builds one console line per request in the form "[time] requester::msg1::msg2: (N ms.)"; init
   * must run before log or flush, and init again to start the next line.
   */
  private class ConnectionLogger{
    
    public ConnectionLogger( String requester ){
      _requester = requester;
    }
    public void init(){
      Date now = new Date();
      _startTime = now.getTime();
      _logMsg = new StringBuffer(128);
      _logMsg.append("[");
      _logMsg.append(_dateFormatter.format(now));
      _logMsg.append("] ");
      _logMsg.append(_requester).append(":");
    }
    public void log(String msg){
      // Each message is wrapped in colons, so two messages in a row appear separated by "::".
      _logMsg.append(":").append(msg).append(":");
    }
    /**
     * Logs only Hashtable requests: the "function.name" entry of a nested "service.param"
     * Hashtable, or else that parameter's class name; any other request adds nothing.
     */
    public void log(Serializable req){ 
      if( req instanceof Hashtable ){
        Object serviceParam = ( (Hashtable) req )
                                        .get( "service.param" );
        if( serviceParam instanceof Hashtable ){
          String funcname = (String)( (Hashtable) serviceParam )
                                     .get("function.name");
          if( funcname!=null ){
            log( funcname );
          }
          else{
            log("unknown function");
          }
        }
        else if( serviceParam!=null ){
          log( serviceParam.getClass().getName() );
        }
      }
    }
    public void flush(long bytesSent){
      long elapsedTime = System.currentTimeMillis()-_startTime;
      
      if( bytesSent>0 ){
        log("Sent "+bytesSent+" bytes");
        if( elapsedTime>0  ){
          // Integer division of bytes by milliseconds: 50000 bytes in 100 ms gives 500, printed as
          // Kbytes/sec; it is skipped when elapsed time is 0 to avoid dividing by zero.
          long rate = bytesSent/(elapsedTime);
          log(rate+" Kbytes/sec");
        }
      }
  
      _logMsg.append(" (");
      _logMsg.append(elapsedTime);
      _logMsg.append(" ms.)");
      System.out.println(_logMsg.toString());
    }
    private String _requester;
    private StringBuffer _logMsg;
    private long _startTime;
  }// class 
 

 private ServiceManager _serviceManager;
 private int _requestReadTimeout=5*60*1000; // * 5 minutes
 private int _persistentConnectionLifetime=10*1000;  /// * 10 seconds
 /**
  * Pattern of day/abbreviated month/year:hour:minute:second, formatted once per log line in init.
  */
 private SimpleDateFormat _dateFormatter =
                            new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss");
}
