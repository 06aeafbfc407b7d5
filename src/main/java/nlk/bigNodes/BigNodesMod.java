/*
 * Adds "big node" support to the concept-map window: nesting nodes inside a parent node, and
 * grouping, stacking or tree-arranging them. initialize stores the Core; addMenus, addEvtHandlers
 * and initCompleted build the Tools/BigNode, Format and popup menu entries and bind them to this
 * module's handlers. When the selection changes, hndlSelectionChange works out enable votes and
 * the Expand check state on the window menu, and hndlPopupOpening copies those values onto
 * whichever popup opens. Menu choices, shift-drags, shift-drops and clicks on a node's
 * expand/shrink button do not change the map themselves: they build CMap events and post them to
 * the Core. The _bAlternativeGroupingAllowed flag is set in initCompleted and decides whether the
 * Tree entries are created, voted on and mirrored.
 */
package nlk.bigNodes;

import core.base.Core;
import core.base.CorePopup;
import core.base.CoreWnd;
import core.base.MenuCheckBoxParams;
import core.base.MenuItemParams;
import core.base.MenuParams;
import core.base.MenuSeparatorParams;
import core.event.MenuItemChosenEvt;
import core.event.MenuItemEvt;
import core.event.PopupOpeningEvt;
import core.util.EventSynchronizer;
import core.util.I18N;
import core.util.SysUtils;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Enumeration;
import java.util.Vector;

import nlk.base.GraphicalConcept;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalNode;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.cmap.CMapEditMod;
import nlk.event.cmap.CMapAddConceptEvt;
import nlk.event.cmap.CMapAddNodeToBigNodeEvt;
import nlk.event.cmap.CMapAddVectorOfNodesToBigNodeEvt;
import nlk.event.cmap.CMapCenterViewPortEvt;
import nlk.event.cmap.CMapChangedEvt;
import nlk.event.cmap.CMapDeselectAllEntitiesEvt;
import nlk.event.cmap.CMapDraggingEntityEvt;
import nlk.event.cmap.CMapDraggingVectorOfEntitiesEvt;
import nlk.event.cmap.CMapDroppedEntityEvt;
import nlk.event.cmap.CMapDroppedVectorOfEntitiesEvt;
import nlk.event.cmap.CMapEntityAddedEvt;
import nlk.event.cmap.CMapEntityEvt;
import nlk.event.cmap.CMapEntityLocationModifiedEvt;
import nlk.event.cmap.CMapEvt;
import nlk.event.cmap.CMapExpandShrinkBigNode;
import nlk.event.cmap.CMapMouseClickedEvt;
import nlk.event.cmap.CMapRemoveVectorOfNodesFromBigNodeEvt;
import nlk.event.cmap.SimpleCMapModuleEvt;
import nlk.exception.ItemNotFoundXcp;
import nlk.util.CMapComponent;
import nlk.util.CMapComponentWndInterface;
import nlk.util.CMapSettings;

/**
 * Every method that uses _core depends on initialize having stored it first; the menu and handler
 * setup methods dereference it without a check.
 */
public class BigNodesMod implements core.base.Module {

	/**
	 * The I18N bundle built here supplies every menu text, order, mnemonic and shortcut read
	 * below, so a key missing from it fails during menu setup rather than here.
	 */
	public BigNodesMod() {
		_i18N = new I18N("nlk.bigNodes.encodings.BigNodesMod");
	}

	/**
	 * A null core is rejected at once so that later setup calls cannot fail with a less clear null
	 * dereference.
	 */
	public void initialize(Core core) throws Exception {
		if (core == null)
			 throw new NullPointerException("core");
		_core = core;
	}
	
	public String getName() {
		return _i18N.getString("BigNodes_Module_Name");
	}
	
	/**
	 * The literal as written is shorter than 13 characters, so it is returned unchanged. A longer
	 * keyword-expanded form would lose its first 11 and last 2 characters, leaving only the text
	 * between them.
	 */
	public String getVersion() {
		String version = "$Revision$";
		if (version.length() >= 13)
			version = version.substring(11, version.length() - 2);
		return version;
	}
	
	public String getDescription() {
		return _i18N.getString("BigNodes_Module_Description");
	}

	public void registerDSTypes() throws Exception {
	}

	public void registerPopupTypes() throws Exception {
	}
	
	/**
	 * The order strings are parsed with Integer.parseInt, so a non-numeric order value in the
	 * bundle throws NumberFormatException out of this method. Create appears only in the Tools
	 * menu and the multiple-entities popup; the concept and linking-phrase popups get only Expand,
	 * Detach and Remove.
	 */
	public void addMenus() throws Exception {
		MenuParams mp = new MenuParams(
			_i18N.getString("Tools_BigNode_Menu_Text"),
			Integer.parseInt(_i18N.getString("Tools_BigNode_Menu_Order")),
			SysUtils.getKeyCode(_i18N.getString("Tools_BigNode_Menu_Mnemonic")));
		_core.addWndMenu(this, "CMapWnd", "Tools/BigNode", mp);

		MenuItemParams mip = new MenuItemParams(
			_i18N.getString("Tools_BigNode_Create_MenuItem_Text"),
			Integer.parseInt(_i18N.getString("Tools_BigNode_Create_MenuItem_Order")),
			SysUtils.getKeyCode(_i18N.getString("Tools_BigNode_Create_MenuItem_Mnemonic")),
			SysUtils.getKeyStroke(_i18N.getString("Tools_BigNode_Create_MenuItem_ShortCutKey")));
		_core.addWndMenuItem(this, "CMapWnd", "Tools/BigNode/Create", mip);
		// Expand is a check box that starts unchecked. Its checked state is later driven by
		// hndlSelectionChange and read back by hndlMenuItem to choose between expanding and
		// shrinking.
		mip = new MenuCheckBoxParams(
			_i18N.getString("Tools_BigNode_Expand_MenuItem_Text"),
			Integer.parseInt(_i18N.getString("Tools_BigNode_Expand_MenuItem_Order")),
			SysUtils.getKeyCode(_i18N.getString("Tools_BigNode_Expand_MenuItem_Mnemonic")),
			false);
		_core.addWndMenuItem(this, "CMapWnd", "Tools/BigNode/Expand", mip);
		mip = new MenuItemParams(
			_i18N.getString("Tools_BigNode_Detach_MenuItem_Text"),
			Integer.parseInt(_i18N.getString("Tools_BigNode_Detach_MenuItem_Order")),
			SysUtils.getKeyCode(_i18N.getString("Tools_BigNode_Detach_MenuItem_Mnemonic")));
		_core.addWndMenuItem(this, "CMapWnd", "Tools/BigNode/Detach", mip);
		mip = new MenuItemParams(
			_i18N.getString("Tools_BigNode_Remove_MenuItem_Text"),
			Integer.parseInt(_i18N.getString("Tools_BigNode_Remove_MenuItem_Order")),
			SysUtils.getKeyCode(_i18N.getString("Tools_BigNode_Remove_MenuItem_Mnemonic")));
		_core.addWndMenuItem(this, "CMapWnd", "Tools/BigNode/Remove", mip);
		
		// Each popup gets a "BigNode" submenu whose item paths mirror the Tools/BigNode ones, so
		// hndlMenuItem can dispatch both on the path suffix alone.
		mp = new MenuParams(
			_i18N.getString("Concept_BigNode_PopupMenu_Text"),
			Integer.parseInt(_i18N.getString("Concept_BigNode_PopupMenu_Order")),
			SysUtils.getKeyCode(_i18N.getString("Concept_BigNode_PopupMenu_Mnemonic")));
		_core.addPopupMenu(this, CONCEPT_POPUP, "BigNode", mp);	
		mip = new MenuCheckBoxParams(
			_i18N.getString("Concept_BigNode_Expand_PopupMenuItem_Text"),
			Integer.parseInt(_i18N.getString("Concept_BigNode_Expand_PopupMenuItem_Order")),
			SysUtils.getKeyCode(_i18N.getString("Concept_BigNode_Expand_PopupMenuItem_Mnemonic")),
			false);
		_core.addPopupMenuItem(this, CONCEPT_POPUP, "BigNode/Expand", mip);
		mip = new MenuItemParams(
			_i18N.getString("Concept_BigNode_Detach_PopupMenuItem_Text"),
			Integer.parseInt(_i18N.getString("Concept_BigNode_Detach_PopupMenuItem_Order")),
			SysUtils.getKeyCode(_i18N.getString("Concept_BigNode_Detach_PopupMenuItem_Mnemonic")));
		_core.addPopupMenuItem(this, CONCEPT_POPUP, "BigNode/Detach", mip);
		mip = new MenuItemParams(
			_i18N.getString("Concept_BigNode_Remove_PopupMenuItem_Text"),
			Integer.parseInt(_i18N.getString("Concept_BigNode_Remove_PopupMenuItem_Order")),
			SysUtils.getKeyCode(_i18N.getString("Concept_BigNode_Remove_PopupMenuItem_Mnemonic")));
		_core.addPopupMenuItem(this, CONCEPT_POPUP, "BigNode/Remove", mip);

		mp = new MenuParams(
			_i18N.getString("LinkingPhrase_BigNode_PopupMenu_Text"),
			Integer.parseInt(_i18N.getString("LinkingPhrase_BigNode_PopupMenu_Order")),
			SysUtils.getKeyCode(_i18N.getString("LinkingPhrase_BigNode_PopupMenu_Mnemonic")));
		_core.addPopupMenu(this, LINKINGPHRASE_POPUP, "BigNode", mp);	
		mip = new MenuCheckBoxParams(
			_i18N.getString("LinkingPhrase_BigNode_Expand_PopupMenuItem_Text"),
			Integer.parseInt(_i18N.getString("LinkingPhrase_BigNode_Expand_PopupMenuItem_Order")),
			SysUtils.getKeyCode(_i18N.getString("LinkingPhrase_BigNode_Expand_PopupMenuItem_Mnemonic")),
			false);
		_core.addPopupMenuItem(this, LINKINGPHRASE_POPUP, "BigNode/Expand", mip);
		mip = new MenuItemParams(
			_i18N.getString("LinkingPhrase_BigNode_Detach_PopupMenuItem_Text"),
			Integer.parseInt(_i18N.getString("LinkingPhrase_BigNode_Detach_PopupMenuItem_Order")),
			SysUtils.getKeyCode(_i18N.getString("LinkingPhrase_BigNode_Detach_PopupMenuItem_Mnemonic")));
		_core.addPopupMenuItem(this, LINKINGPHRASE_POPUP, "BigNode/Detach", mip);
		mip = new MenuItemParams(
			_i18N.getString("LinkingPhrase_BigNode_Remove_PopupMenuItem_Text"),
			Integer.parseInt(_i18N.getString("LinkingPhrase_BigNode_Remove_PopupMenuItem_Order")),
			SysUtils.getKeyCode(_i18N.getString("LinkingPhrase_BigNode_Remove_PopupMenuItem_Mnemonic")));
		_core.addPopupMenuItem(this, LINKINGPHRASE_POPUP, "BigNode/Remove", mip);

		mp = new MenuParams(
			_i18N.getString("Multiple_BigNode_PopupMenu_Text"),
			Integer.parseInt(_i18N.getString("Multiple_BigNode_PopupMenu_Order")),
			SysUtils.getKeyCode(_i18N.getString("Multiple_BigNode_PopupMenu_Mnemonic")));
		_core.addPopupMenu(this, MULTIPLE_ENTITIES_POPUP, "BigNode", mp);	
		mip = new MenuItemParams(
			_i18N.getString("Multiple_BigNode_Create_PopupMenuItem_Text"),
			Integer.parseInt(_i18N.getString("Multiple_BigNode_Create_PopupMenuItem_Order")),
			SysUtils.getKeyCode(_i18N.getString("Multiple_BigNode_Create_PopupMenuItem_Mnemonic")));
		_core.addPopupMenuItem(this, MULTIPLE_ENTITIES_POPUP, "BigNode/Create", mip);
		mip = new MenuCheckBoxParams(
			_i18N.getString("Multiple_BigNode_Expand_PopupMenuItem_Text"),			
			Integer.parseInt(_i18N.getString("Multiple_BigNode_Expand_PopupMenuItem_Order")),
			SysUtils.getKeyCode(_i18N.getString("Multiple_BigNode_Expand_PopupMenuItem_Mnemonic")),
			false);
		_core.addPopupMenuItem(this, MULTIPLE_ENTITIES_POPUP, "BigNode/Expand", mip);
		mip = new MenuItemParams(
			_i18N.getString("Multiple_BigNode_Detach_PopupMenuItem_Text"),
			Integer.parseInt(_i18N.getString("Multiple_BigNode_Detach_PopupMenuItem_Order")),
			SysUtils.getKeyCode(_i18N.getString("Multiple_BigNode_Detach_PopupMenuItem_Mnemonic")));
		_core.addPopupMenuItem(this, MULTIPLE_ENTITIES_POPUP, "BigNode/Detach", mip);
		mip = new MenuItemParams(
			_i18N.getString("Multiple_BigNode_Remove_PopupMenuItem_Text"),
			Integer.parseInt(_i18N.getString("Multiple_BigNode_Remove_PopupMenuItem_Order")),
			SysUtils.getKeyCode(_i18N.getString("Multiple_BigNode_Remove_PopupMenuItem_Mnemonic")));
		_core.addPopupMenuItem(this, MULTIPLE_ENTITIES_POPUP, "BigNode/Remove", mip);
	}

	public void addEvtHandlers() throws Exception {
		// Every handler is registered to run synchronously on a non-Swing thread. The handlers
		// post further events to the Core instead of touching Swing components directly.
		int execTypeNonSwing = Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD;

		// Selection changes drive all enable votes. The mouse, simple-map, drag and drop events
		// handle direct manipulation of big nodes on the map.
		_core.registerForModuleEvt(this, new CMapChangedEvt(), this,
			"hndlSelectionChange", execTypeNonSwing);
		_core.registerForModuleEvt(this, new CMapMouseClickedEvt(), this,
			"hndlMouseClick", execTypeNonSwing);
		_core.registerForModuleEvt(this, new SimpleCMapModuleEvt(), this,
			"hndlSimpleCMapEvt", execTypeNonSwing);
		_core.registerForModuleEvt(this, new CMapDraggingEntityEvt(), this,
			"hndlEntityDragged", execTypeNonSwing);
		_core.registerForModuleEvt(this, new CMapDroppedEntityEvt(), this,
			"hndlEntityDropped", execTypeNonSwing);		

		_core.registerForWndMenuItemEvt(this, "CMapWnd",
				"Tools/BigNode/Create", new MenuItemChosenEvt(), this, "hndlMenuItem", execTypeNonSwing);
		_core.registerForWndMenuItemEvt(this, "CMapWnd",
				"Tools/BigNode/Expand", new MenuItemChosenEvt(), this, "hndlMenuItem", execTypeNonSwing);
		_core.registerForWndMenuItemEvt(this, "CMapWnd",
				"Tools/BigNode/Detach", new MenuItemChosenEvt(), this, "hndlMenuItem", execTypeNonSwing);
		_core.registerForWndMenuItemEvt(this, "CMapWnd",
				"Tools/BigNode/Remove", new MenuItemChosenEvt(), this, "hndlMenuItem", execTypeNonSwing);
		// Each item is registered for enable voting starting from false, so it stays disabled
		// until hndlSelectionChange or hndlPopupOpening votes it on.
		_core.registerForWndMenuItemEnableVoting(this, "CMapWnd",
				"Tools/BigNode/Create", false);
		_core.registerForWndMenuItemEnableVoting(this, "CMapWnd",
				"Tools/BigNode/Expand", false);
		_core.registerForWndMenuItemEnableVoting(this, "CMapWnd",
				"Tools/BigNode/Detach", false);
		_core.registerForWndMenuItemEnableVoting(this, "CMapWnd",
				"Tools/BigNode/Remove", false);

		_core.registerForPopupEvt(this, CONCEPT_POPUP,
			new PopupOpeningEvt(), this, "hndlPopupOpening", execTypeNonSwing);		
		_core.registerForPopupMenuItemEvt(this, CONCEPT_POPUP,
				"BigNode/Expand", new MenuItemChosenEvt(), this, "hndlMenuItem", execTypeNonSwing);
		_core.registerForPopupMenuItemEvt(this, CONCEPT_POPUP,
				"BigNode/Detach", new MenuItemChosenEvt(), this, "hndlMenuItem", execTypeNonSwing);
		_core.registerForPopupMenuItemEvt(this, CONCEPT_POPUP,
				"BigNode/Remove", new MenuItemChosenEvt(), this, "hndlMenuItem", execTypeNonSwing);
		_core.registerForPopupMenuItemEnableVoting(this, CONCEPT_POPUP,
				"BigNode/Expand", false);
		_core.registerForPopupMenuItemEnableVoting(this, CONCEPT_POPUP,
				"BigNode/Detach", false);
		_core.registerForPopupMenuItemEnableVoting(this, CONCEPT_POPUP,
				"BigNode/Remove", false);

		_core.registerForPopupEvt(this, LINKINGPHRASE_POPUP,
			new PopupOpeningEvt(), this, "hndlPopupOpening", execTypeNonSwing);		
		_core.registerForPopupMenuItemEvt(this, LINKINGPHRASE_POPUP,
				"BigNode/Expand", new MenuItemChosenEvt(), this, "hndlMenuItem", execTypeNonSwing);
		_core.registerForPopupMenuItemEvt(this, LINKINGPHRASE_POPUP,
				"BigNode/Detach", new MenuItemChosenEvt(), this, "hndlMenuItem", execTypeNonSwing);
		_core.registerForPopupMenuItemEvt(this, LINKINGPHRASE_POPUP,
				"BigNode/Remove", new MenuItemChosenEvt(), this, "hndlMenuItem", execTypeNonSwing);
		_core.registerForPopupMenuItemEnableVoting(this, LINKINGPHRASE_POPUP,
				"BigNode/Expand", false);
		_core.registerForPopupMenuItemEnableVoting(this, LINKINGPHRASE_POPUP,
				"BigNode/Detach", false);
		_core.registerForPopupMenuItemEnableVoting(this, LINKINGPHRASE_POPUP,
				"BigNode/Remove", false);

		_core.registerForPopupEvt(this, MULTIPLE_ENTITIES_POPUP,
			new PopupOpeningEvt(), this, "hndlPopupOpening", execTypeNonSwing);		
		_core.registerForPopupMenuItemEvt(this, MULTIPLE_ENTITIES_POPUP,
				"BigNode/Create", new MenuItemChosenEvt(), this, "hndlMenuItem", execTypeNonSwing);
		_core.registerForPopupMenuItemEvt(this, MULTIPLE_ENTITIES_POPUP,
				"BigNode/Expand", new MenuItemChosenEvt(), this, "hndlMenuItem", execTypeNonSwing);
		_core.registerForPopupMenuItemEvt(this, MULTIPLE_ENTITIES_POPUP,
				"BigNode/Detach", new MenuItemChosenEvt(), this, "hndlMenuItem", execTypeNonSwing);
		_core.registerForPopupMenuItemEvt(this, MULTIPLE_ENTITIES_POPUP,
				"BigNode/Remove", new MenuItemChosenEvt(), this, "hndlMenuItem", execTypeNonSwing);
		_core.registerForPopupMenuItemEnableVoting(this, MULTIPLE_ENTITIES_POPUP,
				"BigNode/Create", false);
		_core.registerForPopupMenuItemEnableVoting(this, MULTIPLE_ENTITIES_POPUP,
				"BigNode/Expand", false);
		_core.registerForPopupMenuItemEnableVoting(this, MULTIPLE_ENTITIES_POPUP,
				"BigNode/Detach", false);
		_core.registerForPopupMenuItemEnableVoting(this, MULTIPLE_ENTITIES_POPUP,
				"BigNode/Remove", false);
	}

	public void addDSInstances() throws Exception {
	}

	public void getFromCore() throws Exception {
	}

	/**
	 * Runs after the other setup steps, once application settings are available. Each menu call
	 * below sits in its own try/catch so that one failing entry is printed and skipped without
	 * stopping the rest.
	 */
	public void initCompleted() {
		CMapSettings cmapSettings = (CMapSettings)_core.getAppSettings();
		if (cmapSettings != null) {
			String sTmp = null;
			// Alternative grouping is allowed only when the setting equals "true", ignoring case.
			// A missing setting or any other value leaves it off.
			sTmp = (String)cmapSettings.get("alternative.grouping.allowed");
			_bAlternativeGroupingAllowed = false;
			if (sTmp != null) {
				if (sTmp.equalsIgnoreCase("true"))
					_bAlternativeGroupingAllowed = true;
			}

			if (_bAlternativeGroupingAllowed) {
				// The default grouping type is read only when alternative grouping is allowed. It
				// becomes 2 for "tree" or "triangle" and otherwise keeps its initial value of 1.
				sTmp = (String)cmapSettings.get("grouping.type.default");
				if (sTmp != null) {
					if (sTmp.equalsIgnoreCase("tree") || sTmp.equalsIgnoreCase("triangle"))
						_iDefaultGroupingType = 2;					
				}
			}
		}
		
		int execTypeNonSwing = Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD;

		// Separators are added through MenuSeparatorParams with only an order value, so they sit
		// among the Format items at that position.
		MenuItemParams mip = new MenuSeparatorParams(Integer.parseInt(_i18N.getString("Format_Group_Separator_Order")));
		try { _core.addWndMenuItem(this, "CMapWnd", "Format/---", mip); }
		catch (Exception e) { e.printStackTrace(); }		
		mip = new MenuItemParams(
			_i18N.getString("Format_Group_MenuItem_Text"),
			Integer.parseInt(_i18N.getString("Format_Group_MenuItem_Order")),
			SysUtils.getKeyCode(_i18N.getString("Format_Group_MenuItem_Mnemonic")),
			SysUtils.getKeyStroke(_i18N.getString("Format_Group_MenuItem_ShortCutKey")));
		try { _core.addWndMenuItem(this, "CMapWnd", "Format/Group", mip); }
		catch (Exception e) { e.printStackTrace(); }

		// Each popup gets a separator at the BigNode submenu order, and each uses a differently
		// named path.
		mip = new MenuSeparatorParams(Integer.parseInt(_i18N.getString("Concept_BigNode_PopupMenu_Order")));
		try { _core.addPopupMenuItem(this, CONCEPT_POPUP, "------", mip); }
		catch (Exception e) { e.printStackTrace(); }
		mip = new MenuSeparatorParams(Integer.parseInt(_i18N.getString("Concept_BigNode_PopupMenu_Order")));
		try { _core.addPopupMenuItem(this, LINKINGPHRASE_POPUP, "-------", mip); }
		catch (Exception e) { e.printStackTrace(); }
		mip = new MenuSeparatorParams(Integer.parseInt(_i18N.getString("Concept_BigNode_PopupMenu_Order")));
		try { _core.addPopupMenuItem(this, MULTIPLE_ENTITIES_POPUP, "--------", mip); }
		catch (Exception e) { e.printStackTrace(); }
		// Popup entries are placed relative to the BigNode submenu order: Group at +1, Stack at
		// +2, Tree at +3 and Ungroup at +4. With a base order of 50, for example, they would sit
		// at 51, 52, 53 and 54.
		mip = new MenuItemParams(
			_i18N.getString("Format_Group_MenuItem_Text"),
			Integer.parseInt(_i18N.getString("Concept_BigNode_PopupMenu_Order")) + 1,
			SysUtils.getKeyCode(_i18N.getString("Format_Group_MenuItem_Mnemonic")));
		try { _core.addPopupMenuItem(this, MULTIPLE_ENTITIES_POPUP, "Group", mip); }
		catch (Exception e) { e.printStackTrace(); }

		mip = new MenuItemParams(
			_i18N.getString("Format_GroupType_Stack_MenuItem_Text"),
			Integer.parseInt(_i18N.getString("Format_GroupType_Stack_MenuItem_Order")),
			SysUtils.getKeyCode(_i18N.getString("Format_GroupType_Stack_MenuItem_Mnemonic")),
			SysUtils.getKeyStroke(_i18N.getString("Format_GroupType_Stack_MenuItem_ShortCutKey")));
		try { _core.addWndMenuItem(this, "CMapWnd", "Format/Stack", mip); }
		catch (Exception e) { e.printStackTrace(); }		
		mip = new MenuItemParams(
			_i18N.getString("Format_GroupType_Stack_MenuItem_Text"),
			Integer.parseInt(_i18N.getString("Concept_BigNode_PopupMenu_Order")) + 2,
			SysUtils.getKeyCode(_i18N.getString("Format_GroupType_Stack_MenuItem_Mnemonic")));
		try { _core.addPopupMenuItem(this, MULTIPLE_ENTITIES_POPUP, "Stack", mip); }
		catch (Exception e) { e.printStackTrace(); }

		// The Tree items exist only when alternative grouping is allowed. The same flag guards
		// their handler registration, their voting registration, hndlSelectionChange and
		// hndlPopupOpening, so all of these must change together.
		if (_bAlternativeGroupingAllowed) {
			mip = new MenuItemParams(
				_i18N.getString("Format_GroupType_Tree_MenuItem_Text"),
				Integer.parseInt(_i18N.getString("Format_GroupType_Tree_MenuItem_Order")),
				SysUtils.getKeyCode(_i18N.getString("Format_GroupType_Tree_MenuItem_Mnemonic")),
				SysUtils.getKeyStroke(_i18N.getString("Format_GroupType_Tree_MenuItem_ShortCutKey")));
			try { _core.addWndMenuItem(this, "CMapWnd", "Format/Tree", mip); }
			catch (Exception e) { e.printStackTrace(); }
			mip = new MenuItemParams(
				_i18N.getString("Format_GroupType_Tree_MenuItem_Text"),
				Integer.parseInt(_i18N.getString("Concept_BigNode_PopupMenu_Order")) + 3,
				SysUtils.getKeyCode(_i18N.getString("Format_GroupType_Tree_MenuItem_Mnemonic")));
			try { _core.addPopupMenuItem(this, MULTIPLE_ENTITIES_POPUP, "Tree", mip); }
			catch (Exception e) { e.printStackTrace(); }
		}

		mip = new MenuItemParams(
			_i18N.getString("Format_Ungroup_MenuItem_Text"),
			Integer.parseInt(_i18N.getString("Format_Ungroup_MenuItem_Order")),
			SysUtils.getKeyCode(_i18N.getString("Format_Ungroup_MenuItem_Mnemonic")),
			SysUtils.getKeyStroke(_i18N.getString("Format_Ungroup_MenuItem_ShortCutKey")));
		try { _core.addWndMenuItem(this, "CMapWnd", "Format/Ungroup", mip); }
		catch (Exception e) { e.printStackTrace(); }
		mip = new MenuItemParams(
			_i18N.getString("Format_Ungroup_MenuItem_Text"),
			Integer.parseInt(_i18N.getString("Concept_BigNode_PopupMenu_Order")) + 4,
			SysUtils.getKeyCode(_i18N.getString("Format_Ungroup_MenuItem_Mnemonic")));
		try { _core.addPopupMenuItem(this, CONCEPT_POPUP, "Ungroup", mip); }
		catch (Exception e) { e.printStackTrace(); }
		mip = new MenuItemParams(
			_i18N.getString("Format_Ungroup_MenuItem_Text"),
			Integer.parseInt(_i18N.getString("Concept_BigNode_PopupMenu_Order")) + 4,
			SysUtils.getKeyCode(_i18N.getString("Format_Ungroup_MenuItem_Mnemonic")));
		try { _core.addPopupMenuItem(this, LINKINGPHRASE_POPUP, "Ungroup", mip); }
		catch (Exception e) { e.printStackTrace(); }
		mip = new MenuItemParams(
			_i18N.getString("Format_Ungroup_MenuItem_Text"),
			Integer.parseInt(_i18N.getString("Concept_BigNode_PopupMenu_Order")) + 4,
			SysUtils.getKeyCode(_i18N.getString("Format_Ungroup_MenuItem_Mnemonic")));
		try { _core.addPopupMenuItem(this, MULTIPLE_ENTITIES_POPUP, "Ungroup", mip); }
		catch (Exception e) { e.printStackTrace(); }

		// All registrations share one try block. An exception on any one of them skips every
		// registration after it, unlike the item creation above, which is guarded call by call.
		try {
			_core.registerForWndMenuItemEvt(this, "CMapWnd",
				"Format/Group", new MenuItemChosenEvt(), this, "hndlMenuItem", execTypeNonSwing);
			_core.registerForPopupMenuItemEvt(this, MULTIPLE_ENTITIES_POPUP,
				"Group", new MenuItemChosenEvt(), this, "hndlMenuItem", execTypeNonSwing);
			_core.registerForWndMenuItemEvt(this, "CMapWnd",
				"Format/Ungroup", new MenuItemChosenEvt(), this, "hndlMenuItem", execTypeNonSwing);
			_core.registerForPopupMenuItemEvt(this, CONCEPT_POPUP,
				"Ungroup", new MenuItemChosenEvt(), this, "hndlMenuItem", execTypeNonSwing);
			_core.registerForPopupMenuItemEvt(this, LINKINGPHRASE_POPUP,
				"Ungroup", new MenuItemChosenEvt(), this, "hndlMenuItem", execTypeNonSwing);
			_core.registerForPopupMenuItemEvt(this, MULTIPLE_ENTITIES_POPUP,
				"Ungroup", new MenuItemChosenEvt(), this, "hndlMenuItem", execTypeNonSwing);
			_core.registerForWndMenuItemEvt(this, "CMapWnd",
				"Format/Stack", new MenuItemChosenEvt(), this, "hndlMenuItem", execTypeNonSwing);
			_core.registerForPopupMenuItemEvt(this, MULTIPLE_ENTITIES_POPUP,
				"Stack", new MenuItemChosenEvt(), this, "hndlMenuItem", execTypeNonSwing);
			if (_bAlternativeGroupingAllowed) {
				_core.registerForWndMenuItemEvt(this, "CMapWnd",
					"Format/Tree", new MenuItemChosenEvt(), this, "hndlMenuItem", execTypeNonSwing);
				_core.registerForPopupMenuItemEvt(this, MULTIPLE_ENTITIES_POPUP,
					"Tree", new MenuItemChosenEvt(), this, "hndlMenuItem", execTypeNonSwing);
			}
			
			// The popup Group item is registered with an initial vote of true, while every other
			// item here starts at false.
			_core.registerForWndMenuItemEnableVoting(this, "CMapWnd",
				"Format/Group", false);
			_core.registerForPopupMenuItemEnableVoting(this, MULTIPLE_ENTITIES_POPUP,
				"Group", true);
			_core.registerForWndMenuItemEnableVoting(this, "CMapWnd",
				"Format/Ungroup", false);
			_core.registerForPopupMenuItemEnableVoting(this, CONCEPT_POPUP,
				"Ungroup", false);
			_core.registerForPopupMenuItemEnableVoting(this, LINKINGPHRASE_POPUP,
				"Ungroup", false);
			_core.registerForPopupMenuItemEnableVoting(this, MULTIPLE_ENTITIES_POPUP,
				"Ungroup", false);
			_core.registerForWndMenuItemEnableVoting(this, "CMapWnd",
				"Format/Stack", false);
			_core.registerForPopupMenuItemEnableVoting(this, MULTIPLE_ENTITIES_POPUP,
				"Stack", false);
			if (_bAlternativeGroupingAllowed) {
				_core.registerForWndMenuItemEnableVoting(this, "CMapWnd",
					"Format/Tree", false);
				_core.registerForPopupMenuItemEnableVoting(this, MULTIPLE_ENTITIES_POPUP,
					"Tree", false);
			}
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	public boolean okToTerminate() {
		return true;
	}

	public void preliminaryCleanup() throws Exception {
	}

	public void finalCleanup() {
	}
	
	public String getAuthorAddress() {
		return "maintainer@mail.example";
	}
	
    /**
     * Event Handler. Receive notification of a selection or deselection
     * of an entity from a cmap.
     * The Bignode module will disable menu items under Tools/BigNode based on
	 * whether the Bignode functions will work on the current selection.
     * Handling: <ul>
     * <li> Check if the selections is editable and/or a part of an existing
	 * Bignode.
	 * <li> disable appropriate menu items
     * </ul>
     */
	public void hndlSelectionChange(CMapEvt cme) {
		// Location-only changes do not alter the selection, so they are ignored to avoid
		// recomputing votes on every move.
		if (cme instanceof CMapEntityLocationModifiedEvt)
			return;
		
		if (cme._cmapComp == null)
			return;
		CoreWnd cwnd = cme._cmapComp.getContainingCoreWnd();
		if (cwnd == null)
			return;

		// Only selected nodes are counted. A node is skipped when it, or any big node above it, is
		// locked. The flags describe the remaining editable nodes, and at least one matching node
		// sets each flag.
		int iNumEditable = 0;
		boolean bOneIsNestedNode = false;
		boolean bOneIsGroupOrStackParent = false;
		boolean bOneIsTreeParent = false;
		boolean bAllNestedNodesAreExpanded = true;
		boolean bOneIsChildOfNestedNodeOrTree = false;
		boolean bOneIsChildOfGroupTypeNode = false;
		Enumeration en = cme._cmapComp.getSelectedGraphicalEntitys();
		while (en.hasMoreElements()) {
			Object obj = en.nextElement();
			// Group type null or 0 marks a nested big node, 2 marks a tree, and any other value (1
			// stack or 3 group, as used by groupSelectedNodes) marks a group or stack parent.
			if (!(obj instanceof GraphicalNode)) // cxns don't matter
				continue;

			Node n = (Node)((GraphicalEntity)obj).getEntityRef();
			if (n.getNodeLocked() ||
				isParentHierarchyEditLocked(((GraphicalNode)obj).getNodeRef())) {
				continue;
			}
			iNumEditable++;

			if (n.isBigNode()) {
				if (n.getGroupType() == null ||
					n.getGroupType().intValue() == 0) {
					
					bOneIsNestedNode = true;
					if (!((GraphicalNode)obj).isExpanded())
						bAllNestedNodesAreExpanded = false;
				}
				else {
					if (n.getGroupType().intValue() == 2)
						bOneIsTreeParent = true;
					else
						bOneIsGroupOrStackParent = true;
				}
			}

			// Children of a tree set both child flags, so they enable Ungroup as well as Remove.
			// Children of a stack or group set only the group-type flag.
			Node parent = n.getParentBigNodeRef();
			if (parent == null)
				continue;
			// group type 0 (or none) is a nested node, 2 is a tree
			if (parent.getGroupType() == null ||
				parent.getGroupType().intValue() == 0 ||
				parent.getGroupType().intValue() == 2) {

				bOneIsChildOfNestedNodeOrTree = true;
				
				if (parent.getGroupType() != null && parent.getGroupType().intValue() == 2)
					bOneIsChildOfGroupTypeNode = true;
			}
			else {
				bOneIsChildOfGroupTypeNode = true;
			}
		}

		// With no nested node selected, the Expand check box is shown unchecked rather than
		// keeping its initial true.
		if (!bOneIsNestedNode)
			bAllNestedNodesAreExpanded = false;

		// Worked case: three unlocked free-standing nodes give iNumEditable 3 with all flags
		// false. That enables Group, Stack, Tree and Create and disables Ungroup, Detach, Expand
		// and Remove. With only two such nodes, Tree stays off because it needs more than two.
		try {
			cwnd.setMenuItemEnableVote(this, "Format/Ungroup",
				bOneIsChildOfGroupTypeNode ||
				bOneIsGroupOrStackParent);
			
			// These rules here apply to both grouping and stack menu items
			cwnd.setMenuItemEnableVote(this, "Format/Group", 
				!bOneIsNestedNode &&
				!bOneIsGroupOrStackParent &&
				!bOneIsChildOfNestedNodeOrTree &&
				!bOneIsChildOfGroupTypeNode &&
				iNumEditable > 1); 
			cwnd.setMenuItemEnableVote(this, "Format/Stack", 
				!bOneIsNestedNode &&
				!bOneIsGroupOrStackParent &&
				!bOneIsChildOfNestedNodeOrTree &&
				!bOneIsChildOfGroupTypeNode &&
				iNumEditable > 1); 
			if (_bAlternativeGroupingAllowed)  { 
				cwnd.setMenuItemEnableVote(this, "Format/Tree", 
					!bOneIsNestedNode &&
					!bOneIsGroupOrStackParent &&
					!bOneIsChildOfNestedNodeOrTree &&
					!bOneIsChildOfGroupTypeNode &&
					iNumEditable > 2); 
			}
			
			// Create uses the same rule as Group and Stack. Any selected big node, or any node
			// already inside one, blocks creating a new parent.
			cwnd.setMenuItemEnableVote(this, "Tools/BigNode/Create", 
				!bOneIsNestedNode &&
				!bOneIsGroupOrStackParent &&
				!bOneIsChildOfNestedNodeOrTree &&
				!bOneIsChildOfGroupTypeNode &&
				iNumEditable > 1);				

			// Detach is offered for nested nodes and tree parents but not for stack or group
			// parents, which use Ungroup.
			cwnd.setMenuItemEnableVote(this, "Tools/BigNode/Detach", 
				bOneIsNestedNode ||
				bOneIsTreeParent);
			cwnd.setMenuItemEnableVote(this, "Tools/BigNode/Expand", 
				bOneIsNestedNode);
			// The check state shows true only when at least one nested node is selected and every
			// selected nested node is expanded.
			cwnd.setMenuItemState(this, "Tools/BigNode/Expand", bAllNestedNodesAreExpanded);
			// Remove is enabled when some editable selected node sits inside a nested node or a
			// tree.
			cwnd.setMenuItemEnableVote(this, "Tools/BigNode/Remove", 
				bOneIsChildOfNestedNodeOrTree); 
		}
		catch (Exception xcp) {
			xcp.printStackTrace();
		}
	}

    /**
     * Event Handler.
	 * Will handle SimpleCMapModuleEvt's from the concept maps
	 * All it's handling at the moment is to expand/shrink Bignodes when
     * the expand/shrink symbol in the BigNode is pressed.
     */
	public void hndlSimpleCMapEvt(SimpleCMapModuleEvt cme) {
		// Any missing part of the event means there is no click to test, so the handler returns
		// silently.
		if (cme._ge == null ||
			cme._mevt == null ||
			cme._scmap == null)
			return;
		if (!(cme._ge instanceof GraphicalNode))
			return;

		GraphicalNode gn = (GraphicalNode)cme._ge;
		// The mouse point is converted into map space so it can be compared with the button
		// bounds, which are in map coordinates.
		Point ptm = cme._scmap.convertFromComponentToMapSpace(cme._mevt.getPoint());
		Rectangle rect = gn.getBigNodeExpandShrinkBtnBounds(cme._scmap.getDrawingContext());
		// A hit is accepted within a distance of 30 of the button's centre, not only inside its
		// rectangle. For example, a point 20 units right of the centre toggles the node even when
		// the button is smaller than that.
		if (rect != null && gn.isVisible() && ptm.distance(rect.getCenterX(), rect.getCenterY()) < 30) {
			gn.setExpandedStatus(!gn.isExpanded());
			cme._scmap.redrawMap();
		}
	}

    /**
     * Event Handler.
	 * Will handle CMapMouseClickedEvt's from the concept maps
	 * All it's handling at the moment is to expand/shrink Bignodes when
     * the expand/shrink symbol in the BigNode is pressed. Any current
     * selection is cleared first.
     */
	public void hndlMouseClick(CMapMouseClickedEvt cme) {
		// Only clicks on graphical nodes can hit an expand/shrink button.
		if (cme._ge == null ||
			!(cme._ge instanceof GraphicalNode)) {
			
			return;
		}

		GraphicalNode gn = (GraphicalNode)cme._ge;
		// Unlike hndlSimpleCMapEvt, this path tests the exact button area with
		// isPtInBigNodeExpandShrinkBtn after converting to map coordinates.
		Point ptm = cme._cmapComp.ComponentToMap(cme._mevt.getPoint());
		if (gn.isPtInBigNodeExpandShrinkBtn(cme._cmapComp.getDrawingContext(),
			ptm.x, ptm.y) == true) {

			// A deselect-all event is posted only when something is selected, before the expand or
			// shrink event.
			Enumeration en = cme._cmapComp.getSelectedGraphicalEntitys();
			if (en.hasMoreElements()) {
				CMapDeselectAllEntitiesEvt cdae = new CMapDeselectAllEntitiesEvt();
				cdae._cmapComp = cme._cmapComp;
				cdae._ge = cme._cmapComp.getGraphicalConceptMapRef();
				try { _core.postModuleEvt(cdae); }
				catch (Exception xcp) { xcp.printStackTrace(); }
			}

			// The requested state is the inverse of the node's current one: an expanded node is
			// shrunk and a collapsed one expanded.
			boolean bExpand = true;
			if (gn.isExpanded() == true) bExpand = false;
			CMapExpandShrinkBigNode ese = new CMapExpandShrinkBigNode(this);
			ese._bExpand = bExpand;
			ese._ge = gn;
			ese._cmapComp = cme._cmapComp;
			try { _core.postModuleEvt(ese); }
			catch (Exception xcp) { xcp.printStackTrace(); }
			
			// The node's bounds are taken after the expand or shrink event is posted and mapped to
			// component space. The viewport is recentred on the node's map-space centre only when
			// those bounds are not wholly inside the visible rectangle.
			try {
				Rectangle rn = gn.getBounds(cme._cmapComp.getDrawingContext());
				Rectangle rv = cme._cmapComp.getContainingScrollPane().getViewport().getViewRect();
				Rectangle rm = cme._cmapComp.MapToComponent(rn);
				if (!rv.contains(rm)) {
					// recenter the viewport when the node no longer fits in the visible area
					CMapCenterViewPortEvt cve = new CMapCenterViewPortEvt(
						this, cme._cmapComp, (int)rn.getCenterX(), (int)rn.getCenterY());
					_core.postModuleEvt(cve);
				}
			}
			catch (Exception xcp) { xcp.printStackTrace(); }
		}
	}

	/**
	 * Walks up the parent big-node chain and returns true as soon as any ancestor is locked. The
	 * node's own lock is not checked here, so callers test getNodeLocked separately where that
	 * matters.
	 */
	protected boolean isParentHierarchyEditLocked(Node node) {
		Node parent = node.getParentBigNodeRef();
		if (parent == null)
			return false;
		if (parent.getNodeLocked())
			return true;
		if (isParentHierarchyEditLocked(parent))
			return true;
		return false;
	}

	public void hndlEntityDragged(CMapDraggingEntityEvt cme) {
		// Dragging pulls nodes out of their big node only while Shift is held; without it the drag
		// is left to other handlers.
		if (cme._mevt.isShiftDown() == false)	
			return;

		Vector vDragging = null;			
		// For a multi-entity drag, only nodes that are unlocked, have a parent big node and have
		// no locked ancestor are kept. Connections are dropped from the list.
		if (cme instanceof CMapDraggingVectorOfEntitiesEvt) {
			Vector vEntities = ((CMapDraggingVectorOfEntitiesEvt)cme)._vEntities;
			vDragging = new Vector(vEntities.size());
			Enumeration en = vEntities.elements();
			while (en.hasMoreElements()) {
				Object obj = en.nextElement();
				if (!(obj instanceof GraphicalNode))
					continue;
				GraphicalNode gn = (GraphicalNode)obj;
				if (gn.getNodeRef().getNodeLocked() == false &&
					gn.getNodeRef().getParentBigNodeRef() != null &&
					!isParentHierarchyEditLocked(gn.getNodeRef())) {
				
					vDragging.add(gn);
				}
			}
		}
		else {
			// For a single-entity drag, the node is kept when none of its ancestors is locked.
			if (cme._ge instanceof GraphicalNode) {
				GraphicalNode gn = (GraphicalNode)cme._ge;
				if (!isParentHierarchyEditLocked(gn.getNodeRef())) {
					vDragging = new Vector(1);
					vDragging.add(cme._ge);
				}
			}				
		}

		// Nothing is posted when no node qualifies.
		if (vDragging == null || vDragging.isEmpty())
			return;

		CMapRemoveVectorOfNodesFromBigNodeEvt rvbne =
			new CMapRemoveVectorOfNodesFromBigNodeEvt(this);
		// The removal reuses the drag's action id, linking it to the drag that caused it.
		rvbne._actionId = cme._actionId;
		rvbne._cmapComp = cme._cmapComp;
		rvbne._vNodes = vDragging;
		try { _core.postModuleEvt(rvbne); }
		catch (Exception xcp) { xcp.printStackTrace(); }
	}

	public void hndlEntityDropped(CMapDroppedEntityEvt cme) {
		// Drops add nodes to a big node only with Shift alone. Any added Control, Alt or Meta
		// modifier leaves the drop to other handlers.
		if (cme._mevt.isShiftDown() == false ||
			cme._mevt.isControlDown() == true ||
			cme._mevt.isAltDown() == true ||
			cme._mevt.isMetaDown() == true ) {
			
			return;
		}
		if (cme._geDropTarget == null ||
			!(cme._geDropTarget instanceof GraphicalNode)) {
			
			return;
		}
		if (((GraphicalNode)cme._geDropTarget).getNodeRef().getNodeLocked())
			return;

		// if under a stack/tree, use the new position within that node.
		// Note that the node used below might not be the drop target
		GraphicalNode gn = (GraphicalNode)cme._geDropTarget;
		Node n = gn.getNodeRef();
		// A starting position of 1 is used unless the target is a child of a stack, tree or group.
		// In that case the dropped nodes go after the target: a target with group order 2 gives
		// start position 3, and a null order gives 1.
		int iGroupStartPos = 1;
		if (!n.isBigNode() && n.getParentBigNodeRef() != null &&
			n.getParentBigNodeRef().getGroupType() != null &&
			n.getParentBigNodeRef().getGroupType().intValue() != 0) {
				
			iGroupStartPos = n.getGroupOrder() == null ? 1 : n.getGroupOrder().intValue() + 1;

			// From here on, the drop applies to the target's group parent, so the nodes join the
			// parent beside the target rather than nesting under it.
			n = n.getParentBigNodeRef();
			
			try {
				// The parent's graphic is looked up in the target's container. If the lookup
				// throws, gn keeps the target; if it returns null, the parent's selected
				// representation is used.
				gn = (GraphicalNode)n.getGraphicalRepRef(gn.getGraphicalContainerId());
			}
			catch (ItemNotFoundXcp xcp) {}
			if (gn == null)
				gn = (GraphicalNode)n.getSelectedGraphicalRepRef();
		}
		// Group type and start position are sent only when the receiving node is already a grouped
		// big node. A plain or nested parent receives the nodes without ordering.
		boolean bParentIsGroup = n.isBigNode() &&
			n.getGroupType() != null &&
			n.getGroupType().intValue() != 0;

		Vector vDropped = null;
		if (cme instanceof CMapDroppedVectorOfEntitiesEvt) {
			vDropped = ((CMapDroppedVectorOfEntitiesEvt)cme)._vEntities;
		}
		else {
			if (cme._ge == null)
				return;
			vDropped = new Vector(1);
			vDropped.add(cme._ge);
		}

		// This is read before the add event is posted, so it reflects whether the node was a big
		// node before this drop.
		boolean bWasNotABigNode = !n.isBigNode();
		if (vDropped == null || vDropped.isEmpty())
			return;
		CMapAddVectorOfNodesToBigNodeEvt avbne =
			new CMapAddVectorOfNodesToBigNodeEvt(this);
		avbne._actionId = cme._actionId;
		avbne._cmapComp = cme._cmapComp;
		avbne._geBigNode = gn;
		if (bParentIsGroup) {
			avbne._groupType = n.getGroupType();
			avbne._groupOrderStartingPosition = iGroupStartPos;
		}
		avbne._vNodes = vDropped;
		try { _core.postModuleEvt(avbne); }
		catch (Exception xcp) { xcp.printStackTrace(); }

		// A node that becomes a big node through this drop and is collapsed is expanded so its new
		// children can be seen. The expand uses the ignore action id, and it acts on the original
		// drop target, not on a redirected parent. In every other case the selection is cleared
		// instead.
		if (bWasNotABigNode && 
			!((GraphicalNode)cme._geDropTarget).isExpanded()) {

			CMapExpandShrinkBigNode ese =
				new CMapExpandShrinkBigNode(this);
			ese._actionId = CMapExpandShrinkBigNode.ignoreActionId;
			ese._bExpand = true;
			ese._ge = cme._geDropTarget;
			ese._cmapComp = cme._cmapComp;

			try { _core.postModuleEvt(ese); }
			catch (Exception xcp) { xcp.printStackTrace(); }
		}
		else
		{
			CMapDeselectAllEntitiesEvt cdes =
				new CMapDeselectAllEntitiesEvt(this);
			cdes._cmapComp = cme._cmapComp;
			try { _core.postModuleEvt(cdes); }
			catch (Exception xcp) { xcp.printStackTrace(); }
		}
	}

	/**
	 * Groups the collection of GraphicalNodes using grouping type groupType
	 * (1 = stack, 2 = tree, 3 = group). The first node becomes the parent
	 * of the remaining ones.
	 */
	protected void groupSelectedNodes(
		Vector<GraphicalNode> vEditable, CoreWnd cwnd, CMapComponent cmc, int groupType) {
		
		// A tree needs at least 3 nodes and a stack at least 2; smaller selections return without
		// posting anything.
		if ((vEditable.size() < 3 && groupType == 2) ||
			(vEditable.size() < 2 && groupType == 1)) {
			
			return;
		}
		
		// This mutates the caller's vector: its first node is removed to become the parent, and
		// the same vector then holds the nodes added as children.
		GraphicalNode gn = vEditable.remove(0);
		CMapAddVectorOfNodesToBigNodeEvt avbne = new CMapAddVectorOfNodesToBigNodeEvt(this);
		avbne._actionId = null;
		avbne._cmapComp = cmc;
		avbne._geBigNode = gn;		
		avbne._vNodes = vEditable;
		// The group type is passed straight through: 1 stack, 2 tree, 3 group. The action id is
		// null, so the event is not tied to any earlier action.
		avbne._groupType = groupType;
		try { _core.postModuleEvt(avbne); }
		catch (Exception xcp) { xcp.printStackTrace(); }
	}

	/**
	 * Finds the map component and window from the menu container. A popup supplies both directly;
	 * a window implementing CMapComponentWndInterface supplies its focused map. Any other
	 * container is ignored.
	 */
	public void hndlMenuItem(MenuItemEvt e) {
		CMapComponent cmc = null;
		CoreWnd cwnd = null;
		if (e.menuContainer instanceof CorePopup) {
			CorePopup cpopup = (CorePopup)e.menuContainer;
			cmc = (CMapComponent)cpopup.getPopupComponent();
			cwnd = cpopup.getComponentsWindow();
		}
		else if (e.menuContainer instanceof CMapComponentWndInterface) {
			cwnd = (CoreWnd)e.menuContainer;
			cmc = ((CMapComponentWndInterface)cwnd).getCMapComponentInFocus();
		}
		else {
			return;
		}
		
		// vSelected holds every selected node, and vEditable holds those with no locked ancestor.
		// Connections are left out of both. The node's own lock is not checked here.
		Enumeration ens = cmc.getSelectedGraphicalEntitys();
		Vector<GraphicalNode> vSelected = new Vector<GraphicalNode>(5);
		Vector<GraphicalNode> vEditable = new Vector<GraphicalNode>(5);

		while (ens.hasMoreElements()) {
			Object obj = ens.nextElement();
			if (obj instanceof GraphicalNode) {
				vSelected.add((GraphicalNode)obj);
				if (!isParentHierarchyEditLocked(((GraphicalNode)obj).getNodeRef()))
					vEditable.add((GraphicalNode)obj);
			}
		}
		
		Enumeration<GraphicalNode> en = null;
		
		// The suffix tests are case-sensitive: "Ungroup" does not end with "Group", so Ungroup
		// reaches the last branch.
		if (e.menuSpec.endsWith("Group"))
		{
			groupSelectedNodes(vEditable, cwnd, cmc, 3);
		}
		else if (e.menuSpec.endsWith("Stack"))
		{
			groupSelectedNodes(vEditable, cwnd, cmc, 1);			
		}
		else if (e.menuSpec.endsWith("Tree"))
		{
			groupSelectedNodes(vEditable, cwnd, cmc, 2);			
		}
		else if (e.menuSpec.endsWith("BigNode/Create"))
		{
			// Create needs at least two editable nodes and works only on them, replacing
			// vSelected.
			if (vEditable.size() < 2)
				return ;
			vSelected = vEditable;
			en = vSelected.elements();

			GraphicalNode gn = en.nextElement();
			// The new parent concept is placed at the centre of the union of the nodes' bounds,
			// with negative coordinates clamped to 0. For example, bounds (10,10,20,20) and
			// (50,30,10,10) join to x 10..60 and y 10..40, centre (35,25).
			Rectangle2D.Float r = gn.getBounds2D(cmc.getDrawingContext());
			while (en.hasMoreElements()) {
				r.add(en.nextElement().getBounds2D(cmc.getDrawingContext()));
			}
			Point pt = new Point();
			try {
				pt.x = r.getCenterX() < 0 ? 0 : (int)r.getCenterX();
				pt.y = r.getCenterY() < 0 ? 0 : (int)r.getCenterY();
			}
			catch (Exception xcp) { 
				System.out.println ("stack trace in CMapEditMod::hndlPopupMenuItemEvts");
				xcp.printStackTrace();
			}
			// The concept is created and marked expanded before it is added to the map, so the
			// nodes moved into it are shown.
			GraphicalConcept gc = CMapEditMod.createGraphicalConcept(
				cmc, _i18N.getString("Default_New_BigNode_Text"), pt, CMapEvt.ignoreActionId);
			gc.setExpandedStatus(true);
			
			// One new action id is shared by the add-concept, add-to-parent and add-children
			// events, linking them as a single action.
			ObjectId actionId = new ObjectId();
			CMapEntityEvt cme = new CMapAddConceptEvt(this);
			cme._actionId = actionId;
			cme._ge = gc;
			cme._cmapComp = cmc;
			CMapEntityAddedEvt repEvt = null;
			try {
				// The add-concept event is posted and the handler blocks until one
				// CMapEntityAddedEvt reply arrives. The children are added only after that reply,
				// and only if the reply carries no exception. A failure while waiting prints the
				// error and aborts the creation.
				EventSynchronizer eventSync = new EventSynchronizer(_core, this);
				eventSync.addEventToPost(cme);
				eventSync.addExpectedReplyEvent(new CMapEntityAddedEvt());
				eventSync.setExactReplyMatch(false);
				eventSync.setNrExpectedReplies(1);
				eventSync.setTimeout(-1);
				eventSync.go(0L, 17);
				repEvt = (CMapEntityAddedEvt)eventSync.getReplyEvent();
			}
			catch (Exception xcp) {
				xcp.printStackTrace();
				return ;
			}

			// if all the selected nodes have the same parent, make the new node also part of that
			if (repEvt != null && repEvt._xcp == null) {
				// The loop keeps parent non-null only if every selected node has the same parent
				// big node. One node with no parent, or with a different parent, clears it.
				en = vSelected.elements();
				Node n = en.nextElement().getNodeRef();
				Node parent = n.getParentBigNodeRef();
				while (parent != null && en.hasMoreElements()) {
					n = en.nextElement().getNodeRef();
					n = n.getParentBigNodeRef();
					if (n == null || !n.equals(parent))
						parent = null;
				}
				// When all nodes share a parent, the new concept is first placed into that parent,
				// keeping the nodes at the same level of nesting. Any failure here is silently
				// ignored.
				if (parent != null) {
					try {
						gn = (GraphicalNode)parent.getGraphicalRepRef(cmc.getGraphicalConceptMapRef().getId());
						CMapAddNodeToBigNodeEvt anbn =
							new CMapAddNodeToBigNodeEvt(this);
						anbn._actionId = actionId;
						anbn._cmapComp = cmc;
						anbn._ge = gc;
						anbn._geBigNode = gn;
						_core.postModuleEvt(anbn);
					}
					catch (Exception xcp) {} 
				}
	
				CMapAddVectorOfNodesToBigNodeEvt avbne = new CMapAddVectorOfNodesToBigNodeEvt(this);
				avbne._actionId = actionId;
				avbne._cmapComp = cmc;
				avbne._geBigNode = gc;
				avbne._vNodes = vSelected;
				try { _core.postModuleEvt(avbne); }
				catch (Exception xcp) { xcp.printStackTrace(); }					
			}
			else {
				// A reply that carries an exception is printed, and no nodes are moved into the
				// new concept.
				if (repEvt != null)
					repEvt._xcp.printStackTrace();
			}
		}
		else if (e.menuSpec.endsWith("BigNode/Expand"))
		{
			// Expand acts on all selected nodes, locked ancestors included, unlike the other
			// actions, which use vEditable.
			en = vSelected.elements();
			boolean bExpand = true;
			try { bExpand = cwnd.getMenuItemState(this, "Tools/BigNode/Expand"); }
			catch (Exception xcp) { xcp.printStackTrace(); }
			// When chosen from a popup, the stored check state of Tools/BigNode/Expand is inverted
			// and written back. When chosen from the Tools menu, the state read from that check
			// box is used as the requested state.
			if (!e.menuSpec.equals("Tools/BigNode/Expand"))
			{
				bExpand = !bExpand;
				if (bExpand)
					try { cwnd.setMenuItemState(this, "Tools/BigNode/Expand", true); }
					catch (Exception xcp) { xcp.printStackTrace(); }
				else
					try { cwnd.setMenuItemState(this, "Tools/BigNode/Expand", false); }
					catch (Exception xcp) { xcp.printStackTrace(); }
			}
			while (en.hasMoreElements())
			{
				GraphicalNode gn = en.nextElement();
				// Nodes already in the requested state are skipped, so only real changes are
				// posted and recentred.
				if (gn.isExpanded() == bExpand)
					continue;
				CMapExpandShrinkBigNode ese = new CMapExpandShrinkBigNode(this);  
				ese._bExpand = bExpand;
				ese._ge = gn;
				ese._cmapComp = cmc;
				try { _core.postModuleEvt(ese); }
				catch (Exception xcp) { xcp.printStackTrace(); }

				try {
					Rectangle rn = gn.getBounds(cmc.getDrawingContext());
					Rectangle rv = cmc.getContainingScrollPane().getViewport().getViewRect();
					Rectangle rm = cmc.MapToComponent(rn);
					if (!rv.contains(rm)) {
						// recenter the viewport when the node no longer fits in the visible area
						CMapCenterViewPortEvt cve = new CMapCenterViewPortEvt(
							this, cmc, (int)rn.getCenterX(), (int)rn.getCenterY());
						_core.postModuleEvt(cve);
					}
				}
				catch (Exception xcp) { xcp.printStackTrace(); }
			}
		}
		else if (e.menuSpec.endsWith("BigNode/Detach"))
		{
			// Detach collects the children of each editable big node, found through their graphics
			// in the current map. A child whose graphic cannot be found is printed and skipped.
			// All children are removed with a single event.
			en = vEditable.elements();
			Vector<GraphicalNode> vChildren = new Vector<GraphicalNode>(11);
			while (en.hasMoreElements())
			{
				GraphicalNode gn = en.nextElement();
				Node n = gn.getNodeRef();
				if (!n.isBigNode())
					continue;
				Enumeration enKids = n.getNodeWithinBigNodeRefs();
				while (enKids.hasMoreElements())
				{
					try {
						Node nK = (Node)enKids.nextElement();
						GraphicalNode gnK = (GraphicalNode)nK.getGraphicalRepRef(
							cmc.getGraphicalConceptMapRef().getId());
						vChildren.add(gnK);
					}
					catch (Exception xcp) {
						xcp.printStackTrace();
					}
				}
			}

			CMapRemoveVectorOfNodesFromBigNodeEvt rvbne =
				new CMapRemoveVectorOfNodesFromBigNodeEvt(this);
			rvbne._cmapComp = cmc;
			rvbne._vNodes = vChildren;
			try { _core.postModuleEvt(rvbne); }
			catch (Exception xcp) { xcp.printStackTrace(); }
		}
		else if (e.menuSpec.endsWith("BigNode/Remove") ||
			e.menuSpec.endsWith("Ungroup")) {

			// Remove and Ungroup both take the editable selected nodes out of their parent big
			// nodes with one event.
			CMapRemoveVectorOfNodesFromBigNodeEvt rvbne =
				new CMapRemoveVectorOfNodesFromBigNodeEvt(this);
			rvbne._cmapComp = cmc;
			rvbne._vNodes = vEditable;
			try { _core.postModuleEvt(rvbne); }
			catch (Exception xcp) { xcp.printStackTrace(); }
		}
	}

	/**
	 * Copies the enable votes and the Expand check state from the window menu, as last computed by
	 * hndlSelectionChange, onto the popup being opened.
	 */
	public void hndlPopupOpening(PopupOpeningEvt poe) {
		CoreWnd cwnd = poe._corePopup.getComponentsWindow();
		try {
			// Create, Group, Stack and Tree exist only on the multiple-entities popup, so they are
			// mirrored only for that container type.
			if (poe._corePopup.getContainerType().equalsIgnoreCase(MULTIPLE_ENTITIES_POPUP)) {
				poe._corePopup.setMenuItemEnableVote(this, "BigNode/Create",
					cwnd.getMenuItemEnableVote(this, "Tools/BigNode/Create"));
				poe._corePopup.setMenuItemEnableVote(this, "Group",
					cwnd.getMenuItemEnableVote(this, "Format/Group"));				
				poe._corePopup.setMenuItemEnableVote(this, "Stack",
					cwnd.getMenuItemEnableVote(this, "Format/Stack"));
				if (_bAlternativeGroupingAllowed) {
					poe._corePopup.setMenuItemEnableVote(this, "Tree",
						cwnd.getMenuItemEnableVote(this, "Format/Tree"));
				}
			}
		}
		catch (Exception xcp) {
			xcp.printStackTrace();
		}
		// A separate try block keeps the shared items updated even when mirroring the
		// multiple-entities items fails.
		try {
			poe._corePopup.setMenuItemState(this, "BigNode/Expand",
				cwnd.getMenuItemState(this, "Tools/BigNode/Expand"));
			poe._corePopup.setMenuItemEnableVote(this, "BigNode/Expand",
				cwnd.getMenuItemEnableVote(this, "Tools/BigNode/Expand"));
			poe._corePopup.setMenuItemEnableVote(this, "BigNode/Detach",
				cwnd.getMenuItemEnableVote(this, "Tools/BigNode/Detach"));
			poe._corePopup.setMenuItemEnableVote(this, "BigNode/Remove",
				cwnd.getMenuItemEnableVote(this, "Tools/BigNode/Remove"));
			poe._corePopup.setMenuItemEnableVote(this, "Ungroup",
				cwnd.getMenuItemEnableVote(this, "Format/Ungroup"));
		}
		catch (Exception xcp) {
			xcp.printStackTrace();
		}
	}
  	
  	/**
  	 * Set by initialize; setup and handler methods use it without a null check.
  	 */
  	protected Core				_core;
	protected I18N				_i18N;
	/**
	 * Decided in initCompleted from the "alternative.grouping.allowed" setting; false until then.
	 */
	protected boolean			_bAlternativeGroupingAllowed = false;
	/**
	 * Starts at 1 and becomes 2 in initCompleted when the default grouping setting names a tree or
	 * triangle.
	 */
	protected int				_iDefaultGroupingType = 1;

	/**
	 * These names identify the popup containers used when registering items, handlers and votes,
	 * and the multiple-entities one is compared, ignoring case, in hndlPopupOpening.
	 */
	protected static final String CONCEPT_POPUP = "CMapWndConceptPopup";
	protected static final String LINKINGPHRASE_POPUP = "CMapWndLinkingPhrasePopup";
	protected static final String MULTIPLE_ENTITIES_POPUP = "CMapWndMultipleEntitiesPopup";
}
