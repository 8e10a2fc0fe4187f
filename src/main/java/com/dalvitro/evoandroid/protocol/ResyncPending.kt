package com.dalvitro.evoandroid.protocol

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** JSON engine for queued approval bodies; unknown keys are ignored. */
private val PendingJson = Json { ignoreUnknownKeys = true }

/**
 * The envelope-wrapped `approval.request` objects in [Resync.pending], decoded. Each pending entry
 * is a full protocol envelope (`{v, type, body}`, where `body` is the approval fields), so `body`
 * is unwrapped before decoding as [ApprovalRequest].
 *
 * Lenient by design: an entry that is not a version-1 `approval.request` (another type, another
 * version, a missing `body`, or a body that fails to decode) is skipped rather than raised, so one
 * unknown queued frame cannot drop its siblings.
 */
fun Resync.pendingApprovals(): List<ApprovalRequest> = pending.mapNotNull { pendingApproval(it) }

/** Decodes one queued entry, or null to skip it ([pendingApprovals]). */
private fun pendingApproval(raw: JsonElement): ApprovalRequest? {
    val frame = raw as? JsonObject ?: return null
    // v must be a JSON number whose text is exactly 1; a string "1" or 1.0 fails the check and the
    // entry is skipped.
    if ((frame["v"] as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toIntOrNull() != PROTOCOL_VERSION) return null
    // type must be a JSON string; a bare token with the same text does not match.
    if ((frame["type"] as? JsonPrimitive)?.takeIf { it.isString }?.content != MessageType.APPROVAL_REQUEST.wire) return null
    // A null, array or primitive body skips the entry.
    val body = frame["body"] as? JsonObject ?: return null
    return try {
        PendingJson.decodeFromJsonElement(ApprovalRequest.serializer(), body)
    } catch (e: IllegalArgumentException) { // SerializationException is an IAE subtype
        null
    }
}
