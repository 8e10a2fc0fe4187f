/*
 * Holds a fixed, ordered list in which each entry pairs a display name with a dependency group
 * prefix and a license name.
 */
package com.dalvitro.evoandroid

/** The third-party components bundled into the app and their licenses. */
object OpenSourceLicenses {

    /**
     * The one license name that every entry below shares.
     */
    private const val APACHE = "Apache License 2.0"

    /**
     * Built once, when the object is first accessed.
     */
    val entries: List<OpenSourceEntry> = listOf(
        OpenSourceEntry("Kotlin (kotlinx coroutines, serialization)", "org.jetbrains.kotlinx", APACHE),
        OpenSourceEntry("AndroidX (Core, Activity, Lifecycle, WorkManager)", "androidx", APACHE),
        OpenSourceEntry("Jetpack Compose (UI, Material 3, icons)", "androidx.compose", APACHE),
        OpenSourceEntry("CameraX", "androidx.camera", APACHE),
        OpenSourceEntry("OkHttp", "com.squareup.okhttp3", APACHE),
        OpenSourceEntry("ZXing Core", "com.google.zxing", APACHE),
    )
}
