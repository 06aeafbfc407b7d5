/*
 * Event type that extends CMapEvt with public key and time fields, which none of its constructors
 * fill in.
 */
package nlk.autoRecorder;

import core.base.Module;

import nlk.event.cmap.CMapEvt;

/**
 * Event from AutoRecorder for test only
 */
public class AutoRecorderEvt extends CMapEvt{

    // Constructors
    public AutoRecorderEvt() {
        super(null);
    }

    public AutoRecorderEvt(Module mod) {
        super(mod);
    }

    public AutoRecorderEvt(Module mod, boolean bDoPrivateReply) {
        super(mod, bDoPrivateReply);
    }
    
    /**
     * Stays null until a caller assigns it; the same holds for time.
     */
    public String key;
    public Integer time;
}
