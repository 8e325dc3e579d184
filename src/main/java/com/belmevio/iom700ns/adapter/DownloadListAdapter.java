/*
 * Shows server search results as rows of measure time, station name, device type and a branch/team
 * label. It holds the caller's list of SearchMeasureData rather than a copy, so the caller's later
 * edits show after notifyDataSetChanged. Views are inflated with the typeface from _Global and
 * reused through a ViewHolder stored as the tag.
 */
package com.belmevio.iom700ns.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns._Global;
import com.belmevio.iom700ns.server.SearchMeasureData;

import java.util.ArrayList;

public class DownloadListAdapter extends BaseAdapter {

	private ArrayList<SearchMeasureData> mData;
	private Context ctx = null;
	private ViewHolder viewHolder = null;

	public DownloadListAdapter(Context c, ArrayList<SearchMeasureData> searchlist) {
		super();
		ctx = c;
		mData = searchlist;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public SearchMeasureData getItem(int position) {
		return mData.get(position);
	}

	/**
	 * Rows carry no stable id; every row reports 0.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		// Typeface and the black-theme colors are set only here, on inflate. With any theme other
		// than 0, the layout's own colors stay.
		if(v==null) {
			viewHolder = new ViewHolder();

			LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = li.inflate(R.layout.download_list_item,null);

			viewHolder.timeTv = (TextView) v.findViewById(R.id.download_time_tv);
			viewHolder.timeTv.setTypeface(_Global.getInstance().mTyface);
			
			viewHolder.moTv = (TextView) v.findViewById(R.id.download_mo_tv);
			viewHolder.moTv.setTypeface(_Global.getInstance().mTyface);
			
			viewHolder.typeTv = (TextView) v.findViewById(R.id.download_type_tv);
			viewHolder.typeTv.setTypeface(_Global.getInstance().mTyface);
			
			viewHolder.headTeamTv = (TextView) v.findViewById(R.id.download_headteam_tv);
			viewHolder.headTeamTv.setTypeface(_Global.getInstance().mTyface);
			
			if(_Global.getInstance().geTheme() == 0) {
				((LinearLayout) v.findViewById(R.id.download_bg_lyt)).setBackgroundResource(R.drawable.select_sor_download_item_black);
				viewHolder.timeTv.setTextColor(ctx.getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
				viewHolder.moTv.setTextColor(ctx.getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
				viewHolder.typeTv.setTextColor(ctx.getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
				viewHolder.headTeamTv.setTextColor(ctx.getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
			}
			v.setTag(viewHolder);
		} else { viewHolder = (ViewHolder)v.getTag(); }
		
		viewHolder.timeTv.setText(getItem(position).measureTime);
		viewHolder.moTv.setText(getItem(position).stationName);
		viewHolder.typeTv.setText(getItem(position).devType);
		
		// Each split keeps the text before the first marker, so branch "North" plus its marker and
		// team "Alpha" plus its marker show as "North/Alpha". A name without its marker is shown
		// whole. The markers hold no regex metacharacters, so split matches them literally.
		String[] parentName = getItem(position).branchName.split("본부");
		String[] teamName = getItem(position).teamName.split("품질개선팀");
		viewHolder.headTeamTv.setText(parentName[0]+"/"+teamName[0]);
		
		return v;
	}

	static class ViewHolder {
		public TextView timeTv;
		public TextView moTv;
		public TextView typeTv;
		public TextView headTeamTv;
	}
}
