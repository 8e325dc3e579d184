/*
 * Shows an untitled popup with an edit field prefilled with a file name, plus save and cancel
 * buttons whose clicks go to the listeners the caller passes. The caller reads the entered name
 * with getInputText and can resize its text with setFontSize.
 */
package com.belmevio.iom700ns.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns._Global;

public class InputNameDialog extends Dialog implements android.view.View.OnClickListener {
    private EditText mInputText = null;
    private Button mCancelButton = null;
    private Button mOkButton = null;
    public InputNameDialog(Context context, String filename, String title, int resFileID, Typeface tyFace,
                           View.OnClickListener okListener, View.OnClickListener cancelListener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.noti_input_popup);

        mOkButton = (Button) findViewById(R.id.input_confirm_button);
        mOkButton.setTypeface(tyFace);
        mOkButton.setText(context.getString(R.string.str_save));
        mOkButton.setOnClickListener(okListener);
        mCancelButton = (Button) findViewById(R.id.input_cancel_button);
        mCancelButton.setTypeface(tyFace);
        mCancelButton.setText(context.getString(R.string.str_cancel));
        mCancelButton.setOnClickListener(cancelListener);

        mInputText = (EditText) findViewById(R.id.input_edit_text);
        mInputText.setText(filename);
        // Places the cursor after the prefilled name so that typing appends to it.
        mInputText.setSelection(mInputText.length());
        if (tyFace != null)
            mInputText.setTypeface(tyFace);

    }

    /**
     * For either button, plays the shared button sound and dismisses the popup; this relies on
     * _Global.mMp being set beforehand, as BaseActivity does.
     */
    public void onClick(View v) {
        if (v == mOkButton || v == mCancelButton) {
            _Global.getInstance().mMp.start();
            dismiss();
        }
    }

    public void setFontSize(float size){
        // The size is in density-independent pixels, so a value of 18 keeps the same physical size
        // on any screen density.
        mInputText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }
    public String getInputText(){
        return mInputText.getText().toString();
    }
}
