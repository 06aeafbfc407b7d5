package core.exception;

import edu.cyverix.exception.GenericXcp;

/**
 * Thrown by EventSynchronizer when a posted event reached no handler, so no reply can come.
 */
public class NoReplyEvtXcp extends GenericXcp
{
   public NoReplyEvtXcp()
   {
      super();
   }

   /**
    * msg goes to GenericXcp as given; the other form passes none.
    */
   public NoReplyEvtXcp(String msg)
   {
      super(msg);
   }
}
