package nlk.indexer;

import java.util.Vector;

import org.apache.lucene.util.PriorityQueue;

/**
 * Custom metasearch result priority queue.
 */
public class ResultQueue extends PriorityQueue
{
    public ResultQueue()
    {
        super.initialize(100);
    }

    public ResultQueue(int maxSize)
    {
        super.initialize(maxSize);
    }

    protected boolean lessThan(Object objA, Object objB)
    {
        SearchResult srb, sra;
        Float sa, sb;

        /* Sort results in descending order based on score.  A heap-based
         * priority queue is used, so this is the desired ordering. */
        sra = (SearchResult) objA;
        srb = (SearchResult) objB;
        sa = sra.getScore();
        sb = srb.getScore();
        // Returning true for the higher score puts the best result at the top, so pop() yields
        // results in descending score order. A null score throws on unboxing.
        return (sa > sb);
    }

    /**
     * This function adds all objects in the vector to the priority queue
     * @param items the vector of items to add to the queue
     */
    public void addAll (Vector items)
    {
        for (int i=0;i<items.size();i++)
        {
            this.put(items.get(i));
        }
    }

    public void addAll (ResultQueue rq)
    {
	int sz;

	// The size is taken first because each pop() shrinks rq. Afterwards rq is empty.
	sz = rq.size();
        for (int i=0;i<sz;i++)
        {
            this.put(rq.pop());
        }
    }

}
