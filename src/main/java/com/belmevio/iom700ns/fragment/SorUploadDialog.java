/*
 * Shows a full-screen popup where the user marks a measured SOR trace file as Donor or Remote and
 * as taken at the equipment or at the OFD, then uploads it. The constructor wires all views and
 * listeners, applies theme 0 styling when that theme is active, and builds the PopupWindow; show
 * and dismiss only open and close it. On upload the file is renamed with suffixes for the two
 * choices, read as hex, packed into a MeasureData together with values from the ServerData
 * singleton, and handed to ServerManager with this object as the callback. onListener then closes
 * the popup on success, or on failure renames the file back using mRenamedFile, the state shared
 * between the two steps.
 */
package com.belmevio.iom700ns.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns._Global;
import com.belmevio.iom700ns.server.I_Server;
import com.belmevio.iom700ns.server.MeasureData;
import com.belmevio.iom700ns.server.ServerData;
import com.belmevio.iom700ns.server.ServerManager;
import com.belmevio.iom700ns.server.ServerRequest;
import com.belmevio.iom700ns.util.CommonUtil;
import com.belmevio.iom700ns.util.DialogUtil;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Implements I_Server so the dialog itself can be passed to ServerManager and receive the upload
 * result in onListener.
 */
public class SorUploadDialog implements I_Server{
	
	private static final String TAG = SorUploadDialog.class.getSimpleName();

	private Context mContext;
	private View mWindowView;
	private ImageView mDonorIv;
	private ImageView mRemoteIv;
	private ImageView mEquipIv;
	private ImageView mOFDIv;
	private TextView mDonorTv;
	private TextView mRemoteTv;
	private TextView mEquipTv;
	private TextView mOFDTv;
	
	/**
	 * Path supplied by the caller. Once the upload button has renamed the file, nothing exists at
	 * this path until a failure moves the file back, so a second tap after a successful rename
	 * shows the "not exists" toast.
	 */
	private String mUploadFilePath = "";
	// The renamed file of the last upload; a failed upload moves it back to mUploadFilePath.
	private File mRenamedFile = null;
	
	private PopupWindow mPopupWindow;
	
	private Handler mResultHandler;
	
	/**
	 * Both flags start false, so Donor and equipment are the preselected choices, matching the
	 * images the constructor sets for theme 0.
	 */
	private boolean mIsRemote = false;		// 대상 
	private boolean mIsOFD = false;			// 위치

	/**
	 * Shared by the four choice buttons; it plays the bounce animation on press and returns false
	 * so the event is not consumed and the click listener still fires.
	 */
	private View.OnTouchListener touchHandler = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			int id = v.getId();
			
			if (action == MotionEvent.ACTION_DOWN) {
				switch(id) {
					case R.id.sor_upload_donor_button :
					case R.id.sor_upload_remote_button :
					case R.id.sor_upload_equipment_button :
					case R.id.sor_upload_ofd_button :
						// Looks the view up again by the touched view's id inside the window view,
						// so it resolves to the pressed RelativeLayout.
						RelativeLayout temp = (RelativeLayout) SorUploadDialog.this.mWindowView.findViewById(id);
						Animation myAnim = AnimationUtils.loadAnimation(mContext, R.anim.button_bounce);
						temp.startAnimation(myAnim);
						break;
				}
			}
			return false;
		}
	};
	
	/**
	 * Stays -1 until the end of the constructor; the click handlers only test for 0, so any other
	 * value gets the grey unselected style.
	 */
	private int mTheme = -1;
	
	/**
	 * winView must already contain every id looked up below, since each lookup is cast and used
	 * right away.
	 */
	public SorUploadDialog(Context context, View winView, String filePath, Handler resultHandler) {
		mContext = context;
		mResultHandler = resultHandler;
		
		mWindowView = winView;
		
		mUploadFilePath = filePath;
		
		mDonorIv = (ImageView)mWindowView.findViewById(R.id.sor_upload_donor_iv);
		mRemoteIv = (ImageView)mWindowView.findViewById(R.id.sor_upload_remote_iv);
		mEquipIv = (ImageView)mWindowView.findViewById(R.id.sor_upload_equipment_iv);
		mOFDIv = (ImageView)mWindowView.findViewById(R.id.sor_upload_ofd_iv);
		
		Button cancelBtn = (Button) mWindowView.findViewById(R.id.sor_upload_cancel_button);
		
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
				dismiss();
			}
		});
		
		Button uploadBtn = (Button) mWindowView.findViewById(R.id.sor_upload_confirm_button);
		
		uploadBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
				
				// Existence is checked on every tap because a previous rename may have moved the
				// file away from mUploadFilePath.
				File uploadFile = new File(mUploadFilePath);

				if (!uploadFile.exists()) {
					DialogUtil.Toast(mContext, "Sor file is not exists");
				} else {
					MeasureData uploadData = new MeasureData();
					
					uploadData.measureTime = ServerData.getInstance().measureTime;
					uploadData.checkRequest = 1;
					uploadData.checkReason = 0;
					uploadData.repeaterId = ServerData.getInstance().repeaterId;
					// The two selection flags are turned into the record's values: "Remote" or
					// "Donor", and location 2 for OFD or 1 for equipment.
					uploadData.donorRemote = mIsRemote ? "Remote" : "Donor";
					uploadData.measureLocation = mIsOFD ? 2 : 1;
					uploadData.sorFileSize = uploadFile.length();

					// 파일이름의 확장자를 떼오고
					String fileName = uploadFile.getName();
					// The extension is cut at the last dot, so "trace.01.sor" gives the base name
					// "trace.01".
					int dotIndex = fileName.lastIndexOf(".");
					String baseName = fileName.substring(0, dotIndex);
					uploadData.sorFileName = baseName;

					String rename = "";
					// Suffixes follow the choices in a fixed order; for example, base name
					// "trace01" with Remote and OFD selected becomes "trace01_R_OFD", while Donor
					// with equipment adds "_D" followed by the equipment suffix.
					if (uploadData.donorRemote.equals("Donor")) {
						rename += "_D";
					} else {
						rename += "_R";
					}
					
					if (uploadData.measureLocation == 1) {
						rename += "_장비";
					} else {
						rename += "_OFD";
					}
					uploadData.sorFileName += rename;
					
					// The SOR directory string is joined directly to the name with no separator
					// added, then ".sor" is appended, so the record's sorFileName holds the name
					// without the extension.
					rename = _Global.getInstance().getSorDir();
					rename += uploadData.sorFileName;
					rename += ".sor";
					
					// renameTo
					File to = new File(rename);
					if (uploadFile != null)
						uploadFile.renameTo(to);
					// Kept so that both the read-error path below and onListener can move the file
					// back to its first name.
					mRenamedFile = to;
					
					try {
						// The hex is read from the renamed path, so this step has to come after
						// renameTo. A file that can't be read is not sent.
						uploadData.sorHex = CommonUtil.readByteToHex(to);
					} catch (IOException e) {
						e.printStackTrace();
						// Moving the file back before returning lets a later tap find it at
						// mUploadFilePath again; no data is sent in this case.
						to.renameTo(uploadFile);
						DialogUtil.Toast(mContext, e.getMessage());
						return;
					}
					
					uploadData.memo = "";
					
					// The server's answer comes back through onListener on this dialog, which
					// either closes the popup or undoes the rename.
					ServerManager.getInstance().sendMeasureData(uploadData, SorUploadDialog.this);
				}
			}
		});
		
		RelativeLayout donorBtn = (RelativeLayout) mWindowView.findViewById(R.id.sor_upload_donor_button);
		donorBtn.setOnTouchListener(touchHandler);
		// Selecting Donor clears mIsRemote and swaps the pair of images and text colours so Donor
		// looks pressed and Remote looks released.
		donorBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String selColor = "#ffffff";
				String noSelColor = "#656565";
				
				_Global.getInstance().mMp.start();	// 버튼 사운드.
				
				mIsRemote = false;
				
				// Theme 0 keeps both labels white and uses the black variant of the unselected
				// image; any other theme greys out the unselected label.
				if(mTheme == 0){
					selColor = "#ffffff";
					noSelColor = "#ffffff";
					
					mDonorIv.setImageResource(R.drawable.otdr_request_popup_button_left_p_01);
					mRemoteIv.setImageResource(R.drawable.black_otdr_request_popup_button_right_n_01);

					mDonorTv.setTextColor(Color.parseColor(selColor));
					mRemoteTv.setTextColor(Color.parseColor(noSelColor));
				}else{
					selColor = "#ffffff";
					noSelColor = "#656565";
					
					mDonorIv.setImageResource(R.drawable.otdr_request_popup_button_left_p_01);
					mRemoteIv.setImageResource(R.drawable.otdr_request_popup_button_right_n_01);
				
					mDonorTv.setTextColor(Color.parseColor(selColor));
					mRemoteTv.setTextColor(Color.parseColor(noSelColor));
				}
			}
		});
		
		RelativeLayout remoteBtn = (RelativeLayout) mWindowView.findViewById(R.id.sor_upload_remote_button);
		remoteBtn.setOnTouchListener(touchHandler);
		// Mirror of the Donor handler: it sets mIsRemote and shows Remote as pressed.
		remoteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String selColor = "#ffffff";
				String noSelColor = "#656565";
				
				_Global.getInstance().mMp.start();	// 버튼 사운드.
				
				mIsRemote = true;
				
				if(mTheme == 0){
					selColor = "#ffffff";
					noSelColor = "#ffffff";
					
					mDonorIv.setImageResource(R.drawable.black_otdr_request_popup_button_left_n_01);
					mRemoteIv.setImageResource(R.drawable.otdr_request_popup_button_right_p_01);

					mDonorTv.setTextColor(Color.parseColor(noSelColor));
					mRemoteTv.setTextColor(Color.parseColor(selColor));
				}else{
					selColor = "#ffffff";
					noSelColor = "#656565";
					
					mDonorIv.setImageResource(R.drawable.otdr_request_popup_button_left_n_01);
					mRemoteIv.setImageResource(R.drawable.otdr_request_popup_button_right_p_01);
				
					mDonorTv.setTextColor(Color.parseColor(noSelColor));
					mRemoteTv.setTextColor(Color.parseColor(selColor));
				}
			}
		});
		
		RelativeLayout equipmentBtn = (RelativeLayout) mWindowView.findViewById(R.id.sor_upload_equipment_button);
		equipmentBtn.setOnTouchListener(touchHandler);
		// Selecting equipment clears mIsOFD, which later makes measureLocation 1 and the filename
		// suffix the equipment one.
		equipmentBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String selColor = "#ffffff";
				String noSelColor = "#656565";
				
				_Global.getInstance().mMp.start();	// 버튼 사운드.
			
				mIsOFD = false;
				
				if(mTheme == 0){
					selColor = "#ffffff";
					noSelColor = "#ffffff";
					
					mEquipIv.setImageResource(R.drawable.otdr_request_popup_button_left_p_01);
					mOFDIv.setImageResource(R.drawable.black_otdr_request_popup_button_right_n_01);

					mEquipTv.setTextColor(Color.parseColor(selColor));
					mOFDTv.setTextColor(Color.parseColor(noSelColor));
				}else{
					selColor = "#ffffff";
					noSelColor = "#656565";
					
					mEquipIv.setImageResource(R.drawable.otdr_request_popup_button_left_p_01);
					mOFDIv.setImageResource(R.drawable.otdr_request_popup_button_right_n_01);
				
					mEquipTv.setTextColor(Color.parseColor(selColor));
					mOFDTv.setTextColor(Color.parseColor(noSelColor));
				}
			}
		});
		
		RelativeLayout ofdBtn = (RelativeLayout) mWindowView.findViewById(R.id.sor_upload_ofd_button);
		ofdBtn.setOnTouchListener(touchHandler);
		// Selecting OFD sets mIsOFD, giving measureLocation 2 and the "_OFD" suffix on upload.
		ofdBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();	// 버튼 사운드.
				
				String selColor = "#ffffff";
				String noSelColor = "#656565";
				
				_Global.getInstance().mMp.start();	// 버튼 사운드.
				
				mIsOFD = true;
				
				if(mTheme == 0){
					selColor = "#ffffff";
					noSelColor = "#ffffff";
					
					mEquipIv.setImageResource(R.drawable.black_otdr_request_popup_button_left_n_01);
					mOFDIv.setImageResource(R.drawable.otdr_request_popup_button_right_p_01);

					mEquipTv.setTextColor(Color.parseColor(noSelColor));
					mOFDTv.setTextColor(Color.parseColor(selColor));
				}else{
					selColor = "#ffffff";
					noSelColor = "#656565";
					
					mEquipIv.setImageResource(R.drawable.otdr_request_popup_button_left_n_01);
					mOFDIv.setImageResource(R.drawable.otdr_request_popup_button_right_p_01);
				
					mEquipTv.setTextColor(Color.parseColor(noSelColor));
					mOFDTv.setTextColor(Color.parseColor(selColor));
				}
			}
		});
		
		// 이 다이얼로그창에서 사용하는 텍스트뷰 설정
		TextView titleTv = (TextView) mWindowView.findViewById(R.id.sor_upload_station_title_tv);
		titleTv.setTypeface(_Global.getInstance().mTyface);
		
		TextView stationTv = (TextView) mWindowView.findViewById(R.id.sor_upload_station_tv);
		stationTv.setTypeface(_Global.getInstance().mTyface);
		
		stationTv.setText(ServerData.getInstance().otdrStation);
		
		TextView placeTv = (TextView) mWindowView.findViewById(R.id.sor_upload_place_tv);
		placeTv.setTypeface(_Global.getInstance().mTyface);
		
		TextView positionTv = (TextView) mWindowView.findViewById(R.id.sor_upload_position_tv);
		positionTv.setTypeface(_Global.getInstance().mTyface);
		
		// These four text views are assigned after the click listeners above are registered; the
		// listeners read them only when clicked, which happens after the constructor has returned.
		mDonorTv = (TextView) mWindowView.findViewById(R.id.sor_upload_donor_tv);
		mDonorTv.setTypeface(_Global.getInstance().mTyface);
		
		mRemoteTv = (TextView) mWindowView.findViewById(R.id.sor_upload_remote_tv);
		mRemoteTv.setTypeface(_Global.getInstance().mTyface);
		
		mEquipTv = (TextView) mWindowView.findViewById(R.id.sor_upload_equipment_tv);
		mEquipTv.setTypeface(_Global.getInstance().mTyface);
		
		mOFDTv = (TextView) mWindowView.findViewById(R.id.sor_upload_ofd_tv);
		mOFDTv.setTypeface(_Global.getInstance().mTyface);
		
		// The last argument makes the popup focusable, and MATCH_PARENT on both sides makes it
		// fill the screen.
		mPopupWindow = new PopupWindow(mWindowView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		mPopupWindow.setTouchable(true);
		// A background drawable is set, here a transparent one, so the window has a background
		// behind the layout's own.
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		mPopupWindow.setOutsideTouchable(false);
		
		// ACTION_OUTSIDE events are consumed so a touch outside the content does not close the
		// popup; all other events pass through.
		mPopupWindow.setTouchInterceptor(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					return true;
				}
				
				return false;
			}
		});
		
		// Only theme 0 overrides the layout's look at construction; other themes keep what the
		// layout defines and change images only when a choice is clicked.
		mTheme = _Global.getInstance().geTheme();
		if(mTheme == 0){
			String selColor = "#ffffff";
			String selBgColor = "#40000000";
			String selTitleColor = "#ffd325";
			
			ImageView iv = (ImageView)mWindowView.findViewById(R.id.popup_image_bg);
			iv.setImageResource(R.drawable.black_otdr_list_popup_02);
			
			ImageView iv1 = (ImageView)mWindowView.findViewById(R.id.popup_menu_line);
			iv1.setImageResource(R.drawable.black_main_popup_line_02);
			
			titleTv.setTextColor(Color.parseColor(selTitleColor));
			
			stationTv.setTextColor(Color.parseColor(selColor));
			
			placeTv.setTextColor(Color.parseColor(selTitleColor));
			
			positionTv.setTextColor(Color.parseColor(selTitleColor));
			
			mDonorIv.setImageResource(R.drawable.otdr_request_popup_button_left_p_01);
			mRemoteIv.setImageResource(R.drawable.black_otdr_request_popup_button_right_n_01);
			
			mDonorTv.setTextColor(Color.parseColor(selColor));
			
			mRemoteTv.setTextColor(Color.parseColor(selColor));
			
			mEquipIv.setImageResource(R.drawable.otdr_request_popup_button_left_p_01);
			mOFDIv.setImageResource(R.drawable.black_otdr_request_popup_button_right_n_01);
			
			mEquipTv.setTextColor(Color.parseColor(selColor));
			
			mOFDTv.setTextColor(Color.parseColor(selColor));
			
			// A colour state list lets the button text change colour with the button's pressed
			// state in the black theme.
			cancelBtn.setTextColor(context.getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
			cancelBtn.setBackgroundResource(R.drawable.select_popup_small_button_otdr_black);
			
			uploadBtn.setTextColor(context.getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
			uploadBtn.setBackgroundResource(R.drawable.select_popup_small_button_otdr_black);
			
			RelativeLayout popupBg = (RelativeLayout)mWindowView.findViewById(R.id.popup_bg);
			popupBg.setBackgroundColor(Color.parseColor(selBgColor));
		}
	}
	
	/**
	 * Shows the popup centred with zero offset, using mWindowView to reach the window to attach
	 * to.
	 */
	public void show() {
		mPopupWindow.showAtLocation(mWindowView, Gravity.CENTER, 0, 0);
	}
	
	/**
	 * Closes the popup without touching the file; a renamed file stays renamed.
	 */
	public void dismiss() {
		mPopupWindow.dismiss();
	}
	
	@Override
	public void onListener(ServerRequest request, JSONObject response, int result) {
		Log.w(TAG, "onListener request: " + request.getRequestType());
		// A result of 0 means success. Only a successful measure-data send closes the popup; on
		// failure it stays open, the file gets its first name back for another try, and a toast
		// is shown.
		if (result == 0) {
			// On success only the measure-data request closes the popup and toasts "Upload
			// success"; other request types do nothing here.
			switch(request.getRequestType()) {
			case R_SEND_MEASURE_DATA:
				DialogUtil.Toast(mContext, "Upload success");
				mPopupWindow.dismiss();
				break;
			default:
				break;
			}
		} else {
			// Any non-zero result, whatever the request type, moves the last renamed file back, so
			// the next upload tap finds it at the original path.
			if (mRenamedFile != null)
				mRenamedFile.renameTo(new File(mUploadFilePath));
			DialogUtil.Toast(mContext, TAG + " onListener " + request.getRequestType() + " Failed");
		}
	}
}
