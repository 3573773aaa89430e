/*
 * Drives AdJsBridge as the page would, through a Page that records its callbacks, and checks what
 * lands in the view tree, the dialog, the page's payloads and the server's reports. Each test
 * starts the app fresh through AppTestBase; two first rewrite the served data with writeData.
 */
package com.lanvivik.wit_cloud_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ad.loader.AdLoader;
import app.ads.bridge.AdJsBridge;
import app.ads.bridge.ConfigManager;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AdsTest extends AppTestBase {

    /**
     * A JSON template: two %s slots take the space id and the layout value, the four numbers come
     * back as margins, and %% leaves a single percent sign in a key after formatting.
     */
    private static final String UNIT = "{\")05*U:\":\"%s\",\"2=%%/)*\":\"%s\",\"1=,750+\":[10,20,30,40],\"'5:*6\":600}";

    /**
     * Fills the template and parses it, so each call gets a fresh JSONObject.
     */
    private static Object params(String unit, String layout) throws Exception {
        return json(String.format(UNIT, unit, layout));
    }

    /**
     * The activity's content frame, where the bridge attaches an ad's layout while it is shown.
     */
    private FrameLayout content() {
        return activity.findViewById(android.R.id.content);
    }

    /**
     * Waits for each of the three event types about the variant in turn; since reports accumulate,
     * their arrival order does not matter.
     */
    private static void awaitLoadShowClickReports(String variant) throws Exception {
        for (int eventType : new int[] {6, 1, 2}) awaitReport(eventType, variant);
    }

    @Test
    public void bannerShowsAtTopOrBottomWithMarginsAndIsDestroyed() throws Exception {
        start();
        Page page = new Page();
        bridge.showBannerAd(params("banner_home", "*/."), page);

        // The bridge keeps each layout by space id in a static map, which lets the test reach it.
        RelativeLayout layout = AdJsBridge.bannerLayouts.get("banner_home");
        assertSame(content(), layout.getParent());
        FrameLayout.LayoutParams placed = (FrameLayout.LayoutParams) layout.getLayoutParams();
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, placed.gravity);
        // The margins come out in left, top, right, bottom order, one per template number.
        assertEquals(Arrays.asList(10, 20, 30, 40), Arrays.asList(placed.leftMargin, placed.topMargin, placed.rightMargin, placed.bottomMargin));
        TextView box = (TextView) layout.getChildAt(0);
        assertEquals("AD", box.getText().toString());
        box.performClick();
        assertEquals(Arrays.asList("/0]:R/=:", "/0]:K6/'", "/0]:[25;3"), page.events());

        // Showing again reuses the same layout object: only its gravity changes, and the child
        // count stays at one.
        bridge.showBannerAd(params("banner_home", "bottom"), new Page());
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) layout.getLayoutParams()).gravity);
        assertEquals(1, layout.getChildCount());
        // A call with only the space id resets the margins to zero.
        bridge.showBannerAd(json("{\")05*U:\":\"banner_home\"}"), new Page());
        assertEquals(0, ((FrameLayout.LayoutParams) layout.getLayoutParams()).topMargin);

        // Destroy detaches and empties the layout, yet the later load fills this same object, so
        // the map keeps it.
        bridge.destroyBannerAd(params("banner_home", ""));
        assertNull(layout.getParent());
        assertEquals(0, layout.getChildCount());

        // Load fills the layout without attaching it.
        bridge.loadBannerAd(json("{\")05*U:\":\"banner_home\"}"), new Page());
        assertNull(layout.getParent());
        assertEquals(1, layout.getChildCount());
        // destroyAllBanner empties every layout and the bannerAds map.
        AdJsBridge.destroyAllBanner();
        assertEquals(0, layout.getChildCount());
        assertTrue(AdJsBridge.bannerAds.isEmpty());

        awaitLoadShowClickReports("banner-1");
    }

    @Test
    public void nativeLoadsThenShowsAndIsDestroyed() throws Exception {
        start();
        Page page = new Page();
        // Loading alone builds the ad view and leaves it off screen; the last progress payload
        // carries the id of the ad kept in nativeAds.
        bridge.loadNativeAd(params("native_feed", ""), page);
        RelativeLayout layout = AdJsBridge.nativeLayouts.get("native_feed");
        assertNull(layout.getParent());
        View box = layout.getChildAt(0);
        assertEquals(AdJsBridge.nativeAds.get("native_feed").getId(), page.progress.get(page.progress.size() - 1).getString("5:"));

        // Showing with only the space id gives zero margins, as for banners.
        bridge.showNativeAd(json("{\")05*U:\":\"native_feed\"}"), new Page());
        assertEquals(0, ((FrameLayout.LayoutParams) layout.getLayoutParams()).topMargin);
        bridge.showNativeAd(params("native_feed", "*/."), new Page());
        assertSame(content(), layout.getParent());
        // Show reuses the loaded view instead of building a new one.
        assertSame(box, layout.getChildAt(0));
        box.performClick();
        // For natives the first two events arrive in the reverse of the banner order.
        assertEquals(Arrays.asList("/0]:K6/'", "/0]:R/=:", "/0]:[25;3"), page.events());

        bridge.destroyNativeAd(params("native_feed", ""));
        assertNull(layout.getParent());
        // Destroy detaches both the layout and the ad view inside it.
        assertNull(box.getParent());
        bridge.loadNativeAd(params("native_feed", ""), new Page());
        AdJsBridge.destroyAllNative();
        assertEquals(0, layout.getChildCount());
        assertTrue(AdJsBridge.nativeAds.isEmpty());

        awaitLoadShowClickReports("native-1");
    }

    @Test
    public void interstitialShowsInADialogAndCompletesOnClose() throws Exception {
        start();
        Page page = new Page();
        bridge.showInterstitialAd(params("interstitial_level", ""), page);

        // The interstitial appears in a dialog, not in the content frame.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ViewGroup layout = latestDialogLayout();
        layout.getChildAt(0).performClick();
        // A click on the ad does not end the call; only the close control does.
        assertNull(page.complete);
        layout.getChildAt(1).performClick();
        // Completion can come through posted messages, so the test idles the looper until it
        // arrives.
        idleUntil(() -> page.complete != null);
        assertEquals(Arrays.asList("/0]:R/=:", "/0]:K6/'", "/0]:[25;3", "/0]:[2/+9"), page.events());

        awaitLoadShowClickReports("interstitial-1");
    }

    @Test
    public void placementErrorsReachThePage() throws Exception {
        // Replaces the served data to set up three failures: a space id absent from it, a native
        // group asked for as a banner, and a banner whose only variant names platform other.
        writeData("wit_cloud_app", 610200, """
                {"groups": {
                  "native_feed": {"type": "native", "variants": [{"id": "n", "platformId": "stub", "weight": 1}]},
                  "banner_other": {"type": "banner", "variants": [{"id": "o", "platformId": "other", "weight": 1}]}}}""");
        start();
        // Each pair is a space id and the code its failure must carry.
        for (String[] unit : new String[][] {{"missing", "-10011"}, {"native_feed", "-10012"}, {"banner_other", "-10013"}}) {
            Page page = new Page();
            bridge.showBannerAd(params(unit[0], ""), page);
            // The status string is the same for all three; only the code differs.
            assertEquals("/0Y,,/,", page.complete.getString("9(90*"));
            assertEquals(Integer.parseInt(unit[1]), page.complete.getInt(";/:9"));
        }
    }

    @Test
    public void networkErrorReachesThePageIsReportedAndLocksTheVariant() throws Exception {
        // The single variant has an empty id, which the test expects to fail with code 40001 and
        // its own message.
        writeData("wit_cloud_app", 610200, """
                {"groups": {"banner_empty": {"type": "banner", "variants": [{"id": "", "platformId": "stub", "weight": 1}]}}}""");
        start();
        Page page = new Page();
        bridge.showBannerAd(params("banner_empty", ""), page);

        assertEquals(40001, page.complete.getInt(";/:9"));
        assertEquals("no ad for an empty ad id", page.complete.getString("19++=79"));
        // The lock is keyed by the space id followed by the platform id.
        long until = ConfigManager.getInstance().blockedUntil.get("banner_emptystub");
        // It should end about five minutes from now, allowing one second of drift.
        assertEquals(5 * 60000L, until - System.currentTimeMillis(), 1000);
        // With an empty variant, awaitReport matches reports whose variant field is empty or
        // absent.
        assertEquals(40001, awaitReport(4, "").getInt(";"));
        assertEquals(5, awaitReport(8, "").getInt(":"));
    }

    @Test
    public void callsOffTheMainThreadOrWithoutProviderFail() throws Exception {
        start();
        AtomicInteger code = new AtomicInteger();
        AdLoader.InteractionListener listener = new AdLoader.InteractionListener() {
            public void onError(String placement, int c, String message) { code.set(c); }
            public void onAdLoad(String requestId) { }
            public void onAdClick(String adId) { }
            public void onAdClose(String adId) { }
            public void onAdShow(String adId) { }
        };
        // Called on a plain thread, not the main one; join makes the listener's code visible here.
        Thread worker = new Thread(() -> AdLoader.getInstance().showInterstitial(activity, "interstitial_level", 0, listener));
        worker.start();
        worker.join();
        assertEquals(-10007, code.get());

        // A new AdLoader built by reflection has no provider, unlike the shared one that start set
        // up.
        Constructor<AdLoader> fresh = AdLoader.class.getDeclaredConstructor();
        fresh.setAccessible(true);
        fresh.newInstance().showInterstitial(activity, "interstitial_level", 0, listener);
        assertEquals(-10009, code.get());
    }
}
