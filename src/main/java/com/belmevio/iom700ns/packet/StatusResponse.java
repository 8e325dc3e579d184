/*
 * Response layout: the 8-byte header embedded inline, then 32-bit data and checksum.
 */
package com.belmevio.iom700ns.packet;

import javolution.io.Struct;

public class StatusResponse extends Struct{
    public Header header = inner(new Header());
    public Signed32 data = new Signed32();
    public Signed32 checksum = new Signed32();
}
