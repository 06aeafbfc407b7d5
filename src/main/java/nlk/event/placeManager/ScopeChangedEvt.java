package nlk.event.placeManager;

import core.base.Module;
import core.event.ModuleEvt;

/**
 * Posted by the place manager when the scope list used to locate servers changed.
 */
public class ScopeChangedEvt extends ModuleEvt
{
    public ScopeChangedEvt()
    {
        super(null);
    }

    /**
     * Both scope lists are stored as given, so a listener can compare the old list with the new
     * one.
     */
    public ScopeChangedEvt(Module module, String oldScope, String newScope)
    {
        super(module);
        _oldScope = oldScope;
        _newScope = newScope;
    }

    /** The scope list before the change. */
    public String _oldScope = null;

    /** The scope list now in use. */
    public String _newScope = null;
}
