package nlk.savestyle;

import core.base.Core;
import core.util.CoreOptionPane;
import core.util.EventSynchronizer;
import core.util.I18N;

import java.util.Hashtable;

import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.base.StyleSheet;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;

/**
 *
 * This class get a resource reader for a saved style resource and sets
 * the style sheet in the buffer to be applied to the structure
 *
 */
class LoadResource extends Thread {

   
    /**
     * Core Reference
     */
    protected Core _core;
    /**
     * ResourceInfo of style sheet to be loaded
     */
    private ResourceInfo _ri;
    /**
     * Module reference
     */
    private SaveStyleMod _mod;
    /**
     * Wnd reference
     */
    private SaveStyleWnd _ssWnd;
    /**
     * Event synchronizer
     */
    protected EventSynchronizer _eventSync;
    /**
     * refers to the origin of this instance
     */
    private boolean _isCallFromDragDrop;

    /**
     * refers to the error type
     */
   public static final int ERROR = 1;
    /**
     * reference to instance of internationalization
     */
 private     I18N _i18n;
    /**********************************************************************
     * LoadResource Constructor
     *
     *  Creates a new instance
     *
     * @param core_ pointer to the core
     * @param ri_ ResourceInfo of the style sheet to be loaded
     * @param mod_ reference to SaveStyleMod module for this module
     * @param ssWnd_ reference to SaveStyleWnd for this module
     * @param isCallFromDragDrop_ whether the load was started by drag and drop
     *********************************************************************/
    public LoadResource(Core core_, ResourceInfo ri_, SaveStyleMod mod_, SaveStyleWnd ssWnd_, boolean isCallFromDragDrop_) {

        
        _core = core_;
        _ri = ri_;
        _mod = mod_;
        _ssWnd = ssWnd_;
         // The text source is copied from the module's static field when this object is built.
         _i18n = SaveStyleMod._i18n;
        _isCallFromDragDrop = isCallFromDragDrop_;
    }
    /*****************************************************************
     * Load the style sheet applying ResourceReader
     *
     * @return the boolean value to check if the file has loaded succesfully
     ********************************************************************/
    protected boolean loadResource() {
        // Request a resource reader for the style sheet resource
        // identified by server, project and resource id
        GetResourceReaderEvt grre =
                new GetResourceReaderEvt(_mod,
                _ri.getCachedServerId(),
                _ri.getCachedProjectId(),
                _ri.getResourceId(),
                "guest",
                "guest",
                null);

        // This blocks the calling thread until a reply arrives. A null result means the exchange
        // itself failed.
        GetResourceReaderRepEvt grrevt = getResourceReaderEvtForStyles(grre);
        // On failure a dialog is shown and false is returned, so run() skips applying the style.
        if (grrevt == null || grrevt._exception != null) {
            // if an exception occurs when trying to load the file, this fact is reported with an OptionPane
            CoreOptionPane pane = new CoreOptionPane(_i18n.getString("resourceProblemTitle"), _i18n.getString("duplicateStyle(a)")+ _ri.getResourceName()+ " " + _i18n.getString("loadError"), ERROR);
            pane.showMessage();
            System.out.println("Fails trying to load the resourse...............");
            System.out.println("ServerId: "+ _ri.getCachedServerId() + " ProyectId: "+ _ri.getCachedProjectId() + " ResourceId: "+ _ri.getResourceId());
            return false;

    }
        // then get the reader from the event
        try {
            if (grrevt == null) {
            return false;
             }

            ResourceReader rr = grrevt._resourceReader;
            // A resource that is not a StyleSheet throws ClassCastException, which is handled by
            // the catch below.
            StyleSheet ss = (StyleSheet) rr.readResource();
         //loads the style sheet in the the buffer to be used in the aplyStyle function
         //later
            _mod._ssBuffer =ss;
            // The buffer takes the resource's name, id and info, so it refers to this resource.
            _mod._ssBuffer.setName(_ri.getResourceName());
            _mod._ssBuffer.setIdToNewId(_ri.getResourceId());
            _mod._ssBuffer.setResourceInfoRef(_ri);

            // The key joins the string forms of the three ids with no separator. For example,
            // server 1, project 2 and resource 30 give "1230". A null id throws here and ends up
            // in the catch.
            String key = _ri.getCachedServerId().toString() + _ri.getCachedProjectId().toString() +_ri.getResourceId().toString();
        
              // A normal load adds to the sheets already stored. A drag and drop first sets the
              // apply flag, then clears the table so it holds only this sheet.
              if(!_isCallFromDragDrop){
                     /* insert the style sheet and the id of the resource
                       into the hashtable _ssContainer */
                  _mod._ssContainer.put(key,_mod._ssBuffer);
              }else{
                 _mod.setApplyStyle(true);
                  _mod._ssContainer.clear();
                  _mod._ssContainer.put(key,_mod._ssBuffer); 
              }     
            return true;
        } catch(Exception e) {
            e.printStackTrace();
            // if an exception occurs when trying to load the file, this fact is reported with an OptionPane
            CoreOptionPane pane = new CoreOptionPane(_i18n.getString("resourceProblemTitle"), _i18n.getString("duplicateStyle(a)")+ _ri.getResourceName()+ " " + _i18n.getString("loadError"),ERROR);
            pane.showMessage();
            System.out.println("Fails trying to load the resourse...............");
            System.out.println("ServerId: "+ _ri.getCachedServerId() + " ProyectId: "+ _ri.getCachedProjectId() + " ResourceId: "+ _ri.getResourceId());
            return false;

        }
    }
    /********************************************************************
     * Gets the resource reader reply for the style sheet resource, waiting for a response.
     * @param grre GetResourceReaderEvt
     * @return corresponding GetResourceReaderRepEvt, or null on failure
     ********************************************************************/
    protected GetResourceReaderRepEvt getResourceReaderEvtForStyles(GetResourceReaderEvt grre) {
        System.out.println("***> getting StyleSheet Resource on "+Thread.currentThread());


        try {
            // A new synchronizer is made on every call and replaces the previous one in the field.
            _eventSync = new EventSynchronizer(_core, _mod);
            _eventSync.reset();
            _eventSync.addEventToPost(grre);
            _eventSync.addExpectedReplyEvent(new GetResourceReaderRepEvt());
            _eventSync.setNrExpectedReplies(1);
            _eventSync.setTimeout(-1);
            _eventSync.go(0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
            return (GetResourceReaderRepEvt)
                    _eventSync.getReplyEvent();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /*************************************************************
     * Run method
     * 
     * this method enables setting the selected entities attribute subject to the load of
     * the style sheet and its application to them
     ***********************************************************/
    public void run() {
      // Selected entities are updated only after a successful load.
      if (loadResource()) {
        _mod.setSelectedEntitiesAttribute(_isCallFromDragDrop) ;
      }
}
}
