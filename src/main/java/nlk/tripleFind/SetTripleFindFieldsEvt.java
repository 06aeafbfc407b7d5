package nlk.tripleFind;

import core.event.ModuleEvt;

/**
 * Carries the three field values and a flag saying whether to run the search right after they are
 * set. The fields are public and mutable.
 */
public class SetTripleFindFieldsEvt extends ModuleEvt {
    /** Subject text field from controller */
    public String _subject;
    
    /** Predicate text field from controller */
    public String _predicate;
    
    /** Object text field from controller */
    public String _object;
    
    /** true if the module should find the result after setting */
    public boolean _find;

    /**
     * Default constructor.
     */
    public SetTripleFindFieldsEvt(){
        // The no-argument form leaves the source null and all fields unset: the strings are null
        // and _find is false.
        super(null);
    } // SetTripleFindFieldsEvt
    
    /**
     * Constructor.
     *
     * @param source is the module that "sent" the message.
     * @param subject Controller's subject field contents.
     * @param predicate Controller's predicate field contents
     * @param object Controller's object field contents
     * @param find true if the module should find the result after setting
     */
    public SetTripleFindFieldsEvt(core.base.Module source, String subject, String predicate, String object, boolean find) {
        super(source);
        _subject = subject;
        _predicate = predicate;
        _object = object;
        _find = find;
    } // SetTripleFindFieldsEvt
    
} // SetTripleFindFieldsEvt
