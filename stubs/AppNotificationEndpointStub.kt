// Stand-in for the livestream site's WordPress route GET https://app-host.example/wp-json/livestream/v1/app-notification,
// which can't be had here. It answers on loopback with the envelope AppNotificationWorker decodes, built from the
// campaigns it holds whose "mode" matches the request's mode; routeAppHostTo sends the app's https requests for
// app-host.example to it, so APP_NOTIFICATION_ENDPOINT stays as it is.
package com.qualenia

import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler

private const val PORT_PROPERTY = "qualenia.stub.port"

class AppNotificationEndpointStub(campaignsJson: String) {
    private val campaigns = Json.parseToJsonElement(campaignsJson).jsonArray
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/wp-json/livestream/v1/app-notification") { exchange ->
            val mode = exchange.requestURI.query.orEmpty().split('&')
                .firstOrNull { it.startsWith("mode=") }?.substringAfter('=')
            val notifications = JsonArray(campaigns.filter { it.jsonObject["mode"]?.jsonPrimitive?.content == mode })
            val body = buildJsonObject {
                put("active", notifications.isNotEmpty())
                put("notifications", notifications)
            }.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        routeAppHostTo(server.address.port)
    }

    fun stop() = server.stop(0)
}

/**
 * The factory can be set once per JVM, and each Robolectric sandbox loads this class anew: the flag and the port
 * live in System properties.
 */
private fun routeAppHostTo(port: Int) {
    System.setProperty(PORT_PROPERTY, port.toString())
    if (System.getProperty("$PORT_PROPERTY.routed") != null) return
    System.setProperty("$PORT_PROPERTY.routed", "true")
    val defaultHttps = URL("https://app-host.example/")
    URL.setURLStreamHandlerFactory { protocol ->
        if (protocol != "https") null else object : URLStreamHandler() {
            fun route(u: URL) = if (u.host == "app-host.example") {
                URL("http", "127.0.0.1", System.getProperty(PORT_PROPERTY).toInt(), u.file)
            } else {
                URL(defaultHttps, u.toExternalForm())
            }

            override fun openConnection(u: URL) = route(u).openConnection()
            override fun openConnection(u: URL, proxy: java.net.Proxy) = route(u).openConnection(proxy)
        }
    }
}
