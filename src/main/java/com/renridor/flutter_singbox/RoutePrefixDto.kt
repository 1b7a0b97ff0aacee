/*
 * Reads address and prefix from a JSON object; getString and getInt throw JSONException when
 * either is missing or prefix is not numeric.
 */
package com.renridor.flutter_singbox

import org.json.JSONObject

data class RoutePrefixDto(
    val address: String,
    val prefix: Int
) {
    companion object {
        fun fromJson(obj: JSONObject): RoutePrefixDto =
            RoutePrefixDto(obj.getString("address"), obj.getInt("prefix"))
    }
}
