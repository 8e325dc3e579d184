package com.belmevio.iom700ns.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns._Global;
import com.belmevio.iom700ns.adapter.PreferenceAdapter;
import com.belmevio.iom700ns.data.SetupPreference;
import com.belmevio.iom700ns.server.I_Server;
import com.belmevio.iom700ns.server.ServerData;
import com.belmevio.iom700ns.service.SerialClientInf;
import com.belmevio.iom700ns.service.TDIServiceData;
import com.belmevio.iom700ns.util.CommonUtil;
import com.belmevio.iom700ns.util.DialogUtil;
import com.obbetec.fnms2.sor.SORAPI;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MeasurementActivity extends Activity implements OnTouchListener, I_Server {
	
	private static final String TAG = MeasurementActivity.class.getSimpleName(); 
	private Context ctx = null;   

	private String mFileName = "";

	private int mMode = 0;
	private int mAverage = 10;
	private String mAlertMessage = "";
	private ToggleButton mAvgButton = null;
	
	private int mTheme = -1;
	
    boolean isMeasureRealTime = false;
    boolean isMeasureAvg = false;  
    boolean canSaveSor = false;
    int mRealTimeMeasureCount = 0;
    int mRealTimeErrorCount = 0;
    
    Thread mAvgThread = null;
    
    private PreferenceAdapter mPreferenceAdapter;
	
    private SORAPI mSorApi;
	private Typeface mTyface;	
	
	private ConfirmDialog mShareDialog;
	
	private View mCustomRealTimeLayout;
	private PopupWindow mCustomRealTimeProgressWindow;
	private TextView mPopupProgressTextView;
	private RelativeLayout mPopupProgressWindow;	
	
	private SetupPreference mCtrlSampleDistance;
	private SetUpListDialog mSetUpListDialog;
	
    String mImagePath = null;	

	private PopupWindow mWaitWindow = null;
	private View mWaitWindowView = null;
	private TextView mWaitWindowTextView = null;	
		
	private PopupWindow mInputWindow = null;
	private View mInputWindowView = null;
	private EditText mInputText = null;
	private Button mInputCancelButton = null;
	private Button mInputOkButton = null;
	
	private GridView mSetupGridView;

	private int progressdelayTime = 500;
	private int progressCount = 0;
	private int progressMaxCount = 10;
	private Handler mProgressDialogTimer = new Handler();

	private void clickRealtimeBtn() {		
		// Real-time measurement always starts from a sample distance of 0.000 m. Both the stored
		// preference and the change handler are updated, but only when the setup grid and the
		// preference exist.
		if (mSetupGridView != null) {
			if (mCtrlSampleDistance != null) {
				String zeroDistance = "0.000 m";
				mCtrlSampleDistance.setValue(zeroDistance);
				setUpPreferenceChange(mCtrlSampleDistance, zeroDistance);
			}
		}
		
		ImageView realTimeIv = (ImageView) findViewById(R.id.measure_realtime_iv);
		realTimeIv.setImageResource(R.drawable.otdr_list_point_realtime_p);
		
		resetChart();

		// The counters are reset before the flag is raised, so the new session never sees old
		// counts.
		mRealTimeMeasureCount = 0;
		mRealTimeErrorCount = 0;
		
		isMeasureRealTime = true;
		
		// showAtLocation does nothing while the window is already showing, so it is dismissed
		// first and then shown again centred.
		if(mCustomRealTimeProgressWindow.isShowing()) {
			mCustomRealTimeProgressWindow.dismiss();
		}
		mCustomRealTimeProgressWindow.showAtLocation
			(mCustomRealTimeLayout, Gravity.CENTER, 0, 0);

		SerialClientInf.processRealTimeCheck();
	}	
	
    private void clickAvgBtn()
    {
    	ImageView averageIv = (ImageView) findViewById(R.id.measure_avg_iv);    	
    	averageIv.setImageResource(R.drawable.otdr_list_point_averaging_p);
    	
    	// The progress count limit is twice the averaging count, so an average of 10 gives a
    	// maximum count of 20.
    	showProgressBar(TDIServiceData.getInstance().mAverage * 2);
    	
    	// Saving stays blocked until a new averaged trace exists; the save and upload menu entries
    	// check this flag.
    	canSaveSor = false;
    	
    	isMeasureAvg = true;

		resetChart();
    	
    	// Averaging runs off the UI thread. The isMeasureAvg check means only the first failure of
    	// a running average raises an alert, and a failure arriving after averaging was already
    	// stopped is ignored.
    	mAvgThread = new Thread(new Runnable() {
			public void run() {
				try {
					SerialClientInf.processMeasureAvgCheck();
				}
				catch (Exception e) {  
					if(isMeasureAvg) {
						// The message text is stored before message 1818 is sent, so it is already
						// in place when the handler runs.
						mAlertMessage = "측정 실패(" + e.toString() + ")";
						pHandler.sendEmptyMessage(1818);
						isMeasureAvg = false;
						avgStopAction();
					}
				}
			}
		});

    	mAvgThread.start();    	
    }	
	
	private void initInputPopupWindow() {
		if(mInputWindow == null) {
			mInputWindowView = (View) getLayoutInflater().inflate(R.layout.noti_input_popup, null);
			mInputOkButton = (Button) mInputWindowView.findViewById(R.id.input_confirm_button);
			mInputOkButton.setTypeface(mTyface);
			mInputOkButton.setText(getString(R.string.str_save));
			mInputCancelButton = (Button) mInputWindowView.findViewById(R.id.input_cancel_button);
			mInputCancelButton.setTypeface(mTyface);
			mInputCancelButton.setText(getString(R.string.str_cancel));

			mInputText = (EditText)mInputWindowView.findViewById(R.id.input_edit_text);
			mInputText.setText("");
			mInputText.setSelection(mInputText.length());
			
			if(mTyface != null)
				mInputText.setTypeface(mTyface);
			
			mInputWindow = new PopupWindow(mInputWindowView, LayoutParams.MATCH_PARENT, 
					LayoutParams.MATCH_PARENT, true);
			mInputWindow.setTouchable(true);
			// The transparent background keeps the layout's own colours visible behind the popup.
			mInputWindow.setBackgroundDrawable(new ColorDrawable(0x00000000)); 
			mInputWindow.setOutsideTouchable(false);
			// This consumes ACTION_OUTSIDE touches, so tapping outside does not close the input
			// popup.
			mInputWindow.setTouchInterceptor(new OnTouchListener() { 
				@Override 
				public boolean onTouch(View v, MotionEvent event) { 
				    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) { 
				        return true; 
				    } 
				    return false; 
				} 
			});
		
			ImageView bgIv = (ImageView) mInputWindowView.findViewById(R.id.popup_image_bg);
			ImageView menuLineIv = (ImageView) mInputWindowView.findViewById(R.id.popup_menu_line);
			RelativeLayout popupBg = (RelativeLayout) mInputWindowView.findViewById(R.id.popup_bg);
			String selColor;
			String selBgColor;
			
			// Theme 0 uses the dark drawables and white text. Any other value, including the
			// initial -1, uses the light set.
			if (mTheme == 0)
			{
				selColor = "#ffffff";
				selBgColor = "#40000000";
				
				mInputOkButton.setTextColor(
						getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
				mInputOkButton.
					setBackgroundResource(R.drawable.select_popup_small_button_otdr_black);			
				
				mInputCancelButton.setTextColor(
						getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
				mInputCancelButton.
					setBackgroundResource(R.drawable.select_popup_small_button_otdr_black);

				bgIv.setImageResource(R.drawable.black_otdr_list_popup_02);
				menuLineIv.setImageResource(R.drawable.black_main_popup_line_02);
			}
			else
			{
				selColor = "#646464";
				selBgColor = "#40ffffff";
				
				mInputOkButton.setTextColor(
						getResources().getColorStateList(R.drawable.select_popup_button_tex));
				mInputOkButton.
				setBackgroundResource(R.drawable.select_popup_small_button);			
				
				mInputCancelButton.setTextColor(
						getResources().getColorStateList(R.drawable.select_popup_button_tex));
				mInputCancelButton.
				setBackgroundResource(R.drawable.select_popup_small_button);

				bgIv.setImageResource(R.drawable.otdr_list_popup_02);
				menuLineIv.setImageResource(R.drawable.main_popup_line_02);
			}
			
			popupBg.setBackgroundColor(Color.parseColor(selBgColor));
			mInputText.setTextColor(Color.parseColor(selColor));
		}
	}
	
	private void initWaitWindow() {	
		if(mWaitWindow == null) {
			mWaitWindowView = (View) getLayoutInflater().inflate(R.layout.loading_progress_popup_new, null);
			mWaitWindowTextView = (TextView) mWaitWindowView.findViewById(R.id.percent_center_tv);		
			mWaitWindowTextView.setTypeface(_Global.getInstance().mTyface);
			mWaitWindowTextView.setText("0%");				
			mWaitWindowTextView.setVisibility(View.VISIBLE);
			LinearLayout layout = (LinearLayout) mWaitWindowView.findViewById(R.id.percent_lyt);
			layout.setVisibility(View.GONE);
			mWaitWindow = new PopupWindow(mWaitWindowView, LayoutParams.MATCH_PARENT, 
					LayoutParams.MATCH_PARENT, true);
			mWaitWindow.setTouchable(true);
			mWaitWindow.setBackgroundDrawable(new ColorDrawable(0x00000000)); 
			mWaitWindow.setOutsideTouchable(true);		
			// Outside touches are consumed here even though outside touch is enabled, so the wait
			// window stays open until it is closed in code.
			mWaitWindow.setTouchInterceptor(new OnTouchListener() { 
				@Override 
				public boolean onTouch(View v, MotionEvent event) { 
				    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) { 
				        return true; 
				    } 
				    return false; 
				} 
			});
			
			// Only theme 0 changes the wait window; every other theme keeps the layout's own
			// colours.
			if (mTheme == 0)
			{
				String selColor = "#ffffff";
				String selBgColor = "#40000000";
				
				ImageView iv = (ImageView) mWaitWindowView.findViewById(R.id.percent_loding);    
				RelativeLayout bg = (RelativeLayout) mWaitWindowView.findViewById(R.id.percent_bg);
				
				iv.setImageResource(R.drawable.loading_rotate_new_black);
				mWaitWindowTextView.setTextColor(Color.parseColor(selColor));
				bg.setBackgroundColor(Color.parseColor(selBgColor));
			}
		}
	}
	
	private void initSetupMenuWindow() {

	}	
	
	private void initPopupParameterWindow()	{

	}	
	
	private void initPopupEventlistWindow()	{

	}
		
	/**
	 * This writes a new SOR file on every call and stores the same timestamp in
	 * ServerData.measureTime. The file name is the timestamp, a space, the station and ".sor",
	 * placed under the SOR directory. Callers check that mSorApi is not null first.
	 */
	private String getSorFileForUpload() {
		long now = System.currentTimeMillis();
		Date date = new Date(now);
		SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		String strTime = sdfNow.format(date);
		
		ServerData.getInstance().measureTime = strTime;
		strTime = strTime + " " + ServerData.getInstance().otdrStation + ".sor";
		_Global global = _Global.getInstance();
		String strFullPath = global.getSorDir() + strTime;
		mSorApi.save(strFullPath, mSorApi.make_rawdata());
		return strFullPath;
	}
	
	/**
	 * Position 0 is save or share, 1 is screenshot, 2 is upload and 3 is station search. In modes
	 * 0, 2 and 3, saving and upload require a finished average. Other modes share the existing
	 * file named by mFileName.
	 */
	private void otdrSaveClick(int position) {

		switch(position) {
			
		case 0:
			if (mMode == 0
					|| mMode == 2
					|| mMode == 3)
			{
				if (canSaveSor && mSorApi != null)
				{
					showSorsaveDialog();
				}
				else
				{
					DialogUtil.MessageBoxNew(ctx, true, getString(R.string.after_avg_save), mTyface);
				}
			}
			else
			{			
				mShareDialog = new ConfirmDialog(ctx, true, 
					getString(R.string.share_sor_file), getString(R.string.str_ok), 
					getString(R.string.str_cancel), mTyface, 
				new OnClickListener() {
					public void onClick(View v) {
						// Both buttons play the global sound before closing the dialog.
						_Global global = _Global.getInstance();
						global.mMp.start();
						mShareDialog.dismiss();
						shareSOR(_Global.getInstance().getSorDir() + mFileName);
					}
				}, new OnClickListener() {
					public void onClick(View v) {
						_Global global = _Global.getInstance();
						global.mMp.start();
						mShareDialog.dismiss();
					}
				});
				
				int width = LayoutParams.MATCH_PARENT;
				int height = LayoutParams.MATCH_PARENT;
				mShareDialog.getWindow().setLayout(width, height);
				mShareDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
				mShareDialog.setCanceledOnTouchOutside(false);
				mShareDialog.show();				
			}
			break;
			
		case 1:
			// A one millisecond timer moves the screenshot into a later main-thread callback
			// instead of taking it inside the click handler.
			CountDownTimer timer = new CountDownTimer(1, 1) {
				
	  			@Override
	  			public void onTick(long millisUntilFinished) {
	  			}
	  			
	  			@Override
	  			public void onFinish() {
					Bitmap bitmap = takeScreenshot();
					saveBitmap(bitmap);
	  			}
	  		};

	  		timer.start();
	  		break;			

		case 2:			
			if (mMode == 0
					|| mMode == 2
					|| mMode == 3)
			{
				if (canSaveSor && mSorApi != null)
				{
					// Upload first needs a login and then a station. Without a station the search
					// dialog opens instead, and only with both does the SOR file get written and
					// uploaded.
					if (!ServerData.getInstance().isLoginSuccess)
					{
						authLogin();
					}
					else
					{
						if (ServerData.getInstance().
								otdrStation.isEmpty())
						{							
							StationSearchDialog mStationSearchDialog = new StationSearchDialog(
									MeasurementActivity.this, getLayoutInflater().
									inflate(R.layout.station_search_popup2, null), pHandler);
							mStationSearchDialog.show();							
						} 
						else
						{
							SorUploadDialog mSorUploadDialog = new SorUploadDialog(
									MeasurementActivity.this, getLayoutInflater().
									inflate(R.layout.sor_upload_popup, null), 
									getSorFileForUpload(), pHandler);
							mSorUploadDialog.show();												
						}
					}
				}
				else
				{
					DialogUtil.MessageBoxNew(ctx, true, getString(R.string.after_avg_save), mTyface);
				}
			}
			break;
			
		case 3:
			// Station search does not need a finished average, only a login.
			if (mMode == 0
					|| mMode == 2
					|| mMode == 3)
			{
				if (!ServerData.getInstance().isLoginSuccess)
				{
					authLogin();
				}
				else
				{
					StationSearchDialog mStationSearchDialog = new StationSearchDialog(
							MeasurementActivity.this, getLayoutInflater().
							inflate(R.layout.station_search_popup2, null), pHandler);
					mStationSearchDialog.show();
				}
			}
			break;
		default:
			break;
		}		
	}	

	/**
	 * The counter starts at 1 and the first progress update runs 500 ms later.
	 */
	private void showProgressBar(int max_count) {
		CommonUtil.LogI(TAG, "showProgressBar max_count : " + max_count);
		CommonUtil.LogI(TAG, "showProgressBar TDIServiceData.getInstance().mAverage : " + TDIServiceData.getInstance().mAverage);

		mPopupProgressWindow.setVisibility(View.VISIBLE);
		mPopupProgressTextView.setText("0%");

		CommonUtil.LogW(TAG, "getSoraApi showProgressBar progressCount: " + progressCount);
		CommonUtil.LogW(TAG, "getSoraApi showProgressBar mAverage: " + TDIServiceData.getInstance().mAverage);

        progressCount = 1;
        progressMaxCount = max_count;

        mProgressDialogTimer.postDelayed(mProgressDialogData, progressdelayTime);
	}	

	private void selectSetUpList(int pos) {
		// Setup cannot change during a real-time or averaging measurement. Otherwise a new dialog
		// is built on each call, and it gets a 1-based position.
		if(isMeasureRealTime) {
			Toast.makeText(ctx, getString(R.string.realtime_not_change), 
					Toast.LENGTH_SHORT).show();
		} 
		else if(isMeasureAvg) {
			Toast.makeText(ctx, getString(R.string.avg_not_change), 
					Toast.LENGTH_SHORT).show();
		} 
		else {
			mSetUpListDialog = null;
			mSetUpListDialog = new SetUpListDialog(MeasurementActivity.this, 
							getLayoutInflater().inflate(R.layout.set_up_list_dialog, null), 
							mTyface, pSetUpListHandler);

			SetupPreference pref = (SetupPreference) mPreferenceAdapter.getItem(pos);
			mSetUpListDialog.loadLayout(pos+1, pref);
			mSetUpListDialog.show();
		}
	}	

    /**
     * This only resets the views and stops the serial timer. Callers clear isMeasureAvg
     * themselves.
     */
    private void avgStopAction()
    {
		if(mPopupProgressWindow.getVisibility() == View.VISIBLE) {
			mPopupProgressWindow.setVisibility(View.GONE);
		}    	
    	
    	mAvgButton.setChecked(false);
    	ImageView avgIv = (ImageView) findViewById(R.id.measure_avg_iv);
    	
		if (mTheme == 0)
		{
			avgIv.setImageResource(R.drawable.black_otdr_list_point_averaging_n);
		}
		else
		{
			avgIv.setImageResource(R.drawable.otdr_list_point_averaging_n);
		}
    	
    	SerialClientInf.stopTimer();
    	
    }    

	private void shareSOR(String fromFilePath) {
		   Intent intentSend = new Intent(Intent.ACTION_SEND); 
		   intentSend.setType("application/octet-stream");
		   intentSend.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fromFilePath)); 
		   startActivity(Intent.createChooser(intentSend, getString(R.string.share_title)));	
	}
    
    public Bitmap takeScreenshot() {
        // The drawing cache is switched on only for the capture and switched off again before
        // returning.
        View rootView = findViewById(android.R.id.content).getRootView();
        rootView.setDrawingCacheEnabled(true); 
        Bitmap bmap = rootView.getDrawingCache();  
        int contentViewTop = 
                getWindow().findViewById(android.R.id.content).getTop();        
        
        // The area above the content view is cropped off. For example, a root height of 800 px
        // with a content top of 48 gives a 752 px image.
        bmap = Bitmap.createBitmap(bmap, 0, contentViewTop,   
        		bmap.getWidth(), bmap.getHeight() - contentViewTop, null, true);    
        
        rootView.setDrawingCacheEnabled(false);
        return bmap;
    }    
    
    public void saveBitmap(Bitmap bitmap) {
    	
        // A timestamp name is generated only when mFileName is null. Mode 3 uses the "LFT " prefix
        // and every other mode uses "OTDR ".
        String strName = mFileName;
        
        if(strName == null) {
			long now = System.currentTimeMillis();
			Date date = new Date(now);
			SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String strTime = sdfNow.format(date);  
        	
            if(mMode == 3) {
            	strName = "LFT " + strTime;
            }
            else {
            	strName = "OTDR " + strTime;
            }         	
        }
	    
	    mImagePath = _Global.getInstance().getSnapShotDir() + strName + ".jpg";
	    
	    File imageFile = new File(mImagePath);

	    FileOutputStream fos;	    
	    try {
	        fos = new FileOutputStream(imageFile); 
	        // JPEG quality 100 is the highest setting.
	        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos); 
	        fos.flush(); 
	        fos.close(); 
	    } catch (FileNotFoundException e) { 
	    	 DialogUtil.Toast(ctx, e.getMessage());
	    } catch (IOException e) {
	    	 DialogUtil.Toast(ctx, e.getMessage());
	    } 
	    
	    showImageSaveDialog(strName);
    } 
    
	private void shareChart(String fromPath) {
		String content;
		
		// Language 0 puts the path before the message. Other languages put it between the two
		// message parts.
		if (_Global.getInstance().getLanguage() == 0) {
			content = fromPath + getString(R.string.share_jpg_file);
		} else {
			content = getString(R.string.share_jpg_file)
					+ " " + fromPath + getString(R.string.share_jpg_file2); 
		}
		
		mShareDialog = new ConfirmDialog(ctx, true, content, 
				getString(R.string.str_ok), getString(R.string.str_cancel), mTyface,
			new OnClickListener() {
				public void onClick(View v) {
					_Global global = _Global.getInstance();
					global.mMp.start();
					
					Intent intentSend = new Intent(Intent.ACTION_SEND); 
					intentSend.setType("image/jpeg");
					intentSend.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fromPath)); 			
					startActivity(Intent.createChooser(intentSend, getString(R.string.share_title))); 
					
					mShareDialog.dismiss();
				}
			}, new OnClickListener() {
				public void onClick(View v) {
					_Global global = _Global.getInstance();
					global.mMp.start();
					mShareDialog.dismiss();
				}
			});
		
		mShareDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
		
		int width = LayoutParams.MATCH_PARENT;
		int height = LayoutParams.MATCH_PARENT;
		mShareDialog.getWindow().setLayout(width, height);
		mShareDialog.setCanceledOnTouchOutside(false);
		mShareDialog.show();			
	}	
}
