package edu.cyverix.server;

import core.util.SysUtils;

import edu.cyverix.server.exception.ServiceXcp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class ServiceManager  {

  /**
   * Subclasses decide per request whether ConnManager keeps the connection open for another
   * request.
   */
  public abstract boolean isRepeatableRequest(String serviceName, Serializable serviceRequest);
  
  /**
   * Scans the jar for classes whose names end in "Service.class", creates each one that directly
   * extends Service, runs initService and files it under its service name as running or failed.
   * Errors that reach the outer catch are logged and end the scan.
   */
  public void loadServices( Object server, String jarfile){
     String funcname = "loadServices: ";
     logMsg(funcname+jarfile);
      
     try {
       File resolvedFile = SysUtils.locatePackagedFile(jarfile);
       String resolvedPath = resolvedFile.getAbsolutePath();
       // Throws FileNotFoundException for a missing path or a directory, which the outer catch
       // logs.
       checkFile(resolvedPath);
       InputStream inputStream = new FileInputStream(resolvedPath);
       ZipInputStream zipInputStream = new ZipInputStream(inputStream);
       ZipEntry zipEntry;
       while ((zipEntry = zipInputStream.getNextEntry()) != null) {
         Class classObject = null;
         String entry = zipEntry.getName();
         if (!entry.endsWith("Service.class")){
           continue;
         }
         // Entry "a/b/FooService.class" becomes "a.b.FooService"; the jar is only read for names,
         // and Class.forName loads through this class's own loader.
         String className = entry.replace('/', '.').replaceAll("\\.class", "");
         try {
           classObject = Class.forName(className);
         }
         catch (Throwable xcp) {
           logMsg("An exception occurred when calling Class.forName (" + className + "):");
           xcp.printStackTrace();
           continue;
         }
         Class superClass = classObject.getSuperclass();
         // Compares the direct superclass by name, so a class that extends a subclass of Service
         // is skipped.
         if ((superClass != null) && (superClass.getName().equals(Service.class.getName()))) {
           logMsg("STARTING " + classObject.getName());
           // Needs an accessible no-argument constructor; an exception here reaches the outer
           // catch and no later entries are scanned.
           Service service = (Service) classObject.newInstance();
           // A name already running or already failed is not started again, so a duplicate keeps
           // the first instance.
           if ( _services.containsKey(service.getServiceName()) ){
             logMsg("Service already started: " + service.getServiceName());
           }
           else if ( _failedServices.containsKey(service.getServiceName()) ){
             logMsg("Already tried to start service: " + service.getServiceName());
           }
           else {
             try {
               if (service.initService() ) {
                 logMsg(funcname +"initService (" + service.getServiceName() + ") succeeded!");
                 // A service with a null name is started but not stored in any table.
                 if( service.getServiceName()!=null ){
                   _services.put(service.getServiceName(), service);
                 }
               }
               else {
                 logMsg(funcname +"initService (" + service.getServiceName() + ") failed!");
                 if (service.getServiceName() != null) {
                   _failedServices.put(service.getServiceName(), service);
                 }
                }
             }
             catch (Throwable t) {
               logMsg(funcname+"initService (" + service.getServiceName() + ") threw an exception!");
               if (service.getServiceName() != null) {
                 _failedServices.put(service.getServiceName(), service);
               }
               t.printStackTrace();
             }
           }
        } // if matching service name
        zipInputStream.closeEntry();
      }// while
      displayServices();
    }//try
    catch (Throwable t) {  
      logMsg(funcname+" *** Error loading services from file: " + jarfile);
      t.printStackTrace();
    }
  }// loadServices
 

  
  // ****************  name of service managed stuff ****************
  public Vector getNamesOfRunningServices(){
    Vector v = new Vector();
    Enumeration e = _services.elements();
    while( e.hasMoreElements() ){
      Service service = (Service) e.nextElement();
      v.addElement( service.getServiceName() );
    }
    return v;
  }
  public Vector getNamesOfStoppedServices(){
    Vector v = new Vector();
    Enumeration e = _stoppedServices.elements();
    while( e.hasMoreElements() ){
      Service service = (Service)e.nextElement();
      v.addElement( service.getServiceName() );
    }
    return v;
  }
  public Vector getNamesOfFailedServices(){
    Vector v = new Vector();
    Enumeration e = _failedServices.elements();
    while( e.hasMoreElements() ){
      Service service = (Service)e.nextElement();
      v.addElement( service.getServiceName() );
    }
    return v;
  }
  /**
   * Lists running names first, then stopped, then failed.
   */
  public Vector getNamesOfAllServices(){
    Vector v = new Vector();
    v.addAll( getNamesOfRunningServices() );
    v.addAll( getNamesOfStoppedServices() );
    v.addAll( getNamesOfFailedServices() );
    return v;
  }
 
  /**
   * Only running services are found; a stopped or failed name returns null.
   */
  public Service getService(String serviceName ){
      return (Service)_services.get(serviceName);
  }
  
  /**
   * Combines running and stopped services into a new table; failed services are left out.
   */
  public Hashtable getAllServices(){
    Hashtable allServices = new Hashtable();
    Enumeration keys = _services.keys();
    String key;
    while( keys.hasMoreElements() ){
      key = (String)keys.nextElement();
      allServices.put(key, _services.get(key));
    }
    keys = _stoppedServices.keys();
    while( keys.hasMoreElements() ){
      key = (String)keys.nextElement();
      allServices.put(key, _stoppedServices.get(key));
    }
    return allServices;
  }
  
  /**
   * Never throws: a null name, an unknown or stopped service and any error from the service all
   * come back as a ServiceXcp reply object.
   */
  public Serializable requestToService(String serviceName, Serializable serviceRequest, boolean isLocalRequest ){
    Serializable repEvt = null;
    try {
      if (serviceName == null) {
          throw new NullPointerException("serviceName");
      }
      Service service = (Service) _services.get(serviceName);
      if (service == null) {
        System.out.println("No such service: "+serviceName);
        return new ServiceXcp( ServiceXcp.NO_SUCH_SERVICE, serviceName);
      }
      repEvt = service.requestToService(serviceRequest, isLocalRequest);
      return repEvt;
    }
    catch( Throwable t ){
      return new ServiceXcp(ServiceXcp.REQUEST_TO_SERVICE_FAILED, t, serviceName);
    }
  }// requestToService
   

  /**
   * Moves a stopped service back to the running table after restartService; a name that is not
   * stopped gives NO_SUCH_SERVICE if unknown and SERVICE_ALREADY_STARTED if running.
   */
  public void startService(String serviceName) throws ServiceXcp {
    Service service = (Service)_stoppedServices.remove(serviceName);
    if( service != null ){
      service.restartService();
      _services.put( serviceName, service );
    }
    else if( _services.get(serviceName)==null ) {
      throw new ServiceXcp( ServiceXcp.NO_SUCH_SERVICE, serviceName);
    }
    else{ 
      throw new ServiceXcp( ServiceXcp.SERVICE_ALREADY_STARTED, serviceName);
    }
  }
  
 
  /**
   * Moves a running service to the stopped table only when okToStopService allows it; otherwise it
   * throws STOP_SERVICE_NOT_ALLOWED, NO_SUCH_SERVICE or SERVICE_ALREADY_STOPPED.
   */
  public void stopService(String serviceName) throws ServiceXcp{

    System.out.println("Stopping service: "+serviceName);
    Service service = (Service)_services.get(serviceName);
    if( service != null ){
      if( service.okToStopService() ){
        _services.remove(serviceName);
        _stoppedServices.put( serviceName, service );
      }
      else{ 
        throw new ServiceXcp(ServiceXcp.STOP_SERVICE_NOT_ALLOWED, serviceName);
      }
    }
    else if( _stoppedServices.get(serviceName)==null ) {
      throw new ServiceXcp( ServiceXcp.NO_SUCH_SERVICE, serviceName);
    }
    else{ 
      throw new ServiceXcp( ServiceXcp.SERVICE_ALREADY_STOPPED, serviceName);
    }
  }
 
 
  /**
   * Maps running names to "on" and stopped names to "off"; failed services are absent.
   */
  public Hashtable getStatusOfAllServices(){
    Hashtable services = new Hashtable();
    Enumeration e = _services.elements();
    while( e.hasMoreElements() ){
      Service service = (Service) e.nextElement();
      services.put(service.getServiceName(), "on");
    }
    Enumeration e1 = _stoppedServices.elements();
    while( e1.hasMoreElements() ){
      Service service = (Service) e1.nextElement();
      services.put(service.getServiceName(), "off");
    }
   return services;
  }
  
 
 
  
  // services by name
  Hashtable _services = new Hashtable();
  /**
   * startService and stopService move a service between this table and _services, so a name is in
   * only one of them after each call.
   */
  Hashtable _stoppedServices = new Hashtable();
  /**
   * Filled only by loadServices; a service here is never started or retried.
   */
  Hashtable _failedServices = new Hashtable();
  
  
  /**
   * Prints each table's names between separator lines; the all-initialized message appears only
   * with no failures and at least one running service.
   */
  protected void displayServices(){
    if ( _services.size() > 0 ){
      logMsg("Running Services:");
      logMsg("-----------------------------------------------------");
      try {
        Vector v = getNamesOfRunningServices();
        Enumeration e = v.elements();
        while ( e.hasMoreElements() ){
          logMsg(( String ) e.nextElement());
        }
        logMsg("-----------------------------------------------------");
      }
      catch (Exception xcp ) {
         xcp.printStackTrace();
      }
    }
    else{
      logMsg("[ServiceManager] There are not running services on this server.");
    }


    if ( _stoppedServices.size() > 0 ){
      logMsg("[ServiceManager] Stopped Services:");
      logMsg("-----------------------------------------------------");
      try {
        Vector v = getNamesOfStoppedServices();
        Enumeration e = v.elements();
        while ( e.hasMoreElements() ){
          logMsg(( String ) e.nextElement());
        }
        logMsg("-----------------------------------------------------");
      }
      catch (Exception xcp ) {
            xcp.printStackTrace();
      }
    }
    else{      
      logMsg("There are not stopped services on this server.");
    }

    if ( _failedServices.size() > 0 ){
      logMsg("Failed Services:");
      logMsg("-----------------------------------------------------");
      try {
        Vector v = getNamesOfFailedServices();
        Enumeration e = v.elements();
        while (e.hasMoreElements()) {
          logMsg((String) e.nextElement());
        }
        logMsg("-----------------------------------------------------");
      }
      catch (Exception xcp ) {
        xcp.printStackTrace();
      }
    }
    else if( _services.size()>0 ){
      logMsg("All services were successfully initialized.");
    }
  }//displayServices
  
  
  private void checkFile(String file) throws FileNotFoundException {
   File f = new File( file );
    if( f.exists() && f.isDirectory() == false ){
     return;
    }
    throw new FileNotFoundException( f.getAbsolutePath() );
  }
  
  private void logMsg( String msg ){
    System.out.println( "[ServiceManager] " + msg );
  }
 
}
