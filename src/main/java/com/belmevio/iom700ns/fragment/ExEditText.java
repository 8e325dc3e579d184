package com.belmevio.iom700ns.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that tells a listener when Back is pressed while the soft keyboard is open.
 */
public class ExEditText extends EditText {

	public interface OnBackPressListener {
		void onBackPress();
	}

	private OnBackPressListener mOnBackPressListener;

	public ExEditText(Context context) {
		super(context);
	}

	public ExEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnBackPressListener(OnBackPressListener l) {
		mOnBackPressListener = l;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
				&& mOnBackPressListener != null) {
			mOnBackPressListener.onBackPress();
		}
		// The keyboard still closes as usual.
		return super.onKeyPreIme(keyCode, event);
	}
}
