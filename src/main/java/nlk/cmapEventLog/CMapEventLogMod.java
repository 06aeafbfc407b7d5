/*
 * Turns concept map events into tape entries. A single instance is enforced when the module is
 * constructed. initialize stores the Core, and addEvtHandlers, which uses that Core and so must
 * run after it, registers fifteen map event classes. Every one of them is routed to
 * handleCMapChangedEvent, which passes the event to TapeManager's shared instance. The other
 * module lifecycle methods here do nothing.
 */
package nlk.cmapEventLog;

import core.base.Core;

import nlk.event.cmap.CMapBigNodeChildrenModifiedEvt;
import nlk.event.cmap.CMapBigNodeExpandedStateChangedEvt;
import nlk.event.cmap.CMapChangedEvt;
import nlk.event.cmap.CMapConnectionDirectionModifiedEvt;
import nlk.event.cmap.CMapEntityAddedEvt;
import nlk.event.cmap.CMapEntityCtrlPtModifiedEvt;
import nlk.event.cmap.CMapEntityDeletedEvt;
import nlk.event.cmap.CMapEntityDeselectedEvt;
import nlk.event.cmap.CMapEntityLocationModifiedEvt;
import nlk.event.cmap.CMapEntityReplacedEvt;
import nlk.event.cmap.CMapEntitySelectedEvt;
import nlk.event.cmap.CMapEntityStylesModifiedEvt;
import nlk.event.cmap.CMapEntityTextModifiedEvt;
import nlk.event.cmap.CMapModifiedLayoutEvt;
import nlk.event.cmap.CMapNodesMergedEvt;
import nlk.event.comment.CMapEntityCommentInfoModifiedEvt;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

public class CMapEventLogMod implements core.base.Module {

	public CMapEventLogMod() {
		// A second construction in the same process throws, because nothing in this class clears
		// _moduleInstance.
		if (_moduleInstance != null) {
			throw new RuntimeException(
				"There is a instance of this module already running");
		}
		_moduleInstance = this;
	}

	/* ----------------------------------------------------------------------- */
	/* INSTANCE */
	/* ----------------------------------------------------------------------- */

	public static CMapEventLogMod getModuleInstance() {
		// Null until the constructor has run.
		return _moduleInstance;
	}

	/**
	 * methods are to be friends with the module
	 */
	Core getCoreRef() {
		// Package-private, and null until initialize has run.
		return _core;
	}

	/* ----------------------------------------------------------------------- */
	/* INITIALIZATION */
	/* ----------------------------------------------------------------------- */

	/**
	 * Saves the reference to the core.
	 */
	public void initialize(Core c) throws Exception {
		// A null Core is refused before it is stored, so later registration and lookups never meet
		// a null _core.
		if (c == null) {
			throw new NullPointerException("Core");
		}
		_core = c;
	}

	public void registerDSTypes() throws Exception {
	}

	public void registerPopupTypes() throws Exception {
	}

	public void addMenus() throws Exception {
	}

	public void addEvtHandlers() throws Exception {
		// synchronous execution in any thread
		int EXECUTE_SYNC_IN_ANY_THREAD = 5;

		// Entity Events
		this._core.registerForModuleEvt(this, new
										CMapEntityAddedEvt(), this, "handleCMapChangedEvent",
										EXECUTE_SYNC_IN_ANY_THREAD);

		// Every registration names "handleCMapChangedEvent" as a string, so renaming that method
		// means changing all fifteen strings.
		this._core.registerForModuleEvt(this, new
										CMapEntityDeletedEvt(), this, "handleCMapChangedEvent",
										EXECUTE_SYNC_IN_ANY_THREAD);

		// Layout Event
		this._core.registerForModuleEvt(this, new
										CMapModifiedLayoutEvt(), this, "handleCMapChangedEvent",
										EXECUTE_SYNC_IN_ANY_THREAD);

		// Expand Event
		this._core.registerForModuleEvt(this, new
										CMapBigNodeExpandedStateChangedEvt(), this,
										"handleCMapChangedEvent", EXECUTE_SYNC_IN_ANY_THREAD);

		// Connection Events
		this._core.registerForModuleEvt(this, new
										CMapConnectionDirectionModifiedEvt(), this,
										"handleCMapChangedEvent", EXECUTE_SYNC_IN_ANY_THREAD);

		// Merge Event
		this._core.registerForModuleEvt(this, new
										CMapNodesMergedEvt(), this,
										"handleCMapChangedEvent", EXECUTE_SYNC_IN_ANY_THREAD);

		// Entity replaced Event
		this._core.registerForModuleEvt(this, new
										CMapEntityReplacedEvt(), this,
										"handleCMapChangedEvent", EXECUTE_SYNC_IN_ANY_THREAD);

		// Big node children Event
		this._core.registerForModuleEvt(this, new CMapBigNodeChildrenModifiedEvt(), this,
										"handleCMapChangedEvent", EXECUTE_SYNC_IN_ANY_THREAD);

		this._core.registerForModuleEvt(this, new
										CMapEntityCtrlPtModifiedEvt(), this, "handleCMapChangedEvent",
										EXECUTE_SYNC_IN_ANY_THREAD);

		this._core.registerForModuleEvt(this, new
										CMapEntityLocationModifiedEvt(), this, "handleCMapChangedEvent",
										EXECUTE_SYNC_IN_ANY_THREAD);

		this._core.registerForModuleEvt(this, new
										CMapEntityStylesModifiedEvt(), this, "handleCMapChangedEvent",
										EXECUTE_SYNC_IN_ANY_THREAD);

		this._core.registerForModuleEvt(this, new
										CMapEntityTextModifiedEvt(), this, "handleCMapChangedEvent",
										EXECUTE_SYNC_IN_ANY_THREAD);

		this._core.registerForModuleEvt(this, new
										CMapEntityCommentInfoModifiedEvt(), this,
										"handleCMapChangedEvent", EXECUTE_SYNC_IN_ANY_THREAD);

		// Selection Events
		this._core.registerForModuleEvt(this, new
										CMapEntityDeselectedEvt(), this, "handleCMapChangedEvent",
										EXECUTE_SYNC_IN_ANY_THREAD);

		this._core.registerForModuleEvt(this, new
										CMapEntitySelectedEvt(), this, "handleCMapChangedEvent",
										EXECUTE_SYNC_IN_ANY_THREAD);

	}

	public void addDSInstances() throws Exception {
	}

	public void getFromCore() throws Exception {}

	public void initCompleted() {}

	/* ----------------------------------------------------------------------- */
	/* ACCESSORS */
	/* ----------------------------------------------------------------------- */

	public String getName() {
		return "CMapEventLogMod";
	}

	public String getVersion() {
		return "1.0";
	}

	public String getDescription() {
		return "Creates an inmutable actions from events over CMaps";
	}

	public boolean okToTerminate() {
		return true;
	}

	public void preliminaryCleanup() throws Exception {}

	public void finalCleanup() {}

	/**
	 * returns a String for getting the author address
	 * @return String
	 */
	public String getAuthorAddress() {
		return "maintainer@mail.example";
	}

	/* ----------------------------------------------------------------------- */
	// Module Events
	/* ----------------------------------------------------------------------- */

	public void handleCMapChangedEvent(CMapChangedEvt changedEvt) {
		try {
			// The three checked tape exceptions are printed and swallowed, so one bad event does
			// not stop later ones. Unchecked exceptions still reach the caller.
			TapeManager.getInstance().handleEvent(changedEvt);
		}
		catch (IncompatibleVersionXcp e) {
			e.printStackTrace();
		}
		catch (EssentialFieldMissingXcp e) {
			e.printStackTrace();
		}
		catch (VersionMismatchXcp e) {
			e.printStackTrace();
		}
	}

	/* ----------------------------------------------------------------------- */
	// Fields
	/* ----------------------------------------------------------------------- */

	private static CMapEventLogMod _moduleInstance = null;
	/**
	 * Set only by initialize.
	 */
	private Core _core;

}
