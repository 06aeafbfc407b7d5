/*
 * Builds a small map with CMapCreationHelper and turns it into bytes with the map's own getBytes.
 * The bytes go to ResourceHelper's private getCmapPart through reflection. One test reads the map
 * back. The other stores a File in the map and expects null back.
 */
package nlk.resio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;

import nlk.base.ConceptMap;
import nlk.base.GraphicalConceptMap;
import nlk.base.MIMEType;
import nlk.base.ResourceInfo;
import nlk.util.CMapCreationHelper;

import org.junit.Test;

/**
 * The map part of an uploaded resource is read back from the bytes the program's own writer
 * produces, and only the classes a map holds are read from it.
 */
public class ResourceHelperTest
{
	/**
	 * Public so other tests reuse it: one concept, sun, joined to the linking phrase gives.
	 */
	public static ConceptMap map() throws Exception
	{
		GraphicalConceptMap gcm = CMapCreationHelper.createCmap(
			new ResourceInfo("map", "a test map", "owner", "creator", new MIMEType("x-cmap/x-storable")),
			null, null, null, -1, -1, null, null, null, null, null);
		CMapCreationHelper.addConnection(CMapCreationHelper.addConcept(gcm, "sun"),
			CMapCreationHelper.addLinkingPhrase(gcm, "gives"), false);
		return gcm.getConceptMapRef();
	}

	private static ConceptMap cmapPart(byte[] bytes) throws Exception
	{
		// getCmapPart is private and static, hence the reflection and the null receiver in invoke.
		Method m = ResourceHelper.class.getDeclaredMethod("getCmapPart", InputStream.class);
		m.setAccessible(true);
		return (ConceptMap) m.invoke(null, new ByteArrayInputStream(bytes));
	}

	@Test
	public void aMapWrittenByTheProgramIsRead() throws Exception
	{
		ConceptMap read = cmapPart(map().getBytes());
		// The first concept's label shows that the map survived the round trip.
		assertEquals("sun", ((nlk.base.Node) read.getConceptRefs().nextElement()).getLabel());
	}

	@Test
	public void aClassNoMapHoldsIsNotRead() throws Exception
	{
		ConceptMap cm = map();
		// Storing a File puts a class outside a map's own classes into the bytes, and the reader
		// must then return null rather than a map.
		cm.put("note", new File("notes.txt"));
		assertNull(cmapPart(cm.getBytes()));
	}
}
