package com.belmevio.iom700ns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

/** Job 46 against a server stand-in that offers an update (the update check runs as the menu opens). */
@RunWith(RobolectricTestRunner.class)
public class ServerUpdateTest {
    private static File apk;

    @BeforeClass public static void standIns() throws Exception {
        // The update offered: this app's own resource package, which nobody signed.
        Properties build = new Properties();
        build.load(ServerUpdateTest.class.getClassLoader().getResourceAsStream("com/android/tools/test_config.properties"));
        apk = new File(build.getProperty("android_resource_apk"));
        AppRig.serverArgs = new String[] {"--apk", apk.getPath()};
        AppRig.startStandIns();
    }

    @AfterClass public static void stop() throws Exception {
        AppRig.stopStandIns();
        AppRig.serverArgs = new String[0];
    }

    @Before public void freshProcess() throws Exception { ServerJobsTest.fresh(); }

    /** The menu finds a newer version; Yes downloads it to UpgradeApk/; a package not signed like the app is refused. */
    @Test
    public void updateDownloadRefusesUnsignedPackage() throws Exception {
        final MainIOM700 main = AppRig.launch();
        assertTrue(AppRig.runUntil(() -> ServerJobsTest.popup() != null && ServerJobsTest.popup().isShowing(), 30000));
        View offer = ServerJobsTest.popup().getContentView();
        assertEquals(main.getString(R.string.str_new_update), ServerJobsTest.text(offer.findViewById(R.id.sw_download_content_tv)));
        offer.findViewById(R.id.sw_download_confirm_button).performClick();
        ServerJobsTest.waitToast(main.getString(R.string.str_download_failed));
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File(_Global.getInstance().getApkDir() + "iom700.apk").toPath()));
        assertFalse(ServerJobsTest.popup().isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
