/*
 * Returns the app's label, as the package manager loads it, as text.
 */
package app.util;

import android.content.Context;

public class DeviceInfo {

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
