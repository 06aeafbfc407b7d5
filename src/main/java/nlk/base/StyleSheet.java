package nlk.base;

import edu.cyverix.exception.GenericXcp;

import java.util.Enumeration;
import java.util.Vector;

import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 *
 * A StyleSheet, usually kept in a StyleSheetGroup, maintains attributes in the form of
 * key-value pairs. A style sheet may have a parent style sheet, which is searched for
 * keys it does not hold itself. The type and name give each StyleSheet a certain
 * degree of identity.
 *
 * @see StyleSheetGroup
 *
 */


public class StyleSheet extends Resource
{



    /**
     * Kept fixed so stored instances stay readable by deserialization. Changing it makes existing
     * serialized sheets fail to load.
     */
    private static final long serialVersionUID = -2140535711592604844L;

    /**
     *
     * Marker value for a style sheet name.
     *
     */


    public static final String SS_NO_NAME = "akljapsfioub;klvcxz9p8797q2oihnvzxc-9v78a-7s43";


    /**
     *
     * Name of the style sheet.
     *
     */

    protected transient String _styleSheetName;

    /**
     *
     * Type of the style sheet.
     *
     */


    protected transient String _styleSheetType;

    /**
     *
     * Parent style sheet, searched when a key is not found in this one.
     * A parent and its resource ref come in pairs.
     */


    protected transient StyleSheet _parentStyleSheet = null;

    /**
     *
     * Resource reference of the parent style sheet, if any.
     * A parent and its resource ref come in pairs.
     */


    protected transient ResourceReference _parentStyleSheetRef = null;


    /**
     *
     * the style sheet group this stylesheet belongs to
     *
     */


    protected transient StyleSheetGroup _styleSheetGroup = null;

    /**
     * These strings name entries in stored data. Renaming any of them leaves sheets saved earlier
     * without their name, type or parent.
     */
    protected static final String STYLESHEET_NAME_KEY = "_styleSheetName";

    protected static final String STYLESHEET_TYPE_KEY = "_styleSheetType";

    protected static final String PARENT_STYLESHEET_KEY = "_parentStyleSheet";

    protected static final String PARENT_STYLESHEET_RESOURCE_REF_KEY = "_parentStyleSheetResourceRef";


    /*
     *
     * The stylesheet bitfield flags
     *
     */

    /**
     *
     * Concept flag.
     */

    public static final int CONCEPT = 1;

    /**
     *
     * Link flag.
     */

    public static final int LINK = 2;

    /**
     *
     * Connection flag.
     */

    public static final int CONNECTION = 4;

    /**
     *
     * Background flag.
     */

    public static final int BACKGROUND = 8;


    /**
     * This is static, so every style sheet shares one value, and Java serialization does not write
     * it out with any instance. The flags are distinct powers of two so they combine with OR; for
     * example CONCEPT | LINK is 3.
     */
    public static int _flags;


   /**
    * Matches the four fields mirrored into the hashtable under the keys above. Keep it in step if
    * a mirrored field is added.
    */
   private static final int TRANSIENT_VARIABLE_COUNT = 4;


    /**
     *
     * StyleSheet constructor.
     *
     */


    public StyleSheet()
    {
        super(TRANSIENT_VARIABLE_COUNT);
    }


    public StyleSheet(int subclassHashtableSize)
    {
        // Subclasses pass the count of their own mirrored fields, which is added to this class's
        // four.
        super(TRANSIENT_VARIABLE_COUNT + subclassHashtableSize);
    }


    public StyleSheet (ObjectId id)
    {
        super (id, TRANSIENT_VARIABLE_COUNT);
    }


    public StyleSheet (ObjectId id, int subclassHashtableSize)
    {
        super (id, TRANSIENT_VARIABLE_COUNT + subclassHashtableSize);
    }


    @Override
    public Vector getDefaultKeys()
    {
        // Extends the base list with the four keys this class mirrors.
        Vector v = super.getDefaultKeys();
        v.add(STYLESHEET_NAME_KEY);
        v.add(STYLESHEET_TYPE_KEY);
        v.add(PARENT_STYLESHEET_KEY);
        v.add(PARENT_STYLESHEET_RESOURCE_REF_KEY);
        return v;
    }



    /**
     *
     * Names do not have to be unique across types and groups, but providing a unique
     * name makes it easy to cross reference it.
     *
     */


    public void setName (String name)
    {
        // prevents null from being stored
        if (name != null) {
            _styleSheetName = name;
            setModified();
        }
    }


    /**
     *
     * Return StyleSheet's name.
     *
     */


    public String getName()
    {
        return _styleSheetName;
    }


    /**
     *
     * Clear StyleSheet's name.
     *
     */


    public void clearName()
    {
        // Only an actual change marks the sheet modified. Clearing an unset name does nothing.
        if (_styleSheetName != null) {
            _styleSheetName = null;
            setModified();
        }
    }


    /**
     *
     * Set the type of the stylesheet. Types are partitions within the group.
     *
     */


    public void setType (String type)
    {
        // prevents null from being stored
        if (type != null) {
            _styleSheetType = type;
            setModified();
        }
    }


    /**
     *
     * Return StyleSheet's type.
     *
     */


    public String getType()
    {
        return _styleSheetType;
    }


    /**
     *
     * Clear StyleSheet's type.
     *
     */


    public void clearType()
    {
        if (_styleSheetType != null) {
            _styleSheetType = null;
            setModified();
        }
    }


    /**
     *
     * Set the StyleSheet's group
     *
     */


    public void setStyleGroup(StyleSheetGroup styleGroup)
    {
        // A null group is ignored; use clearstyleSheetGroup to unset it. The group has no
        // hashtable key, so updateHashtable never writes it.
        if (styleGroup != null ) {
            _styleSheetGroup = styleGroup;
            setModified();
        }
    }

    /**
     *
     * Return the StyleSheet's group.
     *
     */


    public StyleSheetGroup getStyleGroup()
    {
        return _styleSheetGroup;
    }


    /**
     *
     * Clear the StyleSheet's group.
     *
     */


    public void clearstyleSheetGroup()
    {
        if (_styleSheetGroup != null) {
            _styleSheetGroup = null;
            setModified();
        }
    }

    /**
     *
     * Sets the parent together with its resource reference. Nothing changes unless
     * both are given.
     *
     */

    protected void setParentAndResourceRef (ResourceReference resRef, StyleSheet parent)
    {
        // Both must be non-null so the parent and its reference stay a matched pair. Otherwise the
        // call is silently ignored.
        if ((resRef != null) && (parent != null)) {
            _parentStyleSheet = parent;
            _parentStyleSheetRef = resRef;
            setModified();
        }
    }


    /**
     *
     * Returns the resource reference of the parent, or null if the parent was set
     * without one.
     *
     */


    protected ResourceReference getParentRef()
    {
        return _parentStyleSheetRef;
    }


    /**
     *
     * Set the StyleSheet's parent.
     *
     */


    public void setParent(StyleSheet parent)
    {
        if (parent != null ) {
            _parentStyleSheet = parent;
            // a parent set directly has no resource reference
            _parentStyleSheetRef = null;
            setModified();
        }
    }


    /**
     *
     * Get the StyleSheet's parent.
     *
     */


    public StyleSheet getParent()
    {
        return _parentStyleSheet;
    }


    /**
     *
     * Clear the StyleSheet's parent.
     *
     */


    public void clearParent()
    {
        if (_parentStyleSheet != null) {
            _parentStyleSheet = null;
            // The reference goes with the parent, so clearing the parent never leaves a stale
            // reference behind.
            _parentStyleSheetRef = null;
            setModified();
        }
    }


    /**
     *
     * Because a stylesheet may have a parent stylesheet, we override this get so that
     * first the stylesheet is checked. If nothing is found, then the parent stylesheet
     * is searched.
     *
     */


    @Override
    public Object get(String key)
    {
        // A null here, whether the key is absent or holds null, falls through to the parent. Any
        // key this sheet lacks therefore shows the nearest ancestor's value.
        Object obj = super.get(key);
        if (obj == null) {
            if (_parentStyleSheet != null) {
                // Recurses up the chain, so a parent chain that loops back to this sheet never
                // ends. The same holds for getAllKeysVector, getAllKeysStartingWith and
                // getStyleSheetContainingKey.
                return _parentStyleSheet.get(key);
            } else {
                return null;
            }
        } else {
            return obj;
        }
    }


    /**
     *
     * Same as getKeys(), but will also walk up the tree to the parent style sheet, if
     * available, to get all keys there.
     *
     */


    public Enumeration getAllKeys()
    {
        Vector v = getAllKeysVector();
        return v.elements();
    }


    /**
     *
     * Like getAllKeys above, only passes back a vector so the caller can determine
     * what keys are unique, e.g., the concept style sheet's keys vs. its parents',
     * the link style sheet's keys vs. its parents', etc.
     *
     */


    public Vector getAllKeysVector()
    {
        // ok, init small
        Vector v = new Vector(10);
        // if there is a parent, get its keys
        if (_parentStyleSheet != null) {
            // Parent keys are added first, so the result lists ancestors' keys from the root down,
            // followed by this sheet's own keys.
            Enumeration en = _parentStyleSheet.getAllKeys();
            while (en.hasMoreElements()) {
                v.addElement(en.nextElement());
            }
        }
        // now get ours, check to be sure parent didn't have same key
        Enumeration en = this.getKeys();
        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            // Vector.contains is a linear scan, so this is quadratic in the number of keys. A key
            // overridden here keeps its parent's position.
            if (!v.contains(key)) {
                v.addElement(key);
            }
        }
        return v;
    }


    /**
     *
     * Get all keys that start with a given prefix. This also walks up the tree to the parent,
     * if necessary. Passes back an enumeration of Strings. Case insensitive.
     *
     */


    public Enumeration getAllKeysStartingWith(String preface)
    {
        // ok, init small
        Vector v = new Vector(11);
        // A null prefix yields an empty enumeration instead of a NullPointerException.
        if (preface == null) {
            return v.elements();
        }
        // if there is a parent, get its keys
        if (_parentStyleSheet != null) {
            Enumeration en = _parentStyleSheet.getAllKeysStartingWith(preface);
            while (en.hasMoreElements()) {
                v.addElement(en.nextElement());
            }
        }
        // now get ours, check to be sure parent didn't have same key
        String key;
        String keylc;
        // Both sides are lower-cased with the default locale so the match ignores case; for
        // example prefix "Col" matches "color" and "COLUMN".
        String prelc = preface.toLowerCase();
        Enumeration en = this.getKeys();
        while (en.hasMoreElements()) {
            key = (String) en.nextElement();
            keylc = key.toLowerCase();
            if (keylc.startsWith(prelc)) {
                // Duplicates are tested on the exact key, so "Color" and "color" coming from
                // different levels both appear.
                if (!v.contains(key)) {
                    v.addElement(key);
                }
            }
        }
        return v.elements();
    }


    /**
     *
     * Given a key, check this style sheet for that key. If not there, look at the
     * parent, working up the chain of style sheets until either the key is found or
     * there are no style sheets left. Returns the first style sheet holding the key,
     * or null if none does.
     *
     **/


    public StyleSheet getStyleSheetContainingKey (String key)
    {
        // Only keys held directly are checked, not inherited values. The key must not be null,
        // since equals is called on it as soon as this sheet has any key.
        Enumeration en0 = this.getKeys();
        while (en0.hasMoreElements()) {
            String name = (String) en0.nextElement();
            if (key.equals(name)) {
                return this;
            }
        }
        if (_parentStyleSheet != null) {
            return _parentStyleSheet.getStyleSheetContainingKey(key);
        }
        return null;
    }




    /**
     *
     * Returns this style sheet if it has no parent. Otherwise returns a new style sheet
     * holding, for each key of this sheet and its parent chain, the value this style sheet
     * resolves for it.
     *
     **/


    public StyleSheet mergeWithParent()
    {
        if (_parentStyleSheet == null) {
            return this;
        } else {
            // The result is a separate sheet with no parent set. Changing it does not affect this
            // sheet or its ancestors.
            StyleSheet ssNew = new StyleSheet();
            // The keys of the parent chain and of this sheet are copied. Values come from get, so
            // this sheet overrides its parent: parent {a=1, b=2} with this {b=3, c=4} gives
            // {a=1, b=3, c=4}.
            Enumeration keys = getAllKeys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                ssNew.put(key, get(key));
            }
            return ssNew;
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
        // The base class restores its state before this class reads its own fields.
        super.updateTransients();
        try {
            _styleSheetName = (String) get(STYLESHEET_NAME_KEY);
            _styleSheetType = (String) get(STYLESHEET_TYPE_KEY);
            _parentStyleSheet = (StyleSheet) get(PARENT_STYLESHEET_KEY);
            _parentStyleSheetRef = (ResourceReference) get(PARENT_STYLESHEET_RESOURCE_REF_KEY);
        } catch (ClassCastException e) {
            // A stored value of the wrong type means the data does not match this class's layout.
            // It is reported as IncompatibleVersionXcp rather than a raw ClassCastException.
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
        // A null field removes its key, so a cleared name, type or parent never survives in the
        // hashtable as a stale value.
        if (_styleSheetName != null) {
            put(STYLESHEET_NAME_KEY, _styleSheetName);
        } else {
            this.remove(STYLESHEET_NAME_KEY);
        }
        if (_styleSheetType != null) {
            put(STYLESHEET_TYPE_KEY, _styleSheetType);
        } else {
            this.remove(STYLESHEET_TYPE_KEY);
        }
        if (_parentStyleSheet != null) {
            put(PARENT_STYLESHEET_KEY, _parentStyleSheet);
        } else {
            this.remove(PARENT_STYLESHEET_KEY);
        }
        if (_parentStyleSheetRef != null) {
            put(PARENT_STYLESHEET_RESOURCE_REF_KEY, _parentStyleSheetRef);
        } else {
            this.remove(PARENT_STYLESHEET_RESOURCE_REF_KEY);
        }
    }


}
