/*
 * A popup window that stacks components in a vertical box inside a scroll pane and sizes itself
 * only when it opens. Callers build it, set its location, add items and may cap its height before
 * making it visible. The window-opened callback measures the box and limits its height to the cap
 * or to the usable height of the screen holding the popup's location. It shows a vertical scroll
 * bar only when that limit cuts the list, then shifts the window up and left to keep it inside
 * that screen. The main method opens a test frame where each click replaces the previous popup
 * with a larger one.
 */
package nlk.util;

import core.util.ScreenInfo;
import core.util.SysUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import us.quadenia.swing.SafeJFrame;
import us.quadenia.swing.SafeJWindow;

/** A popup window holding a vertical list of components that scrolls
 *  when the list is taller than the maximum height, and keeps itself
 *  inside the usable bounds of the screen.
 */


public class ScrollingPopupMenu extends SafeJWindow
  implements WindowListener {
	
  protected Box _list = Box.createVerticalBox();
  protected JScrollPane _jsp = new JScrollPane(_list);
  
  public ScrollingPopupMenu () {
    super();
    initGUI();
  }
  public ScrollingPopupMenu ( Window owner ) {
    super(owner);
    initGUI();
  }
  public ScrollingPopupMenu ( JFrame owner ) {
    super(owner);
    initGUI();
  }
  public void initGUI() {
    _jsp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    _jsp.setVerticalScrollBarPolicy  (JScrollPane.VERTICAL_SCROLLBAR_NEVER);
    setContentPane(_jsp);
    addWindowListener(this);
    
  }
  /**
   * Each added item sets the scroll unit increment to its own preferred height, so scrolling by
   * one unit moves by the height of the most recently added item.
   */
  public Component add (Component comp ) {
    Component rv = _list.add(comp);
    Dimension d = comp.getPreferredSize();
    _jsp.getVerticalScrollBar().
      setUnitIncrement(d.height);
    _jsp.validate();
    return rv;
  } // end of add (Component)

  public void setMaxHeight ( int maxHeight ) {
    _iMaxHeight = maxHeight;
  }
  /**
   * Zero or below means no explicit cap, and the usable height of the screen is used instead.
   */
  public int _iMaxHeight = -1;
  public void windowOpened ( WindowEvent e ) {
    // The scroll pane's border insets are added to the list's preferred size so that the window
    // fits both the list and the border.
    Insets bi = _jsp.getBorder().getBorderInsets(_list);
    Dimension d = _list.getPreferredSize();
    if ( bi != null ) {
      d.width += bi.left + bi.right;
      d.height+= bi.top + bi.bottom;
    }
    Point pt = getLocation();
    ScreenInfo si = SysUtils.getScreenContaining(pt);
    int maxHeight = ( _iMaxHeight > 0 
                      ? _iMaxHeight 
                      : si.rUsableBnds.height );
    if ( d.height > maxHeight ) {
      d.height = maxHeight;
      // When the height is capped, the window widens by the scroll bar's preferred width so the
      // bar does not cover the items.
      Dimension d2 = 
        _jsp.getVerticalScrollBar().getPreferredSize();
      d.width += d2.width;
      _jsp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    } else {
      _jsp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
    }
    setSize(d);
    Point ptSlr = new Point ( si.rUsableBnds.x + si.rUsableBnds.width,
                              si.rUsableBnds.y + si.rUsableBnds.height );
    Point ptPlr = new Point ( pt.x + d.width, pt.y + d.height );
    // Each overflow moves the location back by the overshoot, so a usable bottom at 1040 and a
    // popup bottom at 1100 move the popup up 60 pixels.
    if ( ptPlr.y > ptSlr.y ) { // it goes past the bottom of the screen
      pt.y -= (ptPlr.y - ptSlr.y);
      setLocation(pt);
    }
    if ( ptPlr.x > ptSlr.x ) { // it goes past the right of the screen
      pt.x -= (ptPlr.x - ptSlr.x);
      setLocation(pt);
    }
  }
  public void windowActivated(WindowEvent e) {}
  public void windowClosed(WindowEvent e) {}
  public void windowClosing(WindowEvent e) {}
  public void windowDeactivated(WindowEvent e) {}
  public void windowDeiconified(WindowEvent e) {}
  public void windowIconified(WindowEvent e) {}
  
  // Test method.
  public static SafeJFrame _theFrame = null;
  static public void main ( String[] args ) { 
    _theFrame = new SafeJFrame("Scrolling Popup Test");
    _theFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    _theFrame.setBounds(10,10,200,200);
    _theFrame.getContentPane().addMouseListener
      ( new MouseAdapter() {
        public int _iNumTimes = 1;
        public ScrollingPopupMenu _spm = null;
        public void mouseClicked(MouseEvent me) {
          // Disposing the previous popup keeps at most one test popup open.
          if ( _spm != null ) {
            _spm.dispose();
            _spm = null;
          }
          _spm = new ScrollingPopupMenu(_theFrame);
          Point p = new Point(me.getPoint());
          SwingUtilities.convertPointToScreen
            (p,me.getComponent());
          _spm.setLocation(p);
          // The item count grows with each click: with _iNumTimes at 1, 3 and 5, the loop adds 6,
          // 16 and 26 buttons, and the modulus wraps the count back down.
          for ( int i = 0; i <= (_iNumTimes*5)%100; ++i ) {
            JButton button = new JButton ( "Item " + i );
            _spm.add ( button );
          }
          _iNumTimes += 2;
          _spm.setVisible(true);
        }
    });
    _theFrame.setVisible(true);
  }
} // end of class ScrollingPopupMenu
