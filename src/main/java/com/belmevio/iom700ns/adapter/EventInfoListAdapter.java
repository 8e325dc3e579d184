/*
 * Shows OTDR event rows, each with a title and position, loss, slope and reflectance values from
 * EventInfoListData. The caller passes the layout id and the list, which is held, not copied.
 * Typeface and theme are captured once in the constructor. getView applies them only when it
 * inflates a row, and afterward reuses the found views through a ViewHolder tag.
 */
package com.belmevio.iom700ns.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns._Global;
import com.belmevio.iom700ns.data.EventInfoListData;
import com.belmevio.iom700ns.util.CommonUtil;

import java.util.ArrayList;

public class EventInfoListAdapter extends BaseAdapter {

	private ArrayList<EventInfoListData> mData;
	private Context ctx = null;
	private ViewHolder viewHolder = null;
	private int layoutid;
	/**
	 * Stays -1 until the constructor reads the global theme.
	 */
	private int mTheme = -1;
	private Typeface mTyface;

	/**
	 * The layout passed as id must contain every listview_event_info_* view, plus the
	 * otdr_event_bg image when the theme is 0, or getView fails on a null view.
	 */
	public EventInfoListAdapter(Context c, int id, ArrayList<EventInfoListData> sourceData) {
		super();
		layoutid = id;
		ctx = c;
		
		mData = sourceData;
		
		mTyface = CommonUtil.loadTypefaceNanumGothic(c);
		// The theme is read once here, so a theme change after construction does not reach this
		// adapter. 0 selects the dark styling in getView.
		mTheme = _Global.getInstance().geTheme();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public EventInfoListData getItem(int position) {
		return mData.get(position);
	}

	/**
	 * Uses the row's own id, so ids follow the data rather than the position.
	 */
	@Override
	public long getItemId(int position) {
		return getItem(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		// viewHolder is a single shared field, reassigned from the tag on reuse before use, so it
		// always refers to the row being bound.
		if(v==null) {
			viewHolder = new ViewHolder();

			LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = li.inflate(layoutid,null);

			viewHolder.tvTitle = (TextView) v.findViewById(R.id.listview_event_info_title);
			
			viewHolder.tvPosition = (TextView) v.findViewById(R.id.listview_event_info_position);
			viewHolder.tvPositionValue = (TextView) v.findViewById(R.id.listview_event_info_position_value);
			viewHolder.tvLoss = (TextView) v.findViewById(R.id.listview_event_info_loss);
			viewHolder.tvLossValue = (TextView) v.findViewById(R.id.listview_event_info_loss_value);
			viewHolder.tvSlope = (TextView) v.findViewById(R.id.listview_event_info_slope);
			viewHolder.tvSlopeValue = (TextView) v.findViewById(R.id.listview_event_info_slope_value);
			viewHolder.tvRef = (TextView) v.findViewById(R.id.listview_event_info_ref);
			viewHolder.tvRefValue = (TextView) v.findViewById(R.id.listview_event_info_ref_value);
			
			viewHolder.tvTitle.setTypeface(mTyface);
			
			viewHolder.tvPosition.setTypeface(mTyface);
			viewHolder.tvPositionValue.setTypeface(mTyface);
			viewHolder.tvLoss.setTypeface(mTyface);
			viewHolder.tvLossValue.setTypeface(mTyface);
			viewHolder.tvSlope.setTypeface(mTyface);
			viewHolder.tvSlopeValue.setTypeface(mTyface);
			viewHolder.tvRef.setTypeface(mTyface);
			viewHolder.tvRefValue.setTypeface(mTyface);
			
			// Label views get color1 and value views get color2. For other themes the layout's
			// colors stay.
			if(mTheme == 0) {
				String color1 = "#FFFFFF";
				String color2 = "#ffd325";
				
				ImageView occurEventImg = (ImageView) v.findViewById(R.id.otdr_event_bg);
				occurEventImg.setImageResource(R.drawable.black_otdr_event_list_bg_01);
				viewHolder.tvTitle.setTextColor(Color.parseColor(color1));
				
				viewHolder.tvPosition.setTextColor(Color.parseColor(color1));
				viewHolder.tvPositionValue.setTextColor(Color.parseColor(color2));
				
				viewHolder.tvLoss.setTextColor(Color.parseColor(color1));
				viewHolder.tvLossValue.setTextColor(Color.parseColor(color2));
				
				viewHolder.tvSlope.setTextColor(Color.parseColor(color1));
				viewHolder.tvSlopeValue.setTextColor(Color.parseColor(color2));
				
				viewHolder.tvRef.setTextColor(Color.parseColor(color1));
				viewHolder.tvRefValue.setTextColor(Color.parseColor(color2));
				
			}
			v.setTag(viewHolder);
		} else { viewHolder = (ViewHolder)v.getTag(); }

		// Only the title and the value views are filled from data. The position, loss, slope and
		// ref labels keep their layout text.
		EventInfoListData e = getItem(position);
		if(e!=null) {
			viewHolder.tvTitle.setText(e.mTitle);
			
			viewHolder.tvPositionValue.setText(e.mPosion);
			viewHolder.tvLossValue.setText(e.mLoss);
			viewHolder.tvSlopeValue.setText(e.mSlope);
			viewHolder.tvRefValue.setText(e.mRefectance);
		}
		return v;
	}

	static class ViewHolder {
		public TextView tvTitle;
		public TextView tvPosition;
		public TextView tvPositionValue;
		public TextView tvLoss;
		public TextView tvLossValue;
		public TextView tvSlope;
		public TextView tvSlopeValue;
		public TextView tvRef;
		public TextView tvRefValue;
	}
}
