// Stand-in for the ICE JNI Windows registry library's string value (com.ice.jni.registry.RegStringValue),
// written from its callers in this project.
package com.ice.jni.registry;

public class RegStringValue extends RegistryValue {

    private final String _data;

    public RegStringValue(String name, String data) {
        super(name);
        _data = data;
    }

    public String getData() {
        return _data;
    }
}
