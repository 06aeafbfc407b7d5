/*
 * Holds an attribute id and its list of string values; the id may not be null, and a null list or
 * value leaves the list empty.
 */
package us.quadenia.slp.util;

import java.io.Serializable;
import java.util.Vector;

/**
 * One attribute of a service: an id and its values (Strings).
 */
public class ServiceInfoAttribute implements Serializable {

    private static final long serialVersionUID = 1L;

    public ServiceInfoAttribute(String id, Vector values) {
        if (id == null)
            throw new NullPointerException("id");
        _id = id;
        // Copies the given vector, so the caller's later changes do not show here.
        _values = (values == null) ? new Vector() : new Vector(values);
    }

    public ServiceInfoAttribute(String id, String value) {
        // The cast picks the Vector constructor, since a bare null would match both.
        this(id, (Vector) null);
        if (value != null)
            _values.addElement(value);
    }

    public String getId() {
        return _id;
    }

    public Vector getValues() {
        // The stored vector itself, so changes to it change this attribute.
        return _values;
    }

    public String toString() {
        return _id + "=" + _values;
    }

    private final String _id;
    private final Vector _values;
}
