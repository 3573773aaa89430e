/*
 * Registers one ad source, builds the provider from resources and starts AdLoader before creating
 * the WebView that exposes AdJsBridge.
 */
package com.lanvivik.wit_cloud_app;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import ad.loader.AdLoader;
import ad.loader.AdProvider;
import app.ads.bridge.AdJsBridge;
import sdk.source.AdSource;
import sdk.source.StubAdSource;

import java.util.HashMap;
import java.util.Map;

// The launcher: sets the ad layer going and shows the page with the ad bridge on it.
public class MainActivity extends Activity {

    /**
     * The page's JavaScript reaches the bridge by this name, and tests fetch it by the same name.
     */
    public static final String BRIDGE_NAME = "AdJsBridge";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Map<String, AdSource> sources = new HashMap<>();
        sources.put(StubAdSource.PLATFORM_ID, new StubAdSource());
        // AdProvider keeps only the application context, so handing it the activity does not hold
        // the activity.
        AdProvider provider = new AdProvider(this, getString(R.string.app_id), getString(R.string.app_key),
                getResources().getBoolean(R.bool.debug), sources);
        AdLoader.getInstance().init(this, provider);

        WebView webView = new WebView(this);
        // Without JavaScript the page could not call the bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new AdJsBridge(webView), BRIDGE_NAME);
        setContentView(webView);
    }
}
