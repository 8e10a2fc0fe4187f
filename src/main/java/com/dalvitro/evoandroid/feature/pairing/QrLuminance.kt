package com.dalvitro.evoandroid.feature.pairing

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

/**
 * 카메라가 넘기는 YUV 평면의 휘도(Y) 채널에서 QR을 디코드한다.
 *
 * 카메라는 평면의 정확한 크기 대신 rowStride(한 줄의 바이트 수)가 실린 버퍼를 넘기는
 * 경우가 있어, 그 줄 폭을 그대로 받아야 좌표가 밀리지 않는다.
 */
object QrLuminance {

    /**
     * @param data YUV_420_888 의 휘도(Y) 평면. rowStride 만큼 한 줄이 실려 있어야 한다.
     * @param width 실제 이미지의 너비(px).
     * @param height 실제 이미지의 높이(px).
     * @param rowStride 휘도 평면 한 줄의 바이트 수(≥ width).
     */
    fun decode(data: ByteArray, width: Int, height: Int, rowStride: Int): String? {
        // Rejects sizes the luminance source cannot crop; a rowStride below width would make rows
        // overlap.
        if (width <= 0 || height <= 0 || rowStride < width) return null
        // 카메라가 넘긴 버퍼가 기대 크기보다 작을 수 있으므로, 부족분만 끝 값으로 채워
        // 기대 크기를 맞춘다.
        val payload = fitPlane(data, height, rowStride)
        // invertImage=false: 반전 이미지는 읽지 않는다.
        val source = PlanarYUVLuminanceSource(
            payload, rowStride, height, 0, 0, width, height, false,
        )
        // Any decode failure, including finding no QR in the frame, becomes null instead of an
        // exception.
        return runCatching {
            val reader = MultiFormatReader().apply { setHints(hints) }
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
        }.getOrNull()
    }

    /**
     * 휘도 평면이 기대 크기(rowStride*height)를 채우도록 보정한다. 충분하면 그대로 두고,
     * 부족하면 끝 값으로 채운 복사본을 돌려준다(할당은 부족할 때만).
     */
    private fun fitPlane(data: ByteArray, height: Int, rowStride: Int): ByteArray {
        // Example: rowStride 1280 and height 720 expect 921,600 bytes.
        val expected = rowStride * height
        return if (data.size >= expected) {
            data
        } else {
            // copyOf pads the tail with zeros; the fill then overwrites that tail with the last
            // byte.
            data.copyOf(expected).also { buf ->
                val last = if (data.isNotEmpty()) data[data.size - 1] else 0.toByte()
                // Empty input has no last byte, so the padding stays zero.
                java.util.Arrays.fill(buf, data.size, expected, last)
            }
        }
    }

    // QR 전용, UTF-8 로 해석하고 TRY_HARDER 로 더 꼼꼼히 찾는다.
    private val hints: Map<DecodeHintType, Any> = mapOf(
        DecodeHintType.CHARACTER_SET to "UTF-8",
        DecodeHintType.TRY_HARDER to true,
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
    )
}
