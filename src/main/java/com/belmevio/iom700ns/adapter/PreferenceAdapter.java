/*
 * Shows setup preference entries as themed title and summary rows. It starts empty and gets its
 * SetupPreference items through the add methods it inherits from ArrayAdapter. getView reuses rows
 * through a ViewHolder tag and applies typeface and theme colors on every bind.
 */
package com.belmevio.iom700ns.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns._Global;
import com.belmevio.iom700ns.data.SetupPreference;
import com.belmevio.iom700ns.util.CommonUtil;

public class PreferenceAdapter extends ArrayAdapter<SetupPreference> {
	private ViewHolder viewHolder = null;
	private Context ctx = null;
	private LayoutInflater inflater = null;
	private Typeface mTyface;
	private int mTheme = -1;
	public PreferenceAdapter(Context c) {
		super(c, R.layout.listview_preferences_item);
		inflater = LayoutInflater.from(c);
		ctx = c;
		mTyface = CommonUtil.loadTypefaceNanumGothic(c);
		// The theme is read once here, so later theme changes do not reach this adapter.
		mTheme = _Global.getInstance().geTheme();
	}

	/**
	 * Caches the three views found on inflate so that rebinding skips findViewById.
	 */
	class ViewHolder {
		public TextView cTitleView = null;
		public TextView cSummeryView = null;
		public LinearLayout cBGView = null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if(v==null) {
			viewHolder = new ViewHolder();
			v = inflater.inflate(R.layout.listview_preferences_item, null);

			viewHolder.cTitleView = (TextView)v.findViewById(R.id.pref_title);
			viewHolder.cSummeryView = (TextView)v.findViewById(R.id.pref_summery);
			viewHolder.cBGView = (LinearLayout)v.findViewById(R.id.pref_bg_icon);
			v.setTag(viewHolder);
		} else { viewHolder = (ViewHolder)v.getTag(); }

		SetupPreference e = getItem(position);
		// With a null item, the recycled row keeps whatever it last showed. Styling is set on each
		// bind, so a reused row always matches the adapter's theme.
		if(e!=null) {
			String summery = e.getSummery();
			viewHolder.cTitleView.setText(e.getTitle());
			viewHolder.cTitleView.setTypeface(mTyface);
			viewHolder.cSummeryView.setText(summery);
			viewHolder.cSummeryView.setTypeface(mTyface);
			// Theme 0 picks the black background and text color lists; any other value picks the
			// default ones.
			if(mTheme == 0) {
				viewHolder.cBGView.setBackgroundResource(R.drawable.listview_selector_item_bg_black);
				viewHolder.cTitleView.setTextColor(ctx.getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
				viewHolder.cSummeryView.setTextColor(ctx.getResources().getColorStateList(R.drawable.select_popup_button_tex2_black));
			} else {
				viewHolder.cBGView.setBackgroundResource(R.drawable.listview_selector_item_bg);
				viewHolder.cTitleView.setTextColor(ctx.getResources().getColorStateList(R.drawable.select_popup_button_tex));
				viewHolder.cSummeryView.setTextColor(ctx.getResources().getColorStateList(R.drawable.select_popup_button_tex2));
			}
		}
		return v;
	}
}
