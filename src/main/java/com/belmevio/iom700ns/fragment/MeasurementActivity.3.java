package com.belmevio.iom700ns.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.cyrivan.smartwork.OAuth.RequestService;
import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns._Global;
import com.belmevio.iom700ns.server.I_Server;
import com.belmevio.iom700ns.server.ServerData;
import com.belmevio.iom700ns.server.ServerManager;
import com.belmevio.iom700ns.service.SerialClientInf;
import com.belmevio.iom700ns.util.CommonUtil;
import com.belmevio.iom700ns.util.DialogUtil;
import org.json.JSONException;
import org.json.JSONObject;

public class MeasurementActivity extends Activity implements View.OnTouchListener, I_Server {
    private static final String TAG = MeasurementActivity.class.getSimpleName();

    private Context ctx = null;

    private Typeface    mTyface = null;

    private int mMode = 0;
    private int mTheme = -1;

    private Handler mWarningDialogTimer = new Handler();

    private ConfirmDialog mOtdrWarnningDialog = null;
    private ConfirmDialog mNoResponseDialog = null;

    boolean isClearOpticMaster = false;
    private boolean bIsRetrunOtdrMode = false;
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Authentication Functions Start
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private PopupWindow mAuthWaitWindow = null;
    private View mAuthWaitWindowView = null;

    private Handler mAuthWatingDelayTimer = new Handler();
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
            authDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            authDialog.setCanceledOnTouchOutside(false);
            authDialog.show();
        }
    };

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
                    authDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    authDialog.setCanceledOnTouchOutside(false);
                    authDialog.show();
                }
            }
        }
    };

    private ConfirmDialog authDialog = null;

    private int    mWarningType = 0;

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
        mOtdrWarnningDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        mOtdrWarnningDialog.setCanceledOnTouchOutside(false);
        mOtdrWarnningDialog.show();
    }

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
        mNoResponseDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        mNoResponseDialog.setCanceledOnTouchOutside(false);
        mNoResponseDialog.show();
    }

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
        mNoResponseDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        mNoResponseDialog.setCanceledOnTouchOutside(false);
        mNoResponseDialog.show();
    }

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

    boolean isMeasureRealTime = false;
    boolean isMeasureAvg = false;
    boolean isMeasureAvgShow = false;
    Thread mRealTimeThread = null;
    Thread mKeepOnOpticMasterThread = null;
    Thread mAvgThread = null;

    public void clearOpticMaster() {
        if (isClearOpticMaster == false) {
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _Global.getInstance().changeLanguageForApp(this);
        setContentView(R.layout.measurement_result);

        this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ctx = this;

        mMode = getIntent().getIntExtra("req_mode", -1);

        registerBRReceiver();

        mTyface = CommonUtil.loadTypefaceNanumGothic(this);

        onChageTheme();

        commonInit();
        measurmentInit();
        initProgressDialog();

        switch (mMode) {
            case 1:
                _Global.getInstance().setAppRunningState(MeasurementActivity.this, 3);
                break;
            case 3:
                _Global.getInstance().setAppRunningState(MeasurementActivity.this, 7);
                break;
            default:
                _Global.getInstance().setAppRunningState(MeasurementActivity.this, 8);
                break;
        }

        if (mMode != 1) {
            mWarningType = 0;
            mWarningDialogTimer.postDelayed(mWarningDialogData, 500);
        }
    }

    @Override
    public void onResume() {
        _Global.getInstance().changeLanguageForApp(this);

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void onChageTheme() {
        int curTheme = _Global.getInstance().geTheme();
        if (mTheme != curTheme) {
            mTheme = curTheme;
            setTheme();
        }
    }
}
