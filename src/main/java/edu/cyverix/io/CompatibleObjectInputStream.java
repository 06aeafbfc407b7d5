/*
 * Deserializes objects while tolerating serialVersionUID mismatches: each class descriptor read
 * from the stream is compared with the descriptor of the matching local class, and the local one
 * is returned when their UIDs differ, so the UID check does not reject the stream.
 */
package edu.cyverix.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class CompatibleObjectInputStream extends ObjectInputStream
{
	public CompatibleObjectInputStream(InputStream in) throws IOException
	{
		super(in);
	}

	protected CompatibleObjectInputStream() throws IOException, SecurityException
	{
		super();
	}

	/**
	 * Uses the local class descriptor when the stream's serialVersionUID
	 * differs from the local one.
	 * @see java.io.ObjectInputStream#readClassDescriptor()
	 */
	protected ObjectStreamClass readClassDescriptor() 
	throws IOException, ClassNotFoundException
	{
		ObjectStreamClass resultClassDescriptor = super.readClassDescriptor();
		try
		{
			Class<?> localClass = null;
			try
			{
				final ClassLoader cl = Thread.currentThread().getContextClassLoader();
				if (cl != null)
				{
					// The context class loader is tried first, with initialization off so no
					// static code runs; Class.forName with the default loader is the fallback.
					localClass = Class.forName(resultClassDescriptor.getName(), false, cl);
				}
			}
			catch(ClassNotFoundException e)
			{
				// fall back to the default class lookup below
			}
			
			if (localClass == null)
			{
				localClass = Class.forName(resultClassDescriptor.getName());
			}
			
			if (localClass == null)
			{
				return resultClassDescriptor;
			}
	
			// lookup yields null when the local class is not serializable, so the stream's
			// descriptor is kept.
			final ObjectStreamClass localClassDescriptor = ObjectStreamClass.lookup(localClass);
			if (localClassDescriptor == null)
			{
				return resultClassDescriptor;
			}
			
			final long localSVUID = localClassDescriptor.getSerialVersionUID();
			final long streamSVUID = resultClassDescriptor.getSerialVersionUID();
			
			if (streamSVUID == localSVUID)
			{
				return resultClassDescriptor;
			}
			
			return localClassDescriptor;
		}
		catch(Throwable e)
		{
		}
		
		// Any failure during lookup, such as an unloadable class, falls back to the stream's own
		// descriptor.
		return resultClassDescriptor;
	}
}
