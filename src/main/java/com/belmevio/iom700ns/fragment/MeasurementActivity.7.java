package com.belmevio.iom700ns.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns.chart.OTDRChart;
import com.belmevio.iom700ns.server.I_Server;
import com.belmevio.iom700ns.service.TDIServiceData;
import com.belmevio.iom700ns.util.CommonUtil;
import com.obbetec.fnms2.sor.ByteBuffer;
import com.obbetec.fnms2.sor.EventType;
import com.obbetec.fnms2.sor.SORAPI;
import java.util.Locale;

import org.achartengine.GraphicalView;
import org.achartengine.chart.XYChart;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class MeasurementActivity extends    Activity
                                            implements
                                            View.OnTouchListener,
                                            I_Server{
    private static final String TAG = MeasurementActivity.class.getSimpleName();

    public static boolean isCreated = false;

    boolean isVerNameVisible;

    private Context ctx = null;

    private SORAPI       mSorApi    =   null;
    private String  mFilePath   =   "";
    private String  mChartTitle =   "";

    private int     mMode       =   0;
    private FrameLayout mLayout  = null;
    private View        mChartView = null;
    private OTDRChart   mOtdrChart = null;

    int                 mChartWidth = 0;
    int                 mChartHeight = 0;

    private Marker      mMarkerEvent    =   null;
    private Marker      mMarkerA        =   null;
    private Marker      mMarkerB        =   null;
    private Marker      mMarkerC        =   null;
    private Marker      mMarkerD        =   null;

    private TextView    mMarkInfoABView  = null;
    private TextView    mMarkInfoBCView = null;
    private TextView    mMarkInfoCDView = null;

    private PopupWindow mWaitWindow = null;

    private ConfirmDialog           mNoResponseDialog;

    private Handler     mWarningDialogTimer = new Handler();
    private Handler     mLoadingDialogTimer	= new Handler();
    private Handler     mProgressDialogTimer = new Handler();

    private void getDisplayInfo() {
        // mMarkerWidth lives in a process-wide singleton. Once any screen has set it, the density
        // lookup is skipped.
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
        // Only mode 1 reloads the SOR file, and it does so on the calling worker thread. Other
        // modes reuse whatever mSorApi already holds.
        if(mMode == 1) {
            mSorApi = null;
            mSorApi = new SORAPI();

            ByteBuffer db = mSorApi.load(mFilePath);

            mSorApi.load_rawdata(db);
        }
        // View and marker work must happen on the UI thread, because this method is entered from a
        // background thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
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
                mMarkerEvent.createAndInit("", 0, false);
                mMarkerEvent.hide();

                new CountDownTimer(1, 1) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        // Deferred through a 1 ms timer so setLayoutPos runs in a later UI
                        // message, after the chart view added above has had a chance to be
                        // measured. Called inline, getWidth would still return 0.
                        setLayoutPos();
                    }
                }.start();
                refreshSorInfo();
            }
        });
    }

    private void initPonOtdrChart() {
        if(mMode == 1) {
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

                // Only the event marker and markers A and B are recreated here. C and D keep their
                // earlier objects, yet setLayoutPos and refreshMarkerInfo still use them.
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
     * Sizes the chart margins and text from dp values, then attaches the markers' touch handling
     * to the cached chart width and puts each marker back at position 0.
     */
    public void setLayoutPos() {
        int windowwidth;

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        windowwidth = size.x;

        CommonUtil.LogI(TAG, "MeasurmentActivity setLayoutPos  windowwidth = " + windowwidth);
        // The chart size is cached once. Later rebuilds keep the first size, and it is read again
        // only while the cached width is still 0.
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

        // Storing the button width here makes getDisplayInfo return early from now on, so the
        // density table only seeds the value before the first layout.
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
        // Left margin is 10 dp plus half a marker button, so a marker at the origin is not
        // clipped. At density 2.0 with a 139 px button: 20 + 69 = 89 px.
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

        mMarkerA.moveMarker(0);
        mMarkerB.moveMarker(0);
        mMarkerC.moveMarker(0);
        mMarkerD.moveMarker(0);
    }

    @Override
    protected void onDestroy() {
        clearOpticMaster();
        // Pending timer callbacks are removed so none of them fires against a destroyed activity.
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
        // The static flag is shared by all instances. It is cleared only after the superclass
        // teardown.
        isCreated = false;
        unregisterBRReceiver();
    }

    void createThreadAndWaitDialog()
    {
        // initChart runs on its own thread so that loading the SOR file does not block the UI
        // thread. The thread ends once the chart build has been posted.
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

    private void refreshMarkerInfo() {
        String strAInfo = mMarkerA.getInfo();
        String strBInfo = mMarkerB.getInfo();
        String strCInfo = mMarkerC.getInfo();
        String strDInfo = mMarkerD.getInfo();
        double dTemp1 = 0.0f;
        double dTemp2 = 0.0f;

        // The default locale sets the decimal separator, so some locales print a comma.
        String strABInfo = String.format(Locale.getDefault(), "%s%s",strAInfo,strBInfo);

        // The distance, loss and attenuation lines are appended only when both markers report
        // non-empty info. Otherwise the view shows just the two info strings joined together.
        if(strAInfo.length() > 0 && strBInfo.length() > 0 ) {
            dTemp1 = Math.abs(mMarkerA.getXValue() - mMarkerB.getXValue());
            dTemp2 = Math.abs(mMarkerA.getYValue() - mMarkerB.getYValue());
            // Attenuation is loss divided by distance. With A at 1.2 km / -3.0 dB and B at 3.7 km
            // / -3.5 dB, this gives 2.5 km, 0.5 dB and 0.200 dB/km.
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

    private String eventToString(int _Event, int _cnt) {
        String strRet = "";
        switch (_Event) {
            case 2:		// Reflective
                // When the count is 0, a reflective event is labelled "Start" instead of
                // "Reflective".
                if(_cnt == 0) {
                    strRet = "Start";
                    break;
                }
                strRet = "Reflective";
                break;
            case 1:		// Non-reflective
                strRet = "Non-reflective";
                break;
            case 3:		// Clipped
                strRet = "Clipped";
                break;
            case 0:		// End
                strRet = "End";
                break;
        }

        // Codes not listed above return an empty string.
        return strRet;
    }

    private String eventInfoToString(EventType _eventType, double xValue) {
        // The Slope line prints the event's attenuation coefficient, and the Return Loss line
        // prints its reflectance.
        String strFormat = String.format(Locale.getDefault(), "Position : %.3fkm\nLoss : %.3fdB\nSlope : %.3fdB\nReturn Loss : %.2fdB", xValue, _eventType.getLoss(), _eventType.getAtten_coeff(), _eventType.getReflectance());
        return strFormat;
    }
}
