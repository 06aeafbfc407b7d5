/*
 * Builds the text-style section of a style-sheet dialog and a palette of math buttons that insert
 * characters or MathML templates into the node being edited. The panel has controls for font name,
 * size, bold, italic, underline, color, padding, two alignment pickers and two spacing fields.
 * setAttributes loads the selection's values into those controls and stores each raw value as a
 * "style" client property. commitStyleChangeOnSwingThread reads those properties back as the old
 * values, works out one key and value for the control that changed, and passes it to
 * _styleMod.setSelectedEntitiesAttribute. It then calls setAttributes again to refresh the
 * controls. setAttributes, commits and enabling all do their Swing work on the event dispatch
 * thread through invokeLater.
 */
package nlk.styleSheets;

import core.base.CoreDialog;
import core.exception.ImageNotFoundXcp;
import core.util.CoreOptionPane;
import core.util.ImageLoader;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import nlk.base.ExtColor;
import nlk.base.ExtInsets;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalNode;
import nlk.util.ColorPickerButton;
import nlk.util.IconButtonInfo;
import nlk.util.IconPickerButton;
import nlk.util.nodeTextHandlers.MathML.AbstractMLItem;
import nlk.util.nodeTextHandlers.MathML.MathMLUtils;
import nlk.util.nodeTextHandlers.TextEditHandler;

/**
 * Listens for actions itself only for the math popup grids (see buildMathButton); the style
 * controls report through the inherited _itemListener and _actionListener.
 */
public class TextPanel extends StylePanel implements ActionListener {
	/**
	 * All controls must exist before layoutPanel runs at the end, because layoutPanel sizes and
	 * places each of them.
	 */
	public TextPanel(StyleSheetMod styleMod){
		super(styleMod);

		IconButtonInfo btnInfos[] = null;
		ImageIcon noSelectionIcon = null;

		// Preset sizes are strings; the combo is editable, so any typed text also reaches the
		// commit, which parses it with Integer.valueOf and rejects non-positive or non-numeric
		// values.
		_fontSizes = new Vector<String>();
		_fontSizes.addElement("9");
		_fontSizes.addElement("10");
		_fontSizes.addElement("12");
		_fontSizes.addElement("14");
		_fontSizes.addElement("16");
		_fontSizes.addElement("18");
		_fontSizes.addElement("24");
		_fontSizes.addElement("32");
		_fontSizes.addElement("48");
		_fontSizeCb = new JComboBox<String>(_fontSizes);
		_fontSizeCb.setEditable(true);
		_fontSizeCb.addItemListener(_itemListener);
		_fontSizeCb.setAlignmentX(RIGHT_ALIGNMENT);
		_fontSizeCb.setToolTipText(_i18n.getString("FontSizeTip"));

		// The resource key "icons" gives a path prefix, and each icon file name is appended to it;
		// if any image is missing, the catch prints the trace and the remaining buttons in this
		// block are not created.
		try {
			String path = _i18n.getString("icons");

			btnInfos = new IconButtonInfo[3];
			int i;
			for(i = 0; i < 3; i++) btnInfos[i] = new IconButtonInfo();
			btnInfos[0].buttonIcon = ImageLoader.getImageAsImageIcon(this, path+"AlignTxtLeft.gif");
			// These values are what the picker exchanges through setSelectedValue and
			// getSelectedValue, and what a commit sends under text.horizontal_alignment.
			btnInfos[0].value = 	2;
			btnInfos[0].toolTip = 	_i18n.getString("TextAlignLeftTip");
			btnInfos[1].buttonIcon = ImageLoader.getImageAsImageIcon(this, path+"AlignTxtCenter.gif");
			btnInfos[1].value = 	1;
			btnInfos[1].toolTip = 	_i18n.getString("TextAlignCenterTip");
			btnInfos[2].buttonIcon = ImageLoader.getImageAsImageIcon(this, path+"AlignTxtRight.gif");
			btnInfos[2].value = 	3;
			btnInfos[2].toolTip = 	_i18n.getString("TextAlignRightTip");
			// The middle icon is reused as the picker face when nothing is selected, which is how
			// the picker starts (-1) and what setAttributes restores for a null alignment.
			noSelectionIcon = btnInfos[1].buttonIcon;
			_alignHorizontalBtn = new IconPickerButton(btnInfos, -1, noSelectionIcon);
			fixUpButton(_alignHorizontalBtn, null);
			btnInfos = new IconButtonInfo[3];
			for(i = 0; i < 3; i++) btnInfos[i] = new IconButtonInfo();
			btnInfos[0].buttonIcon = ImageLoader.getImageAsImageIcon(this, path+"AlignTxtBottom.gif");
			btnInfos[0].value = 	5;
			btnInfos[0].toolTip = 	_i18n.getString("TextAlignBottomTip");
			btnInfos[1].buttonIcon = ImageLoader.getImageAsImageIcon(this, path+"AlignTxtVCenter.gif");
			btnInfos[1].value = 	1;
			btnInfos[1].toolTip = 	_i18n.getString("TextAlignMiddleTip");
			btnInfos[2].buttonIcon = ImageLoader.getImageAsImageIcon(this, path+"AlignTxtTop.gif");
			btnInfos[2].value = 	4;
			btnInfos[2].toolTip = 	_i18n.getString("TextAlignTopTip");
			noSelectionIcon = btnInfos[1].buttonIcon;
			_alignVerticalBtn = new IconPickerButton(btnInfos, -1, noSelectionIcon);
			fixUpButton(_alignVerticalBtn, null);
			_boldBtn = new JButton(ImageLoader.getImageAsImageIcon(this, path+"Bold.gif"));
			fixUpButton(_boldBtn, _i18n.getString("TextBoldTip")); 
			_italicBtn = new JButton(ImageLoader.getImageAsImageIcon(this, path+"Italic.gif"));
			fixUpButton(_italicBtn, _i18n.getString("TextItalicTip"));
			_underlineBtn = new JButton(ImageLoader.getImageAsImageIcon(this, path+"Underline.gif"));
			fixUpButton(_underlineBtn, _i18n.getString("TextUnderlineTip"));
			_txtColorBtn = new ColorPickerButton(ImageLoader.getImageAsImageIcon(this, path+"type_color1.gif"));
			fixUpButton(_txtColorBtn, _i18n.getString("TextColorTip"));
		}catch(ImageNotFoundXcp infe) { infe.printStackTrace(); }

		// The toolkit font list is the fallback if GraphicsEnvironment throws; the exception is
		// swallowed and temp keeps this list.
		String temp[] = Toolkit.getDefaultToolkit().getFontList();
		try {
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			temp = ge.getAvailableFontFamilyNames();
		}catch(Exception exp) { }
		// One extra slot, set to " ", is appended after the family names; it is the blank choice
		// shown when the font is unknown or mixed, and a commit ignores it.
		_fontNames = new String[temp.length + 1];
		System.arraycopy(temp,0, _fontNames,0, temp.length);
		_fontNames[_fontNames.length - 1] = " ";
		_fontNameCb = new JComboBox<String>(_fontNames);
		// The same "iTouchedIt" property is set on the size combo at the commit step just before a
		// programmatic selection.
		_fontNameCb.putClientProperty("iTouchedIt", "true");
		_fontNameCb.addActionListener(_actionListener);
		_fontNameCb.setEditable(false);
		_fontNameCb.setToolTipText(_i18n.getString("FontNameTip"));

		_paddingFld = new JTextField();
		_paddingFld.addActionListener(_actionListener);
		_paddingFld.setHorizontalAlignment(JTextField.RIGHT);
		_paddingFld.setToolTipText(_i18n.getString("TextPaddingTip"));

		_lineSpacingFld = new JTextField(4);
		_lineSpacingFld.addActionListener(_actionListener);
		_lineSpacingFld.setHorizontalAlignment(JTextField.RIGHT);
		_lineSpacingFld.setToolTipText(_i18n.getString("TextParagraphSpacingTip"));

		_wrappedLineSpacingFld = new JTextField(4);
		_wrappedLineSpacingFld.addActionListener(_actionListener);
		_wrappedLineSpacingFld.setHorizontalAlignment(JTextField.RIGHT);
		_wrappedLineSpacingFld.setToolTipText(_i18n.getString("TextLineSpacingTip"));

		// The 3x4 grid holds the twelve rows of MathButtons, filled row by row.
		JPanel pMathPanel = new JPanel(new GridLayout(3, 4, 2, 2));
		pMathPanel.setOpaque(false);
		// Each MathButtons row is {icon group name, command string, grid of values}; the casts
		// rely on that shape.
		for(int i=0; i<MathButtons.length; i++) {
			PopupButton pb = buildMathButton((String)MathButtons[i][0], (String)MathButtons[i][1], (String[][])MathButtons[i][2]);
			_vMathButtons.add(pb);
			pMathPanel.add(pb);
		}
		_tpMathCharSet = new ToolPanel(_i18n.getString("MathCharacterSet"), pMathPanel);

		layoutPanel();
	}

	/**
	 * Loads the group's face image math/<group>.gif and its popup image math/<group>Popup.gif,
	 * wraps the popup in an ImageGridButton that reports to this panel's actionPerformed, and
	 * returns null when either image is missing.
	 */
	public PopupButton buildMathButton(String sGroup, String command, String values[][]) {
		PopupButton pb = null;
		String path = _i18n.getString("icons");
		try {
			ImageIcon img = ImageLoader.getImageAsImageIcon(this, path+"math/"+sGroup+".gif");
			ImageIcon img2 = ImageLoader.getImageAsImageIcon(this, path+"math/"+sGroup+"Popup.gif");
			ImageGridButton igb = new ImageGridButton(img2, command, values);
			igb.addActionListener(this);
			pb = new PopupButton(img, igb);
		}catch(ImageNotFoundXcp e) { e.printStackTrace(); }

		return pb;
	}

	/**
	 * Nests boxes as font row, then style and padding side by side, then alignment and spacing
	 * side by side, then the math tool panel, with expanding gaps between the rows.
	 */
	public void layoutPanel() {
		Box bPanel =				Box.createVerticalBox();
		Box bFontSize =				Box.createHorizontalBox();
		Box bStyleMargin =			Box.createHorizontalBox();
 		Box bStyleV =				Box.createVerticalBox();
		Box bStyle =				Box.createHorizontalBox();
		Box bMargin =				Box.createVerticalBox();
		Box bText =					Box.createVerticalBox();
		Box bSpacing = 				Box.createHorizontalBox();
		Box bTextSpacing =			Box.createHorizontalBox();		
			bTextSpacing.add(bText);
			bTextSpacing.add(bSpacing);
	
		setLayout(new BorderLayout());
		add(bPanel);
			bPanel.add(bFontSize);
			bPanel.add(createExpandingVerticalSpace());
			bPanel.add(bStyleMargin);
				bStyleMargin.add(bStyleV);
				bStyleMargin.add(createStaticHorizontalSpace(1));
				bStyleMargin.add(bMargin); 
			bPanel.add(createExpandingVerticalSpace());
			bPanel.add(bTextSpacing);
			bPanel.add(createExpandingVerticalSpace());
			bPanel.add(_tpMathCharSet);
			bPanel.add(createExpandingVerticalSpace());


		//fontSize panel
		bFontSize.setBorder(BorderFactory.createCompoundBorder(
			new MyAATitledBorder(new EtchedBorder(),
				_i18n.getString("textFontPanel"), TitledBorder.LEFT,
				TitledBorder.TOP, _dlgFont),
			BorderFactory.createEmptyBorder(0, 3, 3, 3)));
		// Both combos get a fixed height of 20 and a maximum width of 1000, so the box can widen
		// them but not make them taller.
		Dimension d = new Dimension(110, 20);	
		_fontNameCb.setFont(_dlgFont);
		_fontNameCb.setMinimumSize(d);
		_fontNameCb.setPreferredSize(new Dimension(d));
		_fontNameCb.setMaximumSize(new Dimension(1000, d.height));
		d = new Dimension(45, 20);
		_fontSizeCb.setFont(_dlgFont);
		_fontSizeCb.setMinimumSize(d);
		_fontSizeCb.setPreferredSize(new Dimension(d));
		_fontSizeCb.setMaximumSize(new Dimension(1000, d.height));

		bFontSize.add(_fontNameCb);
		bFontSize.add(createStaticHorizontalSpace(5));
		bFontSize.add(_fontSizeCb);


		//Styles panel stuff
		bStyleV.setBorder(BorderFactory.createCompoundBorder(
			new MyAATitledBorder(new EtchedBorder(),
				_i18n.getString("textStylePanel"), TitledBorder.LEFT,
				TitledBorder.TOP, _dlgFont),
			BorderFactory.createEmptyBorder(0, 0, 3, 0)));
		bStyleV.add(createExpandingVerticalSpace());
		bStyleV.add(bStyle);
		bStyleV.add(createExpandingVerticalSpace());
		bStyle.add(createExpandingHorizontalSpace());
		bStyle.add(_boldBtn);
		bStyle.add(createExpandingHorizontalSpace());
		bStyle.add(_italicBtn);
		bStyle.add(createExpandingHorizontalSpace());
		bStyle.add(_underlineBtn);
		bStyle.add(createExpandingHorizontalSpace());
		// The vertical separator takes the color button's preferred height, so it spans the style
		// row without stretching it.
		JSeparator jsep = new JSeparator(SwingConstants.VERTICAL);
		d = _txtColorBtn.getPreferredSize();
		int height = d.height;
		d = jsep.getPreferredSize();
		d.height = height;
		jsep.setPreferredSize(d);
		jsep.setMaximumSize(new Dimension(d));
		bStyle.add(jsep);
		bStyle.add(createExpandingHorizontalSpace());
		bStyle.add(_txtColorBtn);
		bStyle.add(createExpandingHorizontalSpace());


		//Margin
		bMargin.setBorder(BorderFactory.createCompoundBorder(
			new MyAATitledBorder(new EtchedBorder(),
				_i18n.getString("textPadding"), TitledBorder.CENTER,
				TitledBorder.TOP, _dlgFont),
			BorderFactory.createEmptyBorder(0, 5, 0, 7)));
		// The padding field is pinned at 25x25 through its minimum, preferred and maximum sizes.
		d = new Dimension(25,25);
		_paddingFld.setFont(_dlgFont);
		_paddingFld.setMinimumSize(d);
		_paddingFld.setPreferredSize(new Dimension(d));
		_paddingFld.setMaximumSize(new Dimension(d));

		bMargin.add(createExpandingVerticalSpace());
		bMargin.add(_paddingFld);
		bMargin.add(createExpandingVerticalSpace());


		//text left/right, top/bottom, align panel
		bText.setBorder(BorderFactory.createCompoundBorder(
			new MyAATitledBorder(new EtchedBorder(),
				_i18n.getString("textAlignment"), TitledBorder.LEFT,
				TitledBorder.TOP, _dlgFont),
			BorderFactory.createEmptyBorder(0, 0, 3, 0)));
		bText.add(Box.createVerticalGlue());
		bText.add(_alignHorizontalBtn);
		bText.add(_alignVerticalBtn);
		bText.add(Box.createVerticalGlue());


		//Spacing panel: Line and line-wrap vertical line spacing...
		bSpacing.setBorder(BorderFactory.createCompoundBorder(
			new MyAATitledBorder(new EtchedBorder(),
				_i18n.getString("TextSpacing"), TitledBorder.LEFT,
				TitledBorder.TOP, _dlgFont),
			BorderFactory.createEmptyBorder(0, 0, 3, 0)));
		bSpacing.add(Box.createHorizontalStrut(5));

		JPanel pGrid = new JPanel(new GridLayout(2,1));
		pGrid.setOpaque(false);
		JLabel lTmp = new JLabel(_i18n.getString("TextParagraphSpacing"));
			lTmp.setFont(_dlgFont);
			d = lTmp.getPreferredSize();
			// Width 1000 lets the label stretch in its grid cell; the same d is then reused as the
			// second label's maximum.
			d.width = 1000; lTmp.setMaximumSize(d);
			pGrid.add(lTmp);
		lTmp = new JLabel(_i18n.getString("TextLineSpacing"));
			lTmp.setFont(_dlgFont);
			lTmp.setMaximumSize(d);
			pGrid.add(lTmp);
		bSpacing.add(pGrid);

		pGrid = new JPanel(new GridLayout(2,1));
		pGrid.setOpaque(false);
		// Both spacing fields use the first field's preferred size (four columns) as their
		// maximum, so they stay the same width.
		d = _lineSpacingFld.getPreferredSize();
		_lineSpacingFld.setFont(_dlgFont);
		_lineSpacingFld.setMaximumSize(d);
		pGrid.add(_lineSpacingFld);
		_wrappedLineSpacingFld.setFont(_dlgFont);
		_wrappedLineSpacingFld.setMaximumSize(d);
		pGrid.add(_wrappedLineSpacingFld);
		bSpacing.add(pGrid);

		pGrid = new JPanel(new GridLayout(2,1));
		pGrid.setOpaque(false);
		// A separate grid holds the unit labels, so each " pt" lines up with its field row.
		lTmp = new JLabel(" pt");
		lTmp.setFont(_dlgFont);
		d = lTmp.getPreferredSize();
		lTmp.setMaximumSize(d);
		pGrid.add(lTmp);
		lTmp = new JLabel(" pt");
		lTmp.setFont(_dlgFont);
		lTmp.setMaximumSize(d);
		pGrid.add(lTmp);
		bSpacing.add(pGrid);

		bSpacing.add(Box.createHorizontalStrut(3));
	}

	/**
	 * Captures a full set of attribute values and queues itself with invokeLater from the
	 * constructor; run replays them into setAttributes, which by then is on the event dispatch
	 * thread and does the real work.
	 */
	public class setAttributesOnSwingThread implements Runnable {
		protected Integer	fontStyle;  
		protected Integer	fontSize;  
		protected String 	fontName;  
		protected Integer	horzTxtAlignment;
		protected Integer	verTxtAlignment;
		protected ExtColor	txtColor;
		protected ExtInsets	padding;
		protected Float	lineSpace;
		protected Float	wrappedLineSpace;
		public setAttributesOnSwingThread(Integer _fontStyle, 
						Integer _fontSize, String _fontName,
						Integer _horzTxtAlignment, Integer _verTxtAlignment,
						ExtColor _txtColor, ExtInsets _padding, 
						Float _lineSpace, Float _wrappedLineSpace) {
			fontStyle = _fontStyle;
			fontSize = _fontSize;
			fontName = _fontName;
			horzTxtAlignment = _horzTxtAlignment;
			verTxtAlignment = _verTxtAlignment;
			txtColor = _txtColor;
			padding = _padding;
			lineSpace = _lineSpace;
			wrappedLineSpace = _wrappedLineSpace;
			SwingUtilities.invokeLater(this);
		}
		public void run() {
			setAttributes(	fontStyle, fontSize, fontName, horzTxtAlignment,
				verTxtAlignment, txtColor, padding, lineSpace, wrappedLineSpace);
		}
	}

	/**
	 * Any argument may be null, meaning no value or mixed values. Off the event dispatch thread
	 * the call returns at once after queueing, so callers must not expect the controls to be
	 * updated on return.
	 */
	public synchronized void setAttributes(Integer fontStyle, Integer fontSize,
		  			String fontName, Integer horzTxtAlignment,
					Integer verTxtAlignment, ExtColor txtColor, 
					ExtInsets padding, Float lineSpace, Float wrappedLineSpace) {

		if(!SwingUtilities.isEventDispatchThread()) {
			//NOTE that if we are not already on the event dispatch
			//thread, we kick off this request async mode and return
			new setAttributesOnSwingThread(fontStyle, fontSize, fontName,
							horzTxtAlignment, verTxtAlignment,
							txtColor, padding, lineSpace, wrappedLineSpace);
			return; 
		}

		int i;
		// Raised while the controls are being filled from code and lowered at the very end of this
		// method.
		bIgnoreChanges = true;
		// Rewrites the spelling "SanSerif" to "SansSerif" so it can match an installed family name
		// in the loop below.
		if(fontName!=null && fontName.equals("SanSerif")) fontName = "SansSerif";
		// The bold button's "style" property holds the whole style bitmask; a commit reads it back
		// for bold, italic and underline alike.
		_boldBtn.putClientProperty("style", fontStyle);
		// All three are cleared first, so a null style leaves every toggle off.
		_boldBtn.setSelected(false);
		_italicBtn.setSelected(false);
		_underlineBtn.setSelected(false);
		if(fontStyle != null) {
			// Example: a style of 3 sets bold (3 & Font.BOLD) and italic (3 & Font.ITALIC), while
			// underline stays off because 3 & 4 is 0.
			_boldBtn.setSelected(0 != (fontStyle.intValue() & Font.BOLD));
			_italicBtn.setSelected(0 != (fontStyle.intValue() & Font.ITALIC));
			_underlineBtn.setSelected(
				0 != (fontStyle.intValue() & 4));
		}

		_fontSizeCb.putClientProperty("style", fontSize);
		// A null size shows " ", which is not in the preset list but is allowed because the combo
		// is editable.
		if(fontSize==null) _fontSizeCb.setSelectedItem(" ");
		else _fontSizeCb.setSelectedItem(fontSize.toString());

		_fontNameCb.putClientProperty("style", fontName);
		if(fontName==null) _fontNameCb.setSelectedItem(" ");
		else {
			boolean bFoundIt = false;
			// The name must match an available family exactly; otherwise both the stored property
			// and the shown choice fall back to blank.
			for(i=0; i<_fontNames.length; i++) {
				if(fontName.equals(_fontNames[i])) {
					_fontNameCb.setSelectedItem(fontName);
					bFoundIt = true;
				}
			}
			if(!bFoundIt) {
				_fontNameCb.putClientProperty("style", null);
				_fontNameCb.setSelectedItem(" ");
			}
		}

		_alignHorizontalBtn.putClientProperty("style", horzTxtAlignment);
		// -1 makes the picker show its no-selection icon.
		if(horzTxtAlignment==null) _alignHorizontalBtn.setSelectedValue(-1);
		else _alignHorizontalBtn.setSelectedValue(horzTxtAlignment);

		_alignVerticalBtn.putClientProperty("style", verTxtAlignment);
		if(verTxtAlignment==null) _alignVerticalBtn.setSelectedValue(-1);
		else _alignVerticalBtn.setSelectedValue(verTxtAlignment);
		
		_txtColorBtn.putClientProperty("style", txtColor);
		// With no color, the button shows the panel background color, while the stored property
		// stays null.
		if(txtColor==null) _txtColorBtn.setColor(new ExtColor(getBackground()));
		else _txtColorBtn.setColor(txtColor);

		_paddingFld.putClientProperty("style", padding);
		if(padding==null) _paddingFld.setText("");
		else _paddingFld.setText(String.valueOf(padding.left));

		updateToggleBtn(_boldBtn);
		updateToggleBtn(_italicBtn);
		updateToggleBtn(_underlineBtn);

		_lineSpacingFld.putClientProperty("style", lineSpace);
		if(lineSpace==null) _lineSpacingFld.setText("");
		else _lineSpacingFld.setText(lineSpace.toString());
		_wrappedLineSpacingFld.putClientProperty("style", wrappedLineSpace);
		if(wrappedLineSpace==null) _wrappedLineSpacingFld.setText("");
		else _wrappedLineSpacingFld.setText(wrappedLineSpace.toString());

		// Math buttons are enabled only when a current map exists and is in text edit mode.
		boolean bEnabled = false;
		if(_styleMod._currentCMap != null) {
			if(_styleMod._currentCMap.isInTextEditMode()) {
				bEnabled = true;
			}
		}
		Enumeration<PopupButton> en = _vMathButtons.elements();
		while(en.hasMoreElements()) { en.nextElement().setEnabled(bEnabled); }
		bIgnoreChanges = false;
	}

	/**
	 * The change is always applied later on the event dispatch thread; obj must be one of this
	 * panel's controls for anything to happen.
	 */
	public void commitStyleChange(Object obj, int selection) {
		new commitStyleChangeOnSwingThread(obj, selection);
	}

	/**
	 * A commit reads every old value from the controls' "style" properties, builds one key and
	 * value for the changed control, applies it to the selected entities, and then reloads all
	 * controls through setAttributes with the updated locals.
	 */
	public class commitStyleChangeOnSwingThread implements Runnable {
		protected Object obj;
		protected int selection;
		public commitStyleChangeOnSwingThread(Object _obj, int _selection) { 
			obj = _obj;
			selection = _selection;
			SwingUtilities.invokeLater(this);
		}
		public void run() {
			// A disabled panel ignores commits.
			if(!isEnabled()) return;
	
			Integer fontStyle =
				(Integer)_boldBtn.getClientProperty("style");
			Integer fontSize =
				(Integer)_fontSizeCb.getClientProperty("style");
			String fontName =
				(String)_fontNameCb.getClientProperty("style");

			Integer horzTxtAlignment =
		 		(Integer)_alignHorizontalBtn.getClientProperty("style");
			Integer vertTxtAlignment =
		 		(Integer)_alignVerticalBtn.getClientProperty("style");

			ExtColor textColor =
				(ExtColor)_txtColorBtn.getClientProperty("style");

			ExtInsets padding = (ExtInsets)_paddingFld.getClientProperty(
					"style");

			Float lineSpacing = (Float)_lineSpacingFld.getClientProperty(
					"style");
			Float wrappedLineSpacing = (Float)_wrappedLineSpacingFld.getClientProperty(
					"style");

			Object key = null, style = null;
			// Example: with italic set (style 2), bold toggles to 2 ^ 1 = 3 and the value sent is
			// 0xff10 | (3 & 1) = 0xff11; toggling again gives 2 and sends 0xff10. The local
			// fontStyle keeps the full mask for the refresh.
			if(obj == _boldBtn) {
				key = "text.font.style";
				if(fontStyle == null) style = Font.BOLD;
				else style = fontStyle.intValue() ^ Font.BOLD;
				fontStyle = (Integer)style;
				style = 0xff10 |(fontStyle.intValue() & Font.BOLD);
			}else if(obj == _italicBtn) {
				key = "text.font.style";
				if(fontStyle == null) style = Font.ITALIC;
				else style = fontStyle.intValue() ^ Font.ITALIC;
				fontStyle = (Integer)style;
				style = 0xff20 |(fontStyle.intValue() & Font.ITALIC);
			}else if(obj == _underlineBtn) {
				key = "text.font.style";
				// Underline is tracked as bit 4 of the same mask and sent with the 0xff40 prefix.
				if(fontStyle == null) style = 4;
				else style = fontStyle.intValue() ^ 4;
				fontStyle = (Integer)style;
				style = 0xff40 |
				  (fontStyle.intValue() & 4);

			}else if(obj == _alignHorizontalBtn) {
				// Nothing is committed when the picker has no selection or its value equals the
				// stored one.
				Integer val = (Integer)_alignHorizontalBtn.getSelectedValue();
				if(val == null)return;
				if(horzTxtAlignment != null && 
				    val.intValue() == horzTxtAlignment.intValue()) return;
				key = "text.horizontal_alignment";
				horzTxtAlignment = val;
				style = val;
			}else if(obj == _alignVerticalBtn) {
				Integer val = (Integer)_alignVerticalBtn.getSelectedValue();
				if(val == null) return;
				if(vertTxtAlignment != null && 
				    val.intValue() == vertTxtAlignment.intValue()) return;
				key = "text.vertical_alignment";
				vertTxtAlignment = val;
				style = val;

			}else if(obj == _fontSizeCb) {
				try {
					// Non-numeric text makes Integer.valueOf throw; the exception is swallowed and
					// style stays null.
					style = Integer.valueOf((String)_fontSizeCb.getSelectedItem());
				}catch(Exception exp) { }
				// Example: typing "abc" or "0" puts the previous size back in the combo; if there
				// was no previous size, the typed text stays and nothing is sent.
				if(style == null || ((Integer)style).intValue() <= 0) {
					//NOTE that if we don't have a valid font size selected
					//we restore the previous font size
					if(fontSize != null) {
						_fontSizeCb.putClientProperty("iTouchedIt", "true");
						_fontSizeCb.setSelectedItem(fontSize.toString());
					}
					return;
				}
				if(fontSize != null &&
				     ((Integer)style).intValue() == fontSize.intValue())return;
				key = "text.font.size";
				fontSize = (Integer)style;

			}else if(obj == _fontNameCb) {
				style = _fontNameCb.getSelectedItem();
				// Choosing the blank " " entry or the current name sends nothing.
				if(style==null || ((String)style).equals(" ")) return;
				if(((String)style).equals(fontName)) return;
				key = "text.font.name";
				fontName = (String)style;
			}else if(obj == _lineSpacingFld) {
				// An empty field counts as 0, and 0 is sent as a null value. Example: old null,
				// typed "1.5" gives old 0, new 1.5 and sends 1.5f; old 2.0, cleared field sends
				// null.
				String sTmp = _lineSpacingFld.getText().trim();
				if(sTmp.isEmpty()) sTmp = "0";

				float dOldVal = (lineSpacing == null ? 0.0f : lineSpacing.floatValue());
				float dVal = dOldVal;
				try {
					// Unparsable text leaves dVal equal to the old value, so the check below
					// treats it as unchanged and rewrites the field.
					dVal = Float.parseFloat(sTmp);
				}catch(NumberFormatException exp) { }
				if(dVal == dOldVal || dVal < 0.0f) {
					//unchanged or invalid amount -> revert to old value
					_lineSpacingFld.setText(dOldVal==0.0f?"":(""+dOldVal));
					return;
				}

				key = "text.blank.line.height";
				style = (dVal == 0.0f ? null : (Float)dVal);
				lineSpacing = (Float)style;
			}else if(obj == _wrappedLineSpacingFld) {
				String sTmp = _wrappedLineSpacingFld.getText().trim();
				if(sTmp.isEmpty()) sTmp = "0";

				float dOldVal = (wrappedLineSpacing == null ? 0.0f : wrappedLineSpacing.floatValue());
				float dVal = dOldVal;
				try {
					dVal = Float.parseFloat(sTmp);
				}catch(NumberFormatException exp) { }
				if(dVal == dOldVal || dVal < 0.0f) {
					//unchanged or invalid amount -> revert to old value
					_wrappedLineSpacingFld.setText(dOldVal==0.0f?"":(""+dOldVal));
					return;
				}

				// Same rules as the paragraph spacing field, but stored under text.font.leading.
				key = "text.font.leading";
				style = (dVal == 0.0f ? null : (Float)dVal);
				wrappedLineSpacing = (Float)style;
			}else if(obj == _paddingFld) {
				String padTxt = _paddingFld.getText();
				// A blank padding field is ignored and left blank, unlike the spacing fields,
				// which treat blank as 0.
				if(padTxt.trim().equals("")) return;
				// -999999 marks a failed parse, so typing exactly -999999 is also handled as
				// invalid and the old left inset is restored.
				int pad = -999999;
				try { pad = Integer.parseInt(padTxt);
				}catch(NumberFormatException exp) { }
				if(pad==-999999) {
					//invalid pad, reset back to old val and leave...
					padTxt = "";
					if(padding != null) padTxt = "" + padding.left;
					_paddingFld.setText(padTxt);
					return;
				}

				if(padding != null) {
					if(padding.left == pad) return;
				}

				key = "insets";
				//NOTE that we use the same padding for all sides
				padding = new ExtInsets(pad, pad, pad, pad);
				style = padding;
			}else if(obj == _txtColorBtn) {
				// Reference equality is checked first, and then equals; newColor is dereferenced
				// by the equals call, so it must be non-null here.
				ExtColor newColor = _txtColorBtn._currentColor;
				if(newColor == textColor) return;
				if(newColor.equals(textColor)) return;
					
				key = "text.color";
				textColor = newColor;
				style = newColor;
			}

			// Exactly one attribute is applied per commit; if obj matched none of the controls,
			// key and style are still null here.
			_styleMod.setSelectedEntitiesAttribute(key, style);

			// The refresh stores the new value in the matching control's "style" property, so the
			// next commit compares against it.
			setAttributes(fontStyle, fontSize, fontName, 
					horzTxtAlignment,vertTxtAlignment,
					textColor, padding, lineSpacing, wrappedLineSpacing);
		}
	}

	/**
	 * Overrides enabling so that it always runs later on the event dispatch thread.
	 */
	public void setEnabled(boolean bEnabled) {
		new setEnabledOnSwingThread(bEnabled);
	}

	public class setEnabledOnSwingThread implements Runnable {
		protected boolean bEnabled;
		public setEnabledOnSwingThread(boolean _bEnabled) { 
			bEnabled = _bEnabled;
			SwingUtilities.invokeLater(this);
		}
		public void run() {
			// Disabling also makes the text inputs non-editable; the bold, italic and color
			// buttons go through setCompDisabled, while the other controls use setEnabled.
			if(!bEnabled) {
				_fontSizeCb.setEnabled(false);
				_fontNameCb.setEnabled(false);
				_paddingFld.setEnabled(false);
				_alignHorizontalBtn.setEnabled(false);
				_alignVerticalBtn.setEnabled(false);
				_lineSpacingFld.setEnabled(false);
				_wrappedLineSpacingFld.setEnabled(false);
				_tpMathCharSet.setEnabled(false);
				_fontSizeCb.setEditable(false);
				_paddingFld.setEditable(false);
				_lineSpacingFld.setEditable(false);
				_wrappedLineSpacingFld.setEditable(false);
				setCompDisabled(_boldBtn);
				setCompDisabled(_italicBtn);
				setCompDisabled(_txtColorBtn);
			}else {
				_fontSizeCb.setEnabled(true);
				_fontNameCb.setEnabled(true);
				_paddingFld.setEnabled(true);
				_lineSpacingFld.setEnabled(true);
				_wrappedLineSpacingFld.setEnabled(true);
				_tpMathCharSet.setEnabled(true);
				_fontSizeCb.setEditable(true);
				_paddingFld.setEditable(true);
				_lineSpacingFld.setEditable(true);
				_wrappedLineSpacingFld.setEditable(true);
				_boldBtn.setEnabled(true);
				_italicBtn.setEnabled(true);
				_alignHorizontalBtn.setEnabled(true);
				_alignVerticalBtn.setEnabled(true);
				_txtColorBtn.setEnabled(true);
	 
				// Re-enabling reloads the last stored values through setAttributes, which also
				// decides again whether the math buttons should be enabled.
				Integer fontStyle = (Integer)_boldBtn.getClientProperty("style");
				Integer fontSize = (Integer)_fontSizeCb.getClientProperty("style");
				String fontName = (String)_fontNameCb.getClientProperty("style");
		 		Integer horzTxtAlignment =
		 			(Integer)_alignHorizontalBtn.getClientProperty("style");
				Integer vertTxtAlignment =
		 			(Integer)_alignVerticalBtn.getClientProperty("style");
				ExtColor textColor = (ExtColor)_txtColorBtn.getClientProperty("style");
				ExtInsets padding = (ExtInsets)_paddingFld.getClientProperty(
						"style");
				Float lineSpacing = (Float)_lineSpacingFld.getClientProperty(
						"style");
				Float wrappedLineSpacing = (Float)_wrappedLineSpacingFld.getClientProperty(
						"style");
				setAttributes(fontStyle, fontSize, fontName, 
						horzTxtAlignment, vertTxtAlignment,
						textColor, padding, lineSpacing, wrappedLineSpacing);
			}
			// The panel's own enabled state is set last, after its children.
			superSetEnabled(bEnabled);
		}
	}


	/**
	 * The command is split on ':' into a font part and the text to insert; anything other than
	 * exactly two parts is ignored, so inserted text cannot itself contain ':'.
	 */
	public void actionPerformed(ActionEvent e) {
		// two args separated by ":"
		StringTokenizer stok = new StringTokenizer(e.getActionCommand(), ":");
		if(stok.countTokens() != 2) return;
		String font = stok.nextToken();
		String text = stok.nextToken();

		boolean bAlt = false;
		// Text that starts with '0' does nothing, and neither does any text while the current map
		// is not in text edit mode.
		if(text.charAt(0) != '0' && _styleMod._currentCMap.isInTextEditMode()) bAlt = true;
		if(!bAlt) return;

		//handle mtable template buttons here
		if(text.startsWith("mtableDLG_")) {
			// "_rows" fixes the row count at 1 and "_cols" fixes the column count at 1;
			// "mtableDLG_rows&cols" matches neither ending, so the dialog opens at 10x10.
			int iRows = 10, iCols = 10;
			if(text.endsWith("_rows")) iRows = 1;
			if(text.endsWith("_cols")) iCols = 1;
			mtableDLG dlg = new mtableDLG(_styleMod, iRows, iCols);
			dlg.centerOnCoreWnd();
			dlg.setVisible(true);
			// The dialog is modal, so setVisible blocks until it is disposed; Cancel or closing
			// the dialog leaves _bOK false and nothing is inserted.
			if(!dlg._bOK) return;
			text = TextPanel.mtable(dlg._iRows, dlg._iCols);
		}

		// Only the first selected entity is used, and only a GraphicalNode receives text.
		GraphicalEntity ge =
			(GraphicalEntity)_styleMod._currentCMap.getSelectedGraphicalEntitys().nextElement();
		
		if(ge instanceof GraphicalNode) {
			int iCursorChange = 0;

			// Strips a leading "(n) " cursor prefix. Example: "(2) <mfrac>..." gives iCursorChange
			// 2 and text "<mfrac>...". Plain characters have no ')', so substring(1, -1) throws,
			// which is caught, and the text is kept whole with no cursor change.
			try {
				int iSpace = text.indexOf(")");
				iCursorChange =Integer.parseInt(text.substring(1, iSpace));
				text = text.substring(iSpace+2);
			}catch(Exception e1) { }

			GraphicalNode gn = (GraphicalNode)ge;
			TextEditHandler teh =_styleMod._currentCMap.getTextEditHandler();

			boolean bAddingMML = MathMLUtils.isMathML(text);
			boolean bAlreadyIsMML = (gn.getDrawHandler() instanceof AbstractMLItem);
			// The current selection is removed before inserting; if there was one, insert mode is
			// forced so the new text does not overwrite the following text.
			Object sRemoved[] = teh.removeSelectedText();
			boolean bInsert = teh.getInsertMode();
			if(sRemoved != null) {
				_styleMod._currentCMap.redrawEntity(gn);
				bInsert = true;
			}

			int bnds[] = null;
			if(!bAddingMML) {
				bnds = teh.addText(text, bInsert);
				if(bnds != null) {
					if(!font.equals("NONE")) {
					}
					_styleMod._currentCMap.redrawEntity(gn);
					// Moves the cursor back by the prefix count, e.g. 2 for a fraction, placing it
					// inside the template's empty slots.
					teh.setCursorPos(teh.getCursorPos() - iCursorChange);
				}
			}else {
				// A plain-text node is first turned into MathML, with its old label escaped inside
				// an mtext, so the template can be added to it.
				if(!bAlreadyIsMML) {
					String sTmp = gn.getNodeLabel();
					StringBuffer sb = new StringBuffer();
					sb.append("<math xmlns=\"http://www.w3.org/1998/Math/MathML\">");
					sb.append(" <mrow> <mtext> ");
					sb.append(MathMLUtils.encodeSpecialCharacters(sTmp));
					sb.append(" </mtext> </mrow> ");
					sb.append("</math>");
					gn.getNodeRef().setLabel(sb.toString());
					_styleMod._currentCMap.redrawEntity(ge);
				}
				
				// MathML is always inserted, never overwritten.
				bnds = teh.addText(text, true);
				if(bnds != null) {
					_styleMod._currentCMap.redrawEntity(gn);
					teh.setCursorPos(teh.getCursorPos() - iCursorChange);
				}

				// Example: with "x" selected, dropping a fraction removes "x", inserts the
				// template, then adds "x" again at the cursor, which is now inside the template.
				if(sRemoved != null) {
					//NOTE that if the user has text selected, we go ahead
					//and place THAT inside the template we just dropped in
					bnds = teh.addText((String)sRemoved[0], true);
					if(bnds != null) {
						_styleMod._currentCMap.redrawEntity(gn);
						if(iCursorChange != 0) teh.setCursorPos(teh.getCursorPos() + 1);
					}
				}
			}

			// The map's window is brought to the front and the map takes focus, so typing goes on
			// in the node after a palette click.
			_styleMod._currentCMap.getContainingCoreWnd().toFront();
			_styleMod._currentCMap.requestFocus();
		}
	}


	protected JComboBox<String>	_fontNameCb;
	/**
	 * Installed family names plus a final " " entry.
	 */
	protected String[]			_fontNames;
	protected JComboBox<String>	_fontSizeCb;
	protected Vector<String>	_fontSizes;
	protected JButton			_boldBtn;
	protected JButton			_italicBtn;
	protected JButton			_underlineBtn;
	protected ColorPickerButton	_txtColorBtn;
	protected JTextField		_paddingFld;
	protected IconPickerButton	_alignHorizontalBtn;
	protected IconPickerButton	_alignVerticalBtn;
	protected JTextField		_lineSpacingFld;
	protected JTextField		_wrappedLineSpacingFld;

	protected ToolPanel _tpMathCharSet;
	/**
	 * Every math button is kept here so that setAttributes can enable or disable them together.
	 */
	protected Vector<PopupButton> _vMathButtons = new Vector<PopupButton>();

	//Equality template
	public static final String MathEquality[][] = {
		{ "\u2264", "\u2265" },
		{ "\u227a", "\u227b" },
		{ "\u22b2", "\u22b3" },
		{ "\u2260", "\u2261" },
		{ "\u2248", "\u2245" },
		{ "\u221d", "0" } };

	//OP template
	public static final String MathOperator[][] = {
		{ "\u00b1", "\u2213" },
		{ "\u00d7", "\u00f7" },
		{ "\u2217", "\u22c5" },
		{ "\u2218", "\u2219" },
		{ "\u2297", "\u2295" } };

	//Arrow template
	public static final String MathArrow[][] = {
		{ "\u2190", "\u2194", "\u2192" },
		{ "\u2191", "\u2195", "\u2193" },
		{ "\u21d0", "\u21d4", "\u21d2" },
		{ "\u21d1", "\u21d5", "\u21d3" },
		{ "\u21a6", "\u21b2", "\u2329" } };

	//Symbol template
	public static final String MathSymbol[][] = {
		{ "\u2202", "\u2207", "\u221e" },
		{ "\u2111", "\u211c", "\u2135" },
		{ "\u2220", "\u22a5", "\u221f" },
		{ "\u2113", "\u2118", "\u00b0" },
		{ "\u210f", "\u222b", "\u22c4" },
		{ "\u220f", "\u2210", "\u2211" } };

	//Logic template
	public static final String MathLogic[][] = {
		{ "\u2234", "\u2235" },
		{ "\u220d", "\u2203" },
		{ "\u2200", "\u00ac" },
		{ "\u2227", "\u2228" } };

	//Set template
	public static final String MathSet[][] = {
		{ "\u2208", "\u2209" },
		{ "\u222a", "\u2229" },
		{ "\u22c3", "\u22c2" },
		{ "\u2282", "\u2283" },
		{ "\u2286", "\u2287" },
		{ "\u2284", "\u2205" } };

	//GREEK LC
	public static final String MathGreekLower[][] = {
		{ "\u03b1", "\u03b2", "\u03c7", "\u03b4" },
		{ "\u03b5", "\u03d5", "\u03c6", "\u03b3" },
		{ "\u03b7", "\u03b9", "\u03ba", "\u03bb" },
		{ "\u03bc", "\u03bd", "\u03bf", "\u03c0" },
		{ "\u03d6", "\u03b8", "\u03d1", "\u03c1" },
		{ "\u03c3", "\u03c2", "\u03c4", "\u03c5" },
		{ "\u03c9", "\u03be", "\u03c8", "\u03b6" } };

	// GREEK UC
	public static final String MathGreekUpper[][] = {
		{ "\u0391", "\u0392", "\u03a7", "\u0394" },
		{ "\u0395", "\u03a6", "\u0393", "\u0397" },
		{ "\u0399", "\u039a", "\u039b", "\u039c" },
		{ "\u039d", "\u039f", "\u03a0", "\u0398" },
		{ "\u03a1", "\u03a3", "\u03a4", "\u03a5" },
		{ "\u03a9", "\u039e", "\u03a8", "\u0396" } };

	/**
	 * Builds an empty fenced slot with cursor offset 1. Brackets used in XML markup must be passed
	 * already escaped, such as "&lt;".
	 */
	public static String mfenced(String open, String close) {
		StringBuffer sb = new StringBuffer("(1) <mfenced open=\"");
		sb.append(open);
		sb.append("\" close=\"");
		sb.append(close);
		sb.append("\"> <mtext> </mtext> </mfenced>");
		return sb.toString();
	}
	/**
	 * Builds an outer fence whose content is an inner fence with an empty opening and the middle
	 * string as its closing, followed by a second slot; hence the "(2)" cursor prefix.
	 */
	public static String mfenced(String open, String middle, String close) {
		StringBuffer sb = new StringBuffer("(2) <mfenced open=\"");
		sb.append(open);
		sb.append("\" close=\"");
		sb.append(close);
		sb.append("\"> ");
		sb.append("<mfenced open=\"\" close=\"");
		sb.append(middle);
		sb.append("\"> <mtext> </mtext> </mfenced>");
		sb.append(" <mtext> </mtext> </mfenced>");
		return sb.toString();
	}
	/**
	 * The prefix counts every cell. Example: mtable(2,3) gives "(6) <mtable> " plus two "<mtr> "
	 * rows, each with three empty mtd cells. Zero rows or columns give "(0) <mtable> </mtable>".
	 */
	public static String mtable(int iRows, int iCols) {
		StringBuffer sb = new StringBuffer("(" + (iRows * iCols) +
				") <mtable> ");
		for(int r=0; r<iRows; r++) {
			sb.append("<mtr> ");
			for(int c=0; c<iCols; c++) {
				sb.append("<mtd>");
				sb.append(" <mtext> </mtext> ");
				sb.append("</mtd> ");
			}
			sb.append("</mtr> ");
		}
		sb.append("</mtable>");
		return sb.toString();
	}

	//FENCED template
	public static final String MathFenced[][] = {
		{ mfenced("(", ")"), mfenced("[", "]"), mfenced("{", "}"), mfenced("&lt;","&gt;")},
		{ mfenced("|", "|"), mfenced("\u2016", "\u2016"), mfenced("\u230a","\u230b"), mfenced("\u2308","\u2309")},
		{ mfenced("[", "["), mfenced("]", "]"), mfenced("]", "["), mfenced("[",")")},
		{ mfenced("|", "&gt;"), mfenced("&lt;", "|"), mfenced("&lt;", "|", "&gt;"), mfenced("(", "]")},
		{ mfenced("(", ""), mfenced("", ")"), mfenced("[", ""), mfenced("", "]") },
		{ mfenced("{", ""), mfenced("", "}"), mfenced("&lt;", ""), mfenced("", "&gt;") },
		{ mfenced("|", ""), mfenced("", "|"), mfenced("\u2016", ""), mfenced("", "\u2016") } };

	//Scripts template
	public static final String MathScripts[][] = {
		{ ("(2) <mmultiscripts> <mtext> </mtext> <none> <mtext> </mtext> </mmultiscripts>"),
			("(2) <mmultiscripts> <mtext> </mtext> <mtext> </mtext> <none> </mmultiscripts>"),
			("(3) <mmultiscripts> <mtext> </mtext> <mtext> </mtext> <mtext> </mtext> </mmultiscripts>") },
		{ ("(1) <mmultiscripts> <mtext> </mtext> <none> <none> <mprescripts/> <none> <mtext> </mtext> </mmultiscripts>"),
			("(1) <mmultiscripts> <mtext> </mtext> <none> <none> <mprescripts/> <mtext> </mtext> <none> </mmultiscripts>"),
			("(1) <mmultiscripts> <mtext> </mtext> <none> <none> <mprescripts/> <mtext> </mtext> <mtext> </mtext> </mmultiscripts>")},
		{ ("(1) <munderover> <mtext> </mtext> <none> <mtext> </mtext> </munderover>"),
			("(2) <munderover> <mtext> </mtext> <mtext> </mtext> <none> </munderover>"),
			("(2) <munderover> <mtext> </mtext> <mtext> </mtext> <mtext> </mtext> </munderover>") } };

	//SumInt template
	public static final String MathSumInt[][] = {
		{ "(2) <mfrac> <mtext> </mtext> <mtext> </mtext> </mfrac>",
			"(1) <msqrt> <mtext> </mtext> </msqrt>",
			"(1) <mroot> <mtext> </mtext> <mtext> </mtext> </mroot>" }, // frac, sqrt, root
		{ "(0) <sum/>",
			"(0) <munderover> <sum/> <mtext> </mtext> <mtext> </mtext> </munderover>",
			"(0) <mmultiscripts> <sum/> <mtext> </mtext> <mtext> </mtext> </mmultiscripts>" }, // SUM
		{ "(0) <int/>",
			"(0) <munderover> <int/> <mtext> </mtext> <mtext> </mtext> </munderover>",
			"(0) <mmultiscripts> <int/> <mtext> </mtext> <mtext> </mtext> </mmultiscripts>" }, // INT
		{ "(0) <Int/>",
			"(0) <munderover> <Int/> <mtext> </mtext> <mtext> </mtext> </munderover>",
			"(0) <mmultiscripts> <Int/> <mtext> </mtext> <mtext> </mtext> </mmultiscripts>" }, // INT
		{ "(0) <tint/>",
			"(0) <munderover> <tint/> <mtext> </mtext> <mtext> </mtext> </munderover>",
			"(0) <mmultiscripts> <tint/> <mtext> </mtext> <mtext> </mtext> </mmultiscripts>" }, // INT
		{ "(0) <conint/>",
			"(0) <munderover> <conint/> <mtext> </mtext> <mtext> </mtext> </munderover>",
			"(0) <mmultiscripts> <conint/> <mtext> </mtext> <mtext> </mtext> </mmultiscripts>" }, // ConINT
		{ "(0) <Conint/>",
			"(0) <munderover> <Conint/> <mtext> </mtext> <mtext> </mtext> </munderover>",
			"(0) <mmultiscripts> <Conint/> <mtext> </mtext> <mtext> </mtext> </mmultiscripts>" }, // ConINT
		{ "(0) <Cconint/>",
			"(0) <munderover> <Cconint/> <mtext> </mtext> <mtext> </mtext> </munderover>",
			"(0) <mmultiscripts> <Cconint/> <mtext> </mtext> <mtext> </mtext> </mmultiscripts>" } }; // ConINT

	//Table template
	public static final String MathTable[][] = {
		{ TextPanel.mtable(1, 2), //1x2
			TextPanel.mtable(2, 1), //2x1
			TextPanel.mtable(2, 2) }, // 2x2
		{ TextPanel.mtable(1, 3), //1x3
			TextPanel.mtable(3, 1), //3x1
			TextPanel.mtable(3, 3) }, // 3x3
		{ TextPanel.mtable(1, 4), //1x4
			TextPanel.mtable(4, 1), //4x1
			TextPanel.mtable(4, 4) }, //4x4
		{ "mtableDLG_rows",
			"mtableDLG_cols",
			"mtableDLG_rows&cols" } };

	/**
	 * The group name picks the icon files, the second item becomes the grid's command, and the
	 * value grid becomes the popup's cells; rows appear in this order in the 3x4 palette.
	 */
	public static final Object MathButtons[][] = {
		{ "Equality", "Serif", TextPanel.MathEquality },
		{ "Operators", "SansSerif", TextPanel.MathOperator },
		{ "Arrows", "SansSerif", TextPanel.MathArrow },
		{ "Symbols", "Serif", TextPanel.MathSymbol },
		{ "Logic", "Serif", TextPanel.MathLogic },
		{ "Sets", "Serif", TextPanel.MathSet },
		{ "GreekLower", "Serif", TextPanel.MathGreekLower },
		{ "GreekUpper", "Serif", TextPanel.MathGreekUpper },
		{ "Fenced", "NONE", TextPanel.MathFenced },
		{ "Exponent", "NONE", TextPanel.MathScripts },
		{ "SumInt", "Serif", TextPanel.MathSumInt},
		{ "Table", "NONE", TextPanel.MathTable} 
			};
			

	/**
	 * A modal size dialog for table templates; it is titled "Vector Size" when either starting
	 * dimension is 1.
	 */
	public class mtableDLG extends CoreDialog implements ActionListener {
		public mtableDLG(StyleSheetMod styleMod, int iRows, int iCols) {
			super(styleMod._coreWnd, "Matrix Size", true);
			_iRows = iRows; _iCols = iCols;
			if(_iRows == 1 || _iCols == 1) setTitle("Vector Size");
			layoutComps();
		}
		/**
		 * A field row is shown only for a dimension greater than 1, so a fixed dimension keeps its
		 * hidden field text "1". Both labels are given the wider of the two label widths so the
		 * fields line up.
		 */
		public void layoutComps() {
			_jtfRows.setText("" + _iRows);
			_jtfCols.setText("" + _iCols);
			JButton bOk = new JButton("Ok");
				bOk.setActionCommand("OK");
				bOk.addActionListener(this);
			JButton bCancel = new JButton("Cancel");
				bCancel.setActionCommand("CANCEL");
				bCancel.addActionListener(this);
			JLabel lblRows = (_iCols == 1 ? new JLabel("Length :") : new JLabel("# Rows :"));
				lblRows.setHorizontalAlignment(JLabel.RIGHT);
			Dimension dr = lblRows.getPreferredSize();
			JLabel lblCols = (_iRows == 1 ? new JLabel("Length :") : new JLabel("# Columns :"));
				lblCols.setHorizontalAlignment(JLabel.RIGHT);
			Dimension dc = lblCols.getPreferredSize();
			if(dr.width > dc.width) dc.width = dr.width;
			else dr.width = dc.width;
				lblRows.setPreferredSize(new Dimension(dr));
				lblRows.setMinimumSize(new Dimension(dr));
				lblCols.setPreferredSize(new Dimension(dc));
				lblCols.setMinimumSize(new Dimension(dc));
			JPanel pRows = new JPanel(new FlowLayout(FlowLayout.CENTER));
				pRows.add(lblRows);
				pRows.add(_jtfRows);
			JPanel pCols = new JPanel(new FlowLayout(FlowLayout.CENTER));
				pCols.add(lblCols);
				pCols.add(_jtfCols);
			Box bInput = Box.createVerticalBox();
				bInput.add(Box.createVerticalGlue());
				if(_iRows > 1) {
					bInput.add(Box.createVerticalStrut(5));
					bInput.add(pRows);
				}
				if(_iCols > 1) {
					bInput.add(Box.createVerticalStrut(5));
					bInput.add(pCols);
				}
				bInput.add(Box.createVerticalStrut(5));
				bInput.add(Box.createVerticalGlue());
			JPanel pButtons = new JPanel(new FlowLayout(FlowLayout.CENTER));
				pButtons.add(bOk);
				pButtons.add(bCancel);
			JPanel pMain = new JPanel(new BorderLayout());
				pMain.setBorder(BorderFactory.createEmptyBorder(13,13,13,13));
				pMain.add(bInput);
				pMain.add(pButtons, BorderLayout.SOUTH);
			setContentPane(pMain);
			pack();
		}
		/**
		 * OK parses and checks rows and then columns; the first bad value shows a message and
		 * keeps the dialog open. Only full success sets _bOK. Any other command closes the dialog
		 * with _bOK false.
		 */
		public void actionPerformed(ActionEvent e) {
			if(e.getActionCommand().equals("OK")) {
				try { _iRows = Integer.parseInt(_jtfRows.getText());
				}catch(NumberFormatException exp) {
					CoreOptionPane.showMessage(this, "Invalid Value",
					"The value in the Rows field is not a number.",
					JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				if(_iRows <= 0) {
					CoreOptionPane.showMessage(this, "Invalid Value",
					"The # of Rows must be 1 or more.",
					JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				try { _iCols = Integer.parseInt(_jtfCols.getText());
				}catch(NumberFormatException exp) {
					CoreOptionPane.showMessage(this, "Invalid Value",
					"The value in the Columns field is not a number.",
					JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				if(_iCols <= 0) {
					CoreOptionPane.showMessage(this, "Invalid Value",
					"The # of Columsn must be 1 or more.",
					JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				_bOK = true;
			}
			dispose();
		}
		public JTextField _jtfRows = new JTextField(5);
		public JTextField _jtfCols = new JTextField(5);
		/**
		 * These defaults are replaced by the constructor's arguments before the fields are filled.
		 */
		public int _iRows = 10;
		public int _iCols = 10;

		public boolean		_bOK = false;
	}
}
