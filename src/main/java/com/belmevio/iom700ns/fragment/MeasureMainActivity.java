/*
 * Shows a menu of seven measurement functions for a serially connected instrument, and takes each
 * chosen function through power-up and a device check before opening its result screen. A tap
 * stores the button index in mOpmModeType. startMenu then powers one of two serial sides if needed
 * and schedules mPowerOnOtdrRunnable or mPowerOnOpmRunnable. Each runnable retries until
 * SerialClientInf yields a port, then sends the check command for the stored mode. Device replies
 * arrive as broadcasts in tdiReceiver, which either chains another check or posts a what-code to
 * pHandler; pHandler closes the shared wait popup and starts the matching activity. A separate
 * login flow uses an external auth app and a token broadcast, and the server's answer comes back
 * through onListener.
 */
package com.belmevio.iom700ns.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrivan.smartwork.OAuth.RequestService;
import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns._Global;
import com.belmevio.iom700ns.server.I_Server;
import com.belmevio.iom700ns.server.ServerData;
import com.belmevio.iom700ns.server.ServerHeader;
import com.belmevio.iom700ns.server.ServerManager;
import com.belmevio.iom700ns.server.ServerRequest;
import com.belmevio.iom700ns.service.BluetoothSerialClient;
import com.belmevio.iom700ns.service.SerialClientInf;
import com.belmevio.iom700ns.service.TDIServiceData;
import com.belmevio.iom700ns.util.CommonUtil;
import com.belmevio.iom700ns.util.DialogUtil;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnTouchListener only to play a bounce animation on the menu buttons, and
 * I_Server so ServerManager.loginAuth can report login results back through onListener.
 */
public class MeasureMainActivity extends Activity implements View.OnTouchListener, I_Server {
	private static final String TAG_CURRENT = "MeasureMainActivity ";

	private static final String TAG = MeasureMainActivity.class.getSimpleName();
	private TextView mLocation;
	private LoginDialog mLoginDialog;
	/**
	 * mIsPonOtdr and mIsLFT choose both the mode sent by mPowerOnOtdrRunnable (-1 or 1) and the
	 * req_mode extra used by pHandler for 1002 (2 or 3). Both are cleared after a launch, so the
	 * default is always a normal OTDR.
	 */
	private boolean mIsPonOtdr = false;
	private boolean mIsDeviceInfo = false;
	private boolean mIsLFT = false;

	/**
	 * One wait popup is built in onCreate through initWaitWindow and reused by every flow. The
	 * runnables and tdiReceiver call isShowing on it directly, so they rely on it having been
	 * built.
	 */
	private PopupWindow mWaitWindow = null;
	private View mWaitWindowView = null;
	private TextView mWaitWindowTextView = null;

	/**
	 * The warning dialogs are kept in fields so that showing one first dismisses any earlier
	 * instance that is still open.
	 */
	private ConfirmDialog sfpSeprateDialog = null;
	private ConfirmDialog cwdmNoDialog = null;

	/**
	 * Text appended to the hardware-check failure message that pHandler builds for what-code 1003.
	 */
	private String mLogString = "";
	/**
	 * Index of the last pressed menu button, from 0 to 6. startMenu and mPowerOnOpmRunnable both
	 * switch on it, so the button order in onCreate must match both switches.
	 */
	private int mOpmModeType = 0;
	/**
	 * -1 is a starting sentinel, so the first onChageTheme call normally applies drawables.
	 * Everywhere in this class, 0 selects the dark resources and any other value the light ones.
	 */
	private int mTheme = -1;

	/**
	 * Polls for the OTDR-side serial port. While getSerialPort(true) fails, the runnable reposts
	 * itself every 300 ms until it succeeds or onDestroy removes it.
	 */
	private Handler mPowerOnOtdrTimer = new Handler();
	private Runnable mPowerOnOtdrRunnable = new Runnable() {
		@Override
		public void run() {
			CommonUtil.LogD(TAG, TAG_CURRENT + "mPowerOnOtdrRunnable checkHwInfo");
			if (SerialClientInf.getSerialPort(true)) {
				// Port selector 1 marks the OTDR side; mPowerOnOpmRunnable uses 2 for the other
				// side.
				SerialClientInf.setUseSerialPort(1);
				CommonUtil.LogD(TAG, TAG_CURRENT + "mPowerOnOtdrRunnable1");
				if (mIsDeviceInfo) {
					SerialClientInf.checkDeviceInfo();
					mIsDeviceInfo = false;
				} else {
					// 1: LFT, -1: PON OTDR, 0: normal OTDR
					if (mIsLFT) {
						SerialClientInf.setMode(1);
					} else if (mIsPonOtdr) {
						SerialClientInf.setMode(-1);
					} else {
						SerialClientInf.setMode(0);
					}
					// The reply is expected as TDI_ACTION_RESPONSE_CHECK_HWINFO_COMPLTE.
					// tdiReceiver copies the versions from that reply and posts 1002, which opens
					// MeasurementActivity.
					SerialClientInf.checkHWInfo();
				}
				// Runs on both branches, after the device-info or HW-check command has been
				// issued.
				SerialClientInf.setOtdrPowerOn();
			} else {
				CommonUtil.LogD(TAG, TAG_CURRENT + "mPowerOnOtdrRunnable2");
				// Removing before reposting keeps at most one retry pending, even if
				// checkPowerInfo posted this runnable as well.
				mPowerOnOtdrTimer.removeCallbacks(mPowerOnOtdrRunnable);
				mPowerOnOtdrTimer.postDelayed(mPowerOnOtdrRunnable, 300);
			}
		}
	};

	/**
	 * Same polling pattern as the OTDR runnable, but for getSerialPort(false) and port selector 2.
	 * The action taken is chosen by mOpmModeType.
	 */
	private Handler mPowerOnOpmTimer = new Handler();
	private Runnable mPowerOnOpmRunnable = new Runnable() {
		@Override
		public void run() {
			CommonUtil.LogD(TAG, TAG_CURRENT + "mPowerOnOpmRunnable checkHwInfo mOpmModeType = " + mOpmModeType);
			if (SerialClientInf.getSerialPort(false)) {
				SerialClientInf.setUseSerialPort(2);
				CommonUtil.LogD(TAG, TAG_CURRENT + "mPowerOnOpmRunnable 1");
				// Cases 0 and 1 only reach this runnable when USESFP is true, because startMenu
				// sends them to the OTDR side otherwise. Cases 3 and 4 leave the wait popup
				// showing; it is closed later when a device reply reaches tdiReceiver or pHandler.
				switch (mOpmModeType) {
				case 0:
					if (CommonUtil.USESFP)
						SerialClientInf.checkOTDR();
					break;
				case 1:
					if (CommonUtil.USESFP)
						SerialClientInf.checkLFT();
					break;
				case 2:
					// SFP, red laser and source modes open their screen immediately without
					// waiting for a device reply, so the popup that checkPowerInfo showed has to
					// be closed here.
					if (mWaitWindow.isShowing()) {
						mWaitWindow.dismiss();
					}
					if (CommonUtil.USESFP) {
						checkSFP();
					} else {
						// On models without USESFP, the SFP button ends at this warning instead of
						// a screen.
						String message = "SFP 기능을\n지원하지 않는 모델 입니다.";
						DialogUtil.MessageBoxNew(MeasureMainActivity.this, getString(R.string.str_warning), message, _Global.getInstance().mTyface);
					}
					break;
				case 3:
					SerialClientInf.openOpm();
					break;
				case 4:
					SerialClientInf.checkCWDMForSpec();
					break;
				case 5:
					if (mWaitWindow.isShowing()) {
						mWaitWindow.dismiss();
					}
					Intent intent = new Intent(MeasureMainActivity.this, RedLDViewActivity.class);
					MeasureMainActivity.this.startActivityForResult(intent, 666);
					break;
				case 6:
					if (mWaitWindow.isShowing()) {
						mWaitWindow.dismiss();
					}
					Intent sourceIntent = new Intent(MeasureMainActivity.this, SourceLDViewActivity.class);
					MeasureMainActivity.this.startActivityForResult(sourceIntent, 999);
					break;

				}
			} else {
				CommonUtil.LogD(TAG, TAG_CURRENT + "mPowerOnOpmRunnable 2");
				mPowerOnOpmTimer.removeCallbacks(mPowerOnOpmRunnable);
				mPowerOnOpmTimer.postDelayed(mPowerOnOpmRunnable, 300);
			}
		}
	};

	/**
	 * Refreshes the location label every 5000 ms for as long as the activity lives. onCreate
	 * starts it after 10 ms, and onDestroy stops it.
	 */
	private Handler mLocationTimer = new Handler();
	private Runnable mLocationRunnable = new Runnable() {
		@Override
		public void run() {
			// The label is reset to the disconnected text first, so it only shows the service's
			// location string while the Bluetooth client exists and reports a connection.
			mLocation.setText("BT not connected");
			if (BluetoothSerialClient.getInstance() != null) {
				if (BluetoothSerialClient.getInstance().isConnection()) {
					mLocation.setText(TDIServiceData.getInstance().mLocatonStr);
				}
			}
			mLocationTimer.removeCallbacks(mLocationRunnable);
			mLocationTimer.postDelayed(mLocationRunnable, 5000);
		}
	};

	/**
	 * Created on the main thread, so the receivers and LoginDialog can hand UI work to it by
	 * what-code: 1002 HW info ready, 1003 HW check failed, 9999 error code in arg1, 1004 OPM
	 * ready, 1006 SFP ready, 7979 login state changed.
	 */
	private Handler pHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1002) {
				if (mWaitWindow != null) {
					if (mWaitWindow.isShowing()) {
						mWaitWindow.dismiss();
					}
				}

				// This is a lexicographic String comparison. It only orders versions correctly
				// when both strings have the same length; for example, "131220" sorts before
				// "140128" and shows the warning.
				if (_Global.getInstance().getFWVersion().compareTo("140128") < 0) {
					String message = String.format(Locale.getDefault(), getString(R.string.invalid_firmware_version) + "(%s %s %s)",
							_Global.getInstance().getHWVersion(), _Global.getInstance().getFWVersion(), _Global.getInstance().getModelName());
					DialogUtil.MessageBoxNew(MeasureMainActivity.this, getString(R.string.str_warning), message, _Global.getInstance().mTyface);
				} else {
					String.format(Locale.getDefault(), "%s(%s)", _Global.getInstance().getModelName(), _Global.getInstance().getFWVersion());
					String strTitle = "";
					// Every variant goes to MeasurementActivity with request code 777 and an empty
					// title. Only req_mode differs: 2 for PON OTDR, 3 for LFT, 0 otherwise.
					if (mIsPonOtdr) {
						Intent intent = new Intent(MeasureMainActivity.this, MeasurementActivity.class).putExtra("req_mode", 2).putExtra("req_title", strTitle);
						MeasureMainActivity.this.startActivityForResult(intent, 777);
					} else if (mIsLFT) {
						Intent intent = new Intent(MeasureMainActivity.this, MeasurementActivity.class).putExtra("req_mode", 3).putExtra("req_title", strTitle);
						MeasureMainActivity.this.startActivityForResult(intent, 777);
					} else {
						Intent intent = new Intent(MeasureMainActivity.this, MeasurementActivity.class).putExtra("req_mode", 0).putExtra("req_title", strTitle);
						MeasureMainActivity.this.startActivityForResult(intent, 777);
					}
					// Clearing both flags here means a later OTDR launch reverts to normal mode
					// unless startMenu sets them again.
					mIsPonOtdr = false;
					mIsLFT = false;
				}
			} else if (msg.what == 1003) {
				if (mWaitWindow != null) {
					if (mWaitWindow.isShowing()) {
						mWaitWindow.dismiss();
					}
				}
				// Combines the failed-check string resource with the firmware version, the model
				// and mLogString.
				String message = String.format(Locale.getDefault(), getString(R.string.failed_to_check_hw_version) + "(%s %s)\n%s", _Global.getInstance().getFWVersion(),
						_Global.getInstance().getModelName(), mLogString);
				DialogUtil.MessageBoxNew(MeasureMainActivity.this, getString(R.string.str_warning), message, _Global.getInstance().mTyface);
			} else if (msg.what == 9999) {
				// Shows only the numeric code carried in arg1.
				String message = String.format(Locale.getDefault(), "9999: " + msg.arg1);
				DialogUtil.MessageBoxNew(MeasureMainActivity.this, getString(R.string.str_warning), message, _Global.getInstance().mTyface);
			} else if (msg.what == 1004) {
				if (mWaitWindow != null) {
					if (mWaitWindow.isShowing()) {
						mWaitWindow.dismiss();
					}
				}
				// OPM and CWDM screens share request code 888.
				Intent intent = new Intent(MeasureMainActivity.this, OpmViewActivity.class);
				MeasureMainActivity.this.startActivityForResult(intent, 888);
			} else if (msg.what == 1006) {
				if (mWaitWindow != null) {
					if (mWaitWindow.isShowing()) {
						mWaitWindow.dismiss();
					}
				}
				Intent intent = new Intent(MeasureMainActivity.this, SFPViewActivity.class);
				MeasureMainActivity.this.startActivityForResult(intent, 909);
			} else if (msg.what == 7979) {
				// Refresh the login indicator
				ImageView iv = (ImageView) MeasureMainActivity.this.findViewById(R.id.measure_main_login_iv);
				TextView tv = (TextView) MeasureMainActivity.this.findViewById(R.id.measure_main_login_tv);
				String selColor = "";
				if (ServerData.getInstance().isLoginSuccess) {
					if (mTheme == 0) {
						selColor = "#ffffff";
					} else {
						selColor = "#656565";
					}
					tv.setVisibility(View.VISIBLE);
					if (mTheme == 0) {
						iv.setImageResource(R.drawable.login_icon_button);
					} else {
						iv.setImageResource(R.drawable.main_login_icon_button);
					}
					tv.setTextColor(Color.parseColor(selColor));
					tv.setText(ServerData.getInstance().userName);
				} else {
					tv.setVisibility(View.GONE);
					if (mTheme == 0) {
						iv.setImageResource(R.drawable.login_button_n);
					} else {
						iv.setImageResource(R.drawable.main_login_button_n);
					}
				}
			}
		}
	};

	/**
	 * Dynamically registered without a handler, so onReceive runs on the main thread and can touch
	 * views and dialogs directly. Each branch matches one of the actions added in
	 * registerBRReceiver; the other registered actions are ignored.
	 */
	private BroadcastReceiver tdiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_CHECK_HWINFO_COMPLTE")) {
				// The versions must be copied into _Global before 1002 is posted, because pHandler
				// reads them back from _Global for the version check and the warning text.
				_Global.getInstance().setHWVersion(TDIServiceData.getInstance().mHwVersion);
				_Global.getInstance().setFWVersion(TDIServiceData.getInstance().mFwVersion);
				_Global.getInstance().setModelName(TDIServiceData.getInstance().mModelName);
				pHandler.sendEmptyMessage(1002);
			} else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_OTDR_VIEW")) {
				mIsPonOtdr = false;
			} else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_READ_OPM_COMPLETE")) {
				pHandler.sendEmptyMessage(1004);
			} else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_OPM_VIEW")) {
				// Starts the OPM check with its wait popup, either when asked by broadcast or by
				// device reply.
				checkOpm();
			} else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_READ_SFP_COMPLETE")) {
				pHandler.sendEmptyMessage(1006);
			} else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_READ_SFP_OPM_COMPLETE")) {

				// In each READ_SFP_* branch, a nonzero mSFPWavelength stops the flow with the SFP
				// warning. Only 0 lets the next step run: here the OPM open, below the CWDM spec
				// check or the OTDR power-up.
				if (TDIServiceData.getInstance().mSFPWavelength == 0) {
					SerialClientInf.openOpm();
				} else {
					showSFPSeparatePopup();
				}

			} else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_READ_SFP_CWDM_COMPLETE")) {
				if (TDIServiceData.getInstance().mSFPWavelength == 0) {
					SerialClientInf.checkCWDMForSpec();
				} else {
					if (mWaitWindow.isShowing()) {
						mWaitWindow.dismiss();
					}
					showSFPSeparatePopup();
				}
			} else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_CHECK_CWDM_COMPLETE")) {

				if (mWaitWindow.isShowing()) {
					mWaitWindow.dismiss();
				}

				// Only the seven listed mCwdmSpec values count as a CWDM module. Any other value,
				// such as an empty string, shows the "no CWDM" warning instead of opening
				// CWDMViewActivity.
				if (!TDIServiceData.getInstance().mCwdmSpec.equals("CWDM") && !TDIServiceData.getInstance().mCwdmSpec.equals("C2761") && !TDIServiceData.getInstance().mCwdmSpec.equals("DW29")
						&& !TDIServiceData.getInstance().mCwdmSpec.equals("DW27") && !TDIServiceData.getInstance().mCwdmSpec.equals("DW55-K01") && !TDIServiceData.getInstance().mCwdmSpec.equals("DW29-K02")
						&& !TDIServiceData.getInstance().mCwdmSpec.equals("DW53-L01")) {
					showCwdmPopup();
				} else {
					Intent it = new Intent(MeasureMainActivity.this, CWDMViewActivity.class);
					MeasureMainActivity.this.startActivityForResult(it, 888);
				}
			} else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_CHECK_CWDM_OTDR_COMPLETE")) {

				// For OTDR the test is reversed: a recognised CWDM spec blocks the measurement
				// with the removal warning. Otherwise the OTDR side is used after 300 ms if it is
				// already powered. If not, it is powered and used after 3500 - 2700 = 800 ms, and
				// type -1 leaves the current popup text unchanged.
				if (!TDIServiceData.getInstance().mCwdmSpec.equals("CWDM") && !TDIServiceData.getInstance().mCwdmSpec.equals("C2761") && !TDIServiceData.getInstance().mCwdmSpec.equals("DW29")
						&& !TDIServiceData.getInstance().mCwdmSpec.equals("DW27") && !TDIServiceData.getInstance().mCwdmSpec.equals("DW55-K01") && !TDIServiceData.getInstance().mCwdmSpec.equals("DW29-K02")
						&& !TDIServiceData.getInstance().mCwdmSpec.equals("DW53-L01")) {
					if (_Global.getInstance().isPowerOn(true)) {
						checkPowerInfo(true, 300, -1);
					} else {
						_Global.getInstance().setPower(true, true);
						checkPowerInfo(true, 3500 - 2700, -1);
					}
				} else {
					showRemoveCwdmPopup();
				}
			} else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_CHECK_CWDM_LFT_COMPLETE")) {

				// Same as the OTDR branch, but it passes WORK_MEASURE_LFT, so the wait popup is
				// reshown with the LFT label.
				if (!TDIServiceData.getInstance().mCwdmSpec.equals("CWDM") && !TDIServiceData.getInstance().mCwdmSpec.equals("C2761") && !TDIServiceData.getInstance().mCwdmSpec.equals("DW29")
						&& !TDIServiceData.getInstance().mCwdmSpec.equals("DW27") && !TDIServiceData.getInstance().mCwdmSpec.equals("DW55-K01") && !TDIServiceData.getInstance().mCwdmSpec.equals("DW29-K02")
						&& !TDIServiceData.getInstance().mCwdmSpec.equals("DW53-L01")) {
					if (_Global.getInstance().isPowerOn(true)) {
						checkPowerInfo(true, 300, WORK_MEASURE_LFT);
					} else {
						_Global.getInstance().setPower(true, true);
						checkPowerInfo(true, 3500 - 2700, WORK_MEASURE_LFT);
					}
				} else {
					showRemoveCwdmPopup();
				}
			} else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_READ_SFP_OTDR_COMPLETE")) {

				// After a clean SFP read, the OTDR side is powered and checked exactly as in the
				// CWDM-OTDR branch.
				if (TDIServiceData.getInstance().mSFPWavelength == 0) {
					if (_Global.getInstance().isPowerOn(true)) {
						checkPowerInfo(true, 300, -1);
					} else {
						_Global.getInstance().setPower(true, true);
						checkPowerInfo(true, 3500 - 2700, -1);
					}
				} else {
					showSFPSeparatePopup();
				}
			} else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_READ_SFP_LFT_COMPLETE")) {

				if (TDIServiceData.getInstance().mSFPWavelength == 0) {
					if (_Global.getInstance().isPowerOn(true)) {
						checkPowerInfo(true, 300, WORK_MEASURE_LFT);
					} else {
						_Global.getInstance().setPower(true, true);
						checkPowerInfo(true, 3500 - 2700, WORK_MEASURE_LFT);
					}
				} else {
					showSFPSeparatePopup();
				}
			}
		}
	};

	/**
	 * Shows the wait popup for the given type (none for -1) and then replaces any pending run of
	 * the chosen side's runnable with one delayed by time milliseconds. Passing true for isOtdr
	 * selects the OTDR-side runnable; false selects the OPM-side one.
	 */
	private void checkPowerInfo(boolean isOtdr, int time, int type) {
		createThreadAndWaitDialog(type);
		if (isOtdr) {
			mPowerOnOtdrTimer.removeCallbacks(mPowerOnOtdrRunnable);
			mPowerOnOtdrTimer.postDelayed(mPowerOnOtdrRunnable, time);
		} else {
			mPowerOnOpmTimer.removeCallbacks(mPowerOnOpmRunnable);
			mPowerOnOpmTimer.postDelayed(mPowerOnOpmRunnable, time);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters here: onChageTheme sets mTheme before initWaitWindow reads it to colour
		// the popup, and the receiver is registered last, once the popup it dismisses exists.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.measure_main_test);
		// Each menu layout gets the bounce touch listener plus a single-click listener. The index
		// passed to menuBtnLeft must match the cases in startMenu and mPowerOnOpmRunnable.
		RelativeLayout otdrButton = (RelativeLayout) findViewById(R.id.measure_otdr_layout);
		otdrButton.setOnTouchListener(this);
		otdrButton.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				menuBtnLeft(0);

			}
		});

		RelativeLayout lftButton = (RelativeLayout) findViewById(R.id.measure_lft_layout);
		lftButton.setOnTouchListener(this);
		lftButton.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				menuBtnLeft(1);

			}
		});

		RelativeLayout sfpButton = (RelativeLayout) findViewById(R.id.measure_sfp_layout);
		sfpButton.setOnTouchListener(this);
		sfpButton.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				menuBtnLeft(2);

			}
		});

		RelativeLayout opmButton = (RelativeLayout) findViewById(R.id.measure_opm_layout);
		opmButton.setOnTouchListener(this);
		opmButton.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				menuBtnLeft(3);

			}
		});

		RelativeLayout cwdmButton = (RelativeLayout) findViewById(R.id.measure_cwdm_layout);
		cwdmButton.setOnTouchListener(this);
		cwdmButton.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				menuBtnLeft(4);

			}
		});

		RelativeLayout redButton = (RelativeLayout) findViewById(R.id.measure_red_layout);
		redButton.setOnTouchListener(this);
		redButton.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void onSingleClick(View v) {
				menuBtnLeft(5);

			}
		});

		RelativeLayout sourceButton = (RelativeLayout) findViewById(R.id.measure_source_layout);
		sourceButton.setOnTouchListener(this);
		sourceButton.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void onSingleClick(View v) {
				menuBtnLeft(6);

			}
		});

		findViewById(R.id.measure_main_login_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Like the other handlers here, it starts _Global's mMp before acting. A logged-in
				// user is offered logout; anyone else enters the external-auth login flow.
				_Global.getInstance().mMp.start();
				if (ServerData.getInstance().isLoginSuccess)
					logoutDialog();
				else
					authLogin();
			}
		});

		mLocation = (TextView) findViewById(R.id.measure_main_location);
		mLocation.setTypeface(_Global.getInstance().mTyface);
		// The first location refresh runs after 10 ms and then reschedules itself.
		mLocationTimer.postDelayed(mLocationRunnable, 10);

		onChageTheme();

		initWaitWindow();

		registerBRReceiver();

	}

	/**
	 * Redraws only when the stored theme differs from _Global's, so repeated calls with an
	 * unchanged theme cost nothing.
	 */
	private void onChageTheme() {
		int curTheme = _Global.getInstance().geTheme();
		if (mTheme != curTheme) {
			mTheme = curTheme;
			setTheme();
		}
	}

	/**
	 * Assigns a dark or light drawable to the background and to each button's frame and icon. It
	 * also colours the location label and redraws the login indicator, so it must run after
	 * setContentView.
	 */
	private void setTheme() {
		ImageView iv = (ImageView) findViewById(R.id.measure_main_bg);
		if (mTheme == 0) {
			iv.setImageResource(R.drawable.black_background_01);
		} else {
			iv.setImageResource(R.drawable.background_01);
		}

		iv = (ImageView) findViewById(R.id.measure_main_otdr_bg_iv);
		if (mTheme == 0) {
			iv.setImageResource(R.drawable.black_measure_button_bg_01);
		} else {
			iv.setImageResource(R.drawable.measure_button_bg_01);
		}
		iv = (ImageView) findViewById(R.id.measure_main_otdr_btn_iv);
		if (mTheme == 0) {
			iv.setImageResource(R.drawable.black_measure_button_point_otdr);
		} else {
			iv.setImageResource(R.drawable.measure_button_point_otdr);
		}

		iv = (ImageView) findViewById(R.id.measure_main_lft_bg_iv);
		if (mTheme == 0) {
			iv.setImageResource(R.drawable.black_measure_button_bg_01);
		} else {
			iv.setImageResource(R.drawable.measure_button_bg_01);
		}
		iv = (ImageView) findViewById(R.id.measure_main_lft_btn_iv);
		if (mTheme == 0) {
			iv.setImageResource(R.drawable.black_measure_button_point_lft);
		} else {
			iv.setImageResource(R.drawable.measure_button_point_lft);
		}

		iv = (ImageView) findViewById(R.id.measure_main_sfp_bg_iv);
		if (mTheme == 0) {
			iv.setImageResource(R.drawable.black_measure_button_bg_01);
		} else {
			iv.setImageResource(R.drawable.measure_button_bg_01);
		}
		iv = (ImageView) findViewById(R.id.measure_main_sfp_btn_iv);
		if (mTheme == 0) {
			iv.setImageResource(R.drawable.black_measure_button_point_sfp_test);
		} else {
			iv.setImageResource(R.drawable.measure_button_point_sfp_test);
		}

		iv = (ImageView) findViewById(R.id.measure_main_opm_bg_iv);
		if (mTheme == 0) {
			iv.setImageResource(R.drawable.black_measure_button_bg_01);
		} else {
			iv.setImageResource(R.drawable.measure_button_bg_01);
		}
		iv = (ImageView) findViewById(R.id.measure_main_opm_btn_iv);
		if (mTheme == 0) {
			iv.setImageResource(R.drawable.black_measure_button_point_opm);
		} else {
			iv.setImageResource(R.drawable.measure_button_point_opm);
		}

		iv = (ImageView) findViewById(R.id.measure_main_cwdm_bg_iv);
		if (mTheme == 0) {
			iv.setImageResource(R.drawable.black_measure_button_bg_01);
		} else {
			iv.setImageResource(R.drawable.measure_button_bg_01);
		}
		iv = (ImageView) findViewById(R.id.measure_main_cwdm_btn_iv);
		if (mTheme == 0) {
			iv.setImageResource(R.drawable.black_measure_button_point_cwdm);
		} else {
			iv.setImageResource(R.drawable.measure_button_point_cwdm);
		}

		iv = (ImageView) findViewById(R.id.measure_main_red_bg_iv);
		if (mTheme == 0) {
			iv.setImageResource(R.drawable.black_measure_button_bg_01);
		} else {
			iv.setImageResource(R.drawable.measure_button_bg_01);
		}
		iv = (ImageView) findViewById(R.id.measure_main_red_btn_iv);
		if (mTheme == 0) {
			iv.setImageResource(R.drawable.black_measure_button_point_red_laser);
		} else {
			iv.setImageResource(R.drawable.measure_button_point_red_laser);
		}

		iv = (ImageView) findViewById(R.id.measure_main_src_bg_iv);
		if (mTheme == 0) {
			iv.setImageResource(R.drawable.black_measure_button_bg_01);
		} else {
			iv.setImageResource(R.drawable.measure_button_bg_01);
		}
		iv = (ImageView) findViewById(R.id.measure_main_src_btn_iv);
		if (mTheme == 0) {
			iv.setImageResource(R.drawable.black_measure_button_point_source_ld);
		} else {
			iv.setImageResource(R.drawable.measure_button_point_source_ld);
		}

		TextView tv = (TextView) findViewById(R.id.measure_main_location);
		String selColor = "";
		if (mTheme == 0) {
			selColor = "#ffffff";
		} else {
			selColor = "#656565";
		}
		tv.setTextColor(Color.parseColor(selColor));

		iv = (ImageView) findViewById(R.id.measure_main_login_iv);
		TextView loginTv = (TextView) findViewById(R.id.measure_main_login_tv);
		// Same login-indicator logic as pHandler's 7979 branch and onListener: the icon plus a
		// visible user name when logged in, otherwise the plain button with the name hidden.
		if (ServerData.getInstance().isLoginSuccess) {
			loginTv.setVisibility(View.VISIBLE);
			if (mTheme == 0) {
				iv.setImageResource(R.drawable.login_icon_button);
				loginTv.setTextColor(Color.parseColor(selColor));
			} else {
				iv.setImageResource(R.drawable.main_login_icon_button);
				loginTv.setTextColor(Color.parseColor(selColor));
			}
			loginTv.setText(ServerData.getInstance().userName);
		} else {
			loginTv.setVisibility(View.GONE);
			if (mTheme == 0) {
				iv.setImageResource(R.drawable.login_button_n);
			} else {
				iv.setImageResource(R.drawable.main_login_button_n);
			}
		}
	}

	/**
	 * Type codes for createThreadAndWaitDialog, which selects the popup label. OTDR 7 and LFT 8
	 * sit apart from the 1 to 5 codes declared near onDestroy, and 0 and 6 are used there as plain
	 * literals.
	 */
	private static final int WORK_MEASURE_OTDR = 7;
	private static final int WORK_MEASURE_LFT = 8;

	/**
	 * Uses 300 ms when the chosen side is already powered. Otherwise it powers that side and waits
	 * longer: 5400 - 3300 = 2100 ms on the OPM side, or 3500 - 2700 = 800 ms on the OTDR side. For
	 * example, LFT without SFP support and with the OTDR side off sets mIsLFT, powers on, shows
	 * "Loading LFT..." and sets mode 1 after 800 ms.
	 */
	private void startMenu() {
		switch (mOpmModeType) {
		case 0:
			mIsPonOtdr = false;
			mIsLFT = false;
			mIsDeviceInfo = false;
			// With SFP support, OTDR and LFT start on the OPM side, where the runnable issues
			// checkOTDR or checkLFT. The shown code powers the OTDR side later, from tdiReceiver's
			// *_OTDR and *_LFT completion branches.
			if (CommonUtil.USESFP) {
				if (_Global.getInstance().isPowerOn(false)) {
					checkPowerInfo(false, 300, WORK_MEASURE_OTDR);
				} else {
					_Global.getInstance().setPower(false, true);
					checkPowerInfo(false, 5400 - 3300, WORK_MEASURE_OTDR);
				}
			} else {
				if (_Global.getInstance().isPowerOn(true)) {
					checkPowerInfo(true, 300, WORK_MEASURE_OTDR);
				} else {
					_Global.getInstance().setPower(true, true);
					checkPowerInfo(true, 3500 - 2700, WORK_MEASURE_OTDR);
				}
			}
			break;
		case 1:
			mIsPonOtdr = false;
			mIsLFT = true;
			mIsDeviceInfo = false;
			if (CommonUtil.USESFP) {
				if (_Global.getInstance().isPowerOn(false)) {
					checkPowerInfo(false, 300, WORK_MEASURE_LFT);
				} else {
					_Global.getInstance().setPower(false, true);
					checkPowerInfo(false, 5400 - 3300, WORK_MEASURE_LFT);
				}
			} else {
				if (_Global.getInstance().isPowerOn(true)) {
					checkPowerInfo(true, 300, WORK_MEASURE_LFT);
				} else {
					_Global.getInstance().setPower(true, true);
					checkPowerInfo(true, 3500 - 2700, WORK_MEASURE_LFT);
				}
			}
			break;
		// Cases 2 to 6 always use the OPM side and never touch the OTDR flags.
		case 2:
			if (_Global.getInstance().isPowerOn(false)) {
				checkPowerInfo(false, 300, WORK_MEASURE_SFP);
			} else {
				_Global.getInstance().setPower(false, true);
				checkPowerInfo(false, 5400 - 3300, WORK_MEASURE_SFP);
			}
			break;
		case 3:
			if (_Global.getInstance().isPowerOn(false)) {
				checkPowerInfo(false, 300, WORK_MEASURE_OPM);
			} else {
				_Global.getInstance().setPower(false, true);
				checkPowerInfo(false, 5400 - 3300, WORK_MEASURE_OPM);
			}
			break;
		case 4:
			if (_Global.getInstance().isPowerOn(false)) {
				checkPowerInfo(false, 300, WORK_MEASURE_CWDM);
			} else {
				_Global.getInstance().setPower(false, true);
				checkPowerInfo(false, 5400 - 3300, WORK_MEASURE_CWDM);
			}
			break;
		case 5:
			if (_Global.getInstance().isPowerOn(false)) {
				checkPowerInfo(false, 300, WORK_MEASURE_RED);
			} else {
				_Global.getInstance().setPower(false, true);
				checkPowerInfo(false, 5400 - 3300, WORK_MEASURE_RED);
			}
			break;
		case 6:
			if (_Global.getInstance().isPowerOn(false)) {
				checkPowerInfo(false, 300, WORK_MEASURE_SRC);
			} else {
				_Global.getInstance().setPower(false, true);
				checkPowerInfo(false, 5400 - 3300, WORK_MEASURE_SRC);
			}
			break;
		}
	}

	/**
	 * Entry point for every menu button: the index is stored before startMenu reads it.
	 */
	private void menuBtnLeft(int index) {
		_Global.getInstance().mMp.start();

		mOpmModeType = index;

		startMenu();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		int id = v.getId();
		if (action == android.view.MotionEvent.ACTION_DOWN) {
			switch (id) {
			case R.id.measure_otdr_layout:
			case R.id.measure_lft_layout:
			case R.id.measure_sfp_layout:
			case R.id.measure_opm_layout:
			case R.id.measure_cwdm_layout:
			case R.id.measure_red_layout:
			case R.id.measure_source_layout:
				RelativeLayout btn = (RelativeLayout) findViewById(id);
				Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.button_short_bounce);
				btn.startAnimation(myAnim);
				break;
			}
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports this activity to _Global with state 1 each time it comes to the foreground.
		_Global.getInstance().setAppRunningState(this, 1);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters tdiReceiver and removes the three repeating or pending runnables, so none of
		// them run against the destroyed activity's views.
		unregisterBRReceiver();
		mLocationTimer.removeCallbacks(mLocationRunnable);
		mPowerOnOtdrTimer.removeCallbacks(mPowerOnOtdrRunnable);
		mPowerOnOpmTimer.removeCallbacks(mPowerOnOpmRunnable);
	}

	private static final int WORK_MEASURE_SFP = 2;
	private static final int WORK_MEASURE_OPM = 1;
	private static final int WORK_MEASURE_CWDM = 3;
	private static final int WORK_MEASURE_RED = 4;
	private static final int WORK_MEASURE_SRC = 5;

	// type -1 shows no wait window
	private void createThreadAndWaitDialog(int type) {
		// The popup is dismissed before showAtLocation so back-to-back calls, such as
		// checkPowerInfo followed by a tdiReceiver chain, reuse one window. An unknown type shows
		// the popup with whatever text it last had.
		if (type != -1) {

			if (mWaitWindow.isShowing()) {
				mWaitWindow.dismiss();
			}
			mWaitWindow.showAtLocation(mWaitWindowView, Gravity.CENTER, 0, 0);
			switch (type) {
			case 0:
				mWaitWindowTextView.setText("HW\nChecking...");
				break;
			case WORK_MEASURE_OPM:
				mWaitWindowTextView.setText("Loading\nOPM...");
				break;
			case WORK_MEASURE_SFP:
				mWaitWindowTextView.setText("Loading\nSFP Test...");
				break;
			case WORK_MEASURE_CWDM:
				mWaitWindowTextView.setText("Loading\nCWDM...");
				break;
			case WORK_MEASURE_RED:
				mWaitWindowTextView.setText("Loading\nRed Laser...");
				break;
			case WORK_MEASURE_SRC:
				mWaitWindowTextView.setText("Loading\nSource LD...");
				break;
			case 6:
				mWaitWindowTextView.setText("Loading\nInfo...");
				break;
			case WORK_MEASURE_OTDR:
				mWaitWindowTextView.setText("Loading\nOTDR...");
				break;
			case WORK_MEASURE_LFT:
				mWaitWindowTextView.setText("Loading\nLFT...");
				break;
			}
		}
	}

	private void checkOTDR() {
		SerialClientInf.checkOTDR();
	}

	/**
	 * Shows the OPM wait label first. Models with SFP support send a check command; the others
	 * open the OPM directly.
	 */
	private void checkOpm() {
		createThreadAndWaitDialog(WORK_MEASURE_OPM);
		if (CommonUtil.USESFP) {
			SerialClientInf.checkOpm();
		} else {
			SerialClientInf.openOpm();
		}
	}

	private void checkCWDM() {
		// Models without SFP support skip the device check and open the CWDM screen directly with
		// request code 888.
		if (CommonUtil.USESFP) {
			SerialClientInf.checkCWDM();
		} else {
			Intent intent = new Intent(this, CWDMViewActivity.class);
			this.startActivityForResult(intent, 888);
		}

	}

	private void checkSFP() {
		// Request code 909 is the same one pHandler uses for 1006.
		Intent intent = new Intent(this, SFPViewActivity.class);
		this.startActivityForResult(intent, 909);
	}

	/**
	 * Built only once. The "0%" text is replaced by createThreadAndWaitDialog before the popup is
	 * shown, and the percent row stays hidden, so only the centred label and the loading image
	 * appear.
	 */
	private void initWaitWindow() {
		if (mWaitWindow == null) {
			mWaitWindowView = getLayoutInflater().inflate(R.layout.loading_progress_popup_new, null);
			mWaitWindowTextView = (TextView) mWaitWindowView.findViewById(R.id.percent_center_tv);
			mWaitWindowTextView.setTypeface(_Global.getInstance().mTyface);
			mWaitWindowTextView.setText("0%");
			mWaitWindowTextView.setVisibility(View.VISIBLE);
			LinearLayout lyt = (LinearLayout) mWaitWindowView.findViewById(R.id.percent_lyt);
			lyt.setVisibility(View.GONE);

			// A focusable, full-screen popup that blocks the menu underneath while a check runs.
			mWaitWindow = new PopupWindow(mWaitWindowView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
			mWaitWindow.setTouchable(true);
			mWaitWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			mWaitWindow.setOutsideTouchable(true);
			// Consuming ACTION_OUTSIDE stops an outside touch from dismissing the popup, even
			// though setOutsideTouchable and a background drawable are set. Only code can close
			// it.
			mWaitWindow.setTouchInterceptor(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						return true;
					} else
						return false;
				}
			});

			if (mWaitWindowView != null) {
				ImageView iv = (ImageView) mWaitWindowView.findViewById(R.id.percent_loding);
				RelativeLayout bg = (RelativeLayout) mWaitWindowView.findViewById(R.id.percent_bg);
				String selColor = "";
				String selBgColor = "";
				// Colours are fixed when the popup is built, so a later theme change does not
				// recolour it.
				if (mTheme == 0) {
					selColor = "#ffffff";
					selBgColor = "#40000000";
					iv.setImageResource(R.drawable.loading_rotate_new_black);
				} else {
					selColor = "#005a4c";
					selBgColor = "#40ffffff";
					iv.setImageResource(R.drawable.loading_rotate_new);
				}
				mWaitWindowTextView.setTextColor(Color.parseColor(selColor));
				bg.setBackgroundColor(Color.parseColor(selBgColor));
			}
		}
	}

	/**
	 * Closes the wait popup first, because the SFP flows stop here with a warning instead of
	 * reaching a result screen. The dialog fills the screen, ignores outside touches and closes on
	 * its button.
	 */
	private void showSFPSeparatePopup() {
		if (mWaitWindow != null) {
			if (mWaitWindow.isShowing()) {
				mWaitWindow.dismiss();
			}
		}

		if (sfpSeprateDialog != null) {
			sfpSeprateDialog.dismiss();
			sfpSeprateDialog = null;
		}

		sfpSeprateDialog = new ConfirmDialog(this, getString(R.string.str_warning), getString(R.string.str_warnig_sfp), _Global.getInstance().mTyface, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
				sfpSeprateDialog.dismiss();
			}
		});

		sfpSeprateDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		sfpSeprateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		sfpSeprateDialog.setCanceledOnTouchOutside(false);
		sfpSeprateDialog.show();
	}

	/**
	 * Shares the cwdmNoDialog field with showRemoveCwdmPopup, so opening either CWDM warning
	 * replaces the other.
	 */
	private void showCwdmPopup() {
		if (mWaitWindow != null) {
			if (mWaitWindow.isShowing()) {
				mWaitWindow.dismiss();
			}
		}

		if (cwdmNoDialog != null) {
			cwdmNoDialog.dismiss();
			cwdmNoDialog = null;
		}

		cwdmNoDialog = new ConfirmDialog(this, getString(R.string.str_warning), getString(R.string.str_no_cwdm), _Global.getInstance().mTyface, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
				cwdmNoDialog.dismiss();
			}
		});

		cwdmNoDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		cwdmNoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		cwdmNoDialog.setCanceledOnTouchOutside(false);
		cwdmNoDialog.show();
	}

	/**
	 * Shown when an OTDR or LFT run finds a recognised CWDM spec. Only the message differs from
	 * showCwdmPopup.
	 */
	private void showRemoveCwdmPopup() {
		if (mWaitWindow != null) {
			if (mWaitWindow.isShowing()) {
				mWaitWindow.dismiss();
			}
		}

		if (cwdmNoDialog != null) {
			cwdmNoDialog.dismiss();
			cwdmNoDialog = null;
		}

		cwdmNoDialog = new ConfirmDialog(this, getString(R.string.str_warning), getString(R.string.str_warnig_cwdm), _Global.getInstance().mTyface, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
				cwdmNoDialog.dismiss();
			}
		});

		cwdmNoDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		cwdmNoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		cwdmNoDialog.setCanceledOnTouchOutside(false);
		cwdmNoDialog.show();
	}

	private void registerBRReceiver() {
		try {
			// Registers every device action handled in tdiReceiver, plus several the receiver does
			// not branch on. Any registration exception is logged and swallowed, which leaves the
			// menu without device replies.
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.belmevio.iom700.bluetooth.ACTION_RESPONSE_BLUETOOTH_STATE");
			intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_CHECK_HWINFO_COMPLTE");
			intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_CHECK_DEVICEINFO_COMPLTE");
			intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_READ_OPM_COMPLETE");
			intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_FILE_VIEW");
			intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_OTDR_VIEW");
			intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_PON_OTDR_VIEW");
			intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_OPM_VIEW");
			intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_READ_SFP_COMPLETE");
			intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_READ_SFP_OPM_COMPLETE");
			intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_READ_SFP_CWDM_COMPLETE");
			intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_READ_SFP_OTDR_COMPLETE");
			intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_READ_SFP_LFT_COMPLETE");
			intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_CHECK_CWDM_COMPLETE");
			intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_CHECK_CWDM_OTDR_COMPLETE");
			intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_CHECK_CWDM_LFT_COMPLETE");
			intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");

			intentFilter.addAction("com.belmevio.iom700.TDI_ACTION_LOGIN");

			registerReceiver(tdiReceiver, intentFilter);
		} catch (Exception e) {
			CommonUtil.LogE(TAG, TAG_CURRENT + e);
		}
	}

	private void unregisterBRReceiver() {
		try {
			// Catches the exception Android throws when the receiver is not registered, for
			// example after a registration failure in onCreate.
			unregisterReceiver(tdiReceiver);
		} catch (Exception e) {
			CommonUtil.LogE(TAG, TAG_CURRENT + e);
		}
	}

	/**
	 * A second popup, kept apart from mWaitWindow so the login wait never overwrites a measurement
	 * label.
	 */
	private PopupWindow mAuthWaitWindow = null;
	private View mAuthWaitWindowView = null;
	private TextView mAuthWaitWindowTextView = null;

	/**
	 * Mirrors initWaitWindow but sets the fixed auth text once. The same outside-touch interceptor
	 * keeps the popup from being dismissed by the user.
	 */
	private void initAuthWaitWindow() {
		if (mAuthWaitWindow == null) {
			mAuthWaitWindowView = getLayoutInflater().inflate(R.layout.loading_progress_popup_new, null);
			mAuthWaitWindowTextView = (TextView) mAuthWaitWindowView.findViewById(R.id.percent_center_tv);
			mAuthWaitWindowTextView.setTypeface(_Global.getInstance().mTyface);
			mAuthWaitWindowTextView.setText("통합 인증\n시도 중...");
			mAuthWaitWindowTextView.setVisibility(View.VISIBLE);
			LinearLayout lyt = (LinearLayout) mAuthWaitWindowView.findViewById(R.id.percent_lyt);
			lyt.setVisibility(View.GONE);

			mAuthWaitWindow = new PopupWindow(mAuthWaitWindowView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
			mAuthWaitWindow.setTouchable(true);
			mAuthWaitWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			mAuthWaitWindow.setOutsideTouchable(true);
			mAuthWaitWindow.setTouchInterceptor(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						return true;
					} else
						return false;
				}
			});

			if (mAuthWaitWindowView != null) {
				ImageView iv = (ImageView) mAuthWaitWindowView.findViewById(R.id.percent_loding);
				RelativeLayout bg = (RelativeLayout) mAuthWaitWindowView.findViewById(R.id.percent_bg);
				String selColor = "";
				String selBgColor = "";
				if (mTheme == 0) {
					selColor = "#ffffff";
					selBgColor = "#40000000";
					iv.setImageResource(R.drawable.loading_rotate_new_black);
				} else {
					selColor = "#005a4c";
					selBgColor = "#40ffffff";
					iv.setImageResource(R.drawable.loading_rotate_new);
				}
				mAuthWaitWindowTextView.setTextColor(Color.parseColor(selColor));
				bg.setBackgroundColor(Color.parseColor(selBgColor));
			}
		}
	}

	private Handler mAuthWatingDelayTimer = new Handler();
	/**
	 * Starts one token request. It shows the auth popup, registers mMessageReceiver for
	 * "ReceivedOAuth" and asks RequestService for a token. A 3000 ms timeout is armed, and the
	 * receiver cancels it when a reply arrives first.
	 */
	private Runnable mAuthWatingDelayData = new Runnable() {
		@Override
		public void run() {
			mAuthWatingDelayTimer.removeCallbacks(mAuthWatingDelayData);

			initAuthWaitWindow();
			mAuthWaitWindow.showAtLocation(mAuthWaitWindowView, Gravity.CENTER, 0, 0);
			// Registered on the application context, so unregistering must also use the
			// application context, as mMessageReceiver does.
			getApplicationContext().registerReceiver(mMessageReceiver, new IntentFilter("ReceivedOAuth"));

			RequestService.RequestToken(MeasureMainActivity.this, "");
			// Timeout if no token response arrives
			mAuthDownloadWatingDelayTimer.postDelayed(mAuthDownloadWatingDelayData, 3000);
		}
	};

	private Handler mAuthDownloadWatingDelayTimer = new Handler();
	/**
	 * Runs when no token broadcast arrives within 3000 ms. It closes the auth popup and asks
	 * whether to retry: OK reposts the token request after 100 ms, and close falls back to the
	 * manual LoginDialog.
	 */
	private Runnable mAuthDownloadWatingDelayData = new Runnable() {
		@Override
		public void run() {
			mAuthDownloadWatingDelayTimer.removeCallbacks(mAuthDownloadWatingDelayData);

			if (mAuthWaitWindow != null) {
				if (mAuthWaitWindow.isShowing()) {
					mAuthWaitWindow.dismiss();
				}
			}

			if (authDialog != null) {
				authDialog.dismiss();
				authDialog = null;
			}

			authDialog = new ConfirmDialog(MeasureMainActivity.this, "로그인", getString(R.string.str_retry_question), getString(R.string.str_ok), getString(R.string.str_close), _Global.getInstance().mTyface, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_Global.getInstance().mMp.start();
					authDialog.dismiss();
					authDialog = null;

					mAuthWatingDelayTimer.postDelayed(mAuthWatingDelayData, 100);
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_Global.getInstance().mMp.start();
					authDialog.dismiss();
					authDialog = null;

					loginDialog();
				}
			});

			authDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
			authDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			authDialog.setCanceledOnTouchOutside(false);
			authDialog.show();
		}
	};

	/**
	 * receiveMsg and receiveYn are fields of the receiver object, so each call overwrites what the
	 * previous call left.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		String receiveMsg = "";
		boolean receiveYn = false;

		@Override
		public void onReceive(Context context, Intent intent) {

			String oAuthResult = intent.getStringExtra("OAuthResult");
			String oAuthToKen = intent.getStringExtra("OAuthToKen");
			if (mAuthWaitWindow != null) {
				if (mAuthWaitWindow.isShowing()) {
					mAuthWaitWindow.dismiss();
				}
			}

			// The timeout is cancelled and the receiver unregistered before parsing, which makes
			// each registration handle exactly one reply.
			mAuthDownloadWatingDelayTimer.removeCallbacks(mAuthDownloadWatingDelayData);
			getApplicationContext().unregisterReceiver(mMessageReceiver);
			// The token is stored even when the result marks a failure.
			ServerData.getInstance().authToken = oAuthToKen;

			// "100", "200" and "201" are error results with fixed messages, and null is another
			// failure. Anything else is parsed as JSON: {"name":"abc"} sets authID to "ABC" and
			// counts as success, while text that is not JSON fails with the parser's message.
			if (oAuthResult != null) {
				if (oAuthResult.equals("100")) {
					receiveMsg = "토큰코드 : " + oAuthResult + "\n토큰내용 : 네트워크 오류 발생.";
					receiveYn = false;
				} else if (oAuthResult.equals("200")) {
					receiveMsg = "토큰코드 : " + oAuthResult + "\n토큰내용 : 토큰값 없음.";
					receiveYn = false;
				} else if (oAuthResult.equals("201")) {
					receiveMsg = "토큰코드 : " + oAuthResult + "\n토큰내용 : 토큰값 만료.";
					receiveYn = false;
				} else {
					try {
						JSONObject recvData = new JSONObject(oAuthResult);
						ServerData.getInstance().authID = recvData.getString("name").toUpperCase();
						ServerData.getInstance().authLogin = true;
						receiveMsg = "성공";
						receiveYn = true;
					} catch (JSONException e) {
						receiveMsg = e.getMessage();
						receiveYn = false;
					}
				}
			} else {
				receiveYn = false;
				receiveMsg = "토큰코드 : " + oAuthResult + "\n토큰내용 : 토큰 데이터가 존재하지 않습니다.";
			}
			Log.i("FragmentLogin", "oAuthResult = " + oAuthResult + " receiveMsg = " + receiveMsg);

			if (receiveYn) {
				DialogUtil.Toast(MeasureMainActivity.this, "통합 인증 성공");
				// On success, the server login passes this activity as the listener, so the
				// outcome arrives in onListener as R_LOGIN_AUTH.
				ServerManager.getInstance().loginAuth(ServerData.getInstance().authID, oAuthToKen, MeasureMainActivity.this);
			} else {
				// A network error only shows a toast. Every other failure offers to open the auth
				// app, and that path finishes all activities and ends the process.
				if ("100".equals(oAuthResult)) {
					DialogUtil.Toast(MeasureMainActivity.this, "네트워크 오류 ");
				} else {
					if (authDialog != null) {
						authDialog.dismiss();
						authDialog = null;
					}

					authDialog = new ConfirmDialog(MeasureMainActivity.this, "로그인", "통합 인증 실패 하였습니다.\n현재 앱이 종료 되며 \n인증을 위해 통합 인증앱 으로\n이동 하시겠습니까?", getString(R.string.str_ok), getString(R.string.str_close), _Global.getInstance().mTyface, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent oauthIntent = getPackageManager().getLaunchIntentForPackage("com.cyrivan.smartwork.neosoauth");
							startActivity(oauthIntent);
							finishAffinity();

							System.runFinalization();
							System.exit(0);
						}
					}, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							_Global.getInstance().mMp.start();
							authDialog.dismiss();
							authDialog = null;

							loginDialog();
						}
					});

					authDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
					authDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					authDialog.setCanceledOnTouchOutside(false);
					authDialog.show();
				}
			}
		}
	};

	private ConfirmDialog mLogoutDialog = null;
	private ConfirmDialog authDialog = null;

	/**
	 * Confirming logout only changes local state: it clears the login flag, the user ID and the
	 * name, and resets the indicator. No server request is made.
	 */
	private void logoutDialog() {
		if (mLogoutDialog != null) {
			mLogoutDialog.dismiss();
			mLogoutDialog = null;
		}

		mLogoutDialog = new ConfirmDialog(this, "로그아웃", getString(R.string.str_logout_question), getString(R.string.str_yes), getString(R.string.str_no), _Global.getInstance().mTyface, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
				mLogoutDialog.dismiss();
				mLogoutDialog = null;

				ImageView iv = (ImageView) MeasureMainActivity.this.findViewById(R.id.measure_main_login_iv);
				TextView tv = (TextView) MeasureMainActivity.this.findViewById(R.id.measure_main_login_tv);
				tv.setVisibility(View.GONE);
				if (mTheme == 0) {
					iv.setImageResource(R.drawable.login_button_n);
				} else {
					iv.setImageResource(R.drawable.main_login_button_n);
				}
				ServerData.getInstance().isLoginSuccess = false;
				ServerManager.getInstance().setUserID("");
				ServerData.getInstance().userName = "";

				DialogUtil.Toast(MeasureMainActivity.this, "Logout Success");
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
				mLogoutDialog.dismiss();
				mLogoutDialog = null;
			}
		});

		mLogoutDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		mLogoutDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mLogoutDialog.setCanceledOnTouchOutside(false);
		mLogoutDialog.show();
	}

	/**
	 * Replaces any open LoginDialog and gives it pHandler, through which it can request the 7979
	 * indicator refresh.
	 */
	private void loginDialog() {
		if (mLoginDialog != null) {
			mLoginDialog.dismiss();
			mLoginDialog = null;
		}

		mLoginDialog = new LoginDialog(this, getLayoutInflater().inflate(R.layout.login_dialog, null), pHandler);
		mLoginDialog.show();
	}

	/**
	 * A null launch intent means the auth app is not installed. The dialog then offers the
	 * download page, which closes this task, or the manual login. When the app is present,
	 * confirming starts the token request after 50 ms.
	 */
	private void authLogin() {
		Intent startLink = null;
		startLink = getPackageManager().getLaunchIntentForPackage("com.cyrivan.smartwork.neosoauth");

		if (startLink == null) {
			if (mWaitWindow != null) {
				if (mWaitWindow.isShowing()) {
					mWaitWindow.dismiss();
				}
			}
			if (authDialog != null) {
				authDialog.dismiss();
				authDialog = null;
			}

			authDialog = new ConfirmDialog(MeasureMainActivity.this, "로그인", getString(R.string.str_install_app), getString(R.string.str_ok), getString(R.string.str_close), _Global.getInstance().mTyface, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_Global.getInstance().mMp.start();
					authDialog.dismiss();
					authDialog = null;

					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-download.example/Home/downLoad"));
					startActivity(intent);

					finishAffinity();
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_Global.getInstance().mMp.start();
					authDialog.dismiss();
					authDialog = null;

					loginDialog();
				}
			});

			authDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
			authDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			authDialog.setCanceledOnTouchOutside(false);
			authDialog.show();
		} else {
			if (authDialog != null) {
				authDialog.dismiss();
				authDialog = null;
			}

			authDialog = new ConfirmDialog(MeasureMainActivity.this, "로그인", "통합 인증 앱 으로\n로그인 하시겠습니까?", getString(R.string.str_ok), getString(R.string.str_close), _Global.getInstance().mTyface, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_Global.getInstance().mMp.start();
					authDialog.dismiss();
					authDialog = null;
					mAuthWatingDelayTimer.postDelayed(mAuthWatingDelayData, 50);
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_Global.getInstance().mMp.start();
					authDialog.dismiss();
					authDialog = null;

					loginDialog();
				}
			});

			authDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
			authDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			authDialog.setCanceledOnTouchOutside(false);
			authDialog.show();
		}

	}

	@Override
	public void onListener(ServerRequest request, JSONObject response, int result) {
		Log.w(TAG, "onListener request:" + request.getRequestType());
		if (request.getRequestType() == ServerHeader.eRequestType.R_LOGIN || request.getRequestType() == ServerHeader.eRequestType.R_LOGIN_AUTH) {
			if (result == 0) {
				Log.w(TAG, "onListener ServerData.getInstance().userName: " + ServerData.getInstance().userName);
				ServerData.getInstance().isLoginSuccess = true;
				DialogUtil.Toast(this, "Login Success");
			} else {
				ServerManager.getInstance().setUserID("");
				ServerData.getInstance().userName = "";
				DialogUtil.Toast(this, "Login Failed result = " + result);
			}

			String selColor = "";
			if (mTheme == 0) {
				selColor = "#ffffff";
			} else {
				selColor = "#656565";
			}
			ImageView iv = (ImageView) MeasureMainActivity.this.findViewById(R.id.measure_main_login_iv);
			TextView tv = (TextView) MeasureMainActivity.this.findViewById(R.id.measure_main_login_tv);
			if (ServerData.getInstance().isLoginSuccess) {
				tv.setVisibility(View.VISIBLE);
				if (mTheme == 0) {
					iv.setImageResource(R.drawable.login_icon_button);
					tv.setTextColor(Color.parseColor(selColor));
				} else {
					iv.setImageResource(R.drawable.main_login_icon_button);
					tv.setTextColor(Color.parseColor(selColor));
				}
				tv.setText(ServerData.getInstance().userName);
			} else {
				tv.setVisibility(View.GONE);
				if (mTheme == 0) {
					iv.setImageResource(R.drawable.login_button_n);
				} else {
					iv.setImageResource(R.drawable.main_login_button_n);
				}
			}
		}
	}

}
