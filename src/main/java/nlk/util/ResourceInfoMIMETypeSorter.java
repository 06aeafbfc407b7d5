package nlk.util;

import java.text.CollationKey;
import java.text.Collator;

import nlk.base.MIMEType;
import nlk.base.ResourceInfo;

// Class used to sort by Resource's MIME type field

public class ResourceInfoMIMETypeSorter
	extends Collator
{

  ////////////////////////////////
  // Constructors and Initializers
  ////////////////////////////////

  /* No ctors */

  ////////////////
  // Other Methods
  ////////////////

	public int compare(
		String source,
		String target)
	{
		// Plain strings are compared with a copy of the default-locale collator.
		return _collator.compare(source,target);
	}

	public int compare(
		Object source,
		Object target)
	{
		String funcname = "ResourceInfoMIMETypeSorter::compare: ";

		// Both arguments must be ResourceInfo, or the casts throw ClassCastException.
		ResourceInfo riSource = (ResourceInfo)source;
		ResourceInfo riTarget = (ResourceInfo)target;

		MIMEType mimeTypeSource = riSource.getResourceMIMETypeRef();
		MIMEType mimeTypeTarget = riTarget.getResourceMIMETypeRef();

		String mimeTypeSourceStr = mimeTypeSource.getMajorType().toString();
		String mimeTypeTargetStr = mimeTypeTarget.getMajorType().toString();

		// Entries whose major type is "x-nlk-project" (in any case) sort before all others.
		if ( mimeTypeSourceStr.equalsIgnoreCase("x-nlk-project") &&
			 !mimeTypeTargetStr.equalsIgnoreCase("x-nlk-project") )
		{
			// target comes after source => return -1
			return -1;
		}
		else if ( (!mimeTypeSourceStr.equalsIgnoreCase("x-nlk-project")) &&
				   mimeTypeTargetStr.equalsIgnoreCase("x-nlk-project") )
		{
			// target comes before source => return +1
			return 1;
		}
		else if ( mimeTypeSourceStr.equalsIgnoreCase("x-nlk-project") &&
				  mimeTypeTargetStr.equalsIgnoreCase("x-nlk-project") )
		{
			// both are projects => equal
			return 0;
		}
		else
		{
			// shouldn't happen but if it does, at least the ordering is stable
			System.err.println(
				funcname + 
				"ERROR: Expected either or both of mimeTypeSourceStr and " +
				"mimeTypeTargetStr  to be \"x-nlk-project\" but instead we " +
				"have mimeTypeSourceStr == " + mimeTypeSourceStr +
				" and mimeTypeTargetStr == " + mimeTypeTargetStr);
			// Two non-project entries compare equal, so a stable sort keeps their existing order.
			return 0;
		}
	}

	public CollationKey getCollationKey(
		String source)
	{
		return _collator.getCollationKey(source);
	}

	public int hashCode()
	{
		// Hash comes from the wrapped collator.
		return _collator.hashCode();
	}

  ///////////////////////
  // Private data members
  ///////////////////////
  private Collator _collator =
    (Collator)Collator.getInstance().clone();
} // class ResourceInfoMIMETypeSorter
