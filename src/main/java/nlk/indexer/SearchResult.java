/*
 * Holds one search hit as a serializable value: display name, description, MIME type, score and an
 * optional icon, each with a plain getter and setter. The icon has two readers so a caller can
 * tell a stored icon apart from a fallback one.
 */
package nlk.indexer;

import java.io.Serializable;

import javax.swing.ImageIcon;

import nlk.base.MIMEType;
import nlk.util.IconMapper;

public class SearchResult implements Serializable {
	String _name;
	String _desc;
	MIMEType _MIMEType;
	Float _score;

	public SearchResult(String name, String desc, MIMEType mimeType,
						Float score, ImageIcon icon) {

		_name = name;
		_desc = desc;
		_MIMEType = mimeType;
		_score = score;
		_icon = icon;
	}

	public MIMEType getMIMEType() {
		return _MIMEType;
	}

	public void setMIMEType(MIMEType value) {
		_MIMEType = value;
	}

	public String getName() {
		return _name;
	}

	public void setName(String value) {
		_name = value;
	}

	public Float getScore() {
		return _score;
	}

	public void setScore(Float value) {
		_score = value;
	}

	public String getDesc() {
		return _desc;
	}

	public void setDesc(String value) {
		_desc = value;
	}

	public ImageIcon getActualIcon() {
		return _icon;
	}

	/**
	 * When no icon was stored, this falls back to the icon IconMapper associates with the MIME
	 * type; getActualIcon returns the raw null instead.
	 */
	public ImageIcon getIcon() {
		if (_icon == null) {
			return IconMapper.getAssociatedIcon(_MIMEType);
		}

		return _icon;
	}

	public void setIcon(ImageIcon value) {
		_icon = value;
	}

	ImageIcon _icon = null;

	private static final long serialVersionUID = 4465968998307200443L;
}
