/*
 * Pairs a menu id with a resource id and a text label; the no-argument constructor leaves them 0
 * and null.
 */
package com.belmevio.iom700ns.data;

public class MenuListData {
	public int mId;
	public int mResId;
	public String mContent;
	
	public MenuListData() {
		
	}
	
	public MenuListData(int id, int resId, String fromContent) {
		mId = id;
		mResId = resId;
		mContent = fromContent;
	}
	
	public int getId() {
		return mId;
	}
	
	public int getResId() {
		return mResId;
	}
	
	public String getContent() {
		return mContent;
	}
	
}
