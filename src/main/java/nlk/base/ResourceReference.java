/*
 * Holds a reference to a resource as three ObjectIds (server, project and resource), an
 * absolute-reference flag and two optional URLs, and converts it to and from two text forms. The
 * semicolon-separated key=value form is written by toString and read back by the String
 * constructor, which is how ResourceLink copies a reference during cut, copy and paste. The XML
 * form from toXML and fromXML carries only the three ids, with the project id stored under the
 * folder.id tag. The object constructors reject null arguments, while the String constructor lets
 * any field stay null as long as one id or the absolute URL is present.
 */
package nlk.base;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import nlk.exception.InvalidParameterXcp;

/*****************************************************************************
* An object of ResourceReference holds a reference to Server level, FolderID level and resourceID 
* level, optionally together with an absolute and a relative URL.
* 
* Resource Reference is persisted as String that looks like:<br>
* "serverId=ffffffaa0002;projectId=ffffffaa0001;resourceId=ffffffaa0000;isAbsoluteRef=false;absoluteURL=;relativeURL="<br>
*****************************************************************************/
public class ResourceReference implements Serializable {

	protected ObjectId _serverId;
	protected ObjectId _projectId;
	protected ObjectId _resourceId;
	/**
	 * Only the String constructor sets this flag; every other constructor leaves it at the default
	 * false, which toString then writes out.
	 */
	protected boolean _isAbsoluteRef;
	protected URL _absoluteURL;
	protected URL _relativeURL;
	public static final String SERVER_ID = "serverId=";
	public static final String PROJECT_ID = "projectId=";
	public static final String RESOURCE_ID = "resourceId=";
	public static final String IS_ABSOLUTE_REF = "isAbsoluteRef=";
	public static final String ABSOLUTE_URL = "absoluteURL=";
	public static final String RELATIVE_URL = "relativeURL=";

	static final private long serialVersionUID = 8382119449631571708L;

	/**
	* Constructor.
	* @param serverId ObjectId of the Server
	* @param projectId ObjectId of the Folder
	* @param resourceId ObjectId of the Resource
	* @throws NullPointerException if any fo the parameters are null
	*/
	public ResourceReference( ObjectId serverId, ObjectId projectId, ObjectId resourceId ) {
		if ( null == serverId )
			throw new NullPointerException( "serverId" );
		if ( null == projectId )
			throw new NullPointerException( "projectId" );
		if ( null == resourceId )
			throw new NullPointerException( "resourceId" );

		_serverId = serverId;
		_projectId = projectId;
		_resourceId = resourceId;
	}


	/**
	 * Reads the server.id, folder.id and resource.id tags that toXML writes. A null input returns
	 * null rather than throwing. The flag and the URLs are not restored, so they keep their
	 * defaults.
	 */
	public static ResourceReference fromXML(String xml) {
		if (xml == null) {
			return null;
		}

		ObjectId _p_serverId, _p_projectId, _p_resourceId;
		String sID = getValueOfKey("server.id", xml);
		String fID = getValueOfKey("folder.id", xml);
		String rID = getValueOfKey("resource.id", xml);

		_p_serverId = new ObjectId(sID);
		_p_projectId = new ObjectId(fID);
		_p_resourceId = new ObjectId(rID);

		return new ResourceReference(_p_serverId, _p_projectId, _p_resourceId);
	}

	public static String startTag(String key) {
		return "<" + key + ">";
	}

	public static String endTag(String key) {
		return "</" + key + ">";
	}

	/**
	 * Returns the text between the first start tag and the first end tag after it, or null when
	 * the start tag is absent. For example, key "server.id" in "<server.id>abc</server.id>" gives
	 * dataStart 0 and a start-tag length of 11, so substring(11, 14) yields "abc". The end tag
	 * must follow the start tag, because its index goes straight into substring.
	 */
	public static String getValueOfKey(String key, String xml) {
		String valueOfKey = null;
		String sTag = startTag(key);

		int dataStart = xml.indexOf(startTag(key));
		if (dataStart >= 0) {
			int dataEnd = xml.indexOf(endTag(key), dataStart);

			valueOfKey = xml.substring(dataStart+sTag.length(), dataEnd);
		}
		return valueOfKey;
	}

	/**
	 * Writes a null id as an empty tag body. The flag and both URLs are left out, so fromXML can
	 * only rebuild the id-based form.
	 */
	public String toXML() {
		return startTag("resource.reference") + "\n" +
		startTag("server.id")+(null == _serverId ? "" : _serverId.toString())+endTag("server.id") + "\n" +
		startTag("folder.id")+(null == _projectId ? "" : _projectId.toString())+endTag("folder.id") + "\n" +
		startTag("resource.id")+(null == _resourceId ? "" : _resourceId.toString())+endTag("resource.id") + "\n" +
		endTag("resource.reference");
	}


	/**
	* Constructor for Resource Reference that uses a URL as a reference.
	* @param absoluteURL Absolute URL of the resource
	* @param relativeURL Relative URL of the resource
	*/
	public ResourceReference( URL absoluteURL, URL relativeURL ) {
		if ( null == absoluteURL )
			throw new NullPointerException( "absoluteURL" );
		if ( null == relativeURL )
			throw new NullPointerException( "relativeURL" );
		// In a URL-only reference all three ids stay null, so toXML on it writes three empty tags.
		_absoluteURL = absoluteURL;
		_relativeURL = relativeURL;
	}

	/**
	* Constructor.
	* @param serverId ObjectId of the Server
	* @param projectId ObjectId of the Folder
	* @param resourceId ObjectId of the Resource
	* @param absoluteURL Absolute URL of the resource
	* @param relativeURL Relative URL of the resource
	* @throws NullPointerException if any of the parameters is null
	*/
	public ResourceReference( ObjectId serverId, ObjectId projectId, ObjectId resourceId, URL absoluteURL, URL relativeURL ) {
		if ( null == serverId )
			throw new NullPointerException( "serverId" );
		if ( null == projectId )
			throw new NullPointerException( "projectId" );
		if ( null == resourceId )
			throw new NullPointerException( "resourceId" );
		if ( null == absoluteURL )
			throw new NullPointerException( "absoluteURL" );
		if ( null == relativeURL )
			throw new NullPointerException( "relativeURL" );

		_serverId = serverId;
		_projectId = projectId;
		_resourceId = resourceId;
		_absoluteURL = absoluteURL;
		_relativeURL = relativeURL;
	}
	/**
	* Constructor.
	* @param stringRepresentation a String version of this resource reference class:
	* "serverId=...;projectId=...;resourceId=...;isAbsoluteRef=...;absoluteURL=...;relativeURL=...".
	* @throws NullPointerException if stringRepresentation is null
	* @throws InvalidParameterXcp on invalid stringRepresentation
	*/
	public ResourceReference( String stringRepresentation ) throws InvalidParameterXcp {

		// StringTokenizer skips empty tokens between semicolons, and tokens whose key is not
		// recognised are ignored. If a key repeats, the later value overwrites the earlier one.
		StringTokenizer tokenizer = new StringTokenizer( stringRepresentation, ";" );

		_isAbsoluteRef = false;

		while ( tokenizer.hasMoreTokens() ) {

			try {
				String token = tokenizer.nextToken();
				
				if ( token.startsWith( SERVER_ID ) ) {
					String serverIdStr = token.substring( SERVER_ID.length() );
					
					// An empty value after the key means null, which mirrors how toString writes a
					// null id.
					if ( serverIdStr.length() > 0 )
						_serverId = new ObjectId( serverIdStr );
					else
						_serverId = null;
				}
				else if ( token.startsWith( PROJECT_ID ) ) {
					String projectIdStr = token.substring( PROJECT_ID.length() );
					
					if ( projectIdStr.length() > 0 )
						_projectId = new ObjectId( projectIdStr );
					else
						_projectId = null;
				}
				else if ( token.startsWith( RESOURCE_ID ) ) {
					String resourceIdStr = token.substring( RESOURCE_ID.length() );
					
					if ( resourceIdStr.length() > 0 )
						_resourceId = new ObjectId( resourceIdStr );
					else
						_resourceId = null;
				}
				else if ( token.startsWith( IS_ABSOLUTE_REF ) ) {
					String isAbsoluteRefStr = token.substring( IS_ABSOLUTE_REF.length() );
					
					// The flag accepts only "true" or "false" in any letter case. Any other value
					// makes the whole string invalid.
					if ( isAbsoluteRefStr.equalsIgnoreCase( "true" ) )
						_isAbsoluteRef = true;
					else if ( isAbsoluteRefStr.equalsIgnoreCase( "false" ) )
						_isAbsoluteRef = false;
					else
						throw new InvalidParameterXcp();
				}
				else if ( token.startsWith( ABSOLUTE_URL ) ) {
					String absoluteURLStr = token.substring( ABSOLUTE_URL.length() );
					
					// URL text is parsed with java.net.URL. A MalformedURLException is turned into
					// InvalidParameterXcp below.
					if ( absoluteURLStr.length() > 0 )
						_absoluteURL = new URL( absoluteURLStr );
					else
						_absoluteURL = null;
				}
				else if ( token.startsWith( RELATIVE_URL ) ) {
					String relativeURLStr = token.substring( RELATIVE_URL.length() );
					
					if ( relativeURLStr.length() > 0 )
						_relativeURL = new URL( relativeURLStr );
					else
						_relativeURL = null;
				}
			}
			catch ( NoSuchElementException xcp ) {
				throw new InvalidParameterXcp();
			}
			catch ( MalformedURLException xcp ) {
				throw new InvalidParameterXcp();
			}
		}

		// At least one id or the absolute URL must be present, and a relative URL alone is not
		// enough. For example, a string holding only "isAbsoluteRef=true" leaves all four of these
		// fields null and throws.
		if ( null == _serverId
			&& null == _resourceId
			&& null == _projectId
			&& null == _absoluteURL )
			throw new InvalidParameterXcp();
	}

	public ObjectId getServerId() {
		return _serverId;
	}

	public void setServerId( ObjectId serverId ) {
		_serverId = serverId;
	}

	public ObjectId getProjectId() {
		return _projectId;
	}

	public ObjectId getResourceId() {
		return _resourceId;
	}

	public URL getAbsoluteURL() {
		return _absoluteURL;
	}

	public URL getRelativeURL() {
		return _relativeURL;
	}

	/**
	 * Always writes all six keys in the same order, with a null field as an empty value and no
	 * semicolon after the last one. This keeps the output readable by the String constructor.
	 */
	public String toString() {

		StringBuffer stringBuffer = new StringBuffer( 80 );

		stringBuffer.append( SERVER_ID );
		if ( null != _serverId )
			stringBuffer.append( _serverId.toString() );
		stringBuffer.append( ";" );

		stringBuffer.append( PROJECT_ID );
		if ( null != _projectId )
			stringBuffer.append( _projectId.toString() );
		stringBuffer.append( ";" );

		stringBuffer.append( RESOURCE_ID );
		if ( null != _resourceId )
			stringBuffer.append( _resourceId.toString() );
		stringBuffer.append( ";" );

		stringBuffer.append( IS_ABSOLUTE_REF );
		// Appending a boolean writes "true" or "false", which are exactly the two values the
		// parser accepts.
		stringBuffer.append( _isAbsoluteRef );
		stringBuffer.append( ";" );

		stringBuffer.append( ABSOLUTE_URL );
		// toExternalForm gives the full URL text that new URL in the parser reads back.
		if ( null != _absoluteURL )
			stringBuffer.append( _absoluteURL.toExternalForm() );
		stringBuffer.append( ";" );

		stringBuffer.append( RELATIVE_URL );
		if ( null != _relativeURL )
			stringBuffer.append( _relativeURL.toExternalForm() );

		return stringBuffer.toString();
	}
}
