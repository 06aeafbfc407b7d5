package nlk.resourceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.lang.reflect.Proxy;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nlk.base.ConceptMap;
import nlk.base.Node;
import nlk.resio.CMapServerSettings;
import nlk.resio.PrivServer;
import nlk.resio.ResourceHelperTest;
import nlk.resio.Server;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A .cmap file saved or imported by the user is read back when the program wrote it, and only the
 * classes a map holds are read from it.
 */
public class ResourceManagerModTest
{
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@BeforeClass
	public static void privServer()
	{
		// extractCmap lists the parts of the file through the running PrivServer
		if (PrivServer.getPrivServer() == null)
			new PrivServer(new CMapServerSettings(), "file:///", (Server) Proxy.newProxyInstance(
				Server.class.getClassLoader(), new Class[] { Server.class }, (p, m, a) -> null));
	}

	private File cmapFile(ConceptMap cm) throws Exception
	{
		File f = new File(_tmp.getRoot(), "Sun.cmap");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f))) {
			ZipEntry ze = new ZipEntry("cmap");
			ze.setComment("x-cmap/x-storable");
			zos.putNextEntry(ze);
			zos.write(cm.getBytes());
			zos.closeEntry();
		}
		return f;
	}

	@Test
	public void aMapFileWrittenByTheProgramIsRead() throws Exception
	{
		ConceptMap read = ResourceManagerMod.extractCmap(cmapFile(ResourceHelperTest.map()).getPath());
		assertEquals("sun", ((Node) read.getConceptRefs().nextElement()).getLabel());
	}

	@Test
	public void aClassNoMapHoldsIsNotRead() throws Exception
	{
		ConceptMap cm = ResourceHelperTest.map();
		cm.put("note", new File("notes.txt"));
		try {
			ResourceManagerMod.extractCmap(cmapFile(cm).getPath());
			fail("read");
		}
		catch (InvalidClassException expected) {
		}
	}
}
