package sdk.util;

import ad.loader.AdLoader;
import app.ads.bridge.StatsReporter;

public class AppInit {

    /**
     * Guarded by the class lock; the tests reset it through reflection.
     */
    private static boolean started;

    // The first time the ad layer is ready, the app start is reported.
    public static synchronized void onSdkReady() {
        // Reports the app start once per process, however often the ad layer signals ready.
        if (started) return;
        started = true;
        StatsReporter.getInstance().reportAppStart(AdLoader.getInstance().getProvider().loadContext());
    }
}
