/*
 * Downloads a release APK from `baseUrl`, trusting it only when its SHA-256 matches the entry in a
 * hash manifest whose detached signature was checked first. `download` runs the steps in a fixed
 * order. It fetches the manifest bytes, calls `checkSignature`, parses the expected hash with
 * `expectedHashFor`, checks for a cached file, then fetches the APK, hashes it and writes it to
 * disk. All HTTP goes through `request`, which turns non-2xx replies into `HttpStatusException`,
 * so each step can map 404s, other network errors and other exceptions to separate `UpdateFailure`
 * values.
 */
package com.dalvitro.evoandroid.feature.deviceinfo

import java.io.File
import java.net.HttpURLConnection
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * 從 Nexus raw 站下載最新 release APK。
 *
 *  1. **先**驗 hash 清單（manifest）的 detached 簽章（[SIG_NAME]），通過才信任 manifest
 *     內容，由此取得 APK 的 sha256。缺簽章屬 [UpdateFailure.SignatureMissing]，僅在 [allowUnsigned] 為
 *     true 時才繼續信任 manifest；預設 false。
 *  2. 由已信任的 manifest 取得 APK 的 sha256，與已下載 APK 算出的 sha256 比對。
 *  3. 設連線/讀取 timeout；完整性不符則不寫檔（不做 Range/斷點續傳）。
 *  4. 若本機已快取（同版本、sha256 已核對），直接回傳不重下。
 */
class UpdateDownloader(
    private val baseUrl: String = DEFAULT_BASE_URL,
    private val client: OkHttpClient = defaultClient(),
    /** 預設 false：缺簽章即拒絕；true 時缺簽章仍放行（僅 sha256 完整性）。 */
    private val allowUnsigned: Boolean = false,
    /** release 公鑰（SubjectPublicKeyInfo base64）。 */
    private val publicKeySpkiB64: String = ReleaseSignature.PUBLIC_KEY_SPKI_B64,
) {

    /** 簽章狀態：實際驗過 vs [allowUnsigned] 放行。 */
    enum class SignatureStatus {
        /** detached 簽章驗證通過。 */
        VERIFIED,

        /** 缺簽章但 [allowUnsigned] 放行；僅 sha256 完整性。 */
        UNSIGNED_ALLOWED,
    }

    /**
     * `Success.signature` tells whether the manifest was verified or was let through unsigned by
     * `allowUnsigned`.
     */
    sealed interface Result {
        /** [file] 為已通過 sha256 核對的 APK（或其快取），[version] 為其版本，[signature] 為簽章狀態。 */
        data class Success(
            val file: File,
            val version: String,
            val signature: SignatureStatus = SignatureStatus.VERIFIED,
        ) : Result
        /** 任一步驟失敗（網路 / 簽章 / 雜湊不符），回傳 [UpdateFailure]。 */
        data class Failure(val reason: UpdateFailure) : Result
    }

    /** 下載最新 APK（若計算出的 sha256 不符則不寫檔並回 [Result.Failure]）。 */
    fun download(version: String, destDir: File): Result {
        // 1) 取 manifest，並驗 detached 簽章；通過才信任其內容取 sha256。
        val sumsBytes: ByteArray
        try {
            // A null body counts as unreadable. `HttpStatusException` is an `IOException`, so any
            // non-2xx status for the manifest lands in the next catch as `HashListUnreachable`.
            sumsBytes = getBytes(baseUrl + "/SHA256SUMS") ?: return Result.Failure(UpdateFailure.HashListUnreadable)
        } catch (@Suppress("SwallowedException") e: java.io.IOException) {
            return Result.Failure(UpdateFailure.HashListUnreachable)
        } catch (@Suppress("SwallowedException") e: Exception) {
            // Non-IO exceptions reach this catch, for example the `IllegalArgumentException` that
            // OkHttp's `Request.Builder.url` throws for a malformed URL.
            return Result.Failure(UpdateFailure.HashListUnreadable)
        }
        val signature: SignatureStatus
        // The signature is checked before the manifest is decoded or searched, so no hash is taken
        // from a manifest that failed verification.
        when (val sig = checkSignature(sumsBytes)) {
            is SigCheck.Rejected -> return Result.Failure(sig.reason)
            is SigCheck.Ok -> signature = sig.status
        }
        val sumsText = String(sumsBytes, Charsets.UTF_8)
        val expected = expectedHashFor(sumsText, APK_NAME) ?: return Result.Failure(UpdateFailure.HashMissing)

        // 快取命中：同版本且 sha256 已核對 → 不重下。回報當次的簽章狀態。
        val dest = File(destDir, "evo-android-$version.apk")
        // A cache hit still needs the freshly verified manifest, because it runs after
        // `checkSignature`. It compares the whole file's hash, read fully into memory, against
        // `expected`.
        if (dest.isFile && sha256Of(dest).equals(expected, ignoreCase = true)) {
            return Result.Success(dest, version, signature)
        }

        // 2) 下載 APK bytes（無 Range / 斷點續傳）。
        val bytes: ByteArray
        try {
            bytes = getBytes(baseUrl + "/$APK_NAME") ?: return Result.Failure(UpdateFailure.ApkEmptyResponse)
        } catch (@Suppress("SwallowedException") e: java.io.IOException) {
            return Result.Failure(UpdateFailure.ApkUnreachable)
        } catch (@Suppress("SwallowedException") e: Exception) {
            return Result.Failure(UpdateFailure.ApkUnreadable)
        }

        // 3) 算 sha256，與 manifest 比對；不符不落地（不寫入 dest）。
        val actual = sha256Of(bytes)
        // The comparison ignores case because `sha256Of` yields lowercase hex, while
        // `expectedHashFor` also accepts uppercase.
        if (!actual.equals(expected, ignoreCase = true)) {
            return Result.Failure(UpdateFailure.ApkHashMismatch)
        }

        // 4) 核對過才落地。
        return try {
            // The return value of `mkdirs` is not checked. If the directory is missing,
            // `writeBytes` throws `IOException`, which becomes `ApkSaveFailed`.
            destDir.mkdirs()
            dest.writeBytes(bytes)
            Result.Success(dest, version, signature)
        } catch (@Suppress("SwallowedException") e: java.io.IOException) {
            Result.Failure(UpdateFailure.ApkSaveFailed)
        }
    }

    /** [checkSignature] 的結果：通過（附狀態）或拒絕（附原因）。 */
    private sealed interface SigCheck {
        data class Ok(val status: SignatureStatus) : SigCheck
        data class Rejected(val reason: UpdateFailure) : SigCheck
    }

    /**
     * 對 [sumsBytes] 驗 detached 簽章（以 [ReleaseSignature] 與 [publicKeySpkiB64]）。
     * 簽章不存在（404）時依 [allowUnsigned] 放行或拒絕；驗證不通過則拒絕。
     */
    private fun checkSignature(sumsBytes: ByteArray): SigCheck {
        val sig: String
        try {
            // `SIG_NAME` already starts with a slash, so it is appended directly to `baseUrl`.
            sig = getText(baseUrl + SIG_NAME)
        } catch (@Suppress("SwallowedException") e: HttpStatusException) {
            // Only a 404 means the signature is absent. Any other HTTP status is rejected as
            // unreachable, whatever `allowUnsigned` says.
            if (e.code == HttpURLConnection.HTTP_NOT_FOUND) {
                // 無簽章：依 allowUnsigned 決定放行或拒絕。
                return if (allowUnsigned) {
                    SigCheck.Ok(SignatureStatus.UNSIGNED_ALLOWED)
                } else {
                    SigCheck.Rejected(UpdateFailure.SignatureMissing)
                }
            }
            return SigCheck.Rejected(UpdateFailure.SignatureUnreachable)
        } catch (@Suppress("SwallowedException") e: java.io.IOException) {
            // This catch must come after the `HttpStatusException` one, since that class extends
            // `IOException` and would otherwise be caught here.
            return SigCheck.Rejected(UpdateFailure.SignatureUnreachable)
        } catch (@Suppress("SwallowedException") e: Exception) {
            return SigCheck.Rejected(UpdateFailure.SignatureUnreadable)
        }
        return if (ReleaseSignature.verify(sumsBytes, sig, publicKeySpkiB64)) {
            SigCheck.Ok(SignatureStatus.VERIFIED)
        } else {
            SigCheck.Rejected(UpdateFailure.SignatureMismatch)
        }
    }

    /**
     * It extends `IOException`, so callers without a dedicated catch treat HTTP error statuses as
     * network failures.
     */
    private class HttpStatusException(val code: Int) : java.io.IOException("HTTP $code")

    /** 取文字型資產（簽章）。於 body 內讀出，呼叫端不需管理 [Response]。 */
    private fun getText(url: String): String = request(url) { it.body?.string() ?: "" }

    /** 取二進位資產（hash 清單 / APK）；無 body 時回 null。 */
    private fun getBytes(url: String): ByteArray? = request(url) { it.body?.bytes() }

    /**
     * The `read` lambda must consume the body inside this call, because `use` closes the response,
     * and its body, as soon as the block returns.
     */
    private fun <T> request(url: String, read: (Response) -> T): T {
        val request = Request.Builder().url(url).header("Accept", "*/*").build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw HttpStatusException(response.code)
            return read(response)
        }
    }

    companion object {
        /**
         * 預設指向 `evo-android/dev/latest`，與 [UpdateEndpoint.versionUrl] 同由
         * [UpdateEndpoint.latestDir] 組出，確保下載站點與版本查詢指向同一通道。
         */
        val DEFAULT_BASE_URL = UpdateEndpoint.latestDir(UpdateEndpoint.DEFAULT_BASE)

        const val APK_NAME: String = "evo-android.apk"
        const val SIG_NAME: String = "/SHA256SUMS.sig"

        /**
         * `callTimeout` caps the whole call, body download included, at 120 seconds, on top of the
         * per-connect and per-read limits.
         */
        private fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .callTimeout(120, TimeUnit.SECONDS)
            .build()

        /**
         * 於已核對簽章的 manifest [sums] 內找 [name] 的 sha256；無則 null。
         * 行格式：`<64hex>` 與檔名以空白分隔，檔名可帶 `./` 前綴。
         */
        fun expectedHashFor(sums: String, name: String): String? {
            // The first matching line wins, and later duplicates for the same name are ignored.
            // For a line of 64 hex chars, a space and `./evo-android.apk`, the name becomes
            // `evo-android.apk` after the prefix is removed, matches `APK_NAME`, and the hash is
            // returned with its case unchanged.
            for (line in sums.lineSequence()) {
                val t = line.trim()
                if (t.isEmpty()) continue
                // 拆成首詞（hash）與檔名，允許路徑前 "./"。
                val parts = t.split(' ', ' ', limit = 3).filter { it.isNotEmpty() }
                if (parts.size >= 2) {
                    val hash = parts[0]
                    val fileRef = parts[1].removePrefix("./")
                    // The hash must be exactly 64 hex digits in either case. Other first words are
                    // skipped instead of being treated as a hash.
                    val isHex = hash.length == 64 && hash.all { c -> c.isDigit() || c in 'a'..'f' || c in 'A'..'F' }
                    if (isHex && fileRef == name) return hash
                }
            }
            return null
        }

        /** [file] 的 sha256（readBytes）。 */
        fun sha256Of(file: File): String = sha256Of(file.readBytes())

        /** [bytes] 的 sha256 字串。 */
        fun sha256Of(bytes: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            // Each byte is formatted as two lowercase hex digits, with negative bytes formatted as
            // unsigned, so a 32-byte digest gives 64 characters.
            return digest.joinToString("") { "%02x".format(it) }
        }
    }
}
