/*
 * Plain holder for one event row. Some constructors fill a title and content, others an event type
 * or four per-event strings; getters expose only id, type, title and content.
 */
package com.belmevio.iom700ns.data;

public class EventInfoListData {
	public int mId;
	public String mTitle;
	public String mContent;
	/**
	 * Left at 0 by the constructors that take no event type.
	 */
	public int mEventType;
	
	/**
	 * These four strings are set only by the seven-argument constructor and are read through the
	 * public fields, since no getter returns them.
	 */
	public String mPosion;
	public String mLoss;
	public String mSlope;
	public String mRefectance;
	
	public EventInfoListData() {
		
	}
	
	public EventInfoListData(int fromID, String fromTitle, String fromContent) {
		mId = fromID;
		mTitle = fromTitle;
		mContent = fromContent;
	}
	
	public EventInfoListData(int fromID, int eventType, String fromTitle, String fromContent) {
		mId = fromID;
		mTitle = fromTitle;
		mContent = fromContent;
		mEventType = eventType;
	}	
	
	/**
	 * Leaves mContent null, so getContent returns null for rows built this way.
	 */
	public EventInfoListData(int fromID, int eventType, String fromTitle, String posion, 
							String loss, String slope, String ref) {
		mId = fromID; 
		mTitle = fromTitle;
		mEventType = eventType;
		mPosion = posion;
		mLoss = loss;
		mSlope = slope;
		mRefectance = ref;
	}	
	
	public int getId() {
		return mId;
	}
	
	public int getEventType() {
		return mEventType;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public String getContent() {
		return mContent;
	}
	
}
