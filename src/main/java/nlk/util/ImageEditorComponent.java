/*
 * Keeps the source image in _original and the crop rectangle in _crop, both in the image's own
 * pixels, while the width and height fields hold the output size. The view draws the image
 * unscaled at 0,0, so mouse points are image pixels: a drag ends in cropTo, which clips the
 * rectangle to the image and rescales the fields by the scale the user had chosen. sizeTyped,
 * fitWithin and the reset button change only the fields or restart from setImage, and getImage
 * reads _original, _crop and both fields only when it is called. Suggestion rows are addressed by
 * their position in _suggestionsPanel, which the Background and Clip Art buttons map to groups 0
 * and 1.
 */
package nlk.util;

import core.base.CoreDialog;
import core.util.I18N;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ButtonGroup;

/**
 * Crops and resizes an image. The user drags a rectangle over the image to crop it to that
 * rectangle, and types a new width and height (or picks one of the suggested sizes) to resize
 * it; "keep proportions" makes one follow the other. getImage returns the result: the crop,
 * scaled to the chosen size.
 * <p>
 * Shown in a dialog with showOkayCancelBtns, which adds OK and Cancel buttons that close it;
 * exitedOK tells which one was pressed.
 */
public class ImageEditorComponent
    extends JPanel
{
    /**
     * Told about problems while the image is edited: ERROR_OUT_OF_MEMORY when the image at the
     * chosen size does not fit in memory.
     */
    public interface ImageEditorCompErrorHandler
    {
        /**
         * The shown code calls this only from getImage, just before getImage returns null.
         */
        public void handleError(int error);
    }

    public static final int ERROR_OUT_OF_MEMORY = -1;

    public ImageEditorComponent()
    {
        super(new BorderLayout(0, 8));
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        _view = new ImageView();
        add(new JScrollPane(_view), BorderLayout.CENTER);

        _widthFld = new WholeNumberField(0, 5);
        _heightFld = new WholeNumberField(0, 5);
        _keepProportions = new JCheckBox(_i18N.getString("keepProportions"), true);
        JButton resetBtn = new JButton(_i18N.getString("reset"));

        // Only Enter in a field fires these listeners, so a size typed without Enter leaves the
        // other field unchanged until OK is pressed.
        _widthFld.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                sizeTyped(true);
            }
        });
        _heightFld.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                sizeTyped(false);
            }
        });
        // _heightTyped records which field last gained focus, so the OK button knows which field
        // should drive the other.
        _widthFld.addFocusListener(new FocusAdapter()
        {
            public void focusGained(FocusEvent fe)
            {
                _heightTyped = false;
            }
        });
        _heightFld.addFocusListener(new FocusAdapter()
        {
            public void focusGained(FocusEvent fe)
            {
                _heightTyped = true;
            }
        });
        resetBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                // Calling setImage again on the same image drops the crop and restores the image's
                // own size.
                if ( _original != null ) {
                    setImage(_original);
                }
            }
        });

        JPanel sizePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        sizePanel.add(new JLabel(_i18N.getString("width")));
        sizePanel.add(_widthFld);
        sizePanel.add(new JLabel(_i18N.getString("height")));
        sizePanel.add(_heightFld);
        sizePanel.add(_keepProportions);
        sizePanel.add(resetBtn);

        _kindPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        _backgroundBtn = new JToggleButton(_i18N.getString("background"));
        _clipartBtn = new JToggleButton(_i18N.getString("clipart"));
        ButtonGroup kindGroup = new ButtonGroup();
        kindGroup.add(_backgroundBtn);
        kindGroup.add(_clipartBtn);
        _backgroundBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                showOnlySuggestionGroup(0);
            }
        });
        _clipartBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                showOnlySuggestionGroup(1);
            }
        });
        _kindPanel.add(_backgroundBtn);
        _kindPanel.add(_clipartBtn);
        // Hidden until showBkgndAndClipartButtons(true).
        _kindPanel.setVisible(false);

        // One row per showSuggestions call, and a row's position is the group index used by
        // showOnlySuggestionGroup.
        _suggestionsPanel = new JPanel(new GridLayout(0, 1, 0, 4));

        _buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        // Hidden until showOkayCancelBtns fills it.
        _buttonsPanel.setVisible(false);

        JPanel south = new JPanel(new GridLayout(0, 1, 0, 4));
        south.add(_kindPanel);
        south.add(sizePanel);
        south.add(_suggestionsPanel);
        south.add(_buttonsPanel);
        add(south, BorderLayout.SOUTH);
    }

    /**
     * Starts editing the given image: no crop, and its own size.
     */
    public void setImage(BufferedImage image)
    {
        _original = image;
        // A null image leaves _crop null, so getImage returns null and the view paints nothing,
        // while the size fields keep their old values.
        _crop = (image == null) ? null : new Rectangle(0, 0, image.getWidth(), image.getHeight());
        if ( image != null ) {
            setImageSize(image.getWidth(), image.getHeight());
        }
        // revalidate is needed because ImageView's preferred size follows the image, so the scroll
        // pane must lay out again.
        _view.revalidate();
        _view.repaint();
    }

    /**
     * The edited image: the cropped part of the image, scaled to the chosen width and height.
     * Null when there is no image, or when it does not fit in memory (the error handler is then
     * told).
     */
    public BufferedImage getImage()
    {
        if ( _original == null || _crop == null || _crop.width <= 0 || _crop.height <= 0 ) {
            return null;
        }

        // The fields may hold 0, and the BufferedImage constructor rejects sizes below 1.
        int width = Math.max(1, _widthFld.getValue());
        int height = Math.max(1, _heightFld.getValue());

        try
        {
            // getSubimage shares the original's pixel data, so both branches draw into a new
            // image, and the result never shares pixels with _original.
            BufferedImage cropped = _original.getSubimage(_crop.x, _crop.y, _crop.width, _crop.height);

            // At the crop's own size the pixels are copied one for one, with no interpolation.
            if ( width == _crop.width && height == _crop.height ) {
                BufferedImage copy = new BufferedImage(width, height, imageType(_original));
                Graphics2D g = copy.createGraphics();
                g.drawImage(cropped, 0, 0, null);
                g.dispose();
                return copy;
            }

            BufferedImage scaled = new BufferedImage(width, height, imageType(_original));
            Graphics2D g = scaled.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.drawImage(cropped, 0, 0, width, height, null);
            g.dispose();
            return scaled;
        }
        catch ( OutOfMemoryError err )
        {
            reportError(ERROR_OUT_OF_MEMORY);
            return null;
        }
    }

    /**
     * Adds OK and Cancel buttons that close the given dialog; exitedOK tells which was used.
     */
    public void showOkayCancelBtns(final CoreDialog dialog)
    {
        // Clearing first means a second call replaces the buttons for the new dialog instead of
        // adding a second pair.
        _buttonsPanel.removeAll();

        JButton okBtn = new JButton(_i18N.getString("ok"));
        JButton cancelBtn = new JButton(_i18N.getString("cancel"));

        okBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                // A size typed but not yet entered still counts.
                sizeTyped(!_heightTyped);
                // The flag is set before the dialog hides, so code that resumes once the dialog
                // closes reads the new value.
                _exitedOK = true;
                dialog.setVisible(false);
            }
        });
        cancelBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                _exitedOK = false;
                dialog.setVisible(false);
            }
        });

        _buttonsPanel.add(okBtn);
        _buttonsPanel.add(cancelBtn);
        _buttonsPanel.setVisible(true);
        dialog.getRootPane().setDefaultButton(okBtn);
    }

    /**
     * True when the dialog was closed with OK.
     */
    public boolean exitedOK()
    {
        return _exitedOK;
    }

    /**
     * Shows or hides the Background and Clip Art buttons. While shown, they choose which group of
     * suggested sizes is offered (the first group given to showSuggestions for Background, the
     * second for Clip Art); while hidden, all groups are offered.
     */
    public void showBkgndAndClipartButtons(boolean show)
    {
        _kindPanel.setVisible(show);

        if ( show ) {
            // setSelected fires no ActionEvent, so the matching group is shown by a direct call.
            _backgroundBtn.setSelected(true);
            showOnlySuggestionGroup(0);
        }
        else {
            // With the kind buttons hidden, every group is shown again.
            for ( int i = 0; i < _suggestionsPanel.getComponentCount(); i++ ) {
                _suggestionsPanel.getComponent(i).setVisible(true);
            }
        }
    }

    /**
     * Offers a group of sizes under the given title; picking one resizes the image to fit within
     * it, keeping its proportions.
     * @param sizes Dimension objects
     */
    public void showSuggestions(String title, Vector sizes)
    {
        JPanel group = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        final JComboBox combo = new JComboBox();

        // The empty first entry means no size is picked at first, and it shifts every suggestion's
        // combo index by one.
        combo.addItem("");
        for ( int i = 0; i < sizes.size(); i++ ) {
            Dimension d = (Dimension) sizes.elementAt(i);
            combo.addItem(d.width + " x " + d.height);
        }

        // A new Vector, so later changes to the caller's Vector cannot shift the index mapping
        // (the Dimension objects themselves are shared).
        final Vector copy = new Vector(sizes);

        // The listener is added after the items, so filling the combo fires no resize.
        combo.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                // Choosing the third entry gives index 1, the second Dimension, and choosing the
                // empty entry gives -1, which is ignored.
                int index = combo.getSelectedIndex() - 1;

                if ( index >= 0 ) {
                    fitWithin((Dimension) copy.elementAt(index));
                }
            }
        });

        group.add(new JLabel(title));
        group.add(combo);
        _suggestionsPanel.add(group);

        // The new row is visible only when its position matches the selected kind button: with
        // Clip Art selected, only the second row added stays shown.
        if ( _kindPanel.isVisible() ) {
            int current = _clipartBtn.isSelected() ? 1 : 0;
            group.setVisible(_suggestionsPanel.getComponentCount() - 1 == current);
        }
        revalidate();
    }

    public void setErrorHandler(ImageEditorCompErrorHandler handler)
    {
        _errorHandler = handler;
    }

    private void showOnlySuggestionGroup(int index)
    {
        for ( int i = 0; i < _suggestionsPanel.getComponentCount(); i++ ) {
            _suggestionsPanel.getComponent(i).setVisible(i == index);
        }
        revalidate();
    }

    /**
     * Sets the size so the crop fits within d, keeping its proportions.
     */
    private void fitWithin(Dimension d)
    {
        if ( _crop == null || _crop.width <= 0 || _crop.height <= 0 ) {
            return;
        }

        // The smaller ratio wins so both sides fit: a 400 x 300 crop fitted within 200 x 200 gives
        // min(0.5, 0.667) = 0.5, so 200 x 150.
        double scale = Math.min((double) d.width / _crop.width, (double) d.height / _crop.height);

        setImageSize((int) Math.max(1, Math.round(_crop.width * scale)),
                (int) Math.max(1, Math.round(_crop.height * scale)));
    }

    /**
     * With "keep proportions", makes the other field follow the one just typed.
     */
    private void sizeTyped(boolean widthTyped)
    {
        // Without "keep proportions" the two fields are independent and nothing changes.
        if ( ! _keepProportions.isSelected() || _crop == null || _crop.width <= 0 || _crop.height <= 0 ) {
            return;
        }

        if ( widthTyped ) {
            int width = Math.max(1, _widthFld.getValue());
            // The crop's ratio is kept: with a 400 x 300 crop and a width of 200, the height
            // becomes round(200 * 300 / 400) = 150.
            _heightFld.setValue((int) Math.max(1, Math.round((double) width * _crop.height / _crop.width)));
        }
        else {
            int height = Math.max(1, _heightFld.getValue());
            _widthFld.setValue((int) Math.max(1, Math.round((double) height * _crop.width / _crop.height)));
        }
    }

    private void setImageSize(int width, int height)
    {
        _widthFld.setValue(width);
        _heightFld.setValue(height);
    }

    private void cropTo(Rectangle r)
    {
        // A drag can go past the image edge or leave the component, giving coordinates outside the
        // image, so the rectangle is clipped to the image.
        Rectangle bounds = new Rectangle(0, 0, _original.getWidth(), _original.getHeight());
        Rectangle crop = r.intersection(bounds);

        // A drag wholly outside the image, or one with a zero-size side, leaves the crop and size
        // as they were.
        if ( crop.width < 1 || crop.height < 1 ) {
            return;
        }

        // The size follows the crop, keeping the scale the user had chosen.
        double scaleX = (double) Math.max(1, _widthFld.getValue()) / _crop.width;
        double scaleY = (double) Math.max(1, _heightFld.getValue()) / _crop.height;

        // Both scales are read from the old crop before it is replaced. A 400 x 300 crop sized 200
        // x 150 gives scale 0.5, so a new 100 x 80 crop becomes 50 x 40.
        _crop = crop;
        setImageSize((int) Math.max(1, Math.round(crop.width * scaleX)),
                (int) Math.max(1, Math.round(crop.height * scaleY)));
        _view.repaint();
    }

    private void reportError(int error)
    {
        if ( _errorHandler != null ) {
            _errorHandler.handleError(error);
        }
    }

    private static int imageType(BufferedImage image)
    {
        // Only the alpha question is kept: any image with alpha becomes TYPE_INT_ARGB, so its
        // transparency survives, and all others become TYPE_INT_RGB.
        return image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
    }

    /**
     * Shows the whole image, with the parts outside the crop dimmed; dragging draws a new crop.
     */
    private class ImageView
        extends JComponent
    {
        ImageView()
        {
            MouseAdapter ma = new MouseAdapter()
            {
                @Override
                public void mousePressed(MouseEvent e)
                {
                    // Each press starts a new drag and drops any rectangle still shown from an
                    // earlier one.
                    _dragStart = e.getPoint();
                    _dragRect = null;
                }

                @Override
                public void mouseDragged(MouseEvent e)
                {
                    if ( _dragStart == null ) {
                        return;
                    }
                    // Taking the minimum corner and absolute sizes keeps the width and height
                    // positive when dragging up or left.
                    _dragRect = new Rectangle(Math.min(_dragStart.x, e.getX()), Math.min(_dragStart.y, e.getY()),
                                              Math.abs(e.getX() - _dragStart.x), Math.abs(e.getY() - _dragStart.y));
                    repaint();
                }

                @Override
                public void mouseReleased(MouseEvent e)
                {
                    // A click with no drag leaves _dragRect null, so it does not change the crop.
                    if ( _dragRect != null && _original != null ) {
                        cropTo(_dragRect);
                    }
                    _dragStart = null;
                    _dragRect = null;
                    repaint();
                }
            };
            addMouseListener(ma);
            addMouseMotionListener(ma);
        }

        @Override
        public Dimension getPreferredSize()
        {
            if ( _original == null ) {
                return new Dimension(200, 150);
            }
            return new Dimension(_original.getWidth(), _original.getHeight());
        }

        @Override
        protected void paintComponent(Graphics g)
        {
            if ( _original == null ) {
                return;
            }

            // Working on a copy keeps the colour and stroke set below out of the Graphics that
            // Swing passes in; the copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();

            g2.drawImage(_original, 0, 0, null);

            if ( _crop != null ) {
                // The four strips cover above, below, left and right of the crop in black at alpha
                // 96 of 255, leaving the crop undimmed.
                g2.setColor(new Color(0, 0, 0, 96));
                int w = _original.getWidth();
                int h = _original.getHeight();
                g2.fillRect(0, 0, w, _crop.y);
                g2.fillRect(0, _crop.y + _crop.height, w, h - _crop.y - _crop.height);
                g2.fillRect(0, _crop.y, _crop.x, _crop.height);
                g2.fillRect(_crop.x + _crop.width, _crop.y, w - _crop.x - _crop.width, _crop.height);
            }

            if ( _dragRect != null ) {
                g2.setColor(Color.WHITE);
                // A dashed outline, 4 pixels on and 4 off, so it shows over both light and dimmed
                // areas.
                g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[] { 4f, 4f }, 0f));
                g2.drawRect(_dragRect.x, _dragRect.y, _dragRect.width, _dragRect.height);
            }
            g2.dispose();
        }

        private java.awt.Point _dragStart;
        private Rectangle _dragRect;
    }

    private static I18N _i18N = new I18N("nlk.util.encodings.ImageEditorComponent");

    private BufferedImage _original;
    /**
     * In the original image's pixel coordinates, and equal to the whole image right after
     * setImage.
     */
    private Rectangle _crop;
    private boolean _exitedOK = false;
    /**
     * True when the height field was the last of the two size fields to gain focus.
     */
    private boolean _heightTyped = false;
    private ImageEditorCompErrorHandler _errorHandler;

    private ImageView _view;
    private WholeNumberField _widthFld;
    private WholeNumberField _heightFld;
    private JCheckBox _keepProportions;
    private JPanel _kindPanel;
    private JToggleButton _backgroundBtn;
    private JToggleButton _clipartBtn;
    private JPanel _suggestionsPanel;
    private JPanel _buttonsPanel;
}
