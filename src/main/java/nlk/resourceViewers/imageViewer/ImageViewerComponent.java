package nlk.resourceViewers.imageViewer;

import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.NoImageAvailException;
import com.sun.jimi.core.component.JimiCanvasLW;

import core.util.I18N;
import core.util.ProgressReporter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import nlk.base.MIMEType;
import nlk.util.URLModifier;

/**
 *  Simply view an image, with a fit-in-window option and a zoom slider.
 */



public class ImageViewerComponent extends JPanel 
                              implements ChangeListener, AncestorListener, ActionListener {

   public static boolean _debug = false;

   private JPanel controls     = new JPanel();
   /**
    * Range is 0 to 250 percent, starting at 100 so the first value matches prevSliderValue and no
    * rescale happens until the user moves it.
    */
   private JSlider slider = new JSlider(0, 250, 100);

   protected JimiCanvasLW jCanvas;
   private Image _image = null;
   private int origWidth = 0;
   private int origHeight =0;
   /**
    * Holds a fraction after the first slider change (1.0 means full size), despite starting at
    * 100.0.
    */
   public float _pctScale = 100.0f;


   /////////////////////////
   //
   // CONSTRUCTOR
   //
   /////////////////////////


   /** Loads the image from the given URL and builds the viewer controls.
 */


   public ImageViewerComponent(URL url, MIMEType mt, 
                                        ProgressReporter progressListener, 
                                        String viewHint) throws NoImageAvailException, IOException {

      this.setLayout(new BorderLayout());

      try {
         // A failure in either URL rewrite is only logged; loading then continues with whatever
         // url held at that point.
         url = URLModifier.addExternalQueryParam(url);         
         url = URLModifier.fixResourceURL(url);
         System.out.println("ImageViewerComponent::Getting image from url: " + url);
         System.out.println("ImageViewerComponent::Mime type: " + mt);
      } 

      catch (Exception xcp)  {
         System.out.println("ImageViewerComponent::Error getting url for image. " + xcp);
      }


      if (_debug)
         System.out.println("ImageViewerComponent::loading image using Jimi.");
       
      jCanvas = new JimiCanvasLW();
      jCanvas.setBackground(SystemColor.white);
      jCanvas.setForeground(SystemColor.white);
      jCanvas.setResizePolicy(0);


      Image tempImage = null;
      // Formats Swing can read directly are loaded through ImageIcon, the rest through Jimi

      if( mt.getMinorType().equalsIgnoreCase("gif") || mt.getMinorType().equalsIgnoreCase("jpeg")
            || mt.getMinorType().equalsIgnoreCase("png") || mt.getMinorType().equalsIgnoreCase("x-png")) {
         // ImageIcon loads synchronously, so no MediaTracker wait is needed on this path; a load
         // that did not complete is reported like a Jimi failure below.
         ImageIcon ii = new ImageIcon(url);
         tempImage = ii.getImage();
         if( ii.getImageLoadStatus() != MediaTracker.COMPLETE )
            throw new NoImageAvailException("Error reading and decoding image: " + mt.toString() + " " + url.toString());
      }
      else  {
         // Jimi images load asynchronously, so the tracker wait below blocks until the data is
         // decoded or an error is flagged.
         Jimi.setDefaultFlags(18);
         tempImage = Jimi.getImage(url, mt.toString());

		 MediaTracker tracker=null;
		 try {
			tracker=new MediaTracker(this);
			tracker.addImage( tempImage, 0 );
			tracker.waitForID(0);
		 } 
		 catch (InterruptedException e) {
			//A problem occurred while waiting for the image data
            System.out.println("ImageViewerComponent::unexpected MediaTracker interrupt waiting for image to load.");
			e.printStackTrace();
		 }
       
		 // An interrupted wait leaves tracker non-null, so decoding may still be incomplete when
		 // execution continues.
		 if( tracker == null || tracker.isErrorID(0) || tempImage == null ) {
            //A problem occurred loading the data
            throw new NoImageAvailException("Error reading and decoding image: " + mt.toString() + " " + url.toString());
		 }
      }

      this._image = tempImage;
      // Width and height are -1 if the image is not yet loaded; those values then feed the
      // preferred size and scaling math.
      origWidth = _image.getWidth(null);
      origHeight = _image.getHeight(null);
      jCanvas.setImage (_image);
      if (_debug)
         System.out.println("ImageViewerComponent::image width:" + origWidth + " image height:" + origHeight);

      /////////////////////////
      //
      // Slider
      //
      /////////////////////////

     slider.setMajorTickSpacing(50);
     slider.setMinorTickSpacing(10);
     slider.setPaintLabels(true);
     slider.addChangeListener(this);
     slider.setPreferredSize(new Dimension( 200, 35));
     slider.setMinimumSize(new Dimension( 200, 35));
     slider.setEnabled(false); // default: fit in window
     slider.setSnapToTicks(true);
     
     I18N editModI18n  = new I18N("nlk.cmap.encodings.CMapEditMod");

     JCheckBox fitInWindow = new JCheckBox(editModI18n.getString("Zoom_Fit_In_Window"), true);
     fitInWindow.addActionListener(this);

     controls.setLayout( new GridBagLayout() );
     controls.setPreferredSize(new Dimension( 200, 40));
     GridBagConstraints gbc = new GridBagConstraints();
     gbc.fill = GridBagConstraints.BOTH;
     controls.add(fitInWindow, gbc);
     controls.add(slider, gbc);

     // 8 pixels of margin around the image plus 40 for the control strip, at least 200 wide; a
     // 100x50 image gives 200x98.
     this.setPreferredSize( new Dimension( Math.max(origWidth + 8, 200), origHeight + 8 + 40));
      
      /////////////////////////
      //
      // LAYOUT
      //
      /////////////////////////
     // Put the image viewing area into a scroll pane.
     JScrollPane scroller = new JScrollPane (jCanvas, 
                                       JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                       JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            
     this.add(scroller, BorderLayout.CENTER);
     this.add(controls, BorderLayout.SOUTH);
      this.addAncestorListener(this);
    }
  
   @Override
   public void ancestorRemoved(AncestorEvent event) {
    // Hiding the component or an ancestor (a tab switch, a hidden window) also lands here; it
    // keeps the image, since it is shown again. Only leaving the hierarchy, when the component is
    // no longer displayable, removes the listeners and flushes the image; after this jCanvas is
    // null.
    if (isDisplayable()) return;
    this.removeAncestorListener(this);
      this.slider.removeChangeListener(this);
      flushImage();
      jCanvas = null;
   }
   @Override
   public void ancestorAdded(AncestorEvent event) {}
   @Override
   public void ancestorMoved(AncestorEvent event) {}
   private int prevSliderValue = 100; // initial slider value
   Image newImage = null;
   /**
   *  Scales the image by the percentage set on the slider once the user
   * releases it. Falls back to an AffineTransform when the Image scaling fails.
  */
    
   @Override
   public final void stateChanged(ChangeEvent e) {
      if (!( e.getSource() instanceof JSlider)) return;
        
      // Locks on the canvas so a rescale and other canvas users do not interleave.
      synchronized(jCanvas) {
         JSlider _slider = (JSlider)e.getSource();
         int curSliderValue = _slider.getValue();
         // Zero percent is raised to one so the scaled size never becomes 0x0.
         if (curSliderValue == 0)
            curSliderValue = 1;
        
         int scaleW = -1;
         int scaleH = -1;

         // Nothing is done while the slider is still moving
         if( _slider.getValueIsAdjusting()) {
         }
         else {
            // if user pressed mouse and then didn't move it
            // or the value didn't change -- do not reset
            if( curSliderValue == prevSliderValue ) {
            	// Releasing the slider at its old value, or a repeat event, does no rescaling
            	// work.
            	return;
            }
            if (_debug)
               System.out.println("ImageViewerComponent::stateChanged: Scale image to %" + curSliderValue);
            prevSliderValue = curSliderValue;

            _pctScale = ((float)curSliderValue)/100f;
            if (curSliderValue == 100) {
               newImage = _image;
            } else {
               // Always scales from the original, never from the last scaled image, so quality
               // does not degrade across steps; at 150 on a 400x300 image this gives 600x450.
               scaleW = (int)(origWidth * _pctScale );
               scaleH = (int)(origHeight * _pctScale );

               newImage = _image.getScaledInstance( scaleW, scaleH, Image.SCALE_FAST ); 
			 
               MediaTracker tracker=null;
               try {
                  tracker=new MediaTracker(this);
                  // Tracker ID 1 is used for scaled images, separate from ID 0 used during
                  // loading.
                  tracker.addImage( newImage, 1 );
                  tracker.waitForID(1);
               } 
               catch (InterruptedException ie) {
                  //A problem occurred while waiting for the image data
                  System.out.println("ImageViewerComponent::unexpected MediaTracker interrupt waiting for image to scale.");
                  ie.printStackTrace();
               }
       
               if( tracker == null || tracker.isErrorID(1)) {
                  //A problem occurred scaling the image data
                  System.out.println("Error scaling using java Image, trying AffineTransform.");
                  if( newImage != null ) {
                     newImage.flush();
                     newImage=null;
                  }
                  AffineTransform scaleTrans = AffineTransform.getScaleInstance(_pctScale, _pctScale);
                  AffineTransformOp scaleOp = new AffineTransformOp(scaleTrans, AffineTransformOp.TYPE_NEAREST_NEIGHBOR );
                  try {
                     BufferedImage bi = null;
                     if( _image instanceof BufferedImage )
                        bi = (BufferedImage)_image;
                     else {
                        // the transform needs a BufferedImage
                        bi = createBufferedImage(_image);
                        // The converted copy replaces _image so later fallback scaling skips the
                        // conversion.
                        _image = bi;
                     }
                     newImage = scaleOp.filter( bi, null );
                  } catch( Exception e1 ) {
                     e1.printStackTrace();
                  }
               } 
            }

            // A failed fallback leaves newImage null and the canvas keeps its current image.
            if( newImage != null && newImage.getHeight(null) > 0 ) {
               // The displayed image is flushed before replacing it; at 100 percent the displayed
               // image can be _image itself.
               jCanvas.getImage().flush();
               jCanvas.setImage ( newImage ); 
               jCanvas.repaint();
            }
         }
      }      
   }
    
  /**
   * Converts a given Image into a BufferedImage 
   *    
   * @param image The Image to be converted 
   * @return The converted BufferedImage 
 */ 

  public BufferedImage createBufferedImage(java.awt.Image image) throws InterruptedException, java.lang.IllegalArgumentException {
    int w = image.getWidth(null);
    int h = image.getHeight(null);
    BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics2D g = bi.createGraphics();
    // drawImage returns false if the image data is not fully available yet; the result is then
    // returned partly drawn, only logged.
    boolean done = g.drawImage(image, 0, 0, jCanvas);
    if (!done)  {
       System.out.println("ImageViewerComponent::createBufferedImage() Failed to convert Image to BufferedImage.");
    }
    g.dispose();
    return bi; 
  } 

   /** Gets rid of image and frees up resources, even when image is still in viewer.
 */

   public void flushImage() {
      if( this._image != null ) {
         if (_debug)
            System.out.println("ImageViewerComponent::flushing image.");
         // The canvas image is flushed as well since it may be a scaled copy separate from _image.
         jCanvas.getImage().flush();
         this._image.flush();
         this._image=null;
      }
   }

   /** Switches between fit-in-window display and slider controlled zoom.
 */

   @Override
   public void actionPerformed( ActionEvent e ) {

      if (!( e.getSource() instanceof JCheckBox)) return;

      JCheckBox fitInWindow = (JCheckBox)e.getSource();

     if (_debug)
        System.out.println("ImageViewerComponent::actionPerformed: FitInWindow set to " + fitInWindow.isSelected());

     if (fitInWindow.isSelected()) {
       slider.setEnabled(false);

       jCanvas.getImage().flush();
       // Fit mode shows the unscaled original; prevSliderValue is left as is, so returning the
       // slider to its old value later does not rescale.
       jCanvas.setImage( this._image );
       jCanvas.setWillSizeToFit(false);
       jCanvas.setResizePolicy(0);
       jCanvas.repaint();
     } else {
       slider.setEnabled(true);

       // Leaving fit mode relies on the canvas resize policy; the image is not rescaled until the
       // slider moves.
       jCanvas.setWillSizeToFit(true);
       jCanvas.setResizePolicy(3);
       jCanvas.repaint();
     }

   }


   
}
