/*
 * Opens a resource off the caller's thread: run posts a GetResourceReaderEvt through an
 * EventSynchronizer, reads back the reply, then posts a ShowResourceInWnd_ResReaderEvt carrying
 * the reader and the view hints to the core. The fields are set once in the constructor and only
 * read in run. Every failure is printed with the resource name and none reaches the caller.
 */
package nlk.util;

import core.base.Core;
import core.base.Module;
import core.util.EventSynchronizer;

import nlk.base.ObjectId;
import nlk.base.ResourceReader;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.event.resourceViewerFactory.ShowResourceInWnd_ResReaderEvt;

public class OpenResourceThread extends Thread {
  private Core _core;
  private Module _module;
  private ObjectId _serverId;
  private ObjectId _folderId;
  private ObjectId _resourceId;
  private String _resourceName;
  private String _viewHints;

  public OpenResourceThread(Core core, Module module, ObjectId serverId, ObjectId folderId, ObjectId resourceId, String resourceName, String viewHints) {
    _core = core;
    _module = module;
    _serverId = serverId;
    _folderId = folderId;
    _resourceId = resourceId;
    _resourceName = resourceName;
    _viewHints = viewHints;
  }


  public void run() {
    try {
      // Get a ResourceReader for the selected resource
      GetResourceReaderEvt getResourceReaderEvt =
              new GetResourceReaderEvt(_module, _serverId, _folderId, _resourceId, "guest", "guest", null);

      // The synchronizer gets the request, the reply type to match and a count of one reply;
      // getReplyEvent's result is then cast to GetResourceReaderRepEvt.
      EventSynchronizer eventSync = new EventSynchronizer(_core, _module);
      eventSync.addEventToPost(getResourceReaderEvt);
      eventSync.addExpectedReplyEvent(new GetResourceReaderRepEvt());
      eventSync.setNrExpectedReplies(1);
      eventSync.setTimeout(-1);
      eventSync.go(0L, 17);
      GetResourceReaderRepEvt repEvt = (GetResourceReaderRepEvt)eventSync.getReplyEvent();

      // A reply without a reader has its _exception stack trace printed, and no show event is
      // posted.
      if (repEvt._resourceReader == null) {
          System.err.println("CBR Module (openResource): An error occurred when accessing the selected resource '"+_resourceName+"'");
          repEvt._exception.printStackTrace();
      }
      else {
        ResourceReader rr = repEvt._resourceReader;

        // Now ask for the resource to be shown in a window
        try {
          ShowResourceInWnd_ResReaderEvt showResourceEvt = new ShowResourceInWnd_ResReaderEvt(_module);
          showResourceEvt.resReader = rr;
          showResourceEvt.viewHints = _viewHints;
          _core.postModuleEvt(showResourceEvt);
        } catch (Exception xcp) {
          System.err.println("CBR Module (openResource): An error occurred when accessing the selected resource '"+_resourceName+"'");
          xcp.printStackTrace();
        }
      }
    } catch (Exception xcp) {
      System.err.println("CBR Module (openResource): An error occurred when accessing the selected resource '"+_resourceName+"'");
      xcp.printStackTrace();
    }
  }

}
