package stub.server;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lanvivik.wit_cloud_app.MainActivity;
import com.lanvivik.wit_cloud_app.R;

import app.ads.bridge.AdJsBridge;
import app.jsbridge.Callback;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the page's part, with no JavaScript engine: starts the stub config and report server at
 * the app's server setting, starts MainActivity as Android does, waits until the bridge says
 * isWorking, then makes the bridge calls it is given, one a line as {@code method [JSON params]},
 * from the file named by -Dcalls=FILE or the lines of -Dcall="...". It prints every value
 * returned, every progress and complete payload, and at the end the reports the server received.
 */
@RunWith(RobolectricTestRunner.class)
public class PageExample {

    @Test
    public void playThePage() throws Exception {
        String serverUrl = RuntimeEnvironment.getApplication().getString(R.string.server_url);
        ConfigServer server = new ConfigServer(serverUrl, new File("stubs/data"));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            AdJsBridge bridge = (AdJsBridge) shadowOf(webView).getJavascriptInterface(MainActivity.BRIDGE_NAME);
            for (int i = 0; i < 100 && !bridge.isWorking(null); i++) settle(0);
            System.out.println("isWorking: " + bridge.isWorking(null));

            for (String line : calls()) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] parts = line.split("\\s+", 2);
                Object params = parts.length > 1 ? new JSONTokener(parts[1]).nextValue() : null;
                System.out.println("call " + line);
                Object returned = invoke(bridge, parts[0], params == JSONObject.NULL ? null : params);
                if (returned != Void.TYPE) System.out.println("  returned: " + returned);
                for (int i = 0; i < 10; i++) settle(100);
            }
            Thread.sleep(500);
            for (String report : server.getReports()) System.out.println("report: " + report);
        } finally {
            server.stop();
        }
    }

    private static List<String> calls() throws Exception {
        String file = System.getProperty("calls");
        if (file != null) return Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8);
        return Arrays.asList(System.getProperty("call", "").split("\n"));
    }

    // Lets the main looper run for a while of the app's time, and the network a while of real time.
    private static void settle(int appMillis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(appMillis));
        Thread.sleep(20);
    }

    private static Object invoke(AdJsBridge bridge, String name, Object params) throws Exception {
        for (Method method : AdJsBridge.class.getMethods()) {
            if (!method.getName().equals(name)) continue;
            Object[] args = method.getParameterCount() == 0 ? new Object[0]
                    : method.getParameterCount() == 1 ? new Object[] {params} : new Object[] {params, new PrintingCallback()};
            Object returned = method.invoke(bridge, args);
            return method.getReturnType() == void.class ? Void.TYPE : returned;
        }
        throw new IllegalArgumentException("no bridge method " + name);
    }

    private static class PrintingCallback implements Callback<JSONObject> {
        @Override
        public void complete(JSONObject result) {
            System.out.println("  complete: " + result);
        }

        @Override
        public void progress(JSONObject result) {
            System.out.println("  progress: " + result);
        }
    }
}
