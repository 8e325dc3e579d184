/*
 * Holds one row of CWDM data: the id and title as given, the reading formatted to two decimals,
 * and a progress value derived from that reading.
 */
package com.belmevio.iom700ns.data;

import com.belmevio.iom700ns.util.CommonUtil;

/**
 * Fields are public, so callers may change them after the constructor has derived mContent and
 * mProgress.
 */
public class CWDMListData {
	public int mId;
	public String mTitle;
	public String mContent;
	public int mProgress;
	
	public CWDMListData(int fromID, String fromTitle, double fromContent) {
		mId = fromID;
		mTitle = fromTitle;
		// Uses the default locale, so the decimal separator may be a comma.
		mContent = String.format("%.2f", fromContent);
		
		// Readings at or below -60 give a fixed 2. Up to -20 the scale rises 0.8 per unit. Above
		// that it rises 3.3 per unit. For example -40 gives about 18, -20 about 34, and 0 about
		// 100. The int cast truncates, and readings above 0 exceed 100.
		if(fromContent <= -60) {
			mProgress = 2;
		}
		else if(fromContent <= -20.0) {
			mProgress = (int)((0.02 + (fromContent + 60) * 0.008) * 100); 
		}
		else {
			mProgress = (int)((0.34 + (fromContent + 20) * 0.033) * 100); 
		}
		
		CommonUtil.LogD("CWDMListData", "CWDMListData mId = " + mId + " fromContent = " + fromContent + " mProgress = " + mProgress);
	}
	
	public int getId() {
		return mId;
	}
	
	public int getPregress() {
		return mProgress;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public String getContent() {
		return mContent;
	}
	
}
