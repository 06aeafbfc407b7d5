package core.base;

/** Describes a separator line placed, by its order, among the items of a menu. */
public class MenuSeparatorParams extends MenuItemParams
{
   public MenuSeparatorParams(int order)
   {
      // No text; placed among its siblings by order only.
      super(null, order);
   }
}
