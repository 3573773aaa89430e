/*
 * Every load method takes the activity, a Variant as the unit and a callback, plus what its format
 * needs: a container and a size in dp for banners, a width for interstitials and batches, and a
 * count for batches. Results and events come back only through the callback types declared here.
 */
package sdk.source;

import android.app.Activity;
import android.view.ViewGroup;

import ad.loader.AdLoader;
import app.model.RemoteConfig;

import java.util.List;

// An ad network adapter: loads the ads of a variant and tells how each one fares.
public interface AdSource {

    void loadBanner(Activity activity, RemoteConfig.Variant unit, ViewGroup container, float widthDp, float heightDp, BannerCallback callback);

    void loadInterstitial(Activity activity, RemoteConfig.Variant unit, float widthDp, InterstitialCallback callback);

    void loadMultiple(Activity activity, RemoteConfig.Variant unit, float widthDp, int count, MultiCallback callback);

    void loadRewarded(Activity activity, RemoteConfig.Variant unit, RewardCallback callback);

    interface BannerCallback {
        void onAdLoad(AdLoader.AdResult result);
        void onAdShow();
        void onAdClick();
        void onAdClose();
        void onError(int code, String message);
    }

    interface InterstitialCallback {
        void onAdLoad();
        void onAdShow();
        void onAdClick();
        void onAdClose();
        void onError(int code, String message);
    }

    /**
     * Each event names its ad id, so one callback can follow every ad of a batch.
     */
    interface MultiCallback {
        void onAdLoad(List<AdLoader.NativeAd> ads);
        void onAdShow(String adId);
        void onAdClick(String adId);
        void onAdClose(String adId);
        void onError(String adId, int code, String message);
    }

    interface RewardCallback {
        /**
         * The loaded ad is handed over, not shown; the caller shows it later through
         * show(activity).
         */
        void onAdLoad(BiddingAd ad);
        void onVideoCached();
        void onAdShow();
        void onReward();
        void onVideoComplete();
        void onAdClick();
        void onAdClose();
        void onError(int code, String message);
    }

    interface BaseAd {
        int getECPM();
        int getFallbackEcpm();
    }

    /**
     * Besides showing, the ad can be told it won at a price, or lost with a price, a reason code
     * and the winner's name.
     */
    interface BiddingAd extends BaseAd {
        void sendWinNotification(int price);
        void sendLossNotification(int price, int reason, String winner);
        void show(Activity activity);
    }
}
