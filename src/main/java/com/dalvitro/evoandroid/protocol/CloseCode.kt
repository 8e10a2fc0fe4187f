package com.dalvitro.evoandroid.protocol

/** IM 自定义 WS Close Code。phone 依此决策重连。 */
object CloseCode {
    /** 畸形帧。 */
    const val BAD_FRAME = 4400
    /** 鉴权失败。终态 → 断不重连 */
    const val AUTH = 4401
    /** 设备被撤销。终态 → 断不重连 */
    const val DEVICE_REVOKED = 4403
    /** 队列溢出。 */
    const val QUEUE_OVERFLOW = 4408
    /** 拥塞。 */
    const val CONGESTED = 4429

    /** 码是否意味着"不再重连"（终态）。 */
    fun isTerminal(code: Int): Boolean = code == AUTH || code == DEVICE_REVOKED
}
