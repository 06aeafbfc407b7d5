package nlk.styleSheets;

import core.base.CoreCnt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;
import java.util.Vector;

/**
 * <b>UI Dependent Component.</b> Implements a small slider that can be used for
 * adjusting a value in the range [-100..0..100]. A Click on the tool resets
 * to "0", while a drag changes the current value.
 */
public class StretchSlider extends CoreCnt implements MouseMotionListener, MouseListener {

    // ------------------------------------------------||
    // Constructor Related Methods
    // ------------------------------------------------||

    /**
     * Default Constructor for a <b>StretchSlider</b> Object.
     */
    public StretchSlider() {
        //--- Set the Size ---//
        Dimension d = new Dimension(51, 18);
        // Fixed 51 by 18 size: paint and the mouse math assume this width, so min, preferred and
        // max are all pinned to it.
        setPreferredSize(d);
        setMinimumSize(new Dimension(d));
        setMaximumSize(new Dimension(d));

        addMouseListener(this);
        addMouseMotionListener(this);
    }

    // --------------------------------------||
    // Instance Methods
    // --------------------------------------||

    /**
     * add a new listener.
     */
    public synchronized void addActionListener(ActionListener al) {
        // Synchronized with removal. Listeners are called in the order they were added.
        _aListeners.add(al);
    }

    /**
     * remove a preivously-added listener.
     */
    public synchronized void removeActionListener(ActionListener al) {
        _aListeners.remove(al);
    }

    /**
     * return the current value the user-slider sets.
     */
    public int getSliderPos() {
        return _iSliderPos;
    }

    // --------------------------------------||
    // Helper Methods
    // --------------------------------------||

    /**
     * fire an action-event to all registered listeners.
     */
    protected void fireValueChanged(ActionEvent ae) {
        // The vector is enumerated directly, so a listener that adds or removes listeners while
        // being notified affects this same pass.
        for (Enumeration en = _aListeners.elements(); en.hasMoreElements();) {
            ActionListener al = (ActionListener) en.nextElement();
            al.actionPerformed(ae);
        }
    }

    // --------------------------------------||
    // Instance Variables
    // --------------------------------------||

    /** all the action-listeners registered. */
    transient Vector _aListeners = new Vector(1);

    /** current slider pos. */
    protected int _iSliderPos = 0;

    // --------------------------------------||
    // Static Variables
    // --------------------------------------||

    public static final String DRAGGING = "slider_dragging";

    public static final String CLICKED = "slider_clicked";

    public static final String FINISHED = "slider_finished";

    // ------------------------------------------------||
    // Overridden Methods
    // ------------------------------------------------||

    /**
     * paint the slider as a part of the component sub-painting process. This
     * method should not be called by the programmer.
     */
    public void paintComponent(Graphics g) {
        //--- Declare ---//
        int iMidY = 7;
        // Value 0 sits at x = 2 + 23 + 1 = 26. Each side spans 23 pixels, so 100 lands at x = 49
        // and -100 at x = 3.
        int iHalfWidth = 23;

        //--- Get Some Info ---//
        Dimension d = new Dimension(51, 18);
        // Example: a value of 50 gives 26 + 11.5, cast to x = 37.
        int iSliderPos = (int) (2 + iHalfWidth + 1 + iHalfWidth * (_iSliderPos / 100.0));

        if (isEnabled()) {
            g.setColor(Color.white);
            // The white lines, offset one pixel down and right, are drawn only when enabled.
            // Disabled sliders are drawn flat in gray.
            g.drawLine(2, iMidY + 1, d.width - 2, iMidY + 1);
            g.drawLine(iSliderPos + 1, iMidY - 2, iSliderPos + 1, iMidY + 4);

            g.setColor(Color.black);
        } else {
            g.setColor(Color.gray);
        }

        g.drawLine(2, iMidY, d.width - 2, iMidY);
        g.drawLine(iSliderPos, iMidY - 3, iSliderPos, iMidY + 3);

        // Left ticks at x = 5, 9, 13, 17 and 21. They stop short of the centre at 26.
        for (int x = 5; x < 25; x += 4) {
            if (isEnabled()) {
                g.setColor(Color.white);
                g.drawLine(x + 1, iMidY + 4, x + 1, iMidY + 7);
                g.setColor(Color.black);
            } else {
                g.setColor(Color.gray);
            }
            g.drawLine(x, iMidY + 3, x, iMidY + 6);
        }

        // Right ticks at x = 46, 42, 38, 34 and 30, mirroring the left ones around the centre.
        for (int x = 46; x > 26; x -= 4) {
            if (isEnabled()) {
                g.setColor(Color.white);
                g.drawLine(x + 1, iMidY + 4, x + 1, iMidY + 7);
                g.setColor(Color.black);
            } else {
                g.setColor(Color.gray);
            }
            g.drawLine(x, iMidY + 3, x, iMidY + 6);
        }
    }

    /**
     * call mousePressed(). This is a listener method, so it should not be
     * called by the programmer.
     * @param e the mouse-event.
     */
    @Override
    public void mousePressed(MouseEvent e) {
        //--- Make Sure its Enabled ---//
        if (!isEnabled())
            return;

        //--- Set the Slider Position ---//
        float fHalfWidth = 23;
        // This inverts the paint mapping: x = 26 gives 0, x = 49 gives 100, and x = 37 gives 47.
        // The cast truncates toward zero.
        _iSliderPos = (int) ((e.getX() * 1.0 - 2.0 - fHalfWidth - 1.0) / fHalfWidth * 100.0);
        // Drags outside the component give values beyond the range, so they are clamped to [-100,
        // 100].
        if (_iSliderPos > 100)
            _iSliderPos = 100;
        if (_iSliderPos < -100)
            _iSliderPos = -100;

        // Pressing only moves the knob. Listeners are told on drag, click or release.
        repaint();
    }

    /**
     * call mouseReleased(). This is a listener method, so it should not be
     * called by the programmer.
     * @param e the mouse-event.
     */
    @Override
    public void mouseReleased(MouseEvent e) {
        //--- Make Sure its Enabled ---//
        if (!isEnabled())
            return;

        //--- Fire an Event ---//
        fireValueChanged(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, FINISHED, e.getWhen(), e.getModifiersEx()));
        // Listeners read the final value from getSliderPos during FINISHED, before it snaps back
        // to 0. So the slider is relative: each gesture starts again from the centre.
        _iSliderPos = 0;
        repaint();
    }

    /**
     * call mouseCliced(). This is a listener method, so it should not be called
     * by the programmer.
     * @param e the mouse-event.
     */
    @Override
    public void mouseClicked(MouseEvent e) {
        //--- Make Sure its Enabled ---//
        if (!isEnabled())
            return;

        //--- Set the Slider Position ---//
        float fHalfWidth = 23;
        // A click sets the value from the click point for the CLICKED event only. The value is
        // then reset to 0 below.
        _iSliderPos = (int) ((e.getX() * 1.0 - 2.0 - fHalfWidth - 1.0) / fHalfWidth * 100.0);
        if (_iSliderPos > 100)
            _iSliderPos = 100;
        if (_iSliderPos < -100)
            _iSliderPos = -100;

        //--- Fire an Event ---//
        fireValueChanged(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, CLICKED, e.getWhen(), e.getModifiersEx()));
        // The reset follows the event so listeners still see the clicked value.
        _iSliderPos = 0;
        repaint();
    }

    /**
     * call mouseEntered(). This is a listener method, so it should not be
     * called by the programmer.
     * @param me the mouse-event.
     */
    @Override
    public void mouseEntered(MouseEvent me) {
    }

    /**
     * call mouseExited(). This is a listener method, so it should not be called
     * by the programmer.
     * @param me the mouse-event.
     */
    @Override
    public void mouseExited(MouseEvent me) {
    }

    /**
     * call mouseMoved(). This is a listener method, so it should not be called
     * by the programmer.
     * @param me the mouse-event.
     */
    @Override
    public void mouseMoved(MouseEvent me) {
    }

    /**
     * call mouseDragged(). This is a listener method, so it should not be
     * called by the programmer.
     * @param e the mouse-event.
     */
    @Override
    public void mouseDragged(MouseEvent e) {
        //--- Make Sure its Enabled ---//
        if (!isEnabled())
            return;

        //--- Set the Slider Position ---//
        float fHalfWidth = 23;
        // Dragging keeps the value between events, so listeners read the live value on each
        // DRAGGING event until release resets it.
        _iSliderPos = (int) ((e.getX() * 1.0 - 2.0 - fHalfWidth - 1.0) / fHalfWidth * 100.0);
        if (_iSliderPos > 100)
            _iSliderPos = 100;
        if (_iSliderPos < -100)
            _iSliderPos = -100;

        //--- Fire an Event ---//
        fireValueChanged(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, DRAGGING, e.getWhen(), e.getModifiersEx()));
        repaint();
    }
}
