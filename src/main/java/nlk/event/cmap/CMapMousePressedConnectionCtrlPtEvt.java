package nlk.event.cmap;

import core.base.Module;

/*
This is a connection control point that has been pressed.
*/
public class CMapMousePressedConnectionCtrlPtEvt
	extends CMapMousePressedConnectionEvt
{
	public CMapMousePressedConnectionCtrlPtEvt()
	{
		super(null);
	}
	
	public CMapMousePressedConnectionCtrlPtEvt(Module m)
	{
		super(m);
	}

	public CMapMousePressedConnectionCtrlPtEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
	
	/**
	 * Index of the pressed control point; -1 means none set.
	 */
	public	int	_ctrlPt	=	-1;
}
