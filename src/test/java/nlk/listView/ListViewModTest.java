/*
 * Starts a full client with a temporary home, loads its modules and opens a new map through the
 * edit module. It waits for the map window and its list view button, then opens the outline tab on
 * the event thread and waits for the tree to show the first concept. It then listens to the tree
 * model and adds a second concept from the test thread. Every model event must arrive on the event
 * thread.
 */
package nlk.listView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import core.TestClient;
import core.base.Core;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.util.Vector;

import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import nlk.cmap.CMapEditMod;
import nlk.cmap.CMapWnd;
import nlk.cmapSidePanel.CMapSidePanelButton;
import nlk.listView.gui.ListViewPanel;
import nlk.listView.gui.OutlinePanel;
import nlk.listView.gui.PropositionTree;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The list view of a map window in the client: the map's changes reach its outline on the Swing
 * event thread, whatever thread made them.
 */
public class ListViewModTest
{
	@Rule
	public TemporaryFolder _home = new TemporaryFolder();

	@Test
	public void aConceptAddedToTheMapReachesTheOutlineOnTheEventThread() throws Exception
	{
		// Skipped rather than failed on a headless JVM, since the client opens windows.
		assumeFalse("the client needs a display (run the tests under xvfb-run)", GraphicsEnvironment.isHeadless());
		Core core = TestClient.newCore(_home.getRoot().getAbsoluteFile().toPath());
		try
		{
			core.loadModules(Core.readModuleList(Core.MODULE_LIST_RESOURCE));
			CMapEditMod edit = (CMapEditMod)core.getModule(CMapEditMod.class.getName());
			edit.newCMap();
			final CMapWnd wnd = TestClient.waitForMapWnd(core, null);
			edit.addConcept(wnd.getCMapComponentInFocus(), "Sun", new Point(100, 100));
			// The side panel and its list view button appear some time after the window, so this
			// polls up to 300 × 100 ms, about 30 seconds.
			for (int i = 0; i < 300 && (wnd.getSidePanel() == null
			                            || wnd.getSidePanel().getSidePanelButton(ListViewMod.LIST_VIEW_PANEL_TYPE) == null); i++)
				Thread.sleep(100);
			final CMapSidePanelButton button = wnd.getSidePanel().getSidePanelButton(ListViewMod.LIST_VIEW_PANEL_TYPE);
			assertNotNull("the list view panel", button);
			final ListViewPanel lvp = (ListViewPanel)button.getSideButtonComponent();
			final JTree[] tree = new JTree[1];
			// Swing components are touched only on the event thread; the one-element array carries
			// the tree out of the lambda, which cannot assign a local.
			SwingUtilities.invokeAndWait(() -> {
				button.expandParentSidePanel();
				JTabbedPane tabs = TestClient.find(lvp, JTabbedPane.class, null);
				OutlinePanel outline = TestClient.find(lvp, OutlinePanel.class, null);
				tabs.setSelectedComponent(outline);
				tree[0] = TestClient.find(outline, PropositionTree.class, null);
			});
			// Polls up to 100 × 100 ms for two rows, so the tree holds the first concept before
			// the listener is attached.
			for (int i = 0; i < 100 && tree[0].getRowCount() < 2; i++)
				Thread.sleep(100);
			// Settling before the listener is added keeps changes still queued for Sun from being
			// counted.
			TestClient.settle();
			// A Vector is synchronized, so the event thread can add to it while the test thread
			// reads.
			final Vector<Boolean> onEventThread = new Vector<Boolean>();
			tree[0].getModel().addTreeModelListener(new TreeModelListener()
			{
				public void treeNodesChanged(TreeModelEvent e) { onEventThread.add(SwingUtilities.isEventDispatchThread()); }
				public void treeNodesInserted(TreeModelEvent e) { onEventThread.add(SwingUtilities.isEventDispatchThread()); }
				public void treeNodesRemoved(TreeModelEvent e) { onEventThread.add(SwingUtilities.isEventDispatchThread()); }
				public void treeStructureChanged(TreeModelEvent e) { onEventThread.add(SwingUtilities.isEventDispatchThread()); }
			});

			// this thread is not the event thread
			edit.addConcept(wnd.getCMapComponentInFocus(), "Moon", new Point(300, 100));
			// Waits up to 10 seconds for the first event, then settles so the rest of that burst
			// is recorded before the checks.
			for (int i = 0; i < 100 && onEventThread.isEmpty(); i++)
				Thread.sleep(100);
			TestClient.settle();
			assertTrue("the concept reached the outline: " + onEventThread, onEventThread.size() >= 1);
			// A single FALSE means some model event fired off the event thread.
			assertEquals("every change of the outline on the event thread", false, onEventThread.contains(Boolean.FALSE));
		}
		finally
		{
			// terminate runs even on failure, so the client's windows and threads do not outlive
			// the test.
			core.terminate();
		}
	}
}
