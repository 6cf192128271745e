/*
 * Runs a nested loop of packages by rules with exact equals, so its cost grows with both sizes,
 * and each match gives one e513ceb call with type 8, the rule's code and the package name.
 */
package com.dx.mobile.risk.core;

import android.content.pm.PackageInfo;

import java.util.List;

/**
 * Reports to the engine each installed package that a rule names.
 */
public final class PackageScanTask implements Runnable {

    private final List<PackageInfo> packages;

    public PackageScanTask(List<PackageInfo> packages) {
        this.packages = packages;
    }

    @Override
    public void run() {
        for (PackageInfo info : packages) {
            for (PackageRule rule : PackageRules.RULES) {
                if (rule.packageName.equals(info.packageName)) {
                    // A package listed twice is reported twice.
                    NativeBridge.e513ceb(8, rule.code, info.packageName);
                }
            }
        }
    }
}
