package nlk.util;

import java.text.CollationKey;
import java.text.Collator;

import nlk.base.ResourceInfo;

// Class used to sort by Resource's name field

public class ResourceInfoNameSorter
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
		return _collator.compare(source,target);
	}

	/**
	 * Orders ResourceInfo objects by resource name with the default-locale collator. Other types
	 * throw ClassCastException.
	 */
	public int compare(
		Object source,
		Object target)
	{
		ResourceInfo riSource = (ResourceInfo)source;
		ResourceInfo riTarget = (ResourceInfo)target;
		return _collator.compare(
			riSource.getResourceName(),
			riTarget.getResourceName());
	}

	public CollationKey getCollationKey(
		String source)
	{
		return _collator.getCollationKey(source);
	}

	public int hashCode()
	{
		return _collator.hashCode();
	}

  ///////////////////////
  // Private data members
  ///////////////////////
  private Collator _collator =
    (Collator)Collator.getInstance().clone();
} // class ResourceInfoNameSorter
