// Stand-in for ConnectivityManager.getConnectionOwnerUid, which Robolectric does not serve: it
// looks the connection up in this machine's own tables (/proc/net/tcp, tcp6, udp, udp6) and answers
// the owner's uid, or -1 when there is no such connection. The rest is Robolectric's own shadow.
package stubs;

import android.net.ConnectivityManager;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@Implements(ConnectivityManager.class)
public class ShadowConnectionOwnerConnectivityManager extends ShadowConnectivityManager {

    @Implementation
    protected int getConnectionOwnerUid(int protocol, InetSocketAddress local, InetSocketAddress remote) {
        String table = protocol == OsConstants.IPPROTO_UDP ? "udp" : "tcp";
        // An IPv4 connection of a dual-stack socket stands in the IPv6 table as a mapped address.
        for (String name : local.getAddress() instanceof Inet6Address
                ? new String[] {table + "6"} : new String[] {table, table + "6"}) {
            List<String> rows;
            try {
                rows = Files.readAllLines(Paths.get("/proc/net", name));
            } catch (IOException e) {
                continue;
            }
            for (String row : rows.subList(Math.min(1, rows.size()), rows.size())) {
                String[] fields = row.trim().split("\\s+");
                if (matches(fields[1], local) && matches(fields[2], remote)) {
                    return Integer.parseInt(fields[7]);
                }
            }
        }
        return -1;
    }

    /** An entry "ADDRESS:PORT" in hex, the address as 32-bit words in this machine's byte order. */
    private static boolean matches(String entry, InetSocketAddress address) {
        String[] parts = entry.split(":");
        byte[] bytes = new byte[parts[0].length() / 2];
        for (int word = 0; word < bytes.length; word += 4) {
            for (int i = 0; i < 4; i++) {
                int at = (word + 3 - i) * 2;
                bytes[word + i] = (byte) Integer.parseInt(parts[0].substring(at, at + 2), 16);
            }
        }
        try {
            return Integer.parseInt(parts[1], 16) == address.getPort()
                    && InetAddress.getByAddress(bytes).equals(address.getAddress());
        } catch (IOException e) {
            return false;
        }
    }
}
