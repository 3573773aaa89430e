package sdk.constant;

/**
 * A prefix matched against the start of platform ids.
 */
public class SourceNames {
    // Platform ids of sources whose error 6000 carries the network's own code after a full-width colon.
    public static final String NESTED_CODE_PREFIX = "mediation";
}
