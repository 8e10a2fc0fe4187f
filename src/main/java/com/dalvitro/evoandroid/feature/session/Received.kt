package com.dalvitro.evoandroid.feature.session

import android.content.res.Resources
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * 받은 글을 [origin]의 구간에 따라 일반 글과 받은 요청 카드로 가른다.
 *
 * 구간은 앞에서부터 겹치지 않게 이어져야 하고 글 안에 있어야 한다. "dispatch"와
 * "orchestrator" 구간만 카드가 되고, 다른 종류의 구간은 넣지 않는다.
 *
 * [origin]이 없거나 비었거나 구간이 하나라도 맞지 않으면 null을 돌려준다.
 */
fun splitByOrigin(text: String, origin: JsonElement?): List<OriginPiece>? {
    val parts = (origin as? JsonArray)?.takeIf { it.isNotEmpty() } ?: return null
    val out = mutableListOf<OriginPiece>()
    var at = 0

    for (raw in parts) {
        val p = raw as? JsonObject ?: return null
        val start = p.int("start") ?: return null
        val end = p.int("end") ?: return null
        // Rejects overlapping or out-of-order ranges: after a range ending at 5, a next start of 3
        // fails.
        if (start < at || end < start || end > text.length) return null

        if (start > at) out.add(OriginPiece.Plain(text.substring(at, start)))

        when (p.str("kind")) {
            "dispatch", "orchestrator" -> out.add(
                OriginPiece.Card(receivedRequest(p, text, start, end) ?: return null),
            )
        }
        // Moves past every range, so the text of a kind that makes no card is left out entirely.
        at = end
    }
    if (at < text.length) out.add(OriginPiece.Plain(text.substring(at)))
    return out
}

private fun receivedRequest(p: JsonObject, text: String, start: Int, end: Int): ReceivedRequest? {
    val bodyStart = p.int("body_start") ?: return null
    val bodyEnd = p.int("body_end") ?: return null
    // The body must sit inside its own range; range text outside the body is not kept.
    if (bodyStart < start || bodyEnd < bodyStart || bodyEnd > end) return null

    return ReceivedRequest(
        kind = p.str("kind").orEmpty(),
        id = p.str("id"),
        requestKind = p.str("request_kind"),
        from = p.str("from"),
        workgroup = p.str("workgroup"),
        at = p.str("at"),
        title = p.str("title"),
        // 주소가 없는 링크는 버리고, 이름이 없으면 주소를 이름으로 쓴다
        links = (p["links"] as? JsonArray)?.mapNotNull { link ->
            val o = link as? JsonObject ?: return@mapNotNull null
            val url = o.str("url") ?: return@mapNotNull null
            ReceivedLink(label = o.str("label") ?: url, url = url)
        }.orEmpty(),
        body = text.substring(bodyStart, bodyEnd),
    )
}

/**
 * Non-string values and empty strings both count as absent.
 */
private fun JsonObject.str(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull?.takeIf { it.isNotEmpty() }

private fun JsonObject.int(key: String): Int? =
    (this[key] as? JsonPrimitive)?.intOrNull

/** 카드의 머리줄. 요청의 종류, 보낸이, 작업 그룹을 " · "로 잇는다. */
fun ReceivedRequest.header(res: Resources): String {
    val kind = res.getString(
        if (this.kind == "orchestrator") R.string.remote_session_received_orchestrator
        else R.string.remote_session_received_request,
    )
    // An absent sender or work group is skipped, so no empty segment or doubled separator appears.
    return listOfNotNull(kind, from, workgroup).joinToString(" · ")
}
