package nlk.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import nlk.exception.resio.ResioXcp;

/**
 * Reads one part of a resource: as bytes, as a stream, as a deserialized object or as a
 * Resource, or into a local file. A reader also carries the readers of the resource's other
 * parts (keyed by part name) and a table of values the modules attach to it.
 */
public interface ResourceReader
{
	/** Reads up to len bytes into b at off; -1 at the end. */
	int readResourceBytes(byte[] b, int off, int len) throws IOException, ResioXcp;

	/** Copies the part to the named local file. */
	void readResource(String filename) throws IOException, ResioXcp;

	/** Reads the part as a Resource (a concept map, ...). */
	Resource readResource() throws IOException, ResioXcp;

	/** Reads the part as a serialized object. */
	Object readObject() throws IOException, ResioXcp;

	/**
	 * The part's bytes as a stream, an alternative to reading them through readResourceBytes.
	 */
	InputStream getInputStream() throws IOException, ResioXcp;

	/**
	 * Where the part can be read as a URL; a malformed URL string ends in MalformedURLException
	 * instead.
	 */
	URL getURLToResource() throws MalformedURLException;

	void setURLString(String urlString);

	ResourceInfo getResourceInfo();

	void setResourceInfoRef(ResourceInfo resourceInfo);

	ObjectId getTokenId();

	/** The part's length in bytes, -1 when unknown. */
	long getResourceLength() throws ResioXcp;

	/** Releases what the reader holds (the read token on the server). */
	void closeResource();

	/**
	 * Attaches a module's value to this reader under key; the value must be Serializable.
	 */
	Object put(Object key, Serializable value);

	/**
	 * The value a module attached under key with put.
	 */
	Object get(Object key);

	/** The readers of the other parts, keyed by part name. */
	void putSecondaryResourceReaders(Hashtable secondaryReaders);

	/**
	 * The table given to putSecondaryResourceReaders, keyed by part name.
	 */
	Hashtable getSecondaryResourceReaders();
}
