/*
 * True only for a non-null activity neither finishing nor destroyed.
 */
package sdk.util;

import android.app.Activity;

public class ActivityChecker {

    public static boolean isAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
