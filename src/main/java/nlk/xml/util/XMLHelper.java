package nlk.xml.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import nlk.exception.InvalidParameterXcp;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axiom.om.OMXMLParserWrapper;
import org.apache.axiom.util.base64.Base64Utils;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

@SuppressWarnings({ "deprecation", "serial" })
public class XMLHelper {
  public XMLHelper() {
  }
  
  public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssZ" );
  public static final String BASE64_PREFIX = "-=:B64:=-";
  
  /**
   * Create a new XMLStreamWriter that is indented for more readable XML.
   * 
   * @param output
   * @param encoding
   * @return
   * @throws XMLStreamException
   */
  public static XMLStreamWriter createXMLStreamWriter( OutputStream output, String encoding ) throws XMLStreamException {
      String					funcname		= "XMLStreamWriter::createXMLStreamWriter: ";
      XMLOutputFactory			factory			= IndentingXMLOutputFactory.newInstance();
      
      return new MyXMLStreamWriter( factory.createXMLStreamWriter(output, encoding) );
  }
  public static class MyXMLStreamWriter implements XMLStreamWriter {
	  private XMLStreamWriter		_writer = null;
	  
	  public MyXMLStreamWriter( XMLStreamWriter writer ) {
		  _writer = writer;
	  }
	  @Override
	  public void writeStartElement( String localName ) throws XMLStreamException {
		  _writer.writeStartElement(localName);
	  }
	  @Override
	  public void writeStartElement( String namespaceURI, String localName ) throws XMLStreamException {
		  _writer.writeStartElement(namespaceURI, localName);
	  }
	  @Override
	  public void writeStartElement( String prefix, String localName, String namespaceURI ) throws XMLStreamException {
		  _writer.writeStartElement(prefix, localName, namespaceURI);
	  }
	  @Override
	  public void writeEmptyElement( String namespaceURI, String localName ) throws XMLStreamException {
		  _writer.writeEmptyElement(namespaceURI, localName);
	  }
	  @Override
	  public void writeEmptyElement( String prefix, String localName, String namespaceURI ) throws XMLStreamException {
		  _writer.writeEmptyElement(prefix, localName, namespaceURI);
	  }
	  @Override
	  public void writeEmptyElement( String localName ) throws XMLStreamException {
		  _writer.writeEmptyElement(localName);
	  }
	  @Override
	  public void writeEndElement() throws XMLStreamException {
		  _writer.writeEndElement();
	  }
	  @Override
	  public void writeEndDocument() throws XMLStreamException {
		  _writer.writeEndDocument();
	  }
	  @Override
	  public void close() throws XMLStreamException {
		  _writer.close();
	  }
	  @Override
	  public void flush() throws XMLStreamException {
		  _writer.flush();
	  }
	  @Override
	  public void writeAttribute( String localName, String value ) throws XMLStreamException {
		  _writer.writeAttribute( localName, stripIllegalXMLChars(value) );
	  }
	  @Override
	  public void writeAttribute( String prefix, String namespaceURI, String localName, String value ) throws XMLStreamException {
		  _writer.writeAttribute( prefix, namespaceURI, localName, stripIllegalXMLChars(value) );
	  }
	  @Override
	  public void writeAttribute( String namespaceURI, String localName, String value ) throws XMLStreamException {
		  _writer.writeAttribute( namespaceURI, localName, stripIllegalXMLChars(value) );
	  }
	  @Override
	  public void writeNamespace( String prefix, String namespaceURI ) throws XMLStreamException {
		  _writer.writeNamespace(prefix, namespaceURI);
	  }
	  @Override
	  public void writeDefaultNamespace( String namespaceURI ) throws XMLStreamException {
		  _writer.writeDefaultNamespace(namespaceURI);
	  }
	  @Override
	  public void writeComment( String data ) throws XMLStreamException {
		  _writer.writeComment(data);
	  }
	  @Override
	  public void writeProcessingInstruction( String target ) throws XMLStreamException {
		  _writer.writeProcessingInstruction(target);
	  }
	  @Override
	  public void writeProcessingInstruction( String target, String data ) throws XMLStreamException {
		  _writer.writeProcessingInstruction(target, data);
	  }
	  @Override
	  public void writeCData( String data ) throws XMLStreamException {
		  _writer.writeCData(data);
	  }
	  @Override
	  public void writeDTD( String dtd ) throws XMLStreamException {
		  _writer.writeDTD(dtd);
	  }
	  @Override
	  public void writeEntityRef( String name ) throws XMLStreamException {
		  _writer.writeEntityRef(name);
	  }
	  @Override
	  public void writeStartDocument() throws XMLStreamException {
		  _writer.writeStartDocument();
	  }
	  @Override
	  public void writeStartDocument( String version ) throws XMLStreamException {
		  _writer.writeStartDocument( version );
	  }
	  @Override
	  public void writeStartDocument( String encoding, String version ) throws XMLStreamException {
		  _writer.writeStartDocument( encoding, version );
	  }
	  @Override
	  public void writeCharacters( String text ) throws XMLStreamException {
		  _writer.writeCharacters( stripIllegalXMLChars(text) );
	  }
	  @Override
	  public void writeCharacters( char[] text, int start, int len ) throws XMLStreamException {
		  char[] stripped = stripIllegalXMLChars(new String(text, start, len)).toCharArray();
		  _writer.writeCharacters( stripped, 0, stripped.length );
	  }
	  @Override
	  public String getPrefix( String uri ) throws XMLStreamException {
		  return _writer.getPrefix( uri );
	  }
	  @Override
	  public void setPrefix( String prefix, String uri ) throws XMLStreamException {
		  _writer.setPrefix(prefix, uri);
	  }
	  @Override
	  public void setDefaultNamespace( String uri ) throws XMLStreamException {
		  _writer.setDefaultNamespace( uri );
	  }
	  @Override
	  public void setNamespaceContext( NamespaceContext context ) throws XMLStreamException {
		  _writer.setNamespaceContext( context );
	  }
	  @Override
	  public NamespaceContext getNamespaceContext() {
		  return _writer.getNamespaceContext();
	  }
	  @Override
	  public Object getProperty( String name ) throws IllegalArgumentException {
		  return _writer.getProperty( name );
	  }
  }
  
  public static void saveXML( OMElement element, OutputStream output, boolean includeDocumentDeclaration ) throws XMLStreamException, FactoryConfigurationError {
	  XMLStreamWriter		xmlWriter	= XMLOutputFactory.newInstance().createXMLStreamWriter( output, "UTF-8" );
	  
	  if ( includeDocumentDeclaration )
		  xmlWriter.writeStartDocument();
	  
	  if(element != null)
		  element.serialize( xmlWriter );
	  
	  xmlWriter.flush();
  }
  
  /**
   * Load an OMElement from a reader.
   * 
   * @param reader
   * @return
   */
  public static OMElement loadXML( Reader reader ) throws XMLStreamException, FactoryConfigurationError {
	  XMLInputFactory		inputFactory	= XMLInputFactory.newInstance();
	  inputFactory.setProperty( XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false );
	  XMLStreamReader 		xmlReader	= inputFactory.createXMLStreamReader( reader ); 
	  OMXMLParserWrapper	omParser	= OMXMLBuilderFactory.createStAXOMBuilder( OMAbstractFactory.getOMFactory(), xmlReader );
	  
	  try {
		  return omParser.getDocumentElement();
	  } catch ( Exception xcp ) {
		  return null;
	  }
  }
  
  /**
   * Load an OMElement from an input stream.
   * 
   * @param stream
   * @return
   */
  public static OMElement loadXML( InputStream stream ) throws XMLStreamException, FactoryConfigurationError {
	  XMLInputFactory		inputFactory	= XMLInputFactory.newInstance();
	  inputFactory.setProperty( XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false );
	  XMLStreamReader 		xmlReader	= inputFactory.createXMLStreamReader( stream ); 
	  OMXMLParserWrapper	omParser	= OMXMLBuilderFactory.createStAXOMBuilder( OMAbstractFactory.getOMFactory(), xmlReader );
	  
	  try {
		  return omParser.getDocumentElement();
	  } catch ( Exception xcp ) {
		  return null;
	  }
  }
  
  /**
   * Load an OMElement from an xml string.
   * 
   * @param xml
   * @return
   * @throws InvalidParameterXcp
   */
  public static OMElement loadXML( String xml ) throws IllegalArgumentException, XMLStreamException, FactoryConfigurationError, InvalidParameterXcp {
	  return loadXML( new StringReader(xml) );
  }

  /**
   * Get the boolean value of an attribute or the default value if the attribute isn't present.
   * 
   * @param xml
   * @param attributeName
   * @param defaultValue
   * @return
   */
  public static boolean getAttributeValue( OMElement xml, QName attributeName, boolean defaultValue ) {
      String		strVal	= getAttributeValue(xml, attributeName);
      
      if ( strVal != null )
    	  return Boolean.parseBoolean( strVal );
      
      return defaultValue;
  }
  
  /**
   * Get the int value of an attribute or the default value if the attribute isn't present.
   * 
   * @param xml
   * @param attributeName
   * @param defaultValue
   * @return
   */
  public static int getAttributeValue( OMElement xml, QName attributeName, int defaultValue ) {
      String		strVal	= getAttributeValue(xml, attributeName);
      
      if ( strVal != null )
    	  return Integer.parseInt( strVal );
      
      return defaultValue;
  }
  
  /**
   * Get the string value of an attribute or null if the attribute isn't present.
   * 
   * @param xml
   * @param attributeName
   * @return
   */
  public static String getAttributeValue( OMElement xml, QName attributeName ) {
	  String		val		= xml.getAttributeValue(attributeName); 
	  
	  if ( val == null )
		  val = xml.getAttributeValue( new QName(attributeName.getLocalPart()) );
	  
	  return val;
  }

  
  /**
   * Factory method for creating an OMElement.
   * 
   * @param factory
   * @param name
   * @return
   */
  public static OMElement createOMElement( OMFactory factory, QName name ) {
      OMNamespace	namespace	= factory.createOMNamespace( name.getNamespaceURI(), name.getPrefix() );
    
      return factory.createOMElement( name.getLocalPart(), namespace );
  }
  
  /**
   * Factory method for creating an OMElement.
   * 
   * @param factory
   * @param parent
   * @param name
   * @param text
   * @return
   */
  public static OMElement createOMElementWithText( OMFactory factory, OMElement parent, QName name, String text ) {
	  if ( text != null && text.length() > 0 ) {
	      OMNamespace	namespace	= factory.createOMNamespace( name.getNamespaceURI(), name.getPrefix() );
	      OMElement		element		= factory.createOMElement( name.getLocalPart(), namespace );
	      
	      element.setText(text);
	      
	      if ( parent != null )
	    	  parent.addChild(element);
	      
	      return element;
	  }
	  
	  return null;
  }
  
/**
 * Create a vCard.
 * 
 * @param factory
 * @param containerName
 * @param name
 * @param email
 * @param orgName
 * @return
 */
  public static OMElement createVCard( OMFactory factory, QName containerName, String name, String email, String orgName ) {
	  if ( ( name != null && name.length() > 0 ) || ( email != null && email.length() > 0 ) || ( orgName != null && orgName.length() > 0 ) ) {
		  OMElement		element	= createOMElement( factory, containerName );
		  
		  createOMElementWithText( factory, element, vCardNamespace.FN, name );
		  createOMElementWithText( factory, element, vCardNamespace.EMAIL, email );
		  if ( orgName != null && orgName.length() > 0 ) {
			  OMElement org = createOMElement( factory, vCardNamespace.ORG );
			  createOMElementWithText( factory, org, vCardNamespace.ORG_NAME, orgName );
			  element.addChild( org );
		  }
		  
		  return element;
	  }
	  
	  return null;
  }
  
  /**
   * Parse a vCard element. This does not handle the full spec only the bits we care about.
   * 
   * @param xml
   * @return
   */
  public static HashMap parseVCard( OMElement xml ) {
	  HashMap vcard = new HashMap();
	  
	  Iterator it = xml.getChildElements();
	  while ( it.hasNext() ) {
		  OMElement child = (OMElement)it.next();
		  
		  if ( vCardNamespace.FN.equals(child.getQName()) )
			  vcard.put( vCardNamespace.FN, child.getText() );
		  else if( vCardNamespace.EMAIL.equals(child.getQName()) )
			  vcard.put( vCardNamespace.EMAIL, child.getText() );
		  else if( vCardNamespace.ORG.equals(child.getQName()) ) {
			  Iterator it2 = child.getChildElements();
			  
			  while ( it2.hasNext() ) {
				  OMElement child2 = (OMElement)it2.next();
				  
				  if( vCardNamespace.ORG_NAME.equals(child2.getQName()) )
					  vcard.put( vCardNamespace.ORG_NAME, child2.getText() );
			  }
		  } else
			  System.out.println( "parseVCard: unexpected child " + child.getQName() );
	  }
	  
	  return vcard;
  }
  
  public static OMAttribute createOMAttribute( OMFactory factory, QName attrName, String value ) {
      OMNamespace	namespace	= factory.createOMNamespace( attrName.getNamespaceURI(), attrName.getPrefix() );
      
      return factory.createOMAttribute( attrName.getLocalPart(), namespace, value );
  }
  
  protected static AttributesImpl	_atts	= new AttributesImpl();
  protected static ContentHandler	_ch		= null;
  protected static NullWriter		_nw		= null;
   
  public class NullWriter extends Writer {
	  public void close() throws IOException {}
	  public void flush() throws IOException {}
	  public void write(char[] cbuf, int off, int len) throws IOException {}
  }
  
  static {
	  _nw			= new XMLHelper().new NullWriter();
	  _ch			= createContentHandler(_nw, false);
  }

  /**
   * Filter invalid xml characters from a string.
   * 
   * @param value
   * @return
   */
  public static String stripIllegalXMLChars( String value ) {
	  StringBuilder sb = new StringBuilder();
	  
	  for ( int c: value.codePoints().toArray() ) {
		  if ( isValidXMLChar(c) )
			  sb.appendCodePoint( c );
	  }
	  
	  return sb.toString();
  }
  
  /**
   * Determine if the specified character is a valid XML character based on the XML spec.
   * 
   * @param c
   * @return
   */
  public static boolean isValidXMLChar( int c ) {
	  return ( c == 0x9 || c == 0xA || c == 0xD || ( c >= 0x20 && c <= 0xD7FF ) || ( c >= 0xE000 && c <= 0xFFFD ) || ( c >= 0x10000 && c <= 0x10FFFF ) );
  }
  
  public class MyAttribImpl extends AttributesImpl { 
	  public void addAttribute(String uri, String localName, String name, String type, String value) {
		  value = stripIllegalXMLChars(value.replace('\u000b','\r'));
		  if ( type.equalsIgnoreCase("CDATA") )
			  value = b64encodeIfNeeded(value);
          super.addAttribute( uri, localName, name, type, value );
      }
  }
  
  public static ContentHandler createContentHandler( Writer sw, boolean bomitXMLDeclaration ) {
	  return createContentHandler( sw, bomitXMLDeclaration, "UTF-8" );
  }
  
  public static ContentHandler createContentHandler( Writer sw, boolean bomitXMLDeclaration, String format ) {
	  // Prepare the serializer instance.
	  org.apache.xml.serialize.OutputFormat of = new org.apache.xml.serialize.OutputFormat("XML",format,true);
	  of.setIndent(1);
	  of.setIndenting(true);
	  of.setLineSeparator("\r\n");
	  of.setLineWidth(256);
	  of.setOmitXMLDeclaration( bomitXMLDeclaration );
	  org.apache.xml.serialize.XMLSerializer serializer = new org.apache.xml.serialize.XMLSerializer(sw, of);
   
	  // Obtain the content handler from the serializer.
	  ContentHandler hd = null;
	  try
	  {
	      hd = serializer.asContentHandler();
	      return hd;
	  }
	  catch( java.io.IOException ie )
	  {
		  System.out.println("Error creating content handler");
		  ie.printStackTrace();
	      return null;
	  }
  }
  
  /**
   * Check whether a string value can be serialized as an XML attribute and base64 encode it if not.
   * The base64 encoding prefix is removed again when decoding.
   * 
   * @param sValue
   * @return
   */
  public static String b64encodeIfNeeded( String sValue ) {
	  String		sTmp	= sValue;
	  
	  if ( sTmp != null ) {
		  synchronized(XMLHelper.class) {
			  sTmp = sTmp.replace('\u000b','\r');
			  _atts.clear();
			  _atts.addAttribute( "", "", "TEST", "CDATA", sTmp );
			  
			  try {
				  _ch.startElement("", "", "element", _atts );
				  _ch.endElement("", "", "element");
			  } catch ( SAXException xcp ) {
				  xcp.printStackTrace();
				  System.out.println( "***>>> Using BASE64 Encoding on : " + sTmp );
				  return BASE64_PREFIX + Base64Utils.encode( sTmp.getBytes(StandardCharsets.UTF_8) );
			  }
		  }
	  }
	  
	  return sTmp;
  }
  
  /**
   * Decode a base64 string value.
   * 
   * @param value
   * @return
   */
  public static String b64decodeIfNeeded( String value ) {
      String sTmp = value;
      
      if ( sTmp != null ) {
			  if ( sTmp.startsWith(BASE64_PREFIX) ) {
				  byte[] decoded = Base64Utils.decode(value.substring(BASE64_PREFIX.length()));
				  
				  // Decode strictly as UTF-8, falling back to single-byte charsets.
				  try {
					  CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
							  .onMalformedInput( CodingErrorAction.REPORT )
							  .onUnmappableCharacter( CodingErrorAction.REPORT );
					  sTmp = decoder.decode( ByteBuffer.wrap(decoded) ).toString();
				  } catch (CharacterCodingException e) {
					  try {
						  sTmp = new String(decoded, "windows-1252");
					  } catch (Exception ex) {
						  sTmp = new String(decoded, StandardCharsets.ISO_8859_1);
					  }
				  }    
			  }
		  
		  // Map carriage returns back to vertical tabs, reversing b64encodeIfNeeded.
		  sTmp = sTmp.replace('\r', '\u000b');
      }
	  
      return sTmp;
  }
  
  /**
   * Format a date value in ISO-8601 offset date-time format.
   * 
   * @param date
   * @return
   */
  public static String formatDate( Date date ) {
      if ( date == null )
    	  return null;

      try {
			Instant instant = date.toInstant();
			return DateTimeFormatter.ISO_OFFSET_DATE_TIME
					.withZone(ZoneId.systemDefault())
					.format(instant);
      } catch ( Exception e ) {
    	  	e.printStackTrace();
    	  	return null;
      }
  }

    /**
    * Parse an ISO-8601 date string. Returns the current date if the string
    * is empty or can't be parsed.
    *
    * @param date
    *
    * @return
    */
   public static Date parseISO8601Date(String date) {
       if ( date == null || date.trim().isEmpty() )
           return new Date();

       try {
           try {
				// Try parsing as Instant first (handles full ISO-8601 with time)
				if (date.contains("T")) {
					return Date.from(Instant.parse(date));
				} else {
					// Handle date-only formats using LocalDate.parse
					return Date.from(LocalDate.parse(date)
							.atStartOfDay(ZoneId.systemDefault())
							.toInstant());
				}

           } catch ( DateTimeParseException e ) {
				// Determine pattern based on format
				String pattern = determineDatePattern(date);
				DateTimeFormatter formatter = new DateTimeFormatterBuilder().appendPattern(pattern)
						.parseDefaulting(ChronoField.MONTH_OF_YEAR, 1)
						.parseDefaulting(ChronoField.DAY_OF_MONTH, 1)
						.toFormatter();

				if (pattern.contains("T")) {
					// For patterns with time component
					OffsetDateTime dateTime = OffsetDateTime.parse(date, formatter);
					return Date.from(dateTime.toInstant());
				} else {
					// For date-only patterns
					LocalDate localDate = LocalDate.parse(date, formatter);
					return Date.from(localDate
							.atStartOfDay(ZoneId.systemDefault())
							.toInstant());
				}
           }
       } catch ( Exception xcp2 ) {
			xcp2.printStackTrace();
			return new Date();
       }
   }
   
   /**
    * Helper method to determine the appropriate date pattern based on the input format.
    * 
    * @param date The ISO-8601 date string to analyze
    * @return The appropriate DateTimeFormatter pattern
    */
   private static String determineDatePattern(String date) {
	   if (date.matches("\\d{4}")) 
		   return "yyyy";
	   
	   if (date.matches("\\d{4}-\\d{2}")) 
		   return "yyyy-MM";
	   
	   if (date.matches("\\d{4}-\\d{2}-\\d{2}")) 
		   return "yyyy-MM-dd";
	   
	   if (date.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}[+-]\\d{2}:?\\d{2}")) 
		   return "yyyy-MM-dd'T'HH:mmXXX";
       
       if (date.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}[+-]\\d{2}:?\\d{2}")) 
		   return "yyyy-MM-dd'T'HH:mm:ssXXX";
       
       if (date.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}[+-]\\d{2}:?\\d{2}")) 
		   return "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
	   
	   return "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"; // default case
   }
  
}	// XMLHelper
