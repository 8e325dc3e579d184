package com.belmevio.iom700ns.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns._Global;
import com.belmevio.iom700ns.server.I_Server;
import com.belmevio.iom700ns.service.SerialClientInf;
import com.belmevio.iom700ns.service.TDIServiceData;
import com.belmevio.iom700ns.util.CommonUtil;
import com.belmevio.iom700ns.util.DialogUtil;
import com.obbetec.fnms2.sor.EventType;
import com.obbetec.fnms2.sor.SORAPI;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Screen for running OTDR measurements. It collects raw samples and events from the serial service
 * into TDIServiceData and packs them into a SORAPI trace.
 */
public class MeasurementActivity extends Activity implements View.OnTouchListener, I_Server {
    private Context ctx = null;
    private static final String TAG = MeasurementActivity.class.getSimpleName();
    boolean isMeasureAvg = false;
    boolean isMeasureAvgShow = false;
    boolean canSaveSor = false;
    private Typeface mTyface;
    private LoginDialog mLoginDialog;
    private ConfirmDialog sfpSeprateDialog;
    private SORAPI mSorApi;
    private int mTheme = -1;
    /**
     * Their difference is the sample count kept by getSoraApi. With both at 0 the count is 0.
     */
    int startIndexForSorApi = 0;
    int endIndexForSorApi = 0;

    private Handler mLoadingDialogTimer = new Handler();

    /**
     * Fills sor from the real-time settings and the shared rawList, and returns the same object.
     */
    private SORAPI getSoraApi(int start, SORAPI sor) {
        int nHz = TDIServiceData.getInstance().realtime_hz;
        double dbHz = nHz / 1000.0;
        double ior = TDIServiceData.getInstance().mIOR;
        CommonUtil.LogW(TAG, "getSoraApi: nHz: " + nHz);
        CommonUtil.LogW(TAG, "getSoraApi: dbHz: " + dbHz);
        CommonUtil.LogW(TAG, "getSoraApi: ior: " + ior);
        CommonUtil.LogW(TAG, "getSoraApi: mRange = " + TDIServiceData.getInstance().mRange);

        sor.IOR(ior);

        // Distance per sample from the sampling rate and index of refraction; the 2 halves the
        // out-and-back path. With dbHz 100 and ior 1.5, COFF is 299792.458 / 300, about 999.3. A
        // zero rate or ior gives Infinity here, not an exception.
        double COFF = (299792.458 / (dbHz * ior * 2));
        CommonUtil.LogW(TAG, "getSoraApi: COFF = " + COFF);
        CommonUtil.LogW(TAG, "getSoraApi: mPulseWidth = " + TDIServiceData.getInstance().mPulseWidth);
        CommonUtil.LogW(TAG, "getSoraApi: ForceStartIdx = " + start);

        sor.sample_distance(COFF);
        sor.scan_range((int) (TDIServiceData.getInstance().mRange * 1000));
        sor.wave_length(TDIServiceData.getInstance().mWaveLength);
        sor.pulse_width(TDIServiceData.getInstance().mPulseWidth);
        sor.put_extra_info("ForceStartIdx", String.valueOf(start));
        sor.aver_time(TDIServiceData.getInstance().mAverage);

        int rawDataCnt1 = TDIServiceData.getInstance().rawList.size();
        CommonUtil.LogW("TAG", "getSoraApi: 1. rawDataCnt: " + rawDataCnt1);
        CommonUtil.LogW("TAG", "getSoraApi: start: " + start);

        // Start values 0 and 1 skip this trim. For start 600, real_start is 512 and the first 88
        // samples are dropped. A list shorter than remove_cnt makes remove(0) throw
        // IndexOutOfBoundsException.
        if (start != 1 && start != 0) {
            // drop the offset of start inside its 256-sample block from the front
            int modValue = 256;
            int real_start = (start / modValue) * modValue;
            int remove_cnt = start - real_start;
            CommonUtil.LogW("TAG", "getSoraApi: remove_cnt: " + remove_cnt);
            for (int i = 0; i < remove_cnt; i++) {
                TDIServiceData.getInstance().rawList.remove(0);
            }
        }

        int measure_count = endIndexForSorApi - startIndexForSorApi;
        CommonUtil.LogW("TAG", "getSoraApi: measure_count: " + measure_count);
        CommonUtil.LogW("TAG", "getSoraApi: endIndexForSorApi: " + endIndexForSorApi);
        int rawListCount = TDIServiceData.getInstance().rawList.size();
        CommonUtil.LogW("TAG", "getSoraApi: rawListCount: " + rawListCount);

        // trim the tail down to the measured range
        if (rawDataCnt1 < 12800) {
            while (rawListCount > measure_count && rawListCount >= 1) {
                TDIServiceData.getInstance().rawList.remove(rawListCount - 1);
                rawListCount = TDIServiceData.getInstance().rawList.size();
                CommonUtil.LogW(TAG, "getSoraApi: while rawListCount: " + rawListCount);
            }
        }

        // The shared rawList has been trimmed in place, so later readers see the shortened data.
        int rawDataCnt = TDIServiceData.getInstance().rawList.size();
        CommonUtil.LogW("TAG", "getSoraApi: 2. rawDataCnt: " + rawDataCnt);
        ArrayList<Integer> arrList = new ArrayList<Integer>();
        for (int j = 0; j < rawDataCnt; j++) {
            arrList.add(TDIServiceData.getInstance().rawList.get(j));
        }
        // Collections.max throws NoSuchElementException on an empty list, which the tail trim
        // above can produce.
        int max_entry = Collections.max(arrList);
        // realtime_max_entry only grows, so every trace in a session is inverted against the
        // highest raw value seen so far. This keeps nTemp non-negative below. For a peak of 4000,
        // raw 1000 becomes point 3000.
        if (TDIServiceData.getInstance().realtime_max_entry < max_entry) {
            TDIServiceData.getInstance().realtime_max_entry = max_entry;
        }
        CommonUtil.LogW("BlueTooth TAG", "max_entry: " + max_entry + " realtime_max_entry: "
                + TDIServiceData.getInstance().realtime_max_entry + " rawDataCnt: " + rawDataCnt);

        for (int j = 0; j < rawDataCnt; j++) {
            int nTemp = TDIServiceData.getInstance().realtime_max_entry - TDIServiceData.getInstance().rawList.get(j);
            // The short cast wraps any difference above 32767.
            sor.add_point((short) Math.abs(nTemp));
        }
        arrList.clear();
        return sor;
    }

    private boolean isConnection() {
        return false;
    }



    private void registerBRReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_CHECK_HW_PARAMETER_COMPLTE");
            intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_REALTIME_GETPARAM_COMPLTE");
            intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_REALTIME_GETRAWDATA_COMPLTE");
            intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_REALTIME_GETRAWDATA_READY_COMPLTE");
            intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_REALTIME_GETRAWDATA_REPEAT_COMPLTE");

            intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_AVG_MEASURE_GETSOR_COMPLTE");
            intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_AVG_MEASURE_SHOW_GETSOR_COMPLTE");
            intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_AVG_MEASURE_GETRAWDATA_COMPLTE");
            intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_AVG_MEASURE_PROCESS_STOP");

            intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_DELAY");
            intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_RAWDATA_DELAY");
            intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_CLOSE_ACTIVITY");
            intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_STATUS_ERROR");
            intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_AVG_MEASURE_CHANGE_PULSE_WIDTH");

            intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_GET_PON_OTDR_EVENT_COMPLTE");

            intentFilter.addAction("com.belmevio.iom700.TDI_ACTION_RESPONSE_REALTIME_RESTART");
            intentFilter.addAction("com.belmevio.iom700.TDI_ACTION_REALTIME_SFP_REMOVE");
            intentFilter.addAction("com.belmevio.iom700.TDI_ACTION_AVG_SFP_REMOVE");
            intentFilter.addAction("com.belmevio.iom700.TDI_ACTION_REALTIME_START");
            intentFilter.addAction("com.belmevio.iom700.TDI_ACTION_AVG_START");
            intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_AVG_MEASURE_GET_EVENT_COMPLTE");

            // A failed registration is only logged; the screen then runs without these broadcasts.
            registerReceiver(tdiReceiver, intentFilter);
        } catch (Exception e) {
            CommonUtil.LogE(TAG, "" + e);
        }
    }


    private void unregisterBRReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the catch makes a second call harmless.
        try {
            unregisterReceiver(tdiReceiver);
        } catch (Exception e) {
            CommonUtil.LogE(TAG, "" + e);
        }
    }

    private void getSorComplete() {

        int start = 0;
        int end = 0;
        int max_point_cnt = 12800;
        // The double compares only match the exact literals 1, 0.5 and 0.1. The ends come out as
        // 4266, 2133 and 426 (integer division). Any other range reads all 12800 samples.
        if (TDIServiceData.getInstance().mRange == 1) {
            start = 0;
            end = max_point_cnt / 3;
        } else if (TDIServiceData.getInstance().mRange == 0.5) {
            start = 0;
            end = (int) (4266 / 2);
        } else if (TDIServiceData.getInstance().mRange == 0.1) {
            start = 0;
            end = (int) (2133 / 5);
        } else {
            start = 0;
            end = max_point_cnt;
        }

        // All three lists are emptied before the raw-data request, so the responses start from
        // empty lists.
        if (TDIServiceData.getInstance().rawList == null) {
            TDIServiceData.getInstance().rawList = new ArrayList<Integer>();
        } else {
            TDIServiceData.getInstance().rawList.clear();
        }

        if (TDIServiceData.getInstance().eventList == null) {
            TDIServiceData.getInstance().eventList = new ArrayList<Integer>();
        } else {
            TDIServiceData.getInstance().eventList.clear();
        }

        if (TDIServiceData.getInstance().eventListData == null) {
            TDIServiceData.getInstance().eventListData = new ArrayList<Integer>();
        } else {
            TDIServiceData.getInstance().eventListData.clear();
        }

        // A stop requested while waiting ends the run here instead of fetching raw data.
        if (!isMeasureAvg) {
            _Global.getInstance().scanStop();
            isMeasureAvgShow = false;
            mWaitWindow.dismiss();
            mLoadingDialogTimer.removeCallbacks(mLoadingDialogData);
            DialogUtil.MessageBoxNew(ctx, true, getString(R.string.avg_stopped), mTyface);
            avgStopAction();
        } else {
            SerialClientInf.getRawDataForAvgMeasure(start, end);
        }

    }


    /**
     * Clears the previous events so the request starts from an empty list.
     */
    private void getEventData() {
        if (TDIServiceData.getInstance().eventList == null) {
            TDIServiceData.getInstance().eventList = new ArrayList<Integer>();
        } else {
            TDIServiceData.getInstance().eventList.clear();
        }
        SerialClientInf.getEventData(0);
    }

    private void getPonOtdrEvent() {
        if (TDIServiceData.getInstance().eventPonList == null) {
            TDIServiceData.getInstance().eventPonList = new ArrayList<Integer>();
        } else {
            TDIServiceData.getInstance().eventPonList.clear();
        }
        SerialClientInf.getPonOtdrEvent();
    }


    private void processAvg() {
        // Unlike getSoraApi, the frequency is used as stored, without dividing by 1000.
        double dbHz = TDIServiceData.getInstance().mFreqHz;    //hz
        double scan_range = TDIServiceData.getInstance().mRange;
        int wavelength = TDIServiceData.getInstance().mWaveLength;
        int pulsewidth = TDIServiceData.getInstance().mPulseWidth;
        int aver_time = TDIServiceData.getInstance().mAverage;
        double ior = TDIServiceData.getInstance().mIOR;
        CommonUtil.LogW(TAG, "getSoraApi: mFreqHz: " + dbHz);
        CommonUtil.LogW(TAG, "getSoraApi: mRange: " + scan_range);
        CommonUtil.LogW(TAG, "getSoraApi: mWaveLength: " + wavelength);
        CommonUtil.LogW(TAG, "getSoraApi: mPulseWidth: " + pulsewidth);
        CommonUtil.LogW(TAG, "getSoraApi: mAverage: " + aver_time);
        CommonUtil.LogW(TAG, "getSoraApi: mIOR: " + ior);

        SORAPI sor = new SORAPI();

        sor.IOR(ior);
        sor.scan_range((int) (scan_range * 1000));

        double COFF = (299792.458 / (dbHz * ior * 2));
        sor.sample_distance(COFF);
        sor.wave_length(wavelength);
        sor.pulse_width(pulsewidth);
        sor.aver_time(aver_time);


        int rawDataCnt = TDIServiceData.getInstance().rawList.size();
        ArrayList<Integer> arrList = new ArrayList<Integer>();
        for (int j = 0; j < rawDataCnt; j++) {
            arrList.add(TDIServiceData.getInstance().rawList.get(j));
        }
        // The peak here is this list's own maximum, not the running realtime_max_entry.
        int max_entry = Collections.max(arrList);

        for (int j = 0; j < rawDataCnt; j++) {
            int nTemp = max_entry - TDIServiceData.getInstance().rawList.get(j);
            sor.add_point((short) Math.abs(nTemp));
        }

        int evInfoCount = 0;
        // Each event takes five ints: event mark, start, end, loss, type. A trailing partial group
        // is ignored; 12 entries give 2 events.
        int evtCount = TDIServiceData.getInstance().eventList.size() / 5;
        for (int i = 0; i < evtCount; i++) {
            EventType ev = new EventType();
            for (int j = 0; j < 5; j++) {
                int value = TDIServiceData.getInstance().eventList.get((i * 5) + j);
                switch (j) {
                    case 0: // event mt
                        ev.setEvent_mt(value * 1.0);
                        break;
                    case 1: // start mt
                        // Start and end arrive as sample indices; COFF turns them into distance.
                        ev.setStart_mt(value * COFF);
                        break;
                    case 2: // end mt
                        ev.setEnd_mt(value * COFF);
                        break;
                    case 3: // loss
                        // The float 0.001 widened to double; a raw 1500 gives a loss of about 1.5.
                        ev.setLoss(value * 0.0010000000474974513);
                        break;
                    case 4: // eventType
                        char eventType = (char) value;
                        // 'E' maps to 0 and 'N' to 1; every other code, including 'R' and 'S',
                        // maps to 2.
                        switch (eventType) {
                            case 'E':
                                ev.setEve_type(0);
                                break;
                            case 'N':
                                ev.setEve_type(1);
                                break;
                            case 'R':
                                ev.setEve_type(2);
                                break;
                            case 'S':
                                ev.setEve_type(2);
                                break;
                            default:
                                ev.setEve_type(2);
                                break;
                        }
                        break;
                }
            }
            // reflection coefficienct
            ev.setReflectance(TDIServiceData.getInstance().eventListData.get(evInfoCount++) * -0.009999999776482582);
            // the entry between reflectance and attenuation is skipped
            evInfoCount++;
            // attenuation coefficient
            ev.setAtten_coeff(TDIServiceData.getInstance().eventListData.get(evInfoCount++) * 0.0010000000474974513);
            sor.add_event(ev);
        }
        double total_distance = TDIServiceData.getInstance().total_distance;
        double total_loss = TDIServiceData.getInstance().total_loss;
        sor.end_to_end_start(total_distance);
        sor.end_to_end_loss(total_loss);

        mSorApi = null;
        mSorApi = sor;

        // isMeasureAvg false means the user stopped averaging, and the result is not saveable.
        // While isMeasureAvgShow is set, an intermediate trace is drawn and averaging continues.
        // Otherwise this is the final trace and saving is enabled.
        if (!isMeasureAvg) {
            isMeasureAvgShow = false;
            _Global.getInstance().scanStop();
            mWaitWindow.dismiss();
            mLoadingDialogTimer.removeCallbacks(mLoadingDialogData);
            DialogUtil.MessageBoxNew(ctx, true, getString(R.string.avg_stopped), mTyface);
            avgStopAction();
        } else {
            if (isMeasureAvgShow) {
                initChart();

                CommonUtil.LogW(TAG, "MJW TDI_ACTION_RESPONSE_AVG_MEASURE_GETRAWDATA_COMPLTE isMeasureAvgShow == true");
                SerialClientInf.processMeasureAvgContinue();
            } else {
                canSaveSor = true;
                isMeasureAvg = false;
                initChart();
                CommonUtil.LogW(TAG, "MJW TDI_ACTION_RESPONSE_AVG_MEASURE_GETRAWDATA_COMPLTE isMeasureAvgShow == false");
                _Global.getInstance().scanStop();
                avgStopAction();
            }
            // Reset in both averaging branches, so each intermediate display must be requested
            // again.
            isMeasureAvgShow = false;
        }
    }




    private void showSFPSeparatePopup() {
        // Closes the wait popup and any earlier SFP dialog so only one warning shows.
        if (mWaitWindow != null && mWaitWindow.isShowing()) {
            mWaitWindow.dismiss();
        }
        if (sfpSeprateDialog != null) {
            sfpSeprateDialog.dismiss();
            sfpSeprateDialog = null;
        }

        sfpSeprateDialog = new ConfirmDialog(MeasurementActivity.this, true, getString(R.string.str_warnig_sfp), _Global.getInstance().mTyface,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        _Global.getInstance().mMp.start();
                        sfpSeprateDialog.dismiss();
                    }
                });

        sfpSeprateDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        sfpSeprateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Only the dialog's button closes it.
        sfpSeprateDialog.setCanceledOnTouchOutside(false);
        sfpSeprateDialog.show();
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves every touch to the view's own handling.
        return false;
    }



    private PopupWindow mWaitWindow = null;
    private PopupWindow mAuthWaitWindow = null;
    private View mAuthWaitWindowView = null;
    private TextView mAuthWaitWindowTextView = null;

    private void initAuthWaitWindow() {

        // Built once; theme changes after the first call are not applied to the reused popup.
        if (mAuthWaitWindow == null) {
            mAuthWaitWindowView = getLayoutInflater().inflate(R.layout.loading_progress_popup_new, null);
            mAuthWaitWindowTextView = (TextView) mAuthWaitWindowView.findViewById(R.id.percent_center_tv);
            mAuthWaitWindowTextView.setTypeface(_Global.getInstance().mTyface);
            mAuthWaitWindowTextView.setText("통합 인증\n시도 중...");
            mAuthWaitWindowTextView.setVisibility(View.VISIBLE);

            LinearLayout percent_lyt = (LinearLayout) mAuthWaitWindowView.findViewById(R.id.percent_lyt);
            percent_lyt.setVisibility(View.GONE);

            mAuthWaitWindow = new PopupWindow(mAuthWaitWindowView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
            mAuthWaitWindow.setTouchable(true);
            mAuthWaitWindow.setBackgroundDrawable(new ColorDrawable(0));
            mAuthWaitWindow.setOutsideTouchable(true);
            mAuthWaitWindow.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Consuming ACTION_OUTSIDE keeps the popup from dismissing on outside touches,
                    // even though outside touches are enabled.
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        return true;
                    }
                    return false;
                }
            });

            if (mAuthWaitWindowView != null) {
                ImageView iv = (ImageView) mAuthWaitWindowView.findViewById(R.id.percent_loding);
                RelativeLayout bg = (RelativeLayout) mAuthWaitWindowView.findViewById(R.id.percent_bg);

                String selColor = "#ffffff";
                // Alpha 0x40 gives about a quarter-opaque backdrop.
                String selBgColor = "#40000000";

                if (mTheme == 0) {
                    selColor = "#ffffff";
                    selBgColor = "#40000000";
                    iv.setImageResource(R.drawable.loading_rotate_new_black);
                } else {
                    selColor = "#005a4c";
                    selBgColor = "#40ffffff";
                    iv.setImageResource(R.drawable.loading_rotate_new);
                }
                mAuthWaitWindowTextView.setTextColor(Color.parseColor(selColor));
                bg.setBackgroundColor(Color.parseColor(selBgColor));

            }
        }
    }




    private void loginDialog() {
        // Dismisses the previous dialog first so two login dialogs never stack.
        if (mLoginDialog != null) {
            mLoginDialog.dismiss();
            mLoginDialog = null;
        }

        mLoginDialog = new LoginDialog(ctx, getLayoutInflater().inflate(R.layout.login_dialog, null), pHandler, true);
        mLoginDialog.show();
    }
}
