/*
 * Renders each TwoLineListData as a title and a value in the layout id given by the caller. That
 * layout must contain the listview_twoline_title and listview_twoline_content views. Font and
 * theme colours are set once, when a row is inflated, and are stored with its views in a
 * ViewHolder tag. Recycled rows then only get new text.
 */
package com.belmevio.iom700ns.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns._Global;
import com.belmevio.iom700ns.data.TwoLineListData;
import com.belmevio.iom700ns.util.CommonUtil;

import java.util.ArrayList;

/**
 * Title/value cells, one per TwoLineListData (the measurement parameters grid).
 */
public class TwoLineAdapter extends BaseAdapter {

	private ArrayList<TwoLineListData> mData;
	private Context ctx = null;
	private ViewHolder viewHolder = null;
	/**
	 * Layout resource inflated for each new row; the caller chooses it in the constructor.
	 */
	private int layoutid;
	private int mTheme = -1;
	private Typeface mTyface;

	public TwoLineAdapter(Context c, int id, ArrayList<TwoLineListData> sourceData) {
		super();
		layoutid = id;
		ctx = c;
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
	public TwoLineListData getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id comes from the item itself, so unlike getView this needs a non-null entry at that
		// position.
		return getItem(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if(v==null) {
			viewHolder = new ViewHolder();

			// The context may be a base context, so no Activity cast.
			LayoutInflater li = LayoutInflater.from(ctx);
			// Inflated with no parent, so the layout params on the XML root are not applied.
			v = li.inflate(layoutid,null);

			viewHolder.tvTitle = (TextView) v.findViewById(R.id.listview_twoline_title);
			viewHolder.tvContent = (TextView) v.findViewById(R.id.listview_twoline_content);
			viewHolder.tvTitle.setTypeface(mTyface);
			viewHolder.tvContent.setTypeface(mTyface);

			// Labels and values in the colors EventInfoListAdapter uses for the dark theme.
			if(mTheme == 0) {
				viewHolder.tvTitle.setTextColor(Color.parseColor("#FFFFFF"));
				viewHolder.tvContent.setTextColor(Color.parseColor("#ffd325"));
			} else {
				viewHolder.tvTitle.setTextColor(Color.parseColor("#646464"));
				viewHolder.tvContent.setTextColor(Color.parseColor("#000000"));
			}
			v.setTag(viewHolder);
		} else { viewHolder = (ViewHolder)v.getTag(); }

		TwoLineListData e = getItem(position);
		// A null entry leaves whatever text the row already had.
		if(e!=null) {
			viewHolder.tvTitle.setText(e.getTitle());
			viewHolder.tvContent.setText(e.getContent());
		}
		return v;
	}

	static class ViewHolder {
		public TextView tvTitle;
		public TextView tvContent;
	}
}
