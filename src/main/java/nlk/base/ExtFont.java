package nlk.base;

import java.awt.Font;
import java.io.Serializable;

/**
 * ExtFont is an wrapper to save fonts 
 * to the NLK repository.
 * The string representation conforms with the "size;style;name" format 
 */
public class ExtFont extends Font implements Serializable {


	/**
	 * ExtFont Constructor
	 *
	 * @param name the name of the fond as a <B>String</B>
	 * @param style the style of the fond as defined in the 
	 * <B>java.awt.Font</B> class
	 * @param size the size of the fond
	 */
	public ExtFont(String name, int style, int size) {
		// The arguments follow java.awt.Font.
		super(name, style, size);
		}

	/**
	 * ExtFont Constructor
	 *
	 * @param font to wrap up which should be an object of type <B>java.awt.Font</B>
	 */
	public ExtFont(Font font) {
		super(font.getName(), font.getStyle(), font.getSize());
		}
	

	/**
	 * ExtFont Constructor
	 *
	 * @param font to wrap up which should confirm to the ExtFont <B>toString()</B> 
	 */
	public ExtFont(String font) {
		// The name is everything after the second ';', so a name may itself contain ';'. E.g.
		// "12;1;Serif" gives size 12, style 1 and name Serif.
		super(font.substring(font.indexOf(';', font.indexOf(';') + 1) + 1, font.length()),
		      Integer.parseInt(font.substring(font.indexOf(';') + 1, font.indexOf(';', font.indexOf(';') + 1))),
			  Integer.parseInt(font.substring(0, font.indexOf(';'))));
		}

	/**
	 * Override of the <B>toString()</B> return a String representation of the object 
	 *
	 * @return java.lang.String a String representation of this font
	 */
	public String toString() {
		// Size comes first, then style, then name, matching what the String constructor reads.
		return (getSize() + ";" + getStyle() + ";" + getName());
		}
	
	// the serialization ID
	private static final long serialVersionUID = 4967881697858868616L;
		
}
