/*
 * Fixed table of three package names with the distinct codes 34 to 36, which PackageScanTask
 * compares by exact name.
 */
package com.dx.mobile.risk.core;

import java.util.Arrays;
import java.util.List;

/**
 * Hooking and root-hiding tools that the package scan reports, each under its own code.
 */
public final class PackageRules {

    /**
     * Arrays.asList gives a fixed-size list, so add or remove throws
     * UnsupportedOperationException.
     */
    public static final List<PackageRule> RULES = Arrays.asList(
            new PackageRule("de.robv.android.xposed.installer", 34),
            new PackageRule("org.lsposed.manager", 35),
            new PackageRule("eu.chainfire.supersu", 36));
}
