package core.exception;

import edu.cyverix.exception.GenericXcp;

/**
 * Thrown when the core cannot instantiate or initialise a window of a registered type.
 */
public class WndCreationXcp extends GenericXcp
{
   public WndCreationXcp()
   {
      super();
   }

   /**
    * msg goes to GenericXcp as given; the other form passes none.
    */
   public WndCreationXcp(String msg)
   {
      super(msg);
   }
}
