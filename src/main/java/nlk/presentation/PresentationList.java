package nlk.presentation;

import nlk.base.ObjectId;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/** This class is a list of presentations in an order determined by the users.
*/
public class PresentationList extends StorableList {
        
	  // KEY_ONLY_TRANSIENT -- transient (not for persistence)
	  // Zero indexed, zero if no selection!
	  protected transient int _selected = 0;
	  // Persist the _selected i.e., the selected index
	  protected final static String SELECTED_KEY = "_selected";

	  /**
	   * Counts _selected, the one transient kept in the hashtable beside the parent's entries.
	   */
	  private final static int TRANSIENT_VARIABLE_COUNT = 1;

        private static final long serialVersionUID = -7842376592492867584L;

        public PresentationList() {
	    super(TRANSIENT_VARIABLE_COUNT);
        } // end of default constructor

        public PresentationList(ObjectId id) {
	    super(id, TRANSIENT_VARIABLE_COUNT);
        } // end of PersistantId constructor

        /** Sets the selected index.
        * @param i Integer index of selected.
        *     
        */                
        public void setSelected(int i) {

	    // Clamps rather than rejects: with 3 items, setSelected(7) stores 2 and setSelected(-4)
	    // stores 0.
	    if (i >= _list.size())
	      { i = _list.size()-1; }

	    // Checked after the upper clamp so an empty list (size 0 gives -1 above) still ends at 0.
	    if (i < 0)
	      { i = 0; }

	    // The list itself is untouched; a clamped index is still marked modified so
	    // updateHashtable can persist it.
	    _selected = i;
	    setModified();
        }

        /** The zero indexed position of the selected presentation, zero if
         * no selection!
	 * @return int Zero-indexed selected position.
         *
         */
	public int getSelectedIndex()
	  { return _selected; }

        /** The selected presentation, or null if the list is 
         * empty.  If there are presentations but there is no
         * selected presentation, returns the first presentation.
	 * @return Presentation Selected presentation.
         * 
         */
	public Presentation getSelected() {

	  // Exit if there are no presentations.
	  if (_list.isEmpty())
	    { return null; }

	  // Make sure the selected index is valid.
	  if (_selected >= _list.size())
	    { _selected = _list.size()-1; }

	  // Make sure the selected index is valid.
	  if (_selected < 0)
	    { _selected = 0; }

	  // Return the selected presentation.
	  return (Presentation) this.elementAt(_selected);
	}

        /** Update content of transient variables, if possible.
         * 
         */
        public void updateTransients()
                throws IncompatibleVersionXcp, EssentialFieldMissingXcp,
                        VersionMismatchXcp {

                // The parent restores the list before the selection is read back.
                super.updateTransients();

		// selected
		Integer iSelected = (Integer)get(SELECTED_KEY);
                // A missing key means default selection 0, written back so later reads find the
                // key present.
                if (iSelected != null) { _selected = iSelected.intValue(); }
                else { _selected = 0; put(SELECTED_KEY, new Integer(_selected)); }

        } // end of updateTransients()

        /** Update hashtable variable.
         * 
         */
        public void updateHashtable() {
                // The index is stored unclamped, as last set or corrected by getSelected.
                super.updateHashtable();
		put(SELECTED_KEY, new Integer(_selected));
        }

}
