package com.dalvitro.evoandroid.feature.deviceinfo

/**
 * 忘記裝置的結果（各部分獨立回報，方便導航與訊息呈現）。
 * - [key]：本機裝置金鑰清除結果。
 * - [pairingCleared]：目標配對是否已從 store 清除。
 * - [unpaired]：清完配對資料後此手機是否已無任何配對（true ⇒ 可能清了裝置金鑰 ⇒ 必從配對重來）。
 */
data class ForgetResult(
    val key: KeyDeletion,
    val pairingCleared: Boolean,
    val unpaired: Boolean = true
) {
    /** 本次已清除裝置金鑰。 */
    val keyDeleted: Boolean get() = key == KeyDeletion.DELETED
    /** 成功後必從配對重來。 */
    val startsFromPairing: Boolean get() = pairingCleared && unpaired
    /** 有任何部分失敗（如清除失敗或配對資料未清），應提示使用者。 */
    val needsAttention: Boolean get() = key == KeyDeletion.FAILED || !pairingCleared
}
