package com.belmevio.iom700ns.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns.adapter.EventInfoListAdapter;
import com.belmevio.iom700ns.adapter.HorizontalListView;
import com.belmevio.iom700ns.adapter.PreferenceAdapter;
import com.belmevio.iom700ns.chart.OTDRChart;
import com.belmevio.iom700ns.data.EventInfoListData;
import com.belmevio.iom700ns.data.SetupPreference;
import com.belmevio.iom700ns.server.I_Server;
import com.belmevio.iom700ns.server.ServerData;
import com.belmevio.iom700ns.util.CommonUtil;
import com.belmevio.iom700ns.util.DialogUtil;
import com.obbetec.fnms2.sor.SORAPI;
import java.util.ArrayList;
import java.util.Comparator;

import org.achartengine.GraphicalView;
import org.achartengine.chart.XYChart;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class MeasurementActivity extends Activity implements View.OnTouchListener, I_Server{

    /**
     * Values stored in mMode to select how this screen behaves.
     */
    public static final int MODE_MEASUREMENT = 0;
    public static final int MODE_SORFILE = 1;
    public static final int MODE_PON_MEASUREMENT = 2;
    public static final int MODE_MEASUREMENT_LFT = 3;

    private static final String TAG_CURRENT = "MeasurmentActivity ";
    private static final String TAG = MeasurementActivity.class.getSimpleName();
    private Context ctx = null;
    private FrameLayout mLayout;
    private View mChartView;
    private OTDRChart mOtdrChart;

    public static boolean isCreated = false;
    public static Handler DoHandler = null;
    boolean isVerNameVisible;
    private Button mTogleEventList, mTogleParameter, mTogleSetup, mTogleSave;

    private ImageView mSelectMenuIv;

    private LinearLayout mMarkInfoView;
    private TextView mMarkInfoABView, mMarkInfoBCView, mMarkInfoCDView;
    int mABInfoXpos = 0;

    private Button mMarkerTopButton;
    private Marker mMarkerA, mMarkerB, mMarkerC, mMarkerD;
    private Marker mMarkerEvent;
    private int mMarkerMode = 0;

    private String mFilePath = "";
    private String mFileName = "";
    private String mChartTitle = "";
    private int mMode = 0;

    private GridView mParameterGridView;
    private GridView mSetupGridView;
    private SetUpListDialog mSetUpListDialog;

    private int mWaveLength = 1550;
    private int mPulseWidth = 1000;
    private double mRange = 100.0;
    private int mAverage = 10;
    private double mRefThreshold = 1.0;
    private double mNonRefThreshold = 1.0;
    private double mEndRefThreshold = 5.0;
    private double mIOR = 1.46;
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
    private SetupPreference mCtrlWaveLength;
    private SetupPreference mCtrlPulseWidth;
    private SetupPreference mCtrlRange;
    private SetupPreference mCtrlAvgTime;
    private SetupPreference mCtrlReflectThr;
    private SetupPreference mCtrlNonReflectThr;
    private SetupPreference mCtrlEndThr;
    private SetupPreference mCtrlRefractiveIndex;
    private SetupPreference mCtrlSampleDistance;

    private ConfirmDialog mShareDialog;
    private ConfirmDialog mUsbDialog;
    private ConfirmDialog mSaveSelectionDialog;
    private ConfirmDialog mOtdrWarnningDialog;
    private ConfirmDialog mNoResponseDialog;
    private LoginDialog mLoginDialog;

    private Typeface mTyface;

    private int mTheme = -1;



    private ConfirmDialog sfpSeprateDialog;



    private SORAPI mSorApi;



    boolean mAutoRange = false;
    boolean isMeasureRealTime = false;
    boolean isMeasureAvg = false;
    boolean isMeasureAvgShow = false;
    boolean canSaveSor = false;

    int mTimerCount = 0;
    int mRealTimeMeasureCount = 0;
    int mRealTimeErrorCount = 0;
    /**
     * Set when the activity object is built, not when real-time measurement starts.
     */
    long mRealTimeClock = System.currentTimeMillis();



    ViewGroup.MarginLayoutParams mMargin = null;
    int mChartWidth = 0;
    int mChartHeight = 0;

    Thread mRealTimeThread = null;
    Thread mKeepOnOpticMasterThread = null;
    Thread mAvgThread = null;


    boolean isClearOpticMaster = false;

    int mFinishCode = -1;


    String mImagePath = null;

    boolean bRequstingRowdata = false;
    int startIndexForSorApi = 0;
    int endIndexForSorApi = 0;
    long mGap1 = 0L;
    long mNowRealTime = 0L;

    private boolean isPonEventUseDistance = false;

    private int mSpecWaveLength = 0;
    private char mSpecPulseWidth = '\0';

    private boolean bIsPonEvent = false;



    private PopupWindow mWaitWindow = null;
    private View mWaitWindowView = null;
    private TextView mWaitWindowTextView = null;

    private PopupWindow mInputWindow = null;
    private View mInputWindowView = null;
    private EditText mInputText = null;
    private Button mInputCancelButton = null;
    private Button mInputOkButton = null;

    private boolean bIsRetrunOtdrMode = false;


    private int warningDelayTime = 3000;
    private int mWarningType = 0;
    private Handler mWarningDialogTimer = new Handler();
    /**
     * This runnable works as a small state machine on mWarningType. With 0 it shows the warning,
     * switches to 1 and runs again after warningDelayTime (3000 ms). With 1 the second run only
     * dismisses that warning and stops. With 2 or 3 it dismisses any warning and then toggles
     * real-time or averaging measurement.
     */
    private Runnable mWarningDialogData = new Runnable() {
        @Override
        public void run() {

            if (mOtdrWarnningDialog != null && mOtdrWarnningDialog.isShowing()) {
                mOtdrWarnningDialog.dismiss();
            }

            // Clearing pending runs before any repost keeps at most one run queued, so repeated
            // posts cannot stack timers.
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
     * If the wait window is still open after loadingdelayTime (5000 ms), this assumes the device
     * never answered and shows the no-response popup. mWaitWindow must already exist, because it
     * is used without a null check.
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
    /**
     * Nothing here resets this counter, so it must be set back to 0 before each new progress run,
     * or the display starts part-way.
     */
    private int progressCount = 0;
    private int progressMaxCount = 10;
    private Handler mProgressDialogTimer = new Handler();
    /**
     * This runnable fakes progress in steps of 100 / progressMaxCount percent every
     * progressdelayTime ms. For example, with count 3 of 10 it shows 30%, and it reaches 100%
     * after about 5 s. It stops rescheduling at 100%, or as soon as the popup is no longer
     * visible.
     */
    private Runnable mProgressDialogData = new Runnable() {
        @Override
        public void run() {

            if (mPopupProgressWindow.getVisibility() == View.VISIBLE) {

                mProgressDialogTimer.removeCallbacks(mProgressDialogData);

                progressCount++;
                // Integer division truncates, so 7 of 10 gives 70 and 1 of 3 would give 33.
                int totalProgress = (100 * progressCount) / progressMaxCount;

                if (totalProgress >= 100) {
                    totalProgress = 100;
                } else {
                    mProgressDialogTimer.postDelayed(mProgressDialogData, progressdelayTime);
                }

                mPopupProgressTextView.setText(new StringBuilder(String.valueOf(totalProgress)).append("%").toString());

                CommonUtil.LogW(TAG, "getSoraApi mProgressDialogData progressCount: " + progressCount);
            }
        }
    };


    private Handler pSetUpListHandler = new Handler() {
        public void handleMessage(Message msg) {
            // msg.obj must be a SetupPreference for every message sent here. The cast runs before
            // the switch, so even unhandled codes fail on another type.
            SetupPreference tmpPreference = (SetupPreference) msg.obj;

            switch (msg.what) {
                case 1:
                    setUpPreferenceChange(mCtrlWaveLength, tmpPreference.getValue());
                    break;
                // Codes 9 and 10 reuse the pulse width and range controls of codes 2 and 3.
                case 2:
                case 9:
                    setUpPreferenceChange(mCtrlPulseWidth, tmpPreference.getValue());
                    break;
                case 3:
                case 10:
                    setUpPreferenceChange(mCtrlRange, tmpPreference.getValue());
                    break;
                case 4:
                    setUpPreferenceChange(mCtrlAvgTime, tmpPreference.getValue());
                    break;
                // Only the threshold and refractive index choices (5 to 8) close the list dialog.
                // Choices 1 to 4 leave it open.
                case 5:
                    setUpPreferenceChange(mCtrlReflectThr, tmpPreference.getValue());
                    mSetUpListDialog.dismiss();
                    break;
                case 6:
                    setUpPreferenceChange(mCtrlNonReflectThr, tmpPreference.getValue());
                    mSetUpListDialog.dismiss();
                    break;
                case 7:
                    setUpPreferenceChange(mCtrlEndThr, tmpPreference.getValue());
                    mSetUpListDialog.dismiss();
                    break;
                case 8:
                    setUpPreferenceChange(mCtrlRefractiveIndex, tmpPreference.getValue());
                    mSetUpListDialog.dismiss();
                    break;
            }
        }
    };

    private Comparator<String> cmpAsc = new Comparator<String>() {
        // 오름차 순으로 정렬하는 Comparator[오름차순]
        @Override
        public int compare(String arg0, String arg1) {
            return arg0.compareTo(arg1);
        }
    };


    private Handler mChartDrawedHandler = new Handler(){
        @Override
        public void handleMessage(final Message msg){

            CommonUtil.LogI("Chart", "mChartDrawedHandler Call mMode = " + mMode);


            // Only 2899 is handled. Once the chart is drawn, every marker re-checks its position
            // against the new axes before the A/B/C/D info is refreshed, so all five markers must
            // already exist.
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

    private Handler pHandler = new Handler() {
        public void handleMessage(final Message msg) {

            if (0 == msg.what) {

            } else if (msg.what == 1002) {
                setParameterInfo();
            } else if (msg.what == 1003) {
                DialogUtil.MessageBoxNew(ctx, true, getString(R.string.failed_parameter), mTyface);
            } else if (msg.what == 1818) {
                // An empty mAlertMessage falls back to the generic error text, so clear it after
                // use or an old message is shown again.
                if (mAlertMessage.length() == 0) {
                    DialogUtil.MessageBoxNew(ctx, true, getString(R.string.error_occurred), mTyface);
                } else {
                    DialogUtil.MessageBoxNew(ctx, true, mAlertMessage, mTyface);
                }
            } else if (msg.what == 1919 || msg.what == 1234) {

            } else if (msg.what == 3636) {
                clearOpticMaster();
            } else if (msg.what == 7777) {
                // Message 7777 clears the same state as 3636 and also asks the user to restart the
                // app.
                clearOpticMaster();
                DialogUtil.MessageBoxNew(ctx, true, getString(R.string.again_app), mTyface);
            }  else if (msg.what == 9999) {
                // Message 9999 is shown only once a chart view exists. A null obj would be
                // displayed as the text "null".
                if (mChartView != null)
                    DialogUtil.MessageBoxNew(ctx, true, msg.obj + "", mTyface);
            } else if (msg.what == 7979) {

            } else if (msg.what == 6501) {
                // Codes 6501 and 6502 both rebuild the chart title from the station name, with a
                // fixed text when the name is empty. mChartView must be a GraphicalView here.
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

}
