package nlk.listView;

import core.base.Core;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.DrawingContext;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.LinkingPhrase;
import nlk.base.Node;
import nlk.event.cmap.CMapAddConceptEvt;
import nlk.event.cmap.CMapAddConnectionEvt;
import nlk.event.cmap.CMapAddEntityEvt;
import nlk.util.CMapComponent;

public class InsertPropositionHelper{

	protected ConceptMap _cmap;
	private GraphicalConceptMap _gcm;
	private CMapComponent _cmc;
	private Core _core;

	public InsertPropositionHelper(CMapComponent cmc, Core core){
		_cmc = cmc;
		_gcm = _cmc.getGraphicalConceptMapRef();
		_cmap = _gcm.getConceptMapRef();
		_core = core;
	}

	/** 
	 * Checks if there's already a concept with the same label 
	 * and tries to link the corresponding prop lines to it 
	 *
	 * If not, create a new graphical concept and links the prop lines 
	 */
	public void insertProposition(String originConcept, String lPhrase, 
			String targetConcept){
		Concept origConc = findMatchingConcept(originConcept);
		Concept targetConc = findMatchingConcept(targetConcept);

		GraphicalConcept gcOrigin;
		if (origConc == null) { // origin Concept wasn't found in map
			origConc = new Concept(originConcept);
			gcOrigin = new GraphicalConcept(origConc);
			// if target's concept is a child of a LP of this concept,
			// add this concept as a parent of this same LP
			if (targetConc != null) {
				// Searches the target's incoming connections, so a match is a linking phrase that
				// already points at the target; the new origin then becomes another parent of that
				// phrase and no new phrase or target is created.
				LinkingPhrase lp = findLinkingPhrase(lPhrase,
					targetConc.getIncomingConnectionRefs(), true);
				if (lp != null){
					GraphicalLinkingPhrase glp = (GraphicalLinkingPhrase)lp.
						getGraphicalRepRefs().nextElement();
					addParentNode(gcOrigin, glp);
					// The proposition is complete at this point; falling through would add the
					// origin again as an unconnected concept and create a second linking phrase.
					return;  // done for now
				}
			}
			// Otherwise just add this new unconnected concept
			// to the map
			addConcept(gcOrigin);
		}
		else {
			// Assumes every concept in the map has at least one graphical representation;
			// nextElement throws if the enumeration is empty.
			gcOrigin = (GraphicalConcept) origConc.getGraphicalRepRefs()
				.nextElement(); 
		}    

		// tries to find an existing LP that has the same label
		// and is the out-going connection of this concept
		LinkingPhrase lp = findLinkingPhrase (lPhrase, 
				origConc.getOutgoingConnectionRefs(), false);

		if (lp != null) { // LP is found, search for its glp and link 
			GraphicalLinkingPhrase glp = 
				(GraphicalLinkingPhrase)getGraphicalRepRef(lp);
			if(targetConc == null){
				targetConc = new Concept(targetConcept);
				GraphicalConcept gcTarget = new GraphicalConcept(targetConc);
				addChildNode(glp, gcTarget);
			}
			// target concept is a part of another prop too
			// check if there's already a connection between this glp
			// and gctarget, if not add one
			else if(!areNodesConnected(lp, targetConc)){
				GraphicalConcept gcTarget = 
					(GraphicalConcept) targetConc.getGraphicalRepRefs()
					.nextElement();
				addConnection(glp, gcTarget);
			}
			else System.out.println(
					"looks like this proposition is already part of the map");
		}
		else { // Unconnected LP so create a new one
			lp = new LinkingPhrase(lPhrase);
			GraphicalLinkingPhrase glp = new GraphicalLinkingPhrase(lp);
			// The phrase must be placed and connected before the target, because
			// locateNewChildNode for the target reads the phrase's position and its outgoing
			// connections.
			addChildNode(gcOrigin, glp);

			if(targetConc == null){
				targetConc = new Concept(targetConcept);
				GraphicalConcept gcTarget = new GraphicalConcept(targetConc);
				addChildNode(glp, gcTarget);
			}
			// target concept is a part of another prop too
			else {
				GraphicalConcept gcTarget = 
					(GraphicalConcept) targetConc.getGraphicalRepRefs()
					.nextElement();
				addConnection(glp, gcTarget);
			}
		}
	}
	
	public GraphicalConnection addChildNode(GraphicalNode parent, 
			GraphicalNode child){
		
		// Width and height must be computed before placement, since the locate methods use them
		// for centering and overlap checks.
		child.computeGraphicalData(new DrawingContext());
		try {
			Point p = locateNewChildNode(parent, child);
			child.setX(p.x);
			child.setY(p.y);
			CMapAddEntityEvt addEntityEvt = new CMapAddEntityEvt();
			addEntityEvt._ge = child;
			addEntityEvt._cmapComp = _cmc;
			// The entity event is posted before the connection event, so the connection refers to
			// a node that is already in the map.
			_core.postModuleEvt(addEntityEvt);                             
                        
			return addConnection(parent, child);
		}
		catch(Exception ex){
                    ex.printStackTrace();
                    return null;
		}
	}

	public GraphicalConnection addParentNode
		(GraphicalNode parent, GraphicalNode child) {

		// Width and height must be computed before placement, since locateNewParentNode uses them
		// for the overlap checks.
		parent.computeGraphicalData(new DrawingContext());
		try {
			Point p = locateNewParentNode(parent, child);
			parent.setX(p.x);
			parent.setY(p.y);
			CMapAddEntityEvt addEntityEvt = new CMapAddEntityEvt();
			addEntityEvt._ge = parent;
			addEntityEvt._cmapComp = _cmc;
			_core.postModuleEvt(addEntityEvt);                             
                        
			return addConnection(parent, child);
		}
		catch(Exception ex){
			ex.printStackTrace();
			return null;
		}
	}

	
	public void addConcept(GraphicalConcept gc) {
		gc.computeGraphicalData(new DrawingContext());
		
		try {
			Point p = locateNewNode(gc);
			gc.setX(p.x);
			gc.setY(p.y);
                        
			CMapAddConceptEvt addConcEvt = new CMapAddConceptEvt();
			addConcEvt._ge = gc;
			addConcEvt._cmapComp = _cmc;
			_core.postModuleEvt(addConcEvt); 
                        
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public void addConceptVert(GraphicalConcept gc) {
		gc.computeGraphicalData(new DrawingContext());
		
		try {
			Point p = locateNewNodeX(gc);
			gc.setX(p.x);
			gc.setY(p.y);
                        
			CMapAddConceptEvt addConcEvt = new CMapAddConceptEvt();
			addConcEvt._ge = gc;
			addConcEvt._cmapComp = _cmc;
			_core.postModuleEvt(addConcEvt); 
                        
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public GraphicalConnection addConnection(GraphicalNode firstNode, 
			GraphicalNode secondNode){
		try{
			Connection conn = new Connection 
				(firstNode.getNodeRef(), secondNode.getNodeRef());
			GraphicalConnection gConn = new GraphicalConnection(conn);
			gConn.setFirstGraphicalNodeRef(firstNode);
			gConn.setSecondGraphicalNodeRef(secondNode);
			CMapAddConnectionEvt evt = new CMapAddConnectionEvt();
			evt._ge = gConn;
			evt._cmapComp = _cmc;       
			_core.postModuleEvt(evt); 
			return gConn;
		}
		catch(Exception ex){
			ex.printStackTrace();
			return null;
		}
	}
	
	/*
	 * Clean the label text by replacing all sequence of white spaces so one, 
	 * and trim white spaces from the beginning and the end 
	 * This is done by the use of regular expression, 
	 * "\\s+" -- means one or more white spaces.
	 */
	public Concept findMatchingConcept(String conceptText){
		// Ignores case and collapses runs of whitespace in each map label, but conceptText is
		// compared as given, so callers should pass it already trimmed and single-spaced. Returns
		// the first match in enumeration order, or null.
		Concept conc;
		Enumeration en = _cmap.getConceptRefs();
		while (en.hasMoreElements()){
			conc = (Concept)en.nextElement();
			String lbl = (conc.getLabel()).replaceAll("\\s+"," ").trim();
			if(lbl.equalsIgnoreCase(conceptText)) return conc;
		}
		return null;
	}

	public GraphicalNode getGraphicalRepRef(Node node){
		return (GraphicalNode)node.getGraphicalRepRefs().nextElement();
	}

	/**
	 * Only outgoing connections of nodeA are checked, so the test is directional: true only for
	 * nodeA -> nodeB.
	 */
	public boolean areNodesConnected(Node nodeA, Node nodeB){
		if(nodeA == null || nodeB == null)  return false;
		Connection conn;
		Enumeration en = nodeA.getOutgoingConnectionRefs();
		while (en.hasMoreElements()){
			conn = (Connection)en.nextElement();
			if(conn.getSecondNodeRef().equals(nodeB)) return true;
		}
		return false;
	}
	
	/**
	 * incoming selects which end of each connection is tested: the first node for incoming
	 * connections, the second for outgoing. Both labels are whitespace-normalised and compared
	 * ignoring case; the first match wins.
	 */
	public LinkingPhrase findLinkingPhrase(String lPhraseText, Enumeration en, 
			boolean incoming){
		while (en.hasMoreElements()){
			Connection conn = (Connection)en.nextElement();
			Node node = (incoming) ? conn.getFirstNodeRef() : 
				conn.getSecondNodeRef();

			if(node instanceof LinkingPhrase){ 
				LinkingPhrase lp = (LinkingPhrase)node;
				String lbl = (lp.getLabel()).replaceAll("\\s+"," ").trim();
				if(lbl.equalsIgnoreCase(lPhraseText.replaceAll
						("\\s+"," ").trim())) return lp;
			}
		}
		return null;
	}

	/**
	 * Returns {from->lp, lp->to}; either entry is null when that connection is missing, and only
	 * the first matching connection is used.
	 */
	public GraphicalConnection[]
			findConnections(Node from, Node lp, Node to) {
		GraphicalConnection gc1 = null;
		GraphicalConnection gc2 = null;
		
		Enumeration e = from.getOutgoingConnectionRefs();
		while (e.hasMoreElements()) {
			Connection con1 = (Connection) e.nextElement();
			if (con1.getSecondNodeRef().equals(lp)) {
				gc1 = (GraphicalConnection) con1.getGraphicalRepRefs().
					nextElement();
				break;
			}
		}
		
		Enumeration e1 = lp.getOutgoingConnectionRefs();
		while (e1.hasMoreElements()) {
			Connection con2 = (Connection) e1.nextElement();
			if (con2.getSecondNodeRef().equals(to)) {
				gc2 = (GraphicalConnection) con2.getGraphicalRepRefs().
					nextElement();
				break;
			}
		}
		
		return new GraphicalConnection[]{gc1, gc2};
	}

	protected Point locateNewNode(GraphicalNode node){
		int xInc = 50, yInc = 50;
		Rectangle rect = _cmc.getViewableArea();
		System.out.println("Viewable area is " + rect.toString());
		int x = rect.x + 50;
		int y = rect.y + 50;

		// make it center aligned for the first node
		if(_cmap.getNumConcepts() == 0){
			// Centering uses (width - x) / 2; for example, width 800 and x 0 give 400 minus half
			// the node width. Negative results are clamped to 0 below.
			x = ((rect.width - rect.x) / 2) - (node.getWidth()/2);
			y = rect.y + (int) (.2F * (rect.height - rect.y));
			x = Math.max(x, 0);
			y = Math.max(y, 0);
			return new Point(x, y);
		}

		// From this point onward, we start from the topmost
		// (smallest y value) located concept
		int lowestY = Integer.MAX_VALUE;
		Enumeration en = _cmc.getAllGraphicalEntitys();
		while(en.hasMoreElements()){
			Object obj = en.nextElement();
			System.out.println(obj);
			if(obj instanceof GraphicalConcept){
				GraphicalConcept gc = (GraphicalConcept)obj;
				int gcY = gc.getY();
				lowestY = Math.min(lowestY, gcY);
			}
		}

		// populate the map horizontally then vertically;
		// x and y are kept non-negative before calling getEntityAt
		for(y = lowestY; y < (rect.y + rect.height); y+=yInc) {
			for(x = rect.x + 50; x < (rect.x + rect.width) ; x+= xInc) {
				x = Math.max(x, 0);
				y = Math.max(y, 0);
				Point p = new Point(x,y);                 
				Object obj = _cmc.getEntityAt(p);
				if(obj == null || !(obj instanceof GraphicalNode)){
					System.out.println(p);
					return p;
				}
			}
		}

		// Used when every grid point is occupied; this point may overlap an existing node.
		return new Point(100, 100);
	}

	protected Point locateNewNodeX(GraphicalNode node) {
		int xInc = 50, yInc = 50;
		Rectangle rect = _cmc.getViewableArea();
		int x = rect.x + 50;
		int y = rect.y + 50;

		// make it top left for the first node
		if (_cmap.getNumConcepts() == 0) {
			return new Point(x, y);
		}

		// populate the map vertically then horizontally
		for(x = rect.x + 50; x < (rect.x + rect.width) ; x+= xInc) {
			for(y = rect.y + 50; y < (rect.y + rect.height); y+=yInc) {
				Point p = new Point(x,y);                 
				Object obj = _cmc.getEntityAt(p);
				if(obj == null || !(obj instanceof GraphicalNode)){
					System.out.println(p);
					return p;
				}
			}
		}

		return new Point(100, 100);
	}

        
	protected Point locateNewChildNode(GraphicalNode parent, 
			GraphicalNode childNode) {

		int nodeDistance;
		int x, y, xAux, degrees;
		// The anchor is the parent's bottom-center plus a 10-pixel gap.
		int x_base = parent.getX() + parent.getWidth() / 2;
		int y_base = parent.getY() + parent.getHeight() + 10;
		Point p;
		nodeDistance = 75;
		Enumeration en = parent.getNodeRef().getOutgoingConnectionRefs();
   
		// If there isn't any outgoing connections, position the new child 
		// node under the parent node
		if (! en.hasMoreElements()) {
			x = x_base - childNode.getWidth() / 2;
			y = y_base + nodeDistance;
			p = new Point(x, y);
			return p;
		}

		// Otherwise, try to locate the new node around the parent node, 
		// maximizing the angle
		while (nodeDistance < 125) {
			for (degrees = 0; degrees <= 70; degrees += 15) {
				xAux = (int) (Math.cos(Math.toRadians(degrees)) * nodeDistance);
				y = y_base - (int) (Math.sin(Math.toRadians(degrees)) * nodeDistance);
				p = new Point(x_base - xAux, y);
				// Takes the first candidate whose whole rectangle is free of other entities.
				if (canPlaceNode(childNode, p)) {
					return p;
				} else {
					p = new Point(x_base + xAux, y);
					if (canPlaceNode(childNode, p)) {
						return p;
					}
				}
			}
			nodeDistance += 10;
		}
			
		// Fallback when no candidate fits; it ignores overlap.
		p = new Point(parent.getX() + 10, parent.getY() + 65);
		return p;
	}

	protected Point locateNewParentNode(GraphicalNode parentNode, 
			GraphicalNode child) {

		int nodeDistance;
		int x, y, xAux, degrees;
		int x_base = child.getX() + child.getWidth() / 2;
		int y_base = child.getY();
		Point p;
		nodeDistance = 75;
		Enumeration en = child.getNodeRef().getIncomingConnectionRefs();
   
		// If there isn't any incoming connections,
		// position the parent above the child
		if (! en.hasMoreElements()) {
			x = x_base;
			y = y_base - nodeDistance;
			p = new Point(x, y);
			return validPoint(p);
		}

		// Otherwise, try to locate the new node above the child
		// maximizing the angle
		while (nodeDistance < 150) {
			// Angles go 90 down to 0 in 10-degree steps, so the point straight above the child is
			// tried first, at distances 75 to 145.
			for (degrees = 90; degrees >= 0; degrees -= 10) {
				xAux = (int) (Math.cos(Math.toRadians(degrees)) * nodeDistance);
				y = y_base - (int) (Math.sin(Math.toRadians(degrees)) * nodeDistance);
				p = new Point(x_base - xAux, y);
				if (canPlaceNode(parentNode, p)) {
					return validPoint(p);
				} else {
					p = new Point(x_base + xAux, y);
					if (canPlaceNode(parentNode, p)) {
						return validPoint(p);
					}
				}
			}
			nodeDistance += 10;
		}
			
		// Fallback puts the parent on the child's own top-left corner and ignores overlap.
		p = new Point(x_base, y_base);
		return validPoint(p);
	}

	/* 
	 * Replaces negative coordinates of the given point with a default
	 * position, since getEntityAt cannot handle negative values.
	 * See GraphicalConceptMap.getEntityAt for more detail.
	 */
	public Point validPoint(Point p) {
		if (p.x < 0) {
			p.x = 100;
		}
		if (p.y < 0) {
			p.y = 100;
		}
		return p;
	}
			
	/**
	 * Probes every pixel of the node's rectangle at p, so the cost grows with width times height.
	 * Any entity other than the map itself counts as blocking. Negative coordinates are always
	 * rejected.
	 */
	protected boolean canPlaceNode(GraphicalNode gn, Point p) {

		int x, y;
		int limX, limY;
		Rectangle r = new Rectangle(p.x, p.y, gn.getWidth(), gn.getHeight());
	
		if (p.x >= 0 && p.y >= 0) {
			limX = p.x + gn.getWidth();
			limY = p.y + gn.getHeight();
			y = p.y;
			while (y < limY) {
				x = p.x;
				while (x < limX) {
					Point pt = new Point(x, y); 
					GraphicalEntity ge = _cmc.getEntityAt(pt);
					if (ge != null && ! (ge instanceof GraphicalConceptMap)) {
						return false;
					}
					x++;
				}
				y++;
			}
			return true;
		} else {
			return false;
		}
	}

}
