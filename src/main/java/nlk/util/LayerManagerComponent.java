/*
 * Stacks LayerComponents in a list model and paints them in list order over a white background,
 * all sized to one shared size. One layer at a time is the event layer: it is moved to the front
 * of the Swing children and receives focus requests, and its scrollable flag decides the scroll
 * increments. A component listener keeps all layers the same size, and listeners are told when a
 * layer is added. When the component or a CoreFrame ancestor is removed, the layer state is torn
 * down.
 */
package nlk.util;

import core.base.CoreFrame;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Allows multiple LayerComponent objects to be added to it -- see also nlk.util.LayerComponent.
 */
public class LayerManagerComponent extends JComponent implements Scrollable, AncestorListener
{
	public LayerManagerComponent ()
	{
		// This adapter is attached to every added layer, so resizing any one layer copies its size
		// to all layers and to _compSize.
		_ca = new ComponentAdapter() 
				{	public void componentResized (ComponentEvent ce) 
					{
						setAllCompSize (ce.getComponent().getSize().width, ce.getComponent().getSize().height);
					}
				};

		addAncestorListener (this);
	}

	public void setSize (Dimension d) 	{	setSize (d.width, d.height);}
	public void setSize (int width, int height) 
	{	
		super.setSize (width, height);
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.AncestorListener#ancestorAdded(javax.swing.event.AncestorEvent)
	 */
	public void ancestorAdded (AncestorEvent event) 
	{
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.AncestorListener#ancestorRemoved(javax.swing.event.AncestorEvent)
	 */
	public void ancestorRemoved (AncestorEvent event) 
	{
		// Tears down only when this component or a CoreFrame ancestor is removed or disposed, not
		// merely hidden; afterwards _layers is null, so layer methods and painting fail.
		if ((event.getAncestor().equals(this) || event.getAncestor() instanceof CoreFrame)
				&& (event.getAncestor().isVisible() || !event.getAncestor().isDisplayable())) 
		{
			if (_currentEventLayer != null)
				_currentEventLayer.removeComponentListener(_ca);
			
			_currentEventLayer = null;
			_listeners = null;
			
			_layers.clear();
			_layers = null;
			_ca = null;
			
			removeAncestorListener(this);
		} 
		else 
		{
			// Any other removal, such as a hidden frame, keeps the layers and only prints
			// diagnostics.
			System.out.println("|||||||||||||||||||||||||||||||this| " + this);
			System.out.println("|||||||||||||||||||||||||||||||source| " + event.getSource());
			System.out.println("|||||||||||||||||||||||||||||||ancestor| " + event.getAncestor());
		}
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.AncestorListener#ancestorMoved(javax.swing.event.AncestorEvent)
	 */
	public void ancestorMoved (AncestorEvent event) 
	{
	}

	public void paint (Graphics g) 
	{
		// Each paint resets the size to _compSize, which is 500x500 until setAllCompSize runs, so
		// other size changes do not last past the next paint.
		setSize (_compSize);
		setPreferredSize (_compSize);

		g.setColor (Color.white);
		g.fillRect (0, 0, getWidth(), getHeight());

		paintChildren (g);
		paintBorder (g);
	}

	public void paintChildren (Graphics g) 
	{
		LayerComponent lcTmp;
		
		// Later layers in the list draw over earlier ones.
		for (int i = 0; i < _layers.size(); i++) 
		{
			lcTmp = (LayerComponent)_layers.elementAt(i);
			if (lcTmp.isPaintable()) 
			{
				lcTmp.paint(g);
			}
		}
	}

	public void addLayer (LayerComponent lc) 
	{
		_layers.addElement(lc);
		// The order is the new index; for example, with two layers already present the third gets
		// order 2.
		lc.setOrder(_layers.indexOf(lc));
		
		// The first layer added becomes the event layer.
		if (_layers.size() == 1) 
		{
			setEventLayer (lc);
		}
		
		lc.addComponentListener(_ca);
		add(lc);
		
		fireAddLayerEvent (lc);
	}

	public void setEventLayer (LayerComponent lc) {
		System.out.println("LMC: The current event layer is: " + lc);
		if (_currentEventLayer != null) 
		{
			_currentEventLayer.setEventLayer (false);
		}
		_currentEventLayer = lc;
		_currentEventLayer.setEventLayer (true);
		
		// Re-adding at child index 0 puts the event layer at the front of the Swing Z order, so it
		// is hit first by mouse events.
		remove(lc);
		add (lc, 0);
	}

	public LayerComponent getCurrentEventLayer () 
	{
		return _currentEventLayer;	
	}

	/**
	 * Requires at least one layer, since focus goes to the event layer.
	 */
	public void requestFocus() 
	{
		_currentEventLayer.requestFocus();
	}

	public boolean requestFocus(boolean temporary) 
	{
		return _currentEventLayer.requestFocus(temporary);
	}

	public boolean requestFocusInWindow() 
	{
		return _currentEventLayer.requestFocusInWindow();
	}
	
	public void setAllCompSize (int width, int height) 
	{
		_compSize.width = width;
		_compSize.height = height;
		for (int i = 0; i < _layers.size(); i++) 
		{
			((LayerComponent)_layers.elementAt(i)).setSize(width, height);
		}
		setPreferredSize(_compSize);
	}

	public void deleteLayer (LayerComponent lc) 
	{
		getLayers().removeElement(lc);
		if (!getLayers().isEmpty()) 
		{
			// The first remaining layer becomes the event layer.
			setEventLayer ((LayerComponent)getLayers().elementAt(0));
		}
		repaint();
	}

	public void moveLayerLower (LayerComponent lc) 
	{
		int index = getLayers().indexOf(lc);
		// With layers [A, B, C], moving C lower gives [A, C, B] and makes C the event layer; a
		// layer at index 0 stays put.
		if (index != 0) 
		{
			getLayers().removeElement(lc);
			getLayers().add(index - 1, lc);
			lc.setOrder(index);
			setEventLayer (lc);
			repaint();
		}
	}

	public void moveLayerHigher (LayerComponent lc) 
	{
		int index = getLayers().indexOf(lc);
		// The last layer cannot move higher; unlike moveLayerLower, this does not change the event
		// layer.
		if (index != getLayers().indexOf(getLayers().lastElement())) 
		{
			getLayers().removeElement(lc);
			getLayers().add(index + 1, lc);
			lc.setOrder(index);
			repaint();
		}
	}

	public void setLayerVisible (LayerComponent lc, boolean visible) 
	{
		lc.setPaintable(visible);
		repaint();
	}

	public DefaultListModel getLayers () 
	{
		return _layers;	
	}
	
	public Dimension getPreferredScrollableViewportSize () 
	{
		return getPreferredSize();
	}
	
	/**
	 * For example, a 400-pixel-wide visible area scrolls 40 pixels per unit; a non-scrollable
	 * event layer gives 0.
	 */
	public int getScrollableUnitIncrement (Rectangle visibleRect, int orientation, int direction) 
	{
		if (_currentEventLayer.isScrollable()) 
		{
			switch (orientation) 
			{
				case SwingConstants.HORIZONTAL:
					return visibleRect.width / 10;
				case SwingConstants.VERTICAL:
					return visibleRect.height / 10;
				default:
					throw new IllegalArgumentException("Invalid orientation: " + orientation);
			}
		}

		return 0;
	}

	/**
	 * One block is the whole visible extent, or 0 when the event layer is not scrollable.
	 */
	public int getScrollableBlockIncrement (Rectangle visibleRect, int orientation, int direction) 
	{
		if (_currentEventLayer.isScrollable()) 
		{
			switch (orientation) 
			{
				case SwingConstants.HORIZONTAL:
					return visibleRect.width;
				case SwingConstants.VERTICAL:
					return visibleRect.height;
				default:
					throw new IllegalArgumentException("Invalid orientation: " + orientation);
			}
		}

		return 0;
	}

	public boolean getScrollableTracksViewportWidth () 
	{
		return false;	// Our scrollable width must be defined by actual size...
	}

	public boolean getScrollableTracksViewportHeight () 
	{
		return false;	// Our scrollable height must be defined by actual size...
	}

	/**
	 * The listener list is created lazily; removal also creates it when it is missing.
	 */
	public synchronized void addLayerManagerListener (LayerManagerListener l)
	{	if (_listeners == null)
		{	_listeners = new Vector ();
		}

		_listeners.addElement (l);
	}

	public synchronized void removeLayerManagerListener(LayerManagerListener l)
	{	if (_listeners == null)
		{	_listeners = new Vector ();
		}

		_listeners.removeElement (l);
	}

	protected void fireAddLayerEvent (LayerComponent lc)
	{	LayerManagerEvent lme = new LayerManagerEvent (this, true, lc);
		fireLayerManagerEvent (lme);
	}

	protected void fireLayerManagerEvent (LayerManagerEvent lme)
	{	if (_listeners == null || _listeners.isEmpty())
			return;
		
		Vector targets;
		
		// Listeners are called on a copy made under the lock, so they can add or remove listeners
		// during dispatch.
		synchronized (this)
		{	targets = (Vector) _listeners.clone ();
		}
		
		Enumeration e = targets.elements();
		while (e.hasMoreElements())
		{	LayerManagerListener l = (LayerManagerListener) e.nextElement ();
			l.stateChanged (lme);
		}
	}

	private LayerComponent _currentEventLayer = null;
	/**
	 * List order is both the paint order and the source of each layer's order number.
	 */
	private DefaultListModel _layers = new DefaultListModel ();
	private ComponentAdapter _ca;
	private Dimension _compSize = new Dimension(500, 500);
	
	/**
	 * Transient, so registered listeners are left out when the component is serialized.
	 */
	private transient Vector _listeners;
}
