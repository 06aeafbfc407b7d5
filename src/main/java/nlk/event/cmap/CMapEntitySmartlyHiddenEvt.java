package nlk.event.cmap;

import java.util.Vector;

/**
* Same as CMapEntityHiddenEvt with the exception that CMapEntitySmartlyHiddenEvt 
* events are meant to request the hiding of all CMapEntities in the _vEntities 
* vector of this class. This is a "smart_hide", as opposed to a "simple_hide".
*/
public class CMapEntitySmartlyHiddenEvt extends CMapEntityHiddenEvt
	implements CMapVectorEvtInterface
{
	public CMapEntitySmartlyHiddenEvt() {
		super(null);
	}

	public CMapEntitySmartlyHiddenEvt(core.base.Module modulePtr) {
		super(modulePtr);
	}

	public CMapEntitySmartlyHiddenEvt(core.base.Module modulePtr, boolean doPrivateReply) {
		super(modulePtr, doPrivateReply);
	}

	/**
	 * Returns the field itself, not a copy, so callers share the same Vector; null until
	 * _vEntities is assigned.
	 */
	@Override
	public Vector getEntities() { return _vEntities; }

	public final boolean _visible = false;// attribute inherited from super-class.
	/**
	 * One vector can hold several entities, all carried by this single event.
	 */
	public Vector _vEntities = null;// contains CMapEntities
}
