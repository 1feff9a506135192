/*
 * Holds a negotiate token, signing key and established flag, which default to empty arrays and
 * false.
 */
package app.ticket

data class TicketResponse(
		val negotiateToken: ByteArray = ByteArray(0),
		val signingKey: ByteArray = ByteArray(0),
		val isEstablished: Boolean = false
) {
}
