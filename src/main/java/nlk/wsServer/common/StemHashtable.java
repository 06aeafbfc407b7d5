package nlk.wsServer.common;

/**
 *
 *  Application:		nlk.wsServer.common
 *  Description:
 *															Extended version of the java.util.Hashtable class.
 *															String keys are stored by their main root form,
 *															so words which have the same root form match.
 *
 */
public class StemHashtable extends java.util.Hashtable
{
	/**
	 * Will use the utility class DictioUtil to find the
   * main roots of the words.
	 */
	public StemHashtable(){
		// Each instance built this way creates its own DictioUtil, but the dictionary itself is
		// shared and loaded once.
		_dictioUtil= new DictioUtil();
	}
	//-------

  public StemHashtable(DictioUtil du){
    _dictioUtil= du;
  }

  //--------------

  @Override
  public Object put(Object key, Object obj) {
    // String keys are replaced by their main root, so "runs" and "run" can share one entry, while
    // non-String keys are stored unchanged.
    Object newKey= convertKey(key);
    return  super.put(newKey, obj);
  }

  //--------------

  @Override
  public Object get(Object key){
    Object newKey= convertKey(key);
		return  super.get(newKey);
	}

	//--------------


	@Override
	public boolean containsKey(Object key){
		Object newKey= convertKey(key);
    return super.containsKey(newKey);
  }

	//---------------

  /** uses super.get() to find an item without converting the key to its root. */
  public Object getNoTransformKey(String key){
    // Looks up the stored root form directly, so the caller must pass the root, not an inflected
    // word.
    return super.get(key);
  }

  //----------------

  /**
   * checks if the key is a String, and if it is convert it by
   * using its main root found by using the _dictioUtil.getMainRoot() method. 
   */
  public Object convertKey(Object key){
    // With no DictioUtil, keys pass through unchanged and the table behaves like a plain
    // Hashtable.
    if (_dictioUtil != null && key instanceof String ){
      return _dictioUtil.getMainRoot( (String) key);
    }else
      return key;
		  
  }

	//-------------
	//-------------

	//FIELDS

	public DictioUtil _dictioUtil=null;

}
