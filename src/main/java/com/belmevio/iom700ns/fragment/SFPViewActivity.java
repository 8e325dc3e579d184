/*
 * Shows the readings of an SFP module (TX and RX power, vendor name, PIN, serial number and
 * wavelength), taken from the shared TDIServiceData singleton that the serial layer fills. Two
 * handlers drive a polling loop: mReadSFPData sends a read request and arms a 2000 ms timeout
 * (mGetData). If a READ_SFP_REPEAT_COMPLETE broadcast arrives first, the receiver cancels the
 * timeout, shows the fresh values and schedules the next request 500 ms later. If the timeout
 * fires instead, it zeroes the shared values before redrawing, so a missed reply shows 0.00 power
 * and N/A. A capture button saves a timestamped JPEG of the screen, then a popup lets the user
 * rename it into the snapshot folder or delete it. A theme value of 0 selects dark drawables and
 * white text; any other value selects the light set.
 */
package com.belmevio.iom700ns.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns._Global;
import com.belmevio.iom700ns.service.SerialClientInf;
import com.belmevio.iom700ns.service.TDIServiceData;
import com.belmevio.iom700ns.util.CommonUtil;
import com.belmevio.iom700ns.util.DialogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The polling loop starts in onCreate and runs until onDestroy removes both handler callbacks.
 * Every handler, receiver and click callback runs on the main thread, so the fields need no
 * locking.
 */
public class SFPViewActivity extends Activity {
    private static final String TAG = SFPViewActivity.class.getSimpleName();
    private static final String TAG_CURRENT = TAG + " ";
    /**
     * Milliseconds to wait for a reply to readSFP before mGetData treats the reading as missing
     * and clears the shared values.
     */
    public static final int TDI_GETDATA_TIME_WAITING = 2000;

    //ConfirmDialog.
    private ConfirmDialog mUsbDialog;

    private TextView mVendorNameTv;
    private TextView mVendoePinTv;
    private TextView mVendoeSNTv;
    private TextView mWaveLengthTv;

    private TextView mRxPowerTv;
    private TextView mTxPowerTv;

    /**
     * Pause in milliseconds between showing one result and sending the next read request, on
     * either the reply path or the timeout path.
     */
    private int readSFPDelayTime = 500;
    private Handler mReadSFPTimer = new Handler();
    /**
     * One polling step: send the request, then arm the timeout on the other handler. The activity
     * only learns of a reply through the broadcast receiver, which cancels that timeout.
     */
    private Runnable mReadSFPData = new Runnable() {
        @Override
        public void run() {
            //Request new data.
            readSFP();

            // Drops any other queued copy of this runnable, so the loop keeps only one pending
            // request step.
            mReadSFPTimer.removeCallbacks(mReadSFPData);
            // The 2000 ms timeout; the receiver removes it when the reply broadcast comes first,
            // otherwise mGetData runs.
            mGetDataTimer.postDelayed(mGetData, TDI_GETDATA_TIME_WAITING);
        }
    };

    //Screen Capture.
    private PopupWindow mInputWindow = null;
    private View mInputWindowView = null;
    private EditText mInputText = null;
    private Button mInputCancelButton = null;
    private Button mInputOkButton = null;

    /**
     * Path of the temporary JPEG written by saveBitmap. The popup's OK button renames this file
     * and Cancel deletes it, so it must be set before the popup is shown. It stays empty until the
     * first capture.
     */
    private String mImagePath = "";

    //------------------------------------------------------------------------------------------------
    public double mTxPowr = 0;
    public double mRxPowr = 0;

    private Handler mGetDataTimer = new Handler();
    /**
     * Timeout step, run when no reply broadcast arrived within 2000 ms of a request. It wipes the
     * shared power and SFP values so the screen shows zeros and N/A rather than the previous
     * module's data, redraws, then queues the next request.
     */
    private Runnable mGetData = new Runnable() {
        @Override
        public void run() {

            //init data.
            TDIServiceData.getInstance().mTxPowr = 0;
            TDIServiceData.getInstance().mRxPowr = 0;

            //Update SFP.
            TDIServiceData.getInstance().mSFPWavelength = 0;
            // With the wavelength already set to 0 just above, updateSFP shows N/A for all four
            // SFP fields, so these empty strings are never displayed on this path.
            TDIServiceData.getInstance().mVendorName = "";
            TDIServiceData.getInstance().mVendorPin = "";
            TDIServiceData.getInstance().mVendorSN = "";

            //update ddm.
            updateSFP();

            mReadSFPTimer.removeCallbacks(mReadSFPData);
            // Restarts polling 500 ms later, so the loop keeps retrying after a missed reply.
            mReadSFPTimer.postDelayed(mReadSFPData, readSFPDelayTime);//500ms.

            // This runnable is already running, so removing it only clears any extra queued copy
            // of the timeout.
            mGetDataTimer.removeCallbacks(mGetData);
        }
    };
    //------------------------------------------------------------------------------------------------

    //Current theme.
    private int mTheme = -1;

    /**
     * Order matters: the language is applied and the title feature requested before
     * setContentView, because the window feature must be requested before content is set. The view
     * lookups that follow need the layout to be inflated first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Apply the language settings of App.
        _Global.getInstance().changeLanguageForApp(this);

        //Hide title bar.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Keeps the screen on always.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Set layout popup.
        setContentView(R.layout.open_sfp_test_popup_new);
        // Slides this screen in from the side when it opens; onPause uses the same animation pair.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        //Title.
        TextView mTxPowerTitleTv = (TextView) findViewById(R.id.tx_power_title_tv);
        mTxPowerTitleTv.setTypeface(_Global.getInstance().mTyface);

        // Value fields start blank and keep the text set here until the first updateSFP call,
        // which comes either from the reply broadcast or from the 2000 ms timeout.
        mTxPowerTv = (TextView) findViewById(R.id.tx_power_tv);
        mTxPowerTv.setTypeface(_Global.getInstance().mTyface);
        mTxPowerTv.setText("");

        TextView mTxPowerDbmTv = (TextView) findViewById(R.id.tx_power_dbm_tv);
        mTxPowerDbmTv.setTypeface(_Global.getInstance().mTyface);

        TextView mRxPowerTitleTv = (TextView) findViewById(R.id.rx_power_title_tv);
        mRxPowerTitleTv.setTypeface(_Global.getInstance().mTyface);

        mRxPowerTv = (TextView) findViewById(R.id.rx_power_tv);
        mRxPowerTv.setText("");
        mRxPowerTv.setTypeface(_Global.getInstance().mTyface);

        TextView mRxPowerDbmTv = (TextView) findViewById(R.id.rx_power_dbm_tv);
        mRxPowerDbmTv.setTypeface(_Global.getInstance().mTyface);

        mVendorNameTv = (TextView) findViewById(R.id.vendor_name_tv);
        mVendorNameTv.setText("");
        mVendorNameTv.setTypeface(_Global.getInstance().mTyface);
        TextView mVendorNameTitleTv = (TextView) findViewById(R.id.vendor_name_title_tv);
        mVendorNameTitleTv.setTypeface(_Global.getInstance().mTyface);

        mVendoePinTv = (TextView) findViewById(R.id.vendor_pin_tv);
        mVendoePinTv.setText("");
        mVendoePinTv.setTypeface(_Global.getInstance().mTyface);
        TextView mVendoePinTitleTv = (TextView) findViewById(R.id.vendor_pin_title_tv);
        mVendoePinTitleTv.setTypeface(_Global.getInstance().mTyface);

        mVendoeSNTv = (TextView) findViewById(R.id.vendor_sn_tv);
        mVendoeSNTv.setText("");
        mVendoeSNTv.setTypeface(_Global.getInstance().mTyface);
        TextView mVendoeSNTitleTv = (TextView) findViewById(R.id.vendor_sn_title_tv);
        mVendoeSNTitleTv.setTypeface(_Global.getInstance().mTyface);

        mWaveLengthTv = (TextView) findViewById(R.id.sfp_wavelength_tv);
        mWaveLengthTv.setText("");
        mWaveLengthTv.setTypeface(_Global.getInstance().mTyface);
        TextView mWaveLengthTitleTv = (TextView) findViewById(R.id.sfp_wavelength_title_tv);
        mWaveLengthTitleTv.setTypeface(_Global.getInstance().mTyface);
        TextView mWaveLengthUnitTv = (TextView) findViewById(R.id.sfp_wavelength_unit_tv);
        mWaveLengthUnitTv.setTypeface(_Global.getInstance().mTyface);

        Button mCaptureBtn = (Button) findViewById(R.id.sfp_tittl_capture_btn);
        mCaptureBtn.setText(getString(R.string.str_capture));
        mCaptureBtn.setTypeface(_Global.getInstance().mTyface);

        // Capture runs on the main thread: takeScreenshot returns the cropped bitmap, and
        // saveBitmap writes it and opens the rename popup.
        mCaptureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Sound play.
                _Global.getInstance().mMp.start();

                // The bitmap is taken before any popup is shown, so the save dialog itself never
                // appears in the image.
                Bitmap map = takeScreenshot();
                saveBitmap(map);
            }
        });

        //register BroadcastReceiver
        registerBRReceiver();

        //Send command messages to read SFP settings.
        readSFP();
        // Arms the timeout for the first request; the rest of the loop schedules itself from then
        // on.
        mGetDataTimer.postDelayed(mGetData, TDI_GETDATA_TIME_WAITING);

        //Switch the theme.
        onChageTheme();

        //Set app running state.
        _Global.getInstance().setAppRunningState(this, 9);
    }

    /**
     * Reapplies the app language each time the screen returns, in case the setting changed while
     * another screen was in front.
     */
    @Override
    public void onResume() {
        //Apply the language settings of App.
        _Global.getInstance().changeLanguageForApp(this);

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    /**
     * Both callbacks are removed before teardown so neither handler can post another read or touch
     * the views after the activity is gone. The receiver is unregistered here because it was
     * registered in onCreate.
     */
    @Override
    public void onDestroy() {
        mReadSFPTimer.removeCallbacks(mReadSFPData);
        mGetDataTimer.removeCallbacks(mGetData);
        unregisterBRReceiver();
        super.onDestroy();
    }

    //Broadcast receiver
    private BroadcastReceiver tdiReceiver = new BroadcastReceiver() {
        // CLOSE_ACTIVITY closes this screen. READ_SFP_REPEAT_COMPLETE means TDIServiceData now
        // holds a fresh reply, so the timeout is cancelled and the loop moves on. Other actions in
        // the filter fall through with no effect.
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_CLOSE_ACTIVITY")) {

                finish();

            } else if (action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_READ_SFP_REPEAT_COMPLETE")) {

                //stop timer.
                mGetDataTimer.removeCallbacks(mGetData);

                //update data.
                updateSFP();

                //start timer.
                mReadSFPTimer.removeCallbacks(mReadSFPData);
                // Same 500 ms gap as the timeout path, so the polling rate does not depend on
                // which path ended the previous cycle.
                mReadSFPTimer.postDelayed(mReadSFPData, readSFPDelayTime);//500ms.
            }
        }
    };

    /**
     * mTheme starts at -1, so the first call applies the global theme unless that value is also
     * -1. Later calls only redraw when the global theme has changed.
     */
    private void onChageTheme() {
        int curTheme = _Global.getInstance().geTheme();
        if (mTheme != curTheme) {
            mTheme = curTheme;
            setTheme();
        }
    }

    /**
     * Only the value 0 selects the dark set (dark drawables, white text); every other value
     * selects the light set, with gray for unit labels and dark green for values. The value views
     * are looked up again here rather than reusing the fields, but they resolve to the same views
     * by id.
     */
    private void setTheme() {
        ImageView mBackground = (ImageView) findViewById(R.id.sfp_test_bg);
        if (mTheme == 0) {
            mBackground.setImageResource(R.drawable.black_background_01);
        } else {
            mBackground.setImageResource(R.drawable.background_01);
        }

        ImageView mMenuBg = (ImageView) findViewById(R.id.sfp_test_menu_bg);
        if (mTheme == 0) {
            mMenuBg.setImageResource(R.drawable.black_main_background_03);
        } else {
            mMenuBg.setImageResource(R.drawable.otdr_menu_background_01);
        }

        ImageView mButtonBg = (ImageView) findViewById(R.id.sfp_test_button_bg_iv);
        if (mTheme == 0) {
            mButtonBg.setImageResource(R.drawable.black_main_list_button_n);
        } else {
            mButtonBg.setImageResource(R.drawable.otdr_list_button_p);
        }

        //<!-- TX Power -->
        ImageView mTxPowerBg = (ImageView) findViewById(R.id.tx_power_bg_iv);
        if (mTheme == 0) {
            mTxPowerBg.setImageResource(R.drawable.black_sfp_test_list_box_01);
        } else {
            mTxPowerBg.setImageResource(R.drawable.sfp_test_list_box_01);
        }

        //<!-- RX Power -->
        ImageView mRxPowerBg = (ImageView) findViewById(R.id.rx_power_bg_iv);
        if (mTheme == 0) {
            mRxPowerBg.setImageResource(R.drawable.black_sfp_test_list_box_01);
        } else {
            mRxPowerBg.setImageResource(R.drawable.sfp_test_list_box_01);
        }

        //<!-- Vendor Name -->
        ImageView mVendorNameBg = (ImageView) findViewById(R.id.vendor_name_bg_iv);
        if (mTheme == 0) {
            mVendorNameBg.setImageResource(R.drawable.black_sfp_test_list_box_01);
        } else {
            mVendorNameBg.setImageResource(R.drawable.sfp_test_list_box_01);
        }

        //<!-- Vendor PIN -->
        ImageView mVendorPinBg = (ImageView) findViewById(R.id.vendor_pin_bg_iv);
        if (mTheme == 0) {
            mVendorPinBg.setImageResource(R.drawable.black_sfp_test_list_box_01);
        } else {
            mVendorPinBg.setImageResource(R.drawable.sfp_test_list_box_01);
        }

        //<!-- SFP Wavelength -->
        ImageView mSFPWavelengthBg = (ImageView) findViewById(R.id.sfp_wavelength_bg_iv);
        if (mTheme == 0) {
            mSFPWavelengthBg.setImageResource(R.drawable.black_sfp_test_list_box_01);
        } else {
            mSFPWavelengthBg.setImageResource(R.drawable.sfp_test_list_box_01);
        }

        //<!-- Vendor SN -->
        ImageView mVendorSNBg = (ImageView) findViewById(R.id.vendor_sn_bg_iv);
        if (mTheme == 0) {
            mVendorSNBg.setImageResource(R.drawable.black_sfp_test_list_box_01);
        } else {
            mVendorSNBg.setImageResource(R.drawable.sfp_test_list_box_01);
        }

        ImageView mMenuLine = (ImageView) findViewById(R.id.sfp_menu_line_iv);
        if (mTheme == 0) {
            mMenuLine.setImageResource(R.drawable.black_otdr_menu_line_01);
        } else {
            mMenuLine.setImageResource(R.drawable.otdr_menu_line_01);
        }

        Button mCaptureBtn = (Button) findViewById(R.id.sfp_tittl_capture_btn);
        if (mTheme == 0) {
            // getColorStateList loads a selector resource, so the button text color changes with
            // the pressed state rather than staying fixed.
            mCaptureBtn.setTextColor(getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
            mCaptureBtn.setBackgroundResource(R.drawable.select_popup_small_button_black);
        } else {
            mCaptureBtn.setTextColor(getResources().getColorStateList(R.drawable.select_popup_button_tex));
            mCaptureBtn.setBackgroundResource(R.drawable.select_popup_small_button);
        }

        //<!-- TX Power(dbm) -->
        TextView mTxPowerDbmTv = (TextView) findViewById(R.id.tx_power_dbm_tv);
        mTxPowerDbmTv.setTextColor(Color.parseColor(mTheme == 0 ? "#ffffff" : "#646464"));

        //<!-- RX Power(dbm) -->
        TextView mRxPowerDbmTv = (TextView) findViewById(R.id.rx_power_dbm_tv);
        mRxPowerDbmTv.setTextColor(Color.parseColor(mTheme == 0 ? "#ffffff" : "#646464"));

        //<!-- SFP Unit -->
        TextView mWaveLengthUnitTv = (TextView) findViewById(R.id.sfp_wavelength_unit_tv);
        mWaveLengthUnitTv.setTextColor(Color.parseColor(mTheme == 0 ? "#ffffff" : "#646464"));

        //<!-- TX Power value -->
        TextView mTxPowerTv = (TextView) findViewById(R.id.tx_power_tv);
        mTxPowerTv.setTextColor(Color.parseColor(mTheme == 0 ? "#ffffff" : "#005b4c"));

        //<!-- RX Power value -->
        TextView mRxPowerTv = (TextView) findViewById(R.id.rx_power_tv);
        mRxPowerTv.setTextColor(Color.parseColor(mTheme == 0 ? "#ffffff" : "#005b4c"));

        //<!-- Vendor Name -->
        TextView mVendorNameTv = (TextView) findViewById(R.id.vendor_name_tv);
        mVendorNameTv.setTextColor(Color.parseColor(mTheme == 0 ? "#ffffff" : "#005b4c"));

        //<!-- Vendor PIN -->
        TextView mVendorPinTv = (TextView) findViewById(R.id.vendor_pin_tv);
        mVendorPinTv.setTextColor(Color.parseColor(mTheme == 0 ? "#ffffff" : "#005b4c"));

        //<!-- SFP Wavelength -->
        TextView mSFPWavelengthTv = (TextView) findViewById(R.id.sfp_wavelength_tv);
        mSFPWavelengthTv.setTextColor(Color.parseColor(mTheme == 0 ? "#ffffff" : "#005b4c"));

        //<!-- Vendor SN -->
        TextView mVendorSNTv = (TextView) findViewById(R.id.vendor_sn_tv);
        mVendorSNTv.setTextColor(Color.parseColor(mTheme == 0 ? "#ffffff" : "#005b4c"));
    }

    //Get the File name.
    private void initInputPopupWindow() {
        // Built lazily on the first capture and reused afterwards. The theme colors at the end of
        // this block are applied only once, so a theme change after the first build does not reach
        // the popup.
        if (mInputWindow == null) {

            mInputWindowView = getLayoutInflater().inflate(R.layout.noti_input_popup, null);

            //Button Ok.
            mInputOkButton = (Button) mInputWindowView.findViewById(R.id.input_confirm_button);
            mInputOkButton.setTypeface(_Global.getInstance().mTyface);
            mInputOkButton.setText(getString(R.string.str_save));
            mInputOkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //Sound play.
                    _Global.getInstance().mMp.start();

                    // An empty name shows a toast and returns without dismissing, so the popup
                    // stays open for another try.
                    String strName = mInputText.getText().toString();
                    if (strName.length() == 0) {
                        Toast.makeText(SFPViewActivity.this, getString(R.string.input_filename), Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        // The extension is always appended, so typing link1 gives the file
                        // snapshot dir + link1.jpg. Typing link1.jpg would give link1.jpg.jpg.
                        strName = strName + ".jpg";

                        _Global global = _Global.getInstance();
                        String strNewPath = global.getSnapShotDir() + strName;

                        // The rename needs the temporary file written by saveBitmap. If it is
                        // gone, the else branch warns and leaves the popup open.
                        File existFile = new File(mImagePath);
                        if (existFile.exists()) {

                            File newfile = new File(strNewPath);
                            // If the rename fails, the warning is shown and the popup stays open
                            // with the temporary file still in place, so the user can try another
                            // name or cancel.
                            if (!existFile.renameTo(newfile)) {
                                DialogUtil.MessageBoxNew(SFPViewActivity.this, getString(R.string.str_warning), getString(R.string.save_failed_rename), _Global.getInstance().mTyface);
                                return;
                            } else {
                                //check.
                                newfile = new File(strNewPath);
                                // Checks the new path after the rename; only a file that exists
                                // there is handed to the gallery and reported as saved.
                                if (newfile.exists()) {
                                    CommonUtil.addImageToGallery(strNewPath, SFPViewActivity.this);
                                    DialogUtil.MessageBoxNew(SFPViewActivity.this, getString(R.string.str_save_complete), getString(R.string.save_complete_opm), _Global.getInstance().mTyface);
                                } else {
                                    DialogUtil.MessageBoxNew(SFPViewActivity.this, getString(R.string.str_warning), getString(R.string.save_failed_filename_opm), _Global.getInstance().mTyface);
                                }
                                // The popup is dismissed only on this path, after the rename step
                                // whether or not the new file was found. The failure paths above
                                // keep it open.
                                mInputWindow.dismiss();
                                return;
                            }
                        } else {
                            DialogUtil.MessageBoxNew(SFPViewActivity.this, getString(R.string.str_warning), getString(R.string.save_failed_tempfile), _Global.getInstance().mTyface);
                            return;
                        }
                    }
                }
            });

            //Button Cancel.
            mInputCancelButton = (Button) mInputWindowView.findViewById(R.id.input_cancel_button);
            mInputCancelButton.setTypeface(_Global.getInstance().mTyface);
            mInputCancelButton.setText(getString(R.string.str_cancel));
            mInputCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //Sound play.
                    _Global.getInstance().mMp.start();

                    // Cancelling deletes the temporary capture, so a dismissed save leaves no file
                    // in the snapshot folder.
                    File file = new File(mImagePath);
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                    mInputWindow.dismiss();
                }
            });

            mInputText = (EditText) mInputWindowView.findViewById(R.id.input_edit_text);
            mInputText.setText("");
            // Puts the cursor at the end of the text; showImageSaveDialog replaces the text with
            // the default name on every show.
            mInputText.setSelection(mInputText.length());
            mInputText.setTypeface(_Global.getInstance().mTyface);

            // Fills the screen and is focusable (last argument true), so the EditText can take
            // keyboard input and the screen behind receives no touches.
            mInputWindow = new PopupWindow(mInputWindowView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, true);
            mInputWindow.setTouchable(true);
            mInputWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mInputWindow.setOutsideTouchable(false);
            // Returning true for ACTION_OUTSIDE swallows touches outside the popup, so only the
            // Save and Cancel buttons close it.
            mInputWindow.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        return true;
                    }
                    return false;
                }
            });

            //Switch the theme.
            ImageView mPopupImageBg = (ImageView) mInputWindowView.findViewById(R.id.popup_image_bg);
            ImageView mPopupMenuLine = (ImageView) mInputWindowView.findViewById(R.id.popup_menu_line);
            RelativeLayout mPopupBg = (RelativeLayout) mInputWindowView.findViewById(R.id.popup_bg);

            String selColor = mTheme == 0 ? "#ffffff" : "#646464";//Text
            // The leading 40 is the alpha byte in ARGB form (0x40 of 0xff, about 25%), giving a
            // translucent dark or light veil over the screen behind.
            String selBgColor = mTheme == 0 ? "#40000000" : "#40ffffff";//Background
            if (mTheme == 0) {
                mInputOkButton.setTextColor(getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
                mInputOkButton.setBackgroundResource(R.drawable.select_popup_small_button_black);
                mInputCancelButton.setTextColor(getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
                mInputCancelButton.setBackgroundResource(R.drawable.select_popup_small_button_black);
                mPopupImageBg.setImageResource(R.drawable.black_main_list_popup_02);
                mPopupMenuLine.setImageResource(R.drawable.black_main_popup_line_02);
            } else {
                mInputOkButton.setTextColor(getResources().getColorStateList(R.drawable.select_popup_button_tex));
                mInputOkButton.setBackgroundResource(R.drawable.select_popup_small_button);
                mInputCancelButton.setTextColor(getResources().getColorStateList(R.drawable.select_popup_button_tex));
                mInputCancelButton.setBackgroundResource(R.drawable.select_popup_small_button);
                mPopupImageBg.setImageResource(R.drawable.otdr_list_popup_02);
                mPopupMenuLine.setImageResource(R.drawable.main_popup_line_02);
            }

            mPopupBg.setBackgroundColor(Color.parseColor(selBgColor));
            mInputText.setTextColor(Color.parseColor(selColor));
        }

    }

    /**
     * Passes the default name without its extension; the OK handler adds .jpg when saving.
     */
    private void showImageSaveDialog(String strTime) {
        initInputPopupWindow();
        // Text is set on every show because the popup object is reused and would otherwise keep
        // the previous capture's name.
        mInputText.setText(strTime);
        mInputWindow.showAtLocation(mInputWindowView, Gravity.CENTER, 0, 0);
    }

    //take out the screen.
    public Bitmap takeScreenshot() {
        // Takes the root view's drawing cache, so the image holds the whole window as drawn,
        // including anything above the content view.
        View rootView = findViewById(android.R.id.content).getRootView();
        rootView.setDrawingCacheEnabled(true);
        Bitmap mTempBitmap = rootView.getDrawingCache();

        //Crop off everything above the content view.
        int contentViewTop = getWindow().findViewById(android.R.id.content).getTop();
        // Crops off the rows above the content view, such as a status bar area. For example, with
        // the content view starting at y = 50 in an 800 px tall window, the result is 750 px tall
        // and starts at row 50.
        mTempBitmap = Bitmap.createBitmap(mTempBitmap, 0, contentViewTop, mTempBitmap.getWidth(), mTempBitmap.getHeight() - contentViewTop, null, true);

        // The cache is disabled after createBitmap has built the cropped bitmap from it, so the
        // next capture rebuilds the cache from the current screen.
        rootView.setDrawingCacheEnabled(false);
        return mTempBitmap;
    }

    //Save the image.
    public void saveBitmap(Bitmap bitmap) {

        long now = System.currentTimeMillis();
        Date date = new Date(now);

        // Hyphens replace the colons in the time, so a capture at 14:05:09 gives the time part
        // 14-05-09.
        SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        String strTime = sdfNow.format(date);

        // The default name is "sfp " followed by the timestamp; it becomes both the temporary file
        // name and the text shown in the popup.
        String strName = "sfp " + strTime;

        // mImagePath is set before the write is tried, so after a failed write it names a file
        // that may not exist. The OK handler then reports the missing temp file.
        mImagePath = _Global.getInstance().getSnapShotDir() + strName + ".jpg";
        File imageFile = new File(mImagePath);
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(imageFile);
            // Quality 100 is the highest JPEG quality that compress accepts, which favors detail
            // over file size.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            // On a failed open or write, a toast shows the exception message and the rename popup
            // is not opened.
            DialogUtil.Toast(this, e.getMessage());
            return;
        } catch (IOException e) {
            DialogUtil.Toast(this, e.getMessage());
            return;
        }

        // The popup opens only after the file has been flushed and closed, so the OK handler can
        // rename it right away.
        showImageSaveDialog(strName);
    }

    //register BroadcastReceiver
    private void registerBRReceiver() {
        // Any exception while registering is only logged, so the screen still opens, but without
        // replies the 2000 ms timeout drives every update.
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_CLOSE_ACTIVITY");
            intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_READ_SFP_REPEAT_COMPLETE");
            intentFilter.addAction("com.belmevio.iom700.TDI_ACTION_LOGIN");
            registerReceiver(tdiReceiver, intentFilter);
        } catch (Exception e) {
            CommonUtil.LogE(TAG, TAG_CURRENT + e);
        }
    }

    //unregister BroadcastReceiver
    private void unregisterBRReceiver() {
        try {
            // Exceptions are logged and swallowed, so onDestroy can still finish even if
            // registration had failed.
            unregisterReceiver(tdiReceiver);
        } catch (Exception e) {
            CommonUtil.LogE(TAG, TAG_CURRENT + e);
        }
    }

    //update ui.
    private void updateSFP() {
        //-----------------------------------------TX Power-------------------------------------------------------
        String tx = "";
        // Positive values get an explicit plus sign; zero and negative values are printed as they
        // are. For example, 1.234 shows +1.23, 0 shows 0.00 and -3.5 shows -3.50. String.format
        // uses the default locale, so the decimal separator follows the device settings.
        if (TDIServiceData.getInstance().mTxPowr > 0) {
            String txPwr = String.format("%.2f", TDIServiceData.getInstance().mTxPowr);
            tx = "+" + txPwr;
        } else {
            String txPwr = String.format("%.2f", TDIServiceData.getInstance().mTxPowr);
            tx = "" + txPwr;
        }

        //-----------------------------------------RX Power-------------------------------------------------------
        String rx = "";
        if (TDIServiceData.getInstance().mRxPowr > 0) {
            String rxPwr = String.format("%.2f", TDIServiceData.getInstance().mRxPowr);
            rx = "+" + rxPwr;
        } else {
            String rxPwr = String.format("%.2f", TDIServiceData.getInstance().mRxPowr);
            rx = "" + rxPwr;
        }

        //-----------------------------------------Display the value------------------------------------------------
        mTxPowerTv.setText(tx);
        mRxPowerTv.setText(rx);

        //SFP info.
        if (TDIServiceData.getInstance().mSFPWavelength == 0) {

            // A wavelength of 0 is taken to mean no module data, whether set by the timeout step
            // or from the service, and all four SFP fields then show N/A.
            mVendorNameTv.setText("N/A");
            mVendoePinTv.setText("N/A");
            mVendoeSNTv.setText("N/A");
            mWaveLengthTv.setText("N/A");

        } else {
            // Concatenating with "" turns each value, including the numeric wavelength, into
            // display text.
            mVendorNameTv.setText("" + TDIServiceData.getInstance().mVendorName);
            mVendoePinTv.setText("" + TDIServiceData.getInstance().mVendorPin);
            mVendoeSNTv.setText("" + TDIServiceData.getInstance().mVendorSN);
            mWaveLengthTv.setText("" + TDIServiceData.getInstance().mSFPWavelength);
        }
    }

    private void readSFPDDM() {
        SerialClientInf.readSFPDDM();
    }

    /**
     * Only sends the request through the static serial interface. The results arrive in
     * TDIServiceData, where updateSFP reads them after the reply broadcast or the timeout.
     */
    private void readSFP() {
        SerialClientInf.readSFP();
    }
}
