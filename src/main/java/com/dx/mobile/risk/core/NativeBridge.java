/*
 * Each is static and native, so Java only passes values in and takes results out; handles, app
 * ids, parameter arrays, scenes and keys all go to native code.
 */
package com.dx.mobile.risk.core;

/**
 * The engine's JNI methods, bound once RiskSdkImpl has loaded its library.
 */
public final class NativeBridge {

    /**
     * Calling any of these before the library is loaded throws UnsatisfiedLinkError.
     */
    public static native void e14f7fc(long handle, String appId, String[] params);

    public static native String e19e709(long handle, String appId, String[] params);

    public static native String ee29318(long handle, String appId, String[] params);

    public static native boolean e922a9b(long handle, String appId, String token);

    public static native String e1fe8b6(long handle, String appId, String[] params, String scene);

    public static native void efa82dd(long handle, String appId, String scene);

    public static native void eda9fef(long handle, String key, String value);

    /**
     * The tests read stored values back through this with handle 0, such as the risk-list tag and
     * the app list.
     */
    public static native String ef13fa9(long handle, String key);

    public static native void e9cb1c6(long handle);

    public static native void e5ba099(long handle, String appId, String[] params, long delayMS);

    public static native void e513ceb(int type, int code, String value);

    public static native void e63ee40(long durMaxMS);
}
