package com.pelvidor.release;

import dalvik.system.PathClassLoader;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Makes the host hand out a BaseDexClassLoader, as a device does: pelvidor.onCreate casts
 * getClassLoader() to one. Registered once for every test in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowDexContextImpl extends ShadowContextImpl {
    private static ClassLoader dexClassLoader;

    @Override
    protected ClassLoader getClassLoader() {
        if (dexClassLoader == null) {
            dexClassLoader = new PathClassLoader("", super.getClassLoader());
        }
        return dexClassLoader;
    }
}
