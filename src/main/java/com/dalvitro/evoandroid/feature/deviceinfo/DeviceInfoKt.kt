@file:JvmName("DeviceInfoKt")

package com.dalvitro.evoandroid.feature.deviceinfo

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * 將註冊時間格式化為「yyyy-MM-dd HH:mm」；無註冊時間回 null。
 */
fun registeredAtLabel(instant: Instant?, zone: ZoneId = ZoneId.systemDefault()): String? =
    instant?.let { DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(zone).format(it) }
