package nlk.spchker;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * The party that starts a Spchker and hears back from it: the Spchker asks it for the frame that
 * owns the spelling dialog and to place that dialog, and tells it when checking is done, when it
 * cannot run (with a message for the user) or when loading the dictionaries failed.
 */
public interface SpchkerCaller
{
   /** Checking has finished. */
   public void SpchkerDone();

   /** The Spchker cannot start; msg says why. */
   public void SpchkerCannotRun(String msg);

   /** Loading the dictionaries failed with xcp. */
   public void SpchkerXcp(Exception xcp);

   /** @return the frame that owns the spelling dialog. */
   public JFrame getParentFrame();

   /** Places the spelling dialog on screen. */
   public void centerSpchkDialog(JDialog spchkdlg);
}
