package nlk.resourceViewers.textViewer;

import java.awt.BorderLayout;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import nlk.util.URLModifier;

/**
 *
 * This class can display text. It reads the text from the stream of a URL
 * and displays it in a read-only JEditorPane. Note that this class does not
 * implement incremental loading.
 *
 */
public class TextViewerComponent extends JPanel {
    
    /**
     * Creates a new instance of TextViewerComponent.
     * @param url URL of the text which the Component shall display
     */
    public TextViewerComponent(URL url) throws IOException {
        super();
        JEditorPane editorPane = new JEditorPane();
        try {
            // If the URL cannot be adjusted, the error is dropped and the URL as passed is opened.
            url = URLModifier.fixResourceURL(url);
        }
        catch (Exception e) {}
        // An IOException from opening or reading the stream leaves the constructor; the viewer
        // wraps it.
        InputStream is = url.openStream();
        // available() is only the starting capacity; the buffer grows as needed.
        StringBuffer sb = new StringBuffer(is.available());
        // Read file character by character, decoded as UTF-8:
        Reader in = new InputStreamReader(is, StandardCharsets.UTF_8);
        int c = in.read();
        while (c != -1) {
            sb.append((char)c);
            c = in.read();
        }
        // Close stream:
        is.close();
        editorPane.setText(sb.toString());
        editorPane.setEditable(false);
        JScrollPane scrollPane = new JScrollPane(editorPane);
        scrollPane.setAutoscrolls(true);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        
        this.setLayout(new BorderLayout());
        this.add(scrollPane, BorderLayout.CENTER);
    }
}
