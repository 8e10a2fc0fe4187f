package com.dalvitro.evoandroid.feature.deviceinfo

import java.io.IOException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException

/**
 * 清除存在本機的「裝置金鑰」。
 */
fun interface DeviceKeyDeleter {
    /**
     * 執行本機金鑰清除。回傳 `true`＝本次確實移除了金鑰；
     * `false`＝已無可清除的金鑰。拋例外＝清除失敗、金鑰可能仍在。
     */
    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    fun delete(): Boolean
}
