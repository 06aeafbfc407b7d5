// Stand-in for the ICE JNI Windows registry library's DWORD value (com.ice.jni.registry.RegDWordValue),
// written from its callers in this project.
package com.ice.jni.registry;

public class RegDWordValue extends RegistryValue {

    private final int _data;

    public RegDWordValue(String name, int data) {
        super(name);
        _data = data;
    }

    public int getData() {
        return _data;
    }
}
