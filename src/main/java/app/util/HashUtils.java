/*
 * Makes a random UUID with its dashes removed: 32 hex characters.
 */
package app.util;

import java.util.UUID;

public class HashUtils {

    public static String newUniqueId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
