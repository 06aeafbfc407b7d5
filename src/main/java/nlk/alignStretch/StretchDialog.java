/*
 * Runs a modal dialog where a slider from -20 (shrink) to 20 (expand) sets a stretch amount, and
 * two checkboxes choose whether horizontal and vertical directions take part. Each settled slider
 * move and each checkbox toggle calls doStretch on the AlignmentStretchMod, passing the dialog
 * itself, whose package-visible fields _old, _new, _chgX and _chgY hold the current choice. Ok
 * calls okStretch. Cancel and closing the window both call cancelStretch. In all three cases the
 * dialog is then hidden. changeSlider lets the caller move the slider, which runs the same
 * listener path as a user move.
 */
package nlk.alignStretch;

import core.util.SysUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import nlk.util.i18nWrapper;

import us.quadenia.swing.SafeJDialog;

public class StretchDialog extends SafeJDialog
{
  public static final Dimension BUTTON_SIZE = AlignmentDLG.BUTTON_SIZE;
  /**
   * Kept so CheckBoxListener can tell by identity which box fired.
   */
  JCheckBox _horizb, _vertib;
  /**
   * _old is the previous settled slider value and _new the current one. Both start at 0 to match
   * the slider's initial value.
   */
  int       _old = 0, _new = 0;  // element of [-20, 20]
  /**
   * Flipped on each item event rather than read back from the boxes, so they must start equal to
   * the boxes' selection, which the constructor sets from these flags.
   */
  boolean   _chgX = true, _chgY = true;
  AlignmentStretchMod _AMod = null;
  /**
   * Lets the inner listener classes pass the dialog to the mod, since this inside them means the
   * listener.
   */
  StretchDialog       _this = null;
  JSlider             _slider = null;
  /**
   * Re-entrancy guard: set while doStretch runs, so a slider change made from inside doStretch
   * updates _old and _new without a nested doStretch.
   */
  boolean             _stretching = false;
  /**
   * Used to centre the dialog over its parent frame.
   */
  JFrame              _pframe = null;    // saved parent frame

  
  public  StretchDialog( JFrame parentFrame, AlignmentStretchMod amod)
  {
    // The true argument makes the dialog modal, so setVisible(true) blocks the caller until one of
    // the buttons or the close box hides it.
    super( parentFrame, true);
    _pframe = parentFrame;
    Font arial_p12 = new Font("Arial", Font.PLAIN, 12);
    _AMod = amod;
    _this = this;
    JCheckBox horizButton = new JCheckBox(intl("Horizontal") + "  ");
    JCheckBox vertiButton = new JCheckBox(intl("Vertical") + "  ");
    horizButton.setMnemonic( KeyEvent.VK_H);
    horizButton.setSelected( _chgX);
    vertiButton.setMnemonic( KeyEvent.VK_V);
    vertiButton.setSelected( _chgY);
    _horizb = horizButton;
    _vertib = vertiButton;
    horizButton.setFont( arial_p12);
    vertiButton.setFont( arial_p12);

    CheckBoxListener chkboxL = new CheckBoxListener();
    horizButton.addItemListener(chkboxL);
    vertiButton.addItemListener(chkboxL);
    
    _old = 0;
    _new = 0;
    // Range -20 to 20, starting at 0. Major ticks every 5 give nine ticks: -20, -15, and so on up
    // to 20.
    JSlider slider = new JSlider(JSlider.HORIZONTAL, -20, 20, 0);
    slider.setMajorTickSpacing(5);
    slider.setPaintTicks(true);
    // Labels only the two ends. The int keys autobox to Integer, which JSlider expects as
    // label-table keys.
    Hashtable labelTable = new Hashtable();
    JLabel shrink = new JLabel(intl("Shrink"));
    JLabel expand = new JLabel(intl("Expand"));
    shrink.setFont( arial_p12);
    expand.setFont( arial_p12);
    labelTable.put(-20, shrink);
    labelTable.put( 20, expand);
    slider.setLabelTable(labelTable);
    slider.setPaintLabels(true);
    slider.setFont( arial_p12);
    slider.addChangeListener( new SliderListener());
    slider.setBorder( new CompoundBorder( new EmptyBorder( 12, 12, 11, 12), BorderFactory.createEtchedBorder()));
    
    _slider = slider;
    
    JButton _bok = new JButton(intl("Ok"));
    JButton _bcancel = new JButton(intl("Cancel"));
    _bok.setAlignmentX( Component.CENTER_ALIGNMENT);
    _bcancel.setAlignmentX( Component.CENTER_ALIGNMENT);
    _bok.setFont( arial_p12);
    _bcancel.setFont( arial_p12);
    _bok.setPreferredSize( BUTTON_SIZE);
    _bok.setMinimumSize( BUTTON_SIZE);
    _bcancel.setPreferredSize( BUTTON_SIZE);
    _bcancel.setMinimumSize( BUTTON_SIZE);
    JPanel panelOk = new JPanel();
    panelOk.setAlignmentX( Component.CENTER_ALIGNMENT);
    panelOk.setLayout( new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    // A right inset of 12 leaves the gap between Ok and Cancel. It is reset to zero for the last
    // button.
    c.insets = new Insets( 0, 0, 0, 12);
    c.anchor = GridBagConstraints.EAST;
    c.gridx  = 0;
    c.gridy  = 0;
    panelOk.setBorder( BorderFactory.createEmptyBorder( 5, 12, 0, 12));
    panelOk.add( _bok, c);
    c.insets = new Insets( 0, 0, 0, 0);
    c.gridx++;
    panelOk.add( _bcancel, c);

    JPanel contentPane = new JPanel();
    // Horizontal and vertical checkboxes are laid out on their own JPanel.
    JPanel chkbxPane = new JPanel();
    chkbxPane.setLayout( new GridBagLayout());
    c.gridx  = 0;
    c.gridy  = 0;
    c.insets = new Insets( 0, 0, 0, 12);
    chkbxPane.add( horizButton, c);
    c.gridx++;
    c.insets = new Insets( 0, 0, 0, 0);
    chkbxPane.add( vertiButton, c);
        
    contentPane.setLayout(new BoxLayout( contentPane, BoxLayout.Y_AXIS));
    contentPane.add( chkbxPane);
    contentPane.add( slider);
    contentPane.add( panelOk);
    
    contentPane.setBorder( BorderFactory.createEmptyBorder( 11, 12, 11, 12));
    setContentPane( contentPane);
    
    setTitle(intl("Stretching_Selected_Nodes"));
    // Pressing Enter anywhere in the dialog triggers Ok.
    getRootPane().setDefaultButton( _bok);

    setModal( true);
    // pack must run before positioning, because both positioning calls use the dialog's final
    // size.
    pack();
    setResizable( false);
    setLocationRelativeTo(getParent());
    SysUtils.centerDialog( this, _pframe);

    _bok.addActionListener(new ActionListener() {
      public void actionPerformed( ActionEvent e) {
        // The mod is told first and the dialog hidden after, so okStretch runs while the dialog is
        // still showing.
        _AMod.okStretch();
        setVisible( false);
      }
    });
    _bcancel.addActionListener(new ActionListener() {
      public void actionPerformed( ActionEvent e) {
        _AMod.cancelStretch( _this);
        setVisible( false);
      }
    });
    // Closing from the title bar is treated as Cancel, so the mod is always told the outcome.
    addWindowListener(new WindowAdapter() {
      public void windowClosing( WindowEvent e) {
  			_AMod.cancelStretch( _this);
				setVisible( false);
      }
    });
  }

  
  class SliderListener implements ChangeListener 
  {
    public void stateChanged( ChangeEvent e)
    {
      JSlider source = (JSlider) e.getSource();
      // While the thumb is dragged, events arrive with getValueIsAdjusting true and are ignored.
      // Only the release counts. Example: a drag from 0 to 5 shifts _old to 0 and _new to 5 once.
      if ( !source.getValueIsAdjusting()) {
        // Done adjusting;
        _old = _new;
        _new = source.getValue(); // element of [-20, 20]
        if ( ! _stretching) {
          _stretching = true;
          _AMod.doStretch(_this);
          _stretching = false;
        }
      }
    }
  }
  
  class CheckBoxListener implements ItemListener
  {
    public void itemStateChanged( ItemEvent e)
    {
      Object source = e.getItemSelectable();
      // Example: unticking Horizontal flips _chgX from true to false. Ticking it again flips it
      // back.
      if ( source == _horizb)
        _chgX = !_chgX;
      else if ( source == _vertib)
        _chgY = !_chgY;
      // doStretch runs after every item event, including one from neither box, which leaves both
      // flags unchanged.
      _AMod.doStretch(_this);
    }
  }

  public void changeSlider( int x)
  {
    // JSlider fires a change event only if x differs from the current value. It also clamps x into
    // -20..20. The event goes through SliderListener, so _old and _new shift as for a user move.
    _slider.setValue( x);
  }


  /**
   * Translates the passed-in String into it's locale-specific translation.
   *
   */
  protected static i18nWrapper _i18n = new i18nWrapper( "nlk.alignStretch.encodings.StretchDialog");

  /**
   * Looks up each visible string of the dialog by key in the StretchDialog bundle.
   */
  protected static String intl ( String key)
  {
    return _i18n.getstr( key);
  }
}
