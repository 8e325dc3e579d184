package com.belmevio.iom700ns.server;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Retrofit paths. ServerHeader.requestArr repeats the same strings, so change a path in both
 * places. A leading "/" resolves against the host root of the base URL. Every call returns a raw
 * ResponseBody, and the caller parses it.
 */
public interface ApiService {

    // 로그인
    @POST("/api/login")
    Call<ResponseBody> login(@Body RequestBody params);

    //		업그레이드 정보 조회
    @POST("/api/get_upgrade_info")
    Call<ResponseBody> get_upgrade_info(@Body RequestBody params);

    //		소프트웨어 다운로드
    @POST("/api/get_software")
    Call<ResponseBody> get_software(@Body RequestBody params);

    //		Keepalive 정보 업데이트
    @POST("/api/keepalive")
    Call<ResponseBody> keepalive(@Body RequestBody params);

    //		본부 정보 리스트
    @POST("/api/get_dept_list")
    Call<ResponseBody> get_dept_list(@Body RequestBody params);

    //		팀 정보 리스트
    @POST("/api/get_team_list")
    Call<ResponseBody> get_team_list(@Body RequestBody params);

    //		기지국 정보 리스트
    @POST("/api/get_station_info")
    Call<ResponseBody> get_station_info(@Body RequestBody params);

    //		측정 데이터 전송
    @POST("/api/send_measure_data")
    Call<ResponseBody> send_measure_data(@Body RequestBody params);

    //		측정 데이터 조회
    @POST("/api/search_measure_data")
    Call<ResponseBody> search_measure_data(@Body RequestBody params);

    //		측정 데이터 조회(다운로드)
    @POST("/api/get_measure_data")
    Call<ResponseBody> get_measure_data(@Body RequestBody params);

    //		OAuth 로그인
    @POST("/api/login_oauth")
    Call<ResponseBody> loginAuth(@Body RequestBody params);
}
