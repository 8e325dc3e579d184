/*
 * Shows per-channel optical power readings from a serial-attached meter as rows of title, value
 * text and colored progress bar, and lets the user measure once, measure repeatedly, or capture
 * the screen to a named JPEG. A measurement runs as a chain of requests and broadcast replies. A
 * start check is requested first; CHECK_START_CWDM_COMPLETE sends the start command,
 * START_CWDM_COMPLETE schedules a status request, CWDM_STATUS_COMPLETE sends a read, and
 * READ_CWDM_COMPLETE redraws the rows from the shared TDIServiceData.cwdmList. Three main-thread
 * Handlers pace the chain: one delays the status request, one re-issues the start in real-time
 * mode, and one warns if no read completes within five seconds. The spec string in TDIServiceData
 * decides mMode, which picks the title array and how many rows are visible.
 */
package com.belmevio.iom700ns.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns._Global;
import com.belmevio.iom700ns.data.CWDMListData;
import com.belmevio.iom700ns.service.SerialClientInf;
import com.belmevio.iom700ns.service.TDIServiceData;
import com.belmevio.iom700ns.util.CommonUtil;
import com.belmevio.iom700ns.util.DialogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The activity only stays open with a recognised spec; with mode 0 it shows a warning whose button
 * finishes it.
 */
public class CWDMViewActivity extends Activity   {
	private static final String TAG_CURRENT = "CWDMViewActivity ";
	private static final String TAG = CWDMViewActivity.class.getSimpleName();
	private Typeface mTyface;

	/**
	 * True from CHECK_START_CWDM_COMPLETE until READ_CWDM_COMPLETE or the no-response timeout;
	 * while it is true the start button and the back key are refused.
	 */
	private boolean mIsOn = false;

	/**
	 * Stays -1 at rest; the read handler raises it to 0 only for the one setData call it makes, so
	 * setData's first branch runs only from onCreate.
	 */
	private int mCount = -1;

	private ToggleButton mRealTimeBtn;

	/**
	 * Delays in milliseconds: 5000 before the no-response warning, 50 between a completed read and
	 * the next real-time start, and 600 between the start reply and the status request.
	 */
	private int mResponseTime = 5000;
	private int mRealTimeTime = 50;
	private int mStatusTime = 600;

	/**
	 * Handlers built with no Looper argument bind to the thread that constructs the activity,
	 * which is the main thread, so every runnable here may touch views.
	 */
	private Handler mNoResponseTimer = new Handler();
	/**
	 * Fires when a started measurement has produced no READ_CWDM_COMPLETE within mResponseTime. It
	 * stops all three timers, warns, and returns the toggle and both real-time flags to idle so
	 * that a new start is accepted.
	 */
	private Runnable mNoResponseData = new Runnable() {
		@Override
		public void run() {
			mRealTimeTimer.removeCallbacks(mRealTimeData);
			mStatusTimer.removeCallbacks(mStatusData);
			mNoResponseTimer.removeCallbacks(mNoResponseData);
			showNoResponsePopup();
			mIsOn = false;
			String norColor = "#646464";
			mRealTimeBtn.setTextColor(Color.parseColor(norColor));
			mRealTimeBtn.setChecked(false);

			mIsRealTime = false ;
			mStopRealTime = false ;
		}
	};

	private ConfirmDialog mNoResponseDialog ;

	/**
	 * mIsRealTime asks for another cycle after each read. mStopRealTime is set when the toggle is
	 * switched off, so that a cycle already in flight ends without rescheduling.
	 */
	private boolean mIsRealTime = false ;
	private boolean mStopRealTime = false ;
	private Handler mRealTimeTimer = new Handler() ;
	/**
	 * One real-time step. If a stop was requested after it was posted, it clears the flag and does
	 * nothing. Otherwise it re-arms the no-response timeout before sending the next start request,
	 * so each cycle gets its own five seconds.
	 */
	private Runnable mRealTimeData = new Runnable() {
		@Override
		public void run() {
			mRealTimeTimer.removeCallbacks(mRealTimeData);
			if(mStopRealTime){
				mStopRealTime = false ;
			}else{
				// Removing before posting keeps a timeout left from the previous cycle from firing
				// early.
				mNoResponseTimer.removeCallbacks(mNoResponseData);
				mNoResponseTimer.postDelayed(mNoResponseData, mResponseTime);
				SerialClientInf.checkStartCWDMForSpec() ;
			}
		}
	};

	private Handler mStatusTimer = new Handler() ;
	/**
	 * Posted 600 ms after START_CWDM_COMPLETE; the status reply it leads to triggers the read
	 * request.
	 */
	private Runnable mStatusData = new Runnable() {
		@Override
		public void run() {
			mStatusTimer.removeCallbacks(mStatusData);
			SerialClientInf.getStatusCWDM() ;
		}
	};

	/**
	 * Percent charge from the last battery broadcast. It is 0 until one arrives, and starts need
	 * at least 10, so nothing can start before the first broadcast.
	 */
	private int mBatteryLevel = 0 ;

	/**
	 * Save-name popup state, built once by initInputPopupWindow. mImagePath holds the temporary
	 * JPEG written by saveBitmap, which OK renames and Cancel deletes.
	 */
	private PopupWindow mInputWindow = null;
	private View mInputWindowView = null;
	private EditText mInputText = null;
	private Button mInputCancelButton = null;
	private Button mInputOkButton = null;
	private String mImagePath = "";
	/**
	 * 0 for an unrecognised spec, or 1 to 6 selecting one of the title arrays below in the order
	 * getChannelTitle maps them.
	 */
	private int mMode = 0 ;

	/**
	 * Channel title arrays; their lengths (18, 17, 17, 18, 6 and 12) set how many of the 18 result
	 * rows are shown.
	 */
	private String[] mStrCwdmTitle = {"1270", "1290", "1310", "1330", "1350", "1370", "1390", "1410", "1430", "1450",
			"1470", "1490", "1510", "1530", "1550", "1570", "1590","1610"};

	private String[] mStrDwdm29Title = {"1283.36","1284.18","1285.01","1285.84","1286.66","1287.49","1288.32","1289.15",
			"1289.99","1290.82","1291.65","1292.49","1293.32","1294.16","1295.00","1295.84","1296.68"};

	private String[] mStrDwdm27Title = {"1263.881","1264.680","1265.481","1266.283","1267.086","1267.889","1268.694","1269.500",
			"1270.307","1271.115","1271.924","1272.734","1273.545","1274.357","1275.170","1275.984","1276.799"};

	private String[] mStrDwdm55K01Title = {"1542.94","1543.73","1544.53","1545.32","1546.12","1546.92","1547.72","1548.51",
			"1549.32","1550.12","1550.92","1551.72","1552.52","1553.33","1554.13","1554.94","1555.75","1556.55"};

	private String[] mStrDwdm29K02Title = {"1286.66","1291.10","1295.56","1300.05","1304.58","1309.14"};

	private String[] mStrDwdm53L01Title = {"1529.55","1530.33","1531.12","1531.90","1532.68","1533.47","1534.25","1535.04",
			"1535.82","1536.61","1537.40","1538.19"};

	/**
	 * Filled by getDataLayout with one entry per result row in row order, so index i lines up with
	 * cwdmList index i.
	 */
	private ArrayList<TextView> mTitleViewList;
	private ArrayList<TextView> mContentList;
	private ArrayList<ProgressBar> mProgressList;

	/**
	 * -1 before the first theme check, so onChageTheme always applies one; 0 selects the black_
	 * resources and white text.
	 */
	private int mTheme = -1 ;

	private ConfirmDialog cwdmNoDialog = null ;

	/**
	 * Sets up the views and button handlers, then decides the mode from the current spec. Only a
	 * recognised spec goes on to seed cwdmList, build and fill the rows, register the broadcast
	 * receiver and prepare the save popup. Otherwise the warning dialog is shown and none of those
	 * steps run.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_Global.getInstance().changeLanguageForApp(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.open_cwdm_popup_new);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

		mTyface = CommonUtil.loadTypefaceNanumGothic(this);

		TextView tv = (TextView)findViewById(R.id.cwdm_dbm_title);
		tv.setTypeface(mTyface);
		tv = (TextView)findViewById(R.id.cwdm_20_title);
		tv.setTypeface(mTyface);
		tv = (TextView)findViewById(R.id.cwdm_10_title);
		tv.setTypeface(mTyface);
		tv = (TextView)findViewById(R.id.cwdm_0_title);
		tv.setTypeface(mTyface);

		// Runs before the buttons and rows are styled below, because they read mTheme.
		onChageTheme();

		Button bt = (Button) findViewById(R.id.cwdm_start_btn);
		bt.setText(getString(R.string.str_start_measure));
		bt.setTypeface(mTyface);
		bt.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
				// A single measurement is refused while real-time is on or a measurement is
				// running. The no-response timer is armed right after the request, so a silent
				// device resets the screen after 5000 ms.
				if(mRealTimeBtn.isChecked()){
					Toast.makeText(getApplicationContext(), getString(R.string.realtime_stop_retry), Toast.LENGTH_SHORT).show() ;
				}else{
					if(mIsOn){
						Toast.makeText(getApplicationContext(), getString(R.string.stop_measure_cwdm), Toast.LENGTH_SHORT).show() ;
					}else{
						// Needs at least 10 percent, so 9 is refused with a toast.
						if(mBatteryLevel>=10){
							SerialClientInf.checkStartCWDMForSpec();
							mNoResponseTimer.postDelayed(mNoResponseData, mResponseTime);
						}else{
							Toast.makeText(getApplicationContext(), getString(R.string.cwdm_battery), Toast.LENGTH_SHORT).show() ;
						}
					}
				}
			}
		});
		bt = (Button) findViewById(R.id.cwdm_capture_btn);
		bt.setText(getString(R.string.str_capture));
		bt.setTypeface(mTyface);
		bt.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				_Global.getInstance().mMp.start();
				// The capture is written to a temporary file first; the name popup opened by
				// saveBitmap then renames it.
				Bitmap bitmap = takeScreenshot();
				saveBitmap(bitmap);
			}
		});

		mRealTimeBtn = (ToggleButton) findViewById(R.id.cwdm_realtime_start_btn);
		mRealTimeBtn.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				_Global.getInstance().mMp.start();
				String selColor ="#ffffff";
				String norColor ="#646464";

				// Turning the toggle on resets every row to zero progress, sets the real-time
				// flags and starts the first cycle. Turning it off only flags the stop, so a
				// reading already in progress still completes and updates the rows.
				if(((ToggleButton)v).isChecked()){
					if(mBatteryLevel >= 10){
						setStartData();
						mIsRealTime = true ;
						mStopRealTime = false ;
						SerialClientInf.checkStartCWDMForSpec();
						mNoResponseTimer.postDelayed(mNoResponseData, mResponseTime);
						mRealTimeBtn.setTextColor(Color.parseColor(selColor));
					}else{
						Toast.makeText(getApplicationContext(), getString(R.string.cwdm_battery), Toast.LENGTH_SHORT).show() ;
					}
				}else{
					mIsRealTime = false ;
					mStopRealTime = true ;
					// Theme 0 uses white for the idle text because its background is dark.
					if(mTheme==0)norColor ="#ffffff";
					mRealTimeBtn.setTextColor(Color.parseColor(norColor));
				}

			}
		});
		mRealTimeBtn.setTypeface(mTyface);
		mRealTimeBtn.setText(getString(R.string.str_realtime_start));
		mRealTimeBtn.setTextOn(getString(R.string.str_realtime_start));
		mRealTimeBtn.setTextOff(getString(R.string.str_realtime_start));

		String cwdm="" ;
		bt = (Button)findViewById(R.id.cwdm_name_text);
		ImageView analazer = (ImageView)findViewById(R.id.cwdm_button_iv);
		// The spec string chooses mMode, the label and the button image. The receiver repeats the
		// same mapping when a start check completes.
		if(TDIServiceData.getInstance().mCwdmSpec.equals("CWDM") || TDIServiceData.getInstance().mCwdmSpec.equals("C2761")){
			mMode = 1 ;
			cwdm = "CWDM" ;
			analazer.setImageResource(R.drawable.cwdm_button_point_p);
		} else if(TDIServiceData.getInstance().mCwdmSpec.equals("DW29")){
			mMode = 2 ;
			cwdm = "SKT" ;
			analazer.setImageResource(R.drawable.dwdm_button_point_p);
		}else if(TDIServiceData.getInstance().mCwdmSpec.equals("DW27")) {
			mMode = 3 ;
			cwdm = "DW1270" ;
			analazer.setImageResource(R.drawable.dwdm_button_point_p);
		}else if(TDIServiceData.getInstance().mCwdmSpec.equals("DW55-K01")){
			mMode = 4 ;
			cwdm = "KT1500" ;
			analazer.setImageResource(R.drawable.dwdm_button_point_p);
		} else if(TDIServiceData.getInstance().mCwdmSpec.equals("DW29-K02")){
			mMode = 5 ;
			cwdm = "KT1200" ;
			analazer.setImageResource(R.drawable.dwdm_button_point_p);
		}else if(TDIServiceData.getInstance().mCwdmSpec.equals("DW53-L01")) {
			mMode = 6 ;
			cwdm = "LGU" ;
			analazer.setImageResource(R.drawable.dwdm_button_point_p);
		}else{
			mMode=0 ;
		}
		bt.setText(cwdm);
		if(mMode!=0){
			// cwdmList is shared state. Resetting it to 18 entries of -60.0 makes every row index
			// read later exist, whatever the mode's row count.
			if(TDIServiceData.getInstance().cwdmList==null){
				TDIServiceData.getInstance().cwdmList = new ArrayList<Double>();
			}
			TDIServiceData.getInstance().cwdmList.clear();
			for (int i = 0; i < 18; i++) TDIServiceData.getInstance().cwdmList.add(-60.0);
			getDataLayout();
			setData();
			registerBRReceiver();
			_Global.getInstance().setAppRunningState(this, 4);
			initInputPopupWindow();
		}else{
			showCwdmPopup();
		}
	}

	/**
	 * Reapplies resources only when the global theme differs from mTheme, so repeated calls change
	 * nothing.
	 */
	private void onChageTheme() {

		int curTheme = _Global.getInstance().geTheme();
		if(mTheme != curTheme){
			mTheme = curTheme ;

			setTheme();
		}
	}

	/**
	 * Theme 0 swaps every background, button and title color to the black set; any other value
	 * uses the default set. The real-time toggle gets white or grey text to match.
	 */
	private void setTheme() {
		ImageView iv = (ImageView)findViewById(R.id.cwdm_bg);
		if(mTheme == 0){
			iv.setImageResource(R.drawable.black_background_01);
		}else{
			iv.setImageResource(R.drawable.background_01);
		}
		iv = (ImageView)findViewById(R.id.cwdm_menu_bg);
		if(mTheme == 0){
			iv.setImageResource(R.drawable.black_main_background_03);
		}else{
			iv.setImageResource(R.drawable.otdr_menu_background_01);
		}
		iv = (ImageView)findViewById(R.id.cwdm_button_bg_iv);
		if(mTheme == 0){
			iv.setImageResource(R.drawable.black_main_list_button_n);
		}else{
			iv.setImageResource(R.drawable.otdr_list_button_p);
		}
		iv = (ImageView)findViewById(R.id.cwdm_guide_iv);
		if(mTheme == 0){
			iv.setImageResource(R.drawable.black_cwdm_color_guide_01);
		}else{
			iv.setImageResource(R.drawable.cwdm_color_guide_01);
		}
		iv = (ImageView)findViewById(R.id.cwdm_graph_bg_iv);
		if(mTheme == 0){
			iv.setImageResource(R.drawable.black_cwdm_graph_list_bg_01);
		}else{
			iv.setImageResource(R.drawable.cwdm_graph_list_bg_01);
		}

		Button bt = (Button) findViewById(R.id.cwdm_capture_btn);
		if(mTheme == 0){
			bt.setTextColor(getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
			bt.setBackgroundResource(R.drawable.select_popup_small_button_black);
		}else{
			bt.setTextColor(getResources().getColorStateList(R.drawable.select_popup_button_tex));
			bt.setBackgroundResource(R.drawable.select_popup_small_button);
		}
		bt = (Button) findViewById(R.id.cwdm_start_btn);
		if(mTheme == 0){
			bt.setTextColor(getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
			bt.setBackgroundResource(R.drawable.select_popup_small_button_black);
		}else{
			bt.setTextColor(getResources().getColorStateList(R.drawable.select_popup_button_tex));
			bt.setBackgroundResource(R.drawable.select_popup_small_button);
		}
		bt = (Button)findViewById(R.id.cwdm_name_text);
		if(mTheme == 0){
			bt.setTextColor(getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
			bt.setBackgroundResource(R.drawable.select_popup_small_button_black);
		}else{
			bt.setTextColor(getResources().getColorStateList(R.drawable.select_popup_button_tex));
			bt.setBackgroundResource(R.drawable.select_popup_small_button);
		}
		ToggleButton tBt = (ToggleButton) findViewById(R.id.cwdm_realtime_start_btn);
		String norColor ="#646464";
		if(mTheme == 0){
			norColor ="#ffffff";
			tBt.setBackgroundResource(R.drawable.toggle_cwdm_realtime_selector_black);
		}else{
			tBt.setTextColor(Color.parseColor(norColor));
			tBt.setBackgroundResource(R.drawable.toggle_cwdm_realtime_selector);
		}
		tBt.setTextColor(Color.parseColor(norColor));

		if(mTheme == 0){
			norColor ="#ffffff";
		}else{
			norColor ="#00947c";
		}

		TextView tv = (TextView)findViewById(R.id.cwdm_dbm_title);
		tv.setTextColor(Color.parseColor(norColor));
		tv = (TextView)findViewById(R.id.cwdm_20_title);
		tv.setTextColor(Color.parseColor(norColor));
		tv = (TextView)findViewById(R.id.cwdm_10_title);
		tv.setTextColor(Color.parseColor(norColor));
		tv = (TextView)findViewById(R.id.cwdm_0_title);
		tv.setTextColor(Color.parseColor(norColor));
	}

	/**
	 * Builds the save-name popup once; later calls do nothing, so its colors reflect the theme at
	 * the first call.
	 */
	private void initInputPopupWindow() {
		if (mInputWindow == null) {
			mInputWindowView = getLayoutInflater().inflate(R.layout.noti_input_popup, null);
			mInputOkButton = (Button)mInputWindowView.findViewById(R.id.input_confirm_button);
			mInputOkButton.setTypeface(mTyface);
			mInputOkButton.setText(getString(R.string.str_save));
			mInputOkButton.setOnClickListener(new Button.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					_Global.getInstance().mMp.start();
					// An empty name keeps the popup open with a hint. Otherwise ".jpg" is appended
					// and the capture is moved into the snapshot folder under that name.
					String strName = mInputText.getText().toString();
					if (strName.length() == 0) {
						Toast.makeText(CWDMViewActivity.this, getString(R.string.input_filename), Toast.LENGTH_SHORT).show();
						return ;
					}

					strName = strName + ".jpg";

					_Global cm = _Global.getInstance();
					String strNewPath = cm.getSnapShotDir() + strName;
					// Rename the temporary capture to the name the user entered
					File existFile = new File(mImagePath);
					if (existFile.exists()) {
						// A failed rename leaves the popup open and the temporary file in place,
						// so the user can try another name.
						if (!existFile.renameTo(new File(strNewPath))) {
							DialogUtil.MessageBoxNew(CWDMViewActivity.this, getString(R.string.str_warning), getString(R.string.save_failed_rename), mTyface);
							return;
						} else {
							File file = new File(strNewPath);
							// After a successful rename the new file is added to the gallery
							// before the completion message. The popup closes whether or not the
							// file is then found.
							if (file.exists())
							{
								CommonUtil.addImageToGallery(strNewPath, CWDMViewActivity.this);
								DialogUtil.MessageBoxNew(CWDMViewActivity.this, getString(R.string.str_save_complete),
										getString(R.string.save_complete_opm), mTyface);
							}
							else
							{
								DialogUtil.MessageBoxNew(CWDMViewActivity.this, getString(R.string.str_warning), getString(R.string.save_failed_filename_opm), mTyface);
							}
							mInputWindow.dismiss();
						}
					} else {
						// When the temporary file no longer exists, the popup stays open with a
						// warning.
						DialogUtil.MessageBoxNew(CWDMViewActivity.this, getString(R.string.str_warning), getString(R.string.save_failed_tempfile), mTyface);
					}
				}
			});

			mInputCancelButton = (Button)mInputWindowView.findViewById(R.id.input_cancel_button);
			mInputCancelButton.setTypeface(mTyface);
			mInputCancelButton.setText(getString(R.string.str_cancel));
			mInputCancelButton.setOnClickListener(new Button.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					_Global.getInstance().mMp.start();
					// Cancel discards the temporary capture, so only named captures remain in the
					// folder.
					File existFile = new File(mImagePath);
					if (existFile != null && existFile.exists()) {
						existFile.delete();
					}

					mInputWindow.dismiss();
				}
			});

			mInputText = (EditText)mInputWindowView.findViewById(R.id.input_edit_text);
			mInputText.setText("");
			mInputText.setSelection(mInputText.length());
			if(mTyface!=null)mInputText.setTypeface(mTyface);

			// Focusable and full screen over a transparent background, so the layout's own tinted
			// panel shows through.
			mInputWindow = new PopupWindow(mInputWindowView, ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, true);
			mInputWindow.setTouchable(true);
			mInputWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			mInputWindow.setOutsideTouchable(false);
			// Swallow touches outside the popup so it is not dismissed
			mInputWindow.setTouchInterceptor(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// Consuming outside touches keeps the user in the popup until OK or Cancel is
					// pressed.
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
					{
						return true;
					}
					return false;
				}
			});

			ImageView iv = (ImageView)mInputWindowView.findViewById(R.id.popup_image_bg );
			ImageView lineIv = (ImageView)mInputWindowView.findViewById(R.id.popup_menu_line );
			RelativeLayout popupBg = (RelativeLayout)mInputWindowView.findViewById(R.id.popup_bg );

			String selColor ;
			String selBgColor ;

			if(mTheme == 0){
				selColor ="#ffffff";
				selBgColor ="#40000000";
				mInputOkButton.setTextColor(getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
				mInputOkButton.setBackgroundResource(R.drawable.select_popup_small_button_black);
				mInputCancelButton.setTextColor(getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
				mInputCancelButton.setBackgroundResource(R.drawable.select_popup_small_button_black);
				iv.setImageResource(R.drawable.black_main_list_popup_02);
				lineIv.setImageResource(R.drawable.black_main_popup_line_02);
			}else{
				selColor ="#646464";
				selBgColor ="#40ffffff";
				mInputOkButton.setTextColor(getResources().getColorStateList(R.drawable.select_popup_button_tex));
				mInputOkButton.setBackgroundResource(R.drawable.select_popup_small_button);
				mInputCancelButton.setTextColor(getResources().getColorStateList(R.drawable.select_popup_button_tex));
				mInputCancelButton.setBackgroundResource(R.drawable.select_popup_small_button);
				iv.setImageResource(R.drawable.otdr_list_popup_02);
				lineIv.setImageResource(R.drawable.main_popup_line_02);
			}

			popupBg.setBackgroundColor(Color.parseColor(selBgColor));
			mInputText.setTextColor(Color.parseColor(selColor));
		}
	}

	/**
	 * Prefills the name field with the timestamped default, which the user may edit before saving.
	 */
	private void showImageSaveDialog(String strTime) {
		mInputText.setText(strTime);
		mInputWindow.showAtLocation(mInputWindowView, Gravity.CENTER, 0, 0);
	}

	/**
	 * Draws the root view through its drawing cache and crops away the rows above the content
	 * view's top. With a root 1280 pixels high and content starting at 50, the result is 1230
	 * high. The cache is turned off again once the cropped copy has been made.
	 */
	public Bitmap takeScreenshot() {
		View rootView = findViewById(android.R.id.content).getRootView();
		rootView.setDrawingCacheEnabled(true);
		Bitmap bmap = rootView.getDrawingCache();
		int contentViewTop = getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
		bmap = Bitmap.createBitmap(bmap, 0, contentViewTop, bmap.getWidth(), bmap.getHeight() - contentViewTop, null, true);
		rootView.setDrawingCacheEnabled(false);
		return bmap;
	}

	/**
	 * Writes the bitmap as a quality-100 JPEG named "cwdm " plus a yyyy-MM-dd HH-mm-ss timestamp
	 * in the snapshot folder, and records its path in mImagePath. On a file error it shows the
	 * message and returns without the popup. On success the popup opens with the name minus its
	 * .jpg suffix.
	 */
	public void saveBitmap(Bitmap bitmap) {
		long now = System.currentTimeMillis();
		Date date = new Date(now);

		SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
		String strTime = sdfNow.format(date);
		String strName = "cwdm " + strTime;
		mImagePath = _Global.getInstance().getSnapShotDir() + strName + ".jpg";
		File imageFile = new File(mImagePath);
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(imageFile);
			bitmap.compress(CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			DialogUtil.Toast(this, e.getMessage());
			return;
		} catch (IOException e) {
			DialogUtil.Toast(this, e.getMessage());
			return;
		}

		showImageSaveDialog(strName);
	}

	/**
	 * Maps mMode 1 to 6 to its title array; any other mode yields null.
	 */
	private String[] getChannelTitle(int mode){
		String[] channelTitle ;
		switch (mode){
			case 1:
				channelTitle = mStrCwdmTitle;
				break;
			case 2:
				channelTitle = mStrDwdm29Title;
				break;
			case 3:
				channelTitle = mStrDwdm27Title;
				break;
			case 4:
				channelTitle = mStrDwdm55K01Title;
				break;
			case 5:
				channelTitle = mStrDwdm29K02Title;
				break;
			case 6:
				channelTitle = mStrDwdm53L01Title;
				break;
			default:
				channelTitle = null;
				break;
		}

		return channelTitle ;
	}

	/**
	 * Looks up the 18 title, value and progress views and styles the text for the theme. It then
	 * hides every result row and shows only the first N, where N is the title count. Each call
	 * rebuilds the three lists from scratch.
	 */
	private void getDataLayout(){
		int[] resultID = {R.id.cwdm_result_1_title, R.id.cwdm_result_2, R.id.cwdm_result_3, R.id.cwdm_result_4, R.id.cwdm_result_5
				, R.id.cwdm_result_6, R.id.cwdm_result_7, R.id.cwdm_result_8, R.id.cwdm_result_9, R.id.cwdm_result_10
				, R.id.cwdm_result_11, R.id.cwdm_result_12, R.id.cwdm_result_13, R.id.cwdm_result_14, R.id.cwdm_result_15
				, R.id.cwdm_result_16, R.id.cwdm_result_17, R.id.cwdm_result_18} ;

		int[] titleID = {R.id.distance_text1, R.id.distance_text2, R.id.distance_text3, R.id.distance_text4, R.id.distance_text5
				, R.id.distance_text6, R.id.distance_text7, R.id.distance_text8, R.id.distance_text9, R.id.distance_text10
				, R.id.distance_text11, R.id.distance_text12, R.id.distance_text13, R.id.distance_text14, R.id.distance_text15
				, R.id.distance_text16, R.id.distance_text17, R.id.distance_text18} ;

		int[] contentID = {R.id.data_text1, R.id.data_text2, R.id.data_text3, R.id.data_text4, R.id.data_text5
				, R.id.data_text6, R.id.data_text7, R.id.data_text8, R.id.data_text9, R.id.data_text10
				, R.id.data_text11, R.id.data_text12, R.id.data_text13, R.id.data_text14, R.id.data_text15
				, R.id.data_text16, R.id.data_text17, R.id.data_text18} ;

		int[] progressID = {R.id.progress_bar1, R.id.progress_bar2, R.id.progress_bar3, R.id.progress_bar4, R.id.progress_bar5
				, R.id.progress_bar6, R.id.progress_bar7, R.id.progress_bar8, R.id.progress_bar9, R.id.progress_bar10
				, R.id.progress_bar11, R.id.progress_bar12, R.id.progress_bar13, R.id.progress_bar14, R.id.progress_bar15
				, R.id.progress_bar16, R.id.progress_bar17, R.id.progress_bar18} ;

		mTitleViewList = new ArrayList<TextView>() ;
		mContentList = new ArrayList<TextView>() ;
		mProgressList = new ArrayList<ProgressBar>();

		String norColor ;
		if(mTheme==0){
			norColor ="#ffffff";
		}else {
			norColor ="#005b4c";
		}

		// Text colors follow the theme at the time of the call, so a rebuild after a theme change
		// picks up the new color.
		for(int i=0; i< 18; i++){
			mTitleViewList.add((TextView)findViewById(titleID[i]));
			mTitleViewList.get(i).setTypeface(CommonUtil.loadTypefaceNanumGothic(this));
			mTitleViewList.get(i).setTextColor(Color.parseColor(norColor));

			mContentList.add((TextView)findViewById(contentID[i]));
			mContentList.get(i).setTypeface(CommonUtil.loadTypefaceNanumGothic(this));
			mContentList.get(i).setTextColor(Color.parseColor(norColor));

			mProgressList.add((ProgressBar) findViewById(progressID[i])) ;
		}

		String[] channelTitle = getChannelTitle(mMode);

		// Show only as many result rows as the current spec has channels
		for(int i=0; i<resultID.length; i++ ){
			LinearLayout ll = ((LinearLayout) findViewById(resultID[i]));
			ll.setVisibility(View.GONE);
		}

		// Rows beyond the title count stay hidden; mode 5 with 6 titles shows rows 1 to 6 and
		// leaves rows 7 to 18 gone.
		for(int i=0; i<channelTitle.length; i++ ){
			LinearLayout ll = ((LinearLayout) findViewById(resultID[i]));
			ll.setVisibility(View.VISIBLE);
		}


	}

	/**
	 * Prepares the rows for a new run: titles and values come from cwdmList, progress is set to 0,
	 * and the bar color follows the stored value. It runs when real-time is switched on and when a
	 * non-real-time start check completes. In the second case cwdmList has just been reset to
	 * -60.0, so each bar is red.
	 */
	private void setStartData(){
		getDataLayout() ;

		String[] channelTitle = getChannelTitle(mMode);

			if(channelTitle!=null){
				for(int i=0; i<channelTitle.length; i++ ){
					CWDMListData d ;
					if(TDIServiceData.getInstance().cwdmList.size() > 0){
						d = new CWDMListData(i, channelTitle[i], TDIServiceData.getInstance().cwdmList.get(i)) ;
					}else{
						d = new CWDMListData(i, channelTitle[i], -60.0) ;
					}

					mTitleViewList.get(i).setText(d.getTitle());
					mContentList.get(i).setText(d.getContent());
					mProgressList.get(i).setProgress(0);

					Drawable drawable ;
					// Color bands by value: -30 or above uses the default bar, -40 up to -30
					// green, -50 up to -40 yellow, and below -50 red. For example, -45 is yellow
					// and -60 is red.
					if(TDIServiceData.getInstance().cwdmList.get(i) >= -30){
						drawable = getResources().getDrawable(R.drawable.custom_progress_bar);
					}else if(TDIServiceData.getInstance().cwdmList.get(i) >= -40){
						drawable = getResources().getDrawable(R.drawable.custom_progress_bar_green);
					}else if(TDIServiceData.getInstance().cwdmList.get(i) >= -50){
						drawable = getResources().getDrawable(R.drawable.custom_progress_bar_yellow);
					}else{
						drawable = getResources().getDrawable(R.drawable.custom_progress_bar_red);
					}
					mProgressList.get(i).setProgressDrawable(drawable);
				}
			}
	}

	/**
	 * Redraws every visible row from cwdmList, with progress taken from CWDMListData. The first
	 * branch runs only while mCount is -1, which happens in onCreate, and its row text falls back
	 * to -60.0 when the list is empty. The second branch runs from the read handler and reads
	 * cwdmList directly.
	 */
	private void setData(){
		String[] channelTitle = getChannelTitle(mMode);

		if(mCount<0){
			for(int i=0; i<channelTitle.length; i++ ){
				CWDMListData d ;
				if(TDIServiceData.getInstance().cwdmList.size() > 0){
					d = new CWDMListData(i, channelTitle[i], TDIServiceData.getInstance().cwdmList.get(i)) ;
				}else{
					d = new CWDMListData(i, channelTitle[i], -60.0) ;
				}
				mTitleViewList.get(i).setText(d.getTitle());
				mContentList.get(i).setText(d.getContent());
				mProgressList.get(i).setProgress(d.getPregress());

				Drawable drawable ;
				if(TDIServiceData.getInstance().cwdmList.get(i) >= -30){
					drawable = getResources().getDrawable(R.drawable.custom_progress_bar);
				}else if(TDIServiceData.getInstance().cwdmList.get(i) >= -40){
					drawable = getResources().getDrawable(R.drawable.custom_progress_bar_green);
				}else if(TDIServiceData.getInstance().cwdmList.get(i) >= -50){
					drawable = getResources().getDrawable(R.drawable.custom_progress_bar_yellow);
				}else{
					drawable = getResources().getDrawable(R.drawable.custom_progress_bar_red);
				}

				mProgressList.get(i).setProgressDrawable(drawable);
			}
		}else {
			for(int i=0; i<channelTitle.length; i++ ) {
				CWDMListData d = new CWDMListData(i, channelTitle[i], TDIServiceData.getInstance().cwdmList.get(i));
				mTitleViewList.get(i).setText(d.getTitle());
				mContentList.get(i).setText(d.getContent());
				mProgressList.get(i).setProgress(d.getPregress());

				Drawable drawable ;
				if(TDIServiceData.getInstance().cwdmList.get(i) >= -30){
					drawable = getResources().getDrawable(R.drawable.custom_progress_bar);
				}else if(TDIServiceData.getInstance().cwdmList.get(i) >= -40){
					drawable = getResources().getDrawable(R.drawable.custom_progress_bar_green);
				}else if(TDIServiceData.getInstance().cwdmList.get(i) >= -50){
					drawable = getResources().getDrawable(R.drawable.custom_progress_bar_yellow);
				}else{
					drawable = getResources().getDrawable(R.drawable.custom_progress_bar_red);
				}
				mProgressList.get(i).setProgressDrawable(drawable);
			}
		}
	}

	/**
	 * Replaces any earlier warning with a full-screen dialog on a transparent background that
	 * ignores outside touches. Its button closes the activity, because no measurement mode is
	 * available.
	 */
	private void showCwdmPopup(){
		if (cwdmNoDialog != null) {
			cwdmNoDialog.dismiss();
			cwdmNoDialog = null;
		}

		cwdmNoDialog = new ConfirmDialog(this,getString(R.string.str_warning), getString(R.string.str_no_cwdm), _Global.getInstance().mTyface, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
				cwdmNoDialog.dismiss();
				finish();
			}
		});
		cwdmNoDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		cwdmNoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		cwdmNoDialog.setCanceledOnTouchOutside(false);
		cwdmNoDialog.show();
	}

	/**
	 * Same dialog setup for the timeout warning, but its button only dismisses it so the user can
	 * retry.
	 */
	private void showNoResponsePopup(){
		if (mNoResponseDialog != null) {
			mNoResponseDialog.dismiss();
			mNoResponseDialog = null;
		}

		mNoResponseDialog = new ConfirmDialog(this,getString(R.string.str_warning), getString(R.string.no_response_cwdm), _Global.getInstance().mTyface, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
				mNoResponseDialog.dismiss();
			}
		});
		mNoResponseDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		mNoResponseDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mNoResponseDialog.setCanceledOnTouchOutside(false);
		mNoResponseDialog.show();
	}

	/**
	 * Thin wrapper the receiver uses for the read request; the next method does the same for the
	 * start command.
	 */
	private void getCWDM(){
		SerialClientInf.getCWDM();
	}

	private void setStartCWDM(){
		SerialClientInf.setStartCWDM();
	}

	/**
	 * Back is refused with a warning while a measurement is running, so the screen cannot close
	 * between the start and read replies.
	 */
	@Override
	public void onBackPressed()
	{
		if(mIsOn){
			DialogUtil.MessageBoxNew(CWDMViewActivity.this, getString(R.string.str_warning), getString(R.string.stop_measure_cwdm), mTyface);
		}else{
			finish();
		}
	}

	@Override
	public void onResume() {
		_Global.getInstance().changeLanguageForApp(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause() ;
		// Applies the same slide animation used on entry to the transition away.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}

	/**
	 * Removing all three callbacks keeps the runnables from firing after the activity is gone.
	 * Unregistering throws when the receiver was never registered, as in mode 0, and that
	 * exception is caught and logged.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		mRealTimeTimer.removeCallbacks(mRealTimeData);
		mStatusTimer.removeCallbacks(mStatusData);
		mNoResponseTimer.removeCallbacks(mNoResponseData);
		unregisterBRReceiver();
	}

	/**
	 * Listens for the device reply broadcasts, the close request and battery changes. A
	 * registration error is logged rather than thrown.
	 */
	private void registerBRReceiver() {
		try {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_CLOSE_ACTIVITY");
			intentFilter.addAction("com.belmevio.iom700.TDI_ACTION_START_CWDM_COMPLETE");
			intentFilter.addAction("com.belmevio.iom700.TDI_ACTION_CWDM_STATUS_COMPLETE");
			intentFilter.addAction("com.belmevio.iom700.TDI_ACTION_READ_CWDM_COMPLETE");
			intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_CHECK_START_CWDM_COMPLETE");
			intentFilter.addAction("com.belmevio.iom700.TDI_ACTION_LOGIN");
			// Battery change is a sticky broadcast, so the current level is delivered soon after
			// registering rather than only on the next change.
			intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			registerReceiver(tdiReceiver, intentFilter);
		} catch (Exception e) {
			CommonUtil.LogE(TAG, TAG_CURRENT + e);
		}
	}

	private void unregisterBRReceiver() {
		try {
			unregisterReceiver(tdiReceiver);
		} catch (Exception e) {
			CommonUtil.LogE(TAG, TAG_CURRENT + e);
		}
	}

	/**
	 * Drives the measurement chain: each branch reacts to one reply and issues the next request.
	 */
	private BroadcastReceiver tdiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A read finished. The rows are redrawn, the run is marked idle and the timeout is
			// cancelled. In real-time mode the next start is posted 50 ms later unless a stop was
			// requested.
			if (action.equals("com.belmevio.iom700.TDI_ACTION_READ_CWDM_COMPLETE")) {
				// Raising mCount from -1 to 0 makes setData take the branch that reads cwdmList
				// directly; it goes back to -1 right after.
				mCount++;
				setData();
				mCount = -1;
				mIsOn = false;
				mNoResponseTimer.removeCallbacks(mNoResponseData);

				if(mIsRealTime && !mStopRealTime){
					mRealTimeTimer.postDelayed(mRealTimeData, mRealTimeTime);
				}

			} else if (action.equals("com.belmevio.iom700.TDI_ACTION_START_CWDM_COMPLETE")) {
				CommonUtil.LogD(TAG, TAG_CURRENT + "SerialClientInf.getCWDM() = " + mCount);

				// Re-posting cancels any pending status request, so only one is outstanding, 600
				// ms after the latest start reply.
				mStatusTimer.removeCallbacks(mStatusData);
				mStatusTimer.postDelayed(mStatusData, mStatusTime);
			} else if (action.equals("com.belmevio.iom700.TDI_ACTION_CWDM_STATUS_COMPLETE")) {
				// The status reply triggers the read, whose result arrives as READ_CWDM_COMPLETE.
				CommonUtil.LogD(TAG, TAG_CURRENT + "SerialClientInf.getCWDM() = " + mCount);
				getCWDM();
			} else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_CHECK_START_CWDM_COMPLETE")) {
				CommonUtil.LogD(TAG, TAG_CURRENT + "TDI_ACTION_CHECK_START_CWDM_COMPLETE");
				String cwdm="" ;
				Button bt = (Button)findViewById(R.id.cwdm_name_text);

				// The spec is read again at this point, so the mode reflects its value when the
				// start check completes. An unrecognised spec shows the closing warning instead of
				// starting.
				if(TDIServiceData.getInstance().mCwdmSpec.equals("CWDM") || TDIServiceData.getInstance().mCwdmSpec.equals("C2761")){
					mMode = 1 ;
					cwdm = "CWDM" ;
				} else if(TDIServiceData.getInstance().mCwdmSpec.equals("DW29")){
					mMode = 2 ;
					cwdm = "SKT" ;
				}else if(TDIServiceData.getInstance().mCwdmSpec.equals("DW27")) {
					mMode = 3 ;
					cwdm = "DW1270" ;
				}else if(TDIServiceData.getInstance().mCwdmSpec.equals("DW55-K01")){
					mMode = 4 ;
					cwdm = "KT1500" ;
				} else if(TDIServiceData.getInstance().mCwdmSpec.equals("DW29-K02")){
					mMode = 5 ;
					cwdm = "KT1200" ;
				}else if(TDIServiceData.getInstance().mCwdmSpec.equals("DW53-L01")) {
					mMode = 6 ;
					cwdm = "LGU" ;
				}else{
					mMode=0 ;
				}
				bt.setText(cwdm);

				if(mMode!=0){
					// Row 18 is shown for mode 1 and hidden for modes 2 and 3; other modes keep
					// its current state. setStartData below, when it runs, reapplies row
					// visibility from the title count.
					LinearLayout ll = (LinearLayout)findViewById(R.id.cwdm_result_18);
					if(mMode==1) {
						ll.setVisibility(View.VISIBLE);
					}else if(mMode==2 || mMode==3){
						ll.setVisibility(View.GONE);
					}
					// Resetting to 18 readings of -60.0 before the start command makes the run
					// begin from that floor value.
					TDIServiceData.getInstance().cwdmList.clear();
					for (int i = 0; i < 18; i++) TDIServiceData.getInstance().cwdmList.add(-60.0);
					setStartCWDM();
					mCount = -1;
					// mIsOn now blocks the start button and the back key until the read completes
					// or the timeout fires.
					mIsOn = true;
					// In real-time mode the rows are not reset between cycles, so each reading
					// stays visible until the next one replaces it.
					if(!mIsRealTime){
						setStartData();
					}
				}else{
					showCwdmPopup();
				}

			} else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_CLOSE_ACTIVITY")) {
				// A close request broadcast ends this screen immediately, even during a
				// measurement.
				finish();
			}else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				checkLevel(intent);
			}
		}
	};

	/**
	 * Converts the battery broadcast's level and scale to a percent: level 45 of scale 50 gives
	 * 0.9 times 100, which is 90. Missing extras default to scale 100 and level 0.
	 */
	public void checkLevel(Intent intent) {
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

		// Battery charge in percent
		mBatteryLevel = (int) (((float) level / scale) * 100.0);
	}
}
