package com.belmevio.iom700ns.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns._Global;
import com.belmevio.iom700ns.data.SetupPreference;
import com.belmevio.iom700ns.server.I_Server;
import com.belmevio.iom700ns.service.SerialClientInf;
import com.belmevio.iom700ns.service.TDIServiceData;
import com.belmevio.iom700ns.util.CommonUtil;
import com.belmevio.iom700ns.util.DialogUtil;
import com.obbetec.fnms2.sor.SORAPI;

import org.achartengine.GraphicalView;
import org.achartengine.chart.XYChart;
import org.achartengine.model.XYSeries;

public class MeasurementActivity extends Activity implements View.OnTouchListener, I_Server {
    private static final String TAG = MeasurementActivity.class.getSimpleName();
    private View mChartView;
    private SetupPreference mCtrlAvgTime;
    private SetupPreference mCtrlPulseWidth;
    private SetupPreference mCtrlRange;
    private PopupWindow mCustomRealTimeProgressWindow;
    private Marker mMarkerA;
    private Marker mMarkerB;
    private Typeface mTyface;
    private Context ctx = null;

    private SORAPI mSorApi;
    private int mMode = 0;

    private int mWaveLength = 1550; // nm
    private int mPulseWidth = 1000; // ns
    private double mRange = 100.0; // km
    private int mAverage = 10;
    private double mRefThreshold = 1.0; // dB
    private double mNonRefThreshold = 1.0; // dB
    private double mEndRefThreshold = 5.0; // dB
    private double mIOR = 1.46;

    private ToggleButton mRealtimeButton = null;
    private int mTheme = -1;

    boolean mAutoRange = false;
    boolean isMeasureRealTime = false;
    boolean isMeasureAvg = false;
    boolean isMeasureAvgShow = false;
    int mRealTimeMeasureCount = 0;
    int mRealTimeErrorCount = 0;
    long mRealTimeClock = System.currentTimeMillis();

    boolean bRequstingRowdata = false;

    int startIndexForSorApi = 0;
    int endIndexForSorApi = 0;

    private PopupWindow mWaitWindow = null;

    private Handler mLoadingDialogTimer = new Handler();

    // BLUETOOTH DATA DELIVERY
    private BroadcastReceiver tdiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 장치 점검
            if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_CHECK_HW_PARAMETER_COMPLTE")) {
                // Device values are copied first. Average, range (unless "Auto") and pulse width
                // are then replaced by the UI selections below, so this order matters.
                mWaveLength = TDIServiceData.getInstance().mWaveLength;
                mPulseWidth = TDIServiceData.getInstance().mPulseWidth;
                mRange = TDIServiceData.getInstance().mRange;
                // 평균 시간은 별도 처리
                mAverage = TDIServiceData.getInstance().mAverage = Integer.parseInt(mCtrlAvgTime.getValue());
                mRefThreshold = TDIServiceData.getInstance().mRefThreshold;
                mNonRefThreshold = TDIServiceData.getInstance().mNoRefThreshold;
                mEndRefThreshold = TDIServiceData.getInstance().mEndRefThreshold;
                mIOR = TDIServiceData.getInstance().mIOR;
                mAutoRange = TDIServiceData.getInstance().mAutoRange;
                // With "Auto", mRange keeps the device value and only the auto flag is set.
                // Otherwise the UI range overrides the device range in both places.
                String strRange = mCtrlRange.getValue();
                if (!strRange.equals("Auto")) {
                    mRange = TDIServiceData.getInstance().mRange = Double.parseDouble(mCtrlRange.getValue());
                } else {
                    TDIServiceData.getInstance().mAutoRange = true;
                    mAutoRange = true;
                }

                // The pulse width limit must run after mRange is final. It is clamped by range,
                // e.g. 0.5 km with 1000 ns becomes 30 ns, and 5 km with 1000 ns becomes 100 ns.
                // Ranges over 6 km keep the chosen width.
                mPulseWidth = TDIServiceData.getInstance().mPulseWidth = Integer.parseInt(mCtrlPulseWidth.getValue());
                if (mRange <= 0.5 && mPulseWidth > 30) {
                    TDIServiceData.getInstance().mPulseWidth = mPulseWidth = 30;
                } else if (mRange <= 6 && mPulseWidth > 100) {
                    TDIServiceData.getInstance().mPulseWidth = mPulseWidth = 100;
                }

                // Sent only after every parameter above is settled.
                pHandler.sendEmptyMessage(1002);
            }
            // 실시간 측정
            else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_REALTIME_GETPARAM_COMPLTE")) {
                // Each realtime response checks the stop flag. When it is cleared, the counter and
                // request flag are reset, the wait popup and its timer are cancelled, the user is
                // told, and no further request is made.
                if (!isMeasureRealTime) {
                    // 측정 도중 멈춤
                    mRealTimeMeasureCount = 0;

                    bRequstingRowdata = false;

                    mWaitWindow.dismiss();
                    mLoadingDialogTimer.removeCallbacks(mLoadingDialogData);

                    DialogUtil.MessageBoxNew(ctx, true, getString(R.string.realtime_stopped), mTyface);
                    CommonUtil.LogW(TAG, "TDI_ACTION_RESPONSE_REALTIME_GETPARAM_COMPLTE 종료");
                    return;
                }

                // The window is fixed at samples 1 to 12800. The start is kept in a field because
                // later raw data responses use it as the x offset.
                startIndexForSorApi = 1;
                endIndexForSorApi = 12800;
                CommonUtil.LogW(TAG, "TDI_ACTION_RESPONSE_REALTIME_GETPARAM_COMPLTE startIndexForSorApi = " + startIndexForSorApi);
                CommonUtil.LogW(TAG, "TDI_ACTION_RESPONSE_REALTIME_GETPARAM_COMPLTE endIndexForSorApi = " + endIndexForSorApi);
                CommonUtil.LogW(TAG, "TDI_ACTION_RESPONSE_REALTIME_GETPARAM_COMPLTE scanRealTimeResult");

                scanRealTimeResult(1, 12800);
            } else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_REALTIME_GETRAWDATA_READY_COMPLTE")) {
                if (!isMeasureRealTime) {
                    // 측정 도중 멈춤
                    mRealTimeMeasureCount = 0;

                    bRequstingRowdata = false;

                    mWaitWindow.dismiss();
                    mLoadingDialogTimer.removeCallbacks(mLoadingDialogData);

                    DialogUtil.MessageBoxNew(ctx, true, getString(R.string.realtime_stopped), mTyface);
                    return;
                }

                bRequstingRowdata = false;
                processRealTime(true);
            } else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_REALTIME_GETRAWDATA_COMPLTE")) {
                CommonUtil.LogW("BlueTooth TAG", "TDI_ACTION_RESPONSE_REALTIME_GETRAWDATA_COMPLTE");

                // A new SORAPI is built and the chart re-initialised before the stop check, so the
                // last received trace is still shown after a stop.
                mSorApi = null;
                mSorApi = getSoraApi(startIndexForSorApi);
                mRealTimeClock = System.currentTimeMillis();

                initChart();

                if (!isMeasureRealTime) {
                    // 측정 도중 멈춤
                    mRealTimeMeasureCount = 0;

                    bRequstingRowdata = false;

                    mWaitWindow.dismiss();
                    mLoadingDialogTimer.removeCallbacks(mLoadingDialogData);

                    DialogUtil.MessageBoxNew(ctx, true, getString(R.string.realtime_stopped), mTyface);
                } else {
                    // The count grows only on trace responses that continue measuring. Stops and
                    // restarts set it back to 0.
                    mRealTimeMeasureCount++;

                    bRequstingRowdata = false;

                    processRealTime(false);
                }

                // Dismissed in both branches, so the progress popup never outlives the first
                // trace.
                if (mCustomRealTimeProgressWindow.isShowing()) {
                    mCustomRealTimeProgressWindow.dismiss();
                }

            } else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_REALTIME_GETRAWDATA_REPEAT_COMPLTE")) {
                // Captured once so every x in this pass uses the same offset. An existing SORAPI
                // is reset and reused rather than rebuilt.
                final int minIdx = startIndexForSorApi;
                CommonUtil.LogW("BlueTooth TAG", "TDI_ACTION_RESPONSE_REALTIME_GETRAWDATA_REPEAT_COMPLTE");
                if (mSorApi != null) {
                    mSorApi.reset();
                    mSorApi = getSoraApi(startIndexForSorApi, mSorApi);
                } else {
                    mSorApi = null;
                    mSorApi = getSoraApi(startIndexForSorApi);
                }

                mRealTimeClock = System.currentTimeMillis();

                XYChart chart = ((GraphicalView) mChartView).getFirstXYChart();
                XYSeries series = chart.getDataset().getSeriesAt(0);

                int i = 0;
                double x = 0;
                double y = 0;
                final int sample_cnt = mSorApi.sample_cnt();
                boolean isSetA = false, isSetB = false;
                for (; i < sample_cnt; i++) {
                    // With start index 1, the first sample sits at x = 0. For example, with
                    // sample_distance 2.0, i = 9 gives (9 + 1 - 1) * 2.0 / 1000 = 0.018. For y, a
                    // raw point of 12345 gives -12.345.
                    x = ((double) ((i + minIdx) - 1) * mSorApi.sample_distance()) / 1000.0;
                    y = ((double) mSorApi.get_point(i)) / -1000.0;

                    // Each marker takes y from the first sample at or past its x, once per pass. A
                    // marker beyond the last sample keeps its old y.
                    if (!isSetA && x >= mMarkerA.getXValue()) {
                        mMarkerA.setYValue(y);
                        isSetA = true;
                    }

                    if (!isSetB && x >= mMarkerB.getXValue()) {
                        mMarkerB.setYValue(y);
                        isSetB = true;
                    }

                    // Points are modified in place, so the series keeps its size and repeated
                    // passes do not add points.
                    series.modify(x, y);
                }

                ((GraphicalView) mChartView).repaint();

                // The stop check comes after the repaint, so the trace that just arrived is drawn
                // before stopping.
                if (!isMeasureRealTime) {
                    // 측정 도중 멈춤
                    mRealTimeMeasureCount = 0;

                    bRequstingRowdata = false;

                    mWaitWindow.dismiss();
                    mLoadingDialogTimer.removeCallbacks(mLoadingDialogData);

                    DialogUtil.MessageBoxNew(ctx, true, getString(R.string.realtime_stopped), mTyface);
                    return;
                }

                mRealTimeMeasureCount++;

                bRequstingRowdata = false;

                processRealTime(false);
            } else if (action.equals("com.belmevio.iom700.TDI_ACTION_RESPONSE_REALTIME_RESTART")) {
                // A restart clears both counters and re-enables realtime before requesting again.
                mRealTimeMeasureCount = 0;
                mRealTimeErrorCount = 0;
                isMeasureRealTime = true;
                bRequstingRowdata = false;
                processRealTime(false);
            } else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_AVG_MEASURE_PROCESS_STOP")) {
                // Acts only when the average measurement was already flagged as stopped.
                if (isMeasureAvg == false) {
                    mWaitWindow.dismiss();
                    mLoadingDialogTimer.removeCallbacks(mLoadingDialogData);

                    DialogUtil.MessageBoxNew(ctx, true, getString(R.string.avg_stopped), mTyface);
                    avgStopAction();
                }
            } else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_GET_PON_OTDR_EVENT_COMPLTE")) {
                processAvg();
                CommonUtil.LogW(TAG, "MJW TDI_ACTION_RESPONSE_GET_PON_OTDR_EVENT_COMPLTE");
            } else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_AVG_MEASURE_GETSOR_COMPLTE")) {
                // The flag is set before getSorComplete is called, so the call runs with this
                // value. The SHOW variant sets it true.
                isMeasureAvgShow = false;
                getSorComplete();
                CommonUtil.LogW(TAG, "MJW TDI_ACTION_RESPONSE_AVG_MEASURE_GETSOR_COMPLTE isMeasureAvgShow == false");
            } else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_AVG_MEASURE_SHOW_GETSOR_COMPLTE")) {
                CommonUtil.LogW(TAG, "MJW TDI_ACTION_RESPONSE_AVG_MEASURE_SHOW_GETSOR_COMPLTE isMeasureAvgShow == true");
                isMeasureAvgShow = true;
                getSorComplete();
            } else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_AVG_MEASURE_GETRAWDATA_COMPLTE")) {
                // Modes 0 and 3 request event data, other modes a PON OTDR event. Both replies
                // lead to processAvg.
                if (mMode == 0 || mMode == 3) {
                    getEventData();
                } else {
                    getPonOtdrEvent();
                }
            } else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_AVG_MEASURE_GET_EVENT_COMPLTE")) {
                processAvg();
                CommonUtil.LogW(TAG, "MJW TDI_ACTION_RESPONSE_AVG_MEASURE_GET_EVENT_COMPLTE");
            } else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_DELAY")) {
                mWaitWindow.dismiss();
                mLoadingDialogTimer.removeCallbacks(mLoadingDialogData);

                showNoResponsePopup();
            } else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_RAWDATA_DELAY")) {
                mWaitWindow.dismiss();
                mLoadingDialogTimer.removeCallbacks(mLoadingDialogData);

                // RawData 지연 알림창
                showRawdataNoResponsePopup();
            } else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_CLOSE_ACTIVITY")) {
                clearOpticMaster();

                finish();
            } else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_STATUS_ERROR")) {
                // The error dialog fills the screen with a transparent background and ignores
                // outside touches. The only way out plays the sound, clears state and closes the
                // activity.
                ConfirmDialog d = new ConfirmDialog(ctx, true, getString(R.string.occurred_error), mTyface, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _Global.getInstance().mMp.start();

                        clearOpticMaster();

                        finish();
                    }
                });
                d.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                d.setCanceledOnTouchOutside(false);
                d.show();
            } else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_AVG_MEASURE_CHANGE_PULSE_WIDTH")) {
                // Reflects the pulse width the device switched to back into the UI control.
                setUpPreferenceChange(mCtrlPulseWidth, TDIServiceData.getInstance().mPulseWidth + "");
            } else if (action.equals("com.belmevio.iom700.TDI_ACTION_REALTIME_SFP_REMOVE")) {   // 헤드 유니트 분리
                // Removing the head unit ends realtime measuring: counters are reset, the button
                // is unchecked, and the icon is reset. Theme 0 uses the black variant.
                if (mCustomRealTimeProgressWindow.isShowing()) {
                    mCustomRealTimeProgressWindow.dismiss();
                }
                mRealTimeMeasureCount = 0;
                mRealTimeErrorCount = 0;
                isMeasureRealTime = false;
                mRealtimeButton.setChecked(false);
                ImageView realtimeIv = (ImageView) findViewById(R.id.measure_realtime_iv);
                if (mTheme == 0) {
                    realtimeIv.setImageResource(R.drawable.black_otdr_list_point_realtime_n);
                } else {
                    realtimeIv.setImageResource(R.drawable.otdr_list_point_realtime_n);
                }

                showSFPSeparatePopup();

            } else if (action.equals("com.belmevio.iom700.TDI_ACTION_REALTIME_START")) {
                processRealTime(false);
            } else if (action.equals("com.belmevio.iom700.TDI_ACTION_AVG_SFP_REMOVE")) {
                // Clearing the flag first matches the stopped state that avgStopAction is used
                // with elsewhere.
                isMeasureAvg = false;
                avgStopAction();
                showSFPSeparatePopup();
            } else if (action.equals("com.belmevio.iom700.TDI_ACTION_AVG_START")) {
                SerialClientInf.processMeasureAvg();
            }
        }
    };

    private PopupWindow mAuthWaitWindow = null;
    private View mAuthWaitWindowView = null;
    private TextView mAuthWaitWindowTextView = null;
    private Handler mAuthWatingDelayTimer = new Handler();

}
