/*
 * Single-method listener contract for being told that the system clock changed.
 */
package com.evroto.platform;

public interface SystemTimeChangeCallback {
    void onSystemTimeChange();
}
