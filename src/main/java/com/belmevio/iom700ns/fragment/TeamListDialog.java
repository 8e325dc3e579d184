/*
 * Shows a grid picker placed under a given view, listing departments for type 0 or teams for any
 * other type, drawn from ServerData with a catch-all entry first. Tapping an entry sends the
 * supplied Handler a Message whose what is 3900 plus the type and whose arg1 is the grid position,
 * then closes the popup. The isMain flag picks the adapter mode and the dark-theme background
 * image.
 */
package com.belmevio.iom700ns.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns._Global;
import com.belmevio.iom700ns.adapter.TeamListAdapter;
import com.belmevio.iom700ns.server.ServerData;

import java.util.ArrayList;

public class TeamListDialog {

	private Context mContext;
	private PopupWindow mPopupWindow;
	private View mWindowView;
	private Handler mResultHandler;
	private View mParentView;

	private GridView mGrid;
	private int mType;
	private int mPosition;

	private TeamListAdapter mTeamListAdapter;

	/**
	 * The lists are read once, at construction, so ServerData must already hold them; later
	 * changes do not reach an open grid.
	 */
	public TeamListDialog(Context context, Handler resultHandler, int type, View view, boolean isMain) {
		mContext = context;
		mResultHandler = resultHandler;
		mWindowView = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.station_search_sub_popup, null);
		mParentView = view;

		mGrid = (GridView) mWindowView.findViewById(R.id.search_gv);
		mType = type;

		ArrayList<String> data = new ArrayList<String>();
		int position = 0;
		if (type == 0) {
			data.add("본부전체");
			for (int i = 0; i < ServerData.getInstance().depList.size(); i++) {
				data.add(ServerData.getInstance().depList.get(i).fullName);
			}
			// position is one more than the number of loaded items, and it is handed to
			// selectPositionDelayed below.
			position = ServerData.getInstance().depList.size() + 1;
		} else {
			data.add("팀전체");
			for (int i = 0; i < ServerData.getInstance().teamList.size(); i++) {
				data.add(ServerData.getInstance().teamList.get(i).fullName);
			}
			position = ServerData.getInstance().teamList.size() + 1;
		}
		
		mTeamListAdapter = new TeamListAdapter(mContext, data, isMain);
		mGrid.setAdapter(mTeamListAdapter);
		selectPositionDelayed(position);
		mGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				String selectedItem = adapterView.getItemAtPosition(position).toString();
				// Marks the tapped cell as selected before the popup closes.
				view.setSelected(true);

				Toast.makeText(mContext, selectedItem, Toast.LENGTH_SHORT).show();

				Message msg = new Message();
				// 3900: department list, 3901: team list
				msg.what = 3900
						+ mType;
				msg.arg1 = position;
				mResultHandler.sendMessage(msg);
				dismiss();
			}
		});
		mPopupWindow = new PopupWindow(mWindowView, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);
		mPopupWindow.setTouchable(true);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Outside touches reach the interceptor below, which consumes ACTION_OUTSIDE, so a tap
		// outside does not close the picker.
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setTouchInterceptor(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					return true;
				}
				return false;
			}
		});

		// Unlike the search popup, this one asks for the keyboard to be visible when it opens.
		mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		int curTheme = _Global.getInstance().geTheme();
		// black theme
		if ( curTheme == 0 ){
			// The alpha byte 0x40 gives about 25% opaque black behind the grid.
			String selBgColor = "#40000000";
			
			ImageView iv = (ImageView) mWindowView.findViewById(R.id.popup_image_bg);
			RelativeLayout popupBg = (RelativeLayout) mWindowView.findViewById(R.id.popup_bg);
			if ( isMain == false ){
				iv.setImageResource(R.drawable.black_otdr_list_popup_02);
			} else {
				iv.setImageResource(R.drawable.black_main_list_popup_02);
			}			
			popupBg.setBackgroundColor(Color.parseColor(selBgColor));
		}
	}
	
	private OnTouchListener touchHandler = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return false;
		}
	};
	
	/**
	 * The selection is delayed 500 ms on a Handler bound to the calling thread's looper so that
	 * the grid has time to lay out its cells. getChildAt counts only the cells currently laid out,
	 * so if no cell exists at that index, nothing is selected.
	 */
	public void selectPositionDelayed(final int position) {
		Handler h = new Handler();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				View v = mGrid.getChildAt(position);
				if (v != null) {
					v.setSelected(true);
				}
			}
		};
		h.postDelayed(r, 500);
	}

	public void show() {
		int[] location = new int[2];
		mParentView.getLocationOnScreen(location);

		// The popup's top is placed just below the anchor view; for example, an anchor at y = 200
		// with height 60 gives a y offset of 260, centered horizontally.
		int startHeight = location[1] + mParentView.getHeight();
		mPopupWindow.showAtLocation(mWindowView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, startHeight);
	}

	public void dismiss() {
		mPopupWindow.dismiss();
	}
}
