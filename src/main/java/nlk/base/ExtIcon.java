/*
 * Keeps an image as raw encoded bytes and acts as a Swing Icon, building an ImageIcon from those
 * bytes through the default Toolkit only when it is first needed. The constructors fill
 * _imageBytes from an array, a string or a stream, decoding Base64 first when asked. Painting,
 * sizing, getImage and the support check then delegate to the cached ImageIcon, and only the bytes
 * are serialized.
 */
package nlk.base;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.commons.io.IOUtils;

public class ExtIcon implements Icon,Serializable
{

	public ExtIcon(ExtIcon extIcon)
	{
		// The byte-array constructor copies the source's bytes, so the two icons do not share one
		// array.
		this(extIcon.getBytes());
	}
	///Constructs an Extendable Icon
	public ExtIcon(byte[] imageBytes)
	{
		this(imageBytes,false);
	}

	public ExtIcon(String imageBytes)
	{
		this(imageBytes, false);
	}

	public ExtIcon(byte[] imageBytes, boolean base64Encoded)
	{
		if(base64Encoded)
		{
			_imageBytes = Base64.decodeBase64(imageBytes);
		}
		else
		{
			_imageBytes = new byte[ imageBytes.length ];
			// A copy is kept so that later changes to the caller's array do not change this icon.
			System.arraycopy(imageBytes,0,_imageBytes,0,imageBytes.length);
		}
		_imageIcon = null;
	}

	public ExtIcon(String imageBytes, boolean base64Encoded)
	{
		if(base64Encoded)
		{
			_imageBytes = Base64.decodeBase64(imageBytes.getBytes());
		}
		else
		{
			// String.getBytes uses the platform default charset, so these bytes equal the image
			// data only if the string was made from it with that same charset.
			_imageBytes = imageBytes.getBytes();
		}
		_imageIcon = null;
	}


	public ExtIcon(InputStream is) throws IOException
	{
		this(is, false);
	}

	public ExtIcon(InputStream is, boolean base64Encoded) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if(base64Encoded)
		{
			// With doEncode false the stream decodes Base64 as it is written; close flushes the
			// last partial group, so baos is read only after it.
			Base64OutputStream b64os = new Base64OutputStream(baos,false);
			IOUtils.copy(is, b64os);
			b64os.close();
		}
		else
		{
			IOUtils.copy(is, baos);
		}
		_imageBytes = baos.toByteArray();
		_imageIcon = null;
	}

	public String toString()
	{
		// Turns the raw image bytes into text with the default charset; nothing is Base64-encoded
		// here.
		return new String (_imageBytes);
	}

	public byte[] getBytes()
	{
		return _imageBytes;
	}

	public void paintIcon(Component c, java.awt.Graphics g, int x, int y)
	{
		if(_imageBytes == null) return;
		if(_imageIcon == null)
		{
			_imageIcon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(_imageBytes));
			if(_imageIcon == null)
				return;
		}

		_imageIcon.paintIcon(c, g, x, y);
	}

	public int getIconWidth()
	{
		if(_imageBytes == null) return -1;
		if(_imageIcon == null)
		{
			_imageIcon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(_imageBytes));
			if(_imageIcon == null)
				return -1;
		}
		return _imageIcon.getIconWidth();
	}

	public int getIconHeight()
	{
		if(_imageBytes == null) return -1;
		if(_imageIcon == null)
		{
			_imageIcon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(_imageBytes));
			if(_imageIcon == null)
				return -1;
		}
		return _imageIcon.getIconHeight();
	}

	/// Is Supported By Java...
	public boolean isImageSupportedByJava()
	{
		if(_imageBytes == null) return false;
		if(_imageIcon == null)
		{
			_imageIcon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(_imageBytes));
			if(_imageIcon == null)
				return false;
		}

		int iLoadStatus;
		// Polls the load status once a second and returns only when loading has completed, errored
		// or aborted, blocking the caller until then.
		for(;;)
		{
			try{Thread.sleep(1000);}catch(Exception e){}
			iLoadStatus = _imageIcon.getImageLoadStatus();
			if( iLoadStatus == MediaTracker.ERRORED || iLoadStatus == MediaTracker.ABORTED)
				return false;
			if( iLoadStatus == MediaTracker.COMPLETE)
				return true;
		}
	}

	/**
	* @brief returns the image of the icon
	* @return The image
	*/

	public Image getImage()
	{
		if(_imageBytes == null) return null;
		if(_imageIcon == null)
		{
			_imageIcon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(_imageBytes));
			if(_imageIcon == null)
				return null;
		}
		return _imageIcon.getImage();
	}

	/**
	 * Transient, so it is null after deserialization and the next accessor rebuilds it from
	 * _imageBytes.
	 */
	protected transient ImageIcon _imageIcon = null;
	protected byte _imageBytes[] = null;
	private static final long serialVersionUID = -1255358695372674635L;
}
