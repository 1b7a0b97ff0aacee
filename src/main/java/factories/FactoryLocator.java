/*
 * Resolves a backend name to a newly built CctBackendFactory. The first lookup reads the manifest
 * meta-data of the TransportBackendDiscovery service into a name-to-class map, and later lookups
 * reuse it. context must be set before that first lookup. The map is cached even when empty, so a
 * missing service or missing meta-data is not looked up again.
 */
package factories;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.util.Log;

import com.google.android.datatransport.cct.CctBackendFactory;
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds backend factories the way their libraries register them: meta-data
 * "backend:&lt;factory class&gt;" = "&lt;name&gt;[,&lt;name&gt;…]" on the TransportBackendDiscovery service.
 */
public final class FactoryLocator {
    private static final String TAG = "FactoryLocator";
    private static final String PREFIX = "backend:";

    public final int kind;
    /** Backend name to factory class name; read from the manifest on first use. */
    public Map<String, String> factories;
    public Context context;

    public FactoryLocator(int kind) {
        this.kind = kind;
    }

    /** A new factory registered under name, or null when nobody registered that name. */
    public CctBackendFactory getFactory(String name) {
        if (factories == null) {
            factories = discover();
        }
        String className = factories.get(name);
        if (className == null) {
            return null;
        }
        try {
            // Each call builds a new instance through an accessible no-argument constructor; a
            // missing class or constructor, or a class that is not a CctBackendFactory, is logged
            // and gives null.
            return (CctBackendFactory) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            Log.w(TAG, "cannot create backend factory " + className, e);
            return null;
        }
    }

    private Map<String, String> discover() {
        Map<String, String> found = new HashMap<>();
        Bundle metaData;
        try {
            ServiceInfo info = context.getPackageManager().getServiceInfo(
                    new ComponentName(context, TransportBackendDiscovery.class), PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "TransportBackendDiscovery is not declared", e);
            return found;
        }
        if (metaData == null) {
            return found;
        }
        for (String key : metaData.keySet()) {
            Object names = metaData.get(key);
            if (key.startsWith(PREFIX) && names instanceof String) {
                // Limit -1 keeps empty pieces, and each trimmed name maps to the class after the
                // prefix: "backend:a.B" = "cct, x" maps cct and x to a.B. A name listed under two
                // keys keeps whichever key is iterated last.
                for (String backend : ((String) names).split(",", -1)) {
                    found.put(backend.trim(), key.substring(PREFIX.length()));
                }
            }
        }
        return found;
    }
}
