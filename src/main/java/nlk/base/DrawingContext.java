package nlk.base;

import core.util.graphics.CoreGraphicsUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import us.quadenia.ds.spatialIndex.Simple2DRTree;

/**
 * This is an object to provide all the information that different graphical
 * entities might need to perform their graphical drawing.
 */
public class DrawingContext
{
	public Graphics2D graphics = null;

	/**
	 * Jointly indicates scaling and zoom factor
	 */
	public double dScaleFactor = 1.0;
	public double dTransX = 0.0;
	public double dTransY = 0.0;
	public Rectangle rViewArea = new Rectangle();
	public StyleSheet styleSheet = null;
	public static StyleSheet defaultStyleSheet = null;

	public DrawingContext()
	{
		// The first DrawingContext builds the shared static stylesheet, and later ones reuse it.
		if ( defaultStyleSheet == null )
		{
			createDefaultStyleSheet();
		}
		bDrawNodeContents = true;
	}

	public Hashtable htSelected = new Hashtable( 1 );
	public ImageObserver imgObserver = null;
	public Vector vUnfinishedImages = new Vector( 5 );

	/**
	 * For Selections made with "plain" select DnD.
	 */
	public static final String DEFAULT_SELECTION_NAME = "__default.name__";

	/** GraphicalEntity that is the focus of an active rollover or null if there is none */
	public GraphicalEntity geRolloverFocus = null;
	public boolean bDrawSimple = false;
	public boolean bFirstPass = false;

	/**
	 *	null is OK
	 */
	public Simple2DRTree _entitySearchTree = null;


	/**
	 * Returns the value of given key in the given StyleSheet, or, if none, in the instance DrawingContext.
	 * StyleSheet, or, if none, in the static default DrawingContext, or, if none, null.
	 */
	public Object get( String key, StyleSheet entityStyleSheet )
	{
		// Lookup order: the entity stylesheet, then this context's styleSheet, then the static
		// default. A null at one level falls through to the next, so a later level cannot be
		// overridden with null.
		Object obj = null;

		// First look at GraphicalEntity-specific StyleSheet
		if ( entityStyleSheet != null )
		{
			obj = entityStyleSheet.get( key );
		}

		// Only if value could not be found
		if ( obj == null )
		{
			// Then look at default StyleSheet here in DrawingContext object
			if ( styleSheet != null )
			{
				obj = styleSheet.get( key );
			}

			// Only if value could not be found
			if ( obj == null )
			{
				// Finally look at static DEFAULT StyleSheet
				if ( defaultStyleSheet != null )
				{
					obj = defaultStyleSheet.get( key );
				}
			}
		}

		return obj;
	}

	/**
	 * Assumes Default StyleSheet not yet created
	 */
	public static void createDefaultStyleSheet()
	{
		// Create new StyleSheet;  doesn't link to any other StyleSheet
		defaultStyleSheet = new StyleSheet();

		// Each call replaces defaultStyleSheet with a new one, so styles added to the old one are
		// lost.
		defaultStyleSheet.setName( "NLK.DEFAULT" );

		// Add the default styles of each graphical class
		GraphicalConcept.addDefaultStyles( defaultStyleSheet );
		GraphicalConceptMap.addDefaultStyles( defaultStyleSheet );
		GraphicalConnection.addDefaultStyles( defaultStyleSheet );
		GraphicalLinkingPhrase.addDefaultStyles( defaultStyleSheet );
		GraphicalResourceGroup.addDefaultStyles( defaultStyleSheet );
		GraphicalResourceLink.addDefaultStyles( defaultStyleSheet );
	}

	/**
	 * Return the name of a group of selections (as saved in htGEsSelectedByName parameter)
	 * which contains given GraphicalEntity ge
	 * @return null if participant in no selection groups, else name of selection group
	 */
	public static String findSelectionName( Hashtable htGEsSelectedByName, GraphicalEntity ge )
	{
		if ( htGEsSelectedByName == null || htGEsSelectedByName.isEmpty() )
		{
			return null;
		}

		// Group values must be Vectors. If ge is in several groups, which name is returned depends
		// on Hashtable iteration order.
		Enumeration en = htGEsSelectedByName.keys();
		while ( en.hasMoreElements() )
		{
			String key = (String) en.nextElement();
			Vector v = (Vector) htGEsSelectedByName.get( key );
			if ( v.contains( ge ) )
			{
				return key;
			}
		}

		return null;
	}

	/**
	 * Get the selection group name from name of selection which is used to hash the color to draw selection border in
	 * @return Default for DEFAULT_SELECTION_NAME, unique (or possibly colliding) color for all other names
	 */
	public static Color getSelectionColor( String sName, Hashtable htGEsSelectedByName )
	{
		// sName must be non-null. For any other name, htGEsSelectedByName must be non-null.
		if ( sName.equals( DEFAULT_SELECTION_NAME ) )
		{
			return CoreGraphicsUtils.SELECTION_COLOR;
		}

		// Order the Enumeration To Get Repeatable Color Mapping
		Enumeration en = htGEsSelectedByName.keys();
		Vector vKeysSorted = new Vector( htGEsSelectedByName.size() );
		String key;
		int i = 0;
		while ( en.hasMoreElements() )
		{
			key = (String) en.nextElement();
			// Insertion sort into ascending order; an equal key goes after existing ones.
			for ( i = 0; i < vKeysSorted.size() && ((String) vKeysSorted.elementAt( i )).compareTo( key ) <= 0; i++ )
			{;
			}
			vKeysSorted.insertElementAt( key, i );
		}

		// Now get the unique or possibly colliding color for group identified by sName
		i = 0;
		// i becomes the 1-based position of sName in the sorted keys, or the key count if sName is
		// absent. With keys "a", "b", "c" and sName "b", i is 2 and the color is aColors[2], gray.
		en = vKeysSorted.elements();
		while ( en.hasMoreElements() )
		{
			i++;
			key = (String) en.nextElement();
			if ( key.equals( sName ) )
			{
				break;
			}
		}
		// Positions wrap modulo 9, so the 9th and 18th names both get aColors[0], blue. Index 0 is
		// reached only by wrapping.
		i = i % aColors.length;
		return aColors[i];
	}

	public static Color[] aColors = new Color[]
	{Color.blue, Color.cyan, Color.gray,
	 Color.green, Color.magenta, Color.orange,
	 Color.pink, Color.red, Color.yellow};

	// constants for location index search mode
	public static final int SM_OLD = 0;
	public static final int SM_BEST = 1;
	public static final int SM_RTREE = 2;
	public static final int SEARCH_MODE = SM_BEST;

	/**
	 * True iff drawing code is to be timed for benchmarking.
	 */
	public static final boolean PRINT_TIMING_INFO = false;

	public boolean bDrawNodeContents;

}
