/*
 * Before each test, resetApp puts the ConfigServer's data directory back to the files in
 * stubs/data and resets its reports, the ConfigManager and AdLoader singletons, AppInit's flag and
 * the bridge's static maps. Tests then call start, drive the bridge, and wait with idleUntil and
 * the report helpers for work that runs off the main thread.
 */
package com.lanvivik.wit_cloud_app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import ad.loader.AdLoader;
import app.ads.bridge.AdJsBridge;
import app.ads.bridge.ConfigManager;
import app.jsbridge.Callback;
import sdk.util.AppInit;
import stub.server.ConfigServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

// Starts the app as Android does, against the stub server, with the ad layer's state reset.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Static, so one server and one data directory serve every test in the run.
     */
    static ConfigServer server;
    static File dataDir;

    protected MainActivity activity;
    protected AdJsBridge bridge;

    @Before
    public void resetApp() throws Exception {
        if (server == null) {
            dataDir = Files.createTempDirectory("config").toFile();
            server = new ConfigServer(RuntimeEnvironment.getApplication().getString(R.string.server_url), dataDir);
        }
        // Emptying first drops files an earlier test wrote with writeData before the stubs/data
        // files are copied back.
        for (File file : dataDir.listFiles()) file.delete();
        for (File file : new File("stubs/data").listFiles()) {
            Files.copy(file.toPath(), new File(dataDir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Cleared so a test's awaitReport only sees reports from that test.
        server.getReports().clear();
        // A new ConfigManager replaces the held one, dropping state such as blockedUntil.
        ConfigManager.ConfigManagerHolder.instance = new ConfigManager();
        // The fields below are reset by name through reflection, so renaming one in AdLoader
        // breaks this setup at run time, not at compile time; AppInit's started flag is reset so
        // the app start report can fire again.
        AdLoader loader = AdLoader.getInstance();
        set(loader, "state", 0);
        set(loader, "ready", false);
        set(loader, "provider", null);
        set(loader, "lastRequestTime", 0L);
        set(loader, "requesting", false);
        ((Map<?, ?>) get(loader, "sources")).clear();
        ((Collection<?>) get(loader, "pendingCallbacks")).clear();
        set(null, AppInit.class, "started", false);
        // These maps are static and outlive the activity, so they must be emptied by hand.
        AdJsBridge.bannerAds.clear();
        AdJsBridge.bannerLayouts.clear();
        AdJsBridge.nativeAds.clear();
        AdJsBridge.nativeLayouts.clear();
    }

    /**
     * Looks only at fields declared on the target's own class, not inherited ones.
     */
    static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        set(target, target.getClass(), name, value);
    }

    /**
     * Takes the class apart from the target so static fields can be set with a null target.
     */
    static void set(Object target, Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * The file is named appId-code.json, so app id a and code 7 write a-7.json; written after
     * resetApp's copy, it replaces a stub file of that name.
     */
    protected static void writeData(String appId, int code, String json) throws Exception {
        Files.write(new File(dataDir, appId + "-" + code + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    // Launches MainActivity and waits until the bridge says the ad layer works.
    protected void start() {
        startNotWaiting();
        idleUntil(() -> bridge.isWorking(null));
    }

    protected void startNotWaiting() {
        // setup runs the activity through create, start and resume, so onCreate has already
        // started the ad layer.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity's content view is the WebView itself, so it is the content frame's first
        // child.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (AdJsBridge) shadowOf(webView).getJavascriptInterface(MainActivity.BRIDGE_NAME);
    }

    protected static void idleUntil(BooleanSupplier condition) {
        // At most 500 rounds of idling the main looper and sleeping 10 ms, about five seconds of
        // sleep; idling runs what pool threads posted to the main looper meanwhile.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checked once more so a timeout fails with this message instead of passing on.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    // The stand-in's dialog layout: the ad box, then its close control.
    protected static ViewGroup latestDialogLayout() {
        return (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    // The reports of one event type that reached the stub server.
    protected static List<JSONObject> reports(int eventType) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (String body : server.getReports()) {
            JSONObject params = new JSONObject(body).getJSONObject("params");
            // Reports without key 9 read as -1 and so match no event type the tests ask for.
            if (params.optInt("9", -1) == eventType) found.add(params);
        }
        return found;
    }

    // Waits for the report of one event type about one variant, and gives its params.
    protected static JSONObject awaitReport(int eventType, String variant) throws Exception {
        // A one-element array lets the lambda hand its find back out.
        JSONObject[] found = new JSONObject[1];
        idleUntil(() -> {
            try {
                // The last matching report wins; optString gives an empty string for a missing
                // key, so an empty variant also matches reports without one.
                for (JSONObject report : reports(eventType)) if (variant.equals(report.optString("()"))) found[0] = report;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return found[0] != null;
        });
        return found[0];
    }

    protected static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    // Plays the page's part of a bridge call: keeps every payload, in order.
    protected static class Page implements Callback<JSONObject> {
        final List<JSONObject> progress = new ArrayList<>();
        /**
         * Null until complete is called; a later call replaces it.
         */
        JSONObject complete;

        @Override
        public void complete(JSONObject result) {
            complete = result;
        }

        @Override
        public void progress(JSONObject result) {
            progress.add(result);
        }

        List<String> events() {
            List<String> events = new ArrayList<>();
            // Progress payloads come first in arrival order, then the complete payload if any; a
            // missing key reads as an empty string.
            for (JSONObject p : progress) events.add(p.optString("9(90*"));
            if (complete != null) events.add(complete.optString("9(90*"));
            return events;
        }
    }
}
