package com.alvenor.utils.dorrodor

import android.content.Context

/**
 * Implementations are handed to DorroDor by the receivers below.
 */
interface AuthenticatorSource {
    fun logout(context: Context)
}
