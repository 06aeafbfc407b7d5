package nlk.annotate;

import core.base.Core;
import core.base.CoreDialog;
import core.base.CorePopup;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.base.MenuSeparatorParams;
import core.event.MenuItemChosenEvt;
import core.event.MenuItemEvt;
import core.util.I18N;
import core.util.SysUtils;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;

import nlk.base.ConceptMap;
import nlk.base.Entity;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalProject;
import nlk.base.ObjectId;
import nlk.base.PartReader;
import nlk.base.PartWriter;
import nlk.base.PartWriterData;
import nlk.base.ResourceReader;
import nlk.cmap.CMapWnd;
import nlk.event.basic.UserInfoChangedEvt;
import nlk.event.cmap.CMapAddEntityEvt;
import nlk.event.cmap.CMapDeleteEntityEvt;
import nlk.event.cmap.CMapDeselectAllEntitiesEvt;
import nlk.event.cmap.CMapEntityCtrlPtLocationModifiedEvt;
import nlk.event.cmap.CMapEntityDeletedEvt;
import nlk.event.cmap.CMapEntityTextModifiedEvt;
import nlk.event.cmap.CMapModifyEntityCtrlPtLocationEvt;
import nlk.event.cmap.CMapModifyEntityTextEvt;
import nlk.event.cmap.CMapMouseClickedEvt;
import nlk.event.cmap.CMapMousePressedEvt;
import nlk.event.cmap.CMapSelectVectorOfEntitiesEvt;
import nlk.event.cmap.CMapVectorOfEntitiesDeletedEvt;
import nlk.event.cmap.SimpleCMapModuleEvt;
import nlk.event.resourceManager.PartReaderRegistrationEvt;
import nlk.event.resourceManager.PartWriterRegistrationEvt;
import nlk.exception.ItemNotFoundXcp;
import nlk.util.CMapComponent;
import nlk.util.CMapSettings;
import nlk.util.DeleteResourcePart;
import nlk.util.UserInfo;

public class AnnotateMod implements core.base.Module,
		PartWriter,
		PartReader {

	public AnnotateMod() {
		_i18N = new I18N("nlk.annotate.encodings.AnnotateMod");

		_title = _i18N.getString("annotation_title_text");
		/** Make sure the _title isn't "annotation_title_text" */
		if (_title.equalsIgnoreCase("annotation_title_text"))
			_title = "Annotation";
	}
	public void initialize(Core c) throws Exception {
		_core = c;
	}
	public void registerDSTypes() throws Exception {
	}
	public void registerPopupTypes() throws Exception {
		_core.registerPopupType("AnnotationPopup");
	}
	public void addMenus() throws Exception {
		MenuItemParams mip;

		mip = new MenuItemParams(_i18N.getString("annotateMenuItem"),
		                         Integer.parseInt(_i18N.getString("annotateMenuItem_Order")),
		                         SysUtils.getKeyCode(_i18N.getString("annotateMenuItem_Mnenomic")));
		_core.addWndMenuItem(this, "CMapWnd", "Tools/Annotate", mip);

		mip = new MenuItemParams(_i18N.getString("annotateMenuItem"),
								 Integer.parseInt(_i18N.getString("annotateMenuItem_ConceptPopup_Order")));
		_core.addPopupMenuItem(this, "CMapWndConceptPopup", "Annotate", mip);

		mip = new MenuSeparatorParams(Integer.parseInt(_i18N.getString("annotateMenuItem_Separator_Order")));
		_core.addPopupMenuItem(this, "CMapWndConnectionPopup", "---3---", mip);

		mip = new MenuItemParams(_i18N.getString("annotateMenuItem"),
								 Integer.parseInt(_i18N.getString("annotateMenuItem_ConnnectionPopup_Order")));
		_core.addPopupMenuItem(this, "CMapWndConnectionPopup", "Annotate", mip);

		mip = new MenuItemParams(_i18N.getString("annotateMenuItem"),
								 Integer.parseInt(_i18N.getString("annotateMenuItem_LinkingPhrasePopup_Order")));
		_core.addPopupMenuItem(this, "CMapWndLinkingPhrasePopup", "Annotate", mip);

		mip = new MenuItemParams(_i18N.getString("annotateMenuItem"),
								 Integer.parseInt(_i18N.getString("annotateMenuItem_MultiplePopup_Order")));
		_core.addPopupMenuItem(this, "CMapWndMultipleEntitiesPopup", "Annotate", mip);

		mip = new MenuSeparatorParams(Integer.parseInt(_i18N.getString("annotateMenuItem_BackgroundPopup_Separator_Order")));
		_core.addPopupMenuItem(this, "CMapWndNoSelectionBackgroundPopup", "---3---", mip);

		mip = new MenuItemParams(_i18N.getString("annotateMenuItem"),
				Integer.parseInt(_i18N.getString("annotateMenuItem_BackgroundPopup_Order")));
		_core.addPopupMenuItem(this, "CMapWndNoSelectionBackgroundPopup", "Annotate", mip);

		mip = new MenuSeparatorParams(Integer.parseInt(_i18N.getString("annotateMenuItem_BackgroundPopup_Separator_Order")));
		_core.addPopupMenuItem(this, "CMapWndNoSelectionNoBackgroundPopup", "---3---", mip);

		mip = new MenuItemParams(_i18N.getString("annotateMenuItem"),
				Integer.parseInt(_i18N.getString("annotateMenuItem_BackgroundPopup_Order")));
		_core.addPopupMenuItem(this, "CMapWndNoSelectionNoBackgroundPopup", "Annotate", mip);

		mip = new MenuItemParams(_i18N.getString("view_annotation_popup_text"),
				Integer.parseInt(_i18N.getString("view_annotation_popup_order")));
		_core.addPopupMenuItem(this, "AnnotationPopup", "view", mip);

		mip = new MenuItemParams(_i18N.getString("delete_annotation_popup_text"),
				Integer.parseInt(_i18N.getString("delete_annotation_popup_order")));
		_core.addPopupMenuItem(this, "AnnotationPopup", "delete", mip);
	}

	public void addEvtHandlers() throws Exception {
		/** Execution type flags passed to the core */
		int execAsyncNonSwing = Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD;
		int execTypeAny = Core.EXEC_SYNC | Core.EXEC_ANY_THREAD;

		_core.registerForWndMenuItemEvt(this, "CMapWnd", "Tools/Annotate", new MenuItemChosenEvt(), this, "handleAnnotationMenuItem", execAsyncNonSwing);
		_core.registerForModuleEvt(this, new CMapMousePressedEvt(), this, "hndlMousePress", execTypeAny);
		_core.registerForModuleEvt(this, new CMapMouseClickedEvt(), this, "hndlMouseClick", execTypeAny);
		_core.registerForModuleEvt(this, new UserInfoChangedEvt(), this, "hndlUserInfoChanged", execAsyncNonSwing);
		_core.registerForModuleEvt(this, new CMapModifyEntityTextEvt(), this, "hndlModifyTextEvt", execAsyncNonSwing);
		_core.registerForModuleEvt(this, new CMapModifyEntityCtrlPtLocationEvt(), this, "hndlModifyCtrlPtEvt", execAsyncNonSwing);
		_core.registerForModuleEvt(this, new CMapEntityDeletedEvt(), this, "hndlEntityDeletedEvt", execAsyncNonSwing);
		_core.registerForModuleEvt(this, new SimpleCMapModuleEvt(), this, "hndlSimpleCMapEvt", execAsyncNonSwing);

		_core.registerForPopupMenuItemEvt(this, "CMapWndConceptPopup", "Annotate", new MenuItemChosenEvt(), this, "hndlPopupMenutIem", execAsyncNonSwing);
		_core.registerForPopupMenuItemEvt(this, "CMapWndConnectionPopup", "Annotate", new MenuItemChosenEvt(), this, "hndlPopupMenutIem", execAsyncNonSwing);
		_core.registerForPopupMenuItemEvt(this, "CMapWndLinkingPhrasePopup", "Annotate", new MenuItemChosenEvt(), this, "hndlPopupMenutIem", execAsyncNonSwing);
		_core.registerForPopupMenuItemEvt(this, "CMapWndMultipleEntitiesPopup", "Annotate", new MenuItemChosenEvt(), this, "hndlPopupMenutIem", execAsyncNonSwing);
		_core.registerForPopupMenuItemEvt(this, "CMapWndNoSelectionBackgroundPopup", "Annotate", new MenuItemChosenEvt(), this, "hndlPopupMenutIem", execAsyncNonSwing);
		_core.registerForPopupMenuItemEvt(this, "CMapWndNoSelectionNoBackgroundPopup", "Annotate", new MenuItemChosenEvt(), this, "hndlPopupMenutIem", execAsyncNonSwing);

		_core.registerForPopupMenuItemEvt(this, "AnnotationPopup", "view", new MenuItemChosenEvt(), this, "hndlPopupMenutIem", execAsyncNonSwing);
		_core.registerForPopupMenuItemEvt(this, "AnnotationPopup", "delete", new MenuItemChosenEvt(), this, "hndlPopupMenutIem", execAsyncNonSwing);
	}
	public void addDSInstances() throws Exception {
	}
	public void getFromCore() throws Exception {
		PartWriterRegistrationEvt regWEvt = null;
		PartReaderRegistrationEvt regREvt = null;
		Vector partNamesVector;

		regWEvt = new PartWriterRegistrationEvt(this,
												"x-cmap/x-storable",
												"annotationPartWriter",
												(PartWriter)this,
												0);
		// Registration failures are ignored, so the module loads without save or load support for
		// annotations.
		try {
			_core.postModuleEvt(regWEvt);
		} catch (Exception e) {
		}

		partNamesVector = new Vector(1);
		// This part name must match the one written in getData and looked up in readData.
		partNamesVector.add("Annotations");
		regREvt = new PartReaderRegistrationEvt(this,
											    "x-cmap/x-storable",
											    "annotationPartReader",
											    (PartReader)this,
											    partNamesVector,
											    0);
		try {
			_core.postModuleEvt(regREvt);
		} catch (Exception e) {
		}

	}
	public void initCompleted() {
		getUserInfo();
	}
	@Override
	public String getName() {
		return "AnnotateMod";
	}
	public String getVersion() {
		String version = "$Revision$";
		if (version.length() > 12)
			version = version.substring(11, version.length() - 2);

		return version;
	}

	public String getDescription() {
		return "annotate";
	}
	public boolean okToTerminate() {
		return true;
	}
	public void preliminaryCleanup() throws Exception {}
	public void finalCleanup() {}
	public String getAuthorAddress() {return "annotate@mail.example";}

	public void hndlUserInfoChanged(UserInfoChangedEvt e) {
		/** Get User Info */
		getUserInfo();
	}

	public void getUserInfo() {
		/** Get the AppSettings from the core */
		CMapSettings cmapSettings = (CMapSettings)_core.getAppSettings();

		/** Clear last USER info */
		_userName = null;
		_userEMail = null;

		/** Make sure we got something */
		if (cmapSettings != null) {
			/** Get the UserInfo from the App Settings */
			UserInfo _userInfo = UserInfo.getUserInfo(cmapSettings);
			if (_userInfo != null) {
				_userName = _userInfo.getName();
				_userEMail = _userInfo.getEmail();

				/** Chop off any blanks */
				_userName = _userName.trim();
				_userEMail = _userEMail.trim();

				/** Blank names are nulls */
				if (_userName.length() <= 0)
					_userName = null;
				if (_userEMail.length() <= 0)
					_userEMail = null;
			}
		}
		/** Okay we have all we can get - run with what we got */
	}

	public void handleAnnotationMenuItem(MenuItemEvt mie) {
		addAnnotation( ((CMapWnd)mie.menuContainer).getCMapComponentInFocus() );
	}
	public void hndlPopupMenutIem(MenuItemChosenEvt mie) {
		CMapComponent cmc;
		cmc = (CMapComponent)( (CorePopup)mie.menuContainer).getPopupComponent();
		// Menu specs are matched case-insensitively. This handler serves every popup it is
		// registered for, including the annotation popup.
		if (mie.menuSpec.equalsIgnoreCase("view"))
			viewAnnotation(cmc);
		else if (mie.menuSpec.equalsIgnoreCase("delete"))
			deleteAnnotation(cmc);
		else if (mie.menuSpec.equalsIgnoreCase("Annotate"))
			addAnnotation(cmc);
	}

	public void hndlMousePress(CMapMousePressedEvt cme) {
		// Stored in map coordinates so addAnnotation can place the entity directly.
		_lastMousePress = cme._cmapComp.ComponentToMap(cme._mevt.getPoint());
	}
	public void hndlMouseClick(CMapMouseClickedEvt cme) {
		if (cme._ge instanceof AnnotateGraphicalEntity) {
			// A right click opens the popup and is never treated as part of a double click.
			if (SysUtils.isRightClick(cme._mevt))
				_core.createPopup(cme._cmapComp.getContainingCoreWnd(),
				                  cme._cmapComp.getContainingCoreView(),
				                  "AnnotationPopup",
								  cme._cmapComp,
								  cme._mevt.getX(),
								  cme._mevt.getY());
			else if (cme._mevt.getClickCount() == 2) { /* double click */
				viewAnnotation((AnnotateGraphicalEntity)cme._ge, cme._cmapComp);
			}
		}
	}

	public void hndlSimpleCMapEvt(SimpleCMapModuleEvt cme) {
		if (cme._ge == null || cme._mevt == null || cme._scmap == null || !(cme._ge instanceof AnnotateGraphicalEntity))
			return; /** We are done. */

		AnnotateGraphicalEntity age = (AnnotateGraphicalEntity)cme._ge;

		/** Okay now what we are going to do is get the annotation note if any and
		  * position it to the current point they are on in the MAP space 		 */
		try {
			System.out.println("***>>> SC View Annotation.");
			Point pt = new Point();

			/** Compute the location - the GraphicalEntity's location is in the
			  * Projects coordinate space - so we need to go to the Map coord
			  * space - from which we know how to get to the components space.       */
			pt.x = age.getX();
			pt.y = age.getY();
			// The entity position is in map space; it is converted to component space and then to
			// screen space, because the note is a top-level window.
			pt = cme._scmap.convertFromMapToComponentSpace(pt);

			/** Need to convert that to a screen location */
			SwingUtilities.convertPointToScreen(pt, cme._scmap);

			/** We need a parent for the annotation note */
			Object parentObj = SysUtils.getParentWindow(cme._scmap);

			/** Whew! Now we have all the parameters we need for a note */
			AnnotateEntity ae = (AnnotateEntity)age.getEntityRef();

			/** Get the AnnotationNote from the GraphicalEntity
			  * If there is not one then we need to create it. */
			AnnotationNote pin = (AnnotationNote)age.getTrans("ITS_OPEN_2");
			// A hidden read-only note counts as closed. No window listener ever removes this key,
			// so the stale entry is dropped here and a fresh note is built.
			if (pin != null && !pin.isVisible()) {
				age.removeTrans("ITS_OPEN_2");
				pin = null;
			}

			if (null == pin) {
				if (parentObj instanceof CoreWnd) {
					pin = new AnnotationNote( (CoreWnd) parentObj, _title, ae.getAnnotationText(), false);
				} else if (parentObj instanceof CoreDialog) {
					pin = new AnnotationNote( (CoreDialog) parentObj, _title, ae.getAnnotationText(), false);
				} else {
					System.out.println("***>>> ParentObj not a CoreWnd or CoreDialog.");
					// Only a CoreWnd or CoreDialog can own the note; for any other parent no note
					// is shown.
					return; /* We are done */
				}

				/** Put the annotation note in the AGE */
				age.putTrans("ITS_OPEN_2", pin);
				// Read-only and without a window listener, so nothing typed here is written back
				// to the entity.
				pin.setReadOnly(true);
				pin.setByText(ae.getAuthorText());
				pin.setEmailText(ae.getEmailText());

				/** Set the location (in screen coords) do that first */
				pin.setLocation(pt);

				/** Make sure to set the size back to the start coords */
				Dimension noteSize = new Dimension(age.getNoteWidth(), age.getNoteHeight());
				pin.setSize(noteSize);

				/** make it visible */
				pin.setVisible(true);
			} else
				/** reuse the old pin location */
				pin.setLocation(pt);
		} catch (Exception xcp) {
			xcp.printStackTrace();
		}
	}

	/**
	 * Acts only when exactly one entity is selected and it is an annotation.
	 */
	public void viewAnnotation(CMapComponent cmc) {
		Enumeration en;

		en = cmc.getSelectedGraphicalEntitys();
		Object ge = en.nextElement();

		if (ge != null && (ge instanceof AnnotateGraphicalEntity)
		    &&
		    !en.hasMoreElements()) {
			viewAnnotation((AnnotateGraphicalEntity)ge, cmc);
		}
	}

	/** We must sync the location between the view and the Graphical Entity */
	public void viewAnnotation(AnnotateGraphicalEntity age, CMapComponent cmc) {
		/** Okay now what we are going to do is get the annotation note if any and
		  * position it to the current point they are on in the MAP space 		 */
		try {
			System.out.println("***>>> View Annotation.");
			Point pt = new Point();

			/** Compute the location - the GraphicalEntity's location is in the
			  * Projects coordinate space - so we need to go to the Map coord
			  * space - from which we know how to get to the components space.       */
			pt.x = age.getX();
			pt.y = age.getY();
			pt = cmc.MapToComponent(pt);

			/** Need to convert that to a screen location */
			SwingUtilities.convertPointToScreen(pt, cmc);

			/** Get the AnnotationNote from the GraphicalEntity
			  * If there is not one then we need to create it. */
			AnnotationNote pin = (AnnotationNote)age.getTrans("ITS_OPEN");
			// At most one editable note per annotation: a second view request reuses the stored
			// note instead of opening another.
			if (null == pin) {
				/** Whew! Now we have all the parameters we need for a note */
				AnnotateEntity ae = (AnnotateEntity)age.getEntityRef();

				pin = new AnnotationNote(cmc.getContainingCoreWnd(), _title, ae.getAnnotationText(), false);

				/** Set other fields */
				pin.setByText(ae.getAuthorText());
				pin.setEmailText(ae.getEmailText());

				/** Set the location (in screen coords) do that first */
				pin.setLocation(pt);

				/** Make sure to set the size back to the start coords */
				Dimension noteSize = new Dimension(age.getNoteWidth(), age.getNoteHeight());
				pin.setSize(noteSize);

				/** Add Window Listener */
				pin.addWindowListener(new MyNoteWndListener(age, cmc));

				/** make it visible */
				pin.setVisible(true);
				age.putTrans("ITS_OPEN", pin);
			} else {
				/** reuse the old pin location */
				pin.setLocation(pt);
			}
		} catch (Exception xcp) {
			xcp.printStackTrace();
		}
	}

	public void hndlModifyTextEvt(CMapModifyEntityTextEvt cme) {
		if (!(cme._ge instanceof AnnotateGraphicalEntity))
			return;
		AnnotateGraphicalEntity age = (AnnotateGraphicalEntity)cme._ge;
		AnnotateEntity ae = (AnnotateEntity)age.getEntityRef();

		System.out.println("***>>> Changing Annotation text to : " + cme._text);

		AnnotationNote pin = (AnnotationNote)age.getTrans("ITS_OPEN");
		char ch = 'T';

		/** Determine what we are changing */
		if (cme._text != null && cme._text.length() >= 2 && cme._text.charAt(1) == ':') {
			ch = cme._text.charAt(0);

			System.out.println("***>>> first char = " + ch);

			if (null != pin) /** We may need to change the pin display info */
				switch(ch) {
					case 'B' :
						pin.setByText(cme._text.substring(2));
						break;
					case 'E' :
						pin.setEmailText(cme._text.substring(2));
						break;
					case 'T' :
						pin.setText(cme._text.substring(2));
						break;
					// An unknown prefix letter becomes a "T" change that keeps the whole string.
					// For example, "X:abc" is rewritten to "T:X:abc", so "X:abc" is stored as the
					// annotation text.
					default :
						/** The function will be interpreted as try to set text */
						ch = 'T';
						pin.setText(cme._text);
						cme._text = "T:" + cme._text;
						break;
				}
		} else {
			/** The function will be interpreted as try to set text */
			if (null != pin)
				pin.setText("");
			cme._text = "T:";
		}

		/** Stuff for undo */
		String text = "";
		switch(ch) {
			case 'B' :
				text = "B:" + ae.getAuthorText();
				break;
			case 'E' :
				text = "E:" + ae.getEmailText();
				break;
			case 'T' :
				text = "T:" + ae.getAnnotationText();
				break;
			default :
				break;
		}
		CMapModifyEntityTextEvt undoEvt = new CMapModifyEntityTextEvt(this);
		undoEvt._actionId = cme._actionId;
		undoEvt._cmapComp = cme._cmapComp;
		undoEvt._ge = cme._ge;
		undoEvt._name = cme._name;
		undoEvt._text = text;

		switch(ch) {
			case 'B' :
				ae.setAuthorText(cme._text.substring(2));
				break;
			case 'E' :
				ae.setEmailText(cme._text.substring(2));
				break;
			case 'T' :
				ae.setAnnotationText(cme._text.substring(2));
				break;
			default :
				break;
		}

		CMapEntityTextModifiedEvt replyEvt = new CMapEntityTextModifiedEvt(this);
		replyEvt._actionId = cme._actionId;
		replyEvt._bTransient = true;
		replyEvt._cmapComp = cme._cmapComp;
		replyEvt._ge = cme._ge;
		replyEvt._undoEvents.add(undoEvt);
		// This carries the normalized text, so listeners always see a prefixed string even when
		// the request had none.
		replyEvt._text = cme._text;

		cme.reply(replyEvt);
	}
	public void hndlModifyCtrlPtEvt(CMapModifyEntityCtrlPtLocationEvt cme) {
		if (!(cme._ge instanceof AnnotateGraphicalEntity))
			return;

		/** Make sure the width and height are at least 10 */
		int width  = cme._x > 10 ? cme._x : 10;
		int height = cme._y > 10 ? cme._y : 10;

		AnnotateGraphicalEntity age  = (AnnotateGraphicalEntity)cme._ge;
		/** Do AWT Stuff Here */
		AnnotationNote pin = (AnnotationNote)age.getTrans("ITS_OPEN");
		if (null != pin) {
			pin.setSize(width, height);
			pin.validate();
		}

		/** NLK Stuff */
		CMapModifyEntityCtrlPtLocationEvt undoEvt = new CMapModifyEntityCtrlPtLocationEvt(this);
		undoEvt._actionId = cme._actionId;
		undoEvt._cmapComp = cme._cmapComp;
		undoEvt._ctrlPt = cme._ctrlPt;
		undoEvt._ge = age;
		undoEvt._name = cme._name;

		// Control point 0 is the note position, so undo restores x/y. Any other point is the note
		// size, so undo restores width/height. The size is set from the request in both cases.
		if (cme._ctrlPt == 0) {
			undoEvt._x = age.getX();
			undoEvt._y = age.getY();
		} else {
			undoEvt._x = age.getNoteWidth();
			undoEvt._y = age.getNoteHeight();
		}

		/** Now update the AGE size */
		try {
			age.setNoteWidth(width);
			age.setNoteHeight(height);
		} catch (Exception xcp) {
			xcp.printStackTrace();
		}

		CMapEntityCtrlPtLocationModifiedEvt replyEvt = new CMapEntityCtrlPtLocationModifiedEvt(this);
		replyEvt._actionId = cme._actionId;
		replyEvt._bTransient = true;
		replyEvt._cmapComp = cme._cmapComp;
		replyEvt._ctrlPt = cme._ctrlPt;
		replyEvt._ge = age;
		replyEvt._name = cme._name;
		replyEvt._undoEvents.add(undoEvt);
		replyEvt._x = cme._x;
		replyEvt._y = cme._y;

		cme.reply(replyEvt);
	}

	public void hndlEntityDeletedEvt(CMapEntityDeletedEvt evt) {
		/** If this is an exception then we need not worry */
		if (evt._xcp != null)
			return;

		Vector vEntitys = null;
		// Handles both a bulk deletion and a single-entity deletion through the same loop.
		if (evt instanceof CMapVectorOfEntitiesDeletedEvt) {
			vEntitys = ((CMapVectorOfEntitiesDeletedEvt)evt)._vEntities;
		} else {
			vEntitys = new Vector(1);
			vEntitys.add(evt._ge);
		}

		/** Now find the annotations - if they have a pin pull it down */
		Enumeration en = vEntitys.elements();
		while (en.hasMoreElements()) {
			GraphicalEntity ge = (GraphicalEntity)en.nextElement();
			if (!(ge instanceof AnnotateGraphicalEntity))
				continue;

			AnnotationNote pin = (AnnotationNote)ge.getTrans("ITS_OPEN");
			if (pin == null)
				continue;

			/** Pull it down */
			ge.removeTrans("ITS_OPEN");
			pin.setVisible(false);
			pin.dispose();
		}
	}

	public class MyNoteWndListener extends WindowAdapter {
		protected AnnotateGraphicalEntity _age;
		protected CMapComponent _cmc;

		MyNoteWndListener(AnnotateGraphicalEntity age, CMapComponent cmc) {
			_age = age;
			_cmc = cmc;
		}
		@Override
		public void windowActivated(WindowEvent we) {
			/** We should highlight the node associated with this annotation */
			AnnotateEntity ae = (AnnotateEntity)_age.getEntityRef();
			Enumeration en = ae.getAssociatedEntitys();
			Vector vGEs = new Vector(5);

			/** Get the graphical entitys */
			while (en.hasMoreElements()) {
				// A failed lookup skips just that id, so one missing entity does not stop the
				// others from being selected.
				try {
					ObjectId id = (ObjectId)en.nextElement();
					Entity e = _cmc.getGraphicalConceptMapRef().getConceptMapRef().getEntityRef(id);
					if (e != null)
						vGEs.addElement(e.getGraphicalRepRef(_age.getGraphicalContainerId()));
				} catch (Exception e) {}
			}

			// With nothing to select, the current selection is left as it is.
			if (vGEs.isEmpty())
				return; /** We are done */

			/** Now post a deselect all */
			CMapDeselectAllEntitiesEvt cds = new CMapDeselectAllEntitiesEvt(AnnotateMod.this);
			cds._cmapComp = _cmc;
			try {
				_core.postModuleEvt(cds);
			} catch (Exception xcp) {
				xcp.printStackTrace();
			}

			/** Now post the vector select event */
			CMapSelectVectorOfEntitiesEvt csv = new CMapSelectVectorOfEntitiesEvt(AnnotateMod.this);
			csv._cmapComp = _cmc;
			csv._vEntities = vGEs;
			try {
				_core.postModuleEvt(csv);
			} catch (Exception xcp) {
				xcp.printStackTrace();
			}
		}

		/** Update the Entity/AGE */
		@Override
		public void windowDeactivated(WindowEvent we) {
			try {
				/** Generate CMAPModifyEvts for the following things:
				 *		AnnotationText
				 *		UserName	(By User)
				 *		Email
				 *		Note Size
				 */
				AnnotationNote pin = (AnnotationNote)we.getWindow();

				/** Get the old version of these values */
				AnnotateEntity ae = (AnnotateEntity)_age.getEntityRef();
				String oldText = ae.getAnnotationText();
				String oldByText = ae.getAuthorText();
				String oldEmailText = ae.getEmailText();
				int oldWidth = _age.getNoteWidth();
				int oldHeight = _age.getNoteHeight();

				/** Now get the pins values */
				String text = pin.getText();
				String byText = pin.getByText();
				String emailText = pin.getEmailText();
				Dimension noteSize = pin.getSize();

				/** But first create an action ID */
				ObjectId actionId = new ObjectId();

				/** Now compare the two sets of values */
				if (!text.equals(oldText)) {
					/** Generate CMAPModifyEntityTextEvt */
					CMapModifyEntityTextEvt cmete = new CMapModifyEntityTextEvt(AnnotateMod.this);
					cmete._actionId = actionId;
					cmete._cmapComp = _cmc;
					cmete._ge = _age;
					cmete._text = "T:" + text;
					try {
						_core.postModuleEvt(cmete);
					} catch (Exception xcp) {
						xcp.printStackTrace();
					}
				}
				if (!byText.equals(oldByText)) {
					/** Generate CMAPModifyEntityTextEvt */
					CMapModifyEntityTextEvt cmete = new CMapModifyEntityTextEvt(AnnotateMod.this);
					cmete._actionId = actionId;
					cmete._cmapComp = _cmc;
					cmete._ge = _age;
					cmete._text = "B:" + byText;
					try {
						_core.postModuleEvt(cmete);
					} catch (Exception xcp) {
						xcp.printStackTrace();
					}
				}
				if (!emailText.equals(oldEmailText)) {
					/** Generate CMAPModifyEntityTextEvt */
					CMapModifyEntityTextEvt cmete = new CMapModifyEntityTextEvt(AnnotateMod.this);
					cmete._actionId = actionId;
					cmete._cmapComp = _cmc;
					cmete._ge = _age;
					cmete._text = "E:" + emailText;
					try {
						_core.postModuleEvt(cmete);
					} catch (Exception xcp) {
						xcp.printStackTrace();
					}
				}
				// Posted as control point 1 so hndlModifyCtrlPtEvt treats it as a size change and
				// records the old size for undo.
				if (oldWidth != noteSize.width || oldHeight != noteSize.height) {
					/** Generate CMAPModifyCtrlPtEvt */
					CMapModifyEntityCtrlPtLocationEvt cmele = new CMapModifyEntityCtrlPtLocationEvt(AnnotateMod.this);
					cmele._actionId = actionId;
					cmele._cmapComp = _cmc;
					cmele._ge = _age;
					cmele._ctrlPt = 1;
					cmele._x = noteSize.width;
					cmele._y = noteSize.height;
					try {
						_core.postModuleEvt(cmele);
					} catch (Exception xcp) {
						xcp.printStackTrace();
					}
				}
			} catch (Exception xcp) {xcp.printStackTrace();}
		}

		/** Forget the open note once its window is closed */
		@Override
		public void windowClosed(WindowEvent we) {
			// Dropping the entry lets the next view request create a new note instead of moving a
			// closed one.
			_age.removeTrans("ITS_OPEN");
		}
	}

	/**
	 * Deletes only when exactly one entity is selected and it is an annotation.
	 */
	public void deleteAnnotation(CMapComponent cmc) {
		System.out.println("***>>> Delete Annotation.");
		Enumeration en;

		en = cmc.getSelectedGraphicalEntitys();
		Object ge = en.nextElement();

		if (ge != null && (ge instanceof AnnotateGraphicalEntity)
		    &&
		    !en.hasMoreElements()) {
			CMapDeleteEntityEvt cde = new CMapDeleteEntityEvt(this);
			cde._cmapComp = cmc;
			cde._ge = (GraphicalEntity)ge;

			try {
				_core.postModuleEvt(cde);
			} catch (Exception e) {
			}
		}
	}
	public String _userName = null;
	public String _userEMail = null;
	public void addAnnotation(CMapComponent cmc) {
		System.out.println("***>>> Add Annotation.");
		GraphicalConceptMap gcm = cmc.getGraphicalConceptMapRef();
		AnnotateGraphicalEntity age = new AnnotateGraphicalEntity();
		AnnotateEntity ae = new AnnotateEntity();

		/** If we have the users name add it */
		if (_userName != null) {
			String[] args = new String[1];
			args[0] = _userName;
			ae.setAuthorText(_i18N.getString("note_by_name", args));
		}

		/** if we have the users email address add it */
		if (_userEMail != null) {
			String[] args = new String[1];
			args[0] = _userEMail;
			ae.setEmailText(_i18N.getString("note_by_email", args));
		}

		/** Default annotation */
		ae.setAnnotationText("");
		age.setEntityRef(ae);

		Enumeration en = cmc.getSelectedGraphicalEntitys();
		Vector vEntitys = new Vector(5);
		// The new annotation is associated with every currently selected entity. An entity whose
		// id cannot be added is skipped.
		while (en.hasMoreElements()) {
			GraphicalEntity ge = (GraphicalEntity)en.nextElement();
			try {
				ae.addAssociatedEntity(ge.getEntityRef().getId());
			} catch (Exception xcp) {
				xcp.printStackTrace();
			}
		}
		try {
			ae.addGraphicalRepRef(gcm, age);
		} catch (Exception xcp) {xcp.printStackTrace(); return;}

		/** Set the location of the new node */
		try {
			age.setX(_lastMousePress.x);
			age.setY(_lastMousePress.y);
		} catch (Exception e1) {}
		// Each new annotation is placed 5 units down-right of the last one unless the mouse is
		// pressed again. Two adds after a press at (100, 100) land at (100, 100) and (105, 105).
		_lastMousePress.x += 5;
		_lastMousePress.y += 5;

		/** Now that we have a GraphicalEntity we should put it on the Screen */
	    CMapAddEntityEvt caee = new CMapAddEntityEvt(this);
		caee._actionId = new ObjectId();
		caee._cmapComp = cmc;
		caee._ge = age;
		caee._bTransient = true;
		try {
			_core.postModuleEvt(caee);
			/** Show it */
			viewAnnotation(age, cmc);
			/** Now get it and make sure it has the focus */
			AnnotationNote pin = (AnnotationNote)age.getTrans("ITS_OPEN");
			pin.addWindowListener(new WindowAdapter() {
				@Override
				public void windowOpened(WindowEvent e) {
					AnnotationNote pin = (AnnotationNote)e.getWindow();
					pin.requestFocusInWindow();
					pin.requestFocus();
					// The listener removes itself, so the focus request happens only on the first
					// open.
					pin.removeWindowListener(this);
				}
			});
		} catch (Exception xcp) {xcp.printStackTrace();}
	}
	/**
	 * getData
	 *
	 * @param sourceData Object
	 * @param extraInfo Hashtable
	 * @return Vector
	 */
	@Override
	public Vector getData(Object sourceData, Hashtable extraInfo) {
		String funcname = "AnnotateMod::getData: ";

		/** We are only interested in saving Annotations from ConceptMaps */
		if (! ( sourceData instanceof ConceptMap)) {
			System.out.println(funcname + "sourceData " + sourceData + " is not an instanceof ConceptMap, so we just return null.");
			return null;
		}

		Boolean bRead = (Boolean)( (ConceptMap)sourceData).getTrans(ANNOTATION_PART_READ);

		Annotations an = new Annotations();
		Vector vPartWriterData = new Vector(2);
		PartWriterData pwdAnnotation = null;
		ConceptMap cmap = (ConceptMap)sourceData;

		ObjectId cntId = cmap.getSelectedGraphicalRepRef().getId();

		/** Now create the PartWriterData describing the Annotation.xml part */
		pwdAnnotation = new PartWriterData("Annotations", "x-annotations/x-storable", an);

		/** The first step is to copy the annotations over to our Annotations object */
		Enumeration en = cmap.getTransientEntityRefs();
		while (en.hasMoreElements()) {
			Object o = en.nextElement();
			if (o instanceof AnnotateEntity) {
				// A detached copy is written, with associated entities reduced to ids and the live
				// entity left untouched. A null copy is skipped.
				AnnotateGraphicalEntity age = cleanUpAnnotateEntity((AnnotateEntity)o, cntId);
				if (age != null) {
					try {
						an.addAnnotationRef(age);
					} catch (Exception xcp) {xcp.printStackTrace();}
				}
			}
		}

		/** Okay now the Annotations object should be filled in
		     * so now we Check to see if there were any annotations */
		if (an.getNumAnnotations() < 1) {
			/** If there were no Annotations but there was a previous version of the
			    * annotations file then we need to delete it. */
			if (bRead != null && bRead) {
				vPartWriterData.add(0, new PartWriterData("Annotations", "x-annotations/x-storable", new DeleteResourcePart()));
			}
			else
				vPartWriterData.add(0, new PartWriterData("Annotations", "x-annotations/x-storable", null));
		} else
			vPartWriterData.add(0, pwdAnnotation);

		return vPartWriterData;
	}
	/**
	 * Returns null only if the failure happens before the copy is created; callers skip null.
	 */
	public AnnotateGraphicalEntity cleanUpAnnotateEntity(AnnotateEntity ae, ObjectId cntId) {
		/** Create the copies */
		AnnotateGraphicalEntity ageCopy = null;
		try {
			/** Now get the AGE corresponding to this new node */
			AnnotateGraphicalEntity age  = (AnnotateGraphicalEntity)ae.getSelectedGraphicalRepRef();

			/** Make sure the hashtables have been updated */
			age.updateHashtable();
			ae.updateHashtable();

			/** Copy the AnnotateEntity */
			AnnotateEntity aeCopy = new AnnotateEntity(ae.getId());
			String sTmp = ae.getAnnotationText();
			if (sTmp != null)
				aeCopy.setAnnotationText(sTmp);
			sTmp = ae.getAuthorText();
			if (sTmp != null)
				aeCopy.setAuthorText(sTmp);
			sTmp = ae.getEmailText();
			if (sTmp != null)
				aeCopy.setEmailText(sTmp);

			Enumeration en = ae.getAssociatedEntitys();
			Object obj = null;
			while (en.hasMoreElements()) {
				// Associated entities may be held as Entity objects or as ObjectIds. Both are
				// stored as ObjectIds in the copy.
				obj = en.nextElement();
				if (obj instanceof Entity)
					obj = ((Entity)obj).getId();
				aeCopy.addAssociatedEntity((ObjectId)obj);
			}

			/** The next thing is to extract, update and copy the newly
			  * created annotation GraphicalEntity then put the
			  * AnnotateEntity in the AnnotateGraphicalEntity       */
			ageCopy = new AnnotateGraphicalEntity(age.getId());
			ageCopy.setX(age.getX());
			ageCopy.setY(age.getY());
			ageCopy.setNoteWidth(age.getNoteWidth());
			ageCopy.setNoteHeight(age.getNoteHeight());

			/** Put the AE into the AGE */
			ageCopy.setEntityRef(aeCopy);

			/** Now put the GPrep of this cnt into the entity */
			GraphicalProject gp = new GraphicalProject(age.getGraphicalContainerId());
			aeCopy.addGraphicalRepRef(gp, ageCopy);
		} catch (Exception xcp) {
			xcp.printStackTrace();
		}

		return ageCopy;
	}

	/**
	  * readData
	  *
	  * This method takes the concept map and a table of resource part
	  * readers and reads the annotations part creating the necessary
	  * AnnotateEntities and AnnotateGEs
	  */
	@Override
	public void readData(Object sourceData, Hashtable resourceReaders) {
		if (! (sourceData instanceof ConceptMap))
			return;

		ResourceReader rr = (ResourceReader)resourceReaders.get("Annotations");
		if (rr == null) {
			return;
		}

		/** Set a flag so others know that an Annotations part was read */
		((ConceptMap)sourceData).putTrans(ANNOTATION_PART_READ, Boolean.TRUE);

		Annotations an = null;
		/** Read the annotations resource */
		try {
			an = (Annotations)rr.readResource();
		} catch (Exception xcp) {
			xcp.printStackTrace();
		}
		if (an == null)
			return;

		/** Get an enumeration of all the entities in the annotation */
		Enumeration en = an.getAnnotationRefs();

		/** Now copy the annotation entities over to transient refs in the ConceptMap */
		ConceptMap cmap = (ConceptMap)sourceData;
		GraphicalConceptMap gcmap = (GraphicalConceptMap)cmap.getSelectedGraphicalRepRef();

		/** First we need to go through the AnnotateEntities and read them in */
		GraphicalEntity ge = null;
		// With no selected graphical map, no annotation is restored.
		while (en.hasMoreElements() && gcmap != null) {
			/** Get the AnnotationEntity and restore its data */
			Object obj = en.nextElement();
			if (obj instanceof GraphicalEntity) {
				try {
					ge = (GraphicalEntity)obj;
					/** Now if there is a Graphical rep on this entity prune it off */
					try {
						if (ge.getEntityRef().getGraphicalRepRef(gcmap.getId()) != null)
							ge.getEntityRef().removeGraphicalRep(gcmap.getId());
					} catch (ItemNotFoundXcp xcp) {}

					/** Now put the GPrep of this cnt into the entity */
					ge.getEntityRef().addGraphicalRepRef(gcmap, ge);
					cmap.addTransientEntityRef(ge.getEntityRef());
				} catch (Exception xcp) {
					xcp.printStackTrace();
				}
			}
		}
	}

	private Core _core = null;
	private I18N _i18N;
	protected String _title = "";
	/**
	 * The position for a new annotation, in map coordinates. It is (100, 100) until the first
	 * mouse press.
	 */
	protected Point _lastMousePress = new Point(100, 100);
	/**
	 * Transient key on the ConceptMap shared by readData (which sets it) and getData (which reads
	 * it).
	 */
	public static String ANNOTATION_PART_READ = "ANNOTATION_PART_READ";

	public static String ANNOTATIONS			= "ANNOTATIONS";
	public static String ANNOTATION_TEXT		= "ANNOTATION_TEXT";
	public static String ANNOTATION_LOCATION	= "ANNOTATION_LOCATION";
	public static String ANNOTATION_SEL_ENTITY_IDS = "ANNOTATION_SEL_ENTITY_IDS";
}
