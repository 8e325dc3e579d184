/*
 * One team entry: its parent department id, its own id and its full name.
 */
package com.belmevio.iom700ns.server;

public class TeamData{
    public String parentId;//본부id
    public String id;//팀id
    public String fullName;

    public TeamData( String pid,String _id, String _name) {
        parentId=pid;
        id = _id;
        fullName = _name;
    }


}
