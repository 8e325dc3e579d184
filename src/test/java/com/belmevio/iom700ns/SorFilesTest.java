package com.belmevio.iom700ns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belmevio.iom700ns.data.EventInfoListData;
import com.belmevio.iom700ns.data.TwoLineListData;
import com.belmevio.iom700ns.fragment.FileViewActivity;
import com.belmevio.iom700ns.fragment.MeasurementActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Saved traces (.sor) and screenshots (.jpg): saving, listing, viewing, sharing, deleting. */
@RunWith(RobolectricTestRunner.class)
public class SorFilesTest {
    /**
     * The trace the viewer lists on a fresh start. It is expected first in every listing, ahead of
     * files the tests save.
     */
    private static final String SAMPLE = "sample_20130927_125507.sor";

    @BeforeClass public static void instrument() throws Exception { AppRig.startStandIns(); }
    @AfterClass public static void stop() throws Exception { AppRig.stopStandIns(); }

    /** Job 23, then 30 and 31: an averaged trace saved as .sor is listed and opens as measured. */
    @Test
    public void averagedTraceSavesListsAndViewsAsMeasured() throws Exception {
        // A 1 s average, through the app's own setup preference.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("avg_time", "1").commit();
        MainIOM700 main = AppRig.menu();
        final MeasurementActivity otdr = otdr(main);
        final ToggleButton avg = (ToggleButton) otdr.findViewById(R.id.measure_avg_btn_bg_new);
        // Starting the average brings up the laser-safety warning again, so it is confirmed before
        // the toggle is checked.
        avg.performClick();
        confirmWarning();
        assertTrue(avg.isChecked());
        // Saving before the average has finished is refused.
        saveMenu(otdr, R.id.noti_popup_small4_save_sor_btn);
        assertEquals(str(R.string.after_avg_save), dialogText());
        click(ShadowDialog.getLatestDialog(), R.id.warning_1_tv);
        // With avg_time at 1 s the toggle unchecks by itself once the average ends; the 10000 ms
        // limit leaves room for the looper-driven instrument exchange.
        assertTrue(AppRig.runUntil(new Callable<Boolean>() {
            public Boolean call() { return !avg.isChecked(); }
        }, 10000));
        // Captured before saving, so the reopened file can be compared with exactly what the
        // measurement screen showed.
        List<String> measured = shownTrace(otdr);

        saveMenu(otdr, R.id.noti_popup_small4_save_sor_btn);
        PopupWindow popup = latestPopup();
        EditText name = (EditText) popup.getContentView().findViewById(R.id.input_edit_text);
        String defaultName = name.getText().toString();
        // The proposed name has the shape "OTDR dddd-dd-dd dd-dd-dd", with hyphens also between
        // the time fields.
        assertTrue(defaultName, defaultName.matches("OTDR \\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d"));
        // An empty name is refused with a toast, and the popup stays open so the name can be
        // entered again.
        name.setText("");
        click(popup.getContentView(), R.id.input_confirm_button);
        assertEquals(str(R.string.input_filename), ShadowToast.getTextOfLatestToast());
        assertTrue(popup.isShowing());
        name.setText(defaultName);
        click(popup.getContentView(), R.id.input_confirm_button);
        assertEquals(str(R.string.save_complete), dialogText());
        assertFalse(popup.isShowing());
        // The name is appended straight to getSorDir() with no separator, so that path string is
        // expected to end with one.
        assertTrue(new File(_Global.getInstance().getSorDir() + defaultName + ".sor").isFile());

        FileViewActivity viewer = viewer(main);
        // The new file is listed after SAMPLE.
        assertEquals(Arrays.asList(SAMPLE, defaultName + ".sor"), listed(viewer));
        // Reopening must reproduce every parameter row and event row of the measured trace.
        assertEquals(measured, shownTrace(open(viewer, defaultName + ".sor")));
    }

    /** Job 25: the viewed trace is shared as a file through the chooser. */
    @Test
    public void viewedTraceIsShared() throws Exception {
        MeasurementActivity trace = open(viewer(AppRig.menu()), SAMPLE);
        // On a trace opened from a file, the smaller save dialog is used, and its SOR button leads
        // to the share question.
        saveMenu(trace, R.id.noti_popup_small_save_sor_btn);
        click(ShadowDialog.getLatestDialog(), R.id.warning_1_tv);
        Intent chooser = shadowOf(trace).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("file://" + _Global.getInstance().getSorDir() + SAMPLE),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** Job 33: ticked files are deleted after the question; with nothing ticked nothing happens. */
    @Test
    public void tickedFilesAreDeleted() throws Exception {
        FileViewActivity viewer = viewer(AppRig.menu());
        assertEquals(Arrays.asList(SAMPLE), listed(viewer));      // copied on the first start
        // Kept so the test can show that pressing delete with nothing ticked opens no new dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        viewer.findViewById(R.id.file_viewer_sor_del_btn).performClick();
        assertEquals(before, ShadowDialog.getLatestDialog());        // nothing ticked: no question
        // The row view is built fresh by the adapter, and clicking its check box ticks that entry.
        row(viewer, SAMPLE).findViewById(R.id.file_check_box).performClick();
        viewer.findViewById(R.id.file_viewer_sor_del_btn).performClick();
        assertEquals(str(R.string.str_delete_question), dialogText());
        click(ShadowDialog.getLatestDialog(), R.id.warning_1_tv);
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(_Global.getInstance().getSorDir() + SAMPLE).exists());
        // After deletion, the list shows no rows at all.
        assertEquals(0, ((ListView) viewer.findViewById(R.id.file_viewer_list_lv)).getAdapter().getCount());
    }

    /** Jobs 24 and 32: a screenshot of the OTDR screen is saved as .jpg and opens from the JPG tab. */
    @Test
    public void otdrScreenshotIsSavedAndViewed() throws Exception {
        MainIOM700 main = AppRig.menu();
        MeasurementActivity otdr = otdr(main);
        saveMenu(otdr, R.id.noti_popup_small4_save_jpg_btn);
        PopupWindow popup = latestPopup();
        ((EditText) popup.getContentView().findViewById(R.id.input_edit_text)).setText("route 1");
        click(popup.getContentView(), R.id.input_confirm_button);
        File jpg = new File(_Global.getInstance().getSnapShotDir() + "route 1.jpg");
        assertJpeg(jpg);
        // The completion dialog begins with the saved file's path and offers to share it.
        assertTrue(dialogText().startsWith(jpg.getPath()));        // the offer to share it
        // The snapshot directory holds only this file.
        assertEquals(Arrays.asList("route 1.jpg"), Arrays.asList(jpg.getParentFile().list()));

        FileViewActivity viewer = viewer(main);
        // Switches the viewer to its JPG tab, so the list shows snapshots instead of traces.
        viewer.findViewById(R.id.file_viewer_jpg_btn).performClick();
        row(viewer, "route 1.jpg").findViewById(R.id.file_name).performClick();
        // Tapping a snapshot hands it to an outside viewer as image/jpeg rather than opening it in
        // the app.
        Intent view = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/jpeg", view.getType());
        assertEquals(Uri.fromFile(jpg), view.getData());
    }

    /** Job 37: a capture of an instrument screen (OPM) is saved as .jpg. */
    @Test
    public void opmCaptureIsSaved() throws Exception {
        MainIOM700 main = AppRig.menu();
        main.findViewById(R.id.fragment_menu_measure_btn).performClick();
        final Activity measureMain = AppRig.startNext(main);
        measureMain.findViewById(R.id.measure_opm_layout).performClick();
        Activity opm = next(measureMain);
        // The OPM screen saves its capture through the same name popup as the OTDR screen, but
        // reports completion with its own message.
        opm.findViewById(R.id.opm_capture_btn).performClick();
        PopupWindow popup = latestPopup();
        ((EditText) popup.getContentView().findViewById(R.id.input_edit_text)).setText("opm 1");
        click(popup.getContentView(), R.id.input_confirm_button);
        assertEquals(str(R.string.save_complete_opm), dialogText());
        assertJpeg(new File(_Global.getInstance().getSnapShotDir() + "opm 1.jpg"));
        assertEquals(Arrays.asList("opm 1.jpg"), Arrays.asList(new File(_Global.getInstance().getSnapShotDir()).list()));
    }

    // --- helpers ---


    /** Menu -> Measure -> OTDR: the OTDR screen once the instrument has answered and its warning is gone. */
    private static MeasurementActivity otdr(MainIOM700 main) throws Exception {
        main.findViewById(R.id.fragment_menu_measure_btn).performClick();
        Activity measureMain = AppRig.startNext(main);
        measureMain.findViewById(R.id.measure_otdr_layout).performClick();
        // The OTDR screen is requested only after the instrument answers, so next() waits for the
        // request before starting it.
        MeasurementActivity otdr = (MeasurementActivity) next(measureMain);
        confirmWarning();
        return otdr;
    }

    /** Waits for the laser-safety warning and taps its OK. */
    private static void confirmWarning() throws Exception {
        // dialogText() is null while no warning is showing, so the poll stays false until the OTDR
        // warning text appears, for up to 5000 ms.
        assertTrue(AppRig.runUntil(new Callable<Boolean>() {
            public Boolean call() { return str(R.string.str_warning_otdr).equals(dialogText()); }
        }, 5000));
        click(ShadowDialog.getLatestDialog(), R.id.warning_1_tv);
    }

    /** Menu -> Viewer: the file viewer on its SOR tab. */
    private static FileViewActivity viewer(MainIOM700 main) throws Exception {
        main.findViewById(R.id.fragment_menu_viewer_btn).performClick();
        return (FileViewActivity) AppRig.startNext(main);
    }

    /** Taps a listed trace: the viewer screen once the file is loaded and shown. */
    private static MeasurementActivity open(FileViewActivity viewer, String name) throws Exception {
        row(viewer, name).findViewById(R.id.file_name).performClick();
        final MeasurementActivity trace = (MeasurementActivity) AppRig.startNext(viewer);
        assertTrue(AppRig.runUntil(new Callable<Boolean>() {
            // While the file is still loading, the first grid row has an empty content and ends
            // with "=". The grid must already hold a row, or get(0) throws.
            public Boolean call() { return !shownTrace(trace).get(0).endsWith("="); }
        }, 5000));
        return trace;
    }

    /** Runs until {@code from} has asked for an activity, then starts it. */
    private static Activity next(final Activity from) throws Exception {
        // peekNextStartedActivity leaves the intent in place, so startNext can then take and start
        // it.
        assertTrue(AppRig.runUntil(new Callable<Boolean>() {
            public Boolean call() { return shadowOf(from).peekNextStartedActivity() != null; }
        }, 10000));
        return AppRig.startNext(from);
    }

    /** Save button, then one of the save dialog's buttons. */
    private static void saveMenu(MeasurementActivity a, int button) {
        a.findViewById(R.id.measure_save_btn_bg_new).performClick();
        click(ShadowDialog.getLatestDialog(), button);
    }

    /** The parameter grid and event rows the trace screen shows. */
    private static List<String> shownTrace(Activity a) {
        // Parameter rows become "title=content", and event rows become their five fields joined by
        // spaces, in adapter order.
        List<String> rows = new ArrayList<String>();
        Adapter grid = ((AdapterView<?>) a.findViewById(R.id.parameter_grid_view)).getAdapter();
        for (int i = 0; i < grid.getCount(); i++) {
            TwoLineListData d = (TwoLineListData) grid.getItem(i);
            rows.add(d.mTitle + "=" + d.mContent);
        }
        Adapter events = ((AdapterView<?>) a.findViewById(R.id.event_info_list_view)).getAdapter();
        for (int i = 0; i < events.getCount(); i++) {
            EventInfoListData e = (EventInfoListData) events.getItem(i);
            rows.add(e.mTitle + " " + e.mPosion + " " + e.mLoss + " " + e.mSlope + " " + e.mRefectance);
        }
        return rows;
    }

    /**
     * Names are read from freshly built row views, in adapter order, rather than from the
     * adapter's items.
     */
    private static List<String> listed(FileViewActivity viewer) {
        ListView list = (ListView) viewer.findViewById(R.id.file_viewer_list_lv);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) row(viewer, i).findViewById(R.id.file_name)).getText().toString());
        }
        return names;
    }

    /**
     * Asks the adapter for row i with no view to reuse, so the returned view carries the listeners
     * the adapter binds in getView.
     */
    private static View row(FileViewActivity viewer, int i) {
        ListView list = (ListView) viewer.findViewById(R.id.file_viewer_list_lv);
        return list.getAdapter().getView(i, null, list);
    }

    /**
     * The name must be listed; otherwise indexOf gives -1 and that index goes to the adapter.
     */
    private static View row(FileViewActivity viewer, String name) {
        return row(viewer, listed(viewer).indexOf(name));
    }

    /** Waits for the name popup (an input field with Save and Cancel). */
    private static PopupWindow latestPopup() throws Exception {
        // Only a showing popup that contains the input field counts, so any other popup is
        // ignored; the wait is up to 2000 ms.
        assertTrue(AppRig.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                return p != null && p.isShowing() && p.getContentView().findViewById(R.id.input_edit_text) != null;
            }
        }, 2000));
        // Fetched again after the wait, which returns the popup the condition accepted.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    /**
     * Returns null when there is no dialog, it is hidden, or it has no warning text view, so
     * callers can compare without their own null checks.
     */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView t = d != null && d.isShowing() ? (TextView) d.findViewById(R.id.warning_content_tv) : null;
        return t != null ? t.getText().toString() : null;
    }

    /**
     * Checks that the file exists and starts with the JPEG start-of-image marker, FF D8.
     */
    private static void assertJpeg(File f) throws Exception {
        assertTrue(f + " missing", f.isFile());
        byte[] head = new byte[2];
        FileInputStream in = new FileInputStream(f);
        try {
            // Fewer than 2 bytes read, as with a file shorter than two bytes, fails here.
            assertEquals(2, in.read(head));
        } finally {
            in.close();
        }
        assertEquals((byte) 0xFF, head[0]);
        assertEquals((byte) 0xD8, head[1]);
    }

    /**
     * Resource strings come from the running application, so expected texts follow its resources.
     */
    private static String str(int id) { return RuntimeEnvironment.getApplication().getString(id); }
}
