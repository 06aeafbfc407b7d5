/*
 * Connects the resource viewer factory to the core's event system. The core first calls
 * initialize, which stores the Core and publishes this instance through a static field. It then
 * calls addEvtHandlers, which subscribes three module events and the activation event of
 * FolderBrowserWnd windows. Registration events are forwarded to the factory's registerViewer.
 * Show-in-component and show-in-window requests are unpacked according to their concrete subclass,
 * passed to the matching factory overload, and answered with a reply event carrying the result or
 * the caught exception. Window activation updates the factory's record of the last active window
 * and its bounds.
 */
package nlk.resourceViewerFactory;

import core.base.Core;
import core.event.WndActivatedEvt;
import core.event.WndEvt;

import javax.swing.JComponent;

import nlk.event.resourceViewerFactory.RegisterResourceViewerEvt;
import nlk.event.resourceViewerFactory.ResourceCompShownEvt;
import nlk.event.resourceViewerFactory.ResourceWndShownEvt;
import nlk.event.resourceViewerFactory.ShowResourceInComponentEvt;
import nlk.event.resourceViewerFactory.ShowResourceInComponent_ResReaderEvt;
import nlk.event.resourceViewerFactory.ShowResourceInComponent_Res_ResInfoEvt;
import nlk.event.resourceViewerFactory.ShowResourceInComponent_SID_PID_ResInfoEvt;
import nlk.event.resourceViewerFactory.ShowResourceInComponent_URL_MIMETypeEvt;
import nlk.event.resourceViewerFactory.ShowResourceInComponent_URL_ResInfoEvt;
import nlk.event.resourceViewerFactory.ShowResourceInWindowEvt;
import nlk.event.resourceViewerFactory.ShowResourceInWnd_ResReaderEvt;
import nlk.event.resourceViewerFactory.ShowResourceInWnd_Res_ResInfoEvt;
import nlk.event.resourceViewerFactory.ShowResourceInWnd_SID_PID_ResInfoEvt;
import nlk.event.resourceViewerFactory.ShowResourceInWnd_URL_MIMETypeEvt;
import nlk.event.resourceViewerFactory.ShowResourceInWnd_URL_ResInfoEvt;
import nlk.exception.InvalidParameterXcp;
import nlk.resourceViewers.ResourceWnd;

/**
 * Implements both the core Module lifecycle and RVFListener; the factory it owns is built with
 * this object as its listener.
 */
public class ResourceViewerFactoryMod implements core.base.Module, RVFListener
   {
   public ResourceViewerFactoryMod(){ }
   
   
    //---------	============================================
    //			public:  METHODS  
    
   public void initialize (Core c) throws Exception
      {
      // Both fields are set here rather than in the constructor, so the static getter returns null
      // until the core has initialized the module, and a second initialize replaces the recorded
      // instance.
      _core = c;
      _this = this;
      }

   /**
    * Gives other code a static route to this module, and through it to _RVF; returns null before
    * initialize runs.
    */
   public static ResourceViewerFactoryMod getResourceViewerFactoryMod()
      {
      return _this;
      }




    //-----------------------------------------------------
    //  String mod.getName() - Implemented by Module
    //-----------------------------------------------------

   public String getName ()
      {
      return "Resource Viewer Factory Module";
      }




    //-----------------------------------------------------
    //  String mod.getVersion() - Implemented by Module       
    //-----------------------------------------------------

   public String getVersion ()
      {
      // Returns a new String object on each call with the same text.
      return new String("$Revision$");
      }



    //-----------------------------------------------------
    //  String mod.getDescription() - Implemented by Module 
    //-----------------------------------------------------

   public String getDescription ()
      {
      return "Allows viewers to register to display resouces with a specific MIMEType and " +
             "allows other modules to post events to have specific resources shown.";
      }


   /**
    * For now, the ResourceViewerFactoryMod does nothing in this regard.
    */
   public void registerDSTypes ()
      throws Exception
      { 
      }


   /**
    * For now, the ResourceViewerFactoryMod does nothing in this regard.
    */
   public void registerPopupTypes ()
      throws Exception
      {
      }

   /**
    * Adds no menus; this module works only through the events registered in addEvtHandlers.
    */
   public void addMenus ()
      throws Exception
      {
      }
   

   /**
    * Handlers are named by string, so renaming HandleRegisterResourceViewer,
    * HandleShowResourceInComponent, HandleShowResourceInWindow or hndlWndEvts needs the matching
    * string changed here too.
    */
   public void addEvtHandlers ()
      throws Exception
      {
      // One execution type value is shared by all four registrations below.
      int exeType = 18;
     
      //now add the module evt handler registrations
      _core.registerForModuleEvt (this, 
                                new RegisterResourceViewerEvt(), this, 
                                "HandleRegisterResourceViewer", exeType);
       
      // Only the base show event is registered; the handler tells the request subclasses apart
      // with instanceof checks.
      _core.registerForModuleEvt (this, 
                                new ShowResourceInComponentEvt(), this, 
                                "HandleShowResourceInComponent", exeType);

      _core.registerForModuleEvt (this, 
                                new ShowResourceInWindowEvt(), this, 
                                "HandleShowResourceInWindow", exeType);
                           
      //register for the FolderBrowserWnd
      _core.registerForWndEvt (this, "FolderBrowserWnd", new WndActivatedEvt(), this, "hndlWndEvts", exeType);        
      }




    //-----------------------------------------------------
    // void mod.addDSInstances - Implemented by Mod interface
    //-----------------------------------------------------  

   public void addDSInstances ()
      throws Exception
      {
      }




    //-----------------------------------------------------
    //  void mod.getFromCore () - Implemented by Mod interface
    //-----------------------------------------------------

   public void getFromCore ()
      throws Exception
      {           
      }


    //-----------------------------------------------------
    //  void mod.initCompleted - Implemented by Module 
    //-----------------------------------------------------

   public void initCompleted ()
      {
      }



    //-----------------------------------------------------
    //  boolean mod.okToTerminate() - Implemented by Module
    //-----------------------------------------------------

   public boolean okToTerminate ()
      {
      // Never blocks shutdown, since the module holds nothing that must be finished first.
      return true;
      }



    //-----------------------------------------------------
    //  void mod.preliminaryCleanup() - Implemented by Module 
    //-----------------------------------------------------

   public void preliminaryCleanup ()
      throws Exception
      {
      }



    //-----------------------------------------------------
    //  void mod.finalCleanup - Implemented by Module 
    //-----------------------------------------------------
    
   public void finalCleanup () 
      {
      }




    //-----------------------------------------------------
    //  String mod.getAuthorAddress() - Implemented by Module 
    //-----------------------------------------------------

   public String getAuthorAddress ()
      {
      return "devlist@lab.example";     
      }



    //-----------------------------------------------------
    //  The Resource Viewer Factory - the actual guts of the
    //  resource Viewer Factory mod.
    //-----------------------------------------------------                                   
               
   protected Core _core = null;    
   /**
    * Created during field initialization with this module as its listener, so it exists before
    * initialize runs; hndlWndEvts writes its last-active-window fields directly.
    */
   public ResourceViewerFactory _RVF = new ResourceViewerFactory(this);
     
   /**
    * Static handle to the initialized module, set only by initialize in the shown code.
    */
   public static ResourceViewerFactoryMod _this = null;
    


    //---------	========================================
    //			event handling methods 

    public void HandleRegisterResourceViewer (RegisterResourceViewerEvt evt)   
        {
        // Both the MIME type and the viewer must be non-null; otherwise the registration is
        // dropped with only a console message, and no reply or exception reaches the sender.
        if(null != evt.mt && null != evt.resViewer)
           _RVF.registerViewer(evt.mt,evt.resViewer);
        else
           System.out.println(" A viewer tried to register with the RVF," +
                              " but null parameters were passed");  
        }   


    /**
     * Builds one reply per request. The concrete subclass decides which factory overload is called
     * and which fields are copied, and the returned component and any exception go into the
     * ResourceCompShownEvt. If no branch matches, the reply is still sent, with a null component
     * and no exception.
     */
    public void HandleShowResourceInComponent (ShowResourceInComponentEvt event)   
        {
        // Created before the try so the catch block can attach an exception to the same reply.
        ResourceCompShownEvt  rcse    = new ResourceCompShownEvt(this);         
        JComponent            component = null;           


        try
           {    
           if(event instanceof ShowResourceInComponent_Res_ResInfoEvt)
              {
              ShowResourceInComponent_Res_ResInfoEvt resEvt = 
              (ShowResourceInComponent_Res_ResInfoEvt) event;

              // resInfo is copied before the factory call, so the reply still identifies the
              // resource if that call throws.
              rcse.resInfo = resEvt.resInfo;
              
              component = 
                 _RVF.showResourceInComponent (resEvt.resource,resEvt.resInfo, 
                                               resEvt.viewHints, resEvt.progressReporter,
                                               resEvt.viewObjects);              
              }

                else if(event instanceof ShowResourceInComponent_SID_PID_ResInfoEvt)
              {
              ShowResourceInComponent_SID_PID_ResInfoEvt sidPidEvt = 
              (ShowResourceInComponent_SID_PID_ResInfoEvt) event;

              rcse.resInfo = sidPidEvt.resInfo;
              
              component = 
                 _RVF.showResourceInComponent (sidPidEvt.serverId, sidPidEvt.projectId,
                                               sidPidEvt.resInfo, sidPidEvt.viewHints, 
                                               sidPidEvt.progressReporter, sidPidEvt.viewObjects);              
              }
                    
           else if(event instanceof ShowResourceInComponent_URL_MIMETypeEvt)
              {
              // This request carries only a URL and a MIME type, so rcse.resInfo stays null in the
              // reply.
              ShowResourceInComponent_URL_MIMETypeEvt urlMtEvt = 
              (ShowResourceInComponent_URL_MIMETypeEvt) event;
              
              component = 
                 _RVF.showResourceInComponent (urlMtEvt.url,urlMtEvt.mt, urlMtEvt.viewHints,
                                               urlMtEvt.progressReporter, urlMtEvt.viewObjects);                                                   
              }
           else if(event instanceof ShowResourceInComponent_URL_ResInfoEvt)
              {
              ShowResourceInComponent_URL_ResInfoEvt urlResInfoEvt = 
              (ShowResourceInComponent_URL_ResInfoEvt) event;
              
              rcse.resInfo = urlResInfoEvt.resInfo;
              
              component = 
                 _RVF.showResourceInComponent (urlResInfoEvt.url,urlResInfoEvt.resInfo,
                                               urlResInfoEvt.viewHints, urlResInfoEvt.progressReporter,
                                               urlResInfoEvt.viewObjects);
              }              
           else if(event instanceof ShowResourceInComponent_ResReaderEvt)
              {
              ShowResourceInComponent_ResReaderEvt readerEvt =  (ShowResourceInComponent_ResReaderEvt) event;
              
              // A null reader is reported through the reply as InvalidParameterXcp instead of
              // being thrown, and the factory is not called.
              if(readerEvt.resReader == null)
                 { 
                 rcse._xcp = new InvalidParameterXcp ("ResourceReader = null");
                 }
              else
                 {
                 // The resource info comes from the reader itself; if getResourceInfo throws, the
                 // catch records it and component stays null.
                 rcse.resInfo = readerEvt.resReader.getResourceInfo();
                 
                 component = 
                    _RVF.showResourceInComponent (readerEvt.resReader, readerEvt.viewHints,
                                               readerEvt.progressReporter, readerEvt.viewObjects);
                 }                                      
              }
           }
        catch(Exception xcp)
           {
           // The exception is printed and then returned to the requester inside the reply rather
           // than rethrown.
           xcp.printStackTrace();
           rcse._xcp = xcp;
           }
                    
        // Assigned after the try, so a branch that threw leaves null here because the factory call
        // is the last step of each branch.
        rcse.component = component;
        System.out.println("ResourceViewerFactoryMod sending reply event.");   
        // The requester receives both the result and any failure only through this reply.
        event.reply(rcse);               
        }
 

    /**
     * Follows the same pattern as HandleShowResourceInComponent but for windows. Each subclass
     * also passes its _bSetVisible flag to the factory, and the resulting ResourceWnd goes into a
     * ResourceWndShownEvt. Caught exceptions are stored in the reply without printing a stack
     * trace.
     */
    public void HandleShowResourceInWindow (ShowResourceInWindowEvt event)   
        {
        ResourceWndShownEvt  rwse   = new ResourceWndShownEvt(this);
        ResourceWnd          resWnd = null;
        
        try
           {    
           if(event instanceof ShowResourceInWnd_Res_ResInfoEvt)
              {
              ShowResourceInWnd_Res_ResInfoEvt resEvt = 
              (ShowResourceInWnd_Res_ResInfoEvt) event;

              rwse.resInfo = resEvt.resInfo;
              resWnd = _RVF.showResourceInWindow (resEvt.resource,resEvt.resInfo,resEvt.viewHints,
                                                  resEvt._bSetVisible, resEvt.progressReporter, 
                                                  resEvt.viewObjects);
              }

           else if(event instanceof ShowResourceInWnd_SID_PID_ResInfoEvt)
              {
              ShowResourceInWnd_SID_PID_ResInfoEvt sidPidEvt = 
              (ShowResourceInWnd_SID_PID_ResInfoEvt) event;

              rwse.resInfo = sidPidEvt.resInfo;

              resWnd = 
                 _RVF.showResourceInWindow (sidPidEvt.serverId,sidPidEvt.projectId,sidPidEvt.resInfo,
                                            sidPidEvt.viewHints, sidPidEvt._bSetVisible, 
                                            sidPidEvt.progressReporter, sidPidEvt.viewObjects);
              }

           else if(event instanceof ShowResourceInWnd_URL_ResInfoEvt)
              {
              ShowResourceInWnd_URL_ResInfoEvt urlResInfoEvt = 
              (ShowResourceInWnd_URL_ResInfoEvt) event;

              rwse.resInfo = urlResInfoEvt.resInfo;
              
              resWnd = _RVF.showResourceInWindow (urlResInfoEvt.url,urlResInfoEvt.resInfo, 
                                                  urlResInfoEvt.viewHints, urlResInfoEvt._bSetVisible,
                                                  urlResInfoEvt.progressReporter, urlResInfoEvt.viewObjects);
              }
           

           else if(event instanceof ShowResourceInWnd_URL_MIMETypeEvt)
              {
              // No ResourceInfo travels with a URL and MIME type request, so rwse.resInfo stays
              // null.
              ShowResourceInWnd_URL_MIMETypeEvt urlMtEvt = 
              (ShowResourceInWnd_URL_MIMETypeEvt) event;
              
              resWnd = 
                 _RVF.showResourceInWindow (urlMtEvt.url,urlMtEvt.mt, urlMtEvt.viewHints, 
                                            urlMtEvt._bSetVisible, urlMtEvt.progressReporter, 
                                            urlMtEvt.viewObjects);                                                   
              }
           else if(event instanceof ShowResourceInWnd_ResReaderEvt)
              {
              ShowResourceInWnd_ResReaderEvt readerEvt = (ShowResourceInWnd_ResReaderEvt) event;
              
              // As in the component handler, a null reader becomes an InvalidParameterXcp in the
              // reply and no window is created.
              if(readerEvt.resReader == null)
                 { 
                 rwse._xcp = new InvalidParameterXcp ("ResourceReader = null");
                 }
              else
                 {
                 rwse.resInfo = readerEvt.resReader.getResourceInfo();
                 resWnd = 
                    _RVF.showResourceInWindow (readerEvt.resReader, readerEvt.viewHints,
                                               readerEvt._bSetVisible, readerEvt.progressReporter, 
                                               readerEvt.viewObjects);
                 }
              }
           }       
         catch(Exception xcp)   {rwse._xcp = xcp;}
                    
        // Null whenever no branch matched or the chosen branch threw.
        rwse.resWnd = resWnd;
        event.reply(rwse);               
        }

    
    //saves the last active wnd 
    //and that wnd's bounds
    public void hndlWndEvts(WndEvt e)
       {
       // Both fields are overwritten on every FolderBrowserWnd activation, so they describe the
       // most recently activated one; the bounds are captured now, so later moves or resizes of
       // that window are not reflected until it is activated again.
       _RVF._lastActiveWnd = e._coreWnd;
       _RVF._lastActiveWndBounds = e._coreWnd.getBounds();
       }
   
   
   
 }// end class ResourceViewerFactoryMod
