/*
 * Shows each string of the caller's list as one cell of team_list_item, using the string both as
 * the item and as the text. Unlike the holder-based adapters, it keeps no holder. On every getView
 * call the TextView is looked up, and its font, background and colours are set. A recycled cell
 * therefore always matches the current theme and mIsMain.
 */
package com.belmevio.iom700ns.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns._Global;
import com.belmevio.iom700ns.util.CommonUtil;

import java.util.ArrayList;

/**
 * Department or team names for the TeamListDialog grid. isMain picks the main-menu or OTDR cell
 * look under the dark theme, as the dialog does for its background.
 */
public class TeamListAdapter extends BaseAdapter {

	private Context ctx = null;
	private ArrayList<String> mData;
	private boolean mIsMain;
	private Typeface mType;

	public TeamListAdapter(Context c, ArrayList<String> data, boolean isMain) {
		super();
		ctx = c;
		mData = data;
		mIsMain = isMain;
		// Loaded once per adapter and reused for every cell.
		mType = CommonUtil.loadTypefaceNanumGothic(c);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	/** The label, which TeamListDialog reads back with getItemAtPosition. */
	@Override
	public String getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, which changes if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if(v==null) {
			v = LayoutInflater.from(ctx).inflate(R.layout.team_list_item, null);
		}

		TextView tvData = (TextView)v.findViewById(R.id.team_list_item_tv);
		tvData.setTypeface(mType);
		tvData.setText(getItem(position));

		if(_Global.getInstance().geTheme() == 0) {
			// mIsMain matters only under theme 0; the other theme uses one background for both
			// kinds of cell.
			tvData.setBackgroundResource(mIsMain ? R.drawable.select_popup_small_button_black : R.drawable.select_popup_small_button_otdr_black);
			tvData.setTextColor(ctx.getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
		} else {
			tvData.setBackgroundResource(R.drawable.select_popup_small_button);
			tvData.setTextColor(ctx.getResources().getColorStateList(R.drawable.select_popup_button_tex));
		}
		return v;
	}
}
