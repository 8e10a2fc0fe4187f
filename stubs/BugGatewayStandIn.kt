// Stand-in for the bug-report gateway: an HTTPS MockWebServer on loopback taking the app's POST /mcp/bugs,
// a JSON-RPC 2.0 "tools/call" of the tool "bug_report" with a bearer token. A token [acceptsToken] refuses
// (in StandIns: one the OIDC stand-in did not issue) gets 401; a report seen before (same dedup_key, or
// same kind and body) gets 429; any other report is filed under the next number and answered with a
// result built from the call: its id, the number and the title.
package stubs

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class BugGatewayStandIn(private val acceptsToken: (String) -> Boolean) {
    val server: MockWebServer = StandIns.https()

    /** The address the app's setting evo.bug_report_url takes. */
    val base: String get() = StandIns.base(server)

    /** The filed reports, in order: the tool arguments as the app sent them. */
    val filed: MutableList<JsonObject> = CopyOnWriteArrayList()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
    }

    private fun answer(request: RecordedRequest): MockResponse {
        if (request.method != "POST" || request.path != "/mcp/bugs") return MockResponse().setResponseCode(404)
        val token = request.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
        if (token.isNullOrEmpty() || !acceptsToken(token)) return MockResponse().setResponseCode(401)
        val call = runCatching { Json.parseToJsonElement(request.body.readUtf8()).jsonObject }.getOrNull()
            ?: return rpc(JsonNull, "error", error(-32700, "parse error"))
        val id = call["id"] ?: JsonNull
        if (call.text("method") != "tools/call") return rpc(id, "error", error(-32601, "method not found"))
        val params = call["params"] as? JsonObject
        val args = params?.get("arguments") as? JsonObject
        if (params?.text("name") != "bug_report" || args == null) return rpc(id, "error", error(-32602, "invalid params"))
        val number = synchronized(filed) {
            val seen = filed.any {
                it["dedup_key"] == args["dedup_key"] || (it["kind"] == args["kind"] && it["body"] == args["body"])
            }
            if (seen) return MockResponse().setResponseCode(429)
            filed += args
            filed.size
        }
        val receipt = buildJsonObject {
            put("number", number)
            put("title", args.text("title"))
            put("product", args.text("product"))
        }
        return rpc(
            id,
            "result",
            buildJsonObject {
                put("content", buildJsonArray { add(buildJsonObject { put("type", "text"); put("text", receipt.toString()) }) })
                put("isError", false)
            },
        )
    }

    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun error(code: Int, message: String) = buildJsonObject { put("code", code); put("message", message) }

    private fun rpc(id: JsonElement, key: String, value: JsonElement): MockResponse =
        MockResponse()
            .setHeader("Content-Type", "application/json")
            .setBody(buildJsonObject { put("jsonrpc", "2.0"); put("id", id); put(key, value) }.toString())
}
