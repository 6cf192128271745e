/*
 * False as soon as StringUtil.isEmpty holds for an argument; with no arguments the result is true.
 */
package com.dx.mobile.risk.core;

public final class StringArrayChecker {

    public static boolean allNotEmpty(String... strings) {
        for (String s : strings) {
            if (StringUtil.isEmpty(s)) {
                return false;
            }
        }
        return true;
    }
}
