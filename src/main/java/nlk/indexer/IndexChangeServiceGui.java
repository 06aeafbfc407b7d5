/*
 * Wraps a Swing window of eight buttons as a remote admin tool. Each button sends one named
 * function to a remote "IndexChangeService" and shows the string reply in a dialog. The outer
 * class forwards bounds, title, focus and host/port to the inner frame, and tracks open/closed
 * state through open, close and the window-closing listener. Button requests use the host and port
 * stored by setCommunication, so it should be called first; until then they use an empty host and
 * port 0.
 */
package nlk.indexer;

import edu.cyverix.exception.GenericXcp;
import edu.cyverix.io.CommHelper;
import edu.cyverix.io.RequestSender;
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
import nlk.serverManager.ServerManager;

import us.quadenia.admintool.RemoteAdminGUI;
import us.quadenia.swing.SafeJFrame;

public class IndexChangeServiceGui extends RemoteAdminGUI {
	/**
	 * Built at field initialization, so the frame already exists when the constructor attaches its
	 * window listener.
	 */
	private IndexChangeServiceFrm _isFrm = new IndexChangeServiceFrm();
	/**
	 * Defaults to false, so isActive reports true even before open is called.
	 */
	private boolean _closed;

	public IndexChangeServiceGui() {
		super();

		_isFrm.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				// Closing from the title bar runs the same path as close(), so the flag is set and
				// any cached connection is closed.
				close();
			}
		});
	} // end of ctor

	public void close() {
		_closed = true;
		// Acts only if setCommunication cached a non-null CommHelper.
		_isFrm.closeComm();
		_isFrm.dispose();
	}

	public Rectangle getBounds() {
		return _isFrm.getBounds();
	}

	public boolean isActive() {
		return ( !_closed );
	}

	public void open() {
		_closed = false;
		_isFrm.setVisible(true);
	}

	/**
	 *	Bring this form into focus.
	 */
	public void requestFocus() {
		// Focus is requested only while the frame is on screen and focusable; otherwise the call
		// does nothing.
		if (_isFrm.isShowing() && _isFrm.isFocusable())
			_isFrm.requestFocus();
	}

	public void setBounds(int x, int y, int width, int height) {
		_isFrm.setBounds(x, y, width, height);
	}

	public void setCommunication(HostConnectionInfo hci) {
		// Passes a null CommHelper, so only host and port change and any helper cached earlier
		// stays in place.
		_isFrm.setCommunication(null,hci.getHostName(), hci.getPortNumber());
	}

	public void setTitle(String title) {
		_isFrm.setTitle(title);
	}

	class IndexChangeServiceFrm extends SafeJFrame  {
			JButton showStatsButton;
			JButton resetIndexButton;
			JButton verifyButton;
			JButton dumpTableButton;
			JButton dumpIndexButton;
			JButton sendIndexButton;
			JButton showISButton;
			JButton resetISButton;
		private CommHelper		_commHelper = null;
		String _hostName  = "";
		int    _portNumber = 0;


	public IndexChangeServiceFrm() {
		super();

		initComponents();
	}
	  public void closeComm() {
		  if ( _commHelper != null )
			_commHelper.closeConnection();
	  }

		private void initComponents() {
			getContentPane().setLayout(new FlowLayout());
			
			showStatsButton = new JButton("Show Stats");
			resetIndexButton = new JButton("Rebuild Index");
			verifyButton = new JButton("Verify Index");
			dumpTableButton = new JButton("Dump Info Table");
			dumpIndexButton = new JButton("Dump Index");
			showISButton = new JButton("Show IndexServer(s)");
			resetISButton = new JButton("Reset IndexServer(s)");
			sendIndexButton = new JButton("Send Index");
			
			// One listener serves all eight buttons and tells them apart by comparing the event
			// source to each button field.
			ActionListener al = new ICSAction();
			showStatsButton.addActionListener(al);
			resetIndexButton.addActionListener(al);
			verifyButton.addActionListener(al);
			dumpTableButton.addActionListener(al);
			dumpIndexButton.addActionListener(al);
			sendIndexButton.addActionListener(al);
			showISButton.addActionListener(al);
			resetISButton.addActionListener(al);
			
			  getContentPane().add( showStatsButton );
		      getContentPane().add( resetIndexButton );
		      getContentPane().add( verifyButton );
		      getContentPane().add( dumpTableButton );
		      getContentPane().add( dumpIndexButton );
		      getContentPane().add( sendIndexButton );
		      getContentPane().add( showISButton );
		      getContentPane().add( resetISButton );
		
			// Sizes the frame to the buttons' preferred sizes as laid out by the FlowLayout.
			pack();
		}

		// an action listener for indexChangeService buttons
		class ICSAction implements ActionListener  {
			public void actionPerformed(ActionEvent event) {
				Object object = event.getSource();

				// Titles and function names need not match the button text; for example "Rebuild
				// Index" sends "resetIndex" under the title "Reset Index". A source matching no
				// button is ignored.
				if (object == showStatsButton) 
						buttonActionPerformed("Show Stats", "showStats");
				else if (object == resetIndexButton)
						buttonActionPerformed("Reset Index", "resetIndex");
				else if (object == verifyButton)
					buttonActionPerformed("Verify Index", "verifyIndex");
				else if (object == dumpTableButton)
					buttonActionPerformed("DumpTable","dumpTable");
				else if ( object == dumpIndexButton)
					buttonActionPerformed("DumpIndex","dumpIndex");
				else if ( object == sendIndexButton)
					buttonActionPerformed("Send the index", "sendIndex");
				else if ( object == showISButton ) 
					buttonActionPerformed("Show IndexServer", "showIS");
				else if ( object == resetISButton )
					buttonActionPerformed("Reset IndexServer", "resetIS" );
			}
			/**
			 * Sends one service request whose table holds only "function.name" set to the action
			 * string. The reply is cast to String and shown in a message dialog, and failures are
			 * only printed.
			 */
			void buttonActionPerformed( String title, String action) {
				System.out.println(title);
				Hashtable h = new Hashtable(1);
				h.put("function.name", action);
				try {
                    // Connection info is rebuilt on each click, so the latest host and port from
                    // setCommunication take effect without reopening the frame.
                    HostConnectionInfo hci = new HostConnectionInfo(_hostName,_portNumber, 8001);
					// Only GenericXcp is caught below; a reply that is not a String fails this
					// cast, and the exception leaves the listener.
					String res  = (String)RequestSender.sendServiceRequest(hci , "IndexChangeService", h);
					// The dialog is modal and centered on the frame, so the event thread waits
					// here until it is dismissed.
					JOptionPane.showMessageDialog(IndexChangeServiceFrm.this, res, title, JOptionPane.INFORMATION_MESSAGE);
				}
				catch(GenericXcp gxcp) {
					System.out.println("Error buttonActionPerformed " + gxcp);
				}
			}
		} // end of inner class ICSAction

 
		public void setCommunication(CommHelper commHelper,String hostName, int portNumber) {
			System.out.println("\n\nICSGui::setCommunication " + hostName + " " + portNumber);
			if ( commHelper != null) {
				System.out.println("commHelper is not null, so let's cache it...");
				_commHelper = commHelper;
			}
			else {
				System.out.println("commHelper is null.");
			}
			_hostName = hostName;
			_portNumber = portNumber;
		}
		/**
		 * Walks the server manager's cached list for the given service type and returns the id of
		 * the first entry whose IP and port both match.
		 */
		private ObjectId findIdByIp(String serviceType, String ipAddr, int portNumber) {				
			try {
			  ServerManager slm = ServerManager.getInstance();				   
			  Enumeration serverInfos = slm.getCachedListOfServers(serviceType);
			  while (serverInfos.hasMoreElements()) {
				ServerInfo sinfo = (ServerInfo) serverInfos.nextElement();
				if (sinfo != null) {
					System.out.println("Checking serverinfo "  + sinfo.getServerName());
					System.out.println(" target " + ipAddr + " test " + sinfo.getIPAddress());
					System.out.println(" target " + portNumber + " test" + sinfo.getPortNumber());
					if (sinfo.getIPAddress().equals(ipAddr) &&
						sinfo.getPortNumber() == portNumber) {
						System.out.println("Found it." + sinfo.getServerId());
						return new ObjectId(sinfo.getServerId());
					}
				}
			  }
			} catch (Exception jle) {
				System.out.println("Error getting list of indexservers "+ jle);
				jle.printStackTrace();				
			}
			// Null means either that no entry matched or that an exception was caught above.
			return null;
		}
	} // end of inner class
} // end of outer class
