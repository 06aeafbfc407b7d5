/*
 * Fetches the resource behind one CBR suggestion on a separate thread and asks the core to show
 * it. It posts a reader request with the suggestion's server, project and resource ids, then
 * blocks until one reply arrives. Next it posts a show-in-window event for the returned reader
 * with the CMap view hint. Each failure is printed to standard error with the suggestion label and
 * is not rethrown.
 */
package nlk.cbr;

import core.base.Core;
import core.util.EventSynchronizer;

import nlk.base.ResourceReader;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.event.resourceViewerFactory.ShowResourceInWnd_ResReaderEvt;

public class OpenResourceThread extends Thread
{
	private Core _core;
	private core.base.Module _module;
	private CBRSuggestion _suggestion;

	public OpenResourceThread(Core core, core.base.Module module, CBRSuggestion suggestion)
	{
		_core = core;
		_module = module;
		_suggestion = suggestion;
	}



	public void run()
	{
		try
		{
			// The request uses fixed guest credentials and a null final argument.
			GetResourceReaderEvt getResourceReaderEvt =
				new GetResourceReaderEvt(_module, _suggestion.getServerId(), _suggestion.getProjectId(), _suggestion.getResourceId(), "guest", "guest", null);

			EventSynchronizer eventSync = new EventSynchronizer(_core, _module);
			eventSync.addEventToPost(getResourceReaderEvt);
			eventSync.addExpectedReplyEvent(new GetResourceReaderRepEvt());
			eventSync.setNrExpectedReplies(1);
			eventSync.setTimeout(-1);
			// Runs synchronously on a non-Swing thread, so the wait for the reply blocks only this
			// thread.
			eventSync.go(0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

			GetResourceReaderRepEvt repEvt = (GetResourceReaderRepEvt) eventSync.getReplyEvent();

			// A null reader marks a failed request. The reply's exception is printed, and nothing
			// is shown.
			if (repEvt._resourceReader == null)
			{
				System.err.println("CBR Module (openResource): An error occurred when accessing the selected resource '" + _suggestion.getLabel() + "'");
				repEvt._exception.printStackTrace();
				return;
			}

			ResourceReader rr = repEvt._resourceReader;

			try
			{
				ShowResourceInWnd_ResReaderEvt showResourceEvt = new ShowResourceInWnd_ResReaderEvt(_module);
				showResourceEvt.resReader = rr;
				showResourceEvt.viewHints = "CMap";
				_core.postModuleEvt(showResourceEvt);
			}
			catch (Exception xcp)
			{
				System.err.println("CBR Module (openResource): An error occurred when accessing the selected resource '" + _suggestion.getLabel() + "'");
				xcp.printStackTrace();
			}
		}
		catch (Exception xcp)						//catches any other exception
		{
			System.err.println("CBR Module (openResource): An error occurred when accessing the selected resource '" + _suggestion.getLabel() + "'");
			xcp.printStackTrace();
		}
	}

}
