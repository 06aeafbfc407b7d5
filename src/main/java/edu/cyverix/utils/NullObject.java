package edu.cyverix.utils;

/**
 * Stands for "no value" where an object must be sent, e.g. the reply of a service that returned
 * null. The same thing as nlk.util.NullObject, which it extends, so tests for either match it.
 */
public class NullObject extends nlk.util.NullObject
{
    /**
     * Fixed so that sent instances deserialize as long as the class is unchanged.
     */
    static final long serialVersionUID = 1L;
}
