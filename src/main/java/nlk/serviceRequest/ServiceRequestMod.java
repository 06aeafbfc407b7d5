package nlk.serviceRequest;

import core.base.Core;
import core.base.Module;
import core.util.I18N;

import nlk.event.serviceRequest.ServiceRequestEvt;
import nlk.util.CMapSettings;

public class ServiceRequestMod implements Module
{
	protected Core _core;
	private I18N _i18N;
	private CMapSettings _cmapSettings;
	private Module _thisModule = this;

	public void initialize(Core inCore) throws Exception
	{
		// get i18n object for ServiceRequestMod
		initI18N();

		_core = inCore;
	}

	/**
	 * Lazy, because getDescription may be called before initialize.
	 */
	public void initI18N()
	{
		if(_i18N == null)
			_i18N = new I18N("nlk.serviceRequest.encodings.Resources");
	}

	public String getName()
	{
		return "ServiceRequestMod";
	}

	public String getVersion()
	{
		String rev = "$" + "Revision$";
		// Keeps the characters from index 11 up to two before the end, so the string must be at
		// least 13 characters long; a shorter one is returned as it is.
		if (rev.length() >= 13)
			rev = rev.substring(11, rev.length() - 2);
		return rev;
	}

	public String getDescription()
	{
		initI18N();
		return _i18N.getString("Module_Description");
	}

	public void registerDSTypes() throws Exception{}
	public void registerPopupTypes() throws Exception{}
	public void addMenus() throws Exception{}

	public void addEvtHandlers() throws Exception
	{
		int execType = 18;
		// The handler is named by string, so it must stay in step with handleServiceRequest and
		// its ServiceRequestEvt parameter.
		_core.registerForModuleEvt(this, new ServiceRequestEvt(), this, "handleServiceRequest", execType);
	}

	public void addDSInstances() throws Exception{}
	public void getFromCore() throws Exception{}

	public void initCompleted()
	{
		// Needs _core from initialize. The cast fails if the application settings are not
		// CMapSettings.
		_cmapSettings = (CMapSettings)_core.getAppSettings();
	}

	public boolean okToTerminate()
	{
		return true;
	}

	public void preliminaryCleanup() throws Exception{}
	public void finalCleanup(){}


	public String getAuthorAddress()
	{
		return "module.author@host.example";
	}

	// respond to application specific events
	public void handleServiceRequest(ServiceRequestEvt e)
	{
		System.out.println( "ServiceRequestMod::handleServiceRequest: e == " + e );
	}

}
