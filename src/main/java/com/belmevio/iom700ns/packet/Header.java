/*
 * Common 8-byte frame header built as a javolution Struct: four 16-bit fields for start, length,
 * id and command.
 */
package com.belmevio.iom700ns.packet;

import javolution.io.Struct;

public class Header extends Struct {
    public Signed16 start = new Signed16();
    public Signed16 length = new Signed16();
    public Signed16 id = new Signed16();
    public Signed16 cmd = new Signed16();

    public void setId(int idIn) {
        this.id.set((short)idIn);
    }

    public int getId() {
        return id.get();
    }

    public void setCommand(int command) {
        cmd.set((short)command);
    }

    public int getCommand() {
        return cmd.get();
    }

    public void setVersion(int version) {
        start.set((short)version);
    }


    public int getCaculateCheckSum() {
        return 0xFFFF;
    }

    public void calculateLength(){
        // For DataRequest, size is 8 + 4 + 2 + 2 = 16, so length becomes 8.
        this.length.set((short)(this.size() - 8));
    }

}
