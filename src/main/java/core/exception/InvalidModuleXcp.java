package core.exception;

import edu.cyverix.exception.GenericXcp;

/**
 * Thrown when a module reference is null or the module is not loaded in the core.
 */
public class InvalidModuleXcp extends GenericXcp
{
   public InvalidModuleXcp()
   {
      super();
   }

   /**
    * msg goes to GenericXcp as given; the other form passes none.
    */
   public InvalidModuleXcp(String msg)
   {
      super(msg);
   }
}
