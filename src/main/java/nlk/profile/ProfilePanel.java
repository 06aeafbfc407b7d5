package nlk.profile;

import core.base.CoreDialog;
import core.event.ModuleEvt;

import javax.swing.JPanel;

/**
 * One page of the preferences dialog. Modules add their panels to the profile module with an
 * AddProfilePanelEvt; every time the dialog opens the profile module calls
 * {@link #initializeValues} on each panel so it shows the current settings, and when the user
 * chooses OK the dialog calls {@link #okSelected} on each panel in turn. A panel stores its values
 * there and may return an event, which the profile module posts once every panel has accepted.
 * A panel that rejects its entry throws: a {@link VetoCloseException} keeps the dialog open
 * silently (the panel has already told the user), any other exception is shown as a message.
 */
public abstract class ProfilePanel extends JPanel
{
   /**
    * Values are loaded in initializeValues each time the dialog opens, not here, so a panel built
    * once still shows the current settings.
    */
   public ProfilePanel()
   {
      super();
   }

   /**
    * Loads the panel's fields from the current settings, before the dialog is shown.
    * @param parent the dialog about to show the panel.
    */
   public abstract void initializeValues(CoreDialog parent);

   /**
    * Stores the panel's fields when the user chooses OK.
    * @param parent the dialog being closed.
    * @return an event to post once all panels have accepted, or null.
    * @throws Exception when an entry is invalid; the dialog stays open.
    */
   public abstract ModuleEvt okSelected(CoreDialog parent) throws Exception;

   /**
    * Thrown by {@link ProfilePanel#okSelected} to keep the dialog open without a further message.
    */
   public static class VetoCloseException extends Exception
   {
      /**
       * The panel has already told the user why, so the dialog stays open without another message.
       */
      public VetoCloseException()
      {
         super();
      }

      /**
       * The message is not shown to the user; as with the plain constructor, the dialog just stays
       * open.
       */
      public VetoCloseException(String msg)
      {
         super(msg);
      }
   }
}
