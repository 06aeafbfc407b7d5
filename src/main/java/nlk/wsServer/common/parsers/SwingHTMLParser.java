/*
 * Turns HTML from a URL, a string, a file or any reader into a SwingPageDescriptor of indexed
 * words. Every source is wrapped in a Reader and passed to parsePage(Reader). That method builds a
 * fresh SwingPageParser callback for each call, runs Swing's built-in HTML parser over the stream
 * and returns the descriptor the callback filled. Only the DictioUtil is shared across calls.
 */
package nlk.wsServer.common.parsers;

import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;

import javax.swing.text.html.HTMLEditorKit;

import nlk.wsServer.common.DictioUtil;

public class SwingHTMLParser {

    public SwingHTMLParser() {
        _dictioUtil = new DictioUtil();
    }

    /**
     * Returns null when the stream cannot be opened or read, after printing the stack trace.
     */
    public SwingPageDescriptor parsePage(URL url) {
        try {
            InputStreamReader isr = new InputStreamReader(url.openStream());
            return parsePage(isr);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public SwingPageDescriptor parsePage(String pageStr) {
        StringReader sr = new StringReader(pageStr);
        return parsePage(sr);
    }

    /**
     * If the file cannot be opened or read, this returns null without printing anything.
     */
    public SwingPageDescriptor parsePage(File file) {
        try {
            FileReader fr = new FileReader(file);
            return parsePage(fr);
        } catch (Exception ex) {
        }
        return null;
    }


    public SwingPageDescriptor parsePage(Reader reader) {
        ParserGetter pgetter = new ParserGetter();
        HTMLEditorKit.Parser parser = pgetter.getParser();
        SwingPageParser spParser = null;
        SwingPageDescriptor pd = null;
        HTMLEditorKit.ParserCallback callback = null;
        // The descriptor is fetched before parsing because the callback fills it as tags and text
        // arrive. A failure midway still returns the partly filled descriptor.
        try {
            spParser = new SwingPageParser(_dictioUtil);
            callback = spParser;
            pd = spParser.getPageDescriptor();
            // The true argument tells the parser to ignore charset declarations in the page.
            parser.parse(reader, callback, true);
            reader.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Trimming after the parse drops spare vector capacity once no more words will be added.
        if (pd != null)
            pd.trimVectors();

        return pd;
    }

    // Exposes HTMLEditorKit's protected parser factory
    class ParserGetter extends HTMLEditorKit {
        protected Parser getParser() {
            return super.getParser();
        }
    }

    protected DictioUtil _dictioUtil = null;

    /**
     * Demo that parses one page and prints its phrase table; any failure, including a null
     * descriptor, is swallowed.
     */
    public static void main(String[] args) {
        String s = "http://www.sample-news.example/general17/philadelphiaexp.htm";


        SwingHTMLParser parser = new SwingHTMLParser();
        try {
            URL url = new URL(s);
            SwingPageDescriptor spd = parser.parsePage(url);
            spd.printTable();
        } catch (Exception ex) {
        }

    }
}
