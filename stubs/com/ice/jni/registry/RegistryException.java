// Stand-in for the ICE JNI Windows registry library's errors (com.ice.jni.registry), written from
// its callers in this project: thrown for every key or value asked for.
package com.ice.jni.registry;

public class RegistryException extends Exception {

    public RegistryException(String message) {
        super(message);
    }
}
