/*
 * Wraps a non-empty Vector of style entries as transfer data under a single custom flavor whose
 * representation class is Vector. getTransferData hands back that same vector rather than a copy.
 * A static private clipboard and a static tree node are shared by all users of the class.
 */
package nlk.styleSheets;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import nlk.exception.InvalidParameterXcp;

public class TransferableSS implements Transferable, ClipboardOwner {

	/**
	 * An empty vector throws InvalidParameterXcp; a null one fails on size().
	 */
	public TransferableSS(Vector styles) throws InvalidParameterXcp {
		_styles = styles;
		if(_styles.size() > 0)
			flavor = new DataFlavor[] { TSS_FLAVOR }; 
		else throw new InvalidParameterXcp();
	}

	/* Returns true if flavor is supported */
	public boolean isDataFlavorSupported(DataFlavor df) {
		// Beyond equals, which compares MIME type and representation class, the presentable name
		// must also be "TransferableSS".
		if (df.equals(TSS_FLAVOR)) 
			return df.getHumanPresentableName().equals(TSS_FLAVOR.getHumanPresentableName());
		else return false;
    }

	public Object getTransferData(DataFlavor df) throws UnsupportedFlavorException {
		// Receivers get the stored vector itself, so changes to it are shared.
		if (df.equals(TSS_FLAVOR)) return _styles;
		else throw new UnsupportedFlavorException(df);
	}
	
	public DataFlavor[] getTransferDataFlavors() {
		return flavor;
	}

	/**
	 * Lost ownership 
	 */
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
    }

	/*                          Object data                             */
	//***************************************************************************

	public static final DataFlavor TSS_FLAVOR = new DataFlavor (java.util.Vector.class, "TransferableSS");
	private DataFlavor SERVER_ID_FLAVOR = null;
    protected DataFlavor[] flavor;
	private Vector _styles;
  	/**
  	 * A private clipboard, separate from the system clipboard.
  	 */
  	public static final Clipboard _clipboard = new Clipboard("StyleSheets");
	public static DefaultMutableTreeNode _parent = null;
}
