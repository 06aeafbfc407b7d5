package nlk.event.cmap;

import core.base.Module;

/*
This is a connection control point that has moved.
*/
public class CMapMouseMovedConnectionCtrlPtEvt
	extends CMapMouseMovedConnectionEvt
{
	/**
	 * No-argument form passes a null module to the superclass.
	 */
	public CMapMouseMovedConnectionCtrlPtEvt()
	{
		super(null);
	}
	
	public CMapMouseMovedConnectionCtrlPtEvt(Module m)
	{
		super(m);
	}

	public CMapMouseMovedConnectionCtrlPtEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
	
	/**
	 * Index of the control point; -1 until one is assigned.
	 */
	public	int	_ctrlPt	=	-1;
}
