package core.base;

import java.util.ArrayList;
import java.util.List;

/**
 * A small module for the core tests: it records the start-up phases the Core takes it through
 * and keeps the Core it was initialised with. Subclasses register their handlers in
 * addEvtHandlers and addMenus.
 */
public class TestModule implements Module
{
   /**
    * Keeps the Core so a test can check which Core initialised the module; the phase is recorded
    * after it is stored.
    */
   public void initialize(Core core) throws Exception
   {
      _core = core;
      _phases.add("initialize");
   }

   public String getName()
   {
      // The simple class name, so each subclass reports a name of its own.
      return getClass().getSimpleName();
   }

   public String getVersion()
   {
      return "1";
   }

   public String getDescription()
   {
      return "core test module";
   }

   public String getAuthorAddress()
   {
      return "";
   }

   public void registerDSTypes() throws Exception
   {
      _phases.add("registerDSTypes");
   }

   public void registerPopupTypes() throws Exception
   {
      _phases.add("registerPopupTypes");
   }

   public void getFromCore() throws Exception
   {
      _phases.add("getFromCore");
   }

   public void addDSInstances() throws Exception
   {
      _phases.add("addDSInstances");
   }

   public void addMenus() throws Exception
   {
      _phases.add("addMenus");
   }

   public void addEvtHandlers() throws Exception
   {
      _phases.add("addEvtHandlers");
   }

   public void initCompleted()
   {
      _phases.add("initCompleted");
   }

   public boolean okToTerminate()
   {
      // Never holds up termination, so a shutdown in a test always goes on to the cleanup phases.
      return true;
   }

   public void preliminaryCleanup() throws Exception
   {
      _phases.add("preliminaryCleanup");
   }

   public void finalCleanup()
   {
      _phases.add("finalCleanup");
   }

   public Core _core;
   /**
    * Phase names in the order the Core called them, one entry per call, so a repeated phase shows
    * up twice.
    */
   public final List<String> _phases = new ArrayList<String>();
}
