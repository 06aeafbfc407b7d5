/*
 * Builds a two-row panel: a label on top and, below it, the navigation view supplied by the
 * caller, sized 220 by 165 pixels and stretched to fill its cell. If the caller's view cannot be
 * obtained or cast, only the label is shown and the error is printed.
 */
package nlk.autolayout;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

import nlk.navtool.CMapContextView;

/** Panel showing a labelled nlk.navtool.CMapContextView navigation
 *  tool, obtained from the caller, in the ALD dialog.
 */
public class NavToolPanel extends JPanel {

  public NavToolPanel( ALDlgCaller caller ) {

    JLabel navToolLabel = new JLabel( intl("Navigation_Tool") );
    navToolLabel.setFont( AutolayoutDialog.DLG_FONT );
    this.setLayout( new GridBagLayout() );
    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.SOUTHWEST;
    c.weightx = 0;
    // Shared by both rows because c is reused, so leftover height is split evenly and the label
    // sits at the bottom left of its half.
    c.weighty = 0.5;
    c.gridx = 0;
    c.gridy = 0;
    c.insets = new Insets( 0,0,5,0 );
    c.fill = GridBagConstraints.NONE ;
    add( navToolLabel, c );
    try {
      CMapContextView navTool;
      navTool = (CMapContextView)caller.getNavTool();
      navTool.setPreferredSize( new Dimension(220,165) );
      navTool.setEnabled( true );
      c.insets = AutolayoutDialog.ZERO_INSETS;
      c.gridy = 1;
      c.fill = GridBagConstraints.BOTH;
      add( navTool, c );
    }
    catch (Exception xcp) {
      msg( "could not get a navigation tool" );
      xcp.printStackTrace();
    }
  }

  private static String intl( String key ) {
    return AutolayoutDialog.intl( key );
  }
  private static void msg( String m ) {
    System.out.println( "   (NavToolPanel): " + m );
  }

}
