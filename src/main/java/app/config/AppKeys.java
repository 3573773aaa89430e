package app.config;

// The group types of the remote config: the kind of ad a placement shows.
public class AppKeys {
    /**
     * The values a Group's type takes in the remote config.
     */
    public static final String BANNER = "banner";
    public static final String INTERSTITIAL = "interstitial";
    public static final String NATIVE = "native";
    public static final String SPLASH = "splash";
}
