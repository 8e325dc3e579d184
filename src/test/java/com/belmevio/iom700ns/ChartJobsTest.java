package com.belmevio.iom700ns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belmevio.iom700ns.data.SetupPreference;
import com.belmevio.iom700ns.fragment.MeasurementActivity;
import com.belmevio.iom700ns.fragment.SetUpListDialog;

import org.achartengine.GraphicalView;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The OTDR screen's setup grid (job 19) and reading a trace (job 22). */
@RunWith(RobolectricTestRunner.class)
public class ChartJobsTest {
    @BeforeClass public static void instrument() throws Exception { AppRig.startStandIns(); }
    @AfterClass public static void stop() throws Exception { AppRig.stopStandIns(); }

    /** Job 19: a list value and a typed threshold go to the grid and the preferences; a threshold below 0 or over 65000 can't be typed. */
    @Test
    public void setupValuesChangeGridAndPreferences() throws Exception {
        Activity otdr = openOtdr();

        // Grid cell 3 is a list setting; picking the first entry of the first column gives 1
        // second of averaging, stored as "1" under avg_time.
        PopupWindow list = tapSetup(otdr, 3);
        AdapterView<?> firstColumn = (AdapterView<?>) list.getContentView().findViewById(R.id.set_up_list_1);
        firstColumn.performItemClick(null, 0, 0);
        assertEquals("1 sec", summary(otdr, 3));
        assertEquals("1", prefs().getString("avg_time", null));
        // The list popup closes on a delay after the pick, so 600 ms of app time are run before
        // checking that it is gone.
        idle(600);
        assertFalse(list.isShowing());

        PopupWindow input = tapSetup(otdr, 4);
        EditText field = (EditText) input.getContentView().findViewById(R.id.set_up_list_edit_text);
        assertEquals("1.0", field.getText().toString());
        field.setText("");
        // Keys are appended one at a time so each goes through the field's input filter. Under a
        // [0, 65000] filter such as InputFilterMinMaxDouble, "-" alone does not parse and is
        // dropped, "6" up to "65000" all lie within range, and the last "0" would make 650000,
        // above 65000, so it is dropped too.
        for (String key : new String[] {"-", "6", "5", "0", "0", "0", "0"}) field.append(key);
        assertEquals("65000", field.getText().toString());
        input.getContentView().findViewById(R.id.set_up_list_confirm_button).performClick();
        idle(100);
        assertFalse(input.isShowing());
        assertEquals("65000", summary(otdr, 4));
        assertEquals("65000", prefs().getString("ref_thr", null));
    }

    /** Checks of job 19: each entry of a setup list can be picked, in two lists or in one; the blank padding row can't. */
    @Test
    public void setupListPicksEachEntry() throws Exception {
        // Only an activity context is needed to build the dialog, so the app is launched without
        // waiting for the menu.
        MainIOM700 main = AppRig.launch();
        View view = main.getLayoutInflater().inflate(R.layout.set_up_list_dialog, null);
        // The dialog is built directly on the inflated layout, so its lists can be driven without
        // the OTDR screen.
        SetUpListDialog dialog = new SetUpListDialog(main, view, null, new Handler());
        SetupPreference range = new SetupPreference(main, SetupPreference.SETUP_RANGE_IDX);
        CharSequence[] eleven = {"Auto", "0.1", "0.5", "1", "2", "5", "10", "25", "50", "100", "200"};
        range.setEntry(eleven);
        range.setEntryValue(eleven);
        dialog.loadLayout(3, range);
        AdapterView<?> second = (AdapterView<?>) view.findViewById(R.id.set_up_list_2);
        // With eleven entries the range list is split in two. Position 5 of the second list yields
        // the eleventh entry "200", so that list starts at entry index 5. Position 6 lies past the
        // last entry and leaves the value at "200".
        second.performItemClick(null, 5, 5);
        assertEquals("200", range.getValue());
        idle(600);
        second.performItemClick(null, 6, 6);
        assertEquals("200", range.getValue());
        idle(600);

        CharSequence[] five = {"1", "3", "5", "10", "20"};
        // Type 3 was shown above as two lists with eleven entries, and here with five entries it
        // gets the single list, so the layout follows the entry count. Position 3 of five gives
        // "10" for both types.
        for (int type : new int[] {4, 3}) {
            SetupPreference pref = new SetupPreference(main, type);
            pref.setEntry(five);
            pref.setEntryValue(five);
            dialog.loadLayout(type, pref);
            assertEquals(View.VISIBLE, view.findViewById(R.id.set_up_list_layout1).getVisibility());
            ((AdapterView<?>) view.findViewById(R.id.set_up_list)).performItemClick(null, 3, 3);
            assertEquals("10", pref.getValue());
            idle(600);
        }
    }

    /** Job 19: while a real-time or an averaged measurement runs, a setup tap only shows why it is refused. */
    @Test
    public void setupRefusedWhileMeasuring() throws Exception {
        final Activity otdr = openOtdr();
        View realtime = otdr.findViewById(R.id.measure_realtime_btn_bg_new);
        // The first tap starts real-time measurement and 3100 ms of app time let it get under way
        // before the grid is tapped; the second tap stops it.
        realtime.performClick();
        idle(3100);
        tapSetupCell(otdr, 0);
        assertEquals(otdr.getString(R.string.realtime_not_change), ShadowToast.getTextOfLatestToast());
        realtime.performClick();
        // Stopping goes through the instrument, so the looper runs in real time until the message
        // popup reports the stop; only then does the averaged run start.
        assertTrue(AppRig.runUntil(() -> otdr.getString(R.string.realtime_stopped).equals(message()), 10000));

        otdr.findViewById(R.id.measure_avg_btn_bg_new).performClick();
        idle(3100);
        tapSetupCell(otdr, 0);
        assertEquals(otdr.getString(R.string.avg_not_change), ShadowToast.getTextOfLatestToast());
    }

    /** Job 22: on the sample trace opened from the viewer: marker cycle, the A-B panel, the event marker and zoom. */
    @Test
    public void markersEventMarkerAndZoomOnTrace() throws Exception {
        MainIOM700 main = AppRig.menu();
        main.findViewById(R.id.fragment_menu_viewer_btn).performClick();
        Activity viewer = AppRig.startNext(main);
        AppJobsTest.fileRow(viewer, 0).performClick();
        final Activity trace = AppRig.startNext(viewer);
        final AdapterView<?> events = (AdapterView<?>) trace.findViewById(R.id.event_info_list_view);
        // The trace file is parsed after the activity starts, so the test waits in real time until
        // the event list holds more than one event, which the first-to-last checks below need.
        assertTrue(AppRig.runUntil(() -> events.getAdapter().getCount() > 1, 10000));
        idle(100);
        FrameLayout frame = (FrameLayout) trace.findViewById(R.id.otdr_chart_frame);

        // markers A and B stand on the first and the last event; the button cycles A/B -> C/D -> off -> A/B
        assertEquals(2, shownMarkers(frame));
        Button markerButton = (Button) trace.findViewById(R.id.measure_maker_top_btn);
        markerButton.performClick();
        assertEquals(4, shownMarkers(frame));
        markerButton.performClick();
        assertEquals(0, shownMarkers(frame));
        markerButton.performClick();
        assertEquals(2, shownMarkers(frame));

        // the A-B panel: each marker's place and level, their distance (first to last event) and level difference
        trace.findViewById(R.id.measure_marker_btn).performClick();
        assertTrue(AppRig.shown(trace, R.id.marker_info_view));
        String ab = ((TextView) trace.findViewById(R.id.marker_info_a_b_tv)).getText().toString();
        // Groups 1 and 2 capture the dB levels of A and B, group 3 the absolute distance and group
        // 4 the absolute level difference. The km values of A and B are left out of the captures.
        Matcher m = Pattern.compile("A : [-0-9.]+ km\nA : ([-0-9.]+) dB\nB : [-0-9.]+ km\nB : ([-0-9.]+) dB\n"
                + "\\|A-B\\| : ([0-9.]+) km\n\\|A-B\\| : ([0-9.]+) dB").matcher(ab);
        assertTrue(ab, m.find());
        // The event rows give the expected distance, since markers A and B stand on the first and
        // the last event; the panel's values are compared within 0.001 km and 0.0001 dB.
        double first = km(eventRow(events, 0)), last = km(eventRow(events, events.getAdapter().getCount() - 1));
        assertEquals(last - first, Double.parseDouble(m.group(3)), 0.001);
        assertEquals(Math.abs(Double.parseDouble(m.group(1)) - Double.parseDouble(m.group(2))), Double.parseDouble(m.group(4)), 0.0001);

        // an event row sets the event marker with the event's type; tapping it again removes it
        trace.findViewById(R.id.measure_eventinfo_btn_bg_new).performClick();
        View row = eventRow(events, 1);
        // The title starts with the event number and a space, so stripping "1 " leaves the type
        // text that the event marker shows.
        String type = ((TextView) row.findViewById(R.id.listview_event_info_title)).getText().toString().replaceFirst("^1 ", "");
        assertFalse(type.isEmpty());
        events.performItemClick(row, 1, 1);
        idle(100);
        assertTrue(shownTexts(frame).contains(type));
        events.performItemClick(row, 1, 1);
        assertFalse(shownTexts(frame).contains(type));

        // zoom in narrows the visible distance, zoom out widens it, reset restores it
        XYMultipleSeriesRenderer range = ((GraphicalView) frame.getChildAt(0)).getFirstXYChart().getRenderer();
        double min = range.getXAxisMin(), max = range.getXAxisMax();
        trace.findViewById(R.id.measure_zoom_plus_btn).performClick();
        assertTrue(range.getXAxisMax() - range.getXAxisMin() < max - min);
        trace.findViewById(R.id.measure_zoom_minus_btn).performClick();
        // Two zoom-out steps are taken so the range ends wider than the starting one, not just
        // back to it.
        trace.findViewById(R.id.measure_zoom_minus_btn).performClick();
        assertTrue(range.getXAxisMax() - range.getXAxisMin() > max - min);
        trace.findViewById(R.id.measure_zoom_btn).performClick();
        assertEquals(min, range.getXAxisMin(), 1e-9);
        assertEquals(max, range.getXAxisMax(), 1e-9);
    }

    /**
     * Markers are drawn as ImageButtons laid over the chart, so the visible ones are counted.
     */
    private static int shownMarkers(FrameLayout frame) {
        int n = 0;
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof ImageButton && frame.getChildAt(i).getVisibility() == View.VISIBLE) n++;
        }
        return n;
    }

    private static List<String> shownTexts(FrameLayout frame) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < frame.getChildCount(); i++) {
            View v = frame.getChildAt(i);
            // Button extends TextView, so buttons in the frame are excluded and only plain text
            // labels, such as the event marker's type, are collected.
            if (v instanceof TextView && !(v instanceof Button) && v.getVisibility() == View.VISIBLE) {
                texts.add(((TextView) v).getText().toString());
            }
        }
        return texts;
    }

    private static View eventRow(AdapterView<?> events, int position) {
        // A fresh row view is built from the adapter with no view to reuse, so any position can be
        // read even if the list has not laid it out.
        return events.getAdapter().getView(position, null, events);
    }

    private static double km(View eventRow) {
        String position = ((TextView) eventRow.findViewById(R.id.listview_event_info_position_value)).getText().toString();
        // Positions are shown with a "km" suffix, which is removed before parsing.
        return Double.parseDouble(position.replace("km", ""));
    }

    /** The text of the latest message popup. */
    private static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The result is null when no dialog has been shown or the latest one has no message text
        // view, so a runUntil poll on it simply keeps waiting.
        TextView tv = d == null ? null : (TextView) d.findViewById(R.id.warning_content_tv);
        return tv == null ? null : tv.getText().toString();
    }

    static Activity openOtdr() throws Exception {
        MainIOM700 main = AppRig.menu();
        main.findViewById(R.id.fragment_menu_measure_btn).performClick();
        final Activity measureMenu = AppRig.startNext(main);
        measureMenu.findViewById(R.id.measure_otdr_layout).performClick();
        // Opening the OTDR screen waits on the instrument, so the looper runs in real time, up to
        // 15 s, until the start request is queued.
        assertTrue(AppRig.runUntil(() -> shadowOf(measureMenu).peekNextStartedActivity() != null, 15000));
        final Activity otdr = AppRig.startNext(measureMenu);
        assertTrue(otdr instanceof MeasurementActivity);
        // the grid shows the instrument's setup once it has been read
        assertTrue(AppRig.runUntil(() -> summary(otdr, 0).length() > 0, 10000));
        return otdr;
    }

    private static View cell(Activity otdr, int position) {
        // Idling lets the grid lay out its cells; getChildAt then indexes the laid-out cells.
        shadowOf(Looper.getMainLooper()).idle();
        return ((AdapterView<?>) otdr.findViewById(R.id.setup_grid_view)).getChildAt(position);
    }

    static String summary(Activity otdr, int position) {
        return ((TextView) cell(otdr, position).findViewById(R.id.pref_summery)).getText().toString();
    }

    private static void tapSetupCell(Activity otdr, int position) {
        AdapterView<?> grid = (AdapterView<?>) otdr.findViewById(R.id.setup_grid_view);
        // The cell's own view is passed so the grid's click handler gets the same view a real tap
        // would give.
        grid.performItemClick(cell(otdr, position), position, position);
    }

    /** Taps a setup-grid cell and returns the popup it opens. */
    private static PopupWindow tapSetup(Activity otdr, int position) {
        tapSetupCell(otdr, position);
        // The popup the tap opened is the one the application recorded last.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }

    private static void idle(long ms) {
        // Only the main looper's clock moves here, with no real time passing, so work on the
        // serial threads does not get time to answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
