/*
 * Central singleton that routes banner, interstitial, native and splash requests from the app to
 * ad sources chosen through remote configuration. Each public request first passes
 * checkPreconditions, which requires a provider set by init, the enabled flag and a call on the
 * main thread. It then runs ensureInit, which fetches remote config until one arrives, copies the
 * provider's sources into the sources map and releases queued callbacks. Requests pick a variant
 * with fetchAdConfig and give a per-request listener to the source named by the variant's platform
 * id. Splash requests add a cooldown and a deadline on the main-thread handler, and when extra
 * variants exist they add an eCPM auction settled by pickBestAd.
 */
package ad.loader;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.mob.adsdk.AdException;

import app.ads.bridge.ChannelConfig;
import app.ads.bridge.ConfigManager;
import app.ads.bridge.StatsReporter;
import app.config.AppKeys;
import sdk.constant.SourceNames;
import app.log.Logger;
import app.model.RemoteConfig;
import sdk.source.AdSource;
import sdk.util.ActivityChecker;
import sdk.util.AppInit;
import app.util.HashUtils;
import app.util.StringCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AdLoader
{
    /**
     * Logging tag read by every listener through getTag; it is set once in the static block.
     */
    private static final String TAG;
    private static final String SECONDARY_TAG;

    // 0:未初始化 1:初始化中 2:初始化完成
    private volatile int state = 0;
    /**
     * Callbacks waiting while state is CHECKING. The config listener in ensureInit drains them;
     * ensureInit is only reached on the main looper.
     */
    private final List<InitCallback> pendingCallbacks = new ArrayList<>();
    /**
     * Set by init. While it is null, every request fails with code -10009 and setUserId only logs.
     */
    private AdProvider provider;

    /**
     * Bound to the main looper in init. Splash deadlines are posted here, so init must run before
     * any splash request.
     */
    private Handler handler;
    /**
     * While false, checkPreconditions rejects every request with code -10008.
     */
    private boolean enabled = true;
    /**
     * Wall-clock time of the last accepted splash request. It drives both the 5 s cooldown and the
     * 60 s busy window in requestWithCooldown.
     */
    private long lastRequestTime = 0;
    /**
     * Set when a splash request is accepted. It is cleared by the first load result, error or
     * deadline of a timed load, or by a variant lookup failure in loadWithTimeout.
     */
    private boolean requesting = false;
    /**
     * Platform id to source, filled from provider.getSources() once config loads. Its key set
     * limits which variants config lookups may select, and every load looks its source up here by
     * platform id.
     */
    private final Map<String, AdSource> sources = new ConcurrentHashMap<>();
    private final Set<Activity> activities = new HashSet<>();
    /**
     * Turns true on the first successful config load; nothing in this class sets it back.
     */
    private boolean ready;

    static {
        // Both tags are decoded once at class load, so getTag returns the same value for the life
        // of the process.
        TAG = StringCodec.decode("");
        SECONDARY_TAG = StringCodec.decode("");
    }

    /**
     * Holder idiom: the JVM creates INSTANCE on the first getInstance call, and class
     * initialization makes that creation happen once.
     */
    private static class SingletonHolder
    {
        private static final AdLoader INSTANCE = new AdLoader();

        static AdLoader getHolderInstance() {
            return INSTANCE;
        }
    }

    private AdLoader()
    {
    }

    public static AdLoader getInstance()
    {
        return SingletonHolder.getHolderInstance();
    }

    /**
     * Passed as the version name when remote config is fetched.
     */
    public static String getVersionName() {
        return "";
    }

    public static int getVersionCode() {
        return VersionCode.CURRENT;
    }

    /**
     * Base error channel. The request id is null for native loads.
     */
    public interface ErrorCallback {
        public void onError(String requestId, int code, String message);
    }

    /**
     * Internal sink for one splash load, which ends with either a bidding ad or an error for its
     * request id.
     */
    public interface ErrorListener {
        public void onError(String requestId, int code, String message);
        public void onAdLoad(String requestId, AdSource.BiddingAd ad);
    }

    public interface AdListener {
    }

    /**
     * Run once initialization has succeeded, either at once or when queued config loading
     * finishes.
     */
    public interface InitCallback {
        public void onSuccess();
    }

    public interface NativeListener extends ErrorCallback {
        public void onAdLoad(List<NativeAd> ads);
        public void onAdClick(String adId);
        public void onAdClose(String adId);
        public void onAdShow(String adId);
    }

    public interface InteractionListener extends ErrorCallback {
        public void onAdLoad(String requestId);
        public void onAdClick(String adId);
        public void onAdClose(String adId);
        public void onAdShow(String adId);
    }

    public interface SplashListener extends ErrorCallback {
        public void onAdLoad(String requestId, AdResult result);
        public void onAdClick(String adId);
        public void onAdClose(String adId);
        public void onAdShow(String adId);
    }

    public interface LoadListener extends ErrorCallback {
        public void onAdLoad(String requestId);
        public void onVideoCached(String adId);
        public void onAdShow(String adId);
        public void onReward(String adId);
        public void onVideoComplete(String adId);
        public void onAdClick(String adId);
        public void onAdClose(String adId);
    }

    public interface NativeAd {
        public String getId();
        public void showIn(ViewGroup container);
        public void destroy();
    }

    /**
     * True once any config load has succeeded.
     */
    public boolean isReady() {
        return ready;
    }

    public interface AdResult {
        public void reportPrice(int priceFen);

        public void destroy();
    }

    /**
     * A fresh request id tags every callback of this banner. loadBanner runs only after
     * preconditions and init pass and the activity is still alive, because init may finish
     * asynchronously.
     */
    public void showBanner(final Activity activity, final String slot, final ViewGroup container, final float widthDp, final float heightDp, final SplashListener listener) {
        final String requestId = HashUtils.newUniqueId();
        checkPreconditions(activity, requestId, listener, new Runnable() {
            @Override
            public void run() {
                if (!ActivityChecker.isAlive(activity)) return;
                loadBanner(activity, requestId, slot, container, widthDp, heightDp, listener);
            }
        }, null);
    }

    public void showInterstitial(final Activity activity, final String slot, final float widthDp, final InteractionListener listener) {
        final String requestId = HashUtils.newUniqueId();
        checkPreconditions(activity, requestId, listener, new Runnable() {
            @Override
            public void run() {
                if (!ActivityChecker.isAlive(activity)) return;
                loadInterstitial(activity, requestId, slot, widthDp, listener);
            }
        }, null);
    }

    /**
     * A null listener ends the call silently, since loadMultiple needs one. No request id is made,
     * so every error here carries a null id.
     */
    public void loadNative(final Activity activity, final String slot, final float widthDp, final int count, final NativeListener listener) {
        if (listener == null) return;
        checkPreconditions(activity, null, listener, new Runnable() {
            @Override
            public void run() {
                if (!ActivityChecker.isAlive(activity)) return;
                loadMultiple(activity, slot, widthDp, count, listener);
            }
        }, null);
    }

    /**
     * Same as showSplashAd with a null package name.
     */
    public void showSplash(Activity activity, String slot, boolean portrait, LoadListener listener) {
        showSplashAd(activity, slot, portrait, null, listener);
    }

    public void showSplashAd(final Activity activity, final String slot, final boolean portrait, final String packageName, final LoadListener listener) {
        final String requestId = HashUtils.newUniqueId();
        checkPreconditions(activity, requestId, listener, new Runnable() {
            @Override
            public void run() {
                if (!ActivityChecker.isAlive(activity)) return;
                requestWithCooldown(activity, requestId, slot, portrait, packageName, listener);
            }
        }, null);
    }

    /**
     * Forwards to the provider; before init the id is only logged and dropped.
     */
    public void setUserId(String userId) {
        if (provider != null) {
            provider.setUserId(userId);
            return;
        }
        Logger.error(TAG, "");
    }

    public static String getTag() {
        return TAG;
    }

    // The app's start: keeps the provider and sets the ad layer going.
    public void init(Context context, AdProvider provider) {
        this.provider = provider;
        // Deadlines posted to this handler run on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
        // Called with no listener or action, so it only starts config loading early when the
        // checks pass.
        checkPreconditions(context, null, null, null, null);
    }

    public AdProvider getProvider() {
        return provider;
    }

    /**
     * Checks run in a fixed order and the first one that fails reports its code: no provider
     * -10009, disabled -10008, off the main thread -10007. The last two codes reach the listener
     * only when ctx is not an Activity or the activity is still alive. Only when all checks pass
     * is onReady queued behind initialization.
     */
    private void checkPreconditions(Context ctx, final String requestId, final ErrorCallback listener, final Runnable onReady, final Runnable onFailure) {
        if (provider == null) {
            Logger.error(TAG, "");
            if (null != listener) listener.onError(requestId, -10009, "");
        } else if(!enabled) {
            if (null != listener && (!(ctx instanceof Activity) || ActivityChecker.isAlive((Activity) ctx)))
                listener.onError(requestId, -10008, StringCodec.decode(""));
        } else if(Looper.getMainLooper() != Looper.myLooper()) {
            if (null != listener && (!(ctx instanceof Activity) || ActivityChecker.isAlive((Activity) ctx)))
                listener.onError(requestId, -10007, StringCodec.decode(""));
        } else {
            // The config layer receives the application context rather than the calling activity.
            ensureInit(ctx.getApplicationContext(), new InitCallback() {
                @Override
                public void onSuccess() {
                    // Runs on every successful pass, before the request's own action.
                    AppInit.onSdkReady();
                    if (onReady != null) onReady.run();
                }
            });
        }
    }

    /**
     * State goes 0 → CHECKING → PASS. At PASS the callback runs synchronously. Otherwise it is
     * queued, and only the caller that finds state 0 starts the fetch. Example: two requests
     * before config arrives both queue, one fetch runs, and both callbacks run in arrival order.
     */
    private void ensureInit(Context ctx, InitCallback callback) {
        if (AdLoader.SecurityCheck.PASS == state) {
            if (null != callback) callback.onSuccess();
        } else {
            if (null != callback) pendingCallbacks.add(callback);

            // 已在初始化过程中
            if (AdLoader.SecurityCheck.CHECKING == state) return;

            state = AdLoader.SecurityCheck.CHECKING;
            // Channel and stats environments are set up before the fetch, so reports made during
            // loading have a provider.
            ChannelConfig.getInstance().initEnvironment(ctx, provider);
            StatsReporter.getInstance().setEnvironment(provider);
            ConfigManager.getInstance().fetchRemoteConfig(provider.loadContext(), provider.getAppId(), getVersionName(), new ConfigManager.ConfigListener() {
                @Override
                public void onConfigLoaded(RemoteConfig config) {
                    // The queue is copied and cleared before any callback runs, so it is empty
                    // while they execute.
                    final List<InitCallback> callbacks = new ArrayList<>(pendingCallbacks);
                    pendingCallbacks.clear();
                    if (config == null) {
                        // No config at all: stay not ready, a later request tries again.
                        state = 0;
                        return;
                    }
                    // Sources are filled before state becomes PASS, so queued callbacks and later
                    // requests can find them.
                    sources.putAll(provider.getSources());
                    state = AdLoader.SecurityCheck.PASS;
                    ready = true;
                    for (InitCallback pending : callbacks) pending.onSuccess();
                }
            });
        }
    }

    /**
     * A variant lookup failure reaches the listener only while the activity is alive. Otherwise
     * the source for the variant's platform loads with an InterstitialListener that carries this
     * request's id and slot.
     */
    private void loadInterstitial(final Activity activity, final String requestId, final String slot, final float widthDp,
                                  final InteractionListener listener) {
        final RemoteConfig.Variant unit;
        try {
			unit = fetchAdConfig(activity, AppKeys.INTERSTITIAL, slot);
		} catch (final AdException error) {
            if (listener != null && ActivityChecker.isAlive(activity)) {
                listener.onError(requestId, error.getCode(), error.getMessage());
            }
			return;
		}

        sources.get(unit.getPlatformId()).loadInterstitial(activity, unit, widthDp, new InterstitialListener(this, requestId, slot, unit, listener, activity));
    }

    /**
     * Same flow as loadInterstitial, but for a banner placed in the given container with a
     * BannerListener.
     */
    private void loadBanner(final Activity activity, final String requestId, final String slot, final ViewGroup container, final float widthDp, final float heightDp, final SplashListener listener) {
        final RemoteConfig.Variant unit;
        try {
			unit = fetchAdConfig(activity, AppKeys.BANNER, slot);
		} catch (final AdException error) {
            if (listener != null && ActivityChecker.isAlive(activity)) {
                listener.onError(requestId, error.getCode(), error.getMessage());
            }
			return;
		}

        sources.get(unit.getPlatformId()).loadBanner(activity, unit, container, widthDp, heightDp, new BannerListener(this, requestId, slot, unit, activity, listener));
    }

    /**
     * Calls fetchAdConfig count times, and each call may pick another variant. Identical (platform
     * id, variant) pairs are grouped by Pair equality and each group gets one source call with its
     * quota. Example: count 3 picking A, B, A gives counts {A:2, B:1} and configs [A, B, A]. Once
     * every group has answered, mergeResults builds the final list in request order.
     */
    private void loadMultiple(final Activity activity, final String slot, final float widthDp, final int count, @NonNull final NativeListener listener) {
        // 每个(来源, 配置)需要加载的数量
        final Map<Pair<String, RemoteConfig.Variant>, Integer> counts = new HashMap<>();

        // 按请求顺序记录的配置
        final List<Pair<String, RemoteConfig.Variant>> configs = new ArrayList<>();

        // Any lookup failure ends the whole request before a source is called, with a null request
        // id.
        for (int index = 0; index < count; index++) {
            RemoteConfig.Variant unit;
            try {
				unit = fetchAdConfig(activity, AppKeys.NATIVE, slot);
			} catch (final AdException error) {
                if (ActivityChecker.isAlive(activity)) {
                    listener.onError(null, error.getCode(), error.getMessage());
                }
                return;
			}

            final Pair<String, RemoteConfig.Variant> key = Pair.create(unit.getPlatformId(), unit);
            configs.add(key);
            // The count for a group goes up by one for each time fetchAdConfig picks that pair.
            counts.put(key, (counts.containsKey(key) ? counts.get(key) + 1 : 1));
        }

        // One entry per group, holding its ad list, or null for a group that failed.
        final Map<Pair<String, RemoteConfig.Variant>, List<NativeAd>> results = new HashMap<>(counts.size());
        for (final Pair<String, RemoteConfig.Variant> key : counts.keySet()) {
            final Integer quota = counts.get(key);
            final RemoteConfig.Variant unit = key.second;
            sources.get(key.first).loadMultiple(activity, unit, widthDp, quota, new AdSource.MultiCallback() {
                @Override
                public void onAdLoad(List<NativeAd> ads) {
                    Logger.info(getTag(), (StringCodec.decode("") + key.first + " " + ads.size()));
                    StatsReporter.getInstance().reportEvent(null, AppKeys.NATIVE, slot, key.first, unit.getId(), 6, 0, null);
                    results.put(key, ads);

                    // 全部配置都已回调(成功或失败)
                    if (results.size() == counts.size()) {
                        // Every group has answered. Ads go to the listener on the UI thread, or
                        // are destroyed if the activity has gone.
                        final List<NativeAd> merged = mergeResults(configs, results);
                        if (ActivityChecker.isAlive(activity)) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onAdLoad(merged);
                                }
                            });
                        } else {
                            for (final NativeAd ad : merged) {
                                ad.destroy();
                            }
                        }
                    }
                }

                @Override
                public void onAdShow(final String adId) {
                    Logger.info(getTag(), StringCodec.decode(""));
                    StatsReporter.getInstance().reportEvent(adId, AppKeys.NATIVE, slot, key.first, unit.getId(), 1, 0, null);
                    if (ActivityChecker.isAlive(activity)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onAdShow(adId);
                            }
                        });
                    }
                }

                @Override
                public void onAdClick(final String adId) {
                    Logger.info(getTag(), StringCodec.decode(""));
                    StatsReporter.getInstance().reportEvent(adId, AppKeys.NATIVE, slot, key.first, unit.getId(), 2, 0, null);
                    if (ActivityChecker.isAlive(activity)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onAdClick(adId);
                            }
                        });
                    }
                }

                @Override
                public void onAdClose(final String adId) {
                    Logger.info(getTag(), StringCodec.decode(""));
                    if (ActivityChecker.isAlive(activity)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onAdClose(adId);
                            }
                        });
                    }
                }

                @Override
                public void onError(final String adId, final int code, final String message) {
                    final String sanitized = sanitizeMessage(message);
                    Logger.info(getTag(), (StringCodec.decode("") + key.first + StringCodec.decode("") + code + StringCodec.decode("") + sanitized));
                    reportResult(AppKeys.NATIVE, slot, unit, adId, code, message);
                    StatsReporter.getInstance().reportEvent(adId, AppKeys.NATIVE, slot, key.first, unit.getId(), 4, code, message);
                    // A non-null ad id marks an error on one ad that has already loaded. It is
                    // forwarded but does not count toward group completion.
                    if (adId != null) {
                        if (ActivityChecker.isAlive(activity)) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(adId, code, sanitized);
                                }
                            });
                        }
                        return;
                    }

                    // A null entry marks this group as failed, so the completion count still
                    // advances and mergeResults skips it.
                    results.put(key, null);
                    if (results.size() == counts.size()) {
                        final List<NativeAd> merged = mergeResults(configs, results);
                        if (ActivityChecker.isAlive(activity)) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // If no group produced an ad, the app gets this last failing
                                    // group's code and message instead of an empty list.
                                    if (!merged.isEmpty()) {
                                        listener.onAdLoad(merged);
                                    } else {
                                        listener.onError(null, code, sanitized);
                                    }
                                }
                            });
                        } else {
                            for (final NativeAd ad : merged) {
                                ad.destroy();
                            }
                        }
                    }
                }
            });
        }
    }

    // 按请求顺序为每个配置取出一个结果
    private <T> List<T> mergeResults(List<Pair<String, RemoteConfig.Variant>> keys, Map<Pair<String, RemoteConfig.Variant>, List<T>> resultMap) {
        // Walks the keys in request order and takes the head ad of each group's list. A group
        // requested twice therefore gives up to two ads. Example: keys [A, B, A] with A=[a1, a2]
        // and B=null give [a1, a2].
        final List<T> merged = new ArrayList<>(keys.size());
        for (Pair<String, RemoteConfig.Variant> key: keys) {
            final List<T> ads = resultMap.get(key);
            if (ads != null && !ads.isEmpty()) {
                // remove(0) consumes the list, so the next key of the same group gets the
                // following ad.
                merged.add(ads.remove(0));
            }
        }
        resultMap.clear();

        return merged;
    }

    /**
     * Example: a request at t=0 is accepted. At t=3000 a request is rejected with -10003 and a
     * toast. At t=10000, with requesting still true, it is rejected with -10004. At t=61000 it is
     * accepted even if requesting is still true. The toast appears only when a listener is given.
     */
    private void requestWithCooldown(final Activity activity, final String requestId, final String slot, final boolean portrait, final String packageName, final LoadListener listener) {
        final long now = System.currentTimeMillis();
        if ((now - lastRequestTime) < 5000) {
			if (null != listener) {
                listener.onError(requestId, -10003, StringCodec.decode(""));
                Toast.makeText(activity, StringCodec.decode(""), Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (requesting && (now - lastRequestTime) < 60000) {
            if (null != listener) {
                listener.onError(requestId, -10004, StringCodec.decode(""));
            }
            return;
        }

        // The request is stamped only after both gates pass, so rejected calls do not extend the
        // cooldown.
        lastRequestTime = now;
        requesting = true;

        // Extra variants for the slot, limited to loaded sources. With none, a single timed load
        // runs and its ad is shown at once. Otherwise the main load and each extra variant race in
        // an auction.
        final List<RemoteConfig.Variant> resources = ConfigManager.getInstance().getVariantsFromConfig(slot, sources.keySet());
        if (resources == null || resources.isEmpty()) {
            loadWithTimeout(activity, requestId, slot, packageName, new ErrorListener() {
                @Override
                public void onError(String requestId, int code, String message) {
                    if (null != listener) listener.onError(requestId, code, message);
                }

                @Override
                public void onAdLoad(String requestId, AdSource.BiddingAd ad) {
                    ad.show(activity);
                    if (null != listener) listener.onAdLoad(requestId);
                }
            }, 8, now + 2000L, listener);

        } else {
            // 最后一格留给主请求的结果
            final Object[] results = new Object[resources.size() + 1];
            // The request id of each slot's outcome, so the winning slot's id is the one passed to
            // listener.onAdLoad.
            final String[] requests = new String[resources.size() + 1];
            // A one-element array so the anonymous listeners can write it. It stays -1 until
            // pickBestAd finds an ad.
            final int[] winner = {-1};

            loadWithTimeout(activity, requestId, slot, packageName, new ErrorListener() {
                // The main request always takes the last slot, after the extra variants.
                private final int index = resources.size();

                @Override
                public void onError(String requestId, int code, String message) {
                    // Only the first outcome of a slot is kept. A later error reaches the app only
                    // if this slot has already won.
                    if (null == results[index]) {
                        results[index] = new AdException(code, message);
                        requests[index] = requestId;
                        pickBestAd(activity, results, requests, winner,listener);
                    } else if (winner[0] == index) {
                        if (null != listener) listener.onError(requestId, code, message);
                    }
                }

                @Override
                public void onAdLoad(String requestId, AdSource.BiddingAd ad) {
                    if (null == results[index]) {
                        results[index] = ad;
                        requests[index] = requestId;
                        pickBestAd(activity, results, requests, winner, listener);
                    }
                }
            }, 8, now + 2000L, listener);

            for (int index = 0; index < resources.size(); index++) {
                final RemoteConfig.Variant resource = resources.get(index);
                final int slotIndex = index;

                // Each extra variant gets its own new request id, which is reported as that slot's
                // id.
                loadSingleWithTimeout(resource, activity, HashUtils.newUniqueId(), slot, packageName, new ErrorListener() {
                    private final int index = slotIndex;

                    @Override
                    public void onError(String requestId, int code, String message) {
                        if (null == results[index]) {
                            results[index] = new AdException(code, message);
                            requests[index] = requestId;
                            pickBestAd(activity, results, requests, winner,listener);
                        } else if (winner[0] == index) {
                            if (null != listener) listener.onError(requestId, code, message);
                        }
                    }

                    @Override
                    public void onAdLoad(String requestId, AdSource.BiddingAd ad) {
                        if (null == results[index]) {
                            results[index] = ad;
                            requests[index] = requestId;
                            pickBestAd(activity, results, requests, winner, listener);
                        }
                    }
                }, listener);
            }
        }
    }

    // 全部结果到齐后按价格选出胜者并展示
    private void pickBestAd(Activity activity, Object[] results, String[] requests, int[] winner, LoadListener listener) {
        // Returns until every slot holds an ad or an AdException. Deadline errors fill slots too,
        // so the auction settles when the last outstanding deadline fires at the latest.
        for (Object item: results) {
            if (null == item) return;
        }

        // Starting at -1 lets an ad with price 0 still win. The strict comparison gives ties to
        // the lower index.
        int max = -1;
        for (int index = 0; index < results.length; index++) {
            final Object item = results[index];
            if (!(item instanceof AdSource.BiddingAd)) continue;
            final AdSource.BaseAd ad = (AdSource.BiddingAd) item;

            // The price is the eCPM when it is positive, otherwise the fallback. Example: slot 0
            // with eCPM 0 and fallback 50 and slot 1 with eCPM 80 make slot 1 win with max 80.
            final int price = ad.getECPM() > 0 ? ad.getECPM() : ad.getFallbackEcpm();
            if (price > max) {
                winner[0] = index;
                max = price;
            }
        }

        if (winner[0] >= 0) {
            for (int index = 0; index < results.length; index++) {
                final Object item = results[index];
                if (!(item instanceof AdSource.BiddingAd)) continue;
                final AdSource.BiddingAd ad = (AdSource.BiddingAd) item;

                if (winner[0] == index) {
                    // Win and loss notices go only to ads with a positive eCPM, each carrying the
                    // winning price. Only the winner is shown.
                    if (ad.getECPM() > 0) ad.sendWinNotification(max);
                    ad.show(activity);
                } else if (ad.getECPM() > 0) {
                    ad.sendLossNotification(max, 1, "");
                }
            }

			if (listener != null) listener.onAdLoad(requests[winner[0]]);

        } else if (listener != null) {
            // With no ad in any slot, every entry is an AdException, and the main request's error
            // in the last slot is reported.
            AdException error = (AdException) results[results.length - 1];
            listener.onError(requests[results.length - 1], error.getCode(), error.getMessage());
        }
    }

    /**
     * Loads the given variant directly, without fetchAdConfig. Unlike loadWithTimeout, its
     * deadline reports only the stats event, not reportResult.
     */
    private void loadSingleWithTimeout(final RemoteConfig.Variant unit, final Activity activity, final String requestId, final String slot, final String packageName, final ErrorListener listener, final LoadListener page) {
        // Shared with RewardListener: once the deadline sets it, later source callbacks are
        // ignored.
        final boolean[] timeout = {false};
        final AdSource source = sources.get(unit.getPlatformId());

        final Runnable deadline = new Runnable() {
            @Override
            public void run() {
                Logger.info(getTag(), (StringCodec.decode("") + unit.getPlatformId() + "" + requestId));
                timeout[0] = true;
                // The deadline clears requesting, so a source that never answers blocks splash
                // requests only until the configured timeout.
                requesting = false;
                final String message = StringCodec.decode("");
                StatsReporter.getInstance().reportEvent(requestId, AppKeys.SPLASH, slot, unit.getPlatformId(), unit.getId(), 4, -10006, message);
                if (null != listener && ActivityChecker.isAlive(activity))
                    listener.onError(requestId, -10006, message);
            }
        };

        RemoteConfig config = ConfigManager.getInstance().getConfig();
        // The timeout comes from the current remote config.
        handler.postDelayed(deadline, config.getTimeoutMs());

        source.loadRewarded(activity, unit, new RewardListener(activity, requestId, slot, unit, listener, page, timeout, deadline));
    }

    /**
     * Picks a variant through fetchAdConfig. On failure it clears requesting, because no deadline
     * will be posted to clear it.
     */
    private void loadWithTimeout(final Activity activity, final String requestId, final String slot, final String packageName, final ErrorListener listener, final int placement, final long expiration, final LoadListener page) {
        final RemoteConfig.Variant unit;
        try {
			unit = fetchAdConfig(activity, AppKeys.SPLASH, slot);
		} catch (final AdException error) {
			if (null != listener && ActivityChecker.isAlive(activity)) {
                listener.onError(requestId, error.getCode(), error.getMessage());
            }
            requesting = false;
			return;
		}
        final boolean[] timeout = {false};

        final Runnable deadline = new Runnable() {
            @Override
            public void run() {
                Logger.info(getTag(), (StringCodec.decode("") + unit.getPlatformId() + "" + requestId));
                timeout[0] = true;
                requesting = false;
                final String message = StringCodec.decode("");
                reportResult(AppKeys.SPLASH, slot, unit, requestId, -10006, message);
                StatsReporter.getInstance().reportEvent(requestId, AppKeys.SPLASH, slot, unit.getPlatformId(), unit.getId(), 4, -10006, message);
                if (null != listener && ActivityChecker.isAlive(activity))
                    listener.onError(requestId, -10006, message);
            }
        };

        RemoteConfig config = ConfigManager.getInstance().getConfig();
        handler.postDelayed(deadline, config.getTimeoutMs());

        final AdSource source = sources.get(unit.getPlatformId());
        // The source is looked up only after the deadline is posted, so the deadline covers the
        // whole load.
        source.loadRewarded(activity, unit, new RewardListener(activity, requestId, slot, unit, listener, page, timeout, deadline));
    }

    // Hears the rewarded load of one variant: a result before the deadline removes it, a late one is dropped.
    private class RewardListener implements AdSource.RewardCallback {
        private final Activity activity;
        private final String requestId;
        private final String slot;
        private final RemoteConfig.Variant unit;
        private final ErrorListener listener;
        private final LoadListener page;
        /**
         * Shared with the deadline runnable; true once the deadline has fired.
         */
        private final boolean[] timeout;
        private final Runnable deadline;

        RewardListener(Activity activity, String requestId, String slot, RemoteConfig.Variant unit, ErrorListener listener, LoadListener page, boolean[] timeout, Runnable deadline) {
            this.activity = activity;
            this.requestId = requestId;
            this.slot = slot;
            this.unit = unit;
            this.listener = listener;
            this.page = page;
            this.timeout = timeout;
            this.deadline = deadline;
        }

        /**
         * If the deadline has not fired, cancels it and clears requesting so a new splash request
         * can start. This is reached on both load and error.
         */
        private boolean beforeDeadline() {
            if (timeout[0]) return false;
            handler.removeCallbacks(deadline);
            requesting = false;
            return true;
        }

        private boolean pageAlive() {
            return null != page && ActivityChecker.isAlive(activity);
        }

        @Override
        public void onAdLoad(AdSource.BiddingAd ad) {
            if (!beforeDeadline()) return;
            Logger.info(getTag(), unit.getPlatformId() + " " + requestId);
            StatsReporter.getInstance().reportEvent(requestId, AppKeys.SPLASH, slot, unit.getPlatformId(), unit.getId(), 6, 0, null);
            // The ad goes to the ErrorListener, which either shows it at once or enters it in the
            // auction.
            if (null != listener && ActivityChecker.isAlive(activity)) listener.onAdLoad(requestId, ad);
        }

        @Override
        public void onError(int code, String message) {
            if (!beforeDeadline()) return;
            // The raw message goes to reporting and the sanitized one to the listener.
            final String sanitized = sanitizeMessage(message);
            Logger.info(getTag(), code + " " + sanitized);
            reportResult(AppKeys.SPLASH, slot, unit, requestId, code, message);
            StatsReporter.getInstance().reportEvent(requestId, AppKeys.SPLASH, slot, unit.getPlatformId(), unit.getId(), 4, code, message);
            if (null != listener && ActivityChecker.isAlive(activity)) listener.onError(requestId, code, sanitized);
        }

        @Override
        public void onAdShow() {
            // Show and later events go straight to the page listener, whichever auction slot this
            // load holds.
            StatsReporter.getInstance().reportEvent(requestId, AppKeys.SPLASH, slot, unit.getPlatformId(), unit.getId(), 1, 0, null);
            if (pageAlive()) page.onAdShow(requestId);
        }

        @Override
        public void onAdClick() {
            StatsReporter.getInstance().reportEvent(requestId, AppKeys.SPLASH, slot, unit.getPlatformId(), unit.getId(), 2, 0, null);
            if (pageAlive()) page.onAdClick(requestId);
        }

        @Override
        public void onVideoCached() {
            if (pageAlive()) page.onVideoCached(requestId);
        }

        @Override
        public void onReward() {
            if (pageAlive()) page.onReward(requestId);
        }

        @Override
        public void onVideoComplete() {
            if (pageAlive()) page.onVideoComplete(requestId);
        }

        @Override
        public void onAdClose() {
            if (pageAlive()) page.onAdClose(requestId);
        }
    }

    /**
     * Always reports the code once. For a nested-prefix platform with code 6000, the digits after
     * the full-width colon are reported again as their own code. Example: a message ending
     * "：40020" also reports 40020. A tail that does not parse is ignored, leaving only the first
     * report.
     */
    void reportResult(String adType, String slot, RemoteConfig.Variant unit, String adId, int code, String message) {
        // 此处adId可能为null
        ConfigManager.getInstance().reportVariantHit(adType, slot, unit, adId, code, message);
        if (unit.getPlatformId().startsWith(SourceNames.NESTED_CODE_PREFIX) && 6000 == code) {
            // 取全角冒号(：)之后的数字作为错误码再上报一次
            int index = message.indexOf(65306);
            if (index >= 0) {
                index++;
                try {
                    int nestedCode = Integer.parseInt(message.substring(index));
                    ConfigManager.getInstance().reportVariantHit(adType, slot, unit, adId, nestedCode, message);
                } catch (final Throwable ignored) {
                }
            }
        }
    }

    /**
     * Fails in order: no group for the slot -10011, group type not equal to adType -10012, no
     * variant selectable among loaded sources -10013.
     */
    private RemoteConfig.Variant fetchAdConfig(Context ctx, String adType, String slot) throws AdException {
        final RemoteConfig.Group group = ConfigManager.getInstance().getVariantGroup(slot);

        if (null == group) {
            Logger.error(TAG, StringCodec.decode(""));
            throw new AdException(-10011, StringCodec.decode(""));

        } else if (!adType.equals(group.getType())) {
            Logger.error(TAG, StringCodec.decode(""));
            throw new AdException(-10012, StringCodec.decode(""));

        } else {
            RemoteConfig.Variant unit = ConfigManager.getInstance().selectVariant(ctx, slot, sources.keySet());
            if (null != unit) {
                Logger.info(TAG, (StringCodec.decode("") + unit.getPlatformId() + "" + unit.getId()));
                return unit;
            } else {
                Logger.error(TAG, StringCodec.decode(""));
                throw new AdException(-10013, StringCodec.decode(""));
            }
        }
    }

    /**
     * Applies four regex replacements in order, then swaps the whole message if it equals a set
     * text. Null passes through unchanged.
     */
    String sanitizeMessage(String message) {
        if (message != null) {
            message = message.replaceAll(StringCodec.decode(""), StringCodec.decode(""))
                    .replaceAll(StringCodec.decode(""), StringCodec.decode(""))
                    .replaceAll(StringCodec.decode(""), StringCodec.decode(""))
                    .replaceAll(StringCodec.decode(""), StringCodec.decode(""));
            if (message.equals(StringCodec.decode(""))) message = StringCodec.decode("");
        }

        return message;
    }

    /**
     * Values for state; 0, the state before initialization, is the field's initial value.
     */
    private static final class SecurityCheck {
        private static final int PASS = 2;
        private static final int CHECKING = 1;
    }

    /**
     * Returned by getVersionCode.
     */
    private static final class VersionCode {
        private static final int CURRENT=133;
    }
}
