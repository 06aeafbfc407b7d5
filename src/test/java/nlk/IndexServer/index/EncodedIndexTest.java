/*
 * Builds two index folders, each holding one segment file with its own name, and creates an
 * EncodedIndex for each. It encodes only the first and lists the jar's entry names to check that
 * only the first index's file went in.
 */
package nlk.IndexServer.index;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.jar.JarFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncodedIndexTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * Makes folder/cmindex.luc under the temporary root, holding a one-byte file of the given
     * name, and returns that cmindex.luc folder.
     */
    private File indexWith(String folder, String file) throws Exception {
        File dir = _tmp.newFolder(folder, "cmindex.luc");
        FileOutputStream fos = new FileOutputStream(new File(dir, file));
        fos.write(1);
        fos.close();
        return dir;
    }

    /** Each encoder jars its own index, also when another one was made after it. */
    @Test
    public void encoderJarsItsOwnIndexAfterASecondIsMade() throws Exception {
        File first = indexWith("srv1", "first.seg");
        File second = indexWith("srv2", "second.seg");
        File jar = new File(_tmp.getRoot(), "srv1.jar");
        EncodedIndex ei = new EncodedIndex(first.getPath(), "srv1", jar.getPath());
        // Made after ei and never encoded; it only has to exist when ei encodes.
        new EncodedIndex(second.getPath(), "srv2", new File(_tmp.getRoot(), "srv2.jar").getPath());

        ei.encode();

        String names = "";
        JarFile jf = new JarFile(jar);
        for (Enumeration e = jf.entries(); e.hasMoreElements();) {
            names += " " + e.nextElement();
        }
        jf.close();
        assertTrue(names, names.contains("first.seg") && !names.contains("second.seg"));
    }
}
