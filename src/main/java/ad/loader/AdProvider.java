package ad.loader;

import android.content.Context;

import sdk.source.AdSource;

import java.util.Map;

// What the app hands the ad layer: its context, its ids and keys, and the ad sources it bundles.
public class AdProvider {
    private final Context context;
    private final String appId;
    private final String appKey;
    private final boolean debug;
    private final Map<String, AdSource> sources;
    /**
     * Volatile, since it can be set from any thread after construction and readers get the latest
     * id without a lock.
     */
    private volatile String userId;

    /**
     * The application context is kept, not the one passed in, so a provider held by the loader
     * does not keep an activity alive.
     */
    public AdProvider(Context context, String appId, String appKey, boolean debug, Map<String, AdSource> sources) {
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.appKey = appKey;
        this.debug = debug;
        this.sources = sources;
    }

    public Context loadContext() {
        return context;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public boolean isDebug() {
        return debug;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    // The sources by platform id.
    public Map<String, AdSource> getSources() {
        return sources;
    }
}
