/*
 * Edits the spell checker settings held by a Spchker in a modal dialog. The constructor copies the
 * flags and dictionary size into shadow fields, the check boxes and combo box change only those
 * fields, and the Ok handler copies them back, reloads the dictionary when needed and saves the
 * options. Cancel and the close box just hide the dialog, so unsaved edits never reach the
 * Spchker. The ignore-case box is the inverse of the stored case-sensitive flag.
 */
package nlk.spchker;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import nlk.util.GeneralUtils;
import nlk.util.i18nWrapper;

import us.quadenia.swing.SafeJDialog;

public class OptionsDialog extends SafeJDialog
{
  static String[] _dabbrev = { "xs", "s", "m", "l", "xl" };
  /**
   * Declared before _dictionaries because that array's initializer calls i18n, which reads this
   * field; in the other order it would still be null.
   */
  static i18nWrapper _i18n = new i18nWrapper ("nlk.spchker.encodings.OptionsDialog"); 
  /**
   * The combo index equals the dictionary size value, so sizes run from 0 for the first entry to 4
   * for the last.
   */
  static String[] _dictionaries = { i18n("dictio_xs"), i18n("dictio_s"), 
					  i18n("dictio_m"), i18n("dictio_l"), i18n("dictio_xl") };

  JPanel _panel; 
  JCheckBox _autocorr;
  JCheckBox _csensiti; 
  JCheckBox _igwnums;
  JCheckBox _igupperc;
  JCheckBox _lstartup;
  JLabel _label;
  JComboBox _dictioList;
  JButton _bok;
  JButton _bcancel;

  // Setup dialog
  boolean _auxa; // Auto-correction
  boolean _auxc; // Ignore case
  boolean _auxn; // Ignore words with numbers
  boolean _auxu; // Ignore words with upperc
  boolean _auxl; // Check orthography at startup

  int _dSizeToLoad;

  Spchker _vSpchker;
  OptionsDialog _od;

  public OptionsDialog (JFrame parentFrame, Spchker spchk)
  {
    super (parentFrame, true);

    // With no checker the dialog is hidden and none of its components are built.
    if (spchk == null)
    {
      setVisible (false);
      return;
    }

    _vSpchker = spchk;

    _od = this;

    setTitle (i18n("spopdlg_title"));

    Font f = GeneralUtils.FONT_TAHOMA_11;
    Border b = BorderFactory.createEmptyBorder (0,0,0,0);


    _auxa = spchk._flagAutocorr;
    _autocorr = new JCheckBox (i18n("autocorr"));
    _autocorr.setMnemonic (KeyEvent.VK_A);
    _autocorr.setSelected (_auxa);
    _autocorr.setFont (f);
    _autocorr.setBorder (b);

    // Inverted: when _flagCaseSens is true the ignore-case box starts unchecked.
    _auxc = !spchk._flagCaseSens;
    _csensiti = new JCheckBox (i18n("igcase"));
    _csensiti.setMnemonic (KeyEvent.VK_C);
    _csensiti.setSelected (_auxc);
    _csensiti.setFont (f);
    _csensiti.setBorder (b);

    _auxn = spchk._flagIgWnums;
    _igwnums = new JCheckBox (i18n("ignum"));
    _igwnums.setMnemonic (KeyEvent.VK_N);
    _igwnums.setSelected (_auxn);
    _igwnums.setFont (f);
    _igwnums.setBorder (b);

    _auxu = spchk._flagIgUpperc;
    _igupperc = new JCheckBox (i18n("igupper"));
    _igupperc.setMnemonic (KeyEvent.VK_U);
    _igupperc.setSelected (_auxu);
    _igupperc.setFont (f);
    _igupperc.setBorder (b);

    // A single listener serves every check box and tells them apart by event source.
    CheckBoxListener myListener = new CheckBoxListener ();

    _autocorr.addItemListener (myListener);
    _csensiti.addItemListener (myListener);
    _igwnums.addItemListener (myListener);
    _igupperc.addItemListener (myListener);

    _label = new JLabel (i18n("dictiofilelabel")+":");
    _label.setFont (f);
    
    _dSizeToLoad = spchk._dictioSize;

    _dictioList = new JComboBox (_dictionaries); 
    // The stored size must lie in 0 to 4, or JComboBox rejects the index with an
    // IllegalArgumentException.
    _dictioList.setSelectedIndex (_dSizeToLoad);
    _dictioList.setFont (f);
    _dictioList.addActionListener (new ActionListener () 
    {
      public void actionPerformed (ActionEvent event)
      {
	int di = _dictioList.getSelectedIndex ();

	// Only records the choice; nothing is loaded until Ok is pressed.
	_dSizeToLoad = di;
      }
    }
    );

    _bok = new JButton (i18n("ok"));
    _bok.setFont (f);
    _bok.addActionListener (new ActionListener ()
    {
      public void actionPerformed (ActionEvent event)
      {
	_vSpchker._flagAutocorr = _auxa;
	// Inverted back, so a checked ignore-case box stores false.
	_vSpchker._flagCaseSens = !_auxc;
	_vSpchker._flagIgWnums = _auxn;
	_vSpchker._flagIgUpperc = _auxu;
	_vSpchker._flagLStartUp = _auxl;
	
	// A reload is considered only if the size changed or the previous load failed.
	if (_vSpchker._dictioSize != _dSizeToLoad || _vSpchker._dictioLoadErr)
	{
	  // While a load is in progress the new size is dropped with a message, but the other flags
	  // are still saved.
	  if (_vSpchker._dictioLoading)
	  {
	    _vSpchker.msg (i18n("still_loading")+"\n");
	  }
	  else
	  {
	    _vSpchker._dictioSize = _dSizeToLoad;

	    // If no load has finished or failed yet, only the new size is stored.
	    if (_vSpchker._dictioLoaded || _vSpchker._dictioLoadErr)
	    {
	      // The dialog is hidden before the load starts.
	      _od.setVisible (false);
	      
	      // Any load failure is ignored here, so saveOptions and close still run.
	      try { _vSpchker.loadDictionary (true); } catch (Exception e) { }
	    }
	  }
	}

	_vSpchker.saveOptions ();
	close ();
      }
    }
    );

    _bcancel = new JButton (i18n("cancel"));
    _bcancel.setFont (f);
    _bcancel.addActionListener (new ActionListener ()
    {
      public void actionPerformed (ActionEvent event)
      {
	// Only the Ok handler writes to the checker, so the shadow edits are discarded here.
	close ();
      }
    }
    );

    JPanel panelA = new JPanel (); 
    panelA.setLayout (new GridBagLayout ());

    GridBagConstraints c = new GridBagConstraints ();

    c.anchor = GridBagConstraints.NORTHWEST;
    c.insets = new Insets (13,13,0,13);
    c.fill = GridBagConstraints.HORIZONTAL;

    c.gridx = 0;
    c.gridy = 0;

    panelA.add (_autocorr, c);

    c.insets = new Insets (11,13,0,13);
    c.gridy ++;
    panelA.add (_csensiti, c); 

    c.gridy ++;
    c.insets = new Insets (5,13,0,13);
    panelA.add (_igwnums, c);

    c.gridy ++;
    panelA.add (_igupperc, c);

    c.gridy ++;
    c.insets = new Insets (11,13,0,13);
    panelA.add (_label, c);

    c.gridy ++;
    c.insets = new Insets (5,13,11,13);
    panelA.add (_dictioList, c);

    // Moves to the row below the combo box for the button panel.
    c.gridy ++;


    JPanel panelB = new JPanel ();
    panelB.setLayout (new GridBagLayout ());

    GridBagConstraints c2 = new GridBagConstraints ();

    c2.gridx = 0;
    c2.gridy = 0;
    // Leaves a 5 pixel gap between Ok and Cancel.
    c2.insets = new Insets (0,0,0,5);

    panelB.add (_bok, c2);
    c2.insets = new Insets (0,0,0,0);
    c2.gridx = 1;
    panelB.add (_bcancel, c2);

    c.insets = new Insets (0,13,13,13);
    panelA.add (panelB, c);

    _panel = panelA; 

    setContentPane (_panel);

    setModal (true);

    pack (); 
    setResizable (false);

    Dimension screenSize = Toolkit.getDefaultToolkit ().getScreenSize ();
    Dimension wSize = getSize ();
    int xPos, yPos;

    // For a 1280 pixel wide screen and a 300 pixel window, xPos is 490; a window larger than the
    // screen is clamped to the left or top edge.
    xPos = (screenSize.width - wSize.width) / 2;
    yPos = (screenSize.height - wSize.height) / 2;

    if (xPos < 0)
      xPos=0;
    if (yPos < 0)
      yPos=0;

    setLocation (xPos, yPos);

    this.addWindowListener
    ( new WindowAdapter () 
      {
	// Closing the window takes the same path as Cancel.
	public void windowClosing (WindowEvent e) 
	{
	  close ();
	}
      } 
    );
  }


  void close ()
  {
    System.out.println ("SPCHKER: Closing Options dialog");

    setVisible (false);
  }

  class CheckBoxListener implements ItemListener
  {
    /**
     * Each box flips its shadow value instead of reading its state, which stays in step because
     * each selection change fires one event.
     */
    public void itemStateChanged (ItemEvent e)
    {
      Object source = e.getItemSelectable ();

      if (source == _autocorr)
      {
	_auxa = !_auxa;
      } 
      else
      if (source == _csensiti)
      {
	_auxc = !_auxc;
      } 
      else
      if (source == _igwnums)
      {
	_auxn = !_auxn;
      } 
      else
      if (source == _igupperc)
      {
	_auxu = !_auxu;
      } 
      else
      if (source == _lstartup)
      {
	_auxl = !_auxl;
      } 

    }
  }

  static String i18n (String x)
  {
    return _i18n.getstr (x);
  }

}
