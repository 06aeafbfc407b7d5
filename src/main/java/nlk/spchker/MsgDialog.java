/*
 * Shows a modal message dialog with one to four text lines, an optional indeterminate progress bar
 * and an optional Ok button. Each constructor passes its arguments to setInfo, which builds the
 * whole content pane, stacks the present items one per grid row, sizes the window and centers it.
 * The single-message constructor shows the progress bar only when there is no Ok button, and the
 * shorter constructors make the dialog modal exactly when it has an Ok button.
 */
package nlk.spchker;

import core.util.SysUtils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

import nlk.util.GeneralUtils;

import us.quadenia.swing.SafeJDialog;

public class MsgDialog extends SafeJDialog
{
  JPanel _panel; 

  JLabel _label1;
  JLabel _label2;
  JLabel _label3;
  JLabel _label4;
  JProgressBar _jpb;

  public MsgDialog (JFrame frame, String title, String msg, boolean okButton)
  {
    super (frame, true); 
    // With no Ok button the bar is the only sign of activity, and the dialog is non-modal so the
    // caller is not blocked and can hide it later.
    setInfo (title, msg, null, null, null, okButton, okButton, !okButton);
  }

  public MsgDialog (JFrame frame, String title, String msg1, String msg2, boolean okButton)
  {
    super (frame, true); 
    setInfo (title, msg1, msg2, null, null, okButton, okButton, false);
  }

  public MsgDialog (JFrame frame, String title, String msg1, String msg2, String msg3, String msg4, boolean okButton)
  {
    super (frame, true); 
    setInfo (title, msg1, msg2, msg3, msg4, okButton, okButton, false);
  }

  /**
   * The only constructor that sets modality and the progress bar apart from the Ok button.
   */
  public MsgDialog (JFrame frame, String title, String msg1, String msg2, boolean okButton, boolean modal, boolean candyBar)
  {
    super (frame, true); 
    // Although super was called with modal true, setInfo calls setModal with the modal argument,
    // which is the value that takes effect.
    setInfo (title, msg1, msg2, null, null, okButton, modal, candyBar);
  }


  JButton _bok;
  MsgDialog _thisDlg;

  public void setInfo (String title, String msg1, String msg2, String msg3, String msg4, boolean okButton,
		boolean modal, boolean candyBar)
  {
    // Kept so the anonymous button listener can reach the dialog, since inside that listener this
    // refers to the listener.
    _thisDlg = this;

    setResizable (true);

    setTitle (title);
    setDefaultCloseOperation (WindowConstants.DISPOSE_ON_CLOSE);

    GridBagConstraints c = new GridBagConstraints ();

    _panel = new JPanel (new GridBagLayout ());

    _jpb = new JProgressBar ();
    _jpb.setIndeterminate (true);
    _jpb.setMinimumSize (new Dimension (10, 15));
    _jpb.setPreferredSize (new Dimension (100, 15));

    c.fill = GridBagConstraints.BOTH;
    c.weightx = .5;
    c.weighty = .5;
    c.gridx = 0;
    c.gridy = 0;
    c.insets = new Insets (11,31,0,31);

    // Cleared so that missing messages leave these labels null, which also holds when setInfo is
    // called again on the same dialog.
    _label2 = null;
    _label3 = null;
    _label4 = null;

    if (msg1 == null)
    {
      // Just to give it some size, I wanted to end up with a temporal message
      _label1 = new JLabel (title+"W@W@W@W@");
      _panel.add (_label1, c);

    }
    else
    {
      _label1 = new JLabel (msg1);
      _panel.add (_label1, c);
    }

    GeneralUtils.setFontTahoma11 (_label1);

    if (msg2 != null)
    {
      _label2 = new JLabel (msg2);

      GeneralUtils.setFontTahoma11 (_label2);

      c.insets = new Insets (5,31,0,31);
      // Each present item takes the next row, so absent messages leave no gap; with only msg1 and
      // msg3 given, msg3 lands in row 1.
      c.gridy++;
      _panel.add (_label2, c); // Sets the second label
    }

    if (msg3 != null)
    {
      _label3 = new JLabel (msg3);

      GeneralUtils.setFontTahoma11 (_label3);

      c.insets = new Insets (5,31,0,31);
      c.gridy++;
      _panel.add (_label3, c); // Sets the third label
    }

    if (msg4 != null)
    {
      _label4 = new JLabel (msg4);

      GeneralUtils.setFontTahoma11 (_label4);

      c.insets = new Insets (5,31,0,31);
      c.gridy++;
      _panel.add (_label4, c); // Sets the fourth label
    }

    if (candyBar == true)
    {
      c.insets = new Insets (11,21,11,21);
      c.gridy++;
      _panel.add (_jpb, c);
    }

    if (okButton == true)
    {
      _bok = new JButton ("Ok");
      // The button keeps its preferred size instead of stretching across the column like the
      // labels.
      c.fill = GridBagConstraints.NONE;
      c.insets = new Insets (11,31,11,31);
      c.gridy++;
      _panel.add (_bok, c);
      _bok.addActionListener
       ( new ActionListener ()
           {
             public void actionPerformed (ActionEvent event)
             {
               // Only hides the dialog; the window is disposed only through the close box.
               _thisDlg.setVisible (false);
             }
          }
       );
    
      GeneralUtils.setFontTahoma11 (_bok);
    }
    else
    {
      _bok = null;
    }

    setModal (modal);

    _panel.setDoubleBuffered (true);

    setContentPane (_panel);

    // The window is packed while still resizable and locked afterwards.
    pack ();
    setResizable (false); // Back to normality

    // Centering after pack uses the final packed size.
    SysUtils.centerDialog (this);
  }
}
