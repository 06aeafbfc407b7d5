/*
 * Reply to an autolayout request, sent as a concept-map change event that carries the laid-out map
 * and, when built from a CMapComponent, that component too. A null component is accepted and
 * leaves both values null.
 */
package nlk.event.autolayout;

import nlk.base.GraphicalConceptMap;
import nlk.event.cmap.CMapChangedEvt;
import nlk.util.CMapComponent;


public class AutolayoutReqReplyEvt extends CMapChangedEvt {


public AutolayoutReqReplyEvt(){
    super(null);
}


public AutolayoutReqReplyEvt(core.base.Module moduleref, CMapComponent cmcomp){

    super(moduleref);

    // _cmapComp is not declared in this class, so it is inherited from CMapChangedEvt.
    this._cmapComp = cmcomp;
    this._gcmap = cmcomp == null ? null : cmcomp.getGraphicalConceptMapRef();
    }


public AutolayoutReqReplyEvt(core.base.Module moduleref, GraphicalConceptMap gcmap){

    super(moduleref);
    this._gcmap = gcmap;
    }


public GraphicalConceptMap getGraphicalCMap(){
    return _gcmap;
    }


public CMapComponent getCMapComp(){
    return _cmapComp;
    }


protected GraphicalConceptMap _gcmap = null;
}
