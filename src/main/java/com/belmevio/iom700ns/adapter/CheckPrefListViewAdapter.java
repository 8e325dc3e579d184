package com.belmevio.iom700ns.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns._Global;

import java.util.ArrayList;

/**
 * Single-choice rows of setting entries with a check mark. The caller's list is held directly, so
 * it can be refilled in place and shown again with notifyDataSetChanged.
 */
public class CheckPrefListViewAdapter extends BaseAdapter {

	class ViewHolder {
		public LinearLayout cBgView = null;
		public TextView cTitleView = null;
		public CheckBox cBox = null;
	}
	private ViewHolder viewHolder = null;
	private Context mCt = null;
	private LayoutInflater inflater = null;
	private ArrayList<String> sArrayList;
	private Typeface tyface;
	private boolean mAllChecked = false;
	private int mCheckedIndex = -1;
	/** A padding row, shown blank and not selectable; -1 for none. */
	private int mSkipIndex = -1;

	public CheckPrefListViewAdapter(Context c, ArrayList<String> mList, Typeface font) {
		inflater = LayoutInflater.from(c);
		sArrayList = mList;
		tyface = font;
		mCt = c;
	}

	/** Checks (true) or clears (false) every row. */
	public void setAllChecked(boolean checked) {
		mAllChecked = checked;
		mCheckedIndex = -1;
	}

	/** Checks one row; an index outside the list, such as -1 for "not found", is ignored. */
	public void setChecked(int position) {
		if(position >= 0 && position < sArrayList.size()) {
			mCheckedIndex = position;
		}
	}

	public void skipItemIndex(int position) {
		mSkipIndex = position;
	}

	@Override
	public int getCount() {
		return sArrayList.size();
	}

	@Override
	public String getItem(int position) {
		return sArrayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return position != mSkipIndex;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if(v == null) {
			viewHolder = new ViewHolder();

			v = inflater.inflate(R.layout.listview_check_pref_item, null);
			viewHolder.cBgView = (LinearLayout)v.findViewById(R.id.check_pref_bg_lyt);
			viewHolder.cTitleView = (TextView)v.findViewById(R.id.check_pref_title);
			viewHolder.cTitleView.setTypeface(tyface);
			viewHolder.cBox = (CheckBox)v.findViewById(R.id.check_pref_check_box);
			// The row, not the checkbox, takes the taps.
			viewHolder.cBox.setClickable(false);
			viewHolder.cBox.setFocusable(false);

			if(_Global.getInstance().geTheme() == 0) {
				viewHolder.cBgView.setBackgroundResource(R.drawable.listview_selector_item_bg_black);
				viewHolder.cBox.setButtonDrawable(R.drawable.file_view_check_box_black);
				viewHolder.cTitleView.setTextColor(mCt.getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
			} else {
				viewHolder.cBgView.setBackgroundResource(R.drawable.listview_selector_item_bg);
				viewHolder.cBox.setButtonDrawable(R.drawable.file_view_check_box);
				viewHolder.cTitleView.setTextColor(mCt.getResources().getColorStateList(R.drawable.select_popup_button_tex));
			}
			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)v.getTag();
		}

		boolean skip = (position == mSkipIndex);
		viewHolder.cTitleView.setText(skip ? "" : sArrayList.get(position));
		// INVISIBLE keeps the padding row as tall as the others.
		viewHolder.cBox.setVisibility(skip ? View.INVISIBLE : View.VISIBLE);
		viewHolder.cBox.setChecked(!skip && (mAllChecked || position == mCheckedIndex));
		return v;
	}
}
