/*
 * Covers two paths through CollaborationMod. The first starts a full client core, opens a new map
 * and runs File/Save Chat on a background thread, while the test thread finds the file chooser and
 * the message pane among showing windows and answers them on the EDT; it checks the message and
 * that the chosen file keeps its contents. The second registers a collaboration client under a
 * map's resource id, swaps the map's ResourceInfo as Save As does, and checks that the module
 * moves the client to the new id.
 */
package nlk.synCollab.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import core.TestClient;
import core.base.Core;
import core.event.MenuItemChosenEvt;
import nlk.base.ResourceInfo;
import nlk.cmap.CMapEditMod;
import nlk.cmap.CMapWnd;
import nlk.event.cmap.CMapMapSavedEvt;
import nlk.resio.ServerProcess;
import nlk.util.CMapComponent;
import nlk.util.CMapCreationHelper;

/**
 * The collaboration module in a client session: saving the chat of a map window, and a save of a
 * shared map.
 */
public class CollaborationModTest
{
	@Test
	public void savingTheChatOfAMapWithoutOneSaysSoAndLeavesTheFile() throws Exception
	{
		assumeFalse("the client needs a display (run the tests under xvfb-run)", GraphicsEnvironment.isHeadless());
		Path dir = Files.createTempDirectory("savechat");
		// Known earlier contents make any write to the chosen file show up in the final check.
		Path chat = Files.write(dir.resolve("chat.txt"), "earlier notes".getBytes(StandardCharsets.ISO_8859_1));
		Core core = TestClient.newCore(dir.resolve("home"));
		try {
			// The full module list brings in both the map editor and the collaboration module.
			core.loadModules(Core.readModuleList(Core.MODULE_LIST_RESOURCE));
			CMapEditMod edit = (CMapEditMod) core.getModule(CMapEditMod.class.getName());
			edit.newCMap();
			// The map window has to exist, and pending UI work has to settle, before the menu
			// event can name that window.
			CMapWnd wnd = TestClient.waitForMapWnd(core, null);
			TestClient.settle();
			CollaborationMod mod = (CollaborationMod) core.getModule(CollaborationMod.class.getName());
			// File/Save Chat on the new map, which is not under collaboration, choosing the file
			Thread save = new Thread(() -> mod.handleSaveChat(new MenuItemChosenEvt("File/SaveChat", wnd)));
			// handleSaveChat waits on dialogs that this thread must answer, so it runs on its own
			// thread.
			save.start();
			JFileChooser chooser = waitFor(JFileChooser.class);
			// The file is chosen and approved on the EDT, as Swing components require.
			SwingUtilities.invokeAndWait(() -> {
				chooser.setSelectedFile(chat.toFile());
				chooser.approveSelection();
			});
			JOptionPane message = waitFor(JOptionPane.class);
			assertEquals("Collaboration is not available.", message.getMessage());
			// Closing the message's window lets handleSaveChat return, and join then waits up to
			// 10 s for its thread.
			SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(message).dispose());
			save.join(10000);
			// Unchanged contents show that no chat was written for a map without collaboration.
			assertEquals("earlier notes", new String(Files.readAllBytes(chat), StandardCharsets.ISO_8859_1));
		}
		finally {
			// The core is stopped and the temp folder deleted even when an assertion fails.
			core.terminate();
			ServerProcess.delete(dir);
		}
	}

	@Test
	public void aSharedMapSavedAsANewResourceKeepsItsClient() throws Exception
	{
		ResourceInfo opened = new ResourceInfo("Shared map", "", "owner", "creator", CMapCreationHelper.CmapMIMEType);
		// The map component is built directly, without a running core.
		CMapComponent cmc = new CMapComponent(CMapCreationHelper.createCmap(opened, null, null, null, -1, -1, null,
			null, null, null, null));
		// the map's collaboration client, as the module keeps it (the client's state is not used)
		Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		// allocateInstance creates the client without running any constructor, so all its fields
		// start at defaults; only the component and resource id are set on it.
		CollaborationClient client = (CollaborationClient) ((sun.misc.Unsafe) unsafe.get(null))
			.allocateInstance(CollaborationClient.class);
		client.setCmapComponent(cmc);
		client.setCmapResId(opened.getResourceId());
		CollaborationMod mod = new CollaborationMod();
		// Reflection reaches the module's private table of clients keyed by map resource id.
		Field f = CollaborationMod.class.getDeclaredField("_clients");
		f.setAccessible(true);
		Hashtable clients = (Hashtable) f.get(mod);
		clients.put(opened.getResourceId(), client);

		// saved as a new resource (Save As)
		ResourceInfo savedAs = new ResourceInfo("Shared map 2", "", "owner", "creator", CMapCreationHelper.CmapMIMEType);
		// Replacing the map's ResourceInfo is how Save As shows up to the module.
		cmc.getGraphicalConceptMapRef().getConceptMapRef().setResourceInfoRef(savedAs);
		CMapMapSavedEvt saved = new CMapMapSavedEvt();
		saved._cmapComp = cmc;
		// The module is expected to re-key the client from the old id to the new one and update
		// the client's own id.
		mod.handleMapSaved(saved);
		assertEquals(savedAs.getResourceId(), client.getCmapResId());
		assertSame(client, clients.get(savedAs.getResourceId()));
		assertNull(clients.get(opened.getResourceId()));
	}

	/** The first component of the type in a showing window, waited for up to 30 s. */
	private static <T> T waitFor(Class<T> type) throws Exception
	{
		// 300 rounds of 100 ms give about 30 s; each round scans only showing windows, and
		// AssertionError is thrown if nothing is found.
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows())
				if (w.isShowing()) {
					T found = TestClient.find(w, type, null);
					if (found != null)
						return found;
				}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}
}
