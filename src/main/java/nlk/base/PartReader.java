package nlk.base;

import java.util.Hashtable;

/**
 * A module that reads its own parts of a multipart resource. After the main part is read, the
 * resource manager hands each registered reader the resource and the readers of the parts,
 * keyed by part name; the reader takes the parts it knows and attaches them to the resource.
 */
public interface PartReader
{
	/**
	 * @param sourceData the resource read from the main part (e.g. a ConceptMap)
	 * @param resourceReaders ResourceReaders keyed by part name
	 */
	void readData(Object sourceData, Hashtable resourceReaders);
}
