/*
 * Builds a small Swing item that shows the resource name of a GraphicalResourceLink, with its font
 * and tooltip taken from the drawing context and the link's style sheet. The constructor sizes the
 * item to its text. An inner mouse listener swaps between normal and highlight system colors as
 * the pointer enters and leaves. On a click, it sends an ActionEvent to each listener held in a
 * lazily created list.
 */
package nlk.util;

import core.base.CoreCnt;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JComponent;

import nlk.base.DrawingContext;
import nlk.base.ExtColor;
import nlk.base.GraphicalResourceLink;
import nlk.base.ResourceLink;
import nlk.base.StyleSheet;

/**
 * Represents an item in a <code>CMapRLPopupMenu</code> menu
 *
 */
public class CMapRLPopupMenuItem extends CoreCnt {

/**
 * Instantiates a CMapRLPopupMenuItem with given <code> GraphicalResourceLink </code> and <code> DrawingContext </code>
 *
 * @param    grl     a  GraphicalResourceLink object
 * @param    dc      a  DrawingContect object
 *
 */
  public CMapRLPopupMenuItem(GraphicalResourceLink grl, DrawingContext dc) {
    _grl = grl;
    ResourceLink rl = _grl.getResourceLinkRef();
    StyleSheet ss = _grl.getStyleSheet();
    // Each style key is looked up against this link's style sheet; any lookup that returns null
    // falls back to the defaults set just below.
    ExtColor cBackground = (ExtColor) dc.get("nlk.base.graphicalresourcelink.background.color", ss);
    String   sFontName   = (String)  dc.get("nlk.base.graphicalresourcelink.text.font.name", ss);
    Integer  iFontSize   = (Integer) dc.get("nlk.base.graphicalresourcelink.text.font.size", ss);
    Integer  iFontStyle  = (Integer) dc.get("nlk.base.graphicalresourcelink.text.font.style", ss);

    if (sFontName == null)  sFontName = "SanSerif";
    // A font style of 0 is Font.PLAIN, so a missing style gives plain text at size 10.
    if (iFontSize == null)  iFontSize = new Integer(10);
    if (iFontStyle == null) iFontStyle = new Integer(0);

    Font font = new Font(sFontName, iFontStyle.intValue(), iFontSize.intValue());
    setFont(font);

    String description = rl.getResourceDescription();
    // A tooltip is set only for a non-null, non-empty description, so an empty string leaves the
    // item with no tooltip.
    if (description != null && description.length() > 0) {
      setToolTipText(description);
    }
    if (cBackground != null && !cBackground.isTransparent()) {
      setBackground(cBackground);
    }

    setForeground(SystemColor.textText); // Not selected foreground
    setBackground(SystemColor.text);     // Not Selected background
    setCursor(new Cursor(Cursor.HAND_CURSOR));

    // Size is the text width and font height plus 3 px padding on each side. For example, a name
    // 40 px wide at font height 13 gives 46 x 19, used as both preferred and minimum size.
    FontMetrics f = getFontMetrics(font);
    Dimension d = new Dimension();
    d.width = f.stringWidth(rl.getResourceName());
    d.height = f.getHeight();
    d.width += 6; d.height += 6; // padding = 3

    setPreferredSize(d);
    setMinimumSize(d);

    // Being focusable lets the listener's requestFocus on mouseEntered take effect.
    setFocusable(true);
    addMouseListener(new CMapRLPopupMenuItem.MyMouseListener());
  }


/**
 * overrides javax.swing.JComponent
 *
 * @param    g  a Graphics object
 */
  public void paintComponent(Graphics g) {
    Dimension d = getSize();
    FontMetrics f = getFontMetrics(getFont());

    Graphics2D g2d = (Graphics2D) g;
    g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    
    // The whole area is filled with the current background, which the hover listener switches. The
    // name is drawn 3 px in from the left, matching the constructor's padding.
    g2d.setColor(getBackground());
    g2d.fillRect(0, 0, d.width, d.height);

    g2d.setColor(getForeground());
    g2d.setFont(getFont());
    g2d.drawString(_grl.getResourceLinkRef().getResourceName(), 3, 3 + f.getHeight() - f.getMaxDecent());
  }

  public GraphicalResourceLink getGraphicalResourceLinkRef() {
    return _grl;
  }

  public class MyMouseListener extends MouseAdapter {
  
    public void mouseEntered(MouseEvent e) {
      ((JComponent) e.getSource()).requestFocus();
      setForeground(SystemColor.textHighlightText); // Selected foreground
      setBackground(SystemColor.textHighlight);     // Selected background
    }

    public void mouseExited(MouseEvent e) {
      setForeground(SystemColor.textText); // Not selected foreground
      setBackground(SystemColor.text);     // Not Selected background
    }

    public void mouseClicked(MouseEvent e) {
      // Nothing is sent until a listener has been added. Otherwise one event with command
      // "Selected" goes to each listener in the order they were added.
      if (_vActionListeners != null) {
        ActionEvent aevt = new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED,
                              "Selected");
        Enumeration en = _vActionListeners.elements();
        while (en.hasMoreElements()) {
          ActionListener al = (ActionListener) en.nextElement();
          al.actionPerformed(aevt);
        }
      }
    }
  }

  public void addActionListener(ActionListener l) {
    if (l == null) {
      throw new NullPointerException("ActionListener == null");
    }
    // The list is only created on the first add. Duplicates are kept, so a listener added twice is
    // notified twice per click.
    if (_vActionListeners == null) _vActionListeners = new Vector(2);
    _vActionListeners.add(l);
  }

  public void removeActionListener(ActionListener l) {
    // Null or unknown listeners are ignored; Vector.remove drops only the first matching entry.
    if (l == null || _vActionListeners == null) return;
    _vActionListeners.remove(l);
  }

  protected Vector _vActionListeners = null;
  protected GraphicalResourceLink _grl;

}
