package nlk.base;

import java.io.Serializable;
import java.util.Date;

/**
 * ExtDate is an extention of class Date
 * whose toString() method has been overriden to
 * represent the object as the string of its time value
 *
 */
public class ExtDate extends Date implements Serializable {


	/**
	 * ExtDate Constructor
	 */
	public ExtDate() {
		super();
		}

	/**
	 * ExtDate Constructor
	 *
	 * @param date	an object of time where the ExtDate should 
	 * be generated from
	 */
	public ExtDate(Date date) {
		// Only the millisecond value is copied, so the new date is independent of its source.
		super(date.getTime());
		}

	
	/**
	 * ExtDate Constructor
	 *
	 * @param date	a long value where the ExtDate should be generated from
	 */
	public ExtDate(long date) {
		super(date);
		}
		
	
	/**
	 * ExtDate Constructor
	 *
	 * @param date	a string of a long value where the ExtDate should be generated from
	 */
	public ExtDate(String date) {
		// The string must be a plain millisecond count, the form toString produces.
		super(Long.parseLong(date));
		}

	
	/**
	 * toString()
	 * 
	 * @return String of the long value of the date
	 */
	public String toString() {
		// Printed as milliseconds so that the String constructor can read it back.
		return ("" + getTime());
		}

	// the serialized ID
	private static final long serialVersionUID = 1841145898269124136L;
		
}
