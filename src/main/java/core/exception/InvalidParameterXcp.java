package core.exception;

import edu.cyverix.exception.GenericXcp;

/**
 * Thrown by the core when an argument is null or otherwise unusable.
 */
public class InvalidParameterXcp extends GenericXcp
{
   public InvalidParameterXcp()
   {
      super();
   }

   /**
    * msg goes to GenericXcp as given; the other form passes none.
    */
   public InvalidParameterXcp(String msg)
   {
      super(msg);
   }
}
