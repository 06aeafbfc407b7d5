/*
 * Parses an mmultiscripts element into five children held in _vMLItems in the fixed order
 * presuper, presub, base, super, sub, filling absent prescripts with MLNone, then lays them out
 * around the base and writes them back as MathML. parse builds that order and every other method
 * reads it by index, so any change to the order must be made in all of them together. layoutItem
 * positions the base after a prescript column and places each script at a corner of the base.
 * getText, remove and getSelectedText emit children in MathML source order: base, sub, super, then
 * mprescripts, presub and presuper.
 */
package nlk.util.nodeTextHandlers.MathML;

import java.util.StringTokenizer;
import java.util.Vector;

public class MLMultiscripts extends AbstractMLNItemContainer {

	/**
	 * Vertical distance by which a script overlaps the top or bottom edge of the base.
	 */
	protected final static double SCRIPT_OVERLAP = 3;
	/**
	 * Horizontal gap between a script column and the base.
	 */
	protected final static double SCRIPT_SPACING_X = 2;
	/**
	 * Default constructor. Sets size to 5.
	 */
	public MLMultiscripts() {
		// One slot for each of presuper, presub, base, super and sub.
		setSize(5);
	}
	
	/**
	 * Gets closing segment of MathML tag of this container.
	 * @return "mmultiscripts"
	 */
	public String getMLTag() { return "mmultiscripts"; }
	
	/**
	 * Parse MLMultiscripts from stream.
	 */
	public AbstractMLItem parse(String tag, StringTokenizer stok, AbstractMLItem parent) {
		MLMultiscripts mmultiscripts = new MLMultiscripts();
		// The returned list is in source order: base, sub, super, and optionally mprescripts,
		// presub and presuper.
		Vector vMItems = MathMLUtils.parseMLItemList("/mmultiscripts>", stok, mmultiscripts);
		
		// Only 3 items (no prescripts) or 6 (with the mprescripts separator) form a valid element;
		// any other count prints an error and gives null.
		if (vMItems == null || !(vMItems.size() == 3 || vMItems.size() == 6)) {
			System.out.println("PARSE ERROR : ML Multiscripts : invalid number of MItems - " +
					           (vMItems == null ? "null" : ("" + vMItems.size())));
			return null;
		}
		
		// Two MLNone items are appended so both cases end with five items, and the empty
		// prescripts sit at indices 3 and 4.
		if (vMItems.size() == 3) {
			MLNone none = new MLNone();
			none.initialize(null, mmultiscripts);
			vMItems.add(none);
			none = new MLNone();
			none.initialize(null, mmultiscripts);
			vMItems.add(none);
		}
		else {
			// Index 3 must be the separator; it is dropped, leaving base, sub, super, presub,
			// presuper.
			AbstractMLItem mlprescripts = (AbstractMLItem)vMItems.elementAt(3);
			if (!(mlprescripts instanceof MLPrescripts)) {
				return null;
			}
			vMItems.removeElementAt(3);
		}
		
		// Reorder items into: presuper, presub, base, super, sub.
		Object obj = vMItems.elementAt(4);
		// Trace from [base, sub, super, presub, presuper]: moving index 4 to the front gives
		// [presuper, base, sub, super, presub]; the next move puts presub at 1, giving [presuper,
		// presub, base, sub, super].
		vMItems.removeElementAt(4);
		vMItems.insertElementAt(obj, 0);
		((AbstractMLItem)obj).setDrawAsScript(true);
		obj = vMItems.elementAt(4);
		vMItems.removeElementAt(4);
		vMItems.insertElementAt(obj, 1);
		((AbstractMLItem)obj).setDrawAsScript(true);
		
		// Moving super from 4 to 3 gives [presuper, presub, base, super, sub]; sub is already at
		// 4, so it is only marked as a script.
		obj = vMItems.elementAt(4);
		vMItems.removeElementAt(4);
		vMItems.insertElementAt(obj, 3);
		((AbstractMLItem)obj).setDrawAsScript(true);
		
		obj = vMItems.elementAt(4);
		((AbstractMLItem)obj).setDrawAsScript(true);
		
		// A failed initialize discards the whole element.
		if(!mmultiscripts.initialize(vMItems, parent)) {
			return null;
		}

		return mmultiscripts;		
	}
	
	/**
	 * Lay out this multiscripts container.<BR>
	 */
	public void layoutItem(Vector vStyles) {
		super.layoutItem(vStyles);
		// All child locations are relative to this container's own origin.
		_bounds.x = 0; _bounds.y = 0;
		// dTmpX is the prescript column width, dTmpY the height above the base (taller of presuper
		// and super), dTmpW the postscript column width, and dTmpH the height below the base
		// (taller of presub and sub).
		double dTmpX = 0, dTmpY = 0, dTmpW = 0, dTmpH = 0;
		
		AbstractMLItem _base = (AbstractMLItem)_vMLItems.elementAt(2);
		AbstractMLItem _sub = (AbstractMLItem)_vMLItems.elementAt(4);
		AbstractMLItem _super = (AbstractMLItem)_vMLItems.elementAt(3);
		AbstractMLItem _presub = (AbstractMLItem)_vMLItems.elementAt(1);
		AbstractMLItem _presuper = (AbstractMLItem)_vMLItems.elementAt(0);
		
		dTmpX = (_presuper instanceof MLNone ? 0 : _presuper.getBounds2D().width + SCRIPT_SPACING_X);
		dTmpY = (_presuper instanceof MLNone ? 0 : _presuper.getBounds2D().height);
		if (!(_presub instanceof MLNone) && dTmpX < _presub.getBounds2D().width) {
			dTmpX = (_presub.getBounds2D().width + SCRIPT_SPACING_X);
		}
		dTmpH = (_presub instanceof MLNone ? 0 : _presub.getBounds2D().height);
		
		if (!(_super instanceof MLNone) && dTmpY < _super.getBounds2D().height) {
			dTmpY = _super.getBounds2D().height;			
		}
		dTmpW = (_super instanceof MLNone ? 0 : _super.getBounds2D().width + SCRIPT_SPACING_X);
		if (!(_sub instanceof MLNone) && dTmpW < _sub.getBounds2D().width) {
			dTmpW = (_sub.getBounds2D().width + SCRIPT_SPACING_X);
		}
		if (!(_sub instanceof MLNone) && dTmpH < _sub.getBounds2D().height) {
			dTmpH = _sub.getBounds2D().height;
		}
		
		boolean bNonMLNonePre = !(_presuper instanceof MLNone) || !(_presub instanceof MLNone);
		boolean bNonMLNonePost = !(_super instanceof MLNone) || !(_sub instanceof MLNone);
		
		// The base gets a second gap when any prescript exists, e.g. presuper width 6 with no
		// presub gives dTmpX 8 and base x 10.
		_ptLocations[2].x = dTmpX + (bNonMLNonePre ? SCRIPT_SPACING_X : 0);
		// The base is pushed down by the tallest superscript minus the overlap, e.g. super height
		// 9 gives base y 6.
		_ptLocations[2].y = dTmpY > 0 ? (dTmpY - SCRIPT_OVERLAP) : 0;
		
		_bounds.width = _ptLocations[2].x + _base.getBounds2D().width + dTmpW;
		// The height adds the part of the subscripts hanging below the base, less the overlap.
		_bounds.height = _ptLocations[2].y + _base.getBounds2D().height + (dTmpH > 0 ? (dTmpH - SCRIPT_OVERLAP) : 0);
				
		if (_presub != null) {
			// Prescripts are right-aligned against the base's left edge.
			_ptLocations[1].x = _ptLocations[2].x - _presub.getBounds2D().width;
			// Subscripts start just above the base's bottom edge, overlapping it by
			// SCRIPT_OVERLAP.
			_ptLocations[1].y = _ptLocations[2].y + _base.getBounds2D().height - SCRIPT_OVERLAP;
		}
		
		if (_presuper != null) {
			_ptLocations[0].x = _ptLocations[2].x - _presuper.getBounds2D().width;
			// Superscripts end SCRIPT_OVERLAP below the base's top edge.
			_ptLocations[0].y = _ptLocations[2].y - _presuper.getBounds2D().height + SCRIPT_OVERLAP;
		}
		
		if (_sub != null) {
			// Postscripts are left-aligned after the base plus a gap when any postscript exists.
			_ptLocations[4].x = _ptLocations[2].x + _base.getBounds2D().width + (bNonMLNonePost ? SCRIPT_SPACING_X : 0);
			_ptLocations[4].y = _ptLocations[2].y + _base.getBounds2D().height - SCRIPT_OVERLAP;
		}
		
		if (_super != null) {
			_ptLocations[3].x = _ptLocations[2].x + _base.getBounds2D().width + (bNonMLNonePost ? SCRIPT_SPACING_X : 0);
			_ptLocations[3].y = _ptLocations[2].y - _super.getBounds2D().height + SCRIPT_OVERLAP;
		}
		
		// The baseline follows the base's own baseline, and the descent is the remaining height.
		_baseline = _ptLocations[2].y + _base.getBaseline();
		_decent = _bounds.height - _baseline;
	}

	/**
	 * The mprescripts section is written only if a prescript is not MLNone, so the padding added
	 * by parse never appears in the output.
	 */
	public String getText() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("<mmultiscripts> ");
		sb.append(((AbstractMLItem)_vMLItems.elementAt(2)).getText());
		sb.append(" ");
		sb.append(((AbstractMLItem)_vMLItems.elementAt(4)).getText());
		sb.append(" ");
		sb.append(((AbstractMLItem)_vMLItems.elementAt(3)).getText());
		if (!(((AbstractMLItem)_vMLItems.elementAt(1)) instanceof MLNone) ||
		    !(((AbstractMLItem)_vMLItems.elementAt(0)) instanceof MLNone)) {
			sb.append(" <mprescripts/> ");
			sb.append(((AbstractMLItem)_vMLItems.elementAt(1)).getText());
			sb.append(" ");
			sb.append(((AbstractMLItem)_vMLItems.elementAt(0)).getText());
		}
		sb.append(" </mmultiscripts>");
		
		return sb.toString();
	}
	/**
	 * Remove characters in _vMLItems from <code>iStart</code> to <code>iEnd</code>;
	 * leaves empty text items in place of totally selected items.
	 * @param iStart  	The indexed character to start removal.
	 * @param iEnd    	The indexed character to end removal.
	 * @return  String 	Text of removed items in this container as a string.
	 */
	public String remove(int iStart, int iEnd) {
		String sTmp = null, sOne = null;
		// A snapshot is iterated because total selections replace entries in _vMLItems during the
		// loop.
		Vector vTmp = (Vector)_vMLItems.clone();
		
		Object[] items = vTmp.toArray();
		AbstractMLItem mitem = null;
		int iNumAffected = 0;
		Vector vNew = new Vector(items.length);
		
		boolean bPrescriptsExist = true;
		if (items[0] instanceof MLNone && items[1] instanceof MLNone) {
			bPrescriptsExist = false;
		}
		
		int iSelectionType = 0;
		for (int i = 0; i < items.length; i++) {
			mitem = (AbstractMLItem)items[i];		
			iSelectionType = mitem.getSelectionType(iStart, iEnd);
			switch (iSelectionType) {
			case 1: // partial selection

				sTmp = ((AbstractMLItem)items[i]).remove(iStart, iEnd);
				if (sTmp != null) {
					vNew.add(sTmp);
					sOne = sTmp;
				}
				else {
					sTmp = "<none/>";
					vNew.add(sTmp);
				}
				iNumAffected++;
				break;
			case 2: // total selection
				sTmp = mitem.getText();
				// A totally selected MLNone is copied but not counted, so empty padding alone
				// never counts as a removal.
				if (!(mitem instanceof MLNone)) {
					// replace with an empty text item
					_vMLItems.removeElementAt(i);
					// The emptied slot gets a fresh text item, which keeps the five-slot layout
					// valid.
					_vMLItems.insertElementAt(createMText(), i);
					iNumAffected++;
					sOne = sTmp;
				}
				vNew.add(sTmp);				
				break;
			case 0: // no selection
			default:
				sTmp = "<mtext> </mtext>";
				vNew.add(sTmp);
				break;
			}
			
		}
		// With nothing removed the result is null; with exactly one child affected, that child's
		// text is returned unwrapped.
		if (iNumAffected == 0) return null;
		if (iNumAffected == 1 && sOne != null) return sOne;
		
		StringBuffer sb = new StringBuffer();
		sb.append("<mmultiscripts> ");
		sb.append(vNew.elementAt(2));
		sb.append(" ");
		sb.append(vNew.elementAt(4));
		sb.append(" ");
		sb.append(vNew.elementAt(3));
		sb.append(" ");
		// The decision uses the prescripts as they were before any replacement in this call.
		if (bPrescriptsExist) {
			sb.append("<mprescripts/> ");
			sb.append(vNew.elementAt(1));
			sb.append(" ");
			sb.append(vNew.elementAt(0));
			sb.append(" ");
		}
		sb.append("</mmultiscripts>");
		
		return sb.toString();		
	}
	
	/**
	 * Function to get text selected from this container.
	 * @return The text selection as an MathML string.
	 */
	public String getSelectedText() {
		String sTmp = null, sOne = null;
		
		Object[] items = _vMLItems.toArray();
		AbstractMLItem mitem = null;
		int iNumAffected = 0;
		Vector vNew = new Vector(items.length);
		
		int iSelectionType = 0;
		boolean bPrescriptsExist = true;
		if (items[1] instanceof MLNone && items[0] instanceof MLNone) {
			bPrescriptsExist = false;
		}

		for (int i = 0; i < items.length; i++) {
			mitem = (AbstractMLItem)items[i];		
			iSelectionType = mitem.getSelectionType(_iSelStart, _iSelEnd);
			switch (iSelectionType) {
			case 1: // partial selection

				sTmp = ((AbstractMLItem)items[i]).getSelectedText();
				if (sTmp != null) {
					vNew.add(sTmp);
					sOne = sTmp;
				}
				else {
					sTmp = "<none/>";
					vNew.add(sTmp);
				}
				iNumAffected++;
				break;
			case 2: // total selection
				sTmp = mitem.getText();
				if (!(mitem instanceof MLNone)) {
					sOne = sTmp;
					iNumAffected++;
				}
				vNew.add(sTmp);
				break;
			case 0: // no selection
			default:
				sTmp =  "<mtext> </mtext>";
				vNew.add(sTmp);
				break;
			}
			
		}
		if (iNumAffected == 0) return null;
		// A single affected child's text is returned on its own rather than inside an
		// mmultiscripts wrapper.
		if (iNumAffected == 1 && sOne != null) return sOne;
		
		StringBuffer sb = new StringBuffer();
		sb.append("<mmultiscripts> ");
		sb.append(vNew.elementAt(2));
		sb.append(" ");
		sb.append(vNew.elementAt(4));
		sb.append(" ");
		sb.append(vNew.elementAt(3));
		sb.append(" ");
		if (bPrescriptsExist) {
			sb.append("<mprescripts/> ");
			sb.append(vNew.elementAt(1));
			sb.append(" ");
			sb.append(vNew.elementAt(0));
			sb.append(" ");
		}
		sb.append("</mmultiscripts>");
		
		return sb.toString();
	}
	
	/**
	 * MathML structures do not vertically center elements within themselves (within their bounds) 
	 * and as MathML in many cases is a series of nested structures, we do not want a header baseline 
	 * nor do we want any leading.
	 */
	public void setOverrideBlankLineHeight(double dHeight) {
	}
	public void setOverrideLeading(double dLeading) {
	}	
}
