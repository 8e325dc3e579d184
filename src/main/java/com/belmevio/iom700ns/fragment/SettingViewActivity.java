/*
 * Shows the connected device's model name, hardware and firmware versions, serial number and the
 * app's version name, and lets the user switch the app language between Korean and English and the
 * theme between black and white. Tapping either row plays a bounce animation from the touch
 * listener, then the click handler opens a two-button ConfirmDialog whose buttons write the choice
 * through _Global. mTheme holds the theme last painted on screen; onChageTheme compares it with
 * the stored theme and only repaints and broadcasts when they differ. Language changes repaint the
 * info text and language row in setLanguage, while the theme path repaints everything in setTheme.
 */
package com.belmevio.iom700ns.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns._Global;
import com.belmevio.iom700ns.service.SerialClientInf;
import com.belmevio.iom700ns.service.TDIServiceData;

import java.util.Locale;

public class SettingViewActivity extends Activity implements View.OnTouchListener {
    private static final String TAG_CURRENT = SettingViewActivity.class.getSimpleName() + " ";
    private static final String TAG = SettingViewActivity.class.getSimpleName();

    private LinearLayout mLngBtn = null;
    private LinearLayout mThemeBtn = null;

    /**
     * Kept in fields so the inner button listeners can dismiss the dialog that opened them; each
     * click builds a fresh dialog and overwrites the field.
     */
    private ConfirmDialog mLngDialog = null;
    private ConfirmDialog mThemeDialog = null;

    /**
     * Starts at -1 so the onChageTheme call at the end of onCreate sees a difference and paints
     * the screen, as long as the stored theme is not -1 itself.
     */
    private int mTheme = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /** 앱 언어 설정하기 */
        _Global.getInstance().changeLanguageForApp(this);
        /** Title바 없애기 */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        /** 화면이 꺼지지 않게 설정하기 */
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        /** xml layout 설정하기 */
        setContentView(R.layout.setting_viewer);

        // Slide animation for entering this screen; onPause sets the same pair when leaving.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        /** 언어 */
        this.mLngBtn = (LinearLayout) findViewById(R.id.setting_viewer_info_lng_btn_lyt);
        // The touch listener only plays the bounce and returns false, so the click listener on the
        // same row still receives the tap.
        this.mLngBtn.setOnTouchListener(SettingViewActivity.this);
        this.mLngBtn.setOnClickListener(new OnSingleClickListener() {
            public void onSingleClick(View v) {
                _Global.getInstance().mMp.start();

                mLngDialog = null;
                // The first button, labelled KOR, selects language 0 and the second, ENG, selects
                // language 1, matching the checks on getLanguage elsewhere in this class.
                mLngDialog = new ConfirmDialog(SettingViewActivity.this, "KOR", "ENG", 0, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        _Global.getInstance().mMp.start();
                        mLngDialog.dismiss();
                        setChangeLngClick(0);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        _Global.getInstance().mMp.start();
                        mLngDialog.dismiss();
                        setChangeLngClick(1);
                    }
                });
                // Full-screen size with a transparent background lets the dialog's own layout fill
                // the screen without the default window frame; outside touches do not close it, so
                // a tap off the buttons leaves the dialog open.
                mLngDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                mLngDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                mLngDialog.setCanceledOnTouchOutside(false);
                mLngDialog.show();
            }
        });

        /** 테마 */
        this.mThemeBtn = (LinearLayout) findViewById(R.id.setting_viewer_info_theme_btn_lyt);
        this.mThemeBtn.setOnTouchListener(SettingViewActivity.this);
        this.mThemeBtn.setOnClickListener(new OnSingleClickListener() {
            public void onSingleClick(View v) {
                _Global.getInstance().mMp.start();

                mThemeDialog = null;
                // Button order is reversed compared with the numbers: the first button, WHITE,
                // stores theme 1 and the second, BLACK, stores theme 0, because setTheme treats 0
                // as the black look.
                mThemeDialog = new ConfirmDialog(SettingViewActivity.this, "WHITE", "BLACK", 1, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        _Global.getInstance().mMp.start();
                        mThemeDialog.dismiss();
                        setChangeThemeClick(1);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        _Global.getInstance().mMp.start();
                        mThemeDialog.dismiss();
                        setChangeThemeClick(0);
                    }
                });
                mThemeDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                mThemeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                mThemeDialog.setCanceledOnTouchOutside(false);
                mThemeDialog.show();
            }
        });

        // The info text is built once here in the current language and rebuilt in setLanguage when
        // the user switches.
        TextView contentTv = (TextView) findViewById(R.id.setting_viewer_info_tv);
        contentTv.setTypeface(_Global.getInstance().mTyface);
        String strMessage = "";
        // Language 0 gives Korean labels; any other value falls to the English labels.
        if (_Global.getInstance().getLanguage() == 0) {
            // The serial number is concatenated with an empty string so it reaches %s as a String
            // whatever its field type; getVersionName can return null, which String.format prints
            // as "null".
            strMessage = String.format(Locale.getDefault(), "모델명 : %s\n\n하드웨어 버전: %s\n\n펌웨어 버전: %s\n\n시리얼 번호: %s\n\nS/W 버전 : %s", TDIServiceData.getInstance().mModelName, TDIServiceData.getInstance().mHwVersion, TDIServiceData.getInstance().mFwVersion, "" + TDIServiceData.getInstance().mSerialNumber, getVersionName(this));
        } else {
            strMessage = String.format(Locale.getDefault(), "Model Name: %s\n\nH/W Version: %s\n\nF/W Version: %s\n\nSerial Number: %s\n\nS/W Version: %s", TDIServiceData.getInstance().mModelName, TDIServiceData.getInstance().mHwVersion, TDIServiceData.getInstance().mFwVersion, "" + TDIServiceData.getInstance().mSerialNumber, getVersionName(this));
        }
        contentTv.setText(strMessage);

        // Called last, after the layout is inflated, because setTheme looks up views with
        // findViewById; it also sends the theme broadcast on every first display.
        onChageTheme();
    }

    /**
     * Repaints only when the stored theme differs from mTheme. For example, on first open mTheme
     * is -1 and the stored theme is 0, so the screen is painted black and the broadcast goes out;
     * choosing BLACK again afterwards stores 0, which already equals mTheme, so nothing happens.
     */
    private void onChageTheme() {
        int curTheme = _Global.getInstance().geTheme();
        if (this.mTheme != curTheme) {
            this.mTheme = curTheme;
            setTheme();

            // Sent only after an actual change, so receivers registered for this action can
            // repaint their own screens to the new theme.
            Intent send = new Intent("com.belmevio.iom700.bluetooth.TDI_ACTION_CHANGE_THEME");
            sendBroadcast(send);
        }
    }

    /**
     * Theme 0 uses the black drawables and white text; every other value uses the light drawables
     * with mint (#00947c) or grey (#646464) text.
     */
    private void setTheme() {
        ImageView iv = ((ImageView) findViewById(R.id.setting_viewer_bg));
        if (this.mTheme == 0) {
            iv.setImageResource(R.drawable.black_background_01);
        } else {
            iv.setImageResource(R.drawable.background_01);
        }

        iv = ((ImageView) findViewById(R.id.setting_viewer_menu_bg));
        if (this.mTheme == 0) {
            iv.setImageResource(R.drawable.black_main_background_03);
        } else {
            iv.setImageResource(R.drawable.otdr_menu_background_01);
        }

        iv = ((ImageView) findViewById(R.id.setting_viewer_point_info));
        if (this.mTheme == 0) {
            iv.setImageResource(R.drawable.black_main_popup_point_info_n);
        } else {
            iv.setImageResource(R.drawable.main_popup_point_info_n);
        }

        iv = ((ImageView) findViewById(R.id.setting_viewer_info_button_iv));
        if (this.mTheme == 0) {
            iv.setImageResource(R.drawable.black_main_list_button_n);
        } else {
            iv.setImageResource(R.drawable.otdr_list_button_p);
        }

        // Both branches set the same image, so this view looks the same in every theme.
        iv = ((ImageView) findViewById(R.id.setting_viewer_title_point_iv));
        if (this.mTheme == 0) {
            iv.setImageResource(R.drawable.main_popup_title_point_info_01);
        } else {
            iv.setImageResource(R.drawable.main_popup_title_point_info_01);
        }

        // Despite its _tv suffix this id is cast to ImageView, and several _iv ids below are cast
        // to TextView; each cast must match the widget type in setting_viewer or a
        // ClassCastException is thrown.
        iv = ((ImageView) findViewById(R.id.setting_viewer_info_lng_tv));
        if (this.mTheme == 0) {
            iv.setImageResource(R.drawable.black_main_popup_point_language_n);
        } else {
            iv.setImageResource(R.drawable.main_popup_point_language_n);
        }

        iv = ((ImageView) findViewById(R.id.setting_viewer_info_line_iv));
        if (this.mTheme == 0) {
            iv.setImageResource(R.drawable.black_otdr_menu_line_01);
        } else {
            iv.setImageResource(R.drawable.otdr_menu_line_01);
        }

        TextView tv = ((TextView) findViewById(R.id.setting_viewer_point_info_tv));
        String selColor = "";
        if (this.mTheme == 0) {
            selColor = "#ffffff";
        } else {
            selColor = "#00947c";
        }
        tv.setTextColor(Color.parseColor(selColor));

        tv = ((TextView) findViewById(R.id.setting_viewer_info_tv));
        selColor = "";
        if (this.mTheme == 0) {
            selColor = "#ffffff";
        } else {
            selColor = "#646464";
        }
        tv.setTextColor(Color.parseColor(selColor));

        tv = ((TextView) findViewById(R.id.setting_viewer_info_lng_iv));
        selColor = "";
        if (this.mTheme == 0) {
            selColor = "#ffffff";
        } else {
            selColor = "#00947c";
        }
        tv.setTextColor(Color.parseColor(selColor));

        tv = ((TextView) findViewById(R.id.setting_viewer_info_theme_iv));
        selColor = "";
        if (this.mTheme == 0) {
            selColor = "#ffffff";
        } else {
            selColor = "#00947c";
        }
        tv.setTextColor(Color.parseColor(selColor));

        // The theme row shows the current theme's name together with a matching background and
        // badge, so it reflects the choice just made.
        tv = ((TextView) findViewById(R.id.setting_viewer_info_theme_sel_tv));
        selColor = "";
        if (this.mTheme == 0) {
            selColor = "#ffffff";
            tv.setText("BLACK");

            iv = ((ImageView) findViewById(R.id.setting_viewer_info_theme_bg_iv));
            iv.setImageResource(R.drawable.black_main_list_button_n);

            iv = ((ImageView) findViewById(R.id.setting_viewer_info_theme_sel_iv));
            iv.setImageResource(R.drawable.black_main_popup_point_thema_black_n);
        } else {
            selColor = "#646464";
            tv.setText("WHITE");

            iv = ((ImageView) findViewById(R.id.setting_viewer_info_theme_bg_iv));
            iv.setImageResource(R.drawable.otdr_list_button_n_01);

            iv = ((ImageView) findViewById(R.id.setting_viewer_info_theme_sel_iv));
            iv.setImageResource(R.drawable.black_main_popup_point_thema_mint_n);
        }
        tv.setTextColor(Color.parseColor(selColor));

        // This language row block is repeated in setLanguage; a change to the images or colours
        // for one language must be made in both places.
        if (_Global.getInstance().getLanguage() == 0) {
            if (this.mTheme == 0) {
                iv = ((ImageView) findViewById(R.id.setting_viewer_info_lng_bg_iv));
                iv.setImageResource(R.drawable.black_main_list_button_n);

                iv = ((ImageView) findViewById(R.id.setting_viewer_info_lng_sel_iv));
                iv.setImageResource(R.drawable.black_main_popup_point_language_kor_n);
            } else {
                iv = ((ImageView) findViewById(R.id.setting_viewer_info_lng_bg_iv));
                iv.setImageResource(R.drawable.otdr_list_button_n_01);

                iv = ((ImageView) findViewById(R.id.setting_viewer_info_lng_sel_iv));
                iv.setImageResource(R.drawable.main_popup_point_language_kor_n);
            }

            tv = ((TextView) findViewById(R.id.setting_viewer_info_lng_sel_tv));
            selColor = "";
            if (this.mTheme == 0) {
                selColor = "#ffffff";
            } else {
                selColor = "#646464";
            }
            tv.setTextColor(Color.parseColor(selColor));
            tv.setText("KOR");
        } else {
            if (this.mTheme == 0) {
                iv = ((ImageView) findViewById(R.id.setting_viewer_info_lng_bg_iv));
                iv.setImageResource(R.drawable.black_main_list_button_n);

                iv = ((ImageView) findViewById(R.id.setting_viewer_info_lng_sel_iv));
                iv.setImageResource(R.drawable.black_main_popup_point_language_eng_n);
            } else {
                iv = ((ImageView) findViewById(R.id.setting_viewer_info_lng_bg_iv));
                iv.setImageResource(R.drawable.otdr_list_button_n_01);

                iv = ((ImageView) findViewById(R.id.setting_viewer_info_lng_sel_iv));
                iv.setImageResource(R.drawable.main_popup_point_language_eng_n);
            }

            tv = ((TextView) findViewById(R.id.setting_viewer_info_lng_sel_tv));
            selColor = "";
            if (this.mTheme == 0) {
                selColor = "#ffffff";
            } else {
                selColor = "#646464";
            }
            tv.setTextColor(Color.parseColor(selColor));
            tv.setText("ENG");
        }
    }

    /**
     * Position 0 selects Korean; any other position is treated as 1, English.
     */
    private void setChangeLngClick(int position) {
        if (position == 0) {
            this.setLanguage(0);
        } else {
            this.setLanguage(1);
        }
    }

    /**
     * Stores the theme first so onChageTheme reads the new value, sees it differ from mTheme, and
     * repaints; selecting the theme already shown changes nothing and sends no broadcast.
     */
    private void setChangeThemeClick(int position) {
        if (position == 0) {
            _Global.getInstance().setTheme(SettingViewActivity.this, 0);
            onChageTheme();
        } else {
            _Global.getInstance().setTheme(SettingViewActivity.this, 1);
            onChageTheme();
        }
    }

    /**
     * Reads versionName for this app's own package; if the package lookup fails the exception is
     * swallowed and null is returned.
     */
    private String getVersionName(Context aContext) {
        String s = null;
        try {
            PackageInfo pi = aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), 0);
            s = pi.versionName;
        } catch (PackageManager.NameNotFoundException nnf) {
        }
        return s;
    }

    /**
     * Writes the setting only when it differs from the stored language, so picking the current
     * language does not call _Global.setLanguage.
     */
    private void setLanguage(int index) {
        if (index == 0) {
            if (_Global.getInstance().getLanguage() == 1) {
                _Global.getInstance().setLanguage(SettingViewActivity.this, 0);
            }
        } else {
            if (_Global.getInstance().getLanguage() == 0) {
                _Global.getInstance().setLanguage(SettingViewActivity.this, 1);
            }
        }

        // The text is chosen from index rather than from the stored language, which gives the same
        // result because the store was just updated to match index.
        TextView contentTv = (TextView) findViewById(R.id.setting_viewer_info_tv);
        String strMessage = "";
        if (index == 0) {
            strMessage = String.format(Locale.getDefault(), "모델명 : %s\n\n하드웨어 버전: %s\n\n펌웨어 버전: %s\n\n시리얼 번호: %s\n\nS/W 버전 : %s", TDIServiceData.getInstance().mModelName, TDIServiceData.getInstance().mHwVersion, TDIServiceData.getInstance().mFwVersion, "" + TDIServiceData.getInstance().mSerialNumber, getVersionName(this));
        } else {
            strMessage = String.format(Locale.getDefault(), "Model Name: %s\n\nH/W Version: %s\n\nF/W Version: %s\n\nSerial Number: %s\n\nS/W Version: %s", TDIServiceData.getInstance().mModelName, TDIServiceData.getInstance().mHwVersion, TDIServiceData.getInstance().mFwVersion, "" + TDIServiceData.getInstance().mSerialNumber, getVersionName(this));
        }
        contentTv.setText(strMessage);

        // Reads the stored language back to pick the row images, so the row shows KOR or ENG
        // together with the mTheme colours currently on screen.
        if (_Global.getInstance().getLanguage() == 0) {
            if (this.mTheme == 0) {
                ImageView iv = ((ImageView) findViewById(R.id.setting_viewer_info_lng_bg_iv));
                iv.setImageResource(R.drawable.black_main_list_button_n);

                iv = ((ImageView) findViewById(R.id.setting_viewer_info_lng_sel_iv));
                iv.setImageResource(R.drawable.black_main_popup_point_language_kor_n);
            } else {
                ImageView iv = ((ImageView) findViewById(R.id.setting_viewer_info_lng_bg_iv));
                iv.setImageResource(R.drawable.otdr_list_button_n_01);

                iv = ((ImageView) findViewById(R.id.setting_viewer_info_lng_sel_iv));
                iv.setImageResource(R.drawable.main_popup_point_language_kor_n);
            }

            TextView tv = ((TextView) findViewById(R.id.setting_viewer_info_lng_sel_tv));
            String selColor = "";
            if (this.mTheme == 0) {
                selColor = "#ffffff";
            } else {
                selColor = "#646464";
            }
            tv.setTextColor(Color.parseColor(selColor));
            tv.setText("KOR");
        } else {
            if (this.mTheme == 0) {
                ImageView iv = ((ImageView) findViewById(R.id.setting_viewer_info_lng_bg_iv));
                iv.setImageResource(R.drawable.black_main_list_button_n);

                iv = ((ImageView) findViewById(R.id.setting_viewer_info_lng_sel_iv));
                iv.setImageResource(R.drawable.black_main_popup_point_language_eng_n);
            } else {
                ImageView iv = ((ImageView) findViewById(R.id.setting_viewer_info_lng_bg_iv));
                iv.setImageResource(R.drawable.otdr_list_button_n_01);

                iv = ((ImageView) findViewById(R.id.setting_viewer_info_lng_sel_iv));
                iv.setImageResource(R.drawable.main_popup_point_language_eng_n);
            }

            TextView tv = ((TextView) findViewById(R.id.setting_viewer_info_lng_sel_tv));
            String selColor = "";
            if (this.mTheme == 0) {
                selColor = "#ffffff";
            } else {
                selColor = "#646464";
            }
            tv.setTextColor(Color.parseColor(selColor));
            tv.setText("ENG");
        }
    }

    @Override
    public void onResume() {
        /** 앱 언어설정 */
        _Global.getInstance().changeLanguageForApp(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Sets the slide transition for leaving this screen, with the same animation pair used
        // when it opened.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    @Override
    public void onDestroy() {
        // Runs whenever this activity is destroyed, so leaving the settings screen closes the
        // serial port and then calls _Global.setPower(true, false).
        super.onDestroy();

        // Serial Close
        SerialClientInf.closeSerialPort(true);

        _Global.getInstance().setPower(true, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only passes the result to the superclass; this screen starts no activities for a result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // getAction is compared directly with ACTION_DOWN; for a single finger the first touch
        // reports exactly that value.
        int action = event.getAction();
        int id = v.getId();
        if (action == MotionEvent.ACTION_DOWN) {
            switch (id) {
                case R.id.setting_viewer_info_lng_btn_lyt:
                case R.id.setting_viewer_info_theme_btn_lyt:
                    // The row is looked up again by id, which yields the same view passed in as v
                    // for both handled ids.
                    LinearLayout btn = (LinearLayout) findViewById(id);
                    Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.button_short_bounce);
                    btn.startAnimation(myAnim);
                    break;
            }
        }
        // Returning false leaves the event unconsumed, so the click listener on the row still
        // fires after the bounce starts.
        return false;
    }
}
