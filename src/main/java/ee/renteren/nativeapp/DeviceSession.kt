/*
 * Immutable value for one device session, including whether it is the current one.
 */
package ee.renteren.nativeapp

data class DeviceSession(
    val id: Long,
    val device: String,
    val current: Boolean,
    val lastSeen: String,
)
