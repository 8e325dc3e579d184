/*
 * One row of a measurement search result. The constructor copies each of its ten arguments into
 * the matching public field.
 */
package com.belmevio.iom700ns.server;

public class SearchMeasureData {
    public int dataId = 0;
    public String installCode;
    public String stationName;
    public String parentBtsName;
    public String branchName;
    public String teamName;
    public String measureTime;
    public String devType;// BBU, 중계기
    public String donorRemote;
    public int measureLocation = 0;

    /**
     * The eight String parameters are positional and type-identical, so swapped arguments compile
     * without error. Callers must follow the listed order exactly.
     */
    public SearchMeasureData(int _dataId, String _installCode, String _stationName,
                             String _parentBtsName, String _branchName,
                             String _teamName, String _measureTime, String devTy,
                             String _donorRemote, int _measureLocation) {
        dataId = _dataId;
        installCode = _installCode;
        stationName = _stationName;
        parentBtsName = _parentBtsName;
        branchName = _branchName;
        teamName = _teamName;
        devType = devTy;
        measureTime = _measureTime;
        donorRemote = _donorRemote;
        measureLocation = _measureLocation;
    }
}
