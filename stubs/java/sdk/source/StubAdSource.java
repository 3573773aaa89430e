package sdk.source;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ad.loader.AdLoader;
import app.model.RemoteConfig;
import app.util.HashUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad networks, not a real one: each ad is a plain placeholder, a solid coloured
 * box with the word AD, and the callbacks come as a network would send them. It has no ad for an
 * empty ad id and answers that with an error. Its rewarded ad answers later on the main looper
 * and bids the price that the config gives its variant.
 */
public class StubAdSource implements AdSource {

    public static final String PLATFORM_ID = "stub";
    public static final int NO_AD = 40001;
    public static final String NO_AD_MESSAGE = "no ad for an empty ad id";
    public static final long REWARD_DELAY_MS = 300;

    // Every rewarded ad loaded, so that a run can read its win and loss notices.
    public final List<RewardedAd> rewardedAds = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());

    private static TextView box(Activity activity, int color, float widthDp, float heightDp) {
        float density = activity.getResources().getDisplayMetrics().density;
        TextView box = new TextView(activity);
        box.setText("AD");
        box.setTextColor(Color.WHITE);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(color);
        box.setLayoutParams(new ViewGroup.LayoutParams((int) (widthDp * density), (int) (heightDp * density)));
        return box;
    }

    private static void remove(View view) {
        if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
    }

    private static Dialog dialog(Activity activity, View content, final Runnable onClose) {
        final Dialog dialog = new Dialog(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(content);
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        layout.addView(close);
        dialog.setContentView(layout);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                onClose.run();
            }
        });
        return dialog;
    }

    private static boolean hasAd(RemoteConfig.Variant unit) {
        return unit.getId() != null && !unit.getId().isEmpty();
    }

    @Override
    public void loadBanner(Activity activity, RemoteConfig.Variant unit, ViewGroup container, float widthDp, float heightDp, final BannerCallback callback) {
        if (!hasAd(unit)) {
            callback.onError(NO_AD, NO_AD_MESSAGE);
            return;
        }
        final TextView box = box(activity, Color.rgb(21, 101, 192), widthDp, heightDp);
        box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onAdClick();
            }
        });
        container.addView(box);
        callback.onAdLoad(new AdLoader.AdResult() {
            int reportedPrice;

            @Override
            public void reportPrice(int priceFen) {
                reportedPrice = priceFen;
            }

            @Override
            public void destroy() {
                remove(box);
            }
        });
        callback.onAdShow();
    }

    @Override
    public void loadInterstitial(Activity activity, RemoteConfig.Variant unit, float widthDp, final InterstitialCallback callback) {
        if (!hasAd(unit)) {
            callback.onError(NO_AD, NO_AD_MESSAGE);
            return;
        }
        TextView box = box(activity, Color.rgb(230, 81, 0), 300, 250);
        box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onAdClick();
            }
        });
        Dialog dialog = dialog(activity, box, new Runnable() {
            @Override
            public void run() {
                callback.onAdClose();
            }
        });
        callback.onAdLoad();
        dialog.show();
        callback.onAdShow();
    }

    @Override
    public void loadMultiple(final Activity activity, RemoteConfig.Variant unit, float widthDp, int count, final MultiCallback callback) {
        if (!hasAd(unit)) {
            callback.onError(null, NO_AD, NO_AD_MESSAGE);
            return;
        }
        List<AdLoader.NativeAd> ads = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            final String id = HashUtils.newUniqueId();
            final TextView box = box(activity, Color.rgb(46, 125, 50), 320, 120);
            box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onAdClick(id);
                }
            });
            ads.add(new AdLoader.NativeAd() {
                @Override
                public String getId() {
                    return id;
                }

                @Override
                public void showIn(ViewGroup container) {
                    container.addView(box);
                    callback.onAdShow(id);
                }

                @Override
                public void destroy() {
                    remove(box);
                }
            });
        }
        callback.onAdLoad(ads);
    }

    @Override
    public void loadRewarded(Activity activity, final RemoteConfig.Variant unit, final RewardCallback callback) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!hasAd(unit)) {
                    callback.onError(NO_AD, NO_AD_MESSAGE);
                    return;
                }
                RewardedAd ad = new RewardedAd(unit.getPrice(), callback);
                rewardedAds.add(ad);
                callback.onAdLoad(ad);
            }
        }, REWARD_DELAY_MS);
    }

    public static class RewardedAd implements BiddingAd {
        private final int price;
        private final RewardCallback callback;
        public int winPrice = -1;
        public int lossPrice = -1;
        public boolean shown;

        RewardedAd(int price, RewardCallback callback) {
            this.price = price;
            this.callback = callback;
        }

        @Override
        public int getECPM() {
            return price;
        }

        @Override
        public int getFallbackEcpm() {
            return 0;
        }

        @Override
        public void sendWinNotification(int price) {
            winPrice = price;
        }

        @Override
        public void sendLossNotification(int price, int reason, String winner) {
            lossPrice = price;
        }

        @Override
        public void show(Activity activity) {
            shown = true;
            TextView box = box(activity, Color.rgb(106, 27, 154), 320, 480);
            box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onAdClick();
                }
            });
            dialog(activity, box, new Runnable() {
                @Override
                public void run() {
                    callback.onAdClose();
                }
            }).show();
            callback.onAdShow();
            callback.onVideoCached();
            callback.onVideoComplete();
            callback.onReward();
        }
    }
}
