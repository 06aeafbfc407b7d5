package nlk.adminservice.gui;

import core.util.SysUtils;

import edu.cyverix.net.HostConnectionInfo;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import nlk.cmapSrvLoc.ServerInfo;

import us.quadenia.admintool.RemoteAdminGUI;
import us.quadenia.admintool.RemoteAdminGUIXcp;
import us.quadenia.admintool.common.AdminXcp;
import us.quadenia.admintool.common.FileInfo;
import us.quadenia.admintool.gui.ErrorDlg;
import us.quadenia.swing.SafeJFrame;

/**
 * Window for the Admin Service.
 */
public class AdminServiceWnd extends RemoteAdminGUI {

	SafeJFrame _asFrm;
	CmapServerGUI _csGui;
	Connector _connector;
	String _title;
	/**
	 * Open service settings windows, keyed by service name. One window exists per service, and
	 * entries for windows that are no longer active are dropped on the next lookup.
	 */
	Hashtable _serviceWnds;
	private boolean _closed;

	private Vector _actionListeners;

	public AdminServiceWnd() {
		_asFrm = new SafeJFrame();
		_csGui = new CmapServerGUI(this);
		_asFrm.setContentPane(_csGui);

		_asFrm.addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent we) {
				close();
			}

			@Override
			public void windowClosed(WindowEvent we) {
				// Stopping remote logging runs on a new thread so that window-closed handling on
				// the event thread is not held up by the connector.
				new Thread(new Runnable() {
					@Override
					public void run() {
						stopLog();
					}
				}).start();
			}
		});

		_serviceWnds = new Hashtable();
		_asFrm.pack();
		_actionListeners = new Vector();
	}

	/**
	 * Only "add.action.listener" with exactly one ActionListener parameter has an effect. Any
	 * other name or parameter list is ignored, and the method always returns null.
	 */
	public Object executeAction(String actionName, Vector actionParams) throws RemoteAdminGUIXcp {
		if (actionName.equals("add.action.listener")) {
			if (actionParams.size() == 1) {
				Object param = actionParams.get(0);
				if (param instanceof ActionListener) {
					_actionListeners.add((ActionListener) param);
				}
			}
		}

		return null;
	}

	/**
	 * Gets a reference to the window that represents this remote gui.
	 * 
	 * @return The frame of this window.
	 */
	public JFrame getParentWindow() {
		return _asFrm;
	}

	/**
	 * Sets the title of the window.
	 * 
	 * @param title The new title.
	 */
	@Override
	public void setTitle(String title) {
		_asFrm.setTitle(title);
	}

	/**
	 * Opens the window.
	 */
	@Override
	public void open() {
		_closed = false;
		SysUtils.safelySetVisible(_asFrm, true);
	}

	/**
	 * Closes the window.
	 */
	@Override
	public void close() {
		// Closes only the service windows that are still active. The map itself is not cleared.
		Enumeration e = _serviceWnds.elements();
		while (e.hasMoreElements()) {
			RemoteAdminGUI sGui = (RemoteAdminGUI) e.nextElement();
			if (sGui.isActive())
				sGui.close();
		}
		// Set before the frame is disposed. isActive() and the ...AndExit methods rely on this
		// flag, not on the frame state.
		_closed = true;
		SysUtils.safelyDispose(_asFrm);
	}

	/**
	 * @return False if the close method was called or the window was closed; or
	 *         true otherwise.
	 */
	@Override
	public boolean isActive() {
		return !_closed;
	}

	/**
	 * Set the bounds of the window.
	 * 
	 * @param x The new X coordinate of the window's location
	 * @param y The new Y coordinate of the window's location
	 * @param width The new value of the window's width.
	 * @param height The new value of the window's height.
	 */
	public void setBounds(int x, int y, int width, int height) {
		_asFrm.setBounds(x, y, width, height);
	}

	/**
	 * Gets the bounds of the window.
	 */
	public Rectangle getBounds() {
		return _asFrm.getBounds();
	}

	/**
	 * Requests input focus for this window if it is showing and focusable.
	 */
	@Override
	public void requestFocus() {
		if (_asFrm.isShowing() && _asFrm.isFocusable()) {
			_asFrm.requestFocus();
		}
	}

	/**
	 * Sets the communication for the window.
	 */
	@Override
	public void setCommunication(HostConnectionInfo hci) {
		// Gets all the information from the place
		_connector = new Connector(hci);
		// A failed first read of the settings is only printed. Remote logging still starts
		// afterwards.
		try {
			setValues();
		} catch (ConnectorXcp cXcp) {
			cXcp.printStackTrace();
		}

		// Starts the retrieval of the log messages
		startLog();
	}

	public void addLogMessage(String message) {
		_csGui.addLogMessage(message);
	}

	/**
	 * Shuts down the server of the place and notifies the registered action
	 * listeners.
	 */
	public void shutdownServer() {
		// Any failure from the shutdown request is ignored. The message, the close and the
		// listener notification happen whether or not the request succeeded.
		try {
			_connector.shutdownServer();
		} catch (Exception e) {
		}
		showMessageAndExit("Shut Down", "\"" + _title + "\" has been shut down.");
		// Notifies the registered listeners
		ActionEvent ae = new ActionEvent(this, 0, "shutdown");
		Enumeration e = _actionListeners.elements();
		while (e.hasMoreElements()) {
			ActionListener al = (ActionListener) e.nextElement();
			al.actionPerformed(ae);
		}
	}

	public void changeSettings(String placeName, String placeOrg, int portNumber, int wsPortNumber,
			boolean useBroadcast, boolean registerWithDPs, String scopesList, Vector dps) {
		// Gets the new settings
		Hashtable newSettings = new Hashtable();
		// Null strings and ports of zero or less are left out, so those settings are not sent. The
		// two boolean flags are always sent.
		if (placeName != null)
			newSettings.put("place.name", placeName);
		if (placeOrg != null)
			newSettings.put("place.org", placeOrg);
		if (portNumber > 0)
			newSettings.put("port.number", Integer.valueOf(portNumber));
		if (wsPortNumber > 0)
			newSettings.put("ws.port.number", Integer.valueOf(wsPortNumber));
		newSettings.put("slp.answer.broadcast", Boolean.valueOf(useBroadcast));
		newSettings.put("slp.register.with.das", Boolean.valueOf(registerWithDPs));
		if (scopesList != null)
			newSettings.put("slp.scopes", scopesList);
		if (dps != null)
			newSettings.put("slp.das", dps);

		try {
			// Stores them in the place and displays a window to warn the user
			// that the configuration was changed.
			String msg = "The configuration has been changed succesfully.";
			String reply = _connector.changeSettings(newSettings);
			// A non-null reply from the connector adds a restart request to the success message.
			if (reply != null)
				msg += "\nPlease restart the server.";
			showMessage("Edit Configuration", msg);

			// Finally, gets all the data again and sets the values to the GUI.
			setValues();
		} catch (ConnectorXcp cXcp) {
			showErrorMessage("Edit Configuration", "Could not change the configuration of the server.",
					cXcp);
		}
	}

	public void sendEmail(String[] to, String from, String subject, String message, FileInfo[] logFiles)
			throws ConnectorXcp {
		_connector.sendEmail(to, from, subject, message, logFiles);
	}

	public FileInfo[] getLogFileInfos() throws ConnectorXcp {
		FileInfo[] logFileInfos = _connector.getLogFileInfos();
		// The connector's array is sorted in place, newest first.
		Arrays.sort(logFileInfos, new FileComparator());
		return logFileInfos;
	}

	/**
	 * Internal comparator used to sort log files.
	 */
	private class FileComparator implements Comparator {

		public FileComparator() {
		}

		/**
		 * Compares its two arguments for order.
		 */
		@Override
		public int compare(Object o1, Object o2) {
			// When either argument is not a FileInfo, the pair counts as equal, so such entries
			// keep no defined order.
			if (!(o1 instanceof FileInfo && o2 instanceof FileInfo))
				return 0;

			FileInfo fi1 = (FileInfo) o1;
			FileInfo fi2 = (FileInfo) o2;

			// Compare by modification date descending.
			if (fi1._lastModified > fi2._lastModified) {
				return -1;
			} else if (fi1._lastModified < fi2._lastModified) {
				return 1;
			}

			return 0;
		}

		/**
		 * Compares this Comparator to the given object.
		 */
		@Override
		public boolean equals(Object obj) {
			// Equal only to this same instance.
			if (obj != null && obj == this)
				return true;

			return false;
		}
	}

	/**
	 * Shows an error message.
	 * 
	 * @param title The title that will be used for the window. If null, the
	 *            name of the place will be used.
	 * @param message The message to show.
	 * @param cause The exception that caused this error. Optional.
	 */
	public void showErrorMessage(String title, String message, Throwable cause) {
		if (title == null)
			title = _title;
		// The final argument is passed to ErrorDlg as given.
		ErrorDlg.showErrorDialog(_asFrm, title, message, cause, 1);
	}

	/**
	 * Shows an information message.
	 * 
	 * @param title The title that will be used for the window. If null, the
	 *            name of the place will be used.
	 */
	public void showMessage(String title, String message) {
		if (title == null)
			title = _title;
		JOptionPane.showMessageDialog(_asFrm, message, title, JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Shows a message just like the showMessage() method, and then it closes
	 * the window. It has no effect if the window was already closed.
	 * 
	 * @param title The title that will be used for the window. If null, the
	 *            name of the place will be used.
	 */
	public void showMessageAndExit(String title, String message) {
		// The _closed guard means a repeated call, or a call after the user closed the window,
		// shows nothing.
		if (!_closed) {
			showMessage(title, message);
			close();
		}
	}

	/**
	 * Shows a message just like the showErrorMessage() method, and then it
	 * closes the window. It has no effect if the window was already closed.
	 * 
	 * @param title The title that will be used for the window. If null, the
	 *            name of the place will be used.
	 * @param message The message to show.
	 * @param cause The exception that caused this error. Optional.
	 */
	public void showErrorMessageAndExit(String title, String message, Throwable cause) {
		if (!_closed) {
			showErrorMessage(title, message, cause);
			close();
		}
	}

	// Retrieves all the data from the server and sets the values to the GUI.
	protected void setValues() throws ConnectorXcp {
		// This stays the reported startup time when "serverStartup" is missing or cannot be parsed
		// in either form.
		long dateOfReg = System.currentTimeMillis();
		ServerInfo sinfo = _connector.getServerSettings();

		Hashtable extraAttrs = sinfo.getAttributes();

		String startup = (String) extraAttrs.get("serverStartup");
		if (startup != null) {
			// The startup time is either in milliseconds or a formatted date
			try {
				dateOfReg = Long.parseLong(startup);
			} catch (NumberFormatException xcp) {
				// The default SimpleDateFormat pattern is locale-dependent. A string it cannot
				// parse is ignored silently.
				SimpleDateFormat dateFormat = new SimpleDateFormat();
				try {
					Date d = dateFormat.parse(startup);
					dateOfReg = d.getTime();
				} catch (ParseException e) {
				}
			}
		}

		String scopes = (String) extraAttrs.get("scope");
		if (scopes == null)
			scopes = "";

		boolean broadcast = false;
		String bStr = (String) extraAttrs.get("BROADCAST");
		if (bStr != null)
			broadcast = Boolean.valueOf(bStr).booleanValue();

		Vector dirPlaces = new Vector();
		String dpStr = (String) extraAttrs.get("DIRPLACES");
		if (dpStr != null) {
			// Spaces and commas both separate entries. Example: "a, b,c" gives [a, b, c], and
			// empty tokens are skipped.
			StringTokenizer stoken = new StringTokenizer(dpStr, ", ");
			while (stoken.hasMoreTokens()) {
				dirPlaces.add(stoken.nextToken());
			}
		}

		boolean registerWith = false;
		String rwStr = (String) extraAttrs.get("REGISTER_WITH");
		if (rwStr != null)
			registerWith = Boolean.valueOf(rwStr).booleanValue();

		// Server info
		_csGui.setConfiguration(sinfo.getServerName(), sinfo.getServerOrg(), sinfo.getServerVersion(),
				sinfo.getIPAddress(), sinfo.getHostName(), sinfo.getPortNumber(),
				sinfo.getWebserverPortNumber(), dateOfReg, sinfo.getServerId(),
				sinfo.getServiceType(), scopes, broadcast, registerWith, dirPlaces);

		// Services
		Hashtable services = _connector.getListOfServices();
		Enumeration e = services.keys();
		while (e.hasMoreElements()) {
			String service = (String) e.nextElement();
			// A service counts as running only when its status string is "on" in any case. A null
			// status throws a NullPointerException.
			boolean status = ((String) services.get(service)).equalsIgnoreCase("on");
			// Services are added on every call, and changeSettings() calls this method again.
			_csGui.addService(service, status);
		}

		// Remote Admin accounts
		Hashtable accounts = _connector.getAdminAccountPasswords();
		_csGui.setRFAccounts(accounts);

		// Sets the title for the base window
		_title = sinfo.getServerName();
		_asFrm.setTitle(_title + " - Place Info");
	}

	// Updates the remote admin accounts to the place.
	protected void updateRFAccounts(Hashtable accounts) throws ConnectorXcp {
		_connector.setAdminAccountPasswords(accounts);
	}

	// Starts or stops the given service.
	protected void changeServiceStatus(String service, boolean status) throws ConnectorXcp {
		if (status) {
			_connector.startService(service);
		} else {
			_connector.stopService(service);
		}
	}

	// Shows the properties of the given service.
	protected boolean showServiceSettings(String service) throws ConnectorXcp {
		try {
			RemoteAdminGUI serviceGUI = (RemoteAdminGUI) _serviceWnds.get(service);
			// A cached window that has since been closed is discarded, so a fresh one is loaded
			// instead of focusing a dead window.
			if (serviceGUI != null && !serviceGUI.isActive()) {
				serviceGUI = null;
				_serviceWnds.remove(service);
			}

			if (serviceGUI != null) {
				serviceGUI.requestFocus();
			} else {
				serviceGUI = _connector.loadServiceSettings(service);
				serviceGUI.setTitle(service + " Settings");
				serviceGUI.open();
				_serviceWnds.put(service, serviceGUI);
			}

			return true;
		} catch (ConnectorXcp cXcp) {
			// Admin error code 17 is reported as false instead of being thrown. Every other
			// failure is rethrown.
			if (cXcp.getCause() != null && cXcp.getCause() instanceof AdminXcp) {
				AdminXcp aXcp = (AdminXcp) cXcp.getCause();
				if (aXcp.getCode() == 17)
					return false;
			}

			throw cXcp;
		}
	}

	// Gets the information of the user for the admin service of the place.
	protected Vector getAdminUserInfo() throws ConnectorXcp {
		return _connector.getAdminServiceAccount();
	}

	// Sets the information of the user for the admin service of the place.
	protected void setAdminUserInfo(Vector auInfo) throws ConnectorXcp {
		_connector.setAdminServiceAccount(auInfo);
	}

	// Called from setCommunication(), after the server settings have been
	// read. It starts the retrieval of the log messages.
	private void startLog() {
		_connector.startRemoteLogging(this);
	}

	// Stops the retrieval of log messages if it is currently active.
	private void stopLog() {
		_connector.stopRemoteLogging();
	}

	public static void main(String args[]) {
		// Opened with no communication set, so _connector is null and any server action would
		// fail.
		AdminServiceWnd asWnd = new AdminServiceWnd();
		asWnd.open();
	}
}
