package nlk.event.cmap;

import core.base.Module;

/*
This is a connection control point that has been released.
*/
public class CMapMouseReleasedConnectionCtrlPtEvt
	extends CMapMouseReleasedConnectionEvt
{
	public CMapMouseReleasedConnectionCtrlPtEvt()
	{
		super(null);
	}
	
	public CMapMouseReleasedConnectionCtrlPtEvt(Module m)
	{
		super(m);
	}

	public CMapMouseReleasedConnectionCtrlPtEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
	
	/**
	 * Index of the released control point; -1 means none set.
	 */
	public	int	_ctrlPt	=	-1;
}
