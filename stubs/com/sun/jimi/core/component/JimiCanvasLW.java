// Stand-in for the Jimi imaging library's lightweight image canvas
// (com.sun.jimi.core.component.JimiCanvasLW), written from its callers in this project.
package com.sun.jimi.core.component;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import javax.swing.JComponent;
import javax.swing.Scrollable;

/**
 * Shows one image. Resize policy 0 scales the image to fit the canvas, keeping its proportions;
 * any other policy draws it at its own size. With "size to fit" the canvas asks for the image's
 * size, so a scroll pane around it scrolls; otherwise it follows the scroll pane's viewport.
 */
public class JimiCanvasLW extends JComponent implements Scrollable {

    private Image _image = null;
    private int _resizePolicy = 0;
    private boolean _willSizeToFit = false;

    public JimiCanvasLW() {
        setOpaque(true);
    }

    public void setImage(Image image) {
        _image = image;
        revalidate();
        repaint();
    }

    public Image getImage() {
        return _image;
    }

    public void setResizePolicy(int policy) {
        _resizePolicy = policy;
        revalidate();
    }

    public void setWillSizeToFit(boolean sizeToFit) {
        _willSizeToFit = sizeToFit;
        revalidate();
    }

    public Dimension getPreferredSize() {
        if (_image == null || isPreferredSizeSet())
            return super.getPreferredSize();
        return new Dimension(Math.max(_image.getWidth(this), 0), Math.max(_image.getHeight(this), 0));
    }

    protected void paintComponent(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        if (_image == null)
            return;
        int iw = _image.getWidth(this);
        int ih = _image.getHeight(this);
        if (iw <= 0 || ih <= 0)
            return;
        if (_resizePolicy == 0) {
            double scale = Math.min((double) getWidth() / iw, (double) getHeight() / ih);
            int w = (int) (iw * scale);
            int h = (int) (ih * scale);
            g.drawImage(_image, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, this);
        } else {
            g.drawImage(_image, Math.max((getWidth() - iw) / 2, 0), Math.max((getHeight() - ih) / 2, 0), this);
        }
    }

    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 10;
    }

    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return orientation == javax.swing.SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
    }

    public boolean getScrollableTracksViewportWidth() {
        return !_willSizeToFit || _resizePolicy == 0;
    }

    public boolean getScrollableTracksViewportHeight() {
        return !_willSizeToFit || _resizePolicy == 0;
    }
}
