package nlk.xml.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLStreamWriter;

import org.junit.Test;

/**
 * Text written through XMLHelper's stream writer reads back as XML, and the ISO-8601 parser keeps
 * partial dates and explicit offsets.
 */
public class XMLHelperTest
{
	@Test
	public void textWithSoftLineBreakIsWrittenAsWellFormedXML() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLStreamWriter writer = XMLHelper.createXMLStreamWriter(out, "UTF-8");
		writer.writeStartDocument("UTF-8", "1.0");
		writer.writeStartElement("name");
		writer.writeCharacters("Plants\u000Band trees");
		writer.writeEndElement();
		writer.writeEndDocument();
		writer.close();

		String text = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new ByteArrayInputStream(out.toByteArray())).getDocumentElement().getTextContent();
		assertEquals("Plantsand trees", text);
	}

	@Test
	public void yearOnlyDateIsTheFirstOfJanuary()
	{
		Date expected = Date.from(LocalDate.of(2007, 1, 1).atStartOfDay(ZoneId.systemDefault()).toInstant());
		assertEquals(expected, XMLHelper.parseISO8601Date("2007"));
	}

	@Test
	public void offsetOfDateTimeWithoutSecondsIsKept()
	{
		assertEquals(Date.from(Instant.parse("2020-05-06T05:20:00Z")),
			XMLHelper.parseISO8601Date("2020-05-06T10:20+05:00"));
	}
}
