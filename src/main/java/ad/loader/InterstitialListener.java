/*
 * Takes one interstitial load's callbacks from an ad source, reports a statistics event for load,
 * show, click and error, and forwards each event to the app's InteractionListener. Events reach
 * the app on the activity's UI thread through the Interstitial*Task runnables, and only while the
 * activity is alive and a listener exists. Errors are reported with the raw message but delivered
 * sanitized.
 */
package ad.loader;

import android.app.Activity;

import app.ads.bridge.StatsReporter;
import app.config.AppKeys;
import app.log.Logger;
import app.model.RemoteConfig;
import sdk.source.AdSource;
import sdk.util.ActivityChecker;
import app.util.StringCodec;

class InterstitialListener implements AdSource.InterstitialCallback
{
    final String slot;
    final String requestId;
    final AdLoader.InteractionListener listener;
    final Activity activity;
    /**
     * Used for message sanitizing and result reporting on errors.
     */
    final AdLoader loader;
    final RemoteConfig.Variant unit;

    InterstitialListener(AdLoader loader, String requestId, String slot, RemoteConfig.Variant unit, AdLoader.InteractionListener listener, Activity activity) {
        this.slot = slot;
        this.unit = unit;
        this.loader = loader;
        this.requestId = requestId;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onAdLoad() {
        Logger.info(AdLoader.getTag(), StringCodec.decode(""));
        StatsReporter.getInstance().reportEvent(requestId, AppKeys.INTERSTITIAL, slot, unit.getPlatformId(), unit.getId(), 6, 0, null);
        if (listener != null && ActivityChecker.isAlive(activity)) {
            activity.runOnUiThread(new InterstitialLoadTask(this));
        }
    }

    @Override
    public void onAdShow() {
        Logger.info(AdLoader.getTag(), StringCodec.decode(""));
        StatsReporter.getInstance().reportEvent(requestId, AppKeys.INTERSTITIAL, slot, unit.getPlatformId(), unit.getId(), 1, 0, null);
        if (listener != null && ActivityChecker.isAlive(activity)) {
            activity.runOnUiThread(new InterstitialShowTask(this));
        }
    }

    @Override
    public void onAdClick() {
        Logger.info(AdLoader.getTag(), StringCodec.decode(""));
        StatsReporter.getInstance().reportEvent(requestId, AppKeys.INTERSTITIAL, slot, unit.getPlatformId(), unit.getId(), 2, 0, null);
        if (listener != null && ActivityChecker.isAlive(activity)) {
            activity.runOnUiThread(new InterstitialClickTask(this));
        }
    }

    @Override
    public void onAdClose() {
        // Close is forwarded without a statistics event.
        Logger.info(AdLoader.getTag(), StringCodec.decode(""));
        if (listener != null && ActivityChecker.isAlive(activity)) {
            activity.runOnUiThread(new InterstitialCloseTask(this));
        }
    }

    @Override
    public void onError(int code, String message) {
        final String sanitized = loader.sanitizeMessage(message);
        Logger.info(AdLoader.getTag(), (StringCodec.decode("") + code + StringCodec.decode("") + sanitized));
        // reportResult also repeats nested codes from the raw message.
        loader.reportResult(AppKeys.INTERSTITIAL, slot, unit, requestId, code, message);
        StatsReporter.getInstance().reportEvent(requestId, AppKeys.INTERSTITIAL, slot, unit.getPlatformId(), unit.getId(), 4, code, message);
        if (listener != null && ActivityChecker.isAlive(activity)) {
            activity.runOnUiThread(new InterstitialErrorTask(this, code, sanitized));
        }
    }
}
