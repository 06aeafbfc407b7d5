/*
 * Orders MessageHeader objects and Long arrival times by arrival time, so a Long key can be
 * compared against stored headers. Nulls sort after every non-null value, and any other type
 * counts as time 0.
 */
package nlk.dtservice.data.message;

import java.util.Comparator;

public class MessageHeaderComparator
implements Comparator
{
    private static final int BEFORE_MAX_INT = Integer.MAX_VALUE - 1;
    private static final int AFTER_MIN_INT = Integer.MIN_VALUE + 1; 

    @Override
    public int compare(Object obj1,Object obj2){
        int difference = 0;
		long value1 = 0,value2 = 0;
		if (obj1 == null) {
			difference = Integer.MAX_VALUE;
		} else if (obj2 == null) {
			difference = Integer.MIN_VALUE;
		} else {
			if (obj1 instanceof MessageHeader) {
				value1 = ((MessageHeader)obj1).getArriveTime();
			} else if (obj1 instanceof Long) {
				value1 = ((Long)obj1).longValue();
			}
			if (obj2 instanceof Long) {
				value2 = ((Long)obj2).longValue();
			} else if (obj2 instanceof MessageHeader) {
				value2 = ((MessageHeader)obj2).getArriveTime();
			}
			// Opposite signs are settled without subtracting, since that difference could overflow
			// a long; differences beyond int range are clamped to one short of the int limits.
			if (value1 < 0 && value2 > 0) {
				difference = AFTER_MIN_INT;
			} else if (value1 > 0 && value2 < 0) {
				difference = BEFORE_MAX_INT;
			} else {
				long diff = value1 - value2;
				if (diff < Integer.MIN_VALUE) {
					difference = AFTER_MIN_INT;
				} else if (diff > Integer.MAX_VALUE) {
					difference = BEFORE_MAX_INT;
				} else {
					difference = (int)diff;
				}
			}
		}
        return difference;
    }

    /**
     * Two comparators count as equal only when they are the same instance.
     */
    @Override
    public boolean equals(Object obj){
       return obj==this;
    }
}
