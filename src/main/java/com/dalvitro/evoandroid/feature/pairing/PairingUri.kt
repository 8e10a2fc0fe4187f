package com.dalvitro.evoandroid.feature.pairing

import com.dalvitro.evoandroid.protocol.RemoteCrypto
import com.dalvitro.evoandroid.security.Pairing
import com.dalvitro.evoandroid.transport.Endpoint
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.util.Locale

/**
 * A parsed pairing payload, in any of the supported formats.
 *
 * `evo-remote:v1?...` is a query grammar that carries the fingerprint:
 * `host=a&host=b&port=p&fp=hex&code=c&name=n`, values percent-encoded.
 * `EVO-REMOTE:V2/hosts/port/fp/code` carries the fingerprint in Base32.
 * `EVO3:hosts/port/code` and `EVO4:hosts/port/fp/code` are the short forms; hosts are joined by `+`.
 *
 * @property fp validated fingerprint for formats where [Format.carriesFingerprint]
 *   holds, empty for [Format.V3].
 * @property code validated pairing code (1..256 chars)
 * @property hostName optional host label (may be blank, at most 128 chars)
 * @property format which grammar produced this value
 */
data class PairingUri(
    val host: String,
    val port: Int,
    val fp: String,
    val code: String,
    val hostName: String = "",
    val format: Format = Format.V1,
) {
    enum class Format {
        /** `evo-remote:v1?...` - carries the fingerprint. */
        V1,

        /** `EVO-REMOTE:V2/...` - carries the fingerprint, Base32 code. */
        V2,

        /** Short Base32 code, no fingerprint. */
        V3,

        /** Longer Base32 code together with a hex fingerprint. */
        V4;

        /** True for formats that must carry a valid fingerprint. */
        val carriesFingerprint: Boolean get() = this != V3
    }

    init {
        require(host.isNotBlank()) { "host is required" }
        require(port in 1..MAX_PORT) { "invalid port" }
        if (format.carriesFingerprint) require(RemoteCrypto.isFingerprint(fp)) { "fp must be 64 lowercase hex chars" }
        require(code.isNotBlank() && code.length <= MAX_CODE_LENGTH) { "invalid code" }
        require(hostName.length <= MAX_HOST_NAME_LENGTH) { "host name is too long" }
    }

    /**
     * Whether this invite carries a valid server fingerprint.
     *
     * A [Format.V3] invite does not until it is promoted with [verifiedWith].
     */
    val pinsServer: Boolean get() = RemoteCrypto.isFingerprint(fp)

    /**
     * The fingerprint-pinned endpoint.
     *
     * Throws when no fingerprint is present; promote with [verifiedWith] first.
     */
    fun endpoint(): Endpoint {
        require(pinsServer) { "no fingerprint until the server is verified" }
        return Endpoint(host = host, port = port, fp = fp)
    }

    /**
     * Return a copy of this invite carrying [fingerprint].
     */
    fun verifiedWith(fingerprint: String): PairingUri {
        require(RemoteCrypto.isFingerprint(fingerprint)) { "fp must be 64 lowercase hex chars" }
        return copy(fp = fingerprint)
    }

    /**
     * Promote a fingerprint-carrying invite to a stored pairing.
     */
    fun pairing(
        deviceId: String,
        registeredAt: Instant? = null,
    ): Pairing {
        require(pinsServer) { "no fingerprint until the server is verified" }
        return Pairing(host, port, fp, deviceId, hostName, registeredAt)
    }

    // Only a short fingerprint prefix is shown; host and code are never printed.
    override fun toString(): String {
        val fpPrefix = if (pinsServer) fp.take(8) else "?"
        return "PairingUri(format=" + format + ", port=" + port + fpPrefix + ", code=<redacted>)"
    }

    companion object {
        const val SCHEME = "evo-remote"
        const val VERSION = "v1"
        const val V2_PREFIX = "EVO-REMOTE:V2/"

        /** Short-code format with no fingerprint. */
        const val V3_PREFIX = "EVO3:"

        /** Longer-code format with a fingerprint. */
        const val V4_PREFIX = "EVO4:"

        private const val MAX_CODE_LENGTH = 256
        private const val MAX_HOST_NAME_LENGTH = 128
        private const val MAX_PORT = 65535

        /** Base32 unpadded length of a 128-bit code. */
        private const val V3_CODE_LENGTH = 26

        /** Base32 unpadded length of a 256-bit code. */
        private const val V4_CODE_LENGTH = 52

        /** 32-byte binary fingerprint. */
        private const val FP_BYTES = 32

        /** 16-byte code. */
        private const val CODE_BYTES = 16

        private const val PREFIX = "evo-remote:v1?"

        private const val V2_FIELDS = 4

        private const val V3_FIELDS = 3

        private const val V4_FIELDS = 4
        private const val HOST = "host"

        // Keys outside this set are ignored rather than rejecting the whole payload.
        private val KEYS = setOf(HOST, "port", "fp", "code", "name")

        /**
         * Parse [raw], returning null unless it yields exactly one candidate.
         *
         * Use [parseCandidates] when the input may carry several hosts.
         */
        fun parse(raw: String): PairingUri? = parseCandidates(raw).singleOrNull()

        /**
         * Parse [raw] into one [PairingUri] per usable advertised host.
         *
         * Bad hosts inside an otherwise valid multi-host payload are skipped
         * rather than failing the whole code.
         */
        fun parseCandidates(raw: String): List<PairingUri> {
            val value = raw.trim()
            return parseV4(value)
                ?: parseV3(value)
                ?: parseV2(value)
                ?: parseV1(value)
        }

        private fun parseV1(value: String): List<PairingUri> {
            if (!value.startsWith(PREFIX, ignoreCase = true)) return emptyList()
            val query = value.substring(PREFIX.length)
            if (query.isEmpty()) return emptyList()

            val (values, hosts) = readV1Query(query) ?: return emptyList()
            val port = values["port"]?.toIntOrNull() ?: return emptyList()
            val fp = values["fp"] ?: return emptyList()
            val code = values["code"]?.takeIf { it.isNotBlank() } ?: return emptyList()
            val hostName = values["name"] ?: ""

            // Every host is tried against the same port and fingerprint.
            if (hosts.isEmpty()) return emptyList()
            return hosts.mapNotNull { host ->
                try {
                    PairingUri(host, port, fp, code, hostName)
                } catch (_: IllegalArgumentException) {
                    null
                }
            }
        }

        /**
         * Parse the query grammar, returning the scalar fields and every
         * host, or null if any field is malformed. The [HOST] key may be
         * repeated; every other field is single-valued.
         */
        private fun readV1Query(query: String): Pair<Map<String, String>, List<String>>? {
            val values = mutableMapOf<String, String>()
            val hosts = mutableListOf<String>()
            for (part in query.split('&')) {
                if (part.isEmpty()) continue
                val cut = part.indexOf('=')
                if (cut <= 0) return null
                val key = part.substring(0, cut)
                if (key !in KEYS) continue
                val value = percentDecode(part.substring(cut + 1)) ?: return null
                if (key == HOST) {
                    if (value.isNotBlank()) hosts += value
                } else {
                    // A repeated scalar field is rejected.
                    if (values.containsKey(key)) return null
                    values[key] = value
                }
            }
            return values to hosts
        }

        private fun parseV2(value: String): List<PairingUri>? {
            if (!value.startsWith(V2_PREFIX, ignoreCase = true)) return null
            val fields = value.substring(V2_PREFIX.length).split('/')
            if (fields.size != V2_FIELDS) return null
            val hosts = fields[0].split('+').filter { it.isNotBlank() }
            if (hosts.isEmpty()) return null
            val port = fields[1].toIntOrNull()?.takeIf { it in 1..MAX_PORT } ?: return null
            val fp = Base32.decode(fields[2], FP_BYTES)?.joinToString("") {
                "%02x".format(it)
            } ?: return null
            val code = fields[3].uppercase(Locale.ROOT)
            Base32.decode(code, CODE_BYTES) ?: return null
            return hosts.mapNotNull { host ->
                try {
                    PairingUri(host, port, fp, code, format = Format.V2)
                } catch (_: IllegalArgumentException) {
                    null
                }
            }
        }

        /** True when [value] is [length] chars from the RFC 4648 Base32 alphabet (uppercase). */
        private fun isBase32Code(
            value: String,
            length: Int,
        ): Boolean {
            if (value.length != length) return false
            return value.all { it in 'A'..'Z' || it in '2'..'7' }
        }

        /**
         * Fingerprint-less invite: host list, port and a 26-char Base32 code.
         *
         * The fingerprint is left empty.
         */
        private fun parseV3(value: String): List<PairingUri>? {
            if (!value.startsWith(V3_PREFIX, ignoreCase = true)) return null
            val fields = value.substring(V3_PREFIX.length).split('/')
            if (fields.size != V3_FIELDS) return null
            val hosts = fields[0].split('+').filter { it.isNotBlank() }
            if (hosts.isEmpty()) return null
            val port = fields[1].toIntOrNull()?.takeIf { it in 1..MAX_PORT } ?: return null
            val code = fields[2].uppercase(Locale.ROOT)
            if (!isBase32Code(code, V3_CODE_LENGTH)) return null
            return hosts.mapNotNull { host ->
                try {
                    PairingUri(host, port, "", code, format = Format.V3)
                } catch (_: IllegalArgumentException) {
                    null
                }
            }
        }

        /**
         * Fingerprint-pinning invite: host list, port, hex fingerprint and a
         * 52-char Base32 code.
         */
        private fun parseV4(value: String): List<PairingUri>? {
            if (!value.startsWith(V4_PREFIX, ignoreCase = true)) return null
            val fields = value.substring(V4_PREFIX.length).split('/')
            if (fields.size != V4_FIELDS) return null
            val hosts = fields[0].split('+').filter { it.isNotBlank() }
            if (hosts.isEmpty()) return null
            val port = fields[1].toIntOrNull()?.takeIf { it in 1..MAX_PORT } ?: return null
            val fp = fields[2].lowercase(Locale.ROOT)
            if (!RemoteCrypto.isFingerprint(fp)) return null
            val code = fields[3].uppercase(Locale.ROOT)
            if (!isBase32Code(code, V4_CODE_LENGTH)) return null
            return hosts.mapNotNull { host ->
                try {
                    PairingUri(host, port, fp, code, format = Format.V4)
                } catch (_: IllegalArgumentException) {
                    null
                }
            }
        }

        private fun percentDecode(value: String): String? {
            if ('%' !in value) return value // fast path: nothing to decode
            val bytes = ByteArrayOutputStream(value.length)
            var index = 0
            while (index < value.length) {
                val char = value[index]
                if (char == '%') {
                    if (index + 2 >= value.length) return null
                    val code = value.substring(index + 1, index + 3).toIntOrNull(16) ?: return null
                    bytes.write(code)
                    index += 3
                } else {
                    bytes.write(char.toString().toByteArray(Charsets.UTF_8))
                    index++
                }
            }
            return bytes.toString("UTF-8")
        }
    }
}

/**
 * The fingerprint-pinned endpoint of a stored pairing.
 */
fun Pairing.endpoint() = Endpoint(host = host, port = port, fp = fp)
