/*
 * Hosts a NavPanel bound to the given module in a fixed 300 by 70 dialog centred over its parent
 * frame, and passes field values straight through to that panel.
 */
package nlk.tripleFind;

import core.util.SysUtils;

import javax.swing.JFrame;

import us.quadenia.swing.SafeJDialog;

public class NavDialog extends SafeJDialog {

    private NavPanel _navPanel;
    
    public NavDialog(JFrame parentFrame, TripleFindMod mod) {
        super(parentFrame);
        
	    _navPanel = new NavPanel(mod);
		getContentPane().add(_navPanel);
		setSize(300, 70);
		// Makes Enter anywhere in the dialog fire the panel's Go button.
		getRootPane().setDefaultButton(_navPanel.getGoButton());
		setTitle("Triple Find");
		SysUtils.centerDialog(this, parentFrame);
    } // NavDialog
    
    public void setFields(String subj, String pred, String obj) {
        _navPanel.setFields(subj, pred, obj);
    }
    
} // NavDialog
