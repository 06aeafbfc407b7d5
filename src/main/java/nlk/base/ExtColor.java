package nlk.base;

import java.awt.Color;
import java.io.Serializable;

/**
 * ExtColor is an extension 
 * to be used for saving colors to the NLK repository.
 * It adds a transparency flag to the color.
 * 
 */
public class ExtColor extends Color implements Serializable {


	/**
	 * Create a ExtColor object wrapper for the
	 * Sun/AWT/Java Color class.
	 *
	 * @param red	the amount of red in the color
	 * @param green	the amount of green in the color
	 * @param blue	the amount of blue in the color
	 * @see java.awt.Color
	 */
	public ExtColor(float red, float green, float blue)
		{
		// The fields here work like java.awt.Color; only the transparency flag is added.
		super(red, green, blue);
		}

	/**
	 * Create a ExtColor object wrapper for the
	 * Sun/AWT/Java Color class.
	 *
	 * @param rgb	the amount of red, green and blue in the color
	 * @see java.awt.Color
	 */
	public ExtColor(int rgb)
		{
		super(rgb);
		}

	/**
	 * Create a ExtColor object wrapper for the
	 * Sun/AWT/Java RGB Color class.
	 *
	 * @param red	the amount of red in the color
	 * @param green	the amount of green in the color
	 * @param blue	the amount of blue in the color
	 * @see java.awt.Color
	 */
	public ExtColor(int red, int green, int blue) {
		super(red, green, blue);
		}


	/**
	 * Create a ExtColor object wrapper for the
	 * Sun/AWT/Java Color class.
	 *
	 * @param col	the color
	 * @see java.awt.Color
	 */
	public ExtColor(Color col) {
		// Only the RGB value is copied, so the source colour's alpha is not carried over.
		super(col.getRGB());
		if (col instanceof ExtColor) {
			// A plain Color has no flag, so the new colour stays opaque.
			setTransparent(((ExtColor)col).isTransparent());
			}
		}


	/**
	 * Create a ExtColor object from a <B>String</B>. This String is one which the 
	 * <B>toString()</B> can produce.
	 *
	 * @param trgb the 1-char boolean for isTransparent followed by the rgb color
	 */
	public ExtColor(String trgb) {
		// The first character holds the flag. The rest is a signed integer, e.g. "1-16777216" is
		// transparent with RGB -16777216.
		super(Integer.parseInt(trgb.substring(1)));
		_bIsTransparent = trgb.charAt(0) == '1';
		}


	/**
	 * Return true if the background of the object that 
	 * this color belongs to should be transparent
	 *
	 * @return true if the object's background should be transparent
	 */
	public boolean isTransparent() {
		return _bIsTransparent;
		}

	/**
	 * Set the flag for this object to be transparent
	 *
	 * @param isTransparent, true if transparent
	 */
	public void setTransparent(boolean isTransparent) {
		_bIsTransparent = isTransparent;
		}
	
	/**
	 * Override of the <B>toString()</B>. Produces a 
	 * <B>String</B> representation of the color of the format
	 * isTransparent (0 or 1) followed by the rgb value
	 * 
	 * @return java.lang.String	representation of this color as a String
	 */
	public String toString() {
		// getRGB is usually negative, which is why the flag is kept in a fixed-width first
		// character.
		return ((_bIsTransparent ? "1" : "0") + getRGB());
		}
	
	/**
	 * Check for equality between two colors. This check includes 
	 * the isTransparent attribure as well 
	 *  
	 * @return boolean	representation of whether they are similar or not
	 */  
	public boolean equals(Object obj) {
		if (!(obj instanceof Color)) {
			return false;
			}
		if (obj instanceof ExtColor) {
			// Colours with different transparency flags are unequal even when their RGB values
			// match.
			if (((ExtColor)obj)._bIsTransparent != _bIsTransparent) {
				return false;
				}
			}
		else if (_bIsTransparent) {
			// A transparent ExtColor never equals a plain Color, which has no flag.
			return false;
			}
		return super.equals(obj);
		}
	
	/**
	 * Generates a hashcode based upon the colors (RGB) value and the transparency flag
	 * 
	 * @return int  hash code for this color
	 */
	public int hashCode() {
		// Putting the digit after the RGB value often overflows int, e.g. -16777216 followed by
		// "1" is -167772161; longer values make parseInt throw.
		return (Integer.parseInt(getRGB() + 
				(_bIsTransparent ? "1" : "0")));
		}
	
	protected boolean _bIsTransparent = false;
	

	// the serialization ID
	private static final long serialVersionUID = -6498242521436787188L;

		
}
