package nlk.base;

import java.io.Serializable;
import java.util.Random;

import nlk.util.Base31;

/**
 * A rather unique identifier, built from the current time, a random
 * number and a running counter.
 *
 **/

public class ObjectId implements Serializable
{
	/**
	 * Constructs a ObjectId instance using a generative algorithm.
	 */
	public ObjectId() {
		// ObjectId ids generated in quick-succession tend to be very similar,
		// so we do a little something so we don't create ObjectId objects 
		// with similar ids. 
		synchronized(_rng) {
			// Negating keeps the value non-negative except for Integer.MIN_VALUE, which stays
			// negative.
			int _rngv = _rng.nextInt();
			if (_rngv < 0) {
				_rngv = -_rngv;
			}
			// Wrapping past Integer.MAX_VALUE is reset to 0, so counter values repeat after that.
			_counter++;
			if (_counter < 0) {
				_counter = 0;
			}
			// Lock held on the shared Random so the counter and random draw stay consistent across
			// threads.
			_id = Base31.toString(System.currentTimeMillis()) 
				+ "-" + Base31.toString(_rngv) + "-" + Base31.toString(_counter);
		}
	}

	/**
	 * Constructs an ObjectId instance using an existing string
	 */
	public ObjectId(String id) {
		_id = id;
	}
	
	/**
 	 * Return a string representation of this ObjectId
	 */
	public String toString() {
		return _id;
	}
	
	/**
 	 * Return true iff the String representations of two ObjectId are equal
	 */
	public boolean equals(Object object) {
		
		if ((object != null) && (object instanceof ObjectId)) {
			ObjectId id = (ObjectId)object;
			// Throws NullPointerException if this id was built from a null string.
			if (_id.equals(id._id)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
 	 * Return the hashcode of this object
	 */
	public int hashCode() { 
		return _id.hashCode();
	}
	
	/*
	 * protected data members and methods
	 */
	
	protected String _id;
	protected static Random _rng = new Random();
	protected static int _counter;
	
	private static final long serialVersionUID = 8609980460049787061L;
}
