/*
 * Writes a concept map as an XML string in the layout shown in the class comment. The output holds
 * the map id and title, numbered concept and linking phrase lists, the relations, and the concepts
 * selected in an optional CMapComponent. doEncode gathers the concepts and linking phrases into
 * arrays whose positions become the ids, then resolves every node referenced by a relation or
 * selection to its position with findNodeIndex. Labels and the title go through cleanLabel, which
 * drops quotes and most punctuation before the text is placed in attributes. getEncodedMap wraps
 * the whole run, printing any exception and returning null instead.
 */
package nlk.wsServer.util;

import java.util.Enumeration;
import java.util.StringTokenizer;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.GraphicalConcept;
import nlk.base.LinkingPhrase;
import nlk.base.Node;
import nlk.util.CMapComponent;

/**
<pre>
XML scheme for a map:

<?xml version="1.0" encoding="ISO-8859-1"?>
<encodedmap version="3.0">
<mapID>123-456-789</mapID>
<mapTitle>Reports</mapTitle>
<conceptList>
  <concept label="product liability" id="0"/>
  <concept label="product defect" id="1"/>
  <concept label="something else" id="2"/>
  ...
</conceptList>
<linkingPhraseList>
  <linkingPhrase label="which can lead to" id="0"/>
  <linkingPhrase label="which can cause" id="1"/>
  ...
</linkingPhraseList>
<relationList>
  <rel fromID="0" toID="1" lpID="1"/>
  <rel fromID="0" toID="2" lpID="2"/>
  ...
</relationList>
<selectedConceptList>
  <concept id="2"/>
  ...
</selectedConceptList>
</encodedmap>

</pre>
*/
public class XmlMapEncoder
{
	public static final String INVALID_CHARS = "\r\t\n<>.,:";

    public XmlMapEncoder(ConceptMap cmap)
    {
		// Both constructors reject null up front rather than failing later inside doEncode.
		if (cmap == null)
			throw new NullPointerException("cmap");

    	_cmap = cmap;
    }

    public XmlMapEncoder(CMapComponent cmc)
    {
		if (cmc == null)
			throw new NullPointerException("cmc");

		_cmc = cmc;

    	_cmap = _cmc.getGraphicalConceptMapRef().getConceptMapRef();
    }

    public String getEncodedMap()
    {
    	try
    	{
			// Nothing is cached here, so each call re-encodes, though getConcepts hands back the
			// concept array kept from an earlier call.
			return doEncode();
		}
		catch (Exception ex)
		{
			System.out.println("XmlMapEncoder :: A problem ocurred  while trying to encode: ");
			ex.printStackTrace();
			return null;
		}
    }

	private String doEncode()
	{
		// Positions in these arrays are the id values written below.
		_concepts = getConcepts();
		_lphrases = getLinkingPhrases();

		String mapID    = _cmap.getId().toString();
		String mapTitle = _cmap.getResourceInfoRef().getResourceName();
		mapTitle = cleanLabel(mapTitle);
		
		StringBuffer sb = new StringBuffer();

		sb.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n");
		sb.append("<encodedmap version=\"3.0\">\n");
		sb.append("<mapID>").append(mapID).append("</mapID>\n");
		sb.append("<mapTitle>").append(mapTitle).append("</mapTitle>\n");

		sb.append("<conceptList>\n");
		if (_concepts != null)
		{
			String  concLabel = null;
			for (int i=0; i<_concepts.length; i++)
			{
				concLabel = _concepts[i].getLabel();
				concLabel = cleanLabel(concLabel);
				sb.append("  <concept label=\"" + concLabel + "\" id=\"" + i + "\"/>\n");
			}
		}
		sb.append("</conceptList>\n");

		sb.append("<linkingPhraseList>\n");
		if (_lphrases != null)
		{
			String  lpLabel = null;
			for (int i=0; i<_lphrases.length; i++)
			{
				lpLabel = _lphrases[i].getLabel();
				lpLabel = cleanLabel(lpLabel);
				sb.append("  <linkingPhrase label=\"" + lpLabel + "\" id=\"" + i + "\"/>\n");
			}
		}
		sb.append("</linkingPhraseList>\n");

		sb.append("<relationList>\n");

		// Relations are taken only from outgoing connections, so each link appears once, under its
		// source concept.
		for (int i=0; i<_concepts.length; i++)
		{
			Concept conc = _concepts[i];

			int currConcID = findNodeIndex(conc, _concepts);

			Enumeration connEnum = conc.getOutgoingConnectionRefs();
			while (connEnum.hasMoreElements())
			{
				Connection  conn     = (Connection)connEnum.nextElement();
				Node targetNode = conn.getSecondNodeRef();
				// Both stay -1 when there is no phrase or no target, so a direct
				// concept-to-concept link is written with lpID -1.
				int lpIndex = -1;
				int concIndex = -1;

				if ( targetNode instanceof LinkingPhrase)
				{
					LinkingPhrase lp = (LinkingPhrase)targetNode;
					lpIndex = findNodeIndex(lp, _lphrases);

					Enumeration enumAux = lp.getOutgoingConnectionRefs();
					// One rel element is written per concept reached through the phrase; a phrase
					// with no outgoing concept produces none.
					while (enumAux.hasMoreElements())
					{
						Connection lpConn = (Connection)enumAux.nextElement();
						Node secondNode = lpConn.getSecondNodeRef();
						if (secondNode instanceof Concept)
						{
							Concept targetConc = (Concept)secondNode;
							concIndex = findNodeIndex(targetConc, _concepts);
							sb.append("  <rel fromID=\"" + currConcID + 
										   "\" toID=\"" + concIndex +
										   "\" lpID=\"" + lpIndex + "\"/>\n");
						}
					}
				}
				else if ( targetNode instanceof Concept)
				{
					Concept targetConc = (Concept)targetNode;
					concIndex = findNodeIndex(targetConc, _concepts);
					sb.append("  <rel fromID=\"" + currConcID + 
								   "\" toID=\"" + concIndex +
		   						   "\" lpID=\"" + lpIndex + "\"/>\n");
				}
			}
		}
		sb.append("</relationList>\n");

		sb.append("<selectedConceptList>\n");
		if (_cmc != null)
		{
			// Selections that are not concepts are skipped; without a component the list element
			// is empty.
			Enumeration selConcEnum = _cmc.getSelectedGraphicalEntitys();
			while (selConcEnum.hasMoreElements())
			{
				Object obj = selConcEnum.nextElement();
				if (obj instanceof GraphicalConcept)
				{
					GraphicalConcept gc = (GraphicalConcept)obj;
					Concept conc = gc.getConceptRef();
					int index = findNodeIndex(conc, _concepts);
					sb.append("  <concept id=\"" + index + "\"/>\n");
				}
			}
		}
		sb.append("</selectedConceptList>\n");

		sb.append("</encodedmap>");

		return sb.toString();
	}

    /*
     * Gets the concepts from the composed ConceptMap
     */
    protected Concept[] getConcepts()
    {
    	if (_concepts != null)
    		return _concepts;

		ConceptMap cm = _cmap;

		// Sized by the concept count and filled in enumeration order, which sets each concept's
		// id.
		int size = cm.getNumConcepts();
		int i = 0;
		Concept[] concepts = new Concept[size];

		Enumeration en = cm.getConceptRefs();
		while (en.hasMoreElements())
		{
			concepts[i++] = (Concept)en.nextElement();
		}

		return concepts;
    }

    /**
     * Finds the index of the node in an array of nodes.
     * By equality, we compare Concepts and LinkingPhrases
     */
    protected int findNodeIndex(Node node, Node[] nodeArr)
    {
    	// -1 means not found; matching is by equals.
    	int idx = -1;

    	for (int i=0; i<nodeArr.length; i++)
    	{
    		if ( nodeArr[i].equals(node) )
    		{
    			idx = i;
    			break;
    		}
    	}

    	return idx;
    }

    protected String cleanLabel(String s)
    {
    	String cleanPhrase = "";
		// Splits on the listed characters, drops periods within words and rejoins with single
		// spaces. For example, "Hello, world." becomes "Hello world", and an all-punctuation label
		// becomes "".
		StringTokenizer strtok = new StringTokenizer(s, " ,:;'\"?/[]{}!@#$%^&*()=+<");
		while(strtok.hasMoreTokens())
		{
			String word =  strtok.nextToken();
			word = word.replaceAll("[.]", "");
			cleanPhrase = cleanPhrase + word + " ";
		}

		return cleanPhrase.trim();
    }

    protected LinkingPhrase[] getLinkingPhrases()
    {
		ConceptMap cm = _cmap;

		// Built anew on each call.
		int size = cm.getNumLinkingPhrases();
		int i = 0;
		LinkingPhrase[] lphrases = new LinkingPhrase[size];

		Enumeration en = cm.getLinkingPhraseRefs();
		while (en.hasMoreElements())
		{
			lphrases[i++] = (LinkingPhrase)en.nextElement();
		}

		return lphrases;
    }

    /* Instance variables */
	private Concept[] 		_concepts = null;
	private LinkingPhrase[]	_lphrases = null;
	private ConceptMap 		_cmap = null;
	/**
	 * Null when the ConceptMap constructor is used, which leaves the selected concept list empty.
	 */
	private CMapComponent 	_cmc  = null;
}
