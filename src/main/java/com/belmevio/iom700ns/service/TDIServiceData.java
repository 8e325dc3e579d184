/*
 * Keeps one shared object whose public, mutable fields hold fonts, integer and double lists,
 * numeric settings, strings and a byte buffer. getInstance creates it on the first call and
 * returns that same object on every later call, so a value one caller writes is what every other
 * caller reads. Fields with no initializer start as null, zero or false until some code assigns
 * them.
 */
package com.belmevio.iom700ns.service;

import android.graphics.Typeface;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class TDIServiceData {

    private static TDIServiceData instance;

    public static TDIServiceData getInstance() {
        if(instance == null) {
            instance = new TDIServiceData();
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain the object.
     */
    private TDIServiceData() {
    }

    public Typeface nanumGothicFont;
    public Typeface digitalFont;

    /**
     * All six lists are null until assigned; read them only after they are set.
     */
    public ArrayList<Integer> rawList;
    public ArrayList<Integer> eventList;
    public ArrayList<Integer> eventPonList;
    public ArrayList<Integer> fileList;
    public ArrayList<Integer> eventListData;
    public ArrayList<Double> cwdmList;

    public double total_loss;
    public double total_distance;

    public int realtime_hz;
    public int realtime_max_entry;

    public double mOpm;
    public double mSettingRange = 100;
    public String mHwVersion = "";
    public String mFwVersion = "";
    public String mModelName = "";
    public int login;

    public String mSpec = "";
    public String mCwdmSpec = "";

    public int mSerialNumber = 0;

    public int mWaveLength = 1550;
    public int mPulseWidth = 1000;
    public double mRange = 100;
    public int mAverage = 10;
    public double mRefThreshold = 1.0;
    public double mNoRefThreshold = 1.0;
    public double mEndRefThreshold = 5.0;
    public double mIOR = 1.46;

    public boolean mAutoRange = false;

    public double mFreqHz = 0;
    public int[] nMarginArray = null;

    /**
     * allocate gives a zero-filled heap buffer with position 0 and limit equal to its 12928-byte
     * capacity.
     */
    public ByteBuffer mmByteBuffer = ByteBuffer.allocate(12928);

    public int mGraphMarginLeft = 40;
    public int mGraphMarginRight = 8;
    public int mGraphMarginTop = 40;
    public int mGraphMarginBottom = 8;

    public int mGraphTitleSize = 10;
    public int mGraphLabelSize = 10;

    public int mSFPWavelength;
    public String mVendorName;
    public String mVendorSN;
    public String mVendorPin;

    public double mTxPowr;
    public double mRxPowr;

    public int mMarkerWidth;
    public int mPowerSave;

    public String mLocatonStr = "BT not connected";

}
