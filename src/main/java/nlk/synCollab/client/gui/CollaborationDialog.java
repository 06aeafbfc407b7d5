package nlk.synCollab.client.gui;

import core.base.CoreDialog;
import core.base.CoreWnd;

import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.JLabel;

import nlk.util.CMapSettings;
import nlk.util.UserInfo;

/**
  * CollaborationDialog is the parent class  for both the CollaborationRequestDialog
  * and the CollaborationResponseDialog.  It contains the methods that both of these
  * dialogs have in common
  */
@SuppressWarnings("serial")
public class CollaborationDialog extends CoreDialog {

	/**
	  * Class constructor.  Creates the dialog.
	  * 
	  * @param coreWnd the usual parent of the dialog
	  * @param settings the settings for the CMapTools user
	  * @param cmapName the name of the cmap whose collaboration is being initiated
	  * @throws NullPointerException if the settings is null or if the cmapName is null
	  */
	public CollaborationDialog(final CoreWnd coreWnd, final CMapSettings settings, final String cmapName) {
		// The true flag makes the dialog modal, so the showDlg() call in a subclass constructor
		// blocks until the dialog is closed.
		super(coreWnd, true);
		if (settings == null) {
			throw new NullPointerException("settings");
		}
		if (cmapName == null) {
			throw new NullPointerException("cmapName");
		}				
		_settings = settings;
		_cmapName = cmapName;
	}
	
	/**
	 * Sets the title, size, and location of the dialog and displays it on the screen
	 * 
	 * @param title the title of the dialog
	 */
	public void showDlg(final String title) {
		setTitle(title);
		setResizable(false);				
		centerOnScreen();
		// pack() runs after centerOnScreen(), so the location is computed before the final size is
		// known.
		pack();
		setVisible(true);
	}
	
	/**
	  * Calculates the size of the label based on the width of its text and a fixed
	  * content width
	  * @param textArea the textArea to be resized
	  */
	public void calculateTextAreaSize(final JLabel textArea) {				
		// Find how many rows by seeing how many times the width of the text 
		// fits into the content width
		final FontMetrics fm = textArea.getFontMetrics(textArea.getFont());
		final int stringWidth = fm.stringWidth(textArea.getText());
		// Rows come from the single-line text width divided by the fixed content width, rounded
		// up. For example, 800 pixels of text gives ceil(800/353) = 3 rows, so the height is three
		// font heights. Empty text gives 0 rows and a zero-height label.
		int numRows = (int)Math.ceil(stringWidth/(double)CONTENT_PANE_SIZE);
		final Dimension size = new Dimension(CONTENT_PANE_SIZE, fm.getHeight() * numRows);		
		textArea.setPreferredSize(size);
		textArea.setMinimumSize(size);
		textArea.setSize(size);						
	}
	
	/**
	  * Returns the cmapTools user id from the _settings
	  * @return the cmapTools user id stored in the settings
	  * @see nlk.util.UserInfo#getAccount()
	  */
	protected String getUserIdFromCmapSettings() {			
		// A stored collaboration id takes precedence over the CMapTools account, which is only a
		// fallback.
		UserInfo userInfo = (UserInfo) _settings.get(COLLABORATION_USER_ID);
		if (userInfo == null) {
			userInfo = UserInfo.getUserInfo(_settings);
		} 		
		return userInfo.getAccount();
	}
	
	/**
	  * Sets the CMapTools user id if the user wants to overwrite what was there
	  * @param userName the cmapTools user id to be set
	  * @see CMapSettings
	  */
	public void setCmapToolsUserId(String userName) {
			// This writes the CMapTools account itself, which is separate from the collaboration
			// id kept under COLLABORATION_USER_ID.
			UserInfo ui = UserInfo.getUserInfo(_settings);
			ui.setAccount(userName);
			UserInfo.setUserInfo(ui, _settings);						
	}
	
	/**
	  * Sets the collaboration user id to the unique user id given by the user in
	  * the dialog. The CollaborationUserId could be different from the CmapToolsUserId
	  * @param userName the cmapTools user id to be set
	  * @see nlk.util.UserInfo
	  * @see CMapSettings
	  */
	public void setCollaborationUserId(String userName) {
		UserInfo cui = (UserInfo)_settings.get(COLLABORATION_USER_ID);
	 	if (cui == null) {
	 		UserInfo ui = UserInfo.getUserInfo(_settings);
	 		// On first use, the organization and email come from the CMapTools user info and only
	 		// the account comes from the dialog.
	 		cui = new UserInfo(userName, ui.getOrganization(), ui.getEmail());			 		
	 	}
			cui.setAccount(userName);
			_settings.put(COLLABORATION_USER_ID, cui);
	}
	
	/**
	  * Closes the dialog
	  */
	public void closeDialog() {
		setVisible(false);
		dispose();
	}
	
	// Instance variables
	protected String _cmapName;
	private static final String COLLABORATION_USER_ID = "CollaborationUserId";
	/**
	 * Fixed label width in pixels, used as the wrap width for the message text.
	 */
	private static final int CONTENT_PANE_SIZE = 353;
	private CMapSettings _settings;
}
