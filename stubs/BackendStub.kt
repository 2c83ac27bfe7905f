// Stand-in for the IoT backend, which is not part of this repo: it serves the two calls of
// BackendClient from memory, for devices given as arguments id:secret:token, on loopback.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets.UTF_8

fun main(args: Array<String>) {
    val port = System.getenv("STUB_PORT")?.toInt() ?: 5000
    startBackendStub(port, args.toList())
    println("backend (stand-in) sur http://127.0.0.1:$port")
}

fun startBackendStub(port: Int, devices: List<String>): HttpServer {
    // id -> (secret, token); the id is all before the last two colons.
    val known = devices.associate { val (id, secret, token) = Regex("(.*):(.*):(.*)").matchEntire(it)!!.destructured; id to (secret to token) }
    val kept = mutableListOf<Pair<String, String>>() // device id to its measure as compact JSON
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.createContext("/api/ingest") { ex ->
        val id = ex.requestHeaders.getFirst("X-Device-ID").orEmpty()
        val secret = known[id]?.first
        if (secret == null || secret != ex.requestHeaders.getFirst("X-Device-Secret")) return@createContext ex.reply(401, "")
        val body = ex.requestBody.readBytes().toString(UTF_8)
        val fields = Regex("\"(\\w+)\"\\s*:\\s*(\"[^\"]*\"|[^,}\\s]+)").findAll(body)
            .associate { it.groupValues[1] to it.groupValues[2] } // strings keep their quotes
        val ts = fields["timestamp"]
        val light = fields["light_value"]?.toLongOrNull()
        if (fields["device_id"] != "\"$id\"" || ts == null || light == null) return@createContext ex.reply(400, "")
        kept += id to "{\"device_id\":\"$id\",\"timestamp\":$ts,\"light_value\":$light}"
        ex.reply(201, "")
    }
    server.createContext("/api/measures") { ex ->
        val id = ex.requestURI.rawQuery.orEmpty().split('&').map { it.split('=', limit = 2) }
            .firstOrNull { it[0] == "device_id" }?.getOrNull(1).orEmpty().let { URLDecoder.decode(it, UTF_8) }
        val token = known[id]?.second
        if (token == null || ex.requestHeaders.getFirst("Authorization") != "Bearer $token") return@createContext ex.reply(403, "")
        ex.reply(200, kept.filter { it.first == id }.joinToString(",", "[", "]") { it.second })
    }
    server.start()
    return server
}

private fun HttpExchange.reply(status: Int, body: String) {
    val bytes = body.toByteArray(UTF_8)
    responseHeaders.set("Content-Type", "application/json")
    sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) responseBody.write(bytes)
    close()
}
