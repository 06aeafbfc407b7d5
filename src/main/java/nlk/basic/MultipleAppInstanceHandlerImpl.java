/*
 * Handles a second launch of the application: it dismisses any splash screen, shows a localized
 * warning that an instance is already running, logs a marker line and always returns false.
 */
package nlk.basic;

import core.util.CoreOptionPane;
import core.util.CoreStarter;
import core.util.I18N;
import core.util.MultipleAppInstanceHandler;
import core.util.Splash;

import javax.swing.JOptionPane;

public class MultipleAppInstanceHandlerImpl implements MultipleAppInstanceHandler {
  public boolean checkIfMultipleInstancesShouldBeAllowed() {

    //
    // Inform user that there is already a running instance
    //

    if (Splash.CURRENT_SPLASH != null) {
      Splash.CURRENT_SPLASH.goAway();
    }

    I18N i18n = new I18N("nlk.basic.encodings.MultipleInstancesDialog");
    CoreOptionPane.showMessageDialog(CoreStarter.getStartupFrame(),
        i18n.getString("Multiple_Instances_Dialog_Message"), i18n.getString("Multiple_Instances_Dialog_Title"),
        JOptionPane.WARNING_MESSAGE);

    System.out.println("***** Multiple copies *****");

    return false;
  }
}
