package nlk.base;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.exception.BaseIOXcp;
import nlk.exception.CircularReferenceXcp;
import nlk.exception.CloneXcp;
import nlk.exception.DuplicateElementXcp;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.ItemNotFoundXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.util.EmptyEnumeration;

public class GraphicalEntity
    implements Base, Serializable, StorableObject, Cloneable
{
	/**************************************************************************
	 ********                                                         *********
	 ********                Serialization methods                    *********
	 ********                                                         *********
	 **************************************************************************/
	/**
	 * writeObject().  When the object is written out it updates the hashtable
	 * and writes it out.
	 *
	 * @param out ObjectOutputStream to write out to.
	 */
	private void writeObject( ObjectOutputStream out ) throws IOException
	{
		// When the hashtable holds ids, updateHashtable is skipped, because it would overwrite
		// those ids with the transient references. The false flag written instead tells readObject
		// to leave them alone.
		if ( _bUpdateable )
		{
			updateHashtable();
		} else
		{
			// the presence of this key with a "false" value will signal that we are
			// writing out in the new file format.  (using id's not refs)
			put( "UPDATEABLE_KEY_GRAPHICAL",
					Boolean.valueOf( false ) );
		}

		// Only _baseStorableWrapper and the static serialVersionUID are non-transient here, so all
		// entity state must already be in its hashtable at this point.
		out.defaultWriteObject();
	}
	/**
	 * readObject().  When the object is read in it reads the hashtable in and
	 * updates the transient variables from that hashtable.
	 *
	 * @param in ObjectInputStream to read from.
	 */
	private void readObject( ObjectInputStream in ) throws IOException,
	ClassNotFoundException
	{
		in.defaultReadObject();
		try
		{
			// first thing to do is see if this flag is present
			Boolean bUpdateable = (Boolean)get( "UPDATEABLE_KEY_GRAPHICAL" );
			// Defaults to false so that an id-format stream is not treated as updateable, and a
			// later writeObject does not copy null transients over the stored ids.
			_bUpdateable = false;
			// A missing flag means the stream holds references, so the transients are rebuilt from
			// the hashtable. A stored false means it holds ids, and the transients wait for
			// ConvertIDsToRefs.
			if ( bUpdateable == null || bUpdateable.booleanValue() )
			{
				_bUpdateable = true;
				updateTransients();
			}

			// if an old file format then remove this key
			remove( "UPDATEABLE_KEY_GRAPHICAL" );
			// Both spellings of the flag key are removed, so neither remains in the hashtable
			// after reading.
			remove( "UPDATEABLE_GRAPHICAL_KEY" );
		} catch ( IncompatibleVersionXcp xcp )
		{
			// The checked storable exceptions are wrapped so that they fit readObject's
			// IOException signature.
			throw new BaseIOXcp( xcp );
		} catch ( EssentialFieldMissingXcp xcp )
		{
			throw new BaseIOXcp( xcp );
		} catch ( VersionMismatchXcp xcp )
		{
			throw new BaseIOXcp( xcp );
		}
	}

	/**
	 * Creates the entity with room for the subclass's hashtable entries.
	 */
	protected GraphicalEntity( int subclassHashtableSize )
	{
			// TRANSIENT_VARIABLE_COUNT adds room for this class's own entries on top of the
			// subclass's count. For example, a subclass asking for 6 gets a table sized 10.
			_baseStorableWrapper = new BaseStorableObject( subclassHashtableSize +
					TRANSIENT_VARIABLE_COUNT );
	}
	/**
	 * Creates the entity with the given id.
	 * @param id - the id to associate with this object.
	 */
	protected GraphicalEntity( ObjectId id , int subclassHashtableSize )
	{
		if ( null == id )
			throw new NullPointerException( "id" );

		_baseStorableWrapper = new BaseStorableObject( id , subclassHashtableSize +
				TRANSIENT_VARIABLE_COUNT );
	}

	public Entity getEntityRef()
    {
		return _entity;
    }

	/**
	 * Requires that <TT>_entity</TT> be updated before serialization by the
	 * Entity constructor and the method <TT>setEntityRef(Entity)</TT>.  If this
	 * convention is observed then no object can mistakenly call this method
	 * before its <TT>_entity</TT> field has been updated.
	 * @return The <TT>Entity</TT> associated with this object, obtained directly
	 * from the <TT>Hashtable</TT>.
	 */
	public Entity getEntityRefNonTransient()
	{
		// Reads the hashtable rather than _entity, so the value can be stale until updateHashtable
		// has run.
		return (Entity)get( ENTITY_KEY );
	}

	protected void setEntityRef(Entity entity)
    {
		_entity = entity;
		setModified();
    }
	/**
		Called by GC derived classes to set the parent graphical container.
		This should be done by the factory methods that are used to add
		GraphicalEntity representations to the contained vector.
	 */
	protected void setGraphicalContainerRef(GraphicalContainer container)
	{
		if ( null == container )
			throw new NullPointerException( "container" );

        _container = container;
		setModified();
	}
	/*
	 * Returns the _container
	 */
	protected GraphicalContainer getGraphicalContainerRef()
	{
		return _container;
	}

	/**
	 * Returns the id of the graphical container associated with the
	 * GraphicalEntity.
	 * @return id of the graphical container, or null if there is none.
	 * @see nlk.base.GraphicalContainer
	 */
	public ObjectId getGraphicalContainerId()
	{
		return _container == null ? null:_container.getId();
	}

	/**
		Returns the stylesheet.
	 * @return StyleSheet */
	public StyleSheet getStyleSheet()
	{
        return _styleSheet;
	}

	/**
	 * Sets the stylesheet to be associated with this GraphicalEntity.
	 *
	 * NOTE: This method will not accept null value for the stylesheet. If
	 * you wish to clear the current StyleSheet, call the clearStyleSheet
	 * method.
	 *
	 * @param stylesheet the stylesheet to be associated with this graphical
	 * entity. Cannot be null.
	 *
	 * @throws NullPointerException if the passed stylesheet is null
	 *
	 * @see #clearStyleSheet
	 */
	public void setStyleSheet(StyleSheet stylesheet)
	{
		if ( null == stylesheet )
			throw new NullPointerException( "stylesheet" );

		_styleSheet = stylesheet;
		setModified();
	}

	/**
	 * Severs the link with any stylesheet already associated with this
	 * GraphicalEntity. This sets the StyleSheet reference as held by this
	 * GraphicalEntity to null.
	 *
	 * @see #setStyleSheet
	 */
	public void clearStyleSheet()
	{
		_styleSheet = null;
		setModified();
	}

	/**
		Sets a GraphicalEntitys visible flag.
		@param bVisible if true .. show the entity, if false hide it.
	 */
	public void setEntityVisible(boolean bVisible)
	{
        if ( bVisible )
        {
        	// fully opaque
        	setTransparencyLevel( 1.0f );
        } else
        {
        	// fully transparent
        	setTransparencyLevel( 0.0f );
        }
	}
	/**
	 * Returns <TT>true</TT> if the transparency level is greater than 0,
	 * otherwise returns <TT>false</TT>.
	 */
	public boolean isVisible()
	{
		// A level of exactly 0 counts as invisible. Any positive level, however small, counts as
		// visible.
		return getTransparencyLevel() > 0.0f;
	}

	/**
	 * Returns <TT>true</TT> if the transparency level is currently less than 1.0.
	 * Returns <TT>false</TT> otherwise.
	 */
	public boolean isTransparent()
	{
		// Because an unset level reads as 1.0, an entity with no stored level is neither
		// transparent nor invisible.
		return getTransparencyLevel() < 1.0f;
	}

	public void setTransparencyLevel( float f )
	{
		// The level is kept only as transient data, so it is never serialized, and
		// clearComputedData or removeAllTrans resets it to opaque.
		putTrans( TRANSPARENCY_LEVEL_KEY, f );
	}

	public float getTransparencyLevel()
	{
		Float f = (Float)getTrans( TRANSPARENCY_LEVEL_KEY );
		// An unset level is treated as fully opaque.
		if ( f == null )
			return 1.0f;

		return f.floatValue();
	}

	/**
	 * Gets the style type associated with this entity in the style hierarchy.
	 * The style hierarchy needs this so it can locate default styles for
	 * this type.
	 *
	 * @return -- the style type for this GraphicalEntity.
	 */
	public static String getEntityStyleType()
	{
		return "nlk.base.graphicalentity";
	}

	/**
	 * Add default style definitions for graphical entities.
	 *
	 * @param styleSheet --  where to add the default definitions.
	 */
	public static void addDefaultStyles( StyleSheet styleSheet )
	{
	}
	/**
	 * by default, dont prepare any images
	 */
	public void prepareImagesForRendering( DrawingContext dc )
	{
	}
	/**
	 * Returns no computed graphical data by default.
	 */
	public Hashtable computeGraphicalData( DrawingContext dc )
	{
		return null;
	}

	public void clearComputedData( DrawingContext dc )
	{
			// Uses the DrawingContext itself as the transient key, so only the data cached for
			// that context is removed.
			removeTrans( dc );
	}
	public void moveBy( DrawingContext dc, int dx, int dy )
	{
	}
	public void drawEntity( DrawingContext dc )
	{
	}
	public void drawCtrlPoints( DrawingContext dc )
	{
	}

	public Rectangle getBounds( DrawingContext dc )
	{
		return new Rectangle();
	}

	public Shape getShape( DrawingContext dc )
	{
		return new Rectangle();
	}

    public Rectangle2D.Float getBounds2D( DrawingContext dc )
	{
		Rectangle r = getBounds( dc );
		// Rectangle2D.Float stores floats, so int coordinates beyond about 2^24 lose precision.
		return new Rectangle2D.Float( r.x, r.y, r.width, r.height );
    }

	/**
	 * Returns the bounds that should be repainted when the entity is redrawn.
	 * GraphicalEntity subclasses may override this method if the area that needs
	 * to be repainted is different from that returned by <TT>getBounds2D()</TT>
	 * when the entity is highlighted, moved, etc.
	 * <P>
	 * The default is to call <TT>getBounds2D()</TT> and grow it by 5 on
	 * each side.  Returns null if the entity is not visible.
	 * @return Rectangle2D.Float containing the bounds for this entity.
	 */
	public Rectangle2D.Float getRepaintBounds( DrawingContext dc )
	{
		// don't repaint anything if not visible
		if ( !isVisible() )
			return null;

		// getBounds2D returns a new rectangle each call, so growing it in place is fine. For
		// example, bounds (10,10,20,20) become (5,5,30,30).
		Rectangle2D.Float r2d = getBounds2D( dc );
		r2d.x -= 5;  r2d.y -= 5;
		r2d.width += 10; r2d.height += 10;
		return r2d;
	}

	/**
		Returns bounds around the graphical entity suitable for determining
		the bounds of the contents of a drawing and centering that contents.
		Subclasses may override this as necessary (i.e. for links where a line
		is used)
	 * @return Rectangle2D
	 */
	public Rectangle2D getPrintBounds2D( DrawingContext dc )
	{
		// dont print anything if not visible
		if ( !isVisible() )
			return null;

		return getBounds2D( dc );
	}

	public Rectangle2D getAllPossibleBounds2D( DrawingContext dc )
	{
		return getBounds2D( dc );
	}

    public boolean isPtInSelectableArea( DrawingContext dc, int x, int y )
    {
		if ( !isVisible() )
			return false;

		Rectangle r = getBounds( dc );
		return r.contains( x, y );
	}

    /**
     * Returns the control point of this GraphicalEntity accessed by the point
     * x,y. -1 if no control point.
     */
    public int isPtSelectingCtrlPoint( DrawingContext dc, int x, int y )
	{
		return -1;
	}
	/**
		Returns the shadow with the given id.
		@throws ItemNotFoundXcp if the id is not a current shadow of this entity.
	 * @return the shadow GraphicalEntity
	 */
	public GraphicalEntity getShadowGraphicalRepRef( ObjectId id )
		throws ItemNotFoundXcp
	{
        if ( null == id )
        {
            throw new NullPointerException( "id" );
        }

		if ( null == _shadows )
		{
			throw new ItemNotFoundXcp( id.toString() );
		}

		// Shadows are keyed by the ObjectId of the shadow, not by the shadow object.
		GraphicalEntity ge = (GraphicalEntity)_shadows.get( id );
		if ( null == ge )
		{
			throw new ItemNotFoundXcp( id.toString() );
		}

		return ge;
	}
	/**
		Returns an enumeration over the shadows in this, or an empty enumeration
		is there are no shadows.
	 * @return enumeration
	 */
	public Enumeration getShadowGraphicalRepRefs()
	{
		if (_shadows != null)
			return _shadows.elements();
		else
			return EmptyEnumeration.ENUMERATION;
	}
	/**
		Determines if this GraphicalEntity has any shadows.
		@return true if this contains shadow graphical entities, and false if
		not.
	 */
	public boolean containsShadowGraphicalReps()
	{
		// _shadows is set to null whenever the last shadow is removed, so a non-null table always
		// holds at least one shadow.
		if ( null == _shadows )
			return false;
        else
			return true;
    }

	public final void setIdToNewId( ObjectId id )
	{
		_baseStorableWrapper.setIdToNewId( id );
	}
	/**
	 * Returns the id associated with this GraphicalEntity.
	 * @return this GraphicalEntity's id.
	 */
	public final ObjectId getId()
	{
		return _baseStorableWrapper.getId();
	}
	/**
	 * Returns the id associated with this entity rep directly from the hash table.
	 * @return id associated with this GraphicalEntity.
	 */
	public final ObjectId getIdNonTransient()
	{
		return _baseStorableWrapper.getIdNonTransient();
	}
	/**
	 * Retrieves the object associated with the specified key, or null
	 * if the key does not exist.
	 *
	 * @param key key to get data for
	 * @return object store at the key
	 */
	public Object get( String key )
	{
		return _baseStorableWrapper.get( key );
	}

	public Object get( ObjectId key )
	{
		return _baseStorableWrapper.get( key );
	}
	/**
	 * Puts a key/data pair into this GraphicalEntity.
	 *
	 * @param key key for the data
	 * @param data data to associated with the key
	 * @return old value of key/data if replacing,  null otherwise
	 */
	public Object put( String key, Object data )
	{
		return _baseStorableWrapper.put( key, data );
	}

	public Object put( ObjectId key, Object data )
	{
		return _baseStorableWrapper.put( key, data );
	}
	/**
	 * Removes an object stored with the specified key in the GraphicalEntity.
	 *
	 * @param key key to remove data for
	 * @return old value removed
	 */
	public Object remove( String key )
	{
		return _baseStorableWrapper.remove( key );
	}
	public Object remove( ObjectId key )
	{
		return _baseStorableWrapper.remove( key );
	}
    public boolean putIfNotThere( String key, Object data )
	{
		return _baseStorableWrapper.putIfNotThere( key, data );
	}
    public boolean putIfNotThere( ObjectId key, Object data )
	{
		return _baseStorableWrapper.putIfNotThere( key, data );
	}
	/**
	 * Retrieving transient data.
	 *
	 * @param key key to get data for
	 * @return object store at the key
	 */
	public final Object getTrans( Object key )
	{
        if ( _baseStorableWrapper == null )
        {
            return null;
        }
        return _baseStorableWrapper.getTrans( key );
	}
	/**
		Returns a clone of the GraphicalEntitys underlying Hashtable.
     * @return clone of the hashtable
	 */
	public Hashtable cloneHashtable()
	{
		updateHashtable();
		return _baseStorableWrapper.cloneHashtable();
	}
    /**
     * Returns the default keys for this GraphicalEntity.
     * @return Vector of default keys
     */
	public Vector getDefaultKeys()
	{
        Vector v = _baseStorableWrapper.getDefaultKeys();
		// The keys are added to the wrapper's own Vector, so the result lists both the base keys
		// and this class's keys.
		v.add( TRANSPARENCY_LEVEL_KEY );
		v.add( ENTITY_KEY );
        v.add( CONTAINER_KEY );
        v.add( STYLE_SHEET_KEY );
        v.add( SHADOWS_KEY );
		return v;
	}
	/**
     * Placing transient data.
     *
	 * @param key key to get data for
	 * @param data object to store at the key
	 */
	public final void putTrans( Object key, Object data )
	{
		_baseStorableWrapper.putTrans( key, data );
	}
	/**
     * Removing transient data.
     *
	 * @param key key to remove data for
	 * @return old value removed
	 */
	public final Object removeTrans( Object key )
	{
		return _baseStorableWrapper.removeTrans( key );
	}
	/**
	 * Removes all storable data.
	 * Should be implemented by subclasses.
	 */
	public void removeAllData()
	{
	}

	public final void removeAllTrans()
	{
		if ( _baseStorableWrapper != null )
		{
			_baseStorableWrapper.removeAllTrans();
		}
	}
	/**
	 * Returns an enumeration of transiently stored object keys.  Do not
	 * make any assumptions about ordering.
	 */
	public final Enumeration getTransKeys()
	{
		return _baseStorableWrapper.getTransKeys();
	}
	/**
	 * Returns an enumeration of all keys.  Do not make any assumptions
	 * about ordering.
	 */
	public final Enumeration getKeys()
	{
		return _baseStorableWrapper.getKeys();
	}
	/**
	 * Returns an enumeration of all elements.  Do not make any
	 * assumptions about ordering.
	 */
	public final Enumeration getValues()
	{
		return _baseStorableWrapper.getValues();
	}
	/**
	 * Indicates if the object's state has been altered since it was
	 * read or instantiated.
	 * @return true if changes have been made, false otherwise
	 */
	public final boolean isModified()
	{
		return _baseStorableWrapper.isModified();
	}
	/**
	 * Clears the modified flag for this object.  After calling this
	 * method, isModified() will return false until the objects state is
	 * altered in some way.
	 */
	public final void clearModified()
	{
		_baseStorableWrapper.clearModified();
	}
	/**
	 * Sets a modified flag for this object's state.
	 */
	protected final void setModified()
	{
		_baseStorableWrapper.setModified();
	}

    /**
	 * Adds a shadow to this GraphicalEntity.
	 *
	 * @param ge new shadow for this object.
	 * @throws CircularReferenceXcp if the passed GraphicalEntity refers to
	 * this GraphicalEntity.
	 * @throw DuplicateElementXcp if the passed GraphicalEntity is already
	 * a shadow of this GraphicalEntity.
	 */
    protected void addShadowGraphicalRepRef( GraphicalEntity ge )
    throws CircularReferenceXcp, DuplicateElementXcp
    {
        if ( null == ge )
        {
            throw new NullPointerException( "ge" );
        }

        // Only direct self-reference is rejected. Longer cycles through other shadows are not
        // checked.
        if (ge == this)
        {
            throw new CircularReferenceXcp( ge.toString() );
        }

        // The table is created lazily and stored under SHADOWS_KEY at once. updateHashtable never
        // writes _shadows, so this put is what makes the shadows persist.
        if ( null == _shadows )
        {
            _shadows = new ExtHashtable( DEFAULT_SHADOW_HASHTABLE_SIZE );
            put( SHADOWS_KEY, _shadows );
        }
        else if ( _shadows.containsKey( ge.getId() ) )
        {
            throw new DuplicateElementXcp( ge.getId().toString() );
        }

        _shadows.put( ge.getId(), ge );
    }
	/**
		Removes a shadow from this GraphicalEntity.
		@param id shadow id to remove.
		@throw ItemNotFoundXcp if the id is not a current shadow of this entity.
	 */
	public void removeShadowGraphicalRep( ObjectId id )
		throws ItemNotFoundXcp
	{
		if ( null == id )
			throw new NullPointerException( "id" );

		if ( null == _shadows )
			throw new ItemNotFoundXcp( id.toString() );

	    if ( !_shadows.containsKey( id ) )
		    throw new ItemNotFoundXcp( id.toString() );

		_shadows.remove( id );

	    // no shadows left, zap the hashtable and the reference to it
	    if ( _shadows.isEmpty() )
	    {
		    _shadows = null;
			remove( SHADOWS_KEY );
	    }
    }
	//--------------------------------------------------------------------------
	//------------------------------ StorableObject ops ------------------------
	//--------------------------------------------------------------------------
	/**
	 * Updates the transient variables from the hashtable.
	 *
	 * @exception IncompatibleVersionXcp if a stored value has an unexpected type.
	 */
	public void updateTransients() throws IncompatibleVersionXcp,
	EssentialFieldMissingXcp,
	VersionMismatchXcp
	{
		// The base wrapper goes first, so the hashtable values read below are already in place.
		_baseStorableWrapper.updateTransients();
		try
		{
			_entity = (Entity)get( ENTITY_KEY );

			// for older project file backwards compatability
			if ( _entity == null )
			{
				// model component
				_entity = (Entity)get( "_conceptMap" );
				if ( _entity == null )
				{
					_entity = (Entity)get( "_node" );
					if ( _entity == null )
					{
						_entity = (Entity)get( "_connection" );
						if ( _entity == null )
						{
							_entity = (Entity)get( "_resourceGroup" );
							if ( _entity == null )
							{
								_entity = (Entity)get( "_resourceLink" );
								if ( _entity == null )
								{
									_entity = (Entity)get( "_project" );
									if ( _entity != null )
										remove( "_project" );
								} else
									remove( "_resourceLink" );
							} else
								remove( "_resourceGroup" );
						} else
							remove( "_connection" );
					} else
						remove( "_node" );
				} else
					remove( "_conceptMap" );

				if ( _entity != null )
				{
					// fix up the key to be ENTITY_KEY
					put( ENTITY_KEY,
							_entity );
				}
			}

			_container = (GraphicalContainer)get( CONTAINER_KEY );
            _styleSheet = (StyleSheet)get( STYLE_SHEET_KEY );
            _shadows = (ExtHashtable)get( SHADOWS_KEY );
		}catch( ClassCastException e )
		{
			// A stored value of the wrong type is reported as a version problem rather than a cast
			// failure.
			throw new IncompatibleVersionXcp();
		}
	}

	/**
	 * Updates the hashtable from the transient variables.  No guarantees
	 * are made about the time taken to update.
	 */
	public void updateHashtable()
	{
        // Null transients have their keys removed rather than being stored as null. _shadows is
        // not written here because addShadowGraphicalRepRef and removeShadowGraphicalRep keep
        // SHADOWS_KEY current themselves.
        _baseStorableWrapper.updateHashtable();

        if ( null != _entity )
            put( ENTITY_KEY, _entity );
        else
            remove( ENTITY_KEY );

        if ( _container != null )
            put( CONTAINER_KEY, _container );
        else
            remove( CONTAINER_KEY );

        if ( _styleSheet != null )
            put( STYLE_SHEET_KEY, _styleSheet );
        else
            remove( STYLE_SHEET_KEY );
	}
	//--------------------------------------------------------------------------
	/**
	 * Returns a duplicate of this object.
	 *
	 * @exception CloneXcp if unable to clone.
	 */
	public Object clone( Hashtable processedObjects ) throws CloneXcp
	{
        // updateHashtable and the clone steps can set the modified flag, so its value is captured
        // first and restored on both objects afterwards.
        boolean preservedValue = _baseStorableWrapper.isModified();

		updateHashtable();

		// first do a shallow copy of me
		GraphicalEntity clone = null;

			try
			{
				clone = (GraphicalEntity)clone();
			} catch ( CloneNotSupportedException xcp )
			{
				throw new CloneXcp( xcp.getMessage() );
			}
            // The clone is registered before the wrapper is cloned, so any back-reference to this
            // object resolves to the clone instead of recursing.
            processedObjects.put( this, clone );

        	clone._baseStorableWrapper = (BaseStorableObject)_baseStorableWrapper.clone
                (processedObjects);

	        //remove the transients and reset the equivalent variables
	        try
			{
				// Rebuilds the clone's transient fields from its own cloned hashtable, so they do
				// not keep pointing at the original's objects.
				clone.updateTransients();
			}
			catch( Exception xcp )
			{
				throw new CloneXcp( xcp.getMessage() );
			}

		if ( preservedValue )
		{
			clone._baseStorableWrapper.setModified();
			_baseStorableWrapper.setModified();
		}
		else
		{
			clone._baseStorableWrapper.clearModified();
			_baseStorableWrapper.clearModified();
		}

		// pass the clone up the chain
		return clone;
	}
	/**
	 * Returns a shallow copy of <TT>this</TT>.
	 * @throws CloneNotSupportedException if unable to clone.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
	//--------------------------------------------------------------------------
	/**
		Returns a copy of this object suitable for placement on the gui
		cut/copy/paste buffers.  This means, the dependent objects will be a
		hybrid in that it will have shallow copies of some things (those objects
		in its hashtable) and reference pointers to others (such as the
		graphical container).
	 * @return Object
	 * @param processedObjects Hashtable
	 * @exception nlk.exception.CloneXcp
	 */
	public Object copyForGUICutCopyPaste( Hashtable processedObjects )
		throws CloneXcp
	{
        // if no hashtable to accumulate cloned dependents then create one
        // because it will be used by our subclass clone methods
        if ( processedObjects == null )
            processedObjects = new Hashtable( 5 );

        // if this obj has already been clone then return the clone
        if ( processedObjects.containsKey( this ) )
            return processedObjects.get( this );

		// get the current modified state so we can reset it before we return
		boolean preservedValue = isModified();

		// The hashtable must reflect the current transients before the wrapper is copied.
		updateHashtable();

		// do a shallow copy
		GraphicalEntity copy = null;
		try {
			copy = (GraphicalEntity) clone();
			
			// copy the base wrapper
			copy._baseStorableWrapper = (BaseStorableObject)
					_baseStorableWrapper.copyForGUICutCopyPaste( processedObjects );
			
			// ..but, we will not maintain the links to a style sheet, choosing
			// instead to dereference it and provide a "default" protoype that
			// may be similar to the previous one.
			copy._styleSheet = null;
		}
		catch ( CloneNotSupportedException xcp )
		{
			throw new CloneXcp( xcp.getMessage() );
		}
		// pass it up
		processedObjects.put( this, copy );

		// handle the stylesheet
		StyleSheet ss = getStyleSheet();
		if ( ss != null )
		{
			try
			{
				// create a similar stylesheet that doesnt (immediately) interact
				// at all with the current project structure.
				StyleSheet ssParent = null;
				StyleSheet ssPCpy = null;
				StyleSheet ssCpy = (StyleSheet) ss.clone();
				// setStyleSheet rejects null, but ssCpy here is a clone of a non-null sheet.
				copy.setStyleSheet( ssCpy );

				// we need to deal with the parent and up the
				// hierarchy as well
				while ( null != ( ssParent = ssCpy.getParent() ) )
				{
					// An ancestor already copied in this operation is reused and the walk stops
					// there, so shared parents are copied only once.
					if ( processedObjects.containsKey( ssParent ) )
					{
						ssParent = (StyleSheet) processedObjects.get( ssParent );
						ssCpy.setParent( ssParent );
						break;
					}
					else
					{
						ssPCpy = (StyleSheet) ssParent.clone();
						// in case it has the default name, clear it
						if ( "_Default_".equals( ssPCpy.getName() ) )
							ssPCpy.clearName();

						// remove the background bitmap from the copy
						ssPCpy.remove( "nlk.base.graphicalconceptmap.background.bitmap" );

						// add to breadcrumb trail
						processedObjects.put( ssParent,ssPCpy );

						// add to cpy in hierarchy and step up to next level
						ssCpy.setParent( ssPCpy );
						// The walk then moves up to the new copy, so the next getParent call still
						// returns the original ancestor, which is copied on the next pass.
						ssCpy = ssPCpy;
					}
				}

			} catch ( CloneNotSupportedException xcp )
			{
				throw new CloneXcp( xcp.getMessage() );
			}
		}

		// need to clone the Entity now
		if ( _entity != null )
		{
			copy._entity = (Entity) _entity.copyForGUICutCopyPaste( processedObjects );
		}

		// just copy the reference to the existing GraphicalContainer, it we really
		// dont want it cloned since we're just doing a copy/paste.
		if ( _container != null )
		{
			// The copy shares the original container rather than a clone of it.
			copy._container = _container;
		}else
		{
			System.out.println( "GraphicalEntity:copyForGuiCutCopyPaste: ERROR null container in source ge " +
					getId() );
		}

		// clear all the transient variables before we return the results
		copy._baseStorableWrapper.removeAllTrans();

        // make sure the object's newly-set fields are in the hash table
        copy.updateHashtable();

		// reset the modified status of us
		if ( preservedValue )
			setModified();
		else
			clearModified();

		// finally pass the cloned object on up
		return copy;
	}
	//--------------------------------------------------------------------------
	/**
		Returns a clone whose hashtable stores the graphical container as an
		id string instead of a reference, and adds the clone to
		processedObjects keyed by this object.
	 * @return Object
	 * @param processedObjects Hashtable
	 * @exception nlk.exception.CloneXcp
	 */
	public Object CloneConvertRefsToIDsAndAddToHT( Hashtable processedObjects ) throws CloneXcp
	{
		// if no hashtable to accumulate cloned dependents then create one
		// because it will be used by our subclass clone methods
		if ( processedObjects == null )
			processedObjects = new Hashtable( 5 );

		// if this obj has already been clone then return the clone
		if ( processedObjects.containsKey( this ) )
			return processedObjects.get( this );

		// get the current modified state so we can reset it before we return
        boolean preservedValue = isModified();

		// updateHashtable and then updateTransients make the hashtable and the fields agree before
		// the copy is made. Failures from updateTransients are ignored.
		updateHashtable();
		try
		{
			updateTransients();
		} catch ( Exception e )
		{
		}

		// do a shallow copy
		GraphicalEntity copy = null;
		try{
			copy = (GraphicalEntity)clone();
		}
		catch ( CloneNotSupportedException xcp )
		{
			xcp.printStackTrace();
			throw new CloneXcp( "CloneNotSupported" );
		}

		// pass the object on up the class hierarchy
		processedObjects.put( this, copy );

		// clone the base wrapper
		copy._baseStorableWrapper = (BaseStorableObject)
			_baseStorableWrapper.CloneConvertRefsToIDsAndAddToHT( processedObjects );

		// The copy's stylesheet, entity and container are reset here so that only the values set
		// below end up in its hashtable.
		copy._styleSheet = null;

		// things are already in the copy hashtable because we start with
		// _baseStorable clone above.  Need to add in the transient
		// things, a StyleSheet, and the GC....
        copy._entity = null;
        copy._container = null;
        copy.remove( ENTITY_KEY );
        copy.remove( CONTAINER_KEY );
        copy.remove( STYLE_SHEET_KEY );

		// grab a clone of the stylesheet that we already use, if any
		StyleSheet ss = getStyleSheet();
		if ( ss != null )
		{
			try
			{
				copy._styleSheet = (StyleSheet) ss.clone();

				// the stylesheet needs to have its hashtable updated too
				copy._styleSheet.updateHashtable();

                // need to add the style key with only the clone values, no ref
                copy.put( STYLE_SHEET_KEY, copy._styleSheet );

			} catch ( CloneNotSupportedException xcp )
			{
				throw new CloneXcp( xcp.getMessage() );
			}
		}

		// need to clone the Entity now
		if ( _entity != null )
		{
            copy._entity = (Entity) _entity.CloneConvertRefsToIDsAndAddToHT( processedObjects );

            copy.put( ENTITY_KEY, copy._entity );
		}

		// clear all the transient variables before we return the results
		copy._baseStorableWrapper.removeAllTrans();

		// keep a connection to our GraphicalContainer
		if ( _container != null )
		{
			// we need to find our copy if there is one
			copy._container = (GraphicalContainer)processedObjects.get( _container );
			// If the container has not been copied in this pass, the id still refers to the
			// original, and the reference to the original is kept as well.
			if ( copy._container == null )
			{
				// if none then store the container's id but keep a hard reference to
				// the original container
				copy.put( CONTAINER_KEY, _container.getId().toString() );
				copy._container = _container;
			}else
			{
				// there is a copy, so this is a reference to it.
				copy.put( CONTAINER_KEY, copy._container.getId().toString() );
			}
		}else
		{
			System.out.println( "GraphicalEntity:CloneConvertRefsToIDS: ERROR - null container " +
					getId() );
		}

        // mark the copy as holding ids instead of references
		copy._bUpdateable = false;

        // reset the mod status of us
        if ( preservedValue )
            setModified();
        else
            clearModified();

		// finally pass the cloned object on up
		return copy;
	}
	/**
	 * Resolves the ids stored by <TT>CloneConvertRefsToIDsAndAddToHT()</TT>
	 * back to references, using <TT>htIdToRef</TT> to look them up.
	 * @param htIdToRef references keyed by id string.
	 * @param processedObjects objects already resolved; may be null.
	 */
    public void ConvertIDsToRefs( Hashtable htIdToRef,Vector processedObjects )
		throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp
    {
		// if this is the first call then create a Vector to handle the
		// resolution tracking and loop generation
		if ( processedObjects == null )
			processedObjects = new Vector( 11 );

		// if we've encountered this object before, then we've already resolved
        // its Id to a reference.
		if ( processedObjects.contains( this ) )
			return;

		// store this so we do not try to resolve again
		processedObjects.addElement( this );

		// do the base object before us so that our hashtable will be here
		_baseStorableWrapper.ConvertIDsToRefs( htIdToRef,processedObjects );

		// CONTAINER_KEY holds a String id only after CloneConvertRefsToIDsAndAddToHT. Otherwise it
		// holds a reference and is left as is. An id with no GraphicalContainer in htIdToRef
		// leaves both the key and _container unchanged.
		Object obj = get( CONTAINER_KEY );
		if ( obj != null && obj instanceof String )
		{
			// get the reference
			obj = htIdToRef.get( obj );
			// a map's id names its ConceptMap as well, which CMapComponent puts last: its
			// GraphicalConceptMap is the container
			if ( obj instanceof ConceptMap )
				obj = ( (ConceptMap) obj ).getSelectedGraphicalRepRef();
			if ( obj != null && obj instanceof GraphicalContainer )
			{
				_container = ( GraphicalContainer ) obj;
				put( CONTAINER_KEY, obj );
			}
		}

		// stylesheet may not be there
		_styleSheet = ( StyleSheet ) get( STYLE_SHEET_KEY );

		// shadows may not be there either
		_shadows = ( ExtHashtable ) get( SHADOWS_KEY );

		// entity may be there so update it if it is
		_entity = ( Entity ) get( ENTITY_KEY );
		if ( _entity != null )
		{
			_entity.ConvertIDsToRefs( htIdToRef,processedObjects );
		}

        // make sure we've updated ourselves too
        _bUpdateable = true;
    }
    /**
     * Retrieves a set of keys that can be applied to each EntityElement
     * this type of entity contains in order to further specify rendering
     * behavior.
     */
    public String[] getStyleSheetKeys()
    {
        return noKeys;
    }
	//--------------------------------------------------------------------------
	private final static String[] noKeys = new String[] {};

	private BaseStorableObject _baseStorableWrapper;
	// false while the hashtable holds ids instead of references
	private transient boolean _bUpdateable = true;
	// the underlying entity this graphical entity represents
	private transient Entity _entity;
	// the graphical container holding this graphical entity
	private transient GraphicalContainer _container;
	// a link to the style sheet associated with this graphical entity, if any
	private transient StyleSheet _styleSheet;

	// key/object hashtable for getting at shadow graphical entities.
	private transient ExtHashtable _shadows;

	/**
     * Default size for a ExtHashtable that will contain GraphicalEntities that
     * are shadowing rendered representations of me.
     * This is ok since it can expand as needed.
	 */
	private static final int DEFAULT_SHADOW_HASHTABLE_SIZE = 3;
	private static final String TRANSPARENCY_LEVEL_KEY = "transparency level";
	private static final String ENTITY_KEY = "_entity";
	private static final String CONTAINER_KEY = "_container";
    private static final String STYLE_SHEET_KEY = "_styleSheet";
    private static final String SHADOWS_KEY = "_shadows";
	/**
	 * This must match the number of entries this class adds, so the hashtable is sized right.
	 */
	private static final int TRANSIENT_VARIABLE_COUNT = 4;

	// the version of this object as serialized
	private static final long serialVersionUID = 1653193420058283324L;
}
