/*
 * Receives each incoming frame as an id#hex string before any filtering.
 */
package com.evroto.can;

public interface CanDataCallback {
    public void onData(String data);
}
