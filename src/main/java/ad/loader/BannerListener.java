/*
 * Takes one banner load's callbacks from an ad source, reports a statistics event for load, show,
 * click and error, and forwards each event to the app's SplashListener. Events reach the app on
 * the activity's UI thread through the Banner*Task runnables, and only while the activity is alive
 * and a listener exists. Errors are reported with the raw message but delivered sanitized.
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

class BannerListener implements AdSource.BannerCallback
{
    final String slot;
    final String requestId;
    final AdLoader.SplashListener listener;
    final Activity activity;
    /**
     * Used for message sanitizing and result reporting on errors.
     */
    final AdLoader loader;
    final RemoteConfig.Variant unit;

    BannerListener(AdLoader loader, String requestId, String slot, RemoteConfig.Variant unit, Activity activity, AdLoader.SplashListener listener) {
        this.slot = slot;
        this.unit = unit;
        this.loader = loader;
        this.requestId = requestId;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onAdLoad(AdLoader.AdResult result) {
        Logger.info(AdLoader.getTag(), StringCodec.decode(""));
        StatsReporter.getInstance().reportEvent(requestId, AppKeys.BANNER, slot, unit.getPlatformId(), unit.getId(), 6, 0, null);
        if (ActivityChecker.isAlive(activity)) {
            if (listener != null) {
                activity.runOnUiThread(new BannerLoadTask(this, result));
            }
        } else{
            result.destroy();
        }
    }

    @Override
    public void onAdShow() {
        Logger.info(AdLoader.getTag(), StringCodec.decode(""));
        StatsReporter.getInstance().reportEvent(requestId, AppKeys.BANNER, slot, unit.getPlatformId(), unit.getId(), 1, 0, null);
        if (listener != null && ActivityChecker.isAlive(activity)) {
            activity.runOnUiThread(new BannerShowTask(this));
        }
    }

    @Override
    public void onAdClick() {
        Logger.info(AdLoader.getTag(), StringCodec.decode(""));
        StatsReporter.getInstance().reportEvent(requestId, AppKeys.BANNER, slot, unit.getPlatformId(), unit.getId(), 2, 0, null);
        if (listener != null && ActivityChecker.isAlive(activity)) {
            activity.runOnUiThread(new BannerClickTask(this));
        }
    }

    @Override
    public void onAdClose() {
        // Close is forwarded without a statistics event.
        Logger.info(AdLoader.getTag(), StringCodec.decode(""));
        if (listener != null && ActivityChecker.isAlive(activity)) {
            activity.runOnUiThread(new BannerCloseTask(this));
        }
    }

    @Override
    public void onError(int code, String message) {
        final String sanitized = loader.sanitizeMessage(message);
        Logger.info(AdLoader.getTag(), (StringCodec.decode("") + code + StringCodec.decode("") + sanitized));
        // reportResult also repeats nested codes from the raw message.
        loader.reportResult(AppKeys.BANNER, slot, unit, requestId, code, message);
        StatsReporter.getInstance().reportEvent(requestId, AppKeys.BANNER, slot, unit.getPlatformId(), unit.getId(), 4, code, message);
        if (listener != null && ActivityChecker.isAlive(activity)) {
            activity.runOnUiThread(new BannerErrorTask(this, code, sanitized));
        }
    }
}
