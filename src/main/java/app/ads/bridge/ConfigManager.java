/*
 * Loads two remote configurations and uses them to pick an ad variant for each space. One holds
 * groups, variants and tasks; the other holds ad data and blocking rules. Each fetch falls back to
 * its PrefsHelper cache when the network or the reply fails, then sets its own flag and calls
 * refreshConfig. The second request is issued right after the first, so the callbacks may finish
 * in either order. The listener fires once, after both flags are set. selectVariant then filters
 * variants by priority, weight, in-memory lockouts written by reportVariantHit, and exposure
 * counts per time window kept in prefs.
 */
package app.ads.bridge;

import android.content.Context;
import android.text.TextUtils;

import com.linkin.common.net.RequestParams;

import ad.task.AdData;
import ad.task.AdTask;
import app.config.TokenMarkers;
import app.json.JsonCodec;
import app.log.Logger;
import app.model.AdConfig;
import app.model.ApiItem;
import app.model.ApiResponse;
import app.model.RemoteConfig;
import app.model.Rule;
import app.net.ApiCallback;
import app.net.ApiRequest;
import app.net.ApiResult;
import app.util.PrefsHelper;
import app.util.ServiceLocator;
import app.util.StringCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ConfigManager {

    public static final String TAG = StringCodec.decode("=:+:3");

    /**
     * Prefs keys. The first two hold the cached configs. The last two are prefixes that get space
     * id, platform id and variant id appended, so each variant tracks its own exposure window and
     * count.
     */
    public static final String PAGE_CACHE_KEY_PREFIX = StringCodec.decode("]:N/25;%q");
    public static final String CONFIG_CACHE_KEY = StringCodec.decode("]:[/11/0");
    public static final String FREQ_TIME_KEY_PREFIX = StringCodec.decode("]:K2/*q"); // 频次曝光时间
    public static final String FREQ_COUNT_KEY_PREFIX = StringCodec.decode("]:[/)0*q"); // 频次曝光次数

    /**
     * Shared by selectVariant's weighted draw; pickWeightedGroups makes its own Random instead.
     */
    public static final Random random = new Random();

    /**
     * Maps space id + platform id + variant id to the epoch millisecond when the variant's lock
     * ends. It lives only in memory. Entries are never removed: once expired, they simply stop
     * comparing greater than the current time.
     */
    public Map<String, Long> blockedUntil = new HashMap<>();

    /**
     * Replaced on each fetch or cache read. pickWeightedGroups then rewrites its group map and
     * group index in place.
     */
    public RemoteConfig config;
    public AdConfig cachedConfig;

    /**
     * loaded is set by the group-config callback and ready by the ad-data callback. refreshConfig
     * clears both after notifying the listener.
     */
    public boolean loaded;
    public boolean ready;

    /**
     * One-shot: refreshConfig clears it after the first notification, and each fetchRemoteConfig
     * call replaces it.
     */
    public ConfigListener listener;

    public static ConfigManager getInstance() {
        return ConfigManagerHolder.getInstance();
    }

    public static String getTag() {
        return TAG;
    }

    public static class ConfigManagerHolder {
        public static ConfigManager instance = new ConfigManager();

        public static ConfigManager getInstance() {
            return instance;
        }
    }

    // Groups sharing an id compete; one of them is picked by weight and takes that id.
    public final void pickWeightedGroups() {
        if (config == null)
            return;
        Map<String, RemoteConfig.Group> groups = config.getGroups();
        if (groups == null)
            return;
        // Buckets groups by their own id, or by map key when the id is null. Example: key "a" with
        // null id and key "b" with id "a" both land in bucket "a".
        Map<String, List<RemoteConfig.Group>> keyGroups = new HashMap<>(groups.size());
        for (Map.Entry<String, RemoteConfig.Group> entry : groups.entrySet()) {
            String key = entry.getValue().getId();
            if (key == null) {
                key = entry.getKey();
            }
            if (!keyGroups.containsKey(key)) {
                keyGroups.put(key, new ArrayList<RemoteConfig.Group>());
            }
            // Each group's id is overwritten with its map key, so a winner's getId() later names
            // the key it was originally stored under, which remapGroupIndex relies on.
            entry.getValue().setId(entry.getKey());
            keyGroups.get(key).add(entry.getValue());
        }
        for (Map.Entry<String, List<RemoteConfig.Group>> entry : keyGroups.entrySet()) {
            // A bucket with one group keeps its group as is.
            if (entry.getValue().size() <= 1)
                continue;
            int weight = 0;
            for (RemoteConfig.Group group : entry.getValue()) {
                weight += group.getWeight();
            }
            // Total weight must be positive, or Random.nextInt throws. Example: weights 1 and 3
            // give a draw in 0..3; 0 picks the first group, and 1 to 3 pick the second.
            int rand = new Random().nextInt(weight);
            weight = 0;
            for (RemoteConfig.Group group : entry.getValue()) {
                weight += group.getWeight();
                if (rand < weight) {
                    // The winner is stored under the bucket key, which becomes a map key even if
                    // no group was stored under it before. The group index is then pointed the
                    // same way.
                    groups.put(entry.getKey(), group);
                    remapGroupIndex(entry.getKey(), group.getId());
                    Logger.info(TAG, StringCodec.decode("=<*9+*~") + group.getId());
                    break;
                }
            }
        }
    }

    /**
     * Replaces the listener, then requests the group config for the given app id and version; the
     * ad-data request follows immediately. The success path (including error replies) and the
     * failure path both end the same way: fall back to cache, set loaded, pick weighted groups,
     * refresh.
     */
    public void fetchRemoteConfig(final Context context, final String appId, final String appVersion, ConfigListener listener) {

        this.listener = listener;

        RequestParams params = new RequestParams();
        params.add(StringCodec.decode("=..U:"), appId);
        params.add(StringCodec.decode("=..H9,+5/0"), appVersion);
        params.add(StringCodec.decode(";/0857H9,+5/0"), StringCodec.decode("n"));
        params.add(StringCodec.decode("/+J%.9"), StringCodec.decode("=0:,/5:"));
        // The same number sent here is used below to pull this config's list out of the reply's
        // data map, so the two must match.
        params.add(StringCodec.decode(".=,=1[/:9+"), String.valueOf(610200));

        ServiceLocator.getInstance().request(ChannelConfig.getInstance().getDefaultValue() + StringCodec.decode("o;/0857o") + appId + StringCodec.decode("o79*[/0857+o;=;69"), params,
                new ApiCallback<ApiResponse<Map<Integer, List<ApiItem<RemoteConfig>>>>>(context.getMainLooper()) {
                    @Override
                    public void onSuccess(ApiRequest request, ApiResult<ApiResponse<Map<Integer, List<ApiItem<RemoteConfig>>>>> result) {
                        if (!result.isSuccess()) {
                            Logger.warn(getTag(), StringCodec.decode("2/=:N/25;%d~;/:9a") + result.getCode());
                        } else {
                            ApiResponse<Map<Integer, List<ApiItem<RemoteConfig>>>> resp = result.getBody();
                            if (resp == null) {
                                Logger.warn(getTag(), StringCodec.decode("2/=:N/25;%d~</:%a0)22"));
                            } else if (resp.getCode() != 0) {
                                Logger.warn(getTag(), StringCodec.decode("2/=:N/25;%d~9,,[/:9a") + resp.getCode() + StringCodec.decode("~9,,Q+7a") + resp.getMessage());
                            } else {
                                Map<Integer, List<ApiItem<RemoteConfig>>> itemsMap = resp.getData();
                                if (itemsMap == null) {
                                    Logger.warn(getTag(), StringCodec.decode("2/=:N/25;%d~:=*=a0)22"));
                                } else {
                                    List<ApiItem<RemoteConfig>> items = itemsMap.get(610200);
                                    if (items != null && !items.isEmpty()) {
                                        // Only the first item in the list is used.
                                        config = items.get(0).getValue();
                                    } else {
                                        Logger.warn(getTag(), StringCodec.decode("2/=:N/25;%d~91.*%"));
                                    }
                                }
                            }
                        }
                        // Checks the field rather than a local. A value from this reply is written
                        // to the per-version cache; if the field is still null, the cache is read.
                        if (config != null) {
                            writeConfigToCache(context, appId, appVersion, config);
                        } else {
                            config = readConfigFromCache(context, appId, appVersion);
                        }
                        // loaded is set first, then pickWeightedGroups runs before refreshConfig,
                        // so a listener fired now receives groups already resolved by weight.
                        loaded = true;
                        pickWeightedGroups();
                        refreshConfig(context);
                    }

                    @Override
                    public void onFailure(ApiRequest request, Throwable error) {
                        Logger.warn(getTag(), StringCodec.decode("2/=:N/25;%d~") + error.getMessage());
                        config = readConfigFromCache(context, appId, appVersion);
                        loaded = true;
                        pickWeightedGroups();
                        refreshConfig(context);
                    }
                });

        fetchAppConfig(context, appVersion);
    }

    /**
     * Requests the ad-data config with a fixed app id and the same version. It follows the same
     * decode-and-fallback pattern as the group config, but caches under a single key, so a cached
     * copy from any version can be reused.
     */
    public final void fetchAppConfig(final Context context, String appVersion) {
        RequestParams params = new RequestParams();
        params.add(StringCodec.decode("=..U:"), StringCodec.decode("=:"));
        params.add(StringCodec.decode("=..H9,+5/0"), appVersion);
        params.add(StringCodec.decode(";/0857H9,+5/0"), StringCodec.decode("n"));
        params.add(StringCodec.decode("/+J%.9"), StringCodec.decode("=0:,/5:"));
        params.add(StringCodec.decode(".=,=1[/:9+"), String.valueOf(610210));

        ServiceLocator.getInstance().request(ChannelConfig.getInstance().getDefaultValue() + StringCodec.decode("o;/0857o=:o79*[/0857+o;=;69"), params, new ApiCallback<ApiResponse<Map<Integer, List<ApiItem<AdConfig>>>>>(context.getMainLooper()) {
            @Override
            public void onSuccess(ApiRequest request, ApiResult<ApiResponse<Map<Integer, List<ApiItem<AdConfig>>>>> result) {
                if (!result.isSuccess()) {
                    Logger.warn(getTag(), StringCodec.decode("2/=:[[d~;/:9a") + result.getCode());
                } else {
                    ApiResponse<Map<Integer, List<ApiItem<AdConfig>>>> resp = result.getBody();
                    if (resp == null) {
                        Logger.warn(getTag(), StringCodec.decode("2/=:[[d~</:%a0)22"));
                    } else if (resp.getCode() != 0) {
                        Logger.warn(getTag(), StringCodec.decode("2/=:[[d~9,,[/:9a") + resp.getCode() + StringCodec.decode("~9,,Q+7a") + resp.getMessage());
                    } else {
                        Map<Integer, List<ApiItem<AdConfig>>> itemsMap = resp.getData();
                        if (itemsMap == null) {
                            Logger.warn(getTag(), StringCodec.decode("2/=:[[d~:=*=a0)22"));
                        } else {
                            List<ApiItem<AdConfig>> items = itemsMap.get(610210);
                            if (items != null && !items.isEmpty()) {
                                cachedConfig = items.get(0).getValue();
                            } else {
                                Logger.warn(getTag(), StringCodec.decode("2/=:[[d~91.*%"));
                            }
                        }
                    }
                }
                if (cachedConfig != null) {
                    saveCachedConfig(context, cachedConfig);
                } else {
                    cachedConfig = loadCachedConfig(context);
                }
                // Marks this half as done even when both network and cache gave nothing, so the
                // listener still fires.
                ready = true;
                refreshConfig(context);
            }

            @Override
            public void onFailure(ApiRequest request, Throwable error) {
                Logger.warn(getTag(), StringCodec.decode("2/=:[[d~") + error.getMessage());
                cachedConfig = loadCachedConfig(context);
                ready = true;
                refreshConfig(context);
            }
        });
    }

    /**
     * Called after each fetch completes. Tasks get their data whenever both configs are present,
     * which can happen on either callback. The listener is notified only after both callbacks have
     * set their flags, and it may receive null if neither network nor cache supplied a group
     * config. Resetting the flags makes the next fetch wait for both callbacks again.
     */
    public final void refreshConfig(Context context) {
        if (config != null && cachedConfig != null) {
            bindActions();
        }
        if (loaded && ready) {
            if (listener != null) {
                listener.onConfigLoaded(config);
                listener = null;
            }
            ready = false;
            loaded = false;
        }
    }

    /**
     * Attaches to every task the ad data whose map key equals the task's data key. A task whose
     * key has no entry is given null. Nothing is bound when either map is null or empty.
     */
    public final void bindActions() {
        Map<String, List<AdTask>> tasks = config.getTasks();
        if (tasks == null || tasks.isEmpty())
            return;
        Map<String, AdData> datas = cachedConfig.getDataMap();
        if (datas == null || datas.isEmpty())
            return;
        for (List<AdTask> actionList : tasks.values()) {
            if (actionList != null) {
                for (AdTask action : actionList) {
                    action.setData(datas.get(action.getDataKey()));
                }
            }
        }
    }

    public RemoteConfig getConfig() {
        return config;
    }

    /**
     * config must already be loaded; it is dereferenced without a check. Reads getGroups, which
     * holds the weighted picks.
     */
    public RemoteConfig.Group getVariantGroup(String spaceId) {
        Map<String, RemoteConfig.Group> groups = config.getGroups();
        if (groups == null)
            return null;
        return groups.get(spaceId);
    }

    /**
     * True only when at least one allowed variant has a platform id not starting with
     * TokenMarkers.INTERNAL_PREFIX.
     */
    public boolean hasEnabledVariant(String spaceId, Set<String> adPlatformIds) {
        List<RemoteConfig.Variant> variants = getVariantList(spaceId, adPlatformIds);
        if (variants == null || variants.isEmpty())
            return false;
        for (RemoteConfig.Variant variant : variants) {
            if (!variant.getPlatformId().startsWith(TokenMarkers.INTERNAL_PREFIX))
                return true;
        }
        return false;
    }

    /**
     * Returns null when the space or its variant list is missing. Otherwise it returns a possibly
     * empty list of variants whose platform id is in the given set, in config order.
     */
    public List<RemoteConfig.Variant> getVariantList(String spaceId, Set<String> adPlatformIds) {
        RemoteConfig.Group spaceConfig = getVariantGroup(spaceId);
        if (spaceConfig == null)
            return null;
        List<RemoteConfig.Variant> variants = spaceConfig.getVariants();
        if (variants == null)
            return null;
        List<RemoteConfig.Variant> enabledVariants = new ArrayList<>(variants.size());
        for (RemoteConfig.Variant variant : variants) {
            if (adPlatformIds.contains(variant.getPlatformId())) {
                enabledVariants.add(variant);
            }
        }
        return enabledVariants;
    }

    public List<RemoteConfig.Variant> getVariantsFromConfig(String spaceId, Set<String> enabledPlatformIds) {
        // Reads the group index, which remapGroupIndex keeps in line with the weighted picks, not
        // getGroups().
        Map<String, RemoteConfig.Group> groups = config.getGroupIndex();
        if (groups == null)
            return null;
        RemoteConfig.Group spaceConfig = groups.get(spaceId);
        if (spaceConfig == null)
            return null;
        List<RemoteConfig.Variant> platformConfigs = spaceConfig.getVariants();
        if (platformConfigs == null)
            return null;
        List<RemoteConfig.Variant> enabledConfigList = new ArrayList<>(platformConfigs.size());
        for (RemoteConfig.Variant platformConfig : platformConfigs) {
            if (enabledPlatformIds.contains(platformConfig.getPlatformId())) {
                enabledConfigList.add(platformConfig);
            }
        }
        return enabledConfigList;
    }

    /**
     * Only variants with positive weight, no active lock, room under the frequency cap, and the
     * highest priority seen are drawn from. Example, in order C(priority 0, weight 5), A(1, 2),
     * B(1, 1): C is added, then A clears the list, leaving A and B with total weight 3. A random
     * value in 0..3 below 2 returns A; otherwise it returns B.
     */
    public RemoteConfig.Variant selectVariant(Context context, String spaceId, Set<String> enabledPlatformIds) {
        List<RemoteConfig.Variant> enabledConfigList = getVariantList(spaceId, enabledPlatformIds);
        if (enabledConfigList == null || enabledConfigList.isEmpty()) {
            return null;
        }
        long timestamp = System.currentTimeMillis();
        int targetPriority = 0;
        List<RemoteConfig.Variant> availableConfigList = new ArrayList<>(enabledConfigList.size());
        double weight = 0;
        double realWeight = 0;
        // Only the highest priority among usable variants is kept.
        for (RemoteConfig.Variant variant : enabledConfigList) {
            if (variant.getWeight() <= 0)
                continue;
            if (isLockedOut(spaceId, variant, timestamp))
                continue;
            if (isOverFrequencyCap(context, spaceId, variant, timestamp))
                continue;
            // targetPriority starts at 0, so variants with negative priority never enter the
            // weighted draw.
            if (variant.getPriority() < targetPriority)
                continue;
            if (variant.getPriority() > targetPriority) {
                availableConfigList.clear();
                targetPriority = variant.getPriority();
                weight = 0;
            }
            weight += variant.getWeight();
            availableConfigList.add(variant);
        }
        RemoteConfig.Variant ret = null;
        // realWeight accumulates in the same order as weight, and rand is below the total, so some
        // variant is always returned here.
        if (weight > 0) {
            double rand = random.nextDouble() * weight;
            for (RemoteConfig.Variant variant : availableConfigList) {
                realWeight += variant.getWeight();
                if (rand < realWeight) {
                    ret = variant;
                    break;
                }
            }
        } else {
            // When nothing qualified, the first capped variant still under its daily limit is
            // used. This threshold is separate from the frequency cap that excluded it above.
            for (RemoteConfig.Variant variant : enabledConfigList) {
                if (variant.getWeight() > 0 && variant.getInterval() > 0 && !isOverDailyLimit(context, spaceId, variant, timestamp)) {
                    ret = variant;
                    break;
                }
            }
            // Fall back to the uncapped variant whose lock ends first.
            if (ret == null) {
                // timestamp is reused as the earliest lock end seen. An unlocked variant reads 0
                // and wins at once. This value never reaches recordExposure, because this branch
                // only picks variants with interval 0.
                timestamp = Long.MAX_VALUE;
                for (RemoteConfig.Variant variant : enabledConfigList) {
                    if (variant.getWeight() > 0 && variant.getInterval() == 0) {
                        long variantLockUntil = getLockUntil(spaceId, variant);
                        if (timestamp > variantLockUntil) {
                            timestamp = variantLockUntil;
                            ret = variant;
                        }
                    }
                }
            }
        }
        // Only variants with a positive interval count exposures; recordExposure divides by the
        // interval.
        if (ret != null && ret.getInterval() > 0) {
            recordExposure(context, spaceId, ret, timestamp);
        }
        return ret;
    }

    /**
     * A lock counts only while its stored end is strictly after timestamp; a missing key means not
     * locked.
     */
    public final boolean isLockedOut(String spaceId, RemoteConfig.Variant variantConfig, long timestamp) {
        String blockKey = spaceId + variantConfig.getPlatformId() + variantConfig.getId();
        return blockedUntil.containsKey(blockKey) && blockedUntil.get(blockKey) > timestamp;
    }

    public final long getLockUntil(String spaceId, RemoteConfig.Variant variantConfig) {
        String blockKey = spaceId + variantConfig.getPlatformId() + variantConfig.getId();
        Long lockUntil = blockedUntil.get(blockKey);
        return lockUntil == null ? 0 : lockUntil;
    }

    /**
     * An interval of zero or less is never capped, which also avoids dividing by zero. The
     * interval is in minutes. Example: interval 60 and timestamp 7,200,000 give window 7,200,000 /
     * 60 / 60000 = 2. A stored window other than 2 means the count belongs to an older window, so
     * the result is false. Otherwise the stored count is compared with the daily limit.
     */
    public final boolean isOverDailyLimit(Context context, String spaceId, RemoteConfig.Variant variantConfig, long timestamp) {
        if (variantConfig.getInterval() <= 0)
            return false;
        String timeKey = FREQ_TIME_KEY_PREFIX + spaceId + variantConfig.getPlatformId() + variantConfig.getId();
        String countKey = FREQ_COUNT_KEY_PREFIX + spaceId + variantConfig.getPlatformId() + variantConfig.getId();
        long windowIndex = timestamp / variantConfig.getInterval() / (1000 * 60);
        if (windowIndex != PrefsHelper.getLong(context, timeKey, 0L))
            return false;
        return PrefsHelper.getInt(context, countKey, 0) >= variantConfig.getDailyLimit();
    }

    /**
     * Same window and keys as isOverDailyLimit; only the threshold differs, here the frequency
     * cap.
     */
    public final boolean isOverFrequencyCap(Context context, String spaceId, RemoteConfig.Variant variantConfig, long timestamp) {
        if (variantConfig.getInterval() <= 0)
            return false;
        String timeKey = FREQ_TIME_KEY_PREFIX + spaceId + variantConfig.getPlatformId() + variantConfig.getId();
        String countKey = FREQ_COUNT_KEY_PREFIX + spaceId + variantConfig.getPlatformId() + variantConfig.getId();
        long windowIndex = timestamp / variantConfig.getInterval() / (1000 * 60);
        if (windowIndex != PrefsHelper.getLong(context, timeKey, 0L))
            return false;
        return PrefsHelper.getInt(context, countKey, 0) >= variantConfig.getFrequencyCap();
    }

    /**
     * The interval must be positive, since it is a divisor. Within the stored window the count
     * goes up by one. A new window stores its index and restarts the count at 1.
     */
    public final void recordExposure(Context context, String spaceId, RemoteConfig.Variant variantConfig, long timestamp) {
        String timeKey = FREQ_TIME_KEY_PREFIX + spaceId + variantConfig.getPlatformId() + variantConfig.getId();
        String countKey = FREQ_COUNT_KEY_PREFIX + spaceId + variantConfig.getPlatformId() + variantConfig.getId();
        long windowIndex = timestamp / variantConfig.getInterval() / (1000 * 60);
        if (windowIndex == PrefsHelper.getLong(context, timeKey, 0L)) {
            PrefsHelper.putInt(context, countKey, PrefsHelper.getInt(context, countKey, 0) + 1);
        } else {
            PrefsHelper.putLong(context, timeKey, windowIndex);
            PrefsHelper.putInt(context, countKey, 1);
        }
    }

    /**
     * Turns a reported status into a temporary lock on the variant. It returns early when there
     * are no ad-data rules, or none for this platform.
     */
    public void reportVariantHit(String adType, String spaceId, RemoteConfig.Variant variant, String requestId, int status, String statusDetail) {

        if (cachedConfig == null || cachedConfig.getRules() == null) {
            return;
        }

        // Rules are looked up by the first character of the platform id, so the platform id must
        // not be empty.
        List<Rule> frequencyRules = cachedConfig.getRules().get(variant.getPlatformId().substring(0, 1));
        if (frequencyRules == null) {
            return;
        }

        int blockedMinutes = 0;
        for (Rule rule : frequencyRules) {
            if (rule.getStatuses().contains(status)) {
                // The first rule whose statuses include this status decides; later rules are
                // ignored.
                blockedMinutes = rule.getBlockMinutes();
                break;
            }
        }

        if (blockedMinutes > 0) {
            long now = System.currentTimeMillis();
            String blockKey = spaceId + variant.getPlatformId() + variant.getId();
            // The long literal keeps the product in long arithmetic; for example, 30 minutes
            // becomes 1,800,000 ms after now.
            blockedUntil.put(blockKey, now + blockedMinutes * 60000L);

            Logger.info(TAG, StringCodec.decode(";//2~:/'0~") + blockKey + " " + blockedMinutes);

            // Passes 8 as the event type plus one extra key/value pair carrying the lock length in
            // minutes.
            StatsReporter.getInstance().reportEvent(requestId, adType, spaceId, variant.getPlatformId(), variant.getId(), 8, status, statusDetail, StringCodec.decode(":"), blockedMinutes);
        }
    }

    /**
     * Points spaceId in the group index at the entry stored under realSpaceId, or removes spaceId
     * when realSpaceId has no entry. An empty or missing index is left alone.
     */
    public final void remapGroupIndex(String spaceId, String realSpaceId) {
        Map<String, RemoteConfig.Group> groups = config.getGroupIndex();
        if (groups == null || groups.isEmpty())
            return;
        if (!groups.containsKey(realSpaceId)) {
            groups.remove(spaceId);
        } else {
            groups.put(spaceId, groups.get(realSpaceId));
        }
    }

    public final RemoteConfig readConfigFromCache(Context context, String appId, String appVersion) {
        // Cached per app and version, unlike the ad-data config, which uses a single key.
        String json = PrefsHelper.getString(context, PAGE_CACHE_KEY_PREFIX + appId + "-" + appVersion, null);
        // A null or empty stored string means no cache.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        JsonCodec jsonCodec = new JsonCodec();
        try {
            return jsonCodec.fromJson(json, RemoteConfig.class);
        } catch (Exception e) {
            Logger.error(TAG, StringCodec.decode(".=,+9~4+/0~9,,/,d~") + e.getMessage());
        }
        return null;
    }

    public final void writeConfigToCache(Context context, String appId, String appVersion, RemoteConfig config) {
        JsonCodec jsonCodec = new JsonCodec();
        String json = jsonCodec.toJson(config);
        // Overwrites the entry for this app id and version only.
        PrefsHelper.putString(context, PAGE_CACHE_KEY_PREFIX + appId + "-" + appVersion, json);
    }

    /**
     * Same read-and-parse pattern as the group cache, but under the single fixed key.
     */
    public final AdConfig loadCachedConfig(Context context) {
        String json = PrefsHelper.getString(context, CONFIG_CACHE_KEY, null);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        JsonCodec jsonCodec = new JsonCodec();
        try {
            return jsonCodec.fromJson(json, AdConfig.class);
        } catch (Exception e) {
            Logger.error(TAG, StringCodec.decode(".=,+9~4+/0~9,,/,d~") + e.getMessage());
        }
        return null;
    }

    public final void saveCachedConfig(Context context, AdConfig config) {
        JsonCodec jsonCodec = new JsonCodec();
        String json = jsonCodec.toJson(config);
        PrefsHelper.putString(context, CONFIG_CACHE_KEY, json);
    }

    /**
     * Notified once per fetch, with a group config that may be null.
     */
    public interface ConfigListener {
        void onConfigLoaded(RemoteConfig config);
    }
}
