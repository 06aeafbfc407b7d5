/*
 * Describes one operation on resources as an operation string, an origin string and optional
 * source and destination references and paths, and converts it to and from a flat tagged text
 * form. toXML writes each value between tags built by startTag and endTag, and the String
 * constructor reads each one back with getValueOfKey. Java serialization runs the updateHashtable
 * hook before the default write and the updateTransients hook after the default read. Both hooks
 * are empty here.
 */
package nlk.base;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

import nlk.exception.BaseIOXcp;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

public class LogicalOperationInfo extends Hashtable implements
		Serializable {

	public LogicalOperationInfo() {
	}

	public LogicalOperationInfo(String operation, String origin,
			ResourceReference srcResourceRef,
			ResourceReference dstResourceRef) {
		// Delegates with both paths null, so toXML leaves out the two path elements.
		this(operation, origin, srcResourceRef, null, dstResourceRef, null);
	}

	public LogicalOperationInfo(String operation, String origin,
			ResourceReference srcResourceRef, String srcResourcePath,
			ResourceReference dstResourceRef, String dstResourcePath) {

		_operation = operation;
		_origin = origin;

		_srcResourceReference = srcResourceRef;
		_dstResourceReference = dstResourceRef;
		_dstResourcePath = dstResourcePath;
		_srcResourcePath = srcResourcePath;
	}

	/**
	 * Each field is looked up on its own by its tag. A missing tag leaves a string field null, and
	 * for a reference tag the null lookup result goes straight to ResourceReference.fromXML.
	 */
	public LogicalOperationInfo(String xmlform) {
		_operation = getValueOfKey(OPERATION_KEY, xmlform);
		_origin = getValueOfKey(ORIGIN_KEY, xmlform);
		_srcResourceReference = ResourceReference
				.fromXML(getValueOfKey(SRC_RESOURCE_REF_KEY, xmlform));
		_dstResourceReference = ResourceReference
				.fromXML(getValueOfKey(DST_RESOURCE_REF_KEY, xmlform));

		_srcResourcePath = getValueOfKey(SRC_RESOURCE_PATH_KEY, xmlform);
		_dstResourcePath = getValueOfKey(DST_RESOURCE_PATH_KEY, xmlform);
	}

	public static String startTag(String key) {
		return "<" + key + ">";
	}

	public static String endTag(String key) {
		return "</" + key + ">";
	}

	/**
	 * Finds the first start tag, then the first end tag after it, and returns the text between
	 * them. For key origin and the text <origin>local</origin>, the 8-character start tag is at
	 * index 0 and the end tag is at 13, so the result is local. Returns null when the start tag is
	 * missing. If the end tag is missing, indexOf gives -1 and substring throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String getValueOfKey(String key, String flatString) {
		String startTag = startTag(key);

		int startIndex = flatString.indexOf(startTag(key));
		if (startIndex >= 0) {
			int endIndex = flatString.indexOf(endTag(key), startIndex);
			return flatString.substring(startIndex + startTag.length(),
					endIndex);
		}

		return null;
	}

	public String toString() {
		return toXML();
	}

	public String toXML() {
		String xmlForm = startTag(MY_KEY);

		xmlForm += "\n" + startTag(OPERATION_KEY) + _operation
				+ endTag(OPERATION_KEY);
		// Operation and origin are always written, and a null value is concatenated as the text
		// null.
		xmlForm += "\n" + startTag(ORIGIN_KEY) + _origin + endTag(ORIGIN_KEY);

		if (_srcResourceReference != null) {
			xmlForm += "\n" + startTag(SRC_RESOURCE_REF_KEY)
					+ _srcResourceReference.toXML() + endTag(SRC_RESOURCE_REF_KEY);
		}

		if (_dstResourceReference != null) {
			xmlForm += "\n" + startTag(DST_RESOURCE_REF_KEY)
					+ _dstResourceReference.toXML() + endTag(DST_RESOURCE_REF_KEY);
		}

		if (_srcResourcePath != null) {
			xmlForm += "\n" + startTag(SRC_RESOURCE_PATH_KEY)
					+ _srcResourcePath + endTag(SRC_RESOURCE_PATH_KEY);
		}

		if (_dstResourcePath != null) {
			xmlForm += "\n" + startTag(DST_RESOURCE_PATH_KEY)
					+ _dstResourcePath + endTag(DST_RESOURCE_PATH_KEY);
		}

		xmlForm += "\n" + endTag(MY_KEY);

		return xmlForm;
	}

	private void readObject(ObjectInputStream s)
			throws IOException, ClassNotFoundException {
		// Fields are restored first so updateTransients sees them. Its checked exceptions are
		// wrapped in BaseIOXcp so they can leave readObject.
		s.defaultReadObject();

		try {
			updateTransients();
		} catch (IncompatibleVersionXcp e) {
			throw new BaseIOXcp(e);
		} catch (EssentialFieldMissingXcp e) {
			throw new BaseIOXcp(e);
		} catch (VersionMismatchXcp e) {
			throw new BaseIOXcp(e);
		}
	}

	private void writeObject(ObjectOutputStream s)
			throws IOException {
		updateHashtable();
		s.defaultWriteObject();
	}

	public void updateTransients() throws IncompatibleVersionXcp,
			VersionMismatchXcp, EssentialFieldMissingXcp {

	}

	public void updateHashtable() {
	}

	public static void main(String args[]) throws Exception {
	}
	/**
	 * Tag names shared by toXML and getValueOfKey. MY_KEY wraps the whole record.
	 */
	final public static String MY_KEY = "logical.operation.info";
	final public static String OPERATION_KEY = "operation";
	final public static String ORIGIN_KEY = "origin";
	final public static String SRC_RESOURCE_REF_KEY = "src.resource.reference";
	final public static String DST_RESOURCE_REF_KEY = "dst.resource.reference";
	final public static String SRC_RESOURCE_PATH_KEY = "src.resource.path";
	final public static String DST_RESOURCE_PATH_KEY = "dst.resource.path";

	// operations
	final public static String READ = "read";
	final public static String SAVE = "save";
	final public static String ADD = "add";
	final public static String COPY = "copy";
	final public static String MOVE = "move";
	final public static String DELETE = "delete";

	// origins
	final public static String REMOTE = "remote";
	final public static String LOCAL = "local";

	public String _operation;
	public String _origin;
	public String _srcResourcePath;
	public String _dstResourcePath;
	public ResourceReference _srcResourceReference;
	public ResourceReference _dstResourceReference;

	private static final long serialVersionUID = -1012513389804376430L;
}
