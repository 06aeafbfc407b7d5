/*
 * Builds a small color-picking panel from a static palette of forty default colors, a static list
 * of up to sixteen added colors shared by every instance, a No Fill button, and a More Colors
 * button that opens a shared JColorChooser dialog. Each swatch and both buttons report to
 * actionPerformed, which updates the selected color, hides the popup and fires one action event
 * from the chooser with one of three command strings. Static labels, the palette and the dialog
 * chooser are set up on first construction and reused afterward. showInPopup places the panel in a
 * popup near a component.
 */
package nlk.util;

import core.util.I18N;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import nlk.base.ExtColor;

/**
 * A compact color chooser offering a palette of default colors,
 * a list of added colors and a full color dialog.
 */
public class SimpleColorChooser
extends AbstractButton
implements ActionListener {
    public SimpleColorChooser() {
	this(null,null);
    }

    public SimpleColorChooser(Color setSelected) {
	this(setSelected,null);
    }

    /**
     * setSelected - this color is initially selected
     *               (and is on top of the extra colors list)
     *
     * extraColors - additional colors shown in the added colors section;
     *               if null, the shared list of added colors is used
     */
    public SimpleColorChooser(Color setSelected,Vector extraColors) {
	// Labels must be loaded before the buttons and headings below read the static text fields;
	// later constructions skip the lookup.
	i18NTextStrings();

	_SelectedColor = setSelected;

	// a transparent color counts as no selection
	if(_SelectedColor != null && _SelectedColor instanceof ExtColor) {
	    if(((ExtColor)_SelectedColor).isTransparent()) {
		_SelectedColor = null;
	    }
	}

	// Remembers whether the shared list is in use, since only then may an unmatched selection be
	// pushed into it at the end of construction.
	boolean bUsingMyExtraColors = false;
	if(extraColors == null) {
	    extraColors = _myExtraColors;
	    bUsingMyExtraColors = true;
	}

	// The palette must exist before the default rows are built; it is created once and then
	// shared.
	setupDefaultColors();

	// Set when any swatch matches the initial selection; this decides below whether the selection
	// must be added to the shared list.
	boolean bSelectedOne = false;
	
	setLayout(new BorderLayout());
	setBorder(new EmptyBorder(2,2,2,2));

	// bRows stacks the default section above the added-colors section, so added colors and the
	// More Colors button appear under the palette whatever order their contents are built in.
	Box bRows = new Box(BoxLayout.Y_AXIS);

	Box bRows1 = new Box(BoxLayout.Y_AXIS); // default colors
	bRows.add(bRows1);
	Box bRows2 = new Box(BoxLayout.Y_AXIS); // extra additional colors
	bRows.add(bRows2);

	// One group across all swatches keeps at most one of them selected at a time.
	ButtonGroup bg = new ButtonGroup();

	Box extraColorsPanel = null;
	// A null or empty list gets no section at all, not even the heading.
	if(extraColors != null && extraColors.size() > 0) {
	    extraColorsPanel = new Box(BoxLayout.Y_AXIS);
	    bRows2.add(extraColorsPanel);

	    JPanel tmpPanel = new JPanel(new BorderLayout());
	    tmpPanel.setBorder(new EmptyBorder(2,2,2,2));
	    JSeparator sep = new JSeparator();
	    tmpPanel.add(sep);
	    extraColorsPanel.add(tmpPanel);

	    tmpPanel = new JPanel(new BorderLayout());
	    tmpPanel.add(new JLabel(sADDED_COLORS,JLabel.CENTER));
	    extraColorsPanel.add(tmpPanel);
	
	    Box bRow = null;
	    // Eight swatches per row; the bound r <= size/8 gives sixteen colors rows 0 to 2, and row
	    // 2 holds only the filler.
	    for(int r = 0; r <= extraColors.size()/8; r++) {
		bRow = new Box(BoxLayout.X_AXIS);

		for(int i = r*8; i < (r+1)*8; i++) {
		    // Entries that are not Color objects are skipped, so the row gets shorter rather than
		    // showing a gap.
		    if(extraColors != null && 
		       extraColors.size() > i &&
		       extraColors.elementAt(i) instanceof Color) 
		    {
			if(addColor(bRow,(Color)extraColors.elementAt(i),bg)) {
			    bSelectedOne = true;
			}
		    }
		}
		// The trailing panel takes up leftover width so the swatches pack to the left.
		bRow.add(new JPanel()); // filler

		extraColorsPanel.add(bRow);
	    }
	}

	JPanel tmpPanel = new JPanel(new BorderLayout());
	tmpPanel.setBorder(new EmptyBorder(2,5,2,5));
	// No Fill sits at the top of the default section and is not in the button group; choosing it
	// clears the selection.
	JButton btnNoFill = new JButton(sNO_FILL);
	btnNoFill.setActionCommand("NoFill");
	btnNoFill.addActionListener(this);
	btnNoFill.setBorder(BorderFactory.createLineBorder(Color.gray));
	btnNoFill.setContentAreaFilled(false);
	tmpPanel.add(btnNoFill);
	bRows1.add(tmpPanel);

	Box bRow = null;
	// With forty default colors r runs from 0 to 5: rows 0 to 4 hold eight swatches each and row 5
	// holds only the filler.
	for(int r = 0; r <= _vDefaultColors.size()/8; r++) {
	    bRow = new Box(BoxLayout.X_AXIS);

	    for(int i = r*8; i < (r+1)*8; i++) {
		if(_vDefaultColors != null && 
		   _vDefaultColors.size() > i &&
		   _vDefaultColors.elementAt(i) instanceof Color) 
		{
		    if(addColor(bRow,(Color)_vDefaultColors.elementAt(i),bg)) {
			bSelectedOne = true;
		    }
		}
	    }
	    bRow.add(new JPanel()); // filler

	    bRows1.add(bRow);
	}

	// An initial color that matched no swatch is pushed to the front of the shared list and the
	// section is rebuilt, so it shows as an added color and is selected; a caller-supplied list is
	// left unchanged.
	if(!bSelectedOne && _SelectedColor != null && bUsingMyExtraColors) {
	    // The list is capped at sixteen: at size 16 the entry at the end is dropped before the
	    // insert, so the size stays 16.
	    if(_myExtraColors.size() >= 16) {
		// remove the last color
		_myExtraColors.removeElementAt(_myExtraColors.size()-1);
	    }
	    // insert our new selection
	    _myExtraColors.insertElementAt(_SelectedColor,0);

	    // The section built above no longer matches the list, so it is replaced by one rebuilt
	    // from the updated list, which extraColors still refers to.
	    if(extraColorsPanel != null) bRows2.remove(extraColorsPanel);

	    extraColorsPanel = new Box(BoxLayout.Y_AXIS);
	    bRows2.add(extraColorsPanel);

	    tmpPanel = new JPanel(new BorderLayout());
	    tmpPanel.setBorder(new EmptyBorder(2,2,2,2));
	    JSeparator sep = new JSeparator();
	    tmpPanel.add(sep);
	    extraColorsPanel.add(tmpPanel);

	    tmpPanel = new JPanel(new BorderLayout());
	    tmpPanel.add(new JLabel(sADDED_COLORS,JLabel.CENTER));
	    extraColorsPanel.add(tmpPanel);
	
	    bRow = null;
	    for(int r = 0; r <= extraColors.size()/8; r++) {
		bRow = new Box(BoxLayout.X_AXIS);

		for(int i = r*8; i < (r+1)*8; i++) {
		    if(extraColors != null && 
		       extraColors.size() > i &&
		       extraColors.elementAt(i) instanceof Color) 
		    {
			bSelectedOne = addColor(bRow,(Color)extraColors.elementAt(i),bg);
		    }
		}
		bRow.add(new JPanel()); // filler

		extraColorsPanel.add(bRow);
	    }
	}

	// The separator and the More Colors button are added after any added-colors section, so they
	// stay at the bottom.
	tmpPanel = new JPanel(new BorderLayout());
	tmpPanel.setBorder(new EmptyBorder(2,2,2,2));
	JSeparator sep = new JSeparator();
	tmpPanel.add(sep);
	bRows2.add(tmpPanel);

	tmpPanel = new JPanel(new BorderLayout());
	tmpPanel.setBorder(new EmptyBorder(2,0,2,0));
	JButton btnMore = new JButton(sMORE_COLORS);
	btnMore.setActionCommand("MoreColors");
	btnMore.addActionListener(this);
	btnMore.setBorder(null);
	btnMore.setContentAreaFilled(false);
	tmpPanel.add(btnMore);
	bRows2.add(tmpPanel);

	add(bRows);
    }

    /**
     * Creates a swatch that reports to this chooser, joins it to the group and selects it when its
     * RGB equals the initial selection; returns whether it was selected. getRGB includes alpha, so
     * colors that differ only in transparency do not match.
     */
    protected boolean addColor(Box bRow,Color color,ButtonGroup bg) {
	Swatch s = new Swatch(color);
	s.addActionListener(this);

	bg.add(s);
	bRow.add(s);

	if(_SelectedColor != null && 
	   s.getColor() != null &&
	   s.getColor().getRGB() == _SelectedColor.getRGB()) 
	{
	    s.setSelected(true);
	    return true;
	}
	return false;
    }

    public boolean isDefaultColor(Color color) {
	return containsColor(color,_vDefaultColors);
    }

    /**
     * Linear scan comparing packed ARGB values; a null color or list yields false, and entries
     * that are not Color objects are ignored.
     */
    public boolean containsColor(Color color,Vector vColors) {
	if(color == null || vColors == null) return false;

	Enumeration en = vColors.elements();

	Object obj = null;
	while(en.hasMoreElements()) {
	    obj = en.nextElement();
	    if(obj instanceof Color) {
		if(((Color)obj).getRGB() == color.getRGB()) {
		    return true;
		}
	    }
	}

	return false;
    }

    /**
     * Null means No Fill or no selection, including a transparent initial color.
     */
    public Color getSelectedColor() {
	return _SelectedColor;
    }

    /**
     * Command strings fired by this chooser: a swatch or an already known dialog color, the No
     * Fill button, or a dialog color newly added to the shared list.
     */
    public static final String DEFAULT_COLOR_CHOSEN = "DEFAULT_COLOR_CHOSEN";
    public static final String NO_FILL_CHOSEN = "NO_FILL_CHOSEN";
    public static final String NEW_COLOR_CHOSEN = "NEW_COLOR_CHOSEN";

    /**
     * Wraps this chooser in a new popup at (x, y) in comp's coordinates, moved left or up by its
     * size when it would pass the screen's right or bottom edge. For example, with a minimum width
     * of 180 (186 after growing) at screen x 1900 on a 1920-wide screen, x drops by 186.
     */
    public JPopupMenu showInPopup(Component comp,int x,int y) {
	// adjust x and y to the popup on screen
	final Point pt = new Point(x,y);
	SwingUtilities.convertPointToScreen(pt,comp);

	Dimension d = getMinimumSize();
	// Six pixels are added to each dimension before the edge tests.
	d.width += 3*2;
	d.height += 3*2;

	Dimension dss = comp.getToolkit().getScreenSize();

	if(pt != null && d != null && dss != null) {
	    if(pt.x+d.width > dss.width) {
		x -= d.width;
	    }

	    if(pt.y+d.height > dss.height) {
		y -= d.height;
	    }
	}

	_myPopup = new JPopupMenu();
	_myPopup.add(this);
	_myPopup.show(comp,x,y);
	final JPopupMenu popup = _myPopup;

	// Moving the owner window hides the popup. The listener removes itself on the first move and
	// clears _myPopup only if it still refers to this popup, so a newer popup is left alone.
	Window wind = SwingUtilities.getWindowAncestor(comp);
	wind.addComponentListener(new ComponentAdapter() {
	    @Override
	    public void componentMoved(ComponentEvent e) {
		e.getComponent().removeComponentListener(this);
		popup.setVisible(false);
		if(_myPopup == popup) _myPopup = null;
	    }
	});

	return _myPopup;
    }

    /**
     * Turns internal clicks into one outward event. Swatches give DEFAULT_COLOR_CHOSEN, even for
     * added colors; No Fill gives NO_FILL_CHOSEN and clears the selection; More Colors opens a
     * modal dialog. Any other command, or a cancelled dialog, returns without hiding the popup or
     * firing.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
	ActionEvent newae = null;

	if(e.getSource() instanceof Swatch) {
	    newae = new ActionEvent(this,ActionEvent.ACTION_PERFORMED,DEFAULT_COLOR_CHOSEN);

	    _SelectedColor = ((Swatch)e.getSource()).getColor();
	}
	else if(e.getActionCommand().equalsIgnoreCase("NoFill")) {
	    newae = new ActionEvent(this,ActionEvent.ACTION_PERFORMED,NO_FILL_CHOSEN);

	    _SelectedColor = null;
	}
	else if(e.getActionCommand().equalsIgnoreCase("MoreColors")) {
	    // Only the OK button sets the flag; the cancel listener is null, so closing the dialog any
	    // other way leaves the flag false.
	    ActionListener okListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent evt) {
		    _bOkayPressed = true;
		}
	    };
	    JDialog dlg = JColorChooser.createDialog(this,
						     sCOLOR_CHOOSER_DLG_TITLE,
						     true,
						     _jColorChooser,
						     okListener,
						     null);

	    // Reset before showing, because the modal dialog blocks here until closed and the flag is
	    // shared by every dialog this instance opens.
	    _bOkayPressed = false;
	    dlg.setVisible(true);
	    if(!_bOkayPressed) return;

	    // The chooser is static, so the next dialog opens with this color preset.
	    Color cTmp = _jColorChooser.getColor();

	    // A color already in the palette or the shared list is not added again, so this path never
	    // adds a duplicate.
	    if(isDefaultColor(cTmp) || containsColor(cTmp,_myExtraColors)) {
		newae = new ActionEvent(this,ActionEvent.ACTION_PERFORMED,DEFAULT_COLOR_CHOSEN);
	    }
	    else {
		newae = new ActionEvent(this,ActionEvent.ACTION_PERFORMED,NEW_COLOR_CHOSEN);
		if(_myExtraColors.size() >= 16) {
		    // remove the last color
		    _myExtraColors.removeElementAt(_myExtraColors.size()-1);
		}
		// insert our new selection
		_myExtraColors.insertElementAt(cTmp,0);
	    }

	    _SelectedColor = cTmp;
	}
	else {
	    return;
	}

	// The popup is hidden before firing, so listeners see it closed; only a popup made by
	// showInPopup is affected.
	if(_myPopup != null) {
	    _myPopup.setVisible(false);
	    _myPopup = null;
	}

	// Delivered through AbstractButton to listeners registered on this chooser, with the chooser
	// as the source.
	this.fireActionPerformed(newae);
    }

    /**
     * Reads four labels from the bundle once. On any failure the English defaults remain and the
     * flag is still set, so the lookup is not retried.
     */
    protected static void i18NTextStrings() {
	if(bi18NDone) return;

	try {
	    I18N _i18N = new I18N("nlk.util.encodings.SimpleColorChooser");
	    sNO_FILL = _i18N.getString("No_Fill_Btn_Text");
	    sADDED_COLORS = _i18N.getString("Added_Colors_Label");
	    sMORE_COLORS = _i18N.getString("More_Colors_Btn_Text");
	    sCOLOR_CHOOSER_DLG_TITLE = _i18N.getString("Color_Chooser_DLG_Title");
	}
	catch(Exception xcp) { xcp.printStackTrace(); }

	bi18NDone = true;
    }

    /**
     * One dialog chooser is shared by all instances.
     */
    protected static JColorChooser _jColorChooser = new JColorChooser();

    /**
     * Set by the OK listener while the modal dialog is open.
     */
    protected boolean _bOkayPressed = false;

    protected Color _SelectedColor = null;

    protected static String sNO_FILL = "No Fill";
    protected static String sADDED_COLORS = "Added Colors";
    protected static String sMORE_COLORS = "More Colors...";
    protected static String sCOLOR_CHOOSER_DLG_TITLE = "Choose a Color";
    protected static boolean bi18NDone = false;

    protected JPopupMenu _myPopup = null;

    /**
     * Shared across instances, newest first, with at most sixteen entries.
     */
    protected static java.util.Vector _myExtraColors = new java.util.Vector(16);

    /**
     * A fixed 20-by-20 toggle that paints itself; a null color disables it and draws a cross
     * instead of a fill.
     */
    public class Swatch
    extends JToggleButton {
	public Swatch(Color c) {
	    _color = c;

	    _this.setMinimumSize(new Dimension(20,20));
	    _this.setPreferredSize(new Dimension(20,20));
	    _this.setMaximumSize(new Dimension(20,20));

	    if(c == null) {
		_this.setEnabled(false);
	    }

	    _this.addMouseListener(new MouseAdapter() {
		@Override
		public void mouseEntered(MouseEvent e) {
		    bDrawRollover = true;

		    // A mouse button held while entering, as when dragging in, shows the pressed look at
		    // once.
		    if(e.getModifiers() != 0) {
			bDrawPressed = true;
		    }

		    _this.repaint();
		}

		@Override
		public void mouseExited(MouseEvent e) {
		    bDrawPressed = false;
		    bDrawRollover = false;
		    _this.repaint();
		}

		@Override
		public void mousePressed(MouseEvent e) {
		    bDrawPressed = true;
		    _this.repaint();
		}

		@Override
		public void mouseReleased(MouseEvent e) {
		    bDrawPressed = false;
		}
	    });
	}

	/**
	 * Enabling follows the color, so a swatch with a null color cannot be chosen.
	 */
	public void setColor(Color c) {
	    if(c == null) {
		_this.setEnabled(false);
	    }
	    else {
		_this.setEnabled(true);
	    }
	    _color = c;
	}

	public Color getColor() {
	    return _color;
	}

	/**
	 * Draws a frame with gray top-left and white bottom-right edges when selected or pressed,
	 * swapped for rollover, then the color and a black outline. At 20 by 20 the fill is 12 by 12
	 * and the outline spans pixels 4 to 15.
	 */
	@Override
	public void paintComponent(Graphics g) {
	    Dimension d = _this.getSize();

	    // paint the background with parents bg
	    g.setColor(_this.getParent().getBackground());
	    g.fillRect(0,0,d.width,d.height);

	    if(_this.isEnabled()) {
		if(_this.isSelected() || bDrawPressed) {
		    g.setColor(Color.gray);
		    g.fillRect(1,1,d.width-2,d.height-2);
		    g.setColor(Color.white);
		    g.fillRect(2,2,d.width-3,d.height-3);
		    g.setColor(Color.lightGray);
		    g.fillRect(2,2,d.width-4,d.height-4);
		}
		else if(bDrawRollover) {
		    g.setColor(Color.white);
		    g.fillRect(1,1,d.width-2,d.height-2);
		    g.setColor(Color.gray);
		    g.fillRect(2,2,d.width-3,d.height-3);
		    g.setColor(Color.lightGray);
		    g.fillRect(2,2,d.width-4,d.height-4);
		}
	    }

	    if(_color != null) {
		g.setColor(_color);
		g.fillRect(4,4,d.width-8,d.height-8);
	    }
	    else {
		g.setColor(Color.black);
		g.drawLine(4,4,d.width-5,d.height-5);
		g.drawLine(4,d.height-5,d.width-5,4);
	    }

	    g.setColor(Color.black);
	    g.drawRect(4,4,d.width-9,d.height-9);
	}

	/**
	 * Skips the default border and child painting, so only the custom drawing appears.
	 */
	@Override
	public void paint(Graphics g) {
	    paintComponent(g);
	}

	protected Color _color = null;

	protected boolean bDrawRollover = false;
	protected boolean bDrawPressed = false;

	/**
	 * Lets the anonymous mouse listener refer to the swatch by name.
	 */
	protected Swatch _this = this;
    }

    protected static java.util.Vector _vDefaultColors = null;
    
    /**
     * Fills the palette once, in five rows of eight; the order here is the on-screen order, left
     * to right and top to bottom.
     */
    protected static void setupDefaultColors() {
	if(_vDefaultColors != null) return;

	_vDefaultColors = new java.util.Vector(5*8);

	_vDefaultColors.add(new Color(0,0,0));
	_vDefaultColors.add(new Color(150,50,0));
	_vDefaultColors.add(new Color(50,50,0));
	_vDefaultColors.add(new Color(0,50,0));
	_vDefaultColors.add(new Color(0,50,100));
	_vDefaultColors.add(new Color(0,0,128));
	_vDefaultColors.add(new Color(50,50,150));
	_vDefaultColors.add(new Color(50,50,50));
	_vDefaultColors.add(new Color(128,0,0));
	_vDefaultColors.add(new Color(255,100,0));
	_vDefaultColors.add(new Color(128,128,0));
	_vDefaultColors.add(new Color(0,128,0));
	_vDefaultColors.add(new Color(0,128,128));
	_vDefaultColors.add(new Color(0,0,255));
	_vDefaultColors.add(new Color(100,100,150));
	_vDefaultColors.add(new Color(128,128,128));
	_vDefaultColors.add(new Color(255,0,0));
	_vDefaultColors.add(new Color(255,150,0));
	_vDefaultColors.add(new Color(150,200,0));
	_vDefaultColors.add(new Color(50,150,100));
	_vDefaultColors.add(new Color(50,200,200));
	_vDefaultColors.add(new Color(50,100,255));
	_vDefaultColors.add(new Color(128,0,128));
	_vDefaultColors.add(new Color(150,150,150));
	_vDefaultColors.add(new Color(255,0,255));
	_vDefaultColors.add(new Color(255,200,0));
	_vDefaultColors.add(new Color(255,255,0));
	_vDefaultColors.add(new Color(0,255,0));
	_vDefaultColors.add(new Color(0,255,255));
	_vDefaultColors.add(new Color(0,200,255));
	_vDefaultColors.add(new Color(150,50,100));
	_vDefaultColors.add(new Color(200,200,200));
	_vDefaultColors.add(new Color(255,150,200));
	_vDefaultColors.add(new Color(255,200,150));
	_vDefaultColors.add(new Color(255,255,150));
	_vDefaultColors.add(new Color(200,255,200));
	_vDefaultColors.add(new Color(237,244,246));
	_vDefaultColors.add(new Color(150,200,255));
	_vDefaultColors.add(new Color(200,150,255));
	_vDefaultColors.add(new Color(255,255,255));
    }
}
