/*
 * Writes non-ASCII letters to a file as UTF-8 bytes, opens the file by URL in a
 * TextViewerComponent, and checks that its editor pane shows the same string, so the viewer has to
 * decode the bytes as UTF-8.
 */
package nlk.resourceViewers.textViewer;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The text viewer's component, shown from a file.
 */
public class TextViewerComponentTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void aUtf8FileShowsItsLettersAsWritten() throws Exception {
        File txt = _tmp.newFile("notes.txt");
        Files.write(txt.toPath(), "Größe und café".getBytes(StandardCharsets.UTF_8));
        TextViewerComponent viewer = new TextViewerComponent(txt.toURI().toURL());
        // The pane is found as the view of the scroll pane that is the viewer's first child, so a
        // change to that layout makes this cast chain throw ClassCastException.
        JEditorPane pane = (JEditorPane) ((JScrollPane) viewer.getComponent(0)).getViewport().getView();
        assertEquals("Größe und café", pane.getText());
    }
}
