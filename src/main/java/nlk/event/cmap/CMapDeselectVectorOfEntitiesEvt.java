/*
 * Deselect event carrying its own entity list, which is read through
 * CMapVectorEvtInterface.getEntities.
 */
package nlk.event.cmap;

import core.base.Module;

import java.util.Vector;

/** 
 * A "deselect one or more entities" event.
 */
public class CMapDeselectVectorOfEntitiesEvt extends CMapDeselectEntityEvt implements CMapVectorEvtInterface
{
	public CMapDeselectVectorOfEntitiesEvt()
	{
		super( null );
	}

	public CMapDeselectVectorOfEntitiesEvt( Module modulePtr )
	{
		super( modulePtr );
	}

	public CMapDeselectVectorOfEntitiesEvt( Module modulePtr, boolean doPrivateReply )
	{
		super( modulePtr, doPrivateReply );
	}

	@Override
	public Vector getEntities()
	{
		// Returns the stored Vector itself rather than a copy, or null if _vEntities was never
		// assigned.
		return _vEntities;
	}

	/**
	 * No constructor fills this, so senders assign it after construction.
	 */
	public Vector _vEntities = null;
}
