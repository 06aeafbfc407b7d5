/*
 * Reply event holding a function name and a Vector of hits. Every constructor creates an empty
 * hits Vector, so `_hits` is non-null after construction. Only the String constructor sets
 * `_func`.
 */
package nlk.indexer;

import java.util.Vector;

import nlk.event.serviceRequest.ServiceRequestRepEvt;

public class IndexServiceReqRepEvt extends ServiceRequestRepEvt {

    private static final long serialVersionUID = 81301486540994072L;

    public String _func;
    public Vector     _hits;

    public IndexServiceReqRepEvt() {
        super();
        
        _hits = new Vector();
    }

    public IndexServiceReqRepEvt(core.base.Module module) {
        super(module);
        
        _hits = new Vector();
    }

    public IndexServiceReqRepEvt(String func) {
        super();

        _func = func;
        _hits = new Vector();
    }

    public String getFuncName()
    {
        return _func;
    }
}
