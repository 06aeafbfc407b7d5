package nlk.resourceViewers.textViewer;

import core.base.Core;
import core.base.CoreView;
import core.util.ProgressReporter;

import edu.cyverix.exception.GenericXcp;

import java.net.URL;
import java.util.Hashtable;

import javax.swing.JComponent;

import nlk.base.ExtImageIcon;
import nlk.base.MIMEType;
import nlk.base.Resource;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.exception.InvalidParameterXcp;
import nlk.exception.ItemNotFoundXcp;
import nlk.exception.resio.ResourceCommXcp;
import nlk.exception.resio.ResourceErrorXcp;
import nlk.exception.resourceViewer.ResWndCreationXcp;
import nlk.resourceViewers.GenericResWnd;
import nlk.resourceViewers.ResourceViewer;
import nlk.resourceViewers.ResourceWnd;
import nlk.util.IconMapper;

/**
 *
 * The TextViewer can read 'Text' files.
 */
public class TextViewer implements ResourceViewer {

    /**
     * The core reference is used only to create the wrapper window; the module reference is stored
     * but not read in this class.
     */
    public TextViewer(core.base.Module mod, Core core) {
        _mod = mod;
        _core = core;
    }
    /**
     * Module reference
     */
    protected core.base.Module _mod = null;
    /**
     * Core reference
     */
    protected Core _core = null;

    /**
     * Gets a JComponent displaying the resource at the given url; the MIME Type of the resource is
     * already provided in mt.
     * @param url url to a resource
     * @param mt MIME Type of the resource at the given url
     * @param progressListener provides option of being called back about progress
     * @param viewHint Used to hint the renderer how to view the doc; the TextViewer does not accept hints
     * @param viewObjects Reference to objects, independent of the type of document being viewed;
     * ignored by this viewer
     */
    public JComponent getComponentWithDisplayedResource(URL url, MIMEType mt, ProgressReporter progressListener, String viewHint, Hashtable viewObjects) throws GenericXcp {
        // Checked before anything else because the failure path below calls url.toString() to
        // build its exception.
        if (url == null) {
            throw new InvalidParameterXcp("url = null");
        }
        // The MIME type is only checked for null and not read afterwards, so every type is shown
        // as plain text.
        if (mt == null) {
            throw new InvalidParameterXcp("mimeType = null");
        }
        Exception _xcp = null;
        // A successful build returns from inside the try, so the throw below runs only after a
        // failure. Any exception, including an IOException while reading, is wrapped with the URL
        // text.
        try {
            return new TextViewerComponent(url);
        } catch (Exception xcp) {
            _xcp = xcp;
        }
        throw new ResourceCommXcp(url.toString(), _xcp);
    }

     /**
     * Gets a JComponent displaying the resource at the given url.
     * @param url url to a resource
     * @param resInfo contains information about the resource at the given url
     * @param progressReporter provides option of being called back about progress
     * @param viewHint Used to hint the renderer how to view the doc; the TextViewer does not accept hints
     * @param viewObjects Reference to objects, independent of the type of document being viewed;
     * ignored by this viewer
     */
    public JComponent getComponentWithDisplayedResource(URL url, ResourceInfo resInfo, ProgressReporter progressReporter, String viewHint, Hashtable viewObjects) throws GenericXcp {
        // Only resInfo is checked here. A null url, or a resInfo with no MIME type, is rejected by
        // the method this one calls.
        if (resInfo == null) {
            throw new InvalidParameterXcp("resInfo = null");
        }
        MIMEType mt = resInfo.getResourceMIMETypeRef();
        return getComponentWithDisplayedResource(url, mt, progressReporter, viewHint, viewObjects);
    }

     /**
     * Not supported by this viewer; always returns null.
     * @param resource Resource in memory
     * @param mt MIME Type (&quot;MIME/SUBTYPE&quot;) identifying the type and subtype of the Resource
     * @param progressReporter provides option of being called back about progress
     * @param viewHint Used to hint the renderer how to view the doc
     * @param viewObjects Reference to objects, independent of the type of document being viewed
     */
    public JComponent getComponentWithDisplayedResource(Resource resource, MIMEType mt, ProgressReporter progressReporter, String viewHint, Hashtable viewObjects) throws GenericXcp {
        return null;
    }

     /**
     * Not supported by this viewer; always returns null.
     * @param resource Resource in memory
     * @param resInfo contains information about the resource
     * @param progressReporter provides option of being called back about progress
     * @param viewHint Used to hint the renderer how to view the doc
     * @param viewObjects Reference to objects, independent of the type of document being viewed
     */
    public JComponent getComponentWithDisplayedResource(Resource resource, ResourceInfo resInfo, ProgressReporter progressReporter, String viewHint, Hashtable viewObjects) throws GenericXcp {
        return null;
    }

     /**
     * Gets a JComponent through which any resource, accessible through the ResourceReader, can be viewed.
     * @param resReader ResourceReader with URL to resource
     * @param progressReporter provides option of being called back about progress
     * @param viewHint Used to hint the renderer how to view the doc
     * @param viewObjects Reference to objects, independent of the type of document being viewed
     */
    public JComponent getComponentWithDisplayedResource(ResourceReader resReader, ProgressReporter progressReporter, String viewHint, Hashtable viewObjects) throws GenericXcp {
       if (resReader == null) {
            throw new InvalidParameterXcp("ResourceReader = null");
        }
        // The resource info is passed on unchecked; the URL-based overload throws if it is null.
        ResourceInfo resInfo = resReader.getResourceInfo();
        URL url = null;
        try {
            // Any failure here becomes a ResourceErrorXcp. The original exception is printed but
            // not attached.
            url = resReader.getURLToResource();
        }
        catch (Exception xcp) {
           xcp.printStackTrace();
           throw new ResourceErrorXcp("Unable to get URL from resReader.getURLToResource()");
        }
        return getComponentWithDisplayedResource(url, resInfo, progressReporter, viewHint, viewObjects);
    }

     /**
     * Gets a ResourceWnd through which any resource that can be handled by this viewer can be viewed.
     * @param url url to a resource
     * @param resInfo contains information about the resource at the given url
     * @param progressReporter provides option of being called back about progress
     * @param viewHint Used to hint the renderer how to view the doc
     * @param viewObjects Reference to objects, independent of the type of document being viewed
     */
    public ResourceWnd getWindowWithDisplayedResource(URL url, ResourceInfo resInfo, ProgressReporter progressReporter, String viewHint, Hashtable viewObjects) throws GenericXcp {
        // An abort returns null instead of throwing, so callers must treat null as cancelled.
        // Abort is polled before the component is built, before the window is created, and after
        // it is filled.
        if (progressReporter != null) {
            if (progressReporter.checkAbort()) return null;
        }
        // Step 1: create JComponent:
        JComponent comp = getComponentWithDisplayedResource(url, resInfo, progressReporter, viewHint, viewObjects);
        // Step 2: create wrapper Window:
        GenericResWnd resWnd = null;
        try {
            if (progressReporter != null) {
                if (progressReporter.checkAbort()) return null;
            }
            // Creation errors, including a failed cast, are only printed and leave resWnd null, so
            // the check below reports them all the same way.
            resWnd = (GenericResWnd)_core.createWnd("GenericResWnd", false);
        }
        catch (Exception xcp) {
            xcp.printStackTrace();
        }
        if (resWnd == null) {
            throw new ResWndCreationXcp("Unable to create a Window of type 'GenericResWnd'");
        }
        // set the windows title as the resources name and the window's icon
        // from the resource-MIME type
        String title = resInfo.getResourceName();
        MIMEType mt = resInfo.getResourceMIMETypeRef();
        if (title != null) {
            resWnd.setTitle(title);
        }
        if (mt != null) {
            // The icon is looked up from the MIME type's resource group. If no icon is mapped, the
            // window keeps its default.
            ExtImageIcon icon = IconMapper.getAssociatedIcon(IconMapper.getAssociatedResourceGroupKey(mt.toString()));
            if (icon != null) {
                resWnd.setIcon(icon.getImage());
            }
        }
        // The component can only be attached if the window provides a view with exactly this name.
        CoreView view = resWnd.getView("GenericResWndMainView");
        if (view == null) {
            throw new ItemNotFoundXcp("Unable to get the GenericResWndMainView.");
        }
        view.getViewContainer().add(comp);
        // 400 wide by 600 high, set after the content is added.
        resWnd.setSize(400,600);
        if (progressReporter != null) {
            // An abort here throws away the window that was already built and filled.
            if (progressReporter.checkAbort()) return null;
        }
        return resWnd;
    }

     /**
     * Not supported by this viewer; always returns null.
     * @param resource Resource in memory
     * @param resInfo contains information about the resource
     * @param progressReporter provides option of being called back about progress
     * @param viewHint Used to hint the renderer how to view the doc
     * @param viewObjects Reference to objects, independent of the type of document being viewed
     */
    public ResourceWnd getWindowWithDisplayedResource(Resource resource, ResourceInfo resInfo, ProgressReporter progressReporter, String viewHint, Hashtable viewObjects) throws GenericXcp {
        return null;
    }

     /**
     * Gets a ResourceWnd, accessible through the ResourceReader, through which this resource can be viewed.
     * @param resReader ResourceReader with URL to resource
     * @param progressReporter provides option of being called back about progress
     * @param viewHint Used to hint the renderer how to view the doc
     * @param viewObjects Reference to objects, independent of the type of document being viewed
     */
    public ResourceWnd getWindowWithDisplayedResource(ResourceReader resReader, ProgressReporter progressReporter, String viewHint, Hashtable viewObjects) throws GenericXcp {
        if (resReader == null) {
            throw new InvalidParameterXcp("ResourceReader = null");
        }
        // Same steps as the component variant: the info is passed on unchecked, and a URL failure
        // becomes a ResourceErrorXcp.
        ResourceInfo resInfo = resReader.getResourceInfo();
        URL url = null;
        try {
            url = resReader.getURLToResource();
        }
        catch (Exception xcp) {
           xcp.printStackTrace();
           throw new ResourceErrorXcp("Unable to get URL from resReader.getURLToResource()");
        }
        return getWindowWithDisplayedResource(url, resInfo, progressReporter, viewHint, viewObjects);
    }
}
