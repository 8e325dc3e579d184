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

/**
 * Shows one event per row with four label/value pairs: position, loss, slope and reflectance, as
 * the view ids name them.
 */
public class EventInfoListAdapter extends BaseAdapter {

	private ArrayList<EventInfoListData> mData;
	private Context ctx = null;
	private ViewHolder viewHolder = null;
	private int layoutid;
	private int mTheme = -1;
	private Typeface mTyface;

	public EventInfoListAdapter(Context c, int id, ArrayList<EventInfoListData> sourceData) {
		super();
		layoutid = id;
		ctx = c;
		
		// The caller's list is kept, not copied, so the count and rows follow it.
		mData = sourceData;
		
		mTyface = CommonUtil.loadTypefaceNanumGothic(c);
		// Theme is read once here, so a later theme change needs a new adapter.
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

	@Override
	public long getItemId(int position) {
		// The row id is the item's own id, not its position.
		return getItem(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if(v==null) {
			viewHolder = new ViewHolder();

			LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, so root layout params from the XML are not applied.
			v = li.inflate(layoutid,null);

			viewHolder.tvTitle = (TextView) v.findViewById(R.id.listview_event_info_title);
			
			viewHolder.tvContent1 = (TextView) v.findViewById(R.id.listview_event_info_position);
			viewHolder.tvContent1Value = (TextView) v.findViewById(R.id.listview_event_info_position_value);
			viewHolder.tvContent2 = (TextView) v.findViewById(R.id.listview_event_info_loss);
			viewHolder.tvContent2Value = (TextView) v.findViewById(R.id.listview_event_info_loss_value);
			viewHolder.tvContent3 = (TextView) v.findViewById(R.id.listview_event_info_slope);
			viewHolder.tvContent3Value = (TextView) v.findViewById(R.id.listview_event_info_slope_value);
			viewHolder.tvContent4 = (TextView) v.findViewById(R.id.listview_event_info_ref);
			viewHolder.tvContent4Value = (TextView) v.findViewById(R.id.listview_event_info_ref_value);
			
			viewHolder.tvTitle.setTypeface(mTyface);
			
			viewHolder.tvContent1.setTypeface(mTyface);
			viewHolder.tvContent1Value.setTypeface(mTyface);
			viewHolder.tvContent2.setTypeface(mTyface);
			viewHolder.tvContent2Value.setTypeface(mTyface);
			viewHolder.tvContent3.setTypeface(mTyface);
			viewHolder.tvContent3Value.setTypeface(mTyface);
			viewHolder.tvContent4.setTypeface(mTyface);
			viewHolder.tvContent4Value.setTypeface(mTyface);
			
			// Only theme 0 recolors, at inflation: the background image is swapped, labels get
			// color1 and values get color2. Other themes keep the layout's colors.
			if(mTheme == 0) {
				String color1 = "#FFFFFF";
				String color2 = "#ffd325";
				
				ImageView occurEventImg = (ImageView) v.findViewById(R.id.otdr_event_bg);
				occurEventImg.setImageResource(R.drawable.black_otdr_event_list_bg_01);
				viewHolder.tvTitle.setTextColor(Color.parseColor(color1));
				
				viewHolder.tvContent1.setTextColor(Color.parseColor(color1));
				viewHolder.tvContent1Value.setTextColor(Color.parseColor(color2));
				
				viewHolder.tvContent2.setTextColor(Color.parseColor(color1));
				viewHolder.tvContent2Value.setTextColor(Color.parseColor(color2));
				
				viewHolder.tvContent3.setTextColor(Color.parseColor(color1));
				viewHolder.tvContent3Value.setTextColor(Color.parseColor(color2));
				
				viewHolder.tvContent4.setTextColor(Color.parseColor(color1));
				viewHolder.tvContent4Value.setTextColor(Color.parseColor(color2));
				
			}
			v.setTag(viewHolder);
		} else { viewHolder = (ViewHolder)v.getTag(); }

		// Only the title and value texts are set per row. Label texts come from the layout.
		EventInfoListData e = getItem(position);
		if(e!=null) {
			viewHolder.tvTitle.setText(e.mTitle);
			
			viewHolder.tvContent1Value.setText(e.mPosion);
			viewHolder.tvContent2Value.setText(e.mLoss);
			viewHolder.tvContent3Value.setText(e.mSlope);
			viewHolder.tvContent4Value.setText(e.mRefectance);
		}
		return v;
	}

	static class ViewHolder {
		public TextView tvTitle;
		public TextView tvContent1;
		public TextView tvContent1Value;
		public TextView tvContent2;
		public TextView tvContent2Value;
		public TextView tvContent3;
		public TextView tvContent3Value;
		public TextView tvContent4;
		public TextView tvContent4Value;
	}
}
