/*
 * Plugs spell checking into the host core as a Module. It adds a Tools/SpellChecker menu item to
 * CMapWnd windows and listens for spell-check requests and map pre-save events. Each of the three
 * handlers wraps a spell-checkable in a SpellCheckHelper and calls check. initialize stores the
 * core and the I18N bundle, which later methods use. initCompleted then sets up DictionaryManager,
 * posts the options profile panel and loads the check-on-save flag. Options persist as
 * "spellChecker.*" string settings, and _bCheckOnSave mirrors the check-on-save flag for the
 * pre-save handler.
 */
package nlk.spellChecker;

import core.base.Core;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.base.Module;
import core.event.MenuItemChosenEvt;
import core.util.I18N;
import core.util.SysUtils;

import java.awt.Frame;
import java.io.File;

import nlk.cmap.CMapWnd;
import nlk.event.cmap.CMapSaveMapPreEvt;
import nlk.event.profile.AddProfilePanelEvt;
import nlk.event.spellChecker.SpellCheckReqEvt;
import nlk.util.CMapComponent;
import nlk.util.CMapSettings;

public class SpellCheckerMod implements Module{
	/**
	 * Resolved under the settings working directory by locatePersonalDictsDir; it shares its value
	 * with the application constant below, but the two are located by different means.
	 */
	public final static String PERSONAL_DICTS_DIRNAME = "dictionaries";
	/**
	 * Looked up first as a packaged file and then under several relative paths in
	 * locateAppDictsDir.
	 */
	public final static String APPLICATION_DICTS_DIRNAME = "dictionaries";

	/**
	 * Used by both addMenus and addEvtHandlers, so the handler is found only while both use the
	 * same path.
	 */
	public final static String MENU_PATH = "Tools/SpellChecker";
	
	/**
	 * _core and _i18n are dereferenced by addMenus, initCompleted and the settings methods, so
	 * this must run before any of them.
	 */
	public void initialize(Core core) throws Exception{
		_core = core;
		_i18n = new I18N("nlk.spellChecker.encodings.SpellCheckerMod");
	};
	 
	public void registerDSTypes() throws Exception{
	}
	
	public void registerPopupTypes() throws Exception{
	};
	
	public void addDSInstances() throws Exception{
	};
	
	public void getFromCore() throws Exception{
	};
	public void initCompleted(){
		// Either directory may be null: the personal one if mkdirs fails, the application one if
		// no candidate path exists; both are passed on unchanged.
		DictionaryManager.initialize(this.locateAppDictsDir(), this.locatePersonalDictsDir());
		
		AddProfilePanelEvt evt = new AddProfilePanelEvt(this, 
				new SpellingOptionsProfilePanel(this), 
				_i18n.getString("SpOptsProfPanel_Title"), 
				0);
		// A failure to post the panel is printed and ignored, so the check-on-save setup and the
		// save registration below still happen.
		try{
			_core.postModuleEvt(evt);
		} catch(Exception ex){
			ex.printStackTrace();
		}
		
		_bCheckOnSave = false;
		String sTmp = "false";
		CMapSettings cmapSettings = (CMapSettings)_core.getAppSettings();
		if(cmapSettings != null){
			// The new key wins; the legacy editor key is read only when the new key is absent.
			sTmp = (String)cmapSettings.get("spellChecker.checkOnSave");
			if(sTmp == null){
				// Maintaining backwards compatibility this value is inherited from the editor
				sTmp = (String)cmapSettings.get("editor.onsave.spellcheck");
			}
			// Any case and surrounding whitespace is accepted, e.g. " TRUE " trims and lowercases
			// to "true" and enables the flag. Only a true value is written back, so a false legacy
			// value is never copied to the new key.
			if(sTmp != null && sTmp.trim().toLowerCase().equals("true")){
				_bCheckOnSave = true;
				// store regardless in this form of the value:
				cmapSettings.put("spellChecker.checkOnSave", Boolean.toString(_bCheckOnSave));
			}
		}
		
		
		// Unlike the two asynchronous registrations in addEvtHandlers, this one requests
		// synchronous handling off the Swing thread.
		_core.registerForModuleEvt(this, new CMapSaveMapPreEvt(), this, "handleCMapSaveMapPreEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
	}

	public String getName(){
		return "SpellCheckerMod";
	}

	public String getVersion(){
		return "$Revision$";
	};
	
	public String getDescription(){
		return "MySpell based SpellCheckerMod";
	};
	
	public boolean okToTerminate(){
		return true;
	};
	
	public void preliminaryCleanup() throws Exception{
	};
	
	public void finalCleanup(){
	};

	public String getAuthorAddress(){
		return "maintainer@mail.example";
	};
	public void addMenus() throws Exception{
		String menuText = _i18n.getString("SpChkMod_MenuText");
		MenuItemParams mip = new MenuItemParams(
				menuText, 
				3000, 
				80);
			_core.addWndMenuItem(this, "CMapWnd", MENU_PATH, mip);
		
	}
	/**
	 * The window type and MENU_PATH must match those passed to addWndMenuItem in addMenus.
	 */
	public void addEvtHandlers() throws Exception{
		_core.registerForWndMenuItemEvt(this, "CMapWnd", 
				MENU_PATH, 
				new MenuItemChosenEvt(),
				this,
				"handleMenuItemChosenEvt",
				Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD);

		_core.registerForModuleEvt(this, new SpellCheckReqEvt(), this, "handleSpellCheckReqEvt", Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD);
	};
	
	public void handleMenuItemChosenEvt(MenuItemChosenEvt evt){
		// The cast relies on the menu item being registered only for "CMapWnd" windows; the map
		// checked is whichever component has focus.
		CMapWnd cmw = (CMapWnd) evt.menuContainer;
		CMapComponent cmc = cmw.getCMapComponentInFocus();
		Frame parentFrame = cmw.getDialogParentFrame();
		
		ConceptMapSpellCheckable cmSpellCheck = new ConceptMapSpellCheckable(cmc, this);
		SpellCheckHelper helper = new SpellCheckHelper(this, cmSpellCheck);
		helper.setDialogParent(parentFrame);
		helper.check();
	}
	
	public void handleSpellCheckReqEvt(SpellCheckReqEvt evt){
		// Lets other modules spell-check any spell-checkable they supply, with their own dialog
		// parent.
		SpellCheckHelper helper = new SpellCheckHelper(this, evt._spellCheckable);
		helper.setDialogParent(evt._dialogParent);
		helper.check();
	}
	
	public void handleCMapSaveMapPreEvt(CMapSaveMapPreEvt e){
		// Returns without checking when check-on-save is off or the event carries no map
		// component.
		if(!_bCheckOnSave)
			return;
		
		CMapComponent cmc = e._cmapComp;
		if(cmc == null)
			return;

		ConceptMapSpellCheckable cmSpellCheck = new ConceptMapSpellCheckable(cmc, this, false);
		SpellCheckHelper helper = new SpellCheckHelper(this, cmSpellCheck);
		CoreWnd cwnd = cmc.getContainingCoreWnd();
		// The dialog parent is set only when the component sits inside a core window; otherwise
		// the helper keeps whatever parent it had.
		if(cwnd != null)
			helper.setDialogParent(cwnd.getDialogParentFrame());
		helper.check(false);
	}
	
	/**
	 * 	@return: The directory where the personal dictionaries are created
	 */
	public String locatePersonalDictsDir(){
		// Builds <working directory>/dictionaries, creating any missing parent directories. It
		// returns null if mkdirs fails and an absolute path otherwise; e.g. working directory
		// /home/u/prof gives /home/u/prof/dictionaries.
		CMapSettings cms = (CMapSettings)_core.getAppSettings();
		String profileDir = cms.getWorkingDirectory();
		String aux = profileDir + File.separator + PERSONAL_DICTS_DIRNAME;
		
		File dirAux = new File(aux);
		if(!dirAux.exists()){
			boolean success = dirAux.mkdirs();
			if(!success){
				System.out.println("SpellCheckerMod :: problems creating the directory for the personal dictionaries: [" + aux + "]");
				return null;
			}
		}
		return dirAux.getAbsolutePath();
	}
	
	/**
	 * Tries the packaged location, then five relative paths in order, keeping the first existing
	 * directory and logging each miss; returns null if none exist.
	 */
	public String locateAppDictsDir(){
		String sep = File.separator;
		String appDictionariesDir = null;
		
		// Check for installed package location
		File dirAux = SysUtils.locatePackagedFile(APPLICATION_DICTS_DIRNAME);
		if(dirAux.exists() && dirAux.isDirectory())
			appDictionariesDir = dirAux.getAbsolutePath();

		// Otherwise try a series of relative paths, first match wins
		if(appDictionariesDir == null){
			// Relative paths resolve against the process working directory, and getAbsolutePath
			// keeps the "..": run from /opt/app/bin, this gives /opt/app/bin/../dictionaries.
			String aux = ".."+ sep + APPLICATION_DICTS_DIRNAME;
			dirAux = new File(aux);
			if(dirAux.exists() && dirAux.isDirectory())
				appDictionariesDir = dirAux.getAbsolutePath();
			else{
				log("Dictionaries directory not found in [" + aux + "]");
			}
		}

		if(appDictionariesDir == null){
			String aux = "Contents" + sep + "Resources" + sep + APPLICATION_DICTS_DIRNAME;
			dirAux = new File(aux);
			if(dirAux.exists() && dirAux.isDirectory())
				appDictionariesDir = dirAux.getAbsolutePath();
			else{
				log("Dictionaries directory not found in [" + aux + "]");
			}
		}

		if(appDictionariesDir == null){
			String aux = ".." + sep + "nlk" + sep + "spellChecker" + sep + APPLICATION_DICTS_DIRNAME;
			dirAux = new File(aux);
			if(dirAux.exists() && dirAux.isDirectory())
				appDictionariesDir = dirAux.getAbsolutePath();
			else{
				log("Dictionaries directory not found in [" + aux + "]");
			}
		}

		if(appDictionariesDir == null){
			String aux = ".." + sep + "src" + sep + "main" + sep + "resources" + sep + "nlk" + sep + "spellChecker" + sep + APPLICATION_DICTS_DIRNAME;
			dirAux = new File(aux);
			if(dirAux.exists() && dirAux.isDirectory())
				appDictionariesDir = dirAux.getAbsolutePath();
			else{
				log("Dictionaries directory not found in [" + aux + "]");
			}
		}

		if(appDictionariesDir == null){
			String aux = ".." + sep + "build-gradle" + sep + "resources" + sep + "main" + sep + "nlk" + sep + "spellChecker" + sep + APPLICATION_DICTS_DIRNAME;
			dirAux = new File(aux);
			if(dirAux.exists() && dirAux.isDirectory())
				appDictionariesDir = dirAux.getAbsolutePath();
			else{
				log("Dictionaries directory not found in [" + aux + "]");
			}
		}

		if(appDictionariesDir == null){
			String aux = ".." + sep + "build" + sep + "resources" + sep + "main" + sep + "nlk" + sep + "spellChecker" + sep + APPLICATION_DICTS_DIRNAME;
			dirAux = new File(aux);
			if(dirAux.exists() && dirAux.isDirectory())
				appDictionariesDir = dirAux.getAbsolutePath();
			else{
				log("Dictionaries directory not found in [" + aux + "]");
			}
		}
		
		return appDictionariesDir;
	}
	
	/**
	 * Starts from a fresh SpellingOptions with every flag false and overrides each flag whose key
	 * is stored. Boolean.parseBoolean yields true only for "true" in any case, so a missing or
	 * other value leaves the flag false.
	 */
	protected SpellingOptions getSpellingOptions(){
		CMapSettings cms = CMapSettings.getCMapSettings();
		SpellingOptions opts = new SpellingOptions();
		String aux = (String)cms.get("spellChecker.ignoreCase");
		if(aux != null){
			try{
				opts.setIgnoreCase(Boolean.parseBoolean(aux));
			} catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
		aux =(String)cms.get("spellChecker.ignoreNumbers");
		if(aux != null){
			try{
				opts.setIgnoreNumbers(Boolean.parseBoolean(aux));
			} catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
		aux =(String)cms.get("spellChecker.ignoreUppercase");
		if(aux != null){
			try{
				opts.setIgnoreUppercase(Boolean.parseBoolean(aux));
			} catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
		// Read from the stored setting rather than _bCheckOnSave, and without the legacy editor
		// key used in initCompleted.
		aux =(String)cms.get("spellChecker.checkOnSave");
		if(aux != null){
			try{
				opts.setCheckOnSave(Boolean.parseBoolean(aux));
			} catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
		return opts;
	}
	
	/**
	 * Writes all four keys as "true"/"false" and updates _bCheckOnSave, so the next pre-save event
	 * uses the new value without a restart.
	 */
	protected void setSpellingOptions(SpellingOptions spellOpts){
		CMapSettings cms = CMapSettings.getCMapSettings();
		cms.put("spellChecker.ignoreCase", Boolean.toString(spellOpts.getIgnoreCase()));
		cms.put("spellChecker.ignoreNumbers", Boolean.toString(spellOpts.getIgnoreNumbers()));
		cms.put("spellChecker.ignoreUppercase", Boolean.toString(spellOpts.getIgnoreUppercase()));
		cms.put("spellChecker.checkOnSave", Boolean.toString(spellOpts.getCheckOnSave()));
		_bCheckOnSave = spellOpts.getCheckOnSave();
	}

	private void log(String msg){
		System.out.println("[SpellCheckerMod] " + msg);
	}
//	Instance variables:
	protected Core _core = null;
	protected I18N _i18n;
	/**
	 * Read by handleCMapSaveMapPreEvt; set in initCompleted and setSpellingOptions.
	 */
	protected boolean _bCheckOnSave = false;
}
