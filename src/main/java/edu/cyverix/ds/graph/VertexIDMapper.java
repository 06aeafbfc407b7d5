package edu.cyverix.ds.graph;

import java.util.Hashtable;

/**
 * Mapper that allows to create a mapping between (possible irregular)
 * vertex ids of a graph and the integer indices 0, 1, ... (n-1),
 * where n = |V| is the number of vertices in the graph.
 * Created objects provide methods for index2vid() and vid2index()
 * conversion and for creating the adjacency matrix using the
 * indices for matrix calculations.
 */
public class VertexIDMapper
{
    /**
     * Fixed when the mapper is created; it does not follow later changes to the graph.
     */
    private  int n;       // number of vertices
    protected Graph g;   // reference to the corresponding graph
    private int[]    aid;  // lookup of integer vertex id in array from integer index, index2id
    private Hashtable htv; // hash table to get integer index for given vertex id, id2index


    /**
    *  Creates a new 1-1 mapping between the vertex ids and
    *  indices of the provided graph object.
    */
    public VertexIDMapper(Graph vg)
    {
           g      = vg;
           n      = g.getNumVertices();
           // Allocates at least one slot so an empty graph still gets a valid array.
           aid    = new int[ n==0 ? 1 : n ];
           // Indices follow the vertex list order at construction time: the head gets 0, the next
           // vertex 1, and so on.
           htv    = new Hashtable( 5 + (int)(n * 1.3) );
           Vertex v = g.headVertices;
           int i = 0;
           while (v != null)
           {
               aid[i] = v.id;
               // put pair <v.id, i> in the hash table
               htv.put( Integer.toHexString(v.id), i );
               v = v.next; i++;
           }
    }  // end constructor


    /**
    *  Returns the index of the vertex with given id number
    */
    public int vid2index(int vid)
    {
        Integer I = (Integer) htv.get(Integer.toHexString(vid));
        if ( I == null )
           throw new IllegalArgumentException("No vertex with id=" + vid + " in graph " + g.gname);
        return ( I.intValue() );
    }


   /**
    *  Returns the vertex id number of the vertex with given index
    */
   public int index2vid(int idx)
   {
       // Rejects indices outside 0..n-1; the spare slot of an empty graph can never be read.
       if ( (idx < 0) || (idx >= n) )
          throw new IllegalArgumentException("Invalid vertex index number " + idx + " for graph " + g.gname);
       return aid[idx];
   }


    /**
    *  Returns the |V|*|V| adjacency matrix for the graph,
    *  where the rows and columns of the matrix are indexed
    *  by vertex index (null if the graph has no vertices).
    */
    public int[][] getAdjacencyMatrix()
    {
        // Returns null rather than an empty matrix when there are no vertices.
        if ( n == 0 ) return null;
        int[][] am = new int[n][n];

        for ( Vertex v = g.headVertices; v != null; v = v.next )
        {
            int i = vid2index(v.id);
            for ( Edge e = v.headOutEdges; e != null; e = e.nxtout )
            {
                int j = vid2index(e.target.id);
                // am[i][j] is 1 when there is an edge from the vertex at row i to the vertex at
                // column j. A vertex added to the graph after construction makes vid2index throw.
                am[i][j] = 1;
            }
        }

        return am;

    }

}
