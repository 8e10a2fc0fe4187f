package com.dalvitro.evoandroid.feature.deviceinfo

/** 裝置金鑰清除的結果（區分「無資產可清」與「明確清除」與「失敗」）。 */
enum class KeyDeletion {
    /** 已成功清除。 */
    DELETED,
    /** 沒有清除裝置金鑰（無金鑰可清，或仍有其他配對而未執行清除）。 */
    ABSENT,
    /** 清除失敗：清除時拋出例外。 */
    FAILED
}
