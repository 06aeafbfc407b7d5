package us.quadenia.net.HTTPSockets;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Hashtable;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import us.quadenia.util.UniqueId;

/** An HTTPSocket instance is a Socket, with input and output
 *  streams that communicate indirectly, via HTTP,
 *  (i.e. a URLConnection). */
public class HTTPSocket
extends Socket {
	
	/** number of HTTPSockets that have been created. */
	static public int         numHTTPSocketsCreated= 0;         /* number of HTTPSockets that have been created. */
	
	private String            _ipAddress;      					/* ipAddress to which this HTTPSocket is connected. */
	private int               _webPortnum;     					/* webserver port provided by user. */
	private int               _hostPortnum;    					/* port connecting to target hostPortnum. */
	private int           		_isNew;     					/* =_hostPortnum (or -1*_hostPortnum if secure)
															   	   until the first request is sent, then 0. */
	private InetSocketAddress _sockAddr;       					/* IP address to which this HTTPSocket is connected. */
	
	private byte[] 				_myKeyBytes;
	
	private String            _myKey;                           /* unique string identifying this HTTPSocket. */
	
	private String				_versionKey;
	
	private URL               _url;                         /* java.net.URL to be used by this class.*/
	
	private HTTPInputStream   _httpInputStream;
	private HTTPOutputStream  _httpOutputStream;
	
	private static final boolean _debug= false;
	
	/** Creates a new HTTPSocket instance connected to the specified
	 *  target and hostPortnum through the servlet listening on webPortnum,
	 *  and using ssl if secure is true.
	 *  timeout is used as the connect timeout when asking the servlet for its version. */
	public HTTPSocket( String ipAddress, int hostPortnum, int webPortnum, 
			int timeout, boolean secure )
					throws IOException, MalformedURLException, UnknownHostException {
		final String funcname= "HTTPSocket::<init>: ";
		if ( ipAddress == null ) throw new NullPointerException( "inetAddress" );
		if ( hostPortnum <= 0 ) throw new IllegalArgumentException( "hostPortnum == " + hostPortnum );
		if ( webPortnum <= 0 ) throw new IllegalArgumentException( "webPortnum == " + webPortnum );
		
		_versionKey= ipAddress + ":" + hostPortnum;
		
		String servletVersion= (String)_httpSockets.get( _versionKey );
		
		Exception principalXcp= null;
		
		long startTime= System.currentTimeMillis();
		debugPrintln( funcname + "Trying to create an HTTPSocket for " + 
				"ipAddress " + ipAddress + 
				", hostPortnum " + hostPortnum + 
				",webPortnum " + webPortnum + 
				",secure ==  " + secure + 
				",timeout " + timeout );
		
		if ( servletVersion == null ) {
			debugPrintln( funcname + "We currently have no servletVersion, " +
					" so we will ask the servlet at ipaddr " + ipAddress +
					" port " + webPortnum + " for its version." );
			servletVersion= HTTPSocket.getHTTPSocketsVersion( ipAddress, webPortnum, timeout, secure );
		}
		
		debugPrintln( funcname + "Servlet version == " + servletVersion );
		
		debugPrintln( funcname + "Creating an HTTPSocket (" +
				"hostname " + ipAddress +
				", hostPortnum " + hostPortnum + 
				",webPortnum " + webPortnum + 
				",timeout " + timeout + 
				",secure ==  " + secure + 
				",servletVersion " + servletVersion +
		")" );
		
		_httpSockets.put( _versionKey, servletVersion );
		
		_ipAddress= ipAddress;
		_hostPortnum= hostPortnum;
		_webPortnum= webPortnum;
		_secure= secure;
		
		_sockAddr= new InetSocketAddress( _ipAddress, _hostPortnum );
		if ( _secure ) _isNew= -1*_hostPortnum;
		else _isNew= _hostPortnum;
		
		/* The creator of the HTTPSocket specifies the port 
		 * that the HTTPSocket Servlet is listening for socket traffic on. */
		_url= new URL( getHttpPrefix() + ipAddress + ":" + webPortnum + "/servlet/HTTPSocketServlet" );
		
		_myKey= new UniqueId().toString();          /* unique string identifying this HTTPSocket. */
		numHTTPSocketsCreated++;
		debugPrintln( funcname + "numHTTPSocketsCreated == " + numHTTPSocketsCreated );
		
		setSoTimeout( 0 );
		
	} /* end constructor */
	
	
	/* Sets the SSL socket factory to be used when creating sockets. */
	public static void setDefaultSSLSocketFactory( SSLSocketFactory sf ) {
		if ( sf == null ) throw new NullPointerException( "sf" );
		HttpsURLConnection.setDefaultSSLSocketFactory( sf );
	}
	
	/* Sets the HostnameVerifier to be used when creating sockets. */
	public static void setDefaultHostnameVerifier( HostnameVerifier v ) {
		if ( v == null ) throw new NullPointerException( "v" );
		HttpsURLConnection.setDefaultHostnameVerifier( v );
	}
	
	/** Sends the timeout to be used in future read calls to the servlet. */
	public void setSoTimeout( int timeout ) throws SocketException {
		final String funcname= "HTTPSocket::setSoTimeout: ";
		checkClosed();
		
		ByteArrayOutputStream baos= new ByteArrayOutputStream();
		addIntCommandToBuffer( HTTPSocketDefs.SET_SO_TIMEOUT, timeout, baos );
		URLConnection urlConnection= flushBuffer( false, HTTPSocketDefs.SET_SO_TIMEOUT, timeout, baos );
	}
	
	/** Returns an input stream for this socket. 
	 *  Simply returns an input stream that calls this socket's read methods.  
	 */
	public InputStream getInputStream()
		throws IOException {
		checkClosed();
		if ( _httpInputStream == null ) {
			_httpInputStream= new HTTPInputStream( this );
		}
		return _httpInputStream;
	}
	
	/** Returns an output stream for this socket. 
	 *  Simply returns an output stream that calls this socket's write methods.
	 */
	public OutputStream getOutputStream()
		throws IOException {
		checkClosed();
		if ( _httpOutputStream == null ) {
			_httpOutputStream= new HTTPOutputStream( this );
		}
		return _httpOutputStream;
	}
	
	/** Returns the address to which the socket is connected. */
	public InetAddress getInetAddress() {
		return _sockAddr.getAddress();
	}
	
	/** Returns the port to which the socket is connected. */
	public int getPort() {
		return _sockAddr.getPort();
	}
	
	public SocketAddress getRemoteSocketAddress() {
		return _sockAddr;
	}
	
	
	protected void closeOutputStream()
		throws IOException {
		if ( !_closed ) {
			_closed= true;
			ByteArrayOutputStream baos= new ByteArrayOutputStream();
			addCommandToBuffer( HTTPSocketDefs.CLOSE, baos );
			URLConnection urlConnection= flushBuffer( true, HTTPSocketDefs.CLOSE, 0, baos );
			((HttpURLConnection)urlConnection).disconnect();
		}
	}
	
	
	protected void closeInputStream()
		throws IOException {
		if ( !_closed ) {
			_closed= true;
			ByteArrayOutputStream baos= new ByteArrayOutputStream();
			addCommandToBuffer( HTTPSocketDefs.CLOSE, baos );
			URLConnection urlConnection= flushBuffer( true, HTTPSocketDefs.CLOSE, 0, baos );
			((HttpURLConnection)urlConnection).disconnect();
		}
	}
	
	
	public void close()
		throws IOException {
		closeOutputStream();
		closeInputStream();
	}
	
	
	
	/** Does nothing; every write is sent to the servlet immediately. */
	protected void flush()
		throws IOException {
	}
	
	
	/** Writes the specified byte array to this HTTPSocket. */
	protected void write( byte[] b )
		throws IOException {
		final String funcname= "HTTPSocket::write (byte[] b): ";
		debugPrintln( funcname + "Calling HTTPSocket.write (b, 0, " + b.length + ")" );
		write( b, 0, b.length );
	}
	
	
	/** Writes len bytes of the specified byte array, starting at offset,
	 *  to this HTTPSocket, sending at most WRITE_BUFSIZE bytes
	 *  per request to the servlet. */
	protected void write( byte[] b, int offset, int len )
		throws IOException {
		checkClosed();
		final String funcname= "HTTPSocket::write (byte[] b, int offset, int len): ";
		debugPrintln( funcname );
		
		int nbytesWritten= 0;
		/* Determine the number of writes we'll have to do.
       * 2K bytes is the most we send at any one time. */
		int fullWrites= len / WRITE_BUFSIZE;
		int extraBytes= len - (fullWrites * WRITE_BUFSIZE);
		int totalWrites= fullWrites;
		if ( extraBytes > 0 ) totalWrites++;
		if ( totalWrites > 1 ) debugPrintln( funcname + "We'll call addWriteCommandToBuffer " + totalWrites + " times." );
		
		int i= 0;
		for ( i= 0; i < fullWrites; i++ ) {
			debugPrintln( funcname + "Calling addWriteCommandToBuffer" );
			ByteArrayOutputStream baos= new ByteArrayOutputStream();
			addWriteCommandToBuffer( b, offset + nbytesWritten, WRITE_BUFSIZE, baos );
			debugPrintln( funcname + "Calling flushBuffer" );
			flushBuffer( false, HTTPSocketDefs.WRITE, WRITE_BUFSIZE, baos );
			nbytesWritten += WRITE_BUFSIZE;
		}
		if ( extraBytes > 0 ) {
			if ( fullWrites != 0 ) debugPrintln( funcname + "There are " + extraBytes + " extra bytes to write." );
			debugPrintln( funcname + "Calling addWriteCommandToBuffer" );
			ByteArrayOutputStream baos= new ByteArrayOutputStream();
			addWriteCommandToBuffer( b, offset + nbytesWritten, extraBytes, baos );
			debugPrintln( funcname + "Calling flushBuffer" );
			flushBuffer( false, HTTPSocketDefs.WRITE, extraBytes, baos );
		}
	}
	
	
	/** Writes the low-order byte of i to this HTTPSocket. */
	protected void write( int i )
		throws IOException {
		checkClosed();
		final String funcname= "HTTPSocket::write (int i): ";
		debugPrintln( funcname );
		byte[] b= new byte[1];
		b[0]= (byte)(i & 255);
		debugPrintln( funcname + "Calling addWriteCommandToBuffer" );
		ByteArrayOutputStream baos= new ByteArrayOutputStream();
		addWriteCommandToBuffer( b, 0, 1, baos );
		debugPrintln( funcname + "Calling flushBuffer" );
		flushBuffer( false, HTTPSocketDefs.WRITE, 1, baos );
	}
	
	
	/** Reads ONE BYTE from this HTTPSocket.
	 *  NOTE: returns -1 for eof. */
	protected int read()
		throws IOException {
		checkClosed();
		final String funcname= "HTTPSocket::read(): ";
		debugPrintln( funcname );
		
		/* The read request is POSTed before the input stream is opened. */
		ByteArrayOutputStream baos= new ByteArrayOutputStream();
		addIntCommandToBuffer( HTTPSocketDefs.READ, 1, baos );
		URLConnection urlConnection= flushBuffer( true, HTTPSocketDefs.READ, 1, baos );
		
		InputStream is= null;
		try {
			is= urlConnection.getInputStream();
		} catch( IOException e ) {
			IOException myIO= new IOException( "Connection closed." );
			throw myIO;
		}
		try {
			debugPrintln( funcname + "calling is.read() on the URLConnection" );
			int result= is.read();
			debugPrintln( funcname + "is.read() returned byte " + result );
			return result;
		} catch ( IOException e ) {
			IOException myIO= new IOException( "Connection closed." );
			throw myIO;
		} finally {
			try {
				is.close();
			} catch( Exception xcp ) { }
		}
	}
	
	
	/** Reads up to b.length bytes from this HTTPSocket into b.
	  * NOTE: returns the number of bytes transferred, or -1 if none. */
	protected int read( byte[] b )
		throws IOException {
		final String funcname= "HTTPSocket::read (byte[] b) where b.length == " + b.length + ": ";
		debugPrintln( funcname + "Calling HTTPSocket.read (b, 0, " + b.length + ")" );
		return read( b, 0, b.length );
	}
	
	
	protected int read( byte[] b, int offset, int len )
		throws IOException {
		checkClosed();
		final String funcname= 
			"HTTPSocket (" + _versionKey + 
			")::read (byte[] b, offset " + offset + ", len " + len + ") :";
		debugPrintln( funcname );
		
		checkClosed();
		
		int result= 0;
		int numBytes= 0;
		
		/* The read request is POSTed before the input stream is opened. */
		ByteArrayOutputStream baos= new ByteArrayOutputStream();
		addIntCommandToBuffer( HTTPSocketDefs.READ, len, baos );
		URLConnection urlConnection= flushBuffer( true, HTTPSocketDefs.READ, len, baos );
		
		InputStream is= null;
		try {
			is= urlConnection.getInputStream();
			debugPrintln( funcname + "calling is.read() on the URLConnection" );
			result= 0;
			int totalBytesRead= 0;
			while( result >= 0 && totalBytesRead < len ) {
				result= is.read( b, offset+totalBytesRead, len - totalBytesRead );
				if ( result > 0 ) totalBytesRead += result;
			}
			if ( totalBytesRead == 0 ) result= -1;
			else result= totalBytesRead; 
			System.out.println( funcname + "returning " + result + " bytes." );
			return result;
		} catch ( IOException e ) {
			IOException myXcp= new IOException( "Connection closed." );
			throw myXcp;
		} finally {
			try {
				is.close();
			} catch( Exception xcp ) { }
		}
	}
	
	
	/** adds a write command (to be sent to the servlet),
	 *  with the specified offset, and number of bytes significance
	 *  to this.
	 *  This DOES NOT perform any checking of the buffer contents 
	 *  or the number of bytes already in the buffer,
	 *  so be certain to flush before you call this method if necessary. */
	private void addWriteCommandToBuffer( byte[] b, int offset, int len, ByteArrayOutputStream _baos ) {
		DataOutputStream _dos= new DataOutputStream( _baos );
		
		_baos.write( HTTPSocketDefs.WRITE );
		try {
			_dos.writeInt( len );
		} catch( IOException e ) { e.printStackTrace(); }
		_baos.write( b, offset, len );
		
	}
	
	
	/** adds an integer command opcode (1 byte) and the supplied
	 *  integer (4 bytes) to this.
	 *  This DOES NOT perform any checking of the buffer contents 
	 *  or the number of bytes already in the buffer,
	 *  so be certain to flush before you call this method if necessary. */
	private void addIntCommandToBuffer( byte commandByte, int len, ByteArrayOutputStream _baos ) {
		
		DataOutputStream _dos= new DataOutputStream( _baos );
		_baos.write( commandByte );
		try {
			_dos.writeInt( len );
		} catch( IOException e ) { e.printStackTrace(); }
		
	}
	
	
	/** adds the command specified by commandByte (1 byte),
	 *  to this,
	 *  This DOES NOT perform any checking of the buffer contents 
	 *  or the number of bytes already in the buffer,
	 *  so be certain to flush before you call this method if necessary. */
	private void addCommandToBuffer( byte commandByte, ByteArrayOutputStream _baos ) {
		_baos.write( commandByte );
	}
	
	
	/** Sends the contents of _baos to the servlet in a POST request,
	 *  preceded by this socket's key, and returns the connection.
	 *  command and numBytes are only used for logging. */
	private URLConnection flushBuffer( boolean doInput, byte command, int numBytes, ByteArrayOutputStream _baos ) throws java.net.SocketException {
		
		URLConnection urlConnection= null;
		final String funcname= 
			"HTTPSocket::flushBuffer: " +
			"(" +
			_url.getProtocol() + "://" +
			_url.getHost() + ":" +
			_url.getPort() + " " + 
			getCommandStr( command ) + " " +
			numBytes + 
			")";
		numFlushBufferCalls++;
		
		debugPrintln( funcname + "numFlushBufferCalls == " + numFlushBufferCalls );
		
		try {
			
			debugPrintln( funcname );
			
			boolean resend= true;
			int numTimes= 1;
			while( resend ) {
				try {
					urlConnection= _url.openConnection();
				} catch( IOException xcp ) {
					throw new SocketException( xcp.getMessage() );
				}
				
				/* Explicitly set the default read timeout to zero (no timeout). */
				System.getProperties().setProperty( "sun.net.client.defaultReadTimeout", "0" );
				
				if ( numTimes > 1 ) debugPrintln( funcname + "\u0007Trying again!!!!!!!!!!!!!!!!!!!!!!!!!!" );
				resend= false;
				doInput= true;
				
				byte[] bytes= null;
				
				/* write all the bytes that have been placed in _baos */
				bytes= _baos.toByteArray();
				
				urlConnection.setDoInput( doInput );
				urlConnection.setDoOutput( true );
				
				((HttpURLConnection)urlConnection).setRequestMethod( "POST" );
				((HttpURLConnection)urlConnection).setRequestProperty( "Content-type", "application/x-www-form-urlencoded" );
				if ( bytes != null ) {
					((HttpURLConnection)urlConnection).setRequestProperty( "Content-length", "0" );
				} else {
					((HttpURLConnection)urlConnection).setRequestProperty( "Content-length", "0" );
				}
				
				OutputStream os= null;
				
				while ( true ) {
					try {
						os= urlConnection.getOutputStream();
					} catch( BindException xcp ) {
						/* Bind exceptions can occur under heavy activity; just retry. */
						numBindExceptions++;
						debugPrintln( funcname + "numBindExceptions == " + numBindExceptions );
						continue;
					} catch( Exception xcp ) {
						_httpSockets.remove( _versionKey );
						throw xcp;
					}
					break;
				}
				
				DataOutputStream dos= new DataOutputStream( os );
				dos.writeUTF( _myKey );
				dos.writeInt( _isNew );
				_isNew= 0;
				
				if ( bytes != null ) os.write( bytes );
				os.flush();
				os.close();
				
				urlConnection.connect();
				numsuccesses++;
				debugPrintln( funcname + "numsuccesses == " + numsuccesses + " numfailures == " + numfailures );
				
				debugPrintln( funcname + "calling ((HttpURLConnection)urlConnection).getResponseCode()" );
				int httpResponseCode= ((HttpURLConnection)urlConnection).getResponseCode();
				String httpResponseMessage= ((HttpURLConnection)urlConnection).getResponseMessage();
				
				
				
				debugPrintln( funcname + "((HttpURLConnection)urlConnection).getResponseCode() returned " + httpResponseCode );
				debugPrintln( funcname + "((HttpURLConnection)urlConnection).getResponseMessage() returned " + httpResponseMessage );
				if ( httpResponseCode != HttpURLConnection.HTTP_OK ) {
					debugPrintln( funcname + "It appears that we failed to connect to " + _ipAddress + ":" + _webPortnum );
					int contentLength= urlConnection.getContentLength();
					
					debugPrintln( funcname + "urlConnection.getContentLength() returned " + contentLength );
					if ( contentLength > 0 ) {
						byte[] errorMsgBytes= new byte[contentLength];
						InputStream is= ((HttpURLConnection)urlConnection).getErrorStream();
						int numBytesRead= 0;
						while( numBytesRead < contentLength ) {
							int result= is.read( errorMsgBytes, numBytesRead, contentLength - numBytesRead );
							if ( result < 0 ) break;
							else numBytesRead+= result;
						}
						String errorMsgStr= new String( errorMsgBytes );
						debugPrintln( "BEEN HERE " + numTimes + " TIMES" );
						numTimes++;
						if ( errorMsgStr.equalsIgnoreCase( HTTPSocketDefs.SEND_AGAIN ) ) {
							System.out.println( funcname + "Got a SEND_AGAIN request from the servlet." );
							resend= true;
							continue;
						}
						
						debugPrintln( funcname + "Converting the following servlet error message to a SocketException: " +  errorMsgStr );
						int index= errorMsgStr.indexOf( " " );
						if ( index >= 0 ) errorMsgStr= errorMsgStr.substring( index+1 );
						throw new SocketException( errorMsgStr );
					} else {
						throw new SocketException( "HTTP " + httpResponseCode + " " + httpResponseMessage );
					}
				} else {
					debugPrintln( funcname + "It appears that we succeeded to connect to " + _ipAddress + ":" + _webPortnum );
					break;
				}
			}
			
			return urlConnection;
			
		} catch( Exception xcp ) {
			
			String xcpString= xcp.toString();
			if ( !xcpString.equals( "java.net.SocketException: Software caused connection abort: recv failed" ) ) {
				System.out.println( funcname + xcpString );
			}
			numfailures++;
			debugPrintln( funcname + "numsuccesses == " + numsuccesses + " numfailures == " + numfailures );
			
			if ( xcp instanceof SocketException ) {
				throw (SocketException)xcp;
			} else {
				SocketException sXcp= new SocketException( "Connection reset by peer." );
				try {
					sXcp.initCause( xcp );
				} catch ( Exception e ) { }
				throw sXcp;
			}
			
		} finally {
		}
	}
	
	
	/* throws a SocketException if the socket is closed.  This should 
	 *  be called by most HTTPSocket methods. */
	protected void checkClosed()
		throws SocketException {
		if ( this._closed ) throw new SocketException( "Socket closed." );
	}
	
	
	private void debugPrintln( String s ) {
		if ( false && _debug ) System.out.println( s );
	}
	
	
	private String getCommandStr( byte command ) {
		if ( command == HTTPSocketDefs.READ ) return "READ";
		if ( command == HTTPSocketDefs.WRITE ) return "WRITE";
		if ( command == HTTPSocketDefs.CLOSE ) return "CLOSE";
		if ( command == HTTPSocketDefs.SET_SO_TIMEOUT ) return "SET_SO_TIMEOUT";
		if ( command == HTTPSocketDefs.ARE_YOU_THERE ) return "ARE_YOU_THERE";
		return "UNKNOWN";
	}
	
	private boolean _closed= false;  /* tells whether this HTTPSocket has been closed by the user. */
	
	private boolean _secure= false;
	
	private final int WRITE_BUFSIZE= 2048;    /* the maximum number of bytes sent in one WRITE request. */
	
	private static int numFlushBufferCalls= 0;
	private static int numsuccesses= 0;
	private static int numfailures= 0;
	private static int numBindExceptions= 0;
	
	public String getHttpPrefix() {
		if ( _secure ) return "https://";
		else return "http://";
	}
	
	
	public static String getHTTPSocketsVersion( String hostname, int portNum, int timeout, boolean secure )
		throws IOException, MalformedURLException, UnknownHostException {
		String funcname= "HTTPSocketFactory::getHTTPSocketsVersion: ";
		/* Explicitly set the default read timeout to zero (no timeout),
		   and use timeout as the default connect timeout. */
		System.getProperties().setProperty( "sun.net.client.defaultReadTimeout", "0" );
		System.getProperties().setProperty( "sun.net.client.defaultConnectTimeout", Integer.toString( timeout ) );
		
		String prefix= null;
		if ( secure ) prefix= "https://";
		else prefix= "http://";
		URL url= new URL( prefix + hostname + ":" + portNum + "/servlet/HTTPSocketServlet?version" );
		URLConnection urlConnection= url.openConnection();
		
		InputStream is= urlConnection.getInputStream();
		byte[] bytes= new byte[10];
		int numTimes= 0;
		int i= 0;
		while( numTimes < 100 && (i=is.read( bytes )) == 0 ) {
			numTimes++;
		}
		if ( i <= 0 ) {
			System.out.println( funcname + "is.read returned " + i );
			System.out.println( funcname + "bytes.length == " + bytes.length );
			System.out.println( funcname + "will return servlet version = null!" );
			is.close();
			return null;
		}
		String version= new String( bytes );
		/* Trim out spaces */
		version= version.trim();
		System.out.println( funcname + "bytes.length == " + bytes.length );
		System.out.println( funcname + "servlet return version == " + version );
		is.close();
		return version;
	}
	
	
	
	private static Hashtable _httpSockets= new Hashtable();
	
	
	public static void main( String[] args )
		throws Exception {
		String ipAddress= null;
		int hostPortnum= 0;
		int webPortnum= 0;
		int timeout= 0;
		boolean secure= false;
		try {
			ipAddress= args[ 0 ];
			hostPortnum= Integer.parseInt( args[ 1 ] );
			webPortnum= Integer.parseInt( args[ 2 ] );
			timeout= Integer.parseInt( args[ 3 ] );
			String http= args[ 4 ];
			if ( http.equalsIgnoreCase( "http" ) ) secure= false;
			else if ( http.equalsIgnoreCase( "https" ) ) secure= true;
			else throw new IllegalArgumentException( "You must specify http or https" );
		} catch( Exception xcp ) {
			System.err.println( "Usage: java us.quadenia.net.HTTPSockets.HTTPSocket <ipAddress> <hostPortnum> <webPortnum> <timeout> <http|https>" );
			throw xcp;
		}
		HTTPSocket s= new HTTPSocket( ipAddress, hostPortnum, webPortnum, timeout, secure );
	}
	
}
