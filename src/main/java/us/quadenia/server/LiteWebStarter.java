package us.quadenia.server;

import com.gefionsoftware.lws.startup.Bootstrap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Runnable half exists so that Bootstrap.start, which blocks until the server stops, runs on
 * its own thread.
 */
public class LiteWebStarter extends WebServerStarter implements Runnable
{
	
	/** A LiteWebServer handle to start and stop the web server. */
	private Bootstrap _server;
    
    /** Port to listen to for HTTP requests. */
    private int _httpPort;

    /** Port to listen to for HTTPS requests. */
    private int _httpsPort;
    
    /** Home directory for LiteWebServer. */
	private String _lwsHome;
	
	/** Location of file containing the certificate. */
	private String _keyStoreFile;
	
	/** Password to access the certificate file. */
	private String _keyStorePassword;

    /** Set to true if HTTPS access is required. */
    private boolean _httpsEnabled;

    /** Construct an instance to start LiteWebServer.
	 * @param lwsHome The LiteWebServer's home directory. The app's webapps 
     * directory is relative to this one.
	 */
	public LiteWebStarter(String lwsHome)
    {
		super( lwsHome );
	}

	/**
	 * @param lwsHome The directory containing the web server's files.
	 * @param webServerConfigFile not used by this class.
     * @exception FileNotFoundException if the configuration file does not exist
	 */
	public LiteWebStarter(String lwsHome, String webServerConfigFile) throws FileNotFoundException
    {
		super( lwsHome, webServerConfigFile );
	}


    //----------------------------------------------------------------------
	// Protected Methods for Inherited Class
	//----------------------------------------------------------------------

	/** Just save the variables. webServerHome is lwsHome, and the
	 * configuration file will not be used. 
     */
	protected void initialize(String webServerHome, String webServerConfigFile)
    {
		_lwsHome = webServerHome;

		// Bootstrap is used as a shared singleton, so every instance of this class drives the same
		// server.
		_server = Bootstrap.getInstance();
	}

    //----------------------------------------------------------------------
	// Methods for Inherited Class
	//----------------------------------------------------------------------

	/** Starts the web server in a thread (cannot use in current thread, 
     * since Bootstrap waits until the server is stopped).
	 * @return true if successful.
	 */
	public boolean startWebServer()
    {
		String funcname = "startWebServer: ";

		// Set the property that tells the LiteWebServer its location.
		log( funcname + "Setting the property lws.home to " + _lwsHome );
		// The property is set JVM-wide before the thread starts, since Bootstrap reads lws.home to
		// find its files.
		System.getProperties().setProperty("lws.home", _lwsHome);
        
        // Pushes ports and HTTPS settings into Bootstrap and rewrites web.xml before the server
        // thread reads them.
        checkConfiguration();

		Thread t = new Thread(this);
		t.setName("LiteWebStarterThread");
		t.start();
        
        // Takes about four seconds while it waits on the server thread.
        return checkStatus(t);
	}
    
    /** Restarts the server. */
	public boolean restartWebServer() 
    {
        // Lets port or HTTPS changes take effect on restart.
        checkConfiguration();
        
        _server.restart();
        
        // restart() does not inform the caller, so just assume everything is ok.
        return true ;
	}


	/** Stops the server.
	 * @return true if successful.
	 */
	public boolean stopWebServer()
    {
		_server.stop();
        return true;
	}

	/** HTTP is always enabled; disabling it only prints a message. */
	public void setHTTPEnabled(boolean b)
    {
		if ( !b )
        {
			System.out.println( "LiteWebStarter::setHTTPEnabled: Can't disable HTTP." );
            return;
        }
	}

    /** Check if the HTTP server is enabled. */
    public boolean isHTTPEnabled()
    {
        return true;
    }
    
    /** Enable/disable the HTTPS server. */
    public void setHTTPSEnabled( boolean enabled )
    {
        _httpsEnabled = enabled;
    }

    /** Checks if HTTPS is enabled, returning true if it is.
	* Default is false.
	*/
	public boolean isHTTPSEnabled()
    {
        return _httpsEnabled;
    }
    
	/** Sets the HTTP port to listen on. */
    public void setHTTPPort( int port )
    {
        // Zero is accepted; only negative ports are rejected.
        if ( port < 0 )
            throw new IllegalArgumentException( "HTTP port must be >= 0" );
        
        _httpPort = port;
    }

	/** Gets the HTTP port that this server listens to.
	@return the port the server listens to.
	*/
	public int getHTTPPort()
	{
		return _httpPort;
	}

	/** Sets the HTTPS port to listen on. */
    public void setHTTPSPort( int port )
    {
        if ( port < 0 )
            throw new IllegalArgumentException( "HTTPS port must be >= 0" );

        _httpsPort = port;
    }

	/** Gets the HTTPS port that this server listens to.
	@return the port the server listens to.
	*/
	public int getHTTPSPort()
	{
		return _httpsPort;
	}

	/** Sets the path to the key store file. */
	public void setKeyStoreFile( String pathToFile )
	{
		if (pathToFile == null)
			throw new NullPointerException("pathToFile");

		_keyStoreFile = pathToFile;
	}

	/** Sets the key store password. */
	public void setKeyStorePassword( String password )
	{
		if (password == null)
			throw new NullPointerException("password");
		
		_keyStorePassword = password;
	}

    /** Specifies whether client authentication is needed for an HTTPS
     * connection to proceed. Not supported; does nothing.
     */
	public void setNeedClientAuth(boolean clientAuth) {
	}

	/** Enables logging to a file. Not implemented.
	*/
	public void setLoggingEnabled( boolean b )
	{
		System.out.println( "LiteWebStarter::setLoggingEnabled() is not implemented." );
	}

	/** Not implemented; always returns false. */
	public boolean isLoggingEnabled()
	{
		System.out.println( "LiteWebStarter::isLoggingEnabled() is not implemented." );

		return false;
	}

	/** Return the directory where webapps are installed.
     * Always return the ROOT dir.
     */
	public String getWebAppsDir()
	{
		return _lwsHome + File.separator + "webapps" + File.separator + "ROOT";
	}

	
	/**
	 * When the LiteWebServer's Bootstrap is started, it does not return until
	 * the server has been shut down. Therefore, it is started in a new thread.
	 * @see java.lang.Runnable#run()
	 */
	public void run()
	{
		_server.start();
	}

    //----------------------------------------------------------------------
	// Private Methods
	//----------------------------------------------------------------------

    /** Performs the following:
      1. If HTTPS is enabled, set the HTTPS port and key store, and make sure
         the HTTP port differs from the HTTPS port.
      2. Set the HTTP port.
      3. Update the security constraint in the web.xml for the current mode.
     */
    private void checkConfiguration()
    {
        String funcname = "checkConfiguration:";

        Properties conf = new Properties();

        if ( isHTTPSEnabled() )
        {
            /** Turn on the secure port, turn on debugging so that we can see
             * the errors, and set the keystore.
             */
            log( funcname + "Telling the LiteWebServer to listen for HTTPS on port " + _httpsPort );

            // Equal ports would clash, so HTTP moves up one. For example, 8443 for both gives HTTP
            // 8444. This changes _httpPort itself, so getHTTPPort then reports the new value.
            if (_httpsPort == _httpPort)
                // Avoid a clash with the HTTPS port.
                _httpPort++;

            conf.setProperty("server.https.port", String.valueOf(_httpsPort));
            // Debug level 10 is set whenever HTTPS is on, so HTTPS errors show up in the output.
            conf.setProperty("server.debug", "10");
            conf.setProperty( "server.https.enable", "true" );

            // Unset keystore values are left out, so the server's own defaults apply to them.
            if ( _keyStoreFile != null )
                conf.setProperty( "server.https.keystore", _keyStoreFile );

            if ( _keyStorePassword != null )
                conf.setProperty( "server.https.password", _keyStorePassword );
        }
        else
            log( funcname + "The LiteWebServer won't listen for HTTPS, because normal mode was specified." );

        log( funcname + "Telling the LiteWebServer to listen for HTTP on port " + _httpPort );
        
        conf.setProperty("server.port", String.valueOf(_httpPort));

        _server.setCustomServerProperties(conf);

        checkSecurityConstraint();
    }


    /** Look for a security constraint named 'secured' and set its transport
     * guarantee to match the current mode (HTTP or HTTPS); if not found and
     * HTTPS is enabled, add the constraint.
     */
    private void checkSecurityConstraint()
    {
        String funcname = "checkSecurityConstraint: ";

        // determine the configuration file:

        String configFile = _lwsHome + File.separator + "conf" + File.separator
            + "web.xml";

        File f = new File(configFile);
        if ( !f.exists() )
        {
            log( funcname + "Can't find the configuration file: " + configFile );
            return;
        }

        // CONFIDENTIAL requires HTTPS for matching requests; NONE accepts both transports.
        String tgStr = isHTTPSEnabled() ? "CONFIDENTIAL" : "NONE";

        String webResName = "secured";


        // Find a security constraint that matches
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();

            Document doc = builder.parse(f);

            NodeList nl = doc.getElementsByTagName("security-constraint");

            boolean found = false;

            // Look for a security constraint with a web-resource-name of
            // 'secured'. If found, modify its transport-guarantee to be that
            // of tgStr.

            for ( int i = 0;  i < nl.getLength()  &&  !found;  i++ )
            {
                log( funcname + "Found an existing security constraint." );
                Element sc = (Element)nl.item(i);

                NodeList nl2 = sc.getElementsByTagName( "web-resource-name" );

                if ( nl2.getLength() == 0 )
                {
                    log( funcname + "Can't find element 'web-resource-name'" );
                    continue;
                }

                Element wrn = (Element)nl2.item(0);

                // Find the text node holding the name

                Node child = wrn.getFirstChild();
                // Skips comment and other non-text children to reach the name's text. Surrounding
                // whitespace is kept, so " secured " does not match.
                while ( child != null  &&  child.getNodeType() != Node.TEXT_NODE )
                    child = child.getNextSibling();

                if ( child == null )
                    continue;


                String name = child.getNodeValue();

                if ( name == null  ||  !name.equals(webResName) )
                    continue;

                // Change the transport-guarantee element

                NodeList nl3 = sc.getElementsByTagName( "transport-guarantee" );

                if ( nl3.getLength() == 0 )
                {
                    log( funcname + "Can't find element 'transport-guarantee'" );
                    continue;
                }

                Element tg = (Element)nl3.item(0);

                // Set the value

                child = tg.getFirstChild();
                while ( child != null  &&  child.getNodeType() != Node.TEXT_NODE )
                    child = child.getNextSibling();

                if ( child != null )
                {
                    child.setNodeValue( tgStr );
                }
                else
                {
                    child = doc.createTextNode( tgStr );
                    tg.appendChild(child);
                }

                found = true;
            }


            // In plain HTTP mode with no constraint present, none is added, because NONE would be
            // the default anyway. The file is still rewritten below.
            if ( !found  &&  isHTTPSEnabled() )
            {

                /* Put in the resource collection block
                 <security-constraint>
                 <web-resource-collection>
                 <web-resource-name>secured</web-resource-name>
                 <url-pattern>/</url-pattern>
                 </web-resource-collection>
                 <user-data-constraint>
                 <transport-guarantee>CONFIDENTIAL</transport-guarantee>
                 </user-data-constraint>
                 </security-constraint>
                 */

                log( funcname + "Add new security constraint: " + tgStr );

                Element newSC = doc.createElement( "security-constraint" );

				Element webRC = doc.createElement( "web-resource-collection" );
				Element webRN = doc.createElement( "web-resource-name" );
                webRN.appendChild( doc.createTextNode(webResName) );
				Element urlPt = doc.createElement( "url-pattern" );
                urlPt.appendChild( doc.createTextNode("/") );
				Element usrDC = doc.createElement( "user-data-constraint" );
				Element newTG = doc.createElement( "transport-guarantee" );
                newTG.appendChild( doc.createTextNode(tgStr) );

                webRC.appendChild( webRN );
                webRC.appendChild( urlPt);
                usrDC.appendChild( newTG );

                newSC.appendChild( webRC );
                newSC.appendChild( usrDC );

                // Appended as the last child of the root element. Order matters little, since the
                // constraint is matched by name on later runs.
                doc.getDocumentElement().appendChild( newSC );


                // Append some comments and stuff

                String lineSep = System.getProperty( "line.separator" );

                String[] comments = {
                    " =============== LiteWebStarter Security Constraint ================= ",
                    " This security constraint is automatically added by the               ",
                    " LiteWebStarter to guarantee that access to ALL resources in the      ",
                    " webserver will be only through HTTPS, if HTTPS is enabled.           ",
                    " The transport guarantee value CONFIDENTIAL means that access must be ",
                    " through HTTPS; NONE means both HTTP and HTTPS are accepted.          ",
                    "                                                                      ",
                    "                  !! DO NOT MODIFY THIS SECTION !!                    ",
                    "                                                                      ",
                };

                for ( int i = 0;  i < comments.length; i++ )
                {
                    Comment comment = doc.createComment( comments[i] );

                    // Each comment goes just before newSC, so the lines stay in array order. The
                    // newline and indent text go before each comment.
                    newSC.getParentNode().insertBefore( comment, newSC );
                    comment.getParentNode().insertBefore(
                        doc.createTextNode(lineSep),  comment );
                    comment.getParentNode().insertBefore(
                        doc.createTextNode("  "),  comment );
                }

                newSC.getParentNode().insertBefore(
                    doc.createTextNode(lineSep + lineSep),  newSC );
                newSC.getParentNode().insertBefore(
                    doc.createTextNode("    "),  newSC );
            }


            // Write the document back to the original file.

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer t = tf.newTransformer();

            // This key is specific to the Xalan-based JDK transformer. Other transformers may
            // ignore it, leaving output unindented.
            t.setOutputProperty( "{http://xml.apache.org/xslt}indent-amount", "4" );
			 t.setOutputProperty( "indent", "yes" );

            // Overwrites web.xml in place. A failure part way through can leave it truncated, and
            // the error is only logged.
            t.transform( new DOMSource(doc), new StreamResult(f) );
        }
        catch (Exception xcp)
        {
            log( funcname + "Error when modifying configuration file " + configFile );
            xcp.printStackTrace();
        }

    }
    

	/**
	 * Waits for the server thread for a while. If the thread is still
	 * running after the wait time, the server is assumed to have started.
     */
    private boolean checkStatus(Thread t)
    {

        final long waitTime = 4000;

        try
        {
            long currentTime = System.currentTimeMillis();

            // Wait until the server stops or the time runs out
            t.join( waitTime );


            // Unfortunately, there is no interface to see whether the server
            // is running. Assume that the attempt timed out.

            if ( System.currentTimeMillis() - currentTime >= waitTime )
                return true;
            else
                return false;
        }
        catch ( InterruptedException xcp )
        {
            // An interrupted wait is treated as a successful start.
            return true;
        }
    }

	/** Print a logging message. */
	private void log(String str)
	{
		if (!_debug )
			return;

		System.out.println( "LiteWebStarter::" + str );
	}

    /**
     * Always true, so every log line prints.
     */
    private boolean _debug = true;


    //----------------------------------------------------------------------
	// Main program -- for testing purposes
	//----------------------------------------------------------------------

	public static void main(String[] args)
	{
		if ( args.length != 1 )
		{
			System.err.println( "Usage: java LiteWebStarter <lwsHome>" );
			System.exit( 1 );
		}


		String  lwsHome = args[0];

		LiteWebStarter lws = new LiteWebStarter(lwsHome);
        // Only HTTP on 8080 is set; HTTPS stays off by default.
        lws.setHTTPPort( 8080 );
		lws.startWebServer();
	}
} // end LiteWebStarter
