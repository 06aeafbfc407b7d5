package edu.cyverix.ds.graph;

/**
 * An edge object AutoLayout can route: the points its line passes through (trajectory points)
 * and the kind of line drawn through them.
 */
public interface GraphEdge
{
    /** Removes all trajectory points. */
    public void clearTrajectoryPoints();

    /**
     * The number of trajectory points added since the last clearTrajectoryPoints; zero right after
     * it.
     */
    public int getNumTrajectoryPoints();

    /** Adds a point the edge passes through, after the existing ones. */
    public void addTrajectoryPoint(int x, int y);

    /** Sets the kind of line (one of AutoLayout's edge styles). */
    public void setEdgeType(int edgeType);

    /** Moves every trajectory point by (deltaX, deltaY). */
    public void translateEdge(int deltaX, int deltaY);

    /** Swaps x and y of every trajectory point (for layouts computed sideways). */
    public void swapXYinEdge();
}
