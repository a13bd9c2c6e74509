// A stand-in for the experiment config server that Switchboard fetches its config from: a small
// HTTP server on this machine's loopback. It answers GET /switchboard/applock/user.php from the
// experiment definitions in switchboard-experiments.properties beside it (or the definitions it
// is given, in the same form): for each experiment its isActive and values, the values holding the
// cohort picked from the request's uuid out of the cohorts listed for that experiment.
package com.getkeepsafe.applock.switchboard

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Properties

class SwitchboardServer(port: Int = 0,
                        definitions: String = SwitchboardServer::class.java
                                .getResource("switchboard-experiments.properties")!!.readText()) {
    private val experiments = Properties().apply { load(definitions.reader()) }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The base URL to hand to Switchboard, ending in "/". */
    val url: String get() = "http://${server.address.hostString}:${server.address.port}/"

    init {
        server.createContext("/switchboard/applock/user.php", ::answer)
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        // The cohorts are dealt out by uuid, so a request without one cannot be answered.
        val uuid = query["uuid"]
        val body = (if (uuid == null) "uuid missing" else configFor(uuid).toString()).toByteArray()
        exchange.responseHeaders.add("Content-Type", if (uuid == null) "text/plain" else "application/json")
        exchange.sendResponseHeaders(if (uuid == null) 400 else 200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun configFor(uuid: String): JSONObject {
        val config = JSONObject()
        for (name in experiments.stringPropertyNames().map { it.substringBeforeLast('.') }.toSet()) {
            val cohorts = experiments.getProperty("$name.cohorts").split(',').map { it.trim().toInt() }
            // String.hashCode is fixed by the language, so a device keeps its cohort across requests.
            val cohort = cohorts[Math.floorMod(uuid.hashCode(), cohorts.size)]
            config.put(name, JSONObject()
                    .put("isActive", experiments.getProperty("$name.isActive").toBoolean())
                    .put("values", JSONObject().put("cohort", cohort)))
        }
        return config
    }
}
