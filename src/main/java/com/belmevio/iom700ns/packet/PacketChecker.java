/*
 * Declares an empty class with no fields or methods.
 */
package com.belmevio.iom700ns.packet;

public class PacketChecker {
}
