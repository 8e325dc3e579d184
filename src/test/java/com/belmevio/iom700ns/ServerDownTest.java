/*
 * Logs in, opens the SOR download popup from the file viewer, then kills the server process that
 * AppRig started and runs a search. It checks that the wait popup shows for the search, that the
 * failure toast appears, and that the popup closes afterwards. Setup and screen steps come from
 * the static helpers in ServerJobsTest.
 */
package com.belmevio.iom700ns;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server stand-in stops while the app works with it (a class of its own: the stand-in does not come back). */
@RunWith(RobolectricTestRunner.class)
public class ServerDownTest {
    @BeforeClass public static void standIns() throws Exception { AppRig.startStandIns(); }
    @AfterClass public static void stop() throws Exception { AppRig.stopStandIns(); }

    /**
     * Clears the ServerData singleton, so each test starts logged out with no station and no
     * lists.
     */
    @Before public void freshProcess() throws Exception { ServerJobsTest.fresh(); }

    /** A search with the server gone: the failure toast shows and the wait window closes. */
    @Test
    public void failureClosesWaitWindow() throws Exception {
        MainIOM700 main = ServerJobsTest.menu();
        main.findViewById(R.id.fragment_menu_viewer_btn).performClick();
        Activity files = AppRig.startNext(main);
        // While logged out this click shows the sign-in app install dialog. passwordLogin closes
        // that dialog and logs in, and only the second click opens the download popup.
        files.findViewById(R.id.file_viewer_sor_down_btn).performClick();
        ServerJobsTest.passwordLogin("user1", "pass1");
        files.findViewById(R.id.file_viewer_sor_down_btn).performClick();
        View download = ServerJobsTest.popup().getContentView();
        // Waiting for this toast lets the popup's first server exchange finish before the server
        // is killed.
        ServerJobsTest.waitToast("Success Dep");

        Process server = ServerJobsTest.serverProcess();
        server.destroy();
        // waitFor blocks until the process has exited, so the search below cannot reach a server
        // that is still running.
        server.waitFor();
        ((EditText) download.findViewById(R.id.sor_download_search_et)).setText("해운대");
        download.findViewById(R.id.sor_download_search_iv).performClick();
        // The latest popup after the click is the wait window. It must still be showing before the
        // looper runs the failed request through.
        PopupWindow wait = ServerJobsTest.popup();
        assertTrue(wait.isShowing());
        ServerJobsTest.waitToast("SorDownloadDialog onListener R_SEARCH_MEASURE_DATA Failed");
        assertFalse(wait.isShowing());
    }
}
