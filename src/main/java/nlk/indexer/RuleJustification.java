package nlk.indexer;

import java.io.Serializable;

import nlk.base.ObjectId;

/**
 * Records which resource triggered a rule and why. It is serialized inside queued rules in the
 * rule file.
 */
public class RuleJustification implements Serializable {
    static final long serialVersionUID = -3123247518087857565L;

    private String _reason;
    private ObjectId _resId;
    private String _resName;

    /**
     * Constructor to build a justification for a rule firing.
     * @param resourceId resourceid that caused the rule to fire
     * @param resourceName name of the resource
     * @param reason
     */
    public RuleJustification(ObjectId resourceId, String resourceName, String reason) {
        _resId = resourceId;
        _reason = reason;
        _resName = resourceName;
    }

    public String getReason() {
        return _reason;
    }

    public ObjectId getResId() {
        return _resId;
    }

    public String getResName() {
        return _resName;
    }


    /**
     * Return a textual representation of the justification.
     *
     * @return the justification as a String
     */
    @Override
    public String toString()
    {
        return ("Resource " + _resName + " has been "  + _reason);
    }

}
