package com.belmevio.iom700ns;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.belmevio.iom700ns.fragment.MeasureMainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** The firmware gate on the OTDR path (job 10), against an instrument with old firmware. */
@RunWith(RobolectricTestRunner.class)
public class OtdrFirmwareTest {
    @BeforeClass public static void instrument() throws Exception { AppRig.startStandIns("--firmware", "130101"); }
    @AfterClass public static void stop() throws Exception { AppRig.stopStandIns(); }

    /** Firmware below 140128 refuses the OTDR screen with invalid_firmware_version. */
    @Test
    public void oldFirmwareRefusesOtdr() throws Exception {
        final MeasureMainActivity mm = OtdrTest.openMeasureMenu();
        mm.findViewById(R.id.measure_otdr_layout).performClick();
        // The dialog must contain this text, with the hardware, firmware and model in that order,
        // in the parentheses.
        final String refusal = mm.getString(R.string.invalid_firmware_version) + "(HW1.0 130101 SIM-OTDR)";
        // The dialog appears only as the app runs after the tap, so the check is polled for up to
        // 10 s.
        assertTrue(AppRig.runUntil(new Callable<Boolean>() {
            public Boolean call() { return OtdrTest.shows(ShadowDialog.getLatestDialog(), refusal); }
        }, 10000));
        // No queued activity shows the refusal kept the OTDR screen from opening.
        assertNull(shadowOf(mm).peekNextStartedActivity());
    }
}
