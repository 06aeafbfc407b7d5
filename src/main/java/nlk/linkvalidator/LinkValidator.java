/*
 * Checks the resource links of concept maps on a worker thread. run takes ResourceLinkBuilders one
 * by one from a shared LinksWorkShop and passes each to isLinkBroken. A non-null result is handed
 * back to the workshop as a link to fix. isLinkBroken asks the core, through blocking
 * EventSynchronizer calls made with guest credentials, for a reader on the resource. If that fails
 * it retries with the map's own server and then with the map's project, and it then sorts the
 * outcome into an error code. The workshop's flags decide when the loop stops, and when it does
 * the thread tells the workshop that it has finished.
 */
package nlk.linkvalidator;

import core.base.Core;
import core.exception.InvalidParameterXcp;
import core.util.EventSynchronizer;

import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.event.resourceManager.GetFolderPathToResourceEvt;
import nlk.event.resourceManager.GetFolderPathToResourceRepEvt;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.exception.resio.ResioXcp;

/**
 * Each instance is a thread named "LinkValidator" and is meant to be started once and left to end
 * its run loop.
 */
public class
LinkValidator extends Thread
{


  //_________________________________________________
  public
  LinkValidator(LinksWorkShop linksWorkShop,
                LinkValidatorMod mod, Core core)
  {
    _linksWorkShop = linksWorkShop;
    _end = false;
    _mod = mod;
    _core = core;
    setName("LinkValidator");
  }




  //_________________
  public void
  run()
  {
    // The loop stops when the workshop is cancelled or when it reports that no more resources will
    // be handed out, which is checked after each item.
    while (!_end && !_linksWorkShop.isCaneled()) {
      // The workshop may return null when no resource is ready yet; the end flag is still
      // refreshed on that pass.
      ResourceLinkBuilder rlinkB = _linksWorkShop.getResourceToValidate();
      if (rlinkB != null) {
        // The concept and link labels are published to the workshop before the check starts, so
        // they describe the link currently being checked.
        _linksWorkShop.setActualConcept(rlinkB.getConceptLabel());
        _linksWorkShop.setActualRLink(rlinkB.getResourceLinkLabel());
        Object[] info = isLinkBroken(rlinkB);
        if (info != null) {
          _linksWorkShop.putResourceToFix(info);
        }
        else {
          rlinkB = null;
        }
      }
      _end = _linksWorkShop.endGettingResourcesToValidate();
    }
    // Called once the loop has ended, including after a cancel.
    _linksWorkShop.setEndPuttingUrlsToValidate();
  }




  //__________________________________________________________________
  public Object[]
  isLinkBroken(ResourceLinkBuilder rlinkB)
  {
    GetResourceReaderRepEvt grevt = null;
    ObjectId svrId = rlinkB.getResRefServerId();
    ObjectId prjId = rlinkB.getResRefProjectId();
    ObjectId resId = rlinkB.getResRefResId();

    try {
      // Tries up to three id pairs: first the link's own server and project, then the map's server
      // with the link's project, then the map's server with the map's project. For example, a link
      // that fails on server A and project P is retried on the map's server S with P, then on S
      // with the map's project Q. The loop stops on the first reply that has a reader, or once
      // neither id can be changed.
      while (true) {
        GetResourceReaderEvt getResourceReaderEvt = new
          GetResourceReaderEvt(_mod, svrId, prjId, resId, "guest", "guest",
                               null);
        EventSynchronizer eventSync = new EventSynchronizer(_core, _mod);
        eventSync.addEventToPost(getResourceReaderEvt);
        eventSync.addExpectedReplyEvent(new GetResourceReaderRepEvt());
        eventSync.setNrExpectedReplies(1);
        // A timeout of -1 and synchronous execution make this call wait on the current non-Swing
        // thread until the reply arrives.
        eventSync.setTimeout(-1);
        eventSync.go(0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
        grevt = (GetResourceReaderRepEvt)eventSync.getReplyEvent();
        if (grevt != null && grevt._resourceReader != null) {
          break;
        }
        else {
          // retry with the map's server, then with the map's project
          if (svrId != rlinkB.getCmapServerId()) {
            svrId = rlinkB.getCmapServerId();
          }
          else {
            if (prjId != rlinkB.getCmapProjectId()) {
              prjId = rlinkB.getCmapProjectId();
            }
            else break;
          }
        }
      }
    }
    catch(Exception e) {System.out.println("==Exception getting the GetResourceReaderRepEvt");}
    // A missing reply, for example after an exception in the loop, means the link is not reported
    // as broken.
    if (grevt == null) {
      return null;
    }

    ResioXcp resXcp = grevt._exception;
    if (resXcp != null) {
      System.out.println(resXcp.getErrMsg());
      System.out.println(resXcp.getErrorMsg());
      int code = resXcp.getCode();
      String msg = resXcp.getErrorMsg();
      // A server error with no message of its own is reported with the moved-or-deleted text, but
      // it keeps the server's code.
      if (msg == null) {
        msg = "The resource has been moved or deleted";
      }
      return getVectorData(code, msg, rlinkB);
    }

    //Alert if the resource was moved or deleted
    else if(!areEquals(grevt._resourceReader.getResourceInfo(), rlinkB)) {
      String msg = "The resource has been moved or deleted";
      int code = 56;
      return getVectorData(code, msg, rlinkB);
    }

    //Alert if resource is Local
    else if(!_mod.isLocalMap(rlinkB) && _mod.isLocalResource(rlinkB)  && _mod.isResourceInServer(rlinkB)){
      String msg = "The resource has been moved or deleted";
      int code = 57;
      return getVectorData(code, msg, rlinkB);
    }

    //Internet URLs are queued to be checked separately
    else if(rlinkB.getRlinkMIMEType().toString().equalsIgnoreCase("text/x-url")) {
        _linksWorkShop.putURLtoCheck(rlinkB);
        return null;
    }

    //Resource without name gets code -1
    else if(rlinkB.getRlinkResourceName()==null){
      // The ids that produced the reader, which may be fallback ids, are saved on the link before
      // it is reported with code -1.
      rlinkB.setGoodProjectId(prjId);
      rlinkB.setGoodServerId(svrId);

      return getVectorData(-1, "No name", rlinkB);
    }

    else {

      return null;
    }
  }




  //_____________________________________________________________________________
  public static Object[]
  getVectorData(int code, String errorMsg, ResourceLinkBuilder rl)
  {
    Object[] dataVector = new Object[3];
    dataVector[0] = code;
    dataVector[1] = errorMsg;
    dataVector[2] = rl;
    return dataVector;
  }




  //_______________________________________________________________
  public boolean
  areEquals(ResourceInfo ri, ResourceLinkBuilder rlinkB)
  {
    boolean value = false;

    try {
      //getting the folder path to the resource
      GetFolderPathToResourceEvt gfpr = new GetFolderPathToResourceEvt(
        _mod, ri.getCachedServerId(), ri.getCachedProjectId(),
        ri.getResourceId(), "guest", "guest");
      EventSynchronizer eventSyncF = new EventSynchronizer(_core,_mod);
      eventSyncF.addEventToPost(gfpr);
      eventSyncF.addExpectedReplyEvent(new GetFolderPathToResourceRepEvt());
      eventSyncF.setNrExpectedReplies(1);
      eventSyncF.setTimeout(-1);
      eventSyncF.go(0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
      GetFolderPathToResourceRepEvt gfprr = (GetFolderPathToResourceRepEvt) eventSyncF.getReplyEvent();
      if (equalsVectors(rlinkB.getCachedPathToResource(), gfprr._folderPath) &&
          rlinkB.getResRefServerId().equals(ri.getCachedServerId()) &&
          rlinkB.getResRefProjectId().equals(ri.getCachedProjectId()) &&
          (rlinkB.getRlinkResourceName() == null ||
           rlinkB.getRlinkResourceName().equals(ri.getResourceName())) &&
          rlinkB.getResRefResId().equals(ri.getResourceId())){
        value = true;
      }
    }
    catch(InvalidParameterXcp xcp){xcp.printStackTrace();}
    catch(Exception e){}

    return value;
  }




  //____________________________________________________________
  public boolean
  equalsVectors(Vector first, Vector second)
  {
    if (first.size() != second.size()) {
      return false;
    }
    for (int i=0; i<first.size(); i++) {
      if (!first.elementAt(i).equals(second.elementAt(i))) {
        return false;
      }
    }
    return true;
  }




  //////////////
  //   DATA   //
  //////////////

  protected LinksWorkShop _linksWorkShop;
  /**
   * Public so that it can be set from outside; run also overwrites it from the workshop after
   * every item.
   */
  public boolean _end;
  protected LinkValidatorMod _mod;
  protected Core _core;
  private boolean _iAmTheLastOne;
  private Vector _urlsToCheck;


}
