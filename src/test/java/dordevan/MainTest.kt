/*
 * Runs the CLI's main in-process against the loopback backend stub and checks its French console
 * output. run starts a stub for one id:secret:token device, captures stdout, feeds each argument
 * array to main in order, then restores stdout and stops the server even if main throws.
 */
package dordevan

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import stubs.startBackendStub

// Surefire sets IOT_BACKEND_URL to port 5123 and the device's id (with & and = in it), secret and token.
class MainTest {
    private val id = System.getenv("IOT_DEVICE_ID")

    private fun run(stubDevice: String?, vararg calls: Array<String>): String {
        // With null no server starts, so the usage case runs with no backend listening.
        val server = stubDevice?.let { startBackendStub(5123, listOf(it)) }
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // Autoflush with UTF-8, decoded with the same charset below, keeps the accented text
        // intact.
        System.setOut(PrintStream(out, true, "UTF-8"))
        try {
            calls.forEach { main(it) }
        } finally {
            System.setOut(stdout)
            server?.stop(0)
        }
        return out.toString("UTF-8")
    }

    @Test
    fun `ingest twice then list the device's own measures`() {
        // All three calls share one stub, whose in-memory store keeps both ingests, so the listing
        // shows 2.
        val out = run("$id:s3cret:tok-1", arrayOf("ingest"), arrayOf("ingest"), arrayOf("measures", "--device", id))
        assertEquals(2, Regex("état : connecté \\(accepté\\)").findAll(out).count(), out)
        assertTrue("état : connecté — 2 mesure(s)" in out, out)
        // \Q…\E makes the id match literally.
        assertEquals(2, Regex("  device=\\Q$id\\E time=\\S+ value=\\d+").findAll(out).count(), out)
    }

    @Test
    fun `ingest with a wrong secret is refused`() {
        assertTrue("refusé (HTTP 401)" in run("$id:other-secret:tok-1", arrayOf("ingest")))
    }

    @Test
    fun `measures with another user's token is refused`() {
        assertTrue("aucune mesure retournée ou accès refusé" in run("$id:s3cret:tok-2", arrayOf("measures", "--device", id)))
    }

    @Test
    fun `measures without --device prints its usage and sends nothing`() {
        assertEquals("usage: measures --device <id>\n", run(null, arrayOf("measures")))
    }
}
