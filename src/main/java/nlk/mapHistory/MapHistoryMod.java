/*
 * Records the edits made to each open concept map as an ordered list of actions and replays them
 * on request. Map-change events arrive in handlecmapChangedEvt, are turned into Action objects by
 * MapHistoryStorableEventHandler, and are appended to or merged into the MapHistory of that map's
 * CMapComponent. Playback runs the other way: goToAction walks the action index forward through
 * nextAction, or backward through prevAction, which posts each action's undo actions. Hashtables
 * keyed by CMapComponent hold the history, recorder state, saved pre-playback map and
 * MapHistoryJob of each map, while resource readers are keyed by concept map id. The Core calls
 * initialize before the registration methods, a side-panel creation event builds each job,
 * readData keeps the reader used to load the stored history, and getData supplies the part that is
 * written on save.
 */
package nlk.mapHistory;

import core.base.Core;
import core.base.CoreDialog;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.event.MenuItemChosenEvt;
import core.event.ModuleEvt;
import core.event.WndActivatedEvt;
import core.event.WndClosingEvt;
import core.exception.ImageNotFoundXcp;
import core.util.CoreOptionPane;
import core.util.CoreProgressDialog;
import core.util.EventSynchronizer;
import core.util.I18N;
import core.util.ImageLoader;
import core.util.SysUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableColumn;

import nlk.base.ConceptMap;
import nlk.base.ExtVector;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.GraphicalResourceGroup;
import nlk.base.GraphicalResourceLink;
import nlk.base.ObjectId;
import nlk.base.PartReader;
import nlk.base.PartWriter;
import nlk.base.PartWriterData;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.base.StyleSheet;
import nlk.cmap.CMapWnd;
import nlk.cmapSidePanel.CMapSidePanel;
import nlk.event.cmap.CMapAddConceptEvt;
import nlk.event.cmap.CMapAddConnectionEvt;
import nlk.event.cmap.CMapAddLinkingPhraseEvt;
import nlk.event.cmap.CMapAddResourceGroupEvt;
import nlk.event.cmap.CMapAddResourceLinkEvt;
import nlk.event.cmap.CMapAddVectorOfEntitiesEvt;
import nlk.event.cmap.CMapBigNodeChildrenModifiedEvt;
import nlk.event.cmap.CMapBigNodeExpandedStateChangedEvt;
import nlk.event.cmap.CMapConceptAddedEvt;
import nlk.event.cmap.CMapConceptSelectedEvt;
import nlk.event.cmap.CMapConnectionAddedEvt;
import nlk.event.cmap.CMapConnectionDirectionModifiedEvt;
import nlk.event.cmap.CMapDSChangedEvt;
import nlk.event.cmap.CMapDeselectAllEntitiesEvt;
import nlk.event.cmap.CMapEntityAddedEvt;
import nlk.event.cmap.CMapEntityCtrlPtModifiedEvt;
import nlk.event.cmap.CMapEntityDeletedEvt;
import nlk.event.cmap.CMapEntityModifiedEvt;
import nlk.event.cmap.CMapEntityReplacedEvt;
import nlk.event.cmap.CMapEntityStylesModifiedEvt;
import nlk.event.cmap.CMapEvt;
import nlk.event.cmap.CMapLinkingPhraseAddedEvt;
import nlk.event.cmap.CMapModifiedLayoutEvt;
import nlk.event.cmap.CMapNodesMergedEvt;
import nlk.event.cmap.CMapReplaceVisibleMapEvt;
import nlk.event.cmap.CMapReplaceVisibleMapRepEvt;
import nlk.event.cmap.CMapResourceGroupAddedEvt;
import nlk.event.cmap.CMapResourceLinkAddedEvt;
import nlk.event.cmap.CMapSaveMapPreEvt;
import nlk.event.cmap.CMapSelectEntityEvt;
import nlk.event.cmap.CMapSelectVectorOfEntitiesEvt;
import nlk.event.cmap.CMapSetMapEditModeEvt;
import nlk.event.cmap.CMapStopTextEditNodeEvt;
import nlk.event.cmap.CMapVectorOfEntitiesAddedEvt;
import nlk.event.cmap.CMapVectorOfEntitiesSelectedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelButtonActivatedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelButtonDeactivatedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelCreatedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelEvt;
import nlk.event.cmapSidePanel.CMapSidePanelHiddenEvt;
import nlk.event.cmapSidePanel.CMapSidePanelShownEvt;
import nlk.event.profile.AddProfilePanelEvt;
import nlk.event.profile.AddProfilePanelRepEvt;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.event.resourceManager.PartReaderRegistrationEvt;
import nlk.event.resourceManager.PartWriterRegistrationEvt;
import nlk.event.resourceManager.SaveResourceEvt;
import nlk.event.synCollab.CollaborationSessionMasterChangedEvt;
import nlk.event.synCollab.CollaborationStartedEvt;
import nlk.exception.resio.ResioXcp;
import nlk.profile.ProfileMod;
import nlk.profile.ProfilePanel;
import nlk.util.CMapComponent;
import nlk.util.CMapSettings;
import nlk.util.DeleteResourcePart;
import nlk.util.storableEvents.Action;
import nlk.util.storableEvents.BigNodeAction;
import nlk.util.storableEvents.ConnectionDirectionModifiedAction;
import nlk.util.storableEvents.ControlPointAction;
import nlk.util.storableEvents.EntityAddedAction;
import nlk.util.storableEvents.EntityDeletedAction;
import nlk.util.storableEvents.EntityLayoutAction;
import nlk.util.storableEvents.EntityMergedAction;
import nlk.util.storableEvents.EntityModifiedAction;
import nlk.util.storableEvents.EntityReplacedAction;
import nlk.util.storableEvents.EntitySelectedAction;
import nlk.util.storableEvents.ReplaceCMapAction;

import us.quadenia.swing.SafeJFrame;

/**
 * MapHistoryMod stores changes made to CMaps in chronologically ordered Actions
 * list Each action stores an event that can modify a cmap A
 * MapHistoryStorableEventHandler builds CMAP Actions and converts Actions into
 * Events Allows playback of MOST of the cmap features available in interactive
 * editing
 */
public class MapHistoryMod implements core.base.Module, // for Module interface
		PartWriter, // for writing resource data part
		PartReader // reading resource data
{
	/**
	 * Recorder state values kept per map in _state. Many handlers compare state with == against
	 * these fields, so _state must only ever hold these same constant objects, never equal strings
	 * built elsewhere.
	 */
	public static String MAKING = "making";

	public static String NO_MAKING = "noMaking";

	public static String CLEAR = "clear";

	public static String RUNNING = "running";

	/**
	 * Part name of the stored history. The same literal "MapHistory" is also used for reader
	 * registration, reader lookup and getData, so all of them must stay equal.
	 */
	public static final String RECORDER_PART_NAME = "MapHistory";

	/**
	 * Button-state values kept in MapHistoryJob._state. setSelected stores the same lowercase
	 * literals, which is why the play loop can compare mhj._state with these constants through
	 * equals.
	 */
	public static final String STATE_PLAY = "play";

	public static final String STATE_RECORD = "rec";

	public static final String STATE_STOP = "stop";

	public static final String STATE_PAUSE = "pause";

	/**
	 * Settings key read in initialize. Only the exact value "yes" turns autostart on, and the
	 * profile panel writes "yes" or "no" back under this key.
	 */
	public static final String AUTOSTART_CONFIG_KEY = "recorder.startAutomatically";

	/**
	 * Settings key for audit mode. When its value is "yes", autostart is forced on, the recorder
	 * panel is replaced by a description label, and closing or saving no longer stops recording.
	 */
	public static final String AUDIT_MODE_CONFIG_KEY = "recorder.auditMode";

	/**
	 * When true, recording starts by itself when a map's recorder is set up and when a new
	 * collaboration master has no stored history.
	 */
	private boolean _autoStart = false;

	/**
	 * Set only in initialize and never changed afterwards; the profile checkbox is disabled while
	 * it is true.
	 */
	private boolean _auditMode = false;
	/**
	 * initialize is called by the Core before anything else, so it is safe to
	 * initialize state in a preliminary constructor
	 * 
	 * @param core
	 *            reference to the core
	 */
	public void initialize(core.base.Core core) {

		// Fails before any table is created, so the module never ends up half initialized with a
		// null core.
		if (core == null)
			throw (new NullPointerException("core"));

		// The per-map tables are created here instead of in field initializers. Every handler
		// assumes they exist, so initialize must run before any event is registered.
		_htMapHistories = new Hashtable(2);
		_CMapActual = new Hashtable(2);
		_state = new Hashtable(2);
		_MHJobs = new Hashtable(2);
		_resourceReaders = new Hashtable();
		_core = core;

		_i18n = new I18N("nlk.mapHistory.encodings.MapHistoryMod");
		// The storable event handler keeps a reference back to this module and the core, because
		// it converts in both directions between map events and actions.
		_actionHandler = new MapHistoryStorableEventHandler(this, _core);
		// Static singleton reference. getHistoryMod and the slider listener read it, so both see
		// null until initialize has run.
		_module = this;
		_cmapSettings = CMapSettings.getCMapSettings();
		// A missing key or any value other than "yes" leaves autostart off.
		String configVal = (String) _cmapSettings.get(AUTOSTART_CONFIG_KEY);
		if (configVal != null && configVal.equals("yes")) {
			_autoStart = true;
		}
		configVal = (String) _cmapSettings.get(AUDIT_MODE_CONFIG_KEY);
		// Audit mode implies autostart, so the audit check comes second and can override a "no"
		// autostart setting.
		if (configVal != null && configVal.equals("yes")) {
			_auditMode = true;
			_autoStart = true;
		}
		// Action ids whose consecutive steps are folded into one. handlecmapChangedEvt only merges
		// a new action into the last one when its id is in this list. Because the vector is static
		// and only contains() is used, entries added twice are harmless.
		_compositeActions.add("103");
		_compositeActions.add("104");
		_compositeActions.add("201");

		_compositeActions.add("301");
		_compositeActions.add("607");

	}

	/**
	 * registers DS types so that the concept map file can be saved
	 */
	public void registerDSTypes() throws Exception {

	} // registerDSTypes()

	/**
	 * registers popup menu's for Recorder mod
	 */
	public void registerPopupTypes() throws Exception {

	} // registerPopupTypes()

	/**
	 * add menus for Recorder mod
	 */
	public void addMenus() throws Exception {
		// The visible label is localized, but the menu path registered below is the literal
		// "Tools/Start CmapRecorder". That literal must match both registerForWndMenuItemEvt and
		// the check in handleMenuItemChosenEvents.
		MenuItemParams mipMH = new MenuItemParams(_i18n
				.getString("Make_History"), 2000, KeyEvent.VK_C);

		// add History menu to MapWnd
		_core.addWndMenuItem(this, "CMapWnd", "Tools/Start CmapRecorder", mipMH);

	} // addMenus()

	/**
	 * add event listeners necessary for the Recorder mod functioning
	 */
	public void addEvtHandlers() throws Exception {
		// Each registration names its handler method as a string, so renaming a handler means
		// changing the matching string here as well. Window activation keeps _currentCMapWnd and
		// _currentCMap current for the button listener.
		_core.registerForWndEvt(this, "CMapWnd",
				new WndActivatedEvt(), this, "handleWndActivatedEvt",
				Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

		// Window closing may run on any thread, so its handler only does table cleanup and posts a
		// stop.
		_core.registerForWndEvt(this, "CMapWnd",
				new WndClosingEvt(), this, "handleWndClosingEvt",
				Core.EXEC_SYNC | Core.EXEC_ANY_THREAD);

		// Only the recorder menu path is registered, so handleMenuItemChosenEvents sees no other
		// menu specs.
		_core.registerForWndMenuItemEvt(this, "CMapWnd",
				"Tools/Start CmapRecorder", new MenuItemChosenEvt(), this,
				"handleMenuItemChosenEvents", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

		_core.registerForModuleEvt(this,
				new CMapSidePanelEvt(), this, "handleCMapSidePanelEvt",
				Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

		// Every map-change event type goes to the same handler, which builds the action from the
		// event's runtime class. Added-entity events may arrive on any thread, while the others
		// are delivered off the Swing thread.
		_core.registerForModuleEvt(this,
				new CMapEntityAddedEvt(), this, "handlecmapChangedEvt",
				Core.EXEC_SYNC | Core.EXEC_ANY_THREAD);

		_core.registerForModuleEvt(this,
				new CMapEntityModifiedEvt(), this, "handlecmapChangedEvt",
				Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

		_core.registerForModuleEvt(this,
				new CMapEntityDeletedEvt(), this, "handlecmapChangedEvt",
				Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

		_core.registerForModuleEvt(this,
				new CMapModifiedLayoutEvt(), this, "handlecmapChangedEvt",
				Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

		_core.registerForModuleEvt(this,
				new CMapBigNodeExpandedStateChangedEvt(), this,
				"handlecmapChangedEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

		_core.registerForModuleEvt(this,
				new CMapConnectionDirectionModifiedEvt(), this,
				"handlecmapChangedEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

		_core.registerForModuleEvt(this,
				new CMapNodesMergedEvt(), this, "handlecmapChangedEvt",
				Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

		// The pre-save event lets recording be stopped before getData collects the part for
		// writing.
		_core.registerForModuleEvt(this,
				new CMapSaveMapPreEvt(), this, "handleCMapSaveMapPreEvt",
				Core.EXEC_SYNC | Core.EXEC_ANY_THREAD);

		// MapHistoryEvt is the module's own command event. selectEnter, selectNext, selectPrev and
		// selectGoLast post it through the core, so their work runs later on a non-Swing thread.
		_core.registerForModuleEvt(this,
				new MapHistoryEvt(), this, "handleMapHistoryEvt",
				Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

		// Collaboration start decides which participant keeps the recorder controls.
		_core.registerForModuleEvt(this,
				new CollaborationStartedEvt(), this, "handleCollaborationStarted",
				Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		// A change of session master moves recording rights, and possibly a reload of the stored
		// history, to the new master.
		_core.registerForModuleEvt(this,
				new CollaborationSessionMasterChangedEvt(), this, "handleCollaborationSessionMasterChangedEvt",
				Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

	}

	/**
	 * Only map windows are handled. Other core windows closing is not relevant to this module.
	 */
	public void handleWndClosingEvt(WndClosingEvt e) {
		if (e._coreWnd != null && (e._coreWnd instanceof CMapWnd)) {
			CMapWnd cmw = (CMapWnd) e._coreWnd;
			if (cmw != null) {
				// When the window has no focused component, it can only be matched to the
				// component last recorded as current by window activation.
				CMapComponent cmc = cmw.getCMapComponentInFocus();
				if (cmc == null) {
					if (cmw.equals(_currentCMapWnd)) {
						cmc = _currentCMap;
					} else {
						// should never happen
						System.out
								.println("MapHistoryMod::::ERROR, null CMapComponent in handleWndClosing.");
					}
				}
				// Errors during cleanup are printed and swallowed so the window can still close.
				try {
					String state = getState(cmc);
					// Outside audit mode, and when the map is not recording, playback is stopped.
					// selectStop routes a "stop" command through handleMapHistoryEvt for the
					// current map, which cancels a running reproduction.
					if (!_auditMode && (state == null || !state.equals(MAKING)))
						selectStop();
					// remove for this cmap
					if (_htMapHistories != null)
						_htMapHistories.remove(cmc);
					if (_state != null)
						_state.remove(cmc);
					if (_CMapActual != null)
						_CMapActual.remove(cmc);
					if (_MHJobs != null)
						_MHJobs.remove(cmc);
					if (_resourceReaders != null)
						_resourceReaders.remove(cmc.getGraphicalConceptMapRef()
								.getConceptMapRef().getId());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * add DS instances necessary for Recorder mod functioning
	 */
	public void addDSInstances() throws Exception {

	} // addDSInstances()

	/**
	 * get keys for mod from the Core
	 */
	public void getFromCore() throws Exception {

		// register with the ResourceManager to provide info about
		// how to write out our part
		PartWriterRegistrationEvt regEvt = new PartWriterRegistrationEvt(this,
				"x-cmap/x-storable", "mapHistoryPartWriter", this, 0);
		// Registers this module as writer of the recorder part for "x-cmap/x-storable" resources.
		// A failed registration is ignored, so the module still loads but the history is never
		// saved.
		try {
			_core.postModuleEvt(regEvt);
		} catch (Exception ex) {
			// registration failures are ignored
		}
		// register with the ResourceManager to provide info about
		// how to read our part
		Vector partNamesVector = new Vector(1);
		// Names the part this reader handles. It must equal RECORDER_PART_NAME and the key that
		// readData looks up.
		partNamesVector.add("MapHistory");
		PartReaderRegistrationEvt regREvt = new PartReaderRegistrationEvt(this,
				"x-cmap/x-storable", "mapHistoryPartReader", this,
				partNamesVector, 0);
		try {
			_core.postModuleEvt(regREvt);
		} catch (Exception ex) {
			// registration failures are ignored
		}

	} // getFromCore()

	/**
	 * Put the autostart preference on the general tab of the profile panel
	 */
	public void initCompleted() {

		// Places the autostart panel in row 2 of the general profile tab, stretched horizontally
		// and anchored left.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(13, 13, 0, 13);
		gbc.fill = gbc.HORIZONTAL;
		gbc.anchor = gbc.WEST;
		gbc.gridy = 2;
		AddProfilePanelEvt evt = new AddProfilePanelEvt(_module,
				new AutoRecordProfilePanel(),
				ProfileMod.GENERAL_PROFILE_TAB, gbc);
		try {
			// The synchronizer posts the request and waits for one AddProfilePanelRepEvt. A reply
			// that carries an exception is only printed.
			EventSynchronizer eventSync = new EventSynchronizer(_core, _module);
			eventSync.addEventToPost(evt);
			eventSync.addExpectedReplyEvent(new AddProfilePanelRepEvt());
			eventSync.setNrExpectedReplies(1);
			eventSync.setTimeout(10);
			eventSync.go(0L, 17);
			AddProfilePanelRepEvt repEvent = (AddProfilePanelRepEvt) eventSync
					.getReplyEvent();
			// A missing reply is turned into an exception so the catch below prints it;
			// initialization carries on either way.
			if (repEvent == null) {
				throw (new NullPointerException("AddProfilePanelRepEvt"));
			}
			if (repEvent._xcp != null)
				repEvent._xcp.printStackTrace();
		} catch (Exception xcp) {
			xcp.printStackTrace();
		}

	}

	/**
	 * return name of the module as String
	 */
	@Override
	public String getName() {
		// This name is also the only module allowed to edit a map while setMapEditMode has it
		// locked, so changing it changes who may edit during playback.
		return "mapHistoryMod";
	}

	/**
	 * return version String
	 */
	public String getVersion() {
		// The version text comes from the resource bundle and is not a literal.
		return (_i18n.getString("v1"));
	}

	/**
	 * return description
	 */
	public String getDescription() {
		return (_i18n.getString("Generate_the_history_of_a_map_creation"));
	}

	/**
	 * return whether ok to terminate
	 */
	public boolean okToTerminate() {
		return true;
	}

	/**
	 * Do any final cleanup operations just before termination time
	 */
	public void preliminaryCleanup() throws Exception {

	} // preliminaryCleanup()

	/**
	 * Do final cleanup operation of module data on termination
	 */
	public void finalCleanup() {
	} // finalCleanup()

	/**
	 * @return author address
	 */
	public String getAuthorAddress() {
		return ("author@mail.example");
	}

	/**
	 * Exports the recording to a tab delimited file
	 * 
	 * @param e
	 *            the event to handle
	 */
	public void handleExportHistoryToFile(MenuItemChosenEvt e) {
		// Runs on the thread started for the "export" command, so the dialogs below are opened off
		// the Swing thread.
		SysUtils.HandlePossibleJFileChooserBug();
		JFileChooser fileChooser;

		fileChooser = new JFileChooser();
		fileChooser.setFileFilter(new HistoryFileFilter());

		// Proposes a file named after the current map's resource, taken from the window that was
		// active last.
		fileChooser.setSelectedFile(new File(_currentCMapWnd.getResourceInfo()
				.getResourceName()));
		fileChooser.setDialogTitle(_i18n.getString("ExportDialogTitle"));
		MapHistoryJob mhj = (MapHistoryJob) _MHJobs.get(_currentCMap);
		// Playback is stopped before the dialog opens, so the exported list does not change
		// underneath it.
		stop(mhj); // stop history play
		try {
			int answer = 0;
			// Without a history for the current map no dialog is shown and nothing is written.
			if (mhj != null && mhj._mh != null) {
				answer = fileChooser.showSaveDialog(((CoreWnd) e.menuContainer)
						.getDialogParentFrame());
				if (answer == JFileChooser.APPROVE_OPTION) {
					if (fileChooser.getSelectedFile().exists()) {
						int res = JOptionPane
								.showConfirmDialog(_currentCMap, _i18n
										.getString("OverWriteMsg"));

						// Declining the overwrite prompt returns without writing anything.
						if (res != JOptionPane.YES_OPTION)
							return;
					}
					try {
						String filename = fileChooser.getSelectedFile()
								.getAbsolutePath();
						// The ".txt" extension is only appended when it is missing, e.g. "map"
						// becomes "map.txt" and "map.txt" stays as it is.
						if (!filename.endsWith(".txt"))
							filename = filename + ".txt";
						BufferedWriter writer = new BufferedWriter(
								new FileWriter(filename));
						writer.flush();
						// The header row is written first, then one export string per action in
						// recorded order. No separators are added, so each string must carry its
						// own line ending.
						writer.write(MapHistory.getExportHeaderRow());
						ExtVector exportStrs = mhj._mh.getExportStrings();
						for (int i = 0; i < exportStrs.size(); i++) {
							String s = (String) exportStrs.elementAt(i);
							writer.write(s);
						}
						writer.close();

						JOptionPane.showMessageDialog(_currentCMap, _i18n
								.getString("exportComplete"), _i18n
								.getString("exportCompleteDlgTitle"),
								JOptionPane.PLAIN_MESSAGE);

					} catch (Exception xcp) {
						xcp.printStackTrace();
					}
				}
			}
		} catch (Exception xcp) {
			xcp.printStackTrace();
		}
	}

	/**
	 * Is called before receiving Event CollaborationStartedEvt, where we can
	 * enable or disable buttons and wheter is the SessionMaster or not
	 * 
	 */
	public void handleCollaborationStarted( CollaborationStartedEvt e) {
		
		System.out.println("MapHistoryMod::::!!!!!!!!!1CollaborationStartedEvt");
		// Scans all jobs because the event only identifies the map by its resource id, not by
		// component.
		Enumeration en = _MHJobs.elements();
		
		while(en.hasMoreElements()){
			MapHistoryJob mapHistoryJob =(MapHistoryJob) en.nextElement();
			ObjectId mapId = mapHistoryJob._cmc.getGraphicalConceptMapRef().getConceptMapRef().getResourceInfoRef().getResourceId();
			if(mapId.equals(e.getMapId())){
				CMapSettings cmapSettings = (CMapSettings) _core.getAppSettings();
				// The local client id from the application settings decides whether this client is
				// the session master.
				ObjectId _clientId = (ObjectId) cmapSettings.get("client.id");
				mapHistoryJob._isCollaborationRunning = true;
				// The master keeps the record button but loses the playback controls, so it can go
				// on recording while the session runs.
				if(_clientId.equals(e.getSessionMasterId())){
					mapHistoryJob._isSessionMaster = true;
					 setPlayButtons( false , mapHistoryJob);
				}else{
					// A non-master that is recording toggles recording off through the changeState
					// path before all of its controls are disabled.
					if(mapHistoryJob._recording){
						selectChangeState();
					}
					mapHistoryJob._isSessionMaster = false;
					setAllButtons(false, mapHistoryJob);
				}
			}
		}
		
	}
	
	/**
	 * Is called before receiving Event CollaborationSessionMasterChangedEvt, we
	 * set if is master or not and whether enable buttons or change status
	 * depending if is master or not
	 * 
	 */
	public void handleCollaborationSessionMasterChangedEvt ( CollaborationSessionMasterChangedEvt e){
		
		System.out.println("MapHistoryMod::::>>CollaborationSessionMasterChangedEvt");
		Enumeration en = _MHJobs.elements();
		
		while(en.hasMoreElements()){
			MapHistoryJob mapHistoryJob =(MapHistoryJob) en.nextElement();
			ObjectId mapId = mapHistoryJob._cmc.getGraphicalConceptMapRef().getConceptMapRef().getResourceInfoRef().getResourceId();
			if(mapId.equals(e.getCmapResId())){
				
				CMapSettings cmapSettings = (CMapSettings) _core.getAppSettings();
				ObjectId _clientId = (ObjectId) cmapSettings.get("client.id");
				// Only the client that became master reloads the history. Passing a null reader to
				// readMapHistoryPart makes it fetch a fresh reader from the resource manager.
				if(_clientId.equals(e.getSessionMasterId())){
					mapHistoryJob._isSessionMaster = true;
			        MapHistory mh = readMapHistoryPart(mapHistoryJob._cmc, null);
			        System.out.println(mh);
			        // With no stored history the map starts clean: state becomes CLEAR and, if the
			        // controls already exist, the slider, buttons and optional autostart are
			        // reset. The loop then moves on to the next job.
			        if (mh == null) {
			        	MenuItemChosenEvt mice = new MenuItemChosenEvt();
						mice.menuContainer = mapHistoryJob._window;
						_state.put(mapHistoryJob._cmc, MapHistoryMod.CLEAR);
			        	if(mapHistoryJob.changeStateButton!=null){
			        		setupSlider(mapHistoryJob,0);
							setSelected("stop", mapHistoryJob);
							enableButtons(mapHistoryJob,CLEAR, false); 
						
							//auto start recording if configured to do so
			        		if (_autoStart)
			        			selectChangeState();		
			        	}
			        	continue;
			        }
			        // The controls may not exist yet if the recorder panel was never shown for
			        // this map, so they are built before the history is loaded into them.
			        if (mapHistoryJob.changeStateButton == null) {
			        	 addMapHistoryButtonsToCMapSidePanel (mapHistoryJob._sidePanel, (CMapWnd) mapHistoryJob._window, mapHistoryJob);
			        	}
			        
			        // Loads the history into the job and sets the map's state from its action
			        // count.
			        setupMapHistoryJob(mapHistoryJob, mh, mapHistoryJob._cmc);
			        setPlayButtons( false , mapHistoryJob);
			        /*IF autostart is configured or if there is no changes to save
			         *  then start recording*/
				    if (_autoStart || !mh._hasUnrecordedChanges)
				      selectChangeState();
	        	   	// The slider is placed on the last recorded step.
	        	   	setupSlider(mapHistoryJob, mapHistoryJob._mh.getMaxStepNumber());
	         
				}else{
					// A client that lost master rights stops recording and has every recorder
					// control disabled.
					if(mapHistoryJob._recording){
						selectChangeState();
					}
					setAllButtons(false, mapHistoryJob);
				}
			}
		}
	}
	
	/**
	 * Enables or disables the playback controls.
	 * @param state
	 * @param mhj
	 */
	public void setPlayButtons (boolean state,MapHistoryJob mhj ){
		// Leaves changeStateButton untouched, so disabling playback still allows recording.
		if (mhj.playButton == null)
			return; // the recorder's controls are built when it is first shown
		// Every playback control, the export and clear buttons and the slider are switched
		// together.
		mhj.playButton.setEnabled(state);
		mhj.pauseButton.setEnabled(state);
		mhj.stopButton.setEnabled(state);
		mhj.velocity.setEnabled(state);
		mhj.goFirstButton.setEnabled(state);
		mhj.prevButton.setEnabled(state);
		mhj.nextButton.setEnabled(state);
		mhj.goLastButton.setEnabled(state);
		mhj.enterButton.setEnabled(state);
		mhj.goToStep.setEnabled(state);
		mhj.exportButton.setEnabled(state);
		mhj.clearButton.setEnabled(state);
		mhj._slider.setEnabled(state);
		
	}
	/**
	 * Enables or disables all recorder and playback controls.
	 * @param state
	 * @param mhj
	 */
	public void setAllButtons(boolean state,MapHistoryJob mhj){
		// The same set as setPlayButtons plus the record button; it is used for collaboration
		// participants that are not master.
		if (mhj.changeStateButton == null)
			return; // the recorder's controls are built when it is first shown
		mhj.changeStateButton.setEnabled(state);
		mhj.playButton.setEnabled(state);
		mhj.pauseButton.setEnabled(state);
		mhj.stopButton.setEnabled(state);
		mhj.velocity.setEnabled(state);
		mhj.goFirstButton.setEnabled(state);
		mhj.prevButton.setEnabled(state);
		mhj.nextButton.setEnabled(state);
		mhj.goLastButton.setEnabled(state);
		mhj.enterButton.setEnabled(state);
		mhj.goToStep.setEnabled(state);
		mhj.exportButton.setEnabled(state);
		mhj.clearButton.setEnabled(state);
		mhj._slider.setEnabled(state);
	}
	
	/**
	 * This method handles the menu item chosen events that are being sent to
	 * <code>handleMenuItemChosenEvents</code>.
	 * 
	 * @param e the event that needs to be handled
	 */
	public void handleMenuItemChosenEvents(MenuItemChosenEvt e) {
		CMapWnd cwnd = ((CMapWnd) e.menuContainer);
		CMapComponent cmc = cwnd.getCMapComponentInFocus();
		MapHistoryJob mhj = (MapHistoryJob) _MHJobs.get(cmc);

		// The module registers only this menu path. makeHistory passes the non-null spec on, which
		// takes the branch of startHistory that builds the recorder instead of toggling recording.
		if (e.menuSpec.equalsIgnoreCase("Tools/Start CmapRecorder")) {
			makeHistory(e);
			// Opens the side panel at the recorder button, which is found by its localized label.
			cwnd.getSidePanel().getSidePanelButton(
					_i18n.getString("Map_History")).expandParentSidePanel();
		}
	}

	/**
	 * Cancel reproduction of history recording. Resets current cmap from stored
	 * copy and clears and reloads fake history ds of current cmap
	 * 
	 * @param e
	 *            the event that needs to be handled
	 */
	public void cancelReproduction(MenuItemChosenEvt e) {
		// Puts back the map saved in _CMapActual by runHistory and leaves playback mode.
		System.out.println("MapHistoryMod:::: canceling playback");
		CMapWnd cwnd = ((CMapWnd) e.menuContainer);
		CMapComponent cmc = cwnd.getCMapComponentInFocus();
		MapHistoryJob mhj = (MapHistoryJob) _MHJobs.get(cmc);
		// Sets the stop flag first so the playback thread ends at its next check.
		stop(mhj);

		CMapReplaceVisibleMapEvt crvm = new CMapReplaceVisibleMapEvt(this);
		crvm._cmapComp = cmc;
		crvm._cmap = (ConceptMap) _CMapActual.get(cmc);
		try { // delay for last interupt MapHistoryJob to complete
			// The one-second pause gives the playback thread time to finish its current step
			// before the saved map is posted. postMapHistoryEvt then waits for the replace reply.
			Thread.sleep(1000);
			postMapHistoryEvt(crvm, null, cmc, false);
		} catch (Exception xcp) {
			xcp.printStackTrace();
		}

		// After cancelling, the map is in stopped state with the slider on the last step, ready to
		// record or play again.
		mhj._recording = false;
		_state.put(cmc, MapHistoryMod.NO_MAKING);
		enableButtons(mhj, MapHistoryMod.NO_MAKING, false);
		setSelected("stop", mhj);
		setupSlider(mhj, mhj._mh.getMaxStepNumber());
	}

	/**
	 * this creates a new MapHistory category
	 * "MapHistoryMod::synchronized void::makeHistory()"
	 * 
	 */
	public synchronized void makeHistory(MenuItemChosenEvt e) {

		// Synchronized on the module, like the other playback entry points, so starting a history
		// does not interleave with stepping.
		CMapWnd cwnd = ((CMapWnd) e.menuContainer);
		String spec = e.menuSpec;
		startHistory(cwnd, spec);
	}

	/**
	 * "MapHistoryMod::startHistory()" set model create new history if one does
	 * not exist
	 * 
	 * @param cwnd
	 *            the map window
	 */
	public void startHistory(CMapWnd cwnd) {
		// A null spec selects the toggle path used by the recorder button, as opposed to the menu
		// path.
		startHistory(cwnd, null);
	}

	/**
	 * "MapHistoryMod::startHistory()" set model create new history if one does
	 * not exist
	 * 
	 * @param cwnd
	 *            the map window
	 */
	private void startHistory(CMapWnd cwnd, String spec) {
		// The job must already exist for this component: both branches below write into it.
		CMapComponent cmc = cwnd.getCMapComponentInFocus();
		MapHistoryJob mhj = (MapHistoryJob) _MHJobs.get(cmc);
		MapHistory newMH = (MapHistory) _htMapHistories.get(cmc);

		// If the recorder button is already in the side panel, recording is started; otherwise
		// only the recorder is built and left in CLEAR.
		if (cwnd.getSidePanel().getSidePanelButton(
				_i18n.getString("Map_History")) != null) {
			if (spec == null) {
				try {
					// The history is created lazily on the first recording of a map. The job is
					// only pointed at it when it is new.
					if (newMH == null) {
						newMH = new MapHistory();
						mhj._mh = newMH;
						_htMapHistories.put(cmc, newMH);
					}

					// If the map was edited while not recording, a ReplaceCMapAction snapshot of
					// the current map is stored first, so playback of later steps starts from the
					// map as it is now.
					if (mhj._mh._hasUnrecordedChanges) {
						ConceptMap cmap = cmc.getGraphicalConceptMapRef()
								.getConceptMapRef();
						ReplaceCMapAction rcma = _actionHandler
								.handleStartRecording(cmap);
						boolean sameMov = false;
						// When the last stored action has id "800", the snapshot replaces it
						// instead of adding another step, so consecutive snapshots with no steps
						// between them stay one step.
						if (mhj._mh.getLastAction() != null
								&& mhj._mh.getLastAction().getActionId()
										.equalsIgnoreCase("800")) {
							sameMov = true;
						}
						// The event is built now because the history stores each action together
						// with its event.
						ModuleEvt actionEvt = getEventFromAction(rcma,cmc);
						if(sameMov){
							newMH.changeLastAction(rcma, actionEvt);
						}else{
							newMH.appendAction(rcma,actionEvt);
						}
						mhj._lastAction = rcma;
						// Clearing the flag means the next start will not take another snapshot
						// unless the map changes outside recording again.
						mhj._mh._hasUnrecordedChanges = false;
					}

				} catch (Exception xcp) {
					xcp.printStackTrace();
				}

				// The recorder enters MAKING only when the button path was taken; a non-null spec
				// on this branch does nothing.
				mhj._recording = true;
				_state.put(cmc, MapHistoryMod.MAKING);
				enableButtons(mhj, MapHistoryMod.MAKING, true);
				setSelected(STATE_RECORD, mhj);

				// Marks that this map has a history from now on.
				if (!mhj._existHistory)
					mhj._existHistory = true;
			}
		} else {
			// if no sidePanel, but running from Tools/Start CmapRecorder,
			if (spec != null) {
				// Reached from the menu when the recorder button is missing: the history and the
				// side panel controls are created, then the recorder waits in CLEAR.
				if (newMH == null) {
					newMH = new MapHistory();
					mhj._mh = newMH;
					_htMapHistories.put(cmc, newMH);
					if (mhj.changeStateButton == null) {
						addMapHistoryButtonsToCMapSidePanel(mhj._sidePanel, (CMapWnd) mhj._window, mhj);
					}
				}
				_state.put(cmc, MapHistoryMod.CLEAR);
				enableButtons(mhj, MapHistoryMod.CLEAR, true);
				setSelected("stop", mhj);
			}
		}

	}

	/**
	 * Stop recording
	 * 
	 * @param e Description of the Parameter
	 */
	public void stopHistory(MenuItemChosenEvt e) {
		CMapWnd cwnd = ((CMapWnd) e.menuContainer);
		CMapComponent cmc = cwnd.getCMapComponentInFocus();
		// Stops any text editing first, then waits one second while _recording is still true, so
		// the change made by that edit can still arrive and be recorded.
		try {
			// stop any text editing on the map
			CMapStopTextEditNodeEvt desel1 = new CMapStopTextEditNodeEvt(this);
			desel1._cmapComp = cmc;
			desel1._ge = cmc.getGraphicalConceptMapRef();
			_core.postModuleEvt(desel1);
			Thread.sleep(1000);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// The state update and enableButtons below run even without a job, but they need one to
		// succeed.
		MapHistoryJob mhj = (MapHistoryJob) _MHJobs.get(cmc);
		if (mhj != null)
			mhj._recording = false;
		_state.put(cmc, MapHistoryMod.NO_MAKING);
		enableButtons(mhj, MapHistoryMod.NO_MAKING, false);
		setSelected("stop", mhj);
		// A collaboration master keeps playback disabled after stopping, as set when the session
		// started.
		if (mhj._isCollaborationRunning && mhj._isSessionMaster)
			setPlayButtons( false, mhj);

	}

	/**
	 * "MapHistoryMod::synchronized void::runHistory()" set model run map thru
	 * history from the first action
	 */
	public synchronized void runHistory(MenuItemChosenEvt e) {
		// Needs a history for the focused component; without one nothing changes.
		CMapWnd cwnd = ((CMapWnd) e.menuContainer);
		CMapComponent cmc = cwnd.getCMapComponentInFocus();
		MapHistoryJob mhj = (MapHistoryJob) _MHJobs.get(cmc);

		if (cmc != null) {
			MapHistory mh = (MapHistory) _htMapHistories.get(cmc);
			if (mh != null) {
				ConceptMap cm = null;
				try {
					// Keeps the map as it is before playback so cancelReproduction can restore it.
					// A failure here aborts without changing any state.
					cm = cmc.getGraphicalConceptMapRef().getConceptMapRef();
					_CMapActual.put(cmc, cm);
				} catch (Exception xcp) {
					return;
				}

				try {
					mh = (MapHistory) mh.clone();
				} catch (Exception e1) {
				}

				mh = (MapHistory) _htMapHistories.get(cmc);
				mhj._cmc = cmc;
				mhj._mh = mh;
				// Playback always starts from action 0, the map snapshot stored first.
				mhj._index = 0; // start from beginning

				if ((mh = (MapHistory) _htMapHistories.get(cmc)) == null) {
					_state.put(cmc, MapHistoryMod.RUNNING);
					enableButtons(mhj, MapHistoryMod.RUNNING, false);
					setSelected("pause", mhj);

					gofirstAction(mhj);
				} else {
					// Leaving recording mode: state becomes RUNNING, the map is locked for other
					// editors, and gofirstAction replaces the visible map with the first action's
					// map.
					mhj._recording = false;
					_state.put(cmc, MapHistoryMod.RUNNING);
					enableButtons(mhj, MapHistoryMod.RUNNING, false);
					setSelected("pause", mhj);

					gofirstAction(mhj);

				}
			}
		}
	}

	/**
	 * Set status at button state
	 * 
	 * @param state
	 *            New value for button state
	 * @param mhj
	 *            MapHistoryJob to set state on
	 */
	private void setSelected(String state, MapHistoryJob mhj) {
		// Re-selecting the current button state is a no-op, which keeps icons and enable flags
		// from being reset.
		if (mhj._state != null && mhj._state.equals(state))
			return; // don't change state if already selected
		// The state names are matched without regard to case, but _state always stores the
		// lowercase literal so the play loop can compare it with the STATE_ constants.
		if (state.equalsIgnoreCase("stop")) {
			mhj._statusArea.setText(_i18n.getString("status:Stop"));

			mhj.playButton.setIcon(mhj.iconPlay_PLAY_NORMAL);
			mhj.playButton.setRolloverIcon(mhj.iconPlay_PLAY_NORMAL_rollOver);

			mhj.pauseButton.setIcon(mhj.iconPlay_PAUSE_NORMAL);
			mhj.pauseButton.setRolloverIcon(mhj.iconPlay_PAUSE_NORMAL_rollOver);

			mhj.changeStateButton.setIcon(mhj.iconRecord_REC);
			mhj.changeStateButton.setRolloverIcon(mhj.iconRecord_REC_rollOver);

			mhj.pauseButton.setEnabled(false);
			mhj.stopButton.setEnabled(false);
			mhj.changeStateButton.setEnabled(true);

			mhj._slider.setEnabled(true);

			// Play is disabled only when the map's state is the CLEAR constant, i.e. nothing has
			// been recorded.
			if (getState(mhj._cmc) == MapHistoryMod.CLEAR)
				mhj.playButton.setEnabled(false);
			else
				mhj.playButton.setEnabled(true);
			mhj._state = "stop";
		} else if (state.equalsIgnoreCase("rec")) {
			// While recording, the record button shows its stop icon and every playback and
			// navigation control is disabled.
			mhj._statusArea.setText(_i18n.getString("status:Rec"));

			mhj.changeStateButton.setIcon(mhj.iconRecord_STOP);
			mhj.changeStateButton.setRolloverIcon(mhj.iconRecord_STOP_rollOver);
			mhj.changeStateButton.setEnabled(true);

			mhj.playButton.setEnabled(false);
			mhj.pauseButton.setEnabled(false);
			mhj.stopButton.setEnabled(false);

			mhj.velocity.setEnabled(false);
			mhj.goFirstButton.setEnabled(false);
			mhj.prevButton.setEnabled(false);
			mhj.nextButton.setEnabled(false);
			mhj.goLastButton.setEnabled(false);
			mhj.enterButton.setEnabled(false);
			mhj.goToStep.setEnabled(false);

			mhj.exportButton.setEnabled(false);
			mhj.clearButton.setEnabled(false);
			mhj._slider.setEnabled(false);
			mhj._state = "rec";
		} else if (state.equalsIgnoreCase("pause")) {
			// Pause keeps stop, pause and play enabled but disables recording, since the map is
			// still in playback mode.
			mhj._statusArea.setText(_i18n.getString("status:Pause"));

			mhj.pauseButton.setIcon(mhj.iconPlay_PAUSE_SELECTED);
			mhj.pauseButton.setRolloverIcon(mhj.iconPlay_PAUSE_SELECTED_rollOver);

			mhj.playButton.setIcon(mhj.iconPlay_PLAY_NORMAL);
			mhj.playButton.setRolloverIcon(mhj.iconPlay_PLAY_NORMAL_rollOver);

			mhj.changeStateButton.setIcon(mhj.iconRecord_PAUSE);
			mhj.changeStateButton
					.setRolloverIcon(mhj.iconRecord_PAUSE_rollover);

			mhj.stopButton.setEnabled(true);
			mhj.changeStateButton.setEnabled(false);
			mhj.pauseButton.setEnabled(true);
			mhj.playButton.setEnabled(true);
			mhj._state = "pause";
		} else if (state.equalsIgnoreCase("play")) {
			// Playing uses the same enable flags as pause, only with the play icon shown as
			// selected.
			mhj._statusArea.setText(_i18n.getString("status:Play"));
			mhj.playButton.setIcon(mhj.iconPlay_PLAY_SELECTED);
			mhj.playButton.setRolloverIcon(mhj.iconPlay_PLAY_SELECTED_rollOver);

			mhj.changeStateButton.setIcon(mhj.iconRecord_PAUSE);
			mhj.changeStateButton
					.setRolloverIcon(mhj.iconRecord_PAUSE_rollover);

			mhj.pauseButton.setIcon(mhj.iconPlay_PAUSE_NORMAL);
			mhj.pauseButton.setRolloverIcon(mhj.iconPlay_PAUSE_NORMAL_rollOver);

			mhj.stopButton.setEnabled(true);
			mhj.changeStateButton.setEnabled(false);
			mhj.pauseButton.setEnabled(true);
			mhj.playButton.setEnabled(true);

			mhj._state = "play";
		} else
			mhj._state = null; // unknown state
		// Collaboration participants that are not master always end up with every control
		// disabled, whatever state was selected.
		if (mhj._isCollaborationRunning && !mhj._isSessionMaster)
			setAllButtons( false, mhj);
	}

	/**
	 * lets only digits and editing keys through to the numeric input fields
	 * 
	 */
	private void handleKey(KeyEvent e) {
		// Any modifier key consumes the event, which also blocks paste and other shortcuts in the
		// numeric fields.
		if (e.getModifiers() != 0)
			e.consume();
		else if (e.getKeyChar() != KeyEvent.VK_BACK_SPACE
				&& e.getKeyChar() != KeyEvent.VK_DELETE
				&& e.getKeyChar() != KeyEvent.VK_CLEAR
				&& e.getKeyChar() != KeyEvent.VK_ENTER
				&& e.getKeyChar() != KeyEvent.VK_TAB
				&& e.getKeyChar() != KeyEvent.VK_ESCAPE) {
			// Printable characters other than digits are dropped; e.g. typing "1a2" leaves "12".
			// Enter, backspace, delete, clear, tab and escape pass through.
			if (!Character.isDigit(e.getKeyChar()))
				e.consume();
		}
	}

	/**
	 * "MapHistoryMod::setupButtons()" loads the icons and builds the recorder
	 * controls
	 * 
	 * @param mhj
	 */
	private void setupButtons(MapHistoryJob mhj) {
		// All icons are loaded in one block. If one image is missing, loading stops there and the
		// later icons stay null.
		try {
			// side panel and button icons for each state
			mhj.iconSPOpen_CLEAR = ImageLoader.getImageAsImageIcon(this,
					"recorderOffOpen.gif");
			mhj.iconSPClosed_CLEAR = ImageLoader.getImageAsImageIcon(this,
					"recorderOffClosed.gif");
			mhj.iconSPOpen_RECORDING = ImageLoader.getImageAsImageIcon(this,
					"recordingOpen.gif");
			mhj.iconSPClosed_RECORDING = ImageLoader.getImageAsImageIcon(this,
					"recordingClosed.gif");
			mhj.iconSPClosed_PLAYING = ImageLoader.getImageAsImageIcon(this,
					"playingClosed.gif");
			mhj.iconSPOpen_PLAYING = ImageLoader.getImageAsImageIcon(this,
					"playingOpen.gif");
			mhj.iconSPClosed_STOPED = ImageLoader.getImageAsImageIcon(this,
					"stopClosed.gif");
			mhj.iconSPOpen_STOPED = ImageLoader.getImageAsImageIcon(this,
					"stopOpen.gif");

			mhj.iconRecord_REC = ImageLoader
					.getImageAsImageIcon(this, "record.gif");
			mhj.iconRecord_REC_rollOver = ImageLoader.getImageAsImageIcon(this,
					"recordRollover.gif");

			mhj.iconRecord_STOP = ImageLoader.getImageAsImageIcon(this,
					"recording.gif");
			mhj.iconRecord_STOP_rollOver = ImageLoader.getImageAsImageIcon(
					this, "recordingRollover.gif");

			mhj.iconRecord_PAUSE = ImageLoader.getImageAsImageIcon(this,
					"pause.gif");
			mhj.iconRecord_PAUSE_rollover = ImageLoader.getImageAsImageIcon(
					this, "pauseRollover.gif");

			mhj.iconPlay_PLAY_NORMAL = ImageLoader.getImageAsImageIcon(this,
					"play.gif");
			mhj.iconPlay_PLAY_NORMAL_rollOver = ImageLoader.getImageAsImageIcon(
					this, "playRollover.gif");
			mhj.iconPlay_PAUSE_NORMAL = ImageLoader.getImageAsImageIcon(this,
					"pause.gif");
			mhj.iconPlay_PAUSE_NORMAL_rollOver = ImageLoader
					.getImageAsImageIcon(this, "pauseRollover.gif");
			mhj.iconPlay_STOP_NORMAL = ImageLoader.getImageAsImageIcon(this,
					"stop.gif");
			mhj.iconPlay_STOP_NORMAL_rollOver = ImageLoader.getImageAsImageIcon(
					this, "stopRollover.gif");

			mhj.iconPlay_PLAY_SELECTED = ImageLoader.getImageAsImageIcon(this,
					"playing.gif");
			mhj.iconPlay_PLAY_SELECTED_rollOver = ImageLoader
					.getImageAsImageIcon(this, "playingRollover.gif");
			mhj.iconPlay_PAUSE_SELECTED = ImageLoader.getImageAsImageIcon(this,
					"pausing.gif");
			mhj.iconPlay_PAUSE_SELECTED_rollOver = ImageLoader
					.getImageAsImageIcon(this, "pausingRollover.gif");
		} catch (Exception xcp) {
			xcp.printStackTrace();
		}

		// Each button below is built from its own images, so a missing image only turns that
		// button into a text button.
		try {
			ImageIcon normal = ImageLoader.getImageAsImageIcon(this,
					"record.gif");
			ImageIcon rollover = ImageLoader.getImageAsImageIcon(this,
					"recordRollover.gif");
			// Create changeState button with icons if able
			mhj.changeStateButton = buildButton(normal, rollover, _i18n
					.getString("change_Mode"));
		} catch (ImageNotFoundXcp infx) { // Image not found, just use text for
											// now
			infx.printStackTrace();
			// Text fallback used when the record images cannot be found.
			mhj.changeStateButton = buildButton(" (o)");
		}

		// The status label and the steps label are created before they are placed; setSelected and
		// enableButtons write their text.
		mhj._statusArea = new JLabel();
		mhj.stepsRecorded = new JLabel();

		try {
			ImageIcon normal = ImageLoader.getImageAsImageIcon(this, "stop.gif");
			ImageIcon rollover = ImageLoader.getImageAsImageIcon(this,
					"stopRollover.gif");
			mhj.stopButton = buildButton(normal, rollover, _i18n
					.getString("stop"));
		} catch (ImageNotFoundXcp infx) { // Image not found, just use text for
											// now
			infx.printStackTrace();
			mhj.stopButton = buildButton("off");
		}

		try {
			ImageIcon normal = ImageLoader.getImageAsImageIcon(this, "play.gif");
			ImageIcon rollover = ImageLoader.getImageAsImageIcon(this,
					"playRollover.gif");
			mhj.playButton = buildButton(normal, rollover, _i18n
					.getString("play"));
		} catch (ImageNotFoundXcp infx) { // Image not found, just use text for
											// now
			infx.printStackTrace();
			mhj.playButton = buildButton(">");
		}

		try {
			ImageIcon normal = ImageLoader
					.getImageAsImageIcon(this, "pause.gif");
			ImageIcon rollover = ImageLoader.getImageAsImageIcon(this,
					"pauseRollover.gif");
			// Create pause button with icons if able
			mhj.pauseButton = buildButton(normal, rollover, _i18n
					.getString("pause"));
		} catch (ImageNotFoundXcp infx) { // Image not found, just use text for
											// now
			infx.printStackTrace();
			mhj.pauseButton = buildButton("||");
		}

		// Create goFirst button with icons if able
		try {
			ImageIcon normal = ImageLoader.getImageAsImageIcon(this,
					"gofirst.gif");
			ImageIcon rollover = ImageLoader.getImageAsImageIcon(this,
					"gofirstRollover.gif");
			mhj.goFirstButton = buildButton(normal, rollover, _i18n
					.getString("gofirst"));
		} catch (ImageNotFoundXcp infx) { // Image not found, just use text for
											// now
			infx.printStackTrace();
			mhj.goFirstButton = buildButton("|<");
		}

		// Create goLast button with icons if able
		try {
			ImageIcon normal = ImageLoader
					.getImageAsImageIcon(this, "goLast.gif");
			ImageIcon rollover = ImageLoader.getImageAsImageIcon(this,
					"golastRollover.gif");
			mhj.goLastButton = buildButton(normal, rollover, _i18n
					.getString("GotoLast"));
		} catch (ImageNotFoundXcp infx) { // Image not found, just use text for
											// now
			infx.printStackTrace();
			mhj.goLastButton = buildButton(">|");
		}

		// Create prev button with icons if able
		try {
			ImageIcon normal = ImageLoader.getImageAsImageIcon(this, "back.gif");
			ImageIcon rollover = ImageLoader.getImageAsImageIcon(this,
					"backRollover.gif");
			mhj.prevButton = buildButton(normal, rollover, _i18n
					.getString("previous"));
		} catch (ImageNotFoundXcp infx) { // Image not found, just use text for
											// now
			infx.printStackTrace();
			mhj.prevButton = buildButton("<<");
		}

		// Create next button with icons if able
		try {
			ImageIcon normal = ImageLoader.getImageAsImageIcon(this,
					"forward.gif");
			ImageIcon rollover = ImageLoader.getImageAsImageIcon(this,
					"forwardRollover.gif");
			mhj.nextButton = buildButton(normal, rollover, _i18n
					.getString("next"));
		} catch (ImageNotFoundXcp infx) { // Image not found, just use text for
											// now
			infx.printStackTrace();
			mhj.nextButton = buildButton(">>");
		}

		// Create velocity combo box
		try {
			mhj.velLabel = new JLabel(_i18n.getString("vel"));
			mhj.velocity = new JComboBox();

			// One listener filters every key phase so only digits reach the combo box editor.
			KeyListener inputKeyHandler = new KeyListener() {

				public void keyTyped(KeyEvent e) {
					handleKey(e);
				}

				public void keyPressed(KeyEvent e) {
					handleKey(e);
				}

				public void keyReleased(KeyEvent e) {
					handleKey(e);
				}
			};

			// The editable combo box uses a text field editor, which is where the typed delay
			// value is filtered.
			JTextField jtf = (JTextField) mhj.velocity.getEditor()
					.getEditorComponent();
			jtf.addKeyListener(inputKeyHandler);

			Dimension d = new Dimension(50, 22);
			mhj.velocity.setBackground(new Color(255, 36, 83));
			mhj.velocity.setSize(new Dimension(d));
			mhj.velocity.setPreferredSize(new Dimension(d));
			mhj.velocity.setMaximumSize(new Dimension(d));
			mhj.velocity.setMinimumSize(new Dimension(d));
			mhj.velocity.setSize(new Dimension(d));
			mhj.velocity.setForeground(new Color(255, 0, 0));
			mhj.velocity.setEditable(true);
			// Offers delays of 1 to 4 seconds. The box is editable, so other whole numbers can be
			// typed, and getPlaybackRateMillis converts the text.
			for (Integer i = 1; i.intValue() < 5; i = i.intValue() + 1) {
				mhj.velocity.addItem(i.toString());
			}
		} catch (Exception xcp) {
			xcp.printStackTrace();
		}

		// Create enter button
		mhj.enterButton = buildButton(_i18n.getString("go"));
		mhj.enterButton.setBackground(Color.WHITE);
		// create export button
		mhj.exportButton = buildButton(_i18n.getString("ExporttoTabbedText"));
		mhj.clearButton = buildButton(_i18n.getString("Clear"));
		mhj.goToStep = new JTextField();
		// The step field is fixed at 28 by 22 pixels so the row does not grow with typed text.
		Dimension d = new Dimension(28, 22);

		mhj.goToStep.setPreferredSize(new Dimension(d));
		mhj.goToStep.setMinimumSize(new Dimension(d));
		mhj.goToStep.setMaximumSize(new Dimension(d));
		mhj.numOfSteps = new JLabel("0");

		// Enable button
		mhj.goFirstButton.setEnabled(true);
		mhj.stopButton.setEnabled(true);
		mhj.playButton.setEnabled(true);
		mhj.nextButton.setEnabled(true);
		mhj.prevButton.setEnabled(true);
		mhj.changeStateButton.setEnabled(true);
		mhj.goLastButton.setEnabled(true);

	} // setupButtons()

	/**
	 * enable the buttons
	 * 
	 * @param state
	 *            new value for button enable
	 */
	public void enableButtons(MapHistoryJob mhj, String state, boolean lastCM) {
		// Each branch sets the enable flags for one recorder state and the matching side panel
		// icon, picking the open or closed icon from the panel's expansion. The == tests rely on
		// state being one of the constant objects.
		if (state == MapHistoryMod.CLEAR) {
			boolean enableRecorderSide = true;
			// In CLEAR only the recording side is usable; playback, navigation, export and clear
			// stay disabled because there is nothing to play.
			mhj.changeStateButton.setEnabled(enableRecorderSide);
			mhj.stepsRecorded.setEnabled(enableRecorderSide);
			mhj._statusArea.setEnabled(enableRecorderSide);
			mhj._recordLabel.setEnabled(enableRecorderSide);
			mhj.numOfStepInRecording.setEnabled(enableRecorderSide);

			// enabled as needed

			mhj.playButton.setEnabled(!enableRecorderSide);
			mhj.pauseButton.setEnabled(!enableRecorderSide);
			mhj.stopButton.setEnabled(!enableRecorderSide);
			mhj.velocity.setEnabled(!enableRecorderSide);
			mhj.goFirstButton.setEnabled(!enableRecorderSide);
			mhj.prevButton.setEnabled(!enableRecorderSide);
			mhj.nextButton.setEnabled(!enableRecorderSide);
			mhj.goLastButton.setEnabled(!enableRecorderSide);
			mhj.enterButton.setEnabled(!enableRecorderSide);
			mhj.goToStep.setEnabled(!enableRecorderSide);
			mhj.clearButton.setEnabled(false);
			mhj.exportButton.setEnabled(false);

			mhj.changeStateButton.setIcon(mhj.iconRecord_REC);
			mhj.changeStateButton.setRolloverIcon(mhj.iconRecord_REC_rollOver);

			// The button needs its open icon while the panel is expanded and its closed icon
			// otherwise; the side panel handlers swap between these pairs.
			if (mhj._sidePanel.isExpanded() == true) {
				mhj._sidePanel.getSidePanelButton(
						_i18n.getString("Map_History")).setSideButtonNormalIcon(
						mhj.iconSPOpen_CLEAR);
				mhj._sidePanel.getSidePanelButton(
						_i18n.getString("Map_History"))
						.setSideButtonRolloverIcon(mhj.iconSPOpen_CLEAR);

			} else {
				mhj._sidePanel.getSidePanelButton(
						_i18n.getString("Map_History")).setSideButtonNormalIcon(
						mhj.iconSPClosed_CLEAR);
				mhj._sidePanel.getSidePanelButton(
						_i18n.getString("Map_History"))
						.setSideButtonRolloverIcon(mhj.iconSPClosed_CLEAR);
			}

			mhj.stepsRecorded.setText(_i18n.getString("stepsRecorded:clear"));
			mhj._sidePanel.getSidePanelButton(
					_i18n.getString("Map_History")).setSideButtonTipText(
					_i18n.getString("CMapRecorder"));

		} else if (state == MapHistoryMod.NO_MAKING) {
			// In NO_MAKING, a stopped history, every control including export and clear is
			// enabled.
			boolean enableRecorderSide = true;
			mhj.changeStateButton.setEnabled(enableRecorderSide);
			mhj.stepsRecorded.setEnabled(enableRecorderSide);
			mhj._statusArea.setEnabled(enableRecorderSide);
			mhj._recordLabel.setEnabled(enableRecorderSide);
			mhj.numOfStepInRecording.setEnabled(enableRecorderSide);
			mhj.playButton.setEnabled(enableRecorderSide);
			mhj.pauseButton.setEnabled(enableRecorderSide);
			mhj.stopButton.setEnabled(enableRecorderSide);
			mhj.velocity.setEnabled(enableRecorderSide);
			mhj.goFirstButton.setEnabled(enableRecorderSide);
			mhj.prevButton.setEnabled(enableRecorderSide);
			mhj.nextButton.setEnabled(enableRecorderSide);
			mhj.goLastButton.setEnabled(enableRecorderSide);
			mhj.enterButton.setEnabled(enableRecorderSide);
			mhj.goToStep.setEnabled(enableRecorderSide);
			mhj.clearButton.setEnabled(true);
			mhj.exportButton.setEnabled(true);

			mhj.changeStateButton.setIcon(mhj.iconRecord_REC);
			mhj.changeStateButton.setRolloverIcon(mhj.iconRecord_REC_rollOver);

			if (mhj._sidePanel.isExpanded() == true) {
				mhj._sidePanel.getSidePanelButton(
						_i18n.getString("Map_History")).setSideButtonNormalIcon(
						mhj.iconSPOpen_STOPED);
				mhj._sidePanel.getSidePanelButton(
						_i18n.getString("Map_History"))
						.setSideButtonRolloverIcon(mhj.iconSPOpen_STOPED);

			} else {
				mhj._sidePanel.getSidePanelButton(
						_i18n.getString("Map_History")).setSideButtonNormalIcon(
						mhj.iconSPClosed_STOPED);
				mhj._sidePanel.getSidePanelButton(
						_i18n.getString("Map_History"))
						.setSideButtonRolloverIcon(mhj.iconSPClosed_STOPED);
			}

			mhj.stepsRecorded.setText(_i18n.getString("stepsRecorded:stop"));
			mhj._sidePanel.getSidePanelButton(
					_i18n.getString("Map_History")).setSideButtonTipText(
					_i18n.getString("CMapRecorder"));
		} else if (state == MapHistoryMod.MAKING) {
			// MAKING enables everything here, but setSelected("rec") is called next by
			// startHistory and disables the playback side again.
			boolean enableRecorderSide = true;
			mhj.changeStateButton.setEnabled(enableRecorderSide);
			mhj.stepsRecorded.setEnabled(enableRecorderSide);
			mhj._statusArea.setEnabled(enableRecorderSide);
			mhj._recordLabel.setEnabled(enableRecorderSide);
			mhj.numOfStepInRecording.setEnabled(enableRecorderSide);
		
			// enabled as needed

			mhj.playButton.setEnabled(enableRecorderSide);
			mhj.pauseButton.setEnabled(enableRecorderSide);
			mhj.stopButton.setEnabled(enableRecorderSide);
			mhj.velocity.setEnabled(enableRecorderSide);
			mhj.goFirstButton.setEnabled(enableRecorderSide);
			mhj.prevButton.setEnabled(enableRecorderSide);
			mhj.nextButton.setEnabled(enableRecorderSide);
			mhj.goLastButton.setEnabled(enableRecorderSide);
			mhj.enterButton.setEnabled(enableRecorderSide);
			mhj.goToStep.setEnabled(enableRecorderSide);
			mhj.clearButton.setEnabled(true);
			mhj.exportButton.setEnabled(true);

			// While recording the record button shows its stop icon, so the next click stops
			// recording.
			mhj.changeStateButton.setIcon(mhj.iconRecord_STOP);
			mhj.changeStateButton
					.setRolloverIcon(mhj.iconRecord_STOP_rollOver);

			if (mhj._sidePanel.isExpanded() == true) {
				mhj._sidePanel.getSidePanelButton(
						_i18n.getString("Map_History")).setSideButtonNormalIcon(
						mhj.iconSPOpen_RECORDING);
				mhj._sidePanel.getSidePanelButton(
						_i18n.getString("Map_History"))
						.setSideButtonRolloverIcon(mhj.iconSPOpen_RECORDING);

			} else {
				mhj._sidePanel.getSidePanelButton(
						_i18n.getString("Map_History")).setSideButtonNormalIcon(
						mhj.iconSPClosed_RECORDING);
				mhj._sidePanel.getSidePanelButton(
						_i18n.getString("Map_History"))
						.setSideButtonRolloverIcon(mhj.iconSPClosed_RECORDING);
			}

			mhj.stepsRecorded.setText(_i18n.getString("stepsRecorded:rec"));
			mhj._sidePanel.getSidePanelButton(
					_i18n.getString("Map_History")).setSideButtonTipText(
					_i18n.getString("CMapRecorder"));
		} else if (state == MapHistoryMod.RUNNING) {
			// During playback the recording side is disabled, navigation is enabled, clear is
			// disabled and export stays enabled.
			boolean enableRecorderSide = false;
			mhj.changeStateButton.setEnabled(enableRecorderSide);
			mhj.stepsRecorded.setEnabled(enableRecorderSide);
			mhj._statusArea.setEnabled(enableRecorderSide);
			mhj._recordLabel.setEnabled(enableRecorderSide);
			mhj.numOfStepInRecording.setEnabled(enableRecorderSide);
			// enabled as needed

			mhj.playButton.setEnabled(!enableRecorderSide);
			mhj.pauseButton.setEnabled(!enableRecorderSide);
			mhj.stopButton.setEnabled(!enableRecorderSide);
			mhj.velocity.setEnabled(!enableRecorderSide);
			mhj.goFirstButton.setEnabled(!enableRecorderSide);
			mhj.prevButton.setEnabled(!enableRecorderSide);
			mhj.nextButton.setEnabled(!enableRecorderSide);
			mhj.goLastButton.setEnabled(!enableRecorderSide);
			mhj.enterButton.setEnabled(!enableRecorderSide);
			mhj.goToStep.setEnabled(!enableRecorderSide);
			mhj.clearButton.setEnabled(false);
			mhj.exportButton.setEnabled(true);

			mhj.changeStateButton.setIcon(mhj.iconRecord_PAUSE);
			mhj.changeStateButton
					.setRolloverIcon(mhj.iconRecord_PAUSE_rollover);

			if (mhj._sidePanel.isExpanded() == true) {
				mhj._sidePanel.getSidePanelButton(
						_i18n.getString("Map_History")).setSideButtonNormalIcon(
						mhj.iconSPOpen_PLAYING);
				mhj._sidePanel.getSidePanelButton(
						_i18n.getString("Map_History"))
						.setSideButtonRolloverIcon(mhj.iconSPOpen_PLAYING);

			} else {
				mhj._sidePanel.getSidePanelButton(
						_i18n.getString("Map_History")).setSideButtonNormalIcon(
						mhj.iconSPClosed_PLAYING);
				mhj._sidePanel.getSidePanelButton(
						_i18n.getString("Map_History"))
						.setSideButtonRolloverIcon(mhj.iconSPClosed_PLAYING);
			}

			mhj.stepsRecorded.setText(_i18n.getString("stepsRecorded:play"));
			mhj._sidePanel.getSidePanelButton(
					_i18n.getString("Map_History")).setSideButtonTipText(
					_i18n.getString("CMapRecorder"));

		}
		
		// The map stays editable in every state except RUNNING; during playback only this module
		// may change it.
		boolean enableUserInput = (state.equals(MapHistoryMod.CLEAR) ||
								   state.equals(MapHistoryMod.MAKING) ||
								   state.equals(MapHistoryMod.NO_MAKING));
		
		if (enableUserInput)
			setMapEditMode(mhj._cmc, true);
		else
			setMapEditMode(mhj._cmc, false);
		
		// After the state is applied, collaboration participants that are not master have every
		// control disabled and the CLEAR text shown.
		if (mhj._isCollaborationRunning && !mhj._isSessionMaster){
			setAllButtons(false, mhj);
			mhj.stepsRecorded.setText( _i18n.getString("stepsRecorded:clear"));
			mhj._sidePanel.getSidePanelButton(
					_i18n.getString("Map_History")).setSideButtonTipText(
					_i18n.getString("CMapRecorder"));
		}
	}

	/**
	 * keeps the recorder side panel button icons and slider in sync with side
	 * panel events, and sets up the recorder when a side panel is created
	 * 
	 * @param e
	 *            the side panel event
	 */
	public void handleCMapSidePanelEvt(CMapSidePanelEvt e) {

		// Guards against events that arrive before initialize has created the table.
		if (_MHJobs == null) {
			_MHJobs = new Hashtable();
		}
		MapHistoryJob mhj;
		try {
			if (e.getOwnerCMapWnd() != null) {
				// Without a focused component there is no job to update.
				if (e.getOwnerCMapWnd().getCMapComponentInFocus() == null)
					return;
				mhj = (MapHistoryJob) _MHJobs.get(e.getOwnerCMapWnd()
						.getCMapComponentInFocus());

				// On activation, a closed icon on the recorder button is swapped for its open
				// counterpart. Icons are compared by identity with this job's own icon objects.
				if (e instanceof CMapSidePanelButtonActivatedEvt) {
					CMapSidePanelButtonActivatedEvt eba = (CMapSidePanelButtonActivatedEvt) e;
					if (mhj._sidePanel
							.getSidePanelButton(_i18n.getString("Map_History")) != null) {
						if (eba.getActivatedCMapSidePanelButton() == mhj._sidePanel
								.getSidePanelButton(_i18n
										.getString("Map_History"))) {

							ImageIcon img = mhj._sidePanel
									.getSidePanelButton(
											_i18n.getString("Map_History"))
									.getSideButtonNormalIcon();

							if (mhj.iconSPClosed_CLEAR == img) {
								mhj._sidePanel
										.getSidePanelButton(
												_i18n.getString("Map_History"))
										.setSideButtonNormalIcon(
												mhj.iconSPOpen_CLEAR);
								mhj._sidePanel
										.getSidePanelButton(
												_i18n.getString("Map_History"))
										.setSideButtonRolloverIcon(
												mhj.iconSPOpen_CLEAR);
							} else if (mhj.iconSPClosed_STOPED == img) {
								mhj._sidePanel
										.getSidePanelButton(
												_i18n.getString("Map_History"))
										.setSideButtonNormalIcon(
												mhj.iconSPOpen_STOPED);
								mhj._sidePanel
										.getSidePanelButton(
												_i18n.getString("Map_History"))
										.setSideButtonRolloverIcon(
												mhj.iconSPOpen_STOPED);

							} else if (mhj.iconSPClosed_RECORDING == img) {
								mhj._sidePanel
										.getSidePanelButton(
												_i18n.getString("Map_History"))
										.setSideButtonNormalIcon(
												mhj.iconSPOpen_RECORDING);
								mhj._sidePanel
										.getSidePanelButton(
												_i18n.getString("Map_History"))
										.setSideButtonRolloverIcon(
												mhj.iconSPOpen_RECORDING);

							} else if (mhj.iconSPClosed_PLAYING == img) {
								mhj._sidePanel
										.getSidePanelButton(
												_i18n.getString("Map_History"))
										.setSideButtonNormalIcon(
												mhj.iconSPOpen_PLAYING);
								mhj._sidePanel
										.getSidePanelButton(
												_i18n.getString("Map_History"))
										.setSideButtonRolloverIcon(
												mhj.iconSPOpen_PLAYING);

							}
							// The slider is moved to the step holding the current action index.
							setupSlider(mhj, mhj._mh
									.getStepNumberForActionIndex(mhj._index));
							return;
						}
					}
				} else if (e instanceof CMapSidePanelButtonDeactivatedEvt) {
					// On deactivation a running playback is cancelled, which restores the map
					// saved before playback, and open icons are swapped for closed ones.
					if (mhj._sidePanel.getSidePanelButton(_i18n
							.getString("Map_History")) == null)
						return;
					String state = getState(mhj._cmc);

					if (state.equalsIgnoreCase(RUNNING)) {
						stop(mhj);
						MenuItemChosenEvt mice = new MenuItemChosenEvt();
						mice.menuContainer = e.getOwnerCMapWnd();
						mice.menuSpec = _i18n
								.getString("Tools/History/Cancel_Reproduction");
						cancelReproduction(mice);
					}
					ImageIcon img = mhj._sidePanel.getSidePanelButton(
							_i18n.getString("Map_History"))
							.getSideButtonNormalIcon();
					if (img == mhj.iconSPOpen_CLEAR) {
						ImageIcon newImg = mhj.iconSPClosed_CLEAR;
						mhj._sidePanel.getSidePanelButton(
								_i18n.getString("Map_History"))
								.setSideButtonNormalIcon(newImg);
						mhj._sidePanel.getSidePanelButton(
								_i18n.getString("Map_History"))
								.setSideButtonRolloverIcon(newImg);
					} else if (img == mhj.iconSPOpen_STOPED) {
						ImageIcon newImg = mhj.iconSPClosed_STOPED;
						mhj._sidePanel.getSidePanelButton(
								_i18n.getString("Map_History"))
								.setSideButtonNormalIcon(newImg);
						mhj._sidePanel.getSidePanelButton(
								_i18n.getString("Map_History"))
								.setSideButtonRolloverIcon(newImg);

					} else if (img == mhj.iconSPOpen_RECORDING) {
						ImageIcon newImg = mhj.iconSPClosed_RECORDING;
						mhj._sidePanel.getSidePanelButton(
								_i18n.getString("Map_History"))
								.setSideButtonNormalIcon(newImg);
						mhj._sidePanel.getSidePanelButton(
								_i18n.getString("Map_History"))
								.setSideButtonRolloverIcon(newImg);

					} else if (img == mhj.iconSPOpen_PLAYING) {
						ImageIcon newImg = mhj.iconSPClosed_PLAYING;
						mhj._sidePanel.getSidePanelButton(
								_i18n.getString("Map_History"))
								.setSideButtonNormalIcon(newImg);
						mhj._sidePanel.getSidePanelButton(
								_i18n.getString("Map_History"))
								.setSideButtonRolloverIcon(newImg);
					}
					setupSlider(mhj, mhj._mh.getStepNumberForActionIndex(mhj._index));
				} else if (e instanceof CMapSidePanelCreatedEvt) {
					// The component and the map id are read before handlCMapWndOpen, because the
					// window may have lost its focused component afterwards and the cleanup below
					// needs both keys.
					CMapComponent cmc = e.getOwnerCMapWnd()
							.getCMapComponentInFocus();
					ObjectId cmapId = cmc.getGraphicalConceptMapRef()
							.getConceptMapRef().getId();
					mhj = handlCMapWndOpen(e);
					CMapComponent afterCmc = e.getOwnerCMapWnd()
							.getCMapComponentInFocus();
					// The window no longer has a focused component, so every per-map entry for the
					// old component and map id is removed.
					if (afterCmc == null) {
						// remove for this cmap
						if (_htMapHistories != null)
							_htMapHistories.remove(cmc);
						if (_state != null)
							_state.remove(cmc);
						if (_CMapActual != null)
							_CMapActual.remove(cmc);
						if (_MHJobs != null)
							_MHJobs.remove(cmc);
						if (_resourceReaders != null)
							_resourceReaders.remove(cmapId);

						return;
					}

					// With no history, no existing job and no autostart, only the job is stored.
					// The recorder panel is built later, from Tools/Start CmapRecorder.
					if (mhj._mh == null && _MHJobs.get(cmc) == null
							&& !_autoStart) {
						// no existing history or job and no auto start:
						// only remember the job, the recorder panel is added
						// later from Tools/Start CmapRecorder
						_MHJobs.put(cmc, mhj);
						return;
					}

					// Otherwise the job is stored and the panel built at once; autostart starts
					// recording unless the job is already recording.
					_MHJobs.put(cmc, mhj);
					addMapHistoryButtonsToCMapSidePanel(mhj._sidePanel,
							(CMapWnd) mhj._window, mhj);
					// auto start recording if configured
					if (_autoStart && !mhj._state.equals("rec"))
						selectChangeState();

					if (mhj._state.equals("rec")) {
						// IF MapHistoryJob has state of recording
						setSelected("rec", mhj);
					} else {
						setSelected("stop", mhj);
					}

					// A collapsed side panel needs the closed icon variant that the panel setup
					// did not choose.
					if (e.getCMapSidePanel().isExpanded() == false) {
						if (mhj._sidePanel.getSidePanelButton(_i18n
								.getString("Map_History")) == null) {
							return;
						}
						ImageIcon img = mhj._sidePanel.getSidePanelButton(
								_i18n.getString("Map_History"))
								.getSideButtonNormalIcon();

						if (img == mhj.iconSPOpen_CLEAR) {
							ImageIcon newImg = mhj.iconSPClosed_CLEAR;
							mhj._sidePanel.getSidePanelButton(
									_i18n.getString("Map_History"))
									.setSideButtonNormalIcon(newImg);
							mhj._sidePanel.getSidePanelButton(
									_i18n.getString("Map_History"))
									.setSideButtonRolloverIcon(newImg);
						} else if (img == mhj.iconSPOpen_STOPED) {
							ImageIcon newImg = mhj.iconSPClosed_STOPED;
							mhj._sidePanel.getSidePanelButton(
									_i18n.getString("Map_History"))
									.setSideButtonNormalIcon(newImg);
							mhj._sidePanel.getSidePanelButton(
									_i18n.getString("Map_History"))
									.setSideButtonRolloverIcon(newImg);

						} else if (img == mhj.iconSPOpen_RECORDING) {
							ImageIcon newImg = mhj.iconSPClosed_RECORDING;
							mhj._sidePanel.getSidePanelButton(
									_i18n.getString("Map_History"))
									.setSideButtonNormalIcon(newImg);
							mhj._sidePanel.getSidePanelButton(
									_i18n.getString("Map_History"))
									.setSideButtonRolloverIcon(newImg);

						} else if (img == mhj.iconSPOpen_PLAYING) {
							ImageIcon newImg = mhj.iconSPClosed_PLAYING;
							mhj._sidePanel.getSidePanelButton(
									_i18n.getString("Map_History"))
									.setSideButtonNormalIcon(newImg);
							mhj._sidePanel.getSidePanelButton(
									_i18n.getString("Map_History"))
									.setSideButtonRolloverIcon(newImg);

						}
					}
				} else if (e instanceof CMapSidePanelHiddenEvt) {
					// When the side panel is hidden, open icons become closed ones and the slider
					// is resynced, as on deactivation.
					if (mhj._sidePanel.getSidePanelButton(_i18n
							.getString("Map_History")) == null)
						return;
					ImageIcon img = mhj._sidePanel.getSidePanelButton(
							_i18n.getString("Map_History"))
							.getSideButtonNormalIcon();

					if (img == mhj.iconSPOpen_CLEAR) {
						ImageIcon newImg = mhj.iconSPClosed_CLEAR;
						mhj._sidePanel.getSidePanelButton(
								_i18n.getString("Map_History"))
								.setSideButtonNormalIcon(newImg);
						mhj._sidePanel.getSidePanelButton(
								_i18n.getString("Map_History"))
								.setSideButtonRolloverIcon(newImg);
					} else if (img == mhj.iconSPOpen_STOPED) {
						ImageIcon newImg = mhj.iconSPClosed_STOPED;
						mhj._sidePanel.getSidePanelButton(
								_i18n.getString("Map_History"))
								.setSideButtonNormalIcon(newImg);
						mhj._sidePanel.getSidePanelButton(
								_i18n.getString("Map_History"))
								.setSideButtonRolloverIcon(newImg);

					} else if (img == mhj.iconSPOpen_RECORDING) {
						ImageIcon newImg = mhj.iconSPClosed_RECORDING;
						mhj._sidePanel.getSidePanelButton(
								_i18n.getString("Map_History"))
								.setSideButtonNormalIcon(newImg);
						mhj._sidePanel.getSidePanelButton(
								_i18n.getString("Map_History"))
								.setSideButtonRolloverIcon(newImg);
					} else if (img == mhj.iconSPOpen_PLAYING) {
						ImageIcon newImg = mhj.iconSPClosed_PLAYING;
						mhj._sidePanel.getSidePanelButton(
								_i18n.getString("Map_History"))
								.setSideButtonNormalIcon(newImg);
						mhj._sidePanel.getSidePanelButton(
								_i18n.getString("Map_History"))
								.setSideButtonRolloverIcon(newImg);

					}
					setupSlider(mhj, mhj._mh
							.getStepNumberForActionIndex(mhj._index));

				} else if (e instanceof CMapSidePanelShownEvt) {

					// A side panel shown before the recorder was built has no recorder button, so
					// nothing is updated.
					if (mhj == null
							|| mhj._sidePanel
									.getSidePanelButton(_i18n
											.getString("Map_History")) == null)
						return;
					else {
						setupSlider(mhj, mhj._mh
								.getStepNumberForActionIndex(mhj._index));
					}
				}
			}
		} catch (Exception xcp) {
			xcp.printStackTrace();
		}
	}

	/**
	 * "MapHistoryMod::MapHistoryMod.setColumnSize()" Set table column size.
	 * 
	 * @param tc
	 *            table column to change
	 * @param size
	 *            -> width of column
	 */
	public void setColumnSize(TableColumn tc, int size) {
		// Setting minimum, maximum and preferred width to the same value fixes the column at
		// exactly that width.
		tc.setMaxWidth(size);
		tc.setMinWidth(size);
		tc.setPreferredWidth(size);
	}

	/**
	 * Creates the audit mode panel
	 * 
	 * @return Created JPanel
	 */
	public JPanel makeAuditPanel() {
		// Used instead of the recorder panel in audit mode: it holds only a description label, so
		// no controls are shown.
		JPanel panel = new JPanel(true);
		final Color BACKGROUND = new Color(225, 231, 237);
		panel.setBackground(BACKGROUND);

		JLabel auditLabel = new JLabel(_i18n.getString("auditModeDescription"));
		auditLabel.setBackground(BACKGROUND);
		panel.add(auditLabel);

		return panel;
	}

	/**
	 * "MapHistoryMod::makeMapHistoryPanel()" builds the recorder side panel
	 * 
	 * @param mhj
	 *            the job whose controls are placed on the panel
	 * @return the recorder panel
	 */
	public JPanel makeMapHistoryPanel(MapHistoryJob mhj) {

		// Layout: the slider takes the left column over two rows; the right column holds the
		// recorder panel above the play panel, with a filler below; export and clear sit in a
		// bottom row.
		final Color BACKGROUND = new Color(225, 231, 237);

		JPanel containerPanel = new JPanel(new BorderLayout());

		containerPanel.setBackground(BACKGROUND);

		JPanel xpanel = new JPanel(new GridBagLayout(), true);
		xpanel.setBackground(BACKGROUND);

		JPanel ypanel = new JPanel(new BorderLayout());
		ypanel.setBackground(Color.WHITE);

		JPanel sliderPanel = new JPanel(new BorderLayout());
		sliderPanel.setBackground(Color.WHITE);

		JPanel recorderPanel = new JPanel(new GridBagLayout());
		recorderPanel.setBackground(Color.WHITE);

		JPanel playPanel = new JPanel(new GridBagLayout());
		playPanel.setBackground(Color.WHITE);

		JPanel fillerPanel = new JPanel();
		fillerPanel.setBackground(Color.WHITE);

		JPanel buttonPanel = new JPanel(new GridBagLayout());
		buttonPanel.setBackground(BACKGROUND);

		int minSubpanelHeight = 20;
		int minSubpanelWidth = 180;
		int x = 0;
		int y = 0;
		GridBagConstraints gbc = new GridBagConstraints(x, y, 1, 2, .0, 2.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.VERTICAL,
				new Insets(0, 0, 0, 1), 0, 0);
		xpanel.add(sliderPanel, gbc);
		x = 1;
		y = 0;
		gbc = new GridBagConstraints(x, y, 1, 1, 1., .0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0);
		xpanel.add(ypanel, gbc);
		x = 1;
		y = 1;
		gbc = new GridBagConstraints(x, y, 1, 1, 1.0, 1.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0);
		xpanel.add(fillerPanel, gbc);
		ypanel.add(recorderPanel, BorderLayout.NORTH);
		ypanel.add(playPanel, BorderLayout.CENTER);
		// setupButtons must run before any control is placed below, since it creates the buttons,
		// labels and combo box.
		setupButtons(mhj);

		Hashtable labelTable = new Hashtable();
		labelTable.put(new Integer(0), new JLabel(" Step 0"));
		// With no steps the slider still gets the range 0 to 1. Otherwise its range is 0 to the
		// last step number, labelled only at both ends.
		if (mhj._mh == null || mhj._mh.getMaxStepNumber() == 0) {
			mhj._slider = new JSlider(JSlider.VERTICAL, 0, 1, 0);
		} else {
			mhj._slider = new JSlider(JSlider.VERTICAL, 0, mhj._mh.getMaxStepNumber(), 0);
			labelTable.put(new Integer(mhj._mh.getMaxStepNumber()), new JLabel(
					" Step " + new Integer(mhj._mh.getMaxStepNumber()).toString()));
		}
		// The listener is attached before setupSlider changes any value; the inSetupSlider flag
		// makes it ignore those changes.
		addChangeListenerToSlider(mhj);
		mhj._slider.setBackground(Color.WHITE);
		// Inverted on a vertical slider, so step 0 is at the top and later steps lie lower down.
		mhj._slider.setInverted(true);
		mhj._slider.setFocusable(false);
		mhj._slider.setPaintTicks(false);
		mhj._slider.setPaintLabels(true);
		mhj._slider.setLabelTable(labelTable);

		sliderPanel.add(mhj._slider, BorderLayout.WEST);
		int xpos = 0;
		int ypos = 0;
		mhj._recordLabel = new JLabel(_i18n.getString("record"));
		recorderPanel.add(mhj._recordLabel,
				new GridBagConstraints(xpos, ypos++, 1, 1, 0., 0.,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(13, 5, 0, 0), 0, 0));
		JPanel tmp = new JPanel(new GridBagLayout());
		tmp.setMinimumSize(new Dimension(minSubpanelWidth, minSubpanelHeight));
		tmp.setBackground(Color.WHITE);
		x = 0;
		y = 0;
		gbc = new GridBagConstraints(x, y, 1, 1, .0, 0.,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 10), 0, 0);
		tmp.add(mhj.changeStateButton, gbc);
		x = 1;
		y = 0;
		gbc = new GridBagConstraints(x, y, 1, 1, 1., 0.,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0);
		tmp.add(mhj._statusArea, gbc);
		mhj._statusArea.setFont(mhj._statusArea.getFont().deriveFont(Font.PLAIN));
		recorderPanel.add(tmp, new GridBagConstraints(xpos, ypos++, 1, 1, 1.0,
				0., GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(10, 13, 0, 0), 0, 0));
		tmp = new JPanel(new GridBagLayout());
		tmp.setBackground(Color.WHITE);
		x = 0;
		y = 0;
		gbc = new GridBagConstraints(x, y, 1, 1, 1.0, 0.,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(3, 0, 0, 10), 0, 0);
		tmp.add(mhj.stepsRecorded, gbc);
		x = 1;
		y = 0;
		gbc = new GridBagConstraints(x, y, 1, 1, 1.0, 0.,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 10), 0, 0);
		Dimension d = new Dimension(30, 20);
		// numOfStepInRecording only exists after this panel is built. enableButtons uses it, so
		// enableButtons must not run for a job whose panel is missing.
		mhj.numOfStepInRecording = new JLabel();

		mhj.numOfStepInRecording.setSize(new Dimension(d));
		mhj.numOfStepInRecording.setMinimumSize(new Dimension(d));
		mhj.numOfStepInRecording.setMaximumSize(new Dimension(d));
		mhj.numOfStepInRecording.setPreferredSize(new Dimension(d));
		mhj.numOfStepInRecording.setFont(mhj.numOfStepInRecording.getFont()
				.deriveFont(Font.PLAIN));
		mhj.numOfStepInRecording.setBorder(new LineBorder(BACKGROUND, 1));
		// Right-to-left orientation keeps the step count aligned to the right edge of its fixed
		// 30-pixel box.
		mhj.numOfStepInRecording
				.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
		tmp.add(mhj.numOfStepInRecording, gbc);
		recorderPanel.add(tmp, new GridBagConstraints(xpos, ypos++, 1, 1, 1.0,
				0., GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(10, 13, 10, 0), 0, 0));
		tmp = new JPanel(new GridBagLayout());
		tmp.setMinimumSize(new Dimension(minSubpanelWidth, minSubpanelHeight));
		tmp.setBackground(Color.WHITE);
		JLabel playLabel = new JLabel(_i18n.getString("play"));
		playLabel.setMinimumSize(new Dimension(minSubpanelWidth,
				minSubpanelHeight));
		ypos = 0;
		playPanel.add(playLabel,
				new GridBagConstraints(xpos, ypos++, 1, 1, 1.0, 0.,
						GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
						new Insets(13, 5, 0, 0), 0, 0));

		x = 0;
		y = 0;
		gbc = new GridBagConstraints(x, y, 1, 1, .0, 0.,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 10), 0, 0);
		tmp.add(mhj.playButton, gbc);
		x = 1;
		y = 0;
		gbc = new GridBagConstraints(x, y, 1, 1, .0, 0.,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 10), 0, 0);
		tmp.add(mhj.pauseButton, gbc);
		x = 2;
		y = 0;
		gbc = new GridBagConstraints(x, y, 1, 1, 1., 0.,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0);
		tmp.add(mhj.stopButton, gbc);
		playPanel.add(tmp, new GridBagConstraints(xpos, ypos++, 1, 1, 1.0, 0.,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(
						10, 13, 0, 0), 0, 0));
		tmp = new JPanel(new GridBagLayout());
		tmp.setMinimumSize(new Dimension(minSubpanelWidth, minSubpanelHeight));
		tmp.setBackground(Color.WHITE);
		x = 0;
		y = 0;
		gbc = new GridBagConstraints(x, y, 1, 1, .0, 0.,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(3, 0, 0, 10), 0, 0);
		JLabel delayLabel = new JLabel(_i18n.getString("Frame_Delay"));
		tmp.add(delayLabel, gbc);
		x = 1;
		y = 0;
		gbc = new GridBagConstraints(x, y, 1, 1, .0, 0.,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0);

		// The red foreground is set again here on top of the value set in setupButtons.
		mhj.velocity.setForeground(new Color(255, 0, 0));
		tmp.add(mhj.velocity, gbc);
		x = 2;
		y = 0;
		gbc = new GridBagConstraints(x, y, 1, 1, 1.0, 0.,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(
						3, 5, 0, 10), 0, 0);
		tmp.add(new JLabel(_i18n.getString("seconds")), gbc);
		mhj.velocity.setBorder(new LineBorder(BACKGROUND, 1));
		
		playPanel.add(tmp, new GridBagConstraints(xpos, ypos++, 1, 1, 1.0, 0.,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(
						10, 13, 0, 0), 0, 0));
		JLabel fwdBackLabel = new JLabel(_i18n.getString("Forward_and_Back"));

		fwdBackLabel.setMinimumSize(new Dimension(minSubpanelWidth,
				minSubpanelHeight));
		playPanel.add(fwdBackLabel,
				new GridBagConstraints(xpos, ypos++, 1, 1, 1.0, 0.,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(26, 5, 0, 0), 0, 0));
		tmp = new JPanel(new GridBagLayout());
		tmp.setMinimumSize(new Dimension(minSubpanelWidth, minSubpanelHeight));
		tmp.setBackground(Color.WHITE);
		x = 0;
		y = 0;
		gbc = new GridBagConstraints(x, y, 1, 1, .0, 0.,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 10), 0, 0);
		tmp.add(mhj.goFirstButton, gbc);
		x = 1;
		y = 0;
		gbc = new GridBagConstraints(x, y, 1, 1, 0., 0.,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 5), 0, 0);
		tmp.add(mhj.prevButton, gbc);
		x = 2;
		y = 0;
		gbc = new GridBagConstraints(x, y, 1, 1, .0, 0.,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 10), 0, 0);
		tmp.add(mhj.nextButton, gbc);
		x = 3;
		y = 0;
		gbc = new GridBagConstraints(x, y, 1, 1, 1.0, 0.,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0);
		tmp.add(mhj.goLastButton, gbc);
		playPanel.add(tmp, new GridBagConstraints(xpos, ypos++, 1, 1, 1.0, 0.,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(
						10, 13, 0, 0), 0, 0));
		tmp = new JPanel(new GridBagLayout());
		tmp.setMinimumSize(new Dimension(minSubpanelWidth, minSubpanelHeight));
		tmp.setBackground(Color.WHITE);
		x = 0;
		y = 0;
		gbc = new GridBagConstraints(x, y, 1, 1, 0., 0.,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(
						5, 0, 0, 0), 0, 0);
		JLabel GotoStepLabel = new JLabel(_i18n.getString("GotoStep"));
		tmp.add(GotoStepLabel, gbc);
		x = 1;
		y = 0;
		gbc = new GridBagConstraints(x, y, 1, 1, .0, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(
						2, 0, 0, 0), 0, 0);
		tmp.add(mhj.goToStep, gbc);
		mhj.goToStep.setBorder(new LineBorder(BACKGROUND, 1));

		x = 3;
		y = 0;
		gbc = new GridBagConstraints(x, y, 1, 1, 0, 0.,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(
						5, 0, 0, 0), 0, 0);
		JLabel ofLabel = new JLabel(_i18n.getString("of"));
		tmp.add(ofLabel, gbc);
		mhj.numOfSteps.setFont(mhj.numOfSteps.getFont().deriveFont(Font.PLAIN));

		x = 4;
		y = 0;
		gbc = new GridBagConstraints(x, y, 1, 1, 0, 0.,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(
						5, 0, 0, 0), 0, 0);
		tmp.add(mhj.numOfSteps, gbc);
		x = 5;
		y = 0;
		gbc = new GridBagConstraints(x, y, 1, 1, 1., 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(
						0, 5, 0, 0), 0, 0);
		tmp.add(mhj.enterButton, gbc);
		mhj.enterButton.setBackground(Color.WHITE);
		mhj.enterButton.setFocusable(false);
		// The navigation row gets vertical weight so the rows above stay packed at the top.
		playPanel.add(tmp, new GridBagConstraints(xpos, ypos++, 1, 1, 1.0, 1.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(
						10, 13, 0, 0), 0, 0));
		JPanel fillerPanel2 = new JPanel();
		fillerPanel2.setBackground(Color.WHITE);
		playPanel.add(fillerPanel2, new GridBagConstraints(xpos, ypos++, 1, 1,
				1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		x = 0;
		y = 0;
		gbc = new GridBagConstraints(x, y, 1, 1, 1., 0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(
						14, 0, 5, 0), 0, 0);
		buttonPanel.add(mhj.exportButton, gbc);
		mhj.exportButton.setBackground(BACKGROUND);

		x = 1;
		y = 0;
		gbc = new GridBagConstraints(x, y, 1, 1, 0, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(
						14, 11, 5, 0), 0, 0);
		buttonPanel.add(mhj.clearButton, gbc);
		mhj.clearButton.setBackground(BACKGROUND);

		containerPanel.add(xpanel, BorderLayout.CENTER);

		containerPanel.add(buttonPanel, BorderLayout.SOUTH);

		return containerPanel;

	}

	/**
	 * The listener reads fmhj, the job it was built for, but it takes the recorder state from
	 * _currentCMap, the component of the window activated last.
	 */
	private void addChangeListenerToSlider(final MapHistoryJob mhj) {
		final MapHistoryJob fmhj = mhj;
		mhj._slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {

				// Changes made by setupSlider are not user input and are ignored.
				if (inSetupSlider)
					return;
				String state = _module.getState(_currentCMap);
				// While recording, the slider only displays the step count and cannot move the
				// map.
				if (state.equals(MAKING))
					return;
				JSlider source = (JSlider) e.getSource();
				// A position with no action for its step is ignored, e.g. a slider at step 0 of an
				// empty history.
				if (fmhj._mh == null
						|| fmhj._mh.getLastActionIndexForStep(source.getValue()) == -1) {
					return;
				}
				try {
				// Only when the user lets go does the map move. Playback mode is entered first if
				// needed, then a separate thread jumps to the last action of the chosen step,
				// because goToAction waits for map replies and must stay off the Swing thread.
				if (!source.getValueIsAdjusting()) {
					final int fSliderCurrentValue = source.getValue();
					
					
					if (state != MapHistoryMod.RUNNING) {
						MenuItemChosenEvt mice = new MenuItemChosenEvt();
						mice.menuContainer = _currentCMapWnd;
						mice.menuSpec = _i18n
								.getString("Tools/History/Run_History");
						runHistory(mice);
						stop(fmhj);
						
					}
					
					Thread t = new Thread("Recorder Slider Change") {
						public void run() {
							goToAction(fmhj, fmhj._mh
									.getLastActionIndexForStep(fSliderCurrentValue), false);

						}
					};

					t.start();
					} else {
						// While dragging, running playback is paused once and the labels follow
						// the thumb, e.g. with 20 steps and the thumb at 7 the labels are Step 0,
						// Step 7 and Step 20.
						if (!fmhj._stop) {
							selectPause();
						}
					
						setSliderLabelTable(fmhj, source.getValue());
					}
				} catch (Exception xcp) {
					xcp.printStackTrace();
				}
			}
		});
	}

	/**
	 * creates MAPHISTORY side panel for cmap disposition window set bindings for
	 * listeners
	 * 
	 * @param cmapSidePanel
	 *            Description of the Parameter
	 * @param cwnd
	 *            Description of the Parameter
	 */
	public void addMapHistoryButtonsToCMapSidePanel(
			CMapSidePanel cmapSidePanel, CMapWnd cwnd, MapHistoryJob mhj) {

		// The panel is built, which also creates every control of the job, before any listener is
		// attached.
		JPanel c = makeMapHistoryPanel(mhj);
		// The step field accepts only digits, the same filter as the delay box.
		mhj.goToStep.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {
				handleKey(e);
			}

			public void keyPressed(KeyEvent e) {
				handleKey(e);
			}

			public void keyReleased(KeyEvent e) {
				handleKey(e);
			}
		});
		try {
			final MapHistoryJob fmhj2 = mhj;
			// The slider is resized with its container, but only once the job has a history whose
			// step count sets its width.
			c.addComponentListener(new ComponentAdapter() {
				public void componentResized(ComponentEvent cevt) {

					if (fmhj2._mh != null) {
						resizeSlider(fmhj2,cevt.getComponent().getHeight());
					}
				}

				public void componentMoved(ComponentEvent cevt) {
				}

			});
			Dimension dim = new Dimension(290, 350);
			c.setPreferredSize(dim);
			
			// In audit mode the built controls are kept in the job but the panel shown is only the
			// audit label.
			if (_auditMode)
				c = makeAuditPanel();
			
			// The recorder button starts with its open CLEAR icon; enableButtons below replaces it
			// according to the map's state.
			cmapSidePanel.addSidePanelButton(mhj.iconSPOpen_CLEAR,
					mhj.iconSPOpen_CLEAR, mhj.iconSPOpen_CLEAR, _i18n
							.getString("Map_History"), _i18n
							.getString("Map_History"), c, this, 4000);

		} catch (Exception xcp) {
			xcp.printStackTrace();
		}

		// start with zero steps if no existing history
		setupSlider(mhj, mhj._mh == null ? 0 : mhj._mh.getMaxStepNumber());
		// Applies the state stored for the focused component of the job's window.
		enableButtons(mhj,getState(((CMapWnd) mhj._window).getCMapComponentInFocus()), true);

	}

	/**
	 * makes the Slider resize to fit the window, and keeps any new markings
	 * 
	 * @param mhj
	 *            job
	 * @param containerHeight
	 *            the height of the container
	 */
	synchronized public void resizeSlider(MapHistoryJob mhj,
			int containerHeight) {

		// leave room below the slider, wider for longer step labels
		int newHeight = containerHeight - 60;
		// The slider height is the container height minus 60 pixels, but at least 80. Width grows
		// with the digits of the last step, e.g. a 400-pixel container and 125 steps give 340 by
		// 126.
		if (newHeight < 80) {
			newHeight = 80;
		}
		String maxStepStr = String.valueOf(mhj._mh.getMaxStepNumber());
		int newWidth = (90 + 12 * maxStepStr.length());
		Dimension dim = new Dimension(newWidth, newHeight);
		mhj._slider.setPreferredSize(dim);
		mhj._slider.setMinimumSize(new Dimension(dim));
		// Invalidating makes the next layout pass apply the new size.
		mhj._slider.invalidate();
	}

	/**
	 * returns the state of the cmap
	 * 
	 * @param cmc
	 *            cmc instance to get state for
	 * @return state or null if no state found
	 */
	public String getState(CMapComponent cmc) {
		
		// Returns null for a component without an entry. Several callers call methods on the
		// result, so each recorded map needs an entry before them.
		return (String) _state.get(cmc);
	}

	/**
	 * Rebuilds the labels at step 0, at the last step and at pos. A pos equal to 0 or to the last
	 * step only overwrites that same label.
	 */
	private void setSliderLabelTable(MapHistoryJob mhj, int pos) {
		if (mhj == null || mhj._mh == null || mhj._slider == null) {
			return;
		}
		Hashtable labelTable = new Hashtable();
		JLabel initial = new JLabel(" Step 0");
		labelTable.put(Integer.valueOf(0), initial);

		if (mhj._mh.getMaxStepNumber() > 0) {
			Integer step = mhj._mh.getMaxStepNumber();
			JLabel end = new JLabel(" Step " + step.toString());

			labelTable.put(step, end);
		}

		if (pos >= 0) {
			JLabel tmp = new JLabel(" Step " + new Integer(pos).toString());
			labelTable.put(new Integer(pos), tmp);
		}

		mhj._slider.setLabelTable(labelTable);
	}

	/**
	 * One flag shared by all jobs. It is true while setupSlider changes any slider, so slider
	 * listeners ignore those changes.
	 */
	private boolean inSetupSlider = false;

	/**
	 * sets up the slider for the history based on step count in map history
	 * instance
	 * 
	 * @param curStepNum
	 *            current number of steps in mh for cmap
	 */
	public void setupSlider(MapHistoryJob mhj, int curStepNum) {
		// Jobs whose panel was never built have no slider, so nothing is updated.
		if (mhj == null || mhj._slider == null) {
			return;
		}
		
		inSetupSlider = true;

		// Without a history, both counters show zero and the slider collapses to the single step
		// 0.
		if (mhj._mh == null) {
			mhj.numOfSteps.setText(Integer.valueOf(0).toString());
			mhj.numOfStepInRecording.setText(Integer.valueOf(0).toString());
			mhj._slider.setMaximum(0);
			mhj._slider.setValue(0);
			Hashtable labelTable = new Hashtable();
			labelTable.put(Integer.valueOf(0), new JLabel(" Step 0"));
			mhj._slider.setLabelTable(labelTable);

		} else if (mhj._mh.getActionCount() > 0) {
			mhj.numOfSteps.setText(new Integer(mhj._mh.getMaxStepNumber())
					.toString());

			mhj.numOfStepInRecording.setText(new Integer(mhj._mh.getMaxStepNumber())
					.toString());
			mhj._slider.setMaximum(mhj._mh.getMaxStepNumber());
			// While recording, the slider always shows the last step, whatever step the caller
			// asked for.
			if (getState(mhj._cmc).equalsIgnoreCase(MapHistoryMod.MAKING)) {
				curStepNum = mhj._mh.getMaxStepNumber();
			}

			mhj._slider.setValue(curStepNum);
			setSliderLabelTable(mhj, curStepNum);
		} else {
			mhj.numOfSteps.setText(Integer.valueOf(0).toString());
			mhj.numOfStepInRecording.setText(Integer.valueOf(0).toString());
			mhj._slider.setMaximum(0);
			mhj._slider.setValue(0);
			setSliderLabelTable(mhj, 0);
		}
		inSetupSlider = false;
	}

	/**
	 * "MapHistoryMod::buildButton()" Build a text button
	 * 
	 * @param label
	 *            button text
	 * @return button
	 */
	private JButton buildButton(String label) {
		// Text buttons get the same dispatching listener as icon buttons but keep the default
		// look.
		JButton button = new JButton(label);
		// Insert action helper
		button.addActionListener(new buttonActionListener());
		return button;
	} // buildButton()

	/**
	 * "MapHistoryMod::buildButton()" Build an icon button
	 * 
	 * @param normal
	 *            normal icon
	 * @param rollover
	 *            rollover icon
	 * @param toolTip
	 *            tool tip text
	 * @return button
	 */
	private JButton buildButton(ImageIcon normal, ImageIcon rollover,
			String toolTip) {
		// Icon buttons have no border, no filled area and take no focus, so key input stays with
		// the map.
		JButton button = new JButton(normal);

		button.setToolTipText(toolTip);
		button.setRolloverIcon(rollover);
		button.setFocusPainted(false);
		button.setFocusable(false);

		button.setContentAreaFilled(false);
		button.setBorderPainted(false);
		// The font is taken from _currentCMapWnd, so the current window must be set before any
		// icon button is built; handlCMapWndOpen sets it.
		button.setFont(_currentCMapWnd.getContentPane().getFont().deriveFont(
				Font.PLAIN));
		// Insert action helper
		button.addActionListener(new buttonActionListener());
		Dimension d = new Dimension(normal.getIconWidth(), normal
				.getIconHeight());

		// Width follows the icon but the height is fixed at 18 pixels, so all icon buttons line up
		// in one row height.
		d.height = 18;

		button.setSize(d);

		button.setMinimumSize(new Dimension(d));
		button.setMaximumSize(new Dimension(d));
		button.setPreferredSize(new Dimension(d));
		return button;
	} // buildButton()

	/**
	 * callback for concept map modified save to mapHistory
	 * 
	 * @param e
	 *            the map change event
	 */
	public void handlecmapChangedEvt(CMapEvt e) {
		// if recording, save change as a step
		CMapComponent cmc = e._cmapComp;
		// Events without a component, or for maps with no history or no job, are not recorded.
		Action action = null;
		if (cmc == null)
			return;
		MapHistory mh = (MapHistory) _htMapHistories.get(cmc);
		if (mh == null) {

			return;
		}
		MapHistoryJob mhj = (MapHistoryJob) _MHJobs.get(cmc);
		if (mhj == null) {

			return;
		}


		// Recording only happens while the job records and the map is neither in playback nor
		// stopped.
		if (mhj._recording && getState(cmc) != MapHistoryMod.RUNNING
				&& getState(cmc) != MapHistoryMod.NO_MAKING) {
		
			
			action = getActionFromEvent(e);
			if (action != null) {
				

				boolean sameMov = false;
				// A new action can only continue the last one when both have the same action id,
				// the new one has ids, and that id is in the composite list.
				if (mhj._lastAction != null && action.getActionId() != null
						&& action.getEventId() != null
						&& (action.getActionId().equals(mhj._lastAction.getActionId()))
						&& MapHistoryMod._compositeActions.contains(action.getActionId())) {
					// Two entity modifications continue each other when they touch the same
					// entities. If there is no entity vector they must touch the same entity, and
					// for id "607" the style key sets must also match.
					if(action instanceof EntityModifiedAction 
							&& mhj._lastAction instanceof EntityModifiedAction){

						if(action.getVectorOfEntities() != null && action.getVectorOfEntities().size()>0){
							if(action.getVectorOfEntities().equals(mhj._lastAction.getVectorOfEntities())){
								sameMov = true;
							}
						}else if(((EntityModifiedAction)action).getEntityId()!=null
								&& ((EntityModifiedAction)action).getEntityId().equals(((EntityModifiedAction)mhj._lastAction).getEntityId())){
							if(action.getActionId().equals("607")){
								StyleSheet ss = (StyleSheet)((EntityModifiedAction)action).getStyle();
								StyleSheet ssLast = (StyleSheet)((EntityModifiedAction)mhj._lastAction).getStyle();
								Vector ssKeys = ss.getAllKeysVector();
								Vector ssKeysLast = ssLast.getAllKeysVector();
								if(ssKeys.equals(ssKeysLast)){
									sameMov = true;
								}
							}else{
								sameMov = true;
							}
						}

						
					}else if (action.getEventId().equals(mhj._lastAction.getEventId())) {

						sameMov = true;
					}else if(mhj._lastAction.getEventId()==null 
							&& action instanceof ControlPointAction
								&& action.getActionId().equals(mhj._lastAction.getActionId())){
						GraphicalEntity curge = (GraphicalEntity)((ControlPointAction)action).getGraphicalEntity();
						GraphicalEntity lastge = (GraphicalEntity)((ControlPointAction)mhj._lastAction).getGraphicalEntity();
						if(curge.getEntityRef().getId().equals(lastge.getEntityRef().getId())){
							
							sameMov = true;
						}
					}
				}

				// Merging keeps one step per continuous change, e.g. three consecutive moves of
				// one node become a single step, while a move of a different node starts a new
				// step.
				if (sameMov) {
					// new action continues the last composite action
					// (move or resize), so replace last action
					mh.changeLastAction(action, e);

				} else {
					// save new action (may be same id as last, but not move/
					// resize)

					mh.appendAction(action, e);
				}
				// The new action becomes the merge target for the next event.
				mhj._lastAction = action;
			} else {
				System.out
						.println("MapHistoryMod::handleCmapChangedEvt: ERROR null Action for Event "
								+ e);
			}
			mhj._mh = mh;
			// The slider always jumps to the last step while recording.
			setupSlider(mhj, mhj._mh.getMaxStepNumber());
			organizeIcons(mhj);
			// A recorded change means the history is up to date with the map.
			mhj._mh._hasUnrecordedChanges = false;
			
		} else {
			// Outside recording, changes made by other modules mark the history as stale, so the
			// next start records a snapshot first. Changes this module posts during playback are
			// not counted.
			if(e.getOriginatingModule()==null 
					|| !e.getOriginatingModule().equals(_module)){
				
				// Clearing the last action stops a later recording from merging across the gap.
				mhj._lastAction = null;

				mhj._mh._hasUnrecordedChanges = true;

			}
		}
	}

	/**
	 * set internal current CMapWnd variable
	 * 
	 * @param e
	 *            window activate event
	 */
	public void handleWndActivatedEvt(WndActivatedEvt e) {
		// The current window and component are what the buttons, the select methods and the slider
		// act on, so controls always address the window activated last.
		_currentCMapWnd = (CMapWnd) e._coreWnd;
		_currentCMap = _currentCMapWnd.getCMapComponentInFocus();
	}

	/**
	 * handle button pushes and menu events re history
	 * 
	 * @param e
	 *            map history message
	 */
	public void handleMapHistoryEvt(MapHistoryEvt e) {
		// Commands posted without a component apply to the focused component of the current
		// window.
		CMapComponent cmc = e._cmapComp;
		// no map in the event, use the current one
		if (cmc == null) {
			if (_currentCMapWnd != null) {
				cmc = _currentCMapWnd.getCMapComponentInFocus();
			}
		}
		if (cmc == null) // still no cmap to handle
			return;
		MapHistoryJob mhj = (MapHistoryJob) _MHJobs.get(cmc);
		if (mhj == null)
			return;

		MenuItemChosenEvt mice = new MenuItemChosenEvt();

		mice.menuContainer = _currentCMapWnd;
		try {
			String state = getState(cmc);
			// The keys are compared with ==, which holds because every key comes from a string
			// literal or from CLEAR, and Java interns literals.
			if (e.key == "changeState") {
				// Map History menu
				if (state == MapHistoryMod.CLEAR) {
					stop(mhj);
					mice.menuSpec = null;
					makeHistory(mice);
					// Create History
				} else if (state == MapHistoryMod.MAKING) {
					// Stop History
					mice.menuSpec = null;
					stopHistory(mice);
				} else if (state == MapHistoryMod.NO_MAKING) {
					stop(mhj);
					mice.menuSpec = null;
					makeHistory(mice);
				} else if (state == null) // no steps made yet
				{
					stop(mhj);
					mice.menuSpec = null;
					makeHistory(mice);
				}

			} else if (e.key == "play") {
				// interrupt and then compute
				stop(mhj);
				if (state == MapHistoryMod.RUNNING) {
					// Play History
					if (e.time == null)
						play(1000, mhj);
					else {

						play(e.time.intValue(), mhj);
					}
				} else if (state == MapHistoryMod.MAKING
						|| state == MapHistoryMod.NO_MAKING) {
					// Run history

					mice.menuSpec = _i18n.getString("Tools/History/Run_History");
					// From recording or stopped state, playback mode is entered first, which
					// resets to action 0, and then playback starts at the delay chosen in the
					// velocity box.
					runHistory(mice);
					// play history
					try {

						String s = (String) mhj.velocity.getSelectedItem();
						Integer time = getPlaybackRateMillis(s);

						setSelected("play", mhj);
						play(time.intValue(), mhj);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

			} else if (e.key == "pause") {
				// Pause toggles: a running player is stopped and shown as paused, while a paused
				// player resumes unless the slider is already on the last step.
				if (mhj._stop == false) {
					stop(mhj);
					setSelected("pause", mhj);
				} else {
					if (mhj._slider.getValue() != mhj._slider.getMaximum()) {
						setSelected("play", mhj);
						if (e.time == null)
							play(1000, mhj);
						else
							play(e.time.intValue(), mhj);
					}
				}
				// Resyncs the slider to the current action's step; recording and stopped maps then
				// get their own button state back.
				setupSlider(mhj, mhj._mh.getStepNumberForActionIndex(mhj._index));
				if (state == MapHistoryMod.MAKING)
					setSelected("rec", mhj);
				else if (state == MapHistoryMod.NO_MAKING)
					setSelected("stop", mhj);

			} else if (e.key == "stop") {
				// Stop History

				stop(mhj);
				// Only playback needs cancelling; it restores the map saved before playback and
				// returns to the last step.
				if (state == MapHistoryMod.RUNNING) {
					mice.menuSpec = _i18n.getString("Tools/History/Cancel_Reproduction");
					cancelReproduction(mice);
					setupSlider(mhj, mhj._mh.getMaxStepNumber());
				}

			} else if (e.key == "goFirst") {
				// Playback mode is entered first when needed; index 0 then replaces the visible
				// map with the first action's map.
				if (state != MapHistoryMod.RUNNING) {
					mice.menuSpec = _i18n.getString("Tools/History/Run_History");
					runHistory(mice);

				}
				stop(mhj);
				// Goto First Step
				goToAction(mhj, 0, false);

			} else if (e.key == "prev") {
				// Previous Step
				if (state == MapHistoryMod.MAKING
						|| state == MapHistoryMod.NO_MAKING) {
					mice.menuSpec = _i18n.getString("Tools/History/Run_History");
					runHistory(mice);
					// From recording or stopped state, playback jumps to the step before the last,
					// e.g. with 10 steps to the last action of step 9.
					int tmp = mhj._mh.getLastActionIndexForStep(mhj._slider.getMaximum() - 1);
					goToAction(mhj, tmp, false);
				} else if (state == MapHistoryMod.RUNNING) {
					stop(mhj);
					// During playback it goes to the last action of the step before the current
					// action's step, posting undo actions on the way back.
					int tmp = mhj._mh.getStepNumberForActionIndex(mhj._index)-1;
					tmp = mhj._mh.getLastActionIndexForStep(tmp);
					goToAction(mhj, tmp, true);
				}
			} else if (e.key == "next") {
				if (state != MapHistoryMod.RUNNING) {
					mice.menuSpec = _i18n.getString("Tools/History/Run_History");
					runHistory(mice);

				}
				// The stop flag is set before stepping so a running player does not move the map
				// in parallel.
				mhj._stop = true;
				stop(mhj);

				// Step to next event
				int tmp = mhj._mh.getStepNumberForActionIndex(mhj._index)+1;
				// The target is the last action of the next step; a negative index means there is
				// no such step and the map stays put.
				tmp = mhj._mh.getLastActionIndexForStep(tmp);

				if (tmp >= 0)
					goToAction(mhj, tmp, true);

			} else if (e.key == "goLast") {
				// Goto Last Step
				if (state != MapHistoryMod.RUNNING) {
					mice.menuSpec = _i18n.getString("Tools/History/Run_History");
					runHistory(mice);
				}
				stop(mhj);
				// The slider maximum is the last step number, so this is the last action of the
				// recording.
				int tmp = mhj._mh.getLastActionIndexForStep(mhj._slider.getMaximum());
				goToAction(mhj, tmp, false);

			} else if (e.key == "enter") {
				try {

					// Non-numeric text throws here and is only printed.
					Integer in = new Integer(mhj.goToStep.getText());
					int aux = in.intValue();
					// Valid steps run from 0 to getStepCount() minus 1; any other number is
					// ignored without a message.
					if (aux < 0 || aux >= mhj._mh.getStepCount()) {
						// step number out of range, ignore
					} else {
						if (state != MapHistoryMod.RUNNING) {
							mice = new MenuItemChosenEvt();
							mice.menuContainer = _currentCMapWnd;
							mice.menuSpec = _i18n
									.getString("Tools/History/Run_History");
							runHistory(mice);
							stop(mhj);
						}
						stop(mhj);
						goToAction(mhj, mhj._mh.getLastActionIndexForStep(aux), false);
					}
				} catch (Exception xcp) {
					xcp.printStackTrace();
				}
			} else if (e.key == "export") {
				// Export runs on its own thread because the file dialog and writing would
				// otherwise block this handler; there is nothing to export in CLEAR.
				if (state != CLEAR) {

					mice.menuSpec = _i18n.getString("Tools/History/export_history");
					final MenuItemChosenEvt fmice = mice;
					Thread t = new Thread("MapHistory-ExportToFile") {
						public void run() {
							handleExportHistoryToFile(fmice);
						}
					};
					t.start();
				}
			} else if (e.key == MapHistoryMod.CLEAR) {

				// Clearing asks for confirmation, then the slider is reset to zero steps.
				mice.menuSpec = _i18n.getString("Tools/History/Clear_History");
				clearMapHistory(mice);
				setupSlider(mhj, 0);
			}
		} catch (Exception xcp) {
			xcp.printStackTrace();
		}
	}

	private void clearMapHistory(MenuItemChosenEvt e) {
		{ // delete map history record data for current map
			int res = 0;
			// Nothing changes unless the user confirms.
			res = JOptionPane.showConfirmDialog(((CMapWnd) e.menuContainer).getCMapComponentInFocus(), 
											   _i18n.getString("ereaseHistory"),
											   _i18n.getString("DLG_TITLE_ereaseHistory"), 
											   JOptionPane.YES_NO_OPTION,
											   JOptionPane.WARNING_MESSAGE);
			
			if (res == JOptionPane.YES_OPTION) // ok
			{
				CMapComponent cmc = ((CMapWnd) e.menuContainer)
						.getCMapComponentInFocus();

				MapHistoryJob mhj = (MapHistoryJob) _MHJobs.get(cmc);

				MapHistory newMH = (MapHistory) _htMapHistories.get(cmc);
				// Removes the history and resets the job's cursor and merge target. With _mh null,
				// the next save takes the delete branch of getData.
				if (newMH != null) {
					_htMapHistories.remove(cmc);
					mhj._mh = null;
					mhj._existHistory = false;
					mhj._lastAction = null;
					mhj._index = 0;
				}
				// The state is set to CLEAR even when no history was stored.
				_state.put(cmc, MapHistoryMod.CLEAR);
				setupSlider(mhj, 0);
				setSelected("stop", mhj);
				enableButtons(mhj, MapHistoryMod.CLEAR, false);

				try {
					// Announces that the map data changed.
					CMapDSChangedEvt cce = new CMapDSChangedEvt(_module);
					cce._cmapComp = cmc;
					_core.postModuleEvt(cce);
				} catch (Exception xcp) {
					xcp.printStackTrace();
				}
			}
		}
	}

	/**
	 * modify the icons acording to the index position and the actionCount
	 * position
	 * 
	 * @param mhj
	 *            instance of mapHistoryJob for current cmap
	 */
	public void organizeIcons(MapHistoryJob mhj) {
		if (mhj == null) {
			return;
		}
		// While stopped outside playback the navigation buttons are left as they are.
		if (mhj._stop && !getState(mhj._cmc).equalsIgnoreCase(MapHistoryMod.RUNNING))
			return;
		// At the last step, next and go-last are disabled; at step 0, previous and go-first are
		// disabled; in between, all are enabled.
		if (mhj._slider.getValue() == mhj._slider.getMaximum()) {
			mhj.prevButton.setEnabled(true);
			mhj.nextButton.setEnabled(false);
			mhj.playButton.setEnabled(true);
			mhj.goFirstButton.setEnabled(true);
			mhj.goLastButton.setEnabled(false);
		} else if (mhj._slider.getValue() == mhj._slider.getMinimum()) {
			mhj.prevButton.setEnabled(false);
			mhj.nextButton.setEnabled(true);
			mhj.playButton.setEnabled(true);
			mhj.goFirstButton.setEnabled(false);
			mhj.goLastButton.setEnabled(true);
		} else {
			mhj.prevButton.setEnabled(true);
			mhj.nextButton.setEnabled(true);
			mhj.playButton.setEnabled(true);
			mhj.goFirstButton.setEnabled(true);
			mhj.goLastButton.setEnabled(true);
		}
	}

	// Goes to an action in the sequence of the recorded events, stepping
	// backward through undo actions or forward through the recorded actions.
	private synchronized void goToAction(MapHistoryJob mhj, int newActionIndex,
			boolean wantSelection) {
		// Moving through the history only happens in playback mode, since it rewrites the visible
		// map.
		if (!getState(mhj._cmc).equalsIgnoreCase(MapHistoryMod.RUNNING))
			return;
		// Any target at or below 0 replaces the whole map with the first action's map instead of
		// undoing step by step.
		if (newActionIndex <= 0)
			gofirstAction(mhj);
		else if (newActionIndex < mhj._index) {
			int startIdx = mhj._index;

			// Going back calls prevAction once per index, e.g. from 7 to 3 it runs for 7, 6, 5 and
			// 4 and ends at index 3.
			for (int j = startIdx; j > newActionIndex; j--) {
				prevAction(mhj, wantSelection);
			}

		} else {
			int startIdx = mhj._index;

			// Going forward calls nextAction once per index, so each action between the two
			// indexes is posted in order.
			for (int j = startIdx; j < newActionIndex; j++) {
				nextAction(mhj,wantSelection);

			}
		}
		
		// The slider and navigation buttons are updated from the target index, not from where
		// stepping actually stopped.
		setupSlider(mhj, mhj._mh.getStepNumberForActionIndex(newActionIndex));
		organizeIcons(mhj);

	}

	/**
	 * replaces the visible map with the map stored in the first action
	 */
	private synchronized void gofirstAction(MapHistoryJob mhj) {
		// Action 0 holds a copy of the map; it is turned into a replace event and posted, waiting
		// for the map's reply.
		CMapReplaceVisibleMapEvt crvm = _actionHandler.handleReplaceCMapAction(
				mhj._mh.getActionAtIndex(0),mhj._cmc);
		try {

			postMapHistoryEvt(crvm, mhj._mh.getActionAtIndex(0), mhj._cmc, false);
			mhj._index = 0;
			organizeIcons(mhj);

		} catch (Exception xcp) {
			xcp.printStackTrace();
		}
	}

	/**
	 * step forward from current event to next event in sequence builds event
	 * from action data and posts it to the concept map
	 */
	private synchronized ModuleEvt nextAction(MapHistoryJob mhj, boolean wantSelection) {
		// A stopped job outside playback does not step.
		if (mhj._stop && !getState(mhj._cmc).equalsIgnoreCase(MapHistoryMod.RUNNING))
			return null;
		// The index is advanced before the bounds check, so on the out-of-range path it stays one
		// past the last action.
		mhj._index++;
		ModuleEvt cmapEvt = null;
		try {
			organizeIcons(mhj);

			if (mhj._index >= mhj._mh.getActionCount()) {
				System.out.println("MapHistoryMod:::next() index out of range: " +
						mhj._index + " of " + mhj._mh.getActionCount()) ;
				return null;
			}
			if (mhj._mh.getActionAtIndex(mhj._index) == null) {
				System.out.println("MapHistoryMod:::next() missing Action at index: " +
						mhj._index + " of " + mhj._mh.getActionCount());
				return null;
			}

			Action action = mhj._mh.getActionAtIndex(mhj._index);
			

			// Actions with no matching event are skipped without posting.
			cmapEvt = getEventFromAction(action,mhj._cmc);
			if (cmapEvt != null) {
				
				postMapHistoryEvt(cmapEvt, action, mhj._cmc, wantSelection);
				System.out.println("NEXT: " + mhj._mh.getExportStrings().elementAt(mhj._index));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return cmapEvt;
	}

	// Posts the event (waiting for its reply where one is expected) and
	// selects the affected entities before or after, depending on the action.
	private void postMapHistoryEvt(ModuleEvt evt, Action action,
			CMapComponent cmc, boolean wantSelection) {
		
		// Replacements and deletions select their entities before posting, because afterwards
		// those entities are gone or replaced.
		if (wantSelection && needPreselect(action))		
			selectEntities(action, action.getVectorOfEntities(), cmc);
		
		ModuleEvt expectedReply = null;
		// Event types that produce a reply are posted through a synchronizer that waits for that
		// reply, so the next step starts only after the map has applied this one. Other events are
		// posted without waiting.
		if (evt instanceof CMapReplaceVisibleMapEvt) {
			expectedReply = new CMapReplaceVisibleMapRepEvt();
		} else if (evt instanceof CMapAddConceptEvt) {
			expectedReply = new CMapConceptAddedEvt();
		} else if (evt instanceof CMapAddLinkingPhraseEvt) {
			expectedReply = new CMapLinkingPhraseAddedEvt();
		} else if (evt instanceof CMapAddConnectionEvt) {
			expectedReply = new CMapConnectionAddedEvt();
		} else if (evt instanceof CMapAddResourceGroupEvt) {
			expectedReply = new CMapResourceGroupAddedEvt();
		} else if (evt instanceof CMapAddResourceLinkEvt) {
			expectedReply = new CMapResourceLinkAddedEvt();
		} else if (evt instanceof CMapAddVectorOfEntitiesEvt) {
			CMapAddVectorOfEntitiesEvt vectorEvt = (CMapAddVectorOfEntitiesEvt) evt;
			// Adding several entities at once, such as a connection with its node, answers with a
			// single vector-added reply.
			if (vectorEvt.getEntities().size() > 1) { // connectio+node takes
														// this branch
				expectedReply = new CMapVectorOfEntitiesAddedEvt();
			} else { // single node takes this branch
				// A single added entity answers with the added event of its own type; an unlisted
				// type leaves no expected reply, so the event is posted without waiting.
				GraphicalEntity ge = (GraphicalEntity) vectorEvt.getEntities()
						.firstElement();
				if (ge instanceof GraphicalConcept) {
					expectedReply = new CMapConceptAddedEvt();
				} else if (ge instanceof GraphicalConnection) {
					expectedReply = new CMapConnectionAddedEvt();
				} else if (ge instanceof GraphicalLinkingPhrase) {
					expectedReply = new CMapLinkingPhraseAddedEvt();
				} else if (ge instanceof GraphicalResourceGroup) {
					expectedReply = new CMapResourceGroupAddedEvt();
				} else if (ge instanceof GraphicalResourceLink) {
					expectedReply = new CMapResourceLinkAddedEvt();
				}
			}
		}
		if (expectedReply != null) {
			try {
				EventSynchronizer eventSync = new EventSynchronizer(_core,
						_module);
				eventSync.addEventToPost(evt);
				eventSync.addExpectedReplyEvent(expectedReply);
				eventSync.setNrExpectedReplies(1);
				eventSync.setTimeout(10);
				eventSync.go(0L, 17);
				eventSync.getReplyEvent();
			} catch (Exception xcp) {
				xcp.printStackTrace();
			}
		} else {
			try {
				_core.postModuleEvt(evt);
			} catch (Exception xcp) {
				xcp.printStackTrace();
			}
		}
		// All other actions select their entities after posting, preferring the entities carried
		// by an add event over those in the action.
		if (wantSelection && !needPreselect(action)) {
			// select with vector from action (preferred), or evt (fallback)
			Vector selGEs = action.getVectorOfEntities();
			if (evt instanceof CMapAddVectorOfEntitiesEvt)
				selGEs = ((CMapAddVectorOfEntitiesEvt) evt).getEntities();
			selectEntities(action, selGEs, cmc);
		}
	}
	
	/**
	 * Only replacements and deletions need their entities selected before the event is posted.
	 */
	private boolean needPreselect(Action action) {
		return action instanceof ReplaceCMapAction ||
			 action instanceof EntityDeletedAction;
	}

	// Get Action from a event of the program (with *Event).
	private Action getActionFromEvent(ModuleEvt e) {

		Action action = null;
		// The more specific event types are tested first. CMapEntityStylesModifiedEvt is cast to
		// CMapEntityModifiedEvt, so it is a subtype, and moving the generic modified branch above
		// it would swallow style changes.
		if (e instanceof CMapEntityStylesModifiedEvt) {
			action = _actionHandler
					.handleCMapEntityStylesModifiedEvt((CMapEntityModifiedEvt) e);
		} else if (e instanceof CMapEntityReplacedEvt) {
			action = _actionHandler
					.handleCMapEntityReplacedEvt((CMapEntityReplacedEvt) e);
		} else if (e instanceof CMapEntityCtrlPtModifiedEvt) {
			action = _actionHandler
					.handleCMapEntityCtrlPtModifiedEvt((CMapEntityCtrlPtModifiedEvt) e);
		} else if (e instanceof CMapBigNodeExpandedStateChangedEvt) {
			action = _actionHandler
					.handleCMapBigNodeExpandedStateChangedEvt((CMapBigNodeExpandedStateChangedEvt) e);
		} else if (e instanceof CMapBigNodeChildrenModifiedEvt) {
			action = _actionHandler
					.handleCMapBigNodeChildrenModifiedEvt((CMapBigNodeChildrenModifiedEvt) e);
		} else if (e instanceof CMapEntityModifiedEvt) {
			action = _actionHandler
					.handleCMapEntityModifiedEvt((CMapEntityModifiedEvt) e);
		} else if (e instanceof CMapEntityAddedEvt) {
			action = _actionHandler
					.handleCMapEntityAddedEvt((CMapEntityAddedEvt) e);

		} else if (e instanceof CMapEntityDeletedEvt) {
			action = _actionHandler
					.handleCMapEntityDeletedEvt((CMapEntityDeletedEvt) e);
		} else if (e instanceof CMapModifiedLayoutEvt) {
			action = _actionHandler
					.handleCMapModifiedLayoutEvt((CMapModifiedLayoutEvt) e);
		} else if (e instanceof CMapConceptSelectedEvt) {
			action = _actionHandler
					.handleCMapEntitySelectedEvt((CMapConceptSelectedEvt) e);
		}else if (e instanceof CMapVectorOfEntitiesSelectedEvt) {
			action = _actionHandler
					.handleCMapEntitySelectedEvt((CMapVectorOfEntitiesSelectedEvt) e);
		}else if (e instanceof CMapConnectionDirectionModifiedEvt) {
			action = _actionHandler
					.handleCMapConnectionDirectionModifiedEvt((CMapConnectionDirectionModifiedEvt)e);
		}else if (e instanceof CMapNodesMergedEvt) {
			action = _actionHandler
					.handleCMapNodesMergedEvt((CMapNodesMergedEvt)e);
		}
		else {
			// Unlisted event types yield null, which the caller logs.
			System.out.println("MapHistoryMod::::" + e.getClass()
					+ " Is not one of the actions");
		}
		return action;

	}
	
	/**
	 * Get ModuleEvet from a Action of the program (with *Action).
	 */
	private ModuleEvt getEventFromAction(Action action, CMapComponent cmc) {

		ModuleEvt cmapEvt = null;
		
		// Each action type has its own conversion in the storable event handler. An unknown type
		// yields null, and callers then post nothing.
		if(action instanceof ReplaceCMapAction){
			cmapEvt = _actionHandler.handleReplaceCMapAction((ReplaceCMapAction) action,cmc);
		} else if (action instanceof EntityReplacedAction){
			cmapEvt = _actionHandler.handleEntityReplacedAction((EntityReplacedAction) action,cmc);
		} else if (action instanceof BigNodeAction){
			cmapEvt = _actionHandler.handleBigNodeAction((BigNodeAction) action,cmc);
		} else if (action instanceof EntityAddedAction) {
			cmapEvt = _actionHandler.handleEntityAddedAction((EntityAddedAction) action,cmc);
		} else if (action instanceof EntityModifiedAction) {
			cmapEvt = _actionHandler.handleEntityModifiedAction((EntityModifiedAction) action,cmc);
		} else if (action instanceof EntityMergedAction) {
			cmapEvt = _actionHandler.handleEntityMergedAction((EntityMergedAction) action,cmc);
		} else if (action instanceof ConnectionDirectionModifiedAction){
			cmapEvt = _actionHandler.handleConnectionDirectionModifiedAction((ConnectionDirectionModifiedAction) action,cmc);
		} else if (action instanceof EntityDeletedAction) {
			cmapEvt = _actionHandler.handleEntityDeletedAction((EntityDeletedAction) action,cmc);
		} else if (action instanceof EntitySelectedAction) {
			cmapEvt = _actionHandler.handleEntitySelectedAction((EntitySelectedAction) action,cmc);
		} else if (action instanceof ControlPointAction) {
			cmapEvt = _actionHandler.handleControlPointAction((ControlPointAction) action,cmc);
		} else if (action instanceof EntityLayoutAction) {
			cmapEvt = _actionHandler.handleEntityLayoutAction((EntityLayoutAction) action,cmc);
		} else {
			System.out.println("MapHistoryMod:::getEventFromAction() unknown action type: " +
					action);
		}
		
		return cmapEvt;
	}

	// Saves last programmed select operation. Actions with the same Event ID mean an action
	// of the multiselection.
	private static ObjectId _lastSelectEventId = null;
	
	/**
	 * Runs through SwingUtilities.invokeLater, which calls run() on the Swing event thread; the
	 * thread itself is never started.
	 */
	public class SelectGEsThread extends Thread{
		private Vector vGEs;
		private CMapComponent cmc;
		private Action action;
		
		public SelectGEsThread( Action selAction, Vector selGEs, CMapComponent selCMC){
			super("MapHistoryMod GE Select");
			this.action = selAction;
			this.vGEs = selGEs;
			this.cmc = selCMC;
		}
		public void run() {
			
				// Unless this selection belongs to the same event id as the previous one,
				// everything is deselected first, so the parts of one multi-selection add up
				// instead of replacing each other.
				if( _lastSelectEventId == null ||  action.getEventId() == null ||
						(!action.getEventId().equals(_lastSelectEventId))){
					try {
						CMapDeselectAllEntitiesEvt cdes = new CMapDeselectAllEntitiesEvt();
						cdes._cmapComp = cmc;
						cdes._name = action.getClientUserName();
						_core.postModuleEvt(cdes);
					} catch (Exception xcp) {
						xcp.printStackTrace();
					}
				}
				try {
					// The static id is shared by all maps, so consecutive selections with one
					// event id accumulate even across maps.
					_lastSelectEventId = action.getEventId();
					// The entities to select come from the vector if it has any, otherwise from
					// the modified entity id, otherwise from the control point's entity.
					if( vGEs.size() != 0 ){
						selectVectorEntities(vGEs, cmc,action.getClientUserName());
					}else if(action instanceof EntityModifiedAction ){
						EntityModifiedAction ema= (EntityModifiedAction)action;
						selectEntity(ema.getEntityId(),cmc,action.getClientUserName());
					}else if(action instanceof ControlPointAction){
						ControlPointAction cpa=(ControlPointAction)action;
						selectEntity((GraphicalEntity)cpa.getGraphicalEntity(),cmc,action.getClientUserName());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	}
	
	private void selectEntities(Action action, Vector vGEs, CMapComponent cmc){
		SelectGEsThread selThread = new SelectGEsThread(action,vGEs,cmc);
		try {
			SwingUtilities.invokeLater(selThread);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Select a GraphicalEntity Object on a CMap, if it's a GResourceLink sends
	 * a herarchycal entity to make the selection on it
	 * 
	 * @param entityId
	 *            entity Object Id
	 * @param cmc
	 *            component to send the event
	 */
	public void selectEntity(ObjectId entityId, CMapComponent cmc, String userName){
		// The id is resolved against this component, so entities that no longer exist give null
		// and are only logged.
		GraphicalEntity ge =cmc.getGraphicalEntity(entityId);
		selectEntity(ge,cmc,userName);
	}
	
	/**
	 * Select a GraphicalEntity Object on a CMap, if it's a GResourceLink sends
	 * a herarchycal entity to make the selection on it
	 * 
	 * @param ge
	 *            genericGraphical entity needed to make the selection
	 * @param cmc
	 *            component to send the event
	 */
	public void selectEntity(GraphicalEntity ge, CMapComponent cmc, String userName) {
		// Null input is logged and ignored. An empty user name is only logged, and the selection
		// is still posted.
		if ((ge == null) || (cmc == null)) {
			System.out.println("MapHistoryMod::::selectEntity() invalid parameter - ge or cmc is null: "+ge+cmc);
			return;
		}
		if(userName==null || userName.length()==0){
			System.out.println("MapHistoryMod::::selectEntity() invalid parameter - userName unknown: "+userName);
		}
		
		// Resource links are selected through the node that holds their group.
		ge = substituteGEForSelection(ge, cmc);

		CMapSelectEntityEvt cmes = new CMapSelectEntityEvt();
		cmes._cmapComp = cmc;
		cmes._ge = ge;
		cmes._name = userName;

		try {
			_core.postModuleEvt(cmes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Select a Vector of GraphicalEntities Object on a CMap, if it's a
	 * GResourceLink sends a herarchycal entity to make the selection on it
	 * 
	 * @param vectorObjects
	 *           vector of objectId 
	 * @param cmc
	 *            component to send the event
	 */
	@SuppressWarnings("unchecked")
	public void selectVectorEntities(Vector vectorObjects, CMapComponent cmc, String userName) {
		if ((vectorObjects == null) || (cmc == null)) {
			System.out.println("MapHistoryMod::::selectVectorEntitites() invalid parameter - vector or cmc is null: "
							+ vectorObjects + cmc);
			return;
		}
		if(userName==null || userName.length()==0){
			System.out.println("MapHistoryMod::::selectEntity() invalid parameter - userName unknown: "+userName);
		}

		int vsize = vectorObjects.size();
		Vector geVector =new Vector(vsize);
		GraphicalEntity ge;

		// Elements may be ids or entities. Entities are looked up again by id in this component,
		// so entities from stored actions map onto the live ones. Unknown element types and ids
		// not found are left out.
		for (int v = 0; v < vsize; v++) {
			ge = null;
			Object vobj = vectorObjects.elementAt(v);
			if (vobj instanceof ObjectId)
				ge = (cmc.getGraphicalEntity((ObjectId) vobj));
			else if (vobj instanceof GraphicalEntity)
				ge = (cmc.getGraphicalEntity(((GraphicalEntity) vobj).getId()));
			else
				System.out.println("MapHistoryMod::::selectVectorEntities() vector element not objectid or entity: "+vobj);
							
			ge = substituteGEForSelection(ge, cmc);
			if (ge != null)
				geVector.add(ge);
		}
		// One event selects the whole set, tagged with the user name from the action.
		CMapSelectVectorOfEntitiesEvt cmsve = new CMapSelectVectorOfEntitiesEvt(_module);
		cmsve._cmapComp=cmc;
		cmsve._name=userName; 
		cmsve._vEntities=geVector;

		try {
			_core.postModuleEvt(cmsve);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Obtains a Graphical Entity (generally resource group) to make the
	 * selection
	 * 
	 * @param ge
	 *            any type of GraphicalEntity
	 * @param cmc
	 *            component to send the event
	 */
	private GraphicalEntity substituteGEForSelection(GraphicalEntity ge,CMapComponent cmc){
		GraphicalEntity subGE = null;
		// At the moment this just handles 1-level links
		if (ge instanceof GraphicalResourceLink) {
			GraphicalNode gn = ((GraphicalResourceLink)ge).getGraphicalResourceGroupRef().getGraphicalNodeRef();
			subGE= ((cmc.getGraphicalEntity(gn.getId())));
		}
		// Every other entity, or a link whose node is missing, is selected as it is.
		if (subGE==null){
			subGE = ge;
		}
		return subGE;
	}

	/**
	 * call to stop playback at next available stop point
	 */
	public void stop(MapHistoryJob mhj) {
		// Only sets the flag. The playback thread and stepping check it between steps, so the map
		// can still change once after this call.
		mhj._stop = true;
	}

	/**
	 * steps one action back by posting the undo actions of the current action
	 * 
	 * @param wantSelection
	 *            whether the affected entities are selected
	 */
	public synchronized void prevAction(boolean wantSelection) {
		// Acts on the job of the component in the window activated last.
		prevAction((MapHistoryJob) _MHJobs.get(_currentCMap), wantSelection);
	}

	private synchronized void prevAction(MapHistoryJob mhj, boolean wantSelection) {
		ModuleEvt cmapEvt = null;
		Action undoAction = null;
		
		organizeIcons(mhj);
		// The current action's undo actions are posted in stored order, then the index goes back
		// by one, e.g. from index 4 the undo actions of action 4 run and the index becomes 3. A
		// missing undo list posts nothing but still moves the index.
		Vector undoActionVector = mhj._mh.getActionAtIndex(mhj._index).getUndoActions();
		int size = (undoActionVector == null) ? 0 : undoActionVector.size();
		// iterate through action for event to reverse last event
		for (int i = 0; i < size; i++) {
			undoAction = (Action) undoActionVector.elementAt(i);
			cmapEvt = getEventFromAction(undoAction,mhj._cmc);
			if (cmapEvt != null) {
				postMapHistoryEvt(cmapEvt, undoAction, mhj._cmc, wantSelection);
			}
		}
		mhj._index--;
	}

	/**
	 * build a thread that goes through cmap action list and plays the events
	 * against the current cmap
	 */
	public synchronized void play(int time, MapHistoryJob mhj) {

			// The slider is disabled while the player is being set up so user drags cannot start
			// competing moves.
			mhj._slider.setEnabled(false);
			String state = getState(mhj._cmc);
			
			// Entering playback mode resets to action 0 and replaces the visible map.
			if (state != MapHistoryMod.RUNNING) {
				MenuItemChosenEvt mice = new MenuItemChosenEvt();
				mice.menuContainer = (CMapWnd) mhj._cmc.getContainingCoreWnd();
				mice.menuSpec = _i18n.getString("Tools/History/Run_History");
				runHistory(mice);
				stop(mhj);
			}
			// A previous player thread is interrupted and dropped, so each job has at most one
			// thread started by this method.
			if (mhj._reproductionThread != null) {
				try {
					mhj._reproductionThread.interrupt();
					
				} catch (Exception xcp) {
					xcp.printStackTrace();
				}
				mhj._reproductionThread = null;
			}
			final int finalTime = time;
			final MapHistoryJob fmhj = mhj;
			mhj._reproductionThread = new Thread(
					"MapHistory-Player") {
				public void run() {
					// The thread clears the stop flag itself, so a stop issued just before it
					// starts has no effect.
					fmhj._stop = false;

					// if at-last-index or -1, go to first action instead, wait
					// and start from first index
					if (fmhj._index >= fmhj._mh.getActionCount() - 1) {
						gofirstAction(fmhj);
						try {
							Thread.sleep(finalTime);
						} catch (InterruptedException e) {
						}
						fmhj._index = 0;
					}
					
				
					// Each pass moves to the last action of the next step, so merged steps play as
					// one frame. The loop ends on stop, interrupt, the last action or a missing
					// action.
					while (!fmhj._stop
							&& fmhj._index < fmhj._mh.getActionCount() - 1
							&& fmhj._mh.getActionAtIndex(fmhj._index) != null
							&& isInterrupted() == false) {

						int tmp = fmhj._mh.getStepNumberForActionIndex(fmhj._index)+1;
						goToAction(fmhj, fmhj._mh.getLastActionIndexForStep(tmp) , true);
						int t = finalTime;
						// A delay of 0 plays without sleeping. Otherwise it sleeps between steps
						// but not after the last one, e.g. 2000 ms gives two seconds per frame.
						if (t != 0) // no sleep for zero time
						{
							try {
								if (!fmhj._stop
										&& fmhj._index < fmhj._mh.getActionCount() - 1
										&& fmhj._mh.getActionAtIndex(fmhj._index) != null
										&& isInterrupted() == false) {
									Thread.sleep(t);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// When the player ends while showing play or stop, selectStop cancels the
					// reproduction and restores the map saved before playback; any other state is
					// shown as pause.
					fmhj._stop = true;
					
					if (fmhj._state.equals(MapHistoryMod.STATE_STOP)
							|| fmhj._state.equals(MapHistoryMod.STATE_PLAY))
						selectStop();
					else
						setSelected("pause", fmhj);

				}

			};
			mhj._reproductionThread.start();

		
		// The slider is re-enabled as soon as the thread is started, not when playback ends.
		mhj._slider.setEnabled(true);
	} // play()

	/**
	 * Before saving CmapFile Stop recording if started.
	 * 
	 * @param e
	 *            the pre-save event
	 */
	public void handleCMapSaveMapPreEvt(CMapSaveMapPreEvt e) {
		CMapComponent cmc = e._cmapComp;
		if (cmc == null)
			return;

		String state = getState(cmc);
		// Uses the same rule as window closing: outside audit mode and when not recording,
		// playback is stopped before the map is saved.
		if (!_auditMode && (state == null || !state.equals(MAKING)))
			selectStop();
	}

	/**
	 * gets the resourceReader for the MapHistory part of a resource
	 * 
	 * @param rinfo
	 *            resource info of the map
	 * @return the resource reader or null if one could not be found
	 */
	private ResourceReader getResourceReader(ResourceInfo rinfo) {

		ResourceReader resourceReader = null;
		try {
			EventSynchronizer eventSync = new EventSynchronizer(_core, _module);
			// Asks the resource manager for a reader of the recorder part of this resource and
			// waits for the reply.
			GetResourceReaderEvt grre = new GetResourceReaderEvt(_module,
					rinfo.getCachedServerId(), rinfo.getCachedProjectId(),
					rinfo.getResourceId(), "MapHistory", "guest", "guest", null);

			eventSync.addEventToPost(grre);
			eventSync.addExpectedReplyEvent(new GetResourceReaderRepEvt());
			eventSync.setNrExpectedReplies(1);
			eventSync.setTimeout(-1);
			eventSync.go(0L, 17);
			GetResourceReaderRepEvt getResRep = (GetResourceReaderRepEvt) eventSync
					.getReplyEvent();

			if (getResRep == null) {
				throw (new NullPointerException(
						"MapHistoryMod::getResourceReader:getResRep = null!"));
			}

			// An exception carried in the reply is rethrown so the catch below returns null for it
			// too.
			if (getResRep._exception != null) {
				throw getResRep._exception;
			}

			// all seems ok.
			resourceReader = getResRep._resourceReader;
		} catch (Exception e) {
			e.printStackTrace();
			resourceReader = null;
		}

		return resourceReader;
	}

	/**
	 * this reads the map history part of the document resource
	 * 
	 * @param cmc
	 *            the ConceptMapComponent whose has been opened
	 * @param rr
	 *            the ResourceReader from which the <code>Action</code>,
	 *            <code>MapHistory</code> part may be read; if this is null
	 *            though, this would invoke <code>getResourceReader()</code>
	 *            which might be a peformance hit
	 * @return the MapHistory which may be a null if the part couldn't be read
	 */
	private MapHistory readMapHistoryPart(CMapComponent cmc, ResourceReader rr) {
		MapHistory mh = null;
		ResourceInfo ri = cmc.getGraphicalConceptMapRef().getConceptMapRef()
				.getResourceInfoRef();
		try {
			// Without a reader, one is fetched from the resource manager, which means a request
			// and a wait.
			if (rr == null)
				rr = getResourceReader(ri);

			if (rr != null){
				CoreProgressDialog cpd = null;
				// With autostart, a progress dialog is shown and the map is locked for other
				// modules while the part is read; the finally block removes both.
				if (_autoStart) {
					String[] cpdArgs = { ri.getResourceName() };
					cpd = new CoreProgressDialog(_i18n.getString("History"),
							_i18n.getString("AutoRecord_Loading", cpdArgs),
							_i18n.getString("AutoRecord_EditDisabled"),
							CoreProgressDialog.TYPE_INDETERMINATE,
							cmc.getContainingCoreWnd(), false);
					cpd.showDialog(1, true,
							10);
					setMapEditMode(cmc, false);
				}
				try {
						// The reader is cached by concept map id so later opens of this map can
						// reuse it.
						_resourceReaders.remove(cmc.getGraphicalConceptMapRef()
								.getConceptMapRef().getId());
					
					_resourceReaders.put(cmc.getGraphicalConceptMapRef()
							.getConceptMapRef().getId(), rr);
					ri = rr.getResourceInfo();
					mh = (MapHistory) rr.readResource();

					mh.getStepCount();

					// The history is current when it was saved after the resource was last
					// modified, e.g. a file modified at t1 and a recording saved later at t2 gives
					// false. Without a saved date the map counts as changed.
					if (mh.getLastSavedRecordingDate() != null) {
						if (ri.getTimeResourceModifiedRef().before(
								mh.getLastSavedRecordingDate())) {
							mh._hasUnrecordedChanges = false;
						} else {
							mh._hasUnrecordedChanges = true;
						}
					} else {

						mh._hasUnrecordedChanges = true;
					}
				} catch (Exception e) {
					throw e;
				} finally {
					if (_autoStart) {
						if (cpd != null)
							cpd.dispose();
						setMapEditMode(cmc, true);
					}
				}
			}
		} catch (ResioXcp dx) {
			// A resource I/O failure offers to clear the incompatible recording; the choice is not
			// used here.
			System.out
					.println("MapHistoryMod::readMapHistoryPart()  ERROR deserializing MapHistory part. Cmap Recording will not be shown.");
			dx.printStackTrace();
			showCompatibilityWarning();
		} catch (Exception e) {
			System.out
					.println("MapHistoryMod::readMapHistoryPart()  ERROR deserializing MapHistory part. Cmap Recording will not be shown.");
			e.printStackTrace();
			String[] msgParams = new String[2];
			// The error text is the exception's message, else its cause's message, else the
			// exception class name.
			String xcpMsg = e.getLocalizedMessage();
			if (xcpMsg == null || xcpMsg.length() == 0) {
				xcpMsg = e.getCause() != null ? e.getCause().getLocalizedMessage() : null;
				if (xcpMsg == null || xcpMsg.length() == 0) {
					xcpMsg = e.getClass().getName();
				}
			}
			msgParams[0] = ri.getResourceName();
			msgParams[1] = xcpMsg;
			CoreOptionPane.showMessage(_currentCMapWnd, _i18n
					.getString("History"), _i18n.getString(
					"errorReadingRecording", msgParams),
					0);
		}
		return mh;
	}
	
	/**
	 * set the edit mode to one of lock our all modules (editing) or unlock
	 * (never editing or none)
	 * 
	 * @param cmc
	 *            the map to lock
	 */
	private void setMapEditMode(CMapComponent cmc,
			boolean allowOtherModulesToEdit) {

		try {
			// lock editing for all but this recorder mod's changes
			CMapSetMapEditModeEvt cme = new CMapSetMapEditModeEvt(this);
			cme._cmapComp = cmc;
			// EM_EDIT lets every module edit; otherwise only the module named by getName may edit
			// the map.
			if (allowOtherModulesToEdit) {
				cme._editMode = CMapSetMapEditModeEvt.EM_EDIT;
			}else {
				cme._editMode = CMapSetMapEditModeEvt.EM_SPECIFIED_EDITORS;
				Vector moduleVector = new Vector();
				moduleVector.addElement(getName());
				cme._moduleList = moduleVector;
			}
			_core.postModuleEvt(cme);
		} catch (Exception e2) {
			// just exit
			e2.printStackTrace();
		}
	}



	/**
	 * initialize the MapHistoryJob with mh from the resource
	 * 
	 * @param mhj
	 *            the job to setup
	 * @param mh
	 *            the MapHistory instance deserialized from the file
	 * @param cmc
	 *            the map component
	 */
	private void setupMapHistoryJob(MapHistoryJob mhj, MapHistory mh,
			CMapComponent cmc) {
		// No part in the resource: the map starts in CLEAR with no history.
		if (mh == null) { // no recorder part
			mhj._existHistory = false;
			mhj._state = MapHistoryMod.CLEAR;
			_state.put(cmc, MapHistoryMod.CLEAR);
			System.out.println("MapHistoryMod:::>>>>> handlCMapWndOpen() no recorder part in resource");
			return;
		}
		System.out.println("MapHistoryMod:::handlCMapWndOpen()***** Number of action in the History: " + mh.getActionCount());
		// A history with actions leaves the map stopped, ready to play or continue recording.
		if (mh.getActionCount() > 0) {
			mhj._state = MapHistoryMod.NO_MAKING;
			_state.put(cmc, MapHistoryMod.NO_MAKING);
			// A history without export strings is shown with the compatibility warning first.
			// Choosing Clear drops it and leaves the map in CLEAR; cancelling reinitializes and
			// keeps it.
			if (mh.getExportStrings() != null) {
				mhj._existHistory = true;
				mhj._mh = mh;
			} else {
				boolean deletedRecording = showCompatibilityWarning();
				// the user chose to clear the incompatible recording
				if (deletedRecording){
					mhj._existHistory = false;
					_state.put(cmc, MapHistoryMod.CLEAR);
					return;
				}
				mhj._existHistory = true;
				mh.initialize();
				mhj._mh = mh;
			}
			// Only histories with actions are stored in the tables here.
			_htMapHistories.put(cmc,mh);
			_MHJobs.put(cmc, mhj);
		}else{
			// A stored history with no actions is not kept and the map starts in CLEAR.
			_state.put(cmc, MapHistoryMod.CLEAR);
		}
	}
	
	/**
	 * displays a warning that an older recording can not be read
	 * 
	 * @return true if the user chose to clear the recording
	 */
	private boolean showCompatibilityWarning() {
		String[] buttonLabels = new String[2];
		buttonLabels[0] = _i18n.getString("cancel");
		buttonLabels[1] = _i18n.getString("Clear");
		int selection = CoreOptionPane.showMessage(_currentCMapWnd, _i18n
				.getString("History"), _i18n
				.getString("betaRecordingIncompatible"), buttonLabels,
				buttonLabels[1]);
		// Only the first button, cancel, keeps the recording; every other result counts as Clear.
		if (selection == 0){
			return false;
		} else{
			return true;
		}
		
	}

	/**
	 * Handle a new cmap opened event: create the MapHistoryJob and set it up
	 */
	public MapHistoryJob handlCMapWndOpen(CMapSidePanelEvt woe) {
		MapHistory mh;
		try {
			// A new job is made on each panel creation. The current window and component are set
			// here because building icon buttons later reads the window's font.
			MapHistoryJob mhj= new MapHistoryJob();
			mhj._sidePanel = woe.getCMapSidePanel();
			CMapComponent cmc = woe.getOwnerCMapWnd()
					.getCMapComponentInFocus();
			mhj._cmc = cmc;
			_currentCMapWnd = woe.getOwnerCMapWnd();
			_currentCMap = woe.getOwnerCMapWnd().getCMapComponentInFocus();
			mhj._window = _currentCMapWnd;
			
			// The reader stored by readData when the map was loaded is used. Without one no
			// history is read and no reader is requested.
			ResourceReader rr = (ResourceReader) _resourceReaders.get(cmc.getGraphicalConceptMapRef().getConceptMapRef().getId());
			mh = null;
			if(rr != null){
				mh = readMapHistoryPart(cmc, rr);
			}
			setupMapHistoryJob(mhj, mh, cmc);
			return mhj;
		} catch (Exception xcp) {
			xcp.printStackTrace();
		}
		// Any failure yields null, which the caller passes on.
		return null;
	} // handlCMapWndOpen()

	@Override
	public void readData(Object sourceData, Hashtable resourceReaders)
	{
		// Called while a map is read. The reader is only kept for later, keyed by concept map id,
		// and is used when the map's side panel is created.
		if (sourceData instanceof ConceptMap) {
			ConceptMap cmap = (ConceptMap)sourceData;
			ResourceReader rr = (ResourceReader)resourceReaders.get("MapHistory");
			if (rr != null) {
				_resourceReaders.put(cmap.getId(),rr);
			}
		}
	}

	@Override
	public Vector getData( Object sourceData, Hashtable extraInfo) {

		// Anything other than a concept map gets an empty vector, meaning no part to write.
		if (sourceData == null || !(sourceData instanceof ConceptMap)) {
			return(new Vector());
		}
		Vector vPartWriterData = null;

		ConceptMap cmap = (ConceptMap)sourceData;
		boolean collabSessionSlave = false;

		// Finds the job whose component shows this exact map object and stops at the first job
		// that has a history.
		Enumeration en = _MHJobs.keys();
		while (en.hasMoreElements()) {
			CMapComponent cmc = (CMapComponent)en.nextElement();
			if (cmc.getGraphicalConceptMapRef() != null && 
				cmap == cmc.getGraphicalConceptMapRef().getConceptMapRef()) {
				
				MapHistoryJob mhj = (MapHistoryJob)_MHJobs.get(cmc);
				if (mhj != null && mhj._mh != null) {
					
						
						// In a collaboration, only the session master writes the history part.
						if (mhj._isCollaborationRunning && !mhj._isSessionMaster){
							collabSessionSlave = true;
							System.out.println("MapHistoryMod:::***** SKIPPING SAVE OF MAPHISTORY PART FOR NON-MASTER IN COLLABORATION ***** ");
						}
						else {
							vPartWriterData = new Vector();
	
							PartWriterData pwdMapHistory = new PartWriterData("MapHistory", "x-mapHistory/x-storable", mhj._mh);
							vPartWriterData.add(pwdMapHistory);
							System.out.println("MapHistoryMod:::***** SAVING MAPHISTORY PART ***** " + vPartWriterData);
						}
						break;
					}
				}
		}
		// provide custom PartWriterData to delete MapHistory part
		// if no PartWriterData, i.e. no mh, and not in collab slave, and saving,
		if (vPartWriterData == null && !collabSessionSlave) {
			Object evt = extraInfo.get("module.event");
			if (evt != null && evt instanceof SaveResourceEvt) {
				vPartWriterData = new Vector(1);
				vPartWriterData.add(new PartWriterData("MapHistory", "x-mapHistory/x-storable", new DeleteResourcePart()));
				System.out.println("MapHistoryMod:::***** DELETING MAPHISTORY PART ***** " + vPartWriterData);
			}
		}

		return vPartWriterData;
	}

	/**
	 * Pixels between ticks
	 */
	int pixelsBetweenTicks = 50;


	/**
	 * All tables except _resourceReaders are keyed by CMapComponent and filled while each map is
	 * handled; they are created in initialize.
	 */
	private Hashtable _htMapHistories; // MapHistory per CMapComponent

	/**
	 * Filled by runHistory and read by cancelReproduction to restore the map after playback.
	 */
	private Hashtable _CMapActual; // map as it was before playback started

	private Hashtable _state; // recorder state per CMapComponent

	private Hashtable _MHJobs; // Stores MapHistoryJob Class per CMapComponent

	/**
	 * Keyed by concept map id because readData runs before the map has a component.
	 */
	private Hashtable _resourceReaders; // resourceReaders of the MapHistory parts, keyed by map id

	private Core _core; // CoreRef

	/**
	 * Converts map events to actions for recording and actions to events for playback.
	 */
	private MapHistoryStorableEventHandler _actionHandler; // Action
											// Handler

	public CMapComponent _currentCMap; // Current CMap Being watched

	/**
	 * Set by window activation and handlCMapWndOpen; the button listener and select methods act on
	 * this window.
	 */
	public CMapWnd _currentCMapWnd; // Current CMapWnd Being watched

	// settings for Core
	public CMapSettings _cmapSettings;

	// action ids whose consecutive steps are merged into one
	public static Vector _compositeActions = new Vector();


	/**
	 * Static, so the inner panel and filter classes can read strings; it is null until initialize
	 * runs.
	 */
	protected static I18N _i18n; // internationalization


	// _module (recorderMod)
	private static MapHistoryMod _module;


	/**
	 * required static method to get mod reference (singleton)
	 * 
	 * @return mod reference
	 */
	public static MapHistoryMod getHistoryMod() {
			// Null until the Core has called initialize.
			return _module;
	}
	public static void main(String args[]){
		MapHistoryMod mhm = new MapHistoryMod();
		SafeJFrame f = new SafeJFrame();
		MapHistoryJob mhj = new MapHistoryJob();
		f.add(mhm.makeMapHistoryPanel(mhj));
		f.pack();
		f.setVisible(true);
		
	}
	
	private class buttonActionListener implements ActionListener
	{
		public void actionPerformed( ActionEvent event )
		{
			
			// Clicks are ignored until some map has become current.
			if(_currentCMap==null)
				return;
			MapHistoryJob mhj = (MapHistoryJob)_MHJobs.get(_currentCMap);

			if (!(event.getSource() instanceof JButton))
				// should never be called
				return;
			JButton b = (JButton)event.getSource();
			// A click on play while already playing is ignored.
			if(!(mhj._state == null)){
				if (b == mhj.playButton && mhj._state.equals("play"))
					return;
					}
			// Buttons are matched by identity against the current map's job, so a click is handled
			// for that map even if it came from another window's panel.
			if (b == mhj.changeStateButton)
				selectChangeState();
			else if (b == mhj.playButton)
				selectPlay();
			else if (b == mhj.pauseButton)
				selectPause();
			else if (b == mhj.stopButton)
				selectStop();
			else if (b == mhj.goFirstButton)
				selectGofirst();
			else if (b == mhj.prevButton)
				selectPrev();
			else if (b == mhj.nextButton)
				selectNext();
			else if (b == mhj.goLastButton)
				selectGoLast();
			else if (b == mhj.enterButton)
				selectEnter();
			else if (b == mhj.exportButton)
				selectExport();
			else if (b == mhj.clearButton)
				selectClear();
		}
	}

	/**
	 * send menu item event to handler
	 */
	public synchronized void selectPause() {

		MapHistoryEvt mhe = new MapHistoryEvt(_module);
		MapHistoryJob mhj = (MapHistoryJob)_MHJobs.get(_currentCMap);
		// The delay is passed along so a resumed playback uses the current velocity choice.
		String s = (String) mhj.velocity.getSelectedItem();
		mhe.time = getPlaybackRateMillis(s);
		mhe.key = "pause";

		handleMapHistoryEvt(mhe);
		
	}

	// converts a string which represents the number of seconds between steps to
	// milliseconds
	private Integer getPlaybackRateMillis(String velocityStrSecs) {
		
		// Converts seconds to milliseconds, e.g. "3" gives 3000; "0", empty or non-numeric text
		// gives 500.
		int velocity = 500; // default to 1/2 second
		try {
			velocity = Integer.parseInt(velocityStrSecs) * 1000;
			if (velocity == 0) // never
				velocity = 500;
		} catch (Exception ex) {
			velocity = 500;
		}
		return velocity;
	}

	// selectEnter, selectGoLast, selectNext and selectPrev post their event through the core and
	// wait for its handler, which steps the map under this module's lock (goToAction); holding the
	// lock while waiting would keep the handler from ever running.
	public void selectEnter() {

		MapHistoryEvt mhe = new MapHistoryEvt(_module);
		mhe.key = "enter";
		try {
			// The command is handled later by handleMapHistoryEvt on the core's non-Swing thread.
			_core.postModuleEvt(mhe);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * send menu item event to handler
	 */
	public synchronized void selectExport() {

		MapHistoryEvt mhe = new MapHistoryEvt(_module);
		mhe.key = "export";
		handleMapHistoryEvt(mhe);
	}

	/**
	 * send menu item event to handler: go to the last event
	 */
	public void selectGoLast() {
		MapHistoryEvt mhe = new MapHistoryEvt(_module);
		mhe.key = "goLast";
		MapHistoryJob mhj = (MapHistoryJob)_MHJobs.get(_currentCMap);
		// The paused look is shown at once, before the posted command moves the map.
		setSelected("pause", mhj);
		try {
			_core.postModuleEvt(mhe);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * send menu item event to handler
	 */
	public synchronized void selectClear() {
		MapHistoryEvt mhe = new MapHistoryEvt(_module);
		// The CLEAR constant doubles as the command key, so handleMapHistoryEvt must compare
		// against that same field.
		mhe.key = MapHistoryMod.CLEAR;
		handleMapHistoryEvt(mhe);
	}

	/**
	 * send menu item event to handler
	 */
	public synchronized void selectChangeState() {
		MapHistoryEvt mhe = new MapHistoryEvt(_module);
		mhe.key = "changeState";
		handleMapHistoryEvt(mhe);
	}

	/**
	 * send menu item event to handler
	 */
	public synchronized void selectRunHistory() {
		MapHistoryEvt mhe = new MapHistoryEvt(_module);
		mhe.key = "runHistory";
		handleMapHistoryEvt(mhe);
	}

	/**
	 * send menu item event to handler
	 */
	public void selectNext() {
		MapHistoryEvt mhe = new MapHistoryEvt(_module);
		mhe.key = "next";
		MapHistoryJob mhj = (MapHistoryJob)_MHJobs.get(_currentCMap);
		setSelected("pause", mhj);
		try {
			_core.postModuleEvt(mhe);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * send menu item event to handler
	 */
	public void selectPrev() {
		MapHistoryEvt mhe = new MapHistoryEvt();
		mhe.key = "prev";
		MapHistoryJob mhj = (MapHistoryJob)_MHJobs.get(_currentCMap);
		setSelected("pause", mhj);
		try {
			_core.postModuleEvt(mhe);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * send menu item event to handler
	 */
	public synchronized void selectStop() {
		MapHistoryEvt mhe = new MapHistoryEvt(_module);
		mhe.key = "stop";
		handleMapHistoryEvt(mhe);
	}

	/**
	 * send menu item event to handler
	 */
	public synchronized void selectPlay() {
		MapHistoryJob mhj = (MapHistoryJob)_MHJobs.get(_currentCMap);
		MapHistoryEvt mhe = new MapHistoryEvt(_module);
		mhe.key = "play";
		// The play look is set before the command runs, so a player that finishes while still
		// showing play ends through selectStop.
		setSelected("play", mhj);
		String s = (String) mhj.velocity.getSelectedItem();
		mhe.time = getPlaybackRateMillis(s);
		try {
			handleMapHistoryEvt(mhe);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * send menu item event to handler
	 */
	public synchronized void selectGofirst() {
		MapHistoryEvt mhe = new MapHistoryEvt(_module);
		mhe.key = "goFirst";
		MapHistoryJob mhj = (MapHistoryJob)_MHJobs.get(_currentCMap);
		// Unlike next, previous and go-last, this command is handled directly on the calling
		// thread.
		setSelected("pause", mhj);
		handleMapHistoryEvt(mhe);
	}

	
	/**
	 * Shows the autostart setting on the general profile tab.
	 */
	public class AutoRecordProfilePanel extends ProfilePanel
	{
		protected JCheckBox _chkEnabled;
		
		public AutoRecordProfilePanel()
		{			
			initPanel();
		}		
		
		public void initPanel()
		{
			setBorder(BorderFactory.createTitledBorder(_i18n.getString("AutoRecord_Enable")));
			
			// The checkbox starts from the current autostart value and is disabled in audit mode,
			// where autostart is forced.
			_chkEnabled = new JCheckBox("",_autoStart);
			JLabel label2 = new JLabel(_i18n.getString("AutoRecord_Description"));
			label2.setHorizontalAlignment(SwingConstants.RIGHT);
						
			setLayout(new GridBagLayout());
			
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = gbc.LINE_START;
			gbc.fill = gbc.NONE;
			// add it to the set
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.weightx = 0;
			gbc.weighty = 1;
			gbc.insets = new Insets(0,10,5,0);
			// gridx goes from 0 to 1 before the checkbox is added, so the checkbox sits in column
			// 1 and the label in column 2.
			gbc.gridx++;
			add(_chkEnabled,gbc);
			
			gbc.insets = new Insets(0,3,5,10);
			gbc.gridx++;
			gbc.weightx = 1;
			add(label2,gbc);
			
			if (_auditMode)
				_chkEnabled.setEnabled(false);
		}		
		
		public void initializeValues(CoreDialog parent)
		{
			_chkEnabled.setSelected(_autoStart);
		}
		
		public ModuleEvt okSelected(CoreDialog parent) throws java.lang.Exception
		{
			// The choice applies at once to this session and is stored as "yes" or "no" under the
			// autostart key.
			_autoStart = _chkEnabled.isSelected();
			
			_cmapSettings.put(AUTOSTART_CONFIG_KEY, (_autoStart ? "yes" : "no"));
			
			return (null);
		}
	}

	private class HistoryFileFilter extends FileFilter {
		/**
		 * Accepts directories and .txt files.
		 */
		public boolean accept(File f) {
			// Directories are accepted so the user can move through folders in the dialog.
			if (f.isDirectory()) {
				return true;
			}
			
			String ext = getFileExtension(f);
			if (ext != null && ext.equals("txt"))
				return true;
			else
				return false;
		}
		
		/**
		 * Provides description to file type accepted in current filter.
		 */
		public String getDescription() {
			return (_i18n.getString("filterDescription"));
		}
		
		public String getFileExtension(File f) {
			String ext = null;
			// The extension is what follows the last dot, lowercased, e.g. "Notes.TXT" gives
			// "txt". Names like ".txt" or "a." have no extension.
			int i = f.getName().lastIndexOf(".");
			
			if (i > 0 && i < f.getName().length() - 1) {
				ext = f.getName().substring(i + 1).toLowerCase();
			}
			return ext;
		}
	}

}
