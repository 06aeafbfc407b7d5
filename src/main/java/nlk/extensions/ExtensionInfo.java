/*
 * Holds an extension's name and description, both fixed at construction, plus a selection flag
 * that starts false and changes only through setSelected.
 */
package nlk.extensions;

/**
 * Keeps extension name, description, and selection status.
 */
public class ExtensionInfo {


	/**
	 * Neither argument is checked, so a null name or description is stored and later returned
	 * unchanged.
	 */
	public ExtensionInfo(String extName, String extDescription) {
		_extName = extName;
		_extDescr = extDescription;
	}





	public String getName() {
		return _extName;
	}


	public String getDescription() {
		return _extDescr;
	}


	public void setSelected(boolean selected) {
		_isSelected = selected;
	}

	public boolean isSelected() {
		return _isSelected;
	}








	private String _extName = null;

	private String _extDescr = null;


	private boolean _isSelected = false;







}
