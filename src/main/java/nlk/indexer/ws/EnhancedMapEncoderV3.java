/*
 * Encodes a concept map as text in three '#'-separated sections. The first holds the cleaned
 * concept labels joined by ';', the second each concept's "upstream:index:downstream" entry joined
 * by ';', and the third the comma-separated indexes of the concepts selected in the component.
 * Label cleaning, concept order and index lists all come from the inherited encoder, so every
 * position matches its concept indexes.
 */
package nlk.indexer.ws;

import java.util.Enumeration;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalEntity;
import nlk.util.CMapComponent;

public class EnhancedMapEncoderV3 extends MapEncoderV3{

	public EnhancedMapEncoderV3(CMapComponent cmc) {
		super(cmc);
	}
	
	public EnhancedMapEncoderV3(ConceptMap cMap) {
		super(cMap);
	}

	public String getEnhancedEncodedMap() {
		int ctr = getConceptCount();
		Concept[] clist = getConceptList(ctr);
		return getEnhancedEncodedMap(ctr, clist);
	}

	/**
	 * For concepts A and B, with A linked to B and A selected, this yields "A;B#:0:1;0:1:#0".
	 */
	public String getEnhancedEncodedMap(int ctr, Concept[] clist) {
		String sencMap = "";
		String[] sprops = getEncodedPropositions(ctr, clist);
		for (int i = 0; i < ctr; ++i) {
			String sconcept = cleanUpConcept(clist[i].getLabel());
			//If the concept is empty, we replace it with an special token
			if(sconcept.trim().equals(""))
				sconcept = CONCEPT_EMPTY_TEXT;

			if (i > 0)
				sencMap += ";";
			sencMap += sconcept;
		}
		sencMap += "#";
		for (int i = 0; i < sprops.length; ++i) {
			if (i > 0)
				sencMap += ";";
			sencMap += sprops[i];
		}

		sencMap += "#";
		String additionalEncodedInfo = getAdditionalEncodedInfo(clist);
		return sencMap + additionalEncodedInfo;
	}

	/**
	 * Selection order is kept. Selected items that are not concepts, or are absent from clist, are
	 * skipped. With nothing selected the result is empty.
	 */
	protected String getAdditionalEncodedInfo(Concept[] clist) {
		Enumeration selectedConcs = _cmc.getSelectedGraphicalEntitys();
		int[] selectedIndexes = new int[clist.length];
		int lastIndex = -1;
		while (selectedConcs.hasMoreElements()) {
			GraphicalEntity ent = (GraphicalEntity) selectedConcs
					.nextElement();
			if (ent instanceof GraphicalConcept) {
				Concept conc = ((GraphicalConcept) ent).getConceptRef();
				for (int i = 0; i < clist.length; i++) {
					if (clist[i].equals(conc)) {
						selectedIndexes[++lastIndex] = i;
						break;
					}
				}
			}
		}
		String encodedIndexes = "";
		for (int i = 0; i <= lastIndex; i++) {
			encodedIndexes = encodedIndexes + selectedIndexes[i];
			encodedIndexes = encodedIndexes
					+ (i != lastIndex ? "," : "");
		}
		return encodedIndexes;
	}				

}
