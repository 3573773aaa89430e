/*
 * Reports whether this app's own package is enabled; if the package manager cannot find it, the
 * answer is false.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageHelper {

    public static boolean isEnabled(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
