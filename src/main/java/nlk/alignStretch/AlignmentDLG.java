/*
 * Builds a modal dialog for aligning nodes. It offers six mutually exclusive radio buttons for
 * horizontal (left, center, right) and vertical (top, middle, bottom) alignment, an even-spacing
 * checkbox that enables a fixed-gap checkbox, and a numeric gap field. Static fields carry the
 * last alignment, both spacing flags and the gap from one dialog instance to the next. The
 * checkbox listeners flip the flags as soon as a box changes, even if the dialog is later
 * cancelled. OK turns the selection into _iAlignment, clamps the gap, hands the dialog itself to
 * the module's doAlignment, then hides and disposes it, while Cancel or closing the window only
 * hides and disposes.
 */
package nlk.alignStretch;

import core.util.SysUtils;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import nlk.util.GeneralUtils;
import nlk.util.i18nWrapper;

import us.quadenia.swing.SafeJDialog;

/**
 * A modal dialog which solicits from the user a method for aligning a selected set of nodes.
 */
public class AlignmentDLG extends SafeJDialog
    implements Runnable
{
    /**
     * Alignment codes held by _iAlignment and _lastAlignment. The selection logic below never
     * produces NONE, but as the int default (0) it is what getAlignment returns before any
     * confirmation.
     */
    public static final int ALIGNMENT_NONE   = 0;
    public static final int ALIGNMENT_LEFT   = 1;
    public static final int ALIGNMENT_CENTER = 2;
    public static final int ALIGNMENT_RIGHT  = 3;
    public static final int ALIGNMENT_TOP    = 4;
    public static final int ALIGNMENT_MIDDLE = 5;
    public static final int ALIGNMENT_BOTTOM = 6;
    
    protected AlignmentStretchMod _Mod;
    /**
     * Written only by previewActionPerformed and read through getAlignment.
     */
    protected int				_iAlignment;
    
    protected JRadioButton _alignLeft;
    protected JRadioButton _alignCenter;
    protected JRadioButton _alignRight;
    protected JRadioButton _alignTop;
    protected JRadioButton _alignMiddle;
    protected JRadioButton _alignBottom;

    protected JCheckBox _unisepBox;
    protected JCheckBox _fixedGapBox;
    protected JTextField _gapField;
    
    /**
     * Static, so every dialog instance shares them. The two flags must match their checkboxes'
     * checked state, because the listeners toggle them instead of reading the event. _gap holds
     * the last accepted gap and starts at 20.
     */
    protected static boolean	_uniformSep  = false;
    protected static boolean	_fixedGapFlag = false;
    protected static int		_gap = 20;
    protected static int		_lastAlignment = ALIGNMENT_TOP;
    
    protected boolean _mShown;
    /**
     * Bundle name used by intl to look up every visible label and title.
     */
    protected static i18nWrapper _i18n = new i18nWrapper("nlk.alignStretch.encodings.AlignDialog");
	
	protected static String intl(String key){
	    return _i18n.getstr(key);
	}
	
    public AlignmentDLG(JFrame parentFrame, AlignmentStretchMod AlignMod)
    {
        // Passing true makes the dialog modal, so setVisible(true) blocks the caller until the
        // dialog is hidden.
        super (parentFrame, true);
        _parentFrame = parentFrame;
        _mShown = false;
        _Mod = AlignMod;
        initComponents();
    }
    
    public int getAlignment(){ return _iAlignment;}
    
	protected static final Dimension BUTTON_SIZE = GeneralUtils.BUTTON_SIZE;
    
    
    public void initComponents(){
		Font arial_p12 = new Font("Arial", Font.PLAIN, 12);

		   _alignLeft	= new JRadioButton(intl("Align_Left"));
		    _alignCenter = new JRadioButton(intl("Align_Center"));
		    _alignRight	 = new JRadioButton(intl("Align_Right"));
		    _alignTop	 = new JRadioButton(intl("Align_Top"));
		    _alignMiddle = new JRadioButton(intl("Align_Middle"));
		    _alignBottom = new JRadioButton(intl("Align_Bottom"));

		     
		    // Preselects the previous confirmed choice. Any value outside the six codes falls
		    // through to top.
		    switch(_lastAlignment)
		    {
		    	case ALIGNMENT_LEFT:	_alignLeft.setSelected(true); break;
		    	case ALIGNMENT_CENTER:	_alignCenter.setSelected(true); break;
		    	case ALIGNMENT_RIGHT:	_alignRight.setSelected(true); break;
		    	case ALIGNMENT_MIDDLE:	_alignMiddle.setSelected(true); break;
		    	case ALIGNMENT_BOTTOM:	_alignBottom.setSelected(true); break;
		    	case ALIGNMENT_TOP:
		    	default:				_alignTop.setSelected(true);
		    }

		    _alignLeft.setFont(arial_p12);
		    _alignCenter.setFont(arial_p12);
		    _alignRight.setFont(arial_p12);
		    _alignTop.setFont(arial_p12);
		    _alignMiddle.setFont(arial_p12);
		    _alignBottom.setFont(arial_p12);

			// getResource resolves each gif relative to this class's package.
			JLabel	labelLeft = new JLabel(new ImageIcon(this.getClass().getResource("AlignLeft.gif"))),
					labelCenter = new JLabel(new ImageIcon(this.getClass().getResource("AlignCenter.gif"))),
					labelRight = new JLabel(new ImageIcon(this.getClass().getResource("AlignRight.gif"))),
					labelTop = new JLabel(new ImageIcon(this.getClass().getResource("AlignTop.gif"))),
					labelMiddle = new JLabel(new ImageIcon(this.getClass().getResource("AlignMiddle.gif"))),
					labelBottom = new JLabel(new ImageIcon(this.getClass().getResource("AlignBottom.gif")));

			labelLeft.setRequestFocusEnabled(false);
			labelCenter.setRequestFocusEnabled(false);
			labelRight.setRequestFocusEnabled(false);
			labelTop.setRequestFocusEnabled(false);
			labelMiddle.setRequestFocusEnabled(false);
			labelBottom.setRequestFocusEnabled(false);
		    // The group keeps at most one button selected. Combined with the preselection above,
		    // exactly one starts selected.
		    ButtonGroup bg = new ButtonGroup();
		    bg.add(_alignLeft);
		    bg.add(_alignCenter);
		    bg.add(_alignRight);
		    bg.add(_alignTop);
		    bg.add(_alignMiddle);
		    bg.add(_alignBottom);
		    
		    _OkButton	= new JButton(intl("Ok"));
			_OkButton.setFont(arial_p12);
			_OkButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			_OkButton.setDefaultCapable(true);
			_OkButton.setPreferredSize(BUTTON_SIZE);
			_OkButton.setMinimumSize(BUTTON_SIZE);
			_OkButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					okActionPerformed();
				}
			});

			_CancelButton	= new JButton(intl("Cancel"));
			_CancelButton.setFont(arial_p12);
			_CancelButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			_CancelButton.setDefaultCapable(false);
			_CancelButton.setPreferredSize(BUTTON_SIZE);
			_CancelButton.setMinimumSize(BUTTON_SIZE);
			_CancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					cancelActionPerformed();
				}
			});

			// Closing the window is treated as Cancel. On opening, focus goes to OK.
			WindowListener wl = new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					cancelActionPerformed();
				}
				public void windowOpened(WindowEvent e) {
					_OkButton.requestFocus();
				}
			};
			addWindowListener(wl);
			    
			GridBagConstraints c	= new GridBagConstraints();
			JPanel radioPanel		= new JPanel();

			radioPanel.setLayout(new GridBagLayout());
			radioPanel.setBorder(new EmptyBorder(5,12,8,12));
			c.insets				= new Insets(11, 11, 0, 11);

			// Grid of three rows: columns 0 and 2 hold icons anchored east, and columns 1 and 3
			// hold their radio buttons anchored west, so each icon sits beside its button.
			c.anchor				= GridBagConstraints.EAST;
			c.gridx					= 0;
			c.gridy					= 0;
			radioPanel.add(labelLeft, c);
			c.gridy++;
			radioPanel.add(labelCenter, c);
			c.gridy++;
			radioPanel.add(labelRight, c);

			c.gridx					= 2;
			c.gridy					= 0;
			radioPanel.add(labelTop, c);
			c.gridy++;

			radioPanel.add(labelMiddle, c);
			c.gridy++;
			radioPanel.add(labelBottom, c);

			c.anchor				= GridBagConstraints.WEST;
			c.gridx					= 1;
			c.gridy					= 0;
			radioPanel.add(_alignLeft, c);
			c.gridy++;
			radioPanel.add(_alignCenter, c);
			c.gridy++;
			radioPanel.add(_alignRight, c);

			c.gridx					= 3;
			c.gridy					= 0;
			radioPanel.add(_alignTop, c);
			c.gridy++;
			radioPanel.add(_alignMiddle, c);
			c.gridy++;
			radioPanel.add(_alignBottom, c);

							// ------------------------------------------------------

					_unisepBox = new JCheckBox(intl("Space_evenly"));
					// Starting the box from the static flag keeps the flag and the checked state
					// in step, which the toggling listeners rely on.
					_unisepBox.setSelected(_uniformSep);
					spaceBoxListener sblis = new spaceBoxListener();
					_unisepBox.addItemListener(sblis);
					_unisepBox.setFont(arial_p12);

					_fixedGapBox = new JCheckBox(intl("Fixed_Gap"));
					_fixedGapBox.setSelected(_fixedGapFlag);
					// The fixed-gap box is usable only while even spacing is on. The gap field
					// needs both flags, e.g. uniform on but fixed off leaves it disabled.
					_fixedGapBox.setEnabled(_uniformSep);
					_fixedGapBox.setRequestFocusEnabled(_uniformSep);
					fixedGapBoxListener fgblis = new fixedGapBoxListener();
					_fixedGapBox.addItemListener(fgblis);
					_fixedGapBox.setFont(arial_p12);

					//  set up the numeric field
					_gapField = new JTextField(Integer.toString(_gap));
					_gapField.setColumns(3);
					_gapField.setAutoscrolls(false);
					_gapField.setEnabled(_uniformSep&_fixedGapFlag);
					_gapField.setFont(arial_p12);
					    
			JPanel unisepPanel = new JPanel();
			unisepPanel.setLayout(new GridBagLayout());
			unisepPanel.setBorder(new CompoundBorder(new EmptyBorder(5,8,0,8), BorderFactory.createEtchedBorder()));
			c.insets = new Insets(10, 10, 10, 10);
			c.gridx		= 0;
			c.gridy		= 0;
			unisepPanel.add(_unisepBox, c);
			c.gridx++;
			unisepPanel.add(_fixedGapBox);
			c.gridx++;
			unisepPanel.add(_gapField, c);

			// Wraps the existing border so the etched line gets a further 12-pixel side margin
			// outside the 8-pixel one.
			unisepPanel.setBorder(new CompoundBorder(new EmptyBorder(0,12,0,12), unisepPanel.getBorder()));
				
			    // Build a JPanel with the two buttons
			    JPanel buttonPanel = new JPanel();
			    buttonPanel.setLayout(new GridBagLayout());
			    		    
			    c.insets = new Insets(17, 7, 11, 11);

			    c.gridx			= 0;
			    c.gridy			= 0;
			    buttonPanel.add(_OkButton, c);
			    c.gridx++;
			    buttonPanel.add(_CancelButton, c);

			    // Pressing Enter anywhere in the dialog triggers OK.
			    getRootPane().setDefaultButton(_OkButton);

			// Add all the parts to the container of the JDialog
			    JPanel mainPanel	= new JPanel();
			    mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
			    c		= new GridBagConstraints();
			    mainPanel.add(radioPanel);
			    mainPanel.add(unisepPanel);
			    mainPanel.add(buttonPanel);

			    setTitle(intl("Aligning_Selected_Nodes"));
			    getContentPane().add(mainPanel);
			    pack();
			    System.out.println("\n\n\n\n\nSize of OK and Cancel buttons: \n\n\t" + _OkButton.getSize() + " \n \t"+ _CancelButton.getSize() + " \n\n\n\n\n");
			    setResizable(false);
			    // The helper call after this repositions the dialog against the parent frame.
			    setLocationRelativeTo(getParent());
			    SysUtils.centerDialog(this, _parentFrame);
    }
    
    
    class spaceBoxListener implements ItemListener{
        
        /**
         * Flips the shared flag on every state change instead of reading the event. Example: the
         * flag is false and the box unchecked; checking it makes the flag true, enables the
         * fixed-gap box, and enables the gap field only if _fixedGapFlag is already true.
         */
        public void itemStateChanged(ItemEvent e){
            _uniformSep = !_uniformSep;
            _fixedGapBox.setEnabled(_uniformSep);
            _gapField.setEnabled(_uniformSep&_fixedGapFlag);
            
        }
        
    }
    class fixedGapBoxListener implements ItemListener{
        
        /**
         * Same toggling scheme. With even spacing off the box is disabled, so the field stays
         * disabled whatever this flag becomes.
         */
        public void itemStateChanged(ItemEvent e){
            _fixedGapFlag = !_fixedGapFlag;
            _gapField.setEnabled(_uniformSep&_fixedGapFlag);
            
        }
    }
    
    /**
     * Lets the dialog be shown through a Runnable. Because the dialog is modal, run returns only
     * after it is hidden.
     */
    public void run(){
        setVisible(true);
    }
    
    public void previewActionPerformed(ActionEvent e){
        
        // The first selected button in this order wins. The closing CENTER branch is reached only
        // when no button is selected.
        if (_alignLeft.isSelected()) 
            _iAlignment = ALIGNMENT_LEFT;
        else if (_alignCenter.isSelected()) 
            _iAlignment = ALIGNMENT_CENTER;
        else if (_alignRight.isSelected()) 
            _iAlignment = ALIGNMENT_RIGHT;
        else if (_alignTop.isSelected()) 
            _iAlignment = ALIGNMENT_TOP;
        else if (_alignMiddle.isSelected()) 
            _iAlignment = ALIGNMENT_MIDDLE;
        else if (_alignBottom.isSelected()) 
            _iAlignment = ALIGNMENT_BOTTOM;
        else
        	_iAlignment = ALIGNMENT_CENTER;
			
        // Saved statically so the next dialog's initComponents preselects this choice.
        _lastAlignment = _iAlignment;					  // preselected the next time the dialog opens

        try{
            // Clamps the typed gap to 0..500: "-5" gives 0, "800" gives 500, "35" gives 35. Text
            // parseInt rejects, such as "abc", " 35" or an empty field, throws and resets the gap
            // to 20.
            _gap = Math.max(0, Math.min(500,Integer.parseInt(_gapField.getText())));
        }catch(Exception xcp){
            _gap = 20;
        }
        // The module receives the dialog itself and reads the result from it, so _iAlignment and
        // _gap must be set before this call.
        _Mod.doAlignment(this);
    }
    
    
    /**
     * Leaves _iAlignment, _lastAlignment and _gap as they were, though checkbox toggles made while
     * open have already changed the shared flags.
     */
    public void cancelActionPerformed(){
        setVisible(false);
        dispose();
    }
    
    public void okActionPerformed(){
        // Reuses the preview logic with a synthetic event that it never reads, then closes. The
        // alignment therefore runs before the dialog is hidden.
        previewActionPerformed(new ActionEvent(this, 0, ""));
        setVisible(false);
        dispose();
    }
    	/**
    	 * Created in initComponents. The window listener and default-button setup refer to
    	 * _OkButton.
    	 */
    	protected JButton _OkButton;
	protected JButton _CancelButton;
	/**
	 * Kept for centering the dialog over its owner.
	 */
	protected JFrame _parentFrame;

}
