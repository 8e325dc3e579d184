package com.belmevio.iom700ns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belmevio.iom700ns.fragment.FileViewActivity;
import com.belmevio.iom700ns.fragment.MeasureMainActivity;
import com.belmevio.iom700ns.fragment.SettingViewActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Locale;

/** The menu's own jobs: settings (language, theme), opening the measurement menu and the viewer, quitting. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * One instrument and one server process serve every test in the class; AppRig's file lock
     * keeps another test class from running its own at the same time.
     */
    @BeforeClass public static void instrument() throws Exception { AppRig.startStandIns(); }
    @AfterClass public static void stop() throws Exception { AppRig.stopStandIns(); }

    /** Job 5: the language row's KOR/ENG dialog switches the device-info text and the row. */
    @Test
    public void languageSwitchesBetweenKoreanAndEnglish() throws Exception {
        Activity settings = openSettings(AppRig.menu());
        TextView info = (TextView) settings.findViewById(R.id.setting_viewer_info_tv);
        TextView row = (TextView) settings.findViewById(R.id.setting_viewer_info_lng_sel_tv);
        assertTrue(info.getText().toString().startsWith("모델명"));

        // In the language dialog the right button is ENG and the left is KOR; the stored
        // LanguageTDI index is 1 for English and 0 for Korean.
        choose(settings, R.id.setting_viewer_info_lng_btn_lyt, R.id.noti_popup_small_right_btn);
        assertTrue(info.getText().toString(), info.getText().toString().startsWith("Model Name: SIM-OTDR"));
        assertEquals("ENG", row.getText().toString());
        // The getInt default is the opposite of the expected value, so an unwritten key fails the
        // check instead of passing on the default; the theme checks below do the same.
        assertEquals(1, prefs().getInt("LanguageTDI", 0));
        assertEquals("en", Locale.getDefault().getLanguage());

        choose(settings, R.id.setting_viewer_info_lng_btn_lyt, R.id.noti_popup_small_left_btn);
        assertTrue(info.getText().toString().startsWith("모델명 : SIM-OTDR"));
        assertEquals("KOR", row.getText().toString());
        assertEquals(0, prefs().getInt("LanguageTDI", 1));
    }

    /** Job 6: the theme row's WHITE/BLACK dialog redraws Settings and, by broadcast, the menu behind it. */
    @Test
    public void themeSwitchesBetweenWhiteAndBlack() throws Exception {
        MainIOM700 main = AppRig.menu();
        ImageView menuBg = (ImageView) main.findViewById(R.id.fragment_menu_bg);
        // drawableOf compares resource ids, so this checks which background image was loaded.
        assertEquals(R.drawable.black_background_01, drawableOf(menuBg));
        Activity settings = openSettings(main);
        TextView row = (TextView) settings.findViewById(R.id.setting_viewer_info_theme_sel_tv);
        assertEquals("BLACK", row.getText().toString());

        choose(settings, R.id.setting_viewer_info_theme_btn_lyt, R.id.noti_popup_small_left_btn);
        assertEquals("WHITE", row.getText().toString());
        // themeTDI stores 1 for WHITE and 0 for BLACK. menuBg belongs to the menu activity still
        // alive behind Settings, so its change shows the redraw reached that activity too.
        assertEquals(1, prefs().getInt("themeTDI", 0));
        assertEquals(R.drawable.background_01, drawableOf((ImageView) settings.findViewById(R.id.setting_viewer_bg)));
        assertEquals(R.drawable.background_01, drawableOf(menuBg));

        choose(settings, R.id.setting_viewer_info_theme_btn_lyt, R.id.noti_popup_small_right_btn);
        assertEquals("BLACK", row.getText().toString());
        assertEquals(0, prefs().getInt("themeTDI", 1));
        assertEquals(R.drawable.black_background_01, drawableOf(menuBg));
    }

    /** Jobs 7 and 8: Measure opens the measurement menu, Viewer the file viewer on its SOR tab. */
    @Test
    public void menuOpensMeasurementMenuAndViewer() throws Exception {
        MainIOM700 main = AppRig.menu();
        main.findViewById(R.id.fragment_menu_viewer_btn).performClick();
        Activity viewer = AppRig.startNext(main);
        assertTrue(viewer instanceof FileViewActivity);
        assertTrue(AppRig.shown(viewer, R.id.file_viewer_sor_lyt));
        assertFalse(AppRig.shown(viewer, R.id.file_viewer_jpg_lyt));
        // the sample trace copied on the first run is listed
        assertEquals("sample_20130927_125507.sor", fileRow(viewer, 0).getText().toString());

        main.findViewById(R.id.fragment_menu_measure_btn).performClick();
        Activity measure = AppRig.startNext(main);
        assertTrue(measure instanceof MeasureMainActivity);
        assertTrue(AppRig.shown(measure, R.id.measure_otdr_layout));
        // No Bluetooth location device is connected here, so the location field holds the
        // not-connected text.
        assertEquals("BT not connected", ((TextView) measure.findViewById(R.id.measure_main_location)).getText().toString());
    }

    /** Job 2: one back press on the menu warns, a second within 2 s quits; a late second press only warns again. */
    @Test
    public void backTwiceWithinTwoSecondsQuits() throws Exception {
        MainIOM700 main = AppRig.menu();
        main.onBackPressed();
        // The press runs on the main looper's thread, so the toast shows at once and ShadowToast
        // can read it without idling.
        assertEquals("'뒤로' 버튼을 한번 더 누르시면 종료됩니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // idleFor moves the app clock 2100 ms, which is not under the 2000 ms limit, so the next
        // press is treated as a first press and only warns again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        ShadowToast.reset();
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(1, ShadowToast.shownToastCount());
        // Only 1500 ms pass this time, under 2000, so this third press counts as the quick second
        // press and finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }



    /** Setting button: the device info is read over the port, then Settings opens. */
    private static Activity openSettings(MainIOM700 main) throws Exception {
        main.findViewById(R.id.fragment_menu_setting_btn).performClick();
        // The device info is read on the serial threads, so the looper runs in real time until the
        // start request is queued; peek leaves the intent in place for startNext to consume.
        assertTrue(AppRig.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10000));
        Activity settings = AppRig.startNext(main);
        assertTrue(settings instanceof SettingViewActivity);
        return settings;
    }

    /** Taps a settings row, then one button of the two-choice dialog it opens. */
    private static void choose(Activity settings, int rowId, int buttonId) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        settings.findViewById(rowId).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(buttonId).performClick();
        assertFalse(dialog.isShowing());
        // Running 100 ms in real time lets the redraws posted by the choice finish before the
        // caller checks the views.
        AppRig.run(100);
    }

    /** The name button of a row of the viewer's file list, as the list shows it. */
    static Button fileRow(Activity viewer, int position) {
        // Idling first lets the list lay out its rows. getChildAt counts only laid-out rows, so
        // position is relative to the first visible row.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) viewer.findViewById(R.id.file_viewer_list_lv);
        return (Button) list.getChildAt(position).findViewById(R.id.file_name);
    }

    private static int drawableOf(ImageView iv) {
        // getCreatedFromResId gives the resource id the drawable was loaded from.
        return shadowOf(iv.getDrawable()).getCreatedFromResId();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
