/*
 * Shows the value in TDIServiceData.getInstance().mOpm and lets the user choose a wavelength, a
 * display unit, a reference level and a source on/off state. The wavelength and the source state
 * go out through SerialClientInf, while the unit and the reference stay in local fields. onCreate
 * builds the views, applies the theme, selects 1310 and dBm, registers tdiReceiver and sends the
 * first readOpm. Each READ_OPM_REPEAT_COMPLETE broadcast formats the value by mSelectUnity and
 * posts mReadOpmData 500 ms later, which reads again, until onDestroy removes the callback. The
 * capture button writes a JPEG of the screen and opens a popup to rename or discard it.
 */
package com.belmevio.iom700ns.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns._Global;
import com.belmevio.iom700ns.service.SerialClientInf;
import com.belmevio.iom700ns.service.TDIServiceData;
import com.belmevio.iom700ns.util.CommonUtil;
import com.belmevio.iom700ns.util.DialogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OpmViewActivity extends Activity 
{
	/**
	 * Prefix joined with the exception text in the log lines written by the receiver register and
	 * unregister helpers.
	 */
	private static final String TAG_CURRENT = "OpmViewActivity ";
	private static final String TAG = OpmViewActivity.class.getSimpleName();
	
	private TextView	mOpmMeasureTextView;
	private RelativeLayout 	mOpmSetting;
	private LinearLayout	mOpmWaveSetting;
	private LinearLayout	mOpmUnitSetting;
	
	private Typeface		mTyface			= null;
	/**
	 * Delay in milliseconds between a completed read broadcast and the next readOpm request; a
	 * larger value slows the refresh of the displayed value.
	 */
	private int				readOpmDelayTime = 500;
	/**
	 * Created on the thread that constructs the activity, so mReadOpmData runs on that thread's
	 * looper.
	 */
	private Handler 		mReadOpmTimer 	= new Handler();
	/**
	 * Sends one read request, then clears any other queued copy of this runnable, so duplicate
	 * posts do not cause extra reads.
	 */
	private Runnable 		mReadOpmData 	= new Runnable() {
		@Override
		public void run() {
			readOpm();
			mReadOpmTimer.removeCallbacks(mReadOpmData);
		}
	};
	/**
	 * Wavelength value passed to SerialClientInf.readOpm; set from the 850 to 1610 table in
	 * setClickWaveSetting.
	 */
	private int		mSelectWave	= 1310;
	/**
	 * Display unit index read by the receiver: 0 formats dBm, 1 a scaled watt value, 2 a
	 * difference from mDefaultRef in dB.
	 */
	private int 	mSelectUnity	= 0;
	private ImageView	mWaveSpinnerIv;
	private ImageView	mWaveDropdownIv;
	private ImageView 	mUnitSpinnerIv;
	private ImageView 	mUnitDropdownIv;
	/**
	 * Source toggle state; flipped by the source button and sent as 1 or 0 through setSoureLD, and
	 * 0 is sent again in onDestroy.
	 */
	private boolean		isShowSourceLD = false;
	/**
	 * Reference subtracted from mOpm in dB mode; stays 0.0 until the ref button or choosing unit 2
	 * copies the current mOpm into it.
	 */
	private double		mDefaultRef = 0.0;
	/**
	 * Rename popup built once by initInputPopupWindow; the fields below are its views and stay
	 * null until that call.
	 */
	private PopupWindow	mInputWindow 		= null;
	private View		mInputWindowView 	= null;
	private EditText	mInputText 			= null;
	private Button		mInputCancelButton	= null;
	private Button		mInputOkButton		= null;
	/**
	 * Path of the JPEG last written by saveBitmap; the popup's save button renames this file and
	 * cancel deletes it.
	 */
	private String	mImagePath = "";
	
	/**
	 * Theme last applied; -1 means none yet, and 0 selects the black_ drawables throughout.
	 */
	private int mTheme = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		_Global.getInstance().changeLanguageForApp(this);
		// requestWindowFeature has to run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.open_opm_popup_new);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);	
		
		mTyface = CommonUtil.loadTypefaceNanumGothic(this);
		
		// Theme is applied before the listeners and initInputPopupWindow read mTheme to pick their
		// drawables.
		onChageTheme();
		
		Button refBtn = (Button)this.findViewById(R.id.opm_ref_btn);
		refBtn.setTypeface(mTyface);
		refBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{	
				// Copies the live reading as the dB reference; the reference updates in every
				// unit, but the toast appears only while dB is the active unit.
				_Global.getInstance().mMp.start();
				mDefaultRef = TDIServiceData.getInstance().mOpm;
				if(mSelectUnity == 2)
					Toast.makeText(OpmViewActivity.this, getString(R.string.ref_changed), Toast.LENGTH_SHORT).show();
			}
        });
		
		final RelativeLayout mOpmSourceButton = (RelativeLayout)this.findViewById(R.id.opm_source_btn);
		final ImageView mOpmSourceBg = (ImageView)this.findViewById(R.id.opm_source_btn_bg);
		final ImageView mOpmSourceIv = (ImageView)this.findViewById(R.id.opm_source_ld_iv);
		final TextView mOpmSorceTv = (TextView)this.findViewById(R.id.opm_source_btn_tv);
		mOpmSorceTv.setTypeface(mTyface);
		mOpmSourceButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{	
				_Global.getInstance().mMp.start();
				String norColor = "#646464";
				String selColor = "#ffffff";
				
				// Picks the images for the state being switched to: the on branch runs while
				// isShowSourceLD is still false, before it is flipped below.
				if(isShowSourceLD == false)
				{	
					mOpmSorceTv.setTextColor(Color.parseColor(selColor));
					mOpmSourceIv.setImageResource(R.drawable.opm_source_ld_button_on);
					mOpmSourceBg.setImageResource(R.drawable.main_popup_button_bg_p_02);
				}
				else
				{	
					mOpmSorceTv.setTextColor(Color.parseColor(norColor));
					mOpmSourceIv.setImageResource(R.drawable.opm_source_ld_button_off);
					mOpmSourceBg.setImageResource(R.drawable.main_popup_button_bg_n_02);
					
					// These theme-specific images replace the ones set just above, so in the off
					// state the final look follows mTheme.
					if(mTheme == 0)
					{
						norColor = "#ffffff";
						mOpmSourceBg.setImageResource(R.drawable.black_main_popup_button_bg_n_02);
						mOpmSourceIv.setImageResource(R.drawable.black_opm_source_ld_button_off);
					}
					else
					{
						norColor = "#646464";
						mOpmSourceBg.setImageResource(R.drawable.main_popup_button_bg_n_02);
						mOpmSourceIv.setImageResource(R.drawable.opm_source_ld_button_off);
					}
					
					mOpmSorceTv.setTextColor(Color.parseColor(norColor));
				}
				
				// Flip first, then send the new state, so the device receives 1 when the button
				// turns on and 0 when it turns off.
				isShowSourceLD = !isShowSourceLD;
				setSoureLD(isShowSourceLD);
			}
        });

		Button mOpmCaptureButton = (Button)this.findViewById(R.id.opm_capture_btn);
		mOpmCaptureButton.setText(getString(R.string.str_capture));
		mOpmCaptureButton.setTypeface(mTyface);
		mOpmCaptureButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{	
				_Global.getInstance().mMp.start();
				// The capture is taken before saveBitmap opens the rename popup, so the popup
				// itself never appears in the image.
				Bitmap bitmap = takeScreenshot();
				saveBitmap(bitmap);
			}
        });
	
		RelativeLayout mWaveSpinner = (RelativeLayout)this.findViewById(R.id.opm_wave_spinner_button);
		mWaveSpinner.setOnClickListener(new OnSingleClickListener()
		{
			@Override
			public void onSingleClick(View v) 
			{	
				// Opens the shared settings container with only the wavelength list inside; the
				// unit list is hidden so one list shows at a time.
				mOpmSetting.setVisibility(View.VISIBLE);
				mOpmWaveSetting.setVisibility(View.VISIBLE);
				mOpmUnitSetting.setVisibility(View.GONE);
				if(mTheme == 0)
					mWaveDropdownIv.setImageResource(R.drawable.black_opm_drop_down_top_open);
				else
					mWaveDropdownIv.setImageResource(R.drawable.opm_drop_down_top_open);
			}
        });
		
		RelativeLayout mUnitSpinner = (RelativeLayout)this.findViewById(R.id.opm_unity_spinner_button);
		mUnitSpinner.setOnClickListener(new OnSingleClickListener()
		{
			@Override
			public void onSingleClick(View v) 
			{	
				mOpmSetting.setVisibility(View.VISIBLE);
				mOpmWaveSetting.setVisibility(View.GONE);
				mOpmUnitSetting.setVisibility(View.VISIBLE);
				if(mTheme == 0)
					mUnitDropdownIv.setImageResource(R.drawable.black_opm_drop_down_top_open);
				else
					mUnitDropdownIv.setImageResource(R.drawable.opm_drop_down_top_open);
			}
        });
		
		// These lookups and the mOpmSetting lookup below must be done before setClickWaveSetting
		// and setClickUnitSetting run at the end of onCreate, which use them; the listeners above
		// touch them only on later clicks.
		mWaveSpinnerIv = (ImageView)this.findViewById(R.id.opm_wave_spinner_iv);
		mWaveDropdownIv = (ImageView)this.findViewById(R.id.opm_wave_spinner_dropdown);
		mUnitSpinnerIv = (ImageView)this.findViewById(R.id.opm_unity_spinner_iv);
		mUnitDropdownIv = (ImageView)this.findViewById(R.id.opm_unity_spinner_dropdown);
		
		mOpmMeasureTextView = (TextView)this.findViewById(R.id.opm_main_tv);
		mOpmMeasureTextView.setTypeface(mTyface);
		// Shows the unformatted value with a dBm suffix until the first read broadcast replaces it
		// with formatted text.
		mOpmMeasureTextView.setText(TDIServiceData.getInstance().mOpm+" dBm");
		
		mOpmSetting = (RelativeLayout)this.findViewById(R.id.opm_main_setting);
		mOpmSetting.setOnClickListener(new OnSingleClickListener()
		{
			@Override
			public void onSingleClick(View v) 
			{	_Global.getInstance().mMp.start();
				// Clicking the container itself closes it and resets both arrows to closed,
				// whichever list was open.
				if(mOpmSetting.getVisibility() == View.VISIBLE)
					mOpmSetting.setVisibility(View.GONE);
				if(mTheme == 0)
					mUnitDropdownIv.setImageResource(R.drawable.black_opm_drop_down_top_close);
				else
					mUnitDropdownIv.setImageResource(R.drawable.opm_drop_down_top_close);
				if(mTheme == 0)
					mWaveDropdownIv.setImageResource(R.drawable.black_opm_drop_down_top_close);
				else
					mWaveDropdownIv.setImageResource(R.drawable.opm_drop_down_top_close);
			}
		});
		
		mOpmWaveSetting = (LinearLayout)this.findViewById(R.id.opm_main_wave_setting);
		mOpmUnitSetting = (LinearLayout)this.findViewById(R.id.opm_main_unit_setting);
		
		// Each option passes its position in the tables of setClickWaveSetting: 0 for 850 up to 4
		// for 1610.
		ImageView wave850Iv = (ImageView)this.findViewById(R.id.opm_main_wave_setting_850);
		wave850Iv.setOnClickListener(new OnSingleClickListener()
		{
			@Override
			public void onSingleClick(View v) 
			{	setClickWaveSetting(0);
			}
		});
		ImageView wave1310Iv = (ImageView)this.findViewById(R.id.opm_main_wave_setting_1310);
		wave1310Iv.setOnClickListener(new OnSingleClickListener()
		{
			@Override
			public void onSingleClick(View v) 
			{	setClickWaveSetting(1);
			}
		});
		ImageView wave1490Iv = (ImageView)this.findViewById(R.id.opm_main_wave_setting_1490);
		wave1490Iv.setOnClickListener(new OnSingleClickListener()
		{
			@Override
			public void onSingleClick(View v) 
			{	setClickWaveSetting(2);
			}
		});
		ImageView wave1550Iv = (ImageView)this.findViewById(R.id.opm_main_wave_setting_1550);
		wave1550Iv.setOnClickListener(new OnSingleClickListener()
		{
			@Override
			public void onSingleClick(View v) 
			{	setClickWaveSetting(3);
			}
		});
		ImageView wave1610Iv = (ImageView)this.findViewById(R.id.opm_main_wave_setting_1610);
		wave1610Iv.setOnClickListener(new OnSingleClickListener()
		{
			@Override
			public void onSingleClick(View v) 
			{	setClickWaveSetting(4);
			}
		});
		
		// Unit options pass 0 for dBm, 1 for mW and 2 for dB, matching the receiver's switch on
		// mSelectUnity.
		ImageView unitDbmIv  = (ImageView)this.findViewById(R.id.opm_main_unit_setting_dbm);
		unitDbmIv.setOnClickListener(new OnSingleClickListener()
		{
			@Override
			public void onSingleClick(View v) 
			{	setClickUnitSetting(0);
			}
		});
		ImageView unitMwIv  = (ImageView)this.findViewById(R.id.opm_main_unit_setting_mw);
		unitMwIv.setOnClickListener(new OnSingleClickListener()
		{
			@Override
			public void onSingleClick(View v) 
			{	setClickUnitSetting(1);
			}
		});
		
		ImageView unitDbIv  = (ImageView)this.findViewById(R.id.opm_main_unit_setting_db);
		unitDbIv.setOnClickListener(new OnSingleClickListener()
		{
			@Override
			public void onSingleClick(View v) 
			{	setClickUnitSetting(2);
			}
		});
		
		// Sets the starting selection, 1310 and dBm, through the same path as a click, so the
		// spinner images match the fields; both calls also hide mOpmSetting and call mMp.start().
		setClickWaveSetting(1);
		setClickUnitSetting(0);
		
		// Must follow onChageTheme because the popup takes its colors from mTheme once, when it is
		// built.
		initInputPopupWindow();

		// Registered before the first read so the completion broadcast for that read cannot arrive
		// unheard and leave the loop unstarted.
		registerBRReceiver();
		
		// Starts the polling loop: only the receiver schedules further reads, so nothing reads
		// again unless a completion broadcast arrives.
		readOpm();
		
		_Global.getInstance().setAppRunningState(this, 2);
	}
	/**
	 * Restyles the views only when _Global's theme differs from the cached value; since mTheme
	 * starts at -1, the first call applies it unless geTheme returns -1.
	 */
	private void onChageTheme()
	{
		int curTheme = _Global.getInstance().geTheme();
		if(mTheme != curTheme)
		{
			mTheme = curTheme;
			setTheme();
		}
	}
	/**
	 * Sets the themed images, text colors and button states: mTheme 0 takes the black_ resources,
	 * any other value the default ones. The spinner images are themed by setClickWaveSetting and
	 * setClickUnitSetting.
	 */
	private void setTheme()
	{
		String selColor;
		
		ImageView iv = (ImageView)findViewById(R.id.opm_bg);
		if(mTheme == 0)
			iv.setImageResource(R.drawable.black_background_01);
		else
			iv.setImageResource(R.drawable.background_01);
		
		iv = (ImageView)findViewById(R.id.opm_menu_bg);
		if(mTheme == 0)
			iv.setImageResource(R.drawable.black_main_background_03);
		else
			iv.setImageResource(R.drawable.otdr_menu_background_01);
		
		iv = (ImageView)findViewById(R.id.opm_button_bg_iv);
		if(mTheme == 0)
			iv.setImageResource(R.drawable.black_main_list_button_n);
		else
			iv.setImageResource(R.drawable.otdr_list_button_p);
		
		iv = (ImageView)findViewById(R.id.opm_main_box_iv);
		if(mTheme == 0)
			iv.setImageResource(R.drawable.black_opm_list_box_01);
		else
			iv.setImageResource(R.drawable.opm_list_box_01);
		
		TextView tv = (TextView) findViewById(R.id.opm_main_tv);
		if(mTheme == 0)
			selColor = "#ffffff";
		else
			selColor = "#005b4c";
		tv.setTextColor(Color.parseColor(selColor));
		
		Button bt = (Button) findViewById(R.id.opm_ref_btn);
		if(mTheme == 0)
		{
			bt.setTextColor(getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
			bt.setBackgroundResource(R.drawable.select_popup_small_button_black);
		}
		else
		{
			bt.setTextColor(getResources().getColorStateList(R.drawable.select_popup_button_tex));
			bt.setBackgroundResource(R.drawable.select_popup_small_button);
		}

		iv = (ImageView)findViewById(R.id.opm_source_btn_bg);
		if(mTheme == 0)
			iv.setImageResource(R.drawable.black_main_popup_button_bg_n_02);
		else
			iv.setImageResource(R.drawable.main_popup_button_bg_n_02);
		
		iv = (ImageView)this.findViewById(R.id.opm_source_ld_iv);
		if(mTheme == 0)
			iv.setImageResource(R.drawable.black_opm_source_ld_button_off);
		else
			iv.setImageResource(R.drawable.opm_source_ld_button_off);
		
		TextView sourceTv = (TextView) findViewById(R.id.opm_source_btn_tv);
		if(mTheme == 0)
			selColor = "#ffffff";
		else
			selColor = "#656565";
		sourceTv.setTextColor(Color.parseColor(selColor));

		bt = (Button) findViewById(R.id.opm_capture_btn);
		if(mTheme == 0)
		{
			bt.setTextColor(getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
			bt.setBackgroundResource(R.drawable.select_popup_small_button_black);
		}
		else
		{
			bt.setTextColor(getResources().getColorStateList(R.drawable.select_popup_button_tex));
			bt.setBackgroundResource(R.drawable.select_popup_small_button);
		}
		
		iv = (ImageView)findViewById(R.id.opm_setting_bg);
		if(mTheme == 0)
			iv.setImageResource(R.drawable.black_opm_list_box_02);
		else
			iv.setImageResource(R.drawable.opm_list_box_02);
		
		iv = (ImageView)findViewById(R.id.opm_main_wave_setting_850);
		if(mTheme == 0)
			iv.setImageResource(R.drawable.black_opm_drop_down_list_nm_850);
		else
			iv.setImageResource(R.drawable.opm_drop_down_list_nm_850);

		iv = (ImageView)findViewById(R.id.opm_main_wave_setting_1310);
		if(mTheme == 0)
			iv.setImageResource(R.drawable.black_opm_drop_down_list_nm_1310);
		else
			iv.setImageResource(R.drawable.opm_drop_down_list_nm_1310);

		iv = (ImageView)findViewById(R.id.opm_main_wave_setting_1490);
		if(mTheme == 0)
			iv.setImageResource(R.drawable.black_opm_drop_down_list_nm_1490);
		else
			iv.setImageResource(R.drawable.opm_drop_down_list_nm_1490);
		
		iv = (ImageView)findViewById(R.id.opm_main_wave_setting_1550);
		if(mTheme == 0)
			iv.setImageResource(R.drawable.black_opm_drop_down_list_nm_1550);
		else
			iv.setImageResource(R.drawable.opm_drop_down_list_nm_1550);

		iv = (ImageView)findViewById(R.id.opm_main_wave_setting_1610);
		if(mTheme == 0)
			iv.setImageResource(R.drawable.black_opm_drop_down_list_nm_1610);
		else
			iv.setImageResource(R.drawable.opm_drop_down_list_nm_1610);

		iv = (ImageView)findViewById(R.id.opm_main_unit_setting_dbm);
		if(mTheme == 0)
			iv.setImageResource(R.drawable.black_opm_drop_down_list_dbm);
		else
			iv.setImageResource(R.drawable.opm_drop_down_list_dbm);

		iv = (ImageView)findViewById(R.id.opm_main_unit_setting_mw);
		if(mTheme == 0)
			iv.setImageResource(R.drawable.black_opm_drop_down_list_mw);
		else
			iv.setImageResource(R.drawable.opm_drop_down_list_mw);

		iv = (ImageView)findViewById(R.id.opm_main_unit_setting_db);
		if(mTheme == 0)
			iv.setImageResource(R.drawable.black_opm_drop_down_list_db);
		else
			iv.setImageResource(R.drawable.opm_drop_down_list_db);
	}
	/**
	 * Maps a list position to a wavelength and its spinner image, then closes the list. Valid
	 * indices are 0 to 4; for example 3 sets mSelectWave to 1550 and shows the 1550 image, and any
	 * other index throws ArrayIndexOutOfBoundsException. Only the next readOpm sends the new
	 * value.
	 */
	private void setClickWaveSetting(int index)
	{
		_Global.getInstance().mMp.start();
		int[] mWaveResID = {
			R.drawable.opm_drop_down_top_nm_850,
			R.drawable.opm_drop_down_top_nm_1310,
			R.drawable.opm_drop_down_top_nm_1490,
			R.drawable.opm_drop_down_top_nm_1550,
			R.drawable.opm_drop_down_top_nm_1610
		};
		int[] mWaveBlackResID = {
				R.drawable.black_opm_drop_down_top_nm_850,
				R.drawable.black_opm_drop_down_top_nm_1310,
				R.drawable.black_opm_drop_down_top_nm_1490,
				R.drawable.black_opm_drop_down_top_nm_1550,
				R.drawable.black_opm_drop_down_top_nm_1610
			};
		// Keep in the same order as both image tables, since one index selects from all three.
		int[] mWaveVal = {850,1310,1490,1550,1610};
		
		mSelectWave = mWaveVal[index];
		
		if(mTheme == 0)
		{
			mWaveSpinnerIv.setImageResource(mWaveBlackResID[index]);
			mWaveDropdownIv.setImageResource(R.drawable.black_opm_drop_down_top_close);
		}
		else
		{
			mWaveSpinnerIv.setImageResource(mWaveResID[index]);
			mWaveDropdownIv.setImageResource(R.drawable.opm_drop_down_top_close);
		}
		
		mOpmSetting.setVisibility(View.GONE);
	}
	
	/**
	 * Stores the unit index 0 to 2 and swaps the spinner image; any other index throws. The text
	 * is reformatted only on the next read broadcast. Picking dB copies the current mOpm into
	 * mDefaultRef, so the first dB reading starts near 0.00 dB.
	 */
	private void setClickUnitSetting(int index)
	{	
		_Global.getInstance().mMp.start();
		int[] mUnitResID = {
			R.drawable.opm_drop_down_top_dbm,
			R.drawable.opm_drop_down_top_mw,
			R.drawable.opm_drop_down_top_db
		};
		int[] mUnitBlackResID = {
				R.drawable.black_opm_drop_down_top_dbm,
				R.drawable.black_opm_drop_down_top_mw,
				R.drawable.black_opm_drop_down_top_db
			};
		
		mSelectUnity = index;
		
		if(mTheme == 0)
		{
			mUnitSpinnerIv.setImageResource(mUnitBlackResID[index]);
			mUnitDropdownIv.setImageResource(R.drawable.black_opm_drop_down_top_close);
		}
		else
		{
			mUnitSpinnerIv.setImageResource(mUnitResID[index]);
			mUnitDropdownIv.setImageResource(R.drawable.opm_drop_down_top_close);
		}
		
		mOpmSetting.setVisibility(View.GONE);
		
		if(mSelectUnity == 2)	// db
		{
			mDefaultRef = TDIServiceData.getInstance().mOpm;
		}
	}
	/**
	 * Builds the rename popup once; later calls do nothing because mInputWindow is then non-null.
	 */
	private void initInputPopupWindow()
	{
		if(mInputWindow == null)
		{
			mInputWindowView = getLayoutInflater().inflate(R.layout.noti_input_popup, null);
			mInputOkButton = (Button)mInputWindowView.findViewById(R.id.input_confirm_button);
			mInputOkButton.setTypeface(mTyface);
			mInputOkButton.setText(getString(R.string.str_save));
			mInputOkButton.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
		 		{
					_Global.getInstance().mMp.start();
					String strName = mInputText.getText().toString();
				
					// An empty name keeps the popup open with a prompt instead of renaming.
					if(strName.length() == 0)
					{
						Toast.makeText(OpmViewActivity.this, getString(R.string.input_filename), Toast.LENGTH_SHORT).show();
					}
					else
					{
						// The typed name gets .jpg appended and is placed in the snapshot
						// directory; typing cable1, for example, moves the capture there as
						// cable1.jpg.
						strName += ".jpg";
						_Global global = _Global.getInstance();
		  				String strNewPath = global.getSnapShotDir()+strName;
		  				File existFile = new File(mImagePath);
		  				if(existFile.exists())
		  				{
		  					// renameTo reports failure by returning false rather than throwing; on
		  					// failure the popup stays open so another name can be tried.
		  					boolean bRet = existFile.renameTo(new File(strNewPath));
		  					if(bRet == false)
		  					{
		  						DialogUtil.MessageBoxNew(OpmViewActivity.this, getString(R.string.str_warning),getString(R.string.save_failed_rename),mTyface);
		  					}
		  					else
		  					{
		  						File file = new File(strNewPath);
		  						// Checks that the renamed file is present before adding it to the
		  						// gallery; after a successful rename the popup is dismissed in
		  						// both outcomes.
		  						if(file.exists())
		  						{
		  							CommonUtil.addImageToGallery(strNewPath ,OpmViewActivity.this);
		  							
		  							DialogUtil.MessageBoxNew(OpmViewActivity.this, getString(R.string.str_save_complete), getString(R.string.save_complete_opm),mTyface);
		  						}
		  						else
		  						{
		  							DialogUtil.MessageBoxNew(OpmViewActivity.this, getString(R.string.str_warning), getString(R.string.save_failed_filename_opm),mTyface);
		  						}
		  						mInputWindow.dismiss();
		  					}
		  					
		  				}
		  				else
		  				{
		  					// Reached when nothing exists at mImagePath; the popup stays open.
		  					DialogUtil.MessageBoxNew(OpmViewActivity.this, getString(R.string.str_warning), getString(R.string.save_failed_tempfile),mTyface);
		  				}
		  			}
		 		}
			});
			mInputCancelButton = (Button)mInputWindowView.findViewById(R.id.input_cancel_button);
			mInputCancelButton.setTypeface(mTyface);
			mInputCancelButton.setText(getString(R.string.str_cancel));
			mInputCancelButton.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
		 		{
					_Global.getInstance().mMp.start();
					// Cancel discards the capture by deleting the file saveBitmap wrote, so only
					// named captures remain in the snapshot directory.
					File existFile = new File(mImagePath);
					if(existFile!=null)
					{
						if(existFile.exists())
							existFile.delete();
					}
					mInputWindow.dismiss();
					
		 		}
			});
			mInputText = (EditText)mInputWindowView.findViewById(R.id.input_edit_text);
			mInputText.setText("");
			mInputText.setSelection(mInputText.length());
			if(mTyface!=null)
				mInputText.setTypeface(mTyface);
			
			// The final true makes the popup focusable so the EditText can take keyboard input;
			// FILL_PARENT makes it cover the window.
			mInputWindow = new PopupWindow(mInputWindowView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, true);
			mInputWindow.setTouchable(true);
			mInputWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			mInputWindow.setOutsideTouchable(false);
	        // Consumes touches reported as outside the popup so they go no further; every other
	        // event returns false and reaches the popup's views.
	        mInputWindow.setTouchInterceptor(new View.OnTouchListener() 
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
	        
	        ImageView iv = (ImageView)mInputWindowView.findViewById(R.id.popup_image_bg);
			ImageView lineIv = (ImageView)mInputWindowView.findViewById(R.id.popup_menu_line);
			RelativeLayout popupBg = (RelativeLayout) mInputWindowView.findViewById(R.id.popup_bg);
			String selBgColor;
			String selColor;
			
			// Colors are chosen once here from mTheme; the alpha-prefixed values give the
			// full-screen background a translucent tint.
			if(mTheme == 0)
			{
				selColor = "#ffffff";
				selBgColor = "#40000000";
				mInputOkButton.setTextColor(getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
				mInputOkButton.setBackgroundResource(R.drawable.select_popup_small_button_black);
				mInputCancelButton.setTextColor(getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
				mInputCancelButton.setBackgroundResource(R.drawable.select_popup_small_button_black);
				
				iv.setImageResource(R.drawable.black_main_list_popup_02);
				lineIv.setImageResource(R.drawable.black_main_popup_line_02);
			}
			else
			{
				selColor = "#646464";
				selBgColor = "#40ffffff";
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
	 * Fills the name field with the default name and shows the popup centered; mInputText and
	 * mInputWindow must already exist, which onCreate ensures through initInputPopupWindow.
	 */
	private void showImageSaveDialog(String strTime)
	{
		mInputText.setText(strTime);
		mInputWindow.showAtLocation(mInputWindowView, Gravity.CENTER, 0, 0);
    }
	 
	public Bitmap takeScreenshot() 
	{
		// Captures the whole window's root view, then crops off the rows above the content view.
		// With a 1280-row cache and content starting at row 50, for example, the result is 1230
		// rows taken from row 50 down.
		View rootView = findViewById(android.R.id.content).getRootView();
		rootView.setDrawingCacheEnabled(true);
		
		Bitmap bmap = rootView.getDrawingCache();
		int contentViewTop = getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
		bmap = Bitmap.createBitmap(bmap, 0, contentViewTop, bmap.getWidth(), bmap.getHeight() - contentViewTop, null, true);
		
		rootView.setDrawingCacheEnabled(false);
		return bmap;
	}
	 
	/**
	 * Writes the bitmap as a quality-100 JPEG named opm plus a yyyy-MM-dd HH-mm-ss timestamp, then
	 * opens the popup prefilled with that name without .jpg. mImagePath is set before writing, so
	 * after an exception only the toast shows, no popup opens, and mImagePath keeps the failed
	 * path.
	 */
	public void saveBitmap(Bitmap bitmap) 
	{
		long now = System.currentTimeMillis();
		Date date = new Date(now);
		// Hyphens in the time part keep the file name free of colons.
		SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
		String strTime = sdfNow.format(date);
		String strName = "opm "+strTime;
		mImagePath = _Global.getInstance().getSnapShotDir()+strName+".jpg";

		File imageFile = new File(mImagePath);
		 
		FileOutputStream fout = null;
		try 
		{
			fout = new FileOutputStream(imageFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
			fout.flush();
			fout.close();
		}
		catch (FileNotFoundException e) 
		{
			DialogUtil.Toast(this, e.getMessage());
			return;
		}
		catch (IOException e) 
		{
			DialogUtil.Toast(this, e.getMessage());
			return; 
		} 
		
		showImageSaveDialog(strName);
	}
	
	@Override
    public void onResume()
    { 
		// Language is applied again on every resume, before the superclass call.
		_Global.getInstance().changeLanguageForApp(this);
        super.onResume();
    }
	@Override
	public void onPause()
	{  
		super.onPause();
		// Sets the same slide animation as onCreate for the transition away from this activity.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}
	@Override
	public void onDestroy() 
	{ 
		super.onDestroy(); 
		// Sends 0 for the source on teardown whatever isShowSourceLD was, then drops the pending
		// read so no readOpm runs after destroy.
		setSoureLD(false);
		mReadOpmTimer.removeCallbacks(mReadOpmData);
		
		// Unregistering stops the receiver from touching views or posting reads after the activity
		// is gone.
		unregisterBRReceiver();
	}
	private void readOpm()
	{	
		// Only sends the request; the value arrives later in TDIServiceData, announced by the
		// READ_OPM_REPEAT_COMPLETE broadcast.
		SerialClientInf.readOpm(mSelectWave);
	}
	private void setSoureLD(boolean isShow)
	{
		// Converts the flag to the 1 or 0 the serial call takes.
		SerialClientInf.setSourceLD(isShow == true ? 1 : 0);
	}
	
	private void registerBRReceiver()
	{
		// Registration failures are logged, not thrown, so the activity still opens but gets no
		// read loop or close actions.
		try
		{
			IntentFilter intentFilter = new IntentFilter();
			
			intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_FILE_VIEW");
			intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_OTDR_VIEW");
			intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_CLOSE_ACTIVITY");
			intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_READ_OPM_REPEAT_COMPLETE");
			intentFilter.addAction("com.belmevio.iom700.TDI_ACTION_LOGIN");
			
			registerReceiver(tdiReceiver, intentFilter);
			 
		}
		catch(Exception ex)
		{
			CommonUtil.LogE(TAG, TAG_CURRENT + ex);
		}
	}
	 
	private void unregisterBRReceiver()
	{
		try
		{
			// unregisterReceiver throws if the receiver was never registered, as when registration
			// failed above; that is caught and logged here.
			unregisterReceiver(tdiReceiver);  
		}
		catch(Exception ex)
		{
			CommonUtil.LogE(TAG, TAG_CURRENT + ex);
		}
	}
	
	/**
	 * Runs on the main thread: three actions close the activity, and the read-complete action
	 * formats mOpm by the chosen unit and schedules the next read.
	 */
	private BroadcastReceiver tdiReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if(action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_FILE_VIEW"))
			{
				finish();
			}			
			else if(action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_OTDR_VIEW"))
			{	
				finish();
			}
			else if(action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_CLOSE_ACTIVITY"))
			{	
				finish();
			}
			else if(action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_READ_OPM_REPEAT_COMPLETE"))
			{	
				String opm = null;
				switch(mSelectUnity)
				{
				case 0:	// dbm
				{
					// In dBm mode any value at or below -60.0 shows LOS and any at or above 10.0
					// shows HIGH; otherwise two decimals, so -12.345 shows -12.35 dBm.
					if(TDIServiceData.getInstance().mOpm<=-60.0)
						opm = "LOS";
					else if(10.0<=TDIServiceData.getInstance().mOpm)
						opm = "HIGH";
					else
						opm = String.format("%.2f", TDIServiceData.getInstance().mOpm)+" dBm";
					
					mOpmMeasureTextView.setText(opm);
				}
				break;
				
				case 1:	// mw
				{
					if(TDIServiceData.getInstance().mOpm<=-60.0)
						opm = "LOS";
					else if(10.0<=TDIServiceData.getInstance().mOpm)
						opm = "HIGH";
					else
					{
						// Converts dBm to nanowatts: adding 60 moves the scale from milliwatts to
						// nanowatts, then 10^(x/10). For example -20 dBm gives 10^4 = 10000 nW,
						// which the branches below show as 10.00 uW.
						double valueNW = Math.pow(10.0, (TDIServiceData.getInstance().mOpm+60.0)/10.0);// nw
						// Strict comparisons mean exactly 0 dBm, 1000000 nW, falls to the uW
						// branch and shows 1000.00 uW; above that, 5 dBm for example gives 3162278
						// nW and shows 3.16 mW.
						if(valueNW > 1000000.0)
						{
							valueNW /= 1000000.0;	// mw
							opm = String.format("%.2f", valueNW);
							opm += " mW";
						}
						else if(valueNW > 1000.0)
						{
							valueNW /= 1000.0;	// uw
							opm = String.format("%.2f", valueNW);
							opm += " uW";
						}
						else
						{
							opm = String.format("%.2f", valueNW);
							opm += " nW";
						}
					}
					mOpmMeasureTextView.setText(opm);
				}
				break;
				case 2:	// db
				{
					// dB mode has no LOS or HIGH check; it shows the difference from the captured
					// reference, so mOpm -12.5 with mDefaultRef -10.0 shows -2.50 dB.
					double valueDB = TDIServiceData.getInstance().mOpm-mDefaultRef;
					
					opm = String.format("%.2f", valueDB);
					opm += " dB";
					
					mOpmMeasureTextView.setText(opm);
				}
				break;
				}
				
				// Remove then post keeps a single pending read, so repeated broadcasts cannot
				// stack timers; the next read comes 500 ms after the latest completion.
				mReadOpmTimer.removeCallbacks(mReadOpmData);
				mReadOpmTimer.postDelayed(mReadOpmData, readOpmDelayTime);
			}
		}
	};
}
