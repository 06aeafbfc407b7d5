/*
 * Writes a .cmap zip by hand, with an "htmltext" part and a "cmap" part that holds a map's bytes,
 * and checks the tools that read and write such files. Each zip entry's comment holds its MIME
 * type, and ZipParts gives it back per entry name. The first test reads the map through Cmap,
 * saves a different map over it, and checks that the other part keeps its bytes and comment. The
 * second reads the map's ResourceInfo from a file URL. map builds the map in memory, and
 * conceptLabels turns it into a sorted list so that comparisons do not depend on enumeration
 * order.
 */
package nlk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nlk.base.ConceptMap;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.MIMEType;
import nlk.base.Node;
import nlk.base.ResourceInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A .cmap file as the server stores it (a zip file whose "cmap" part is the frozen map, beside
 * other parts) is listed part by part by ZipParts, read by Cmap, and saved back by Cmap with a
 * changed map without touching its other parts.
 */
public class CmapFileTest
{
	/**
	 * TemporaryFolder gives each test a new folder and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	private static ConceptMap map(String from, String phrase, String to) throws Exception
	{
		// The ResourceInfo is named "map"; the second test expects that name back from the file.
		GraphicalConceptMap gcm = CMapCreationHelper.createCmap(
			new ResourceInfo("map", "a test map", "owner", "creator", new MIMEType("x-cmap/x-storable")),
			null, null, null, -1, -1, null, null, null, null, null);
		GraphicalConcept a = CMapCreationHelper.addConcept(gcm, from);
		GraphicalLinkingPhrase lp = CMapCreationHelper.addLinkingPhrase(gcm, phrase);
		GraphicalConcept b = CMapCreationHelper.addConcept(gcm, to);
		CMapCreationHelper.addConnection(a, lp, false);
		CMapCreationHelper.addConnection(lp, b, false);
		// The non-graphical ConceptMap is returned, and its getBytes is what goes into the "cmap"
		// part.
		return gcm.getConceptMapRef();
	}

	private static List conceptLabels(ConceptMap cm)
	{
		List l = new ArrayList();
		for (Enumeration e = cm.getConceptRefs(); e.hasMoreElements();)
			l.add(((Node) e.nextElement()).getLabel());
		// The labels are sorted so that a test can compare them with a list written in
		// alphabetical order.
		Collections.sort(l);
		return l;
	}

	private static void put(ZipOutputStream zos, String name, String comment, byte[] data) throws Exception
	{
		ZipEntry ze = new ZipEntry(name);
		// The comment stores the part's MIME type and is read back through getZipEntries.
		ze.setComment(comment);
		zos.putNextEntry(ze);
		zos.write(data);
		zos.closeEntry();
	}

	private static byte[] readAll(InputStream in) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		// The loop ends when read returns -1 at the end of the stream.
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		// The stream it is given is closed here, so callers pass a newly opened one.
		in.close();
		return out.toByteArray();
	}

	@Test
	public void partsAreListedAndTheMapIsReadAndReplacedAlone() throws Exception
	{
		byte[] html = "<html><body>liquid water feeds green plants</body></html>".getBytes(StandardCharsets.UTF_8);
		File f = new File(_tmp.getRoot(), "Water cycle.cmap");
		// Try-with-resources closes the zip, which writes its central directory before any reader
		// opens the file.
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f))) {
			put(zos, "htmltext", "text/html", html);
			put(zos, "cmap", "x-cmap/x-storable", map("liquid water", "feeds", "green plants").getBytes());
		}

		// The parts are keyed by entry name, one for each entry written.
		Hashtable parts = ZipParts.getZipEntries(f.getPath());
		assertEquals(2, parts.size());
		assertEquals("x-cmap/x-storable", ((ZipEntry) parts.get("cmap")).getComment());
		assertEquals("text/html", ((ZipEntry) parts.get("htmltext")).getComment());

		Cmap cmap = new Cmap(f.getPath());
		ConceptMap read = cmap.readCmap();
		assertEquals(2, read.getNumConcepts());
		List expected = new ArrayList();
		expected.add("green plants");
		expected.add("liquid water");
		assertEquals(expected, conceptLabels(read));

		// Saving a map with other labels changes only the "cmap" part. The next lines check that
		// the html part is unchanged byte for byte and keeps its comment.
		cmap.save(map("sunlight", "drives", "photosynthesis"));
		assertTrue(f.isFile());
		assertArrayEquals(html, readAll(ZipParts.getInputStream(f.getPath(), "htmltext")));
		assertEquals("text/html", ((ZipEntry) ZipParts.getZipEntries(f.getPath()).get("htmltext")).getComment());
		List replaced = new ArrayList();
		replaced.add("photosynthesis");
		replaced.add("sunlight");
		// A new Cmap reads the saved file from disk, so the check does not rely on anything the
		// first Cmap kept in memory.
		assertEquals(replaced, conceptLabels(new Cmap(f.getPath()).readCmap()));
	}

	@Test
	public void theResourceInfoOfAZippedMapIsReadFromItsUrl() throws Exception
	{
		File f = new File(_tmp.getRoot(), "Sun.cmap");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f))) {
			put(zos, "cmap", "x-cmap/x-storable", map("sun", "gives", "light").getBytes());
		}
		// The file is given as a file: URL, and the name comes from the ResourceInfo stored inside
		// the frozen map.
		ResourceInfo ri = Cmap.getResourceInfo(f.toURI().toURL());
		assertEquals("map", ri.getResourceName());
	}
}
