package nlk.dtservice.utils;

import java.io.Serializable;

/**
 * Stands for a null argument of a DiscussionThread call while the call travels in a request event,
 * whose table cannot hold null; the service turns it back into null.
 */
public class NullParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Public no-argument constructor; every instance stands for the same null argument.
     */
    public NullParameter() { }
}
