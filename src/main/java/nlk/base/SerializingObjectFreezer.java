/*
 * Writes a StorableObject graph with Java serialization. saveObject first walks the graph through
 * updateHashtables so that each StorableObject reachable through getValues refreshes its
 * hashtable, then writes the root and closes the stream. Both save methods are synchronized
 * because they share _processedObjects and the stream.
 */
package nlk.base;

import edu.cyverix.exception.GenericXcp;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import nlk.exception.FreezeXcp;

public class SerializingObjectFreezer implements ObjectFreezer
{
	protected ObjectOutputStream _oos;
	protected Hashtable _processedObjects;

	public SerializingObjectFreezer(OutputStream os) throws FreezeXcp
	{
		if (null == os)
		{
			throw new NullPointerException("os");
		}
		try
		{
			_oos = new ObjectOutputStream(os);
		}
		catch (IOException e)
		{
			throw new FreezeXcp("could not construct an object output stream:\n" + GenericXcp.getGenericStackTrace(e));
		}
	}

	@Override
	public synchronized void saveObjectAsNew(StorableObject so) throws FreezeXcp
	{
		saveObject(so);
	}

	@Override
	public synchronized void saveObject(StorableObject so) throws FreezeXcp
	{
		_processedObjects = new Hashtable();
		try
		{
			updateHashtables(so);
			_oos.writeObject(so);
		}
		catch (Exception e)
		{
			_processedObjects = null;
			throw new FreezeXcp("error saving object:\n" + GenericXcp.getGenericStackTrace(e));
		}
		finally
		{
			try
			{
				if (_oos != null)
				{
					_oos.close();
				}
			}
			catch (IOException e)
			{
			}
		}
		_processedObjects = null;
	}

	/**
	 * Each object is recorded under its id before its children are visited, so an object reached
	 * twice or through a cycle is refreshed once; e.g. A holding B holding A refreshes A, then B,
	 * then stops.
	 */
	protected void updateHashtables(StorableObject so) throws FreezeXcp
	{
		try
		{
			_processedObjects.put(so.getId(), so);
			so.updateHashtable();
		}
		catch (Exception e)
		{
			throw new FreezeXcp("failed to update hashtable in object " + so + " with id " + so.getId() + ":\n" + GenericXcp.getGenericStackTrace(e));
		}
		for (Enumeration en = so.getValues(); en.hasMoreElements();)
		{
			Object obj = en.nextElement();
			if (obj instanceof StorableObject)
			{
				StorableObject newso = (StorableObject) obj;
				if (null == _processedObjects.get(newso.getId()))
				{
					_processedObjects.put(newso.getId(), obj);
					updateHashtables(newso);
				}
			}
		}
	}
}
