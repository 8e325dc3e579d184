/*
 * Adapts a list of StationData to rows of the download_list_item layout, one row per station.
 * getView inflates a row only when there is none to reuse. It then finds the row's four TextViews
 * once and keeps them in a ViewHolder set as the view's tag. Font and theme colours are applied
 * only at that moment, so reused rows keep them. Every call then fills the four columns from the
 * station at that position.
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
import com.belmevio.iom700ns.server.StationData;

import java.util.ArrayList;

/**
 * Lists station search results in DownloadListAdapter's row. The caller's list is
 * held directly, so changes to it show after notifyDataSetInvalidated.
 */
public class StationListAdapter extends BaseAdapter {

	private ArrayList<StationData> mData;
	private Context ctx = null;
	/**
	 * Holder of the row handled last; getView sets it on every call, so it carries no state from
	 * one row to the next.
	 */
	private ViewHolder viewHolder = null;

	public StationListAdapter(Context c, ArrayList<StationData> stationlist) {
		super();
		ctx = c;
		mData = stationlist;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public StationData getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row returns id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if(v==null) {
			viewHolder = new ViewHolder();

			// Inflating with no parent means the layout params on the XML root are not applied.
			LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = li.inflate(R.layout.download_list_item,null);

			viewHolder.btsTv = (TextView) v.findViewById(R.id.download_time_tv);
			viewHolder.btsTv.setTypeface(_Global.getInstance().mTyface);

			viewHolder.moTv = (TextView) v.findViewById(R.id.download_mo_tv);
			viewHolder.moTv.setTypeface(_Global.getInstance().mTyface);

			viewHolder.typeTv = (TextView) v.findViewById(R.id.download_type_tv);
			viewHolder.typeTv.setTypeface(_Global.getInstance().mTyface);

			viewHolder.headTeamTv = (TextView) v.findViewById(R.id.download_headteam_tv);
			viewHolder.headTeamTv.setTypeface(_Global.getInstance().mTyface);

			// Theme 0 also swaps the row background; the other theme keeps the layout's own
			// background.
			if(_Global.getInstance().geTheme() == 0) {
				((LinearLayout) v.findViewById(R.id.download_bg_lyt)).setBackgroundResource(R.drawable.select_sor_download_item_black);
				viewHolder.btsTv.setTextColor(ctx.getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
				viewHolder.moTv.setTextColor(ctx.getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
				viewHolder.typeTv.setTextColor(ctx.getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
				viewHolder.headTeamTv.setTextColor(ctx.getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
			} else {
				viewHolder.btsTv.setTextColor(ctx.getResources().getColorStateList(R.drawable.select_popup_button_tex));
				viewHolder.moTv.setTextColor(ctx.getResources().getColorStateList(R.drawable.select_popup_button_tex));
				viewHolder.typeTv.setTextColor(ctx.getResources().getColorStateList(R.drawable.select_popup_button_tex));
				viewHolder.headTeamTv.setTextColor(ctx.getResources().getColorStateList(R.drawable.select_popup_button_tex));
			}
			v.setTag(viewHolder);
		} else { viewHolder = (ViewHolder)v.getTag(); }

		StationData d = getItem(position);
		// StationData has no time, so the first column shows the parent BTS.
		viewHolder.btsTv.setText(d.parentBtsName);
		viewHolder.moTv.setText(d.pubName);
		viewHolder.typeTv.setText(d.devType);

		// Same "branch/team" short form as DownloadListAdapter.
		String[] parentName = d.parentName.split("본부");
		String[] teamName = d.teamName.split("품질개선팀");
		// For example, a parent of "AB본부" and a team of "CD품질개선팀" show "AB/CD".
		viewHolder.headTeamTv.setText(parentName[0]+"/"+teamName[0]);

		return v;
	}

	static class ViewHolder {
		public TextView btsTv;
		public TextView moTv;
		public TextView typeTv;
		public TextView headTeamTv;
	}
}
