package nlk.base;

import java.awt.Color;
import java.util.HashMap;
import java.util.Hashtable;

import javax.swing.Icon;

import nlk.exception.CircularReferenceXcp;
import nlk.exception.DuplicateElementXcp;

/**
 * This represents a graphical representation of a Concept in the Concept Map.
 */
public class GraphicalConcept extends GraphicalNode implements Cloneable
{
	private static final int TRANSIENT_VARIABLE_COUNT = 0;

	/**
	 * Prefix for all GraphicalConcept style sheet values.
	 */
	public static final String CONCEPT_SS_PREFIX = "nlk.base.graphicalconcept.";

	/**
	 * Concept background color (ExtColor).
	 */
	public static final String CONCEPT_BACKGROUND_COLOR = CONCEPT_SS_PREFIX + "background.color";

	/**
	 * Concept background bitmap (Icon).
	 */
	public static final String CONCEPT_BACKGROUND_BITMAP = CONCEPT_SS_PREFIX + "background.bitmap";

	/**
	 * Draw mode for background bitmap.
	 */
	public static final String CONCEPT_BACKGROUND_BITMAP_DRAW_MODE = CONCEPT_SS_PREFIX + "background.bitmap.draw_mode";

	/**
	 * Layout for the background bitmap.
	 */
	public static final String CONCEPT_BACKGROUND_BITMAP_LAYOUT = CONCEPT_SS_PREFIX + "background.bitmap.layout";

	/**
	 * Concept border color (ExtColor).
	 */
	public static final String CONCEPT_BORDER_COLOR = CONCEPT_SS_PREFIX + "line.color";

	/**
	 * Concept border line thickness.
	 */
	public static final String CONCEPT_BORDER_THICKNESS = CONCEPT_SS_PREFIX + "line.thickness";

	/**
	 * Concept border line type.
	 */
	public static final String CONCEPT_BORDER_TYPE = CONCEPT_SS_PREFIX + "line.type";

	/**
	 * Concept Shape.
	 * @see GraphicalEntity
	 */
	public static final String CONCEPT_BORDER_SHAPE = CONCEPT_SS_PREFIX + "border.shape";

	/**
	 * Rounded Rectangle arc size.  Value should be a float.
	 * @see GraphicalEntity
	 */
	public static final String CONCEPT_BORDER_SHAPE_RRARC = CONCEPT_SS_PREFIX + "border.shape.rrarc";

	/**
	 * Border has shadow.  true/false.
	 */
	public static final String CONCEPT_BORDER_HAS_SHADOW = CONCEPT_SS_PREFIX + "border.has.shadow";

	/**
	 * Border shadow color.
	 */
	public static final String CONCEPT_BORDER_SHADOW_COLOR = CONCEPT_SS_PREFIX + "border.shadow.color";

	/**
	 * Fixed width value used to override any computed value.
	 */
	public static final String CONCEPT_WIDTH = CONCEPT_SS_PREFIX + "width";

	/**
	 * Fixed height value used to override any computed value.
	 */
	public static final String CONCEPT_HEIGHT = CONCEPT_SS_PREFIX + "height";

	/**
	 * The ExtInsets insets used around the label, icons and sublabels.
	 */
	public static final String CONCEPT_INSETS = CONCEPT_SS_PREFIX + "insets";

	/**
	 * The color of the label text (ExtColor).
	 */
	public static final String CONCEPT_TEXT_COLOR = CONCEPT_SS_PREFIX + "text.color";

	/**
	 * The name of the font used for the labels.
	 */
	public static final String CONCEPT_TEXT_FONT_NAME = CONCEPT_SS_PREFIX + "text.font.name";

	/**
	 * The size of the font used for labels.
	 */
	public static final String CONCEPT_TEXT_FONT_SIZE = CONCEPT_SS_PREFIX + "text.font.size";

	/**
	 * The style of the font used for labels.
	 */
	public static final String CONCEPT_TEXT_FONT_STYLE = CONCEPT_SS_PREFIX + "text.font.style";

	/**
	 * The amount of leading (extra height between lines) to apply to text.
	 */
	public static final String CONCEPT_TEXT_FONT_LEADING = CONCEPT_SS_PREFIX + "text.font.leading";

	/**
	 * The height of blank lines when they appear in a label.
	 */
	public static final String CONCEPT_TEXT_BLANK_LINE_HEIGHT = CONCEPT_SS_PREFIX + "text.blank.line.height";

	/**
	 * The horizontal alignment of text.
	 */
	public static final String CONCEPT_TEXT_HORIZONTAL_ALIGNMENT = CONCEPT_SS_PREFIX + "text.horizontal_alignment";

	/**
	 * The vertical alignment of text.
	 */
	public static final String CONCEPT_TEXT_VERTICAL_ALIGNMENT = CONCEPT_SS_PREFIX + "text.vertical_alignment";

	/**
	 * The drawing mode to use when drawing a node.
	 */
	public static final String CONCEPT_TEXT_DRAWING_MODE = CONCEPT_SS_PREFIX + "text.drawing_mode";

	/**
	 * The maximum width (in pixels) to use when drawing text.
	 */
	public static final String CONCEPT_TEXT_MAX_WIDTH = CONCEPT_SS_PREFIX + "text.max.width";

	/**
	 * The layout mode used for the shape icons.
	 */
	public static final String CONCEPT_ICON_LAYOUT = CONCEPT_SS_PREFIX + "icon.layout";

	/**
	 * Left-side alignment of resource and group edges.
	 */
	public static final String CONCEPT_RESOURCE_GROUP_LEFT_ALIGNMENT = CONCEPT_SS_PREFIX +
		"resource_group.left.alignment";

	/**
	 * Right-side alignment of resource and group edges.
	 */
	public static final String CONCEPT_RESOURCE_GROUP_RIGHT_ALIGNMENT = CONCEPT_SS_PREFIX +
		"resource_group.right.alignment";

	/**
	 * Bottom alignment of resource and group edges.
	 */
	public static final String CONCEPT_RESOURCE_GROUP_BOTTOM_ALIGNMENT = CONCEPT_SS_PREFIX +
		"resource_group.bottom.alignment";

	/**
	 * Vertical space between top of group label and parent top.
	 */
	public static final String CONCEPT_GROUP_CHILD_SPACE = CONCEPT_SS_PREFIX + "group.child_space";

	/**
	 * Vertical space between bottom of group label and top-most child.
	 */
	public static final String CONCEPT_GROUP_PARENT_SPACE = CONCEPT_SS_PREFIX + "group.parent_space";

	/**
	 * Horizontal alignment of the child edges.
	 */
	public static final String CONCEPT_GROUP_ALIGNMENT = CONCEPT_SS_PREFIX + "group.alignment";

	/**
	 * Layout mode of the group.
	 */
	public static final String CONCEPT_GROUP_LAYOUT = CONCEPT_SS_PREFIX + "group.layout";

	/**
	 * Creates a GraphicalConcept for the given Concept.
	 */
	public GraphicalConcept(Concept c)
	{
		// Passes this class's transient count, 0, up the chain, so every extra slot the base class
		// reserves comes from its own levels.
		super(c, TRANSIENT_VARIABLE_COUNT);
	}

	/**
	 * Creates a GraphicalConcept with the given id.
	 */
	public GraphicalConcept(ObjectId id)
	{
		// Same as the Concept constructor: 0 extra transient slots are added on top of what the
		// superclasses reserve.
		super(id, TRANSIENT_VARIABLE_COUNT);
	}

	/**
	 * Helper method adds the default styles to the input style sheet.
	 */
	public static void addDefaultStyles(StyleSheet ss)
	{
		// Each put sets the default for one key from _styleSheetKeys. A key with no put here, such
		// as the font leading, blank line height or background bitmap, has no default in the
		// sheet.
		ss.put(CONCEPT_BACKGROUND_COLOR, new ExtColor(237, 244, 246));  // very light blue

		// Set the bitmap props, but leave the bitmap itself unset
		ss.put(CONCEPT_BACKGROUND_BITMAP_DRAW_MODE, Integer.valueOf(5));
		// The draw mode and layout are stored even though no bitmap is set, so that a bitmap added
		// later finds them already present.
		ss.put(CONCEPT_BACKGROUND_BITMAP_LAYOUT, Integer.valueOf(1));

		ss.put(CONCEPT_BORDER_COLOR, new ExtColor(Color.black));
		ss.put(CONCEPT_BORDER_THICKNESS, Integer.valueOf(1));
		ss.put(CONCEPT_BORDER_TYPE, Integer.valueOf(2));
		ss.put(CONCEPT_BORDER_SHAPE, Integer.valueOf(2));
		// Stored as a Float, not an Integer, because the key's contract says the arc size is a
		// float.
		ss.put(CONCEPT_BORDER_SHAPE_RRARC, Float.valueOf(15));
		ss.put(CONCEPT_BORDER_HAS_SHADOW, Boolean.valueOf(false));
		ss.put(CONCEPT_BORDER_SHADOW_COLOR, new ExtColor(Color.black));

		// -1 means there is no fixed size; the key describes a fixed value that overrides the
		// computed one, so a non-negative value would replace the computed width or height.
		ss.put(CONCEPT_WIDTH, Integer.valueOf(-1));
		ss.put(CONCEPT_HEIGHT, Integer.valueOf(-1));
		ss.put(CONCEPT_INSETS, new ExtInsets(4, 4, 4, 4));
		ss.put(CONCEPT_TEXT_COLOR, new ExtColor(Color.black));
		ss.put(CONCEPT_TEXT_FONT_NAME, "Verdana");
		ss.put(CONCEPT_TEXT_FONT_SIZE, Integer.valueOf(12));
		ss.put(CONCEPT_TEXT_FONT_STYLE, Integer.valueOf(0));
		ss.put(CONCEPT_TEXT_HORIZONTAL_ALIGNMENT, Integer.valueOf(1));
		ss.put(CONCEPT_TEXT_VERTICAL_ALIGNMENT, Integer.valueOf(1));
		ss.put(CONCEPT_TEXT_DRAWING_MODE, Integer.valueOf(1));
		// -1 is stored as a Float, matching how the other float-valued key is stored. Code that
		// reads it must expect a Float, not an Integer.
		ss.put(CONCEPT_TEXT_MAX_WIDTH, Float.valueOf(-1));
		// The icon layout and the group keys below get defaults here, but computeGraphicalData
		// does not copy them into its map.
		ss.put(CONCEPT_ICON_LAYOUT, Integer.valueOf(0));

		ss.put(CONCEPT_RESOURCE_GROUP_LEFT_ALIGNMENT, Integer.valueOf(6));
		ss.put(CONCEPT_RESOURCE_GROUP_RIGHT_ALIGNMENT, Integer.valueOf(6));
		ss.put(CONCEPT_RESOURCE_GROUP_BOTTOM_ALIGNMENT, Integer.valueOf(1));

		ss.put(CONCEPT_GROUP_CHILD_SPACE, Integer.valueOf(10));
		ss.put(CONCEPT_GROUP_PARENT_SPACE, Integer.valueOf(10));
		ss.put(CONCEPT_GROUP_ALIGNMENT, Integer.valueOf(0));
		ss.put(CONCEPT_GROUP_LAYOUT, Integer.valueOf(1));
	}

	// Return the graphical entity type
	public static String getEntityStyleType()
	{
		// Drops the trailing '.' of the prefix, so "nlk.base.graphicalconcept." becomes
		// "nlk.base.graphicalconcept". If the prefix ever loses its final dot, this would cut off
		// a real character.
		return CONCEPT_SS_PREFIX.substring(0, CONCEPT_SS_PREFIX.length() - 1);  // remove last '.'
	}

	/**
	 * Adds a new reference to the given GraphicalEntity, which must be a GraphicalConcept.
	 * @param ge The GraphicalEntity to add a reference of.
	 */
	@Override
	protected void addShadowGraphicalRepRef(GraphicalEntity ge)
		throws CircularReferenceXcp, DuplicateElementXcp
	{
		try
		{
			// The cast enforces that only another GraphicalConcept may be a shadow reference. A
			// non-concept fails here before anything reaches the superclass.
			GraphicalConcept gc = (GraphicalConcept)ge;
			// The superclass may still throw CircularReferenceXcp or DuplicateElementXcp. Those
			// pass through unchanged, because only the cast failure is translated.
			super.addShadowGraphicalRepRef(gc);
		}
		catch(ClassCastException cce)
		{
			// Turns the cast failure into IllegalArgumentException, so callers see a bad argument
			// rather than a ClassCastException. The message names the parameter.
			throw new IllegalArgumentException("ge not a GraphicalConcept");
		}
	}

	/**
	 * Returns the Concept that this GraphicalConcept is a representation of.
	 * @return The Concept reference.
	 */
	public Concept getConceptRef()
	{
		// This cast holds only while every node reference set on this object is a Concept. Setting
		// a node reference through a path other than setConceptRef could break it.
		return (Concept)getNodeRef();
	}


	/**
	 * Used to set the reference to the Concept that this GraphicalConcept
	 * represents.
	 * @param c The Concept to set as the referenced entity.
	 */
	public void setConceptRef(Concept c)
	{
		setNodeRef(c);
	}

	/**
	 * Helper method asks each contained image icon to prepare itself for being rendered.
	 * @param dc DrawingContext to use.
	 */
	@Override
	public void prepareImagesForRendering(DrawingContext dc)
	{
		StyleSheet ss = getStyleSheet();

		// May be null, because addDefaultStyles never sets the bitmap. The superclass receives
		// whatever the lookup returns.
		Icon iconBackgroundBitmap = (Icon)dc.get(GraphicalConcept.CONCEPT_BACKGROUND_BITMAP, ss);

		super.prepareImagesForRendering(dc, iconBackgroundBitmap);
	}

	/**
	 * Collects the style values of this concept and computes its graphical data.
	 */
	@Override
	public Hashtable computeGraphicalData(DrawingContext dc)
	{
		StyleSheet ss = getStyleSheet();
		// 32 is sized to the 25 keys copied below. Adding more keys may cause the map to be
		// rehashed.
		HashMap htStyleInfo = new HashMap(32);

		// The map keys are the style constants with CONCEPT_SS_PREFIX removed. The superclass
		// reads them under these short names, so a key renamed here and not there would be lost.
		htStyleInfo.put("line.thickness",
			dc.get(GraphicalConcept.CONCEPT_BORDER_THICKNESS, ss));

		htStyleInfo.put("line.type",
			dc.get(GraphicalConcept.CONCEPT_BORDER_TYPE, ss));

		htStyleInfo.put("border.shape",
			dc.get(GraphicalConcept.CONCEPT_BORDER_SHAPE, ss));

		htStyleInfo.put("border.shape.rrarc",
			dc.get(GraphicalConcept.CONCEPT_BORDER_SHAPE_RRARC, ss));

		htStyleInfo.put("line.color",
			dc.get(GraphicalConcept.CONCEPT_BORDER_COLOR, ss));

		htStyleInfo.put("width",
			dc.get(GraphicalConcept.CONCEPT_WIDTH, ss));

		htStyleInfo.put("height",
			dc.get(GraphicalConcept.CONCEPT_HEIGHT, ss));

		htStyleInfo.put("text.drawing_mode",
			dc.get(GraphicalConcept.CONCEPT_TEXT_DRAWING_MODE, ss));

		htStyleInfo.put("background.color",
			dc.get(GraphicalConcept.CONCEPT_BACKGROUND_COLOR, ss));

		// Stores the lookup result even when it is null. HashMap allows a null value, where the
		// Hashtable returned by this method would not.
		htStyleInfo.put("background.bitmap",
			dc.get(GraphicalConcept.CONCEPT_BACKGROUND_BITMAP, ss));

		htStyleInfo.put("background.bitmap.draw_mode",
			dc.get(GraphicalConcept.CONCEPT_BACKGROUND_BITMAP_DRAW_MODE, ss));

		htStyleInfo.put("background.bitmap.layout",
			dc.get(GraphicalConcept.CONCEPT_BACKGROUND_BITMAP_LAYOUT, ss));

		htStyleInfo.put("insets",
			dc.get(GraphicalConcept.CONCEPT_INSETS, ss));

		htStyleInfo.put("text.color",
			dc.get(GraphicalConcept.CONCEPT_TEXT_COLOR, ss));

		htStyleInfo.put("text.font.name",
			dc.get(GraphicalConcept.CONCEPT_TEXT_FONT_NAME, ss));

		htStyleInfo.put("text.font.size",
			dc.get(GraphicalConcept.CONCEPT_TEXT_FONT_SIZE, ss));

		htStyleInfo.put("text.font.style",
			dc.get(GraphicalConcept.CONCEPT_TEXT_FONT_STYLE, ss));

		htStyleInfo.put("text.font.leading",
			dc.get(GraphicalConcept.CONCEPT_TEXT_FONT_LEADING, ss));

		htStyleInfo.put("text.blank.line.height",
			dc.get(GraphicalConcept.CONCEPT_TEXT_BLANK_LINE_HEIGHT, ss));

		htStyleInfo.put("text.horizontal_alignment",
			dc.get(GraphicalConcept.CONCEPT_TEXT_HORIZONTAL_ALIGNMENT, ss));

		htStyleInfo.put("text.vertical_alignment",
			dc.get(GraphicalConcept.CONCEPT_TEXT_VERTICAL_ALIGNMENT, ss));

		htStyleInfo.put("text.max.width",
			dc.get(GraphicalConcept.CONCEPT_TEXT_MAX_WIDTH, ss));

		htStyleInfo.put("border.has.shadow",
			dc.get(GraphicalConcept.CONCEPT_BORDER_HAS_SHADOW, ss));

		htStyleInfo.put("border.shadow.color",
			dc.get(GraphicalConcept.CONCEPT_BORDER_SHADOW_COLOR, ss));

		// Only the resource/group alignment keys are copied. The group spacing, alignment and
		// layout keys, and the icon layout key, are left out of this map.
		htStyleInfo.put("resource_group.left.alignment",
			dc.get(GraphicalConcept.CONCEPT_RESOURCE_GROUP_LEFT_ALIGNMENT, ss));
		htStyleInfo.put("resource_group.right.alignment",
			dc.get(GraphicalConcept.CONCEPT_RESOURCE_GROUP_RIGHT_ALIGNMENT, ss));
		htStyleInfo.put("resource_group.bottom.alignment",
			dc.get(GraphicalConcept.CONCEPT_RESOURCE_GROUP_BOTTOM_ALIGNMENT, ss));

		// The superclass builds the result from this map; this class adds nothing after the call.
		return super.computeGraphicalData(dc, htStyleInfo);
	}

	// see superclass
	@Override
	public String[] getStyleSheetKeys()
	{
		// Returns the shared static array itself, not a copy, so a caller that writes into it
		// changes the keys for every GraphicalConcept.
		return _styleSheetKeys;
	}

	/*=======================================
	 * Static member variables
	 *=======================================
	 */
	protected static String[] _styleSheetKeys =
		{
			CONCEPT_BACKGROUND_COLOR,
			CONCEPT_BACKGROUND_BITMAP,
			CONCEPT_BACKGROUND_BITMAP_DRAW_MODE,
			CONCEPT_BACKGROUND_BITMAP_LAYOUT,
			CONCEPT_BORDER_COLOR,
			CONCEPT_BORDER_THICKNESS,
			CONCEPT_BORDER_TYPE,
			CONCEPT_BORDER_SHAPE,
			CONCEPT_BORDER_SHAPE_RRARC,
			CONCEPT_BORDER_HAS_SHADOW,
			CONCEPT_BORDER_SHADOW_COLOR,
			CONCEPT_WIDTH,
			CONCEPT_HEIGHT,
			CONCEPT_INSETS,
			CONCEPT_TEXT_COLOR,
			CONCEPT_TEXT_FONT_NAME,
			CONCEPT_TEXT_FONT_SIZE,
			CONCEPT_TEXT_FONT_STYLE,
			CONCEPT_TEXT_FONT_LEADING,
			CONCEPT_TEXT_BLANK_LINE_HEIGHT,
			CONCEPT_TEXT_HORIZONTAL_ALIGNMENT,
			CONCEPT_TEXT_VERTICAL_ALIGNMENT,
			CONCEPT_TEXT_DRAWING_MODE,
			CONCEPT_TEXT_MAX_WIDTH,
			CONCEPT_ICON_LAYOUT,
			CONCEPT_RESOURCE_GROUP_LEFT_ALIGNMENT,
			CONCEPT_RESOURCE_GROUP_RIGHT_ALIGNMENT,
			CONCEPT_RESOURCE_GROUP_BOTTOM_ALIGNMENT,
			CONCEPT_GROUP_CHILD_SPACE,
			CONCEPT_GROUP_PARENT_SPACE,
			CONCEPT_GROUP_ALIGNMENT,
			CONCEPT_GROUP_LAYOUT
		};

	/**
	 * Fixed serialization id; changing it makes previously serialized concepts unreadable.
	 */
	private static final long serialVersionUID = -3651328103514658382L;
}
