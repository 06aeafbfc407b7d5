package nlk.styleSheets.stylesEditor;

import core.base.Core;
import core.util.I18N;

import nlk.base.MIMEType;
import nlk.event.resourceViewerFactory.RegisterResourceViewerEvt;

/**
 * Module that registers one SSEditor as the viewer for the two style sheet MIME types once core
 * start-up has finished.
 */
public class SSEditorMod implements core.base.Module {

protected Core _core;
protected I18N _i18n;
public void initialize(Core core) throws Exception {
	_core = core;
	// Must run before initCompleted, because the SSEditor constructor reads _i18n from this
	// module.
	_i18n = new I18N("nlk.styleSheets.stylesEditor.encodings.SSEditor");//load internationalization strings
}

public String getName(){
	return "Styles Sheets Editor Module";
}

public String getVersion(){
	return "$Revision$";
}

public String getDescription(){
	return "This Module is responsible for registering the Style Sheet Editor with the Resource Viewer Factory.";
}

public void registerDSTypes() throws Exception{
}

public void registerPopupTypes() throws Exception{
	//this module does not register any popup types
}

public void addMenus()throws Exception{
	//this module does not add any menus
}

public void addEvtHandlers() throws Exception{
	//this module does not handle any module events
}

public void addDSInstances() throws Exception{
	//this module does not create any Data Structure instances
}

public void getFromCore()throws Exception{
	//this module doesn't need anything from the core
}

public void initCompleted(){
	// One editor instance is shared by both MIME type registrations.
	SSEditor ssEditor = new SSEditor(this, _core);
	RegisterResourceViewerEvt rrve = new RegisterResourceViewerEvt(this);
	rrve.mt = new MIMEType("x-cmapstylesheet", "x-storable");
	rrve.resViewer = ssEditor;
	// Each registration is posted in its own try, so a failure on the first type still lets the
	// second be registered.
	try{
		_core.postModuleEvt(rrve);
	}catch(Exception xcp){
		System.out.println("Exception while trying to register the Image jpeg Viewer with the ResourceViewerFactory.");
		xcp.printStackTrace();
	}
	// A new event is built for the second type rather than reusing the one already posted.
	rrve = new RegisterResourceViewerEvt(this);
	rrve.mt = new MIMEType("x-cmapstylesheetgroup", "x-storable");
	rrve.resViewer = ssEditor;
	try{
		_core.postModuleEvt(rrve);
	}catch(Exception xcp){
		System.out.println("Exception while trying to register the Image gif Viewer with the ResourceViewerFactory.");
		xcp.printStackTrace();
	}
}

public boolean okToTerminate(){
	return true;
}

public void preliminaryCleanup()throws Exception{
}

public void finalCleanup(){
}

public String getAuthorAddress(){
	return "author@mail.example";
}


}
