package nlk.presentation;

import nlk.base.ObjectId;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/** A Slide is a named list of storables.
 */
public class Slide extends StorableList {	

		// KEY_ONLY_TRANSIENT -- transient (not for persistence)
		// Zero indexed selected position
		protected transient int _selected;

		// KEY_ONLY_TRANSIENT -- transient (not for persistence)
    		// A name for the slide.
    		protected transient String _name;
	
		// Persist the _selected i.e., the selected index
		protected final static String SELECTED_KEY = "_selected";
	
		// Persist a name for this slide.
		// The name is required; see updateTransients.
    		protected final static String NAME_KEY = "_name";

		// Number of transient variables kept in the hashtable.
		private final static int TRANSIENT_VARIABLE_COUNT = 2;

        private static final long serialVersionUID = -7885473429865826584L;

        public Slide() {
	    // Two transients, _selected and _name, are added to the parent's hashtable size.
	    super(TRANSIENT_VARIABLE_COUNT);
        } // end of default constructor

        public Slide(ObjectId id) {
	    super(id, TRANSIENT_VARIABLE_COUNT);
        } // end of PersistantId constructor

	    /** Accepts a name (potentially null) for this slide
	     * @param name The name of this slide.
	     */
        public void setName(String name) {		
          _name = name;
          // A null name is accepted here, but a later load fails in updateTransients unless a name
          // is set before saving.
          this.setModified();
        }

	    /** Returns the name of this slide or null if none has been set.
	     * @return String Name of slide. 
	     * @see setName
	     */
        public String getName() {
          return _name;
        }

        /** Update content of transient variables, if possible.
         * @exception IncompatibleVersionXcp 
	     * @exception EssentialFieldMissingXcp 
	     * @exception VersionMismatchXcp 
         */
        public void updateTransients()
                throws IncompatibleVersionXcp, EssentialFieldMissingXcp,
                        VersionMismatchXcp {

                // The parent restores the list before the slide's own fields are read back.
                super.updateTransients();

				// selected
				Integer iSelected = (Integer)this.get(SELECTED_KEY);
                // A missing selection defaults to 0 and is written back; a missing name has no
                // default.
                if (iSelected != null) { _selected = iSelected.intValue(); }
                else { _selected = 0; this.put(SELECTED_KEY, new Integer(_selected)); }

				// name
				_name = (String)this.get(NAME_KEY);
				// The name is required: a stored slide without it cannot load.
				if (_name == null) {
					throw new EssentialFieldMissingXcp(NAME_KEY);
				}

        } // end of updateTransients()

        /** Update hashtable variable.
         * 
         */
        public void updateHashtable() {
                super.updateHashtable();
		this.put(SELECTED_KEY, new Integer(_selected));
        // A null _name is put as is; how the hashtable treats null lies with the parent.
        this.put(NAME_KEY, _name);
        }

}
