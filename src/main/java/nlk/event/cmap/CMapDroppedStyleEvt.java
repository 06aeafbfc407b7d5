package nlk.event.cmap;

import core.base.Module;
import core.event.ModuleEvt;

import java.util.Vector;

import nlk.base.GraphicalEntity;
import nlk.base.ObjectId;
import nlk.util.CMapComponent;

/**
 * An event to handle dropped styles.
 */
public class CMapDroppedStyleEvt extends ModuleEvt
{
	/**
	 * With no arguments, the module and every field stay null.
	 */
	public CMapDroppedStyleEvt()
	{
		super( null );
	}

	/**
	 * Use this form for a drop onto an entity in a map; the server and folder ids stay null.
	 */
	public CMapDroppedStyleEvt( Module module, Vector stylesEntries, GraphicalEntity ge, CMapComponent cmc )
	{
		super( module );

		_stylesEntries = stylesEntries;
		_ge = ge;
		_cmc = cmc;
	}
	
	/**
	 * Use this form for a drop into a server folder; the target entity and component stay null.
	 */
	public CMapDroppedStyleEvt( Module module, Vector stylesEntries, ObjectId serverId, ObjectId folderId )
	{
		super( module );
		
		// The entries vector is stored as given, so later changes to it are seen here.
		_stylesEntries = stylesEntries;
		_serverId = serverId;
		_folderId = folderId;
	}

	/**
	 * The style entries that were dropped.
	 */
	public Vector _stylesEntries;

	/**
	 * The GraphicalEntity that represents the target of the drop operation.
	 */
	public GraphicalEntity _ge;

	/**
	 * The CMapComponent that has the drop operation in action.
	 */
	public CMapComponent _cmc;
	
	/**
	 * The server and folder ids given to the second constructor.
	 */
	public ObjectId _serverId, _folderId;
}
