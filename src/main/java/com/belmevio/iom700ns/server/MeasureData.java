/*
 * Mutable upload record for one measurement: time, location, memo, repeater and SOR file details,
 * plus its events.
 */
package com.belmevio.iom700ns.server;

import java.util.List;

public class MeasureData {
    public String measureTime;
    public String donorRemote;
    public int measureLocation;
    public String memo;
    public long sorFileSize = 0;
    public String repeaterId;
    public String sorFileName;
    public int checkReason = 0;
    public int checkRequest = 0;
    public String sorHex;
    public List<EventData> eventList;

}
