package nlk.event.cmap;

import core.base.Module;

import java.util.Vector;

/**
 * A "data source changed" event.
 */
public class CMapDSChangedEvt extends CMapChangedEvt
{
	/**
	 * The no-argument constructor passes a null module, so the event starts with no owning module.
	 */
	public CMapDSChangedEvt()
	{
		super( null );
	}

	public CMapDSChangedEvt( Module modulePtr )
	{
		super( modulePtr );
	}

	/**
	 * The reply flag is passed through unchanged to the parent changed event.
	 */
	public CMapDSChangedEvt( Module modulePtr, boolean doPrivateReply )
	{
		super( modulePtr, doPrivateReply );
	}

	/**
	 * The events needed to undo this change. Starts out empty.
	 */
	public Vector _undoEvents = new Vector( 1 );

	/**
	 * If true, the change is transient.
	 */
	public boolean _bTransient = false;

	/**
	 * If true, the change requires permissions. This is set to true by default.
	 */
	public boolean _bRequiresPerms = true;
}
