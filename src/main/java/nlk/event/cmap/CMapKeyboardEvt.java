package nlk.event.cmap;

import java.awt.event.KeyEvent;

/**
* <p>An event which encapsulates a KeyEvent in the CMap framework.</p>
*/
public class CMapKeyboardEvt extends CMapEvt {

	public CMapKeyboardEvt() {
		super(null);
	}

	public CMapKeyboardEvt(core.base.Module modulePtr) {
		super(modulePtr);
	}

	public CMapKeyboardEvt(core.base.Module modulePtr, boolean doPrivateReply) {
		super(modulePtr, doPrivateReply);
	}

	/**
	 * Starts false for every new event; nothing in this class sets it.
	 */
	public boolean _bHandled = false;
	/**
	 * The wrapped AWT key event; null until the producer assigns it.
	 */
	public KeyEvent _kevt;
}
