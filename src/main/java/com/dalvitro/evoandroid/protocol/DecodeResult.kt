/*
 * Decode outcome: Success holds the parsed Frame, and Failure holds the DecodeError that caused
 * it.
 */
package com.dalvitro.evoandroid.protocol

/** 解码结果——要么解出一帧，要么拿到带原因的失败 */
sealed interface DecodeResult {
  data class Success(val frame: Frame) : DecodeResult
  data class Failure(val error: DecodeError) : DecodeResult
}
