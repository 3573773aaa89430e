/*
 * One shared instance holds the header map, a Gson codec and a pool of daemon threads. request and
 * send only shape the call on the caller's thread, as a query string or a JSON body, and pass it
 * to execute, which does the network work on the pool and hands the outcome to callback.deliver.
 * Headers apply to requests that copy them after they are added.
 */
package app.util;

import com.linkin.common.net.RequestParams;

import app.json.JsonCodec;
import app.net.ApiCallback;
import app.net.ApiRequest;
import app.net.ApiResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The app's HTTP client: each request runs on a background thread, carries the headers handed
 * to it, and ends in its callback with the JSON response parsed into the callback's type.
 */
public class ServiceLocator {

    private static final ServiceLocator instance = new ServiceLocator();

    /**
     * Concurrent, so addHeader may run while pool threads copy headers without a
     * ConcurrentModificationException; a name added twice keeps its last value, and a null name or
     * value throws NullPointerException.
     */
    private final Map<String, String> headers = new ConcurrentHashMap<>();
    private final JsonCodec jsonCodec = new JsonCodec();
    /**
     * A cached pool makes threads as needed and reuses idle ones; daemon threads keep an idle pool
     * from holding the process open.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        }
    });

    public static ServiceLocator getInstance() {
        return instance;
    }

    // The name is percent-encoded where HTTP's token syntax needs it.
    public void addHeader(String name, String value) {
        // URLEncoder form-encodes, so a space in the name becomes a plus sign; the value goes in
        // unchanged.
        headers.put(encode(name), value);
    }

    // GET with the params as the query.
    public <T> void request(String url, RequestParams params, ApiCallback<T> callback) {
        // Example: keys a and b with values "x y" and "1" give a=x+y&b=1, in the map's own order;
        // a null value becomes the text null.
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> pair : params.getParams().entrySet()) {
            query.append(query.length() == 0 ? "" : "&").append(encode(pair.getKey())).append('=').append(encode(String.valueOf(pair.getValue())));
        }
        execute("GET", url, query.toString(), null, callback);
    }

    // POST with the body as JSON.
    public <T> void send(String url, Object body, ApiCallback<T> callback) {
        // The body becomes JSON on the caller's thread, before the pool runs anything.
        execute("POST", url, null, jsonCodec.toJson(body), callback);
    }

    private <T> void execute(final String method, final String url, final String query, final String body, final ApiCallback<T> callback) {
        // Built before the hand-off so the same ApiRequest reaches the callback on either outcome.
        final ApiRequest request = new ApiRequest(method, url);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL raw = new URL(url);
                    // Rebuilding through URI quotes characters the path may not hold and makes the
                    // result ASCII; the given URL's user info, query and fragment are dropped, so
                    // parameters must come through query.
                    String address = new URI(raw.getProtocol(), null, raw.getHost(), raw.getPort(), raw.getPath(), null, null).toASCIIString();
                    // The query was already encoded by request, so it is appended as is.
                    if (query != null && !query.isEmpty()) address += "?" + query;
                    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestMethod(method);
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                    if (body != null) {
                        connection.setDoOutput(true);
                        // Set after the shared headers, so it replaces any Content-Type among
                        // them.
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        OutputStream out = connection.getOutputStream();
                        out.write(body.getBytes("UTF-8"));
                        out.close();
                    }
                    int code = connection.getResponseCode();
                    T parsed = null;
                    // Only a 2xx body is read, since other statuses can make getInputStream throw;
                    // those reach onSuccess with a null body, so callers must check the code.
                    if (code >= 200 && code < 300) {
                        // The target type is the callback's type argument; a callback without one
                        // gets Object.class, and Gson then builds plain maps and lists.
                        parsed = jsonCodec.fromJson(readAll(connection.getInputStream()), callback.getResponseType());
                    }
                    connection.disconnect();
                    callback.deliver(request, new ApiResult<T>(code, parsed), null);
                } catch (Throwable error) {
                    callback.deliver(request, null, error);
                }
            }
        });
    }

    /**
     * UTF-8 exists on every Java platform, so the checked exception is only rewrapped.
     */
    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Bytes are decoded only after all are read, so a character split across two 4096-byte
        // chunks stays whole.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
