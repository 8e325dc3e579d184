/*
 * Runs the app's main menu screen, where four animated buttons start a Bluetooth connection,
 * measurement, file viewing and settings, and a login icon starts authentication. Bluetooth work
 * goes through BluetoothSerialClient and SerialClientInf, and their outcomes come back as
 * broadcasts to tdiReceiver, which advances or retries the connection and updates popups built on
 * first use. Settings open only after a runnable polls for the serial port and a device-info
 * broadcast reports a firmware version at or above a threshold. When the view is created, an
 * upgrade query goes to ServerManager. Its reply in onListener either offers a download, checked
 * against this app's signatures before install, or moves on to external-app authentication, whose
 * token reply arrives in mMessageReceiver and becomes a server login.
 */
package com.belmevio.iom700ns.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrivan.smartwork.OAuth.RequestService;
import com.belmevio.iom700ns.MainIOM700;
import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns._Global;
import com.belmevio.iom700ns.adapter.BtListViewAdapter;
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

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity's back-key listener between onAttach and onDetach, the touch listener of the four
 * menu buttons, and the I_Server callback for every server request made here, so each reply is
 * handled in onListener.
 */
public class FragmentMenu extends BaseFragment implements MainIOM700.OnBackKeyPressedListener, View.OnTouchListener, I_Server
{
	private static final String TAG_CURRENT = "FragmentMenu ";
	private static final String TAG = FragmentMenu.class.getSimpleName();
	private View mLayout = null;
	private BluetoothSerialClient mClient;
	/**
	 * Address of the device last passed to connectBT; retries reuse it, and it is written to
	 * preferences under bt_address only after a bt_connected broadcast confirms the link.
	 */
	private String mSelectDeviceAddress = null;
	/**
	 * Counts retries made after bt_failed_for_first broadcasts; it is reset to 0 on success, when
	 * retries run out, and whenever a new connection starts from the list or from the saved
	 * address.
	 */
	private int mConnectRetryCount = 0;
	private PopupWindow mBtWaitWindow = null;
	private View mBtWaitWindowView = null;
	private TextView mBtWaitWindowTextView = null;
	private ListView mBTListView;
	/**
	 * Adapter holding one display string per device in the form name + three spaces + address,
	 * kept parallel to mBluetoothDevices by addDeviceToArrayAdapter.
	 */
	private BtListViewAdapter mDeviceAdapter;
	private PopupWindow mBtPopupWindow = null;
	private View mBtPopupView = null;
	/**
	 * Paired and scanned devices; the click handlers match a list row back to a device by
	 * searching the row text for the device's address.
	 */
	private LinkedList<BluetoothDevice> mBluetoothDevices = new LinkedList<BluetoothDevice>();
	private PopupWindow mWaitWindow = null;
	private View mWaitWindowView = null;
	private TextView mWaitWindowTextView = null;
	private PopupWindow mBtReConnectPopupWindow = null;
	private View mBtReConnectPopupView = null;
	/**
	 * Retry limit compared with mConnectRetryCount. While it is 0, the check mConnectRetryCount >=
	 * 0 holds on the first failure, so tdiReceiver shows the reconnect popup at once instead of
	 * retrying.
	 */
	private int CONNECT_RETRY_COUNT = 0;
	/**
	 * Stays -1 until onChageTheme first copies the global theme; 0 selects the black drawables and
	 * white text everywhere in this class, and any other value selects the light set.
	 */
	private int mTheme = -1;
	private LayoutInflater mMyInflater;
	private String mApkName = "";
	private String mLoginID = "";
	private String mLoginPassword = "";
	private SharedPreferences prefs;
	private LoginDialog mLoginDialog;
	/**
	 * Runs mPowerOnOtdrRunnable; checkPowerInfo and the runnable remove any pending copy before
	 * posting, so at most one poll is queued.
	 */
	private Handler mPowerOnOtdrTimer = new Handler();
	/**
	 * Polls every 300 ms until SerialClientInf.getSerialPort(true) succeeds, then selects serial
	 * port mode 1, requests device info and powers the unit on. The device-info request is
	 * answered by the ..._CHECK_DEVICEINFO_COMPLTE broadcast that leads to settings. There is no
	 * poll limit: it continues until a port appears or onDestroy removes the callback.
	 */
	private Runnable mPowerOnOtdrRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			CommonUtil.LogD(TAG, "FragmentMenu mPowerOnOtdrRunnable checkHwInfo");

			if (SerialClientInf.getSerialPort(true))
			{
				SerialClientInf.setUseSerialPort(1);
				CommonUtil.LogD(TAG, "FragmentMenu mPowerOnOtdrRunnable1");
				SerialClientInf.checkDeviceInfo();
				SerialClientInf.setOtdrPowerOn();
			}
			else
			{
				CommonUtil.LogD(TAG, "FragmentMenu mPowerOnOtdrRunnable2");
				mPowerOnOtdrTimer.removeCallbacks(mPowerOnOtdrRunnable);
				mPowerOnOtdrTimer.postDelayed(mPowerOnOtdrRunnable, 300);
			}
		}
	};
	private Handler mScanTimer = new Handler();
	/**
	 * Posted 3000 ms after the search button calls scanDevices, and cancels the scan through
	 * mClient, which puts a fixed length on each scan.
	 */
	private Runnable mScanRunnable = new Runnable()
	{
		public void run()
		{
			mScanTimer.removeCallbacks(mScanRunnable);
			mClient.cancelScan(getActivity());
		}
	};
	/**
	 * Handed to LoginDialog and SWDownloadDialog so they can report back on the main thread, where
	 * view access is allowed; code 8989 is accepted and ignored.
	 */
	private Handler pHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// 7979 redraws the login icon and user name from ServerData.isLoginSuccess, using the
			// same theme rules as onChageTheme and onListener.
			if (msg.what == 7979)
			{
				ImageView loginIv = (ImageView)mLayout.findViewById(R.id.fragment_menu_login_iv);
				TextView loginTv = (TextView)mLayout.findViewById(R.id.fragment_menu_login_tv);
				if (ServerData.getInstance().isLoginSuccess)
				{
					loginTv.setVisibility(View.VISIBLE);
					if (mTheme == 0)
					{
						loginIv.setImageResource(R.drawable.login_icon_button);
						loginTv.setTextColor(Color.parseColor("#ffffff"));
					}
					else
					{
						loginIv.setImageResource(R.drawable.main_login_icon_button);
						loginTv.setTextColor(Color.parseColor("#646464"));
					}

					loginTv.setText(ServerData.getInstance().userName);
				}
				else
				{
					loginTv.setVisibility(View.GONE);
					if (mTheme == 0)
						loginIv.setImageResource(R.drawable.login_button_n);
					else
						loginIv.setImageResource(R.drawable.main_login_button_n);
				}
			}
			else if (msg.what == 8989)
			{
			}
			else if (msg.what == 9999)
			{
				// 9999 starts the package download. The wait popup must be built before it is
				// shown, and the R_GET_SOFTWARE_APP branch of onListener dismisses it when the
				// reply arrives.
				ServerManager.getInstance().getSoftware("A", FragmentMenu.this);
				initWaitWindow(mMyInflater);
				mWaitWindow.showAtLocation(mWaitWindowView, Gravity.CENTER, 0, 0);
				mWaitWindowTextView.setText("Downloading");
			}
			else if (msg.what == 8888)
			{
				// 8888 starts the external authentication prompt again.
				authLogin();
			}
		}
	};
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it handles Bluetooth state,
	 * device-info completion and theme changes for the whole fragment lifetime, not only while the
	 * view is shown.
	 */
	private BroadcastReceiver tdiReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action.equals("com.belmevio.iom700.bluetooth.ACTION_RESPONSE_BLUETOOTH_STATE"))
			{
				String tdiState = intent.getStringExtra("bt_state");
				CommonUtil.LogD(TAG, "FragmentMenu -> tdiState : " + tdiState);
				// On success the wait popup closes and the retry count resets. The address is
				// saved only if a device was chosen in this session. The list popup is then
				// closed.
				if ("bt_connected".equals(tdiState))
				{
					if (mBtWaitWindow != null)
					{
						mBtWaitWindow.dismiss();
					}
					mConnectRetryCount = 0;
					if (mSelectDeviceAddress != null && !mSelectDeviceAddress.isEmpty())
					{
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("bt_address", mSelectDeviceAddress);
						editor.commit();
					}
					_Global.getInstance().setUseBTDevice(true);
					showBtListPopup(false);
				}
				else
				{
					// States other than bt_connected and bt_failed_for_first lead to no action.
					if ("bt_failed_for_first".equals(tdiState))
					{
						// When retries run out, the counter is reset and the reconnect popup
						// offers the device list again; the popup exists only if the connect
						// button already built it.
						if (mConnectRetryCount >= CONNECT_RETRY_COUNT)
						{
							if (mBtWaitWindow != null)
							{
								mBtWaitWindow.dismiss();
							}
							mConnectRetryCount = 0;
							if (mBtReConnectPopupWindow != null)
							{
								mBtReConnectPopupWindow.setAnimationStyle(R.style.popup_window_animation_left_right);
								mBtReConnectPopupWindow.update();
								mBtReConnectPopupWindow.showAtLocation(mBtReConnectPopupView, Gravity.CENTER, 0, 0);
							}
						}
						else
						{
							// A retry reconnects to the same address through connectBT, which
							// shows the wait popup again. Without an address or an adapter, it
							// falls back to the device list.
							mConnectRetryCount++;
							if (mClient != null)
							{
								BluetoothAdapter bluetoothAdapter = mClient.getBluetoohAdapter();
								if (mSelectDeviceAddress != null && bluetoothAdapter != null)
								{
									BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mSelectDeviceAddress);
									connectBT(device);
								}
								else
								{
									if (mBtWaitWindow != null)
									{
										mBtWaitWindow.dismiss();
									}
									showBtListPopup(true);
								}
							}
						}
					}
				}
			}
			else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_CHECK_DEVICEINFO_COMPLTE"))
			{
				// Copies the versions gathered by the device-info request into _Global, where the
				// following check and the warning text read them.
				_Global.getInstance().setHWVersion(TDIServiceData.getInstance().mHwVersion);
				_Global.getInstance().setFWVersion(TDIServiceData.getInstance().mFwVersion);
				_Global.getInstance().setModelName(TDIServiceData.getInstance().mModelName);

				if (mWaitWindow != null)
				{
					if (mWaitWindow.isShowing())
					{
						mWaitWindow.dismiss();
					}
				}

				// compareTo is lexicographic, which matches numeric order for equal-length digit
				// strings. So 131231 is below 140128 and shows the warning with hardware version,
				// firmware version and model, while 140128 or higher opens SettingViewActivity
				// with request code 999.
				if (_Global.getInstance().getFWVersion().compareTo("140128") < 0)
				{
					String message = String.format(Locale.getDefault(), getString(R.string.invalid_firmware_version) + "(%s %s %s)", new Object[] {
							_Global.getInstance().getHWVersion(), _Global.getInstance().getFWVersion(), _Global.getInstance().getModelName() });
					DialogUtil.MessageBoxNew(getActivity(), getString(R.string.str_warning), message, _Global.getInstance().mTyface);
				}
				else
				{
					Intent i = new Intent(getActivity(), SettingViewActivity.class);
					startActivityForResult(i, 999);
				}
			}
			else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_CHANGE_THEME"))
			{
				onChageTheme();
			}
		}
	};
	/**
	 * Wait popup shown while a token is requested from the external authentication app; it is
	 * built by initAuthWaitWindow and restyled by setTheme.
	 */
	private PopupWindow mAuthWaitWindow = null;
	private View mAuthWaitWindowView = null;
	private TextView mAuthWaitWindowTextView = null;
	private Handler mAuthWatingDelayTimer = new Handler();
	/**
	 * Starts a token request. It shows the wait popup, registers mMessageReceiver for
	 * ReceivedOAuth on the application context, asks RequestService for a token, and sets a 3000
	 * ms timeout. When the reply arrives first, the receiver removes the timeout.
	 */
	private Runnable mAuthWatingDelayData = new Runnable()
	{
		public void run()
		{
			mAuthWatingDelayTimer.removeCallbacks(mAuthWatingDelayData);
			initAuthWaitWindow();
			mAuthWaitWindow.showAtLocation(mAuthWaitWindowView, Gravity.CENTER, 0, 0);
			getActivity().getApplicationContext().registerReceiver(mMessageReceiver, new IntentFilter("ReceivedOAuth"));
			RequestService.RequestToken(getActivity(), "");
			mAuthDownloadWatingDelayTimer.postDelayed(mAuthDownloadWatingDelayData, 3000);
		}
	};
	private Handler mAuthDownloadWatingDelayTimer = new Handler();
	/**
	 * Runs when no token reply came within 3000 ms. It closes the wait popup and replaces any open
	 * auth dialog with a retry prompt: OK posts the token request again after 100 ms, and close
	 * falls back to the manual login dialog. mMessageReceiver is not unregistered here, so a late
	 * reply is still handled.
	 */
	private Runnable mAuthDownloadWatingDelayData = new Runnable()
	{
		public void run()
		{
			mAuthDownloadWatingDelayTimer.removeCallbacks(mAuthDownloadWatingDelayData);
			if (mAuthWaitWindow != null)
			{
				if (mAuthWaitWindow.isShowing())
				{
					mAuthWaitWindow.dismiss();
				}
			}
			if (authDialog != null)
			{
				authDialog.dismiss();
				authDialog = null;
			}
			authDialog = new ConfirmDialog(getActivity(), "로그인", getString(R.string.str_retry_question), getString(R.string.str_ok), getString(R.string.str_close),
					_Global.getInstance().mTyface, new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							_Global.getInstance().mMp.start();
							authDialog.dismiss();
							authDialog = null;
							mAuthWatingDelayTimer.postDelayed(mAuthWatingDelayData, 100);
						}
					}, new View.OnClickListener()
					{
						@Override

						public void onClick(View v)
						{
							_Global.getInstance().mMp.start();
							authDialog.dismiss();
							authDialog = null;
							loginDialog();
						}
					});
			// Full-screen window with a transparent background, so the dialog's own layout
			// supplies all visible framing; every ConfirmDialog in this class is set up the same
			// way.
			authDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			authDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			authDialog.setCanceledOnTouchOutside(false);
			authDialog.show();
		}
	};
	/**
	 * Handles the ReceivedOAuth reply. It unregisters itself first, so each registration takes one
	 * reply, cancels the pending timeout, and stores the token in ServerData whatever the result.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
	{
		// Fields of the receiver object, overwritten on every reply; receiveYn decides between the
		// server login and the failure prompt.
		String receiveMsg = "";
		boolean receiveYn = false;

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String oAuthResult = intent.getStringExtra("OAuthResult");
			final String oAuthToKen = intent.getStringExtra("OAuthToKen");

			if (mAuthWaitWindow != null)
			{
				if (mAuthWaitWindow.isShowing())
				{
					mAuthWaitWindow.dismiss();
				}
			}
			mAuthDownloadWatingDelayTimer.removeCallbacks(mAuthDownloadWatingDelayData);
			getActivity().getApplicationContext().unregisterReceiver(mMessageReceiver);

			ServerData.getInstance().authToken = oAuthToKen;

			// Result strings 100, 200 and 201 map to fixed error messages. Any other non-null
			// result is parsed as JSON, and its name field, upper-cased, becomes
			// ServerData.authID. Malformed JSON or a missing name counts as a failure, with the
			// exception message as text.
			if (oAuthResult != null)
			{
				if (oAuthResult.equals("100"))
				{
					receiveMsg = "토큰코드 : " + oAuthResult + "\n" + "토큰내용 : " + "네트워크 오류 발생.";
					receiveYn = false;
				}


				else if(oAuthResult.equals("200"))
				{
					receiveMsg = "토큰코드 : " + oAuthResult + "\n" + "토큰내용 : " + "토큰값 없음.";
					receiveYn = false;
				}
				else if(oAuthResult.equals("201"))
				{
					receiveMsg = "토큰코드 : " + oAuthResult + "\n" + "토큰내용 : " + "토큰값 만료.";
					receiveYn = false;
				}
				else
				{
					try
					{
						JSONObject recvData = new JSONObject(oAuthResult);

						ServerData.getInstance().authID = recvData.getString("name").toUpperCase();
						ServerData.getInstance().authLogin = true;
						receiveMsg = "성공";
						receiveYn = true;
					}
					catch (JSONException e)
					{
						receiveMsg = e.getMessage();
						receiveYn = false;
					}
				}
			}
			else
			{
				receiveYn = false;
				receiveMsg = "토큰코드 : " + oAuthResult +
						"\n" + "토큰내용 : " + "토큰 데이터가 존재하지 않습니다.";
			}
			Log.i("FragmentLogin", "oAuthResult = " + oAuthResult + " receiveMsg = " + receiveMsg);

			// On success, the server login uses the upper-cased name and the token, and its reply
			// arrives in onListener. Result 100 only shows a toast. Other failures offer either to
			// leave for the authentication app or to use manual login.
			if (receiveYn)
			{
				DialogUtil.Toast(getActivity(), "통합 인증 성공");
				ServerManager.getInstance().loginAuth(ServerData.getInstance().authID, oAuthToKen, FragmentMenu.this);
			}
			else
			{
				if ("100".equals(oAuthResult))
				{
					DialogUtil.Toast(getActivity(), "네트워크 오류 ");
				}
				else
				{

					if (authDialog != null)
					{
						authDialog.dismiss();
						authDialog = null;
					}
					authDialog = new ConfirmDialog(getActivity(), "로그인", "통합 인증 실패 하였습니다.\n현재 앱이 종료 되며 \n인증을 위해 통합 인증앱 으로\n이동 하시겠습니까?", getString(R.string.str_ok), getString(R.string.str_close), _Global.getInstance().mTyface, new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Opens the authentication app, then finishAffinity closes this task's
							// activities and System.exit ends the process, so no state kept here
							// survives the choice.
							Intent oauthIntent = getActivity().getPackageManager().getLaunchIntentForPackage("com.cyrivan.smartwork.neosoauth");
							startActivity(oauthIntent);
							getActivity().finishAffinity();
							System.runFinalization();
							System.exit(0);
						}
					}, new View.OnClickListener()
					{
						@Override

						public void onClick(View v)
						{
							_Global.getInstance().mMp.start();
							authDialog.dismiss();
							authDialog = null;
							loginDialog();
						}
					});
					authDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					authDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
					authDialog.setCanceledOnTouchOutside(false);
					authDialog.show();
				}
			}
		}
	};
	/**
	 * Logout confirmation; it is replaced, never stacked, each time logoutDialog runs.
	 */
	private ConfirmDialog mLogoutDialog = null;
	/**
	 * Shared by every authentication prompt in this class; each one dismisses and nulls the
	 * previous dialog first, so only one is on screen and button handlers can clear it.
	 */
	private ConfirmDialog authDialog = null;

	/**
	 * Re-skins only when the global theme differs from the cached one, but always redraws the
	 * login icon, because login state can change without a theme change. Called from onCreateView,
	 * onResume and the theme broadcast, and it reads views from mLayout, so it needs the view to
	 * have been created.
	 */
	private void onChageTheme()
	{
		int curTheme = _Global.getInstance().geTheme();
		if (mTheme != curTheme)
		{
			mTheme = curTheme;
			setTheme();
		}

		ImageView loginIv = (ImageView)mLayout.findViewById(R.id.fragment_menu_login_iv);
		TextView loginTv = (TextView)mLayout.findViewById(R.id.fragment_menu_login_tv);
		if (ServerData.getInstance().isLoginSuccess)
		{
			loginTv.setVisibility(View.VISIBLE);
			if (mTheme == 0)
			{
				loginIv.setImageResource(R.drawable.login_icon_button);
				loginTv.setTextColor(Color.parseColor("#ffffff"));
			}
			else
			{
				loginIv.setImageResource(R.drawable.main_login_icon_button);
				loginTv.setTextColor(Color.parseColor("#646464"));
			}

			loginTv.setText(ServerData.getInstance().userName);
		}
		else
		{
			loginTv.setVisibility(View.GONE);
			if (mTheme == 0)
				loginIv.setImageResource(R.drawable.login_button_n);
			else
				loginIv.setImageResource(R.drawable.main_login_button_n);
		}
	}

	/**
	 * Applies mTheme to the menu background and to every popup already built. Popups built later
	 * take the theme in their own init methods, which repeat these rules, so a change to a
	 * drawable or colour must be made in both places.
	 */
	private void setTheme()
	{
		ImageView iv;
		if (mLayout != null)
		{
			iv = (ImageView)mLayout.findViewById(R.id.fragment_menu_bg);
			if (mTheme == 0)
				iv.setImageResource(R.drawable.black_background_01);
			else
				iv.setImageResource(R.drawable.background_01);

			iv = (ImageView)mLayout.findViewById(R.id.fragment_menu_left_main);
			if (mTheme == 0)
				iv.setImageResource(R.drawable.black_main_background_02);
			else
				iv.setImageResource(R.drawable.main_background_02);
		}

		String selColor;
		String selBgColor;
		// Each popup is restyled only if its view exists; a popup not yet built is skipped and
		// gets the theme when it is created.
		if (mBtReConnectPopupView != null)
		{
			iv = (ImageView)mBtReConnectPopupView.findViewById(R.id.bt_failed_popup_bg);
			if (mTheme == 0)
				iv.setImageResource(R.drawable.black_background_01);
			else
				iv.setImageResource(R.drawable.background_01);
			iv = (ImageView)mBtReConnectPopupView.findViewById(R.id.bt_failed_popup_menu_bg);
			if (mTheme == 0)
				iv.setImageResource(R.drawable.black_main_background_03);
			else
				iv.setImageResource(R.drawable.otdr_menu_background_01);
			iv = (ImageView)mBtReConnectPopupView.findViewById(R.id.bt_failed_popup_menu_line_iv);
			if (mTheme == 0)
				iv.setImageResource(R.drawable.black_otdr_menu_line_01);
			else
				iv.setImageResource(R.drawable.otdr_menu_line_01);
			iv = (ImageView)mBtReConnectPopupView.findViewById(R.id.bt_failed_popup_connect_bg_iv);
			if (mTheme == 0)
				iv.setImageResource(R.drawable.black_main_list_button_n);
			else
				iv.setImageResource(R.drawable.otdr_list_button_p);
			Button bv = (Button)mBtReConnectPopupView.findViewById(R.id.bt_failed_search_btn);
			if (mTheme == 0)
			{
				bv.setBackgroundResource(R.drawable.select_popup_button_black);
				bv.setTextColor(getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
			}
			else
			{
				bv.setBackgroundResource(R.drawable.select_popup_button);
				bv.setTextColor(getResources().getColorStateList(R.drawable.select_popup_button_tex));
			}

			TextView tv = (TextView)mBtReConnectPopupView.findViewById(R.id.bt_failed_tv);
			if (mTheme == 0)
				selColor = "#ffffff";
			else
				selColor = "#646464";
			tv.setTextColor(Color.parseColor(selColor));
		}

		// The three loading popups share one layout and get the same text colour and
		// semi-transparent background (alpha 0x40) for each theme.
		if (mBtWaitWindowView != null)
		{
			iv = (ImageView)mBtWaitWindowView.findViewById(R.id.percent_loding);
			RelativeLayout bg = (RelativeLayout)mBtWaitWindowView.findViewById(R.id.percent_bg);
			if (mTheme == 0)
			{
				selColor = "#ffffff";
				selBgColor = "#40000000";
				iv.setImageResource(R.drawable.loading_rotate_new_black);
			}
			else
			{
				selColor = "#005a4c";
				selBgColor = "#40ffffff";
				iv.setImageResource(R.drawable.loading_rotate_new);
			}
			mBtWaitWindowTextView.setTextColor(Color.parseColor(selColor));
			bg.setBackgroundColor(Color.parseColor(selBgColor));
		}

		if (mWaitWindowView != null)
		{
			iv = (ImageView)mWaitWindowView.findViewById(R.id.percent_loding);
			RelativeLayout bg = (RelativeLayout)mWaitWindowView.findViewById(R.id.percent_bg);
			if (mTheme == 0)
			{
				selColor = "#ffffff";
				selBgColor = "#40000000";
				iv.setImageResource(R.drawable.loading_rotate_new_black);
			}
			else
			{
				selColor = "#005a4c";
				selBgColor = "#40ffffff";
				iv.setImageResource(R.drawable.loading_rotate_new);
			}
			mWaitWindowTextView.setTextColor(Color.parseColor(selColor));
			bg.setBackgroundColor(Color.parseColor(selBgColor));
		}

		// The test is on mBtPopupWindow but mBtPopupView is read; showBtConnectionPopup sets the
		// two together.
		if (mBtPopupWindow != null)
		{
			iv = (ImageView)mBtPopupView.findViewById(R.id.bt_popup_bg);
			if (mTheme == 0)
				iv.setImageResource(R.drawable.black_background_01);
			else
				iv.setImageResource(R.drawable.background_01);
			iv = (ImageView)mBtPopupView.findViewById(R.id.bt_popup_menu_bg);
			if (mTheme == 0)
				iv.setImageResource(R.drawable.black_main_background_03);
			else
				iv.setImageResource(R.drawable.otdr_menu_background_01);
			iv = (ImageView)mBtPopupView.findViewById(R.id.bt_popup_menu_line_iv);
			if (mTheme == 0)
				iv.setImageResource(R.drawable.black_otdr_menu_line_01);
			else
				iv.setImageResource(R.drawable.otdr_menu_line_01);
			iv = (ImageView)mBtPopupView.findViewById(R.id.bt_popup_connect_bg_iv);
			if (mTheme == 0)
				iv.setImageResource(R.drawable.black_main_list_button_n);
			else
				iv.setImageResource(R.drawable.otdr_list_button_p);
			Button bv = (Button)mBtPopupView.findViewById(R.id.bt_list_search_btn);
			if (mTheme == 0)
			{
				bv.setBackgroundResource(R.drawable.select_popup_button_black);
				bv.setTextColor(getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
			}
			else
			{
				bv.setBackgroundResource(R.drawable.select_popup_button);
				bv.setTextColor(getResources().getColorStateList(R.drawable.select_popup_button_tex));
			}
		}

		if (mAuthWaitWindowView != null)
		{
			iv = (ImageView)mAuthWaitWindowView.findViewById(R.id.percent_loding);
			RelativeLayout bg = (RelativeLayout)mAuthWaitWindowView.findViewById(R.id.percent_bg);
			if (mTheme == 0)
			{
				selColor = "#ffffff";
				selBgColor = "#40000000";
				iv.setImageResource(R.drawable.loading_rotate_new_black);
			}
			else
			{
				selColor = "#005a4c";
				selBgColor = "#40ffffff";
				iv.setImageResource(R.drawable.loading_rotate_new);
			}
			mAuthWaitWindowTextView.setTextColor(Color.parseColor(selColor));
			bg.setBackgroundColor(Color.parseColor(selBgColor));
		}
	}

	/**
	 * Returns null when there is no container, leaving mLayout unset. Otherwise it wires the
	 * buttons, applies the theme, adjusts the power flag, opens the serial port when power is on,
	 * and starts the upgrade check whose reply leads to login.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View result = null;
		final LayoutInflater myInflater;

		if (container == null)
		{
			return null;
		}

		// Kept in mMyInflater because popups and dialogs are later built from callbacks that have
		// no inflater argument.
		myInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMyInflater = myInflater;
		result = myInflater.inflate(R.layout.fragment_menu_iom700, container, false);

		mLayout = result;

		ImageView connectBtn = (ImageView)mLayout.findViewById(R.id.fragment_menu_connect_btn);
		connectBtn.setOnTouchListener(this);
		connectBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each click handler in this class first starts _Global's mMp player.
				_Global.getInstance().mMp.start();
				// Order matters: mClient is fetched and the list, wait and reconnect popups are
				// built before enableBluetooth, whose callback may connect or show these popups
				// right away.
				initBluetooth();
				showBtConnectionPopup(myInflater);
				initBtWaitWindow(myInflater);
				initBtReconnectWindow(myInflater);

				_Global.getInstance().setUseBTDevice(true);
				enableBluetooth();
			}
		});
		ImageView measureBtn = (ImageView)mLayout.findViewById(R.id.fragment_menu_measure_btn);
		measureBtn.setOnTouchListener(this);
		measureBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				_Global.getInstance().mMp.start();
				Intent intent = new Intent(getActivity(), MeasureMainActivity.class);
				startActivity(intent);
			}
		});
		ImageView viewerBtn = (ImageView)mLayout.findViewById(R.id.fragment_menu_viewer_btn);
		viewerBtn.setOnTouchListener(this);
		viewerBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				_Global.getInstance().mMp.start();
				Intent intent = new Intent(getActivity(), FileViewActivity.class).putExtra("view_mode", 1);
				startActivity(intent);
			}
		});
		ImageView settingBtn = (ImageView)mLayout.findViewById(R.id.fragment_menu_setting_btn);
		settingBtn.setOnTouchListener(this);
		settingBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				_Global.getInstance().mMp.start();
				// The wait popup is built here because createThreadAndWaitDialog shows it without
				// a null check. If power is already on, polling starts after 300 ms; otherwise
				// power is switched on first and polling waits 800 ms.
				initWaitWindow(myInflater);

				if (_Global.getInstance().isPowerOn(true))
				{
					checkPowerInfo(300);
				}
				else
				{
					_Global.getInstance().setPower(true, true);
					checkPowerInfo(800);
				}
			}
		});
		// The login icon toggles: when logged in it asks about logout, otherwise it starts
		// external authentication.
		mLayout.findViewById(R.id.fragment_menu_login_iv).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				_Global.getInstance().mMp.start();
				if (ServerData.getInstance().isLoginSuccess)
					logoutDialog();
				else
					authLogin();
			}
		});
		// Sets the theme and login icon before the first draw, because mTheme is still -1 at this
		// point.
		onChageTheme();
		_Global.getInstance().setPower(false, true);
		if (_Global.getInstance().isPowerOn(false))
		{
			SerialClientInf.getSerialPort(false);
		}
		// The upgrade check runs every time the view is created; both its success and failure
		// replies may go on to authLogin.
		ServerManager.getInstance().getUpgradeInfo("A", this);

		return result;
	}

	/**
	 * True only when an active network exists and reports itself connected; a null active network
	 * gives false.
	 */
	public boolean isConnectingToInternet()
	{
		ConnectivityManager cm = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Clears itself as the listener so the activity's onBackPressed takes its default path instead
	 * of calling back here, then registers itself again.
	 */
	@Override
	public void onBack()
	{
		MainIOM700 myActivity = (MainIOM700)getActivity();
		myActivity.setOnBackKeyPressedListener(null);
		myActivity.onBackPressed();
		myActivity.setOnBackKeyPressedListener(this);
	}

	@Override
	public void onAttach(Activity activity)
	{
		// Registered as soon as the host activity is known, which requires the host to be a
		// MainIOM700; the cast fails with any other activity.
		super.onAttach(activity);
		((MainIOM700)activity).setOnBackKeyPressedListener(this);
	}

	@Override
	public void onDetach()
	{
		// Clears the back-key listener so the activity stops calling into a detached fragment.
		super.onDetach();
		((MainIOM700)getActivity()).setOnBackKeyPressedListener(null);
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The receiver is registered here, before any view exists, so broadcasts can arrive before
		// onCreateView has set mLayout.
		registerBRReceiver();
	}

	@Override
	public void onDestroy()
	{
		CommonUtil.LogD(TAG, "onDestroy");
		// Unregisters the broadcasts and removes the pending scan-cancel and power-poll callbacks
		// so neither runs after the fragment is destroyed; the authentication timers are not
		// touched here.
		unregisterBRReceiver();
		super.onDestroy();
		mScanTimer.removeCallbacks(mScanRunnable);
		mPowerOnOtdrTimer.removeCallbacks(mPowerOnOtdrRunnable);
	}

	/**
	 * Bounces only the four menu buttons on ACTION_DOWN. It returns false so the touch is not
	 * consumed and the click listener still fires.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		int action = event.getAction();
		int id = v.getId();
		if (action == MotionEvent.ACTION_DOWN)
		{
			if (mLayout != null)
			{
				switch (id)
				{
					case R.id.fragment_menu_connect_btn:
					case R.id.fragment_menu_measure_btn:
					case R.id.fragment_menu_viewer_btn:
					case R.id.fragment_menu_setting_btn:
						ImageView btn = (ImageView)mLayout.findViewById(id);
						Animation myAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.button_bounce);
						btn.startAnimation(myAnim);
						break;
				}
			}
		}
		return false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		onChageTheme();
	}

	/**
	 * Returns the installed version name, or null when the package lookup fails.
	 */
	private String getVersionName(Context context)
	{
		String s = null;
		try
		{
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			s = pi.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}

		return s;
	}

	/**
	 * Accepts a downloaded archive only if it parses, declares this app's package name, and
	 * carries the same set of signing certificates as the installed app. Comparing sets ignores
	 * order and duplicates. Any missing package, name or signature yields false.
	 */
	private boolean isSignedLikeThisApp(File file)
	{
		PackageManager pm = getActivity().getPackageManager();
		String ownPackage = getActivity().getPackageName();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0 || !ownPackage.equals(archive.packageName))
			return false;
		try
		{
			PackageInfo own = pm.getPackageInfo(ownPackage, PackageManager.GET_SIGNATURES);
			if (own.signatures == null || own.signatures.length == 0)
				return false;
			// Example: if the archive is signed by the same single certificate as the installed
			// app, both sets hold one equal Signature and the result is true; an extra or
			// different certificate makes the sets unequal.
			return new HashSet<Signature>(Arrays.asList(own.signatures)).equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	/**
	 * Copies the stored login ID from prefs into mLoginID; a missing key gives an empty string.
	 */
	private void getID()
	{
		String loginStr = prefs.getString("login_id", "");
		if (!loginStr.isEmpty())
			mLoginID = loginStr;
		else
			mLoginID = "";
	}

	/**
	 * Copies the stored password from prefs into mLoginPassword; a missing key gives an empty
	 * string.
	 */
	private void getPassword()
	{
		String loginPassStr = prefs.getString("login_pass", "");
		if (!loginPassStr.isEmpty())
			mLoginPassword = loginPassStr;
		else
			mLoginPassword = "";
	}

	/**
	 * Needs initWaitWindow to have run first. The popup is dismissed before being shown so it
	 * appears again with the new text even if it was already up.
	 */
	private void createThreadAndWaitDialog()
	{
		if (mWaitWindow.isShowing())
		{
			mWaitWindow.dismiss();
		}
		mWaitWindow.showAtLocation(mWaitWindowView, Gravity.CENTER, 0, 0);
		mWaitWindowTextView.setText("Loading\nInfo...");
	}

	/**
	 * Shows the wait popup, then schedules the power-on poll; removing pending callbacks first
	 * keeps repeated taps from queuing several polls.
	 */
	private void checkPowerInfo(int time)
	{
		createThreadAndWaitDialog();

		mPowerOnOtdrTimer.removeCallbacks(mPowerOnOtdrRunnable);
		mPowerOnOtdrTimer.postDelayed(mPowerOnOtdrRunnable, time);
	}

	/**
	 * The popup is built once and reused on later calls. It fills the screen, and its interceptor
	 * consumes ACTION_OUTSIDE, so touching outside does not dismiss it.
	 */
	private void initWaitWindow(LayoutInflater myInflater)
	{
		if (mWaitWindow == null)
		{
			mWaitWindowView = myInflater.inflate(R.layout.loading_progress_popup_new, null, false);
			mWaitWindowTextView = (TextView)mWaitWindowView.findViewById(R.id.percent_center_tv);
			mWaitWindowTextView.setTypeface(_Global.getInstance().mTyface);
			mWaitWindowTextView.setText("0%");
			mWaitWindowTextView.setVisibility(View.VISIBLE);
			// The percent row is hidden, so only the centre text serves as a status label such as
			// Loading or Downloading.
			LinearLayout percentLayout = (LinearLayout)mWaitWindowView.findViewById(R.id.percent_lyt);
			percentLayout.setVisibility(View.GONE);

			mWaitWindow = new PopupWindow(mWaitWindowView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
			mWaitWindow.setTouchable(true);
			mWaitWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			mWaitWindow.setOutsideTouchable(true);
			mWaitWindow.setTouchInterceptor(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
					{
						return true;
					}
					return false;
				}
			});

			if (mWaitWindowView != null)
			{
				ImageView iv = (ImageView)mWaitWindowView.findViewById(R.id.percent_loding);
				RelativeLayout bg = (RelativeLayout)mWaitWindowView.findViewById(R.id.percent_bg);
				String selColor;
				String selBgColor;
				if (mTheme == 0)
				{
					selColor = "#ffffff";
					selBgColor = "#40000000";
					iv.setImageResource(R.drawable.loading_rotate_new_black);
				}
				else
				{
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
	 * Same layout and outside-touch handling as initWaitWindow. setFocusable(false) overrides the
	 * focusable flag given to the constructor.
	 */
	private void initBtWaitWindow(LayoutInflater myInflater)
	{
		if (mBtWaitWindow == null)
		{
			mBtWaitWindowView = myInflater.inflate(R.layout.loading_progress_popup_new, null, false);
			mBtWaitWindowTextView = (TextView)mBtWaitWindowView.findViewById(R.id.percent_center_tv);
			mBtWaitWindowTextView.setTypeface(_Global.getInstance().mTyface);
			mBtWaitWindowTextView.setText("0%");
			mBtWaitWindowTextView.setVisibility(View.VISIBLE);
			LinearLayout percentLayout = (LinearLayout)mBtWaitWindowView.findViewById(R.id.percent_lyt);
			percentLayout.setVisibility(View.GONE);

			mBtWaitWindow = new PopupWindow(mBtWaitWindowView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
			mBtWaitWindow.setTouchable(true);
			mBtWaitWindow.setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
			mBtWaitWindow.setFocusable(false);
			mBtWaitWindow.setOutsideTouchable(true);
			mBtWaitWindow.setTouchInterceptor(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
					{
						return true;
					}
					return false;
				}
			});

			if (mBtWaitWindowView != null)
			{
				ImageView iv = (ImageView)mBtWaitWindowView.findViewById(R.id.percent_loding);
				RelativeLayout bg = (RelativeLayout)mBtWaitWindowView.findViewById(R.id.percent_bg);
				String selColor;
				String selBgColor;
				if (mTheme == 0)
				{
					selColor = "#ffffff";
					selBgColor = "#40000000";
					iv.setImageResource(R.drawable.loading_rotate_new_black);
				}
				else
				{
					selColor = "#005a4c";
					selBgColor = "#40ffffff";
					iv.setImageResource(R.drawable.loading_rotate_new);
				}
				mBtWaitWindowTextView.setTextColor(Color.parseColor(selColor));
				bg.setBackgroundColor(Color.parseColor(selBgColor));
			}
		}
	}

	/**
	 * The popup is built once, but the button and message texts are set again on every call.
	 */
	private void initBtReconnectWindow(LayoutInflater myInflater)
	{
		if (mBtReConnectPopupWindow == null)
		{
			View popupView = myInflater.inflate(R.layout.bluetooth_failed_popup_new, null);
			mBtReConnectPopupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
			mBtReConnectPopupView = popupView;
			mBtReConnectPopupWindow.setTouchable(true);
			mBtReConnectPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			mBtReConnectPopupWindow.setOutsideTouchable(true);
			mBtReConnectPopupWindow.setTouchInterceptor(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
					{
						return true;
					}
					return false;
				}
			});

			TextView bt_failed_tv = (TextView)popupView.findViewById(R.id.bt_failed_tv);
			bt_failed_tv.setTypeface(_Global.getInstance().mTyface);
			bt_failed_tv.setText(getString(R.string.try_to_reconnect));
			Button searchBtn = (Button)popupView.findViewById(R.id.bt_failed_search_btn);
			// Reconnect closes this popup and reopens the device list, where the user can scan
			// again or choose a device.
			searchBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					_Global.getInstance().mMp.start();
					mBtReConnectPopupWindow.dismiss();
					showBtListPopup(true);
				}
			});
			searchBtn.setTypeface(_Global.getInstance().mTyface);
			if (mBtReConnectPopupView != null)
			{
				ImageView iv = (ImageView)mBtReConnectPopupView.findViewById(R.id.bt_failed_popup_bg);
				if (mTheme == 0)
					iv.setImageResource(R.drawable.black_background_01);
				else
					iv.setImageResource(R.drawable.background_01);
				iv = (ImageView)mBtReConnectPopupView.findViewById(R.id.bt_failed_popup_menu_bg);
				if (mTheme == 0)
					iv.setImageResource(R.drawable.black_main_background_03);
				else
					iv.setImageResource(R.drawable.otdr_menu_background_01);
				iv = (ImageView)mBtReConnectPopupView.findViewById(R.id.bt_failed_popup_menu_line_iv);
				if (mTheme == 0)
					iv.setImageResource(R.drawable.black_otdr_menu_line_01);
				else
					iv.setImageResource(R.drawable.otdr_menu_line_01);
				iv = (ImageView)mBtReConnectPopupView.findViewById(R.id.bt_failed_popup_connect_bg_iv);
				if (mTheme == 0)
					iv.setImageResource(R.drawable.black_main_list_button_n);
				else
					iv.setImageResource(R.drawable.otdr_list_button_p);
				Button bv = (Button)mBtReConnectPopupView.findViewById(R.id.bt_failed_search_btn);
				if (mTheme == 0)
				{
					bv.setBackgroundResource(R.drawable.select_popup_button_black);
					bv.setTextColor(getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
				}
				else
				{
					bv.setBackgroundResource(R.drawable.select_popup_button);
					bv.setTextColor(getResources().getColorStateList(R.drawable.select_popup_button_tex));
				}

				TextView tv = (TextView)mBtReConnectPopupView.findViewById(R.id.bt_failed_tv);
				String selColor;
				if (mTheme == 0)
					selColor = "#ffffff";
				else
					selColor = "#646464";
				tv.setTextColor(Color.parseColor(selColor));
			}
		}
		// Runs even when the popup already existed, so the reconnect texts are restored each time
		// the connect button is pressed.
		Button searchBtnTv = (Button)mBtReConnectPopupView.findViewById(R.id.bt_failed_search_btn);
		searchBtnTv.setText(getString(R.string.str_reconnect));

		TextView bt_failed_tv = (TextView)mBtReConnectPopupView.findViewById(R.id.bt_failed_tv);
		bt_failed_tv.setText(getString(R.string.try_to_reconnect));
	}

	/**
	 * Shows or hides the device list. It has no effect until showBtConnectionPopup has built the
	 * popup, so early calls from broadcasts do nothing.
	 */
	private void showBtListPopup(boolean isShow)
	{
		if (mBtPopupWindow != null)
		{
			if (isShow)
			{
				mBtPopupWindow.setAnimationStyle(R.style.popup_window_animation_left_right);
				mBtPopupWindow.update();
				mBtPopupWindow.showAtLocation(mBtPopupView, Gravity.CENTER, 0, 0);
				mBTListView.requestLayout();
			}
			else
			{
				mBtPopupWindow.dismiss();
			}
		}
	}

	/**
	 * Builds the device-list popup and its adapter once. The adapter's row-button callback and the
	 * list's row click run the same connect logic.
	 */
	private void showBtConnectionPopup(LayoutInflater myInflater)
	{
		if (mBtPopupWindow == null)
		{
			View popupView = myInflater.inflate(R.layout.bluetooth_list_popup_new, null);
			mBtPopupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
			mBtPopupView = popupView;
			mBtPopupWindow.setTouchable(true);
			mBtPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			mBtPopupWindow.setOutsideTouchable(true);
			mBtPopupWindow.setTouchInterceptor(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
					{
						return true;
					}
					return false;
				}
			});

			Button searchBtn = (Button)popupView.findViewById(R.id.bt_list_search_btn);

			searchBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					_Global.getInstance().mMp.start();
					// Starts a scan, and mScanRunnable cancels it after 3000 ms.
					scanDevices();
					mScanTimer.postDelayed(mScanRunnable, 3000);
				}
			});
			searchBtn.setTypeface(_Global.getInstance().mTyface);
			if (mDeviceAdapter == null)
			{
				mDeviceAdapter = new BtListViewAdapter(getActivity(), new BtListViewAdapter.ListBtnClickListener()
				{
					@Override
					public void onListBtnClick(int position)
					{
						_Global.getInstance().mMp.start();
						String item = mDeviceAdapter.getItem(position);
						// Connects every device whose address appears in the row text; with unique
						// addresses this is the one device shown in that row. The retry count is
						// reset because this is a fresh attempt.
						for (BluetoothDevice device : mBluetoothDevices)
						{
							if (item.contains(device.getAddress()))
							{
								mConnectRetryCount = 0;
								connectBT(device);
								showBtListPopup(false);
							}
						}
					}
				});
				mBTListView = (ListView)popupView.findViewById(R.id.bt_list_lv);
				mBTListView.setAdapter(mDeviceAdapter);
				mBTListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						_Global.getInstance().mMp.start();
						String item = (String)parent.getItemAtPosition(position);
						for (BluetoothDevice device : mBluetoothDevices)
						{
							if (item.contains(device.getAddress()))
							{
								mConnectRetryCount = 0;
								connectBT(device);
								showBtListPopup(false);
							}
						}
					}
				});
			}

			if (mBtPopupWindow != null)
			{
				ImageView iv = (ImageView)mBtPopupView.findViewById(R.id.bt_popup_bg);
				if (mTheme == 0)
					iv.setImageResource(R.drawable.black_background_01);
				else
					iv.setImageResource(R.drawable.background_01);
				iv = (ImageView)mBtPopupView.findViewById(R.id.bt_popup_menu_bg);
				if (mTheme == 0)
					iv.setImageResource(R.drawable.black_main_background_03);
				else
					iv.setImageResource(R.drawable.otdr_menu_background_01);
				iv = (ImageView)mBtPopupView.findViewById(R.id.bt_popup_menu_line_iv);
				if (mTheme == 0)
					iv.setImageResource(R.drawable.black_otdr_menu_line_01);
				else
					iv.setImageResource(R.drawable.otdr_menu_line_01);
				iv = (ImageView)mBtPopupView.findViewById(R.id.bt_popup_connect_bg_iv);
				if (mTheme == 0)
					iv.setImageResource(R.drawable.black_main_list_button_n);
				else
					iv.setImageResource(R.drawable.otdr_list_button_p);
				Button bv = (Button)mBtPopupView.findViewById(R.id.bt_list_search_btn);
				if (mTheme == 0)
				{
					bv.setBackgroundResource(R.drawable.select_popup_button_black);
					bv.setTextColor(getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
				}
				else
				{
					bv.setBackgroundResource(R.drawable.select_popup_button);
					bv.setTextColor(getResources().getColorStateList(R.drawable.select_popup_button_tex));
				}
			}
		}
	}

	/**
	 * Gets the shared client; when it is null the user is told and later steps that check mClient
	 * do nothing.
	 */
	private void initBluetooth()
	{
		mClient = BluetoothSerialClient.getInstance();
		if (mClient == null)
		{
			DialogUtil.Toast(getActivity(), "Cannot use the Bluetooth device.");
			return;
		}

	}

	/**
	 * Uses the address saved in preferences; the default "0" means none was saved and sends the
	 * user to the device list. When a link already exists, only a toast is shown.
	 */
	private void connectBluetooth()
	{
		boolean connect = mClient.isConnection();

		if (!connect)
		{
			String btAddress = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("bt_address", "0");
			if (!btAddress.equals("0"))
			{
				BluetoothAdapter bluetoothAdapter = mClient.getBluetoohAdapter();
				if (btAddress != null && bluetoothAdapter != null)
				{
					BluetoothDevice device = bluetoothAdapter.getRemoteDevice(btAddress);
					mConnectRetryCount = 0;
					connectBT(device);
				}
				else
				{
					showBtListPopup(true);
				}
			}
			else
			{
				showBtListPopup(true);
			}
		}
		else
		{
			DialogUtil.Toast(getActivity(), getString(R.string.already_connect));
		}
	}

	/**
	 * Adds every paired device to the list before any scan, so known devices can be chosen without
	 * scanning.
	 */
	private void getPairedDevices()
	{
		Set<BluetoothDevice> devices = mClient.getPairedDevices();
		for (BluetoothDevice device : devices)
		{
			addDeviceToArrayAdapter(device);
		}
	}

	/**
	 * onStart hides the list and shows Scanning, onFoundDevice adds devices that report a name,
	 * and onFinish closes the wait popup and shows the list again. All three rely on the wait
	 * popup built by the connect button.
	 */
	private void scanDevices()
	{
		mClient.scanDevices(getActivity(), new BluetoothSerialClient.OnScanListener()
		{
			String message = "";

			@Override
			public void onStart()
			{
				if (mBtWaitWindow.isShowing())
				{
					mBtWaitWindow.dismiss();
				}

				mBtWaitWindow.showAtLocation(mBtWaitWindowView, Gravity.CENTER, 0, 0);
				mBtWaitWindowTextView.setText("Scanning");
				showBtListPopup(false);
			}

			@Override
			public void onFoundDevice(BluetoothDevice bluetoothDevice)
			{
				if (bluetoothDevice != null)
				{
					String deviceName = bluetoothDevice.getName();

					if (deviceName != null)
					{
						addDeviceToArrayAdapter(bluetoothDevice);
						// The text gathered in message is cleared in onFinish and never shown.
						message += '\n' + bluetoothDevice.getName() + '\n' + bluetoothDevice.getAddress();
					}
				}
				else
				{
					DialogUtil.Toast(getActivity(), "FoundDevice null, Retry found Please");
				}
			}

			@Override
			public void onFinish()
			{
				message = "";
				if (mBtWaitWindow.isShowing())
				{
					mBtWaitWindow.dismiss();
				}

				showBtListPopup(true);

			}
		});
	}

	/**
	 * Removes an existing entry first, so a device found again moves to the end instead of
	 * appearing twice. Removal rebuilds the display string, so the device's name must be unchanged
	 * since it was added.
	 */
	private void addDeviceToArrayAdapter(BluetoothDevice device)
	{
		if (mBluetoothDevices.contains(device))
		{
			mBluetoothDevices.remove(device);
			mDeviceAdapter.remove(device.getName() + "   " + device.getAddress());
		}

		mBluetoothDevices.add(device);
		mDeviceAdapter.add(device.getName() + "   " + device.getAddress());
		mDeviceAdapter.notifyDataSetChanged();

	}

	/**
	 * Only after Bluetooth is confirmed on are the paired devices listed and the saved device
	 * tried; on failure nothing further happens.
	 */
	private void enableBluetooth()
	{
		if (mClient != null)
		{
			mClient.enableBluetooth(getActivity(), new BluetoothSerialClient.OnBluetoothEnabledListener()
			{
				@Override
				public void onBluetoothEnabled(boolean success)
				{
					if (success)
					{
						getPairedDevices();
						connectBluetooth();
					}
				}
			});
		}
	}

	/**
	 * Needs initBtWaitWindow to have run. It records the address before connecting so tdiReceiver
	 * can retry or save it when the result broadcast arrives.
	 */
	private void connectBT(BluetoothDevice device)
	{
		if (mBtWaitWindow.isShowing())
		{
			mBtWaitWindow.dismiss();
		}

		mBtWaitWindow.showAtLocation(mBtWaitWindowView, Gravity.CENTER, 0, 0);
		mBtWaitWindowTextView.setText("Connecting");

		mSelectDeviceAddress = device.getAddress();
		SerialClientInf.connectBTforFirst(device);
	}

	/**
	 * Registers on the activity for three actions; any exception is logged rather than thrown, so
	 * onCreate continues without the receiver.
	 */
	private void registerBRReceiver()
	{
		try
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.belmevio.iom700.bluetooth.ACTION_RESPONSE_BLUETOOTH_STATE");
			intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_CHECK_DEVICEINFO_COMPLTE");
			intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_CHANGE_THEME");
			getActivity().registerReceiver(tdiReceiver, intentFilter);
		}
		catch (Exception e)
		{
			CommonUtil.LogE(TAG, "FragmentSplash " + e);
		}
	}

	/**
	 * Any exception, such as when the receiver was never registered, is logged and ignored.
	 */
	private void unregisterBRReceiver()
	{
		try
		{
			getActivity().unregisterReceiver(tdiReceiver);
		}
		catch (Exception e)
		{
			CommonUtil.LogE(TAG, "FragmentSplash " + e);
		}
	}

	/**
	 * Built once with mMyInflater, so onCreateView must have run; the status text is fixed when
	 * the popup is created.
	 */
	private void initAuthWaitWindow()
	{
		if (mAuthWaitWindow == null)
		{
			mAuthWaitWindowView = mMyInflater.inflate(R.layout.loading_progress_popup_new, null, false);
			mAuthWaitWindowTextView = (TextView)mAuthWaitWindowView.findViewById(R.id.percent_center_tv);
			mAuthWaitWindowTextView.setTypeface(_Global.getInstance().mTyface);
			mAuthWaitWindowTextView.setText("통합 인증\n" + "시도 중...");
			mAuthWaitWindowTextView.setVisibility(View.VISIBLE);
			LinearLayout percentLayout = (LinearLayout)mAuthWaitWindowView.findViewById(R.id.percent_lyt);
			percentLayout.setVisibility(View.GONE);

			mAuthWaitWindow = new PopupWindow(mAuthWaitWindowView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
			mAuthWaitWindow.setTouchable(true);
			mAuthWaitWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			mAuthWaitWindow.setOutsideTouchable(true);
			mAuthWaitWindow.setTouchInterceptor(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
					{
						return true;
					}
					return false;
				}
			});

			if (mAuthWaitWindowView != null)
			{
				ImageView iv = (ImageView)mAuthWaitWindowView.findViewById(R.id.percent_loding);
				RelativeLayout bg = (RelativeLayout)mAuthWaitWindowView.findViewById(R.id.percent_bg);
				String selColor;
				String selBgColor;
				if (mTheme == 0)
				{
					selColor = "#ffffff";
					selBgColor = "#40000000";
					iv.setImageResource(R.drawable.loading_rotate_new_black);
				}
				else
				{
					selColor = "#005a4c";
					selBgColor = "#40ffffff";
					iv.setImageResource(R.drawable.loading_rotate_new);
				}
				mAuthWaitWindowTextView.setTextColor(Color.parseColor(selColor));
				bg.setBackgroundColor(Color.parseColor(selBgColor));
			}
		}
	}

	/**
	 * Logs out locally: it resets the icon, clears isLoginSuccess, the user ID and the user name,
	 * and sends no server request from here.
	 */
	private void logoutDialog()
	{
		if (mLogoutDialog != null)
		{
			mLogoutDialog.dismiss();
			mLogoutDialog = null;
		}
		mLogoutDialog = new ConfirmDialog(getActivity(), "로그아웃", getString(R.string.str_logout_question), getString(R.string.str_yes), getString(R.string.str_no),
				_Global.getInstance().mTyface, new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						_Global.getInstance().mMp.start();
						mLogoutDialog.dismiss();
						mLogoutDialog = null;

						ImageView loginIv = (ImageView)mLayout.findViewById(R.id.fragment_menu_login_iv);
						TextView loginTv = (TextView)mLayout.findViewById(R.id.fragment_menu_login_tv);
						loginTv.setVisibility(View.GONE);
						if (mTheme == 0)
							loginIv.setImageResource(R.drawable.login_button_n);
						else
							loginIv.setImageResource(R.drawable.main_login_button_n);

						ServerData.getInstance().isLoginSuccess = false;
						ServerManager.getInstance().setUserID("");
						ServerData.getInstance().userName = "";
						DialogUtil.Toast(getActivity(), "Logout Success");
					}
				}, new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						_Global.getInstance().mMp.start();
						mLogoutDialog.dismiss();
						mLogoutDialog = null;
					}
				});
		mLogoutDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mLogoutDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		mLogoutDialog.setCanceledOnTouchOutside(false);
		mLogoutDialog.show();
	}

	/**
	 * Replaces any open login dialog with a new one that reports back through pHandler.
	 */
	private void loginDialog()
	{
		if (mLoginDialog != null)
		{
			mLoginDialog.dismiss();
			mLoginDialog = null;
		}
		mLoginDialog = new LoginDialog(getActivity(), mMyInflater.inflate(R.layout.login_dialog, null), pHandler);
		mLoginDialog.show();
	}

	/**
	 * Checks whether the authentication app is installed. If it is missing, OK opens a web
	 * download page and closes this task's activities. If it is installed, OK starts the token
	 * request after 50 ms. In both cases close falls back to manual login.
	 */
	private void authLogin()
	{
		Intent startLink = getActivity().getPackageManager().getLaunchIntentForPackage("com.cyrivan.smartwork.neosoauth");

		if (startLink == null)
		{
			// Closes the wait popup, which can still be showing when this runs after the upgrade
			// check.
			if (mWaitWindow != null)
			{
				if (mWaitWindow.isShowing())
				{
					mWaitWindow.dismiss();
				}
			}

			if (authDialog != null)
			{
				authDialog.dismiss();
				authDialog = null;
			}

			authDialog = new ConfirmDialog(getActivity(), "로그인", "통합 인증 앱 설치가 필요합니다.\n 앱이 종료 됩니다.", getString(R.string.str_ok), getString(R.string.str_close), _Global.getInstance().mTyface, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					_Global.getInstance().mMp.start();
					authDialog.dismiss();
					authDialog = null;
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/Home/downLoad"));
					startActivity(intent);
					getActivity().finishAffinity();
				}
			}, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					_Global.getInstance().mMp.start();
					authDialog.dismiss();
					authDialog = null;
					loginDialog();
				}
			});

			authDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			authDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			authDialog.setCanceledOnTouchOutside(false);
			authDialog.show();
		}
		else
		{
			if (authDialog != null)
			{
				authDialog.dismiss();
				authDialog = null;
			}

			authDialog = new ConfirmDialog(getActivity(), "로그인", "통합 인증 앱 으로\n로그인 하시겠습니까?", getString(R.string.str_ok), getString(R.string.str_close), _Global.getInstance().mTyface, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					_Global.getInstance().mMp.start();
					authDialog.dismiss();
					authDialog = null;
					mAuthWatingDelayTimer.postDelayed(mAuthWatingDelayData, 50);
				}
			}, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					_Global.getInstance().mMp.start();
					authDialog.dismiss();
					authDialog = null;
					loginDialog();
				}
			});
			authDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			authDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			authDialog.setCanceledOnTouchOutside(false);
			authDialog.show();
		}
	}

	/**
	 * Handles every server reply. A login reply updates state and the icon; an upgrade-info reply
	 * may offer a download or start authentication; a software reply installs the package or
	 * reports failure.
	 */
	@Override
	public void onListener(ServerRequest request, JSONObject response, int result)
	{
		Log.w(TAG, "onListener request:" + request.getRequestType());
		if (request.getRequestType() == ServerHeader.eRequestType.R_LOGIN || request.getRequestType() == ServerHeader.eRequestType.R_LOGIN_AUTH)
		{
			// Result 0 means success. Any other value clears the user ID and name; isLoginSuccess
			// is left as it was, and the icon below is drawn from it.
			if (result == 0)
			{
				Log.w(TAG, "onListener ServerData.getInstance().userName: " + ServerData.getInstance().userName);
				ServerData.getInstance().isLoginSuccess = true;
				DialogUtil.Toast(getActivity(), "Login Success");
			}
			else
			{
				ServerManager.getInstance().setUserID("");
				ServerData.getInstance().userName = "";
				DialogUtil.Toast(getActivity(), "Login Failed result = " + result);
			}
			ImageView loginIv = (ImageView)mLayout.findViewById(R.id.fragment_menu_login_iv);
			TextView loginTv = (TextView)mLayout.findViewById(R.id.fragment_menu_login_tv);
			if (ServerData.getInstance().isLoginSuccess)
			{
				loginTv.setVisibility(View.VISIBLE);
				if (mTheme == 0)
				{
					loginIv.setImageResource(R.drawable.login_icon_button);
					loginTv.setTextColor(Color.parseColor("#ffffff"));
				}
				else
				{
					loginIv.setImageResource(R.drawable.main_login_icon_button);
					loginTv.setTextColor(Color.parseColor("#646464"));
				}

				loginTv.setText(ServerData.getInstance().userName);
			}
			else
			{
				loginTv.setVisibility(View.GONE);
				if (mTheme == 0)
					loginIv.setImageResource(R.drawable.login_button_n);
				else
					loginIv.setImageResource(R.drawable.main_login_button_n);
			}
		}
		else if (request.getRequestType() == ServerHeader.eRequestType.R_GET_UPGRADE_INFO)
		{
			Log.w(TAG, "onListener updateVersion: " + ServerData.getInstance().updateVersion);
			Log.w(TAG, "onListener updatePath: " + ServerData.getInstance().updatePath);
			if (result == 0)
			{
				// Versions are compared after removing the dots, for example 1.2.3 becomes 123 and
				// 1.3.0 becomes 130, so 123 < 130 offers the download. A version with any other
				// non-digit makes parseInt throw NumberFormatException.
				String curVersion = CommonUtil.getVersionName(getActivity());
				String updateVersion = ServerData.getInstance().updateVersion;
				curVersion = curVersion.replace(".", "");
				updateVersion = updateVersion.replace(".", "");
				int curV = Integer.parseInt(curVersion);
				int updateV = Integer.parseInt(updateVersion);
				Log.w(TAG, "onListener curV: " + curV);
				Log.w(TAG, "onListener updateV: " + updateV);
				if (curV < updateV)
				{
					// The file name is the last path segment, so a path ending in /files/app.apk
					// gives app.apk. An empty path gives an empty name, and the file is then saved
					// as iom700.apk in the app's download folder.
					String[] array = ServerData.getInstance().updatePath.split("/");
					if (array.length > 0)
					{
						mApkName = array[array.length - 1];
					}
					if (mApkName.isEmpty())
					{
						ServerData.getInstance().downloadApkName = _Global.getInstance().getApkDir() + "iom700" + ".apk";
					}
					else
					{
						ServerData.getInstance().downloadApkName = _Global.getInstance().getApkDir() + mApkName;
					}
					// The download dialog sends 9999 to pHandler to start the transfer, as the
					// 9999 branch above shows.
					SWDownloadDialog dialog = new SWDownloadDialog(getActivity(), mMyInflater.inflate(R.layout.sw_download_dialog, null), pHandler);
					dialog.show();
				}
				else
				{
					// When no update is needed, or the upgrade query failed, authentication starts
					// anyway.
					authLogin();
					DialogUtil.Toast(getActivity(), "최신 버전 입니다.");
				}
			}
			else
			{
				authLogin();
			}
		}
		else if (request.getRequestType() == ServerHeader.eRequestType.R_GET_SOFTWARE_APP)
		{
			// Dismisses the Downloading popup shown by the 9999 branch, which must have built
			// mWaitWindow before this reply.
			if (mWaitWindow.isShowing())
			{
				mWaitWindow.dismiss();
			}
			File file = new File(ServerData.getInstance().downloadApkName);
			// Installs only when the download succeeded and the file matches this app's package
			// name and signing certificates; otherwise it reports download failure.
			if (result == 0 && isSignedLikeThisApp(file))
			{
				Intent intent = new Intent();
				DialogUtil.Toast(getActivity(), getString(R.string.str_download_success));
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				startActivity(intent);

			}
			else
			{
				DialogUtil.Toast(getActivity(), getString(R.string.str_download_failed));
			}
		}
	}
}
