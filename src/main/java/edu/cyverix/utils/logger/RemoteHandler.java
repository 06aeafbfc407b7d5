package edu.cyverix.utils.logger;

import edu.cyverix.io.CommHelper;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * A <tt>RemoteHandler</tt> allows log messages to be sent to a remote 
 * logging application.
 * <p>
 * This <tt>Handler</tt> publishes logging messages to a <tt>CommHelper</tt>
 * for distribution to the remote application.
 */
public class RemoteHandler extends Handler 
{
	
	private CommHelper _commHelper;
	private boolean _closed = false;
	
	/**
	 * constructor sets the <tt>CommHelper</tt>.
	 * @param commHelper the CommHelper used to send the messages
	 */
	public RemoteHandler( CommHelper commHelper) 
	{
	  _commHelper = commHelper;
	}

	/**
	 * allows the <tt>CommHelper</tt> to be set.
	 * @param commHelper the CommHelper 
	 */
	public void setCommHelper( CommHelper commHelper ) 
	{
	  // A new CommHelper reopens a handler that was closed.
	  _closed = false;
	  _commHelper = commHelper;
	}
	
	/**
	 * Publishes the <tt>LogRecord</tt> to the <tt>CommHelper</tt>
	 *  for distribution to the remote logging application.
	 */
	public void publish( LogRecord record ) 
	{
		if(!_closed && isLoggable(record)) 
		{
		 try 
		 {
	     	 if( _commHelper != null) 
			 {
	     			 // The size line and its message must stay adjacent, so concurrent publishers
	     			 // are serialized on the CommHelper.
	     			 synchronized( _commHelper ) 
					 {
	     			  	String msg = getFormatter().format(record);
	     				msg = msg.substring(0,msg.length());
	     				String size = String.valueOf(msg.length());
	     				// The receiver gets the message length in characters first, then the
	     				// message itself.
	     				_commHelper.sendLine(size);
	     				_commHelper.sendBlob(msg);
	     				
	     			  }
	            }
		 } 
	     
       catch (Throwable t) 
	   {
	    // Any send failure closes the handler; later records are dropped until setCommHelper is
	    // called.
	    close();
	   }
	  }
	}
	
	 /*
	  * Closes the Handler and its connection.
	  */
	public void close() throws SecurityException 
	{
		 _closed = true;
		_commHelper.closeConnection();
		_commHelper = null;
	}
	
	/*
	 * checks if the service is closed
	 */
	public boolean isClosed() 
	{
	 	return _closed;
	}
	
	/*
	 * does nothing.
	 */
	public void flush() 
	{
	  
	}

}
