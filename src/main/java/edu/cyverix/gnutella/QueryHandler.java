package edu.cyverix.gnutella;

import java.util.Vector;

/**
 * doQuery returns the matches in a Vector; an empty Vector means no hits.
 */
public interface QueryHandler {
    /**
     * This is called by the gnutella protocol when
     * a query comes in.
     * @return The matching results. Can be empty.
     */
    public Vector doQuery(String queryStr);
}
