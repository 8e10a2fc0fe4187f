/*
 * Checks Base32.decode on the RFC 4648 vector with and without padding, and that a wrong byte
 * count or a character outside the alphabet gives null.
 */
package com.dalvitro.evoandroid.feature.pairing

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Test

class Base32Test {
    @Test
    fun decodesRfc4648Vector() {
        // RFC 4648 §10: BASE32("foobar") = "MZXW6YTBOI======"; the padding may be left off.
        assertArrayEquals("foobar".toByteArray(), Base32.decode("MZXW6YTBOI======", 6))
        assertArrayEquals("foobar".toByteArray(), Base32.decode("MZXW6YTBOI", 6))
    }

    @Test
    fun refusesWrongLengthAndForeignCharacter() {
        // Ten characters decode to 6 bytes, not the 16 asked for.
        assertNull(Base32.decode("MZXW6YTBOI", 16))
        assertNull(Base32.decode("MZXW6YTBO1", 6))
    }
}
