package nlk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import nlk.base.MIMEType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A mappings file is read through a MappingsLoader (the JarMappingsLoader, which finds it on the
 * class path) and its extensions are then looked up by MIMETypeFileInfoMapper.
 */
public class MappingsLoaderTest
{
    /**
     * The leading slash makes the name absolute on the class path; it is dropped to get a path
     * under the classes directory.
     */
    private static final String RESOURCE = "/nlk/util/MappingsLoaderTest-mappings.txt";

    private File _mappingsFile;

    @Before
    public void writeMappingsFile() throws Exception
    {
        // The file goes next to this test's class, so the class path finds it as RESOURCE.
        File classesDir = new File(MappingsLoaderTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        _mappingsFile = new File(classesDir, RESOURCE.substring(1));
        _mappingsFile.getParentFile().mkdirs();

        // Written as UTF-8 so the loader reads the same characters on any platform default.
        Writer w = new OutputStreamWriter(new FileOutputStream(_mappingsFile), StandardCharsets.UTF_8);
        try {
            // Format: each MIMETYPE_FILEEXTENSION line is followed by one "type|extension" line.
            // The same type may appear again to add an extension. END stops reading, and the entry
            // after it must stay unread.
            w.write("# test mappings\n");
            w.write("MIMETYPE_FILEEXTENSION\n");
            w.write("x-h7test/x-storable|.h7map\n");
            w.write("MIMETYPE_FILEEXTENSION\n");
            w.write("x-h7test/x-storable|.h7m\n");
            w.write("MIMETYPE_FILEEXTENSION\n");
            w.write("x-h7test/x-page|.h7page\n");
            w.write("END\n");
            w.write("MIMETYPE_FILEEXTENSION\n");
            w.write("x-h7test/x-after-end|.h7late\n");
        } finally {
            w.close();
        }
    }

    @After
    public void deleteMappingsFile()
    {
        // The file sits in the classes directory, so it is removed to keep other tests from
        // finding it.
        _mappingsFile.delete();
    }

    @Test
    public void mappingsFileIsReadAndLookedUp() throws Exception
    {
        MappingsLoader loader = new JarMappingsLoader(RESOURCE);

        MIMETypeFileInfoMapper.load(loader, false);

        // extension -> type, case-insensitively
        assertEquals(new MIMEType("x-h7test/x-storable"), MIMETypeFileInfoMapper.getMIMEType("Concept.H7MAP", false));
        assertEquals(new MIMEType("x-h7test/x-storable"), MIMETypeFileInfoMapper.getMIMEType("a.h7m", false));
        assertEquals(new MIMEType("x-h7test/x-page"), MIMETypeFileInfoMapper.getMIMEType("p.h7page", false));

        // type -> extensions, in the order of the file
        assertEquals(".h7map", MIMETypeFileInfoMapper.getFileExtension(new MIMEType("x-h7test/x-storable")));
        // getFileExtension gives the first extension in file order, and this vector holds both,
        // ".h7m" second.
        Vector exts = MIMETypeFileInfoMapper.getFileExtensions(new MIMEType("x-h7test/x-storable"));
        assertEquals(2, exts.size());
        assertEquals(".h7m", exts.elementAt(1));

        // nothing after END is read
        assertEquals(new MIMEType("x-unknown", "x-unknown"), MIMETypeFileInfoMapper.getMIMEType("late.h7late", false));
        assertTrue(MIMETypeFileInfoMapper.getFileExtensions(new MIMEType("x-h7test/x-after-end")).isEmpty());
    }
}
