/*
 * Builds a non-modal, fixed-size find dialog with a search field and Find Next, Find All and
 * Cancel buttons, laid out with GridBagLayout and centered over the parent frame. Button presses,
 * and Ctrl or Meta with F or G typed in the field, call back into FindToolMod.doFind, passing true
 * for find-next and false for find-all. A key listener keeps Find Next disabled while the field is
 * empty. Reads and writes of the field's text go through a shared read/write lock, so
 * getSearchText never runs while setSearchText is replacing the text.
 */
package nlk.findTool;

import core.util.SysUtils;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import nlk.util.GeneralUtils;

import us.quadenia.swing.SafeJDialog;

public class FindToolDlg extends SafeJDialog {

	protected JLabel _label;
	protected JTextField _findWhat;
	protected JButton _findNextButton;
	protected JButton _findAllButton;
	protected JButton _cancelButton;
	protected FindToolMod _mod;
	protected JFrame _pframe;
	/**
	 * Taken only by getSearchText and setSearchText; the text changes made while the user types do
	 * not pass through it.
	 */
	protected ReentrantReadWriteLock _rwl = new ReentrantReadWriteLock();

	public FindToolDlg(JFrame parentFrame, FindToolMod mod) {
		super(parentFrame);
		_pframe = parentFrame;
		_mod = mod;
		// initComponents centers the dialog on _pframe at its end, so _pframe has to be assigned
		// before this call.
		initComponents();
	}


	private void initComponents() {

		// Small vertical and 12-pixel side margins keep the three buttons compact.
		final Insets PBUTTON_TXT_INSETS = new Insets(1, 12, 1, 12);

		final Font dialog_font = GeneralUtils.FONT_TAHOMA_11;


		_label = new JLabel(FindToolMod.intl("Find_what") + ": ");
		_findNextButton = new JButton(FindToolMod.intl("Find_Next"));
		_findAllButton = new JButton(FindToolMod.intl("Find_All"));
		_cancelButton = new JButton(FindToolMod.intl("Cancel"));


		_findNextButton.setMargin(PBUTTON_TXT_INSETS);
		_findAllButton.setMargin(PBUTTON_TXT_INSETS);
		_cancelButton.setMargin(PBUTTON_TXT_INSETS);


		_label.setFont(dialog_font);

		_findNextButton.setFont(dialog_font);
		_findAllButton.setFont(dialog_font);
		_cancelButton.setFont(dialog_font);

		_findWhat = new JTextField("");

		_findWhat.setFont(dialog_font);

		_findWhat.setColumns(18); //18 columns

		_findWhat.setAutoscrolls(true);


		_findNextButton.requestDefaultFocus();

		// Find Next passes true to doFind and Find All passes false, so one method serves both
		// searches.
		_findNextButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_mod.doFind(true);
			}
		});

		_findAllButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_mod.doFind(false);
			}
		});


		_cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Cancel only hides the dialog rather than disposing it, so the same instance and
				// its text can be shown again.
				setVisible(false);
			}
		});


		// update the Find Next button state and handle Ctrl+F / Ctrl+G
		_findWhat.addKeyListener(new KeyListener() {

			// Only typed events are tested for the shortcut; if pressed and released tested it
			// too, one Ctrl+F keystroke could start more than one search.
			public void keyTyped(KeyEvent k) {
				checkNullTextAndCtrlFG(k, true);
			}

			public void keyPressed(KeyEvent k) {
				checkNullTextAndCtrlFG(k, false);
			}

			public void keyReleased(KeyEvent k) {
				checkNullTextAndCtrlFG(k, false);
			}
		});





		/* BUTTON PANEL */
		JPanel buttonPanel = new JPanel();

		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

		buttonPanel.add(_findNextButton);
		// Empty labels with a 12-pixel left border act as fixed gaps between the buttons.
		JLabel sep1 = new JLabel("");
		JLabel sep2 = new JLabel("");
		sep1.setBorder(new EmptyBorder(0,12,0,0));
		sep2.setBorder(new EmptyBorder(0,12,0,0));
		buttonPanel.add(sep1);
		buttonPanel.add(_findAllButton);
		buttonPanel.add(sep2);
		buttonPanel.add(_cancelButton);

		buttonPanel.setBorder(new EmptyBorder(18,0,8,0));




		// main panel of dialog window
		JPanel mainPanel = new JPanel();

		GridBagConstraints c = new GridBagConstraints();
		mainPanel.setLayout(new GridBagLayout());

		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.BOTH;

		// Row 1: "Find What:" |        find text field        |
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		mainPanel.add(_label, c);
		c.gridx = 1;
		// The field spans three grid columns beside the one-column label.
		c.gridwidth = 3;
		mainPanel.add(_findWhat, c);

		// Row 2: [ Find Next ] [ Find All ] [ Cancel ]
		c.gridwidth = 1;
		c.gridy = 1;
		// gridx is still 1 from the field, so the button row sits under the field in row 2,
		// right-aligned and not stretched.
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		mainPanel.add(buttonPanel, c);

		mainPanel.setBorder(new EmptyBorder(18,12,0,12));


		// other settings
		setTitle(FindToolMod.intl("Find"));
		setContentPane(mainPanel);
		setModal(false);
		setResizable(false);
		setLocationRelativeTo(getParent());
		// Pressing Enter fires Find Next through the root pane, but only while the button is
		// enabled.
		getRootPane().setDefaultButton(_findNextButton);


		// Gives the dialog its final size before SysUtils.centerDialog positions it over _pframe.
		pack();

		SysUtils.centerDialog(this, _pframe);
	}



	/**
	 * Called for every key event. An empty field disables Find Next and returns before the
	 * shortcut test, so with no text Ctrl+G starts no search. Otherwise the button is re-enabled;
	 * only when testCtrlFG is true (keyTyped) is a character of 6 or 7 with Ctrl or Meta held
	 * turned into doFind(true).
	 */
	private void checkNullTextAndCtrlFG(final KeyEvent kev, final boolean testCtrlFG) {

		// disable Find Next while the search text is empty
		if (getSearchText().equals("")) {
			_findNextButton.setEnabled(false);
			return;
		}

		_findNextButton.setEnabled(true);

		if ( !testCtrlFG ) {
			return;
		}

		// ctrl+f is char 6, ctrl+g is char 7
		int keyChar = kev.getKeyChar();

		if ((keyChar == 6 || keyChar == 7) && (kev.isControlDown() || kev.isMetaDown())) {
			// do Findnext when user presses ctrl+f or ctrl+g
			_mod.doFind(true);
			return;
		}
	}



	/**
	 * Prefixes the dialog's name and forwards to FindToolMod's static msg.
	 */
	public void msg(String m) {

		FindToolMod.msg("(FindToolDlg): " + m);
	}



	/**
	 * The text is read under the read lock; checkNullTextAndCtrlFG compares the result with "" to
	 * decide whether Find Next may be enabled.
	 */
	public String getSearchText() {

		String res = "";

		_rwl.readLock().lock();

		try {
			res = _findWhat.getText();
		}
		finally {
			_rwl.readLock().unlock();
		}

		return res;
	}


	/**
	 * The write lock excludes every reader, so a concurrent getSearchText waits until the new text
	 * is in place.
	 */
	public void setSearchText(String newText) {

		_rwl.writeLock().lock();

		try {
			_findWhat.setText(newText);
		}
		finally {
			_rwl.writeLock().unlock();
		}
	}

}
