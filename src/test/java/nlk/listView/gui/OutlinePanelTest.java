/*
 * Builds a map with two concepts joined by a linking phrase, computes their graphical data and
 * gives the map to a new OutlinePanel. It listens to the panel's tree model and then shows the
 * panel in a frame on the event thread. At least three model events must follow, all on the event
 * thread.
 */
package nlk.listView.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import nlk.base.DrawingContext;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.ResourceInfo;
import nlk.util.CMapCreationHelper;

import org.junit.Test;

/**
 * The outline panel, shown in a window: its tree is filled from the map when it is first shown.
 */
public class OutlinePanelTest
{
	@Test
	public void theTreeIsFilledOnTheEventThreadWhenThePanelIsShown() throws Exception
	{
		assumeFalse("the panel needs a display (run the tests under xvfb-run)", GraphicsEnvironment.isHeadless());
		ResourceInfo ri = new ResourceInfo("Test map", "", "owner", "creator", CMapCreationHelper.CmapMIMEType);
		GraphicalConceptMap gcm = CMapCreationHelper.createCmap(ri, null, null, null, -1, -1, null, null, null, null, null);
		GraphicalConcept a = CMapCreationHelper.addConcept(gcm, "a");
		GraphicalConcept b = CMapCreationHelper.addConcept(gcm, "b");
		GraphicalLinkingPhrase lp = CMapCreationHelper.addLinkingPhrase(gcm, "is");
		// Concept, linking phrase and concept joined in this order form the proposition a is b.
		CMapCreationHelper.addConnection(a, lp, false);
		CMapCreationHelper.addConnection(lp, b, false);
		a.computeGraphicalData(new DrawingContext());
		b.computeGraphicalData(new DrawingContext());
		lp.computeGraphicalData(new DrawingContext());

		final OutlinePanel panel = new OutlinePanel();
		panel.initializeTree(gcm.getConceptMapRef());
		// The tree is reached by position, through the panel's first child, a scroll pane, and its
		// viewport, so a change to the panel's layout breaks this cast.
		final PropositionTree tree = (PropositionTree)((JScrollPane)panel.getComponent(0)).getViewport().getView();
		// A Vector is synchronized, so the event thread can add to it while the test thread reads.
		final Vector<Boolean> onEventThread = new Vector<Boolean>();
		tree.getModel().addTreeModelListener(new TreeModelListener()
		{
			public void treeNodesChanged(TreeModelEvent e) { onEventThread.add(SwingUtilities.isEventDispatchThread()); }
			public void treeNodesInserted(TreeModelEvent e) { onEventThread.add(SwingUtilities.isEventDispatchThread()); }
			public void treeNodesRemoved(TreeModelEvent e) { onEventThread.add(SwingUtilities.isEventDispatchThread()); }
			public void treeStructureChanged(TreeModelEvent e) { onEventThread.add(SwingUtilities.isEventDispatchThread()); }
		});
		final JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			// Hiding the panel before it is added and showing it after the frame is visible makes
			// the tree fill when the panel becomes shown, which is the case under test.
			panel.setVisible(false);
			frame.getContentPane().add(panel);
			frame.pack();
			frame.setVisible(true);
			panel.setVisible(true);
		});
		// Polls up to 10 seconds for three events, then waits half a second more so that late
		// events, on any thread, are still recorded.
		for (int i = 0; i < 100 && onEventThread.size() < 3; i++)
			Thread.sleep(100);
		Thread.sleep(500);
		// The frame is disposed on the event thread before the assertions, so a failure leaves no
		// window open.
		SwingUtilities.invokeAndWait(() -> frame.dispose());
		assertTrue("the tree was filled: " + onEventThread, onEventThread.size() >= 3);
		assertEquals("every change of the tree on the event thread", false, onEventThread.contains(Boolean.FALSE));
	}
}
