/*
 * One trace event: its number, distance, loss and type text.
 */
package com.belmevio.iom700ns.server;

public class EventData {
    public int no=0;
    public double distance =0;
    public double loss=0;
    public String etype;
}
