package nlk.base;

import java.awt.Color;
import java.util.HashMap;
import java.util.Hashtable;

import javax.swing.Icon;

import nlk.exception.CircularReferenceXcp;
import nlk.exception.DuplicateElementXcp;

/** <code>GraphicalLinkingPhrase</code> class is a <code>GraphicalNode</code>
 * derivative that is used to represent a <code>LinkingPhrase</code>.
 *
 * @see GraphicalNode
 * @see LinkingPhrase
 */
public class GraphicalLinkingPhrase 
    extends GraphicalNode
    implements Cloneable
{
    /**
     * Number of transient internal data storage items.
     *
     * @see StorableObjectHashtable
     */
    private static final int TRANSIENT_VARIABLE_COUNT = 0;



    /**
     * Prefix shared by the names of all styles of
     * graphical presentations of <code>GraphicalLinkingPhrase</code> instances.
     *
     * @see GraphicalNode#getStyleSheet()
     * @see StyleSheet
     */
    public static final String LINKINGPHRASE_SS_PREFIX =
	"nlk.base.graphicallinkingphrase.";


    /**
     * Name of the style that is currently used for the background color of
     * graphical presentations of <code>GraphicalLinkingPhrase</code> instances.
     *
     * @see GraphicalNode#getStyleSheet()
     * @see StyleSheet
     * @see ExtColor
     */
    public static final String LINKINGPHRASE_BACKGROUND_COLOR =
	LINKINGPHRASE_SS_PREFIX + "background.color";

    /**
     * Name of the style that is currently used for the bitmap that belongs to 
     * graphical presentations of <code>GraphicalLinkingPhrase</code> instances.
     *
     * @see GraphicalNode#getStyleSheet()
     * @see StyleSheet
     * @see Bitmap
     * @see ResourceInfo
     * @see ExtBitmap
     */
    public final static String LINKINGPHRASE_BACKGROUND_BITMAP = 
	LINKINGPHRASE_SS_PREFIX + "background.bitmap";

    /**
     * Name of the style that is currently used for drawing mode that belongs to 
     * graphical presentations of <code>GraphicalLinkingPhrase</code> instances.
     *
     * @see GraphicalNode#getStyleSheet()
     * @see StyleSheet
     * @see Bitmap
     * @see ResourceInfo
     */
    public final static String LINKINGPHRASE_BACKGROUND_BITMAP_DRAW_MODE = 
	LINKINGPHRASE_BACKGROUND_BITMAP + ".draw_mode";

    /**
     * Name of the style that is currently used for layout that is to be performed
     * when drawing the bitmap portion that belongs to 
     * graphical presentations of <code>GraphicalLinkingPhrase</code> instances.
     *
     * @see GraphicalNode#getStyleSheet()
     * @see StyleSheet
     * @see Bitmap
     * @see ResourceInfo
     */
    public final static String LINKINGPHRASE_BACKGROUND_BITMAP_LAYOUT = 
	LINKINGPHRASE_BACKGROUND_BITMAP + ".layout";

    /**
     * Name of the style that is currently used for the border color of
     * graphical presentations of <code>GraphicalLinkingPhrase</code> instances.
     *
     * @see GraphicalNode#getStyleSheet()
     * @see StyleSheet
     * @see ExtColor
     */
    public final static String LINKINGPHRASE_BORDER_COLOR = 
	LINKINGPHRASE_SS_PREFIX + "line.color";


    /**
     * Name of the style that is currently used for the border line thickness
     * of the graphical presentations of <code>GraphicalLinkingPhrase</code> 
     * instances.
     *
     * @see GraphicalNode#getStyleSheet()
     * @see StyleSheet
     * @see ExtStroke
     */
    public final static String LINKINGPHRASE_BORDER_THICKNESS = 
	LINKINGPHRASE_SS_PREFIX + "line.thickness";

    /**
     * Name of the style that is currently used for the border line type 
     * of the graphical presentations of <code>GraphicalLinkingPhrase</code> 
     * instances.
     *
     * @see GraphicalNode#getStyleSheet()
     * @see StyleSheet
     * @see ExtStroke
     */
    public final static String LINKINGPHRASE_BORDER_TYPE = 
	LINKINGPHRASE_SS_PREFIX + "line.type";

    /**
     * Name of the style that is currently used for the border shape 
     * of the graphical presentations of <code>GraphicalLinkingPhrase</code> 
     * instances.
     *
     * @see GraphicalNode#getStyleSheet()
     * @see StyleSheet
     * @see ExtStroke
     */
    public final static String LINKINGPHRASE_BORDER_SHAPE = 
	LINKINGPHRASE_SS_PREFIX + "border.shape";

    /**
     * Name of the style that is currently used for the border rounded rectangle arc thickness
     * of the rounded rectangle (if the value of the 
     * <code>LINKINGPHRASE_BORDER_SHAPE</code> style for the graphical presentations of 
     * <code>GraphicalLinkingPhrase</code> instances).
     *
     * @see GraphicalNode#getStyleSheet()
     * @see StyleSheet
     * @see ExtStroke
     */
    public final static String LINKINGPHRASE_BORDER_SHAPE_RRARC = 
	LINKINGPHRASE_SS_PREFIX + "border.shape.rrarc";


    /**
     * Name of the style that is currently used for displaying the border shadow 
     * of the graphical presentations of <code>GraphicalLinkingPhrase</code> 
     * instances.
     *
     * @see GraphicalNode#getStyleSheet()
     * @see StyleSheet
     * @see GraphicsUtil#renderStyledRectangle(DrawingContext,StyleSheet,GraphicalData)
     */
    public final static String LINKINGPHRASE_BORDER_HAS_SHADOW =
	LINKINGPHRASE_SS_PREFIX + "border.has.shadow";


    /**
     * Name of the style that is currently used for the border shadow color
     * of the graphical presentations of <code>GraphicalLinkingPhrase</code> 
     * instances.
     *
     * @see GraphicalNode#getStyleSheet()
     * @see StyleSheet
     * @see GraphicsUtil#renderStyledRectangle(DrawingContext,StyleSheet,GraphicalData)
     */
    public final static String LINKINGPHRASE_BORDER_SHADOW_COLOR =
	LINKINGPHRASE_SS_PREFIX + "border.shadow.color";

    /**
     * Name of the style that is currently used for the width 
     * of graphical presentations of <code>GraphicalLinkingPhrase</code> instances.
     *
     * @see GraphicalNode#getStyleSheet()
     * @see StyleSheet
     */
    public final static String LINKINGPHRASE_WIDTH = 
	LINKINGPHRASE_SS_PREFIX + "width";

    /**
     * Name of the style that is currently used for the height
     * of graphical presentations of <code>GraphicalLinkingPhrase</code> instances.
     *
     * @see GraphicalNode#getStyleSheet()
     * @see StyleSheet
     */
    public final static String LINKINGPHRASE_HEIGHT = 
	LINKINGPHRASE_SS_PREFIX + "height";

    /**
     * Name of the style that is currently used for the distance between the text 
     * and the border of graphical presentations of <code>GraphicalLinkingPhrase</code> 
     * instances.
     *
     * @see GraphicalNode#getStyleSheet()
     * @see StyleSheet
     * @see ExtInsets
     */
    public final static String LINKINGPHRASE_INSETS = 
	LINKINGPHRASE_SS_PREFIX + "insets";


    /**
     * Name of the style that is currently used for the text color of
     * graphical presentations of <code>GraphicalLinkingPhrase</code> instances.
     *
     * @see GraphicalNode#getStyleSheet()
     * @see StyleSheet
     * @see ExtColor
     */
    public final static String LINKINGPHRASE_TEXT_COLOR = 
	LINKINGPHRASE_SS_PREFIX + "text.color";
    
    /**
     * Name of the style that is currently used for the text font 
     * of graphical presentations of <code>GraphicalLinkingPhrase</code> instances.
     *
     * @see GraphicalNode#getStyleSheet()
     * @see StyleSheet
     *
     */
    public final static String LINKINGPHRASE_TEXT_FONT_NAME = 
	LINKINGPHRASE_SS_PREFIX + "text.font.name";


    /**
     * Name of the style that is currently used for the text font size 
     * of graphical presentations of <code>GraphicalLinkingPhrase</code> instances.
     *
     * @see GraphicalNode#getStyleSheet()
     * @see StyleSheet
     *
     */
    public final static String LINKINGPHRASE_TEXT_FONT_SIZE = 
	LINKINGPHRASE_SS_PREFIX + "text.font.size";

    /**
     * Name of the style that is currently used for the text font style
     * (bold, italic, bold+italic, etc) of graphical presentations of 
     * <code>GraphicalLinkingPhrase</code> instances.
     *
     * @see GraphicalNode#getStyleSheet()
     * @see StyleSheet
     *
     */
    public final static String LINKINGPHRASE_TEXT_FONT_STYLE = 
	LINKINGPHRASE_SS_PREFIX + "text.font.style";

	
    /**
     * Name of the style that is currently used for the text font leading value
     * of graphical presentations of <code>GraphicalLinkingPhrase</code> instances.
     *
     * @see GraphicalNode#getStyleSheet()
     * @see StyleSheet
     *
     */
    public final static String LINKINGPHRASE_TEXT_FONT_LEADING = 
	LINKINGPHRASE_SS_PREFIX + "text.font.leading";

	
    /**
     * Name of the style that is currently used for the height of blank text lines
     * of graphical presentations of <code>GraphicalLinkingPhrase</code> instances.
     *
     * @see GraphicalNode#getStyleSheet()
     * @see StyleSheet
     *
     */
    public final static String LINKINGPHRASE_TEXT_BLANK_LINE_HEIGHT = 
	LINKINGPHRASE_SS_PREFIX + "text.blank.line.height";


    /**
     * Name of the style that is currently used for the horizontal text alignment
     * of graphical presentations of <code>GraphicalLinkingPhrase</code> 
     * instances.
     *
     *
     * @see GraphicalNode#getStyleSheet()
     * @see StyleSheet
     */
    public final static String LINKINGPHRASE_TEXT_HORIZONTAL_ALIGNMENT = 
	LINKINGPHRASE_SS_PREFIX + "text.horizontal_alignment";

    /**
     * Name of the style that is currently used for the vertical text alignment
     * of graphical presentations of <code>GraphicalLinkingPhrase</code> 
     * instances.
     *
     *
     * @see GraphicalNode#getStyleSheet()
     * @see StyleSheet
     */
    public final static String LINKINGPHRASE_TEXT_VERTICAL_ALIGNMENT  = 
	LINKINGPHRASE_SS_PREFIX + "text.vertical_alignment";


    /**
     * Name of the style that is currently used for the drawing mode
     * of text that is part of the graphical presentations of 
     * <code>GraphicalLinkingPhrase</code> instances.
     *
     *
     * @see GraphicalNode#getStyleSheet()
     * @see StyleSheet
     */
    public final static String LINKINGPHRASE_TEXT_DRAWING_MODE  = 
	LINKINGPHRASE_SS_PREFIX + "text.drawing_mode";


    /**
     * Name of the style that is currently used for the maximum available width
     * for the text
     * of graphical presentations of <code>GraphicalLinkingPhrase</code> 
     * instances.
     *
     *
     * @see GraphicalNode#getStyleSheet()
     * @see StyleSheet
     */
    public final static String LINKINGPHRASE_TEXT_MAX_WIDTH  = 
	LINKINGPHRASE_SS_PREFIX + "text.max.width";


    /**
     * Name of the style that is used for the values of the following,
     *    SwingConstants.LEADING, SwingConstants.TRAILING
     *    SwingConstants.LEFT, SwingConstants.RIGHT
     *    SwingConstants.CENTER .
     *
     * These may be used to determine if the icon will appear to the left
     * or right of the text .
     *
     *
     * @see GraphicalNode#getStyleSheet()
     * @see StyleSheet
     */
    public final static String LINKINGPHRASE_ICON_LAYOUT  = 
	LINKINGPHRASE_SS_PREFIX + "icon.layout";



    /**
     * Name of the style that is used for the alignment of the group of the 
     * left-hand resources 
     *
     * @see GraphicalNode#getStyleSheet()
     * @see StyleSheet
     */
    public final static String LINKINGPHRASE_RESOURCE_GROUP_LEFT_ALIGNMENT  = 
	LINKINGPHRASE_SS_PREFIX + "resource_group.left.alignment";

    /**
     * Name of the style that is used for the alignment of the group of the 
     * right-hand resources 
     *
     * @see GraphicalNode#getStyleSheet()
     * @see StyleSheet
     */
    public final static String LINKINGPHRASE_RESOURCE_GROUP_RIGHT_ALIGNMENT  = 
	LINKINGPHRASE_SS_PREFIX + "resource_group.right.alignment";


    /**
     * Name of the style that is used for the alignment of the group of the 
     * bottom resources 
     *
     * @see GraphicalNode#getStyleSheet()
     * @see StyleSheet
     */
    public final static String LINKINGPHRASE_RESOURCE_GROUP_BOTTOM_ALIGNMENT  = 
	LINKINGPHRASE_SS_PREFIX + "resource_group.bottom.alignment";



    /**
     * Name of the style that is currently used for separation between the group
     * of <code>Resource</code> references
     *
     * @see StyleSheet
     * @see UserPresentationUtil#drawHorizontalDualGroup(DrawingContext dc,GraphicalData transformedGD,GraphicalEntityVector leftRefs,GraphicalEntityVector rightRefs)
     */
    public final static String LINKINGPHRASE_GROUP_CHILD_SPACE =
	LINKINGPHRASE_SS_PREFIX + "group.child_space";

    /**
     * Name of the style that is currently used for separation between the top of the parent
     * and the group of <code>Resource</code> references
     *
     * @see StyleSheet
     * @see UserPresentationUtil#drawHorizontalDualGroup(DrawingContext dc,GraphicalData transformedGD,GraphicalEntityVector leftRefs,GraphicalEntityVector rightRefs)
     */
    public final static String LINKINGPHRASE_GROUP_PARENT_SPACE =
	LINKINGPHRASE_SS_PREFIX + "group.parent_space";


    /**
     * Name of the style that is currently used for the alignment of
     * the different components of each <code>Resource</code> vector.
     *
     * @see StyleSheet
     * @see UserPresentationUtil#drawHorizontalDualGroup(DrawingContext dc,GraphicalData transformedGD,GraphicalEntityVector leftRefs,GraphicalEntityVector rightRefs)
     */
    public final static String LINKINGPHRASE_GROUP_ALIGNMENT =
	LINKINGPHRASE_SS_PREFIX + "group.alignment";

    /**
     * Name of the style that is currently used for the layout that
     * is to be applied to all the components in the group.
     *
     * @see StyleSheet
     * @see UserPresentationUtil#drawHorizontalDualGroup(DrawingContext dc,GraphicalData transformedGD,GraphicalEntityVector leftRefs,GraphicalEntityVector rightRefs)
     */
    public final static String LINKINGPHRASE_GROUP_LAYOUT =
	LINKINGPHRASE_SS_PREFIX + "group.layout";



    /**
     * Constructs a <code>GraphicalLinkingPhrase</code> by referencing an
     * API <code>LinkingPhrase</code> instance.
     *
     * @param lp Reference to external <code>LinkingPhrase</code> instance
     *        to which the graphical entity being created will refer to.
     *
     * @see LinkingPhrase
     */
    public GraphicalLinkingPhrase(LinkingPhrase lp)
    {
	// This subclass adds no transient fields of its own, so a count of 0 is passed to the base.
	super(lp, TRANSIENT_VARIABLE_COUNT);
    }

    /**
     * Constructs a <code>GraphicalLinkingPhrase</code>
     * For use with serialization -- initializes transient members.
     *
     */
    public GraphicalLinkingPhrase(ObjectId id)
    {
	// Used when rebuilding from a stored id; no LinkingPhrase reference is set here.
	super(id, TRANSIENT_VARIABLE_COUNT);
    }


    /** 
     * Initializes a <code>StyleSheet</code> to contain default styles for all the
     * base-specific styles for the <code>GraphicalLinkingPhrase</code>.
     *
     * @param ss An initialzed but empty <code>StyleSheet</code> to add
     *        default entries to. This may be used as a
     *        <code>StyleSheetProvider</code> for 
     *        <code>GraphicalEntity</code> .
     *
     * @see GraphicalEntity.getStyleSheet
     * @see StyleSheet
     */
    public static void addDefaultStyles(StyleSheet ss)
    {
	// Each entry supplies a default for a key listed in _styleSheetKeys, and the numbers are codes
	// whose meaning is decided by the rendering code that reads these styles.
	ss.put(LINKINGPHRASE_BACKGROUND_COLOR, 
	       new ExtColor("1255"));
	
	ss.put(LINKINGPHRASE_BACKGROUND_BITMAP_DRAW_MODE,
	       new Integer(5));

	ss.put(LINKINGPHRASE_BACKGROUND_BITMAP_LAYOUT,
	       new Integer(1));

	// The border defaults to a black colour marked transparent, so no border is visible unless a
	// style sheet overrides it.
	ExtColor noFill = new ExtColor(Color.black);
	noFill.setTransparent(true);

	ss.put(LINKINGPHRASE_BORDER_COLOR,
	       noFill);

	ss.put(LINKINGPHRASE_BORDER_THICKNESS,
	       new Integer(1));

	ss.put(LINKINGPHRASE_BORDER_TYPE,
	       new Integer(2));

	ss.put(LINKINGPHRASE_BORDER_SHAPE,
	       new Integer(1));

	ss.put(LINKINGPHRASE_BORDER_SHAPE_RRARC,
	       new Float(15));

	// The shadow is off by default, but the shadow colour is still set so turning the flag on
	// needs no further entry.
	ss.put(LINKINGPHRASE_BORDER_HAS_SHADOW,
	       new Boolean(false));
	
	ss.put(LINKINGPHRASE_BORDER_SHADOW_COLOR,
	       new ExtColor(Color.black));


	// -1 width and height are defaults left here for the layout code to interpret.
	ss.put(LINKINGPHRASE_WIDTH,
	       new Integer(-1));

	ss.put(LINKINGPHRASE_HEIGHT,
	       new Integer(-1));

	ss.put(LINKINGPHRASE_INSETS,
	       new ExtInsets(1, 1, 1, 1));


	ss.put(LINKINGPHRASE_TEXT_COLOR, new ExtColor(Color.black));


	// Font name, size and style are stored as separate entries so each can be overridden on its
	// own.
	ss.put(LINKINGPHRASE_TEXT_FONT_NAME, "Verdana");
	ss.put(LINKINGPHRASE_TEXT_FONT_SIZE, new Integer(12));
	ss.put(LINKINGPHRASE_TEXT_FONT_STYLE, 
	       new Integer(0));

	ss.put(LINKINGPHRASE_TEXT_HORIZONTAL_ALIGNMENT,
	       new Integer(1));

	ss.put(LINKINGPHRASE_TEXT_VERTICAL_ALIGNMENT,
	       new Integer(1));

	ss.put(LINKINGPHRASE_TEXT_DRAWING_MODE,
	       new Integer(1));

	// Stored as a Float, unlike most entries here, which are Integer; readers must cast to match.
	ss.put(LINKINGPHRASE_TEXT_MAX_WIDTH,
	       new Float(-1));



	// Values for this key are the SwingConstants listed in its declaration comment.
	ss.put(LINKINGPHRASE_ICON_LAYOUT, 
	       new Integer(0));



	// The left and right groups share the same default alignment; the bottom group uses a
	// different one.
	ss.put(LINKINGPHRASE_RESOURCE_GROUP_LEFT_ALIGNMENT,
	       new Integer(6));
	
	ss.put(LINKINGPHRASE_RESOURCE_GROUP_RIGHT_ALIGNMENT,
	       new Integer(6));

	ss.put(LINKINGPHRASE_RESOURCE_GROUP_BOTTOM_ALIGNMENT,
	       new Integer(1));

	// Child and parent spacing share the same default of 10.
	ss.put(LINKINGPHRASE_GROUP_CHILD_SPACE,
	       new Integer(10));

	ss.put(LINKINGPHRASE_GROUP_PARENT_SPACE,
	       new Integer(10));



	ss.put(LINKINGPHRASE_GROUP_ALIGNMENT,
	       new Integer(0));

	ss.put(LINKINGPHRASE_GROUP_LAYOUT,
	       new Integer(1));

    }

	
    /** 
     * Returns the <code>String</code> the default <code>ENTITY_STYLE_TYPE</code>
     * to use inside <code>StyleSheet</code> instances that correspond to 
     * the default styles for <code>GraphicalLinkingPhrase</code> instances.
     *
     *
     */
    public static String getEntityStyleType()
    {
	// Equal to LINKINGPHRASE_SS_PREFIX minus its trailing dot.
	return "nlk.base.graphicallinkingphrase";
    }
	
    /**
     * Method must be overriden to perform typecheck for graphical rep
     * arg.
     *
     * @exception IllegalArgumentException If "ge" is not an instance
     *            of the <code>GraphicalLinkingPhrase</code> class.
     *
     * @see GraphicalEntity.addGraphicalRepRef ( GraphicalEntity ge )
     */
    protected void addShadowGraphicalRepRef( GraphicalEntity ge ) 
	throws CircularReferenceXcp,
	       DuplicateElementXcp
    {
	// The cast enforces that only a GraphicalLinkingPhrase can shadow this one; a wrong type comes
	// out as IllegalArgumentException, not ClassCastException.
	try
	{
	    super.addShadowGraphicalRepRef((GraphicalLinkingPhrase)ge);
	}
	catch (ClassCastException c)
	{
	    throw new IllegalArgumentException("ge not a GraphicalLinkingPhrase");
	}
    }
	

    /**
     * Returns a reference to the <code>LinkingPhrase</code> 
     * represented by this graphical diagram entity.
     *
     * @see DiagramInstNode
     * @see LinkingPhrase
     */
    public LinkingPhrase getLinkingPhraseRef()
    {
	// The cast holds as long as the node ref is set only through the constructor taking a
	// LinkingPhrase or through setLinkingPhraseRef.
	return (LinkingPhrase)getNodeRef();
    }

    /**
     * Sets a reference to the <code>LinkingPhrase</code> 
     * represented by this graphical diagram entity.
     *
     * @see DiagramInstNode
     * @see LinkingPhrase
     */
    public void setLinkingPhraseRef(LinkingPhrase lp)
    {
	setNodeRef(lp);
    }


    /**
     * @see GraphicalNode.prepareImagesForRendering
     */
    public void prepareImagesForRendering(DrawingContext dc)
    {
	// Resolving through the DrawingContext lets it supply the value when the style sheet has no
	// entry for the key.
	StyleSheet ss = getStyleSheet();

	// get background image
	Icon ebkImage = (Icon)
	    dc.get(LINKINGPHRASE_BACKGROUND_BITMAP, ss);

	super.prepareImagesForRendering(dc, ebkImage);
    }



    /**
     * @see GraphicalNode.computeGraphicalData
     */
    public Hashtable computeGraphicalData(DrawingContext dc)
    {
	StyleSheet ss = getStyleSheet();


	// Keys here are the style names with the class prefix removed, for example
	// "nlk.base.graphicallinkingphrase.line.color" becomes "line.color", so the shared computation
	// in GraphicalNode can stay independent of the node type.
	HashMap htStyleInfo = new HashMap(29);
	htStyleInfo.put("line.thickness", 
			dc.get(LINKINGPHRASE_BORDER_THICKNESS, ss));

	htStyleInfo.put("line.type", 
			dc.get(LINKINGPHRASE_BORDER_TYPE, ss));

	htStyleInfo.put("border.shape", 
			dc.get(LINKINGPHRASE_BORDER_SHAPE, ss));

	htStyleInfo.put("border.shape.rrarc", 
			dc.get(LINKINGPHRASE_BORDER_SHAPE_RRARC, ss));

	htStyleInfo.put("line.color", 
			dc.get(LINKINGPHRASE_BORDER_COLOR, ss));


	htStyleInfo.put("width",
			dc.get(LINKINGPHRASE_WIDTH, ss));
	htStyleInfo.put("height",
			dc.get(LINKINGPHRASE_HEIGHT, ss));


	htStyleInfo.put("text.drawing_mode", 
			dc.get(LINKINGPHRASE_TEXT_DRAWING_MODE, ss));

	htStyleInfo.put("background.color",
			dc.get(LINKINGPHRASE_BACKGROUND_COLOR, ss));


	// This bitmap key has no default in addDefaultStyles, so it depends on the style sheet or the
	// DrawingContext to provide a value.
	htStyleInfo.put("background.bitmap",
			dc.get(LINKINGPHRASE_BACKGROUND_BITMAP, ss));

	htStyleInfo.put("background.bitmap.draw_mode",
			dc.get(LINKINGPHRASE_BACKGROUND_BITMAP_DRAW_MODE, ss));

	htStyleInfo.put("background.bitmap.layout",
			dc.get(LINKINGPHRASE_BACKGROUND_BITMAP_LAYOUT, ss));
	

	htStyleInfo.put("insets",
			dc.get(LINKINGPHRASE_INSETS, ss));


	htStyleInfo.put("text.color", 
			dc.get(LINKINGPHRASE_TEXT_COLOR, ss));

	htStyleInfo.put("text.font.name", 
			dc.get(LINKINGPHRASE_TEXT_FONT_NAME, ss));
	htStyleInfo.put("text.font.size", 
			dc.get(LINKINGPHRASE_TEXT_FONT_SIZE, ss));
	htStyleInfo.put("text.font.style", 
			dc.get(LINKINGPHRASE_TEXT_FONT_STYLE, ss));
	// Leading and blank-line height also have no defaults in addDefaultStyles, so they may resolve
	// to whatever the DrawingContext gives for an absent key.
	htStyleInfo.put("text.font.leading", 
			dc.get(LINKINGPHRASE_TEXT_FONT_LEADING, ss));
	htStyleInfo.put("text.blank.line.height",
			dc.get(LINKINGPHRASE_TEXT_BLANK_LINE_HEIGHT, ss));
	htStyleInfo.put("text.horizontal_alignment",
			dc.get(LINKINGPHRASE_TEXT_HORIZONTAL_ALIGNMENT, ss));
	htStyleInfo.put("text.vertical_alignment",
			dc.get(LINKINGPHRASE_TEXT_VERTICAL_ALIGNMENT, ss));
	htStyleInfo.put("text.max.width",
			dc.get(LINKINGPHRASE_TEXT_MAX_WIDTH, ss));


	htStyleInfo.put("border.has.shadow", 
			dc.get(LINKINGPHRASE_BORDER_HAS_SHADOW, ss));
	htStyleInfo.put("border.shadow.color", 
			dc.get(LINKINGPHRASE_BORDER_SHADOW_COLOR, ss));



	// The icon layout and group spacing, alignment and layout keys are not copied into this map,
	// so changing them has no effect on this computation.
	htStyleInfo.put("resource_group.left.alignment", 
			dc.get(LINKINGPHRASE_RESOURCE_GROUP_LEFT_ALIGNMENT, ss));

	htStyleInfo.put("resource_group.right.alignment", 
			dc.get(LINKINGPHRASE_RESOURCE_GROUP_RIGHT_ALIGNMENT, ss));

	htStyleInfo.put("resource_group.bottom.alignment", 
			dc.get(LINKINGPHRASE_RESOURCE_GROUP_BOTTOM_ALIGNMENT, ss));




	return super.computeGraphicalData(dc, htStyleInfo);
    }


    /**
     * @see GraphicalNode.getStyleSheetKeys
     * @see StyleSheetProvider.getStyleSheetKeys
     */
    public String[] getStyleSheetKeys()
    {
	// The same static array is returned to every caller, so a caller that changes an element
	// changes it for all instances.
	return _styleSheetKeys;
    }

    /**
     * A <code>String[]</code> variable that contains the style
     * sheet keys which this object depends
     */
    protected static String[] _styleSheetKeys =
    {
	LINKINGPHRASE_BACKGROUND_COLOR,
	LINKINGPHRASE_BACKGROUND_BITMAP,
	LINKINGPHRASE_BACKGROUND_BITMAP_DRAW_MODE,
	LINKINGPHRASE_BACKGROUND_BITMAP_LAYOUT,
	LINKINGPHRASE_BORDER_COLOR,
	LINKINGPHRASE_BORDER_THICKNESS,
	LINKINGPHRASE_BORDER_TYPE,
	LINKINGPHRASE_BORDER_SHAPE,
	LINKINGPHRASE_BORDER_SHAPE_RRARC,
	LINKINGPHRASE_BORDER_HAS_SHADOW,
	LINKINGPHRASE_BORDER_SHADOW_COLOR,
	LINKINGPHRASE_WIDTH,
	LINKINGPHRASE_HEIGHT,
	LINKINGPHRASE_INSETS,
	LINKINGPHRASE_TEXT_COLOR,
	LINKINGPHRASE_TEXT_FONT_NAME, 
	LINKINGPHRASE_TEXT_FONT_SIZE,
	LINKINGPHRASE_TEXT_FONT_STYLE,
	LINKINGPHRASE_TEXT_FONT_LEADING,
	LINKINGPHRASE_TEXT_BLANK_LINE_HEIGHT,
	LINKINGPHRASE_TEXT_HORIZONTAL_ALIGNMENT,
	LINKINGPHRASE_TEXT_VERTICAL_ALIGNMENT,
	LINKINGPHRASE_TEXT_DRAWING_MODE,
	LINKINGPHRASE_TEXT_MAX_WIDTH,

	LINKINGPHRASE_ICON_LAYOUT,

	LINKINGPHRASE_RESOURCE_GROUP_LEFT_ALIGNMENT,
	LINKINGPHRASE_RESOURCE_GROUP_RIGHT_ALIGNMENT,
	LINKINGPHRASE_RESOURCE_GROUP_BOTTOM_ALIGNMENT,

 	LINKINGPHRASE_GROUP_CHILD_SPACE,
 	LINKINGPHRASE_GROUP_PARENT_SPACE,

	LINKINGPHRASE_GROUP_ALIGNMENT,
	LINKINGPHRASE_GROUP_LAYOUT
    };


    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 8767713159105087459L;
}
