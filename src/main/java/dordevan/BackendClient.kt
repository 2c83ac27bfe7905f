/*
 * Sends light measures to an HTTP backend and reads them back through one shared HttpClient with a
 * five-second connect timeout. ingest posts a hand-built JSON body with device id and secret
 * headers and returns the status code. listMeasures does a bearer-token GET and parses the reply
 * with regular expressions instead of a JSON library. Both calls block and log the status.
 */
package dordevan

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.time.Duration

class BackendClient(
    private val baseUrl: String,
    private val http: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(5))
        .build(),
) {
    fun ingest(deviceId: String, deviceSecret: String, measure: Measure): Int {
        // Values are interpolated without escaping; the body's device_id comes from the measure,
        // while the header uses the deviceId argument.
        val body = "{\"device_id\":\"${measure.device_id}\",\"timestamp\":\"${measure.timestamp}\",\t\"light_value\":${measure.light_value}}"
        val request = HttpRequest.newBuilder()
            .uri(URI.create("$baseUrl/api/ingest"))
            .header("Content-Type", "application/json")
            .header("X-Device-ID", deviceId)
            .header("X-Device-Secret", deviceSecret)
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build()

        val resp = http.send(request, HttpResponse.BodyHandlers.ofString())
        println("[ingest] device=$deviceId -> HTTP ${resp.statusCode()}")
        return resp.statusCode()
    }

    fun listMeasures(userToken: String, deviceId: String): List<Measure> {
        val encodedDeviceId = URLEncoder.encode(deviceId, StandardCharsets.UTF_8)
        val request = HttpRequest.newBuilder()
            .uri(URI.create("$baseUrl/api/measures?device_id=$encodedDeviceId"))
            .header("Authorization", "Bearer $userToken")
            .GET()
            .build()

        val resp = http.send(request, HttpResponse.BodyHandlers.ofString())
        println("[measures] device=$deviceId -> HTTP ${resp.statusCode()}")
        // Any other status, even another 2xx, yields an empty list, which looks the same as having
        // no measures.
        if (resp.statusCode() != 200) return emptyList()

        val body = resp.body()
        // Parser JSON minimal (pas de dépendance) : extraction via regex
        val objectRegex = Regex("""\{[^{}]*\}""")
        // Captures a lowercase key and a value up to the next quote, comma or brace, so
        // "light_value":512 gives light_value mapped to 512.
        val fieldRegex = Regex("\"([a-z_]+)\":\"?([^\",\\}]+)\"?")
        return objectRegex.findAll(body).mapNotNull { objMatch ->
            val fields = fieldRegex.findAll(objMatch.value).associate { m -> m.groupValues[1] to m.groupValues[2] }
            val dev = fields["device_id"] ?: return@mapNotNull null
            val ts = fields["timestamp"] ?: return@mapNotNull null
            // Objects lacking any of the three fields, or with a non-integer light_value, are
            // dropped.
            val light = fields["light_value"]?.toLongOrNull() ?: return@mapNotNull null
            Measure(dev, ts, light)
        }.toList()
    }
}
