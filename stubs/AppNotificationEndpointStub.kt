// Stand-in for the site's app-notification route (can't be had): serves its campaigns of the request's mode on loopback.
package com.qualenia

import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.*
import java.net.*

class AppNotificationEndpointStub(campaignsJson: String) {
    private val campaigns = Json.parseToJsonElement(campaignsJson).jsonArray
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/wp-json/livestream/v1/app-notification") { exchange ->
            val mode = exchange.requestURI.query.substringAfter("mode=").substringBefore('&')
            val notifications = JsonArray(campaigns.filter { it.jsonObject["mode"]?.jsonPrimitive?.content == mode })
            val body = """{"active":${notifications.isNotEmpty()},"notifications":$notifications}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // Once per JVM; each Robolectric sandbox loads this class anew.
        System.setProperty("stub.port", server.address.port.toString())
        if (System.setProperty("stub.routed", "true") == null) {
            val defaultHttps = URL("https://app-host.example/")
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    fun route(u: URL) = if (u.host != "app-host.example") URL(defaultHttps, u.toString())
                    else URL("http", "127.0.0.1", System.getProperty("stub.port").toInt(), u.file)

                    override fun openConnection(u: URL) = route(u).openConnection()
                }
            }
        }
    }

    fun stop() = server.stop(0)
}
