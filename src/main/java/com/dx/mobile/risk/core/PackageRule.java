/*
 * Immutable pair of a package name and its report code; without an equals override, two rules with
 * equal fields are still distinct objects.
 */
package com.dx.mobile.risk.core;

/**
 * An installed package worth reporting, with the code it is reported under.
 */
public final class PackageRule {

    public final String packageName;
    public final int code;

    public PackageRule(String packageName, int code) {
        this.packageName = packageName;
        this.code = code;
    }
}
