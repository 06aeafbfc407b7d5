/*
 * Starts the index server process: it builds a GenericServerShell with a default service manager
 * and an SLP registrar, initializes ServerManager and RequestHandler's socket factory from that
 * configuration, and then starts the server. In "ssl" or "pki" mode ServerManager is switched to
 * secure mode, and the process exits with status 1 if that fails. A shutdown hook saves
 * ServerManager's cache on exit.
 */
package nlk.IndexServer;

import edu.cyverix.server.ServiceManager;

import nlk.resio.RequestHandler;
import nlk.serverManager.ServerManager;

import us.quadenia.server.GenericServerShell;
import us.quadenia.server.SLPRegistrar;

/**
 * IndexServerShell
 *
 */
public class IndexServerShell
{

	/**
	 * Main.
	 */
	public static void main(String[] args)
	{
		System.out.println("====================================================");
		System.out.println("=================== IndexServer ====================");
		System.out.println("====================================================");
		ServiceManager sm = new GenericServerShell.DefaultServiceManager();
		SLPRegistrar slpRegistrar = new SLPRegistrar();
		GenericServerShell gss = new GenericServerShell(sm, null, slpRegistrar);

		// Must come before the getInstance calls below and in the shutdown hook.
		ServerManager.init(gss.getServerConfiguration());
		RequestHandler.setDefaultSocketFactory(gss.getServerConfiguration());

		String mode = gss.getConnectionMode();
		if(mode.equals("ssl") || mode.equals("pki"))
		{
			try
			{
				ServerManager.getInstance().setSecureMode(true);
			} catch(Exception xcp)
			{
				xcp.printStackTrace();
				System.exit(1);
			}
		}

		// Registered before startServer, and any error while saving is printed rather than
		// rethrown.
		Runtime.getRuntime().addShutdownHook(new Thread()
		{

			public void run()
			{
				try
				{
					ServerManager.getInstance().saveCache();
				} catch(Throwable t)
				{
					t.printStackTrace();
				}
			}

		});

		gss.startServer();

	}
}
