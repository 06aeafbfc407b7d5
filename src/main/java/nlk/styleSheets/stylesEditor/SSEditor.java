/*
 * Supplies the editing view for style sheet resources, given a URL or a resource reader.
 * Reader-based requests take the ResourceInfo and URL from the reader and pass them to the
 * matching URL overload, which takes the MIME type from the info. Each component request that has
 * a URL ends in a new SSEditorComponent. Overloads taking a Resource object return null. Window
 * requests return null as well; the URL variant first starts a background thread that shows a
 * warning dialog. The dialog text comes from the owning module's I18N, so the module must be
 * initialized before this viewer is built.
 */
package nlk.styleSheets.stylesEditor;

import core.base.Core;
import core.util.CoreOptionPane;
import core.util.I18N;
import core.util.ProgressReporter;

import java.net.URL;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

import nlk.base.MIMEType;
import nlk.base.Resource;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.resourceViewers.ResourceViewer;
import nlk.resourceViewers.ResourceWnd;

public class SSEditor implements ResourceViewer{




protected SSEditorMod _mod = null;
protected Core _core = null;
private I18N _i18n;

public SSEditor(SSEditorMod mod, Core core){
	_mod = mod;
	_core = core;
	// The I18N is read once, here, so the module's initialize call must already have set it. If it
	// was still null, the warning thread later fails on getString.
	_i18n=_mod._i18n;
}

	public JComponent getComponentWithDisplayedResource(URL url, MIMEType mt, ProgressReporter progressListener, String viewHint, Hashtable viewObjects) {
		return new SSEditorComponent(url,mt, progressListener, viewHint);
	}

	public JComponent getComponentWithDisplayedResource(Resource resource, ResourceInfo resInfo, ProgressReporter progressReporter, String viewHint, Hashtable viewObjects) {
		return null;
	}

	public JComponent getComponentWithDisplayedResource(ResourceReader resReader, ProgressReporter progressReporter, String viewHint, Hashtable viewObjects) {
		// Any exception from the reader or from the delegate call is printed, and the caller gets
		// null instead of a component.
		try{
			ResourceInfo resInfo = resReader.getResourceInfo();
			URL url = resReader.getURLToResource();
			return getComponentWithDisplayedResource(url, resInfo, progressReporter, viewHint, viewObjects);
		}catch(Exception xcp){
			xcp.printStackTrace();
			return null;
		}
	}

	public JComponent getComponentWithDisplayedResource(Resource resource, MIMEType mt, ProgressReporter progressReporter, String viewHint, Hashtable viewObjects) {
		return null;
	}

	public JComponent getComponentWithDisplayedResource(URL url, ResourceInfo resInfo, ProgressReporter progressReporter, String viewHint, Hashtable viewObjects) {
		// resInfo must be non-null; its MIME type reference is handed to the component unchanged.
		MIMEType mt = resInfo.getResourceMIMETypeRef();
		return new SSEditorComponent(url,mt, progressReporter, viewHint);
	}

	public ResourceWnd getWindowWithDisplayedResource(URL url, ResourceInfo resInfo, ProgressReporter progressReporter, String viewHint, Hashtable viewObjects) {
		// editing in a separate window is not supported; tell the user after a short delay
		final Thread thrd=new Thread(new Runnable(){
			public void run(){
			try{
				// The caller gets null at once while this thread waits 100 ms. An interrupted
				// sleep is swallowed, and the dialog is still shown.
				Thread.currentThread().sleep(100);
			}catch(Exception e){}
			CoreOptionPane pane=new CoreOptionPane(_i18n.getString("toolsName"),_i18n.getString("imposibleToEdit"),JOptionPane.WARNING_MESSAGE);
			pane.showMessage();
			}
		});
		thrd.start();
		return null;
	}

	public ResourceWnd getWindowWithDisplayedResource(Resource resource, ResourceInfo resInfo, ProgressReporter progressReporter, String viewHint, Hashtable viewObjects) {
			return null;

	}

	public ResourceWnd getWindowWithDisplayedResource(ResourceReader resReader, ProgressReporter progressReporter, String viewHint, Hashtable viewObjects) {
		try{
			ResourceInfo resInfo = resReader.getResourceInfo();
			URL url = resReader.getURLToResource();
			// A successful read ends in the URL variant, so the warning dialog appears here too. A
			// failed read prints the exception and returns null without a dialog.
			return getWindowWithDisplayedResource(url, resInfo, progressReporter, viewHint, viewObjects);
		}catch(Exception xcp){
			xcp.printStackTrace();
			return null;
		}
	}

}
