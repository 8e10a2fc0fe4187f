package com.dalvitro.evoandroid.feature.deviceinfo

import android.content.res.Resources

/**
 * Why an update check ended in a failure rather than a success. Each failure maps to
 * a dedicated, translation-backed string (see [text]).
 */
sealed interface UpdateFailure {
    /** The update server answered with a non-successful status. */
    data class ServerStatus(val code: Int) : UpdateFailure

    /** The server replied, but with an empty version. */
    data object EmptyVersion : UpdateFailure

    /** The reply was not in the expected version format. */
    data object BadVersionFormat : UpdateFailure

    /** The update server could not be reached. */
    data object Unreachable : UpdateFailure

    /** The request was interrupted before it completed. */
    data object Interrupted : UpdateFailure

    /** The running build's version is unknown, so it cannot be compared. */
    data object UnknownBuild : UpdateFailure

    /** No hash was published for the update, so an install cannot be integrity-checked. */
    data object HashMissing : UpdateFailure

    /** The hash list could not be fetched. */
    data object HashListUnreachable : UpdateFailure

    /** The hash list was fetched but could not be read. */
    data object HashListUnreadable : UpdateFailure

    /** The APK download got an empty response. */
    data object ApkEmptyResponse : UpdateFailure

    /** The APK download could not be reached. */
    data object ApkUnreachable : UpdateFailure

    /** The downloaded APK could not be read. */
    data object ApkUnreadable : UpdateFailure

    /** The downloaded APK's hash did not match the published one. */
    data object ApkHashMismatch : UpdateFailure

    /** Saving the downloaded APK failed. */
    data object ApkSaveFailed : UpdateFailure

    /** The signature could not be fetched. */
    data object SignatureUnreachable : UpdateFailure

    /** The signature was fetched but could not be read. */
    data object SignatureUnreadable : UpdateFailure

    /** No signature was published for the APK. */
    data object SignatureMissing : UpdateFailure

    /** The downloaded APK's signature did not verify. */
    data object SignatureMismatch : UpdateFailure
}

/**
 * Resolves the localized string for the given failure.
 */
fun UpdateFailure.text(resources: Resources): String = when (this) {
    is UpdateFailure.ServerStatus ->
        resources.getString(R.string.remote_deviceinfo_updateFailure_serverStatus, code)
    // This when is an expression over a sealed interface and has no else branch, so a new
    // UpdateFailure subtype will not compile until it gets its own string here. Every case except
    // ServerStatus uses a string without format arguments. Only ServerStatus passes a value, its
    // status code, into the format.
    UpdateFailure.EmptyVersion -> resources.getString(R.string.remote_deviceinfo_updateFailure_emptyVersion)
    // Object cases are matched by equality rather than by is. Each data object has a single
    // instance, so every branch matches exactly one failure and none can shadow another.
    UpdateFailure.BadVersionFormat -> resources.getString(R.string.remote_deviceinfo_updateFailure_badVersionFormat)
    UpdateFailure.Unreachable -> resources.getString(R.string.remote_deviceinfo_updateFailure_unreachable)
    UpdateFailure.Interrupted -> resources.getString(R.string.remote_deviceinfo_updateFailure_interrupted)
    UpdateFailure.UnknownBuild -> resources.getString(R.string.remote_deviceinfo_updateFailure_unknownBuild)
    UpdateFailure.HashMissing -> resources.getString(R.string.remote_deviceinfo_updateFailure_hashMissing)
    UpdateFailure.HashListUnreachable ->
        resources.getString(R.string.remote_deviceinfo_updateFailure_hashListUnreachable)
    UpdateFailure.HashListUnreadable ->
        resources.getString(R.string.remote_deviceinfo_updateFailure_hashListUnreadable)
    UpdateFailure.ApkEmptyResponse ->
        resources.getString(R.string.remote_deviceinfo_updateFailure_apkEmptyResponse)
    UpdateFailure.ApkUnreachable ->
        resources.getString(R.string.remote_deviceinfo_updateFailure_apkUnreachable)
    UpdateFailure.ApkUnreadable ->
        resources.getString(R.string.remote_deviceinfo_updateFailure_apkUnreadable)
    UpdateFailure.ApkHashMismatch ->
        resources.getString(R.string.remote_deviceinfo_updateFailure_apkHashMismatch)
    UpdateFailure.ApkSaveFailed ->
        resources.getString(R.string.remote_deviceinfo_updateFailure_apkSaveFailed)
    // These branches need not follow the declaration order; here SignatureMissing comes before
    // SignatureUnreachable. Because the cases never overlap, reordering branches cannot change
    // which string a failure gets.
    UpdateFailure.SignatureMissing ->
        resources.getString(R.string.remote_deviceinfo_updateFailure_signatureMissing)
    UpdateFailure.SignatureUnreachable ->
        resources.getString(R.string.remote_deviceinfo_updateFailure_signatureUnreachable)
    UpdateFailure.SignatureUnreadable ->
        resources.getString(R.string.remote_deviceinfo_updateFailure_signatureUnreadable)
    UpdateFailure.SignatureMismatch ->
        resources.getString(R.string.remote_deviceinfo_updateFailure_signatureMismatch)
}
