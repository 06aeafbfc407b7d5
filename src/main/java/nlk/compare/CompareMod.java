/*
 * Adds a comparison tool to concept-map windows that compares the map in one window with a second
 * map and marks the entities that match. The window menu item attaches a ComparePanel to the
 * window's side panel. A call to compareMaps with a window and a target resource records the
 * source and opens the target. Activation events then pick out the two windows, and once both
 * graphical maps are known the windows are tiled and the comparison runs on its own thread,
 * producing a CmapCompareTool. Entity selections on either map then toggle match marks through
 * that tool. All handlers share the source/target fields and the _comparing flag, which a window
 * closing clears.
 */
package nlk.compare;

import core.base.Core;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.event.MenuItemChosenEvt;
import core.event.WndActivatedEvt;
import core.event.WndClosingEvt;
import core.event.WndEvt;
import core.exception.EvtHandlersFailedXcp;
import core.exception.InvalidParameterXcp;
import core.util.CoreOptionPane;
import core.util.CoreProgressDialog;
import core.util.EventSynchronizer;
import core.util.I18N;
import core.util.ScreenInfo;
import core.util.SysUtils;

import java.awt.Dimension;
import java.awt.Point;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import nlk.base.Entity;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalEntity;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.cmap.CMapEditMod;
import nlk.cmap.CMapWnd;
import nlk.compare.cmapCompare.CmapCompareTool;
import nlk.compare.gui.CompareOptions;
import nlk.compare.gui.ComparePanel;
import nlk.event.cmap.CMapDeselectAllEntitiesEvt;
import nlk.event.cmap.CMapEntityDeselectedEvt;
import nlk.event.cmap.CMapEntitySelectedEvt;
import nlk.event.cmap.CMapSelectAllEntitiesEvt;
import nlk.event.cmap.CMapSelectVectorOfEntitiesEvt;
import nlk.event.cmap.CMapVectorOfEntitiesDeselectedEvt;
import nlk.event.cmap.CMapVectorOfEntitiesSelectedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelCreatedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelDestroyedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelEvt;
import nlk.event.cmapSidePanel.CMapSidePanelShownEvt;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.event.resourceViewerFactory.ShowResourceInWnd_ResReaderEvt;
import nlk.exception.DuplicateElementXcp;
import nlk.folderBrowser.FolderBrowserWnd;
import nlk.util.CMapComponent;

public class CompareMod implements core.base.Module {

	/**
	 * Popup menu label for this tool; nothing else in this class reads it.
	 */
	public static final String POPUPMENU_VIEWS_COMPARE = "Compare";

	/**
	 * Menu path shared by the menu registration, the enable-vote registration and the menu-event
	 * handler, which compares it case-insensitively.
	 */
	public static final String MENU_CMAPWND_COMPARE = "Tools/Compare";

	private Core _core = null;

	private I18N _i18N = null;

	private FolderBrowserWnd _folderBrowserWnd = null;

	/**
	 * Identity of the source map, compared by id against each newly activated window to recognise
	 * it.
	 */
	protected ResourceInfo _sourceMapResInfo = null;
	/**
	 * Identity of the target map; it is set before the target window exists, so the window can be
	 * matched when it appears.
	 */
	protected ResourceInfo _targetMapResInfo = null;

	protected CMapComponent _sourceCMC = null;
	protected CMapComponent _targetCMC = null;

	/**
	 * The source and target graphical maps are both non-null only once both windows are known,
	 * which is the condition that starts a comparison.
	 */
	protected GraphicalConceptMap _sourceMapGCM = null;
	protected GraphicalConceptMap _targetMapGCM = null;

	/**
	 * Window references, compared by identity in the closing handler.
	 */
	protected CMapWnd _sourceMapWnd = null;
	protected CMapWnd _targetMapWnd = null;

	/**
	 * Comparator sequence numbers copied into CompareOptions when the comparison thread starts.
	 */
	private Vector _mapCompareLevels = null;

	private Vector _textCompareLevels = null;

	@SuppressWarnings("unused")
	private static final boolean MARK_CONNECTIONS = true;

	@SuppressWarnings("unused")
	private static final boolean CHECK_LINKS = true;

	@SuppressWarnings("unused")
	private static final boolean INCOMING = true;

	@SuppressWarnings("unused")
	private static final int NO_MATCH = 0;

	@SuppressWarnings("unused")
	private static final int EXACT_MATCH = 1;

	@SuppressWarnings("unused")
	private static final int PARTIAL_EXACT_MATCH = 2;

	/**
	 * Gates every window and selection handler; set by compareMaps(CMapWnd, ...), cleared when a
	 * compared window closes.
	 */
	private boolean _comparing = false;

	/**
	 * Minimum word-match percentage passed to the next comparison; defaults to 60.
	 */
	private int _wordMatchPct = 60;

	/**
	 * Created only after a comparison that was not aborted; the selection handlers do nothing
	 * while it is null.
	 */
	private CmapCompareTool _cmapCompareTool = null;

	/**
	 * Set in initialize, so getInstance returns null until the core has initialized this module.
	 */
	private static CompareMod _singletonInstance = null;

	public static CompareMod getInstance() {
		return _singletonInstance;
	}

	public CMapWnd getSourceCmapWnd() {
		return _sourceMapWnd;
	}
	
	public CMapWnd getTargetCmapWnd() {
		return _targetMapWnd;
	}
	
	/**
	 * Matches by map id rather than by reference. Both the source and target graphical maps must
	 * already be set. Returns null for any other map.
	 */
	public CMapWnd getWndForCmap(GraphicalConceptMap gcm) {
		if (gcm.getId().equals(_sourceMapGCM.getId())) {
			return _sourceMapWnd;
		} else if (gcm.getId().equals(_targetMapGCM.getId())) {
			return _targetMapWnd;
		}
		
		return null;
	}
	
	/**
	 * The I18N bundle loaded here supplies every menu label, tooltip and message used below, so it
	 * must run before addMenus.
	 */
	public void initialize(Core c) throws Exception {
		_core = c;
		_i18N = new I18N("nlk.compare.encodings.CompareMod");
		_singletonInstance = this;
	}

	public void registerDSTypes() throws Exception {
	}

	public void registerPopupTypes() throws Exception {
	}

	/**
	 * Adds the Compare item to every CMapWnd menu and registers this module to vote on whether the
	 * item is enabled.
	 */
	public void addMenus() throws Exception {
		MenuItemParams menuItemParams = new MenuItemParams(_i18N
				.getString("compareCmapWndMenuItem"), 5500);
		_core.addWndMenuItem(this, "CMapWnd", MENU_CMAPWND_COMPARE,
				menuItemParams);
		_core.registerForWndMenuItemEnableVoting(this, "CMapWnd",
				MENU_CMAPWND_COMPARE, true);
	}

	public void addEvtHandlers() throws Exception {

		// Menu and activation handlers run synchronously on a non-Swing thread. The activation
		// handler can sleep, and the opened handler can tile windows, which includes the waits in
		// scaleToFit.
		int execType = Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD;

		_core.registerForWndMenuItemEvt(this, "CMapWnd", MENU_CMAPWND_COMPARE,
				new MenuItemChosenEvt(), this, "handleCMapWndMenuItemEvts",
				execType);
		// Closing is handled synchronously on any thread, so state is cleared before the close
		// carries on.
		_core.registerForWndEvt(this, "CMapWnd", new WndClosingEvt(), this,
				"handleCMapWndClosingEvts", Core.EXEC_SYNC | Core.EXEC_ANY_THREAD);
		_core.registerForWndEvt(this, "CMapWnd", new WndActivatedEvt(), this,
				"handleCMapWndActivatedEvts", execType);

		// The single and vector selection events share one handler, which tells them apart with
		// instanceof.
		_core.registerForModuleEvt(this, new CMapEntitySelectedEvt(), this,
				"hndlCMapEntitySelectedEvt",
				Core.EXEC_SYNC | Core.EXEC_ANY_THREAD);
		_core.registerForModuleEvt(this, new CMapEntityDeselectedEvt(), this,
				"hndlCMapEntityDeselectedEvt",
				Core.EXEC_SYNC | Core.EXEC_ANY_THREAD);

		_core.registerForModuleEvt(this,
				new CMapVectorOfEntitiesSelectedEvt(), this,
				"hndlCMapEntitySelectedEvt", Core.EXEC_SYNC | Core.EXEC_ANY_THREAD);
		_core.registerForModuleEvt(this,
				new CMapVectorOfEntitiesDeselectedEvt(), this,
				"hndlCMapEntityDeselectedEvt", Core.EXEC_SYNC | Core.EXEC_ANY_THREAD);

		// One registration covers every side-panel event; handleCMapSidePanelEvt splits them by
		// subtype.
		_core.registerForModuleEvt(this, new CMapSidePanelEvt(), this,
				"handleCMapSidePanelEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
	}

	public void addDSInstances() throws Exception {
	}

	public void getFromCore() throws Exception {
	}

	public void initCompleted() {
	}

	@Override
	public String getName() {
		return "Cmap Comparison Module";
	}

	public String getVersion() {
		return "1.1";
	}

	public String getDescription() {
		return "Compares the contents of two Cmaps and visually presents the similarities.";
	}

	public boolean okToTerminate() {
		return true;
	}

	public void preliminaryCleanup() throws Exception {
	}

	public void finalCleanup() {
	}

	public String getAuthorAddress() {
		return "author@mail.example";
	}

	/**
	 * Adds the compare panel when the window's side panel has no CompareButtonType button yet,
	 * then expands that button either way, so choosing the item again just reopens the panel.
	 * Failures are only printed.
	 */
	public void handleCMapWndMenuItemEvts(MenuItemChosenEvt evt) {
		if (evt.menuSpec.equalsIgnoreCase(MENU_CMAPWND_COMPARE)) {
			try {
				if (evt.menuContainer instanceof CMapWnd) {
					CMapWnd wnd = (CMapWnd) evt.menuContainer;
					if (wnd.getSidePanel()
							.getSidePanelButton("CompareButtonType") == null) {
						addComparePanelToCMapSidePanel(wnd);
					}
					wnd.getSidePanel().getSidePanelButton(
							"CompareButtonType").expandParentSidePanel();
				}
			} catch (Exception xcp) {
				xcp.printStackTrace();
			}
		}
	}

	
	/**
	 * Maps the resource id of the map in focus to its ComparePanel. compareMaps reads it to
	 * deliver statistics, and the closing handler removes the entry.
	 */
	private Hashtable _compareSidePanels = new Hashtable();
	
	/**
	 * Builds one ComparePanel per window, using the same icon for all three button states. The
	 * button key CompareButtonType is how later calls find the panel again.
	 */
	private void addComparePanelToCMapSidePanel(CMapWnd cmw) {
		if (cmw.getSidePanel().getSidePanelButton("CompareButtonType") == null) {
			ComparePanel compareSidePanel = new ComparePanel(_core, this, cmw);

			try {
				URL iconUrl = CompareMod.class
						.getResource("images/compare_button_normal.gif");

				cmw.getSidePanel().addSidePanelButton(new ImageIcon(iconUrl),
						new ImageIcon(iconUrl), new ImageIcon(iconUrl),
						_i18N.getString("compareSidePanelButtonTooltip"),
						"CompareButtonType", compareSidePanel, this,
						5000);

				// The panel is stored under the focused map's resource id. compareMaps looks the
				// panel up with the source map's id, so statistics reach the source window's
				// panel.
				ObjectId resId = cmw.getCMapComponentInFocus()
						.getGraphicalConceptMapRef().getConceptMapRef()
						.getResourceInfoRef().getResourceId();

				compareSidePanel.setParentSidePanelButton(cmw.getSidePanel()
						.getSidePanelButton("CompareButtonType"));
				compareSidePanel.getParentCMapSidePanelButton()
						.expandParentSidePanel();
				_compareSidePanels.put(resId, compareSidePanel);
			} catch (DuplicateElementXcp dup) {
				System.out
						.println("CompareMod :: Error while trying to create Compare side panel button.");
			} catch (Exception xcp) {
				xcp.printStackTrace();
				System.out
						.println("CompareMod :: Error while posting ComparePanelCreatedEvt.");
			}
		}

	}
	
	
	/**
	 * Dispatches by subtype; the created, shown and destroyed handlers have empty bodies, so these
	 * events currently have no effect.
	 */
	public void handleCMapSidePanelEvt(CMapSidePanelEvt e) {
		if (e instanceof CMapSidePanelCreatedEvt) {
			handleCMapSidePanelCreatedEvt((CMapSidePanelCreatedEvt) e);
		} else if (e instanceof CMapSidePanelDestroyedEvt) {
			handleCMapSidePanelDestroyedEvt((CMapSidePanelDestroyedEvt) e);
		} else if (e instanceof CMapSidePanelShownEvt) {
			handleCMapSidePanelShownEvt((CMapSidePanelShownEvt) e);
		}
	}
	
	public void handleCMapSidePanelCreatedEvt(CMapSidePanelCreatedEvt e) {
	}

	public void handleCMapSidePanelShownEvt(CMapSidePanelShownEvt e) {
	}
	
	private void handleCMapSidePanelDestroyedEvt(CMapSidePanelDestroyedEvt e) {
	}
	
	
	/**
	 * Ignored unless a comparison has been started. While the target window is unknown, every
	 * activation is passed to handleCMapWndOpenedEvts, which ignores windows that are neither map.
	 */
	public void handleCMapWndActivatedEvts(WndEvt we) {

		if (!_comparing)
			return;

		if (_targetMapWnd == null) {

			// give the newly opened target window a moment before treating it as opened
			try {
				// The sleep runs on the handler thread, so the window is inspected about half a
				// second after activation.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			handleCMapWndOpenedEvts(we);
		} else {
			if (((Object) we._coreWnd).equals(_targetMapWnd)) {
			}
		}

	}

	/**
	 * Assigns the activated window to the source or the target by resource id, caching its focused
	 * component and graphical map. Once both graphical maps are known it tiles the windows and
	 * starts the comparison.
	 */
	public void handleCMapWndOpenedEvts(WndEvt woe) {

		if (!_comparing)
			return;

		CMapWnd curWnd = (CMapWnd) woe._coreWnd;
		ResourceInfo curResInfo = curWnd.getResourceInfo();

		// Source is checked first, so if both ids were equal the window would only ever be taken
		// as the source.
		if (curResInfo.getId().equals(_sourceMapResInfo.getId())) {
			System.out.println("CompareMod: Source map is "
					+ _sourceMapResInfo.getResourceName());
			_sourceMapWnd = curWnd;
			_sourceCMC = curWnd.getCMapComponentInFocus();
			_sourceMapGCM = _sourceCMC.getGraphicalConceptMapRef();
		} else if (curResInfo.getId().equals(_targetMapResInfo.getId())) {
			System.out.println("CompareMod: Target map is "
					+ _targetMapResInfo.getResourceName());
			_targetMapWnd = curWnd;
			_targetCMC = curWnd.getCMapComponentInFocus();
			_targetMapGCM = _targetCMC.getGraphicalConceptMapRef();
		} else
			return;

		// compareMaps(CMapWnd, ...) already set the source map, so in the usual flow this is true
		// as soon as the target window is recognised.
		if (_sourceMapGCM != null && _targetMapGCM != null) {
			arrangeWindows(_sourceMapWnd, _targetMapWnd);
			// The options are built inside the thread from the fields as they are when it runs, so
			// later changes to the levels or the word-match percentage apply only to the next
			// comparison.
			Thread t = new Thread("CmapCompare") {
				@Override
				public void run() {
					CompareOptions opts = new CompareOptions();
					opts._cmapComparatorSequenceNums = _mapCompareLevels;
					opts._textComparatorSequenceNums = _textCompareLevels;
					opts._wordMatchPct = _wordMatchPct;
					compareMaps(opts);
				}
			};

			t.start();
		}
	}

	/**
	 * reset runs before checking which window is closing, so closing any map window while
	 * comparing clears the marks.
	 */
	public void handleCMapWndClosingEvts(WndClosingEvt wce) {

		if (!_comparing)
			return;

		reset(null);

		CMapWnd curWnd = (CMapWnd) wce._coreWnd;

		// Identity comparison; only the two compared windows end the comparison.
		if (curWnd == _sourceMapWnd || curWnd == _targetMapWnd) {
			// A window with no map in focus returns before the fields are cleared, so _comparing
			// stays true.
			if (curWnd.getCMapComponentInFocus() == null) {
				return;
			}

			ObjectId resourceId = curWnd.getCMapComponentInFocus()
			.getGraphicalConceptMapRef().getConceptMapRef()
			.getResourceInfoRef().getResourceId();
			
			// Only the panel registry entry is removed; the panel itself is left as is.
			ComparePanel panel = (ComparePanel)_compareSidePanels.get(resourceId);
			if (panel != null) {
				try {
					_compareSidePanels.remove(resourceId);
				} catch (Exception xcp) {
					System.out
							.println("SuggestionsMod :: Error while posting SuggestionsPanelDestroyedEvt.");
				}
			}

			// Clearing every reference and the flag means a later comparison must start again from
			// compareMaps(CMapWnd, ...).
			System.out.println("CompareMod: window closed, comparison stopped.");
			_sourceMapWnd = null;
			_targetMapWnd = null;
			_sourceMapGCM = null;
			_targetMapGCM = null;
			_sourceCMC = null;
			_targetCMC = null;
			_sourceMapResInfo = null;
			_targetMapResInfo = null;
			_comparing = false;
		}
	}

	/**
	 * Synchronized so that selection events arriving on different threads update the marks one at
	 * a time. A selection on the target map calls the markSourceMatches methods, and one on the
	 * source map calls the markTargetMatches methods. Every branch repaints only the target
	 * window.
	 */
	public synchronized void hndlCMapEntitySelectedEvt (CMapEntitySelectedEvt cmesEvt) {
		if (_comparing && _targetMapGCM != null && _cmapCompareTool != null) {

			// Ignores events without a component and selections of the map itself.
			if (cmesEvt._cmapComp ==null || cmesEvt._ge instanceof GraphicalConceptMap) 
				return;

			// If this cmap is neither the source map or the target cmap, return
			if (cmesEvt._cmapComp.getGraphicalConceptMapRef() != _targetMapGCM
					&& cmesEvt._cmapComp.getGraphicalConceptMapRef() != _sourceMapGCM)
				return;

			
			// Example: selecting two concepts in the target turns the vector event into a vector
			// of their entities, and markSourceMatches marks them.
			if (cmesEvt._cmapComp.getGraphicalConceptMapRef() == _targetMapGCM) {

				// A select-all arrives as a per-entity event whose originating event is
				// CMapSelectAllEntitiesEvt, and is answered with a single mark-all call.
				if (cmesEvt.getOriginatingEvt() instanceof CMapSelectAllEntitiesEvt) {
					_cmapCompareTool.markAllSourceMatches(true);
					_targetMapWnd.repaintContentPane();
				} else if (cmesEvt instanceof CMapVectorOfEntitiesSelectedEvt) {

					Vector geVector = ((CMapVectorOfEntitiesSelectedEvt) cmesEvt)._vEntities;

					if (geVector == null)
						return;

					Vector entityVector = new Vector();

					for (int i = 0; i < geVector.size(); i++)
						entityVector.add(((GraphicalEntity) geVector.elementAt(i)).getEntityRef());

					_cmapCompareTool.markSourceMatches(entityVector, true);
					_targetMapWnd.repaintContentPane();

				} else if (cmesEvt._ge !=null) {
					Entity evtEntity = cmesEvt._ge.getEntityRef();
					_cmapCompareTool.markSourceMatches(evtEntity, true);
					_targetMapWnd.repaintContentPane();
				} else 
					return;

			} else {

				// Select-all on the source marks all target matches and returns at once.
				if (cmesEvt.getOriginatingEvt() instanceof CMapSelectAllEntitiesEvt) {
					_cmapCompareTool.markAllTargetMatches(true);
					_targetMapWnd.repaintContentPane();
					return;
				} else if (cmesEvt instanceof CMapVectorOfEntitiesSelectedEvt) {
					// Unlike the target branch, there is no null check on the entity vector here.
					Vector geVector = ((CMapVectorOfEntitiesSelectedEvt) cmesEvt)._vEntities;
					Vector entityVector = new Vector();
					for (int i = 0; i < geVector.size(); i++)
						entityVector.add(((GraphicalEntity) geVector.elementAt(i)).getEntityRef());

					_cmapCompareTool.markTargetMatches(entityVector, true);
					_targetMapWnd.repaintContentPane();
				} else if (cmesEvt._cmapComp != null && cmesEvt._ge != null) {
					Entity evtEntity = cmesEvt._ge.getEntityRef();
					_cmapCompareTool.markTargetMatches(evtEntity, true);
					_targetMapWnd.repaintContentPane();
				} else return;

			}

		}

	}

	/**
	 * Mirrors the selection handler with the marks turned off, and is synchronized on the same
	 * object.
	 */
	public synchronized void hndlCMapEntityDeselectedEvt(CMapEntityDeselectedEvt cmedEvt) {
		if (_comparing && _targetMapGCM != null && _cmapCompareTool != null) {

			
			if (cmedEvt._cmapComp ==null || cmedEvt._ge instanceof GraphicalConceptMap) 
				return;
			
			// If this cmap is neither the source map or the target cmap, return
			if (cmedEvt._cmapComp.getGraphicalConceptMapRef() != _targetMapGCM
					&& cmedEvt._cmapComp.getGraphicalConceptMapRef() != _sourceMapGCM)
				return;

			if (cmedEvt._cmapComp.getGraphicalConceptMapRef() == _targetMapGCM) {


				// Deselect-all on the target does not clear marks directly. It posts a
				// deselect-all for the source component, so both maps lose their selection.
				if (cmedEvt.getOriginatingEvt() instanceof CMapDeselectAllEntitiesEvt) {
					CMapDeselectAllEntitiesEvt desAllEvt = new CMapDeselectAllEntitiesEvt();
					desAllEvt._cmapComp = _sourceMapWnd.getCMapComponentInFocus();

					try {
						_core.postModuleEvt(desAllEvt);
					} catch (Exception e1) {
						e1.printStackTrace();
					} 

				} else if (cmedEvt instanceof CMapVectorOfEntitiesDeselectedEvt) {
					Vector geVector = ((CMapVectorOfEntitiesDeselectedEvt) cmedEvt)._vEntities;

					if (geVector == null)
						return;

					Vector entityVector = new Vector();
					for (int i = 0; i < geVector.size(); i++)
						entityVector.add(((GraphicalEntity) geVector.elementAt(i)).getEntityRef());

					_cmapCompareTool.markSourceMatches(entityVector, false);
					_targetMapWnd.repaintContentPane();

				} else if (cmedEvt._ge !=null) {
					Entity evtEntity = cmedEvt._ge.getEntityRef();
					_cmapCompareTool.markSourceMatches(evtEntity, false);
					_targetMapWnd.repaintContentPane();
				} else return;

			} else {
				// Deselect-all on the source clears all target marks in one call.
				if (cmedEvt.getOriginatingEvt() instanceof CMapDeselectAllEntitiesEvt) {
					_cmapCompareTool.markAllTargetMatches(false);
					_targetMapWnd.repaintContentPane();
					return;
				} else if (cmedEvt instanceof CMapVectorOfEntitiesDeselectedEvt) {
					Vector geVector = ((CMapVectorOfEntitiesDeselectedEvt) cmedEvt)._vEntities;

					Vector entityVector = new Vector();
					for (int i = 0; i < geVector.size(); i++)
						entityVector.add(((GraphicalEntity) geVector.elementAt(i)).getEntityRef());

					_cmapCompareTool.markTargetMatches(entityVector, false);
					_targetMapWnd.repaintContentPane();

				} else if (cmedEvt._cmapComp != null && cmedEvt._ge != null) {
					Entity evtEntity = cmedEvt._ge.getEntityRef();
					_cmapCompareTool.markTargetMatches(evtEntity, false);
					_targetMapWnd.repaintContentPane();
				} else return;

			}

		}

	}

	/**
	 * Posts a selection of the given graphical entities into the source window's focused
	 * component, with this module as sender; post failures are only printed.
	 */
	public void postSelectVectorOfEntities(Vector selectGraphicalEntities) {
		CMapSelectVectorOfEntitiesEvt sve = new CMapSelectVectorOfEntitiesEvt(
				this);
		sve._cmapComp = _sourceMapWnd.getCMapComponentInFocus();

 		sve._vEntities = selectGraphicalEntities;
		try {
			_core.postModuleEvt(sve);
		} catch (EvtHandlersFailedXcp e) {
			e.printStackTrace();
		} catch (InvalidParameterXcp e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the selection in the source window's focused component; post failures are only
	 * printed.
	 */
	public void postDeselectAllEntities() {

		CMapDeselectAllEntitiesEvt dsae = new CMapDeselectAllEntitiesEvt();
		dsae._cmapComp = _sourceMapWnd.getCMapComponentInFocus();
		try {
			_core.postModuleEvt(dsae);
		} catch (EvtHandlersFailedXcp e) {
			e.printStackTrace();
		} catch (InvalidParameterXcp e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts a comparison: records the source window and the levels, then opens the target. The
	 * comparison itself runs later, once the target window is recognised in
	 * handleCMapWndOpenedEvts.
	 */
	public void compareMaps(CMapWnd sourceMapWnd, 
			ResourceInfo targetCmapResInfo,
			Vector mapCompareLevels, Vector entityCompareLevels) {

		// A null target returns before any state changes, leaving any current comparison intact.
		if (targetCmapResInfo == null)
			return;

		// Clearing the target window is what makes the activation handler route the next
		// activations to handleCMapWndOpenedEvts.
		_targetMapWnd = null;
		_targetMapGCM = null;

		_comparing = true;

		_mapCompareLevels = mapCompareLevels;
		_textCompareLevels = entityCompareLevels;

		_sourceMapWnd = sourceMapWnd;
		_sourceCMC = sourceMapWnd.getCMapComponentInFocus();
		_sourceMapGCM = sourceMapWnd.getCMapComponentInFocus()
				.getGraphicalConceptMapRef();
		_sourceMapResInfo = sourceMapWnd.getResourceInfo();
		_targetMapResInfo = targetCmapResInfo;
		
		// Loads the target through the resource reader and asks for it to be shown in a window;
		// the new window is then caught by the activation handler.
		openResource(targetCmapResInfo.getFilename(),
				targetCmapResInfo.getCachedServerId(),
				targetCmapResInfo.getCachedProjectId(),
				targetCmapResInfo.getResourceId());

	}

	/**
	 * Runs on the CmapCompare thread behind an indeterminate progress dialog. It clears old
	 * selection and marks, runs TwoCmapComparison, builds a new CmapCompareTool from it, and sends
	 * the statistics to the source window's panel. Finally it marks all source matches and posts
	 * select-all on the source.
	 */
	protected void compareMaps(CompareOptions options) {

		CoreProgressDialog progressDlg = new CoreProgressDialog(
				"Cmap Comparison", "Performing two Cmap comparison, please wait.", "", CoreProgressDialog.TYPE_INDETERMINATE,
				_sourceMapWnd, true);
		progressDlg.showDialog(1, true, 0);


		try {

			System.out.println("CompareMod:Starting comparison.");

			// Deselecting the source and clearing the old tool's marks first keeps the previous
			// result from showing during the new run.
			CMapDeselectAllEntitiesEvt dsae = new CMapDeselectAllEntitiesEvt();
			dsae._cmapComp = _sourceMapWnd.getCMapComponentInFocus();
			try {
				_core.postModuleEvt(dsae);
			} catch (EvtHandlersFailedXcp e) {
				e.printStackTrace();
			} catch (InvalidParameterXcp e) {
				e.printStackTrace();
			}

			if (_cmapCompareTool != null) {
				_cmapCompareTool.markAllSourceMatches(false);
				_cmapCompareTool.markAllTargetMatches(false);
			}

			// The progress dialog is passed in so the comparison can report progress and be
			// aborted; checkAbort is polled after each stage below.
			TwoCmapComparison baseCompareResult 
			= new TwoCmapComparison (
					_core,
					_sourceMapWnd.getCMapComponentInFocus(),
					_targetMapWnd.getCMapComponentInFocus(),
					options, progressDlg);

			baseCompareResult.runComparison();

			Vector compareStats = null;
			
			ObjectId resourceId = null;
			
			if (!progressDlg.checkAbort()) {
				
				// The tool is replaced only when the run was not aborted, so the selection
				// handlers keep using the previous tool otherwise.
				_cmapCompareTool = new CmapCompareTool(_core, options);
				compareStats = _cmapCompareTool.compare(baseCompareResult);

				resourceId = _sourceMapWnd.getCMapComponentInFocus()
				.getGraphicalConceptMapRef().getConceptMapRef()
				.getResourceInfoRef().getResourceId();
			}

			
			if (!progressDlg.checkAbort()) {

				// Found by the source map's resource id, the same key
				// addComparePanelToCMapSidePanel used.
				ComparePanel sourceWndSidePanel = (ComparePanel) _compareSidePanels
				.get(resourceId);

				
				sourceWndSidePanel.setStatistics(compareStats);
			}

			// The dialog is disposed before the select-all is posted, and checkAbort is still
			// consulted after that.
			progressDlg.dispose();

			_cmapCompareTool.markAllSourceMatches(true);

			// The select-all for the source reaches hndlCMapEntitySelectedEvt through its source
			// branch.
			CMapSelectAllEntitiesEvt cme = new CMapSelectAllEntitiesEvt(this);
			cme._cmapComp = _sourceMapWnd.getCMapComponentInFocus();
			if (!progressDlg.checkAbort()) {

				try {
				_core.postModuleEvt(cme);
				} catch (Exception xcp) {
	                System.out.println("stack trace in CompareMod::compareMaps");
		            xcp.printStackTrace();
				}
			}
			
			// A comparison that ended with a stored exception still finishes; the user only sees a
			// warning message.
			if (baseCompareResult.getException() != null) {
				CoreOptionPane
				.showMessage(
						_i18N.getString("compareCmaps"), 
						_i18N.getString("wordnetWarning"), 
						0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			CoreOptionPane.showMessage(
					_i18N.getString("compareCmaps"),
					_i18N.getString("compareError"), JOptionPane.INFORMATION_MESSAGE);
			if (progressDlg != null && progressDlg.isShowing())
				progressDlg.dispose();
		}

	}

	/**
	 * Tiles the two windows side by side from the top-left of the usable area of the screen that
	 * holds the source window. When the combined widths do not fit, the usable width is split
	 * 60/40. Example: usable width 1600 with widths 1000 and 900 gives 960 and 640.
	 */
	private void arrangeWindows(CMapWnd sourceWnd, CMapWnd targetWnd) {

		ScreenInfo si = SysUtils.getScreenContaining(sourceWnd.getLocation());

		int srcWndWidth = sourceWnd.getSize().width;
		int tgtWndWidth = targetWnd.getSize().width;

		if (srcWndWidth + tgtWndWidth > si.rUsableBnds.width) {
			srcWndWidth = si.rUsableBnds.width * 6 / 10;
			tgtWndWidth = si.rUsableBnds.width * 4 / 10;
		}

		// Source height is raised to at least 600; the target keeps its own height.
		int srcHeight = sourceWnd.getSize().height;
		if (srcHeight < 600)
			srcHeight = 600;

		sourceWnd.setLocation(si.rUsableBnds.getLocation());
		sourceWnd.setSize(srcWndWidth, srcHeight);
		scaleToFit(sourceWnd, srcWndWidth);

		// The target starts where the source ends, at the same top edge.
		targetWnd.setLocation(new Point(si.rUsableBnds.getLocation().x + srcWndWidth, si.rUsableBnds.getLocation().y));
		targetWnd.setSize(tgtWndWidth, targetWnd.getSize().height);
		scaleToFit(targetWnd, tgtWndWidth);
	}

	/**
	 * Zooms a window's focused map down to fit a new width; a window whose content is already
	 * narrow enough keeps its zoom.
	 */
	protected void scaleToFit(CMapWnd sourceWnd, int newWidth) {

		/*
		 * wait before reading the content size so that it reflects the new
		 * window size; OS type 4 gets a longer wait than the others
		 */
		try {
			if(SysUtils.currentOS() == SysUtils.MAC_OS_X) {
				Thread.sleep(4000);
			} else {
				Thread.sleep(1000);
			}
		} catch (InterruptedException e) {}

		// Read after the wait so the size reflects the resized window.
		Dimension srcContentSize = sourceWnd.getCMapComponentInFocus().getSize();

		if (newWidth < srcContentSize.width) {
			// The division is integer, so the percentage is truncated before rounding. Example:
			// width 700 with content 1100 gives 70000/1100 = 63.
			double scalePct = Math.round(100 * newWidth	/ srcContentSize.width);

			// Zoom never goes below 75 percent, so the 63 above becomes 75.
			if (scalePct < 75.0)
				scalePct = 75.0;

			Integer iScale = Math.round((float) scalePct);
			iScale.toString();

			// Updates the first ZoomComboBox in the ZOOM toolbar group so the displayed zoom
			// matches the scale applied below.
			Enumeration en = sourceWnd.getToolBarItems();
			while(en.hasMoreElements()) {
				CoreWnd.ToolbarCompInfo tbci = (CoreWnd.ToolbarCompInfo)en.nextElement();
				if(tbci.group.equals("ZOOM")) {
					if(tbci.comp instanceof CMapEditMod.ZoomComboBox) {
						CMapEditMod.ZoomComboBox zoom = (CMapEditMod.ZoomComboBox)tbci.comp;
						zoom.setZoomPercent(iScale);
						break;
					}
				}
			}

			// The percentage becomes a factor, so 75 is applied as 0.75.
			sourceWnd.getCMapComponentInFocus().setScaleFactor(scalePct / 100);
		}

	}

	/**
	 * Posts a GetResourceReaderEvt and blocks on the synchronizer until one
	 * GetResourceReaderRepEvt arrives. A missing reply becomes a NullPointerException, and a reply
	 * carrying an exception rethrows it to the caller.
	 */
	protected ResourceReader getResourceReader(ObjectId serverId,
			ObjectId folderId, ObjectId resourceId, String partName, CoreProgressDialog dlg)
	throws Exception {
		EventSynchronizer eventSync = new EventSynchronizer(_core, this);

		GetResourceReaderEvt grre = new GetResourceReaderEvt(this, serverId,
				folderId, resourceId, partName, "guest", "guest", dlg);

		eventSync.addEventToPost(grre);

		eventSync.addExpectedReplyEvent(new GetResourceReaderRepEvt());
		eventSync.setNrExpectedReplies(1);

		eventSync.setTimeout(-1);
		eventSync.go(0, 17);
		GetResourceReaderRepEvt getResRep = (GetResourceReaderRepEvt) eventSync
		.getReplyEvent();

		if (getResRep == null)
			throw new NullPointerException(
			"CompareMod::getResourceReader:getResRep = null!");
		if (getResRep._exception != null)
			throw getResRep._exception;

		return getResRep._resourceReader;
	}

	/**
	 * Opens a resource with the view hint FolderBrowser, reporting through a progress dialog owned
	 * by the source window. The dialog is disposed whether loading succeeds or fails; failures are
	 * only printed.
	 */
	protected void openResource(String resourceName, ObjectId serverId,
			ObjectId projectId, ObjectId resourceId) {
		String[] args = { resourceName };
		CoreProgressDialog progressDialog = new CoreProgressDialog(
				_i18N.getString("openResource"), _i18N.getString(
						"loadingResource", args), "", CoreProgressDialog.TYPE_INDETERMINATE, _sourceMapWnd, false);
		try {
			ResourceReader resourceReader = getResourceReader(serverId,
					projectId, resourceId, "", progressDialog);
			ShowResourceInWnd_ResReaderEvt showResourceEvt = new ShowResourceInWnd_ResReaderEvt(
					this);
			showResourceEvt.resReader = resourceReader;
			showResourceEvt.viewHints = "FolderBrowser";
			showResourceEvt.progressReporter = progressDialog;

			_core.postModuleEvt(showResourceEvt);

			progressDialog.dispose();
		} catch (Exception xcp) {
			xcp.printStackTrace();
			progressDialog.dispose();
		}

	}

	/**
	 * Clears the source marks and the source selection, but only once a comparison tool exists;
	 * the panel argument is not used.
	 */
	public void reset(ComparePanel resetPanel) {
		if (_cmapCompareTool != null) {
			_cmapCompareTool.markAllSourceMatches(false);
			postDeselectAllEntities();
		}
	}

	/**
	 * Takes effect on the next comparison, because the options are built when the comparison
	 * thread starts.
	 */
	public void setWordMatchPct(int wmPct) {
		_wordMatchPct = wmPct;
	}

}
