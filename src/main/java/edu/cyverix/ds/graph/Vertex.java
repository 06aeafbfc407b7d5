package edu.cyverix.ds.graph;

/**
 * A node of a graph. It contains:
 * i)   an integer identification number, uniquely defined
 *      within each graph,
 * ii)  an (optional) object that may hold information about
 *      the node, consistent with all other vertices within
 *      the graph (supposedly of the same type), and
 * iii) flags to indicate the vertex type
 */
public class Vertex
{

    // public static names for Vertex types
    public static final byte NORMAL_VERTEX  = 0x00;
    public static final byte LINKING_VERTEX = 0x01;
    public static final byte DUMMY_VERTEX   = 0x02;
    public static final byte SELECTED_VERTEX = 0x04;
    public static final byte BYTE_ZERO      = 0x00;


    /**
     * Unique within a graph only through Graph.addVertex; setId can change it without updating the
     * graph's lookup table.
     */
    protected int     id;             // vertex id number
    protected byte    flags;          // type flags bit pattern (if any)
    protected int     inDegree;       // vertex in-degree
    protected int     outDegree;      // vertex out-degree
    protected Edge    headInEdges;    // head of the list of edges incident into this vertex
    protected Edge    headOutEdges;   // head of the list of edges that start from this vertex
    protected Edge    tailInEdges;    // tail of the list of edges incident into this vertex
    protected Edge    tailOutEdges;   // tail of the list of edges that start from this vertex
    protected Vertex  prev;           // pointer to previous vertex on list
    protected Vertex  next;           // pointer to next vertex on list
    protected Object  obj;            // optional object related to this vertex


    /**
     *  Creates a vertex with flags = NORMAL_VERTEX and an empty obj field.
     */
    public Vertex(int vid)
    {
        iniVertex(vid, null, Vertex.NORMAL_VERTEX);
    }

    /**
     *  Creates a vertex with flags = NORMAL_VERTEX.
     */
    public Vertex(int vid, Object vobj)
    {
        iniVertex(vid, vobj, Vertex.NORMAL_VERTEX);
    }

    /**
     *  Creates a vertex with given flags and obj field.
     */
    public Vertex(int vid, Object vobj, byte flags)
    {
        iniVertex(vid, vobj, flags);
    }

    /**
     *  Returns the first edge incident into the vertex
     */
    public Edge getFirstEdgeIn() { return headInEdges; }

    /**
     *  Returns the first edge emanating from this vertex
     */
    public Edge getFirstEdgeOut() { return headOutEdges; }


    /**
     *  Initializes vertex' parameters
     */
    private void iniVertex(int vid, Object vobj, byte vflags)
    {
         id         = vid;
         obj        = vobj;
         flags      = vflags;
         inDegree   = 0;
         outDegree  = 0;
         headInEdges  = null;
         headOutEdges = null;
         tailInEdges  = null;
         tailOutEdges = null;
         prev       = null;
         next       = null;
    }

    /**
     *  Gets the identifier of this vertex.
     */
    public int getId()
    {
        return id;
    }


    /**
     *  Sets the identifier of this vertex. No syntax
     *  checking is performed here, i.e. the method may
     *  be used to assign the same id to all vertices.
     */
    public void setId(int vid)
    {
         id = vid;
    }


    /**
     *  Gets the object of this vertex.
     */
    public Object getObject()
    {
        return obj;
    }


    /**
    *  Sets the object of this vertex.
    */
    public void setObject(Object vobj)
    {
         obj  = vobj;
    }


    /**
    *   Gets the in-degree of this vertex (i.e. number
    *   of edges pointing to this vertex).
    */
    public int getInDegree()
    {
         return inDegree;
    }


   /**
    *  Gets the out-degree of this vertex (i.e. number
    *  of edges emanating from this vertex).
    */
   public int getOutDegree()
   {
         return outDegree;
   }


    /**
     *  Gets the type flags bit pattern.
     */
    public byte getFlags()
    {
        return flags;
    }


    /**
     *  Sets the type flags bit pattern.
     */
    public void setFlags(byte vflags)
    {
        flags = vflags;
    }


    /**
     *  Sets the vertex as linking, i.e. inter-level.
     */
    public void setAsLinking()
    {
        flags |= LINKING_VERTEX;
    }


    /**
     *  Sets the vertex type to NORMAL (non-linking).
     */
    public void setAsNormal()
    {
        // ~ widens to int and the compound assignment narrows back to byte, so only the linking
        // bit is cleared.
        flags &= (~LINKING_VERTEX);
    }


    /**
     *  Sets the vertex as a dummy vertex.
     */
    public void setAsDummy()
    {
        flags |= DUMMY_VERTEX;
    }


    /**
     *  Sets this vertex as selected
     */
    public void setAsSelected()
    {
        flags |= SELECTED_VERTEX;
    }


    /**
     *  Gets the next vertex in the graph's list of vertices.
     */
    public Vertex getNextVertex() { return next; }


    /**
     *  Gets the previous vertex in the graph's list of vertices.
     */
    public Vertex getPrevVertex() { return prev; }


    /**
     *  Returns true if and only if the vertex as a linking one
     */
    public boolean isLinking()
    {
        return ((flags & LINKING_VERTEX) != 0);
    }


    /**
     *  Returns true if and only if the vertex is selected
     */
    public boolean isSelected()
    {
        return ((flags & SELECTED_VERTEX) != 0);
    }


    /**
     *  Returns true if and only if vertex is a dummy one (auxiliary)
     */
    public boolean isDummy()
    {
        return ((flags & DUMMY_VERTEX) != 0);
    }

}
