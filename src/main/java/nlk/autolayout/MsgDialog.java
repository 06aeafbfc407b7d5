/*
 * Builds a small message dialog with one to four text lines, an optional animated bar image and an
 * optional Ok button; every constructor fills it through setInfo. The first constructor ties the
 * choices together: with okButton true the dialog is modal with a button, with false it is
 * non-modal and shows the bar instead.
 */
package nlk.autolayout;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import us.quadenia.swing.SafeJDialog;

public class MsgDialog extends SafeJDialog
{
	// Various message formats
	public MsgDialog(String title, String msg, boolean okButton)
	{
		setInfo(title, msg, null, null, null, okButton, okButton, !okButton);
	}

	public MsgDialog(String title, String msg1, String msg2, boolean okButton)
	{
		setInfo(title, msg1, msg2, null, null, okButton, okButton, false);
	}

	public MsgDialog(String title, String msg1, String msg2, String msg3, String msg4, boolean okButton)
	{
		setInfo(title, msg1, msg2, msg3, msg4, okButton, okButton, false);
	}

	public MsgDialog(String title, String msg1, String msg2, boolean okButton, boolean modal, boolean candyBar)
	{
		setInfo(title, msg1, msg2, null, null, okButton, modal, candyBar);
	}

	public void setInfo(String title, String msg1, String msg2, String msg3, String msg4,
							boolean okButton, boolean modal, boolean candyBar)
	{

		_thisDlg = this;
		setResizable(true);
		setTitle(title);
		GridBagConstraints c = new GridBagConstraints();
		_panel = new JPanel(new GridBagLayout());

		// The image is shared by all dialogs and loaded once; if loading throws, it stays null,
		// the label shows no icon, and the next dialog tries again.
		if (spinner == null) {
			try {
				spinner = new ImageIcon(getClass().getResource("candybar.gif"));
			}
			catch (Exception e) {
				spinner = null;
			}
		}
		_candybar = new JLabel(spinner);
		_candybar.setBorder(BorderFactory.createEtchedBorder());

		c.fill = GridBagConstraints.BOTH;
		c.weightx = 0.5;
		c.weighty = 0.5;
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(11, 31, 0, 31); // top, left, bottom, right

		_label2 = _label3 = _label4 = null;

		// We can request that the title be used as a filled-in message
		// line when msg1 is specified as "null"
		if (msg1 == null) {
			_label1 = new JLabel(title+"W@W@W@W@");	// padding to widen the dialog
			_panel.add(_label1, c);
		}
		else {
			_label1 = new JLabel(msg1);
			_panel.add(_label1, c);
		}
		if (msg2 != null) {
			_label2 = new JLabel(msg2);
			c.insets = new Insets(5, 31, 0, 31); // top, left, bottom, right

			// gridy advances only for lines that are present, so the rows stay contiguous whatever
			// messages are passed.
			c.gridy ++;
			_panel.add(_label2, c);
		}
		if (msg3 != null) {
			_label3 = new JLabel(msg3);
			c.insets = new Insets(5, 31, 0, 31); // top, left, bottom, right

			c.gridy ++;
			_panel.add(_label3, c);
		}
		if (msg4 != null) {
			_label4 = new JLabel(msg4);
			c.insets = new Insets(5, 31, 0, 31); // top, left, bottom, right

			c.gridy ++;
			_panel.add(_label4, c);
		}

		if (candyBar) {
			c.insets = new Insets(11, 21, 11, 21); // top, left, bottom, right
			
			c.gridy ++;
			_panel.add(_candybar, c);
		}
		
		if (okButton) {
			_bok = new JButton("Ok");

			// fill NONE keeps the button at its preferred size instead of stretching across the
			// column like the labels.
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(11, 31, 11, 31); // top, left, bottom, right
			c.gridy ++;
			_panel.add(_bok, c);

			_bok.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The button and the window close both only hide the dialog, so the same
					// object can be shown again.
					_thisDlg.setVisible(false);
					return;
				}
			});
		}
		else {
			_bok = null;
		}
		setModal(modal);
		_panel.setDoubleBuffered(true);
		setContentPane(_panel);
		pack();

		// Center the dialog on the screen
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension wSize = getSize();
		if (msg1 == null) setSize(wSize.width, 0);
		setResizable(false);
		// Centering uses the size from pack, taken before any height change above; e.g. a 400
		// pixel wide dialog on a 1920 pixel screen gets x = 760, and one wider than the screen is
		// pinned to 0.
		int xPos = (screenSize.width - wSize.width) / 2;
		int yPos = (screenSize.height - wSize.height) / 2;
		if (xPos < 0) xPos = 0;
		if (yPos < 0) yPos = 0;
		setLocation(xPos, yPos);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				_thisDlg.setVisible(false);
				return;
			}
		});
	}

	/**
	 *  The gif for the candybar message dialog
	 */
	static ImageIcon spinner = null;
	
	JPanel _panel;
	JLabel _label1;
	JLabel _label2;
	JLabel _label3;
	JLabel _label4;
	JLabel _candybar;
	JButton _bok;
	/**
	 * Refers to the dialog itself so the anonymous listeners can reach it.
	 */
	MsgDialog _thisDlg;
}
