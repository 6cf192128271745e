/*
 * ENABLED has all 64 bits set, so isEnabled is true for every flag; for 5, -1 & 5 gives 5.
 */
package com.dx.mobile.risk.core;

/**
 * The collection features in force, one bit each; all of them are on.
 */
public final class FeatureFlags {

    private static final long ENABLED = -1L;

    public static boolean isEnabled(long flag) {
        return (ENABLED & flag) == flag;
    }
}
