/*
 * Enumerates the three build variants that AppBuild.getFlavour can report.
 */
package com.evroto;

public enum AppFlavour {
    STANDARD,
    TSE_STANDARD,
    TSE_CAN
}
