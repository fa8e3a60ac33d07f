/*
 * Receives, as a hex string, the data for a request sent with CanBus.send(data, callback).
 */
package com.evroto.can;

public interface CanBlockDataCallback {
    void onData(String hexBlockData);
}
