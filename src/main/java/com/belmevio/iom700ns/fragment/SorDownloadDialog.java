/*
 * Presents a full-screen popup that searches measurement records on a server by department, team,
 * site name, date range and request type, and downloads the record the user taps. The constructor
 * wires every control, builds the main popup and a separate wait popup, and asks the server for
 * the department list; show() and dismiss() open and close the main popup. Department and team
 * choices come back through pHandler and set parentID and teamID, which later requests send. Each
 * server request shows the wait popup, and onListener hides it and then, by request type, opens
 * the team picker, refills the result list from ServerData, or notifies the result handler after a
 * download.
 */
package com.belmevio.iom700ns.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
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
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns._Global;
import com.belmevio.iom700ns.adapter.DownloadListAdapter;
import com.belmevio.iom700ns.server.I_Server;
import com.belmevio.iom700ns.server.SearchMeasureData;
import com.belmevio.iom700ns.server.ServerData;
import com.belmevio.iom700ns.server.ServerManager;
import com.belmevio.iom700ns.server.ServerRequest;
import com.belmevio.iom700ns.util.DialogUtil;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * Implements I_Server so it can pass itself to each ServerManager call and receive that request's
 * reply in onListener.
 */
public class SorDownloadDialog implements I_Server{

	private static final String TAG=SorDownloadDialog.class.getSimpleName();

	private Context mContext;	
	private Handler mResultHandler;

	/**
	 * Set by whichever date button was pressed last; the shared dateListener reads it to decide
	 * whether the picked date goes to the start fields or the end fields.
	 */
	private boolean isEndTime = false;

	private PopupWindow mPopupWindow;
	private View mWindowView;

	private TextView mStDate;
	private TextView mEndDate;
	private CheckBox mRequsetCheck;

	/**
	 * Created once by initWaitWindow in the constructor; click handlers and onListener call
	 * isShowing on it without a null check, so it must exist before any button press or server
	 * reply arrives.
	 */
	private PopupWindow mWaitWindow = null;
	private View mWaitWindowView = null;
	private TextView mWaitWindowTextView = null;

	private EditText mInputText;

	/**
	 * Backing list handed to the adapter; it is cleared and refilled in place rather than
	 * replaced, so the adapter and the item click handler keep using the same list.
	 */
	private ArrayList<SearchMeasureData> mSearchMeasureListData;
	private DownloadListAdapter mDownloadListAdapter;
	private ListView mDownloadList;

	/**
	 * An empty string means no department or team filter; pHandler sets these from picker choices,
	 * and the search and team requests send them as they stand.
	 */
	private String parentID = "";
	private String teamID = "";
	private String btsName = "";

	/**
	 * Months are zero-based as in Calendar and DatePicker; one is added only when the text is
	 * formatted, so month index 2 shows as 03.
	 */
	private int stYear,stMonth,stDay;
	private int endYear,endMonth,endDay;


	/**
	 * Looks up every control inside winView, so the given layout must contain all the ids used
	 * here; the popup is built but not shown until show() is called.
	 */
	public SorDownloadDialog(Context context, View winView, Handler resultHandler){
		mContext = context;
		mResultHandler = resultHandler;
		mWindowView = winView;


		ImageView closeBtn = (ImageView)mWindowView.findViewById(R.id.sor_download_tittl_close_btn);
		closeBtn.setOnTouchListener(touchHandler);
		closeBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
				SorDownloadDialog.this.dismiss();
			}
		});

		ImageView searchBtn = (ImageView)mWindowView.findViewById(R.id.sor_download_search_iv);
		searchBtn.setOnTouchListener(touchHandler);
		searchBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();

				// The site-name field is required; an empty field shows a toast and sends no
				// request.
				btsName = mInputText.getText().toString();

				if(btsName.isEmpty() == true){
					btsName = "";
					DialogUtil.Toast(mContext, "국소명을 입력 하세요");
					return;
				}

				// Closes a wait popup still open from an earlier request before showing it again
				// with this request's text.
				if(mWaitWindow.isShowing() == true){
					mWaitWindow.dismiss();				
				}
				mWaitWindowTextView.setText("Searching...");
				mWaitWindow.showAtLocation(mWaitWindowView, Gravity.CENTER, 0, 0);

				// Dates are sent as the displayed yyyy-MM-dd text, and the checkbox maps to type 2
				// when checked and 1 otherwise; the reply is handled in onListener under
				// R_SEARCH_MEASURE_DATA.
				ServerManager.getInstance().searchMeasureData(	parentID, 
						teamID, 
						btsName, 
						mStDate.getText().toString(), 
						mEndDate.getText().toString(), 
						mRequsetCheck.isChecked()? 2:1, 
								SorDownloadDialog.this);
			}
		});


		RelativeLayout headBtn = (RelativeLayout)mWindowView.findViewById(R.id.sor_download_head_button);
		headBtn.setOnTouchListener(touchHandler);
		headBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
				// Picker mode 0 anchored on the pressed row; the choice comes back through
				// pHandler, which sets parentID and the department label.
				TeamListDialog dialog = new TeamListDialog(mContext, pHandler,0, v,true);
				dialog.show();
			}
		});

		RelativeLayout teamBtn = (RelativeLayout)mWindowView.findViewById(R.id.sor_download_team_button);
		teamBtn.setOnTouchListener(touchHandler);
		teamBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
				// Teams are fetched for one department, so the request needs parentID; the team
				// picker itself opens only once the reply reaches onListener under
				// R_GET_TEAM_LIST.
				if(parentID.isEmpty() == true){
					DialogUtil.Toast(mContext, " 본부 설정을 먼저 해주세요.");
					return;
				}

				if(mWaitWindow.isShowing() == true){
					mWaitWindow.dismiss();				
				}
				mWaitWindowTextView.setText("Searching...");
				mWaitWindow.showAtLocation(mWaitWindowView, Gravity.CENTER, 0, 0);

				ServerManager.getInstance().getTeamList(parentID, SorDownloadDialog.this);
			}
		});

		RelativeLayout stTimeBtn = (RelativeLayout)mWindowView.findViewById(R.id.sor_download_sttime_button);
		stTimeBtn.setOnTouchListener(touchHandler);
		stTimeBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
				// Tells the shared dateListener to write the start fields.
				isEndTime = false;

				DatePickerDialog dialog;
				if(_Global.getInstance().geTheme() == 0 ){
					// The picker opens on the last chosen start date; theme 0 selects the dark
					// style here and everywhere else in this class.
					dialog = new DatePickerDialog(mContext,AlertDialog.THEME_HOLO_DARK,  dateListener, stYear,stMonth,stDay);
				}
				else{
					dialog = new DatePickerDialog(mContext,AlertDialog.THEME_HOLO_LIGHT,  dateListener, stYear,stMonth,stDay);
				}
				// Forces spinner mode without the calendar view. The window background is
				// transparent, so only the picker content is drawn.
				dialog.getDatePicker().setSpinnersShown(true);
				dialog.getDatePicker().setCalendarViewShown(false);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
				dialog.show();
			}
		});

		RelativeLayout endTimeBtn = (RelativeLayout)mWindowView.findViewById(R.id.sor_download_endtime_button);
		endTimeBtn.setOnTouchListener(touchHandler);
		endTimeBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
				// Tells the shared dateListener to write the end fields; the picker opens on the
				// last chosen end date.
				isEndTime = true;

				DatePickerDialog dialog;
				if(_Global.getInstance().geTheme() == 0 ){
					dialog = new DatePickerDialog(mContext,AlertDialog.THEME_HOLO_DARK,  dateListener, endYear,endMonth,endDay);
				}
				else{
					dialog = new DatePickerDialog(mContext,AlertDialog.THEME_HOLO_LIGHT,  dateListener, endYear,endMonth,endDay);
				}
				dialog.getDatePicker().setSpinnersShown(true);
				dialog.getDatePicker().setCalendarViewShown(false);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
				dialog.show();
			}
		});


		// Both dates start as today, and the same string fills both labels.
		Calendar c = Calendar.getInstance();
		endYear = stYear = c.get(Calendar.YEAR);
		endMonth = stMonth =  c.get(Calendar.MONTH);
		endDay = stDay =c.get(Calendar.DAY_OF_MONTH);
		// endDay equals stDay at this point, so either one gives today's day.
		String timeStr =String.format("%04d-%02d-%02d",stYear,stMonth+1,endDay);

		mStDate = (TextView) mWindowView.findViewById(R.id.sor_download_sttime_tv);
		mEndDate = (TextView) mWindowView.findViewById(R.id.sor_download_endtime_tv);
		mStDate.setTypeface(_Global.getInstance().mTyface);		
		mEndDate.setTypeface(_Global.getInstance().mTyface);
		mStDate.setText(timeStr);
		mEndDate.setText(timeStr);

		LinearLayout lyt = (LinearLayout) mWindowView.findViewById(R.id.sor_download_request_layout);
		lyt.setVisibility(View.VISIBLE);

		mRequsetCheck = (CheckBox) mWindowView.findViewById(R.id.sor_download_request_check_box);
		// The checkbox ignores clicks and starts unchecked, so searches send type 1 while it stays
		// unchecked.
		mRequsetCheck.setClickable(false);
		mRequsetCheck.setFocusable(false);
		mRequsetCheck.setChecked(false);
		mRequsetCheck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View V){
				_Global.getInstance().mMp.start();
			}
		});

		mInputText = (EditText) mWindowView.findViewById(R.id.sor_download_search_et);
		mInputText.setTypeface(_Global.getInstance().mTyface);
		mInputText.setSelection(mInputText.length());


		TextView tv = (TextView) mWindowView.findViewById(R.id.sor_download_request_tv);
		tv.setTypeface(_Global.getInstance().mTyface);
		tv = (TextView) mWindowView.findViewById(R.id.sor_download_head_tv);
		tv.setTypeface(_Global.getInstance().mTyface);
		tv = (TextView) mWindowView.findViewById(R.id.sor_download_team_tv);
		tv.setTypeface(_Global.getInstance().mTyface);
		tv = (TextView) mWindowView.findViewById(R.id.sor_download_period_tv);
		tv.setTypeface(_Global.getInstance().mTyface);		
		tv = (TextView) mWindowView.findViewById(R.id.sor_download_mark_tv);
		tv.setTypeface(_Global.getInstance().mTyface);

		tv = (TextView) mWindowView.findViewById(R.id.sor_download_time_tv);
		tv.setTypeface(_Global.getInstance().mTyface);
		tv = (TextView) mWindowView.findViewById(R.id.sor_download_mo_tv);
		tv.setTypeface(_Global.getInstance().mTyface);
		tv = (TextView) mWindowView.findViewById(R.id.sor_download_type_tv);
		tv.setTypeface(_Global.getInstance().mTyface);
		tv = (TextView) mWindowView.findViewById(R.id.sor_download_headteam_tv);
		tv.setTypeface(_Global.getInstance().mTyface);

		mSearchMeasureListData = new ArrayList<SearchMeasureData>();
		mDownloadListAdapter = new DownloadListAdapter(mContext, mSearchMeasureListData);
		mDownloadList = (ListView)mWindowView.findViewById(R.id.sor_download_listview);
		mDownloadList.setAdapter(mDownloadListAdapter);

		mDownloadList.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				_Global.getInstance().mMp.start();


				// The position indexes mSearchMeasureListData, which matches the adapter's rows
				// because both use the same list; the reply is handled in onListener under
				// R_GET_MEASURE_DATA.
				ServerManager.getInstance().getMeasureData(mSearchMeasureListData.get(position).dataId, SorDownloadDialog.this);

				if(mWaitWindow.isShowing() == true){
					mWaitWindow.dismiss();				
				}	

				mWaitWindowTextView.setText("Down\nloading...");
				mWaitWindow.showAtLocation(mWaitWindowView, Gravity.CENTER, 0, 0);

			}
		});

		// Focusable full-screen popup; the interceptor returns true for ACTION_OUTSIDE, consuming
		// touches outside the window.
		mPopupWindow = new PopupWindow(mWindowView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		mPopupWindow.setTouchable(true);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));	
		mPopupWindow.setOutsideTouchable(false);
		mPopupWindow.setTouchInterceptor(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {								
					return true;
				}
				return false;
			}
		});


		// Must run before getDeptList below: a failed reply reaches onListener's failure branch,
		// which calls mWaitWindow.isShowing() and needs the wait popup to exist.
		initWaitWindow();

		// Keeps the keyboard visible and pans the window so the site-name field stays in view
		// while typing.
		mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		// Success only shows a toast; the list itself is read later from ServerData.depList when
		// pHandler handles a department choice.
		ServerManager.getInstance().getDeptList(SorDownloadDialog.this);

		// The dark theme recolors labels, images and the background; with any other theme the
		// layout keeps its inflated look.
		if(_Global.getInstance().geTheme() == 0){ //black

			String selColor = "#ffffff";
			String selBgColor = "#40000000";

			ImageView popupImageBg = (ImageView)mWindowView.findViewById(R.id.popup_image_bg);
			RelativeLayout popupBg = (RelativeLayout)mWindowView.findViewById(R.id.popup_bg);
			popupImageBg.setImageResource(R.drawable.black_main_list_popup_03);


			mRequsetCheck.setButtonDrawable(R.drawable.file_view_check_box_black);

			TextView requestColorTv = (TextView) mWindowView.findViewById(R.id.sor_download_request_tv);
			requestColorTv.setTextColor(Color.parseColor(selColor));
			TextView headColorTv = (TextView) mWindowView.findViewById(R.id.sor_download_head_tv);
			headColorTv.setTextColor(Color.parseColor(selColor));
			TextView teamColorTv = (TextView) mWindowView.findViewById(R.id.sor_download_team_tv);
			teamColorTv.setTextColor(Color.parseColor(selColor));
			TextView periodColorTv = (TextView) mWindowView.findViewById(R.id.sor_download_period_tv);
			periodColorTv.setTextColor(Color.parseColor(selColor));	
			TextView sttimeColorTv = (TextView) mWindowView.findViewById(R.id.sor_download_sttime_tv);
			sttimeColorTv.setTextColor(Color.parseColor(selColor));	
			TextView endtimeColorTv = (TextView) mWindowView.findViewById(R.id.sor_download_endtime_tv);
			endtimeColorTv.setTextColor(Color.parseColor(selColor));	
			TextView timeColorTv = (TextView) mWindowView.findViewById(R.id.sor_download_time_tv);
			timeColorTv.setTextColor(Color.parseColor(selColor));		
			TextView moColorTv = (TextView) mWindowView.findViewById(R.id.sor_download_mo_tv);
			moColorTv.setTextColor(Color.parseColor(selColor));		
			TextView typeColorTv = (TextView) mWindowView.findViewById(R.id.sor_download_type_tv);
			typeColorTv.setTextColor(Color.parseColor(selColor));		
			TextView headTeamColorTv = (TextView) mWindowView.findViewById(R.id.sor_download_headteam_tv);
			headTeamColorTv.setTextColor(Color.parseColor(selColor));		
			TextView markColorTv = (TextView) mWindowView.findViewById(R.id.sor_download_mark_tv);
			markColorTv.setTextColor(Color.parseColor(selColor));		

			mInputText.setTextColor(Color.parseColor(selColor));


			ImageView searchBoxIv = (ImageView)mWindowView.findViewById(R.id.sor_download_search_box_iv);
			searchBoxIv.setImageResource(R.drawable.black_main_list_search_box_01);	
			ImageView searchIv = (ImageView)mWindowView.findViewById(R.id.sor_download_search_iv);
			searchIv.setImageResource(R.drawable.black_otdr_list_search_icon_01);		
			ImageView closeIv = (ImageView)mWindowView.findViewById(R.id.sor_download_tittl_close_btn);
			closeIv.setImageResource(R.drawable.black_main_list_popup_button_close_n);	

			ImageView headIv = (ImageView)mWindowView.findViewById(R.id.sor_download_head_iv);
			headIv.setImageResource(R.drawable.black_main_popup_button_bg_n_02);

			ImageView teamIv = (ImageView)mWindowView.findViewById(R.id.sor_download_team_iv);
			teamIv.setImageResource(R.drawable.black_main_popup_button_bg_n_02);	

			ImageView endtimeIv = (ImageView)mWindowView.findViewById(R.id.sor_download_endtime_iv);
			endtimeIv.setImageResource(R.drawable.black_main_list_popup_box_01);
			ImageView sttimeIv = (ImageView)mWindowView.findViewById(R.id.sor_download_sttime_iv);
			sttimeIv.setImageResource(R.drawable.black_main_list_popup_box_01);

			tv.setTextColor(Color.parseColor(selColor));



			popupBg.setBackgroundColor(Color.parseColor(selBgColor));

		}
	}

	public void show(){
		mPopupWindow.showAtLocation(mWindowView, Gravity.CENTER, 0, 0);
	}


	/**
	 * Hides the keyboard through the input field's window token before closing, so it does not
	 * stay open over the screen underneath.
	 */
	public void dismiss(){
		InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mInputText.getWindowToken(), 0);
		mPopupWindow.dismiss();
	}

	/**
	 * Builds the wait popup only when it does not exist yet, so repeat calls do nothing.
	 */
	private void initWaitWindow(){

		if( mWaitWindow == null){
			LayoutInflater inflater = null; 	
			inflater =(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mWaitWindowView = inflater.inflate(R.layout.loading_progress_popup_new, null);
			mWaitWindowTextView = (TextView)mWaitWindowView.findViewById(R.id.percent_center_tv);

			mWaitWindowTextView.setTypeface(_Global.getInstance().mTyface);
			mWaitWindowTextView.setText("검색 중 ...");
			mWaitWindowTextView.setVisibility(View.VISIBLE);
			LinearLayout lyout = (LinearLayout)mWaitWindowView.findViewById(R.id.percent_lyt);
			// Hides the percent row, leaving the centered text as the progress message.
			lyout.setVisibility(View.GONE);

			mWaitWindow = new PopupWindow(mWaitWindowView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
			mWaitWindow.setTouchable(true);
			mWaitWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// Outside touches are enabled here, but the interceptor returns true for
			// ACTION_OUTSIDE and so consumes them.
			mWaitWindow.setOutsideTouchable(true);
			mWaitWindow.setTouchInterceptor(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {								
						return true;
					}
					return false;
				}
			});		

			if(_Global.getInstance().geTheme() == 0){//black
				if(mWaitWindowView != null ){
					ImageView iv = 	(ImageView)mWaitWindowView.findViewById(R.id.percent_loding);
					RelativeLayout relative = 	(RelativeLayout)mWaitWindowView.findViewById(R.id.percent_bg);
					String selColor = "#ffffff";
					String selBgColor = "#40000000";						
					iv.setImageResource(R.drawable.loading_rotate_new_black);
					mWaitWindowTextView.setTextColor(Color.parseColor(selColor));
					relative.setBackgroundColor(Color.parseColor(selBgColor));
				}
			}

		}
	}

	/**
	 * Shared by both date pickers; isEndTime picks the target, and the stored fields become the
	 * initial date the next time that picker opens. A monthOfYear of 11 is shown as 12.
	 */
	private OnDateSetListener dateListener = new OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			String timeStr = String.format("%04d-%02d-%02d", year,monthOfYear+1,dayOfMonth);

			if(isEndTime == true){
				mEndDate.setText(timeStr);
				endYear = year;
				endMonth = monthOfYear;
				endDay = dayOfMonth;				
			}
			else{
				mStDate.setText(timeStr);
				stYear = year;
				stMonth = monthOfYear;
				stDay = dayOfMonth;
			}
		}};

		/**
		 * Acts only on ACTION_DOWN, starting a bounce animation on the touched control, and
		 * returns false so the click listener still fires.
		 */
		private OnTouchListener touchHandler = new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction(); 
				int id = v.getId();
				if (action == MotionEvent.ACTION_DOWN)
				{
					switch(id)
					{						
					case R.id.sor_download_tittl_close_btn:
					case R.id.sor_download_search_iv:{
						// Finds the view again by id, which works because every id listed here
						// lies inside mWindowView.
						ImageView temp = (ImageView)mWindowView.findViewById(id);
						Animation myAnim = AnimationUtils.loadAnimation(mContext, R.anim.button_bounce);
						temp.startAnimation(myAnim);	
					}
					break;
					case R.id.sor_download_head_button:
					case R.id.sor_download_team_button:
					case R.id.sor_download_sttime_button:
					case R.id.sor_download_endtime_button:{
						RelativeLayout temp = (RelativeLayout)mWindowView.findViewById(id);
						Animation myAnim = AnimationUtils.loadAnimation(mContext, R.anim.button_bounce);
						temp.startAnimation(myAnim);	
					}
					break;
					default:
						break;

					}
				}
				return false;
			}
		};

		/**
		 * Receives picker choices: what 3900 sets the department and 3901 the team. An arg1 of 0
		 * means all, and any other value is a 1-based index, so arg1 3 reads element 2 of the
		 * list.
		 */
		private Handler pHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 3900){
					String name;
					if(msg.arg1 !=0 ){
						name = ServerData.getInstance().depList.get(msg.arg1-1).fullName;
						parentID = ServerData.getInstance().depList.get(msg.arg1-1).id;

						// A team belongs to one department, so a new department resets the team.
						((TextView) mWindowView.findViewById(R.id.sor_download_team_tv)).setText("팀전체");
						teamID = "";
					}
					else{
						// Choosing all departments clears both filters, since the team button
						// refuses to work while parentID is empty.
						name = "본부전체";
						parentID = "";	

						TextView tv = (TextView) mWindowView.findViewById(R.id.sor_download_team_tv);
						tv.setText("팀전체");
						teamID = "";					
					}

					TextView tv = (TextView) mWindowView.findViewById(R.id.sor_download_head_tv);
					tv.setText(name);

				}
				else if(msg.what == 3901){
					String name;
					if(msg.arg1 !=0 ){
						name = ServerData.getInstance().teamList.get(msg.arg1-1).fullName;
						teamID = ServerData.getInstance().teamList.get(msg.arg1-1).id;						
					}
					else{
						name = "팀전체";	
						teamID = "";						
					}

					TextView tv = (TextView) mWindowView.findViewById(R.id.sor_download_team_tv);
					tv.setText(name);
				}
			}
		};


		/**
		 * Receives the reply to each request made from this class; a result of 0 takes the success
		 * branch, and any other value closes the wait popup and shows a toast naming the request
		 * type.
		 */
		@Override
		public void onListener(ServerRequest request, JSONObject response,
				final int result) {
			Log.w(TAG, "onListener request: " + request.getRequestType() + " result = " + result);

			
			if(result == 0){

				switch(request.getRequestType()){
				// The department list needs no wait popup here because none was shown for this
				// request.
				case R_GET_DEPT_LIST:

					DialogUtil.Toast(mContext, "Success Dep");
					break;

				case R_GET_TEAM_LIST:
					if(mWaitWindow.isShowing() == true){
						mWaitWindow.dismiss();				
					}
					// Opens the team picker in mode 1, anchored on the team button, only when the
					// fetched list has entries; an empty or null list shows the same toast as a
					// missing department.
					if(ServerData.getInstance().teamList != null &&
					ServerData.getInstance().teamList.size() > 0){  
						RelativeLayout teamBtn = (RelativeLayout)mWindowView.findViewById(R.id.sor_download_team_button);
						TeamListDialog dialog = new TeamListDialog(mContext, pHandler, 1, teamBtn,true);
						dialog.show();
					}
					else{
						DialogUtil.Toast(mContext, " 본부 설정을 먼저 해주세요.");
					}
					break;
					
				case R_SEARCH_MEASURE_DATA:
					if(mWaitWindow.isShowing() == true){
						mWaitWindow.dismiss();				
					}
					// Copies ServerData.searchMeasureList item by item into the adapter's list; an
					// empty reply leaves the result list empty.
					mSearchMeasureListData.clear();
					for(int i=0; i< ServerData.getInstance().searchMeasureList.size(); i++){
						mSearchMeasureListData.add(ServerData.getInstance().searchMeasureList.get(i));
					}
					 // Makes the list view redraw its rows from the refilled data.
					 mDownloadListAdapter.notifyDataSetInvalidated();
					break;

				case R_GET_MEASURE_DATA:
					if(mWaitWindow.isShowing() == true){
						mWaitWindow.dismiss();				
					}
					// Tells the caller's handler, when one was given, that the download finished,
					// using the empty message 6969.
					if(mResultHandler != null){
						mResultHandler.sendEmptyMessage(6969);
					}
					DialogUtil.Toast(mContext, "Download completed");
					break;


				default:
					break;		
				}				
			}
			else{				
				if(mWaitWindow.isShowing() == true){
					mWaitWindow.dismiss();				
				}				
				DialogUtil.Toast(mContext, TAG + " onListener " + request.getRequestType() + " Failed");
			}

		}

}
