/*
 * Shows a screen whose on and off image buttons switch a source state through SerialClientInf and
 * swap images to match. onCreate wires touch listeners that play a bounce on press, and click
 * listeners that update images and send the state only when it changes, tracked by isShowSourceLD.
 * Theme images come from the global theme, where value 0 picks the black drawable set. On destroy
 * the off state is sent and the broadcast receiver, which finishes the activity on a close action,
 * is unregistered.
 */
package com.belmevio.iom700ns.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns._Global;
import com.belmevio.iom700ns.service.SerialClientInf;
import com.belmevio.iom700ns.util.CommonUtil;

public class SourceLDViewActivity extends Activity {
	private static final String TAG_CURRENT = "SourceLDViewActivity "; 
	private static final String TAG = SourceLDViewActivity.class.getSimpleName();
	/**
	 * Last state sent through setSoureLD; the click handlers compare against it so repeated taps
	 * on the same button send nothing more.
	 */
	private boolean isShowSourceLD = false;

	/**
	 * Starts at -1 so the first onChageTheme call applies images unless the global theme is also
	 * -1; 0 selects the black drawables, any other value the default ones.
	 */
	private int mTheme = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_Global.getInstance().changeLanguageForApp(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.open_source_ld_popup_new);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		final ImageView onButton = (ImageView)findViewById(R.id.source_btn_on);
		final ImageView offButton = (ImageView)findViewById(R.id.source_btn_off);
		final ImageView centerIv = (ImageView)findViewById(R.id.source_center_iv);
		onButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				int id = v.getId();

				// Only the press starts the bounce; returning false leaves the event unconsumed so
				// the click listener still fires on release.
				if (action == MotionEvent.ACTION_DOWN) {
					switch (id) {
					case R.id.source_btn_on:
						Animation myAnim = AnimationUtils.loadAnimation(SourceLDViewActivity.this, R.anim.button_bounce);
						onButton.startAnimation(myAnim);
						break;
					default:
						break;
					}
				}
				return false;
			}
		});
		onButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
				onButton.setImageResource(R.drawable.red_laser_button_on_p_01);
				centerIv.setImageResource(R.drawable.source_ld_light_on_01);
				if(mTheme == 0){
					offButton.setImageResource(R.drawable.black_red_laser_button_off_n_01);			
				}else{
					offButton.setImageResource(R.drawable.red_laser_button_off_n_01);						
				}
				// Sends 0x01 only on an off-to-on change; tapping on twice sends one command while
				// both taps still redraw the images.
				if(isShowSourceLD == false){
					isShowSourceLD = !isShowSourceLD;
					setSoureLD(isShowSourceLD);				
				}
			}
		});
		offButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				int id = v.getId();

				if (action == MotionEvent.ACTION_DOWN) {
					switch (id) {
					case R.id.source_btn_off:
						Animation myAnim = AnimationUtils.loadAnimation(SourceLDViewActivity.this, R.anim.button_bounce);
						offButton.startAnimation(myAnim);
						break;
					default:
						break;
					}
				}
				return false;
			}
		});
		offButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
				offButton.setImageResource(R.drawable.red_laser_button_off_p_01);
				if(mTheme == 0){
					onButton.setImageResource(R.drawable.black_red_laser_button_on_n_01);			
					centerIv.setImageResource(R.drawable.black_red_laser_light_off_01);
				}else{
					onButton.setImageResource(R.drawable.red_laser_button_on_n_01);						
					centerIv.setImageResource(R.drawable.red_laser_light_off_01);
				}
				// Mirror of the on handler: only an on-to-off change sends 0x00, so tapping off
				// first sends nothing.
				if(isShowSourceLD){
					isShowSourceLD = !isShowSourceLD;
					setSoureLD(isShowSourceLD);				
				}
			}
		});
		// Runs after the listeners are set; besides backgrounds it resets the center image and on
		// button to their themed off look.
		onChageTheme();
		registerBRReceiver();
		_Global.getInstance().setAppRunningState(this, 6);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Applies the same slide animation when leaving as when entering in onCreate.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}

	@Override
	public void onResume() {
		// Reapplies the language before the base resume so each return to the screen uses the
		// current setting from _Global.
		_Global.getInstance().changeLanguageForApp(this);
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Sends the off state unconditionally, even if the on button was never tapped.
		setSoureLD(false);
		unregisterBRReceiver();
	}

	/**
	 * Reads the global theme and redraws only when it differs from mTheme, so repeated calls with
	 * an unchanged theme do nothing.
	 */
	private void onChageTheme(){
		int curTheme = _Global.getInstance().geTheme();

		if(mTheme != curTheme){
			mTheme = curTheme;

			setTheme();
		}
	}

	private void setTheme(){
		ImageView iv;
		iv = (ImageView)findViewById(R.id.source_bg);
		if(mTheme == 0){
			iv.setImageResource(R.drawable.black_background_01);
		}else{
			iv.setImageResource(R.drawable.background_01);
		}

		iv = (ImageView)findViewById(R.id.source_menu_bg);
		if(mTheme == 0){
			iv.setImageResource(R.drawable.black_main_background_03);
		}else{
			iv.setImageResource(R.drawable.otdr_menu_background_01);
		}

		iv = (ImageView)findViewById(R.id.source_button_bg_iv);
		if(mTheme == 0){
			iv.setImageResource(R.drawable.black_main_list_button_n);
		}else{
			iv.setImageResource(R.drawable.otdr_list_button_p);
		}

		iv = (ImageView)findViewById(R.id.source_center_iv);
		if(mTheme == 0){
			iv.setImageResource(R.drawable.black_red_laser_light_off_01);
		}else{
			iv.setImageResource(R.drawable.red_laser_light_off_01);						
		}

		iv = (ImageView)findViewById(R.id.source_btn_on);
		if(mTheme == 0){
			iv.setImageResource(R.drawable.black_red_laser_button_on_n_01);			
		}else{
			iv.setImageResource(R.drawable.red_laser_button_on_n_01);						
		}
	}

	private void setSoureLD(boolean isShow){
		// Maps the flag to the value the serial client takes: true gives 0x01, false gives 0x00.
		int state = isShow ? 0x01 : 0x00;
		SerialClientInf.setSourceLD(state);		
	}

	private void registerBRReceiver(){
		// Registration errors are logged and swallowed, so onCreate continues without the
		// receiver.
		try {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_CLOSE_ACTIVITY");
			intentFilter.addAction("com.belmevio.iom700.TDI_ACTION_LOGIN");

			registerReceiver(tdiReceiver,intentFilter);
		} catch (Exception e) {
			CommonUtil.LogE(TAG, TAG_CURRENT + e);
		}
	}

	private void unregisterBRReceiver(){
		// Unregistering a receiver that is not registered throws IllegalArgumentException; the
		// catch logs it instead of failing onDestroy.
		try {
			unregisterReceiver(tdiReceiver);
		} catch (Exception e) {
			CommonUtil.LogE(TAG, TAG_CURRENT + e);
		}
	}

	private BroadcastReceiver tdiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Only the close action is handled; the other registered action reaches this method
			// and is ignored.
			if (intent.getAction().equals("com.belmevio.iom700.bluetooth.TDI_ACTION_CLOSE_ACTIVITY")) {
				finish();
			}
		}
	};
}
