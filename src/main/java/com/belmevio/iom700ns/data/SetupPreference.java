/*
 * Wraps a single setup value selected by an integer type. The constructor maps the type to a key
 * in the default SharedPreferences and loads its stored string or a built-in default. setValue
 * writes back under the same key. Optional entry and entry-value arrays support choice lists, with
 * findIndexOfValue mapping a stored value to its position. getTitle gives each type a display
 * label.
 */
package com.belmevio.iom700ns.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SetupPreference {
	
	/**
	 * Null after the no-argument constructor, so setValue, setEntries and setEntryValues need the
	 * two-argument constructor first.
	 */
	Context mContext = null;
	/**
	 * Chooses the preference key in the constructor and setValue, the label in getTitle, and is
	 * what getId returns.
	 */
	private int mType = 0;
	/**
	 * Stays empty when the type matches no case in the constructor.
	 */
	private String mValue = "";
	/**
	 * Display texts and their stored values, matched by index; findIndexOfValue searches only
	 * mEntryValues.
	 */
	private CharSequence[] mEntries;
	private CharSequence[] mEntryValues;
	/**
	 * Starts empty and becomes null after setSummary(null).
	 */
	private String mSummary = "";
	
	/**
	 * Main setup types use 1 to 11.
	 */
	public static final int SETUP_WAVE_LENGTH_IDX = 1;
	public static final int SETUP_PULSE_WIDTH_IDX = 2;
	public static final int SETUP_RANGE_IDX = 3;
	public static final int SETUP_AVG_TIME_IDX = 4;
	public static final int SETUP_REF_THR_IDX = 5;
	public static final int SETUP_NON_REF_THR_IDX = 6;
	public static final int SETUP_END_THR_IDX = 7;
	public static final int SETUP_REF_INDEX_IDX = 8;
	public static final int SETUP_PON_PULSE_WIDTH_IDX = 9;
	public static final int SETUP_PON_RANGE_IDX = 10;
	public static final int SETUP_SAMPLE_DISTANCE_IDX = 11;
	
	/**
	 * The second group is offset by 110, giving 111 to 118, so it never collides with 1 to 11. It
	 * has no pon pulse width, pon range or sample distance entries.
	 */
	public static final int SETUP_LFT_WAVE_LENGTH_IDX = SETUP_WAVE_LENGTH_IDX + 110;
	public static final int SETUP_LFT_PULSE_WIDTH_IDX = SETUP_PULSE_WIDTH_IDX + 110;
	public static final int SETUP_LFT_RANGE_IDX = SETUP_RANGE_IDX + 110;
	public static final int SETUP_LFT_AVG_TIME_IDX = SETUP_AVG_TIME_IDX + 110;
	public static final int SETUP_LFT_REF_THR_IDX = SETUP_REF_THR_IDX + 110;
	public static final int SETUP_LFT_NON_REF_THR_IDX = SETUP_NON_REF_THR_IDX + 110;
	public static final int SETUP_LFT_END_THR_IDX = SETUP_END_THR_IDX + 110;
	public static final int SETUP_LFT_REF_INDEX_IDX = SETUP_REF_INDEX_IDX + 110;
	
	/**
	 * Stored key names; each type maps to exactly one key in the constructor and in setValue.
	 */
	public static final String SETUP_WAVE_LENGTH = "wave_length";
	public static final String SETUP_PULSE_WIDTH = "pulse_width";
	public static final String SETUP_RANGE = "range";
	public static final String SETUP_AVG_TIME = "avg_time";
	public static final String SETUP_REF_THR = "ref_thr";
	public static final String SETUP_NON_REF_THR = "non_ref_thr";
	public static final String SETUP_END_THR = "end_thr";
	public static final String SETUP_REF_INDEX = "ref_index";
	public static final String SETUP_PON_PULSE_WIDTH = "pon_pulse_width";
	public static final String SETUP_PON_RANGE = "pon_range";
	public static final String SETUP_SAMPLE_DISTANCE = "sample_distance";
	
	public static final String SETUP_LFT_WAVE_LENGTH = "lft_wave_length";
	public static final String SETUP_LFT_PULSE_WIDTH = "lft_pulse_width";
	public static final String SETUP_LFT_RANGE = "lft_range";
	public static final String SETUP_LFT_AVG_TIME = "lft_avg_time";
	public static final String SETUP_LFT_REF_THR = "lft_ref_thr";
	public static final String SETUP_LFT_NON_REF_THR = "lft_non_ref_thr";
	public static final String SETUP_LFT_END_THR = "lft_end_thr";
	public static final String SETUP_LFT_REF_INDEX = "lft_ref_index";
	
	/**
	 * Leaves context, type and value at defaults; only the setters taking arrays,
	 * findIndexOfValue, the getters and setSummary work without a context.
	 */
	public SetupPreference(){		
	}
	
	public SetupPreference(Context context, int type){
		mContext = context;
		mType = type;
		
		// Reads the stored string; when the key is absent, the value after the key is used. For
		// example, type 1 with nothing stored yields "1550".
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		// A type without a case leaves mValue as "".
		switch (type) {
			case SETUP_WAVE_LENGTH_IDX:
				mValue = pref.getString(SETUP_WAVE_LENGTH, "1550");
				break;
				
			case SETUP_PULSE_WIDTH_IDX:
				mValue = pref.getString(SETUP_PULSE_WIDTH, "1000");
				break;
				
			case SETUP_RANGE_IDX:
				mValue = pref.getString(SETUP_RANGE, "100");
				break;
				
			case SETUP_AVG_TIME_IDX:
				mValue = pref.getString(SETUP_AVG_TIME, "10");
				break;
				
			case SETUP_REF_THR_IDX:
				mValue = pref.getString(SETUP_REF_THR, "1.0");
				break;
				
			case SETUP_NON_REF_THR_IDX:
				mValue = pref.getString(SETUP_NON_REF_THR, "1.0");
				break;
				
			case SETUP_END_THR_IDX:
				mValue = pref.getString(SETUP_END_THR, "5.0");
				break;
				
			case SETUP_REF_INDEX_IDX:
				mValue = pref.getString(SETUP_REF_INDEX, "1.46");
				break;
				
			case SETUP_PON_PULSE_WIDTH_IDX:
				mValue = pref.getString(SETUP_PON_PULSE_WIDTH, "10");
				break;
				
			case SETUP_PON_RANGE_IDX:
				mValue = pref.getString(SETUP_PON_RANGE, "25");
				break;      	
				
			case SETUP_SAMPLE_DISTANCE_IDX:
				mValue = pref.getString(SETUP_SAMPLE_DISTANCE, "0");
				break;        			
			
				
			case SETUP_LFT_WAVE_LENGTH_IDX:
				mValue = pref.getString(SETUP_LFT_WAVE_LENGTH, "1550");
				break;
				
			case SETUP_LFT_PULSE_WIDTH_IDX:
				mValue = pref.getString(SETUP_LFT_PULSE_WIDTH, "1000");
				break;
				
			case SETUP_LFT_RANGE_IDX:
				mValue = pref.getString(SETUP_LFT_RANGE, "100");
				break;
				
			case SETUP_LFT_AVG_TIME_IDX:
				mValue = pref.getString(SETUP_LFT_AVG_TIME, "10");
				break;
				
			case SETUP_LFT_REF_THR_IDX:
				mValue = pref.getString(SETUP_LFT_REF_THR, "1.0");
				break;
				
			case SETUP_LFT_NON_REF_THR_IDX:
				mValue = pref.getString(SETUP_LFT_NON_REF_THR, "1.0");
				break;
				
			case SETUP_LFT_END_THR_IDX:
				mValue = pref.getString(SETUP_LFT_END_THR, "5.0");
				break;
				
			case SETUP_LFT_REF_INDEX_IDX:
				mValue = pref.getString(SETUP_LFT_REF_INDEX, "1.46");
				break;      			
		}
	
	}
	
	/**
	 * Updates mValue and stores it under the key for mType. An unmatched type still updates mValue
	 * but puts nothing, so commit writes no change.
	 */
	public void setValue(String value) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);	
		SharedPreferences.Editor editor = pref.edit();
		
		mValue = value;
		
		switch (mType) {
			case SETUP_WAVE_LENGTH_IDX:
				editor.putString(SETUP_WAVE_LENGTH, value);
				break;
				
			case SETUP_PULSE_WIDTH_IDX:
				editor.putString(SETUP_PULSE_WIDTH, value);
				break;
			
			case SETUP_RANGE_IDX:
				editor.putString(SETUP_RANGE, value);
				break;
				
			case SETUP_AVG_TIME_IDX:
				editor.putString(SETUP_AVG_TIME, value);
				break;
				
			case SETUP_REF_THR_IDX:
				editor.putString(SETUP_REF_THR, value);
				break;
				
			case SETUP_NON_REF_THR_IDX:
				editor.putString(SETUP_NON_REF_THR, value);
				break;
				
			case SETUP_END_THR_IDX:
				editor.putString(SETUP_END_THR, value);
				break;
				
			case SETUP_REF_INDEX_IDX:
				editor.putString(SETUP_REF_INDEX, value);
				break;
				
			case SETUP_PON_PULSE_WIDTH_IDX:
				editor.putString(SETUP_PON_PULSE_WIDTH, value);
				break;
				
			case SETUP_PON_RANGE_IDX:
				editor.putString(SETUP_PON_RANGE, value);
				break;     			
				
			case SETUP_SAMPLE_DISTANCE_IDX:
				editor.putString(SETUP_SAMPLE_DISTANCE, value);
				break;     				
				
			case SETUP_LFT_WAVE_LENGTH_IDX:
				editor.putString(SETUP_LFT_WAVE_LENGTH, value);
				break;
				
			case SETUP_LFT_PULSE_WIDTH_IDX:
				editor.putString(SETUP_LFT_PULSE_WIDTH, value);
				break;
			
			case SETUP_LFT_RANGE_IDX:
				editor.putString(SETUP_LFT_RANGE, value);
				break;
				
			case SETUP_LFT_AVG_TIME_IDX:
				editor.putString(SETUP_LFT_AVG_TIME, value);
				break;
				
			case SETUP_LFT_REF_THR_IDX:
				editor.putString(SETUP_LFT_REF_THR, value);
				break;
				
			case SETUP_LFT_NON_REF_THR_IDX:
				editor.putString(SETUP_LFT_NON_REF_THR, value);
				break;
				
			case SETUP_LFT_END_THR_IDX:
				editor.putString(SETUP_LFT_END_THR, value);
				break;
				
			case SETUP_LFT_REF_INDEX_IDX:
				editor.putString(SETUP_LFT_REF_INDEX, value);
				break;	
		}
		
		// Writes synchronously on the calling thread. Its success flag is ignored, so a failed
		// write goes unnoticed while mValue already holds the new value.
		editor.commit();
	}
	
	/**
	 * Loads the array from resources by id; needs mContext set.
	 */
	public void setEntries(int resId) {
		mEntries = mContext.getResources().getTextArray(resId);
	}

	public void setEntryValues(int resId) {
		mEntryValues = mContext.getResources().getTextArray(resId);
	}

	/**
	 * Stores the array reference directly rather than copying it.
	 */
	public void setEntry(CharSequence[] entry) {
		mEntries = entry;
	}
	
	public void setEntryValue(CharSequence[] entryValue) {
		mEntryValues = entryValue;
	}
	
	/**
	 * Returns -1 when the value or the value array is null, or when nothing matches.
	 */
	public int findIndexOfValue(String value) {
		if (value != null && mEntryValues != null) {
			// Scans from the end, so with duplicates the last matching index wins. For example,
			// {"10","20","10"} with "10" gives 2.
			for (int i = mEntryValues.length - 1; i >= 0; i--) {
				if (mEntryValues[i].equals(value)) {
					return i;
				}
			}
		}

		return -1;
	}

	public String getValue() {
		return mValue;
	}

	public CharSequence[] getEntries() {
		return mEntries;
	}

	public CharSequence[] getEntryValues() {
		return mEntryValues;
	}

	/**
	 * A null summary clears it; an equal one leaves the field untouched. Otherwise the text is
	 * stored as a String through toString.
	 */
	public void setSummary(CharSequence summary) {
		if (summary == null && mSummary != null) {
			mSummary = null;
		} else if (summary != null && !summary.equals(mSummary)) {
			mSummary = summary.toString();
		}
	}

	/**
	 * Same rules as the CharSequence overload. Since String is more specific, a plain null
	 * argument resolves to this one.
	 */
	public void setSummary(String summary) {
		if (summary == null && mSummary != null) {
			mSummary = null;
		} else if (summary != null && !summary.equals(mSummary)) {
			mSummary = summary;
		}
	}
	
	/**
	 * Returns the setting type rather than a separate id.
	 */
	public int getId() {
		return mType;
	}
	
	/**
	 * May return null once the summary has been cleared.
	 */
	public String getSummery() {
		return mSummary;
	}
	
	/**
	 * Main and second-group types share labels, and pon pulse width and pon range reuse the
	 * general labels. Any other type yields "".
	 */
	public String getTitle() {
		String ret = "";
		switch (mType) {
			case SETUP_WAVE_LENGTH_IDX:
			case SETUP_LFT_WAVE_LENGTH_IDX:
				ret = "Wavelength(nm)";
				break;
				
			case SETUP_PULSE_WIDTH_IDX:
			case SETUP_PON_PULSE_WIDTH_IDX:
			case SETUP_LFT_PULSE_WIDTH_IDX:
				ret = "Pulse width(ns)";
				break;					
				
			case SETUP_RANGE_IDX:
			case SETUP_PON_RANGE_IDX:
			case SETUP_LFT_RANGE_IDX:
				ret = "Range(km)";
			break;				
				
			case SETUP_AVG_TIME_IDX:
			case SETUP_LFT_AVG_TIME_IDX:
				ret = "Averaging Time";
				break;		
				
			case SETUP_REF_THR_IDX:
			case SETUP_LFT_REF_THR_IDX:
				ret = "Reflect Thr";
				break;		
				
			case SETUP_NON_REF_THR_IDX:
			case SETUP_LFT_NON_REF_THR_IDX:
				ret = "Non-Reflect Thr";
				break;		
				
			case SETUP_END_THR_IDX:
			case SETUP_LFT_END_THR_IDX:
				ret = "End Thr";
				break;		
				
			case SETUP_REF_INDEX_IDX:
			case SETUP_LFT_REF_INDEX_IDX:
				ret = "IOR";
				break;		    		
				
			case SETUP_SAMPLE_DISTANCE_IDX:
				ret = "Sample distance(m)";
				break;		   				
		};
		return ret;
	}
}
