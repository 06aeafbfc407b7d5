package core.base;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;

/**
 * A floating tool window. enablePalettes(false) hides every palette that is showing (for
 * instance during a full-screen presentation) and enablePalettes(true) shows them again.
 */
public class CorePalette extends JDialog
{
   public CorePalette()
   {
      // A null owner makes the palette a top-level utility window that no frame owns.
      super((Window)null);
      setType(Window.Type.UTILITY);
      setModal(false);
      synchronized (_palettes)
      {
         _palettes.add(this);
      }
   }

   /** Shows the palette unless palettes are disabled, in which case it appears when they are enabled. */
   public void setVisible(boolean visible)
   {
      synchronized (_palettes)
      {
         // A show request made while palettes are disabled is only recorded; enablePalettes(true)
         // carries it out.
         if (visible && !_enabled)
         {
            _hiddenByDisable = true;
            return;
         }
         _hiddenByDisable = false;
      }
      super.setVisible(visible);
   }

   public void dispose()
   {
      synchronized (_palettes)
      {
         _palettes.remove(this);
      }
      super.dispose();
   }

   public static void enablePalettes(boolean enable)
   {
      List<CorePalette> all;
      synchronized (_palettes)
      {
         if (_enabled == enable)
            return;
         _enabled = enable;
         // Works on a copy so that the Swing calls below run without holding the lock.
         all = new ArrayList<CorePalette>(_palettes);
      }
      for (CorePalette p : all)
      {
         if (!enable && p.isVisible())
         {
            p.hideForDisable();
         }
         else if (enable && p._hiddenByDisable)
            p.setVisible(true);
      }
   }

   public static boolean arePalettesEnabled()
   {
      return _enabled;
   }

   /**
    * Calls JDialog's setVisible directly, because the override would reset _hiddenByDisable to
    * false.
    */
   private void hideForDisable()
   {
      super.setVisible(false);
      _hiddenByDisable = true;
   }

   private boolean _hiddenByDisable = false;
   private static boolean _enabled = true;
   private static final List<CorePalette> _palettes = new ArrayList<CorePalette>();
}
