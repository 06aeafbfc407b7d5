package nlk.resio;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Hashtable;

import nlk.annotate.Annotations;
import nlk.base.ConceptMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A map part the client uploads in serialized form is turned into XML when it holds what the
 * client's own writer writes, and left as it is when it holds a class no map holds.
 */
public class WriteInfoTest
{
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	private static void set(Object o, String name, Object value) throws Exception
	{
		Field f = WriteInfo.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	/** The content type of the "cmap" part after the conversion to XML. */
	private String convert(ConceptMap cm) throws Exception
	{
		// the conversion uses only the fields set here, so a bare instance is enough
		Field u = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		u.setAccessible(true);
		WriteInfo wi = (WriteInfo) ((sun.misc.Unsafe) u.get(null)).allocateInstance(WriteInfo.class);
		File dir = _tmp.newFolder();
		Files.write(new File(dir, "cmap").toPath(), cm.getBytes());
		Hashtable types = new Hashtable();
		types.put("cmap", "x-cmap/x-storable");
		set(wi, "_saveAsXML", Boolean.TRUE);
		set(wi, "_tmpdir", dir.getPath());
		set(wi, "_contentTypesSaved", types);
		set(wi, "_numBytes", new Hashtable());
		WriteInfo._rootScratchDirectory = _tmp.newFolder();
		Method m = WriteInfo.class.getDeclaredMethod("convertPartToXML", String.class, ConceptMap.class, Annotations.class);
		m.setAccessible(true);
		m.invoke(wi, "cmap", null, null);
		return (String) types.get("cmap");
	}

	@Test
	public void aMapPartWrittenByTheClientIsConverted() throws Exception
	{
		assertEquals("application/cmap+xml", convert(ResourceHelperTest.map()));
	}

	@Test
	public void aMapPartHoldingAClassNoMapHoldsIsLeft() throws Exception
	{
		ConceptMap cm = ResourceHelperTest.map();
		cm.put("note", new File("notes.txt"));
		assertEquals("x-cmap/x-storable", convert(cm));
	}
}
