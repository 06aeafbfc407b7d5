package nlk.dtclient.gui.windows;

import core.base.CoreDialog;
import core.base.CoreWnd;
import core.util.CoreOptionPane;
import core.util.I18N;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import nlk.dtclient.gui.panels.DTInfoPanel;
import nlk.util.CMapSettings;

/**
 * Dialog where the user names a new discussion thread, sets its properties and says who creates
 * it. OK checks the entries and keeps the user's details in the settings; getReturnStatus() is
 * RET_OK (0) only then.
 */
public class DTCreationDialog extends CoreDialog {

    /**
     * RET_OK is 0 here but 1 in DTPropertiesDialog; always compare with the constant of the dialog
     * used.
     */
    public static final int RET_OK = 0;
    public static final int RET_CANCEL = 1;

    protected static I18N _I18N;

    private final DTInfoPanel _dtInfoPanel;

    /**
     * Closing the window without a button leaves RET_CANCEL.
     */
    private int _returnStatus = RET_CANCEL;

    public DTCreationDialog(CoreWnd parent, boolean isModal, core.base.Module module, CMapSettings settings) {
        super(parent, isModal);
        if (_I18N == null)
            _I18N = new I18N("nlk.dtclient.encodings.DTCreationDialog");
        setTitle(_I18N.getString("title"));

        Font font = new Font("Dialog", Font.PLAIN, 12);
        _dtInfoPanel = new DTInfoPanel(settings, font);
        _dtInfoPanel.setBorder(new EmptyBorder(new Insets(13, 13, 0, 13)));

        JButton ok = new JButton(_I18N.getString("ok"));
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doClose(RET_OK);
            }
        });
        JButton cancel = new JButton(_I18N.getString("cancel"));
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doClose(RET_CANCEL);
            }
        });
        JPanel buttons = new JPanel();
        buttons.setBorder(new EmptyBorder(new Insets(11, 13, 13, 13)));
        buttons.add(ok);
        buttons.add(cancel);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(_dtInfoPanel, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter presses OK.
        getRootPane().setDefaultButton(ok);
        pack();
    }

    /** The panel holding the entries, read by the caller after OK. */
    public DTInfoPanel getDTInfoPanelRef() {
        return _dtInfoPanel;
    }

    public int getReturnStatus() {
        return _returnStatus;
    }

    /** OK closes only when the entries are valid; the error key names the message shown. */
    private void doClose(int status) {
        if (status == RET_OK) {
            try {
                // Entries are checked before they are saved, so invalid entries never reach the
                // settings.
                _dtInfoPanel.checkData();
                _dtInfoPanel.saveChanges();
            } catch (Exception xcp) {
                // The exception message is the resource key; its title is looked up under the key
                // plus "_title".
                CoreOptionPane.showMessage(this, _I18N.getString(xcp.getMessage() + "_title"),
                                           _I18N.getString(xcp.getMessage()), JOptionPane.WARNING_MESSAGE);
                // The dialog stays open so the user can correct the entries.
                return;
            }
        }
        _returnStatus = status;
        setVisible(false);
        dispose();
    }
}
