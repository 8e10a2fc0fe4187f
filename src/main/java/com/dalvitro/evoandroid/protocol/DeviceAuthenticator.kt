package com.dalvitro.evoandroid.protocol

import java.util.Base64

/**
 * 把 challenge 转成 `pair` / `auth`——**设备端签名助手**。
 *
 * 拿约定格式的 payload(委派给 [RemoteCrypto])→ 用设备密钥签 → 装进 `auth`/`pair_request`。
 *
 *  - 签名是 **base64**(标准字母表,带 padding),不是 hex。
 *  - `pair.pubkey` 传的是 SPKI 的 base64 编码。
 *
 * 不碰网络——纯"签名+打包"。
 *
 * ### Token
 * [tokenProvider] 每次发送取一次,不缓存;默认返回 null。token 不签入 payload。
 *
 * @param key 设备密钥
 * @param tokenProvider 取 token;null 返回值 → 不带 token
 */
class DeviceAuthenticator(
  private val key: DeviceKey,
  private val tokenProvider: () -> String? = { null },
) {
  /** 设备公钥 SPKI 的 base64 ——即 `pair.pubkey` */
  val publicKey: String get() = RemoteCrypto.encodePublicKey(key.publicKeySpki)

  /** 本设备 id —— `auth` 的 `device_id` */
  val deviceId: String get() = RemoteCrypto.deviceId(key.publicKeySpki)

  /**
   * `auth`:已配对设备据此证明持钥。
   * `fp` 是握手指纹,入签名 payload。
   */
  fun auth(challenge: Challenge, fp: String): Auth = Auth(
    deviceId,
    sign(RemoteCrypto.authPayload(challenge.nonce, fp)),
    tokenProvider(),
  )

  /**
   * `pair`:未配对的设备携配对码,连同本设备公钥发 `pair_request`。
   * 公钥入签名 payload。
   */
  fun pair(
    challenge: Challenge,
    fp: String,
    code: String,
    deviceName: String,
  ): PairRequest {
    // Read the getter once so the very same string goes into both the request's pubkey field and
    // the signed payload. Each access of publicKey re-encodes the SPKI, and the two copies must
    // match byte for byte.
    val pubkey = publicKey
    return PairRequest(
      code,
      deviceName,
      pubkey,
      sign(RemoteCrypto.pairPayload(challenge.nonce, fp, pubkey)),
      tokenProvider(),
    )
  }

  /** 签名 + base64 编码 */
  private fun sign(payload: ByteArray): String = Base64.getEncoder().encodeToString(key.sign(payload))
}
