package com.dalvitro.evoandroid.protocol

/**
 * 解码失败原因。前端要区分**协议不匹配**（该升级了）和**单条损坏**（丢弃它继续消费），
 * 而不是只抛一个 `IllegalArgumentException`——那会把这两种截然不同的情况混成一坨。
 */
sealed interface DecodeError {
  /** 收到的 `vProto` 与本端不等——协议不匹配 */
  data class VersionMismatch(val received: Int) : DecodeError

  /** JSON 解不了，或外层字段不对 */
  data class Malformed(val reason: String) : DecodeError

  /** 认识 `type`，但 `body` 结构对不上它的 schema */
  data class InvalidBody(val type: MessageType, val reason: String) : DecodeError

  /** `type` 不在已知集合里 */
  data class UnknownType(val type: String, val id: String?) : DecodeError

  /** message 缺 frame `seq` */
  data class MissingSequence(val type: MessageType) : DecodeError

  /** 缺 `sessionId` */
  data class MissingSession(val type: MessageType) : DecodeError
}
