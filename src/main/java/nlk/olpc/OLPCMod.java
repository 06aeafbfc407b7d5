/*
 * Listens on a loopback TCP port for text commands and applies each one to the window most
 * recently activated among CMapWnd and FolderBrowserWnd windows. Core delivers activation events
 * synchronously and updates _currWindow. IPCThread reads lines from one client at a time and
 * passes each line to processIPCCommand on its own thread. initialize must run before
 * addEvtHandlers, because addEvtHandlers uses _core. Commands that arrive before any window has
 * been activated are logged and dropped.
 */
package nlk.olpc;

import core.base.Core;
import core.base.CoreWnd;
import core.event.WndActivatedEvt;
import core.event.WndDeactivatedEvt;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class OLPCMod implements core.base.Module
{
	public void initialize(Core core) throws Exception
	{
		// Kept for addEvtHandlers, which dereferences it.
		_core = core;

		// start the IPC thread
		new IPCThread().start();
	}

	public void registerDSTypes() throws Exception
	{
	}

	public void registerPopupTypes() throws Exception
	{
	}

	public void addMenus() throws Exception
	{
	}

	public void addEvtHandlers() throws Exception
	{
		// register for CoreWnd events that I need
		_core.registerForWndEvt(this, "CMapWnd", new WndActivatedEvt(),
			this, "handleWndActivatedEvent",
			Core.EXEC_SYNC);

		_core.registerForWndEvt(this, "FolderBrowserWnd", new WndActivatedEvt(),
			this, "handleWndActivatedEvent",
			Core.EXEC_SYNC);

		_core.registerForWndEvt(this, "CMapWnd", new WndDeactivatedEvt(),
			this, "handleWndDeactivatedEvent",
			Core.EXEC_SYNC);

		_core.registerForWndEvt(this, "FolderBrowserWnd", new WndDeactivatedEvt(),
			this, "handleWndDeactivatedEvent",
			Core.EXEC_SYNC);
	}

	public void addDSInstances() throws Exception
	{
	}

	public void getFromCore() throws Exception
	{
	}

	public void initCompleted()
	{
	}

	public String getName()
	{
		return "OLPCMod";
	}

	public String getVersion()
	{
		return "$Revision$";
	}

	public String getDescription()
	{
		return "OLPC IPC Module";
	}

	public boolean okToTerminate()
	{
		return true;
	}

	public void preliminaryCleanup() throws Exception
	{
	}

	public void finalCleanup()
	{
	}

	public String getAuthorAddress()
	{
		return "author@mail.example";
	}

	public void handleWndActivatedEvent(WndActivatedEvt evt)
	{
		CoreWnd wnd = evt._coreWnd;
		log("WndActivatedEvent:: wnd: " + wnd.getClass().toString());

		// Only activation changes the target, and deactivation just logs, so the last activated
		// window stays the command target after it loses focus.
		if (wnd != _currWindow)
		{
			_currWindow = wnd;
		}
	}

	public void handleWndDeactivatedEvent(WndDeactivatedEvt evt)
	{
		CoreWnd wnd = evt._coreWnd;
		log("WndDeactivatedEvent:: wnd: " + wnd.getClass().toString());
	}

	private void processIPCCommand(String cmd)
	{
		log("received cmd: [" + cmd + "]");

		// Null until the first activation event arrives.
		if (_currWindow == null)
		{
			log("_currWindow is null. Not processing the IPC command");

			return;
		}

		try
		{
			// Each whole line is matched ignoring case, so "HIDE" hides the window, but " hide"
			// with a leading space falls through to the unknown branch.
			if (cmd.equalsIgnoreCase("hide"))
			{
				_currWindow.setVisible(false);
			} else if (cmd.equalsIgnoreCase("show"))
			{
				_currWindow.setVisible(true);
			} else if (cmd.equalsIgnoreCase("to_back"))
			{
				_currWindow.toBack();
			} else if (cmd.equalsIgnoreCase("to_front"))
			{
				_currWindow.toFront();
			} else if (cmd.equalsIgnoreCase("min"))
			{
				// "min" iconifies the frame; "max" sets Frame.NORMAL, which restores an iconified
				// frame.
				_currWindow.getFrame().setState(Frame.ICONIFIED);
			} else if (cmd.equalsIgnoreCase("max"))
			{
				_currWindow.getFrame().setState(Frame.NORMAL);
			} else
			{
				log("unknown IPC command: [" + cmd + "]");
			}
		} catch (Exception ex)
		{
			// Failures from window calls are printed and swallowed, so the reading loop keeps
			// going.
			ex.printStackTrace();
		}
	}

	private void log(String msg)
	{
		System.out.println("[OLPCMod] " + msg);
	}

	/**
	 * a thread that listens for commands to act on the current window and
	 * interprets them.
	 */
	public class IPCThread extends Thread
	{
		public IPCThread() throws Exception
		{
			setName("IPCThread-[" + getName() + "]");

			// Port 7000 with a backlog of 50; InetAddress.getByName(null) yields the loopback
			// address, so only local clients can connect.
			_serverSocket = new ServerSocket(7000, 50, InetAddress.getByName(null));
		}

		public void run()
		{
			while (true)
			{
				// Connections are handled one at a time. The next client is accepted only after
				// this one reaches end of stream; the socket is then closed.
				try (Socket sock = _serverSocket.accept())
				{
					InputStreamReader isr = new InputStreamReader(sock.getInputStream());

					BufferedReader br = new BufferedReader(isr);

					String line;

					// readLine strips the line terminator, and every line is handled as one
					// command.
					while ((line = br.readLine()) != null)
					{
						processIPCCommand(line);
					}
				}
				catch (Exception ex)
				{
					// An accept or read failure is printed and the loop goes back to accepting.
					ex.printStackTrace();
				}
			}
		}

		private void log(String msg)
		{
			System.out.println("[IPCThread] " + msg);
		}

		private ServerSocket _serverSocket;
	}

	private Core _core;
	/**
	 * Target of IPC commands: set by handleWndActivatedEvent and read by processIPCCommand on
	 * IPCThread.
	 */
	private CoreWnd _currWindow;
}
