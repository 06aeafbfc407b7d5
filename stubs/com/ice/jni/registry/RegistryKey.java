// Stand-in for the ICE JNI Windows registry library's key (com.ice.jni.registry.RegistryKey),
// written from its callers in this project: a key that holds no sub-keys and no values.
package com.ice.jni.registry;

public class RegistryKey {

    private final String _name;

    public RegistryKey(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    /** There are no keys to open, so this always throws. */
    public RegistryKey openSubKey(String subKeyName) throws RegistryException {
        throw new RegistryException("No registry key " + _name + "\\" + subKeyName);
    }

    /** There are no values to read, so this always throws. */
    public RegistryValue getValue(String valueName) throws RegistryException {
        throw new RegistryException("No registry value " + valueName + " in " + _name);
    }
}
