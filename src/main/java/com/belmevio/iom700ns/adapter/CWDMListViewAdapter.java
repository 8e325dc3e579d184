/*
 * Lists 18 fixed rows, each titled with a number from 1270 upward and holding a value from
 * TDIServiceData. setItem must run before the list is shown, and again to pick up new service
 * data. It refills mData in place, and getView binds each row's title and content.
 */
package com.belmevio.iom700ns.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns.data.CWDMListData;
import com.belmevio.iom700ns.service.TDIServiceData;

import java.util.ArrayList;

public class CWDMListViewAdapter extends BaseAdapter {
	private ArrayList<CWDMListData> mData;
	private Context ctx = null;
	private ViewHolder viewHolder = null;
	private int layoutid;
	public CWDMListViewAdapter(Context c, int id) {
		super();
		layoutid = id;
		ctx = c;
	}
	
	@Override
	public int getCount() {
		// The 18 rows of mData, none before setItem has filled it.
		return mData == null ? 0 : mData.size();
	}

	@Override
	public CWDMListData getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).getId();
	}
	
	public void setItem() {
		if(mData == null)	{
			mData = new ArrayList<CWDMListData>();
		} else	{
			mData.clear();
		}
		
		
		// Titles step by 20 from 1270: row 0 is "1270", row 5 is "1370" and row 17 is "1610". When
		// service data is present, row i takes cwdmList.get(i), so that list needs at least 18
		// entries. When it is empty, every row gets -60.0.
		for(int i=0; i<18; i++) {
			CWDMListData d;
			int title = 1270;
			if(TDIServiceData.getInstance().cwdmList.size() > 0) {
				d = new CWDMListData(i, "" + (title+(i*20)), TDIServiceData.getInstance().cwdmList.get(i).doubleValue());
			} else {
				d = new CWDMListData(i, "" + (title+(i*20)), -60.0);
			}
			mData.add(d);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		// The context must be an Activity for the cast below. viewHolder is one shared field, set
		// from the tag on reuse before it is used.
		if(v==null) {
			viewHolder = new ViewHolder();
			
			LayoutInflater li = ((Activity)ctx).getLayoutInflater();
			v = li.inflate(layoutid,null);

			viewHolder.tvTitle = (TextView)v.findViewById(R.id.distance_text);
			viewHolder.tvData = (TextView)v.findViewById(R.id.data_text);
			viewHolder.progressBar   = (ProgressBar)v.findViewById(R.id.progress_bar);
			v.setTag(viewHolder);
		} else { viewHolder = (ViewHolder)v.getTag(); }
		
		CWDMListData e = getItem(position);
		if(e!=null) {
			viewHolder.tvTitle.setText(e.getTitle());
			viewHolder.tvData.setText(e.getContent());
		}	
		return v;
	}

	static class ViewHolder {
		public TextView tvTitle;
		public TextView tvData;
		public ProgressBar progressBar;
	}
}
