/*
 * Removes one pairing from the store and clears the phone's device key only when no pairings
 * remain. Each outcome is reported separately in a ForgetResult.
 */
package com.dalvitro.evoandroid.feature.deviceinfo

import com.dalvitro.evoandroid.security.PairingStore

class ForgetDevice(
    private val pairingStore: PairingStore,
    private val keyDeleter: DeviceKeyDeleter
) {

    /**
     * 執行忘記裝置（同步）。
     * 金鑰清除失敗不丟例外，以 [ForgetResult] 回報（key=FAILED）。
     *
     * @param fp 要忘記的配對指紋；null＝用 store 目前載入的配對。
     */
    fun forget(fp: String? = null): ForgetResult {
        // With no fp passed and nothing loaded, targetFp is null, so nothing is removed and
        // pairingCleared counts as true.
        val targetFp = fp ?: pairingStore.load()?.fp
        if (targetFp != null) pairingStore.remove(targetFp)

        // Re-reading all() after remove confirms the removal instead of assuming it.
        val remaining = pairingStore.all()
        // target 已不在 store 才算清除
        val pairingCleared = targetFp == null || remaining.none { it.fp == targetFp }

        // An exception from delete() becomes FAILED, so forget never throws from key deletion.
        val deletion = if (remaining.isEmpty()) {
            runCatching { keyDeleter.delete() }.fold(
                onSuccess = { if (it) KeyDeletion.DELETED else KeyDeletion.ABSENT },
                onFailure = { KeyDeletion.FAILED }
            )
        } else KeyDeletion.ABSENT  // 還有其他配對 → 這支手機不動其共用的裝置金鑰

        return ForgetResult(key = deletion, pairingCleared = pairingCleared, unpaired = remaining.isEmpty())
    }
}
