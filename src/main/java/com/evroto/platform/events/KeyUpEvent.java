/*
 * Event object carrying the code of a released key, set once in the constructor.
 */
package com.evroto.platform.events;

public class KeyUpEvent {

    private int keyCode;

    public KeyUpEvent(int keyCode) {
        this.keyCode = keyCode;
    }

    public int getKeyCode() {
        return keyCode;
    }
}
