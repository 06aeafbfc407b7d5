package nlk.base;

import core.util.graphics.CoreGraphicsUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.exception.CircularReferenceXcp;
import nlk.exception.CloneXcp;
import nlk.exception.DuplicateElementXcp;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.ItemNotFoundXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * Defines a graphical representation for a Connection entity. It will generally
 * appear as a line connecting two GraphicalNode entities. This class stores the
 * original Connection object reference in its <code>_entityRef</code>.
 * 
 * @see <a href="#_entityRef">_entityRef</a>
 * 
 * @see nlk.base.Connection
 * @see nlk.base.GraphicalProposition
 * @see nlk.base.GraphicalNode
 */
public class GraphicalConnection extends GraphicalEntity implements Cloneable {
	/**
	 * Vector of points used to define the curve(s) of the connection.
	 */
	private transient ExtVector _controlPoints;
	/**
	 * Position of first connection point on graphical concept
	 * 
	 */
	private transient int _firstNodeConnectionPoint;
	/**
	 * Position of second connection point on graphical concept
	 */
	private transient int _secondNodeConnectionPoint;
	/**
	 * Reference to the graphical node at the first end of the connection
	 */
	private transient GraphicalNode _firstGraphicalNode;
	/**
	 * Reference to the graphical node at the second end of the connection
	 */
	private transient GraphicalNode _secondGraphicalNode;
	/**
	 * Used to track if the connection is too small to be drawn.
	 */
	private transient boolean _bIsDrawn;

	// Constants used to initialize _controlPoints Vector
	private static final int CONTROL_POINTS_VECTOR_SIZE = 2;

	// keys used by hashtable
	private static final String CONTROL_POINTS_KEY = "_controlPoints";

	private static final String FIRST_CONNECTION_POINT_KEY = "_firstConnectionPoint";

	private static final String SECOND_CONNECTION_POINT_KEY = "_secondConnectionPoint";

	private static final String FIRST_GRAPHICAL_NODE_KEY = "_firstGraphicalNode";

	private static final String SECOND_GRAPHICAL_NODE_KEY = "_secondGraphicalNode";

	// constants used to initialize the java.util.Hashtable
	private static final int TRANSIENT_VARIABLE_COUNT = 5;

    //Points
    private static final int CONNECTION_PT_DEFAULT = 0;
    public static final String POINTS_VECTOR = "points_vector";
    public static final String BOUNDING_RECT = "bounding_rect";
    public static final String REPAINT_RECT = "repaint_rect";
    public static final String SELECTION_AREA = "selection_area";

    // Style Sheet Properties NLK.GRAPHICALCONNECTION
    public static final String CONNECTION_SS_PREFIX = "nlk.base.graphicalconnection.";

	// DIRECTION
	public static final String CONNECTION_DIRECTION                  
							   = CONNECTION_SS_PREFIX + "direction";

	// LINE COLOR
	public static final String CONNECTION_LINE_COLOR                 
							   = CONNECTION_SS_PREFIX + "line.color";

	// LINE THICKNESS
	public static final String CONNECTION_LINE_THICKNESS             
							   = CONNECTION_SS_PREFIX + "line.thickness";

	// LINE TYPE
	public static final String CONNECTION_LINE_TYPE                  
							   = CONNECTION_SS_PREFIX + "line.type";

	// LINE STYLE
	public static final String CONNECTION_LINE_STYLE                 
							   = CONNECTION_SS_PREFIX + "line.style";

	/**
	 * Constructor
	 * 
	 * @param conn
	 *            Connection
	 */
	public GraphicalConnection(Connection conn) {
		// conn.getId() is evaluated before the null check below, so a null conn fails inside this
		// call rather than with the "conn" message.
		super(new ObjectId("ge:" + conn.getId().toString()), TRANSIENT_VARIABLE_COUNT);
		if (null == conn)
			throw new NullPointerException("conn");
		setConnectionRef(conn);

		// create the default objects
		_controlPoints = new ExtVector(CONTROL_POINTS_VECTOR_SIZE);

		_firstNodeConnectionPoint = CONNECTION_PT_DEFAULT;
		_secondNodeConnectionPoint = CONNECTION_PT_DEFAULT;

		// initialize the hashtable
		this.put(CONTROL_POINTS_KEY, _controlPoints);
		// The int fields are autoboxed to Integer here; updateTransients later reads these keys
		// back as Integer and treats any other type as an incompatible version.
		this.put(FIRST_CONNECTION_POINT_KEY, _firstNodeConnectionPoint);
		this.put(SECOND_CONNECTION_POINT_KEY, _secondNodeConnectionPoint);
	}

	/**
	 * Constructor used to reconstruct a GraphicalEntity from its id.
	 * 
	 * @param id
	 *            ObjectId
	 */
	public GraphicalConnection(ObjectId id) {
		// Leaves every transient field unset; updateTransients or ConvertIDsToRefs must run before
		// the entity is drawn or edited, otherwise _controlPoints stays null.
		super(id, TRANSIENT_VARIABLE_COUNT);
	}

	/**
	 * Returns the vector of keys that the internal hashtable expects to find.
	 */
	public Vector getDefaultKeys() {
		// The graphical node keys are listed even though the first constructor never stores them;
		// updateHashtable only writes them once a node reference has been set.
		Vector v = super.getDefaultKeys();
		v.add(CONTROL_POINTS_KEY);
		v.add(FIRST_CONNECTION_POINT_KEY);
		v.add(SECOND_CONNECTION_POINT_KEY);
		v.add(FIRST_GRAPHICAL_NODE_KEY);
		v.add(SECOND_GRAPHICAL_NODE_KEY);
		return (v);
	}

	/**
	 * Gets the position of the first connection point
	 * 
	 * @return int
	 */
	public int getFirstNodeConnectionPointPos() {
		return _firstNodeConnectionPoint;
	}

	/**
	 * Sets the position of the first connection point
	 * 
	 * @param iPos
	 *            int
	 */
	public void setFirstNodeConnectionPointPos(int iPos) {
		_firstNodeConnectionPoint = iPos;
		super.setModified();
	}

	/**
	 * Gets the position of the second connection point
	 * 
	 * @return int
	 */
	public int getSecondNodeConnectionPointPos() {
		return _secondNodeConnectionPoint;
	}

	/**
	 * Sets the position of the second connection point
	 * 
	 * @param iPos
	 *            int
	 */
	public void setSecondNodeConnectionPointPos(int iPos) {
		_secondNodeConnectionPoint = iPos;
		super.setModified();
	}

	/**
	 * Adds the default Style Sheet properties for GraphicalConnections to the
	 * specified Style Sheet
	 * 
	 * @param styleSheet
	 *            StyleSheet
	 */
	public static void addDefaultStyles(StyleSheet styleSheet) {
		// Default direction 6 puts an arrow head only at the end, and only when the second node is
		// a GraphicalConcept or the first is a GraphicalLinkingPhrase (see computeGraphicalData).
		styleSheet.put(CONNECTION_DIRECTION, Integer.valueOf(6));
		styleSheet.put(CONNECTION_LINE_COLOR, new ExtColor
			(Color.black));
		styleSheet.put(CONNECTION_LINE_THICKNESS, Integer.valueOf(1));
		styleSheet.put(CONNECTION_LINE_TYPE, Integer.valueOf(2));
		styleSheet.put(CONNECTION_LINE_STYLE, Integer.valueOf(1));
	}

	/**
	 * Returns the entity type id
	 */
	public static String getEntityStyleType() {
		return "nlk.base.graphicalconnection";
	}

	/**
	 * Method used by the _graphicalRepRefs to add a graphical entity
	 * representation
	 * 
	 * @param ge
	 *            GraphicalEntity
	 */
	protected void addShadowGraphicalRepRef(GraphicalEntity ge)
		throws CircularReferenceXcp, DuplicateElementXcp {
		try {
			super.addShadowGraphicalRepRef((GraphicalConnection) ge);
		} catch (ClassCastException c) {
			throw new IllegalArgumentException("ge not a GraphicalConnection");
		}
	}

	/**
	 * Gets a reference to the connection entity that this entity pictorally
	 * represents.
	 * 
	 * @return nlk.base.Connection
	 */
	public nlk.base.Connection getConnectionRef() {
		return (Connection) super.getEntityRef();
	}

	/**
	 * Sets a reference to the connection entity that this entity pictorally
	 * represents.
	 * 
	 * @param conn
	 *            nlk.base.Connection
	 */
	public void setConnectionRef(Connection conn) {
		if (null == conn)
			throw new NullPointerException("conn");
		super.setEntityRef(conn);
	}

	public void setGraphicalConceptMapRef(GraphicalConceptMap gcm) {
		if (null == gcm)
			throw new NullPointerException("gcm");
		super.setGraphicalContainerRef(gcm);
	}

	/**
	 * Gets a reference to the graphical node at the first end of the
	 * connection.
	 * 
	 * @return GraphicalNode
	 */
	public GraphicalNode getFirstGraphicalNodeRef() {
		return _firstGraphicalNode;
	}

	/**
	 * Sets a reference to the graphical node at the first end of the
	 * connection.
	 * 
	 * @param gn
	 *            GraphicalNode
	 */
	public void setFirstGraphicalNodeRef(GraphicalNode gn) {
		if (null == gn)
			throw new NullPointerException("gn");
		Connection connection;
		// The end node is checked only when a connection reference is present; with no reference
		// any node is accepted.
		if (null != (connection = getConnectionRef()))
			if (!gn.getNodeRef().getId().equals(
				connection.getFirstNodeRef().getId()))
				throw new IllegalArgumentException(
					"gn does not represent first node");

		_firstGraphicalNode = gn;
		super.setModified();
	}

	/**
	 * Gets a reference to the graphical node at the second end of the
	 * connection.
	 * 
	 * @return GraphicalNode
	 */
	public GraphicalNode getSecondGraphicalNodeRef() {
		return _secondGraphicalNode;
	}

	/**
	 * Sets a reference to the graphical node at the second end of the
	 * connection.
	 * 
	 * @param gn
	 *            GraphicalNode
	 */
	public void setSecondGraphicalNodeRef(GraphicalNode gn) {
		if (null == gn)
			throw new NullPointerException("gn");
		Connection connection;
		if (null != (connection = getConnectionRef()))
			if (!gn.getNodeRef().getId().equals(
				connection.getSecondNodeRef().getId()))
				throw new IllegalArgumentException(
					"gn does not represent second node");

		_secondGraphicalNode = gn;
		super.setModified();
	}

	/**
	 * Adds a control point reference.
	 * 
	 * @param p
	 *            ExtPoint
	 */
	public void addControlPointRef(ExtPoint p) throws DuplicateElementXcp {
		if (null == p)
			throw new NullPointerException("p");
		// Duplicates are rejected by contains(), so two points with equal coordinates cannot both
		// be added if ExtPoint compares by value.
		if (_controlPoints.contains(p))
			throw new DuplicateElementXcp(p.toString());
		_controlPoints.addElement(p);
	}

	/**
	 * Removes the specified control point if it exists in the collection.
	 * 
	 * @param p
	 *            ExtPoint
	 * @exception nlk.exception.ItemNotFoundXcp
	 *                thrown if the point is not in the collection
	 */
	public void removeControlPoint(ExtPoint p) throws ItemNotFoundXcp {
		if (null == p)
			throw new NullPointerException("p");
		// removeElement removes only the first matching point and returns false when nothing
		// matches, which becomes ItemNotFoundXcp.
		if (false == _controlPoints.removeElement(p))
			throw (new ItemNotFoundXcp(p.toString()));
	}

	/**
	 * Removes all control points from this GraphicalConnection's internal
	 * collection.
	 */
	public void removeAllControlPoints() {
		_controlPoints.removeAllElements();
	}

	/**
	 * Gets an enumeration of the ExtPoints currently stored in the internal
	 * vector
	 * 
	 * @return a <code>Enumeration</code> of control points stored in the
	 *         internal vector
	 */
	public Enumeration getControlPointRefs() {
		return _controlPoints.elements();
	}

	/**
	 * Ensures that all the never-persistent fields have been initialized from
	 * the internal hashtable.
	 */
	public void updateTransients() throws VersionMismatchXcp, IncompatibleVersionXcp,
		EssentialFieldMissingXcp {
		// Note: version mismatch is detected if any of the data expected to be
		// stored in the hashtable doesn't exist, this data is then reset to
		// default and the version mismatch exception is thrown - transients
		// are not dependent on this
		boolean versionMismatch = false;
	
		// The superclass must restore its own state first; the fields below are read from the
		// hashtable that it keeps.
		super.updateTransients();
		// Visibility is reset on every reload and set again by the next computeGraphicalData.
		_bIsDrawn = true; // transient
	
		try {
			// states
			_firstGraphicalNode = (GraphicalNode) this.get(FIRST_GRAPHICAL_NODE_KEY);
			_secondGraphicalNode = (GraphicalNode) this.get(SECOND_GRAPHICAL_NODE_KEY);
			_controlPoints = (ExtVector) this.get(CONTROL_POINTS_KEY);
			if (null == _controlPoints) {
				_controlPoints = new ExtVector(CONTROL_POINTS_VECTOR_SIZE);
				this.put(CONTROL_POINTS_KEY, _controlPoints);
				versionMismatch = true;
			}
			Integer iTemp;
			iTemp = (Integer) this.get(FIRST_CONNECTION_POINT_KEY);
			if (null == iTemp) {
				_firstNodeConnectionPoint = CONNECTION_PT_DEFAULT;
				versionMismatch = true;
				this.setModified();
			} else
				_firstNodeConnectionPoint = iTemp.intValue();
			iTemp = (Integer) this.get(SECOND_CONNECTION_POINT_KEY);
			if (null == iTemp) {
				_secondNodeConnectionPoint = CONNECTION_PT_DEFAULT;
				versionMismatch = true;
				this.setModified();
			} else
				_secondNodeConnectionPoint = iTemp.intValue();
		} catch (ClassCastException e) {
			throw new IncompatibleVersionXcp();
		}
		if (versionMismatch)
			throw new VersionMismatchXcp();
	}

	/**
	 * Updates the superclass's Hashtable so that it will contain the data
	 * defined in this class' non-transient fields.
	 */
	public void updateHashtable() {
		// Control points are not written here because _controlPoints is the same vector stored
		// under CONTROL_POINTS_KEY, so the hashtable already sees its changes.
		super.updateHashtable();

		// A cleared node removes its key so that a stale reference is not saved.
		if (null != _firstGraphicalNode)
			this.put(FIRST_GRAPHICAL_NODE_KEY, _firstGraphicalNode);
		else
			this.remove(FIRST_GRAPHICAL_NODE_KEY);

		if (null != _secondGraphicalNode)
			this.put(SECOND_GRAPHICAL_NODE_KEY, _secondGraphicalNode);
		else
			this.remove(SECOND_GRAPHICAL_NODE_KEY);

		// regular objects now
		this.put(FIRST_CONNECTION_POINT_KEY, Integer.valueOf(_firstNodeConnectionPoint));
		this.put(SECOND_CONNECTION_POINT_KEY, Integer.valueOf(_secondNodeConnectionPoint));
	}

	/**
	 * Sets the temporary point used for one end of the connection while it is
	 * being created or moved. These points are used in the drawing of a
	 * graphicalconnection until the user has either released the mouse over
	 * another GraphicalNode or released the mouse with the GraphicalConnection
	 * dangling in the drawing area.
	 * 
	 * @param pt
	 *            java.awt.Point
	 * @param iend
	 *            int indicating which end of the line is to be modified. 0
	 *            for left end being moved, otherwise the right end.
	 */
	public void setMakingConnectionPoint(Point pt, int iend) {
		if (pt == null)
			return;
		// Any non-zero iend selects the second end; the same rule applies in
		// unSetMakingConnectionPoint.
		if (iend == 0)
			putTrans("MAKING_CONNECTION_PT1", pt);
		else
			putTrans("MAKING_CONNECTION_PT2", pt);
	}

	/**
	 * Removes the temporary making-connection point for one end.
	 * 
	 * @param iend
	 *            int - 0 for left end being moved, otherwise the right end.
	 */
	public void unSetMakingConnectionPoint(int iend) {
		if (iend == 0)
			this.removeTrans("MAKING_CONNECTION_PT1");
		else
			this.removeTrans("MAKING_CONNECTION_PT2");
	}

	/**
	 * Computes the data used to graphically display the object based on the
	 * input DrawingContext.
	 * 
	 * @param dc
	 *            DrawingContext
	 * @return Hashtable containing graphical data for this object.
	 */
	public Hashtable computeGraphicalData(DrawingContext dc) {
		StyleSheet ss = getStyleSheet();

		// get the drawing style info
		Integer idirInd = (Integer) dc.get(CONNECTION_DIRECTION, ss);
		// The fallbacks here differ from addDefaultStyles (direction 4 here, 6 there); they apply
		// only when neither the drawing context nor the style sheet gives a value.
		if (idirInd == null)
			idirInd = 4;
		Integer ithickness = (Integer) dc.get(CONNECTION_LINE_THICKNESS, ss);
		if (ithickness == null)
			ithickness = 1;
		Integer istyle = (Integer) dc.get(CONNECTION_LINE_STYLE, ss);
		if (istyle == null)
			istyle = 1;

		GraphicalNode gn1 = getFirstGraphicalNodeRef();
		GraphicalNode gn2 = getSecondGraphicalNodeRef();

		// When both ends fall inside the same collapsed big node the connection is hidden, and
		// only a rough bounding box is produced for selection.
		GraphicalNode gBigNodeOfNode1 = GraphicalNode.getRootCollapsedBigNode(gn1);
		GraphicalNode gBigNodeOfNode2 = GraphicalNode.getRootCollapsedBigNode(gn2);

		// Get the temporary points used during creation or moving of a
		// GraphicalConnection. These points are used in the drawing of a
		// graphicalconnection until the user has either released the mouse
		// over another GraphicalNode or released the mouse with the
		// GraphicalConnection dangling in the drawing area.
		Point2D pt1 = (Point2D) getTrans("MAKING_CONNECTION_PT1");
		boolean bMC1 = (pt1 != null);
		Point2D pt2 = (Point2D) getTrans("MAKING_CONNECTION_PT2");
		boolean bMC2 = (pt2 != null);

		// Both references must be non-null and identical; two ends that are not inside any
		// collapsed node give null for both and do not take this branch.
		if (gBigNodeOfNode1 != null && gBigNodeOfNode1 == gBigNodeOfNode2) { // same
																				// BigNode
			// Simply write bounding polygon for selection
			Hashtable ht = new Hashtable(3);
			Rectangle2D.Float bsRect = new Rectangle2D.Float();

			Polygon p = new Polygon();

			if (pt1 == null)
				pt1 = gn1.getConnectionPoint(dc, _firstNodeConnectionPoint);
			p.addPoint((int) pt1.getX(), (int) pt1.getY());
			if (pt2 == null)
				pt2 = gn2.getConnectionPoint(dc, _secondNodeConnectionPoint);
			p.addPoint((int) pt2.getX(), (int) pt2.getY());
			int iNumCtrPts = 0;
			// The number of control points that bound the hidden line follows the line style: 2
			// uses one, 3 uses two, 4 and 5 use all, and the rest use none.
			switch (istyle.intValue()) {
			case 2:
				iNumCtrPts = 1;
				break;
			case 3:
				iNumCtrPts = 2;
				break;
			case 4:
			case 5:
				iNumCtrPts = _controlPoints.size();
				break;
			default:
				iNumCtrPts = 0;
			}
			// Clamped because a stored list can be shorter than the style expects, for example a
			// style-3 line with only one saved point.
			if (iNumCtrPts > _controlPoints.size())
				iNumCtrPts = _controlPoints.size();

			for (int i = 0; i < iNumCtrPts; i++) {
				ExtPoint pt = (ExtPoint) _controlPoints.elementAt(i);
				p.addPoint(pt.x, pt.y);
			}
			ht.put(BOUNDING_RECT, p.getBounds2D());

			this.putTrans(dc, ht);
			// Marks the connection as not drawn, so isVisible, hit tests and the repaint and print
			// bounds all treat it as absent.
			_bIsDrawn = false;
			return ht;
		} else
			_bIsDrawn = true;
		boolean node1ConnectsToBigNode = (gBigNodeOfNode1 != null);
		boolean node2ConnectsToBigNode = (gBigNodeOfNode2 != null);
		int firstNodeConnectionPt = _firstNodeConnectionPoint;
		int secondNodeConnectionPt = _secondNodeConnectionPoint;
		// An end inside a collapsed big node is redirected to that big node, and its connection
		// point index becomes 0 because the stored index belongs to the inner node.
		if (node1ConnectsToBigNode) {
			gn1 = gBigNodeOfNode1;
			firstNodeConnectionPt = 0;
		}
		if (node2ConnectsToBigNode) {
			gn2 = gBigNodeOfNode2;
			secondNodeConnectionPt = 0;
		}
		boolean bMakingConnection1 = true;
		boolean bMakingConnection2 = true;
		// A temporary drag point takes precedence over the node's connection point; the flags
		// record which ends are still being dragged.
		if (pt1 == null) {
			pt1 = gn1.getConnectionPoint(dc, firstNodeConnectionPt);
			bMakingConnection1 = false;
		}
		if (pt2 == null) {
			pt2 = gn2.getConnectionPoint(dc, secondNodeConnectionPt);
			bMakingConnection2 = false;
		}

		ExtPoint midPt = new ExtPoint(CoreGraphicsUtils.getMidPoint(pt1, pt2));

		Vector v = null;
		Point2D[] pts = null;
		Shape curve = null;

		// The style chooses the geometry: 4 is a polyline through the control points, 5 an
		// Overhauser curve through them, 2 a quadratic Bezier, 3 a cubic Bezier, and anything else
		// a straight line.
		switch (istyle.intValue()) {
		default:
			v = new Vector(2);
			v.addElement(pt1);
			v.addElement(pt2);
			break;
		case 4:
			// Curved styles seed a missing control point at the midpoint of the ends; this changes
			// the stored points, so computing the display data can alter the persisted shape.
			if (_controlPoints.size() <= 0)
				_controlPoints.addElement(new ExtPoint(midPt));
			// After the seeding above the list is never empty, so style 4 always breaks here and
			// the fall-through into case 5 is not reached.
			if (_controlPoints != null && _controlPoints.size() > 0) {
				v = new Vector(2 + _controlPoints.size());
				v.addElement(pt1);
				for (int i = 0; i < _controlPoints.size(); i++) {
					ExtPoint pt = (ExtPoint) _controlPoints.elementAt(i);
					v.addElement(new ExtPoint(pt));
				}
				v.addElement(pt2);
				break;
			}
			// falls through to the Overhauser curve
		case 5:
			{
				if (_controlPoints.size() <= 0)
					_controlPoints.addElement(new ExtPoint(midPt));
				int np = _controlPoints.size();
				Vector w = new Vector(np + 2);
				w.addElement(pt1);
				for (int i = 0; i < np; i++) {
					w.addElement((Point) _controlPoints.elementAt(i));
				}
				w.addElement(pt2);
				// Passes all np + 2 points, with 12 as the sampling argument; for example, one
				// control point gives 3 input points.
				v = CoreGraphicsUtils.defineOverhauser(w.elements(), np + 2, 12);
			}
			break;
		case 2:
			pts = new Point2D[3];
			pts[0] = pt1;
			if (_controlPoints.size() <= 0) {
				_controlPoints.addElement(new ExtPoint(midPt));
			}
			pts[1] = (Point2D) _controlPoints.elementAt(0);
			pts[2] = pt2;
			v = CoreGraphicsUtils.defineBezier(pts, 30);
			break;
		case 3:
			pts = new Point2D[4];
			pts[0] = pt1;
			// A cubic curve needs two control points, so up to two midpoints are added until at
			// least two exist.
			if (_controlPoints.size() <= 0) {
				_controlPoints.addElement(new ExtPoint(midPt));
				_controlPoints.addElement(new ExtPoint(midPt));
			} else if (_controlPoints.size() == 1) {
				_controlPoints.addElement(new ExtPoint(midPt));
			}
			pts[1] = (Point2D) _controlPoints.elementAt(0);
			pts[2] = (Point2D) _controlPoints.elementAt(1);
			pts[3] = pt2;
			v = CoreGraphicsUtils.defineBezier(pts, 30);
			break;
		}

		// iShape is not reset before the second end is handled, so if the second node yields no
		// shape it keeps the first end's shape rather than defaulting to 1.
		int i = 0;
		Integer iShape = null;
		Point2D cpt1 = null;
		Point2D cpt2 = null;

		if (gn1 != null) {
			if (gn1 instanceof GraphicalConcept) {
				iShape = (Integer) dc.get("nlk.base.graphicalconcept.border.shape", gn1.getStyleSheet());
			} else if (gn1 instanceof GraphicalLinkingPhrase) {
				iShape = (Integer) dc.get("nlk.base.graphicallinkingphrase.border.shape", gn1.getStyleSheet());
			}
		}
		if (iShape == null) {
			iShape = 1;
		}
		Rectangle2D.Float r;
		if (gn1 != null) {
			r = new Rectangle2D.Float();
			r.setRect(gn1.getBounds(dc));
		} else {
			r = new Rectangle2D.Float((float) pt1.getX(), (float) pt1.getY(), 1, 1);
		}
		// For a big node the bounds shrink by 4 on each side, so a 100x50 box becomes 92x42 at
		// (x+4, y+4) before the line is clipped against it.
		if (node1ConnectsToBigNode) {
			r.x += 4;
			r.y += 4;
			r.width -= 8;
			r.height -= 8;
		}
		// An end that was given as a drag point is not clipped against a node border.
		cpt1 = (bMC1 ? null : CoreGraphicsUtils.getShapeVectorLineIntersect(iShape.intValue(), r, v, true));
		if (cpt1 != null)
			pt1 = cpt1;

		// This tests bMakingConnection2, not bMC2; the two differ only when the first branch above
		// filled in pt2.
		if (!bMakingConnection2) {
			if (gn2 != null) {
				if (gn2 instanceof GraphicalConcept) {
					iShape = (Integer) dc.get("nlk.base.graphicalconcept.border.shape", gn2.getStyleSheet());
				} else if (gn2 instanceof GraphicalLinkingPhrase) {
					iShape = (Integer) dc.get("nlk.base.graphicallinkingphrase.border.shape", gn2.getStyleSheet());
				}
			}
			if (iShape == null) {
				iShape = 1;
			}
			if (gn2 != null) {
				r = new Rectangle2D.Float();
				r.setRect(gn2.getBounds(dc));
			} else {
				r = new Rectangle2D.Float((float) pt2.getX(), (float) pt2.getY(), 1, 1);
			}
			if (node2ConnectsToBigNode) {
				r.x += 4;
				r.y += 4;
				r.width -= 8;
				r.height -= 8;
			}
			cpt2 = (bMC2 ? null : CoreGraphicsUtils.getShapeVectorLineIntersect(iShape.intValue(), r, v, false));
			if (cpt2 != null)
				pt2 = cpt2;
		}
		// This section cuts out the parts of this GraphicalConnection that
		// lie inside the GraphicalNodes it is drawn between so that the
		// connection's display line does not overlap the nodes.
		Vector v2 = new Vector(v.size());
		v2.addElement(pt1);
		Point2D ptS = null;
		Point2D ptE = null;
		i = 0;
		int iStart = 0;
		int iStop = v.size();
		// Finds the first segment that holds pt1; iStart becomes the index after it, or v.size() -
		// 1 if no segment holds it.
		while (i < v.size() - 1) {
			ptS = (Point2D) v.elementAt(i);
			ptE = (Point2D) v.elementAt(i + 1);
			if (CoreGraphicsUtils.isPointInRect(pt1, ptS, ptE)) {
				i++;
				break;
			}
			i++;
		}
		iStart = i;
		// Scans backward for the segment that holds pt2, stopping before iStart so that the kept
		// range never runs backward.
		i = v.size() - 2;
		while (i > iStart) {
			ptS = (Point2D) v.elementAt(i);
			ptE = (Point2D) v.elementAt(i + 1);
			if (CoreGraphicsUtils.isPointInRect(pt2, ptS, ptE))
				break;
			i--;
		}
		iStop = i;
		i = iStart;
		ptS = (Point2D) v.elementAt(i);
		// Skips a vertex that coincides with the clipped start so it is not added twice.
		if (pt1.getX() == ptS.getX() && pt1.getY() == ptS.getY()) {
			i++;
		}
		while (i <= iStop) {
			ptS = (Point2D) v.elementAt(i);
			v2.addElement(ptS);
			i++;
		}
		// Adds the clipped end unless it already equals the last kept vertex; when only the start
		// point is present it is always added.
		if (v2.size() <= 1 || pt2.getX() != ptS.getX() || pt2.getY() != ptS.getY())
			v2.addElement(pt2);
		v = v2;
		// Now cut out parts that intersect arrow heads as well...
		// If not bidirectional, then only the ones consistent with the
		// direction flag get cut out...
		boolean bAS = false; // ArrowHead at Start
		boolean bAE = false; // ArrowHead at End
		boolean bBidirectional = this.getConnectionRef().isBidirectional();
		// A bidirectional connection gets arrow heads at both ends for every direction value
		// except 4, which means no arrow heads.
		if (bBidirectional && (idirInd.intValue() != 4)) {
			bAE = true;
			bAS = true;
		} else {
			switch (idirInd.intValue()) {
			case 1:
				bAE = true;
				break;
			case 2:
				bAS = true;
				break;
			case 3:
				bAS = true;
				bAE = true;
				// Direction 3 also marks the underlying Connection as bidirectional, so computing
				// the display data changes the model.
				this.getConnectionRef().setBidirectional(true);
				break;
			case 5:
				if (_secondGraphicalNode instanceof GraphicalConcept ||
					_firstGraphicalNode instanceof GraphicalLinkingPhrase) {
					bAE = true;
				}
				break;
			case 6:
				if (_secondGraphicalNode instanceof GraphicalConcept ||
					_firstGraphicalNode instanceof GraphicalLinkingPhrase) {
					bAE = true;
				}
				break;
			default:
				break;
			}
		}
		// Arrow length grows with thickness: a thickness of 1 gives 12, and a half length of 6
		// around each tip.
		int iLength = 10 + 2 * ithickness.intValue();
		int iHalfLen = iLength / 2;
		cpt1 = null;
		cpt2 = null;

		// The line is clipped against a square the size of the arrow head, centred on the tip, so
		// the line stops at the base of the arrow head instead of running under it.
		if (bAS) {
			cpt1 = CoreGraphicsUtils.getShapeVectorLineIntersect(3,
				new Rectangle((int) (pt1.getX() - iHalfLen), (int) (pt1.getY() - iHalfLen),
					iLength, iLength), v, true);
		}
		if (bAE) {
			cpt2 = CoreGraphicsUtils.getShapeVectorLineIntersect(3,
			new Rectangle((int) (pt2.getX() - iHalfLen), (int) (pt2.getY() - iHalfLen),
			iLength, iLength), v, false);
		}
		// For direction 6 the end arrow head is dropped when the clip point lies at least 2 pixels
		// above the end point.
		if (!bBidirectional && bAE && cpt2 != null &&
			(idirInd.intValue() == 6)) {
			if (cpt2.getY() + 2 <= pt2.getY()) {
				bAE = false;
				cpt2 = null;
			}
		}
		// Repeats the node-clipping pass, this time against the arrow-head squares; pt1 and pt2
		// are reloaded from the already clipped vector.
		if (bAS || bAE) {
			iStart = 0;
			iStop = v.size() - 1;
			pt1 = (Point2D) v.elementAt(0);
			pt2 = (Point2D) v.elementAt(iStop);
			i = 0;
			v2 = new Vector(v.size());
			if (bAS && cpt1 != null) {
				while (i < v.size() - 1) {
					ptS = (Point2D) v.elementAt(i);
					ptE = (Point2D) v.elementAt(i + 1);
					if (CoreGraphicsUtils.isPointInRect(cpt1, ptS, ptE)) {
						i++;
						break;
					}
					i++;
				}
				iStart = i;
				v2.addElement(cpt1);
				pt1 = cpt1;
				// cpt1 now holds the original tip, and that tip is what AH_S stores as the arrow
				// point.
				cpt1 = (Point2D) v.elementAt(0);
			} else {
				v2.addElement(pt1);
			}
			if (bAE && cpt2 != null) {
				i = v.size() - 2;
				while (i > iStart) {
					ptS = (Point2D) v.elementAt(i);
					ptE = (Point2D) v.elementAt(i + 1);
					if (CoreGraphicsUtils.isPointInRect(cpt2, ptS, ptE))
						break;
					i--;
				}
				iStop = i;
				pt2 = cpt2;
				// Likewise cpt2 becomes the tip stored under AH_E, while pt2 becomes the base of
				// the arrow head.
				cpt2 = (Point2D) v.elementAt(v.size() - 1);
			}
			i = iStart;
			ptS = (Point2D) v.elementAt(i);
			if (pt1.getX() == ptS.getX() && pt1.getY() == ptS.getY()) {
				i++;
			}
			while (i <= iStop) {
				ptS = (Point2D) v.elementAt(i);
				v2.addElement(ptS);
				i++;
			}
			if (v2.size() <= 1 || pt2.getX() != ptS.getX() || pt2.getY() != ptS.getY())
				v2.addElement(pt2);
			v = v2;
		}
		// The selection polygons follow the clipped line, widened by thickness + 8, so clicks near
		// the line but not on the arrow-head tips still select it.
		Vector vSel = CoreGraphicsUtils.getBoundingPolygons(v, ithickness.intValue() + 8);

		Hashtable ht = new Hashtable(7);
		ht.put(POINTS_VECTOR, v);
		curve = new GeneralPath();
		Point2D pt = (Point2D) v.elementAt(0);
		((GeneralPath) curve).moveTo((float) pt.getX(), (float) pt.getY());
		for (i = 1; i < v.size(); i++) {
			pt = (Point2D) v.elementAt(i);
			((GeneralPath) curve).lineTo((float) pt.getX(), (float) pt.getY());
		}

		// compute the repaint rectangle
		// this is simply a bounding rectangle of the curve vertices and
		// the control points, if they were all turned off
		// in addition it has some non zero height and width for the control
		// points

		Vector vrp = (Vector) v.clone();
		// pts is non-null only for the Bezier styles; their control points enlarge the repaint
		// area because the handles can lie off the curve.
		if (pts != null) {
			for (int k = 0; k < pts.length; k++)
				vrp.addElement(pts[k]);
		}

		Rectangle br = CoreGraphicsUtils.getBoundingRect(vrp);

		// put in fixups for a point, and zero nub conditions
		if (br.width <= 0)
			br.width = 1;
		if (br.height <= 0)
			br.height = 1;

		Rectangle2D.Float rRepaint = new Rectangle2D.Float();
		rRepaint.setFrame(br);
		// A 40-pixel margin on every side covers the stroke width, the arrow heads and the handle
		// nubs.
		rRepaint.x -= 40;
		rRepaint.y -= 40;
		rRepaint.width += 80;
		rRepaint.height += 80;

		ht.put(BOUNDING_RECT, br);
		ht.put(REPAINT_RECT, rRepaint);
		ht.put(SELECTION_AREA, vSel);
		ht.put("GN_1", gn1);
		ht.put("GN_2", gn2);
		ht.put("GN_1_CON_PT", firstNodeConnectionPt);
		ht.put("GN_2_CON_PT", secondNodeConnectionPt);
		// Set when either end is still being dragged; drawEntity then paints the line in the
		// contrast colour.
		ht.put("GN_UPDATING", (bMakingConnection1 | bMakingConnection2));
		if (cpt1 != null) {
			ht.put("AH_S", cpt1);
		} else {
			ht.remove("AH_S");
		}
		if (cpt2 != null) {
			ht.put("AH_E", cpt2);
		} else {
			ht.remove("AH_E");
		}
		if (curve != null) {
			ht.put("GN_CURVE", curve);
		} else {
			ht.remove("GN_CURVE");
		}
		this.putTrans(dc, ht);
		return (ht);
	}

	/**
	 * Moves the item by the specified amount in the X and Y dimensions. This
	 * method should be sent when an object is dragged.
	 * 
	 * @param dc
	 *            nlk.base.DrawingContext
	 * @param dx
	 *            int to move in the X direction
	 * @param dy
	 *            int to move in the Y direction
	 */
	public void moveBy(DrawingContext dc, int dx, int dy) {
		// The control points are shifted in place, and they are the same objects as the persisted
		// vector.
		if (!_controlPoints.isEmpty()) {
			Enumeration en = _controlPoints.elements();
			while (en.hasMoreElements()) {
				java.awt.Point pt = (java.awt.Point) en.nextElement();
				pt.x += dx;
				pt.y += dy;
			}
		}
		this.setModified();
		// Cached data is shifted rather than recomputed, because the node connection points may
		// not have moved.
		Hashtable ht = (Hashtable) getTrans(dc);
		if (ht == null) {
			// freshly computed data already reflects the moved control points
			ht = this.computeGraphicalData(dc);
			return;
		}
		Vector v = (Vector) ht.get(POINTS_VECTOR);
		if (v != null) {
			Enumeration en = v.elements();
			while (en.hasMoreElements()) {
				Point2D p = (Point2D) en.nextElement();
				p.setLocation(p.getX() + dx, p.getY() + dy);
			}
		}
		// The cached point, rectangle and polygon objects are changed in place, so anyone who got
		// them directly from the hashtable sees the shift.
		Rectangle br = (Rectangle) ht.get(BOUNDING_RECT);
		if (br != null) {
			br.x += dx;
			br.y += dy;
		}
		Rectangle2D.Float rRepaint = (Rectangle2D.Float) ht.get(REPAINT_RECT);
		if (rRepaint != null) {
			rRepaint.x += dx;
			rRepaint.y += dy;
		}
		Vector vSel = (Vector) ht.get(SELECTION_AREA);
		if (vSel != null) {
			Enumeration en = vSel.elements();
			while (en.hasMoreElements()) {
				Polygon p = (Polygon) en.nextElement();
				p.translate(dx, dy);
			}
		}
		Point2D pt2 = (Point2D) ht.get("AH_S");
		if (pt2 != null) {
			pt2.setLocation(pt2.getX() + dx, pt2.getY() + dy);
		}
		pt2 = (Point2D) ht.get("AH_E");
		if (pt2 != null) {
			pt2.setLocation(pt2.getX() + dx, pt2.getY() + dy);
		}
		Shape curve = (Shape) ht.get("GN_CURVE");
		if (curve != null) {
			// Rebuild the path translated by (dx, dy).
			GeneralPath gp = new GeneralPath();
			PathIterator pi = curve.getPathIterator(null);
			int iType;
			double[] seg = new double[6];
			int iNumSegs = 0;
			while (!pi.isDone()) {
				iType = pi.currentSegment(seg);
				switch (iType) {
				case PathIterator.SEG_MOVETO:
					gp.moveTo((float) (seg[0] + dx), (float) (seg[1] + dy));
					break;
				case PathIterator.SEG_LINETO:
					gp.lineTo((float) (seg[0] + dx), (float) (seg[1] + dy));
					break;
				case PathIterator.SEG_QUADTO:
					gp.quadTo((float) (seg[0] + dx), (float) (seg[1] + dy),
						(float) (seg[2] + dx), (float) (seg[3] + dy));
					break;
				case PathIterator.SEG_CUBICTO:
					gp.curveTo((float) (seg[0] + dx), (float) (seg[1] + dy),
						(float) (seg[2] + dx), (float) (seg[3] + dy),
						(float) (seg[4] + dx), (float) (seg[5] + dy));
					break;
				case PathIterator.SEG_CLOSE:
					gp.closePath();
					break;
				}
				pi.next();
			}
			// The path is rebuilt because GeneralPath has no in-place translation that is used
			// here.
			curve = gp;
			ht.put("GN_CURVE", curve);
		}
	}

	/**
	 * Draws the graphical entity in the draw area.
	 * 
	 * @param dc
	 *            nlk.base.DrawingContext
	 */
	public void drawEntity(DrawingContext dc) {
		StyleSheet ss = getStyleSheet();

		ExtColor color = (ExtColor) dc.get(CONNECTION_LINE_COLOR, ss);
		if (color == null)
			color = new ExtColor(Color.black);

		Integer idirInd = (Integer) dc.get(CONNECTION_DIRECTION, ss);
		if (idirInd == null)
			idirInd = 4;
		Integer ithickness = (Integer) dc.get(CONNECTION_LINE_THICKNESS, ss);
		if (ithickness == null)
			ithickness = 1;
		Integer itype = (Integer) dc.get(CONNECTION_LINE_TYPE, ss);
		if (itype == null)
			itype = 2;
		Integer istyle = (Integer) dc.get(CONNECTION_LINE_STYLE, ss);
		if (istyle == null)
			istyle = 1;
		// The contrast colour takes the hue of the map background with its brightness inverted: a
		// background above 0.5 gives 0.2, otherwise 0.8. With no background it is black.
		ExtColor bkColor = (ExtColor) dc.get("nlk.base.graphicalconceptmap.background.color", ss);
		if (bkColor == null)
			bkColor = new ExtColor(Color.black);
		else {
			bkColor = new ExtColor(bkColor);
			float[] HSB = new float[3];
			ExtColor.RGBtoHSB(bkColor.getRed(), bkColor.getGreen(), bkColor.getBlue(), HSB);
			if (HSB[2] > 0.5F)
				HSB[2] = 0.2F;
			else
				HSB[2] = 0.8F;
			bkColor = new ExtColor(ExtColor.getHSBColor(HSB[0], HSB[1], HSB[2]));
		}

		// Get the hashtable graphic data.
		Hashtable ht = (Hashtable) getTrans(dc);
		// Data is computed before the visibility check because computing it is what sets
		// _bIsDrawn.
		if (ht == null) {
			ht = this.computeGraphicalData(dc);
		}

		// only draw if visible
		if (!this.isVisible())
			return;

		Vector v = (Vector) ht.get(POINTS_VECTOR);
		Shape curve = (Shape) ht.get("GN_CURVE");
		// if this element was selected then draw it selected before drawing the
		// shape
		String sName = DrawingContext.findSelectionName(dc.htSelected, this);
		// The selection halo is drawn first, wider (2 × thickness + 1), so the normal line is
		// painted over its centre.
		if (sName != null) {
			dc.graphics.setColor(DrawingContext.getSelectionColor(sName, dc.htSelected));
			if (curve != null) {
				Stroke OrigStroke = dc.graphics.getStroke();
				Stroke stroke = CoreGraphicsUtils.getStroke(ithickness.intValue() * 2 + 1, 2);
				dc.graphics.setStroke(stroke);
				dc.graphics.draw(curve);
				dc.graphics.setStroke(OrigStroke);
			} else {
				CoreGraphicsUtils.drawPtVector(dc.graphics, v, v.size(), ithickness.intValue() * 2 + 1, 2);
			}
		}
		if (color.isTransparent())
			return;
		AlphaComposite transparency = null;
		transparency = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, this.getTransparencyLevel()); 
		dc.graphics.setComposite(transparency);

		if (((Boolean) ht.get("GN_UPDATING")).booleanValue())
			dc.graphics.setColor(bkColor);
		else
			dc.graphics.setColor(color);
		if (curve != null) {
			// When the curve exists, a line type of 1 draws no line at all, but the arrow heads
			// below are still filled.
			if (itype.intValue() != 1) {
				Stroke OrigStroke = dc.graphics.getStroke();
				Stroke stroke = CoreGraphicsUtils.getStroke(ithickness.intValue(), itype.intValue());
				dc.graphics.setStroke(stroke);
				try {
					dc.graphics.draw(curve);
				} catch (Exception xcp) {
					int iType;
					int iNumSegs = 0;
					double[] seg = new double[6];
					xcp.printStackTrace();
					PathIterator pi = curve.getPathIterator(null);
					while (!pi.isDone()) {
						iType = pi.currentSegment(seg);
						switch (iType) {
						case PathIterator.SEG_MOVETO:
							System.out.println("SEG_MOVETO - (" + seg[0] + ", " + seg[1] + ")");
							break;
						case PathIterator.SEG_LINETO:
							System.out.println("SEG_LINETO - (" + seg[0] + ", " + seg[1] + ")");
							break;
						case PathIterator.SEG_QUADTO:
							System.out
								.println("SEG_QUADTO - (" + seg[0] + ", " + seg[1] + ") - (" + seg[2] + ", " + seg[3] + ")");
							break;
						case PathIterator.SEG_CUBICTO:
							System.out.println("SEG_CUBICTO - (" + seg[0] + ", " + seg[1] + ") - (" + seg[2] + ", " + seg[3]
								+ ") - (" + seg[4] + ", " + seg[5] + ")");
							break;
						case PathIterator.SEG_CLOSE:
							System.out.println("SEG_CLOSE");
							break;
						default:
							System.out.println("SEG_Type[" + iType + "] - (" + seg[0] + ", " + seg[1] + ") - ("
								+ seg[2] + ", " + seg[3] + ") - (" + seg[4] + ", " + seg[5] + ")");
							break;
						}
						System.out.println(" [" + (iNumSegs++) + "] (" + seg[0] + ", " + seg[0] + ")");
						pi.next();
					}
				}
				dc.graphics.setStroke(OrigStroke);
			}
		} else {
			CoreGraphicsUtils.drawPtVector(dc.graphics, v, v.size(), ithickness.intValue(), itype.intValue());
		}
		// For each arrow head, the clipped end of v and the stored tip give the base and direction
		// of the arrow.
		Point2D sP1 = (Point2D) v.elementAt(0);
		Point2D eP1 = (Point2D) v.elementAt(v.size() - 1);
		Point2D sP2 = (Point2D) ht.get("AH_S");
		Point2D eP2 = (Point2D) ht.get("AH_E");
		int iLength = 10 + 2 * ithickness.intValue();
		int iAngle = 27;
		double dInset = 1.0;
		if (eP2 != null) {
			CoreGraphicsUtils.fillArrowHead(dc.graphics, eP1.getX(), eP1.getY(), eP2.getX(), eP2.getY(),
				iLength, iAngle, dInset);
		}
		if (sP2 != null) {
			CoreGraphicsUtils.fillArrowHead(dc.graphics, sP1.getX(), sP1.getY(), sP2.getX(), sP2.getY(),
				iLength, iAngle, dInset);
		}
		// The composite is reset to opaque so later drawing on the same graphics is not affected;
		// the early return for a transparent colour skips this because it has not yet been
		// changed.
		transparency = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
		dc.graphics.setComposite(transparency);
	}

	/**
	 * Draws the graphical entity's control points (if they exist) in the draw
	 * area.
	 * 
	 * @param dc
	 *            nlk.base.DrawingContext
	 */
	public void drawCtrlPoints(DrawingContext dc) {
		// Get the hashtable graphic data.
		Hashtable ht = (Hashtable) getTrans(dc);
		if (ht == null) {
			ht = this.computeGraphicalData(dc);
		}

		// only draw if visible
		if (!this.isVisible())
			return;

		GraphicalNode gn1 = (GraphicalNode) ht.get("GN_1");
		GraphicalNode gn2 = (GraphicalNode) ht.get("GN_2");
		int firstNodeConnectionPt = ((Integer) ht.get("GN_1_CON_PT")).intValue();
		int secondNodeConnectionPt = ((Integer) ht.get("GN_2_CON_PT")).intValue();

		Vector v = (Vector) ht.get(POINTS_VECTOR);
		Point2D pt1 = (Point2D) v.elementAt(0);
		Point2D pt2 = (Point2D) v.elementAt(v.size() - 1);

		Point2D ptC1 = (Point2D) getTrans("MAKING_CONNECTION_PT1");
		Point2D ptC2 = (Point2D) getTrans("MAKING_CONNECTION_PT2");

		// Handles sit at the node connection points, not at the clipped line ends.
		if (ptC1 == null)
			ptC1 = gn1.getConnectionPoint(dc, firstNodeConnectionPt);
		if (ptC2 == null)
			ptC2 = gn2.getConnectionPoint(dc, secondNodeConnectionPt);

		StyleSheet ss = getStyleSheet();

		ExtColor color = (ExtColor) dc.get(CONNECTION_LINE_COLOR, ss);
		if (color == null)
			color = new ExtColor(Color.black);
		Integer ithickness = (Integer) dc.get(CONNECTION_LINE_THICKNESS, ss);
		if (ithickness == null)
			ithickness = 1;
		Integer itype = (Integer) dc.get(CONNECTION_LINE_TYPE, ss);
		if (itype == null)
			itype = 2;
		dc.graphics.setColor(color);
		Integer istyle = (Integer) dc.get(CONNECTION_LINE_STYLE, ss);
		if (istyle == null)
			istyle = 1;

		dc.graphics.setColor(java.awt.Color.darkGray);

		// Below a scale of 1 the handles are enlarged by 1 / scale so they keep the same size on
		// screen; at a scale of 0.5, for example, the nubs are 16 instead of 8.
		double dScale = 1.0;
		if (dc.dScaleFactor < 1)
			dScale = dScale / dc.dScaleFactor;
		// These index lookups assume computeGraphicalData has already seeded enough control points
		// for styles 2 and 3.
		switch (istyle.intValue()) {
		case 2: {
			Point2D ptC3 = (Point2D) _controlPoints.elementAt(0);
			CoreGraphicsUtils.drawLine(dc.graphics, ptC3, ptC1, dScale, 3);
			CoreGraphicsUtils.drawLine(dc.graphics, ptC3, ptC2, dScale, 3);
		}
			break;
		case 3: {
			Point2D ptC4 = (Point2D) _controlPoints.elementAt(1);
			CoreGraphicsUtils.drawLine(dc.graphics, ptC4, ptC2, dScale, 3);
			Point2D ptC5 = (Point2D) _controlPoints.elementAt(0);
			CoreGraphicsUtils.drawLine(dc.graphics, ptC5, ptC1, dScale, 3);
		}
			break;
		}
		int iNubSize = (int) (8 * dScale);
		CoreGraphicsUtils.drawNub(dc.graphics, iNubSize, ptC1);
		// Only the points the style uses get a nub: one for style 2, two for style 3, and all of
		// them otherwise.
		if (istyle.intValue() != 1) { // Then the geometric handles need to be drawn
			for (int i = 0; i < _controlPoints.size(); i++) {
				if (istyle.intValue() == 2 && i > 0)
					break;
				if (istyle.intValue() == 3 && i > 1)
					break;
				Point2D pt2D = (Point2D) _controlPoints.elementAt(i);
				CoreGraphicsUtils.drawNub(dc.graphics, iNubSize, pt2D);
			}
		}
		CoreGraphicsUtils.drawNub(dc.graphics, iNubSize, ptC2);
	}

	/**
	 * Tells whether this connection is visible in the display. A connection
	 * whose ends are inside the same collapsed big node is never visible.
	 */
	public boolean isVisible() {
		if (!_bIsDrawn)
			return false;
		return super.isVisible();
	}

	/**
	 * Gets the <code>Shape</code> that represents the pictorial extents of
	 * this object.
	 * 
	 * @param dc
	 *            nlk.base.DrawingContext
	 */
	public Shape getShape(DrawingContext dc) {
		Hashtable ht = (Hashtable) getTrans(dc);
		if (ht == null) {
			ht = this.computeGraphicalData(dc);
		}
		// A hidden connection stores no GN_CURVE, so an empty path is returned for it.
		Shape curve = (Shape) ht.get("GN_CURVE");
		return (curve == null) ? new GeneralPath() : new GeneralPath(curve);
	}

	/**
	 * Gets the bounding box of the graphical entity.
	 * 
	 * @param dc
	 *            nlk.base.DrawingContext
	 */
	public Rectangle getBounds(DrawingContext dc) {
		Hashtable ht = (Hashtable) getTrans(dc);
		if (ht == null) {
			ht = this.computeGraphicalData(dc);
		}
		// Returns a copy so callers cannot change the cached rectangle.
		return (new Rectangle((Rectangle) ht.get(BOUNDING_RECT)));
	}

	/**
	 * Gets a copy of the repaint rectangle of this connection, or
	 * <code>null</code> if it is not visible.
	 * 
	 * @param dc
	 *            nlk.base.DrawingContext
	 * @return Rectangle2D.Float - the repaint rectangle
	 */
	public Rectangle2D.Float getRepaintBounds(DrawingContext dc) {
		if (!this.isVisible()) {
			return (null);
		}

		Hashtable ht = (Hashtable) getTrans(dc);
		if (ht == null) {
			ht = this.computeGraphicalData(dc);
		}

		Rectangle2D.Float rTmp = (Rectangle2D.Float) ht.get(REPAINT_RECT);
		if (rTmp == null)
			return null;

		Rectangle2D.Float r2d = new Rectangle2D.Float();
		r2d.setFrame(rTmp);
		return (r2d);
	}

	/**
	 * Gets the print bounding rectangle for this entity.
	 * 
	 * @param dc
	 *            nlk.base.DrawingContext
	 * @return java.awt.geom.Rectangle2D
	 */
	public Rectangle2D getPrintBounds2D(DrawingContext dc) {
		if (!this.isVisible()) {
			return (null);
		}

		Hashtable ht = (Hashtable) getTrans(dc);
		if (ht == null) {
			ht = this.computeGraphicalData(dc);
		}

		// add in the line width on each side
		Shape s = (Shape) ht.get("GN_CURVE");
		if (s == null)
			return null;
		Rectangle2D rTmp = s.getBounds2D();

		StyleSheet ss = getStyleSheet();
		Integer ithickness = (Integer) dc.get(CONNECTION_LINE_THICKNESS, ss);
		if (ithickness == null)
			ithickness = 1;

		// Half the line thickness is added on each side, so a thickness of 4 makes the box 4 wider
		// and 4 taller.
		double d = (double) ithickness.intValue();
		return new Rectangle2D.Double(rTmp.getX() - (d / 2.0), rTmp.getY() - (d / 2.0), rTmp.getWidth() + d,
			rTmp.getHeight() + d);
	}

	/**
	 * Returns true if x and y pass through the selectable area.
	 * 
	 * @param dc
	 *            nlk.base.DrawingContext
	 * @param x
	 *            int
	 * @param y
	 *            int
	 * @return boolean
	 */
	public boolean isPtInSelectableArea(DrawingContext dc, int x, int y) {
		// only if visible
		if (!this.isVisible())
			return false;
	
		Hashtable ht = (Hashtable) getTrans(dc);
		if (ht == null) {
			ht = this.computeGraphicalData(dc);
		}
		Vector v = (Vector) ht.get(SELECTION_AREA);
	
		if (v != null) {
			Polygon p = null;
			for (int i = 0; i < v.size(); i++) {
				p = (Polygon) v.elementAt(i);
				if (p != null && p.contains(x, y))
					return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if any of the selection polygons of this connection
	 * intersects the given rectangle. Both are in absolute drawing coordinates.
	 * 
	 * @param dc
	 *            DrawingContext
	 * @param r
	 *            java.awt.Rectangle
	 * @return boolean
	 */
	public boolean intersects(DrawingContext dc, Rectangle r) {
		// only if visible
		if (!this.isVisible())
			return false;
		Hashtable ht = (Hashtable) getTrans(dc);
		if (ht == null) {
			ht = this.computeGraphicalData(dc);
		}
		Vector v = (Vector) ht.get(SELECTION_AREA);

		Polygon p = null;
		// Unlike isPtInSelectableArea, this does not allow a null selection list.
		for (int i = 0; i < v.size(); i++) {
			p = (Polygon) v.elementAt(i);
			if (CoreGraphicsUtils.intersects(p, r)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets all the control points defined for this object, including both
	 * end points. The points are appended to the Vector. If the Vector
	 * <code>vRet</code> is <code>null</code>, it is instantiated.
	 * 
	 * @param dc
	 *            nlk.base.DrawingContext
	 * @param vRet
	 *            java.util.Vector
	 * @return java.util.Vector
	 */
	public Vector getAllCtrlPts(DrawingContext dc, Vector vRet) {
		Hashtable ht = (Hashtable) getTrans(dc);
		if (ht == null) {
			ht = this.computeGraphicalData(dc);
		}

		if (vRet == null) {
			vRet = new Vector(_controlPoints.size() + 2);
		}

		GraphicalNode gn = (GraphicalNode) ht.get("GN_1");
		int firstNodeConnectionPt = ((Integer) ht.get("GN_1_CON_PT")).intValue();
		Point2D pt = gn.getConnectionPoint(dc, firstNodeConnectionPt);
		vRet.add(pt);

		for (int i = 0; i < _controlPoints.size(); i++) {
			pt = (Point2D) _controlPoints.elementAt(i);
			vRet.add(pt);
		}
		gn = (GraphicalNode) ht.get("GN_2");
		int secondNodeConnectionPt = ((Integer) ht.get("GN_2_CON_PT")).intValue();
		pt = gn.getConnectionPoint(dc, secondNodeConnectionPt);
		vRet.add(pt);

		return vRet;
	}

	/**
	 * Returns the index of the control point selected at (x, y), or -1 if
	 * none is. 0 means the point at the first end of the connection,
	 * <code>_controlPoints.size() + 1</code> the point at the second end, and
	 * any value in between one of the internal control points.
	 * 
	 * @param dc DrawingContext
	 * @param x int
	 * @param y int
	 * @return int
	 */
	public int isPtSelectingCtrlPoint(DrawingContext dc, int x, int y) {
		// only if visible
		if (!this.isVisible())
			return -1;

		Hashtable ht = (Hashtable) getTrans(dc);
		if (ht == null) {
			ht = this.computeGraphicalData(dc);
		}

		// test the first end
		int nubSize = 8;
		// Uses the same scaled nub size as drawCtrlPoints, so the hit area matches what is drawn.
		if (dc.dScaleFactor < 1)
			nubSize = (int) (nubSize / dc.dScaleFactor);
		GraphicalNode gn = (GraphicalNode) ht.get("GN_1");
		int firstNodeConnectionPt = ((Integer) ht.get("GN_1_CON_PT")).intValue();
		Point2D pt = gn.getConnectionPoint(dc, firstNodeConnectionPt);
		// The coordinates are truncated to int before the comparison, and the hit test is a
		// square, not a circle.
		if (Math.abs((int) pt.getX() - x) < nubSize && Math.abs((int) pt.getY() - y) < nubSize)
			return 0;

		// test all the control points (note it won't contain an end node)
		for (int i = 0; i < _controlPoints.size(); i++) {
			pt = (Point2D) _controlPoints.elementAt(i);
			if (Math.abs((int) pt.getX() - x) < nubSize && Math.abs((int) pt.getY() - y) < nubSize)
				return i + 1;
		}

		// test the end node
		gn = (GraphicalNode) ht.get("GN_2");
		int secondNodeConnectionPt = ((Integer) ht.get("GN_2_CON_PT")).intValue();
		pt = gn.getConnectionPoint(dc, secondNodeConnectionPt);
		if (Math.abs((int) pt.getX() - x) < nubSize && Math.abs((int) pt.getY() - y) < nubSize)
			return _controlPoints.size() + 1;

		return -1;
	}

	/**
	 * Moves a connection point onto the enlarged border of a big node, where
	 * the line through the given points crosses it.
	 * 
	 * @param dc DrawingContext
	 * @param connPoint Point
	 * @param points Vector
	 * @param gBigNode GraphicalNode
	 * @return Point
	 */
	public Point adjustBigNodeConnectionPoint(DrawingContext dc, Point connPoint, Vector points,
		GraphicalNode gBigNode) {

		Integer shape = null;
		if (gBigNode instanceof GraphicalConcept)
			shape = (Integer) dc.get("nlk.base.graphicalconcept.border.shape", gBigNode.getStyleSheet());
		else
			shape = (Integer) dc.get("nlk.base.graphicallinkingphrase.border.shape",
				gBigNode.getStyleSheet());
		if (shape == null)
			shape = 1;
		Rectangle bounds = gBigNode.getBounds(dc);
		// Grows the box by 6 on each side, and by 8 for shape 3, so a 100x50 box becomes 112x62 or
		// 116x66.
		bounds.x -= 6;
		bounds.y -= 6;
		bounds.width += 12;
		bounds.height += 12;
		if (shape.intValue() == 3) {
			// increase a bit more for this shape
			bounds.x -= 2;
			bounds.y -= 2;
			bounds.width += 4;
			bounds.height += 4;
		}
		Point2D intersectionPoint = CoreGraphicsUtils.getShapeVectorLineIntersect(shape.intValue(), bounds,
			points, true);

		if (intersectionPoint != null) {
			connPoint = new Point((int) intersectionPoint.getX(), (int) intersectionPoint.getY());
		}

		return connPoint;
	}

	/**
	 * See GraphicalEntity version of this method documentation. This method
	 * differs in that it clones the points in the internal vector of Points
	 * that define this connection's control points and copies both
	 * graphical end nodes.
	 * 
	 * @param processedObjects Hashtable used as a table to detect recursive
	 * loops; created if <code>null</code>.
	 * 
	 * @throws nlk.exception.CloneXcp thrown if there is a problem copying
	 * the control points.
	 * 
	 * @return Object the copy.
	 */
	public Object copyForGUICutCopyPaste(Hashtable processedObjects) throws CloneXcp {
		if (processedObjects == null) {
			processedObjects = new Hashtable(5);
		}
		// An object already copied is returned from the table, which keeps shared nodes shared and
		// ends cycles.
		if (processedObjects.containsKey(this)) {
			return (processedObjects.get(this));
		}

		GraphicalConnection copy = (GraphicalConnection) super.copyForGUICutCopyPaste(processedObjects);
		if (_controlPoints != null) {
			try {
				// The copy gets its own point objects, so moving the copy's points leaves the
				// original unchanged.
				copy._controlPoints = new ExtVector(_controlPoints.size());
				copy.put(CONTROL_POINTS_KEY, copy._controlPoints);
				ExtPoint ctpt;
				ExtPoint copyPt;
				for (Enumeration en = _controlPoints.elements(); en.hasMoreElements();) {
					ctpt = (ExtPoint) en.nextElement();
					copyPt = new ExtPoint(ctpt);
					copy._controlPoints.addElement(copyPt);
				}
			} catch (Exception xcp) {
				throw new CloneXcp(xcp.getMessage());
			}
		}
		if (_firstGraphicalNode != null) {
			copy._firstGraphicalNode = (GraphicalNode) (_firstGraphicalNode
				.copyForGUICutCopyPaste(processedObjects));
		}
		if (_secondGraphicalNode != null) {
			copy._secondGraphicalNode = (GraphicalNode) (_secondGraphicalNode
				.copyForGUICutCopyPaste(processedObjects));
		}
		// Writes the copied node references and connection point positions into the copy's
		// hashtable.
		copy.updateHashtable();
		return (copy);
	}

	/**
	 * See GraphicalEntity version of this method documentation. This method
	 * differs in that it clones the points in the internal vector of Points
	 * that define this connection's control points and stores the ids of the
	 * cloned graphical end nodes.
	 * 
	 * @param processedObjects Hashtable used as a table to detect recursive
	 * loops; created if <code>null</code>.
	 * 
	 * @throws nlk.exception.CloneXcp thrown if there is a problem copying
	 * the control points.
	 *  
	 * @return Object the copy.
	 */
	public Object CloneConvertRefsToIDsAndAddToHT(Hashtable processedObjects) throws CloneXcp {
		if (processedObjects == null) {
			processedObjects = new Hashtable(5);
		}
		if (processedObjects.containsKey(this)) {
			return (processedObjects.get(this));
		}

		GraphicalConnection copy = (GraphicalConnection) super
			.CloneConvertRefsToIDsAndAddToHT(processedObjects);
		if (_controlPoints != null) {
			try {
				copy._controlPoints = new ExtVector(_controlPoints.size());
				copy.put(CONTROL_POINTS_KEY, copy._controlPoints);
				ExtPoint ctpt;
				ExtPoint copyPt;
				for (Enumeration en = _controlPoints.elements(); en.hasMoreElements();) {
					ctpt = (ExtPoint) en.nextElement();
					copyPt = new ExtPoint(ctpt);
					copy._controlPoints.addElement(copyPt);
				}
			} catch (Exception xcp) {
				throw new CloneXcp(xcp.getMessage());
			}
		}
		// these are later saved by reference
		copy._firstGraphicalNode = null;
		copy._secondGraphicalNode = null;

		if (_firstGraphicalNode != null) {
			copy._firstGraphicalNode = (GraphicalNode) (_firstGraphicalNode
				.CloneConvertRefsToIDsAndAddToHT(processedObjects));
			copy.put(FIRST_GRAPHICAL_NODE_KEY, copy._firstGraphicalNode.getId().toString());
		}
		if (_secondGraphicalNode != null) {
			copy._secondGraphicalNode = (GraphicalNode) (_secondGraphicalNode
				.CloneConvertRefsToIDsAndAddToHT(processedObjects));
			copy.put(SECOND_GRAPHICAL_NODE_KEY, copy._secondGraphicalNode.getId().toString());
		}
		return copy;
	}

	/**
	 * Replaces the ids stored for the graphical end nodes by the referenced
	 * objects found in <code>htIdToRef</code>, and reloads the control points
	 * and connection point positions from the internal hashtable.
	 */
	public void ConvertIDsToRefs(Hashtable htIdToRef, Vector processedObjects)
		throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp {

		if (processedObjects == null) {
			processedObjects = new Vector(11);
		}
		// we've already done this one no need to repeat it
		if (processedObjects.contains(this)) {
			return;
		} else {
			super.ConvertIDsToRefs(htIdToRef, processedObjects);
		}

		Object obj = this.get(FIRST_GRAPHICAL_NODE_KEY);
		// Only an id string is resolved; a key that already holds a reference is left as it is.
		if (obj instanceof String) { // Not null;
			obj = (htIdToRef.get(obj));
			// An id that cannot be resolved keeps both the field and the stored string unchanged.
			if (obj != null && obj instanceof GraphicalNode) {
				_firstGraphicalNode = (GraphicalNode) obj;
				this.put(FIRST_GRAPHICAL_NODE_KEY, obj);
			}
		}

		obj = this.get(SECOND_GRAPHICAL_NODE_KEY);
		if (obj instanceof String) { // Not null;
			obj = (htIdToRef.get(obj));
			if (obj != null && obj instanceof GraphicalNode) {
				_secondGraphicalNode = (GraphicalNode) obj;
				this.put(SECOND_GRAPHICAL_NODE_KEY, obj);
			}
		}

		_controlPoints = (ExtVector) this.get(CONTROL_POINTS_KEY);
		if (null == _controlPoints) {
			_controlPoints = new ExtVector(CONTROL_POINTS_VECTOR_SIZE);
			this.put(CONTROL_POINTS_KEY, _controlPoints);

		}
		Integer iTemp;
		iTemp = (Integer) this.get(FIRST_CONNECTION_POINT_KEY);
		// Unlike updateTransients, missing values here are replaced silently, with no
		// VersionMismatchXcp.
		if (null == iTemp) {
			_firstNodeConnectionPoint = CONNECTION_PT_DEFAULT;
			this.setModified();
		} else
			_firstNodeConnectionPoint = iTemp.intValue();
		iTemp = (Integer) this.get(SECOND_CONNECTION_POINT_KEY);
		if (null == iTemp) {
			_secondNodeConnectionPoint = CONNECTION_PT_DEFAULT;
			this.setModified();
		} else
			_secondNodeConnectionPoint = iTemp.intValue();

	}

	/**
	 * Gets the Style Sheet property keys used for this GraphicalEntity.
	 */
	public String[] getStyleSheetKeys() {
		return (_styleSheetKeys);
	}

	// NLK.GRAPHICALCONNECTION property declarations
	protected static String[] _styleSheetKeys = { CONNECTION_DIRECTION, CONNECTION_LINE_COLOR,
		CONNECTION_LINE_THICKNESS, CONNECTION_LINE_TYPE, CONNECTION_LINE_STYLE };

	private static final long serialVersionUID = -4575247557158512095L;

}
