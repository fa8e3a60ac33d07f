/*
 * Exposes device-level operations as static methods that keep no state: every query returns a
 * fixed value (false, -1, null or 0.0f), and every setter, registration and event hook has an
 * empty body. Callers that check these results, such as a null device name or a backlight of -1,
 * therefore take their no-device path.
 */
package com.evroto.platform;

import android.content.Context;

import java.io.IOException;

public class Platform {
    public static void init(Context ctx, boolean firstBootAfterFlash) { }

    public static boolean hasCanInterface() { return false; }

    public static int getBacklight() { return -1; }

    /**
     * The declared IOException is never thrown by this body, but callers must still handle it.
     */
    public static String getDeviceName() throws IOException { return null; }

    public static String getSerialNumber() throws IOException { return null; }

    public static String getCanDeviceType() throws IOException { return null; }

    public static float getSupplyVoltage() throws IOException { return 0.0f; }

    /**
     * The callback passed here is not stored, so this class never invokes onSystemTimeChange.
     */
    public static void registerSystemTimeChangeCallback(SystemTimeChangeCallback callback) { }

    public static void unregisterSystemTimeChangeCallback(SystemTimeChangeCallback callback) { }

    public static void unregisterAllSystemTimeChangeCallbacks() { }

    public static void setBacklight(int value) { }

    public static boolean handleBacklightUpdate(boolean beep) { return false; }

    public static boolean handlePercentageBacklightUpdate(float value) { return false; }

    public static void setBacklightPercentageValue(int value) { }

    public static void setNetworkStaticIp(String ip, String mask, String gateway, String dns) { }

    public static void setNetworkDhcp() { }

    public static void setSystemTime(int year, int month, int day, int hour, int minute, int second) { }

    public static void onPowerButtonPress(long millisSinceOnTime) { }
}
