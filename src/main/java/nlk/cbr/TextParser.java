/*
 * Loads three stop lists from class resources on first use and splits concept labels or linking
 * phrases into lowercased keywords, leaving out stop-list words, one-character tokens, tokens with
 * digits and bracketed text. The three lists are shared static state filled by init through
 * loadStoplist. Each public method checks its own list and runs init when that list is null. init
 * loads all three lists and stops at the first missing file.
 */
package nlk.cbr;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class TextParser
{
	/**
	 * Each list maps a trimmed line of its file to an empty string, so only the keys matter.
	 * Lookups use lowercased tokens, so only lowercase entries can match.
	 */
	private static Hashtable _stoplistConcepts;
	private static Hashtable _stoplistLinkingPhrases;
	private static Hashtable _stoplistProps;
	
	public static Vector getKeywordsFromConcept(String concept)
	{
		if (_stoplistConcepts == null)
			init();

		return extractKeywords(concept, _stoplistConcepts);
	}
	
	public static Vector getKeywordsFromLinkingPhrase(String linkingPhrase)
	{
		if (_stoplistLinkingPhrases == null)
			init();

		return extractKeywords(linkingPhrase, _stoplistLinkingPhrases);
	}
	
	/**
	 * This is a prop if it begins with anything in the stop list.
	 */
	public static boolean isValidLinkingPhrase(String label)
	{
		if (_stoplistProps == null)
			init();

		// Delimiters are not returned here, so the first token is the first word. A label that is
		// empty or holds only delimiters has no token and yields false.
		StringTokenizer stringTokenizer = new StringTokenizer(label, " \\;,[]()<>{}-=?.\"!/\r\n'*:@\t+-#$%^&~");
		if (stringTokenizer.hasMoreTokens())
		{
			String token = stringTokenizer.nextToken().toLowerCase();
			// Only the first word is looked up; later words never change the result.
			if (!_stoplistProps.containsKey(token)) return true;
		}
		
		return false;
	}

	private static boolean _modified = false;

	private static final String STOPLIST_LINKING_PHRASES = "stoplistLinkingPhrases.txt";
	
	private static final String STOPLIST_CONCEPTS = "stoplistConcepts.txt";

	private static final String STOPLIST_PROPS = "stoplistProps.txt";

	private static Vector extractKeywords(String label, Hashtable stoplist)
	{
		Vector keywords = new Vector(10);
		// Passing true returns each delimiter as a one-character token, so quotes and brackets can
		// be seen here, and isKeyword later rejects them by length. Example, if no word is in the
		// stop list: 'Solar panels (2010) x' gives solar and panels, because the bracket content
		// is skipped and x has one character.
		StringTokenizer tokenizer = new StringTokenizer(
			label, " \\;,[]()<>{}-=?.\"!/\r\n'*:@\t+#%$^&~", true);
		while (tokenizer.hasMoreElements())
		{
			String token = tokenizer.nextToken();
			// Both helpers read from this same tokenizer up to the closing mark, so this loop
			// resumes after it.
			if (token.equals("\"")) parseQuote(tokenizer, keywords);
			if (token.equals("(") || token.equals("[") || token.equals("{")) parseBracket(tokenizer, keywords);
			if (isKeyword(token, stoplist))
				keywords.addElement(token.toLowerCase());
		}

		return keywords;
	}
	
	private static void init()
	{
		_stoplistConcepts = new Hashtable(100);
		// If the concepts file is missing, init returns before the other two lists are created.
		// They stay null, so the next call that needs them runs init again.
		URL resource = TextParser.class.getResource(STOPLIST_CONCEPTS);
		if (resource == null)
		{
			System.err.println("Missing stop list file 'stoplistConcepts.txt'");
			return;
		}
		loadStoplist(resource, _stoplistConcepts);

		_stoplistLinkingPhrases = new Hashtable(100);
		resource = TextParser.class.getResource(STOPLIST_LINKING_PHRASES);
		if (resource == null)
		{
			System.err.println("Missing stop list file 'stoplistLinkingPhrases.txt'");
			return;
		}
		loadStoplist(resource, _stoplistLinkingPhrases);

		_stoplistProps = new Hashtable(103);
		resource = TextParser.class.getResource(STOPLIST_PROPS);
		if (resource == null)
		{
			System.err.println("Missing stop list file 'stoplistProps.txt'");
			return;
		}
		loadStoplist(resource, _stoplistProps);
	}
	
	private static void loadStoplist(URL resource, Hashtable stoplist)
	{
		try
		{
			Reader iReader = new InputStreamReader(resource.openStream());
			BufferedReader bReader = new BufferedReader(iReader);
			String word;
			// An I/O error is printed, and the lines read before it stay in the list.
			while((word = bReader.readLine()) != null)
				stoplist.put(word.trim(), "");
			bReader.close();			
		}
		catch(Exception xcp)
		{
			xcp.printStackTrace();
		}
	}

	private static boolean isDelimiter(String token)
	{
		String delimiters = new String(" \\;,[]()<>{}-=?.\"!/\r\n'*:@\t+#%$^&~");
		if (token.length() == 1 && delimiters.indexOf(token) >= 0)
			return true;

		return false;
	}

	private static void parseQuote(StringTokenizer tokenizer, Vector keywords)
	{
		int numProcessedWords = 0;
		Vector parsedKeywords = new Vector(5);
		while (tokenizer.hasMoreElements())
		{
			// Delimiter tokens such as spaces reach this count, and because a space has no digit
			// it is also stored. Example: '"heat"' stores one token with a count of one and adds
			// heat. '"heat flow"' gives heat, a space and flow, a count of three, so nothing is
			// added. Quoted words skip the stop-list and length checks, and an unclosed quote
			// consumes the rest of the label.
			String token = tokenizer.nextToken();
			if (token.equals("\""))
			{
				// The count includes non-alphabetic tokens that were not stored, so the stored
				// list can hold fewer entries than the count and is checked as well.
				if (numProcessedWords == 1 && parsedKeywords.size() == 1)
					keywords.addElement(((String)parsedKeywords.elementAt(0)).toLowerCase());
				else if(numProcessedWords == 2 && parsedKeywords.size() == 2)
				{
					keywords.addElement(((String)parsedKeywords.elementAt(0)).toLowerCase());
					keywords.addElement(((String)parsedKeywords.elementAt(1)).toLowerCase());
				}
				return;
			}
			if (isAlphabetic(token))
				parsedKeywords.addElement(token);
			numProcessedWords++;
		}
	}
	
	private static void parseBracket(StringTokenizer tokenizer, Vector keywords)
	{
		// Nesting is not tracked: the first closing bracket of any kind ends the skip, and an
		// unclosed bracket consumes the rest of the label.
		while (tokenizer.hasMoreElements())
		{
			String token = tokenizer.nextToken();
			if (token.equals(")") || token.equals("}") || token.equals("]"))
				return;
		}
	}
	
	private static boolean isKeyword(String token, Hashtable stoplist)
	{
		// The length test rejects every returned delimiter. The stop-list test ignores case
		// because the token is lowercased first.
		if (token.length() == 1)
			return false;
		else if (stoplist.containsKey(token.toLowerCase()))
			return false;
		else if (!isAlphabetic(token))
			return false;
		else
			return true;
	}

	private static boolean isAlphabetic(String token)
	{
		int numChars = token.length();
		for (int i = 0; i < numChars; i++)
		{
			// Only a digit rejects a token; letters, punctuation and spaces pass. So 'abc2' fails
			// and 'x' passes.
			if (Character.isDigit(token.charAt(i)))
				return false;
		}
		
		return true;
	}
}
