/*
 * Builds a small map in which concept Alpha points through the linking phrase "is" to concept
 * Beta, and checks how a CMapComponent shows and edits it. buildMap runs before every test, and
 * each test makes its own component over that map, so moves, selections and removals never carry
 * over from one test to the next. Drawing goes through render, which paints the component into an
 * off-screen image of the same size. Pixel checks read a point just inside a node's left edge and
 * judge its colour with isRed; only Alpha has a red background, so a red pixel shows where Alpha
 * was drawn.
 */
package nlk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.DrawingContext;
import nlk.base.ExtColor;
import nlk.base.ExtPoint;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.GraphicalResourceLink;
import nlk.base.ResourceGroup;
import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;
import nlk.base.ResourceReference;
import nlk.base.StyleSheet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A map built in code (Alpha -is-> Beta), shown off screen by a CMapComponent.
 */
public class CMapComponentTest
{
	/**
	 * The map under test, built again by buildMap before each test.
	 */
	private GraphicalConceptMap _gcm;
	/**
	 * Alpha is centred at (100,100) with a red background, Beta at (350,300), and the phrase at
	 * (225,200).
	 */
	private GraphicalConcept _gcA;
	private GraphicalConcept _gcB;
	private GraphicalLinkingPhrase _glp;
	/**
	 * _gcon1 joins Alpha to the phrase and _gcon2 joins the phrase to Beta; removing Beta also
	 * takes _gcon2.
	 */
	private GraphicalConnection _gcon1;
	private GraphicalConnection _gcon2;

	@BeforeClass
	public static void headless()
	{
		// The headless property only has effect if it is set before AWT first checks it, so it is
		// set once before any test in the class runs.
		System.setProperty("java.awt.headless", "true");
	}

	@Before
	public void buildMap() throws Exception
	{
		ResourceInfo ri = new ResourceInfo("Test map", "", "owner", "creator", CMapCreationHelper.CmapMIMEType);
		_gcm = CMapCreationHelper.createCmap(ri, null, null, null, -1, -1, null, null, null, null, null);
		_gcA = CMapCreationHelper.addConcept(_gcm, "Alpha");
		_gcA.setX(100);
		_gcA.setY(100);
		// a red concept, to find it in the image
		StyleSheet ss = new StyleSheet();
		// The new sheet is chained to the map's sheet and then overrides only the background
		// colour, so Alpha keeps every other style of the map.
		ss.setParent(_gcm.getStyleSheet());
		ss.put(GraphicalConcept.CONCEPT_BACKGROUND_COLOR, new ExtColor(Color.red));
		_gcA.setStyleSheet(ss);
		_gcB = CMapCreationHelper.addConcept(_gcm, "Beta");
		_gcB.setX(350);
		_gcB.setY(300);
		_glp = CMapCreationHelper.addLinkingPhrase(_gcm, "is");
		_glp.setX(225);
		_glp.setY(200);
		_gcon1 = CMapCreationHelper.addConnection(_gcA, _glp, false);
		_gcon2 = CMapCreationHelper.addConnection(_glp, _gcB, false);
	}

	private static BufferedImage render(CMapComponent cmc)
	{
		// The image is exactly the component's size, so one image pixel is one component pixel;
		// after setScaleFactor the size grows and the image covers the scaled drawing.
		Dimension d = cmc.getSize();
		// A fresh TYPE_INT_RGB image starts all black, so any white pixel read later was painted
		// by the component.
		BufferedImage bi = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		cmc.paint(g);
		g.dispose();
		return bi;
	}

	private static boolean isRed(int rgb)
	{
		Color c = new Color(rgb);
		// The bounds allow for some blending. Pure red (255,0,0) passes, white (255,255,255) fails
		// on green, and black fails on red.
		return c.getRed() > 200 && c.getGreen() < 60 && c.getBlue() < 60;
	}

	/** Pixel inside the left edge of the node's frame, where only its background shows. */
	private static Point insideLeftEdge(Rectangle r)
	{
		// For bounds x=60, y=85, width 80, height 30 this gives (65,100): five pixels inside the
		// frame at its mid-height.
		return new Point(r.x + 5, r.y + r.height / 2);
	}

	@Test
	public void rendersConceptsWhereTheMapPutsThem()
	{
		CMapComponent cmc = new CMapComponent(_gcm);
		Dimension d = cmc.getSize();
		// The canvas is at least 500 by 500 even though the farthest node centre is (350,300).
		assertTrue("sized to the canvas", d.width >= 500 && d.height >= 500);
		BufferedImage bi = render(cmc);
		DrawingContext dc = cmc.getDrawingContext();
		Rectangle rA = _gcA.getBounds(dc);
		// A frame that contains its centre shows that getBounds uses the same coordinates that
		// setX and setY set.
		assertTrue("Alpha's frame holds its center", rA.contains(100, 100));
		Point p = insideLeftEdge(rA);
		assertTrue("Alpha is drawn red at its place", isRed(bi.getRGB(p.x, p.y)));
		Rectangle rB = _gcB.getBounds(dc);
		Point pB = insideLeftEdge(rB);
		// getRGB returns the alpha byte as well (0xff for an opaque pixel), so the mask keeps only
		// the colour before it is compared with white.
		int rgbB = bi.getRGB(pB.x, pB.y) & 0xffffff;
		assertTrue("Beta is drawn, not red", rgbB != 0xffffff && !isRed(rgbB));
		// nothing far from the entities
		assertEquals(0xffffff, bi.getRGB(480, 20) & 0xffffff);
		assertFalse(isRed(bi.getRGB(pB.x, pB.y)));
	}

	@Test
	public void scaleFactorScalesTheImage()
	{
		CMapComponent cmc = new CMapComponent(_gcm);
		// Alpha's bounds are read before scaling, so they are in map coordinates at 1:1.
		Rectangle rA = _gcA.getBounds(cmc.getDrawingContext());
		cmc.setScaleFactor(2.0);
		assertTrue(cmc.getSize().width >= 1000);
		BufferedImage bi = render(cmc);
		Point p = insideLeftEdge(rA);
		// At scale 2, a map point (65,100) is painted at component point (130,200).
		assertTrue(isRed(bi.getRGB(2 * p.x, 2 * p.y)));
		// ComponentToMap undoes the scale: (130,200) at factor 2 maps back to (65,100).
		assertEquals(new Point(p.x, p.y), cmc.ComponentToMap(new Point(2 * p.x, 2 * p.y)));
	}

	@Test
	public void hitTestingFindsTheTopmostEntity()
	{
		CMapComponent cmc = new CMapComponent(_gcm);
		// Each node centre hits that node.
		assertSame(_gcA, cmc.getEntityAt(new Point(100, 100)));
		assertSame(_gcB, cmc.getEntityAt(new Point(350, 300)));
		assertSame(_glp, cmc.getEntityAt(new Point(225, 200)));
		// A point that hits no entity returns the map itself, not null.
		assertSame("empty space is the map", _gcm, cmc.getEntityAt(new Point(480, 20)));
		// A lookup by the concept's id returns the same graphical object that hit testing returns.
		assertSame(_gcA, cmc.getGraphicalEntity(_gcA.getConceptRef().getId()));
	}

	@Test
	public void selectingAndMovingAnEntity()
	{
		CMapComponent cmc = new CMapComponent(_gcm);
		// The result maps a selection name to a Vector of the entities whose selection changed.
		Hashtable htChanged = cmc.selectGraphicalEntity(_gcA);
		Vector v = (Vector) htChanged.get(DrawingContext.DEFAULT_SELECTION_NAME);
		assertNotNull(v);
		assertTrue(v.contains(_gcA));
		assertTrue(cmc.isGraphicalEntitySelected(_gcA));
		assertFalse(cmc.isGraphicalEntitySelected(_gcB));

		// Only Alpha is selected, so only Alpha moves, from (100,100) by (60,40) to (160,140).
		// Element 0 of each vector in the result describes the same entity.
		Hashtable htMoved = cmc.moveSelectedGraphicalEntitysBy(60, 40);
		assertEquals(1, ((Vector) htMoved.get("moved_entities")).size());
		assertEquals(new ExtPoint(100, 100), ((Vector) htMoved.get("orig_pos_info")).elementAt(0));
		assertEquals(new ExtPoint(160, 140), ((Vector) htMoved.get("new_pos_info")).elementAt(0));
		assertEquals(160, _gcA.getX());
		assertEquals(140, _gcA.getY());

		BufferedImage bi = render(cmc);
		Rectangle rA = _gcA.getBounds(cmc.getDrawingContext());
		assertTrue(rA.contains(160, 140));
		Point p = insideLeftEdge(rA);
		assertTrue("drawn at its new place", isRed(bi.getRGB(p.x, p.y)));
		// This x is the left-edge probe for a frame of the same width centred on the old position
		// (100,100).
		assertFalse("not at its old place", isRed(bi.getRGB(100 - rA.width / 2 + 5, 100)));
		assertSame(_gcA, cmc.getEntityAt(new Point(160, 140)));

		// Unselecting returns the entities it released under the default selection name, as
		// selecting did.
		Hashtable htOff = cmc.unSelectAllGraphicalEntitys();
		assertTrue(((Vector) htOff.get(DrawingContext.DEFAULT_SELECTION_NAME)).contains(_gcA));
		// An empty selection enumeration shows that nothing stays selected.
		assertFalse(cmc.getSelectedGraphicalEntitys().hasMoreElements());
	}

	@Test
	public void removedEntitiesComeBackWhenAddedAgain() throws Exception
	{
		CMapComponent cmc = new CMapComponent(_gcm);
		// The removed entities come back under "normal_entities". They include the connection that
		// ends at Beta, so that connection is not left without an end.
		Hashtable htRemoved = cmc.removeGraphicalEntity(_gcB);
		Vector vRemoved = (Vector) htRemoved.get("normal_entities");
		assertTrue(vRemoved.contains(_gcB));
		assertTrue("its connection goes with it", vRemoved.contains(_gcon2));
		// Removal reaches the concept map underneath as well as the display.
		assertFalse(_gcm.getConceptMapRef().containsConceptRef(_gcB.getConceptRef().getId()));
		assertSame(_gcm, cmc.getEntityAt(new Point(350, 300)));

		// Adding the removed vector back restores exactly two entities, Beta and _gcon2.
		Vector vAdded = cmc.addVectorOfGraphicalEntities(vRemoved, null, false, true);
		assertEquals(2, vAdded.size());
		assertSame(_gcB, cmc.getEntityAt(new Point(350, 300)));
		// Re-adding _gcon2 links it again as an outgoing connection of the phrase.
		assertTrue(_glp.getNodeRef().containsOutgoingConnection(_gcon2.getConnectionRef().getId()));
	}
	@Test
	public void aLinkAddedToANodeGoesIntoTheNodesGroupForItsType() throws Exception
	{
		CMapComponent cmc = new CMapComponent(_gcm);
		MIMEType mt = new MIMEType("text", "plain");
		Vector vAdded = new Vector();
		// Each pass makes one resource link with fresh ids and the same MIME type, ties its
		// graphical form to the map, and adds it onto Alpha.
		for (int i = 0; i < 2; i++)
		{
			ResourceLink rl = new ResourceLink(new ObjectId());
			rl.setResourceReferenceRef(new ResourceReference(new ObjectId(), new ObjectId(), new ObjectId()));
			rl.setCachedResourceMIMEType(mt);
			GraphicalResourceLink grl = new GraphicalResourceLink(rl, mt);
			rl.addGraphicalRepRef(_gcm, grl);
			vAdded.addAll(cmc.addVectorOfGraphicalEntities(new Vector(java.util.Arrays.asList(grl)), _gcA, false, false));
		}
		assertEquals(2, vAdded.size());
		java.util.Enumeration groups = _gcA.getNodeRef().getResourceGroupRefs();
		// The first and only group must hold both links, so the second link joined the group made
		// for the first.
		ResourceGroup rg = (ResourceGroup) groups.nextElement();
		assertFalse("one group for both", groups.hasMoreElements());
		assertEquals(2, java.util.Collections.list(rg.getResourceLinkRefs()).size());
	}
}
