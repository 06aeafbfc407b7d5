package nlk.base;

import java.io.Serializable;

/**
 * For indicating that an email was (or was not) successfully sent.
 * If it was not, failure reason is provided.
 *
 */
public class EmailStatus implements Serializable
{
	public String _emailId;
	public String _reasonForFailure;
	/**
	 * Starts as true, so a status counts as sent unless the failure constructor is used.
	 */
	public boolean _successfullySent = true;

	/**
	 * @param emailId required
	 */
	public EmailStatus( String emailId )
	{
		if ( emailId == null )
		{
			throw new NullPointerException( "emailId" );
		}
		_emailId = emailId;
		_successfullySent = true;
	}

	/**
	 * @param emailId required
	 * @param reasonForFailure required
	 */
	public EmailStatus( String emailId, String reasonForFailure )
	{
		if ( emailId == null )
		{
			throw new NullPointerException( "emailId" );
		}
		if ( reasonForFailure == null )
		{
			throw new NullPointerException( "reasonForFailure" );
		}
		_emailId = emailId;
		_reasonForFailure = reasonForFailure;
		_successfullySent = false;
	}


	public String toString()
	{
		StringBuffer sbuf = new StringBuffer( 100 );
		sbuf.append( "_emailId == " + _emailId + '\n' );
		sbuf.append( "_reasonForFailure == " + _reasonForFailure + '\n' );
		sbuf.append( "_successfullySent == " + _successfullySent );
		return sbuf.toString();
	}

	private static final long serialVersionUID = 8566645450034491960L;
}
