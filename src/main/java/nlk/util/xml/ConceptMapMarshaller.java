package nlk.util.xml;

import java.io.OutputStream;

import nlk.base.ConceptMap;

/**
 * Writes a concept map to a stream in some XML form (XCM, XTM).
 */
public interface ConceptMapMarshaller
{
	/**
	 * Failures to write the map surface as MarshallingException, which is an IOException.
	 */
	void marshall(ConceptMap map, OutputStream stream) throws MarshallingException;
}
