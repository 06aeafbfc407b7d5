package core.event;

import core.base.BaseEvt;
import core.base.Core;
import core.base.Module;
import core.exception.EvtHandlersFailedXcp;
import core.exception.InvalidParameterXcp;

/**
 * Base of every event that modules exchange through the Core.
 * <p>
 * The owner module is the module that created (and usually posts) the event. A handler answers
 * a request by building a reply event and calling {@link #reply(ModuleEvt)} on the request: the
 * reply then records the request as its originating event and the request's owner as its
 * originating module, and is posted through the same Core that delivered the request (an event
 * that is no reply originates from its own owner). A request
 * made with doPrivateReply set gets its replies delivered to its owner module only; otherwise
 * replies are broadcast to every handler registered for them.
 */
public class ModuleEvt extends BaseEvt
{
   private static final long serialVersionUID = 1L;

   public ModuleEvt(Module ownerModule)
   {
      // Without a private reply, replies are broadcast.
      this(ownerModule, false);
   }

   public ModuleEvt(Module ownerModule, boolean doPrivateReply)
   {
      _ownerModule = ownerModule;
      _doPrivateReply = doPrivateReply;
   }

   /** The module that created this event (may be null). */
   public Module getOwnerModule()
   {
      return _ownerModule;
   }

   /** For a reply, the request it answers; null for an event not posted through reply. */
   public ModuleEvt getOriginatingEvt()
   {
      return _originatingEvt;
   }

   /**
    * The module the event comes from: for a reply, the owner module of the request it answers;
    * for any other event, its own owner module (the module that posted it).
    */
   public Module getOriginatingModule()
   {
      // For a reply, the request's owner is returned even when it is null; there is no fall-back
      // to this event's own owner.
      return (_originatingEvt != null) ? _originatingModule : _ownerModule;
   }

   public boolean isPrivateReply()
   {
      return _doPrivateReply;
   }

   /** The core this event was last posted through, or null if it was never posted. */
   public Core getCore()
   {
      return _core;
   }

   /** Called by the Core as the event is posted. */
   public void setCore(Core core)
   {
      _core = core;
   }

   /**
    * Answers this event with replyEvt. The reply is marked as originating from this event and
    * from this event's owner module, then posted: to the owner module only when this event asked
    * for a private reply, to every registered handler otherwise. Failures of the reply's
    * handlers are printed, not thrown, so the replying handler carries on.
    */
   public void reply(ModuleEvt replyEvt)
   {
      if (replyEvt == null)
         return;
      // Set before posting, so handlers of the reply already see the request and its owner.
      replyEvt._originatingEvt = this;
      replyEvt._originatingModule = _ownerModule;
      // Falls back to the default core when this event was never posted.
      Core core = (_core != null) ? _core : Core.getDefaultCore();
      if (core == null)
      {
         System.err.println("ModuleEvt.reply: " + getClass().getName()
                            + " was never posted through a Core; reply dropped");
         return;
      }
      try
      {
         // A private reply needs an owner to deliver to; with no owner, the reply is broadcast.
         if (_doPrivateReply && _ownerModule != null)
            core.postModuleEvtToModule(_ownerModule, replyEvt);
         else
            core.postModuleEvt(replyEvt);
      }
      catch (EvtHandlersFailedXcp xcp)
      {
         // Printed, not thrown, so failing reply handlers do not abort the handler that replied.
         xcp.printStackTrace();
      }
      catch (InvalidParameterXcp xcp)
      {
         xcp.printStackTrace();
      }
   }

   public String toString()
   {
      return getClass().getName() + "[owner=" +
         (_ownerModule == null ? "null" : _ownerModule.getClass().getName()) + "]";
   }

   /**
    * All transient fields are lost on serialization; only _doPrivateReply survives here, so a
    * deserialized event has no owner, core or originating event.
    */
   public transient Module _ownerModule;
   protected boolean _doPrivateReply;
   protected transient ModuleEvt _originatingEvt = null;
   protected transient Module _originatingModule = null;
   protected transient Core _core = null;
}
