// Stand-in for the Jimi imaging library's "no image available" exception
// (com.sun.jimi.core.NoImageAvailException), written from its callers in this project.
package com.sun.jimi.core;

public class NoImageAvailException extends Exception {

    public NoImageAvailException(String message) {
        super(message);
    }
}
