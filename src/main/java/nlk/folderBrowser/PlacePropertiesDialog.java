/*
 * A modal dialog that shows a place's properties read-only and lets the user view or edit its
 * access-control list. The caller builds it, then calls showDlg, which blocks until OK or Cancel
 * hides it. On OK, getInput holds the shown texts and the ACL result. The first press of the ACL
 * button fetches the project ACL through a background worker behind a progress dialog. The dialog
 * then keeps the fetched original in the returned properties and a clone for editing, and later
 * presses reuse that clone.
 */
package nlk.folderBrowser;

import core.base.CoreDialog;
import core.base.CoreWnd;
import core.util.CoreOptionPane;
import core.util.CoreProgressDialog;
import core.util.I18N;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import nlk.acl.gui.ACLDialog;
import nlk.base.ObjectId;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceReference;
import nlk.exception.resio.ResioXcp;
import nlk.exception.resio.ResioXcpHelper;
import nlk.util.FolderFetcher;
import nlk.util.resourceChoosers.SwingWorker;

public class PlacePropertiesDialog extends CoreDialog
{
	public static final int PROGRESS_DIALOG_DELAY = 1;

	/**
	 * runningSince must not be null, because its locale string is read while the labels are built.
	 */
	public PlacePropertiesDialog(String name, String purpose, String address, int portNum,
			String webAddress, String version, Date runningSince, String news, ObjectId serverId,
			ObjectId resourceId, FolderFetcher ff, CoreWnd parent) {
		super(parent);

		setModal(true);

		// The I18N bundle is static, so it is loaded by the first dialog and shared by every later
		// one.
		if (_i18N == null)
			_i18N = new I18N("nlk.folderBrowser.encodings.PlacePropertiesDialog");

		setTitle(_i18N.getString("title"));

		_ff = ff;
		_serverId = serverId;
		_resourceId = resourceId;

		// create components
		JLabel nameLbl = new JLabel(_i18N.getString("name"));
		JLabel purposeLbl = new JLabel(_i18N.getString("purpose"));
		JLabel addressLbl = new JLabel(_i18N.getString("address"));
		JLabel webAddressLbl = new JLabel(_i18N.getString("webAddress"));
		JLabel versionLbl = new JLabel(_i18N.getString("version"));
		JLabel runningSinceLbl = new JLabel(_i18N.getString("runningSince"));
		JLabel newsLbl = new JLabel(_i18N.getString("news"));

		JLabel nameInfoLbl = new JLabel(_i18N.getString("nameInfo"));
		JLabel purposeInfoLbl = new JLabel(_i18N.getString("purposeInfo"));
		JLabel newsInfoLbl = new JLabel(_i18N.getString("newsInfo"));

		Font f = nameInfoLbl.getFont();
		// The hint labels use a font two points smaller than the default label font, so a 12-point
		// label font gives 10-point hints.
		Font infoFont = new Font("Dialog", Font.PLAIN, f.getSize() - 2);
		nameInfoLbl.setFont(infoFont);
		purposeInfoLbl.setFont(infoFont);
		newsInfoLbl.setFont(infoFont);

		_nameFld = new JTextField(name);
		_purposeArea = new JTextArea(purpose);
		// Address and port are joined with a colon, so a port of 80 shows as the address followed
		// by ":80".
		JLabel addressValueLbl = new JLabel(address + ":" + portNum);
		JLabel webAddressValueLbl = new JLabel(webAddress);
		JLabel versionValueLbl = new JLabel(version);
		JLabel runningSinceValueLbl = new JLabel(runningSince.toLocaleString());
		_newsArea = new JTextArea(news);

		JScrollPane purposePane = new JScrollPane(_purposeArea);
		purposePane.setPreferredSize(new Dimension(purposePane.getPreferredSize().width, 50));

		JScrollPane newsPane = new JScrollPane(_newsArea);
		newsPane.setPreferredSize(new Dimension(newsPane.getPreferredSize().width, 50));

		_nameFld.setEditable(false);
		_purposeArea.setEditable(false);
		// A null background makes each read-only text area take its parent's background, so it
		// looks like a label rather than an input box.
		_purposeArea.setBackground(null);
		_newsArea.setEditable(false);
		_newsArea.setBackground(null);

		JButton aclBtn = new JButton(_i18N.getString("aclBtn"));

		// organize ok, cancel
		JPanel okCancel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

		JButton okBtn = new JButton(_i18N.getString("ok"));
		JButton cancelBtn = new JButton(_i18N.getString("cancel"));
		okCancel.add(okBtn, gbc);

		gbc.gridx = 1;
		gbc.insets = new Insets(0,10,0,0);
		okCancel.add(cancelBtn, gbc);

		// action listeners
		okBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				okClicked();
			}
		});

		cancelBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				cancelClicked();
			}
		});

		aclBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				aclClicked();
			}
		});

		// organize the dialog
		getContentPane().setLayout(new GridBagLayout());
		// The rows use sparse gridy values, and GridBagLayout orders rows by value without leaving
		// gaps. The order is name, name hint, purpose, purpose hint, news, news hint, separator,
		// address, web address, version, running since, then the buttons.
		gbc = new GridBagConstraints();

		gbc.anchor = GridBagConstraints.NORTHEAST;
		gbc.insets = new Insets(13,13,5,5);
		getContentPane().add(nameLbl, gbc);
		// The same constraints object is reused for every add, so each component inherits whatever
		// fields earlier steps left set, unless they are reset here.
		gbc.gridy = 10;
		gbc.insets = new Insets(5,13,5,5);
		getContentPane().add(purposeLbl, gbc);
		gbc.gridy = 20;
		getContentPane().add(addressLbl, gbc);
		gbc.gridy = 21;
		getContentPane().add(webAddressLbl, gbc);
		gbc.gridy = 22;
		getContentPane().add(versionLbl, gbc);
		gbc.gridy = 30;
		getContentPane().add(runningSinceLbl, gbc);
		gbc.gridy = 15;
		getContentPane().add(newsLbl, gbc);

		gbc.insets = new Insets(13,5,0,13);
		gbc.gridy = 0;
		gbc.gridx = 1;
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		getContentPane().add(_nameFld, gbc);

		gbc.insets = new Insets(10,13,10,13);
		gbc.gridx = 0;
		gbc.gridwidth = 2;
		gbc.gridy = 19;
		getContentPane().add(new JSeparator(), gbc);

		gbc.gridx = 1;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.BOTH;
		// The purpose and news panes both get weighty 1, so they share any extra height while the
		// single-line rows stay at their preferred size.
		gbc.weighty = 1;
		gbc.gridy = 10;
		gbc.insets = new Insets(5,5,0,13);
		getContentPane().add(purposePane, gbc);

		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = new Insets(5,5,5,13);
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.gridy = 20;
		getContentPane().add(addressValueLbl, gbc);
		gbc.gridy = 21;
		getContentPane().add(webAddressValueLbl, gbc);
		gbc.gridy = 22;
		getContentPane().add(versionValueLbl, gbc);
		gbc.gridy = 30;
		getContentPane().add(runningSinceValueLbl, gbc);

		gbc.gridy = 15;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5,5,0,13);
		getContentPane().add(newsPane, gbc);

		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.gridy = 1;
		gbc.insets = new Insets(1,5,3,13);
		getContentPane().add(nameInfoLbl, gbc);
		gbc.gridy = 11;
		getContentPane().add(purposeInfoLbl, gbc);
		gbc.gridy = 16;
		getContentPane().add(newsInfoLbl, gbc);

		gbc.gridy = 50;
		gbc.gridx = 0;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = new Insets(17, 13, 13, 0);
		gbc.gridwidth = 2;
		getContentPane().add(aclBtn, gbc);

		gbc.gridx = 1;
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.SOUTHEAST;
		gbc.insets = new Insets(17, 5, 13, 13);
		getContentPane().add(okCancel, gbc);

		pack();
	}

	/**
	 * The dialog is modal, so setVisible blocks until okClicked or cancelClicked hides it. The
	 * result starts as CANCEL_SELECTED, and only okClicked sets OK_SELECTED.
	 */
	public int showDlg() {
		setVisible(true);

		return _selected;
	}

	/**
	 * The name, purpose, news and ACL fields are filled only by okClicked. The original ACL is set
	 * as soon as a fetch succeeds, even if the user later cancels.
	 */
	public Properties getInput() {return _props;}

	private void okClicked() {
		_selected = OK_SELECTED;
		// Only the name is trimmed. The ACL copied here is null if the user never opened the ACL
		// dialog.
		_props._name = _nameFld.getText().trim();
		_props._purpose = _purposeArea.getText();
		_props._news = _newsArea.getText();
		_props._projectAclInfo = _projectAclInfo;
		setVisible(false);
	}

	private void cancelClicked() {
		_selected = CANCEL_SELECTED;
		setVisible(false);
	}

	private void aclClicked() {
		// A failed or denied fetch leaves the cached ACL null, so the next press tries the fetch
		// again.
		if (_projectAclInfo == null) {
			CoreProgressDialog dlg = new CoreProgressDialog(
					_i18N.getString("getACLTitle"),
					_i18N.getString("getACLText"), "", CoreProgressDialog.TYPE_INDETERMINATE, _parent, true);
			dlg.showDialog(0, true, 1);

			// The progress dialog is shown first and then handed to the worker, which passes it to
			// the fetch and disposes of it in finished.
			new GetProjectAclThread(dlg).start();
		} else
			showACLDialog();
	}

	private void showACLDialog() {
		ACLDialog dialog = new ACLDialog(_nameFld.getText(), _projectAclInfo, _ff,
				new ResourceReference(_serverId, _resourceId, _resourceId), true, false, _parent);
		dialog.centerOnScreen();
		// Only OK replaces the working copy, so cancelling the ACL dialog keeps edits accepted
		// earlier.
		if (dialog.showDlg() == ACLDialog.OK_SELECTED) {
			_projectAclInfo = dialog.getResult();
		}
	}

	private class GetProjectAclThread extends SwingWorker
	{
		private CoreProgressDialog _dlg;

		public GetProjectAclThread(CoreProgressDialog dlg) {_dlg = dlg;}

		/**
		 * Returns the fetched ACL, or null on failure. An access-denied error is dropped silently.
		 * Any other error is reported in a message, with delayed progress dialogs switched off
		 * while the message is up and switched back on afterwards.
		 */
		public Object construct() {
			try {
				return _ff.getProjectAclInfo(_serverId, _resourceId, _dlg);
			} catch (ResioXcp xcp) {
				if (xcp.getCode() != ResioXcp.ACCESS_DENIED) {
					CoreProgressDialog.setEnableDelayedDialogs(false);
					CoreOptionPane.showMessage(_dlg,
							_i18N.getString("projectAclErrorTitle"),
							_i18N.getString("projectAclErrorText") + ": " +
							ResioXcpHelper.getErrorMsg(xcp), JOptionPane.INFORMATION_MESSAGE);
					CoreProgressDialog.setEnableDelayedDialogs(true);
				}
			}
			return null;
		}

		/**
		 * The progress dialog is disposed whether or not the fetch succeeded. On success the
		 * untouched result becomes the original in the properties, and a clone becomes the
		 * editable copy, so ACL edits never change the original.
		 */
		public void finished() {
			_dlg.dispose();

			ProjectAclInfo result = (ProjectAclInfo)getValue();
			if (result != null) {
				_projectAclInfo = (ProjectAclInfo)result.clone();
				_props._origProjectAclInfo = result;
				showACLDialog();
			}
		}
	}

	/**
	 * A plain holder for what the caller reads back after OK. The original ACL lets the caller
	 * compare it with the edited one.
	 */
	public class Properties
	{
		public String _name;
		public String _purpose;
		public String _news;
		public ProjectAclInfo _projectAclInfo;
		public ProjectAclInfo _origProjectAclInfo;
	}

	public static final int OK_SELECTED = 1;
	public static final int CANCEL_SELECTED = 0;

	private static I18N _i18N = null;

	// components
	private JTextField _nameFld;
	private JTextArea _purposeArea;
	private JTextArea _newsArea;

	private FolderFetcher _ff;
	private int _selected = CANCEL_SELECTED;
	private ProjectAclInfo _projectAclInfo;
	private ObjectId _serverId;
	private ObjectId _resourceId;

	private Properties _props = new Properties();
}
