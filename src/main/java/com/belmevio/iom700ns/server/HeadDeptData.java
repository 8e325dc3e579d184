/*
 * One department entry, holding an id and a full name.
 */
package com.belmevio.iom700ns.server;

public class HeadDeptData{
    public String id;
    public String fullName;

    public HeadDeptData( String _id, String _name) {
        id = _id;
        fullName = _name;
    }


}
