package app.ads.bridge;

import android.content.Context;

import ad.loader.AdLoader;
import app.util.ServiceLocator;
import app.util.StringCodec;

public class ChannelConfig {

    public AdLoader environment;

    public String defaultValue;
    public String debugValue;
    public String secondaryValue;
    public String globalValue;
    public String cnValue;

    public static ChannelConfig getInstance() {
        return ChannelConfigHolder.getInstance();
    }

    /**
     * The field is never assigned before it is read, so every call fails before reaching the
     * throw.
     */
    public void initEnvironment(Context context, AdLoader environment) {
        // Reads the still unset field, so this always ends in a NullPointerException.
        ServiceLocator.getInstance();
        StringCodec.decode("=..U:");
        this.environment.getAppId();
        throw null;
    }

    public String getDefaultValue() {
        // Each getter throws NullPointerException while environment is unset. Debug mode sends
        // every endpoint to the same debug value.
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

    public static class ChannelConfigHolder {
        public static ChannelConfig instance = new ChannelConfig();

        public static ChannelConfig getInstance() {
            return instance;
        }
    }
}
