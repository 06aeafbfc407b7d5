/*
 * Asks for a host name, a port and a web server port through a PrivatePlacePanel subclass, and
 * reports whether the user confirmed them. showDialog centres the dialog, resets the panel, clears
 * the result to NONE and shows it. Only doOK, after the panel's validateValues passes, sets
 * OK_OPTION before hiding; Cancel hides without touching the result. Callers read the entered
 * values through the getters once showDialog returns.
 */
package nlk.placeManager.gui;

import core.base.CoreDialog;
import core.base.CoreWnd;
import core.util.I18N;
import core.util.SysUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class ServerDialog extends CoreDialog
{
    /**
     * Results of showDialog: OK_OPTION only after doOK accepted the values, NONE for Cancel or any
     * other way of closing.
     */
    public static final int NONE = 0;
    public static final int OK_OPTION = 1;

    public ServerDialog(CoreDialog parent, String title)
    {
        super(parent,title,true);
        initDialog();
    }

    public ServerDialog(CoreWnd parent, String title)
    {
        super(parent,title,true);
        initDialog();
    }

    private void initDialog()
    {
        _i18n = new I18N("nlk.placeManager.encodings.ServerDialog");
        _privatePlacePanel = new MyPrivatePlacePanel();
        _privatePlacePanel.setBorder(new EmptyBorder(new Insets(13,13,13,13)));

        _okBtn =
            new JButton(_i18n.getString("okDlgBtn"));
        _cancelBtn =
            new JButton(_i18n.getString("cancelDlgBtn"));

        GridBagConstraints gbc = new GridBagConstraints();

        // ok & cancel
        _okBtn.setEnabled(false);
        // OK starts disabled; only the panel's enableOKBtn callback turns it on.
        gbc.weightx = 0.0;
        JPanel okCancel = new JPanel(new GridBagLayout());

        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets = new Insets(0,0,0,5);
        gbc.gridy = 0;
        gbc.gridx = 0;
        okCancel.add(_okBtn,gbc);
        gbc.gridx = 1;
        gbc.insets = new Insets(0,5,0,0);
        okCancel.add(_cancelBtn,gbc);

        gbc.fill    = GridBagConstraints.NONE;
        gbc.anchor  = GridBagConstraints.EAST;
        gbc.insets  = new Insets(5,0,0,0);
        gbc.gridx   = 1;
        gbc.gridy   = 4;
        // The button row goes into the place panel's own grid at column 1, row 4, anchored east.
        _privatePlacePanel.add(okCancel,gbc);

        _cancelBtn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    // Disabling OK here means the next showing starts with OK off until the panel
                    // enables it again.
                    _okBtn.setEnabled(false);
                    setVisible(false);
                }
            });

        _okBtn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    doOK();
                }
            });

        _okBtn.setDefaultCapable(true);
        // As the root pane's default button, OK also fires on Enter, which still goes through
        // validation in doOK.
        getRootPane().setDefaultButton(_okBtn);

        setContentPane(_privatePlacePanel);
        pack();
    }

    public String getInetHostName()
    {
        return _privatePlacePanel.getInetHostName();
    }

    public void setInetHostName(String s)
    {
        _privatePlacePanel.setInetHostName(s);
    }

    public int getPort()
    {
        return _privatePlacePanel.getPort();
    }

    public void setPort(int port)
    {
        _privatePlacePanel.setPort(port);
    }

    public int getWebServerPort()
    {
        return _privatePlacePanel.getWebServerPort();
    }

    public void setWebServerPort(int port)
    {
        _privatePlacePanel.setWebServerPort(port);
    }

    public int showDialog()
    {
        SysUtils.centerDialog(this);
        _privatePlacePanel.reset();
        // Clearing _option first keeps an OK_OPTION from an earlier showing from being returned
        // after a cancel.
        _option = NONE;
        
        setVisible(true);
        return _option;
    }

    private void doOK()
    {
        // Invalid values keep the dialog open and leave _option unchanged.
        if (_privatePlacePanel.validateValues())
        {
            _okBtn.setEnabled(false);
            _option = OK_OPTION;
            setVisible(false);
        }
    }

    private JButton _okBtn;
    private JButton _cancelBtn;
    private I18N _i18n;
    private int _option;
    private MyPrivatePlacePanel _privatePlacePanel;

    /**
     * Binds the panel's hooks to this dialog: the panel switches the OK button on and off and can
     * request OK, which runs the dialog's validated doOK.
     */
    private class MyPrivatePlacePanel extends PrivatePlacePanel
    {
        protected void enableOKBtn(boolean enable)
        {
            _okBtn.setEnabled(enable);
        }

        protected void doOK()
        {
            ServerDialog.this.doOK();
        }
    }
}
