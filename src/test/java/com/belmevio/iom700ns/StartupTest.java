package com.belmevio.iom700ns;

import static org.junit.Assert.assertTrue;

import com.belmevio.iom700ns.util.CommonUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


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
}
