/*
 * Holds a static init hook whose body does nothing when called.
 */
package com.evroto.platform;

public class PowerButtonManager {

    public static void init() {
    }

}
