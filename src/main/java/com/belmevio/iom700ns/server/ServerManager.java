/*
 * Sends every backend request for the app as JSON over Retrofit and turns the replies into shared
 * state. Each public request method builds a body object and hands it to processQuery, which wraps
 * it with a header built from the stored user, device, version and location fields, picks the
 * matching ApiService call and enqueues it. Replies come back through processData, which runs a
 * per-type parser that copies data into the ServerData singleton and then passes the result code
 * to the caller's I_Server listener; failures go through processErrorData instead. A successful
 * login starts a 15-second keep-alive loop, and Handler timers and a location listener keep the
 * location fields current from the network provider or from a Bluetooth-supplied string.
 */
package com.belmevio.iom700ns.server;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns._Global;
import com.belmevio.iom700ns.service.BluetoothSerialClient;
import com.belmevio.iom700ns.service.TDIServiceData;
import com.belmevio.iom700ns.util.CommonUtil;

import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * A single shared instance is created through one of the getInstance overloads, which also run
 * initialize before returning it.
 */
public class ServerManager    {
	/**
	 * Result codes handed to listeners; most parsers pass through the server's header result,
	 * which is 8 when no header result can be read.
	 */
	public static final int RESULT_SUCCESS	= 0;
	public static final int RESULT_ERROR	= -1;
	private final static String TAG = "ServerManager";

	/**
	 * showLoading draws its overlay only when this is non-null.
	 */
	protected Activity activity = null;

	/**
	 * Set only by getInstance(Context), and only when that call creates the instance; initialize
	 * and isNetworkAvailable read it.
	 */
	protected Context m_context=null;

	/**
	 * Loading overlay state: the animation, the activity's content frame it was added to, and the
	 * overlay itself, kept so hideLoading can stop and remove them.
	 */
	private AnimationDrawable mAni;
	private FrameLayout myLayout;
	private RelativeLayout mAnimationLayout;
		
	/**
	 * apiService is generated from the Retrofit instance in initialize; apiCall is overwritten by
	 * every processQuery, so it holds only the most recently enqueued call.
	 */
	ApiService apiService;
	Call<ResponseBody> apiCall;
	Retrofit retrofit;

	protected ServerRequest errorRequest;
	protected List<ServerRequest> m_requests;
	protected LocationManager m_location;

	/**
	 * Default server root; initialize replaces it with the server_url preference when a context is
	 * available, before Retrofit is built, so later changes to this field do not move Retrofit's
	 * base URL.
	 */
	protected String BASE_URL = "https://203.0.113.10:58443";

	/**
	 * Values copied into every request header by setBaseHeader; these defaults are sent until the
	 * matching setters run.
	 */
	private double m_longitude=0f;
	private double m_latitude=0f;
	private String m_userId="abcd";
	private String m_deviceId="0000";
	private String m_fVersion="1.0";
	private String m_aVersion="1.0";
	private String m_cellId="400";
	private String m_devicetype="IOM-700";
	private String m_appRunningState="SELECT";

	/**
	 * Every 15 seconds sends a keep-alive with no listener while ServerData reports a successful
	 * login; when not logged in it only reschedules, so once started the loop keeps running until
	 * destroy removes it.
	 */
	private Handler mKeepAliveTimer = new Handler();
	private Runnable mKeepAliveRunnable = new Runnable() {
		@Override public void run() {
			CommonUtil.LogD(TAG, "mKeepAliveRunnable");
			// Clearing pending posts first keeps a single loop even if startKeepAlive has posted
			// the same runnable.
			mKeepAliveTimer.removeCallbacks(mKeepAliveRunnable);
			// getKeepAlive(null) means the reply is parsed and logged but no listener is told.
			if( ServerData.getInstance().isLoginSuccess ) {
				getKeepAlive(null);
				mKeepAliveTimer.postDelayed(mKeepAliveRunnable, 15000);
			} else {
				mKeepAliveTimer.postDelayed(mKeepAliveRunnable, 15000);
			}
		}
	};

	/**
	 * Used when the network location provider is off: every 10 seconds, while the Bluetooth client
	 * exists and is connected, reads the device-supplied location string.
	 */
	private Handler mLocationTimer = new Handler();
	private Runnable mLocationRunnable = new Runnable() {
		@Override public void run() {
			CommonUtil.LogD(TAG, "mLocationRunnable");
			mLocationTimer.removeCallbacks(mLocationRunnable);
			// Rescheduled before the parsing so the 10-second cadence holds whether or not a
			// location is read this tick.
			mLocationTimer.postDelayed(mLocationRunnable, 10000);

			if( BluetoothSerialClient.getInstance() != null && BluetoothSerialClient.getInstance().isConnection() ){
				String[] arrData;
				// Expects "latitude/longitude", e.g. "12.5/34.25" gives latitude 12.5 and
				// longitude 34.25; any other number of parts leaves the stored location unchanged.
				arrData = TDIServiceData.getInstance().mLocatonStr.split("/");

				if (arrData.length == 2) {
					double latitude = Double.parseDouble(arrData[0]);
					double longtitude = Double.parseDouble(arrData[1]);
					// setLocation takes longitude first, so the two parsed values are passed in
					// that order.
					setLocation(longtitude, latitude);
				}
			}
		}
	};

	/**
	 * Receives network-provider fixes registered in registerLocationUpdates and stores them for
	 * the next request header; the status callbacks only log.
	 */
	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			Log.d(TAG, "onLocationChanged, location:" + location);
			m_longitude = location.getLongitude();
			m_latitude = location.getLatitude();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.d(TAG, "onStatusChanged, provider:" + provider + ", status:" + status + " ,Bundle:" + extras);
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.d(TAG, "onProviderEnabled, provider:" + provider);

		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.d(TAG, "onProviderDisabled, provider:" + provider);


		}
	};

	protected ServerManager() {
	}

	/**
	 * Adds a full-screen overlay with a centered frame animation on top of the activity's content
	 * view, built on the UI thread. It does nothing when no activity is set or an animation is
	 * already running, which avoids adding a second overlay while one is animating.
	 */
	private void showLoading() {

		if (activity != null && (mAni == null || !mAni.isRunning() )) {

			activity.runOnUiThread(new Runnable() {
				public void run() {

					// android.R.id.content is the activity's root content frame, so the overlay
					// covers the whole visible layout.
					myLayout = (FrameLayout) activity.findViewById(android.R.id.content);
					mAnimationLayout = new RelativeLayout(activity);
					mAnimationLayout.setBackgroundColor(Color.parseColor("#55ffffff"));

					ImageView imageView = new ImageView(activity);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT
					);
					imageView.setLayoutParams(params);
					((RelativeLayout.LayoutParams) imageView.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
					// The background must be an animation-list drawable; the cast to
					// AnimationDrawable depends on it.
					imageView.setBackgroundResource(R.drawable.loading_13);
					mAni = (AnimationDrawable) imageView.getBackground();
					mAni.start();
					mAnimationLayout.addView(imageView);

					// Only the MATCH_PARENT width and height of these parameters matter to the
					// content FrameLayout the overlay is added to.
					ViewGroup.LayoutParams mParams = new WindowManager.LayoutParams(
							WindowManager.LayoutParams.MATCH_PARENT,
							WindowManager.LayoutParams.MATCH_PARENT,
							WindowManager.LayoutParams.TYPE_PHONE,
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
							PixelFormat.TRANSLUCENT
					);
					myLayout.addView(mAnimationLayout, mParams);
				}
			});
		}
	}

	/**
	 * Stops the animation and detaches the overlay; the null checks let it run when no overlay was
	 * ever shown. mAni stays set but stopped, so the next showLoading passes its isRunning check.
	 */
	public void hideLoading() {
		if (mAni != null) {
			mAni.stop();
		}

		if (mAnimationLayout != null && myLayout != null) {
			myLayout.removeView(mAnimationLayout);
		}
	}

	/**
	 * volatile so a fully initialized instance is visible across threads once assigned.
	 */
	private static volatile ServerManager _instance = null;
	/**
	 * Only this overload records a context, and only when it is the call that creates the
	 * instance; if another overload ran first, the context is ignored and initialize has already
	 * skipped the preference URL and location setup.
	 */
	public static synchronized ServerManager getInstance(Context ct) {
		if(_instance == null){
			synchronized (ServerManager.class) {
				if(_instance == null) {
					_instance = new ServerManager();
					_instance.m_context=ct;
					_instance.initialize();
				}
			}
		}

		return _instance;
	}
	
	/**
	 * Creates the instance without a context if needed, so no preference URL or location updates
	 * are set up.
	 */
	public static synchronized ServerManager getInstance() {
		if(_instance == null){
			synchronized (ServerManager.class) {
				if(_instance == null) {
					_instance = new ServerManager();					
					_instance.initialize();
				}
			}
		}
		return _instance;
	}

	/**
	 * Like getInstance(), but also shows the loading overlay when isShow is true; the overlay
	 * stays until hideLoading is called.
	 */
	public static synchronized ServerManager getInstance(boolean isShow) {
		if (_instance == null) {
			synchronized (ServerManager.class) {
				if (_instance == null) {
					_instance = new ServerManager();
					_instance.initialize();
				}
			}
		}

		if (isShow) {
			_instance.showLoading();
		}

		return _instance;
	}

	/**
	 * Order matters: the preference URL must be read before Retrofit is built, because the base
	 * URL is fixed at build time.
	 */
	private void initialize() {



		if (m_context != null) {
			BASE_URL = PreferenceManager.getDefaultSharedPreferences(m_context).getString("server_url", BASE_URL);
			m_location = (LocationManager) m_context.getSystemService(Context.LOCATION_SERVICE);
			// registerLocationUpdates uses m_location, so it must follow the getSystemService
			// call.
			registerLocationUpdates();
		}

		m_requests= new ArrayList<>();


		// Every ApiService call goes through this OkHttp client.
		OkHttpClient client = UnsafeOkHttpClient.getUnsafeOkHttpClient("USERNAME_PLACEHOLDER","PASSWORD_PLACEHOLDER");

		// Every ApiService call used here takes a RequestBody and returns a raw ResponseBody,
		// which processQuery parses itself.
		retrofit = new Retrofit.Builder()
				.baseUrl(BASE_URL)
				.addConverterFactory(GsonConverterFactory.create())
				.client(client)
				.build();

		apiService = retrofit.create(ApiService.class);
	}

	/**
	 * Restarts the 15-second keep-alive countdown; removing pending posts first means repeated
	 * logins do not stack loops.
	 */
	public void startKeepAlive() {
		CommonUtil.LogD(TAG, "startKeepAlive");
		mKeepAliveTimer.removeCallbacks(mKeepAliveRunnable);
		mKeepAliveTimer.postDelayed(mKeepAliveRunnable, 15000);
	}

	/**
	 * Stops both timers and location updates; the keep-alive loop otherwise reschedules itself
	 * indefinitely.
	 */
	public void destroy() {

		mLocationTimer.removeCallbacks(mLocationRunnable);
		mKeepAliveTimer.removeCallbacks(mKeepAliveRunnable);

		m_location.removeUpdates(mLocationListener);
	}

	/**
	 * Prefers network-provider updates with a 10-second minimum interval and 1-metre minimum
	 * distance; if that provider is off, starts the Bluetooth polling timer instead.
	 */
	private void registerLocationUpdates() {

        boolean isNetworkProviderEnabled = m_location.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (isNetworkProviderEnabled) {

            m_location.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 1.0f, mLocationListener);

        } else {
            mLocationTimer.postDelayed(mLocationRunnable, 10000);
        }
	}
	
	/**
	 * Longitude comes first here, matching the order setBaseHeader writes them.
	 */
	public void setLocation(double longitude, double latitude){
		m_longitude=longitude;
		m_latitude=latitude;
	}
	
	public void setAppRunningState(String state){
		m_appRunningState=state;
	}
	
	public void setUserID(String userId){
		m_userId=userId;
	}
	
	public void setDeviceID(String deviceId){
		m_deviceId=deviceId;
		Log.w(TAG, "setDeviceID: "+deviceId);
	}
	
	public void setFirmwareVersion(String fVersion){
		m_fVersion=fVersion;
	}
	
	public void setAppVersion(String appVersion){
		m_aVersion=appVersion;
	}
	
	public void setDeviceType(String devicetype){
		m_devicetype=devicetype;
	}

	/**
	 * Sets five header fields at once; device type and app running state keep their own setters.
	 */
	public void setHeaderKey(String userId, String deviceId, String cellId, String fVersion, String appVersion){
		m_userId=userId;
		m_deviceId=deviceId;
		m_cellId=cellId;
		m_fVersion=fVersion;
		m_aVersion=appVersion;
	}

	
	/**
	 * The user id is stored before processQuery runs, so this request's header already carries the
	 * new id. If building the body fails, the partly built object is still sent.
	 */
	public void login(String userId, String password, I_Server onListener){
		ServerHeader.eRequestType r= ServerHeader.eRequestType.R_LOGIN;
		
		String url = BASE_URL+ ServerHeader.getURI(r);
		JSONObject jsonBody=null;
		try{
			jsonBody = new JSONObject();
			jsonBody.put("userId",userId);
			jsonBody.put("password",password);
			setUserID(userId);
		}catch(Exception e){
			Log.w(TAG, "Exception: "+ e);
		}
		
		processQuery(r, url, jsonBody, onListener);
	}
	
	/**
	 * On success parseGetUpgradeInfo stores the version and file path in ServerData.
	 */
	public void getUpgradeInfo(String type, I_Server onListener){
		ServerHeader.eRequestType r= ServerHeader.eRequestType.R_GET_UPGRADE_INFO;
		
		String url = BASE_URL+ ServerHeader.getURI(r);
		JSONObject jsonBody=null;
		try{
			jsonBody = new JSONObject();
			jsonBody.put("type",type);
		}catch(Exception e){
			Log.w(TAG, "Exception: "+ e);
		}
		
		processQuery(r, url, jsonBody, onListener);		
	}
	
	/**
	 * type "A" selects the app download type and any other value selects firmware. Both map to the
	 * same ApiService method, and the reply is streamed to ServerData's downloadApkName file
	 * instead of being parsed as JSON.
	 */
	public void getSoftware(String type, I_Server onListener){
		ServerHeader.eRequestType r= ServerHeader.eRequestType.R_GET_SOFTWARE_APP;

		
		String url = BASE_URL+ ServerHeader.getURI(r);
		if( type.equals("A")) {
			r= ServerHeader.eRequestType.R_GET_SOFTWARE_APP;
		} else {
			r= ServerHeader.eRequestType.R_GET_SOFTWARE_FIRMWARE;
		}
		JSONObject jsonBody=null;
		try{
			jsonBody = new JSONObject();
			jsonBody.put("type",type);
		}catch(Exception e){
			Log.w(TAG, "Exception: "+ e);
		}

		processQuery(r, url, jsonBody, onListener);		
	}

	/**
	 * Sends an empty body; the header alone identifies the user and device.
	 */
	public void getKeepAlive(I_Server onListener) {
		ServerHeader.eRequestType r = ServerHeader.eRequestType.R_KEEPALIVE;

		String url = BASE_URL + ServerHeader.getURI(r);
		JSONObject jsonBody = null;
		try {
			jsonBody = new JSONObject();
		} catch (Exception e) {
			Log.w(TAG, "Exception: " + e);
		}

		processQuery(r, url, jsonBody, onListener);
	}

	/**
	 * A successful reply replaces ServerData's depList.
	 */
	public void getDeptList(I_Server onListener) {
		ServerHeader.eRequestType r= ServerHeader.eRequestType.R_GET_DEPT_LIST;

		String url = BASE_URL+ ServerHeader.getURI(r);
		JSONObject jsonBody=null;
		try{
			jsonBody = new JSONObject();
		}catch(Exception e){
			Log.w(TAG, "Exception: "+ e);
		}

		processQuery(r, url, jsonBody, onListener);
	}

	/**
	 * A successful reply replaces ServerData's teamList.
	 */
	public void getTeamList(String parent, I_Server onListener) {
		ServerHeader.eRequestType r= ServerHeader.eRequestType.R_GET_TEAM_LIST;

		String url = BASE_URL+ ServerHeader.getURI(r);
		JSONObject jsonBody=null;
		try{
			jsonBody = new JSONObject();
			jsonBody.put("parentId",parent);
		}catch(Exception e){
			Log.w(TAG, "Exception: "+ e);
		}

		processQuery(r, url, jsonBody, onListener);
	}

	/**
	 * A successful reply replaces ServerData's stationList.
	 */
	public void getStationInfo(String parent, String team, String bts, I_Server onListener) {
		ServerHeader.eRequestType r= ServerHeader.eRequestType.R_GET_STATION_INFO;

		String url = BASE_URL+ ServerHeader.getURI(r);
		JSONObject jsonBody=null;
		try{
			jsonBody = new JSONObject();
			jsonBody.put("parentId",parent);
			jsonBody.put("teamId",team);
			jsonBody.put("btsName",bts);
		}catch(Exception e){
			Log.w(TAG, "Exception: "+ e);
		}

		processQuery(r, url, jsonBody, onListener);
	}

	/**
	 * eventList and memo are sent only when checkRequest is 2; file size, name and hex content are
	 * always sent.
	 */
	public void sendMeasureData(MeasureData sendData, I_Server onListener) {
		ServerHeader.eRequestType r= ServerHeader.eRequestType.R_SEND_MEASURE_DATA;

		String url = BASE_URL+ ServerHeader.getURI(r);
		JSONObject jsonBody=null;
		try{
			jsonBody = new JSONObject();
			jsonBody.put("measureTime",sendData.measureTime);
			jsonBody.put("checkRequest",sendData.checkRequest);
			jsonBody.put("checkReason",sendData.checkReason);
			jsonBody.put("repeaterId",sendData.repeaterId);
			jsonBody.put("donorRemote",sendData.donorRemote);
			jsonBody.put("measureLocation",sendData.measureLocation);

			if( sendData.checkRequest == 2 ) {
				if( sendData.eventList != null ) {
					// The event list is sent as a JSON-formatted string, not a nested array. Each
					// event becomes an object with every value quoted and loss and distance to
					// three decimals, e.g. no 1, etype "R", loss 0.1234, distance 2.5 gives
					// [{"no":"1","etype":"R","Loss":"0.123","distance":"2.500"}].
					String eventStr = "[";
					for (int i = 0; i < sendData.eventList.size(); i++) {
						EventData e = sendData.eventList.get(i);

						// Only the first event omits the leading comma that separates entries.
						if (i == 0) {
							// Locale.US keeps the decimal separator a dot whatever the device
							// locale.
							String strEventInfo = String.format(Locale.US, "{\"no\":\"%d\",\"etype\":\"%s\",\"Loss\":\"%.3f\",\"distance\":\"%.3f\"}", e.no, e.etype, e.loss, e.distance);
							eventStr += strEventInfo;
						} else {
							String strEventInfo = String.format(Locale.US, ",{\"no\":\"%d\",\"etype\":\"%s\",\"Loss\":\"%.3f\",\"distance\":\"%.3f\"}", e.no, e.etype, e.loss, e.distance);
							eventStr += strEventInfo;
						}


					}
					eventStr += "]";

					// org.json's put with a null value removes the key, so an empty or null list
					// leaves eventList out of the body.
					if( sendData.eventList.size() > 0 ) {
						jsonBody.put("eventList", eventStr);
					}
					else {
						jsonBody.put("eventList", null);
					}

				}
				else {
					jsonBody.put("eventList", null);
				}
				jsonBody.put("memo", sendData.memo);
			}

			jsonBody.put("fileSize", sendData.sorFileSize);
			jsonBody.put("fileName",sendData.sorFileName);
			jsonBody.put("file",sendData.sorHex);
		}catch(Exception e){
			Log.w(TAG, "Exception: "+ e);
		}

		processQuery(r, url, jsonBody, onListener);
	}

	/**
	 * reqType is sent as a number; a successful reply replaces ServerData's searchMeasureList.
	 */
	public void searchMeasureData(String parent, String team, String stationName, String startDate, String endDate, int reqType, I_Server onListener) {
		ServerHeader.eRequestType r= ServerHeader.eRequestType.R_SEARCH_MEASURE_DATA;

		String url = BASE_URL+ ServerHeader.getURI(r);
		JSONObject jsonBody=null;
		try{
			jsonBody = new JSONObject();
			jsonBody.put("parentId",parent);
			jsonBody.put("teamId",team);
			jsonBody.put("stationName",stationName);
			jsonBody.put("startDate",startDate);
			jsonBody.put("endDate",endDate);
			jsonBody.put("reqType",reqType);
		}catch(Exception e){
			Log.w(TAG, "Exception: "+ e);
		}

		processQuery(r, url, jsonBody, onListener);
	}

	/**
	 * dataId selects one stored measurement; parseGetMeasureData writes its file under the SOR
	 * directory.
	 */
	public void getMeasureData(int data, I_Server onListener) {
		ServerHeader.eRequestType r= ServerHeader.eRequestType.R_GET_MEASURE_DATA;

		String url = BASE_URL+ ServerHeader.getURI(r);
		JSONObject jsonBody=null;
		try{
			jsonBody = new JSONObject();
			jsonBody.put("dataId",data);
		}catch(Exception e){
			Log.w(TAG, "Exception: "+ e);
		}

		processQuery(r, url, jsonBody, onListener);
	}

	/**
	 * Token-based login; as with login, the user id is stored first, and a successful result
	 * starts keep-alive.
	 */
	public void loginAuth(String userId, String token, I_Server onListener){
		ServerHeader.eRequestType r= ServerHeader.eRequestType.R_LOGIN_AUTH;

		String url = BASE_URL+ ServerHeader.getURI(r);
		JSONObject jsonBody=null;
		try{
			jsonBody = new JSONObject();
			jsonBody.put("userId",userId);
			jsonBody.put("token",token);
			setUserID(userId);
		}catch(Exception e){
			Log.w(TAG, "Exception: "+ e);
		}

		processQuery(r, url, jsonBody, onListener);
	}
	
	/**
	 * Wraps body as {"header": ..., "body": ...}, records the request on a ServerRequest, maps the
	 * type to its ApiService call and enqueues it asynchronously. Types without a case are not
	 * sent and their listener is never called. The ServerRequest captured by the callbacks, not
	 * the shared apiCall field, links each reply to its listener.
	 */
	private void processQuery(ServerHeader.eRequestType r, String url, JSONObject body,final I_Server listener) {
		JSONObject jsonParams=null;
		StringEntity entity=null;
		
		final ServerRequest sr= new ServerRequest();
		try{
			jsonParams = new JSONObject();		
			// Header fields are read at this moment, so location or user changes after the call do
			// not affect a request already built.
			setBaseHeader(jsonParams);
			
			jsonParams.put("body", body);
			// Login types log only their type, so the password or token in the body stays out of
			// the log.
			if( r == ServerHeader.eRequestType.R_LOGIN || r == ServerHeader.eRequestType.R_LOGIN_AUTH ) {
				// login requests carry credentials, so only the type is logged
				CommonUtil.LogW(TAG, "requestStr body Test : headType: " + r.toString() );
			} else {
				CommonUtil.LogW(TAG, "requestStr body Test : headType: " + r.toString() + " head: " + jsonParams.toString() + " body: " + body.toString() );
			}
			
			// This StringEntity is stored on the ServerRequest only; the bytes sent come from the
			// OkHttp RequestBody built below from the same JSON text.
			entity = new StringEntity(jsonParams.toString(), "UTF-8");
			entity.setContentType(new BasicHeader("Content-Type","application/json"));
		}catch(Exception e){
			Log.w(TAG, "Exception: "+ e);
		}
		
		sr.setRequestType(r);
		sr.setUrl(url);
		sr.setListener(listener);
		sr.setParam(entity);

		boolean isRetrofit = true;

		RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),jsonParams.toString());
		String requestStr = requestBody.toString();
		Log.w(TAG, "requestStr Test : "+requestStr);
		
		// Both software types share one endpoint; the type kept on sr decides how the reply is
		// handled.
		switch( r ) {
			case R_LOGIN:
				apiCall = apiService.login(requestBody);
				break;
			case R_GET_UPGRADE_INFO:
				apiCall = apiService.get_upgrade_info(requestBody);
				break;
			case R_GET_SOFTWARE_FIRMWARE:
			case R_GET_SOFTWARE_APP:
				apiCall = apiService.get_software(requestBody);
				break;
			case R_KEEPALIVE:
				apiCall = apiService.keepalive(requestBody);
				break;
			case R_GET_DEPT_LIST:
				apiCall = apiService.get_dept_list(requestBody);
				break;
			case R_GET_TEAM_LIST:
				apiCall = apiService.get_team_list(requestBody);
				break;
			case R_GET_STATION_INFO:
				apiCall = apiService.get_station_info(requestBody);
				break;
			case R_SEND_MEASURE_DATA:
				apiCall = apiService.send_measure_data(requestBody);
				break;
			case R_SEARCH_MEASURE_DATA:
				apiCall = apiService.search_measure_data(requestBody);
				break;
			case R_GET_MEASURE_DATA:
				apiCall = apiService.get_measure_data(requestBody);
				break;
			case R_LOGIN_AUTH:
				apiCall = apiService.loginAuth(requestBody);
				break;
		default:
			isRetrofit = false;
			break;
		}

		if( isRetrofit ) {
			apiCall.enqueue(new Callback<ResponseBody>() {
				@Override
				public void onResponse(Call<ResponseBody> call, final Response<okhttp3.ResponseBody> response) {

					try {
						// Any non-2xx status goes through processErrorData with an empty object,
						// whose missing header makes the result 8.
						if( !response.isSuccessful() ) {
							processErrorData(sr, new JSONObject());
						}
						else if( sr.getRequestType() == ServerHeader.eRequestType.R_GET_SOFTWARE_APP || sr.getRequestType() == ServerHeader.eRequestType.R_GET_SOFTWARE_FIRMWARE ) {

							// Download types are not JSON: the body is streamed to disk and
							// processData gets a null response, so their listeners receive null
							// with RESULT_SUCCESS.
							if( parseGetSoftware(response.body()) ) {
								Log.w(TAG, "Download Success");
								processData(sr, null);
							}
							else {
								Log.w(TAG, "Download Failed : " + call.toString());
								processErrorData(sr, new JSONObject());
							}
						}
						else {
							// string() reads the whole body once; a body that is not valid JSON
							// throws here, is printed by the catch below, and no listener is
							// called.
							String jsonStr = response.body().string();
							JSONObject obj = new JSONObject(jsonStr);
							// login responses may carry credentials and are not logged
							if( sr.getRequestType() != ServerHeader.eRequestType.R_LOGIN && sr.getRequestType() != ServerHeader.eRequestType.R_LOGIN_AUTH ) {
								Log.w(TAG, "Response json Test : " + jsonStr);
							}
							processData(sr, obj);
						}

					}catch( Exception e ){
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(Call<ResponseBody> call, Throwable t) {
					try {
						Log.w(TAG, "onFailure:" + call.toString());
						processErrorData(sr, new JSONObject());

					}catch( Exception e ){
						e.printStackTrace();
					}

				}
			});
		}
	}

	/**
	 * Builds the header object every request carries. Location is written as longitude;latitude
	 * using Java's double text, e.g. longitude 34.25 and latitude 12.5 give "34.25;12.5", and the
	 * zero defaults give "0.0;0.0".
	 */
	protected void setBaseHeader(JSONObject jsonParams) {
		try {
			JSONObject jsonHeader = new JSONObject();

			jsonHeader.put("userId", m_userId);
			jsonHeader.put("deviceId", m_deviceId );
			jsonHeader.put("location", m_longitude+";"+ m_latitude);
			jsonHeader.put("fVersion", m_fVersion);
			jsonHeader.put("aVersion", m_aVersion);
			jsonHeader.put("cellId", m_cellId);
			jsonHeader.put("devicetype", m_devicetype);
			jsonHeader.put("appRunningState",m_appRunningState);

			jsonParams.put("header", jsonHeader);
		} catch (Exception e) {
			Log.w(TAG, "Exception: " + e);
		}
	}
	
	/**
	 * Runs the parser for the type, which may update ServerData, then starts keep-alive after a
	 * successful login or token login, and finally passes the raw response and result code to the
	 * listener. Types without a case keep RESULT_ERROR.
	 */
	private void processData(ServerRequest request,JSONObject response) {
		ServerHeader.eRequestType reqType= request.getRequestType();
		I_Server listener= request.getListener();
		int result=RESULT_ERROR;

		switch( reqType ) {
			case R_LOGIN:
				result=parseLogin(request, response);
				break;
			case R_GET_UPGRADE_INFO:
				result=parseGetUpgradeInfo(request, response);
				break;
			case R_GET_SOFTWARE_FIRMWARE:
			case R_GET_SOFTWARE_APP:
				result=RESULT_SUCCESS;
				break;
			case R_KEEPALIVE:
				result=parseKeepAlive(request, response);
				break;
			case R_GET_DEPT_LIST:
				result=parseDeptList(request, response);
				break;
			case R_GET_TEAM_LIST:
				result=parseGetTeamList(request, response);
				break;
			case R_GET_STATION_INFO:
				result=parseGetStationInfo(request, response);
				break;
			case R_SEND_MEASURE_DATA:
				result=parseSendMeasureData(request, response);
				break;
			case R_SEARCH_MEASURE_DATA:
				result=parseSearchMeasureData(request, response);
				break;
			case R_GET_MEASURE_DATA:
				result=parseGetMeasureData(request, response);
				break;
			case R_LOGIN_AUTH:
				result=parseLoginAuth(request, response);
				break;
			default:
				break;
		}
		
		Log.w(TAG, "processData result = "+result);
		// Keep-alive is scheduled before the listener runs, so it is already pending when the
		// caller reacts to the login.
		if( result == RESULT_SUCCESS && (reqType == ServerHeader.eRequestType.R_LOGIN || reqType == ServerHeader.eRequestType.R_LOGIN_AUTH) )
			startKeepAlive();
		if(listener!=null)
			listener.onListener(request, response, result);
	}

	/**
	 * Returns header.result from a reply, or 8 when there is no header or its result is missing or
	 * not an integer.
	 */
	private int getHeaderResult(JSONObject jsonObj){
		JSONObject responseData=null;
		int result=8;

		if (jsonObj.has("header")) {
			try {
				responseData = jsonObj.getJSONObject("header");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				result = responseData.getInt("result");

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		return result;
	}
	
	/**
	 * On a zero header result, copies branch, parentId, team, teamId and userName from the body
	 * into ServerData; type and password are read only for logging, with the password masked. A
	 * body that is not an object returns 8, and a reply with no body still succeeds and leaves
	 * ServerData unchanged.
	 */
	private int parseLogin(ServerRequest request, JSONObject jsonObj) {
		Log.w(TAG, "parseLogin");
		String jsonStr="";
		int jsonInt=-1;
		JSONObject responseData=null;
		int result=getHeaderResult(jsonObj);

		if(result==RESULT_SUCCESS) {
			if (jsonObj.has("body")) {
				try {
					responseData = jsonObj.getJSONObject("body");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if( responseData == null )
					return 8;

				if (responseData.has("branch")) {
					try {
						jsonStr = responseData.getString("branch");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					Log.w(TAG, "parseLogin branch = " + jsonStr);

					ServerData.getInstance().branch = jsonStr;
				}

				if (responseData.has("parentId")) {
					try {
						jsonStr = responseData.getString("parentId");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.w(TAG, "parseLogin parentId = " + jsonStr);

					ServerData.getInstance().parentId = jsonStr;
				}

				if (responseData.has("team")) {
					try {
						jsonStr = responseData.getString("team");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.w(TAG, "parseLogin team = " + jsonStr);

					ServerData.getInstance().team = jsonStr;
				}

				if (responseData.has("teamId")) {
					try {
						jsonStr = responseData.getString("teamId");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.w(TAG, "parseLogin teamId = " + jsonStr);

					ServerData.getInstance().teamId = jsonStr;
				}

				if (responseData.has("userName")) {
					try {
						jsonStr = responseData.getString("userName");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.w(TAG, "parseLogin userName = " + jsonStr);

					ServerData.getInstance().userName = jsonStr;
				}

				if (responseData.has("type")) {
					try {
						jsonInt = responseData.getInt("type");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.w(TAG, "parseLogin type = " + jsonInt);

				}

				if (responseData.has("password")) {
					try {
						jsonStr = responseData.getString("password");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.w(TAG, "parseLogin password = ***");

				}


			}

			result = RESULT_SUCCESS;

		}

		return result;
	}

	/**
	 * Same as parseLogin for token login, except that no password field is read.
	 */
	private int parseLoginAuth(ServerRequest request, JSONObject jsonObj) {
		Log.w(TAG, "parseLoginAuth");
		String jsonStr="";
		int jsonInt=-1;
		JSONObject responseData=null;
		int result=getHeaderResult(jsonObj);

		if(result==RESULT_SUCCESS) {
			if (jsonObj.has("body")) {
				try {
					responseData = jsonObj.getJSONObject("body");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if( responseData == null )
					return 8;

				if (responseData.has("branch")) {
					try {
						jsonStr = responseData.getString("branch");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					Log.w(TAG, "parseLogin branch = " + jsonStr);

					ServerData.getInstance().branch = jsonStr;
				}

				if (responseData.has("parentId")) {
					try {
						jsonStr = responseData.getString("parentId");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.w(TAG, "parseLogin parentId = " + jsonStr);

					ServerData.getInstance().parentId = jsonStr;
				}

				if (responseData.has("team")) {
					try {
						jsonStr = responseData.getString("team");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.w(TAG, "parseLogin team = " + jsonStr);

					ServerData.getInstance().team = jsonStr;
				}

				if (responseData.has("teamId")) {
					try {
						jsonStr = responseData.getString("teamId");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.w(TAG, "parseLogin teamId = " + jsonStr);

					ServerData.getInstance().teamId = jsonStr;
				}

				if (responseData.has("userName")) {
					try {
						jsonStr = responseData.getString("userName");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.w(TAG, "parseLogin userName = " + jsonStr);

					ServerData.getInstance().userName = jsonStr;
				}

				if (responseData.has("type")) {
					try {
						jsonInt = responseData.getInt("type");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.w(TAG, "parseLogin type = " + jsonInt);

				}

			}

			result = RESULT_SUCCESS;

		}

		return result;
	}
	
	/**
	 * Stores version and filePath into ServerData for the upgrade flow; releaseNote is only
	 * logged. Fields that are absent keep their earlier ServerData values.
	 */
	private int parseGetUpgradeInfo(ServerRequest request, JSONObject jsonObj) {
		Log.w(TAG, "parseGetUpgradeInfo");
		String jsonStr="";
		JSONObject responseData=null;
		int result=getHeaderResult(jsonObj);

		if(result==RESULT_SUCCESS) {
			if (jsonObj.has("body")) {
				try {
					responseData = jsonObj.getJSONObject("body");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (responseData.has("version")) {
					try {
						jsonStr = responseData.getString("version");
						ServerData.getInstance().updateVersion = jsonStr;
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.w(TAG, "parseGetUpgradeInfo version = " + jsonStr);
				}

				if (responseData.has("releaseNote")) {
					try {
						jsonStr = responseData.getString("releaseNote");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.w(TAG, "parseGetUpgradeInfo releaseNote = " + jsonStr);
				}

				if (responseData.has("filePath")) {
					try {
						jsonStr = responseData.getString("filePath");
						ServerData.getInstance().updatePath = jsonStr;
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.w(TAG, "parseGetUpgradeInfo filePath = " + jsonStr);
				}

			}

			result = RESULT_SUCCESS;

		}

		return result;
	}
	
	private void parseGetSoftware(ServerRequest request, JSONObject jsonObj) {
		Log.w(TAG, "parseGetSoftware");

		if (jsonObj.has("body")) {
			try {
				jsonObj.getJSONObject("body");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies the response stream into the file named by ServerData.downloadApkName in 4096-byte
	 * chunks. Returns true only after the whole stream has been written and flushed; a read or
	 * write error returns false, and so does an error while closing, because an exception from the
	 * finally block replaces the pending return.
	 */
	private boolean parseGetSoftware(okhttp3.ResponseBody body) {
		boolean bReturn = false;

		try {
			File apkFile = new File(ServerData.getInstance().downloadApkName);
			InputStream inputStream = null;
			OutputStream outputStream = null;

			try {

				byte[] fileReader = new byte[4096];

				inputStream = body.byteStream();
				// FileOutputStream opens without append, so any earlier file at that path is
				// overwritten.
				outputStream = new FileOutputStream(apkFile);

				while (true) {
					int read = inputStream.read(fileReader);

					if (read == -1) {
						break;
					}

					outputStream.write(fileReader, 0, read);

				}

				outputStream.flush();

				bReturn = true;
				return bReturn;
			} catch (IOException e) {
				return bReturn;
			} finally {
				if (inputStream != null) {
					inputStream.close();
				}

				if (outputStream != null) {
					outputStream.close();
				}
			}
		} catch (IOException e) {
			return bReturn;
		}
	}

	/**
	 * Keep-alive replies carry no data; only the header result matters.
	 */
	private int parseKeepAlive(ServerRequest request, JSONObject jsonObj) {
		Log.w(TAG, "parseKeepAlive");

		return getHeaderResult(jsonObj);
	}

	/**
	 * Replaces depList with one HeadDeptData per body element, creating the list on first use. The
	 * list is cleared before parsing, so an empty array leaves it empty, and an element missing id
	 * or fullName is skipped.
	 */
	private int parseDeptList(ServerRequest request, JSONObject jsonObj) {
		Log.w(TAG, "parseDeptList");
		int result=getHeaderResult(jsonObj);

		if(result==RESULT_SUCCESS) {
			if(jsonObj.has("body")) {
				JSONArray jsonArr = null;
				try {
					jsonArr = jsonObj.getJSONArray("body");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Clearing in place means any outside reference to this list sees the new
				// contents.
				if( ServerData.getInstance().depList == null ) {
					ServerData.getInstance().depList = new ArrayList<HeadDeptData>();
				}
				else {
					ServerData.getInstance().depList.clear();

				}

				for(int i=0; i<jsonArr.length(); i++) {
					JSONObject obj = null;
					try {
						obj = jsonArr.getJSONObject(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					try {
						HeadDeptData depData = new HeadDeptData(obj.getString("id"), obj.getString("fullName"));
						ServerData.getInstance().depList.add( depData );

						Log.w(TAG, "parseDeptList i = " +i+" id = "+obj.getString("id")+" fullName =  "+obj.getString("fullName"));
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		}

		return result;
	}

	/**
	 * Replaces teamList the same way as parseDeptList; each element needs parentId, id and
	 * fullName or it is skipped.
	 */
	private int parseGetTeamList(ServerRequest request, JSONObject jsonObj) {
		Log.w(TAG, "parseGetTeamList");
		int result=getHeaderResult(jsonObj);

		if(result==RESULT_SUCCESS) {
			if(jsonObj.has("body")) {
				JSONArray jsonArr = null;
				try {
					jsonArr = jsonObj.getJSONArray("body");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if( ServerData.getInstance().teamList == null ) {
					ServerData.getInstance().teamList = new ArrayList<TeamData>();
				}
				else {
					ServerData.getInstance().teamList.clear();

				}

				for(int i=0; i<jsonArr.length(); i++) {
					JSONObject obj = null;
					try {
						obj = jsonArr.getJSONObject(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					try {
						TeamData teamData = new TeamData(obj.getString("parentId"), obj.getString("id"), obj.getString("fullName"));
						ServerData.getInstance().teamList.add( teamData );

						Log.w(TAG, "parseGetTeamList i = " +i+" parentId = "+obj.getString("parentId")+" id = "+obj.getString("id")+" fullName =  "+obj.getString("fullName"));
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		}

		return result;
	}

	/**
	 * Replaces stationList the same way; an element missing any of the nine string fields is
	 * skipped.
	 */
	private int parseGetStationInfo(ServerRequest request, JSONObject jsonObj) {
		Log.w(TAG, "parseGetStationInfo");
		int result=getHeaderResult(jsonObj);

		if(result==RESULT_SUCCESS) {

			if(jsonObj.has("body")) {
				JSONArray jsonArr = null;
				try {
					jsonArr = jsonObj.getJSONArray("body");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if( ServerData.getInstance().stationList == null ) {
					ServerData.getInstance().stationList = new ArrayList<StationData>();
				}
				else {
					ServerData.getInstance().stationList.clear();

				}

				for(int i=0; i<jsonArr.length(); i++) {
					JSONObject obj = null;
					try {
						obj = jsonArr.getJSONObject(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					try {
						StationData stationData = new StationData(obj.getString("parentId"), obj.getString("parentName"), obj.getString("teamId"), obj.getString("teamName"), obj.getString("pubId"), obj.getString("pubName"), obj.getString("parentBtsId"), obj.getString("parentBtsName"), obj.getString("devType"));
						ServerData.getInstance().stationList.add( stationData );

						Log.w(TAG, "parseGetStationInfo i = " +i+" parentId = "+obj.getString("parentId")+" parentName = "+obj.getString("parentName")+" teamId =  "+obj.getString("teamId"));
						Log.w(TAG, "parseGetStationInfo teamName = "+obj.getString("teamName")+" pubId = "+obj.getString("pubId")+" pubName =  "+obj.getString("pubName"));
						Log.w(TAG, "parseGetStationInfo parentBtsId = "+obj.getString("parentBtsId")+" parentBtsName = "+obj.getString("parentBtsName")+" devType =  "+obj.getString("devType"));
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		}

		return result;
	}

	/**
	 * Only the header result is used; the body of the reply is not read.
	 */
	private int parseSendMeasureData(ServerRequest request, JSONObject jsonObj) {
		Log.w(TAG, "parseSendMeasureData");
		int result=getHeaderResult(jsonObj);

		return result;
	}

	/**
	 * Replaces searchMeasureList with one SearchMeasureData per body element. An element missing
	 * any of the ten fields, or with a non-integer dataId or measureLocation, is skipped, because
	 * the logging before construction throws first.
	 */
	private int parseSearchMeasureData(ServerRequest request, JSONObject jsonObj) {
		Log.w(TAG, "parseSearchMeasureData");
		int result=getHeaderResult(jsonObj);

		if(result==RESULT_SUCCESS) {

			JSONArray jsonArr=null;
			try {
				jsonArr = jsonObj.getJSONArray("body");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (ServerData.getInstance().searchMeasureList == null) {
				ServerData.getInstance().searchMeasureList = new ArrayList<SearchMeasureData>();
			} else {
				ServerData.getInstance().searchMeasureList.clear();

			}
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject obj = null;
				try {
					obj = jsonArr.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					Log.w(TAG, "parseGetStationInfo i = " +i+" dataId = "+obj.getInt("dataId")+" installCode = "+obj.getString("installCode")+" stationName =  "+obj.getString("stationName"));
					Log.w(TAG, "parseGetStationInfo parentBtsName = "+obj.getString("parentBtsName")+" branchName = "+obj.getString("branchName")+" teamName =  "+obj.getString("teamName"));
					Log.w(TAG, "parseGetStationInfo devType = "+obj.getString("devType")+" measureTime = "+obj.getString("measureTime")+" donorRemote = "+obj.getString("donorRemote")+" measureLocation = "+obj.getInt("measureLocation"));

					SearchMeasureData searchData = new SearchMeasureData(obj.getInt("dataId"), obj.getString("installCode"), obj.getString("stationName"), obj.getString("parentBtsName"),obj.getString("branchName"), obj.getString("teamName"), obj.getString("measureTime"),obj.getString("devType"), obj.getString("donorRemote"), obj.getInt("measureLocation"));

					ServerData.getInstance().searchMeasureList.add( searchData );


				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}

		return result;
	}

	/**
	 * Turns each pair of hex characters into one byte, high nibble first, e.g. "1aff" gives {0x1a,
	 * (byte) 0xff}, which are 26 and -1. Expects an even-length string of hex digits; an empty
	 * string gives an empty array.
	 */
	public byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

		/**
		 * For each body element, logs its fields and events, decodes the hex file content, writes
		 * it to the SOR directory as fileName plus ".sor", then records that name in
		 * ServerData.downloadFilename. Every logged field must be present, since a missing one
		 * throws before the file is written and skips that element; with several elements, the
		 * last name recorded wins.
		 */
		private int parseGetMeasureData(ServerRequest request, JSONObject jsonObj) {
		Log.w(TAG, "parseGetMeasureData");
		int result=getHeaderResult(jsonObj);

		if(result==RESULT_SUCCESS) {

			if(jsonObj.has("body")) {
				JSONArray jsonArr = null;
				try {
					jsonArr = jsonObj.getJSONArray("body");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				for(int i=0; i<jsonArr.length(); i++) {
					JSONObject obj = null;
					try {
						obj = jsonArr.getJSONObject(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					try {
						Log.w(TAG, "parseGetMeasureData i = " +i+" measureTime = "+obj.getString("measureTime")+" checkRequest = "+obj.getInt("checkRequest")+" checkReason = "+obj.getInt("checkReason"));
						Log.w(TAG, "parseGetMeasureData repeaterId = "+obj.getString("repeaterId")+" donorRemote = "+obj.getString("donorRemote")+" measureLocation = "+obj.getInt("measureLocation"));
						Log.w(TAG, "parseGetMeasureData memo = "+obj.getString("memo")+" fileSize = "+obj.getLong("fileSize")+" fileName = "+obj.getString("fileName"));
						Log.w(TAG, "parseGetMeasureData file = "+obj.getString("file"));
						Log.w(TAG, "parseGetMeasureData eventList = "+obj.getString("eventList"));

						// optJSONArray returns null when eventList is not an array, and event
						// logging is then skipped.
						JSONArray eventListArry = obj.optJSONArray("eventList");

						if( eventListArry != null ) {

							for (int j = 0; j < eventListArry.length(); j++) {

								JSONObject ob = eventListArry.getJSONObject(j);

								Log.w(TAG, "parseGetMeasureData j = " + j + " no : " + ob.getString("no") + " etype : " + ob.getString("etype") + " distance : " + ob.getString("distance") + " km");
							}
						}

						byte[] sor = hexStringToByteArray(obj.getString("file"));

						String filePath = _Global.getInstance().getSorDir()+obj.getString("fileName")+".sor";
						File sorFile = new File(filePath);

						// Write errors are only printed; downloadFilename is still set below even
						// when the file was not written.
						try {
							FileOutputStream fos = new FileOutputStream(sorFile);
							fos.write(sor);
							fos.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}

						ServerData.getInstance().downloadFilename = obj.getString("fileName")+".sor";

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		}

		return result;
	}

		/**
		 * Logs which request failed and hands the listener the error object and its header result;
		 * both callers pass an empty object, so the listener sees result 8 and a response with no
		 * fields.
		 */
		private void processErrorData(ServerRequest request,JSONObject errorResponse) {
		ServerHeader.eRequestType reqType= request.getRequestType();
		I_Server listener= request.getListener();
		int result=getHeaderResult(errorResponse);
		
		switch( reqType ) {
			case R_LOGIN:
				Log.w(TAG, "R_LOGIN onFailure: ");
				break;
			case R_GET_UPGRADE_INFO:
				Log.w(TAG, "R_GET_UPGRADE_INFO onFailure: ");
				break;
			case R_GET_SOFTWARE_FIRMWARE:
				Log.w(TAG, "R_GET_SOFTWARE_FIRMWARE onFailure: ");
				break;
			case R_GET_SOFTWARE_APP:
				Log.w(TAG, "R_GET_SOFTWARE_APP onFailure: ");
				break;
			case R_KEEPALIVE:
				Log.w(TAG, "R_KEEPALIVE onFailure: ");
				break;
			case R_GET_DEPT_LIST:
				Log.w(TAG, "R_GET_DEPT_LIST onFailure: ");
				break;
			case R_GET_TEAM_LIST:
				Log.w(TAG, "R_GET_TEAM_LIST onFailure: ");
				break;
			case R_GET_STATION_INFO:
				Log.w(TAG, "R_GET_STATION_INFO onFailure: ");
				break;
			case R_SEND_MEASURE_DATA:
				Log.w(TAG, "R_SEND_MEASURE_DATA onFailure: ");
				break;
			case R_SEARCH_MEASURE_DATA:
				Log.w(TAG, "R_SEARCH_MEASURE_DATA onFailure: ");
				break;
			case R_GET_MEASURE_DATA:
				Log.w(TAG, "R_GET_MEASURE_DATA onFailure: ");
				break;
			case R_LOGIN_AUTH:
				Log.w(TAG, "R_LOGIN_AUTH onFailure: ");
				break;
			default:
				break;
		}

		if( listener != null ) {
			listener.onListener(request, errorResponse,result);
		}
	}

	/**
	 * True when any network reported by ConnectivityManager is in the CONNECTED state. It reads
	 * m_context, so the instance must have been created through getInstance(Context).
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivity = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null)
		{
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++)
					if (info[i].getState() == NetworkInfo.State.CONNECTED)
					{
						return true;
					}
			}
		}
		return false;
	}
}
