package com.belmevio.iom700ns.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns._Global;
import com.belmevio.iom700ns.chart.OTDRChart;
import com.belmevio.iom700ns.server.I_Server;
import com.belmevio.iom700ns.server.ServerData;
import com.belmevio.iom700ns.server.ServerHeader;
import com.belmevio.iom700ns.server.ServerManager;
import com.belmevio.iom700ns.server.ServerRequest;
import com.belmevio.iom700ns.util.CommonUtil;
import com.belmevio.iom700ns.util.DialogUtil;
import java.util.Locale;

import org.achartengine.GraphicalView;
import org.achartengine.chart.XYChart;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.json.JSONObject;

public class MeasurementActivity extends Activity implements View.OnTouchListener, I_Server {

    private static final String TAG = MeasurementActivity.class.getSimpleName();
    private Context ctx = null;

    private Typeface mTyface;

    private View mChartView;
    private OTDRChart mOtdrChart;

    //chart view
    private FrameLayout mLayout;

    int mChartWidth=0;
    int mChartHeight =0;

    private PopupWindow mWaitWindow = null;
    private Handler  mAuthWatingDelayTimer = new Handler();
    private ConfirmDialog authDialog = null;

    /**
     * Any previous dialog is dismissed before a new one is built, so only one auth dialog is ever
     * held in authDialog.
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
                                // Opening the download page closes every activity in this task.
                                finishAffinity();
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                _Global.getInstance().mMp.start();
                                authDialog.dismiss();
                                authDialog = null;
                                // Declining either prompt falls back to the in-app login dialog.
                                loginDialog();
                            }
                        }
                );

                // Full-screen, transparent window, so the dialog layout draws its own backdrop.
                authDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                authDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                // Touches outside the dialog do not dismiss it; one of the two buttons must be
                // pressed.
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
                                // Waits 50 ms after dismissing before the next step runs.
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

    @Override
    public void onListener(ServerRequest serverRequest,JSONObject jsonRecv,int errorState) {

        Log.w(TAG, "onListener request:"+serverRequest.getRequestType());

        // Both plain and auth-app logins share this result handling. Other request types are
        // ignored.
        if( serverRequest.getRequestType() == ServerHeader.eRequestType.R_LOGIN ||
                serverRequest.getRequestType() == ServerHeader.eRequestType.R_LOGIN_AUTH) {

            // Only errorState 0 counts as success. Any other value clears the stored user id and
            // name so no half-logged-in state remains.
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
        private ImageButton mMarker;
        private ImageView mMarkerLine;
        private boolean isInitPadding = false;


        /**
         * Index 0 is the X value in km, index 1 the Y value in dB, as shown by getInfo().
         */
        private double[] mChartValue = new double[2];
        private String mName = "";
        private int mStartXPosition = 0;

        private int mMarkerLineX = 0;

        private int MINUS_LEFT = 0;
        private int MARKER_TOP_MARGIN = 0;

        private TextView mInfoTextView = null;

        private boolean mIsMarkerMode = true;

        private boolean mIsVisible = false;

        private int mEventIndex = -1;

        private boolean mIsPonEvent = false;


        /**
         * Must run before any other Marker method, since it creates every view those methods use.
         * The button and info text are added to mLayout here.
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

            // 10 dp converted to pixels. It is used as a fixed horizontal shift between the button
            // and its line.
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

            // New markers start unset and hidden.
            reset();


        }

        public void setPonEvent(boolean bPon) {
            mIsPonEvent = bPon;

            // Only true sets the margin. Passing false leaves any earlier 15 in place.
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
         * windowWidth and startWith are screen pixels and bound where the marker may be dragged.
         */
        public void setTouchListener(final int windowWidth, final int startWith) {

            mStartXPosition = startWith;

            final View.OnTouchListener listener = new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int x_cord=0;
                    double realXValue = 0.0;

                    switch (event.getAction()) {

                        // Down and up are not consumed here, so the button's own handling still
                        // runs. Only moves are consumed.
                        case MotionEvent.ACTION_DOWN:
                            return false;
                        case MotionEvent.ACTION_UP:
                            return false;

                        case MotionEvent.ACTION_MOVE:
                            x_cord = (int) event.getRawX();

                            CommonUtil.LogI("Chart", String.format(Locale.getDefault(), "1 x_cord : %d", x_cord));

                            // Raw screen X is clamped to [startWith, windowWidth - half marker -
                            // MINUS_LEFT], then to at least half the marker width. It is then made
                            // relative to the chart's start.
                            if (x_cord < startWith) {
                                x_cord = startWith;
                            }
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

                            // This int overload only moves the views and updates mMarkerLineX; it
                            // must run before toRealPointX below, which reads the new line
                            // position. The chart values are set by hand afterwards.
                            moveMarker(x_cord - mStartXPosition);

                            CommonUtil.LogI("Chart", String.format(Locale.getDefault(), "mMarkerLineX : %d", mMarkerLineX));

                            GraphicalView chartView = (GraphicalView) mChartView;

                            XYChart chart = ((GraphicalView) mChartView).getFirstXYChart();

                            XYSeries series = chart.getDataset().getSeriesAt(0);

                            realXValue = chartView.toRealPointX(mMarkerLineX);

                            double realYValue = 0.0;

                            // Takes Y from the first sample whose X is at or past the marker. If
                            // no sample reaches it, Y stays 0.0.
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


        public void reset() {
            // This exact value marks an unset marker: getInfo() and checkMakerPosition() compare
            // against the same literal with ==, so all three must change together.
            mChartValue[0] = -99999999999.0;
            mChartValue[1] = 99999999999.0;

            hide();
        }

        public void intLinePadding() {
            if(!isInitPadding) {
                ViewGroup.MarginLayoutParams markerParams = new ViewGroup.MarginLayoutParams(mMarker.getLayoutParams());
                markerParams.setMargins(0, MARKER_TOP_MARGIN , 0, 0);
                mMarker.setLayoutParams(new FrameLayout.LayoutParams(markerParams));

                // Places the line under the marker's centre, shifted by MINUS_LEFT as in
                // moveMarker(int).
                mMarkerLineX = mMarker.getWidth() / 2 + MINUS_LEFT;

                mMarkerLine.setPadding(mMarkerLineX,MARKER_TOP_MARGIN+mMarker.getHeight(), 0, 0);


                ViewGroup.MarginLayoutParams infoParams = new ViewGroup.MarginLayoutParams(mMarker.getLayoutParams());
                infoParams.setMargins(mMarkerLineX,
                        mChartHeight / 2, 0, 0);
                mInfoTextView.setLayoutParams(new FrameLayout.LayoutParams(infoParams));
                mInfoTextView.setGravity(Gravity.CENTER_VERTICAL);

                // The flag is latched only once the chart has a width. Calls made before layout,
                // when view sizes are still 0, are repeated on the next call.
                if(mChartWidth!=0)isInitPadding = true;
            }
        }

        public int getMakerButtonHeight() {
            return mMarker.getHeight();
        }

        public String getInfo() {
            // An unset marker yields an empty string, so callers can concatenate info without
            // checks.
            return getXValue() == -99999999999.0 ? "" : String.format(Locale.getDefault(),
                    "%s : %.5f km\n%s : %.5f dB\n",
                    mName, getXValue(),
                    mName, getYValue());
        }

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

                    // The int moveMarker adds MINUS_LEFT back, so the line lands on pixel i.
                    // Example: with MINUS_LEFT 20 px and i 150, this returns 130 and mMarkerLineX
                    // becomes 150.
                    return i - MINUS_LEFT;
                }
            }

            // -1 means no pixel reached the value. moveMarker(int) clamps it up to half the marker
            // width, so the marker lands at the left edge.
            return (int) -1;
        }

        public void checkMakerPosition() {
            double dChartRange = 0.0;
            double dPercent = 0.0;

            XYChart chart = ((GraphicalView) mChartView).getFirstXYChart();
            XYMultipleSeriesRenderer renderer = chart.getRenderer();

            CommonUtil.LogI("Chart", "[checkMakerPosition]");

            // Unset or hidden markers are left where they are.
            if (getXValue() != -99999999999.0 && mIsVisible) {

                dChartRange = renderer.getXAxisMax() - renderer.getXAxisMin();


                // Half the marker width, expressed in chart X units. Example: a 40 px marker on an
                // 800 px chart spanning 20 km gives 0.5 km, so values at 19.5 km or more snap to
                // the right edge.
                dPercent = (mMarker.getWidth() / 2.0 / ( double ) mChartWidth) * dChartRange;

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

            // Offsets at or past the chart width are pulled back by half the marker.
            // moveRightest() relies on this to keep the button on screen.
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

            // The line sits MINUS_LEFT to the right of the offset, matching the marker's centre.
            mMarkerLineX = MINUS_LEFT + nOffsetX;

            mMarkerLine.setPadding(mMarkerLineX,MARKER_TOP_MARGIN+ mMarker.getHeight() , 0, 0);



            if (mInfoTextView.getText().length() > 0) {

                mInfoTextView.setVisibility(View.INVISIBLE);

                // The 1 ms timer defers placement to a later main-loop pass, so getWidth()
                // reflects the new text. The text stays invisible until it is centred on the line.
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
         * Edge positions hide the line, since the value lies outside the visible axis range.
         */
        public void moveLeftest() {
            moveMarker(0);
            mMarkerLine.setVisibility(View.INVISIBLE);
        }

        public void moveRightest() {
            moveMarker(mChartView.getWidth());
            mMarkerLine.setVisibility(View.INVISIBLE);
        }

        public void hide() {
            mMarker.setVisibility(View.INVISIBLE);
            mMarkerLine.setVisibility(View.INVISIBLE);
            mInfoTextView.setVisibility(View.INVISIBLE);
            mIsVisible = false;
        }

        public void show() {
            mMarkerLine.setVisibility(View.VISIBLE);

            // Marker mode shows the button. Event mode shows the info text instead, and the line
            // shows in both.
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
