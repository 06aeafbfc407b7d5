package nlk.resourceViewerFactory;

import nlk.event.resourceViewerFactory.RegisterResourceViewerEvt;
import nlk.event.resourceViewerFactory.ShowResourceInComponentEvt;
import nlk.event.resourceViewerFactory.ShowResourceInWindowEvt;

/**
 * The requests the resource viewer factory module answers: a viewer registering for a MIME type,
 * and a resource to show in a component or in a window. The module registers these handlers with
 * the Core for the matching events.
 */
public interface RVFListener
{
   /**
    * A viewer announces the MIME types it shows.
    */
   public void HandleRegisterResourceViewer(RegisterResourceViewerEvt evt);

   /**
    * The caller places the returned component itself.
    */
   public void HandleShowResourceInComponent(ShowResourceInComponentEvt event);

   /**
    * The viewer shows the resource in a window of its own.
    */
   public void HandleShowResourceInWindow(ShowResourceInWindowEvt event);
}
