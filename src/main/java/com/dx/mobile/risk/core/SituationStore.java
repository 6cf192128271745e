/*
 * One process-wide map shared by every app id and thread; ConcurrentHashMap rejects a null key or
 * value with NullPointerException.
 */
package com.dx.mobile.risk.core;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The situation values the SDK keeps in memory, such as the current scene.
 */
public final class SituationStore {

    private static final ConcurrentHashMap<String, String> VALUES = new ConcurrentHashMap<>();

    public static void put(String key, String value) {
        VALUES.put(key, value);
    }

    public static String get(String key) {
        return VALUES.get(key);
    }
}
