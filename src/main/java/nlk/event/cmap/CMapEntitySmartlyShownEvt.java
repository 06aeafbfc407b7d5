package nlk.event.cmap;

import java.util.Vector;

/**
* Same as CMapEntityShownEvt with the exception that CMapEntitySmartlyShownEvt 
* events are meant to request the showing of all CMapEntities in the _vEntities 
* vector of this class. This is a "smart_show", as opposed to a "simple_show".
*/
public class CMapEntitySmartlyShownEvt extends CMapEntityShownEvt
	implements CMapVectorEvtInterface
{
	public CMapEntitySmartlyShownEvt() {
		super(null);
	}

	public CMapEntitySmartlyShownEvt(core.base.Module modulePtr) {
		super(modulePtr);
	}

	public CMapEntitySmartlyShownEvt(core.base.Module modulePtr, boolean doPrivateReply) {
		super(modulePtr, doPrivateReply);
	}

	/**
	 * Returns the field itself, not a copy, so callers share the same Vector; null until
	 * _vEntities is assigned.
	 */
	@Override
	public Vector getEntities() { return _vEntities; }

	public final boolean _visible = true;// attribute inherited from super-class.
	/**
	 * One vector can hold several entities, all carried by this single event.
	 */
	public Vector _vEntities = null;// contains CMapEntities
}
