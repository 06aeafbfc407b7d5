package core.exception;

import edu.cyverix.exception.GenericXcp;

/**
 * Thrown when the core holds no module of the given name.
 */
public class InvalidModuleNameXcp extends GenericXcp
{
   public InvalidModuleNameXcp()
   {
      super();
   }

   /**
    * msg goes to GenericXcp as given; the other form passes none.
    */
   public InvalidModuleNameXcp(String msg)
   {
      super(msg);
   }
}
