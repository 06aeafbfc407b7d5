/*
 * Shows a modal dialog around a RootDirProfilePanel that asks the user for the root folder. OK
 * validates the panel through okSelected, keeps the returned event and hides the dialog once that
 * event is non-null. A veto exception keeps the dialog open silently, and any other exception is
 * shown to the user. Cancel ends the whole application, so showDlg returns only after a successful
 * OK, and getEvent can then be read.
 */
package nlk.resourceManager;

import core.base.CoreDialog;
import core.base.CoreWnd;
import core.base.Module;
import core.event.ModuleEvt;
import core.util.CoreOptionPane;
import core.util.I18N;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import nlk.profile.ProfilePanel;
import nlk.util.CMapSettings;

/**
 * Class RootDirDialog
 * 
 * This dialog asks for the root folder.
 */
public class RootDirDialog extends CoreDialog
{
    
    /**
     * Constructor for RootDirDialog.
     *
     * @param module		The calling module
     * @param cmapSettings	The settings used by the root dir panel
     * @param parent		The owner of the dialog
     */
    public RootDirDialog(Module module, 
						CMapSettings cmapSettings,
						CoreWnd parent)
    {
        super(parent);
        
        _module = module;
		_cmapSettings = cmapSettings;
        
        _i18N = new I18N("nlk.resourceManager.encodings.RootDirDialog");
        
        setTitle(_i18N.getString("dialogTitle"));
		// The window's close button does nothing, so OK and Cancel are the only ways out of the
		// dialog.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setModal(true);

		// Create the root dir panel since it is the dialog
        _rootDirPanel = new RootDirProfilePanel(_module, _cmapSettings, _i18N.getString("invalidRootFolderText"));
		// The panel is filled in once, before the buttons are built. Null is passed as its initial
		// value.
		_rootDirPanel.initializeValues(null);
		
        JButton okBtn = new JButton(_i18N.getString("ok"));

        okBtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					_rootDirPanel.getRootDir();
                    
					try
                    {
                        // Cause dialog closure if everything's OK
                        
						_event = _rootDirPanel.okSelected(RootDirDialog.this, true);
                    }
                    catch (Exception xcp)
                    {
                        // A veto leaves the dialog open with no message, so the user can correct
                        // the entry.
                        if (xcp instanceof ProfilePanel.VetoCloseException)
                        {
                            return;
                        }
                        else
                        {
							// Any other failure is shown in an information box. _event is not
							// assigned on this path, so the dialog stays open while it is still
							// null.
							CoreOptionPane.showMessage(RootDirDialog.this,
														_i18N.getString("dialogTitle"),
														xcp.getMessage(),
									       				JOptionPane.INFORMATION_MESSAGE);
                        }

                    }
                    
                    if (_event != null) {
                        setVisible(false);
                    }
		        }
            });
 
       JButton cancelBtn = new JButton("Cancel");

        cancelBtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
                    // Cancel stops the whole JVM with status 0 rather than just closing the
                    // dialog.
                    System.exit(0);
                }
            });
        
        getContentPane().setLayout(new BorderLayout());
		getContentPane().add(_rootDirPanel, BorderLayout.NORTH);
        
        JPanel pBtns = new JPanel(new FlowLayout(FlowLayout.CENTER));
        
        pBtns.setBorder(BorderFactory.createEmptyBorder(0, 8, 3, 8));
        pBtns.add(okBtn);
		pBtns.add(new JLabel(" "));
        pBtns.add(cancelBtn);
        getContentPane().add(pBtns, BorderLayout.SOUTH);
        pack();
    }
    
    /**
     * This method shows the dialog.
     */
    public void showDlg()
    {
        // The dialog is modal, so this call blocks until OK hides it.
        setVisible(true);
    }

	public ModuleEvt getEvent()
	{
		// Null until OK has succeeded. After that it holds the event returned by the panel's
		// okSelected.
		return _event;
	}
				
	private ModuleEvt _event;
	private I18N _i18N;
	private Module _module;
	private CMapSettings _cmapSettings;
    private RootDirProfilePanel _rootDirPanel;
}
