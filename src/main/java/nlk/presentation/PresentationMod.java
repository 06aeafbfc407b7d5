/*
 * Plugs a presentation builder into the concept-map editor as a core module: it registers menu
 * entries and event handlers with the Core, stores each map's presentation list as a separately
 * saved "presentation" part, and attaches a PresentationBuilderPanel to a map window's side panel.
 * Per-map state lives in the ConceptMap's transient table under "presentation" (the
 * PresentationList, filled by readData and read by getData) and "presentation.part.panel" (the
 * builder panel, set by createPresentationSidePanel and looked up by the slide commands and event
 * handlers). One full-screen viewer is shared by all maps; builders interrupted by another
 * presentation are stacked in vFSList and resumed in reverse order when the later one closes.
 * While that viewer exists, resource windows are opened hidden and then placed relative to the
 * viewer's screen. initialize must run before the registration methods, since they all use _core.
 */
package nlk.presentation;

import core.base.Core;
import core.base.CorePalette;
import core.base.CorePopup;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.base.MenuSeparatorParams;
import core.event.MenuItemChosenEvt;
import core.util.CoreOptionPane;
import core.util.EventSynchronizer;
import core.util.I18N;
import core.util.ScreenInfo;
import core.util.SysUtils;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import nlk.base.ConceptMap;
import nlk.base.GraphicalResourceLink;
import nlk.base.ObjectId;
import nlk.base.PartReader;
import nlk.base.PartWriter;
import nlk.base.PartWriterData;
import nlk.base.ResourceLink;
import nlk.base.ResourceReader;
import nlk.base.ResourceReference;
import nlk.cmap.CMapWnd;
import nlk.cmapSidePanel.CMapSidePanel;
import nlk.cmapSidePanel.CMapSidePanelButton;
import nlk.event.cmap.CMapDSChangedEvt;
import nlk.event.cmap.CMapDeselectAllEntitiesEvt;
import nlk.event.cmap.CMapEntityDeletedEvt;
import nlk.event.cmap.CMapEntityTextModifiedEvt;
import nlk.event.cmap.CMapSetMapEditModeEvt;
import nlk.event.cmap.CMapVectorOfEntitiesDeletedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelButtonActivatedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelCreatedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelEvt;
import nlk.event.cmapSidePanel.CMapSidePanelShownEvt;
import nlk.event.resourceManager.GetResourceReaderViaHeuristicEvt;
import nlk.event.resourceManager.GetResourceReaderViaHeuristicRepEvt;
import nlk.event.resourceManager.PartReaderRegistrationEvt;
import nlk.event.resourceManager.PartWriterRegistrationEvt;
import nlk.event.resourceViewerFactory.ResourceWndShownEvt;
import nlk.event.resourceViewerFactory.ShowResourceInWindowEvt;
import nlk.event.resourceViewerFactory.ShowResourceInWnd_ResReaderEvt;
import nlk.util.CMapComponent;
import nlk.util.CMapComponentWndInterface;
import nlk.util.DeleteResourcePart;

/**
 * Acts as the module, the part writer and the part reader at once, so getFromCore passes the same
 * instance both as registrant and as the writer or reader.
 */
public class PresentationMod 	implements core.base.Module, PartWriter, PartReader
{
	public PresentationMod()
	{
		// _thisModule is the reference handed to each PresentationBuilderPanel created in
		// createPresentationSidePanel.
		_thisModule = this;

		// Bundles the I18N messages.
		_i18n = new I18N("nlk.presentation.encodings.PresentationMod");

		// The closed icon marks the side-panel button when it is created and after
		// postEnableEditMode; the open icon replaces it in postDisableEditMode.
		_presPanelClosedBtn = new ImageIcon(getClass().getResource("images/PresentationClosed.gif"));
		_presPanelOpenBtn = new ImageIcon(getClass().getResource("images/PresentationOpen.gif"));

	}

	// Module methods *********************************************************
	public void initialize(Core c) throws Exception
	{
		// Every registration and event method below goes through this Core, so initialize must run
		// before them.
		_core = c;
	}

	public String getName()
	{
		return _i18n.getString("Module_Name");
	}

	public String getVersion()
	{
		// For a keyword string of at least 13 characters the first 11 and the last 2 characters
		// are cut off, e.g. "$Revision: 1.5 $" (16 chars) gives substring(11, 14) = "1.5"; the
		// unexpanded literal here is only 10 characters long and is returned unchanged.
		String version = "$Revision$";
		if (version.length() >= 13)
			version = version.substring(11, version.length() - 2);
		return version;
	}

	public String getDescription()
	{
		return _i18n.getString("Module_Description");
	}

	public void registerDSTypes() throws Exception {
	}

	public void registerPopupTypes() throws Exception {
		// The popup type must exist before addMenus attaches items to "PresentationPopup" and
		// addEvtHandlers subscribes to them.
		_core.registerPopupType("PresentationPopup");
	}

	public void addMenus() throws Exception {
		// Add Sub Menu for the Presentation Builder.
		MenuItemParams mip = new MenuSeparatorParams(
			Integer.parseInt(_i18n.getString("Tools_PresentationBuilder_Separator_Order")));
		// Each order value comes from the resource bundle through Integer.parseInt, so a
		// non-numeric entry throws NumberFormatException, which leaves addMenus and skips every
		// later item.
		_core.addWndMenuItem(this, "CMapWnd", "Tools/PresentationSeparator", mip);

		mip = new MenuItemParams(_i18n.getString("Tools_PresentationBuilder_Menu_Text"),
								 Integer.parseInt(_i18n.getString("Tools_PresentationBuilder_Menu_Order")),
								 SysUtils.getKeyCode(_i18n.getString("Tools_PresentationBuilder_Menu_Mnemonic")));
		// The spec "Tools/PresentationBuilder" is matched again in handleMenuItemChosenEvents, so
		// the two strings must stay the same (compared case-insensitively).
		_core.addWndMenuItem(this, "CMapWnd", "Tools/PresentationBuilder", mip);

		mip = new MenuItemParams(_i18n.getString("PresentationPopup_StartFullScreen_Text"),
								 Integer.parseInt(_i18n.getString("PresentationPopup_StartFullScreen_Order")));
		// Popup item ids registered here are the menuSpec values that handleMenuItemChosenEvents
		// dispatches on.
		_core.addPopupMenuItem(this, "PresentationPopup", "startFullScreen", mip);

		mip = new MenuItemParams(_i18n.getString("PresentationPopup_StartPreview_Text"),
								 Integer.parseInt(_i18n.getString("PresentationPopup_StartPreview_Order")));
		_core.addPopupMenuItem(this, "PresentationPopup", "startPreview", mip);

		mip = new MenuSeparatorParams( Integer.parseInt(_i18n.getString("PresentationPopup_Separator_1_Order")));
		_core.addPopupMenuItem(this, "PresentationPopup", "PresentationPopupSeparator1", mip);

		mip = new MenuItemParams(_i18n.getString("PresentationPopup_AddSlide_Text"),
								 Integer.parseInt(_i18n.getString("PresentationPopup_AddSlide_Order")));
		_core.addPopupMenuItem(this, "PresentationPopup", "AddSlide", mip);

		mip = new MenuItemParams(_i18n.getString("PresentationPopup_InsertSlide_Text"),
								 Integer.parseInt(_i18n.getString("PresentationPopup_InsertSlide_Order")));
		_core.addPopupMenuItem(this, "PresentationPopup", "InsertSlide", mip);

		mip = new MenuItemParams(_i18n.getString("PresentationPopup_UpdateSlide_Text"),
								 Integer.parseInt(_i18n.getString("PresentationPopup_UpdateSlide_Order")));
		_core.addPopupMenuItem(this, "PresentationPopup", "UpdateSlide", mip);

		mip = new MenuItemParams(_i18n.getString("PresentationPopup_RenameSlide_Text"),
								 Integer.parseInt(_i18n.getString("PresentationPopup_RenameSlide_Order")));
		_core.addPopupMenuItem(this, "PresentationPopup", "RenameSlide", mip);

		mip = new MenuItemParams(_i18n.getString("PresentationPopup_Delete_Text"),
								 Integer.parseInt(_i18n.getString("PresentationPopup_Delete_Order")));
		_core.addPopupMenuItem(this, "PresentationPopup", "Delete", mip);
		// Copy and Paste are built but not added to the popup.
		mip = new MenuItemParams(_i18n.getString("PresentationPopup_Copy_Text"),
								Integer.parseInt(_i18n.getString("PresentationPopup_Copy_Order")));

		mip = new MenuItemParams(_i18n.getString("PresentationPopup_Paste_Text"),
								Integer.parseInt(_i18n.getString("PresentationPopup_Paste_Order")));


	}

	public void addEvtHandlers() throws Exception
	{
		// Every handler registered below uses this one mode: synchronous and off the Swing event
		// thread.
		int execTypeNonSwing = Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD;
		MenuItemChosenEvt mice = new MenuItemChosenEvt();

		// handle delete events from conceptMap Editor
		_core.registerForModuleEvt(this, new CMapEntityDeletedEvt(),
									this, "handleEntityDeletedEvt", execTypeNonSwing);

		_core.registerForModuleEvt(this, new CMapEntityTextModifiedEvt(),
									this, "handleEntityTextModifiedEvt", execTypeNonSwing);

		// Subscribe for the Presentation Builder popup additional menu items
		_core.registerForPopupMenuItemEvt(this, "PresentationPopup", "startFullScreen", mice,
							this, "handleMenuItemChosenEvents", execTypeNonSwing);
		_core.registerForPopupMenuItemEvt(this, "PresentationPopup", "startPreview", mice,
							this, "handleMenuItemChosenEvents", execTypeNonSwing);

		_core.registerForPopupMenuItemEvt(this, "PresentationPopup", "AddSlide", mice,
							this, "handleMenuItemChosenEvents", execTypeNonSwing);
		_core.registerForPopupMenuItemEvt(this, "PresentationPopup", "InsertSlide", mice,
							this, "handleMenuItemChosenEvents", execTypeNonSwing);
		_core.registerForPopupMenuItemEvt(this, "PresentationPopup", "UpdateSlide", mice,
							this, "handleMenuItemChosenEvents", execTypeNonSwing);
		_core.registerForPopupMenuItemEvt(this, "PresentationPopup", "RenameSlide", mice,
							this, "handleMenuItemChosenEvents", execTypeNonSwing);
		_core.registerForPopupMenuItemEvt(this, "PresentationPopup", "Delete", mice,
							this, "handleMenuItemChosenEvents", execTypeNonSwing);

		// Subscribe for the tools menu.
		_core.registerForWndMenuItemEvt(this, "CMapWnd", "Tools/PresentationBuilder", mice,
							this, "handleMenuItemChosenEvents", execTypeNonSwing);

		// handleCMapSidePanelEvt receives these as the base type and tells created,
		// button-activated and shown events apart with instanceof.
		_core.registerForModuleEvt(this, new CMapSidePanelEvt(), this,
									"handleCMapSidePanelEvt", execTypeNonSwing);

		_core.registerForModuleEvt(this, new ResourceWndShownEvt(), this,
									"handleResWndShownEvt", execTypeNonSwing);
		// interceptShowResInWndEvt receives each ShowResourceInWindowEvt and re-posts it with
		// interceptors bypassed, after possibly hiding the window; handleResWndShownEvt then
		// places the shown window.
		_core.registerInterceptorForModuleEvt(this,
						new ShowResourceInWindowEvt(), this, "interceptShowResInWndEvt",
						execTypeNonSwing);
	}

	public void addDSInstances() throws Exception {
		// no implementation
	}

	public void getFromCore() throws Exception
	{
		// Registers this module as writer of the presentation part for maps stored as
		// "x-cmap/x-storable"; a failed post is swallowed without any message.
		PartWriterRegistrationEvt regEvt =
			new PartWriterRegistrationEvt(this, "x-cmap/x-storable", "presentationPartWriter", this, 0);

		try { _core.postModuleEvt(regEvt); }
		catch (Exception e) {
		}


		// The reader is registered for the single part name "presentation", the same key readData
		// looks up in resourceReaders and getData writes under.
		Vector partNamesVector = new Vector(1);
		partNamesVector.add("presentation");
		PartReaderRegistrationEvt regREvt =
		new PartReaderRegistrationEvt(this, "x-cmap/x-storable",
									  "presentationPartReader", this, partNamesVector, 0);

		try { _core.postModuleEvt(regREvt); }
		catch (Exception e) {
		}
	}

	public void initCompleted() {}

	public boolean okToTerminate() {
		return true;
	}

	public void preliminaryCleanup() throws Exception {}

	public void finalCleanup() {}

	public String getAuthorAddress() {
		return "presentation.author@mail.example";
	}
	// end of Module methods **************************************************

	public void handleEntityDeletedEvt(CMapEntityDeletedEvt event)
	{
		// Remove the deleted entities from the presentation slides.
		Vector vEntitiesDeleted = null;

		// If a vector of entities was just deleted, we'll remove them
		// all at once.
		if (event instanceof CMapVectorOfEntitiesDeletedEvt)
			vEntitiesDeleted = ((CMapVectorOfEntitiesDeletedEvt)event)._vEntities;
		else if (event instanceof CMapEntityDeletedEvt) {
			// A single deleted entity is wrapped in a one-element vector so removeGEsFromSlides
			// gets one input form for both cases.
			vEntitiesDeleted = new Vector(1);
			vEntitiesDeleted.add(event._ge);
		}

		// The builder panel exists only if the side panel was created for this map; without it
		// nothing is removed here.
		PresentationBuilderPanel pbp = (PresentationBuilderPanel)event._cmapComp.getGraphicalConceptMapRef().
			getConceptMapRef().getTrans("presentation.part.panel");
		if (pbp != null)
			pbp.removeGEsFromSlides(vEntitiesDeleted);
	}

	public void handleEntityTextModifiedEvt(CMapEntityTextModifiedEvt event)
	{
		// A text change without an entity has nothing to redraw.
		if (event._ge == null)
			return;

		// repaint the tree so the changed entity text shows up
		PresentationBuilderPanel pbp = (PresentationBuilderPanel)event._cmapComp.getGraphicalConceptMapRef().
			getConceptMapRef().getTrans("presentation.part.panel");
		if (pbp != null)
		{
			pbp.getPresentationTree().repaint();
		}

	}

	public void handleMenuItemChosenEvents(MenuItemChosenEvt evt)
	{
		CMapComponent cmc = null;
		CMapWnd cwnd = null;

		// The window comes from the popup's owner or from the window itself; the casts to CMapWnd
		// expect a window of that type, and any other container ends the handler.
		if (evt.menuContainer instanceof CorePopup)
		{
			CorePopup cpopup = (CorePopup)evt.menuContainer;
			cwnd = (CMapWnd)cpopup.getComponentsWindow();
		}
		else if (evt.menuContainer instanceof CMapComponentWndInterface)
		{
			cwnd = (CMapWnd)evt.menuContainer;
		}
		else
			return;   //No action to take

		// All commands below act on the map component that currently has focus in that window.
		cmc = ((CMapComponentWndInterface)cwnd).getCMapComponentInFocus();


		if (evt.menuSpec.equalsIgnoreCase("Tools/PresentationBuilder")) {
			CMapSidePanel sp = cwnd.getSidePanel();
			// Without a side panel there is nowhere to place the builder, so the command only logs
			// and stops.
			if(sp == null) {
				System.out.println("***>>> PresMod: No Side panel to add the presMod Side Panel to.");
				return;
			}
			JPanel p = (JPanel)cmc.getGraphicalConceptMapRef().
				getConceptMapRef().getTrans("presentation.part.panel");

			// The panel is created at most once per map: the transient entry set by
			// createPresentationSidePanel marks that it exists, and later choices of the menu item
			// only expand the tab.
			if(p == null) {
				createPresentationSidePanel(cwnd);
			}

			// expand the side Panel tab;
			if(sp != null && sp.getSidePanelButton("presentation") != null)
				sp.getSidePanelButton("presentation").expandParentSidePanel();
		}
		else if (evt.menuSpec.equalsIgnoreCase("startFullScreen"))
		{
		}
		else if (evt.menuSpec.equalsIgnoreCase("startPreview"))
		{
		}
		else if (evt.menuSpec.equalsIgnoreCase("AddSlide"))
		{
			// Each slide command looks up the map's builder panel and forwards to its tree; if the
			// panel was never created the command is ignored.
			PresentationBuilderPanel pbp = (PresentationBuilderPanel)cmc.getGraphicalConceptMapRef().
				getConceptMapRef().getTrans("presentation.part.panel");
			if (pbp != null)
			{
				pbp.getPresentationTree().addSlide();
			}
		}
		else if (evt.menuSpec.equalsIgnoreCase("InsertSlide"))
		{
			PresentationBuilderPanel pbp = (PresentationBuilderPanel)cmc.getGraphicalConceptMapRef().
				getConceptMapRef().getTrans("presentation.part.panel");
			if (pbp != null)
				pbp.getPresentationTree().insertIntoSlides();
		}
		else if (evt.menuSpec.equalsIgnoreCase("UpdateSlide"))
		{
			PresentationBuilderPanel pbp = (PresentationBuilderPanel)cmc.getGraphicalConceptMapRef().
				getConceptMapRef().getTrans("presentation.part.panel");
			if (pbp != null)
				pbp.getPresentationTree().updateSlides();
		}
		else if (evt.menuSpec.equalsIgnoreCase("RenameSlide"))
		{
			PresentationBuilderPanel pbp = (PresentationBuilderPanel)cmc.getGraphicalConceptMapRef().
				getConceptMapRef().getTrans("presentation.part.panel");
			if (pbp != null)
				pbp.getPresentationTree().startEditingNode();
		}
		else if (evt.menuSpec.equalsIgnoreCase("Delete"))
		{
			PresentationBuilderPanel pbp = (PresentationBuilderPanel)cmc.getGraphicalConceptMapRef().
				getConceptMapRef().getTrans("presentation.part.panel");
			if (pbp != null)
				pbp.getPresentationTree().removeNodes();
		}
		else if (evt.menuSpec.equalsIgnoreCase("Copy"))
		{
		}
		else if (evt.menuSpec.equalsIgnoreCase("Paste"))
		{
		}
	}

	/**
	 * Creates the builder panel, records it in the focused map's transient table under
	 * PRESENTATION_PART_PANEL so later lookups find it, and adds its button with side type
	 * "presentation", which the menu handler and the edit-mode methods fetch by that name. Any
	 * exception is swallowed, so a failure leaves no message.
	 */
	protected void createPresentationSidePanel(CMapWnd cmw)
	{
		try
		{
			CMapSidePanel sidePanel = cmw.getSidePanel();
			PresentationBuilderPanel presPanel = new PresentationBuilderPanel(cmw, _core,
				_thisModule);

			// make sure someone can check to see if this map has a
			// presentation builder view open...
			cmw.getCMapComponentInFocus().
				getGraphicalConceptMapRef().getConceptMapRef().putTrans(PRESENTATION_PART_PANEL, presPanel);


			// add the tabbed slidePanel (button) to default side panel set.
			sidePanel.addSidePanelButton(_presPanelClosedBtn,
										 _presPanelClosedBtn,
										 _presPanelClosedBtn,
										 _i18n.getString("SidePanel_Presentation_TipText"),
										 "presentation",
										 presPanel,
										 this,
										 Integer.parseInt(_i18n.getString("SidePanel_Presentation_Order")));

			// If a full-screen presentation is already running, the new builder starts playing
			// from slide 0 in the shared viewer, and the map window is moved 10 pixels inside the
			// usable bounds of the viewer's screen, with the viewer brought to front again
			// afterward.
			if (bShowingPresentation && fsViewer != null)
			{
				fsViewer.toFront();
				presPanel.selectFullScreenPlay(0);
				Point pt = fsViewer.getLocation();
				ScreenInfo si = SysUtils.getScreenContaining(pt);
				cmw.setLocation(si.rUsableBnds.x+10, si.rUsableBnds.y+10);
				fsViewer.toFront();
			}

		}
		catch (Exception e)
		{
		}
	}

	public void handleCMapSidePanelEvt(CMapSidePanelEvt e)
	{
		try
		{
			boolean bStopRunningPresentation = true;
			if ( e instanceof CMapSidePanelCreatedEvt )
			{
				bStopRunningPresentation = false;
				// if the map carries a presentation part, give the new side panel a
				// presentation builder panel
				Object obj = e.getOwnerCMapWnd().getCMapComponentInFocus().
					getGraphicalConceptMapRef().getConceptMapRef().getTrans("presentation");
				// A map whose file carried a presentation part has a PresentationList stored by
				// readData, so it gets its builder panel as soon as its side panel is created.
				if (obj != null && obj instanceof PresentationList)
				{
					System.out.println("***>>> PresMod: Found Presentation Part creating Presentation Side Panel.");
					createPresentationSidePanel(e.getOwnerCMapWnd());
				}
			}
			else if ( e instanceof CMapSidePanelButtonActivatedEvt )
			{
				CMapSidePanelButtonActivatedEvt ba = (CMapSidePanelButtonActivatedEvt)e;
				// Button types are compared case-insensitively, matching the "presentation" type
				// given in createPresentationSidePanel.
				if (ba.getActivatedCMapSidePanelButton().getSideButtonType().equalsIgnoreCase("presentation"))
				{
					bStopRunningPresentation = false;
				}
			}
			else if ( e instanceof CMapSidePanelShownEvt )
			{
				bStopRunningPresentation = false;
			}

		}
		catch ( Exception xcp )
		{
			xcp.printStackTrace();
		}
	}

	public void interceptShowResInWndEvt(ShowResourceInWindowEvt evt)
	{
		// While the full-screen viewer exists the window is created hidden, so
		// handleResWndShownEvt can decide where and whether to show it.
		if ( fsViewer != null )
		{
			evt._bSetVisible = false;
		}
		try
		{
			// Re-posting with interceptors bypassed delivers the event onward without reaching
			// this method again.
			_core.postModuleEvtBypassInterceptors(evt);
		}
		catch ( Exception xcp )
		{
			System.out.println("PresentationMod:: Exception while intercepting ShowResourceInWindowEvt.");
		}
	}
	public void handleResWndShownEvt(ResourceWndShownEvt evt)
	{
		// Outside a full-screen presentation resource windows are left as their normal handlers
		// showed them.
		if ( fsViewer == null )
			return;

		if ( evt.resWnd != null )
		{
			boolean bShowTheWindow = true;
			if ( evt.resWnd instanceof CMapWnd )
			{
				Object objPP =
					((CMapWnd)evt.resWnd).getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef().
					getTrans("presentation");
				Object objPB =
					((CMapWnd)evt.resWnd).getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef().
					getTrans("presentation.part.panel");
				// A map that has a builder panel starts playing from slide 0 in the viewer and its
				// window is left as opened, without setVisible.
				if ( objPB != null && objPB instanceof PresentationBuilderPanel )
				{
					// This Presentation is being built - stay in building mode but move to the
					// full screen viewer
					PresentationBuilderPanel presPanel = (PresentationBuilderPanel)objPB;
					presPanel.selectFullScreenPlay(0);
					fsViewer.toFront();
					return;
				}
				else if ( objPP != null && objPP instanceof PresentationList )
				{
					bShowTheWindow = false;
				}
			}
			Point pt = fsViewer.getLocation();
			ScreenInfo si = SysUtils.getScreenContaining(pt);
			Point pt2 = evt.resWnd.getLocation();
			// Bounds shrunk by 20 pixels define where a window counts as on-screen; e.g. usable
			// bounds (0, 0, 1920, 1040) give (0, 0, 1900, 1020), so a window at (1910, 50) lies
			// outside and is moved to (10, 10).
			Rectangle rBnds = new Rectangle(
								si.rUsableBnds.x,
								si.rUsableBnds.y,
								si.rUsableBnds.width-20,
								si.rUsableBnds.height-20);
			if ( bShowTheWindow )
			{
				if ( rBnds.contains(pt2) == false )
					evt.resWnd.setLocation(si.rUsableBnds.x+10, si.rUsableBnds.y+10);
				evt.resWnd.setVisible(true);
				evt.resWnd.toFront();
			}
			else
			{
				// The window's top-left goes 10 pixels inside the bottom-right corner of the
				// viewer's screen, e.g. (1910, 1030) for usable bounds (0, 0, 1920, 1040), leaving
				// the viewer on top.
				evt.resWnd.setLocation(
					si.rUsableBnds.x+si.rUsableBnds.width-10,
					si.rUsableBnds.y+si.rUsableBnds.height-10);
				evt.resWnd.restrictSizeToVisibleAreaOnOpen(false);
				evt.resWnd.setVisible(true);
			}
		}
	}

	// PartReader / PartWriter interface methods ******************************
	public void readData(Object sourceData, Hashtable resourceReaders) {
		// Only ConceptMap sources are read; the object from the reader is stored under
		// "presentation", where handleCMapSidePanelEvt expects a PresentationList and getData
		// casts it back. A read failure prints the trace and stores nothing.
		if (sourceData instanceof ConceptMap) {
			ConceptMap cmap = (ConceptMap)sourceData;
			ResourceReader rr = (ResourceReader)resourceReaders.get("presentation");
			if(rr != null) {
				try { cmap.putTrans("presentation", rr.readObject()); }
				catch (Exception xcp)
				{
					xcp.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns one PartWriterData for a ConceptMap and null for any other source.
	 */
	public Vector getData(Object sourceData, Hashtable extraInfo) {
		Vector pwdVector = null;

		// not all maps will have the part associated with them; for those
		// a part with null data is saved
		if(sourceData instanceof ConceptMap){
			ConceptMap cmap = (ConceptMap)sourceData;
			PresentationList pl = null;
			try{
				// A value of another type makes the cast throw; that is caught and treated like a
				// missing presentation.
				pl = (PresentationList)cmap.getTrans("presentation");
			}catch (Exception e) {}

			if (pl == null)
			{
				pwdVector = new Vector(1);
				pwdVector.add(0, new PartWriterData("presentation", "x-presentation/x-storable", null));
			}
			else if (pl.size() > 0 && ((pl.size() != 1 || ((Presentation)pl.elementAt(0)).size() > 0)))
			{
				// Content is written when the list has two or more presentations, or exactly one
				// that is not empty; e.g. two empty presentations are still saved, while a single
				// empty one falls to the delete case.
				PartWriterData pwd = new PartWriterData("presentation", "x-presentation/x-storable", pl);
				pwdVector = new Vector(1);
				pwdVector.add(pwd);
			}
			else
			{
				// everything is blank...
				pwdVector = new Vector(1);
				// An empty list, or a single empty presentation, writes a DeleteResourcePart
				// marker instead of data.
				pwdVector.add(0, new PartWriterData("presentation", "x-presentation/x-storable",
					new DeleteResourcePart()));
			}
		}
		return pwdVector;
	}
	// end of PartWriter interface methods ************************************

	///////////////////////////////////////////////////////////////////
	// Run Presentation in the Full Screen Viewer.
	///////////////////////////////////////////////////////////////////
	public class FSPresInfo
	{
		/**
		 * Records which builder was playing in the shared viewer and the slide it was on, so
		 * closeFullScreen can resume it there.
		 */
		public FSPresInfo(PresentationBuilderPanel builder, int iLastSlide)
		{
			_builder = builder;
			_iLastSlide = iLastSlide;
		}

		public	PresentationBuilderPanel _builder = null;
		public	int		_iLastSlide = 0;
	}
	/**
	 * The viewer is created once, parented to the first builder's window, together with an empty
	 * stack. When another presentation starts while one plays, the current builder's selected
	 * slide is saved, the builder is stopped and pushed onto vFSList before the viewer switches;
	 * e.g. A on slide 3 then B gives stack [A@3], and closing B resumes A at slide 3.
	 */
	protected void showFullScreen(PresentationBuilderPanel builder)
	{
		if (fsViewer == null) {
			fsViewer = new PresentationFullScreenViewer(this, builder._cwnd);
			vFSList = new Vector(11);
		} else {
			PresentationBuilderPanel pbLastBuilder = fsViewer.getCurrentBuilder();
			if ( pbLastBuilder != null )
			{
				int iLastSlide = pbLastBuilder.getSelectedSlide();
				pbLastBuilder.stopPresentation();
				vFSList.add(new FSPresInfo(pbLastBuilder, iLastSlide));
			}
		}
		bShowingPresentation = true;
		fsViewer.setBuilder(builder);
		fsViewer.setVisible(true);
	}
	protected void updateFullScreen(PresentationBuilderPanel builder)
	{
		if (fsViewer == null)
			return;
		fsViewer.refresh();
	}
	protected void closeFullScreen(PresentationBuilderPanel builder, boolean bSwitchingToPreviewMode)
	{
		if (fsViewer == null)
			return;
		// Closing resumes the most recently interrupted presentation from its saved slide, last in
		// first out. Switching to preview, or closing with an empty stack, tears everything down
		// instead: palettes are re-enabled, the viewer is hidden and disposed, and fsViewer and
		// vFSList are reset to null so the next showFullScreen builds a new viewer.
		if ( bSwitchingToPreviewMode == false && vFSList.isEmpty() == false )
		{
			FSPresInfo btmp = (FSPresInfo)vFSList.lastElement();
			vFSList.removeElementAt(vFSList.size()-1);
			btmp._builder.startFullScreenPlay(btmp._iLastSlide);
			fsViewer.setBuilder(btmp._builder);
			fsViewer.invalidate();
		}
		else
		{
			CorePalette.enablePalettes(true);
			bShowingPresentation = false;
			vFSList.removeAllElements();
			fsViewer.setVisible(false);
			fsViewer.dispose();
			vFSList = null;
			fsViewer = null;
		}
	}

	/**
	 * Shared by all maps: fsViewer is non-null exactly between showFullScreen and the teardown in
	 * closeFullScreen, and several methods use that test as their gate; vFSList exists only
	 * alongside it.
	 */
	protected PresentationFullScreenViewer fsViewer = null;
	protected Vector vFSList = null;
	protected boolean bShowingPresentation = false;

	// The Core to work with.
	protected Core _core;

	protected PresentationMod _thisModule = this;

	// An i18n helper.
	protected I18N _i18n;

	protected ImageIcon	_presPanelClosedBtn = null;
	protected ImageIcon	_presPanelOpenBtn = null;

	/**
	 * Carries the arguments of openResource to a background thread; the GraphicalResourceLink form
	 * only contributes its ResourceLink, which is all run uses.
	 */
	public class OpenResourceThread extends Thread
	{
		GraphicalResourceLink _grl;
		ResourceLink _rl;
		ObjectId _pSvrId;
		ObjectId _pPrjId;
		CoreWnd	 _parent;

		public OpenResourceThread(
				ResourceLink rl,
				ObjectId pSvrId,
				ObjectId pPrjId,
				CoreWnd	parent )
		{
			_grl = null;
			_rl = rl;
			_pSvrId = pSvrId;
			_pPrjId = pPrjId;
			_parent = parent;
		}
		public OpenResourceThread(
				GraphicalResourceLink grl,
				ObjectId pSvrId,
				ObjectId pPrjId,
				CoreWnd	parent)
		{
			_grl = grl;
			_rl = _grl.getResourceLinkRef();
			_pSvrId = pSvrId;
			_pPrjId = pPrjId;
			_parent = parent;
		}
		public void run()
		{
			POpenResource(_rl, _pSvrId, _pPrjId, _parent);
		}
	}
	/**
	 * Opens the linked resource on a daemon thread, so the caller returns at once while
	 * POpenResource waits for the reply, and the thread does not keep the JVM alive.
	 */
	public void openResource(
			ResourceLink rl,
			ObjectId pSvrId,
			ObjectId pPrjId,
			CoreWnd	parent)
	{
		OpenResourceThread ort = new OpenResourceThread(
				rl, pSvrId, pPrjId, parent);
		ort.setDaemon(true);
		ort.start();
	}
	protected void POpenResource(
			ResourceLink rl,
			ObjectId pSvrId,
			ObjectId pPrjId,
			CoreWnd	parent)
	{
		// Works only during a full-screen presentation; otherwise the call does nothing.
		if ( fsViewer == null ) {
			return;
		}

				GetResourceReaderViaHeuristicRepEvt repEvt = null;
				try
				{
					ResourceReference resRef = rl.getResourceReferenceRef();
					// Two candidate names go to the heuristic lookup: the cached name first, then
					// the link's current name.
					String[] names = new String[2];
					// We now attempt to use the cached resource name.
					names[0] = rl.getCachedResourceName();
					names[1] = rl.getResourceName();
					GetResourceReaderViaHeuristicEvt getReaderEvt =
							new GetResourceReaderViaHeuristicEvt(
							this,
							pSvrId,
							pPrjId,
							resRef.getServerId(),
							resRef.getProjectId(),
							resRef.getResourceId(),
							rl.getCachedResourceMIMEType(),
							names,
							"guest",
							"guest",
							null );
			try
			{
				// Posts the lookup and waits for a single GetResourceReaderViaHeuristicRepEvt
				// reply, which getReplyEvent returns; a failure here leaves repEvt null, which the
				// check below reports.
				EventSynchronizer eventSync = new EventSynchronizer( _core, this );
				eventSync.addEventToPost( getReaderEvt );
				eventSync.addExpectedReplyEvent(new GetResourceReaderViaHeuristicRepEvt());
				eventSync.setNrExpectedReplies( 1 );
				eventSync.setTimeout( -1 );
				eventSync.go( 0L, 17 );
				repEvt = (GetResourceReaderViaHeuristicRepEvt)eventSync.getReplyEvent();
			}
			catch ( Exception xcp )
			{
				xcp.printStackTrace();
			}

			// A missing reply or one carrying an exception is logged (code and message only when a
			// reply exists) and reported in a dialog, and nothing is opened.
			if ( repEvt == null || repEvt._exception != null )
			{
							System.out.println("***>>> Error Openting Resource Link.");
							if ( repEvt != null )
								System.out.println(	"***>>>    Exception ["+
									repEvt._exception.getCode()+"] - "+
									repEvt._exception.getErrorMsg());
							System.out.println("***>>>");
							CoreOptionPane.showMessage(
								_i18n.getString("ErrorOpeningResourceDialog_Text"),
								_i18n.getString("ErrorOpeningResourceDialog_Msg"),
								1 );
				return;
			}

			ResourceReference mapRef = null;
            ResourceReader rr = repEvt._resourceReader;
            // The returned reader is handed on in a window request with the "CMap" view hint; a
            // failed post is swallowed.
            ShowResourceInWnd_ResReaderEvt showResourceEvt =
				new ShowResourceInWnd_ResReaderEvt(this);
			showResourceEvt.resReader = rr;
            showResourceEvt.viewHints = "CMap";
            if (mapRef != null) {
                showResourceEvt.viewObjects.put("RL_PARENT_MAP_REF", mapRef);
            }
            try { _core.postModuleEvt(showResourceEvt); }
            catch (Exception e) { }
        }
        catch(Exception xcp)
		{
			System.out.println("stack trace in CMapEditMod::openResource");
			xcp.printStackTrace();
        }
	}


	/**
	 * Restricts editing of the map to this module: the side button switches to the open icon, all
	 * entities are deselected, then the edit mode is set. A failed post only prints its trace; the
	 * later post is still attempted.
	 */
	public void postDisableEditMode(CMapComponent cmc)
	{
		CoreWnd cwnd = cmc.getContainingCoreWnd();
		if ( cwnd != null &&
			 cwnd instanceof CMapWnd )
		{
			CMapSidePanelButton spBtn = ((CMapWnd)cwnd).
				getSidePanel().getSidePanelButton("presentation");
			if (spBtn != null)
			{
				spBtn.setSideButtonNormalIcon(_presPanelOpenBtn);
				spBtn.setSideButtonRolloverIcon(_presPanelOpenBtn);
				spBtn.setSideButtonPressedIcon(_presPanelOpenBtn);
			}
		}
		CMapDeselectAllEntitiesEvt cmdae = new CMapDeselectAllEntitiesEvt(this);
		cmdae._cmapComp = cmc;
		try { _core.postModuleEvt(cmdae); }
		catch (Exception xcp) { xcp.printStackTrace();}

		CMapSetMapEditModeEvt cmem = new CMapSetMapEditModeEvt(this);
		cmem._cmapComp = cmc;
		// EM_SPECIFIED_EDITORS is paired with a list holding only this module's getName value, the
		// localized Module_Name string.
		cmem._editMode = CMapSetMapEditModeEvt.EM_SPECIFIED_EDITORS;
		cmem._moduleList = new Vector(1);
		cmem._moduleList.add(this.getName());
		try { _core.postModuleEvt(cmem); }
		catch (Exception xcp) { xcp.printStackTrace();}
	}
	/**
	 * Reverses postDisableEditMode: restores the closed icon and sets the map back to EM_EDIT; no
	 * entities are deselected.
	 */
	public void postEnableEditMode(CMapComponent cmc)
	{
		CoreWnd cwnd = cmc.getContainingCoreWnd();
		if ( cwnd != null &&
			 cwnd instanceof CMapWnd )
		{
			// getSidePanel is dereferenced directly, so a CMapWnd reaching here is expected to
			// have a side panel.
			CMapSidePanelButton spBtn = ((CMapWnd)cwnd).
				getSidePanel().getSidePanelButton("presentation");
			if (spBtn != null)
			{
				spBtn.setSideButtonNormalIcon(_presPanelClosedBtn);
				spBtn.setSideButtonRolloverIcon(_presPanelClosedBtn);
				spBtn.setSideButtonPressedIcon(_presPanelClosedBtn);
			}
		}
		CMapSetMapEditModeEvt cmem = new CMapSetMapEditModeEvt(this);
		cmem._cmapComp = cmc;
		cmem._editMode = CMapSetMapEditModeEvt.EM_EDIT;
		try { _core.postModuleEvt(cmem); }
		catch (Exception xcp) { xcp.printStackTrace();}
	}
	public void postPresModified(CMapComponent cmc)
	{
		// Tells listeners the presentation changed by posting a CMapDSChangedEvt subtype tied to
		// the given map component.
		PresentationModifiedEvt pme = new PresentationModifiedEvt(this);
		pme._cmapComp = cmc;
		try { _core.postModuleEvt(pme); }
		catch (Exception xcp) { xcp.printStackTrace();}
	}
	/**
	 * All three constructors set the same two fields, _actionId = ignoreActionId and _bTransient =
	 * true, so every instance carries them however it is built.
	 */
	public class PresentationModifiedEvt extends CMapDSChangedEvt
	{
		public PresentationModifiedEvt() { super(null); _actionId = ignoreActionId; _bTransient = true; }
		public PresentationModifiedEvt(core.base.Module modulePtr) { super(modulePtr); _actionId = ignoreActionId; _bTransient = true; }
		public PresentationModifiedEvt(core.base.Module modulePtr, boolean doPrivateReply) { super(modulePtr, doPrivateReply); _actionId = ignoreActionId; _bTransient = true; }
	}
	/**
	 * Key under which the builder panel is stored in the map's transient table; the handlers in
	 * this class use the same literal string, so both must change together.
	 */
	public static final String PRESENTATION_PART_PANEL = "presentation.part.panel";
	/**
	 * MIME type of the saved part; getData spells out the same literal, so both must stay equal.
	 */
	public static final String PRESENTATION_PART_MIMETYPE = "x-presentation/x-storable";
}
