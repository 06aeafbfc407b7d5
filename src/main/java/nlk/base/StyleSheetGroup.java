package nlk.base;

import edu.cyverix.exception.GenericXcp;

import java.util.Enumeration;
import java.util.Vector;

import nlk.exception.DuplicateElementXcp;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.ItemNotFoundXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.util.EmptyEnumeration;

/**
 *
 * StyleSheetGroup maintains all the style sheets together as a unique entity and acts like
 * any other Resource.
 *
 * @see StyleSheet
 *
 */


public class StyleSheetGroup extends Resource
{



     /*
     *
     * Name of the style sheet group.
     *
     */

    protected transient String _GroupName;


    /*
     *
     * Style sheets associated to this group.
     *
     */

    protected transient ExtVector _StyleSheets;


    /**
     * These strings name entries in stored data; renaming them leaves saved groups unreadable. The
     * list key differs from the field name and must stay as it is.
     */
    protected static final String GROUP_NAME_KEY = "_GroupName";

    protected static final String STYLE_SHEETS_KEY = "_StyleSheetsVector";

    /**
     * Initial capacity of the sheet list when it is first created; the list grows as needed.
     */
    private static final int DEFAULT_STYLE_SHEETS_VECTOR_SIZE = 6;

   /**
    * Covers the two mirrored fields, the group name and the sheet list.
    */
   private static final int TRANSIENT_VARIABLE_COUNT = 2;

   /**
    * Kept fixed so serialized groups stay loadable.
    */
   private static final long serialVersionUID = -2140535722592604844L;

    /**
     *
     * StyleSheetGroup constructor.
     *
     */


    public StyleSheetGroup()
    {
        super(TRANSIENT_VARIABLE_COUNT);
    }


    public StyleSheetGroup(int subclassHashtableSize)
    {
        super(TRANSIENT_VARIABLE_COUNT + subclassHashtableSize);
    }


    public StyleSheetGroup(ObjectId id)
    {
        super(id, TRANSIENT_VARIABLE_COUNT);
    }


    public StyleSheetGroup(ObjectId id, int subclassHashtableSize)
    {
        super(id, TRANSIENT_VARIABLE_COUNT + subclassHashtableSize);
    }


    @Override
    public Vector getDefaultKeys()
    {
        Vector v = super.getDefaultKeys();
        v.add(GROUP_NAME_KEY);
        v.add(STYLE_SHEETS_KEY);
        return v;
    }


    /**
     *
     * Names do not have to be unique across groups, but providing a unique
     * name makes it easy to cross reference it.
     *
     */


    public void setName (String name)
    {
        // prevents null from being stored
        if (name != null) {
            _GroupName = name;
            setModified();
        }
    }


    /**
     *
     * Return StyleSheetGroup's name.
     *
     */


    public String getName()
    {
        return _GroupName;
    }


    /**
     *
     * Clear StyleSheetGroup's name.
     *
     */


    public void clearName()
    {
        if (_GroupName != null) {
            _GroupName = null;
            setModified();
        }
    }


    /**
     *
     * Add a style sheet to this group
     *
     * @param type type of StyleSheet
     * @param ss the style sheet
     *
     */


    public void addStyleSheet (String type, StyleSheet ss)
    throws DuplicateElementXcp
    {
        // sanity
        if (null == type) {
            throw new NullPointerException("type");
        }
        if (null == ss) {
            throw new NullPointerException("ss");
        }
        // _StyleSheets may be null if this is the 1st sheet added
        if (null == _StyleSheets) {
            // The list is created on the first add and put under STYLE_SHEETS_KEY only here. No
            // duplicate test is needed because the new list is empty.
            _StyleSheets = new ExtVector(DEFAULT_STYLE_SHEETS_VECTOR_SIZE);
            put(STYLE_SHEETS_KEY, _StyleSheets);
        } else {
            // check for dup
            if (_StyleSheets.contains(ss)) {
                // The duplicate test uses contains, hence equals. It throws before setType, so a
                // rejected sheet keeps its old type. An accepted sheet has any earlier type
                // overwritten.
                throw new DuplicateElementXcp("StyleSheet : " + ss.hashCode());
            }
        }
        // set type on the style sheet
        ss.setType(type);
        // store style sheet
        _StyleSheets.addElement(ss);
        setModified();
    }


    /**
     *
     * Remove the style sheet from this group.
     *
     */


    public void removeStyleSheet (StyleSheet ss)
    throws ItemNotFoundXcp
    {
        // sanity
        if (null == ss) {
            throw new NullPointerException("ss");
        }
        // remove style sheet
        if ((null == _StyleSheets) || !_StyleSheets.removeElement(ss)) {
            // removeElement drops only the first equal element. A missing list and an absent sheet
            // both raise ItemNotFoundXcp. The removed sheet keeps its type.
            throw new ItemNotFoundXcp("StyleSheet : " + ss.hashCode());
        }
        setModified();
    }


    /**
     *
     * Return style sheet of type
     *
     */


    public StyleSheet getStyleSheetByType (String type)
    {
        // sanity
        if (null == type) {
            // A null type is rejected even when the group holds no sheets.
            throw new NullPointerException("type");
        }
        // _StyleSheets may be null if no sheets added yet
        if (null == _StyleSheets) {
            return null;
        }
        // loop through sheets
        Enumeration en = _StyleSheets.elements();
        while (en.hasMoreElements()) {
            StyleSheet ss = (StyleSheet)en.nextElement();
            // The match ignores case, and the first matching sheet in insertion order wins. Sheets
            // whose type was cleared after adding are skipped.
            if ((ss.getType() != null) && ss.getType().equalsIgnoreCase(type)) {
                return ss;
            }
        }
        return null;
    }


    /**
     *
     * Return style sheet with name
     *
     */


    public StyleSheet getStyleSheetByName (String name)
    {
        // sanity
        if (null == name) {
            throw new NullPointerException("name");
        }
        // _StyleSheets may be null if no sheets added yet
        if (null == _StyleSheets) {
            return null;
        }
        // loop through sheets looking for name
        Enumeration en = _StyleSheets.elements();
        while (en.hasMoreElements()) {
            StyleSheet ss = (StyleSheet)en.nextElement();
            // Names need not be unique, so the first case-insensitive match in insertion order
            // wins. Unnamed sheets are skipped.
            if ((ss.getName() != null) && ss.getName().equalsIgnoreCase(name)) {
                return ss;
            }
        }
        return null;
    }


    /**
     *
     * Return an Enumeration of all the managed StyleSheets
     * @return an Enumeration of StyleSheet
     *
     */


    public Enumeration getAllStyleSheets()
    {
        // check for none
        if (null == _StyleSheets) {
            // Returns a shared empty enumeration so callers never need a null check.
            return EmptyEnumeration.ENUMERATION;
        } else {
            return _StyleSheets.elements();
        }
    }


    /**
     *
     * Update the transient variables.
     *
     **/


    @Override
    public void updateTransients()
    throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp
    {
        super.updateTransients();
        try {
            _GroupName = (String) get(GROUP_NAME_KEY);
            _StyleSheets = (ExtVector) get(STYLE_SHEETS_KEY);
        } catch (ClassCastException e) {
            // A stored value of the wrong type is reported as IncompatibleVersionXcp rather than a
            // raw ClassCastException.
            throw new IncompatibleVersionXcp("class cast exception:\n" + GenericXcp.getGenericStackTrace(e));
        }
    }


    /**
     *
     * Update the hashtable.
     *
     **/


    @Override
    public void updateHashtable()
    {
        super.updateHashtable();
        // name
        if (_GroupName != null) {
            // Only the name is written here. The sheet list is put into the hashtable once, when
            // addStyleSheet creates it.
            put(GROUP_NAME_KEY, _GroupName);
        } else {
            this.remove(GROUP_NAME_KEY);
        }
    }


}
