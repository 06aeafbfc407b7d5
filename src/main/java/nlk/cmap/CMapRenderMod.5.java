package nlk.cmap;
import core.exception.InvalidParameterXcp;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.util.Enumeration;
import java.util.Vector;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalNode;
import nlk.base.Node;
import nlk.base.StyleSheet;
import nlk.event.cmap.CMapAddStylesEvt;
import nlk.event.cmap.CMapConceptTextModifiedEvt;
import nlk.event.cmap.CMapDragSelectEvt;
import nlk.event.cmap.CMapEntityStylesAddedEvt;
import nlk.event.cmap.CMapEntityTextModifiedEvt;
import nlk.event.cmap.CMapEventAuthenticator;
import nlk.event.cmap.CMapLinkingPhraseTextModifiedEvt;
import nlk.event.cmap.CMapModifyConceptTextEvt;
import nlk.event.cmap.CMapModifyEntityTextEvt;
import nlk.event.cmap.CMapModifyLinkingPhraseTextEvt;
import nlk.event.cmap.CMapRemoveStylesEvt;
import nlk.event.cmap.CMapStartDragSelectEvt;
import nlk.event.cmap.CMapStopDragSelectEvt;
import nlk.event.cmap.CMapUpdateDragSelectEvt;
import nlk.exception.InvalidEditModeXcp;
import nlk.util.CMapComponent;
import nlk.util.CMapUpdateListener;
import nlk.util.nodeTextHandlers.TextEditHandler;

public class CMapRenderMod implements core.base.Module, CMapUpdateListener {

  /**
   * Handle drag selection start, update and stop.
   *
   * @param cme the <code>CMapDragSelectEvt</code> details
   */
  public void hndlDragSelect(CMapDragSelectEvt cme) {
    boolean bEditable = true;
    // verify permission to work with the CMap
    if (cme._cmapComp.getEditMode() == 4) {
      CMapEventAuthenticator evtAuth = cme._cmapComp.getEditModeCMapEventAuthenticator();
      if (!evtAuth.isEventAllowed(cme))
        bEditable = false;
    }
    if (!bEditable)
      return;

    if (cme != null && cme._cmapComp != null) {
      if (cme instanceof CMapStartDragSelectEvt)
        cme._cmapComp.startDragSelection(cme._x, cme._y);
      else if (cme instanceof CMapStopDragSelectEvt)
        cme._cmapComp.stopDragSelection(cme._x, cme._y);
      else if (cme instanceof CMapUpdateDragSelectEvt)
        cme._cmapComp.updateDragSelection(cme._x, cme._y);
    }
  }

  /**
   * Update the text property of a graphical node.
   *
   * @param cme the <code>CMapModifyEntityTextEvt</code> details
   */
  public void hndlModifyEntityText(CMapModifyEntityTextEvt cme) {
    // Edit mode 0 skips the check. Mode 3 allows only modules named in the edit-mode list, and
    // mode 4 asks the authenticator. Any other non-zero mode is refused.
    if (cme._cmapComp.getEditMode() != 0) {
      // verify permission to modify the CMap
      boolean bEditable = false;
      int editMode = cme._cmapComp.getEditMode();
      if (editMode == 3) {
        Vector ModList = cme._cmapComp.getEditModeModuleList();
        if (ModList != null && ModList.contains(cme.getOriginatingModule().getName()))
          bEditable = true;
      } else if (editMode == 4) {
        CMapEventAuthenticator evtAuth = cme._cmapComp.getEditModeCMapEventAuthenticator();
        if (evtAuth.isEventAllowed(cme))
          bEditable = true;
      }

      // A refused edit is answered with the same reply type carrying InvalidEditModeXcp, so the
      // sender still gets a reply.
      if (!bEditable) {
        CMapEntityTextModifiedEvt replyEvt = new CMapEntityTextModifiedEvt(this);
        replyEvt._actionId = cme._actionId;
        replyEvt._cmapComp = cme._cmapComp;
        replyEvt._ge = cme._ge;
        replyEvt._name = cme._name;
        replyEvt._xcp = new InvalidEditModeXcp();
        cme.reply(replyEvt);
        return;
      }
    }

    if (cme._cmapComp != null && cme._ge != null && cme._text != null) {
      // only allow GraphicalNodes (requires cast)
      if (cme._ge instanceof GraphicalNode) {
        // Locked nodes are ignored and get no reply.
        if (!(((GraphicalNode) cme._ge).getNodeRef().getNodeLocked())) {
          GraphicalNode gn = (GraphicalNode) cme._ge;
          Node n = gn.getNodeRef();
          String origText = n.getLabel();
          Vector origLocalStyles = new Vector(5);

          Enumeration en = gn.getLocalStyles();
          boolean bSameStyles = true;
          String sStyle = null;
          // no local styles passed in, but the node has some
          if (cme._localStyles == null && en.hasMoreElements()) {
            bSameStyles = false;
          } else {
            while (en.hasMoreElements()) {
              sStyle = en.nextElement().toString();
              origLocalStyles.add(sStyle);
              if (!cme._localStyles.contains(sStyle))
                bSameStyles = false;
            }
          }
          if (bSameStyles && 
            (cme._localStyles != null) && 
            (origLocalStyles.size() != cme._localStyles.size()))
          {
            // compare lengths of local styles
            bSameStyles = false;
          }
          
          // don't change anything if it's the same text and styles
          if (cme._text.equals(origText) && bSameStyles)
            return; // don't create undo events

          n.setLabel(cme._text);
          gn.setLocalStyles(cme._localStyles);

          // redraw the entity
          cme._cmapComp.redrawEntity(gn);

          // since nothing failed, we will reply with the proper event type
          CMapEntityTextModifiedEvt cmtm = null;
          CMapModifyEntityTextEvt undoEvt = null;
          // Every GraphicalNode that is not a concept is treated as a linking phrase for both the
          // reply and the undo event.
          if (gn instanceof GraphicalConcept) {
            cmtm = new CMapConceptTextModifiedEvt(this);
            undoEvt = new CMapModifyConceptTextEvt(this);
          } else {
            cmtm = new CMapLinkingPhraseTextModifiedEvt(this);
            undoEvt = new CMapModifyLinkingPhraseTextEvt(this);
          }
          cmtm._actionId = cme._actionId;
          cmtm._cmapComp = cme._cmapComp;
          cmtm._name = cme._name;
          cmtm._ge = gn;
          cmtm._text = cme._text;
          cmtm._localStyles = cme._localStyles;

          // set the undo event
          undoEvt._actionId = cme._actionId;
          undoEvt._cmapComp = cme._cmapComp;
          undoEvt._ge = gn;
          undoEvt._name = cme._name;
          // The undo event carries the text and local styles captured before setLabel and
          // setLocalStyles were called.
          undoEvt._text = origText;
          undoEvt._localStyles = origLocalStyles;
          cmtm._undoEvents.add(undoEvt);

          cme.reply(cmtm);
        }
      }
    }
  }

  /**
   * Add styles to an entity.
   *
   * @param cme the <code>CMapAddStylesEvt</code> details
   */
  public void hndlAddStyles(CMapAddStylesEvt cme) {
    // The permission rules are the same as for text edits: 0 is open, 3 checks the module list, 4
    // checks the authenticator, and anything else is refused.
    if (cme._cmapComp.getEditMode() != 0)
    {
      // verify permission to perform styling on entity
      boolean bEditable = false;
      int editMode = cme._cmapComp.getEditMode();
      if (editMode == 3)
      {
        Vector ModList = cme._cmapComp.getEditModeModuleList();
        if (ModList != null && ModList.contains(cme.getOriginatingModule().getName()))
          bEditable = true;
      }
      else if (editMode == 4)
      {
        CMapEventAuthenticator evtAuth = cme._cmapComp.getEditModeCMapEventAuthenticator();
        if (evtAuth.isEventAllowed(cme))
          bEditable = true;
      }

      if (!bEditable)
      {
        CMapEntityStylesAddedEvt replyEvt = new CMapEntityStylesAddedEvt(this);
        replyEvt._actionId = cme._actionId;
        replyEvt._cmapComp = cme._cmapComp;
        replyEvt._ge = cme._ge;
        replyEvt._name = cme._name;
        replyEvt._xcp = new InvalidEditModeXcp();
        cme.reply(replyEvt);
        return;
      }	
    }

    // if the modification is locked, then return
    if (CMapComponent.isEntityOrParentEditLocked(cme._ge))
      return;

    // partial styling of the selected text while in text edit mode
    if (cme._cmapComp.isInTextEditMode() &&
      cme._ge != null &&
      cme._ge instanceof GraphicalNode)
    {
      TextEditHandler teh = cme._cmapComp.getTextEditHandler();
      // Partial styling applies only to a sub-range. With all the text selected, this falls
      // through to styling the whole entity.
      if (!teh.isAllSelected())
      {
        GraphicalNode gn = (GraphicalNode) cme._ge;
        boolean bHandled = false;

        // The snapshot is taken before any change. If there is no selection, the method returns
        // here without a reply and leaves the snapshot in place.
        teh.addToUndo();
        
        Enumeration en = cme._styles.getAllKeys();
        String key = null;
        AttributedCharacterIterator.Attribute attrib = null;
        Object value = null;
        int iSelStart = teh.getSelectionStart();
        int iSelEnd = teh.getSelectionEnd();
        if ((iSelStart == -1) || (iSelEnd == -1)) {
          iSelStart = iSelEnd = teh.getCursorPos();
          return;
        }

        while (en.hasMoreElements()) {
          // set those that will be special cases
          attrib = null;
          value = null;
          key = (String) en.nextElement();
          if (key.endsWith("text.font.name")) {
            attrib  = TextAttribute.FAMILY;
            value   = cme._styles.get(key);
            if (value != null) {
              gn.localStylesAddStyleInfo(attrib, value, iSelStart, iSelEnd);
              bHandled = true;
            }
          } else if (key.endsWith("text.font.size")) {
              attrib  = TextAttribute.SIZE;
              Integer I = (Integer) cme._styles.get(key);
              // TextAttribute.SIZE takes a floating-point size, so the integer point size is boxed
              // as a Float.
              value   = (float) I.intValue();
              if (value != null) {
                gn.localStylesAddStyleInfo(attrib, value, iSelStart, iSelEnd);
                bHandled = true;
              }
          } else if (key.endsWith("text.color")) {
              attrib  = TextAttribute.FOREGROUND;
              value   = cme._styles.get(key);
              if (value != null) {
                gn.localStylesAddStyleInfo(attrib, value, iSelStart, iSelEnd);
                bHandled = true;
              }
          } else if (key.endsWith("text.font.style")) {
              value = cme._styles.get(key);
              if (value != null && value instanceof Integer) {
                int style = ((Integer)value).intValue();
                bHandled = true;

                // the high byte selects which of weight, posture and underline to apply
                if (0 == (style & 0xFF00)  ||  0 != (style & 0x0010)) {
                  attrib = TextAttribute.WEIGHT;
                  value = ((0 != (style & 0x0001)) ? TextAttribute.WEIGHT_BOLD : TextAttribute.WEIGHT_REGULAR);
                  gn.localStylesAddStyleInfo(attrib, value, iSelStart, iSelEnd);
                }
                if (0 == (style & 0xFF00)  ||  0 != (style & 0x0020)) {
                  attrib = TextAttribute.POSTURE;
                  value = ((0 != (style & 0x0002)) ? TextAttribute.POSTURE_OBLIQUE : TextAttribute.POSTURE_REGULAR);
                  gn.localStylesAddStyleInfo(attrib, value, iSelStart, iSelEnd);
                }
                if (0 == (style & 0xFF00)  ||  0 != (style & 0x0040)) {
                  attrib = TextAttribute.UNDERLINE;
                  value = ((0 != (style & 0x0004)) ? TextAttribute.UNDERLINE_LOW_ONE_PIXEL : GraphicalNode.UNDERLINE_OFF);
                  gn.localStylesAddStyleInfo(attrib, value, iSelStart, iSelEnd);
                }
              }
          }
        }
        // Partial styling is undone through the text edit handler, so no reply and no undo events
        // are sent. If no key matched, the whole-entity path runs instead.
        if (bHandled) {
          // redraw the entity
          cme._cmapComp.redrawEntity(cme._ge);
          return;  // don't create undo events
        }
      }
    }

    // The reply is built before the null checks so that the error path below can send it with an
    // exception attached.
    CMapEntityStylesAddedEvt cmrply = new CMapEntityStylesAddedEvt(this);
    cmrply._actionId       = cme._actionId;
    cmrply._cmapComp       = cme._cmapComp;
    cmrply._name           = cme._name;
    cmrply._ge             = cme._ge;
    cmrply._styles         = cme._styles;
    cmrply._bModifyDefault = cme._bModifyDefault;

    if (cme._cmapComp != null && cme._ge != null && cme._styles != null) {
      StyleSheet ss = cme._ge.getStyleSheet();
      Enumeration enkeys = null;

      // if the entity is a concept map and change all graphical objects default styles is specified.
      if (cme._ge instanceof GraphicalConceptMap && cme._bReplaceAll) {
        GraphicalConceptMap gcm = (GraphicalConceptMap) cme._ge;
        gcm.getConceptMapRef();

        Enumeration en = cme._cmapComp.getAllGraphicalEntitys();
        while (en.hasMoreElements()) {
          GraphicalEntity ge = (GraphicalEntity) en.nextElement();
          // it is possible for ConceptMaps to be here (contained by other maps)
          if (ge instanceof GraphicalConceptMap)
            continue;

          // the add stylesheet to the undo_stack
          StyleSheet gess = ge.getStyleSheet();
          if (gess != null) {
            // construct new styles that will be set (keep things like bitmaps and lines)
            StyleSheet newSS = new StyleSheet();
            // The fresh sheet inherits everything from the new map styles. The only entries
            // carried over are the node background bitmap settings (unless the draw mode is 1) and
            // the connection line style.
            newSS.setParent(cme._styles);
            // keep the node's background bitmap
            if (ge instanceof GraphicalNode) {
              String prefix = "nlk.base.graphicallinkingphrase.";
              if (ge instanceof GraphicalConcept)
                prefix = "nlk.base.graphicalconcept.";
              // first copy the bitmap
              Object obj = gess.get(prefix + "background.bitmap");
              Integer mode = (Integer) gess.get(prefix + "background.bitmap.draw_mode");
              // copy the original bitmap if there is one and its draw mode is not 1
              if ((mode == null || mode.intValue() != 1) &&
                  obj != null)
              {                
                newSS.put(prefix + "background.bitmap", obj);
                if (mode != null)
                  newSS.put(prefix + "background.bitmap.draw_mode", mode);
                if (null != (obj = gess.get(prefix + "background.bitmap.layout")))
                  newSS.put(prefix + "background.bitmap.layout", obj);
              }
            } else if (ge instanceof GraphicalConnection) {
              Object obj = gess.get("nlk.base.graphicalconnection.line.style");
              if (obj != null)
                newSS.put("nlk.base.graphicalconnection.line.style", obj);
            }
            // The old sheet is stored for undo without its parent, so the undo restores only the
            // entity's own entries.
            gess.clearParent();

            // set up the undo event
            CMapAddStylesEvt undoEvt = new CMapAddStylesEvt(this);
            undoEvt._actionId       = cme._actionId;
            undoEvt._cmapComp       = cme._cmapComp;
            undoEvt._ge             = ge;
            undoEvt._name           = cme._name;
            undoEvt._bReplaceAll    = true;
            undoEvt._styles         = gess;
            cmrply._undoEvents.add(undoEvt);

            // set the new style sheet
            ge.setStyleSheet(newSS);
          }
        }

        // Set the drawing context default too, so that entities inheriting defaults render with
        // the new styles.
        cme._cmapComp.getDrawingContext().styleSheet = cme._styles;
        gcm.setStyleSheet(cme._styles);
        gcm.clearLatestChangesStyleSheet();

        // undo event restoring the map's previous style sheet
        {
        CMapAddStylesEvt undoEvt = new CMapAddStylesEvt(this);
        undoEvt._actionId       = cme._actionId;
        undoEvt._cmapComp       = cme._cmapComp;
        undoEvt._ge             = cme._ge;
        undoEvt._name           = cme._name;
        undoEvt._bReplaceAll    = true;
        undoEvt._styles         = ss; // must be local var, because it was replaced with cme._styles
        cmrply._undoEvents.add(undoEvt);
        }
      } else {

        // remove the node's local text styles that the new styles override
        if (ss != null && cme._ge != null && cme._ge instanceof GraphicalNode) {
          boolean bRemoveSomeLocalStyles = false;
          GraphicalNode gn = (GraphicalNode) cme._ge;
          String origText = gn.getNodeRef().getLabel();

          Vector origLocalStyles = new Vector(5);
          Enumeration en = gn.getLocalStyles();
          while (en.hasMoreElements()) {
            origLocalStyles.add(((en.nextElement()).toString()));
          }

          enkeys = cme._styles.getAllKeys();
          String attrib = null;
          String attrib2 = null;
          String attrib3 = null;
          while (enkeys.hasMoreElements()) {
            // set those that will be special cases
            String key = (String) enkeys.nextElement();
            attrib = null;
            attrib2 = null;
            if (key.endsWith("text.font.name")) {
              // These markers match the attribute names inside the string form of the node's local
              // style entries.
              attrib  = "|FAMILY|";
            } else if (key.endsWith("text.font.size")) {
              attrib  = "|SIZE|";
            } else if (key.endsWith("text.color")) {
              attrib  = "|FOREGROUND|";
            } else if (key.endsWith("text.font.style")) {
              Object value = cme._styles.get(key);
              if (value != null && value instanceof Integer) {
                int style = ((Integer)value).intValue();
                // A single-element change clears only the matching local marker. A whole-style
                // value, or one with an unrecognised selector, clears all three markers below.
                if (0 != (style & 0xFF00)) {
                  // the high byte selects a single style element
                  if (0 != (style & 0x0010))
                    attrib = "|WEIGHT|";
                  else if (0 != (style & 0x0020))
                    attrib = "|POSTURE|";
                  else if (0 != (style & 0x0040))
                    attrib = "|UNDERLINE|";
                }
              }
              if (attrib == null) {
                attrib = "|WEIGHT|";
                attrib2 = "|POSTURE|";
                attrib3 = "|UNDERLINE|";
              }
            }
            if (origLocalStyles != null && attrib != null) {
              en = origLocalStyles.elements();
              String slsi = null;
              while (en.hasMoreElements())
              {
                slsi = (String) en.nextElement();
                if (slsi.indexOf(attrib) != -1 ||
                   (attrib2 != null && slsi.indexOf(attrib2) != -1) ||
                   (attrib3 != null && slsi.indexOf(attrib3) != -1) )
                {
                  gn.localStylesRemoveStyleInfo(slsi);
                  bRemoveSomeLocalStyles = true;
                }
              }
            }
          }
          // Removing local markers changes the node text styling, so an undo event restores the
          // original label and local style list.
          if (bRemoveSomeLocalStyles)
          {
            // Add undo event for text
            CMapModifyEntityTextEvt undoEvt = null;
            // must create right type
            if (gn instanceof GraphicalConcept)
              undoEvt = new CMapModifyConceptTextEvt(this);
            else
              undoEvt = new CMapModifyLinkingPhraseTextEvt(this);
            undoEvt._actionId        = cme._actionId;
            undoEvt._cmapComp        = cme._cmapComp;
            undoEvt._ge              = cme._ge;
            undoEvt._name            = cme._name;
            undoEvt._text            = origText;
            undoEvt._localStyles     = origLocalStyles;
            cmrply._undoEvents.add(undoEvt);
          }
        }

        // Add undo event for previous style sheet, and insert local styles
        StyleSheet ssAdded = null;
        StyleSheet ssRemoved = null;
        
        // Undo needs to remove the parent info copied into the entity's style sheet
        boolean bNamedStyle = cme._styles.getName() != null && 
          // a style sheet with this name is not treated as a named style
          !cme._styles.getName().equalsIgnoreCase("akljapsfioub;klvcxz9p8797q2oihnvzxc-9v78a-7s43") &&
          // unless it's a concept map
          !(cme._ge instanceof GraphicalConceptMap);
        // The old parent is dropped. Any of the entity's own keys that it supplied and the
        // entity's sheet lacks are copied in, because putIfNotThere reports whether it added the
        // entry. The undo events below re-attach the old parent and remove those copied entries.
        if (bNamedStyle && ss != null && ss.getParent() != null) {
          StyleSheet parent = ss.getParent();
          ss.clearParent();
          String[] ssPossibleKeys = cme._ge.getStyleSheetKeys();
          Object obj = null;
          Vector vParentKeys = parent.getAllKeysVector();
          for (int i = 0; i < ssPossibleKeys.length; i++) {
            if (vParentKeys.contains(ssPossibleKeys[i])) {
              obj = parent.get(ssPossibleKeys[i]);
              if (obj != null && ss.putIfNotThere(ssPossibleKeys[i], obj)) {
                if (ssAdded == null)
                  ssAdded = new StyleSheet();
                ssAdded.put(ssPossibleKeys[i], obj);
              }
            }
          }
          ssRemoved = parent;
          
          // handle undo event for removing style sheet
          if (ssRemoved != null) {
            CMapAddStylesEvt undoEvt = new CMapAddStylesEvt(this);
            undoEvt._actionId   = cme._actionId;
            undoEvt._cmapComp   = cme._cmapComp;
            undoEvt._name       = cme._name;
            undoEvt._ge         = cme._ge;
            undoEvt._styles     = ssRemoved;
            cmrply._undoEvents.add(undoEvt);
            ssRemoved = null;
         }
          // handle undo event for adding style sheet
          if (ssAdded != null) {
            CMapRemoveStylesEvt undoEvt = new CMapRemoveStylesEvt(this);
            undoEvt._actionId   = cme._actionId;
            undoEvt._cmapComp   = cme._cmapComp;
            undoEvt._name       = cme._name;
            undoEvt._ge         = cme._ge;
            undoEvt._styles     = ssAdded;
            cmrply._undoEvents.add(undoEvt);
            ssAdded = null;
          }
        }
        
        // REMOVE entries from stylesheet that apply to styles to be added.
        if (ss != null) {
          String fixKey = null;
          Object fixObject = null;
          // for every key in 'cme._styles'
          //     if key.endsWith("text.font.style"), and the one being removed from local is a font stlye,
          //         fix the returned one to include the other stuff
          enkeys = cme._styles.getAllKeys();
          while (enkeys.hasMoreElements()) {
            String key = (String) enkeys.nextElement();
            StyleSheet ssCnt = ss.getStyleSheetContainingKey(key);
            // Only entries the entity holds itself are moved out. Values inherited from a parent
            // sheet are left in place.
            if (ssCnt == ss) {  // containing stylesheet is not parent
              Object obj = ss.get(key);
              if (obj != null) {
                if (ssRemoved == null)
                  ssRemoved = new StyleSheet();
                ss.remove(key);  // remove existing one from active styles
                ssRemoved.put(key, obj);
                if (key.endsWith("text.font.style") && obj instanceof Integer) {
                  Object value = cme._styles.get(key);
                  if (value != null && value instanceof Integer) {
                    int style = ((Integer)value).intValue();
                    if (0 != (style & 0xFF00)) {
                      // Merge a single-element change into the style the entity already has, so
                      // the other two elements are kept. For example, new 0x0111 (bold only) over
                      // old 0x0006 gives 0x11, then (0x11 & 0x1) | (0xFFFE & 0x6) = 0x7. The
                      // result has no high byte, so later it applies all three elements.
                      style &= 0xFF;
                      // replace the selected element, keeping the others from the current style
                      if (0 != (style & 0x0010))
                        style = (style & 0x0001) | (0xFFFE & ((Integer) obj).intValue());
                      else if (0 != (style & 0x0020))
                        style = (style & 0x0002) | (0xFFFD & ((Integer) obj).intValue());
                      else if (0 != (style & 0x0040))
                        style = (style & 0x0004) | (0xFFFB & ((Integer) obj).intValue());
                    }
                    // fix up in replied version, adjusting enc style for previous style settings, for changed element(s)
                    fixKey = key;
                    fixObject = Integer.valueOf(style);
                  }
                }
              }
            }
          }
          // The merged style is written back only after the key loop has finished, so cme._styles
          // is not changed while its keys are being enumerated. If several keys end in
          // "text.font.style", only the last one is written. cmrply._styles is the same object, so
          // the reply also carries the merged value.
          if (fixKey != null)
            cme._styles.put(fixKey, fixObject);
          
          // handle undo event for removing styles
          if (ssRemoved != null) {
            CMapAddStylesEvt undoEvt = new CMapAddStylesEvt(this);
            undoEvt._actionId   = cme._actionId;
            undoEvt._cmapComp   = cme._cmapComp;
            undoEvt._name       = cme._name;
            undoEvt._ge         = cme._ge;
            undoEvt._styles     = ssRemoved;
            cmrply._undoEvents.add(undoEvt);
            ssRemoved = null;
          }
        }

        // create a local style sheet if the entity has none
        if (ss == null) {
          // The new local sheet inherits from the concept map's sheet, so the entity keeps the map
          // defaults for everything not set below.
          ss = new StyleSheet();
          ss.setParent(cme._cmapComp.getGraphicalConceptMapRef().getStyleSheet());
          cme._ge.setStyleSheet(ss);
        }
        
        // a named style becomes the parent; otherwise its entries are copied
        if (bNamedStyle) {
          // A named style becomes the parent, so later edits to that sheet reach this entity. Any
          // other sheet is copied entry by entry, and null values are skipped.
          ss.setParent(cme._styles);
          ssAdded = cme._styles;
        } else {
        enkeys = cme._styles.getAllKeys();
        while (enkeys.hasMoreElements()) {
          String key = (String) enkeys.nextElement();
          Object obj = cme._styles.get(key);
          // add the new style
          if (obj != null) {
            if (ssAdded == null)
              ssAdded = new StyleSheet();
            ssAdded.put(key, obj);
            ss.put(key,obj);
          }
        }
        }

        // handle undo event for adding styles
        if (ssAdded != null) {
          CMapRemoveStylesEvt undoEvt = new CMapRemoveStylesEvt(this);
          undoEvt._actionId   = cme._actionId;
          undoEvt._cmapComp   = cme._cmapComp;
          undoEvt._name       = cme._name;
          undoEvt._ge         = cme._ge;
          undoEvt._styles     = ssAdded;
          cmrply._undoEvents.add(undoEvt);
          ssAdded = null;
        }
      }
      cme._cmapComp.redrawEntity(cme._ge);
      cme.reply(cmrply);
    } else {
      // A missing component, entity or style sheet is answered with an error rather than ignored.
      nlk.exception.InvalidParameterXcp xcp = new nlk.exception.InvalidParameterXcp("_cmapComp, _ge, or styles is NULL");
      cmrply._xcp = xcp;
      cme.reply(cmrply);
    }
  }



}
