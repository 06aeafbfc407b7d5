package core.base;

/**
 * Describes a menu (a sub-menu in a window's menu bar or in a popup): its text, its order among
 * its siblings (lower comes first) and its mnemonic key code (0 for none).
 */
public class MenuParams
{
   public MenuParams(String text, int order)
   {
      this(text, order, 0);
   }

   public MenuParams(String text, int order, int mnemonic)
   {
      _text = text;
      _order = order;
      _mnemonic = mnemonic;
   }

   public MenuParams(String text, int order, char mnemonic)
   {
      // Upper-cased because letter key codes equal upper-case characters: 'f' gives 70, the F key.
      this(text, order, (int)Character.toUpperCase(mnemonic));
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

   /**
    * Public fields, read directly by MenuNode.
    */
   public String _text;
   public int _order;
   public int _mnemonic;
}
