package nlk.xml.util;

import java.io.OutputStream;
import java.io.Writer;

import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Result;

import javanet.staxutils.IndentingXMLStreamWriter;

/**
 * A wrapper around an XMLOutputFactory, which causes the XMLStreamWriters
 * it creates to indent their output.
 */
public class IndentingXMLOutputFactory extends XMLOutputFactory {
	protected XMLOutputFactory source;
  /**
   * Uses the platform's default output factory as the delegate.
   */
  public IndentingXMLOutputFactory() {
    this(XMLOutputFactory.newInstance());
  }
  public IndentingXMLOutputFactory(XMLOutputFactory source) {
    this.source = source;
  }
  /**
   * Hides XMLOutputFactory.newInstance, so calling it through this class yields an indenting
   * factory.
   */
  public static XMLOutputFactory newInstance() {
    return new IndentingXMLOutputFactory();
  }
	
  /**
   * The string to use for indentation. This defaults to two spaces.
   */
  private String indent = "  ";

  /**
   * The newline String to use. By default this is unix newline.
   */
  private String newLine = "\n";

  /**
   * Return the XMLEventWriter created by the delegate unchanged. This
   * method may be overridden to provide a different implementation.
   */
  protected XMLEventWriter filter(XMLEventWriter writer) {
    // Event writers are returned unwrapped, so only stream writers get indentation.
    return writer;
  }
  
  /**
   * Wrap the XMLStreamWriter created by the delegate in an
   * {@link IndentingXMLStreamWriter}. This method may be overridden
   * to provide a different implementation.
   */
  protected XMLStreamWriter filter(XMLStreamWriter writer) {
    // Every stream writer from the delegate is wrapped; the current indent and newLine are copied
    // at creation, so later changes do not affect writers already made.
    IndentingXMLStreamWriter ixsw = new IndentingXMLStreamWriter(writer);
    ixsw.setNewLine( newLine );
    ixsw.setIndent( indent );
    return ixsw;
  }

  public boolean isPropertySupported(String name) {
    // Property calls go straight to the delegate; this wrapper keeps no properties of its own.
    return source.isPropertySupported(name);
  }
  public void setProperty(String name,Object value) throws IllegalArgumentException {
    source.setProperty(name, value);
  }
  public Object getProperty(String name) throws IllegalArgumentException {
    return source.getProperty(name);
  }
  public XMLEventWriter createXMLEventWriter(Result result) throws XMLStreamException {
    return this.filter( source.createXMLEventWriter(result) );
  }
  public XMLEventWriter createXMLEventWriter(Writer stream) throws XMLStreamException {
    return this.filter( source.createXMLEventWriter(stream) );
  }
  public XMLEventWriter createXMLEventWriter(OutputStream stream) throws XMLStreamException {
    return this.filter( source.createXMLEventWriter(stream) );
  }
  public XMLEventWriter createXMLEventWriter(OutputStream stream, String encoding) throws XMLStreamException {
    return this.filter( source.createXMLEventWriter(stream, encoding) );
  }
  public XMLStreamWriter createXMLStreamWriter(Result result) throws XMLStreamException {
    return this.filter( source.createXMLStreamWriter(result) );
  }
  public XMLStreamWriter createXMLStreamWriter(Writer stream) throws XMLStreamException {
    return this.filter( source.createXMLStreamWriter(stream) );
  }
  public XMLStreamWriter createXMLStreamWriter(OutputStream stream) throws XMLStreamException {
    return this.filter( source.createXMLStreamWriter(stream) );
  }
  public XMLStreamWriter createXMLStreamWriter(OutputStream stream, String encoding) throws XMLStreamException {
    return this.filter( source.createXMLStreamWriter(stream, encoding) );
  }

  public int hashCode() {
    // Null-tolerant hash over the same three fields equals() compares, so equal factories always
    // hash alike.
    return hashCode(source) + hashCode(indent) + hashCode(newLine);
  }
  private final int hashCode(Object x) {
    return x == null ? 0 : x.hashCode();
  }

  public boolean equals(Object obj) {
      // A null argument fails instanceof, so equals(null) is false without a separate check.
      if (!(obj instanceof IndentingXMLOutputFactory)) return false;
      
      IndentingXMLOutputFactory o = (IndentingXMLOutputFactory)obj;
      return equals(this.source,o.source)
        && equals(this.indent,o.indent)
                && equals(this.newLine,o.newLine);
  }
  private static final boolean equals(Object x, Object y) {
    // Two null fields count as equal; a null on one side only does not.
    return x == null ? y == null : x.equals(y);
  }
}
