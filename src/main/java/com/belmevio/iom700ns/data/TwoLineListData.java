/*
 * Plain holder for a two-line list row: id, title line, content line and an event type that stays
 * 0 unless supplied.
 */
package com.belmevio.iom700ns.data;

public class TwoLineListData {
	public int mId;
	public String mTitle;
	public String mContent;
	public int mEventType;
	
	/**
	 * Leaves all fields at Java defaults, so title and content are null until assigned.
	 */
	public TwoLineListData() {
		
	}
	
	public TwoLineListData(int fromID, String fromTitle, String fromContent) {
		mId = fromID;
		mTitle = fromTitle;
		mContent = fromContent;
	}
	
	/**
	 * The only constructor that sets mEventType; the others leave it 0.
	 */
	public TwoLineListData(int fromID, int eventType, String fromTitle, String fromContent) {
		mId = fromID;
		mTitle = fromTitle;
		mContent = fromContent;
		mEventType = eventType;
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
