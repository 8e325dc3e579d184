/*
 * Response layout: an 8-byte UTF-8 text field, then a 32-bit checksum.
 */
package com.belmevio.iom700ns.packet;

import javolution.io.Struct;

public class StatusStringResponse extends Struct{

    public UTF8String data = new UTF8String(8);
    public Signed32 checksum = new Signed32();
}
