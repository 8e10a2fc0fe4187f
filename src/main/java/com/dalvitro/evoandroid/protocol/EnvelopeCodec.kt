package com.dalvitro.evoandroid.protocol

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Codec for the wire envelope: `v` + `type` + `id` + `ts` + `body`, plus the session fields
 * `sid`/`seq` on per-session frames. The body is decoded into the per-type `@Serializable` class.
 *
 * Unknown fields are ignored during decoding. A type that is not known for the given direction
 * decodes to a [DecodeError.UnknownType].
 */
object EnvelopeCodec {
    /**
     * ignoreUnknownKeys drops extra fields a peer adds. explicitNulls=false leaves null sid/seq
     * out on encode and reads absent ones as null. encodeDefaults=true writes default values such
     * as an empty error message.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
    }

    /**
     * Shared by every no-body frame on encode. JsonObject is read-only, so one instance serves all
     * of them.
     */
    private val emptyBody = JsonObject(emptyMap())

    /** Parse an envelope JSON string sent by the host. */
    fun decodeFromHost(text: String): DecodeResult = decode(text, Direction.HOST_TO_DEVICE)

    /** Parse an envelope JSON string sent by the device. */
    fun decodeFromDevice(text: String): DecodeResult = decode(text, Direction.DEVICE_TO_HOST)

    /** Decode against an explicit [from]. A frame whose type is not in that direction fails [DecodeError.UnknownType]. */
    fun decode(text: String, from: Direction): DecodeResult {
        // SerializationException is a subtype of IllegalArgumentException, so it must be caught
        // first to keep its own branch.
        val parsed = try {
            json.parseToJsonElement(text)
        } catch (e: SerializationException) {
            return DecodeResult.Failure(DecodeError.Malformed("not JSON: ${e.message}"))
        } catch (e: IllegalArgumentException) {
            return DecodeResult.Failure(DecodeError.Malformed("not JSON: ${e.message}"))
        }
        return decodeElement(parsed, from)
    }

    /**
     * Decode an already-parsed [element]: checks the version, resolves the type for the [from]
     * direction, validates the session fields and decodes the body.
     */
    fun decodeElement(element: JsonElement, from: Direction): DecodeResult {
        val root = element as? JsonObject ?: return DecodeResult.Failure(DecodeError.Malformed("not a JSON object"))

        // The version is read before the full decode, so a frame of another version reports
        // VersionMismatch rather than a field or body error. A quoted "1" or 1.5 is Malformed.
        val version = (root["v"] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull
            ?: return DecodeResult.Failure(DecodeError.Malformed("missing or non-integer v"))
        if (version != PROTOCOL_VERSION) return DecodeResult.Failure(DecodeError.VersionMismatch(version))

        val raw = try {
            json.decodeFromJsonElement(RawEnvelope.serializer(), root)
        } catch (e: SerializationException) {
            return DecodeResult.Failure(DecodeError.Malformed(e.message ?: "invalid envelope"))
        } catch (e: IllegalArgumentException) {
            return DecodeResult.Failure(DecodeError.Malformed(e.message ?: "invalid envelope"))
        }

        // Lookup depends on direction. A valid type name sent by the wrong side becomes
        // UnknownType, which still carries the frame id.
        val type = MessageType.fromWire(raw.type, from)
            ?: return DecodeResult.Failure(DecodeError.UnknownType(raw.type, raw.id))

        // A session frame must carry both sid and a seq of at least 1.
        if (type.sessionFrame && (raw.sid == null || raw.seq == null || raw.seq < 1)) {
            // This check runs before the requiresSid check, so a session frame that lacks sid
            // reports MissingSequence, not MissingSession.
            return DecodeResult.Failure(DecodeError.MissingSequence(type))
        }
        // Types that require a session id must carry one.
        if (type.requiresSid && raw.sid == null) {
            return DecodeResult.Failure(DecodeError.MissingSession(type))
        }

        val message = try {
            // The body is decoded only after every envelope check has passed.
            decodeBody(type, raw.body)
        } catch (e: SerializationException) {
            return DecodeResult.Failure(DecodeError.InvalidBody(type, e.message ?: "invalid body"))
        } catch (e: IllegalArgumentException) {
            return DecodeResult.Failure(DecodeError.InvalidBody(type, e.message ?: "invalid body"))
        }
        return DecodeResult.Success(
            Frame(id = raw.id, ts = raw.ts, message = message, sid = raw.sid, seq = raw.seq),
        )
    }

    /** Serialize a frame to wire JSON. */
    fun encode(frame: Frame): String = json.encodeToString(RawEnvelope.serializer(), toRaw(frame))

    /** Build the frame's wire envelope as a structured [JsonObject] instead of a string. */
    fun encodeElement(frame: Frame): JsonObject =
        json.encodeToJsonElement(RawEnvelope.serializer(), toRaw(frame)).jsonObject

    /**
     * Null sid/seq are left out of the output because explicitNulls is false.
     */
    private fun toRaw(frame: Frame): RawEnvelope = RawEnvelope(
        v = PROTOCOL_VERSION,
        type = frame.type.wire,
        id = frame.id,
        ts = frame.ts,
        body = encodeBody(frame.message),
        sid = frame.sid,
        seq = frame.seq,
    )

    /**
     * The per-type body serializer registry. [MessageType.EVENT], [MessageType.SESSION_INTERRUPT] and
     * [MessageType.RESYNC_REQUEST] have no serializer; their bodies are handled separately.
     */
    private fun serializerFor(type: MessageType): KSerializer<*>? = when (type) {
        MessageType.CHALLENGE -> Challenge.serializer()
        MessageType.PAIR -> PairRequest.serializer()
        MessageType.PAIRED -> Paired.serializer()
        MessageType.AUTH -> Auth.serializer()
        MessageType.AUTH_OK -> AuthOk.serializer()
        MessageType.HELLO -> Hello.serializer()
        MessageType.SESSIONS -> Sessions.serializer()
        MessageType.DELTA -> Delta.serializer()
        MessageType.APPROVAL_REQUEST -> ApprovalRequest.serializer()
        MessageType.APPROVAL_ANSWER -> ApprovalAnswer.serializer()
        MessageType.APPROVAL_RESOLVED -> ApprovalResolved.serializer()
        MessageType.MODELS -> Models.serializer()
        MessageType.STATUS -> Status.serializer()
        MessageType.PROMPT_SUBMIT -> PromptSubmit.serializer()
        MessageType.RESYNC -> Resync.serializer()
        MessageType.ACK -> Ack.serializer()
        MessageType.ERROR -> ErrorMessage.serializer()
        // No-body / special frames:
        MessageType.SESSION_INTERRUPT, MessageType.RESYNC_REQUEST, MessageType.EVENT -> null
    }

    private fun encodeBody(message: Message): JsonObject {
        // Event bodies go back out verbatim, so fields this codec does not model are kept.
        if (message is Event) return message.raw
        if (message == SessionInterrupt || message == ResyncRequest) return emptyBody
        // This holds because Event, SessionInterrupt and ResyncRequest, the only types without a
        // serializer, return above. A new type missing from the registry throws here.
        val serializer = serializerFor(message.type)!!
        @Suppress("UNCHECKED_CAST")
        return json.encodeToJsonElement(serializer as SerializationStrategy<Message>, message)
            .jsonObject
    }

    /**
     * Any body contents on SESSION_INTERRUPT and RESYNC_REQUEST are ignored. These branches mirror
     * encodeBody.
     */
    private fun decodeBody(type: MessageType, body: JsonObject): Message = when (type) {
        MessageType.EVENT -> Event(body)
        MessageType.SESSION_INTERRUPT -> SessionInterrupt
        MessageType.RESYNC_REQUEST -> ResyncRequest
        else -> {
            val serializer = serializerFor(type)!!
            @Suppress("UNCHECKED_CAST")
            json.decodeFromJsonElement(serializer as DeserializationStrategy<Message>, body)
        }
    }
}
