/*
 * Builds a full-screen login popup from a caller-supplied layout, fills the ID and password fields
 * from default SharedPreferences, and reports the login result to the caller's Handler. The two
 * checkboxes write the keys auto_login and id_save when clicked, and setIdPassword writes login_id
 * and login_pass from them when OK is pressed. The OK button saves these values, then calls
 * ServerManager.login with this object as the I_Server callback. onListener then either marks
 * ServerData as logged in, sends message 7979 and closes the popup, or clears the user data and
 * leaves the popup open. The two constructors match, except that the second can choose OTDR
 * drawables under theme 0.
 */
package com.belmevio.iom700ns.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns._Global;
import com.belmevio.iom700ns.server.I_Server;
import com.belmevio.iom700ns.server.ServerData;
import com.belmevio.iom700ns.server.ServerHeader;
import com.belmevio.iom700ns.server.ServerManager;
import com.belmevio.iom700ns.server.ServerRequest;
import com.belmevio.iom700ns.service.TDIServiceData;
import com.belmevio.iom700ns.util.DialogUtil;

import org.json.JSONObject;

/**
 * Implements I_Server so that ServerManager.login can return its response through onListener.
 * Every widget is looked up inside mWindowView, so the layout must contain all the referenced ids.
 */
public class LoginDialog implements I_Server {

    private static final String TAG = LoginDialog.class.getSimpleName();

    private Context mContext;
    private PopupWindow mPopupWindow;
    /**
     * The caller's layout, used as the widget container, the popup's content and the parent view
     * that show() passes to showAtLocation.
     */
    private View mWindowView;
    /**
     * Receives only message 7979, and only after a successful login.
     */
    private Handler mResultHandler;

    private EditText mIdEt;
    private EditText mPassEt;
    /**
     * The checked states of both checkboxes are read when OK is pressed, and they decide what
     * setIdPassword writes.
     */
    private CheckBox mAutoLoginCB = null;
    private CheckBox mIdSaveCB = null;

    /**
     * Sets fonts and listeners, restores both checkbox states and the saved field text, and builds
     * the popup without showing it; the caller must call show() afterwards.
     */
    public LoginDialog(Context context, View winView, Handler handler) {
        mContext = context;
        mResultHandler = handler;
        mWindowView = winView;

        mPassEt = (EditText) mWindowView.findViewById(R.id.login_pass_edit_text);
        mPassEt.setTypeface(_Global.getInstance().mTyface);
        // Moves the cursor to the end of any text the layout already holds; getID and getPassword
        // do the same after they set text.
        mPassEt.setSelection(mPassEt.length());

        mIdEt = (EditText) mWindowView.findViewById(R.id.login_id_edit_text);
        mIdEt.setTypeface(_Global.getInstance().mTyface);
        mIdEt.setSelection(mIdEt.length());

        Button mLoginButton = (Button) mWindowView.findViewById(R.id.login_confirm_button);
        mLoginButton.setOnClickListener(onOkClickListener);
        mLoginButton.setTypeface(_Global.getInstance().mTyface);
        Button mCancelButton = (Button) mWindowView.findViewById(R.id.login_cancel_button);
        mCancelButton.setOnClickListener(onCancelClickListener);
        mCancelButton.setTypeface(_Global.getInstance().mTyface);
        TextView autoLoginTv = (TextView) mWindowView.findViewById(R.id.login_auto_login_tv);
        autoLoginTv.setTypeface(_Global.getInstance().mTyface);
        TextView idSaveTv = (TextView) mWindowView.findViewById(R.id.login_save_tv);
        idSaveTv.setTypeface(_Global.getInstance().mTyface);

        TextView idTv = (TextView) mWindowView.findViewById(R.id.login_id_text);
        idTv.setTypeface(_Global.getInstance().mTyface);
        TextView passTv = (TextView) mWindowView.findViewById(R.id.login_pass_text);
        passTv.setTypeface(_Global.getInstance().mTyface);

        // Auto login and ID save both default to false
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Read before the checkbox is found because it drives both the checked state here and the
        // field prefill further down.
        boolean autoLogin = prefs.getBoolean("auto_login", false);

        mAutoLoginCB = (CheckBox) mWindowView.findViewById(R.id.login_auto_login_check_box);
        mAutoLoginCB.setClickable(false);
        mAutoLoginCB.setFocusable(false);

        if (autoLogin) {
            mAutoLoginCB.setChecked(true);
        } else {
            mAutoLoginCB.setChecked(false);
        }

        // CompoundButton toggles its state before it calls the click listener, so isChecked() here
        // returns the new state.
        mAutoLoginCB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View V) {
                _Global.getInstance().mMp.start();
                if (mAutoLoginCB.isChecked()) {
                    Log.d(TAG, "mAutoLoginCB checked true");
                } else {
                    Log.d(TAG, "mAutoLoginCB checked false");
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("auto_login", mAutoLoginCB.isChecked());
                // Unchecking auto login removes the stored password but keeps login_id, so the ID
                // can still be restored when ID save is on.
                if (!mAutoLoginCB.isChecked())
                    editor.remove("login_pass");
                // commit() writes synchronously, so the flag is stored before the next dialog
                // reads it.
                editor.commit();
            }
        });

        boolean idSave = prefs.getBoolean("id_save", false);

        mIdSaveCB = (CheckBox) mWindowView.findViewById(R.id.login_save_check_box);
        mIdSaveCB.setClickable(false);
        mIdSaveCB.setFocusable(false);

        if (idSave) {
            mIdSaveCB.setChecked(true);
        } else {
            mIdSaveCB.setChecked(false);
        }
        mIdSaveCB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View V) {
                _Global.getInstance().mMp.start();

                if (mIdSaveCB.isChecked()) {
                    Log.d(TAG, "mIdSaveCB checked true");
                } else {
                    Log.d(TAG, "mIdSaveCB checked false");
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = prefs.edit();
                // Unchecking ID save only changes the flag; a login_id already stored stays in
                // preferences, and auto login still restores it.
                editor.putBoolean("id_save", mIdSaveCB.isChecked());
                editor.commit();
            }
        });

        // Auto login fills both fields and ignores id_save; for example, auto_login=true with
        // id_save=false still restores the ID. Without auto login, only the ID is restored, and
        // only if id_save is set.
        if (autoLogin) {
            getID();
            getPassword();
        } else {
            if (idSave) {
                getID();
            }
        }

        // The last argument makes the popup focusable so the EditTexts can take keyboard input;
        // both sizes are MATCH_PARENT, so it covers the whole window.
        mPopupWindow = new PopupWindow(mWindowView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(false);
        // Consume touches outside the popup
        mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    return true;
                }
                return false;
            }
        });

        // The keyboard stays hidden when the popup opens, and the window pans rather than resizes
        // to keep the focused field in view.
        mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Black Theme Color Code
        if (_Global.getInstance().geTheme() == 0) {
            String selColor = "#ffffff";
            // An ARGB color whose alpha byte 0x40 (64 of 255, about 25%) dims whatever lies behind
            // the popup.
            String selBgColor = "#40000000";
            ImageView iv = (ImageView) mWindowView.findViewById(R.id.popup_image_bg);
            ImageView iv2 = (ImageView) mWindowView.findViewById(R.id.popup_menu_line);
            RelativeLayout popupBg = (RelativeLayout) mWindowView.findViewById(R.id.popup_bg);
            mLoginButton.setTextColor(context.getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
            mLoginButton.setBackgroundResource(R.drawable.select_popup_small_button_black);
            mCancelButton.setTextColor(context.getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
            mCancelButton.setBackgroundResource(R.drawable.select_popup_small_button_black);
            iv.setImageResource(R.drawable.black_main_list_popup_02);
            iv2.setImageResource(R.drawable.black_main_popup_line_02);
            ImageView idBgIv = (ImageView) mWindowView.findViewById(R.id.login_id_bg_iv);
            idBgIv.setImageResource(R.drawable.black_sfp_test_list_box_01);
            ImageView passBgIv = (ImageView) mWindowView.findViewById(R.id.login_pass_bg_iv);
            passBgIv.setImageResource(R.drawable.black_sfp_test_list_box_01);
            TextView autoLoginColorTv = (TextView) mWindowView.findViewById(R.id.login_auto_login_tv);
            autoLoginColorTv.setTextColor(Color.parseColor(selColor));
            TextView idSaveColorTv = (TextView) mWindowView.findViewById(R.id.login_save_tv);
            idSaveColorTv.setTextColor(Color.parseColor(selColor));
            TextView idColorTv = (TextView) mWindowView.findViewById(R.id.login_id_text);
            idColorTv.setTextColor(Color.parseColor(selColor));
            TextView passColorTv = (TextView) mWindowView.findViewById(R.id.login_pass_text);
            passColorTv.setTextColor(Color.parseColor(selColor));
            mIdEt.setTextColor(Color.parseColor(selColor));
            mPassEt.setTextColor(Color.parseColor(selColor));

            mAutoLoginCB.setButtonDrawable(R.drawable.file_view_check_box_black);
            mIdSaveCB.setButtonDrawable(R.drawable.file_view_check_box_black);
            popupBg.setBackgroundColor(Color.parseColor(selBgColor));
        }

    }

    /**
     * Identical to the first constructor except under theme 0, where isOtdr picks the OTDR button
     * backgrounds and popup image.
     */
    public LoginDialog(Context context, View winView, Handler handler, boolean isOtdr) {
        mContext = context;
        mResultHandler = handler;
        mWindowView = winView;

        mPassEt = (EditText) mWindowView.findViewById(R.id.login_pass_edit_text);
        mPassEt.setTypeface(_Global.getInstance().mTyface);
        mPassEt.setSelection(mPassEt.length());

        mIdEt = (EditText) mWindowView.findViewById(R.id.login_id_edit_text);
        mIdEt.setTypeface(_Global.getInstance().mTyface);
        mIdEt.setSelection(mIdEt.length());

        Button mLoginButton = (Button) mWindowView.findViewById(R.id.login_confirm_button);
        mLoginButton.setOnClickListener(onOkClickListener);
        mLoginButton.setTypeface(_Global.getInstance().mTyface);
        Button mCancelButton = (Button) mWindowView.findViewById(R.id.login_cancel_button);
        mCancelButton.setOnClickListener(onCancelClickListener);
        mCancelButton.setTypeface(_Global.getInstance().mTyface);
        TextView autoLoginTv = (TextView) mWindowView.findViewById(R.id.login_auto_login_tv);
        autoLoginTv.setTypeface(_Global.getInstance().mTyface);
        TextView idSaveTv = (TextView) mWindowView.findViewById(R.id.login_save_tv);
        idSaveTv.setTypeface(_Global.getInstance().mTyface);
        TextView idTv = (TextView) mWindowView.findViewById(R.id.login_id_text);
        idTv.setTypeface(_Global.getInstance().mTyface);
        TextView passTv = (TextView) mWindowView.findViewById(R.id.login_pass_text);
        passTv.setTypeface(_Global.getInstance().mTyface);

        // Auto login and ID save both default to false
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean autoLogin = prefs.getBoolean("auto_login", false);

        mAutoLoginCB = (CheckBox) mWindowView.findViewById(R.id.login_auto_login_check_box);
        mAutoLoginCB.setClickable(false);
        mAutoLoginCB.setFocusable(false);

        if (autoLogin) {
            mAutoLoginCB.setChecked(true);
        } else {
            mAutoLoginCB.setChecked(false);
        }

        mAutoLoginCB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View V) {
                _Global.getInstance().mMp.start();
                if (mAutoLoginCB.isChecked()) {
                    Log.d(TAG, "mAutoLoginCB checked true");
                } else {
                    Log.d(TAG, "mAutoLoginCB checked false");
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("auto_login", mAutoLoginCB.isChecked());
                if (!mAutoLoginCB.isChecked())
                    editor.remove("login_pass");
                editor.commit();
            }
        });

        boolean idSave = prefs.getBoolean("id_save", false);

        mIdSaveCB = (CheckBox) mWindowView.findViewById(R.id.login_save_check_box);
        mIdSaveCB.setClickable(false);
        mIdSaveCB.setFocusable(false);

        if (idSave) {
            mIdSaveCB.setChecked(true);
        } else {
            mIdSaveCB.setChecked(false);
        }
        mIdSaveCB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View V) {
                _Global.getInstance().mMp.start();
                if (mIdSaveCB.isChecked()) {
                    Log.d(TAG, "mIdSaveCB checked true");
                } else {
                    Log.d(TAG, "mIdSaveCB checked false");
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("id_save", mIdSaveCB.isChecked());
                editor.commit();
            }
        });

        if (autoLogin) {
            getID();
            getPassword();
        } else {
            if (idSave) {
                getID();
            }
        }

        mPopupWindow = new PopupWindow(mWindowView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(false);
        // Consume touches outside the popup
        mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    return true;
                }
                return false;
            }
        });

        mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Black Theme Color Code
        if (_Global.getInstance().geTheme() == 0) {
            String selColor = "#ffffff";
            String selBgColor = "#40000000";
            ImageView iv = (ImageView) mWindowView.findViewById(R.id.popup_image_bg);
            ImageView iv2 = (ImageView) mWindowView.findViewById(R.id.popup_menu_line);
            RelativeLayout popupBg = (RelativeLayout) mWindowView.findViewById(R.id.popup_bg);
            mLoginButton.setTextColor(context.getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
            mCancelButton.setTextColor(context.getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
            // The text color, divider line, field boxes and checkbox drawables are the same in
            // both branches; only these three resources differ.
            if (isOtdr) {
                mLoginButton.setBackgroundResource(R.drawable.select_popup_small_button_otdr_black);
                mCancelButton.setBackgroundResource(R.drawable.select_popup_small_button_otdr_black);
                iv.setImageResource(R.drawable.black_otdr_list_popup_02);
            } else {
                mLoginButton.setBackgroundResource(R.drawable.select_popup_small_button_black);
                mCancelButton.setBackgroundResource(R.drawable.select_popup_small_button_black);
                iv.setImageResource(R.drawable.black_main_list_popup_02);
            }
            iv2.setImageResource(R.drawable.black_main_popup_line_02);
            ImageView idBgIv = (ImageView) mWindowView.findViewById(R.id.login_id_bg_iv);
            idBgIv.setImageResource(R.drawable.black_sfp_test_list_box_01);
            ImageView passBgIv = (ImageView) mWindowView.findViewById(R.id.login_pass_bg_iv);
            passBgIv.setImageResource(R.drawable.black_sfp_test_list_box_01);
            TextView autoLoginColorTv = (TextView) mWindowView.findViewById(R.id.login_auto_login_tv);
            autoLoginColorTv.setTextColor(Color.parseColor(selColor));
            TextView idSaveColorTv = (TextView) mWindowView.findViewById(R.id.login_save_tv);
            idSaveColorTv.setTextColor(Color.parseColor(selColor));
            TextView idColorTv = (TextView) mWindowView.findViewById(R.id.login_id_text);
            idColorTv.setTextColor(Color.parseColor(selColor));
            TextView passColorTv = (TextView) mWindowView.findViewById(R.id.login_pass_text);
            passColorTv.setTextColor(Color.parseColor(selColor));
            mIdEt.setTextColor(Color.parseColor(selColor));
            mPassEt.setTextColor(Color.parseColor(selColor));

            mAutoLoginCB.setButtonDrawable(R.drawable.file_view_check_box_black);
            mIdSaveCB.setButtonDrawable(R.drawable.file_view_check_box_black);
            popupBg.setBackgroundColor(Color.parseColor(selBgColor));
        }

    }

    /**
     * Missing login_id falls back to "" and so clears the field; a stored value is set with the
     * cursor at its end.
     */
    private void getID() {
        String loginStr = PreferenceManager.getDefaultSharedPreferences(mContext).getString("login_id", "");
        if (!loginStr.isEmpty()) {
            mIdEt.setText(loginStr);
            mIdEt.setSelection(mIdEt.length());
        } else {
            mIdEt.setText("");
        }
    }

    /**
     * Same rule as getID, applied to login_pass.
     */
    private void getPassword() {
        String loginPassStr = PreferenceManager.getDefaultSharedPreferences(mContext).getString("login_pass", "");
        if (!loginPassStr.isEmpty()) {
            mPassEt.setText(loginPassStr);
            mPassEt.setSelection(mPassEt.length());
        } else {
            mPassEt.setText("");
        }
    }

    /**
     * Auto login writes both login_id and login_pass and ignores ID save. Otherwise ID save writes
     * only login_id. With neither box checked nothing is written, and values stored earlier
     * remain. It runs before the login request, so values are saved whether or not the login
     * succeeds.
     */
    private void setIdPassword() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();

        if (mAutoLoginCB.isChecked()) {
            editor.putString("login_id", mIdEt.getText().toString());
            editor.putString("login_pass", mPassEt.getText().toString());
            editor.commit();
        } else {
            if (mIdSaveCB.isChecked()) {
                editor.putString("login_id", mIdEt.getText().toString());
                editor.commit();
            }
        }
    }

    private View.OnClickListener onCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Plays the shared click sound, then closes the popup without contacting the server.
            _Global.getInstance().mMp.start();
            dismiss();
        }
    };

    private View.OnClickListener onOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Plays the click sound, then saves the fields before sending the request.
            _Global.getInstance().mMp.start();
            setIdPassword();

            // The popup stays open until onListener receives a successful R_LOGIN reply.
            ServerManager.getInstance().login(mIdEt.getText().toString(), mPassEt.getText().toString(), LoginDialog.this);
        }
    };

    public void show() {
        // Centers the popup over the window that holds mWindowView with no offset.
        mPopupWindow.showAtLocation(mWindowView, Gravity.CENTER, 0, 0);
    }

    /**
     * Called by Cancel and by a successful login. It hides the keyboard through each field's
     * window token before it closes the popup.
     */
    public void dismiss() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mPassEt.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mIdEt.getWindowToken(), 0);

        mPopupWindow.dismiss();
    }

    public boolean isShowing() {
        // Reports the popup's own state, so it is false before show() and after dismiss().
        return mPopupWindow.isShowing();
    }

    @Override
    public void onListener(ServerRequest serverRequest, JSONObject jsonObject, int result) {
        Log.w(TAG, "onListener request:" + serverRequest.getRequestType());

        if (serverRequest.getRequestType() == ServerHeader.eRequestType.R_LOGIN) {
            if (result == 0) {
                Log.w(TAG, "onListener ServerData.getInstance().userName: " + ServerData.getInstance().userName);
                Log.w(TAG, "onListener ServerData.getInstance().Edit ID: " + mIdEt.getText().toString());

                // Set before the handler message is sent, so whatever handles 7979 sees the flag
                // already set.
                ServerData.getInstance().isLoginSuccess = true;

                ServerManager.getInstance().setFirmwareVersion(TDIServiceData.getInstance().mFwVersion);
                // Appending "" turns the serial number into a String, whatever its type.
                ServerManager.getInstance().setDeviceID(TDIServiceData.getInstance().mSerialNumber + "");

                // Notify the caller that login succeeded
                mResultHandler.sendEmptyMessage(7979);

                DialogUtil.Toast(mContext, "Login Success");
                // The success path is the only code path here that closes the popup.
                dismiss();
            } else {
                // On failure the user ID and userName are cleared and the popup stays open for
                // another attempt. isLoginSuccess is not changed here, and the stored credentials
                // are kept.
                ServerManager.getInstance().setUserID("");

                ServerData.getInstance().userName = "";

                DialogUtil.Toast(mContext, "Login Failed");
            }
        }
    }
}
