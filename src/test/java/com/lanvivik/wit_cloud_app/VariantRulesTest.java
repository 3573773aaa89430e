/*
 * Runs ConfigManager's variant rules on real parsed data. Groups sharing an id are resolved by
 * weight, the highest usable priority is drawn by weight, and blocked variants are skipped, with
 * the lock that ends first taken when all are blocked. Frequency caps and daily limits reset in a
 * new window, and an error status locks a variant for the first matching rule. The @Before method
 * writes a page config and a rules config and then starts the app, so every test reads the same
 * parsed state.
 */
package com.lanvivik.wit_cloud_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.ads.bridge.ConfigManager;
import app.model.RemoteConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

// The rules that pick a placement's variant, on a config fetched and parsed as the app does.
public class VariantRulesTest extends AppTestBase {

    /**
     * Only the stub platform is offered as available, so a variant on platform "other" is never
     * usable.
     */
    private static final Set<String> STUB = Collections.singleton("stub");
    private ConfigManager configs;

    @Before
    public void startWithRulesConfig() throws Exception {
        // slot and slot_b share the id "slot" with weights 0 and 1, so the draw always keeps
        // slot_b. shared_a and shared_b share "shared". In pick, priority 3 has weight 0 and
        // priority 9 is on another platform, so priority 2 is the highest usable.
        writeData("wit_cloud_app", 610200, """
                {"groups": {
                  "slot": {"id": "slot", "weight": 0, "type": "banner", "variants": [{"id": "old", "platformId": "stub", "weight": 1}]},
                  "slot_b": {"id": "slot", "weight": 1, "type": "banner", "variants": [{"id": "b", "platformId": "stub", "weight": 1}]},
                  "shared_a": {"id": "shared", "weight": 0, "type": "banner", "variants": []},
                  "shared_b": {"id": "shared", "weight": 1, "type": "banner", "variants": []},
                  "pick": {"type": "banner", "variants": [
                    {"id": "low", "platformId": "stub", "weight": 5, "priority": 0},
                    {"id": "mid", "platformId": "stub", "weight": 1, "priority": 1},
                    {"id": "high", "platformId": "stub", "weight": 1, "priority": 2},
                    {"id": "heavy", "platformId": "stub", "weight": 3, "priority": 2},
                    {"id": "weightless", "platformId": "stub", "weight": 0, "priority": 3},
                    {"id": "foreign", "platformId": "other", "weight": 1, "priority": 9}]},
                  "capped": {"type": "banner", "variants": [
                    {"id": "c", "platformId": "stub", "weight": 1, "interval": 60, "frequencyCap": 1, "dailyLimit": 3}]},
                  "locks": {"type": "banner", "variants": [
                    {"id": "e", "platformId": "stub", "weight": 1}, {"id": "f", "platformId": "stub", "weight": 1}]},
                  "negative": {"type": "banner", "variants": [{"id": "n", "platformId": "stub", "weight": 1, "priority": -1}]}},
                 "groupIndex": {
                  "slot": {"variants": [{"id": "old-bid"}]}, "slot_b": {"variants": [{"id": "b-bid"}]},
                  "shared": {"variants": [{"id": "shared-bid"}]}}}""");
        // Status 2 matches both rules, at 3 and 9 minutes; the last test shows the first listed
        // rule wins.
        writeData("=:", 610210, """
                {"rules": {"s": [{"statuses": [1, 2], "blockMinutes": 3}, {"statuses": [2], "blockMinutes": 9}]}}""");
        start();
        configs = ConfigManager.getInstance();
    }

    /**
     * Each call goes through selectVariant as a real request would. The capped test shows that
     * these calls count as exposures, and a null entry means nothing was usable.
     */
    private List<String> picks(String spaceId, int times) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < times; i++) {
            RemoteConfig.Variant variant = configs.selectVariant(activity, spaceId, STUB);
            ids.add(variant == null ? null : variant.getId());
        }
        return ids;
    }

    private RemoteConfig.Variant variant(String spaceId, int index) {
        return configs.getVariantGroup(spaceId).getVariants().get(index);
    }

    @Test
    public void groupsSharingAnIdAreDrawnByWeightAndTheIndexFollows() {
        // The group under "slot" now holds slot_b's variant "b", the only one drawn with weight 1.
        assertEquals("b", variant("slot", 0).getId());
        // The index entry follows the winning group, down to being the same object.
        assertSame(configs.getConfig().getGroupIndex().get("slot_b"), configs.getConfig().getGroupIndex().get("slot"));
        // The index entry under "shared", a key that no group has, is not kept.
        assertFalse(configs.getConfig().getGroupIndex().containsKey("shared"));
    }

    @Test
    public void theHighestPriorityUsableVariantIsChosenByWeight() {
        // A fixed seed makes the 400 draws repeatable.
        ConfigManager.random.setSeed(7);
        List<String> picked = picks("pick", 400);
        int high = Collections.frequency(picked, "high");
        int heavy = Collections.frequency(picked, "heavy");
        // Every pick is from priority 2: "weightless" has weight 0, "foreign" is on another
        // platform, and lower priorities lose. With weights 1 and 3, about 100 and 300 picks are
        // expected, and the asserts allow for spread around that.
        assertEquals(400, high + heavy);
        assertTrue(high > 60 && heavy > 2 * high);
        // Block keys join group key, platform id and variant id, as in pick+stub+high.
        configs.blockedUntil.put("pickstubhigh", System.currentTimeMillis() + 60000);
        configs.blockedUntil.put("pickstubheavy", System.currentTimeMillis() + 60000);
        // With both priority-2 variants blocked, priority 1 ("mid") wins every time, and "low" at
        // priority 0 is never reached.
        assertEquals(Collections.nCopies(5, "mid"), picks("pick", 5));
    }

    @Test
    public void aCappedVariantFallsBackToItsDailyLimitAndANewWindowStartsAgain() {
        // Three exposures reach dailyLimit 3, so the fourth call finds nothing usable and gives
        // null.
        assertEquals(java.util.Arrays.asList("c", "c", "c", null), picks("capped", 4));

        RemoteConfig.Variant c = variant("capped", 0);
        // Sixty minutes ahead, matching the variant's interval of 60.
        long nextWindow = System.currentTimeMillis() + 60 * 60000L;
        assertTrue(configs.isOverDailyLimit(activity, "capped", c, System.currentTimeMillis()));
        assertFalse(configs.isOverFrequencyCap(activity, "capped", c, nextWindow));
        configs.recordExposure(activity, "capped", c, nextWindow);
        // One exposure in the new window reaches frequencyCap 1.
        assertTrue(configs.isOverFrequencyCap(activity, "capped", c, nextWindow));
        // The daily count in the new window holds only that one exposure, 1 < 3, so the limit is
        // clear there.
        assertFalse(configs.isOverDailyLimit(activity, "capped", c, nextWindow));
    }

    @Test
    public void whenEveryVariantIsLockedTheOneWhoseLockEndsFirstIsChosen() {
        long now = System.currentTimeMillis();
        configs.blockedUntil.put("locksstube", now + 10 * 60000L);
        configs.blockedUntil.put("locksstubf", now + 5 * 60000L);
        // Both variants are locked; f's lock ends after 5 minutes and e's after 10, so f is
        // chosen.
        assertEquals("f", picks("locks", 1).get(0));
        // The group's only variant has a negative priority and is still chosen.
        assertEquals("n", picks("negative", 1).get(0));
    }

    @Test
    public void anErrorLocksTheVariantForTheFirstMatchingRule() throws Exception {
        RemoteConfig.Variant e = variant("locks", 0);
        // Status 7 matches no rule, so no variant is locked.
        configs.reportVariantHit("splash", "locks", e, "request-1", 7, "no rule");
        assertTrue(configs.blockedUntil.isEmpty());

        configs.reportVariantHit("splash", "locks", e, "request-1", 2, "matched");
        // Status 2 matches both rules, and the first gives 3 minutes, checked to within 1000 ms of
        // the current time.
        assertEquals(3 * 60000L, configs.blockedUntil.get("locksstube") - System.currentTimeMillis(), 1000);
        // The report sent for e carries 3, the same as the matched rule's blockMinutes.
        assertEquals(3, awaitReport(8, "e").getInt(":"));
        // With e locked, the group's other variant, f, is picked.
        assertEquals("f", picks("locks", 1).get(0));
    }
}
