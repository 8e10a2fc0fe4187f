/*
 * Sends a bug report as a JSON-RPC 2.0 tools/call request for the bug_report tool, POSTed with a
 * bearer token to the base URL's /mcp/bugs path. send checks the draft and the token, then builds
 * the JSON through requestBody, which takes the title from titleOf and the body from bodyOf. It
 * maps the HTTP status, and on success parseResult's reading of the reply, onto a BugReportResult.
 * The companion helpers keep no state and share one Json parser that ignores unknown keys.
 */
package com.dalvitro.evoandroid.transport

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Submits a user-written bug report to the backend MCP endpoint (`POST /mcp/bugs`).
 */
class BugReportClient(
    private val baseUrl: String,
    private val product: String = PRODUCT,
    private val client: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build(),
) {
    /**
     * The checks run in order: an unsendable draft returns Failed before the token is looked at,
     * and a null or blank token returns Unavailable without any network call.
     */
    fun send(
        accessToken: String?,
        draft: BugReportDraft,
        version: String,
        diagnostics: BugReportDiagnostics?,
    ): BugReportResult {
        if (!draft.canSend) return BugReportResult.Failed
        if (accessToken.isNullOrBlank()) return BugReportResult.Unavailable

        return try {
            val body = requestBody(draft = draft, version = version, diagnostics = diagnostics, product = product)
            val request =
                Request
                    .Builder()
                    .url("${baseUrl.trimEnd('/')}/mcp/bugs")
                    .header("Authorization", "Bearer $accessToken")
                    .header("Accept", "application/json, text/event-stream")
                    .post(body.toRequestBody(JSON_TYPE))
                    .build()

            // Branch order matters here. Only the 403 test reads the body, so a plain 403 falls
            // through to Unavailable without a second read, while every other code reaches
            // parseResult with the body still unread.
            client.newCall(request).execute().use { response ->
                when {
                    // A pending account is reported apart from a plain 403.
                    response.code == 403 && isAccountPending(response.body?.string()) -> BugReportResult.AccountPending
                    response.code == 401 || response.code == 403 -> BugReportResult.Unavailable
                    response.code == 429 -> BugReportResult.RateLimited
                    !response.isSuccessful -> BugReportResult.Failed
                    else -> parseResult(response.body?.string().orEmpty())
                }
            }
        } catch (e: IOException) {
            // Connection failures and the default client's 10 s connect or 20 s read timeouts
            // surface as IOException and map to Offline.
            BugReportResult.Offline
        } catch (e: IllegalArgumentException) {
            // Raised, for example, when baseUrl does not form a valid HTTP URL, which OkHttp's
            // url() rejects.
            BugReportResult.Failed
        }
    }

    override fun toString(): String = "BugReportClient"

    companion object {
        const val PRODUCT = "REMOTE_ANDROID"
        private val JSON_TYPE = "application/json".toMediaType()
        private val json = Json { ignoreUnknownKeys = true }

        /** True when the response body carries the `account_pending` error. */
        internal fun isAccountPending(body: String?): Boolean =
            runCatching {
                // Any failure gives false, because runCatching catches it. This covers a null or
                // empty body, non-JSON text, a non-object root and a non-primitive error field.
                val error =
                    json.parseToJsonElement(body.orEmpty()).jsonObject["error"]
                        ?.jsonPrimitive
                        ?.contentOrNull
                error == "account_pending"
            }.getOrDefault(false)

        /** First line, trimmed to a 60-char title prefix (at most 200 chars). */
        fun titleOf(text: String): String {
            // Empty text still yields one empty line, so first() does not throw and the title is
            // empty. A first line longer than TITLE_FROM_TEXT keeps TITLE_FROM_TEXT - 1 characters
            // plus an ellipsis, so it ends exactly TITLE_FROM_TEXT long.
            val firstLine =
                text.trim().lineSequence().first().trim().let { line ->
                    if (line.length <= BugReportLimits.TITLE_FROM_TEXT) line
                    else line.take(BugReportLimits.TITLE_FROM_TEXT - 1).trimEnd() + "…"
                }
            return firstLine.take(BugReportLimits.TITLE_MAX)
        }

        /** Body = the report text plus optional diagnostics. */
        fun bodyOf(
            draft: BugReportDraft,
            diagnostics: BugReportDiagnostics?,
        ): String {
            val report = draft.text.trim().take(BugReportLimits.TEXT_MAX)
            if (!draft.includeDiagnostics || diagnostics == null) return report
            // The two empty strings make the joined text start with a blank line before the
            // separator, and only the os field of the diagnostics is written.
            val lines =
                listOf(
                    "",
                    "",
                    "---",
                    "진단 정보(사용자가 함께 보내기를 선택함)",
                    "- 안드로이드: ${diagnostics.os}",
                )
            return report + lines.joinToString("\n")
        }

        fun requestBody(
            draft: BugReportDraft,
            version: String,
            diagnostics: BugReportDiagnostics?,
            product: String,
        ): String {
            val kind = draft.kind.wire
            // os is sent only when the user opted in, which matches the diagnostics block that
            // bodyOf adds.
            val os = diagnostics?.takeIf { draft.includeDiagnostics }?.os
            return buildJsonObject {
                put("jsonrpc", "2.0")
                put("id", 1)
                put("method", "tools/call")
                put(
                    "params",
                    buildJsonObject {
                        put("name", "bug_report")
                        put(
                            "arguments",
                            buildJsonObject {
                                put("product", product)
                                put("kind", kind)
                                put("dedup_key", draft.dedupKey.take(BugReportLimits.FIELD_MAX))
                                put("title", titleOf(draft.text))
                                // The body is capped again after the diagnostics are appended, so
                                // a long report can cut the diagnostics block off.
                                put("body", bodyOf(draft, diagnostics).take(BugReportLimits.BODY_MAX))
                                put("version", version.take(BugReportLimits.FIELD_MAX))
                                if (os != null) put("os", os.take(BugReportLimits.FIELD_MAX))
                            },
                        )
                    },
                )
            }.toString()
        }

        fun parseResult(raw: String): BugReportResult {
            try {
                val trimmed = raw.trim()
                // A reply starting with { is taken as JSON as it stands. Otherwise the first data:
                // line is used, and a reply with no such line gives Failed.
                val jsonText =
                    if (trimmed.startsWith("{")) {
                        trimmed
                    } else {
                        // The reply may be framed as an SSE event.
                        trimmed
                            .lineSequence()
                            .firstOrNull { it.startsWith("data:") }
                            ?.removePrefix("data:")
                            ?.trim() ?: return BugReportResult.Failed
                    }
                val envelope = json.parseToJsonElement(jsonText).jsonObject
                if (envelope["error"] != null || envelope["result"] == null) return BugReportResult.Failed
                val result = envelope["result"]?.jsonObject ?: return BugReportResult.Failed
                // A tool-level error carries its code as JSON inside the text of the first content
                // item; an unreadable or unknown code falls through to Failed.
                if (result["isError"]?.jsonPrimitive?.booleanOrNull == true) {
                    val errCode =
                        result["content"]?.jsonArray?.firstOrNull()
                            ?.jsonObject?.get("text")?.jsonPrimitive?.contentOrNull
                            ?.let { text ->
                                runCatching { json.parseToJsonElement(text).jsonObject["error"]?.jsonPrimitive?.contentOrNull }
                                    .getOrNull()
                            }
                    return when (errCode) {
                        "rate_limited" -> BugReportResult.RateLimited
                        "unauthorized", "forbidden" -> BugReportResult.Unavailable
                        else -> BugReportResult.Failed
                    }
                }
                // Any result whose isError is not true counts as sent.
                return BugReportResult.Sent
            } catch (e: Exception) {
                // Malformed JSON, a non-object root or a non-object result all throw and end here
                // as Failed.
                return BugReportResult.Failed
            }
        }
    }
}
