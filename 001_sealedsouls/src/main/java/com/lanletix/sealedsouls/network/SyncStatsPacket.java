/*
 * Declares an empty class with no fields or methods.
 */
package com.lanletix.sealedsouls.network;

public class SyncStatsPacket {
}
