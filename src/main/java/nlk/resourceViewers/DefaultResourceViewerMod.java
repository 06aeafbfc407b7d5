/*
 * Registers the built-in resource viewers and adds actions to generic resource windows. initialize
 * loads the string bundle, then addMenus and addEvtHandlers attach File/Close and Edit/FindInViews
 * items to GenericResWnd windows. initCompleted creates an image viewer, an external viewer and an
 * alias viewer, and posts one RegisterResourceViewerEvt per MIME type to the factory module. A
 * find-in-views request, from the menu or the toolbar button, runs on a daemon thread. That thread
 * asks for the resource's folder path to learn its project id, then asks for the containing folder
 * to be shown, and reports failures in a dialog.
 */
package nlk.resourceViewers;

import core.base.Core;
import core.base.CoreFrame;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.event.MenuItemChosenEvt;
import core.event.WndCreatedEvt;
import core.exception.InvalidParameterXcp;
import core.exception.NoReplyEvtXcp;
import core.util.CoreOptionPane;
import core.util.EventSynchronizer;
import core.util.I18N;
import core.util.SysUtils;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolBar;

import nlk.base.MIMEType;
import nlk.base.ResourceInfo;
import nlk.event.folderBrowser.ShowContainingFolderEvt;
import nlk.event.folderBrowser.ShowContainingFolderRepEvt;
import nlk.event.resourceManager.GetResourceInfoPathToResourceEvt;
import nlk.event.resourceManager.GetResourceInfoPathToResourceRepEvt;
import nlk.event.resourceViewerFactory.RegisterResourceViewerEvt;
import nlk.resourceViewers.aliasViewer.AliasViewer;
import nlk.resourceViewers.externalViewer.ExternalViewer;
import nlk.resourceViewers.imageViewer.ImageViewer;

/**
 * Implements only core.base.Module; the handler methods below are reached through the core's event
 * registrations.
 */
public class DefaultResourceViewerMod implements core.base.Module
   {
    protected Core      _core;
    
    /**
     * Loaded in initialize and read by addMenus, the error dialogs and the toolbar button, so all
     * of them require initialize to have run first.
     */
    protected I18N      _i18N;
   

    public DefaultResourceViewerMod ()
       {
       }


    public void initialize (Core core) throws Exception
       {
       _core = core;
       // Base name of the bundle holding every localized menu, tooltip and dialog string used
       // here.
       _i18N = new I18N ("nlk.resourceViewers.encodings.ResourceViewers");
       }


    public String getName ()
       {
       return "Default Resource Viewer Module";
       }


    public String getVersion ()
       {
       return "$Revision$";
       }        


    public String getDescription ()
       {
       return "This Module is responsible for registering the Default " +
              "Resource Viewers with the Resource Viewer Factory.";
       }


    public void registerDSTypes () throws Exception
       {
       // For now, this module does nothing in this regard.
       }


    public void registerPopupTypes () throws Exception
       {
       // For now, this module does nothing in this regard.
       }


    public void addMenus () throws Exception
       {
       // Text, order, mnemonic and shortcut all come from the bundle; Integer.parseInt throws
       // NumberFormatException if the order entry is not an integer, which ends addMenus before
       // any item is added.
       MenuItemParams mip = new MenuItemParams 
          (_i18N.getString ("File_Close_MenuItem_Text"),
           Integer.parseInt (_i18N.getString ("File_Close_MenuItem_Order")), 
           SysUtils.getKeyCode (_i18N.getString ("File_Close_MenuItem_Mnemonic")),
	   SysUtils.getKeyStroke (_i18N.getString ("File_Close_MenuItem_ShortCutKey")));

       // The path string File/Close must match the one used in addEvtHandlers and
       // handleMenuItemChosenEvents for the item to reach its handler.
       _core.addWndMenuItem (this, "GenericResWnd", "File/Close", mip);

       // This item is built from text, order and mnemonic only, so it has no shortcut key.
       mip = new MenuItemParams 
          (_i18N.getString ("Edit_FindInViews_MenuItem_Text"),
           Integer.parseInt (_i18N.getString ("Edit_FindInViews_MenuItem_Order")),
           SysUtils.getKeyCode (_i18N.getString ("File_FindInViews_MenuItem_Mnemonic")));

       // Like File/Close, the path Edit/FindInViews is repeated in the registration and in the
       // handler's comparison.
       _core.addWndMenuItem (this, "GenericResWnd", "Edit/FindInViews", mip);
       }

    public void addEvtHandlers () throws Exception
       {
       // Both items are routed to one method, which tells them apart by e.menuSpec.
       int execType = 17;

       _core.registerForWndMenuItemEvt
          (this, "GenericResWnd", "File/Close", new MenuItemChosenEvt(),
           this, "handleMenuItemChosenEvents", execType);

       _core.registerForWndMenuItemEvt
          (this, "GenericResWnd", "Edit/FindInViews", new MenuItemChosenEvt(),
           this, "handleMenuItemChosenEvents", execType);
       }


    //----------------------------------------------------
    //  void mod.addDSInstances - Implemented by Mod interface
    //---------------------------------------------------- 

    public void addDSInstances ()   throws Exception
       {
       }




    //-----------------------------------------------------
    //  void mod.getFromCore () - Implemented by Mod interface
    //-----------------------------------------------------
    
    public void getFromCore () throws Exception
       {
       }



    //-----------------------------------------------------
    // void mod.initCompleted - Implemented by Module
    //-----------------------------------------------------

    public void initCompleted ()
       {
       //create a viewer and register it for images
       ImageViewer imgViewer = new ImageViewer(this,_core);   
       // One ImageViewer instance serves every image type registered below.
       registerViewerForMIMEType(imgViewer,new MIMEType("image","jpeg"));
       registerViewerForMIMEType(imgViewer,new MIMEType("image","gif"));
       registerViewerForMIMEType(imgViewer,new MIMEType("image","x-png"));
	   
       //support bitmap and tiff images
	   registerViewerForMIMEType(imgViewer,new MIMEType("image","x-bmp"));
 	   registerViewerForMIMEType(imgViewer,new MIMEType("image","tiff"));
	   
       //support PICT images
	   registerViewerForMIMEType(imgViewer,new MIMEType("image","pict"));
	   


       //create an External Viewer and register it for the following
       //text, video and audio MIME types
       ExternalViewer extViewer = new ExternalViewer (_core);
       // A single ExternalViewer instance handles all the text, video and audio types below, plus
       // the x-unknown/x-unknown pair.
       registerViewerForMIMEType (extViewer, new MIMEType ("text", "html"));
       registerViewerForMIMEType (extViewer, new MIMEType ("text", "x-url"));
       registerViewerForMIMEType (extViewer, new MIMEType ("text", "plain"));
       registerViewerForMIMEType (extViewer, new MIMEType ("x-unknown", "x-unknown"));
       registerViewerForMIMEType (extViewer, new MIMEType ("video", "quicktime"));
	    // Different spellings of the same format each get their own registration event, since each
	    // call posts exactly one MIMEType.
	    registerViewerForMIMEType (extViewer, new MIMEType ("video", "x-msvideo"));
	    registerViewerForMIMEType (extViewer, new MIMEType ("video", "msvideo"));
	    registerViewerForMIMEType (extViewer, new MIMEType ("video", "avi"));
	    registerViewerForMIMEType (extViewer, new MIMEType ("video", "x-ms-asf"));
       registerViewerForMIMEType (extViewer, new MIMEType ("video", "x-ms-wmv"));
       registerViewerForMIMEType (extViewer, new MIMEType ("video", "flc"));
       registerViewerForMIMEType (extViewer, new MIMEType ("video", "x-mpeg"));
       registerViewerForMIMEType (extViewer, new MIMEType ("video", "mpeg"));
       registerViewerForMIMEType (extViewer, new MIMEType ("video", "mp4"));
	    registerViewerForMIMEType (extViewer, new MIMEType ("video", "x-m4v"));
       registerViewerForMIMEType (extViewer, new MIMEType ("video","x-dv"));
       registerViewerForMIMEType (extViewer, new MIMEType ("audio", "x-wav"));
       registerViewerForMIMEType (extViewer, new MIMEType ("audio", "wav"));
       registerViewerForMIMEType (extViewer, new MIMEType ("audio", "x-aiff"));
       registerViewerForMIMEType (extViewer, new MIMEType ("audio", "aiff"));
       registerViewerForMIMEType (extViewer, new MIMEType ("audio", "basic"));
       registerViewerForMIMEType (extViewer, new MIMEType ("audio", "mid"));
       registerViewerForMIMEType (extViewer, new MIMEType ("audio", "x-midi"));
       registerViewerForMIMEType (extViewer, new MIMEType ("audio", "midi"));
       registerViewerForMIMEType (extViewer, new MIMEType ("audio", "x-sd2"));
       registerViewerForMIMEType (extViewer, new MIMEType ("audio", "x-gsm"));
       registerViewerForMIMEType (extViewer, new MIMEType ("audio", "x-mpeg"));
       registerViewerForMIMEType (extViewer, new MIMEType ("audio", "mpeg"));
       registerViewerForMIMEType (extViewer, new MIMEType ("audio", "mp4"));
       registerViewerForMIMEType (extViewer, new MIMEType ("audio", "mp3"));
       registerViewerForMIMEType (extViewer, new MIMEType ("audio", "x-mp3"));
       registerViewerForMIMEType (extViewer, new MIMEType ("audio", "mpeg3"));
       registerViewerForMIMEType (extViewer, new MIMEType ("audio", "x-mpeg3"));
       registerViewerForMIMEType (extViewer, new MIMEType ("audio", "mpegurl"));
       registerViewerForMIMEType (extViewer, new MIMEType ("audio", "x-mpegurl"));


        
       //create an Alias viewer and register it for it's MIME type
       AliasViewer aliasViewer = new AliasViewer (this,_core);
       // The alias viewer gets one registration, for its own MIME type.
       registerViewerForMIMEType (aliasViewer, new MIMEType("x-nlk-alias","x-storable"));
       }
    
    /**
     * Posts a registration event instead of calling the factory directly, so this module holds no
     * reference to it. A failed post is printed, and initCompleted carries on with the remaining
     * registrations.
     */
    private void registerViewerForMIMEType (ResourceViewer rv, MIMEType mt)
       {
       RegisterResourceViewerEvt rrve = new RegisterResourceViewerEvt (this);
       rrve.mt        = mt;
       rrve.resViewer = rv;
       
       // The factory module silently drops events with a null type or viewer, so both fields are
       // filled before posting.
       try { _core.postModuleEvt (rrve); }
       catch (Exception xcp)
          { 
          System.out.println ("Exception while trying to register the " + 
                              mt.toString() + " Viewer with the ResourceViewerFactory.");
          xcp.printStackTrace();
          }
       }  



    //-----------------------------------------------------
    //  boolean mod.okToTerminate() - Implemented by Module
    //-----------------------------------------------------

    public boolean okToTerminate ()
       {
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



    //----------------------------------------------------------------------
    //   String getAuthorAddress ()  - Implemented by Mod interface
    //----------------------------------------------------------------------

    public String getAuthorAddress ()
       {
       return "viewer.author@lab.example";
       }



    /**
     * Lets the inner classes name the outer module when they create events and EventSynchronizers.
     */
    protected core.base.Module _thisMod = this;
    
    /**
     * Static icon shared by every open-containing-folder button; the button constructor reads its
     * width and height, so it must be set before any button is created.
     */
    protected static ImageIcon openFolderIcon = null;
    
    
    /**
     * Dispatches on the menu path, compared ignoring case.
     */
    public void handleMenuItemChosenEvents (MenuItemChosenEvt e)
       {
       if (e.menuSpec.equalsIgnoreCase ("File/Close"))
          {
          // menuContainer is cast to CoreWnd for Close and to ResourceWnd for FindInViews; a
          // container of any other type throws ClassCastException.
          CoreWnd cwnd = (CoreWnd) (e.menuContainer);
          try
             {
             // A failure to destroy the window is only printed; the menu action reports nothing to
             // the user.
             _core.destroyWnd (cwnd);
             }
          catch (Exception xcp) { xcp.printStackTrace(); }
          }
       else if (e.menuSpec.equalsIgnoreCase ("Edit/FindInViews"))
          {
          ResourceWnd rwnd = (ResourceWnd)e.menuContainer;
          
          ResourceInfo ri = rwnd.getResourceInfo (); 
          // The lookup waits synchronously for two reply events, so it runs on its own thread; as
          // a daemon thread it does not keep the JVM alive at exit.
          Thread thrd = new Thread (new OpenContainingViewRunnable (ri, rwnd));
          thrd.setDaemon (true);
          thrd.start();
          }   
       }


    /**
     * Adds spacing and a separator tagged ZOOM, followed by the open-containing-folder button
     * tagged OPEN_VIEW, to the created window's toolbar.
     */
    public void handleWndCreatedEvt (WndCreatedEvt e)
       {
       MyOpenContainingFolderBtn mocfbtn = new MyOpenContainingFolderBtn ();

       e._coreWnd.addToolBarItem (Box.createHorizontalStrut (13),2000,-1,0,"ZOOM");
       e._coreWnd.addToolBarItem (new JToolBar.Separator(), 2001, -1, 0, "ZOOM");
       e._coreWnd.addToolBarItem (Box.createHorizontalStrut (10), 2002, -1, 0, "ZOOM");
               
       e._coreWnd.addToolBarItem (mocfbtn, 2010, -1, 0, "OPEN_VIEW");
       }


    
    
    /**
     * Holds the resource and the window that asked for it. run resolves the resource's project,
     * then requests that its containing folder be shown; error dialogs are parented to _resWnd.
     */
    public class OpenContainingViewRunnable implements Runnable
       {
       public OpenContainingViewRunnable (ResourceInfo ri, ResourceWnd resWnd)
          {
          _ri = ri;
          _resWnd = resWnd;
          }
          
       public void run ()
          {
          // Nothing can be looked up without resource info, so the request is dropped without any
          // message.
          if (_ri == null) return;
          
          System.out.println ("***>>> Need to show the folder containing " + 
                              _ri.getResourceName());

          // Both requests below need the server id, so without it run returns after console
          // messages only, with no dialog or beep.
          if (_ri.getCachedServerId() == null)
             {
             System.out.println ("***>>> unable to open FolderBrowerWnd for " + 
                                 _ri.getResourceName());
             
             if (_ri.getCachedServerId() == null)
                System.out.println ("***>>> ServerId is null.");
                
             
             return;
             }

          //First we need to determine which project the Resource is a part of..
          GetResourceInfoPathToResourceEvt griptre = 
             new GetResourceInfoPathToResourceEvt (_thisMod,
                                                   _ri.getCachedServerId(),
                                                   null,
                                                   _ri.getResourceId(),
                                                   "guest", "guest");
         
          // Stays null if the synchronizer throws, which sends the code into the failure branch
          // below.
          GetResourceInfoPathToResourceRepEvt pathRepEvt = null;
         
          try
             {                    
             // Posts griptre, blocks this thread until one GetResourceInfoPathToResourceRepEvt
             // arrives, and returns it; NoReplyEvtXcp and InvalidParameterXcp are printed and
             // leave pathRepEvt null.
             EventSynchronizer eventSync = new EventSynchronizer 
                (_core, DefaultResourceViewerMod.this._thisMod);

             eventSync.addEventToPost (griptre);
             eventSync.addExpectedReplyEvent (new GetResourceInfoPathToResourceRepEvt());
             eventSync.setNrExpectedReplies (1);
             eventSync.setTimeout (-1);
             eventSync.go(0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

             pathRepEvt = (GetResourceInfoPathToResourceRepEvt)eventSync.getReplyEvent();
             }
          catch (NoReplyEvtXcp xcp)
             {
             xcp.printStackTrace();
             }
          catch (InvalidParameterXcp xcp)
             {
             xcp.printStackTrace();
             }

          
          // Element 1 of the path is read below, so the path needs at least two entries. A missing
          // reply, a reply exception, a null path or a one-entry path all end in the error dialog,
          // a console message and a beep.
          if (pathRepEvt == null || pathRepEvt._exception != null || 
                pathRepEvt._folderPath == null || pathRepEvt._folderPath.size() < 2)
             {
             String args[] = new String[] { _ri.getResourceName()};
             // A single-button options array whose only entry is also passed as the default
             // choice.
             String options[] = new String[] { _i18N.getString ("Unable_To_Open_Error_Dialog_Ok_Text")};      
             CoreOptionPane.showMessage (_resWnd,
                                         _i18N.getString ("Unable_To_Open_Error_Dialog_Title", args),
                                         _i18N.getString ("Unable_To_Open_Error_Dialog_Message"),
                                         options, options[0]);

             System.out.println ("***>>> unable to open FolderBrowerWnd for " + 
                                 _ri.getResourceName());
             
             Toolkit.getDefaultToolkit().beep();
             
             // Only a reply-side exception is printed here; synchronizer failures were already
             // printed where they were caught.
             if (pathRepEvt != null && pathRepEvt._exception != null)
                pathRepEvt._exception.printStackTrace();
             
             return;
             }
         
         //assume the ResourceInfo at position 1 contains the projectId              
         _ri.cacheProjectId(((ResourceInfo) pathRepEvt._folderPath.elementAt(1)).getResourceId());
         
         // Receives the project id cached from path element 1 on the line above, so the caching
         // must happen first; for a three-entry path, the entry at index 1 supplies the id.
         ShowContainingFolderEvt evt = new ShowContainingFolderEvt 
            (_thisMod, _ri.getCachedServerId(), 
             _ri.getCachedProjectId(), _ri.getResourceId());
             
         ShowContainingFolderRepEvt repEvt = null;
             
         try
            {                    
            // Same synchronous pattern as the path request: post evt, wait for one
            // ShowContainingFolderRepEvt, and return it.
            EventSynchronizer eventSync = new EventSynchronizer 
               (_core, DefaultResourceViewerMod.this._thisMod);

            eventSync.addEventToPost (evt);
            eventSync.addExpectedReplyEvent (new ShowContainingFolderRepEvt());
            eventSync.setNrExpectedReplies (1);
            eventSync.setTimeout (-1);
            eventSync.go(0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

            repEvt = (ShowContainingFolderRepEvt)eventSync.getReplyEvent();
            }
         catch (NoReplyEvtXcp xcp)
            {
            xcp.printStackTrace();
            }
         catch (InvalidParameterXcp xcp)
            {
            xcp.printStackTrace();
            }
          
         // The dialog appears only for a reply that carries an exception; if no reply arrived,
         // repEvt is null and run ends with only the stack trace printed by the catch.
         if (repEvt != null && repEvt._xcp != null)
            {
            String args[] = new String[] { _ri.getResourceName()};
            String options[] = new String[] { _i18N.getString ("Error_Dialog_Ok_Text")};      
            CoreOptionPane.showMessage (_resWnd,
                                        _i18N.getString ("Unable_To_Open_Error_Dialog_Title", args),
                                        _i18N.getString ("Unable_To_Open_Error_Dialog_Message"),
                                        options, options[0]);

            System.out.println ("***>>> unable to open FolderBrowerWnd for " + 
                                _ri.getResourceName());
            
            Toolkit.getDefaultToolkit().beep();
            
            repEvt._xcp.printStackTrace();
            
            return;
            }
         }
         
         /**
          * Both are set once by the constructor and only read by run.
          */
         protected ResourceInfo _ri = null;
         protected ResourceWnd  _resWnd = null;
       }


    /**
     * Borderless, icon-only toolbar button that starts the same lookup as Edit/FindInViews for the
     * window that contains it.
     */
    public class MyOpenContainingFolderBtn extends JButton implements ActionListener
       {
       public MyOpenContainingFolderBtn ()
          {
          setIcon (openFolderIcon);
          setBorderPainted(false);
          setFocusPainted(false);
          setRolloverEnabled(false);
          setContentAreaFilled(false);
          
          setText(null);
          setIconTextGap(0);
          
          setToolTipText (_i18N.getString ("OpenContainingView"));

          // The button is the icon size plus 4 pixels in each direction, so a 16x16 icon gives
          // 20x20. The same size is used as minimum, maximum and preferred, each as a separate
          // Dimension object.
          Dimension d = new Dimension(0, 0);
          d.width = openFolderIcon.getIconWidth() + 4;
          d.height = openFolderIcon.getIconHeight() + 4;
         
          setMinimumSize (d);
          setMaximumSize (new Dimension (d));
          setPreferredSize (new Dimension (d));
          
          // The button is its own listener, so a click goes straight to actionPerformed below.
          addActionListener (this);
          }

       public void actionPerformed (ActionEvent e)
          {
          // The window is reached through the top-level CoreFrame; if the button is not inside a
          // CoreFrame, or that frame's CoreWnd is not a ResourceWnd, the click does nothing.
          Object anc = getTopLevelAncestor();
          CoreWnd cwnd = null;
          if (!(anc instanceof CoreFrame)) return;
          else cwnd = ((CoreFrame) anc).getParentCoreWnd();
          if (!(cwnd instanceof ResourceWnd)) return;
          
          ResourceInfo ri = ((ResourceWnd)cwnd).getResourceInfo ();
         
          // Runs on a daemon thread for the same reason as the menu path: the runnable blocks
          // while it waits for replies.
          Thread thrd = new Thread (new OpenContainingViewRunnable (ri, (ResourceWnd)cwnd));
          thrd.setDaemon (true);
          thrd.start();
          }
       }

   }
