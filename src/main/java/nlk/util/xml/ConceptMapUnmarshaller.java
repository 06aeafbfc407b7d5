package nlk.util.xml;

import java.io.InputStream;

import nlk.base.ConceptMap;

/**
 * Reads a concept map back from a stream written by the matching ConceptMapMarshaller.
 */
public interface ConceptMapUnmarshaller
{
	/**
	 * Builds a new map from the stream; unreadable input throws MarshallingException.
	 */
	ConceptMap unmarshall(InputStream stream) throws MarshallingException;
}
