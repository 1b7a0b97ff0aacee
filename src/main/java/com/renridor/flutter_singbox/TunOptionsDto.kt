/*
 * Parses a JSON string of TUN interface settings into an immutable value holding address and route
 * prefix lists, an MTU, two routing flags and an optional DNS server. Each prefix list comes from
 * a local helper that reads one named array and passes every element to RoutePrefixDto.fromJson.
 */
package com.renridor.flutter_singbox

import org.json.JSONObject

data class TunOptionsDto(
    val inet4Address: List<RoutePrefixDto>,
    val inet6Address: List<RoutePrefixDto>,
    val dnsServerAddress: String?,
    val mtu: Int,
    val autoRoute: Boolean,
    val strictRoute: Boolean,
    val inet4RouteAddress: List<RoutePrefixDto>,
    val inet6RouteAddress: List<RoutePrefixDto>,
    val inet4RouteExcludeAddress: List<RoutePrefixDto>,
    val inet6RouteExcludeAddress: List<RoutePrefixDto>,
    val inet4RouteRange: List<RoutePrefixDto>,
    val inet6RouteRange: List<RoutePrefixDto>
) {
    companion object {
        fun fromJson(json: String): TunOptionsDto {
            val obj = JSONObject(json)

            fun prefixes(name: String): List<RoutePrefixDto> {
                // A missing or non-array key gives an empty list, so all prefix keys are optional;
                // a non-object element still makes getJSONObject throw.
                val arr = obj.optJSONArray(name) ?: return emptyList()
                return List(arr.length()) { i -> RoutePrefixDto.fromJson(arr.getJSONObject(i)) }
            }

            return TunOptionsDto(
                inet4Address = prefixes("inet4_address"),
                inet6Address = prefixes("inet6_address"),
                dnsServerAddress = obj.optString("dns_server_address").ifEmpty { null },
                mtu = obj.getInt("mtu"),
                autoRoute = obj.getBoolean("auto_route"),
                strictRoute = obj.getBoolean("strict_route"),
                inet4RouteAddress = prefixes("inet4_route_address"),
                inet6RouteAddress = prefixes("inet6_route_address"),
                inet4RouteExcludeAddress = prefixes("inet4_route_exclude_address"),
                inet6RouteExcludeAddress = prefixes("inet6_route_exclude_address"),
                inet4RouteRange = prefixes("inet4_route_range"),
                inet6RouteRange = prefixes("inet6_route_range")
            )
        }
    }
}
