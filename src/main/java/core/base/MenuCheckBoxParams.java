/*
 * Adds a selected flag to a menu item description; the shorter constructors pass mnemonic 0 and a
 * null accelerator to the full one.
 */
package core.base;

import javax.swing.KeyStroke;

/** Describes a check-box menu item; selected is its initial state. */
public class MenuCheckBoxParams extends MenuItemParams
{
   public MenuCheckBoxParams(String text, int order, boolean selected)
   {
      this(text, order, 0, null, selected);
   }

   public MenuCheckBoxParams(String text, int order, int mnemonic, boolean selected)
   {
      this(text, order, mnemonic, null, selected);
   }

   public MenuCheckBoxParams(String text, int order, int mnemonic, KeyStroke accelerator,
                             boolean selected)
   {
      // MenuItemParams keeps the text, order, mnemonic and accelerator, so only the flag is stored
      // here.
      super(text, order, mnemonic, accelerator);
      _selected = selected;
   }

   public boolean _selected;
}
