package nlk.cmap;

import core.base.Core;
import core.exception.EvtHandlersFailedXcp;
import core.exception.InvalidParameterXcp;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import nlk.base.ExtPoint;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.GraphicalResourceGroup;
import nlk.base.GraphicalResourceLink;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.event.cmap.CMapAddConceptEvt;
import nlk.event.cmap.CMapAddEntityEvt;
import nlk.event.cmap.CMapAddLinkingPhraseEvt;
import nlk.event.cmap.CMapAddResourcesEvt;
import nlk.event.cmap.CMapConceptAddedEvt;
import nlk.event.cmap.CMapConceptDeletedEvt;
import nlk.event.cmap.CMapConceptTextModifiedEvt;
import nlk.event.cmap.CMapConnectionAddedEvt;
import nlk.event.cmap.CMapDSChangedEvt;
import nlk.event.cmap.CMapDeleteEntityEvt;
import nlk.event.cmap.CMapDeleteVectorOfEntitiesEvt;
import nlk.event.cmap.CMapDeselectAllEntitiesEvt;
import nlk.event.cmap.CMapDeselectEntityEvt;
import nlk.event.cmap.CMapDeselectVectorOfEntitiesEvt;
import nlk.event.cmap.CMapEntityAddedEvt;
import nlk.event.cmap.CMapEntityDeletedEvt;
import nlk.event.cmap.CMapEntityDeselectedEvt;
import nlk.event.cmap.CMapEntityReplacedEvt;
import nlk.event.cmap.CMapEntitySelectedEvt;
import nlk.event.cmap.CMapEntityTextModifiedEvt;
import nlk.event.cmap.CMapEventAuthenticator;
import nlk.event.cmap.CMapEvt;
import nlk.event.cmap.CMapLinkingPhraseAddedEvt;
import nlk.event.cmap.CMapLinkingPhraseDeletedEvt;
import nlk.event.cmap.CMapLinkingPhraseTextModifiedEvt;
import nlk.event.cmap.CMapModifyConceptTextEvt;
import nlk.event.cmap.CMapModifyEntityTextEvt;
import nlk.event.cmap.CMapModifyLinkingPhraseTextEvt;
import nlk.event.cmap.CMapPasteFromClipboardEvt;
import nlk.event.cmap.CMapReplaceEntityEvt;
import nlk.event.cmap.CMapResourceGroupAddedEvt;
import nlk.event.cmap.CMapResourceLinkAddedEvt;
import nlk.event.cmap.CMapSelectAllConceptsEvt;
import nlk.event.cmap.CMapSelectAllConnectionsEvt;
import nlk.event.cmap.CMapSelectAllEntitiesEvt;
import nlk.event.cmap.CMapSelectAllLinkingPhrasesEvt;
import nlk.event.cmap.CMapSelectEntityEvt;
import nlk.event.cmap.CMapSelectVectorOfEntitiesEvt;
import nlk.event.cmap.CMapStartTextEditNodeEvt;
import nlk.event.cmap.CMapVectorOfEntitiesAddedEvt;
import nlk.exception.InvalidEditModeXcp;
import nlk.util.CMapComponent;
import nlk.util.CMapUpdateListener;
import nlk.util.ComponentToImageFile;
import nlk.util.IconMapper;
import nlk.util.MIMETypeFileInfoMapper;
import nlk.util.resourceChoosers.FileSystemEntry;

/**
 * Handles concept map edit events and answers each one through cme.reply. The _orig fields hold
 * the state of one text edit at a time, set by hndlStartTextEditNode and overwritten by the next
 * edit.
 */
public class CMapRenderMod implements core.base.Module, CMapUpdateListener {

	protected Core _core = null;
	
	protected String _origText = "????";
	
	protected Vector _origTextStyles = null;
	
	/**
	 * Parallel to _origGroupNodeCenters: index i of one matches index i of the other. Both are
	 * null when the edited node has no parent group node.
	 */
	protected Vector _origGroupNodes = null;
	
	protected Vector _origGroupNodeCenters = null;

	protected String _workingDir = "";
	
	// User interaction is being handled here:
	public void hndlPasteFromClipboard(CMapPasteFromClipboardEvt cme) {

		// Check first if edit mode allows this editing operation:
		if (cme._cmapComp.getEditMode() != 0) {

			// Editing allowed?
			boolean bEditable = false;

			// Mode 0 skips all checks. Mode 3 allows only modules named in the edit mode list,
			// mode 4 asks the authenticator, and any other non-zero mode rejects the paste.
			int editMode = cme._cmapComp.getEditMode();
			if (editMode == 3) {

				Vector ModList = cme._cmapComp.getEditModeModuleList();
				// A null module list rejects the event just like a name that is not in it.
				if (ModList != null && ModList.contains(cme.getOriginatingModule().getName())) {
					bEditable = true;
				}
			}
			else if (editMode == 4) {

				CMapEventAuthenticator evtAuth = cme._cmapComp.getEditModeCMapEventAuthenticator();
				if (evtAuth.isEventAllowed(cme)) {
					bEditable = true;
				}
			}

			if (!bEditable) {

				// Reply back with a DSChanged event with exception returned:
				CMapDSChangedEvt replyEvt = new CMapDSChangedEvt(this);
				replyEvt._actionId = cme._actionId;
				replyEvt._cmapComp = cme._cmapComp;
				replyEvt._name = cme._name;
				replyEvt._xcp = new InvalidEditModeXcp();
				cme.reply(replyEvt);
				return;
			}
		}
				
		// Get current selection for undo events:
		Vector vOldSelected = new Vector(10);
		// The selection is captured before anything is pasted, so the undo text and the resource
		// parent refer to the state before the paste.
		Enumeration enSel = cme._cmapComp.getSelectedGraphicalEntitys();
		while (enSel.hasMoreElements()) {
			vOldSelected.add(enSel.nextElement());
		}
		
		// A single locked node cannot be pasted into:
		if (vOldSelected.size() == 1 &&
			vOldSelected.firstElement() instanceof GraphicalNode) {
			
			// No reply event is sent in this case; the paste is silently dropped.
			if (((GraphicalNode) vOldSelected.firstElement()).getNodeRef().getNodeLocked())
				return;
		}

		// Get original text of selected nodes:
		String origText = "????";
		// Only the first selected entity is looked at, even when several are selected. If it is
		// not a node, origText keeps the "????" default.
		if (!vOldSelected.isEmpty() &&
			vOldSelected.firstElement() instanceof GraphicalNode) {

			GraphicalNode gn = (GraphicalNode) vOldSelected.firstElement();
			origText = gn.getNodeLabel();			
		}
		
		// Check clipboard for image (and not string) flavor using JVM facilities:
		Transferable scbt = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(cme._cmapComp);
		// The image path is taken only when no string flavor is offered, so clipboard content that
		// also carries text goes to the default paste handler below.
		if (scbt != null &&
			scbt.isDataFlavorSupported(DataFlavor.imageFlavor) && 
			!scbt.isDataFlavorSupported(DataFlavor.stringFlavor)) {
		
			// Create new folder entries for resources:
			Vector folderEntries = new Vector(1);
			
			// Save current image as a simple image file in the working directory:
			try {
				// First build an image from clipboard content:
				String name = _workingDir + File.separator + "image.jpg";
								
				Image img = (Image) scbt.getTransferData(DataFlavor.imageFlavor);
				if (img != null) {
																			
					ImageIcon icon = new ImageIcon(img);

					// The label is sized to the icon so that it is rendered at the image's own
					// pixel size.
					JLabel l = new JLabel(icon);				
					l.setBounds(0, 0, icon.getIconWidth(), icon.getIconHeight());
					
					File file = new File(name);
					ComponentToImageFile.save(l, file.getPath(), 90);
					
					MIMEType mimeType = MIMETypeFileInfoMapper.getMIMEType(file);
					folderEntries.addElement(new FileSystemEntry(file, IconMapper.getAssociatedIcon(mimeType)));
				}
			} catch (IOException xcp) {
				// Any failure is only printed. folderEntries then stays empty and no resource
				// event is posted.
				xcp.printStackTrace();
			} catch (UnsupportedFlavorException xcp) {
				xcp.printStackTrace();
			} catch (Exception xcp) {
				xcp.printStackTrace();
			}

			if (!folderEntries.isEmpty()) {
			
				// One selected node? Use it as a resource parent:
				GraphicalEntity ge = null;
				// One selected node becomes the resource parent; no selection, several selected
				// entities or a non-node selection attach the image to the map itself.
				if (vOldSelected.size() == 1 && 
					vOldSelected.firstElement() instanceof GraphicalNode) {
					
					ge = (GraphicalEntity) vOldSelected.firstElement();
				}
				else {
					// Use the concept map itself as a resource parent:
					ge = cme._cmapComp.getGraphicalConceptMapRef();
				}
				
				// Bring the containing core wnd to the front:
				cme._cmapComp.getContainingCoreWnd().toFront();

				// Post the add resources event for the saved file:
				CMapAddResourcesEvt addEvt = new CMapAddResourcesEvt(this, folderEntries, ge, cme._cmapComp);
				try {
					// This is posted as a new module event through the core rather than sent as a
					// reply to cme. Posting failures are only printed.
					_core.postModuleEvt(addEvt);
				} catch (EvtHandlersFailedXcp e) {
					e.printStackTrace();
				} catch (InvalidParameterXcp e) {
					e.printStackTrace();
				}
			}
		}
		else {	
			// Use default handler to paste from clipboard to map:
			Object obj = cme._cmapComp.pasteFromClipboard();

			// Nothing was pasted, so no events are sent.
			if (obj == null) {
				return;
			}
			else if (obj instanceof GraphicalNode) {
								
				CMapEntityTextModifiedEvt cmte = null;
				CMapModifyEntityTextEvt undoEvt = null;

				if (obj instanceof GraphicalConcept) {

					cmte = new CMapConceptTextModifiedEvt(this);
					undoEvt = new CMapModifyConceptTextEvt(this);
				}
				else if (obj instanceof GraphicalLinkingPhrase) {

					cmte = new CMapLinkingPhraseTextModifiedEvt(this);
					undoEvt = new CMapModifyLinkingPhraseTextEvt(this);
				}

				cmte._actionId = cme._actionId;
				cmte._cmapComp = cme._cmapComp;
				cmte._ge = (GraphicalEntity) obj;
				cmte._name = cme._name;
				cmte._text = ((GraphicalNode) obj).getNodeLabel();

				undoEvt._actionId = cme._actionId;
				undoEvt._cmapComp = cme._cmapComp;
				undoEvt._ge = (GraphicalEntity) obj;
				undoEvt._name = cme._name;
				// The undo event restores the label the first selected node had before the paste.
				undoEvt._text = origText;
				cmte._undoEvents.add(undoEvt);
				
				// Enqueue event:
				cme.reply(cmte);
			}
			else if (obj instanceof Hashtable || obj instanceof Vector) {

				Hashtable ht = null;
				Vector vAdded = null;
				Vector vTransAdded = null;
				
				// Extract vector elements:
				if (obj instanceof Hashtable) {
					
					ht = (Hashtable) obj;
										
					// Newly added GraphicalEntity:
					vAdded = (Vector) ht.get("normal_entities");
					vTransAdded = (Vector) ht.get("transient_entities");
				}
				else {
					vAdded = (Vector) obj;
				}

				// Vector to hold all newly added entities:
				Vector vAll = new Vector(11);

				// Check if only transients have been added:
				boolean bTransient = true;

				// bTransient stays true only when no normal entities were added. Transient
				// entities are appended after the normal ones.
				if (vAdded != null) {
					
					if (!vAdded.isEmpty()) {
					
						vAll.addAll(vAdded);
						bTransient = false;
					}
				}
				
				if (vTransAdded != null) {

					vAll.addAll(vTransAdded);
				}
							
				CMapEntityAddedEvt cmea = null;
				
				CMapDeleteEntityEvt undoEvt = null;
				
				// Send out EntityAdded events. Common fields:
				if (!vAll.isEmpty()) {
										
					// Extract first element only:
					GraphicalEntity ge = (GraphicalEntity) vAll.elementAt(0);
					
					// Several entities produce a single vector event. The undo event gets its own
					// shallow copy of vAll, so changes to vAll do not alter the list of entities
					// to delete.
					if (vAll.size() > 1) {
						
						// Vector of entities added:
						cmea = new CMapVectorOfEntitiesAddedEvt(this);
						((CMapVectorOfEntitiesAddedEvt) cmea)._vEntities = vAll;
						cmea._ge = null;
						
						// Delete multiple entities:
						undoEvt = new CMapDeleteVectorOfEntitiesEvt(this);
						((CMapDeleteVectorOfEntitiesEvt) undoEvt)._vEntities = (Vector) vAll.clone();
					}
					else {
						// Delete one entity:
						undoEvt = new CMapDeleteEntityEvt(this);
						undoEvt._ge = ge;

						// Proper type to be added based on ge type:
						if (ge instanceof GraphicalConcept) {
							cmea = new CMapConceptAddedEvt(this);
						}
						else if (ge instanceof GraphicalConnection) {
							cmea = new CMapConnectionAddedEvt(this);
						}
						else if (ge instanceof GraphicalLinkingPhrase) {
							cmea = new CMapLinkingPhraseAddedEvt(this);
						}
						else if (ge instanceof GraphicalResourceGroup) {
							cmea = new CMapResourceGroupAddedEvt(this);
						}
						else if (ge instanceof GraphicalResourceLink) {
							cmea = new CMapResourceLinkAddedEvt(this);
						}
						else {
							cmea = new CMapEntityAddedEvt(this);
						}
						
						// Single graphical entity added:
						cmea._ge = ge;
					}
				
					// A fresh id is created when the request has none, so the added, replaced and
					// deleted events of this paste share one action id.
					ObjectId actionId = cme._actionId;
					if (actionId == null) {
						actionId = new ObjectId();
					}

					cmea._actionId = actionId;
					cmea._cmapComp = cme._cmapComp;
					cmea._name = cme._name;
					cmea._bTransient = bTransient;

					undoEvt._actionId = actionId;
					undoEvt._cmapComp = cme._cmapComp;
					undoEvt._name = cme._name;
					cmea._undoEvents.add(undoEvt);
	
					// Enqueue event:
					cme.reply(cmea);
					
					// Convenience handling for replace node case:
					if (vAdded != null) {
						
						// Single foreground node added?
						if (vAdded.size() == 1 && vAll.size() == 1) {
							
							// One selection present?
							Enumeration en = cme._cmapComp.getSelectedGraphicalEntitys();
							if (en.hasMoreElements()) {
								
								// Get currently selected entity:
								GraphicalEntity geOld = (GraphicalEntity) en.nextElement();

								// Exactly one entity must be selected, and it must be of the same
								// node kind as the pasted one.
								if (geOld != null && !en.hasMoreElements()) {
									
									if ((ge instanceof GraphicalConcept && geOld instanceof GraphicalConcept) ||
										(ge instanceof GraphicalLinkingPhrase && geOld instanceof GraphicalLinkingPhrase)) {
									
										// Replace node entity:
										cme._cmapComp.replaceNode((GraphicalNode) geOld, (GraphicalNode) ge);

										// Send out module notification:
										CMapEntityReplacedEvt cmre = new CMapEntityReplacedEvt(this);
										// Replies go out in this order: entity added, entity
										// replaced, then old node deleted.
										cmre._actionId = actionId;
										cmre._cmapComp = cme._cmapComp;
										cmre._ge = geOld;
										cmre._geNew = ge;
										cmre._name = cme._name;
										
										// Compose undo evt:
										CMapReplaceEntityEvt undoEvt2 = new CMapReplaceEntityEvt(this);
										undoEvt2._actionId = actionId;
										undoEvt2._cmapComp = cme._cmapComp;
										// The undo swaps old and new, so undoing puts geOld back
										// in place of ge.
										undoEvt2._ge = ge;
										undoEvt2._geNew = geOld;
										undoEvt2._name = cme._name;
										cmre._undoEvents.add(undoEvt2);
										
										cme.reply(cmre);
										
										// Notify deletion of the old node:
										CMapEntityDeletedEvt cmed = null;
										CMapAddEntityEvt undoEvt3 = null;
										
										// The check above guarantees that geOld is a concept or a
										// linking phrase, so the else branch handles linking
										// phrases only.
										if (geOld instanceof GraphicalConcept) {
											cmed = new CMapConceptDeletedEvt(this);
											undoEvt3 = new CMapAddConceptEvt(this);
										}
										else {
											cmed = new CMapLinkingPhraseDeletedEvt(this);
											undoEvt3 = new CMapAddLinkingPhraseEvt(this);
										}
										
										// Send out event:
										cmed._actionId = actionId;
										cmed._cmapComp = cme._cmapComp;
										cmed._ge = geOld;
										cmed._name = cme._name;
										
										undoEvt3._actionId = actionId;
										undoEvt3._cmapComp = cme._cmapComp;
										undoEvt3._ge = geOld;
										undoEvt3._name = cme._name;
										cmed._undoEvents.add(undoEvt3);
										
										cme.reply(cmed);
									}
								}
							}
						}
					}
	
					// De-select all nodes:
					Hashtable htChanged = cme._cmapComp.unSelectAllGraphicalEntitys();							

					Vector vEvts = generateSelectionChangedEvents(htChanged, cme._cmapComp);
					for (Enumeration evts = vEvts.elements(); evts.hasMoreElements();) {
						CMapEvt cmevt = (CMapEvt) evts.nextElement();
						cmevt._actionId = cme._actionId;
						cme.reply(cmevt);
					}

					// Select added nodes:
					htChanged = cme._cmapComp.selectVectorOfEntities(vAll);
					
					vEvts = generateSelectionChangedEvents(htChanged, cme._cmapComp);
					for (Enumeration evts = vEvts.elements(); evts.hasMoreElements();) {
						CMapEvt cmevt = (CMapEvt) evts.nextElement();
						cmevt._actionId = cme._actionId;
						cme.reply(cmevt);
					}
				}
			}
		}
	}
	
	/**
	 * Only edit mode 4 is checked here. In every other mode selection is allowed without a check.
	 */
	public void hndlSelectEntity(CMapSelectEntityEvt cme) {
		
		// First check if event generation allowed:
		if (cme._cmapComp.getEditMode() == 4) {
		
			CMapEventAuthenticator evtAuth = cme._cmapComp.getEditModeCMapEventAuthenticator();
			if (!evtAuth.isEventAllowed(cme)) {
				
				// Reply back with a Selected event with exception returned:
				CMapEntitySelectedEvt replyEvt = new CMapEntitySelectedEvt(this);
				replyEvt._actionId = cme._actionId;
				replyEvt._cmapComp = cme._cmapComp;
				replyEvt._name = cme._name;
				replyEvt._xcp = new InvalidEditModeXcp();
				cme.reply(replyEvt);
				return;
			}
		}
		
		if ((cme != null) && (cme._cmapComp != null)) {
			CMapComponent cmc = cme._cmapComp;
			Hashtable htChanged = null;
			
			// Each select-all variant and the vector variant has its own call. Any other event
			// type falls back to selecting the single entity cme._ge.
			if (cme instanceof CMapSelectAllConceptsEvt) {
				htChanged = cmc.selectAllConcepts(cme._name);
			} 
			else if (cme instanceof CMapSelectAllLinkingPhrasesEvt) {
				htChanged = cmc.selectAllLinkingPhrases(cme._name);
			} 
			else if (cme instanceof CMapSelectAllConnectionsEvt) {
				htChanged = cmc.selectAllConnections(cme._name);
			} 
			else if (cme instanceof CMapSelectAllEntitiesEvt) {
				htChanged = cmc.selectAllGraphicalEntities(cme._name);
			}
			else if (cme instanceof CMapSelectVectorOfEntitiesEvt) {
				
				htChanged = cmc.selectVectorOfEntities(
						((CMapSelectVectorOfEntitiesEvt) cme)._vEntities, cme._name);
			}
			else {
				htChanged = cmc.selectGraphicalEntity(cme._ge, cme._name);
			}
			
			// A null result means nothing changed, and then no selection events are sent.
			if (htChanged != null) {
				Vector vEvts = generateSelectionChangedEvents(htChanged, cme._cmapComp);
				for (Enumeration evts = vEvts.elements(); evts.hasMoreElements();) {
					CMapEvt cmevt = (CMapEvt) evts.nextElement();
					cmevt._actionId = cme._actionId;
					cme.reply(cmevt);
				}
			}
			return;
		}
	}
	
	/**
	 * Only edit mode 4 is checked here. In every other mode deselection is allowed without a
	 * check.
	 */
	public void hndlDeselectEntity(CMapDeselectEntityEvt cme) {
		
		// First check if event generation allowed:
		if (cme._cmapComp.getEditMode() == 4) {
		
			CMapEventAuthenticator evtAuth = cme._cmapComp.getEditModeCMapEventAuthenticator();
			if (!evtAuth.isEventAllowed(cme)) {
				
				// Reply back with a Deselected event with exception returned:
				CMapEntityDeselectedEvt replyEvt = new CMapEntityDeselectedEvt(this);
				replyEvt._actionId = cme._actionId;
				replyEvt._cmapComp = cme._cmapComp;
				replyEvt._name = cme._name;
				replyEvt._xcp = new InvalidEditModeXcp();
				cme.reply(replyEvt);
				return;
			}
		}
		
		CMapComponent cmc = cme._cmapComp;
		Hashtable htChanged = null;
		// Only the deselect-all call passes cme._name; the vector and single-entity calls do not.
		if (cme instanceof CMapDeselectAllEntitiesEvt) {
			htChanged = cmc.unSelectAllGraphicalEntitys(cme._name);
		}
		else if (cme instanceof CMapDeselectVectorOfEntitiesEvt) {
			htChanged = cmc.unSelectVectorOfEntities(
					((CMapDeselectVectorOfEntitiesEvt) cme)._vEntities);
		} 
		else {
			htChanged = cmc.unSelectGraphicalEntity(cme._ge);
		}
		
		// A null result means nothing changed, and then no deselection events are sent.
		if (htChanged != null) {
			Vector vEvts = generateSelectionChangedEvents(htChanged, cme._cmapComp);
			for (Enumeration evts = vEvts.elements(); evts.hasMoreElements();) {
				CMapEvt cmevt = (CMapEvt) evts.nextElement();
				cmevt._actionId = cme._actionId;
				cme.reply(cmevt);
			}
		}		
	}
		
	/**
	 * Unlike paste, a rejected edit start sends no reply; the event is simply dropped.
	 */
	public void hndlStartTextEditNode(CMapStartTextEditNodeEvt cme) {

		// Check first if edit mode allows this operation:
		if (cme._cmapComp.getEditMode() != 0) {

			// Editing allowed?
			boolean bEditable = false;

			int editMode = cme._cmapComp.getEditMode();
			if (editMode == 3) {

				Vector ModList = cme._cmapComp.getEditModeModuleList();
				if (ModList != null && ModList.contains(cme.getOriginatingModule().getName())) {
					bEditable = true;
				}
			}
			else if (editMode == 4) {

				CMapEventAuthenticator evtAuth = cme._cmapComp.getEditModeCMapEventAuthenticator();
				if (evtAuth.isEventAllowed(cme)) {
					bEditable = true;
				}
			}

			if (!bEditable) {
				// Edit mode rejected the edit, so no original state is recorded and no text edit
				// starts.
				return;
			}
		}

		CMapComponent cmc = cme._cmapComp;
		if (cme._ge instanceof GraphicalNode) {

			// Locked nodes cannot be edited:
			if (((GraphicalNode) cme._ge).getNodeRef().getNodeLocked())
				return;
			
			// Extract original text and text styles used:
			_origGroupNodes = null;
			// Both group fields are cleared first so that group data from an earlier edit cannot
			// carry over into this one.
			_origGroupNodeCenters = null;

			_origText = ((GraphicalNode) cme._ge).getNodeLabel();
			_origTextStyles = new Vector(5);
			// Styles are stored as their toString form, not as the style objects themselves.
			for (Enumeration en = ((GraphicalNode) cme._ge).getLocalStyles(); en.hasMoreElements();)
				_origTextStyles.add(en.nextElement().toString());

			GraphicalNode gn = cme._cmapComp.getParentGroupNode((GraphicalNode) cme._ge);
			if (gn != null) {
				// The list covers all descendants of the parent group node. The edited node is put
				// at index 0 if it is not already among them.
				_origGroupNodes = cme._cmapComp.getAllDescendants(gn);

				if ((_origGroupNodes != null)
						&& (!_origGroupNodes.isEmpty())) {

					// Make sure child ge is contained in _origGroupNodes:
					if (!_origGroupNodes.contains(cme._ge))
						_origGroupNodes.insertElementAt(cme._ge, 0);

					// One center is recorded per group node, in the same order as _origGroupNodes.
					_origGroupNodeCenters = new Vector(_origGroupNodes.size());

					// Extract original center of all nodes:
					for (int i = 0; i < _origGroupNodes.size(); i++) {
						gn = (GraphicalNode) _origGroupNodes.elementAt(i);
						_origGroupNodeCenters.add(new ExtPoint(gn.getX(), gn.getY()));
					}
				}
				else {
					// An empty descendant list is stored as null, so users of the field only need
					// to check for null.
					_origGroupNodes = null;
				}
			}
			cmc.startTextEditNode((GraphicalNode) cme._ge, cme._kevt);
		}
	}
	
}
