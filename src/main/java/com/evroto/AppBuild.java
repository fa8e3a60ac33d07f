/*
 * Reports the build flavour, which is fixed here to the TSE standard variant.
 */
package com.evroto;

public class AppBuild {
    public static AppFlavour getFlavour() {
        return AppFlavour.TSE_STANDARD;
    }
}
