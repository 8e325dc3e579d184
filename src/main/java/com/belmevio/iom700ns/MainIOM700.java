/*
 * Hosts the app's single fragment container and ties the serial service and device power to this
 * activity's life. onCreate seeds a sample .sor file on first run, closes both serial ports and
 * shows FragmentSplash; onResume reapplies the saved language and starts the service once.
 * onDestroy stops the service, writes "off" to both device files, clears the cached version
 * strings and kills the process. A fragment can take over the back key by registering an
 * OnBackKeyPressedListener.
 */
package com.belmevio.iom700ns;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.belmevio.iom700ns.fragment.FragmentSplash;
import com.belmevio.iom700ns.service.SerialClientInf;
import com.belmevio.iom700ns.util.DialogUtil;

/**
 *MainFragmentActivity .
 */
public class MainIOM700 extends SherlockFragmentActivity {
	private OnBackKeyPressedListener		mOnBackKeyPressedListener = null;
	public static interface OnBackKeyPressedListener { void onBack(); }
	public void setOnBackKeyPressedListener(OnBackKeyPressedListener bl) { mOnBackKeyPressedListener = bl; }
	/**
	 * Index 1 is the only case showDetails handles, so onCreate always opens FragmentSplash.
	 */
	int index = 1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.fragment_main);
		checkRunOnce();
		SerialClientInf.closeSerialPort(true);
		SerialClientInf.closeSerialPort(false);
		showDetails(index);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// changeLanguageForApp applies the cached language index, so the locale is set again on
		// every resume.
		_Global.getInstance().changeLanguageForApp(this);
		if(!SerialClientInf.serviceStarted) SerialClientInf.startService(this);
	}
	
	@Override
	protected void onDestroy() {
		SerialClientInf.stopService(this);
				
		_Global.getInstance().setPower(true, false);
		_Global.getInstance().setPower(false, false);
		_Global.getInstance().finalize();
		super.onDestroy();
		// Killing the process after super.onDestroy discards static state such as
		// SerialClientInf.serviceStarted, so the next launch starts fresh.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	@Override
	public void onBackPressed() {
		if (mOnBackKeyPressedListener != null)
			mOnBackKeyPressedListener.onBack();
		else {
			if(DialogUtil.canQuickByBackPressed(this))
				finish();
		}
	}
	
	private void checkRunOnce(){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// The flag is saved before the copy, so a failed copy is not tried again on later
		// launches.
		if(settings.getBoolean("firstTime", false) == false) {
			SharedPreferences.Editor edit = settings.edit();
			edit.putBoolean("firstTime", true);
			edit.commit();
			try {
				_Global.getInstance().copyFileFromAssets(getBaseContext(), "sample_20130927_125507.sor", _Global.getInstance().getSorDir() + "sample_20130927_125507.sor");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// Show the selected detail information..
		public void showDetails(int index) {
			// For any index other than 1, the fragment already in R.id.main is put back in place.
			SherlockFragment detailFragment=(SherlockFragment)getSupportFragmentManager().findFragmentById(R.id.main);
			switch(index) {
			case 1:
				detailFragment= new FragmentSplash();
				break;			
			}
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.main, detailFragment);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();
		}
}
