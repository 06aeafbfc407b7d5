package nlk.event.history;

import nlk.history.Context;

/**
 * Sent by a history Context to its ContextListeners after each change. It records what was done
 * (one of Context's CONTEXT_ constants) and the state afterwards: the current and previous
 * positions, the current and last entries, and whether there is nothing to go forward to.
 */
public class ContextTouchedEvt
{
    /**
     * The values are copied into final fields, so the positions, the action and the flag are fixed
     * at the moment of the change. current and last are the entry objects themselves, not copies.
     */
    public ContextTouchedEvt(int action, int now, int then, Object current, Object last, boolean noForward)
    {
        _action = action;
        _now = now;
        _then = then;
        _current = current;
        _last = last;
        _noForward = noForward;
    }

    /** True when the context was cleared. */
    public boolean isClear()
    {
        // This holds only when action was exactly CONTEXT_CLEARED. Any other value, including an
        // unknown one, makes every is* test false except the one that matches.
        return _action == Context.CONTEXT_CLEARED;
    }

    /** True when the context moved back one entry. */
    public boolean isBack()
    {
        return _action == Context.CONTEXT_BACKWARD;
    }

    /** True when an entry was added or visited after the current one. */
    public boolean isForward()
    {
        return _action == Context.CONTEXT_FORWARD;
    }

    /** True for a change the user did not navigate to (stepping onto the next entry, or removing one). */
    public boolean isBlind()
    {
        // Listeners that update navigation state, such as back and forward buttons, can tell these
        // changes apart from user navigation by this test.
        return _action == Context.CONTEXT_BLIND;
    }

    /** True when the context jumped straight to an entry. */
    public boolean isJumped()
    {
        return _action == Context.CONTEXT_JUMPED;
    }

    /** The current position after the change. */
    public int getNow()
    {
        // There is no getter for _then; read the field directly. It is -1 when there is no
        // previous position.
        return _now;
    }

    /** True when there is no entry after the current one. */
    public boolean getNoForward()
    {
        return _noForward;
    }

    /** One of Context's CONTEXT_ constants. */
    public final int _action;

    /** The current position after the change. */
    public final int _now;

    /** The previous position, or -1 if there is none. */
    public final int _then;

    /** The current entry after the change. */
    public final Object _current;

    /** The last entry. */
    public final Object _last;

    /** True when there is no entry after the current one. */
    public final boolean _noForward;
}
