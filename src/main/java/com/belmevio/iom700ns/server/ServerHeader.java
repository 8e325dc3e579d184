package com.belmevio.iom700ns.server;

public class ServerHeader {

    /**
     * Indexes requestArr by the enum's value. R_MAX (9999) is past the end and throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getURI(eRequestType idx){
        return requestArr[idx.value()];
    }

    /**
     * Position must equal the eRequestType value. Entries 2 and 3 share one path, so the path
     * alone does not tell firmware and app requests apart.
     */
    private static String[] requestArr = {
            "/api/login",					            //		0.R_LOGIN
            "/api/get_upgrade_info",			        //		1.R_GET_UPGRADE_INFO
            "/api/get_software",				        //		2.R_GET_SOFTWARE_FIRMWARE
            "/api/get_software",				        //		3.R_GET_SOFTWARE_APP
            "/api/keepalive",					        //		4.R_KEEPALIVE
            "/api/get_dept_list",				        //		5.R_GET_DEPT_LIST
            "/api/get_team_list",				        //		6.R_GET_TEAM_LIST
            "/api/get_station_info",			        //		7.R_GET_STATION_INFO
            "/api/send_measure_data",			        //		8.R_SEND_MEASURE_DATA
            "/api/search_measure_data",			        //		9.R_SEARCH_MEASURE_DATA
            "/api/get_measure_data",			        //		10.R_GET_MEASURE_DATA
            "/api/login_oauth",			                //		11.R_LOGIN_AUTH
    };


    /**
     * Values 0 to 11 must stay contiguous to match requestArr; R_MAX has no array entry.
     */
    public enum eRequestType {
        R_LOGIN(0), 					// 로그인
        R_GET_UPGRADE_INFO(1), 			// 업그레이드 정보 조회
        R_GET_SOFTWARE_FIRMWARE(2), 	// 펌웨어 다운로드
        R_GET_SOFTWARE_APP(3), 			// 어플리케이션 다운로드
        R_KEEPALIVE(4), 				// Keepalive 정보 업데이트
        R_GET_DEPT_LIST(5), 			// 본부 정보 리스트
        R_GET_TEAM_LIST(6),				//팀 정보 리스트
        R_GET_STATION_INFO(7),		//기지국정보 리스트
        R_SEND_MEASURE_DATA(8),		//측정 데이터 전송
        R_SEARCH_MEASURE_DATA(9), 	//측정 데이터 조회
        R_GET_MEASURE_DATA(10),		//측정 데이터 조회(다운로드)
        R_LOGIN_AUTH(11),		    //OAUTH 로그인
        R_MAX(9999);

        private int value;

        private eRequestType(int _val) {
            this.value = _val;
        }

        public int value() {
            return value;
        }

    }
}
