package com.belmevio.iom700ns.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps a decimal field within [min, max]. Text that is not yet a full value ("", ".", or a number
 * below min that more typing can still bring into range) is let through.
 */
public class InputFilterMinMaxDouble implements InputFilter {
	private double min;
	private double max;

	public InputFilterMinMaxDouble(double min, double max) {
		this.min = min;
		this.max = max;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		String text = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
				+ dest.subSequence(dend, dest.length());
		if(text.isEmpty() || text.equals(".")) {
			return null;
		}
		try {
			double v = Double.parseDouble(text);
			if(v <= max && (v >= min || canReach(text, v))) {
				return null;
			}
		} catch (NumberFormatException e) {
		}
		// Rejected: the replaced part of dest stays as it was.
		return dest.subSequence(dstart, dend);
	}

	/**
	 * Whether appending digits (or a point and digits) to text can give a value in [min, max].
	 */
	private boolean canReach(String text, double v) {
		int dot = text.indexOf('.');
		if(dot >= 0) {
			// Further decimals add less than one unit of the last typed place.
			return v + Math.pow(10, -(text.length() - dot - 1)) > min;
		}
		// k more digits give values in [v * 10^k, (v + 1) * 10^k); k = 0 stands for a point and
		// decimals.
		for(double scale = 1; scale <= 1e15 && v * scale <= max; scale *= 10) {
			if((v + 1) * scale > min) {
				return true;
			}
		}
		return false;
	}
}
