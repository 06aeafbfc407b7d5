/*
 * Request event asking for an automatic layout of a concept map, carrying the map, optionally the
 * component that holds it, and layout parameters. Constructors taking a CMapComponent read the map
 * from the component, while those taking a GraphicalConceptMap leave the component null. Each one
 * rejects a null map or component with an IllegalArgumentException naming the invoking module. The
 * forms without a parameters argument supply a new default AutolayoutParameters.
 */
package nlk.event.autolayout;

import core.event.ModuleEvt;

import edu.cyverix.ds.graph.AutolayoutParameters;

import nlk.base.GraphicalConceptMap;
import nlk.util.CMapComponent;


public class AutolayoutReqEvt extends ModuleEvt {


/**
 * Leaves every field null, including the map.
 */
public AutolayoutReqEvt(){
    super(null);
}


public AutolayoutReqEvt(core.base.Module moduleref, CMapComponent cmcomp){

    super(moduleref);

    if( cmcomp == null )
	{
        throw new IllegalArgumentException("Cannot create AutolayoutReqEvt " +
		  "using a null CMapComponent.\n" +
            (moduleref!=null ? "Invoked by module " + moduleref.getName() : "<null>"));
        }

    this._cmcomp = cmcomp;
    this._gcmap = cmcomp.getGraphicalConceptMapRef();
    this._alparams = new AutolayoutParameters();
    }


/**
 * alparams is stored as given with no null check, unlike the two-argument form, which creates
 * default parameters.
 */
public AutolayoutReqEvt(core.base.Module moduleref, CMapComponent cmcomp,
  AutolayoutParameters alparams){

    super(moduleref);

    if( cmcomp == null )
	{
        throw new IllegalArgumentException("Cannot create AutolayoutReqEvt " +
		  "using a null CMapComponent.\n" +
            (moduleref!=null ? "Invoked by module " + moduleref.getName() : "<null>"));
        }

    this._cmcomp = cmcomp;
    this._gcmap = cmcomp.getGraphicalConceptMapRef();
    this._alparams = alparams;
    }


public AutolayoutReqEvt(core.base.Module moduleref, GraphicalConceptMap gcmap){

    super(moduleref);

    if( gcmap == null )
	{
        throw new IllegalArgumentException("Cannot create AutolayoutReqEvt "+
		  "using a null GraphicalConceptMap.\n" +
            (moduleref!=null ? "Invoked by module " + moduleref.getName() : "<null>"));
        }

    this._gcmap = gcmap;
    this._alparams = new AutolayoutParameters();
    }


public AutolayoutReqEvt(core.base.Module moduleref, GraphicalConceptMap gcmap,
  AutolayoutParameters alparams){

    super(moduleref);

    if( gcmap == null )
	{
        throw new IllegalArgumentException("Cannot create AutolayoutReqEvt "+
		  "using a null GraphicalConceptMap.\n" +
            (moduleref!=null ? "Invoked by module " + moduleref.getName() : "<null>"));
        }

    this._gcmap = gcmap;
    this._alparams = alparams;
    }


public GraphicalConceptMap getGraphicalCMap(){
    return _gcmap;
    }


/**
 * Null when the event was built from a GraphicalConceptMap or with the no-argument constructor.
 */
public CMapComponent getCMapComp(){
    return _cmcomp;
    }


public AutolayoutParameters getAutolayoutParameters(){
    return _alparams;
    }


protected GraphicalConceptMap _gcmap = null;

protected CMapComponent _cmcomp = null;

protected AutolayoutParameters _alparams = null;
}
