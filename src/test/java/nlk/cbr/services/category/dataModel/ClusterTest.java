/*
 * Merges two one-document clusters whose only keyword has weights 1.0 and 0.0, then checks the
 * merged size and weight.
 */
package nlk.cbr.services.category.dataModel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Clusters of documents: merging two averages their representatives by the size of each side.
 */
public class ClusterTest
{
	@Test
	public void mergingTwoSingleDocumentClustersWeighsBothSidesEqually()
	{
		Cluster a = new Cluster(rep("sun", 1.0f));
		Cluster b = new Cluster(rep("sun", 0.0f));

		a.merge(b);

		assertEquals(2, a.getSize());
		KeywordRep sun = (KeywordRep) a.getClusterRep()._sparseVector.elementAt(0);
		// Each side has size 1, so the merged weight is (1 × 1.0 + 1 × 0.0) / 2 = 0.5.
		assertEquals(0.5f, sun.getAdjWeight(), 0.0001f);
	}

	private static DocumentRep rep(String keyword, float adjWeight)
	{
		DocumentRep rep = new DocumentRep();
		KeywordRep k = new KeywordRep(keyword, 1);
		k.setAdjWeight(adjWeight);
		rep._sparseVector.addElement(k);
		return rep;
	}
}
