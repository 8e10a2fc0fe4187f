/*
 * Keeps several paired hosts in a key-value store and tracks which one is active. load() and all()
 * first run the legacy migration, then turn the comma-separated index into records through read().
 * save, select and remove change the index and the active id. select, remove and clear read the
 * index directly and do not migrate. Per-host keys are only reached through the index, so a
 * fingerprint missing from it is invisible even if its keys exist.
 */
package com.dalvitro.evoandroid.security

import com.dalvitro.evoandroid.protocol.RemoteCrypto
import java.time.Instant

/**
 * Persists every approved pairing profile in a [KeyValueStore].
 *
 * Hosts are stored as a dictionary keyed by fingerprint
 * (`pairing.<fp>.host` …) with an index (`pairing.hosts`) and the active id
 * (`pairing.active`). The legacy single flat record
 * (`pairing.host`/`.port`/`.fp`/`.device_id`/`.host_name`/`.registered_at`)
 * is migrated lazily on first load.
 */
class PairingStore(private val store: KeyValueStore) {

    /**
     * Writes every field of the host, makes it active and appends its fingerprint to the index in
     * one put. distinct() keeps an existing position, so with index "a,b", saving b leaves "a,b"
     * and saving c gives "a,b,c".
     */
    fun save(p: Pairing) {
        val values = buildMap {
            put(kHost(p.fp), p.host)
            put(kPort(p.fp), p.port.toString())
            put(kDeviceId(p.fp), p.deviceId)
            put(kHostName(p.fp), p.hostName)
            put(ACTIVE, p.fp)
            put(INDEX, (ids() + p.fp).distinct().joinToString(SEPARATOR))
            p.registeredAt?.let { put(kRegisteredAt(p.fp), it.toString()) }
        }
        // A null registration time would otherwise leave an older timestamp behind, because the
        // put below only writes keys that have values.
        if (p.registeredAt == null) store.remove(setOf(kRegisteredAt(p.fp)))
        store.put(values)
    }

    /** The active pairing (falling back to the first stored host). */
    fun load(): Pairing? {
        val hosts = all()
        if (hosts.isEmpty()) return null
        val active = store.get(ACTIVE)
        // If the active id is missing or no longer resolves to a record, the first host in index
        // order is returned.
        return hosts.firstOrNull { it.fp == active } ?: hosts.first()
    }

    fun all(): List<Pairing> {
        migrateLegacy()
        // Index entries whose host, port or device id is absent or unparseable are dropped, not
        // reported.
        return ids().mapNotNull { read(it) }
    }

    /** Marks [fp] active. Returns false (and changes nothing) if it is unpaired. */
    fun select(fp: String): Boolean {
        // Only the active id changes; the index order is untouched.
        read(fp) ?: return false
        store.put(mapOf(ACTIVE to fp))
        return true
    }

    fun remove(fp: String) {
        val remaining = ids().filterNot { it == fp }
        // Removing the last host also drops the index and active keys, so the store looks never
        // paired.
        if (remaining.isEmpty()) {
            store.remove(keysOf(fp).toSet() + ALL_KEYS)
            return
        }
        store.put(
            buildMap {
                put(INDEX, remaining.joinToString(SEPARATOR))
                // If the removed host was active, the first remaining host becomes active. For
                // example, index a,b,c with b active becomes index a,c with a active.
                if (store.get(ACTIVE) == fp) put(ACTIVE, remaining.first())
            },
        )
        // The index is rewritten before the host's keys are deleted, so a reader never finds the
        // fingerprint listed without its keys.
        store.remove(keysOf(fp).toSet())
    }

    fun clear() {
        // Per-host keys are found through the current index, which is read before anything is
        // removed.
        val all = LEGACY_KEYS + ALL_KEYS + ids().flatMap { keysOf(it) }
        store.remove(all.toSet())
    }

    private fun read(fp: String): Pairing? {
        val host = store.get(kHost(fp)) ?: return null
        val port = store.get(kPort(fp))?.toIntOrNull() ?: return null
        val deviceId = store.get(kDeviceId(fp)) ?: return null
        return try {
            // A missing host name becomes empty, and an unparseable registration time becomes null
            // instead of failing the whole record.
            val hostName = store.get(kHostName(fp)).orEmpty()
            val registeredAt = store.get(kRegisteredAt(fp))?.let { runCatching { Instant.parse(it) }.getOrNull() }
            Pairing(host, port, fp, deviceId, hostName, registeredAt)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /**
     * A missing index yields an empty list. Entries that fail RemoteCrypto.isFingerprint are
     * skipped, and duplicates keep their first position.
     */
    private fun ids(): List<String> =
        store.get(INDEX)?.split(SEPARATOR)?.filter { RemoteCrypto.isFingerprint(it) }?.distinct() ?: emptyList()

    // Folds the legacy single-record pairing into the multi-host layout.
    // No-op once `pairing.hosts` exists.
    private fun migrateLegacy() {
        if (store.get(INDEX) != null) return
        // Without a legacy fingerprint there is nothing to migrate.
        if (store.get(LEGACY_FP) == null) return
        val legacy = try {
            val host = store.get(LEGACY_HOST)
            val port = store.get(LEGACY_PORT)?.toIntOrNull()
            val deviceId = store.get(LEGACY_DEVICE_ID)
            // A legacy record lacking host, a numeric port or device id cannot be rebuilt, so its
            // keys are deleted and nothing is saved.
            if (host == null || port == null || deviceId == null) {
                store.remove(LEGACY_KEYS) // unusable legacy residue
                return
            }
            Pairing(
                host,
                port,
                store.get(LEGACY_FP).orEmpty(),
                deviceId,
                store.get(LEGACY_HOST_NAME).orEmpty(),
                store.get(LEGACY_REGISTERED_AT)?.let { runCatching { Instant.parse(it) }.getOrNull() },
            )
        } catch (e: IllegalArgumentException) {
            store.remove(LEGACY_KEYS)
            return
        }
        // The new layout is written, and made active, before the legacy keys are deleted, so the
        // data exists in one form or the other at each step.
        save(legacy)
        store.remove(LEGACY_KEYS)
    }

    /**
     * Only the per-host keys are listed; the index and the active id are shared and handled
     * separately.
     */
    private fun keysOf(fp: String): List<String> = listOf(
        kHost(fp), kPort(fp), kDeviceId(fp), kHostName(fp), kRegisteredAt(fp),
    )

    private fun kHost(fp: String) = "pairing.$fp.host"
    private fun kPort(fp: String) = "pairing.$fp.port"
    private fun kDeviceId(fp: String) = "pairing.$fp.device_id"
    private fun kHostName(fp: String) = "pairing.$fp.host_name"
    private fun kRegisteredAt(fp: String) = "pairing.$fp.registered_at"

    private companion object {
        const val INDEX = "pairing.hosts"
        const val ACTIVE = "pairing.active"
        const val SEPARATOR = ","

        // Legacy single-record keys, migrated away on load.
        const val LEGACY_HOST = "pairing.host"
        const val LEGACY_PORT = "pairing.port"
        const val LEGACY_FP = "pairing.fp"
        const val LEGACY_DEVICE_ID = "pairing.device_id"
        const val LEGACY_HOST_NAME = "pairing.host_name"
        const val LEGACY_REGISTERED_AT = "pairing.registered_at"

        val LEGACY_KEYS = setOf(
            LEGACY_HOST,
            LEGACY_PORT,
            LEGACY_FP,
            LEGACY_DEVICE_ID,
            LEGACY_HOST_NAME,
            LEGACY_REGISTERED_AT,
        )
        val ALL_KEYS = setOf(INDEX, ACTIVE)
    }
}
