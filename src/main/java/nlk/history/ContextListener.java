package nlk.history;

import nlk.event.history.ContextTouchedEvt;

/**
 * An interface defining the ContextListener. Implement it to be
 * notified when a Context is touched.
 */
public interface ContextListener 
{
    /** 
     * Respond to contextTouched calls.
     */
    void contextTouched(ContextTouchedEvt cEvt);
}
