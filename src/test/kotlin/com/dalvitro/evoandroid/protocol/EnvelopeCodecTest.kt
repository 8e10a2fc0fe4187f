/*
 * Round-trips a Frame through EnvelopeCodec and checks which DecodeError each kind of bad host
 * text gives.
 */
package com.dalvitro.evoandroid.protocol

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EnvelopeCodecTest {
    @Test
    fun encodesAndDecodesEnvelope() {
        val frame = Frame(id = "f1", ts = "t", message = Event(buildJsonObject { put("x", JsonPrimitive(1)) }), sid = "s1", seq = 2)
        val text = EnvelopeCodec.encode(frame)
        // The exact output: v first, then type, sid, seq, id and ts, with the Event's JSON object
        // as the body.
        assertEquals("""{"v":1,"type":"event","sid":"s1","seq":2,"id":"f1","ts":"t","body":{"x":1}}""", text)
        assertEquals(DecodeResult.Success(frame), EnvelopeCodec.decodeFromHost(text))
    }

    @Test
    fun refusesMalformedWrongVersionAndUnknownType() {
        // Casts to Failure, so a text that decodes successfully fails the test with a cast error.
        fun error(text: String) = (EnvelopeCodec.decodeFromHost(text) as DecodeResult.Failure).error
        assertTrue(error("[1]") is DecodeError.Malformed)
        // A string v and, in the next line, a missing id are malformed, while a numeric v other
        // than 1 is a version mismatch.
        assertTrue(error("""{"v":"1","type":"ack","id":"a","ts":"t"}""") is DecodeError.Malformed)
        assertTrue(error("""{"v":1,"type":"ack","ts":"t"}""") is DecodeError.Malformed)
        assertEquals(DecodeError.VersionMismatch(2), error("""{"v":2,"type":"ack","id":"a","ts":"t"}"""))
        // An unknown type still reports the frame's id.
        assertEquals(DecodeError.UnknownType("nope", "a"), error("""{"v":1,"type":"nope","id":"a","ts":"t"}"""))
        // A device-only type sent by the host is unknown for that direction.
        assertEquals(DecodeError.UnknownType("hello", "a"), error("""{"v":1,"type":"hello","id":"a","ts":"t"}"""))
    }
}
