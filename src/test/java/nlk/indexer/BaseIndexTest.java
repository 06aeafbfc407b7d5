/*
 * Tests BaseIndex against a Lucene index kept in a JUnit temporary folder. One test leaves a
 * write.lock file in the index folder, as a dead writer would, and checks that reopening still
 * allows a write and a lookup. The other builds an index from a bare name and checks that it
 * reports the working directory as its folder, then removes what it made there.
 */
package nlk.indexer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.Term;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A BaseIndex opened on a Lucene index in a temporary folder.
 */
public class BaseIndexTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void opensOverALockLeftByACrash() throws Exception {
        File dir = new File(_tmp.getRoot(), "base.luc");
        // Building and closing at once leaves the index folder in place, so the lock file below
        // can be created inside it.
        new BaseIndex(dir.getPath(), true).closeIndex();
        // the lock file a writer leaves behind when its process dies
        assertTrue(new File(dir, "write.lock").createNewFile());

        BaseIndex bi = new BaseIndex(dir.getPath());
        assertTrue(bi.isReady());
        Document d = new Document();
        d.add(new Field("rid", "r1", Field.Store.YES, Field.Index.NOT_ANALYZED));
        // A write followed by a lookup of the same key shows the reopened index can still write
        // while the stale lock file is present.
        bi.writeIndex(d);
        assertNotNull(bi.findDocument(new Term("rid", "r1")));
        bi.closeIndex();
    }

    @Test
    public void theDirOfAnIndexNamedWithoutAPathIsTheWorkingDirectory() throws Exception {
        // nanoTime makes the name unlikely to clash with anything an earlier run left in the
        // working directory.
        String name = "baseIndexTest" + System.nanoTime();
        BaseIndex bi = new BaseIndex(name, true);
        try {
            assertEquals(new File("").getAbsolutePath(), bi.getIndexDir());
        }
        finally {
            // Cleanup runs even when the assertion fails, because this index lives in the working
            // directory, not the temporary folder.
            bi.closeIndex();
            bi.removeIndexDirs();
            new File(name).delete();
        }
    }
}
