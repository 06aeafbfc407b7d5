// Stand-in for the ICE JNI Windows registry library (com.ice.jni.registry.Registry), written from
// its callers in this project. There is no native registry here: the root key holds no sub-keys.
package com.ice.jni.registry;

public class Registry {

    public static final RegistryKey HKEY_CURRENT_USER = new RegistryKey("HKEY_CURRENT_USER");
}
