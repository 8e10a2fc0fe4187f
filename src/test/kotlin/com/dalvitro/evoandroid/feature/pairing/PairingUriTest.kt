/*
 * Feeds PairingUri link strings in the four formats and checks the fields of the result.
 * parseCandidates gives one candidate per listed host, while parse gives a single one or null.
 * Refused input gives an empty list.
 */
package com.dalvitro.evoandroid.feature.pairing

import com.dalvitro.evoandroid.feature.pairing.PairingUri.Format
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PairingUriTest {
    /**
     * 64 lowercase hex digits, the length of a 32-byte fingerprint.
     */
    private val hex = "0123456789abcdef".repeat(4)
    private val code26 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    /**
     * 52 Base32 characters, the V4 code length; code26 has the V3 length.
     */
    private val code52 = code26 + "234567ABCDEFGHIJKLMNOPQRST"

    @Test
    fun eachVersionParsesItsOwnLink() {
        // The two host parameters give two candidates that share every other field. The %20 in the
        // name is decoded, and the unknown extra key is ignored.
        val v1 = PairingUri.parseCandidates(
            "evo-remote:v1?host=127.0.0.1&host=localhost&port=8443&fp=$hex&code=Abc-1&name=My%20PC&extra=x",
        )
        assertEquals(listOf("127.0.0.1", "localhost"), v1.map { it.host })
        assertTrue(v1.all { it.port == 8443 && it.fp == hex && it.code == "Abc-1" && it.hostName == "My PC" && it.format == Format.V1 })

        // 32 bytes of 0xff in Base32 is the fingerprint "ff" x 32; 16 zero bytes are the code.
        val v2 = PairingUri.parse("evo-remote:v2/10.0.2.2/9000/${"7".repeat(51)}Q/${"a".repeat(26)}")!!
        assertEquals("ff".repeat(32), v2.fp)
        assertEquals("A".repeat(26), v2.code)
        assertEquals(Format.V2, v2.format)

        // '+' separates hosts, an IPv6 address included. The lowercase code comes back uppercase,
        // and V3 carries no fingerprint and pins no server.
        val v3 = PairingUri.parseCandidates("evo3:127.0.0.1+::1/9000/${code26.lowercase()}")
        assertEquals(listOf("127.0.0.1", "::1"), v3.map { it.host })
        assertTrue(v3.all { it.code == code26 && it.fp == "" && !it.pinsServer && it.format == Format.V3 })

        // Scheme and hex are case-insensitive here: the fingerprint comes back lowercase, and V4
        // pins the server.
        val v4 = PairingUri.parse("EVO4:pc.local/9000/${hex.uppercase()}/$code52")!!
        assertEquals(hex, v4.fp)
        assertEquals(Format.V4, v4.format)
        assertTrue(v4.pinsServer)
    }

    @Test
    fun shortOrForeignInputIsNoLink() {
        for (raw in listOf("", " ", "E", "EVO", "EVO4", "evo-remote:", "https://example.org")) {
            assertTrue(raw, PairingUri.parseCandidates(raw).isEmpty())
        }
        // The QR gate also offers nothing for empty text.
        assertNull(QrScanGate().offer(""))
    }

    @Test
    fun wrongLengthsAlphabetsAndFieldsAreRefused() {
        val refused = listOf(
            "EVO3:h/9000/${code26.drop(1)}", // 25 characters
            "EVO3:h/9000/${code26.dropLast(1)}1", // '1' is not Base32
            "EVO3:h/9000/${code26}/extra", // a fourth field
            "EVO4:h/9000/${hex.drop(1)}/$code52", // 63 hex digits
            "EVO4:h/9000/$hex/$code26", // a V3-sized code
            "EVO-REMOTE:V2/h/9000/${"7".repeat(51)}Q/${"A".repeat(24)}", // not 16 bytes
            "EVO-REMOTE:V2/h/0/${"7".repeat(51)}Q/${"A".repeat(26)}", // port 0
            "evo-remote:v1?host=h&port=1&port=2&fp=$hex&code=c", // repeated scalar
            "evo-remote:v1?host=h&port=1&fp=$hex&code=c&=x", // '=' first
            "evo-remote:v1?host=h&port=1&code=c", // no fp
            "evo-remote:v1?host=h&port=1&fp=${hex.uppercase()}&code=c", // V1 keeps the case: not a fingerprint
        )
        // Each inline comment in the list names the one rule its link breaks.
        for (raw in refused) assertTrue(raw, PairingUri.parseCandidates(raw).isEmpty())
    }
}
