/*
 * Plays the Flutter engine inside one Robolectric test: the plugin is attached to a messenger and
 * an Activity, the status channel is subscribed, and method calls go out in a fixed order. Consent
 * is refused, then granted through the Activity result. The tunnel is started, its service is
 * built by hand, queried, stopped and destroyed. Late answers are waited for by idling the main
 * looper.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.renridor.flutter_singbox.FlutterSingboxPlugin;
import com.renridor.flutter_singbox.SingboxVpnService;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Does the Flutter engine's part under Robolectric, and no more: attaches the plugin with an
 * Activity, listens on "flutter_singbox/status" and makes the calls the Dart side would, printing
 * every answer and status event. Run it on a config file:
 * mvn -q test -Dtest=SingboxExample -Dconfig=example/sample-config.json
 */
@RunWith(RobolectricTestRunner.class)
public class SingboxExample {
    private final BinaryMessenger messenger = new BinaryMessenger();

    @Test
    public void run() throws Exception {
        // Without -Dconfig the property is null and Paths.get throws before the plugin is
        // attached.
        String config = new String(Files.readAllBytes(Paths.get(System.getProperty("config"))));
        Application app = RuntimeEnvironment.getApplication();
        FlutterSingboxPlugin plugin = new FlutterSingboxPlugin();
        // Registers the method and status handlers that both lookups below need.
        plugin.onAttachedToEngine(new FlutterPluginBinding(app, messenger));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityPluginBinding activityBinding = new ActivityPluginBinding(activity);
        // Without an attached Activity, requestPermission fails with NO_ACTIVITY.
        plugin.onAttachedToActivity(activityBinding);
        EventChannel.StreamHandler status =
                (EventChannel.StreamHandler) messenger.getMessageHandler("flutter_singbox/status");
        status.onListen(null, new EventChannel.EventSink() {
            @Override public void success(Object event) { System.out.println("status: " + event); }
            @Override public void error(String code, String message, Object details) { System.out.println("status error: " + code); }
            @Override public void endOfStream() { System.out.println("status: end"); }
        });

        // No VPN consent yet: the system would show its consent screen.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        // With a consent intent set, this answers false.
        call("checkPermission", null);
        // Stays pending: the plugin shows the consent screen and answers only on its result.
        call("requestPermission", null);
        IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("consent screen shown: " + consent.intent.getAction() + ", user allows");
        // Cleared first, so prepare calls after the grant see consent as given.
        ShadowVpnService.setPrepareResult(null);
        // Reusing the started request code makes the pending requestPermission answer true.
        activityBinding.onActivityResult(consent.requestCode, Activity.RESULT_OK, null);

        call("start", Collections.singletonMap("config", config));
        // Android creates the service that start asked for, if it asked for one.
        Intent intent = shadowOf(app).getNextStartedService();
        ServiceController<SingboxVpnService> service = intent == null ? null
                : Robolectric.buildService(SingboxVpnService.class, intent).create().startCommand(0, 1);
        long connected = System.currentTimeMillis();
        // Time alone ends this wait: about 2.5 seconds of idling the main looper so that posted
        // status events print.
        if (service != null) await(() -> System.currentTimeMillis() - connected > 2500, 5000);

        call("isConnected", null);
        call("getCoreVersion", null);
        Answer log = call("getLogFilePath", null);
        Path logFile = Paths.get((String) log.value);
        System.out.println(Files.exists(logFile) ? "log file:\n" + new String(Files.readAllBytes(logFile)) : "log file: none yet");
        call("getGeoRulesDirectory", null);
        // stop may answer later, so its Answer is polled for up to 15 seconds.
        Answer stop = call("stop", null);
        await(() -> stop.answered, 15000);
        if (service != null) service.destroy();
        call("isConnected", null);
    }

    /**
     * The Answer may still be pending when it is returned.
     */
    private Answer call(String method, Object arguments) {
        Answer answer = new Answer(method);
        ((MethodChannel.MethodCallHandler) messenger.getMessageHandler("flutter_singbox/methods"))
                .onMethodCall(new MethodCall(method, arguments), answer);
        return answer;
    }

    /** Runs the main thread's work until the condition holds or the time is up. */
    private static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        // The last idle runs work posted after the condition held; a timeout returns without
        // failing.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints the answer to a call, as the Dart side would receive it. */
    private static final class Answer implements MethodChannel.Result {
        private final String method;
        volatile boolean answered;
        volatile Object value;

        Answer(String method) {
            this.method = method;
        }

        @Override public void success(Object result) {
            // Written before answered, so whoever sees answered true also sees the value.
            value = result;
            answered = true;
            System.out.println(method + " -> " + result);
        }

        @Override public void error(String code, String message, Object details) {
            answered = true;
            System.out.println(method + " -> error " + code + ": " + message);
        }

        @Override public void notImplemented() {
            answered = true;
            System.out.println(method + " -> not implemented");
        }
    }
}
