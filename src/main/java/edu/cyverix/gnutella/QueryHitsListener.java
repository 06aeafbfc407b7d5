package edu.cyverix.gnutella;

/**
 * When asynchronous queries are used,
 * implementors of this interface are informed
 * when query responses arrive.
 */
public interface QueryHitsListener {
  /**
   * Called when a response to a query arrives.
   * @param hit A single query hit representing one result.
   * @param queryIdentifier An opaque identifier
   * used to identify the query.
   */
  public void handleQueryHit(QueryHit hit, Object queryIdentifier);
}
