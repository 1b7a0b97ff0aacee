/*
 * Serializes a Wi-Fi network's SSID and BSSID into a JSON object string with matching keys.
 */
package com.renridor.flutter_singbox

import org.json.JSONObject

data class WifiStateDto(
    val ssid: String,
    val bssid: String
) {
    fun toJsonString(): String {
        val obj = JSONObject()
        obj.put("ssid", ssid)
        obj.put("bssid", bssid)
        return obj.toString()
    }
}
