// Stand-in for VpnService.Builder under Robolectric, which lacks it: the platform's address checks
// call InetAddress.parseNumericAddress, absent on the JVM, and establish has no VPN to reach. This
// keeps the tunnel's settings as given and establishes a real descriptor (a file of its own).
package stubs;

import android.net.IpPrefix;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Records the tunnel settings in public fields, answers a descriptor of a temporary file, and
 * keeps the last builder that established one. Unlike the platform, establish never answers null,
 * even when the service was not prepared.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static ShadowVpnServiceBuilder lastEstablished;

    @RealObject private VpnService.Builder realBuilder;

    public String session;
    public int mtu;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> excludedRoutes = new ArrayList<>();
    public ParcelFileDescriptor tunnel;

    /** The builder whose tunnel was established last. */
    public static ShadowVpnServiceBuilder lastEstablished() {
        return lastEstablished;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        if (mtu <= 0) throw new IllegalArgumentException("Bad mtu");
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMetered(boolean metered) {
        // Ignores the flag, which the platform keeps for the tunnel.
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(checked(address, prefixLength));
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(numeric(address).getHostAddress());
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(checked(address, prefixLength));
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(IpPrefix prefix) {
        routes.add(checked(prefix.getAddress().getHostAddress(), prefix.getPrefixLength()));
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder excludeRoute(IpPrefix prefix) {
        excludedRoutes.add(checked(prefix.getAddress().getHostAddress(), prefix.getPrefixLength()));
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        lastEstablished = this;
        tunnel = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        return tunnel;
    }

    private static String checked(String address, int prefixLength) {
        InetAddress parsed = numeric(address);
        // Unlike the platform, accepts loopback addresses, and accepts routes with bits set past
        // the prefix.
        if (prefixLength < 0 || prefixLength > parsed.getAddress().length * 8) {
            throw new IllegalArgumentException("Bad prefixLength");
        }
        return parsed.getHostAddress() + "/" + prefixLength;
    }

    /** A numeric address only, as the platform's parseNumericAddress takes it: never a host name. */
    private static InetAddress numeric(String address) {
        if (!address.contains(":") && !address.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            throw new IllegalArgumentException("Bad address");
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Bad address", e);
        }
    }
}
