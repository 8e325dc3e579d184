/*
 * Acts as a short-lived entry activity. It sets up the shared _Global state, the server manager,
 * the button sound and the typeface, then reads an optional SOR data id from a launching
 * callfimonapp link and hands it to ServerData before finishing. When this app's task holds only
 * one activity, it first starts MainIOM700 so the main screen opens; otherwise it just closes
 * itself.
 */
package com.belmevio.iom700ns.fragment;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;

import com.belmevio.iom700ns.MainIOM700;
import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns._Global;
import com.belmevio.iom700ns.server.ServerData;
import com.belmevio.iom700ns.server.ServerManager;
import com.belmevio.iom700ns.util.CommonUtil;
import com.belmevio.iom700ns.util.DialogUtil;

import java.util.List;

public class BaseActivity extends Activity {
    /**
     * Only read in onCreate; while it is false, onCreate ends by calling finish().
     */
    private boolean finishDeleay = false;
    /**
     * Holds the parsed SorDataId from the launch link, or -1 when the id is absent or not numeric.
     */
    private int sorDataID = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _Global g = _Global.getInstance();
        g.initialize(getApplicationContext(), savedInstanceState);
        ServerManager.getInstance(getApplicationContext());

        // The sound and typeface live in the _Global singleton, so they are created once and
        // reused by later screens such as InputNameDialog.
        if(g.mMp == null)
            g.mMp = MediaPlayer.create(getApplicationContext(), R.raw.btn_sound);
        if(g.mTyface == null)
            g.mTyface = CommonUtil.loadTypefaceNanumGothic(getApplicationContext());
        Intent intent = getIntent();
        String dataStr = intent.getDataString();
        sorDataID = -1;
        if(dataStr == null){
        }else{
            Log.e("BaseActivity", "getDataString = "+dataStr);
            if(dataStr.startsWith("callfimonapp://SorViewer?")) {
                String sorDataIDStr = intent.getData().getQueryParameter("SorDataId");
                // A non-numeric parameter value counts as no id.
                try {
                    if(sorDataIDStr != null)
                        sorDataID = Integer.parseInt(sorDataIDStr);
                } catch (NumberFormatException e) {
                    sorDataID = -1;
                }
            }
        }
        // Written even when it is -1, so a plain launch clears any id left from an earlier link.
        ServerData.getInstance().sorDownDataID = sorDataID;
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);

        // Stops at the first task whose top activity belongs to this package, and only a
        // one-activity task triggers the MainIOM700 launch.
        for(int i=0; i<taskInfo.size(); i++) {
            ActivityManager.RunningTaskInfo info = taskInfo.get(i);
            if(info.topActivity.getClassName().indexOf("com.belmevio.iom700ns") != -1){
                if(info.numActivities == 1){
                    Intent in = new Intent(BaseActivity.this, MainIOM700.class);
                    startActivity(in);
                    finish();
                }
                break;
            }
        }
        if(finishDeleay == false){
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        String action = intent.getAction();
        // Other actions delivered to a running instance are ignored.
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            DialogUtil.Toast(BaseActivity.this, action);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
    }
    @Override
    public void onDestroy() {

        super.onDestroy();
    }

}
