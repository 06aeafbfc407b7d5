package nlk.util;

import java.util.Vector;

/**
 * Vector that can also wrap a separate Vector of inclusion keys,
 * available through getVector().
 */
public class InclusionKeys extends Vector
{
	public InclusionKeys() {
	}

	/**
	 * @param v the Vector to wrap
	 */
	public InclusionKeys(Vector v) {
		// Only the reference is stored; this Vector's own elements stay separate from v.
		_v = v;
	}

	/**
	 * @return the wrapped Vector, or null if none was given
	 */
	public Vector getVector() {
		return _v;
	}

  /**
   * The encompassed instance variable Vector.
   * @serial
   */
	private Vector _v = null;
}
