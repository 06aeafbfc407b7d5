/*
 * Drop event carrying its own entity list besides the inherited drop target, which is read through
 * CMapVectorEvtInterface.
 */
package nlk.event.cmap;

import core.base.Module;

import java.util.Vector;

/** 
 * A "vector of entities dropped" event.
 */
public class CMapDroppedVectorOfEntitiesEvt extends CMapDroppedEntityEvt implements CMapVectorEvtInterface
{
	public CMapDroppedVectorOfEntitiesEvt()
	{
		super( null );
	}

	public CMapDroppedVectorOfEntitiesEvt( Module modulePtr )
	{
		super( modulePtr );
	}

	public CMapDroppedVectorOfEntitiesEvt( Module modulePtr, boolean doPrivateReply )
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
