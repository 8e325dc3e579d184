/*
 * Drives a red laser screen where two buttons switch the laser on and off, and three mode buttons
 * choose steady output or blinking at a fixed interval. isButtonOn holds whether the user switched
 * the laser on, and isShowRedLD holds the level last sent through setRedLD. In blinking modes, a
 * Runnable on a main-thread Handler flips that level and reposts itself every mSelectRedTime
 * milliseconds. Each path that changes the mode or state removes pending callbacks before posting,
 * so only one blink chain exists. onCreate wires the views, applies the theme and registers a
 * receiver that closes the screen; onDestroy sends 0, stops the chain and unregisters it.
 */
package com.belmevio.iom700ns.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns._Global;
import com.belmevio.iom700ns.service.SerialClientInf;
import com.belmevio.iom700ns.util.CommonUtil;

public class RedLDViewActivity extends Activity {
    private final static String TAG_CURRENT = "RedLDViewActivity ";
    private final static String TAG = RedLDViewActivity.class.getSimpleName();
   
    private Typeface mTyface;
    private int mSelectRedTime = 0; // 0:CW, 100:5Hz, 250:2Hz
    private Handler mRedLDTimer = new Handler();
    /**
     * Each blink step inverts the level, sends it, then reschedules itself, and the
     * removeCallbacks first keeps at most one copy queued. With mSelectRedTime at 250 the level
     * changes every 250 ms, so one on/off cycle takes 500 ms, which is 2 Hz. With 100 a cycle
     * takes 200 ms, which is 5 Hz. Every post in this class is guarded by a non-zero
     * mSelectRedTime.
     */
    private Runnable mRedLDData = new Runnable() {
        public void run() {
        	isShowRedLD = !isShowRedLD;
        	setRedLD(isShowRedLD);
        	mRedLDTimer.removeCallbacks(mRedLDData);
        	mRedLDTimer.postDelayed(mRedLDData, mSelectRedTime);
        }
      };
    
	/**
	 * In blink mode isShowRedLD alternates while isButtonOn stays true; outside blink mode both
	 * are equal after each on or off click.
	 */
	private boolean isShowRedLD = false;
	/**
	 * Guards the on and off clicks, so pressing On while already on, or Off while already off,
	 * changes only images and never the laser output.
	 */
	private boolean isButtonOn = false;	
	
	/**
	 * Starts at -1 so that the first onChageTheme call applies the theme, unless geTheme itself
	 * returns -1.
	 */
	private int mTheme = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_Global.getInstance().changeLanguageForApp(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Keeps the display awake for as long as this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.open_red_laser_popup_new);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		
		mTyface = CommonUtil.loadTypefaceNanumGothic(this);
		
		final ImageView onButton = (ImageView) findViewById(R.id.red_btn_on);
		final ImageView offButton = (ImageView) findViewById(R.id.red_btn_off);
		final ImageView centerIv = (ImageView) findViewById(R.id.red_center_iv);
		
		
		// Each touch listener only starts a bounce animation on press; returning false leaves the
		// event unconsumed, so the click listener below still runs.
		onButton.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				int id = v.getId();
				
				if (action == MotionEvent.ACTION_DOWN) {
					switch (id) {
						case R.id.red_btn_on:
							Animation myAnim = AnimationUtils.loadAnimation(RedLDViewActivity.this, R.anim.button_bounce);
					        onButton.startAnimation(myAnim);
					        
							break;
						default:
					        break;
					}
				}
				return false;
			}			
		});		
		// Calls start on the shared mMp, then shows the pressed On image and the lit centre image.
		// The Off button is set to its normal image for the current theme.
		onButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
				onButton.setImageResource(R.drawable.red_laser_button_on_p_01);
				centerIv.setImageResource(R.drawable.red_laser_light_on_01);
				
				if (mTheme == 0)
					offButton.setImageResource(R.drawable.black_red_laser_button_off_n_01);
				else
					offButton.setImageResource(R.drawable.red_laser_button_off_n_01);
				
				// The laser changes only when it was off. Both flags become true, the value 1 is
				// sent at once, and the blink chain starts only in a blinking mode. For example,
				// in 2 Hz mode the laser turns on now and first turns off 250 ms later.
				if (!isButtonOn) {
					isButtonOn = !isButtonOn;
			      	
					isShowRedLD = isButtonOn;
		        	 // Cancelling before sending means a toggle queued earlier cannot overwrite
		        	 // the fresh value.
		        	 mRedLDTimer.removeCallbacks(mRedLDData);
		        	 setRedLD(isShowRedLD);
		        	 
		        	 if (mSelectRedTime != 0) {
		        		 if (isShowRedLD)
		        			 mRedLDTimer.postDelayed(mRedLDData, mSelectRedTime);
		        	 }	        		 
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
						case R.id.red_btn_off:
							Animation myAnim = AnimationUtils.loadAnimation(RedLDViewActivity.this, R.anim.button_bounce);
					        offButton.startAnimation(myAnim);  
							break;
						default:
					        break;
					}
				}
				return false;
			}
			
		});		
		// Shows the pressed Off image, the normal On image and the dark centre image, choosing the
		// black variants when the theme is 0.
		offButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
				offButton.setImageResource(R.drawable.red_laser_button_off_p_01);
				
				if (mTheme == 0) {
					onButton.setImageResource(R.drawable.black_red_laser_button_on_n_01);
					centerIv.setImageResource(R.drawable.black_red_laser_light_off_01);
				} else {
					onButton.setImageResource(R.drawable.red_laser_button_on_n_01);
					centerIv.setImageResource(R.drawable.red_laser_light_off_01);
				}

				// Off only acts when the laser is on. It sets the laser to 0, and because
				// isShowRedLD is then false, nothing is reposted.
				if (isButtonOn) {
					isButtonOn = !isButtonOn;
			      	
					isShowRedLD = isButtonOn;
		        	 mRedLDTimer.removeCallbacks(mRedLDData);
		        	 setRedLD(isShowRedLD);
		        	 
		        	 if (mSelectRedTime != 0) {
		        		 if (isShowRedLD)
		        			 mRedLDTimer.postDelayed(mRedLDData, mSelectRedTime);
		        	 }	        		 
				}			
			}
		});
		
		
		final TextView cwTv = (TextView) findViewById(R.id.cw_tv);
		cwTv.setTypeface(mTyface);
		final TextView hz2Tv = (TextView) findViewById(R.id.hz2_tv);
		hz2Tv.setTypeface(mTyface);
		final TextView hz5Tv = (TextView) findViewById(R.id.hz5_tv);
		hz5Tv.setTypeface(mTyface);
		
		final RelativeLayout cwBtn = (RelativeLayout) findViewById(R.id.cw_btn);
		final RelativeLayout hz2Btn = (RelativeLayout) findViewById(R.id.hz2_btn);
		final RelativeLayout hz5Btn = (RelativeLayout) findViewById(R.id.hz5_btn);
		
		final ImageView cwBg = (ImageView) findViewById(R.id.cw_btn_bg);
		final ImageView hz2Bg = (ImageView) findViewById(R.id.hz2_btn_bg);
		final ImageView hz5Bg = (ImageView) findViewById(R.id.hz5_btn_bg);
		
		// CW is mode 0, so the click cancels any blink chain. If the laser is on, it is forced to
		// 1 and stays steady because nothing is posted. If it is off, only the mode and the
		// highlight change, and the next On click uses this mode.
		cwBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
				mSelectRedTime = 0;
				
				mRedLDTimer.removeCallbacks(mRedLDData);
				
				if (isButtonOn) {
					isShowRedLD = true;
					setRedLD(isShowRedLD);
					if (mSelectRedTime != 0)
						mRedLDTimer.postDelayed(mRedLDData, mSelectRedTime);
				}
				
				// Highlights the CW background and gives the other two their normal background,
				// using the black variant in theme 0.
				cwBg.setImageResource(R.drawable.main_popup_button_bg_p_02);
				hz2Bg.setImageResource(R.drawable.main_popup_button_bg_n_02);
				if (mTheme == 0)
					hz2Bg.setImageResource(R.drawable.black_main_popup_button_bg_n_02);
				else
					hz2Bg.setImageResource(R.drawable.main_popup_button_bg_n_02);
				hz5Bg.setImageResource(R.drawable.main_popup_button_bg_n_02);
				if (mTheme == 0)
					hz5Bg.setImageResource(R.drawable.black_main_popup_button_bg_n_02);
				else
					hz5Bg.setImageResource(R.drawable.main_popup_button_bg_n_02);
				
				// In theme 0 every label stays white. Otherwise only the selected label is white
				// and the others are grey.
				String selColor = "#ffffff";
				String norColor = "#646464";
				cwTv.setTextColor(Color.parseColor(selColor));
				if (mTheme == 0)
					hz2Tv.setTextColor(Color.parseColor(selColor));
				else
					hz2Tv.setTextColor(Color.parseColor(norColor));
				if (mTheme == 0)
					hz5Tv.setTextColor(Color.parseColor(selColor));
				else
					hz5Tv.setTextColor(Color.parseColor(norColor));			
			}
		});
		// Selects 2 Hz (250 ms). If the laser is on, it restarts from the lit phase: 1 is sent now
		// and the first toggle comes 250 ms later, whatever phase the previous mode was in.
		hz2Btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
				mSelectRedTime = 250;
				mRedLDTimer.removeCallbacks(mRedLDData);
				
				if (isButtonOn) {
					isShowRedLD = true;
					setRedLD(isShowRedLD);
					if (mSelectRedTime != 0)
						mRedLDTimer.postDelayed(mRedLDData, mSelectRedTime);
				}
				
				// Visual update: 2 Hz gets the pressed background, CW and 5 Hz get the normal one
				// (black variant in theme 0), and labels follow the same colour rule as the CW
				// handler.
				cwBg.setImageResource(R.drawable.main_popup_button_bg_n_02);
				hz2Bg.setImageResource(R.drawable.main_popup_button_bg_p_02);
				hz5Bg.setImageResource(R.drawable.main_popup_button_bg_n_02);
				
				String selColor = "#ffffff";
				String norColor = "#646464";
				cwTv.setTextColor(Color.parseColor(norColor));
				hz2Tv.setTextColor(Color.parseColor(selColor));
				hz5Tv.setTextColor(Color.parseColor(norColor));
				hz2Bg.setImageResource(R.drawable.main_popup_button_bg_p_02);
				if (mTheme == 0)
					cwBg.setImageResource(R.drawable.black_main_popup_button_bg_n_02);
				else
					cwBg.setImageResource(R.drawable.main_popup_button_bg_n_02);
				hz5Bg.setImageResource(R.drawable.main_popup_button_bg_n_02);
				if (mTheme == 0)
					hz5Bg.setImageResource(R.drawable.black_main_popup_button_bg_n_02);
				else
					hz5Bg.setImageResource(R.drawable.main_popup_button_bg_n_02);
				
				hz2Tv.setTextColor(Color.parseColor(selColor));
				if (mTheme == 0)
					cwTv.setTextColor(Color.parseColor(selColor));
				else
					cwTv.setTextColor(Color.parseColor(norColor));
				if (mTheme == 0)
					hz5Tv.setTextColor(Color.parseColor(selColor));
				else
					hz5Tv.setTextColor(Color.parseColor(norColor));	       	 	        		 
			}
		});
		// Selects 5 Hz (100 ms) with the same restart rule as 2 Hz, so the first toggle comes 100
		// ms after the click when the laser is on.
		hz5Btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
				mSelectRedTime = 100;
				mRedLDTimer.removeCallbacks(mRedLDData);				
				
				if (isButtonOn) {
					isShowRedLD = true;
					setRedLD(isShowRedLD);
					if (mSelectRedTime != 0)
						mRedLDTimer.postDelayed(mRedLDData, mSelectRedTime);
				}
				
				// The 5 Hz background is shown pressed, and the other two are reset to the normal
				// image for the current theme.
				hz5Bg.setImageResource(R.drawable.main_popup_button_bg_p_02);
				hz2Bg.setImageResource(R.drawable.main_popup_button_bg_n_02);
				if (mTheme == 0)
					hz2Bg.setImageResource(R.drawable.black_main_popup_button_bg_n_02);
				else
					hz2Bg.setImageResource(R.drawable.main_popup_button_bg_n_02);
				cwBg.setImageResource(R.drawable.main_popup_button_bg_n_02);
				if (mTheme == 0)
					cwBg.setImageResource(R.drawable.black_main_popup_button_bg_n_02);
				else
					cwBg.setImageResource(R.drawable.main_popup_button_bg_n_02);
				
				String selColor = "#ffffff";
				String norColor = "#646464";
				hz5Tv.setTextColor(Color.parseColor(selColor));
				if (mTheme == 0)
					hz2Tv.setTextColor(Color.parseColor(selColor));
				else
					hz2Tv.setTextColor(Color.parseColor(norColor));
				if (mTheme == 0)
					cwTv.setTextColor(Color.parseColor(selColor));
				else
					cwTv.setTextColor(Color.parseColor(norColor));							
					        	 	        		 
			}
		});
		
		
		
		// Mode buttons get the same press-only bounce as the On and Off buttons; returning false
		// keeps their click handlers working.
		cwBtn.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				int id = v.getId();
				
				if (action == MotionEvent.ACTION_DOWN) {
					switch (id) {
						case R.id.cw_btn:
							Animation myAnim = AnimationUtils.loadAnimation(RedLDViewActivity.this, R.anim.button_bounce);
							cwBtn.startAnimation(myAnim);  
							break;
						default:
					        break;
					}
				}
				return false;
			}			
		});	
		
		hz2Btn.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				int id = v.getId();
				
				if (action == MotionEvent.ACTION_DOWN) {
					switch (id) {
						case R.id.hz2_btn:
							Animation myAnim = AnimationUtils.loadAnimation(RedLDViewActivity.this, R.anim.button_bounce);
							hz2Btn.startAnimation(myAnim);
							break;
						default:
					        break;
					}
				}
				return false;
			}			
		});	
		
		hz5Btn.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				int id = v.getId();
				
				if (action == MotionEvent.ACTION_DOWN) {
					switch (id) {
						case R.id.hz5_btn:
							Animation myAnim = AnimationUtils.loadAnimation(RedLDViewActivity.this, R.anim.button_bounce);
							hz5Btn.startAnimation(myAnim);
							break;
						default:
					        break;
					}
				}
				return false;
			}			
		});	
		
		// The theme is applied after the listeners are wired. setTheme draws the off state with CW
		// highlighted, which matches the starting values: mSelectRedTime is 0 and isButtonOn is
		// false.
		onChageTheme();
		registerBRReceiver();		
		_Global.getInstance().setAppRunningState(this, 5);
	}

	@Override
	public void onResume(){		
    	// The language is applied again each time the screen comes back to the front, before
    	// super.onResume.
    	_Global.getInstance().changeLanguageForApp(this);
    	super.onResume();
    }
	
	@Override
	public void onPause() {
		super.onPause();	
		// Uses the same slide animations as onCreate for the transition when leaving this screen.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}
	
	
	@Override
    public void onDestroy() {        	
		super.onDestroy();
		// The laser is set to 0 before the blink chain is removed. Both steps run on the main
		// thread, which the Handler posts to, so no queued toggle can run between them and switch
		// the laser back on.
		setRedLD(false);		
		mRedLDTimer.removeCallbacks(mRedLDData);
		
		// The receiver is registered in onCreate, so it is released here rather than in onPause.
		unregisterBRReceiver();
    }
	
    /**
     * Reapplies the images only when the global theme differs from the one last applied.
     */
    private void onChageTheme(){
		int curTheme = _Global.getInstance().geTheme();
		if (mTheme != curTheme) {
			mTheme = curTheme;
			setTheme();
		}
    }
    
	/**
	 * Resets every image and label to the off state with CW selected. Theme 0 uses the black
	 * drawables, and any other value uses the standard ones.
	 */
	private void setTheme(){
    	ImageView iv = (ImageView) findViewById(R.id.red_bg);
    	if(mTheme == 0){
    		iv.setImageResource(R.drawable.black_background_01);
    	} else {
    		iv.setImageResource(R.drawable.background_01);
    	}
    	
    	iv = (ImageView) findViewById(R.id.red_menu_bg);
    	if(mTheme == 0){
    		iv.setImageResource(R.drawable.black_main_background_03);
    	} else {
    		iv.setImageResource(R.drawable.otdr_menu_background_01);
    	}
    	
    	iv = (ImageView) findViewById(R.id.red_button_bg_iv);
    	if(mTheme == 0){
    		iv.setImageResource(R.drawable.black_main_list_button_n);
    	} else {
    		iv.setImageResource(R.drawable.otdr_list_button_p);
    	}
    	
    	iv = (ImageView) findViewById(R.id.red_center_iv);
    	if (mTheme == 0) {
    		iv.setImageResource(R.drawable.black_red_laser_light_off_01);
    	} else {
    		iv.setImageResource(R.drawable.red_laser_light_off_01);
    	}
    	
    	iv = (ImageView) findViewById(R.id.red_btn_on);
    	if (mTheme == 0) {
    		iv.setImageResource(R.drawable.black_red_laser_button_on_n_01);
    	} else {
    		iv.setImageResource(R.drawable.red_laser_button_on_n_01);
    	}
    	
    	iv = (ImageView) findViewById(R.id.red_btn_off);
    	if (mTheme == 0)
    		iv.setImageResource(R.drawable.black_red_laser_button_off_n_01);
    	else
    		iv.setImageResource(R.drawable.red_laser_button_off_n_01);
    	
    	
    	
    	
    	// The CW background uses the pressed image in both themes, matching the CW highlight set
    	// by the CW click handler.
    	iv = (ImageView) findViewById(R.id.cw_btn_bg);
    	if(mTheme == 0){
    		iv.setImageResource(R.drawable.main_popup_button_bg_p_02);
    	} else {
    		iv.setImageResource(R.drawable.main_popup_button_bg_p_02);
    	}
    	
    	iv = (ImageView) findViewById(R.id.hz2_btn_bg);
    	if(mTheme == 0){
    		iv.setImageResource(R.drawable.black_main_popup_button_bg_n_02);
    	} else {
    		iv.setImageResource(R.drawable.main_popup_button_bg_n_02);
    	}
    	
    	iv = (ImageView) findViewById(R.id.hz5_btn_bg);
    	if(mTheme == 0){
    		iv.setImageResource(R.drawable.black_main_popup_button_bg_n_02);
    	} else {
    		iv.setImageResource(R.drawable.main_popup_button_bg_n_02);
    	}
    	
    	// The same colour rule as the mode handlers applies here: the CW label is white, and the
    	// others are white in theme 0 and grey otherwise.
    	String selColor = "#ffffff";
		String norColor = "#646464";
    	TextView tv = (TextView) findViewById(R.id.cw_tv);
    	tv.setTextColor(Color.parseColor(selColor));
    	TextView tv1 = (TextView) findViewById(R.id.hz2_tv);
    	if(mTheme == 0){
    		tv1.setTextColor(Color.parseColor(selColor));
    	} else {
    		tv1.setTextColor(Color.parseColor(norColor));
    	}
    	tv1 = (TextView) findViewById(R.id.hz5_tv);
    	if(mTheme == 0){
    		tv1.setTextColor(Color.parseColor(selColor));
    	} else {
    		tv1.setTextColor(Color.parseColor(norColor));
    	}
    	
    }
    
    /**
     * Maps the boolean to the integer the serial client takes: true sends 1, false sends 0.
     */
    private void setRedLD(boolean isShow) {
    	SerialClientInf.setRedLD(isShow?1:0);
    }
    
    /**
     * Finishes the activity when the close-activity action arrives, and onDestroy then switches
     * the laser off. Other actions accepted by the filter reach this method but do nothing here.
     */
    private BroadcastReceiver tdiReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction()
					.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_CLOSE_ACTIVITY")) {

				finish();

			}
		}
	};
    
    /**
     * A failure to register is logged and not rethrown, so onCreate still finishes.
     */
    private void registerBRReceiver() {
		try {
			final IntentFilter intentFilter = new IntentFilter();

			intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_CLOSE_ACTIVITY");
			intentFilter.addAction("com.belmevio.iom700.TDI_ACTION_LOGIN");

			registerReceiver(tdiReceiver, intentFilter);
		} catch (Exception e) {
			CommonUtil.LogE(TAG, TAG_CURRENT + e);
		}

	}
    
    /**
     * Failures are logged so that onDestroy completes, even when the receiver was never
     * registered.
     */
    private void unregisterBRReceiver() {
		try {
			unregisterReceiver(tdiReceiver);
		} catch (Exception e) {
			CommonUtil.LogE(TAG, TAG_CURRENT + e);
		}

	}
	
}
