/*
 * Prepares the host side of each run. ensureBackend launches the local backend process once and
 * waits for all its ports. device empties the emulated external storage and sets the device id.
 * resetApp clears the app's static singletons through reflection, so the next run starts fresh.
 * waitFor drives Robolectric's main looper while polling a condition, and it is how tests wait for
 * network replies. get and set are the reflection helpers that resetApp uses on private fields.
 */
package com.syvenia.ivm.host;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import com.syvenia.db.DBOpenHelper;
import com.syvenia.ivm.HttpConnService;
import com.syvenia.ivm.MyApplication;
import com.syvenia.ivm.MyProfile;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Paths;

/**
 * The host's part of a run: the backend stand-in of stubs/, the phone's storage and id, and a clean
 * app process (its singletons) for each run.
 */
public final class Host {
    /**
     * device and the tests that look for saved files both use this directory as the phone's
     * external storage.
     */
    public static final File STORAGE = new File("/mnt/sdcard");
    /**
     * backendUp counts the backend as running only when every one of these ports accepts a
     * connection.
     */
    private static final int[] BACKEND_PORTS = { 9080, 80, 5010 };

    private Host() {
    }

    /** Starts stubs/Backend.java on loopback unless it is already listening. */
    public static synchronized void ensureBackend() throws Exception {
        // The check sits inside the synchronized method, so a second caller finds the first
        // caller's process listening and does not start another.
        if (backendUp()) {
            return;
        }
        File log = new File("target/backend.log");
        Process backend = new ProcessBuilder("java", "stubs/Backend.java")
                .redirectErrorStream(true).redirectOutput(log).start();
        // The hook kills the backend process when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(backend::destroy));
        // Polls every 100 ms for up to 30 seconds. A process that has already exited fails at once
        // instead of waiting out the time.
        long end = System.currentTimeMillis() + 30000;
        while (!backendUp()) {
            if (!backend.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("backend stand-in did not start, see " + log);
            }
            Thread.sleep(100);
        }
    }

    private static boolean backendUp() {
        for (int port : BACKEND_PORTS) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                // listening
            } catch (IOException e) {
                // The first port that refuses makes the whole check false.
                return false;
            }
        }
        return true;
    }

    /** The phone: empty external storage at /mnt/sdcard (with /sdcard linked to it) and its id. */
    public static void device(Context context, String androidId) {
        // Deletes only the entries directly inside STORAGE. listFiles gives null when the
        // directory does not exist, and the loop is then skipped.
        File[] old = STORAGE.listFiles();
        if (old != null) {
            for (File f : old) {
                f.delete();
            }
        }
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(STORAGE.getPath()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
    }

    /** Ends the app process: its socket reader stops and every singleton starts anew. */
    public static void resetApp() throws Exception {
        HttpConnService service = (HttpConnService) get(HttpConnService.class, null, "instance");
        if (service != null) {
            set(HttpConnService.class, service, "isConnected", false);
            Socket s = (Socket) get(HttpConnService.class, service, "s");
            if (s != null) {
                s.close();
            }
        }
        set(HttpConnService.class, null, "instance", null);
        set(MyProfile.class, null, "instance", null);
        set(MyApplication.class, null, "instance", null);
        // The database helper is closed before its field is cleared, so no open handle is left
        // behind when a new helper replaces it.
        DBOpenHelper helper = (DBOpenHelper) get(DBOpenHelper.class, null, "sInstance");
        if (helper != null) {
            helper.close();
        }
        set(DBOpenHelper.class, null, "sInstance", null);
    }

    /** Runs the main looper until the condition holds, as the phone would while the user waits. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // The looper runs before every check, so queued work lands first, even when the
            // condition already holds.
            ShadowLooper.idleMainLooper();
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // StartApp catches this AssertionError to learn that no further screen came.
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    public static Object get(Class<?> type, Object target, String name) throws Exception {
        // getDeclaredField looks only in the given class, not in its superclasses, and a null
        // target reads or writes a static field.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    public static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
