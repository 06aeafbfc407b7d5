/*
 * Implements the framework's module lifecycle: initialize stores the Core and loads the module's
 * I18N bundle, and initCompleted later uses both to post an AddProfilePanelEvt carrying a new
 * ConfigurationsProfilePanel with a localized title. The other registration, menu, handler and
 * cleanup hooks are empty.
 */
package nlk.extensions;

import core.base.Core;
import core.util.I18N;

import nlk.event.profile.AddProfilePanelEvt;
import nlk.extensions.gui.ConfigurationsProfilePanel;

/**
 * the ExtensionsMod
 */
public class ExtensionsMod implements core.base.Module {


	public void initialize(Core core) throws Exception {
		_core = core;
		_i18N = new I18N("nlk.extensions.encodings.ExtensionsMod");
	}


	public void registerDSTypes() throws Exception {
	}

	public void registerPopupTypes() throws Exception {
	}



	public void addDSInstances() throws Exception {
	}


	public void getFromCore() throws Exception {
	}


	/**
	 * Depends on initialize having run first, since both _core and _i18N are assigned there and
	 * are null until then.
	 */
	public void initCompleted() {

		// post an add profile panel event
		AddProfilePanelEvt evt =
		    new AddProfilePanelEvt(
		        this,
		        new ConfigurationsProfilePanel(_i18N),
		        _i18N.getString("configurationsPanelTitle"),
		        0
		    );

		// A failed post is only printed, so startup goes on without the panel instead of aborting.
		try {
			_core.postModuleEvt(evt);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}



	public String getName() {
		return "ConfigurationsMod";
	}

	public String getVersion() {
		return "$Revision$";
	}

	public String getDescription() {
		return "Configurations Mod";
	}



	/**
	 * Always true, so this module never holds up shutdown.
	 */
	public boolean okToTerminate() {
		return true;
	}


	public void preliminaryCleanup() throws Exception {
	}


	public void finalCleanup() {
	}



	/**
	 * Returns the email address for bug reports.
	 */
	public String getAuthorAddress() {
		return "developer@mail.example";
	}


	public void addMenus() throws Exception {
	}


	public void addEvtHandlers() throws Exception {
	}



	// private methods

	private void log(String msg) {
		System.out.println("[ExtensionsMod] " + msg);
	}



	// private members

	/** pointer back to the Core-framework */
	protected Core _core = null;

	// l18n resource bundle
	private I18N _i18N;

}
