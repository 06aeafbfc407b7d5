package us.quadenia.util;

import java.io.Serializable;
import java.util.Random;

/**
 * A <code>UniqueId</code> object is the  basic unique identifier that nodeAgents
 * use to identify entities in the system. Simply put, it is an object that
 * has a String field in which the identifier is stored, and which
 * provides a way to compare equality to other <code>UniqueId</code>
 * objects. Despite its name, <code>UniqueId</code> does not ensure
 * that this ID is unique to each entity or for each time
 * the UniqueId is requested.
 *
 */

public class UniqueId implements Serializable {

    /**
     * Tells whether this UniqueId is equal to the object, which is true
     * if the object is a UniqueId containing the same String.
     * @param object the object to which to compare this UniqueId
     * @return <code>true</code> if UniqueId objects are the same,
     * <code>false</code> otherwise
     */
    @Override
    public boolean equals(Object object) {
        // A null _id, possible through the String constructor, makes equals and hashCode throw.
        if((object instanceof UniqueId) &&
           (_id.equals(((UniqueId)object)._id))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the String ID of this UniqueId.
     * @return the UniqueId's String ID.
     * @see UniqueId#UniqueId()
     */
    @Override
    public String toString() {
        return _id;
    }

    /**
     * Gives a hash code for this object based on the String hash code.
     */
    @Override
    public int hashCode() {
        return _id.hashCode();
    }

    /**
     * Creates a default <code>UniqueId</code> object whose String ID is built from
     * the current time, a random number and a counter.
     * If you want to have a UniqueId that has a String ID that is known
     * to be unique to similar UniqueId's, see constructors that take
     * that String as a parameter.
     * @see UniqueId#UniqueId(String)
     */
    public UniqueId() {
        int _rngv = _rng.nextInt();
        if (_rngv<0){
            // The sign is dropped so the ID holds only digits and underscores; Integer.MIN_VALUE
            // stays negative when negated.
            _id = String.valueOf(System.currentTimeMillis())+"_"+String.valueOf(-_rngv)+"_"+String.valueOf(_counter++);
        }
        else{
            _id = String.valueOf(System.currentTimeMillis())+"_"+String.valueOf(_rngv)+"_"+String.valueOf(_counter++);
        }
    }

    /**
     * Creates a <code>UniqueId</code> from a <code>String</code>
     * @param id the String ID to use
     */
    public UniqueId(String id)
    {
        _id = id;
    }

    /** The String to which this UniqueId object refers */
    protected String _id;

    /** A random number generator used when user does not specify an ID */
    protected static Random _rng = new Random();
    /**
     * Incremented without synchronization, so concurrent constructions may repeat a value; the
     * time and random parts still tell most IDs apart.
     */
    protected static int _counter = 0;             // appended to generated IDs
    private static final long serialVersionUID = 934023649741332565L;
}
