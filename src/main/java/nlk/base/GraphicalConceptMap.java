package nlk.base;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Icon;

import nlk.exception.DuplicateElementXcp;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.InvalidParameterXcp;
import nlk.exception.ItemNotFoundXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.util.EmptyEnumeration;

/**
* The nlk.base.GraphicalConceptMap class represents the graphical 
* component of a concept map.  All of the graphical components of a
* concept map can be thought of as being contained within this component.
* A drawing order of the contained nlk.base.GraphicalEntity(s) is also maintained.
*/
public class GraphicalConceptMap 
       extends GraphicalContainer{
	
   /**
    * The single argument constructor
    * @param cmap The conceptmap represented by this component, can not be null or 
    * a NullPointerException is thrown.
    */
   public GraphicalConceptMap( ConceptMap cmap ){
      super( cmap.getId(), TRANSIENT_VARIABLE_COUNT );
      if( null == cmap ){
         throw new NullPointerException( "cmap" );
      }
      setConceptMapRef( cmap );
      try{
         cmap.addGraphicalRepRef( this, this );
      }catch( Exception xcp ){
        // pretend that we do not care at this point
      }      
   }//public GraphicalConceptMap( ConceptMap cmap )
   
   
   /**
    * Basic constructor for project management and persistent storage
    * classes to use without having to know the complexities of creating 
    * a new resource.
    * @param id The previously assigned object id.
    */
   public GraphicalConceptMap( ObjectId id ){
      super( id, TRANSIENT_VARIABLE_COUNT ); 
   }

   
   /**
    * Gets the keys for all pieces of data that a non-graphical 
    * GraphicalObject will need.
    */
   public Vector getDefaultKeys(){
      Vector v = super.getDefaultKeys();

      // transient data keys
      v.add( VIEWPORT_X_POS_KEY );
      v.add( VIEWPORT_Y_POS_KEY );
      v.add( VIEWPORT_WIDTH_KEY );
      v.add( VIEWPORT_HEIGHT_KEY );
      v.add( ZOOM_FACTOR_KEY );
      v.add( CANVAS_WIDTH_KEY );  
      v.add( CANVAS_HEIGHT_KEY );  
      // transient style sheet/group keys
      v.add( STYLESHEET_GROUPS_KEY );
      v.add( DEFAULT_NAMED_STYLESHEET_KEY );     
      v.add( LATEST_CHANGES_STYLESHEET_KEY );
      v.add( DRAW_ORDER_KEY );
      
      return v;
   }//public Vector getDefaultKeys()
   
   /**
    * adds the default styles for this class to the passed in style sheet.
    * @param styleSheet The style sheet to populate with default values.  
    */
   public static void addDefaultStyles( StyleSheet styleSheet ){
      ExtColor invisibleColor = new ExtColor( Color.white ); 
      invisibleColor.setTransparent( true );
      styleSheet.put( CONCEPTMAP_BACKGROUND_COLOR, invisibleColor );
      styleSheet.put( CONCEPTMAP_BACKGROUND_BITMAP_DRAW_MODE, Integer.valueOf( 5 ));
      styleSheet.put( CONCEPTMAP_BACKGROUND_BITMAP_HORIZONTAL_ALIGNMENT, Integer.valueOf( 1 ));
      styleSheet.put( CONCEPTMAP_BACKGROUND_BITMAP_VERTICAL_ALIGNMENT, Integer.valueOf( 1 ));
      styleSheet.put( CONCEPTMAP_BACKGROUND_BITMAP_X1, Integer.valueOf( 0 ));
      styleSheet.put( CONCEPTMAP_BACKGROUND_BITMAP_Y1, Integer.valueOf( 0 ));    
   }//public static void addDefaultStyles( StyleSheet styleSheet )   
   
   /**
    * gets the key prefix(all API keys get sent up with this as the prefix)
    * @return String The key prefix
    */
   public static String getEntityStyleType(){
      return "nlk.base.graphicalconceptmap";
   }
   
   /**
    * Populates the prepare images work list with the concept map's images.
    * @param dc The drawing context that holds the prepare images work list.
    */
   public void prepareImagesForRendering( DrawingContext dc ){
      // With no graphics the image preloading below would fail, so a throw-away 1024x1024 ARGB
      // buffer is drawn into instead.
      if( dc.graphics == null ){
         BufferedImage bi = new BufferedImage( 1024, 1024, BufferedImage.TYPE_INT_ARGB );
         dc.graphics = (Graphics2D)bi.getGraphics();
      }

      StyleSheet ss = getStyleSheet();

      Object eImage;// the background image, an ExtIcon
      // prepare the background image if there is one
      if(( eImage = dc.get( CONCEPTMAP_BACKGROUND_BITMAP, ss )) != null ){
      	Image img = ((ExtIcon)eImage).getImage();
         // The image is listed as unfinished before the draw attempt. It is dropped again if the
         // draw finished, or if there is no observer that could report completion later.
         dc.vUnfinishedImages.add( img );
         boolean bDrawn = dc.graphics.drawImage( img, 0, 0, dc.imgObserver );
         if( bDrawn || ( dc.imgObserver == null )){
         	dc.vUnfinishedImages.remove( img );
         }
      }//if( eImage != null )
      
      // Passes false so the stored order is reused as-is rather than rebuilt.
      Vector vDrawOrder = getDrawOrderListOfGEs( dc, false );
      Enumeration ents = vDrawOrder.elements();
      while( ents.hasMoreElements() ){
         GraphicalEntity ge = (GraphicalEntity)ents.nextElement();
         ge.prepareImagesForRendering( dc ); 
      }//while( ents.hasMoreElements() )
   }//public void prepareImagesForRendering( DrawingContext dc )
 
   
   /**
    * Computes the graphical data needed for printing and/or drawing this object
    * and stores it in the drawing context and returns a Hashtable that can safely
    * be used by the caller if needed for other purposes.
    * @param dc The drawing context to compute the data on behalf of
    * @return Hashtable The node data storage that can be used by the caller
    * or other methods that need this data.
    */
   public Hashtable computeGraphicalData( DrawingContext dc ){
      StyleSheet ss = getStyleSheet();
      Vector vDrawOrder = getDrawOrderListOfGEs( dc, true );
      Vector vConnections = new Vector( vDrawOrder.size() / 3 );
      dc.bFirstPass = true;
      int i = 0;
      GraphicalEntity ge = null;
      String[] keys = null;
      StyleSheet ssTmp = null;
      // Walks the draw order from last to first, so the topmost entities are computed first;
      // dc.bFirstPass stays true for the whole walk and is cleared only after it ends.
      for( i = (vDrawOrder.size() - 1); i >= 0; --i ){
         ge = (GraphicalEntity)vDrawOrder.elementAt( i );
         keys = ge.getStyleSheetKeys();         
         // An entity that uses style keys but has no style sheet gets an empty one whose parent is
         // this map's sheet. Its lookups then fall through to the map's values.
         if( keys.length > 0 ){
            ssTmp = ge.getStyleSheet();
            if( ssTmp == null ){
               ssTmp = new StyleSheet();
               ssTmp.setParent( ss );
               ge.setStyleSheet( ssTmp );
            }//if( ssTmp == null )
         }//if( keys.length > 0 )
         // Connections are only collected here and computed after the node pass, because their
         // shape depends on the node data computed in this loop.
         if( ge instanceof GraphicalConnection ){
            vConnections.add( ge );
         }else{
            ge.computeGraphicalData( dc );//for everything but connections
         }
      }//for( i = (vDrawOrder.size() - 1); i >= 0; --i )
      dc.bFirstPass = false;
      
      // if a canvas size is set in the style sheet, lock the canvas to that width and height
      Integer iTmp = (Integer)dc.get( CONCEPTMAP_WIDTH, ss );
      if(( iTmp != null ) && ( iTmp.intValue() > 0 )){
         _canvasWidth = iTmp;
         iTmp = (Integer)dc.get( CONCEPTMAP_HEIGHT, ss );
         if( iTmp != null ){
            _canvasHeight = iTmp;
            _canvasSizeLocked = true;
         }
      }else{
         _canvasSizeLocked = false;
      }//if(( iTmp != null ) && ( iTmp.intValue() > 0 ))

      // connections are computed last, after the nodes
      for( i = 0; i < vConnections.size(); ++i ){
         ge = (GraphicalEntity)vConnections.elementAt( i );
         ge.computeGraphicalData( dc );
      }//for( i = 0; i < vConnections.size(); ++i )
      
      // get the Hashtable to store it in
      Hashtable ht = (Hashtable)getTrans( dc );
      if( ht == null ){
         ht = new Hashtable();
         putTrans( dc, ht );
      }
      
      // get rid of the old bounds since they could have changed.
      ht.remove( "BACKGROUND_IMAGE_SRC_BOUNDS" );
      ht.remove( "BACKGROUND_IMAGE_DST_BOUNDS" );

      // Compute the background image bounds, if the background image exists
      // and the draw mode is not 1
      int iBitmapDM = 5;
      Object obj = dc.get( CONCEPTMAP_BACKGROUND_BITMAP_DRAW_MODE, ss );
      if( obj != null ){
         iBitmapDM = ((Integer)obj).intValue();
      }//if( obj != null )
      Icon eImage = (Icon)dc.get( CONCEPTMAP_BACKGROUND_BITMAP, ss );
      // Draw mode 1 means no bitmap, so no bounds are stored. drawEntity and
      // getBackgroundImageBounds2D then see no destination rectangle.
      if(( eImage != null ) && ( iBitmapDM != 1 )){
         Rectangle rBmSrc = new Rectangle( 0, 0, eImage.getIconWidth(), eImage.getIconHeight() );
         int iBitmapX1 = 0;
         int iBitmapY1 = 0;
         int iBitmapX2 = rBmSrc.width;
         int iBitmapY2 = rBmSrc.height;

         obj = dc.get( CONCEPTMAP_BACKGROUND_BITMAP_X1, ss );
         if( obj != null ){
            iBitmapX1 = ((Integer)obj).intValue();
         }
         obj = dc.get( CONCEPTMAP_BACKGROUND_BITMAP_Y1, ss );
         if( obj != null ){
            iBitmapY1 = ((Integer)obj).intValue();
         }
         obj = dc.get( CONCEPTMAP_BACKGROUND_BITMAP_X2, ss );
         if( obj != null ){
            iBitmapX2 = ((Integer)obj).intValue();
         }else{
            iBitmapX2 += iBitmapX1;
         }
         obj = dc.get( CONCEPTMAP_BACKGROUND_BITMAP_Y2, ss );
         if( obj != null ){
            iBitmapY2 = ((Integer)obj).intValue();
         }else{
            iBitmapY2 += iBitmapY1;
         }
         
         Rectangle rBmDst = new Rectangle( iBitmapX1, iBitmapY1, 
                                                 ( iBitmapX2 - iBitmapX1 ), 
                                                 ( iBitmapY2 - iBitmapY1 ));
         ht.put( "BACKGROUND_IMAGE_SRC_BOUNDS", rBmSrc );
         ht.put( "BACKGROUND_IMAGE_DST_BOUNDS", rBmDst );
         
         
         // Lets also set the canvas width and height if they are to be computed
         if( !_canvasSizeLocked ){
            // only need to test the increasing dimensions
            if(( rBmDst.x + rBmDst.width ) > _canvasWidth ){
               // Adds a 500 pixel margin, and the extra .5 rounds up on the int cast. Example:
               // x=100, width=800 gives a right edge of 900. If the canvas is 600 wide, the new
               // width is (int)(900+500.5)=1400.
               _canvasWidth = (int)( rBmDst.x + rBmDst.width + 500.5 );
            }
            if(( rBmDst.y + rBmDst.height ) > _canvasHeight ){
               _canvasHeight = (int)( rBmDst.y + rBmDst.height + 500.5 );
            }
         }//if( !_canvasSizeLocked )
      }//if( eImage != null )
      
      return ht;
   }//public Hashtable computeGraphicalData( DrawingContext dc )

   /**
   * Clear graphical data which is computed to save memory...
   * @param dc The drawing context that was used to compute
   * the graphical data.
   */
   public void clearComputedData( DrawingContext dc ){
      // A null context only logs and returns. It is not an error.
      if( dc == null ){
         System.out.println("|||||||||||||||||||| ");
         System.out.println("|||||||||||||||||||| null drawing context in GraphicalConceptMap.clearComputedData");
         System.out.println("|||||||||||||||||||| ");
         return;
      }
      Vector vDrawOrder = getDrawOrderListOfGEs( dc );
      GraphicalEntity ge = null;
      for( int i = 0; i < vDrawOrder.size(); ++i ){
         ge = (GraphicalEntity)vDrawOrder.elementAt( i );
         ge.clearComputedData( dc );
      }//for( int i = 0; i < vDrawOrder.size(); ++i )
      // now remove the transient data
      if( getTrans( dc ) != null ){
         removeTrans( dc );
      }
   }//public void clearComputedData( DrawingContext dc )
   
   /**
    * Remove's all optional key data
    */
   public void removeAllData(){
   	super.removeAllData();
   }//public void removeAllData()   

   /**
    * Moves all of the nodes and connections in the draw order by like
    * amounts to keep them in the same relative positions.
    * @param dc The drawing context to move on behalf of
    * @param dx The delta in pixels X dimension
    * @param dy The delta in pixels Y dimension
    */
   public void moveBy( DrawingContext dc, int dx, int dy ){
      Vector vDrawOrder = getDrawOrderListOfGEs( dc );
      GraphicalEntity ge = null;
      for( int i = 0; i < vDrawOrder.size(); ++i ){
         ge = (GraphicalEntity)vDrawOrder.elementAt( i );
         // Only nodes and connections move. Other entity kinds in the draw order keep their place.
         if( (ge instanceof GraphicalNode )
          || (ge instanceof GraphicalConnection) ){
            ge.moveBy( dc, dx, dy );
         }
      }//for( int i = 0; i < vDrawOrder.size(); ++i )
   }//public void moveBy( DrawingContext dc, int dx, int dy )
   
   /**
    * Selects which parts drawEntity paints: DM_ALL paints both, DM_BK_ONLY only the background,
    * and DM_NO_BK only the entities.
    */
   public int iDrawMode = DM_ALL;
   public static final int DM_ALL = 0;
   public static final int DM_BK_ONLY = 1;
   public static final int DM_NO_BK = 2;

   /**
    * Draws the ConceptMap onto the specified drawing context: the background
    * and/or the contained entities, depending on iDrawMode.
    * @param dc Drawing Context representing the canvas upon which we will draw
    */
   public void drawEntity( DrawingContext dc ){
      ConceptMap cm = getConceptMapRef();
      if( cm == null ) return; //nothing to do. 
      // If no data was computed for this context yet, it is computed here on the fly, so drawing
      // works without a prior computeGraphicalData call.
      Hashtable ht = (Hashtable)getTrans( dc );
      if( ht == null ){

         System.out.println("***>>> GCM.drawEntity::Recomputing Graphical Data.");
         ht = computeGraphicalData( dc );
         System.out.println("***>>> GCM.drawEntity::Done Recomputing Graphical Data.");
      }
   
      Rectangle rClip = dc.graphics.getClipBounds();

      int cwidth = getCanvasWidth();
      int cheight = getCanvasHeight();
      // Without a clip the whole canvas counts as visible.
      if( rClip == null ){
         rClip = new Rectangle( 0, 0, cwidth, cheight );
      }
      
      StyleSheet ss = getStyleSheet();
   
      ExtColor bkColor = (ExtColor)dc.get( CONCEPTMAP_BACKGROUND_COLOR, ss );
      Icon eImage = (Icon)dc.get( CONCEPTMAP_BACKGROUND_BITMAP, ss );
      // make sure a background color is drawn first; if none or transparent, use white.
      if(( bkColor == null ) || bkColor.isTransparent() ){
         bkColor = new ExtColor( Color.white );
      }

      Rectangle rBmSrc = (Rectangle)ht.get( "BACKGROUND_IMAGE_SRC_BOUNDS" );
      Rectangle rBmDst = (Rectangle)ht.get( "BACKGROUND_IMAGE_DST_BOUNDS" );
      
      // DRAW THE BACKGROUND
      if(( iDrawMode == DM_ALL ) || ( iDrawMode == DM_BK_ONLY )){
         dc.graphics.setColor( bkColor );
         dc.graphics.fill( new Rectangle( 0, 0, cwidth, cheight ));
         
         int iBitmapDM = 5;
         Object obj = dc.get( CONCEPTMAP_BACKGROUND_BITMAP_DRAW_MODE, ss );
         if( obj != null ){
            iBitmapDM = ((Integer)obj).intValue();
         }
         // Simple drawing forces mode 1, so no bitmap is drawn.
         if( dc.bDrawSimple ){
            iBitmapDM = 1;
         }
         Image img = null;
   
         if( eImage != null ){
            if( eImage instanceof ExtImageIcon ){
               img = ((ExtImageIcon)eImage).getImage();
            }else if( eImage instanceof ExtIcon ){
               img = ((ExtIcon)eImage).getImage();
            }
         }
   
         // With no usable image the mode falls back to 1, which keeps the drawImage calls below
         // from ever receiving a null image.
         if(( img == null ) || ( iBitmapDM == 1 )){
            iBitmapDM = 1;
         }else if( dc.vUnfinishedImages.contains( img ) == false ){
            // Setup the unfinished images list...
            dc.vUnfinishedImages.add( img );
         }
   
         boolean bDrawn = false;
         if( rBmDst != null ){
            switch( iBitmapDM ){
               case 1:
                  // no bitmap is drawn in this mode
                  break;
               case 2:
                  // tiled
                  if(( rBmDst.width <= 0 ) || ( rBmDst.height <= 0 )){
                     break;
                  }
                  int x;
                  int y;
                  int yStart;
                  x = rBmDst.x;
                  yStart = rBmDst.y;
                  // Steps the start back by whole tiles until it is at or left of the canvas
                  // origin, so the tiles cover the canvas from 0. Example: x=250 with width 100
                  // gives 150, 50, then -50.
                  for( ; x > 0; x -= rBmDst.width );
                  for( ; yStart > 0; yStart -= rBmDst.height );
                  
                  for( ; x < cwidth; x += rBmDst.width ){
                     for( y = yStart; y < cheight; y += rBmDst.height ){
                        bDrawn = dc.graphics.drawImage( img, x, y, x + rBmDst.width, y + rBmDst.height,
                                         rBmSrc.x, rBmSrc.y,
                                         rBmSrc.x + rBmSrc.width, rBmSrc.y + rBmSrc.height, dc.imgObserver );
                     }//for( y = yStart; y < cheight; y += rBmDst.height )
                  }//for( ; x < cwidth; x += rBmDst.width )
                  break;
               default:
                  bDrawn = dc.graphics.drawImage( img, rBmDst.x, rBmDst.y,
                                   rBmDst.x + rBmDst.width, rBmDst.y + rBmDst.height,
                                   rBmSrc.x, rBmSrc.y,
                                   rBmSrc.x + rBmSrc.width, rBmSrc.y + rBmSrc.height, dc.imgObserver );
                  break;
            }//switch( iBitmapDM )
         }//if( rBmDst != null )
         // bDrawn holds only the result of the last drawImage call. When tiling, that is the last
         // tile.
         if( bDrawn ){
            // Remove it from the unfinished images list...
            dc.vUnfinishedImages.remove( img );
         }
      }//END DRAW BACKGROUND 

      // DRAW THE ENTITIES (NODES, CONNECTIONS, FORMATTED SLIDE NOTES)
      if(( iDrawMode == DM_ALL ) || ( iDrawMode == DM_NO_BK )){
         Vector vDrawOrder = getDrawOrderListOfGEs( dc, false );
         Rectangle2D.Float eb;
         int i;
         int e;
         int k = 0;
         long startTime = 0;
         long endTime = 0;
         Object vDO[] = null;
         GraphicalEntity ge = null;
         int iRadioSelection = 1;
         // Only case 1 runs. It copies the order into an array and draws, in order, each entity
         // whose repaint bounds meet the clip. Entities with null bounds are skipped.
         switch( iRadioSelection ){
         	case 0:
            	// Eliminate the entities that don't need to be drawn first
            	startTime = System.currentTimeMillis();
            	if( dc.graphics != null ){
               	for( e = vDrawOrder.size() - 1; e >= 0; --e ){
                  	ge = (GraphicalEntity)vDrawOrder.elementAt( e );
                  	eb = ge.getRepaintBounds( dc );
                  	if(( eb == null ) || ( eb.intersects( rClip ) == false )){
                     	vDrawOrder.removeElementAt( e );
                     	++k;
                  	}//if(( eb == null ) || ( eb.intersects( rClip ) == false ))
               	}//for( e = vDrawOrder.size() - 1; e >= 0; --e )
            	}//if( dc.graphics != null )
            	startTime = System.currentTimeMillis();
            	for( i = 0; i < vDrawOrder.size(); ++i ){
            		ge = (GraphicalEntity)vDrawOrder.elementAt( i );
            		ge.drawEntity( dc );
            	}//for( i = 0; i < vDrawOrder.size(); ++i )
            	endTime = System.currentTimeMillis();
         		break;
         	// Copy into an array first
         	case 1:
            	startTime = System.currentTimeMillis();
            	vDO = vDrawOrder.toArray();
            	// For every entity, check intersection and draw
            	for( i = 0; i < vDO.length; ++i ){
            		ge = (GraphicalEntity)vDO[i];
            		eb = ge.getRepaintBounds( dc );
            		if(( eb != null ) && ( eb.intersects( rClip )) == true ){
            			ge.drawEntity( dc );
            		}
            	}//for( i = 0; i < vDO.length; ++i )
            	endTime = System.currentTimeMillis();
         		break;
         	case 2:
            	startTime = System.currentTimeMillis();
            	if( dc.graphics != null ){
            		vDO = vDrawOrder.toArray();
            		// For every entity, check intersection and draw
            		for( i = 0; i < vDO.length; ++i ){
            			ge = (GraphicalEntity)vDO[i];
            			eb = ge.getRepaintBounds( dc );
            			if(( eb != null ) && ( eb.intersects( rClip )) == true ){
            				ge.drawEntity( dc );
            			}
            		}//for( i = 0; i < vDO.length; ++i )
            	}//if( dc.graphics != null )
            	endTime = System.currentTimeMillis();
         		break;
         }
      }//if( iDrawMode == DM_ALL || iDrawMode == DM_NO_BK )
   }//public void drawEntity( DrawingContext dc )
   
 
   /**
    * With no context, the order is always rebuilt from the ConceptMap.
    */
   public Vector getDrawOrderListOfGEs(){
   	return getDrawOrderListOfGEs( null, true );
   }//public Vector getDrawOrderListOfGEs()
   
  
  /**
   * Reuses the stored order without rebuilding it.
   */
  public Vector getDrawOrderListOfGEs( DrawingContext dc ){
  	return getDrawOrderListOfGEs( dc, false );
  }//public Vector getDrawOrderListOfGEs( DrawingContext dc)
  
  /**
  * Returns a Vector representing the draw order for this concept map
  * @param dc The DrawingContext to use if re-computing draw order is needed
  * @param bRefigureOrder Set the value to true if re-computing the order is needed
  * and to false if the order will remain what it was the last time called.
  * @return Vector a list of all of the GraphicalEntity's (references) to 
  * draw in the proper order
  */
  public Vector getDrawOrderListOfGEs( DrawingContext dc, boolean bRefigureOrder ){
      // Without a rebuild, the result is whatever _drawOrder last held, either as loaded by
      // updateTransients or as built by an earlier rebuild.
      if( bRefigureOrder ){
      	computeDrawOrder();
      }
      return _drawOrder.getVector();
  }//public Vector getDrawOrderListOfGEs( DrawingContext dc, boolean bRefigureOrder )
  
  /**
   * Computes the drawing order: connections, linking phrases, concepts,
   * big node contents, generic entities and transient entities, and stores it.
   */
   protected void computeDrawOrder(){
      ExtVector vPickOrder = null;
      ConceptMap cm = getConceptMapRef();
      ObjectId id = getId();
      // Sized at three slots per concept only as a capacity hint. The list still grows as needed.
      vPickOrder = new ExtVector( cm.getNumConcepts() * 3 );
      Vector vTopBigNodes = new Vector( 5 );
      // get the connections, these are drawn first (the very bottom)
      Enumeration en = cm.getConnectionRefs();
      Connection con;
      GraphicalEntity gc;
      while( en.hasMoreElements() ){
         try{
            con = (Connection)en.nextElement();
            // A failure for one element is printed and that element is left out. Building the
            // order continues.
            gc = con.getGraphicalRepRef( id );
              vPickOrder.addElement( gc );
         }catch( Exception xcp ){
            xcp.printStackTrace();
         }
      }//while( en.hasMoreElements() )
      // linking phrases are drawn second
      en = cm.getLinkingPhraseRefs();
      while( en.hasMoreElements() ){
         try{
            Node n = (Node)en.nextElement();
            GraphicalNode gn = (GraphicalNode)n.getGraphicalRepRef( id );
            Node nParent = n.getParentBigNodeRef();
            Integer type = nParent == null ? null : nParent.getGroupType();
            // Takes only nodes that are top level, or whose parent big node has a non-zero group
            // type. Children of group type 0 or null are added later by appendBigNodeChildren
            // under their parent.
            if( nParent  == null || ( type != null && type.intValue() != 0 )){
               if( n.isBigNode() ){
                  // Big nodes of group type 0 or null are held back so they and their contents can
                  // be drawn after all loose nodes.
                  if( n.getGroupType() == null
                   || n.getGroupType().intValue() == 0 ){
                     vTopBigNodes.addElement( gn );
                  }else{
                     vPickOrder.addElement( gn );
                  }//if( n.getGroupType() == null
              }else{
                  vPickOrder.addElement( gn );
              }//if( n.isBigNode() )
            }//if( nParent  == null || ( type != null && type.intValue() != 0 ))
         }catch( Exception xcp ){
            xcp.printStackTrace();
         }
      }//while( en.hasMoreElements() )
      // concepts are drawn third
     en = cm.getConceptRefs();
      while( en.hasMoreElements() ){
         try{
            Node n = (Node)en.nextElement();
            GraphicalNode gn = (GraphicalNode)n.getGraphicalRepRef( id );
            Node nParent = n.getParentBigNodeRef();
            Integer type = nParent == null ? null : nParent.getGroupType();
            if( nParent  == null || ( type != null && type.intValue() != 0 )){
               if( n.isBigNode() ){
                  if( n.getGroupType() == null
                   || n.getGroupType().intValue() == 0 ){
                     vTopBigNodes.addElement( gn );
                  }else{
                     vPickOrder.addElement( gn );
                  }//if( n.getGroupType() == null
              }else{
                  vPickOrder.addElement( gn );
              }//if( n.isBigNode() )
            }//if( nParent  == null || ( type != null && type.intValue() != 0 ))
         }catch( Exception xcp ){
            xcp.printStackTrace();
         }
      }//while( en.hasMoreElements() )
      // big nodes and their contents are drawn fourth
      if( !vTopBigNodes.isEmpty() ){
         appendBigNodeChildren( vTopBigNodes, vPickOrder );
      }
      // generic entities are drawn fifth
      en = cm.getGenericEntityRefs();
      while( en.hasMoreElements() ){
         try{
            Entity e = (Entity)en.nextElement();
            GraphicalEntity ge = e.getGraphicalRepRef( id );
            vPickOrder.addElement( ge );
         }catch( Exception xcp ){
            xcp.printStackTrace();
         }
      }//while( en.hasMoreElements() )     
      // transient entities are drawn last
      en = cm.getTransientEntityRefs();
      while( en.hasMoreElements() ){
         try{
            Entity e = (Entity)en.nextElement();
            GraphicalEntity ge = e.getGraphicalRepRef( id );
            vPickOrder.addElement( ge );
         }catch( Exception xcp ){
            xcp.printStackTrace();
         }
      }//while( en.hasMoreElements() )
      // Lastly save the picking order
      _drawOrder = vPickOrder;
      put( DRAW_ORDER_KEY, _drawOrder );
   }//protected void computeDrawOrder()
   
  /**
   * Helper method to be used in conjunction with computeDrawOrder().  It
   * gets all of the children of BigNodes and places the GraphicalRepRef(s)
   * in the pick order vector.  Connections to those children are moved
   * to just after their BigNode, before the children themselves.
    * @param vChildren The Vector of BigNodes whose children are appended;
    * child BigNodes are handled by calling this method recursively. 
    * @param vPickOrder the ExtVector that represents the pick order.
    */
   public void appendBigNodeChildren( Vector vChildren, ExtVector vPickOrder ){
      Enumeration eKids;
      Vector vKids;
      Node kid;
      Connection con;
      Enumeration cons;
      int iSize = vChildren.size();
      // Per big node, the resulting order is: the node, then every connection touching its
      // children (moved to the end), then its non-big children, then the same again recursively
      // for the big children.
      for( int i = 0; i < iSize; ++i ) {
         GraphicalNode gn = (GraphicalNode)vChildren.elementAt( i );
         
         Node n = gn.getNodeRef();
         vPickOrder.addElement( gn );
         eKids = n.getNodeWithinBigNodeRefs();
         vKids = new Vector( 5 );
         // collect the children's graphical nodes first
         while( eKids.hasMoreElements() ) {
            kid = (Node)eKids.nextElement();
            try{
               GraphicalNode gnk = (GraphicalNode)kid.getGraphicalRepRef( getId() );
               vKids.addElement( gnk );
            }catch( Exception xcp ) {
               System.out.println( "Stacktrace from: CMapComponent::addBigNodeChildren()" );
               xcp.printStackTrace();
            }
         }//while( eKids.hasMoreElements() )
         Vector vChildBigNodes;
         if( vKids.size() > 0 ){
            // at least one child is in the group
            // first place all of the connections, so let's go through and get them.
            for( int k = 0; k < vKids.size(); ++k ){
               kid = ((GraphicalNode)vKids.elementAt( k )).getNodeRef();
               cons = kid.getIncomingConnectionRefs();
               while( cons.hasMoreElements() ) {
                  try{
                     con = (Connection)cons.nextElement();
                     GraphicalConnection gc = 
                                 (GraphicalConnection)con.getGraphicalRepRef( getId() );
                     // move the connection to the end of the pick order
                     if( vPickOrder.contains( gc ) ) {
                           vPickOrder.removeElement( gc );
                     }
                     vPickOrder.addElement( gc );
                  }catch( Exception xcp ){
                     System.out.println( "Stacktrace from: CMapComponent::addBigNodeChildren()" );
                     xcp.printStackTrace();
                  } 
               }//while( cons.hasMoreElements()
               cons = kid.getOutgoingConnectionRefs();
               while( cons.hasMoreElements() ) {
                  try{
                     con = (Connection)cons.nextElement();
                     GraphicalConnection gc = 
                                 (GraphicalConnection)con.getGraphicalRepRef( getId() );
                     // move the connection to the end of the pick order
                           vPickOrder.removeElement( gc );
                     vPickOrder.addElement( gc );
                  }catch( Exception xcp ){
                     System.out.println( "Stacktrace from: CMapComponent::addBigNodeChildren()" );
                     xcp.printStackTrace();
                  } 
               }//while( cons.hasMoreElements()
            }//for( int k = 0; k < vKids.size(); ++k )
            // now add all of the children which are not bignodes to vPickOrder
            vChildBigNodes = new Vector( 3 );
            for( int k = 0; k < vKids.size(); ++k ) {
               gn = (GraphicalNode)vKids.elementAt( k );
               n = gn.getNodeRef();
               if( n.isBigNode() ) {
                  vChildBigNodes.addElement( gn );
               } else {
                  vPickOrder.addElement(gn);
               }//if( n.isBigNode() )
            }//for( int k = 0; k < vKids.size(); ++k )
            // add in the children of any bignode children...
           appendBigNodeChildren( vChildBigNodes, vPickOrder );
         }//if( vKids.size() > 0 )
      }//for( int i = 0; i < iSize; ++i )
   }//public void appendBigNodeChildren( Vector vChildren, ExtVector vPickOrder )
   
   
   /**
    * Returns the bounds of this Entity.
    * In this case, the bounds represent the canvas size of the Concept Map
    * @param dc The drawing context to use for drawing
    * in this case it is ignored as the bounds are based on just
    * data values.
    * @return Rectangle the calculated bounds.  will never be null.
    * @see nlk.base.GraphicalEntity#getBounds( DrawingContext dc )
    */
   public Rectangle getBounds( DrawingContext dc ){
      return new Rectangle( 0, 0, getCanvasWidth(), getCanvasHeight()); 
   }//public Rectangle getBounds( DrawingContext dc )
      
  /**
   * Gets Print ready Bounds that are between ConceptMaps so we can copy and paste.<br>
   * This version calculates the union of the bounds of all of the immediate children,
   * but does not recurr down the contents.
   * @param dc The drawing context to compute the bounds for
   * @return The rectangular bounding box.  will never be null.
   * @see nlk.base.GraphicalContainer#getAllPossibleBounds2D(DrawingContext)
   */
   public Rectangle2D getAllPossibleBounds2D( DrawingContext dc ){
      return getAllPossibleBounds2D( dc, getDrawOrderListOfGEs( dc)); 
   }//public Rectangle2D getAllPossibleBounds2D( DrawingContext dc )

    /**
    * Gets Print ready Bounds that are between ConceptMaps so we can copy and paste.<br>
    * This version calculates the union of the bounds of all of the immediate children,
    * but does not recurr down through the contents.
    * @param dc The drawing context to compute the bounds for
    * @param vGEs The vector of the GEs so we don't compute this data
    * again.
    * @return The rectangular bounding box.  will never be null.
    * @see nlk.base.GraphicalContainer#getAllPossibleBounds2D(DrawingContext)
    */
    public Rectangle2D getAllPossibleBounds2D( DrawingContext dc, Vector vGEs ){
       Rectangle2D.Double r2d = null;
       GraphicalEntity ge;
       Rectangle2D rTmp;
       // Null entities and null bounds are skipped. If every entry is skipped, r2d stays null.
       for( int i = 0; i < vGEs.size(); ++i ){
          ge = (GraphicalEntity)vGEs.elementAt( i );
          if( ge != null ){
             rTmp = ge.getAllPossibleBounds2D( dc );
             if( rTmp != null ){
                // make sure the destination is a Rectangle2D.Double object
                if( r2d == null ){
                   r2d = new Rectangle2D.Double();
                   r2d.setFrame( rTmp );
                }else{
                   Rectangle2D.union( r2d, rTmp, r2d );
                }
             }//if( rTmp != null )
          }//if( ge != null )
       }//for( int i = 0; i < vGEs.size(); ++i )
       
       // include the background image if it is set and not tiled
       Rectangle2D.Double rBm = getBackgroundImageBounds2D( dc );
       StyleSheet ss = getStyleSheet();
       Integer iBitmapDM = (Integer)dc.get( CONCEPTMAP_BACKGROUND_BITMAP_DRAW_MODE, ss );
       boolean bNonTiledBackgroundExceedsMapBounds = false;
       // A tiled background (mode 2) covers any size, so it does not add to the bounds.
       if(( rBm != null ) && ( iBitmapDM.intValue() != 2 )){
          if( r2d != null ){
             // When the image already encloses the content, the one pixel padding below is not
             // applied.
             if( rBm.contains( r2d )){
                // never needs anything than itself if it contains the rest.
                bNonTiledBackgroundExceedsMapBounds = true;
             }
             Rectangle2D.union( r2d, rBm, r2d );
          }else{
             // a map with background image and no nodes
             bNonTiledBackgroundExceedsMapBounds = true;
             r2d = rBm;
          }
       }//if( rBm != null )
       
       if( r2d == null ){
          // An empty map with no image reports the canvas size, which may be -1 by -1 if the size
          // was never set.
          r2d = new Rectangle2D.Double( 0, 0, _canvasWidth, _canvasHeight );
       }else if( bNonTiledBackgroundExceedsMapBounds == false ){
          // force the bounds to be slightly bigger to include the potential
          // connection anchor offsets.
          int ibw = 1;
          r2d.x -= ibw;
          r2d.y -= ibw;
          r2d.width += 2 * ibw + 1;
          r2d.height += 2 * ibw + 1;
       }
       
       return r2d;
    }//public Rectangle2D getAllPossibleBounds2D( DrawingContext dc, Vector vGEs )

   /**
    * Gets just the map content bounds as Rectangle2D, without the
    * map background image.
    * @param dc The Drawing context to compute the bounds for
    */
    public Rectangle2D.Double getMapContentBounds2D( DrawingContext dc ){
       // A locked canvas always reports its fixed size, whatever the content is.
       if( _canvasSizeLocked ){
          return new Rectangle2D.Double( 0, 0, _canvasWidth, _canvasHeight ); 
       }
       Rectangle2D.Double r2d = null;
   
       Vector vDrawOrder = getDrawOrderListOfGEs( dc);
       GraphicalEntity ge;
       Rectangle2D rTmp;
       for( int i = 0; i < vDrawOrder.size(); ++i ){
          ge = (GraphicalEntity)vDrawOrder.elementAt( i );
          // Hidden entities are left out. Returns null if nothing visible has print bounds.
          if( ge.isVisible() ){
             rTmp = ge.getPrintBounds2D( dc );
             if( rTmp != null ){
                // make sure the destination is a Rectangle2D.Double object
                if( r2d == null ){
                   r2d = new Rectangle2D.Double();
                   r2d.setFrame( rTmp );
                }else{
                   Rectangle2D.union( r2d, rTmp, r2d );
                }
             }//if( rTmp != null )
          }//if( ge.isVisible() )
       }//for( int i = 0; i < vDrawOrder.size(); ++i )
       return r2d;
    }//public Rectangle2D.Double getMapContentBounds2D( DrawingContext dc )
   
    /**
    * Gets just the map background image bounds as Rectangle2D.
    * @param dc The Drawing context to compute the bounds for
    * @return Rectangle2D or null if no image drawn
    */
    public Rectangle2D.Double getBackgroundImageBounds2D( DrawingContext dc ){
       // Computes the data on demand if none exists for this context.
       Hashtable ht = (Hashtable)getTrans( dc );
       if( ht == null ){
          ht = computeGraphicalData( dc );
       }       

       Rectangle rBmDst = (Rectangle)ht.get( "BACKGROUND_IMAGE_DST_BOUNDS" );
       if( rBmDst == null ){
          return null;
       }
      // Only the frame of rBmDst is kept. The canvas size passed to the constructor is replaced at
      // once.
      Rectangle2D.Double rBm = new Rectangle2D.Double( 0, 0, _canvasWidth, _canvasHeight );
      rBm.setFrame( rBmDst );
      // force the origin of the background image to be at least the canvas origin
      if( rBm.x < 0 ){
         rBm.x = 0;
       }
       if( rBm.y < 0 ){
         rBm.y = 0;
       }
       return rBm;
    }//public Rectangle2D.Double getBackgroundImageBounds2D( DrawingContext dc )
   
         
   /**
    * Gets Print ready Bounds that are between ConceptMaps so we can copy and paste.<br>
    * This version calculates the union of the bounds of all of the immediate children,
    * but does not recurr down the contents.
    * @param dc The drawing context to compute the bounds for
    * @return The rectangular bounding box.  will never be null.
    * @see nlk.base.GraphicalContainer#getAllPossibleBounds2D(DrawingContext)
    */
   public Rectangle2D getPrintBounds2D( DrawingContext dc ){
      if( _canvasSizeLocked ){
         return new Rectangle2D.Double( 0, 0, _canvasWidth, _canvasHeight ); 
      }

      Rectangle2D.Double r2d = getMapContentBounds2D( dc );
   
      // include the background image if it is set and not tiled
      Rectangle2D.Double rBm = getBackgroundImageBounds2D( dc );
      StyleSheet ss = getStyleSheet();
      Integer iBitmapDM = (Integer)dc.get( CONCEPTMAP_BACKGROUND_BITMAP_DRAW_MODE, ss );
      boolean bNonTiledBackgroundExceedsMapBounds = false;
      if(( rBm != null ) && ( iBitmapDM.intValue() != 2 )){
         if( r2d != null ){
            if( rBm.contains( r2d ))
               // never needs anything than itself if it contains the rest.
               bNonTiledBackgroundExceedsMapBounds = true;
             Rectangle2D.union( r2d, rBm, r2d );
         }else{
            // a map with background image and no nodes
            bNonTiledBackgroundExceedsMapBounds = true;
            r2d = rBm;
         }
      }//if( rBm != null )
      
      if( r2d == null ){
         r2d = new Rectangle2D.Double( 0, 0, _canvasWidth, _canvasHeight );
      }else if( bNonTiledBackgroundExceedsMapBounds == false ){
         // force the bounds to be slightly bigger to include the potential
         // connection anchor offsets.
         int ibw = 1;
         r2d.x -= ibw;
         r2d.y -= ibw;
         r2d.width += 2 * ibw + 1;
         r2d.height += 2 * ibw + 1;
      }
      
      // A zero or negative size is replaced by 10 so callers always get a non-empty area to print.
      if( r2d.width <= 0 )
         r2d.width = 10;
      if( r2d.height <= 0 )
         r2d.height = 10; 
      return r2d;   
   }//public Rectangle2D getPrintBounds2D( DrawingContext dc )
   
  /**
   * Gets the bounds that we can use for scroll bars bounds computations.<br>
   * This version calculates the union of the bounds of all of the immediate children,
   * but does not recurr down the contents.
   * @param dc The drawing context to compute the bounds for
   * @return The rectangular bounding box.  will never be null.
   * @see nlk.base.GraphicalContainer#getRepaintBounds(DrawingContext)
   */
    public Rectangle2D getEditBounds2D( DrawingContext dc ){
       // The result already holds the padding and any non-tiled image. The steps below union the
       // image again and pad it once more.
       Rectangle2D AllBnds = getAllPossibleBounds2D( dc );
   
       Rectangle2D.Double r2d = null;
       if( AllBnds != null ){
          r2d = new Rectangle2D.Double();
          r2d.setFrame( AllBnds );
       }//if( AllBnds != null )
   
       // include the background image if it is set and not tiled
       Rectangle2D.Double rBm = getBackgroundImageBounds2D( dc );
       StyleSheet ss = getStyleSheet();
       Integer iBitmapDM = (Integer)dc.get( CONCEPTMAP_BACKGROUND_BITMAP_DRAW_MODE, ss );
       if(( rBm != null ) && ( iBitmapDM.intValue() != 2 )){
          if( r2d != null )
             Rectangle2D.union( r2d, rBm, r2d );
          else
             r2d = rBm;
       }//if( rBm != null )
       if( r2d == null ){
          r2d = new Rectangle2D.Double( 0, 0, _canvasWidth, _canvasHeight );
       }else{
          // force the bounds to be slightly bigger to include the potential
          // connection anchor offsets.
          int ibw = 1;
          r2d.x -= ibw;
          r2d.y -= ibw;
          r2d.width += 2 * ibw + 1;
          r2d.height += 2 * ibw + 1;
       }
       return r2d;    
    }//public Rectangle2D getEditBounds2D( DrawingContext dc )
   
  
  ///////////////////////////////////////////////////////////////////////////
   //                           PROPERTY ACCESSORS                          //
   ///////////////////////////////////////////////////////////////////////////   
   

   /**
    * Gets the position of the map view relative to the Root Panel in only one direction.
    * @return int The position if set or a value less than zero if not set.
    */
   public int getViewportXPos(){
      return _viewportXPos;
   }//public int getViewportXPos()
   
   /**
    * Sets the position of the map view relative to the Root Panel in only one direction.
    * @param xPos Must be zero(0) or greater.
    * @exception InvalidParameterXcp thrown if the xPos is less than zero(0).
    */
   public void setViewportXPos( int xPos )  throws InvalidParameterXcp{
      // Negative values are reserved for "not set". Use clearViewportXPos instead.
      if( xPos < 0 ){
         throw new InvalidParameterXcp( "xPos value " + xPos );
      }
      _viewportXPos = xPos;
      setModified();
   }//public void setViewportXPos( int xPos ) 
   
  /**
   * Clears any data for map view relative to the RootPanel in only this value, its data is stored in
   * an transient variable
   */
   public void clearViewportXPos(){
      // -1 marks the value as unset. updateHashtable then removes its key.
      _viewportXPos = -1;
      setModified();
   }//public void clearViewportXPos()
   
   /**
    * Gets the position of the map view relative to the Root Panel in the vertical direction.
    * @return int The position if set or a value less than zero if not set.
    */
   public int getViewportYPos(){
      return _viewportYPos;
   }//public int getViewportYPos()
   
   /**
    * Sets the position of the map view relative to the Root Panel in only one direction.
    * @param yPos Must be zero(0) or greater.
    * @exception InvalidParameterXcp thrown if the yPos is less than zero(0).
    */
   public void setViewportYPos( int yPos )    throws InvalidParameterXcp{
      if( yPos < 0 ){
         throw new InvalidParameterXcp( "yPos value " + yPos );
      }
      _viewportYPos = yPos;
      setModified();
   }//public void setViewportYPos( int yPos )
   
   /**
    * Clears any data for map view relative to the RootPanel in only this value, its data is stored in
    * an transient variable
   */
   public void clearViewportYPos(){
      _viewportYPos = -1;
      setModified();
   }//public void clearViewportYPos()
   
   /**
    * Returns the view port width that represents what the user sees on screen.
    * @return int The width if set or a value less than zero if not set.
    * @see nlk.base.GraphicalConceptMap#getViewportXPos()<br>
    * and getViewportHeight() and getViewportYPos()
    */
    public int getViewportWidth(){
       return _viewportWidth;
    }//public int getViewportWidth()
   
    /**
    * Sets the view port's width.
    * @param width Must be zero(0) or greater.
    * @exception InvalidParameterXcp thrown if the width is less than zero(0).
    */
    public void setViewportWidth( int width )  throws InvalidParameterXcp{
       if( width < 0 ){
          throw new InvalidParameterXcp( "width value " + width );
       }
       _viewportWidth = width;
       setModified();
    }//public void setViewportWidth( int width ) 
   
   /**
   * Clears any data for map view relative to the RootPanel in only this value, its data is stored in
   * an transient variable
   */
    public void clearViewportWidth(){
       _viewportWidth = -1;
       setModified();
    }//public void clearViewportWidth()
   
    /**
    * Returns the view port height that represents what the user sees on screen.
    * @return int The height if set or a value less than zero if not set.
    */
    public int getViewportHeight(){
       return _viewportHeight;
    }//public int getViewportHeight()
   
    /**
    * Sets the view port's height.
    * @param height Must be zero(0) or greater.
    * @exception InvalidParameterXcp thrown if the height is less than zero(0).
    */
    public void setViewportHeight( int height )  throws InvalidParameterXcp{
       if( height < 0 ){
          throw new InvalidParameterXcp( "height value " + height );
       }
       _viewportHeight = height;
       setModified();
    }//public void setViewportHeight( int height ) 
   
   /**
   * Clears any data for map view relative to the RootPanel in only this value, its data is stored in
   * an transient variable
   */
    public void clearViewportHeight(){
       _viewportHeight = -1;
       setModified();
    }//public void clearViewportHeight()
   
   /**returns the zoom factor
    * @return float The zoom factor.
    */
    public float getZoomFactor(){
       return _zoomFactor;
    }//public float getZoomFactor()
   
   /**Sets the zoom factor...value must be zero(0) or greater
    * @param factor The zoom factor.
    * @exception InvalidParameterXcp thrown if the factor is less than zero(0).
    */
    public void setZoomFactor( float factor ) throws InvalidParameterXcp{
       // Zero is allowed. Only negative values are refused.
       if( factor < 0.0 ) throw new InvalidParameterXcp( "factor value " + factor );
       _zoomFactor = factor;
       setModified();
    }//public void setZoomFactor( float factor ) 
   
   /**
   * Resets this value to 1.0, its data is stored in
   * an transient variable
   */
    public void clearZoomFactor(){
       // Clearing sets 1.0, not -1, so updateHashtable keeps a zoom key after a clear.
       _zoomFactor = 1.0f;
       setModified();
    }//public void clearZoomFactor()
   
  /**
    * The canvas width represents the horizontal size in pixels of the resource
    * or image of the GraphicalConcept Map.
    * @return int The width if set or a value less than zero if not set.
    */
    public int getCanvasWidth(){
       return _canvasWidth;
    }//public int getCanvasWidth()
   
    /**
    * Tells whether the canvas size is locked.
    * @return boolean true if locked and false otherwise
    */
    public boolean isCanvasSizeLocked(){
       return _canvasSizeLocked;
    }//public boolean isCanvasSizeLocked()
   
    /**
    * Locks or unlocks the canvas size.  When locked, the current canvas width
    * and height are stored in the style sheet; when unlocked, they are removed.
    * @param bLocked true if the user wants to lock the canvas size.
    */
    public void setCanvasSizeLocked( boolean bLocked ){
       // The flag and the style sheet entries change together. computeGraphicalData derives the
       // lock from those entries, so the two must stay in step.
       _canvasSizeLocked = bLocked;
       StyleSheet ss = getStyleSheet();
       if( bLocked ){
          ss.put( CONCEPTMAP_WIDTH, Integer.valueOf( _canvasWidth ));
          ss.put( CONCEPTMAP_HEIGHT, Integer.valueOf( _canvasHeight ));
       }else{
          ss.remove( CONCEPTMAP_WIDTH );
          ss.remove( CONCEPTMAP_HEIGHT );
       }
    }//public void setCanvasSizeLocked( boolean bLocked )
   
    /**
     * The canvas width represents the horizontal size in pixels of the resource
     * or image of the GraphicalConcept Map.  
     * @param width The number of pixels wide that the GraphicalConcept Map's 
     * backing model graphical image should be.  Must be zero(0) or greater.
     * @exception InvalidParameterXcp Thrown if the user attempts to set the 
     * width to a value less than zero(0)
     */
    public void setCanvasWidth( int width ) throws InvalidParameterXcp{
       if( width < 0 ){
          throw new InvalidParameterXcp( "width value " + width  );
       }
       _canvasWidth = width;
       StyleSheet ss;
       // While locked, both dimensions are rewritten into the style sheet. Otherwise the next
       // computeGraphicalData would restore the old size.
       if( _canvasSizeLocked ){
          // we need to tell the stylesheet of the new values
          ss = getStyleSheet();
          ss.put( CONCEPTMAP_WIDTH, Integer.valueOf( _canvasWidth ));
          ss.put( CONCEPTMAP_HEIGHT, Integer.valueOf( _canvasHeight ));
       }
       setModified();
    }//public void setCanvasWidth( int width )
   
   /**
   * Clears any data for this value, its data is stored in
   * an transient variable
   */
    public void clearCanvasWidth(){
       // Clearing either dimension also unlocks the canvas and removes both style entries.
       _canvasWidth = -1;
       if( _canvasSizeLocked ){
          StyleSheet ss = getStyleSheet();
          ss.remove( CONCEPTMAP_WIDTH );
          ss.remove( CONCEPTMAP_HEIGHT );
          _canvasSizeLocked = false;
       }
       setModified();
    }//public void clearCanvasWidth()
   
   /**
    * The canvas height represents the vertical size in pixels of the resource
    * or image of the GraphicalConcept Map.
    * @return int The height if set or a value less than zero if not set.
    */
    public int getCanvasHeight(){
       return _canvasHeight;
    }//public int getCanvasHeight()
   
    /**
    * The canvas height represents the vertical size in pixels of the resource
    * or image of the GraphicalConcept Map.
    * @param height The number of pixels high that the GraphicalConcept Map's
    * backing model graphical image should be.  Must be 0 or greater.
    * @exception InvalidParameterXcp Thrown if the user attempts to set the 
    * height to a value less than 0
    */
    public void setCanvasHeight( int height ) throws InvalidParameterXcp{
       if( height < 0 ){
          throw new InvalidParameterXcp( "height value " + height  );
       }
       _canvasHeight = height;
       StyleSheet ss;
       if( _canvasSizeLocked ){
          // we need to tell the stylesheet of the new values
          ss = getStyleSheet();
          ss.put( CONCEPTMAP_WIDTH, Integer.valueOf( _canvasWidth ));
          ss.put( CONCEPTMAP_HEIGHT, Integer.valueOf( _canvasHeight ));
       }
       setModified();
    }//public void setCanvasHeight( int height )
   
   
   /**
   * Clears any data for this value, its data is stored in
   * an transient variable
   */
    public void clearCanvasHeight(){
       _canvasHeight = -1;
       if( _canvasSizeLocked ){
          StyleSheet ss = getStyleSheet();
          ss.remove( CONCEPTMAP_WIDTH );
          ss.remove( CONCEPTMAP_HEIGHT );
          _canvasSizeLocked = false;
       }
       setModified();
    }//public void clearCanvasHeight()
   
   /**
    * Gets the ConceptMap that this object encapsulates
    * @return ConceptMap The ConceptMap that this component presents
    */
    public ConceptMap getConceptMapRef(){
       return (ConceptMap)super.getEntityRef();
    }//public ConceptMap getConceptMapRef()
   
   /**
    * Sets the cmap of this component.
    * @param cm The ConceptMap being represented graphically, can not be null.
    */
    public void  setConceptMapRef( ConceptMap cm ){
       if( null == cm ){
          throw new NullPointerException( "cm" );
       }
       super.setEntityRef( cm ); 
    }//public void  setConceptMapRef( ConceptMap cm )
      

   /**
    * This method allows the caller to add a StyleSheetGroup to this ConceptMap.
    * @param ssg The style sheet group to add to the concept map,
    * can not be null.
    * @exception DuplicateElementXcp Thrown to prevent existing 
    * StyleSheet Group, from being added again.
    */
    public void  addStyleSheetGroup( StyleSheetGroup ssg ) throws DuplicateElementXcp{
       if( null == ssg ){
          throw new NullPointerException( "ssg" );
       }
       // The vector is created lazily and put into the hashtable on creation. updateHashtable
       // therefore never writes it.
       if( null == _StyleSheetGroups ){
          _StyleSheetGroups =  new ExtVector( 3 );
          // Update the transient values hash table with the newly initialized vector
          put( STYLESHEET_GROUPS_KEY, _StyleSheetGroups );
       }else if( _StyleSheetGroups.contains( ssg ) ){
          // Duplicates are found with contains, so they depend on the group's equals.
          throw new DuplicateElementXcp( "StyleSheetGroup : " + ssg.hashCode() );
       }
       _StyleSheetGroups.addElement( ssg );     
    }//public void  addStyleSheetGroup( StyleSheetGroup ssg ) throws DuplicateElementXcp
    
     
   /**
    * This method allows the caller to remove a StyleSheetGroup from this ConceptMap.
    * @param ssg The style sheet group to remove
    * @exception ItemNotFoundXcp Thrown if that StyleSheetGroup is
    * not a StyleSheetGroup of this concept map.
    */
    public void  removeStyleSheetGroup( StyleSheetGroup ssg ) throws ItemNotFoundXcp{
       if( null == ssg ){
          throw new NullPointerException( "ssg" );
       }
      // Fails when no group was ever added, as well as when the group is not in the list.
      if( ( null == _StyleSheetGroups )
           || ( _StyleSheetGroups.removeElement( ssg ) == false )){
          throw new ItemNotFoundXcp( "StyleSheetGroup : " + ssg.hashCode() );
       }
    }//public void removeStyleSheetGroup( StyleSheetGroup ssg ) throws ItemNotFoundXcp
     
   
   /**
    * This method returns a StyleSheetGroup from this ConceptMap.
    * This method uses the StyleSheetGroup name (ignoring case) to find the desired item.
    * @param name The name of the Style Sheet Group to find
    * @return StyleSheetGroup null if not found that matches the parameter.
    */
    public StyleSheetGroup getStyleSheetGroupByName( String name ){
       if( null == name ){
          throw new NullPointerException( "name" );
       }
      if( null == _StyleSheetGroups ){
          return null;
       }
       StyleSheetGroup ssg;
       Enumeration en = _StyleSheetGroups.elements();
       while( en.hasMoreElements() ){
          ssg = (StyleSheetGroup)en.nextElement();
          // Returns the first match only. Groups without a name never match.
          if(( ssg.getName() != null ) && ssg.getName().equalsIgnoreCase( name )){
             return ssg;
          }
       }//while( en.hasMoreElements())    
       return null; 
    }//public StyleSheetGroup getStyleSheetGroupByName( String name )
   
    
    /**
    * This method returns all of the StyleSheetGroups from this ConceptMap.
    * @return Enumeration an enumeration of style sheet groups which is never null. 
    */
    public Enumeration getAllStyleSheetGroups(){
       if( null == _StyleSheetGroups ){
          return EmptyEnumeration.ENUMERATION;
       }
       return _StyleSheetGroups.elements();
    }//public Enumeration getAllStyleSheetGroups()    
    
    
   /**
    * This method allows the caller to set the default Named StyleSheet of this
    * ConceptMap.
    * @param defaultNamedSS The default named style sheet to be used by
    * this concept map.
    * @exception NullPointerException is thrown if the style sheet is 
    * equal to null.
    */
    public void setDefaultNamedStyleSheet( StyleSheet defaultNamedSS ){
       if( null == defaultNamedSS ){
          throw new NullPointerException( "defaultNamedSS" );
       }
       _defaultNamedSS = defaultNamedSS;
       setModified();    
    }//public void setDefaultNamedStyleSheet( StyleSheet defaultNamedSS )
    
    
/**
* Clears the data for this value, its data is stored in
* an transient variable
*/
    public void clearDefaultNamedStyleSheet(){
       _defaultNamedSS = null;
       setModified();
    }//public void clearDefaultNamedStyleSheet()
      
    
    /**
    * This method returns the default Named StyleSheet from this ConceptMap.
    * @return StyleSheet null if not set.
    */
    public StyleSheet getDefaultNamedStyleSheet(){
       return _defaultNamedSS; 
    }//public StyleSheet getDefaultNamedStyleSheet()
   
   
    /**
    * Gets the latest changes style sheet of this ConceptMap, creating it
    * (with this map's style sheet as parent) if it does not exist yet.
    * @return StyleSheet the style sheet which is never null
    */
    public StyleSheet getLatestChangesStyleSheet(){
       // Looks in the stored data before creating a sheet, so a loaded sheet is reused. A new
       // sheet is stored at once.
       if( _latestChangesSS == null ){
          _latestChangesSS = (StyleSheet)get( LATEST_CHANGES_STYLESHEET_KEY );
          if( _latestChangesSS == null ){
             _latestChangesSS = new StyleSheet();
             _latestChangesSS.setParent( getStyleSheet() );
             _latestChangesSS.setName( LATEST_CHANGES_STYLESHEET_KEY );
             put( LATEST_CHANGES_STYLESHEET_KEY, _latestChangesSS );
          }
       }
       return _latestChangesSS;
   }//public StyleSheet getLatestChangesStyleSheet()

    
   /**
   * Clears data mapped to this key. Its data is stored in
   * an transient variable
   */
    public void clearLatestChangesStyleSheet(){
       if( _latestChangesSS == null ){
         return;         
       }
       // remove the style sheet from the transient key value store
       remove( LATEST_CHANGES_STYLESHEET_KEY );
       _latestChangesSS = null;
    }//public void clearLatestChangesStyleSheet()
   
    
    /**
    * Sets the latest changes style sheet of this ConceptMap; null is ignored.
    * @param ss The style sheet to use
    */
    public void setLastestChangesStyleSheet( StyleSheet ss ){
       if( ss == null ){
         return;         
       }
       _latestChangesSS = ss;
       // Whatever sheet is passed in is re-parented to the map's sheet and renamed, so later
       // lookups fall through to the map.
       _latestChangesSS.setParent( getStyleSheet() );
       _latestChangesSS.setName( LATEST_CHANGES_STYLESHEET_KEY );
       put( LATEST_CHANGES_STYLESHEET_KEY, _latestChangesSS );
    }//public void setLastestChangesStyleSheet( StyleSheet ss )
   
   
    /**
    * Sets the style sheet and re-parents the latest changes style sheet to it.
    * @param styleSheet The style sheet set to be associated with this
    * Graphical Concept Map
    */
   public void setStyleSheet( StyleSheet styleSheet ){
      super.setStyleSheet( styleSheet );
      StyleSheet ss = getStyleSheet();
      // Keeps the latest changes sheet chained to the map's current sheet.
      if(( ss != null ) && ( _latestChangesSS != null )){
         _latestChangesSS.setParent( ss );
      }
   }//public void setStyleSheet( StyleSheet styleSheet )
   
   
          
   ///////////////////////////////////////////////////////////////////////////
   //                                  I/O                                  //
   ///////////////////////////////////////////////////////////////////////////

   /**
    * Updates all of the internal non-persistent data from the 
    * persistent data(through the hashtable).
    * @exception IncompatibleVersionXcp Thrown where there is a critical
    * mismatch in data, this could prevent other parts of the code from
    * functioning.
    * @exception EssentialFieldMissingXcp Thrown if a critical data field
    * is missing
    * @exception VersionMismatchXcp Thrown by the superclass update
    */
   public void updateTransients() throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp{
      super.updateTransients();
      // A stored value of the wrong type surfaces as IncompatibleVersionXcp instead of a
      // ClassCastException.
      try{
         Integer temp;
         if( null == (temp = (Integer)get( VIEWPORT_X_POS_KEY ))){
            _viewportXPos = -1;
         }else{
            _viewportXPos = temp.intValue();        
         }
         if( null == (temp = (Integer)get( VIEWPORT_Y_POS_KEY ))){
            _viewportYPos = -1;
         }else{
            _viewportYPos = temp.intValue();        
         }
         if( null == (temp = (Integer)get( VIEWPORT_WIDTH_KEY ))){
            _viewportWidth = -1;
         }else{
            _viewportWidth = temp.intValue();        
         }
         if( null == (temp = (Integer)get( VIEWPORT_HEIGHT_KEY ))){
            _viewportHeight = -1;
         }else{
            _viewportHeight = temp.intValue();        
         }
         Float tempF;
         if( null == (tempF = (Float)get( ZOOM_FACTOR_KEY ))){
            // A missing zoom loads as -1, unlike clearZoomFactor, which sets 1.0.
            _zoomFactor = -1.0f;
         }else{
            _zoomFactor = tempF.floatValue();        
         }
         if( null == (temp = (Integer)get( CANVAS_WIDTH_KEY ))){
            _canvasWidth = -1;
         }else{
            _canvasWidth = temp.intValue();        
         }
         if( null == (temp = (Integer)get( CANVAS_HEIGHT_KEY ))){
            _canvasHeight = -1;
         }else{
            _canvasHeight = temp.intValue();        
         }
                  
         _StyleSheetGroups = (ExtVector)get( STYLESHEET_GROUPS_KEY );
         _defaultNamedSS = (StyleSheet)get( DEFAULT_NAMED_STYLESHEET_KEY );
         
         _latestChangesSS = (StyleSheet)get( LATEST_CHANGES_STYLESHEET_KEY );
         // A sheet created here is not put into the hashtable until updateHashtable runs.
         if( _latestChangesSS == null ){
            _latestChangesSS = new StyleSheet();
            _latestChangesSS.setName( LATEST_CHANGES_STYLESHEET_KEY );
            _latestChangesSS.setParent( getStyleSheet() );
         }//if( _latestChangesSS == null )

         _drawOrder = (ExtVector)get( DRAW_ORDER_KEY );
         // The draw order is rebuilt only when none was stored.
         if( _drawOrder == null ){
         	computeDrawOrder();
         }
      }catch( ClassCastException e ){
         throw new IncompatibleVersionXcp();
      }      
   }//public void updateTransients() throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp
   
   
   /**
    * Updates the Hashtable given a complete but possibly modified set of the 
    * internal non-persistent data.  Unset values are removed from the Hashtable.
    */
    public void  updateHashtable(){
       super.updateHashtable();
       if( _viewportXPos >= 0 )
          put( VIEWPORT_X_POS_KEY, Integer.valueOf( _viewportXPos ));
       else
          remove( VIEWPORT_X_POS_KEY );
       if( _viewportYPos >= 0 )
          put( VIEWPORT_Y_POS_KEY, Integer.valueOf( _viewportYPos ));
       else
          remove( VIEWPORT_Y_POS_KEY );
       if( _viewportWidth >= 0 ){
          put( VIEWPORT_WIDTH_KEY, Integer.valueOf( _viewportWidth ));
       }else{
          remove( VIEWPORT_WIDTH_KEY );
       }
       if( _viewportHeight >= 0 ){
          put( VIEWPORT_HEIGHT_KEY, Integer.valueOf( _viewportHeight ));
       }else{
          remove( VIEWPORT_HEIGHT_KEY );
       }
       if( _zoomFactor >= 0.0 )
          put( ZOOM_FACTOR_KEY, Float.valueOf( _zoomFactor ));
       else
          remove( ZOOM_FACTOR_KEY );
       if( _canvasWidth >= 0 )
          put( CANVAS_WIDTH_KEY, Integer.valueOf( _canvasWidth ));
       else
          remove( CANVAS_WIDTH_KEY );
       if( _canvasHeight >= 0 )
          put( CANVAS_HEIGHT_KEY, Integer.valueOf( _canvasHeight ));
       else
          remove( CANVAS_HEIGHT_KEY );
       
       // _StyleSheetGroups:ExtVector is put into the hashtable by addStyleSheetGroup
       if( _defaultNamedSS != null ){
          put( DEFAULT_NAMED_STYLESHEET_KEY, _defaultNamedSS );
       }else{
          remove( DEFAULT_NAMED_STYLESHEET_KEY );
       }
      
       if( _latestChangesSS != null ){
          put( LATEST_CHANGES_STYLESHEET_KEY, _latestChangesSS );
       }else{
          remove( LATEST_CHANGES_STYLESHEET_KEY );
       }
    }//public void updateHashtable()


   ///////////////////////////////////////////////////////////////////////////
   //                             PRIVATE METHODS                           //
   ///////////////////////////////////////////////////////////////////////////     


    /**
    * Cleans up the style sheets of the map: renames non-default style sheets
    * that claim to be the default, removes stray map background images from
    * style sheets other than the map's own, and removes keys from entity
    * style sheets that do not belong to the entity's class.
    */
      public void prepareImages(){
         try{
            StyleSheet _defaultss_ = getStyleSheet();
            StyleSheet ss = _defaultss_;
            StyleSheet ss2 = null;
            Object obj = null;
            String key = null;
            Enumeration en = null;
   
            // correct mistakes for non-default actual stylesheets...
            fixNonDefaultSSNames( _latestChangesSS );
            
            // remove any stray background images from the default named stylesheet.
            ss = _defaultNamedSS;
            if( ss != null ){
               fixNonDefaultSSNames( ss );
               en = ss.getAllKeys();
               while( en.hasMoreElements() ){
                  key = (String)en.nextElement();
                  if( CONCEPTMAP_BACKGROUND_BITMAP.equals( key )){
                     // Removes the key from each sheet in the parent chain that holds it, until
                     // the map's own sheet holds it or no sheet does. Only the map's own sheet may
                     // keep a background image.
                     while(( null != ( ss2 = ss.getStyleSheetContainingKey( key ))) 
                        && ( ss2 != _defaultss_ )){
                        System.out.println( "***>>> Removing extra map background image!!!");
                        ss2.remove( key );
                     }
                  }
               }
            }
            // descend down into the style sheet groups looking for stray map background images.
            if( _StyleSheetGroups != null ){
               Enumeration ssgV = _StyleSheetGroups.elements();
               StyleSheetGroup ssg;
               while( ssgV.hasMoreElements() ){
                  ssg = (StyleSheetGroup)ssgV.nextElement();
                  
                  // correct mistakes for non-default actual stylesheets...
                  Enumeration ssV = ssg.getAllStyleSheets();
                  while( ssV.hasMoreElements() ){
                     ss = (StyleSheet)ssV.nextElement();
                     fixNonDefaultSSNames( ss );
                     en = ss.getAllKeys();
                     while( en.hasMoreElements() ){
                        key = (String)en.nextElement();
                        if( CONCEPTMAP_BACKGROUND_BITMAP.equals( key )){
                           while(( null != ( ss2 = ss.getStyleSheetContainingKey( key ))) 
                                   && ( ss2 != _defaultss_ )){
                              System.out.println( "***>>> Removing extra map background image!!!");
                              ss2.remove( key );
                           }
                        }//if( CONCEPTMAP_BACKGROUND_BITMAP.equals( key ))
                     }//while( en.hasMoreElements() )
                  }//while( ssV.hasMoreElements() )
               }//while( ssgV.hasMoreElements() )
            }//if( _StyleSheetGroups != null )
            // descend down into the individual entities looking for stray map background images
            Enumeration vges = getDrawOrderListOfGEs().elements();
            GraphicalEntity ge;
            while( vges.hasMoreElements() ){
               ge = (GraphicalEntity)vges.nextElement();
               // correct mistakes for non-default actual stylesheets...      
               ss = ge.getStyleSheet();
               if( ss != null ){
                  fixNonDefaultSSNames( ss );
                  en = ss.getAllKeys();
                  while( en.hasMoreElements() ){
                     key = (String)en.nextElement();
                     if( CONCEPTMAP_BACKGROUND_BITMAP.equals( key )){
                        while(( null != ( ss2 = ss.getStyleSheetContainingKey( key ))) 
                              && ( ss2 != _defaultss_ )){
                           System.out.println( "***>>> Removing extra map background image!!!");
                           ss2.remove( key );
                        }
                     }else{
                        // remove own keys that do not belong to the entity's class
                        ss2 = ss.getStyleSheetContainingKey( key );
                        // Only keys held by this sheet itself are checked. Inherited keys are left
                        // alone.
                        if( ss == ss2 ){
                           // A key is kept if it starts with "_" or with the entity's class name
                           // and a dot, ignoring case. Every other key is removed.
                           if(( key.startsWith( "_" ) == false ) 
                              && ( key.toLowerCase().startsWith( ge.getClass().getName().toLowerCase() + "." ) == false )){
                              ss.remove( key );
                           }
                        }
                     }
                  }//while( en.hasMoreElements() )
               }//if( ss != null )
            }//while( vges.hasMoreElements() )
         }catch( Exception xcp ){
            xcp.printStackTrace();
         }
      }//public void prepareImages()
   
      protected int iNumDefaults = 1;
      /**
       * Gives new ids and names to the given style sheet and its ancestors
       * if they claim to be the default style sheet but are not this map's.
       */
      private void fixNonDefaultSSNames( StyleSheet ss ){
         // The map's own sheet is never changed. The walk goes up the parent chain until it meets
         // a null parent or the map's own sheet.
         if(( ss != null ) && ( ss != getStyleSheet() )){
            if(( ss.getId() != null ) && ( ss.getId().toString().equals( "_Default_" ))){
               ss.setIdToNewId( new ObjectId() );
               System.out.println( "***>>> Found a SS with the id: _Default_ that was not the Default.  Reset it to : " + ss.getId() );
            }
            if(( ss.getName() != null ) && ss.getName().equals( "_Default_" )){
               System.out.println( "***>>> Found a SS named _Default_ that was not the Default.  Renamed it." );
               // The counter makes each renamed sheet get a distinct name, for example
               // _OtherMapDefault1_ and then _OtherMapDefault2_.
               ss.setName( "_OtherMapDefault" + iNumDefaults++ + "_" );
            }
            fixNonDefaultSSNames( ss.getParent() );
         }
       }//private void fixNonDefaultSSNames( StyleSheet ss )
      
   ///////////////////////////////////////////////////////////////////////////
   //                             PUBLIC METHODS                            //
   ///////////////////////////////////////////////////////////////////////////     


    /**
    * Gets the list of style sheet keys associated with this GraphicalEntity
    * @return String[] the list of Style Sheet keys
    */
    public String[] getStyleSheetKeys(){
       return _styleSheetKeys;
    }//public String[] getStyleSheetKeys()

    
    ///////////////////////////////////////////////////////////////////////////
   //                           PRIVATE MEMBERS                             //
   ///////////////////////////////////////////////////////////////////////////

	private transient int _viewportXPos = -1;
	private transient int _viewportYPos = -1;
	private transient int _viewportWidth = -1;
	private transient int _viewportHeight = -1;
	/**
	 * -1 means unset here too, so updateHashtable stores no zoom until one is set.
	 */
	private transient float _zoomFactor = -1;
	private transient int _canvasWidth = -1;
	private transient int _canvasHeight = -1;
	private transient ExtVector _StyleSheetGroups = null;
	private transient StyleSheet _defaultNamedSS = null;
	private transient StyleSheet _latestChangesSS = null;
	private transient ExtVector _drawOrder = null;
	private transient boolean _canvasSizeLocked = false;
	
	private static final String VIEWPORT_X_POS_KEY = "_viewportXPos";
	private static final String VIEWPORT_Y_POS_KEY = "_viewportYPos";
	private static final String VIEWPORT_WIDTH_KEY = "_viewportWidth";
	private static final String VIEWPORT_HEIGHT_KEY = "_viewportHeight";
	private static final String ZOOM_FACTOR_KEY = "_zoomFactor";
	private static final String CANVAS_WIDTH_KEY = "_canvasWidth";
	private static final String CANVAS_HEIGHT_KEY = "_canvasHeight";
	private static final String STYLESHEET_GROUPS_KEY = "_StyleSheetGroups";
	private static final String DEFAULT_NAMED_STYLESHEET_KEY = "_DefaultNamedStyleSheet";
	/**
	 * This string serves both as the data key and as the latest changes sheet's name.
	 */
	private static final String LATEST_CHANGES_STYLESHEET_KEY = "_LatestChanges_";
	private static final String DRAW_ORDER_KEY = "_DrawOrder";
	private static final int TRANSIENT_VARIABLE_COUNT = 8;
	
	public static final String CONCEPTMAP_WIDTH = "nlk.base.graphicalconceptmap.width";
	public static final String CONCEPTMAP_HEIGHT = "nlk.base.graphicalconceptmap.height";
   public static final String CONCEPTMAP_BACKGROUND_COLOR = "nlk.base.graphicalconceptmap.background.color";
	public static final String CONCEPTMAP_BACKGROUND_BITMAP = "nlk.base.graphicalconceptmap.background.bitmap";
	public static final String CONCEPTMAP_BACKGROUND_BITMAP_DRAW_MODE = "nlk.base.graphicalconceptmap.background.bitmap.draw_mode";
	public static final String CONCEPTMAP_BACKGROUND_BITMAP_HORIZONTAL_ALIGNMENT = "nlk.base.graphicalconceptmap.background.bitmap.horizontal_alignment";
	public static final String CONCEPTMAP_BACKGROUND_BITMAP_VERTICAL_ALIGNMENT = "nlk.base.graphicalconceptmap.background.bitmap.vertical_alignment";
	public static final String CONCEPTMAP_BACKGROUND_BITMAP_X1 = "nlk.base.graphicalconceptmap.background.bitmap.x1";
	public static final String CONCEPTMAP_BACKGROUND_BITMAP_Y1 = "nlk.base.graphicalconceptmap.background.bitmap.y1";
	public static final String CONCEPTMAP_BACKGROUND_BITMAP_X2 = "nlk.base.graphicalconceptmap.background.bitmap.x2";
	public static final String CONCEPTMAP_BACKGROUND_BITMAP_Y2 = "nlk.base.graphicalconceptmap.background.bitmap.y2";
	
	/** Key prefix for the resource icon styles */
	public static final String CONCEPTMAP_RESOURCEICON_PREFACE = "nlk.base.graphicalconceptmap.resourceicon.";   
	/** Key prefix for the mime type resource icon styles */
	public static final String CONCEPTMAP_MIMETYPE_RESOURCEICON_PREFACE = "nlk.base.graphicalconceptmap.mimetype_resourceicon.";   
	
	/**
	 * The order of the keys has no meaning. computeGraphicalData only checks that the list is
	 * non-empty.
	 */
	protected static String[] _styleSheetKeys = 
    {
		CONCEPTMAP_WIDTH,
		CONCEPTMAP_HEIGHT, 
      CONCEPTMAP_BACKGROUND_COLOR,
		CONCEPTMAP_BACKGROUND_BITMAP,
		CONCEPTMAP_BACKGROUND_BITMAP_DRAW_MODE, 
		CONCEPTMAP_BACKGROUND_BITMAP_HORIZONTAL_ALIGNMENT,  
		CONCEPTMAP_BACKGROUND_BITMAP_VERTICAL_ALIGNMENT, 
		CONCEPTMAP_BACKGROUND_BITMAP_X1,
		CONCEPTMAP_BACKGROUND_BITMAP_Y1, 
		CONCEPTMAP_BACKGROUND_BITMAP_X2,
		CONCEPTMAP_BACKGROUND_BITMAP_Y2, 
     };

	/** Default font for the header */
   public static final Font _defaultHeaderFont = new Font( "Verdana", Font.PLAIN, 12 );
      
   // Added to prevent warning messages
   private static final long serialVersionUID = 5654062626315730421L;   
}//public class GraphicalConceptMap extends GraphicalContainer
