package us.quadenia.ds.spatialIndex;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * A small two-dimensional R-tree: objects are stored with their bounding rectangles, and a search
 * returns every object whose rectangle intersects (or, for a point, contains) the query. Nodes
 * hold at most MAX_ENTRIES entries and split along the axis where their entries spread most.
 */
public class Simple2DRTree {

    public static final int MAX_ENTRIES = 8;

    public Simple2DRTree() {
        _root = new Node(true);
    }

    /** Adds obj with the given bounds. */
    public synchronized void insert(Rectangle bounds, Object obj) {
        // Bounds are copied so a later change to the caller's rectangle cannot move the stored
        // entry.
        Entry entry = new Entry(new Rectangle(bounds), obj, null);
        Node sibling = insert(_root, entry);
        if (sibling != null) {
            // A root split adds a level on top, so all leaves stay at the same depth.
            Node newRoot = new Node(false);
            newRoot.entries.add(new Entry(_root.bounds(), null, _root));
            newRoot.entries.add(new Entry(sibling.bounds(), null, sibling));
            _root = newRoot;
        }
        // Counts every insert, so the same object added twice counts twice.
        _size++;
    }

    /** Removes obj, stored with the given bounds; returns false if it was not found. */
    public synchronized boolean remove(Rectangle bounds, Object obj) {
        if (remove(_root, bounds, obj)) {
            _size--;
            // An inner root left with one child is replaced by it, lowering the tree.
            if (!_root.leaf && _root.entries.size() == 1)
                _root = _root.entries.get(0).child;
            return true;
        }
        return false;
    }

    /** Returns the objects whose bounds intersect or touch area. */
    public synchronized List search(Rectangle area) {
        List result = new ArrayList();
        search(_root, area, result);
        return result;
    }

    /** Returns the objects whose bounds contain the point (x, y). */
    public synchronized List search(int x, int y) {
        return search(new Rectangle(x, y, 0, 0));
    }

    public synchronized int size() {
        return _size;
    }

    public synchronized void clear() {
        _root = new Node(true);
        _size = 0;
    }

    // ---------------------------------------------------------------------------------------

    private Node insert(Node node, Entry entry) {
        if (node.leaf) {
            node.entries.add(entry);
        } else {
            Entry best = chooseSubtree(node, entry.rect);
            Node split = insert(best.child, entry);
            // Refreshed even without a split, since the child grew to take the entry.
            best.rect = best.child.bounds();
            if (split != null)
                node.entries.add(new Entry(split.bounds(), null, split));
        }
        // A node may hold MAX_ENTRIES + 1 until split: nine entries split into four that stay and
        // five that move.
        return node.entries.size() > MAX_ENTRIES ? split(node) : null;
    }

    /** The child whose rectangle grows least to take r (smallest area on ties). */
    private Entry chooseSubtree(Node node, Rectangle r) {
        Entry best = null;
        long bestGrowth = Long.MAX_VALUE;
        long bestArea = Long.MAX_VALUE;
        for (Entry e : node.entries) {
            long area = area(e.rect);
            // Example: (0,0,10,10) taking the point (15,0) grows to 15 by 10, a growth of 50.
            long growth = area(e.rect.union(r)) - area;
            if (growth < bestGrowth || (growth == bestGrowth && area < bestArea)) {
                best = e;
                bestGrowth = growth;
                bestArea = area;
            }
        }
        return best;
    }

    /** Moves the upper half of node's entries, sorted along the wider axis, into a new node. */
    private Node split(Node node) {
        Rectangle b = node.bounds();
        final boolean byX = b.width >= b.height;
        node.entries.sort((e1, e2) -> byX ? Double.compare(e1.rect.getCenterX(), e2.rect.getCenterX())
                                          : Double.compare(e1.rect.getCenterY(), e2.rect.getCenterY()));
        Node sibling = new Node(node.leaf);
        int half = node.entries.size() / 2;
        while (node.entries.size() > half)
            sibling.entries.add(node.entries.remove(half));
        return sibling;
    }

    private boolean remove(Node node, Rectangle bounds, Object obj) {
        for (int i = 0; i < node.entries.size(); i++) {
            Entry e = node.entries.get(i);
            if (node.leaf) {
                // Leaves match by identity or equals only; the stored rectangle is not compared,
                // so bounds need only overlap it on the way down.
                if (e.obj == obj || (e.obj != null && e.obj.equals(obj))) {
                    node.entries.remove(i);
                    return true;
                }
            } else if (overlaps(e.rect, bounds)) {
                if (remove(e.child, bounds, obj)) {
                    // Only an emptied child is dropped; nodes left with few entries are not
                    // merged.
                    if (e.child.entries.isEmpty())
                        node.entries.remove(i);
                    else
                        e.rect = e.child.bounds();
                    return true;
                }
            }
        }
        return false;
    }

    private void search(Node node, Rectangle area, List result) {
        for (Entry e : node.entries) {
            if (!overlaps(e.rect, area))
                continue;
            if (node.leaf)
                result.add(e.obj);
            else
                search(e.child, area, result);
        }
    }

    /** Closed-interval overlap, so that empty (point or line) rectangles are still found. */
    private static boolean overlaps(Rectangle a, Rectangle b) {
        // Long sums keep x + width from overflowing int. Touching edges count: (0,0,10,10) and
        // (10,0,5,5) overlap.
        return a.x <= (long) b.x + b.width && b.x <= (long) a.x + a.width
            && a.y <= (long) b.y + b.height && b.y <= (long) a.y + a.height;
    }

    private static long area(Rectangle r) {
        // Long product: a 50000 by 50000 rectangle would overflow int.
        return (long) r.width * (long) r.height;
    }

    private static class Entry {
        Entry(Rectangle rect, Object obj, Node child) {
            this.rect = rect;
            this.obj = obj;
            this.child = child;
        }
        /**
         * Leaf entries carry obj, inner entries carry child.
         */
        Rectangle rect;
        Object obj;
        Node child;
    }

    private static class Node {
        Node(boolean leaf) {
            this.leaf = leaf;
        }
        Rectangle bounds() {
            Rectangle r = null;
            for (Entry e : entries)
                r = (r == null) ? new Rectangle(e.rect) : r.union(e.rect);
            // An empty node reports a zero-size rectangle at the origin.
            return r == null ? new Rectangle() : r;
        }
        final boolean leaf;
        final List<Entry> entries = new ArrayList<Entry>(MAX_ENTRIES + 1);
    }

    private Node _root;
    private int _size = 0;
}
