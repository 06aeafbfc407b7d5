/*
 * Builds the line-style page of the style sheet, where the user sets colour, thickness, dash type
 * and shape, connection direction and arrowhead mode for the selected concept-map entities. The
 * constructor creates the picker buttons, and layoutPanel places them in titled boxes.
 * setAttributes loads a set of style values into the buttons and keeps each value as the button's
 * "style" client property, so the controls and the last known state stay together.
 * commitStyleChange is called with the control the user acted on. It compares the new choice with
 * that stored value, sends changed attributes to the style module, and then calls setAttributes
 * again. Direction changes go out as concept-map events, one per affected connection, sharing one
 * ObjectId.
 */
package nlk.styleSheets;

import core.exception.ImageNotFoundXcp;
import core.util.ImageLoader;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import nlk.base.Connection;
import nlk.base.ExtColor;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.ObjectId;
import nlk.event.cmap.CMapReverseConnectionDirectionEvt;
import nlk.event.cmap.CMapSetBidirectionalValueEvt;
import nlk.util.ColorPickerButton;
import nlk.util.IconButtonInfo;
import nlk.util.IconPickerButton;

public class LinePanel extends StylePanel
{
   /**
    * Colour picker; its _currentColor field is read in commitStyleChange as the user's new choice.
    */
   private ColorPickerButton _lineColorBtn;
   private IconPickerButton _lineTypeBtn;
   private IconPickerButton _lineThickBtn;
   private IconPickerButton _lineShapeBtn;
   /**
    * The four arrowhead buttons behave as one group, and the current arrowhead value is stored
    * only on this button's "style" property.
    */
   private JButton _arrowAlwaysBtn;
   private JButton _arrowFromLinkingPhraseBtn;
   private JButton _arrowUpBtn;

   private JButton _arrowNoneBtn;
   private JButton _reverseArrowBtn;

   private JButton _oneWayConBtn;

   private JButton _bidirectionalConBtn;

   public LinePanel(StyleSheetMod styleMod)
   {
      super(styleMod);

      try {
         // Every image path below is built by appending a file name to the folder string from the
         // "icons" resource entry.
         String path = _i18n.getString("icons");
         IconButtonInfo[] btnInfos = null;
         ImageIcon noSelectionIcon= null;

         _lineColorBtn = new ColorPickerButton(ImageLoader.getImageAsImageIcon(this, path+"lineColor.gif"));
         fixUpButton(_lineColorBtn, _i18n.getString("LineColorTip"));

         // Thickness picker: six entries whose values 1 to 6 follow the icon order, so the
         // thinnest icon maps to 1.
         btnInfos = new IconButtonInfo[6];
         for (int i=0; i<6; i++)
            btnInfos[i] = new IconButtonInfo();
         btnInfos[0].buttonIcon = ImageLoader.getImageAsImageIcon(this, path+"stroke1icon.gif");
         btnInfos[1].buttonIcon = ImageLoader.getImageAsImageIcon(this, path+"stroke2icon.gif");
         btnInfos[2].buttonIcon = ImageLoader.getImageAsImageIcon(this, path+"stroke3icon.gif");
         btnInfos[3].buttonIcon = ImageLoader.getImageAsImageIcon(this, path+"stroke4icon.gif");
         btnInfos[4].buttonIcon = ImageLoader.getImageAsImageIcon(this, path+"stroke5icon.gif");
         btnInfos[5].buttonIcon = ImageLoader.getImageAsImageIcon(this, path+"stroke6icon.gif");
         btnInfos[0].popupIcon = ImageLoader.getImageAsImageIcon(this, path+"stroke1.gif");
         btnInfos[1].popupIcon = ImageLoader.getImageAsImageIcon(this, path+"stroke2.gif");
         btnInfos[2].popupIcon = ImageLoader.getImageAsImageIcon(this, path+"stroke3.gif");
         btnInfos[3].popupIcon = ImageLoader.getImageAsImageIcon(this, path+"stroke4.gif");
         btnInfos[4].popupIcon = ImageLoader.getImageAsImageIcon(this, path+"stroke5.gif");
         btnInfos[5].popupIcon = ImageLoader.getImageAsImageIcon(this, path+"stroke6.gif");
         btnInfos[0].value = 1;
         btnInfos[1].value = 2;
         btnInfos[2].value = 3;
         btnInfos[3].value = 4;
         btnInfos[4].value = 5;
         btnInfos[5].value = 6;
         noSelectionIcon = ImageLoader.getImageAsImageIcon(this, path+"lineThick.gif");
         _lineThickBtn = new IconPickerButton(btnInfos, -1, noSelectionIcon);
         fixUpButton(_lineThickBtn, _i18n.getString("LineThicknessTip"));

         // Line-type picker: values start at 2, not 1, so the first (solid) entry is 2, which
         // matches the value commitStyleChange forces as "solid line".
         btnInfos = new IconButtonInfo[5];
         for (int i=0; i<5; i++)
            btnInfos[i] = new IconButtonInfo();
         btnInfos[0].buttonIcon = ImageLoader.getImageAsImageIcon(this, path+"solidLineIcon.gif");
         btnInfos[1].buttonIcon = ImageLoader.getImageAsImageIcon(this, path+"dottedLineIcon.gif");
         btnInfos[2].buttonIcon = ImageLoader.getImageAsImageIcon(this, path+"dashedLineIcon.gif");
         btnInfos[3].buttonIcon = ImageLoader.getImageAsImageIcon(this, path+"dashdotLineIcon.gif");
         btnInfos[4].buttonIcon = ImageLoader.getImageAsImageIcon(this, path+"dashdotdotLineIcon.gif");
         btnInfos[0].popupIcon = ImageLoader.getImageAsImageIcon(this, path+"solidLine.gif");
         btnInfos[1].popupIcon = ImageLoader.getImageAsImageIcon(this, path+"dottedLine.gif");
         btnInfos[2].popupIcon = ImageLoader.getImageAsImageIcon(this, path+"dashedLine.gif");
         btnInfos[3].popupIcon = ImageLoader.getImageAsImageIcon(this, path+"dashdotLine.gif");
         btnInfos[4].popupIcon = ImageLoader.getImageAsImageIcon(this, path+"dashdotdotLine.gif");
         btnInfos[0].value = 2;
         btnInfos[1].value = 3;
         btnInfos[2].value = 4;
         btnInfos[3].value = 5;
         btnInfos[4].value = 6;
         noSelectionIcon = ImageLoader.getImageAsImageIcon(this, path+"lineType.gif");

         _lineTypeBtn = new IconPickerButton(btnInfos, -1, noSelectionIcon);
         fixUpButton(_lineTypeBtn, _i18n.getString("LineStyleTip"));

         // Shape picker: values 1 to 5 follow the straight, bez3, bez4, vector and curve icons,
         // and each entry also gets its own tooltip.
         btnInfos = new IconButtonInfo[5];
         for (int i=0; i<5; i++)
            btnInfos[i] = new IconButtonInfo();
         btnInfos[0].buttonIcon = ImageLoader.getImageAsImageIcon(this, path+"straightLine.gif");
         btnInfos[1].buttonIcon = ImageLoader.getImageAsImageIcon(this, path+"bez3Line.gif");
         btnInfos[2].buttonIcon = ImageLoader.getImageAsImageIcon(this, path+"bez4Line.gif");
         btnInfos[3].buttonIcon = ImageLoader.getImageAsImageIcon(this, path+"vectorLine.gif");
         btnInfos[4].buttonIcon = ImageLoader.getImageAsImageIcon(this, path+"curveLine.gif");
         btnInfos[0].popupIcon = ImageLoader.getImageAsImageIcon(this, path+"straightLine.gif");
         btnInfos[1].popupIcon = ImageLoader.getImageAsImageIcon(this, path+"bez3Line.gif");
         btnInfos[2].popupIcon = ImageLoader.getImageAsImageIcon(this, path+"bez4Line.gif");
         btnInfos[3].popupIcon = ImageLoader.getImageAsImageIcon(this, path+"vectorLine.gif");
         btnInfos[4].popupIcon = ImageLoader.getImageAsImageIcon(this, path+"curveLine.gif");
         btnInfos[0].value = 1;
         btnInfos[1].value = 2;
         btnInfos[2].value = 3;
         btnInfos[3].value = 4;
         btnInfos[4].value = 5;
         btnInfos[0].toolTip = _i18n.getString("lineTip");
         btnInfos[1].toolTip = _i18n.getString("bezier3Tip");
         btnInfos[2].toolTip = _i18n.getString("bezier4Tip");
         btnInfos[3].toolTip = _i18n.getString("vectorTip");
         btnInfos[4].toolTip = _i18n.getString("curveTip");
         noSelectionIcon = ImageLoader.getImageAsImageIcon(this, path+"lineShapeIcon.gif");

         _lineShapeBtn = new IconPickerButton(btnInfos, -1, noSelectionIcon);
         fixUpButton(_lineShapeBtn, _i18n.getString("LineShapeTip"));

         _oneWayConBtn = new JButton(ImageLoader.getImageAsImageIcon(this, path+"Arrowheads_OneWay.gif"));
         fixUpButton(_oneWayConBtn, _i18n.getString("LineOneWayTip"));

         _bidirectionalConBtn = new JButton(ImageLoader.getImageAsImageIcon(this, path+"Arrowheads_Bidirectional.gif"));
         fixUpButton(_bidirectionalConBtn, _i18n.getString("LineBidirectionalTip"));

         _reverseArrowBtn = new JButton(ImageLoader.getImageAsImageIcon(this, path+"Arrowheads_Reverse.gif"));
         fixUpButton(_reverseArrowBtn, _i18n.getString("LineReverseConnectionTip"));

         _arrowAlwaysBtn = new JButton(ImageLoader.getImageAsImageIcon(this, path+"Arrowheads_always.gif"));
         fixUpButton(_arrowAlwaysBtn, _i18n.getString("LineArrowHeadAlways"));
         _arrowFromLinkingPhraseBtn = new JButton(ImageLoader.getImageAsImageIcon(this, path+"Arrowheads_toConcept.gif"));
         fixUpButton(_arrowFromLinkingPhraseBtn, _i18n.getString("LineArrowHeadIfToConcept"));
         _arrowUpBtn = new JButton(ImageLoader.getImageAsImageIcon(this, path+"Arrowheads_up.gif"));
         fixUpButton(_arrowUpBtn, _i18n.getString("LineArrowHeadIfToConceptAndUp"));

         _arrowNoneBtn = new JButton(ImageLoader.getImageAsImageIcon(this, path+"Arrowheads_none.gif"));
         fixUpButton(_arrowNoneBtn, _i18n.getString("LineArrowHeadNone"));
      }
      catch (ImageNotFoundXcp infx)
      {
         // A missing image is only printed; the constructor still goes on to layoutPanel.
         infx.printStackTrace();
      }
      layoutPanel();
   }



   /**
    * Stacks a row of colour, thickness and style boxes, a row of shape and connection boxes, then
    * the arrowhead box, with expanding space below that takes any extra height.
    */
   public void layoutPanel()
   {
      Box bPanel = Box.createVerticalBox();
      JComponent bTopPane = Box.createHorizontalBox();
      JComponent bColor = new MyCenteredBox();
      JComponent bPtSize = new MyCenteredBox();
      JComponent bStyle = new MyCenteredBox();

      JComponent bMidPane = Box.createHorizontalBox();
      JComponent bShape = new MyCenteredBox();
      JComponent bConnection = new MyCenteredBox();

      JComponent bArrowHead = new MyCenteredBox();

      setLayout(new BorderLayout());
      add(bPanel);

      bTopPane.add(bColor);
      bTopPane.add(bPtSize);
      bTopPane.add(bStyle);

      bMidPane.add(bShape);
      bMidPane.add(bConnection);

      bPanel.add(bTopPane);
      bPanel.add(bMidPane);

      bPanel.add(bArrowHead);
      bPanel.add(createExpandingVerticalSpace());

      bColor.setBorder(
            new MyAATitledBorder(new EtchedBorder(),
                  _i18n.getString("colorLabel"),
                  TitledBorder.LEFT, TitledBorder.TOP,
                  _dlgFont));
      bColor.add(_lineColorBtn);

      bPtSize.setBorder(
            new MyAATitledBorder(new EtchedBorder(),
                  _i18n.getString("pointSizeLabel"),
                  TitledBorder.LEFT, TitledBorder.TOP,
                  _dlgFont));
      bPtSize.add(_lineThickBtn);

      bStyle.setBorder(
            new MyAATitledBorder(new EtchedBorder(),
                  _i18n.getString("styleLabel"),
                  TitledBorder.LEFT, TitledBorder.TOP,
                  _dlgFont));
      bStyle.add(_lineTypeBtn);


      bShape.setBorder(
            new MyAATitledBorder(new EtchedBorder(),
                  _i18n.getString("shapeLabel"),
                  TitledBorder.LEFT, TitledBorder.TOP,
                  _dlgFont));
      bShape.add(_lineShapeBtn);

      bConnection.setBorder(
            new MyAATitledBorder(new EtchedBorder(),
                  _i18n.getString("connectionLabel"),
                  TitledBorder.LEFT, TitledBorder.TOP,
                  _dlgFont));

      // The maximum size stops the vertical separator from stretching to the full height of the
      // horizontal box.
      JSeparator sep = new JSeparator(JSeparator.VERTICAL);
      sep.setMaximumSize(new Dimension(5,20));

      bConnection.add(_oneWayConBtn);
      bConnection.add(Box.createHorizontalStrut(5));
      bConnection.add(_bidirectionalConBtn);
      bConnection.add(Box.createHorizontalStrut(8));
      bConnection.add(sep);
      bConnection.add(Box.createHorizontalStrut(6));
      bConnection.add(_reverseArrowBtn);

      bArrowHead.setBorder(
            new MyAATitledBorder(new EtchedBorder(),
                  _i18n.getString("arrowheadsLabel"),
                  TitledBorder.LEFT, TitledBorder.TOP,
                  _dlgFont));
      bArrowHead.add(_arrowAlwaysBtn);
      bArrowHead.add(Box.createHorizontalStrut(5));
      bArrowHead.add(_arrowFromLinkingPhraseBtn);
      bArrowHead.add(Box.createHorizontalStrut(5));
      bArrowHead.add(_arrowUpBtn);
      bArrowHead.add(Box.createHorizontalStrut(5));
      bArrowHead.add(_arrowNoneBtn);
   }


   /**
    * Moves a setAttributes call onto the Swing event thread: the constructor stores the five
    * values and queues itself, and run later calls setAttributes on the outer panel with them.
    */
   public class setAttributesOnSwingThread implements Runnable
   {
	  protected ExtColor lineColor;
	  protected Integer lineShape;
	  protected Integer lineType;
	  protected Integer lineThick;
	  protected Integer arrowDir;

	  public setAttributesOnSwingThread(ExtColor _lineColor,
				   Integer _lineShape, Integer _lineType,
				   Integer _lineThick, Integer _arrowDir)
	 {
		lineColor = _lineColor;
		lineShape = _lineShape;
		lineType = _lineType;
		lineThick = _lineThick;
		arrowDir = _arrowDir;
		SwingUtilities.invokeLater(this);
	 }

	  @Override
	  public void run()
	 {
		LinePanel.this.setAttributes(lineColor, lineShape, lineType, lineThick, arrowDir);
	 }
   }


   /**
    * Refreshes every control from the given values and from the map's current selection; null
    * values are stored as they are and passed on to the pickers.
    */
   public void setAttributes(ExtColor lineColor,
                             Integer lineShape, Integer lineType,
                             Integer lineThick, Integer arrowDir)
   {
	  // Off the event thread the work is queued and this call returns at once, so the buttons
	  // change only later.
	  if (!SwingUtilities.isEventDispatchThread()) {
		  new setAttributesOnSwingThread(lineColor, lineShape, lineType,
				 lineThick, arrowDir);
		  return;
	  }

      // Stores the given colour, which may be null, while the button shows the panel background in
      // its place, so commitStyleChange still treats the colour as unknown.
      _lineColorBtn.putClientProperty("style", lineColor);
      if (lineColor == null)
         _lineColorBtn.setColor(new ExtColor(this.getBackground()));
      else
         _lineColorBtn.setColor(lineColor);

      _lineThickBtn.putClientProperty("style", lineThick);
      _lineThickBtn.setSelectedValue(lineThick);

      _lineTypeBtn.putClientProperty("style", lineType);
      _lineTypeBtn.setSelectedValue(lineType);

      _lineShapeBtn.putClientProperty("style", lineShape);
      _lineShapeBtn.setSelectedValue(lineShape);


      // scan the selection to update the connection direction buttons
      Enumeration en = _styleMod.getCurrentCMapComponent().getSelectedGraphicalEntitys();
      GraphicalEntity ge;
      int iNumLinkingPhrases = 0;
      boolean bAllOneWay = true;
      boolean bAllBidirectional = true;
      boolean bConnectionSelected = false;

      while (en.hasMoreElements())
      {
         ge = (GraphicalEntity)en.nextElement();
         if (ge instanceof GraphicalLinkingPhrase)
            ++iNumLinkingPhrases;
         else
            if (ge instanceof GraphicalConnection)
            {
               bConnectionSelected = true;
               if (((GraphicalConnection)ge).getConnectionRef().isBidirectional())
               {
                  bAllOneWay = false;
               }
               else
               {
                  bAllBidirectional = false;
               }
            }
      }

      // With no connection selected, both direction buttons are cleared and disabled; linking
      // phrases alone do not enable them.
      if (!bConnectionSelected)
      {
         _oneWayConBtn.setSelected(false);
         _bidirectionalConBtn.setSelected(false);
         _oneWayConBtn.setEnabled(false);
         _bidirectionalConBtn.setEnabled(false);
      }
      else
      {
         _oneWayConBtn.setEnabled(true);
         _bidirectionalConBtn.setEnabled(true);

         // bAllOneWay is tested first; both flags can only be true when no connection was seen,
         // and that case was handled above.
         if (bAllOneWay)
         {
            _oneWayConBtn.setSelected(true);
            _bidirectionalConBtn.setSelected(false);
         }
         else
            if (bAllBidirectional)
            {
               _oneWayConBtn.setSelected(false);
               _bidirectionalConBtn.setSelected(true);
            }
            else
            {
               _oneWayConBtn.setSelected(false);
               _bidirectionalConBtn.setSelected(false);
            }
      }

      // Reversing is offered if any selected connection is one-way or any linking phrase is
      // selected. Three bidirectional connections and nothing else leave it disabled.
      if ((bConnectionSelected && !bAllBidirectional) || iNumLinkingPhrases > 0)
      {
         _reverseArrowBtn.setEnabled(true);
      }
      else
      {
         _reverseArrowBtn.setEnabled(false);
      }


      updateToggleBtn(_oneWayConBtn);
      updateToggleBtn(_bidirectionalConBtn);

      _arrowAlwaysBtn.putClientProperty("style", arrowDir);
      _arrowAlwaysBtn.setSelected(false);
      _arrowNoneBtn.setSelected(false);
      _arrowFromLinkingPhraseBtn.setSelected(false);
      _arrowUpBtn.setSelected(false);

      // Null and -1 both leave all four arrowhead buttons unselected; 1, 4, 5 and 6 select the
      // always, none, from-linking-phrase and up buttons. Any other value also selects none.
      if (arrowDir != null && arrowDir.intValue() != -1)
      {
         if (arrowDir.intValue() == 1)
         {
            _arrowAlwaysBtn.setSelected(true);
         }
         else
         if (arrowDir.intValue() == 4)
         {
            _arrowNoneBtn.setSelected(true);
         }
         else
         if (arrowDir.intValue() == 5)
         {
            _arrowFromLinkingPhraseBtn.setSelected(true);
         }
         else
         if (arrowDir.intValue() == 6)
         {
            _arrowUpBtn.setSelected(true);
         }
      }

      updateToggleBtn(_arrowAlwaysBtn);
      updateToggleBtn(_arrowUpBtn);
      updateToggleBtn(_arrowFromLinkingPhraseBtn);
      updateToggleBtn(_arrowNoneBtn);

   }




   /**
    * obj is the control the user used. Each branch returns early when the new value equals the
    * stored one, so re-picking the current choice sends nothing.
    */
   @Override
   public void commitStyleChange(Object obj, int selection)
   {
      // A disabled panel ignores all input.
      if (!isEnabled())
         return;

      ExtColor lineColor = (ExtColor)_lineColorBtn.getClientProperty("style");
      Integer lineShape = (Integer)_lineShapeBtn.getClientProperty("style");
      Integer lineType = (Integer)_lineTypeBtn.getClientProperty("style");
      Integer lineThick = (Integer)_lineThickBtn.getClientProperty("style");
      // These stored values are the state last given to setAttributes, and the branches below
      // compare against them.
      Integer arrowDir = (Integer)_arrowAlwaysBtn.getClientProperty("style");

      String key = null;
      Object style = null;

      // Every attribute change made by this one user action, including the forced line type below,
      // is sent with this same id.
      ObjectId actionId = new ObjectId(); // shared by all changes of this action
      if (obj == _lineShapeBtn)
      {
         Integer val = (Integer)_lineShapeBtn.getSelectedValue();
         // When either value is null the comparison is skipped and the change is always sent.
         if (lineShape != null && val != null && val.intValue() == lineShape.intValue())
            return;

         key = "line.style";
         lineShape = val;
         style = val;
      }
      else
      if (obj == _lineColorBtn)
      {
		if (lineColor != null && _lineColorBtn._currentColor != null
			&& _lineColorBtn._currentColor.equals(lineColor))
		{
			return;
		}

        // a line without type gets a solid one so the color shows
        if (_lineColorBtn._currentColor != null && !_lineColorBtn._currentColor.isTransparent() && lineType != null && lineType.intValue() == 1)
        {
           key = "line.type";
           style = 2; // solid line
           _styleMod.setSelectedEntitiesAttribute(key, style, actionId);
        }

        key = "line.color";
        lineColor = _lineColorBtn._currentColor;
        style = lineColor;
      }
      else
      if (obj == _lineThickBtn)
      {
	 	Integer val = (Integer)_lineThickBtn.getSelectedValue();
 		if (lineThick != null && val != null && val.intValue() == lineThick.intValue())
 			return;

 		// a line without type gets a solid one so the thickness shows
 		if( lineType != null && lineType.intValue()== 1 )
 		{
            key = "line.type";
            style = 2; // solid line
            _styleMod.setSelectedEntitiesAttribute(key, style, actionId);
         }
        key = "line.thickness";
        lineThick = val;
        style = val;
      }
      else
      if(obj == _lineTypeBtn)
      {
        key = "line.type";
 		Integer val = (Integer)_lineTypeBtn.getSelectedValue();
 		if (lineType != null && val != null && val.intValue() == lineType.intValue())
 		    return;

        key = "line.type";
        lineType = val;
        style = val;
      }
      else
      if (obj == _arrowFromLinkingPhraseBtn)
      {
      	// The four arrowhead branches differ only in the value sent under the "direction" key: 5,
      	// 1, 4 or 6.
      	if (arrowDir != null && arrowDir.intValue() == 5)
      		return;
      	else
         key = "direction";
         style = arrowDir = 5;
      }
      else
      if (obj == _arrowAlwaysBtn)
      {
      	if (arrowDir != null && arrowDir.intValue() == 1)
      		return;
      	else
         key = "direction";
         style = arrowDir = 1;
      }

      else
      if (obj == _arrowNoneBtn)
      {
      	if (arrowDir != null && arrowDir.intValue() == 4)
      		return;
      	else
         key = "direction";
         style = arrowDir = 4;
      }

      else
      if (obj == _arrowUpBtn)
      {
      	if (arrowDir != null && arrowDir.intValue() == 6)
      		return;
      	else
         key = "direction";
         style = arrowDir = 6;
      }


      else
      if (obj == _oneWayConBtn)
      {
         // The direction buttons post their own events through the helpers below rather than using
         // a style key.
         this.setConBidirectional(false);
      }
      else
      if (obj == _bidirectionalConBtn)
      {
         this.setConBidirectional(true);
      }
      else
      if (obj == _reverseArrowBtn)
      {
         this.reverseConDirection();
      }
      else
         return;

      // Sends the attribute chosen above for the selected entities, then feeds the updated local
      // values back into setAttributes so the stored state and the buttons reflect the change.
      _styleMod.setSelectedEntitiesAttribute(key, style, actionId);

      setAttributes(lineColor, lineShape, lineType, lineThick, arrowDir);
   }

   /**
    * Always defers through the event queue, even when called on the event thread, so the enabled
    * state changes only after the current event finishes.
    */
   @Override
   public void setEnabled(boolean bEnabled)
   {
	  new setEnabledOnSwingThread(bEnabled);
   }

   /**
    * Applies an enable or disable request later on the event thread; the constructor queues
    * itself.
    */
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
	  	  if (!bEnabled)
	  	  {
	  	  	 // Disabling touches only the style and arrowhead controls; the one-way, bidirectional
	  	  	 // and reverse buttons are left to setAttributes, which bases their state on the
	  	  	 // selection.
	  	  	 LinePanel.this.setCompDisabled(_lineColorBtn);
	  	  	 LinePanel.this.setCompDisabled(_lineShapeBtn);
	  	  	 LinePanel.this.setCompDisabled(_lineTypeBtn);
	  	  	 LinePanel.this.setCompDisabled(_lineThickBtn);
	  	  	 LinePanel.this.setCompDisabled(_arrowFromLinkingPhraseBtn);
	  	  	 LinePanel.this.setCompDisabled(_arrowAlwaysBtn);
	  	  	 LinePanel.this.setCompDisabled(_arrowUpBtn);
	  	  	 LinePanel.this.setCompDisabled(_arrowNoneBtn);
	  	  }
	  	  else
	  	  {
	  	  	 _lineColorBtn.setEnabled(true);
	  	  	 _lineShapeBtn.setEnabled(true);
	  	  	 _lineTypeBtn.setEnabled(true);
	  	  	 _lineThickBtn.setEnabled(true);
	  	  	 _arrowFromLinkingPhraseBtn.setEnabled(true);
	  	  	 _arrowAlwaysBtn.setEnabled(true);
			 _arrowUpBtn.setEnabled(true);
	  	  	 _arrowNoneBtn.setEnabled(true);

	  	  	 // Re-enabling reapplies the stored values, which also recomputes the direction
	  	  	 // buttons from the current selection.
	  	  	 ExtColor lineColor = (ExtColor)_lineColorBtn.getClientProperty("style");
	  	  	 Integer lineShape = (Integer)_lineShapeBtn.getClientProperty("style");
	  	  	 Integer lineType = (Integer)_lineTypeBtn.getClientProperty("style");
	  	  	 Integer lineThick = (Integer)_lineThickBtn.getClientProperty("style");
	  	  	 Integer arrowDir = (Integer)_arrowAlwaysBtn.getClientProperty("style");

	  	  	 setAttributes(lineColor, lineShape, lineType, lineThick, arrowDir);
	  	  }
	  	  // The panel's own flag is handed on only after the child controls have been updated.
	  	  superSetEnabled(bEnabled);
	  }
   }


   /**
    * Sends one bidirectional-value event for each selected connection whose flag differs from the
    * requested one, so connections that already match get no event.
    */
   protected void setConBidirectional(boolean bidirectional)
   {
      System.out.println("***>>> Set Bidirectional = "+(bidirectional ? "TRUE" : "FALSE"));
      Enumeration en = _styleMod.getCurrentCMapComponent().getSelectedGraphicalEntitys();
      // Matching connections are collected before any event is posted, so posting cannot affect
      // the selection being read.
      Vector vConnectionsToChange = new Vector(5);

      while (en.hasMoreElements())
      {
         Object obj = en.nextElement();
         if ((obj instanceof GraphicalConnection) &&
             ((GraphicalConnection)obj).getConnectionRef().isBidirectional() != bidirectional)
         {
            vConnectionsToChange.add(obj);
         }
      }

      ObjectId actionId = new ObjectId();
      en = vConnectionsToChange.elements();
      CMapSetBidirectionalValueEvt csbve;
      while (en.hasMoreElements())
      {
         csbve = new CMapSetBidirectionalValueEvt(_styleMod);
         csbve._cmapComp = _styleMod.getCurrentCMapComponent();
         csbve._ge = (GraphicalEntity)en.nextElement();
         csbve._actionId = actionId;
         csbve._bidirectional = bidirectional;
         try {
            // A failure to post is printed and the loop goes on with the remaining connections.
            _styleMod._core.postModuleEvt(csbve);
         }
         catch (Exception xcp)
         {
            xcp.printStackTrace();
         }
      }
   }


   /**
    * Reverses the direction of each selected connection and of every incoming and outgoing
    * connection of each selected linking phrase, sending each connection only once.
    */
   protected void reverseConDirection()
   {
      Enumeration en = _styleMod.getCurrentCMapComponent().getSelectedGraphicalEntitys();
      Vector vConnectionsToReverse = new Vector(5);
      Object obj;
      while (en.hasMoreElements())
      {
         obj = en.nextElement();
         if (obj instanceof GraphicalConnection)
         {
            // The contains checks keep duplicates out. Selecting a phrase together with one of its
            // own connections would otherwise reverse that connection twice and leave it
            // unchanged.
            if (!vConnectionsToReverse.contains(obj))
            {
               vConnectionsToReverse.add(obj);
            }
         }
         else
            if (obj instanceof GraphicalLinkingPhrase)
            {
               Enumeration en1 = ((GraphicalLinkingPhrase)obj).getNodeRef().getIncomingConnectionRefs();
               Connection con;
               GraphicalEntity gc;
               while (en1.hasMoreElements())
               {
                  con = (Connection)en1.nextElement();
                  try {
                     // The phrase's connections are model objects, so the graphical form is looked
                     // up for the current graphical concept map; a failed lookup is printed and
                     // skipped.
                     gc = con.getGraphicalRepRef(_styleMod.getCurrentGraphicalConceptMap().getId());
                     if (!vConnectionsToReverse.contains(gc))
                     {
                        vConnectionsToReverse.add(gc);
                     }
                  }
                  catch (Exception xcp)
                  {
                     xcp.printStackTrace();
                  }
               }
               en1 = ((GraphicalLinkingPhrase)obj).getNodeRef().getOutgoingConnectionRefs();
               while (en1.hasMoreElements())
               {
                  con = (Connection)en1.nextElement();
                  try
                  {
                     gc = con.getGraphicalRepRef(_styleMod.getCurrentGraphicalConceptMap().getId());
                     if (!vConnectionsToReverse.contains(gc))
                     {
                        vConnectionsToReverse.add(gc);
                     }
                  }
                  catch (Exception xcp)
                  {
                     xcp.printStackTrace();
                  }
               }
            }
      }

      // All reverse events from this call share one ObjectId, as in setConBidirectional.
      ObjectId actionId = new ObjectId();
      en = vConnectionsToReverse.elements();
      CMapReverseConnectionDirectionEvt crcde;
      while (en.hasMoreElements())
      {
         crcde = new CMapReverseConnectionDirectionEvt(_styleMod);
         crcde._cmapComp = _styleMod.getCurrentCMapComponent();
         crcde._ge = (GraphicalEntity)en.nextElement();
         crcde._actionId = actionId;
         try {
            _styleMod._core.postModuleEvt(crcde);
         }
         catch (Exception xcp)
         {
            xcp.printStackTrace();
         }
      }
   }

}
