/*
 * Reply event for a resource-version request: one constructor carries the version list, the other
 * a ResioXcp. The field the chosen constructor does not set stays null, so a receiver can test
 * which outcome arrived.
 */
package nlk.event.audit;

import core.event.ModuleEvt;

import java.util.Vector;

import nlk.exception.resio.ResioXcp;


public class GetResourceVersionsRepEvt extends ModuleEvt {

    public GetResourceVersionsRepEvt(){
        super(null);
    }
    
    public GetResourceVersionsRepEvt(core.base.Module moduleref, Vector resourceVersions) {
        super(moduleref);
         this._resourceVersions = resourceVersions;
    }
    
    public GetResourceVersionsRepEvt(core.base.Module moduleref, ResioXcp exception) {
        super(moduleref);
        this._exception = exception;
    }    
 
    public Vector _resourceVersions;
    public ResioXcp _exception = null;
}
