/*
 * Serializes the four fields into one JSON object string, with snake_case package_name and
 * packages as an array in list order.
 */
package com.renridor.flutter_singbox

import org.json.JSONArray
import org.json.JSONObject

data class ConnectionOwnerDto(
    val uid: Int,
    val packageName: String,
    val user: String,
    val packages: List<String>
) {
    fun toJsonString(): String = JSONObject()
        .put("uid", uid)
        .put("package_name", packageName)
        .put("user", user)
        .put("packages", JSONArray(packages))
        .toString()
}
