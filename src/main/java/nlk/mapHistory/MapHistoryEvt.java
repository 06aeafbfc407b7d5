package nlk.mapHistory;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.util.CMapComponent;

/**
 * A request to the map-history (recorder) module: key names the command ("changeState", "play",
 * "pause", "stop", "next", "prev", "first", "last", ...), time the playback period in
 * milliseconds for the commands that play, and _cmapComp the map concerned (null for the map in
 * focus of the current window).
 */
public class MapHistoryEvt extends ModuleEvt
{
   /** Dummy constructor, for registering the handler. */
   public MapHistoryEvt()
   {
      // A null module: this instance only names the event type when its handler is registered.
      super(null);
   }

   public MapHistoryEvt(Module module)
   {
      // Fill in key, and where needed _cmapComp and time, before posting.
      super(module);
   }

   /** The map whose recording is concerned; null means the map in focus. */
   public CMapComponent _cmapComp = null;
   /** The command. */
   public String key = null;
   /** The playback period in milliseconds, or null for the default. */
   public Integer time = null;
}
