package com.belmevio.iom700ns.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;

import com.belmevio.iom700ns.fragment.ConfirmDialog;

/**
 * Static toast and popup helpers.
 */
public class DialogUtil {

	/** A second back press within this many ms quits. */
	private static final long BACK_QUIT_INTERVAL = 2000;
	private static long mLastBackPressed = 0;

	/**
	 * Shows a short toast. Calls from other threads (e.g. Bluetooth callbacks) are posted to the
	 * main thread.
	 */
	public static void Toast(final Context ctx, final String msg) {
		if(Looper.myLooper() == Looper.getMainLooper()) {
			android.widget.Toast.makeText(ctx, msg, android.widget.Toast.LENGTH_SHORT).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					android.widget.Toast.makeText(ctx, msg, android.widget.Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Shows msg in a close-only popup. The title is not displayed.
	 */
	public static void MessageBoxNew(Context ctx, String title, String msg, Typeface type) {
		show(new ConfirmDialog(ctx, title, msg, type));
	}

	/**
	 * Shows msg in a close-only popup; isOtdr picks the OTDR look under the dark theme.
	 */
	public static void MessageBoxNew(Context ctx, boolean isOtdr, String msg, Typeface type) {
		show(new ConfirmDialog(ctx, isOtdr, msg, type));
	}

	private static void show(Dialog d) {
		d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		d.setCanceledOnTouchOutside(false);
		d.show();
	}

	/**
	 * Returns true on a second back press within 2 s. The first press only shows a hint toast.
	 */
	public static boolean canQuickByBackPressed(Activity activity) {
		long now = SystemClock.elapsedRealtime();
		if(mLastBackPressed != 0 && now - mLastBackPressed < BACK_QUIT_INTERVAL) {
			mLastBackPressed = 0;
			return true;
		}
		mLastBackPressed = now;
		Toast(activity, "'뒤로' 버튼을 한번 더 누르시면 종료됩니다.");
		return false;
	}
}
