package com.belmevio.iom700ns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belmevio.iom700ns.fragment.MeasureMainActivity;
import com.belmevio.iom700ns.fragment.MeasurementActivity;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYSeries;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** OTDR and LFT through the measurement menu (jobs 10, 11, 18, 20, 21, 26). */
@RunWith(RobolectricTestRunner.class)
public class OtdrTest {
    @BeforeClass public static void instrument() throws Exception { AppRig.startStandIns(); }
    @AfterClass public static void stop() throws Exception { AppRig.stopStandIns(); }
    @After public void after() { AppRig.SFP_FILE.delete(); }

    /** Jobs 10, 18, 21: the grid shows the instrument's setup, then an averaged trace lists its events. */
    @Test
    public void otdrReadsSetupAndMeasuresAveragedEvents() throws Exception {
        MeasurementActivity ma = openMeasurement(R.id.measure_otdr_layout);
        // thresholds and IOR as the instrument holds them (the app's own defaults are 1.0 and 1.46)
        assertTrue(waitFor(ma, R.id.setup_grid_view, "IOR|1.4682|"));
        String setup = texts(ma.findViewById(R.id.setup_grid_view));
        assertTrue(setup, setup.contains("Wavelength(nm)|1550 nm|") && setup.contains("Non-Reflect Thr|0.1|")
                && setup.contains("Averaging Time|1 sec|"));

        average(ma);
        ma.findViewById(R.id.measure_eventinfo_btn_bg_new).performClick();
        assertTrue(waitFor(ma, R.id.event_info_list_view, "km"));
        String events = texts(ma.findViewById(R.id.event_info_list_view));
        // connector ~0.6 km, splice ~1.2 km, fibre end ~1.8 km
        assertTrue(events, events.matches("(?s).*\\|0\\.[56]\\d\\dkm\\|.*\\|1\\.[12]\\d\\dkm\\|.*\\|1\\.[78]\\d\\dkm\\|.*"));
    }

    /** Job 11: LFT opens at 1625 nm and measures. */
    @Test
    public void lftOpensAndMeasuresAt1625() throws Exception {
        MeasurementActivity ma = openMeasurement(R.id.measure_lft_layout);
        assertTrue(AppRig.shown(ma, R.id.measure_lft_title));
        assertTrue(waitFor(ma, R.id.setup_grid_view, "Wavelength(nm)|1625 nm|"));
        average(ma);
        ma.findViewById(R.id.measure_eventinfo_btn_bg_new).performClick();
        assertTrue(waitFor(ma, R.id.event_info_list_view, "km"));
    }

    /** Job 20: the real-time toggle keeps refreshing the trace until it is toggled off. */
    @Test
    public void realtimeTraceRefreshesUntilToggledOff() throws Exception {
        final MeasurementActivity ma = openMeasurement(R.id.measure_otdr_layout);
        assertTrue(waitFor(ma, R.id.setup_grid_view, "IOR|1.4682|"));
        ToggleButton toggle = (ToggleButton) ma.findViewById(R.id.measure_realtime_btn_bg_new);
        toggle.performClick();
        confirmWarning();
        assertTrue(AppRig.runUntil(new Callable<Boolean>() {
            public Boolean call() { return ys(ma).length > 0; }
        }, 10000));
        final double[] first = ys(ma);
        assertTrue(AppRig.runUntil(new Callable<Boolean>() {
            public Boolean call() { return !Arrays.equals(first, ys(ma)); }
        }, 10000));

        toggle.performClick();
        assertFalse(toggle.isChecked());
        assertTrue(AppRig.runUntil(new Callable<Boolean>() {
            public Boolean call() { return shows(ShadowDialog.getLatestDialog(), ma.getString(R.string.realtime_stopped)); }
        }, 5000));
        double[] last = ys(ma);
        AppRig.run(1000);
        assertTrue(Arrays.equals(last, ys(ma)));
    }

    /** Job 26: back is refused while measuring; afterwards it closes the screen and powers the OTDR off. */
    @Test
    public void backRefusedWhileMeasuringThenClosesAndPowersOff() throws Exception {
        MeasurementActivity ma = openMeasurement(R.id.measure_otdr_layout);
        assertTrue(waitFor(ma, R.id.setup_grid_view, "IOR|1.4682|"));
        ma.findViewById(R.id.measure_avg_btn_bg_new).performClick();
        confirmWarning();
        ma.onBackPressed();
        assertTrue(shows(ShadowDialog.getLatestDialog(), ma.getString(R.string.stop_measure)));
        assertFalse(ma.isFinishing());

        waitAverageDone(ma);
        ma.onBackPressed();
        assertTrue(ma.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ma).getResultCode());
        assertEquals("off", new String(Files.readAllBytes(Paths.get("/dev/otdr"))));
    }

    /** Check on job 10: an inserted SFP module refuses the OTDR with its warning. */
    @Test
    public void sfpModuleRefusesOtdr() throws Exception {
        final MeasureMainActivity mm = openMeasureMenu();
        AppRig.SFP_FILE.createNewFile();
        mm.findViewById(R.id.measure_otdr_layout).performClick();
        assertTrue(AppRig.runUntil(new Callable<Boolean>() {
            public Boolean call() { return shows(ShadowDialog.getLatestDialog(), mm.getString(R.string.str_warnig_sfp)); }
        }, 10000));
        assertNull(shadowOf(mm).peekNextStartedActivity());
    }

    /** Launches the app, waits for the menu and opens the measurement menu, with 1 s averaging set up. */
    static MeasureMainActivity openMeasureMenu() throws Exception {
        final MainIOM700 main = AppRig.menu();
        // the averaging time as the setup grid stores it (OTDR and LFT)
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString("avg_time", "1").putString("lft_avg_time", "1").commit();
        main.findViewById(R.id.fragment_menu_measure_btn).performClick();
        return (MeasureMainActivity) AppRig.startNext(main);
    }

    /** Taps OTDR or LFT in the measurement menu and opens the screen it asks for. */
    static MeasurementActivity openMeasurement(int button) throws Exception {
        final MeasureMainActivity mm = openMeasureMenu();
        mm.findViewById(button).performClick();
        assertTrue(AppRig.runUntil(new Callable<Boolean>() {
            public Boolean call() { return shadowOf(mm).peekNextStartedActivity() != null; }
        }, 10000));
        MeasurementActivity ma = (MeasurementActivity) AppRig.startNext(mm);
        confirmWarning();  // the laser warning the screen opens with
        return ma;
    }

    /** Starts an averaged measurement (through the laser warning) and waits for its result. */
    static void average(MeasurementActivity ma) throws Exception {
        ma.findViewById(R.id.measure_avg_btn_bg_new).performClick();
        confirmWarning();
        waitAverageDone(ma);
    }

    static void waitAverageDone(final MeasurementActivity ma) throws Exception {
        assertTrue(AppRig.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !((ToggleButton) ma.findViewById(R.id.measure_avg_btn_bg_new)).isChecked();
            }
        }, 15000));
    }

    /** Waits for the laser-safety warning and taps its OK. */
    static void confirmWarning() throws Exception {
        assertTrue(AppRig.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && shows(d, d.getContext().getString(R.string.str_warning_otdr));
            }
        }, 5000));
        ShadowDialog.getLatestDialog().findViewById(R.id.warning_1_tv).performClick();
    }

    static boolean waitFor(final Activity a, final int id, final String text) throws Exception {
        return AppRig.runUntil(new Callable<Boolean>() {
            public Boolean call() { return texts(a.findViewById(id)).contains(text); }
        }, 10000);
    }

    static boolean shows(Dialog d, String text) {
        return d != null && d.isShowing() && texts(d.getWindow().getDecorView()).contains(text);
    }

    /** All texts shown under a view, each followed by '|'. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** The y values of the trace the chart shows. */
    static double[] ys(MeasurementActivity ma) {
        ViewGroup frame = (ViewGroup) ma.findViewById(R.id.otdr_chart_frame);
        if (frame.getChildCount() == 0 || !(frame.getChildAt(0) instanceof GraphicalView)) return new double[0];
        XYSeries s = ((GraphicalView) frame.getChildAt(0)).getFirstXYChart().getDataset().getSeriesAt(0);
        double[] y = new double[s.getItemCount()];
        for (int i = 0; i < y.length; i++) y[i] = s.getY(i);
        return y;
    }
}
