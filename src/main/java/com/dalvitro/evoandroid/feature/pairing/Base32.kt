package com.dalvitro.evoandroid.feature.pairing

import java.io.ByteArrayOutputStream

/**
 * RFC 4648 Base32 디코더 (대문자 알파벳 `A-Z2-7`, 끝의 `=` 패딩은 있어도 없어도 된다).
 */
object Base32 {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    /**
     * [text]를 디코드한다. 알파벳 밖의 글자가 있거나 결과가 정확히
     * [expectedBytes] 바이트가 아니면 null.
     */
    fun decode(text: String, expectedBytes: Int): ByteArray? {
        val out = ByteArrayOutputStream(expectedBytes)
        var buffer = 0
        var bits = 0
        // Leftover bits under a full byte at the end are dropped, as the unpadded form leaves them.
        for (char in text.trimEnd('=')) {
            val value = ALPHABET.indexOf(char)
            if (value < 0) return null
            buffer = (buffer shl 5) or value
            bits += 5
            if (bits >= 8) {
                bits -= 8
                out.write((buffer shr bits) and 0xFF)
            }
        }
        val bytes = out.toByteArray()
        return bytes.takeIf { it.size == expectedBytes }
    }
}
