/*
 * Copies visual styles from selected concept-map entities and pastes them onto others. Copy
 * collects the styles that all selected entities share into a static StyleSheet buffer. Paste
 * posts one style event per selected entity in the focused map: it adds the buffered styles or,
 * when the buffer has no keys, removes every style the entity has. Window-activation events track
 * which map is in focus, and selection and popup events cast the enable votes for the menu items.
 * All handlers are registered to run synchronously off the Swing thread, and the static buffers
 * are shared by every instance.
 */
package nlk.copystyle;

import core.base.BaseEvt;
import core.base.Core;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.base.MenuSeparatorParams;
import core.event.MenuItemChosenEvt;
import core.event.PopupEvt;
import core.event.WndActivatedEvt;
import core.util.I18N;

import java.awt.event.KeyEvent;
import java.util.Enumeration;

import nlk.base.ExtColor;
import nlk.base.ExtInsets;
import nlk.base.GraphicalEntity;
import nlk.base.ObjectId;
import nlk.base.StyleSheet;
import nlk.cmap.CMapRenderMod;
import nlk.event.cmap.CMapAddStylesEvt;
import nlk.event.cmap.CMapEntitySelectionEvt;
import nlk.event.cmap.CMapModifyEntityStylesEvt;
import nlk.event.cmap.CMapRemoveStylesEvt;
import nlk.util.CMapComponent;
import nlk.util.CMapComponentWndInterface;
import nlk.util.FolderFetcher;

public class CopyStyleMod implements core.base.Module {

   protected Core _core;
   protected CMapRenderMod _cmapRenderMod;
   /**
    * Stays null until the first Copy; that null is what disables Paste in handlePopup and
    * handleChangeInEntities.
    */
   protected static StyleSheet _ssBuffer; //buffer for copied styles
   /**
    * Result of the latest gather in changeInEntities; Copy publishes it to _ssBuffer.
    */
   protected static StyleSheet _ssTempBuffer;
   protected static I18N _i18n;
   private CoreWnd _coreWnd;
   /**
    * The map in focus, set by handleWndActivatedEvt; Copy and Paste act on its selection.
    */
   private CMapComponent _currentCMap;
   private FolderFetcher _folderFetcher;

   public void initialize(Core core) throws Exception {
      if (core == null) {
         throw new NullPointerException("core");
      }
      _core = core;
      _i18n = new I18N(this);
   }

   public String getName() {
      return "CopyStyleMod";
   }

   public String getVersion() {
      String version = "$Revision$";
      // Strips the leading "$Revision: " (11 chars) and the trailing " $"; a keyword of
      // "$Revision$" without expansion is shorter than 13 chars and is returned as it is.
      if (version.length() >= 13)
         version = version.substring(11, version.length() - 2);
      return version;
   }

   public String getDescription() {
      return _i18n.getString("Module_Description");
   }

   public void registerDSTypes() throws Exception {}

   public void registerPopupTypes() throws Exception {}

   /**
    * The order numbers place the Edit separator (3000) between Copy Style (2500) and Paste Style
    * (3500). In each popup the separator sits at 3000, before Copy (4000) and Paste (4500).
    */
   public void addMenus() throws Exception {
      MenuItemParams menuItemParams = new MenuItemParams(_i18n.getString("Copy"),
            2500, KeyEvent.VK_O);
      // The menu path doubles as the key in addEvtHandlers and in the enable votes, so these
      // strings must stay identical.
      _core.addWndMenuItem(this, "CMapWnd", "Edit/Copy Style", menuItemParams);

      menuItemParams = new MenuItemParams(_i18n.getString("Paste"), 3500,
            KeyEvent.VK_A);
      _core.addWndMenuItem(this, "CMapWnd", "Edit/Paste Style", menuItemParams);

      menuItemParams = new MenuSeparatorParams(3000);
      _core.addWndMenuItem(this, "CMapWnd", "Edit/-S", menuItemParams);

      // Popup items are keyed by their localized label, so registration and voting look them up
      // with the same _i18n strings.
      menuItemParams = new MenuItemParams(_i18n.getString("Copy"), 4000, null);
      _core.addPopupMenuItem(this, "CMapWndConceptPopup",
            _i18n.getString("Copy"), menuItemParams);
      menuItemParams = new MenuItemParams(_i18n.getString("Paste"), 4500, null);
      _core.addPopupMenuItem(this, "CMapWndConceptPopup",
            _i18n.getString("Paste"), menuItemParams);
      menuItemParams = new MenuSeparatorParams(3000);
      _core.addPopupMenuItem(this, "CMapWndConceptPopup", "--", menuItemParams);

      menuItemParams = new MenuItemParams(_i18n.getString("Copy"), 4000, null);
      _core.addPopupMenuItem(this, "CMapWndLinkingPhrasePopup",
            _i18n.getString("Copy"), menuItemParams);
      menuItemParams = new MenuItemParams(_i18n.getString("Paste"), 4500, null);
      _core.addPopupMenuItem(this, "CMapWndLinkingPhrasePopup",
            _i18n.getString("Paste"), menuItemParams);
      menuItemParams = new MenuSeparatorParams(3000);
      _core.addPopupMenuItem(this, "CMapWndLinkingPhrasePopup", "--",
            menuItemParams);

      menuItemParams = new MenuItemParams(_i18n.getString("Copy"), 4000, null);
      _core.addPopupMenuItem(this, "CMapWndMultipleEntitiesPopup",
            _i18n.getString("Copy"), menuItemParams);
      menuItemParams = new MenuItemParams(_i18n.getString("Paste"), 4500, null);
      _core.addPopupMenuItem(this, "CMapWndMultipleEntitiesPopup",
            _i18n.getString("Paste"), menuItemParams);
      menuItemParams = new MenuSeparatorParams(3000);
      _core.addPopupMenuItem(this, "CMapWndMultipleEntitiesPopup", "--",
            menuItemParams);
   }

   /**
    * Handlers are named by string, so these names must match the public methods below.
    */
   public void addEvtHandlers() throws Exception {
      _core.registerForWndMenuItemEvt(this, "CMapWnd", "Edit/Copy Style",
            new MenuItemChosenEvt(), this, "handleCopyMenuActionFired",
            Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
      _core.registerForWndMenuItemEvt(this, "CMapWnd", "Edit/Paste Style",
            new MenuItemChosenEvt(), this, "handlePasteMenuActionFired",
            Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

      _core.registerForWndEvt(this, "CMapWnd", new WndActivatedEvt(), this,
            "handleWndActivatedEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
      _core.registerForModuleEvt(this, new CMapEntitySelectionEvt(), this,
            "handleChangeInEntities", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

      // Only the Edit items use window enable voting; handleChangeInEntities casts those votes.
      _core.registerForWndMenuItemEnableVoting(this, "CMapWnd",
            "Edit/Copy Style", false);
      _core.registerForWndMenuItemEnableVoting(this, "CMapWnd",
            "Edit/Paste Style", false);

      _core.registerForPopupMenuItemEvt(this, "CMapWndConceptPopup",
            _i18n.getString("Copy"), new MenuItemChosenEvt(), this,
            "handleCopyMenuActionFired", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
      _core.registerForPopupMenuItemEvt(this, "CMapWndConceptPopup",
            _i18n.getString("Paste"), new MenuItemChosenEvt(), this,
            "handlePasteMenuActionFired", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

      _core.registerForPopupMenuItemEvt(this, "CMapWndLinkingPhrasePopup",
            _i18n.getString("Copy"), new MenuItemChosenEvt(), this,
            "handleCopyMenuActionFired", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
      _core.registerForPopupMenuItemEvt(this, "CMapWndLinkingPhrasePopup",
            _i18n.getString("Paste"), new MenuItemChosenEvt(), this,
            "handlePasteMenuActionFired", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

      _core.registerForPopupMenuItemEvt(this, "CMapWndMultipleEntitiesPopup",
            _i18n.getString("Copy"), new MenuItemChosenEvt(), this,
            "handleCopyMenuActionFired", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
      _core.registerForPopupMenuItemEvt(this, "CMapWndMultipleEntitiesPopup",
            _i18n.getString("Paste"), new MenuItemChosenEvt(), this,
            "handlePasteMenuActionFired", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

      // Popup Paste items take part in voting; handlePopup casts the vote each time a popup opens.
      _core.registerForPopupMenuItemEnableVoting(this, "CMapWndConceptPopup",
            _i18n.getString("Paste"), true);
      _core.registerForPopupMenuItemEnableVoting(this,
            "CMapWndLinkingPhrasePopup", _i18n.getString("Paste"), true);
      _core.registerForPopupMenuItemEnableVoting(this,
            "CMapWndMultipleEntitiesPopup", _i18n.getString("Paste"), true);

      _core.registerForPopupEvt(this, "CMapWndConceptPopup", new PopupEvt(),
            this, "handlePopup", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
      _core.registerForPopupEvt(this, "CMapWndLinkingPhrasePopup",
            new PopupEvt(), this, "handlePopup", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
      _core.registerForPopupEvt(this, "CMapWndMultipleEntitiesPopup",
            new PopupEvt(), this, "handlePopup", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
   }

   public void addDSInstances() throws Exception {}

   public void getFromCore() throws Exception {}

   /**
    * If the render module cannot be fetched, the field is set to null instead of start-up failing.
    */
   public void initCompleted() {
      try {
         _cmapRenderMod = (CMapRenderMod) (_core.getModule("CMapRenderMod"));
      } catch (Exception e) {
         _cmapRenderMod = null;
      }
   }

   public boolean okToTerminate() {
      return true;
   }

   public void preliminaryCleanup() throws Exception {
   }

   public void finalCleanup() {
   }

   public String getAuthorAddress() {
      return "maintainer@cmap.example";
   }

   /**
    * Votes to disable the Paste popup item while the style buffer is empty.
    */
   public void handlePopup(PopupEvt poe) {

      // A vote is cast only while nothing has been copied; otherwise Paste keeps its default
      // state. A failing vote ends the handler quietly.
      if (_ssBuffer == null) {
         try {
            poe._corePopup.setMenuItemEnableVote(this, _i18n.getString("Paste"),
                  false);
         } catch (Exception e) {
            return;
         }
      }
   }

   /**
    * Gathers into the temporary buffer first, then publishes it as the paste buffer.
    */
   public synchronized void handleCopyMenuActionFired(BaseEvt evt) throws Exception {
      changeInEntities();
      _ssBuffer = _ssTempBuffer;
   }

   public synchronized void handlePasteMenuActionFired(BaseEvt evt)
         throws Exception {
      // Paste does nothing until something has been copied.
      if (_ssBuffer == null) {
         return;
      }
      setSelectedEntitiesAttribute();
   }

   public void handleWndActivatedEvt(WndActivatedEvt evt) throws Exception {
      _coreWnd = evt._coreWnd;
      // Windows without a concept-map component leave _currentCMap pointing at the last map that
      // was in focus.
      if (_coreWnd instanceof CMapComponentWndInterface) {
         _currentCMap = ((CMapComponentWndInterface) _coreWnd).getCMapComponentInFocus();
      }
   }


   /**
    * Example: A has {font=Arial, size=12} and B has {font=Arial, size=14}. After A the sheet holds
    * both keys; B keeps font and drops size, so {font=Arial} is buffered. An empty selection
    * buffers an empty sheet.
    */
   public void changeInEntities() throws Exception { //gets the selection of entities and copies their styles

      Enumeration selectedEntities = _currentCMap.getSelectedGraphicalEntitys();

      StyleSheet guiStyleSheet = new StyleSheet();

      GraphicalEntity ge;
      while (selectedEntities.hasMoreElements()) {
         ge = (GraphicalEntity) selectedEntities.nextElement();
         if (ge != null) {
            addStyles(ge, guiStyleSheet);
         }
      } // end while    
      _ssTempBuffer = guiStyleSheet;
   }

   private void addStyles(GraphicalEntity ge, StyleSheet guiStyleSheet) {

      StyleSheet entityStyles = ge.getStyleSheet(); //get a StyleSheet     

      // An entity without a style sheet adds nothing and removes nothing.
      if (entityStyles == null) //check if styles are null
      {
         guiStyleSheet = entityStyles; //if styles are null, then don't copy them   
         return;
      } else {
         String[] keys = ge.getStyleSheetKeys();

         //adds the entity's styles to guiStyleSheet; keys whose values differ between entities are dropped
         for (int i = 0; i < keys.length; i++) {
            String currentKey = keys[i];
            Object oldObject = guiStyleSheet.get(currentKey);
            Object newObject = entityStyles.get(currentKey);
            // Keys whose value is null on this entity are skipped, leaving any value already
            // gathered untouched.
            if (newObject != null) {
               if (oldObject != null) {
                  if (!(same(oldObject, newObject))) {
                     guiStyleSheet.remove(currentKey);
                  } else {
                     guiStyleSheet.put(currentKey, newObject);
                  }
               } else {
                  guiStyleSheet.put(currentKey, newObject);
               }
            }
         } //end for
      } //end else
   }

   /**
    * Compares by the old value's type: String and Integer use equals, while ExtColor and ExtInsets
    * compare their toString text. Values of any other type count as different, so such keys drop
    * out once two entities both have them.
    */
   private boolean same(Object oldObject, Object newObject) {
      if (oldObject instanceof String) {
         if (((String) oldObject).equals((String) newObject)) {
            return true;
         }
      } else if (oldObject instanceof Integer) {
         if (((Integer) oldObject).equals((Integer) newObject)) {
            return true;
         }
      } else if (oldObject instanceof ExtColor) {
         ExtColor oldColor = (ExtColor) oldObject;
         ExtColor newColor = (ExtColor) newObject;
         if ((oldColor.toString()).equals(newColor.toString())) {
            return true;
         }
      } else if (oldObject instanceof ExtInsets) {
         ExtInsets oldInset = (ExtInsets) oldObject;
         ExtInsets newInset = (ExtInsets) newObject;
         if ((oldInset.toString()).equals(newInset.toString())) {
            return true;
         }
      }
      return false;
   }

   /**
    * Posts one event per selected entity in the focused map; with no focused map it does nothing.
    */
   protected void setSelectedEntitiesAttribute() {

      CMapModifyEntityStylesEvt styleEvt = null;
      if (_currentCMap == null) {
         return;
      }

      Enumeration selectedEntities = _currentCMap.getSelectedGraphicalEntitys();
      while (selectedEntities.hasMoreElements()) {

         GraphicalEntity current = (GraphicalEntity) selectedEntities.nextElement();

         // An empty buffer means the copied entities shared no style. Pasting then asks to remove
         // each key the target has, with the string "null" as every value.
         if (!(_ssBuffer.getAllKeys().hasMoreElements())) {
            styleEvt = new CMapRemoveStylesEvt(this);
            styleEvt._styles = new StyleSheet();


            String[] keys = current.getStyleSheetKeys();
            for (int i = 0; i < keys.length; i++) {
               styleEvt._styles.put(keys[i], "null");
            }

         } else {
            // Add events get a fresh action id and the buffer object itself, so every event in one
            // paste shares one StyleSheet.
            styleEvt = new CMapAddStylesEvt(this);
            styleEvt._actionId = new ObjectId();
            // copy all new styles to the selected entities (that's why there
            // is no logic about ssBuffer.contains(key))
            styleEvt._styles = _ssBuffer;
         }
         styleEvt._ge = current;
         styleEvt._cmapComp = _currentCMap;

         if (styleEvt == null) {
            break;
         }

         // A failing post is logged and the loop moves on to the next entity.
         try {

            _core.postModuleEvt(styleEvt);

         } catch (Exception e) {
            System.out.println(
                  "Stack trace in CopyStyleMod::setAttribute()");
            e.printStackTrace();
         }

      } // end While
   } // end setSelectedEntitiesAttribute

   /**
    * With a selection, Copy is voted on, and Paste only once a buffer exists. With none, both are
    * voted off. When nothing has been copied yet, the Paste vote is left as it was.
    */
   public void handleChangeInEntities(CMapEntitySelectionEvt evt)
         throws Exception {
      CoreWnd cwnd = evt._cmapComp.getContainingCoreWnd();
      Enumeration en = evt._cmapComp.getSelectedGraphicalEntitys();

      try {
         if (en.hasMoreElements()) {
            cwnd.setMenuItemEnableVote(this, "Edit/Copy Style", true);
            if (_ssBuffer != null) {
               cwnd.setMenuItemEnableVote(this, "Edit/Paste Style", true);
            }
         } else {
            cwnd.setMenuItemEnableVote(this, "Edit/Copy Style", false);
            cwnd.setMenuItemEnableVote(this, "Edit/Paste Style", false);
         }

      } catch (Exception xcp) {
         xcp.printStackTrace();
      }
   }

   private boolean _boxSelected = false;
   private boolean _connectionSelected = false;
}
