package com.dalvitro.evoandroid.feature.session

import com.dalvitro.evoandroid.protocol.Models
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Request frame id prefix for a model change (see [ModelChange]). */
const val MODEL_FRAME_PREFIX = "model-"

/** The session's model choices, or null when none were reported. */
fun SessionState.modelChoices(): Models? =
    models?.takeIf { it.model.isNotBlank() || it.models.isNotEmpty() }

/** Label of the current model, falling back to its id when no label is known. */
fun Models.currentLabel(): String =
    models.firstOrNull { it.id == model }?.label?.takeIf { it.isNotBlank() } ?: model

/**
 * A model change is allowed only on a connected, live node that has reported
 * choices and has no change already in flight.
 */
fun SessionState.canChangeModel(): Boolean =
    connected && !gone && modelChange !is ModelChange.Pending && modelChoices() != null

/**
 * The trailing space is part of the prefix, so text such as "remote:busy" does not match.
 */
const val REMOTE_NOTICE_PREFIX = "remote: "

/**
 * For a `notice` frame whose text starts with [REMOTE_NOTICE_PREFIX], returns
 * the trimmed text after that prefix; null for any other frame.
 */
fun remoteNoticeReason(raw: JsonObject): String? {
    // A missing, non-primitive or JSON null "type" yields null here and never equals "notice".
    if ((raw["type"] as? JsonPrimitive)?.contentOrNull != "notice") {
        return null
    }
    // A missing, non-primitive or JSON null "text" also means there is no reason.
    val text = (raw["text"] as? JsonPrimitive)?.contentOrNull
        ?: return null
    if (!text.startsWith(REMOTE_NOTICE_PREFIX)) return null
    // For example, "remote:  busy " gives "busy", and a bare "remote: " gives an empty string, not
    // null.
    return text.removePrefix(REMOTE_NOTICE_PREFIX).trim()
}
