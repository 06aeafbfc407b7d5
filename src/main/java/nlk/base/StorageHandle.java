/*
 * Parses semicolon-separated key=value settings for a storage backend into a table, checks the
 * required keys and exposes each setting through a getter. Keys match seven known names regardless
 * of case. The two supports_ keys hold Booleans and the others hold Strings. toString writes all
 * seven back in a fixed order.
 */
package nlk.base;

import java.util.Hashtable;
import java.util.StringTokenizer;

import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.InvalidParameterXcp;

public class StorageHandle
{
	public StorageHandle(String attributesString) throws EssentialFieldMissingXcp, InvalidParameterXcp
	{
		if (null == attributesString)
		{
			throw new NullPointerException("attributesString");
		}
		// StringTokenizer skips empty segments, so ";;" or a trailing ";" is harmless; an empty
		// string yields nothing and then fails validate on connection_str.
		StringTokenizer st = new StringTokenizer(attributesString, ";");
		while (st.hasMoreElements())
		{
			String subString = st.nextElement().toString();
			StringTokenizer st2 = new StringTokenizer(subString, "=");
			// The key is the text before the first '='. nextToken("") returns the rest including
			// that '=', which substring(1) drops, so values may contain '='; e.g.
			// "connection_str=a=b" gives value "a=b". A segment without '=' throws
			// NoSuchElementException here.
			String key = st2.nextElement().toString();
			String value = st2.nextToken("").substring(1);
			// Only the key is lowercased; string values keep their case, and a repeated key
			// overwrites the earlier value.
			key = key.toLowerCase();
			if (!key.equals(CONNECTION_STR_KEY) && !key.equals(STORAGE_TYPE_KEY) && !key.equals(DRIVER_TYPE_KEY) && !key.equals(PASSWORD_KEY) && !key.equals(SUPPORTS_TABLE_LOCKS_KEY) && !key.equals(SUPPORTS_TRANSACTIONS_KEY) && !key.equals(USERID_KEY))
			{
				throw new InvalidParameterXcp("unknown key " + key + " in attributes string");
			}
			if (!key.equals(SUPPORTS_TABLE_LOCKS_KEY) && !key.equals(SUPPORTS_TRANSACTIONS_KEY))
			{
				_attributes.put(key, value);
			}
			else
			{
				// Any case is accepted, e.g. "TRUE" is stored as Boolean.TRUE; anything else is
				// rejected.
				value = value.toLowerCase();
				if (!value.equals("true") && !value.equals("false"))
				{
					throw new InvalidParameterXcp("illegal value " + value + " for key " + key);
				}
				_attributes.put(key, Boolean.valueOf(value.toLowerCase()));
			}

		}
		validate();
	}

	public String getConnectionString()
	{
		return (String) _attributes.get(CONNECTION_STR_KEY);
	}

	public String getUserId()
	{
		return (String) _attributes.get(USERID_KEY);
	}

	public String getPassword()
	{
		return (String) _attributes.get(PASSWORD_KEY);
	}

	public String getDriverType()
	{
		return (String) _attributes.get(DRIVER_TYPE_KEY);
	}

	public String getStorageType()
	{
		return (String) _attributes.get(STORAGE_TYPE_KEY);
	}

	public boolean supportsTableLocks()
	{
		Boolean b = (Boolean) _attributes.get(SUPPORTS_TABLE_LOCKS_KEY);
		// An absent flag counts as false.
		if (b != null)
		{
			return b.booleanValue();
		}
		else
		{
			return false;
		}
	}

	public boolean supportsTransactions()
	{
		Boolean b = (Boolean) _attributes.get(SUPPORTS_TRANSACTIONS_KEY);
		if (b != null)
		{
			return b.booleanValue();
		}
		else
		{
			return false;
		}
	}

	@Override
	public String toString()
	{
		// Absent settings are written as the text null.
		StringBuffer sb = new StringBuffer();
		sb.append(STORAGE_TYPE_KEY);
		sb.append("=");
		sb.append((String) _attributes.get(STORAGE_TYPE_KEY));
		sb.append(";");
		sb.append(CONNECTION_STR_KEY);
		sb.append("=");
		sb.append((String) _attributes.get(CONNECTION_STR_KEY));
		sb.append(";");
		sb.append(SUPPORTS_TABLE_LOCKS_KEY);
		sb.append("=");
		// stored as Boolean, so appended as an Object
		sb.append(_attributes.get(SUPPORTS_TABLE_LOCKS_KEY));
		sb.append(";");
		sb.append(SUPPORTS_TRANSACTIONS_KEY);
		sb.append("=");
		sb.append(_attributes.get(SUPPORTS_TRANSACTIONS_KEY));
		sb.append(";");
		sb.append(USERID_KEY);
		sb.append("=");
		sb.append((String) _attributes.get(USERID_KEY));
		sb.append(";");
		sb.append(PASSWORD_KEY);
		sb.append("=");
		sb.append((String) _attributes.get(PASSWORD_KEY));
		sb.append(";");
		sb.append(DRIVER_TYPE_KEY);
		sb.append("=");
		sb.append((String) _attributes.get(DRIVER_TYPE_KEY));
		return sb.toString();
	}

	/**
	 * connection_str and storage_type are always required; when storage_type is JDBC in any case,
	 * driver_type, userid and password are required too.
	 */
	protected void validate() throws EssentialFieldMissingXcp
	{
		if (getConnectionString() == null)
		{
			throw new EssentialFieldMissingXcp(CONNECTION_STR_KEY);
		}
		if (getStorageType() == null)
		{
			throw new EssentialFieldMissingXcp(STORAGE_TYPE_KEY);
		}
		if (getStorageType().equalsIgnoreCase("JDBC"))
		{
			if (getDriverType() == null)
			{
				throw new EssentialFieldMissingXcp(DRIVER_TYPE_KEY);
			}
			if (getUserId() == null)
			{
				throw new EssentialFieldMissingXcp(USERID_KEY);
			}
			if (getPassword() == null)
			{
				throw new EssentialFieldMissingXcp(PASSWORD_KEY);
			}
		}
	}

	/**
	 * Maps lowercased keys to String values, or to Boolean for the two supports_ keys; only the
	 * constructor fills it.
	 */
	private Hashtable _attributes = new Hashtable();

	private static final String CONNECTION_STR_KEY = "connection_str";
	private static final String STORAGE_TYPE_KEY = "storage_type";
	private static final String DRIVER_TYPE_KEY = "driver_type";
	private static final String PASSWORD_KEY = "password";
	private static final String SUPPORTS_TABLE_LOCKS_KEY = "supports_locks";
	private static final String SUPPORTS_TRANSACTIONS_KEY = "supports_transactions";
	private static final String USERID_KEY = "userid";
}
