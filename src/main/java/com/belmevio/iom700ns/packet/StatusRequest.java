package com.belmevio.iom700ns.packet;

import java.nio.ByteBuffer;

/**
 * Header, checksum and end marker with no body: 12 bytes, so length is 4.
 */
public class StatusRequest extends Header{

    public Signed16 checksum = new Signed16();
    public Signed16 end = new Signed16();
    public StatusRequest(){
        super();
        // A heap buffer of exactly the frame size, so array() gives the frame and nothing more.
        setByteBuffer(ByteBuffer.allocate(size()), 0);
        checksum.set((short)0xffff);
        end.set((short)0xFCFD);
    }
}
