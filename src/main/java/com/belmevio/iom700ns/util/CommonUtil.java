package com.belmevio.iom700ns.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.util.Log;

import com.belmevio.iom700ns.service.TDIServiceData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static helpers shared by the screens, services and adapters.
 */
public class CommonUtil {

	/** True when the device is reached through the SFP/head-unit port. Set by SerialService. */
	public static boolean USESFP = false;

	public static void LogD(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void LogI(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void LogW(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void LogE(String tag, String msg) {
		Log.e(tag, msg);
	}

	/**
	 * Loads assets/fonts/NanumGothic.ttf once and keeps it in TDIServiceData. Returns null if the
	 * font cannot be loaded, which setTypeface accepts.
	 */
	public static Typeface loadTypefaceNanumGothic(Context ctx) {
		TDIServiceData data = TDIServiceData.getInstance();
		if(data.nanumGothicFont == null) {
			try {
				data.nanumGothicFont = Typeface.createFromAsset(ctx.getAssets(), "fonts/NanumGothic.ttf");
			} catch (RuntimeException e) {
				Log.e("CommonUtil", "loadTypefaceNanumGothic: " + e.getMessage());
			}
		}
		return data.nanumGothicFont;
	}

	/**
	 * Has the media scanner index the saved image, so it shows in the gallery.
	 */
	public static void addImageToGallery(String path, Context ctx) {
		MediaScannerConnection.scanFile(ctx, new String[] { path }, new String[] { "image/jpeg" }, null);
	}

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Reads the whole file as upper-case hex, two digits per byte. ServerManager.hexStringToByteArray
	 * turns it back into bytes.
	 */
	public static String readByteToHex(File f) throws IOException {
		StringBuilder sb = new StringBuilder((int) f.length() * 2);
		InputStream in = new FileInputStream(f);
		try {
			byte[] buf = new byte[4096];
			int n;
			while((n = in.read(buf)) > 0) {
				for(int i = 0; i < n; i++) {
					sb.append(HEX[(buf[i] >> 4) & 0x0F]).append(HEX[buf[i] & 0x0F]);
				}
			}
		} finally {
			in.close();
		}
		return sb.toString();
	}

	/**
	 * Formats a device file time in Unix seconds as "yyyyMMdd_HHmmss" local time, the form of the
	 * sample trace name.
	 */
	public static String unixTimeToString(int t) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		return sdf.format(new Date(t * 1000L));
	}

	/**
	 * Returns the app's versionName, or null if the package lookup fails.
	 */
	public static String getVersionName(Context context) {
		String s = null;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			s = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return s;
	}
}
