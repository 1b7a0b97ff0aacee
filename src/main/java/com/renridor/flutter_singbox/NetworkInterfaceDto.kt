/*
 * Holds one network interface's description and turns it into a JSON object keyed in snake_case,
 * as in dns_servers, with both lists written as arrays in their order and metered as a JSON
 * boolean.
 */
package com.renridor.flutter_singbox

import org.json.JSONArray
import org.json.JSONObject

data class NetworkInterfaceDto(
    val index: Int,
    val mtu: Int,
    val name: String,
    val addresses: List<String>,
    val flags: Int,
    val type: Int,
    val dnsServers: List<String>,
    val metered: Boolean
) {
    fun toJson(): JSONObject = JSONObject()
        .put("index", index)
        .put("mtu", mtu)
        .put("name", name)
        .put("addresses", JSONArray(addresses))
        .put("flags", flags)
        .put("type", type)
        .put("dns_servers", JSONArray(dnsServers))
        .put("metered", metered)
}
