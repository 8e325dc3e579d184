/*
 * Builds an untitled loading dialog from its layout and applies the typeface from
 * CommonUtil.loadTypefaceNanumGothic to the percent text view. The typeface is loaded again on
 * each construction.
 */
package com.belmevio.iom700ns.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Window;
import android.widget.TextView;

import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns.util.CommonUtil;

public class LoadingProgressDialog extends Dialog {

    public LoadingProgressDialog(Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.loading_progress_dialog_new);
        TextView mPrgreessTv = (TextView) findViewById(R.id.percent_loading_dialog_tv);
        Typeface tf= CommonUtil.loadTypefaceNanumGothic(context);
        mPrgreessTv.setTypeface(tf);
    }
}
