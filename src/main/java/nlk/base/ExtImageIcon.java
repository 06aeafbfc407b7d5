/*
 * An ImageIcon that also keeps its own copy of the bytes its image was built from, so the icon can
 * be serialized as those bytes and rebuilt from them. Every path that sets the bytes copies the
 * given array, and readObject recreates the image from the bytes it reads.
 */
package nlk.base;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.swing.ImageIcon;

public class ExtImageIcon extends ImageIcon implements Serializable
{
	/* Constructors*/

	public ExtImageIcon(byte image[])
	{
		super(Toolkit.getDefaultToolkit().createImage(image));
		_imageBytes = new byte[ image.length ];
		for (int i = 0; i < image.length; ++i)
			_imageBytes[i] = image[i];
	}

	public ExtImageIcon(byte image[], Image myimage)
	{
		super(myimage);
		_imageBytes = new byte[ image.length ];
		for (int i = 0; i < image.length; ++i)
			_imageBytes[i] = image[i];
	}

	public ExtImageIcon(ExtImageIcon img)
	{
		// Reuses the other icon's image instead of decoding its bytes again; the bytes are still
		// copied.
		this(img.getBytes(), img.getImage());
	}

	public ExtImageIcon(String image)
	{
		this(image.getBytes());
	}

	/* Methods */

	public String toString()
	{
		return new String(_imageBytes);
	}

	public byte[] getBytes()
	{
		return _imageBytes;
	}

	/**
	* Ignored; the image can only be replaced together with its bytes.
	*
	* @param image
	*
	*/
	public void setImage(Image image)
	{
	}

	public void setImage(byte image[], Image myimage)
	{
		_imageBytes = new byte[ image.length ];
		for (int i = 0; i < image.length; ++i)
			_imageBytes[i] = image[i];
		// The caller must pass an image made from these bytes, since the two are stored side by
		// side without any check.
		super.setImage(myimage);
	}

	/* Private Methods */

	private void readObject(ObjectInputStream s) throws ClassNotFoundException, IOException
	{
		s.defaultReadObject();
		// writeObject writes the bytes right after the default fields, so they are read back in
		// that order before the image is rebuilt from them.
		_imageBytes = (byte[]) s.readObject();
		super.setImage(Toolkit.getDefaultToolkit().createImage(_imageBytes));
	}

	private void writeObject(ObjectOutputStream s) throws IOException
	{
		s.defaultWriteObject();
		s.writeObject(_imageBytes);
	}

	private transient byte[] _imageBytes;
	private static final long serialVersionUID = -1255358195377674615L;
}
