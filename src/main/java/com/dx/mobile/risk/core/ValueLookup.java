/*
 * Passes each argument to Dispatcher.dispatch under a fixed selector, 6 or 7, and casts the
 * returned Object to the declared type.
 */
package com.dx.mobile.risk.core;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * 通过 Dispatcher 分发执行的调用入口。
 */
public final class ValueLookup {

    public static String lookupString(String name) {
        return (String) Dispatcher.dispatch(6, name);
    }

    public static Set<String> lookupFileSet(List<File> files) {
        return (Set<String>) Dispatcher.dispatch(7, files);
    }
}
