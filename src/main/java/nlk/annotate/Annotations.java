package nlk.annotate;

import java.util.Enumeration;
import java.util.Hashtable;

import nlk.base.Entity;
import nlk.base.ExtHashtable;
import nlk.base.GraphicalEntity;
import nlk.base.ObjectId;
import nlk.base.Resource;
import nlk.exception.DuplicateElementXcp;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.ItemNotFoundXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.util.EmptyEnumeration;

/**
 * The Annotations class encapsulates the annotations information of an associated resource.
 */
public class Annotations extends Resource 
{
    /**
     * Constructs an Annotations.
     */
    public Annotations() 
    {
        // Tells Resource how many transient fields this class keeps; must match
        // TRANSIENT_VARIABLE_COUNT's count of _annotations.
        super(TRANSIENT_VARIABLE_COUNT);
    }

    /**
     * Creates a Annotations with the given ObjectId.
     * @param id ObjectId of the Annotations.
     */
    public Annotations(ObjectId id)
    {
        super(id, TRANSIENT_VARIABLE_COUNT);
    }

    /**
     * Adds a reference to an Annotation.
     * @param annotation the annotation to add
     * @exception NullPointerException is thrown if annotation is null. 
     * @exception DuplicateElementXcp is thrown if there exists and reference
     *                                to the annotation.
     */
    public void addAnnotationRef(AnnotateGraphicalEntity annotation)
        throws DuplicateElementXcp
    {
        // The table is created lazily on the first add, so an empty container stores no entry
        // under ANNOTATIONS_KEY.
        if (null == annotation)
            throw new NullPointerException("annotation");
        
        if (null == _annotations)
        {
            _annotations = new ExtHashtable(DEFAULT_ANNOTATIONS_HASHTABLE_SIZE);        
            // The same table object is placed in the resource's own map, so later puts into
            // _annotations are reflected in what the resource holds.
            put(ANNOTATIONS_KEY, _annotations);
        }
        else if (_annotations.containsKey(annotation.getId()))
            throw new DuplicateElementXcp(annotation.toString());
        
        // Keyed by ObjectId; adding a second annotation with the same id throws
        // DuplicateElementXcp instead of replacing it.
        _annotations.put(annotation.getId(), annotation);
    }

    /**
     * Removes references to an annotation.
     * @param annotationId id of the annotation to remove
     * @exception NullPointerException is thrown if annotationId is null. 
     * @exception ItemNotFoundXcp is thrown if the reference is not found.
     */
    public void removeAnnotation(ObjectId annotationId) 
        throws ItemNotFoundXcp
    {
        if (null == annotationId)
            throw new NullPointerException("annotationId");

        // Removing from a container that never had an annotation reports ItemNotFoundXcp, the same
        // as an unknown id.
        if (null == _annotations ||
            null == _annotations.remove(annotationId))
            throw new ItemNotFoundXcp(annotationId.toString());
    }

    /**
     * Gets a reference to an annotation.
     * @param annotationId id of the annotation
     * @return AnnotateGraphicalEntity reference to the annotation
     * @exception NullPointerException is thrown if annotationId is null. 
     * @exception ItemNotFoundXcp is thrown if the reference is not found.
     */
    public AnnotateGraphicalEntity getAnnotationRef(ObjectId annotationId) 
        throws ItemNotFoundXcp
    {
        if (null == annotationId)
            throw new NullPointerException("annotationId");
        
        AnnotateGraphicalEntity annotation;
        if (null == _annotations ||
            null == (annotation = (AnnotateGraphicalEntity)_annotations.get(annotationId)))                                             
            throw new ItemNotFoundXcp(annotationId.toString());

        return annotation;
    }

    /**
     * Gets an enumeration of all references to the annotations.
     * @return Enumeration of the references
     */
    public Enumeration getAnnotationRefs() 
    {
        // Never returns null; callers get an empty enumeration when no annotation was ever added.
        return (null == _annotations) ?
                EmptyEnumeration.ENUMERATION :
                _annotations.elements();
    }
    
    /**
     * Gets the number of annotation references in the annotation container.
     * @return The number of annotation references 
     */
    public int getNumAnnotations()
    {
        return (_annotations == null) ? 0 : _annotations.size();
    }


    /**
     * Restores the transient _annotations field from the stored map, for example after
     * deserialization.
     */
    public void updateTransients()
        throws  IncompatibleVersionXcp,
                EssentialFieldMissingXcp,
                VersionMismatchXcp
    {
        try
        {
            super.updateTransients();
        
            // A missing entry leaves _annotations null, which the other methods treat as empty; an
            // entry of the wrong type is reported as an incompatible version.
            _annotations = (ExtHashtable)get(ANNOTATIONS_KEY);            
        }
        catch (ClassCastException e)
        {
            throw new IncompatibleVersionXcp();
        }
    }
    
    /**
     * Gets a map of the GraphicalEntities and their associated Entity.
     * 
     * @return null if there are no mappings. Otherwise, a Hashtable of
     * GraphicalEntity id strings to Entity id strings
     */
    public Hashtable getGraphicalEntityMapping()
    {
        // Returns null rather than an empty table when there are no annotations, so callers must
        // check for null.
        Enumeration en = getAnnotationRefs();
        
        if(!en.hasMoreElements())
        {
            return null;
        }

        // {key:value} = {geId:eId}
        Hashtable ht = new Hashtable(5);
        GraphicalEntity ge = null;
        Entity e = null;
        String geId = null;
        String eId = null;
        
        while(en.hasMoreElements())
        {
            ge = (GraphicalEntity) en.nextElement();
            // Each annotation must have an entity reference; a null one makes the next line throw
            // NullPointerException.
            e = ge.getEntityRef();
            geId = ge.getId().toString();
            eId = e.getId().toString();
            
            ht.put(geId, eId);
        }
        
        return ht;
    }

    /**
     * The Hashtable of Annotations.
     */
    protected transient ExtHashtable _annotations;
    protected static final String ANNOTATIONS_KEY = "_annotations";
	
	/**
	 * The size of the Hashtable of Annotations. This value *should* be a prime.
	 */
	private static final int DEFAULT_ANNOTATIONS_HASHTABLE_SIZE = 23;
	
	/**
	 * The Annotations class has 1 transient variables.
	 */
	private static final int TRANSIENT_VARIABLE_COUNT = 1;
    
    private static final long serialVersionUID = -2248505741522604845l;
}
