/*
 * Checks what the app does at start and what the bridge answers on its simple calls. Start fetches
 * the page and rules configs, caches them in preferences, registers the stub source and sends a
 * start report. A second start with the server stopped falls back to the cache, and with no config
 * at all the bridge answers with its shared error result. The remaining tests cover page info, the
 * user id, the referer, and encrypt and decrypt.
 */
package com.lanvivik.wit_cloud_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.util.Base64;

import ad.loader.AdLoader;
import app.ads.bridge.AdJsBridge;
import app.ads.bridge.ConfigManager;
import app.util.PrefsHelper;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void startFetchesBothConfigsCachesThemAndReportsTheAppStart() throws Exception {
        start();

        ConfigManager configs = ConfigManager.getInstance();
        assertNotNull(configs.getConfig().getGroups().get("banner_home"));
        // The rules config is held apart from the page config, in cachedConfig.
        assertTrue(configs.cachedConfig.getRules().containsKey("s"));
        // The page config is cached under the prefix plus the app id and a dash, and the rules
        // config under its own key.
        assertNotNull(PrefsHelper.getString(activity, ConfigManager.PAGE_CACHE_KEY_PREFIX + "wit_cloud_app-", null));
        assertNotNull(PrefsHelper.getString(activity, ConfigManager.CONFIG_CACHE_KEY, null));
        // AdLoader keeps its sources in a private map, read here by reflection.
        assertTrue(((Map<?, ?>) get(AdLoader.getInstance(), "sources")).containsKey("stub"));

        // The start report goes out over the network, off the main looper, so the test waits until
        // a body with the marker arrives before parsing it.
        idleUntil(() -> server.getReports().stream().anyMatch(body -> body.contains("\"knnnnn\"")));
        JSONObject report = new JSONObject(server.getReports().stream().filter(body -> body.contains("\"knnnnn\"")).findFirst().get());
        assertEquals("7d4e692d5da45fb1", report.getString("appKey"));
        assertEquals("Wit Cloud", report.getJSONObject("params").getString("0"));
        assertEquals("com.lanvivik.wit_cloud_app", report.getJSONObject("params").getString("."));
    }

    @Test
    public void cachedConfigServesWhenTheServerIsDown() throws Exception {
        start();
        // The second start finds no server, so the groups can only come from the preferences
        // written by the first start.
        resetApp();
        server.stop();
        server = null;

        start();
        assertNotNull(ConfigManager.getInstance().getConfig().getGroups().get("banner_home"));
    }

    @Test
    public void withNoConfigAtAllTheBridgeAnswersWithTheErrorResult() throws Exception {
        // Deleting every data file leaves the server nothing to answer. The test then idles until
        // AdLoader's private state reads 0 before it calls the bridge.
        for (java.io.File file : dataDir.listFiles()) file.delete();
        startNotWaiting();
        idleUntil(() -> ((Integer) getQuietly("state")) == 0);

        assertFalse(bridge.isWorking(null));
        Page page = new Page();
        bridge.showBannerAd(json("{\")05*U:\":\"banner_home\"}"), page);
        // assertSame: the page gets the shared errorResult object itself, not an equal copy.
        assertSame(AdJsBridge.errorResult, page.complete);
    }

    @Test
    public void pageInfo() {
        // The secure ANDROID_ID is set before start, and getDeviceId gives it back as is.
        Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        start();
        assertEquals(133, bridge.getVersionCode(null));
        assertEquals("", bridge.getVersionName(null));
        assertEquals("a1b2c3", bridge.getDeviceId(null));
        assertEquals("wit_cloud_app", bridge.getAppId(null));
    }

    @Test
    public void userIdIsKeptAndClearedByNull() {
        start();
        bridge.setUserId("user-7");
        assertEquals("user-7", bridge.getUserId(null));
        // A value that is not a string, here 42, is ignored and the old id is kept.
        bridge.setUserId(42);
        assertEquals("user-7", bridge.getUserId(null));
        // The string "null" clears the id just as a real null does.
        bridge.setUserId("null");
        assertNull(bridge.getUserId(null));
        bridge.setUserId("user-8");
        bridge.setUserId(null);
        assertNull(bridge.getUserId(null));
    }

    @Test
    public void refererAndEncryptThenDecrypt() {
        start();
        bridge.setReferer("https://page.example/home");
        assertEquals("https://page.example/home", AdJsBridge.referer);

        // Encrypt must not simply Base64 the input. Decrypt returns the Base64 of the plain bytes,
        // not the plain text, so decrypt(encrypt("hello page")) equals Base64 of "hello page".
        String sealed = bridge.encrypt("hello page");
        assertNotEquals(Base64.encodeToString("hello page".getBytes(), Base64.NO_WRAP), sealed);
        assertEquals(Base64.encodeToString("hello page".getBytes(), Base64.NO_WRAP), bridge.decrypt(sealed));
    }

    /**
     * Wraps the checked exception from reflection so that the call can sit inside the idleUntil
     * lambda.
     */
    private static Object getQuietly(String name) {
        try {
            return get(AdLoader.getInstance(), name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
