/*
 * A modal dialog that asks for a host name and a port number and reports whether the user accepted
 * them. showDialog blocks until the OK button, the Enter key or the Cancel button hides the
 * dialog, then returns _userOK. One key listener on both fields re-checks after each key release
 * whether OK may be enabled. Callers may preset values with setHostName and setPort before
 * showDialog and read them back afterwards.
 */
package nlk.adminservice.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import us.quadenia.admintool.gui.IntegerTextField;
import us.quadenia.swing.SafeJDialog;

/**
 * A dialog to get a host name and a port number.
 */
class AddDlg extends SafeJDialog {

	protected JTextField _hostTxtFld;
	protected IntegerTextField _portTxtFld;

	protected JButton _okBtn;
	protected JButton _cancelBtn;

	/**
	 * Only the OK button or Enter sets this to true; Cancel or closing the window leaves it false.
	 */
	private boolean _userOK;

	public AddDlg(JDialog parent, String title) {
		super(parent);
		initComponents(title);
	}

	private void initComponents(String title) {

		setTitle(title);
		setModal(true);

		JPanel container = new JPanel();
		container.setBorder(new EmptyBorder(new Insets(13, 13, 13, 13)));
		setContentPane(container);

		_okBtn = new JButton("OK");
		_cancelBtn = new JButton("Cancel");
		JLabel hostLbl = new JLabel("Host Name:");
		_hostTxtFld = new JTextField(20);
		JLabel portLbl = new JLabel("Port Number:");
		_portTxtFld = new IntegerTextField(4747, 10);

		// Properties panel
		GridBagConstraints gbc = new GridBagConstraints();

		getContentPane().setLayout(new GridBagLayout());

		// host properties
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = new Insets(5, 0, 5, 5);
		getContentPane().add(hostLbl, gbc);

		// Row 1 is kept free for the small host example note that goes beside the labels in column
		// 1.
		gbc.gridy = 2;
		getContentPane().add(portLbl, gbc);

		KeyAdapter ka = new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent ke) {
				checkOK();
			}

			@Override
			public void keyPressed(KeyEvent ke) {
				// Enter acts as OK only while OK is enabled, that is, while both fields have text.
				if (_okBtn.isEnabled() && (ke.getKeyCode() == KeyEvent.VK_ENTER)) {
					doOK();
				}
			}
		};
		_hostTxtFld.addKeyListener(ka);
		_portTxtFld.addKeyListener(ka);

		gbc.weightx = 1.0;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(0, 5, 0, 0);
		gbc.gridx = 1;
		gbc.gridy = 0;
		getContentPane().add(_hostTxtFld, gbc);

		JLabel hostNote = new JLabel("e.g. 192.168.0.1 or server.example");
		hostNote.setFont(hostNote.getFont().deriveFont(9f));
		gbc.insets = new Insets(2, 5, 5, 0);
		gbc.gridy = 1;
		getContentPane().add(hostNote, gbc);

		gbc.weightx = 1.0;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(0, 5, 0, 0);
		gbc.gridx = 1;
		gbc.gridy = 2;
		getContentPane().add(_portTxtFld, gbc);

		// Buttons
		_okBtn.setEnabled(false);
		// The same constraints object is reused, so weight, fill and insets left over from the
		// fields must be reset here.
		gbc.weightx = 0.0;
		// The nested panel lets both buttons share one cell of the outer grid, aligned east in row
		// 3 under the fields.
		JPanel okCancel = new JPanel(new GridBagLayout());
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(0, 0, 0, 5);
		gbc.gridy = 0;
		gbc.gridx = 0;
		okCancel.add(_okBtn, gbc);
		gbc.gridx = 1;
		gbc.insets = new Insets(0, 5, 0, 0);
		okCancel.add(_cancelBtn, gbc);

		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.insets = new Insets(10, 0, 0, 0);
		gbc.gridx = 1;
		gbc.gridy = 3;
		getContentPane().add(okCancel, gbc);

		_cancelBtn.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ae) {
				setVisible(false);
			}
		});

		_okBtn.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ae) {
				setVisible(false);
				_userOK = true;
			}
		});

		pack();
	}

	public void setHostName(String hostname) {
		_hostTxtFld.setText(hostname);
	}

	public String getHostName() {
		// checkOK tests the untrimmed text, so a host of only spaces enables OK and comes back
		// here as an empty string.
		return _hostTxtFld.getText().trim();
	}

	public void setPort(int value) {
		_portTxtFld.setValue(value);
	}

	public int getPort() {
		return _portTxtFld.getValue();
	}

	/**
	 * @return True if the user pressed the OK button, or false if he pressed
	 *         the cancel button.
	 */
	public boolean showDialog() {
		// Reset so that an OK from an earlier showing does not carry over.
		_userOK = false;
		_hostTxtFld.requestFocus();
		_hostTxtFld.select(0, 0);
		// Position dialog in the middle of the parent window.
		int x = getParent().getX() + (getParent().getWidth() - getWidth()) / 2;
		int y = getParent().getY() + (getParent().getHeight() - getHeight()) / 2;
		setLocation(x, y);
		// Brings OK in line with any preset values before the user types.
		checkOK();
		// The dialog is modal, so this call returns only after one of the handlers hides the
		// dialog.
		setVisible(true);
		return _userOK;
	}

	private void checkOK() {
		// Each equalsIgnoreCase("") test is simply an emptiness check.
		_okBtn.setEnabled((!_hostTxtFld.getText().equalsIgnoreCase("") && (!_portTxtFld.getText()
				.equalsIgnoreCase(""))));
	}

	private void doOK() {
		setVisible(false);
		_userOK = true;
	}
}
