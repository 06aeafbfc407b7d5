package edu.cyverix.gnutella;

/**
 * A query result is data about a file that is returned
 * by calling QueryHandler's doQuery() method.
 */
public class QueryResult{
  /**
   * All fields are set once in the constructor and never changed.
   */
  private int _index;		 // the index of the queried file
  private int _size;
  private String _name;
  /**
   * Required parameters for a query result.
   */
  public QueryResult(int index, int size, String name)
  {
    _index = index;
    _size = size;
    _name = name;
  }
  public int getIndex()
  {
    return _index;
  }
  public int getSize()
  {
    return _size;
  }
  public String getName()
  {
    return _name;
  }
}
