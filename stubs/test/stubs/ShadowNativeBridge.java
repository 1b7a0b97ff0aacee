// Stand-in for the native proxy core behind NativeBridge (library "singbox-bridge"), which can't be
// had here: a Robolectric shadow that serves the members the plugin calls. It keeps the core's
// lifecycle (setup, server, service), reads the config's tun inbound into the tun options it hands
// to openTun, writes its log lines through writeDebugMessage, and answers an error text for what it
// can't use. It moves no traffic.
package stubs;

import com.renridor.flutter_singbox.NativeBridge;
import com.renridor.flutter_singbox.SingboxNativeCallbacks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeBridge.class)
public class ShadowNativeBridge {
    public static final String VERSION = "stand-in core 1.0";

    private static SingboxNativeCallbacks callbacks;
    private static JSONObject setupOptions;
    private static boolean serverCreated;
    private static boolean serverStarted;
    private static boolean serviceRunning;
    private static String interfaceName = "";
    private static int interfaceIndex = -1;

    /** A test's hold on startOrReloadService: while set, the service waits for it before answering. */
    public static volatile java.util.concurrent.CountDownLatch serviceStartGate;

    /** True while a server or a service is held on the native side. */
    public static boolean holdsResources() {
        return serverCreated || serviceRunning;
    }

    public static SingboxNativeCallbacks callbacks() {
        return callbacks;
    }

    /** The default interface as the platform last reported it: name and index. */
    public static String defaultInterface() {
        return interfaceName + "#" + interfaceIndex;
    }

    @Implementation
    protected String version() {
        return VERSION;
    }

    @Implementation
    protected String setup(String setupOptionsJson) {
        try {
            JSONObject options = new JSONObject(setupOptionsJson);
            if (options.optString("base_path").isEmpty()) return "setup: base_path is required";
            setupOptions = options;
            return null;
        } catch (JSONException e) {
            return "setup: " + e.getMessage();
        }
    }

    @Implementation
    protected String newServer() {
        if (setupOptions == null) return "setup has not run";
        serverCreated = true;
        return null;
    }

    @Implementation
    protected String startServer() {
        if (!serverCreated) return "no server";
        serverStarted = true;
        return null;
    }

    @Implementation
    protected String startOrReloadService(String configContent) {
        if (!serverStarted) return "server is not started";
        try {
            JSONObject config = new JSONObject(configContent);
            JSONObject log = config.optJSONObject("log");
            boolean logging = log == null || !log.optBoolean("disabled");
            JSONArray inbounds = config.optJSONArray("inbounds");
            for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
                JSONObject inbound = inbounds.getJSONObject(i);
                String name = "inbound/" + inbound.optString("type") + "[" + inbound.optString("tag") + "]";
                if (!"tun".equals(inbound.optString("type"))) return "create " + name + ": unknown inbound type";
                int fd = callbacks.openTun(tunOptions(inbound).toString());
                if (logging) callbacks.writeDebugMessage("INFO " + name + ": started at tun fd " + fd);
            }
            JSONArray outbounds = config.optJSONArray("outbounds");
            for (int i = 0; logging && outbounds != null && i < outbounds.length(); i++) {
                JSONObject outbound = outbounds.getJSONObject(i);
                String server = outbound.optString("server");
                callbacks.writeDebugMessage("INFO outbound/" + outbound.optString("type") + "["
                        + outbound.optString("tag") + "]: ready" + (server.isEmpty() ? "" : " via " + server));
            }
            serviceRunning = true;
            if (logging) callbacks.writeDebugMessage("INFO sing-box started");
            if (serviceStartGate != null) serviceStartGate.await();
            return null;
        } catch (Exception e) {
            return "start service: " + e.getMessage();
        }
    }

    /** The tun options of the inbound, in the keys TunOptionsDto reads. */
    private static JSONObject tunOptions(JSONObject inbound) throws JSONException {
        JSONArray[] address = split(inbound.opt("address"));
        JSONArray[] routes = split(inbound.opt("route_address"));
        JSONArray[] excluded = split(inbound.opt("route_exclude_address"));
        boolean autoRoute = inbound.optBoolean("auto_route");
        JSONObject options = new JSONObject()
                .put("inet4_address", address[0])
                .put("inet6_address", address[1])
                .put("mtu", inbound.optInt("mtu", 9000))
                .put("auto_route", autoRoute)
                .put("strict_route", inbound.optBoolean("strict_route"))
                .put("inet4_route_address", routes[0])
                .put("inet6_route_address", routes[1])
                .put("inet4_route_exclude_address", excluded[0])
                .put("inet6_route_exclude_address", excluded[1]);
        if (address[0].length() > 0) {
            options.put("dns_server_address", address[0].getJSONObject(0).getString("address"));
        }
        // Below API 33 the platform takes ranges only: the given routes, else the whole family.
        options.put("inet4_route_range", routes[0].length() > 0 || address[0].length() == 0
                ? routes[0] : split("0.0.0.0/0")[0]);
        options.put("inet6_route_range", routes[1].length() > 0 || address[1].length() == 0
                ? routes[1] : split("::/0")[1]);
        return options;
    }

    /** Prefixes "address/length" (one, or an array of them) into IPv4 and IPv6 lists of {address, prefix}. */
    private static JSONArray[] split(Object prefixes) throws JSONException {
        JSONArray all = prefixes instanceof JSONArray ? (JSONArray) prefixes : new JSONArray();
        if (prefixes instanceof String) all.put(prefixes);
        JSONArray[] families = {new JSONArray(), new JSONArray()};
        for (int i = 0; i < all.length(); i++) {
            String[] parts = all.getString(i).split("/", 2);
            if (parts.length != 2) throw new JSONException("bad prefix " + all.getString(i));
            families[parts[0].contains(":") ? 1 : 0].put(new JSONObject()
                    .put("address", parts[0]).put("prefix", Integer.parseInt(parts[1])));
        }
        return families;
    }

    @Implementation
    protected String closeService() {
        serviceRunning = false;
        return null;
    }

    @Implementation
    protected void close() {
        serverCreated = serverStarted = false;
    }

    @Implementation
    protected void registerCallbacks(SingboxNativeCallbacks nativeCallbacks) {
        callbacks = nativeCallbacks;
    }

    @Implementation
    protected void unregisterCallbacks() {
        callbacks = null;
    }

    @Implementation
    protected void dispatchInterfaceUpdate(String name, int index, boolean expensive, boolean constrained) {
        interfaceName = name;
        interfaceIndex = index;
    }
}
