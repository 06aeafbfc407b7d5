/*
 * Reads StorableObjects back from a stream with Java deserialization. The constructor wraps the
 * given stream once, and each loadObject call reads the next object from it, so calls must follow
 * the order in which objects were written. Read and cast failures become DefrostXcp, and a loaded
 * ConceptMap has makeConsistent run on it before it is returned.
 */
package nlk.base;

import edu.cyverix.io.CompatibleObjectInputStream;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Hashtable;

import nlk.exception.DefrostXcp;

public class SerializingObjectDefroster implements ObjectDefroster
{
	protected ObjectInputStream _ois;
	protected Hashtable _processedObjects;

	/**
	 * Building the object stream reads from is, so failures can already occur here; they become
	 * DefrostXcp with the cause's message appended when it has one.
	 */
	public SerializingObjectDefroster(InputStream is) throws DefrostXcp
	{
		if (null == is)
		{
			throw new NullPointerException("is");
		}
		try
		{
			_ois = new CompatibleObjectInputStream(is);
		}
		catch (Exception e)
		{
			StringBuffer errbuf = new StringBuffer(80);
			errbuf.append("could not construct an object input stream");
			String extraMessage = e.getMessage();
			if (extraMessage != null)
			{
				errbuf.append(": ");
				errbuf.append(extraMessage);
			}
			throw new DefrostXcp(errbuf.toString());
		}
	}

	@Override
	public StorableObject loadObject(ObjectId id) throws DefrostXcp
	{
		StorableObject so;
		_processedObjects = new Hashtable();
		try
		{
			// An object that is not a StorableObject fails this cast and is reported through the
			// catch below like any read error.
			so = (StorableObject) _ois.readObject();
		}
		catch (Exception e)
		{
			_processedObjects = null;

			StringBuffer errbuf = new StringBuffer(80);
			errbuf.append("error loading object");
			String extraMessage = e.getMessage();
			if (extraMessage != null)
			{
				errbuf.append(": ");
				errbuf.append(extraMessage);
			}
			throw new DefrostXcp(errbuf.toString());
		}
		_processedObjects = null;
		// The id is checked only after reading, so a mismatching object is still consumed and the
		// next call reads the one after it.
		if (!so.getId().equals(id))
		{
			throw new DefrostXcp("did not find object with id " + id);
		}

		if (so instanceof ConceptMap)
		{
			try
			{
				ConceptMap cm = (ConceptMap) so;
				cm.makeConsistent();
			}
			catch (Throwable t)
			{
				// Anything thrown by makeConsistent is printed and swallowed, and the map is
				// returned anyway.
				t.printStackTrace();
			}
		}
		return so;
	}

	public StorableObject loadObject() throws DefrostXcp
	{
		StorableObject so;
		_processedObjects = new Hashtable();
		try
		{
			so = (StorableObject) _ois.readObject();
		}
		catch (Exception e)
		{
			_processedObjects = null;

			StringBuffer errbuf = new StringBuffer(80);
			errbuf.append("error loading object");
			String extraMessage = e.getMessage();
			if (extraMessage != null)
			{
				errbuf.append(": ");
				errbuf.append(extraMessage);
			}
			// Passing e keeps the original exception attached as the cause.
			throw new DefrostXcp(e, errbuf.toString());
		}
		_processedObjects = null;

		if (so instanceof ConceptMap)
		{
			try
			{
				ConceptMap cm = (ConceptMap) so;
				cm.makeConsistent();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
		return so;
	}
}
