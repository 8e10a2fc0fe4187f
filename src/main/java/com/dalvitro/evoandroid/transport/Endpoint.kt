package com.dalvitro.evoandroid.transport

import com.dalvitro.evoandroid.protocol.RemoteCrypto
import java.net.URI
import java.net.URISyntaxException

/**
 * A remote endpoint: host and port plus the expected server key
 * fingerprint (64 lowercase hex chars).
 */
data class Endpoint(val host: String, val port: Int, val fp: String) {
    init {
        // These characters would end the host part once it is put into the URL, so they are
        // rejected.
        require(host.isNotBlank() && host.none { it.isWhitespace() || it == '/' || it == '?' || it == '#' || it == '@' }) {
            "invalid host"
        }
        require(port in 1..MAX_PORT) { "invalid port" }
        require(RemoteCrypto.isFingerprint(fp)) { "fp must be 64 lowercase hex chars" }
    }

    /** The wss URL for this endpoint. */
    val url: String get() = wsUrl(host, port)

    /** Shows only the first 8 fingerprint chars and leaves out the host. */
    override fun toString(): String = "Endpoint(port=$port, fp=${fp.take(8)}…)"

    companion object {
        private const val MAX_PORT = 65535

        /** Builds the wss URL with the fixed `/v1` path, bracketing bare IPv6 hosts. */
        fun wsUrl(host: String, port: Int): String {
            val h = if (host.contains(':') && !host.startsWith("[")) "[$host]" else host
            return "wss://$h:$port/v1"
        }

        /**
         * Builds an endpoint from a `wss://host:port/...` URL plus the
         * fingerprint. Only host and port are used; path and query are
         * ignored.
         */
        fun fromUrl(url: String, fp: String): Endpoint {
            val uri = try {
                URI(url)
            } catch (e: URISyntaxException) {
                throw IllegalArgumentException("invalid url", e)
            }
            require(uri.scheme.equals("wss", ignoreCase = true)) {
                "only wss:// is allowed (got ${uri.scheme})"
            }
            // URI reports a missing port as -1, and no default port is assumed.
            require(uri.port != -1) { "port is required" }
            val host = uri.host ?: throw IllegalArgumentException("host is required")
            // URI keeps the brackets on IPv6 hosts, so stripping them lets wsUrl add them back
            // exactly once.
            val bare = host.removePrefix("[").removeSuffix("]")
            return Endpoint(bare, uri.port, fp)
        }
    }
}
