package com.belmevio.iom700ns.packet;

import java.nio.ByteBuffer;

public class DataRequest extends Header{

    public Signed32 bodydata = new Signed32();
    public Signed16 checksum = new Signed16();
    public Signed16 end = new Signed16();
    public DataRequest(int data){
        super();
        // A heap buffer of exactly the frame size, so array() gives the frame and nothing more.
        setByteBuffer(ByteBuffer.allocate(size()), 0);
        bodydata.set(data);
        // (short)0xffff stores -1, but the 16 bits written are still FF FF.
        checksum.set((short)0xffff);
        end.set((short)0xFCFD);
    }
}
