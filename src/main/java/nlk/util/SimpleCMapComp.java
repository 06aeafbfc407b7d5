package nlk.util;

import core.base.Core;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import nlk.base.ButtonTypeEntity;
import nlk.base.ConceptMap;
import nlk.base.DrawingContext;
import nlk.base.ExtColor;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalNode;
import nlk.base.GraphicalResourceGroup;
import nlk.base.GraphicalResourceLink;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.ResourceGroup;
import nlk.base.ResourceLink;
import nlk.base.ResourceReference;
import nlk.event.cmap.SimpleCMapModuleEvt;

/**
 * <p>Title: SimpleCMapComp.java</p>
 */

public class SimpleCMapComp extends JComponent implements ImageObserver
	{

// FIXING THE RESOURCE URLS ---------

	public static void setResourceLinkURLs(ConceptMap cmap)
		{
		// ---------------------------------------------------------------
		// - RESOURCE URLS
		// ---------------------------------------------------------------
		if (cmap == null)
			throw new java.lang.NullPointerException("cmap");
			
		// Rewrites the URL of the shortcut and of every link in every resource group, first for
		// linking phrases, then for concepts. A null result keeps the current URL, and so does a
		// result equal to it ignoring case.
		Node node;
		ResourceLink rl;
		Enumeration nodes, resources, resLinks;
		// LINKING PHRASES
		for (nodes = cmap.getLinkingPhraseRefs(); nodes.hasMoreElements();)
			{
			node = (Node)nodes.nextElement();
			if ((rl = node.getShortcut()) != null)
				{
				ResourceReference rRef = rl.getResourceReferenceRef();
				ObjectId refServerId = rRef.getServerId();
				ObjectId refResourceId = rRef.getResourceId();
				String  resourceFilename = URLFormatter.getResourceFilenameFromResourceLink(rl);
				String fixedUrl = URLFormatter.generateURLIfKnown(refServerId, refResourceId,
																				resourceFilename);
				if (fixedUrl != null && !fixedUrl.equalsIgnoreCase(rl.getURLString()))
					{
					System.out.println("***>>> Fixed a resourceURL [" + rl.getResourceName() + "]: " + fixedUrl);
					rl.setURLString(fixedUrl);
					}
				}
			for (resources = node.getResourceGroupRefs(); resources.hasMoreElements();)
				{
				ResourceGroup rg = (ResourceGroup)resources.nextElement();
				for (resLinks = rg.getResourceLinkRefs(); resLinks.hasMoreElements();)
					{
					rl = (ResourceLink)resLinks.nextElement();
					ResourceReference rRef = rl.getResourceReferenceRef();
					ObjectId refServerId = rRef.getServerId();
					ObjectId refResourceId = rRef.getResourceId();
					String  resourceFilename = URLFormatter.getResourceFilenameFromResourceLink(rl);
					String fixedUrl = URLFormatter.generateURLIfKnown(refServerId, refResourceId,
																					resourceFilename);
					if (fixedUrl != null && !fixedUrl.equalsIgnoreCase(rl.getURLString()))
						{
						System.out.println("***>>> Fixed a resourceURL [" + rl.getResourceName() + "]: " + fixedUrl);
						rl.setURLString(fixedUrl);
						}
					}
				}
			}
			
		// CONCEPTS
		for (nodes = cmap.getConceptRefs(); nodes.hasMoreElements();)
			{
			node = (Node)nodes.nextElement();
			// Same steps as for linking phrases.
			if ((rl = node.getShortcut()) != null)
				{
				ResourceReference rRef = rl.getResourceReferenceRef();
				ObjectId refServerId = rRef.getServerId();
				ObjectId refResourceId = rRef.getResourceId();
				String  resourceFilename = URLFormatter.getResourceFilenameFromResourceLink(rl);
				String fixedUrl = URLFormatter.generateURLIfKnown(refServerId, refResourceId,
																				resourceFilename);
				if (fixedUrl != null && !fixedUrl.equalsIgnoreCase(rl.getURLString()))
					{
					System.out.println("***>>> Fixed a resourceURL [" + rl.getResourceName() + "]: " + fixedUrl);
					rl.setURLString(fixedUrl);
					}
				}
			for (resources = node.getResourceGroupRefs(); resources.hasMoreElements();)
				{
				ResourceGroup rg = (ResourceGroup)resources.nextElement();
				for (resLinks = rg.getResourceLinkRefs(); resLinks.hasMoreElements();)
					{
					rl = (ResourceLink)resLinks.nextElement();
					ResourceReference rRef = rl.getResourceReferenceRef();
					ObjectId refServerId = rRef.getServerId();
					ObjectId refResourceId = rRef.getResourceId();
					String  resourceFilename = URLFormatter.getResourceFilenameFromResourceLink(rl);
					String fixedUrl = URLFormatter.generateURLIfKnown(refServerId, refResourceId,
																					resourceFilename);
					if (fixedUrl != null && !fixedUrl.equalsIgnoreCase(rl.getURLString()))
						{
						System.out.println("***>>> Fixed a resourceURL [" + rl.getResourceName() + "]: " + fixedUrl);
						rl.setURLString(fixedUrl);
						}
					}
				}
			}
		}
// constructors

	public SimpleCMapComp(GraphicalConceptMap gcm)
		{
		// ---------------------------------------------------------------
		// - CREATE THE COMPONENT
		// ---------------------------------------------------------------
		_gcmap = gcm;
		_gcmap.prepareImages();
		setDoubleBuffered(false);
		if (_gcmap != null)
			{
			// graphics stays null until the first paint. Making this component the image observer
			// routes image callbacks to imageUpdate, which is what empties vUnfinishedImages.
			_dc.graphics = null;
			_dc.styleSheet = _gcmap.getStyleSheet();
			_dc.imgObserver = this;
			_dc.vUnfinishedImages.removeAllElements();
			_gcmap.computeGraphicalData(_dc);
			// Print bounds give the initial size. setBrowsable(true) switches to edit bounds.
			_prefBounds = _gcmap.getPrintBounds2D(_dc);
			setUsableMapBounds(_prefBounds);
			}// fi
		}// end constructor
		
	public void setUsableMapBounds(java.awt.geom.Rectangle2D rect)
		{
		// ---------------------------------------------------------------
		// - SETS THE USABLE BOUNDS OF THE CONCEPT MAP FOR PRINTING AND DISPLAY
		// ---------------------------------------------------------------
		_prefBounds = rect;
		// Rounds to the nearest pixel, so 200.6 × 150.4 gives 201 × 150.
		Dimension dSize = new Dimension((int)(_prefBounds.getWidth() + 0.5), 
													(int)(_prefBounds.getHeight() + 0.5));
		setSize(dSize);
		setPreferredSize(dSize);
		recomputeScaleFactorAndTranslation();
		}

// My font and default methods.

	public static final Font DEFAULTFONT = new Font("Arial", Font.PLAIN, 11);
	/**
	 * Fallbacks for when nothing is set or inherited, as for a component never added to a
	 * container during image export.
	 */
	public Font getFont()
		{
		Font f = super.getFont();
		return ((f == null) ? DEFAULTFONT : f);
		}
	
	public Color getBackground()
		{
		Color c = super.getBackground();
		return ((c == null) ? Color.white : c);
		}
	
	public Color getForeground()
		{
		Color c = super.getForeground();
		return ((c == null) ? Color.black : c);
		}

// Component currently used by a static image export
	public static SimpleCMapComp _tempScmc = null;

	public static void exportMapToImageFile(GraphicalConceptMap gcm, String FileName, 
											int jpgQuality) throws Exception
		{
		// ---------------------------------------------------------------
		// - EXPORTS THE MAPS TO A IMAGE FILE
		// ---------------------------------------------------------------
		exportMapToImageFile(gcm, FileName, jpgQuality, 1.0);
		}// end exportMapToImageFile
		
	public static void exportMapToImageFile(GraphicalConceptMap gcm, String FileName, 
											int jpgQuality, double dScale) throws Exception
		{
		// ---------------------------------------------------------------
		// - EXPORTS THE MAPS TO A IMAGE FILE
		// ---------------------------------------------------------------
		exportMapToImageFile(gcm, FileName, jpgQuality, dScale, false);
		}// end exportMapToImageFile
		
	public static void exportMapToImageFile(ConceptMap cm, String FileName, 
											int jpgQuality, double dScale,
											boolean bDrawHeaderAndFooters) throws Exception
		{
		// ---------------------------------------------------------------
		// - EXPORTS THE MAPS TO A IMAGE FILE
		// ---------------------------------------------------------------
		if (cm == null) throw new java.lang.NullPointerException("cm == null");
		GraphicalConceptMap gcm = (GraphicalConceptMap)cm.getSelectedGraphicalRepRef();
		if (gcm == null) throw new java.lang.NullPointerException("No graphical rep for cm.");
		exportMapToImageFile(gcm, FileName, jpgQuality, dScale, bDrawHeaderAndFooters);
		}// end exportMapToImageFile
		
	public static void exportMapToImageFile(GraphicalConceptMap gcm, String FileName, 
											int jpgQuality, double dScale,
											boolean bDrawHeaderAndFooters) throws Exception
		{
		// ---------------------------------------------------------------
		// - EXPORTS THE MAPS TO A IMAGE FILE
		// ---------------------------------------------------------------
		SimpleCMapComp scmc = new SimpleCMapComp(gcm);
		// Applied before exporting so the component size already includes the header and footer
		// lines.
		scmc.drawHeadersAndFooters(bDrawHeaderAndFooters);
		// The component is reachable through _tempScmc only while the export runs. The exception
		// is held so that cleanup and the reset happen before it is rethrown.
		_tempScmc = scmc;
		Exception xcp = null;
		try  { scmc.exportToImageFile(FileName,jpgQuality, dScale); }
        	catch (Exception xcp1) {xcp = xcp1;}
		 // Free the used resources
		scmc.cleanUpComputedData();
		_tempScmc = null;
		if (xcp != null) throw xcp;
		}// end exportMapToImageFile
		
	public void exportToImageFile(String FileName, int jpgQuality) throws Exception
		{
		// ---------------------------------------------------------------
		// - EXPORTS THE MAP TO AN IMAGE FILE
		// ---------------------------------------------------------------
		exportToImageFile(FileName, jpgQuality, 1.0);
		}// end exportToImageFile
		
	public void exportToImageFile(String FileName, int jpgQuality,double dScale) throws Exception
		{
		// ---------------------------------------------------------------
		// - EXPORTS THE MAP TO AN IMAGE FILE
		// ---------------------------------------------------------------
		// TURN OFF DOUBLE BUFFERING IN THIS COMPONENT
		boolean bIsDoubleBuffered = isDoubleBuffered();
		setDoubleBuffered(false);
		// PREPARE ALL THE GRAPHICAL IMAGES
		_gcmap.prepareImagesForRendering(_dc);
		if (dScale != 1.0)
			{
			// Turning on scale-to-component makes paint, which recomputes the scale from the
			// current size, stretch the map into the enlarged size. Bounds of 400×300 at dScale
			// 1.5 give 600×450 and a scale of 1.5.
			scaleMapToComponent(true);
			// Resize the bounds of this component
			Dimension dSize = new Dimension
					((int)(_prefBounds.getWidth() * dScale + 0.5),(int)(_prefBounds.getHeight() * dScale + 0.5));
			setSize(dSize);
			setPreferredSize(dSize);
			}// fi
			
		// WAIT UNTIL ALL THE IMAGES FINISH LOADING
		int iCounter = 0;
		// Waits at most 120 × 50 ms = 6 seconds, then saves whether or not every image has
		// finished.
		while ((iCounter < 120) && (!areAllImagesRasterized()))
			{
			// WAIT FOR 1/20th OF A SECOND TO SEE IF ALL THE IMAGES FINISH LOADING
			try {Thread.sleep(50);}
				catch(Exception x){}
			++iCounter;
			}
				
	System.out.println(""); 
	System.out.println("***>>> Saving Map to Image File : [" + iCounter + "]");
	System.out.println("***>>>        " + FileName);
	System.out.println("***>>>        areAllImagesRaterized = " + ((areAllImagesRasterized()) ? "True" : "False"));
	System.out.println("***>>>        Unfinished Images [" + _dc.vUnfinishedImages.size() + "]: ");
	System.out.println("***>>>        Size = " + getPreferredSize());
	System.out.println("");
		
		ComponentToImageFile.save(this, FileName, jpgQuality);// SAVE TO IMAGE FILE
	System.out.println("***>>>   Finished Saving Map to Image File: ");
	System.out.println("***>>>        " + FileName);
		// RESTORE PRIOR DOUBLE BUFFERING SETTING OF COMPONENT
		setDoubleBuffered(bIsDoubleBuffered);
		}// end exportToImageFile
	
	/**
	 * Passing null restores this component as the observer.
	 */
	public void setImageObserver(ImageObserver imgObs) 
		{
		// ---------------------------------------------------------------
		// - SETS WHO WILL BE THE IMAGE OBSERVER AND THEREFORE WHO WILL CHECK FOR ALL IMAGES BEING RASTERIZED
		// ---------------------------------------------------------------
		if (imgObs != null)
			_dc.imgObserver = imgObs;
		else
			_dc.imgObserver = this;
		}// end setImageObserver
  
	public boolean areAllImagesRasterized()
		{
		// ---------------------------------------------------------------
		// - IS THIS COMPONENT READY TO GENERATE AN IMAGE FILE
		// ---------------------------------------------------------------
		if (!_dc.vUnfinishedImages.isEmpty()) return false;
		return true;
		}// end areAllImagesRasterized
		
// properties

	public void redrawMap()
		{
		// ---------------------------------------------------------------
		// - FORCES THE MAP TO CLEAR AND REPAINT AFTER A MAP UPDATE
		// ---------------------------------------------------------------
		if (_gcmap == null) return;
		
		_bNeedsRedraw = true;
		repaint();
		}// end redrawMap

	public DrawingContext getDrawingContext()
		{
		return _dc;
		}// end getDrawingContext

// map drawing format

	public void recomputeScaleFactorAndTranslation()
		{
		// ---------------------------------------------------------------
		// - RECOMPUTE THE SCALING AFTER A COMPONENT SIZE CHANGE
		// ---------------------------------------------------------------
		// KEEP CHECKING THE COMPONENT SIZE
		Dimension  dCompSize = getSize();
		Dimension  dCanvas = new Dimension((int)(_prefBounds.getWidth() + 0.5),
										(int)(_prefBounds.getHeight() + 0.5));
		double	  dScaleFactor = 1.0;
		double	  dwidthScale  = 1.0;
		double	  dheightScale = 1.0;
		double	  dTransX = 0.0;
		double	  dTransY = 0.0;

		// GET THE SCALING FACTOR TO GET THE MAP TO A SIZE THAT CAN FILL AND FIT THE COMPONENT
		
		if (_bScaleMapToComp)
			{
			// The smaller ratio is used as a uniform scale so the whole map fits and keeps its
			// aspect ratio. A component of 800×400 and a canvas of 400×400 give ratios of 2.0 and
			// 1.0, so the scale is 1.0. Before layout the size is 0×0 and the scale becomes 0.
			dwidthScale  = ((1.0 * dCompSize.width) / dCanvas.width);
			dheightScale = ((1.0 * dCompSize.height) / dCanvas.height);
			dScaleFactor = dheightScale;
			if (dwidthScale < dheightScale) dScaleFactor = dwidthScale;
			}// fi
			
		// GET THE TRANSLATION VALUES (REMEMBER THAT SCALING WILL OCCUR AFTER TRANSLATING)

		if (_bCenterMapOnComp)
			{
			// These offsets center the scaled map and are rounded to whole pixels. In the example,
			// dTransX = (800 - 400) / 2 = 200 and dTransY = 0. With centering off they stay 0 and
			// the map sits at the top left.
			dTransY = (int)(((dCompSize.height - (dScaleFactor * dCanvas.height)) / 2) + 0.5);
			dTransX = (int)(((dCompSize.width - (dScaleFactor * dCanvas.width)) / 2) + 0.5);
			}// fi
			
		// SAVE CALCULATED VALUES FOR OTHER METHODS THAT WANT TO USE THEM
		_dScaleFactor = dScaleFactor;
		_dTransX      = dTransX;
		_dTransY      = dTransY;
		} // end recomputeScaleFactorAndTranslation

	public void drawHeadersAndFooters(boolean bDrawHeader)
		{
		// ---------------------------------------------------------------
		// - DRAW OR NOT DRAW HEADER/FOOTERS
		// ---------------------------------------------------------------
		if (_bDrawHeader == bDrawHeader) return;
		
		// The early return matters because each change adds or removes one line height plus 10 for
		// each non-empty header and footer. Repeating the same value would apply that twice.
		// Removal undoes the addition only if the texts are unchanged in between.
		_bDrawHeader = bDrawHeader;
		String _Header = _gcmap.getConceptMapRef().getHeaderText();
		String _Footer = _gcmap.getConceptMapRef().getFooterText();
		// DEFINE FONTS USED IN THE HEADER/FOOTER
		Font f = GraphicalConceptMap._defaultHeaderFont;
		double dHeight = _prefBounds.getHeight();
		// ADJUST THE BOUNDS
		FontRenderContext frc = new FontRenderContext(new AffineTransform(),true, false);
		if ((_Header != null) && (_Header.trim().length() > 0))
			if (_bDrawHeader)
				dHeight += f.getMaxCharBounds(frc).getHeight() + 10;
			else
				dHeight -= f.getMaxCharBounds(frc).getHeight() + 10;
		if ((_Footer != null) && (_Footer.trim().length() > 0))
			if (_bDrawHeader)
				dHeight += f.getMaxCharBounds(frc).getHeight() + 10;
			else
				dHeight -= f.getMaxCharBounds(frc).getHeight() + 10;
				
		// _prefBounds is changed in place, keeping its origin and width.
		_prefBounds.setFrame(_prefBounds.getX(), _prefBounds.getY(), _prefBounds.getWidth(), dHeight);
		setUsableMapBounds(_prefBounds);
		}// end drawHeadersAndFooters
		
	public void centerMapOnComponent(boolean bCenter)
	{
	// -----------------------------------------------------------------------------
	// - TELLS THIS COMPONENT IF TO CENTER THE MAP ON THE CALCULATED CENTER
	// -----------------------------------------------------------------------------
	_bCenterMapOnComp = bCenter;
	recomputeScaleFactorAndTranslation();
	if (isVisible()) repaint();
	} // end centerMapOnComponent

	public void scaleMapToComponent(boolean bScale)
	{
	// -----------------------------------------------------------------------------
	// - TELLS THIS COMPONENT IF TO SCALE THE MAP TO FIT THE COMPONENT
	// -----------------------------------------------------------------------------
	_bScaleMapToComp = bScale;
	recomputeScaleFactorAndTranslation();
	if (isVisible()) repaint();
	} // end scaleMapToComponent

	public void setBrowsable(boolean bBrowsable, core.base.Core core, core.base.Module module)
		{
		// ---------------------------------------------------------------
		// - SETS THE VIEWER TO BROWSABLE SO ALLOW ENTITES TO BE SELECTED
		// ---------------------------------------------------------------
		if (_bBrowsable == bBrowsable) return;
		
		// The early return keeps the mouse listener from being added twice.
		_bBrowsable = bBrowsable;
		if (_bBrowsable)
			{
			// Core and module are kept only while browsable. mouseClicked posts module events only
			// when both are set.
			_core   = core;
			_module = module;
			addMouseListener(_ml);
			addMouseMotionListener(_ml);
			// USE EDIT BOUNDS WHEN IN SELECT MODE
			_prefBounds = _gcmap.getEditBounds2D(_dc);
			}
		else
			{
			_core   = null;
			_module = null;
			removeMouseListener(_ml);
			removeMouseMotionListener(_ml);
			// USE PRINT BOUNDS WHEN IN PRINT MODE
			_prefBounds = _gcmap.getPrintBounds2D(_dc);
			}// fi
			
		// UPDATE COMPONENT SIZE AND REPAINT
		Dimension dSize = new Dimension((int)(_prefBounds.getWidth() + 0.5), 
													(int)(_prefBounds.getHeight() + 0.5));
		// Only the preferred size changes here, unlike in setUsableMapBounds, so the actual size
		// follows at the next layout. Replacing _prefBounds also discards any header or footer
		// height added by drawHeadersAndFooters.
		setPreferredSize(dSize);
		recomputeScaleFactorAndTranslation();
		repaint();// FORCE A REPAINT DUE TO THE PREFERRED CHANGE
		}// end setBrowsable
		
	public void addSimpleCMapEventListener(SimpleCMapEventListener l)
		{
		// ---------------------------------------------------------------
		// - ATTACHES A SIMPLECMAPEVENTLISTENER TO THIS COMPONENT
		// ---------------------------------------------------------------
		if (l == null)
			throw new java.lang.NullPointerException("SimpleCMapEventListener == null");
		// The vector is created on first use. Duplicates are kept, so a listener added twice is
		// notified twice, and remove takes out one occurrence.
		if (_vSimpleCMapEventListeners == null)
			_vSimpleCMapEventListeners = new Vector(2);
		_vSimpleCMapEventListeners.add(l);
		}// end addSimpleCMapEventListener

	public void removeSimpleCMapEventListener(SimpleCMapEventListener l)
		{
		// ---------------------------------------------------------------
		// - REMOVES A SIMPLECMAPEVENTLISTENER FROM THIS COMPONENT
		// ---------------------------------------------------------------
		if ((l == null) || (_vSimpleCMapEventListeners == null)) return;
		_vSimpleCMapEventListeners.remove(l);
		}// end removeSimpleCMapEventListener

// coord transforms

	public java.awt.Point convertFromMapToComponentSpace(java.awt.Point ptMapSpace)
		{
		// ---------------------------------------------------------------
		// - CONVERTS A POINT IN CONCEPT MAP SPACE TO COMPONENT SPACE
		// ---------------------------------------------------------------
		if (ptMapSpace == null) return null;
		java.awt.Point ptCompSpace = new java.awt.Point();
		// Subtracts the bounds origin, scales, then adds the centering offset. With bounds x 100,
		// scale 2 and offset 50, map x 150 becomes 150. Results are truncated toward zero.
		ptCompSpace.x = (int)(((ptMapSpace.x - _prefBounds.getX()) * _dScaleFactor) + _dTransX);
		ptCompSpace.y = (int)(((ptMapSpace.y - _prefBounds.getY()) * _dScaleFactor) + _dTransY);
		return ptCompSpace;
		}// end convertFromMapToComponentSpace
	
	public java.awt.Rectangle convertFromMapToComponentSpace(java.awt.Rectangle rMapSpace)
		{
		// ---------------------------------------------------------------
		// - CONVERTS A RECTANGLE IN CONCEPT MAP SPACE TO COMPONENT SPACE
		// ---------------------------------------------------------------
		if (rMapSpace == null) return null;
		java.awt.Rectangle rCompSpace = new java.awt.Rectangle();
		rCompSpace.x = (int)(((rMapSpace.x - _prefBounds.getX()) * _dScaleFactor) + _dTransX);
		rCompSpace.y = (int)(((rMapSpace.y - _prefBounds.getY()) * _dScaleFactor) + _dTransY);
		// Width and height are scaled only, without the offsets.
		rCompSpace.width  = (int)(rMapSpace.width * _dScaleFactor);
		rCompSpace.height = (int)(rMapSpace.height * _dScaleFactor);
		return rCompSpace;
		}// end convertFromMapToComponentSpace
	
	public java.awt.Point convertFromComponentToMapSpace(java.awt.Point ptCompSpace)
		{
		// ---------------------------------------------------------------
		// - CONVERTS A POINT IN COMPONENT SPACE TO CONCEPT MAP SPACE
		// ---------------------------------------------------------------
		if (ptCompSpace == null) return null;
		java.awt.Point ptMapSpace = new java.awt.Point();
		// The inverse of the map-to-component mapping. It divides by the scale factor, which is 0
		// before the component has a size.
		ptMapSpace.x = (int)(((ptCompSpace.x - _dTransX) / _dScaleFactor) + _prefBounds.getX());
		ptMapSpace.y = (int)(((ptCompSpace.y - _dTransY) / _dScaleFactor) + _prefBounds.getY());
		return ptMapSpace;
		}// end convertFromComponentToMapSpace
	
	public java.awt.Rectangle convertFromComponentToMapSpace(java.awt.Rectangle rCompSpace)
		{
		// ---------------------------------------------------------------
		// - CONVERTS A RECTANGLE IN COMPONENT SPACE TO CONCEPT MAP SPACE
		// ---------------------------------------------------------------
		if (rCompSpace == null) return null;
		java.awt.Rectangle rMapSpace = new java.awt.Rectangle();
		rMapSpace.x = (int)(((rCompSpace.x - _dTransX) / _dScaleFactor) + _prefBounds.getX());
		rMapSpace.y = (int)(((rCompSpace.y - _dTransY) / _dScaleFactor) + _prefBounds.getY());
		rMapSpace.width  = (int)(rCompSpace.width / _dScaleFactor);
		rMapSpace.height = (int)(rCompSpace.height / _dScaleFactor);
		return rMapSpace;
		}// end convertFromComponentToMapSpace

// Disposal method

	public void cleanUpComputedData()
		{
		// ---------------------------------------------------------------
		// - FREES ALL THE DATA IN THIS COMPONENT
		// ---------------------------------------------------------------
		// CLEAR ALL THE GCM DATA
		_gcmap.clearComputedData(_dc);
		// DISCONNECT LISTENERS
		removeMouseListener(_ml);
		removeMouseMotionListener(_ml);
		_ml = null;
		if (_vSimpleCMapEventListeners != null)
			_vSimpleCMapEventListeners.removeAllElements();
		_vSimpleCMapEventListeners = null;
		// DISCONNECT OTHER PIECES
		_thisComp 	= null;
		// Without a drawing context the component can no longer paint or hit-test, so it must not
		// be used after this call.
		_dc 	  		= null;
		}// end cleanUpComputedData

// events

	public void paint(Graphics g)
		{
		// ---------------------------------------------------------------
		// - DRAW THE MAP IN THE COMPONENT CLIENT AREA
		// ---------------------------------------------------------------
		if (_gcmap == null) return;
		Graphics2D g2d = (Graphics2D) g;
  		// ALLOW DRAWING ROUTINES TO ACCESS THE java.awt.Graphics CONTEXT WHEN NEEDED
  		_dc.graphics = g2d;
  		// AA ON SCREEN
  		if (CMapComponent.isAntiAlias())
      	{
			_dc.graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			_dc.graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			}//fi
		else
      	{
			_dc.graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			_dc.graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			}
      // FILL BACKGROUND
      Dimension dCompSize = getSize();
      
		// The white fill covers the whole component first, so areas outside the map stay white
		// when the map background is transparent or the canvas is locked.
		g2d.setColor(Color.white);
		g2d.fillRect(0, 0, dCompSize.width, dCompSize.height);
		Color cBk = (Color)_dc.get("nlk.base.graphicalconceptmap.background.color",
										_gcmap.getStyleSheet());
		if (!_gcmap.isCanvasSizeLocked())
			{
			// PAINT THE MAP BACKGROUND COLOR UNLESS IT IS TRANSPARENT
			if ((cBk != null) && !((cBk instanceof ExtColor) && ((ExtColor)cBk).isTransparent()))
				{
				g2d.setColor(cBk);
				g2d.fillRect(0, 0, dCompSize.width, dCompSize.height);
				}// fi
			}// fi

		// RECOMPUTE THE TRANFORMS THAT ARE NEED FOR A COMPONENT RESIZE AND SAVE THEM
		recomputeScaleFactorAndTranslation();
		// GET THE TRANMSFORMS READY FOR DRAWING
		_dc.graphics.translate(_dTransX,_dTransY);
		// Together with the translate above and the translate by the negated bounds origin below,
		// this places map point (bounds x, bounds y) at (_dTransX, _dTransY). That is the same
		// mapping as convertFromMapToComponentSpace.
		_dc.graphics.scale(_dScaleFactor,_dScaleFactor);
		_dc.dScaleFactor = _dScaleFactor;
		// The map origin is rounded before it is applied. A bounds x of 10.2 gives -10.7, which
		// truncates to -10.
		_dc.dTransX = (int)-(_prefBounds.getX() + 0.5);
		_dc.dTransY = (int)-(_prefBounds.getY() + 0.5);

		TextLayout tl = null;
		Rectangle2D.Double r2D = new Rectangle2D.Double();
		Rectangle2D r2DTmp = null;
		// Visible area in map units, used to center the header and footer horizontally. A
		// component 800 wide at scale 2 with offset 0 gives 400.
		Rectangle rVisibleBnds = new Rectangle(0,0,
							(int)((dCompSize.width / _dScaleFactor) - _dTransX),
							(int)((dCompSize.height / _dScaleFactor) - _dTransY));
		// INITIALIZE POSITION OF TEXT
		double dTransX = (int)((rVisibleBnds.getX() + 0.5));
		double dTransY = (int)((rVisibleBnds.getY() + 0.5));
		// DEFINE FONTS USED IN THE HEADER/FOOTER
		Font f = GraphicalConceptMap._defaultHeaderFont;
		// HALF-TRANSPARENT COMPOSITE FOR THE HEADER/FOOTER
		AlphaComposite transparency =
				AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5F);
      
		// TRANSLATE THE PAINTING AREA FOR THE ENTITIES
		_dc.graphics.translate(_dc.dTransX,_dc.dTransY);

		// RECOMPUTE THE GRAPHICAL DATA IF A REDRAW WAS REQUESTED
		if (_bNeedsRedraw)
			{
			// Recomputing here instead of in redrawMap means several redraw requests before one
			// paint cost a single recomputation.
			_gcmap.computeGraphicalData(_dc);
			_bNeedsRedraw = false;// RESET FLAG
			}// fi
			
		// DRAW THE MAP
		_gcmap.drawEntity(_dc);		
		// CLEANUP APPROPRIATELY
		_dc.graphics.translate(-_dc.dTransX,-_dc.dTransY);
		
		// With a locked canvas the map background is not filled. After drawing, the scale and
		// centering offset are undone so that four strips (above, below, left and right of the
		// map) can be filled white in component pixels. Both are then reapplied for the header and
		// footer.
		if (_gcmap.isCanvasSizeLocked())
			{
			// CLEAR THE AREA OUTSIDE THE MAP BOUNDS
			_dc.graphics.scale(1.0 / _dScaleFactor, 1.0 / _dScaleFactor);
			_dc.graphics.translate(-_dTransX,-_dTransY);
			_dc.graphics.setColor(Color.white);
			java.awt.geom.Rectangle2D.Double clipping =
					new java.awt.geom.Rectangle2D.Double
								(0.0,0.0, dCompSize.width, 
								_dTransY + (_dc.dTransY * _dScaleFactor));
			_dc.graphics.fill(clipping);
			clipping.y = _dTransY + ((_dc.dTransY + _prefBounds.getHeight()) * _dScaleFactor);
			clipping.height = dCompSize.height - clipping.y;
			_dc.graphics.fill(clipping);
			clipping.y = 0;
			clipping.height = dCompSize.height;
			clipping.width = _dTransX + (_dc.dTransX * _dScaleFactor);
			_dc.graphics.fill(clipping);
			clipping.x = _dTransX + ((_dc.dTransX + _prefBounds.getWidth()) * _dScaleFactor);
			clipping.width = dCompSize.width - clipping.x;
			_dc.graphics.fill(clipping);
			_dc.graphics.translate(_dTransX,_dTransY);
			_dc.graphics.scale(_dScaleFactor, _dScaleFactor);
			}			

		// DRAW HEADERS AND FOOTERS
		String _Header = _gcmap.getConceptMapRef().getHeaderText();
		if (_bDrawHeader && 
			((_Header != null) && (_Header.trim().length() > 0)))
			{
			Composite OrigComposite = _dc.graphics.getComposite();
			_dc.graphics.setFont(f);
			FontRenderContext frc = _dc.graphics.getFontRenderContext();
			_dc.graphics.setComposite(transparency);
			tl = new TextLayout(_Header, f, frc);
			// The width comes from the logical highlight and the vertical extent from the outline,
			// with half a unit of margin on each side. This gives the white box behind the
			// half-transparent text.
			r2D.setFrame(tl.getLogicalHighlightShape(0, _Header.length()).getBounds2D());
			r2DTmp = tl.getOutline(null).getBounds2D();
			r2D.y = r2DTmp.getY() - 0.5;
			r2D.height = r2DTmp.getHeight() + 1;
			r2D.width += 0.5;
			// The header baseline sits the measured text height plus 5 units below the visible
			// top.
			dTransY = (int)((rVisibleBnds.getY() + r2D.height + 5 + 0.5));// ADD 5 PT BUFFER
			dTransX = (int)((rVisibleBnds.getCenterX() - r2D.getCenterX()) + 0.5);
			_dc.graphics.translate(dTransX, dTransY);
			_dc.graphics.setColor(Color.white);
			_dc.graphics.fill(r2D);
			_dc.graphics.setColor(Color.black);
			tl.draw(_dc.graphics, 0.0f, 0.0f);
			_dc.graphics.translate(-dTransX, -dTransY);

			// RESTORE
			_dc.dTransY += dTransY + 5 /* effective height */;
			_dc.graphics.setComposite(OrigComposite);
			}
		String _Footer = _gcmap.getConceptMapRef().getFooterText();
		if (_bDrawHeader && 
			((_Footer != null) && (_Footer.trim().length() > 0)))
			{
			Composite OrigComposite = _dc.graphics.getComposite();
			_dc.graphics.setFont(f);
			FontRenderContext frc = _dc.graphics.getFontRenderContext();
			_dc.graphics.setComposite(transparency);
			tl = new TextLayout(_Footer, f, frc);
			r2D.setFrame(tl.getLogicalHighlightShape(0, _Footer.length()).getBounds2D());
			r2DTmp = tl.getOutline(null).getBounds2D();
			r2D.y = r2DTmp.getY() - 0.5;
			r2D.height = r2DTmp.getHeight() + 1;
			r2D.width += 0.5;
			Rectangle2D rMapBnds = _gcmap.getPrintBounds2D(_dc);
			dTransX = (int)(((rVisibleBnds.getCenterX() - r2D.getCenterX()) + 0.5));
			// When a header was drawn this adds to its offset, so the footer lands below the
			// header, the map print height, a 5-unit gap and its own ascent. Without a header it
			// starts from the visible top.
			dTransY += (int)(((rMapBnds.getHeight() + 5 + tl.getAscent()) + 0.5));// ADD 5 PT BUFFER
			_dc.graphics.translate(dTransX, dTransY);
			_dc.graphics.setColor(Color.white);
			_dc.graphics.fill(r2D);
			_dc.graphics.setColor(Color.black);
			tl.draw(_dc.graphics, 0.0f, 0.0f);
			_dc.graphics.translate(-dTransX, -dTransY);
			// RESTORE
			_dc.graphics.setComposite(OrigComposite);
			}
		// CLEANUP APPROPRIATELY
      _dc.graphics.scale(1.0 / _dScaleFactor, 1.0 / _dScaleFactor);
	// Undoes only the outer translate and scale. The font, color, composite and rendering hints
	// set here stay on the Graphics.
	_dc.graphics.translate(-_dTransX,-_dTransY);
		} // end paint

	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height)
		{
		// ---------------------------------------------------------------
		// - UPDATE THE MAP MODE AS IMAGES ARE RASTERIZED
		// ---------------------------------------------------------------
		boolean bRetVal = false;
		// ABORT, ALLBITS, ERROR and FRAMEBITS all drop the image from the unfinished list that
		// areAllImagesRasterized and the export wait loop check, so a failed image counts as done.
		// Because the size and bit flags OR in true, a call carrying ALLBITS together with WIDTH
		// still returns true.
		if ((infoflags & ABORT) != 0)
			{
			_dc.vUnfinishedImages.remove(img);
			bRetVal |= false;		
			}
		if ((infoflags & ALLBITS) != 0)
			{
		// IF THE INSTANCE OF IMAGE IS BEING LOADED USING A MEDIATRACKER OBJECT, THE 
		// CONSUMING CLASS MAY NOT BE FINISHED THE LAYOUT AND DRAWING OF THE IMAGE,
		// SO INITIATE A REPAINT OF THE IMAGE, JUST BEFORE ITS REMOVED FROM THE LIST.	
			repaint();
			_dc.vUnfinishedImages.remove(img);
			bRetVal |= false;
			}
		if ((infoflags & ERROR) != 0)
			{
			_dc.vUnfinishedImages.remove(img);
			bRetVal |= false;
			}
		if ((infoflags & FRAMEBITS) != 0)
			{
			// A FRAME OF AN ANIMATED IMAGE IS COMPLETE; REPAINT AND TREAT THE IMAGE AS FINISHED
			repaint();
			_dc.vUnfinishedImages.remove(img);
			bRetVal |= false;
			}
		if ((infoflags & HEIGHT) != 0)
			{
			// THE HEIGHT OF THE IMAGE IS NOW AVAILABLE AND ANY CALLS FOR THE HEIGHT WILL RETURN
			// A VALID VALUE.
			bRetVal |= true;
			}
		if ((infoflags & PROPERTIES) != 0)
			{
			// THE PROPERTIES OF THE IMAGE ARE NOW AVAILABLE.
			bRetVal |= true;
			}
		if ((infoflags & SOMEBITS) != 0)
			{
			// INITIATE A REPAINT OF THE IMAGE
			repaint();
			bRetVal |= true;
			}
		if ((infoflags & WIDTH) != 0)
			{
			// THE WIDTH OF THE IMAGE IS NOW AVAILABLE AND ANY CALLS FOR THE WIDTH WILL RETURN
			// A VALID VALUE.
			bRetVal |= true;
			}
		// FALSE WHEN NO FURTHER UPDATES ARE NEEDED; TRUE TO KEEP RECEIVING UPDATES
		return bRetVal;
		}// end imageUpdate
		
// inner classes

	public class myMouseListener extends MouseAdapter
									implements MouseMotionListener,
												  ActionListener
		{
		// button listener
		public void mouseClicked(MouseEvent e)
			{
			// SELECTION OF A RESOURCE LINK ---------------------------------------------
			Point pt = e.getPoint();
			// A click anywhere but on a resource group closes the popup. Listeners are notified
			// before the module, and a failure in the module is printed rather than passed on.
			GraphicalEntity ge = getEntityCloseTo(e.getPoint(),IMAX_SELECTION_DIST);
			if ((ge != null) && (ge instanceof GraphicalResourceGroup))
					showResourceGroupLinksPopup((GraphicalResourceGroup)ge);
			else
					hideResourceGroupLinksPopup();
			// SIGNAL THE EVENT LISTENERS
			if ((ge != null) && (_vSimpleCMapEventListeners != null))
				{
				SimpleCMapEvent sce = new SimpleCMapEvent();
				sce.setGraphicalEntitiy(ge);
				// _thisComp is used because inside this inner class this refers to the listener.
				sce.setSimpleCMapComp(_thisComp);
				for (Enumeration en = _vSimpleCMapEventListeners.elements(); en.hasMoreElements();)
					{
					SimpleCMapEventListener scel = (SimpleCMapEventListener)en.nextElement();
					// NOTIFY ALL LIATNERS FOR ALL EVENTS
					scel.graphicalEntityClicked(sce);
					}// end for
				}// fi
			// SIGNAL THE MODULE
			if ((ge != null) && (_core != null) && (_module != null))
				{
				SimpleCMapModuleEvt scme = new SimpleCMapModuleEvt(_module);
				scme._ge = ge;
				scme._scmap = _thisComp;
				scme._mevt = e;
				try 
					{
					_core.postModuleEvt(scme);
					}
				catch(Exception xcp) { xcp.printStackTrace(); }
				}// fi
			}// end mouseClicked
		public void mouseDragged(MouseEvent e)
			{// DO NOT TRAP;
			}

		public void mouseMoved(MouseEvent e)
			{
			// ROLLOVER OF AN ENTITY 
			Point pt = new Point(e.getPoint());
			// The point is copied because getEntityCloseTo converts it in place. ge is null only
			// over the open popup, which leaves the rollover as it is.
			GraphicalEntity ge = getEntityCloseTo(pt, IMAX_SELECTION_DIST);
			if ((ge != null) && (ge != _dc.geRolloverFocus))
				{
				_dc.geRolloverFocus = ge;
				if (ge instanceof ButtonTypeEntity)
					setCursor(new Cursor(Cursor.HAND_CURSOR));
				else if (ge instanceof GraphicalNode)
					{
					// pt has already been converted to map space by getEntityCloseTo, which is the
					// same space as these button bounds.
					Rectangle rect = ((GraphicalNode)ge).getBigNodeExpandShrinkBtnBounds(_dc);
					if ((rect != null) && 
							((pt.distance(rect.getCenterX(), rect.getCenterY()) < IMAX_SELECTION_DIST)))
						setCursor(new Cursor(Cursor.HAND_CURSOR));
					else
						setCursor(null);
					}// fi
				else
					setCursor(null);
				
				repaint();
				
				// Rollover switches the popup to another group only while a popup is already open.
				if ((ge instanceof GraphicalResourceGroup) && (_ResLinkPopup != null))
					showResourceGroupLinksPopup((GraphicalResourceGroup)ge);
				}// fi
			}// end mouseMoved

		// button listener
		public void actionPerformed(ActionEvent e)
			{
			// The "Empty" item is a plain JMenuItem, so choosing it only closes the popup.
			if (e.getSource() instanceof CMapRLPopupMenuItem)
				{
				GraphicalResourceLink grl =
					((CMapRLPopupMenuItem)e.getSource()).getGraphicalResourceLinkRef();
				if (_vSimpleCMapEventListeners != null)
					{
					SimpleCMapEvent sce = new SimpleCMapEvent();
					sce.setGraphicalEntitiy(grl);
					sce.setSimpleCMapComp(_thisComp);
					for (Enumeration en = _vSimpleCMapEventListeners.elements(); en.hasMoreElements();)
						{
						SimpleCMapEventListener scel = (SimpleCMapEventListener)en.nextElement();
						// NOTIFY ALL LIATNERS FOR ALL EVENTS
						scel.graphicalEntityClicked(sce);
						}// end for
					}// fi
				}// fi
			if ((_ResLinkPopup != null) && (_ResLinkPopup.isVisible()))
				hideResourceGroupLinksPopup();
			} // end actionPerformed

		}// end myMouseListener

	public void hideResourceGroupLinksPopup()
		{
		// ---------------------------------------------------------------
		// - HIDES THE CURRENT RESOURCE GROUP LINKS POPUP MENU
		// ---------------------------------------------------------------
		if (_ResLinkPopup != null)
			{
			_ResLinkPopup.setVisible(false);
			// DETACH THE MENU
			_ResLinkPopup = null;
			}// fi
		} // end hideResourceGroupLinksPopup

	public void showResourceGroupLinksPopup(GraphicalResourceGroup grg)
		{
		// ---------------------------------------------------------------
		// - DISPLAYS THE RESOURCE GROUP LINKS POPUP MENU
		// ---------------------------------------------------------------
		if (grg == null) return;
		// REMOVE EXIST MENU
		hideResourceGroupLinksPopup();
		ObjectId id = grg.getGraphicalNodeRef().getGraphicalContainerId();
		ResourceGroup rg = grg.getResourceGroupRef();
		// The popup is parented to the owning window when there is one.
		Window wnd = SwingUtilities.getWindowAncestor(this);
		if (wnd == null)
			_ResLinkPopup = new ScrollingPopupMenu();
		else
			_ResLinkPopup = new ScrollingPopupMenu(wnd);
		_ResLinkPopup.setMaxHeight(500);
		_ResLinkPopup.setFocusable(false);

		// ADD MENUITEMS FOR EACH GRAPHICAL RESOURCE LINK IN THE GROUP
		CMapRLPopupMenuItem mi;
		int iNumResourceLinks = 0;
		for (Enumeration en = rg.getResourceLinkRefs(); en.hasMoreElements();)
			{
			ResourceLink rl = (ResourceLink)en.nextElement();
			try	{
				// A link whose graphical rep is missing or of another type is printed and skipped,
				// and the rest of the menu is still built.
				GraphicalResourceLink grl = (GraphicalResourceLink)rl.getGraphicalRepRef(id);
				if (grl.isVisible())
					{// only include visible links
					mi = new CMapRLPopupMenuItem(grl,_dc);
					mi.addActionListener(_ml); 
					_ResLinkPopup.add(mi); 
					iNumResourceLinks++;
					} // end if grl
				} // end try
			catch(Exception xcp) { xcp.printStackTrace(); }
			} // end for en
	
		// ADD AN ``EMPTY`` ITEM WHEN NO LINKS ARE SHOWN
		if (iNumResourceLinks == 0)
			{
			JMenuItem mi1 = new JMenuItem("Empty");
			mi1.addActionListener(_ml); 
			_ResLinkPopup.add(mi1);
			}

		// SHOW THE MENU
		Rectangle bounds = grg.getBounds(_dc);
		// The group's lower-left corner is mapped to component space with the same formula as
		// convertFromMapToComponentSpace, then converted to screen coordinates.
		Point pt = new Point((int)(((bounds.x - _prefBounds.getX()) * _dScaleFactor) + _dTransX),
			(int)(((bounds.y - _prefBounds.getY()) * _dScaleFactor) + _dTransY 
			  + (bounds.height * _dScaleFactor)));
		SwingUtilities.convertPointToScreen(pt, SimpleCMapComp.this);
		_ResLinkPopup.setLocation(pt);
		_ResLinkPopup.setVisible(true);
		} // end showResourceGroupLinksPopup

// members
	protected ScrollingPopupMenu 	_ResLinkPopup = null;// MENU DISPLAYING ALL THE 
									 // GRAPHICAL RESOURCE LINKS OF A RESOURCE GROUP

	public static final int IMAX_SELECTION_DIST = 30;

	/**
	 * Converts the point in place and truncates after each step, so the result can differ by one
	 * from convertFromComponentToMapSpace. For example, an offset of 15 at scale 2 with a bounds x
	 * of 100.6 gives 7 + 100 = 107 here, but (int)(7.5 + 100.6) = 108 there.
	 */
	public void convertFromCompToMap(java.awt.Point pt)
		{
		// ---------------------------------------------------------------
		// - CONVERTS A POINT FROM COMPONENT'S COORDINATE TO A MAP COORDINATE SPACE
		// ---------------------------------------------------------------
		pt.x = (int)(pt.x - _dTransX);
		pt.y = (int)(pt.y - _dTransY);
		pt.x = (int)(pt.x / _dScaleFactor);
		pt.y = (int)(pt.y / _dScaleFactor);
		pt.x += (int)_prefBounds.getX();
		pt.y += (int)_prefBounds.getY();
		}// end convertFromCompToMap

	public GraphicalEntity getEntityAt(Point pt)
		{
		// ---------------------------------------------------------------
		// - GET THE GRAPHICAL ENTITY AT A POINT IN THE 
		// - COMPONENT (WORKS FOR LOCATION EVENTS IN THE PANEL)
		// ---------------------------------------------------------------
		// FIRST CONVERT THE POINT TO INTERNAL MAP COORDINATE SPACE
		convertFromCompToMap(pt);
		Vector vDrawOrder = _gcmap.getDrawOrderListOfGEs(_dc);
		ObjectId id = _gcmap.getId();
		Enumeration en;
		// Walks the draw order from last to first, so the entity drawn on top is hit first.
		for (int i = vDrawOrder.size() - 1; i >= 0; --i)
			{
			GraphicalEntity ge = (GraphicalEntity)vDrawOrder.elementAt(i);
			if (ge.isVisible())
				{
				if (ge instanceof GraphicalNode)
					{
					GraphicalNode gn = (GraphicalNode)ge;
					Node n = gn.getNodeRef();
					// CHECK THE SHORTCUT
					if (gn.isPtInShortcutBtn(_dc, pt.x, pt.y))
						{
						// A new GraphicalResourceLink is built for each hit, so it is never the
						// same object as a link held by the map.
						return new GraphicalResourceLink(n.getShortcut(), n.getShortcut().getCachedResourceMIMEType());
						}// fi
					// CHECK THE RGs
					for (en = n.getResourceGroupRefs(); en.hasMoreElements();)
						{
						try	{
							ResourceGroup rg = (ResourceGroup)en.nextElement();
							GraphicalResourceGroup grg = 
									(GraphicalResourceGroup)rg.getGraphicalRepRef(id);
							if (grg.isPtInSelectableArea(_dc, pt.x, pt.y))
								{
								// FOUND A RESOURCE GROUP
								return grg;
								}// fi
							} // end try xcp
						catch(Exception xcp) {xcp.printStackTrace();}
						}// end for en
					}// fi
				
				if (ge.isPtInSelectableArea(_dc, pt.x, pt.y))
					return ge;// found an entity
				}// fi
			}// end for-loop
		// The map itself is the fallback, so this never returns null.
		return _gcmap;// found no entity
		}// end getEntityAt

	public GraphicalEntity getEntityCloseTo(java.awt.Point pt, int iMaxDist)
		{
		// ---------------------------------------------------------------
		// - GET THE GRAPHICAL ENTITY APPROX NEAR A 
		// - POINT IN THE COMPONENT
		// ---------------------------------------------------------------
		Vector vDrawOrder = _gcmap.getDrawOrderListOfGEs(_dc);
		ObjectId id = _gcmap.getId();
		GraphicalEntity retGE = null;// DEFAULT RETURN
		GraphicalEntity ge = null;
		GraphicalNode gn = null;
		Node n = null;
		GraphicalResourceLink grl = null;
		Enumeration en = null;
		ResourceGroup rg = null;
		GraphicalResourceGroup grg = null;
		Rectangle rect = null;
		double dBestDist = 99999;// ARBITRAY DEFAULT
		double dTmp = (double)0;
		
		// ALLOW ANY POINTS IN THE POPUP TO BE ACCEPTABLE
		if ((_ResLinkPopup != null) && _ResLinkPopup.isVisible())
			{
			// The popup test uses the screen position of the untransformed component point.
			// Returning null leaves the rollover in mouseMoved unchanged and makes mouseClicked
			// hide the popup.
			Point ptScrn = new Point(pt);
			SwingUtilities.convertPointToScreen(ptScrn, this);
			if (_ResLinkPopup.getBounds().contains(ptScrn))
				return null;// SO THAT MENU DISMISSED
			}// fi
			
		// FIRST CONVERT THE POINT TO INTERNAL MAP COORDINATE SPACE
		convertFromCompToMap(pt);
		for (int i = vDrawOrder.size() - 1; i >= 0; --i)
			{
			ge = (GraphicalEntity)vDrawOrder.elementAt(i);
			// ONLY CHECK VISIBLE ENTITIES
			if (!ge.isVisible()) continue;
			
			// A node itself is never returned by area or distance. Only its expand/shrink button,
			// its shortcut or its resource groups can match.
			if (ge instanceof GraphicalNode)
				{
				gn = (GraphicalNode)ge;
				n = gn.getNodeRef();
				// CHECK THE BIGNODE SHRINK BUTTON POSITION
				rect = gn.getBigNodeExpandShrinkBtnBounds(_dc);
				if (rect != null)
					{
					if (rect.contains(pt.x, pt.y))
						return gn;
					// Distances are in map units, so the on-screen reach of iMaxDist shrinks as
					// the scale factor grows. A candidate must be strictly closer than iMaxDist,
					// and only a strictly nearer one replaces it.
					if (iMaxDist > (dTmp = 
							pt.distance(rect.getCenterX(), rect.getCenterY())))
						if ((retGE == null) || (dTmp < dBestDist))
							{
							retGE = gn;
							dBestDist = dTmp;
							}// fi
					}// fi
				// CHECK THE SHORTCUT BTN POSITION
				rect = gn.getShortcutBounds(_dc);
				if (rect != null)
					{
					grl = new GraphicalResourceLink(n.getShortcut(), n.getShortcut().getCachedResourceMIMEType());
					if (rect.contains(pt.x, pt.y))
						return grl;
					if (iMaxDist > (dTmp = 
							pt.distance(rect.getCenterX(), rect.getCenterY())))
						if ((retGE == null) || (dTmp < dBestDist))
							{
							retGE = grl;
							dBestDist = dTmp;
							}// fi
					}// fi
				
				// FIND CLOSEST RG
				// CHECK THE RGs
				for (en = n.getResourceGroupRefs(); en.hasMoreElements();)
					{
					try	{
						rg = (ResourceGroup)en.nextElement();
						grg = (GraphicalResourceGroup)rg.getGraphicalRepRef(id);
						rect = grg.getBounds(_dc);
						if (grg.isVisible() && (rect != null))
							// CHECK ONLY VISIBLE ENTITIES
							{
							if (rect.contains(pt.x, pt.y))
								// FOUND A RESOURCE GROUP
								return grg;
								
							if (iMaxDist > (dTmp = pt.distance(rect.getCenterX(), rect.getCenterY())))
								// FOUND CLOSEST SO FAR TO POINT
								if ((retGE == null) || (dTmp < dBestDist))	
									{// SAVE THE CLOSEST THAT IS FOUND
									retGE = grg;
									dBestDist = dTmp;
									}// fi
							}// fi
						}// end try xcp
					catch(Exception xcp) {xcp.printStackTrace();}
					}// end for-loop
				}// fi
			
			// CANNOT DYNAMICALLY CHECK LINKS BECAUSE MAY NOT KNOW WHERE
			// CONNECTIONS ARE SITUATED
			if ((ge instanceof GraphicalNode) || (ge instanceof GraphicalConnection))
				continue;
			
			// CHECK THE REMAINING ENTITY
			if (ge.isPtInSelectableArea(_dc, pt.x, pt.y))
				return ge;// FOUND AN ENTITY
			
			// OTHERWISE CHECK ITS DISTANCE
			rect = ge.getBounds(_dc);
			if (iMaxDist > (dTmp = pt.distance(rect.getCenterX(), rect.getCenterY())))
				// FOUND CLOSEST SO FAR TO POINT
				if ((retGE == null) || (dTmp < dBestDist))	
					{// SAVE THE CLOSEST THAT IS FOUND
					retGE = ge;
					dBestDist = dTmp;
					}// fi
			}// end for-loop
		// Never null except for a point inside the open popup. When nothing is near, the map
		// itself is returned.
		if (retGE == null)
			// RETURN THE MAP IF NO ENTITY FOUND
			retGE = _gcmap;
		return (retGE);
		}// end getEntityCloseTo

	public GraphicalConceptMap getGraphicalConceptMap()
		{
		// ---------------------------------------------------------------
		// - GRABS A REFERENCE TO THE GRAPHICAL CONCEPT MAP AT HAND
		// ---------------------------------------------------------------
		return (_gcmap);
		}// end getGraphicalConceptMap

	protected Core   				_core = null;// RO TO ALLOW COMPS TO SIGNAL MODULES
	protected core.base.Module   	_module = null;// RO TO ALLOW COMPS TO SIGNAL MODULES
	protected double 				_dScaleFactor = 1;
	protected double 				_dTransX = 0;
	protected double 				_dTransY = 0;
	protected boolean 			_bNeedsRedraw = false;// INDICATES WHETHER THE SCREEN IS IN DIRT -- NEEDS REDRAW
	protected myMouseListener  _ml = new myMouseListener();
	protected boolean 			_bBrowsable = false;// DEFAULT IS NOT BROWSABLE
	protected boolean 			_bCenterMapOnComp = true;
	protected boolean 			_bScaleMapToComp = true;
	protected GraphicalConceptMap _gcmap = null;
	protected DrawingContext 	_dc = new DrawingContext();
	/**
	 * Replaced by the constructor.
	 */
	protected Rectangle2D 		_prefBounds = new java.awt.Rectangle(0,0,10,10);// ARBITRARY
	protected Vector 				_vSimpleCMapEventListeners = null;
	/**
	 * The same object as this. The inner class uses it to name the component.
	 */
	protected SimpleCMapComp 	_thisComp = this;// RO
	protected boolean 			_bDrawHeader = false;// DEFAULT TURNED OFF
	
// end class SimpleCMapComp

}
