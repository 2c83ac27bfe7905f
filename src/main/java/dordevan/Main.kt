/*
 * Command-line entry point that reads the command and backend URL, then either posts one random
 * light reading as a device or lists a device's measures as a user. All credentials come from
 * environment variables. Each missing input prints a message and returns early without an exit
 * code.
 */
package dordevan

import java.time.Instant

fun main(args: Array<String>) {
    val command = args.firstOrNull() ?: run {
        println("usage: ingest | measures --device <id>")
        return
    }

    val baseUrl = System.getenv("IOT_BACKEND_URL") ?: run {
        println("erreur : IOT_BACKEND_URL manquant (ex. http://127.0.0.1:5000)")
        return
    }

    val client = BackendClient(baseUrl)

    when (command) {
        "ingest" -> runIngest(client)
        "measures" -> runMeasures(client, args)
        else -> println("commande inconnue : $command")
    }
}

private fun runIngest(client: BackendClient) {
    val deviceId = System.getenv("IOT_DEVICE_ID") ?: run {
        println("erreur : IOT_DEVICE_ID manquant")
        return
    }
    val secret = System.getenv("IOT_DEVICE_SECRET") ?: run {
        println("erreur : IOT_DEVICE_SECRET manquant (ne jamais mettre en dur)")
        return
    }

    val measure = Measure(
        device_id = deviceId,
        timestamp = Instant.now().toString(),
        light_value = (0..1023).random().toLong(),
    )
    val code = client.ingest(deviceId, secret, measure)
    // Any 2xx counts as accepted; exceptions thrown by send are not caught here.
    println("état : ${if (code in 200..299) "connecté (accepté)" else "refusé (HTTP $code)"}")
}

private fun runMeasures(client: BackendClient, args: Array<String>) {
    // If --device is missing or the last argument, getOrNull returns null and usage is printed.
    val deviceId = args.dropWhile { it != "--device" }.getOrNull(1) ?: run {
        println("usage: measures --device <id>")
        return
    }
    val userToken = System.getenv("IOT_USER_TOKEN") ?: run {
        println("erreur : IOT_USER_TOKEN manquant")
        return
    }

    val measures = client.listMeasures(userToken, deviceId)
    // An empty list covers both a refused request and a device without data.
    if (measures.isEmpty()) {
        println("état : aucune mesure retournée ou accès refusé")
        return
    }
    println("état : connecté — ${measures.size} mesure(s)")
    measures.forEach { println("  device=${it.device_id} time=${it.timestamp} value=${it.light_value}") }
}
