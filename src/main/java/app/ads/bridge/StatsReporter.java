/*
 * Builds statistics payloads and posts them to a path under ChannelConfig's secondary base.
 * setEnvironment must run first, because every report reads the app key from it. reportAppStart
 * sends the package name, app name and an enabled flag under one event id. reportEvent sends
 * per-variant outcomes under another, and ConfigManager calls it when a lock is applied. Replies
 * are only logged; nothing is retried or returned to the caller.
 */
package app.ads.bridge;

import android.content.Context;

import ad.loader.AdProvider;
import app.log.Logger;
import app.model.ApiResponse;
import app.model.ReportRequest;
import app.net.ApiCallback;
import app.net.ApiRequest;
import app.net.ApiResult;
import app.util.DeviceInfo;
import app.util.PackageHelper;
import app.util.ServiceLocator;
import app.util.StringCodec;

import java.util.HashMap;
import java.util.Map;

public class StatsReporter {

    public static final String TAG = StringCodec.decode("=:+:3");
    /**
     * Two event ids passed to ReportRequest: the first for reportAppStart, the second for every
     * reportEvent.
     */
    public static final String INIT_EVENT = StringCodec.decode("knnnnn");
    public static final String REPORT_EVENT = StringCodec.decode("knnnnf");

    public AdProvider environment;

    public static StatsReporter getInstance() {
        return StatsReporterHolder.getInstance();
    }

    public void setEnvironment(AdProvider environment) {
        this.environment = environment;
    }

    public void reportAppStart(Context context) {
        Map<String, Object> params = new HashMap<>();
        params.put(StringCodec.decode("8"), StringCodec.decode("=:"));
        // Sent as 1 or 0 rather than a boolean.
        params.put(StringCodec.decode("5+U0+*=22"), PackageHelper.isEnabled(context) ? 1 : 0);
        params.put(StringCodec.decode("0"), DeviceInfo.getAppName(context));
        params.put(StringCodec.decode("."), context.getPackageName());
        ReportRequest request = new ReportRequest(INIT_EVENT, environment.getAppKey(), params);
        postReport(request);
    }

    /**
     * The fixed fields go in under short keys. extras must alternate a String key and a value.
     * Extras are written after the fixed fields, so a repeated key replaces the fixed value.
     */
    public void reportEvent(String requestId, String adType, String spaceId, String platformId, String variantId, int eventType, int status, String statusDetail, Object... extras) {

        Map<String, Object> params = new HashMap<>();
        params.put(StringCodec.decode("5"), requestId);
        params.put(StringCodec.decode("*"), adType);
        params.put(StringCodec.decode(")"), spaceId);
        params.put(StringCodec.decode("("), platformId);
        params.put(StringCodec.decode("()"), variantId);
        params.put(StringCodec.decode("9"), eventType);
        params.put(StringCodec.decode(";"), status);
        params.put(StringCodec.decode("1"), statusDetail);

        // Extras come as key/value pairs.
        for (int i = 0; i < extras.length; i += 2) {
            // An odd number of extras throws ArrayIndexOutOfBoundsException on the last key, and a
            // non-String key throws ClassCastException.
            params.put((String) extras[i], extras[i + 1]);
        }

        ReportRequest request = new ReportRequest(REPORT_EVENT, environment.getAppKey(), params);
        postReport(request);
    }

    public final void postReport(ReportRequest request) {

        // Uses the secondary base, which also depends on ChannelConfig being initialised before
        // any report is sent.
        String url = ChannelConfig.getInstance().getSecondaryValue() + StringCodec.decode("o:=*=q,9./,*o,9./,*Z=*=o).2/=:");
        ServiceLocator.getInstance().send(url, request, new ApiCallback<ApiResponse>(true) {
            @Override
            public void onSuccess(ApiRequest apiRequest, ApiResult<ApiResponse> apiResult) {
                // Failed status, empty body and non-zero body code are each logged with their
                // details; success is silent.
                if (!apiResult.isSuccess()) {
                    Logger.warn(getTag(), StringCodec.decode(";/:9a") + apiResult.getCode());
                } else if (apiResult.getBody() == null) {
                    Logger.warn(getTag(), StringCodec.decode("</:%a0)22"));
                } else if (apiResult.getBody().getCode() != 0) {
                    Logger.warn(getTag(), StringCodec.decode("9,,[/:9a") + apiResult.getBody().getCode() + StringCodec.decode("~9,,Q+7a") + apiResult.getBody().getMessage());
                }
            }

            @Override
            public void onFailure(ApiRequest apiRequest, Throwable throwable) {
                Logger.warn(getTag(), throwable.getMessage());
            }
        });
    }

    public static String getTag() {
        return TAG;
    }

    public static class StatsReporterHolder {
        public static StatsReporter instance = new StatsReporter();

        public static StatsReporter getInstance() {
            return instance;
        }
    }
}
