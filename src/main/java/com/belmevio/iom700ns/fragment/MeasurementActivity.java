/*
 * Runs one OTDR trace screen: it either loads a saved SOR file and charts it, or sends measurement
 * requests through SerialClientInf and charts what comes back. Measurement advances through
 * broadcasts caught by tdiReceiver: each handler reads the shared TDIServiceData buffers (rawList,
 * eventList, eventListData), builds a SORAPI trace with getSoraApi or processAvg, redraws through
 * initChart, and issues the next request. Real-time frames repeat until isMeasureRealTime is
 * cleared, while averaging ends with one final trace that sets canSaveSor. The inner Marker class
 * places draggable A–D markers and an event marker over the chart, and clearOpticMaster releases
 * the device session once.
 */
package com.belmevio.iom700ns.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns._Global;
import com.belmevio.iom700ns.adapter.EventInfoListAdapter;
import com.belmevio.iom700ns.adapter.HorizontalListView;
import com.belmevio.iom700ns.adapter.PreferenceAdapter;
import com.belmevio.iom700ns.adapter.TwoLineAdapter;
import com.belmevio.iom700ns.chart.OTDRChart;
import com.belmevio.iom700ns.data.EventInfoListData;
import com.belmevio.iom700ns.data.SetupPreference;
import com.belmevio.iom700ns.data.TwoLineListData;
import com.belmevio.iom700ns.server.I_Server;
import com.belmevio.iom700ns.server.ServerData;
import com.belmevio.iom700ns.server.ServerHeader;
import com.belmevio.iom700ns.server.ServerManager;
import com.belmevio.iom700ns.server.ServerRequest;
import com.belmevio.iom700ns.service.SerialClientInf;
import com.belmevio.iom700ns.service.TDIServiceData;
import com.belmevio.iom700ns.util.CommonUtil;
import com.belmevio.iom700ns.util.DialogUtil;
import com.cyrivan.smartwork.OAuth.RequestService;
import com.obbetec.fnms2.sor.ByteBuffer;
import com.obbetec.fnms2.sor.EventType;
import com.obbetec.fnms2.sor.SORAPI;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.achartengine.GraphicalView;
import org.achartengine.chart.XYChart;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnTouchListener with an onTouch that never consumes a touch, and I_Server so
 * that ServerManager can report login results to onListener. Fields are written from the main
 * thread and also from the threads started in createThreadAndWaitDialog and clickAvgBtn.
 */
public class MeasurementActivity extends Activity implements View.OnTouchListener, I_Server{

    /**
     * Values of the "req_mode" intent extra read in onCreate. A missing extra gives -1, which
     * matches none of these: measurmentInit then builds no setup controls, and onCreate reports
     * the default running-state code. Only MODE_SORFILE loads mFilePath and hides the measurement
     * buttons.
     */
    public static final int MODE_MEASUREMENT = 0;
    public static final int MODE_SORFILE = 1;
    public static final int MODE_PON_MEASUREMENT = 2;
    public static final int MODE_MEASUREMENT_LFT = 3;

    private static final String TAG_CURRENT = "MeasurmentActivity ";
    private static final String TAG = MeasurementActivity.class.getSimpleName();
    private Context ctx = null;
    //chart view
    private FrameLayout mLayout;
    private View mChartView;
    private OTDRChart mOtdrChart;

    /**
     * True from commonInit until the end of onDestroy.
     */
    public static boolean isCreated = false;
    public static Handler DoHandler = null;
    /**
     * When false, initChart titles the chart with mChartTitle; when true, the chart title is left
     * empty.
     */
    boolean isVerNameVisible;
    private Button mTogleEventList, mTogleParameter, mTogleSetup, mTogleSave;

    private ImageView mSelectMenuIv;

    private LinearLayout mMarkInfoView;
    private TextView mMarkInfoABView, mMarkInfoBCView, mMarkInfoCDView;
    int mABInfoXpos = 0;

    private Button mMarkerTopButton;
    /**
     * Recreated by every initChart call. mLayout.removeAllViews() removes the old markers' views
     * together with the old chart, so marker references taken before a redraw no longer point at
     * anything on screen.
     */
    private Marker mMarkerA, mMarkerB, mMarkerC, mMarkerD;
    private Marker mMarkerEvent;
    /**
     * 0 shows no markers, 1 shows A and B, 2 shows C and D as well. The top marker button cycles
     * 0, 1, 2, 0, and file mode starts at 1.
     */
    private int mMarkerMode = 0;

    private String mFilePath = "";
    private String mFileName = "";
    private String mChartTitle = "";
    private int mMode = 0;

    private GridView mParameterGridView;
    private GridView mSetupGridView;
    private SetUpListDialog mSetUpListDialog;

    /**
     * Working copies of the measurement settings. The HW-parameter broadcast fills them from
     * TDIServiceData, setParameterInfo pushes them into the setup controls, and getParameterInfo
     * reads the controls back into both these fields and TDIServiceData before a scan starts.
     */
    private int mWaveLength = 1550; // nm
    private int mPulseWidth = 1000; // ns
    private double mRange = 100.0; // km
    private int mAverage = 10;
    private double mRefThreshold = 1.0; // dB
    private double mNonRefThreshold = 1.0; // dB
    private double mEndRefThreshold = 5.0; // dB
    private double mIOR = 1.46;
    /**
     * Text that pHandler shows for message 1818, with a generic string when it is empty.
     * processRealTime also writes it when a request throws.
     */
    private String mAlertMessage = "";
    private String mLogString = "";


    private ToggleButton mAvgButton = null;
    private ToggleButton mRealtimeButton = null;

    private RelativeLayout mPopupProgressWindow;
    private TextView mPopupProgressTextView;

    private TextView mCustomRealTimeTextView;
    private PopupWindow mCustomRealTimeProgressWindow;
    private View mCustomRealTimeLayout;
    Point mRealTimePoint;

    private EventInfoListAdapter mEventInfoAdapter;
    private ArrayList<EventInfoListData> mEventListData;
    private HorizontalListView mEventListView;
    private TextView mEventListTextView;
    private int mEventListCount = 0;

    private PreferenceAdapter mPreferenceAdapter;
    private ArrayList<SetupPreference> mPreferenceArrayList;
    /**
     * The nine setup controls, added to the setup grid in the order they are declared here.
     * setUpPreferenceChange tells the free-text controls from the list controls by comparing
     * references against these fields.
     */
    private SetupPreference mCtrlWaveLength;          // 파장
    private SetupPreference mCtrlPulseWidth;          // 펄스폭
    private SetupPreference mCtrlRange;               // 거리
    private SetupPreference mCtrlAvgTime;             // 평균 시간
    private SetupPreference mCtrlReflectThr;          // 반사 임계값
    private SetupPreference mCtrlNonReflectThr;       // 비반사 임계값
    private SetupPreference mCtrlEndThr;              // 종료 임계값
    private SetupPreference mCtrlRefractiveIndex;     // 굴절률
    private SetupPreference mCtrlSampleDistance;      // 샘플간 거리

    private ConfirmDialog mShareDialog;
    private ConfirmDialog mUsbDialog;
    private ConfirmDialog mSaveSelectionDialog;
    private ConfirmDialog mOtdrWarnningDialog;
    private ConfirmDialog mNoResponseDialog;
    private LoginDialog mLoginDialog;

    private Typeface mTyface;

    // 0 : 검정 테마
    private int mTheme = -1;



    private ConfirmDialog sfpSeprateDialog;



    /**
     * The trace currently behind the chart. It is loaded from the file in MODE_SORFILE, rebuilt by
     * getSoraApi for each real-time frame and replaced by processAvg for averaging. resetChart
     * sets it to null, which draws an empty chart.
     */
    private SORAPI mSorApi;



    boolean mAutoRange = false;
    /**
     * Run flags for the two measurement kinds. Clearing one is how a stop is requested: every
     * broadcast handler checks its flag before issuing the next step and takes a stopped path when
     * it is false.
     */
    boolean isMeasureRealTime = false;
    boolean isMeasureAvg = false;
    /**
     * True while the trace being transferred is an intermediate averaging result rather than the
     * final one. The SHOW_GETSOR handler sets it, and the GETSOR handler and processAvg clear it.
     */
    boolean isMeasureAvgShow = false;
    /**
     * True only after a completed averaging run. It enables SOR save and upload, and lets
     * refreshSorInfo fill the event list. processRealTime and clickAvgBtn clear it.
     */
    boolean canSaveSor = false;

    int mTimerCount = 0;
    /**
     * mRealTimeMeasureCount counts real-time frames, and 0 makes the next processRealTime start a
     * fresh scan instead of a repeat. mRealTimeErrorCount counts exceptions caught in
     * processRealTime and appears in the alert text.
     */
    int mRealTimeMeasureCount = 0;
    int mRealTimeErrorCount = 0;
    long mRealTimeClock = System.currentTimeMillis();



    ViewGroup.MarginLayoutParams mMargin = null;
    int mChartWidth = 0;
    int mChartHeight = 0;

    /**
     * clearOpticMaster joins these threads. The real-time and keep-on threads are interrupted
     * first, but the averaging thread is only joined.
     */
    Thread mRealTimeThread = null;
    Thread mKeepOnOpticMasterThread = null;
    Thread mAvgThread = null;


    /**
     * Lets clearOpticMaster run its teardown only once, however many of back, the error dialogs
     * and onDestroy call it.
     */
    boolean isClearOpticMaster = false;

    int mFinishCode = -1;


    /**
     * Path of the JPEG that saveBitmap writes. The name popup renames this file on OK and deletes
     * it on cancel.
     */
    String mImagePath = null;

    /**
     * processRealTime sets this when it sends a request, and each real-time completion handler
     * clears it. While it is set, further processRealTime calls return at once, so at most one
     * real-time request is outstanding.
     */
    boolean bRequstingRowdata = false;
    /**
     * The last sample window requested, with start at least 1 and end at most 12800.
     * Their difference is the sample count kept by getSoraApi. With both at 0 the count is 0.
     */
    int startIndexForSorApi = 0;
    int endIndexForSorApi = 0;
    long mGap1 = 0L;
    long mNowRealTime = 0L;

    private boolean isPonEventUseDistance = false;

    // HW 에서 얻어올 스펙 정보
    private int mSpecWaveLength = 0;                    // 파장 튜닝 가능 영역
    /**
     * Character seven of the spec string. 'A' selects the pulse_width and pulse_width_short lists,
     * and any other character selects the pulse_width_3 lists.
     */
    private char mSpecPulseWidth = '\0';                // 펄스폭 분기

    private boolean bIsPonEvent = false;



    private PopupWindow mWaitWindow = null;
    private View mWaitWindowView = null;
    private TextView mWaitWindowTextView = null;

    private PopupWindow mInputWindow = null;
    private View mInputWindowView = null;
    private EditText mInputText = null;
    private Button mInputCancelButton = null;
    private Button mInputOkButton = null;

    /**
     * When false, clearOpticMaster also closes the serial port and calls setPower(true, false).
     */
    private boolean bIsRetrunOtdrMode = false;


    private int warningDelayTime = 3000;
    /**
     * Chooses what mWarningDialogData does when it fires: 0 is the first show after onCreate, 1
     * only closes the warning, 2 starts real-time and 3 starts averaging.
     */
    private int mWarningType = 0;
    private Handler mWarningDialogTimer = new Handler();
    /**
     * Closes any open warning, then acts on mWarningType. Type 0 opens the warning and re-posts
     * itself as type 1, so the warning opened at start closes by itself warningDelayTime (3000 ms)
     * later. Types 2 and 3 start the measurement when the delay runs out, even if the user never
     * taps OK.
     */
    private Runnable mWarningDialogData = new Runnable() {
        @Override
        public void run() {

            if (mOtdrWarnningDialog != null && mOtdrWarnningDialog.isShowing()) {
                mOtdrWarnningDialog.dismiss();
            }

            // Drops any other pending copy, so one post leads to at most one run.
            mWarningDialogTimer.removeCallbacks(mWarningDialogData);

            switch (mWarningType) {
                case 0:
                    showWarningPopup();
                    mWarningType = 1;
                    mWarningDialogTimer.postDelayed(mWarningDialogData, warningDelayTime);
                    break;
                case 1:
                    break;
                case 2:
                    clickRealtimeBtn();
                    break;
                case 3:
                    clickAvgBtn();
            }
        }
    };


    private int loadingdelayTime = 5000;
    private Handler mLoadingDialogTimer = new Handler();
    /**
     * No-response timeout, posted loadingdelayTime (5000 ms) after the real-time stop request
     * shows mWaitWindow. The real-time handlers that see the stopped flag remove it. If none of
     * them arrives in time, this closes the wait window and shows the no-response popup, whose OK
     * ends the screen.
     */
    private Runnable mLoadingDialogData = new Runnable() {
        @Override
        public void run() {

            if (mWaitWindow.isShowing()) {
                mWaitWindow.dismiss();
            }

            mLoadingDialogTimer.removeCallbacks(mLoadingDialogData);

            showNoResponsePopup();

        }
    };


    private int progressdelayTime = 500;
    private int progressCount = 0;
    private int progressMaxCount = 10;
    private Handler mProgressDialogTimer = new Handler();
    /**
     * Advances the averaging progress text every progressdelayTime (500) ms while the overlay is
     * visible, and stops re-posting once it reaches 100% or the overlay is hidden. showProgressBar
     * sets progressCount to 1 and progressMaxCount to twice the averaging time. With an average of
     * 10, the maximum is 20, so the count reaches 20 after 19 ticks, 9.5 s.
     */
    private Runnable mProgressDialogData = new Runnable() {
        @Override
        public void run() {

            if (mPopupProgressWindow.getVisibility() == View.VISIBLE) {

                mProgressDialogTimer.removeCallbacks(mProgressDialogData);

                progressCount++;
                // Integer percentage, so it moves in steps: count 3 of 20 gives 15, and count 7
                // gives 35.
                int totalProgress = (100 * progressCount) / progressMaxCount;

                if (totalProgress >= 100) {
                    totalProgress = 100;
                } else {
                    mProgressDialogTimer.postDelayed(mProgressDialogData, progressdelayTime);
                }

                mPopupProgressTextView.setText(totalProgress + "%");

                CommonUtil.LogW(TAG, "getSoraApi mProgressDialogData progressCount: " + progressCount);
            }
        }
    };


    /**
     * Receives the choice made in SetUpListDialog. msg.what is the setup index and msg.obj is the
     * SetupPreference holding the chosen value, which setUpPreferenceChange applies to the
     * matching control. Indices with no case here, such as the LFT ones, change nothing.
     */
    private Handler pSetUpListHandler = new Handler() {
        public void handleMessage(Message msg) {
            SetupPreference tmpPreference = (SetupPreference) msg.obj;

            switch (msg.what) {
                case SetupPreference.SETUP_WAVE_LENGTH_IDX:
                    setUpPreferenceChange(mCtrlWaveLength, tmpPreference.getValue());
                    break;
                // The PON pulse width and range reuse the pulse width and range controls.
                case SetupPreference.SETUP_PULSE_WIDTH_IDX:
                case SetupPreference.SETUP_PON_PULSE_WIDTH_IDX:
                    setUpPreferenceChange(mCtrlPulseWidth, tmpPreference.getValue());
                    break;
                case SetupPreference.SETUP_RANGE_IDX:
                case SetupPreference.SETUP_PON_RANGE_IDX:
                    setUpPreferenceChange(mCtrlRange, tmpPreference.getValue());
                    break;
                case SetupPreference.SETUP_AVG_TIME_IDX:
                    setUpPreferenceChange(mCtrlAvgTime, tmpPreference.getValue());
                    break;
                // Only the threshold and refractive index choices close the list dialog.
                // The other choices leave it open.
                case SetupPreference.SETUP_REF_THR_IDX:
                    setUpPreferenceChange(mCtrlReflectThr, tmpPreference.getValue());
                    mSetUpListDialog.dismiss();
                    break;
                case SetupPreference.SETUP_NON_REF_THR_IDX:
                    setUpPreferenceChange(mCtrlNonReflectThr, tmpPreference.getValue());
                    mSetUpListDialog.dismiss();
                    break;
                case SetupPreference.SETUP_END_THR_IDX:
                    setUpPreferenceChange(mCtrlEndThr, tmpPreference.getValue());
                    mSetUpListDialog.dismiss();
                    break;
                case SetupPreference.SETUP_REF_INDEX_IDX:
                    setUpPreferenceChange(mCtrlRefractiveIndex, tmpPreference.getValue());
                    mSetUpListDialog.dismiss();
                    break;
            }
        }
    };

    /**
     * Plain String order. With the four-digit wavelength values used here, such as "1310" and
     * "1550", this matches numeric order.
     */
    private Comparator<String> cmpAsc = new Comparator<String>() {
        // 오름차 순으로 정렬하는 Comparator[오름차순]
        @Override
        public int compare(String lhs, String rhs) {
            return lhs.compareTo(rhs);
        }
    };


    /**
     * initChart installs this as the chart view's after-draw handler. On message 2899 it re-places
     * every marker for the current axis range, so the markers follow zoom and pan, and then
     * refreshes the A–D readouts.
     */
    private Handler mChartDrawedHandler = new Handler(){
        @Override
        public void handleMessage(final Message msg){

            CommonUtil.LogI("Chart", "mChartDrawedHandler Call mMode = " + mMode);


            if ((2899 == msg.what) ) {
                mMarkerA.checkMakerPosition();
                mMarkerB.checkMakerPosition();
                mMarkerC.checkMakerPosition();
                mMarkerD.checkMakerPosition();
                mMarkerEvent.checkMakerPosition();
                refreshMarkerInfo();

            }
        }
    };

    /**
     * Main-thread dispatcher for codes sent from this class and from the station-search, upload
     * and login dialogs it is handed to. 1002 loads the settings into the controls; 1003, 1818,
     * 7777 and 9999 show messages; 3636 and 7777 release the device; 6501 and 6502 retitle the
     * chart. 0, 1234, 1919 and 7979 do nothing.
     */
    private Handler pHandler = new Handler() {
        public void handleMessage(final Message msg) {

            if (0 == msg.what) {

            } else if (msg.what == 1002) {
                setParameterInfo();
            } else if (msg.what == 1003) {
                DialogUtil.MessageBoxNew(ctx, true, getString(R.string.failed_parameter), mTyface);
            } else if (msg.what == 1818) {
                if (mAlertMessage.length() == 0) {
                    DialogUtil.MessageBoxNew(ctx, true, getString(R.string.error_occurred), mTyface);
                } else {
                    DialogUtil.MessageBoxNew(ctx, true, mAlertMessage, mTyface);
                }
            } else if (msg.what == 1919 || msg.what == 1234) {

            } else if (msg.what == 3636) {
                clearOpticMaster();
            } else if (msg.what == 7777) {
                clearOpticMaster();
                DialogUtil.MessageBoxNew(ctx, true, getString(R.string.again_app), mTyface);
            }  else if (msg.what == 9999) {
                // Shows msg.obj only once a chart view exists.
                if (mChartView != null)
                    DialogUtil.MessageBoxNew(ctx, true, msg.obj + "", mTyface);
            } else if (msg.what == 7979) {

            } else if (msg.what == 6501) {
                // 6501 and 6502 are handled alike. The title becomes a fixed prefix plus
                // ServerData's otdrStation, or a fixed not-set text when the station is empty, and
                // the chart is invalidated so that the new title is drawn.
                if (ServerData.getInstance().otdrStation.isEmpty() == false) {
                    mChartTitle = "국소명 : " + ServerData.getInstance().otdrStation;
                } else {
                    mChartTitle = "국소명 : 설정이 되지 않았습니다.";
                }

                XYChart chart = ((GraphicalView) mChartView).getFirstXYChart();
                XYMultipleSeriesRenderer multipleRenderer = (XYMultipleSeriesRenderer) chart.getRenderer();
                multipleRenderer.setChartTitle(mChartTitle);
                mChartView.invalidate();
            } else if (msg.what == 6502) {
                if (ServerData.getInstance().otdrStation.isEmpty() == false) {
                    mChartTitle = "국소명 : " + ServerData.getInstance().otdrStation;
                } else {
                    mChartTitle = "국소명 : 설정이 되지 않았습니다.";
                }

                XYChart chart = ((GraphicalView) mChartView).getFirstXYChart();
                XYMultipleSeriesRenderer multipleRenderer = (XYMultipleSeriesRenderer) chart.getRenderer();
                multipleRenderer.setChartTitle(mChartTitle);
                mChartView.invalidate();
            }
        }
    };


    // BLUETOOTH DATA DELIVERY
    private BroadcastReceiver tdiReceiver = new BroadcastReceiver() {
        // Each action is one step of the device exchange. tdiReceiver is registered without a
        // handler thread, so onReceive runs on the main thread. Most branches update the shared
        // state and then issue the next request themselves.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 장치 점검
            if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_CHECK_HW_PARAMETER_COMPLTE")) {
                // Takes the device's settings from TDIServiceData, then overrides averaging time,
                // range and pulse width with what the controls currently hold and writes those
                // back to TDIServiceData. Message 1002 then copies everything into the controls
                // through setParameterInfo.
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
                String strRange = mCtrlRange.getValue();
                // The "Auto" entry turns auto range on and leaves mRange at the device value. Any
                // other entry is parsed as a range in km.
                if (!strRange.equals("Auto")) {
                    mRange = TDIServiceData.getInstance().mRange = Double.parseDouble(mCtrlRange.getValue());
                } else {
                    TDIServiceData.getInstance().mAutoRange = true;
                    mAutoRange = true;
                }

                mPulseWidth = TDIServiceData.getInstance().mPulseWidth = Integer.parseInt(mCtrlPulseWidth.getValue());
                // Caps the pulse width for short ranges: a range of 0.5 or less allows at most 30,
                // and 6 or less allows at most 100. For example, range 5 with pulse 1000 becomes
                // 100, and range 0.5 with pulse 100 becomes 30.
                if (mRange <= 0.5 && mPulseWidth > 30) {
                    TDIServiceData.getInstance().mPulseWidth = mPulseWidth = 30;
                } else if (mRange <= 6 && mPulseWidth > 100) {
                    TDIServiceData.getInstance().mPulseWidth = mPulseWidth = 100;
                }

                pHandler.sendEmptyMessage(1002);
            }
            // 실시간 측정
            else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_REALTIME_GETPARAM_COMPLTE")) {
                // Every real-time handler first checks isMeasureRealTime. If the user has stopped,
                // it resets the frame count and the request flag, closes the stop wait window,
                // cancels its no-response timeout and reports the stop instead of continuing.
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

                // A fresh scan always asks for the whole trace, samples 1 to 12800, and getSoraApi
                // later trims to these indices.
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

                // Clears the request flag first; otherwise processRealTime(true) would return at
                // once.
                bRequstingRowdata = false;
                processRealTime(true);
            } else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_REALTIME_GETRAWDATA_COMPLTE")) {
                CommonUtil.LogW("BlueTooth TAG", "TDI_ACTION_RESPONSE_REALTIME_GETRAWDATA_COMPLTE");

                // First frame: builds a new SORAPI from rawList and rebuilds the chart and markers
                // with it. This handler runs on the main thread, so initChart's runOnUiThread
                // block executes immediately, before the next request is sent.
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
                    mRealTimeMeasureCount++;

                    bRequstingRowdata = false;

                    processRealTime(false);
                }

                // The loading popup opened by clickRealtimeBtn stays up until this first frame has
                // been drawn.
                if (mCustomRealTimeProgressWindow.isShowing()) {
                    mCustomRealTimeProgressWindow.dismiss();
                }

            } else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_REALTIME_GETRAWDATA_REPEAT_COMPLTE")) {
                // Repeat frame: reuses the current SORAPI when there is one, and rewrites the
                // points of the first series instead of rebuilding the chart, so the zoom and the
                // markers stay in place. minIdx keeps the requested window start, so the x values
                // line up with that window.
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
                    // Sample i of the window is sample number minIdx + i, counted from 1, and x is
                    // in km. For example, with minIdx 257 and a sample distance of 0.5 m, i = 0
                    // gives x = 256 × 0.5 / 1000 = 0.128. Points are stored positive and drawn
                    // negated, so 12000 becomes -12.0.
                    x = (i + minIdx - 1) * mSorApi.sample_distance() / 1000.0;
                    y = mSorApi.get_point(i) / -1000.0;

                    // Markers A and B take the y of the first sample at or beyond their x, so
                    // their dB readouts follow the new frame.
                    if (!isSetA && x >= mMarkerA.getXValue()) {
                        mMarkerA.setYValue(y);
                        isSetA = true;
                    }

                    if (!isSetB && x >= mMarkerB.getXValue()) {
                        mMarkerB.setYValue(y);
                        isSetB = true;
                    }

                    series.modify(x, y);
                }

                ((GraphicalView) mChartView).repaint();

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
                // Resets the counters, sets the run flag and restarts the loop. With a count of 0,
                // processRealTime begins with a fresh scan.
                mRealTimeMeasureCount = 0;
                mRealTimeErrorCount = 0;
                isMeasureRealTime = true;
                bRequstingRowdata = false;
                processRealTime(false);
            } else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_AVG_MEASURE_PROCESS_STOP")) {
                // Reports the stop only when the user has already cleared isMeasureAvg; otherwise
                // this action is ignored.
                if (isMeasureAvg == false) {
                    mWaitWindow.dismiss();
                    mLoadingDialogTimer.removeCallbacks(mLoadingDialogData);

                    DialogUtil.MessageBoxNew(ctx, true, getString(R.string.avg_stopped), mTyface);
                    avgStopAction();
                }
            } else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_GET_PON_OTDR_EVENT_COMPLTE")) {
                // PON averaging ends here, as the event-complete action of the other modes does
                // below.
                processAvg();
                CommonUtil.LogW(TAG, "MJW TDI_ACTION_RESPONSE_GET_PON_OTDR_EVENT_COMPLTE");
            } else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_AVG_MEASURE_GETSOR_COMPLTE")) {
                // The plain GETSOR action marks the final trace and the SHOW action marks an
                // intermediate one. Both then request the raw data through getSorComplete.
                isMeasureAvgShow = false;
                getSorComplete();
                CommonUtil.LogW(TAG, "MJW TDI_ACTION_RESPONSE_AVG_MEASURE_GETSOR_COMPLTE isMeasureAvgShow == false");
            } else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_AVG_MEASURE_SHOW_GETSOR_COMPLTE")) {
                CommonUtil.LogW(TAG, "MJW TDI_ACTION_RESPONSE_AVG_MEASURE_SHOW_GETSOR_COMPLTE isMeasureAvgShow == true");
                isMeasureAvgShow = true;
                getSorComplete();
            } else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_AVG_MEASURE_GETRAWDATA_COMPLTE")) {
                // Raw data transferred. Plain and LFT modes fetch the event table next, and PON
                // mode fetches the PON event list. Both paths end in processAvg.
                if (mMode == MODE_MEASUREMENT || mMode == MODE_MEASUREMENT_LFT) {
                    getEventData();
                } else {
                    getPonOtdrEvent();
                }
            } else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_AVG_MEASURE_GET_EVENT_COMPLTE")) {
                processAvg();
                CommonUtil.LogW(TAG, "MJW TDI_ACTION_RESPONSE_AVG_MEASURE_GET_EVENT_COMPLTE");
            } else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_DELAY")) {
                // The device did not answer in time: the wait window and its timeout are dropped,
                // and a popup whose OK ends the screen is shown.
                mWaitWindow.dismiss();
                mLoadingDialogTimer.removeCallbacks(mLoadingDialogData);

                showNoResponsePopup();
            } else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_RAWDATA_DELAY")) {
                mWaitWindow.dismiss();
                mLoadingDialogTimer.removeCallbacks(mLoadingDialogData);

                // RawData 지연 알림창
                showRawdataNoResponsePopup();
            } else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_CLOSE_ACTIVITY")) {
                // The service asked this screen to close: the device is released before finishing.
                clearOpticMaster();

                finish();
            } else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_STATUS_ERROR")) {
                // Full-screen error dialog that an outside touch cannot cancel. Its OK releases
                // the device and ends the screen.
                ConfirmDialog d = new ConfirmDialog(ctx, true, getString(R.string.occurred_error), mTyface, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _Global.getInstance().mMp.start();

                        clearOpticMaster();

                        finish();
                    }
                });
                d.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                d.setCanceledOnTouchOutside(false);
                d.show();
            } else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_AVG_MEASURE_CHANGE_PULSE_WIDTH")) {
                // Shows in the pulse width control the pulse width the device switched to during
                // averaging.
                setUpPreferenceChange(mCtrlPulseWidth, TDIServiceData.getInstance().mPulseWidth + "");
            } else if (action.equals("com.belmevio.iom700.TDI_ACTION_REALTIME_SFP_REMOVE")) {   // 헤드 유니트 분리
                // Head unit removed during real-time: closes the loading popup, clears the run
                // state, unchecks the toggle with the idle icon for the current theme, and then
                // warns the user.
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
                // Starts the real-time loop. The counters were reset by clickRealtimeBtn, so this
                // begins with a fresh scan.
                processRealTime(false);
            } else if (action.equals("com.belmevio.iom700.TDI_ACTION_AVG_SFP_REMOVE")) {
                // Head unit removed during averaging: the run flag is cleared, the averaging UI is
                // reset, and the user is warned.
                isMeasureAvg = false;
                avgStopAction();
                showSFPSeparatePopup();
            } else if (action.equals("com.belmevio.iom700.TDI_ACTION_AVG_START")) {
                // Starts the averaging run itself; clickAvgBtn only sent the check that comes
                // before it.
                SerialClientInf.processMeasureAvg();
            }
        }
    };

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Authentication Functions Start
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private PopupWindow mAuthWaitWindow = null;
    private View mAuthWaitWindowView = null;
    private TextView mAuthWaitWindowTextView = null;
    private Handler mAuthWatingDelayTimer = new Handler();
    /**
     * Starts a token request. It shows the auth wait window, registers mMessageReceiver on the
     * application context for "ReceivedOAuth", asks RequestService for a token and arms a 3000 ms
     * timeout. The receiver cancels that timeout; if the timeout fires first, the retry dialog
     * appears.
     */
    private Runnable mAuthWatingDelayData = new Runnable() {
        @Override
        public void run() {
            mAuthWatingDelayTimer.removeCallbacks(mAuthWatingDelayData);
            initAuthWaitWindow();
            mAuthWaitWindow.showAtLocation(mAuthWaitWindowView, Gravity.CENTER, 0, 0);

            getApplicationContext().registerReceiver(mMessageReceiver, new IntentFilter("ReceivedOAuth"));
            RequestService.RequestToken(ctx, "");

            mAuthDownloadWatingDelayTimer.postDelayed(mAuthDownloadWatingDelayData, 3000);
        }
    };

    private Handler mAuthDownloadWatingDelayTimer = new Handler();
    /**
     * Token timeout: closes the wait window and offers a retry, which re-posts the token request
     * after 100 ms, or the manual login dialog.
     */
    private Runnable mAuthDownloadWatingDelayData = new Runnable() {
        @Override
        public void run() {
            mAuthDownloadWatingDelayTimer.removeCallbacks(mAuthDownloadWatingDelayData);

            if (mAuthWaitWindow != null && mAuthWaitWindow.isShowing()) {
                mAuthWaitWindow.dismiss();
            }

            if (authDialog != null) {
                authDialog.dismiss();
                authDialog = null;
            }

            authDialog = new ConfirmDialog(ctx
                    , true
                    , getString(R.string.str_retry_question)
                    , getString(R.string.str_ok)
                    , getString(R.string.str_close)
                    , _Global.getInstance().mTyface
                    , new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _Global.getInstance().mMp.start();
                    authDialog.dismiss();
                    authDialog = null;

                    mAuthWatingDelayTimer.postDelayed(mAuthWatingDelayData, 100);
                }
            }
                    , new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _Global.getInstance().mMp.start();
                    authDialog.dismiss();
                    authDialog = null;
                    loginDialog();
                }
            });

            authDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            authDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            authDialog.setCanceledOnTouchOutside(false);
            authDialog.show();
        }
    };

    /**
     * Handles one token result: it cancels the timeout, unregisters itself and stores the token.
     * The results "100", "200" and "201" are error codes. Any other text is parsed as JSON, and
     * its "name" in upper case becomes authID. On success, ServerManager.loginAuth reports back
     * through onListener.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        String receiveMsg = "";
        boolean receiveYn = false;
        @Override
        public void onReceive(Context context, Intent intent) {
            String oAuthResult = intent.getStringExtra("OAuthResult");
            String oAuthToKen = intent.getStringExtra("OAuthToKen");

            if (mAuthWaitWindow != null && mAuthWaitWindow.isShowing()) {
                mAuthWaitWindow.dismiss();
            }

            mAuthDownloadWatingDelayTimer.removeCallbacks(mAuthDownloadWatingDelayData);

            getApplicationContext().unregisterReceiver(mMessageReceiver);

            ServerData.getInstance().authToken = oAuthToKen;

            if (oAuthResult != null) {
                if (oAuthResult.equals("100")) { //네트워크 오류
                    receiveMsg = "토큰코드 : " + oAuthResult + "\n" + "토큰내용 : 네트워크 오류 발생.";
                    receiveYn = false;
                }
                else if (oAuthResult.equals("200")) { //토큰값 없음
                    receiveMsg = "토큰코드 : " + oAuthResult + "\n" + "토큰내용 : 토큰값 없음.";
                    receiveYn = false;
                }
                else if (oAuthResult.equals("201")) { //토큰값 만료
                    receiveMsg = "토큰코드 : " + oAuthResult + "\n" + "토큰내용 : 토큰값 만료.";
                    receiveYn = false;
                }
                else {
                    JSONObject recvData;
                    try {
                        recvData = new JSONObject(oAuthResult);
                        ServerData.getInstance().authID = recvData.getString("name").toUpperCase();
                        ServerData.getInstance().authLogin = true;

                        receiveYn = true;
                        receiveMsg = "성공";
                    } catch (JSONException e) {
                        receiveMsg = e.getMessage();
                        receiveYn = false;
                    }
                }
            } else {
                receiveYn = false;
                receiveMsg = "토큰코드 : " + oAuthResult + "\n" + "토큰내용 : 토큰 데이터가 존재하지 않습니다.";
            }

            // The token itself is not written to the log
            Log.i("FragmentLogin", "OAuthToKen present = " + (oAuthToKen != null) + " oAuthResult = " + oAuthResult
                    + " receiveMsg = " + receiveMsg);

            if (receiveYn) {
                DialogUtil.Toast(ctx, "통합 인증 성공");
                ServerManager.getInstance().loginAuth(ServerData.getInstance().authID, oAuthToKen, MeasurementActivity.this);
            } else {
                // A network error only shows a toast. Other failures offer to switch to the auth
                // app, which ends this process, or to log in manually.
                if ("100".equals(oAuthResult)) {
                    DialogUtil.Toast(ctx, "네트워크 오류 ");
                } else {
                    if (authDialog != null) {
                        authDialog.dismiss();
                        authDialog = null;
                    }

                    authDialog = new ConfirmDialog(ctx
                            , true
                            , "통합 인증 실패 하였습니다.\n현재 앱이 종료 되며 \n인증을 위해 통합 인증앱 으로\n이동 하시겠습니까?"
                            , getString(R.string.str_ok)
                            , getString(R.string.str_close)
                            , _Global.getInstance().mTyface
                            , new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Starts the auth app, finishes every activity of this task and exits
                            // the process, so no code after this runs.
                            Intent OauthIntent = getPackageManager().getLaunchIntentForPackage("com.cyrivan.smartwork.neosoauth");
                            ctx.startActivity(OauthIntent);
                            finishAffinity();
                            System.runFinalization();
                            System.exit(0);
                        }
                    }
                            , new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            _Global.getInstance().mMp.start();
                            authDialog.dismiss();
                            authDialog = null;
                            loginDialog();
                        }
                    });

                    authDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    authDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    authDialog.setCanceledOnTouchOutside(false);
                    authDialog.show();
                }
            }
        }
    };

    /**
     * The auth prompt currently on screen. Every place that opens a new one dismisses the old one
     * first.
     */
    private ConfirmDialog authDialog = null;

    /**
     * Replaces any open warning with a new one. Its OK cancels the pending timeout and, for types
     * 2 and 3, starts the measurement at once, so tapping OK and waiting out the delay both start
     * the same measurement.
     */
    private void showWarningPopup() {
        if (mOtdrWarnningDialog != null) {
            mOtdrWarnningDialog.dismiss();
            mOtdrWarnningDialog = null;
        }

        mOtdrWarnningDialog = new ConfirmDialog(ctx
                , true
                , getString(R.string.str_warning_otdr)
                , mTyface
                , new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                _Global.getInstance().mMp.start();
                mOtdrWarnningDialog.dismiss();

                if (mWarningDialogTimer != null) {
                    mWarningDialogTimer.removeCallbacks(mWarningDialogData);
                }

                switch (mWarningType) {
                    case 2:
                        clickRealtimeBtn();
                        break;
                    case 3:
                        clickAvgBtn();
                        break;
                }
            }
        });

        mOtdrWarnningDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mOtdrWarnningDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mOtdrWarnningDialog.setCanceledOnTouchOutside(false);
        mOtdrWarnningDialog.show();
    }

    /**
     * Replaces any open no-response popup. Its OK releases the device and finishes the screen.
     */
    private void showNoResponsePopup() {
        if (mNoResponseDialog != null) {
            mNoResponseDialog.dismiss();
            mNoResponseDialog = null;
        }

        mNoResponseDialog = new ConfirmDialog(ctx
                , true
                , getString(R.string.no_response)
                , mTyface
                , new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _Global.getInstance().mMp.start();
                clearOpticMaster();
                mNoResponseDialog.dismiss();
                finish();
            }
        });

        mNoResponseDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mNoResponseDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mNoResponseDialog.setCanceledOnTouchOutside(false);
        mNoResponseDialog.show();
    }

    /**
     * Same as showNoResponsePopup with the raw-data text. Both share mNoResponseDialog, so only
     * one of them is shown at a time.
     */
    private void showRawdataNoResponsePopup() {
        if (mNoResponseDialog != null) {
            mNoResponseDialog.dismiss();
            mNoResponseDialog = null;
        }

        mNoResponseDialog = new ConfirmDialog(ctx
                , true
                , getString(R.string.str_no_response)
                , mTyface
                , new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _Global.getInstance().mMp.start();
                clearOpticMaster();
                mNoResponseDialog.dismiss();
                finish();
            }
        });

        mNoResponseDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mNoResponseDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mNoResponseDialog.setCanceledOnTouchOutside(false);
        mNoResponseDialog.show();
    }

    /**
     * Back is refused while either measurement runs. Otherwise the device is released and
     * RESULT_OK is returned to the caller.
     */
    @Override
    public void onBackPressed() {
        if (isMeasureAvg || isMeasureRealTime ) {
            DialogUtil.MessageBoxNew(ctx
                    , true
                    , getString(R.string.stop_measure)
                    , mTyface);
        } else {
            clearOpticMaster();
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Releases the device session once. It stops any scan, waits for the worker threads, stops
     * SerialClientInf's timer and, while bIsRetrunOtdrMode is false, closes the serial port. The
     * joins run on the caller's thread, so the caller waits until those threads end.
     */
    public void clearOpticMaster() {
        if (isClearOpticMaster == false) {
            // Clearing the run flags first makes any handler still in flight take its stopped
            // path.
            if (isMeasureAvg || isMeasureRealTime) {
                isMeasureAvg = false;
                isMeasureRealTime = false;
                isMeasureAvgShow = false;
                _Global.getInstance().scanStop();
                CommonUtil.LogI(TAG, "MeasurmentActivity scanStop");
            }

            if (mRealTimeThread != null && mRealTimeThread.isAlive()) {
                mRealTimeThread.interrupt();
                try {
                    mRealTimeThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            CommonUtil.LogI(TAG, "MeasurmentActivity End RealTime Thread");

            if (mKeepOnOpticMasterThread != null && mKeepOnOpticMasterThread.isAlive()) {
                mKeepOnOpticMasterThread.interrupt();
                try {
                    mKeepOnOpticMasterThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            CommonUtil.LogI(TAG, "MeasurmentActivity End mKeepOnOpticMasterThread");

            // The averaging thread is joined without an interrupt.
            if (mAvgThread != null && mAvgThread.isAlive()) {
                try {
                    mAvgThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            CommonUtil.LogI(TAG, "MeasurmentActivity End mAvgThread");

            SerialClientInf.stopTimer();

            if (bIsRetrunOtdrMode == false) {
                SerialClientInf.closeSerialPort(true);
                _Global.getInstance().setPower(true, false);
            }

            isClearOpticMaster = true;
        }
    }

    /**
     * The order of steps matters. The receiver is registered before any request is sent, and the
     * theme is read before commonInit builds theme-coloured views. commonInit creates the chart,
     * popups and lists that the parameter request in measurmentInit and the receiver handlers rely
     * on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _Global.getInstance().changeLanguageForApp(this);
        setContentView(R.layout.measurement_result);

        // Keeps the display on for as long as this window is showing.
        this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ctx = this;

        mMode = getIntent().getIntExtra("req_mode", -1);

        registerBRReceiver();

        mTyface = CommonUtil.loadTypefaceNanumGothic(this);

        onChageTheme();

        commonInit();
        measurmentInit();
        initProgressDialog();

        // Reports a running-state code for the mode to _Global. Modes 0 and 2, and any unknown
        // value, share the default code.
        switch (mMode) {
            case MODE_SORFILE:
                _Global.getInstance().setAppRunningState(MeasurementActivity.this, 3);
                break;
            case MODE_MEASUREMENT_LFT:
                _Global.getInstance().setAppRunningState(MeasurementActivity.this, 7);
                break;
            default:
                _Global.getInstance().setAppRunningState(MeasurementActivity.this, 8);
                break;
        }

        // Every mode except file view opens the start-up warning after 500 ms, through
        // mWarningDialogData with type 0.
        if (mMode != MODE_SORFILE) {
            mWarningType = 0;
            mWarningDialogTimer.postDelayed(mWarningDialogData, 500);
        }
    }

    @Override
    public void onResume() {
        // Applies the app language again before the activity resumes.
        _Global.getInstance().changeLanguageForApp(this);

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Applies the theme only when _Global reports a value different from mTheme. mTheme starts at
     * -1, so the first call applies any real theme.
     */
    private void onChageTheme() {
        int curTheme = _Global.getInstance().geTheme();
        if (mTheme != curTheme) {
            mTheme = curTheme;
            setTheme();
        }
    }

	/**
	 * Theme 0 uses the black drawables and their text colours, and any other value uses the
	 * default set. Every view is looked up by id in measurement_result, so that layout has to
	 * contain all of them.
	 */
	private void setTheme() {
		ImageView iv = (ImageView) findViewById(R.id.otdr_bg);
		if (mTheme == 0) {
			iv.setImageResource(R.drawable.black_background_02);
		} else {
			iv.setImageResource(R.drawable.background_01);
		}

		iv = (ImageView) findViewById(R.id.otdr_menu_bg);
		if (mTheme == 0) {
			iv.setImageResource(R.drawable.black_otdr_menu_background_01);
		} else {
			iv.setImageResource(R.drawable.otdr_menu_background_01);
		}

		ToggleButton tb = (ToggleButton) findViewById(R.id.measure_realtime_btn_bg_new);
		if (mTheme == 0) {
			tb.setBackgroundResource(R.drawable.toggle_otdr_list_selector_black);
		} else {
			tb.setBackgroundResource(R.drawable.toggle_otdr_list_selector);
		}

		iv = (ImageView) findViewById(R.id.measure_realtime_iv);
		if (mTheme == 0) {
			iv.setImageResource(R.drawable.black_otdr_list_point_realtime_n);
		} else {
			iv.setImageResource(R.drawable.otdr_list_point_realtime_n);
		}

		tb = (ToggleButton) findViewById(R.id.measure_avg_btn_bg_new);
		if (mTheme == 0) {
			tb.setBackgroundResource(R.drawable.toggle_otdr_list_selector_black);
		} else {
			tb.setBackgroundResource(R.drawable.toggle_otdr_list_selector);
		}

		iv = (ImageView) findViewById(R.id.measure_avg_iv);
		if (mTheme == 0) {
			iv.setImageResource(R.drawable.black_otdr_list_point_averaging_n);
		} else {
			iv.setImageResource(R.drawable.otdr_list_point_averaging_n);
		}

		Button bt = (Button) findViewById(R.id.measure_marker_btn);
		if (mTheme == 0) {
			bt.setBackgroundResource(R.drawable.select_otdr_list_marker_button_black);
		} else {
			bt.setBackgroundResource(R.drawable.select_otdr_list_marker_button);
		}

		bt = (Button) findViewById(R.id.measure_setup_btn_bg_new);
		if (mTheme == 0) {
			bt.setBackgroundResource(R.drawable.select_otdr_list_setup_button_black);
		} else {
			bt.setBackgroundResource(R.drawable.select_otdr_list_setup_button);
		}

		bt = (Button) findViewById(R.id.measure_parameter_btn_bg_new);
		if (mTheme == 0) {
			bt.setBackgroundResource(R.drawable.select_otdr_list_parameter_button_black);
		} else {
			bt.setBackgroundResource(R.drawable.select_otdr_list_parameter_button);
		}

		bt = (Button) findViewById(R.id.measure_eventinfo_btn_bg_new);
		if (mTheme == 0) {
			bt.setBackgroundResource(R.drawable.select_otdr_list_event_list_button_black);
		} else {
			bt.setBackgroundResource(R.drawable.select_otdr_list_event_list_button);
		}

		bt = (Button) findViewById(R.id.measure_save_btn_bg_new);
		if (mTheme == 0) {
			bt.setBackgroundResource(R.drawable.select_otdr_list_save_button_black);
		} else {
			bt.setBackgroundResource(R.drawable.select_otdr_list_save_button);
		}


		bt = (Button) findViewById(R.id.measure_maker_top_btn);
		if (mTheme == 0) {
			bt.setBackgroundResource(R.drawable.select_otdr_maker_top_button_black);
		} else {
			bt.setBackgroundResource(R.drawable.select_otdr_maker_top_button);
		}

		bt = (Button) findViewById(R.id.measure_zoom_btn);
		if (mTheme == 0) {
			bt.setBackgroundResource(R.drawable.select_otdr_zoom_button_black);
		} else {
			bt.setBackgroundResource(R.drawable.select_otdr_zoom_button);
		}

		bt = (Button) findViewById(R.id.measure_zoom_plus_btn);
		if (mTheme == 0) {
			bt.setBackgroundResource(R.drawable.select_otdr_zoom_plus_button_black);
		} else {
			bt.setBackgroundResource(R.drawable.select_otdr_zoom_plus_button);
		}

		bt = (Button) findViewById(R.id.measure_zoom_minus_btn);
		if (mTheme == 0) {
			bt.setBackgroundResource(R.drawable.select_otdr_zoom_minus_button_black);
		} else {
			bt.setBackgroundResource(R.drawable.select_otdr_zoom_minus_button);
		}


		iv = (ImageView) findViewById(R.id.marker_info_a_b_iv_bg);
		if (mTheme == 0) {
			iv.setImageResource(R.drawable.black_otdr_marker_list_bg_02);
		} else {
			iv.setImageResource(R.drawable.otdr_marker_list_bg_02);
		}

		iv = (ImageView) findViewById(R.id.marker_info_b_c_iv_bg);
		if (mTheme == 0) {
			iv.setImageResource(R.drawable.black_otdr_marker_list_bg_02);
		} else {
			iv.setImageResource(R.drawable.otdr_marker_list_bg_02);
		}


		iv = (ImageView) findViewById(R.id.marker_info_c_d_iv_bg);
		if (mTheme == 0) {
			iv.setImageResource(R.drawable.black_otdr_marker_list_bg_02);
		} else {
			iv.setImageResource(R.drawable.otdr_marker_list_bg_02);
		}

		iv = (ImageView) findViewById(R.id.measure_menu_line);
		if (mTheme == 0) {
			iv.setImageResource(R.drawable.black_otdr_menu_line_01);
		} else {
			iv.setImageResource(R.drawable.otdr_menu_line_01);
		}

		// The titles and values of the three marker readouts, and the empty-list text, get theme
		// colours.
		TextView tv = (TextView) findViewById(R.id.marker_info_a_b_title_tv);
		String selColor = "";
		if (mTheme == 0) {
			selColor = "#ffd325";
		} else {
			selColor = "#00947c";
		}
		tv.setTextColor(Color.parseColor(selColor));

		TextView tv1 = (TextView) findViewById(R.id.marker_info_a_b_tv);
		if (mTheme == 0) {
			selColor = "#ffffff";
		} else {
			selColor = "#646464";
		}
		tv1.setTextColor(Color.parseColor(selColor));


		TextView tv2 = (TextView) findViewById(R.id.marker_info_b_c_title_tv);
		if (mTheme == 0) {
			selColor = "#ffd325";
		} else {
			selColor = "#00947c";
		}
		tv2.setTextColor(Color.parseColor(selColor));

		TextView tv3 = (TextView) findViewById(R.id.marker_info_b_c_tv);
		if (mTheme == 0) {
			selColor = "#ffffff";
		} else {
			selColor = "#646464";
		}
		tv3.setTextColor(Color.parseColor(selColor));

		TextView tv4 = (TextView) findViewById(R.id.marker_info_c_d_title_tv);
		if (mTheme == 0) {
			selColor = "#ffd325";
		} else {
			selColor = "#00947c";
		}
		tv4.setTextColor(Color.parseColor(selColor));

		TextView tv5 = (TextView) findViewById(R.id.marker_info_c_d_tv);
		if (mTheme == 0) {
			selColor = "#ffffff";
		} else {
			selColor = "#646464";
		}
		tv5.setTextColor(Color.parseColor(selColor));

		TextView tv6 = (TextView) findViewById(R.id.event_info_no_event_text_view);
		if (mTheme == 0) {
			selColor = "#ffffff";
		} else {
			selColor = "#646464";
		}
		tv6.setTextColor(Color.parseColor(selColor));
	}

	private void initProgressDialog() {
		initWaitWindow();

	}

	/**
	 * Reads TDIServiceData.mSpec. Characters three to six form a four-digit code with one digit
	 * per available wavelength, and character seven selects the pulse width lists. The spec must
	 * be at least seven characters long and those four characters must be digits, or substring and
	 * parseInt throw. For example, "1250" in those places gives mSpecWaveLength 1250.
	 */
	private void initSpec() {
		String spec = TDIServiceData.getInstance().mSpec;

		String waveLength = spec.substring(2, 6);

		String plusWidth = spec.substring(6, 7);

		CommonUtil.LogI(TAG, "initSpec waveLength : " + waveLength);
		CommonUtil.LogI(TAG, "initSpec plusWidth : " + plusWidth);

		mSpecWaveLength = Integer.parseInt(waveLength);
		mSpecPulseWidth = plusWidth.charAt(0);
	}

	/**
	 * Only the measurement modes query the device. The setup controls are built from the spec
	 * first, because the HW-parameter response handler reads them.
	 */
	private void measurmentInit() {
		if (mMode == MODE_MEASUREMENT
				|| mMode == MODE_PON_MEASUREMENT
				|| mMode == MODE_MEASUREMENT_LFT) {
			// Setup 설정값을 초기화 한다.
			initSpec();
			setUpPreferenceInit();

			// checkHWParameter 를 호출한다.
			checkHWParameter();
		}
	}

	/**
	 * Starts the parameter query whose answer is the CHECK_HW_PARAMETER broadcast handled in
	 * tdiReceiver.
	 */
	private void checkHWParameter() {
		// HW Data 요청
		SerialClientInf.checkHWParameter();
	}

	// 환경설정 수정
	public void setUpPreferenceChange(SetupPreference pre, Object newValue) {
		// Stores newValue, which must be a String, into a setup control. The free-text controls
		// (the thresholds, refractive index and sample distance) only receive it as summary text.
		// A list control must hold it among its entry values, and its summary becomes the matching
		// entry label. runOnUiThread runs the adapter refresh at once when the caller is already
		// on the UI thread.
		final String value = (String) newValue;
		if (pre instanceof SetupPreference) {
			// 반사 임계값, 비반사 임계값, 종료 임계값, 굴절률, 샘플간 거리
			if (pre == mCtrlReflectThr || pre == mCtrlNonReflectThr
					|| pre == mCtrlEndThr || pre == mCtrlRefractiveIndex
					|| pre == mCtrlSampleDistance) {
				SetupPreference pref = pre;
				CommonUtil.LogW("setUpPreferenceChange", "1. value : " + value);
				pref.setSummary(value);
				// notifyDataSetChanged 실행
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mPreferenceAdapter.notifyDataSetChanged();
						CommonUtil.LogW("setUpPreferenceChange", "notifyDataSetChanged 1");
					}
				});

			} else {
				SetupPreference pref = pre;
				int idx = pref.findIndexOfValue(value);
				// In plain and LFT modes, a range change also swaps the pulse width list. Range
				// indices 1 to 5 get the short list, and a stored pulse above 100 is reset to "10"
				// through a nested call. Index 0 and indices above 5 restore the default list.
				if (mMode == MODE_MEASUREMENT || mMode == MODE_MEASUREMENT_LFT) {
					// 거리설정이 변경되었을때 펄스폭을 자동으로 설정해 준다.
					if (mCtrlRange == pre) {
						// 현재의 펄스폭 값을 기억해 두자.
						int nStorePulseWidth = Integer.parseInt(mCtrlPulseWidth.getValue());

						if (idx > 0 && idx <= 5) {
							// 짧은 펄스폭을 입력할수 있도록 한다.
							setEntryPulseWidth(1);

							if (nStorePulseWidth > 100) {
								// 펄스폭을 10 으로 바꿔준다.
								setUpPreferenceChange(mCtrlPulseWidth, "10");
							}

						} else {
							// 기본 펄스폭 목록을 사용한다.
							setEntryPulseWidth(0);
						}
					}
				}
				// An unknown value ends the screen: the optic master is cleared, result
				// FINISH_PARAMETER_ERROR carries the message under "res_error", and nothing
				// about this item is stored.
				if (idx < 0) {
					String strMessage = String.format(
							Locale.getDefault(),
							getString(R.string.str_wrong_value)
									+ "(%s %s)", pre.getTitle(), value);

					// Finish
					Intent intent = new Intent();
					intent.putExtra("res_error", strMessage);

					// 이곳에 오면 옵틱마스터 해제한다.
					clearOpticMaster();

					setResult(_Global.FINISH_PARAMETER_ERROR, intent);
					finish();
					return;
				}
				CommonUtil.LogW("setUpPreferenceChange", "2. pref.getEntries()[idx] : " + pref.getEntries()[idx]);
				// idx is a valid index here, so the entry lookup stays in range. The value itself
				// is stored only after this label is set.
				pref.setSummary(pref.getEntries()[idx]);
				pref.setValue(newValue.toString());
				// notifyDataSetChanged 실행
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mPreferenceAdapter.notifyDataSetChanged();
						CommonUtil.LogW("setUpPreferenceChange", "notifyDataSetChanged 2");
					}
				});
			}
		}
	}

	/**
	 * Swaps the lists of mCtrlPulseWidth: type 0 is the default list, 2 the PON list, and any
	 * other type the short-range list. For types other than 2, a spec character of 'A' picks one
	 * list family and any other character picks the "_3" family.
	 */
	private void setEntryPulseWidth(int type) {
		if (type == 0) {
			if (mSpecPulseWidth == 'A') {
				mCtrlPulseWidth.setEntryValues(R.array.pulse_width_values);
				mCtrlPulseWidth.setEntries(R.array.pulse_width_entries);
			} else {
				mCtrlPulseWidth.setEntryValues(R.array.pulse_width_3_values);
				mCtrlPulseWidth.setEntries(R.array.pulse_width_3_entries);
			}
		} else if(type == 2){
			mCtrlPulseWidth.setEntryValues(R.array.pulse_width_pon_values);
			mCtrlPulseWidth.setEntries(R.array.pulse_width_pon_entries);
		} else {
			if (mSpecPulseWidth == 'A') {
				mCtrlPulseWidth.setEntryValues(R.array.pulse_width_short_values);
				mCtrlPulseWidth.setEntries(R.array.pulse_width_short_entries);
			} else {
				mCtrlPulseWidth.setEntryValues(R.array.pulse_width_3_short_values);
				mCtrlPulseWidth.setEntries(R.array.pulse_width_3_short_entries);
			}


		}

	}

	/**
	 * Adds the label and value for one spec digit to the two lists: 1 gives 1310, 2 gives 1550, 3
	 * gives 1625, 4 gives 1650 and 5 gives 1490 nm. A 0 or any other digit adds nothing. Either
	 * list being null also adds nothing.
	 */
	private void setWaveLength(int spec, List<String> entryList, List<String> entryValueList, boolean except1650) {
		if (entryList == null || entryValueList == null) {
			return;
		}

		if (except1650 && spec == 3) {
			// 스펙 값 3 (1625 nm) 은 제외한다.
			return;
		}

		switch (spec) {
			case 1:
				entryList.add("1310 nm");
				entryValueList.add("1310");
				break;
			case 2:
				entryList.add("1550 nm");
				entryValueList.add("1550");
				break;
			case 3:
				entryList.add("1625 nm");
				entryValueList.add("1625");
				break;
			case 4:
				entryList.add("1650 nm");
				entryValueList.add("1650");
				break;
			case 5:
				entryList.add("1490 nm");
				entryValueList.add("1490");
				break;
		}
	}

	/**
	 * Builds each of the nine setup controls once and lists them in grid order: wavelength, pulse
	 * width, range, averaging time, three thresholds, refractive index and sample distance. LFT
	 * mode uses the LFT indices and fixes the wavelength at 1625 nm, and PON mode uses the PON
	 * pulse and range lists. The adapter is filled only when it is first created.
	 */
	private void setUpPreferenceInit() {
		if (mPreferenceArrayList == null) {
			mPreferenceArrayList = new ArrayList<>();
		}
		mPreferenceArrayList.clear();

		if (mCtrlWaveLength == null) {
			if (mMode == MODE_MEASUREMENT_LFT) {
				mCtrlWaveLength = new SetupPreference(this, SetupPreference.SETUP_LFT_WAVE_LENGTH_IDX);
				mCtrlWaveLength.setValue("1625");
			} else {
				mCtrlWaveLength = new SetupPreference(this, SetupPreference.SETUP_WAVE_LENGTH_IDX);
			}
		}

		List<String> entryList = new ArrayList<>();
		List<String> entryValueList = new ArrayList<>();
		if (mMode == MODE_MEASUREMENT_LFT) {
			setWaveLength(3, entryList, entryValueList, false);
		} else {
			// 파장 설정 하기 (스펙 값의 각 자리수가 하나의 파장을 나타낸다)
			int a1000 = mSpecWaveLength / 1000;
			// For example, mSpecWaveLength 1205 gives a1000 = 1, a100 = 2, a10 = 0 and a = 5,
			// which add 1310, 1550, nothing and 1490.
			setWaveLength(a1000, entryList, entryValueList, true);

			int a100 = (mSpecWaveLength - (a1000 * 1000)) / 100;
			setWaveLength(a100, entryList, entryValueList, true);

			int a10 = (mSpecWaveLength - (a1000 * 1000) - (a100 * 100)) / 10;
			setWaveLength(a10, entryList, entryValueList, true);

			int a = (mSpecWaveLength - (a1000 * 1000) - (a100 * 100) - (a10 * 10)) / 1;
			setWaveLength(a, entryList, entryValueList, true);

			// The two lists are sorted separately. Every label is its value plus " nm" and all
			// values have four digits, so both sorts give the same order and labels stay paired
			// with values; 1205 ends as 1310, 1490, 1550.
			Collections.sort(entryValueList, cmpAsc);
			Collections.sort(entryList, cmpAsc);
		}

		CharSequence[] valuesList = entryValueList.toArray(new CharSequence[entryValueList.size()]);
		CharSequence[] entriesList = entryList.toArray(new CharSequence[entryList.size()]);

		mCtrlWaveLength.setEntryValue(valuesList);
		mCtrlWaveLength.setEntry(entriesList);
		mPreferenceArrayList.add(mCtrlWaveLength);

		// 펄스폭 설정 하기
		if (mMode == MODE_MEASUREMENT) {
			if (mCtrlPulseWidth == null) {
				mCtrlPulseWidth = new SetupPreference(this, SetupPreference.SETUP_PULSE_WIDTH_IDX);
				setEntryPulseWidth(0);
			}
			mPreferenceArrayList.add(mCtrlPulseWidth);

			if (mCtrlRange == null) {
				mCtrlRange = new SetupPreference(this, SetupPreference.SETUP_RANGE_IDX);
				mCtrlRange.setEntryValues(R.array.range_values);
				mCtrlRange.setEntries(R.array.range_entries);
			}

			mPreferenceArrayList.add(mCtrlRange);
		} else if (mMode == MODE_MEASUREMENT_LFT) {
			if (mCtrlPulseWidth == null) {
				mCtrlPulseWidth = new SetupPreference(this, SetupPreference.SETUP_LFT_PULSE_WIDTH_IDX);
				setEntryPulseWidth(0);
			}

			mPreferenceArrayList.add(mCtrlPulseWidth);

			if (mCtrlRange == null) {
				mCtrlRange = new SetupPreference(this, SetupPreference.SETUP_LFT_RANGE_IDX);
				mCtrlRange.setEntryValues(R.array.range_values);
				mCtrlRange.setEntries(R.array.range_entries);
			}

			mPreferenceArrayList.add(mCtrlRange);
		} else {
			if (mCtrlPulseWidth == null) {
				mCtrlPulseWidth = new SetupPreference(this, SetupPreference.SETUP_PON_PULSE_WIDTH_IDX);
				setEntryPulseWidth(2);
			}
			mPreferenceArrayList.add(mCtrlPulseWidth);

			if(mCtrlRange == null) {
				mCtrlRange = new SetupPreference(this, SetupPreference.SETUP_PON_RANGE_IDX);
				mCtrlRange.setEntryValues(R.array.range_pon_values);
				mCtrlRange.setEntries(R.array.range_pon_entries);
			}

			mPreferenceArrayList.add(mCtrlRange);
		}

		if (mCtrlAvgTime == null) {
			if (mMode == MODE_MEASUREMENT_LFT) {
				mCtrlAvgTime = new SetupPreference(this, SetupPreference.SETUP_LFT_AVG_TIME_IDX);
			} else {
				mCtrlAvgTime = new SetupPreference(this, SetupPreference.SETUP_AVG_TIME_IDX);
			}

			mCtrlAvgTime.setEntryValues(R.array.time_values);
			mCtrlAvgTime.setEntries(R.array.time_entries);
		}

		mPreferenceArrayList.add(mCtrlAvgTime);

		if (mCtrlReflectThr == null) {
			if (mMode == MODE_MEASUREMENT_LFT) {
				mCtrlReflectThr = new SetupPreference(this, SetupPreference.SETUP_LFT_REF_THR_IDX);
			} else {
				mCtrlReflectThr = new SetupPreference(this, SetupPreference.SETUP_REF_THR_IDX);
			}
		}

		mPreferenceArrayList.add(mCtrlReflectThr);

		if (mCtrlNonReflectThr == null) {

			if (mMode == MODE_MEASUREMENT_LFT) {
				mCtrlNonReflectThr = new SetupPreference(this, SetupPreference.SETUP_LFT_NON_REF_THR_IDX);
			} else {
				mCtrlNonReflectThr = new SetupPreference(this, SetupPreference.SETUP_NON_REF_THR_IDX);
			}
		}

		mPreferenceArrayList.add(mCtrlNonReflectThr);


		if (mCtrlEndThr == null) {

			if (mMode == MODE_MEASUREMENT_LFT) {
				mCtrlEndThr = new SetupPreference(this, SetupPreference.SETUP_LFT_END_THR_IDX);
			} else {
				mCtrlEndThr = new SetupPreference(this, SetupPreference.SETUP_END_THR_IDX);
			}
		}

		mPreferenceArrayList.add(mCtrlEndThr);


		if (mCtrlRefractiveIndex == null) {

			if (mMode == MODE_MEASUREMENT_LFT) {
				mCtrlRefractiveIndex = new SetupPreference(this, SetupPreference.SETUP_LFT_REF_INDEX_IDX);
			} else {
				mCtrlRefractiveIndex = new SetupPreference(this, SetupPreference.SETUP_REF_INDEX_IDX);
			}
		}

		mPreferenceArrayList.add(mCtrlRefractiveIndex);


		if (mCtrlSampleDistance == null) {
			mCtrlSampleDistance = new SetupPreference(this, SetupPreference.SETUP_SAMPLE_DISTANCE_IDX);
		}

		mPreferenceArrayList.add(mCtrlSampleDistance);

		if (mPreferenceAdapter == null) {
			mPreferenceAdapter = new PreferenceAdapter(this);
			mPreferenceAdapter.addAll(mPreferenceArrayList);
		}
		mSetupGridView = (GridView) findViewById(R.id.setup_grid_view);
		mSetupGridView.setAdapter(mPreferenceAdapter);

		// A tap opens SetUpListDialog for that row through selectSetUpList, which refuses while a
		// measurement runs.
		mSetupGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 8 번째 항목(샘플간 거리)은 선택하지 않는다.
				if (position != 8) {
					_Global.getInstance().mMp.start();
					selectSetUpList(position);
				}
			}
		});

		mSetupGridView.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds everything that does not depend on the device. It reads the title and paths from the
	 * intent, creates the progress overlay and the popups, wires every button, fills the parameter
	 * grid with blank values, creates the event list and starts the thread that draws the first
	 * chart. File mode hides the real-time, averaging and setup buttons and opens on the parameter
	 * grid.
	 */
	private void commonInit() {
		mOtdrChart = new OTDRChart();

		mLayout = (FrameLayout) findViewById(R.id.otdr_chart_frame);

		isCreated = true;

		Intent intent = getIntent();

		// These extras may be absent, which leaves the fields null. saveBitmap falls back to a
		// timestamp name when mFileName is null.
		mChartTitle = intent.getStringExtra("req_title");
		mFilePath = intent.getStringExtra("req_filepath");
		mFileName = intent.getStringExtra("req_filename");

		if (mPopupProgressWindow == null) {
			mPopupProgressWindow = (RelativeLayout) findViewById(R.id.process_r_lyt);
			mPopupProgressTextView = (TextView) findViewById(R.id.percent_lyt_text_new);
			mPopupProgressTextView.setTypeface(mTyface);
			mPopupProgressTextView.setText("0%");

			// swallows clicks so the views behind the progress overlay stay untouched
			mPopupProgressWindow.setOnClickListener(new OnClickListener() {
				public void onClick(final View v) {
				}
			});
			
			
			TextView loading = (TextView)findViewById(R.id.percent_lyt_loading);
			loading.setTypeface(mTyface);
			
			if (mTheme == 0) {
				String selColor = "#ffffff";
				String selBgColor = "#40000000";
				ImageView iv = (ImageView) findViewById(R.id.percent_l_iv);
				iv.setImageResource(R.drawable.loading_rotate_new_black);
				mPopupProgressTextView.setTextColor(Color.parseColor(selColor));
				loading.setTextColor(Color.parseColor(selColor));
				mPopupProgressWindow.setBackgroundColor(Color
						.parseColor(selBgColor));
			}
		}

		// Full-screen loading popup that clickRealtimeBtn shows until the first frame has been
		// drawn. Its percent area is hidden, so only the text appears.
		if (mCustomRealTimeProgressWindow == null) {
			mCustomRealTimeLayout = getLayoutInflater().inflate(
					R.layout.loading_progress_popup_new, null);

			mCustomRealTimeTextView = (TextView) mCustomRealTimeLayout
					.findViewById(R.id.percent_center_tv);
			mCustomRealTimeTextView.setTypeface(mTyface);
			mCustomRealTimeTextView.setText("LOADING...");
			mCustomRealTimeTextView.setVisibility(View.VISIBLE);
			
			LinearLayout lyt = (LinearLayout)mCustomRealTimeLayout
					.findViewById(R.id.percent_lyt);
			lyt.setVisibility(View.GONE);

			mCustomRealTimeProgressWindow = new PopupWindow(
					mCustomRealTimeLayout, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			mCustomRealTimeProgressWindow.setBackgroundDrawable(new ColorDrawable(
					Color.TRANSPARENT));
			
			if (mTheme == 0) {
				String selColor = "#ffffff";
				String selBgColor = "#40000000";
				ImageView iv = (ImageView) mCustomRealTimeLayout
						.findViewById(R.id.percent_loding);
				RelativeLayout bg = (RelativeLayout) mCustomRealTimeLayout
						.findViewById(R.id.percent_bg);

				iv.setImageResource(R.drawable.loading_rotate_new_black);

				mCustomRealTimeTextView.setTextColor(Color
						.parseColor(selColor));

				bg.setBackgroundColor(Color.parseColor(selBgColor));
			}
			

		}

		// Draws the initial chart from a worker thread. In file mode that thread also reads the
		// file.
		createThreadAndWaitDialog();

		mMarkInfoView = (LinearLayout) findViewById(R.id.marker_info_view);
		mMarkInfoView.setVisibility(View.GONE);

		TextView markTv = (TextView) findViewById(R.id.marker_info_a_b_title_tv);
		markTv.setTypeface(mTyface);
		markTv = (TextView) findViewById(R.id.marker_info_b_c_title_tv);
		markTv.setTypeface(mTyface);
		markTv = (TextView) findViewById(R.id.marker_info_c_d_title_tv);
		markTv.setTypeface(mTyface);

		mMarkInfoABView = (TextView) findViewById(R.id.marker_info_a_b_tv);
		mMarkInfoBCView = (TextView) findViewById(R.id.marker_info_b_c_tv);
		mMarkInfoCDView = (TextView) findViewById(R.id.marker_info_c_d_tv);
		mMarkInfoABView.setTypeface(mTyface);
		mMarkInfoBCView.setTypeface(mTyface);
		mMarkInfoCDView.setTypeface(mTyface);

		mMarkerTopButton = (Button) findViewById(R.id.measure_maker_top_btn);
		mMarkerTopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();

				// cycles: no markers -> A/B markers -> C/D markers -> no markers
				switch (mMarkerMode) {
				case 0:
					mMarkerMode = 1;
					if (mTheme == 0) {
						mMarkerTopButton
								.setBackgroundResource(R.drawable.select_otdr_maker_ab_button_black);
					} else {
						mMarkerTopButton
								.setBackgroundResource(R.drawable.select_otdr_maker_ab_button);
					}
					mMarkerA.show();
					mMarkerB.show();
					break;

				case 1:
					mMarkerMode = 2;
					if (mTheme == 0) {
						mMarkerTopButton
								.setBackgroundResource(R.drawable.select_otdr_maker_cd_button_black);
					} else {
						mMarkerTopButton
								.setBackgroundResource(R.drawable.select_otdr_maker_cd_button);
					}
					mMarkerC.show();
					mMarkerD.show();
					break;

				case 2:
					mMarkerMode = 0;
					if (mTheme == 0) {
						mMarkerTopButton
								.setBackgroundResource(R.drawable.select_otdr_maker_top_button_black);
					} else {
						mMarkerTopButton
								.setBackgroundResource(R.drawable.select_otdr_maker_top_button);
					}
					mMarkerA.hide();
					mMarkerB.hide();
					mMarkerC.hide();
					mMarkerD.hide();
					break;

				default:
					break;
				}
			}
		});

		// File mode starts in marker mode 1, so the button shows the A/B look. refreshSorInfo then
		// places A and B on the first and last events.
		if (mMode == MODE_SORFILE) {
			mMarkerMode = 1;
		}

		switch (mMarkerMode) {
		case 0:
			if (mTheme == 0) {
				mMarkerTopButton
						.setBackgroundResource(R.drawable.select_otdr_maker_top_button_black);
			} else {
				mMarkerTopButton
						.setBackgroundResource(R.drawable.select_otdr_maker_top_button);
			}
			break;

		case 1:
			if (mTheme == 0) {
				mMarkerTopButton
						.setBackgroundResource(R.drawable.select_otdr_maker_ab_button_black);
			} else {
				mMarkerTopButton
						.setBackgroundResource(R.drawable.select_otdr_maker_ab_button);
			}
			break;

		case 2:
			if (mTheme == 0) {
				mMarkerTopButton
						.setBackgroundResource(R.drawable.select_otdr_maker_cd_button_black);
			} else {
				mMarkerTopButton
						.setBackgroundResource(R.drawable.select_otdr_maker_cd_button);
			}
			break;

		default:
			break;
		}

		// The three zoom buttons act only once a chart view exists.
		Button mZoomButton = (Button) findViewById(R.id.measure_zoom_btn);
		mZoomButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
					if (mChartView != null) {
						((GraphicalView) mChartView).zoomReset();
					}
			}
		});

		Button mZoomPlusButton = (Button) findViewById(R.id.measure_zoom_plus_btn);
		mZoomPlusButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
					if (mChartView != null) {
						((GraphicalView) mChartView).zoomIn();
					}
			}
		});

		Button mZoomMinusButton = (Button) findViewById(R.id.measure_zoom_minus_btn);
		mZoomMinusButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
					if (mChartView != null) {
						((GraphicalView) mChartView).zoomOut();
					}
			}
		});

		final Button makerViewButton = (Button) findViewById(R.id.measure_marker_btn);

		// Shows the A–D readouts in place of the setup grid, parameter grid and event views.
		makerViewButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();

				mMarkInfoView.setVisibility(View.VISIBLE);
				mSelectMenuIv
						.setImageResource(R.drawable.otdr_list_marker_info_n);
				if (mTheme == 0) {
					mSelectMenuIv
							.setImageResource(R.drawable.black_otdr_list_point_marker_n);
				} else {
					mSelectMenuIv
							.setImageResource(R.drawable.otdr_list_marker_info_n);
				}

				if (mSetupGridView != null) {
					mSetupGridView.setVisibility(View.GONE);
				}
				if (mParameterGridView != null) {
					mParameterGridView.setVisibility(View.GONE);
				}
				if (mEventListView != null) {
					mEventListView.setVisibility(View.GONE);
				}
				if (mEventListTextView != null) {
					mEventListTextView.setVisibility(View.GONE);
				}

			}
		});

		ImageView iv = (ImageView) findViewById(R.id.measure_lft_title);
		if (mMode == MODE_MEASUREMENT_LFT) {
			iv.setVisibility(View.VISIBLE);

		} else {
			iv.setVisibility(View.INVISIBLE);
		}

		initSetupMenuWindow();

		initPopupParameterWindow();

		mTogleSetup = (Button) findViewById(R.id.measure_setup_btn_bg_new);
		mTogleSetup.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();

				if (mTheme == 0) {
					mSelectMenuIv
							.setImageResource(R.drawable.black_otdr_list_point_setup_n);
				} else {
					mSelectMenuIv
							.setImageResource(R.drawable.otdr_list_point_setup_n);
				}

				mSetupGridView.setVisibility(View.VISIBLE);
				mParameterGridView.setVisibility(View.GONE);
				mEventListView.setVisibility(View.GONE);
				mEventListTextView.setVisibility(View.GONE);
				mMarkInfoView.setVisibility(View.GONE);
			}
		});

		// Only file mode has a parameter tab; the measurement modes hide its button.
		if (mMode == MODE_SORFILE) {
			mTogleParameter = (Button) findViewById(R.id.measure_parameter_btn_bg_new);
			mTogleParameter.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					_Global.getInstance().mMp.start();

					if (mTheme == 0) {
						mSelectMenuIv
								.setImageResource(R.drawable.black_otdr_list_point_parameter_n);
					} else {
						mSelectMenuIv
								.setImageResource(R.drawable.otdr_list_point_parameter_n);
					}

					if (mSetupGridView != null) {
						mSetupGridView.setVisibility(View.GONE);
					}
					mParameterGridView.setVisibility(View.VISIBLE);
					mEventListView.setVisibility(View.GONE);
					mEventListTextView.setVisibility(View.GONE);
					mMarkInfoView.setVisibility(View.GONE);
				}

			});

		} else {
			RelativeLayout lyt = (RelativeLayout) findViewById(R.id.measure_parameter_btn_lyt);
			lyt.setVisibility(View.GONE);
		}

		mTogleEventList = (Button) findViewById(R.id.measure_eventinfo_btn_bg_new);
		mTogleEventList.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();

				if (mTheme == 0) {
					mSelectMenuIv
							.setImageResource(R.drawable.black_otdr_list_point_eventlist_n);
				} else {
					mSelectMenuIv
							.setImageResource(R.drawable.otdr_list_point_eventlist_n);
				}

				if (mSetupGridView != null) {
					mSetupGridView.setVisibility(View.GONE);
				}
				mParameterGridView.setVisibility(View.GONE);
				// mEventListCount, set by refreshSorInfo, decides between the list and the
				// no-events text.
				if (mEventListCount > 0) {
					mEventListTextView.setVisibility(View.GONE);
					mEventListView.setVisibility(View.VISIBLE);

				} else {
					mEventListTextView.setVisibility(View.VISIBLE);
					mEventListView.setVisibility(View.GONE);

				}

				mMarkInfoView.setVisibility(View.GONE);

			}

		});

		mTogleSave = (Button) findViewById(R.id.measure_save_btn_bg_new);
		mTogleSave.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();

				if (mSaveSelectionDialog != null && mSaveSelectionDialog.isShowing()) {
					mSaveSelectionDialog.dismiss();
				}
				mSaveSelectionDialog = null;

				String sorTitle;

				// Measurement modes offer upload, SOR save, JPG save and station search
				// (otdrSaveClick 2, 0, 1 and 3). The file view offers SOR share and JPG save (0 and 1).
				if (mMode == MODE_MEASUREMENT || mMode == MODE_PON_MEASUREMENT || mMode == MODE_MEASUREMENT_LFT) {
					sorTitle = getString(R.string.sor_save);
					mSaveSelectionDialog = new ConfirmDialog(ctx,
							mTyface, getString(R.string.sor_upload), sorTitle,
							getString(R.string.jpg_save), getString(R.string.station_search),
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									_Global.getInstance().mMp.start();

									mSaveSelectionDialog.dismiss();
									otdrSaveClick(2);
								}
							}, new OnClickListener() {

								@Override
								public void onClick(View v) {
									_Global.getInstance().mMp.start();

									mSaveSelectionDialog.dismiss();
									otdrSaveClick(0);
								}
							}, new OnClickListener() {

								@Override
								public void onClick(View v) {
									_Global.getInstance().mMp.start();

									mSaveSelectionDialog.dismiss();
									otdrSaveClick(1);
								}
							}, new OnClickListener() {

								@Override
								public void onClick(View v) {
									_Global.getInstance().mMp.start();

									mSaveSelectionDialog.dismiss();
									otdrSaveClick(3);
								}
							});
				} else {
					sorTitle = getString(R.string.sor_share);
					mSaveSelectionDialog = new ConfirmDialog(ctx,
							mTyface, sorTitle,
							getString(R.string.jpg_save), 0,
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									_Global.getInstance().mMp.start();

									mSaveSelectionDialog.dismiss();
									otdrSaveClick(0);
								}
							}, new OnClickListener() {

								@Override
								public void onClick(View v) {
									_Global.getInstance().mMp.start();

									mSaveSelectionDialog.dismiss();
									otdrSaveClick(1);
								}
							});
				}
				int width = ViewGroup.LayoutParams.MATCH_PARENT;
				int height = ViewGroup.LayoutParams.MATCH_PARENT;
				mSaveSelectionDialog.getWindow().setLayout(width, height);
				mSaveSelectionDialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));
				mSaveSelectionDialog.setCanceledOnTouchOutside(false);
				mSaveSelectionDialog.show();
			}
		});

		initPopupEventlistWindow();

		mRealtimeButton = (ToggleButton) findViewById(R.id.measure_realtime_btn_bg_new);
		// The real-time toggle, wired only outside file mode. It first copies the controls into
		// the settings through getParameterInfo, so the scan uses what is on screen. isConnection
		// returns false, so the body always runs.
		if (mMode != MODE_SORFILE) {
			mRealtimeButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					_Global.getInstance().mMp.start();

					getParameterInfo();

					if (!isConnection()) {
						ImageView realtimeIv = (ImageView) findViewById(R.id.measure_realtime_iv);
						ToggleButton realtimeTb = (ToggleButton) v;
						
						// While averaging runs, real-time is refused and the toggle is reverted to
						// unchecked with the idle icon.
						if (isMeasureAvg) {
							DialogUtil.MessageBoxNew(ctx, true, getString(R.string.avg_wait),
									mTyface);
							realtimeTb.setChecked(false);

							if (mTheme == 0) {
								realtimeIv.setImageResource(R.drawable.black_otdr_list_point_realtime_n);
							} else {
								realtimeIv.setImageResource(R.drawable.otdr_list_point_realtime_n);
							}

						}
						else if (isMeasureRealTime) {
							// Stop: clears the flags and shows the stop wait window with a 5000 ms
							// no-response timeout. The next real-time handler sees the cleared
							// flag, closes the window and cancels the timeout.
							bRequstingRowdata = false;
							isMeasureRealTime = false;
							mWaitWindow.showAtLocation(mWaitWindowView, Gravity.CENTER, 0, 0);
							mWaitWindowTextView.setText(getString(R.string.str_stoping_realtime));
							mLoadingDialogTimer.postDelayed(mLoadingDialogData, loadingdelayTime);
							realtimeTb.setChecked(false);
							if (mTheme == 0) {
								realtimeIv.setImageResource(R.drawable.black_otdr_list_point_realtime_n);
							} else {
								realtimeIv.setImageResource(R.drawable.otdr_list_point_realtime_n);
							}
						} else {
							// Start: shows the warning and arms type 2, so real-time begins when
							// the user taps OK or after 3000 ms, whichever comes first.
							showWarningPopup();
							mWarningType = 2;
							mWarningDialogTimer.postDelayed(mWarningDialogData, warningDelayTime);
						}

					}
				}

			});
		}

		// The averaging toggle. ToggleButton flips its checked state before this listener runs, so
		// checked here means start and unchecked means stop.
		mAvgButton = (ToggleButton) findViewById(R.id.measure_avg_btn_bg_new);
		if (mMode != MODE_SORFILE) {
			mAvgButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					_Global.getInstance().mMp.start();

					ImageView avgIv = (ImageView) findViewById(R.id.measure_avg_iv);
					
					if (mAvgButton.isChecked()) {
						getParameterInfo();

						if (!isConnection()) {
							// Averaging waits until real-time has been stopped, and the toggle is
							// reverted.
							if (isMeasureRealTime) {
								DialogUtil.MessageBoxNew(ctx, true,
										getString(R.string.realtime_stop_retry), mTyface);
								mAvgButton.setChecked(false);
							} else {
								showWarningPopup();
								mWarningType = 3;
								mWarningDialogTimer.postDelayed(mWarningDialogData,
										warningDelayTime);
							}
						}
					} else {
						if (mTheme == 0) {
							avgIv.setImageResource(R.drawable.black_otdr_list_point_averaging_n);
						} else {
							avgIv.setImageResource(R.drawable.otdr_list_point_averaging_n);
						}

						// Stop: asks the device to stop, shows the wait window and resets the
						// controls at once. A later PROCESS_STOP, GETSOR or processAvg step sees
						// isMeasureAvg false, closes the window and reports the stop.
						if (isMeasureAvg) {
							SerialClientInf.scanAvgStop();
							mWaitWindow.showAtLocation(mWaitWindowView, Gravity.CENTER, 0, 0);
							mWaitWindowTextView.setText(getString(R.string.str_stoping_avg));
							isMeasureAvg = false;
							avgStopAction();
						}
					}

				}
			});
		}

		initInputPopupWindow();

		// Eight rows with empty values. refreshSorInfo later installs a new adapter with the same
		// labels filled in from the trace.
		ArrayList<TwoLineListData> parameterArrayList = new ArrayList<TwoLineListData>();
		int nIndex = 0;
		parameterArrayList.add(new TwoLineListData(nIndex++, "Distance(km)", ""));
		parameterArrayList.add(new TwoLineListData(nIndex++, "Total Loss(dB)", ""));
		parameterArrayList.add(new TwoLineListData(nIndex++, "Sample distance(m)", ""));
		parameterArrayList.add(new TwoLineListData(nIndex++, "Range(km)", ""));
		parameterArrayList.add(new TwoLineListData(nIndex++, "Pulse width(nsec)", ""));
		parameterArrayList.add(new TwoLineListData(nIndex++, "Wavelength(nm)", ""));
		parameterArrayList.add(new TwoLineListData(nIndex++, "Averaging time(sec)", ""));
		parameterArrayList.add(new TwoLineListData(nIndex++, "Refractive index", ""));

		mParameterGridView = (GridView) findViewById(R.id.parameter_grid_view);

		TwoLineAdapter parameterAdapter = new TwoLineAdapter(getBaseContext(),
				R.layout.listview_twolinedata, parameterArrayList);

		mParameterGridView.setAdapter(parameterAdapter);
		mParameterGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				_Global.getInstance().mMp.start();
			}
		});
		mParameterGridView.setVisibility(View.GONE);

		// In onCreate, commonInit runs before measurmentInit, so mSetupGridView is still null on
		// that path. The sample distance is then first shown by setParameterInfo or
		// refreshSorInfo.
		if (mSetupGridView != null) {
			if (mCtrlSampleDistance != null) {
				String otdrVaule = "0.000 m";

				mCtrlSampleDistance.setValue(otdrVaule);
				setUpPreferenceChange(mCtrlSampleDistance, otdrVaule);
			}
		}

		mEventListData = new ArrayList<EventInfoListData>();

		mEventInfoAdapter = new EventInfoListAdapter(getBaseContext(),
				R.layout.listview_event_info, mEventListData);

		mEventListView = (HorizontalListView) findViewById(R.id.event_info_list_view);

		mEventListView.setAdapter(mEventInfoAdapter);
		// Tapping an event moves the event marker to the start of that event and labels it.
		// Tapping the event that is already marked hides the marker and clears its index.
		mEventListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, 
					View view, int position, long id) {
				_Global.getInstance().mMp.start();
				if (mSorApi != null) {
					for (int i = 0; i < mSorApi.event_cnt(); i++) {
						EventType event = mSorApi.get_event(i);
						if (i == position) {
							// tapping the already marked event removes its marker
							if (mMarkerEvent.getEventIndex() == i) {
								mMarkerEvent.hide();
								mMarkerEvent.setEventIndex(-1);
								return;
							}
							String strEventName = eventToString(event.getEve_type(), i);
							mMarkerEvent.setEventInfo(strEventName, i);
							// start_mt is in metres and the marker takes km, so 12500 becomes 12.5.
							mMarkerEvent.moveMarker(event.getStart_mt() / 1000);
							// moveMarker(double) only stores the value and shows the marker; this
							// call moves it to the matching pixel right away.
							mMarkerEvent.checkMakerPosition();
							view.setSelected(true);
							break;
						}
					}
				}
			}
		});
		mEventListView.setVisibility(View.GONE);

		mEventListTextView = (TextView) findViewById(R.id.event_info_no_event_text_view);
		mEventListTextView.setTypeface(mTyface);
		mEventListTextView.setText(R.string.str_event_empty);
		mEventListTextView.setVisibility(View.GONE);

		mSelectMenuIv = (ImageView) findViewById(R.id.measure_menu_icon);
		if (mTheme == 0) {
			mSelectMenuIv
					.setImageResource(R.drawable.black_otdr_list_point_setup_n);
		} else {
			mSelectMenuIv
					.setImageResource(R.drawable.otdr_list_point_setup_n);
		}

		if (mMode == MODE_SORFILE) {
			RelativeLayout realtimeLyt = (RelativeLayout) findViewById(R.id.measure_realtime_btn_lyt);
			RelativeLayout avgLyt = (RelativeLayout) findViewById(R.id.measure_avg_btn_lyt);
			RelativeLayout setupLyt = (RelativeLayout) findViewById(R.id.measure_setup_btn_lyt);
			realtimeLyt.setVisibility(View.GONE);
			avgLyt.setVisibility(View.GONE);
			setupLyt.setVisibility(View.GONE);
			mParameterGridView.setVisibility(View.VISIBLE);
			mSelectMenuIv
					.setImageResource(R.drawable.otdr_list_point_parameter_n);
			if (mTheme == 0) {
				mSelectMenuIv
						.setImageResource(R.drawable.black_otdr_list_point_parameter_n);
			} else {
				mSelectMenuIv
						.setImageResource(R.drawable.otdr_list_point_parameter_n);
			}
		}
	}

	/**
	 * Starts real-time. It zeroes the sample distance readout, clears the chart, resets the
	 * counters, sets the run flag and opens the loading popup, then asks SerialClientInf for the
	 * check that comes before scanning. The REALTIME_START handler is the one that calls
	 * processRealTime.
	 */
	private void clickRealtimeBtn() {		
		if (mSetupGridView != null) {
			if (mCtrlSampleDistance != null) {
				String zeroDistance = "0.000 m";
				mCtrlSampleDistance.setValue(zeroDistance);
				setUpPreferenceChange(mCtrlSampleDistance, zeroDistance);
			}
		}
		
		ImageView realTimeIv = (ImageView) findViewById(R.id.measure_realtime_iv);
		realTimeIv.setImageResource(R.drawable.otdr_list_point_realtime_p);
		
		resetChart();

		mRealTimeMeasureCount = 0;
		mRealTimeErrorCount = 0;
		
		isMeasureRealTime = true;
		
		// Dismisses the popup first, so showAtLocation is never called while it is already
		// showing.
		if(mCustomRealTimeProgressWindow.isShowing()) {
			mCustomRealTimeProgressWindow.dismiss();
		}
		mCustomRealTimeProgressWindow.showAtLocation
			(mCustomRealTimeLayout, Gravity.CENTER, 0, 0);

		SerialClientInf.processRealTimeCheck();
	}	
	
    /**
     * Starts averaging. It shows the progress overlay sized to twice the averaging time in 500 ms
     * ticks, clears canSaveSor, sets isMeasureAvg and clears the chart, then runs
     * processMeasureAvgCheck on mAvgThread. If that throws while averaging is still on, message
     * 1818 shows the exception text and the run is stopped on the UI thread.
     */
    private void clickAvgBtn()
    {
    	ImageView averageIv = (ImageView) findViewById(R.id.measure_avg_iv);    	
    	averageIv.setImageResource(R.drawable.otdr_list_point_averaging_p);
    	
    	showProgressBar(TDIServiceData.getInstance().mAverage * 2);
    	
    	canSaveSor = false;
    	
    	isMeasureAvg = true;

		resetChart();
    	
    	mAvgThread = new Thread(new Runnable() {
			public void run() {
				try {
					SerialClientInf.processMeasureAvgCheck();
				}
				catch (Exception e) {  
					if(isMeasureAvg) {
						mAlertMessage = "측정 실패(" + e.toString() + ")";
						pHandler.sendEmptyMessage(1818);
						isMeasureAvg = false;
						// avgStopAction touches views, so it runs on the UI thread.
						runOnUiThread(new Runnable() {
							public void run() {
								avgStopAction();
							}
						});
					}
				}
			}
		});

    	mAvgThread.start();    	
    }	
	
	/**
	 * Builds the shared file name popup once. showSorsaveDialog and showImageSaveDialog each
	 * install their own OK and cancel listeners before showing it. The popup is focusable, so the
	 * EditText can take keyboard input, and its interceptor consumes touches outside it.
	 */
	private void initInputPopupWindow() {
		if(mInputWindow == null) {
			mInputWindowView = getLayoutInflater().inflate(R.layout.noti_input_popup, null);
			mInputOkButton = (Button) mInputWindowView.findViewById(R.id.input_confirm_button);
			mInputOkButton.setTypeface(mTyface);
			mInputOkButton.setText(getString(R.string.str_save));
			mInputCancelButton = (Button) mInputWindowView.findViewById(R.id.input_cancel_button);
			mInputCancelButton.setTypeface(mTyface);
			mInputCancelButton.setText(getString(R.string.str_cancel));

			mInputText = (EditText)mInputWindowView.findViewById(R.id.input_edit_text);
			mInputText.setText("");
			mInputText.setSelection(mInputText.length());
			
			if(mTyface != null)
				mInputText.setTypeface(mTyface);
			
			mInputWindow = new PopupWindow(mInputWindowView, LayoutParams.MATCH_PARENT, 
					LayoutParams.MATCH_PARENT, true);
			mInputWindow.setTouchable(true);
			mInputWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
			mInputWindow.setOutsideTouchable(false);
			mInputWindow.setTouchInterceptor(new OnTouchListener() { 
				@Override 
				public boolean onTouch(View v, MotionEvent event) { 
				    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) { 
				        return true; 
				    } 
				    return false; 
				} 
			});
		
			ImageView bgIv = (ImageView) mInputWindowView.findViewById(R.id.popup_image_bg);
			ImageView menuLineIv = (ImageView) mInputWindowView.findViewById(R.id.popup_menu_line);
			RelativeLayout popupBg = (RelativeLayout) mInputWindowView.findViewById(R.id.popup_bg);
			String selColor;
			String selBgColor;
			
			if (mTheme == 0)
			{
				selColor = "#ffffff";
				selBgColor = "#40000000";
				
				mInputOkButton.setTextColor(
						getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
				mInputOkButton.
					setBackgroundResource(R.drawable.select_popup_small_button_otdr_black);			
				
				mInputCancelButton.setTextColor(
						getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
				mInputCancelButton.
					setBackgroundResource(R.drawable.select_popup_small_button_otdr_black);

				bgIv.setImageResource(R.drawable.black_otdr_list_popup_02);
				menuLineIv.setImageResource(R.drawable.black_main_popup_line_02);
			}
			else
			{
				selColor = "#646464";
				selBgColor = "#40ffffff";
				
				mInputOkButton.setTextColor(
						getResources().getColorStateList(R.drawable.select_popup_button_tex));
				mInputOkButton.
				setBackgroundResource(R.drawable.select_popup_small_button);			
				
				mInputCancelButton.setTextColor(
						getResources().getColorStateList(R.drawable.select_popup_button_tex));
				mInputCancelButton.
				setBackgroundResource(R.drawable.select_popup_small_button);

				bgIv.setImageResource(R.drawable.otdr_list_popup_02);
				menuLineIv.setImageResource(R.drawable.main_popup_line_02);
			}
			
			popupBg.setBackgroundColor(Color.parseColor(selBgColor));
			mInputText.setTextColor(Color.parseColor(selColor));
		}
	}
	
	/**
	 * Builds the wait popup shown while a stop is pending. Touches outside it are consumed, so
	 * only code closes it.
	 */
	private void initWaitWindow() {	
		if(mWaitWindow == null) {
			mWaitWindowView = getLayoutInflater().inflate(R.layout.loading_progress_popup_new, null);
			mWaitWindowTextView = (TextView) mWaitWindowView.findViewById(R.id.percent_center_tv);		
			mWaitWindowTextView.setTypeface(_Global.getInstance().mTyface);
			mWaitWindowTextView.setText("0%");				
			mWaitWindowTextView.setVisibility(View.VISIBLE);
			LinearLayout layout = (LinearLayout) mWaitWindowView.findViewById(R.id.percent_lyt);
			layout.setVisibility(View.GONE);
			mWaitWindow = new PopupWindow(mWaitWindowView, LayoutParams.MATCH_PARENT, 
					LayoutParams.MATCH_PARENT, true);
			mWaitWindow.setTouchable(true);
			mWaitWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
			mWaitWindow.setOutsideTouchable(true);		
			mWaitWindow.setTouchInterceptor(new OnTouchListener() { 
				@Override 
				public boolean onTouch(View v, MotionEvent event) { 
				    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) { 
				        return true; 
				    } 
				    return false; 
				} 
			});
			
			if (mTheme == 0)
			{
				String selColor = "#ffffff";
				String selBgColor = "#40000000";
				
				ImageView iv = (ImageView) mWaitWindowView.findViewById(R.id.percent_loding);    
				RelativeLayout bg = (RelativeLayout) mWaitWindowView.findViewById(R.id.percent_bg);
				
				iv.setImageResource(R.drawable.loading_rotate_new_black);
				mWaitWindowTextView.setTextColor(Color.parseColor(selColor));
				bg.setBackgroundColor(Color.parseColor(selBgColor));
			}
		}
	}
	
	private void initSetupMenuWindow() {

	}	
	
	private void initPopupParameterWindow()	{

	}	
	
	private void initPopupEventlistWindow()	{

	}
		
	/**
	 * Saves the current trace in the SOR directory as a timestamp (pattern yyyy-MM-dd
	 * HH:mm:ss.SSS), a space, the station name and ".sor", and returns that path for
	 * SorUploadDialog. The same timestamp is stored in ServerData.measureTime. mSorApi must not be
	 * null, and the only caller checks that.
	 */
	private String getSorFileForUpload() {
		long now = System.currentTimeMillis();
		Date date = new Date(now);
		SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		String strTime = sdfNow.format(date);
		
		ServerData.getInstance().measureTime = strTime;
		strTime = strTime + " " + ServerData.getInstance().otdrStation + ".sor";
		_Global global = _Global.getInstance();
		String strFullPath = global.getSorDir() + strTime;
		mSorApi.save(strFullPath, mSorApi.make_rawdata());
		return strFullPath;
	}
	
	/**
	 * Position 0 saves the SOR trace in measurement modes or shares the loaded file in file mode,
	 * 1 saves a JPEG screenshot, 2 uploads and 3 opens the station search. Save and upload need a
	 * finished averaging trace, and upload and search need a login first, which authLogin starts.
	 * Upload with no station set opens the station search instead.
	 */
	private void otdrSaveClick(int position) {

		switch(position) {
			
		case 0:
			if (mMode == MODE_MEASUREMENT
					|| mMode == MODE_PON_MEASUREMENT
					|| mMode == MODE_MEASUREMENT_LFT)
			{
				if (canSaveSor && mSorApi != null)
				{
					showSorsaveDialog();
				}
				else
				{
					DialogUtil.MessageBoxNew(ctx, true, getString(R.string.after_avg_save), mTyface);
				}
			}
			else
			{			
				mShareDialog = new ConfirmDialog(ctx, true, 
					getString(R.string.share_sor_file), getString(R.string.str_ok), 
					getString(R.string.str_cancel), mTyface, 
				new OnClickListener() {
					public void onClick(View v) {
						_Global global = _Global.getInstance();
						global.mMp.start();
						mShareDialog.dismiss();
						// The shared path is built from the SOR directory and mFileName, not from
						// mFilePath.
						shareSOR(_Global.getInstance().getSorDir() + mFileName);
					}
				}, new OnClickListener() {
					public void onClick(View v) {
						_Global global = _Global.getInstance();
						global.mMp.start();
						mShareDialog.dismiss();
					}
				});
				
				int width = LayoutParams.MATCH_PARENT;
				int height = LayoutParams.MATCH_PARENT;
				mShareDialog.getWindow().setLayout(width, height);
				mShareDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
				mShareDialog.setCanceledOnTouchOutside(false);
				mShareDialog.show();				
			}
			break;
			
		case 1:
			// The 1 ms CountDownTimer moves the screenshot to a later main-thread message, after
			// the click that dismissed the save dialog has been handled.
			CountDownTimer timer = new CountDownTimer(1, 1) {
				
	  			@Override
	  			public void onTick(long millisUntilFinished) {
	  			}
	  			
	  			@Override
	  			public void onFinish() {
					Bitmap bitmap = takeScreenshot();
					saveBitmap(bitmap);
	  			}
	  		};

	  		timer.start();
	  		break;			

		case 2:			
			if (mMode == MODE_MEASUREMENT
					|| mMode == MODE_PON_MEASUREMENT
					|| mMode == MODE_MEASUREMENT_LFT)
			{
				if (canSaveSor && mSorApi != null)
				{
					if (!ServerData.getInstance().isLoginSuccess)
					{
						authLogin();
					}
					else
					{
						if (ServerData.getInstance().
								otdrStation.isEmpty())
						{							
							// Without a station there is nothing to name the upload after, so the
							// station search opens instead. It is handed pHandler.
							StationSearchDialog mStationSearchDialog = new StationSearchDialog(
									MeasurementActivity.this, getLayoutInflater().
									inflate(R.layout.station_search_popup2, null), pHandler);
							mStationSearchDialog.show();							
						} 
						else
						{
							SorUploadDialog mSorUploadDialog = new SorUploadDialog(
									MeasurementActivity.this, getLayoutInflater().
									inflate(R.layout.sor_upload_popup, null), 
									getSorFileForUpload(), pHandler);
							mSorUploadDialog.show();												
						}
					}
				}
				else
				{
					DialogUtil.MessageBoxNew(ctx, true, getString(R.string.after_avg_save), mTyface);
				}
			}
			break;
			
		case 3:
			if (mMode == MODE_MEASUREMENT
					|| mMode == MODE_PON_MEASUREMENT
					|| mMode == MODE_MEASUREMENT_LFT)
			{
				if (!ServerData.getInstance().isLoginSuccess)
				{
					authLogin();
				}
				else
				{
					StationSearchDialog mStationSearchDialog = new StationSearchDialog(
							MeasurementActivity.this, getLayoutInflater().
							inflate(R.layout.station_search_popup2, null), pHandler);
					mStationSearchDialog.show();
				}
			}
			break;
		default:
			break;
		}		
	}	

	/**
	 * Shows the in-layout progress overlay at 0% and starts the 500 ms ticks. max_count ticks make
	 * 100%. The count starts at 1, so the first tick shows 2 of max_count.
	 */
	private void showProgressBar(int max_count) {
		CommonUtil.LogI(TAG, "showProgressBar max_count : " + max_count);
		CommonUtil.LogI(TAG, "showProgressBar TDIServiceData.getInstance().mAverage : " + TDIServiceData.getInstance().mAverage);

		mPopupProgressWindow.setVisibility(View.VISIBLE);
		mPopupProgressTextView.setText("0%");

		CommonUtil.LogW(TAG, "getSoraApi showProgressBar progressCount: " + progressCount);
		CommonUtil.LogW(TAG, "getSoraApi showProgressBar mAverage: " + TDIServiceData.getInstance().mAverage);

        progressCount = 1;
        progressMaxCount = max_count;

        mProgressDialogTimer.postDelayed(mProgressDialogData, progressdelayTime);
	}	

	/**
	 * Settings are locked while either measurement runs. pos is the 0-based grid position; the
	 * dialog receives pos + 1 together with the control, and reports the choice through
	 * pSetUpListHandler.
	 */
	private void selectSetUpList(int pos) {
		if(isMeasureRealTime) {
			Toast.makeText(ctx, getString(R.string.realtime_not_change), 
					Toast.LENGTH_SHORT).show();
		} 
		else if(isMeasureAvg) {
			Toast.makeText(ctx, getString(R.string.avg_not_change), 
					Toast.LENGTH_SHORT).show();
		} 
		else {
			mSetUpListDialog = null;
			mSetUpListDialog = new SetUpListDialog(MeasurementActivity.this, 
							getLayoutInflater().inflate(R.layout.set_up_list_dialog, null), 
							mTyface, pSetUpListHandler);

			SetupPreference pref = mPreferenceAdapter.getItem(pos);
			mSetUpListDialog.loadLayout(pos+1, pref);
			mSetUpListDialog.show();
		}
	}	

    /**
     * Resets the averaging UI: hides the progress overlay, which also stops its ticks, unchecks
     * the toggle, shows the idle icon and stops SerialClientInf's timer. It touches views, so it
     * has to run on the UI thread.
     */
    private void avgStopAction()
    {
		if(mPopupProgressWindow.getVisibility() == View.VISIBLE) {
			mPopupProgressWindow.setVisibility(View.GONE);
		}    	
    	
    	mAvgButton.setChecked(false);
    	ImageView avgIv = (ImageView) findViewById(R.id.measure_avg_iv);
    	
		if (mTheme == 0)
		{
			avgIv.setImageResource(R.drawable.black_otdr_list_point_averaging_n);
		}
		else
		{
			avgIv.setImageResource(R.drawable.otdr_list_point_averaging_n);
		}
    	
    	SerialClientInf.stopTimer();
    	
    }    

	private void shareSOR(String fromFilePath) {
		   Intent intentSend = new Intent(Intent.ACTION_SEND); 
		   intentSend.setType("application/octet-stream");
		   intentSend.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fromFilePath)); 
		   startActivity(Intent.createChooser(intentSend, getString(R.string.share_title)));	
	}
    
    /**
     * Captures the window's root view from its drawing cache and cuts off the rows above the top
     * of android.R.id.content. For example, a 1080 × 1920 cache with the content top at 72 gives a
     * 1080 × 1848 bitmap.
     */
    public Bitmap takeScreenshot() {
        View rootView = findViewById(android.R.id.content).getRootView();
        rootView.setDrawingCacheEnabled(true); 
        Bitmap bmap = rootView.getDrawingCache();  
        int contentViewTop = 
                getWindow().findViewById(android.R.id.content).getTop();        
        
        bmap = Bitmap.createBitmap(bmap, 0, contentViewTop,   
        		bmap.getWidth(), bmap.getHeight() - contentViewTop, null, true);    
        
        rootView.setDrawingCacheEnabled(false);
        return bmap;
    }    
    
    /**
     * Writes the bitmap as a quality-100 JPEG into the snapshot directory, named after the loaded
     * file or, when there is none, "LFT" or "OTDR" plus a timestamp. It then opens the name popup
     * for that file. A write error only shows a toast, and the popup still opens.
     */
    public void saveBitmap(Bitmap bitmap) {
    	
        String strName = mFileName;
        
        if(strName == null) {
			long now = System.currentTimeMillis();
			Date date = new Date(now);
			SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
			String strTime = sdfNow.format(date);  
        	
            if(mMode == MODE_MEASUREMENT_LFT) {
            	strName = "LFT " + strTime;
            }
            else {
            	strName = "OTDR " + strTime;
            }         	
        }
	    
	    mImagePath = _Global.getInstance().getSnapShotDir() + strName + ".jpg";
	    
	    File imageFile = new File(mImagePath);

	    FileOutputStream fos;	    
	    try {
	        fos = new FileOutputStream(imageFile); 
	        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos); 
	        fos.flush(); 
	        fos.close(); 
	    } catch (FileNotFoundException e) { 
	    	 DialogUtil.Toast(ctx, e.getMessage());
	    } catch (IOException e) {
	    	 DialogUtil.Toast(ctx, e.getMessage());
	    } 
	    
	    showImageSaveDialog(strName);
    } 
    
	/**
	 * For language 0 the path comes before the message; other languages put it between two
	 * strings. OK sends the JPEG through a chooser.
	 */
	private void shareChart(String fromPath) {
		String content;
		
		if (_Global.getInstance().getLanguage() == 0) {
			content = fromPath + getString(R.string.share_jpg_file);
		} else {
			content = getString(R.string.share_jpg_file)
					+ " " + fromPath + getString(R.string.share_jpg_file2); 
		}
		
		mShareDialog = new ConfirmDialog(ctx, true, content, 
				getString(R.string.str_ok), getString(R.string.str_cancel), mTyface,
			new OnClickListener() {
				public void onClick(View v) {
					_Global global = _Global.getInstance();
					global.mMp.start();
					
					Intent intentSend = new Intent(Intent.ACTION_SEND); 
					intentSend.setType("image/jpeg");
					intentSend.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fromPath)); 			
					startActivity(Intent.createChooser(intentSend, getString(R.string.share_title))); 
					
					mShareDialog.dismiss();
				}
			}, new OnClickListener() {
				public void onClick(View v) {
					_Global global = _Global.getInstance();
					global.mMp.start();
					mShareDialog.dismiss();
				}
			});
		
		mShareDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		int width = LayoutParams.MATCH_PARENT;
		int height = LayoutParams.MATCH_PARENT;
		mShareDialog.getWindow().setLayout(width, height);
		mShareDialog.setCanceledOnTouchOutside(false);
		mShareDialog.show();			
	}	

    /**
     * Sets a default marker width from the screen density, but only while
     * TDIServiceData.mMarkerWidth is still 0: 139 up to 320 dpi, 174 up to 480 dpi and 203 above.
     * setLayoutPos later replaces it with the real button width, so after that this returns at
     * once.
     */
    private void getDisplayInfo() {
        if(TDIServiceData.getInstance().mMarkerWidth != 0) {
            return;
        }
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        display = getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);
        CommonUtil.LogI(TAG, "displayMetrics.density : " + dm.density);

        CommonUtil.LogI(TAG, "deviceWidth(px) : " + width + ", deviceHeight(px) : " + height);

        int density = dm.densityDpi;
        CommonUtil.LogI(TAG, "density : " + density);

        int devicewidth = (int)(width / dm.density);
        int devicehegiht = (int)(height / dm.density);
        CommonUtil.LogI(TAG, "dipWidth(dp) : " + devicewidth + ", dipHeight(dp) : " + devicehegiht);

        // Default marker width by screen density
        if(dm.densityDpi <= 160){
            TDIServiceData.getInstance().mMarkerWidth = 139;
        } else if (dm.densityDpi <= 240) {
            TDIServiceData.getInstance().mMarkerWidth = 139;
        } else if (dm.densityDpi <= 320) {
            TDIServiceData.getInstance().mMarkerWidth = 139;
        } else if (dm.densityDpi <= 480) {
            TDIServiceData.getInstance().mMarkerWidth = 174;
        } else if (dm.densityDpi <= 560) {
            TDIServiceData.getInstance().mMarkerWidth = 203;
        } else {
            TDIServiceData.getInstance().mMarkerWidth = 203;
        }
    }

    /**
     * Loads the SOR file when needed and builds the chart and markers on the UI thread
     */
    private void initChart() {
        // File mode reloads mFilePath on every call. Other modes chart whatever mSorApi holds,
        // which is null for an empty chart.
        if(mMode == MODE_SORFILE) {
            mSorApi = null;
            mSorApi = new SORAPI();

            ByteBuffer db = mSorApi.load(mFilePath);

            mSorApi.load_rawdata(db);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removing all views also removes the previous markers' views, which is why all
                // five markers are recreated below.
                mLayout.removeAllViews();
                getDisplayInfo();
                if (!isVerNameVisible) {
                    mChartView = mOtdrChart.GetChartView(ctx, mSorApi, mChartTitle, 0.0);
                } else {
                    mChartView = mOtdrChart.GetChartView(ctx, mSorApi, "", 0.0);
                }

                ((GraphicalView) mChartView).setAfterDrawHandler(mChartDrawedHandler);
                mLayout.addView(mChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                mMarkerA = null;
                mMarkerA = new Marker();
                mMarkerB = null;
                mMarkerB = new Marker();
                mMarkerC = null;
                mMarkerC = new Marker();
                mMarkerD = null;
                mMarkerD = new Marker();
                mMarkerEvent = null;
                mMarkerEvent = new Marker();

                mMarkerA.createAndInit("A", R.drawable.select_a_button, true);
                mMarkerA.hide();
                mMarkerB.createAndInit("B", R.drawable.select_b_button, true);
                mMarkerB.hide();
                mMarkerC.createAndInit("C", R.drawable.select_c_button, true);
                mMarkerC.hide();
                mMarkerD.createAndInit("D", R.drawable.select_d_button, true);
                mMarkerD.hide();
                // The event marker has no button image and is not in marker mode, so show()
                // displays its info text instead of a button.
                mMarkerEvent.createAndInit("", 0, false);
                mMarkerEvent.hide();

                // setLayoutPos reads view widths, so it is deferred to a later main-thread
                // message, after this block returns and the new views can be laid out.
                new CountDownTimer(1, 1) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        setLayoutPos();
                    }
                }.start();
                // Runs after the markers exist, because it moves markers A and B.
                refreshSorInfo();
            }
        });
    }

    /**
     * Same as initChart, except that it passes 5.0 instead of 0.0 as GetChartView's last argument
     * and creates only the A, B and event markers, with the event marker in PON mode.
     */
    private void initPonOtdrChart() {
        if(mMode == MODE_SORFILE) {
            mSorApi = null;
            mSorApi = new SORAPI();

            ByteBuffer db = mSorApi.load(mFilePath);

            mSorApi.load_rawdata(db);
        }

        runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                mLayout.removeAllViews();

                if (!isVerNameVisible) {
                    mChartView = mOtdrChart.GetChartView(ctx, mSorApi, mChartTitle, 5.0);
                } else {
                    mChartView = mOtdrChart.GetChartView(ctx, mSorApi, "", 5.0);
                }

                ((GraphicalView) mChartView).setAfterDrawHandler(mChartDrawedHandler);
                mLayout.addView(mChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                mMarkerEvent = new Marker();
                mMarkerEvent.createAndInit("", 0, false);
                mMarkerEvent.hide();
                mMarkerEvent.setPonEvent(true);
                mMarkerA = new Marker();
                mMarkerB = new Marker();

                mMarkerB.createAndInit("B", R.drawable.select_b_button, true);
                mMarkerB.hide();
                mMarkerA.createAndInit("A", R.drawable.select_a_button, true);
                mMarkerA.hide();

                new CountDownTimer(1, 1) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        setLayoutPos();
                    }
                }.start();
                refreshSorInfo();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Fixes the chart size on the first call, pads the marker lines, and sets the chart margins
     * [top, left, right, bottom] in pixels. Top, right and bottom come from TDIServiceData's dp
     * values; left is 10 dp plus half a marker button. For example, density 2.0 and a 139 px
     * button give a left margin of 20 + 69 = 89. It then makes A–D draggable across the chart
     * width.
     */
    public void setLayoutPos() {
        int windowwidth;

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        windowwidth = size.x;

        CommonUtil.LogI(TAG, "MeasurmentActivity setLayoutPos  windowwidth = " + windowwidth);
        if(mChartWidth == 0) {
            mChartWidth = mChartView.getWidth();
            mChartHeight = mChartView.getHeight();
        }

        mMarkerA.intLinePadding();
        mMarkerB.intLinePadding();
        mMarkerC.intLinePadding();
        mMarkerD.intLinePadding();

        GraphicalView gv = (GraphicalView)mChartView;
        XYChart chart = gv.getFirstXYChart();
        XYMultipleSeriesRenderer renderer = chart.getRenderer();
        int left = mMarkerA.getButtonWidth();

        TDIServiceData.getInstance().mMarkerWidth = left;

        CommonUtil.LogI(TAG,"MeasurmentActivity setLayoutPos  left margin = " + mMarkerA.getButtonWidth());
        DisplayMetrics m = ctx.getResources().getDisplayMetrics();

        // Margins are top, left, right, bottom; left leaves room for half a marker button
        TDIServiceData.getInstance().nMarginArray = new int[]{40 , 20 , 10 , 20};
        TDIServiceData.getInstance().nMarginArray[0] =
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TDIServiceData.getInstance().mGraphMarginTop, m);
        TDIServiceData.getInstance().nMarginArray[2] =
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TDIServiceData.getInstance().mGraphMarginRight, m);
        TDIServiceData.getInstance().nMarginArray[3] =
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TDIServiceData.getInstance().mGraphMarginBottom, m);
        TDIServiceData.getInstance().nMarginArray[1] =
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, m) + left/2;

        renderer.setMargins(TDIServiceData.getInstance().nMarginArray);
        renderer.setLabelsTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, m));
        renderer.setAxisTitleTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, m));
        renderer.setLegendHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, m));
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.setYLabelsPadding(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, m));
        renderer.setYLabelsVerticalPadding(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -3, m));
        mMarkerA.setTouchListener(mChartWidth, 0);
        mMarkerB.setTouchListener(mChartWidth, 0);
        mMarkerC.setTouchListener(mChartWidth, 0);
        mMarkerD.setTouchListener(mChartWidth, 0);

        // The int literal 0 selects the pixel overload, which parks each marker at half a button
        // width. That overload does not call show(), so hidden markers stay hidden.
        mMarkerA.moveMarker(0);
        mMarkerB.moveMarker(0);
        mMarkerC.moveMarker(0);
        mMarkerD.moveMarker(0);
    }

    /**
     * Releases the device, cancels the three timer runnables so that none fires after destruction,
     * closes the popups, and unregisters the receiver after super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        clearOpticMaster();
        mLoadingDialogTimer.removeCallbacks(mLoadingDialogData);
        mProgressDialogTimer.removeCallbacks(mProgressDialogData);
        if( mWarningDialogTimer != null)
        {
            mWarningDialogTimer.removeCallbacks(mWarningDialogData);
        }
        if (mWaitWindow != null) {
            mWaitWindow.dismiss();
            mWaitWindow = null;
        }
        if(mNoResponseDialog != null) {
            mNoResponseDialog.dismiss();
            mNoResponseDialog = null;
        }

        CommonUtil.LogI(TAG, "MeasurmentActivity MeasurementResult onDestroy!");
        super.onDestroy();
        isCreated = false;
        unregisterBRReceiver();
    }

    /**
     * Runs initChart off the main thread, so in file mode the file is read in the background. The
     * chart itself is still built in initChart's runOnUiThread block.
     */
    void createThreadAndWaitDialog()
    {
        Thread t = new Thread(new Runnable() {
            public void run() {
                initChart();
            }
        });
        t.start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Each readout joins the lines of two markers. An unset marker contributes "" and suppresses
     * the pair's difference. For a set pair, the readout adds |Δx| in km, |Δy| in dB and their
     * ratio in dB/km. For example, A at 1.0 km and -5.0 dB with B at 3.0 km and -5.6 dB gives
     * 2.00000 km, 0.60000 dB and 0.300 dB/km.
     */
    private void refreshMarkerInfo() {
        String strAInfo = mMarkerA.getInfo();
        String strBInfo = mMarkerB.getInfo();
        String strCInfo = mMarkerC.getInfo();
        String strDInfo = mMarkerD.getInfo();
        double dTemp1 = 0.0f;
        double dTemp2 = 0.0f;

        String strABInfo = String.format(Locale.getDefault(), "%s%s",strAInfo,strBInfo);

        if(strAInfo.length() > 0 && strBInfo.length() > 0 ) {
            dTemp1 = Math.abs(mMarkerA.getXValue() - mMarkerB.getXValue());
            dTemp2 = Math.abs(mMarkerA.getYValue() - mMarkerB.getYValue());
            strABInfo = String.format(Locale.getDefault(), "%s|A-B| : %.5f km\n|A-B| : %.5f dB\nAttn : %.3f dB/km", strABInfo, dTemp1, dTemp2, (dTemp2/dTemp1));
        }
        mMarkInfoABView.setText(strABInfo);

        String strBCInfo = String.format(Locale.getDefault(), "%s%s",strBInfo,strCInfo);
        if(strBInfo.length() > 0 && strCInfo.length() > 0 ) {
            dTemp1 = Math.abs(mMarkerB.getXValue() - mMarkerC.getXValue());
            dTemp2 = Math.abs(mMarkerB.getYValue() - mMarkerC.getYValue());
            strBCInfo = String.format(Locale.getDefault(), "%s|B-C| : %.5f km\n|B-C| : %.5f dB\nAttn : %.3f dB/km", strBCInfo, dTemp1, dTemp2, (dTemp2 / dTemp1));
        }
        mMarkInfoBCView.setText(strBCInfo);

        String strCDInfo = String.format(Locale.getDefault(), "%s%s",strCInfo,strDInfo);
        if(strCInfo.length() > 0 && strDInfo.length() > 0 ) {
            dTemp1 = Math.abs(mMarkerC.getXValue() - mMarkerD.getXValue());
            dTemp2 = Math.abs(mMarkerC.getYValue() - mMarkerD.getYValue());
            strCDInfo = String.format(Locale.getDefault(), "%s|C-D| : %.5f km\n|C-D| : %.5f dB\nAttn : %.3f dB/km", strCDInfo, dTemp1, dTemp2, (dTemp2 / dTemp1));
        }
        mMarkInfoCDView.setText(strCDInfo);
    }

    /**
     * Maps a SORAPI event type to its label; an unknown type gives "".
     */
    private String eventToString(int eventType, int index) {
        String strRet = "";
        switch (eventType) {
            case SORAPI.REF_EVENT:
                // At index 0, a reflective event is labelled "Start" instead of
                // "Reflective".
                if(index == 0) {
                    strRet = "Start";
                    break;
                }
                strRet = "Reflective";
                break;
            case SORAPI.NON_REF_EVENT:
                strRet = "Non-reflective";
                break;
            case SORAPI.CLIPPED_EVENT:
                strRet = "Clipped";
                break;
            case SORAPI.END_EVENT:
                strRet = "End";
                break;
        }

        return strRet;
    }

    /**
     * Four lines: position in km from xValue, then the event's loss, attenuation coefficient and
     * reflectance.
     */
    private String eventInfoToString(EventType _eventType, double xValue) {
        return String.format(Locale.getDefault(), "Position : %.3fkm\nLoss : %.3fdB\nSlope : %.3fdB\nReturn Loss : %.2fdB", xValue, _eventType.getLoss(), _eventType.getAtten_coeff(), _eventType.getReflectance());
    }

        /**
         * Rebuilds the event list and the parameter grid from mSorApi. Events are listed only for
         * a saveable averaging result or a loaded file, so during real-time the list is emptied.
         * Marker A goes to event 0 and marker B to the last event, and the sample distance control
         * shows the trace's value.
         */
        private void refreshSorInfo() {
        if (mSorApi == null)
            return;
        CommonUtil.LogW("BlueTooth TAG", "refreshSorInfo mMode = " + mMode);

        ArrayList<EventInfoListData> eventArrayList = new ArrayList<EventInfoListData>();
        if (canSaveSor || mMode == MODE_SORFILE) {
            for (int i = 0; i < mSorApi.event_cnt(); i++) {
                EventType event = mSorApi.get_event(i);
                // The event start is in metres, and dividing by 1000 gives km.
                double position = event.getStart_mt() / 1000;

                // With a range of exactly 1, events beyond 1 km are left out and do not move the
                // markers.
                if (mRange == 1 && position > 1)
                    continue;

                // PON mode lists no events but still places the markers.
                if (mMode != MODE_PON_MEASUREMENT) {
                    String strTitle = eventToString(event.getEve_type(), i);
                    strTitle = i + " " + strTitle;

                    eventArrayList.add(new EventInfoListData(i, event
                            .getEve_type(), strTitle, String.format(
                            Locale.getDefault(), "%.3fkm", position),
                            String.format(Locale.getDefault(), "%.3fdB",
                                    event.getLoss()), String.format(
                                    Locale.getDefault(), "%.3fdB",
                                    event.getAtten_coeff()), String.format(
                                    Locale.getDefault(), "%.2fdB",
                                    event.getReflectance())));
                }
                if (i == 0) {
                    mMarkerA.moveMarker(position);
                } else if (i >= 1 && i == mSorApi.event_cnt() - 1) {
                    mMarkerB.moveMarker(position);
                }
                refreshMarkerInfo();
            }
        }
        mEventListData.clear();
        for (int i = 0; i < eventArrayList.size(); i++) {
            mEventListData.add(eventArrayList.get(i));
        }

        mEventInfoAdapter.notifyDataSetInvalidated();
        mEventListCount = eventArrayList.size();

        CommonUtil.LogW(TAG, "getSoraApi: refreshSorInfo() mSorApi.scan_range(): "
                + mSorApi.scan_range());
        ArrayList<TwoLineListData> parameterArrayList = new ArrayList<TwoLineListData>();

        int nIndex = 0;
        parameterArrayList.add(new TwoLineListData(nIndex++,
                "Distance(km)", doubleToString(mSorApi.end_to_end_start()
                / 1000.0)));
        parameterArrayList.add(new TwoLineListData(nIndex++,
                "Total Loss(dB)",
                doubleToString(mSorApi.end_to_end_loss())));
        parameterArrayList.add(new TwoLineListData(nIndex++,
                "Sample distance(m)", doubleToString(mSorApi
                .sample_distance())));
        parameterArrayList.add(new TwoLineListData(nIndex++, "Range(km)",
                doubleToString(mSorApi.scan_range() / 1000.0)));
        parameterArrayList.add(new TwoLineListData(nIndex++,
                "Pulse width(nsec)", String.valueOf(mSorApi.pulse_width())));
        parameterArrayList.add(new TwoLineListData(nIndex++, "Wavelength(nm)",
                String.valueOf(mSorApi.wave_length())));
        parameterArrayList.add(new TwoLineListData(nIndex++,
                "Averaging time(sec)", String.valueOf(mSorApi.aver_time())));
        parameterArrayList.add(new TwoLineListData(nIndex++,
                "Refractive index", doubleToString(mSorApi.IOR())));

        // A new adapter on every refresh, replacing the one set in commonInit.
        TwoLineAdapter mParameterAdapter = new TwoLineAdapter(
                getBaseContext(), R.layout.listview_twolinedata,
                parameterArrayList);
        mParameterGridView.setAdapter(mParameterAdapter);

        if (mSetupGridView != null && mCtrlSampleDistance != null) {
            String sampleDistance = doubleToString(mSorApi.sample_distance()) + " m";
            mCtrlSampleDistance.setValue(sampleDistance);
            setUpPreferenceChange(mCtrlSampleDistance, sampleDistance);
        }
    }

    /**
     * Three decimals in the device locale, so 0.5 gives "0.500", or "0,500" where a comma is the
     * decimal mark.
     */
    private String doubleToString(double value) {
        return String.format(Locale.getDefault(), "%.3f", value);
    }

    /**
     * Drops the trace and redraws, which leaves an empty chart and fresh, hidden markers.
     */
    private void resetChart() {
        mSorApi = null;
        initChart();
    }

    /**
     * Issues the next real-time step, one at a time through bRequstingRowdata. A count of 0 starts
     * a fresh scan. Otherwise false asks for a repeat, and true requests the raw data for the
     * window now visible on the chart. An exception raises mRealTimeErrorCount and stores
     * "[errors/frames] message" in mAlertMessage; pHandler does nothing for 1919, so it reaches
     * only the log.
     */
    private void processRealTime(boolean isRowData) {
        try {
            canSaveSor = false;
            if (bRequstingRowdata) {
                return;
            }
            bRequstingRowdata = true;
            if (mRealTimeMeasureCount == 0) {
                SerialClientInf.processRealTime();
            } else {
                if (isRowData == false) {
                    SerialClientInf.processRepeatRealTime();
                } else {
                    // Waits 100 ms before reading the axis range. When this is called from
                    // tdiReceiver, it runs on the main thread.
                    Thread.sleep(100);
                    XYChart xychart = ((GraphicalView) mChartView)
                            .getFirstXYChart();
                    XYMultipleSeriesRenderer renderer = xychart.getRenderer();
                    double min = renderer.getXAxisMin();
                    double max = renderer.getXAxisMax();

                    // Converts the visible km range to sample indices as km / metres per sample ×
                    // 1000. For example, an axis from 2.0 to 5.0 km with 0.5 m per sample gives
                    // start 4000 and end 10000 + 2 = 10002. Both are then clamped to 1 to 12800.
                    int start = (int) (min / mSorApi.sample_distance() * 1000);
                    int end = (int) (max / mSorApi.sample_distance() * 1000)+2;

                    if (start < 1) {
                        start = 1;
                    }

                    if (end > 12800) {
                        end = 12800;
                    }
                    startIndexForSorApi = start;
                    endIndexForSorApi = end;
                    CommonUtil.LogW(TAG, "processRealTime true");
                    CommonUtil.LogW(TAG, "processRealTime startIndexForSorApi = "
                            + startIndexForSorApi);
                    CommonUtil.LogW(TAG, "processRealTime endIndexForSorApi = "
                            + endIndexForSorApi);
                    scanRealTimeResult(start, end);
                }
            }
        } catch (Exception e) {
            mRealTimeErrorCount++;
            mAlertMessage = String.format(Locale.getDefault(), "[%d/%d] %s",
                    mRealTimeErrorCount, mRealTimeMeasureCount, e.getMessage());
            pHandler.sendEmptyMessage(1919);
            CommonUtil.LogE(TAG, "MeasurmentActivity " + mAlertMessage);
        }
    }

    /**
     * Pushes the settings read from the device into the controls. A range of 1 or more is shown as
     * an integer string (10.0 gives "10") to match the list values, and a smaller one as it is
     * (0.5 gives "0.5"). An averaging time of 0 becomes 5. A value missing from a list control
     * ends the screen through setUpPreferenceChange.
     */
    private void setParameterInfo() {
        if (mAutoRange) {
            setUpPreferenceChange(mCtrlRange, "Auto");
        } else {
            String value;
            if (mRange >= 1)
                value = String.valueOf((int) mRange);
            else
                value = String.valueOf(mRange);
            setUpPreferenceChange(mCtrlRange, value);
        }
        setUpPreferenceChange(mCtrlWaveLength, String.valueOf(mWaveLength));
        setUpPreferenceChange(mCtrlPulseWidth, String.valueOf(mPulseWidth));
        if (mAverage == 0) {
            mAverage = 5;
        }
        setUpPreferenceChange(mCtrlAvgTime, String.valueOf(mAverage));
        // The free-text controls need both setValue and the summary, because setUpPreferenceChange
        // only writes the summary for them.
        mCtrlReflectThr.setValue(String.valueOf(mRefThreshold));
        setUpPreferenceChange(mCtrlReflectThr, String.valueOf(mRefThreshold));
        mCtrlNonReflectThr.setValue(String.valueOf(mNonRefThreshold));
        setUpPreferenceChange(mCtrlNonReflectThr,
                String.valueOf(mNonRefThreshold));
        mCtrlEndThr.setValue(String.valueOf(mEndRefThreshold));
        setUpPreferenceChange(mCtrlEndThr, String.valueOf(mEndRefThreshold));
        mCtrlRefractiveIndex.setValue(String.valueOf(mIOR));
        setUpPreferenceChange(mCtrlRefractiveIndex, String.valueOf(mIOR));

        mCtrlSampleDistance.setValue("0.000 m");
        setUpPreferenceChange(mCtrlSampleDistance, "0.000 m");
    }

    /**
     * Copies the controls into the fields and TDIServiceData before a scan. "Auto" turns auto
     * range on and leaves mRange and mSettingRange as they were. Text that is not numeric makes
     * the parse calls throw NumberFormatException.
     */
    private void getParameterInfo() {
        if (mCtrlRange.getValue().equals("Auto")) {
            mAutoRange = true;
            TDIServiceData.getInstance().mAutoRange = true;

        } else {
            mAutoRange = false;
            TDIServiceData.getInstance().mAutoRange = false;
            mRange = Double.parseDouble(mCtrlRange.getValue());
            TDIServiceData.getInstance().mSettingRange = mRange;
        }
        mWaveLength = Integer.parseInt(mCtrlWaveLength.getValue());
        TDIServiceData.getInstance().mWaveLength = mWaveLength;
        mPulseWidth = Integer.parseInt(mCtrlPulseWidth.getValue());
        TDIServiceData.getInstance().mPulseWidth = mPulseWidth;
        mAverage = Integer.parseInt(mCtrlAvgTime.getValue());
        TDIServiceData.getInstance().mAverage = mAverage;
        mRefThreshold = Double.parseDouble(mCtrlReflectThr.getValue());
        TDIServiceData.getInstance().mRefThreshold = mRefThreshold;
        mNonRefThreshold = Double.parseDouble(mCtrlNonReflectThr.getValue());
        TDIServiceData.getInstance().mNoRefThreshold = mNonRefThreshold;
        mEndRefThreshold = Double.parseDouble(mCtrlEndThr.getValue());
        TDIServiceData.getInstance().mEndRefThreshold = mEndRefThreshold;
        mIOR = Double.parseDouble(mCtrlRefractiveIndex.getValue());
        TDIServiceData.getInstance().mIOR = mIOR;
    }

    /**
     * Lets the user rename the JPEG just written to mImagePath. OK renames it within the snapshot
     * directory, adds it to the gallery and offers sharing; an empty name only shows a toast and
     * keeps the popup open. Cancel deletes the file.
     */
    public void showImageSaveDialog(String strTime) {
        mInputText.setText(strTime);
        mInputOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	_Global.getInstance().mMp.start();
                String strName = mInputText.getText().toString();
                if (strName.length() == 0) {
                    Toast.makeText(ctx, getString(R.string.input_filename),
                            Toast.LENGTH_SHORT).show();
                } else {
                    strName += ".jpg";
                    String strNewPath = _Global.getInstance().getSnapShotDir()
                            + strName;
                    File existFile = new File(mImagePath);
                    if (existFile.exists()) {
                        // When the rename fails, the popup stays open and the old file stays in
                        // place.
                        if (existFile.renameTo(new File(strNewPath)) == false) {
                            DialogUtil.MessageBoxNew(ctx, true,
                                    getString(R.string.save_failed_rename),
                                    mTyface);
                        } else {
                            File file = new File(strNewPath);
                            if (file.exists()) {
                                CommonUtil.addImageToGallery(strNewPath, ctx);
                                shareChart(strNewPath);
                            } else {
                                DialogUtil
                                        .MessageBoxNew(
                                                ctx,
                                                true,
                                                getString(R.string.save_failed_filename),
                                                mTyface);
                            }
                            mInputWindow.dismiss();
                        }
                    } else {
                        DialogUtil.MessageBoxNew(ctx, true,
                                getString(R.string.save_failed_tempfile),
                                mTyface);
                    }
                }
            }
        });
        mInputCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	_Global.getInstance().mMp.start();
                File existFile = new File(mImagePath);
                if (existFile != null && existFile.exists()) {
                    existFile.delete();
                }
                mInputWindow.dismiss();
            }
        });
        mInputWindow.showAtLocation(mInputWindowView, Gravity.CENTER, 0, 0);
    }

    /**
     * Offers "LFT" or "OTDR" plus a timestamp as the SOR file name. OK writes mSorApi with
     * make_rawdata into the SOR directory and then checks that the file exists. An empty name only
     * shows a toast.
     */
    public void showSorsaveDialog() {
        if (canSaveSor && mSorApi != null) {
            long now = System.currentTimeMillis();
            Date date = new Date(now);
            SimpleDateFormat sdfNow = new SimpleDateFormat(
                    "yyyy-MM-dd HH-mm-ss");
            String strTime = sdfNow.format(date);
            // Mode 3 names start with "LFT", all others with "OTDR". The timestamp has no colons,
            // which some storage refuses in file names.
            if (mMode == MODE_MEASUREMENT_LFT) {
                strTime = "LFT " + strTime;
            } else {
                strTime = "OTDR " + strTime;
            }
            mInputText.setText(strTime);
            mInputOkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	_Global.getInstance().mMp.start();
                    String strName = mInputText.getText().toString();
                    if (strName.length() == 0) {
                        Toast.makeText(ctx,
                                getString(R.string.input_filename),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        strName += ".sor";

                        String strFullPath = _Global.getInstance().getSorDir()
                                + strName;

                        mSorApi.save(strFullPath, mSorApi.make_rawdata());
                        File file = new File(strFullPath);
                        if (file.exists()) {
                            DialogUtil.MessageBoxNew(ctx, true,
                                    getString(R.string.save_complete), mTyface);
                        } else {
                            DialogUtil
                                    .MessageBoxNew(
                                            ctx,
                                            true,
                                            getString(R.string.save_failed_filename),
                                            mTyface);
                        }
                        mInputWindow.dismiss();
                    }
                }
            });
            mInputCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	_Global.getInstance().mMp.start();
                    mInputWindow.dismiss();
                }
            });
            mInputWindow.showAtLocation(mInputWindowView, Gravity.CENTER, 0, 0);
        } else {
            DialogUtil.MessageBoxNew(ctx, true,
                    getString(R.string.after_avg_save), mTyface);
        }
    }

    /**
     * Requests raw samples from start to end after adjusting the window. A start of 0 with an end
     * from 0 to 40 is widened to end 41. Short ranges cap the end at 3200 for 1 km, 1600 for 0.5
     * km and 320 for 0.1 km. Frame 0 uses getRawData and later frames use getRawDataRepeat.
     */
    private void scanRealTimeResult(int start, int end) {
        if (start == 0 && (end >=0&&end<=40)) {
            end = 41;
        }
        
        // Cap the end index for the short ranges
        if (TDIServiceData.getInstance().mRange == 1) {
            if (end > 3200) {
                end = 3200;
            }
        } else if (TDIServiceData.getInstance().mRange == 0.5) {
            if (end > 1600) {
                end = 1600;
            }
        } else if (TDIServiceData.getInstance().mRange == 0.1) {
            if (end > 320) {
                end = 320;
            }
        }

        // rawList is emptied before the request, so this request starts from an empty list.
        if (TDIServiceData.getInstance().rawList == null) {
            TDIServiceData.getInstance().rawList = new ArrayList<>();
        } else {
            TDIServiceData.getInstance().rawList.clear();
        }

        if (mRealTimeMeasureCount == 0) {
            SerialClientInf.getRawData(start, end);
        } else {
            SerialClientInf.getRawDataRepeat(start, end);
        }
    }

    /**
     * Same as the two-argument form with a new SORAPI.
     */
    private SORAPI getSoraApi(int start) {
        SORAPI sor = new SORAPI();
        return getSoraApi(start, sor);
    }

    /**
     * Fills sor from TDIServiceData: sample distance COFF = 299792.458 / (realtime_hz / 1000 × IOR
     * × 2), the range in metres, wavelength, pulse width, averaging time and a "ForceStartIdx"
     * extra. It then trims rawList to the requested window and adds each point as
     * realtime_max_entry minus the raw value. For example, realtime_hz 100000 and IOR 1.5 give
     * 299792.458 / 300 ≈ 999.31.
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

        // The data begins at the 256-sample block that holds start, so the offset of start into
        // that block is removed from the front. For example, start 300 gives real_start 256 and
        // remove_cnt 44. A start of 0 or 1 removes nothing.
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

        int rawDataCnt = TDIServiceData.getInstance().rawList.size();
        CommonUtil.LogW("TAG", "getSoraApi: 2. rawDataCnt: " + rawDataCnt);
        ArrayList<Integer> arrList = new ArrayList<Integer>();
        for (int j = 0; j < rawDataCnt; j++) {
            arrList.add(TDIServiceData.getInstance().rawList.get(j));
        }
        // realtime_max_entry keeps the highest raw value seen across frames, so every frame is
        // inverted about the same level and the trace does not jump between frames.
        // Collections.max needs a list with at least one value.
        int max_entry = Collections.max(arrList);
        if (TDIServiceData.getInstance().realtime_max_entry < max_entry) {
            TDIServiceData.getInstance().realtime_max_entry = max_entry;
        }
        CommonUtil.LogW("BlueTooth TAG", "max_entry: " + max_entry + " realtime_max_entry: "
                + TDIServiceData.getInstance().realtime_max_entry + " rawDataCnt: " + rawDataCnt);

        for (int j = 0; j < rawDataCnt; j++) {
            int nTemp = TDIServiceData.getInstance().realtime_max_entry - TDIServiceData.getInstance().rawList.get(j);
            // Each point is stored as its distance below that level, cast to short.
            sor.add_point((short) Math.abs(nTemp));
        }
        arrList.clear();
        return sor;
    }

    /**
     * Returns false, so every !isConnection() branch runs.
     */
    private boolean isConnection() {
        return false;
    }



    /**
     * Listens for every action that tdiReceiver handles. An exception from registration is only
     * logged.
     */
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

            registerReceiver(tdiReceiver, intentFilter);
        } catch (Exception e) {
            CommonUtil.LogE(TAG, "" + e);
        }
    }


    /**
     * Called from onDestroy. An exception, such as for a receiver that was never registered, is
     * only logged.
     */
    private void unregisterBRReceiver() {
        try {
            unregisterReceiver(tdiReceiver);
        } catch (Exception e) {
            CommonUtil.LogE(TAG, "" + e);
        }
    }

    /**
     * Starts the raw data transfer of an averaging result. It chooses the sample window for the
     * range and empties the three shared lists. Range 1 gives 0 to 4266, 0.5 gives 0 to 2133, 0.1
     * gives 0 to 426, and any other range 0 to 12800. If averaging was stopped, it stops the scan
     * and reports the stop instead.
     */
    private void getSorComplete() {

        int start = 0;
        int end = 0;
        int max_point_cnt = 12800;
        if (TDIServiceData.getInstance().mRange == 1) {
            start = 0;
            end = max_point_cnt / 3;
        } else if (TDIServiceData.getInstance().mRange == 0.5) {
            start = 0;
            end = 4266 / 2;
        } else if (TDIServiceData.getInstance().mRange == 0.1) {
            start = 0;
            end = 2133 / 5;
        } else {
            start = 0;
            end = max_point_cnt;
        }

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
     * Empties eventList before requesting event data, so the request starts from an empty list.
     */
    private void getEventData() {
        if (TDIServiceData.getInstance().eventList == null) {
            TDIServiceData.getInstance().eventList = new ArrayList<Integer>();
        } else {
            TDIServiceData.getInstance().eventList.clear();
        }
        SerialClientInf.getEventData(0);
    }

    /**
     * Empties eventPonList before the PON event request, so the request starts from an empty list.
     */
    private void getPonOtdrEvent() {
        if (TDIServiceData.getInstance().eventPonList == null) {
            TDIServiceData.getInstance().eventPonList = new ArrayList<Integer>();
        } else {
            TDIServiceData.getInstance().eventPonList.clear();
        }
        SerialClientInf.getPonOtdrEvent();
    }


    /**
     * Turns the shared lists into a new SORAPI and shows it. COFF = 299792.458 / (mFreqHz × IOR ×
     * 2) is the sample distance, and it also turns event sample indices into positions. Points are
     * inverted about this trace's own maximum. The method then either draws an intermediate trace
     * and asks the device to continue, or marks the final trace saveable, draws it and stops.
     */
    private void processAvg() {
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
        // Unlike real-time, the maximum is taken from this trace alone; rawList needs at least one
        // value.
        int max_entry = Collections.max(arrList);

        for (int j = 0; j < rawDataCnt; j++) {
            int nTemp = max_entry - TDIServiceData.getInstance().rawList.get(j);
            sor.add_point((short) Math.abs(nTemp));
        }

        int evInfoCount = 0;
        // eventList holds five ints per event: event position, start and end sample indices, loss
        // in thousandths of a dB, and the type character. eventListData holds three per event. For
        // example, a start of 1000 with COFF 0.5 gives start_mt 500, and a loss of 250 gives 0.25
        // dB.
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
                        ev.setStart_mt(value * COFF);
                        break;
                    case 2: // end mt
                        ev.setEnd_mt(value * COFF);
                        break;
                    case 3: // loss
                        ev.setLoss(value * 0.0010000000474974513);
                        break;
                    case 4: // eventType
                        char eventType = (char) value;
                        // 'E' maps to END_EVENT and 'N' to NON_REF_EVENT; every other code,
                        // including 'R' and 'S', maps to REF_EVENT.
                        switch (eventType) {
                            case 'E':
                                ev.setEve_type(SORAPI.END_EVENT);
                                break;
                            case 'N':
                                ev.setEve_type(SORAPI.NON_REF_EVENT);
                                break;
                            case 'R':
                                ev.setEve_type(SORAPI.REF_EVENT);
                                break;
                            case 'S':
                                ev.setEve_type(SORAPI.REF_EVENT);
                                break;
                            default:
                                ev.setEve_type(SORAPI.REF_EVENT);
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
        // The end-to-end distance and loss are taken as the service stored them.
        double total_distance = TDIServiceData.getInstance().total_distance;
        double total_loss = TDIServiceData.getInstance().total_loss;
        sor.end_to_end_start(total_distance);
        sor.end_to_end_loss(total_loss);

        mSorApi = null;
        mSorApi = sor;

        // A stop during the transfer discards the run: the new trace is kept in mSorApi but not
        // drawn.
        if (!isMeasureAvg) {
            isMeasureAvgShow = false;
            _Global.getInstance().scanStop();
            mWaitWindow.dismiss();
            mLoadingDialogTimer.removeCallbacks(mLoadingDialogData);
            DialogUtil.MessageBoxNew(ctx, true, getString(R.string.avg_stopped), mTyface);
            avgStopAction();
        } else {
            // Intermediate trace: drawn, then the device is asked to continue. canSaveSor stays
            // false, so refreshSorInfo lists no events yet.
            if (isMeasureAvgShow) {
                initChart();

                CommonUtil.LogW(TAG, "MJW TDI_ACTION_RESPONSE_AVG_MEASURE_GETRAWDATA_COMPLTE isMeasureAvgShow == true");
                SerialClientInf.processMeasureAvgContinue();
            } else {
                // canSaveSor is set before initChart, so refreshSorInfo, which initChart runs,
                // fills the event list.
                canSaveSor = true;
                isMeasureAvg = false;
                initChart();
                CommonUtil.LogW(TAG, "MJW TDI_ACTION_RESPONSE_AVG_MEASURE_GETRAWDATA_COMPLTE isMeasureAvgShow == false");
                _Global.getInstance().scanStop();
                avgStopAction();
            }
            isMeasureAvgShow = false;
        }
    }




    /**
     * Closes any wait window and replaces any earlier head-unit warning with a new one that only
     * OK closes.
     */
    private void showSFPSeparatePopup() {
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
        sfpSeprateDialog.setCanceledOnTouchOutside(false);
        sfpSeprateDialog.show();
    }


    /**
     * Never consumes a touch, so the event keeps its normal path.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Built once. The theme only decides its colours when it is first built.
     */
    private void initAuthWaitWindow() {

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
            mAuthWaitWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mAuthWaitWindow.setOutsideTouchable(true);
            mAuthWaitWindow.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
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




    /**
     * Opens a new manual login dialog that reports through pHandler, closing any earlier one.
     */
    private void loginDialog() {
        if (mLoginDialog != null) {
            mLoginDialog.dismiss();
            mLoginDialog = null;
        }

        mLoginDialog = new LoginDialog(ctx, getLayoutInflater().inflate(R.layout.login_dialog, null), pHandler, true);
        mLoginDialog.show();
    }

    /**
     * Without the auth app installed, offers its download page, which finishes this task, or
     * manual login. With the app installed, asks before starting the token request 50 ms later.
     */
    private void authLogin(){
        Intent serverLink = getPackageManager().getLaunchIntentForPackage("com.cyrivan.smartwork.neosoauth");
            // check whether the auth app is installed
            if (serverLink == null) {

                if(mWaitWindow!=null&&mWaitWindow.isShowing())mWaitWindow.dismiss();
                if(authDialog!=null){authDialog.dismiss();authDialog = null;}

                authDialog = new ConfirmDialog(
                        ctx,
                        true,
                        getString(R.string.str_install_app),
                        getString(R.string.str_ok),
                        getString(R.string.str_close),
                        _Global.getInstance().mTyface,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                _Global.getInstance().mMp.start();
                                authDialog.dismiss();
                                authDialog = null;
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://auth-app.example/Home/downLoad"));
                                ctx.startActivity(intent);
                                finishAffinity();
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                _Global.getInstance().mMp.start();
                                authDialog.dismiss();
                                authDialog = null;
                                loginDialog();
                            }
                        }
                );

                authDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                authDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                authDialog.setCanceledOnTouchOutside(false);
                authDialog.show();
            }else {

                if(authDialog!=null){authDialog.dismiss();authDialog = null;}
                authDialog = new ConfirmDialog(
                        ctx,
                        true,
                        "통합 인증 앱 으로\n로그인 하시겠습니까?",
                        getString(R.string.str_ok),
                        getString(R.string.str_close),
                        _Global.getInstance().mTyface,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                _Global.getInstance().mMp.start();
                                authDialog.dismiss();
                                authDialog = null;
                                mAuthWatingDelayTimer.postDelayed(mAuthWatingDelayData,50);
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                _Global.getInstance().mMp.start();
                                authDialog.dismiss();
                                authDialog = null;
                                loginDialog();
                            }
                        }
                );

                authDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                authDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                authDialog.setCanceledOnTouchOutside(false);
                authDialog.show();
            }
    }

    /**
     * Login results from ServerManager. errorState 0 marks the login successful; any other value
     * clears the stored user ID and name. Other request types are ignored.
     */
    @Override
    public void onListener(ServerRequest serverRequest,JSONObject jsonRecv,int errorState) {

        Log.w(TAG, "onListener request:"+serverRequest.getRequestType());

        if( serverRequest.getRequestType() == ServerHeader.eRequestType.R_LOGIN ||
                serverRequest.getRequestType() == ServerHeader.eRequestType.R_LOGIN_AUTH) {

            if(errorState==0) {
                Log.w(TAG, "onListener ServerData.getInstance().userName: "+ServerData.getInstance().userName);
                ServerData.getInstance().isLoginSuccess = true;
                pHandler.sendEmptyMessage(7979);
                DialogUtil.Toast(ctx, "Login Success");
            }else {
                ServerManager.getInstance().setUserID("");
                ServerData.getInstance().userName="";
                DialogUtil.Toast(ctx, "Login Failed result = "+ errorState);
            }
        }
    }

    // Manage marker
    class Marker {
        /**
         * Each marker is three views added to mLayout: a button, a line image padded left to the
         * marker's x, and an info text. mChartValue holds the chart x in km and y in dB, and an x
         * of -99999999999.0 means unset. Pixel positions count from mLayout's left edge and are
         * offset by MINUS_LEFT.
         */
        private ImageButton mMarker;
        private ImageView mMarkerLine;
        private boolean isInitPadding = false;


        private double[] mChartValue = new double[2];
        private String mName = "";
        private int mStartXPosition = 0;

        /**
         * Pixel x of the line, which toRealPointX converts to a chart value. moveMarker(int) keeps
         * it on the button's centre.
         */
        private int mMarkerLineX = 0;

        /**
         * 10 dp in pixels, set in createAndInit.
         */
        private int MINUS_LEFT = 0;
        private int MARKER_TOP_MARGIN = 0;

        private TextView mInfoTextView = null;

        private boolean mIsMarkerMode = true;

        private boolean mIsVisible = false;

        /**
         * Index of the event this marker labels, or -1 when none is marked.
         */
        private int mEventIndex = -1;

        private boolean mIsPonEvent = false;


        /**
         * Must run before any other Marker method, since it creates every view those methods use.
         * The button, its line and the info text are added to mLayout here.
         */
        public void createAndInit(String name, int markerButtonResId, boolean isMarkerMode) {
            mName = name;
            mIsMarkerMode = isMarkerMode;

            mMarker = null;

            mMarker = new ImageButton(ctx);
            mMarker.setBackgroundColor(Color.TRANSPARENT);

            // marker 객체를 메인 화면에 추가
            if (markerButtonResId != 0 ) mMarker.setImageResource(markerButtonResId);
            mLayout.addView(mMarker, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            mMarkerLine = null;

            mMarkerLine = new ImageView(ctx);

            if(mIsMarkerMode)
                mMarkerLine.setImageDrawable(getResources().getDrawable(R.drawable.marker_line));
            else
                mMarkerLine.setImageDrawable(getResources().getDrawable(R.drawable.event_line));
            mLayout.addView(mMarkerLine, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            MINUS_LEFT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                    ctx.getResources().getDisplayMetrics());

            mInfoTextView = null;
            mInfoTextView = new TextView(ctx);

            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            mInfoTextView.setLayoutParams(param);
            mInfoTextView.setBackgroundColor(Color.parseColor("#00000000"));
            mInfoTextView.setTextColor(Color.parseColor("#ff0000"));
            mInfoTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            mInfoTextView.setTypeface(mTyface);
            mLayout.addView(mInfoTextView,param);

            reset();


        }

        /**
         * PON markers sit 15 px lower, a value used by the margins in intLinePadding and
         * moveMarker.
         */
        public void setPonEvent(boolean bPon) {
            mIsPonEvent = bPon;

            if(mIsPonEvent) MARKER_TOP_MARGIN = 15;
        }

        public int getEventIndex() {
            return mEventIndex;
        }

        public void setEventInfo(String info, int eventIndex) {

            mInfoTextView.setText(info);
            mEventIndex = eventIndex;
        }

        public void setEventIndex(int eventIndex) {
            mEventIndex = eventIndex;
        }

        public void setYValue(double yValue) {
            mChartValue[1] = yValue;
        }

        public double getXValue() {
            return mChartValue[0];
        }


        public double getYValue() {
            return mChartValue[1];
        }

        /**
         * Lets the button be dragged sideways. Down and up return false, so the ImageButton's own
         * handling consumes them and the moves of that gesture keep arriving here. Each move
         * clamps the raw screen x, moves the marker, and reads the chart x under the line and the
         * y of the first point at or after it, or 0.0 if there is none.
         */
        public void setTouchListener(final int windowWidth, final int startWith) {

            mStartXPosition = startWith;

            final View.OnTouchListener listener = new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int x_cord=0;
                    double realXValue = 0.0;

                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN:
                            return false;
                        case MotionEvent.ACTION_UP:
                            return false;

                        case MotionEvent.ACTION_MOVE:
                            x_cord = (int) event.getRawX();

                            CommonUtil.LogI("Chart", String.format(Locale.getDefault(), "1 x_cord : %d", x_cord));

                            if (x_cord < startWith) {
                                x_cord = startWith;
                            }
                            // For example, window 1000, button 60 and MINUS_LEFT 20 cap x at 1000
                            // - 30 - 20 = 950.
                            if (x_cord > windowWidth - mMarker.getWidth() / 2 - MINUS_LEFT) {
                                x_cord = windowWidth - mMarker.getWidth() / 2 - MINUS_LEFT;

                                CommonUtil.LogI("Chart", String.format(Locale.getDefault(), "2 x_cord : %d", x_cord));
                            }

                            if (x_cord < mMarker.getWidth() / 2)
                                x_cord = mMarker.getWidth() / 2;

                            CommonUtil.LogI("Chart", String.format(Locale.getDefault(), "3 x_cord : %d", x_cord));

                            CommonUtil.LogI("Chart", String.format(Locale.getDefault(), "fromStartWith : %d", startWith));
                            CommonUtil.LogI("Chart", String.format(Locale.getDefault(), "fromWindowWidth : %d", windowWidth));

                            CommonUtil.LogI("Chart", String.format(Locale.getDefault(), "mMarker.getWidth() / 2 : %d", mMarker.getWidth() / 2));

                            CommonUtil.LogI("Chart", String.format(Locale.getDefault(), "MarkerX : %d", x_cord - startWith + mMarker.getWidth() / 2));

                            moveMarker(x_cord - mStartXPosition);

                            CommonUtil.LogI("Chart", String.format(Locale.getDefault(), "mMarkerLineX : %d", mMarkerLineX));

                            GraphicalView chartView = (GraphicalView) mChartView;

                            XYChart chart = ((GraphicalView) mChartView).getFirstXYChart();

                            XYSeries series = chart.getDataset().getSeriesAt(0);

                            realXValue = chartView.toRealPointX(mMarkerLineX);

                            double realYValue = 0.0;

                            for (int i = 0; i < series.getItemCount(); i++) {
                                if (series.getX(i) >= realXValue) {
                                    realYValue = series.getY(i);
                                    break;
                                }
                            }

                            mChartValue[0] = realXValue;
                            mChartValue[1] = realYValue;

                            mMarkerLine.setVisibility(View.VISIBLE);

                            refreshMarkerInfo();

                            break;
                    }

                    return true;
                }
            };

            mMarker.setOnTouchListener(listener);
        }


        /**
         * Sets both values to the sentinels, which also empties getInfo, and hides the marker.
         */
        public void reset() {
            mChartValue[0] = -99999999999.0;
            mChartValue[1] = 99999999999.0;

            hide();
        }

        /**
         * Initial placement at the left: the button at its top margin, the line below it at its
         * centre, and the info text half way down the chart. It repeats on later calls until the
         * chart width is known, because widths and heights read 0 before layout.
         */
        public void intLinePadding() {
            if(!isInitPadding) {
                ViewGroup.MarginLayoutParams markerParams = new ViewGroup.MarginLayoutParams(mMarker.getLayoutParams());
                markerParams.setMargins(0, MARKER_TOP_MARGIN , 0, 0);
                mMarker.setLayoutParams(new FrameLayout.LayoutParams(markerParams));

                mMarkerLineX = mMarker.getWidth() / 2 + MINUS_LEFT;

                mMarkerLine.setPadding(mMarkerLineX,MARKER_TOP_MARGIN+mMarker.getHeight(), 0, 0);


                ViewGroup.MarginLayoutParams infoParams = new ViewGroup.MarginLayoutParams(mMarker.getLayoutParams());
                infoParams.setMargins(mMarkerLineX,
                        mChartHeight / 2, 0, 0);
                mInfoTextView.setLayoutParams(new FrameLayout.LayoutParams(infoParams));
                mInfoTextView.setGravity(Gravity.CENTER_VERTICAL);

                if(mChartWidth!=0)isInitPadding = true;
            }
        }

        public int getMakerButtonHeight() {
            return mMarker.getHeight();
        }

        /**
         * Two lines per marker, such as "A : 1.50000 km" then "A : -5.20000 dB". Empty while x is
         * the sentinel.
         */
        public String getInfo() {
            return getXValue() == -99999999999.0 ? "" : String.format(Locale.getDefault(),
                    "%s : %.5f km\n%s : %.5f dB\n",
                    mName, getXValue(),
                    mName, getYValue());
        }

        /**
         * Scans pixels from half a button to the chart width for the first one whose chart x
         * reaches the marker's x. It returns that pixel less MINUS_LEFT, so moveMarker(int), which
         * adds MINUS_LEFT back, puts the line on it. Returns -1 when the value lies beyond the
         * chart.
         */
        public int findPosition() {

            int nStartX = mMarker.getWidth() / 2;
            int nEndX = mChartWidth;
            double realXValue = 0.0;

            GraphicalView chartView = (GraphicalView) mChartView;

            for (int i = nStartX; i < nEndX; i++) {

                realXValue = chartView.toRealPointX(i);

                if (realXValue >= getXValue()) {
                    CommonUtil.LogI("Chart", String.format(Locale.getDefault(), "[findPosition] %d %f %f", i, realXValue, getXValue()));

                    CommonUtil.LogI("Chart", String.format(Locale.getDefault(), "[findPosition] return %d", i + MINUS_LEFT));

                    return i - MINUS_LEFT;
                }
            }

            return -1;
        }

        /**
         * Re-places a visible, set marker after the axis range has changed. Within half a button
         * width of the right edge it parks at the right; at or left of the axis minimum it parks
         * at the left, with the line hidden in both cases. Otherwise it goes to the pixel
         * findPosition reports. For example, axis 0 to 50 km, chart 1000 px and button 60 px give
         * a margin of 30 / 1000 × 50 = 1.5 km, so x ≥ 48.5 parks right.
         */
        public void checkMakerPosition() {
            double dChartRange = 0.0;
            double dPercent = 0.0;

            XYChart chart = ((GraphicalView) mChartView).getFirstXYChart();
            XYMultipleSeriesRenderer renderer = chart.getRenderer();

            CommonUtil.LogI("Chart", "[checkMakerPosition]");

            if (getXValue() != -99999999999.0 && mIsVisible) {

                dChartRange = renderer.getXAxisMax() - renderer.getXAxisMin();


                dPercent = (mMarker.getWidth() / 2.0 / mChartWidth) * dChartRange;

                if (getXValue() >= renderer.getXAxisMax() - dPercent) {

                    CommonUtil.LogI("Chart", String.format(Locale.getDefault(), "[checkMakerPosition] moveRightest getXValue = %f", getXValue()));

                    moveRightest();

                } else if (getXValue() <= renderer.getXAxisMin()) { // 왼쪽 보다 작게 움직였을때

                    CommonUtil.LogI("Chart", String.format(Locale.getDefault(), "[checkMakerPosition] moveLeftest getXValue = %f", getXValue()));

                    moveLeftest();
                } else {

                    CommonUtil.LogI("Chart", String.format(Locale.getDefault(), "[checkMakerPosition] getXValue = %f", getXValue()));

                    mMarkerLine.setVisibility(View.VISIBLE);

                    int nPosition = findPosition();


                    CommonUtil.LogI("Chart", String.format(Locale.getDefault(), "[checkMakerPosition] nPosition = %d", nPosition));
                    moveMarker(nPosition);
                }
            }
        }

        // x 값을 기반으로 이동
        public void moveMarker(double fromX) {
            // Sets the chart x and takes y from mOtdrChart at that x, then shows the marker. The
            // button and line are not moved here; checkMakerPosition, run from
            // mChartDrawedHandler, does that.
            mChartValue[0] = fromX;
            mChartValue[1] =  mOtdrChart.getRealYValue(fromX);


            CommonUtil.LogI("Chart", String.format(Locale.getDefault(), "[moveMarker] fromX = %f)", fromX));

            CommonUtil.LogI("Chart", String.format(Locale.getDefault(), "[moveMarker] mChartValue[0] = %f)", mChartValue[0]));
            CommonUtil.LogI("Chart", String.format(Locale.getDefault(), "[moveMarker] mChartValue[1] = %f)", mChartValue[1]));

            show();

        }

        // x 좌표를 기반으로 이동

        public void moveMarker(int nOffsetX) {

            CommonUtil.LogI("Chart", String.format(Locale.getDefault(), "[moveMarker] before fromX = %d)", nOffsetX));

            if (nOffsetX < mMarker.getWidth() / 2)
                nOffsetX = mMarker.getWidth() / 2;
            else if (nOffsetX >= mChartView.getWidth())
                nOffsetX = nOffsetX - mMarker.getWidth() / 2;

            CommonUtil.LogI("Chart", String.format(Locale.getDefault(), "[moveMarker] after fromX = %d)", nOffsetX));

            ViewGroup.MarginLayoutParams markerParams = new ViewGroup.MarginLayoutParams(mMarker.getLayoutParams());
            int leftPadding = nOffsetX - mMarker.getWidth() / 2 + MINUS_LEFT;

            CommonUtil.LogW("Chart","moveMarker left = "+leftPadding);

            markerParams.setMargins(leftPadding, MARKER_TOP_MARGIN, 0, 0);

            mMarker.setLayoutParams(new FrameLayout.LayoutParams(markerParams));

            mMarkerLineX = MINUS_LEFT + nOffsetX;

            mMarkerLine.setPadding(mMarkerLineX,MARKER_TOP_MARGIN+ mMarker.getHeight() , 0, 0);



            // A marker with info text hides it and re-centres it on the line one main-thread
            // message later, when the text's width can be read after layout.
            if (mInfoTextView.getText().length() > 0) {

                mInfoTextView.setVisibility(View.INVISIBLE);

                CountDownTimer countDownTimer = new CountDownTimer(1, 1) {

                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        CommonUtil.LogW(TAG,"MeasurmentActivity onFinish");
                        CommonUtil.LogW(TAG,"MeasurmentActivity mInfoTextView.getWidth() = "+mInfoTextView.getWidth());
                        CommonUtil.LogW(TAG,"MeasurmentActivity mChartHeight = "+mChartHeight);


                        mInfoTextView.setVisibility(View.VISIBLE);


                        ViewGroup.MarginLayoutParams infoParams = new ViewGroup.MarginLayoutParams(mMarker.getLayoutParams());
                        infoParams.setMargins(mMarkerLineX - mInfoTextView.getWidth() / 2,
                                mChartHeight / 2, 0, 0);
                        mInfoTextView.setLayoutParams(new FrameLayout.LayoutParams(infoParams));
                        mInfoTextView.setGravity(Gravity.CENTER_HORIZONTAL);

                    }
                };
                countDownTimer.start();
            }
        }

        /**
         * The value lies left of the visible range, so the button is parked at the edge without a
         * line.
         */
        public void moveLeftest() {
            moveMarker(0);
            mMarkerLine.setVisibility(View.INVISIBLE);
        }

        /**
         * The value lies at or past the right of the visible range, so the button is parked at the
         * edge without a line.
         */
        public void moveRightest() {
            moveMarker(mChartView.getWidth());
            mMarkerLine.setVisibility(View.INVISIBLE);
        }

        /**
         * With mIsVisible false, checkMakerPosition skips this marker.
         */
        public void hide() {
            mMarker.setVisibility(View.INVISIBLE);
            mMarkerLine.setVisibility(View.INVISIBLE);
            mInfoTextView.setVisibility(View.INVISIBLE);
            mIsVisible = false;
        }

        /**
         * Shows the line in both cases. Marker mode shows the button, and the event marker shows
         * its info text instead.
         */
        public void show() {
            mMarkerLine.setVisibility(View.VISIBLE);

            if (mIsMarkerMode)
                mMarker.setVisibility(View.VISIBLE);
            else
                mInfoTextView.setVisibility(View.VISIBLE);

            mIsVisible = true;
        }

        public int getButtonWidth() {
            return mMarker.getWidth();
        }

        public boolean isVisible() {
            return mIsVisible;
        }
    }
}
