package core.exception;

import edu.cyverix.exception.GenericXcp;

/**
 * Thrown when a window is not (or no longer) one of the core's open windows.
 */
public class InvalidWndXcp extends GenericXcp
{
   public InvalidWndXcp()
   {
      super();
   }

   /**
    * msg goes to GenericXcp as given; the other form passes none.
    */
   public InvalidWndXcp(String msg)
   {
      super(msg);
   }
}
