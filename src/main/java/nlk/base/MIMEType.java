package nlk.base;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Locale;

import nlk.exception.InvalidParameterXcp;

/**
 * Class to abstract the major and minor types of a MIME type and provide convenience methods such as equals and
 * toString. MIME types consist of a major type and an arbitrary minor type such as "text/plain", "image/gif", etc.
 *
 **/

public class MIMEType implements Cloneable, Serializable
{
	/**
	 * This constructor accepts a complete MIME type string like "text/plain".
	 */
	public MIMEType(String mimeTypeStr) throws InvalidParameterXcp
	{
		// A null string is rejected before indexOf would fail on it.
		if(null == mimeTypeStr)
			throw new NullPointerException("mimeTypeStr");
		
		// Splits at the first slash, so "a/b/c" gives major "a" and minor "b/c".
		int divider = mimeTypeStr.indexOf(MajorMinorDivider);
		if(-1 == divider)
			throw new InvalidParameterXcp(mimeTypeStr);
		
		_majorType = mimeTypeStr.substring(0, divider);
		_minorType = mimeTypeStr.substring(divider + 1);
		
		// Both halves must be non-empty: "text/" and "/plain" are rejected. The two-string
		// constructor and the setters do not check this.
		if(_majorType.equals("") || _minorType.equals(""))
			throw new InvalidParameterXcp(mimeTypeStr);
	}

	/**
	 * Copy constructor
	 */
	public MIMEType(MIMEType mimeType)
	{
		if(null == mimeType)
			throw new NullPointerException("mimeType");

		_majorType = mimeType.getMajorType();
		_minorType = mimeType.getMinorType();
	}
	
	/**
	 * This constructor accepts a major type such as "text" or "image" plus a minor type such as "gif" or "plain".
	 */
	public MIMEType(String majorType, String minorType)
	{
		if(null == majorType)
			throw new NullPointerException("majorType");
			
		if(null == minorType)
			throw new NullPointerException("minorType");
			
		_majorType = majorType;
		_minorType = minorType;
	}

	/**
	 * Determines if two MIME type objects are equivalent.
	 */
	public boolean equals(Object obj)
	{
		// Comparison ignores case, so "Text/Plain" equals "text/plain".
		if(!(obj instanceof MIMEType))
			return false;

		// cast obj to MIMEType so we can reference the arbitrary object's major and minor types
		MIMEType mt = (MIMEType)obj;
		return _majorType.equalsIgnoreCase(mt.getMajorType()) 
			&& _minorType.equalsIgnoreCase(mt.getMinorType());
	}
	
	/**
	 *	Returns a hashcode for this MIMEType object 
	 */
	public int hashCode() {
		// The hash is taken from the lower-cased string, so objects that are equal
		// ignoring case hash the same.
		String s = toString().toLowerCase(Locale.ROOT);
		return s.hashCode();
	}
	
	/**
	 * Returns the complete MIME type string.
	 */
	public String toString()
	{
		return _majorType + MajorMinorDivider + _minorType;
	}

	/**
	 * Returns the major portion of the MIME type.
	 */
	public String getMajorType()
	{
		return _majorType;
	}

	/**
	 * Sets the major portion of the MIME type.
	 */
	public void setMajorType(String majorType)
	{
		if(null == majorType)
			throw new NullPointerException("majorType");
		
		_majorType = majorType;
		setModified();
	}

	/**
	 * Returns the minor portion of the MIME type.
	 */
	public String getMinorType()
	{
		return _minorType;
	}
	
	/**
	 * Sets the minor portion of the MIME type.
	 */
	public void setMinorType(String minorType)
	{
		if(null == minorType)
			throw new NullPointerException("minorType");
		
		_minorType = minorType;
		setModified();
	}
	
	/**
	 * Determines if this MIME type's major type is the same as an arbitrary instance.
	 */
	public boolean isSameMajorTypeAs(MIMEType mt)
	{
		return _majorType.equalsIgnoreCase(mt.getMajorType());
	}
	
	/**
	 * Determines if this MIME type's minor type is the same as an arbitrary instance.
	 */
	public boolean isSameMinorTypeAs(MIMEType mt)
	{
		return _minorType.equalsIgnoreCase(mt.getMinorType());
	}
	
	/**
	 * Has _majorType or _minorType been modified since last time 
	 * clearModified() was called or this object was instantiated
	 */
	public boolean isModified() {
		return _modified;
	}
	
	/**
	 * Clear modified flag.
	 */
	public void clearModified() {
		_modified = false;
	}
	
	/**
	 * Serialization: interns the strings that were read in.
	 */
	private void readObject(ObjectInputStream s) throws IOException, 
					ClassNotFoundException {
		// Interning lets repeated type strings read from streams share one instance.
		s.defaultReadObject();
		if (_majorType != null) {
			_majorType = _majorType.intern();
		}
		if (_minorType != null) {
			_minorType = _minorType.intern();
		}
	}
	
	/*
	 * protected routines
	 */
		
	/**
	 * Sets modified flag
	 */
	protected void setModified() {
		_modified = true;
	}
	
	/*
	 * protected data members
	 */

	protected String _majorType, _minorType;
	
	// modified starts out true
	protected transient boolean _modified = true;
	
	/*
	 * other data members
	 */

	static final String MajorMinorDivider = "/";
	private static final long serialVersionUID = -868295654306425995L;
};
