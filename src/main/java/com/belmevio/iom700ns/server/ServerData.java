/*
 * Holds session state shared across the app: login and OAuth flags and tokens, the user's team and
 * branch, update download details, and the latest department, team, station and search lists.
 * getInstance creates the single instance on its first call and returns that same object
 * afterwards.
 */
package com.belmevio.iom700ns.server;

import java.util.ArrayList;

public class ServerData {
    private static ServerData instance = null;

    public boolean isLoginSuccess = false;
    public String otdrStation = "";
    public String measureTime = "";
    public String repeaterId = "";
    /**
     * Starts at -1 rather than 0, so an unset id differs from an id of 0.
     */
    public int sorDownDataID = -1;

    public String authID = "";
    public String authToken = "";
    public boolean authLogin = false;
    public String userName;     // 유저 이름

    public String teamId;       // 팀 아이디
    public String team;         // 팀 이름
    public String branch;       // 팀의 부모 명
    public String parentId;     // 팀의 부모 아이디

    public String updateVersion;
    public String updatePath;
    public String downloadFilename;
    public String downloadApkName;

    /**
     * These four lists stay null until assigned, so readers must null-check them before iterating.
     */
    public ArrayList<TeamData> teamList;
    public ArrayList<HeadDeptData> depList;
    public ArrayList<StationData> stationList;
    public ArrayList<SearchMeasureData> searchMeasureList;
    private ServerData() {
    }

    public static ServerData getInstance() {
        if (instance == null) {
            instance = new ServerData();
        }
        return instance;
    }

}
