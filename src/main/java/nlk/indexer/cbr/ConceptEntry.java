package nlk.indexer.cbr;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.net.URL;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import nlk.base.ObjectId;

// ConceptEntry: stores a concept of a concept map together with its
// server, project, resource, links and resource groups

public class ConceptEntry implements Serializable
{
	// Stores the concept label
	protected String		_conceptLabel;

	// Stores the id of the concept in question
	protected ObjectId	_conceptId;

	// Stores the id of the server
	protected ObjectId	_serverId;

	// Stores the id of the project
	protected ObjectId	_projectId;

	// Stores the id of the resource
	protected ObjectId	_resourceId;

	// Stores the HashSet of outgoing links
	protected HashSet		_outLinks;

	// Stores the HashSet of incoming links
	protected HashSet		_inLinks;

	// Stores the HashSet of ResourceGroups
	protected HashSet		_resourceGroups;

	/**
	 * Keeps the given sets by reference, so later changes made by the caller show through.
	 */
	public ConceptEntry(ObjectId conceptId, String conceptLabel, ObjectId serverId, ObjectId projectId, ObjectId resourceId, HashSet outLinks, HashSet inLinks, HashSet resourceGroups)
	{
		_conceptId = conceptId;
		_conceptLabel = conceptLabel;
		_serverId = serverId;
		_projectId = projectId;
		_resourceId = resourceId;
		_outLinks = outLinks;
		_inLinks = inLinks;
		_resourceGroups = resourceGroups;
	}

	// writes the concept, its linking phrases and propositions in a readable form
	public void dump(BufferedWriter conceptFile, BufferedWriter linkFile, BufferedWriter propFile) throws IOException
	{
		conceptFile.write(_conceptLabel + "\n");
		for (Iterator i = _outLinks.iterator(); i.hasNext();)
		{
			LinkAndConcept lac = (LinkAndConcept) i.next();
			linkFile.write(lac.getLinkingPhraseLabel() + "\n");
			propFile.write("[" + _conceptLabel + "] " + lac.getLinkingPhraseLabel() + " [" + lac.getConceptLabel() + "]\n");
		}
	}

	public ObjectId getConceptId()
	{
		return _conceptId;
	}

	public ObjectId getProjectId()
	{
		return _projectId;
	}

	public ObjectId getServerId()
	{
		return _serverId;
	}

	public ObjectId getResourceId()
	{
		return _resourceId;
	}

	public String getConceptLabel()
	{
		return _conceptLabel;
	}

	public HashSet getOutLinks()
	{
		return _outLinks;
	}

	public HashSet getInLinks()
	{
		return _inLinks;
	}

	public HashSet getResourceGroups()
	{
		return _resourceGroups;
	}

	/** Returns a set containing all of the non stop keywords in the string **/
	public static HashSet getKeywords(String concept)
	{
		// Loads the stop list lazily on first use. This is not synchronized, so two threads
		// calling at once may both load it.
		if (_stopwords == null)
			init();

		HashSet keywords = new HashSet(10);

		// Splits on spaces and punctuation, keeping letters, digits and underscores. Keywords are
		// lowercased, so "Cell" and "cell" collapse to one keyword.
		StringTokenizer tokenizer = new StringTokenizer(concept, " \\;,[]()<>{}-=?.\"!/\r\n'*:@\t+#%$^&~", false);
		while (tokenizer.hasMoreElements())
		{
			String token = tokenizer.nextToken();
			if (isKeyword(token))
				keywords.add(token.toLowerCase());
		}

		return keywords;
	}

	private static void init()
	{
		_stopwords = new Hashtable(100);

		URL resourceURL = ConceptEntry.class.getResource(STOPWORDS);
		// With the stop list missing, an empty table is kept, so no word is ever filtered as a
		// stop word and no reload is tried.
		if (resourceURL == null)
		{
			System.err.println("Missing stop list file '" + STOPWORDS + "'");
			return;
		}

		try
		{
			// Reads the file in the platform default charset. A failure partway leaves whatever
			// words were read before it.
			Reader iReader = new InputStreamReader(resourceURL.openStream());
			BufferedReader bReader = new BufferedReader(iReader);
			String word;
			while ((word = bReader.readLine()) != null)
				_stopwords.put(word.trim(), "");

			bReader.close();
		}
		catch (Exception xcp)
		{
			xcp.printStackTrace();
		}
	}

	/**
	 * Single characters, stop words and tokens containing any digit are rejected. Stop words are
	 * compared in lower case, so the stop file must be lowercase.
	 */
	private static boolean isKeyword(String token)
	{
		if (token.length() == 1)
			return false;

		if (_stopwords.containsKey(token.toLowerCase()))
			return false;

		if (!isAlphabetic(token))
			return false;

		return true;
	}

	private static boolean isAlphabetic(String token)
	{
		// Rejects a token holding any digit, so "mp3" is dropped even though it is mostly letters.
		int numChars = token.length();
		for (int i = 0; i < numChars; i++)
		{
			if (Character.isDigit(token.charAt(i)))
				return false;
		}

		return true;
	}

	private static Hashtable	_stopwords;

	private static final String	STOPWORDS	= "stopwords.txt";
}
