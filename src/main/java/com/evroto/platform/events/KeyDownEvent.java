/*
 * Event object carrying the code of a key that went down, set once in the constructor.
 */
package com.evroto.platform.events;

public class KeyDownEvent {
    private int keyCode;

    public KeyDownEvent(int keyCode) {
        this.keyCode = keyCode;
    }

    public int getKeyCode() {
        return keyCode;
    }
}
