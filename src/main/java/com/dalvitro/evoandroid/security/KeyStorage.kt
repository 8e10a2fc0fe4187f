package com.dalvitro.evoandroid.security

/** Where the Keystore device key currently lives. */
enum class KeyStorage {
    STRONGBOX,
    TRUSTED_ENVIRONMENT,
    /**
     * Also the verdict for any security level the policy does not recognise.
     */
    SOFTWARE,
}
