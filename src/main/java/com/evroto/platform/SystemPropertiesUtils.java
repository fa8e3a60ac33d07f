/*
 * Static property accessors: set ignores its input, and get returns null rather than the default.
 */
package com.evroto.platform;

public class SystemPropertiesUtils {
    public static void set(String key, String val) { }

    public static String get(String key, String defaultVal) { return null; }
}
