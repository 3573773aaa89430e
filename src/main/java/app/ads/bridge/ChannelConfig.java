/*
 * Holds one shared set of server base values that every request path reads through the getters.
 * initEnvironment must run before any getter, because each getter asks the stored environment
 * whether debug mode is on. It also registers the environment's app id as a shared request header.
 * All five values start from the same string resource, and since the fields are public they can be
 * reassigned one by one afterwards.
 */
package app.ads.bridge;

import android.content.Context;

import ad.loader.AdProvider;
import com.lanvivik.wit_cloud_app.R;
import app.util.ServiceLocator;
import app.util.StringCodec;

public class ChannelConfig {

    public AdProvider environment;

    public String defaultValue;
    public String debugValue;
    public String secondaryValue;
    public String globalValue;
    public String cnValue;

    public static ChannelConfig getInstance() {
        return ChannelConfigHolder.getInstance();
    }

    public void initEnvironment(Context context, AdProvider environment) {
        this.environment = environment;
        ServiceLocator.getInstance().addHeader(StringCodec.decode("=..U:"), this.environment.getAppId());
        // The chained assignment gives all five fields one value. Debug and non-debug lookups
        // therefore return the same base until a field is overwritten directly.
        defaultValue = debugValue = secondaryValue = globalValue = cnValue = context.getString(R.string.server_url);
    }

    public String getDefaultValue() {
        // Debug mode sends every endpoint to the same debug value.
        return environment.isDebug() ? debugValue : defaultValue;
    }

    public String getSecondaryValue() {
        return environment.isDebug() ? debugValue : secondaryValue;
    }

    public String getGlobalValue() {
        return environment.isDebug() ? debugValue : globalValue;
    }

    public String getCnValue() {
        return environment.isDebug() ? debugValue : cnValue;
    }

    /**
     * Holder-class singleton: instance is created when this nested class is first initialised,
     * which happens on the first getInstance call.
     */
    public static class ChannelConfigHolder {
        public static ChannelConfig instance = new ChannelConfig();

        public static ChannelConfig getInstance() {
            return instance;
        }
    }
}
