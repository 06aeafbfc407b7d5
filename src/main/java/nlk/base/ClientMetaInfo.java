/*
 * Carries a LogicalOperationInfo and a ClientInfo and turns them into a simple tagged text form
 * and back. toXML joins the two parts' own XML inside client.meta.info tags, and the String
 * constructor cuts each part's text back out with getValueOfKey. As a Hashtable subclass it hooks
 * Java serialization: writeObject calls updateHashtable before writing, and readObject calls
 * updateTransients after reading. Both hooks are empty here, so they only set the order in which
 * subclasses that fill them will run.
 */
package nlk.base;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import nlk.exception.BaseIOXcp;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * Describes a logical operation that moves or copies data from one place to another,
 * together with information about the client that requested it.
 */
public class ClientMetaInfo extends Hashtable implements Serializable
{
	public ClientInfo _clientInfo;
	public LogicalOperationInfo _logicalOperationInfo;
	
	public static final String MY_KEY					= "client.meta.info";
	public static final String LOGICAL_OPERATION_INFO_KEY = "logical.operation.info";
	public static final String CLIENT_INFO_KEY			= "client.info";
	public static final String	XML_PREFIX				= "<clientMetaInfo-attr name=\"";
	public static final String XML_POSTFIX				= "</clientMetaInfo-attr>";
	
	public ClientMetaInfo( LogicalOperationInfo loi, ClientInfo ci )
	{
		_logicalOperationInfo = loi;
		_clientInfo = ci;
	}

	/**
	 * Passes the text between each part's start and end tags to that part's String constructor, or
	 * null when the start tag is absent.
	 */
	public ClientMetaInfo( String xmlRep )
	{
		_logicalOperationInfo =
			new LogicalOperationInfo( getValueOfKey( LOGICAL_OPERATION_INFO_KEY, xmlRep ) );
		_clientInfo = 
			new ClientInfo( getValueOfKey( CLIENT_INFO_KEY, xmlRep ) );
	}

	private static final long serialVersionUID = -1032774367476069447L;
		
	public static String startTag( String v )
	{
		return "<" + v + ">";
	}

	public static String endTag( String v )
	{
		return "</" + v + ">";
	}

	/**
	 * Matches the first start tag and the first end tag found after it, so nested tags with the
	 * same name are cut short. For key "a" and rep "<a>x</a>", iStart is 0, the start tag is 3
	 * characters long and iEnd is 4, which gives "x". If the end tag is missing, iEnd is -1 and
	 * substring throws.
	 */
	public static String getValueOfKey( String key, String rep )
	{
		String start = startTag( key );
		int iStart = rep.indexOf( startTag( key ) );
		if ( iStart >= 0 )
		{
			int iEnd = rep.indexOf( endTag( key ), iStart );
			return rep.substring( iStart + start.length(), iEnd );
		}
		return null;
	}

	public String toString()
	{
		return toXML();
	}

	public String toXML()
	{
		String rep = startTag( MY_KEY );
		rep += "\n" + _logicalOperationInfo.toXML();
		rep += "\n" + _clientInfo.toXML();
		rep += "\n" + endTag( MY_KEY );
		return rep;
	}

	private void readObject( ObjectInputStream out )
		throws IOException, ClassNotFoundException
	{
		// Restores the stored state before updateTransients reads from it.
		out.defaultReadObject();
		try
		{
			updateTransients();
		}
		catch ( IncompatibleVersionXcp e )
		{
			throw new BaseIOXcp( e );
		}
		catch ( EssentialFieldMissingXcp e )
		{
			throw new BaseIOXcp( e );
		}
		catch ( VersionMismatchXcp e )
		{
			throw new BaseIOXcp( e );
		}
	}

	public void updateTransients()
		throws IncompatibleVersionXcp, VersionMismatchXcp, EssentialFieldMissingXcp
	{
	}

	private void writeObject( ObjectOutputStream out )
		throws IOException
	{
		// Fills the table from the fields first so the stream holds their current values.
		updateHashtable();
		out.defaultWriteObject();
	}

	public void updateHashtable()
	{
	}

	/**
	 * Builds a sample, prints its XML, rebuilds a second instance from that text and prints it for
	 * comparison.
	 */
	public static void main( String[] args )
		throws Exception
	{
		ResourceReference srcResRef =
			new ResourceReference( new ObjectId(), new ObjectId(), new ObjectId() );
		ResourceReference dstResRef =
			new ResourceReference( new ObjectId(), new ObjectId(), new ObjectId() );
		LogicalOperationInfo loi =
			new LogicalOperationInfo( "copy", "remote", srcResRef, dstResRef );
		Vector v = new Vector();
		for ( int i = 0; i < 2; i++ )
		{
			Vector v1 = new Vector( 2 );
			v1.addElement( "account" + i );
			v1.addElement( "password" + i );
			v.addElement( v1 );
		}
		ClientInfo ci =
			new ClientInfo(
				null,
				"user@mail.example",
				"Example Org",
				"MyAccount",
				"MyPassword",
				v,
				new ObjectId(),
				"2" );
		ClientMetaInfo cmi = new ClientMetaInfo( loi, ci );
		System.out.println( cmi.toXML() );
		ClientMetaInfo cmi1 = new ClientMetaInfo( cmi.toXML() );
		System.out.println( cmi1.toXML() );
	}
}
