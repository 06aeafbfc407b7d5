/*
 * Models an annotation that holds its text, author, email and a list of ObjectIds of the entities
 * it is attached to. The values live in transient fields: updateHashtable writes the strings into
 * the entity's keyed store, and ConvertIDsToRefs or updateTransients read them back, substituting
 * empty strings for missing ones. The association list is put under its own key when first
 * created. Graphical representatives must be AnnotateGraphicalEntity instances that reference this
 * entity or none. Cut/copy/paste copies remap associations to the copies of the associated
 * entities made in the same operation.
 */
package nlk.annotate;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.Entity;
import nlk.base.ExtVector;
import nlk.base.GraphicalContainer;
import nlk.base.GraphicalEntity;
import nlk.base.ObjectId;
import nlk.exception.CloneXcp;
import nlk.exception.DuplicateElementXcp;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.ItemNotFoundXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.util.EmptyEnumeration;

public class AnnotateEntity extends Entity
{
  /**
   * Field initialisers have already run after super, so the text stored here is the empty string.
   * Author and email reach the store only via updateHashtable.
   */
  public AnnotateEntity()
  {
    super( TRANSIENT_VARIABLE_COUNT);
    put( ANNOTATION_TEXT, _sAnnotationText);
    setModified();
  }


  /**
   * Puts nothing. The fields keep their initial values until ConvertIDsToRefs or updateTransients
   * loads them from the store.
   */
  public AnnotateEntity( ObjectId id)
  {
    super( id, TRANSIENT_VARIABLE_COUNT);
  }

  
  public String getAnnotationText()
  {
    return _sAnnotationText;
  }
  

  /**
   * Rejecting null keeps the invariant, shared with both loaders, that the three text fields are
   * never null. The new value reaches the store only on the next updateHashtable. The same holds
   * for the other two setters.
   */
  public void setAnnotationText( String sAnnotationText)
  {
    if ( null == sAnnotationText) {
      throw new NullPointerException( "sAnnotationText");
    }

    _sAnnotationText = sAnnotationText;
    setModified();
  }

  
  public String getAuthorText()
  {
    return _sByText;
  }
  

  public void setAuthorText( String sAuthorText)
  {
    if ( null == sAuthorText) {
      throw new NullPointerException( "sAuthorText");
    }

    _sByText = sAuthorText;
    setModified();
  }

  
  public String getEmailText()
  {
    return _sEmailText;
  }
  

  public void setEmailText( String sEmailText)
  {
    if ( null == sEmailText) {
      throw new NullPointerException( "sEmailText");
    }

    _sEmailText = sEmailText;
    setModified();
  }
  

  /**
   * This method associates an entity to the annotate entity.
   */
  public void addAssociatedEntity( ObjectId entity) throws DuplicateElementXcp
  {
    if ( null == entity) {
      throw new NullPointerException( "entity");
    }

    // The list is created with room for 6 and registered under its key on the first add. Later
    // adds use contains to reject an id already present.
    if ( null == _associatedEntitys) {
      _associatedEntitys = new ExtVector( DEFAULT_ASSOCIATED_ENTITYS_VECTOR_SIZE);
      put( ASSOCIATED_ENTITYS_KEY, _associatedEntitys);
    } else if ( _associatedEntitys.contains( entity)) {
      throw new DuplicateElementXcp( entity.toString());
    }

    _associatedEntitys.addElement( entity);
    setModified();
  }


  /**
   * This method returns an enumeration of all the entities associated with this entity
   */
  public Enumeration getAssociatedEntitys()
  {
    // With no list yet, returns a shared empty enumeration instead of null, so callers can always
    // iterate.
    if ( null == _associatedEntitys) {
      return EmptyEnumeration.ENUMERATION;
    }
    return _associatedEntitys.elements();
  }


  /**
   * This method removes the association of entity
   */
  public void removeAssociatedEntity( ObjectId entity) throws ItemNotFoundXcp
  {
    if ( null == entity) {
      throw new NullPointerException( "entity");
    }

    // Fails alike when no list exists or the id is absent. setModified runs only on success.
    // Removing the last id leaves an empty list rather than null.
    if (( null == _associatedEntitys) ||
        ( ! _associatedEntitys.removeElementWithId( entity)))
    {
      throw new ItemNotFoundXcp( entity.toString());
    }
    setModified();
  }

  
  /////////////////////////////////////////////
  // Connected/Unconnected Graphical Entities
  /////////////////////////////////////////////
  
  public void addGraphicalRepRef( GraphicalContainer gc, GraphicalEntity ge) 
    throws DuplicateElementXcp
  {
    // verify the representative is the correct type
    if ( ge instanceof AnnotateGraphicalEntity) {
      // A representative with no entity reference yet, or one whose entity has this entity's id,
      // is accepted. A null ge skips both checks and goes straight to the base class.
      AnnotateEntity ae = (AnnotateEntity)((AnnotateGraphicalEntity)ge).getEntityRef();
      if (( ae != null ) && ( ! getId().equals( ae.getId()))) {
        throw new IllegalArgumentException( "ge represents a AnnotateEntity other than this one");
      }
    } else if ( ge != null){
      // Any other non-null graphical entity type is rejected.
      throw new IllegalArgumentException( "ge not a AnnotateGraphicalEntity");
    }
    // now pass to parent
    super.protectedAddGraphicalRepRef( gc, ge);
  }

  
  /////////////////////////////////////////////
  // GUI Cut, Copy and Paste Methods
  /////////////////////////////////////////////

  public Object copyForGUICutCopyPaste( Hashtable processedObjects) throws CloneXcp
  {
    // create processedObjects hashtable if necessary
    if ( processedObjects == null)
      processedObjects = new Hashtable(5);

    // if this object has already been copied, return the existing copy
    if ( processedObjects.containsKey( this))
      return processedObjects.get( this);

    // make a non associated entitys copy of yourself
    AnnotateEntity copy = (AnnotateEntity) super.copyForGUICutCopyPaste( processedObjects);
    // The copy starts with no associations. addAssociatedEntity below rebuilds the list and its
    // key only if at least one associated entity has a copy.
    copy._associatedEntitys = null;
    copy.remove( ASSOCIATED_ENTITYS_KEY);
    
    // associate the copy with the copies of the associated entities
    if ( _associatedEntitys != null) {
      // For each associated id, scans every key of processedObjects for an Entity with that id and
      // takes its copy's id. Associations to entities not copied in the same operation are
      // dropped. A failure on one id, such as a non-ObjectId element, only skips that id.
      Enumeration en = _associatedEntitys.elements();
      Vector vGEs = new Vector( 5);
      
      while ( en.hasMoreElements()) {
        try {
          ObjectId id = (ObjectId) en.nextElement();
          Enumeration enK = processedObjects.keys();
					while ( enK.hasMoreElements()) {
						Object obj = enK.nextElement();
						if (( obj instanceof Entity) && 
								(((Entity) obj).getId().equals( id)))
	            {
								Entity eCopy = (Entity) processedObjects.get( obj);
								// pointer to copy may be null!
	            	if ( eCopy != null)
										vGEs.addElement( eCopy.getId());
            }
          }	    
        }
        catch ( Exception xcp) {
          // don't care
        }
      }
      // If two entries map to the same copy id, the second add throws DuplicateElementXcp, which
      // is swallowed, so each id is added once.
      if ( ! vGEs.isEmpty()) {
        en = vGEs.elements();
        while ( en.hasMoreElements()) {
          try {
            copy.addAssociatedEntity( (ObjectId) en.nextElement());
          }
          catch ( Exception xcp) {
            // don't care
          }
        }
      }
    }
    
    return copy;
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
    // An object already listed is skipped, and its fields stay as they are.
    if ( processedObjects.contains(this)) 
      return;
    
    // call base class method
    super.ConvertIDsToRefs( htIdToRef, processedObjects);

    // define and instantiate variables
    _associatedEntitys = (ExtVector)get( ASSOCIATED_ENTITYS_KEY);

    // instantiate variables
    _sAnnotationText = (String) get( ANNOTATION_TEXT);
    // Here a missing text is silently defaulted and marked modified, unlike updateTransients,
    // which also throws.
    if (null == _sAnnotationText) {
      _sAnnotationText = "";
      setModified();
    }

    _sByText = (String) get( ANNOTATION_AUTHOR);
    if (null == _sByText) {
      _sByText = "";
      setModified();
    }

    _sEmailText = (String) get( ANNOTATION_EMAIL);
    if (null == _sEmailText) {
      _sEmailText = "";
      setModified();
    }

  }

  
  /**
   * Loads the same fields as ConvertIDsToRefs. A stored value of the wrong type raises
   * IncompatibleVersionXcp. A missing text raises VersionMismatchXcp, but only after every field
   * is set, so the entity stays usable. Missing author or email are defaulted without marking the
   * entity modified.
   */
  public void updateTransients() throws IncompatibleVersionXcp, VersionMismatchXcp, EssentialFieldMissingXcp
  {
    super.updateTransients();
    boolean versionMismatch = false;

    try {
      _associatedEntitys = (ExtVector) get( ASSOCIATED_ENTITYS_KEY);

      _sAnnotationText = (String) get( ANNOTATION_TEXT);
      if( null == _sAnnotationText) {
        versionMismatch = true;
        _sAnnotationText = "";
        setModified();
      }
      
      _sByText = (String) get( ANNOTATION_AUTHOR);
      if ( _sByText == null)
				_sByText = "";
      
      _sEmailText = (String) get( ANNOTATION_EMAIL);
      if ( _sEmailText == null)
				_sEmailText = "";
    }
    catch ( ClassCastException e) {
      throw new IncompatibleVersionXcp();
    }

    if( versionMismatch) {
      throw new VersionMismatchXcp();
    }
  }


  /**
   * The association list is not written here, because addAssociatedEntity put it under its key
   * when it was created.
   */
  public void updateHashtable()
  {
    super.updateHashtable();
    
    put( ANNOTATION_TEXT, _sAnnotationText);
    put( ANNOTATION_AUTHOR, _sByText);
    put( ANNOTATION_EMAIL, _sEmailText);
  }
  
  ///////////////////////////
  // Member Variables
  ///////////////////////////


  protected transient String            _sAnnotationText     = "";
  protected transient String            _sByText             = "";
  protected transient String            _sEmailText          = "";
  protected transient ExtVector         _associatedEntitys   = null;


  ///////////////////////////
  // Member Constants
  ///////////////////////////


  private static final String ANNOTATION_TEXT       = "annotation.text";
  private static final String ANNOTATION_AUTHOR     = "annotation.author";
  private static final String ANNOTATION_EMAIL      = "annotation.email";
  protected static final String ASSOCIATED_ENTITYS_KEY	= "_associatedEntitys";

  /**
   * Passed to the base constructor.
   */
  private static final int TRANSIENT_VARIABLE_COUNT           = 1;
  /**
   * Initial capacity of the association list.
   */
  private static final int DEFAULT_ASSOCIATED_ENTITYS_VECTOR_SIZE = 6;


  ///////////////////////////
  // Serialization Support
  ///////////////////////////

  private static final long serialVersionUID = 1471830690785469922L;

} // end class AnnotateEntity
