// Stand-in for the accounts service: a small HTTP server on loopback for sign-up (POST /v1/signup/),
// asking for an access code (POST /v1/login/) and exchanging the code for a token (PUT /v1/login/).
// It keeps its accounts, device keys and codes in memory, checks each request's X-Signature (ECDSA over
// "METHOD\n/path?query\n" + body) against the key the device gave, and writes each code it would mail
// to stdout and to mails(). Errors are plain status codes with a JSON {"error": ...} body.
package server.accounts

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class AccountsServer(port: Int = 0) {
    class Mail(val email: String, val code: String)
    private class Account(val trackingId: String, val apps: MutableSet<String>)
    private class Code(val email: String, val app: String)
    private class Failure(val status: Int, val error: String) : Exception(error)

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val accounts = ConcurrentHashMap<String, Account>()
    private val keys = ConcurrentHashMap<String, PublicKey>()
    private val codes = ConcurrentHashMap<String, Code>()
    private val mails = CopyOnWriteArrayList<Mail>()
    private val random = SecureRandom()

    /** The base address to point the app at. */
    val url: String
        get() = "http://${http.address.address.hostAddress}:${http.address.port}"

    init {
        http.createContext("/v1/signup/") { exchange -> answer(exchange) { query -> signup(exchange, query) } }
        http.createContext("/v1/login/") { exchange ->
            answer(exchange) { query -> if (exchange.requestMethod == "PUT") login(exchange, query) else requestCode(exchange, query) }
        }
    }

    fun start() = apply { http.start() }

    fun stop() = http.stop(0)

    /** The codes mailed so far, oldest first. */
    fun mails(): List<Mail> = mails.toList()

    fun lastCode(email: String) = mails.lastOrNull { it.email == email }?.code

    private fun signup(exchange: HttpExchange, query: Map<String, String>): Any {
        val app = query.need("app")
        val email = query.need("email").lowercase()
        val key = verify(exchange, decodeKey(query.need("key")))
        val account = Account(UUID.randomUUID().toString(), mutableSetOf(app))
        if (accounts.putIfAbsent(email, account) != null) throw Failure(409, "account_exists")
        keys[app] = key
        return mapOf("token" to token(), "tracking_id" to account.trackingId)
    }

    private fun requestCode(exchange: HttpExchange, query: Map<String, String>): Any? {
        val app = query.need("app")
        val email = query.need("email").lowercase()
        val key = verify(exchange, decodeKey(query.need("key")))
        if (!accounts.containsKey(email)) throw Failure(404, "no_account")
        keys[app] = key
        val code = (100_000 + random.nextInt(900_000)).toString()
        codes[code] = Code(email, app)
        mails.add(Mail(email, code))
        println("accounts server: mail to $email: access code $code")
        return null
    }

    private fun login(exchange: HttpExchange, query: Map<String, String>): Any {
        val app = query.need("app")
        verify(exchange, keys[app] ?: throw Failure(401, "unknown_app"))
        val code = codes[query.need("code")]?.takeIf { it.app == app } ?: throw Failure(403, "invalid_code")
        codes.remove(query.need("code"))
        val account = accounts.getValue(code.email)
        return mapOf("token" to token(), "tracking_id" to account.trackingId, "first_time" to account.apps.add(app))
    }

    private fun verify(exchange: HttpExchange, key: PublicKey): PublicKey {
        val uri = exchange.requestURI
        val data = "${exchange.requestMethod}\n${uri.rawPath}${uri.rawQuery?.let { "?$it" } ?: ""}\n".toByteArray() +
                exchange.requestBody.readBytes()
        val valid = try {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(key)
                update(data)
                verify(Base64.getUrlDecoder().decode(exchange.requestHeaders.getFirst("X-Signature") ?: ""))
            }
        } catch (e: Exception) {
            false
        }
        if (!valid) throw Failure(401, "bad_signature")
        return key
    }

    private fun decodeKey(key: String): PublicKey = try {
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getUrlDecoder().decode(key)))
    } catch (e: Exception) {
        throw Failure(400, "bad_key")
    }

    private fun token() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also { random.nextBytes(it) })

    private fun Map<String, String>.need(name: String) = this[name] ?: throw Failure(400, "missing_$name")

    private fun answer(exchange: HttpExchange, handle: (Map<String, String>) -> Any?) {
        val (status, body) = try {
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            200 to handle(query)?.let { Gson().toJson(it) }
        } catch (e: Failure) {
            e.status to Gson().toJson(mapOf("error" to e.error))
        } catch (e: Exception) {
            500 to Gson().toJson(mapOf("error" to e.toString()))
        }
        try {
            if (body == null) {
                exchange.sendResponseHeaders(status, -1)
            } else {
                val bytes = body.toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            }
        } finally {
            exchange.close()
        }
    }
}

/** Runs the server alone: the port is the first argument (0 or none picks a free one). */
fun main(args: Array<String>) {
    val server = AccountsServer(args.firstOrNull()?.toInt() ?: 0).start()
    println("accounts server: listening at ${server.url}")
}
