/*
 * Provides a remote admin window for the index server. The RemoteAdminGUI wrapper forwards bounds,
 * title, visibility and closing to an inner frame. setCommunication turns a host and port into a
 * server id by searching ServerManager's cached "indexer" list. Buttons send Hashtable requests
 * keyed by "function.name" through RequestHandler to IndexServerService, and Show Stats shows the
 * returned string in a dialog. A request is sent only after setCommunication has found a matching
 * server; until then the buttons just log that the id is null.
 */
package nlk.IndexServer;

import edu.cyverix.exception.GenericXcp;
import edu.cyverix.io.CommHelper;
import edu.cyverix.net.HostConnectionInfo;

import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import nlk.base.ObjectId;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.resio.RequestHandler;
import nlk.serverManager.ServerManager;

import us.quadenia.admintool.RemoteAdminGUI;
import us.quadenia.swing.SafeJFrame;

/**
 * A RemoteAdminGUI for the IndexServer
 *
 */
public class IndexServerServiceGui extends RemoteAdminGUI
{

	/**
	 * Frame holding the admin controls
	 */
	private IndexServerServiceFrm _isFrm;
	/**
	 * Set by close and cleared by open; isActive returns its negation, so a new GUI reports active
	 * before open is called.
	 */
	private boolean _closed;

	public IndexServerServiceGui()
	{
		_isFrm = new IndexServerServiceFrm();
		// The window's close box goes through close(), so the flag, the connection and disposal
		// are handled the same way as a programmatic close.
		_isFrm.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent we)
			{
				IndexServerServiceGui.this.close();
			}
		});
	}

	public void close()
	{
		_closed = true;
		_isFrm.closeComm();
		_isFrm.dispose();
	}

	public Rectangle getBounds()
	{
		return _isFrm.getBounds();
	}

	public boolean isActive()
	{
		return !_closed;
	}

	public void open()
	{
		_closed = false;
		_isFrm.setVisible(true);
	}

	public void requestFocus()
	{
		// Focus is requested only when the frame is showing and focusable.
		if(_isFrm.isShowing() && _isFrm.isFocusable())
		{
			_isFrm.requestFocus();
		}
	}

	public void setBounds(int x, int y, int width, int height)
	{
		_isFrm.setBounds(x, y, width, height);
	}

	public void setCommunication(HostConnectionInfo hci)
	{
		// Passes a null CommHelper, so this call only refreshes the server id and leaves any
		// cached connection as it was.
		_isFrm.setCommunication(null, hci.getIPAddress(), hci.getPortNumber());
	}

	public void setTitle(String title)
	{
		_isFrm.setTitle(title);
	}

	/**
	 * Frame with the buttons for administering the index server.
	 */
	class IndexServerServiceFrm extends SafeJFrame
	{
		JButton showStatsButton;

		JButton sendIndexButton;

		JButton removeOldIndicesButton;

		// Communication object
		private CommHelper _commHelper = null;

		// Server Id
		ObjectId _indexServerId = null;

		/**
		 * Creates a new IndexServerServiceFrm object.
		 */
		public IndexServerServiceFrm()
		{
			initComponents();
		}

		private void initComponents()
		{

			getContentPane().setLayout(new FlowLayout());
			showStatsButton = new JButton("Show Stats");
			sendIndexButton = new JButton("R");
			removeOldIndicesButton = new JButton("Remove Old Indices");

			// One listener serves all three buttons and tells them apart by the event source.
			ActionListener al = new ISSAction();

			showStatsButton.addActionListener(al);
			sendIndexButton.addActionListener(al);
			removeOldIndicesButton.addActionListener(al);

			getContentPane().add(showStatsButton);
			getContentPane().add(sendIndexButton);
			getContentPane().add(removeOldIndicesButton);
			pack();
		}

		class ISSAction implements ActionListener
		{

			public void actionPerformed(ActionEvent event)
			{
				Object object = event.getSource();

				if(object == showStatsButton)
				{
					// The "Show Stats" button requests the index statistics and shows them.
					showStatsButton_actionPerformed(event);
				}
				else
					if(object == sendIndexButton)
					{
						sendIndexButton_actionPerformed(event);
					}
					else
						if(object == removeOldIndicesButton)
						{
							removeOldIndicesButton_actionPerformed(event);
						}
			}

			private void removeOldIndicesButton_actionPerformed(ActionEvent event)
			{
				System.out.println("RemoveOldIndices");

				Hashtable h = new Hashtable(1);

				h.put("function.name", IndexServerService.INDEX_STATS);
				try
				{

					if(_indexServerId != null)
					{
						String res = (String)RequestHandler.sendServerRequest(_indexServerId, IndexServerService.SERVICE_NAME, h);

					}
					else
					{

						System.out.println("The indexserverId is null");
					}
				} catch(GenericXcp genericXcp)
				{
					genericXcp.printStackTrace();
				}

			}

			private void showStatsButton_actionPerformed(ActionEvent event)
			{
				Hashtable h = new Hashtable(1);
				h.put("function.name", IndexServerService.INDEX_STATS);
				try
				{
					if(_indexServerId != null)
					{
						// On the service side, getStats builds this text from the summed
						// statistics of all servers.
						String res = (String)RequestHandler.sendServerRequest(_indexServerId, IndexServerService.SERVICE_NAME, h);
						JOptionPane.showMessageDialog(IndexServerServiceFrm.this, res);
					}
					else
					{
						System.out.println("The indexserverId is null");
					}
				} catch(GenericXcp genericXcp)
				{
					genericXcp.printStackTrace();
				}
			}

			private void sendIndexButton_actionPerformed(ActionEvent event)
			{
				System.out.println("SendIndex");
			}

			private void resetIndexButton_actionPerformed(ActionEvent event)
			{
				System.out.println("Reset");
			}
		}

		/**
		 * setCommunication
		 *
		 * @param commHelper CommHelper
		 * @param hostName String
		 * @param portNumber int
		 */
		public void setCommunication(CommHelper commHelper, String hostName, int portNumber)
		{
			System.out.println("ISSGui::setCommunication " + hostName + " " + portNumber);
			if(commHelper != null)
			{
				System.out.println("commHelper is not null, so let's cache it...");
				_commHelper = commHelper;
			}
			else
			{
				System.out.println("commHelper is null.");
			}
			// cache Ids
			_indexServerId = findIdByIp("indexer", hostName, portNumber);
		}

		/**
		 * closeComm
		 */
		public void closeComm()
		{
			// Only a connection cached by an earlier setCommunication call is closed; otherwise
			// nothing happens.
			if(_commHelper != null)
			{
				_commHelper.closeConnection();
			}
		} // closeComm()

		/**
		 * Searches the cached ServerInfos of the given service type for the one
		 * with the given ip address and port number.
		 *
		 * @param serviceType service type of the cached server list
		 * @param ipAddr ip address to match
		 * @param portNumber port number to match
		 *
		 * @return the server's id, or null if none matches
		 */
		private ObjectId findIdByIp(String serviceType, String ipAddr, int portNumber)
		{
			ServerInfo sinfo;

			try
			{
				ServerManager slm = ServerManager.getInstance();
				Enumeration serverInfos = slm.getCachedListOfServers(serviceType);
				while(serverInfos.hasMoreElements())
				{
					sinfo = (ServerInfo)serverInfos.nextElement();
					if(sinfo != null)
					{
						System.out.println("Checking serverinfo " + sinfo.getServerName());
						System.out.println(" target " + ipAddr + " test " + sinfo.getIPAddress());
						System.out.println(" target " + portNumber + " test" + sinfo.getPortNumber());

						// Both the IP string and the port must match; the first match in the
						// enumeration wins.
						if(sinfo.getIPAddress().equals(ipAddr))
						{
							if(sinfo.getPortNumber() == portNumber)
							{
								System.out.println("Found it.");
								return new ObjectId(sinfo.getServerId());
							}
						}
					}
				}
			} catch(Exception jle)
			{
				// Any failure while reading the cache is logged, and the method falls through to
				// return null.
				System.out.println("Error getting list of indexservers " + jle);
				jle.printStackTrace();
			}
			return null;
		}

	}
}
