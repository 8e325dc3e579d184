package com.belmevio.iom700ns;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.belmevio.iom700ns.util.CommonUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;


@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @BeforeClass public static void instrument() throws Exception { AppRig.startStandIns(); }
    @AfterClass public static void stop() throws Exception { AppRig.stopStandIns(); }

    /** Job 1: the splash powers the OTDR, checks the instrument over the port, then the menu shows. */
    @Test
    public void startChecksInstrumentAndShowsMenu() throws Exception {
        MainIOM700 main = AppRig.menu();
        assertTrue(CommonUtil.USESFP);
        assertTrue(AppRig.shown(main, R.id.fragment_menu_measure_btn));
    }

    /** Check on job 1: a splash closed once the instrument is ready stops its readiness poll with it. */
    @Test
    public void splashClosedWhenReadyPollsNoMore() throws Exception {
        MainIOM700 main = AppRig.launch();
        Fragment splash = main.getSupportFragmentManager().findFragmentById(R.id.main);
        main.sendBroadcast(new Intent("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_CHECK_SERVER_COMPLTE"));
        main.getSupportFragmentManager().beginTransaction().remove(splash).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.main));
    }
}
