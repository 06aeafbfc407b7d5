// Stand-in for the ICE JNI Windows registry library's value (com.ice.jni.registry.RegistryValue),
// written from its callers in this project: what RegistryKey.getValue is typed to return.
package com.ice.jni.registry;

public abstract class RegistryValue {

    private final String _name;

    protected RegistryValue(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }
}
