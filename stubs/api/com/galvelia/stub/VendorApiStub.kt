// Stand-in for the vendor's API, which can't be reached here: a small HTTP server on 127.0.0.1 that
// answers the app's two requests, GET locations and GET proxy, from the table of locations below.
// Its licence check always refuses, so isPremium is false for every key.
package com.galvelia.stub

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

object VendorApiStub {
    private class Proxy(val ip: String, val port: Int, val username: String, val password: String, val type: String)

    // Each location's free proxies; every proxy in JP is taken.
    private val proxies = linkedMapOf(
        "US" to listOf(Proxy("192.0.2.10", 1080, "us-user", "us-pass", "socks5"), Proxy("192.0.2.11", 8080, "us-user", "us-pass", "http")),
        "DE" to listOf(Proxy("192.0.2.20", 1080, "de-user", "de-pass", "socks5")),
        "NL" to listOf(Proxy("192.0.2.30", 1080, "nl-user", "nl-pass", "socks5")),
        "JP" to emptyList()
    )
    private var requests = 0

    /** While false the server answers 503, as a server that is down. */
    @Volatile var available = true

    /** Starts the server once in this JVM, on a free port, and points the app at it (vendor.api.url). */
    fun start(): String = System.getProperty("vendor.api.url") ?: run {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val reply: Any? = if (!available) null else when (exchange.requestURI.path) {
                "/api/locations" -> mapOf("success" to true, "locations" to proxies.keys.map { mapOf("code" to it) }, "isPremium" to isLicensed(query["key"]))
                "/api/proxy" -> proxyIn(query["location"])
                else -> null
            }
            val body = Gson().toJson(reply).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (reply != null) 200 else if (available) 404 else 503, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        "http://127.0.0.1:${server.address.port}/api/".also { System.setProperty("vendor.api.url", it) }
    }

    // The licence server is not rebuilt: it refuses every key.
    private fun isLicensed(key: String?) = false

    @Synchronized
    private fun proxyIn(location: String?): Map<String, Any> {
        val rows = proxies[location] ?: return mapOf("success" to false, "error" to "Unknown location: $location")
        if (rows.isEmpty()) return mapOf("success" to false, "error" to "No free proxy in $location")
        return mapOf("success" to true, "proxy" to rows[requests++ % rows.size])
    }
}
