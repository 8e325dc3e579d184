/*
 * One station entry, linked by id and name to its parent department, team and parent BTS, with its
 * device type.
 */
package com.belmevio.iom700ns.server;

public class StationData {
    public String parentId;
    public String parentName;
    public String teamId;
    public String teamName;
    public String pubId;
    public String pubName;
    public String parentBtsId;
    public String parentBtsName;
    public String devType; // 장비 종류

    /**
     * The nine positional strings are copied into the fields in the same order. Swapping two
     * arguments still compiles, so callers must match the order exactly.
     */
    public StationData(String _parentId, String _parentName, String _teamId, String _teamName,
                       String _pubId, String _pubName, String _parentBtsId,
                       String _parentBtsName, String _devType) {
        parentId = _parentId;
        parentName = _parentName;
        teamId = _teamId;
        teamName = _teamName;
        pubId = _pubId;
        pubName = _pubName;
        parentBtsId = _parentBtsId;
        parentBtsName = _parentBtsName;
        devType = _devType;
    }
}
