/*
 * Shows a list of strings as themed buttons and reports which row was tapped. Callers fill it
 * through add and remove. getView binds each row's button and stores the row position as its tag.
 * The shared onClick reads that tag back and hands the position to the listener given at
 * construction.
 */
package com.belmevio.iom700ns.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns._Global;
import com.belmevio.iom700ns.util.CommonUtil;

import java.util.ArrayList;

public class BtListViewAdapter extends BaseAdapter implements View.OnClickListener {

	private Context ctx = null;
	private ArrayList<String> mData = null;
	Typeface mType;
	/**
	 * The context must be an Activity, because getView casts it to one to get a layout inflater.
	 */
	public BtListViewAdapter(Context c, ListBtnClickListener listener ) {
		super();
		ctx = c;
		mData = new ArrayList<String>();	
		mType = CommonUtil.loadTypefaceNanumGothic(c);
		this.listBtnClickListener = listener;
	}
	
	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public String getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	public void add(String data) {
		mData.add(data);
	}
	
	/**
	 * Removes only the first equal entry. Neither add nor remove notifies the list, so the caller
	 * calls notifyDataSetChanged.
	 */
	public void remove(String data) { 
		mData.remove(data);
	}
	
	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		if(v==null) {	
			LayoutInflater li = ((Activity)ctx).getLayoutInflater();
			v = li.inflate(R.layout.bluetooth_item_device_new,null);
		}

		
		Button tvData = (Button)v.findViewById(R.id.bt_list_item_tv);
		tvData.setTypeface(mType);
		tvData.setTag(position);
		tvData.setOnClickListener(this);
		tvData.setText(getItem(position));

		// The theme is read from _Global on every bind, so recycled rows follow a theme change. 0
		// selects the black drawables.
		int curTheme = _Global.getInstance().geTheme();
		if(curTheme == 0) {
			tvData.setBackgroundResource(R.drawable.select_popup_button_black);
			tvData.setTextColor(ctx.getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
		} else {
			tvData.setBackgroundResource(R.drawable.select_popup_button);
			tvData.setTextColor(ctx.getResources().getColorStateList(R.drawable.select_popup_button_tex));
		}

		return v;
	}
	ListBtnClickListener listBtnClickListener;
	/**
	 * Turns the tag set in getView back into the row position. With no listener the tap is
	 * dropped.
	 */
	@Override public void onClick(View v) { 
		if( listBtnClickListener != null ) {
			listBtnClickListener.onListBtnClick(Integer.parseInt( v.getTag().toString() )); 
		}
	}
	public interface ListBtnClickListener { 
		void onListBtnClick(int position);
	}

}
