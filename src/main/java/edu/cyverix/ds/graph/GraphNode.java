package edu.cyverix.ds.graph;

/**
 * A vertex object AutoLayout can place: its position (top left corner) and size.
 */
public interface GraphNode
{
    /**
     * Position of the top left corner, not the centre.
     */
    public int getX();
    public void setX(int x);

    public int getY();
    public void setY(int y);

    public int getWidth();
    public int getHeight();
}
