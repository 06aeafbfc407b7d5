package nlk.base;

import nlk.exception.DefrostXcp;

/**
 * Reads back from a store the StorableObject with the given id, with everything it refers to.
 */
public interface ObjectDefroster
{
	/**
	 * The id names the root of the graph that is read back.
	 */
	StorableObject loadObject(ObjectId id) throws DefrostXcp;
}
