package com.belmevio.iom700ns.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.Toast;
import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns._Global;
import com.belmevio.iom700ns.adapter.EventInfoListAdapter;
import com.belmevio.iom700ns.adapter.TwoLineAdapter;
import com.belmevio.iom700ns.data.EventInfoListData;
import com.belmevio.iom700ns.data.SetupPreference;
import com.belmevio.iom700ns.data.TwoLineListData;
import com.belmevio.iom700ns.server.I_Server;
import com.belmevio.iom700ns.service.SerialClientInf;
import com.belmevio.iom700ns.service.TDIServiceData;
import com.belmevio.iom700ns.util.CommonUtil;
import com.belmevio.iom700ns.util.DialogUtil;
import com.obbetec.fnms2.sor.EventType;
import com.obbetec.fnms2.sor.SORAPI;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.achartengine.GraphicalView;
import org.achartengine.chart.XYChart;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class MeasurementActivity extends Activity implements
        View.OnTouchListener, I_Server {
    private static final String TAG = MeasurementActivity.class.getSimpleName();

        private void refreshSorInfo() {
        if (mSorApi == null)
            return;
        CommonUtil.LogW("BlueTooth TAG", "refreshSorInfo mMode = " + mMode);

        ArrayList<EventInfoListData> eventArrayList = new ArrayList<EventInfoListData>();
        // Events are listed only after a result that may be saved, or in mode 1. Otherwise the
        // list is emptied below.
        if (canSaveSor || mMode == 1) {
            for (int i = 0; i < mSorApi.event_cnt(); i++) {
                EventType event = mSorApi.get_event(i);
                // start_mt is divided by 1000, so 2350 gives 2.350 km. Later range checks use this
                // km value.
                double position = (double) event.getStart_mt() / 1000;

                // At range 1, events past 1 km are skipped. They add no row and move no marker.
                if (mRange == 1 && position > 1)
                    continue;

                // Mode 2 shows no event rows, but markers are still placed.
                if (mMode != 2) {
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
                // Marker A goes to event 0. Marker B goes to the last event only when there are at
                // least two, so a single event never moves B.
                if (i == 0) {
                    mMarkerA.moveMarker(position);
                } else if (i >= 1 && i == mSorApi.event_cnt() - 1) {
                    mMarkerB.moveMarker(position);
                }
                refreshMarkerInfo();
            }
        }
        // The existing list is refilled rather than replaced, so the adapter keeps its reference.
        mEventListData.clear();
        for (int i = 0; i < eventArrayList.size(); i++) {
            mEventListData.add(eventArrayList.get(i));
        }

        mEventInfoAdapter.notifyDataSetInvalidated();
        mEventListCount = eventArrayList.size();

        CommonUtil.LogW(TAG, "getSoraApi: refreshSorInfo() mSorApi.scan_range(): "
                + mSorApi.scan_range());
        ArrayList<TwoLineListData> parameterArrayList = new ArrayList<TwoLineListData>();

        // Rows appear in the order added; nIndex gives each its position.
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
                "Pulse width(nsec)", Integer.valueOf(mSorApi.pulse_width())
                .toString()));
        parameterArrayList.add(new TwoLineListData(nIndex++, "Wavelength(nm)",
                Integer.valueOf(mSorApi.wave_length()).toString()));
        parameterArrayList.add(new TwoLineListData(nIndex++,
                "Averaging time(sec)", Integer.valueOf(mSorApi.aver_time())
                .toString()));
        parameterArrayList.add(new TwoLineListData(nIndex++,
                "Refractive index", doubleToString(mSorApi.IOR())));

        TwoLineAdapter mParameterAdapter = new TwoLineAdapter(
                getBaseContext(), R.layout.listview_twolinedata,
                parameterArrayList);
        mParameterGridView.setAdapter(mParameterAdapter);

        // The sample distance control is updated only once the setup views exist.
        if (mSetupGridView != null && mCtrlSampleDistance != null) {
            String sa = doubleToString(mSorApi.sample_distance()) + " m";
            mCtrlSampleDistance.setValue(sa);
            setUpPreferenceChange(mCtrlSampleDistance, sa);
        }
    }

    /**
     * Uses the device locale, so the decimal separator may be a comma, for example "1,500". Values
     * written with String.valueOf always use a dot.
     */
    private String doubleToString(double value) {
        return String.format(Locale.getDefault(), "%.3f", value);
    }

    private void resetChart() {
        // With mSorApi null, refreshSorInfo returns immediately until a new result is set.
        mSorApi = null;
        initChart();
    }

    private void processRealTime(boolean isRowData) {
        try {
            canSaveSor = false;
            // Only one raw-data request runs at a time; later calls return until the flag is
            // cleared. Saving is disabled either way because canSaveSor was reset first.
            if (bRequstingRowdata) {
                return;
            }
            bRequstingRowdata = true;
            // The first measurement uses the plain request and later ones use the repeat variants.
            if (mRealTimeMeasureCount == 0) {
                SerialClientInf.processRealTime();
            } else {
                if (isRowData == false) {
                    SerialClientInf.processRepeatRealTime();
                } else {
                    Thread.sleep(100);
                    XYChart xychart = ((GraphicalView) mChartView)
                            .getFirstXYChart();
                    XYMultipleSeriesRenderer renderer = xychart.getRenderer();
                    double min = renderer.getXAxisMin();
                    double max = renderer.getXAxisMax();

                    // Converts the chart's X bounds to sample indices by dividing by the sample
                    // distance in metres after scaling by 1000, so the bounds are treated as km.
                    // For example, min 2 km at 0.5 m spacing gives 4000; end gets 2 extra samples.
                    int unit = (int) (min / mSorApi.sample_distance() * 1000);
                    int end = (int) (max / mSorApi.sample_distance() * 1000)+2;

                    // Start is clamped to at least 1, so the start == 0 branch in
                    // scanRealTimeResult is never taken from this path.
                    if (unit < 1) {
                        unit = 1;
                    }

                    if (end > 12800) {
                        end = 12800;
                    }
                    startIndexForSorApi = unit;
                    endIndexForSorApi = end;
                    CommonUtil.LogW(TAG, "processRealTime true");
                    CommonUtil.LogW(TAG, "processRealTime startIndexForSorApi = "
                            + startIndexForSorApi);
                    CommonUtil.LogW(TAG, "processRealTime endIndexForSorApi = "
                            + endIndexForSorApi);
                    scanRealTimeResult(unit, end);
                }
            }
        } catch (Exception e) {
            // Builds the text "[errors/measurements] message", for example "[2/5] timeout". It is
            // set before the message is posted so the handler sees the new text.
            mRealTimeErrorCount++;
            mAlertMessage = String.format(Locale.getDefault(), "[%d/%d] %s",
                    mRealTimeErrorCount, mRealTimeMeasureCount, e.getMessage());
            pHandler.sendEmptyMessage(1919);
            CommonUtil.LogE(TAG, "MeasurmentActivity " + mAlertMessage);
        }
    }

    private void setParameterInfo() {
        if (mAutoRange) {
            setUpPreferenceChange(mCtrlRange, "Auto");
        } else {
            String value;
            // Ranges of 1 and above are shown as whole numbers, such as "100". Smaller ones keep
            // their decimals, such as "0.5".
            if (mRange >= 1)
                value = String.valueOf((int) mRange);
            else
                value = String.valueOf(mRange);
            setUpPreferenceChange(mCtrlRange, value);
        }
        setUpPreferenceChange(mCtrlWaveLength, String.valueOf(mWaveLength));
        setUpPreferenceChange(mCtrlPulseWidth, String.valueOf(mPulseWidth));
        // An average of 0 is replaced by 5 before it is shown.
        if (mAverage == 0) {
            mAverage = 5;
        }
        setUpPreferenceChange(mCtrlAvgTime, String.valueOf(mAverage));
        mCtrlReflectThr.setValue(String.valueOf(mRefThreshold));
        setUpPreferenceChange(mCtrlReflectThr, String.valueOf(mRefThreshold));
        mCtrlNonReflectThr.setValue(String.valueOf(mNonRefThreshold));
        setUpPreferenceChange(mCtrlNonReflectThr,
                String.valueOf(mNonRefThreshold));
        mCtrlEndThr.setValue(String.valueOf(mEndRefThreshold));
        setUpPreferenceChange(mCtrlEndThr, String.valueOf(mEndRefThreshold));
        mCtrlRefractiveIndex.setValue(String.valueOf(mIOR));
        setUpPreferenceChange(mCtrlRefractiveIndex, String.valueOf(mIOR));

        // Shows zero until refreshSorInfo fills in the real sample distance.
        mCtrlSampleDistance.setValue("0.000 m");
        setUpPreferenceChange(mCtrlSampleDistance, "0.000 m");
    }

    /**
     * Each value is copied into the TDIServiceData instance as well. Non-numeric control text
     * throws NumberFormatException partway through, leaving earlier fields already updated.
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
     * Renames the temporary image at mImagePath into the snapshot directory as name + ".jpg".
     * Listeners are reassigned on each call because the same popup also serves the SOR dialog.
     */
    public void showImageSaveDialog(String strTime) {
        mInputText.setText(strTime);
        mInputOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	_Global.getInstance().mMp.start();
                String strName = mInputText.getText().toString();
                // An empty name keeps the popup open.
                if (strName.length() == 0) {
                    Toast.makeText(ctx, getString(R.string.input_filename),
                            Toast.LENGTH_SHORT).show();
                } else {
                    strName += ".jpg";
                    String strNewPath = _Global.getInstance().getSnapShotDir()
                            + strName;
                    File existFile = new File(mImagePath);
                    if (existFile.exists()) {
                        // A failed rename or missing temp file also keeps the popup open. After a
                        // successful rename it closes even if the new file cannot be found.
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
                // Cancelling deletes the temporary image.
                if (existFile != null && existFile.exists()) {
                    existFile.delete();
                }
                mInputWindow.dismiss();
            }
        });
        mInputWindow.showAtLocation(mInputWindowView, Gravity.CENTER, 0, 0);
    }

    public void showSorsaveDialog() {
        // Saving is offered only for a result that may be saved and has data.
        if (canSaveSor && mSorApi != null) {
            long now = System.currentTimeMillis();
            Date date = new Date(now);
            SimpleDateFormat sdfNow = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            String strTime = sdfNow.format(date);
            // Mode 3 names start with "LFT", all others with "OTDR". The timestamp contains
            // colons.
            if (mMode == 3) {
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
                        // Success is judged only by whether the file exists after saving. The
                        // popup closes in both cases.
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

    private void scanRealTimeResult(int start, int end) {
        // A request starting at 0 always asks for at least 41 samples.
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

        // Earlier samples are dropped before each request so new data never mixes with old.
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

    private SORAPI getSoraApi(int start) {
        // Each call analyses into a new SORAPI instance.
        SORAPI sor = new SORAPI();
        return getSoraApi(start, sor);
    }

    private Context ctx = null;
    private Typeface mTyface;
    /**
     * Mode values 1, 2 and 3 change event listing and file naming.
     */
    private int mMode = 0;
    private int mWaveLength = 1550;
    private int mPulseWidth = 1000;
    /**
     * Treated as km: compared with event positions in km and with the caps for 1, 0.5 and 0.1.
     */
    private double mRange = 100;
    private int mAverage = 10;
    private double mRefThreshold = 1.0;
    private double mNonRefThreshold = 1.0;
    private double mEndRefThreshold = 5.0;
    private double mIOR = 1.46;
    private String mAlertMessage = "";

    private GridView mSetupGridView;
    private GridView mParameterGridView;
    private SetupPreference mCtrlWaveLength;
    private SetupPreference mCtrlPulseWidth;
    private SetupPreference mCtrlRange;
    private SetupPreference mCtrlAvgTime;
    private SetupPreference mCtrlReflectThr;
    private SetupPreference mCtrlNonReflectThr;
    private SetupPreference mCtrlEndThr;
    private SetupPreference mCtrlRefractiveIndex;
    private SORAPI mSorApi;
    private Marker mMarkerA;
    private Marker mMarkerB;

    private ArrayList<EventInfoListData> mEventListData;
    private EventInfoListAdapter mEventInfoAdapter;
    private int mEventListCount = 0;

    boolean mAutoRange = false;
    boolean canSaveSor = false;

    int mRealTimeMeasureCount = 0;
    int mRealTimeErrorCount = 0;
    String mImagePath = null;
    private View mChartView;

    private SetupPreference mCtrlSampleDistance;
    
    /**
     * Set while a raw-data request is pending.
     */
    boolean bRequstingRowdata = false;
    
    /**
     * The last sample window requested, with start at least 1 and end at most 12800.
     */
    int startIndexForSorApi = 0;
    int endIndexForSorApi = 0;
    
    private PopupWindow mInputWindow = null;
    private View mInputWindowView = null;
    private EditText mInputText = null;
    private Button mInputCancelButton = null;
    private Button mInputOkButton = null;

}
