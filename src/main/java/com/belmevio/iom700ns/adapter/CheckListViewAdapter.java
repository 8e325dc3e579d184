/*
 * Shows names as themed buttons, each optionally with a check box, and tracks a checked flag per
 * row in isCheckedConfrim. setChecked flips a flag, isChecked reads it, and getView draws each box
 * from it. Tapping a box toggles its flag and then calls the CheckListClickListener. Tapping a
 * name calls the CheckListButtonClickListener with the same position.
 */
package com.belmevio.iom700ns.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;

import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns._Global;

import java.util.ArrayList;

public class CheckListViewAdapter extends BaseAdapter {

	class ViewHolder {
		public CheckBox cBox = null;
		public Button cFileNameView = null;
		
	}
	private ViewHolder viewHolder = null;
	private Context mCt = null;
	private LayoutInflater inflater = null;
	private ArrayList<String> sArrayList = new ArrayList<String>();
	/**
	 * Holds one flag per name, by index: 0 is unchecked and anything else is checked. getView
	 * reads one for every row, so its size must track the name list.
	 */
	private ArrayList<Integer> isCheckedConfrim;
	private boolean isUseCheckBox = false;
	Typeface tyface;

	public CheckListViewAdapter(Context c, ArrayList<String> mList, Typeface font, boolean setUseCheckBox, CheckListClickListener l ,CheckListButtonClickListener b) {
		inflater = LayoutInflater.from(c);
		// The caller's list object is kept, not copied. The flags are sized from it only here, so
		// later changes to the list need removeCheckButton or refreshCheckButton to keep the flags
		// aligned.
		sArrayList = mList;

		isCheckedConfrim = new ArrayList<Integer>();
		for(int i = 0; i < sArrayList.size(); i++) {
			isCheckedConfrim.add(0);
		}
		this.tyface = font;
		isUseCheckBox = setUseCheckBox;
		this.mCheckListener = l;
		this.mCheckButtonListener = b;
		mCt = c;
	}

	/**
	 * 0 becomes 1 and any other value becomes 0, so two calls restore the state.
	 */
	public void setChecked(int position) {
		int i = 0;
		if(isCheckedConfrim.get(position) == 0) {
			i = 1;
		} else {
			i = 0;
		}
		isCheckedConfrim.set(position, i);
	}

	public boolean isChecked(int position) {
		boolean ret = false;

		if(isCheckedConfrim.get(position) != 0) {
			ret = true;
		} 
		return ret;
	}

	/**
	 * Later flags shift down with their names, so pair this with removing the same index from the
	 * list.
	 */
	public void removeCheckButton(int position) {
		if(isCheckedConfrim != null && isCheckedConfrim.size() > 0) {
			isCheckedConfrim.remove(position);
		}
	}
	
	/**
	 * Resets all flags to 0, sized to the current list: for example, [1,0,1] with two names left
	 * becomes [0,0]. It does nothing while the flag list is empty.
	 */
	public void refreshCheckButton() {
		if(isCheckedConfrim != null && isCheckedConfrim.size() > 0) {
			isCheckedConfrim.clear();
			for(int i = 0; i < sArrayList.size(); i++) {
				isCheckedConfrim.add(0);
			}
		}
	}

	@Override
	public int getCount() {
		return sArrayList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Visibility, typeface and theme are applied only on inflate, so recycled rows keep the
		// look they were created with.
		if(v == null) {
			viewHolder = new ViewHolder();

			v = inflater.inflate(R.layout.listview_file_checkbox_item, null);
			viewHolder.cBox = (CheckBox)v.findViewById(R.id.file_check_box);
			if(isUseCheckBox == false) {
				viewHolder.cBox.setVisibility(View.GONE);
			}
			viewHolder.cFileNameView = (Button)v.findViewById(R.id.file_name);
			viewHolder.cFileNameView.setTypeface(tyface);
			
			int curTheme = _Global.getInstance().geTheme();
			if(curTheme == 0) {
				viewHolder.cBox.setButtonDrawable(R.drawable.file_view_check_box_black);
				viewHolder.cFileNameView.setBackgroundResource(R.drawable.select_popup_button_black);
				viewHolder.cFileNameView.setTextColor(mCt.getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
			} else {
				viewHolder.cBox.setButtonDrawable(R.drawable.file_view_check_box);
				viewHolder.cFileNameView.setBackgroundResource(R.drawable.select_popup_button);
				viewHolder.cFileNameView.setTextColor(mCt.getResources().getColorStateList(R.drawable.select_popup_button_tex));
			}
			
			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)v.getTag();
		}
		viewHolder.cBox.setClickable(false);
		viewHolder.cBox.setFocusable(false);
		
		viewHolder.cFileNameView.setText(sArrayList.get(position));
		
		
		viewHolder.cBox.setChecked(isChecked(position));
		// Handlers capture position and are rebound on each getView, so a recycled row reports
		// its new position.
		viewHolder.cBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
				// Toggling first lets the listener read the new state through isChecked.
				setChecked(position);
				mCheckListener.onCheck(position);
			}
		});
		
		viewHolder.cFileNameView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
				mCheckButtonListener.onListBtnClick(position);
			}
		});
		
		return v;
	}
	
	private CheckListClickListener mCheckListener;
	private CheckListButtonClickListener mCheckButtonListener;
	public interface CheckListButtonClickListener { void onListBtnClick(int position); }
	
}
