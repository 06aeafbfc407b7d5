/*
 * Lays out, draws and hit-tests one node of a concept map. computeGraphicalData turns a map of
 * style values, the node's label, its local text styles, its child nodes and its resource groups
 * into cached geometry: frame, inner text rectangle, shape, shadow and selection areas, buttons,
 * connection and resize points, and repaint and maximum bounds. drawEntity, the hit tests and
 * moveBy then work only from that cache. Position, expanded state and local text styles live in
 * transient fields and are copied to and from the inherited key/value table by updateHashtable,
 * updateTransients and ConvertIDsToRefs. A big node lays out its nested nodes through
 * computeChildBounds, and a node is hidden whenever an enclosing big node is collapsed.
 */
package nlk.base;

import core.util.ImageLoader;
import core.util.SysUtils;
import core.util.graphics.CoreGraphicsUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.text.AttributedCharacterIterator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import nlk.exception.CloneXcp;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.InvalidParameterXcp;
import nlk.exception.ItemNotFoundXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.util.CMapComponent;
import nlk.util.EmptyEnumeration;
import nlk.util.nodeTextHandlers.DrawHandler;
import nlk.util.nodeTextHandlers.DrawHandlerFactory;
import nlk.util.nodeTextHandlers.ExtraTextAttributes;

/**
 * Implements PositionalEntity through the _x/_y pair, which is the centre point of the node: after
 * every layout the frame is placed so that its centre sits on (_x, _y), and moveBy shifts both the
 * point and every cached shape by the same amount.
 */
public class GraphicalNode extends GraphicalEntity implements Cloneable, PositionalEntity {

    
    /**
     * Selects how a background image reaches the screen. Below 10.4, computeGraphicalData
     * pre-renders the image into a buffer clipped to the node shape and drawEntity copies that
     * buffer. At 10.4 or above, drawEntity draws the image directly under a clip each time. With
     * the static value of 11 the direct path is taken unless the field is lowered.
     */
    protected static double _dOSVer = 11;
    protected static boolean _bUseOSVer = false;
    
    
    
    
    /**
     * Extra style bit stored next to Font.BOLD (1) and Font.ITALIC (2) in the font style value.
     * Only the bold and italic bits are passed to the Font constructor; this bit turns into an
     * underline text attribute. For example, a style of 5 gives a bold, underlined, non-italic
     * font.
     */
    public static final int UNDERLINE = 4;
 
    
    
    /**
     * Builds the graphical form of a node for a given model node. The id is derived from the
     * node's id, so the id stays tied to that node. The hashtable size passed up reserves room for
     * this class's own keys plus those of the subclass.
     */
    protected GraphicalNode(Node node, int subclassHashtableSize) {

        // The "ge:" prefix keeps this object's id apart from the model node's own id while staying
        // derivable from it.
        super(new ObjectId("ge:" + node.getId().toString()), TRANSIENT_VARIABLE_COUNT + subclassHashtableSize);
        setNodeRef(node);
        _x = DEFAULT_X;
        _y = DEFAULT_Y;
        // X and Y are written into the table at once, so a node saved before any move still
        // carries a position, and updateTransients will not report a version mismatch for it.
        put(X_KEY, Integer.valueOf(_x));
        put(Y_KEY, Integer.valueOf(_y));        
        // detect the Mac OS X version once
        if (_bUseOSVer && _dOSVer < 0 && SysUtils.MAC_OS_X == SysUtils.currentOS()) {
            try {
                String ver = System.getProperties().getProperty("os.version");
                if (ver.startsWith("10.3") || ver.startsWith("10.2")) {
                    
                    _dOSVer = 10.3;
                }
                else
                    _dOSVer = 10.4;
            }
            catch (Exception xcp) {
                _dOSVer = 10.4;                
            }
            _bUseOSVer = false;
        }        
    } 
    
    
    
    /**
     * Variant used when only an id is known. It sets neither the node reference nor the
     * coordinates, so the caller must supply the node, and updateTransients or ConvertIDsToRefs
     * must run before layout uses _x and _y.
     */
    protected GraphicalNode(ObjectId id, int subclassHashtableSize) {

        super(id, TRANSIENT_VARIABLE_COUNT + subclassHashtableSize);
        if (_bUseOSVer && _dOSVer < 0 && SysUtils.MAC_OS_X == SysUtils.currentOS()) {
            try {
                String ver = System.getProperties().getProperty("os.version");
                if (ver.startsWith("10.3") || ver.startsWith("10.2")) {
                    
                    _dOSVer = 10.3;
                }
                else
                    _dOSVer = 10.4;
            }
            catch (Exception xcp) {
                _dOSVer = 10.4;                
            }
            _bUseOSVer = false;
        }
    }

    
    /**
     * Adds the keys this class stores in the inherited table to the parent's default list. WIDTH
     * and HEIGHT are still listed even though updateTransients moves them into the style sheet.
     */
    @Override
    public Vector getDefaultKeys() {

        Vector v = super.getDefaultKeys();
        v.add(HEIGHT_KEY);
        v.add(WIDTH_KEY);
        v.add(X_KEY);
        v.add(Y_KEY);
        v.add(IS_EXPANDED_KEY);
        v.add(LOCAL_STYLE_INFOS);
        return v;
    }
    public static final Integer UNDERLINE_OFF = Integer.valueOf(-1);
    public static final Integer SUPERSCRIPT_OFF = Integer.valueOf(-1);
    /**
     * Indexes into the connection-point and resize-point vectors. computeConnectionPoints and
     * computeResizePoints insert exactly NUM_ALIGN_OPTIONS points in this order, so
     * getConnectionPoint(dc, ALIGN_TOP) returns the top-edge point.
     */
    public static final int ALIGN_CENTER = 0;
    public static final int ALIGN_TOP = 1;
    public static final int ALIGN_TOP_RIGHT = 2;
    public static final int ALIGN_RIGHT = 3;
    public static final int ALIGN_BOTTOM_RIGHT = 4;
    public static final int ALIGN_BOTTOM = 5;
    public static final int ALIGN_BOTTOM_LEFT = 6;
    public static final int ALIGN_LEFT = 7;
    public static final int ALIGN_TOP_LEFT = 8;
    public static final int NUM_ALIGN_OPTIONS = 9;
    /**
     * Placement codes for resource-group columns, read from the style map and used by
     * computeResourceGroupInfo. INNER codes align to the inner text rectangle and OUTTER codes
     * align to the outer frame. The default of 6 used by computeGraphicalData is
     * RG_ALIGN_OUTTER_CENTER.
     */
    public static final int RG_ALIGN_INNER_TOP = 0;
    public static final int RG_ALIGN_INNER_CENTER = 1;
    public static final int RG_ALIGN_INNER_BOTTOM = 2;
    public static final int RG_ALIGN_INNER_RIGHT = 3;
    public static final int RG_ALIGN_INNER_LEFT = 4;
    public static final int RG_ALIGN_OUTTER_TOP = 5;
    public static final int RG_ALIGN_OUTTER_CENTER = 6;
    public static final int RG_ALIGN_OUTTER_BOTTOM = 7;
    public static final int RG_ALIGN_OUTTER_RIGHT = 8;
    public static final int RG_ALIGN_OUTTER_LEFT = 9;
    /**
     * Shared by every node and loaded once, the first time computeGraphicalData finds _shrinkIcon
     * null. If loading fails the icons stay null, and no expand/shrink or shortcut button
     * rectangle is created, so those buttons can neither be drawn nor hit.
     */
    public static ImageIcon _shrinkIcon = null;
    public static ImageIcon _expandIcon = null;
    public static ImageIcon _shortcutIcon = null;
    
    
    
    @Override
    public int getX() {
        return _x;
    }
    /**
     * Rejects negative coordinates and marks the node modified. It does not recompute the cached
     * geometry; the next computeGraphicalData call or moveBy must bring the shapes into line with
     * the new centre.
     */
    @Override
    public void setX(int x) throws InvalidParameterXcp {
        if (x < 0) {
            throw new InvalidParameterXcp("x value " + x);
        }
        _x = x;
        setModified();
    }
    @Override
    public int getY() {
        return _y;
    }
    @Override
    public void setY(int y) throws InvalidParameterXcp {
        if (y < 0) {
            throw new InvalidParameterXcp("y value " + y);
        }
        _y = y;
        setModified();
    }
    /**
     * Returns the rounded width of the print bounds from the last layout, which includes the
     * buttons, visible resource groups and shadow. It returns 20 before any layout has run.
     */
    public int getWidth() {
        return _CalcWidth;
    }    
    public int getHeight() {
        return _CalcHeight;
    }
    public Node getNodeRef() {
        return (Node) super.getEntityRef();
    }
    /**
     * A null node is refused here, so getNodeRef normally returns a node once this has been
     * called. The second constructor leaves the reference unset until a caller supplies it.
     */
    public void setNodeRef(Node node) {
        if (null == node) {
            throw new NullPointerException("node");
        }
        super.setEntityRef(node);
    }
    /**
     * Returns an empty string when no node is attached. That keeps label-length checks such as the
     * clamping in localStylesAddStyleInfo from failing on a detached node.
     */
    public String getNodeLabel() {
        Node node;
        if (null == (node = getNodeRef())) {
            return "";
        }
        return node.getLabel();
    }
    /**
     * Changes only the in-memory flag. It neither marks the node modified nor recomputes layout;
     * updateHashtable stores the flag later, and only for big nodes.
     */
    public void setExpandedStatus(boolean isExpanded) {
        _isExpanded = isExpanded;
    }
    public boolean isExpanded() {
        return _isExpanded;
    }

    public GraphicalConceptMap getGraphicalConceptMapRef() {

        return (GraphicalConceptMap) getGraphicalContainerRef();
    }
    public void setGraphicalConceptMapRef(GraphicalConceptMap gcm) {

        if (null == gcm) {
            throw new NullPointerException("gcm");
        }
        setGraphicalContainerRef(gcm);
    }
    /**
     * Restores transient fields from the inherited table after loading. It also moves old-format
     * width and height entries into the style sheet and converts local styles stored as strings
     * into LocalStyleInfo objects.
     */
    @Override
    public void updateTransients() throws VersionMismatchXcp, IncompatibleVersionXcp, EssentialFieldMissingXcp {
        
        if (_bUseOSVer && _dOSVer < 0 && SysUtils.MAC_OS_X == SysUtils.currentOS()) {
            try {
                String ver = System.getProperties().getProperty("os.version");
                if (ver.startsWith("10.3") || ver.startsWith("10.2")) {
                    
                    _dOSVer = 10.3;
                }
                else
                    _dOSVer = 10.4;
            }
            catch (Exception xcp) {
                _dOSVer = 10.4;                
            }
            _bUseOSVer = false;
        }
        
        // Forces the next drawEntity or getBounds call to run a full layout, because every cached
        // shape may belong to the state from before loading.
        _bGraphicsComputed = false;
        
        boolean versionMismatch = false;
        super.updateTransients();
        try {
            Integer tempInteger;
            // A missing X or Y falls back to the default of 10 and flags a version mismatch. The
            // flag is raised only after every other field has been restored, so the caller still
            // gets a usable node along with the exception.
            if (null == (tempInteger = (Integer) get(X_KEY))) {
                _x = DEFAULT_X;
                setModified();
                versionMismatch = true;
            }
            else
                _x = tempInteger.intValue();
            if (null == (tempInteger = (Integer) get(Y_KEY))) {
                _y = DEFAULT_Y;
                setModified();
                versionMismatch = true;
            }
            else
                _y = tempInteger.intValue();
            
            // old files kept width/height in the node; move them into the style sheet
            if (null != (tempInteger = (Integer) get(WIDTH_KEY))) {
                StyleSheet ss = getStyleSheet();
                if (ss == null) {
                    ss = new StyleSheet();
                    setStyleSheet(ss);
                }
                if (this instanceof GraphicalConcept)
                    ss.put("nlk.base.graphicalconcept.width", tempInteger);
                else
                    ss.put("nlk.base.graphicallinkingphrase.width", tempInteger);
                // Removing the old entry makes the move happen only once. A later updateHashtable
                // will not write it back, because that method never stores WIDTH_KEY or
                // HEIGHT_KEY.
                remove(WIDTH_KEY);
            }
            
            if (null != (tempInteger = (Integer) get(HEIGHT_KEY))) {
                StyleSheet ss = getStyleSheet();
                if (ss == null) {
                    ss = new StyleSheet();
                    setStyleSheet(ss);
                }
                if (this instanceof GraphicalConcept)
                    ss.put("nlk.base.graphicalconcept.height", tempInteger);
                else
                    ss.put("nlk.base.graphicallinkingphrase.height", tempInteger);
                remove(HEIGHT_KEY);
            }
            
            Boolean tempBoolean = (Boolean) get(IS_EXPANDED_KEY);
            if (null != tempBoolean) 
                _isExpanded = tempBoolean.booleanValue();
            
            // Cached text layout data from older saves is discarded rather than used; the text is
            // always laid out again by the draw handler.
            String tdh_initString = (String) get(TEXT_LAYOUT_INFOS);
            if (tdh_initString != null) {
                remove(TEXT_LAYOUT_INFOS);
            }
            
            try {
                // updateHashtable stores local styles as strings, so a vector whose first element
                // is a String is parsed back into LocalStyleInfo objects. Entries whose attribute
                // or value does not parse are dropped. A vector already holding LocalStyleInfo
                // objects is kept as it is.
                _vLocalStyles = (ExtVector)get(LOCAL_STYLE_INFOS);
                if (_vLocalStyles != null) {
                    if (_vLocalStyles.elementAt(0) instanceof String) {
                        ExtVector v = new ExtVector(_vLocalStyles.size());
                        Enumeration en = _vLocalStyles.elements();
                        LocalStyleInfo lsi = null;
                        while (en.hasMoreElements()) {
                            lsi = new LocalStyleInfo((String) en.nextElement());
                            if (lsi._attrib != null && lsi._value != null)
                                v.addElement(lsi);
                        }
                        _vLocalStyles = v;
                    }
                }
            }
            catch (Exception xcp) {
                System.out.println("Unable to convert LocalStyles info.");
                xcp.printStackTrace();
                _vLocalStyles = null;
            }
        }
        catch (ClassCastException e) {

            throw new IncompatibleVersionXcp();
        }
        if (versionMismatch) {
            throw new VersionMismatchXcp();
        }
    }
    /**
     * Writes the transient fields back into the inherited table before saving. It is the
     * counterpart of updateTransients, so every key read there must be written here in a form that
     * reads back.
     */
    @Override
    public void updateHashtable() {

        super.updateHashtable();
        put(X_KEY, Integer.valueOf(_x));
        put(Y_KEY, Integer.valueOf(_y));
        Node node = getNodeRef();
        // The expanded flag is kept only for big nodes. For ordinary nodes the key is removed, so
        // a node that stops being a big node does not keep a stale entry.
        if (null != node && node.isBigNode()) {
            put(IS_EXPANDED_KEY, Boolean.valueOf(_isExpanded));
        }
        else {
            remove(IS_EXPANDED_KEY);
        }
        // Local styles are saved as their string form in a fresh vector. An empty or null list
        // removes the key altogether, which keeps updateTransients from seeing an empty vector.
        if (_vLocalStyles != null && !_vLocalStyles.isEmpty()) {
            ExtVector v = new ExtVector(_vLocalStyles.size());
            Enumeration en = _vLocalStyles.elements();
            while (en.hasMoreElements())
                v.addElement(((LocalStyleInfo) en.nextElement()).toString());
            put(LOCAL_STYLE_INFOS, v);
        }
        else
            remove(LOCAL_STYLE_INFOS);
    }
    
    public DrawHandler getDrawHandler() {
        return _tdh;
    }
    
    /**
     * Hit test against the button rectangle cached by the last layout. It returns false when the
     * node is hidden inside a collapsed big node or when no button was laid out.
     */
    public boolean isPtInBigNodeExpandShrinkBtn(DrawingContext dc, int x, int y) {

        if (!isVisible())
            return false;
        if (_rBigNodeESBtn != null && _rBigNodeESBtn.contains(x, y))
            return true;
        return false;        
    }
    public Rectangle getBigNodeExpandShrinkBtnBounds(DrawingContext dc) {

        if (!isVisible())
            return null;
        return _rBigNodeESBtn;
    }
    public boolean isPtInShortcutBtn(DrawingContext dc, int x, int y) {

        if (!isVisible())
            return false;
        if (_rShortcutBtn != null && _rShortcutBtn.contains(x, y))
            return true;
        return false;        
    }
    public Rectangle getShortcutBounds(DrawingContext dc) {

        if (!isVisible())
            return null;
        return _rShortcutBtn;
    }
    /**
     * Tests the expand/shrink and shortcut buttons first, because both stick out past the node
     * shape. Before any layout it defers to the superclass; after layout it tests the cached
     * shape.
     */
    @Override
    public boolean isPtInSelectableArea(DrawingContext dc, int x, int y) {
        if (!isVisible())
            return false;
        if (_rBigNodeESBtn != null && _rBigNodeESBtn.contains(x, y))
            return true;
        if (_rShortcutBtn != null && _rShortcutBtn.contains(x, y))
            return true;
        if (_boundShape == null)
            return super.isPtInSelectableArea(dc, x, y);
        
        String sName = DrawingContext.findSelectionName(dc.htSelected, this);
        // Under the default selection name, the hit area is the shape's bounding box grown by 8
        // pixels on each side. A 100x40 node at (50, 50) accepts clicks from (42, 42) to (158,
        // 98).
        if (sName != null && sName == "__default.name__") {
            Rectangle r = _boundShape.getBounds();
            r.x -= 8;
            r.y -= 8;
            r.width += 16;
            r.height += 16;
            return r.contains((double) x, (double) y);
        }
        
        return _boundShape.contains(x, y);
    }
    
    
    
    /**
     * Cleared by a parent big node while it lays out this node inside computeChildBounds. That
     * stops the child from calling back into the parent's layout and recursing forever.
     */
    protected boolean bRecomputeParent = true;
    protected boolean recomputeParent() {
    	return bRecomputeParent;
    }
    protected void setRecomputeParent(boolean bRecompute) {
    	bRecomputeParent = bRecompute;
    }
    
    /**
     * Starts loading the background image and the images of every resource group, so that later
     * drawing finds them ready. The image is tracked in the drawing context's list of unfinished
     * images while it loads.
     */
    public void prepareImagesForRendering(DrawingContext dc, Icon ebkImage) {

        if (ebkImage != null) {
            
            Image img = null;
            if (ebkImage instanceof ExtImageIcon) {
                img = ((ExtImageIcon)ebkImage).getImage();
            }
            else if (ebkImage instanceof ExtIcon) {
                img = ((ExtIcon)ebkImage).getImage();
            }
            // The image is listed as unfinished before the draw attempt. It is removed again when
            // drawImage reports that it is complete, or when no observer exists that could be told
            // later.
            dc.vUnfinishedImages.add(img);

            
            // The draw at the origin only serves to start loading; its return value says whether
            // the image is already complete.
            boolean bDrawn = dc.graphics.drawImage(img, 0, 0, dc.imgObserver);
            
            if (bDrawn || dc.imgObserver == null)
                dc.vUnfinishedImages.remove(img);
        }
        // Permanent and transient resource-group references are gathered into one list. Each
        // group's graphical form is then found in this node's container, or its selected form when
        // the node has no container. A failure on one group is logged and the rest are still
        // processed.
        Vector vrgr = new Vector(11);
        Enumeration en = getNodeRef().getResourceGroupRefs();
        while (en.hasMoreElements())
            vrgr.add(en.nextElement());
        en = getNodeRef().getTransientResourceGroupRefs();
        while (en.hasMoreElements())
            vrgr.add(en.nextElement());
        en = vrgr.elements();
        ObjectId contID = getGraphicalContainerId();
        while (en.hasMoreElements()) {
            try {
                ResourceGroup rg = (ResourceGroup) en.nextElement();
                GraphicalResourceGroup grg = null;
                if (contID != null)
                    grg = (GraphicalResourceGroup) rg.getGraphicalRepRef(contID);
                else
                    grg = (GraphicalResourceGroup) rg.getSelectedGraphicalRepRef();
                grg.prepareImagesForRendering(dc);
            }
            catch (Exception xcp) {
                
                System.out.println("stack trace in GraphicalConceptMap::drawEntity");
                xcp.printStackTrace();
            }
        }
        
    }
    /**
     * Convenience form that starts with a fresh result vector.
     */
    public Vector getAllVisibleCons(ObjectId ContId) {

        return getAllVisibleCons(ContId, null);
    }
    
    /**
     * Collects the graphical form of every outgoing connection, then every incoming one, in the
     * container ContId (or the selected form when ContId is null). Connections without such a form
     * are skipped. For a big node it then recurses into each nested node, appending to the same
     * vector.
     */
    public Vector getAllVisibleCons(ObjectId ContId, Vector vAllVisibleCons) {

        if (vAllVisibleCons == null)
            vAllVisibleCons = new Vector(11);
        Enumeration en = null;
        Connection con = null;
        GraphicalConnection gcon = null;
        en = getNodeRef().getOutgoingConnectionRefs();
        while (en.hasMoreElements()) {
            con = (Connection) en.nextElement();
            try {
                if (ContId != null)
                    gcon = 
                        (GraphicalConnection) con.getGraphicalRepRef(ContId);
                else
                    gcon = 
                        (GraphicalConnection) 
                        con.getSelectedGraphicalRepRef();
            }
            catch (Exception xcp) {
                continue;
            }
            if (gcon != null)
                vAllVisibleCons.add(gcon);
        }
        en = getNodeRef().getIncomingConnectionRefs();
        while (en.hasMoreElements()) {
            con = (Connection) en.nextElement();
            try {
                if (ContId != null)
                    gcon = 
                        (GraphicalConnection) con.getGraphicalRepRef(ContId);
                else
                    gcon = 
                        (GraphicalConnection) 
                        con.getSelectedGraphicalRepRef();
            }
            catch (Exception xcp) {
                continue;
            }
            if (gcon != null)
                vAllVisibleCons.add(gcon);
        }
        // Nested nodes share the result vector, so one call on an outer big node gathers the
        // connections of its whole nested tree. A child whose graphical form cannot be found is
        // silently skipped.
        if (getNodeRef().isBigNode()) {
            en = getNodeRef().getNodeWithinBigNodeRefs();
            while (en.hasMoreElements()) {
                Node n = (Node) en.nextElement();
                try {
                    GraphicalNode gn = 
                        (GraphicalNode) n.getGraphicalRepRef(ContId);
                    gn.getAllVisibleCons(ContId, vAllVisibleCons);
                }
                catch (Exception e) { }
            }
        }
        return vAllVisibleCons;
    }
    /**
     * Image observer used while a background image is pre-rendered. It keeps asking for updates
     * until a frame or the whole image has arrived, then asks the map component to redraw this
     * node once.
     */
    protected class updateImageLater implements ImageObserver {

    	public CMapComponent _cmc = null;
    	
    	public updateImageLater(CMapComponent cmc) {

    		_cmc = cmc;
    	}
    	
    	@Override
    	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {

    		if (_cmc == null)
    			return false;
    		
    		// keep observing until a frame or the whole image has arrived, then redraw once
    		if (((infoflags & ImageObserver.FRAMEBITS) == 0) && ((infoflags & ImageObserver.ALLBITS) == 0))
    			return true;
    		// The reference is cleared after the redraw so that later callbacks return false and
    		// stop observation. computeGraphicalData also clears it when the first draw already
    		// succeeded, so no redraw is requested then.
    		_cmc.redrawEntity(GraphicalNode.this);
    		_cmc = null;
    		
    		return false;
    	}
    }
    /**
     * Full layout pass. It reads style values with defaults, builds the text draw handler, grows
     * the node to fit text, image and children, centres the frame on (_x, _y), places buttons and
     * resource groups, and builds shadow and selection areas. The results are stored in the cached
     * fields and the per-context transient table is reset.
     */
    public Hashtable computeGraphicalData(DrawingContext dc, HashMap htStyleInfo) {

        
        // Every missing style value falls back to a fixed default: draw mode 1, bitmap draw mode
        // 5, layout 1, border thickness, type and shape 1, a rounded arc of 15, no fixed size
        // (-1), insets of 2, font size 12, plain style, and alignment 1.
        Integer iTmp = (Integer) htStyleInfo.get(NODE_TEXT_DRAWING_MODE);
        _iDrawMode = iTmp == null ? 1 : iTmp.intValue();
        _bkColor = (ExtColor) htStyleInfo.get(NODE_BACKGROUND_COLOR);
        _ebkImage = (Icon) htStyleInfo.get(NODE_BACKGROUND_BITMAP);
        iTmp = (Integer) htStyleInfo.get(NODE_BACKGROUND_BITMAP_DRAW_MODE);
        _iBitmapDM = 
            iTmp == null ? 
                5 : iTmp.intValue();
        iTmp = (Integer) htStyleInfo.get(NODE_BACKGROUND_BITMAP_LAYOUT);
        _iBitmapLayout = 
            iTmp == null ? 
                1 : iTmp.intValue();
        iTmp = (Integer) htStyleInfo.get(NODE_BORDER_THICKNESS);
        _iborderThickness = iTmp == null ? 1 : iTmp.intValue();
        iTmp = (Integer) htStyleInfo.get(NODE_BORDER_TYPE);
        _iborderType = iTmp == null ? 1 : iTmp.intValue();
        iTmp = (Integer) htStyleInfo.get(NODE_BORDER_SHAPE);
        _iborderShape = iTmp == null ? 1 : iTmp.intValue();
        Float fTmp = (Float) htStyleInfo.get(NODE_BORDER_SHAPE_RRARC);
        _fRoundedArcSize = fTmp == null ? 15.0f : fTmp.floatValue();
        iTmp = (Integer) htStyleInfo.get(NODE_WIDTH);
        _width = iTmp == null ? -1 : iTmp.intValue();
        iTmp = (Integer) htStyleInfo.get(NODE_HEIGHT);
        _height = iTmp == null ? -1 : iTmp.intValue();
        _bdColor = (ExtColor) htStyleInfo.get(NODE_BORDER_COLOR);
        _insets = (ExtInsets) htStyleInfo.get(NODE_INSETS);
        if (_insets == null)
            _insets = new ExtInsets(2, 2, 2, 2);
        _txtColor = (ExtColor) htStyleInfo.get(NODE_TEXT_COLOR);
        _sfontName = (String) htStyleInfo.get(NODE_TEXT_FONT_NAME);
        iTmp = (Integer) htStyleInfo.get(NODE_TEXT_FONT_SIZE);
        _ifontSize = iTmp == null ? 12 : iTmp.intValue();
        iTmp = (Integer) htStyleInfo.get(NODE_TEXT_FONT_STYLE);
        _ifontStyle = iTmp == null ? 0 : iTmp.intValue();
        fTmp = (Float) htStyleInfo.get(NODE_TEXT_FONT_LEADING);
        _fFontLeading = fTmp == null ? Float.NaN : fTmp.floatValue();
        fTmp = (Float) htStyleInfo.get(NODE_TEXT_BLANK_LINE_HEIGHT);
        _fBlankLineHeight = fTmp == null ? Float.NaN : fTmp.floatValue();
        iTmp = (Integer) htStyleInfo.get(NODE_TEXT_HORIZONTAL_ALIGNMENT);
        _iHorAlign = 
            iTmp == null ? 
                1 : iTmp.intValue();
        iTmp = (Integer) htStyleInfo.get(NODE_TEXT_VERTICAL_ALIGNMENT);
        _iVerAlign = 
            iTmp == null ? 
                1 : iTmp.intValue();
        fTmp = (Float) htStyleInfo.get(NODE_TEXT_MAX_WIDTH);
        _fTextMaxWidth = 
            fTmp == null ? 
                -1.0f : fTmp.floatValue();
        
        Boolean bTmp = (Boolean) htStyleInfo.get(NODE_BORDER_HAS_SHADOW);
        _bHasShadow = bTmp == null ? false : bTmp.booleanValue();
        _shadowColor = (ExtColor) htStyleInfo.get(NODE_BORDER_SHADOW_COLOR);
        iTmp = (Integer) htStyleInfo.get(NODE_RESOURCE_GROUP_LEFT_ALIGNMENT);
        // The default of 6 is RG_ALIGN_OUTTER_CENTER, which centres each resource-group column on
        // the outer frame.
        _iResGrpLeftAlign = iTmp == null ? 6 : iTmp.intValue();
        iTmp = (Integer) htStyleInfo.get(NODE_RESOURCE_GROUP_RIGHT_ALIGNMENT);
        _iResGrpRightAlign = iTmp == null ? 6 : iTmp.intValue();
        iTmp = (Integer) htStyleInfo.get(NODE_RESOURCE_GROUP_BOTTOM_ALIGNMENT);
        _iResGrpBottomAlign = iTmp == null ? 6 : iTmp.intValue();
        
        // Only _shrinkIcon is checked, and all three icons are loaded together on the first layout
        // of any node.
        if (_shrinkIcon == null) {
            try {
                EmptyEnumeration obj = new EmptyEnumeration();
                _shrinkIcon = 
                    ImageLoader.getImageAsImageIcon(obj, "minibar/shrinkBigNode.gif");
                _expandIcon = 
                    ImageLoader.getImageAsImageIcon(obj, "minibar/expandBigNode.gif");
                _shortcutIcon = 
                    ImageLoader.getImageAsImageIcon(obj, "minibar/shortcut.gif");
            }
            catch (Exception xcp) {
                xcp.printStackTrace();
            }
        }
        Node n = getNodeRef();
        Rectangle2D.Float rTextBounds = null;
        Point2D.Double ptTxtOrigin = null;
        // The maximum-bounds rectangle starts as a point at the node centre. Children, the frame,
        // padding and every optional extra are then added to it.
        Rectangle2D.Float rMax = new Rectangle2D.Float(_x, _y, 0, 0);
        Rectangle2D.Float rIn = null;
        Rectangle2D.Float rNormalBnds = new Rectangle2D.Float();
        Rectangle2D.Float rBigNodeBounds = null;
        Rectangle2D.Float rFrm = null;
        Rectangle2D.Float rRepaint = new Rectangle2D.Float();
        Rectangle2D.Float r = null;
        Rectangle2D.Float rgBounds[] = null;
        Rectangle2D.Float rTmp1 = new Rectangle2D.Float();
        Rectangle2D.Float rTmp2 = new Rectangle2D.Float();
        Area aShadow = null;
        Rectangle2D.Float rBigNodeRepaintBounds = new Rectangle2D.Float();
        fTmp = 0f;
        double dBigNodeCenterX = 0;
        double dBigNodeCenterY = 0;
        boolean bDrawBigNode = false;
        
        
        
        // A missing or empty font name falls back to Verdana.
        if (_sfontName == null || _sfontName.length() == 0)
            _sfontName = "Verdana";
        
        // Only the bold and italic bits of the stored style reach the Font. A style of 7 gives a
        // bold-italic font, and the UNDERLINE bit is handled below as a text attribute.
        Font font = 
            new Font(
                _sfontName, 
                (_ifontStyle & Font.BOLD) | (_ifontStyle & Font.ITALIC),
                _ifontSize);
        Map fattribs = font.getAttributes();
        // TextAttribute.UNDERLINE_LOW_ONE_PIXEL is added when the custom UNDERLINE bit is set, so
        // underlining is applied by the draw handler, not by the Font.
        if (0 != (_ifontStyle & UNDERLINE))
        	fattribs.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_ONE_PIXEL);
        Object fakey[] = fattribs.keySet().toArray();
        Object value = null;
        // Style list order for the draw handler: font attributes first, then the text colour, then
        // the node's local styles. Later entries in the list refer to character ranges of the
        // label.
        Vector vStyles = new Vector(fakey.length + (_vLocalStyles == null ? 0 : _vLocalStyles.size()) + 1);
        LocalStyleInfo lsi = null;
        
        for (int i = 0; i < fakey.length; i++) {
            value = fattribs.get(fakey[i]);
            if (fakey[i] != null && value != null) {
                lsi = new LocalStyleInfo();
                lsi._attrib = (AttributedCharacterIterator.Attribute)fakey[i];
                lsi._value = value;
                vStyles.add(lsi);
            }
        }
        
        // The text colour is added as a whole-text foreground attribute even when it is null; the
        // draw handler receives the null value.
        lsi = new LocalStyleInfo();
        lsi._attrib = TextAttribute.FOREGROUND;
        lsi._value = _txtColor;
        vStyles.add(lsi);
        if (!(_vLocalStyles == null))
            vStyles.addAll(_vLocalStyles.getVector());
        
        
        // A maximum text width smaller than the fixed width narrows the node. With a width of 150
        // and a maximum of 100.3, _width becomes 100.
        if (_fTextMaxWidth >= 0 && _fTextMaxWidth < _width)
            _width = (int)(_fTextMaxWidth + 0.5);
        int iInsets = _insets.left;
        int iRRInsets = 0;
        // For rounded rectangles, text is kept in from the curved corners. A left inset of 3 gives
        // 4 pixels, an inset of -2 gives 2, and -5 or less gives 0. The maximum text width loses
        // twice that amount, while a fixed width always loses 8; an unset width of -1 stays
        // non-positive.
        if (_iborderShape == 2) {
            
            if (iInsets < -4)
                iRRInsets = 0;
            else if (iInsets < 0)
                iRRInsets = 4 + iInsets;
            else
                iRRInsets = 4;
            _fTextMaxWidth -= 2 * iRRInsets;
            _width -= 2 * 4;
        }
        
        if (iInsets < 0)
            iInsets = 0;
        // The text width limit given to the draw handler leaves room for insets on both sides. A
        // maximum of 100 with insets of 2 gives 96, and with a rounded border of inset 4 it gives
        // 88. A negative result means no limit.
        if ((_fTextMaxWidth - 2 * iInsets) >= 0) {
            lsi = new LocalStyleInfo();
            lsi._attrib = ExtraTextAttributes.MAX_WIDTH;
            lsi._value = Float.valueOf(_fTextMaxWidth - 2 * iInsets);
            // Each extra attribute is inserted at the front, so the final order is blank-line
            // height, then leading, then maximum width, then the font attributes.
            vStyles.insertElementAt(lsi, 0);
        }
        if (!Float.isNaN(_fFontLeading)) {
        	lsi = new LocalStyleInfo();
            lsi._attrib = ExtraTextAttributes.FONT_LEADING;
            lsi._value = Float.valueOf(_fFontLeading);
            vStyles.insertElementAt(lsi, 0);
        }
        if (!Float.isNaN(_fBlankLineHeight)) {
            lsi = new LocalStyleInfo();
            lsi._attrib = ExtraTextAttributes.PARAGRAPH_BLANKLINE_HEIGHT;
            lsi._value = Float.valueOf(_fBlankLineHeight);
            vStyles.insertElementAt(lsi, 0);
        }
        // The draw handler is rebuilt on every layout from the current label and styles.
        // getDrawHandler, drawEntity and the cursor drawing all use this instance.
        _tdh = 
            DrawHandlerFactory.getDrawHandler(getNodeLabel(), vStyles, _iHorAlign);
        
        // Draw mode 3 lays out no text, so the node is sized only by its fixed size, image or
        // children. Otherwise the text box is grown by the inset on every side: text of 60x14 with
        // insets of 2 gives 64x18.
        if (_iDrawMode != 3) {
            rTextBounds = new Rectangle2D.Float();
            rTextBounds.setFrame(_tdh.getBounds2D());
            rTextBounds.width += 2 * iInsets;
            rTextBounds.height += 2 * iInsets;
        }
        // A fixed width or height from the style acts as a minimum inner size; text or an image
        // larger than that still grows the node.
        rIn = new Rectangle2D.Float(0, 0, 0, 0);
        if (_width > 0)
            rIn.width = _width;
        if (_height > 0)
            rIn.height = _height;
        
        // The child union is computed for every node. For a node without nested nodes it returns
        // null and leaves the repaint and maximum rectangles as they were.
        rBigNodeBounds = computeChildBounds(dc, rBigNodeRepaintBounds, rMax);
        // A 10-pixel margin is kept around the nested nodes, so the expanded big node's frame
        // never touches its children.
        if (rBigNodeBounds != null) {
            rBigNodeBounds.width += 20;
            rBigNodeBounds.height += 20;
            rBigNodeBounds.x -= 10;
            rBigNodeBounds.y -= 10;
            dBigNodeCenterX = rBigNodeBounds.getCenterX();
            dBigNodeCenterY = rBigNodeBounds.getCenterY();
            if (dBigNodeCenterX < 0)
                dBigNodeCenterX = 0;
            if (dBigNodeCenterY < 0)
            	dBigNodeCenterY = 0;
            if (rBigNodeRepaintBounds != null)
                Rectangle2D.union(
                    rBigNodeRepaintBounds, rBigNodeBounds, rBigNodeRepaintBounds);
        }
        // The maximum bounds get the same 10-pixel margin, whether or not there were children.
        if (rMax != null) {
            rMax.width += 20;
            rMax.height += 20;
            rMax.x -= 10;
            rMax.y -= 10;
        }
        rNormalBnds.setFrame(0, 0, rIn.width, rIn.height);
        // Layout mode is used only when the image is drawn in mode 5 with a layout other than 1.
        // The image then takes its own space beside or above the text instead of lying behind it.
        _bLayoutImage = 
            _iBitmapDM == 5 
            && _ebkImage != null 
            && _iBitmapLayout != 1;
        _bmHorDM = 1;
        _bmVerDM = 1;
        // The normal bounds start at the fixed size and grow to the padded text box in each
        // dimension separately.
        if (rTextBounds != null) {
            fTmp = (float) rTextBounds.getWidth();
            if (fTmp > rNormalBnds.width)
                rNormalBnds.width = fTmp;
            fTmp = (float) rTextBounds.getHeight();
            if (fTmp > rNormalBnds.height)
                rNormalBnds.height = fTmp;
        }
        Dimension dImageSize = new Dimension();
        if (_ebkImage != null) {
            dImageSize.width = _ebkImage.getIconWidth();
            dImageSize.height = _ebkImage.getIconHeight();
        }
        // Without layout mode, an image drawn in mode 5 still grows the node so that the whole
        // image fits behind the text.
        if (!_bLayoutImage) {
            if (_iBitmapDM == 5 && _ebkImage != null) {
                if (dImageSize.width > rNormalBnds.width)
                    rNormalBnds.width = dImageSize.width;
                if (dImageSize.height > rNormalBnds.height)
                    rNormalBnds.height = dImageSize.height;                
            }            
        }
        else { 
            // Layouts 4 and 5 stack image and text vertically, so the heights add up. Other
            // layouts place them side by side, so the widths add up. A 32x32 image with 64x18 text
            // gives at least 64x50 when stacked, or 96x32 side by side.
            if (_iBitmapLayout == 4 
                || _iBitmapLayout == 5) {
                _bmVerDM = _iBitmapLayout;
                if (dImageSize.width > rNormalBnds.width)
                    rNormalBnds.width = dImageSize.width;
                float height = dImageSize.height;
                if (rTextBounds != null)
                    height = dImageSize.height + rTextBounds.height;
                if (rNormalBnds.height < height)
                    rNormalBnds.height = height;
            }
            else { 
                _bmHorDM = _iBitmapLayout;
                if (dImageSize.height > rNormalBnds.height)
                    rNormalBnds.height = dImageSize.height;
                float width = dImageSize.width;
                if (rTextBounds != null)
                    width = dImageSize.width + rTextBounds.width;
                if (rNormalBnds.width < width)
                    rNormalBnds.width = width;                
            }            
        }
        // With no text, size or image, the node still gets a 5x5 box, so it stays visible and
        // clickable.
        if (rNormalBnds.width <= 0)
            rNormalBnds.width = 5;
        if (rNormalBnds.height <= 0)
            rNormalBnds.height = 5;
        
        // Only an ordinary big node (no group type, or type 0) that is expanded takes its inner
        // rectangle from the nested nodes. Group nodes and collapsed big nodes are sized like any
        // other node.
        if (n.isBigNode() 
            && (n.getGroupType() == null 
                || n.getGroupType().intValue() == 0)
           ) {
            if (isExpanded() && rBigNodeBounds != null) {
                rIn.setFrame(rBigNodeBounds);
                bDrawBigNode = true;
                if (rBigNodeRepaintBounds != null 
                    && rBigNodeRepaintBounds.width > 0) {
                    rRepaint.setFrame(rBigNodeRepaintBounds);
                }
            }
            else
                rIn.setFrame(rNormalBnds);            
        }
        else
            rIn.setFrame(rNormalBnds);
        // Each border shape adjusts the boxes differently. Shape 2, the rounded rectangle, grows
        // the normal box by the corner inset on each side and the big-node and maximum boxes by 4.
        // Shape 3, the oval, replaces every box with an oval that contains it, so the text
        // rectangle fits inside the curve.
        switch (_iborderShape) {
            case 1:
                break;
            case 2:
                rNormalBnds.width += iRRInsets * 2;
                rNormalBnds.height += iRRInsets * 2;
                if (rBigNodeBounds != null) {
                    rBigNodeBounds.x -= 4;
                    rBigNodeBounds.y -= 4;
                    rBigNodeBounds.width += 8;
                    rBigNodeBounds.height += 8;
                }
                if (rMax != null) {
                    rMax.x -= 4;
                    rMax.y -= 4;
                    rMax.width += 8;
                    rMax.height += 8;                    
                }
                break;
            case 3: {
                    Rectangle2D rTmp = 
                        CoreGraphicsUtils.getBoundingOval(rNormalBnds); 
                    rNormalBnds.setFrame(rTmp);
                    if (rBigNodeBounds != null) {
                        rTmp = CoreGraphicsUtils.getBoundingOval(rBigNodeBounds); 
                        rBigNodeBounds.setFrame(rTmp);                        
                    }
                    if (rMax != null) {
                        rMax.setFrame(CoreGraphicsUtils.getBoundingOval(rMax));
                    }
                break;
            }
        }
        // A thick border grows the frame by its full thickness in each dimension, and the big-node
        // and maximum boxes are shifted by half of it. With thickness 3 a 64x18 box becomes 67x21.
        if (_iborderThickness > 1) {
            rNormalBnds.width += _iborderThickness;
            rNormalBnds.height += _iborderThickness;
            if (rBigNodeBounds != null) {
                rBigNodeBounds.x -= 1f * _iborderThickness / 2;
                rBigNodeBounds.y -= 1f * _iborderThickness / 2;
                rBigNodeBounds.width += _iborderThickness;
                rBigNodeBounds.height += _iborderThickness;
            }
            if (rMax != null) {
                rMax.x -= 1f * _iborderThickness / 2;
                rMax.y -= 1f * _iborderThickness / 2;
                rMax.width += _iborderThickness;
                rMax.height += _iborderThickness;
            }            
        }
        // The frame is centred on the node position. With _x = 200 and a width of 64, the frame
        // starts at x = 168.
        rNormalBnds.x = _x - rNormalBnds.width / 2;
        rNormalBnds.y = _y - rNormalBnds.height / 2;
        rFrm = new Rectangle2D.Float();
        // An expanded big node uses the child-based frame; every other node uses the normal box.
        if (bDrawBigNode)
            
            rFrm.setFrame(rBigNodeBounds);
        else
            rFrm.setFrame(rNormalBnds);
        
        Rectangle2D.union(rMax, rNormalBnds, rMax);
        if (rBigNodeBounds != null)
            Rectangle2D.union(rMax, rBigNodeBounds, rMax);
        
        // The maximum bounds are widened by the border thickness a second time, so a thick stroke
        // drawn at the edge still falls inside.
        rMax.x -= 1f * _iborderThickness / 2;
        rMax.y -= 1f * _iborderThickness / 2;
        rMax.width += _iborderThickness;
        rMax.height += _iborderThickness;
        // A snapshot of the maximum bounds before any optional extras. Each extra below (resource
        // groups, buttons, shadow) extends a copy of this snapshot and merges it, so the extras
        // never build on one another.
        rTmp1.setFrame(rMax);
        // The inner rectangle keeps its size and is centred in the frame.
        rIn.x = (float) rFrm.getCenterX() - rIn.width / 2;
        rIn.y = (float) rFrm.getCenterY() - rIn.height / 2;
        // The text origin is relative to the inner rectangle and starts at the inset. It is
        // shifted by alignment below and added to _rIn at draw time, so moveBy never has to change
        // it.
        ptTxtOrigin = new Point2D.Double(iInsets, iInsets);
        if (rTextBounds != null) {
            // Horizontal alignment: 1 centres the text, 2 leaves it at the left inset, and 3
            // pushes it right. In centred layout mode the text and image are centred together, and
            // layout 2 moves the text past the image width. With an inner width 100, image 32 and
            // text 40: origin x = 2 + 14 + 32 = 48.
            switch (_iHorAlign) {
                case 1:
                    if (_bLayoutImage 
                        && (_iBitmapLayout == 2 
                                || _iBitmapLayout == 3)) {
                        ptTxtOrigin.x += 
                            (rIn.width - dImageSize.width - rTextBounds.getWidth()) / 2;
                        if (_iBitmapLayout == 2)
                        	ptTxtOrigin.x += dImageSize.width;
                    }
                    else
                        ptTxtOrigin.x += (rIn.width - rTextBounds.getWidth()) / 2;
                    break;
                case 2:
                    if (_bLayoutImage && _iBitmapLayout == 2) {
                        ptTxtOrigin.x += dImageSize.width;
                    }
                    break;
                case 3:
                    ptTxtOrigin.x += rIn.width - rTextBounds.getWidth();
                    if (_bLayoutImage && _iBitmapLayout == 3)
                        ptTxtOrigin.x -= dImageSize.width;
                    break;
            }
            // Vertical alignment works the same way: 1 centres the text, 4 keeps it at the top
            // inset, and 5 pushes it down. Layout 4 moves the text below the image height, and
            // layout 5 keeps image height free below the text.
            switch (_iVerAlign) {
                case 1:
                    if (_bLayoutImage 
                        && (_iBitmapLayout == 4 
                                || _iBitmapLayout == 5)) {
                        ptTxtOrigin.y += 
                            (rIn.height - dImageSize.height - rTextBounds.getHeight()) / 2;
                        if (_iBitmapLayout == 4)
                        	ptTxtOrigin.y += dImageSize.height;
                    }
                    else
                        ptTxtOrigin.y += (rIn.height - rTextBounds.getHeight()) / 2;
                    break;
                case 4:
                    if (_bLayoutImage && _iBitmapLayout == 4) {
                        ptTxtOrigin.y += dImageSize.height;
                    }                    
                    break;
                case 5:
                    ptTxtOrigin.y += rIn.height - rTextBounds.getHeight();
                    if (_bLayoutImage && _iBitmapLayout == 5)
                        ptTxtOrigin.y -= dImageSize.height;
                    break;
            }
        }
        // The image rectangle normally covers the whole frame. In layout mode inside a rounded or
        // oval border it uses the inner rectangle instead, so the image is not placed under the
        // curved edge.
        Rectangle rBM = new Rectangle();
        rBM.setFrame(rFrm);
        if (_bLayoutImage) {
            if (_iborderShape == 3 
                || _iborderShape == 2)
                rBM.setFrame(rIn);
        }
        // Connection points use the frame before resource groups are placed. Resize points follow
        // the inner rectangle, and the connection points are the active control points until
        // drawResizeNobs switches them.
        _vCtPts = computeConnectionPoints(rFrm, _iborderShape);
        _vResizePts = computeResizePoints(rIn);
        _vActiveCtrlPts = _vCtPts;
        // The frame is passed by reference, and the inner-bottom placements in
        // computeResourceGroupInfo add 4 pixels to its height. Shapes, buttons and print bounds
        // made below therefore see the taller frame.
        rgBounds = computeResourceGroupInfo(
            dc, 
            rFrm, 
            rIn, 
            _iResGrpLeftAlign, 
            _iResGrpRightAlign,
            _iResGrpBottomAlign);
        // The maximum group bounds, which include hidden groups, extend the snapshot only where
        // they stick out to the left, right or bottom of the frame. Nothing is added for overhang
        // above the frame.
        if (rgBounds[1] != null) {
            float fDiff = 0;
            rTmp2.setFrame(rTmp1);
            if (rgBounds[1].x < rFrm.x) {
                fDiff = rFrm.x - rgBounds[1].x;
                rTmp2.x -= fDiff;
                rTmp2.width += fDiff; 
            }

            if ((rgBounds[1].x + rgBounds[1].width) > (rFrm.x + rFrm.width)) {
                fDiff = (rgBounds[1].x + rgBounds[1].width) - 
                    (rFrm.x + rFrm.width);
                rTmp2.width += fDiff;
            }

            if ((rgBounds[1].y + rgBounds[1].height) > (rFrm.y + rFrm.height)) {
                fDiff = (rgBounds[1].y + rgBounds[1].height) - 
                    (rFrm.y + rFrm.height);
                // An extra 4 pixels of room is kept below the lowest resource group.
                rTmp2.height += fDiff + 4;
            }
            Rectangle2D.union(rMax, rTmp2, rMax);
        }
        
        Shape s = null;
        // The node's outline shape: a rounded rectangle with the styled arc size for shape 2, an
        // ellipse for 3, and a plain rectangle for any other value. Hit tests, the background
        // fill, the border, the clip and the shadow all use this shape.
        switch (_iborderShape) {
            case 2:
                s = new RoundRectangle2D.Float(
                    rFrm.x, 
                    rFrm.y, 
                    rFrm.width, 
                    rFrm.height,
                    _fRoundedArcSize,
                    _fRoundedArcSize);
                break;
            case 3:
                s = 
                    new Ellipse2D.Float(rFrm.x, rFrm.y, rFrm.width, rFrm.height);
                break;
            default:
                s = new Rectangle2D.Float(rFrm.x, rFrm.y, rFrm.width, rFrm.height);
                break;
        }
        Rectangle rBigNodeESBtn = null;
        // Only ordinary big nodes get the expand/shrink button. Its icon shows the action that a
        // click would perform.
        if (n.isBigNode() 
            && (n.getGroupType() == null 
                || n.getGroupType().intValue() == 0)
           ) {
            ImageIcon img = null;
            if (isExpanded())
                img = _shrinkIcon;
            else
                img = _expandIcon;
            if (img != null) {
                // The button sits 2 pixels inside the frame's right edge and is centred
                // vertically. A frame at y 100 with height 40 and a 12-pixel icon gives y = 100 +
                // 20 - 6 = 114.
                rBigNodeESBtn = 
                    new Rectangle(
                        (int)(rFrm.x + rFrm.width - 2),
                        (int)(rFrm.y + rFrm.height / 2 - img.getIconHeight() / 2),
                        img.getIconWidth(),
                        img.getIconHeight());
                
                rTmp2.setFrame(rTmp1);
                rTmp2.width += rBigNodeESBtn.width - 2; 
                Rectangle2D.union(rMax, rTmp2, rMax);
            }
        }
        Rectangle rShortCutBtn = null;
        // The shortcut button is centred on the frame's bottom-right corner. A frame ending at
        // (300, 140) with a 16x16 icon gives a button at (292, 132).
        if (n.hasShortCut()) {
            if (_shortcutIcon != null) {
                rShortCutBtn = 
                    new Rectangle(
                        (int)(rFrm.x + rFrm.width - _shortcutIcon.getIconWidth() / 2),
                        (int)(rFrm.y + rFrm.height - _shortcutIcon.getIconHeight() / 2),
                        _shortcutIcon.getIconWidth(),
                        _shortcutIcon.getIconHeight());
                
                // When visible resource groups reach the button, it is pushed 1 pixel past their
                // right edge. A group bounds ending at x 120 with the button at 110 moves the
                // button to 121.
                if (rgBounds[0] != null) {
                    if (rShortCutBtn.x <= rgBounds[0].x + rgBounds[0].width) {
                        rShortCutBtn.x = 
                            (int)(
                                rShortCutBtn.x 
                                + ((rgBounds[0].x + rgBounds[0].width) - rShortCutBtn.x + 1));
                    }
                }
                rTmp2.setFrame(rTmp1);
                rTmp2.width +=  1f * rShortCutBtn.width / 2; 
                rTmp2.height += 1f * rShortCutBtn.height / 2;
                Rectangle2D.union(rMax, rTmp2, rMax);
            }
        }
        // The print bounds start as the frame and are then grown by each button, the visible
        // resource groups and the shadow. getPrintBounds2D and getWidth/getHeight report these
        // bounds.
        r = new Rectangle2D.Float();
        r.setFrame(rFrm);
        aShadow = new Area(s);
        // The repaint rectangle is already set only for an expanded big node with visible
        // children. Otherwise it starts from the print bounds.
        if (rRepaint.width <= 0)
            rRepaint.setFrame(r);
        else
            Rectangle2D.union(rRepaint, r, rRepaint);
        
        if (rBigNodeESBtn != null) {
            Rectangle2D.union(rRepaint, rBigNodeESBtn, rRepaint);
            Rectangle2D.union(r, rBigNodeESBtn, r);
        }
        if (rShortCutBtn != null) {
            Rectangle2D.union(rRepaint, rShortCutBtn, rRepaint);
            Rectangle2D.union(r, rShortCutBtn, r);
        }
        if (rgBounds[0] != null) {
            
            Rectangle2D.union(rRepaint, rgBounds[0], rRepaint);
            Rectangle2D.union(r, rgBounds[0], r); 
        }
        
        // The shadow is the outline moved 4 pixels right and down. The outline is subtracted from
        // it later, so only the visible rim is filled.
        AffineTransform at = new AffineTransform();
        at.translate(ShadowTranslation, ShadowTranslation);
        aShadow.transform(at);
        Area aS = new Area(s);
        if (_bHasShadow) {
            Rectangle2D.union(r, aShadow.getBounds2D(), r); 
            rTmp2.setFrame(rTmp1);
            rTmp2.width += ShadowTranslation; 
            rTmp2.height += ShadowTranslation; 
            Rectangle2D.union(rMax, rTmp2, rMax);
        }
        // selection ring: the shape scaled up around its center, minus the shape itself
        Area aSelection = new Area(s);
        if (_bHasShadow)
            aSelection.add(aShadow);
        
        // The selection ring is the outline, plus the shadow when there is one, scaled so that its
        // bounds grow by 6.5 plus the border thickness, then moved back to its old centre. Scaling
        // is done about the origin, which moves the shape, so the recentring is needed. A 100x40
        // shape with border 1 becomes 107.5x47.5, about 3.75 pixels past each side.
        Rectangle2D r2dOrig = aSelection.getBounds2D();
        at = new AffineTransform();
        double selectionWidth = (6.5 + _iborderThickness);
        at.scale(
            (r2dOrig.getWidth() + selectionWidth) / r2dOrig.getWidth(),
            (r2dOrig.getHeight() + selectionWidth) / r2dOrig.getHeight());
        aSelection.transform(at);
        Rectangle2D r2dNew = aSelection.getBounds2D();
        at = new AffineTransform();
        at.translate(
            r2dOrig.getCenterX() - r2dNew.getCenterX(),
            r2dOrig.getCenterY() - r2dNew.getCenterY());
        aSelection.transform(at);
        // The ring is hollowed out so that filling it never covers the node itself or its shadow.
        aSelection.subtract(aS);
        if (_bHasShadow)
            aSelection.subtract(aShadow);
        // Without this subtraction a semi-transparent node would show the shadow through its own
        // body.
        aShadow.subtract(aS);
        boolean bDrawn = false;
        BufferedImage bi = null;
        // older OS versions get the background image pre-rendered into a clipped buffer
        if (_ebkImage != null && _dOSVer < 10.4) {
            int bmHorDM = 1;
            int bmVerDM = 1;
            if (_bLayoutImage) {
                if (_iBitmapLayout == 4
                    || _iBitmapLayout == 5)
                    bmVerDM = _iBitmapLayout;
                else
                    bmHorDM = _iBitmapLayout;
            }
            Image image = null;
            if (_ebkImage != null) {
                if (_ebkImage instanceof ExtImageIcon) {
                    image = ((ExtImageIcon)_ebkImage).getImage();
                }
                else if (_ebkImage instanceof ExtIcon) {
                    image = ((ExtIcon)_ebkImage).getImage();
                }
            }
            // The buffer covers the shape's bounding box, is translated so shape coordinates can
            // be used, and is clipped to the shape. The image therefore never spills over curved
            // corners.
            bi = 
                new BufferedImage(
                    s.getBounds().width, 
                    s.getBounds().height, 
                    BufferedImage.TYPE_INT_ARGB);
            Graphics2D big = bi.createGraphics();
            // SRC composite writes image pixels, alpha included, straight into the empty buffer.
            big.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC));
            big.translate(-s.getBounds().x, -s.getBounds().y);
            big.setClip(s);
            updateImageLater obs = null;
            // An observer is attached only when the drawing context's observer is a map component,
            // because only that can redraw the node once the image arrives.
            if (dc.imgObserver instanceof CMapComponent)
            	obs = new updateImageLater((CMapComponent)dc.imgObserver);
            bDrawn =
                CoreGraphicsUtils.drawImage(
                    big,
                    rBM.x,
                    rBM.y,
                    rBM.width,
                    rBM.height,
                    image,
                    _ebkImage.getIconWidth(),
                    _ebkImage.getIconHeight(),
                    _iBitmapDM,
                    bmHorDM,
                    bmVerDM,
                    obs);
            // A completed draw needs no later redraw, so the observer is disarmed.
            if (bDrawn) {
            	if (obs != null)
            		obs._cmc = null;
            }
        }
        // Rounded to the nearest pixel: a print width of 120.4 gives 120, and 120.5 gives 121.
        _CalcWidth = (int)(r.width + 0.5);
        _CalcHeight = (int)(r.height + 0.5);
        _r = r;
        _rFrm = rFrm;
        _rBM = rBM;
        _rIn = rIn;
        _aShadow = aShadow;
        _aSelection = aSelection;
        _rBigNodeESBtn = rBigNodeESBtn;
        _rShortcutBtn = rShortCutBtn;
        _boundShape = s;
        _bi = bi;
        _ptTxtOrigin = ptTxtOrigin;
        _rMaxBnds = rMax;
        _rBigNodeBnds = rBigNodeBounds;
        _rgBnds = rgBounds[0];
        // One transient table per drawing context. It is created on demand and cleared on every
        // layout; moveBy treats its presence as proof that cached geometry exists for that
        // context.
        Hashtable ht = (Hashtable) getTrans(dc);
        if (ht == null) {
            ht = new Hashtable(11);            
            putTrans(dc, ht);
        }
        ht.clear();

        
 
        ObjectId contID = getGraphicalContainerId();
        // A nested node asks its parent big node to lay itself out again, so that the parent's
        // frame follows the child's new size. That happens only outside the first pass, when the
        // flag allows it, and when the parent is an ordinary big node. The parent's repaint area
        // is merged into this node's.
        if (
            !dc.bFirstPass 
            && bRecomputeParent
            && n.getParentBigNodeRef() != null
            && (n.getParentBigNodeRef().getGroupType() == null
                    || n.getParentBigNodeRef().getGroupType().intValue() == 0)) {
        	try {
        		GraphicalNode gn = null;
        		if (contID != null)
        			gn = (GraphicalNode) n.getParentBigNodeRef().getGraphicalRepRef(contID);
        		else
        			gn = (GraphicalNode) n.getParentBigNodeRef().getSelectedGraphicalRepRef();
        		gn.computeGraphicalData(dc);
        		Rectangle2D.Float r2DTmp = gn.getRepaintBounds(dc);
                if (r2DTmp != null) {
                    Rectangle2D.union(rRepaint, r2DTmp, rRepaint);
                }
        	}
        	catch (Exception xcp) {
                
                System.out.println("Stacktrace from :GraphicalNode::computeGraphicalData");
                
                xcp.printStackTrace();
            }
        }
        // The repaint rectangle is inflated by 40 pixels on every side, 80 in total per dimension,
        // to cover anti-aliasing, selection rings and labels drawn outside the computed shapes.
        rRepaint.x -= DEFAULT_X * 4;
        rRepaint.y -= DEFAULT_Y * 4;
        rRepaint.width += DEFAULT_X * 8;
        rRepaint.height += DEFAULT_Y * 8;
        _rRepaint = rRepaint;
        // Set only after every cached field has been stored, so drawEntity and getBounds will not
        // relayout until updateTransients or a cut/copy resets the flag.
        _bGraphicsComputed = true;
        // On the first pass each nested node's repaint rectangle is merged with this node's. For a
        // GraphicalNode child, getRepaintBounds returns the child's stored rectangle, so the
        // child's repaint area grows in place.
        if (dc.bFirstPass) {
            
            ObjectId id = getGraphicalContainerId();
            Enumeration en = getNodeRef().getNodeWithinBigNodeRefs();
            while (en.hasMoreElements()) { 
                try {
                    Entity ent = (Entity) en.nextElement();
                    GraphicalNode gn = null;
                    if (id != null)
                        gn = (GraphicalNode) ent.getGraphicalRepRef(id);
                    else
                        gn = (GraphicalNode) ent.getSelectedGraphicalRepRef();
                    if (gn != null) {
                        rRepaint = gn.getRepaintBounds(dc);
                        if (rRepaint != null && _rRepaint != null)
                            Rectangle2D.union(rRepaint, _rRepaint, rRepaint);
                    }
                }
                catch (Exception xcp) {
                    
                    System.out.println("Stacktrace from :GraphicalNode::ComputeGraphicalData");
                    
                    xcp.printStackTrace();
                }
            }
        }
        return ht;
    }
    
    /**
     * Returns the cached rectangle itself rather than a copy, and null before the first layout.
     */
    public Rectangle2D.Float getInnerRect() {
        return _rIn;
    }
    
    /**
     * Clears the cached data of every attached resource group for this context before the node's
     * own data, so no group keeps geometry that relies on the old frame.
     */
    @Override
    public void clearComputedData(DrawingContext dc) {

        Vector vrgr = new Vector(11);
        Enumeration en = getNodeRef().getResourceGroupRefs();
        while (en.hasMoreElements())
            vrgr.add(en.nextElement());
        en = getNodeRef().getTransientResourceGroupRefs();
        while (en.hasMoreElements())
            vrgr.add(en.nextElement());
        en = vrgr.elements();
        if (en.hasMoreElements()) {
            ObjectId contID = getGraphicalContainerId();
            while (en.hasMoreElements()) {
                try {
                    ResourceGroup rg = (ResourceGroup) en.nextElement();
                    GraphicalResourceGroup grg = null;
                    if (contID != null)
                        grg = 
                            (GraphicalResourceGroup) rg.getGraphicalRepRef(contID);
                    else
                        grg = 
                            (GraphicalResourceGroup) 
                            rg.getSelectedGraphicalRepRef();
                    grg.clearComputedData(dc);
                }
                catch (Exception xcp) {
                    
                    System.out.println("stack trace in GraphicalNode::clearComputedData");
                    xcp.printStackTrace();
                }
            }
        }
        super.clearComputedData(dc);
    }
    
    /**
     * Moves the centre by the given offset. If no layout has been cached for the context it runs a
     * full layout. Otherwise it shifts every cached rectangle, shape, point, area and resource
     * group by the same offset, which is much cheaper than a relayout.
     */
    @Override
    public void moveBy(DrawingContext dc, int dx, int dy) {

        _x += dx;
        _y += dy;
        setModified();
        // Without a transient table the cached fields may be null or stale, so a full layout is
        // the only safe way to get consistent geometry.
        if (null == getTrans(dc)) {
            computeGraphicalData(dc);
        }
        else {
            _rRepaint.x += dx;
            _rRepaint.y += dy;
            _r.x += dx;
            _r.y += dy;
            _rFrm.x += dx;
            _rFrm.y += dy;
            _rBM.x += dx;
            _rBM.y += dy;
            _rMaxBnds.x += dx;
            _rMaxBnds.y += dy;
            if (_rgBnds != null) {
                _rgBnds.x += dx;
                _rgBnds.y += dy;
            }
            _rIn.x += dx;
            _rIn.y += dy;
            // The outline is moved through its concrete Float type, because Shape itself has no
            // way to move. These three types are the only ones computeGraphicalData creates.
            if (_boundShape instanceof Ellipse2D.Float) {
                Ellipse2D.Float ts = (Ellipse2D.Float)_boundShape;
                ts.x += dx;
                ts.y += dy;
            }
            else
            if (_boundShape instanceof RoundRectangle2D.Float) {
                RoundRectangle2D.Float ts = (RoundRectangle2D.Float)_boundShape;
                ts.x += dx;
                ts.y += dy;
            }
            else
            if (_boundShape instanceof Rectangle2D.Float) {
                Rectangle2D.Float ts = (Rectangle2D.Float)_boundShape;
                ts.x += dx;
                ts.y += dy;
            }
            // The points are changed in place, so any caller holding a point from
            // getConnectionPoints sees the move too; getConnectionPoint hands out clones.
            if (_vCtPts != null && !_vCtPts.isEmpty()) {
                Enumeration en = _vCtPts.elements();
                while (en.hasMoreElements()) {
                    Point pt = (Point)en.nextElement();
                    pt.x += dx;
                    pt.y += dy;
                }
            }
            if (_vResizePts != null && !_vResizePts.isEmpty()) {
                Enumeration en = _vResizePts.elements();
                while (en.hasMoreElements()) {
                    Point pt = (Point)en.nextElement();
                    pt.x += dx;
                    pt.y += dy;
                }
            }
            if (_rBigNodeESBtn != null) {
                _rBigNodeESBtn.x += dx;
                _rBigNodeESBtn.y += dy;
            }
            if (_aShadow != null) {
                AffineTransform at = new AffineTransform();
                at.translate(dx, dy);
                _aShadow.transform(at);
            }
            if (_aSelection != null) {
                AffineTransform at = new AffineTransform();
                at.translate(dx, dy);
                _aSelection.transform(at);
            }
            if (_rShortcutBtn != null) {
                _rShortcutBtn.x += dx;
                _rShortcutBtn.y += dy;
            }
            // Resource groups keep their own geometry, so each one is moved by the same offset
            // rather than being placed again.
            Vector vrgr = new Vector(11);
            Enumeration en = getNodeRef().getResourceGroupRefs();
            while (en.hasMoreElements())
                vrgr.add(en.nextElement());
            en = getNodeRef().getTransientResourceGroupRefs();
            while (en.hasMoreElements())
                vrgr.add(en.nextElement());
            en = vrgr.elements();
            ObjectId contID = getGraphicalContainerId();
            while (en.hasMoreElements()) {
                try {
                    ResourceGroup rg = (ResourceGroup) en.nextElement();
                    GraphicalResourceGroup grg = null;
                    if (contID != null)
                        grg = 
                            (GraphicalResourceGroup) rg.getGraphicalRepRef(contID);
                    else
                        grg = 
                            ((GraphicalResourceGroup) 
                                rg.getSelectedGraphicalRepRef());
                    if (grg != null)
                        grg.moveBy(dc, dx, dy);
                }
                catch (Exception xcp) {
                    xcp.printStackTrace();
                }
            }
        }
    }
    /**
     * Lays out the nested nodes of a big node and returns the union of the bounds of the visible
     * ones, or null when none are visible. The union of their repaint areas and of their maximum
     * bounds, hidden children included, is written into the two rectangles supplied by the caller.
     */
    public Rectangle2D.Float computeChildBounds(
        DrawingContext dc, 
        Rectangle2D rRepaintBounds, 
        Rectangle2D rAllPossible) {

        Rectangle2D.Float rChildBounds = null;
        Rectangle2D.Float rChildRepaint = null;
        Rectangle2D.Float rChildMax = null;
        ObjectId id = getGraphicalContainerId();
        Enumeration en = getNodeRef().getNodeWithinBigNodeRefs();
        while (en.hasMoreElements()) { 
            try {
                Entity ent = (Entity) en.nextElement();
                GraphicalNode gn = null;
                if (id != null)
                    gn = (GraphicalNode) ent.getGraphicalRepRef(id);
                else
                    gn = (GraphicalNode) ent.getSelectedGraphicalRepRef();
                
                // Outside the first pass each child is laid out first, with its parent-recompute
                // flag switched off so it does not call this node's layout again from within.
                if (!dc.bFirstPass) {
                	gn.setRecomputeParent(false);
                	gn.computeGraphicalData(dc);
                	gn.setRecomputeParent(true);
                }
                // Maximum bounds are merged for every child, visible or not, so the space a hidden
                // child could need is still counted.
                Rectangle2D MaxBnds = gn.getAllPossibleBounds2D(dc);
                if (MaxBnds != null) {
                    if (rChildMax == null) {
                        rChildMax = new Rectangle2D.Float();
                        rChildMax.setFrame(MaxBnds);                        
                    }
                    else {
                        Rectangle2D.union(rChildMax, MaxBnds, rChildMax);
                    }
                }
                Rectangle2D tmpBnds = gn.getBounds2D(dc);
                // Only visible children shape the big node's frame and repaint area.
                if (tmpBnds != null && gn.isVisible()) {
                    if (rChildBounds == null) {
                        rChildBounds = new Rectangle2D.Float();
                        rChildBounds.setFrame(tmpBnds);                        
                    }
                    else {
                        Rectangle2D.union(rChildBounds, tmpBnds, rChildBounds);
                    }
                    tmpBnds = gn.getRepaintBounds(dc);
                    if (tmpBnds != null) {
                        if (rChildRepaint == null) {
                            rChildRepaint = new Rectangle2D.Float();
                            rChildRepaint.setFrame(tmpBnds);                            
                        }
                        else {
                            Rectangle2D.union(rChildRepaint, tmpBnds, rChildRepaint);                            
                        }
                    }                    
                }
            }
            catch (Exception xcp) {
                
                System.out.println("Stacktrace from :GraphicalNode::ComputeChildBounds");
                
                xcp.printStackTrace();
            }
        }
        // The caller's rectangles are changed only when at least one child gave a value; otherwise
        // they keep what the caller put in.
        if (rChildRepaint != null)
            rRepaintBounds.setFrame(rChildRepaint);
        if (rChildMax != null)
            rAllPossible.setFrame(rChildMax); 
        return rChildBounds;
    }
    /**
     * Places every resource group of the node into a left, right or bottom column around the
     * frame. It returns two rectangles: index 0 bounds the visible groups as placed, and index 1
     * bounds the space that all groups, hidden included, would take. Either is null when its
     * column set is empty.
     */
    public Rectangle2D.Float[] computeResourceGroupInfo(
        DrawingContext dc,
        Rectangle2D.Float rOut,
        Rectangle2D.Float rIn,
        int iResGrpLeftAlign,
        int iResGrpRightAlign,
        int iResGrpBottomAlign) {

        Rectangle2D.Float[] rgBounds = new Rectangle2D.Float[2];
        Rectangle2D.Float rLeftGRG = new Rectangle2D.Float();
        Rectangle2D.Float rRightGRG = new Rectangle2D.Float();
        Rectangle2D.Float rBottomGRG = new Rectangle2D.Float();
        Rectangle2D.Float rLeftGRGMax = new Rectangle2D.Float();
        Rectangle2D.Float rRightGRGMax = new Rectangle2D.Float();
        Rectangle2D.Float rBottomGRGMax = new Rectangle2D.Float();
        int iNumLeftGRGs = 0;
        int iNumRightGRGs = 0;
        int iNumBottomGRGs = 0;
        int iNumLeftGRGsMax = 0;
        int iNumRightGRGsMax = 0;
        int iNumBottomGRGsMax = 0;
        
        Vector vrgr = new Vector(11);
        Enumeration en = getNodeRef().getResourceGroupRefs();
        while (en.hasMoreElements())
            vrgr.add(en.nextElement());
        en = getNodeRef().getTransientResourceGroupRefs();
        while (en.hasMoreElements())
            vrgr.add(en.nextElement());
        en = vrgr.elements();
        if (en.hasMoreElements()) {
            ObjectId contID = getGraphicalContainerId();
            Vector vGRGs = new Vector(11);
            Rectangle2D.Float rgrg = new Rectangle2D.Float();
            Rectangle2D.Float rgrgMax = new Rectangle2D.Float();
            boolean bVisible = false;
            while (en.hasMoreElements()) {
                try {
                    ResourceGroup rg = (ResourceGroup) en.nextElement();
                    GraphicalResourceGroup grg = null;
                    if (contID != null)
                        grg = 
                            (GraphicalResourceGroup) rg.getGraphicalRepRef(contID);
                    else
                        grg = 
                            (GraphicalResourceGroup) 
                            rg.getSelectedGraphicalRepRef();
                    // Hidden groups are still laid out and counted in the maximum bounds, but are
                    // neither sorted nor placed.
                    bVisible = grg.isVisible();
                    grg.computeGraphicalData(dc);
                    rgrgMax.setFrame(grg.getAllPossibleBounds2D(dc));
                    if (bVisible) {
                        
                        // The group's current print bounds give the cell size of its column; every
                        // cell in a column uses the largest width and height found.
                        rgrg.setFrame(grg.getPrintBounds2D(dc));
                        
                        // keep the visible groups sorted by icon name / MIME type
                        int ig = 0;
                        String grgName = grg.getIconName();
                        MIMEType grgMT = grg.getMIMETypeRef();
                        if (grgName == null) {
                            if (grgMT != null)
                                grgName = grgMT.toString();
                            else
                                grgName = "x-unknown/x-unknown";                            
                        }
                        // Each visible group is inserted before the first one whose icon name, or
                        // MIME type when it has no icon name, sorts after it. Existing [a, c] plus
                        // b gives [a, b, c], and equal names keep their arrival order.
                        for (ig = 0; ig < vGRGs.size(); ig++) {
                            GraphicalResourceGroup oldgrg = 
                                (GraphicalResourceGroup) vGRGs.elementAt(ig);
                            String OldgrgName = oldgrg.getIconName();
                            MIMEType OldgrgMT = oldgrg.getMIMETypeRef();
                            if (OldgrgName == null) {
                                if (OldgrgMT != null)
                                    OldgrgName = OldgrgMT.toString();
                                else
                                    OldgrgName = "x-unknown/x-unknown";
                            }
                            if (OldgrgName.compareTo(grgName) > 0)
                                break;
                        }
                        vGRGs.insertElementAt(grg, ig);
                    }
                    StyleSheet ssGRG = grg.getStyleSheet();
                    // Placement 2 is the left column, 3 the right column, and 5 the bottom row.
                    // Any other value, or a missing one, is treated as the bottom row.
                    Integer iPlacement = (Integer) dc.get("nlk.base.graphicalresourcegroup.placement", ssGRG);
                    if (iPlacement == null 
                        || (iPlacement.intValue() != 5
                            && iPlacement.intValue() != 3
                            && iPlacement.intValue() != 2))
                        iPlacement = Integer.valueOf(5); 
                    switch (iPlacement.intValue()) {
                        case 3:
                            if (bVisible) {
                                if(rRightGRG.width < rgrg.width)
                                    rRightGRG.width = rgrg.width;
                                if (rRightGRG.height < rgrg.height)
                                    rRightGRG.height = rgrg.height;
                                iNumRightGRGs++;
                            }
                            if(rRightGRGMax.width < rgrgMax.width)
                                rRightGRGMax.width = rgrgMax.width;
                            if (rRightGRGMax.height < rgrgMax.height)
                                rRightGRGMax.height = rgrgMax.height;
                            iNumRightGRGsMax++;
                            break;
                        case 2:
                            if (bVisible) {
                                if(rLeftGRG.width < rgrg.width)
                                    rLeftGRG.width = rgrg.width;
                                if (rLeftGRG.height < rgrg.height)
                                    rLeftGRG.height = rgrg.height;
                                iNumLeftGRGs++;
                            }
                            if(rLeftGRGMax.width < rgrgMax.width)
                                rLeftGRGMax.width = rgrgMax.width;
                            if (rLeftGRGMax.height < rgrgMax.height)
                                rLeftGRGMax.height = rgrgMax.height;
                            iNumLeftGRGsMax++;
                            break;
                        default:
                            if (bVisible) {
                                if(rBottomGRG.width < rgrg.width)
                                    rBottomGRG.width = rgrg.width;
                                if (rBottomGRG.height < rgrg.height)
                                    rBottomGRG.height = rgrg.height;
                                iNumBottomGRGs++;
                            }
                            if(rBottomGRGMax.width < rgrgMax.width)
                                rBottomGRGMax.width = rgrgMax.width;
                            if (rBottomGRGMax.height < rgrgMax.height)
                                rBottomGRGMax.height = rgrgMax.height;
                            iNumBottomGRGsMax++;
                            break;
                    }
                }
                catch (Exception xcp) {
                    
                    System.out.println("stack trace in GraphicalNode::ComputeResourceGroupInfo");
                    xcp.printStackTrace();
                }
            }
            
            // Cells overlap by one pixel so neighbouring borders share a line. Three 16-pixel
            // cells give a column height of (16 - 1) * 3 + 1 = 46, with cells at offsets 0, 15 and
            // 30.
            float grgLHeight = 
                (rLeftGRG.height - 1) * iNumLeftGRGs + 1;
            float grgLHeightMax = 
                (rLeftGRGMax.height - 1) * iNumLeftGRGsMax + 1;
            float fLeftX;
            float fLeftY;
            float fLeftXMax;
            float fLeftYMax;
            // The left column sits just outside the chosen edge. Top, bottom and centre variants
            // align it to the outer frame or to the inner rectangle. The default centres it on the
            // inner height but measures from the frame's top.
            switch (iResGrpLeftAlign) {
                case RG_ALIGN_OUTTER_TOP:
                    fLeftX = rOut.x - rLeftGRG.width;
                    fLeftY = rOut.y;
                    fLeftXMax = rOut.x - rLeftGRGMax.width;
                    fLeftYMax = rOut.y;
                    break;
                case RG_ALIGN_OUTTER_BOTTOM:
                    fLeftX = rOut.x - rLeftGRG.width;
                    fLeftY = rOut.y + rOut.height - grgLHeight;
                    fLeftXMax = rOut.x - rLeftGRGMax.width;
                    fLeftYMax = rOut.y + rOut.height - grgLHeightMax;
                    break;
                case RG_ALIGN_INNER_TOP:
                    fLeftX = rIn.x - rLeftGRG.width;
                    fLeftY = rIn.y;
                    fLeftXMax = rIn.x - rLeftGRGMax.width;
                    fLeftYMax = rIn.y;
                    break;
                case RG_ALIGN_INNER_CENTER:
                    fLeftX = rIn.x - rLeftGRG.width;
                    fLeftY = rIn.y + (rIn.height - grgLHeight) / 2;
                    fLeftXMax = rIn.x - rLeftGRGMax.width;
                    fLeftYMax = rIn.y + (rIn.height - grgLHeightMax) / 2;
                    break;
                case RG_ALIGN_INNER_BOTTOM:
                    fLeftX = rIn.x - rLeftGRG.width;
                    fLeftY = rIn.y + rIn.height - grgLHeight;
                    fLeftXMax = rIn.x - rLeftGRGMax.width;
                    fLeftYMax = rIn.y + rIn.height - grgLHeightMax;
                    break;
                default:
                    fLeftX = rOut.x - rLeftGRG.width;
                    fLeftY = rOut.y + (rIn.height - grgLHeight) / 2;
                    fLeftXMax = rOut.x - rLeftGRGMax.width;
                    fLeftYMax = rOut.y + (rIn.height - grgLHeightMax) / 2;
                    break;
            }
            rLeftGRG.x = fLeftX;
            rLeftGRG.y = fLeftY;
            rLeftGRGMax.x = fLeftXMax;
            rLeftGRGMax.y = fLeftYMax;
            
            float grgRHeight = 
                (rRightGRG.height - 1) * iNumRightGRGs + 1;
            float grgRHeightMax = 
                (rRightGRGMax.height - 1) * iNumRightGRGsMax + 1;
            float fRightX;
            float fRightY;
            float fRightXMax;
            float fRightYMax;
            // The right column starts at the right edge of the frame or inner rectangle, with the
            // same vertical choices as the left column.
            switch (iResGrpRightAlign) {
                case RG_ALIGN_OUTTER_TOP:
                    fRightX = rOut.x + rOut.width;
                    fRightY = rOut.y;
                    fRightXMax = rOut.x + rOut.width;
                    fRightYMax = rOut.y;
                    break;
                case RG_ALIGN_OUTTER_BOTTOM:
                    fRightX = rOut.x + rOut.width;
                    fRightY = rOut.y + rOut.height - grgRHeight;
                    fRightXMax = rOut.x + rOut.width;
                    fRightYMax = rOut.y + rOut.height - grgRHeightMax;
                    break;
                case RG_ALIGN_INNER_TOP:
                    fRightX = rIn.x + rIn.width;
                    fRightY = rIn.y;
                    fRightXMax = rIn.x + rIn.width;
                    fRightYMax = rIn.y;
                    break;
                case RG_ALIGN_INNER_CENTER:
                    fRightX = rIn.x + rIn.width;
                    fRightY = rIn.y + (rIn.height - grgRHeight) / 2;
                    fRightXMax = rIn.x + rIn.width;
                    fRightYMax = rIn.y + (rIn.height - grgRHeightMax) / 2;
                    break;
                case RG_ALIGN_INNER_BOTTOM:
                    fRightX = rIn.x + rIn.width;
                    fRightY = rIn.y + rIn.height - grgRHeight;
                    fRightXMax = rIn.x + rIn.width;
                    fRightYMax = rIn.y + rIn.height - grgRHeightMax;
                    break;
                default:
                    fRightX = rOut.x + rOut.width;
                    fRightY = rOut.y + (rIn.height - grgRHeight) / 2;
                    fRightXMax = rOut.x + rOut.width;
                    fRightYMax = rOut.y + (rIn.height - grgRHeightMax) / 2;
                    break;
            }
            rRightGRG.x = fRightX;
            rRightGRG.y = fRightY;
            rRightGRGMax.x = fRightXMax;
            rRightGRGMax.y = fRightYMax;
            
            // The bottom row's width uses the same one-pixel overlap: three 16-pixel cells span 46
            // pixels.
            float grgBWidth = 
                (rBottomGRG.width - 1) * iNumBottomGRGs + 1;
            float grgBWidthMax = 
                (rBottomGRGMax.width - 1) * iNumBottomGRGsMax + 1;
            float fBottomX;
            float fBottomY;
            float fBottomXMax;
            float fBottomYMax;
            switch (iResGrpBottomAlign) {
                case RG_ALIGN_INNER_RIGHT:
                    fBottomX = rIn.x + rIn.width - grgBWidth;
                    fBottomY = rIn.y + rIn.height;
                    fBottomXMax = rIn.x + rIn.width - grgBWidthMax;
                    fBottomYMax = rIn.y + rIn.height;
                    // The inner-bottom placements add 4 pixels to the frame passed in, so the
                    // caller's frame grows to make room below the inner rectangle.
                    rOut.height += 4;
                    break;
                case RG_ALIGN_INNER_CENTER:
                    fBottomX = rIn.x + (rIn.width - grgBWidth) / 2;
                    fBottomY = rIn.y + rIn.height;
                    fBottomXMax = rIn.x + (rIn.width - grgBWidthMax) / 2;
                    fBottomYMax = rIn.y + rIn.height;
                    rOut.height += 4;
                    break;
                case RG_ALIGN_INNER_LEFT:
                    fBottomX = rIn.x;
                    fBottomY = rIn.y + rIn.height;
                    fBottomXMax = rIn.x;
                    fBottomYMax = rIn.y + rIn.height;
                    rOut.height += 4;
                    break;
                case RG_ALIGN_OUTTER_CENTER:
                    fBottomX = rOut.x + (rOut.width - grgBWidth) / 2;
                    fBottomY = rOut.y + rOut.height;
                    fBottomXMax = rOut.x + (rOut.width - grgBWidthMax) / 2;
                    fBottomYMax = rOut.y + rOut.height;
                    break;
                case RG_ALIGN_OUTTER_LEFT:
                    fBottomX = rOut.x;
                    fBottomY = rOut.y + rOut.height;
                    fBottomXMax = rOut.x;
                    fBottomYMax = rOut.y + rOut.height;
                    break;
                case RG_ALIGN_OUTTER_RIGHT:
                    fBottomX = rOut.x + rOut.width - grgBWidth;
                    fBottomY = rOut.y + rOut.height;
                    fBottomXMax = rOut.x + rOut.width - grgBWidthMax;
                    fBottomYMax = rOut.y + rOut.height;
                    break;
                default:
                    fBottomX = rOut.x + (rOut.width - grgBWidth) / 2;
                    fBottomY = rOut.y + rOut.height;
                    fBottomXMax = rOut.x + (rOut.width - grgBWidthMax) / 2;
                    fBottomYMax = rOut.y + rOut.height;
                    break;
            }
            rBottomGRG.x = fBottomX;
            rBottomGRG.y = fBottomY;
            rBottomGRGMax.x = fBottomXMax;
            rBottomGRGMax.y = fBottomYMax;
            
            
            // Second pass: the sorted visible groups are given their cells in order, each one
            // stepping one cell minus a pixel down its column or along the bottom row.
            en = vGRGs.elements();
            
            while (en.hasMoreElements()) {
                GraphicalResourceGroup grg = (GraphicalResourceGroup) en.nextElement();
                StyleSheet ssGRG = grg.getStyleSheet();
                Integer iPlacement = (Integer) dc.get("nlk.base.graphicalresourcegroup.placement", ssGRG);
                if (iPlacement == null 
                    || (iPlacement.intValue() != 5
                        && iPlacement.intValue() != 3
                        && iPlacement.intValue() != 2))
                    iPlacement = Integer.valueOf(5); 
                switch (iPlacement.intValue()) {
                    case 3:
                        rgrg.setFrame(fRightX, fRightY, rRightGRG.width, rRightGRG.height);
                        grg.setBounds(dc, rgrg);
                        fRightY += (rRightGRG.height - 1);
                        break;
                    case 2:
                        rgrg.setFrame(fLeftX, fLeftY, rLeftGRG.width, rLeftGRG.height);
                        grg.setBounds(dc, rgrg);
                        fLeftY += (rLeftGRG.height - 1);
                        break;
                    default:
                        rgrg.setFrame(fBottomX, fBottomY, rBottomGRG.width, rBottomGRG.height);
                        grg.setBounds(dc, rgrg);
                        fBottomX += (rBottomGRG.width - 1);
                        break;
                }                
            }
            
            // The column sizes are set to the stacked extents before the three columns are merged
            // into the returned bounds.
            rLeftGRG.height = grgLHeight;
            rRightGRG.height = grgRHeight;
            rBottomGRG.width = grgBWidth;
            if (iNumLeftGRGs > 0) {
                if (rgBounds[0] == null)
                    rgBounds[0] = rLeftGRG;
                else
                    Rectangle2D.union(rgBounds[0], rLeftGRG, rgBounds[0]);
            }
            if (iNumRightGRGs > 0) {
                if (rgBounds[0] == null)
                    rgBounds[0] = rRightGRG;
                else
                    Rectangle2D.union(rgBounds[0], rRightGRG, rgBounds[0]);
            }
            if (iNumBottomGRGs > 0) {
                if (rgBounds[0] == null)
                    rgBounds[0] = rBottomGRG;
                else
                    Rectangle2D.union(rgBounds[0], rBottomGRG, rgBounds[0]);
            }
            rLeftGRGMax.height = grgLHeightMax;
            rRightGRGMax.height = grgRHeightMax;
            rBottomGRGMax.width = grgBWidthMax;
            if (iNumLeftGRGsMax > 0) {
                if (rgBounds[1] == null)
                    rgBounds[1] = rLeftGRGMax;
                else
                    Rectangle2D.union(rgBounds[1], rLeftGRGMax, rgBounds[1]);
            }
            if (iNumRightGRGsMax > 0) {
                if (rgBounds[1] == null)
                    rgBounds[1] = rRightGRGMax;
                else
                    Rectangle2D.union(rgBounds[1], rRightGRGMax, rgBounds[1]);
            }
            if (iNumBottomGRGsMax > 0) {
                if (rgBounds[1] == null)
                    rgBounds[1] = rBottomGRGMax;
                else
                    Rectangle2D.union(rgBounds[1], rBottomGRGMax, rgBounds[1]);
            }
        }
        return rgBounds;
    }
    /**
     * Draws from the cached layout, running a layout first when none is valid. Layers are drawn in
     * this order: selection ring, shadow, background, image (before or after the text, depending
     * on draw mode), text, border, buttons, text cursor, and resource groups. The composite is
     * reset to opaque at the end.
     */
    @Override
    public void drawEntity(DrawingContext dc) {

        if (!_bGraphicsComputed)
            computeGraphicalData(dc);
        if (!isVisible())
            return;
        // Detail is dropped when the scaled shape is 5 pixels or less in either dimension. A
        // 40-pixel node at scale 0.1 is 4 pixels, so its selection, shadow, image, buttons and
        // cursor are skipped and the text is drawn as a grey block.
        boolean bLargeEnoughToDraw = dc.bDrawNodeContents;
        Rectangle r = _boundShape.getBounds();
        if (bLargeEnoughToDraw) {
            if (r.width * dc.dScaleFactor <= 5 || r.height * dc.dScaleFactor <= 5)
                bLargeEnoughToDraw = false;
        }
        Node n = getNodeRef();
        // An expanded big node shows its children instead of its own text. Setting mode 3 here
        // lasts until the next layout reads the mode from the style map again.
        if (n.isBigNode() && isExpanded()) { 
            _iDrawMode = 3;
        }
        String sName = DrawingContext.findSelectionName(dc.htSelected, this);
        
        if (bLargeEnoughToDraw && !dc.bDrawSimple && sName != null) {
            Color selColor = DrawingContext.getSelectionColor(sName, dc.htSelected);
            if (selColor != null && _aSelection != null) {
                dc.graphics.setColor(selColor);
                dc.graphics.fill(_aSelection);
                if (sName != "__default.name__") {
                        dc.graphics.setFont(new Font("Arial", Font.PLAIN, 10));
                        TextLayout tl = new TextLayout(sName, dc.graphics.getFont(), dc.graphics.getFontRenderContext());
                        // The selection name is drawn 7 pixels right of the print bounds, level
                        // with their top.
                        tl.draw(dc.graphics, _r.x + _r.width + fSelBorder / 2 + 2, _r.y);
                }
            }
        }
        
        // The shadow is filled before the node's transparency is applied, so it is always drawn
        // opaque.
        if (bLargeEnoughToDraw && !dc.bDrawSimple 
            && _bHasShadow 
            && !_shadowColor.isTransparent() 
            && _aShadow != null) {
            dc.graphics.setColor(_shadowColor);
            dc.graphics.fill(_aShadow);
        }
        // The node's transparency level applies to everything drawn after this point, resource
        // groups included, until the composite is reset at the end.
        AlphaComposite transparency = 
            AlphaComposite.getInstance(
                AlphaComposite.SRC_OVER,
                this.getTransparencyLevel());
        dc.graphics.setComposite(transparency);
        
        if (_bkColor != null && !_bkColor.isTransparent())
            drawBKColor(dc, _bkColor, _boundShape);
        // In draw mode 1 the image is drawn before the text, so the text appears over the image.
        // Bitmap mode 1 draws no image at all.
        if (bLargeEnoughToDraw && !dc.bDrawSimple && _iBitmapDM != 1 
            && _iDrawMode == 1) {
            if (_dOSVer >= 10.4 && _ebkImage != null) {
                Shape oldClip = dc.graphics.getClip();
                Area aTmp = new Area(_boundShape);
                // The clip is the node outline intersected with any clip already in force, so the
                // image never paints outside either one.
                if (oldClip != null)
                    aTmp.intersect(new Area(oldClip));
                dc.graphics.setClip(aTmp);
                Image image = null;
                if (_ebkImage != null) {
                    if (_ebkImage instanceof ExtImageIcon) {
                        image = ((ExtImageIcon)_ebkImage).getImage();
                    }
                    else if (_ebkImage instanceof ExtIcon) {
                        image = ((ExtIcon)_ebkImage).getImage();
                    }
                }
                CoreGraphicsUtils.drawImage(
                    dc.graphics,
                    _rBM.x,
                    _rBM.y,
                    _rBM.width,
                    _rBM.height,
                    image,
                    _ebkImage.getIconWidth(),
                    _ebkImage.getIconHeight(),
                    _iBitmapDM,
                    _bmHorDM,
                    _bmVerDM,
                    null);
                dc.graphics.setClip(oldClip);
            }
            else if (_bi != null) {
                dc.graphics.drawImage(_bi, _rBM.x, _rBM.y, null);
            }
        }
        // The graphics origin is moved to the rounded text origin for the draw handler, then moved
        // back, so that later drawing uses unshifted coordinates.
        if (_iDrawMode != 3) {
            int iTransX = (int)(_rIn.x + _ptTxtOrigin.x + 0.5);
            int iTransY = (int)(_rIn.y + _ptTxtOrigin.y + 0.5);
            dc.graphics.translate(iTransX, iTransY);
            if (bLargeEnoughToDraw && !dc.bDrawSimple) {
                if (_tdh != null)
                    _tdh.draw(dc.graphics);
            }
            else {
                // When the node is too small or simple drawing is requested, the text area is
                // filled grey instead of rendering glyphs.
                dc.graphics.setColor(Color.gray);
                dc.graphics.fill(_tdh.getBounds2D());
            }
            dc.graphics.translate(-iTransX, -iTransY);
        }
        // In draw mode 2 the image is drawn after the text and covers it.
        if (bLargeEnoughToDraw && !dc.bDrawSimple && _iBitmapDM != 1 
            && _iDrawMode == 2) {
            if (_dOSVer >= 10.4 && _ebkImage != null) {
                Shape oldClip = dc.graphics.getClip();
                Area aTmp = new Area(_boundShape);
                if (oldClip != null)
                    aTmp.intersect(new Area(oldClip));
                
                Image image = null;
                if (_ebkImage != null) {
                    if (_ebkImage instanceof ExtImageIcon) {
                        image = ((ExtImageIcon)_ebkImage).getImage();
                    }
                    else if (_ebkImage instanceof ExtIcon) {
                        image = ((ExtIcon)_ebkImage).getImage();
                    }
                }
                CoreGraphicsUtils.drawImage(
                    dc.graphics,
                    _rBM.x,
                    _rBM.y,
                    _rBM.width,
                    _rBM.height,
                    image,
                    _ebkImage.getIconWidth(),
                    _ebkImage.getIconHeight(),
                    _iBitmapDM,
                    _bmHorDM,
                    _bmVerDM,
                    null);
                dc.graphics.setClip(oldClip);
            }
            else if (_bi != null) {
                dc.graphics.drawImage(_bi, _rBM.x, _rBM.y, null);
            }
        }
        // Border type 1 draws no border; other types are stroked with the border thickness.
        if (_iborderType != 1 && !_bdColor.isTransparent())
            drawBorder(
                dc, 
                _iborderThickness, 
                _iborderType, 
                _boundShape, 
                _bdColor);
        // Button icons are drawn at their cached rectangles. The expand/shrink icon is chosen
        // again from the current expanded state, in case it changed since the last layout.
        if (bLargeEnoughToDraw && !dc.bDrawSimple) {
        	if (_rBigNodeESBtn != null) {
        		ImageIcon img = null;
        		if (isExpanded())
        			img = _shrinkIcon;
        		else
        			img = _expandIcon;
        		if (img != null)
        			dc.graphics.drawImage(
        				img.getImage(),
        				_rBigNodeESBtn.x,
        				_rBigNodeESBtn.y,
        				null);
        	}
        	if (_rShortcutBtn != null && _shortcutIcon != null) {
        		dc.graphics.drawImage(
        				_shortcutIcon.getImage(), 
        				_rShortcutBtn.x, 
        				_rShortcutBtn.y, 
        				null);
        	}
        }
        
        // The cursor is drawn last among the node's own layers, so that no image or border covers
        // it.
        if (bLargeEnoughToDraw && !dc.bDrawSimple) {
            int iTransX = (int)(_rIn.x + _ptTxtOrigin.x + 0.5);
            int iTransY = (int)(_rIn.y + _ptTxtOrigin.y + 0.5);
            dc.graphics.translate(iTransX, iTransY);
            if (_tdh != null)
                _tdh.drawCursor(dc.graphics);
            dc.graphics.translate(-iTransX, -iTransY);
        }
        // The group under the rollover focus is held back and drawn after all the others, so it
        // stays on top.
        if (!dc.bDrawSimple) {
            Vector vrgr = new Vector(11);
            Enumeration en = getNodeRef().getResourceGroupRefs();
            while (en.hasMoreElements())
                vrgr.add(en.nextElement());
            en = getNodeRef().getTransientResourceGroupRefs();
            while (en.hasMoreElements())
                vrgr.add(en.nextElement());
            en = vrgr.elements();
            ObjectId contID = getGraphicalContainerId();
            GraphicalResourceGroup grgRolloverFocus = null;
            while (en.hasMoreElements()) {
                try {
                    ResourceGroup rg = (ResourceGroup) en.nextElement();
                    GraphicalResourceGroup grg = null;
                    if (contID != null)
                        grg = (GraphicalResourceGroup) rg.getGraphicalRepRef(contID);
                    else
                        grg = (GraphicalResourceGroup) rg.getSelectedGraphicalRepRef();
                    
                    // the rollover group is drawn last so it stays on top
                    if (grg == dc.geRolloverFocus) {
                        grgRolloverFocus = grg;
                        continue;
                    }
                    grg.drawEntity(dc);
                }
                catch (Exception xcp) {                    
                    System.out.println("stack trace in GraphicalConceptMap::drawEntity");
                    xcp.printStackTrace();
                }
            }
            
            if (grgRolloverFocus != null)
                grgRolloverFocus.drawEntity(dc);
        }
        
        // Restores full opacity, so that the next entity drawn with the same graphics is not
        // affected by this node's transparency.
        transparency = 
            AlphaComposite.getInstance(
                AlphaComposite.SRC_OVER, 1.0f);
        dc.graphics.setComposite(transparency);
    }
    /**
     * Returns the outermost collapsed ordinary big node that encloses the given node, or null when
     * every enclosing big node is expanded or is a group. Groups never count as collapsed. With A
     * containing B containing the node, and both A and B collapsed, A is returned.
     */
    public static GraphicalNode getRootCollapsedBigNode(GraphicalNode gn) {

        try {
            if (gn == null)
                return null;
            Node currentBigNode = gn.getNodeRef().getParentBigNodeRef();
            if (currentBigNode == null)
                return null;
            
            GraphicalNode currentGBigNode = null;
            ObjectId contID = gn.getGraphicalContainerId();
            if (contID != null)
                currentGBigNode =
                    (GraphicalNode) 
                    currentBigNode.getGraphicalRepRef(contID);
            else
                currentGBigNode =
                    (GraphicalNode) 
                    currentBigNode.getSelectedGraphicalRepRef();
            // The ancestors are checked before the direct parent, so the outermost collapsed big
            // node wins over a nearer one.
            GraphicalNode parentCollapsedGBigNode = getRootCollapsedBigNode(currentGBigNode);
            if (parentCollapsedGBigNode != null)
                return parentCollapsedGBigNode;
            // A parent that is a group or is expanded does not hide the node; null is returned
            // when no higher ancestor did either.
            if ((currentBigNode.getGroupType() != null 
                    && currentBigNode.getGroupType().intValue() != 0)
                || currentGBigNode.isExpanded())
                return null;
            else
                return currentGBigNode;
        }
        catch (ItemNotFoundXcp xcp) {
            System.err.println("Missing graphical representation of a BigNode.");
            xcp.printStackTrace();
            return null;
        }
    }
    /**
     * Returns the outermost node in an unbroken chain of group nodes that ends at the given node,
     * or null when the node itself is not a group. With group G containing group H, a call on H
     * returns G, and a call on a plain node inside H returns null.
     */
    public static GraphicalNode getRootGroupNode(GraphicalNode gn) {

        if (gn == null)
            return null;
        
        GraphicalNode parentGN = null;
        Node parent = gn.getNodeRef().getParentBigNodeRef();
        if (parent != null 
            && parent.getGroupType() != null 
            && parent.getGroupType().intValue() != 0) {
            ObjectId contID = gn.getGraphicalContainerId();
            if (contID != null) {
                try {
                    parentGN = (GraphicalNode) parent.getGraphicalRepRef(contID);
                }
                catch (ItemNotFoundXcp e) {
                    e.printStackTrace();
                }
            }
            else
                parentGN = (GraphicalNode) parent.getSelectedGraphicalRepRef();
            
            parentGN = getRootGroupNode(parentGN);
            if (parentGN != null)
                return parentGN;
        }
        
        parent = gn.getNodeRef();
        if (parent != null 
            && parent.getGroupType() != null 
            && parent.getGroupType().intValue() != 0)
            return gn;

        return null;
    }
    /**
     * Returns the outermost enclosing big node whatever its expanded state or group type, or null
     * when the node is not nested at all.
     */
    public static GraphicalNode getRootBigNode(GraphicalNode gn) {

        if (gn == null)
            return null;
        if (gn.getNodeRef().getParentBigNodeRef() == null)
            return null;
        
        try {
            GraphicalNode currentGBigNode = null;
            ObjectId contID = gn.getGraphicalContainerId();
            if (contID != null)
                currentGBigNode =
                    (GraphicalNode) 
                    gn.getNodeRef().getParentBigNodeRef().getGraphicalRepRef(contID);
            else
                currentGBigNode =
                    (GraphicalNode) 
                    gn.getNodeRef().getParentBigNodeRef().getSelectedGraphicalRepRef();
            GraphicalNode parentCollapsedGBigNode = getRootBigNode(currentGBigNode);
            if (parentCollapsedGBigNode != null)
                return parentCollapsedGBigNode;
            else
                return currentGBigNode;
        }
        catch (ItemNotFoundXcp xcp) {
            System.err.println("Missing graphical representation of a BigNode.");
            xcp.printStackTrace();
            return null;
        }
    }
    /**
     * Width of the selection border; drawEntity uses half of it to place the selection-name label.
     */
    protected static float fSelBorder = 10f;    
    public static final String WHITE_SPACE = " ";
    public static final char EOLN = '\n';
    public static final char SOFT_EOLN = 0x0B; 
    public static final String TAB = "    ";
    /**
     * Fills the whole outline with the background colour; drawEntity calls this only for a colour
     * that is not transparent.
     */
    protected void drawBKColor(DrawingContext dc, ExtColor bkColor, Shape shape) {
        dc.graphics.setColor(bkColor);
        dc.graphics.fill(shape);
    }
    /**
     * Strokes the outline with the given thickness and line type, and draws nothing for a null or
     * transparent colour.
     */
    protected void drawBorder(
            DrawingContext dc, 
            int iborderThickness, 
            int iborderType, 
            Shape shape, 
            ExtColor bdColor) {

        if (bdColor == null || bdColor.isTransparent())
            return;
        dc.graphics.setColor(bdColor);
        CoreGraphicsUtils.drawShape(
            dc.graphics, 
            shape, 
            iborderThickness, 
            iborderType);
    }
    /**
     * Draws a single resize handle at the bottom-right resize point, a fixed 9x9 box with diagonal
     * arrows. It falls back to a scaled nub at the centre when no resize points exist. At scale
     * 0.5 the fallback nub is 10 pixels.
     */
    public void drawResizeNobs(DrawingContext dc) {
        
        double dScale = 1d;
        if (dc.dScaleFactor < 1)
            dScale /= dc.dScaleFactor;
        int iNubSize = (int)(5 * dScale);
        if (_vResizePts == null) {
            CoreGraphicsUtils.drawNub(dc.graphics, iNubSize, _x, _y);
            return;
        }
        Point pt = (Point) _vResizePts.elementAt(ALIGN_BOTTOM_RIGHT);
        if (pt == null) {
            CoreGraphicsUtils.drawNub(dc.graphics, iNubSize, _x, _y);
            return;
        }
        // The box covers the point from 5 pixels left and above to 3 pixels right and below, and
        // the arrows are drawn in box-relative coordinates.
        Rectangle r = new Rectangle(pt.x - 5, pt.y - 5, 9, 9);
        dc.graphics.setColor(Color.white);
        dc.graphics.fill(r);
        dc.graphics.setColor(Color.BLACK);
        dc.graphics.draw(r);
        dc.graphics.translate(r.x, r.y);
        int[] xpts = new int[3];
        int[] ypts = new int[3];
        xpts[0] = 2;
        ypts[0] = 5;
        xpts[1] = 2;
        ypts[1] = 2;
        xpts[2] = 5;
        ypts[2] = 2;
        dc.graphics.drawPolyline(xpts, ypts, 3);
        xpts[0] = 7;
        ypts[0] = 4;
        xpts[1] = 7;
        ypts[1] = 7;
        xpts[2] = 4;
        ypts[2] = 7;
        dc.graphics.drawPolyline(xpts, ypts, 3);
        dc.graphics.drawLine(3, 3, 6, 6);
        dc.graphics.translate(-r.x, -r.y);
        
        // From now on, clicks are tested against the resize points instead of the connection
        // points.
        _vActiveCtrlPts = _vResizePts;                    
    }
    /**
     * Draws a small circle at each connection point and makes those points the active ones for hit
     * testing. Circles grow when zoomed out: at scale 0.25 they are 16 pixels wide.
     */
    @Override
    public void drawCtrlPoints(DrawingContext dc) {

        double dScale = 1d;
        if (dc.dScaleFactor < 1)
            dScale /= dc.dScaleFactor;
        int iNubSize = (int)(4 * dScale);
        int iHalfSize = (int)(iNubSize / 2.0d + 0.5);
        if (_vCtPts == null)
            return;
        // Starts at 1 so that the centre point, index ALIGN_CENTER, gets no handle.
        for (int i = 1; i < _vCtPts.size(); i++) {
            Point pt = (Point) _vCtPts.elementAt(i);
            dc.graphics.setColor(Color.white);
            dc.graphics.fillOval(pt.x - iHalfSize, pt.y - iHalfSize, iNubSize, iNubSize);
            dc.graphics.setColor(Color.black);
            dc.graphics.drawOval(pt.x - iHalfSize, pt.y - iHalfSize, iNubSize, iNubSize);
        }
        _vActiveCtrlPts = _vCtPts;
    }
    /**
     * A node inside any collapsed ordinary big node is hidden, whatever its own setting.
     */
    @Override
    public boolean isVisible() {
        if (null != getRootCollapsedBigNode(this)) {
            return false;
        }
        return super.isVisible();
    }
    public Rectangle getBigNodeBounds(DrawingContext dc) {
        if (_rBigNodeBnds == null)
            return null;
        return new Rectangle(_rBigNodeBnds.getBounds());
    }
    /**
     * Runs a layout if needed and returns a new integer copy of the frame, not including buttons
     * or resource groups.
     */
    @Override
    public Rectangle getBounds(DrawingContext dc) {
        if (!_bGraphicsComputed)
            computeGraphicalData(dc);
        if (_rFrm == null)
            return null;
        Rectangle r = new Rectangle();
        r.setFrame(_rFrm);
        return r;
    }
    /**
     * Before any layout, it returns an empty rectangle at the centre point.
     */
    @Override
    public Shape getShape(DrawingContext dc) {
        if (_boundShape == null)
            return new Rectangle(_x, _y, 0, 0);
        return _boundShape;
    }
    /**
     * Returns an empty rectangle at the origin before any layout, and a copy of the frame
     * afterwards.
     */
    @Override
    public Rectangle2D.Float getBounds2D(DrawingContext dc) {
        Rectangle2D.Float r2d = new Rectangle2D.Float();
        if (_rFrm != null)
            r2d.setFrame(_rFrm);
        return r2d;
    }
    /**
     * Returns the cached rectangle itself, so callers that merge into it change this node's
     * repaint area, as the first-pass code in computeGraphicalData does.
     */
    @Override
    public Rectangle2D.Float getRepaintBounds(DrawingContext dc) {
        if (!isVisible())
            return null;
        
        return _rRepaint;
        
    }
    /**
     * Returns the cached print bounds, which include buttons, visible resource groups and the
     * shadow, or null when the node is hidden.
     */
    @Override
    public Rectangle2D getPrintBounds2D(DrawingContext dc) {
        if (!isVisible())
            return null;
        return _r;
    }
    /**
     * Returned even when hidden, so that layout can reserve space for a node that may become
     * visible.
     */
    @Override
    public Rectangle2D getAllPossibleBounds2D(DrawingContext dc) {
        return _rMaxBnds;
    }
    /**
     * Returns the index of the first active control point within the nub distance, which is 4
     * pixels at full scale, or -1. At scale 0.5 the distance is 8, so a click at (103, 97) hits a
     * point at (100, 100). The index refers to whichever vector was made active by the last draw
     * call.
     */
    @Override
    public int isPtSelectingCtrlPoint(DrawingContext dc, int x, int y) {
        if (!isVisible())
            return -1;
        int nubSize = 4;
        if (dc.dScaleFactor < 1)
            nubSize = (int)(nubSize / dc.dScaleFactor);
        if (_vActiveCtrlPts == null)
            return -1;
        for (int i = 0; i < _vActiveCtrlPts.size(); i++) {
            Point pt = (Point) _vActiveCtrlPts.elementAt(i);
            if (Math.abs(pt.x - x) < nubSize && Math.abs(pt.y - y) < nubSize)
                return i;
        }
        return -1;
    }
    /**
     * Returns a clone, so the caller cannot move the cached point; it falls back to the node
     * centre before layout or for an out-of-range index.
     */
    public Point getConnectionPoint(DrawingContext dc, int iAlignment) {
        if (_vCtPts != null && _vCtPts.size() > iAlignment)
            return (Point) ((Point) _vCtPts.elementAt(iAlignment)).clone();
        return new Point(_x, _y);
    }
    /**
     * Exposes the live points, unlike getConnectionPoint.
     */
    public Enumeration getConnectionPoints(DrawingContext dc) {
        if (_vCtPts != null && _vCtPts.size() > 0)
            return _vCtPts.elements();
        return new EmptyEnumeration();
    }
    /**
     * Builds the nine resize points in ALIGN order from the given inner rectangle.
     */
    public Vector computeResizePoints(Rectangle2D.Float r) {
        Vector vPts = new Vector(9);
        
        
        
        // The box is grown so that the bottom-right handle lands 4 pixels beyond the inner
        // rectangle's bottom-right corner. An inner rectangle ending at (200, 100) puts the handle
        // at about (204, 104).
        Rectangle2D.Float r2 = new Rectangle2D.Float();
        r2.setFrame(r);
        r2.x -= 5;
        r2.y -= 4;
        r2.width += 9;
        r2.height += 8;
        double xC = r2.getCenterX();
        double yC = r2.getCenterY();
        double dHalfWidth = r2.width / 2.0d;
        double dHalfHeight = r2.height / 2.0d;
        Point pt = null;
        
        // only the bottom-right point is usable; the others are moved far away
        for (int iAlignment = 0; iAlignment < NUM_ALIGN_OPTIONS; iAlignment++) {
            pt = new Point((int)(xC + 0.5), (int)(yC + 0.5));
            switch (iAlignment) {
                case ALIGN_CENTER:
                    pt.x -= 5000;
                    pt.y -= 5000;
                    break;
                case ALIGN_TOP:
                    pt.x -= 5000;
                    pt.y -= 5000;
                    break;
                case ALIGN_TOP_RIGHT:
                    pt.x -= 5000;
                    pt.y -= 5000;
                    break;
                case ALIGN_RIGHT:
                    pt.x -= 5000;
                    pt.y -= 5000;
                    break;
                case ALIGN_BOTTOM_RIGHT:
                    pt.x = (int)(xC + dHalfWidth + 0.5);
                    pt.y = (int)(yC + dHalfHeight + 0.5);
                    break;
                case ALIGN_BOTTOM:
                    pt.x -= 5000;
                    pt.y -= 5000;
                    break;
                case ALIGN_BOTTOM_LEFT:
                    pt.x -= 5000;
                    pt.y -= 5000;
                    break;
                case ALIGN_LEFT:
                    pt.x -= 5000;
                    pt.y -= 5000;
                    break;
                case ALIGN_TOP_LEFT:
                    pt.x -= 5000;
                    pt.y -= 5000;
                    break;
                default:
                    pt.x -= 5000;
                    pt.y -= 5000;
                    break;
            }
            vPts.insertElementAt(pt, iAlignment);
        }
        return vPts;
    }
    /**
     * Returns a clone of the resize point, with the same centre fallback as getConnectionPoint.
     */
    public Point getResizePoint(DrawingContext dc, int iAlignment) {
        if (_vResizePts != null && _vResizePts.size() > iAlignment)
            return (Point) ((Point) _vResizePts.elementAt(iAlignment)).clone();
        return new Point(_x, _y);
    }
    /**
     * Builds nine connection points in ALIGN order. Edge midpoints lie on the frame. Corner points
     * use a smaller box so they sit on or inside a curved border: 2 pixels in for a rounded
     * rectangle, and the inscribed rectangle for an oval. For a rounded 0,0,100,50 frame the top
     * point is (50, 0) and the top-right point is (98, 2).
     */
    public Vector computeConnectionPoints(
        Rectangle2D.Float r, 
        int iborderShape) {
        Vector vPts = new Vector(9);
        Point pt = null;
        Rectangle2D.Float r2 = new Rectangle2D.Float();
        r2.setFrame(r);
        switch (iborderShape) {
            case 1:
                break;
            case 2:
                r2.x += 2;
                r2.y += 2;
                r2.width -= 4;
                r2.height -= 4;
                break;
            case 3: {
                    Rectangle r3 = new Rectangle();
                    r3.setFrame(r);
                    
                    r3 = CoreGraphicsUtils.getInscribedRectOfOval(r3);
                    r2.setFrame(r3);
                }
                break;
        }
        int xC = (int)r.getCenterX();
        int yC = (int)r.getCenterY();
        
        for (int iAlignment = 0; iAlignment < NUM_ALIGN_OPTIONS; iAlignment++) {
            pt = new Point(xC, yC);
            switch (iAlignment) {
                case ALIGN_CENTER:
                    break;
                case ALIGN_TOP:
                    pt.y = (int) r.y;
                    break;
                case ALIGN_TOP_RIGHT:
                    pt.x = (int) (r2.x + r2.width);
                    pt.y = (int)r2.y;
                    break;
                case ALIGN_RIGHT:
                    pt.x = (int) (r.x + r.width);
                    break;
                case ALIGN_BOTTOM_RIGHT:
                    pt.x = (int) (r2.x + r2.width);
                    pt.y = (int) (r2.y + r2.height);
                    break;
                case ALIGN_BOTTOM:
                    pt.y = (int) (r.y + r.height);
                    break;
                case ALIGN_BOTTOM_LEFT:
                    pt.x = (int) r2.x;
                    pt.y = (int) (r2.y + r2.height);
                    break;
                case ALIGN_LEFT:
                    pt.x = (int) r.x;
                    break;
                case ALIGN_TOP_LEFT:
                    pt.x = (int) r2.x;
                    pt.y = (int) r2.y;
                    break;
            }
            vPts.insertElementAt(pt, iAlignment);
        }
        return vPts;
    }
    /**
     * Replaces all local styles. Strings are parsed and LocalStyleInfo objects are kept as they
     * are; anything else, or any entry with a negative end index, is dropped. Null clears the
     * styles.
     */
    public void setLocalStyles(Vector styles) {

        if (styles == null) {
            _vLocalStyles = null;
            return;
        }
        _vLocalStyles = new ExtVector(styles.size());
        Enumeration en = styles.elements();
        Object obj = null;
        LocalStyleInfo lsi = null;
        while (en.hasMoreElements()) {
            obj = en.nextElement();
            if (obj instanceof String) {
                lsi = new LocalStyleInfo((String) obj);
                if (lsi._endIndex >= 0) 
                    _vLocalStyles.addElement(lsi);
            }
            else {
                if (obj instanceof LocalStyleInfo) {
                    if (((LocalStyleInfo)obj)._endIndex >= 0) 
                        _vLocalStyles.addElement(obj);
                }
            }
        }
        setModified();
    }
    /**
     * An empty enumeration stands in for a null list, so callers need no null check.
     */
    public Enumeration getLocalStyles() {

        if (_vLocalStyles == null)
            return new EmptyEnumeration();
        return _vLocalStyles.elements();
    }
    
    private Vector localStylesRemoveText(int start, int length) {

        if (_vLocalStyles == null)
            return null;
        
        Object styles[] = _vLocalStyles.toArray();
        Vector vRemoved = new Vector(5);
        LocalStyleInfo lsi = null;
        LocalStyleInfo lsiTmp = null;
        int end = start + length;
        for (int i = 0; i < styles.length; i++) {
            lsi = (LocalStyleInfo) styles[i];
            if (start <= lsi._startIndex && lsi._endIndex <= end) {
                
                _vLocalStyles.removeElement(lsi);
                lsi._startIndex -= start;
                lsi._endIndex -= start;
                vRemoved.add(lsi);
            }
            else
            if (end <= lsi._startIndex) {
                
                lsi._startIndex -= length;
                lsi._endIndex -= length;
            }
            else
            if (start < lsi._endIndex) {
                lsiTmp = new LocalStyleInfo(lsi);
                if (end < lsi._endIndex) {
                    
                    if (lsiTmp._startIndex <= start)
                        lsiTmp._startIndex = 0;
                    else
                        lsiTmp._startIndex -= start;
                    lsiTmp._endIndex = length;
                    lsi._endIndex -= length;
                }
                else {

                    
                    lsiTmp._startIndex = 0;
                    lsiTmp._endIndex -= start;
                    lsi._endIndex = start;
                }
                vRemoved.add(lsiTmp);
            }
        }
        return vRemoved;
    }
    private void localStylesAddText(int start, int length) {

        if (_vLocalStyles == null)
            return;
        
        Enumeration en = _vLocalStyles.elements();
        LocalStyleInfo lsi = null;
        int end = start + length;
        while (en.hasMoreElements()) {
            lsi = (LocalStyleInfo) en.nextElement();
            if (lsi._startIndex >= end) {
                
                lsi._startIndex += length;
                lsi._endIndex += length;
            }
            else
            if (lsi._startIndex > start) {
                
                int lsiLength = lsi._endIndex - lsi._startIndex;
                int lsiDelta = lsi._startIndex - start;
                lsi._startIndex = end + lsiDelta;
                lsi._endIndex = lsi._startIndex + lsiLength;
            }
            else
            if (lsi._endIndex > start) {
                
                lsi._endIndex += length;
            }
        }
    }
    /**
     * Removes the first style whose string form equals the given one; styles are compared through
     * their string form, so a value-equal copy also matches.
     */
    public void localStylesRemoveStyleInfo(String slsi) {

        Enumeration en = _vLocalStyles.elements();
        LocalStyleInfo templsi = null;
        while (en.hasMoreElements()) {
            templsi = (LocalStyleInfo) en.nextElement();
            if (templsi.toString().equals(slsi))
                break;
            templsi = null;
        }
        if (templsi != null)
            _vLocalStyles.removeElement(templsi);
    }
    /**
     * Removal by value: an equal but distinct LocalStyleInfo also removes the stored one.
     */
    public void localStylesRemoveStyleInfo(LocalStyleInfo lsi) {

        localStylesRemoveStyleInfo(lsi.toString());
    }
    /**
     * Applies an attribute to a character range of the label. Reversed bounds are swapped, and
     * out-of-range bounds are clamped. Any existing range of the same attribute that overlaps is
     * trimmed, split around the new one, or dropped, so ranges of one attribute do not overlap
     * afterwards.
     */
    public void localStylesAddStyleInfo(
        AttributedCharacterIterator.Attribute attrib,
        Object value,
        int iStart,
        int iEnd) {
        LocalStyleInfo info = new LocalStyleInfo();
        info._attrib = attrib;
        info._value = value;
        info._startIndex = iStart;
        info._endIndex = iEnd;
        if (info._startIndex > info._endIndex) {
            info._startIndex = iEnd;
            info._endIndex = iStart;
        }
        // With a label of length 10, a call with 12 and 3 is swapped to [3, 12] and clamped to [3,
        // 10]. A start of -1 becomes 0.
        int sLen = getNodeLabel().length();
        if (info._startIndex < 0 || info._startIndex >= sLen)
            info._startIndex = 0;
        if (info._endIndex < 0 || info._endIndex > sLen)
            info._endIndex = sLen;
        if (_vLocalStyles == null)
            _vLocalStyles = new ExtVector(11);
        
        setModified();
        Vector vToAdd = new Vector(5);
        vToAdd.add(info);
        Vector vToRemove = new Vector(5);
        Enumeration en = _vLocalStyles.elements();
        LocalStyleInfo lsi = null;
        // trim, split or drop existing ranges of the same attribute that overlap the new one
        while (en.hasMoreElements()) {
            lsi = (LocalStyleInfo) en.nextElement();
            // Attributes are compared by identity. Existing [2, 8] and new [4, 6] give [2, 4] plus
            // [6, 8]. Existing [5, 9] and new [3, 7] give [7, 9]. Existing [5, 9] and new [3, 9]
            // removes the old range. Ranges that only touch are left as they are.
            if (info._attrib == lsi._attrib) {
                if (info._startIndex <= lsi._startIndex) {
                    if (info._endIndex >= lsi._endIndex)
                        
                        vToRemove.add(lsi);
                    else if (info._endIndex > lsi._startIndex)
                        lsi._startIndex = info._endIndex;
                }
                else if (info._startIndex <= lsi._endIndex) {
                    if (info._endIndex < lsi._endIndex)  {
                        LocalStyleInfo lsi2 = new LocalStyleInfo();
                        lsi2._attrib = lsi._attrib;
                        lsi2._value = lsi._value;
                        lsi2._startIndex = info._endIndex;
                        lsi2._endIndex = lsi._endIndex;
                        lsi._endIndex = info._startIndex;
                        vToAdd.add(lsi2);
                    }
                    else
                        lsi._endIndex = info._startIndex;
                }
            }
        }
        // Removals and additions wait until the loop ends, because the vector cannot change while
        // it is being enumerated, and new split pieces must not be checked against the new range
        // again.
        en = vToRemove.elements();
        while (en.hasMoreElements())
            _vLocalStyles.removeElement(en.nextElement());
        en = vToAdd.elements();
        while (en.hasMoreElements())
            _vLocalStyles.addElement(en.nextElement());
    }
    /**
     * Makes a copy for the clipboard. The copy gets new local style objects built from their
     * string form, so editing the copy's styles does not change this node. The copy's table is
     * then refreshed from its fields.
     */
    @Override
    public Object copyForGUICutCopyPaste(Hashtable processedObjects) throws CloneXcp {

        if (processedObjects == null)
            processedObjects = new Hashtable(5);
        // The shared map of copies made so far returns the same copy when the node is reached
        // again, which keeps shared references shared and stops cycles.
        if (processedObjects.containsKey(this))
            return processedObjects.get(this);
        GraphicalNode copy = (GraphicalNode) super.copyForGUICutCopyPaste(processedObjects);
        copy._vLocalStyles = null;
        _tdh = null;
        _bGraphicsComputed = false;
        if (_vLocalStyles != null && !_vLocalStyles.isEmpty()) {
            Enumeration en = _vLocalStyles.elements();
            copy._vLocalStyles = new ExtVector(_vLocalStyles.size());
            while (en.hasMoreElements())
                copy._vLocalStyles.addElement(new LocalStyleInfo(en.nextElement().toString()));
        }
        // Refreshes the copy's table so that it serialises its own position, expanded state and
        // styles.
        copy.updateHashtable();
        return copy;
    }
    /**
     * Restores position, expanded state and style-sheet size entries after references are
     * resolved. It follows the same missing-value and type rules as updateTransients. The
     * processed list makes the method run once per object.
     */
    @Override
    public void ConvertIDsToRefs(Hashtable htIdToRef, Vector processedObjects)
	    throws IncompatibleVersionXcp,
    		EssentialFieldMissingXcp,
    		VersionMismatchXcp {
	
	    if (processedObjects == null)
	        processedObjects = new Vector(11);
	    if (processedObjects.contains(this))
	        return;
	    
	    super.ConvertIDsToRefs(htIdToRef, processedObjects);
	    boolean versionMismatch = false;
	    try {
	        Integer tempInteger;
	        if (null == (tempInteger = (Integer) get(X_KEY))) {
	            _x = DEFAULT_X;
	            setModified();
	            versionMismatch = true;
	        }
	        else
	            _x = tempInteger.intValue();
	        if (null == (tempInteger = (Integer) get(Y_KEY))) {
	            _y = DEFAULT_Y;
	            setModified();
	            versionMismatch = true;
	        }
	        else
	            _y = tempInteger.intValue();
	        
	        if (null != (tempInteger = (Integer) get(WIDTH_KEY))) {
	            StyleSheet ss = getStyleSheet();
	            if (ss == null) {
	                ss = new StyleSheet();
	                setStyleSheet(ss);
	            }
	            if (this instanceof GraphicalConcept)
	                ss.put("nlk.base.graphicalconcept.width", tempInteger);
	            else
	                ss.put("nlk.base.graphicallinkingphrase.width", tempInteger);
	            
	        }
	        
	        if (null != (tempInteger = (Integer) get(HEIGHT_KEY))) {
	            StyleSheet ss = getStyleSheet();
	            if (ss == null) {
	                ss = new StyleSheet();
	                setStyleSheet(ss);
	            }
	            if (this instanceof GraphicalConcept)
	                ss.put("nlk.base.graphicalconcept.height", tempInteger);
	            else
	                ss.put("nlk.base.graphicallinkingphrase.height", tempInteger);
	            
	        }
	        
	        Boolean tempBoolean = (Boolean) get(IS_EXPANDED_KEY);
	        if (null != tempBoolean) 
	            _isExpanded = tempBoolean.booleanValue();
	    }
	    catch (ClassCastException e) {
	
	        throw new IncompatibleVersionXcp();
	    }
	    if (versionMismatch) {
	        throw new VersionMismatchXcp();
	    }
	}
    /**
     * Returns the draw handler's origin in map coordinates, rounded the same way as in drawEntity.
     * It needs a completed layout, because the inner rectangle and text origin are only set there.
     */
    public Point2D getTextLocation() {
        int iTransX = (int)(_rIn.x + _ptTxtOrigin.x + 0.5);
        int iTransY = (int)(_rIn.y + _ptTxtOrigin.y + 0.5);
        return new Point(iTransX, iTransY);
    }
    
    public static void setAntiAlias(boolean bTurnItOn) {
    	bAntialias = bTurnItOn;
    }
    protected static boolean bAntialias = false;
    /**
     * Fixed size read from the style on each layout; -1 means none.
     */
    private transient int _height = -1;
    private transient int _width = -1;
    /**
     * Centre point of the node in map coordinates. It is mirrored in the table under X_KEY and
     * Y_KEY by updateHashtable.
     */
    private transient int _x;
    private transient int _y;
    private transient boolean _isExpanded;
    /**
     * Local styles in working form. They are stored as strings in the table and parsed back by
     * updateTransients.
     */
    private transient ExtVector _vLocalStyles = null;
    /**
     * Table keys for the persisted fields. WIDTH and HEIGHT are only read, to move old values into
     * the style sheet.
     */
    private final static String HEIGHT_KEY = "_height";
    private final static String WIDTH_KEY = "_width";
    private final static String X_KEY = "_x";
    private final static String Y_KEY = "_y";
    private final static String IS_EXPANDED_KEY = "_isExpanded";
    private final static String LOCAL_STYLE_INFOS = "_local_style_infos";
    /**
     * Number of table entries this class adds to the size requested by the subclass.
     */
    private final static int TRANSIENT_VARIABLE_COUNT = 5;
    /**
     * Position used for new nodes and for loaded data that lacks coordinates. It also sets the
     * repaint margin: 4 times it on each side.
     */
    private final static int DEFAULT_X = 10;
    private final static int DEFAULT_Y = 10;
    /**
     * Print size from the last layout; these starting values hold until then.
     */
    private transient int _CalcWidth = 20;
    private transient int _CalcHeight = 10;

    /**
     * Offset in pixels of the shadow down and right of the node.
     */
    private static final float ShadowTranslation = 4f;
    /**
     * True after a full layout. drawEntity and getBounds run a layout when it is false;
     * updateTransients and a cut/copy reset it.
     */
    protected transient boolean _bGraphicsComputed = false;
    /**
     * Text drawing mode. Mode 1 draws the image under the text, mode 2 draws it over the text, and
     * mode 3 hides the text and leaves it out of sizing.
     */
    protected transient int _iDrawMode = 1;
    protected transient ExtColor _bkColor = null;
    protected transient Icon _ebkImage = null;
    protected transient int _iBitmapDM = 3;
    protected transient int _iBitmapLayout = 1;
    protected transient int _iborderThickness = 1;
    protected transient int _iborderType = 1;
    protected transient int _iborderShape = 1;
    protected transient float _fRoundedArcSize = 15.0f;
    protected transient ExtColor _bdColor = null;
    protected transient ExtInsets _insets = null;
    protected transient ExtColor _txtColor = null;
    protected transient String _sfontName = null;
    protected transient int _ifontSize = 12;
    protected transient int _ifontStyle = 0;
    protected transient float _fFontLeading = Float.NaN;
    protected transient float _fBlankLineHeight = Float.NaN;
    protected transient int _iHorAlign = 1;
    protected transient int _iVerAlign = 1;
    protected transient float _fTextMaxWidth = -1.0f;
    protected transient boolean _bHasShadow = false;
    protected transient ExtColor _shadowColor = null;
    protected transient int _iResGrpLeftAlign = 6;
    protected transient int _iResGrpRightAlign = 6;
    protected transient int _iResGrpBottomAlign = 6;
    /**
     * Connection points and resize points from the last layout. The active vector is whichever set
     * was last drawn, and hit testing uses it.
     */
    protected transient Vector _vCtPts = null;
    protected transient Vector _vResizePts = null;
    protected transient Vector _vActiveCtrlPts = null;
    /**
     * Repaint area, print bounds, outline frame and inner text rectangle from the last layout.
     * moveBy shifts them all together.
     */
    protected transient Rectangle2D.Float _rRepaint = null;
    protected transient Rectangle2D.Float _r = null;
    protected transient Rectangle2D.Float _rFrm = null;
    protected transient Rectangle2D.Float _rIn = null;
    protected transient boolean _bLayoutImage = false;
    protected transient int _bmHorDM = 1;
    protected transient int _bmVerDM = 1;
    protected transient Rectangle _rBM = new Rectangle();
    protected transient Area _aShadow = null;
    protected transient Area _aSelection = null;
    protected transient Rectangle _rBigNodeESBtn = null;
    protected transient Rectangle _rShortcutBtn = null;
    /**
     * Outline shape used for hit testing, filling, bordering, clipping and the shadow.
     */
    protected transient Shape _boundShape = null;
    /**
     * Pre-rendered background image, created only on the buffered path; drawEntity copies it to
     * the image rectangle.
     */
    protected transient BufferedImage _bi = null;
    protected transient Point2D.Double _ptTxtOrigin = null;
    /**
     * Space the node could take with every hidden child and resource group shown.
     */
    protected transient Rectangle2D.Float _rMaxBnds = null;
    protected transient Rectangle2D.Float _rBigNodeBnds = null;
    protected transient Rectangle2D.Float _rgBnds = null;
    protected transient DrawHandler _tdh = null;
    public static final String CONNECTION_PTS = "connection_points";
    public static final String RESIZE_PTS = "resize_points";
    public static final String BOUNDING_RECT = "bounding_rect";
    public static final String BACKGROUND_IMAGE_RECT = "background_image_rect";
    public static final String MAX_BOUNDING_RECT = "max_bounding_rect";
    public static final String BOUNDING_FRAME = "bounding_frame";
    public static final String BOUNDING_SHAPE = "bounding_shape";
    public static final String SHADOW_AREA = "shadow_area";
    public static final String SELECTION_AREA = "selection_area";
    public static final String BIG_NODE_BOUNDS = "big_node_bounds";
    public static final String REPAINT_RECT = "repaint_rect";
    public static final String INNER_RECT = "text_rect";
    public static final String RG_BOUNDING_RECT = "rg_bounding_rect";
    public static final String BIG_NODE_BTN_BNDS = "big_node_btn_bnds";
    public static final String SHORTCUT_BTN_BNDS = "shortcut_btn_bnds";
    public static final String TEXT_DIMS = "text_dimensions";
    public static final String TEXT_HOR_ALIGN = "text_horizonatal_alignment";
    public static final String TEXT_VER_ALIGN = "text_vertical_alignment";
    public static final String TEXT_INSETS = "text_insets";
    public static final String TEXT_LAYOUT_INFOS = "text_layout_infos";
    public static final String TEXT_LAYOUT_INFOS_ZOOM = "text_layout_infos_zoomed";
    public static final String IMAGE = "image";
    public static final String TEXT_SHAPE_100_PERCENT = "text_shape_100_percent";
    public static final String TEXT_IMAGE_ZOOM_PERCENT = "zoom_percent_text_image";
    public static final String TEXT_IMAGE_ORIGIN = "text_image_origin";
    
    /**
     * Several of these keys are read from the style map given to computeGraphicalData; any missing
     * value falls back to a fixed default there.
     */
    public static final String NODE_BACKGROUND_COLOR = "background.color";
    public static final String NODE_BACKGROUND_BITMAP = "background.bitmap";
    public static final String NODE_BACKGROUND_BITMAP_DRAW_MODE = "background.bitmap.draw_mode";
    public static final String NODE_BACKGROUND_BITMAP_LAYOUT = "background.bitmap.layout";
    public static final String NODE_BORDER_COLOR = "line.color";
    public static final String NODE_BORDER_THICKNESS = "line.thickness";
    public static final String NODE_BORDER_TYPE = "line.type";
    public static final String NODE_BORDER_SHAPE = "border.shape";
    public static final String NODE_BORDER_SHAPE_RRARC = "border.shape.rrarc";
    public static final String NODE_BORDER_HAS_SHADOW = "border.has.shadow";
    public static final String NODE_BORDER_SHADOW_COLOR = "border.shadow.color";
    public static final String NODE_WIDTH = "width";
    public static final String NODE_HEIGHT = "height";
    public static final String NODE_INSETS = "insets";
    public static final String NODE_TEXT_COLOR = "text.color";
    public static final String NODE_TEXT_FONT_NAME = "text.font.name";
    public static final String NODE_TEXT_FONT_SIZE = "text.font.size";
    public static final String NODE_TEXT_FONT_STYLE = "text.font.style";
    public static final String NODE_TEXT_FONT_LEADING = "text.font.leading";
    public static final String NODE_TEXT_BLANK_LINE_HEIGHT = "text.blank.line.height";
    public static final String NODE_TEXT_HORIZONTAL_ALIGNMENT = "text.horizontal_alignment";
    public static final String NODE_TEXT_VERTICAL_ALIGNMENT = "text.vertical_alignment";
    public static final String NODE_TEXT_DRAWING_MODE = "text.drawing_mode";
    public static final String NODE_TEXT_MAX_WIDTH = "text.max.width";
    public static final String NODE_ICON_LAYOUT = "icon.layout";
    public static final String NODE_RESOURCE_GROUP_LEFT_ALIGNMENT = "resource_group.left.alignment";
    public static final String NODE_RESOURCE_GROUP_RIGHT_ALIGNMENT = "resource_group.right.alignment";
    public static final String NODE_RESOURCE_GROUP_BOTTOM_ALIGNMENT = "resource_group.bottom.alignment";
    public static final String NODE_GROUP_CHILD_SPACE = "group.child_space";
    public static final String NODE_GROUP_PARENT_SPACE = "group.parent_space";
    public static final String NODE_GROUP_ALIGNMENT = "group.alignment";
    public static final String NODE_GROUP_LAYOUT = "group.layout";
    private static final long serialVersionUID = 1371830190785669911L;
}
