package nlk.util.resourceChoosers;

import javax.swing.Icon;

import nlk.base.MIMEType;
import nlk.base.ResourceLink;
import nlk.util.IconMapper;

/**
 *
 * This class encapsulates a ResourceLink.
 */
public class LinkEntry implements FolderEntry {
	/**
	 * Constructor. Assigns member variables.
	 */
	public LinkEntry(ResourceLink rl, String rgKey) {
		_rl = rl;
		_rgKey = rgKey;
	}


	/**
	 * Returns an icon.
	 * @return icon object.
	 */
	public Icon getIcon() {
		MIMEType mimeType = _rl.getCachedResourceMIMEType();

		// A resource with no cached MIME type falls back to x-unknown/x-unknown, so IconMapper
		// always receives a non-null type.
		if (mimeType == null) {
			mimeType = new MIMEType("x-unknown", "x-unknown");
		}

		return IconMapper.getAssociatedIcon(mimeType);
	}


	/**
	 * Returns the name to display.
	 * @return the name to display.
	 */
	public String getName() {
		return _rl.getResourceName();
	}


	/**
	 * Returns the ResourceLink that this LinkEntry encapsulates.
	 * @return ResourceLink that this LinkEntry encapsulates.
	 */
	public ResourceLink getResourceLink() {
		return _rl;
	}


	/**
	 * Returns the resource group key passed to the constructor, unchanged and possibly null.
	 */
	public String getResourceGroupKey() {
		return _rgKey;
	}


	private ResourceLink _rl;
	private String _rgKey;
}
