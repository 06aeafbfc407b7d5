package us.quadenia.text.stemming;

/**
 * Wrapper class to represent a stemmer.
 * Provides two methods:
 *  - getStem() which *stems* the word and returns its stem
 *  - getWord() which unstems a stem and attempts to recover a word based on that stem.
 */
public interface Stemmer
{

	/**
	 * Returns the stem of the word; may record the word for later lookup.
	 */
	public String getStem( String aWord );

	/**
	 * Returns a word for the stem, or the stem itself when none is known.
	 */
	public String getWord( String aStem );

}
