/*
 * Runs a full-screen station search popup: the user picks a department and optionally a team,
 * types a station name, and the matching stations fill a list. Tapping a station stores its name
 * and id in the shared ServerData and notifies the caller's Handler. Server calls go through
 * ServerManager with this object as the I_Server callback, and onListener reacts by request type,
 * either opening the team picker or refilling the list. The department and team pickers are
 * TeamListDialog popups that report back through pHandler, which sets the parentID and teamID sent
 * with later requests. A separate wait popup covers each request and is closed when the reply
 * arrives.
 */
package com.belmevio.iom700ns.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns._Global;
import com.belmevio.iom700ns.adapter.StationListAdapter;
import com.belmevio.iom700ns.server.I_Server;
import com.belmevio.iom700ns.server.ServerData;
import com.belmevio.iom700ns.server.ServerManager;
import com.belmevio.iom700ns.server.ServerRequest;
import com.belmevio.iom700ns.server.StationData;
import com.belmevio.iom700ns.util.DialogUtil;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Implements I_Server so that ServerManager can pass each reply to onListener on this instance.
 */
public class StationSearchDialog implements I_Server {
	private final static String TAG = StationSearchDialog.class.getSimpleName();

	private Context mContext;
	private Handler mResultHandler;
	private View mWindowView;
	private PopupWindow mPopupWindow;

	/**
	 * Selected department and team ids; the empty string is their starting state and the state
	 * pHandler sets when the first, catch-all grid entry is chosen.
	 */
	private String parentID = "";
	private String teamID = "";
	private String btsName = "";
	private EditText mInputText;
	
	private ArrayList<StationData> mStationListData;
	private StationListAdapter mStationListAdapter;
	private ListView mStationList;
	
	private PopupWindow mWaitWindow = null;
	private View mWaitWindowView = null;
	private TextView mWaitWindowTextView = null;

	/**
	 * winView must already contain every id looked up here. The constructor wires the buttons,
	 * builds the popup, requests the department list, creates the wait popup and applies the
	 * theme, but does not show anything; callers must call show().
	 */
	public StationSearchDialog(Context context, View winView, Handler resultHandler) {
		mContext = context;
		mResultHandler = resultHandler;
		mWindowView = winView;

		ImageView closeBtn = (ImageView) mWindowView
				.findViewById(R.id.station_tittl_close_btn);
		closeBtn.setOnTouchListener(touchHandler);
		closeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
				StationSearchDialog.this.dismiss();

			}
		});

		ImageView searchBtn = (ImageView) mWindowView
				.findViewById(R.id.station_search_iv);
		searchBtn.setOnTouchListener(touchHandler);
		searchBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
				
				btsName = mInputText.getText().toString();
				
				// An empty search text only shows a toast, and no request is sent.
				if ( btsName.isEmpty() == true ){
					DialogUtil.Toast(mContext, "국소명을 입력 하세요" );
				}
				else {
					// Any wait popup still up is closed before it is shown again with the new
					// text, so each request starts with a fresh wait popup.
					if (mWaitWindow.isShowing()) {
						mWaitWindow.dismiss();
					}
					mWaitWindowTextView.setText("Searching...");
					mWaitWindow.showAtLocation(mWaitWindowView, Gravity.CENTER, 0, 0);
					// The reply comes back in onListener as R_GET_STATION_INFO; parentID and
					// teamID may still be empty here, since only the typed name is checked.
					ServerManager.getInstance().getStationInfo(parentID, teamID, btsName, StationSearchDialog.this);
					
					InputMethodManager imm = (InputMethodManager) mContext.getSystemService( Context.INPUT_METHOD_SERVICE );
					imm.hideSoftInputFromWindow(mInputText.getWindowToken(), 0);
				}
			}
		});

		RelativeLayout headBtn = (RelativeLayout) mWindowView
				.findViewById(R.id.station_head_button);
		headBtn.setOnTouchListener(touchHandler);
		headBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				_Global.getInstance().mMp.start();
				// Type 0 builds the department grid from ServerData.depList and places it under
				// the tapped header; the choice returns to pHandler as message 3900.
				TeamListDialog dialog = new TeamListDialog(mContext,
						pHandler, 0, v, false);
				dialog.show();
			}
		});

		RelativeLayout teamBtn = (RelativeLayout) mWindowView
				.findViewById(R.id.station_team_button);
		teamBtn.setOnTouchListener(touchHandler);
		teamBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
				// Teams are fetched per department, so a department id is required; the team
				// picker itself opens later in onListener, once the list has loaded.
				if (parentID.isEmpty() == true) {
					DialogUtil.Toast(mContext, " 본부 설정을 먼저 해주세요.");
				} else {
					if (mWaitWindow.isShowing()) {
						mWaitWindow.dismiss();
					}
					mWaitWindowTextView.setText("Searching...");
					mWaitWindow.showAtLocation(mWaitWindowView, Gravity.CENTER, 0, 0);
					ServerManager.getInstance().getTeamList(parentID, StationSearchDialog.this);
				}
			}
		});

		mInputText = (EditText) mWindowView.findViewById(R.id.station_search_et);
		mInputText.setTypeface(_Global.getInstance().mTyface);
		// Moves the cursor to the end of any text already in the field.
		mInputText.setSelection(mInputText.length());
		TextView headTv = (TextView) mWindowView.findViewById(R.id.station_head_tv);
		headTv.setTypeface(_Global.getInstance().mTyface);
		TextView teamTv = (TextView) mWindowView.findViewById(R.id.station_team_tv);
		teamTv.setTypeface(_Global.getInstance().mTyface);
		TextView timeTv = (TextView) mWindowView.findViewById(R.id.station_time_tv);
		timeTv.setTypeface(_Global.getInstance().mTyface);
		TextView moTv = (TextView) mWindowView.findViewById(R.id.station_mo_tv);
		moTv.setTypeface(_Global.getInstance().mTyface);
		TextView typeTv = (TextView) mWindowView.findViewById(R.id.station_type_tv);
		typeTv.setTypeface(_Global.getInstance().mTyface);
		TextView headTeamTv = (TextView) mWindowView.findViewById(R.id.station_headteam_tv);
		headTeamTv.setTypeface(_Global.getInstance().mTyface);

		// The adapter is given this exact list object, so onListener must refill it in place
		// rather than assign a new list, or the ListView would keep showing the old data.
		mStationListData = new ArrayList<StationData>();
		mStationListAdapter = new StationListAdapter(mContext, mStationListData);
		mStationList = (ListView)mWindowView.findViewById(R.id.station_listview);
		mStationList.setAdapter(mStationListAdapter);
		
		mStationList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos,
					long id) {
				_Global.getInstance().mMp.start();
				Message msg = new Message();
				// station selected
				msg.what = 6501;
				// pos indexes mStationListData directly, with no catch-all entry as in the team
				// grid. Both ServerData fields are set before the message is sent, so the receiver
				// can read them when it handles 6501.
				ServerData.getInstance().otdrStation = mStationListData.get(pos).pubName;
				ServerData.getInstance().repeaterId = mStationListData.get(pos).pubId;
				mResultHandler.sendMessage(msg);
				dismiss();
			}
		});

		mPopupWindow = new PopupWindow(mWindowView, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);
		mPopupWindow.setTouchable(true);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(
				android.graphics.Color.TRANSPARENT));
		mPopupWindow.setOutsideTouchable(false);
		// Outside-touch events are consumed by returning true, so they cannot close the popup;
		// every other event passes through unchanged.
		mPopupWindow.setTouchInterceptor(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {

					return true;
				}
				return false;
			}
		});

		// The head button's picker reads ServerData.depList, so the department list is requested
		// as soon as the dialog is built; that reply type falls to the default case in onListener.
		ServerManager.getInstance().getDeptList(this);
		
		// mWaitWindow must exist before any click handler or onListener touches it.
		initWaitWindow();
		// The keyboard starts hidden when the popup opens, and the window pans rather than resizes
		// when the keyboard appears.
		mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		int curTheme = _Global.getInstance().geTheme();
		// black theme
		if ( curTheme == 0 ){
			String selColor = "#ffffff";
			// The alpha byte 0x40 is 64 of 255, about 25% opaque black behind the popup.
			String selBgColor = "#40000000";

			ImageView iv = (ImageView) mWindowView.findViewById(R.id.popup_image_bg);
			RelativeLayout popupBg = (RelativeLayout) mWindowView.findViewById(R.id.popup_bg);
			iv.setImageResource(R.drawable.black_otdr_list_popup_03);

			headTv = (TextView) mWindowView.findViewById(R.id.station_head_tv);
			headTv.setTextColor(Color.parseColor(selColor));
			teamTv = (TextView) mWindowView.findViewById(R.id.station_team_tv);
			teamTv.setTextColor(Color.parseColor(selColor));
			timeTv = (TextView) mWindowView.findViewById(R.id.station_time_tv);
			timeTv.setTextColor(Color.parseColor(selColor));
			moTv = (TextView) mWindowView.findViewById(R.id.station_mo_tv);
			moTv.setTextColor(Color.parseColor(selColor));
			typeTv = (TextView) mWindowView.findViewById(R.id.station_type_tv);
			typeTv.setTextColor(Color.parseColor(selColor));
			headTeamTv = (TextView) mWindowView.findViewById(R.id.station_headteam_tv);
			headTeamTv.setTextColor(Color.parseColor(selColor));
			
			mInputText.setTextColor( Color.parseColor(selColor));
			
			iv = (ImageView) mWindowView.findViewById(R.id.station_search_box_iv);
			iv.setImageResource(R.drawable.black_otdr_list_search_box_01);
			iv = (ImageView) mWindowView.findViewById(R.id.station_search_iv);
			iv.setImageResource(R.drawable.black_otdr_list_search_icon_01);
			iv = (ImageView) mWindowView.findViewById(R.id.station_tittl_close_btn);
			iv.setImageResource(R.drawable.black_otdr_list_popup_button_close_n);
			iv = (ImageView) mWindowView.findViewById(R.id.station_head_iv);
			iv.setImageResource(R.drawable.black_otdr_popup_button_bg_n_02);
			iv = (ImageView) mWindowView.findViewById(R.id.station_team_iv);
			iv.setImageResource(R.drawable.black_otdr_popup_button_bg_n_02);

			headTeamTv.setTextColor( Color.parseColor(selColor));
			popupBg.setBackgroundColor(Color.parseColor(selBgColor));
		}		
	}

	/**
	 * Receives picker results from TeamListDialog: what is 3900 for departments and 3901 for
	 * teams, and arg1 is the grid position. Position 0 is the catch-all entry, so a real item sits
	 * one index lower in its list.
	 */
	private Handler pHandler = new Handler() {
		public void handleMessage(Message msg) {
			String name;
			// department selected
			if (msg.what == 3900) {

				if (msg.arg1 != 0) {
					// For example, arg1 = 2 picks depList.get(1).
					name = ServerData.getInstance().depList.get(msg.arg1 - 1).fullName;
					parentID = ServerData.getInstance().depList.get(msg.arg1 - 1).id;
					((TextView) mWindowView.findViewById(R.id.station_team_tv)).setText("팀전체");
					teamID = "";
				} else {
					// Choosing any department also resets the team to all, because teams belong
					// to a department.
					name = "본부전체";
					parentID = "";
					TextView tv = (TextView) mWindowView
							.findViewById(R.id.station_team_tv);
					tv.setText("팀전체");
					teamID = "";
				}

				TextView tv = (TextView) mWindowView
						.findViewById(R.id.station_head_tv);
				tv.setText(name);

			// team selected
			} else if (msg.what == 3901) {

				String name1;
				if (msg.arg1 != 0) {
					// Same position-minus-one mapping as for departments, applied to
					// ServerData.teamList.
					name1 = ServerData.getInstance().teamList.get(msg.arg1 - 1).fullName;
					teamID = ServerData.getInstance().teamList.get(msg.arg1 - 1).id;
				} else {
					name1 = "팀전체";
					teamID = "";
				}

				TextView tv1 = (TextView) mWindowView
						.findViewById(R.id.station_team_tv);
				tv1.setText(name1);
			}

		}
	};

	/**
	 * Plays a bounce animation on ACTION_DOWN for the two image buttons and the two picker
	 * buttons. It returns false so that the click listeners still receive the tap.
	 */
	private View.OnTouchListener touchHandler = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			int id = v.getId();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				switch (id) {
				case R.id.station_tittl_close_btn:
				case R.id.station_search_iv: {
					// Looking the id up in mWindowView returns the same view as v, cast to the
					// type that the id's case expects.
					ImageView temp = (ImageView) mWindowView.findViewById(id);

					Animation myAnim = AnimationUtils.loadAnimation(
							mContext, R.anim.button_bounce);
					temp.startAnimation(myAnim);
				}
					break;

				case R.id.station_head_button:
				case R.id.station_team_button: {
					RelativeLayout temp = (RelativeLayout) mWindowView.findViewById(id);

					Animation myAnim = AnimationUtils.loadAnimation(
							mContext, R.anim.button_bounce);
					temp.startAnimation(myAnim);

				}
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

	public void show() {
		// The popup fills the screen, so centering it with zero offsets covers the whole window.
		mPopupWindow.showAtLocation(mWindowView, Gravity.CENTER, 0, 0);
		
	}

	public void dismiss() {
		
		// The keyboard is hidden before the popup closes, while the input field's window token is
		// still attached.
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService( Context.INPUT_METHOD_SERVICE );
		imm.hideSoftInputFromWindow(mInputText.getWindowToken(), 0);
		
		mPopupWindow.dismiss();
	}	

	/**
	 * Builds the wait popup only on the first call. It shows only the centered text line; the
	 * percent row is hidden.
	 */
	private void initWaitWindow() {
		if ( mWaitWindow == null ){
			mWaitWindowView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate( R.layout.loading_progress_popup_new, null);
			mWaitWindowTextView = (TextView) mWaitWindowView.findViewById(R.id.percent_center_tv);
			mWaitWindowTextView.setTypeface(_Global.getInstance().mTyface);
			mWaitWindowTextView.setText("검색 중 ...");
			mWaitWindowTextView.setVisibility(View.VISIBLE);
			
			LinearLayout percent_lyt = (LinearLayout)mWaitWindowView.findViewById(R.id.percent_lyt);
			percent_lyt.setVisibility(View.GONE);
			
			mWaitWindow = new PopupWindow(mWaitWindowView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
			mWaitWindow.setTouchable(true);
			mWaitWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// Outside touches are delivered to the interceptor below, which consumes them, so a
			// tap outside cannot close the wait popup while a request is running.
			mWaitWindow.setOutsideTouchable(true);
			mWaitWindow.setTouchInterceptor(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
						return true;
					}
					return false;
				}
			});
			
			// black theme
			if ( _Global.getInstance().geTheme() == 0 ){
				if ( mWaitWindowView != null ){
					ImageView iv = (ImageView)mWaitWindowView.findViewById(R.id.percent_loding);
					RelativeLayout bg = (RelativeLayout)mWaitWindowView.findViewById(R.id.percent_bg);
					String selColor = "#ffffff";
					String selBgColor = "#40000000";
					iv.setImageResource(R.drawable.loading_rotate_new_black);
					mWaitWindowTextView.setTextColor(Color.parseColor(selColor));
					bg.setBackgroundColor(Color.parseColor(selBgColor));
				}
			}
		}
	}
	
	/**
	 * A result of 0 is the success path, handled per request type; any other result closes the
	 * wait popup and shows a toast that names the failed request type.
	 */
	@Override
	public void onListener(ServerRequest request, JSONObject response,
			int result) {

		Log.w(TAG,"onListener request: " + request.getRequestType() );
		if ( result == 0 ){
			switch (request.getRequestType()) {
			case R_GET_TEAM_LIST:{
				if ( mWaitWindow.isShowing() ){
					mWaitWindow.dismiss();
				}
				// A null or empty team list opens no picker and shows the same toast as the
				// missing-department check in the team button.
				if (ServerData.getInstance().teamList != null && ServerData.getInstance().teamList.size() > 0){
					RelativeLayout teamBtn = (RelativeLayout) mWindowView
						.findViewById(R.id.station_team_button);
					TeamListDialog dialog = new TeamListDialog(mContext, pHandler, 1, teamBtn, false);
					dialog.show();
				}else{
					DialogUtil.Toast(mContext, " 본부 설정을 먼저 해주세요.");
				}
			}break;
			case R_GET_STATION_INFO:{
				if ( mWaitWindow.isShowing() ){
					mWaitWindow.dismiss();
				}
				
				// Copies each entry from ServerData.stationList into the adapter's own list,
				// replacing the previous results; an empty reply leaves the list empty.
				mStationListData.clear();
				for ( int i = 0 ; i < ServerData.getInstance().stationList.size() ; i++ ){
					mStationListData.add(ServerData.getInstance().stationList.get(i));
				}
				
				// The adapter is told its data changed so that the ListView redraws from the
				// refilled list.
				mStationListAdapter.notifyDataSetInvalidated();
			}break;
			default:
				break;
			}
		} else {
			if ( mWaitWindow.isShowing() ){
				mWaitWindow.dismiss();
			}
			DialogUtil.Toast(mContext, TAG+" onListener "+request.getRequestType()+" Failed");
		}
		
	}
}
