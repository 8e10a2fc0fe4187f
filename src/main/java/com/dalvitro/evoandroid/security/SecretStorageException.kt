/*
 * Checked exception for secret storage failures, optionally carrying the cause.
 */
package com.dalvitro.evoandroid.security

class SecretStorageException(message: String, cause: Throwable? = null) : Exception(message, cause)
