/*
 * Holds one light reading, with fields named like the backend's JSON.
 */
package dordevan

data class Measure(
    val device_id: String,
    val timestamp: String,
    val light_value: Long,
)
