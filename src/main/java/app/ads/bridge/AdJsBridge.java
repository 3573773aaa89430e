/*
 * Bridges a page in a WebView to the AdLoader SDK so script can read app and device identifiers,
 * encrypt or decrypt text, and load, show or remove reward-video, banner, native and interstitial
 * ads. Each ad entry point runs on the JavaScript bridge thread, checks readiness there, then
 * posts the real work to the Activity's UI thread. Banner and native ads and their RelativeLayout
 * containers are cached in four static maps keyed by the ad id from the page's parameters, so
 * every bridge instance shares them. SDK events are turned into small JSON objects and passed back
 * through Callback.progress for intermediate events and Callback.complete for errors and closes.
 */
package app.ads.bridge;

import android.app.Activity;
import android.graphics.Color;
import android.util.Base64;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import ad.loader.AdLoader;
import ad.loader.AdLoader.AdResult;
import ad.loader.AdLoader.InteractionListener;
import ad.loader.AdLoader.LoadListener;
import ad.loader.AdLoader.NativeAd;
import ad.loader.AdLoader.NativeListener;
import ad.loader.AdLoader.SplashListener;
import ad.loader.AdProvider;

import app.util.DeviceUtil;
import app.util.ScreenUtil;
import app.util.StringCodec;

import security.crypto.CryptoUtil;

import app.jsbridge.Callback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hosting WebView must have been created with an Activity context, because every ad path casts
 * webView.getContext() to Activity and calls runOnUiThread or reads its window.
 */
public class AdJsBridge{
    /**
     * Loaded banner ads by requested ad id; an entry appears only after the SDK reports a load in
     * requestBanner, and showBanner uses its presence to skip a new request.
     */
    public static final Map<String,AdResult> bannerAds = new HashMap<>(1);
    /**
     * Loaded native ads by requested ad id, filled by requestNative and checked by showNative in
     * the same way as bannerAds.
     */
    public static final Map<String,NativeAd> nativeAds = new HashMap<>(1);
    /**
     * Banner containers by ad id; removeBanner only detaches a container and keeps it here, so a
     * later showBanner reuses it, while destroyAllBanner clears the map.
     */
    public static final Map<String,RelativeLayout> bannerLayouts = new HashMap<>(1);
    /**
     * Native containers by ad id; new ones get a white background and, like banner containers,
     * stay cached after removeNative detaches them.
     */
    public static final Map<String,RelativeLayout> nativeLayouts = new HashMap<>(1);

    /**
     * Shared reply for calls made while AdLoader is not ready; the same instance is handed to
     * every such callback, so any change to it is seen by all later failures.
     */
    public static final JSONObject errorResult = new JSONObject();
    /**
     * Set from script by setReferer and held statically, so the last value written by any bridge
     * instance wins.
     */
    public static String referer;
    public final WebView webView;

    static {
        // Fills errorResult once when the class loads, with -1 under one of its keys; a
        // JSONException is only printed, leaving whatever entries were already added.
        try {
            errorResult.put(StringCodec.decode("9(90*"), StringCodec.decode("/0Y,,/,"));
            errorResult.put(StringCodec.decode(";/:9"), -1);
            errorResult.put(StringCodec.decode("19++=79"), StringCodec.decode("\u9abe\ua21f\uac54KZS"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The WebView supplies the context for device lookups and the Activity used for all UI work.
     */
    public AdJsBridge(WebView webView){
        this.webView = webView;
    }

    /**
     * The argument is ignored; every bridge method takes one Object so script can call each with a
     * single parameter.
     */
    @JavascriptInterface
    public int getVersionCode(Object arg){
        return AdLoader.getVersionCode();
    }

    @JavascriptInterface
    public String getVersionName(Object obj) {
        return AdLoader.getVersionName();
    }

    /**
     * Reads the id through DeviceUtil using the WebView's context, on the bridge thread the call
     * arrives on.
     */
    @JavascriptInterface
    public String getDeviceId(Object obj) {
        return DeviceUtil.getDeviceId(this.webView.getContext());
    }

    /**
     * Returns null when AdLoader has no provider yet, so script must handle a missing value.
     */
    @JavascriptInterface
    public String getAppId(Object params){
        AdProvider adProvider = AdLoader.getInstance().getProvider();
        String appId = null;
        if (adProvider != null) {
            appId = adProvider.getAppId();
        }
        return appId;
    }

    /**
     * A Java null or the text "null" clears the user id, a String sets it, and any other type
     * leaves it unchanged; for example a number 5 prints as "5" but is not a String, so nothing
     * happens.
     */
    @JavascriptInterface
    public void setUserId(Object params) {
        if (params == null) {
            AdLoader.getInstance().setUserId(null);
            return;
        }
        String userId = params.toString();
        if ("null".equals(userId)) {
            AdLoader.getInstance().setUserId(null);
        } else if (params instanceof String) {
            AdLoader.getInstance().setUserId(userId);
        }
    }

    @JavascriptInterface
    public String getUserId(Object params){
        AdProvider adProvider = AdLoader.getInstance().getProvider();
        String userId = null;
        if (adProvider != null) {
            userId = adProvider.getUserId();
        }
        return userId;
    }

    /**
     * The cast throws ClassCastException when script passes something other than a String or null.
     */
    @JavascriptInterface
    public void setReferer(Object params) {
        referer = (String) params;
    }

    /**
     * The input's bytes, taken in the platform default charset, are Base64-encoded without line
     * breaks, that text goes to CryptoUtil.encrypt, and the resulting bytes are Base64-encoded
     * again for return to script.
     */
    @JavascriptInterface
    public String encrypt(Object params) {
        return Base64.encodeToString(CryptoUtil.encrypt(Base64.encodeToString(((String) params).getBytes(), Base64.NO_WRAP)), Base64.NO_WRAP);
    }

    /**
     * Expects no-wrap Base64 text from script, decodes it to bytes, and returns whatever
     * CryptoUtil.decrypt produces from them.
     */
    @JavascriptInterface
    public String decrypt(Object params){
        return CryptoUtil.decrypt(Base64.decode((String) params,Base64.NO_WRAP));
    }

    /**
     * Any Throwable from AdLoader, including one thrown before it is set up, is reported as not
     * ready instead of reaching script; the parameter is not used.
     */
    @JavascriptInterface
    public boolean isWorking(Object params){
        try {
            return AdLoader.getInstance().isReady();
        }catch (Throwable ignore){
            return false;
        }
    }

    /**
     * The readiness check runs on the calling thread so a not-ready reply is immediate; only a
     * ready call is posted to the UI thread, where the SDK and view work happen.
     */
    @JavascriptInterface
    public void showRewardVideoAd(final Object params, final Callback<JSONObject> callback){
        if(!isWorking(params)){
            callback.complete(errorResult);
            return;
        }
        ((Activity)webView.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showRewardVideo(params,callback);
            }
        });
    }

    /**
     * Same guard-then-post pattern as showRewardVideoAd; the banner is attached to the screen and
     * requested only when no loaded ad is cached for its id.
     */
    @JavascriptInterface
    public void showBannerAd(final Object params,final Callback<JSONObject> callback){
        if(!isWorking(params)){
            callback.complete(errorResult);
            return;
        }
        ((Activity) webView.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showBanner(params,callback);
            }
        });
    }

    /**
     * Unlike showBannerAd, this prepares the container without adding it to the screen and always
     * issues a new request.
     */
    @JavascriptInterface
    public void loadBannerAd(final Object params,final Callback<JSONObject> callback){
        if(!isWorking(params)){
            callback.complete(errorResult);
            return;
        }
        ((Activity) webView.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadBanner(params,callback);
            }
        });
    }

    /**
     * Loads a native ad into a cached, off-screen container at a width the page supplies.
     */
    @JavascriptInterface
    public void loadNativeAd(final Object params,final Callback<JSONObject> callback){
        if(!isWorking(params)){
            callback.complete(errorResult);
            return;
        }
        ((Activity) webView.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadNative(params,callback);
            }
        });
    }

    /**
     * Attaches the native container to the screen and requests an ad only when none is cached for
     * the id.
     */
    @JavascriptInterface
    public void showNativeAd(final Object params,final Callback<JSONObject> callback){
        if(!isWorking(params)){
            callback.complete(errorResult);
            return;
        }
        // The Activity is resolved before posting; the posted Runnable only captures the
        // parameters and callback.
        Activity activity = (Activity) webView.getContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showNative(params,callback);
            }
        });
    }

    /**
     * Despite the name, the posted work is loadInterstitial, which asks AdLoader to show the
     * interstitial straight away.
     */
    @JavascriptInterface
    public void showInterstitialAd(final Object params,final Callback<JSONObject> callback){
        if(!isWorking(params)){
            callback.complete(errorResult);
            return;
        }
        Activity activity = (Activity) webView.getContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadInterstitial(params,callback);
            }
        });
    }

    /**
     * No callback exists here, so a not-ready state is silently ignored.
     */
    @JavascriptInterface
    public void destroyBannerAd(final Object params){
        if(!isWorking(params)){
            return;
        }
        Activity activity = (Activity) webView.getContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeBanner(params);
            }
        });
    }

    /**
     * Like destroyBannerAd, does nothing when not ready and otherwise removes the ad on the UI
     * thread.
     */
    @JavascriptInterface
    public void destroyNativeAd(final Object params){
        if(!isWorking(params)){
            return;
        }
        Activity activity = (Activity) webView.getContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeNative(params);
            }
        });
    }

    /**
     * Returns the live static map rather than a copy, so changes by the caller affect this class's
     * cache.
     */
    public static Map getBannerAds() {
        return bannerAds;
    }

    public static Map getNativeAds() {
        return nativeAds;
    }

    /**
     * Detaching views must happen on the UI thread, so callers need to be on it; ads are destroyed
     * first, then every container is pulled from its parent, and only then are both maps cleared
     * so no iteration sees a changing map.
     */
    public static void destroyAllBanner() {
        Set<String> bannerAdKeys = bannerAds.keySet();
        for (String adId: bannerAdKeys){
            AdResult ad = bannerAds.get(adId);
            if(ad != null){
                ad.destroy();
            }
        }
        // Every container, attached or not, is visited; those with no parent are skipped because
        // there is nothing to remove them from.
        Set<String> bannerLayoutsKeys = bannerLayouts.keySet();
        for (String adId: bannerLayoutsKeys){
            RelativeLayout layout = bannerLayouts.get(adId);
            if(layout != null && layout.getParent() != null){
                ((ViewGroup)layout.getParent()).removeView(layout);
            }
        }
        bannerAds.clear();
        bannerLayouts.clear();
    }

    /**
     * Same steps as destroyAllBanner for native ads and their containers, also required to run on
     * the UI thread.
     */
    public static void destroyAllNative() {
        Set<String> nativeAdKeys = nativeAds.keySet();
        for (String adId: nativeAdKeys){
            NativeAd ad = nativeAds.get(adId);
            if(ad != null){
                ad.destroy();
            }
        }
        Set<String> nativeLayoutsKeys = nativeLayouts.keySet();
        for (String adId: nativeLayoutsKeys){
            RelativeLayout layout = nativeLayouts.get(adId);
            if(layout != null && layout.getParent() != null){
                ((ViewGroup)layout.getParent()).removeView(layout);
            }
        }
        nativeAds.clear();
        nativeLayouts.clear();
    }

    /**
     * Runs on the UI thread; params must be a JSONObject or the cast throws.
     */
    private void showRewardVideo(final Object params,final Callback<JSONObject> callback){
        JSONObject adParamsObject = (JSONObject) params;
        // optString gives an empty string when the key is absent, and that value is passed to the
        // SDK unchanged.
        String adId = adParamsObject.optString(StringCodec.decode(")05*U:"));
        Activity activity = (Activity) webView.getContext();
        // Requests the ad through AdLoader.showSplash with the flag false; each listener method
        // below sends a JSON object holding the reported ad id and an event value, with errors
        // also adding the code and message.
        AdLoader.getInstance().showSplash(activity, adId, false, new LoadListener() {
            @Override
            public void onAdLoad(String adId) {
                JSONObject r = new JSONObject();
                try {
                    r.put(StringCodec.decode("5:"), adId);
                    r.put(StringCodec.decode("9(90*"), StringCodec.decode("/0]:R/=:"));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                // Load, cache, show, reward, video-complete and click events are reported through
                // progress, so script may receive several of them for one request.
                callback.progress(r);
            }

            @Override
            public void onError(String adId, int code, String msg) {

                JSONObject r = new JSONObject();
                try {
                    r.put(StringCodec.decode("5:"), adId);
                    r.put(StringCodec.decode("9(90*"), StringCodec.decode("/0Y,,/,"));
                    r.put(StringCodec.decode(";/:9"), code);
                    r.put(StringCodec.decode("19++=79"), msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // An error ends the exchange through complete, as does a close further down.
                callback.complete(r);
            }

            // This and the later methods have no override marker, so they only receive events if
            // LoadListener declares matching methods.
            public void onVideoCached(String adId) {
                JSONObject r = new JSONObject();
                try {
                    r.put(StringCodec.decode("5:"), adId);
                    r.put(StringCodec.decode("9(90*"), StringCodec.decode("/0H5:9/[=;69:"));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                callback.progress(r);
            }

            public void onAdShow(String adId) {
                JSONObject r = new JSONObject();
                try {
                    r.put(StringCodec.decode("5:"), adId);
                    r.put(StringCodec.decode("9(90*"), StringCodec.decode("/0]:K6/'"));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                callback.progress(r);
            }

            public void onReward(String adId) {
                JSONObject r = new JSONObject();
                try {
                    r.put(StringCodec.decode("5:"), adId);
                    r.put(StringCodec.decode("9(90*"), StringCodec.decode("/0L9'=,:"));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                callback.progress(r);
            }

            public void onVideoComplete(String adId) {
                JSONObject r = new JSONObject();
                try {
                    r.put(StringCodec.decode("5:"), adId);
                    r.put(StringCodec.decode("9(90*"), StringCodec.decode("/0H5:9/[/1.29*9"));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                callback.progress(r);
            }

            public void onAdClose(String adId) {
                JSONObject r = new JSONObject();
                try {
                    r.put(StringCodec.decode("5:"), adId);
                    r.put(StringCodec.decode("9(90*"), StringCodec.decode("/0]:[2/+9"));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                // Closing the ad is the normal end of the exchange and goes through complete.
                callback.complete(r);
            }

            public void onAdClick(String adId) {
                JSONObject r = new JSONObject();
                try {
                    r.put(StringCodec.decode("5:"), adId);
                    r.put(StringCodec.decode("9(90*"), StringCodec.decode("/0]:[25;3"));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                callback.progress(r);
            }
        });
    }

    /**
     * Reuses or creates the banner container, moves it to the content view at the requested edge
     * with the given margins, and requests an ad only if none is cached for the id.
     */
    private void showBanner(Object params, final Callback<JSONObject> callback) {
        JSONObject adParamsObject = (JSONObject) params;
        String adId = adParamsObject.optString(StringCodec.decode(")05*U:"));
        String location = adParamsObject.optString(StringCodec.decode("2=%/)*"));
        // top is true when the decoded text ends with the location string; otherwise the banner
        // goes to the bottom.
        final boolean top = StringCodec.decode("*/.").endsWith(location);
        // Margins are read by position as left, top, right, bottom, and optInt gives 0 for any
        // missing entry, so an absent array means no margins.
        JSONArray margins = adParamsObject.optJSONArray(StringCodec.decode("1=,750+"));
        if (margins == null) margins = new JSONArray();

        Activity activity = (Activity)webView.getContext();

        // A new container is registered before any request, so requestBanner's later callback and
        // removeBanner can find it by the same id.
        RelativeLayout bannerLayout = bannerLayouts.get(adId);
        if(bannerLayout == null){
            bannerLayout = new RelativeLayout(activity);
            bannerLayouts.put(adId,bannerLayout);
        }else if(bannerLayout.getChildCount() == 0){
            bannerAds.remove(adId);
        }
        // A view that still has a parent cannot be added to another, so the container is detached
        // before being re-added.
        ViewGroup bannerParent = (ViewGroup)bannerLayout.getParent();
        if(bannerParent != null){
            bannerParent.removeView(bannerLayout);
        }
        // Banners are placed over the Activity's content frame, not inside the WebView, so they
        // stay put while the page scrolls.
        FrameLayout contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        // The container wraps its content and is centred horizontally against the top or bottom
        // edge.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, (top ? Gravity.TOP : Gravity.BOTTOM) | Gravity.CENTER_HORIZONTAL);
        // For example [10, 0, 10, 20] leaves 10 px on each side and lifts a bottom banner 20 px.
        layoutParams.setMargins(margins.optInt(0), margins.optInt(1), margins.optInt(2), margins.optInt(3));
        contentView.addView(bannerLayout,layoutParams);
        // A cached ad stays in the reused container, so only a missing entry triggers a request.
        AdResult oldAd = bannerAds.get(adId);
        if(oldAd == null){
            requestBanner(activity, adId, margins, bannerLayout, callback);
        }
    }

    /**
     * Destroys and forgets the ad but only detaches the container, which remains in bannerLayouts
     * for reuse by a later showBanner.
     */
    private void removeBanner(Object params){
        JSONObject adParamsObject = (JSONObject) params;
        String adId = adParamsObject.optString(StringCodec.decode(")05*U:"));
        AdResult bannerAd = bannerAds.get(adId);
        if(bannerAd != null){
            bannerAd.destroy();
            bannerAds.remove(adId);
        }
        // A container that exists but is not attached is left as it is.
        RelativeLayout bannerLayout = bannerLayouts.get(adId);
        if(bannerLayout != null){
            if(bannerLayout.getParent() != null){
                ((ViewGroup)bannerLayout.getParent()).removeView(bannerLayout);
            }
        }
    }

    /**
     * Same as removeBanner for native ads: the ad is destroyed and dropped, while the container is
     * only detached and kept.
     */
    private void removeNative(Object params){
        JSONObject adParamsObject = (JSONObject) params;
        String adId = adParamsObject.optString(StringCodec.decode(")05*U:"));
        NativeAd nativeAd = nativeAds.get(adId);
        if(nativeAd != null){
            nativeAd.destroy();
            nativeAds.remove(adId);
        }
        RelativeLayout nativeLayout = nativeLayouts.get(adId);
        if(nativeLayout != null){
            if(nativeLayout.getParent() != null){
                ((ViewGroup)nativeLayout.getParent()).removeView(nativeLayout);
            }
        }
    }

    /**
     * Follows showBanner's placement steps, but creates white containers and sizes the request
     * from the screen width less the side margins.
     */
    private void showNative(Object params, final Callback<JSONObject> callback) {
        JSONObject adParamsObject = (JSONObject) params;
        String adId = adParamsObject.optString(StringCodec.decode(")05*U:"));
        String location = adParamsObject.optString(StringCodec.decode("2=%/)*"));
        final boolean top = StringCodec.decode("*/.").endsWith(location);
        JSONArray margins = adParamsObject.optJSONArray(StringCodec.decode("1=,750+"));
        if (margins == null) margins = new JSONArray();

        Activity activity = (Activity)webView.getContext();

        // New containers are white and registered before the request so requestNative can fill the
        // same instance.
        RelativeLayout nativeLayout = nativeLayouts.get(adId);
        if(nativeLayout == null){
            nativeLayout = new RelativeLayout(activity);
            nativeLayout.setBackgroundColor(Color.WHITE);
            nativeLayouts.put(adId,nativeLayout);
        }else if(nativeLayout.getChildCount() == 0){
            nativeAds.remove(adId);
        }
        ViewGroup nativeParent = (ViewGroup)nativeLayout.getParent();
        if(nativeParent != null){
            nativeParent.removeView(nativeLayout);
        }
        FrameLayout contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, (top ? Gravity.TOP : Gravity.BOTTOM) | Gravity.CENTER_HORIZONTAL);
        layoutParams.setMargins(margins.optInt(0), margins.optInt(1), margins.optInt(2), margins.optInt(3));
        contentView.addView(nativeLayout,layoutParams);
        NativeAd oldAd = nativeAds.get(adId);
        // Only a missing cached ad leads to a request; a reused filled container keeps showing its
        // existing ad.
        if(oldAd == null){
            // Screen width in pixels minus the left and right margins, e.g. 1080 - 20 - 20 = 1040
            // px, which is then converted by ScreenUtil.pxToDp for the request.
            float bannerWidth = ScreenUtil.getScreenWidth(activity) - margins.optInt(0) - margins.optInt(2);
            bannerWidth = ScreenUtil.pxToDp(activity,bannerWidth);
            requestNative(activity, adId, nativeLayout, bannerWidth, callback);
        }
    }

    /**
     * Reads only the id and margins, because nothing is placed on screen; the margins are used
     * just to size the request.
     */
    private void loadBanner(Object params,final Callback<JSONObject> callback){
        JSONObject adParamsObject = (JSONObject) params;
        String adId = adParamsObject.optString(StringCodec.decode(")05*U:"));
        JSONArray margins = adParamsObject.optJSONArray(StringCodec.decode("1=,750+"));
        if (margins == null) margins = new JSONArray();

        Activity activity = (Activity)webView.getContext();

        RelativeLayout bannerLayout = bannerLayouts.get(adId);
        if(bannerLayout == null){
            bannerLayout = new RelativeLayout(activity);
            bannerLayouts.put(adId,bannerLayout);
        }
        // Always requests, even when an ad for this id is already cached; a successful load
        // replaces the map entry.
        requestBanner(activity, adId, margins, bannerLayout, callback);
    }

    /**
     * Prepares the native container off screen and requests an ad at a width supplied by the page.
     */
    private void loadNative(Object params,final Callback<JSONObject> callback){
        JSONObject adParamsObject = (JSONObject) params;
        String adId = adParamsObject.optString(StringCodec.decode(")05*U:"));
        // optDouble gives NaN when the key is absent or not numeric, and that value goes on
        // through the float cast to pxToDp unchanged.
        double width = adParamsObject.optDouble(StringCodec.decode("'5:*6"));

        Activity activity = (Activity) webView.getContext();

        RelativeLayout nativeLayout = nativeLayouts.get(adId);
        if(nativeLayout == null){
            nativeLayout = new RelativeLayout(activity);
            nativeLayout.setBackgroundColor(Color.WHITE);
            nativeLayouts.put(adId,nativeLayout);
        }
        // The page's width is treated as pixels and converted before the request.
        float scaledWidth = ScreenUtil.pxToDp(activity,(float)width);
        requestNative(activity, adId, nativeLayout, scaledWidth, callback);
    }

    /**
     * Shows an interstitial sized from the screen width; its events are relayed like the other
     * ads, but nothing is cached in the static maps.
     */
    private void loadInterstitial(Object params,final Callback<JSONObject> callback){
        JSONObject adParamsObject = (JSONObject) params;
        String adId = adParamsObject.optString(StringCodec.decode(")05*U:"));
        Activity activity = (Activity) webView.getContext();
        // Screen width in pixels, converted to dp on the next line.
        int screenWidth = ScreenUtil.getScreenWidth(activity);
        // The width is the screen width in dp minus 100, e.g. a 360 dp screen gives 260 dp.
        float width = ScreenUtil.pxToDp(activity,screenWidth) - 100.0f;
        AdLoader.getInstance().showInterstitial(activity, adId, width, new InteractionListener() {
            @Override
            public void onAdLoad(String adId) {
                JSONObject r = new JSONObject();
                try {
                    r.put(StringCodec.decode("5:"), adId);
                    r.put(StringCodec.decode("9(90*"), StringCodec.decode("/0]:R/=:"));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                callback.progress(r);
            }

            @Override
            public void onAdClose(String adId) {
                JSONObject r = new JSONObject();
                try {
                    r.put(StringCodec.decode("5:"), adId);
                    r.put(StringCodec.decode("9(90*"), StringCodec.decode("/0]:[2/+9"));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                // Close and error end the exchange through complete; load, click and show are sent
                // through progress.
                callback.complete(r);
            }

            @Override
            public void onAdClick(String adId) {
                JSONObject r = new JSONObject();
                try {
                    r.put(StringCodec.decode("5:"), adId);
                    r.put(StringCodec.decode("9(90*"), StringCodec.decode("/0]:[25;3"));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                callback.progress(r);
            }

            @Override
            public void onError(String adId, int code, String msg) {
                JSONObject r = new JSONObject();
                try {
                    r.put(StringCodec.decode("5:"), adId);
                    r.put(StringCodec.decode("9(90*"), StringCodec.decode("/0Y,,/,"));
                    r.put(StringCodec.decode(";/:9"), code);
                    r.put(StringCodec.decode("19++=79"), msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.complete(r);
            }

            @Override
            public void onAdShow(String adId) {
                JSONObject r = new JSONObject();
                try {
                    r.put(StringCodec.decode("5:"), adId);
                    r.put(StringCodec.decode("9(90*"), StringCodec.decode("/0]:K6/'"));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                callback.progress(r);
            }
        });
    }

    /**
     * Shared by showBanner and loadBanner; the banner is rendered into the given container, and
     * its result is cached only after the SDK reports a load.
     */
    private void requestBanner(final Activity activity, final String adId, JSONArray margins, final RelativeLayout layout, final Callback<JSONObject> callback ) {
        // Width in pixels is the screen width less the left and right margins, converted to dp on
        // the next line.
        float scaledWidth = ScreenUtil.getScreenWidth(activity) - margins.optInt(0) - margins.optInt(2);
        scaledWidth = ScreenUtil.pxToDp(activity,scaledWidth);
        // Height is width / 6.4, so a 320 dp wide request asks for a 50 dp tall banner.
        AdLoader.getInstance().showBanner(activity,adId, layout, scaledWidth, scaledWidth / 6.4f, new SplashListener() {
            @Override
            public void onAdLoad(String loadedId, AdResult result) {
                JSONObject r = new JSONObject();
                try {
                    r.put(StringCodec.decode("5:"), loadedId);
                    r.put(StringCodec.decode("9(90*"), StringCodec.decode("/0]:R/=:"));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                callback.progress(r);
                // Passes 30 to the loaded result before it is cached.
                result.reportPrice(30);
                // The cache key is the requested adId captured from the outer call, while the JSON
                // above reports the id the SDK passed in, and the two may differ.
                bannerAds.put(adId,result);
            }

            @Override
            public void onError(String adId, int code, String msg) {
                JSONObject r = new JSONObject();
                try {
                    r.put(StringCodec.decode("5:"), adId);
                    r.put(StringCodec.decode("9(90*"), StringCodec.decode("/0Y,,/,"));
                    r.put(StringCodec.decode(";/:9"), code);
                    r.put(StringCodec.decode("19++=79"), msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.complete(r);
            }

            @Override
            public void onAdClose(String adId) {
                JSONObject r = new JSONObject();
                try {
                    r.put(StringCodec.decode("5:"), adId);
                    r.put(StringCodec.decode("9(90*"), StringCodec.decode("/0]:[2/+9"));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                callback.complete(r);
            }

            @Override
            public void onAdClick(String adId) {
                JSONObject r = new JSONObject();
                try {
                    r.put(StringCodec.decode("5:"), adId);
                    r.put(StringCodec.decode("9(90*"), StringCodec.decode("/0]:[25;3"));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                callback.progress(r);
            }

            @Override
            public void onAdShow(String adId) {
                JSONObject r = new JSONObject();
                try {
                    r.put(StringCodec.decode("5:"), adId);
                    r.put(StringCodec.decode("9(90*"), StringCodec.decode("/0]:K6/'"));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                callback.progress(r);
            }
        });
    }

    /**
     * Asks AdLoader for one native ad at the given width, shows the first one returned in the
     * container, and caches it under the requested id.
     */
    private void requestNative(final Activity activity, final String adId, final RelativeLayout layout, float width, final Callback<JSONObject> callback ) {
        // The 1 is the requested count, matching the use of only the first list item below.
        AdLoader.getInstance().loadNative(activity,adId,width,1,new NativeListener() {
            @Override
            public void onAdLoad(List<NativeAd> list) {
                // A null or empty list returns without calling the callback at all, so script gets
                // no reply for that load.
                if (list == null || list.size() == 0){
                    return;
                }
                // Only the first ad is used; any extra items are neither shown nor cached.
                NativeAd nativeAd = list.get(0);
                nativeAd.showIn(layout);
                // Caching after showIn means showNative later finds the ad and its filled
                // container and skips a new request.
                nativeAds.put(adId,nativeAd);
                JSONObject r = new JSONObject();
                try {
                    // The reported id comes from the ad object, while the cache key is the id that
                    // was requested.
                    r.put(StringCodec.decode("5:"), nativeAd.getId());
                    r.put(StringCodec.decode("9(90*"), StringCodec.decode("/0]:R/=:"));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                callback.progress(r);
            }

            @Override
            public void onError(String adId, int code, String msg) {
                JSONObject r = new JSONObject();
                try {
                    r.put(StringCodec.decode("5:"), adId);
                    r.put(StringCodec.decode("9(90*"), StringCodec.decode("/0Y,,/,"));
                    r.put(StringCodec.decode(";/:9"), code);
                    r.put(StringCodec.decode("19++=79"), msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.complete(r);
            }

            @Override
            public void onAdClose(String adId) {
                JSONObject r = new JSONObject();
                try {
                    r.put(StringCodec.decode("5:"), adId);
                    r.put(StringCodec.decode("9(90*"), StringCodec.decode("/0]:[2/+9"));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                callback.complete(r);
            }

            @Override
            public void onAdClick(String adId) {
                JSONObject r = new JSONObject();
                try {
                    r.put(StringCodec.decode("5:"), adId);
                    r.put(StringCodec.decode("9(90*"), StringCodec.decode("/0]:[25;3"));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                callback.progress(r);
            }

            @Override
            public void onAdShow(String adId) {
                JSONObject r = new JSONObject();
                try {
                    r.put(StringCodec.decode("5:"), adId);
                    r.put(StringCodec.decode("9(90*"), StringCodec.decode("/0]:K6/'"));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                callback.progress(r);
            }
        });
    }
}
