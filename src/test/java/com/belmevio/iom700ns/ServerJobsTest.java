/*
 * Runs the app's server jobs under Robolectric by clicking its real screens: password and
 * sign-in-app login, logout, keepalive, station search, trace upload and trace download. The
 * server process runs through AppRig, started once per class and stopped after it. Each test first
 * drops the ServerData singleton so it starts logged out, then walks the screens through static
 * helpers that ServerDownTest and ServerUpdateTest also call. A daemon thread copies the server's
 * output into serverLog so tests can count requests. post() talks to the server directly to seed
 * data or check what was stored. Asynchronous work is awaited with AppRig.runUntil polling under
 * timeouts.
 */
package com.belmevio.iom700ns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belmevio.iom700ns.fragment.FileViewActivity;
import com.belmevio.iom700ns.fragment.MeasurementActivity;
import com.belmevio.iom700ns.server.ServerData;
import com.belmevio.iom700ns.server.UnsafeOkHttpClient;
import com.cyrivan.smartwork.neosoauth.oauth.RequestService;

import org.achartengine.GraphicalView;
import org.achartengine.chart.XYChart;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/** The server jobs (notes/jobs.md B3 9, 27, 28, 34, 43-45) through the app's screens, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * installSignInApp registers a launcher activity under this package, and runSignInService uses
     * it to pick out the right service intent.
     */
    static final String SIGN_IN_APP = "com.cyrivan.smartwork.neosoauth";
    /**
     * Filled by the reader thread and read by requests() on the test thread. Both sides lock on
     * the list itself.
     */
    private static final List<String> serverLog = new ArrayList<String>();

    @BeforeClass public static void standIns() throws Exception {
        AppRig.startStandIns();
        // The server stand-in logs each request on its output: keep reading it.
        final BufferedReader out = new BufferedReader(new InputStreamReader(serverProcess().getInputStream()));
        // readLine returns null once the process output closes, which ends the loop. A read error
        // on a closed stream is swallowed, so the thread simply stops.
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; )
                    synchronized (serverLog) { serverLog.add(line); }
            } catch (Exception e) { }
        });
        // Daemon, so the blocked reader never keeps the JVM alive after the tests end.
        reader.setDaemon(true);
        reader.start();
    }

    @AfterClass public static void stop() throws Exception { AppRig.stopStandIns(); }

    @Before public void freshProcess() throws Exception { fresh(); }

    /** A new process starts with no server data: logged out, no station, no lists. */
    static void fresh() throws Exception {
        // Nulls the private static instance field by reflection. This drops the object an earlier
        // test logged in with, so a login or station cannot leak into the next test.
        Field f = ServerData.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Job 43, and 44 without the sign-in app: its install dialog's Close opens password login; a wrong password fails; auto login off forgets the password. */
    @Test
    public void passwordLogin() throws Exception {
        MainIOM700 main = menu();
        main.findViewById(R.id.fragment_menu_login_iv).performClick();
        Dialog install = ShadowDialog.getLatestDialog();
        assertTrue(text(install.findViewById(R.id.warning_content_tv)).startsWith("통합 인증 앱 설치가 필요합니다."));
        // warning_2_tv is the dialog's Close. Here it opens the password login popup.
        install.findViewById(R.id.warning_2_tv).performClick();
        View autoLogin = popup().getContentView().findViewById(R.id.login_auto_login_check_box);
        // After this click the typed password is stored even though the login fails, as the
        // login_pass assert shows. Clicking again must remove the key.
        autoLogin.performClick();
        fillLogin("user1", "wrong");
        waitToast("Login Failed");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertEquals("wrong", prefs.getString("login_pass", null));
        autoLogin.performClick();
        assertFalse(prefs.contains("login_pass"));
        fillLogin("user1", "pass1");
        waitToast("Login Success");
        // The menu's login label shows the user name the server returned for user1.
        assertEquals("김측정", text(main.findViewById(R.id.fragment_menu_login_tv)));
    }

    /** Job 44: login icon -> the sign-in app answers -> logged in on the server with its token. */
    @Test
    public void signInAppLogin() throws Exception {
        // With the package registered, the login icon asks whether to log in through the sign-in
        // app instead of offering its install.
        installSignInApp();
        MainIOM700 main = menu();
        main.findViewById(R.id.fragment_menu_login_iv).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("통합 인증 앱 으로\n로그인 하시겠습니까?", text(ask.findViewById(R.id.warning_content_tv)));
        // warning_1_tv is the Yes choice. It makes the app start a service in the sign-in package,
        // which runSignInService then finds.
        ask.findViewById(R.id.warning_1_tv).performClick();
        // This static is set before the service runs and decides its reply: "user2" here, null in
        // the refusal test.
        RequestService.userName = "user2";
        runSignInService();
        waitToast("Login Success");
        assertEquals("이점검", text(main.findViewById(R.id.fragment_menu_login_tv)));
    }

    /** Job 44: a sign-in app without a token ("200") is refused; the failure dialog's Close opens password login. */
    @Test
    public void signInAppWithoutTokenIsRefused() throws Exception {
        installSignInApp();
        MainIOM700 main = menu();
        main.findViewById(R.id.fragment_menu_login_iv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.warning_1_tv).performClick();
        RequestService.userName = null;
        runSignInService();
        // The failure dialog appears only after the reply comes back, so the test polls the latest
        // dialog's text.
        assertTrue(AppRig.runUntil(() -> text(ShadowDialog.getLatestDialog().findViewById(R.id.warning_content_tv)).startsWith("통합 인증 실패"), 5000));
        ShadowDialog.getLatestDialog().findViewById(R.id.warning_2_tv).performClick();
        // The login popup is recognised by its id field.
        assertTrue(popup().isShowing() && popup().getContentView().findViewById(R.id.login_id_edit_text) != null);
        // A hidden login label means the app is still logged out.
        assertFalse(AppRig.shown(main, R.id.fragment_menu_login_tv));
    }

    /** Job 9: login icon while logged in -> logout dialog -> logged out; the icon offers login again. */
    @Test
    public void logout() throws Exception {
        MainIOM700 main = menu();
        main.findViewById(R.id.fragment_menu_login_iv).performClick();
        // The click above, made while logged out, showed the install dialog that passwordLogin
        // starts from.
        passwordLogin("user1", "pass1");
        // Now logged in, the same icon asks about logging out instead.
        main.findViewById(R.id.fragment_menu_login_iv).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.str_logout_question), text(ask.findViewById(R.id.warning_content_tv)));
        ask.findViewById(R.id.warning_1_tv).performClick();
        assertEquals("Logout Success", ShadowToast.getTextOfLatestToast());
        assertFalse(AppRig.shown(main, R.id.fragment_menu_login_tv));
        main.findViewById(R.id.fragment_menu_login_iv).performClick();
        // After logout the icon offers the install dialog again, because no sign-in app is
        // registered in this test.
        assertTrue(text(ShadowDialog.getLatestDialog().findViewById(R.id.warning_content_tv)).startsWith("통합 인증 앱 설치가"));
    }

    /** Job 45: once logged in, the app posts /api/keepalive every 15 s. */
    @Test
    public void keepaliveWhileLoggedIn() throws Exception {
        MainIOM700 main = menu();
        main.findViewById(R.id.fragment_menu_login_iv).performClick();
        passwordLogin("user1", "pass1");
        // Counted after login, so only keepalives sent later make the count grow.
        final int before = requests("/api/keepalive");
        // Advances the main looper by 16 s, just past the 15 s period, so one scheduled keepalive
        // comes due. The request itself runs asynchronously, hence the poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertTrue(AppRig.runUntil(() -> requests("/api/keepalive") > before, 5000));
    }

    /** Job 27: Save -> station search (login first); department, team and name list the stand-in's stations; a pick titles the chart. */
    @Test
    public void stationSearch() throws Exception {
        MeasurementActivity otdr = otdrScreen(menu());
        // While logged out the station action shows the install dialog. After passwordLogin the
        // same action opens the station search popup.
        saveMenu(otdr, R.id.noti_popup_small4_sation_btn);
        passwordLogin("user1", "pass1");
        saveMenu(otdr, R.id.noti_popup_small4_sation_btn);
        View search = popup().getContentView();
        search.findViewById(R.id.station_search_iv).performClick();
        assertEquals("국소명을 입력 하세요", ShadowToast.getTextOfLatestToast());
        search.findViewById(R.id.station_team_button).performClick();
        // Choosing a team before a department is refused with a toast.
        assertEquals(" 본부 설정을 먼저 해주세요.", ShadowToast.getTextOfLatestToast());
        // The department list arrives asynchronously after login. The department button is used
        // only once the list is there.
        assertTrue(AppRig.runUntil(() -> ServerData.getInstance().depList != null, 5000));
        search.findViewById(R.id.station_head_button).performClick();
        PopupWindow departments = popup();
        pick((AdapterView<?>) departments.getContentView().findViewById(R.id.search_gv), 1);
        assertEquals("서울본부", text(search.findViewById(R.id.station_head_tv)));
        search.findViewById(R.id.station_team_button).performClick();
        // The team picker opens only after the team list comes back. The test therefore waits for
        // a popup other than the department one that has the grid.
        assertTrue(AppRig.runUntil(() -> popup() != departments && popup().getContentView().findViewById(R.id.search_gv) != null, 5000));
        pick((AdapterView<?>) popup().getContentView().findViewById(R.id.search_gv), 1);
        assertEquals("강남품질개선팀", text(search.findViewById(R.id.station_team_tv)));
        // another department: its teams are all searched, the one picked before belongs to the first
        search.findViewById(R.id.station_head_button).performClick();
        pick((AdapterView<?>) popup().getContentView().findViewById(R.id.search_gv), 2);
        // Department 2 resets the team to its all-teams label, because the team picked earlier
        // belongs to department 1.
        assertEquals("팀전체", text(search.findViewById(R.id.station_team_tv)));
        search.findViewById(R.id.station_head_button).performClick();
        // Back to department 1, so the name search below runs there.
        pick((AdapterView<?>) popup().getContentView().findViewById(R.id.search_gv), 1);
        ((EditText) search.findViewById(R.id.station_search_et)).setText("역삼");
        search.findViewById(R.id.station_search_iv).performClick();
        final ListView stations = (ListView) search.findViewById(R.id.station_listview);
        // Two stations match the name in that department. Row 1 is the BBU one.
        assertTrue(AppRig.runUntil(() -> stations.getAdapter().getCount() == 2, 5000));
        assertEquals("역삼 BBU", text(row(stations, 1).findViewById(R.id.download_mo_tv)));
        pick(stations, 1);
        assertTrue(AppRig.runUntil(() -> "국소명 : 역삼 BBU".equals(chartTitle(otdr)), 5000));
    }

    /** Job 28: an averaged trace, uploaded after login and station search, is stored on the server. */
    @Test
    public void uploadAveragedTrace() throws Exception {
        // Sets avg_time to 1 before the OTDR screen opens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("avg_time", "1").commit();
        MeasurementActivity otdr = otdrScreen(menu());
        saveMenu(otdr, R.id.noti_popup_small4_upload_btn);
        // Uploading before an averaged trace exists shows the after_avg_save warning instead of
        // the upload popup.
        assertEquals(otdr.getString(R.string.after_avg_save), text(ShadowDialog.getLatestDialog().findViewById(R.id.warning_content_tv)));
        final ToggleButton avg = (ToggleButton) otdr.findViewById(R.id.measure_avg_btn_bg_new);
        avg.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.warning_1_tv).performClick();
        // The toggle turning itself off marks the end of the averaging run. The test allows up to
        // 30 s.
        assertTrue(AppRig.runUntil(() -> !avg.isChecked(), 30000));
        saveMenu(otdr, R.id.noti_popup_small4_upload_btn);
        passwordLogin("user1", "pass1");
        saveMenu(otdr, R.id.noti_popup_small4_upload_btn);
        View search = popup().getContentView();
        ((EditText) search.findViewById(R.id.station_search_et)).setText("수유");
        search.findViewById(R.id.station_search_iv).performClick();
        final ListView stations = (ListView) search.findViewById(R.id.station_listview);
        assertTrue(AppRig.runUntil(() -> stations.getAdapter().getCount() == 1, 5000));
        pick(stations, 0);
        // With a logged-in user and a picked station, the upload action opens the upload popup.
        saveMenu(otdr, R.id.noti_popup_small4_upload_btn);
        View upload = popup().getContentView();
        upload.findViewById(R.id.sor_upload_remote_button).performClick();
        // a first try that the server refuses (a station it doesn't know) can be tried again
        String station = ServerData.getInstance().repeaterId;
        // An id the server does not know makes the first upload fail. Restoring the real id then
        // lets the same popup retry.
        ServerData.getInstance().repeaterId = "S0000";
        upload.findViewById(R.id.sor_upload_confirm_button).performClick();
        waitToast("SorUploadDialog onListener R_SEND_MEASURE_DATA Failed");
        ServerData.getInstance().repeaterId = station;
        upload.findViewById(R.id.sor_upload_confirm_button).performClick();
        waitToast("Upload success");

        // Queries the server directly for today's records at this station, to check what the
        // upload stored.
        JSONArray found = post("/api/search_measure_data", "USER1", new JSONObject().put("parentId", "").put("teamId", "")
                .put("stationName", "수유").put("startDate", today()).put("endDate", today()).put("reqType", 1)).getJSONArray("body");
        assertEquals(1, found.length());
        assertEquals("Remote", found.getJSONObject(0).getString("donorRemote"));
        JSONObject stored = post("/api/get_measure_data", "USER1", new JSONObject().put("dataId", found.getJSONObject(0).getInt("dataId")))
                .getJSONArray("body").getJSONObject(0);
        // The stored fileName plus ".sor" names the local file the app sent. Its bytes,
        // hex-encoded the same way hex() does, must equal the server's file field.
        File sent = new File(_Global.getInstance().getSorDir() + stored.getString("fileName") + ".sor");
        assertTrue(sent.getName().endsWith(" 수유 중계기 1_R_장비.sor"));
        assertEquals(hex(Files.readAllBytes(sent.toPath())), stored.getString("file"));
    }

    /** Job 34: SOR tab download button (login first) -> search -> row -> file in SorFile/ and in the list -> opens in the viewer. */
    @Test
    public void downloadTraceAndView() throws Exception {
        // The asset trace is seeded on the server as USER2's upload dated today, so the download
        // search below finds exactly this record.
        byte[] trace = Files.readAllBytes(new File("src/main/assets/sample_20130927_125507.sor").toPath());
        String name = today() + " 10:11:12.345 해운대 중계기 1_D_장비";
        post("/api/login", "USER2", new JSONObject().put("userId", "USER2").put("password", "pass2"));
        // Header result 0 means the server accepted the seeded record.
        assertEquals(0, post("/api/send_measure_data", "USER2", new JSONObject().put("measureTime", today() + " 10:11:12.345")
                .put("checkRequest", 1).put("checkReason", 0).put("repeaterId", "S2101").put("donorRemote", "Donor")
                .put("measureLocation", 1).put("fileSize", trace.length).put("fileName", name).put("file", hex(trace)))
                .getJSONObject("header").getInt("result"));

        MainIOM700 main = menu();
        // The first trace in an empty list: the list is built when the download lands.
        new File(_Global.getInstance().getSorDir(), "sample_20130927_125507.sor").delete();
        main.findViewById(R.id.fragment_menu_viewer_btn).performClick();
        FileViewActivity files = (FileViewActivity) AppRig.startNext(main);
        files.findViewById(R.id.file_viewer_sor_down_btn).performClick();
        passwordLogin("user1", "pass1");
        files.findViewById(R.id.file_viewer_sor_down_btn).performClick();
        View download = popup().getContentView();
        // a team of one department, then another department: all of that one's teams are searched
        assertTrue(AppRig.runUntil(() -> ServerData.getInstance().depList != null, 5000));
        download.findViewById(R.id.sor_download_head_button).performClick();
        PopupWindow departments = popup();
        pick((AdapterView<?>) departments.getContentView().findViewById(R.id.search_gv), 1);
        download.findViewById(R.id.sor_download_team_button).performClick();
        assertTrue(AppRig.runUntil(() -> popup() != departments && popup().getContentView().findViewById(R.id.search_gv) != null, 5000));
        pick((AdapterView<?>) popup().getContentView().findViewById(R.id.search_gv), 1);
        download.findViewById(R.id.sor_download_head_button).performClick();
        pick((AdapterView<?>) popup().getContentView().findViewById(R.id.search_gv), 2);
        assertEquals("팀전체", text(download.findViewById(R.id.sor_download_team_tv)));
        ((EditText) download.findViewById(R.id.sor_download_search_et)).setText("해운대");
        download.findViewById(R.id.sor_download_search_iv).performClick();
        final ListView found = (ListView) download.findViewById(R.id.sor_download_listview);
        // The single match is the record seeded above.
        assertTrue(AppRig.runUntil(() -> found.getAdapter().getCount() == 1, 5000));
        pick(found, 0);
        waitToast("Download completed");
        File got = new File(_Global.getInstance().getSorDir() + name + ".sor");
        // The downloaded bytes must be identical to the seeded trace.
        assertArrayEquals(trace, Files.readAllBytes(got.toPath()));

        ListView list = (ListView) files.findViewById(R.id.file_viewer_list_lv);
        int at = 0;
        while (!text(row(list, at).findViewById(R.id.file_name)).equals(got.getName())) at++;
        row(list, at).findViewById(R.id.file_name).performClick();
        final MeasurementActivity viewer = (MeasurementActivity) AppRig.startNext(files);
        // The viewer titles the chart with the file name. A non-empty first series shows the trace
        // was parsed.
        assertTrue(AppRig.runUntil(() -> got.getName().equals(chartTitle(viewer)), 5000));
        assertTrue(chart(viewer).getDataset().getSeriesAt(0).getItemCount() > 0);
    }

    // --- the user's steps ---

    static MainIOM700 menu() throws Exception {
        MainIOM700 main = AppRig.menu();
        // The menu asks the server for an update; without one it offers login.
        assertTrue(AppRig.runUntil(() -> ShadowDialog.getLatestDialog() != null, 30000));
        return main;
    }

    /** From the sign-in app's install dialog: Close, then the password login. */
    static void passwordLogin(String id, String password) throws Exception {
        // Precondition: the install dialog must be the latest dialog, as after clicking login or a
        // login-guarded action while logged out.
        ShadowDialog.getLatestDialog().findViewById(R.id.warning_2_tv).performClick();
        fillLogin(id, password);
        waitToast("Login Success");
    }

    static void fillLogin(String id, String password) {
        // Reads the latest popup, so the login popup must be the one shown last.
        View v = popup().getContentView();
        ((EditText) v.findViewById(R.id.login_id_edit_text)).setText(id);
        ((EditText) v.findViewById(R.id.login_pass_edit_text)).setText(password);
        v.findViewById(R.id.login_confirm_button).performClick();
    }

    /** Measure -> OTDR: the instrument is checked, then the OTDR screen opens. */
    private static MeasurementActivity otdrScreen(MainIOM700 main) throws Exception {
        main.findViewById(R.id.fragment_menu_measure_btn).performClick();
        final Activity measure = AppRig.startNext(main);
        measure.findViewById(R.id.measure_otdr_layout).performClick();
        // The OTDR screen starts only after an asynchronous instrument check. The test waits up to
        // 20 s for the next activity intent, then starts that activity through AppRig.
        assertTrue(AppRig.runUntil(() -> shadowOf(measure).peekNextStartedActivity() != null, 20000));
        return (MeasurementActivity) AppRig.startNext(measure);
    }

    /** Save, then one of the four actions. */
    private static void saveMenu(Activity otdr, int action) {
        otdr.findViewById(R.id.measure_save_btn_bg_new).performClick();
        // action is one of the save dialog's button ids.
        ShadowDialog.getLatestDialog().findViewById(action).performClick();
    }

    private static void installSignInApp() throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = SIGN_IN_APP;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = SIGN_IN_APP;
        // Robolectric's package manager now knows the package. The launcher activity with a
        // MAIN/LAUNCHER filter makes it resolvable as a launchable app.
        pm.installPackage(info);
        ComponentName launcher = new ComponentName(SIGN_IN_APP, SIGN_IN_APP + ".MainActivity");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
    }

    /** The OS's part: runs the sign-in app's service for the request the app started (its reply goes to the app's receiver). */
    private static void runSignInService() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // A one-slot array lets the lambda keep the intent it finds across polls.
        final Intent[] request = new Intent[1];
        assertTrue(AppRig.runUntil(() -> {
            // Drains the started-service intents, skipping any not aimed at the sign-in package,
            // and stops at the first match.
            for (Intent i; request[0] == null && (i = shadowOf(app).getNextStartedService()) != null; )
                if (SIGN_IN_APP.equals(i.getComponent().getPackageName())) request[0] = i;
            return request[0] != null;
        }, 5000));
        // Runs the service as the system would: create, then startCommand with flags 0 and start
        // id 1.
        Robolectric.buildService(RequestService.class, request[0]).create().startCommand(0, 1);
    }

    // --- reading the screen ---

    static PopupWindow popup() {
        // The most recent popup, which may already be dismissed. Callers check isShowing where it
        // matters.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static void waitToast(final String text) throws Exception {
        // Polls up to 10 s for the latest toast to match the text exactly. On failure the assert
        // message names the expected toast.
        assertTrue("toast " + text, AppRig.runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    static void pick(AdapterView<?> list, int position) {
        // Passes the position as the row id as well. The idle then runs the main-looper work that
        // the click posted.
        list.performItemClick(row(list, position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(AdapterView<?> list, int position) {
        // Asks the adapter for a new view rather than the one on screen, so rows that were never
        // laid out can be read too.
        return list.getAdapter().getView(position, null, list);
    }

    private static XYChart chart(MeasurementActivity otdr) {
        // The chart is the frame's first child. It yields null while nothing, or a non-chart view,
        // is there, so chartTitle returns null and polling goes on.
        View chart = ((FrameLayout) otdr.findViewById(R.id.otdr_chart_frame)).getChildAt(0);
        return chart instanceof GraphicalView ? ((GraphicalView) chart).getFirstXYChart() : null;
    }

    private static String chartTitle(MeasurementActivity otdr) {
        return chart(otdr) == null ? null : chart(otdr).getRenderer().getChartTitle();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    // --- the server side ---

    static Process serverProcess() throws Exception {
        // Reads AppRig's private static server field to reach the running server process.
        Field f = AppRig.class.getDeclaredField("server");
        f.setAccessible(true);
        return (Process) f.get(null);
    }

    /** How many requests for the path the server stand-in has logged. */
    private static int requests(String path) {
        int n = 0;
        synchronized (serverLog) {
            // Counts lines containing a quote, POST, the path and a space. The trailing space
            // keeps a longer path with the same start from matching.
            for (String line : serverLog) if (line.contains("\"POST " + path + " ")) n++;
        }
        return n;
    }

    /** A request straight to the server stand-in, as a client with the given user id. */
    private static JSONObject post(String path, String userId, JSONObject body) throws Exception {
        // Wraps the body in the envelope the server reads: a header holding userId, plus the body.
        JSONObject all = new JSONObject().put("header", new JSONObject().put("userId", userId)).put("body", body);
        Request request = new Request.Builder().url(AppRig.serverUrl + path)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), all.toString())).build();
        return new JSONObject(UnsafeOkHttpClient.getUnsafeOkHttpClient("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER")
                .newCall(request).execute().body().string());
    }

    private static String today() {
        // Today as yyyy-MM-dd in the default time zone, used for measureTime and the search date
        // range.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        // Two uppercase hex digits per byte, taken unsigned: 0x0A gives "0A" and -1 gives "FF".
        for (byte b : bytes) s.append(String.format("%02X", b));
        return s.toString();
    }
}
