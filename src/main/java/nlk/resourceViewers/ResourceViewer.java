package nlk.resourceViewers;

import core.util.ProgressReporter;

import edu.cyverix.exception.GenericXcp;

import java.net.URL;
import java.util.Hashtable;

import javax.swing.JComponent;

import nlk.base.MIMEType;
import nlk.base.Resource;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;

/**
 * A viewer for one or more MIME types. Viewers register with the resource viewer factory through
 * a RegisterResourceViewerEvt; the factory then asks the viewer registered for a resource's MIME
 * type to show the resource, either inside a component the caller places itself or in a window
 * of its own. The resource is given as a URL, as a Resource already in memory, or as a
 * ResourceReader. The view hint tells the viewer how to show the resource (viewers may ignore
 * it) and viewObjects carries objects the viewer may use whatever the resource's type. A viewer
 * that cannot show a resource in a given form returns null; an abort through the progress
 * reporter also gives null.
 */
public interface ResourceViewer
{
   /**
    * This form gets only the MIME type, not the rest of the resource's description.
    */
   public JComponent getComponentWithDisplayedResource(URL url, MIMEType mt, ProgressReporter progressListener,
                                                       String viewHint, Hashtable viewObjects) throws GenericXcp;

   /**
    * This form gets the full ResourceInfo along with the URL.
    */
   public JComponent getComponentWithDisplayedResource(URL url, ResourceInfo resInfo, ProgressReporter progressReporter,
                                                       String viewHint, Hashtable viewObjects) throws GenericXcp;

   /**
    * This form gets the resource data already in memory, so there is nothing to fetch.
    */
   public JComponent getComponentWithDisplayedResource(Resource resource, MIMEType mt, ProgressReporter progressReporter,
                                                       String viewHint, Hashtable viewObjects) throws GenericXcp;

   public JComponent getComponentWithDisplayedResource(Resource resource, ResourceInfo resInfo,
                                                       ProgressReporter progressReporter, String viewHint,
                                                       Hashtable viewObjects) throws GenericXcp;

   /**
    * The reader supplies both data and description, so no separate type or info is passed.
    */
   public JComponent getComponentWithDisplayedResource(ResourceReader resReader, ProgressReporter progressReporter,
                                                       String viewHint, Hashtable viewObjects) throws GenericXcp;

   /**
    * Window forms take a ResourceInfo or a reader; there is no window form that takes only a MIME
    * type.
    */
   public ResourceWnd getWindowWithDisplayedResource(URL url, ResourceInfo resInfo, ProgressReporter progressReporter,
                                                     String viewHint, Hashtable viewObjects) throws GenericXcp;

   public ResourceWnd getWindowWithDisplayedResource(Resource resource, ResourceInfo resInfo,
                                                     ProgressReporter progressReporter, String viewHint,
                                                     Hashtable viewObjects) throws GenericXcp;

   public ResourceWnd getWindowWithDisplayedResource(ResourceReader resReader, ProgressReporter progressReporter,
                                                     String viewHint, Hashtable viewObjects) throws GenericXcp;
}
