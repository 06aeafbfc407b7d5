package nlk.resourceViewerFactory;

import core.base.Core;
import core.base.CoreWnd;
import core.event.WndClosedEvt;
import core.event.WndTitleChangedEvt;
import core.util.CoreProgressDialog;
import core.util.EventSynchronizer;
import core.util.ProgressReporter;
import core.util.ScreenInfo;
import core.util.SysUtils;

import edu.cyverix.exception.GenericXcp;

import java.awt.Point;
import java.awt.Rectangle;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;

import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.Resource;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.exception.resourceViewer.NoResourceViewerXcp;
import nlk.resourceViewers.GenericResWnd;
import nlk.resourceViewers.ResourceNavPanel;
import nlk.resourceViewers.ResourceViewer;
import nlk.resourceViewers.ResourceWnd;
import nlk.resourceViewers.imageViewer.ImageViewer;

public class ResourceViewerFactory {
    /**
     * Constructor
     */
    public ResourceViewerFactory(ResourceViewerFactoryMod rvfMod) {
        _rvfMod = rvfMod;
    }

    // show resources in components

    /**
     * Requests a ResourceReader for the resource and displays it in a component
     */
    public JComponent showResourceInComponent(ObjectId serverId,
                                              ObjectId projectId, ResourceInfo resInfo, String viewHints,
                                              ProgressReporter progressReporter, Hashtable viewObjects) throws GenericXcp {
        GetResourceReaderEvt grre = new GetResourceReaderEvt(_rvfMod, serverId, projectId,
                                                             resInfo.getResourceId(), "guest", "guest", null);
        try {
            // If any exceptions are thrown, catch them here
            EventSynchronizer eventSync = new EventSynchronizer(_rvfMod._core, _rvfMod);
            eventSync.reset();
            eventSync.addEventToPost(grre);
            eventSync.addExpectedReplyEvent(new GetResourceReaderRepEvt());
            eventSync.setNrExpectedReplies(1);
            eventSync.setTimeout(-1);
            // Posts the reader request and waits for exactly one reply. A timeout of -1 is passed,
            // and the arguments to go are kept as they are.
            eventSync.go(0L, 17);

            // Only the reader comes back, so viewHints and progressReporter go to the reader
            // overload as null. Any failure here, including a bad cast, is printed and null is
            // returned in place of a component.
            GetResourceReaderRepEvt gRepEvt = (GetResourceReaderRepEvt) eventSync.getReplyEvent();
            return showResourceInComponent(gRepEvt._resourceReader, null, null, viewObjects);
        } catch (Exception e) {
            // TODO - log something useful
            e.printStackTrace();
            return null;
        }
    }

    private void addExternalViewer(ResourceViewer rv) {
        // Only image viewers get an external viewer, and it is the x-unknown fallback, so that
        // fallback must be registered for this to be non-null.
        if (rv instanceof ImageViewer) {
            System.out.println("Adding an ExternalViewer to the ImageViewer.");
            ((ImageViewer) rv).setExternalViewer(getRegisteredViewer(new MIMEType("x-unknown", "x-unknown")));
        }
    }

    /**
     * Displays a resource
     * It gets the registered viewer, tells it to view the resource and then places
     * the component it got back from the viewer into the Component which is returned
     */
    public JComponent showResourceInComponent(Resource resource,
                                              ResourceInfo resInfo, String viewHints,
                                              ProgressReporter progressReporter, Hashtable viewObjects) throws GenericXcp {
        JComponent comp = null;
        ResourceViewer rv;
        // Returns null with no exception when no viewer is found and no fallback is registered
        // either.
        if (null != (rv = getRegisteredViewer(resInfo.getResourceMIMETypeRef()))) {
            addExternalViewer(rv);
            comp =
                    rv.getComponentWithDisplayedResource(resource, resInfo, progressReporter, viewHints, viewObjects);
        }
        return comp;
    }

    /**
     * Displays a ResourceReader
     * It gets the registered viewer, tells it to view the ResourceReader and then places
     * the component it got back from the viewer into the Component which is returned
     */
    public JComponent showResourceInComponent(ResourceReader resReader,
                                              String viewHints, ProgressReporter progressReporter,
                                              Hashtable viewObjects) throws GenericXcp {
        ResourceInfo resInfo = resReader.getResourceInfo();
        JComponent comp = null;
        ResourceViewer rv;
        if (null !=
            (rv = getRegisteredViewer(resInfo.getResourceMIMETypeRef()))) {
            addExternalViewer(rv);
            comp = rv.getComponentWithDisplayedResource(resReader, progressReporter, viewHints, viewObjects);
        }
        return comp;
    }

    /**
     * URL version
     */
    public JComponent showResourceInComponent(URL url,
                                              ResourceInfo resInfo, String viewHints,
                                              ProgressReporter progressReporter, Hashtable viewObjects) throws GenericXcp {
        // Always throws: a URL with only ResourceInfo cannot be shown in a component.
        throw new NoResourceViewerXcp(resInfo.getResourceMIMETypeRef().toString());
    }

    /**
     * URL version
     */
    public JComponent showResourceInComponent(URL url, MIMEType mt,
                                              String viewHints, ProgressReporter progressReporter,
                                              Hashtable viewObjects) throws GenericXcp {
        JComponent comp = null;
        ResourceViewer rv;
        if (null != (rv = getRegisteredViewer(mt))) {
            addExternalViewer(rv);
            comp = rv.getComponentWithDisplayedResource(url, mt,
                                                        progressReporter, viewHints, viewObjects);
        }
        return comp;
    }

    // show resources in windows

    /**
     * Serverid, projectid version
     */
    public ResourceWnd showResourceInWindow(String serverId,
                                            String projectId, ResourceInfo resInfo, String viewHints,
                                            boolean bSetVisible, ProgressReporter progressReporter,
                                            Hashtable viewObjects) throws GenericXcp {
        // Reading remote resources is not supported
        throw new NoResourceViewerXcp(resInfo.getResourceMIMETypeRef().toString());
    }

    /**
     * Displays a resource
     * It gets the registered viewer, tells it to view the resource and then places
     * the Window it received from the viewer into the Component which is returned
     * from the factory
     */
    public ResourceWnd showResourceInWindow(Resource resource,
                                            ResourceInfo resInfo, String viewHints, boolean bSetVisible,
                                            ProgressReporter progressReporter, Hashtable viewObjects) throws GenericXcp {
        // check if resource is already open.
        ResourceWnd resWindow = getOpenedWnd(resInfo.getResourceId(),
                                             resInfo.getCachedServerId(),
                                             resInfo.getResourceMIMETypeRef(), viewHints);
        if (resWindow == null) {
            ResourceViewer rv = null;
            if (null == (rv = getRegisteredViewer(
                    resInfo.getResourceMIMETypeRef()))) {
                System.out.println("No Resource Viewer can display Resources of type " +
                                   resInfo.getResourceMIMETypeRef().toString());
                throw new NoResourceViewerXcp(resInfo.getResourceMIMETypeRef().toString());
            }

            addExternalViewer(rv);
            resWindow = rv.getWindowWithDisplayedResource(resource,
                                                          resInfo, progressReporter, viewHints, viewObjects);
            openResourceWindow(resWindow,
                               resInfo,
                               bSetVisible,
                               viewHints,
                               viewObjects);
        } else {
            // On reuse the nav panel is rebuilt from the new viewObjects, and the window is raised
            // only when it is made visible.
            addResourceNavPanel(resWindow, resInfo, viewObjects);
            if (bSetVisible) {
                resWindow.setVisible(true);
                resWindow.toFront();
            }
        }
        return resWindow;
    }


    public void openResourceWindow(ResourceWnd resWindow,
                                   ResourceInfo resInfo,
                                   boolean bSetVisible,
                                   String viewHints,
                                   Hashtable viewObjects) {
        // A null window from the viewer is returned to the caller without being opened or tracked.
        if (resWindow != null) {
            resWindow.setResourceInfo(resInfo);
            addResourceNavPanel(resWindow, resInfo, viewObjects);

            // A window is placed only the first time it is shown. Placing it before openWindow
            // lets the cascade position apply when it opens.
            if (bSetVisible &&
                !resWindow.isShowing()) {
                positionWindow(resWindow);
                resWindow.openWindow();
            }
            // Tracked even when it is not made visible, so a later request finds this window
            // again.
            hndlWndOpened(resInfo.getResourceId(),
                          resInfo.getCachedServerId(),
                          resInfo.getResourceMIMETypeRef(),
                          viewHints,
                          resWindow);
        }
    }

    // Adds the ResourceNavPanel to the toolbar of the resource window.
    private void addResourceNavPanel(ResourceWnd resWindow, ResourceInfo resInfo, Hashtable viewObjects) {
        if (resWindow instanceof GenericResWnd) {
            GenericResWnd grw = (GenericResWnd) resWindow;
            ResourceNavPanel rnp = new ResourceNavPanel(_rvfMod._core, viewObjects, resInfo.getResourceDescription());
            // Any earlier nav panel is removed under the "RESOURCE_NAV" tag first, so repeated
            // calls never stack panels.
            grw.removeToolBarItems("RESOURCE_NAV");
            grw.addToolBarItem(rnp, 1000, -1, 1, "RESOURCE_NAV");
        }
    }

    /**
     * Displays a ResourceReader
     * It gets the registered viewer, tells it to view the resource and then places
     * the Window it received from the viewer into the Component which is returned
     * from the factory
     * Useful when displaying resources over a slow connection to allow the user
     * a chance to abort the read
     */
    public ResourceWnd showResourceInWindow(ResourceReader resReader,
                                            String viewHints, boolean bSetVisible,
                                            ProgressReporter progressReporter, Hashtable viewObjects) throws GenericXcp {
        ResourceInfo resInfo = resReader.getResourceInfo();
        // check if resource is already open.
        ResourceWnd resWindow = getOpenedWnd(resInfo.getResourceId(),
                                             resInfo.getCachedServerId(),
                                             resInfo.getResourceMIMETypeRef(), viewHints);
        if (resWindow == null) {
            ResourceViewer rv = null;
            if (null == (rv = getRegisteredViewer(
                    resInfo.getResourceMIMETypeRef()))) {
                System.out.println("No Resource Viewer can display Resources of type " +
                                   resInfo.getResourceMIMETypeRef().toString());
                throw new NoResourceViewerXcp(resInfo.getResourceMIMETypeRef().toString());
            }

            addExternalViewer(rv);
            resWindow = rv.getWindowWithDisplayedResource(resReader,
                                                          progressReporter, viewHints, viewObjects);
            // The progress dialog is closed once the viewer has finished reading, before the
            // window opens.
            if (progressReporter instanceof CoreProgressDialog) {
                ((CoreProgressDialog) progressReporter).dispose();
            }
            openResourceWindow(resWindow,
                               resInfo,
                               bSetVisible,
                               viewHints,
                               viewObjects);
        } else {
            addResourceNavPanel(resWindow, resInfo, viewObjects);
            if (bSetVisible) {
                resWindow.setVisible(true);
                resWindow.toFront();
            }
        }
        return resWindow;
    }

    /**
     * URL version
     */
    public ResourceWnd showResourceInWindow(URL url,
                                            ResourceInfo resInfo, String viewHints, boolean bSetVisible,
                                            ProgressReporter progressReporter, Hashtable viewObjects) throws GenericXcp {
        // check if resource is already open.
        ResourceWnd resWindow = getOpenedWnd(resInfo.getResourceId(),
                                             resInfo.getCachedServerId(),
                                             resInfo.getResourceMIMETypeRef(), viewHints);
        if (resWindow == null) {
            ResourceViewer rv = null;
            if (null == (rv = getRegisteredViewer(
                    resInfo.getResourceMIMETypeRef()))) {
                System.out.println("No Resource Viewer can display Resources of type " +
                                   resInfo.getResourceMIMETypeRef().toString());
                throw new NoResourceViewerXcp(resInfo.getResourceMIMETypeRef().toString());
            }

            addExternalViewer(rv);
            resWindow = rv.getWindowWithDisplayedResource(url,
                                                          resInfo, progressReporter, viewHints, viewObjects);
            openResourceWindow(resWindow,
                               resInfo,
                               bSetVisible,
                               viewHints,
                               viewObjects);
        } else {
            addResourceNavPanel(resWindow, resInfo, viewObjects);
            if (bSetVisible) {
                resWindow.setVisible(true);
                resWindow.toFront();
            }
        }
        return resWindow;
    }

    /**
     * currently not supported
     */
    public ResourceWnd showResourceInWindow(URL url, MIMEType mt,
                                            String viewHints, boolean bSetVisible,
                                            ProgressReporter progressReporter, Hashtable viewObjects) throws GenericXcp {
        // Always throws, because this combination is not supported.
        throw new NoResourceViewerXcp(mt.toString());
    }

    // methods to manage open resources

    /**
     * Gets opened resource window
     */
    public ResourceWnd getOpenedWnd(ObjectId resId, ObjectId svrId,
                                    MIMEType resMIMEType, String viewHints) {
        if (resId == null ||
            svrId == null) {
            return null;
        }
        // Open windows are keyed as "resourceId | serverId"; hndlWndOpened and hndlWndTitleChanged
        // build the same form, so all three must change together. A window with no resource or
        // server id is never tracked and so is never found here.
        String key = resId.toString() + " | " +
                     svrId.toString();
        return (ResourceWnd) _openResources.get(key);
    }

    public void hndlWndOpened(ObjectId resId, ObjectId svrId,
                              MIMEType resMIMEType, String viewHints, ResourceWnd resWin) {
        if (resId == null ||
            svrId == null) {
            return;
        }
        String key = resId.toString() + " | " +
                     svrId.toString();
        _openResources.put(key, resWin);
        // Close and title listeners are registered once per window container type, and vTypes
        // records the types already done. Windows with a null type are tracked but never get the
        // close event, so their entries stay in the table.
        String wndType = resWin.getContainerType();
        if (wndType != null &&
            !vTypes.contains(wndType)) {
            vTypes.add(wndType);
            try {
                // register to get wndClosed event of the new window type
                _rvfMod._core.registerForWndEvt(_rvfMod, wndType,
                                                new WndClosedEvt(), this, "hndlWndClosed", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
                _rvfMod._core.registerForWndEvt(_rvfMod, wndType,
                                                new WndTitleChangedEvt(), this,
                                                "hndlWndTitleChanged",
                                                Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
            } catch (Exception xcp) {
                xcp.printStackTrace();
            }
        }
    }

    /**
     * Matching is by identity, not equals. Every key that maps to the closed window is removed,
     * since after a title change one window could sit under more than one key. Removing during a
     * Hashtable key enumeration does not throw, unlike an iterator.
     */
    public void hndlWndClosed(WndClosedEvt e) {
        Enumeration en = _openResources.keys();
        while (en.hasMoreElements()) {
            Object key = en.nextElement();
            Object wnd = _openResources.get(key);
            if (wnd != null &&
                wnd == e._coreWnd) {
                _openResources.remove(key);
            }
        }
    }

    /**
     * Each key is kept until the window in the event matches, and is cleared otherwise. Once the
     * loop ends, key is non-null only when the window was already tracked, and it holds the
     * entry's old key.
     */
    public void hndlWndTitleChanged(WndTitleChangedEvt e) {
        /* on the title changed event there is no good way to tell which window
           changed. As long as all resource viewer windows are of the same type
           just pull each into a list and do a == on each Object and you will
           get the changed window.
         */
        Enumeration en = _openResources.keys();
        String key = null;
        while (en.hasMoreElements()) {
            key = (String) en.nextElement();
            Object wnd = _openResources.get(key);
            if (wnd != null &&
                wnd == e._coreWnd) {
                break;
            }
            key = null;
        }
        // get the new information from the changed window now that
        // we have the old key
        // the cast below will only work if the returned window extends
        // ResourceWnd
        ResourceWnd rw = (ResourceWnd) e._coreWnd;
        ResourceInfo ri = rw.getResourceInfo();
        // store the window under the new name
        // in case this is the first time this info is available for this window
        // nuke the old entry
        if (key == null) {
            // add a new resource to the list
            if (ri != null &&
                ri.getResourceId() != null &&
                ri.getCachedServerId() != null) {
                String newKey = ri.getResourceId().toString() + " | " +
                                ri.getCachedServerId().toString();
                _openResources.put(newKey, rw);
            }
            return;
        }
        // if we are here the resource is a changed resource
        boolean bRemove = true;
        if (ri != null &&
            ri.getResourceId() != null &&
            ri.getCachedServerId() != null) {
            String newKey = ri.getResourceId().toString() + " | " +
                            ri.getCachedServerId().toString();
            if (!key.equalsIgnoreCase(newKey)) {
                _openResources.put(newKey, rw);
            } else {
                bRemove = false;
            }
        }
        if (bRemove) {
            _openResources.remove(key);
        }
    }

    /**
     * Registers a resource view for a specified MIMEType
     */
    public void registerViewer(MIMEType mt, ResourceViewer resViewer) {
        if (null == mt ||
            null == resViewer) {

            System.out.println("A viewer tried to register but failed");
            System.out.println("null was passes to the registerViewer method");
        } else {
            // A second registration for the same MIME string replaces the first. A null type or
            // viewer is only logged.
            _registeredViewers.put(mt.toString(), resViewer);
            System.out.println("A viewer for mimetype " + mt +
                               " was registered");
        }
    }

    /**
     * Returns requested viewer
     */
    public ResourceViewer getRegisteredViewer(MIMEType mt) {
        // Lookup is by the MIME type's string form, the same key registerViewer stores under. A
        // type with no viewer falls back to the one registered as "x-unknown/x-unknown", and null
        // comes back only when that fallback is also missing. A null mt throws
        // NullPointerException.
        ResourceViewer rv = (ResourceViewer) _registeredViewers.get(mt.toString());
        if (rv == null) {
            rv = (ResourceViewer) _registeredViewers.get("x-unknown/x-unknown");
        }
        return rv;
    }

    /**
     * Tries to position the window in the best possible position on any multi-monitor system
     */
    public void positionWindow(CoreWnd wnd) {
        // The anchor point and restricted area are worked out again only when nothing is tracked
        // or nothing has been computed yet. Otherwise the later windows cascade from the same
        // anchor.
        if (_openResources.isEmpty() ||
            _ptScreenLoc == null) {
            if (_lastActiveWnd != null &&
                _lastActiveWnd.isShowing()) {
                _lastActiveWndBounds = _lastActiveWnd.getBounds();
            }

            _ptScreenLoc = new Point(_lastActiveWndBounds.x,
                                     _lastActiveWndBounds.y);

            // Find where to place window and restrict its bounds, so that
            // it can be best seen on any monitor.
            //
            ScreenInfo si = SysUtils.getScreenContaining(_ptScreenLoc);
            // Each of the four corners of the last active window picks a screen, and the screen
            // whose usable area overlaps the window most wins. Ties keep the earlier corner. An
            // empty intersection can have a negative width or height, which gives a zero or
            // negative area and so never wins. For a 800x600 window 300 px over a screen edge,
            // 500x600 = 300000 beats 300x600 = 180000.
            ScreenInfo si2 = SysUtils.getScreenContaining(new Point(_lastActiveWndBounds.x,
                                                                    _lastActiveWndBounds.y + _lastActiveWndBounds.height));
            ScreenInfo si3 = SysUtils.getScreenContaining(new Point(_lastActiveWndBounds.x + _lastActiveWndBounds.width,
                                                                    _lastActiveWndBounds.y));
            ScreenInfo si4 = SysUtils.getScreenContaining(new Point(_lastActiveWndBounds.x + _lastActiveWndBounds.width,
                                                                    _lastActiveWndBounds.y + _lastActiveWndBounds.height));

            Rectangle overlap1 = si.rUsableBnds.intersection(_lastActiveWndBounds);
            Rectangle overlap2 = si2.rUsableBnds.intersection(_lastActiveWndBounds);
            Rectangle overlap3 = si3.rUsableBnds.intersection(_lastActiveWndBounds);
            Rectangle overlap4 = si4.rUsableBnds.intersection(_lastActiveWndBounds);

            int area1 = overlap1.width * overlap1.height;
            int area2 = overlap2.width * overlap2.height;
            int area3 = overlap3.width * overlap3.height;
            int area4 = overlap4.width * overlap4.height;

            if (area2 > area1) {
                area1 = area2;
                si = si2;
            }

            if (area3 > area1) {
                area1 = area3;
                si = si3;
            }

            if (area4 > area1) {
                area1 = area4;
                si = si4;
            }

            // A left edge on the left half of the chosen screen moves the anchor right, by 30 px
            // on a screen with type 0 and by the full window width otherwise, and is then clamped
            // to the top-left of the usable area. On the right half the anchor goes to the
            // screen's usable top-left.
            if (_ptScreenLoc.x < (si.rUsableBnds.x + si.rUsableBnds.width / 2)) {
                // If window's left edge is on the left half of screen,
                // place new window to the right of current window.

                if (si.iDSType == ScreenInfo.PRIMARY_SCREEN) {
                    // If it's primary monitor, shift window slightly
                    //
                    _ptScreenLoc.x += 30;
                } else {
                    // If it's secondary monitor, place it next to previous one.
                    //
                    _ptScreenLoc.x += _lastActiveWndBounds.width;
                }
                if (_ptScreenLoc.x < si.rUsableBnds.x) {
                    _ptScreenLoc.x = si.rUsableBnds.x;
                }
                if (_ptScreenLoc.y < si.rUsableBnds.y) {
                    _ptScreenLoc.y = si.rUsableBnds.y;
                }

                // The restricted area starts 30 px right of the last window and runs to the
                // bottom-right of the usable screen. For a screen at x=0 of width 1920 and a
                // window at x=100, it gives x=130, width=1790.
                _rRestrictedArea.x = _lastActiveWndBounds.x + 30;
                _rRestrictedArea.y = _lastActiveWndBounds.y;
                _rRestrictedArea.width = (si.rUsableBnds.x + si.rUsableBnds.width) - _rRestrictedArea.x;
                _rRestrictedArea.height = (si.rUsableBnds.y + si.rUsableBnds.height) - _rRestrictedArea.y;
            } else {
                _ptScreenLoc.x = si.rUsableBnds.x;
                _ptScreenLoc.y = si.rUsableBnds.y;
                _rRestrictedArea.setBounds(si.rUsableBnds);
            }
            // Each new anchor restarts the cascade at offset 0.
            offset = 0;
        }

        // place it on the previously reported screen
        //
        wnd.setLocation(_ptScreenLoc.x + offset,
                        _ptScreenLoc.y + offset);
        // The cascade goes through offsets 0, 20 and 40 and then wraps to 0. offset is static, so
        // the cycle is shared by every factory instance.
        offset = offset + 20; // TBD - constant should be defined
        if (offset > 40) { // TBD - constant should be defined
            offset = 0;
        }
        wnd.restrictSizeToVisibleAreaOnOpen(true, _rRestrictedArea);
    }

    /**
     * Registered Viewers of any type
     */
    private Hashtable _registeredViewers = new Hashtable(10);

    /**
     * the key here is based on the resource id and server id
     * Elements are ResourceWindows
     */
    private Hashtable _openResources = new Hashtable(25);
    protected Vector vTypes = new Vector(10);
    private ResourceViewerFactoryMod _rvfMod = null;

    //  this is a temporary message to display in the window title bar
    public static final String WAITING_FOR_WND = "Waiting for window";

// For MultiMonitor
    protected static int offset = 0;
    protected Point _ptScreenLoc = null;
    protected java.awt.Rectangle _lastActiveWndBounds = new java.awt.Rectangle();
    protected CoreWnd _lastActiveWnd = null;
    protected java.awt.Rectangle _rRestrictedArea = new java.awt.Rectangle();
}
