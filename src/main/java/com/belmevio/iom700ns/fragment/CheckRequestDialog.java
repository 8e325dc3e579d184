/*
 * Shows a full-screen dialog for sending one saved SOR measurement file as a check request, and
 * sends that request to the server. Three toggle pairs set the flags mIsRemote, mIsOFD and
 * mIsLevel: Donor/Remote, equipment/OFD and OOS/level. The request button reads these flags into a
 * MeasureData. It renames the file with suffixes made from the flags and reads the renamed file as
 * hex. It then passes the data to ServerManager with this dialog as the I_Server callback.
 * onListener closes the dialog on success; on failure it keeps the dialog open and moves the file
 * back to its first path.
 */
package com.belmevio.iom700ns.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns._Global;
import com.belmevio.iom700ns.server.EventData;
import com.belmevio.iom700ns.server.I_Server;
import com.belmevio.iom700ns.server.MeasureData;
import com.belmevio.iom700ns.server.ServerData;
import com.belmevio.iom700ns.server.ServerManager;
import com.belmevio.iom700ns.server.ServerRequest;
import com.belmevio.iom700ns.util.CommonUtil;
import com.belmevio.iom700ns.util.DialogUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

public class CheckRequestDialog extends Dialog implements I_Server {
	private static final String	TAG	= CheckRequestDialog.class.getSimpleName();
	
	/**
	 * Full path of the SOR file to send. It is checked on every request click and is the target
	 * when a failed request moves the file back.
	 */
	private String				mUploadFilePath	= null;
	// The renamed file of the last request; a failed request moves it back to mUploadFilePath.
	private File				mRenamedFile	= null;
	private Context				mContext		= null;
	private TextView			mTextCountTv	= null;
	/**
	 * The three flags start false, so Donor, equipment and OOS are selected until a toggle is
	 * pressed; the request handler reads them only when it is clicked.
	 */
	private boolean				mIsRemote		= false;
	private boolean				mIsOFD			= false;
	private boolean				mIsLevel		= false;
	/**
	 * Stays -1 until onCreate reads the theme near its end. A value of 0 switches the dialog to
	 * the drawables named with a black_ prefix and to the colours set in that branch.
	 */
	private int					mTheme			= -1;
	
	/**
	 * Must not be null, because the request handler calls size() on it. An empty list leaves
	 * MeasureData.eventList as MeasureData sets it.
	 */
	private List<EventData> mEventList = null;
	
	private ExEditText			mInputText	= null;
	private TextView			mDonorTv;
	private TextView			mRemoteTv;
	private TextView			mEquipTv;
	private TextView			mOFDTv;
	private TextView			mOOSTv;
	private TextView			mLevelTv;
	private ImageView			mDonorIv;
	private ImageView			mRemoteIv;
	private ImageView			mEquipIv;
	private ImageView			mOFDIv;
	private ImageView			mOOSIv;
	private ImageView			mLevelIv;
	
	/**
	 * Stores only the inputs; all views are looked up later in onCreate.
	 */
	public CheckRequestDialog(Context context, String filePath, List<EventData> eventList) {
		super(context, R.style.full_dialog);
		// Keeps the soft keyboard hidden when the dialog opens and pans the window rather than
		// resizing it when the memo field takes focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		mContext = context;
		mUploadFilePath = filePath;
		mEventList = eventList;
	}
	
	/**
	 * Inflates the layout and wires every listener first, then applies the theme. The click
	 * handlers use label fields that are assigned further down, which is fine because clicks only
	 * arrive after onCreate returns.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Comes before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.check_request_popup);
		
		ImageView closeBtn = (ImageView) findViewById(R.id.check_req_tittl_close_btn);
		closeBtn.setOnTouchListener(touchHandler);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
				CheckRequestDialog.this.dismiss();
			}
		});
		
		mDonorIv = (ImageView) findViewById(R.id.check_req_donor_iv);
		mRemoteIv = (ImageView) findViewById(R.id.check_req_remote_iv);
		mEquipIv = (ImageView) findViewById(R.id.check_req_equipment_iv);
		mOFDIv = (ImageView) findViewById(R.id.check_req_ofd_iv);
		mOOSIv = (ImageView) findViewById(R.id.check_req_oos_iv);
		mLevelIv = (ImageView) findViewById(R.id.check_req_level_iv);
		
		Button reqBtn = (Button) findViewById(R.id.check_req_btn);
		// Builds and sends the check request, or shows a toast and sends nothing when the file at
		// mUploadFilePath no longer exists.
		reqBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
				File uploadFile = new File(mUploadFilePath);
				if (!uploadFile.exists()) {
					DialogUtil.Toast(mContext, "Sor file is not exists");
				} else {
					MeasureData uploadData = new MeasureData();
					uploadData.measureTime = ServerData.getInstance().measureTime;
	                uploadData.checkRequest = 2;
					// Maps the flags to numbers: checkReason is 2 for level and 1 for OOS, and
					// measureLocation (below) is 2 for OFD and 1 for equipment.
					uploadData.checkReason = (mIsLevel)?2:1;
					uploadData.repeaterId = ServerData.getInstance().repeaterId;
					uploadData.donorRemote = (mIsRemote) ? "Remote" : "Donor";
					uploadData.measureLocation = (mIsOFD) ? 2 : 1;
					uploadData.sorFileSize = uploadFile.length();
					// The memo is sent as typed; the counter shows a 128 limit, but nothing here
					// shortens the text.
					uploadData.memo = mInputText.getText().toString();
					
					// An empty list is not attached.
					if(mEventList.size() > 0) {
						uploadData.eventList = mEventList;
					}
					
					// Rename the SOR file with suffixes describing the selected options
					String fileName = uploadFile.getName();
					// Takes the name up to its last dot as the base, so "trace01.sor" gives
					// "trace01". A name with no dot makes lastIndexOf return -1, and substring
					// then throws.
					int dotIndex = fileName.lastIndexOf(".");
					String baseName = fileName.substring(0, dotIndex);
					uploadData.sorFileName = baseName;

					// Adds one suffix per toggle in a fixed order. For example, Donor, equipment
					// and OOS give "trace01_D_장비_OOS"; Remote, OFD and level give
					// "trace01_R_OFD_광레벨저하".
					String rename = "";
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
					
					if(uploadData.checkReason == 1) {
						rename += "_OOS";
					}else {						
						rename += "_광레벨저하";
					}
					
					uploadData.sorFileName += rename;
					// The variable is reused for the full target path. The directory string is
					// joined with no separator added, so it has to end with one.
					rename = _Global.getInstance().getSorDir();
					rename += uploadData.sorFileName + ".sor";
					File to = new File(rename);
					if (null != uploadFile) {
						uploadFile.renameTo(to);
					}
					// Recorded before the read so that onListener can move the file back if the
					// server request fails.
					mRenamedFile = to;

					try {
						// Reads from the new path, so this must come after the rename. On
						// IOException the file gets its first name back and nothing is sent.
						uploadData.sorHex = CommonUtil.readByteToHex(to);
					} catch (IOException e) {
						e.printStackTrace();
						to.renameTo(uploadFile);
						DialogUtil.Toast(mContext, e.getMessage());
						return;
					}
					
					// The reply comes back asynchronously through onListener; the dialog stays
					// open until then.
					ServerManager.getInstance().sendMeasureData(uploadData, CheckRequestDialog.this);
				}
			}
		});
		
		RelativeLayout donorBtn = (RelativeLayout) findViewById(R.id.check_req_donor_button);
		donorBtn.setOnTouchListener(touchHandler);
		// Selects Donor. The Remote handler below mirrors it, and the later pairs (equipment/OFD,
		// OOS/level) follow the same pattern for their own flag and views.
		donorBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String selColor = "#ffffff";
				String noSelColor = "#656565";
				
				_Global.getInstance().mMp.start();
				mIsRemote = false;
				
				// In theme 0 both labels stay white and only the button image shows the selection.
				// In other themes the unselected label turns grey (#656565).
				if (mTheme == 0) {
					noSelColor = "#ffffff";
					
					mDonorIv.setImageResource(R.drawable.otdr_request_popup_button_left_p_01);
					mRemoteIv.setImageResource(R.drawable.black_otdr_request_popup_button_right_n_01);
					
					mDonorTv.setTextColor(Color.parseColor(selColor));
					mRemoteTv.setTextColor(Color.parseColor(noSelColor));
					
				} else {
					mDonorIv.setImageResource(R.drawable.otdr_request_popup_button_left_p_01);
					mRemoteIv.setImageResource(R.drawable.otdr_request_popup_button_right_n_01);
					
					mDonorTv.setTextColor(Color.parseColor(selColor));
					mRemoteTv.setTextColor(Color.parseColor(noSelColor));
				}
				
			}
		});
		
		RelativeLayout remoteBtn = (RelativeLayout) findViewById(R.id.check_req_remote_button);
		remoteBtn.setOnTouchListener(touchHandler);
		// Selects Remote by swapping the images and colours set in the Donor handler.
		remoteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String selColor = "#ffffff";
				String noSelColor = "#656565";
				
				_Global.getInstance().mMp.start();
				mIsRemote = true;
				
				if (mTheme == 0) {
					noSelColor = "#ffffff";
					
					mDonorIv.setImageResource(R.drawable.black_otdr_request_popup_button_left_n_01);
					mRemoteIv.setImageResource(R.drawable.otdr_request_popup_button_right_p_01);
					
					mDonorTv.setTextColor(Color.parseColor(noSelColor));
					mRemoteTv.setTextColor(Color.parseColor(selColor));
					
				} else {
					mDonorIv.setImageResource(R.drawable.otdr_request_popup_button_left_n_01);
					mRemoteIv.setImageResource(R.drawable.otdr_request_popup_button_right_p_01);
					
					mDonorTv.setTextColor(Color.parseColor(noSelColor));
					mRemoteTv.setTextColor(Color.parseColor(selColor));
				}
				
			}
		});
		
		RelativeLayout equipmentBtn = (RelativeLayout) findViewById(R.id.check_req_equipment_button);
		equipmentBtn.setOnTouchListener(touchHandler);
		// Sets the measure location to equipment, which the request sends as 1 with the "_장비"
		// suffix.
		equipmentBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String selColor = "#ffffff";
				String noSelColor = "#656565";
				
				_Global.getInstance().mMp.start();
				mIsOFD = false;
				
				if (mTheme == 0) {
					noSelColor = "#ffffff";
					
					mEquipIv.setImageResource(R.drawable.otdr_request_popup_button_left_p_01);
					mOFDIv.setImageResource(R.drawable.black_otdr_request_popup_button_right_n_01);
					
					mEquipTv.setTextColor(Color.parseColor(selColor));
					mOFDTv.setTextColor(Color.parseColor(noSelColor));
					
				} else {
					mEquipIv.setImageResource(R.drawable.otdr_request_popup_button_left_p_01);
					mOFDIv.setImageResource(R.drawable.otdr_request_popup_button_right_n_01);
					
					mEquipTv.setTextColor(Color.parseColor(selColor));
					mOFDTv.setTextColor(Color.parseColor(noSelColor));
				}
				
			}
		});
		
		RelativeLayout ofdBtn = (RelativeLayout) findViewById(R.id.check_req_ofd_button);
		ofdBtn.setOnTouchListener(touchHandler);
		// Sets the measure location to OFD, which the request sends as 2 with the "_OFD" suffix.
		ofdBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
				String selColor = "#ffffff";
				String noSelColor = "#656565";
				
				_Global.getInstance().mMp.start();
				mIsOFD = true;
				
				if (mTheme == 0) {
					noSelColor = "#ffffff";
					
					mEquipIv.setImageResource(R.drawable.black_otdr_request_popup_button_left_n_01);
					mOFDIv.setImageResource(R.drawable.otdr_request_popup_button_right_p_01);
					
					mEquipTv.setTextColor(Color.parseColor(noSelColor));
					mOFDTv.setTextColor(Color.parseColor(selColor));
					
				} else {
					mEquipIv.setImageResource(R.drawable.otdr_request_popup_button_left_n_01);
					mOFDIv.setImageResource(R.drawable.otdr_request_popup_button_right_p_01);
					
					mEquipTv.setTextColor(Color.parseColor(noSelColor));
					mOFDTv.setTextColor(Color.parseColor(selColor));
				}
				
			}
		});
		
		RelativeLayout oosBtn = (RelativeLayout) findViewById(R.id.check_req_oos_button);
		oosBtn.setOnTouchListener(touchHandler);
		// Sets the check reason to OOS, which the request sends as 1 with the "_OOS" suffix.
		oosBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String selColor = "#ffffff";
				String noSelColor = "#656565";
				
				_Global.getInstance().mMp.start();
				mIsLevel = false;
				
				if (mTheme == 0) {
					noSelColor = "#ffffff";
					
					mOOSIv.setImageResource(R.drawable.otdr_request_popup_button_left_p_01);
					mLevelIv.setImageResource(R.drawable.black_otdr_request_popup_button_right_n_01);
					
					mOOSTv.setTextColor(Color.parseColor(selColor));
					mLevelTv.setTextColor(Color.parseColor(noSelColor));
					
				} else {
					mOOSIv.setImageResource(R.drawable.otdr_request_popup_button_left_p_01);
					mLevelIv.setImageResource(R.drawable.otdr_request_popup_button_right_n_01);
					
					mOOSTv.setTextColor(Color.parseColor(selColor));
					mLevelTv.setTextColor(Color.parseColor(noSelColor));
				}
				
			}
		});
		
		RelativeLayout levelBtn = (RelativeLayout) findViewById(R.id.check_req_level_button);
		levelBtn.setOnTouchListener(touchHandler);
		// Sets the check reason to level, which the request sends as 2 with the "_광레벨저하" suffix.
		levelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String selColor = "#ffffff";
				String noSelColor = "#656565";
				
				_Global.getInstance().mMp.start();
				mIsLevel = true;
				
				if (mTheme == 0) {
					noSelColor = "#ffffff";
					
					mOOSIv.setImageResource(R.drawable.black_otdr_request_popup_button_left_n_01);
					mLevelIv.setImageResource(R.drawable.otdr_request_popup_button_right_p_01);
					
					mOOSTv.setTextColor(Color.parseColor(noSelColor));
					mLevelTv.setTextColor(Color.parseColor(selColor));
					
				} else {
					mOOSIv.setImageResource(R.drawable.otdr_request_popup_button_left_n_01);
					mLevelIv.setImageResource(R.drawable.otdr_request_popup_button_right_p_01);
					
					mOOSTv.setTextColor(Color.parseColor(noSelColor));
					mLevelTv.setTextColor(Color.parseColor(selColor));
				}
				
			}
		});
		
		mInputText = (ExEditText) findViewById(R.id.check_req_content_et);
		mInputText.setTypeface(_Global.getInstance().mTyface);
		// Puts the cursor after any text the layout already holds.
		mInputText.setSelection(mInputText.length());

		
		// Back presses in the memo field are only logged; they do not close the dialog.
		mInputText.setOnBackPressListener(new ExEditText.OnBackPressListener() {
			@Override
			public void onBackPress() {
				Log.d("mInputText", " mInputText ");
			}
		});
		 

		mInputText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Recounts the whole field on each change, so pasted or deleted text also updates
				// the counter, for example "37/128".
				int length = mInputText.length();
				mTextCountTv.setText(length + "/128");
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		TextView stationTitleTv = (TextView) findViewById(R.id.check_req_station_title_tv);
		stationTitleTv.setTypeface(_Global.getInstance().mTyface);
		
		TextView stationTv = (TextView) findViewById(R.id.check_req_station_tv);
		stationTv.setTypeface(_Global.getInstance().mTyface);
		// A fixed message is shown when the stored station name is empty.
		String stationName = "국소명이 설정이 되지 않았습니다.";
		if (!ServerData.getInstance().otdrStation.isEmpty()) {
			stationName = ServerData.getInstance().otdrStation;
		}
		stationTv.setText(stationName);
		
		TextView placeTv = (TextView) findViewById(R.id.check_req_place_tv);
		placeTv.setTypeface(_Global.getInstance().mTyface);
		
		mDonorTv = (TextView) findViewById(R.id.check_req_donor_tv);
		mDonorTv.setTypeface(_Global.getInstance().mTyface);
		
		mRemoteTv = (TextView) findViewById(R.id.check_req_remote_tv);
		mRemoteTv.setTypeface(_Global.getInstance().mTyface);
		
		TextView positionTv = (TextView) findViewById(R.id.check_req_position_tv);
		positionTv.setTypeface(_Global.getInstance().mTyface);
		
		mEquipTv = (TextView) findViewById(R.id.check_req_equipment_tv);
		mEquipTv.setTypeface(_Global.getInstance().mTyface);
		
		mOFDTv = (TextView) findViewById(R.id.check_req_ofd_tv);
		mOFDTv.setTypeface(_Global.getInstance().mTyface);
		
		TextView statusTv = (TextView) findViewById(R.id.check_req_status_tv);
		statusTv.setTypeface(_Global.getInstance().mTyface);
		
		mOOSTv = (TextView) findViewById(R.id.check_req_oos_tv);
		mOOSTv.setTypeface(_Global.getInstance().mTyface);
		
		mLevelTv = (TextView) findViewById(R.id.check_req_level_tv);
		mLevelTv.setTypeface(_Global.getInstance().mTyface);
		
		mTextCountTv = (TextView) findViewById(R.id.check_req_content_count_tv);
		mTextCountTv.setTypeface(_Global.getInstance().mTyface);
		
		// Only theme 0 is styled in code; any other value keeps the colours and images from the
		// layout XML.
		mTheme = _Global.getInstance().geTheme();
		if (mTheme == 0) {
			String selColor = "#ffffff";
			String selBgColor = "#40000000";
			String selTitleColor = "#ffd325";
			
			ImageView popupImageBg = (ImageView) findViewById(R.id.popup_image_bg);
			RelativeLayout popupBg = (RelativeLayout) findViewById(R.id.popup_bg);
			popupImageBg.setImageResource(R.drawable.black_otdr_list_popup_03);
			
			ImageView contentIv = (ImageView) findViewById(R.id.check_req_content_iv);
			contentIv.setImageResource(R.drawable.black_otdr_request_popup_input_window_01);
			
			TextView stationTitleColorTv = (TextView) findViewById(R.id.check_req_station_title_tv);
			stationTitleColorTv.setTextColor(Color.parseColor(selTitleColor));
			
			TextView placeColorTv = (TextView) findViewById(R.id.check_req_place_tv);
			placeColorTv.setTextColor(Color.parseColor(selTitleColor));
			
			TextView positionColorTv = (TextView) findViewById(R.id.check_req_position_tv);
			positionColorTv.setTextColor(Color.parseColor(selTitleColor));
			
			TextView statusColorTv = (TextView) findViewById(R.id.check_req_status_tv);
			statusColorTv.setTextColor(Color.parseColor(selTitleColor));
			
			TextView stationColorTv = (TextView) findViewById(R.id.check_req_station_tv);
			stationColorTv.setTextColor(Color.parseColor(selColor));
			
			mTextCountTv.setTextColor(Color.parseColor(selColor));
			
			// Starts theme 0 with Donor, equipment and OOS shown as selected, which matches the
			// default values of the three flags.
			mDonorIv.setImageResource(R.drawable.otdr_request_popup_button_left_p_01);
			mRemoteIv.setImageResource(R.drawable.black_otdr_request_popup_button_right_n_01);
			
			mDonorTv.setTextColor(Color.parseColor(selColor));
			mRemoteTv.setTextColor(Color.parseColor(selColor));
			
			mEquipIv.setImageResource(R.drawable.otdr_request_popup_button_left_p_01);
			mOFDIv.setImageResource(R.drawable.black_otdr_request_popup_button_right_n_01);
			
			mEquipTv.setTextColor(Color.parseColor(selColor));
			mOFDTv.setTextColor(Color.parseColor(selColor));
			
			mOOSIv.setImageResource(R.drawable.otdr_request_popup_button_left_p_01);
			mLevelIv.setImageResource(R.drawable.black_otdr_request_popup_button_right_n_01);
			
			mOOSTv.setTextColor(Color.parseColor(selColor));
			mLevelTv.setTextColor(Color.parseColor(selColor));
			
			closeBtn.setImageResource(R.drawable.black_otdr_list_popup_button_close_n);
			
			mInputText.setTextColor(Color.parseColor(selColor));
			
			// The request button gets a colour state list and a background selector, so its
			// pressed look also follows the theme.
			reqBtn.setTextColor(mContext.getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
			reqBtn.setBackgroundResource(R.drawable.select_popup_small_button_otdr_black);
			
			popupBg.setBackgroundColor(Color.parseColor(selBgColor));
		}
	}
	
	// Plays a bounce animation on press; returns false so the click listener still fires
	View.OnTouchListener	touchHandler	= new View.OnTouchListener() {
										// Acts on ACTION_DOWN only. It looks the touched view up
										// again by id and starts the bounce animation on the six
										// toggle layouts and the close icon; views with other ids
										// are ignored.
										@Override
										public boolean onTouch(View v, MotionEvent event) {
											int action;
											action = event.getAction();
											int id = v.getId();
											switch (action) {
												case MotionEvent.ACTION_DOWN:
													switch (id) {
														case R.id.check_req_donor_button:
														case R.id.check_req_remote_button:
														case R.id.check_req_equipment_button:
														case R.id.check_req_ofd_button:
														case R.id.check_req_oos_button:
														case R.id.check_req_level_button:
															RelativeLayout temp = (RelativeLayout) findViewById(id);
															Animation myAnim = AnimationUtils.loadAnimation(mContext, R.anim.button_bounce);
															temp.startAnimation(myAnim);
															break;
														case R.id.check_req_tittl_close_btn:
															ImageView temp2 = (ImageView) findViewById(id);
															Animation myAnim2 = AnimationUtils.loadAnimation(mContext, R.anim.button_bounce);
															temp2.startAnimation(myAnim2);
															break;
														default:
															break;
													}
													break;
												default:
													break;
											}
											return false;
										}
									};
	
	/**
	 * Callback for the request sent from the request button. A result of 0 counts as success, and
	 * any other value counts as failure.
	 */
	@Override
	public void onListener(ServerRequest request, JSONObject response, int result) {
		Log.w(TAG, "onListener request: " + request.getRequestType());
		// On success only R_SEND_MEASURE_DATA does anything: it shows a toast and closes the
		// dialog. Other request types are ignored.
		if (result == 0) {
			switch (request.getRequestType()) {
				case R_SEND_MEASURE_DATA:
					DialogUtil.Toast(mContext, "Check request success");
					dismiss();
					break;
				default:
					break;
			}
		} else {
			// On failure the dialog stays open, the file gets its first name back for another
			// try, and the toast shows the request type.
			if (mRenamedFile != null)
				mRenamedFile.renameTo(new File(mUploadFilePath));
			// The toast uses the class name and request type, so it names which call failed.
			DialogUtil.Toast(mContext, TAG + " onListener " + request.getRequestType() + " Failed");
		}
	}
}
