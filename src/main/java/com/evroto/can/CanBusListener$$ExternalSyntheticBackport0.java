/*
 * Declares an empty final class in the CAN package, with no members.
 */
package com.evroto.can;

public final class CanBusListener$$ExternalSyntheticBackport0 {
}
