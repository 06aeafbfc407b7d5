/*
 * Shows the versions of a resource in a dialog. Each ResourceInfo in the given vector is wrapped
 * in a ResourceIdentity, in the same order. The list goes to a ResourceVersionsTable together with
 * the current resource's cached server id, inside a scroll pane.
 */
package nlk.audit;

import core.base.CoreDialog;
import core.base.CoreWnd;
import core.util.I18N;

import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JScrollPane;

import nlk.base.ResourceInfo;
import nlk.util.resourceChoosers.ResourceIdentity;

public class ResourceVersionsDialog extends CoreDialog {
	private Vector _resInfoVector = null;
	private ResourceVersionsTable _versionsTable = null;
	private static I18N _i18N = new I18N("nlk.audit.encodings.AuditMod");
			
    public ResourceVersionsDialog(ResourceInfo curRi, Vector resInfoVector, CoreWnd parentWnd) {
    	super(parentWnd, _i18N.getString("versionDialogTitle"), false);
    	_resInfoVector = resInfoVector;
    	// Only the ResourceInfo slot of each identity is filled, and the other three arguments are
    	// null.
    	Vector resIdentityVector = new Vector(_resInfoVector.size());
    	for (int r=0; r < _resInfoVector.size(); r++) {
    		ResourceIdentity ridentity = new ResourceIdentity(null, (ResourceInfo)_resInfoVector.elementAt(r), null, null);
    		resIdentityVector.addElement(ridentity);
    	}
		_versionsTable = new ResourceVersionsTable(resIdentityVector, curRi.getCachedServerId(), this);
		JScrollPane scrollpane = new JScrollPane(_versionsTable.getTableComponent());
		scrollpane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollpane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		// The pane has a fixed preferred size and never scrolls horizontally, so the table must
		// fit within 660 pixels of width.
		scrollpane.setPreferredSize(new Dimension(660, 300));
		getContentPane().add(scrollpane);
    }
    
    public ResourceVersionsTable getVersionsTable() { return _versionsTable; }
}
