/*
 * Shapes of the vendor API's JSON replies, decoded by Gson in RetrofitClient; SettingsManager also
 * saves ProxyItem as JSON.
 */
package com.galvelia.app.data

data class LocationItem(val code: String)

data class ProxyItem(val ip: String, val port: Int, val username: String?, val password: String?, val type: String)

data class LocationsResponse(val success: Boolean, val locations: List<LocationItem>, val isPremium: Boolean)

data class ProxyResponse(val success: Boolean, val proxy: ProxyItem?, val error: String?)
