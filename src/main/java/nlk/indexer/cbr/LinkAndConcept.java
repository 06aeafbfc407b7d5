/*
 * Holds one hop of a concept map link: a linking phrase and the concept on its far side, each
 * given by id and label. The class defines no equals or hashCode, so sets of these compare by
 * instance.
 */
package nlk.indexer.cbr;

import java.io.Serializable;

import nlk.base.ObjectId;

public class LinkAndConcept implements Serializable
{
	// Stores the ObjectId of the LinkingPhrase
	protected ObjectId	_linkingPhraseId;

	// Stores the ObjectId of the Concept
	protected ObjectId	_conceptId;

	/**
	 * MapEntries fills this label with carriage returns and line feeds already turned into spaces.
	 */
	protected String	_linkingPhraseLabel;

	protected String	_conceptLabel;

	public LinkAndConcept(ObjectId linkingPhraseId, ObjectId conceptId, String linkingPhraseLabel, String conceptLabel)
	{
		_linkingPhraseId = linkingPhraseId;
		_conceptId = conceptId;
		_linkingPhraseLabel = linkingPhraseLabel;
		_conceptLabel = conceptLabel;
	}

	public String getLinkingPhraseLabel()
	{
		return _linkingPhraseLabel;
	}

	public ObjectId getLinkingPhraseId()
	{
		return _linkingPhraseId;
	}

	public String getConceptLabel()
	{
		return _conceptLabel;
	}

	public ObjectId getConceptId()
	{
		return _conceptId;
	}
}
