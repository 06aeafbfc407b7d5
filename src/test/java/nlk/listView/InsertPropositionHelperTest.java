/*
 * Builds a 3000 by 1000 map component holding one concept at (1100, 100), shows it in an 800 by
 * 600 viewport scrolled to x 1000, and checks that locateNewNode places a new concept inside the
 * area the component reports as viewable.
 */
package nlk.listView;

import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JViewport;

import nlk.base.Concept;
import nlk.base.DrawingContext;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.ResourceInfo;
import nlk.util.CMapComponent;
import nlk.util.CMapCreationHelper;

import org.junit.Test;

/**
 * Places for the concepts that the list view adds to a map.
 */
public class InsertPropositionHelperTest
{
	@Test
	public void newConceptIsPlacedInTheViewScrolledRight() throws Exception
	{
		ResourceInfo ri = new ResourceInfo("Test map", "", "owner", "creator", CMapCreationHelper.CmapMIMEType);
		GraphicalConceptMap gcm = CMapCreationHelper.createCmap(ri, null, null, null, -1, -1, null, null, null, null, null);
		GraphicalConcept a = CMapCreationHelper.addConcept(gcm, "a");
		a.setX(1100);
		a.setY(100);
		a.computeGraphicalData(new DrawingContext());
		CMapComponent cmc = new CMapComponent(gcm);
		cmc.setSize(3000, 1000);
		JViewport vp = new JViewport();
		vp.setView(cmc);
		vp.setSize(800, 600);
		// Scrolling right by 1000 means the viewable area taken from the component no longer
		// starts at x 0, so a placement that assumed an unscrolled view would fall outside it.
		vp.setViewPosition(new Point(1000, 0));
		Rectangle view = cmc.getViewableArea();

		GraphicalConcept gc = new GraphicalConcept(new Concept("b"));
		gc.computeGraphicalData(new DrawingContext());
		Point p = new InsertPropositionHelper(cmc, null).locateNewNode(gc);
		assertTrue(p + " in " + view, view.contains(p));
	}
}
