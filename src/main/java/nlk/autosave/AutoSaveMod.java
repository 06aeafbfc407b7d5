package nlk.autosave;

import core.base.Core;
import core.base.CoreDialog;
import core.event.ModuleEvt;
import core.util.EventSynchronizer;
import core.util.I18N;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

import nlk.event.autosave.AutoSaveNowEvt;
import nlk.event.profile.AddProfilePanelEvt;
import nlk.event.profile.AddProfilePanelRepEvt;
import nlk.profile.ProfileMod;
import nlk.profile.ProfilePanel;
import nlk.util.CMapSettings;
import nlk.util.WholeNumberField;

/**
 * Module that periodically posts an AutoSaveNowEvt and adds its
 * settings panel to the general profile tab.
 */
public class AutoSaveMod implements core.base.Module 
{
   /**
    * The *_KEY names are older setting keys. initCompleted reads one only when its dotted key is
    * absent, then removes it and rewrites the value under the dotted key.
    */
   public static final String AUTOSAVE_INTERVAL_KEY = "AUTOSAVE_INTERVAL_KEY";
   public static final String AUTOSAVE_INTERVAL = "autosave.interval";
   public static final String AUTOSAVE_ENABLED_KEY = "AUTOSAVE_ENABLED_KEY";
   public static final String AUTOSAVE_ENABLED = "autosave.enabled";

   /**
    * This required Module method serves as the constructor.
    *
    * @param core A reference to the core application.
    */
   public void initialize(Core core) throws Exception
   {
      initI18N();
      _core = core;
   }

   /**
    * Creates the resource bundle once, so getName and getDescription work whether or not
    * initialize has run.
    */
   public void initI18N()
   {
      if (_i18N == null)
         _i18N = new I18N("nlk.autosave.encodings.Resources");
   }

   /**
    * This required Module method returns the name of this Module.
    *
    * @return The name of this Module as a String
    */
   public String getName()
   {
      initI18N();
      return _i18N.getString("AutoSave_Module");
   }

   public String getVersion()
   {
      // The unexpanded keyword is 11 characters long and is returned unchanged. An expanded one
      // such as "$Revision: 1.5 $" drops its first 11 and last 2 characters, giving "1.5".
      String version = "$Revision$";
      // only strip the keyword when it has been expanded with a revision number
      if (version.length() >= 13)
         version = version.substring(11,version.length()-2);
      return version;
   }

   public String getDescription()
   {
      initI18N();
      return _i18N.getString("AutoSave_Description");
   }

   public void registerDSTypes() throws Exception {}

   public void registerPopupTypes() throws Exception {}

   public void addMenus() throws Exception {}

   public void addEvtHandlers() throws Exception {}

   public void addDSInstances() throws Exception {}

   /**
    * This core Module method is used by the Module's constructor.
    *
    * @throws Exception An exception is thrown if the Module
    *         cannot get all the objects it needs from the core.
    */
   public void getFromCore() throws Exception {}

   /**
    * This core module method is called once all
    * Modules have been loaded and they've all
    * had their getFromCore() method called.
    */
   public void initCompleted() 
   {
      initI18N();

      _cmapSettings = (CMapSettings) _core.getAppSettings();

      // indicates if the settings need to be saved
      boolean needToSaveSettings = false;

      // check for autosave interval setting
      Object value = _cmapSettings.get(AUTOSAVE_INTERVAL);

      // if couldn't find it, check old key
      if (value == null)
      {
         value = _cmapSettings.get(AUTOSAVE_INTERVAL_KEY);
         // if found it with old key, resave it and delete old value
         if (value != null)
         {
            needToSaveSettings = true;
            _cmapSettings.remove(AUTOSAVE_INTERVAL_KEY);
         }
      }

      // determine what type of value is being used, set interval appropriately
      if (value != null) {
         // if out of order, resave
         if (value instanceof Integer) {
            // Integer values are marked for resave so they are written back as strings. A String
            // that parses is kept without forcing a save.
            _saveInterval = ((Integer) value).intValue();
            needToSaveSettings = true;
         }
         else if (value instanceof String)
         {
            try {
               _saveInterval = Integer.parseInt(((String) value).trim());
            } 
            catch (NumberFormatException nfe) {
               // defaults to 1 if there is no saved, and set to save
               _saveInterval = 1;
               // Any unparsable text, blank included, falls back to 1 minute and is resaved.
               needToSaveSettings = true;
            }
         }
      }

      // this is potentially unnecessary code, since the ProfilePanels
      // are supposed to enforce this on their own... but to be safe, if it's invalid,
      // it will be changed to 1 minute and saved
      if (_saveInterval < 1)
      {
         // Clamps parsed values below 1, such as "0" or "-5", to 1 minute.
         _saveInterval = 1;
         needToSaveSettings = true;
      }

      // check for saving enabled property
      value = _cmapSettings.get(AUTOSAVE_ENABLED);

      // if coudn't find it, check old key
      if (value == null)
      {
         value = _cmapSettings.get(AUTOSAVE_ENABLED_KEY);
         // if found it with old key, resave and delete old key value
         if (value != null)
         {
            needToSaveSettings = true;
            _cmapSettings.remove(AUTOSAVE_ENABLED_KEY);
         }
      }

      // determine what type of value being used, set enabled appropriately
      if (value != null) {
         // if out of order, resave
         if (value instanceof Boolean) {
            // Boolean values are likewise rewritten as "yes" or "no" strings.
            _saveEnabled = ((Boolean) value).booleanValue();
            needToSaveSettings = true;
         }
         else if (value instanceof String)
         {
            String autoSaveEnabled = ((String) value).trim().toLowerCase();
            // Case and surrounding spaces are ignored. "true", "Yes" and "y" enable autosave,
            // while "no", "false" and anything else disable it.
            if (autoSaveEnabled.startsWith("t") || autoSaveEnabled.startsWith("y"))
               _saveEnabled = true;
            else
               _saveEnabled = false;
         }
      }

      // if no map has been saved yet and autosave is off, turn it on
      // and mark the settings to be saved
      value = _cmapSettings.get("saved_one_map");
      // While "saved_one_map" is absent, autosave is forced on, even over a stored "no".
      if (value == null && !_saveEnabled)
      {
         _saveEnabled = true;
         needToSaveSettings = true;
      }

      // save them if necessary
      if (needToSaveSettings)
      {
         // save back to the settings
         _cmapSettings.put(AUTOSAVE_INTERVAL, ""+_saveInterval);
         // Both settings are always stored as strings, which the String branches above read back
         // on the next start.
         _cmapSettings.put(AUTOSAVE_ENABLED, (_saveEnabled ? "yes" : "no"));
      }

      // register the profile panel
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.WEST;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.gridy = 1;
      gbc.insets = new Insets(13,13,0,13);
      // Places the panel in row 1 of the general profile tab.
      AddProfilePanelEvt evt = new AddProfilePanelEvt(_thisModule,new AutoSaveProfilePanel(),ProfileMod.GENERAL_PROFILE_TAB,gbc);
      try 
      {
         // Posts the add-panel event and waits for one reply. A missing reply becomes a
         // NullPointerException that the catch below only prints, so startup continues either way.
         EventSynchronizer eventSync = new EventSynchronizer(_core,_thisModule);
         eventSync.addEventToPost(evt);
         eventSync.addExpectedReplyEvent(new AddProfilePanelRepEvt());
         eventSync.setNrExpectedReplies(1);
         eventSync.setTimeout(10);
         eventSync.go(0L,17);

         AddProfilePanelRepEvt repEvent = (AddProfilePanelRepEvt)eventSync.getReplyEvent();
         if (repEvent == null)
            throw new NullPointerException("AddProfilePanelRepEvt");
         else
            if (repEvent._xcp != null)
               repEvent._xcp.printStackTrace();
      }
      catch (Exception xcp)
      {
         xcp.printStackTrace();
      }

      // if enabled, start the thread
      if (_saveEnabled) {
         // The thread is started only after the panel request has finished or failed.
         { _autoSaveThread = new Thread(new AutoSaveThread(), "AutoSave"); _autoSaveThread.start(); }
      }
  }

  public boolean okToTerminate() {
    return true;
  }

  /**
   * Interrupting ends AutoSaveThread's loop, because it checks the interrupt flag and restores
   * that flag when its sleep is interrupted.
   */
  public void preliminaryCleanup() throws Exception {
     // end the _autoSaveThread if it's alive
     if (_autoSaveThread != null)
     {
        if (_autoSaveThread.isAlive())
        _autoSaveThread.interrupt();
        _autoSaveThread = null;
     }
  }

  public void finalCleanup() {}
  
  public String getAuthorAddress() {
     return "autosave-author@mail.example";
  }

  /**
   * Defaults are a 1-minute interval with autosave off, until initCompleted applies the stored
   * settings.
   */
  protected int _saveInterval = 1;
  protected boolean _saveEnabled = false;
  protected Thread _autoSaveThread = null;

  private CMapSettings _cmapSettings;
  protected Core _core;
  private I18N _i18N;
  /**
   * Lets the inner classes pass the module itself where "this" would mean the inner instance.
   */
  private core.base.Module _thisModule = this;

  public class AutoSaveProfilePanel extends ProfilePanel
  {
     protected JCheckBox _chkEnabled;
     protected WholeNumberField _numField;

     public AutoSaveProfilePanel()
     {
        initPanel();
     }

     public void initPanel()
     {
        // labels
        JLabel enabledLabel = new JLabel(_i18N.getString("AutoSave_Enabled_Text"));
        setBorder(BorderFactory.createTitledBorder(_i18N.getString("AutoSave_Enabled_Text")));
        // Shows the values current at construction; initializeValues refreshes them later.
        _chkEnabled = new JCheckBox("",_saveEnabled);
        JLabel intervalLabel = new JLabel(_i18N.getString("AutoSave_Interval_Text"));
        _numField = new WholeNumberField(_saveInterval,3);
        JLabel minutesLabel = new JLabel(_i18N.getString("AutoSave_Interval_Minutes_Text"));

        // add stuff to panel
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 0.0d;
        gbc.weighty = 1.0d;
        gbc.insets = new Insets(0,10,5,0);
        // gridx is advanced before the first add, so column 0 stays empty and the checkbox sits in
        // column 1.
        gbc.gridx++;
        add(_chkEnabled,gbc);
        gbc.insets = new Insets(0,3,5,0);
        gbc.gridx++;
        add(intervalLabel,gbc);
        intervalLabel.setOpaque(true);
        gbc.insets = new Insets(0,7,5,0);
        gbc.gridx++;
        add(_numField,gbc);
        gbc.insets = new Insets(0,3,5,10);
        gbc.gridx++;
        // Only the last column takes extra width, keeping the controls packed to the left.
        gbc.weightx = 1.0;
        add(minutesLabel,gbc);
     }

     public void initializeValues(CoreDialog parent)
     {
        _chkEnabled.setSelected(_saveEnabled);
        _numField.setValue(_saveInterval);
     }

     /**
      * Does nothing unless a value changed. Otherwise it replaces the thread, because a running
      * thread reads the interval only once. An interval of zero or less is still stored, but it
      * turns autosave off.
      */
     public ModuleEvt okSelected (CoreDialog parent) throws Exception
     {
        boolean bEnabled = _chkEnabled.isSelected();
        int iInterval = _numField.getValue();
        if (bEnabled != _saveEnabled || iInterval != _saveInterval)
        {
           // kill the thread
           if (_autoSaveThread != null)
           {
              _autoSaveThread.interrupt();
              _autoSaveThread = null;
           }

           // save the saving check
           _saveInterval = iInterval;
           _cmapSettings.put(AUTOSAVE_INTERVAL,""+_saveInterval);
           if (_saveInterval <= 0)
              _saveEnabled = false;
           else
              _saveEnabled = bEnabled;
           _cmapSettings.put(AUTOSAVE_ENABLED,(_saveEnabled ? "yes" : "no"));

           // best to start it again
           if (_saveEnabled)
           	{ _autoSaveThread = new Thread(new AutoSaveThread(), "AutoSave"); _autoSaveThread.start(); }
        }
        return null;
     }
  }

  public class AutoSaveThread implements Runnable
  {
     public AutoSaveThread() { }
     public void run()
     {
        long lLastTime = System.currentTimeMillis();
        long lCurrTime = lLastTime;
        long lTimeChange = 0;
        // Read once at thread start and converted to milliseconds, e.g. 5 minutes gives 300000.
        long lSaveIntervalMS = _saveInterval*1000*60;
        AutoSaveNowEvt ase = null;
        // The loop also ends when _saveEnabled becomes false.
        while (_saveEnabled && !Thread.currentThread().isInterrupted())
        {
           lCurrTime = System.currentTimeMillis();
           lTimeChange = lCurrTime - lLastTime;
           // The first post comes only after a full interval. Until then the thread sleeps for the
           // remaining time, e.g. 300000 - 120000 = 180000 ms.
           if (lTimeChange > lSaveIntervalMS)
           {
              lLastTime = lCurrTime;
              ase = new AutoSaveNowEvt(_thisModule);
              // A failed post is printed and does not stop later saves.
              try { _core.postModuleEvt(ase); }
              catch (Exception xcp){ xcp.printStackTrace(); }
           }
           else
              try
              {
                 Thread.sleep(lSaveIntervalMS-lTimeChange);
              }
              catch (java.lang.InterruptedException ie) { Thread.currentThread().interrupt(); }
              catch (Exception e) { /* ignored */ }
        }
     }
  }
}
