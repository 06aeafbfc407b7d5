/*
 * Renders a map's style settings (background colour, optional fixed map size, background image,
 * its draw mode, origin and percentage scale) as a Swing panel and turns user actions into map
 * attribute changes. The shared state lives in client properties: setAttributes stores a Dimension
 * for the size on _restrictSize, a Point for the origin on _xOrigin, a Dimension for the scales on
 * _horizontalScale, and the icon and draw mode on _backImageBtn. commitStyleChange reads and
 * updates these in place, sends attributes through _styleMod, and then calls setAttributes to
 * refresh the widgets. setAttributes always runs on the event dispatch thread and
 * commitStyleChange always runs off it, and each re-dispatches itself when called on the wrong
 * thread. setAttributes must run before the first commit so that the client properties exist.
 */
package nlk.styleSheets;

import core.base.Core;
import core.exception.ImageNotFoundXcp;
import core.util.CoreOptionPane;
import core.util.EventSynchronizer;
import core.util.ImageLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import nlk.base.ExtColor;
import nlk.base.ExtIcon;
import nlk.base.ObjectId;
import nlk.base.PlaceInfo;
import nlk.base.ResourceInfo;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.event.folderBrowser.GetSelectedViewNodeEvt;
import nlk.event.folderBrowser.GetSelectedViewNodeRepEvt;
import nlk.event.resourceManager.GetPlaceInfoEvt;
import nlk.event.resourceManager.GetPlaceInfoRepEvt;
import nlk.util.CMapComponent;
import nlk.util.ColorPickerButton;
import nlk.util.FolderFetcher;
import nlk.util.IconButtonInfo;
import nlk.util.IconPickerButton;
import nlk.util.ServerList;
import nlk.util.resourceChoosers.OpenDialog;
import nlk.util.resourceChoosers.ViewEntry;

public class MapPanel extends StylePanel {

    /**
     * Colour swatch button for the map background; its _currentColor is what commitStyleChange
     * reads and sends as "background.color".
     */
    private ColorPickerButton _backColorBtn;
    /**
     * When checked, the map is held to a fixed size; its "style" client property holds the width
     * and height as a Dimension, where zero means no restriction.
     */
    private JCheckBox _restrictSize;
    private JTextField _restrictedWidth;
    private JTextField _restrictedHeight;

    /**
     * Origin and scale inputs for the background image; they are enabled only while an image with
     * a draw mode other than 1 is set.
     */
    private JTextField _xOrigin;
    private JTextField _yOrigin;
    private JTextField _horizontalScale;
    private JTextField _verticalScale;

    /**
     * Builds every widget, wires each to the inherited _actionListener, and finally lays them out;
     * icon paths are built from the localized "icons" prefix.
     */
    public MapPanel(StyleSheetMod styleMod) {
        super(styleMod);

        // All icon loads share this try, so if one image cannot be found the exception is printed
        // and construction continues with the origin and scale fields below.
        try {
            String path = _i18n.getString("icons");
            IconButtonInfo[] btnInfos = null;
            ImageIcon noSelectionIcon = null;

            _backColorBtn = new ColorPickerButton(
                    ImageLoader.getImageAsImageIcon(this, path + "fillColor.gif"),
                    new ExtColor(Color.WHITE));
            fixUpButton(_backColorBtn, _i18n.getString("SelectBackgroundColor"));

            _restrictSize = new JCheckBox(_i18n.getString("RestrictMapSize"),
                    false);
            _restrictSize.setBorder(null);
            _restrictSize.setFont(_dlgFont);
            _restrictSize.setOpaque(false);
            _restrictSize.addActionListener(_actionListener);

            // Three columns wide and right-aligned; the text stays empty until setAttributes finds
            // a positive width and height.
            _restrictedWidth = new JTextField(3);
            _restrictedWidth.setFont(_dlgFont);
            _restrictedWidth.addActionListener(_actionListener);
            _restrictedWidth.setHorizontalAlignment(JTextField.RIGHT);
            _restrictedWidth.setText("");

            _restrictedHeight = new JTextField(3);
            _restrictedHeight.setFont(_dlgFont);
            _restrictedHeight.addActionListener(_actionListener);
            _restrictedHeight.setHorizontalAlignment(JTextField.RIGHT);
            _restrictedHeight.setText("");

            _addImg      = ImageLoader.getImageAsImageIcon(this, path + "addImg.gif");
            _removeImg   = ImageLoader.getImageAsImageIcon(this, path + "removeImg.gif");

            _backImageBtn = new JButton(_addImg);
            fixUpButton(_backImageBtn, _i18n.getString("SetBackground"));

            // Two picker choices, each pairing an icon with the draw mode value that the picker
            // reports through getSelectedValue.
            btnInfos = new IconButtonInfo[2];
            for(int i = 0; i < 2; i++) {
                btnInfos[i] = new IconButtonInfo();
            }
            btnInfos[0].buttonIcon = ImageLoader.getImageAsImageIcon(this, path + "originalImg.gif");
            btnInfos[1].buttonIcon = ImageLoader.getImageAsImageIcon(this, path + "tileImgMap.gif");
            // draw modes: 5 = non-tiled, 2 = tiled
            btnInfos[0].value = 5;
            btnInfos[1].value = 2;
            btnInfos[0].toolTip = _i18n.getString("NonTiledBackground");
            btnInfos[1].toolTip = _i18n.getString("TiledBackground");
            // The non-tiled icon doubles as the picker's face when nothing is selected, and 5 is
            // passed as the starting value, so the control opens on non-tiled mode.
            noSelectionIcon = btnInfos[0].buttonIcon;

            _imageModePickerBtn =
                    new IconPickerButton(btnInfos, 5, noSelectionIcon);
            fixUpButton(_imageModePickerBtn, null);

            _centerImageOnNodesBtn = new JButton(
                    ImageLoader.getImageAsImageIcon(this, path + "centerImg.gif"));
            fixUpButton(_centerImageOnNodesBtn,_i18n.getString("CenterBackgroundOnMap"));

            _scaleImageToNodesBtn = new JButton(
                    ImageLoader.getImageAsImageIcon(this, path + "scaleImgFit.gif"));
            fixUpButton(_scaleImageToNodesBtn, _i18n.getString("ScaleBackgroundToMap"));

            _moveScaleImageBtn = new JButton(
                    ImageLoader.getImageAsImageIcon(this, path + "repositionImg.gif"));
            fixUpButton(_moveScaleImageBtn, _i18n.getString("ManuallyRepositionBackground"));

        } catch(ImageNotFoundXcp infe) {
            infe.printStackTrace();
        }

        // The origin and scale fields are created outside the try so they exist even after an icon
        // failure; they start at origin 0,0 and 100% scale, the same values commitStyleChange
        // resets to when a new image is chosen.
        _xOrigin = new JTextField(3);
        _xOrigin.addActionListener(_actionListener);
        _xOrigin.setHorizontalAlignment(JTextField.RIGHT);
        _xOrigin.setText("0");

        _yOrigin = new JTextField(3);
        _yOrigin.addActionListener(_actionListener);
        _yOrigin.setHorizontalAlignment(JTextField.RIGHT);
        _yOrigin.setText("0");

        _horizontalScale = new JTextField(3);
        _horizontalScale.addActionListener(_actionListener);
        _horizontalScale.setHorizontalAlignment(JTextField.RIGHT);
        _horizontalScale.setText("100");

        _verticalScale = new JTextField(3);
        _verticalScale.addActionListener(_actionListener);
        _verticalScale.setHorizontalAlignment(JTextField.RIGHT);
        _verticalScale.setText("100");

        layoutPanel();
    }

    /**
     * Stacks three rows in a vertical Box: a top row with the colour box and the size box side by
     * side, then the titled background image box, then expanding space that keeps both rows at the
     * top.
     */
    public void layoutPanel() {
        setLayout(new BorderLayout());

        Box bPanel = Box.createVerticalBox();
        add(bPanel);

        // Map - Fill Color
        // Map - Size

        Box bTop = Box.createHorizontalBox();
        bPanel.add(bTop);

        Box fillPanel = Box.createVerticalBox();
        fillPanel.setBorder(new MyAATitledBorder(new EtchedBorder(), _i18n.getString("colorLabel"), TitledBorder.LEFT,
                TitledBorder.TOP, _dlgFont));
        fillPanel.add(StylePanel.createExpandingVerticalSpace());
        fillPanel.add(_backColorBtn);
        fillPanel.add(StylePanel.createExpandingVerticalSpace());
        bTop.add(fillPanel);

        Box bSize = Box.createVerticalBox();
        bSize.setBorder(new MyAATitledBorder(new EtchedBorder(), _i18n.getString("RestrictMapSizeTitle"),
                TitledBorder.LEFT, TitledBorder.TOP, _dlgFont));
        JPanel pRestrict = new JPanel(new FlowLayout(FlowLayout.LEFT));
        pRestrict.setOpaque(false);
        pRestrict.add(_restrictSize);
        bSize.add(pRestrict);

        // BoxLayout stretches components up to their maximum size, so capping these at 80x20 stops
        // the size fields from widening to fill the row.
        _restrictedWidth.setMaximumSize(new Dimension(80,20));
        _restrictedHeight.setMaximumSize(new Dimension(80,20));

        Box tmpBox = Box.createHorizontalBox();
        JLabel lTmp = new JLabel(_i18n.getString("RestrictMapWidth"));
        lTmp.setFont(_dlgFont);
        tmpBox.add(lTmp);
        tmpBox.add(Box.createHorizontalStrut(4));
        tmpBox.add(_restrictedWidth);
        tmpBox.add(Box.createHorizontalStrut(5));
        lTmp = new JLabel(_i18n.getString("RestrictMapHeight"));
        lTmp.setFont(_dlgFont);
        tmpBox.add(lTmp);
        tmpBox.add(Box.createHorizontalStrut(4));
        tmpBox.add(_restrictedHeight);
        bSize.add(tmpBox);

        bTop.add(bSize);

        // Map - Background

        Box bBackgroundImage = Box.createHorizontalBox();
        bBackgroundImage.add(Box.createHorizontalGlue());

        bBackgroundImage.add(_backImageBtn);
        bBackgroundImage.add(Box.createHorizontalStrut(5));
        bBackgroundImage.add(new JSeparator(SwingConstants.VERTICAL));
        bBackgroundImage.add(Box.createHorizontalStrut(5));
        bBackgroundImage.add(_imageModePickerBtn);
        bBackgroundImage.add(Box.createHorizontalStrut(5));
        bBackgroundImage.add(new JSeparator(SwingConstants.VERTICAL));
        bBackgroundImage.add(Box.createHorizontalStrut(5));
        bBackgroundImage.add(_centerImageOnNodesBtn);
        bBackgroundImage.add(_scaleImageToNodesBtn);
        bBackgroundImage.add(_moveScaleImageBtn);
        bBackgroundImage.add(Box.createHorizontalGlue());

        Box originPanel = Box.createHorizontalBox();
        _xOrigin.setMaximumSize(new Dimension(80,20));
        _yOrigin.setMaximumSize(new Dimension(80,20));
        JPanel tmpPanel = new JPanel();
        tmpPanel.setOpaque(false);
        tmpPanel.setLayout(new GridLayout(2,1));
        // The "X" label's preferred size is measured once and used as the maximum for both labels,
        // so "X" and "Y" share one fixed cell width in the 2x1 grid.
        lTmp = new JLabel("X");
        lTmp.setFont(_dlgFont);
        Dimension d = lTmp.getPreferredSize();
        lTmp.setMaximumSize(d);
        tmpPanel.add(lTmp);
        lTmp = new JLabel("Y");
        lTmp.setFont(_dlgFont);
        lTmp.setMaximumSize(d);
        tmpPanel.add(lTmp);
        originPanel.add(tmpPanel);
        tmpPanel = new JPanel();
        tmpPanel.setOpaque(false);
        tmpPanel.setLayout(new GridLayout(2,1));
        tmpPanel.add(_xOrigin);
        tmpPanel.add(_yOrigin);
        originPanel.add(tmpPanel);

        // Two-row grid of localized Horizontal/Vertical labels, the scale fields and a "%" column,
        // so 100 in a field reads as 100%.
        Box scalePanel = Box.createHorizontalBox();
        scalePanel.add(StylePanel.createStaticHorizontalSpace(4));
        JPanel sText = new JPanel();
        sText.setOpaque(false);
        sText.setLayout(new GridLayout(2,1));
        lTmp = new JLabel(_i18n.getString("Horizontal"));
        lTmp.setFont(_dlgFont);
        sText.add(lTmp);
        lTmp = new JLabel(_i18n.getString("Vertical"));
        lTmp.setFont(_dlgFont);
        sText.add(lTmp);
        scalePanel.add(sText);
        JPanel sValues = new JPanel();
        sValues.setOpaque(false);
        sValues.setLayout(new GridLayout(2,1));
        _horizontalScale.setMaximumSize(new Dimension(100,20));
        Box pTmp = Box.createHorizontalBox();
        pTmp.add(_horizontalScale);
        sValues.add(pTmp);
        _verticalScale.setMaximumSize(new Dimension(100,20));
        pTmp = Box.createHorizontalBox();
        pTmp.add(_verticalScale);
        sValues.add(pTmp);
        scalePanel.add(sValues);
        scalePanel.add(StylePanel.createStaticHorizontalSpace(2));
        sText = new JPanel();
        sText.setOpaque(false);
        sText.setLayout(new GridLayout(2,1));
        lTmp = new JLabel("%");
        lTmp.setFont(_dlgFont);
        sText.add(lTmp);
        lTmp = new JLabel("%");
        lTmp.setFont(_dlgFont);
        sText.add(lTmp);
        scalePanel.add(sText);

        Box bScaleOrigin = Box.createHorizontalBox();
        bScaleOrigin.add(originPanel);
        bScaleOrigin.add(Box.createHorizontalStrut(5));
        bScaleOrigin.add(new JSeparator(SwingConstants.VERTICAL));
        bScaleOrigin.add(Box.createHorizontalStrut(5));
        bScaleOrigin.add(scalePanel);

        Box bBackground = Box.createVerticalBox();
        // Compound border: the etched titled frame is on the outside and a 2,4,4,4 pixel empty
        // inset is on the inside, which pads the two rows away from the frame.
        bBackground.setBorder(BorderFactory.createCompoundBorder(
                new MyAATitledBorder(new EtchedBorder(), _i18n.getString("backgroundImageLabel"), TitledBorder.LEFT,
                        TitledBorder.TOP, _dlgFont), BorderFactory.createEmptyBorder(2,4,4,4)));
        bPanel.add(bBackground);
        bBackground.add(bBackgroundImage);
        bBackground.add(Box.createHorizontalStrut(5));
        bBackground.add(new JSeparator(SwingConstants.HORIZONTAL));
        bBackground.add(Box.createHorizontalStrut(5));
        bBackground.add(bScaleOrigin);

        // This box expands to take up remaining space
        bPanel.add(StylePanel.createExpandingVerticalSpace());

    }

    // Re-posts a setAttributes call onto the event dispatch thread
    public class setAttributesOnSwingThread implements Runnable
    {
        protected ExtColor backColor;
        protected Icon backImg;
        protected Integer backImgDM;
        protected int x,y;
        protected int iHorizontalScale,iVerticalScale;
        protected int iWidth,iHeight;

        public setAttributesOnSwingThread(ExtColor _backColor, Icon _backImg, Integer _backImgDM,
                                          int _x, int _y, int _iHorizontalScale,int _iVerticalScale, int _iWidth,
                                          int _iHeight)
        {
            backColor = _backColor;
            backImg = _backImg;
            backImgDM = _backImgDM;
            x = _x;
            y = _y;
            iHorizontalScale = _iHorizontalScale;
            iVerticalScale = _iVerticalScale;
            iWidth = _iWidth;
            iHeight = _iHeight;
            SwingUtilities.invokeLater(this);
        }

        @Override
        public void run()
        {
            setAttributes(backColor, backImg, backImgDM,
                          x, y, iHorizontalScale,iVerticalScale, iWidth, iHeight);

        }

    }

    /**
     * Loads the given style into the widgets and into the client properties that commitStyleChange
     * reads later; a width or height of zero or less means no size restriction, and draw mode 1 or
     * a null icon means no background image.
     */
    public void setAttributes(ExtColor backColor, Icon backImg, Integer backImgDM,
                               int x, int y, int iHorizontalScale, int iVerticalScale,
                               int iWidth, int iHeight) {

        // Swing widgets are touched below, so a call from any other thread is re-posted to the
        // event dispatch thread and returns at once; the widgets change only when the queued task
        // runs.
        if(!SwingUtilities.isEventDispatchThread())
        {
            new setAttributesOnSwingThread(backColor, backImg, backImgDM,
                                           x , y , iHorizontalScale, iVerticalScale,
                                           iWidth , iHeight);
            return;
        }
        // The inherited flag stays true for the entire refill and is cleared only at the end,
        // across the setText and setSelected calls below.
        bIgnoreChanges = true;

        _backColorBtn.setEnabled(true);

        // A null colour shows the panel's own background colour on the swatch instead of leaving
        // the button without a colour.
        if (backColor == null) {
            _backColorBtn.setColor(new ExtColor(this.getBackground()));
        } else {
            _backColorBtn.setColor(backColor);
        }

        // Stored as a new Dimension each time; commitStyleChange later writes parsed text straight
        // into this object.
        _restrictSize.putClientProperty("style", new Dimension(iWidth, iHeight));

        // Both sides must be positive to count as restricted. For example, 800x0 falls to the else
        // branch, so the box is cleared and both fields are emptied and locked.
        if (iWidth > 0 && iHeight > 0) {
            _restrictSize.setSelected(true);
            _restrictedWidth.setText("" + iWidth);
            _restrictedHeight.setText("" + iHeight);
            _restrictedWidth.setEnabled(true);
            _restrictedHeight.setEnabled(true);
            _restrictedWidth.setEditable(true);
            _restrictedHeight.setEditable(true);
        } else {
            _restrictSize.setSelected(false);
            _restrictedWidth.setText("");
            _restrictedHeight.setText("");
            _restrictedWidth.setEnabled(false);
            _restrictedHeight.setEnabled(false);
            _restrictedWidth.setEditable(false);
            _restrictedHeight.setEditable(false);
        }

        // The origin Point rides on _xOrigin and the scale Dimension on _horizontalScale; their
        // partner fields (_yOrigin, _verticalScale) hold no property of their own.
        _xOrigin.putClientProperty("style", new Point(x, y));
        _horizontalScale.putClientProperty("style",
                                           new Dimension(iHorizontalScale, iVerticalScale));
        _xOrigin.setText("" + x);
        _yOrigin.setText("" + y);
        _horizontalScale.setText("" + iHorizontalScale);
        _verticalScale.setText("" + iVerticalScale);

        CMapComponent cmc = _styleMod.getCurrentCMapComponent();

        // While the current map component is manually repositioning its background, the add/remove
        // image button stays disabled.
        if (cmc != null && cmc.bRepositioningBackground) {
            _backImageBtn.setEnabled(false);
        } else {
            _backImageBtn.setEnabled(true);
        }

        // The draw mode is stored even when no image is shown, so commitStyleChange can tell mode
        // 1 from an unset (null) mode.
        _backImageBtn.putClientProperty("styleDM", backImgDM);

        // draw mode 1 means no background image is drawn
        if (backImg != null && (backImgDM == null || backImgDM.intValue() != 1)) {

            // With an image present the button becomes a remove action, and every image control is
            // enabled; the picker is moved to the stored draw mode.
            _backImageBtn.setIcon(_removeImg);
            _backImageBtn.setToolTipText(_i18n.getString("RemoveBackground"));

            // set new value
            _backImageBtn.putClientProperty("style", backImg);
            _xOrigin.setEnabled(true);
            _yOrigin.setEnabled(true);
            _horizontalScale.setEnabled(true);
            _verticalScale.setEnabled(true);

            _imageModePickerBtn.setEnabled(true);
            _imageModePickerBtn.setSelectedValue(backImgDM);

            _centerImageOnNodesBtn.setEnabled(true);
            _scaleImageToNodesBtn.setEnabled(true);
            _moveScaleImageBtn.setEnabled(true);

        } else {
            // Without an image, or with draw mode 1, the stored icon is forced to null, so a
            // mode-1 icon is never kept as the current image, and every image control is disabled.
            _backImageBtn.setIcon(_addImg);
            _backImageBtn.setToolTipText(_i18n.getString("SetBackground"));
            backImg = null;
            _backImageBtn.putClientProperty("style", backImg);
            _xOrigin.setEnabled(false);
            _yOrigin.setEnabled(false);
            _horizontalScale.setEnabled(false);
            _verticalScale.setEnabled(false);

            _imageModePickerBtn.setEnabled(false);
            _centerImageOnNodesBtn.setEnabled(false);
            _scaleImageToNodesBtn.setEnabled(false);
            _moveScaleImageBtn.setEnabled(false);

        }

        bIgnoreChanges = false;
    }


    // Runs commitStyleChange on a separate daemon thread, off the event dispatch thread
    public class commitStyleChangeOnNonSwingThread implements Runnable
    {
        protected Object obj;
        protected int selection;

        public commitStyleChangeOnNonSwingThread(Object _obj, int _selection)
        {
            obj = _obj;
            selection = _selection;

            Thread t = new Thread(this, "MapPanel-CommitStyle");
            t.setDaemon(true);
            t.start();
        }

        @Override
        public void run()
        {
            commitStyleChange(obj,selection);
        }


    }

    /**
     * Turns one user action, identified by the source component obj, into map attribute changes
     * and then refreshes the panel. Each attribute set during one call carries the same ObjectId.
     */
    @Override
    public void commitStyleChange(Object obj, int selection) {

        // A disabled panel ignores every action.
        if(!isEnabled())
            return;

        // The work below waits on synchronous event replies and modal dialogs, so a call on the
        // event dispatch thread is handed to a background thread and this call returns straight
        // away.
        if(SwingUtilities.isEventDispatchThread())
        {
            new commitStyleChangeOnNonSwingThread(obj,selection);
            return;
        }

        String key;
        Object style;

        ObjectId actionId = new ObjectId();

        // The values read here are the ones setAttributes last stored, and they are mutated in
        // place below, so edits also change the objects held in the client properties.
        ExtColor backColor = _backColorBtn._currentColor;
        Icon backImg = (Icon) _backImageBtn.getClientProperty("style");
        Integer backImgDM = (Integer) _backImageBtn.getClientProperty("styleDM");
        Dimension dScaleHV = (Dimension) _horizontalScale.getClientProperty("style");
        Dimension dMapWH = (Dimension) _restrictSize.getClientProperty("style");

        // Each parse sits in its own try, so text that is not a number leaves that component at
        // its stored value. Blank size text means 0 (no restriction); for example, "  640 " trims
        // and parses to 640.
        try {
            String sTmp = _restrictedWidth.getText().trim();

            if (sTmp.isEmpty()) {
                dMapWH.width = 0;
            } else {
                dMapWH.width = Integer.parseInt(sTmp);
            }
        } catch (Exception e) {}

        try {
            String sTmp = _restrictedHeight.getText().trim();

            if (sTmp.isEmpty()) {
                dMapWH.height = 0;
            } else {
                dMapWH.height = Integer.parseInt(sTmp);
            }
        } catch (Exception e) {}

        // The scale and origin texts are not trimmed, so " 50" fails to parse and keeps the
        // previous value.
        try {
            dScaleHV.width = Integer.parseInt(_horizontalScale.getText());
        } catch (Exception e) {}

        try {
            dScaleHV.height = Integer.parseInt(_verticalScale.getText());
        } catch (Exception e) {}

        Point ptOrigin = (Point) _xOrigin.getClientProperty("style");

        try {
            ptOrigin.x = Integer.parseInt(_xOrigin.getText());
        } catch (Exception e) {}

        try {
            ptOrigin.y = Integer.parseInt(_yOrigin.getText());
        } catch (Exception e) {}

        key = null;
        style = null;

        // Each branch picks the attribute key and value for the final send; some branches send an
        // extra attribute first under the same actionId, and some send their own and return early.
        if (obj == _backColorBtn) {
            key = "background.color";
            style = _backColorBtn._currentColor;
        } else if (obj == _restrictSize) {
            // Turning the restriction on captures the map's current print bounds. For example, a
            // rectangle at x=20 with width 600 gives width 620, so the size reaches the far edge
            // of the content rather than just its span.
            if (_restrictSize.isSelected()) {
                Rectangle2D rect = _styleMod._currentCMap.
                        getGraphicalConceptMapRef().
                        getPrintBounds2D(_styleMod._currentCMap.getDrawingContext());
                dMapWH.width = (int) (rect.getX() + rect.getWidth());
                dMapWH.height = (int) (rect.getY() + rect.getHeight());

                // Width is sent here and height is left for the final send, so both sides go out
                // under one actionId; turning the restriction off clears both with null.
                _styleMod.setMapAttribute("nlk.base.graphicalconceptmap.width", dMapWH.width, actionId);
                key = "nlk.base.graphicalconceptmap.height";
                style = dMapWH.height;
            } else {
                dMapWH.width = 0;
                dMapWH.height = 0;
                _styleMod.setMapAttribute("nlk.base.graphicalconceptmap.width", null, actionId);
                key = "nlk.base.graphicalconceptmap.height";
                style = null;
            }

        } else if (obj == _restrictedWidth || obj == _restrictedHeight) {

            // A zero on either side, such as an empty height field, clears both sides; otherwise
            // the parsed width and height are sent as they are.
            if (dMapWH.width == 0 || dMapWH.height == 0) {
                dMapWH.width = 0;
                dMapWH.height = 0;
                _styleMod.setMapAttribute("nlk.base.graphicalconceptmap.width", null, actionId);
                key = "nlk.base.graphicalconceptmap.height";
                style = null;

            } else {
                _styleMod.setMapAttribute("nlk.base.graphicalconceptmap.width", dMapWH.width, actionId);
                key = "nlk.base.graphicalconceptmap.height";
                style = dMapWH.height;
            }


        } else if (obj == _backImageBtn) {

            // With an image already shown, the user chooses New (0), Remove (1) or Cancel (any
            // other value); with no image, the flow goes straight to the file chooser.
            if (backImg != null && backImgDM.intValue() != 1) {

                String [] options = { _i18n.getString("New"),
                                      _i18n.getString("Remove"),
                                      _i18n.getString("Cancel") };

                int rc = CoreOptionPane.showMessage(_styleMod._coreWnd,_i18n.getString("changeBackgroundImage"),
                                                    _i18n.getString("changeBackgroundImageText"),
                                                    options, _i18n.getString("selectLabel"));

                if (rc == 1) {

                    // remember the draw mode so a new image can reuse it
                    if (backImgDM != null && _styleMod._currentCMap != null) {
                        // The draw mode in use is kept as a transient value on the map, so that
                        // choosing a new image later can restore tiled or non-tiled mode instead
                        // of the default.
                        _styleMod._currentCMap.getGraphicalConceptMapRef().putTrans("LAST_DB_MODE", backImgDM);
                    }

                    backImg = null;
                    // Removal means draw mode 1 and a null bitmap. The mode is set on the map, but
                    // the bitmap is cleared through setSelectedEntitiesAttribute; the button is
                    // reset by hand because this path returns before setAttributes.
                    backImgDM = 1;

                    _backImageBtn.putClientProperty("styleDM", backImgDM);
                    _backImageBtn.putClientProperty("style", backImg);

                    _styleMod.setMapAttribute("background.bitmap.draw_mode",
                                              backImgDM, actionId);

                    _styleMod.setSelectedEntitiesAttribute(
                            "background.bitmap", backImg, actionId);

                    _backImageBtn.setIcon(_addImg);
                    _backImageBtn.setToolTipText(_i18n.getString("SetBackground"));

                    return;


                } else {

                    // For New or Cancel the button keeps its remove look; only New (rc 0) goes on
                    // to the chooser.
                    _backImageBtn.setIcon(_removeImg);
                    _backImageBtn.setToolTipText(_i18n.getString("RemoveBackground"));

                    if (rc != 0) {
                        return;
                    }
                }
            }


            // The rest finds a starting folder for the image chooser: first the node selected in
            // the folder browser, then a fallback through local info or the server's place info.
            Core _core = _styleMod._core;
            FolderFetcher ff = new FolderFetcher(_core, _styleMod);

            ObjectId serverId = null;
            ObjectId folderId = null;
            ObjectId resourceId = null;

            try {
                // Sends a GetSelectedViewNodeEvt and waits synchronously for one reply; if the
                // selected node is itself a folder, its resource id is used as the folder id. Any
                // failure leaves the ids null.
                EventSynchronizer eventSync = new EventSynchronizer(_core,
                        _styleMod);
                GetSelectedViewNodeEvt gsvne = new GetSelectedViewNodeEvt(_styleMod);
                eventSync.addEventToPost(gsvne);
                eventSync.addExpectedReplyEvent(new GetSelectedViewNodeRepEvt());
                eventSync.setNrExpectedReplies(1);
                eventSync.setTimeout( -1);
                eventSync.go(0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

                GetSelectedViewNodeRepEvt repEvt = (GetSelectedViewNodeRepEvt)
                                                   eventSync.getReplyEvent();

                serverId = repEvt._serverId;
                folderId = repEvt._folderId;
                resourceId = repEvt._resourceId;

                if (repEvt._isFolder) {
                    folderId = repEvt._resourceId;
                }

            } catch (Exception e) {}

            ResourceInfo rif = null;
            ViewEntry folderEntry = null;

            // The folder id is passed as both the folder and resource argument, so the chooser
            // opens inside that folder.
            try {
                rif = ff.getResourceInfo(serverId, folderId, folderId,
                                         "guess", "guess", null);
                folderEntry = new ViewEntry(rif);

            } catch (Exception xcp) {

                // Fallback: if the local info's cached server id has the same string form as the
                // selected server id, the local place is used; otherwise the server's place info
                // is fetched with another synchronous event. If this fails as well, folderEntry
                // stays null.
                try {

                    rif = ff.getLocalInfo();
                    ObjectId cmapId = null;
                    cmapId = rif.getCachedServerId();

                    ObjectId myCmapsId = null;
                    myCmapsId = serverId;

                    String cmapIds = cmapId.toString();
                    String myCmapsIds = myCmapsId.toString();

                    if (cmapIds.equals(myCmapsIds)) {

                        folderEntry = new ViewEntry(rif);

                    } else {

                        ServerList slist = ServerList.getServerList();
                        ServerInfo server = slist.getServerInfo(serverId);

                        GetPlaceInfoEvt gpie =
                                new GetPlaceInfoEvt(
                                        _styleMod, server,"guess","guess",null);

                        EventSynchronizer eventSync = new EventSynchronizer(
                                _core, _styleMod);
                        eventSync.addEventToPost(gpie);
                        eventSync.addExpectedReplyEvent(
                                new GetPlaceInfoRepEvt());
                        eventSync.setNrExpectedReplies(1);
                        eventSync.setTimeout( -1);
                        eventSync.go(0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

                        GetPlaceInfoRepEvt gpire =
                                (GetPlaceInfoRepEvt) eventSync.getReplyEvent();
                        PlaceInfo placeInfo = gpire._placeInfo;

                        folderEntry = new ViewEntry(placeInfo);
                    }

                } catch (Exception e) {
                }
            }

            // The chooser is in image selection mode, centred on the main window, and opened at
            // folderEntry before the modal showDlg call.
            OpenDialog od = new OpenDialog(_styleMod.getFolderFetcher(), OpenDialog.IMAGE_SELECTION_MODE, _styleMod._coreWnd);
            od.setTitle(_i18n.getString("setBackgroundImage"));
            od.centerOnCoreWnd();
            od.getResourceChooser().go(folderEntry);

            int result = od.showDlg();

            // OK_SELECTED means an image was chosen; if it is missing or Java cannot show it, nothing
            // is committed. Any other result commits nothing.
            if (result == OpenDialog.OK_SELECTED) {
                ResourceInfo ri = od.getSelectedItem();
                if (ri == null) {
                    return;
                }

                // A result that getImage cannot turn into an icon, or one whose ExtIcon reports a
                // format Java cannot show, returns without sending anything.
                backImg = _styleMod.getImage(ri);
                if(backImg == null || !((ExtIcon) backImg).isImageSupportedByJava())
                    return;
                System.out.println("SS: Commiting change in background image");
            } else {
                return;
            }

            // A new image always starts at origin 0,0 and 100% by 100% scale, which replaces any
            // earlier placement.
            key = "background.bitmap";
            style = backImg;

            ptOrigin.x = 0;
            ptOrigin.y = 0;

            dScaleHV.width = 100;
            dScaleHV.height = 100;

            // If no mode is active (null or 1), the mode remembered at removal is restored, and 5
            // (non-tiled) is the default when none was saved; the mode is sent as a separate
            // attribute under the same actionId.
            if (backImgDM == null || backImgDM.intValue() == 1) {

                if (_styleMod._currentCMap != null) {
                    backImgDM = (Integer) _styleMod._currentCMap.getGraphicalConceptMapRef().getTrans("LAST_DB_MODE");
                }

                if (backImgDM == null || backImgDM.intValue() == 1) {
                    backImgDM = 5;
                }

                _styleMod.setMapAttribute("background.bitmap.draw_mode",
                                          backImgDM, actionId);

            }

        } else if (obj == _imageModePickerBtn) {
            // A picker event counts only for a SELECT selection that changes the mode. For
            // example, picking tiled (2) while the mode is already 2 returns without sending
            // anything.
            int val = ((Integer) _imageModePickerBtn.getSelectedValue()).
                      intValue();

            if (selection != SELECT
                ||
                ((backImgDM != null) && (backImgDM.intValue() == val))) {
                return;
            }

            key = "background.bitmap.draw_mode";
            backImgDM = val;
            style = backImgDM;

        } else if (obj == _moveScaleImageBtn) {
            key = "background.bitmap.manualReposition";
            style = null;

            _styleMod.setMapAttribute(key, style, actionId);

            return;
        } else if (obj == _centerImageOnNodesBtn) {

            key = "background.bitmap.centerOnNodes";
            style = dScaleHV;

            _styleMod.setMapAttribute(key, style, actionId);

            return;
        } else if (obj == _scaleImageToNodesBtn) {
            key = "background.bitmap.scaleToNodes";
            style = dScaleHV;

            _styleMod.setMapAttribute(key, style, actionId);

            return;

        } else if (obj == _xOrigin || obj == _yOrigin) {

            _styleMod.setMapAttribute("background.bitmap.ScaleHV", dScaleHV, actionId);

            key = "background.bitmap.origin";
            style = ptOrigin;

        } else if (obj == _horizontalScale || obj == _verticalScale) {
            _styleMod.setMapAttribute("background.bitmap.origin", ptOrigin, actionId);

            key = "background.bitmap.ScaleHV";
            style = dScaleHV;
        } else {
            return;
        }


        // Sends the chosen attribute and then refreshes the panel from the local values; since
        // this runs off the event dispatch thread, setAttributes queues that refresh instead of
        // doing it inline.
        _styleMod.setMapAttribute(key, style, actionId);


        // The background colour passed here was read at the start; the image and draw mode may
        // have changed in the branch above.
        setAttributes(backColor, backImg, backImgDM,
                      ptOrigin.x, ptOrigin.y, dScaleHV.width, dScaleHV.height,
                      dMapWH.width, dMapWH.height);

    }

    /**
     * The enabled state is never applied inline: a task is queued on the event dispatch thread,
     * and the superclass state is set only when that task finishes.
     */
    @Override
    public void setEnabled(boolean bEnabled) {

        new setEnabledOnSwingThread(bEnabled);
    }

    // Applies the enabled state on the event dispatch thread
    public class setEnabledOnSwingThread implements Runnable
    {
        protected boolean bEnabled;

        public setEnabledOnSwingThread(boolean _bEnabled)
        {
            bEnabled = _bEnabled;
            SwingUtilities.invokeLater(this);
        }

        @Override
        public void run()
        {
            if (!bEnabled) {

                _xOrigin.setEnabled(false);
                _yOrigin.setEnabled(false);
                _horizontalScale.setEnabled(false);
                _verticalScale.setEnabled(false);
                _xOrigin.setEditable(false);
                _yOrigin.setEditable(false);
                _horizontalScale.setEditable(false);
                _verticalScale.setEditable(false);

                _restrictSize.setEnabled(false);
                _restrictedWidth.setEnabled(false);
                _restrictedWidth.setEditable(false);
                _restrictedHeight.setEnabled(false);
                _restrictedHeight.setEditable(false);

                // Buttons go through the inherited setCompDisabled helper, while text fields and
                // the check box are disabled directly.
                setCompDisabled(_backColorBtn);
                setCompDisabled(_backImageBtn);
                setCompDisabled(_imageModePickerBtn);
                setCompDisabled(_centerImageOnNodesBtn);
                setCompDisabled(_scaleImageToNodesBtn);
                setCompDisabled(_moveScaleImageBtn);

            } else {


                ExtColor backColor = _backColorBtn._currentColor;
                Icon backImg = (Icon) _backImageBtn.getClientProperty("style");
                Integer backImgDM = (Integer) _backImageBtn.getClientProperty("styleDM");
                Dimension dMapWH = (Dimension) _restrictSize.getClientProperty("style");

                // When setAttributes has never run, there is no size Dimension yet, and 0x0 (no
                // restriction) is assumed.
                if (dMapWH == null) {
                    dMapWH = new Dimension(0,0);
                }

                // Defaults of origin 0,0 and 100% scale are used when a field's text does not
                // parse.
                int x = 0, y = 0;
                int scaleH = 100, scaleV = 100;

                int iWidth = dMapWH.width;
                int iHeight = dMapWH.height;

                try {
                    scaleH = Integer.parseInt(_horizontalScale.getText());
                } catch (Exception e) {}

                try {
                    scaleV = Integer.parseInt(_verticalScale.getText());
                } catch (Exception e) {}

                try {
                    x = Integer.parseInt(_xOrigin.getText());
                } catch (Exception e) {}

                try {
                    y = Integer.parseInt(_yOrigin.getText());
                } catch (Exception e) {}

                _restrictSize.setEnabled(true);

                // The stored size is used when the restriction box is unchecked, unless the size
                // fields hold parseable numbers; unreadable text keeps the stored side. For
                // example, a stored 0x0 with fields "300" and "200" becomes 300x200, so
                // setAttributes then checks the box.
                if (!_restrictSize.isSelected()) {

                    String sTmp = _restrictedWidth.getText().trim();

                    if (sTmp.length() > 0) {

                        try {
                            iWidth = Integer.parseInt(sTmp);
                        } catch(Exception xcp) {
                            iWidth = dMapWH.width;
                        }

                    }

                    sTmp  = _restrictedHeight.getText().trim();

                    if (sTmp.length() > 0) {

                        try {
                            iHeight = Integer.parseInt(sTmp);
                        } catch(Exception xcp) {
                            iHeight = dMapWH.height;
                        }
                    }
                }

                // Enabling makes the four fields editable, and setAttributes then enables them
                // only if an image is shown.
                _xOrigin.setEditable(true);
                _yOrigin.setEditable(true);
                _horizontalScale.setEditable(true);
                _verticalScale.setEditable(true);

                setAttributes(backColor, backImg, backImgDM,
                              x, y, scaleH, scaleV,
                              iWidth, iHeight);

            }

            // Runs last in both branches, after all the widgets have been updated.
            superSetEnabled(bEnabled);
        }
    }


    /**
     * Add and remove icons that _backImageBtn switches between, depending on whether a background
     * image is set.
     */
    private ImageIcon _addImg = null;
    private ImageIcon _removeImg = null;

    /**
     * Its "style" client property holds the current background icon and its "styleDM" property
     * holds the draw mode; both are written by setAttributes and by the remove path of
     * commitStyleChange.
     */
    private JButton _backImageBtn;

    private IconPickerButton _imageModePickerBtn;

    /**
     * Each of these three buttons sends a single map attribute (centre on nodes, scale to nodes or
     * manual reposition) and is enabled only while an image is shown.
     */
    private JButton _centerImageOnNodesBtn;
    private JButton _scaleImageToNodesBtn;
    private JButton _moveScaleImageBtn;

}
