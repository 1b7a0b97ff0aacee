// Stand-in for VpnService.protect(int) under Robolectric, which has no VPN to keep a socket out of:
// it records each protected descriptor. The rest is Robolectric's own ShadowVpnService.
package stubs;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.class)
public class ShadowProtectingVpnService extends ShadowVpnService {
    public final List<Integer> protectedDescriptors = new ArrayList<>();

    /** Robolectric's answer; a static implementation is not inherited by a shadow's subclass. */
    @Implementation
    protected static Intent prepare(Context context) {
        return ShadowVpnService.prepare(context);
    }

    @Implementation
    protected boolean protect(int socket) {
        protectedDescriptors.add(socket);
        return true;
    }
}
