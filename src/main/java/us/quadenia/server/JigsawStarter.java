package us.quadenia.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Properties;

/** Starts the Jigsaw web server from an installed location by setting the
 * root property and by editing the property files.
*/
public class JigsawStarter extends WebServerStarter
{
    //----------------------------------------------------------------------
    // File names
    //----------------------------------------------------------------------

    /** Server properties file. */
    static final String SERVER_CONFIG_FILE = "server.props";

    /** HTTP server properties. */
    static final String HTTP_CONFIG_FILE = "http-server.props";

    /** HTTPS server properties. */
    static final String HTTPS_CONFIG_FILE = "https-server.props";

    //----------------------------------------------------------------------
    // Property keys
    //----------------------------------------------------------------------

    /** Defines the handlers to start. */
    static final String HANDLERS_KEY = "org.w3c.jigsaw.daemon.handlers";


    //----------------------------------------------------------------------
    // Private Data Members
    //----------------------------------------------------------------------

    /** Parent directory of the config directory. */
    private String _jigsawHome;

    /** Server properties. */
    private Properties _serverProps;

    /** HTTP properties. */
    private Properties _httpProps;

    /** HTTPS properties. */
    private Properties _httpsProps;


    //----------------------------------------------------------------------
    // Construction
    //----------------------------------------------------------------------

	/** Default constructor.
	* @param jigsawHome The directory containing the web server's config, logs,
    * etc subdirectories.
	*/
	public JigsawStarter(String jigsawHome)
	{
		super(jigsawHome);
	}

	/**
     * @param jigsawHome The directory containing the web server's files.
     * @param webServerConfigFile Ignored by this particular implementation, so
     * it can be null.
     * @exception FileNotFoundException if the configuration file does not exist
     */
	public JigsawStarter(String jigsawHome, String webServerConfigFile) throws
        FileNotFoundException
	{
		super(jigsawHome, webServerConfigFile);
	}


    //----------------------------------------------------------------------
	// Protected Methods for Inherited Class
	//----------------------------------------------------------------------

    /** Stores the home directory and loads the Jigsaw property files. */
    protected void initialize(String webServerHome, String webServerConfigFile)
    {
        // Must be set before loadProperties, since pathToFile builds every path from this field.
        _jigsawHome = webServerHome;

        // Load all the properties files.

        _serverProps = loadProperties( SERVER_CONFIG_FILE );
        // A missing or unreadable file yields an empty Properties object, so getters return null
        // instead of failing here.
        _httpProps = loadProperties( HTTP_CONFIG_FILE );
        _httpsProps = loadProperties( HTTPS_CONFIG_FILE );
    }


    //----------------------------------------------------------------------
	// Methods for Inherited Class
	//----------------------------------------------------------------------

    /** Starts the web server.
	* @return true if successful.
	*/
	public boolean startWebServer()
	{
		// Runs before the properties are saved and the server is started, so stale state and
		// backup files from an earlier run are gone and the store index files are fresh copies
		// from the class path when Jigsaw reads them.
		fixUpStoresDirectory();

		// Every setter in this class only changes the in-memory Properties; nothing reaches disk
		// until this call, so settings made after startWebServer have no effect on the running
		// server.
		saveAll();    // save properties files

		// Start the server by calling its main method.

		String[] args = { "-root", _jigsawHome };

		log( "Starting the Jigsaw server with args '" + args[0] + " " + args[1] +
			 "'" );


		try
		{
			// The server is reached by reflection, so this class compiles without Jigsaw on the
			// class path; a missing class or main method surfaces here as an exception and a false
			// return.
			Class c = Class.forName("org.w3c.jigsaw.daemon.ServerHandlerManager");
			Method mainMethod = c.getMethod( "main", new Class[] {String[].class} );

			// main is static, so the target is null, and the String array is wrapped in an Object
			// array so it is passed as one argument rather than spread as varargs. This call runs
			// on the caller's thread and returns only when main returns.
			mainMethod.invoke( null, new Object[] {args} );
		}
		catch ( Exception xcp )
		{
			xcp.printStackTrace();
			return false;
		}

		return true;
	}

    /** Restarts the web server.
	* @return true if successful.
	*/
	public boolean restartWebServer()
	{
        // Restart is not implemented; just return true.
		return true;
	}

     /** Stops the web server.
	* @return true if successful.
	*/
	public boolean stopWebServer()
	{
        // Stopping is not implemented; just return true.
		return true;
	}

	/** Enable/disable the administration server */
	public void setAdminEnabled(boolean b)
	{
		// Admin, HTTP and HTTPS handlers are all kept in the single "|"-separated handlers list in
		// server.props.
		if ( b )
			enableHandler( "admin-server", "org.w3c.jigsaw.admin.AdminServer" );
		else
			disableHandler( "admin-server" );
	}

	/** Enable/disable the HTTP. */
	public void setHTTPEnabled(boolean b)
	{
		if ( b )
			enableHandler( "http-server", "org.w3c.jigsaw.http.httpd" );
		else
			disableHandler( "http-server" );
	}

	/** Check if the HTTP server is enabled. */
	public boolean isHTTPEnabled()
	{
		return isHandlerEnabled( "http-server" );
	}

	/** Enable/disable the HTTPS server. */
	public void setHTTPSEnabled(boolean b)
	{
		if ( b )
			enableHandler( "https-server", "org.w3c.jigsaw.https.httpsd" );
		else
			disableHandler( "https-server" );
	}

	/** Check if the HTTPS server is enabled. */
	public boolean isHTTPSEnabled()
	{
		return isHandlerEnabled( "https-server" );
	}

    /** Sets the HTTP port to listen on. */
    public void setHTTPPort( int port )
    {
        setProperty( HTTP_CONFIG_FILE, "org.w3c.jigsaw.port",
                String.valueOf(port) );
    }

	/** @return the HTTP port that this server listens to. */
	public int getHTTPPort()
	{
		String portStr = getProperty( HTTP_CONFIG_FILE, "org.w3c.jigsaw.port" );

		// Throws NumberFormatException when the port key is absent, since parseInt is then given
		// null.
		return Integer.parseInt(portStr);
	}

    /** Sets the HTTPS port to listen on. */
    public void setHTTPSPort( int port )
    {
        setProperty( HTTPS_CONFIG_FILE, "org.w3c.jigsaw.port",
                String.valueOf(port) );
    }

	/** @return the HTTPS port that this server listens to. */
	public int getHTTPSPort()
	{
		String portStr = getProperty( HTTPS_CONFIG_FILE, "org.w3c.jigsaw.port" );

		// Throws NumberFormatException when the port key is absent, since parseInt is then given
		// null.
		return Integer.parseInt(portStr);
	}


	/** Sets the type of the key store (for HTTPS). */
	public void setKeyStoreType( String type )
	{
		setProperty( HTTPS_CONFIG_FILE, "org.w3c.jigsaw.ssl.keystore.type",
			type);
	}


	/** Sets the path to the key store file. */
	public void setKeyStoreFile( String pathToFile )
	{
		setProperty( HTTPS_CONFIG_FILE, "org.w3c.jigsaw.ssl.keystore.path",
			pathToFile);
	}

	/** Sets the key store password. */
	public void setKeyStorePassword( String password )
	{
		// Stored as plain text in https-server.props once saveAll writes the file.
		setProperty( HTTPS_CONFIG_FILE, "org.w3c.jigsaw.ssl.keystore.password",
			password);
	}

    /** Specifies whether client authentication is needed for an HTTPS
     * connection to proceed.
     */
	public void setNeedClientAuth(boolean clientAuth) 
	{
		setProperty( HTTPS_CONFIG_FILE, "org.w3c.jigsaw.ssl.must.authenticate",
			String.valueOf(clientAuth));
	}
    
    /**
     * Sets the generic flag together with the type, path and password; unsetGenericTrustStore
     * clears the same four keys.
     */
    public void setGenericTrustStore( String customTrustStoreClassName, String trustStorePath, String trustStorePassword )
    {
        setProperty( HTTPS_CONFIG_FILE, "org.w3c.jigsaw.ssl.truststore.generic", "true" );
        // Properties.setProperty rejects null, so none of these three arguments may be null.
        setProperty( HTTPS_CONFIG_FILE, "org.w3c.jigsaw.ssl.truststore.type", customTrustStoreClassName );
        setProperty( HTTPS_CONFIG_FILE, "org.w3c.jigsaw.ssl.truststore.path", trustStorePath );
        setProperty( HTTPS_CONFIG_FILE, "org.w3c.jigsaw.ssl.truststore.password", trustStorePassword );
    }
    
    public void unsetGenericTrustStore()
    {
        setProperty( HTTPS_CONFIG_FILE, "org.w3c.jigsaw.ssl.truststore.generic", "false" );
        removeProperty( HTTPS_CONFIG_FILE, "org.w3c.jigsaw.ssl.truststore.type" );
        removeProperty( HTTPS_CONFIG_FILE, "org.w3c.jigsaw.ssl.truststore.path" );
        removeProperty( HTTPS_CONFIG_FILE, "org.w3c.jigsaw.ssl.truststore.password" );
    }


	/** Enables logging with the common logger. This doesn't let the user
       specify the name of the log file. If the HTTP server is enabled, its
       configuration is used; otherwise the HTTPS server's.
	*/
	public void setLoggingEnabled( boolean b )
	{
		// Only one file is changed. With both servers enabled, HTTP wins and the HTTPS logger is
		// left as it was; with neither enabled, nothing changes.
		if ( isHTTPEnabled() )
		{
			if ( b )
				setProperty( HTTP_CONFIG_FILE, "org.w3c.jigsaw.logger",
					"org.w3c.jigsaw.http.CommonLogger" );
			else
				removeProperty( HTTP_CONFIG_FILE, "org.w3c.jigsaw.logger" );
		}
		else if ( isHTTPSEnabled() )
		{
			if ( b )
				setProperty( HTTPS_CONFIG_FILE, "org.w3c.jigsaw.logger",
					"org.w3c.jigsaw.http.CommonLogger" );
			else
				removeProperty( HTTPS_CONFIG_FILE, "org.w3c.jigsaw.logger" );
		}
	}

	/** Returns true if logging is enabled for the running http server. */
	public boolean isLoggingEnabled()
	{
		// Follows the same HTTP-first choice as setLoggingEnabled, so an HTTPS logger is not seen
		// while HTTP is enabled.
		if ( isHTTPEnabled() )
		{
			if (getProperty( HTTP_CONFIG_FILE, "org.w3c.jigsaw.logger" ) != null)
				return true;
		}
		else if ( isHTTPSEnabled() )
		{
			if (getProperty( HTTPS_CONFIG_FILE, "org.w3c.jigsaw.logger" ) != null)
				return true;
		}

		return false;
	}

	/** @return the directory containing the HTML files for the web server. */
	public String getWebAppsDir()
	{
		return _jigsawHome + File.separator + "WWW";
	}

    //----------------------------------------------------------------------
	// Private Methods
	//----------------------------------------------------------------------

	/** Deletes leftover files from the stores directory and restores the
     * index files from the class path.
     */
	private void fixUpStoresDirectory()
	{
		// Uses "/" rather than File.separator; Java's File accepts it on common platforms.
		String storesPath = _jigsawHome + "/config/stores/";

		String[] filesToDelete = { "state.xml", "root.xml.bak",
            "http-server-index.xml.bak", "https-server-index.xml.bak"  };

		for ( int i = 0; i < filesToDelete.length; i++ )
		{
			String filename = storesPath + filesToDelete[i];
			File f = new File(filename);
			if ( f.exists()  &&  !f.delete() )
				log( "Could not delete: " + filename );
		}


		String[] filesToRestore = { "root.xml", "http-server-index.xml",
			"https-server-index.xml" };

		for ( int i = 0; i < filesToRestore.length;  i++ )
		{
			String file = filesToRestore[i];

			try
			{
				// A missing resource only logs and moves on to the next file, so a partial restore
				// still lets the server start.
				copyFile( file, storesPath + file );
			}
			catch ( Exception xcp )
			{
				log( "Error restoring the file " + file );
				xcp.printStackTrace();
			}
		}

	}

    /** Copies a class path resource to the given file. */
    private void copyFile(String src, String dst) throws Exception {

		ClassLoader classLoader = JigsawStarter.class.getClassLoader();
		InputStream in = classLoader.getResourceAsStream(src);
		
		if ( in != null )
		{
			OutputStream out = new FileOutputStream(dst);
			
			byte[] buf = new byte[1024];
			int len;

			// read returns -1 at end of stream, so "> 0" stops there; a read of 0 bytes, which
			// does not happen with a non-empty buffer, would also end the copy.
			while ( (len = in.read(buf)) > 0 )
				out.write(buf, 0, len );

			// Streams are closed only on the normal path; an exception during the copy leaves both
			// open.
			in.close();
			out.close();
		}
		else
			throw new FileNotFoundException( src );
	}
	
	
	

    /** Saves all the property files. */
    private void saveAll()
    {
        log( "Saving Jigsaw Web Server configuration." );

        saveProperties( SERVER_CONFIG_FILE, _serverProps );

        saveProperties( HTTP_CONFIG_FILE, _httpProps );

        saveProperties( HTTPS_CONFIG_FILE, _httpsProps );
    }


    /** Enables the given handler, given
	* @param handlerName The name of the handler. This key is used in various
    *        places in the sever.props file.
    * @param handlerClass The name of the handler class.
	*/
	private void enableHandler(String handlerName, String handlerClass)
	{
		String handlers = getProperty( SERVER_CONFIG_FILE, HANDLERS_KEY );
		if ( handlers == null )
			handlers = "";

		// This is a substring test, not a list match: "http-server" is also found inside
		// "https-server", so enabling HTTP while only HTTPS is listed is reported as already
		// enabled.
		if ( handlers.indexOf(handlerName) >= 0 )
		{
			log( handlerName + " is already enabled." );
			return;
		}

		// The first entry gets no leading separator, giving "a", then "a|b".
		if ( handlers.length() > 0 )
			handlers += "|";

		handlers += handlerName;

		setProperty( SERVER_CONFIG_FILE, HANDLERS_KEY, handlers );

		// Set the name of the class for the handler:

		setProperty( SERVER_CONFIG_FILE, handlerName + ".org.w3c.jigsaw.daemon.class",
			handlerClass );
	}

    /** Disables the given handler.
	* @param handlerName The name of the handler.
	*/
	private void disableHandler(String handlerName)
	{
		String handlers = getProperty( SERVER_CONFIG_FILE, HANDLERS_KEY );
		if ( handlers == null )
			handlers = "";

		// Uses the same substring test as enableHandler, so a name contained in another entry
		// passes this check even when it is not itself listed. The loop below then removes only
		// exact matches.
		if ( handlers.indexOf(handlerName) < 0 )
		{
			log( handlerName + " is already disabled." );
			return;
		}


		// Remove the entry from the list of handlers:

		// handlers are separate by '|' char.
		String[] handlersList = handlers.split( "\\|" );

		handlers = "";

		// Rebuilds the list without the name, adding a trailing "|" to each entry. For example
		// "admin-server|http-server" with "http-server" removed gives "admin-server|", which is
		// trimmed to "admin-server".
		for ( int i = 0; i < handlersList.length;  i++ )
		{
			if ( !handlersList[i].equals(handlerName) )
				handlers += handlersList[i] + "|";
		}

		// Remove last '|'
		if ( handlers.endsWith("|") )
			handlers = handlers.substring( 0, handlers.length() - 1 );

		// The handler's ".org.w3c.jigsaw.daemon.class" entry is left in place; only the list entry
		// is removed.
		setProperty( SERVER_CONFIG_FILE, HANDLERS_KEY, handlers );
	}

	/** @return true if the handler is in the list of handlers.
	*/
	private boolean isHandlerEnabled(String handlerName)
	{
		String handlers = getProperty( SERVER_CONFIG_FILE, HANDLERS_KEY );
		if ( handlers == null )
			handlers = "";

		// Uses the same substring match, so isHTTPEnabled is true whenever "https-server" is
		// listed.
		return handlers.indexOf(handlerName) >= 0;
	}


    /** Loads the given properties file.
    * @return the Properties object, which is empty if an error occurred.
    */
    private Properties loadProperties(String propsFile)
    {
        Properties props = new Properties();

        try
        {
            String pathToFile = pathToFile(propsFile);

            FileInputStream in = new FileInputStream( pathToFile );
            props.load( in );
            in.close();
        }
        catch ( IOException ioXcp )
        {
            /** To prevent the string "== null" from appearing scattered
            * through this class, we log the message and return the props file
            * object. That way functions like 'enableHandler' don't have to
            * do special processing.
            */
            log( ioXcp.getMessage() );
        }

        // Never null. On error the object is empty, so lookups return null instead of throwing.
        return props;
    }


    /** Saves the properties in the given property object to the given
    * configuration file.
    */
    private void saveProperties(String propsFile, Properties props)
    {
        try
        {
            String pathToFile = pathToFile(propsFile);

            FileOutputStream out = new FileOutputStream( pathToFile );
            props.store( out, "Updated by us.quadenia.server.JigsawStarter" );
            out.close();
        }
        catch ( IOException ioXcp )
        {
            // Save errors are only logged, and startWebServer still goes on to launch the server.
            log( ioXcp.getMessage() );
        }
    }

    /** Adds the given property to the property object for the given
    * configuration file.
    */
	private void setProperty(String propsFile, String key, String value)
	{
		// Dispatches on the file name constant; any other name is logged and the value is dropped.
		if  ( propsFile.equals(SERVER_CONFIG_FILE) )
			_serverProps.setProperty( key, value );
		else if  ( propsFile.equals(HTTP_CONFIG_FILE) )
			_httpProps.setProperty( key, value );
		else if  ( propsFile.equals(HTTPS_CONFIG_FILE) )
			_httpsProps.setProperty( key, value );
		else
			log( "Uknown properties file: " + propsFile );
	}

    /** Returns the value of the property in the given property object
    * for the given configuration file.
    */
	private String getProperty(String propsFile, String key)
	{
		// The null default means a missing key, or an unknown file name, returns null.
		String value = null;

		if  ( propsFile.equals(SERVER_CONFIG_FILE) )
			value = _serverProps.getProperty( key, value );
		else if  ( propsFile.equals(HTTP_CONFIG_FILE) )
			value = _httpProps.getProperty( key, value );
		else if  ( propsFile.equals(HTTPS_CONFIG_FILE) )
			value = _httpsProps.getProperty( key, value );
		else
			log( "Uknown properties file: " + propsFile );

		return value;
	}

	/** Removes the given property from the property object for the given
    * configuration file.
    */
	private void removeProperty(String propsFile, String key)
	{
		if  ( propsFile.equals(SERVER_CONFIG_FILE) )
			_serverProps.remove( key );
		else if  ( propsFile.equals(HTTP_CONFIG_FILE) )
			_httpProps.remove( key );
		else if  ( propsFile.equals(HTTPS_CONFIG_FILE) )
			_httpsProps.remove( key );
		else
			log( "Uknown properties file: " + propsFile );
	}

	/** @return the absolute path to the given configuration file.
	* @param propsFile The name of the file; it should not include the path to
	*    it.
	*/
	private String pathToFile(String propsFile)
	{
		return _jigsawHome + File.separator + "config" + File.separator + propsFile;
	}


	/** Print a logging message. */
	private void log(String msg)
	{
		System.out.println( "JigsawStarter:: " + msg );
	}


    //----------------------------------------------------------------------
	// Main program -- for testing purposes
	//----------------------------------------------------------------------

	public static void main(String[] args)
	{
        // Exits with status 1 on a wrong argument count; a non-numeric port throws from parseInt
        // below.
        if ( args.length != 3 )
        {
            System.out.println( "Usage: java JigsawStarter <http|https> <port> <jigsawHome>" );
            System.exit( 1 );
        }

        String protocol = args[0];
        int port = Integer.parseInt(args[1]);
        String jigsawHome = args[2];

		// This constructor goes through the superclass, which is expected to call initialize and
		// load the property files.
		JigsawStarter jigHelper = new JigsawStarter( jigsawHome );

        jigHelper.setAdminEnabled( true );

        // Any protocol other than "http" or "https", matched case-insensitively, disables both
        // servers.
        boolean httpEnabled = protocol.equalsIgnoreCase("http");
        jigHelper.setHTTPEnabled( httpEnabled );
        
        boolean httpsEnabled = protocol.equalsIgnoreCase("https");
        jigHelper.setHTTPSEnabled( httpsEnabled );

        if ( httpEnabled )
            jigHelper.setHTTPPort( port );
        
        if ( httpsEnabled )
            jigHelper.setHTTPSPort( port );
        
        jigHelper.startWebServer();
	}
}
