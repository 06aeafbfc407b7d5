package nlk.event.cmap;

import core.base.Module;
import nlk.autolayout.RestoreInfoCMapLayout;
import nlk.base.GraphicalConceptMap;
import nlk.base.ObjectId;
import nlk.util.CMapComponent;

/** Notification of a modification to a partial or whole cmap layout (element size and position)
 */
public class CMapModifyLayoutEvt extends CMapEvt 
{
	/** Constructor with no parameters
	 * Calls super(null).
	 */
	public CMapModifyLayoutEvt() 
	{ 
		// The cast selects the Module overload of the CMapEvt constructor, since a bare null
		// argument could match more than one. With this constructor, _gcmap and _newLayout both
		// stay null.
		super((Module)null);
		// Every constructor assigns a new ObjectId, so each layout event gets its own action id.
		_actionId = new ObjectId();
	}

	/** Constructor
	 * @param mod Module that generated this event
	 * @param cmc the CMapComponent holding the graphical concept map to restore the layout of
	 * @param newLayout a RestoreInfoCMapLayout, containing all entity locations and sizes after layout changes
	 * @param prvLayout (optional) a RestoreInfoCMapLayout, containing all entity locations and sizes before layout changes
	 */
	public CMapModifyLayoutEvt(
			Module mod,
			CMapComponent cmc,
			RestoreInfoCMapLayout newLayout,
			RestoreInfoCMapLayout prvLayout )
	{
		super(mod);
		// The CMapComponent is required because _gcmap is read from it two lines below. Checking
		// first replaces a NullPointerException with a message that names the calling module.
		if (cmc == null)
			throw new IllegalArgumentException( 
					"Null CMapComponent creating CMapModifyLayoutEvt\n" +
					"     Invoked by module " + (mod == null ? "<null>" : mod.getName()) );
		// A new layout is required. The previous layout is optional and may be null.
		if (newLayout == null)
			throw new IllegalArgumentException( 
					"Null new layout creating CMapModifyLayoutEvt\n" +
					"     Invoked by module " + (mod == null ? "<null>" : mod.getName()) );
		_actionId = new ObjectId();
		_cmapComp = cmc;
		// _gcmap is read from the component once, here, so it does not track any later change to
		// the component's map.
		_gcmap = cmc.getGraphicalConceptMapRef();
		// prvLayout is stored without a check, so _prvLayout may be null.
		_prvLayout = prvLayout;
		_newLayout = newLayout;
	}

	/** Constructor without a previous layout or CMapComponent
	 * @param mod Module that generated this event
	 * @param gcmap the graphical concept map to restore the layout of
	 * @param newLayout a RestoreInfoCMapLayout, containing all entity locations and sizes after layout changes
	 */
	public CMapModifyLayoutEvt(
			Module mod,
			GraphicalConceptMap gcmap,
			RestoreInfoCMapLayout newLayout )
	{
		super(mod);
		// In this constructor a graphical concept map is required because no component is given to
		// read it from.
		if (gcmap == null)
			throw new IllegalArgumentException( 
					"Null GraphicalConceptMap creating CMapModifyLayoutEvt" );
		// As in the other constructor, a null new layout is rejected.
		if (newLayout == null)
			throw new IllegalArgumentException( 
					"Null new layout creating CMapModifyLayoutEvt" );
		_actionId = new ObjectId();
		_gcmap = gcmap;
		_newLayout = newLayout;
		// No component exists on this path, and _prvLayout keeps its null default, so receivers
		// must handle both being null.
		_cmapComp = null;
	}

	/** Previous RestoreInfoCMapLayout
	 */
	public RestoreInfoCMapLayout _prvLayout = null;
	/** New RestoreInfoCMapLayout
	 */
	public RestoreInfoCMapLayout _newLayout = null;
	/** GraphicalConceptMap corresponding to the two RestoreInfoCMapLayout
	 */
	public GraphicalConceptMap _gcmap = null;
}
