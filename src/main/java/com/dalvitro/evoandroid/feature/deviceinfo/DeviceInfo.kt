/*
 * Builds display-ready pairing data for the device info page from a stored Pairing and formats its
 * registration time. The fingerprint summary is the first 8 characters of the fingerprint.
 * registeredAtLabel renders an optional Instant in a chosen zone, which defaults to the system
 * zone.
 */
package com.dalvitro.evoandroid.feature.deviceinfo

import com.dalvitro.evoandroid.security.Pairing
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * 設備資訊頁所需的配對資料（純資料，不碰 Android）。
 * 含指紋顯示字串（取前 8 碼）。
 */
data class DeviceInfo(
    val hostName: String,
    val host: String,
    val port: Int,
    val deviceId: String,
    val fingerprint: String,
    val registeredAt: Instant? = null,
    /** 裝置名稱；空字串＝未設定。 */
    val deviceName: String = ""
) {
    /** 指紋顯示用：取前 8 碼。 */
    val fingerprintSummary: String get() = fingerprint.take(8)

    companion object {
        // A blank host name such as "  " becomes "PC". deviceName comes from the caller rather
        // than the pairing and defaults to empty, meaning unset.
        fun from(pairing: Pairing, deviceName: String = ""): DeviceInfo =
            DeviceInfo(
                hostName = pairing.hostName.ifBlank { "PC" },
                host = pairing.host,
                port = pairing.port,
                deviceId = pairing.deviceId,
                fingerprint = pairing.fp,
                registeredAt = pairing.registeredAt,
                deviceName = deviceName
            )
    }
}

/**
 * 將註冊時間格式化為「yyyy-MM-dd HH:mm」；無註冊時間回 null。
 */
fun registeredAtLabel(instant: Instant?, zone: ZoneId = ZoneId.systemDefault()): String? =
    instant?.let { DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(zone).format(it) }
