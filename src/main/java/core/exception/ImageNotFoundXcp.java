package core.exception;

import edu.cyverix.exception.GenericXcp;

/**
 * Thrown by ImageLoader when no image resource of the given name exists.
 */
public class ImageNotFoundXcp extends GenericXcp
{
   /**
    * Messages go to GenericXcp as given; this form passes none.
    */
   public ImageNotFoundXcp()
   {
      super();
   }

   /**
    * msg goes to GenericXcp as given; the other form passes none.
    */
   public ImageNotFoundXcp(String msg)
   {
      super(msg);
   }
}
