package edu.cyverix.utils;

/**
 * Last-in first-out stack of objects. The same as java.util.Stack: pop and peek on an empty
 * stack throw java.util.EmptyStackException, which callers rely on.
 */
public class Stack extends java.util.Stack<Object>
{
    /**
     * Fixed because java.util.Stack is Serializable; serialized stacks stay readable.
     */
    static final long serialVersionUID = 1L;
}
