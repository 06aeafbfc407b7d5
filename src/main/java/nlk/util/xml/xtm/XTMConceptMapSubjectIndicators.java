package nlk.util.xml.xtm;

/**
 * Published subject indicators of the concept map XTM mapping: the topic types (concept,
 * linking phrase) and the association roles (incoming: concept to linking phrase, outgoing:
 * linking phrase to concept).
 */
public interface XTMConceptMapSubjectIndicators
{
	/**
	 * Every indicator below is this base plus a fragment, so changing it changes all four.
	 */
	String CMAP_SUBJECT_BASE = "http://cmap.coginst.cyverix.edu/";

	String CONCEPT = CMAP_SUBJECT_BASE + "#concept";
	String LINKING_PHRASE = CMAP_SUBJECT_BASE + "#linkingPhrase";
	String INCOMING = CMAP_SUBJECT_BASE + "#incoming";
	String OUTGOING = CMAP_SUBJECT_BASE + "#outgoing";
}
