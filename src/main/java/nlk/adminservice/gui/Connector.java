/*
 * Client-side link to a remote admin service: each request carries a token built from the host's
 * IP address and port, goes out through RequestSender, and has its reply unwrapped, with transport
 * failures, null replies and server-side exceptions turned into ConnectorXcp. Service on/off
 * status is cached in a table that getListOfServices replaces and that startService and
 * stopService update. Service GUIs are downloaded as jars named by a version checksum, their main
 * class names are persisted to classList.htb, and the jar is loaded through GuiLoader. A
 * background thread streams log text into a window and reconnects after an unexpected drop, unless
 * shutdownServer or terminate has marked the drop as expected.
 */
package nlk.adminservice.gui;

import edu.cyverix.exception.GenericXcp;
import edu.cyverix.io.CommHelper;
import edu.cyverix.io.RequestSender;
import edu.cyverix.net.HostConnectionInfo;
import edu.cyverix.utils.NullObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import nlk.adminservice.AdminServiceConsts;
import nlk.adminservice.ChangeAdminUserRequest;
import nlk.adminservice.ChangeRFAccountsRequest;
import nlk.adminservice.ChangeSettingsRequest;
import nlk.adminservice.SendMailRequest;
import nlk.cmapSrvLoc.ServerInfo;

import us.quadenia.admintool.RemoteAdminGUI;
import us.quadenia.admintool.common.AdminServiceReply;
import us.quadenia.admintool.common.AdminServiceRequest;
import us.quadenia.admintool.common.AdminXcp;
import us.quadenia.admintool.common.Constants;
import us.quadenia.admintool.common.FileInfo;
import us.quadenia.admintool.common.GetServiceGuiReply;
import us.quadenia.admintool.common.GetServiceVersionReply;
import us.quadenia.admintool.util.GuiLoader;

public class Connector implements AdminServiceConsts, Constants
{
  public Connector(HostConnectionInfo hci)
  {
    _hci = hci;
    _token = hci.getIPAddress() + ":" + hci.getPortNumber();
    // Starts empty, so isRunning reports false for every service until getListOfServices or
    // startService fills it.
    _serviceStatus = new Hashtable(5);

    // cached mapping of downloaded GUI jars to their main classes
    try {
      // Field initializers run before this body, so if the file is missing or unreadable the
      // exception is swallowed and _serviceClass stays an empty table, which forces every GUI to
      // be downloaded.
      File classList = new File("classList.htb");
      FileInputStream in = new FileInputStream(classList);
      ObjectInputStream inStream = new ObjectInputStream(in);
      _serviceClass = (Hashtable)inStream.readObject();
    }
    catch (Exception e) {
    }

    // This makes a network round trip during construction; a failure leaves -1, which the
    // isXxxVersion methods treat as "not yet known" and retry.
    _buildVersion = getBuildVersion();

    _shuttingDown = false;
  }

  public Hashtable getListOfServices() throws ConnectorXcp
  {
    AdminServiceReply asRep = (AdminServiceReply)
                              sendAdminServiceRequest("getListOfServices");
    // Replaces the whole cache with the server's table rather than merging, so local edits from
    // startService or stopService are overwritten.
    _serviceStatus = (Hashtable)asRep._rply;

    return _serviceStatus;
  }

  public boolean isInternalVersion()
  {
    // A negative value means an earlier lookup failed, so the server is asked again; a successful
    // lookup is cached for the life of the object.
    if (_buildVersion < 0) {
      _buildVersion = getBuildVersion();
    }
    return _buildVersion == 1;
  }

  public boolean isPublicVersion()
  {
    if (_buildVersion < 0) {
      _buildVersion = getBuildVersion();
    }
    return _buildVersion == 2;
  }

  public boolean isCommercialVersion()
  {
    if (_buildVersion < 0) {
      _buildVersion = getBuildVersion();
    }
    return _buildVersion == 3;
  }

  /**
   * Any failure, including a missing or non-Integer payload, is printed and reported as -1 instead
   * of being thrown.
   */
  private int getBuildVersion()
  {
    try {
      AdminServiceReply asRep = (AdminServiceReply)
                                sendAdminServiceRequest("getBuildVersion");
      Integer version = (Integer)asRep._rply;

      return version.intValue();
    }
    catch (Exception xcp) {
      xcp.printStackTrace();
      return -1;
    }
  }

  public String getDefaultPublicScope() throws ConnectorXcp
  {
    AdminServiceReply asRep = (AdminServiceReply)
                              sendAdminServiceRequest("getDefaultPublicScope");
    return (String)asRep._rply;
  }

  /**
   * Caller passes an empty StringBuffer that is filled with the jar path as an out-parameter.
   * Example: service "Foo" with checksum 12345 gives services/Foo/12345.jar, and the result is
   * true only if that file already exists locally. If the service answers with a NullObject the
   * reply is null, the buffer stays empty and the result is false.
   */
  public boolean hasSameVersion(String serviceName, StringBuffer fileName)
    throws ConnectorXcp
  {
    boolean returnValue = false;

    String path = "services" + File.separator + serviceName;
    File dirService = new File(path);

    if (!dirService.exists()) {
      // The directory is made up front so that a later jar download into it can succeed.
      dirService.mkdirs();
    }

    GetServiceVersionReply reply = (GetServiceVersionReply)
                                   sendRequestToService("getVersion", serviceName);

    if (reply != null) {
      long checkSum = reply.getVersionCheckSum();

      fileName.append(path).append(File.separator).append(checkSum).append(".jar");

      File file = new File(fileName.toString());

      if (file.exists()) {
        returnValue = true;
      }
      else {
        System.out.println("The file doesn't exist: " + file.toString());
        if (!dirService.isDirectory()) {
          dirService.mkdir();
        }
      }
    }

    return returnValue;
  }

  public RemoteAdminGUI loadServiceSettings(String serviceName)
    throws ConnectorXcp
  {
    StringBuffer fileName = new StringBuffer();
    String mainClass = new String();

    GetServiceGuiReply repEvt = null;

    // A download is needed when the checksum-named jar is absent or no main class is recorded for
    // it; the table key is the jar path wrapped in single quotes, and that same form must be used
    // for every lookup and put.
    if (!hasSameVersion(serviceName, fileName)
        || (_serviceClass.get("'" + fileName + "'") == null)) {
      Object reply = null;

      try {
        reply = sendRequestToService("getGui", serviceName);

        // Wrapped in AdminXcp and then rethrown as ConnectorXcp by the catch below, so the caller
        // sees one exception type.
        if ((reply == null) || !(reply instanceof GetServiceGuiReply)) {
          throw new AdminXcp("No settings window.", 17);
        }

        repEvt = (GetServiceGuiReply)reply;
      }
      catch (Exception xcp) {
        throw new ConnectorXcp("could not get GUI file from server", xcp);
      }

      try {
        File file = new File(fileName.toString());

        FileOutputStream out = new FileOutputStream(file);
        byte[] bytes = repEvt.getGuiBytes();
        out.write(bytes);
        out.close();

        mainClass = repEvt.getMainClassName();

        // The whole table is rewritten to classList.htb after each download, so the mapping
        // survives a restart and the next call can skip the download.
        _serviceClass.put("'" + fileName + "'", mainClass);

        FileOutputStream classLst = new FileOutputStream("classList.htb");
        ObjectOutputStream outStream = new ObjectOutputStream(classLst);
        outStream.writeObject(_serviceClass);
        outStream.close();
      }
      catch (IOException e)
      {
        // An IOException while saving is only printed; loading still goes ahead with whatever
        // mainClass holds.
        e.printStackTrace();
      }
    }
    else {
      mainClass = (String)_serviceClass.get("'" + fileName + "'");
    }

    System.out.println("Loading GUI: " + fileName.toString());
    System.out.println("Class: " + mainClass);

    try {
      GuiLoader loader = new GuiLoader();
      // The jar path and the main class name must name a class implementing RemoteAdminGUI,
      // otherwise the cast fails and surfaces as ConnectorXcp.
      RemoteAdminGUI remoteGui = (RemoteAdminGUI)
                                 loader.getClassInstance(fileName.toString(), mainClass);
      // The GUI receives the same class loader and connection info so it can load its own classes
      // and talk to the server directly.
      remoteGui.setLoader(loader.getClassLoader());
      remoteGui.setCommunication(_hci);
      return remoteGui;
    }
    catch (Exception xcp) {
      throw new ConnectorXcp("could not load GUI", xcp);
    }
  }

  public ServerInfo getServerSettings() throws ConnectorXcp
  {
    AdminServiceReply asRep = (AdminServiceReply)
                              sendAdminServiceRequest("getSettings");

    // Any payload that is not a ServerInfo, null included, is reported as a failure.
    if ((asRep._rply != null) && (asRep._rply instanceof ServerInfo)) {
      return (ServerInfo)asRep._rply;
    }
    else {
      throw new ConnectorXcp("Could not read server's settings.");
    }
  }

  /**
   * Opens a separate connection to AdminService and sends the "startLogging" line; the returned
   * helper then carries the log stream read by RemoteLoggerClient.
   */
  private CommHelper startRemoteLogging() throws ConnectorXcp
  {
    try {
      CommHelper commHelper = RequestSender.talkToService(_hci, "AdminService");

      commHelper.sendLine("startLogging");

      return commHelper;
    }
    catch (Exception srXcp) {
      throw new ConnectorXcp("could not start remote logger", srXcp);
    }
  }

  public void stopRemoteLogging()
  {
    // Only valid after startRemoteLogging(AdminServiceWnd) has created _rlClient.
    _rlClient.terminate();
  }
  
  public void startRemoteLogging(AdminServiceWnd logArea)
  {
    _rlClient = new RemoteLoggerClient(logArea);
    _rlClient.start();
  }

  public void startService(String serviceName) throws ConnectorXcp
  {
    sendAdminServiceRequest("startService", serviceName);
    // The local status is set only after the request succeeds, because a failure throws before
    // this line.
    _serviceStatus.put(serviceName, "on");
  }

  public void stopService(String serviceName) throws ConnectorXcp
  {
    sendAdminServiceRequest("stopService", serviceName);
    _serviceStatus.put(serviceName, "off");
  }

  public boolean isRunning(String serviceName)
  {
    String status = (String)_serviceStatus.get(serviceName);
    if (status == null) {
      return false;
    }
    else {
      return status.equals("on");
    }
  }

  public void shutdownServer() throws ConnectorXcp
  {
    // Set before sending so the logger thread treats the connection loss caused by the shutdown as
    // expected and exits quietly.
    _shuttingDown = true;
    sendAdminServiceRequest("shutdownServer");
  }

  /**
   * Sent directly instead of through sendRequestToService so the String payload can be returned;
   * an exception returned as the reply object or carried inside the reply is wrapped as
   * ConnectorXcp, and a non-String payload gives null.
   */
  public String changeSettings(Hashtable settings) throws ConnectorXcp
  {
    try {
      ChangeSettingsRequest csReq = new ChangeSettingsRequest("changeSettings",
                                                              _token, settings);
      Object obj = RequestSender.sendServiceRequest(_hci,
                                                    "AdminService",
                                                    csReq);
      if (obj instanceof Exception) {
        throw (Exception)obj;
      }

      AdminServiceReply rep = (AdminServiceReply)obj;
      if (rep._exception != null) {
        throw rep._exception;
      }

      if (!(rep._rply instanceof String)) {
        return null;
      }

      return (String)rep._rply;
    }
    catch (Exception xcp) {
      throw new ConnectorXcp("could not change settings", xcp);
    }
  }

  public void sendEmail(String[] to, String from,
                        String subject, String message,
                        FileInfo[] logFiles) throws ConnectorXcp
  {
    SendMailRequest smReq = new SendMailRequest("sendEmail",
                                                _token,
                                                to, from, subject,
                                                message, logFiles);
    sendRequestToService(smReq, "AdminService");
  }

  public FileInfo[] getLogFileInfos() throws ConnectorXcp
  {
    AdminServiceReply asRep = (AdminServiceReply)
                              sendAdminServiceRequest("getLogFileInfos");
    return (FileInfo[])(asRep._rply);
  }

  public Vector getAdminServiceAccount() throws ConnectorXcp
  {
    Vector v = null;

    AdminServiceReply asRep = (AdminServiceReply)
        sendAdminServiceRequest("getAdminServiceAccount");
    // The payload must be a Hashtable; the three values are returned in the fixed order account,
    // email address, password, which setAdminServiceAccount reads back by index.
    Hashtable account = (Hashtable)asRep._rply;

    v = new Vector();

    v.add(account.get("admin.account"));
    v.add(account.get("admin.email.address"));
    v.add(account.get("admin.password"));

    return v;
  }

  public void setAdminServiceAccount(Vector info) throws ConnectorXcp
  {
    Hashtable account = new Hashtable();
    // Expects at least three elements in the order account, email, password; a shorter Vector or a
    // null element makes Vector.get or Hashtable.put throw.
    account.put("admin.account", info.get(0));
    account.put("admin.email.address", info.get(1));
    account.put("admin.password", info.get(2));

    ChangeAdminUserRequest request = new ChangeAdminUserRequest(
        "setAdminServiceAccount",
        _token,
        account);

    sendRequestToService(request, "AdminService");
  }

  public Hashtable getAdminAccountPasswords() throws ConnectorXcp
  {
    AdminServiceReply asRep = (AdminServiceReply)
        sendAdminServiceRequest("getRFAdminAccounts");
    return (Hashtable)asRep._rply;
  }

  public void setAdminAccountPasswords(Hashtable accounts) throws ConnectorXcp
  {
    ChangeRFAccountsRequest crfReq = new ChangeRFAccountsRequest("setRFAdminAccounts",
        _token,
        accounts);
    sendRequestToService(crfReq, "AdminService");
  }

  private Object sendAdminServiceRequest(String functionName) throws ConnectorXcp
  {
    // Passes a null service name for requests that address the admin service itself.
    return sendAdminServiceRequest(functionName, null);
  }

  private Object sendAdminServiceRequest(String functionName, String serviceName) throws ConnectorXcp
  {
    AdminServiceRequest asReq = new AdminServiceRequest(functionName, _token, serviceName);
    return sendRequestToService(asReq, "AdminService");
  }

  private Object sendRequestToService(String functionName, String toService)
    throws ConnectorXcp
  {
    // Builds a request without a service name; toService picks which service on the host receives
    // it.
    AdminServiceRequest asReq = new AdminServiceRequest(functionName, _token);
    return sendRequestToService(asReq, toService);
  }

  private Object sendRequestToService(AdminServiceRequest asReq, String toService)
    throws ConnectorXcp
  {
    Object reply = null;
    try {
      // Central send path used by every request except changeSettings.
      reply = RequestSender.sendServiceRequest(_hci,
                                               toService,
                                               asReq);
    }
    catch (edu.cyverix.exception.GenericXcp gXcp) {
      throw new ConnectorXcp("send service request failed", gXcp);
    }

    // A null reply is an error, while a NullObject reply below is the server's way of saying "no
    // result" and comes back as null.
    if (reply == null) {
      throw new ConnectorXcp("reply is null");
    }

    if (reply instanceof NullObject) {
      return null;
    }

    // A reply of any other type fails here with an unchecked ClassCastException rather than
    // ConnectorXcp.
    AdminServiceReply asRep = (AdminServiceReply)reply;

    if (asRep._exception != null) {
      throw new ConnectorXcp("reply contains exception", asRep._exception);
    }

    return asRep;
  }

  /**
   * Reads a stream where each message is a decimal length line followed by that many bytes, and
   * appends each message to the window until closed.
   */
  class RemoteLoggerClient extends Thread
  {
    RemoteLoggerClient(AdminServiceWnd asWnd)
    {
      _asWnd = asWnd;
      _closed = false;
    }

    public void run()
    {
      try {
        _commHelper = startRemoteLogging();

        while (!_closed) {
          try {
            String sizeStr = _commHelper.receiveLine();
            int size = Integer.parseInt(sizeStr);
            byte[] b = _commHelper.receiveBlob(size);
            // Decoded with the platform default charset.
            String s = new String(b);

            _asWnd.addLogMessage(s);
          }
          catch (Exception xcp) {
            // The connection is always closed first; the loop then either stops, when the loss was
            // expected, or reconnects and keeps reading.
            _commHelper.closeConnection();

            if (_shuttingDown || _closed) {
              throw xcp;
            }
            else {
              xcp.printStackTrace();

              // reconnect after an unexpected loss of the connection
              _commHelper = startRemoteLogging();
            }
          }
        } // while
      }
      catch (Exception xcp) {
      if (_shuttingDown || _closed) {
          return;
      }
      else {
        xcp.printStackTrace();

          _asWnd.showMessageAndExit(null, "Connection to Place has been lost.");
      }
      }
      finally {
        // Runs on every exit path so _closed is set and the connection released.
        terminate();
      }
    }

    public void terminate()
    {
      try {
      // Set before closing so that the read error the close causes in run is seen as expected.
      _closed = true;
      _commHelper.closeConnection();
      }
    catch (Exception xcp) {
    }
    }

    private AdminServiceWnd _asWnd;
    private CommHelper _commHelper;
    private boolean    _closed;
  }

  private HostConnectionInfo _hci;
  private Object _token = null;
  Hashtable _serviceStatus;
  private Hashtable  _serviceClass = new Hashtable();
  private RemoteLoggerClient _rlClient;
  private int _buildVersion;
  private boolean _shuttingDown;
}
