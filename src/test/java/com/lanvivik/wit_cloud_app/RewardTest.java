/*
 * Drives the bridge's rewarded-video call the way a page would and checks what the page receives.
 * Each test sets the placement data, starts the app, asks for a unit, then advances Robolectric's
 * paused main looper so the stub source's delayed rewarded ads answer. The cases cover a single
 * variant that is shown and closed, and a bidding round over several loaded ads. They also cover
 * every load failing, and the error codes for a repeated request and for a timeout.
 */
package com.lanvivik.wit_cloud_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import ad.loader.AdLoader;
import sdk.source.StubAdSource;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class RewardTest extends AppTestBase {

    /**
     * Returns before any ad answers, because the stub posts its rewarded answer with a delay; the
     * Page gathers the callbacks as they arrive later.
     */
    private Page show(String unit) throws Exception {
        Page page = new Page();
        bridge.showRewardVideoAd(json("{\")05*U:\":\"" + unit + "\"}"), page);
        return page;
    }

    /**
     * Moves the main looper's clock forward and runs the tasks that fall due. The stub answers
     * after REWARD_DELAY_MS (300 ms), so the 400 ms used below covers it.
     */
    private static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static StubAdSource source() {
        return (StubAdSource) AdLoader.getInstance().getProvider().getSources().get(StubAdSource.PLATFORM_ID);
    }

    @Test
    public void rewardedAdWithoutBiddingIsShownAndClosed() throws Exception {
        // A single variant with weight 1 leaves nothing to bid against, and the 5000 ms timeout is
        // far longer than the stub's 300 ms delay.
        writeData("wit_cloud_app", 610200, """
                {"timeoutMs": 5000, "groups": {"reward_solo": {"type": "splash", "variants": [{"id": "solo", "platformId": "stub", "weight": 1}]}}}""");
        start();
        Page page = show("reward_solo");
        wait(400);
        // The stub's dialog stacks the ad box first and the Close button second, so child 0 is a
        // click on the ad and child 1 dismisses the dialog, which fires the close callback.
        ViewGroup layout = latestDialogLayout();
        layout.getChildAt(0).performClick();
        layout.getChildAt(1).performClick();
        wait(10);
        // Seven events, in the order the callbacks reach the page: from loading, through show,
        // click and reward, to close.
        assertEquals(Arrays.asList("/0]:K6/'", "/0H5:9/[=;69:", "/0H5:9/[/1.29*9", "/0L9'=,:", "/0]:R/=:", "/0]:[25;3", "/0]:[2/+9"), page.events());
    }

    @Test
    public void biddingShowsTheHighestPriceAndTellsTheOthersTheyLost() throws Exception {
        // No data is written here, so the unit relies on the default data, which the asserts show
        // loads three stub ads.
        start();
        Page page = show("reward_coins");
        wait(400);

        assertEquals(3, source().rewardedAds.size());
        for (StubAdSource.RewardedAd ad : source().rewardedAds) {
            // Only the ad at eCPM 80 may be shown. The winner gets a win notice carrying its own
            // price, and each loser gets a loss notice carrying the winning price 80; -1 means no
            // notice was sent.
            boolean winner = ad.getECPM() == 80;
            assertEquals(winner, ad.shown);
            assertEquals(winner ? 80 : -1, ad.winPrice);
            assertEquals(winner ? -1 : 80, ad.lossPrice);
        }
        // The last progress payload must carry the same value as the report sent for the winning
        // variant, tying the page's event to that report.
        String winnerRequest = awaitReport(6, "reward-bid-1").getString("5");
        JSONObject loaded = page.progress.get(page.progress.size() - 1);
        assertEquals("/0]:R/=:", loaded.getString("9(90*"));
        assertEquals(winnerRequest, loaded.getString("5:"));
    }

    @Test
    public void whenEveryLoadFailsThePageGetsTheMainError() throws Exception {
        // An empty variant id makes the stub answer with NO_AD, so every load fails.
        writeData("wit_cloud_app", 610200, """
                {"timeoutMs": 5000,
                 "groups": {"reward_none": {"type": "splash", "variants": [{"id": "", "platformId": "stub", "weight": 1}]}},
                 "groupIndex": {"reward_none": {"type": "splash", "variants": [{"id": "", "platformId": "stub", "weight": 1}]}}}""");
        start();
        Page page = show("reward_none");
        wait(400);
        assertEquals("/0Y,,/,", page.complete.getString("9(90*"));
        // The page gets the load's own code, 40001, and not a code of the bridge's.
        assertEquals(StubAdSource.NO_AD, page.complete.getInt(";/:9"));
    }

    @Test
    public void cooldownAndLoadingAndTimeoutErrors() throws Exception {
        // The 100 ms timeout is shorter than the stub's 300 ms answer, so the first request must
        // time out.
        writeData("wit_cloud_app", 610200, """
                {"timeoutMs": 100, "groups": {"reward_slow": {"type": "splash", "variants": [{"id": "slow", "platformId": "stub", "weight": 1}]}}}""");
        start();
        Page first = show("reward_slow");
        // A second request made at once is refused with -10003 while the first is still pending.
        assertEquals(-10003, show("reward_slow").complete.getInt(";/:9"));
        set(AdLoader.getInstance(), "lastRequestTime", System.currentTimeMillis() - 6000);
        // With lastRequestTime moved 6 s back, the time check no longer refuses the request. It is
        // refused with -10004 instead, because the first load is still running.
        assertEquals(-10004, show("reward_slow").complete.getInt(";/:9"));

        wait(400);
        // After 400 ms the 100 ms timeout has passed, so the first page completes with -10006.
        assertEquals(-10006, first.complete.getInt(";/:9"));
        // The stub still loaded the ad after the timeout, but it was never shown and no dialog
        // opened.
        assertEquals(1, source().rewardedAds.size());
        assertFalse(source().rewardedAds.get(0).shown);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
