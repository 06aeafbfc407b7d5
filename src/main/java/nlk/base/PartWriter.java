package nlk.base;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A module that writes its own parts of a multipart resource. When a resource is saved, the
 * resource manager asks each registered writer for its parts and stores them beside the main
 * part.
 */
public interface PartWriter
{
	/**
	 * @param sourceData the resource being saved (e.g. a ConceptMap)
	 * @param extraInfo information about the save (the event that caused it, ...)
	 * @return PartWriterData, one per part to store (null data deletes nothing, a
	 *         DeleteResourcePart deletes the part), or null for no parts
	 */
	Vector getData(Object sourceData, Hashtable extraInfo);
}
