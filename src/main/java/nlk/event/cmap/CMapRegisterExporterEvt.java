/*
 * Extends ModuleEvt directly rather than CMapEvt and carries a menu name, an exporter and menu
 * item parameters.
 */
package nlk.event.cmap;

import core.base.MenuItemParams;
import core.base.Module;
import core.event.ModuleEvt;

import nlk.cmap.CMapExporter;

public class CMapRegisterExporterEvt
	extends ModuleEvt
{
	public	String	        _menu;
	public	CMapExporter	_ce;
	public	MenuItemParams	_mip;
	
	public CMapRegisterExporterEvt()
	{
		super(null);
	}
	
	/**
	 * Stores all three arguments as given, while the no-argument constructor leaves them null.
	 */
	public CMapRegisterExporterEvt(Module m, String menu, CMapExporter ce, MenuItemParams mip)
	{
		super(m);
		_menu = menu;
		_ce = ce;
		_mip = mip;
	}
}
