/*
 * Lays out three buttons in one row, generate, OK and cancel, all with the dialog font and a
 * 12-pixel gap after each of the first two. OK starts disabled and nothing here enables it. The
 * two parameter methods satisfy ALDlgPanel but carry no data: the panel neither reads nor writes
 * parameters.
 */
package nlk.autolayout;

import edu.cyverix.ds.graph.AutolayoutParameters;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JPanel;

/** Buttons Generate New Layout, OK and Cancel.
 */
public class OkButtonPanel extends JPanel implements ALDlgPanel {

  protected JButton _bgenNewL;
  protected JButton _bok;
  protected JButton _bcancel;

  public OkButtonPanel() {
    setLayout( new GridBagLayout() );
    GridBagConstraints c = new GridBagConstraints();
    try {
      _bgenNewL  = new JButton( intl("Generate_New_Layout") );
      _bok  = new JButton( intl("OK") );
      _bcancel = new JButton( intl("Cancel") );
      _bgenNewL.setFont( AutolayoutDialog.DLG_FONT );
      _bok.setFont( AutolayoutDialog.DLG_FONT );
      _bcancel.setFont( AutolayoutDialog.DLG_FONT );
      _bgenNewL.setDefaultCapable( true );
      _bok.setEnabled( false );
      new JPanel();
      c.anchor = GridBagConstraints.EAST;
      c.gridx = 0;
      c.gridy = 0;
      c.insets = new Insets( 0,0,0,12 );
      setLayout( new GridBagLayout() );
      add( _bgenNewL, c );
      // Same row, next column; the insets set above still apply, so OK also gets the 12-pixel
      // right gap.
      c.gridx ++;
      add( _bok, c );
      c.gridx ++;
      c.insets = AutolayoutDialog.ZERO_INSETS;
      add( _bcancel, c );
    }
    catch (Exception xcp) {
      msg( "Problem creating OkButtonPanel object:" );
      xcp.printStackTrace();
    }

  }

  /**
   * Returns with no effect whether or not alp is null.
   */
  public void setPanelFromParams( AutolayoutParameters alp ) {
    if (alp == null) return;
  }

  /**
   * Hands back the same object, null included, without changes.
   */
  public AutolayoutParameters updateParamsFromPanel( AutolayoutParameters alp ) {
    return alp;
  }

  private static String intl( String key ) {
    return AutolayoutDialog.intl( key );
  }
  private static void msg( String m ) {
    System.out.println( "   (OkButtonPanel): " + m );
  }

}
