package nlk.synCollab.client.gui;

import core.base.CoreWnd;
import core.util.CoreOptionPane;
import core.util.I18N;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import nlk.util.CMapSettings;

/**
  * CollaborationResponseDialog is for joining or denying a collaboration session
  * when a request is received
  */
@SuppressWarnings("serial")
public class CollaborationResponseDialog extends CollaborationDialog {

	/**
	  * Class constructor.  Creates the dialog.
	  * 
	  * @param coreWnd the usual parent of the dialog
	  * @param settings the settings for the CMapTools user
	  * @param cmapName the name of the cmap whose collaboration is being initiated
	  * @param requestingClientName the name of the client requesting the collaboration session
	  * @throws NullPointerException if the settings is null OR if the cmapName is null OR 
	  * if the requestingClientName is null
	  */
	public CollaborationResponseDialog(final CoreWnd coreWnd, final CMapSettings settings, //
			final String cmapName, final String requestingClientName, final boolean sessionStarted) {

		// The superclass checks settings and cmapName before requestingClientName is checked here.
		super(coreWnd, settings, cmapName);
		if (requestingClientName == null) {
			throw new NullPointerException("requestingClientName");
		}
		
		_requestingClientName = requestingClientName;
		_sessionStarted = sessionStarted;
		_i18n = new I18N("nlk.synCollab.client.encodings.CollaborationResponseDialog");

		layoutDialog();
		final String title = _i18n.getString("dialogTitle") + " \"" + _cmapName + "\"";
		// The dialog is modal, so the constructor returns only after the user responds.
		showDlg(title);
	}

	/**
	  * Creates the look of the dialog, but does not add the user id fields if the session has already 
	  * been started
	  */
	private void layoutDialog() {
		String message = null;
		// Both messages name the requesting client. The started-session message names the client
		// twice, once before the second part and once before the third part.
		if (!_sessionStarted) {
			message = _i18n.getString("responseMessage1") //
					+ " \"" + _requestingClientName + "\" " //
					+ _i18n.getString("responseMessage2SessionNotStarted");
		} else {
			message = _i18n.getString("responseMessage1") //
					+ " \"" + _requestingClientName + "\" " //
					+ _i18n.getString("responseMessage2SessionAlreadyStarted")
					+ " \"" + _requestingClientName + "\" "
					+ _i18n.getString("responseMessage3SessionAlreadyStarted");
		}
		
		JLabel messageTextArea = new JLabel("<html>" + message + "</html>");
		messageTextArea.setFocusable(false);
		calculateTextAreaSize(messageTextArea);

		final JLabel userIDLabel = new JLabel(_i18n.getString("userID") + ":");
		_userIDTextField = new JTextField(getUserIdFromCmapSettings());
		// The preferred and minimum sizes set next fix the field width at 155 pixels.
		_userIDTextField.setColumns(8);			
		_userIDTextField.setPreferredSize(new Dimension(155, 20));
		_userIDTextField.setMinimumSize(new Dimension(155, 20));

		_defaultCheckBox = new JCheckBox(_i18n.getString("defaultMessage"), true);
		_defaultCheckBox.setFocusPainted(false);

		_collaborateButton = new JButton();
		_collaborateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				collaborateButtonAction();
			}
		});
		
		_doNotCollaborateButton = new JButton();
		_doNotCollaborateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doNotCollaborateButtonAction();
			}
		});

		// The same two buttons serve both cases and only their labels change. Their actions are
		// still chosen by _sessionStarted.
		if (!_sessionStarted) {
			_collaborateButton.setText(_i18n.getString("collaborateButtonText"));			
			_doNotCollaborateButton.setText(_i18n.getString("doNotCollaborateButtonText"));			
		}
		else {
			_collaborateButton.setText(_i18n.getString("allowButtonText"));			
			_doNotCollaborateButton.setText(_i18n.getString("doNotAllowButtonText"));						
		}
	
		final JPanel buttonPanel = new JPanel(new FlowLayout(11));
		buttonPanel.add(_collaborateButton);
		buttonPanel.add(_doNotCollaborateButton);
		
		final JPanel panel = new JPanel(new GridBagLayout());
		
		panel.add(messageTextArea, new GridBagConstraints(0, 0, 2, 1, //
				1.0, 0.0, //
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, //
				new Insets(0, 0, 10, 0), 0, 0));
		
		// When a session has already started, the id row and the checkbox are never added. The
		// button panel then stays in grid row 3 with rows 1 and 2 empty.
		if (!_sessionStarted) {			
			panel.add(userIDLabel, new GridBagConstraints(0, 1, 1, 1, //
					0.0, 0.0, //
					GridBagConstraints.WEST, GridBagConstraints.NONE, //
					new Insets(0, 0, 5, 6), 0, 0));
	
			panel.add(_userIDTextField, new GridBagConstraints(1, 1, 1, 1, //
					0.0, 0.0, //
					GridBagConstraints.WEST, GridBagConstraints.NONE, //
					new Insets(0, 4, 5, 0), 0, 0));
	
			panel.add(_defaultCheckBox, new GridBagConstraints(1, 2, 1, 1, //
					0.0, 0.0, //
					GridBagConstraints.WEST, GridBagConstraints.NONE, //
					new Insets(0, 0, 15, 0), 0, 0));
		}
		
		panel.add(buttonPanel, new GridBagConstraints(0, 3, 2, 1, //
				0.0, 0.0, //
				GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, //
				new Insets(0, 0, 0, 0), 0, 0));

		getContentPane().setLayout(new GridBagLayout());
		getContentPane().add(panel, new GridBagConstraints(0, 0, 1, 1, //
				1.0, 1.0, //
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, //
				new Insets(13, 13, 13, 13), 0, 0));
	}

	/**
	  * Records that the collaboration was accepted and closes the dialog
	  */
	public void collaborateButtonAction() {
		// The id is checked and saved only when no session has started. When a session already
		// exists, accepting skips both, because the id field is not shown.
		if (!_sessionStarted) {
			// An exactly empty id keeps the dialog open, and spaces alone pass the check.
			if (!_userIDTextField.getText().equals("")) {
					final String userName = _userIDTextField.getText();
					if (_defaultCheckBox.isSelected()) {
						// save this to cmapSettings
						setCmapToolsUserId(userName);
					}
					// set the collaboration user id 
					setCollaborationUserId(userName);
					_userResponse = "collaboration_accepted";
					closeDialog();
				}
				
				else {
					CoreOptionPane.showMessage(this, _i18n.getString("missingInfo"), //
							_i18n.getString("fillInfo"), JOptionPane.WARNING_MESSAGE);
				}
			}
			else {
				_userResponse = "collaboration_accepted";
				closeDialog();
			}
	}

	/**
	  * Records that the collaboration was denied and closes the dialog
	  */
	public void doNotCollaborateButtonAction() {
		_userResponse = "collaboration_denied";
		closeDialog();
	}

	/**
	  * Returns the userID
	  * @return the userID
	  */
	public String getUserId() {
		// When a session has already started, this still returns the prefilled text of the field,
		// even though the field was never shown.
		return _userIDTextField.getText();
	}
	
	/**
	  * Returns the user's response
	  * @return the user's response
	  */
	public String getUserResponse() {
		return _userResponse;
	}
	
	// Instance variables
	private I18N _i18n;
	private String _requestingClientName;
	private boolean _sessionStarted;
	
	// GUI components
	private JTextField _userIDTextField;
	private JCheckBox _defaultCheckBox;	
	private JButton	_collaborateButton, _doNotCollaborateButton;
	
	// User response
	private String _userResponse = "collaboration_denied";
}
