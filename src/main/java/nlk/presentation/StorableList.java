package nlk.presentation;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import nlk.base.BaseStorableObject;
import nlk.base.ObjectId;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * This class supports ObjectId requirements for a list of storables.
 * 
 */
public class StorableList extends BaseStorableObject {
	           
	         /**
	          * Declared ahead of the size constant; as a constant expression the size is already 3
	          * here.
	          */
	         protected Vector _list = new Vector(DEFAULT_LIST_VECTOR_SIZE);
	         private final static int DEFAULT_LIST_VECTOR_SIZE = 3;
	  
	         /**
	          * Counts the entry this class adds to the hashtable on top of subclass entries.
	          */
	         private final static int TRANSIENT_VARIABLE_COUNT = 1;
                 private static final long serialVersionUID = -7739483760492867584L;
        /**
         * The default constructor
         */
        public StorableList() {
	    super(TRANSIENT_VARIABLE_COUNT);
        } 
        
	/**
	 * The constructor with subclass hashtable size
         * @param subclassHashtableSize - The subclass size of the list as an integer
	 */
	public StorableList(int subclassHashtableSize) {
	    // Subclasses pass their own count; this class's entry is added so the total covers both
	    // levels.
	    super(subclassHashtableSize + TRANSIENT_VARIABLE_COUNT);
        } 

        /** The PersistantId constructor
         * @param id The ObjectId for this list.
	 * @param subclassHashtableSize - The subclass size of the list as an integer
         */
        public StorableList(ObjectId id, int subclassHashtableSize) {
	    super(id, subclassHashtableSize + TRANSIENT_VARIABLE_COUNT);
        } 

        
	// Common vector methods

	public int size()
	  { return _list.size(); }

	public boolean isEmpty()
	  { return _list.isEmpty(); }

	public void add(Serializable obj)
	  { _list.add(obj); }

	public void insertAt(Serializable obj, int index)
	  { _list.insertElementAt(obj, index); }

	public void remove(Serializable obj)
	  { _list.removeElement(obj); }

	public void removeAt(int index)
	  { _list.removeElementAt(index); }

	public void removeAll()
	  { _list.removeAllElements(); }

	public Object elementAt(int index)
	  { return _list.elementAt(index); }

	public Enumeration elements()
	  { return _list.elements(); }

	public boolean contains(Serializable obj)
	  { return _list.contains(obj); }

    public int indexOf(Serializable obj)
    {
        // Matches by identity, unlike contains and remove, which use equals.
        for (int i = 0; i < _list.size(); i = i+1)
        {
            Serializable temp = (Serializable) _list.elementAt(i);
            if (temp == obj)
            {
                return i;
            }
        }
        // -1 when no element is the same object.
        return -1;
    }

        /** Update content of transient variables, if possible.
         * 
         */
        public void updateTransients()
                throws IncompatibleVersionXcp, EssentialFieldMissingXcp,
                        VersionMismatchXcp {

                // The list is recreated only when missing after load, so a restored list keeps its
                // contents.
                super.updateTransients();

		// Create the vector.
		if (_list == null)
		  { _list = new Vector(DEFAULT_LIST_VECTOR_SIZE); }

        } // end of updateTransients()

}
