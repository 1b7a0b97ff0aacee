/*
 * Builds an Android IpPrefix from a route prefix DTO; InetAddress.getByName throws
 * UnknownHostException for an address it cannot resolve.
 */
package com.renridor.flutter_singbox;

import android.net.IpPrefix;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class SingboxVpnServiceKt {
    static final IpPrefix toIpPrefix(RoutePrefixDto routePrefixDto) throws UnknownHostException {
        return new IpPrefix(InetAddress.getByName(routePrefixDto.getAddress()), routePrefixDto.getPrefix());
    }
}
