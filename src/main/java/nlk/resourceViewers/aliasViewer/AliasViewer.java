/*
 * Shows an alias resource by resolving it to its target and handing the display work to other
 * handlers through posted events, blocking until one reply event arrives. Reader-based and
 * ResourceInfo-based overloads first obtain a Resource and then call the Resource overloads, which
 * do the real work. A target inside the system is resolved to a ResourceReader by
 * getTargetResReader. An external-file target is passed on as its URL, with a cloned resource info
 * carrying the target's MIME type. The URL overloads reject every call, and all methods share the
 * module and core set in the constructor.
 */
package nlk.resourceViewers.aliasViewer;

import core.base.Core;
import core.util.EventSynchronizer;
import core.util.ProgressReporter;

import edu.cyverix.exception.GenericXcp;

import java.net.URL;
import java.util.Hashtable;

import nlk.base.AliasResource;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.Resource;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.event.resourceViewerFactory.ResourceCompShownEvt;
import nlk.event.resourceViewerFactory.ResourceWndShownEvt;
import nlk.event.resourceViewerFactory.ShowResourceInComponentEvt;
import nlk.event.resourceViewerFactory.ShowResourceInComponent_ResReaderEvt;
import nlk.event.resourceViewerFactory.ShowResourceInComponent_URL_ResInfoEvt;
import nlk.event.resourceViewerFactory.ShowResourceInWindowEvt;
import nlk.event.resourceViewerFactory.ShowResourceInWnd_ResReaderEvt;
import nlk.event.resourceViewerFactory.ShowResourceInWnd_URL_ResInfoEvt;
import nlk.exception.InvalidParameterXcp;
import nlk.exception.resio.ResourceIdNotFoundXcp;
import nlk.exception.resio.ServerNotFoundXcp;
import nlk.resourceViewers.ResourceWnd;

public class AliasViewer implements nlk.resourceViewers.ResourceViewer
{
	public AliasViewer(core.base.Module mod, core.base.Core core)
	{
		_mod  = mod;
	_core = core;
	}

	/*
	 *  Resolves the alias target to a reader by asking the resource manager
	 */
	public ResourceReader getTargetResReader(AliasResource alias, ProgressReporter progressReporter) throws GenericXcp
	{
		ResourceReader rr = null;
		if(alias == null)
		{
			throw new InvalidParameterXcp("alias == null");
		}
		// The project id is passed on without a null check, while a missing resource id or server
		// id stops the lookup.
		ObjectId resId = alias.getTargetResourceIdRef();
		ObjectId prjId = alias.getTargetProjectId();
		ObjectId svrId = alias.getTargetServerId();
		// The resource id is tested first, so when both ids are null the caller gets
		// ResourceIdNotFoundXcp rather than ServerNotFoundXcp.
		if(resId == null)
		{
			throw new ResourceIdNotFoundXcp();
		}
		else if(svrId == null)
		{
			throw new ServerNotFoundXcp();
		}
		try
		{
			// The reader request names the target server, project and resource and passes the
			// fixed strings "guest" as user and password.
			GetResourceReaderEvt grre = new GetResourceReaderEvt(_mod, svrId, prjId, resId, "guest", "guest", progressReporter);
			EventSynchronizer eventSync = new EventSynchronizer(_core, _mod);
			eventSync.addEventToPost(grre);
			eventSync.addExpectedReplyEvent(new GetResourceReaderRepEvt());
			// Exactly one GetResourceReaderRepEvt is awaited, and getReplyEvent below is read as
			// that single reply.
			eventSync.setNrExpectedReplies(1);
			eventSync.setTimeout(-1);
			eventSync.go(0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
			GetResourceReaderRepEvt grrre = (GetResourceReaderRepEvt)eventSync.getReplyEvent();
			// A failure reported inside the reply is rethrown here and then funnelled through the
			// catch below, so callers see it as a GenericXcp like any other error from the
			// exchange.
			if(grrre._exception != null)
			{
				throw grrre._exception;
			}
			else
			{
				rr = grrre._resourceReader;
			}
		}
		catch(Exception xcp)
		{
			throw GenericXcp.convertToGeneric(xcp);
		}
		return rr;
	}

	/*
	*  ResourceViewer implementation
	*/
	public javax.swing.JComponent getComponentWithDisplayedResource(URL url, MIMEType mt, ProgressReporter progressListener, String viewHint, Hashtable viewObjects) throws GenericXcp
	{
		// Aliases can only be shown from a Resource object, so both URL forms refuse the request.
		throw(new InvalidParameterXcp("Alias url not supported"));
	}
	public javax.swing.JComponent getComponentWithDisplayedResource(URL url, ResourceInfo resInfo, ProgressReporter progressReporter, String viewHint, Hashtable viewObjects) throws GenericXcp
	{
		throw(new InvalidParameterXcp("Alias url not supported"));
	}
	public javax.swing.JComponent getComponentWithDisplayedResource(Resource resource, MIMEType mt, ProgressReporter progressReporter, String viewHint, Hashtable viewObjects) throws GenericXcp
	{
		if(resource == null)
		{
			throw(new InvalidParameterXcp("Resource = null"));
		}
		// This cast sits outside any try block, so a non-alias resource fails with
		// ClassCastException instead of a converted GenericXcp.
		AliasResource alias = (AliasResource)resource;
		ShowResourceInComponentEvt showResourceEvt = null;
		// An internal target is resolved now, and its reader is posted; an external file goes by
		// URL with no lookup.
		if(!alias.isTargetExternalFile())
		{
			ResourceReader rr = getTargetResReader(alias, progressReporter);
			ShowResourceInComponent_ResReaderEvt resReaderEvt = new ShowResourceInComponent_ResReaderEvt(_mod, true);
			resReaderEvt.resReader = rr;
			resReaderEvt.viewHints = viewHint;
			resReaderEvt.progressReporter = progressReporter;
			showResourceEvt = resReaderEvt;
		}
		else
		{
			ShowResourceInComponent_URL_ResInfoEvt urlEvt = new ShowResourceInComponent_URL_ResInfoEvt(_mod, true);
			urlEvt.url = alias.getTargetURL();
			try
			{
				// The MIME type is replaced on a clone, leaving the object returned by
				// getResourceInfoRef unchanged, so the viewer receives the target's type while the
				// alias keeps its own.
				ResourceInfo aliasRI = (ResourceInfo)(alias.getResourceInfoRef().clone());
				// The target's type is read from the alias info under ALIAS_TARGET_MIMETYPE_KEY; a
				// non-MIMEType value there fails the cast and is converted by the catch below.
				aliasRI.setResourceMIMETypeRef((MIMEType)(alias.getResourceInfoRef().get(ResourceInfo.ALIAS_TARGET_MIMETYPE_KEY)));
				urlEvt.resInfo = aliasRI;
				showResourceEvt = urlEvt;
			}
			catch(Exception xcp)
			{
				throw GenericXcp.convertToGeneric(xcp);
			}
		}
		javax.swing.JComponent comp = null;
		try
		{
			EventSynchronizer eventSync = new EventSynchronizer(_core, _mod);
			eventSync.addEventToPost(showResourceEvt);
			// Component requests are answered by ResourceCompShownEvt, whose component field
			// becomes the return value.
			eventSync.addExpectedReplyEvent(new ResourceCompShownEvt());;
			eventSync.setNrExpectedReplies(1);
			eventSync.setTimeout(-1);
			eventSync.go(0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
			ResourceCompShownEvt rwse = (ResourceCompShownEvt)eventSync.getReplyEvent();
			// As in getTargetResReader, an error carried by the reply is rethrown so it leaves as
			// a GenericXcp.
			if(rwse._xcp != null)
			{
				throw rwse._xcp;
			}
			else
			{
				comp = rwse.component;
			}
		}
		catch(Exception xcp)
		{
			throw GenericXcp.convertToGeneric(xcp);
		}
		return comp;
	}
	public javax.swing.JComponent getComponentWithDisplayedResource(Resource resource, ResourceInfo resInfo, ProgressReporter progressReporter, String viewHint, Hashtable viewObjects) throws GenericXcp
	{
		if(resource == null)
		{
			throw(new InvalidParameterXcp("Resource = null"));
		}
		// With no resource info the MIME type stays null, and the call is still forwarded rather
		// than refused.
		MIMEType mt  = null;
		if(resInfo != null)
		{
			mt = resInfo.getResourceMIMETypeRef();
		}
		return getComponentWithDisplayedResource(resource, mt, progressReporter, viewHint, viewObjects);
	}
	public javax.swing.JComponent getComponentWithDisplayedResource(ResourceReader resReader, ProgressReporter progressReporter, String viewHint, Hashtable viewObjects) throws GenericXcp
	{
		if(resReader == null)
		{
			throw(new InvalidParameterXcp("ResourceReader = null"));
		}
		Resource resource = null;
		try
		{
			// Only IOException from readResource is converted here; other exceptions pass through
			// unchanged.
			resource = resReader.readResource();
		}
		catch(java.io.IOException xcp)
		{
			throw GenericXcp.convertToGeneric(xcp);
		}
		// The info is taken from the same reader after reading, and its MIME type, or null, is
		// forwarded with the resource.
		ResourceInfo resInfo = resReader.getResourceInfo();
		MIMEType mt = null;
		if(resInfo != null)
		{
			mt = resInfo.getResourceMIMETypeRef();
		}
		return getComponentWithDisplayedResource(resource, mt, progressReporter, viewHint, viewObjects);
	}

	public nlk.resourceViewers.ResourceWnd getWindowWithDisplayedResource(URL url, ResourceInfo resInfo, ProgressReporter progressReporter, String viewHint, Hashtable viewObjects) throws GenericXcp
	{
		throw(new InvalidParameterXcp("Alias url not supported"));
	}
	public nlk.resourceViewers.ResourceWnd getWindowWithDisplayedResource(Resource resource, ResourceInfo resInfo, ProgressReporter progressReporter, String viewHint, Hashtable viewObjects) throws GenericXcp
	{
		if(resource == null)
		{
			throw(new InvalidParameterXcp("Resource = null"));
		}
		AliasResource alias = (AliasResource)resource;
		ShowResourceInWindowEvt showResourceEvt = null;
		if(!alias.isTargetExternalFile())
		{
			ResourceReader rr = getTargetResReader(alias, progressReporter);
			// Only the window path inspects the resolved target's type, and only for internal
			// targets; external-file targets skip this check.
			ResourceInfo ri = rr.getResourceInfo();
			MIMEType mt = ri.getResourceMIMETypeRef();
			// A target whose major MIME type is "x-nlk-project" is refused before any show event
			// is posted.
			if(mt.getMajorType().equals("x-nlk-project"))
			{
				throw(new InvalidParameterXcp("Can't return a Folder resource in a Component."));
			}
			ShowResourceInWnd_ResReaderEvt resReaderEvt = new ShowResourceInWnd_ResReaderEvt(_mod, true);
			resReaderEvt.resReader = rr;
			resReaderEvt.viewHints = viewHint;
			resReaderEvt.progressReporter = progressReporter;
			resReaderEvt._bSetVisible = false;

			showResourceEvt = resReaderEvt;
		}
		else
		{
			ShowResourceInWnd_URL_ResInfoEvt urlEvt = new ShowResourceInWnd_URL_ResInfoEvt(_mod, true);
			urlEvt.url = alias.getTargetURL();
			try
			{
				ResourceInfo aliasRI = (ResourceInfo)(alias.getResourceInfoRef().clone());
				aliasRI.setResourceMIMETypeRef((MIMEType)(alias.getResourceInfoRef().get(ResourceInfo.ALIAS_TARGET_MIMETYPE_KEY)));
				urlEvt.resInfo = aliasRI;
				showResourceEvt = urlEvt;
			}
			catch(Exception xcp)
			{
				throw GenericXcp.convertToGeneric(xcp);
			}
		}
		ResourceWnd resWnd = null;
		try
		{
			EventSynchronizer eventSync = new EventSynchronizer(_core, _mod);
			eventSync.addEventToPost(showResourceEvt);
			// Window requests are answered by ResourceWndShownEvt, whose resWnd field is returned.
			eventSync.addExpectedReplyEvent(new ResourceWndShownEvt());;
			eventSync.setNrExpectedReplies(1);
			eventSync.setTimeout(-1);
			eventSync.go(0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
			ResourceWndShownEvt rwse = (ResourceWndShownEvt)eventSync.getReplyEvent();
			if(rwse._xcp != null)
			{
				// An error in the reply is rethrown and converted by the catch below.
				throw rwse._xcp;
			}
			else
			{
				resWnd = rwse.resWnd;
			}
		}
		catch(Exception xcp)
		{
			throw GenericXcp.convertToGeneric(xcp);
		}
		return resWnd;
	}
	public nlk.resourceViewers.ResourceWnd getWindowWithDisplayedResource(ResourceReader resReader, ProgressReporter progressReporter, String viewHint, Hashtable viewObjects) throws GenericXcp
	{
		if(resReader == null)
		{
			throw(new InvalidParameterXcp("ResourceReader = null"));
		}
		Resource resource = null;
		try
		{
			resource = resReader.readResource();
		}
		catch(java.io.IOException xcp)
		{
			throw GenericXcp.convertToGeneric(xcp);
		}
		// The reader's resource info goes to the Resource overload, which works from the alias
		// itself.
		return getWindowWithDisplayedResource(resource, resReader.getResourceInfo(), progressReporter, viewHint, viewObjects);
	}

	/*
	*  members
	*/
	protected core.base.Module _mod = null;
	/**
	 * Both fields are set by the constructor and used to build every EventSynchronizer and event
	 * this viewer posts.
	 */
	protected core.base.Core _core    = null;
}
