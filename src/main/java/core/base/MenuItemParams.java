package core.base;

import javax.swing.KeyStroke;

/**
 * Describes a menu item: its text, its order among its siblings (lower comes first), its
 * mnemonic key code (0 for none) and its short-cut key (null for none).
 */
public class MenuItemParams
{
   public MenuItemParams(String text, int order)
   {
      this(text, order, 0, null);
   }

   public MenuItemParams(String text, int order, int mnemonic)
   {
      this(text, order, mnemonic, null);
   }

   public MenuItemParams(String text, int order, char mnemonic)
   {
      // Letter key codes equal the upper-case character, so 'o' and 'O' both give 79, the code of
      // the O key.
      this(text, order, (int)Character.toUpperCase(mnemonic), null);
   }

   public MenuItemParams(String text, int order, KeyStroke accelerator)
   {
      this(text, order, 0, accelerator);
   }

   /**
    * Every other constructor ends here; text may be null, as for a separator.
    */
   public MenuItemParams(String text, int order, int mnemonic, KeyStroke accelerator)
   {
      _text = text;
      _order = order;
      _mnemonic = mnemonic;
      _accelerator = accelerator;
   }

   public String getText()
   {
      return _text;
   }

   public int getOrder()
   {
      return _order;
   }

   public int getMnemonic()
   {
      return _mnemonic;
   }

   public KeyStroke getAccelerator()
   {
      return _accelerator;
   }

   /**
    * Public fields, read directly by MenuNode rather than through the getters.
    */
   public String _text;
   public int _order;
   public int _mnemonic;
   public KeyStroke _accelerator;
}
