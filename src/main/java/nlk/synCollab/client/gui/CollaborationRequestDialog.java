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
import javax.swing.border.EmptyBorder;

import nlk.util.CMapSettings;

/**
  * CollaborationRequestDialog is used for initiating a collaboration session
  * and requesting the collaborators to join the conversation
  * 
  * @see CollaborationDialog
  */
@SuppressWarnings("serial")
public class CollaborationRequestDialog extends CollaborationDialog {

	/** 
	  * Default action constants 
	  * @see CollaborationDialog
	  */
	public static final int //
			CANCEL = 0, //
	
			SUBMIT_COLLABORATION_REQUEST = 1, //
	
			EDIT_COPY_OF_CMAP = 2;

	/**
	  * Class constructor. Creates the dialog.  
	  * 
	  * @param coreWnd the usual parent of the dialog
	  * @param settings the settings for the cmapTools user
	  * @param cmapName the name of the cmap whose collaboration is being initiated
	  * @throws NullPointerException if the settings is null OR if the cmapName is null
	  */
	public CollaborationRequestDialog(final CoreWnd coreWnd, final CMapSettings settings, //
			final String cmapName) {

		// The superclass constructor rejects a null settings or cmapName before any layout starts.
		// It must run first because layoutDialog() reads _cmapName and the settings.
		super(coreWnd, settings, cmapName);
		_i18n = new I18N("nlk.synCollab.client.encodings.CollaborationRequestDialog");

		layoutDialog();
		final String title = _i18n.getString("dialogTitle") + " \"" + _cmapName + "\"";
		// The dialog is modal, so this call does not return until a button closes it. After the
		// constructor returns, getUserResponse() already holds the final answer.
		showDlg(title);
	}

	/**
	  * Creates all of the interface for the dialog and adds it to the JDialog
	  */
	private void layoutDialog() {
		// The html wrapper lets the JLabel wrap its text over several lines.
		// calculateTextAreaSize() then fixes the label height so those lines fit.
		final JLabel messageTextArea = new JLabel("<html>" + _i18n.getString("requestMessage") + "</html>");
		messageTextArea.setFocusable(false);
		calculateTextAreaSize(messageTextArea);

		final JLabel userIDLabel = new JLabel(_i18n.getString("userID") + ":");
		// The field is prefilled with the stored collaboration id, or with the CMapTools account
		// when no collaboration id is stored.
		_userIdTextField = new JTextField(getUserIdFromCmapSettings());		
		final Dimension idFieldSize = new Dimension(155,20);	
		_userIdTextField.setPreferredSize(idFieldSize);	
		_userIdTextField.setMinimumSize(idFieldSize);	
		_userIdTextField.setMaximumSize(idFieldSize);	
		_userIdTextField.setSize(idFieldSize);	

		// When this box is ticked, submitting also overwrites the CMapTools account with the
		// entered id.
		_defaultCheckBox = new JCheckBox(_i18n.getString("defaultMessage"), true);
		_defaultCheckBox.setFocusPainted(false);

		_submitButton = new JButton(_i18n.getString("submitButtonText"));
		_submitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				submitButtonAction();
			}
		});

		_editButton = new JButton(_i18n.getString("editButtonText"));
		_editButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editButtonAction();
			}
		});

		_cancelButton = new JButton(_i18n.getString("cancelButtonText"));
		_cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelButtonAction();
			}
		});

		final JPanel buttonPanel = new JPanel(new FlowLayout(11));
		buttonPanel.add(_submitButton);
		buttonPanel.add(_editButton);
		buttonPanel.add(_cancelButton);

		final JPanel panel = new JPanel(new GridBagLayout());

		panel.setLayout(new GridBagLayout());
		panel.setBorder(new EmptyBorder(13,13,13,13));
		
		panel.add(messageTextArea, new GridBagConstraints(0, 0, 2, 1, //
				1.0, 0.0, //
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, //
				new Insets(0, 0, 10, 0), 0, 0));

		// The label spans grid rows 1 and 2, so it sits beside both the id field and the checkbox.
		panel.add(userIDLabel, new GridBagConstraints(0, 1, 1, 2, //
				0.0, 0.0, //
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, //
				new Insets(0, 0, 5, 6), 0, 0));

		panel.add(_userIdTextField, new GridBagConstraints(1, 1, 1, 1, //
				0.0, 0.0, //
				GridBagConstraints.WEST, GridBagConstraints.NONE, //
				new Insets(0, 4, 5, 0), 0, 0));

		panel.add(_defaultCheckBox, new GridBagConstraints(1, 2, 1, 1, //
				0.0, 0.0, //
				GridBagConstraints.WEST, GridBagConstraints.NONE, //
				new Insets(0, 0, 15, 0), 0, 0));

		panel.add(buttonPanel, new GridBagConstraints(0, 3, 2, 1, //
				0.0, 0.0, //
				GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, //
				new Insets(0, 0, 0, 0), 0, 0));

		getContentPane().setLayout(new GridBagLayout());
		getContentPane().add(panel, new GridBagConstraints(0, 0, 1, 1, //
				1.0, 1.0, //
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, //
				new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	  * Checks that the user id has been filled in, saves it in the settings
	  * and closes the dialog
	  */
	public void submitButtonAction() {

		// Only an exactly empty string is refused, so an id made only of spaces is accepted and
		// saved.
		if (!_userIdTextField.getText().equals("")) {
			final String userName = _userIdTextField.getText();
			if (_defaultCheckBox.isSelected()) {
				// set cmapTools user id
				setCmapToolsUserId(userName);
			}
			// set the collaboration user id 
			setCollaborationUserId(userName);
			_userResponse = SUBMIT_COLLABORATION_REQUEST;
			closeDialog();
		}
		else {
			// On empty input the dialog stays open and _userResponse keeps its previous value.
			CoreOptionPane.showMessage(this, _i18n.getString("missingInfo"), //
					_i18n.getString("fillInfo"), JOptionPane.WARNING_MESSAGE);
		}
	}
		
	/**
	  * Closes the dialog
	  * 
	  * @see CollaborationRequestDialog#EDIT_COPY_OF_CMAP
	  */
	public void editButtonAction() {
		// No id is saved on this path, so the settings stay unchanged.
		_userResponse = EDIT_COPY_OF_CMAP;
		closeDialog();
	}
	
	/**
	  * Closes the dialog and presets _userResponse to cancel
	  */
	public void cancelButtonAction() {
		_userResponse = CANCEL;
		closeDialog();
	}
	
	/**
	  * Returns the userId
	  * @return _userIdTextField.getText() the user id
	  */
	public String getUserId() {
		return _userIdTextField.getText();
	}
	
	/**
	  * Returns the int representing the user's response
	  * @return the user's response to what they initiated 
	  */
	public int getUserResponse() {
		return _userResponse;
	}
	
	//Description variables
	private I18N _i18n;

	// GUI components.
	private JTextField _userIdTextField;
	private JCheckBox _defaultCheckBox;
	private JButton _submitButton, _editButton, _cancelButton;
	
	// The user response
	private int _userResponse = CANCEL;
}
