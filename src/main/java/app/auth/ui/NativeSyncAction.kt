package app.auth.ui

import ch.papers.alvenor.utils.NativeDriver

/**
 * Performs native bridge sync
 */
object NativeSyncAction : () -> Unit {

	/**
	 * Passed to KerberosConfig.reload so the native side syncs afterwards.
	 */
	override fun invoke() {
		NativeDriver.sync()
	}
}
