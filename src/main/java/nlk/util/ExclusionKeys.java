package nlk.util;

import java.util.Vector;

/**
 * ExclusionKeys is a vector of exclusion keys that can also wrap an existing
 * Vector.
 */

public class ExclusionKeys extends Vector {

    public ExclusionKeys() {
    }

    /**
     * Vector methods on this object act on its own elements, which start empty, not on v. Only
     * getVector() returns v.
     */
    public ExclusionKeys(Vector v) {
	_v = v;
    }

    /**
     * Returns null when the no-argument constructor was used.
     */
    public Vector getVector() {
	return _v;
    }

    private Vector _v = null;
}
