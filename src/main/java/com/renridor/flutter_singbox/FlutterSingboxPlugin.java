/*
 * Connects the Flutter side to the VPN service. Dart calls on the method channel go through
 * onMethodCall, which checks or requests VPN consent, starts or stops SingboxVpnService, and
 * answers queries from SingboxService and the native bridge. Status updates travel the other way:
 * while Dart listens, SingboxStatusBus forwards them into the event sink. onAttachedToEngine must
 * run before any call is handled, because it sets appContext and attaches AppContextHolder. The
 * Activity binding is tracked across configuration changes so that the consent dialog's result
 * reaches this plugin's onActivityResult, where pendingPermissionResult is answered.
 */
package com.renridor.flutter_singbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;

import kotlin.Unit;
import kotlin.text.StringsKt;

/**
 * Flutter plugin entry point.
 *
 * Wires two channels:
 *  - MethodChannel "flutter_singbox/methods"  → start/stop/isConnected/etc.,
 *    including getLogFilePath / getGeoRulesDirectory for the UI
 *  - EventChannel  "flutter_singbox/status"   → pushed status transitions
 *
 * VPN permission handling runs through the bound Activity: when
 * requestPermission needs the OS VPN consent prompt, we call
 * [Activity.startActivityForResult]; the result arrives in
 * [onActivityResult], which answers the pending call.
 */
public final class FlutterSingboxPlugin implements
        FlutterPlugin,
        ActivityAware,
        MethodCallHandler,
        ActivityResultListener {

    /**
     * Tags the consent dialog launched by requestPermission, so onActivityResult can tell its
     * result apart from results meant for other listeners.
     */
    private static final int REQUEST_CODE_VPN_PERMISSION = 4132;

    public static final Companion Companion = new Companion();

    private MethodChannel methodChannel;
    private EventChannel eventChannel;

    private Context appContext;
    private ActivityPluginBinding activityBinding;
    /**
     * The single requestPermission call still waiting for the consent dialog, or null when nothing
     * is pending; it is set in onMethodCall and cleared in onActivityResult.
     */
    private MethodChannel.Result pendingPermissionResult;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        BinaryMessenger messenger = binding.getBinaryMessenger();
        appContext = binding.getApplicationContext();
        // Shared with the platform callbacks, which get ConnectivityManager, PackageManager and
        // WifiManager through AppContextHolder, so this must happen before the core starts.
        AppContextHolder.INSTANCE.attach(appContext);

        methodChannel = new MethodChannel(messenger, "flutter_singbox/methods");
        methodChannel.setMethodCallHandler(this);

        eventChannel = new EventChannel(messenger, "flutter_singbox/status");
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink sink) {
                // Every new listen replaces the bus listener with an adapter around the current
                // sink, so only the latest Dart subscriber gets status events.
                SingboxStatusBus.INSTANCE.setListener(new CallbackAdapter(0, sink));
            }

            @Override
            public void onCancel(Object arguments) {
                // Dropping the listener stops events from being written to a sink Dart has closed.
                SingboxStatusBus.INSTANCE.setListener(null);
            }
        });
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Handlers and the bus's listener are cleared so calls and stream events stop reaching a
        // plugin whose engine is gone.
        methodChannel.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);
        SingboxStatusBus.INSTANCE.setListener(null);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activityBinding = binding;
        // Registering here routes the consent dialog result to onActivityResult; the matching
        // removal happens in both detach callbacks.
        binding.addActivityResultListener(this);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // The binding is null when no Activity was ever attached, so removal is guarded.
        if (activityBinding != null) {
            activityBinding.removeActivityResultListener(this);
        }
        activityBinding = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        activityBinding = binding;
        binding.addActivityResultListener(this);
    }

    @Override
    public void onDetachedFromActivity() {
        if (activityBinding != null) {
            activityBinding.removeActivityResultListener(this);
        }
        activityBinding = null;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "checkPermission": {
                // VpnService.prepare returns null once consent is already held, so a null intent
                // is reported as true.
                Intent intent = VpnService.prepare(appContext);
                result.success(intent == null);
                break;
            }
            case "requestPermission": {
                Intent intent = VpnService.prepare(appContext);
                if (intent == null) {
                    result.success(true);
                    return;
                }
                // The consent intent can only be launched from an Activity, so without one the
                // call fails right away rather than staying pending.
                Activity activity = activityBinding != null ? activityBinding.getActivity() : null;
                if (activity == null) {
                    result.error("NO_ACTIVITY", "requestPermission needs a foreground Activity", null);
                    return;
                }
                // This call is not answered here; onActivityResult completes it once the consent
                // dialog closes. A call still waiting on an earlier dialog is answered first.
                if (pendingPermissionResult != null) {
                    pendingPermissionResult.error("PERMISSION_PENDING", "a newer requestPermission call took over", null);
                }
                pendingPermissionResult = result;
                activity.startActivityForResult(intent, REQUEST_CODE_VPN_PERMISSION);
                break;
            }
            case "start": {
                String config = call.argument("config");
                // Missing, empty or whitespace-only configs are rejected before any service is
                // started.
                if (config == null || StringsKt.isBlank(config)) {
                    result.error("INVALID_ARGUMENT", "config is required", null);
                    return;
                }
                Intent intent = new Intent(appContext, SingboxVpnService.class)
                        .putExtra("config", config);
                // From Android O on, a service started from the background has to go through
                // startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(appContext, intent);
                } else {
                    appContext.startService(intent);
                }
                // Success here only means the start intent was sent; whether the tunnel comes up
                // is reported later through the status stream.
                result.success(null);
                break;
            }
            case "stop": {
                // The Dart call is answered only when requestStop invokes this callback, and the
                // callback returns Unit because it is a Kotlin function type.
                SingboxVpnService.Companion.requestStop(() -> {
                    result.success(null);
                    return Unit.INSTANCE;
                });
                break;
            }
            case "isConnected":
                result.success(SingboxVpnService.Companion.isCurrentlyConnected());
                break;
            case "getLogFilePath":
                result.success(SingboxService.Companion.logFilePath(appContext));
                break;
            case "getGeoRulesDirectory":
                result.success(SingboxService.Companion.geoRulesDirectory(appContext));
                break;
            case "getCoreVersion":
                result.success(NativeBridge.INSTANCE.version());
                break;
            default:
                result.notImplemented();
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false passes results with other request codes on to other listeners; returning
        // true consumes this one.
        if (requestCode != REQUEST_CODE_VPN_PERMISSION) return false;
        if (pendingPermissionResult != null) {
            // RESULT_OK means the user granted consent; any other code, including a dismissed
            // dialog, answers false.
            pendingPermissionResult.success(resultCode == Activity.RESULT_OK);
        }
        pendingPermissionResult = null;
        return true;
    }

    public static final class Companion {
        private Companion() {}
    }
}
