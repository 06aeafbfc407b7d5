/*
 * Holds the per-layer settings that LayerManagerComponent reads: a stacking order, a name, an info
 * color, and flags for painting, receiving events and scrolling. The manager sets the order to the
 * layer's list index when the layer is added, skips layers whose paintable flag is false when
 * painting, and uses the event layer's scrollable flag for scroll increments.
 */
package nlk.util;

import core.base.CoreCnt;

import java.awt.Color;

import javax.swing.JPanel;

import nlk.base.GraphicalEntity;

/**
 * A single layer managed by a LayerManagerComponent.
 */
public class LayerComponent extends CoreCnt
{
	public static int NO_ORDER = -1;

	public LayerComponent ()
	{

	}
	
	public LayerComponent (GraphicalEntity ge)
	{	
	}
	
	/**
	 * The entity argument is not stored; only the order is kept.
	 */
	public LayerComponent (GraphicalEntity ge, int order)
	{	
		_layerOrder = order;
	}

	public void setOrder (int order) {	_layerOrder = order;}
	public int getOrder () 	{	return _layerOrder;}

	@Override
	public void setName (String name) {	_name = name;}
	@Override
	public String getName () {	return _name;}

	public boolean isEventLayer () {	return _isEventLayer;}

	public void setEventLayer (boolean b) {	_isEventLayer = b;}

	public boolean isPaintable () {	return _isPaintable;}

	/**
	 * Also shows or hides the component, so the paint flag and Swing visibility change together
	 * when set through this method.
	 */
	public void setPaintable (boolean b) {	_isPaintable = b; setVisible (b);}

	public void setInfoColor (Color color) {_infoColor = color;}
	public Color getInfoColor () {return _infoColor;}

	public void setScrollable (boolean bScrollable) {	_isScrollable = bScrollable;}
	public boolean isScrollable () {	return _isScrollable;}

	private JPanel _blankPane = new JPanel ();
	private boolean _isPaintable = true;
	private boolean _isEventLayer = false;
	private int _layerOrder = LayerComponent.NO_ORDER;
	private String _name;
	private Color _infoColor = Color.black;
	private boolean _isScrollable = true;
}
