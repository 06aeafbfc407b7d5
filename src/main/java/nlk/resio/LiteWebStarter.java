package nlk.resio;

import com.gefionsoftware.lws.startup.Bootstrap;

import java.util.Properties;

/**
 * LiteWebStarter
 * @see com.gefionsoftware.lws.startup.Bootstrap
 * purpose: to start the Lite Web Server
 */
public class LiteWebStarter
implements Runnable 
{    
    /**
     * Construct the LWS Starter. 
     * @param lwsHome the LiteWebServer home directory.
     * @param httpPort this server's http port.
     * @param httpsPort this servers's https port.
     * @param disableHTTPPort true to disable HTTP.  If this is true
     *        then httpsPort must not be 0.
     * @throws IllegalArgumentException if <code>httpPort</code> is 0 and
     *         the disableHTTPPort flag was false.
     * @throws IllegalArgumentException if the disableHTTPPort flag
     *         was true and <code>httpsPort</code> was 0.
     * @throws NullPointerException if <code>lwsHome</code> is null.
     */
    public LiteWebStarter(String lwsHome,
                          int    httpPort, 
                          int    httpsPort,
                          boolean disableHTTPPort)
    {
        final String funcname = "LiteWebStarter::<init>: ";
        
        System.out.println(funcname + 
                           "lwsHome == " + lwsHome +
                           " httpPort == " + httpPort + 
                           " httpsPort == " + httpsPort +
                           " disableHttpPort == " + 
                              disableHTTPPort);
        
        // Only 0 is rejected, so negative ports pass this check.
        if(!disableHTTPPort && httpPort == 0)
            throw new IllegalArgumentException("httpPort must be > 0");
        if (disableHTTPPort)
        {
            if( httpsPort == 0)
                throw new IllegalArgumentException(
                    "Cannot disable HTTP unless httpsPort is > 0");
        }

        if (lwsHome == null)
            throw new NullPointerException("lwsHome");

        // Ports are kept as strings because the server configuration takes Properties values.
        _httpPort=Integer.toString(httpPort);
        _httpsPort=Integer.toString(httpsPort);
        _disableHTTPPort = disableHTTPPort;

        _lwsHome = lwsHome;
    }
    
    /**
     * Start LWS.
     * @see com.gefionsoftware.lws.startup.Bootstrap
     */
    @Override
    public void run() 
    {
        final String funcname = "LiteWebStarter::run: ";
        
        // lws.home is set system-wide before Bootstrap starts, for the server to read.
        System.getProperties().setProperty("lws.home", _lwsHome);
        
        System.out.println(funcname + "Setting the property lws.home to " + _lwsHome);

        Properties conf = new Properties();
        if(!_disableHTTPPort)
        {
            debugPrintln(funcname + "Telling the LiteWebServer to listen for HTTP on port " + _httpPort);

            conf.setProperty("server.port", _httpPort);
        }

        // HTTPS is configured only when the port is nonzero. A 0 here means HTTP only.
        if(!_httpsPort.equals("0"))
        {
            System.out.println(funcname + "Telling the LiteWebServer to listen for HTTPS on port " + _httpsPort);
            conf.setProperty("server.https.port", _httpsPort);
            conf.setProperty("server.debug", "10");
            conf.setProperty("server.https.enable", "true");
            
            conf.setProperty("server.https.keystore", "C:\\develop\\code\\.keystore");

            conf.setProperty("server.https.password", "KEYSTORE_PASSWORD_PLACEHOLDER");
        }
        else
        {
            debugPrintln(funcname + "The LiteWebServer to listen for HTTPS, because normal mode was specified.");
        }
        // Bootstrap is a singleton, so the custom properties must be set before start.
        Bootstrap bs = Bootstrap.getInstance();
        bs.setCustomServerProperties(conf);
        bs.start();
    } // end of run()

    private void debugPrintln(String str)
    {
        if(_debug)
            System.out.println(str);
    }

    private String _httpPort;
    private String _httpsPort;
    private String _lwsHome;  
    private boolean _disableHTTPPort;
    private boolean _debug = false;

    public static void main(String[] args)
    {
        final String myClassName = "nlk.resio.LiteWebStarter"; 
        // HTTP is disabled, so httpPort 0 is not used; the server listens for HTTPS on port 80.
        int httpPort  = 0;
        int httpsPort = 80;
        boolean disableHTTP = true;
        String lwsHome = null;
        
        if(args.length == 0)
        {
            lwsHome = "\\develop\\lws-3.0.3";
        }
        else if(args.length == 1)
        {
            lwsHome = args[0];            
        }
        else
        {
            // After the usage message main does not return, so lwsHome stays null and the
            // constructor throws NullPointerException.
            System.err.println("Usage: java " + myClassName + "\n" +
                               "   or\n" +
                               "java " + myClassName + " <lwsHome>");
        }
        
        new LiteWebStarter(lwsHome, httpPort, httpsPort, disableHTTP).run();
    }
    
} // end of class LiteWebStarter
