package app.config;

/**
 * Markers matched against the start of platform ids.
 */
public class TokenMarkers {
    // Platform ids of the app's own internal sources start with this.
    public static final String INTERNAL_PREFIX = "internal";
}
