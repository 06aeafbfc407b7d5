package nlk.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The audit log file stays a whole XML document after each batch of events, and a log opened
 * again on the same file goes on with the event numbers where the file left off.
 */
public class XMLlogTest
{
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	private static final String HEADER = "<auditlog><eventlist>";
	private static final String FOOTER = "</eventlist></auditlog>";
	private static final String PREFIX = "<event id=\"";

	private static void write(XMLlog log, String text) throws Exception
	{
		// Each event takes the id the log hands out next.
		log.write(PREFIX + log.getNextSeq() + "\">" + text + "</event>");
	}

	/** Waits for the writer thread until the file holds n events and ends with the footer. */
	private static String waitForEvents(File f, int n) throws Exception
	{
		String s = "";
		// Up to 200 polls of 50 ms, about 10 s. On timeout the last text read is returned, so the
		// caller's assertion shows it.
		for (int i = 0; i < 200; i++) {
			if (f.exists()) {
				s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
				// The space in "<event " keeps "<eventlist>" out of the count. The limit of -1
				// keeps trailing pieces, so n events give n + 1 pieces.
				if (s.split("<event ", -1).length - 1 == n && s.endsWith(FOOTER))
					return s;
			}
			Thread.sleep(50);
		}
		return s;
	}

	@Test
	public void reopenedLogContinuesNumberingAndStaysWellFormed() throws Exception
	{
		File f = new File(_tmp.getRoot(), "audit.xml");
		// A limit of 1000 KB, which three short events never reach, so nothing is archived.
		XMLlog log = new XMLlog(f.getPath(), HEADER, FOOTER, PREFIX, 1000);
		write(log, "first");
		write(log, "second");
		write(log, "third");
		// The first log must have written all three events before the second one reads the file.
		waitForEvents(f, 3);

		XMLlog again = new XMLlog(f.getPath(), HEADER, FOOTER, PREFIX, 1000);
		// Numbering goes on from the three events already in the file.
		assertEquals("4", again.getNextSeq());
		again.write(PREFIX + "4\">fourth &amp; last</event>");
		String s = waitForEvents(f, 4);

		assertTrue(s, s.startsWith("<?xml"));
		// Parsing the whole file fails unless the header, the events and the footer form one
		// document.
		org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
		org.w3c.dom.NodeList events = doc.getElementsByTagName("event");
		assertEquals(4, events.getLength());
		for (int i = 0; i < 4; i++)
			assertEquals(String.valueOf(i + 1), ((org.w3c.dom.Element) events.item(i)).getAttribute("id"));
		assertEquals("fourth & last", events.item(3).getTextContent());
	}

	@Test
	public void archivedLogKeepsNonAsciiText() throws Exception
	{
		File f = new File(_tmp.getRoot(), "audit.xml");
		// a limit of 0 KB archives the file after every batch
		XMLlog log = new XMLlog(f.getPath(), HEADER, FOOTER, PREFIX, 0);
		write(log, "caf\u00e9 \u65e5\u672c");

		File archive = null;
		// Stops when an archive exists and the live file is gone, or after about 10 s.
		for (int i = 0; i < 200 && (archive == null || f.exists()); i++) {
			Thread.sleep(50);
			File[] gz = _tmp.getRoot().listFiles((dir, name) -> name.endsWith(".xml.gz"));
			if (gz.length > 0)
				archive = gz[0];
		}
		assertTrue("no archive was written", archive != null && !f.exists());

		GZIPInputStream in = new GZIPInputStream(new FileInputStream(archive));
		// Decoded as UTF-8, so the non-ASCII characters compare as they were written.
		String s = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		assertTrue(s, s.contains(">caf\u00e9 \u65e5\u672c</event>"));
	}
}
