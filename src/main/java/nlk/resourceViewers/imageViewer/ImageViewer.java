/*
 * Turns image resources into Swing components and windows. The URL entry points build an
 * ImageViewerComponent and return null if the progress reporter reports an abort. GenericXcp
 * failures are rethrown as they are, and any other failure is wrapped in ResourceViewerFailedXcp.
 * The ResourceReader variants take the ResourceInfo and URL from the reader and forward to the
 * URL-and-ResourceInfo overloads. The window method puts the component into a GenericResWnd
 * created by the core, and it hands the request to the external viewer when the component is null
 * or any step fails, so setExternalViewer must be called before a window is requested.
 */
package nlk.resourceViewers.imageViewer;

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
import nlk.exception.resourceViewer.ResourceViewerFailedXcp;
import nlk.resourceViewers.GenericResWnd;
import nlk.resourceViewers.ResourceViewer;
import nlk.resourceViewers.ResourceWnd;
import nlk.util.IconMapper;

/**
 * Resource viewer for images. Builds an image viewing component and, when
 * asked for a window, wraps it in a generic resource window. Falls back to
 * the external viewer when the image cannot be shown.
 */

public class ImageViewer implements ResourceViewer {
   /**
    * The core is kept because the window method asks it to create the GenericResWnd.
    */
   public ImageViewer(core.base.Module mod, Core core)  {
      _mod = mod;
      _core = core;
   }

   protected core.base.Module _mod = null;
   protected Core _core = null;
   /**
    * Receives the same five arguments whenever the window method cannot show the image itself, and
    * stays null until setExternalViewer is called.
    */
   public ResourceViewer _externalViewer = null;
   public void setExternalViewer(ResourceViewer newViewer) {
      _externalViewer = newViewer;
   }
 

   // ==========================================================
   //
   //
   //  RESOURCE methods
   //
   //
   // ===========================================================


   @Override
   public JComponent getComponentWithDisplayedResource(
   URL url, MIMEType mt, ProgressReporter progressListener, String viewHint, Hashtable viewObjects
         ) throws GenericXcp {
         
      // Abort is checked before and after construction, because the constructor blocks until the
      // image is decoded; an abort raised during that wait discards the finished component.
      try {
         if ((progressListener != null) && (progressListener.checkAbort()))
            return null;
         JComponent _imageViewerComponent = 
               new ImageViewerComponent(url, mt, progressListener, viewHint);
         if ((progressListener != null) && (progressListener.checkAbort()))
            return null;
         return _imageViewerComponent;
      } catch( Exception xcp) {
         // Checked exceptions declared by the constructor, such as IOException, are not
         // GenericXcp, so they leave this method wrapped in ResourceViewerFailedXcp.
         if (xcp instanceof GenericXcp)
            throw (GenericXcp)xcp;
         else 
            throw new ResourceViewerFailedXcp(xcp);
      }
   }


   @Override
   public JComponent getComponentWithDisplayedResource(
   Resource resource, ResourceInfo resInfo, ProgressReporter progressReporter,
   String viewHint, Hashtable viewObjects) {
      return null;
   }




   @Override
   public JComponent getComponentWithDisplayedResource(
   ResourceReader resReader, ProgressReporter progressReporter,
   String viewHint, Hashtable viewObjects
   ) throws GenericXcp {
      try {
          // Only the reader's info and URL are used; the forwarded call does the abort checks and
          // the exception wrapping.
          ResourceInfo resInfo = resReader.getResourceInfo();    
          URL url = resReader.getURLToResource();
          return getComponentWithDisplayedResource(url, resInfo, progressReporter, viewHint, viewObjects);
         } catch( Exception xcp) {
         if (xcp instanceof GenericXcp)
            throw (GenericXcp)xcp;
         else 
            throw new ResourceViewerFailedXcp(xcp);
      }
   }


   @Override
   public JComponent getComponentWithDisplayedResource(
   Resource resource, MIMEType mt, ProgressReporter progressReporter,
   String viewHint, Hashtable viewObjects) {
      return null;
   }

   @Override
   public JComponent getComponentWithDisplayedResource(
         URL url, ResourceInfo resInfo,
         ProgressReporter progressReporter, String viewHint, Hashtable viewObjects
         ) throws GenericXcp {
      // This is read before the try, so an exception here reaches the caller unwrapped.
      MIMEType mt = resInfo.getResourceMIMETypeRef();
      try {
         if ((progressReporter != null) && (progressReporter.checkAbort()))
            return null;
         JComponent _imageViewerComponent = 
            new ImageViewerComponent(url, mt, progressReporter, viewHint);
         if ((progressReporter != null) && (progressReporter.checkAbort()))
            return null;

         return _imageViewerComponent;
      } catch( Exception xcp) {
         if (xcp instanceof GenericXcp)
            throw (GenericXcp)xcp;
         else 
            throw new ResourceViewerFailedXcp(xcp);
      }

   }

   // ==========================================================
   //
   //
   //  WINDOW methods
   //
   //
   // ===========================================================

   @Override
   public ResourceWnd getWindowWithDisplayedResource(
         URL url, 
          ResourceInfo resInfo, ProgressReporter progressReporter,
         String viewHint, Hashtable viewObjects
         ) throws GenericXcp {
      // Every step, including window building, is inside this try, so any failure falls back to
      // the external viewer and returns null rather than throwing.
      try {
     if ((progressReporter != null) && (progressReporter.checkAbort()))
            return null;
     
        // The abort check above skips image loading entirely, while this call checks again around
        // construction.
        JComponent comp = getComponentWithDisplayedResource(
            url, resInfo, progressReporter, 
            viewHint, viewObjects);

     // An abort raised after the component is built returns null before any window is created.
     if ((progressReporter != null) && (progressReporter.checkAbort()))
            return null;     
        
        // The external viewer's own window is not passed back, so the caller gets null on this
        // path too.
        if (comp == null) {
            // delegate to external viewer for viewing
            _externalViewer.getWindowWithDisplayedResource(url, 
                resInfo, progressReporter, viewHint, viewObjects);
            return null;
        }

         // A non-matching window type raises ClassCastException, which the catch below turns into
         // delegation.
         GenericResWnd resWnd = (GenericResWnd)_core.createWnd("GenericResWnd", false);
	    resWnd.setTitle(resInfo.getResourceName());
        
        // set different icon for the window
        ExtImageIcon icon = IconMapper.getAssociatedIcon(
            IconMapper.getAssociatedResourceGroupKey(resInfo.getResourceMIMETypeRef().toString()));
        // The icon is looked up from the resource group key derived from the MIME type's string
        // form.
        resWnd.setIcon(icon.getImage() );
     
            CoreView view = resWnd.getView("GenericResWndMainView");
    
            // Preferred size is max(width+8, 200) by height+48, so a 640x480 image gives a minimum
            // of 648x528.
            comp.setMinimumSize( comp.getPreferredSize());
           
            view.getViewContainer().add(comp);

            resWnd.packWhenOpened(true);

            return resWnd;
      } catch( Exception xcp) {
         // delegate to external viewer for viewing
            _externalViewer.getWindowWithDisplayedResource(url, 
                resInfo, progressReporter, viewHint, viewObjects);
            return null;
      }
  }


   @Override
   public ResourceWnd getWindowWithDisplayedResource(
   Resource resource, ResourceInfo resInfo, ProgressReporter progressReporter,
   String viewHint, Hashtable viewObjects) {
      return null;
   }




   @Override
   public ResourceWnd getWindowWithDisplayedResource(
   ResourceReader resReader, ProgressReporter progressReporter,
   String viewHint, Hashtable viewObjects
   ) throws GenericXcp {
      try {
          ResourceInfo resInfo = resReader.getResourceInfo();    
          URL url = resReader.getURLToResource();
          return getWindowWithDisplayedResource( url, resInfo, progressReporter, viewHint, viewObjects);
         } catch( Exception xcp) {
         // The forwarded call already catches its own failures, so mostly errors from the reader
         // calls are wrapped here.
         if (xcp instanceof GenericXcp)
            throw (GenericXcp)xcp;
         else 
            throw new ResourceViewerFailedXcp(xcp);
      }
   }

}
