package nlk.base;

import java.io.InputStream;
import java.util.Hashtable;

import nlk.exception.resio.ResioXcp;

/**
 * Writes a resource part by part: begin, write each part (name, MIME type, bytes or stream),
 * then done, which replaces the stored resource with the parts written and deletes the parts
 * named in partsToDelete.
 */
public interface ResourceWriter
{
	/**
	 * Opens a write; the writePart calls and then doneWritingResource follow it, in that order.
	 */
	void beginWritingResource() throws ResioXcp;

	void writePart(String partName, String contentType, byte[] data) throws ResioXcp;

	void writePart(String partName, String contentType, InputStream is) throws ResioXcp;

	/**
	 * Ends the write begun by beginWritingResource and gives the info of the stored resource.
	 */
	ResourceInfo doneWritingResource(Hashtable partsToDelete) throws ResioXcp;

	ResourceInfo getResourceInfo();
}
