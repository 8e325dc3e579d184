package com.belmevio.iom700ns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmevio.iom700ns.fragment.CWDMViewActivity;
import com.belmevio.iom700ns.fragment.MeasureMainActivity;
import com.belmevio.iom700ns.fragment.OpmViewActivity;
import com.belmevio.iom700ns.fragment.RedLDViewActivity;
import com.belmevio.iom700ns.fragment.SFPViewActivity;
import com.belmevio.iom700ns.fragment.SettingViewActivity;
import com.belmevio.iom700ns.fragment.SourceLDViewActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

/** Jobs 4, 13/35, 36, 40, 41, 42 and 14/38/39: the instrument screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InstrumentScreensTest {
    @BeforeClass public static void instrument() throws Exception { AppRig.startStandIns(); }
    @AfterClass public static void stop() throws Exception { AppRig.stopStandIns(); }

    @After public void removeSfp() { AppRig.SFP_FILE.delete(); }

    /** Job 4: the Setting button reads the device information, which the Settings screen shows. */
    @Test
    public void settingsShowDeviceInfo() throws Exception {
        MainIOM700 main = AppRig.menu();
        main.findViewById(R.id.fragment_menu_setting_btn).performClick();
        Activity settings = next(main);
        assertTrue(settings instanceof SettingViewActivity);
        String info = text(settings, R.id.setting_viewer_info_tv);
        for (String s : new String[] {"SIM-OTDR", "HW1.0", "150101", "10470001"}) {
            assertTrue(info, info.contains(s));
        }
    }

    /** Jobs 13 and 35: the power meter reads the chosen wavelength; REF and the dB and mW units. */
    @Test
    public void powerMeterReadsWavelengthReferenceAndUnits() throws Exception {
        Activity opm = open(R.id.measure_opm_layout);
        assertTrue(opm instanceof OpmViewActivity);
        assertTrue(shows(opm, R.id.opm_main_tv, "-8.25 dBm"));       // 1310 nm at first
        choose(opm, R.id.opm_wave_spinner_button, R.id.opm_main_wave_setting_1550);
        assertTrue(shows(opm, R.id.opm_main_tv, "-10.40 dBm"));
        choose(opm, R.id.opm_unity_spinner_button, R.id.opm_main_unit_setting_db);
        assertTrue(shows(opm, R.id.opm_main_tv, "0.00 dB"));         // choosing dB takes the reference
        choose(opm, R.id.opm_wave_spinner_button, R.id.opm_main_wave_setting_1310);
        assertTrue(shows(opm, R.id.opm_main_tv, "2.15 dB"));
        opm.findViewById(R.id.opm_ref_btn).performClick();
        assertEquals(opm.getString(R.string.ref_changed), ShadowToast.getTextOfLatestToast());
        assertTrue(shows(opm, R.id.opm_main_tv, "0.00 dB"));
        choose(opm, R.id.opm_unity_spinner_button, R.id.opm_main_unit_setting_mw);
        assertTrue(shows(opm, R.id.opm_main_tv, "149.62 uW"));       // -8.25 dBm
    }

    /** Job 36: the Source toggle on the power meter switches the light source on and off. */
    @Test
    public void powerMeterSourceToggle() throws Exception {
        Activity opm = open(R.id.measure_opm_layout);
        // Each tap right after a reading, so the board's replies don't run together with a poll's
        afterReading();
        opm.findViewById(R.id.opm_source_btn).performClick();
        assertTrue(AppRig.until(() -> echoes("CMD_SET_LD_SRC").size() == 1, 3000));
        assertEquals(R.drawable.opm_source_ld_button_on, image(opm, R.id.opm_source_ld_iv));
        afterReading();
        opm.findViewById(R.id.opm_source_btn).performClick();
        assertTrue(AppRig.until(() -> echoes("CMD_SET_LD_SRC").size() == 2, 3000));
        assertEquals(R.drawable.black_opm_source_ld_button_off, image(opm, R.id.opm_source_ld_iv));
        assertEquals("[1, 0]", echoes("CMD_SET_LD_SRC").toString());
    }

    /** Job 42: the Source LD screen's On and Off reach the board; repeated taps send nothing more. */
    @Test
    public void sourceLdOnOff() throws Exception {
        Activity src = open(R.id.measure_source_layout);
        assertTrue(src instanceof SourceLDViewActivity);
        src.findViewById(R.id.source_btn_on).performClick();
        src.findViewById(R.id.source_btn_on).performClick();
        assertTrue(AppRig.until(() -> echoes("CMD_SET_LD_SRC").size() == 1, 3000));
        assertEquals(R.drawable.source_ld_light_on_01, image(src, R.id.source_center_iv));
        src.findViewById(R.id.source_btn_off).performClick();
        src.findViewById(R.id.source_btn_off).performClick();
        assertTrue(AppRig.until(() -> echoes("CMD_SET_LD_SRC").size() == 2, 3000));
        assertEquals(R.drawable.black_red_laser_light_off_01, image(src, R.id.source_center_iv));
        AppRig.until(() -> false, 500);
        assertEquals("[1, 0]", echoes("CMD_SET_LD_SRC").toString());
    }

    /** Job 41: the red laser on and off, and blinking at 2 Hz and 5 Hz by the app's toggling. */
    @Test
    public void redLaserOnOffAndBlinking() throws Exception {
        Activity red = open(R.id.measure_red_layout);
        assertTrue(red instanceof RedLDViewActivity);
        red.findViewById(R.id.red_btn_on).performClick();
        red.findViewById(R.id.red_btn_on).performClick();
        assertTrue(AppRig.until(() -> echoes("CMD_SET_LD_RED").size() == 1, 3000));
        assertEquals(R.drawable.red_laser_light_on_01, image(red, R.id.red_center_iv));
        red.findViewById(R.id.red_btn_off).performClick();
        assertTrue(AppRig.until(() -> echoes("CMD_SET_LD_RED").size() == 2, 3000));
        assertEquals(R.drawable.black_red_laser_light_off_01, image(red, R.id.red_center_iv));

        red.findViewById(R.id.hz2_btn).performClick();
        red.findViewById(R.id.red_btn_on).performClick();
        assertEquals(4.0, togglesPerSecond(), 1.0);
        red.findViewById(R.id.hz5_btn).performClick();
        assertEquals(10.0, togglesPerSecond(), 1.5);
        red.findViewById(R.id.red_btn_off).performClick();
        AppRig.until(() -> false, 500);
        List<Integer> sent = echoes("CMD_SET_LD_RED");
        AppRig.until(() -> false, 1000);
        assertEquals("blinking stops with Off", sent, echoes("CMD_SET_LD_RED"));
        assertEquals(0, (int) sent.get(sent.size() - 1));
        assertEquals("a second On sends nothing", "[1, 0]", sent.subList(0, 2).toString());
    }

    /** Job 40: the SFP screen shows N/A without a module, then the inserted module's details. */
    @Test
    public void sfpShowsModuleOnceInserted() throws Exception {
        Activity sfp = open(R.id.measure_sfp_layout);
        assertTrue(sfp instanceof SFPViewActivity);
        assertTrue(shows(sfp, R.id.tx_power_tv, "-40.00"));
        assertEquals("N/A", text(sfp, R.id.vendor_name_tv));
        assertEquals("N/A", text(sfp, R.id.sfp_wavelength_tv));
        assertTrue(AppRig.SFP_FILE.createNewFile());
        // The module's text fields come padded to 16 characters
        assertTrue(AppRig.until(() -> "STANDIN OPTICS".equals(text(sfp, R.id.vendor_name_tv).trim()), 5000));
        assertEquals("SFP-1310-10", text(sfp, R.id.vendor_pin_tv).trim());
        assertEquals("SN0001", text(sfp, R.id.vendor_sn_tv).trim());
        assertEquals("1310", text(sfp, R.id.sfp_wavelength_tv));
        assertEquals("-5.20", text(sfp, R.id.tx_power_tv));
        assertEquals("-9.75", text(sfp, R.id.rx_power_tv));
    }

    /** Checks of job 40: a first request the board misses is sent again; a name byte over 0x7F shows as its character. */
    @Test
    public void sfpReadsAfterMissedFirstRequest() throws Exception {
        Files.write(AppRig.SFP_FILE.toPath(), "OPTIQUE \u00c9TOILE".getBytes(StandardCharsets.ISO_8859_1));
        MainIOM700 main = AppRig.menu();
        main.findViewById(R.id.fragment_menu_measure_btn).performClick();
        MeasureMainActivity measure = (MeasureMainActivity) AppRig.startNext(main);
        measure.findViewById(R.id.measure_sfp_layout).performClick();
        assertTrue(AppRig.until(() -> shadowOf(measure).peekNextStartedActivity() != null, 10000));
        // the board is off while the screen sends its first request
        _Global.getInstance().setPower(false, false);
        Thread.sleep(500);
        Activity sfp = AppRig.startNext(measure);
        Thread.sleep(500);
        _Global.getInstance().setPower(false, true);
        assertTrue(AppRig.until(() -> "OPTIQUE \u00c9TOILE".equals(text(sfp, R.id.vendor_name_tv).trim()), 8000));
        assertEquals("-5.20", text(sfp, R.id.tx_power_tv));
    }

    /** Jobs 14 and 38: the CWDM spec opens the analyser; Start measures and shows the 18 channels. */
    @Test
    public void cwdmSingleMeasurement() throws Exception {
        battery(80);
        Activity cwdm = open(R.id.measure_cwdm_layout);
        assertTrue(cwdm instanceof CWDMViewActivity);
        assertEquals("CWDM", text(cwdm, R.id.cwdm_name_text));
        assertEquals("1270", text(cwdm, R.id.distance_text1));
        assertEquals("1610", text(cwdm, R.id.distance_text18));
        assertEquals("-60.00", text(cwdm, R.id.data_text1));
        cwdm.findViewById(R.id.cwdm_start_btn).performClick();
        assertTrue(shows(cwdm, R.id.data_text18, "-6.75"));
        assertEquals("-45.00", text(cwdm, R.id.data_text1));
        assertEquals("-5.00", text(cwdm, R.id.data_text11));
        assertEquals(1, count(CWDM_READ));
    }

    /** Job 39: real-time CWDM measures again and again until the toggle is turned off. */
    @Test
    public void cwdmRealtimeRepeatsUntilUntoggled() throws Exception {
        battery(80);
        Activity cwdm = open(R.id.measure_cwdm_layout);
        cwdm.findViewById(R.id.cwdm_realtime_start_btn).performClick();
        assertTrue(AppRig.until(() -> count(CWDM_READ) >= 3, 15000));
        assertEquals("-6.75", text(cwdm, R.id.data_text18));
        cwdm.findViewById(R.id.cwdm_realtime_start_btn).performClick();
        AppRig.until(() -> false, 2000);
        int reads = count(CWDM_READ);
        AppRig.until(() -> false, 2000);
        assertEquals(reads, count(CWDM_READ));
    }

    /** Checks of jobs 38/39: no start on a low battery, nor while real time is on. */
    @Test
    public void cwdmRefusesStartOnLowBatteryOrDuringRealtime() throws Exception {
        battery(5);
        Activity cwdm = open(R.id.measure_cwdm_layout);
        cwdm.findViewById(R.id.cwdm_start_btn).performClick();
        assertEquals(cwdm.getString(R.string.cwdm_battery), ShadowToast.getTextOfLatestToast());
        battery(80);
        cwdm.findViewById(R.id.cwdm_realtime_start_btn).performClick();
        cwdm.findViewById(R.id.cwdm_start_btn).performClick();
        assertEquals(cwdm.getString(R.string.realtime_stop_retry), ShadowToast.getTextOfLatestToast());
    }

    // --- helpers -------------------------------------------------------------------------------


    /** From the menu to the measurement menu, then the given button's screen. */
    private static Activity open(int button) throws Exception {
        MainIOM700 main = AppRig.menu();
        main.findViewById(R.id.fragment_menu_measure_btn).performClick();
        MeasureMainActivity measure = (MeasureMainActivity) AppRig.startNext(main);
        measure.findViewById(button).performClick();
        return next(measure);
    }

    private static Activity next(final Activity from) throws Exception {
        assertTrue(AppRig.until(() -> shadowOf(from).peekNextStartedActivity() != null, 10000));
        return AppRig.startNext(from);
    }

    /** Opens a drop-down list and picks an item in it. */
    private static void choose(Activity a, int list, int item) throws Exception {
        a.findViewById(list).performClick();
        a.findViewById(item).performClick();
    }


    private static boolean shows(final Activity a, final int id, final String value) throws Exception {
        return AppRig.until(() -> value.equals(text(a, id)), 5000);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int image(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The values the board echoed for a set command, as SerialService logs each reply. */
    private static List<Integer> echoes(String name) {
        List<Integer> values = new ArrayList<Integer>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SERIAL TAG")) {
            if (item.msg.startsWith("onData " + name + ": ")) {
                values.add(Integer.valueOf(item.msg.substring(item.msg.indexOf(": ") + 2).trim()));
            }
        }
        return values;
    }

    /** Red laser echoes per second of app time, measured in step with real time over ~1.5 s. */
    private static double togglesPerSecond() throws Exception {
        AppRig.run(300);
        int before = echoes("CMD_SET_LD_RED").size();
        long start = SystemClock.uptimeMillis();
        AppRig.run(3000);
        return (echoes("CMD_SET_LD_RED").size() - before) * 1000.0 / (SystemClock.uptimeMillis() - start);
    }

    private static final String CWDM_READ = "com.belmevio.iom700.TDI_ACTION_READ_CWDM_COMPLETE";
    private static final String OPM_READ = "com.belmevio.iom700.bluetooth.TDI_ACTION_READ_OPM_REPEAT_COMPLETE";

    /** How many times the service has broadcast the action in this test. */
    private static int count(String action) {
        // The service's read threads broadcast while the list is read: then count again.
        while (true) {
            try {
                int n = 0;
                for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                    if (action.equals(i.getAction())) n++;
                }
                return n;
            } catch (ConcurrentModificationException e) {
            }
        }
    }

    /** Waits for the power meter's next reading; its next poll is then 500 ms away. */
    private static void afterReading() throws Exception {
        final int n = count(OPM_READ);
        assertTrue(AppRig.until(() -> count(OPM_READ) > n, 3000));
    }

    /** The system's sticky battery state, which the CWDM screen reads. */
    private static void battery(int percent) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
