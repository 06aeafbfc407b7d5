package edu.cyverix.ds.graph;

/**
 *  Record that contains information about the placement of a vertex object
 *  on the hierarchical drawing of a graph and possible layout styles.
 */
public class hvInfo implements GraphNode
{
   int     lev; // level number
   int     col; // column number
   int     x;   // x-coordinate for this node (depends on style)
   int     y;   // y-coordinate for this node (depends on style and level)
   int     height;
   int     width;
   int     priority;
   /**
    * Kept equal to x + width/2 by setX; width must be set before setX is called.
    */
   double  xc;          // x-coordinate for the center of the node

   double  bctr;
   Vertex  leftNeighbor;   // reference to left neighbor node
   Vertex  rightNeighbor;  // reference to right neighbor node
   Object  obj;         // reference to object handled
   int     canRoll;
   int     pulled;
   int     pushed;
   String  name;        // string name of the vertex
   double  fx, fy;      // temp force vector of node
   boolean expanded;

   /**
   * Constructor to set position attributes of nodes
   * @param vobj data object
   * @param vx node position
   * @param vy node position
   * @param w width
   * @param h height
   */
   public hvInfo(Object vobj, int vx, int vy, int w, int h)
   {
       lev = -1;
       col = 0;
       obj = vobj;
       height = h;
       width = w;
       priority = -1;
       bctr     =  0.0;
       y        = vy;
       // Width is already assigned above, so xc is computed with the real width.
       setX(vx);
       leftNeighbor  = null;
       rightNeighbor = null;
       name     = "";
   }

   /**
   * Constructor to set position attributes of nodes
   * @param vobj data object
   * @param vx node position
   * @param vy node position
   * @param w width
   * @param h height
   * @param s  name of the node for drawing
   */
   public hvInfo(Object vobj, int vx, int vy, int w, int h, String s)
   {
       lev = -1;
       col = 0;
       obj = vobj;
       height = h;
       width = w;
       priority = -1;
       bctr     =  0.0;
       y        = vy;
       setX(vx);
       leftNeighbor  = null;
       rightNeighbor = null;
       name     = trunc(s);
   }

   /**
   * Reinitializes parameters
   */
   protected void reinitialize()
   {
       // Resets the layout state but keeps x, y, the size, the name and the object; setX
       // recomputes xc from the current width.
       lev = -1;
       col = 0;
       priority = -1;
       setX(x);
       bctr     =  0.0;
       leftNeighbor  = null;
       rightNeighbor = null;
   }

   /**
   * Truncates name to 10 characters, and pads with spaces
   */
   protected static String trunc(String s)
   {
       // A null name passes through unchanged.
       if (s == null) return s;
       StringBuffer sb = new StringBuffer(s);
       if (sb.length() > 10) return sb.toString().substring(0,10);
       // Pads to exactly 10 characters: for example, "abc" gets 7 spaces.
       sb.append("          ".substring(0, 10-sb.length()));
       return sb.toString();
   }

   /**
    * Placeholder at a given level and column with no object and zero size.
    */
   protected hvInfo(int vlevel, int vcol)
   {
       lev = vlevel;
       col = vcol;
       obj = null;
       height = 0;
       width  = 0;
       priority = -1;
       bctr     =  0.0;
       y        = 0;
       setX(0);
       leftNeighbor  = null;
       rightNeighbor = null;
       name     = "";
   }


   public void setObject(Object o) { obj = o; }
   public Object getObject() { return obj; }

   protected void setColumn(int vcol) { col = vcol; }
   protected int getColumn() { return col; }

   protected void setLevel(int l) { lev = l; }
   protected int getLevel() { return lev; }

   public void setExpanded( boolean bexp ) { expanded = bexp; }
   public boolean  getExpanded() { return expanded; }




   /**
   * Set X coordinate
   */
   public void setX(int vx)
   {
       x  = vx;
       // For example, x=10 and width=5 give xc=12.5. setWidth does not update xc, so call setX
       // again after changing the width.
       xc = x + width/2.0;
   }


   /**
   * Get X coordinate
   */
   public int getX()
   {
        return x;
   }

   /**
   * Set Y coordinate
   */
   public void setY(int vy)
   {
        y = vy;
   }

   /**
   * Get Y coordinate
   */
   public int getY()
   {
        return y;
   }

   /**
   *  Set height
   */
   protected void setHeight(int h) { height = h; }

   /**
   * Get height
   */
   public int getHeight() { return height; }

   /**
   *  Set Width
   */
   protected void setWidth(int w) { width = w; }

   /**
   * Get width
   */
   public int getWidth() { return width; }

   /**
   * Get name
   */
   public String getName() { return name; }

   public String toString()
   {
       return "  T=" + name +
              " l,c="   + lev + "," + col +
              " x,y="   + x   + "," + y +
              " w,h="   + width + "," + height +
              "\t nb=" + (leftNeighbor  == null ? "-" : "x") +
                          (rightNeighbor == null ? "-" : "x");
   }

   public void dump()
   {
       System.out.print("  T=" + name +
              " l,c="   + lev + "," + col +
              " x,y="   + x   + "," + y +
              " w,h="   + width + "," + height + " ");
              System.out.print(" nb=" + (leftNeighbor  == null ? "-" : "x") +
                               (rightNeighbor == null ? "-" : "x"));

   }


}
