/*
 * Process-wide singleton holding shared app state and helpers: language and theme indexes cached
 * from default SharedPreferences, dialog listeners, device model and version strings, and the main
 * Context. It builds the IOM-700 folder tree on external storage, creating each folder on every
 * lookup, and copies assets into it. It switches the OTDR and OPM hardware by writing text to
 * /dev/otdr and /dev/opm and reads their state back from the same files. setAppRunningState maps a
 * numeric state to a label, prefixed when the app is in the background, and hands it to
 * ServerManager.
 */
package com.belmevio.iom700ns;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.belmevio.iom700ns.server.ServerManager;
import com.belmevio.iom700ns.service.SerialClientInf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * _Global. 
 */
public final class _Global {

	public static final int			RFTSID_ALL = 0;
	public static final int			UISEL_ALL = -999;
	public static final int			UISEL_NONE = -1;
	public static final int			FINISH_USB_DETACH = 3636;
	public static final int			FINISH_PARAMETER_ERROR = 3637;
	
	//Main TAB Index
	public static final int			TAB_OPTICMASTER = 0;
	public static final int			TAB_SORFILE = 1;
	public static final int			TAB_MAP = 3;
	public Typeface mTyface = null;
	
    public static final String 		TAG = "IOM700";
    public MediaPlayer mMp = null;
	private Context  	m_MainContext =  null;
	/**
	 * Created eagerly when the class loads; with the private constructor, getInstance is the only
	 * way to reach it.
	 */
	private static final _Global singleton = new _Global();
    private boolean useBluetoothDevice = false;
	
	private int nLangeuage = 0;
	private int nTheme = 0;
	private DialogInterface.OnClickListener	mPositiveListener = null;
	private DialogInterface.OnClickListener	mNegativeListener = null;
	private DialogInterface.OnShowListener	mShowListener;
	
	private String mModelName = "";
	private String mHWVersion = "";
	private String mFWVersion = "";
    
    private _Global(){}
    
    public static _Global getInstance(){
        return singleton;
    }
    
    public boolean isAloneMode()
	{
		return false;
	}

    public void scanStop(){
    	
    	class Scan implements Runnable {
    		public void run()
    		{
    			try {
					SerialClientInf.scanAvgStop();
				} catch (Exception e) { }
    		} 

    	}
		// The stop call runs on its own thread and any exception from it is dropped; the caller
		// then blocks 500 ms without joining, so the stop may still be running when this returns.
		Thread thread = new Thread( new Scan()  );
		thread.start();

		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }
    public void Disconnect()
    {
    }
    
    public boolean connect()
    {
		return true;
    }
    
    public boolean isConnect()
	{
		return true;
	}
    
    /**
     * An interrupt is printed and swallowed, so the sleep can end early and the thread's interrupt
     * status is left cleared.
     */
    public void Sleep(long time)
  	{
  		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
  	}
    
    public String getModelName(){ return mModelName; }
    public String getHWVersion(){ return mHWVersion; }
    /**
     * These setters store trimmed text, so " 1.2 " is kept as "1.2"; a null argument throws
     * NullPointerException from trim.
     */
    public void setFWVersion(String fromFWVersion){ mFWVersion = fromFWVersion.trim(); }
	public void setModelName(String formModelName){ mModelName = formModelName.trim(); }
	public void setHWVersion(String formHWVersion){ mHWVersion = formHWVersion.trim(); }
	public String getFWVersion(){ return mFWVersion; }
	
	public void finalize(){
		setHWVersion("");
		setFWVersion("");
		setModelName("");
	}
    
    public boolean initialize(Context fromContext, Bundle savedInstanceState){
    	
    	// A null context keeps the stored main context, but the preference reads below still use
    	// the argument.
    	if(fromContext != null)
    		setMainContext(fromContext);
    	
    	// Order matters: changeLanguageForApp reads the cached index, so it must be loaded from
    	// preferences first.
    	getLanguageFromShared(fromContext);
    	changeLanguageForApp(fromContext);
    	
    	getThemeFromShared(fromContext);
		
		return true;
    }
    private String getDeviceID(){
    	String deviceId = Settings.Secure.getString(getMainContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    	// Falls back to the telephony device id when ANDROID_ID is null, and to the literal text
    	// "NULL" when that is null too.
    	if (deviceId == null) {
    		final TelephonyManager telManager = (TelephonyManager) getMainContext().getSystemService(Context.TELEPHONY_SERVICE);
    		String value = telManager.getDeviceId();
    		if(value == null)
    			deviceId = "NULL";
    		else
    			deviceId = telManager.getDeviceId();
    	}
    	
    	return deviceId;

    }
    
    public String getRootDir(){
    	// mkdirs runs on each call, so the folder exists on return; the path ends with a slash so
    	// callers append file names directly.
    	String strLocalPath = Environment.getExternalStorageDirectory().toString()+"/IOM-700/";
		File file= new File(strLocalPath);
		file.mkdirs();

    	return strLocalPath;
    }	  
    
	public String getDebugDir(){
		// Each subfolder getter calls getRootDir first, which creates the root before mkdirs
		// creates the child.
		String strLocalPath = getRootDir()+"Debug/";
		File file= new File(strLocalPath);
		file.mkdirs();

    	return strLocalPath;
    }	    
	
	public String getSorDir(){
		String strLocalPath = getRootDir()+"SorFile/";
		File file= new File(strLocalPath);
		file.mkdirs();
		return strLocalPath;
	}	

	public String getSnapShotDir(){
		String strLocalPath = getRootDir()+"SnapShot/";
		File file= new File(strLocalPath);
		file.mkdirs();
		return strLocalPath;
	}
	
	public String getReportSampleDir(){
		String strLocalPath = getRootDir()+"ReportSample/";
		File file= new File(strLocalPath);
		file.mkdirs();
		return strLocalPath;
	}
	
	public String getReportOutputDir(){
		String strLocalPath = getRootDir()+"ReportOutput/";
		File file= new File(strLocalPath);
		file.mkdirs();
		return strLocalPath;
	}
	
	public String getApkDir(){
		String strLocalPath = getRootDir()+"UpgradeApk/";
		File file= new File(strLocalPath);
		file.mkdirs();
		return strLocalPath;
	}	

	public Context getMainContext() {
		return m_MainContext;
	}

	/**
	 * Null is ignored so an earlier context stays in place.
	 */
	public void setMainContext(Context mMainContext) {
		if(mMainContext != null)
			this.m_MainContext = mMainContext;
	}

	public DialogInterface.OnClickListener getPositiveListener() {
		return mPositiveListener;
	}

	public void setPositiveListener(DialogInterface.OnClickListener mPositiveListener) {
		this.mPositiveListener = mPositiveListener;
	}

	public DialogInterface.OnClickListener getNegativeListener() {
		return mNegativeListener;
	}

	public void setNegativeListener(DialogInterface.OnClickListener mNegativeListener) {
		this.mNegativeListener = mNegativeListener;
	}

	public void setShowListener(DialogInterface.OnShowListener mShowListener) {
		this.mShowListener = mShowListener;
	}

	public DialogInterface.OnShowListener getShowListener() {
		return mShowListener;
	}
	
	/**
	 * fromPath must be an existing directory, since the listFiles result is iterated directly;
	 * bare names are returned, and indexOf matches fromExt anywhere, so ".sor" matches both
	 * "a.sor" and "a.sor.bak".
	 */
	public ArrayList<String> getFileList(String fromPath, String fromExt) {
	    File f = new File(fromPath);
	    File[] file = f.listFiles();
	    ArrayList<String> retArrayList = new ArrayList<String>();
	    
	    for (int i=0; i < file.length; i++) {
	        if (file[i].getName().indexOf(fromExt) != -1) {
	        	retArrayList.add(file[i].getName());
	        }
	    }
	    
	    return retArrayList;
	}
	
	
	/**
	 * Copies in 1 KB chunks; exceptions while opening or copying are printed and not rethrown, so
	 * the caller's catch is not reached by them, and both streams are closed in finally either
	 * way.
	 */
	public void copyFileFromAssets(Context context, String assetName, String dest) throws Exception {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getAssets().open(assetName);
			out = new FileOutputStream(new File(dest));
			byte[] buffer = new byte[1024];
			int read;
			while((read = in.read(buffer, 0, buffer.length)) != -1)
				out.write(buffer, 0, read);
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
				}
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
				}
		}
	}
	
	public boolean isLargeScreen(Context ctx) {
		Configuration config = ctx.getResources().getConfiguration();
		// Compares the masked size class with LARGE, so x-large screens also count as large.
		return (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}


	
	public void setUseBTDevice(boolean useBluetooth)
	{
		this.useBluetoothDevice = useBluetooth;
	} 

	
	public int getLanguageFromShared(Context ctx){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		// The default 0 is what changeLanguageForApp maps to Korean.
		nLangeuage = settings.getInt("LanguageTDI", 0); 
		return nLangeuage;
	}

	public int getLanguage(){
		
		return nLangeuage;
	}
	
	public void setLanguage(Context ctx, int language){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor edit = settings.edit();
		edit.putInt("LanguageTDI", language);
		// commit writes synchronously, so the choice is saved before the new locale is applied.
		edit.commit();
		nLangeuage = language;
		changeLanguageForApp(ctx);
	}
	public void changeLanguageForApp(Context ctx){
		// Index 1 selects English; every other value, including 0, selects Korean.
		String languageToLoad = "ko";
    	if(nLangeuage == 1)
    		languageToLoad = "en";
    	
        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        ctx.getResources().updateConfiguration(config, 
        ctx.getResources().getDisplayMetrics());
    	
	}
	
	public int getThemeFromShared(Context ctx){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		// The theme index is only stored and cached here; nothing in this class applies it.
		nTheme = settings.getInt("themeTDI", 0); 
		return nTheme;
	}

	public int geTheme(){
		
		return nTheme;
	}
	
	public void setTheme(Context ctx, int theme){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor edit = settings.edit();
		edit.putInt("themeTDI", theme);
		edit.commit();
		nTheme = theme;
	}
	
	public boolean isAppIsInBackground(Context context) {
	    // Starts as background and turns false only when a foreground-importance process lists
	    // this package; every process is checked without an early exit.
	    boolean isInBackground = true;
	    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
	    for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
	        if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
	            for (String activeProcess : processInfo.pkgList) {
	                if (activeProcess.equals(context.getPackageName())) {
	                    isInBackground = false;
	                }  
	            }  
	        }  
	    }
		return isInBackground;
	}
	
	public boolean isConnectDevice()
	{
		return false;
	}
	
	public void setAppRunningState(Context ctx, int state)
	{
		String appRunningState = "";
	       // Any state outside 0 to 9 leaves the label empty.
	       switch(state)
			{
				case 0:
					appRunningState = "NC";
					break;
				case 1:
					appRunningState = "SELECT";
					break;
				case 2:
					appRunningState = "OPM";
					break;
				case 3:
					appRunningState = "Viewer";
					break;
				case 4:
					appRunningState = "CWDM";
					break;
				case 5:
					appRunningState = "RL";
					break;
				case 6:
					appRunningState = "LD";
					break;
				case 7:
					appRunningState = "LFT";
					break;
				case 8:
					appRunningState = "OTDR";
					break;
				case 9:
					appRunningState = "SFP";
					break;
			}
			
			// In the background every state except 0 gets "BG;" in front: state 8 gives "BG;OTDR",
			// while state 0 stays "NC".
			if(getInstance().isAppIsInBackground(ctx))
			{
				// Background prefix, except when not connected
				if(state != 0)
					appRunningState = "BG" + ";" + appRunningState;
			}
        ServerManager.getInstance().setAppRunningState(appRunningState);
	}
	
	public boolean isPowerOn(boolean isOtdr)
	{
		File file;
		if(isOtdr)
		{//otdr
			file = new File("/dev/otdr");
		}
		else
		{//opm
			file = new File("/dev/opm");
		}
		
		if (file.exists())
		{
			if (file.canRead())
			{
				try {
					FileInputStream fis = new FileInputStream(file);
					// Reads up to three bytes into a zeroed buffer and counts positive ones; only
					// a count of exactly two means on. If the file reads back what setPower
					// writes, "on" leaves the third byte zero, giving 2 and true, while "off"
					// gives 3 and false.
					byte[] buffer = new byte[3];
					int count = 0; 
					
					fis.read(buffer);
					for(int i = 0; i < 3; i++)
					{
						if(buffer[i] > 0)
							count++;
					}

					fis.close();
					
					if(count == 2)
						return true;
				} catch (Exception e) 
				{ e.printStackTrace(); return false;	}
			}	
		}
		// A missing or unreadable device file also reports off.
		return false;
	}
	
	public boolean setPower(boolean isOtdr, boolean isOn)
	{
		File file;
		if(isOtdr)
			file = new File("/dev/otdr");
		else
			file = new File("/dev/opm");
		
		String contents = "off";
		if(isOn)
			contents = "on";
		
		byte[] file_content = contents.getBytes();
		// Returns false only when the device file is missing; open or write errors are printed and
		// the method still returns true.
		if (file == null || !file.exists()||file_content == null)
			return false;
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(file);
			try {
				fos.write(file_content);
				fos.flush();
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		  
		return true;
	}
}
