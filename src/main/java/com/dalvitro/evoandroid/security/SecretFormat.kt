/*
 * Version prefix and fixed tag and IV sizes for stored secrets.
 */
package com.dalvitro.evoandroid.security

object SecretFormat {
    const val PREFIX = "v1:"

    const val TAG_BITS = 128

    /**
     * 128 bits give 16 bytes.
     */
    const val TAG_BYTES = TAG_BITS / 8

    const val IV_BYTES = 12

    /**
     * Only the prefix is checked; the rest of the string is not validated.
     */
    fun isEncoded(stored: String): Boolean = stored.startsWith(PREFIX)
}
