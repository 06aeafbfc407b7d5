/*
 * Runs a discussion-thread service inside the server: it receives request events, checks the
 * caller's project permissions, and calls the matching public method of the discussion thread by
 * reflection. It also sends e-mail notices on two paths. A background thread mails each new
 * message as soon as it is posted. A daily timer task mails a digest built from per-thread message
 * trackers. The server must call runService (through initService) before requests are served,
 * since it sets the server, manager, method table, mail sender, tracker manager and timer that the
 * other members rely on.
 */
package nlk.dtservice;

import edu.cyverix.exception.GenericXcp;
import edu.cyverix.io.CommHelper;
import edu.cyverix.server.Service;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.Vector;

import nlk.acl.NewCmapACLManager;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.dtservice.data.dt.DTProperties;
import nlk.dtservice.data.message.DTMessage;
import nlk.dtservice.event.DTServiceRequestEvt;
import nlk.dtservice.event.DTServiceRequestRepEvt;
import nlk.dtservice.notifier.MailSender;
import nlk.dtservice.notifier.MessageTracker;
import nlk.dtservice.notifier.MessageTrackerManager;
import nlk.dtservice.notifier.Notifier;
import nlk.dtservice.utils.NullParameter;
import nlk.dtservice.utils.Utils;
import nlk.event.serviceRequest.ServiceRequestEvt;
import nlk.exception.dt.DTXcp;
import nlk.exception.resio.ResioXcp;
import nlk.resio.CMapServerListener;
import nlk.resio.PrivServer;
import nlk.resio.ResourceTable;
import nlk.resio.ServiceRequest;

public class DiscussionThreadService extends Service implements CMapServerListener {
  public static final String SERVICE_NAME = "DiscussionThreadService";
  /***** Start of function names selectors *****/
  public static final String REMOVE_SERVICE_FUNCTION					= "remove";
  /**
   * Apart from create, each selector is used as a key into _methods, so it must match the name of
   * a public method of DiscussionThreadImpl.
   */
  public static final String GET_USER_EMAIL_NOTIFICATION_SERVICE_FUNCTION				= "getUserEmailNotification";
  public static final String SET_USER_EMAIL_NOTIFICATION_SERVICE_FUNCTION				= "setUserEMailNotification";
  public static final String CREATE_SERVICE_FUNCTION 					= "create";
  public static final String ADD_USER_SERVICE_FUNCTION  				= "addUser";
  public static final String GET_RESOURCEINFO_SERVICE_FUNCTION	 		= "getResourceInfo";
  public static final String GET_HEADERS_SERVICE_FUNCTION				= "getHeaders";
  public static final String GET_MESSAGE_SERVICE_FUNCTION				= "getMessage";
  public static final String GET_ATTACHMENTS_SERVICE_FUNCTION			= "getAttachments";
  public static final String GET_SERVICE_FUNCTION						= "get";
  public static final String POST_MESSAGE_SERVICE_FUNCTION  			= "postMessage";
  public static final String SET_PROPERTIES_SERVICE_FUNCTION 			= "setProperties";
  public static final String GET_PROPERTIES_SERVICE_FUNCTION 			= "getProperties";
  public static final String GET_USERS_SERVICE_FUNCTION		 			= "getUsers";
  public static final String GET_PROJECTID_SERVICE_FUNCTION  			= "getProjectId";
  /***** End of function names selectors *****/

  protected Timer _timer;
  protected MailSender _mailSender;
  /**
   * Built when the field is initialized and started in the constructor, before runService runs; it
   * stays blocked on an empty queue until requestService queues a posted message, so it does not
   * touch _dtManager before it is set.
   */
  protected PerMessageNotifier _msgNotifier = new PerMessageNotifier();
  protected MessageTrackerManager _trackerManager;

  /**
   * Fallback credentials for checkPermission when a request carries no accounts list: a Vector
   * holding one inner Vector of two "guest" strings.
   */
  protected Vector _guestAccount;

  public static final String IMAPD = "imapd";
  public static final String IMAPD_WIN = "imapd.exe";

  public static boolean getInitStatus()
  {
    return initStatus;
  }

  public DiscussionThreadService() {
    _msgNotifier.start();
    _guestAccount = new Vector();
    Vector guest = new Vector();
    guest.add("guest");
    guest.add("guest");
    _guestAccount.add(guest);
  }

  private static final int MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000;

      //called by server
  public void restartService() {
    if (_timer != null)
      _timer.cancel();

    // Runs as a daemon timer, so a pending digest does not keep the JVM alive; the previous timer
    // is cancelled first so that only one daily task is scheduled.
    _timer = new Timer(true);
    // first digest at the next day boundary, then once per day
    long msTillNextDay = MILLISECONDS_PER_DAY - (System.currentTimeMillis() % MILLISECONDS_PER_DAY);
    // The delay is measured from the epoch, so it lands on the next UTC midnight; for example, at
    // 21,600,000 ms past midnight (06:00 UTC) the first run comes 64,800,000 ms later.
    _timer.schedule(new PerDayNotifier(), msTillNextDay, MILLISECONDS_PER_DAY);

    _running = true;
  }

  protected class PerDayNotifier extends java.util.TimerTask {
    public PerDayNotifier() {
      System.out.println("NOTIFIER CREATED");
    }

    /**
     * For each tracker, loads the thread it points to, joins the text of every tracked message
     * still readable, and empties the tracker with free() before mailing. Failures are caught per
     * tracker so that one bad thread does not stop the digests of the others.
     */
    public void run() {
      try {
        Iterator trackers = _trackerManager.getMessageTrackers();
        while (trackers.hasNext()) {
          try {
            MessageTracker tracker = _trackerManager.getMessageTracker((String) trackers.next());
            if (tracker != null) {
              ObjectId projectId = tracker.getProjectId();
              ObjectId dtId = tracker.getDiscussionThreadId();
              ResourceInfo dtResInfo = _privServer.getResourceInfo(projectId, dtId);
              DiscussionThread dt = _dtManager.getDiscussionThread(projectId, dtResInfo);
              StringBuffer msgBuffer = new StringBuffer();
              while (tracker.hasMoreMessageIds()) {
                String msgId = tracker.nextMessageId();
                if (msgId != null) {
                  DTMessage msg = dt.getMessage(msgId, Boolean.FALSE);
                  if(msg != null){
                    msgBuffer.append(msg.toString());
                  }
                }
              }
              tracker.free();
              // An empty buffer (no ids, or every message missing) sends no mail, though the
              // tracker has already been freed.
              if (msgBuffer.length() > 0) {
                Notifier notifier = (Notifier) dt;
                String subject = "Daily Digest for DT: " + dtResInfo.getResourceName();
                notifier.sendMessage(subject, msgBuffer.toString(), _mailSender, 2);
              }
            }
          } catch (ResioXcp xcp) {
          } catch (DTXcp xcp) {
          } catch (Exception xcp) {
          }
        }
      } catch (Exception xcp) {
      }
    }
  }

  /**
   * Producer/consumer queue: notifyMessage adds work under the vector's monitor and wakes the
   * worker, and run takes items one at a time in FIFO order.
   */
  protected class PerMessageNotifier extends Thread {
    protected class MessageToNotify {
      ObjectId _projectId;
      ResourceInfo _dtResInfo;
      String _msgId;
    }

    protected Vector _msgsToNotify = new Vector();

    public PerMessageNotifier() {
    }

    public void notifyMessage(ObjectId projectId, ResourceInfo dtResInfo, String msgId) {
      MessageToNotify msg = new MessageToNotify();
      msg._projectId = projectId;
      msg._dtResInfo = dtResInfo;
      msg._msgId = msgId;
      synchronized (_msgsToNotify) {
        _msgsToNotify.add(msg);
        _msgsToNotify.notify();
      }
    }

    public void run() {
      while (!this.isInterrupted()) {
        MessageToNotify msg = null;
        try {
          synchronized (_msgsToNotify) {
            // Waiting in a loop guards against spurious wakeups; an item is removed only while the
            // lock is held, so a concurrent add cannot be lost.
            while (_msgsToNotify.isEmpty()) {
              _msgsToNotify.wait();
            }
            msg = (MessageToNotify) _msgsToNotify.remove(0);
          }
        } catch (InterruptedException intXcp) {
          System.out.println("DiscussionThreadService: Per Message Notifier thread has been interrupted");
        }
        // msg stays null when the wait was interrupted, so that pass sends nothing; entries with
        // any null field are dropped silently.
        if (msg != null && msg._projectId != null && msg._dtResInfo != null && msg._msgId != null) {
          try {
            DiscussionThread dt = _dtManager.getDiscussionThread(msg._projectId, msg._dtResInfo);
            if (dt != null) {
              Notifier notifier = (Notifier) dt;
              try {
                DTMessage dtMsg = dt.getMessage(msg._msgId, Boolean.FALSE);

                String subject = "New Message arrived to DT: " + msg._dtResInfo.getResourceName();
                // Any failure reading or mailing one message is logged and the worker goes on to
                // the next queued item.
                notifier.sendMessage(subject, dtMsg.toString(), _mailSender, 1);
              } catch (Exception xcp) {
                System.out.println("DiscussionThreadService: EXCEPTION WHEN TRYING TO NOTIFY ");
                xcp.printStackTrace();
              }
            }
          } catch (DTXcp dtXcp) {
            System.out.println("DiscussionThreadService: EXCEPTION GETTING DT");
            dtXcp.printStackTrace();
          }
        }
      }
    }
  }

  protected PrivServer _privServer;
  protected DiscussionThreadManager _dtManager;
  protected HashMap _methods;
  protected boolean _running;

  /**
   * Sets up all shared state, then builds the method table and schedules the daily digest in the
   * same way as restartService. Any exception clears the static initStatus, which initService
   * reads afterwards.
   */
  public void runService(PrivServer privServer) {
    try {
      System.out.println("STARTING DT SERVICE");
      _privServer = privServer;
      _dtManager = new DiscussionThreadManager(privServer);
      _methods = new HashMap();
      _mailSender = new MailSender();
      _trackerManager = new MessageTrackerManager(new File(PrivServer.getWorkingDirectory()));

      // table of plain public methods of the DT implementation, invoked by service function name
      Method[] methods = DiscussionThreadImpl.class.getMethods();
      for(int i = 0; i < methods.length; i++) {
        // The modifiers must equal PUBLIC exactly, so public methods that are also static, final
        // or synchronized (for example 1 + 16 = 17 for public final) are left out; with overloads,
        // the last one seen under a name replaces the earlier ones.
        if(methods[i].getModifiers() == Modifier.PUBLIC) {
          System.out.println("METHOD: " + methods[i].getName());
          _methods.put(methods[i].getName(), methods[i]);
        }
      }
      if (_timer != null)
        _timer.cancel();

      _timer = new Timer(true);
      long msTillNextDay = MILLISECONDS_PER_DAY - (System.currentTimeMillis() % MILLISECONDS_PER_DAY);
      _timer.schedule(new PerDayNotifier(), msTillNextDay, MILLISECONDS_PER_DAY);

      _running = true;
    }
    catch(Exception xcp) {
      System.err.println("PROBLEMS RUNNING DT SERVICE");
      xcp.printStackTrace();
      initStatus = false;
    }
  }

  public boolean stopService() {
    _running = false;
    if (_timer != null)
      _timer.cancel();
    _timer = null;
    return true;
  }

  /**
   * Returns null when the service is stopped or the parameter is not a DTServiceRequestEvt;
   * otherwise it always returns a reply event that holds either a "result" entry or an exception.
   */
  public Serializable requestService(ServiceRequest serviceRequest, boolean isLocalRequest) {
    if (!_running)
      return null;
    System.out.println("SERVING REQUEST TO DT SERVICE");
    ServiceRequestEvt serviceRequestEvt = (ServiceRequestEvt) serviceRequest.getServiceParam();
    DTServiceRequestRepEvt repEvt = null;
    if (serviceRequestEvt instanceof DTServiceRequestEvt) {
      DTServiceRequestEvt dtEvt = (DTServiceRequestEvt) serviceRequestEvt;
      repEvt = new DTServiceRequestRepEvt(dtEvt);
      try {
        Serializable result = null;
        if (dtEvt.getServiceFunction().equals(CREATE_SERVICE_FUNCTION)) {
          // Creation needs "annotate" on the project; if the event has no "properties", result
          // stays null and the reply carries no "result" entry.
          checkPermission(serviceRequest, dtEvt.getProjectId(), "annotate");
					DTProperties properties = (DTProperties) dtEvt.get("properties");
					if(properties != null) {
						DiscussionThread dt = _dtManager.createDiscussionThread(dtEvt.getProjectId(), dtEvt.getResourceInfo(), properties);					
						if(dt != null) {
							result = Boolean.TRUE;						
						} else {
							result = Boolean.FALSE;						
						}
					}
        } else {
          String function = dtEvt.getServiceFunction();
          if(function.equals(GET_HEADERS_SERVICE_FUNCTION) || function.equals(GET_MESSAGE_SERVICE_FUNCTION) ||
              function.equals(GET_ATTACHMENTS_SERVICE_FUNCTION) || function.equals(GET_RESOURCEINFO_SERVICE_FUNCTION) ||
              function.equals(GET_PROPERTIES_SERVICE_FUNCTION) || function.equals(GET_PROJECTID_SERVICE_FUNCTION) ||
              function.equals(GET_USER_EMAIL_NOTIFICATION_SERVICE_FUNCTION) || function.equals(GET_USERS_SERVICE_FUNCTION)) {
            // Read-type calls pass with "read" and fall back to "annotate"; if both fail, the
            // exception from the second check goes to the Throwable handler.
            try {
              checkPermission(serviceRequest, dtEvt.getProjectId(), "read");
            } catch (Exception xcp) {
              checkPermission(serviceRequest, dtEvt.getProjectId(), "annotate");
            }
          } else if(function.equals(POST_MESSAGE_SERVICE_FUNCTION) || function.equals(ADD_USER_SERVICE_FUNCTION) || function.equals(SET_USER_EMAIL_NOTIFICATION_SERVICE_FUNCTION)) {
            try {
              checkPermission(serviceRequest, dtEvt.getProjectId(), "annotate");
            } catch (Exception xcp) {
              checkPermission(serviceRequest, dtEvt.getProjectId(), "annotate");
            }
          } else  if(function.equals(SET_PROPERTIES_SERVICE_FUNCTION)) {
            checkPermission(serviceRequest, dtEvt.getProjectId(), "admin");
          } else  if(dtEvt.getServiceFunction().equals(REMOVE_SERVICE_FUNCTION)) {
            checkPermission(serviceRequest, dtEvt.getProjectId(), "add_modify_delete_resources");
          } else {
            // Any selector not listed above is refused before dispatch, so a new DT method must
            // also be added to one of these permission groups.
            System.out.println("DT-SERVICE: WARNING!!! Unchecked operation: " + function);
            throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR);
          }
          DiscussionThread dt = _dtManager.getDiscussionThread(dtEvt.getResourceInfo().getResourceId(), dtEvt.getResourceInfo());
          if (dt != null) {
            // A call with no indexed parameters becomes a null argument array, which Method.invoke
            // accepts for a method with no arguments.
            Object[] parameterArray = buildParameterArray(serviceRequestEvt);
            if(parameterArray != null && parameterArray.length == 0)
              parameterArray = null;
            System.out.println("DT-> Calling method " + serviceRequestEvt.getServiceFunction() + "(...)");
            Method method = (Method) _methods.get(serviceRequestEvt.getServiceFunction());
            // Exceptions thrown inside the DT method arrive wrapped in InvocationTargetException
            // and are unwrapped in the Throwable handler below.
            result = (Serializable) method.invoke(dt, parameterArray);
            // The manager's handle is released only after remove has succeeded on the thread.
            if(dtEvt.getServiceFunction().equals(REMOVE_SERVICE_FUNCTION))
              _dtManager.releaseDiscussionThread(dtEvt.getResourceInfo());

            if(dtEvt.getServiceFunction().equals(POST_MESSAGE_SERVICE_FUNCTION)) {
              Notifier notifier = (Notifier) dt;
              // postMessage is expected to return the new message id; it is queued for immediate
              // mail, and it is also added to the daily tracker when the thread asks for digests.
              String msgId = (String) result;
              _msgNotifier.notifyMessage(dtEvt.getResourceInfo().getResourceId(), dtEvt.getResourceInfo(), msgId);
              if (notifier.shouldSendDailyDigest()) {
                try {
                  MessageTracker tracker = _trackerManager.getMessageTracker(dtEvt.getResourceInfo().getResourceId(), dtEvt.getProjectId());
                  if (tracker != null) {
                    tracker.addMessageId(msgId);
                  }
                } catch (Exception xcp) {
                  //nothing to do
                }
              }
            }
          }
        }
        if (result != null) {
          repEvt.put("result", result);
        }
      }
      catch(DTXcp xcp) {
        System.out.println("DT->Caught DTXcp " + xcp.getInformation());
        xcp.printStackTrace();
        // For DT_EXISTS, the reply exception carries the id of the existing resource with the same
        // name and DT MIME type, so the client can refer to it.
        if(xcp.getCode() == DTXcp.DT_EXISTS) {
          ObjectId id = null;
          try {
            id = _privServer.findResourceIdByNameAndMIMEType(dtEvt.getProjectId(), dtEvt.getResourceInfo().getResourceName(), Utils.DT_MIMETYPE);
          } catch (ResioXcp resioXcp) {
            resioXcp.printStackTrace();
          }
          repEvt.setException(new DTXcp(xcp.getCode(), id.toString()));
        } else {
          repEvt.setException(xcp);
        }
      }
      catch(Throwable e) {
        Throwable t = e;
        if(t instanceof java.lang.reflect.InvocationTargetException)
          t = ((java.lang.reflect.InvocationTargetException)t).getTargetException();
        // Access-denied errors are passed back without a stack trace, since they are an expected
        // result of the permission checks.
        if(t instanceof ResioXcp) {
          ResioXcp resioXcp = (ResioXcp) t;
          if(resioXcp.getCode() != ResioXcp.ACCESS_DENIED)
            t.printStackTrace();
          repEvt.setException(resioXcp);

        } else
          t.printStackTrace();
        // Clients receive a GenericXcp: a GenericXcp is passed through as it is, and anything else
        // is wrapped using only its message text.
        if(t instanceof GenericXcp) {
          System.out.println("GenericXcp: " + t.getMessage());
          repEvt.setException((GenericXcp) t);
        } else {
          System.out.println("Not GenericXcp ... wrapping it up");
          repEvt.setException(new GenericXcp(t.getMessage()));
        }

      }
    }
    return repEvt;
  }

  public Serializable requestToService(Serializable request, boolean isLocalRequest) {
    if (request instanceof ServiceRequest)
      return requestService((ServiceRequest) request, isLocalRequest);
    else
      return null;
  }

  //called by server
  public String getServiceName() {
    return SERVICE_NAME;
  }

  //called by server
  public String getServiceType() {
    return null;
  }

  /**
   * Success depends on the static initStatus, which starts true and is only ever set to false by a
   * failed runService.
   */
  public boolean initService() {
    runService(PrivServer.getPrivServer());
    if(getInitStatus())
      return true;
    else{
      System.err.println("[DISCUSSIONTHREAD] Error: initService failed");
      return false;
    }

  }

  public boolean okToStopService() {

    return stopService();
  }

  /**
   * Reads parameters under the keys "0", "1", ... in order and stops at the first missing key; for
   * example "0"->"abc", "1"->NullParameter with no "2" gives ["abc", null]. A NullParameter marker
   * becomes a real null, since a plain null value would end the loop.
   */
  private Object[] buildParameterArray(ServiceRequestEvt serviceRequestEvt){
    Vector elements = new Vector();
    Object o;
    for (int i = 0; (o = serviceRequestEvt.get(Integer.toString(i))) != null; i++) {
      if(o instanceof NullParameter)
        o = null;
      elements.addElement(o);
    }

    return elements.toArray();
  }

  private void checkPermission(ServiceRequest request, ObjectId projectId, String permission) throws ResioXcp {
    System.out.println("DT->checkPermission()");
    // the bypass flag holds for this request only
    if (Boolean.TRUE.equals(((DTServiceRequestEvt) request.getServiceParam()).canBypassPermissions())){
      System.out.println("DT->Bypass Permissions");
      return;
    }
    System.out.println("DT->Checking Permissions");
    Vector accountsList = request.getAccountsList();
    if (accountsList == null) {
      // A request with no accounts list is checked as the guest account.
      accountsList = _guestAccount;
    }
    // This throws ResioXcp when none of the accounts holds the permission on the project;
    // returning normally means access is granted.
    NewCmapACLManager.checkPermission(accountsList, permission, projectId);

  }


  public void handleRequest(CommHelper commHelper, boolean isLocalRequest) {

  }

  public Hashtable getAttributes() {
    return null;
  }

  public void projectAclModified(ObjectId serverId, ObjectId folderId) {

  }

  public void resourceRead(ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable serviceParam) {

  }

  public void resourceReaderRequested(ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable serviceParam) {

  }

  public void resourceTokenReleased(ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable serviceParam) {

  }

  public void resourceAdded(ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable serviceParam) {

  }

  /**
   * Moves an existing tracker from the old folder to the new one, so the daily digest still finds
   * the thread under its new project; errors are only logged.
   */
  public void resourceMoved(ObjectId serverId, ObjectId oldFolderId, ObjectId newFolderId, ObjectId resourceId, Hashtable serviceParam) {
    try {
      MessageTracker tracker = _trackerManager.getMessageTracker(oldFolderId, resourceId, false);
      if (tracker != null) {
        tracker.setProjectId(newFolderId);
      }
    }
    catch (Exception xcp){
      xcp.printStackTrace();
    }

  }

  public void resourceDeleted(ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable serviceParam) {

  }

  public void resourceDeleted(ObjectId serverId, ObjectId folderId, ObjectId resourceId, boolean folder, Hashtable serviceParam) {
  }

  public void resourceModified(ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable serviceParam) {

  }

  public void resourceReplaced(ObjectId newServerId, ObjectId newFolderId, ObjectId newResourceId, Hashtable serviceParam) {

  }

  public void resourceInfoChanged(ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable serviceParam) {

  }

  public void reindexingComplete(ResourceTable resourceTable) {

  }

  public void rootDirectoryChanged() {

  }

  public void clientCollaborationChanged(boolean joined, ObjectId resourceId, Hashtable extraInfo) {

  }

  public void clientCollaborationChatSent(ObjectId resourceId, Hashtable extraInfo) {

  }

  private static boolean initStatus = true;
}
