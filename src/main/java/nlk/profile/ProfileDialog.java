/*
 * Shows the preference panels of a shared ProfileTabbedPane in a modal window with OK and Cancel
 * buttons, and reports which button closed it. Pressing OK starts a new thread that asks each
 * profile panel in order to accept its values and return an optional module event. The first panel
 * that throws stops the pass and keeps the window open. Only when all panels succeed is the
 * selection set to OK and the dialog hidden, which lets showDlg return; the caller then reads the
 * collected events through getEvents.
 */
package nlk.profile;

import core.base.CoreDialog;
import core.base.CoreWnd;
import core.event.ModuleEvt;
import core.util.CoreOptionPane;
import core.util.I18N;
import core.util.SysUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ProfileDialog extends CoreDialog {
	/**
	 * These are the values showDlg returns. _selection starts at 0, so a dialog hidden some other
	 * way reports CANCEL_SELECTED unless an earlier OK pass set it.
	 */
	public final static int OK_SELECTED = 1;
	public final static int CANCEL_SELECTED = 0;
	/**
	 * Held so the anonymous listener and thread classes can pass the dialog itself as parent and
	 * owner.
	 */
	private CoreDialog _thisDlg = this;
	private ProfileTabbedPane _tabbedPane;
	/**
	 * Rebuilt on every OK pass and null until the first one, so getEvents returns null before OK
	 * has been pressed.
	 */
	private Vector _moduleEvts;
	private int _selection;
	private I18N _i18N;
	public ProfileDialog(ProfileTabbedPane tabbedPane, CoreWnd parent) {
		super(parent);
		_tabbedPane = tabbedPane;
		_i18N = new I18N("nlk.profile.encodings.ProfileDialog");
		GridBagLayout gbl = new GridBagLayout();
		getContentPane().setLayout(gbl);
		GridBagConstraints gbc = new GridBagConstraints();

		// OK and Cancel panel
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weightx = 0.00d;
		gbc.weighty = 0.00d;
		gbc.fill = GridBagConstraints.NONE;
		JButton okBtn = new JButton(_i18N.getString("ok"));
		JButton cancelBtn = new JButton(_i18N.getString("cancel"));
		okBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {

                                // The panels' okSelected calls run on this separate thread, not on
                                // the event thread. The thread ends either by returning early on a
                                // failure or by hiding the dialog.
                                new Thread() {

                                        public void run() {
                                                _moduleEvts = new Vector();
                                                Vector profilePanels = _tabbedPane.getProfilePanels();

                                                for (int i=0; i < profilePanels.size(); i++) {
                                                        ProfilePanel profilePanel = (ProfilePanel)profilePanels.elementAt(i);

                                                        try {
                                                                // A null result means the panel has nothing to post,
                                                                // so nothing is stored for it.
                                                                ModuleEvt evt = profilePanel.okSelected(_thisDlg);
                                                                if (evt != null)
                                                                        _moduleEvts.addElement(evt);
                                                        }
                                                        catch(Exception xcp) {
                                                                // A veto ends the pass without a message. Panels
                                                                // after this one are not asked, and _selection is
                                                                // left unchanged.
                                                                if (xcp instanceof ProfilePanel.VetoCloseException) {
                                                                        // closing was vetoed, keep the dialog open
                                                                        return;
                                                                }

                                                                xcp.printStackTrace();

                                                                // Switch to the tab in question, on the event thread, and
                                                                // prompt to fix entry
                                                                SwingUtilities.invokeLater(new Runnable() {
                                                                        public void run() {
                                                                                // getParent is the group panel this profile panel
                                                                                // was added to in ProfileTabbedPane.addProfilePanel,
                                                                                // and that is what setSelectedComponent matches
                                                                                // against its title table.
                                                                                _tabbedPane.setSelectedComponent(profilePanel.getParent());
                                                                        }
                                                                });

                                                                CoreOptionPane.showMessage(_thisDlg, _i18N.getString("invalidEntry"),
                                                                                xcp.getMessage(), JOptionPane.ERROR_MESSAGE);
                                                                // Returning leaves the dialog visible so the user
                                                                // can correct the entry. Pressing OK again starts a
                                                                // fresh pass with an empty event list.
                                                                return;
                                                        }
                                                }

                                                // Everything is ok
                                                _selection = OK_SELECTED;
                                                // Hiding the modal dialog, on the event thread, lets
                                                // showDlg return with _selection set.
                                                SysUtils.safelySetVisible(_thisDlg, false);
					}
                                }.start();
			}
		});
		cancelBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Cancel hides the dialog at once without asking any panel. The caller only reads
				// the events when the result is OK_SELECTED.
				_selection = CANCEL_SELECTED;
				setVisible(false);
			}
		});
		// Cancel is placed in column 1 to the right of OK, and the 5-pixel insets on the facing
		// sides give a 10-pixel gap between the buttons.
		JPanel okCancel = new JPanel(gbl);
		gbc.insets = new Insets(0, 0, 0, 5);
		gbl.setConstraints(okBtn, gbc);
		okCancel.add(okBtn);
		gbc.gridx = 1;
		gbc.insets = new Insets(0, 5, 0, 0);
		gbl.setConstraints(cancelBtn, gbc);
		okCancel.add(cancelBtn);
		
		// Tabbed pane
		gbc.weightx = 1.00d;
		gbc.weighty = 1.00d;
		gbc.fill = GridBagConstraints.BOTH;
		// gridy stays RELATIVE, so the tabbed pane and then the button panel each go below the
		// previous component in column 0. Only the tabbed pane has weight, so it takes all the
		// extra space.
		gbc.gridx = 0;
		gbc.insets = new Insets(13, 13, 5, 13);
		gbl.setConstraints(tabbedPane, gbc);
		getContentPane().add(tabbedPane);

		// Finish OK and Cancel panel, set the chosen values
		gbc.weightx = 0.00d;
		gbc.weighty = 0.00d;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.SOUTHEAST;
		gbc.insets = new Insets(5, 5, 13, 13);
		gbl.setConstraints(okCancel, gbc);
		getContentPane().add(okCancel);


		setTitle(_i18N.getString("dialogTitle"));
		setSize(getContentPane().getPreferredSize());
	}
	/**
	 * setVisible blocks here only when the dialog is modal, as ProfileMod sets before calling. The
	 * result is whatever _selection the closing button left.
	 */
	public int showDlg() {
		pack();
		setVisible(true);
		return _selection;
	}	
	public Vector getEvents() {
		return _moduleEvts;
	}
}
