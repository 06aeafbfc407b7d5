package nlk.spchker;

import java.util.Hashtable;

/**
 * A set of objects kept in a Hashtable: each member is stored as its own value, so get(x) returns
 * the member equal to x (a DictioEntry is found by its zipped key) and the value given to put is
 * not kept (WordSetHT puts null values).
 */
public class Set extends Hashtable {

    public Set() {
        super();
    }

    public Set(int capac) {
        super(capac);
    }

    public Set(int capac, float lf) {
        super(capac, lf);
    }

    public synchronized Object put(Object key, Object value) {
        // The value passed in is dropped and the key is stored as its own value. A null value is
        // therefore accepted, though a null key still is not.
        return super.put(key, key);
    }
}
