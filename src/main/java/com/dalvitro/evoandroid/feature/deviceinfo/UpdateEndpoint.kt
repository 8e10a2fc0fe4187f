package com.dalvitro.evoandroid.feature.deviceinfo

import com.dalvitro.evoandroid.BuildConfig

/**
 * 更新端點組 URL（純邏輯）。
 *
 * latest 資產位於 dev 通道 `{APK 服務}/evo-android/dev/latest/`；以 [DEFAULT_BASE] 與 [latestDir]
 * 組出，確保 APK 與 VERSION 指向同一通道。
 */
object UpdateEndpoint {
    /** 預設 APK 服務根站。 */
    val DEFAULT_BASE: String = BuildConfig.UPDATE_BASE_URL

    /** dev 通道的 latest 資產路徑段。 */
    private const val LATEST_PATH = "evo-android/dev/latest"

    /** 由 APK 服務根站 [base]（可有可無尾斜線）產出 latest 資產目錄。 */
    fun latestDir(base: String): String = "${base.trimEnd('/')}/$LATEST_PATH"

    /** 由 APK 服務根站 [base] 產出 `VERSION` 檔的完整 URL。 */
    fun versionUrl(base: String): String = latestDir(base) + "/VERSION"
}
