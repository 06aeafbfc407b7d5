package nlk.IndexServer;

import java.io.Serializable;
import java.util.Date;

/**
 * QueryStat stores a query and the attached information
 */
public class QueryStat implements Serializable {

    public String query;        // the query string
    public double msTime;       // the time spent to complete the query (through IndexServer)
    public int numResults;
    public Date timeWhenRun;

    /**
 * Creates a QueryStat
 */
    public QueryStat(String q, double t, int nr, Date twr) {
        query = q;
        msTime = t;
        numResults = nr;
        // The Date reference is kept as passed, so later changes to it by the caller show here.
        timeWhenRun = twr;
    }
}
