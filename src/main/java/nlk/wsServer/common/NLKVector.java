package nlk.wsServer.common;

/**
 *
 *  Project:			NLK-WebSearch
 *  Application:		nlk.wsServer.common
 *
 *  Description: A specialized version of the java.util.Vector class.
 *               It is implemented using an array internally.
 *
 */
public class NLKVector implements java.io.Serializable
{
	/**
	 * Constructor which expects an initial size for the internal vector
	 * and an increment capacity. If it doesn't receive an incrementCapacity
	 * it will use the size as increment capacity.
	 * The ensureCapacity() method will increment the array only
	 * in increments of size _incrementCapacity.
	 */
  public NLKVector(int size, int incrementCapacity){
    // A non-positive increment falls back to size; with size 0 as well, ensureCapacity uses the
    // exact shortfall instead.
    _incrementCapacity= (incrementCapacity > 0)? incrementCapacity : size;

    _elementData= new Object[size];
    for (int i=0; i < size; i++)
      _elementData[i]= null;
  }

	//--------

	/**
	 * Constructor which expects an initial size for the internal vector.
	 * The increment capacity will be the same.
	 * i.e. internally the array is incremented by multiples of the original size.
	 */
  public NLKVector(int size){ this(size, 0); }

	//-------

	/**
	 * Checks the highestInsertedIndex.
	 * If index > highestInsertedIndex , sets the new index.
	 * Inserts at the given index if it is within the current capacity;
	 * otherwise the element is ignored.
	 */
  public void add(int index, Object obj){
		// Indexes beyond capacity are silently dropped, so callers must call ensureCapacity first;
		// a negative index throws.
		if (index < _elementData.length) {
      if (index > _highestInsertedIndex)
        _highestInsertedIndex= index;
        
			_elementData[index]= obj; // inserts this element at this index.
		} 
  }

	//-----------

  public Object elementAt(int index){
    Object result= null;

		// Out-of-range indexes return null rather than throwing, the same as an empty slot.
		if (index < _elementData.length){
      result= _elementData[index];
    }

    return result;
  }

  //---------

	/** Increases the capacity of this vector.
   *  It will increment the array's capacity by using '_incrementCapacity'
   */
  public void ensureCapacity(int capacity){
    int size= _elementData.length;

    if (capacity > size){
      int increment= _incrementCapacity;
      if (increment <= 0)
        increment= capacity - size; // no growth step configured
      // Grows in whole steps of _incrementCapacity, e.g. length 10, step 10, capacity 35 gives
      // length 40.
      while (  !(capacity <= (size + increment) ) ){
        increment= increment + _incrementCapacity;
      }

      Object[] newData= new Object[size + increment];
      System.arraycopy(_elementData, 0, newData, 0, size);

      _elementData= null;
      _elementData= newData;
    }
  }

  //--------

  /** will return the highest index inserted so far + 1 */
  public int size(){ return _highestInsertedIndex + 1; }

  //--------

  /** will return the total array capacity. */
  public int capacity(){ return _elementData.length; }

  //---------

  /**
   * It reduces the capacity of this vector to its current size.
   * Remember the actual size() is equal to the highest inserted index + 1.
   * While the actual capacity() is _elementData.length.
   * So the difference between this two, is the wasted storage space.
   * If this storage space is too big, it might also be wasteful to retrieve
   * the vector if we are using serialization.
   * So, it might be a good idea to trim this vector to its current size
   * value, before saving it at the end.
   */
  public void trimToSize(){
    // Keeps slots 0 through the highest inserted index, so an unused slot 0 is still kept.
    Object[] newData= new Object[_highestInsertedIndex +1];
    System.arraycopy(_elementData, 0, newData, 0, newData.length);
    _elementData= null;
    _elementData= newData;
  }

	//---------------
	//---------------

	//FIELDS

	private int _highestInsertedIndex= 0;
  private int _incrementCapacity;
  private Object[] _elementData;

}
