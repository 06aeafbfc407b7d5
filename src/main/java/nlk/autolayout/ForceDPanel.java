package nlk.autolayout;

import edu.cyverix.ds.graph.AutolayoutParameters;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog panel for the force-directed layout; it has only the spacing parameter.
 */
public class ForceDPanel extends JPanel implements ALDlgPanel
{
  private JLabel _spLabel;
  private JTextField _spacingTf;
  /**
   * Initial text of the field until setPanelFromParams replaces it.
   */
  protected int _spacing = 25; //default

  public ForceDPanel() {
    setLayout( new GridBagLayout() );

    GridBagConstraints c = new GridBagConstraints();

    try {
      /* Create, setup, and add the Spacing Parameters Panel */
      _spLabel = new JLabel(intl("Spacing_Parameter"));
      _spLabel.setFont(AutolayoutDialog.DLG_FONT);
      c.gridx = 0; c.gridy = 0; c.gridwidth = 1;
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.WEST;
      c.insets = AutolayoutDialog.ZERO_INSETS;
      this.add(_spLabel, c);
      c.gridx = 1; c.insets = new Insets(0, 6, 0, 0);
      _spacingTf = new JTextField(Integer.toString(_spacing));
      _spacingTf.setColumns(3);
      _spacingTf.setFont(AutolayoutDialog.DLG_FONT);
      add(_spacingTf, c);

      /* Adding events: */

      /* update the parameters when the field loses focus */
      FocusListener flis = new FocusListener() {
        @Override
        public void focusGained(FocusEvent fevt) {/* don't care for now */}
          @Override
          public void focusLost(FocusEvent fevt) {
            // Passing null parses into a throwaway parameter object. Losing focus therefore only
            // rewrites the field: bad text is replaced by the default spacing of a new
            // AutolayoutParameters.
            updateParamsFromPanel(null);
        }
      };
      _spacingTf.addFocusListener(flis);
    } catch(Exception xcp) {
      msg("Problem creating ForceDPanel object:");
      xcp.printStackTrace();
    }
  }

  /**
   * setPanelFromParams: set up the display from the new parameters.
   *  @return void.
   */
  @Override
  public void setPanelFromParams(AutolayoutParameters alp)
  {
    // A null argument leaves the field unchanged.
    if(alp == null) return;

    _spacingTf.setText(Integer.toString(alp._forceSpacingParam));
  }

  /**
   * updateParamsFromPanel: update parameters in the passed AutolayoutParameters
   *  param from the panel.
   *  @param alp: the AutolayoutParameters to be updated.
   *  @return AutolayoutParameters: the updated parameters. Returns a new object if alp
   *                                 was null.
   */
  @Override
  public AutolayoutParameters updateParamsFromPanel(AutolayoutParameters alp) {
    // A null argument yields a new object, so callers always get a non-null result.
    if(alp == null) alp = new AutolayoutParameters();

    try {
      // Text that is not an integer leaves the old value in alp. No range is checked, so zero and
      // negative values are accepted.
      alp._forceSpacingParam = Integer.parseInt(_spacingTf.getText());
    } catch(Exception xcp){msg("Invalid spacing parameter: "+_spacingTf.getText());}

    // Rewrites the field from the stored value, so for example "030" is shown as "30".
    setPanelFromParams ( alp );
    return alp;
  }

  private static String intl(String key) {  return AutolayoutDialog.intl(key); }
  private static void msg(String m)   {System.out.println("   (ForceDPanel): " + m);}
}
