package core.exception;

import edu.cyverix.exception.GenericXcp;

/**
 * Thrown when a window type was never registered with the core.
 */
public class InvalidWndTypeXcp extends GenericXcp
{
   public InvalidWndTypeXcp()
   {
      super();
   }

   /**
    * msg goes to GenericXcp as given; the other form passes none.
    */
   public InvalidWndTypeXcp(String msg)
   {
      super(msg);
   }
}
