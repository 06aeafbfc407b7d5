/*
 * Records an image drawn by a client, held as an ExtImageIcon, with no entity list. The image is
 * transient: updateHashtable stores it under the image key and updateTransients casts it back, so
 * a value of another type under that key throws ClassCastException.
 */
package nlk.util.storableEvents;

import java.util.Vector;

import nlk.base.ExtImageIcon;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

public class EntityDrawingAction extends Action
{
	public EntityDrawingAction(String actionId, String clientId, ExtImageIcon image)
	{
		super(actionId, clientId, new Vector(), TRANSIENT_VARIABLE_COUNT);

		// Because the constructor rejects null, the null test in updateHashtable matters only
		// after updateTransients has read back a null.
		if (image == null){ throw new NullPointerException("image"); }

		_image = image;
	}

	public ExtImageIcon getImage(){ return _image; }

	public void updateHashtable()
	{
		super.updateHashtable();

		if (_image != null){ put(IMAGE_KEY, _image); }
	}

	public void updateTransients() throws EssentialFieldMissingXcp, IncompatibleVersionXcp, VersionMismatchXcp
	{
		super.updateTransients();

		_image = (ExtImageIcon)get(IMAGE_KEY);
	}

	private transient ExtImageIcon _image;

	private static final String IMAGE_KEY = "image";
	private static final int TRANSIENT_VARIABLE_COUNT = 1;
	private static final long serialVersionUID = -4682437922681887657L;
}
