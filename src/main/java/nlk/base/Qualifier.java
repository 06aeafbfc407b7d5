package nlk.base;

import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 *  A qualifier holds a short phrase.
 * 
 *  @see Connection
 */
public class Qualifier
    extends Entity
{
/**
 *  Creates a new qualifier.
 *
 *  @param  qualifier   String containing the phrase to use.
 */
    public Qualifier (String qualifier)
    {
        // Qualifier needs a phrase from this constructor, but the ObjectId constructor leaves it
        // null until updateTransients loads it.
        super(KEY_COUNT);
        if (null == qualifier)
            throw new NullPointerException("qualifier");
        _qualifier = qualifier;
    } // Qualifier(String) ...

/**
 *  Creates a new qualifier with the indicated ObjectId.
 *
 *  @param  id      ObjectId to assign to this Qualifier.
 */
    public Qualifier (ObjectId id)
    {
        super(id, KEY_COUNT);
    } // Qualifier(ObjectId) ...

/**
 *  Get the qualifier phrase.
 *
 *  @return     String containing the phrase used as the qualifier.
 */
    public String getPhrase ()
    {
        return _qualifier;
    } // getPhrase() ...

/**
 *  Changes the qualifier phrase.
 *
 *  @param  qualifier   New qualifier phrase.
 */
    public void setPhrase (String qualifier)
    {
        if (null == qualifier)
            throw new NullPointerException("qualifier");
        _qualifier = qualifier;
    // modified
        setModified();
    } // setPhrase(String) ...

/**
 *  For internal use only.
 */
    public void updateTransients ()
        throws IncompatibleVersionXcp, EssentialFieldMissingXcp,
               VersionMismatchXcp
    {
        super.updateTransients();
    // update class-specific fields
        try {
            // A missing key leaves the phrase null. A non-String value is reported as
            // IncompatibleVersionXcp.
            _qualifier = (String)get (QUALIFIER_KEY);
        } // try ...
        catch (ClassCastException e) {
            throw new IncompatibleVersionXcp();
        } // catch ...
    } // updateTransients() ...

/**
 *  For internal use only.
 */
    public void updateHashtable ()
    {
        super.updateHashtable();
        // A null phrase leaves any earlier stored value in place, unlike Resource and Proposition,
        // which remove the key.
        if (_qualifier != null)
            put(QUALIFIER_KEY, _qualifier);
    } // updateHashtable() ...    

//////////////////////////////////////////////////////////////////////////////
//
//           Data Members
/////////////////////////////////
// transients
//
    protected transient String _qualifier;
//
///////////////////////////////////
// persistents
//
    protected static final String QUALIFIER_KEY = "_qualifier";
//
///////////////////////////////////
//
    /**
     *  Number of transient variables in this class.
     */
    private static final int KEY_COUNT              = 1;

    private static final long serialVersionUID = 7439321183800779667L;
}
// Qualifier ...
