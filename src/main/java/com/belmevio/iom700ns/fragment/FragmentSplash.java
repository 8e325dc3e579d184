/*
 * Shows a themed splash image while the serial server check runs, then swaps itself for
 * FragmentMenu. onCreateView registers a broadcast receiver and schedules a readiness poll at 4000
 * ms. Through checkServer it also requests power and schedules a serial-port check at 2500 ms.
 * That check calls SerialClientInf.checkForServer, whose completion broadcast sets isReady, and
 * the poll repeats every 300 ms until isReady is true before making the switch. onDestroy cancels
 * both runnables and unregisters the receiver. The host must be a MainIOM700, because onAttach and
 * onDetach cast the activity to that class.
 */
package com.belmevio.iom700ns.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belmevio.iom700ns.MainIOM700;
import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns._Global;
import com.belmevio.iom700ns.service.SerialClientInf;
import com.belmevio.iom700ns.util.CommonUtil;

public class FragmentSplash extends BaseFragment implements MainIOM700.OnBackKeyPressedListener {
    /**
     * Set only by tdiReceiver; once it is true, the next poll leaves the splash.
     */
    private boolean isReady = false;
    private static final String TAG = FragmentSplash.class.getSimpleName();

    private Handler delayTimer = new Handler();
    /**
     * Example: if the completion broadcast arrives at 4700 ms, the polls at 4000, 4300 and 4600 ms
     * find isReady false, and the one at 4900 ms moves on to the menu.
     */
    private Runnable delayData = new Runnable() {
        @Override
        public void run() {
            CommonUtil.LogD(TAG, "delayTimero isReady = "+isReady);
            // Clearing pending copies first keeps at most one poll queued.
            delayTimer.removeCallbacks(delayData);
            if (isReady == false) {
                delayTimer.postDelayed(delayData, 300);
            } else {
                FragmentManager manager = getActivity().getSupportFragmentManager();
                manager.beginTransaction().remove(FragmentSplash.this).commit();
                manager.popBackStack();
                startFragment(getFragmentManager(), FragmentMenu.class);
            }
        }
    };

    private Handler mPowerOnOtdrTimer = new Handler();
    private Runnable mPowerOnOtdrRunnable = new Runnable() {
        @Override
        public void run() {
            // When getSerialPort(true) returns false, no retry is scheduled, so isReady stays
            // false and the splash keeps polling.
            if (SerialClientInf.getSerialPort(true)) {
                CommonUtil.LogD(TAG, "mPowerOnOtdrRunnable checkForServer()");

                SerialClientInf.setUseSerialPort(1);
                SerialClientInf.checkForServer();
            }
        }
    };

    private BroadcastReceiver tdiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String intentAction = intent.getAction();
            if (intentAction.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_CHECK_SERVER_COMPLTE")) {
                isReady = true;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container, nothing is registered or scheduled, and unregisterBRReceiver later
        // catches the error from removing a receiver that was never registered.
        if (container == null) {
            return null;
        }
        LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        View mLayout = null;

        mLayout = mInflater.inflate(R.layout.fragment_splash_otdr_multi, container, false);

        int curTheme = _Global.getInstance().geTheme();

        ImageView iv = (ImageView) mLayout.findViewById(R.id.splash_bg);

        // Theme 0 uses splash image 04, and any other theme value uses image 01.
        if(curTheme == 0){
            iv.setImageResource(R.drawable.iom_700_splash_04);
        }else{
            iv.setImageResource(R.drawable.iom_700_splash_01);
        }

        registerBRReceiver();

        CommonUtil.LogD(TAG, "delayTimero start isReady = "+isReady);
        delayTimer.postDelayed(delayData, 4000);
        checkServer();

        return mLayout;
    }

    /**
     * Replaces any pending serial check, so repeated calls leave only the latest delay in effect.
     */
    private void checkPowerInfo(int time) {
        CommonUtil.LogD(TAG, "checkPowerInfo time = " + time);
        mPowerOnOtdrTimer.removeCallbacks(mPowerOnOtdrRunnable);
        mPowerOnOtdrTimer.postDelayed(mPowerOnOtdrRunnable, time);
    }
    private void checkServer(){
        _Global.getInstance().setPower(true, true);
        checkPowerInfo(2500);
    }

    @Override
    public void onBack() {
        // The listener is cleared while onBackPressed runs, so the press is handled without this
        // fragment's listener; the listener is restored afterwards.
        MainIOM700 myActivity = (MainIOM700) getActivity();
        myActivity.setOnBackKeyPressedListener(null);
        myActivity.onBackPressed();
        myActivity.setOnBackKeyPressedListener(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainIOM700)activity).setOnBackKeyPressedListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((MainIOM700)getActivity()).setOnBackKeyPressedListener(null);
    }
    @Override
    public void onDestroy() {
        // Cancelling both runnables stops a late poll from touching getActivity() or starting
        // FragmentMenu after the fragment is gone.
        mPowerOnOtdrTimer.removeCallbacks(mPowerOnOtdrRunnable);
        delayTimer.removeCallbacks(delayData);
        CommonUtil.LogD(TAG, "onDestroy");
        unregisterBRReceiver();
        super.onDestroy();
    }
    private void registerBRReceiver(){
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_CHECK_SERVER_COMPLTE");
            getActivity().registerReceiver(tdiReceiver, intentFilter);
        } catch(Exception e) {
            CommonUtil.LogE(TAG, "FragmentSplash "+e);
        }
    }
    private void unregisterBRReceiver(){
        try {
            getActivity().unregisterReceiver(tdiReceiver);
        } catch(Exception e) {
            CommonUtil.LogE(TAG, "FragmentSplash "+e);
        }
    }
}
