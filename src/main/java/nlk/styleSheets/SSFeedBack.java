package nlk.styleSheets;

import core.exception.ImageNotFoundXcp;
import core.util.I18N;
import core.util.ImageLoader;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import nlk.base.StyleSheet;
import nlk.base.StyleSheetGroup;

/**
 * Gives feedback of the name of the selected styles, and also
 * offers a button to add new styles.
 */

public class SSFeedBack  extends JPanel {
  /**
   * Panel to place all the feedback component.
   */
  protected JPanel _subPanel;
  private JButton _show;
  private JButton _add1;

  /**
   * Message to show the feedback.
   */
  protected JTextField _feedBack;

   /**
   * Icons buttons.
   */
  private  ImageIcon _showIcn;

  /**
   * Reference to StyleSheetMod
   */
  private StyleSheetMod _styleMod;

  /**
   * Internationalization object for data in StyleSheetMod.
   */
  private static I18N _i18n;

 /**
   * Reference to SSPanel.
   */
  private SSPanel _ssPanel;

  /**
   * Constructor.
   */

  public SSFeedBack( StyleSheetMod mod, SSPanel panel ){
    // The I18N field is static, so each new panel replaces the bundle used by every instance.
    _styleMod = mod;
    _ssPanel = panel;
    _i18n = _styleMod._i18nNamedSS;
    initComponents();
  }


/**
   * Initializes all the components
   */

  public void initComponents(){

    JPanel showAlignment = new JPanel();
    Font font = new Font ("SansSerif", Font.PLAIN, 10);

    //create Buttons
    _add1 = new JButton();
    _show = new JButton();

    //create textField
    _feedBack = new JTextField();

    //create layout
    showAlignment.setLayout(new BoxLayout(showAlignment, BoxLayout.Y_AXIS));
    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

    _add1.setFont(font);
    // Zero margins and fixed small sizes keep the row compact; the feedback field is pinned to 100
    // by 19 pixels.
    _add1.setMinimumSize(new Dimension (57, 19));
    _add1.setMargin(new Insets(0,0,0,0));
    _add1.addActionListener(new addListener());

    _show.setMargin(new Insets(0,0,0,0));
    _show.setBorder(new EmptyBorder(0,0,0,0));
    _show.addActionListener(new showListener());

    // Read-only display of the selection, still shown as enabled.
    _feedBack.setEditable(false);
    _feedBack.setFont(font);
    _feedBack.setMaximumSize(new Dimension (100, 19));
    _feedBack.setMinimumSize(new Dimension (100, 19));
    _feedBack.setPreferredSize(new Dimension (100, 19));
    _feedBack.enable();
    _feedBack.setMargin(new Insets(0,0,0,0));

    String path= _i18n.getString("icons");

    // If the icon is missing, the add button's label is never set either, since both happen inside
    // the same try.
    try {
      _showIcn = ImageLoader.getImageAsImageIcon( this, path+"expand.gif");
      _show.setIcon(_showIcn);
      _add1.setText(_i18n.getString("addStyleButton"));

    }
    catch (ImageNotFoundXcp infe){
      infe.printStackTrace();
    }

    //layout alignment
    showAlignment.add(_show);

    add( showAlignment );

    // Order gives: show button, gap, feedback field, gap, add button, then glue pushing everything
    // left.
    add(Box.createRigidArea(new Dimension(4,0)));
    add(_feedBack);
    add(Box.createRigidArea(new Dimension(5,0)));
    add(_add1);
    add( Box.createHorizontalGlue() );

  }

  /**
   * Show a informative message in the feedback field
   * @param ss The stylesheet called, if its a named style.
   * @param ssg The stylesheet group called, if its a named style.
   * @param count The count of the selected styles
   */
  public void showMessage(StyleSheet ss,StyleSheetGroup ssg, int count){
    // count -1 clears the field; 0 shows the unnamed label; above 1 shows the group name or, with
    // no group, e.g. " 3 stylesSelected"; exactly 1 shows the sheet name, prefixed by its group if
    // any. ss must be non-null on that last path.
    if( count == -1){
      _feedBack.setText("");
    } else if ( count == 0 ) {
      _feedBack.setText(" " + _i18n.getString("unnamed"));
    } else if ( count > 1 && ssg == null ) {
      _feedBack.setText(" " + count +" "
			+ _i18n.getString("stylesSelected"));
    } else if ( count > 1 && ssg != null ) {
       _feedBack.setText(" " + ssg.getName());
    } else if (ssg == null) {
      _feedBack.setText(" " + ss.getName());
    }else {
      _feedBack.setText(" " + ssg.getName() + ": " + ss.getName());
    }
  }

  /**
   * Enables or disables the add button and the feedback field
   */

  protected void setAllEnabled( boolean value ) {
    _add1.setEnabled( value );
    _feedBack.setEnabled( value );
  }

  /**
   * Action when the add button is clicked, calls the <code>SSPanel</code>
   * method.
   */

   class addListener implements ActionListener {
     public void actionPerformed ( ActionEvent e ) {
       _ssPanel.addActionFired();
     }
   }

  /**
   * Action when the "show" button is clicked
   */

   class showListener implements ActionListener {
     public void actionPerformed ( ActionEvent e ) {
       // Swaps this panel for the full style panel and repacks the palette so the window resizes.
       SSFeedBack.this.setVisible( false );
       _ssPanel.setVisible( true );
       _styleMod._stylePalette.pack();
     }
   }

}
