/*
 * Checks the Bluetooth location path from start to end under Robolectric. A paired device is
 * faked, the app is made to pick Bluetooth by turning off network location, the device is
 * connected from the menu's list, and "lat/lon" text is fed into its socket. The test then waits
 * for that position on the measurement menu and in the server request header. The waits use
 * AppRig.until, which counts app time, because the Bluetooth reading and the header update are
 * timed work.
 */
package com.belmevio.iom700ns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belmevio.iom700ns.server.ServerManager;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.UUID;

/** Job 3: a Bluetooth location device gives the position shown on the measurement menu and sent to the server. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLocationTest {
    /**
     * getRemoteDevice accepts only a well-formed MAC address, and this same text is what the app
     * is expected to store as bt_address.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    @BeforeClass public static void instrument() throws Exception { AppRig.startStandIns(); }
    @AfterClass public static void stop() throws Exception { AppRig.stopStandIns(); }

    @Test
    public void connectShowsLocationAndSendsItInHeader() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A device without network location: the app then takes the position from Bluetooth.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice gps = adapter.getRemoteDevice(ADDRESS);
        shadowOf(gps).setName("GPS");
        // Being bonded is what puts the device into the list the app offers, with "GPS" as the
        // name shown in its row.
        shadowOf(adapter).setBondedDevices(Collections.singleton(gps));

        final MainIOM700 main = AppRig.menu();
        main.findViewById(R.id.fragment_menu_connect_btn).performClick();

        // The app turns Bluetooth on and lists the paired device; the user taps it.
        assertTrue(adapter.isEnabled());
        PopupWindow list = shadowOf(app).getLatestPopupWindow();
        ListView lv = (ListView) list.getContentView().findViewById(R.id.bt_list_lv);
        TextView row = (TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.bt_list_item_tv);
        // The row text joins the name and the address with three spaces.
        assertEquals("GPS   " + ADDRESS, row.getText().toString());
        row.performClick();
        // The default "0" can never equal ADDRESS, so the wait ends only once the app has stored
        // the chosen device.
        assertTrue(AppRig.until(() -> ADDRESS.equals(PreferenceManager.getDefaultSharedPreferences(app).getString("bt_address", "0")), 5000));
        assertEquals("Connected", ShadowToast.getTextOfLatestToast());

        // The device sends "lat/lon".
        OutputStream device = shadowOf(gps.createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder();
        // The bytes go in as US-ASCII in the same lat/lon order the measurement menu then shows
        // unchanged.
        device.write("37.5665/126.9780".getBytes("US-ASCII"));
        device.flush();

        main.findViewById(R.id.fragment_menu_measure_btn).performClick();
        final TextView location = (TextView) AppRig.startNext(main).findViewById(R.id.measure_main_location);
        assertTrue(AppRig.until(() -> "37.5665/126.9780".equals(location.getText().toString()), 6000));
        // Every server request's header carries it as "longitude;latitude".
        assertTrue(AppRig.until(() -> "126.978;37.5665".equals(headerLocation()), 12000));

        // Check: connecting again while connected only says so.
        main.findViewById(R.id.fragment_menu_connect_btn).performClick();
        assertEquals(main.getString(R.string.already_connect), ShadowToast.getTextOfLatestToast());
    }

    /** The header ServerManager puts on each request. */
    private static String headerLocation() throws Exception {
        // setBaseHeader is private, so it is called by reflection on an empty JSONObject, which it
        // fills with the "header" object. The location there is built from the parsed doubles,
        // which is why 126.9780 comes back as 126.978.
        Method m = ServerManager.class.getDeclaredMethod("setBaseHeader", JSONObject.class);
        m.setAccessible(true);
        JSONObject request = new JSONObject();
        m.invoke(ServerManager.getInstance(), request);
        return request.getJSONObject("header").getString("location");
    }

}
