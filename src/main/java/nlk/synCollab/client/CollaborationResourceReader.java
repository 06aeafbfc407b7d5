/*
 * Serves an object already held in memory through the ResourceReader interface, so code that
 * expects a reader can take it without any file, URL or stream. The object passed to the
 * constructor is stored once and handed back by both read methods. Only readResource(),
 * readObject() and closeResource() return normally; every other method throws a RuntimeException.
 */
package nlk.synCollab.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import nlk.base.ObjectId;
import nlk.base.Resource;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.exception.resio.ResioXcp;

public class CollaborationResourceReader implements ResourceReader {

	/**
	 * Stored as given, with no null check; a null here makes both read methods return null.
	 */
	private Object _data;
	
	public CollaborationResourceReader(Object data) {
		_data = data;
	}
	
	@Override
	public void readResource(String filename) throws IOException, ResioXcp {
		throw new RuntimeException("Method not implemented");
	}

	@Override
	public Resource readResource() throws IOException, ResioXcp {
		// The cast throws ClassCastException when the wrapped object is not a Resource, so callers
		// holding any other type must use readObject() instead.
		return (Resource)_data;
	}

	@Override
	public URL getURLToResource() throws MalformedURLException {
		throw new RuntimeException("Method not implemented");
	}

	@Override
	public void setResourceInfoRef(ResourceInfo resourceInfo) {
		throw new RuntimeException("Method not implemented");
	}

	@Override
	public ResourceInfo getResourceInfo() {
		throw new RuntimeException("Method not implemented");
	}

	@Override
	public void setURLString(String urlString) {
		throw new RuntimeException("Method not implemented");
	}

	@Override
	public int readResourceBytes(byte[] b, int off, int len)
			throws IOException, ResioXcp {
		throw new RuntimeException("Method not implemented");
	}

	@Override
	public Object readObject() throws IOException, ResioXcp {
		// Returned uncast, so this works for an object of any type.
		return _data;
	}

	@Override
	public InputStream getInputStream() throws IOException, ResioXcp {
		throw new RuntimeException("Method not implemented");
	}

	@Override
	public ObjectId getTokenId() {
		throw new RuntimeException("Method not implemented");
	}

	@Override
	public long getResourceLength() throws ResioXcp {
		throw new RuntimeException("Method not implemented");
	}

	/**
	 * Left empty because no stream or other resource is ever opened.
	 */
	@Override
	public void closeResource() {
	}

	@Override
	public Object put(Object key, Serializable value) {
		throw new RuntimeException("Method not implemented");
	}

	@Override
	public Object get(Object key) {
		throw new RuntimeException("Method not implemented");
	}

	@Override
	public void putSecondaryResourceReaders(Hashtable secondaryReaders) {
		throw new RuntimeException("Method not implemented");
	}

	@Override
	public Hashtable getSecondaryResourceReaders() {
		throw new RuntimeException("Method not implemented");
	}
}
