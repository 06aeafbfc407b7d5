package core.exception;

import edu.cyverix.exception.GenericXcp;

/**
 * Thrown when a menu item path names no item of the menu it is looked up in.
 */
public class InvalidMenuItemXcp extends GenericXcp
{
   public InvalidMenuItemXcp()
   {
      super();
   }

   /**
    * msg goes to GenericXcp as given; the other form passes none.
    */
   public InvalidMenuItemXcp(String msg)
   {
      super(msg);
   }
}
