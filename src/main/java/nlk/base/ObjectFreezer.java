package nlk.base;

import nlk.exception.FreezeXcp;

/**
 * Writes a StorableObject and every StorableObject reachable from it to a store.
 */
public interface ObjectFreezer
{
	/** Writes the whole graph, as if none of it had been stored before. */
	void saveObjectAsNew(StorableObject so) throws FreezeXcp;

	/** Writes the graph, where the store allows only the objects modified since the last save. */
	void saveObject(StorableObject so) throws FreezeXcp;
}
