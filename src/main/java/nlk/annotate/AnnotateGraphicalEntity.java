/*
 * Stores an annotation's position and note size and draws it on a canvas as an icon. The four ints
 * live in transient fields: the default constructor and updateHashtable write them into the keyed
 * store, and the two loaders read them back, using defaults for missing keys. A bounding rectangle
 * is cached per DrawingContext through putTrans. getShape reads that cache, computing it when
 * absent, and hit testing, bounds and drawing all go through getShape. moveBy shifts the position
 * and recomputes the cache. The icon is loaded once into a static field shared by all instances,
 * with a 32 by 32 size used when it is absent.
 */
package nlk.annotate;

import core.util.ImageLoader;
import core.util.graphics.CoreGraphicsUtils;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;

import nlk.base.ButtonTypeEntity;
import nlk.base.DrawingContext;
import nlk.base.Entity;
import nlk.base.GraphicalEntity;
import nlk.base.ObjectId;
import nlk.base.PositionalEntity;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.InvalidParameterXcp;
import nlk.exception.VersionMismatchXcp;

public class AnnotateGraphicalEntity extends GraphicalEntity implements PositionalEntity, ButtonTypeEntity
{
  public AnnotateGraphicalEntity()
  {
    super( TRANSIENT_VARIABLE_COUNT);

    // Only this constructor puts values. The id constructor leaves the store to be filled from
    // saved data.
    _x = DEFAULT_X;
    _y = DEFAULT_Y;

    // store insensitive-persistant data
    put( X_KEY, _x);
    put( Y_KEY, _y);

    _noteWidth = DEFAULT_NOTE_WIDTH;
    _noteHeight = DEFAULT_NOTE_HEIGHT;
    
    // store insensitive-persistant data
    put( NOTE_WIDTH_KEY, _noteWidth);
    put( NOTE_HEIGHT_KEY, _noteHeight);
  }


  public AnnotateGraphicalEntity( ObjectId id)
  {
    super( id, TRANSIENT_VARIABLE_COUNT);
  }


  /////////////////////////////
  // Access Methods
  /////////////////////////////
  
  public void setEntityRef( Entity entity)
  {
    // AnnotateEntity.addGraphicalRepRef reads getEntityRef to check that this representative
    // belongs to it.
    super.setEntityRef( entity);
  }


  public int getX()
  {
    return _x;
  }


  /**
   * Zero is allowed and negatives are rejected. moveBy changes _x directly, without this check.
   */
  public void setX( int x) throws InvalidParameterXcp
  {
    if (x < 0)
      throw new InvalidParameterXcp( "x value " +x);

    _x = x;

    setModified();
  }


  public int getY()
  {
    return _y;
  }


  public void setY( int y) throws InvalidParameterXcp
  {
    if (y < 0)
      throw new InvalidParameterXcp( "y value " +y);

    _y = y;

    setModified();
  }


  public int getNoteWidth()
  {
    return _noteWidth;
  }


  /**
   * Width and height are only stored and persisted. The drawn shape takes its size from the icon,
   * not from these.
   */
  public void setNoteWidth( int width) throws InvalidParameterXcp
  {
    if (width < 0)
      throw new InvalidParameterXcp( "width value " +width);

    _noteWidth = width;

    setModified();
  }


  public int getNoteHeight()
  {
    return _noteHeight;
  }


  public void setNoteHeight( int height) throws InvalidParameterXcp
  {
    if (height < 0)
      throw new InvalidParameterXcp( "height value " +height);

    _noteHeight = height;

    setModified();
  }
  

  ///////////////////////////////////////////////////
  // Update Transients and XML Read/Write Methods //
  ///////////////////////////////////////////////////

  public void ConvertIDsToRefs( Hashtable htIdToRef, Vector processedObjects) 
    throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp
  {
    // Update processedObjects
    if (processedObjects == null) 
      processedObjects = new Vector(11);
    if ( processedObjects.contains(this)) 
      return;

    // call base class method
    super.ConvertIDsToRefs( htIdToRef, processedObjects);

    try {
      Integer tempInteger;

      // Each missing key falls back to its default and marks the entity modified. Example: with no
      // X_KEY stored, _x becomes 10.
      if (null == (tempInteger = (Integer) get( X_KEY))) {
        _x = DEFAULT_X;
        setModified();
      }
      else
        _x = tempInteger.intValue();
      
      if (null == (tempInteger = (Integer) get( Y_KEY))) {
        _y = DEFAULT_Y;
        setModified();
      }
      else
        _y = tempInteger.intValue();
      
      if (null == (tempInteger = (Integer) get( NOTE_WIDTH_KEY))) {
        _noteWidth = DEFAULT_NOTE_WIDTH;
        setModified();
      }
      else
        _noteWidth = tempInteger.intValue();
      
      if (null == (tempInteger = (Integer) get( NOTE_HEIGHT_KEY))) {
        _noteHeight = DEFAULT_NOTE_HEIGHT;
        setModified();
      }
      else
        _noteHeight = tempInteger.intValue();
      
    } // try

    catch ( Exception xcp) {
      // A wrong-typed value ends loading here without rethrowing. Fields read before it keep their
      // new values, and later ones keep their old values.
      xcp.printStackTrace();
    }
  }

  
  public void updateTransients() throws VersionMismatchXcp, IncompatibleVersionXcp, EssentialFieldMissingXcp
  {
    boolean versionMismatch = false;

    // call base class method
    super.updateTransients();

    try {
      Integer tempInteger;

      // Only a missing x or y raises VersionMismatchXcp, and only after all four fields are set. A
      // missing width or height is only defaulted.
      if (null == (tempInteger = (Integer) get( X_KEY))) {
        _x = DEFAULT_X;
        setModified();
        versionMismatch = true;
      }
      else
        _x = tempInteger.intValue();

      if (null == (tempInteger = (Integer) get( Y_KEY))) {
        _y = DEFAULT_Y;
        setModified();
        versionMismatch = true;
      }
      else
        _y = tempInteger.intValue();

      if (null == (tempInteger = (Integer) get( NOTE_WIDTH_KEY))) {
        _noteWidth = DEFAULT_NOTE_WIDTH;
        setModified();
      }
      else
        _noteWidth = tempInteger.intValue();

      if (null == (tempInteger = (Integer) get( NOTE_HEIGHT_KEY))) {
        _noteHeight = DEFAULT_NOTE_HEIGHT;
        setModified();
      }
      else
        _noteHeight = tempInteger.intValue();
    
    }

    catch ( ClassCastException e) {
      // A stored value that is not an Integer means incompatible saved data.
      throw new IncompatibleVersionXcp();
    }

    if( versionMismatch) {
      throw new VersionMismatchXcp();
    }
  }

  
  /**
   * Writes all four ints back to the store so it matches the transient fields.
   */
  public void updateHashtable()
  {
    super.updateHashtable();
    
    // store insensitive persistent data
    put( X_KEY, _x);
    put( Y_KEY, _y);
    put( NOTE_WIDTH_KEY, _noteWidth);
    put( NOTE_HEIGHT_KEY, _noteHeight);
  }

   
  //////////////////////////////////////
  //  PositionalEntity Implementation //
  //////////////////////////////////////
 
  public Hashtable computeGraphicalData( DrawingContext dc)
  {
    // load annotationIcon if necessary
    if ( annotationIcon == null)
	    try {
	    	// Kept in a static field, so one load serves every instance. On failure the field
	    	// stays null and the next call tries again.
	    	annotationIcon = ImageLoader.getImageAsImageIcon( this, "annotation.gif");
      } 
	    catch (Exception e) {
		    e.printStackTrace();
		    annotationIcon = null;
	    }

    // declare and define variables
    Rectangle2D.Float shape = new Rectangle2D.Float( _x, _y, 0, 0);
        
    // store transient data
    Hashtable ht = (Hashtable)getTrans( dc);
    // Reuses this context's transient table so other entries in it survive. A table is created
    // only on first use.
    if ( ht == null)
      ht = new Hashtable( 2);
    ht.put( BOUNDING_SHAPE, shape);
    // ht holds a reference to shape, so setting width and height below still reaches the returned
    // table.
    putTrans( dc, ht);
  
    // now calculate width and height if icon is available
  	if ( annotationIcon != null) {
	    // Example: with a 24 by 24 icon at the default position, the shape is (10, 10, 24, 24).
	    // With no icon it is (10, 10, 32, 32).
	    shape.width = annotationIcon.getIconWidth();
  	  shape.height = annotationIcon.getIconHeight();
  	} else {
  		shape.width = 32;
  		shape.height = 32;
  	}

    return ht;
  }
  
  
  public void drawEntity( DrawingContext dc)
  {
    Shape s = getShape( dc);
		// Simple mode fills the bounding box in yellow with a dark grey outline, with no icon and
		// no selection highlight.
		if ( dc.bDrawSimple) {
			dc.graphics.setColor( Color.yellow);
			dc.graphics.fill( s);
			dc.graphics.setColor( Color.darkGray);
			dc.graphics.draw( s);
		} else {
			// if selected draw the selection somewhere
			String sName = DrawingContext.findSelectionName( dc.htSelected, this);
			if ( sName != null) {
				// if in H_table
				dc.graphics.setColor( DrawingContext.getSelectionColor( sName, dc.htSelected));
				// The stroke is saved and restored so the thicker selection outline does not
				// affect later drawing in this context.
				Stroke ostrk = dc.graphics.getStroke();
				dc.graphics.setStroke( CoreGraphicsUtils.getStroke( 3.0, 2));
				dc.graphics.draw( s);
				dc.graphics.setStroke( ostrk);
			}
			// The icon is drawn at its natural size at the stored position, which is the area
			// computeGraphicalData recorded.
			if ( annotationIcon != null)
				dc.graphics.drawImage( annotationIcon.getImage(), _x, _y, annotationIcon.getImageObserver());
			else
			{
				dc.graphics.setColor( Color.yellow);
				dc.graphics.fill( s);
				dc.graphics.setColor( Color.darkGray);
				dc.graphics.draw( s);
			}
  	}
  }

  
  public boolean isPtInSelectableArea( DrawingContext dc, int x, int y)
  {
    // Uses the cached shape, so a hit anywhere in the icon's box selects the annotation.
    return getShape( dc).contains( x, y);
  }


  /**
   * Negative results are not rejected here. Only the cache for dc is rebuilt, and cached shapes in
   * other contexts keep the old position.
   */
  public void moveBy( DrawingContext dc, int dx, int dy)
  {
    _x += dx;
    _y += dy;

    setModified();

    // store new transient data
    computeGraphicalData( dc);
  }


  public Rectangle getBounds( DrawingContext dc)
  {
    return getShape( dc).getBounds();
  }

  
  ///////////////////////////////////////////
  //  PositionalEntity Extension Methods   //
  ///////////////////////////////////////////

  public Shape getShape( DrawingContext dc)
  {
    // With no cached table for dc, computes one. If the table lacks the shape entry, returns a
    // zero-size rectangle at the position, which contains no point and so cannot be hit.
    Shape s;

    // retrieve transient data
    Hashtable ht = (Hashtable) getTrans( dc);
    if ( ht == null) 
      ht = computeGraphicalData( dc);
    s = (Shape) ht.get( BOUNDING_SHAPE);
    if ( s == null)
      return new Rectangle( _x, _y, 0, 0);
    return s;
  }


   
  ///////////////////////////
  // Member Variables
  ///////////////////////////

  protected transient int _x = DEFAULT_X;
  protected transient int _y = DEFAULT_Y;
  protected transient int _noteWidth = DEFAULT_NOTE_WIDTH;
  protected transient int _noteHeight = 120;


  ///////////////////////////
  // Member Constants
  ///////////////////////////

  private static final String X_KEY = "_x";
  private static final String Y_KEY = "_y";
  private static final String NOTE_WIDTH_KEY = "_note_width";
  private static final String NOTE_HEIGHT_KEY = "_note_height";

  private static final int TRANSIENT_VARIABLE_COUNT               = 4;
  private static final int DEFAULT_X                              = 10;
  private static final int DEFAULT_Y                              = 10;
  private static final int DEFAULT_NOTE_WIDTH                     = 200;
  private static final int DEFAULT_NOTE_HEIGHT                    = 200;
  /**
   * Key of the cached shape inside each context's transient table.
   */
  public  static final String BOUNDING_SHAPE                      = "bounding_shape";
  /**
   * Shared by all instances. It stays null until computeGraphicalData loads it successfully.
   */
  public static ImageIcon annotationIcon = null;


  ///////////////////////////
  // Serialization Support
  ///////////////////////////

  private static final long serialVersionUID = 1471830690785469921L;

}  // end class AnnotateGraphicalEntity
