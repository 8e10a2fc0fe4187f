/*
 * Downloads a plain-text version file over OkHttp and parses it into an UpdateCheck. fetch
 * performs the blocking call and parsing, and check adds a comparison against the installed
 * version code. Every failure path maps to UpdateCheck.unknown with a specific UpdateFailure, so
 * callers receive a value rather than an exception. The default client limits connect and read to
 * 5 seconds each and the whole call to 10.
 */
package com.dalvitro.evoandroid.feature.deviceinfo

import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * 取開發版（`evo-bin-dev`）版本檔並解析；get & parse 分開。
 * 失敗降格（網路/非 2xx/空內容/格式）→ [UpdateState.UNKNOWN]，不丟例外到 UI（須在背景執行緒呼叫）。
 */
class LatestVersionClient(
    private val url: String = DEFAULT_URL,
    private val client: OkHttpClient = defaultClient()
) {
    /** 取＋解析最新版（無論安裝版本）。失敗→UNKNOWN（帶失敗原因）。須在 IO 執行緒呼叫。 */
    fun fetch(): UpdateCheck {
        val request = Request.Builder().url(url).header("Accept", "text/plain").build()
        return try {
            // use closes the response on every path, including each early return@use.
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@use UpdateCheck.unknown(UpdateFailure.ServerStatus(resp.code))
                val body = resp.body?.string()
                if (body.isNullOrBlank()) return@use UpdateCheck.unknown(UpdateFailure.EmptyVersion)
                val latest = parseLatestVersion(body)
                    ?: return@use UpdateCheck.unknown(UpdateFailure.BadVersionFormat)
                UpdateCheck(UpdateState.UP_TO_DATE, latest)   // 取得版本本體；是否較新由 check() 對安裝比較
            }
        } catch (_: IOException) {
            // IOException is caught before the general Exception, so network errors and timeouts
            // map to Unreachable. Any other exception maps to Interrupted.
            UpdateCheck.unknown(UpdateFailure.Unreachable)
        } catch (_: Exception) {
            UpdateCheck.unknown(UpdateFailure.Interrupted)
        }
    }

    /** 取最新版＋對安裝版比較。 */
    fun check(installedCode: Int): UpdateCheck {
        val latest = fetch()
        // When fetch failed, latest is null and that UNKNOWN result is returned unchanged.
        val v = latest.latest ?: return latest
        return compareVersion(installedCode, v)
    }

    companion object {
        /**
         * Computed once, when the companion object is initialized.
         */
        val DEFAULT_URL: String = UpdateEndpoint.versionUrl(UpdateEndpoint.DEFAULT_BASE)

        private fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .callTimeout(10, TimeUnit.SECONDS)
            .build()
    }
}
