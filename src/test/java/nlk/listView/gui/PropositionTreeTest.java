/*
 * Builds a map in which concepts a and b both connect into one linking phrase, fills the outline
 * tree from that map, and counts the tree nodes standing for the phrase before and after
 * removeNode.
 */
package nlk.listView.gui;

import static org.junit.Assert.assertEquals;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import nlk.base.DrawingContext;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.Node;
import nlk.base.ResourceInfo;
import nlk.util.CMapCreationHelper;

import org.junit.Test;

/**
 * The outline tree of a map, kept in step with nodes added and removed.
 */
public class PropositionTreeTest
{
	@Test
	public void removingANodeUnderTwoParentsRemovesEveryCopy() throws Exception
	{
		ResourceInfo ri = new ResourceInfo("Test map", "", "owner", "creator", CMapCreationHelper.CmapMIMEType);
		GraphicalConceptMap gcm = CMapCreationHelper.createCmap(ri, null, null, null, -1, -1, null, null, null, null, null);
		GraphicalConcept a = CMapCreationHelper.addConcept(gcm, "a");
		GraphicalConcept b = CMapCreationHelper.addConcept(gcm, "b");
		GraphicalLinkingPhrase lp = CMapCreationHelper.addLinkingPhrase(gcm, "is");
		CMapCreationHelper.addConnection(a, lp, false);
		// Both connections end at lp, so the phrase sits under a and under b, and the outline
		// holds two tree nodes for it.
		CMapCreationHelper.addConnection(b, lp, false);
		a.computeGraphicalData(new DrawingContext());
		b.computeGraphicalData(new DrawingContext());
		lp.computeGraphicalData(new DrawingContext());
		PropositionTree tree = new PropositionTree(new DefaultTreeModel(new DefaultMutableTreeNode()));
		tree.initialize(gcm.getConceptMapRef());
		DefaultMutableTreeNode root = (DefaultMutableTreeNode)tree.getModel().getRoot();
		assertEquals(2, copies(root, lp.getNodeRef()));

		// removeNode has to drop every tree node that stands for lp, not only the first one found,
		// for the count to fall from 2 to 0.
		tree.removeNode(lp.getNodeRef());
		assertEquals(0, copies(root, lp.getNodeRef()));
	}

	/**
	 * Counts by identity with == over a depth-first walk of the whole tree, skipping tree nodes of
	 * any other type.
	 */
	private static int copies(DefaultMutableTreeNode root, Node node)
	{
		int n = 0;
		for (Enumeration en = root.depthFirstEnumeration(); en.hasMoreElements();)
		{
			Object tn = en.nextElement();
			if (tn instanceof PropositionTreeNode && ((PropositionTreeNode)tn).getNode() == node)
				n++;
		}
		return n;
	}
}
