package com.dalvitro.evoandroid.security

import android.os.Build
import android.security.keystore.KeyProperties

/**
 * Maps what the Keystore reports to a [KeyStorage] verdict. Pure, so the
 * `securityLevel` / `isInsideSecureHardware` mapping can be tested without the AndroidKeyStore.
 */
internal object KeyStoragePolicy {
    /**
     * @param sdkInt the device API level ([android.os.Build.VERSION.SDK_INT]).
     * @param securityLevel the real `KeyInfo.securityLevel` on API 31+, else null; any level
     *   other than StrongBox or TEE maps to SOFTWARE.
     * @param insideSecureHardware the deprecated `isInsideSecureHardware`, consulted below API 31 only.
     */
    fun of(
        sdkInt: Int,
        securityLevel: Int?,
        insideSecureHardware: Boolean,
    ): KeyStorage =
        if (sdkInt >= Build.VERSION_CODES.S) {
            // On API 31+, a null level counts as SOFTWARE.
            when (securityLevel) {
                KeyProperties.SECURITY_LEVEL_STRONGBOX -> KeyStorage.STRONGBOX
                KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> KeyStorage.TRUSTED_ENVIRONMENT
                else -> KeyStorage.SOFTWARE
            }
        } else {
            // Below API 31 StrongBox cannot be told apart, so any secure hardware counts as
            // TRUSTED_ENVIRONMENT.
            if (insideSecureHardware) KeyStorage.TRUSTED_ENVIRONMENT else KeyStorage.SOFTWARE
        }
}
