package nlk.indexer;

import java.util.Comparator;

/**
Compares the scores of SearchResults so that results with a higher score
are ordered first
*/
public class SearchResultComparator implements Comparator {
	@Override
	public int compare(Object o1, Object o2) {
		int res 			= 0;
		SearchResult sr1	= (SearchResult) o1;
		SearchResult sr2	= (SearchResult) o2;

		// Orders higher scores first: a lower score on the left returns 1. Both scores must be
		// non-null, since they are unboxed here.
		if (sr1._score < sr2._score)
			res = 1;
		else if (sr1._score.floatValue() == sr2._score.floatValue())
			res = 0;
		else
			res = -1;

		return res;
	}
}
