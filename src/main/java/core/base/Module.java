package core.base;

/**
 * A module of the application. The Core loads each module named in the module list, creates it
 * with its public no-argument constructor and then calls, for all modules in list order, one
 * phase at a time: initialize, registerDSTypes, registerPopupTypes, addMenus, addEvtHandlers,
 * addDSInstances, getFromCore and finally initCompleted. Every module has registered its handlers
 * before the first getFromCore, so a module may post requests to other modules from getFromCore
 * on. On exit it asks every module okToTerminate, then calls preliminaryCleanup and finalCleanup.
 */
public interface Module
{
   /** Serves as the constructor: the module keeps the core it is given. */
   public void initialize(Core core) throws Exception;

   public String getName();

   public String getVersion();

   public String getDescription();

   public String getAuthorAddress();

   /**
    * Called after initialize; the declaration order of these methods is not their call order.
    */
   public void registerDSTypes() throws Exception;

   public void registerPopupTypes() throws Exception;

   /**
    * Called after addDSInstances. By then every module has registered its handlers, so requests
    * may be posted from here.
    */
   public void getFromCore() throws Exception;

   public void addDSInstances() throws Exception;

   public void addMenus() throws Exception;

   public void addEvtHandlers() throws Exception;

   /** Called once every module has been loaded and has gone through the phases above. */
   public void initCompleted();

   /** Asked before the application exits; a false answer keeps the application running. */
   public boolean okToTerminate();

   /**
    * Called only after every module has answered okToTerminate, and before finalCleanup.
    */
   public void preliminaryCleanup() throws Exception;

   /**
    * Declares no exceptions, so failures here must be handled inside.
    */
   public void finalCleanup();
}
