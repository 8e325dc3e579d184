package com.belmevio.iom700ns;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.belmevio.iom700ns.fragment.BaseActivity;
import com.belmevio.iom700ns.fragment.FragmentMenu;
import com.belmevio.iom700ns.service.SerialClientInf;
import com.belmevio.iom700ns.service.SerialService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * The host's part for tests under Robolectric: the instrument stand-in, the task list the
 * launcher reads, the SerialService binding, starting the activities the app asks for, and
 * running the main looper in step with real time while the serial threads work.
 */
public final class AppRig {
    private static Process instrument, server;
    private static FileChannel lock;
    public static final File SFP_FILE = new File("/tmp/instrument-sfp");
    /** The server stand-in's address, which the launch writes into the app's server setting. */
    public static String serverUrl = "https://127.0.0.1:9";
    /** Extra arguments for the server stand-in, such as --apk, set before startStandIns. */
    public static String[] serverArgs = {};

    private AppRig() {}

    /**
     * Starts stubs/instrument/instrument.py (with extra arguments such as --firmware) and the
     * server stand-in stubs/server/server.py on a free port of 127.0.0.1. The instrument's /dev
     * paths are fixed, so a lock keeps test runs from overlapping.
     */
    public static void startStandIns(String... instrumentArgs) throws Exception {
        lock = FileChannel.open(new File("/tmp/instrument.lock").toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        lock.lock();
        SFP_FILE.delete();
        List<String> cmd = new ArrayList<String>(Arrays.asList("python3", "stubs/instrument/instrument.py"));
        cmd.addAll(Arrays.asList(instrumentArgs));
        instrument = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        firstLine(instrument, "ready");
        List<String> srv = new ArrayList<String>(Arrays.asList("python3", "stubs/server/server.py", "--port", "0"));
        srv.addAll(Arrays.asList(serverArgs));
        server = new ProcessBuilder(srv).redirectErrorStream(true).start();
        serverUrl = firstLine(server, "serving").replaceFirst(".*serving ", "").trim();
        // Retrofit hands its callbacks to the main thread only on Android's VM: present the host
        // as that VM while Retrofit picks its platform.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        Class.forName("retrofit2.Platform", true, AppRig.class.getClassLoader());
        System.setProperty("java.vm.name", vm);
    }

    private static String firstLine(Process p, String word) throws Exception {
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.contains(word)) { }
        if (line == null) throw new IllegalStateException("stand-in did not start");
        return line;
    }

    public static void stopStandIns() throws Exception {
        for (Process p : new Process[] {instrument, server}) {
            if (p != null) {
                p.destroy();
                p.waitFor();
            }
        }
        instrument = server = null;
        SFP_FILE.delete();
        if (lock != null) lock.close();
    }

    /** Binds SerialService as the system would: built by Robolectric, its binder handed to bindService. */
    public static SerialService hostSerialService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SerialService service = Robolectric.buildService(SerialService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SerialService.class),
                service.onBind(new Intent(app, SerialService.class)));
        // The process starts anew for each launch: what quitting the app does (MainIOM700.onDestroy)
        // has happened, so the averaging tick, the ports and the binding of an earlier one are gone
        // and the instrument has been off for a while.
        SerialClientInf.stopTimer();
        SerialClientInf.closeSerialPort(true);
        SerialClientInf.closeSerialPort(false);
        _Global.getInstance().setPower(true, false);
        _Global.getInstance().setPower(false, false);
        Thread.sleep(500);
        SerialClientInf.serviceStarted = false;
        Field f = SerialClientInf.class.getDeclaredField("mService");
        f.setAccessible(true);
        f.set(null, null);
        return service;
    }

    /** Launches the app from its launcher entry, BaseActivity, which starts MainIOM700. */
    public static MainIOM700 launch() throws Exception {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public static MainIOM700 launch(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", serverUrl).commit();
        // The media framework plays the click sound: give every source a playable description.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) { return new ShadowMediaPlayer.MediaInfo(); }
        });
        hostSerialService();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, BaseActivity.class);
        task.numActivities = 1;
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
        intent.setComponent(new ComponentName(app, BaseActivity.class));
        BaseActivity base = Robolectric.buildActivity(BaseActivity.class, intent).setup().get();
        return (MainIOM700) startNext(base);
    }

    /** Launches the app and runs it until the splash has checked the instrument and the menu shows. */
    public static MainIOM700 menu() throws Exception {
        final MainIOM700 main = launch();
        if (!runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return main.getSupportFragmentManager().findFragmentById(R.id.main) instanceof FragmentMenu;
            }
        }, 30000)) throw new AssertionError("the menu did not show");
        return main;
    }

    /** Creates, starts and resumes the activity that {@code from} asked for last. */
    public static Activity startNext(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) throw new AssertionError("no activity was started from " + from);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** Runs the main looper in step with real time until the condition holds; false on timeout. */
    public static boolean runUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (Boolean.TRUE.equals(condition.call())) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Runs the main looper in 20 ms steps of app time until the condition holds or appMs have
     * passed, the app's clock going about twice as fast as real time.
     */
    public static boolean until(Callable<Boolean> condition, long appMs) throws Exception {
        for (long t = 0; t < appMs; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.call()) return true;
            Thread.sleep(10);
        }
        return condition.call();
    }

    /** Runs the main looper for the given time. */
    public static void run(long ms) throws Exception {
        runUntil(new Callable<Boolean>() { public Boolean call() { return false; } }, ms);
    }

    public static boolean shown(Activity a, int id) {
        View v = a.findViewById(id);
        return v != null && v.isShown();
    }
}
